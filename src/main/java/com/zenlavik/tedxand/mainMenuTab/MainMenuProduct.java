/*
 * Shows product groups for transaction 131, fetched from the GetDashProductList SOAP service, with
 * a search box and a filter menu built from server data. getMainProductListXml builds its request
 * from session values in Global and parses the XML reply into one map per group, with that group's
 * products flattened into a string. It binds the result to SimpleAdapterProduct, and runs on
 * create, on swipe-to-refresh, on resume when Global's product-update flag is 1, and after the
 * filter wizard returns. GetTranTabs fetches the filter tabs from the JSON variant of the service
 * and fills arrayListFilterMenu, which filterMenuShow turns into rows that open
 * ScenarioWizardTab_1.
 */
package com.zenlavik.tedxand.mainMenuTab;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.scenariowizard.ScenarioWizardTab_1;
import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.SimpleAdapterProduct;
import com.zenlavik.tedxand.Soap;
import com.zenlavik.tedxand.XmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MainMenuProduct extends Activity {
	
	/**
	 * Application-wide session holder, assigned in onCreate; the tasks read login, company and
	 * service values from it and store wizard data in it.
	 */
	Global global;
	ListView listView1; 
	ProgressDialog progressDialog;
	/**
	 * Translations loaded in onCreate from language group 3; getFieldValue reads them, so this
	 * must be set before the search hint or any progress dialog text is produced.
	 */
	HashMap<String, String> languageFields;
	/**
	 * Group rows shown in listView1; the product task replaces the whole list only on a successful
	 * reply, and onPostExecute binds a copy of it.
	 */
	ArrayList<Map<String, String>> productList = new ArrayList<Map<String, String>>();	
	EditText editTextSearchProduct;
	ImageButton imageButtonSearchProduct;
	
	/* Filter Button START */
	RelativeLayout relativeLayoutFilterMenu;
	ImageButton buttonFilterProduct;
	/**
	 * One map per filter tab with string values such as tabID, tabName and imageURL; GetTranTabs
	 * clears it before each fetch and refills it, and filterMenuShow and each row's click listener
	 * read it by index.
	 */
	ArrayList<Map<String, String>> arrayListFilterMenu = new ArrayList<Map<String, String>>();
	/* Filter Button END */
	
	private SwipeRefreshLayout swipeRefreshLayout;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main_menu_product);
		global = (Global) getApplicationContext();
		listView1 = (ListView)  findViewById(R.id.listView1);
		// Created once and shared by both tasks; non-cancelable, so the user cannot dismiss it
		// while a request is running.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		languageFields = ((Global) getApplicationContext()).getLanguageValues(3);		
		editTextSearchProduct = (EditText) findViewById(R.id.editTextSearchProduct);
		imageButtonSearchProduct = (ImageButton) findViewById(R.id.imageButtonSearchProduct);
		// Adding Swipe-Refresh
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		// Setting colors for progressing animation
		swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, 
		        android.R.color.holo_green_light, 
				android.R.color.holo_orange_light, 
		        android.R.color.holo_red_light);
		// listener for Refresh event.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		    @Override
		    public void onRefresh() {
		        // Keeps the spinner visible until getMainProductListXml.onPostExecute calls
		        // setRefreshing(false).
		        swipeRefreshLayout.setRefreshing(true);
		        // fetch data from server with handler (delay 0 sec).:
		        new Handler().postDelayed(new Runnable() {
		            @Override
		            public void run() {
		                // start asynctask to load data
		                new getMainProductListXml(MainMenuProduct.this,131).execute();
		            }
		        }, 0);
		    }
		});
		// First load of the list; onResume runs right after this but reloads only when Global's
		// update flag is 1.
		new getMainProductListXml(MainMenuProduct.this,131).execute();
		imageButtonSearchProduct.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MainMenuProduct.this, MainMenuProductSearchResult.class);
				// The search text is copied into the Intent as a String, so clearing the box on
				// the next lines does not change what the results screen receives.
				i.putExtra("searchText", editTextSearchProduct.getText().toString());
				startActivity(i);
				editTextSearchProduct.setText("");
				closeKeyboard();
			}
		});
		editTextSearchProduct.setHint(getFieldValue("t.SearchProduct"));

		/* Filter Button START */
		RelativeLayout relativeLayout = (RelativeLayout) ((TabActivity) getParent()).findViewById(R.id.customNavLayout);
		buttonFilterProduct = (ImageButton) findViewById(R.id.buttonFilterProduct);
		relativeLayoutFilterMenu = (RelativeLayout) findViewById(R.id.relativeLayoutFilterMenu);
		buttonFilterProduct.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opening the menu always fetches the tabs again (transaction 131, state 4); the
				// rows are drawn only after that fetch finishes, in GetTranTabs.onPostExecute.
				if (relativeLayoutFilterMenu.getVisibility() == ViewGroup.GONE) {
					new GetTranTabs(MainMenuProduct.this, 131, 4).execute();
				}
				else {
					filterMenuHide();
				}
			}
		});
		// Tapping the dimmed overlay outside the rows closes the menu, just as tapping the button
		// again does.
		relativeLayoutFilterMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterMenuHide();
			}
		});
		/* Filter Button END */
	}

	/**
	 * Returns the translation for a key, or the key itself when it has none; for example, a
	 * missing "t.PleaseWait" makes the dialog show the literal text t.PleaseWait.
	 */
	private String getFieldValue(String field) {
		String ret = field;
		if (languageFields.get(field) != null) {
			ret = languageFields.get(field);
		} 
		return ret;
	}
	
	@Override 
	protected void onResume() {
		super.onResume();
		Global global = ((Global) getApplicationContext());
		// A flag value of 1 means a reload was requested; resetting it to 0 makes one request
		// cause exactly one reload here.
		if (global.getProductUpdateStatus() == 1) {
			new getMainProductListXml(MainMenuProduct.this,131).execute();
			global.setProductdUpdateStatus(0);
		}
		// Assumes this activity is hosted inside a TabActivity; getParent() must return it so that
		// the shared navigation bar can be shown again.
		RelativeLayout relativeLayout = (RelativeLayout) ((TabActivity) getParent()).findViewById(R.id.customNavLayout);
		relativeLayout.setVisibility(View.VISIBLE);
	}

	/* Filter Button START */
	private void filterMenuShow() {
		// Called from GetTranTabs.onPostExecute on the UI thread; it rebuilds every row from
		// arrayListFilterMenu on each call.
		LinearLayout relativeLayoutFilterMenuL = (LinearLayout) findViewById(R.id.relativeLayoutFilterMenuL);
		// Old rows are removed first so that opening the menu again does not stack a second copy
		// of every tab.
		relativeLayoutFilterMenuL.removeAllViewsInLayout();
		relativeLayoutFilterMenuL.invalidate();
		// The overlay comes to the front first and the button after it, so the button stays above
		// the overlay and can still be tapped to close the menu.
		relativeLayoutFilterMenu.bringToFront();
		buttonFilterProduct.bringToFront();
		relativeLayoutFilterMenu.setVisibility(View.VISIBLE);
		buttonFilterProduct.startAnimation(AnimationUtils.loadAnimation(MainMenuProduct.this, R.anim.rotate_90));
		// Layout Parameters - START
		float density = getResources().getDisplayMetrics().density;
		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		// Sizes are in dp and converted to pixels with density; with a 1080 px wide screen and
		// density 3, the text gets round(1080 - 69*3) = 873 px, rows are round(54*3) = 162 px
		// high, the icon box is 64*3 = 192 px wide, and margins are 15 px.
		Integer ImageButtonSize = 54;
		Integer lp_AA_margin = Math.round(5 * density); // Margin
		Integer lp_AB_margin = Math.round(5 * density); // Margin
		Integer lp_AA_Width = Math.round(width - (ImageButtonSize + 15) * density);
		Integer lp_AB_Height = Math.round(ImageButtonSize * density);
		Integer lp_AB_Width = Math.round((ImageButtonSize + 10) * density);
		LinearLayout.LayoutParams layoutParamsAA = new LinearLayout.LayoutParams(lp_AA_Width, lp_AB_Height);
		layoutParamsAA.setMargins(lp_AA_margin,0,lp_AA_margin,0);
		LinearLayout.LayoutParams layoutParamsAB = new LinearLayout.LayoutParams(lp_AB_Width, lp_AB_Height);
		layoutParamsAB.setMargins(0,0,lp_AB_margin,0);
		LinearLayout.LayoutParams layoutParamsC = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, lp_AB_Height);
		// Layout Parameters - STOP
		for (int i = 0; i < arrayListFilterMenu.size(); i++) {
			// Create LinearLayout
			LinearLayout linearLayout_1 = new LinearLayout(MainMenuProduct.this);
			linearLayout_1.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout_1.setLayoutParams(layoutParamsC);		
			// Create ImageButton_1 - START
			ImageButton imageButton_1 = new ImageButton(MainMenuProduct.this);
			imageButton_1.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu));
			imageButton_1.setLayoutParams(layoutParamsAB);
			imageButton_1.setScaleType(ImageView.ScaleType.FIT_XY);
			// Fully transparent ARGB background, so only the icon image is drawn.
			imageButton_1.setBackgroundColor(Color.parseColor("#00000000"));
			try {
				// Each row downloads its icon on its own thread; the decoded bitmap is applied
				// through runOnUiThread because views may only be changed on the UI thread.
				String imageURLFull = global.getServerImagePath() + arrayListFilterMenu.get(i).get("imageURL");
				final URL imageURL = new URL(imageURLFull);
				final ImageButton imageButtonTarget = imageButton_1;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							InputStream inputStream = imageURL.openConnection().getInputStream();
							try {
								final Bitmap bmp = BitmapFactory.decodeStream(inputStream);
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										imageButtonTarget.setImageBitmap(bmp);
									}
								});
							} finally {
								inputStream.close();
							}
						} catch (IOException e) {
						}
					}
				}).start();
			} catch(IOException e) {
				
			}
			// Create ImageButton_1 - STOP			
			// Create TextBox_1 - START
			TextView textView_1 = new TextView(MainMenuProduct.this);
			textView_1.setText(arrayListFilterMenu.get(i).get("tabName"));
			textView_1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			textView_1.setLayoutParams(layoutParamsAA);	
			textView_1.setTextColor(Color.parseColor("#FFFFFF"));
			// Create TextBox_1 - STOP
			// Add Layout Elements (ImageButton_1,TextBox_1) To LinearLayout
			linearLayout_1.addView(textView_1);
			linearLayout_1.addView(imageButton_1);
			// LinearLayout Click Event Listener
			final int finalI = i; 
			linearLayout_1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// tabID is stored as a string and parsed here; the row position finalI and the
					// current list size go to the wizard as tabNumber and tabTotal.
					Integer tabID = Integer.valueOf(arrayListFilterMenu.get(finalI).get("tabID"));
					Integer tranID = 131;
					// This key must match the one GetTranTabs used for storing the tab skeleton in
					// Global's scenario wizard data, "sw_tranID_131" here.
					String swUUID = "sw_tranID_" + tranID;
					filterMenuItemClick(tabID,tranID,finalI,arrayListFilterMenu.size(),swUUID);
					Log.v("SelectData",tabID + " ::: " + tranID + " ::: " + finalI + " ::: " + arrayListFilterMenu.size() + " ::: " + swUUID);
				}
			});
			// Add LinearLayout To Parent Layout
			relativeLayoutFilterMenuL.addView(linearLayout_1);	
		}	 
	}	
	
	/**
	 * Opens the wizard on the chosen tab with editID 0 and the cache and filter-mode flags set;
	 * request code 9901 makes onActivityResult reload the product list when the wizard returns.
	 */
	private void filterMenuItemClick(Integer tabID, Integer tranID, Integer tabNumber, Integer tabTotal, String swUUID) {
		Intent SW_Tab_1 = new Intent(MainMenuProduct.this, ScenarioWizardTab_1.class);
		SW_Tab_1.putExtra("tabID", tabID);
		SW_Tab_1.putExtra("tranID", tranID);
		SW_Tab_1.putExtra("tabNumber", tabNumber);
		SW_Tab_1.putExtra("tabTotal", tabTotal);
		SW_Tab_1.putExtra("editID", 0);	
		SW_Tab_1.putExtra("swUUID", swUUID);
		SW_Tab_1.putExtra("viewCache", true);
		SW_Tab_1.putExtra("viewMenuFilter", true);
		startActivityForResult(SW_Tab_1, 9901); // "viewMenuFilter" When Activate FilterMenu
		filterMenuHide();
	}	
		
	/**
	 * Setting GONE is what makes the next button tap fetch the tabs again instead of closing the
	 * menu.
	 */
	private void filterMenuHide() {
		relativeLayoutFilterMenu.setVisibility(ViewGroup.GONE);
		buttonFilterProduct.startAnimation(AnimationUtils.loadAnimation(MainMenuProduct.this, R.anim.rotate_0));			
	}
		
	/**
	 * Flattens the stored wizard entry for swUUID into rows {tiID, tableID, value, editID},
	 * reading only the first tabData element of each tab. For example, tabs
	 * [{tabData:[{dataArray:[a,b]}]}, {tabData:[]}] yield two rows. A missing editID becomes "0".
	 * A missing entry or any other missing key ends the walk, and the rows gathered up to that
	 * point are returned.
	 */
	private JSONArray getFilterData(String swUUID) {
		JSONArray ret = new JSONArray();
		try {
			JSONObject scenarioWizardData = global.getScenarioWizardData().getJSONObject(swUUID);
			JSONArray tabs = scenarioWizardData.getJSONArray("tabs");
			for (int i = 0; i < tabs.length(); i++) {
				JSONObject _tabs = tabs.getJSONObject(i); 
				JSONArray _tabData = _tabs.getJSONArray("tabData");
				if (_tabData.length() > 0) {
					JSONObject _dataArray = _tabData.getJSONObject(0); 
					JSONArray __dataArray = _dataArray.getJSONArray("dataArray");
					for (int j = 0; j < __dataArray.length(); j++) {
						JSONObject __data = __dataArray.getJSONObject(j); 
						String tiID = __data.getString("tiID"); 
						String tableID = __data.getString("tableID");
						String value = __data.getString("value");
						String editIDA = "0";
						try {
							editIDA = __data.getString("editID");
						} catch (JSONException e) {
							Log.v("JSONException", e.getMessage().toString());
						}	
						JSONObject fRow = new JSONObject();
						fRow.put("tiID", tiID);
						fRow.put("tableID", tableID);
						fRow.put("value", value);
						fRow.put("editID", editIDA);
						ret.put(fRow);
					}					
				}
			}
		} catch (JSONException e) {
			Log.v("JSONException", e.getMessage().toString());	
		}	
		return ret;
	}
	
	/**
	 * Returns the stored "tabs" array for swUUID, or an empty array when the entry or key is
	 * missing.
	 */
	private JSONArray getTabData(String swUUID) {
		JSONArray ret = new JSONArray();
		try {
			JSONObject scenarioWizardData = global.getScenarioWizardData().getJSONObject(swUUID); 
			ret = scenarioWizardData.getJSONArray("tabs"); 	
		} catch (JSONException e) {
			Log.v("JSONException", e.getMessage().toString());
		}		
		return ret;
	}		
	
	/* -- Filter Menu (Get Tran Tabs from Server) START -- */
	class GetTranTabs extends AsyncTask<Object, Void, String> {

		boolean faultStatus = false;
		Context context;
		Integer tranID, stateID;

		/**
		 * tranID selects the transaction and also forms the wizard key; stateID is sent as-is in
		 * the request.
		 */
		GetTranTabs(Context context, Integer tranID, Integer stateID) {
			this.context = context;
			this.tranID = tranID;
			this.stateID = stateID;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialogShow();
			// Clearing on the UI thread before the background fill means a failed or partial reply
			// leaves at most the tabs parsed this time.
			arrayListFilterMenu.clear();
		}

		@Override
		protected String doInBackground(Object... params) {
			String serviceUrl = global.getServiceUrl();
			Calendar c = Calendar.getInstance();
			Date currentLocalTime = c.getTime();
			// Timestamp in the device's local zone; Locale.US keeps the digits ASCII whatever the
			// user's language is.
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);
			String soapMethodName = "GetTranTabs";
			String soapNameSpace = "http://tempuri.org/";
			String soapAction = soapNameSpace + soapMethodName;			
			String languageCode = global.getLanguageCode();
			String version = "1.1.21";
			String applicationId = global.getApplicationId();		
			String userId = global.getLoginId();
			String token = global.getLoginToken();
			Integer companyId = global.getCompanyIdA();
			Integer iCompanyId = global.getCompanyIdB();
			String userTypeID = global.getUserTypeID();
			ArrayList<Map<String, String>> SWParam = global.getScenarioWizardParameter();
			String tranFields = "";
			// Each scenario wizard parameter becomes one ITranField element, concatenated with no
			// separator; an empty parameter list sends an empty tranFields element.
			for (int i = 0; i < SWParam.size(); i++) {
				tranFields += 
				"<ITranField>\n" +
				"<ID>" + SWParam.get(i).get("ID") + "</ID>\n" +
				"<fieldName>" + SWParam.get(i).get("fieldName") + "</fieldName>\n" +
				"<tableID>" + SWParam.get(i).get("tableID") + "</tableID>\n" +
				"</ITranField>";
			}					
			String soapRequest = 
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
			"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +   
			"  <soap:Body>\n" +
			"    <GetTranTabs xmlns=\"http://tempuri.org/\">\n" + 
			"       <request>\n" +  
			"        <publics>\n" + 
			"          <keys>\n" + 
			"            <keyIndex>1</keyIndex>\n" + 
			"            <keyStr>a</keyStr>\n" + 
			"            <IID>1</IID>\n" + 
			"          </keys>\n" + 
			"          <userID>" + userId + "</userID>\n" + 
			"          <token>" + token + "</token>\n" + 
			"          <version>" + version + "</version>\n" + 
			"          <langCode>" + languageCode + "</langCode>\n" + 
			"          <companyID>" + companyId + "</companyID>\n" + 
			"          <iCompanyID>" + iCompanyId + "</iCompanyID>\n" + 
			"          <userType>" + userTypeID + "</userType>\n" + 
			"          <tranDateTime>" + currentDateTime + "</tranDateTime>\n" + 
			"          <lVersion>0</lVersion>\n" + 
			"          <appID>" + applicationId + "</appID>\n" + 
			"        </publics>\n" + 
			"        <tranID>" + tranID + "</tranID>\n" + 
			"        <stateID>" + stateID + "</stateID>\n" + 
			"        <oDefault>0</oDefault>\n" + 
			"        <tranFields>" + tranFields + "</tranFields>\n" + 
			"      </request>\n" +     
			"    </GetTranTabs>\n" + 
			"  </soap:Body>\n" + 
			"</soap:Envelope>";
			// Reaches the JSON flavour of the service by renaming the endpoint; for example,
			// .../Service.asmx becomes .../ServiceJson.asmx.
			String serviceUrlJson = serviceUrl.replace(".asmx", "Json.asmx");
			Soap soap = new Soap();
			String responseJson = soap.GetSoap(serviceUrlJson, soapAction, soapRequest);
			Log.v("Res", responseJson);
			try {
				JSONObject responseJsonArray = new JSONObject(responseJson);
				JSONObject returnCode = responseJsonArray.getJSONObject("returnCode");
				Integer messageID = returnCode.getInt("messageID");
				final String message = returnCode.getString("message");
				// A messageID of 0 means success; any other value shows the server's message.
				if (messageID == 0) {
					JSONArray tabs = responseJsonArray.getJSONArray("tabs");
					JSONArray tabList = new JSONArray();
					// Any tab missing one of these keys throws, which stops the loop; tabs already
					// added stay in arrayListFilterMenu, and the wizard entry is not written.
					for (int i = 0; i < tabs.length(); i++) {
						JSONObject _tabs = tabs.getJSONObject(i); 
						HashMap<String, String> tabRow = new HashMap<String, String>();
						tabRow.put("tabID", _tabs.getString("tabID"));
						tabRow.put("tabName", _tabs.getString("tabName"));
						tabRow.put("imageURL", _tabs.getString("imageURL"));
						tabRow.put("imageURLX2", _tabs.getString("imageURLX2"));
						tabRow.put("imageURLX3", _tabs.getString("imageURLX3"));					
						tabRow.put("detailTabCount", _tabs.getString("detailTabCount"));
						tabRow.put("inputTypeID", _tabs.getString("inputTypeID"));
						tabRow.put("sortID", _tabs.getString("sortID"));
						arrayListFilterMenu.add(tabRow);
						JSONObject tabListAdd = new JSONObject();
						tabListAdd.put("tabID", _tabs.getString("tabID"));
						JSONArray tabData = new JSONArray();
						tabListAdd.put("tabData", tabData);
						tabList.put(tabListAdd);
					}
					// The saved filter values and tabs are read before the put below overwrites
					// this entry, so selections from an earlier wizard visit carry over into
					// filterData and fTabData.
					String swUUID = "sw_tranID_" + tranID;
					JSONArray filterData = getFilterData(swUUID);
					JSONArray fTabData = getTabData(swUUID);
					JSONObject tabListA = new JSONObject();
					tabListA.put("tabs", tabList);
					tabListA.put("filterData", filterData);
					tabListA.put("fTabData", fTabData);
					// Replaces the entry with fresh tabs, each with empty tabData, plus the
					// carried-over filterData and fTabData.
					global.getScenarioWizardData().put(swUUID,tabListA);	
				}
				else {
					// The alert needs the UI thread, so it is posted from the background thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							global.showAlertDialog(context, message, false);
						}
					});
				}
			} catch (JSONException e) {
				Log.v("JSONException LV1", e.getMessage().toString());
			}
			// The result is ignored; onPostExecute always hides the dialog and draws the menu,
			// which is empty when the request failed.
			return "Ok";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialogDismiss();
			filterMenuShow();
		}
	}
	/* -- Filter Menu (Get Tran Tabs from Server) STOP -- */
	/* Filter Button END */

	private void closeKeyboard() {
		// Hides the soft keyboard of whichever view has focus; any exception is swallowed, so a
		// missing focus or service does nothing.
		try {
			View view = getCurrentFocus();
			if (view != null) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		} catch (Exception e) {
				
		}
	}

	/**
	 * Safe to call from either thread because the work is posted to the UI thread; the isShowing
	 * check stops overlapping tasks from showing the dialog twice.
	 */
	private void progressDialogShow() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (!progressDialog.isShowing()) {
					progressDialog.setMessage(getFieldValue("t.PleaseWait"));
					progressDialog.show();
				}
			}
		});
	}
		
	/**
	 * Posted to the UI thread like progressDialogShow; a RuntimeException from dismiss, for
	 * example when the window is already gone, is only logged.
	 */
	private void progressDialogDismiss() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					if (progressDialog.isShowing()) {
						try {
							progressDialog.dismiss();	
						} catch (RuntimeException e) {
							Log.v("PD_EX", e.getMessage().toString());		
						}
					}
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Reloads after the filter wizard returns, whatever its result code is; other request
	    // codes are ignored.
	    if (requestCode == 9901) {
			new getMainProductListXml(MainMenuProduct.this,131).execute();
	    }
	}
		
	class getMainProductListXml extends AsyncTask<Object, Void, String> {

		Context context;
		/**
		 * Kept but not sent; the request body has no transaction field.
		 */
		Integer tranID;

		getMainProductListXml(Context context, Integer tranID) {
			this.context = context;
			this.tranID = tranID;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// When Global asks to go home, this returns to the login screen and cancels the task;
			// AsyncTask then calls onCancelled instead of onPostExecute, so the list is not
			// rebound and no dialog is shown.
			if (((Global) getApplicationContext()).appGoHome()) {
				Intent intent = new Intent(getBaseContext(), LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);	
				finish();
				cancel(true);
				return;
			}		
			progressDialogShow();
		}

		@Override
		protected String doInBackground(Object... arg0) {
			String 
			serviceUrl = ((Global) getApplicationContext()).getServiceUrl(),
			userId = ((Global) getApplicationContext()).getLoginId(),
			applicationId = ((Global) getApplicationContext()).getApplicationId(), 
			token = ((Global) getApplicationContext()).getLoginToken(),	version = ((Global) getApplicationContext()).getVersion();
			Integer 
			companyId = ((Global) getApplicationContext()).getCompanyIdA(),
			iCompanyId = ((Global) getApplicationContext()).getCompanyIdB(),	
			userTypeID = ((Global) getApplicationContext()).getUserTypeId();
			String soapMethodName = "GetDashProductList";
			String soapNameSpace = "http://tempuri.org/";
			String soapAction = soapNameSpace + soapMethodName;
			String languageCode = ((Global) getApplicationContext()).getLanguageCode();
			Calendar c = Calendar.getInstance();
			Date currentLocalTime = c.getTime();
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);
			String soapRequest = 
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
			"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
			"  <soap:Body>\n" +
			"    <GetDashProductList xmlns=\"http://tempuri.org/\">\n" +
			"      <request>\n" +
			"        <keys>\n" +
			"          <keyIndex>0</keyIndex>\n" +
			"          <keyStr>a</keyStr>\n" +
			"          <IID>0</IID>\n" +
			"        </keys>\n" +
			"        <appID>" + applicationId + "</appID>\n" +
			"        <userID>" + userId + "</userID>\n" +
			"        <token>" + token + "</token>\n" +
			"        <version>" + version + "</version>\n" +
			"        <langCode>" + languageCode + "</langCode>\n" +
			"        <companyID>" + companyId + "</companyID>\n" +
			"        <iCompanyID>" + iCompanyId + "</iCompanyID>\n" +
			"        <lastScenarioID>0</lastScenarioID>\n" +
			"        <latitude>0</latitude>\n" +
			"        <longitude>0</longitude>\n" +
			"        <countryID>0</countryID>\n" +
			"        <cityID>0</cityID>\n" +
			"        <districtID>0</districtID>\n" +
			"        <searchType>1</searchType>\n" +
			"        <userType>" + userTypeID + "</userType>\n" +
			"        <userTypeID>" + userTypeID + "</userTypeID>\n" +
			"        <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
			"      </request>\n" +
			"    </GetDashProductList>\n" +
			"  </soap:Body>\n" +
			"</soap:Envelope>";
			Soap soap = new Soap();
			String responseXml = soap.GetSoap(serviceUrl, soapAction, soapRequest);
			XmlParser xmlParser = new XmlParser();
			Log.v("Ser", serviceUrl); 
			Log.v("Res", String.valueOf(responseXml));		
			// A fault or unparsable reply without messageID counts as the service being down.
			Document xmlDocument = (responseXml != null && !responseXml.equals("Null")) ? xmlParser.getDomElement(responseXml) : null;
			if (xmlDocument != null && xmlDocument.getElementsByTagName("messageID").item(0) != null)
			{ 
				NodeList messageIdNodes = xmlDocument.getElementsByTagName("messageID");
				String messageID = messageIdNodes.item(0).getTextContent(); // Get Message ID
				NodeList messageNodes = xmlDocument.getElementsByTagName("message");
				// Assumes a message element exists whenever messageID does.
				final String message = messageNodes.item(0).getTextContent(); // Get Message
				// A messageID of "0" is success; other values show the server's message and keep
				// the old list.
				if (messageID.equals("0"))
				{
					NodeList IDashProducts = xmlDocument.getElementsByTagName("IDashProducts");
					// Replaced only after a successful reply, so on an error the previous list
					// stays on screen.
					ArrayList<Map<String, String>> newList = new ArrayList<Map<String, String>>();
					if (IDashProducts.getLength() > 0) {
						for (int i = 0; i < IDashProducts.getLength(); i++) {
							// Group-level values are stored unquoted, unlike the product values
							// below.
							Element IDashProductsElement = (Element) IDashProducts.item(i);
							String 
							r_groupID = xmlParser.getValue(IDashProductsElement,"groupID"),
							r_groupName = xmlParser.getValue(IDashProductsElement,"groupName"),
							r_reviewTypeID = xmlParser.getValue(IDashProductsElement,"reviewTypeID"),
							r_logoURL = xmlParser.getValue(IDashProductsElement,"logoURL");
							ArrayList<Map<String, String>> productMaps = new ArrayList<Map<String, String>>(); 
							NodeList IDashProduct = IDashProductsElement.getElementsByTagName("IDashProduct");
							for (int j = 0; j < IDashProduct.getLength(); j++) {
								Element IDashProductElement = (Element) IDashProduct.item(j);
								String 
								r_productType = xmlParser.getValue(IDashProductElement,"productType"),
								r_ID = xmlParser.getValue(IDashProductElement,"ID"),
								r_name = xmlParser.getValue(IDashProductElement,"name"),
								r_details = xmlParser.getValue(IDashProductElement,"details"),
								r_URL = xmlParser.getValue(IDashProductElement,"URL"),
								r_companyName = xmlParser.getValue(IDashProductElement,"companyName"),
								r_buttonText = xmlParser.getValue(IDashProductElement,"buttonText"),
								r_reviewTypeID2 = xmlParser.getValue(IDashProductElement,"reviewTypeID"),
								r_themeTypeID = xmlParser.getValue(IDashProductElement,"themeTypeID"),
								r_price = xmlParser.getValue(IDashProductElement,"price"),
								r_discountedPrice = xmlParser.getValue(IDashProductElement,"discountedPrice"),
								r_discount = xmlParser.getValue(IDashProductElement,"discount"),
								r_point = xmlParser.getValue(IDashProductElement,"point"),
								r_stock = xmlParser.getValue(IDashProductElement,"stock"),
								r_groupID2 = xmlParser.getValue(IDashProductElement,"groupID"),
								r_hasPromotion = xmlParser.getValue(IDashProductElement,"hasPromotion"),
								r_barcode = xmlParser.getValue(IDashProductElement,"barcode"),
								r_crCode = xmlParser.getValue(IDashProductElement,"crCode"),
								r_crUnicode = xmlParser.getValue(IDashProductElement,"crUnicode"),
								r_oCompnayID = xmlParser.getValue(IDashProductElement,"oCompanyID"),
								r_npID = xmlParser.getValue(IDashProductElement,"npID");
								HashMap<String, String> map = new HashMap<String, String>();
								// Every product value is wrapped in double quotes, so the group's
								// productList string reads like [{ID="7", name="Tea", ...}], with
								// key order set by HashMap.
								map.put("productType", "\"" + r_productType + "\"");
								map.put("ID", "\"" + r_ID + "\"");
								// Only the name also escapes quotes; for example, Say "hi" becomes
								// "Say \"hi\"" and O'Neil becomes "O\'Neil".
								map.put("name", "\"" + r_name.replace("\"", "\\\"").replace("'", "\\'") + "\"");
								map.put("details", "\"" + r_details + "\""); 
								map.put("URL", "\"" + r_URL + "\"");
								map.put("companyName", "\"" + r_companyName + "\"");
								map.put("buttonText", "\"" + r_buttonText + "\"");
								map.put("reviewTypeID", "\"" + r_reviewTypeID2 + "\"");
								map.put("themeTypeID", "\"" + r_themeTypeID + "\"");
								map.put("price", "\"" + r_price + "\"");
								map.put("discountedPrice", "\"" + r_discountedPrice + "\"");
								map.put("discount", "\"" + r_discount + "\"");
								map.put("point", "\"" + r_point + "\"");
								map.put("stock", "\"" + r_stock + "\"");
								map.put("groupID", "\"" + r_groupID2 + "\"");
								map.put("hasPromotion", "\"" + r_hasPromotion + "\"");
								map.put("barcode", "\"" + r_barcode + "\"");
								map.put("crCode", "\"" + r_crCode + "\"");
								map.put("crUnicode", "\"" + r_crUnicode + "\"");
								map.put("oCompanyID", "\"" + r_oCompnayID + "\"");					
								map.put("npID", "\"" + r_npID + "\"");										
								productMaps.add(map);
							}
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("groupID", r_groupID);
							map.put("groupName", r_groupName);
							map.put("reviewTypeID", r_reviewTypeID);
							map.put("logoURL", r_logoURL);
							// The group's products are kept as the text of List.toString, not as a
							// nested list, because every value in a row map is a String.
							map.put("productList", productMaps.toString());
							newList.add(map);
						}
					} 
					// Written on the background thread; onPostExecute reads the field on the UI
					// thread after doInBackground returns.
					productList = newList;
				}
				else
				{
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							global.showAlertDialog(MainMenuProduct.this, message, false);
						}
					});
				}
			}
			else
			{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						global.showAlertDialog(MainMenuProduct.this, getString(R.string.textErrorServiceDown), false);	
					}
				});
			}
			return "Ok";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only groupName is bound to text1 by the base mapping; the other keys stay in each
			// row map for the adapter.
			String[] from = {"groupName"};
			int[] to = {R.id.text1};
			// A copy: a reload started meanwhile (onCreate, then onResume) replaces productList in the background.
			SimpleAdapterProduct simpleAdapter = new SimpleAdapterProduct(MainMenuProduct.this, new ArrayList<Map<String, String>>(productList), R.layout.listview_main_product_vertical, from, to);
			// Runs after errors too, so the list is rebound to the previous data in that case.
			listView1.setAdapter(simpleAdapter);
			progressDialogDismiss();
			// Also called for loads that did not start from a swipe, where it just keeps the
			// spinner hidden.
			swipeRefreshLayout.setRefreshing(false);
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back is handled by the hosting TabActivity, not by this tab.
		this.getParent().onBackPressed();
	}
	
}

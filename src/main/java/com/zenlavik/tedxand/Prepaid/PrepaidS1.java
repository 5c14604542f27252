/*
 * Shows the payment step of a prepaid order: it fetches order types, payment types and claim
 * fields from a SOAP service, lists the order types, and builds an input form for the one the user
 * picks. The background task fills orderTypes, paymentTypes and claimFields; makeOrderDetails then
 * stores each created view or fixed value back into its input's JSON entry under "fieldObject" and
 * "fieldValue". The Proceed handler reads those entries, checks the required fields and turns them
 * into an XML fragment. It passes that fragment to the next step, and a RESULT_OK from that step
 * closes this screen with the same result.
 */
package com.zenlavik.tedxand.Prepaid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.ProductBasket.ProductBasket;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.Soap;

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

/**
 * Holds the state shared by the network task, the order-type list and the Proceed handler, so it
 * only works on the UI thread once the response has been parsed.
 */
public class PrepaidS1 extends Activity {
	Global global;
	ProgressDialog progressDialog;
	HashMap<String,String> languageFields;
	/**
	 * Replaced by the intent extra in onCreate; the next step is always sent "0" instead of this
	 * value.
	 */
	String totalPayment = "0";
	Button buttonPaymentTypeChange;
	LinearLayout linearLayoutOrderTypesList;
	LinearLayout linearLayoutOrderDetailsMain;
	LinearLayout linearLayoutOrderDetailsList;
	/**
	 * Stays null until a response with messageID 0 arrives, and the Proceed handler does nothing
	 * while it is null.
	 */
	JSONArray paymentTypes;
	JSONArray orderTypes;
	JSONObject claimFields;
	/**
	 * Holds the chosen order type's typeID from the response, not its list index.
	 */
	Integer selectedOrderTypes = 0;
	ArrayList<Map<String, String>> productListArray;
	ArrayList<Map<String, String>> companyListArray;
	ArrayList<Map<String, String>> prepaidListArray;
	ArrayList<Map<String, String>> promotionListArray;
	/**
	 * Sent as typeID in the SOAP request and passed on to the next step.
	 */
	Integer typeId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prepaid_s1);
		// Not cancelable, so the user cannot dismiss it while the order types are loading.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        global = (Global) getApplicationContext();
        // Map from label keys such as "t.TitlePayment" to display text, read through
        // getFieldValue.
        languageFields = ((Global) this.getApplicationContext()).getLanguageValues(31);
        productListArray = (ArrayList<Map<String, String>>) getIntent().getSerializableExtra("product");
        companyListArray = (ArrayList<Map<String, String>>) getIntent().getSerializableExtra("company");
        prepaidListArray = (ArrayList<Map<String, String>>) getIntent().getSerializableExtra("prepaid");
        promotionListArray = (ArrayList<Map<String, String>>) getIntent().getSerializableExtra("promotion");
        totalPayment = getIntent().getStringExtra("totalPayment");
        // Falls back to 4 when the caller gives no typeId extra.
        typeId = getIntent().getIntExtra("typeId", 4);
        linearLayoutOrderTypesList = (LinearLayout) findViewById(R.id.linearLayoutOrderTypesList);
        linearLayoutOrderDetailsMain = (LinearLayout) findViewById(R.id.linearLayoutOrderDetailsMain);
        linearLayoutOrderDetailsList = (LinearLayout) findViewById(R.id.linearLayoutOrderDetailsList);
        
        // Preset so that leaving by Back or by the nav back button reports cancellation; only
        // onActivityResult changes it to RESULT_OK.
        setResult(RESULT_CANCELED);
        
        buttonPaymentTypeChange = (Button) findViewById(R.id.buttonPaymentTypeChange);
        buttonPaymentTypeChange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Shows all order types again and hides the detail form so another type can be
				// picked.
				resetOrderTypes();
			}
		});
        
		//Custom Bar Items
		RelativeLayout layout = (RelativeLayout)findViewById (R.id.customNavLayout);
		ImageButton customNavButtonBack = (ImageButton) findViewById(R.id.customNavButtonBack);
		ImageButton customNavButtonBasket = (ImageButton) findViewById(R.id.customNavButtonBasket);
		TextView basketBadge = (TextView) findViewById(R.id.customNavButtonBasketBadge);
		RelativeLayout customNavButtonBasketLayout =  (RelativeLayout) findViewById(R.id.customNavButtonBasketLayout);
		RelativeLayout customNavButtonNotificationsLayout =  (RelativeLayout) findViewById(R.id.customNavButtonNotificationsLayout);
		ImageButton customNavButtonNotifications = (ImageButton) findViewById(R.id.customNavButtonNotifications);
		TextView customNavTextViewTitle = (TextView) findViewById(R.id.customNavTextViewTitle);
		customNavButtonBack.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								finish();
							}
						});
		customNavButtonBasket.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
	             Intent newActivity = new Intent(getApplicationContext(), ProductBasket.class);
	             startActivity(newActivity);
			}
		});
		customNavButtonNotifications.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});
		customNavTextViewTitle.setText(getFieldValue("t.TitlePayment")); //# .Payment;
		customNavButtonBasketLayout.setVisibility(View.GONE);
		customNavButtonNotificationsLayout.setVisibility(View.GONE);
        // Starts the load; the order-type list and Proceed stay empty until onPostExecute
        // succeeds.
        new cartConfirmation(this).execute();
        Button buttonNextStep = (Button)findViewById(R.id.buttonNextStep);
        buttonNextStep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Returns early before the service response has been parsed or after it failed.
				if (orderTypes == null || paymentTypes == null) {
					return;
				}
				// Collects one IOrderRInput XML block per input; all errors are collected too, so
				// the alert lists every missing field at once.
				String orderInputsString = "";
				String orderError = getString(R.string.xPleaseCheck) + "\n";
				boolean nextStep = true;
				boolean hasPayment = false;
				boolean typeFound = false;
				try {
					for (int i = 0; i < orderTypes.length(); i++) {
						JSONObject orderTypeDetail = orderTypes.getJSONObject(i);
						// Matches on typeID against selectedOrderTypes; this starts at 0, so until
						// a type is tapped the check only passes if some type has typeID 0.
						Integer typeID = orderTypeDetail.getInt("typeID");
						if (typeID.equals(selectedOrderTypes)) {
							typeFound = true;
							hasPayment = orderTypeDetail.getBoolean("hasPayment");
							JSONArray orderInputs = orderTypeDetail.getJSONArray("orderInputs");
							for(int j = 0; j < orderInputs.length(); j++) {
								JSONObject orderInputDetail = orderInputs.getJSONObject(j);
								Integer claimID = orderInputDetail.getInt("claimID");
								Integer inputTypeID = orderInputDetail.getInt("inputTypeID");
								String oitID = orderInputDetail.getString("oitID");
								String newRow = "";
								// claimID 0 is personal data; inputTypeID 10 is a display-only
								// label and sends nothing.
								if (claimID == 0) {
									if (inputTypeID != 10) {
										Object fieldObject = orderInputDetail.get("fieldObject"); //  as EditText;
										// Reads the view stored by makeOrderDetails; if no view
										// was stored for this input, get throws JSONException and
										// the catch blocks the step.
										EditText editText = (EditText) fieldObject;
										// The value is HTML-encoded, so typing a&b sends
										// <value>a&amp;b</value>.
										newRow = "<IOrderRInput>\n<oitID>" + oitID + "</oitID>\n<claimID>" + Integer.toString(claimID) + "</claimID>\n<value>" + TextUtils.htmlEncode(editText.getText().toString()) + "</value>\n</IOrderRInput>\n";
										orderInputsString += newRow;
									}

								} else if (claimID == 1) {
									Object fieldObject = orderInputDetail.get("fieldObject"); //  as EditText;
									EditText editText = (EditText) fieldObject;
									// An empty email field is not sent and adds a "required" line
									// naming the input.
									if (!editText.getText().toString().equals("")) {
										newRow = "<IOrderRInput>\n<oitID>" + oitID + "</oitID>\n<claimID>" + Integer.toString(claimID) + "</claimID>\n<value>" + TextUtils.htmlEncode(editText.getText().toString()) + "</value>\n</IOrderRInput>\n";
										orderInputsString += newRow;
									} else {
										orderError += "* " + orderInputDetail.getString("name") + " " + getString(R.string.xIsRequired) + "\n";
										nextStep = false;
									}
								} else if (claimID == 2) {
									// The address uaID was stored as fieldValue by
									// makeOrderDetails and is sent as it is.
									String fieldValue = orderInputDetail.getString("fieldValue");
									newRow = "<IOrderRInput>\n<oitID>" + oitID + "</oitID>\n<claimID>" + Integer.toString(claimID) + "</claimID>\n<value>" + fieldValue + "</value>\n</IOrderRInput>\n";
									orderInputsString += newRow;
								} else if (claimID == 3) {
									Object fieldObject = orderInputDetail.get("fieldObject"); //  as Spinner;
									Spinner spinner = (Spinner) fieldObject;
									// The selected item is the branch HashMap; its companyID is
									// read from it directly.
									String companyID = ((Map<String, String>) spinner.getSelectedItem()).get("companyID");
									// The first spinner row is a placeholder with companyID "0",
									// so leaving it selected counts as a missing field.
									if (!companyID.toString().equals("0")) {
										newRow = "<IOrderRInput>\n<oitID>" + oitID + "</oitID>\n<claimID>" + Integer.toString(claimID) + "</claimID>\n<value>" + companyID + "</value>\n</IOrderRInput>\n";
										orderInputsString += newRow;
									} else {
										orderError += "* " + orderInputDetail.getString("name") + " " + getString(R.string.xIsRequired) + "\n";
										nextStep = false;
									}
								}
							}
						}
					}
				} catch (JSONException e) {
					// Any malformed input entry blocks the step; the error is only logged, and the
					// alert shows the messages gathered so far.
					Log.e("JSON Exception",e.getMessage());
					nextStep = false;
				}
				// Without a matching type no inputs were read, so the user is asked to choose an
				// order type.
				if (!typeFound) {
					orderError += "* " + getFieldValue("t.OrderTypes") + " " + getString(R.string.xIsRequired) + "\n";
					nextStep = false;
				}

				if (nextStep) {
					Intent newActivity = new Intent(getApplicationContext(), PrepaidS2.class);
					// paymentTypes travels as a JSON string, and orderInputString carries the XML
					// fragment built above.
					newActivity.putExtra("totalPayment", "0");
					newActivity.putExtra("paymentTypes", paymentTypes.toString());
					newActivity.putExtra("selectedOrderTypes", selectedOrderTypes);
					newActivity.putExtra("orderInputString", orderInputsString);
					newActivity.putExtra("hasPayment", hasPayment);
					newActivity.putExtra("typeId", typeId);
					// Request code 1 is checked in onActivityResult.
					startActivityForResult(newActivity, 1);
				} else {
					global.showAlertDialog(PrepaidS1.this, orderError, false);
				}
			}
		});
        
        TextView textViewOrderType = (TextView) findViewById(R.id.textViewOrderType);
        TextView textViewOrderDetail = (TextView) findViewById(R.id.textViewOrderDetail);
        Button paymentTypeChangeButton = (Button) findViewById(R.id.buttonPaymentTypeChange);

        textViewOrderType.setText(getFieldValue("t.OrderTypes")); //# .OrderTypes  
        textViewOrderDetail.setText(getFieldValue("t.OrderDetails")); //# .OrderDetails

        paymentTypeChangeButton.setText(getFieldValue("b.Change")); // # .Change  
        buttonNextStep.setText(getFieldValue("b.Proceed")); //# .Proceed  
	}
	/**
	 * Returns the localized text or the key itself, so a missing "b.Proceed" entry shows
	 * "b.Proceed" on the button.
	 */
	private String getFieldValue(String fieldName) {
		String ret = "";
		ret = fieldName;
		if	(languageFields.get(fieldName)!=null) {
			ret = languageFields.get(fieldName);
		}
		return ret;
	}
	/**
	 * The caller passes the child view's id, which onPostExecute set to the order type's list
	 * index; every other row, and each separator (id index + 10000), is hidden.
	 */
	private void selectOrderTypes(int orderTypeId) {
		for (int i = 0; i < linearLayoutOrderTypesList.getChildCount(); i++) {
			View view = linearLayoutOrderTypesList.getChildAt(i);
			if (view.getId() == orderTypeId) {
				try {
					// The name and detail rows of a type share one id, so this branch runs for
					// both and the form is rebuilt twice; removeAllViews in makeOrderDetails keeps
					// the rows from doubling.
					selectedOrderTypes = Integer.valueOf(orderTypes.getJSONObject(view.getId()).get("typeID").toString());
					makeOrderDetails();
				} catch (JSONException e) {
					Log.e("JSON Exception",e.getMessage().toString());
				}
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}
	private void resetOrderTypes() {
		linearLayoutOrderDetailsMain.setVisibility(View.GONE);
		for (int i = 0; i < linearLayoutOrderTypesList.getChildCount(); i++) {
			View view = linearLayoutOrderTypesList.getChildAt(i);
			view.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Rebuilds the detail form for selectedOrderTypes, one view per input chosen by claimID. Each
	 * view or fixed value is written into that input's JSON object so that the Proceed handler can
	 * read it back.
	 */
	private void makeOrderDetails() {
    	// Row heights are given in dp and scaled by density; at density 2.0 a 40 dp row is 80
    	// pixels tall.
    	float den = this.getResources().getDisplayMetrics().density; 
    	linearLayoutOrderDetailsList.removeAllViews();
    	try {
	    	for (int i = 0; i < orderTypes.length(); i++) {
	    		JSONObject orderTypeDetail = orderTypes.getJSONObject(i);
	    		// The order type is found by its typeID value, not by position.
	    		if (Integer.valueOf(orderTypeDetail.get("typeID").toString()).equals(selectedOrderTypes)) {
	    			JSONArray orderInputs = orderTypeDetail.getJSONArray("orderInputs");
	    			for(int j = 0; j < orderInputs.length(); j++) {
	    				JSONObject orderInputDetail = orderInputs.getJSONObject(j);
	    				Integer claimID = orderInputDetail.getInt("claimID");
	    				Integer inputTypeID = orderInputDetail.getInt("inputTypeID");
	    				if (claimID == 0) { // Personal Information 
	    					// inputTypeID 1 is free text, 2 allows digits only, and 3 allows
	    					// signed decimals; other ids under claimID 0 (except 10) get no view.
	    					if (inputTypeID == 1 || inputTypeID == 2 || inputTypeID == 3) {
	    						//строка
		    					EditText editText = new EditText(this);
		    					editText.setHint(orderInputDetail.getString("name"));
		    					editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(40 * den)));
		    					editText.setGravity(Gravity.CENTER_VERTICAL);
		    					editText.setSingleLine(true);
		    					editText.setId(i);
		    					orderInputDetail.put("fieldObject", editText);
		    					orderInputDetail.put("fieldValue", "");
		    					if (inputTypeID == 2) { //integer
		    						editText.setInputType(InputType.TYPE_CLASS_NUMBER);
		    					} else if (inputTypeID == 3) { //numeric
		    						editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);		    						
		    					}
		    					linearLayoutOrderDetailsList.addView(editText);
	    					}
	    					// Sadece bilgi göstermek için
	    					//TextMessage (10)
	    					else if (inputTypeID == 10) {
	    						TextView textView = new TextView(this);
	    						textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(40 * den)));
	    						textView.setGravity(Gravity.CENTER_VERTICAL);
	    						textView.setSingleLine(true);
	    						textView.setId(i);
	    						textView.setText(orderInputDetail.getString("name"));
	    		        		orderInputDetail.put("fieldObject", textView);
	    		        		orderInputDetail.put("fieldValue", "");
	    		        		linearLayoutOrderDetailsList.addView(textView);
	    					}
	    				} else if (claimID == 1) { // Email
	    					//e-mail
	    					EditText editText = new EditText(this);

	    					editText.setHint(orderInputDetail.getString("name"));
	    					editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(40 * den)));
	    					editText.setGravity(Gravity.CENTER_VERTICAL);
	    					editText.setSingleLine(true);
	    					editText.setId(i);
	    					orderInputDetail.put("fieldObject", editText);
	    					orderInputDetail.put("fieldValue", "");
	    					linearLayoutOrderDetailsList.addView(editText);
	    				} else if (claimID == 2) { // Address
	    					//claimFields.address
	    					JSONObject address = claimFields.getJSONObject("address");
	    					String addressString = address.getString("name") + "\n" + address.getString("address") + "\n" + address.getString("districtName") + " - " + address.getString("cityName");

	    					Log.v("Address", address.toString());
	    					TextView textView = new TextView(this);
	    					textView.setText(addressString);
	    					textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(60 * den)));
	    					textView.setGravity(Gravity.CENTER_VERTICAL);
	    					linearLayoutOrderDetailsList.addView(textView);
	    					
	    					// The address has no editable view, so only its uaID is kept for
	    					// sending.
	    					orderInputDetail.put("fieldObject", null);
		        			orderInputDetail.put("fieldValue", address.getString("uaID"));
	    				} else if (claimID == 3) { // Company
	    					//claimFields.branches
	    					ArrayList<Map<String, String>> branchListArray = new ArrayList<Map<String, String>>();
	    					// The placeholder row is always first, so the spinner has at least one
	    					// item even when claimFields has no branches.
	    					HashMap<String, String> newRow = new HashMap<String, String>();
    						newRow.put("rcCode", "0");
    						newRow.put("branchName", "\"*** Seçiniz ***\"");
    						newRow.put("companyID", "0");
    						branchListArray.add(newRow);

    						// optJSONArray returns null rather than throwing, so a response
    						// without branches gives a spinner with only the placeholder.
    						if (claimFields.optJSONArray("branches") != null) {
		    					JSONArray branchList = claimFields.getJSONArray("branches");
				    					
		    					for(int k = 0; k < branchList.length(); k++) {
		    						JSONObject branchDetail = branchList.getJSONObject(k);
		        					HashMap<String, String> branchRow = new HashMap<String, String>();
		        					branchRow.put("rcCode", branchDetail.getString("rcCode"));
		        					// The name is shown wrapped in quotes.
		        					branchRow.put("branchName", "\"" + branchDetail.getString("branchName") + "\"");
		        					branchRow.put("companyID", branchDetail.getString("companyID"));
		        					branchListArray.add(branchRow);
		    					}
    						}	    				
	    					final Spinner spinner = new Spinner(this);
	    					spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(40 * den)));
	    					spinner.setGravity(Gravity.CENTER_VERTICAL);
	    					String[] from = {"branchName"};
	    		    		int[] to = {android.R.id.text1};
	    		    		// Only branchName is shown; the whole map stays the selected item so
	    		    		// that companyID can be read on Proceed.
	    		    		SimpleAdapter simpleAdapter = new SimpleAdapter(this, branchListArray, android.R.layout.simple_spinner_dropdown_item, from, to);
	    		    		spinner.setAdapter(simpleAdapter);

		        			orderInputDetail.put("fieldObject", spinner);
		        			orderInputDetail.put("fieldValue", "");
		        			linearLayoutOrderDetailsList.addView(spinner);
	    				}
	    				//Alt satır
	    				if ((j + 1) < orderInputs.length()) {
							FrameLayout frame = new FrameLayout(this);
							frame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(1 * den)));
							frame.setBackgroundColor(Color.parseColor("#DDDDDD"));
		        			linearLayoutOrderDetailsList.addView(frame);
	    				}
	    				
	    				
	    				Log.v("Inp :",claimID.toString() + " // " + inputTypeID.toString());
	    			}
	    			// An order type with no inputs shows a single text row instead of an empty
	    			// form.
	    			if (orderInputs.length() <= 0) {
	    				TextView textView = new TextView(this);
	    				textView.setText("Seçim Yok");
	    				textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(40 * den)));
						textView.setGravity(Gravity.CENTER_VERTICAL);
						linearLayoutOrderDetailsList.addView(textView);
	    			}
	    		}
	    	}
    	} catch (JSONException e) {
			Log.e("JSON Exception",e.getMessage().toString());
		}
    	// Runs even after a JSONException, so a partly built form can still appear.
    	linearLayoutOrderDetailsMain.setVisibility(View.VISIBLE);
	}
	/**
	 * Posted to the UI thread so the background task can call it; the isShowing check stops a
	 * second show.
	 */
	private void progressDialogShow() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (!progressDialog.isShowing()) {
					progressDialog.setMessage(getFieldValue("t.PleaseWait")); // .PleaseWait
					progressDialog.show();
				}
			}
		});
	}
	/**
	 * Also posted to the UI thread; the RuntimeException catch keeps a dismiss on a window that is
	 * gone from crashing the screen.
	 */
	private void progressDialogDismiss() {
		runOnUiThread(new Runnable() {
			public void run() {
				if ((progressDialog!=null) && progressDialog.isShowing()) {
		            try{
		            	progressDialog.dismiss();
		            } catch(RuntimeException e) {
		                Log.v("PD_EX",e.getMessage().toString());
		            }
				}
			}
		});
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				finish();
				return true;
			}
			default: {
				return super.onOptionsItemSelected(item);
			}
		}	
	}
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
          // Only the PrepaidS2 request is handled; a RESULT_OK there passes on to this screen's
          // caller and closes it.
          if (requestCode == 1) { 
                if(resultCode == RESULT_OK){      
                	setResult(RESULT_OK);
                	finish();
                }
          } 
    }
	//Order Type & Types
	class cartConfirmation extends AsyncTask<Object, Void, String> {
		String responseJson;
		Context context;
		
		cartConfirmation(Context context) {
			this.context = context;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// When appGoHome is true, the task goes to the login screen on top of the stack,
			// closes this screen and cancels itself before any request is sent.
			if (((Global)PrepaidS1.this.getApplicationContext()).appGoHome()) {
				Intent i = new Intent(getBaseContext(), LoginActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				finish();
				cancel(true);
				return;
			}
			progressDialogShow();
		}
		@Override
		protected String doInBackground(Object...params) {
			String serviceUrl = global.getServiceUrl();
			// Moves to the JSON variant of the service, so ".../Service.asmx" becomes
			// ".../ServiceJson.asmx"; the response is parsed as JSON in onPostExecute.
			serviceUrl = serviceUrl.replace(".asmx", "Json.asmx");
			
			String userId = global.getLoginId();
			global.getApplicationId();
			String token = global.getLoginToken();
			String version = global.getVersion();
			
			Integer companyId = global.getCompanyIdA();
			Integer iCompanyId = global.getCompanyIdB();
			Integer userTypeId = global.getUserTypeId();
			
			String soapMethodName = "GetTransactionPayments";
			String soapNameSpace = "http://tempuri.org/";

			String soapAction = soapNameSpace + soapMethodName;
			String serviceUrlWithoutService = serviceUrl + "?op=" + soapMethodName;
			//post data
			String languageCode = ((Global) getApplicationContext()).getLanguageCode();
	        Calendar cal = Calendar.getInstance();
	        Date currentLocalTime = cal.getTime();
	        // The timestamp is in millisecond ISO-like form in the device's default time zone;
	        // Locale.US keeps the digits ASCII.
	        DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
	        date.setTimeZone(TimeZone.getDefault());
	        String currentDateTime = date.format(currentLocalTime);  
	        String request = "";
        	// The session values are put into the envelope without escaping, and the total is
        	// always sent as 0.
        	request = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
        					+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
        					+ "  <soap:Body>\n"
        					+ "    <GetTransactionPayments xmlns=\"http://tempuri.org/\">\n"
        					+ "      <request>\n"
        					+ "        <publics>\n"
        					+ "          <keys>\n"
        					+ "            <keyIndex>1</keyIndex>\n"
        					+ "            <keyStr>a</keyStr>\n"
        					+ "            <IID>1</IID>\n"
        					+ "          </keys>\n"
        					+ "          <userID>" + userId + "</userID>\n"
        					+ "          <token>" + token + "</token>\n"
        					+ "          <version>" + version + "</version>\n"
        					+ "          <langCode>" + languageCode + "</langCode>\n"
        					+ "          <companyID>" + companyId + "</companyID>\n"
        					+ "          <iCompanyID>" + iCompanyId + "</iCompanyID>\n"
        					+ "          <userType>" + userTypeId + "</userType>\n"
        					+ "          <tranDateTime>" + currentDateTime + "</tranDateTime>\n"
        					+ "          <lVersion>0</lVersion>\n"
        					+ "        </publics>\n"
        					+ "        <typeID>" + typeId + "</typeID>\n"
        					+ "        <totalPayment>0</totalPayment>\n"
        					+ "      </request>\n"
        					+ "    </GetTransactionPayments>\n"
        					+ "  </soap:Body>\n"
        					+ "</soap:Envelope>";

	        Soap soap = new Soap();
	        // The raw response is kept in a field for onPostExecute; the returned "Ok" is not used
	        // there.
	        responseJson = soap.GetSoap(serviceUrl, soapAction, request);
	    	Log.v("Res", responseJson);
	    	return "Ok";
	    }
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialogDismiss();
			try {
				// All parsing failures, including a missing returnCode, are only logged, so the
				// screen stays with an empty list.
				JSONObject response = new JSONObject(responseJson);
				JSONObject returnCode = response.getJSONObject("returnCode");
				int messageId = Integer.valueOf(returnCode.getString("messageID").toString());
				final String message = returnCode.getString("message");
				// messageID 0 means success; any other value shows the server's message in an
				// alert.
				if (messageId == 0) {
					//List Order Types
		        	float den = this.context.getResources().getDisplayMetrics().density; 
		        	orderTypes = response.getJSONArray("orderTypes");
		        	paymentTypes = response.getJSONArray("paymentTypes");
		        	claimFields = response.getJSONObject("claimFields");
					for (int i = 0; i < orderTypes.length(); i++) {
						JSONObject orderTypeDetail = orderTypes.getJSONObject(i);
						
						TextView orderTypeNameView = new TextView(context);
				        orderTypeNameView.setText(orderTypeDetail.getString("typeName"));
				        orderTypeNameView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(40 * den)));
				        orderTypeNameView.setGravity(Gravity.CENTER_VERTICAL);
				        // Both rows of a type get the type's list index as id, which
				        // selectOrderTypes uses as the index into orderTypes.
				        orderTypeNameView.setId(i);
				        linearLayoutOrderTypesList.addView(orderTypeNameView);
				        
						TextView orderTypeDetailView = new TextView(context);
						orderTypeDetailView.setText(orderTypeDetail.getString("typeDetail"));
						orderTypeDetailView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						orderTypeDetailView.setMaxLines(3);
						orderTypeDetailView.setTextSize(9);
						orderTypeDetailView.setGravity(Gravity.CENTER_VERTICAL);
						orderTypeDetailView.setId(i);
						linearLayoutOrderTypesList.addView(orderTypeDetailView);
						
						orderTypeNameView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								selectOrderTypes(view.getId());
							}
						});
						orderTypeDetailView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								selectOrderTypes(view.getId());
							}
						});
						
						if ((i + 1) < orderTypes.length()) {
							FrameLayout frame = new FrameLayout(context);
							frame.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(1 * den)));
							frame.setBackgroundColor(Color.parseColor("#DDDDDD"));
							// Separator ids are offset by 10000 so they never match a type index
							// and are hidden when a type is selected.
							frame.setId(i + 10000);
		        			linearLayoutOrderTypesList.addView(frame);
						}
						
						Log.v("Order Type Detail ", orderTypeDetail.toString());
					}
					// With exactly one order type, that type is selected at once and its form is
					// built.
					if (orderTypes.length() == 1) {
						//Если только одна вариант выбора то сразу клик на заказ
						selectOrderTypes(0);
					}
				} else  {
					// onPostExecute already runs on the UI thread, and posting the alert just
					// queues it.
					runOnUiThread(new Runnable() {
						public void run() {
							global.showAlertDialog(context, message, false);
						}
					});
				}
			} catch (JSONException e) {
				Log.d("JSONException", e.getMessage());
			}
		}
	}
}

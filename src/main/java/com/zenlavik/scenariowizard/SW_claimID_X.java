/*
 * Shows a searchable, paged list of claim rows fetched from a SOAP web service, and lets the user
 * either pick one row to return to the caller or open it for editing in the scenario wizard.
 * onCreate reads the launch extras and optional JSON parameters, binds the list to its adapter and
 * installs the listeners. onResume, a change to the search text and scrolling to the bottom each
 * start a GetFrameworkClaimData task. That task builds a request from the global session, the
 * stored wizard tab inputs and the wizard parameters, sends it in the background, parses the JSON
 * reply into row maps and appends them on the UI thread. The fields lastId and listLoadNext carry
 * the paging state from one task to the next.
 */
package com.zenlavik.scenariowizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.SimpleAdapterImage;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SW_claimID_X extends Activity{
	ProgressDialog progressDialog;
	Global global;
	HashMap<String, String> languageFields;
	/**
	 * The caller's JSON object, which is sent back with the selected row added in select mode; it
	 * stays null when the JSONData extra cannot be parsed.
	 */
	JSONObject JSONData;
	Integer tabID,actionTranID,tranID,editID,tableID,claimID;
	String parametersString;
	/**
	 * When true, a tapped row is returned to the caller as a result; when false, the row is opened
	 * in ScenarioWizardTabs.
	 */
	boolean selectStatus;
	/**
	 * Key into the global scenario wizard data and state; it stays empty when no swUUID extra is
	 * supplied.
	 */
	String swUUID = "";
	/**
	 * Optional launch parameters decoded from the parametersString extra; a JSON null value is
	 * stored as a Java null.
	 */
	HashMap<String, String> parameters = new HashMap<String, String>();
	
	boolean listViewUpdateStatus = false;
	
	//segCat
	ArrayList<Map<String, String>> arrayListSegCat;
	EditText editTextSegCat;
	ListView listViewSegCat;
	SimpleAdapterImage simpleAdapterSegCat;
	ProgressBar progressBarSegCat;
	/**
	 * Allows the scroll listener to request the next page; it is cleared before every request and
	 * restored only from a successful reply.
	 */
	boolean listLoadNext;
	/**
	 * Paging cursor sent as lastID; 0 requests the first page, and each successful reply replaces
	 * it with the lastID the server returns.
	 */
	Integer lastId;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sw_claimid_x);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		global = (Global) getApplicationContext();
		languageFields = global.getLanguageValues(999);
		
		
		try {
			JSONData = new JSONObject(getIntent().getStringExtra("JSONData"));
		} catch (JSONException e1) {
			Log.v("JSONException", e1.getMessage().toString());
		}	
		// Missing extras fall back to 0, except actionTranID, which defaults to 1.
		tabID = getIntent().getIntExtra("tabID", 0);
		actionTranID = getIntent().getIntExtra("actionTranID", 1);
		tranID = getIntent().getIntExtra("tranID", 0);
		editID = getIntent().getIntExtra("editID", 0);
		tableID = getIntent().getIntExtra("tableID", 0);
		claimID = getIntent().getIntExtra("claimID", 0);
		selectStatus = getIntent().getBooleanExtra("selectStatus", false);
		if (getIntent().getStringExtra("swUUID")!=null) swUUID = getIntent().getStringExtra("swUUID");
		
		//parameters
		parametersString = "";
		if (getIntent().getStringExtra("parametersString")!=null) parametersString = getIntent().getStringExtra("parametersString");
		// Each key of the parameters JSON is copied into the parameters map, so later lookups use
		// plain string keys.
		if (parametersString.equals("") == false) {
			try {
				JSONObject parametersJson = new JSONObject(parametersString);
				
				Iterator<?> parameters_keys = parametersJson.keys();
				while (parameters_keys.hasNext()) {
					String parametersKey = (String) parameters_keys.next();
					String parametersVal = parametersJson.getString(parametersKey);
					// getString turns a JSON null into text, so the entry is reset to null here to
					// keep a null check meaningful.
					if (parametersJson.isNull(parametersKey)) parametersVal = null;
					parameters.put(parametersKey, parametersVal);
				}
			} catch (JSONException e) {
				Log.v("JSONException P", e.getMessage());
			}	
		}
		
		ViewGroup rootView = (ViewGroup) this.findViewById(android.R.id.content);
		
		if (parameters.get("backgroundColor") != null) {
			// The parameter is given without a hash, so a value such as FF0000 becomes #FF0000
			// before it is parsed as a color.
			String backgroundColor = "#"+parameters.get("backgroundColor");
			rootView.setBackgroundColor(Color.parseColor(backgroundColor)) ;
		}
		
		
		
		// Row map keys are bound in order to the image, first text and second text views of each
		// list item.
		String[] from = { "imageURL", "name", "values" }; 
		arrayListSegCat = new ArrayList<Map<String, String>>();
		editTextSegCat = (EditText)findViewById(R.id.editTextSegCat);
		simpleAdapterSegCat = new SimpleAdapterImage(SW_claimID_X.this, arrayListSegCat, R.layout.listview_image_text, 
				from, new int[] {R.id.image1, R.id.text1, R.id.text2});
		listViewSegCat = (ListView)findViewById(R.id.listViewSegCat);
		listViewSegCat.setAdapter(simpleAdapterSegCat);
		progressBarSegCat = (ProgressBar)findViewById(R.id.progressBarSegCat);
		listViewUpdateStatus = false;
		listLoadNext = true;
		lastId = 0;
		
		listViewSegCat.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires once the last item is visible and the list is not empty, then asks for the
				// next 20 rows starting after lastId. Clearing listLoadNext first stops repeated
				// scroll callbacks from starting more requests while one is running.
				if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount!=0) {
					if (listLoadNext) {
						listLoadNext = false;
						new GetFrameworkClaimData(SW_claimID_X.this,lastId,20,claimID).execute();
					}
				}
			}
		});
		
		listViewSegCat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// In select mode the row's ID and name are written into JSONData as fieldValue and
				// fieldValueText, and the activity closes with RESULT_OK.
				if (selectStatus) {
					try {
						JSONData.put("fieldValue", arrayListSegCat.get(position).get("ID"));
						JSONData.put("fieldValueText", arrayListSegCat.get(position).get("name"));	
						Intent retIntent = new Intent();
						retIntent.putExtra("JSONData", JSONData.toString()); 
						setResult(RESULT_OK, retIntent);
						finish();
					} 
					catch (JSONException e) {
						Log.v("JSONException", e.getMessage().toString());
					}							
				}
				else {
					// In browse mode the row ID is registered as a wizard parameter for this
					// tableID, then the wizard tabs open in edit mode for that row under
					// actionTranID.
					global.addSWParameter(arrayListSegCat.get(position).get("ID"), "ID", Integer.toString(tableID));
					Intent SW_tabs = new Intent(SW_claimID_X.this, ScenarioWizardTabs.class);
					SW_tabs.putExtra("scenarioAddNew", false);
					// A numeric row ID is passed as an Integer extra and any other ID as a String extra.
					if (Global.isNumeric(arrayListSegCat.get(position).get("ID"))) SW_tabs.putExtra("editID", Integer.valueOf(arrayListSegCat.get(position).get("ID")));
					else SW_tabs.putExtra("editID", arrayListSegCat.get(position).get("ID"));
					SW_tabs.putExtra("tranID", actionTranID);
					SW_tabs.putExtra("titleText", arrayListSegCat.get(position).get("name"));
					startActivity(SW_tabs);
				}
			}
		});
		
		editTextSegCat.addTextChangedListener(new TextWatcher() {
			// Any edit to the search text restarts the list: rows are cleared, the cursor returns
			// to 0 and a fresh first page is requested. The new text is read later by the task as
			// the letters filter.
			public void  afterTextChanged(Editable s) {
				arrayListSegCat.clear();
				simpleAdapterSegCat.notifyDataSetChanged();
				listLoadNext = false;
				lastId = 0;
				new GetFrameworkClaimData(SW_claimID_X.this,lastId,20,claimID).execute();
			}
			public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void  onTextChanged(CharSequence s, int start, int before, int count) {}
		});
	}
	
	/**
	 * Returns the translated text for a key from the language table, or the key itself when no
	 * translation exists.
	 */
	private String getFieldValue(String fieldName) {
		String ret = fieldName;
		if (languageFields.get(fieldName) != null) ret = languageFields.get(fieldName).toString();
		return ret;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// onFinish runs about 500 ms after each resume and reloads the list from the first page.
		// This also refreshes rows after returning from the wizard tabs.
		new CountDownTimer(500, 1000) {
		     public void onTick(long millisUntilFinished) {
		     }
		     public void onFinish() {
					lastId = 0;
					listLoadNext = false;
					arrayListSegCat.clear();
					simpleAdapterSegCat.notifyDataSetChanged();
					new GetFrameworkClaimData(SW_claimID_X.this,lastId,20,claimID).execute();
		     }
		}.start();
	}

	/**
	 * Can be called from the background task, because the dialog is built and shown on the UI
	 * thread.
	 */
	public void showAlert(final String message) {
		runOnUiThread(new Runnable() {
		  public void run() {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SW_claimID_X.this);
		 
				// set title
				alertDialogBuilder.setTitle(getString(R.string.app_name));
		 
				// set dialog message
				alertDialogBuilder
					.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.textOk),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
								dialog.cancel();
						}
					});
		 
					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
		 
					// show it
					alertDialog.show();
		  }
		});
	}
	
	@Override
	public void onBackPressed() {
		// Finishing without setResult gives the caller RESULT_CANCELED, unlike a row selection.
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}
		// Returns true for every item, so this activity consumes all menu selections, including
		// ones it ignores.
		return true;
	}
	
	/**
	 * Loads one page of rows. It is an inner class, so it reads and writes the activity's fields.
	 * Parsed rows are kept in newRows and applied only in onPostExecute, so arrayListSegCat
	 * changes only on the UI thread.
	 */
	class GetFrameworkClaimData extends AsyncTask<Object , Void, String> {
		Context context;
		boolean faultStatus = false;
		/**
		 * Snapshot of the cursor, page size and claim ID taken when the task is created, so later
		 * changes to lastId do not alter this request.
		 */
		Integer lastIdValue,listLimit,claimIDValue;
		ArrayList<Map<String, String>> newRows = new ArrayList<Map<String, String>>();
		/**
		 * Stays null unless the reply has messageID 0 and a readable lastID; while it is null,
		 * onPostExecute leaves the paging state unchanged.
		 */
		Integer newLastId = null;
		boolean newLoadNext = false;
		
		GetFrameworkClaimData(Context _context,Integer _lastIdValue,Integer _listLimit,Integer _claimIDValue) {
			context			= _context;
			lastIdValue		= _lastIdValue;
			listLimit		= _listLimit;
			claimIDValue	= _claimIDValue;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// While the task runs, the progress bar shows and the list is disabled, so row taps
			// cannot act on a list that is being refilled.
			progressBarSegCat.setVisibility(ProgressBar.VISIBLE);
			listViewSegCat.setEnabled(false);
		}
		
		@Override
		protected String doInBackground(Object... args) {
			String serviceUrl = ((Global) getApplicationContext()).getServiceUrl();
			String applicationId = ((Global) getApplicationContext()).getApplicationId();
			String userId = ((Global) getApplicationContext()).getLoginId();
			String token = ((Global) getApplicationContext()).getLoginToken();
			String version = ((Global) getApplicationContext()).getVersion();
			Integer companyId =  ((Global) getApplicationContext()).getCompanyIdA();
			Integer iCompanyId =  ((Global) getApplicationContext()).getCompanyIdB();
			
			String soapMethodName = "GetFrameworkClaimData";
			String soapNameSpace = "http://tempuri.org/";
			String soapAction = soapNameSpace + soapMethodName;
			String soapUrl = serviceUrl + "?op=" + soapMethodName;
			String languageCode = global.getLanguageCode();
			String userTypeID = ((Global) getApplicationContext()).getUserTypeID();
			
			Calendar cal = Calendar.getInstance();
			Date currentLocalTime = cal.getTime();
			// The request time is local device time with milliseconds, in the pattern
			// year-month-day, a literal T, then hours, minutes, seconds and millis.
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			date.setTimeZone(TimeZone.getDefault());
			final String currentDateTime = date.format(currentLocalTime);
			
			// The request goes to the JSON variant of the service: a URL ending in Service.asmx
			// becomes ServiceJson.asmx.
			String serviceUrlJSON = serviceUrl.replace(".asmx", "Json.asmx");
			
			//tabInputs
			String tabInputs = "";
				
			String SW_stateID = global.getSwStateData(swUUID);
			try {
				JSONObject scenarioWizardData = global.getScenarioWizardData().getJSONObject(swUUID);
	
				JSONArray tabs = scenarioWizardData.getJSONArray("tabs");
				
				// state 4 resets the stored filter data
				if (SW_stateID.equals("4")) {
					JSONArray filterData = new JSONArray();
					scenarioWizardData.put("filterData", filterData);
				}
				
				// Each stored wizard tab becomes one ITabInput. Single-value data goes into
				// tabInputValues, while each multiple tabData becomes an IInputValueMultiple
				// carrying its own ID and rows. If a field is missing, the exception skips the
				// rest, but tabs already finished are kept.
				for (int i=0; i<tabs.length();i++) {
					JSONObject tabObject = tabs.getJSONObject(i);
					JSONArray tabDataArray = tabObject.getJSONArray("tabData");
					String r = "<ITabInput>\n";
					r = r + "<tabID>"+tabObject.getInt("tabID")+"</tabID>\n";
					
					String tabValues = "";
					String multipleRows = "";
					
					for (int j=0; j<tabDataArray.length();j++) {
						JSONObject tabData = tabDataArray.getJSONObject(j);
						Boolean multiple = tabData.getBoolean("multiple");
						Integer dataID = tabData.getInt("dataID");
						Integer ID = tabData.getInt("ID");
						
						JSONArray dataArray = tabData.getJSONArray("dataArray");
						if (multiple == false) {
							for (int k=0; k<dataArray.length();k++) {
								JSONObject dataObject = dataArray.getJSONObject(k);
								
								JSONArray valueImage = dataObject.getJSONArray("valueImage");
								JSONArray valueVideo = dataObject.getJSONArray("valueVideo");
								
								String r_tabInputValue = "<IInputValue>\n";
								r_tabInputValue += "<tiID>" + dataObject.get("tiID") + "</tiID>\n";
								// Values are HTML-encoded so that text containing angle brackets
								// or ampersands cannot break the XML envelope.
								r_tabInputValue += "<value>" + TextUtils.htmlEncode(String.valueOf(dataObject.get("value"))) + "</value>\n";
								r_tabInputValue += "<tableID>" + dataObject.get("tableID") + "</tableID>\n";
								
								r_tabInputValue += "</IInputValue>\n";
								
								tabValues = tabValues + r_tabInputValue;
							}
							
						}
						else {
							String multipleValuesXml = "<tabInputValues>";
							
							for (int k=0; k<dataArray.length();k++) {
								JSONObject dataObject = dataArray.getJSONObject(k);
								String dataValue = "<IInputValue>\n";
								dataValue += "<tiID>" + dataObject.get("tiID") + "</tiID>\n";
								dataValue += "<value>" + TextUtils.htmlEncode(String.valueOf(dataObject.get("value"))) + "</value>\n";
								dataValue += "<tableID>" + dataObject.get("tableID") + "</tableID>\n";
								// A row without an editID is sent with ID 0.
								dataValue += "<ID>" + (dataObject.isNull("editID") ? "0" : dataObject.get("editID")) + "</ID>\n";
								dataValue += "</IInputValue>\n";
								multipleValuesXml = multipleValuesXml + dataValue;
								
							}
							multipleValuesXml = multipleValuesXml + "</tabInputValues>";
							
							String multipleRow = "<IInputValueMultiple>\n<ID>"+ID+"</ID>"+multipleValuesXml+"\n</IInputValueMultiple>\n";
							multipleRows = multipleRows + multipleRow;
						}
					}
					
					r = r + "<tabInputValues>"+tabValues+"</tabInputValues>\n";
					r = r + "<tabInputMultipleValues>"+multipleRows+"</tabInputMultipleValues>\n";
					r = r +"</ITabInput>\n";
					
					tabInputs = tabInputs + r;
				}
			}
			catch (JSONException e) {
				Log.v("JSONException", e.getMessage().toString());
			}				
			
			String tranFields = "";		
			ArrayList<Map<String, String>> SWParam = global.getScenarioWizardParameter();
			
			// Each wizard parameter held by the global object becomes one ITranField, which
			// carries the row IDs chosen in earlier wizard steps.
			for(int i=0; i<SWParam.size(); i++) {
				tranFields = tranFields +
					"<ITranField>\n" +
					"<ID>"+SWParam.get(i).get("ID")+"</ID>\n" +
					"<fieldName>"+SWParam.get(i).get("fieldName")+"</fieldName>\n" +
					"<tableID>"+SWParam.get(i).get("tableID")+"</tableID>\n" +
					"</ITranField>";
			}
			
			
			String letters = "";
			// With no search text, an empty letters element is sent.
			if ((editTextSegCat!=null) && editTextSegCat.getText().toString().equals("") == false) {
				letters = TextUtils.htmlEncode(editTextSegCat.getText().toString());
			}
			
			// The envelope combines the session fields, the paging and filter values, and the tab
			// and transaction inputs built above.
			String soapRequest = 
					"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" + 
					"  <soap:Body>\n"+
					"    <GetFrameworkClaimData xmlns=\"http://tempuri.org/\">\n"+
					"      <request>\n"+
							"       <publics>\n" +
					          	"          <keys>\n"+
					            "            <keyIndex>1</keyIndex>\n"+
					            "            <keyStr>a</keyStr>\n"+
					            "            <IID>1</IID>\n"+
					          	"          </keys>\n"+		
					        	"          <userID>"+userId+"</userID>\n" +
					        	"          <token>"+token+"</token>\n" +
					        	"          <version>"+version+"</version>\n" +
					        	"          <langCode>"+languageCode+"</langCode>\n" +
					        	"          <companyID>"+companyId+"</companyID>\n" +
					        	"          <iCompanyID>"+iCompanyId+"</iCompanyID>\n" +
					        	"          <userType>"+userTypeID+"</userType>\n" +		        
					        	"          <tranDateTime>"+currentDateTime+"</tranDateTime>\n" +
					        	"          <lVersion>0</lVersion>\n" +
					        	"          <appID>"+applicationId+"</appID>\n" +
					        	"          <deviceTypeID>2</deviceTypeID>\n" +
					        "        </publics>\n" +
					        "        <filterParams>\n" +
					   		"          <letters>" + letters + "</letters>\n" +
					   		"          <lastID>" + lastIdValue + "</lastID>\n" +
					   		"          <range>" + listLimit + "</range>\n" +
					   		"          <ID>" + editID + "</ID>\n" +
					   		"          <tranID>" + tranID + "</tranID>\n" +
					   		"          <claimID>" + claimIDValue + "</claimID>\n" +
					        "        </filterParams>\n" +
					      	
					        "        <tabInputs>"+tabInputs+"</tabInputs>\n" +
					      		
					        "        <tranFields>"+tranFields+"</tranFields>\n" +
					        
						    "       </request>\n"+
					    "    </GetFrameworkClaimData>\n" +
					  "  </soap:Body>\n"+
					"</soap:Envelope>";
					
					
			
			Soap soap = new Soap();
			
			String responseText = soap.GetSoap(serviceUrlJSON, soapAction, soapRequest);
			
			Log.v("Res", String.valueOf(responseText));

			// A null reply or the literal text Null adds no rows and leaves newLastId null.
			if (responseText != null) {
				if (!responseText.equals("Null")) {
					//json
					try {	
			 			JSONObject responseJSON	= new JSONObject(responseText);
			 			JSONObject returnCode = responseJSON.getJSONObject("returnCode");
			 			
			 			Integer messageID = returnCode.getInt("messageID");
			 			String message = returnCode.getString("message");
			 			
			 			// messageID 0 means success; any other value shows the server's message in
			 			// a dialog and adds no rows.
			 			if (messageID.equals(0)) {
			 				newLastId = responseJSON.getInt("lastID");
				 			JSONArray claimData = responseJSON.getJSONArray("claimData");
				 			// An empty page turns paging off, so scrolling to the bottom starts no
				 			// further requests until a reset.
				 			if (claimData.length() <= 0) newLoadNext = false;
				 			else newLoadNext = true;
				 			for (int i=0; i<claimData.length(); i++) {
				 				JSONObject claimDataOBJ = claimData.getJSONObject(i);
				 				String ID = claimDataOBJ.getString("ID");
				 				String name = claimDataOBJ.getString("name");
				 				String checkVal = claimDataOBJ.getString("checkVal");
				 				
				 				String valuesStr = "";
			 					JSONArray values = claimDataOBJ.getJSONArray("values");
			 					// The val entries are joined with newline separators, so two
			 					// values A and B give A, a line break, then B, shown as the row's
			 					// second line.
			 					for (int j=0; j<values.length(); j++) {
			 						JSONObject valuesOBJ = values.getJSONObject(j);
			 						String val = valuesOBJ.getString("val");
			 						valuesStr += val;
			 						if (j<values.length()-1) valuesStr += "\n";
			 					}
			 					
			 					String imageURL = "";
			 					String collected = null;
			 					String rightViewJson = null,leftViewJson = null,stickyRightTopJson = null;
			 					
			 					if (claimDataOBJ.isNull("leftView") == false) leftViewJson = claimDataOBJ.getString("leftView");
			 					if (claimDataOBJ.isNull("rightView") == false) rightViewJson = claimDataOBJ.getString("rightView");
			 					if (claimDataOBJ.isNull("stickyRightTop") == false) stickyRightTopJson = claimDataOBJ.getString("stickyRightTop");
			 					
			 					if (claimDataOBJ.isNull("collected") == false) collected = claimDataOBJ.getString("collected");
			 					// An image URL that is JSON null or empty leaves imageURL as an
			 					// empty string, while the view fields and collected stay null.
			 					if (claimDataOBJ.isNull("imageURL") == false) {
			 						String imageURLValue = claimDataOBJ.getString("imageURL");
			 						if (imageURLValue.equals("") == false) imageURL = imageURLValue;
			 					}
			 					HashMap<String, String> newRow = new HashMap<String, String>();
			 					newRow.put("ID", ID);
			 					newRow.put("name", name);
			 					newRow.put("values", valuesStr);
			 					newRow.put("imageURL", imageURL);
			 					newRow.put("collected",collected);	
			 					
			 					// Both check fields start from the server's checkVal.
			 					newRow.put("checkedVal", checkVal);
			 					newRow.put("checkedNewVal", checkVal);
			 					
			 					newRow.put("leftViewJson", leftViewJson);
			 					newRow.put("rightViewJson", rightViewJson);
			 					newRow.put("stickyRightTopJson", stickyRightTopJson);
			 					
			 					newRows.add(newRow);
				 			}
			 			}
			 			else showAlert(message);
			 		}	
					catch (JSONException e) {
						Log.v("JSONException", e.getMessage().toString());
					}
				}
			}
		
			return "Ok";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Adds the loaded rows, refreshes the adapter and re-enables the list disabled in
			// onPreExecute.
			if (faultStatus == false) {
				// If the reply failed, listLoadNext keeps the false value set before the request,
				// so paging waits for a reset from search or resume.
				if (newLastId != null) {
					lastId = newLastId;
					listLoadNext = newLoadNext;
				}
				arrayListSegCat.addAll(newRows);
				simpleAdapterSegCat.notifyDataSetChanged();
				progressBarSegCat.setVisibility(ProgressBar.INVISIBLE);
				listViewSegCat.setEnabled(true);
			}
		}
	}
}

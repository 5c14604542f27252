/*
 * Shows a grid of claim items loaded from a SOAP web service and lets a tap on a grid item, the
 * header image or the footer image open ScenarioWizardTabs for that item. onCreate reads the
 * intent extras and starts GetTranTabInputs, whose JSON reply fills activity-wide configuration:
 * claimID, tableID, the action, insert and filter tran IDs, prmInput and the comma-separated
 * format flags. Its onPostExecute then starts GetFrameworkClaimData, so the first data load runs
 * only after those fields are set. GetFrameworkClaimData sends an XML request with filter inputs
 * and transaction fields taken from Global, treats the first returned item as header data, the
 * last as footer data and the rest as grid rows, and builds the header, footer and grid on the UI
 * thread. Each resume after the first clears the lists and reloads from lastId 0.
 */
package com.zenlavik.scenariowizard;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.scenariowizard.Adapter.GridViewExt;
import com.zenlavik.scenariowizard.Adapter.SimpleAdapterGridView;
import com.zenlavik.scenariowizard.Adapter.SimpleAdapterImage;
import com.zenlavik.tedxand.R;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Arrays;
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

/**
 * Back and the home menu item are forwarded to getParent(), so this screen runs embedded in a
 * parent activity. Both AsyncTask inner classes read and write this activity's fields directly,
 * which makes the fields below the state shared by the configuration request, the data request and
 * the click handlers.
 */
public class ScenarioWizardTab_Collection extends Activity {
	GridViewExt gridView_1;
	ArrayList<Map<String, String>> arrayListEventTypes;
	ArrayList<Map<String, String>> arrayListActionTypes;
	SimpleAdapterImage simpleAdapterSegCat;
	SimpleAdapterGridView saGridView;
	/**
	 * Backing list of saGridView; the grid click handler indexes it by position, so it must stay
	 * in the adapter's order.
	 */
	ArrayList<Map<String, String>> arrayListSegCat;
	/**
	 * Holds the header map at index 0 and, when a load returns at least two items, the footer map
	 * at index 1; it is filled in doInBackground and read in onPostExecute.
	 */
	ArrayList<Map<String, String>> arrayListHeadAndFootData;
	EditText editTextSegCat;
	TextView textViewSegCat;
	ProgressBar progressBarSegCat;
	ImageButton imageButtonSegCat;
	ListView listViewSegCat;
	RelativeLayout relativeLayoutHeaderBlock;
	ImageButton imageButtonAdd;
	ImageButton imageButtonFilter;
	/* GridHeader Variables */
	ImageView imageViewHead;
	TextView textViewHeadMessage;
	TextView textViewHeadCollected;
	FrameLayout frameLayoutHeadProgress;
	ImageView imageViewHeadProgress;
	ProgressBar progressBarHeadProgress;
	/**
	 * Raw tabOutputs array from the last successful GetTranTabInputs reply; its parsed values also
	 * land in the single-value fields below.
	 */
	JSONArray jsonTabOutputs;
	JSONObject JSONData;
	ProgressDialog progressDialog;
	Integer tabID;
	Integer tranID;
	Integer editID;
	/**
	 * Paging cursor sent as lastID; reset to 0 before a full reload and replaced by the lastID
	 * element of each successful GetFrameworkClaimData reply.
	 */
	Integer lastId;
	/**
	 * Set from the tab configuration and sent as claimID in every data request; stays 0 if the
	 * configuration reply cannot be parsed.
	 */
	Integer claimID;
	/**
	 * Table ID from the configuration, passed as text with each parameter added to Global on a
	 * tap.
	 */
	Integer tableID;
	Integer inputTypeID;
	/**
	 * Target transactions for taps: the header opens insertTranID, the footer filterTranID and
	 * grid items actionTranID; a filterTranID above 0 also makes the data request include filter
	 * inputs from Global.
	 */
	Integer insertTranID;
	Integer filterTranID;
	Integer actionTranID;
	/**
	 * Field name from the configuration; copied into selectedFieldName when the configuration
	 * request ends and passed with each tapped item's ID.
	 */
	String prmInput;
	ArrayList<Map<String, String>> arrayListTabInputs;
	LinearLayout linearLayoutTabInputs;
	/**
	 * Grid column count; starts at 3 and is replaced by the header's lineCount after data loads.
	 */
	Integer gridViewColSize = 3;
	/* Global Variables */
	com.zenlavik.tedxand.Global global;
	/**
	 * Translated texts keyed by field name; getFieldValue falls back to the key when an entry is
	 * missing.
	 */
	HashMap<String, String> languageFields;
	boolean listViewUpdateStatus = false;
	Boolean viewCache;
	/**
	 * True until the first onResume finishes, so that resume does not start a second load while
	 * the request started in onCreate is still running.
	 */
	Boolean firstLoad = true;
	/**
	 * Format flags from the configuration, split on commas; an empty array until then, so no flag
	 * matches and taps do nothing. "1" shows the add button, "2" enables opening
	 * ScenarioWizardTabs on a tap and "4" shows the filter button.
	 */
	String[] formatParam;
	String swUUID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scenario_wizard_tab_collection);
		// The user cannot dismiss the dialog; only progressDialogDismiss closes it when a request
		// ends.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false); // disable dismiss by tapping outside of the dialog
		progressDialog.setIndeterminate(false);
		// The application object is the Global instance that supplies the service URL, login
		// values, language texts and scenario wizard data used by both requests and the tap
		// handlers.
		global = ((com.zenlavik.tedxand.Global) getApplicationContext());
		/* Data loading */
		languageFields = global.getLanguageValues(999);

		formatParam = new String[0];
		arrayListTabInputs = new ArrayList<Map<String, String>>();
		arrayListEventTypes = new ArrayList<Map<String, String>>();
		arrayListActionTypes = new ArrayList<Map<String, String>>();
		// Missing extras default to 0 for the IDs and false for viewCache; editID is sent as ID in
		// both requests.
		tabID = getIntent().getIntExtra("tabID", 0);
		tranID = getIntent().getIntExtra("tranID", 0);
		editID = getIntent().getIntExtra("editID", 0);
		swUUID = getIntent().getStringExtra("swUUID");
		viewCache = getIntent().getBooleanExtra("viewCache", false);
		lastId = 0;
		claimID = 0;
		inputTypeID = 0;
		prmInput = "";
		// selectedFieldName stays empty until the configuration request copies prmInput into it.
		this.selectedFieldName = "";
		// /////////
		// Button & Views Reference
		// /////////
		progressBarHeadProgress = (ProgressBar) this.findViewById(R.id.progressBarHeadProgress);
		frameLayoutHeadProgress = (FrameLayout) this.findViewById(R.id.frameLayoutHeadProgress);
		imageViewHeadProgress = (ImageView) this.findViewById(R.id.imageViewHeadProgress);
		imageViewHead = (ImageView) this.findViewById(R.id.imageViewHead);
		textViewHeadMessage = (TextView) this.findViewById(R.id.textViewHeadMessage);
		textViewHeadCollected = (TextView) this.findViewById(R.id.textViewHeadCollected);
		gridView_1 = (GridViewExt) this.findViewById(R.id.gridView_1);
		// The grid starts with 3 columns until the header data supplies lineCount.
		gridView_1.setNumColumns(gridViewColSize);
		gridView_1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> av, View v, int position, long id) {
				// A tap acts only when the format flags contain "2": it records the item's ID
				// under selectedFieldName and tableID in Global, marks state "2" under the action
				// transaction's key and opens ScenarioWizardTabs with request code 99999, which
				// onActivityResult checks.
				if (Arrays.asList(formatParam).contains("2")) {
					global.addSWParameter(arrayListSegCat.get(position).get("id"), selectedFieldName, Integer.toString(tableID));
					// The state key is "sw_tranID_" plus the tran ID, e.g. 42 gives sw_tranID_42;
					// the same pattern names the filter data read in GetFrameworkClaimData.
					String swUUIDNext = "sw_tranID_" + actionTranID;
					global.addSwStateData(swUUIDNext, "2");
					// editID goes out as an Integer when the ID is numeric and as a String
					// otherwise, so the opened screen can receive either type under the same key.
					boolean editIDN = global.isNumeric(arrayListSegCat.get(position).get("id").toString());
					Intent SW_tabs = new Intent(com.zenlavik.scenariowizard.ScenarioWizardTab_Collection.this,
							com.zenlavik.scenariowizard.ScenarioWizardTabs.class);
					SW_tabs.putExtra("scenarioAddNew", false);
					if (editIDN) {
						SW_tabs.putExtra("editID", Integer.valueOf(arrayListSegCat.get(position).get("id")));
					} else {
						SW_tabs.putExtra("editID", arrayListSegCat.get(position).get("id"));
					}
					SW_tabs.putExtra("stateID", "2");
					SW_tabs.putExtra("tranID", actionTranID);
					startActivityForResult(SW_tabs, 99999);
				}
			}
		});

		arrayListHeadAndFootData = new ArrayList<Map<String, String>>();
		arrayListSegCat = new ArrayList<Map<String, String>>();
		String[] from = new String[] {};
		int[] to = new int[] {};
		saGridView = new SimpleAdapterGridView(this, arrayListSegCat, R.layout.sw_gridview_1, from, to);
		gridView_1.setAdapter(saGridView);
		relativeLayoutHeaderBlock = (RelativeLayout) this.findViewById(R.id.relativeLayoutHeaderBlock);
		imageButtonAdd = (ImageButton) this.findViewById(R.id.imageButtonAdd);
		imageButtonFilter = (ImageButton) findViewById(R.id.imageButtonFilter);
		// The header block stays hidden until the configuration's format flags ask for it; the
		// configuration request started next fills the fields the data request depends on.
		relativeLayoutHeaderBlock.setVisibility(View.GONE);
		// Load tab inputs or load resource data
		new GetTranTabInputs(this, tranID, tabID).execute();

	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.v("Resume", "YES");
		// runOnUiThread runs the block at once here because onResume is already on the UI thread,
		// so the check below still sees firstLoad as it was before the assignment at the end.
		runOnUiThread(new Runnable() {
			public void run() {
				// Skipped on the first resume, since onCreate already started loading; on later
				// resumes, such as after returning from ScenarioWizardTabs, the grid and
				// header/footer data are cleared and the first 20 items are requested again.
				if (firstLoad == false) {
					try {
						arrayListSegCat.clear();
						arrayListHeadAndFootData.clear();
						saGridView.notifyDataSetChanged();
						listLoadNext = false;
						lastId = 0;
						new GetFrameworkClaimData(ScenarioWizardTab_Collection.this, lastId, 20, claimID, true).execute();
					} catch (NullPointerException ex) {
						// A NullPointerException during the reset is logged and the reload is
						// skipped instead of crashing the screen.
						Log.v("NullPointerException", " " + ex.getMessage());
					}
				}
			}
		});
		firstLoad = false;
	}

	/**
	 * Looks a text up in languageFields and falls back to the key itself, so "t.PleaseWait" is
	 * shown as written when no translation is loaded.
	 */
	private String getFieldValue(String fieldName) {
		String ret = fieldName;
		if (languageFields.get(fieldName) != null) {
			ret = languageFields.get(fieldName);
		}
		return ret;
	}

	boolean listLoadNext;
	String selectedFieldName;

	/**
	 * Both request tasks call this from onPreExecute; the isShowing check keeps a second call from
	 * re-showing an open dialog, and the message is taken from the language texts on each show.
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
	 * Called from both tasks' onPostExecute; dismiss can throw when the activity window is already
	 * gone, so the exception is logged instead.
	 */
	private void progressDialogDismiss() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					} catch (RuntimeException e) {
						Log.v("PD_EX", e.getMessage().toString());
					}
				}
			}
		});
	}

	/**
	 * Safe to call from doInBackground because the dialog is built and shown on the UI thread; it
	 * cannot be cancelled and closes only with its OK button.
	 */
	public void showAlert(String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ScenarioWizardTab_Collection.this);
				alertDialogBuilder.setTitle(getString(R.string.app_name));
				alertDialogBuilder.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.textOk), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}

	// Escapes XML special characters in values placed into the request
	private static String escapeXml(Object value) {
		// & is replaced first so the & written by the later replacements is not escaped again:
		// a<b&c becomes a&lt;b&amp;c. Quotes are left as they are, and null becomes the text
		// "null" through String.valueOf.
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Loads one page of claim data: builds and sends the XML request in the background, parses
	 * header, grid and footer items into maps, and hands them to the views in onPostExecute.
	 * lastIdA and listLimit are sent as lastID and range; reloadStatus is stored with the task.
	 */
	class GetFrameworkClaimData extends AsyncTask<Object, Void, String> {
		Context context;
		Integer lastIdA;
		Integer listLimit;
		Integer claimID;
		Boolean reloadStatus;
		/**
		 * Grid rows of this page only; kept on the task so the adapter's shared list is changed
		 * only on the UI thread in onPostExecute.
		 */
		ArrayList<Map<String, String>> pageRows = new ArrayList<Map<String, String>>();
		/**
		 * Set when the reply is a SOAP fault; onPostExecute then leaves the grid, header and
		 * footer untouched.
		 */
		boolean faultStatus = false;

		GetFrameworkClaimData(Context context, Integer lastId, Integer listLimit, Integer claimID, Boolean reloadStatus) {
			this.context = context;
			this.lastIdA = lastId;
			this.listLimit = listLimit;
			this.claimID = claimID;
			this.reloadStatus = reloadStatus;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialogShow();
		}

		@Override
		protected String doInBackground(Object... params) {
			// Login and company values are read from Global when the request is built, so a change
			// there shows up in the next request.
			String serviceUrl = ((com.zenlavik.tedxand.Global) getApplicationContext()).getServiceUrl();
			String applicationId = ((com.zenlavik.tedxand.Global) getApplicationContext()).getApplicationId();
			String userId = ((com.zenlavik.tedxand.Global) getApplicationContext()).getLoginId();
			String token = ((com.zenlavik.tedxand.Global) getApplicationContext()).getLoginToken();
			String version = ((com.zenlavik.tedxand.Global) getApplicationContext()).getVersion();
			Integer companyId = ((com.zenlavik.tedxand.Global) getApplicationContext()).getCompanyIdA();
			Integer iCompanyId = ((com.zenlavik.tedxand.Global) getApplicationContext()).getCompanyIdB();
			String soapMethodName = "GetFrameworkClaimData";
			String soapNameSpace = "http://tempuri.org/";
			String soapAction = soapNameSpace + soapMethodName;
			String soapUrl = serviceUrl + "?op=" + soapMethodName;
			String languageCode = global.getLanguageCode();
			String userTypeID = ((com.zenlavik.tedxand.Global) getApplicationContext()).getUserTypeID();
			Calendar cal = Calendar.getInstance();
			Date currentLocalTime = cal.getTime();
			// Timestamp in the device's default time zone with milliseconds and no offset,
			// formatted with Locale.US so the digits are ASCII.
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);
			/* Variables */
			String filterData = "";
			// /////////
			// Create filters
			// /////////
			if (filterTranID != null && filterTranID > 0) {
				// Filter inputs come from the scenario wizard data stored in Global under
				// sw_tranID_<filterTranID>. A missing key or field throws JSONException, which is
				// logged; tabs finished before the throw stay in filterData, while the tab being
				// built is dropped because it is appended only at its end.
				try {
					String swUUIDFilter = "sw_tranID_" + filterTranID.toString();
					JSONObject scenarioWizardData = global.getScenarioWizardData().getJSONObject(swUUIDFilter);
					/* TabData */
					JSONArray tabs = scenarioWizardData.getJSONArray("tabs");
					for (int i = 0; i < tabs.length(); i++) {
						JSONObject tabObject = tabs.getJSONObject(i);
						JSONArray tabDataArray = tabObject.getJSONArray("tabData");
						// Each tab becomes one ITabInput with its tabID, a tabInputValues list of
						// single entries and a tabInputMultipleValues list.
						String tabInputXml = "<ITabInput>\n";
						tabInputXml += "<tabID>" + tabObject.getInt("tabID") + "</tabID>\n";
						String singleValuesXml = "";
						String multipleValuesXml = "";
						for (int j = 0; j < tabDataArray.length(); j++) {
							JSONObject tabDataObject = tabDataArray.getJSONObject(j);
							Boolean multiple = tabDataObject.getBoolean("multiple");
							Integer dataID = tabDataObject.getInt("dataID");
							Integer ID = tabDataObject.getInt("ID");
							JSONArray dataArray = tabDataObject.getJSONArray("dataArray");
							// Entries with multiple false add each dataArray object as a plain
							// IInputValue; multiple entries are grouped under an
							// IInputValueMultiple carrying the entry's ID.
							if (multiple == false) {
								// Single entries
								for (int k = 0; k < dataArray.length(); k++) {
									JSONObject dataObject = dataArray.getJSONObject(k);
									String inputValueXml = "<IInputValue>\n";
									inputValueXml += "<tiID>" + dataObject.get("tiID") + "</tiID>\n";
									// Only the value text is escaped; tiID and tableID are written
									// as they come from the JSON.
									inputValueXml += "<value>" + escapeXml(dataObject.get("value")) + "</value>\n";
									inputValueXml += "<tableID>" + dataObject.get("tableID") + "</tableID>\n";
									inputValueXml += "</IInputValue>\n";
									singleValuesXml += inputValueXml;
								}
							} else {
								// Multiple entries
								String tabInputValuesXml = "<tabInputValues>";
								for (int k = 0; k < dataArray.length(); k++) {
									JSONObject dataObject = dataArray.getJSONObject(k);
									String inputValueXml = "<IInputValue>\n";
									inputValueXml += "<tiID>" + dataObject.get("tiID") + "</tiID>\n";
									inputValueXml += "<value>" + escapeXml(dataObject.get("value")) + "</value>\n";
									inputValueXml += "<tableID>" + dataObject.get("tableID") + "</tableID>\n";
									// An absent or JSON-null editID is sent as ID 0.
									inputValueXml += "<ID>" + (dataObject.isNull("editID") ? "0" : dataObject.opt("editID")) + "</ID>\n";
									inputValueXml += "</IInputValue>\n";
									tabInputValuesXml += inputValueXml;
								}
								tabInputValuesXml += "</tabInputValues>";
								// For an entry with ID 7 and two data objects this yields an
								// IInputValueMultiple with ID 7 and a tabInputValues list of two
								// IInputValue elements, appended after the tab's earlier multiple
								// entries.
								String multipleEntryXml = "<IInputValueMultiple>\n" + "<ID>" + ID + "</ID>" + tabInputValuesXml + "\n" + "</IInputValueMultiple>\n";
								multipleValuesXml += multipleEntryXml;
							}
						}
						tabInputXml += "<tabInputValues>" + singleValuesXml + "</tabInputValues>\n";
						tabInputXml += "<tabInputMultipleValues>" + multipleValuesXml + "</tabInputMultipleValues>\n";
						tabInputXml += "</ITabInput>\n";
						filterData += tabInputXml;
					}
				} catch (JSONException e) {
					Log.v("JSONEXception", e.getMessage().toString());
				}
				Log.v("FilterData", filterData);
			}
			// TransactionFields
			String tranFields = "";
			// Every parameter recorded in Global, including those added by taps on this screen, is
			// sent as an ITranField with its ID, fieldName and tableID.
			ArrayList<Map<String, String>> SWParam = global.getScenarioWizardParameter();
			for (int i = 0; i < SWParam.size(); i++) {
				tranFields += "<ITranField>" + "\n" + "<ID>" + SWParam.get(i).get("ID") + "</ID>" + "\n" + "<fieldName>" + SWParam.get(i).get("fieldName") + "</fieldName>" + "\n"
						+ "<tableID>" + SWParam.get(i).get("tableID") + "</tableID>" + "\n" + "</ITranField>";
			}
			// filterParams carry the paging cursor as lastID, the page size as range, editID,
			// tranID and claimID; the filter tab inputs and the transaction fields follow.
			String soapRequest = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
					+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
					+ "  <soap:Body>\n" + "    <GetFrameworkClaimData xmlns=\"http://tempuri.org/\">\n" + "      <request>\n" + "        <publics>\n"
					+ "          <keys>\n" + "            <keyIndex>1</keyIndex>\n" + "            <keyStr>a</keyStr>\n" + "            <IID>1</IID>\n" + "          </keys>\n"
					+ "          <userID>" + userId + "</userID>\n" + "          <token>" + token + "</token>\n" + "          <version>" + version + "</version>\n"
					+ "          <langCode>" + languageCode + "</langCode>\n" + "          <companyID>" + companyId + "</companyID>\n" + "          <iCompanyID>" + iCompanyId
					+ "</iCompanyID>\n" + "          <userType>" + userTypeID + "</userType>\n" + "          <tranDateTime>" + currentDateTime + "</tranDateTime>\n"
					+ "          <lVersion>0</lVersion>\n" + "          <appID>" + applicationId + "</appID>\n" + "          <deviceTypeID>2</deviceTypeID>\n"
					+ "        </publics>\n" + "        <filterParams>\n"
					+ "          <letters></letters>\n"
					+ "          <lastID>" + lastIdA + "</lastID>\n" + "          <range>" + listLimit + "</range>\n" + "          <ID>" + editID + "</ID>\n"
					+ "          <tranID>" + tranID + "</tranID>\n" + "          <claimID>" + claimID + "</claimID>\n" + "        </filterParams>\n" + "        <tabInputs>"
					+ filterData + "</tabInputs>\n" + "        <tranFields>" + tranFields + "</tranFields>\n" + "      </request>\n"
					+ "    </GetFrameworkClaimData>\n" + "  </soap:Body>\n" + "</soap:Envelope>").toString();
			// Request
			Soap soap = new Soap();
			// The envelope goes to the plain service URL with the SOAPAction built above; the
			// reply is handled as XML text.
			String responseXml = soap.GetSoap(serviceUrl, soapAction, soapRequest);
			XmlParser xmlParser = new XmlParser();
			Log.v("Res", String.valueOf(responseXml));
			// A null reply, or the text Null, shows an alert and adds no data; the task still
			// returns normally, so onPostExecute runs.
			if (responseXml == null || responseXml.equals("Null")) {
				showAlert(getFieldValue("t.PleaseWait"));
			} else {
				Document xmlDocument = xmlParser.getDomElement(responseXml);
				// The reply is used only if it parsed and holds either a faultstring or both a
				// messageID and a message; anything else shows an alert and ends the task early.
				if (xmlDocument == null || (xmlDocument.getElementsByTagName("faultstring").item(0) == null
						&& (xmlDocument.getElementsByTagName("messageID").item(0) == null || xmlDocument.getElementsByTagName("message").item(0) == null))) {
					showAlert(getFieldValue("t.PleaseWait"));
					return "Ok";
				}
				// SoapFault
				NodeList faultString = xmlDocument.getElementsByTagName("faultstring");
				if (faultString.item(0) == null) {
					// MessageID
					NodeList messageIDNodes = xmlDocument.getElementsByTagName("messageID");
					Element messageIDElement = (Element) messageIDNodes.item(0);
					String messageID = messageIDElement.getTextContent();
					// Message
					NodeList messageNodes = xmlDocument.getElementsByTagName("message");
					Element messageElement = (Element) messageNodes.item(0);
					String message = messageElement.getTextContent();
					// messageID 0 marks success; any other ID shows the server's message and adds
					// no data.
					if (messageID.equals("0")) {
						NodeList lastIDNodes = xmlDocument.getElementsByTagName("lastID");
						Element lastIDElement = (Element) lastIDNodes.item(0);
						// The returned lastID becomes the cursor for the next request.
						lastId = Integer.valueOf(lastIDElement.getTextContent());
						// Data
						NodeList IPublicClaimData = xmlDocument.getElementsByTagName("IPublicClaimData");
						// listLoadNext records whether this page returned any item at all.
						if (IPublicClaimData.getLength() <= 0) {
							listLoadNext = false;
						} else {
							listLoadNext = true;
						}
						HashMap<String, String> headData = new HashMap<String, String>();
						HashMap<String, String> footData = new HashMap<String, String>();
						// Item roles depend on position: with five items, item 0 is the header,
						// item 4 the footer and items 1 to 3 become grid rows; one item yields
						// only a header, and two items a header and footer with no grid rows.
						for (int k = 0; k < IPublicClaimData.getLength(); k++) {
							Element IPublicClaimDataElement = (Element) IPublicClaimData.item(k);
							String ID = xmlParser.getValue(IPublicClaimDataElement, "ID");
							String name = xmlParser.getValue(IPublicClaimDataElement, "name");
							String checkVal = xmlParser.getValue(IPublicClaimDataElement, "checkVal");
							String imageURL = "";
							// A missing imageURL leaves the empty string.
							if (xmlParser.getValue(IPublicClaimDataElement, "imageURL") != null) {
								String imageURLA = xmlParser.getValue(IPublicClaimDataElement, "imageURL");
								imageURL = imageURLA;
							}
							if (k == 0) {
								// HeadData
								String collected = xmlParser.getValue(IPublicClaimDataElement, "collected");
								headData.put("id", ID);
								headData.put("name", name);
								// actionTranID must already be set by the configuration request,
								// since it is converted to text for the item.
								headData.put("actionTranID", Integer.toString(actionTranID));
								headData.put("detail", "");
								headData.put("fieldName", "ID");
								headData.put("imageURL", imageURL);
								headData.put("collected", collected);
								// Each IVal field/val pair is stored as its own key; this is where
								// showPercentage, current, target, lineCount, textColor,
								// description and collectedMessage come from for onPostExecute.
								NodeList IVal = IPublicClaimDataElement.getElementsByTagName("IVal");
								for (int j = 0; j < IVal.getLength(); j++) {
									Element IValElements = (Element) IVal.item(j);
									String field = xmlParser.getValue(IValElements, "field");
									String val = xmlParser.getValue(IValElements, "val");
									headData.put(field, val);
								}
								// The header's IVal list is expected to include backgroundImage;
								// when it is not empty the bitmap is downloaded here on the
								// background thread and only the view update is posted to the UI
								// thread.
								if (!headData.get("backgroundImage").equals("")) {
									final Bitmap backgroundBitmap = getBitmapFromURL(headData.get("backgroundImage"));
									runOnUiThread(new Runnable() {
										public void run() {
											// Background image...
											ViewGroup rootView = (ViewGroup) findViewById(android.R.id.content);
											Drawable backgroundImageDrawable = new BitmapDrawable(getResources(), backgroundBitmap);
											// setBackground exists from API 16 (JELLY_BEAN); older
											// devices use setBackgroundDrawable.
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
												rootView.setBackground(backgroundImageDrawable);
											} else {
												rootView.setBackgroundDrawable(backgroundImageDrawable);
											}
										}
									});
								}
								// The header map is added first, so it sits at index 0 for
								// onPostExecute.
								arrayListHeadAndFootData.add(headData);
							} else if (k == (IPublicClaimData.getLength() - 1)) {
								// FootData
								String collected = xmlParser.getValue(IPublicClaimDataElement, "collected");
								footData.put("id", ID);
								footData.put("name", name);
								footData.put("actionTranID", Integer.toString(actionTranID));
								footData.put("detail", "");
								footData.put("fieldName", "ID");
								footData.put("imageURL", imageURL);
								footData.put("collected", collected);
								NodeList IVal = IPublicClaimDataElement.getElementsByTagName("IVal");
								for (int j = 0; j < IVal.getLength(); j++) {
									Element IValElements = (Element) IVal.item(j);
									String field = xmlParser.getValue(IValElements, "field");
									String val = xmlParser.getValue(IValElements, "val");
									footData.put(field, val);
								}
								// Added after the header, so the footer sits at index 1.
								arrayListHeadAndFootData.add(footData);
							} else {
								// detail lists every IVal value followed by a newline: values A
								// and B give "A\nB\n".
								String valuesStr = "";
								NodeList IVal = IPublicClaimDataElement.getElementsByTagName("IVal");
								for (int j = 0; j < IVal.getLength(); j++) {
									Element IValElements = (Element) IVal.item(j);
									String val = xmlParser.getValue(IValElements, "val");
									valuesStr += val;
									valuesStr += "\n";
								}
								HashMap<String, String> newRow = new HashMap<String, String>();
								newRow.put("id", ID);
								newRow.put("name", name);
								newRow.put("actionTranID", Integer.toString(actionTranID));
								newRow.put("detail", valuesStr);
								newRow.put("fieldName", "ID");
								newRow.put("imageURL", imageURL);
								// Field keys are written after the fixed keys, so a field named
								// id, name or detail replaces that value.
								for (int l = 0; l < IVal.getLength(); l++) {
									Element IValElements = (Element) IVal.item(l);
									String field = xmlParser.getValue(IValElements, "field");
									String val = xmlParser.getValue(IValElements, "val");
									newRow.put(field, val);
								}
								// Rows are collected here and added to the adapter's list in
								// onPostExecute, on the UI thread.
								pageRows.add(newRow);
							}
						}
					} else {
						showAlert(message);
					}
				} else {
					// A SOAP fault skips all data handling and shows the fault text.
					faultStatus = true;
					String soapFaultMessage = xmlDocument.getElementsByTagName("faultstring").item(0).getTextContent();
					showAlert("Soap Error : " + soapFaultMessage);
				}
			}
			return "Ok";
		}

		/**
		 * Runs on the UI thread: appends this page to the grid list, then builds the header from
		 * index 0 and the footer from index 1 of the shared header/footer list.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialogDismiss();
			if (!faultStatus) {
				// Rows are appended, not replaced; callers clear arrayListSegCat before a full
				// reload.
				arrayListSegCat.addAll(pageRows);
				/* Load head layout */
				if (arrayListHeadAndFootData.size() > 0 && arrayListHeadAndFootData.get(0) != null) {
					final Map<String, String> headData = arrayListHeadAndFootData.get(0);
					Log.v("HeadData", headData.toString());
					// Any showPercentage value other than "0" selects the progress display; the
					// header keys read here must all be present in the header data.
					Boolean showPercentage = headData.get("showPercentage").equals("0") ? false : true;
					final String imageURL = headData.get("imageURL");
					Integer current = Integer.valueOf(headData.get("current"));
					Integer target = Integer.valueOf(headData.get("target"));
					// textColor arrives without the leading #, so FF0000 becomes #FF0000 for
					// Color.parseColor; a missing value leaves the empty string and no color is
					// applied.
					final String textColor = headData.get("textColor") != null ? "#" + headData.get("textColor").toString() : "";
					// lineCount from the header sets the grid's column count.
					gridViewColSize = Integer.valueOf(headData.get("lineCount"));
					gridView_1.setNumColumns(gridViewColSize);
					if (showPercentage) {
						frameLayoutHeadProgress.setVisibility(View.VISIBLE);
						imageViewHead.setVisibility(View.GONE);
						Integer aniTime = 50;
						Integer percentage = 0;
						// Equal values mean 100 percent, which also covers 0 of 0; otherwise the
						// ratio is scaled and truncated: current 3 of target 4 gives 75, and a
						// negative ratio is made positive by Math.abs.
						if (current.equals(target)) {
							percentage = 100;
						} else {
							percentage = Math.abs((int) ((double) current / (double) target * 100.0));
						}
						try {
							// Building the URL checks the text; a MalformedURLException, which is
							// an IOException, is logged and no image is loaded.
							URL url = new URL(imageURL);
							Picasso.with(ScenarioWizardTab_Collection.this).load(url.toString()).into(imageViewHeadProgress);
						} catch (IOException e) {
							Log.v("ImageLoadException", e.getMessage().toString());
						}
						// The bar animates from its present progress to the new percentage over
						// two seconds, slowing toward the end.
						ObjectAnimator animation = ObjectAnimator.ofInt(progressBarHeadProgress, "progress", progressBarHeadProgress.getProgress(), percentage);
						animation.setDuration(2000);
						animation.setInterpolator(new DecelerateInterpolator());
						animation.start();
						imageViewHeadProgress.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The header opens the insert transaction, only when insertTranID
								// is positive and the flags contain "2"; unlike a grid tap, the ID
								// is always passed as a String.
								if (insertTranID > 0 && Arrays.asList(formatParam).contains("2")) {
									global.addSWParameter(headData.get("id"), selectedFieldName, Integer.toString(tableID));
									String swUUIDNext = "sw_tranID_" + insertTranID;
									global.addSwStateData(swUUIDNext, "2");
									global.isNumeric(headData.get("id").toString());
									Intent SW_tabs = new Intent(ScenarioWizardTab_Collection.this, ScenarioWizardTabs.class);
									SW_tabs.putExtra("scenarioAddNew", false);
									SW_tabs.putExtra("editID", headData.get("id"));
									SW_tabs.putExtra("stateID", "2");
									SW_tabs.putExtra("tranID", insertTranID);
									startActivityForResult(SW_tabs, 99999);
								}
							}
						});
					} else {
						frameLayoutHeadProgress.setVisibility(View.GONE);
						imageViewHead.setVisibility(View.VISIBLE);
						// Without a progress display the header shows its image through
						// CircleTransform, when an image URL is given.
						if (imageURL != null && !imageURL.equals("")) {
							Picasso.with(ScenarioWizardTab_Collection.this).load(imageURL).transform(new CircleTransform()).into(imageViewHead);
						}
						imageViewHead.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (insertTranID > 0 && Arrays.asList(formatParam).contains("2")) {
									global.addSWParameter(headData.get("id"), selectedFieldName, Integer.toString(tableID));
									String swUUIDNext = "sw_tranID_" + insertTranID;
									global.addSwStateData(swUUIDNext, "2");
									global.isNumeric(headData.get("id").toString());
									Intent SW_tabs = new Intent(ScenarioWizardTab_Collection.this, ScenarioWizardTabs.class);
									SW_tabs.putExtra("scenarioAddNew", false);
									SW_tabs.putExtra("editID", headData.get("id"));
									SW_tabs.putExtra("stateID", "2");
									SW_tabs.putExtra("tranID", insertTranID);
									startActivityForResult(SW_tabs, 99999);
								}
							}
						});
					}
					textViewHeadMessage.setText(headData.get("description"));
					// Shows collectedMessage, a space and the collected count; a missing key is
					// printed as null by string concatenation.
					textViewHeadCollected.setText(headData.get("collectedMessage") + " " + headData.get("collected") + "");
					// The # check skips a color that was sent as an empty string.
					if (!textColor.equals("") && !textColor.equals("#")) {
						textViewHeadMessage.setTextColor(Color.parseColor(textColor));
						textViewHeadCollected.setTextColor(Color.parseColor(textColor));
					}
				}
				/* Load footer layout */
				if (arrayListHeadAndFootData.size() > 1 && arrayListHeadAndFootData.get(1) != null) {
					// Footer View
					LayoutInflater layoutInflater = LayoutInflater.from(ScenarioWizardTab_Collection.this);
					// The footer layout is inflated anew for each load with no parent; its parts
					// are shown only when footData supplies content.
					final View footerView = layoutInflater.inflate(R.layout.sw_gridview_1_foot, null);
					ProgressBar progressBarFootProgress = (ProgressBar) footerView.findViewById(R.id.progressBarFootProgress);
					FrameLayout frameLayoutFootProgress = (FrameLayout) footerView.findViewById(R.id.frameLayoutFootProgress);
					ImageView imageViewFootProgress = (ImageView) footerView.findViewById(R.id.imageViewFootProgress);
					ImageView imageViewFoot = (ImageView) footerView.findViewById(R.id.imageViewFoot);
					TextView textViewFootMessage = (TextView) footerView.findViewById(R.id.textViewFootMessage);
					TextView textViewFootCollected = (TextView) footerView.findViewById(R.id.textViewFootCollected);
					final Map<String, String> footData = arrayListHeadAndFootData.get(1);
					Log.v("FootData", footData.toString());
					// disableFooter stays true, and the footer is not attached, unless a progress
					// display, a description or a non-negative collected count is present.
					Boolean disableFooter = true;
					Boolean showPercentage = footData.get("showPercentage").equals("0") ? false : true;
					String imageURL = (footData.get("imageURL") != null) ? footData.get("imageURL") : "";
					Integer current = Integer.valueOf(footData.get("current"));
					Integer target = Integer.valueOf(footData.get("target"));
					String description = (footData.get("description") != null) ? footData.get("description") : "";
					String collectedMessage = (footData.get("collectedMessage") != null) ? footData.get("collectedMessage") : "";
					// A missing collected value defaults to -1, which hides the collected text
					// below.
					String collected = (footData.get("collected") != null) ? footData.get("collected") : "-1";
					String textColor = (footData.get("textColor") != null) ? "#" + footData.get("textColor").toString() : "";
					if (showPercentage) {
						disableFooter = false;
						frameLayoutFootProgress.setVisibility(View.VISIBLE);
						imageViewFoot.setVisibility(View.GONE);
						Integer aniTime = 50;
						Integer percentage = 0;
						if (current.equals(target)) {
							percentage = 100;
						} else {
							percentage = Math.abs((int) ((double) current / (double) target * 100.0));
						}
						try {
							URL url = new URL(imageURL);
							Picasso.with(ScenarioWizardTab_Collection.this).load(url.toString()).into(imageViewFootProgress);
						} catch (IOException e) {
							Log.v("ImageLoadException", e.getMessage().toString());
						}
						ObjectAnimator animation = ObjectAnimator.ofInt(progressBarFootProgress, "progress", progressBarFootProgress.getProgress(), percentage);
						animation.setDuration(2000);
						animation.setInterpolator(new DecelerateInterpolator());
						animation.start();
						imageViewFootProgress.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Footer taps open the filter transaction, under the same flag and
								// positive-ID rule as the header.
								if (filterTranID > 0 && Arrays.asList(formatParam).contains("2")) {
									global.addSWParameter(footData.get("id"), selectedFieldName, Integer.toString(tableID));
									String swUUIDNext = "sw_tranID_" + filterTranID;
									global.addSwStateData(swUUIDNext, "2");
									global.isNumeric(footData.get("id").toString());
									Intent SW_tabs = new Intent(ScenarioWizardTab_Collection.this, ScenarioWizardTabs.class);
									SW_tabs.putExtra("scenarioAddNew", false);
									SW_tabs.putExtra("editID", footData.get("id"));
									SW_tabs.putExtra("stateID", "2");
									SW_tabs.putExtra("tranID", filterTranID);
									startActivityForResult(SW_tabs, 99999);
								}
							}
						});
					} else {
						frameLayoutFootProgress.setVisibility(View.GONE);
						imageViewFoot.setVisibility(View.VISIBLE);
						// With no image URL the footer image is hidden and gets no click handler.
						if (!imageURL.equals("")) {
							Picasso.with(ScenarioWizardTab_Collection.this).load(imageURL).transform(new CircleTransform()).into(imageViewFoot);
							imageViewFoot.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (filterTranID > 0 && Arrays.asList(formatParam).contains("2")) {
										global.addSWParameter(footData.get("id"), selectedFieldName, Integer.toString(tableID));
										String swUUIDNext = "sw_tranID_" + filterTranID;
										global.addSwStateData(swUUIDNext, "2");
										global.isNumeric(footData.get("id").toString());
										Intent SW_tabs = new Intent(ScenarioWizardTab_Collection.this, ScenarioWizardTabs.class);
										SW_tabs.putExtra("scenarioAddNew", false);
										SW_tabs.putExtra("editID", footData.get("id"));
										SW_tabs.putExtra("stateID", "2");
										SW_tabs.putExtra("tranID", filterTranID);
										startActivityForResult(SW_tabs, 99999);
									}
								}
							});
						} else {
							imageViewFoot.setVisibility(View.GONE);
						}
					}
					if (!description.equals("")) {
						disableFooter = false;
						textViewFootMessage.setText(description);
						if (!textColor.equals("") && !textColor.equals("#")) {
							textViewFootMessage.setTextColor(Color.parseColor(textColor));
						}
					} else {
						textViewFootMessage.setVisibility(View.GONE);
					}
					// collected must be numeric; 0 or more shows collectedMessage and the count.
					if (Integer.valueOf(collected) >= 0) {
						disableFooter = false;
						textViewFootCollected.setText(collectedMessage + " " + collected + "");
						if (!textColor.equals("") && !textColor.equals("#")) {
							textViewFootCollected.setTextColor(Color.parseColor(textColor));
						}
					} else {
						textViewFootCollected.setVisibility(View.GONE);
					}
					// End of footerView
					if (!disableFooter) {
						// The footer is attached while the grid has no adapter and the adapter is
						// set again afterwards; removeFooterViewAll runs before the new footer is
						// added.
						gridView_1.setAdapter(null);
						gridView_1.removeFooterViewAll();
						gridView_1.addFooterView(footerView, null, false);
						gridView_1.setAdapter(saGridView);
						saGridView.notifyDataSetChanged();
					} else {
						saGridView.notifyDataSetChanged();
					}
				} else {
					// Without footer data the grid only refreshes its rows.
					saGridView.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Fetches the tab configuration for tranID and tabID from the JSON variant of the service and
	 * copies it into the activity's fields; onPostExecute applies the format flags and starts the
	 * first data load.
	 */
	class GetTranTabInputs extends AsyncTask<Object, Void, String> {
		Context context;
		Integer tranID;
		Integer tabID;
		String format;
		Integer fieldActionID;
		String title;
		boolean faultStatus = false;

		GetTranTabInputs(Context context, Integer tranID, Integer tabID) {
			this.context = context;
			this.tranID = tranID;
			this.tabID = tabID;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialogShow();
		}

		@Override
		protected String doInBackground(Object... params) {
			String serviceUrl = global.getServiceUrl();
			Calendar cal = Calendar.getInstance();
			Date currentLocalTime = cal.getTime();
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);
			String soapMethodName = "GetTranTabInputs";
			String soapNameSpace = "http://tempuri.org/";
			String soapAction = soapNameSpace + soapMethodName;
			String soapUrl = serviceUrl + "?op=" + soapMethodName;
			String languageCode = global.getLanguageCode();
			String version = "1.1.21";
			String applicationId = global.getApplicationId();
			String userId = global.getLoginId();
			String token = global.getLoginToken();
			Integer companyId = global.getCompanyIdA();
			Integer iCompanyId = global.getCompanyIdB();
			String userTypeID = global.getUserTypeID();
			// TransactionFields
			String tranFields = "";
			ArrayList<Map<String, String>> SWParam = global.getScenarioWizardParameter();
			for (int i = 0; i < SWParam.size(); i++) {
				tranFields += "<ITranField>" + "\n" + "<ID>" + SWParam.get(i).get("ID") + "</ID>" + "\n" + "<fieldName>" + SWParam.get(i).get("fieldName") + "</fieldName>" + "\n"
						+ "<tableID>" + SWParam.get(i).get("tableID") + "</tableID>" + "\n" + "</ITranField>";
			}
			// Request
			String soapRequest = ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
					+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
					+ "  <soap:Body>\n" + "    <GetTranTabInputs xmlns=\"http://tempuri.org/\">\n" + "       <request>\n" + "        <publics>\n" + "          <keys>\n"
					+ "            <keyIndex>1</keyIndex>\n" + "            <keyStr>a</keyStr>\n" + "            <IID>1</IID>\n" + "          </keys>\n" + "          <userID>"
					+ userId + "</userID>\n" + "          <token>" + token + "</token>\n" + "          <version>" + version + "</version>\n" + "          <langCode>" + languageCode
					+ "</langCode>\n" + "          <companyID>" + companyId + "</companyID>\n" + "          <iCompanyID>" + iCompanyId + "</iCompanyID>\n" + "          <userType>"
					+ userTypeID + "</userType>\n" + "          <tranDateTime>" + currentDateTime + "</tranDateTime>\n" + "          <lVersion>0</lVersion>\n" + "          <appID>"
					+ applicationId + "</appID>\n" + "        </publics>\n" + "        <tranID>"
					+ tranID
					+ "</tranID>\n" + "        <tabID>"
					+ tabID
					+ "</tabID>\n" + "        <ID>"
					+ editID
					+ "</ID>\n" + "        <tranFields>"
					+ tranFields
					+ "</tranFields>\n" + "      </request>\n" + "    </GetTranTabInputs>\n" + "  </soap:Body>\n" + "</soap:Envelope>").toString();
			// The request is still the SOAP XML envelope, but it goes to the service name with
			// Json inserted before .asmx, e.g. Service.asmx becomes ServiceJson.asmx, and the
			// reply is read as JSON.
			String serviceUrlJson = serviceUrl.replace(".asmx", "Json.asmx");
			Soap soap = new Soap();
			String responseJson = soap.GetSoap(serviceUrlJson, soapAction, soapRequest);
			// A null reply becomes the text "null", which is not a JSON object, so it ends in the
			// JSONException branch and the fields keep their defaults.
			Log.v("Res", String.valueOf(responseJson));
			// Parse
			try {
				// Source JSONObject
				JSONObject responseJsonArray = new JSONObject(String.valueOf(responseJson));
				// returnCode
				JSONObject returnCode = responseJsonArray.getJSONObject("returnCode");
				Integer messageID = returnCode.getInt("messageID");
				String message = returnCode.getString("message");
				// messageID 0 means success; another value shows the message through Global's
				// dialog on the UI thread.
				if (messageID == 0) {
					JSONArray tabOutputs = responseJsonArray.getJSONArray("tabOutputs");
					jsonTabOutputs = responseJsonArray.getJSONArray("tabOutputs");
					// Each tab output overwrites the shared single-value fields, so with several
					// outputs the last one wins, while every output is also appended to
					// arrayListTabInputs.
					for (int i = 0; i < tabOutputs.length(); i++) {
						JSONObject tabOutput = tabOutputs.getJSONObject(i);
						claimID = Integer.valueOf(tabOutput.getString("claimID"));
						inputTypeID = Integer.valueOf(tabOutput.getString("inputTypeID"));
						actionTranID = Integer.valueOf(tabOutput.getString("actionTranID"));
						tableID = Integer.valueOf(tabOutput.getString("tableID"));
						title = tabOutput.getString("name");
						fieldActionID = Integer.valueOf(tabOutput.getString("fieldActionID"));
						format = tabOutput.getString("format");
						insertTranID = Integer.valueOf(tabOutput.getString("insertTranID"));
						filterTranID = Integer.valueOf(tabOutput.getString("filterTranID"));
						prmInput = tabOutput.getString("prmInput");
						HashMap<String, String> tabRow = new HashMap<String, String>();
						tabRow.put("tiID", tabOutput.getString("tiID"));
						tabRow.put("inputTypeID", tabOutput.getString("inputTypeID"));
						tabRow.put("tabID", tabOutput.getString("tabID"));
						tabRow.put("tableID", tabOutput.getString("tableID"));
						tabRow.put("min", tabOutput.getString("min"));
						tabRow.put("max", tabOutput.getString("max"));
						tabRow.put("name", tabOutput.getString("name"));
						tabRow.put("format", tabOutput.getString("format"));
						tabRow.put("claimID", tabOutput.getString("claimID"));
						tabRow.put("mandatory", tabOutput.getString("mandatory"));
						tabRow.put("claimData", tabOutput.getString("claimData"));
						tabRow.put("prmInput", tabOutput.getString("prmInput"));
						arrayListTabInputs.add(tabRow);
					}
				} else {
					runOnUiThread(new Runnable() {
						public void run() {
							global.showAlertDialog(context, message, false);
						}
					});
				}
			} catch (JSONException e) {
				Log.v("JSONException LV1", e.getMessage().toString());
			}
			return "Ok";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialogDismiss();
			// A missing format leaves formatParam as the empty array from onCreate. Splitting does
			// not trim, so "1,2" gives 1 and 2 but "1, 2" gives 1 and " 2".
			if (format != null) {
				formatParam = format.split(",");
			}
			relativeLayoutHeaderBlock.setVisibility(View.GONE);
			selectedFieldName = prmInput;
			imageButtonAdd.setVisibility(View.GONE);
			imageButtonFilter.setVisibility(View.GONE);
			// The header block appears when flag 1 or 4 is set; 1 shows the add button and 4 the
			// filter button.
			if ((Arrays.asList(formatParam).contains("1") || Arrays.asList(formatParam).contains("4"))) {
				relativeLayoutHeaderBlock.setVisibility(View.VISIBLE);
				if (Arrays.asList(formatParam).contains("1")) {
					imageButtonAdd.setVisibility(View.VISIBLE);
				}
				if (Arrays.asList(formatParam).contains("4")) {
					imageButtonFilter.setVisibility(View.VISIBLE);
				}
			}
			// The first data request starts only here, after claimID, actionTranID, tableID and
			// the other fields are set; it asks for 20 items from lastId, which is still 0.
			new GetFrameworkClaimData(ScenarioWizardTab_Collection.this, lastId, 20, claimID, false).execute();
		}
	}

	/**
	 * Downloads and decodes an image synchronously, so it must run off the UI thread, as it does
	 * from doInBackground. It returns null on an I/O error and otherwise whatever decodeStream
	 * returns, which is null for data it cannot decode; the stream and connection are closed once
	 * opened.
	 */
	public Bitmap getBitmapFromURL(String src) {
		Bitmap bitmap;
		HttpURLConnection connection = null;
		InputStream input = null;
		try {
			URL url = new URL(src);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			input = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(input);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (connection != null) {
				connection.disconnect();
			}
		}
		return bitmap;
	}

	/**
	 * Returns a BitmapDrawable's own bitmap without copying it; any other drawable is drawn into a
	 * new ARGB_8888 bitmap of its intrinsic size, and drawing sets the drawable's bounds to that
	 * size.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			if (bitmapDrawable.getBitmap() != null) {
				return bitmapDrawable.getBitmap();
			}
		}
		// Drawables without an intrinsic size, such as a plain color, report 0 or less, so a 1x1
		// bitmap is used.
		if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			// Single color bitmap will be created of 1x1 pixel
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Averages each RGB channel over every pixel with long sums and integer division, ignoring
	 * alpha: one pure red and one pure blue pixel give rgb(127, 0, 127).
	 */
	private int getAverageColor(Bitmap imageBitmap) {
		// Calculate average color
		long redBucket = 0;
		long greenBucket = 0;
		long blueBucket = 0;
		long pixelCount = 0;
		for (int y = 0; y < imageBitmap.getHeight(); y++) {
			for (int x = 0; x < imageBitmap.getWidth(); x++) {
				int c = imageBitmap.getPixel(x, y);
				pixelCount++;
				redBucket += Color.red(c);
				greenBucket += Color.green(c);
				blueBucket += Color.blue(c);
			}
		}
		long retRed = redBucket / pixelCount;
		long retGreen = greenBucket / pixelCount;
		long retBlue = blueBucket / pixelCount;
		int averageColor = Color.rgb((int) retRed, (int) retGreen, (int) retBlue);
		return averageColor;
	}

	/**
	 * Rotates the hue by 180 degrees and keeps saturation and value: hue 30 becomes 210, and hue
	 * 200 wraps from 380 to 20. The result is opaque because HSVToColor without an alpha argument
	 * sets full alpha.
	 */
	public static int getOpposeColor(int ColorToInvert) {
		int RGBMAX = 255;
		float[] hsv = new float[3];
		Color.RGBToHSV(Color.red(ColorToInvert), Color.green(ColorToInvert), Color.blue(ColorToInvert), hsv);
		float H = (float) (hsv[0] + 180.0);
		if (H >= 360)
			H -= 360;
		hsv[0] = H;
		return Color.HSVToColor(hsv);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only replies to request code 99999, used by every tap handler, are handled, and only
		// while firstLoad is still true; once it is false, the reload after returning comes from
		// onResume instead.
		if (requestCode == 99999) {
			if (firstLoad == true) {
				arrayListSegCat.clear();
				arrayListHeadAndFootData.clear();
				saGridView.notifyDataSetChanged();
				listLoadNext = false;
				lastId = 0;
				new GetFrameworkClaimData(ScenarioWizardTab_Collection.this, lastId, 20, claimID, true).execute();
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back is handled by the parent activity, so this screen relies on being embedded in one.
		getParent().onBackPressed();
	}

	// OptionsMenu click
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home is forwarded to the parent like back; every item counts as handled because true is
		// returned for all of them.
		switch (item.getItemId()) {
		case android.R.id.home:
			getParent().onBackPressed();
			break;
		}

		return true;
	}
}

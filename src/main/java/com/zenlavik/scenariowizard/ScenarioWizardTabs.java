/*
 * Hosts a multi-tab scenario wizard for one transaction: onCreate reads the launch extras, sets up
 * the navigation bar and starts GetTranTabs. GetTranTabs shows a progress dialog, posts a SOAP
 * request to the JSON variant of the service and fills arrayListTab with one row per tab. It then
 * downloads each tab icon into tabIcons, keyed by row index. On the UI thread, onPostExecute hands
 * the rows to generateTabs, which adds one TabHost tab per row, launching an activity chosen by
 * inputTypeID, and selects tab 0 after a short delay. onTabChanged then tints the selected tab and
 * greys out the rest.
 */
package com.zenlavik.scenariowizard;

import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenlavik.tedxand.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScenarioWizardTabs extends TabActivity implements TabHost.OnTabChangeListener
{
TabHost tabHost;

com.zenlavik.tedxand.Global global;
HashMap<String, String> languageFields;
Integer tranID;
String titleText = null;
/**
 * Key of this wizard's entry in the shared scenario wizard data, built from tranID; for example
 * tranID 7 gives "sw_tranID_7". It is passed to every tab activity.
 */
String swUUID;
Integer editID;
/**
 * Tab rows parsed by GetTranTabs off the main thread and read by generateTabs in onPostExecute;
 * AsyncTask runs onPostExecute only after doInBackground returns.
 */
ArrayList<Map<String,String>> arrayListTab;
Integer sCompanyID;
Integer stateID;
Boolean viewCache;
Boolean screenIsActive = true;
ProgressDialog progressDialog;
/**
 * Downloaded icons keyed by the row's position in arrayListTab, not by tabID, so generateTabs must
 * walk the rows in the same order.
 */
HashMap<Integer, Drawable> tabIcons = new HashMap<Integer, Drawable>();

@Override
public void onCreate(Bundle savedInstanceState) 
{
	super.onCreate(savedInstanceState);
	setContentView(R.layout.scenario_wizard_tabs);

	progressDialog = new ProgressDialog(ScenarioWizardTabs.this);
	progressDialog.setCancelable(false);
    progressDialog.setIndeterminate(false);

	global = (com.zenlavik.tedxand.Global) getApplicationContext();
	languageFields = global.getLanguageValues(999);
    
    tabHost = getTabHost();
    tabHost.getTabWidget().setStripEnabled(false);
    tabHost.setOnTabChangedListener(this);
    
    arrayListTab = new ArrayList<Map<String,String>>();
    // tranID defaults to 1 while editID and stateID default to 0; all three are later sent to the
    // service and passed to the tabs.
    tranID = intExtra("tranID", 1);
	editID = intExtra("editID", 0);
	stateID = intExtra("stateID", 0);
	// sCompanyID is read only as an int extra, so a String value here falls back to 0.
	sCompanyID = this.getIntent().getIntExtra("sCompanyID", 0);
	viewCache = this.getIntent().getBooleanExtra("viewCache", false);
	if(this.getIntent().getStringExtra("titleText") != null) titleText = this.getIntent().getStringExtra("titleText");
	
    // Built before the task starts because GetTranTabs reads and writes the global data under this
    // key.
    swUUID = "sw_tranID_" + tranID;

	RelativeLayout customNavLayout = (RelativeLayout) findViewById(R.id.customNavLayout);
	ImageButton customNavButtonBack = (ImageButton) findViewById(R.id.customNavButtonBack);
	ImageButton basketButton = (ImageButton) findViewById(R.id.customNavButtonBasket);
	TextView basketBadge = (TextView) findViewById(R.id.customNavButtonBasketBadge);
	RelativeLayout customNavButtonBasketLayout = (RelativeLayout) findViewById(R.id.customNavButtonBasketLayout);
	RelativeLayout customNavButtonNotificationsLayout = (RelativeLayout) findViewById(R.id.customNavButtonNotificationsLayout);
	ImageButton notificationsButton = (ImageButton) findViewById(R.id.customNavButtonNotifications);
	TextView customNavTextViewTitle = (TextView) findViewById(R.id.customNavTextViewTitle);
	LinearLayout.LayoutParams layoutParamsNew = (LinearLayout.LayoutParams) customNavLayout.getLayoutParams();
	
	// Clears the margins the layout gives the custom navigation bar.
	layoutParamsNew.setMargins(0, 0, 0, 0);
	customNavLayout.setLayoutParams(layoutParamsNew);

	// The bar's back button behaves like the hardware back key: the result is RESULT_CANCELED and
	// the activity finishes.
	customNavButtonBack.setOnClickListener(new View.OnClickListener()
	{
		public void onClick(View view) 
		{
			Log.v("BURASIMI", " : B");
			setResult(RESULT_CANCELED);
			finish();
		}
	});
	
	customNavTextViewTitle.setText("");
	if(titleText != null) customNavTextViewTitle.setText(titleText);
	
	// Basket and notification buttons are not offered on this screen.
	customNavButtonBasketLayout.setVisibility(View.GONE);
	customNavButtonNotificationsLayout.setVisibility(View.GONE);
	
	// Tabs exist only after this task finishes; until then the TabHost is empty.
	GetTranTabs getTranTabs = new GetTranTabs(ScenarioWizardTabs.this, tranID);
    getTranTabs.execute();
}

// Callers put tranID, editID and stateID as an int or as a String ("2"); both are read here.
private Integer intExtra(String name, int defaultValue)
{
	// Any extra type is turned into text and must match an optional minus followed by digits. For
	// example, int 5 or "5" gives 5, "-3" gives -3, and "2.0" or "abc" gives the default. A digit
	// string beyond the int range matches the pattern, and Integer.valueOf then throws
	// NumberFormatException.
	Object value = getIntent().getExtras() == null ? null : getIntent().getExtras().get(name);
	return value != null && value.toString().matches("-?\\d+") ? Integer.valueOf(value.toString()) : defaultValue;
}

/**
 * Looks up a translated text from the language table loaded in onCreate. A missing key returns the
 * key itself, so "t.PleaseWait" shows literally when it has no translation.
 */
private String getFieldValue(String fieldName)
{
	String ret = fieldName;
	
	if( languageFields.get(fieldName) != null) ret = languageFields.get(fieldName);
	
	return ret;
}

/**
 * Logs BASE_OS, CODENAME and INCREMENTAL joined by dots; the version argument plays no part in the
 * output.
 */
private void checkVersion(String version)
{
	String s = "";
	String baseOs = Build.VERSION.BASE_OS;
	String codeName = Build.VERSION.CODENAME;
	String incremental = Build.VERSION.INCREMENTAL;

	s += baseOs + ".";
	s += codeName + ".";
	s += incremental;

	Log.v("Android Ver : ", s);
}

/**
 * Must run on the UI thread after GetTranTabs, because it reads the icons downloaded there and
 * adds tabs to the TabHost in list order. Tab position i matches row i.
 */
private void generateTabs(ArrayList<Map<String,String>> arrayList)
{
	for(int i=0;i<arrayList.size();i++)
	{
		Map<String,String> rowData = arrayList.get(i);

		Integer tabID = Integer.valueOf(rowData.get("tabID"));
		String imageURL = rowData.get("imageURL");
		String tabName = rowData.get("tabName");
		// Empty or absent colours become the string "NULL", which the tab activities receive as
		// is. Rows built by GetTranTabs carry no tabBackgroundImageURL key, so that value is
		// passed as "NULL".
		String tabBackgroundColor = "NULL"; if(rowData.get("tabBackgroundColor") != null && !rowData.get("tabBackgroundColor").equals("")) tabBackgroundColor = rowData.get("tabBackgroundColor");
		String tabBackgroundImageURL = "NULL"; if(rowData.get("tabBackgroundImageURL") != null && !rowData.get("tabBackgroundImageURL").equals("")) tabBackgroundImageURL = rowData.get("tabBackgroundImageURL");
		Integer locationRequestType = -1; if(rowData.get("locationRequestType") != null) locationRequestType = Integer.valueOf(rowData.get("locationRequestType"));

		// Picks the icon size for the screen density: above 2 (for example 3.0) uses imageURLX3,
		// above 1 up to and including 2 (for example 1.5 or 2.0) uses imageURLX2, and 1.0 or lower
		// keeps imageURL.
		float den = getResources().getDisplayMetrics().density;
		if(den > 2) imageURL = rowData.get("imageURLX3");
		else if(den > 1) imageURL = rowData.get("imageURLX2");
		String tabIconUrl = global.getServerImagePath() + imageURL;

		Integer inputTypeID = Integer.valueOf(rowData.get("inputTypeID"));
		// The bundled ic_tab_add drawable is the fallback whenever no icon was stored for position
		// i.
		Drawable tabIcon = getResources().getDrawable(R.drawable.ic_tab_add);
		if(tabIconUrl != null && !tabIconUrl.equals(""))
		{
			// Icons are downloaded in GetTranTabs. If the download failed, the bundled ic_tab_add
			// icon stays in place.
			if(tabIcons.get(i) != null) tabIcon = tabIcons.get(i);
		}
		// Every icon starts with the selected-tab colour; onTabChanged replaces it with grey on
		// all but the current tab.
		if(tabIcon != null) tabIcon.setColorFilter(getResources().getColor(R.color.tabTextColor), PorterDuff.Mode.SRC_ATOP);
		
		// tabNumber is the row index and tabTotal the row count, so for three rows the tabs
		// receive 0, 1 and 2 with a total of 3.
		addNewTab(tabID, tabIcon, getTabClass(i, inputTypeID), i, arrayList.size(), tabName, tabBackgroundColor, tabBackgroundImageURL, locationRequestType);
	}
	
	for(int i=0;i<tabHost.getTabWidget().getChildCount();i++)
	{
		float density = getResources().getDisplayMetrics().density;
		// Five density-independent pixels converted to pixels; at density 2.0 this gives 10 pixels
		// on each side.
		int padding = Math.round(5*density);
	    tabHost.getTabWidget().getChildAt(i).setPadding(padding, padding, padding, padding);
	}
	
	//Tek sekme varsa tab barı gizleyelim
	if(arrayList.size() == 1) tabHost.getTabWidget().setVisibility(View.GONE);  
	
	// Used as a one-shot 600 ms delay with an empty onTick: after the delay, tab 0 is selected,
	// which fires onTabChanged and applies the colours.
	new CountDownTimer(600, 1000) 
	{
	     public void onTick(long millisUntilFinished) 
	     {
	     }

	     public void onFinish() 
	     {
	   	  tabHost.setCurrentTab(0);
	     }
	}.start();
}

/**
 * Maps the service's inputTypeID to the activity that renders a tab: 14 gives the list tab, 32 the
 * collection tab, 37 the type-37 tab, and any other value the default ScenarioWizardTab_1.
 * tabRowId plays no part in the choice.
 */
private Class getTabClass(Integer tabRowId, Integer inputTypeID)
{
	Class ret = ScenarioWizardTab_1.class;
	
	if(inputTypeID == 14) ret = ScenarioWizardTab_list.class;
	else if(inputTypeID == 32) ret = ScenarioWizardTab_Collection.class;
	else if(inputTypeID == 37)
	{
		ret = ScenarioWizardTab_37.class;
		// A type-37 tab hides the whole custom navigation bar, back button included, for the
		// entire activity and not only while that tab is shown.
		RelativeLayout customNavLayout = (RelativeLayout) findViewById(R.id.customNavLayout);
		customNavLayout.setVisibility(View.GONE);
	}
	
	return ret;
}

/**
 * Each tab's content is a separate activity started with the wizard's shared extras. swUUID links
 * every tab to the same entry in the global scenario wizard data.
 */
private void addNewTab(Integer tabID, Drawable tabIcon, Class intentClas, Integer tabNumer, Integer tabTotal, String tabName, String tabBackgroundColor, String tabBackgroundImageURL, Integer locationRequestType)
{
   View tabIndicator = tabItemCustom(this, tabName, tabIcon);
   Intent intent = new Intent().setClass(this, intentClas);
   intent.putExtra("parentTabSize", tabTotal);
   intent.putExtra("tabID", tabID);
   intent.putExtra("tranID", tranID);
   intent.putExtra("tabNumber", tabNumer);
   intent.putExtra("tabTotal", tabTotal);
   intent.putExtra("editID", editID);
   intent.putExtra("swUUID", swUUID);
   intent.putExtra("viewCache", viewCache);
   intent.putExtra("tabBackgroundColor", tabBackgroundColor);
   intent.putExtra("tabBackgroundImageURL", tabBackgroundImageURL);
   intent.putExtra("locationRequestType", locationRequestType);
   // The tab tag is "Tab " plus tabID, for example "Tab 12"; onTabChanged receives this tag but
   // works from the tab index instead.
   TabHost.TabSpec tabSpec = tabHost.newTabSpec("Tab " + Integer.toString(tabID)).setIndicator(tabIndicator).setContent(intent);
   tabHost.addTab(tabSpec);
}

/**
 * Inflates the tab indicator with a null parent, so it gets its layout parameters from the tab
 * widget when the tab is added.
 */
private static View tabItemCustom(Context context, String text, Drawable drawable)
{
  View view = LayoutInflater.from(context).inflate(R.layout.sw_tab_item_custom, null);
  ImageView tabIcon = (ImageView) view.findViewById(R.id.tabIcon);
  tabIcon.setImageDrawable(drawable);
  TextView tabText = (TextView) view.findViewById(R.id.tabText);
  tabText.setText(text);
	
  return view;
}

/**
 * Flattens the stored wizard entry for a key into a list of tiID, tableID, value and editID rows.
 * For each tab only the first tabData element's dataArray is read. A missing entry or required
 * field ends the scan, and the rows collected so far are returned.
 */
private JSONArray getFilterData(String swUUIDA)
{
	JSONArray ret = new JSONArray();
	
	try
	{
		JSONObject scenarioWizardData = global.getScenarioWizardData().getJSONObject(swUUIDA);
		JSONArray tabs = scenarioWizardData.getJSONArray("tabs");
		
		for(int i=0;i<tabs.length();i++)  
		{  
			JSONObject _tabs = tabs.getJSONObject(i);  
			JSONArray _tabData = _tabs.getJSONArray("tabData");
			if(_tabData.length() > 0)
			{
				JSONObject _dataArray = _tabData.getJSONObject(0);
				JSONArray __dataArray = _dataArray.getJSONArray("dataArray");
				for(int j=0;j<__dataArray.length();j++)  
				{  
					JSONObject __data = __dataArray.getJSONObject(j);  
					String tiID = __data.getString("tiID");
					String tableID = __data.getString("tableID");
					String value = __data.getString("value");
					// editID is optional per row: when absent, the row gets "0" and the remaining
					// rows are still read.
					String editIDA = "0";
					try
					{
						editIDA = __data.getString("editID");
					}
					catch (JSONException e)
					{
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
	}
	catch (JSONException e)
	{
		Log.v("JSONException", e.getMessage().toString());
	}
	
	return ret;
}

/**
 * Returns the "tabs" array stored under the key, or an empty array when the entry or array is
 * missing.
 */
private JSONArray getTabData(String swUUIDA)
{
	JSONArray ret = new JSONArray();
	
	try
	{
		JSONObject scenarioWizardData = global.getScenarioWizardData().getJSONObject(swUUIDA);
		ret = scenarioWizardData.getJSONArray("tabs");
	}
	catch (JSONException e)
	{
		Log.v("JSONException", e.getMessage().toString());
	}
	
	return ret;
}

/**
 * Same density rule as in generateTabs, in a form that does not need the activity's tab state, so
 * the background task can build icon URLs.
 */
private String tabIconUrl(Map<String,String> rowData)
{
	String imageURL = rowData.get("imageURL");
	float den = getResources().getDisplayMetrics().density;
	if(den > 2) imageURL = rowData.get("imageURLX3");
	else if(den > 1) imageURL = rowData.get("imageURLX2");
	return global.getServerImagePath() + imageURL;
}

/**
 * Blocking network call, so it runs only from doInBackground. The stream and the connection are
 * closed in finally blocks whether decoding succeeds or throws.
 */
private Drawable drawableFromUrl(String url) throws MalformedURLException, IOException
{
	HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try
    {
        // Sends a fixed browser-style User-agent header with the icon request.
        connection.setRequestProperty("User-agent", "Mozilla/4.0");
        connection.connect();
        InputStream input = connection.getInputStream();
        try
        {
            Bitmap x = BitmapFactory.decodeStream(input);
            Drawable d = new BitmapDrawable(getResources(), x);
            return d;
        }
        finally
        {
            input.close();
        }
    }
    finally
    {
        connection.disconnect();
    }
}

/**
 * Loads the tab definitions for one transaction. It writes arrayListTab, tabIcons and the global
 * wizard entry from the worker thread and leaves tab creation to onPostExecute.
 */
class GetTranTabs extends AsyncTask<Object, Void, String>
{
	Context context;
	boolean faultStatus = false;
	Integer tranID;
	
	GetTranTabs(Context context, Integer tranIDA)
	{
		this.context = context;
		this.tranID = tranIDA;
	}
	
	@Override
	protected void onPreExecute() 
	{
		super.onPreExecute();

		// progressDialogShow posts to the UI thread, so the dialog appears even though this runs
		// before the background work.
		progressDialogShow();
	};
		 
	@Override
	protected String doInBackground(Object... params) 
	{
		String serviceUrl = global.getServiceUrl();
   		Calendar cal = Calendar.getInstance();
   		Date currentLocalTime = cal.getTime();
   		// Local time with milliseconds in a fixed US-locale pattern, for example
   		// 2020-01-31T14:05:09.123, sent as tranDateTime.
   		DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
   		date.setTimeZone(TimeZone.getDefault());
   		String currentDateTime = date.format(currentLocalTime);
   		
   		String soapMethodName = "GetTranTabs";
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
   		ArrayList<Map<String,String>> SWParam = global.getScenarioWizardParameter();
   		//tranFields
   		String tranFields = "";
   		// Adds one ITranField element per wizard parameter and concatenates them with no
   		// separator; an empty parameter list sends an empty tranFields element.
   		for(int i=0;i<SWParam.size();i++)
   		{
   			tranFields += "<ITranField>\n";
   			tranFields += "<ID>" + SWParam.get(i).get("ID") + "</ID>\n";
   			tranFields += "<fieldName>" + SWParam.get(i).get("fieldName") + "</fieldName>\n";
   			tranFields += "<tableID>" + SWParam.get(i).get("tableID") + "</tableID>\n";
   			tranFields += "</ITranField>";
   		}
   		
   		String soapRequest = "";
   		soapRequest += "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
   		soapRequest += "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n";
   		soapRequest += "  <soap:Body>\n";
   		soapRequest += "    <GetTranTabs xmlns=\"http://tempuri.org/\">\n";
   		soapRequest += "       <request>\n";
   		soapRequest += "        <publics>\n";
   		soapRequest += "          <keys>\n";
   		soapRequest += "            <keyIndex>1</keyIndex>\n";
   		soapRequest += "            <keyStr>a</keyStr>\n";
   		soapRequest += "            <IID>1</IID>\n";
   		soapRequest += "          </keys>\n";
   		soapRequest += "          <userID>" + userId + "</userID>\n";
   		soapRequest += "          <token>" + token + "</token>\n";
   		soapRequest += "          <version>" + version + "</version>\n";
   		soapRequest += "          <langCode>" + languageCode + "</langCode>\n";
   		soapRequest += "          <companyID>" + companyId + "</companyID>\n";
   		soapRequest += "          <iCompanyID>" + iCompanyId + "</iCompanyID>\n";
   		soapRequest += "          <userType>" + userTypeID + "</userType>\n";
   		soapRequest += "          <tranDateTime>" + currentDateTime + "</tranDateTime>\n";
   		soapRequest += "          <lVersion>0</lVersion>\n";
   		soapRequest += "          <appID>" + applicationId + "</appID>\n";
   		soapRequest += "        </publics>\n";
   		soapRequest += "        <tranID>" + tranID + "</tranID>\n";
   		soapRequest += "        <stateID>" + stateID + "</stateID>\n";
   		soapRequest += "        <oDefault>0</oDefault>\n";
   		soapRequest += "        <tranFields>" + tranFields + "</tranFields>\n";
   		soapRequest += "        <ID>" + editID + "</ID>\n";
   		soapRequest += "      </request>\n";
		soapRequest += "    </GetTranTabs>\n";
		soapRequest += "  </soap:Body>\n";
		soapRequest += "</soap:Envelope>";
   		
		// The SOAP envelope goes to the JSON endpoint: ".../Service.asmx" becomes
		// ".../ServiceJson.asmx", while soapAction still names the plain method.
		String serviceUrlJson = serviceUrl.replace(".asmx", "Json.asmx");
		   			
		Soap soap = new Soap();
		String responseJson = soap.GetSoap(serviceUrlJson, soapAction, soapRequest);
       	
		//Oturum anahtarini loga yazmayalim
		String loggedRequest = soapRequest;
		// The token is replaced everywhere it appears in the logged copy, but the unmasked request
		// is the one sent.
		if(token != null && !token.equals("")) loggedRequest = soapRequest.replace(token, "***");
		Log.v("Req", loggedRequest);
		Log.v("Res", responseJson);
       	
       	try
       	{
       		JSONObject responseJsonArray = new JSONObject(responseJson);
       		JSONObject returnCode = responseJsonArray.getJSONObject("returnCode");
       		Integer messageID = returnCode.getInt("messageID");
       		final String message = returnCode.getString("message");
       			
       		// messageID 0 means success. Any other value shows the server message in an alert,
       		// adds no rows and still lets onPostExecute run generateTabs on whatever arrayListTab
       		// holds.
       		if(messageID == 0)
       		{
       			JSONArray tabs = responseJsonArray.getJSONArray("tabs");
		    	JSONArray tabList = new JSONArray();
		    			
       			for(int i=0;i<tabs.length();i++)  
       			{  
       				JSONObject _tabs = tabs.getJSONObject(i);  
		    				
       				HashMap<String,String> tabRow = new HashMap<String,String>();
       				tabRow.put("tabID", _tabs.getString("tabID"));
       				tabRow.put("tabName", _tabs.getString("tabName"));
       				tabRow.put("imageURL", _tabs.getString("imageURL"));
       				tabRow.put("imageURLX2", _tabs.getString("imageURLX2"));
       				tabRow.put("imageURLX3", _tabs.getString("imageURLX3"));
		    		tabRow.put("detailTabCount", _tabs.getString("detailTabCount"));
		    		tabRow.put("inputTypeID", _tabs.getString("inputTypeID"));
		    		tabRow.put("sortID", _tabs.getString("sortID"));
		    		// A JSON null for colour or location type is stored as "NULL" or "-1", the
		    		// same markers generateTabs uses for missing values.
		    		tabRow.put("tabBackgroundColor", _tabs.isNull("tabBackgroundColor") ? "NULL" : _tabs.getString("tabBackgroundColor"));
		    		tabRow.put("locationRequestType", _tabs.isNull("locationRequestType") ? "-1" : _tabs.getString("locationRequestType"));
		    		
		    		arrayListTab.add(tabRow);
		    			
		    		JSONObject tabListAdd = new JSONObject();
		    		tabListAdd.put("tabID", _tabs.getString("tabID"));
		    		JSONArray tabData = new JSONArray();
		    		tabListAdd.put("tabData", tabData);
		    		tabList.put(tabListAdd);
        		}  
       			
       			//Filter degerlerini ekleyelim
        		JSONArray filterData = getFilterData(swUUID);
        		//Tab data degerlerini ekleyelim
        		JSONArray fTabData = getTabData(swUUID);
        		
        		// Filter and tab data are read from the previous entry under swUUID before the put
        		// below replaces it. Reversing that order would read back the fresh tab list,
        		// which has empty tabData.
        		JSONObject tabListA = new JSONObject();
        		tabListA.put("tabs", tabList);
        		tabListA.put("filterData", filterData);
        		tabListA.put("fTabData", fTabData);
        			
        		// Stores an object of the form {tabs: [{tabID, tabData: []}], filterData,
        		// fTabData} in the application-wide map where the tab activities can reach it by
        		// swUUID.
        		global.getScenarioWizardData().put(swUUID, tabListA);
       		}
       		else
       		{
       			// Dialogs must be shown on the UI thread; message is final so the Runnable can
       			// capture it.
       			runOnUiThread(new Runnable()
       			{
       				@Override
       				public void run()
       				{
       					global.showAlertDialog(context, message, false);
       				}
       			});
       		}
       	}
       	catch (JSONException e)
       	{
       		Log.v("JSONException LV1", e.getMessage().toString());
       	}
       	
       	// Icons are downloaded here, off the main thread, and picked up by generateTabs.
       	for(int i=0;i<arrayListTab.size();i++)
       	{
       		try
       		{
       			// A failed download leaves no entry for that index, so generateTabs falls back to
       			// ic_tab_add for that tab.
       			tabIcons.put(i, drawableFromUrl(tabIconUrl(arrayListTab.get(i))));
       		}
       		catch(IOException e)
       		{
       			Log.v("IOEXception", "" + e.getMessage());
       		}
       	}
       	
       	// The result is always "Ok"; failures are only logged or shown as alerts.
       	return "Ok";
	}
	
    protected void onPostExecute(String result)
    {
    	super.onPostExecute(result);
    	
    	//Taplari olusturalım
    	generateTabs(arrayListTab);
    	
    	// Dismisses the dialog after a 100 ms one-shot delay, once the tabs have been added.
    	new CountDownTimer(100, 1000) 
    	{
    	     public void onTick(long millisUntilFinished) 
    	     {
    	     }

    	     public void onFinish() 
    	     {
    	    	 progressDialogDismiss();
    	     }
    	}.start();

    }
}

private void closeKeyboard()
{
	//Klavyeyi kapatalim
	try
	{
		// Hides the soft keyboard for whichever view has focus; with no focused view nothing
		// happens, and any exception is swallowed.
		View view = this.getCurrentFocus();
	    if (view != null)
	    {
	       InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	       imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    }
	}
	catch (Exception e)
	{
	}		        
}

/**
 * Safe to call from any thread because the work is posted to the UI thread. It shows the dialog
 * only when it is not already showing and screenIsActive is true.
 */
private void progressDialogShow()
{
	runOnUiThread(new Runnable()
	{
		@Override
		public void run()
		{
			// Calling show again on a visible dialog is avoided by the isShowing check.
			if(!progressDialog.isShowing() && screenIsActive)
			{
				try
				{
					progressDialog.setMessage(getFieldValue("t.PleaseWait"));
					progressDialog.show();
				}
				catch(RuntimeException e)
				{
					Log.v("PD_EX", e.getMessage().toString());
				}
			}
		}
	});
}

/**
 * Posted to the UI thread like progressDialogShow; it does nothing when the dialog is not showing.
 */
private void progressDialogDismiss()
{
	runOnUiThread(new Runnable()
	{
		@Override
		public void run()
		{
			if(progressDialog != null && progressDialog.isShowing())
			{
				try
				{
					progressDialog.dismiss();
				}
				catch(RuntimeException e)
				{
					Log.v("PD_EX", e.getMessage().toString());
				}
			}
		}
	});
}

/**
 * Runs on every tab switch, including the first selection made by the timer in generateTabs. The
 * index from getCurrentTab, not the tag argument, decides which tab is highlighted.
 */
@Override
public void onTabChanged(String tabId)
{
	Integer currentTabID = tabHost.getCurrentTab();
	
	//Tum tablarin renklerini resetleyelim
	for(int i=0;i<tabHost.getTabWidget().getChildCount();i++)
	{
		View view_i = tabHost.getTabWidget().getChildAt(i);
		ImageView tabIcon_i = (ImageView) view_i.findViewById(R.id.tabIcon);
		TextView tabText_i = (TextView) view_i.findViewById(R.id.tabText);
		
		// Every tab is first reset to grey #808080 so that only the current tab keeps the
		// highlight colour.
		int color_i = Color.parseColor("#808080");
		Drawable tabIconD_i = tabIcon_i.getDrawable();
		if(tabIconD_i != null) tabIconD_i.setColorFilter(color_i, PorterDuff.Mode.SRC_ATOP);
        tabIcon_i.setImageDrawable(tabIconD_i);
        tabText_i.setTextColor(color_i);
	}
	
	//Secili(s) olan tabi renklendirelim
	View view_s = tabHost.getTabWidget().getChildAt(currentTabID);
	ImageView tabIcon_s = (ImageView) view_s.findViewById(R.id.tabIcon);
	TextView tabText_s = (TextView) view_s.findViewById(R.id.tabText);
		
	// The selected tab gets the same tabTextColor that generateTabs first applied to all icons.
	int color_s = getResources().getColor(R.color.tabTextColor);
	Drawable tabIconD_s = tabIcon_s.getDrawable();
	if(tabIconD_s != null) tabIconD_s.setColorFilter(color_s, PorterDuff.Mode.SRC_ATOP);
    tabIcon_s.setImageDrawable(tabIconD_s);
    tabText_s.setTextColor(color_s);
    
    // Switching tabs also hides the keyboard left open by the previous tab.
    closeKeyboard();
}

/**
 * Orders tab-row maps by the string value under one key. Comparison is lexicographic, so "10"
 * sorts before "9", and a missing key yields null and a NullPointerException.
 */
class MapComparator implements Comparator<Map<String, String>>
{
    private final String key;
    public MapComparator(String key)
    {
        this.key = key;
    }

    public int compare(Map<String, String> first,
            Map<String, String> second)
    {
        String firstValue = first.get(key);
        String secondValue = second.get(key);
        return firstValue.compareTo(secondValue);
    }
}

/**
 * Only the Home/Up item finishes the activity; true is returned for every item, so all selections
 * count as handled.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) 
{
	switch (item.getItemId())
	{
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			finish();
			break;
	}
	return true;
}

/**
 * Like the navigation bar's back button: the result is RESULT_CANCELED and the activity finishes.
 */
@Override
public void onBackPressed()
{
	Log.v("BURASIMI", " : A");
	
	setResult(RESULT_CANCELED);
	finish();
}

}

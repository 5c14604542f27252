/*
 * Saves one scenario wizard session to the server and then uploads any media files that the save
 * marks for upload. On creation, AddTranInputValues turns the wizard's tab data, held on the
 * Global application object, into an AddTranInputValues SOAP envelope. It posts that envelope to
 * the JSON variant of the service and reads a JSON reply. While the XML is built, files to send
 * are queued in uploadImageList; the reply's image descriptors are then matched to those entries
 * by position. imageUploadLoop sends the queued files one at a time from the end of the list
 * through UploadImage, whose completion starts the next upload or, once the queue is empty, closes
 * the screen or opens ScenarioWizardTabs for a returned auto-run transaction. Both tasks report to
 * the user through dialogs posted to the UI thread.
 */
package com.zenlavik.scenariowizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zenlavik.tedxand.R;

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
import org.w3c.dom.NodeList;

/**
 * Holds the shared state of one save: the identifiers from the launching intent, the upload queue
 * and the auto-run transaction from the reply. Both tasks are inner classes, so they read and
 * write these fields directly.
 */
public class ScenarioWizardSave extends Activity {
    /**
     * Non-cancelable progress dialog shared by the helper methods below; it is created in onCreate
     * before any task starts, so either task can use those helpers.
     */
    ProgressDialog progressDialog;

    String swUUID;

    Integer tranID;

    Integer editID;

    /**
     * Application object cast from getApplicationContext(); it supplies the session values, the
     * wizard data and the parameters sent in both requests.
     */
    com.zenlavik.tedxand.Global global;

    /**
     * Label table read by getFieldValue, loaded once in onCreate.
     */
    HashMap<String, String> languageFields;

    /**
     * Transaction to open next, taken from the save reply. A value of 0 means none, and any value
     * above 0 makes the screen start ScenarioWizardTabs instead of finishing once no uploads
     * remain.
     */
    Integer autoRunTranID = 0;

    /**
     * Ready-made XML fragment from the intent, appended unchanged after the tab inputs; empty when
     * the extra is absent.
     */
    String deleteRowData;

    /**
     * Upload queue shared by both tasks. The tab loop adds entries that hold only imageString, and
     * the save reply replaces each entry by position with a full map of server fields.
     * imageUploadLoop then removes entries from the end as their uploads start, so an empty list
     * means all uploads are done.
     */
    ArrayList<Map<String, String>> uploadImageList = new ArrayList<Map<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scenario_wizard_save);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        global = ((com.zenlavik.tedxand.Global) this.getApplicationContext());
        languageFields = global.getLanguageValues(Integer.valueOf(999));
        
        // Missing id extras default to 0; swUUID is the key into the wizard data and state maps
        // kept on Global.
        tranID = getIntent().getIntExtra("tranID", 0);
        editID = getIntent().getIntExtra("editID", 0);
        swUUID = getIntent().getStringExtra("swUUID");
        deleteRowData = "";
        
        // Keeps deleteRowData non-null, since the save task calls equals on it.
        if (getIntent().getStringExtra("deleteRowData") != null) {
        	deleteRowData = getIntent().getStringExtra("deleteRowData");
        }
        
        // The save request starts as soon as the screen is created; no other action on this screen
        // starts work.
        new AddTranInputValues(ScenarioWizardSave.this).execute();
    }
    
    /**
     * Escapes a value for an XML text node with TextUtils.htmlEncode, so a<b becomes a&lt;b. A
     * Java null is written as the four letters null. Only the value elements of the tab inputs go
     * through here.
     */
    private static String xmlText(Object value) {
        return value == null ? "null" : TextUtils.htmlEncode(value.toString());
    }
    
    /**
     * Returns the translated label for a key, or the key itself when the table has no entry, so a
     * missing translation shows t.Left rather than null.
     */
    private String getFieldValue(String fieldName) {
        String ret = fieldName;
        
        if (languageFields.get(fieldName) != null) {
            ret = languageFields.get(fieldName);
        }
        
        return ret;
    }
    
    /**
     * Starts the upload of the last queued entry and removes it from the queue.
     * UploadImage.onPostExecute calls this again while entries remain, so files go up one at a
     * time from the end toward the front; with three entries the calls send index 2, then 1, then
     * 0. Entries must already hold the server fields from the save reply.
     */
    private void imageUploadLoop() {
        int totalImageSize = uploadImageList.size();
        int i = totalImageSize - uploadImageList.size();
        
        // The count includes the file about to start, so it shows 3 for the first of three files.
        // The message is only set if the dialog is not already showing.
        progressDialogShowMessage(getFieldValue("t.ImageUpload") + " " + totalImageSize + " " + getFieldValue("t.Left"), Integer.valueOf(0));
        
        if (uploadImageList.size() > 0) {
            // Only the iteration where i2 is the last index does anything. Removing that entry
            // shrinks the list, so i2 then equals the size and the loop ends; with five entries
            // only index 4 is sent.
            for (int i2 = 0; i2 < uploadImageList.size(); i2++) { 
                //Last Image Send for Tread
                if((i2 + 1) == uploadImageList.size()) {
                    String imageServerURLB = uploadImageList.get(i2).get("imageServerURL");
                    String imageURLB = uploadImageList.get(i2).get("imageURL");
                    String imageTypeB = uploadImageList.get(i2).get("imageType");
                    // Width and height stay "0" when the reply gave no imageFormat. Otherwise
                    // imageFormat is split on commas as width then height, so "640,480" gives 640
                    // and 480.
                    String widthB = "0";
                    String heightB = "0";
                    if (uploadImageList.get(i2).get("imageFormat") != null) {
                        String[] imageFormatB = uploadImageList.get(i2).get("imageFormat").split(",");                    
                        widthB = imageFormatB[0];
                        heightB = imageFormatB[1];
                    }
                    String imageB = uploadImageList.get(i2).get("imageString");
                    String imagePathB = uploadImageList.get(i2).get("imagePath");
                    // The server ids are copied into their own map, so the task never reads the
                    // queue entry, which is removed right after the task is scheduled.
                    HashMap<String, String> parameter = new HashMap<String, String>();
                    parameter.put("tiID", uploadImageList.get(i2).get("tiID"));
                    parameter.put("imageID", uploadImageList.get(i2).get("imageID"));
                    parameter.put("uploaderURL", uploadImageList.get(i2).get("uploaderURL"));
                    parameter.put("actionTypeID", uploadImageList.get(i2).get("actionTypeID"));
                    parameter.put("imageTypeID", uploadImageList.get(i2).get("imageTypeID"));
                    
                    // execute() only schedules the task; the request runs on a background thread
                    // while this method continues.
                    new UploadImage(ScenarioWizardSave.this, imageServerURLB, imageTypeB, imageURLB, imageB, widthB, heightB, imagePathB, i2, parameter).execute();

                    // The entry is removed right after scheduling, so the queue size seen in
                    // onPostExecute already excludes this file and reaches 0 after the last one.
                    uploadImageList.remove(i2);
                }
            }
        }        
    }
	
	/**
	 * Posts a modal alert to the UI thread, so it can be called from doInBackground. The app name
	 * is the title, and the OK button only closes the dialog.
	 */
	public void showAlert(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ScenarioWizardSave.this);                
                alertDialogBuilder.setTitle(ScenarioWizardSave.this.getString(R.string.app_name));
                alertDialogBuilder
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(
                            ScenarioWizardSave.this.getString(R.string.textOk),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }
    /**
     * If the dialog is hidden, this sets the message and shows it. If it is already showing, the
     * message is left unchanged, and a percentage of 0 or more switches it to a horizontal bar and
     * adds that amount to its progress. The only call passes 0, so progress never moves.
     */
    private void progressDialogShowMessage(final String message, final Integer percentage) {  
        runOnUiThread(new Runnable() {
            public void run() {
                if(progressDialog.isShowing() == false) {
                    progressDialog.setMessage(message);
                    progressDialog.show();                    
                } else {
                    if (percentage >= 0) {
                        progressDialog.setIndeterminate(false);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.incrementProgressBy(percentage);
                    }
                }                                   
            }
        });
    }
    
    /**
     * Shows the generic please-wait label only when the dialog is hidden, so an existing message
     * such as the upload count is kept.
     */
    private void progressDialogShow() {
        runOnUiThread(new Runnable() {
            public void run() {
                if(progressDialog.isShowing() == false) {
                    progressDialog.setMessage(getFieldValue("t.PleaseWait"));
                    progressDialog.show();
                }
            }
        });
    }
    
    /**
     * Dismiss runs on the UI thread; a RuntimeException thrown by dismiss is logged under PD_EX
     * instead of being rethrown.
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
     * Every menu item is reported as handled, and nothing else happens.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return true;
        }
    }
    
    /**
     * 99000 is the request code used for both ScenarioWizardTabs launches. When that screen
     * returns, its result code is handed to this activity's caller and this screen closes; other
     * codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == 99000) {
    		setResult(resultCode);
        	finish();
    	}
    }

    /**
     * Back behaves as the default and closes the screen; running tasks are not cancelled here.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Sends one queued file to the image server named in the save reply, then continues the queue,
     * opens the auto-run transaction or closes the screen.
     */
    class UploadImage extends AsyncTask<Object, Integer, Void> {
        Context context;
        String serverUrlA;
        String imageTypeA;
        String imageUrlA;
        String imageA;
        String widthA;
        String heightA;
        String imagePathA;
        /**
         * Index the entry had in the queue when its upload was scheduled.
         */
        Integer imageRowId;
        /**
         * Set in doInBackground when the reply is missing, unparseable or a SOAP fault;
         * onPostExecute then stops the chain, leaving any remaining entries queued.
         */
        boolean faultStatus = false;
        /**
         * Holds tiID, imageID, uploaderURL, actionTypeID and imageTypeID from the save reply, each
         * written into its own element of the request.
         */
        HashMap<String, String> imageParameter;
        
        UploadImage(Context context, String serverUrlA, String imageTypeA, String imageUrlA, String imageA, String widthA, String heightA, String imagePathA, Integer imageRowId, HashMap<String, String> imageParameter) {
            this.context = context;
            this.serverUrlA = serverUrlA;
            this.imageTypeA = imageTypeA;
            this.imageUrlA = imageUrlA;
            this.imageA = imageA;
            this.widthA = widthA;
            this.heightA = heightA;
            this.imagePathA = imagePathA;
            this.imageRowId = imageRowId;
            this.imageParameter = imageParameter;            
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows the please-wait dialog on the UI thread before the request is sent.
            progressDialogShow();
        }
        
        @Override
        protected Void doInBackground(Object... params) {
            // Session values for the publics block are read from Global on the background thread.
            final String serviceUrl = ((com.zenlavik.tedxand.Global) getApplicationContext()).getServiceUrl();
            final String applicationId = ((com.zenlavik.tedxand.Global) getApplicationContext()).getApplicationId();
            final String userId = ((com.zenlavik.tedxand.Global) getApplicationContext()).getLoginId();
            final String token = ((com.zenlavik.tedxand.Global) getApplicationContext()).getLoginToken();
            final String version = ((com.zenlavik.tedxand.Global) getApplicationContext()).getVersion();
            final Integer companyId = ((com.zenlavik.tedxand.Global) getApplicationContext()).getCompanyIdA();
            final Integer iCompanyId = ((com.zenlavik.tedxand.Global) getApplicationContext()).getCompanyIdB();
            final String userTypeID = ((com.zenlavik.tedxand.Global) getApplicationContext()).getUserTypeID();
            final String soapMethodName = "UploadImage";
            final String soapNameSpace = "http://tempuri.org/";
            final String soapAction = soapNameSpace + soapMethodName;
            final String url = serverUrlA + "?op=" + soapMethodName;
            final String languageCode = global.getLanguageCode();
            // Current local time in the device time zone as year-month-day, the letter T, then
            // hours, minutes, seconds and milliseconds, with US digits.
            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);
            
            // Session values go under publics, and the file goes under image. imageA is the local
            // imageString queued for this entry, and the server ids come from imageParameter.
            String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <UploadImage xmlns=\"http://tempuri.org/\">\n" +
                    "      <request>\n" +
                    "      <publics>\n" +
                    "        <keys>\n" +
                    "          <keyIndex>0</keyIndex>\n" +
                    "          <keyStr>a</keyStr>\n" +
                    "          <IID>0</IID>\n" +
                    "        </keys>\n" +
                    "        <userID>" + userId + "</userID>\n" +
                    "        <token>" + token + "</token>\n" +
                    "        <version>" + version + "</version>\n" +
                    "        <langCode>" + languageCode + "</langCode>\n" +
                    "        <companyID>" + companyId + "</companyID>\n" +
                    "        <iCompanyID>" + iCompanyId + "</iCompanyID>\n" +
                    "        <userType>" + userTypeID + "</userType>\n" +
                    "        <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                    "        <iVersion>0</iVersion>\n" +
                    "        </publics>\n" +
                    "        <image>\n" +                    
                    "           <imagePath>" + imagePathA + "</imagePath>\n" +
                    "           <type></type>\n" +
                    "           <imageURL>" + imageUrlA + "</imageURL>\n" +
                    "           <image>" + imageA + "</image>\n" +
                    "           <width>" + widthA + "</width>\n" +
                    "           <height>" + heightA + "</height>\n" +
                    "           <tiID>" + imageParameter.get("tiID") + "</tiID>\n" +
                    "           <imageID>" + imageParameter.get("imageID") + "</imageID>\n" +
                    "           <uploaderURL>" + imageParameter.get("uploaderURL") + "</uploaderURL>\n" +
                    "           <actionTypeID>" + imageParameter.get("actionTypeID") + "</actionTypeID>\n" +
                    "           <imageTypeID>" + imageParameter.get("imageTypeID") + "</imageTypeID>\n" +
                    "        </image>\n" +
                    "      </request>\n" +
                    "    </UploadImage>\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";

            Soap soap = new Soap();
            // The request goes to serverUrlA from the save reply, not to the service URL on
            // Global. The SOAPAction is the tempuri namespace followed by the method name.
            final String responseXml = soap.GetSoap(serverUrlA, soapAction, soapRequest);
            XmlParser xmlParser = new XmlParser();
            
            // A null reply or the literal text Null counts as a failed call and is handled by the
            // last else branch.
            if (responseXml != null && !responseXml.equals("Null")) {
                Document xmlDocument = xmlParser.getDomElement(responseXml);
                // A document that failed to parse, or one with no fault and no messageID and
                // message pair, counts as a failure. The alert then shows the please-wait label
                // text.
                if (xmlDocument == null || (xmlDocument.getElementsByTagName("faultstring").item(0) == null
                        && (xmlDocument.getElementsByTagName("messageID").item(0) == null || xmlDocument.getElementsByTagName("message").item(0) == null))) {
                    faultStatus = true;
                    showAlert(getFieldValue("t.PleaseWait"));
                    return null;
                }
                
                // With no fault, a messageID other than "0" shows the server message. faultStatus
                // stays false, so the queue still continues.
                if (xmlDocument.getElementsByTagName("faultstring").item(0) == null) {
                    NodeList messageID_ = xmlDocument.getElementsByTagName("messageID");
                    final String messageID = messageID_.item(0).getTextContent();
                    
                    NodeList message_ = xmlDocument.getElementsByTagName("message");
                    final String message = message_.item(0).getTextContent();
                    
                    if (!messageID.equals("0")) {
                        showAlert(message);
                    }
                } else {
                    // A SOAP fault stops the chain and shows its faultstring after a fixed prefix.
                    faultStatus = true;
                    
                    String soapFaultMessage = xmlDocument.getElementsByTagName("faultstring").item(0).getTextContent();
                    
                    showAlert("Soap Error : " + soapFaultMessage);
                }
            } else {
                faultStatus = true;
                showAlert(getFieldValue("t.PleaseWait"));
            }
            
            
            return null;
        }

        /**
         * doInBackground publishes no progress, so this method has no work to do.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            
        }
        
        /**
         * Runs on the UI thread after every upload, whether or not it failed.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            progressDialogDismiss();
            
            // On failure only the dialog is dismissed; the screen stays open, and no further
            // upload starts.
            if (faultStatus == false) {
                
                // An empty queue means this was the last file: open the auto-run transaction when
                // the reply gave one, otherwise close.
                if (uploadImageList.size() == 0) {
                    // stateID 2 and request code 99000 match the launch in AddTranInputValues when
                    // there is nothing to upload, so onActivityResult handles both the same way.
                    if (autoRunTranID > 0) {
                        Intent SW_tabs = new Intent(ScenarioWizardSave.this, ScenarioWizardTabs.class);
                        SW_tabs.putExtra("tranID", autoRunTranID);
                        SW_tabs.putExtra("editID", editID);
                        SW_tabs.putExtra("stateID", 2);
                        startActivityForResult(SW_tabs, 99000);
                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                // When the wizard state on Global is 3, the screen closes without
                                // RESULT_OK, so the caller receives the default canceled result.
                                if (global.getSW_stateID() != 3) {
                                    setResult(RESULT_OK);
                                }
                                finish();
                            }
                        }); 
                    }
                } else {
                    // More files remain, so the next upload starts; runOnUiThread runs it at once
                    // because this method is already on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            imageUploadLoop();
                        }                    
                    });
                }            
            }
        }
    }
    
    /**
     * Builds the AddTranInputValues request from the wizard data, posts it to the JSON service and
     * handles the reply. Along the way it fills uploadImageList with the files to send.
     */
    class AddTranInputValues extends AsyncTask<Object, Void, String> {
        Context context;
        boolean faultStatus = false;
        /**
         * Set when the reply lists at least one image, and onPostExecute starts uploads only then.
         * Entries not matched to the reply hold just imageString and lack the server fields
         * UploadImage sends.
         */
        boolean responseImageList = false;
        
        AddTranInputValues(Context context) {
            this.context = context;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();                       
        }
        
        @Override
        protected String doInBackground(Object... params) {
            // Base service URL; the request itself goes to its Json.asmx variant below.
            final String serviceUrl = global.getServiceUrl();  
            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);
            String soapMethodName = "AddTranInputValues";
            String soapNameSpace = "http://tempuri.org/";
            String soapAction = soapNameSpace + soapMethodName;
            String url = serviceUrl + "?op=" + soapMethodName;
            String languageCode = global.getLanguageCode();
            // A fixed version literal is sent here, whereas UploadImage sends global.getVersion().
            String version = "1.1.21";
            String applicationId = global.getApplicationId();
            String userId = global.getLoginId();
            String token = global.getLoginToken();
            Integer companyId = global.getCompanyIdA();
            Integer iCompanyId = global.getCompanyIdB();
            String userTypeID = global.getUserTypeID();
            final String deviceId_2 = global.getDeviceId_2();           
            String inputValuesString = "";
            
            // State of this wizard session as a string; it is sent as stateID and decides whether
            // tab data is serialized.
            String SW_stateID = global.getSwStateData(swUUID);
            
            // In state 3 no tab data is sent, so the request carries only deleteRowData and the
            // transaction fields.
            if (!SW_stateID.equals("3")) {
                try {
                    // getJSONObject throws JSONException when swUUID has no entry, and the catch
                    // below only logs it.
                    JSONObject scenarioWizardData = global.getScenarioWizardData().getJSONObject(swUUID);
                    JSONArray tabs = scenarioWizardData.getJSONArray("tabs");
                    
                    // In state 4, filterData in the wizard object from Global is replaced by an
                    // empty array before the tabs are read.
                    if (SW_stateID.equals("4")) {
                        JSONArray a = new JSONArray();
                        scenarioWizardData.put("filterData", a);
                    }
                    
                    // TabLoop
                    for (int i = 0; i < tabs.length(); i++) {
                        // Each tab becomes one ITabInput with its tabID. Single values collect in
                        // row_2, and multiple-value groups collect in row_3.
                        JSONObject _tabs = tabs.getJSONObject(i);
                        JSONArray _tabData = _tabs.getJSONArray("tabData");
                        String row = "<ITabInput>\n";
                              row += "<tabID>" + _tabs.getInt("tabID") + "</tabID>\n";
                        String row_2 = "";
                        String row_3 = "";
                        
                        // TabData
                        for (int j = 0; j < _tabData.length(); j++) {
                            JSONObject __tabData = _tabData.getJSONObject(j);
                            // multiple picks the shape of the output. When it is false, each data
                            // item is sent as a flat IInputValue; when it is true, all items of
                            // the entry are wrapped in one IInputValueMultiple keyed by the
                            // entry's ID.
                            Boolean multiple = __tabData.getBoolean("multiple");
                            __tabData.getInt("dataID");
                            Integer ID = __tabData.getInt("ID");
                            JSONArray dataArray = __tabData.getJSONArray("dataArray");
                            
                            // Not Multiple
                            if (!multiple) {
                                // DataArray
                                for (int k = 0; k < dataArray.length(); k++) {
                                    JSONObject _dataArray = dataArray.getJSONObject(k);                                    
                                    
                                    // Both arrays must exist on every item. getJSONArray throws
                                    // when a key is missing, and the catch then ends the whole
                                    // serialization.
                                    JSONArray valueImageArr = _dataArray.getJSONArray("valueImage");
                                    JSONArray valueVideoArr = _dataArray.getJSONArray("valueVideo");
                                    
                                    // Images take precedence over videos, and videos over a plain
                                    // value, so an item with both images and videos sends only its
                                    // images.
                                    if (valueImageArr.length() > 0) {
                                        for (int l = 0; l < valueImageArr.length(); l++) {
                                            JSONObject valueImageObj = valueImageArr.getJSONObject(l);
                                            String row_5 = "<IInputValue>\n";
                                                   row_5 += "<tiID>" + valueImageObj.get("tiID").toString() + "</tiID>\n";
                                                   // Each image sends its own tiID, escaped fieldValue,
                                                   // tableID and editID as ID.
                                                   row_5 += "<value>" + xmlText(valueImageObj.get("fieldValue")) + "</value>\n";
                                                   row_5 += "<tableID>" + valueImageObj.get("tableID").toString() + "</tableID>\n";
                                                   row_5 += "<ID>" + valueImageObj.get("editID").toString() + "</ID>\n";
                                                   row_5 += "</IInputValue>\n";
                                            row_2 += row_5;
                                            
                                            // Only a fieldValue of "1" or "2" queues the file.
                                            // equals compares against a String, so a numeric 1 in
                                            // the JSON does not match. The queued entry holds just
                                            // the local fieldValueText until the save reply fills
                                            // in server data.
                                            if (valueImageObj.get("fieldValue").equals("1") || valueImageObj.get("fieldValue").equals("2")) {
                                                HashMap<String, String> imageRow = new HashMap<String, String>();
                                                imageRow.put("imageString", valueImageObj.get("fieldValueText").toString()); // Only Local
                                                uploadImageList.add(imageRow);
                                            }
                                        }
                                    } else if (valueVideoArr.length() > 0) {
                                        // Videos are serialized like images, but each one marked
                                        // for upload queues two entries.
                                        for (int l = 0; l < valueVideoArr.length(); l++) {
                                            JSONObject valueVideoObj = valueVideoArr.getJSONObject(l);
                                            String row_5 = "<IInputValue>\n";
                                                   row_5 += "<tiID>" + valueVideoObj.get("tiID").toString() + "</tiID>\n";
                                                   row_5 += "<value>" + xmlText(valueVideoObj.get("fieldValue")) + "</value>\n";
                                                   row_5 += "<tableID>" + valueVideoObj.get("tableID").toString() + "</tableID>\n";
                                                   row_5 += "<ID>" + valueVideoObj.get("editID").toString() + "</ID>\n";
                                                   row_5 += "</IInputValue>\n";
                                            row_2 += row_5;
                                            
                                            if (valueVideoObj.get("fieldValue").equals("1") || valueVideoObj.get("fieldValue").equals("2")) {
                                                // Video
                                                HashMap<String, String> imageRow = new HashMap<String, String>();
                                                // The video is queued first and its thumbnail
                                                // second, so the save reply must list them in that
                                                // same order.
                                                imageRow.put("imageString", valueVideoObj.get("fieldValueText").toString()); // Only Local
                                                uploadImageList.add(imageRow);
                                                // Thumbnail
                                                HashMap<String, String> imageRowThumb = new HashMap<String, String>();
                                                imageRowThumb.put("imageString", valueVideoObj.get("fieldValueThumbText").toString()); // Only Local
                                                uploadImageList.add(imageRowThumb);
                                            }
                                        }                                    
                                    } else {
                                        // A plain value has no ID element, unlike image, video and
                                        // multiple entries.
                                        String row_5 = "<IInputValue>\n";
                                               row_5 += "<tiID>" + _dataArray.get("tiID") + "</tiID>\n";
                                               row_5 += "<value>" + xmlText(_dataArray.get("value")) + "</value>\n";
                                               row_5 += "<tableID>" + _dataArray.get("tableID") + "</tableID>\n";
                                               row_5 += "</IInputValue>\n";
                                        row_2 += row_5;
                                    }                                    
                                }
                            } else {
                                
                                    // All items of the entry go into one tabInputValues group
                                    // inside IInputValueMultiple.
                                    String row_7 = "<tabInputValues>";
                                    for (int k = 0; k < dataArray.length(); k++) {
                                        JSONObject _dataArray = dataArray.getJSONObject(k);                                   
                                        
                                        String row_6 = "<IInputValue>\n";
                                               row_6 += "<tiID>" + _dataArray.get("tiID") + "</tiID>\n";
                                               row_6 += "<value>" + xmlText(_dataArray.get("value")) + "</value>\n";
                                               row_6 += "<tableID>" + _dataArray.get("tableID") + "</tableID>\n";
                                               // A missing or JSON null editID is sent as 0, since
                                               // isNull is true in both cases; any other value is
                                               // sent as it is.
                                               row_6 += "<ID>" + (_dataArray.isNull("editID") ? "0" : _dataArray.opt("editID")) + "</ID>\n";
                                               row_6 += "</IInputValue>\n";
                                        row_7 += row_6;
                                    }
                                    row_7 += "</tabInputValues>";
                                    
                                    // For example, ID 7 with two items gives an
                                    // IInputValueMultiple with ID 7 and a tabInputValues group
                                    // holding two IInputValue elements.
                                    String row_4 = "<IInputValueMultiple>\n<ID>" + ID + "</ID>" + row_7 + "\n</IInputValueMultiple>\n";
                                    row_3 += row_4;
                            }
                        }                         
                        
                        
                        // Empty groups are still written as empty tabInputValues and
                        // tabInputMultipleValues elements.
                        row += "<tabInputValues>" + row_2 + "</tabInputValues>\n";
                        row += "<tabInputMultipleValues>" + row_3 + "</tabInputMultipleValues>\n";
                        row += "</ITabInput>\n";                        
                        
                        // A tab is appended only after all its data is read. On a JSONException,
                        // tabs completed earlier are still sent, while files queued from the
                        // failing tab stay in the queue.
                        inputValuesString += row;
                    }
                } catch (JSONException e) {
                    // The exception is only logged, and the request is still sent with whatever
                    // was built.
                    Log.v("JSONException", e.getMessage().toString());
                }
            }
            
            
            // Appended unchanged inside tabInputs after the serialized tabs.
            if (!deleteRowData.equals("")) {
                inputValuesString += deleteRowData;
            }
            
            
            String tranFields = "";
            ArrayList<Map<String, String>> SWParam = global.getScenarioWizardParameter();
            
            // One ITranField is written per wizard parameter map, carrying its ID, fieldName and
            // tableID.
            for (int i = 0; i < SWParam.size(); i++) {
                tranFields += "<ITranField>\n"
                    + "<ID>" + SWParam.get(i).get("ID") + "</ID>\n"
                    + "<fieldName>" + SWParam.get(i).get("fieldName") + "</fieldName>\n"
                    + "<tableID>" + SWParam.get(i).get("tableID") + "</tableID>\n"
                    + "</ITranField>";
            }
            
            // keyIndex and IID are 1 here, unlike 0 in the upload envelope, and deviceTypeID is
            // fixed at 2.
            final String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                "  <soap:Body>\n" +
                "    <AddTranInputValues xmlns=\"http://tempuri.org/\">\n" +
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
                "          <deviceTypeID>2</deviceTypeID>\n" +
                "        </publics>\n" +
                "        <tabInputs>" + inputValuesString + "</tabInputs>\n" +
                "        <tranFields>" + tranFields + "</tranFields>\n" +
                "        <tranID>" + tranID + "</tranID>\n" +
                "        <ID>" + editID + "</ID>\n" +
                "        <stateID>" + SW_stateID + "</stateID>\n" +
                "      </request>\n" +
                "    </AddTranInputValues>\n" +
                "  </soap:Body>\n" +
                "</soap:Envelope>";
            
            
            // Debug log of the session key, its state and every stored state.
            Log.v("Data:::", swUUID + " : " + SW_stateID + " : " + global.getSwStateDataAll().toString());
            // The reply is read as JSON, so the URL is switched to the Json service: a URL ending
            // in Service.asmx becomes ServiceJson.asmx. String.replace changes every occurrence of
            // .asmx.
            String serviceUrlJson = serviceUrl.replace(".asmx", "Json.asmx");          
            Soap soap = new Soap();
            String responseJson = soap.GetSoap(serviceUrlJson, soapAction, soapRequest);            
            Log.v("Res", responseJson);
            
            // A reply containing an XML declaration is treated as a failed call and shows the
            // try-again alert.
            if (!responseJson.contains("<?xml")) {
                try {
                    // Expected shape: returnCode with messageID and message, plus autoRunTranID,
                    // images and an optional menuBadges array.
                    JSONObject responseJsonArray = new JSONObject(responseJson);                
                    JSONObject returnCode = responseJsonArray.getJSONObject("returnCode");
                    final Integer messageID = returnCode.getInt("messageID");
                    final String message = returnCode.getString("message");
                    
                    if (messageID == 0) {
                        // A null or missing autoRunTranID becomes 0, which means no transaction to
                        // open next.
                        autoRunTranID = responseJsonArray.isNull("autoRunTranID") ? 0 : responseJsonArray.getInt("autoRunTranID");
                        
                        // Images
                        JSONArray images = responseJsonArray.getJSONArray("images");                        
                        
                        // Reply images are paired with queue entries by index: image 0 with the
                        // first queued file, and so on. The local imageString is carried over, and
                        // every other field comes from the server. The server must list images in
                        // the order the tab loop queued them, and no more of them than were
                        // queued.
                        for (int img = 0; img < images.length(); img++) {
                            responseImageList = true;
                            JSONObject IImage = images.getJSONObject(img);
                            HashMap<String, String> imageRow = new HashMap<String, String>();
                            imageRow.put("imageString", uploadImageList.get(img).get("imageString")); // Only Local
                            imageRow.put("imageServerURL", IImage.getString("imageServerURL")); // Server
                            imageRow.put("imagePath", IImage.getString("imagePath")); // Server
                            imageRow.put("imageFormat", IImage.getString("imageFormat")); // Server
                            imageRow.put("imageURL", IImage.getString("imageURL")); // Server
                            imageRow.put("tiID", IImage.getString("tiID")); // Server
                            imageRow.put("imageID", IImage.getString("imageID")); // Server
                            imageRow.put("uploaderURL", IImage.getString("uploaderURL")); // Server
                            imageRow.put("actionTypeID", IImage.getString("actionTypeID")); // Server
                            imageRow.put("imageTypeID", IImage.getString("imageTypeID")); // Server
                            // set replaces the entry at the same index, so the queue length does
                            // not change.
                            uploadImageList.set(img, imageRow);
                        }
                        
                        // Update Menu Badge
                        if (!responseJsonArray.isNull("menuBadges")) {
                            // Each badge is sent as a local UpdateTabBadge broadcast, carrying
                            // tabID and badge as strings, to receivers in this app.
                            JSONArray menuBadges = responseJsonArray.getJSONArray("menuBadges");
                            for (int j = 0; j < menuBadges.length(); j++) {
                                JSONObject menuBadge = menuBadges.getJSONObject(j);
                                String menuID = menuBadge.getString("menuID");
                                String badgeCount = menuBadge.getString("badgeCount");                            
                                Intent UpdateTabBadge_ = new Intent("UpdateTabBadge");
                                UpdateTabBadge_.putExtra("tabID", menuID);
                                UpdateTabBadge_.putExtra("badge", badgeCount);
                                LocalBroadcastManager.getInstance(ScenarioWizardSave.this).sendBroadcast(UpdateTabBadge_);
                            }
                        }
                        
                        // View changes and navigation need the UI thread, which doInBackground is
                        // not on.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                final ProgressBar progressBarSave = (ProgressBar) findViewById(R.id.progressBarSave);
                                final ImageView imageViewSave = (ImageView) findViewById(R.id.imageViewSave);
                                
                                // With nothing to upload and an auto-run transaction, that
                                // transaction opens right away. If uploads are queued,
                                // UploadImage.onPostExecute opens it after the last one.
                                if (autoRunTranID > 0 && uploadImageList.size() == 0) {
                                    Intent SW_tabs = new Intent(ScenarioWizardSave.this, ScenarioWizardTabs.class);
                                    SW_tabs.putExtra("tranID", autoRunTranID);
                                    SW_tabs.putExtra("editID", editID);
                                    SW_tabs.putExtra("stateID", 2);
                                    startActivityForResult(SW_tabs, 99000);
                                } else {
                                    // Swaps the spinner for the saved image. The screen closes
                                    // here only when no upload is pending; otherwise onPostExecute
                                    // starts the uploads.
                                    progressBarSave.setVisibility(View.GONE);
                                    imageViewSave.setVisibility(View.VISIBLE);
                                    if (uploadImageList.size() == 0) {
                                        // Same state-3 rule as after the last upload.
                                        if (global.getSW_stateID() != 3) {
                                            setResult(RESULT_OK);
                                        }
                                        finish();
                                    }
                                    
                                }
                            }
                        });                            
                    } else {
                        // A non-zero messageID shows the server's message through Global, and the
                        // screen stays open.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                global.showAlertDialog(context, message, true);
                            }
                        });  
                    }                    
                } catch (JSONException e) {
                    // JSON with a missing key or wrong type shows the generic try-again message.
                    Log.v("JSONException LV1", e.getMessage().toString());
                    runOnUiThread(new Runnable() {
                        public void run() {
                            global.showAlertDialog(context, getString(R.string.textTryAgain), true);
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        global.showAlertDialog(context, getString(R.string.textTryAgain), true);
                    }
                });  
            }
                         
            // The return value is not used by onPostExecute.
            return "Ok";
        }
        
        /**
         * Starts the upload chain on the UI thread only when files are queued and the reply listed
         * images. In every other case the task ends here.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (uploadImageList.size() > 0) {
            	if (responseImageList) {
            		imageUploadLoop();
            	}
            }
        }
    }
}

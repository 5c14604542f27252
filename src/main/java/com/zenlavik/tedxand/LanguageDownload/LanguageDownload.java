/*
 * Screen that fetches translated UI text from a SOAP web service, hands it to the application-wide
 * Global object, and then closes itself. onCreate builds a non-cancelable progress dialog, reads
 * the current translations from Global for its own captions, and starts the GetLanguageFields
 * task. The task's background step sends the locally stored language-field version pair with the
 * request. Its post step parses the JSON reply, adds each field and each screen mapping to Global,
 * saves the returned version pair in the userSettings preferences and shows the server message.
 * Once a reply has arrived or failed to arrive, the activity dismisses the dialog, reports
 * RESULT_OK and finishes.
 */
package com.zenlavik.tedxand.LanguageDownload;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.Soap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LanguageDownload extends Activity {

    Global global;
    HashMap<String, String> languageFields;
    ProgressBar progressBarDownload;
    TextView textViewDownload;
    TextView textViewDownloadMessage;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_download);
        // Builds a thread policy with permitAll, which turns off all StrictMode detection for the
        // current thread; onCreate runs on the main thread, so that is the thread affected.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so Back does not close it while the request runs; only
        // progressDialogDismiss closes it.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        global = (Global) getApplicationContext();
        // Current translations keyed by field name, read by getFieldValue for this screen's
        // captions; the argument is passed to Global as it stands.
        languageFields = global.getLanguageValues(999);
        // UI
        progressBarDownload = (ProgressBar) findViewById(R.id.progressBarDownload);
        textViewDownload = (TextView) findViewById(R.id.textViewDownload);
        textViewDownloadMessage = (TextView) findViewById(R.id.textViewDownloadMessage);
        // execute runs onPreExecute synchronously on this thread, so the wait dialog is requested
        // before the caption below is set; the network call runs on a background thread.
        new GetLanguageFields(this).execute();

        // Language Caption
        textViewDownloadMessage.setText(getFieldValue("m.LoadLang"));
    }

    /**
     * Single-use task whose background step only stores the raw reply in responseJson and always
     * returns Ok, so onPostExecute judges success by that field and not by its result argument.
     */
    class GetLanguageFields extends AsyncTask<Object, Void, String> {
        boolean faultStatus = false;
        /**
         * Written by doInBackground and read in onPostExecute, which AsyncTask runs in that order;
         * stays null when the call yields nothing.
         */
        String responseJson = null;
        /**
         * Activity context passed to the constructor.
         */
        Context context;

        /**
         * Constructor.
         *
         * @param context Activity context
         */
        GetLanguageFields(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialogShow();
        }

        @Override
        protected String doInBackground(Object... params) {
            // The endpoint is rewritten to its JSON variant, e.g. Service.asmx becomes
            // ServiceJson.asmx; replace changes every occurrence and leaves a URL without .asmx
            // unchanged.
            String serviceUrl = ((Global) LanguageDownload.this.getApplicationContext()).getServiceUrl();
            serviceUrl = serviceUrl.replace(".asmx", "Json.asmx");
            //date time
            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            // Local time with millisecond precision and no zone suffix, e.g. a time part of
            // 14:05:09.007; Locale.US keeps ASCII digits whatever the device locale is.
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);

            //Soap Request
            String soapMethodName = "GetLanguageFields";
            String soapNameSpace = "http://tempuri.org/";
            String soapAction = soapNameSpace + soapMethodName;
            String soapUrl = serviceUrl + "?op=" + soapMethodName;

            String langCode = ((Global) LanguageDownload.this.getApplicationContext()).getLanguageCode();
            String version = "1.1.21";
            String applicationId = ((Global) LanguageDownload.this.getApplicationContext()).getApplicationId();
            String userId = "0";
            String token = "a";
            Integer companyId = ((Global) LanguageDownload.this.getApplicationContext()).getCompanyIdA();
            Integer iCompanyId = ((Global) LanguageDownload.this.getApplicationContext()).getCompanyIdB();
            String userTypeID = ((Global) LanguageDownload.this.getApplicationContext()).getUserTypeID();

            // Version pair from the last successful download; both default to 0 when nothing has
            // been saved, and are sent as stored.
            SharedPreferences userSettings = LanguageDownload.this.getSharedPreferences("userSettings", MODE_PRIVATE);
            String langFieldiVersionA = userSettings.getString("langFieldiVersion", "0");
            String langFieldVersionA = userSettings.getString("langFieldVersion", "0");

            String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <GetLanguageFields xmlns=\"http://tempuri.org/\">\n" +
                    "      <request>\n" +
                    "        <publics>\n" +
                    "          <keys>\n" +
                    "            <keyIndex>1</keyIndex>\n" +
                    "            <keyStr>a</keyStr>\n" +
                    "            <IID>1</IID>\n" +
                    "          </keys>\n" +
                    "          <userID>" + userId + "</userID>\n" +
                    "          <token>" + token + "</token>\n" +
                    "          <version>" + version + "</version>\n" +
                    "          <langCode>" + langCode + "</langCode>\n" +
                    "          <companyID>" + companyId + "</companyID>\n" +
                    "          <iCompanyID>" + iCompanyId + "</iCompanyID>\n" +
                    "          <iCompanyID>1</iCompanyID>\n" +
                    "          <userType>" + userTypeID + "</userType>\n" +
                    "          <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                    "          <lVersion>0</lVersion>\n" +
                    "          <appID>" + applicationId + "</appID>\n" +
                    "          <deviceTypeID>2</deviceTypeID>\n" +
                    "        </publics>\n" +
                    "        <langFieldiVersion>" + langFieldiVersionA + "</langFieldiVersion>\n" +
                    "        <langFieldVersion>" + langFieldVersionA + "</langFieldVersion>\n" +
                    "        <moduleID>0</moduleID>\n" +
                    "      </request>\n" +
                    "    </GetLanguageFields>\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";
            //SOAP
            Soap soap = new Soap();
            // Posts the envelope with the action string built above; the reply text is kept in
            // responseJson for onPostExecute.
            responseJson = soap.GetSoap(serviceUrl, soapAction, soapRequest);
            return "Ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            SharedPreferences userSettings = getSharedPreferences("userSettings", MODE_PRIVATE);
            // A null reply skips parsing entirely but still reaches the dismiss and finish steps
            // below.
            if (responseJson != null) {
                Log.v("Res", responseJson);
                try {
                    final JSONObject response = new JSONObject(responseJson);
                    JSONObject returnCode = response.getJSONObject("returnCode");
                    final String message = returnCode.getString("message");
                    final Integer messageID = returnCode.getInt("messageID");
                    // messageID 0 is the success code; any other value shows message in an alert
                    // instead and leaves the stored versions unchanged.
                    if (messageID.equals(0)) {
                        global.setLanguageDownloadStatus(false);
                        JSONArray langFields = response.getJSONArray("langFields");
                        JSONArray screenFields = response.getJSONArray("screenFields");
                        if (langFields.length() > 0) {
                            JSONObject langFieldsObj;
                            for (int i = 0; i < langFields.length(); i++) {
                                langFieldsObj = langFields.getJSONObject(i);
                                Integer fieldID = langFieldsObj.getInt("fieldID");
                                String field = langFieldsObj.getString("field");
                                String value = langFieldsObj.getString("value");

                                // Entries go to Global in reply order; a missing fieldID, field or
                                // value throws JSONException and ends the loop, leaving the
                                // entries added so far in place.
                                global.addLanguageParameter(fieldID, field, value);
                            }
                        }
                        if (screenFields.length() > 0) {
                            JSONObject screenFieldsObj;
                            for (int i = 0; i < screenFields.length(); i++) {
                                screenFieldsObj = screenFields.getJSONObject(i);
                                Integer screenID = screenFieldsObj.getInt("screenID");
                                Integer fieldID = screenFieldsObj.getInt("fieldID");

                                // Maps a screen id to a field id; parsed the same way, so a
                                // missing key aborts the remaining entries.
                                global.addLanguageModule(screenID, fieldID);
                            }
                        }
                        // Versions are saved only after both loops finish, so if parsing fails
                        // part way the next request still sends the older pair. Example: reply
                        // versions 7 and 12 are stored as the strings 7 and 12.
                        String langFieldiVersion = Integer.toString(response.getInt("langFieldiVersion"));
                        String langFieldVersion = Integer.toString(response.getInt("langFieldVersion"));

                        SharedPreferences.Editor userSettingEditor = userSettings.edit();
                        userSettingEditor.putString("langFieldiVersion", langFieldiVersion);
                        userSettingEditor.putString("langFieldVersion", langFieldVersion);
                        // commit writes synchronously, so the new pair is on disk before the toast
                        // and finish.
                        userSettingEditor.commit();
                        showToastMessageAsyncTask(message);
                    } else {
                        // onPostExecute already runs on the UI thread, where runOnUiThread
                        // executes the Runnable immediately.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                global.showAlertDialog(LanguageDownload.this, message, true);
                            }
                        });
                    }

                } catch (JSONException e) {
                    // JSON errors are only logged; the activity still finishes with RESULT_OK.
                    Log.v("JSONException", e.getMessage().toString());
                }
            }
            // Reached on success, server error, null reply and JSON error alike; RESULT_OK does
            // not tell these cases apart.
            progressDialogDismiss();
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Returns the translated caption, or the key itself when none exists, e.g. t.PleaseWait is
     * shown as t.PleaseWait when Global has no entry for it.
     */
    private String getFieldValue(String fieldName) {
        String ret = fieldName;
        if (languageFields.get(fieldName) != null) {
            ret = languageFields.get(fieldName);
        }
        return ret;
    }

    /**
     * Can be called from any thread; the toast is always shown on the UI thread.
     */
    private void showToastMessageAsyncTask(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(LanguageDownload.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void progressDialogShow() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The isShowing guard keeps a second call from showing the dialog again; the
                // message is resolved at show time from languageFields.
                if (!progressDialog.isShowing()) {
                    progressDialog.setMessage(getFieldValue("t.PleaseWait"));
                    progressDialog.show();
                }
            }
        });
    }

    private void progressDialogDismiss() {
        runOnUiThread(new Runnable() {
            public void run() {
                // dismiss can throw when the activity window is already gone; that is logged and
                // not propagated.
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (RuntimeException ex) {
                        Log.v("PD_EX", ex.getMessage().toString());
                    }
                }
            }
        });
    }
}

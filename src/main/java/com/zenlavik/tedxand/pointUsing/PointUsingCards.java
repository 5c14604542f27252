/*
 * Shows the companies where the logged-in user holds points and lets the user pick one. onCreate
 * sets up the title bar and starts getShopPointsByOnremoXml, which shows a progress dialog, sends
 * a SOAP GetShopPointsByOnremo request built from session values held by Global, and parses each
 * IShopPoints element into a row map in shopList. onPostExecute then binds shopList to the
 * ListView. Tapping a row stores that company's id and name in Global, sets RESULT_OK and
 * finishes. Errors are shown through alerts posted to the UI thread, and the progress dialog is
 * dismissed after every request.
 */
package com.zenlavik.tedxand.pointUsing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.ProductBasket.ProductBasket;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.Soap;
import com.zenlavik.tedxand.XmlParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PointUsingCards extends Activity {

    /**
     * Looked up and bound only in onPostExecute, after the request has finished.
     */
    ListView shopListListView;
    ProgressDialog progressDialog;
    /**
     * Translated UI strings keyed by text ids such as t.PleaseWait, loaded once in onCreate and
     * read through getFieldValue.
     */
    HashMap<String, String> languageFields;

    /**
     * Falls back to the key itself when no translation is present, so a missing entry shows the
     * literal text t.TitleCardList rather than null. It must not be called before onCreate sets
     * languageFields, or the lookup throws NullPointerException.
     */
    private String getFieldValue(String field) {
        String ret = field;
        if (languageFields.get(field) != null) {
            ret = languageFields.get(field);
        }
        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.point_using_cards_activity);
        // Permits everything in the thread policy, so StrictMode raises no violations for disk or
        // network access made on this thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // Created once and reused by progressDialogShow and progressDialogDismiss. It is not
        // cancelable, so the user cannot close it while the request runs.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        // Loaded before any getFieldValue call, including the title set below and the later
        // progress message.
        languageFields = ((Global) getApplicationContext()).getLanguageValues(6);

        // The default result is cancelled, so leaving by back, Up or a SOAP fault reports no
        // selection. Only a row tap replaces it with RESULT_OK.
        setResult(Activity.RESULT_CANCELED);
        RelativeLayout customNavLayout = (RelativeLayout) findViewById(R.id.customNavLayout);
        ImageButton customNavButtonBack = (ImageButton) findViewById(R.id.customNavButtonBack);
        ImageButton customNavButtonBasket = (ImageButton) findViewById(R.id.customNavButtonBasket);
        TextView customNavButtonBasketBadge = (TextView) findViewById(R.id.customNavButtonBasketBadge);
        RelativeLayout customNavButtonBasketLayout = (RelativeLayout) findViewById(R.id.customNavButtonBasketLayout);
        RelativeLayout customNavButtonNotificationsLayout = (RelativeLayout) findViewById(R.id.customNavButtonNotificationsLayout);
        ImageButton customNavButtonNotifications = (ImageButton) findViewById(R.id.customNavButtonNotifications);
        TextView customNavTextViewTitle = (TextView) findViewById(R.id.customNavTextViewTitle);
        customNavButtonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        customNavButtonBasket.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent nextScreen = new Intent(getApplicationContext(), ProductBasket.class);
                PointUsingCards.this.startActivity(nextScreen);
            }
        });
        customNavButtonNotifications.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });
        customNavTextViewTitle.setText(getFieldValue("t.TitleCardList"));
        // The layouts for both header buttons are hidden on this screen, so only back and the
        // title remain visible.
        customNavButtonBasketLayout.setVisibility(View.GONE);
        customNavButtonNotificationsLayout.setVisibility(View.GONE);

        // The task is an inner class, so it reads Global and updates this activity's views
        // directly. The list appears only once the task completes.
        new getShopPointsByOnremoXml(this).execute();
    }

    private void showToastMessageAsyncTask(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(PointUsingCards.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Posts to the UI thread, so doInBackground can call it. The dialog is not cancelable, and OK
     * only closes the dialog, leaving the screen open.
     */
    public void showAlert(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PointUsingCards.this);
                // Setting Dialog Title
                alertDialogBuilder.setTitle(getString(R.string.app_name));
                // Setting Dialog Message
                alertDialogBuilder
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.textOk), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // if this button is clicked, close
                                dialog.cancel();
                            }
                        });
                // Showing Alert Message
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Treats the action bar's Up button like back: the screen finishes, and its result stays
     * RESULT_CANCELED unless a row was chosen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed
                // in the Action Bar.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posted to the UI thread. The isShowing check keeps repeated calls from showing the dialog
     * twice, and the message is read at show time.
     */
    private void progressDialogShow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing()) {
                    progressDialog.setMessage(getFieldValue("t.PleaseWait"));
                    progressDialog.show();
                }
            }
        });
    }

    private void progressDialogDismiss() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null and isShowing checks make a call with no dialog shown do nothing. Any
                // RuntimeException from dismiss is logged under tag PD_EX and not rethrown.
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (final RuntimeException e) {
                        Log.v("PD_EX", e.getMessage().toString());
                    }
                }
            }
        });
    }


    /**
     * Rows for the adapter, one map per IShopPoints element. doInBackground fills the list and
     * onPostExecute reads it; AsyncTask runs onPostExecute after the background work, so the list
     * is complete when it is bound.
     */
    final ArrayList<Map<String, String>> shopList = new ArrayList<Map<String, String>>();

    SimpleAdapter shopListAdapter;

    /**
     * Builds one row. pointText joins the fields for the second line: for example, point 120,
     * pointName Points, prepaid 5.00 and crCode USD give "120 Points, 5.00 USD". A null argument
     * appears as the text null inside pointText.
     */
    private HashMap<String, String> shopData(String companyId, String companyName, String point, String pointName, String prepaid, String crCode) {
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("companyId", companyId);
        item.put("companyName", companyName);
        item.put("point", point);
        item.put("pointName", pointName);
        item.put("prepaid", prepaid);
        item.put("crCode", crCode);
        item.put("pointText", point + " " + pointName + ", " + prepaid + " " + crCode);
        return item;
    }

    /**
     * Runs the fetch off the UI thread. onPreExecute checks the session and shows progress,
     * doInBackground calls the service and fills shopList, and onPostExecute binds the list or
     * reports a fault.
     */
    class getShopPointsByOnremoXml extends AsyncTask<Object, Void, String> {
        Context context;
        String pointB;
        /**
         * Set only by doInBackground, when the reply carries a SOAP faultstring. onPostExecute
         * reads it to choose between showing the list and showing faultMessage.
         */
        boolean faultStatus = false;
        String faultMessage;
        getShopPointsByOnremoXml(Context c) {
            super();
            context = c;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // When appGoHome() sends the user to login, the screen finishes and this task is
            // cancelled, so doInBackground does not run. CLEAR_TOP with SINGLE_TOP reuses an
            // existing LoginActivity and removes the activities above it.
            if (((Global) getApplicationContext()).appGoHome()) {
                Intent nextScreen = new Intent(getBaseContext(), LoginActivity.class);
                nextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(nextScreen);
                finish();
                cancel(true);
                return;
            }
            // Reached only when the session check passes, so no dialog is shown for a screen that
            // is finishing.
            progressDialogShow();
        }

        @Override
        protected String doInBackground(Object... params) {

            // Every request value comes from Global on each run, so a changed login or company is
            // picked up the next time the screen opens.
            String serviceUrl = ((Global) getApplicationContext()).getServiceUrl();
            String userId = ((Global) getApplicationContext()).getLoginId();
            String applicationId = ((Global) getApplicationContext()).getApplicationId();
            String token = ((Global) getApplicationContext()).getLoginToken();
            String version = ((Global) getApplicationContext()).getVersion();
            Integer companyId = ((Global) getApplicationContext()).getCompanyIdA();;
            Integer iCompanyId = ((Global) getApplicationContext()).getCompanyIdB();
            Integer userTypeID = ((Global) getApplicationContext()).getUserTypeId();
            String soapMethodName = "GetShopPointsByOnremo";
            String soapNameSpace = "http://tempuri.org/";
            String soapAction = soapNameSpace + soapMethodName;
            String serviceOperationUrl = serviceUrl + "?op=" + soapMethodName;
            String languageCode = ((Global) getApplicationContext()).getLanguageCode();
            String requestSoap;
            Soap soap;
            String result;
            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            // The timestamp uses the device's default time zone, with milliseconds and no zone
            // offset. Locale.US keeps digits and separators ASCII whatever the device language.
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);

            // The session fields are sent twice, once inside publics and once directly under
            // request, and the keys block carries fixed values. The Integer ids appear as decimal
            // text, or as null when unset.
            requestSoap = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <GetShopPointsByOnremo xmlns=\"http://tempuri.org/\">\n" +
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
                    "          <langCode>" + languageCode + "</langCode>\n" +
                    "          <companyID>" + companyId + "</companyID>\n" +
                    "          <iCompanyID>" + iCompanyId + "</iCompanyID>\n" +
                    "          <userType>" + userTypeID + "</userType>\n" +
                    "          <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                    "          <lVersion>0</lVersion>\n" +
                    "          <appID>" + applicationId + "</appID>\n" +
                    "        </publics>\n" +
                    "        <appID>" + applicationId + "</appID>\n" +
                    "        <userID>" + userId + "</userID>\n" +
                    "        <token>" + token + "</token>\n" +
                    "        <version>" + version + "</version>\n" +
                    "        <langCode>" + languageCode + "</langCode>\n" +
                    "        <companyID>" + companyId + "</companyID>\n" +
                    "        <iCompanyID>" + iCompanyId + "</iCompanyID>\n" +
                    "        <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                    "      </request>\n" +
                    "    </GetShopPointsByOnremo>\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";


            soap = new Soap();
            // A null reply, or the literal text Null, is treated as an unreachable service and
            // handled by the final else.
            String requestXml = soap.GetSoap(serviceUrl, soapAction, requestSoap);
            XmlParser xmlParser = new XmlParser();
            if (requestXml != null && !requestXml.equals("Null")) {
                Document xmlDocument = xmlParser.getDomElement(requestXml);
                // Parsing continues only when the reply parsed and carries either a faultstring or
                // both messageID and message. Any other reply is reported as service down, with
                // faultStatus left false, so onPostExecute binds an empty list.
                if (xmlDocument == null || (xmlDocument.getElementsByTagName("faultstring").item(0) == null
                        && (xmlDocument.getElementsByTagName("messageID").item(0) == null || xmlDocument.getElementsByTagName("message").item(0) == null))) {
                    showAlert(getString(R.string.textErrorServiceDown));
                    return "Ok";
                }
                if (xmlDocument.getElementsByTagName("faultstring").item(0) == null) {
                    NodeList messageIdNodes = xmlDocument.getElementsByTagName("messageID");
                    // Only the first messageID and the first message element are read.
                    String messageID = messageIdNodes.item(0).getTextContent();
                    NodeList messageNodes = xmlDocument.getElementsByTagName("message");
                    String message = messageNodes.item(0).getTextContent();
                    // A messageID of 0 means success. Any other id shows the server's message and
                    // leaves shopList empty.
                    if (messageID.equals("0")) {
                        NodeList IShopPoints = xmlDocument.getElementsByTagName("IShopPoints");
                        String companyIdA;
                        String companyNameA;
                        String pointA;
                        String pointNameA;
                        String prepaidA;
                        String crCodeA;
                        // Each IShopPoints element becomes one row, in document order. Zero
                        // elements leave the list empty and raise no alert.
                        for (int k = 0; k < IShopPoints.getLength(); k++) {
                            Element IShopPointsElement = (Element) IShopPoints.item(k);
                            companyIdA = xmlParser.getValue(IShopPointsElement, "companyID");
                            companyNameA = xmlParser.getValue(IShopPointsElement, "companyName");
                            pointA = xmlParser.getValue(IShopPointsElement, "point");
                            pointNameA = xmlParser.getValue(IShopPointsElement, "pointName");
                            prepaidA = xmlParser.getValue(IShopPointsElement, "prepaid");
                            crCodeA = xmlParser.getValue(IShopPointsElement, "crCode");
                            shopList.add(shopData(companyIdA, companyNameA, pointA, pointNameA, prepaidA, crCodeA));
                        }
                    } else {
                        showAlert(message);
                    }
                } else {
                    // Only a SOAP fault closes the screen, once its alert is confirmed. Server-side
                    // error codes keep it open.
                    faultStatus = true;
                    String soapFaultMessage = xmlDocument.getElementsByTagName("faultstring").item(0).getTextContent();
                    faultMessage = "Soap Error : " + soapFaultMessage;
                }
            } else {
                // Nothing is added to shopList here either, so the screen opens with an empty list
                // behind the alert.
                showAlert(getString(R.string.textErrorServiceDown));
            }

            // onPostExecute never reads this string; faultStatus carries the outcome instead.
            result = "Ok";
            return result;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (faultStatus == false) {

                // The adapter wraps shopList itself, so rows map one to one: row i's companyName
                // fills text1 and its pointText fills text2.
                shopListListView = (ListView) findViewById(R.id.shopListListView);
                String[] from = {"companyName", "pointText"};
                shopListAdapter = new SimpleAdapter(PointUsingCards.this, shopList,
                        R.layout.listview_detail_text, from,
                        new int[] {R.id.text1, R.id.text2});
                shopListListView.setAdapter(shopListAdapter);
                shopListListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> av, View v, int i, long l) {
                        // The row's companyId text must parse as an integer for Integer.valueOf.
                        // The chosen id and name are passed back through Global rather than the
                        // result Intent, and setResult carries only RESULT_OK.
                        Integer companyIdA = Integer.valueOf(shopList.get(i).get("companyId"));
                        String companyNameA = shopList.get(i).get("companyName");
                        ((Global) getApplicationContext()).setCompanyIdPromotionSelected(companyIdA);
                        ((Global) getApplicationContext()).setCompanyNamePromotionSelected(companyNameA);
                        setResult(Activity.RESULT_OK);
                        finish();
                    }
                });
            } else {
                ((Global) getApplicationContext()).showAlertDialog(PointUsingCards.this, faultMessage, true);
            }
            // The dialog is dismissed on both paths, so it does not outlive the window.
            progressDialogDismiss();
        }
    }

}

/*
 * Shows the signed-in user's notifications in a paged list, loading each page from a SOAP
 * GetNotifications service through the inner GetNotifications AsyncTask. onCreate wires the views
 * and starts the first load, and pull-to-refresh and reaching the end of the list start further
 * loads, each with its own action code. Every task sends firstID, lastID and listLimit, then takes
 * firstID and lastID from the reply and merges the parsed rows into the notifications list that
 * backs the adapter. Tapping a row either opens a feed detail screen or sends a local broadcast,
 * depending on its actionTypeName.
 */
package com.zenlavik.tedxand.Notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.tedxand.FeedDetail.FeedDetail;
import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.SimpleAdapterNotifications;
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

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Notifications extends Activity{

    ListView listViewNotificationList;
    /**
     * Page bounds sent with every request. Both start at 0, and each successful reply overwrites
     * them with its own firstID and lastID, so the next request of any action carries the bounds
     * from the last reply.
     */
    long firstID, lastID;
    /**
     * Page size, sent to the service as range.
     */
    int listLimit;
    /**
     * Cleared once a non-refresh load returns no rows; while it is false, scrolling to the end
     * starts no more loads, and nothing after onCreate sets it back to true.
     */
    boolean loadNext;
    HashMap<String, String> languageFields;
    ProgressDialog progressDialog;
    Global global;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Backing list shared with the adapter by reference. Rows are added only inside runnables
     * posted to the UI thread, and item clicks read it by list position.
     */
    ArrayList<Map<String, String>> notifications = new ArrayList<Map<String, String>>();
    SimpleAdapterNotifications listViewNotificationAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notifications);
        global = (Global)getApplicationContext();

        // One dialog is created here and reused by every task; because it is not cancelable, the
        // user cannot close it while a load runs.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        // Translated strings keyed by field name, such as t.PleaseWait; they are read through
        // getFieldValue, which falls back to the key itself.
        languageFields = ((Global) getApplicationContext()).getLanguageValues(117);

        // Paging starts with no known bounds and with further pages allowed; the tasks update
        // these values from here on.
        firstID = 0;
        lastID = 0;
        listLimit = 10;
        loadNext = true;

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.customNavLayout);
        ImageButton customNavButtonBack = (ImageButton) findViewById(R.id.customNavButtonBack);
        ImageButton customNavButtonBasket = (ImageButton) findViewById(R.id.customNavButtonBasket);
        TextView view1 = (TextView) findViewById(R.id.customNavButtonBasketBadge);
        RelativeLayout customNavButtonBasketLayout = (RelativeLayout) findViewById(R.id.customNavButtonBasketLayout);
        RelativeLayout customNavButtonNotificationsLayout = (RelativeLayout) findViewById(R.id.customNavButtonNotificationsLayout);
        ImageButton customNavButtonNotifications = (ImageButton) findViewById(R.id.customNavButtonNotifications);
        TextView customNavTextViewTitle = (TextView) findViewById(R.id.customNavTextViewTitle);

        customNavButtonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Notifications.this.finish();
            }
        });

        customNavButtonBasket.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intentA = new Intent(getApplicationContext(), Notifications.class);
                startActivity(intentA);
            }
        });

        customNavButtonNotifications.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

            }
        });

        customNavTextViewTitle.setText(getFieldValue("t.TitleNotifications")); // Başlık
        customNavButtonBasketLayout.setVisibility(View.GONE); // Menü üzerinde bulunan sepet butonu
        customNavButtonNotificationsLayout.setVisibility(View.GONE); // Notification mesaj sayısı. Örn : (3)


        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                android.R.color.holo_orange_light, android.R.color.holo_red_light);

        // Pulling down shows the spinner and starts a refresh load; onPostExecute turns the
        // spinner off again.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                swipeRefreshLayout.setRefreshing(true);
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Refresh uses action 4, which puts the rows newer than firstID on top.
                        new GetNotifications(Notifications.this, 4).execute();
                    }
                }, 0);
            }
        });

        listViewNotificationList = (ListView)findViewById(R.id.listViewNotificationList);
        String[] from = {"imageURL", "senderName", "nDate", "message" };
        // Each key in from fills the view at the same index: imageURL goes to image1, senderName
        // to text1, nDate to text2 and message to text3.
        listViewNotificationAdapter = new SimpleAdapterNotifications(
                this, notifications, R.layout.listview_notification, from, new int[] { R.id.image1, R.id.text1, R.id.text2, R.id.text3 } );

        listViewNotificationList.setAdapter(listViewNotificationAdapter);
        listViewNotificationAdapter.notifyDataSetChanged();

        listViewNotificationList.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView lw, int scrollState) {
            }
            public void onScroll(AbsListView lw, int first, int visibleItemCount, int totalItemCount) {
                // Fires when the last row is visible. With first 5, visibleItemCount 5 and
                // totalItemCount 10, 5 + 5 equals 10, so action 5 loads the next page. The
                // totalItemCount != 0 test keeps an empty list from triggering it and leaves the
                // first page to the action 6 load at the end of onCreate.
                if (first + visibleItemCount == totalItemCount && totalItemCount != 0 && loadNext) {
                    new GetNotifications(Notifications.this, 5).execute();
                }
            }
        });

        listViewNotificationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // position indexes notifications directly because the adapter renders that same
                // list in the same order.
                Map<String, String> notificationDetail = notifications.get(position);

                String actionTypeName = notificationDetail.get("actionTypeName");
                String actionID = notificationDetail.get("actionID");

                // A missing actionID, and below an empty one, becomes "0" so that Integer.valueOf
                // receives a number.
                if(actionID == null){ actionID = "0"; }

                // Like and comment notifications open FeedDetail for the feed whose ID is the
                // numeric actionID.
                if(actionTypeName.equals("sendFeedLike") || actionTypeName.equals("sendFeedComment") || actionTypeName.equals("sendFeedCommentNotification")) {

                    int feedTypeID = 2; // Notifications'dan gelen bir feed (bildiri) olacği için feedTypeID = 2
                    if(actionID.equals("")){ actionID = "0"; }
                    Intent MyPromotionsDetailsIntent = new Intent(Notifications.this, FeedDetail.class);
                    MyPromotionsDetailsIntent.putExtra("feedID", Integer.valueOf(actionID));
                    MyPromotionsDetailsIntent.putExtra("feedTypeID", feedTypeID);
                    startActivity(MyPromotionsDetailsIntent);

                }else if (actionTypeName.equals("RunFrameworkTranID")) {
                    // A RunFrameworkTranID row does nothing when jsonPrm is missing or empty. When
                    // the JSON has no ID key, getString throws a JSONException, which is only
                    // logged, and no broadcast is sent.
                    String jsonPrm = notificationDetail.get("jsonPrm");
                    if(!(jsonPrm == null || jsonPrm.equals(""))){
                        try {
                            JSONObject jsonParam = new JSONObject(jsonPrm);
                            String ID = jsonParam.getString("ID");
                            // Sends the raw jsonPrm together with its ID as a local broadcast
                            // named openPaymentConfirmation; only receivers registered with
                            // LocalBroadcastManager inside this app get it.
                            Intent intent_1 = new Intent("openPaymentConfirmation");
                            intent_1.putExtra("jsonPrm", jsonPrm);
                            intent_1.putExtra("ID", ID);
                            LocalBroadcastManager.getInstance(Notifications.this).sendBroadcast(intent_1);
                        } catch (JSONException err){
                            Log.v("JSONException", err.getMessage().toString());
                        }
                    }
                }
            }
        });

        new GetNotifications(this, 6).execute(); // Sayfa ilk açıldığında çalışması için
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns the translation for fieldName, or fieldName itself when there is none, so a missing
     * entry appears on screen as its raw key, for example t.TitleNotifications.
     */
    private String getFieldValue(String fieldName){
        String ret = fieldName;
        if(languageFields.get(fieldName) != null){
            ret = languageFields.get(fieldName);
        }
        return ret;
    }

    private void showToastMessageAsyncTask(final String message){
        Notifications.this.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(Notifications.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Builds and shows the dialog on the UI thread, so doInBackground can call it directly. The
     * dialog has only an OK button and cannot be closed with back.
     */
    public void showAlert(final String message){
        Notifications.this.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Notifications.this);
                // set title
                alertDialogBuilder.setTitle(getString(R.string.app_name));
                // set dialog message
                alertDialogBuilder.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.textOk), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create(); // create alert dialog
                alertDialog.show(); // show it
            }
        });
    }

    private void progressDialogShow(){
        Notifications.this.runOnUiThread(new Runnable() {
            public void run() {
                // The isShowing check stops a second task from calling show on a dialog that is
                // already open; the message is set again from the translations each time.
                if(!progressDialog.isShowing()){
                    progressDialog.setMessage(getFieldValue("t.PleaseWait"));
                    progressDialog.show();
                }
            }
        });
    }

    private void progressDialogDismiss(){
        Notifications.this.runOnUiThread(new Runnable() {
            public void run() {
                // Dismisses only when the dialog is showing, and any RuntimeException that dismiss
                // throws is logged instead of crashing the activity.
                if (progressDialog != null && progressDialog.isShowing()) {
                    try{ progressDialog.dismiss(); }catch(RuntimeException e){ Log.v("PD_EX", e.getMessage().toString()); }
                }
            }
        });
    }

    @Override
    public void onBackPressed(){
        finish();
    }

    /**
     * Home finishes the activity. Every item returns true, so no selection is passed on to other
     * handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * One page load. actionTypeIDA is sent as actionType, and it also decides whether new rows go
     * before (4) or after the existing ones and whether an empty reply ends paging.
     */
    class GetNotifications extends AsyncTask <Object, Void, String>{
        /**
         * Set only when the reply holds a SOAP fault; onPostExecute then skips its adapter
         * refresh.
         */
        boolean faultStatus = false;
        /**
         * Used only as the owner of the not-found dialog shown through global.showAlertDialog.
         */
        Context context;
        Integer actionTypeIDA;
        GetNotifications(Context context, Integer actionTypeIDA){
            this.context = context;
            this.actionTypeIDA = actionTypeIDA;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            // When the app reports that the session must restart, the task opens LoginActivity,
            // finishes this screen and cancels itself. AsyncTask then calls onCancelled instead of
            // onPostExecute, and the progress dialog is never shown.
            if(((Global) getApplicationContext()).appGoHome()) { // Uygulamani baslat, gecersiz oturum ise anasayfaya al
                Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(logoutIntent);
                finish();
                cancel(true);
                return;
            }

            progressDialogShow();
        }

        /**
         * Runs off the UI thread. It reads session values from Global, posts the request, parses
         * the reply and sets firstID, lastID and loadNext directly, while handing list changes and
         * alerts to the UI thread. Every path that completes returns "Ok", and errors are reported
         * through alerts rather than through the result.
         */
        protected String doInBackground(Object... param){
            String serviceUrl = ((Global) getApplicationContext()).getServiceUrl();
            String userId = ((Global) getApplicationContext()).getLoginId();
            String applicationId = ((Global) getApplicationContext()).getApplicationId();
            String token = ((Global) getApplicationContext()).getLoginToken();
            String version = ((Global) getApplicationContext()).getVersion();
            Integer companyId = ((Global) getApplicationContext()).getCompanyIdA();
            Integer iCompanyId = ((Global) getApplicationContext()).getCompanyIdB();
            Integer userTypeID = ((Global) getApplicationContext()).getUserTypeId();

            String soapMethodName = "GetNotifications";
            String soapNameSpace = "http://tempuri.org/";
            String soapAction = soapNameSpace + soapMethodName;
            String soapUrl = serviceUrl + "?op=" + soapMethodName;
            String languageCode = ((Global) getApplicationContext()).getLanguageCode();

            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            // Builds a timestamp in the device's default time zone, with milliseconds and no zone
            // offset; Locale.US keeps the digits in ASCII.
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);

            // filterParams carries the paging state: actionType from the constructor, the current
            // firstID and lastID, and listLimit as range. The other filter fields are sent as
            // fixed zeros.
            String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <GetNotifications xmlns=\"http://tempuri.org/\">\n" +
                    "      <request>\n" +
                    "       <publics>\n" +
                    "          <keys>\n" +
                    "            <keyIndex>0</keyIndex>\n" +
                    "            <keyStr>a</keyStr>\n" +
                    "            <IID>0</IID>\n" +
                    "          </keys>\n" +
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
                    "          <cardID>0</cardID>\n" +
                    "        </publics>\n" +
                    "        <filterParams>\n" +
                    "          <letters></letters>\n" +
                    "          <actionType>"+actionTypeIDA+"</actionType>\n" +
                    "          <firstID>"+firstID+"</firstID>\n" +
                    "          <lastID>"+lastID+"</lastID>\n" +
                    "          <range>"+listLimit+"</range>\n" +
                    "          <ID>0</ID>\n" +
                    "          <tranID>0</tranID>\n" +
                    "          <tiID>0</tiID>\n" +
                    "          <claimID>0</claimID>\n" +
                    "        </filterParams>\n" +
                    "      </request>\n" +
                    "    </GetNotifications>\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";

            Soap soap = new Soap();
            String responseXml = soap.GetSoap(serviceUrl, soapAction, soapRequest);

            XmlParser xmlParser = new XmlParser();

            Log.v("Res", String.valueOf(responseXml));

            // A null reply, or the literal text Null, is handled the same way as an unreachable
            // service.
            if(responseXml != null && !responseXml.equals("Null")){

                Document xmlDocument = xmlParser.getDomElement(responseXml);

                // A reply that cannot be parsed, or that is neither a fault nor carries messageID
                // and message, is shown as the service being down.
                if(xmlDocument == null || (xmlDocument.getElementsByTagName("faultstring").item(0) == null
                        && (xmlDocument.getElementsByTagName("messageID").item(0) == null || xmlDocument.getElementsByTagName("message").item(0) == null))){
                    showAlert(getString(R.string.textErrorServiceDown));
                    return "Ok";
                }

                // After the check above, a reply without faultstring is known to contain messageID
                // and message, so item(0) returns a node in both reads below.
                if(xmlDocument.getElementsByTagName("faultstring").item(0) == null){

                    NodeList messageID_ = xmlDocument.getElementsByTagName("messageID");
                    String messageID = messageID_.item(0).getTextContent();

                    NodeList message_ = xmlDocument.getElementsByTagName("message");
                    String message = message_.item(0).getTextContent();

                    // Only messageID 0 goes on to read rows; any other value shows the server's
                    // message text as an alert.
                    if(messageID.equals("0")){

                        NodeList firstID_ = xmlDocument.getElementsByTagName("firstID");
                        // The bounds from this reply are stored before the rows are merged, and
                        // they are what the next request sends.
                        firstID = Long.valueOf(firstID_.item(0).getTextContent());

                        NodeList lastID_ = xmlDocument.getElementsByTagName("lastID");
                        lastID = Long.valueOf(lastID_.item(0).getTextContent());

                        final ArrayList<Map<String, String>> newNotifications = new ArrayList<Map<String, String>>();
                        // Each IActNotification element becomes one map with the same ten keys.
                        // The adapter shows four of them, and item clicks use actionTypeName,
                        // actionID and jsonPrm.
                        NodeList IActNotification = xmlDocument.getElementsByTagName("IActNotification");

                        // The not-found dialog appears only when this reply has no rows and the
                        // list is still empty; an empty page that follows earlier rows shows
                        // nothing.
                        if(IActNotification.getLength() <= 0 && notifications.size() <= 0){
                            Notifications.this.runOnUiThread(new Runnable() {
                                public void run() {
                                    global.showAlertDialog(context, getFieldValue("t.NotificationNotFound"), true);
                                }
                            });
                        }

                        for (int k = 0; k < IActNotification.getLength(); k++) {

                            Element IActNotificationElement = (Element) IActNotification.item(k);

                            String actnID_ = xmlParser.getValue(IActNotificationElement, "actnID");
                            // The imageURL from the server is appended to Global's server image
                            // path to form the address the adapter loads.
                            String imageURL_ = global.getServerImagePath()+xmlParser.getValue(IActNotificationElement, "imageURL");
                            String actMessage_ = xmlParser.getValue(IActNotificationElement, "actMessage");
                            String message__ = xmlParser.getValue(IActNotificationElement, "message");
                            String senderName_ = xmlParser.getValue(IActNotificationElement, "senderName");
                            String actionTypeName_ = xmlParser.getValue(IActNotificationElement, "actionTypeName");
                            String actionID_ = xmlParser.getValue(IActNotificationElement, "actionID");
                            String userID_ = xmlParser.getValue(IActNotificationElement, "userID");
                            // nDate is converted by Global before it is stored, so the list shows
                            // the converted string.
                            String nDate_ = global.dateTimeConvertLocate(xmlParser.getValue(IActNotificationElement, "nDate"));
                            String jsonPrm = xmlParser.getValue(IActNotificationElement, "jsonPrm");

                            HashMap<String, String> newRow = new HashMap<String, String>();
                            newRow.put("actnID", actnID_);
                            newRow.put("imageURL", imageURL_);
                            newRow.put("actMessage", actMessage_);
                            newRow.put("message", message__);
                            newRow.put("senderName", senderName_);
                            newRow.put("actionTypeName", actionTypeName_);
                            newRow.put("actionID", actionID_);
                            newRow.put("userID", userID_);
                            newRow.put("nDate", nDate_);
                            newRow.put("jsonPrm", jsonPrm);
                            newNotifications.add(newRow);

                        }

                        // Rows are collected on the background thread into newNotifications and
                        // merged here on the UI thread, where the adapter reads the list.
                        Notifications.this.runOnUiThread(new Runnable() {
                            public void run() {
                        // With the list [A, B] and new rows [C, D], a refresh gives [C, D, A, B].
                        if(actionTypeIDA == 4){

                            ArrayList<Map<String, String>> oldFeedList = new ArrayList<Map<String, String>>();
                            oldFeedList.addAll(notifications);

                            notifications.clear();
                            for (int i=0;i<newNotifications.size();i++) {
                                notifications.add(newNotifications.get(i));
                            }

                            notifications.addAll(oldFeedList);

                        }else{

                            // Rows are added to the adapter's backing list here, on the UI
                            // thread, and the adapter is told right after.
                            notifications.addAll(newNotifications);

                        }
                                // The adapter is notified in the same runnable, so the list view
                                // never sees the changed list without being told.
                                listViewNotificationAdapter.notifyDataSetChanged();
                            }
                        });

                        // An empty page from a first-page or next-page load marks the end of the
                        // list; an empty refresh leaves paging on.
                        if(IActNotification.getLength() <= 0 && actionTypeIDA != 4){ // Liste sonuna gelindiğinde

                            loadNext = false;

                        }

                    }else{

                        showAlert(message);

                    }

                }else{

                    faultStatus = true;
                    String soapFaultMessage = xmlDocument.getElementsByTagName("faultstring").item(0).getTextContent();
                    showAlert("Soap Error : "+soapFaultMessage);

                }

            }else{

                showAlert(getString(R.string.textErrorServiceDown));

            }

            return "Ok";
        }

        /**
         * Runs on the UI thread after each task that was not cancelled, including failed loads, so
         * the refresh spinner and the progress dialog are cleared.
         */
        protected void onPostExecute(String result){
            super.onPostExecute(result);

            swipeRefreshLayout.setRefreshing(false);

            if(!faultStatus){
                listViewNotificationAdapter.notifyDataSetChanged();
            }

            progressDialogDismiss();

        }

    }

}

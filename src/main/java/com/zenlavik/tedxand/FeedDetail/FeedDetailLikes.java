/*
 * Shows a paged list of the users who liked one feed item, loaded from a SOAP service. onCreate
 * reads the feedID and feedTypeID extras, binds the shared likes list to the adapter, and starts
 * the first GetFeedLikes task. After that, the scroll listener starts more tasks as the list nears
 * its end. Each task sends the current firstID/lastID cursor and the page size off the main
 * thread. On success it posts a UI-thread runnable that stores the returned cursor, appends rows
 * to likes and refreshes the adapter. likesLoading and likesScrollActive stop the scroll path from
 * starting a task while one is loading, or after a page comes back empty.
 */
package com.zenlavik.tedxand.FeedDetail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.ProductBasket.ProductBasket;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.SimpleAdapterFeedDetailComments;
import com.zenlavik.tedxand.Soap;
import com.zenlavik.tedxand.XmlParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FeedDetailLikes extends Activity {

    /**
     * Shared by progressDialogShow and progressDialogDismiss, which run on the UI thread, so
     * background code can call them.
     */
    ProgressDialog progressDialog;
    Global global;
    /**
     * Localized texts keyed by field name, read only through getFieldValue.
     */
    HashMap<String, String> languageFields;

    /**
     * Backing list of the adapter. Rows are only appended, inside the runnable that GetFeedLikes
     * posts to the UI thread, so the adapter never sees it change off the main thread.
     */
    ArrayList<Map<String, String>> likes;
    /**
     * Paging cursor. Both IDs start at 0 for the first request; after each successful page they
     * are overwritten with the firstID/lastID the service returned, and the next request sends
     * them back.
     */
    Integer likeFirstID;
    Integer likeLastID;
    /**
     * Page size, sent as range in every request.
     */
    Integer likeListLimit;
    /**
     * Turned false the first time a response contains no IFeedLike rows. Nothing sets it back, so
     * scrolling loads nothing more for the life of this activity.
     */
    Boolean likesScrollActive;
    /**
     * Set while a page request is in progress, so scrolling does not start another one.
     */
    boolean likesLoading = false;

    ListView listViewLikes;

    SimpleAdapterFeedDetailComments simpleAdapterLikes;

    Integer feedID;
    Integer feedTypeID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_detail_likes);

        //PROGRESS DIALOG
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        global = (Global) getApplicationContext();
        languageFields = ((Global) getApplicationContext()).getLanguageValues(103);


        //CUSTOM TOP NAVIGATION BAR  ====================================
        RelativeLayout customNavLayout = (RelativeLayout)findViewById(R.id.customNavLayout);
        ImageButton customNavButtonBack = (ImageButton)findViewById(R.id.customNavButtonBack);
        ImageButton customNavButtonBasket = (ImageButton)findViewById(R.id.customNavButtonBasket);
        TextView customNavTextViewBasketBadge = (TextView)findViewById(R.id.customNavButtonBasketBadge);
        RelativeLayout customNavButtonBasketLayout = (RelativeLayout)findViewById(R.id.customNavButtonBasketLayout);
        RelativeLayout customNavButtonNotificationsLayout = (RelativeLayout)findViewById(R.id.customNavButtonNotificationsLayout);
        ImageButton customNavButtonNotifications = (ImageButton)findViewById(R.id.customNavButtonNotifications);
        TextView customNavTextViewTitle = (TextView)findViewById(R.id.customNavTextViewTitle);

        customNavButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        customNavButtonBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent basketIntent = new Intent(getApplicationContext(), ProductBasket.class);
                startActivity(basketIntent);
            }
        });

        customNavButtonNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Falls back to showing the key itself when no translation exists.
        customNavTextViewTitle.setText(getFieldValue("t.TitleFeedDetailLikes"));

        // Both buttons are hidden, so the basket and notification click handlers set above cannot
        // be reached on this screen.
        customNavButtonBasketLayout.setVisibility(View.GONE);
        customNavButtonNotificationsLayout.setVisibility(View.GONE);

        //===============================================================


        //Get Variables
        feedID = getIntent().getIntExtra("feedID", 0);
        feedTypeID = getIntent().getIntExtra("feedTypeID", 0);

        //Define
        likes = new ArrayList<Map<String, String>>();
        likeFirstID = 0;
        likeLastID = 0;
        likeListLimit = 10;
        likesScrollActive = true;

        //SIMPLE ADAPTER
        String[] fromLikes = {"userName", "userImage"};
        int[] toLikes = {R.id.text1, R.id.image1};

        listViewLikes = (ListView)findViewById(R.id.listViewLikes);

        simpleAdapterLikes = new SimpleAdapterFeedDetailComments(this, likes, R.layout.listview_like, fromLikes, toLikes);

        listViewLikes.setAdapter(simpleAdapterLikes);

        listViewLikes.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Load the next page when the list is scrolled near its end
                if (((firstVisibleItem + visibleItemCount) == (totalItemCount - 2)) && totalItemCount != 0) {
                    // onScroll fires repeatedly during a fling; likesLoading keeps this to a
                    // single task until the current one finishes.
                    if (likesScrollActive && !likesLoading) {
                        new GetFeedLikes(FeedDetailLikes.this).execute();
                    }
                }
            }
        });

        // The first page is requested with cursor 0/0. It is not gated by likesLoading, since no
        // task can be running yet.
        new GetFeedLikes(this).execute();
    }

    /**
     * Can be called from doInBackground because the dialog is built on the UI thread. The dialog
     * cannot be dismissed by back or outside taps, only by its OK button.
     */
    public void showAlert(final String message) {

        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FeedDetailLikes.this);
                alertDialogBuilder.setTitle(getString(R.string.app_name));
                alertDialogBuilder
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.textOk), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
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

    /**
     * Returns the translation when one exists, otherwise the key unchanged; for example, a missing
     * "t.TitleFeedDetailLikes" is displayed as that literal text.
     */
    private String getFieldValue(String fieldName) {
        String ret = fieldName;
        if (languageFields.get(fieldName) != null) {
            ret = languageFields.get(fieldName);
        }
        return ret;
    }

    /**
     * Skips show when the dialog is already up. A RuntimeException from show is logged instead of
     * propagating.
     */
    private void progressDialogShow() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null && !progressDialog.isShowing()) {
                    try {
                        progressDialog.show();
                    } catch (final RuntimeException e) {
                        Log.v("PD_EX", e.getMessage().toString());
                    }
                }
            }
        });
    }

    /**
     * Dismisses only when showing, so repeated calls do nothing.
     */
    private void progressDialogDismiss() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Fetches and appends one page per execution. The returned String is always "Ok", and
     * onPostExecute does not read it.
     */
    class GetFeedLikes extends AsyncTask<Object , Void, String> {

        Context context;
        GetFeedLikes(Context context) {
            this.context=context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // When appGoHome is true, this opens the login screen, finishes this activity and
            // cancels the task, so doInBackground does not run.
            if (((Global) FeedDetailLikes.this.getApplicationContext()).appGoHome()) {
                Intent loginIntent = new Intent(getBaseContext(), LoginActivity.class);
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(loginIntent);
                finish();
                cancel(true);
                return;
            }
            // Set only after the cancel check, so a cancelled task leaves the flag false.
            // AsyncTask calls onCancelled instead of onPostExecute for such a task, so nothing
            // would clear it.
            likesLoading = true;
            progressDialogShow();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Clears the gate so that the next qualifying scroll can start another page.
            likesLoading = false;
            progressDialogDismiss();
        }

        @Override
        protected String doInBackground(Object... arg0) {
            // Session values are read from the Global application object on each run, so every
            // page uses the current login token and IDs.
            String serviceUrl = ((Global) FeedDetailLikes.this.getApplicationContext()).getServiceUrl();
            String userId = ((Global) FeedDetailLikes.this.getApplicationContext()).getLoginId();
            String applicationId = ((Global)FeedDetailLikes.this.getApplicationContext()).getApplicationId();
            String token = ((Global)FeedDetailLikes.this.getApplicationContext()).getLoginToken();
            String version = ((Global)FeedDetailLikes.this.getApplicationContext()).getVersion();
            Integer companyId = ((Global)FeedDetailLikes.this.getApplicationContext()).getCompanyIdA();
            Integer iCompanyId = ((Global)FeedDetailLikes.this.getApplicationContext()).getCompanyIdB();
            Integer userTypeID = ((Global)FeedDetailLikes.this.getApplicationContext()).getUserTypeId();
            String soapMethodName = "GetFeedLikes";
            String soapNameSpace = "http://tempuri.org/";

            // The SOAPAction header value is the namespace followed by the method name.
            String soapAction = soapNameSpace + soapMethodName;
            String destinationUrl = serviceUrl + "?op=" + soapMethodName;
            String languageCode = ((Global)FeedDetailLikes.this.getApplicationContext()).getLanguageCode();


            Calendar c = Calendar.getInstance();

            Date localTime = c.getTime();
            // Timestamp in the device's default zone with milliseconds; the pattern adds no zone
            // offset.
            DateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS" );
            sdf.setTimeZone( TimeZone.getDefault() );
            String tranDateTime = sdf.format(localTime);

            // Session fields go under publics. The paging cursor and page size go in filterParams
            // as firstID, lastID and range. feedID and feedTypeID select which feed's likes are
            // returned.
            String soapMessage =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                            "  <soap:Body>\n" +
                            "    <GetFeedLikes xmlns=\"http://tempuri.org/\">\n" +
                            "      <request>\n" +
                            "       <publics>\n" +
                            "          <keys>\n" +
                            "            <keyIndex>0</keyIndex>\n" +
                            "            <keyStr>a</keyStr>\n" +
                            "            <IID>0</IID>\n" +
                            "          </keys>\n" +
                            "          <userID>" + userId + "</userID>\n" +
                            "          <token>" + token + "</token>\n" +
                            "          <version>" + version + "</version>\n" +
                            "          <langCode>" + languageCode + "</langCode>\n" +
                            "          <companyID>" + companyId + "</companyID>\n" +
                            "          <iCompanyID>" + iCompanyId + "</iCompanyID>\n" +
                            "          <userType>" + userTypeID + "</userType>\n" +
                            "          <tranDateTime>" + tranDateTime + "</tranDateTime>\n" +
                            "          <lVersion>0</lVersion>\n" +
                            "          <appID>" + applicationId + "</appID>\n" +
                            "          <deviceTypeID>2</deviceTypeID>\n" +
                            "          <cardID>0</cardID>\n" +
                            "        </publics>\n" +
                            "        <filterParams>\n" +
                            "          <letters></letters>\n" +
                            "          <actionType>0</actionType>\n" +
                            "          <firstID>" + likeFirstID + "</firstID>\n" +
                            "          <lastID>" + likeLastID + "</lastID>\n" +
                            "          <range>" + likeListLimit + "</range>\n" +
                            "          <ID>0</ID>\n" +
                            "          <tranID>0</tranID>\n" +
                            "          <tiID>0</tiID>\n" +
                            "          <claimID>0</claimID>\n" +
                            "        </filterParams>\n" +
                            "        <actionTypeID>0</actionTypeID>\n" +
                            "        <feedID>" + feedID + "</feedID>\n" +
                            "        <feedTypeID>" + feedTypeID + "</feedTypeID>\n" +
                            "        <ID>0</ID>\n" +
                            "      </request>\n" +
                            "    </GetFeedLikes>\n" +
                            "  </soap:Body>\n" +
                            "</soap:Envelope>";

            Soap soap = new Soap();
            final String result = soap.GetSoap(serviceUrl, soapAction, soapMessage);
            final XmlParser xmlParser = new XmlParser();

            Log.v("Res", String.valueOf(result));
            // Both null and the literal text "Null" count as no response and lead to the
            // service-down alert.
            if (result != null && !"Null".equals(result)) {
                final Document xmlDocument = xmlParser.getDomElement(result);
                // An unparsable reply, or one without messageID or message elements, shows the
                // service-down alert and ends the task without touching the list.
                if (xmlDocument == null || xmlDocument.getElementsByTagName("messageID").item(0) == null || xmlDocument.getElementsByTagName("message").item(0) == null) {
                    showAlert(FeedDetailLikes.this.getString(R.string.textErrorServiceDown));
                    return "Ok";
                }
                NodeList messageIDNode = xmlDocument.getElementsByTagName("messageID");
                String messageID = messageIDNode.item(0).getTextContent();
                NodeList messageNode = xmlDocument.getElementsByTagName("message");
                String message = messageNode.item(0).getTextContent();
                // A messageID of "0" means success; any other ID shows the service's own message
                // text instead.
                if (messageID.equals("0")) {
                    // Parsing and list changes run on the UI thread because likes backs the
                    // adapter that the ListView reads.
                    FeedDetailLikes.this.runOnUiThread(new Runnable() {
                        public void run() {
                            NodeList feedLikesNode = xmlDocument.getElementsByTagName("feedLikes");
                            Element feedLikesElement = (Element) feedLikesNode.item(0);

                            NodeList totalRowFirstIDNode = xmlDocument.getElementsByTagName("firstID");
                            NodeList totalRowLastIDNode = xmlDocument.getElementsByTagName("lastID");

                            // Takes the first firstID and lastID elements anywhere in the reply.
                            // These become the cursor for the next request.
                            likeFirstID = Integer.valueOf(totalRowFirstIDNode.item(0).getTextContent());
                            likeLastID = Integer.valueOf(totalRowLastIDNode.item(0).getTextContent());

                            NodeList feedLikeNode = feedLikesElement.getElementsByTagName("IFeedLike");
                            for (int i = 0; i < feedLikeNode.getLength(); i++) {
                                Element feedLikeElement = (Element)feedLikeNode.item(i);
                                HashMap<String, String> newRow = new HashMap<String, String>();
                                newRow.put("fcID", xmlParser.getValue(feedLikeElement,"fcID"));
                                newRow.put("userID", xmlParser.getValue(feedLikeElement, "userID"));
                                // The server image path is prepended, so the adapter receives a
                                // full image location rather than the bare value from the reply.
                                newRow.put("userImage", global.getServerImagePath() + xmlParser.getValue(feedLikeElement, "userImage"));
                                newRow.put("userName", xmlParser.getValue(feedLikeElement, "userName"));
                                likes.add(newRow);
                            }
                            // An empty page ends paging; later scrolls no longer start tasks.
                            if (feedLikeNode.getLength() <= 0) {
                                likesScrollActive = false;
                            }
                            // Needed so that the ListView redraws with the rows just appended to
                            // likes.
                            simpleAdapterLikes.notifyDataSetChanged();
                        }
                    });
                } else {
                    showAlert(message);
                }

            } else {
                showAlert(FeedDetailLikes.this.getString(R.string.textErrorServiceDown));
            }
            return "Ok";
        }
    }
}

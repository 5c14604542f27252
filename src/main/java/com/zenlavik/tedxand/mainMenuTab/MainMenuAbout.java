/*
 * Shows an about screen with a navigation bar, a map, and a company name and address fetched from
 * a SOAP web service. onCreate wires up the bar, asks the map fragment for a first map callback,
 * and starts the getAboutUsXml task. In the background, the task posts a GetAboutUs request and
 * parses the reply into its own fields. onPostExecute then writes those fields into the views and
 * asks the map again so it can drop a marker and zoom in. Alerts, toasts and the progress dialog
 * are posted to the UI thread, so the background step can call them too.
 */
package com.zenlavik.tedxand.mainMenuTab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.ProductBasket.ProductBasket;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.Soap;
import com.zenlavik.tedxand.XmlParser;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MainMenuAbout extends Activity implements OnMapReadyCallback {
    /**
     * Translated UI strings for this screen, read by key through getFieldValue; filled once in
     * onCreate before any lookup.
     */
    HashMap<String, String> languageFields;
    /**
     * Created in onCreate, shown when the task starts and dismissed when it finishes; it is not
     * cancelable, so the user has to wait for the reply.
     */
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mmt_about);
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        // This must run before getFieldValue sets the title below, or the lookup would read a null
        // map.
        languageFields = ((Global)getApplicationContext()).getLanguageValues(23);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.customNavLayout);
        ImageButton customNavButtonBack = (ImageButton)findViewById(R.id.customNavButtonBack);
        final ImageButton customNavButtonBasket = (ImageButton)findViewById(R.id.customNavButtonBasket);
        final TextView customNavButtonBasketBadge = (TextView)findViewById(R.id.customNavButtonBasketBadge);
        RelativeLayout customNavButtonBasketLayout = (RelativeLayout)findViewById(R.id.customNavButtonBasketLayout);
        RelativeLayout customNavButtonNotificationsLayout = (RelativeLayout)findViewById(R.id.customNavButtonNotificationsLayout);
        final ImageButton customNavButtonNotifications = (ImageButton)findViewById(R.id.customNavButtonNotifications);
        TextView customNavTextViewTitle = (TextView)findViewById(R.id.customNavTextViewTitle);
        customNavButtonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        customNavButtonBasket.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent basketIntent = new Intent(getApplicationContext(), ProductBasket.class);
                startActivity(basketIntent);
            }
        });

        customNavButtonNotifications.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
            }
        });
        customNavTextViewTitle.setText( this.getFieldValue("t.TitleAbout"));

        // The basket and notification buttons get listeners above, but their layouts are hidden
        // here, so those two buttons do not appear on this screen.
        customNavButtonBasketLayout.setVisibility(View.GONE);
        customNavButtonNotificationsLayout.setVisibility(View.GONE);


        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapFragmentAbout);
        // Registers this activity's onMapReady for the starting camera; the task registers a
        // second callback later for the marker.
        mapFragment.getMapAsync(this);


        // Starts the fetch; the task's onPreExecute may instead send the user to the login screen
        // and finish this activity.
        new getAboutUsXml(this).execute();

    }

    /**
     * Returns the translation for the key, or the key itself when there is none, so a missing
     * entry such as t.PleaseWait shows as that literal text rather than as a blank.
     */
    private String getFieldValue(String fieldKey) {
        String ret = fieldKey; //nothing was found in language
        if (languageFields.get(fieldKey)!=null)
        {
            ret = languageFields.get(fieldKey);
        }

        return ret;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Starting view before the service reply arrives: latitude 0, longitude 0 at zoom 13; the
        // callback from onPostExecute later moves the camera to the fetched position.
        LatLng sydney = new LatLng(0, 0);

        map.setMyLocationEnabled(true);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(sydney, 13));

    }

    /**
     * Posts the toast with runOnUiThread, so it can be called from a background thread.
     */
    private void showToastMessageAsyncTask(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Toast.makeText(MainMenuAbout.this, message, Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * doInBackground calls this for a down service or for a server-side message; the dialog has
     * one OK button, cannot be cancelled, and is titled with the app name.
     */
    public void showAlert(final String message) {
        // Формируем AlertDialog в Ui потоке
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                        MainMenuAbout.this);

                // set title
                alertDialogBuilder.setTitle(MainMenuAbout.this.getString(R.string.app_name));

                // set dialog message
                alertDialogBuilder
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(MainMenuAbout.this.getString(R.string.textOk),new DialogInterface.OnClickListener() {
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
    private void progressDialogShow(){
        runOnUiThread(new Runnable() {
            public void run() {
                // The isShowing check stops a repeated call from showing the dialog twice; the
                // message is looked up in the translation table at show time.
                if (!progressDialog.isShowing()) {
                    progressDialog.setMessage(getFieldValue("t.PleaseWait"));
                    progressDialog.show();
                }
            }
        });
    }
    private void progressDialogDismiss(){
        runOnUiThread(new Runnable() {
            public void run() {
                // If the dialog is already gone, this does nothing; a RuntimeException thrown by
                // dismiss is logged rather than crashing the activity.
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
     * Back finishes this activity, the same as the navigation bar's back button.
     */
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // AcionBar
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

        }
        // Returns true for every item, so the menu event counts as handled even when the item is
        // not the home button.
        return true;

    }
    /**
     * Runs once per launch of the activity. Its results live in the fields below: doInBackground
     * writes them and onPostExecute reads them. Their defaults, empty text and position 0,0, are
     * what the screen shows when the call fails.
     */
    class getAboutUsXml extends AsyncTask<Object, Void, String> {

        Context context;
        String companyName = "";
        String address = "";
        double longitude = 0d;
        double latitude = 0d;

        getAboutUsXml(Context context){
            this.context=context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // When Global reports that the app should go home, this opens the login screen,
            // clearing the activities above it, finishes this one and cancels the task. After
            // cancel, AsyncTask calls onCancelled instead of onPostExecute, so the early return
            // also skips showing a progress dialog that nothing would dismiss.
            if (((Global) getApplicationContext()).appGoHome())
            {
                Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(logoutIntent);
                finish();
                cancel(true);
                return;
            }

            progressDialogShow();
        }

        @Override
        protected String doInBackground(Object... args)
        {
            // Session and company values from the application object fill the request's publics
            // block.
            String serviceUrl= ((Global) getApplicationContext()).getServiceUrl();
            String userId= ((Global) getApplicationContext()).getLoginId();
            String applicationId= ((Global) getApplicationContext()).getApplicationId();
            String token= ((Global) getApplicationContext()).getLoginToken();
            String version= ((Global) getApplicationContext()).getVersion();
            Integer companyId= ((Global) getApplicationContext()).getCompanyIdA();
            Integer iCompanyId= ((Global) getApplicationContext()).getCompanyIdB();
            Integer userTypeId= ((Global) getApplicationContext()).getUserTypeId();

            String soapMethodName = "GetAboutUs";
            String soapNameSpace = "http://tempuri.org/";
            // The SOAP action is the namespace followed by the method name, matching the element
            // name and xmlns used in the body below.
            String soapAction = soapNameSpace + soapMethodName; // SOAP Action URI again Namespace + Web method name
            String WSDL_TARGET_NAMESPACE = serviceUrl + "?op=" + soapMethodName;

            String languageCode = ((Global) getApplicationContext()).getLanguageCode();

            // get current date time with Calendar()
            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            // The timestamp takes the form yyyy-MM-dd'T'HH:mm:ss.SSS in the device time zone with
            // no offset; Locale.US keeps the digits ASCII whatever the device language.
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);

            //Create request
            String request = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <" + soapMethodName +" xmlns=\""+soapNameSpace+"\">\n" +
                    "      <request>\n" +
                    "       <publics>\n" +
                    "          <appID>" + applicationId + "</appID>\n" +
                    "          <userID>" + userId + "</userID>\n" +
                    "          <token>" + token + "</token>\n" +
                    "          <version>" + version + "</version>\n" +
                    "          <langCode>" + languageCode + "</langCode>\n" +
                    "          <companyID>" + companyId + "</companyID>\n" +
                    "          <iCompanyID>" + iCompanyId + "</iCompanyID>\n" +
                    "          <userType>" + userTypeId + "</userType>\n" +
                    "          <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                    "        </publics>" +
                    "      </request>\n" +
                    "    </" + soapMethodName +">\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";

            // Create new connection.
            Soap xmlSoap = new Soap();
            // Sends the envelope and returns the raw reply text; a null result or the literal
            // string Null is treated below as the service being down.
            String str = xmlSoap.GetSoap(serviceUrl, soapAction, request);
            XmlParser xmlParser = new XmlParser();

            Log.v("Ser", serviceUrl);
            Log.v("Res", String.valueOf(str));

            if (str != null && !"Null".equals(str)) {
                Document doc = xmlParser.getDomElement(str);

                // A reply that yields no document, or one without a messageID element, is also
                // reported as service down; returning early leaves the fields at their defaults.
                NodeList messageIdNode = doc == null ? null : doc.getElementsByTagName("messageID");
                if (messageIdNode == null || messageIdNode.getLength() == 0) {
                    showAlert(getString(R.string.textErrorServiceDown));
                    return "Ok";
                }
                String messageID = messageIdNode.item(0).getTextContent();

                NodeList messageNode = doc.getElementsByTagName("message");
                String message = messageNode.item(0).getTextContent();

                // A messageID of 0 means success; any other value shows the server's own message
                // text.
                if (messageID.equals("0")) {
                    //messageID=0, it's on success
                    NodeList ILocations = doc.getElementsByTagName("ILocations");
                    // Only the first ILocations element is read.
                    Element locationElement = (Element) ILocations.item(0);

                    companyName = xmlParser.getValue(locationElement,"companyName");
                    address = xmlParser.getValue(locationElement,"address");
                    // Both coordinates fall back to 0 together. For example, if latitude parses as
                    // 41.3 but longitude is empty, the NumberFormatException resets latitude too,
                    // so the marker goes to 0,0 rather than to a half-valid position.
                    try {
                        latitude = Double.valueOf(xmlParser.getValue(locationElement,"latitude"));
                        longitude = Double.valueOf(xmlParser.getValue(locationElement,"longitude"));
                    } catch (NumberFormatException e) {
                        latitude = 0d;
                        longitude = 0d;
                    }
                }
                else {
                    // got error from web service
                    showAlert(message);
                }
            }
            else
            {
                showAlert(getString(R.string.textErrorServiceDown));
            }
            // The result is always Ok; success or failure is carried by the fields and the alerts,
            // not by this value.
            return "Ok";
        }

        // After finish background work
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            TextView textViewCompanyName = (TextView)findViewById(R.id.textViewCompanyDetail);
            TextView textViewAddress = (TextView)findViewById(R.id.textViewAddress);
            // This runs on the UI thread, so the views can be set directly; after a failure both
            // texts become empty strings.
            textViewCompanyName.setText(companyName);
            textViewAddress.setText(address);

            Fragment fragment = getFragmentManager().findFragmentById(R.id.mapFragmentAbout);
            // The marker is placed once the map is ready, after the starting view in onMapReady.
            ((MapFragment) fragment).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap map) {
                    // Reads the task's fields inside the callback, after doInBackground has set
                    // them; if parsing failed, the marker lands at 0,0 with the company name as
                    // its title.
                    LatLng pos = new LatLng(latitude, longitude);
                    map.addMarker(new MarkerOptions().position(pos).title(companyName));

                    // Zoom 15 is closer than the starting zoom of 13 used in the activity's own
                    // onMapReady.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 15));
                }
            });

            // The dialog is dismissed once the views are filled; the marker callback may still run
            // afterwards on its own.
            progressDialogDismiss();

        }

    }
}

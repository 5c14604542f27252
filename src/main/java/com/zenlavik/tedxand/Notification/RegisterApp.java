/*
 * Background task that registers the device with Google Cloud Messaging, reports the resulting
 * registration id to the backend through the SetDeviceToken SOAP operation and then saves the id
 * locally. Callers supply the context, an optional GoogleCloudMessaging instance, the app version
 * and a globalData array of request values. doInBackground runs the steps in the order register,
 * send, store, and an IOException from registration skips the other two. The returned message,
 * either the id or the error text, is only logged in onPostExecute.
 */
package com.zenlavik.tedxand.Notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.zenlavik.tedxand.MainMenuTab;
import com.zenlavik.tedxand.Soap;
import com.zenlavik.tedxand.XmlParser;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class RegisterApp extends AsyncTask<Void, Void, String> {
    final String PROJECT_ID="YOUR_GCM_SENDER_ID";
    Context ctx;
    GoogleCloudMessaging gcm;
    private int appVersion;
    String regid = null;
    private static final String TAG = "TEDx Reset";
    /**
     * Positional request values: 0 service URL, 1 user id, 2 token, 3 version, 4 language code, 5
     * bundle id, 6 app id, 7 company id, 8 iCompany id; at least nine non-null entries are
     * required.
     */
    String[] globalData;

    public RegisterApp(Context context, GoogleCloudMessaging gcm_, int appVer, String[] globalData){
        ctx =context;
        gcm = gcm_;
        appVersion = appVer;
        this.globalData = globalData;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    @Override
    protected String doInBackground(Void... arg0) {
        String msg="";
        try {
            // A null instance from the caller is obtained here, on the background thread.
            if (gcm == null) {
                gcm = GoogleCloudMessaging.getInstance(ctx);
            }
            // register blocks on the network, which is why it runs in doInBackground; it throws
            // IOException on failure.
            regid = gcm.register(PROJECT_ID);
            msg = "Registration ID=" + regid;
            // Bu noktada kaydolmuşuz.
            sendRegistrationIdToBackend();
            storeRegistrationId(ctx, regid);
        } catch (IOException ex) {
            msg = "Error :" + ex.getMessage();
        }
        return msg;
    }
    private void storeRegistrationId(Context context, String regid) {
        // Stored in the preferences file named after MainMenuTab's simple name, together with the
        // app version the id was obtained under.
        final SharedPreferences prefs = context.getSharedPreferences(
                MainMenuTab.class.getSimpleName(),
                Context.MODE_PRIVATE);
        Log.i(TAG, "Saving regId on app version "+appVersion);
        SharedPreferences.Editor editor = prefs.edit(); editor.putString("registration_id", regid); editor.putInt("appVersion", appVersion);
        // commit blocks until the values are written, on this background thread.
        editor.commit();
    }
    private void sendRegistrationIdToBackend() {
        String serviceUrl = globalData[0].toString();
        String userId = globalData[1].toString();
        String token = globalData[2].toString();
        String version = globalData[3].toString();
        String languageCode = globalData[4].toString();
        String praserUuid = globalData[5].toString();
        String appId = globalData[6].toString();
        String companyId = globalData[7].toString();
        String iCompanyId = globalData[8].toString();
        Log.v("Reg ID : ", regid + " :: " + globalData[0].toString());
        //SOAP
        String soapMethodName = "SetDeviceToken";
        String soapNameSpace = "http://tempuri.org/";
        String soapAction = soapNameSpace + soapMethodName;
        String soapUrl = serviceUrl + "?op=" + soapMethodName;
        //date time
        Calendar cal = Calendar.getInstance();
        Date currentLocalTime = cal.getTime();
        DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        date.setTimeZone(TimeZone.getDefault());
        String currentDateTime = date.format(currentLocalTime);
        String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                "  <soap:Body>\n" +
                "    <SetDeviceToken xmlns=\"http://tempuri.org/\">\n" +
                "      <request>\n" +
                "        <appID>" + appId + "</appID>\n" +
                "        <userID>" + userId + "</userID>\n" +
                "        <token>" + token + "</token>\n" +
                "        <version>" + version + "</version>\n" +
                "        <langCode>" + languageCode + "</langCode>\n" +
                "        <deviceType>2</deviceType>\n" +
                "        <deviceToken>" + regid + "</deviceToken>\n" +
                "        <bundleID>" + praserUuid + "</bundleID>\n" +
                "        <companyID>" + companyId + "</companyID>\n" +
                "        <iCompanyID>" + iCompanyId + "</iCompanyID>\n" +
                "        <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                "      </request>\n" +
                "    </SetDeviceToken>\n" +
                "  </soap:Body>\n" +
                "</soap:Envelope>";
        //SOAP
        Soap soap = new Soap();
        // Posted to the service URL as given, with the SetDeviceToken action string.
        String responseXml = soap.GetSoap(serviceUrl, soapAction, soapRequest);
        // Both a null reference and the literal text Null count as no reply.
        if (responseXml != null && !responseXml.equals("Null")) {
            XmlParser xmlParser = new XmlParser();
            Document xmlDocument = xmlParser.getDomElement(responseXml);//faultstring
            // Returns early when the XML did not parse, or when it has no faultstring and lacks
            // messageID or message; past this point either a faultstring or both of messageID and
            // message exist.
            if (xmlDocument == null || (xmlDocument.getElementsByTagName("faultstring").item(0) == null
                    && (xmlDocument.getElementsByTagName("messageID").item(0) == null || xmlDocument.getElementsByTagName("message").item(0) == null))) {
                return;
            }
            // Without a faultstring, the check above guarantees that messageID and message are
            // present, so item(0) is non-null here.
            if (xmlDocument.getElementsByTagName("faultstring").item(0) == null) {
                //Soap call success -
                //MessageID
                NodeList messageID_ = xmlDocument.getElementsByTagName("messageID");
                String messageID = messageID_.item(0).getTextContent();
                //Message
                NodeList message_ = xmlDocument.getElementsByTagName("message");
                String message = message_.item(0).getTextContent();
                //Request process success
                if (messageID.equals("0")) {
                }
            }
        }
    }
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        // result is the registration id text or the IOException message built in doInBackground.
        Log.v(TAG, result);
    }
}

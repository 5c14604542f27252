/*
 * Runs the login flow: each start or new intent restores the service URL and language from
 * preferences, sends the user to country choice or language download when those are missing, then
 * relabels the form and tries an automatic login from the saved credentials. Every login, whether
 * typed, guest or automatic, runs getLoginXml, which posts a LoginUser SOAP request off the UI
 * thread, copies the returned user into the shared Global object, may save the credentials, then
 * fetches the tab permissions before opening MainMenuTab. The flags autoLogin, guestLogin and
 * passwordCrypted are set before each task starts and are read by it, so they must be set first.
 */
package com.zenlavik.tedxand;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenlavik.tedxand.ForgotPassword.ForgotPassword;
import com.zenlavik.tedxand.LanguageDownload.LanguageDownload;
import com.zenlavik.tedxand.country.ChooseCountry;
import com.zenlavik.tedxand.serviceUrlSecret.ServiceUrlMain;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * The login screen and the root of the back stack. SplashScreen starts it; screens that lose the
 * session, log out or change settings return to it with CLEAR_TOP|SINGLE_TOP. It restores the saved
 * service URL, country and language, logs in by itself from the saved userData, and opens
 * MainMenuTab after a login.
 */
public class LoginActivity extends Activity {

    /**
     * Sent as the user name for a guest login, together with an empty password that is never
     * hashed.
     */
    static final String GUEST_EMAIL = "guest@demo.example";

    Global global;
    /**
     * Screen texts keyed like "h.Email"; loadLangValues fills it, and getFieldValue reads it, so
     * it has to be loaded before any text lookup.
     */
    HashMap<String, String> languageFields;
    ProgressDialog progressDialog;

    /**
     * True while the password field holds the already hashed value restored from userData, so
     * doInBackground sends it unchanged instead of hashing it again.
     */
    private boolean passwordCrypted = false;
    /**
     * Set only for a login started by checkUserDatabase; it stops the task from saving credentials
     * that were just read from storage.
     */
    private boolean autoLogin = false;
    /**
     * Makes the task send GUEST_EMAIL with an empty password and skip saving.
     */
    private boolean guestLogin = false;
    /**
     * True when the starting intent carried "getIdExtra"; handed to MainMenuTab once, then
     * cleared.
     */
    private boolean notificationListShow = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);

        // Created once and reused for every login; it is not cancelable, so the user cannot act
        // while a request runs.
        progressDialog = new ProgressDialog(LoginActivity.this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        global = (Global) getApplicationContext();
        global.loginScreenCreated = true;
        // The device id is read from ANDROID_ID and kept in Global before any login request is
        // built.
        global.setDeviceId(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

        final EditText userName = (EditText) findViewById(R.id.userName);
        final EditText userPass = (EditText) findViewById(R.id.userPass);

        ImageView imageViewLogo = (ImageView) findViewById(R.id.imageViewLogo);
        // The layout's own logo stays unless Global supplies one.
        if (global.getAppLogo() != null) {
            imageViewLogo.setImageDrawable(global.getAppLogo());
        }
        // The hidden service URL screen opens on a long press of the logo.
        imageViewLogo.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                startActivity(new Intent(LoginActivity.this, ServiceUrlMain.class));
                return true;
            }
        });

        ((Button) findViewById(R.id.buttonLogin)).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Clears flags left by an earlier automatic or guest login so this counts as a
                // typed login that may be saved.
                autoLogin = false;
                guestLogin = false;
                // Both fields must be non-empty; a single space still counts as text here,
                // although spaces are stripped from the user name when it is sent.
                if (!(userName.getText().toString().equals("") || userPass.getText().toString().equals(""))) {
                    global.setUserTypeId(1);
                    new getLoginXml().execute();
                } else {
                    showAlert(getString(R.string.textErrorUserOrPassEmpty));
                }
            }
        });
        ((Button) findViewById(R.id.buttonGuest)).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                autoLogin = false;
                // No field check is needed: the task substitutes GUEST_EMAIL and an empty
                // password.
                guestLogin = true;
                global.setUserTypeId(1);
                new getLoginXml().execute();
            }
        });
        ((Button) findViewById(R.id.buttonRegister)).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Request code 1 is shared with ForgotPassword; an OK result from either reloads
                // the texts and retries the saved-credentials login in onActivityResult.
                startActivityForResult(new Intent(LoginActivity.this, Register.class), 1);
            }
        });
        ((Button) findViewById(R.id.buttonForgotPassword)).setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(LoginActivity.this, ForgotPassword.class), 1);
            }
        });
        // Any focus change on the password field, gained or lost, clears passwordCrypted so that
        // whatever is then typed gets hashed; the restored value is sent unchanged only if the
        // field is never focused.
        userPass.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                passwordCrypted = false;
            }
        });

        // startUp runs here on creation and again from onNewIntent when another screen brings this
        // instance back.
        startUp(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, which onActivityResult passes back to
        // startUp after a country is chosen.
        setIntent(intent);
        ((EditText) findViewById(R.id.userPass)).setText("");
        startUp(intent);
    }

    /** Restores the settings, then asks for country and language when missing, then logs in. */
    private void startUp(Intent intent) {
        // Only the extra's presence matters, not its value.
        notificationListShow = intent.getStringExtra("getIdExtra") != null;

        SharedPreferences urlSettings = getSharedPreferences("urlSettings", MODE_PRIVATE);
        // An empty saved URL leaves Global's current service URL as it is; the same holds for the
        // language code below.
        if (!urlSettings.getString("serviceUrl", "").equals("")) {
            global.setServiceUrl(urlSettings.getString("serviceUrl", ""));
        }
        SharedPreferences userSettings = getSharedPreferences("userSettings", MODE_PRIVATE);
        if (!userSettings.getString("languageCodeSel", "").equals("")) {
            global.setLanguageCode(userSettings.getString("languageCodeSel", ""));
        }
        // Order matters: a country is asked for first (countryId 0 means none), then language
        // texts when either saved version is still "0" or absent, and only then the login. Each
        // child screen reports back to onActivityResult with request code 2 or 3.
        if (userSettings.getInt("countryId", 0) == 0) {
            startActivityForResult(new Intent(LoginActivity.this, ChooseCountry.class), 2);
        } else if (userSettings.getString("langFieldVersion", "0").equals("0")
                || userSettings.getString("langFieldiVersion", "0").equals("0")) {
            startActivityForResult(new Intent(LoginActivity.this, LanguageDownload.class), 3);
        } else {
            loadLangValues();
            checkUserDatabase();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Country screen: RESULT_OK runs startUp again with the current intent, which may now go
        // on to the language download; any other result closes the login screen.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                startUp(getIntent());
            } else {
                finish();
            }
        } else if (requestCode == 3 || (requestCode == 1 && resultCode == RESULT_OK)) {
            loadLangValues();
            checkUserDatabase();
        }
    }

    /**
     * Returns the translated text for key f, or the key itself when there is none; for example, a
     * missing "b.Guest" shows the text b.Guest on the button.
     */
    private String getFieldValue(String f) {
        String ret = f;
        if (languageFields.get(f) != null) {
            ret = languageFields.get(f);
        }
        return ret;
    }

    private void loadLangValues() {
        languageFields = global.getLanguageValues(1);
        ((EditText) findViewById(R.id.userName)).setHint(getFieldValue("h.Email"));
        ((EditText) findViewById(R.id.userPass)).setHint(getFieldValue("h.Password"));
        ((CheckBox) findViewById(R.id.userRemember)).setText(getFieldValue("t.Remember"));
        ((Button) findViewById(R.id.buttonLogin)).setText(getFieldValue("b.Login"));
        ((Button) findViewById(R.id.buttonGuest)).setText(getFieldValue("b.Guest"));
        ((Button) findViewById(R.id.buttonRegister)).setText(getFieldValue("b.Reg"));
        ((Button) findViewById(R.id.buttonForgotPassword)).setText(getFieldValue("b.ForgotPass"));
    }

    /** Fills the form from the saved "email:md5md5pass" and logs in when a password is saved. */
    private void checkUserDatabase() {
        SQLiteDatabase sqLiteDB = openOrCreateDatabase("zenlavik.sqlite", 0, null);
        Cursor queryUserData = sqLiteDB.rawQuery("SELECT parameterValue, parameterType FROM parameter WHERE parameterName = 'userData' ", null);
        // Only the first matching row is used; with no row the form stays as it is and no login
        // starts.
        if (queryUserData.moveToFirst()) {
            String[] userData = queryUserData.getString(0).split(":", -1);
            ((EditText) findViewById(R.id.userName)).setText(userData[0]);
            ((EditText) findViewById(R.id.userPass)).setText(userData[1]);
            // An empty saved password only fills in the e-mail; a saved one starts a login that
            // sends it exactly as stored, because passwordCrypted is true.
            if (!userData[1].equals("")) {
                autoLogin = true;
                guestLogin = false;
                passwordCrypted = true;
                global.setUserTypeId(1);
                new getLoginXml().execute();
            }
        }
        // Closed right after the task is started; the task opens its own connection if it needs to
        // save.
        queryUserData.close();
        sqLiteDB.close();
    }

    /**
     * Dismisses the progress dialog and shows a one-button alert; both steps are posted to the UI
     * thread, so it can be called from any thread, and the dismiss is queued ahead of the alert.
     */
    public void showAlert(final String message) {
        progressDialogDismiss();
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(LoginActivity.this)
                        .setTitle(getString(R.string.app_name))
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.textOk), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }).create().show();
            }
        });
    }

    private void progressDialogDismiss() {
        runOnUiThread(new Runnable() {
            public void run() {
                // The isShowing check makes a call with no dialog up do nothing.
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * Local time with milliseconds and no zone offset; Locale.US keeps the digits ASCII whatever
     * the device language. LoginUser also sends the zone id separately in TZ.
     */
    private static String currentDateTime() {
        DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        date.setTimeZone(TimeZone.getDefault());
        return date.format(Calendar.getInstance().getTime());
    }

    /** LoginUser as LoginActivity2 sends it, then GetCompanyMenuPermissionTypes for the tabs. */
    class getLoginXml extends AsyncTask<Object, Void, String> {
        /**
         * The user name and password are read from the form in onPreExecute on the UI thread,
         * because doInBackground must not touch views; message holds the text showAlert shows on
         * failure.
         */
        String userNameText, userPassText, message;
        boolean remember;
        /**
         * True only after the user data has been copied into Global; onPostExecute opens
         * MainMenuTab only then.
         */
        boolean loginStatus = false;
        /**
         * Set when the service answers messageID 105; onPostExecute then opens Register instead of
         * an alert.
         */
        boolean register = false;
        /**
         * Tab rows filled by loadMenuPermissions; it stays empty if that call fails and is passed
         * to MainMenuTab as it is.
         */
        ArrayList<HashMap<String, String>> menuPermissions = new ArrayList<HashMap<String, String>>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            userNameText = guestLogin ? GUEST_EMAIL : ((EditText) findViewById(R.id.userName)).getText().toString();
            userPassText = guestLogin ? "" : ((EditText) findViewById(R.id.userPass)).getText().toString();
            // Saving applies only to a typed login with the box checked: an automatic login
            // already came from saved data, and a guest has nothing to save.
            remember = ((CheckBox) findViewById(R.id.userRemember)).isChecked() && !autoLogin && !guestLogin;
            progressDialog.setMessage(getFieldValue("t.PleaseWait"));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(Object... params) {
            String serviceUrl = global.getServiceUrl();
            // Register.md5 is applied twice unless the value is the stored, already hashed one or
            // this is a guest login; a typed password p is sent as md5(md5(p)), while a restored
            // one is sent unchanged.
            String userPassA = userPassText;
            if (!passwordCrypted && !guestLogin) {
                userPassA = Register.md5(Register.md5(userPassText));
            }
            // With no stored icon version, 0 is sent in iconVersion.
            String basketListIconVer = global.getParameter("basketListIconVer");
            int countryId = getSharedPreferences("userSettings", MODE_PRIVATE).getInt("countryId", 0);

            // Only the user name is escaped, after its spaces are removed; every other value is
            // inserted as it is.
            String xmlSend = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <LoginUser xmlns=\"http://tempuri.org/\">\n" +
                    "      <request>\n" +
                    "        <appID>" + global.getApplicationId() + "</appID>\n" +
                    "        <userName>" + TextUtils.htmlEncode(userNameText.replace(" ", "")) + "</userName>\n" +
                    "        <password>" + userPassA + "</password>\n" +
                    "        <deviceType>2</deviceType>\n" +
                    "        <deviceToken></deviceToken>\n" +
                    "        <version>" + global.getVersion() + "</version>\n" +
                    "        <langCode>" + global.getLanguageCode() + "</langCode>\n" +
                    "        <deviceID>" + global.getDeviceId_2() + "</deviceID>\n" +
                    "        <countryID>" + countryId + "</countryID>\n" +
                    "        <companyID>" + global.getCompanyIdA() + "</companyID>\n" +
                    "        <iCompanyID>" + global.getCompanyIdB() + "</iCompanyID>\n" +
                    "        <tranDateTime>" + currentDateTime() + "</tranDateTime>\n" +
                    "        <userType>" + global.getUserTypeId() + "</userType>\n" +
                    "        <iconVersion>" + (basketListIconVer == null ? "0" : basketListIconVer) + "</iconVersion>\n" +
                    "        <userInfo>\n<name></name>\n<surname></surname>\n<GSM></GSM>\n<facebookID>0</facebookID>\n</userInfo>\n" +
                    "        <TZ>" + TimeZone.getDefault().getID() + "</TZ>\n" +
                    "      </request>\n" +
                    "    </LoginUser>\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";

            String XML = new Soap().GetSoap(serviceUrl, "http://tempuri.org/LoginUser", xmlSend);
            // A null result or the text "Null" means no answer, so the task returns "Null" with
            // the service-down message.
            if (XML == null || XML.equals("Null")) {
                message = getString(R.string.textErrorServiceDown);
                return "Null";
            }
            XmlParser xmlP = new XmlParser();
            Document doc = xmlP.getDomElement(XML);
            // A parsed reply must hold either a faultstring or both messageID and message;
            // anything else is also treated as the service being down.
            if (doc == null || (doc.getElementsByTagName("faultstring").item(0) == null && (doc.getElementsByTagName("messageID").item(0) == null || doc.getElementsByTagName("message").item(0) == null))) {
                message = getString(R.string.textErrorServiceDown);
                return "Null";
            }
            // A SOAP fault's text is shown to the user as it is.
            if (doc.getElementsByTagName("faultstring").item(0) != null) {
                message = doc.getElementsByTagName("faultstring").item(0).getTextContent();
                return "Fault";
            }
            String messageID = doc.getElementsByTagName("messageID").item(0).getTextContent();
            message = doc.getElementsByTagName("message").item(0).getTextContent();
            // 105 leads to registration, any other non-zero id fails with the server's message,
            // and only 0 goes on to read the user.
            if (messageID.equals("105")) {
                register = true;
                return messageID;
            } else if (!messageID.equals("0")) {
                return messageID;
            }

            // On success the user element supplies the profile and userToken supplies the session
            // token; both are copied into Global for later requests.
            Element user1 = (Element) doc.getElementsByTagName("user").item(0);
            Element user2 = (Element) doc.getElementsByTagName("userToken").item(0);
            String email = xmlP.getValue(user1, "email");
            global.setLoginToken(xmlP.getValue(user2, "token"));
            global.setLoginUsername(xmlP.getValue(user1, "userName"));
            // Global keeps the password in the form that was sent, which is hashed unless this is
            // a guest login.
            global.setLoginPassword(userPassA);
            global.setLoginId(xmlP.getValue(user1, "userID"));
            global.setLoginEmail(email);
            global.setLoginName(xmlP.getValue(user1, "name"));
            global.setLoginSurname(xmlP.getValue(user1, "lastName"));
            global.setLoginPhoneMobile(xmlP.getValue(user1, "gsm"));
            global.setLoginImageURL(xmlP.getValue(user1, "imageURL"));
            global.setCompanyName(xmlP.getValue(user1, "companyName"));
            NodeList cartID_ = doc.getElementsByTagName("cartID");
            NodeList badgeCount_ = doc.getElementsByTagName("badgeCount");
            NodeList imagePath_ = doc.getElementsByTagName("imagePath");
            // cartID, badgeCount and imagePath are optional: missing ones give 0, 0 and an empty
            // path.
            global.setServerBasketId(cartID_.getLength() > 0 ? Integer.valueOf(cartID_.item(0).getTextContent()) : 0);
            global.setServerBasketBadge(badgeCount_.getLength() > 0 ? Integer.valueOf(badgeCount_.item(0).getTextContent()) : 0);
            global.setServerImagePath(imagePath_.getLength() > 0 ? imagePath_.item(0).getTextContent() : "");
            // The user type becomes 7 only for one fixed admin e-mail and 1 for every other login;
            // the menu request below sends this value.
            global.setUserTypeId(email.equals("admin@mail.example") ? 7 : 1);

            // activeTabID defaults to "0" when absent; loadMenuPermissions may still replace it
            // with the JSON value.
            String activeTabID = "0";
            if (doc.getElementsByTagName("activeTabID").getLength() > 0) {
                activeTabID = doc.getElementsByTagName("activeTabID").item(0).getTextContent();
            }
            global.setMenuTab_activeTabID(activeTabID);
            // Each flag stores true when its element is missing or holds 1, and false for any
            // other number; for example, a missing topBasketActive stores true and a value of 0
            // stores false.
            for (String key : new String[]{"topBasketActive", "topNotificationActive", "topCompanySearchActive", "showBarcodeInLandscape"}) {
                NodeList flag = doc.getElementsByTagName(key);
                global.getMenuNavIcons().put(key, flag.getLength() == 0 || Integer.valueOf(flag.item(0).getTextContent()).equals(1));
            }

            // Replaces any earlier userData row with "email:password", using the e-mail returned
            // by the server and the password as sent; checkUserDatabase reads it back on the next
            // start.
            if (remember) {
                SQLiteDatabase sqLiteDB = openOrCreateDatabase("zenlavik.sqlite", 0, null);
                sqLiteDB.execSQL("DELETE FROM parameter WHERE parameterName = 'userData' ");
                sqLiteDB.execSQL("INSERT INTO parameter ( parameterName, parameterValue, parameterType ) VALUES ( 'userData', ?, 'String' ) ", new Object[]{email + ":" + userPassA});
                sqLiteDB.close();
            }
            // loginStatus is set before the menu request, so a failed menu request still counts as
            // a login and MainMenuTab opens with an empty tab list.
            loginStatus = true;
            loadMenuPermissions(serviceUrl);
            return messageID;
        }

        /** The company's tabs for MainMenuTab, read as MainMenuTab reads them on a reload. */
        private void loadMenuPermissions(String serviceUrl) {
            // Needs the user id and token that LoginUser just stored in Global, so it can only run
            // after a successful login.
            String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <GetCompanyMenuPermissionTypes xmlns=\"http://tempuri.org/\">\n" +
                    "      <request>\n" +
                    "       <publics>" +
                    "        <userID>" + global.getLoginId() + "</userID>\n" +
                    "        <token>" + global.getLoginToken() + "</token>\n" +
                    "        <version>" + global.getVersion() + "</version>\n" +
                    "        <langCode>" + global.getLanguageCode() + "</langCode>\n" +
                    "        <companyID>" + global.getCompanyIdA() + "</companyID>\n" +
                    "        <iCompanyID>" + global.getCompanyIdB() + "</iCompanyID>\n" +
                    "        <userType>" + global.getUserTypeId() + "</userType>\n" +
                    "        <tranDateTime>" + currentDateTime() + "</tranDateTime>\n" +
                    "        <appID>" + global.getApplicationId() + "</appID>\n" +
                    "        <deviceTypeID>2</deviceTypeID>\n" +
                    "       </publics>\n" +
                    "      </request>\n" +
                    "    </GetCompanyMenuPermissionTypes>\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";
            // Sent to the JSON variant of the service: ".asmx" in the URL becomes "Json.asmx", so
            // a path ending in Service.asmx becomes ServiceJson.asmx.
            String response = new Soap().GetSoap(serviceUrl.replace(".asmx", "Json.asmx"), "http://tempuri.org/GetCompanyMenuPermissionTypes", soapRequest);
            // Any exception while reading the reply is caught and logged; the rows collected
            // before it stay in menuPermissions.
            try {
                JSONObject responseJSON = new JSONObject(response);
                // A non-zero messageID leaves the list empty.
                if (responseJSON.getJSONObject("returnCode").getInt("messageID") != 0) {
                    return;
                }
                JSONArray types = responseJSON.getJSONArray("menuPermissionTypes");
                String[] keys = {"ID", "name", "sortID", "tabID", "imageURL", "imageURLX2", "imageURLX3", "inputTypeID", "tabBackgroundColor", "actionTypeID", "tabBackgroundImageURL", "locationRequestType"};
                // Each type becomes a map holding only those listed keys whose values are present
                // and not null; all other fields are dropped.
                for (int i = 0; i < types.length(); i++) {
                    HashMap<String, String> row = new HashMap<String, String>();
                    for (String key : keys) {
                        if (!types.getJSONObject(i).isNull(key)) {
                            row.put(key, types.getJSONObject(i).getString(key));
                        }
                    }
                    menuPermissions.add(row);
                }
                // A JSON activeTabID replaces the one taken from the LoginUser reply.
                if (!responseJSON.isNull("activeTabID")) {
                    global.setMenuTab_activeTabID(responseJSON.getString("activeTabID"));
                }
            } catch (Exception e) {
                Log.v("MenuPermissions", String.valueOf(e.getMessage()));
            }
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialogDismiss();
            // There are three outcomes: a login opens MainMenuTab, code 105 opens Register with
            // request code 1, and anything else shows the message.
            if (loginStatus) {
                ((EditText) findViewById(R.id.userPass)).setText("");
                Intent intent = new Intent(LoginActivity.this, MainMenuTab.class);
                intent.putExtra("menuPermissions", menuPermissions);
                // "1" asks MainMenuTab to load the basket icons because no icon version is stored
                // yet.
                intent.putExtra("basketListIconLoad", global.getParameter("basketListIconVer") == null ? "1" : "0");
                intent.putExtra("notificationListShow", notificationListShow);
                // Cleared so a later login from this same screen does not open the notification
                // list again unless a new intent asks for it.
                notificationListShow = false;
                startActivity(intent);
            } else if (register) {
                Intent intent = new Intent(LoginActivity.this, Register.class);
                // Register receives the password as typed, not hashed.
                intent.putExtra("loginEmail", userNameText);
                intent.putExtra("loginPassword", userPassText);
                startActivityForResult(intent, 1);
            } else {
                showAlert(message);
            }
        }
    }
}

/*
 * Runs a login screen against a SOAP LoginUser service. A login can start from typed credentials,
 * from credentials remembered in the local SQLite parameter table, or from an email returned by a
 * Facebook Graph "me" request. Each path starts the inner AsyncTask getLoginXml. The task reads
 * the form, builds the envelope, posts it through Soap and parses the reply with XmlParser. On
 * messageID "0" it copies user, basket and menu data into the shared Global application object,
 * may store the credentials, broadcasts a tab reload and finishes. The flags passwordCrypted and
 * autoLogin are shared by the password watcher, the Facebook and database paths and the task; they
 * decide whether the password is hashed before sending and whether credentials are saved.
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
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenlavik.tedxand.ForgotPassword.ForgotPassword;
import com.zenlavik.tedxand.Notification.NotificationRequest;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LoginActivity2 extends Activity {

    /**
     * The application object, cast once in onCreate. Login settings are read from it and login
     * results are written back to it.
     */
    Global global;
    /**
     * Label table for language 1, read only through getFieldValue.
     */
    HashMap<String, String> languageFields;
    ArrayList<Map<String, String>> countryList;
    /**
     * Receives activity results forwarded from onActivityResult, so that the Facebook LoginButton
     * callback registered in onCreate gets called.
     */
    CallbackManager callbackManager;
    LoginButton buttonFacebookLogin;
    ProgressDialog progressDialog;
    /**
     * Holds id, email, first name, last name and gender, in that index order, from the Graph
     * response. It is reset to null on every onResume. While it is non-null, getLoginXml sends the
     * names and id in userInfo, uses the email as username and sends an empty password.
     */
    String[] facebookData;

    /**
     * True when the password field already holds a hashed value loaded from the database, so
     * getLoginXml sends it unchanged. Any edit of the field clears it, so typed text gets hashed.
     */
    private boolean passwordCrypted = false;
    /**
     * Set by the Facebook and database paths and cleared by a manual Login click or a password
     * edit. While true, a successful login does not overwrite the stored userData row.
     */
    private boolean autoLogin = false;

    /**
     * Starts from the countryId stored in userSettings (0 when absent) and is sent as countryID in
     * every login request.
     */
    private int selectedCountryId = 0;

    /**
     * Wires up the screen. It sets up the progress dialog and device id, registers the Facebook
     * button and the four button handlers, applies a stored service URL and loads the stored
     * country id. Automatic logins are started later, from onResume and onActivityResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialised before setContentView because the layout contains a Facebook
        // LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.login_activity_2);

        // One non-cancelable dialog is shared by progressDialogShow and progressDialogDismiss. Its
        // message is set each time it is shown.
        progressDialog = new ProgressDialog(LoginActivity2.this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        global = (Global) getApplicationContext();
        languageFields = ((Global) this.getApplicationContext()).getLanguageValues(1);

        // allow network calls on the main thread
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The platform ANDROID_ID is stored in Global as the device id.
        String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        ((Global) this.getApplicationContext()).setDeviceId(android_id);

        final EditText userName = (EditText) findViewById(R.id.userName);
        final EditText userPass = (EditText) findViewById(R.id.userPass);
        final CheckBox userRemember = (CheckBox) findViewById(R.id.userRemember);

        final Spinner spinnerCountry = (Spinner) findViewById(R.id.spinnerCountry);

        ImageView imageViewLogo = (ImageView) findViewById(R.id.imageViewLogo);
        if (global.getAppLogo() != null) {
            imageViewLogo.setImageDrawable(global.getAppLogo());
        }

        // Start Facebook Login
        callbackManager = CallbackManager.Factory.create();
        buttonFacebookLogin = (LoginButton) findViewById(R.id.buttonFacebookLogin);
        // The email permission matters because onResume logs the user out of Facebook again when
        // the Graph response has no email.
        buttonFacebookLogin.setReadPermissions(Arrays.asList("public_profile", "email"));
        buttonFacebookLogin.setText("Facebook ile ba\u011flan");

        // A successful Facebook login is only logged here. The login request itself is started in
        // onResume once a valid access token exists.
        buttonFacebookLogin.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.v("FB", "OK");
            }

            @Override
            public void onCancel() {
                Log.v("FB", "Cancel");
            }

            @Override
            public void onError(final FacebookException e) {
                // Each error message is appended, after a newline, to the text already kept in
                // Global's facebookException.
                Log.v("Exception", e.getMessage().toString());
                LoginActivity2.this.runOnUiThread(new Runnable() {
                    public void run() {
                        String fbException = global.getFacebookException() + "\n" + e.getMessage().toString();
                        global.setFacebookException(fbException);
                    }
                });

            }
        });

        final Button buttonLogin  = (Button) findViewById(R.id.buttonLogin);
        final Button buttonRegister  = (Button) findViewById(R.id.buttonRegister);
        final Button buttonForgotPassword  = (Button) findViewById(R.id.buttonForgotPassword);
        final Button buttonClose  = (Button) findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // A non-empty serviceUrl saved in preferences replaces Global's service URL before any
        // request is built. An empty or missing value keeps the current one.
        SharedPreferences urlSettings = getSharedPreferences("urlSettings", MODE_PRIVATE);
        if (!urlSettings.getString("serviceUrl", "").equals("")) {
            ((Global) this.getApplicationContext()).setServiceUrl(urlSettings.getString("serviceUrl", ""));
        }

        // load country values from shared preferences
        SharedPreferences userSettings = getSharedPreferences("userSettings", MODE_PRIVATE);
        int userCountryId = userSettings.getInt("countryId", 0);
        selectedCountryId = userCountryId;

        // Any change to the password text resets both flags. A password the user types is then
        // hashed before sending, and is eligible for saving.
        userPass.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                passwordCrypted = false;
                autoLogin = false;
            }
        });

        // Both fields must be non-empty. The user type is then set to 1 and the task started;
        // otherwise a localized error alert is shown.
        buttonLogin.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                autoLogin = false;
                if (!(userName.getText().toString().equals("") || userPass.getText().toString().equals(""))) {
                    ((Global) getApplicationContext()).setUserTypeId(1);
                    new getLoginXml(LoginActivity2.this).execute();
                } else {
                    showAlert(getString(R.string.textErrorUserOrPassEmpty));
                }
            }
        });
        // Register and ForgotPassword both use request code 1. A RESULT_OK from either makes
        // onActivityResult run checkUserDatabase.
        buttonRegister.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity2.this, Register.class);
                startActivityForResult(intent, 1);
            }
        });
        buttonForgotPassword.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity2.this, ForgotPassword.class);
                startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * Each resume clears facebookData. If a current, unexpired access token exists, it fires an
     * asynchronous Graph request whose callback fills the form and starts the login.
     * loadLangValues runs right away, without waiting for that reply.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // facebook login
        facebookData = null;
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            if (!accessToken.isExpired()) {
                GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(), new GraphRequest.GraphJSONObjectCallback() {

                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        // A response that carries an error is dropped with no message and no
                        // login.
                        if (response.getError() == null) {
                            // Check if email field is present
                            if (object.optString("email") != null) {
                                if (!object.optString("email").equals("")) {
                                    String id = object.optString("id");
                                    String email = object.optString("email");
                                    String name = object.optString("first_name");
                                    String lastname = object.optString("last_name");
                                    String gender = object.optString("gender");

                                    // getLoginXml reads indexes 0 to 3 of this array, so their
                                    // order must stay as built here.
                                    facebookData = new String[]{id, email, name, lastname, gender};
                                    autoLogin = true;

                                    // The form is filled so the task can read it. Remember is
                                    // checked and the username set to the Facebook email.
                                    final EditText userName = (EditText) findViewById(R.id.userName);
                                    final EditText userPass = (EditText) findViewById(R.id.userPass);
                                    final CheckBox userRemember = (CheckBox) findViewById(R.id.userRemember);

                                    userRemember.setChecked(true);
                                    userName.setText(email);
                                    userPass.setText("");

                                    new getLoginXml(LoginActivity2.this).execute();
                                } else {
                                    // Shows the localized message, or the key itself if no
                                    // translation exists. The Facebook session is then ended, so
                                    // the next resume does not retry with the same token.
                                    showAlert(getFieldValue("m.FacebookEmailConfirmationRequired"));
                                    LoginManager.getInstance().logOut();
                                }
                            } else {
                                showAlert(getFieldValue("m.FacebookEmailConfirmationRequired"));
                                LoginManager.getInstance().logOut();
                            }
                        }
                    }
                });

                Bundle parameters = new Bundle();
                // Limits the Graph response to the five fields read in the callback.
                parameters.putString("fields", "id,email,first_name,last_name,gender");
                request.setParameters(parameters);
                request.executeAsync();
            }
        }

        loadLangValues();
    }

    /**
     * Returns the translation for key f, or f itself when the table has no entry. For example, a
     * missing "b.Login" makes the button read "b.Login".
     */
    private String getFieldValue(String f) {
        String ret = f;
        if (languageFields.get(f) != null) {
            ret = languageFields.get(f);
        }
        return ret;
    }

    /**
     * Runs on every resume. It replaces the hints and button labels, including the Facebook button
     * text set in onCreate, with values from the language table.
     */
    private void loadLangValues() {

        EditText eT_1 = (EditText) findViewById(R.id.userName);
        EditText eT_2 = (EditText) findViewById(R.id.userPass);
        CheckBox cB_1 = (CheckBox) findViewById(R.id.userRemember);

        Button b_1 = (Button) findViewById(R.id.buttonLogin);
        Button b_2 = (Button) findViewById(R.id.buttonRegister);
        Button b_3 = (Button) findViewById(R.id.buttonForgotPassword);
        Button b_4 = (Button) findViewById(R.id.buttonClose);

        eT_1.setHint(getFieldValue("h.Email"));
        eT_2.setHint(getFieldValue("h.Password"));
        cB_1.setText(getFieldValue("t.Remember"));

        b_1.setText(getFieldValue("b.Login"));
        b_2.setText(getFieldValue("b.Reg"));
        b_3.setText(getFieldValue("b.ForgotPass"));
        b_4.setText(getFieldValue("b.Close"));
        // Facebook Login button
        buttonFacebookLogin.setText(getFieldValue("b.LoginFb"));
    }

    /**
     * Only the password is cleared; the username stays in the field. onPostExecute calls this
     * after a successful login.
     */
    private void clearLoginForm() {
        EditText userName = (EditText) findViewById(R.id.userName);
        EditText userPass = (EditText) findViewById(R.id.userPass);
        userPass.setText("");
    }

    /**
     * Reads the userData row that getLoginXml stores as "email:passwordHash" and puts both parts
     * into the form.
     */
    private void checkUserDatabase() {
        final EditText userName = (EditText) findViewById(R.id.userName);
        final EditText userPass = (EditText) findViewById(R.id.userPass);

        SQLiteDatabase sqLiteDB = openOrCreateDatabase("zenlavik.sqlite", 0, null);

        // Userdata exist?
        Cursor queryUserData = sqLiteDB.rawQuery("SELECT parameterValue, parameterType FROM parameter WHERE parameterName = 'userData' ", null);
        // With no stored row nothing changes and no login starts.
        if ( queryUserData.getCount() > 0 )
        {
            queryUserData.moveToFirst();
            // The limit -1 keeps a trailing empty part. For example, "a@b:" splits to ["a@b", ""],
            // so userData[1] is an empty password rather than missing.
            String[] userData = queryUserData.getString(0).split(":", -1);
            String userNameAA = userData[0];
            String userPassAA = userData[1];
            userName.setText(userNameAA);
            // This setText runs the password watcher, which clears both flags. The flags are
            // therefore set after it, or the stored hash would be hashed again.
            userPass.setText(userPassAA);

            // If either part is non-empty, the form is marked as loaded from storage. A login
            // request starts only when the password part is non-empty; for "a@b:" the fields are
            // filled but no request is sent.
            if (!(userNameAA == null || userNameAA.equals("")) || !(userPassAA == null || userPassAA.equals(""))) {
                autoLogin = true;
                passwordCrypted = true;
                ((Global) this.getApplicationContext()).setUserTypeId(1);
                if (userPassAA != null && !userPassAA.equals("")) {
                    new getLoginXml(LoginActivity2.this).execute();
                }
            }
        }
        queryUserData.close();
        sqLiteDB.close();
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset: 32
     * characters, or "" if MD5 is unavailable. getLoginXml applies it twice, hashing the hex text
     * of the first digest.
     */
    public final static String md5(final String s) {
        final String MD5 = "MD5";
        String hash = "";
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns the signed byte into 0..255 first. For example, byte -1
                // becomes 255 and gives "ff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads to two digits. For example, byte 0x0A gives "a", which becomes "0a".
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            hash = hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return hash;
    }

    /**
     * Can be called from the background task because both the dismissal and the toast are posted
     * to the UI thread.
     */
    private void showToastMessageAsyncTask(final String message) {

        progressDialogDismiss();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(LoginActivity2.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Dismisses the progress dialog first, so the alert is not left behind the non-cancelable
     * progress dialog. It then posts a non-cancelable dialog titled with the app name and a single
     * OK button.
     */
    public void showAlert(final String message) {
        progressDialogDismiss();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LoginActivity2.this);
                alertDialogBuilder.setTitle(getString(R.string.app_name));
                alertDialogBuilder.setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.textOk), new DialogInterface.OnClickListener() {
                            public void onClick ( DialogInterface dialog , int id ) {
                                dialog.cancel();
                            }
                        })
                        ;
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Builds a two-entry map with the keys countryId and countryName.
     */
    private HashMap<String, String> countryData(String countryId, String countryName) {
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("countryId", countryId);
        item.put("countryName", countryName);
        return item;
    }


    /**
     * The Facebook callback manager gets every result first, whatever the request code. A
     * RESULT_OK for code 1 reloads stored credentials. A RESULT_OK for code 2 retries the login
     * with what the form holds, if both fields are non-empty.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
        if ( requestCode == 1 && resultCode == RESULT_OK ) {
            checkUserDatabase();
        } else if ( requestCode == 2 && resultCode == RESULT_OK ) {
            final EditText userName = (EditText) findViewById(R.id.userName);
            final EditText userPass = (EditText) findViewById(R.id.userPass);
            if (!(userName.getText().toString().equals("") || userPass.getText().toString().equals(""))) {
                ((Global) getApplicationContext()).setUserTypeId(1);
                new getLoginXml(LoginActivity2.this).execute();
            }
        }
    }

    /**
     * Posted to the UI thread so the task can call it. The isShowing check keeps repeated calls
     * from reopening an already visible dialog.
     */
    private void progressDialogShow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog.isShowing() == false) {
                    progressDialog.setMessage(getFieldValue("t.PleaseWait"));
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * A RuntimeException from dismiss is logged rather than passed on, so a failed dismissal does
     * not stop the task's cleanup.
     */
    private void progressDialogDismiss() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (RuntimeException e) {
                        Log.v("PD_EX", e.getMessage().toString());
                    }
                }
            }
        });
    }


    //GET XML SERVER CLASS
    class getLoginXml extends AsyncTask< Object, Void, String > {
        /**
         * Runs one LoginUser call. onPreExecute shows progress and hides the keyboard.
         * doInBackground builds the request, stores the results in Global and the database, and
         * shows alerts. onPostExecute clears the password on success and dismisses the progress
         * dialog.
         */
        Context context;
        /**
         * Filled from the first user and userToken elements of a successful response, then copied
         * into Global.
         */
        String token, userId, userNameA, email, name, lastName, gsm;

        /**
         * faultStatus marks a SOAP fault reply. loginStatus marks messageID "0" and is the only
         * flag onPostExecute reads.
         */
        boolean faultStatus = false;
        boolean loginStatus = false;

        /**
         * Keep these defaults (0 and "") when the reply lacks cartID, badgeCount or imagePath.
         */
        int basketId = 0;
        int basketBadge = 0;
        String imagePath = "";
        String companyName = "";

        getLoginXml(Context context) {
            this.context = context;
        }
        /**
         * Hides the soft keyboard from whichever view has focus, since the keyboard would
         * otherwise stay over the progress dialog.
         */
        @Override
        protected void onPreExecute ( ) {
            super.onPreExecute();
            progressDialogShow();
            LoginActivity2.this.runOnUiThread(new Runnable() {
                public void run() {
                    //Hide keyboard
                    View view = LoginActivity2.this.getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) LoginActivity2.this.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            });
        }
        /**
         * Every path returns "Ok". Outcomes reach the user through showAlert, new activities or
         * finish, not through the return value.
         */
        @Override
        protected String doInBackground (Object... params) {

            EditText userName = (EditText) LoginActivity2.this.findViewById(R.id.userName);
            EditText userPass = (EditText) LoginActivity2.this.findViewById(R.id.userPass);
            CheckBox userRemember = (CheckBox) LoginActivity2.this.findViewById(R.id.userRemember);

            String serviceUrl = ((Global) LoginActivity2.this.getApplicationContext()).getServiceUrl();
            String soapMethodName = "LoginUser";
            String soapNameSpace = "http://tempuri.org/";
            String soapAction = soapNameSpace + soapMethodName;
            String soapServerURL = serviceUrl + "?op=" + soapMethodName;
            String languageCode = ((Global) LoginActivity2.this.getApplicationContext()).getLanguageCode();
            String version = global.getVersion();
            String deviceId = global.getDeviceId_2();
            String applicationId = global.getApplicationId();
            Integer companyId = global.getCompanyIdA();
            Integer iCompanyId = global.getCompanyIdB();
            Integer userTypeID = global.getUserTypeId();
            String basketListIconVer = "0";
            // iconVersion is "0" unless Global holds a basketListIconVer parameter.
            String basketListIconVerParam = global.getParameter("basketListIconVer");
            if ( basketListIconVerParam != null ) {
                basketListIconVer = basketListIconVerParam;
            }
            String userPassA = userPass.getText().toString();
            // A typed password p is sent as md5(md5(p)). A value loaded by checkUserDatabase is
            // already in that form and is sent as is.
            if (!passwordCrypted) {
                userPassA = md5(md5(userPass.getText().toString()));
            }

            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            // Local time with milliseconds and no zone offset. The zone id goes separately in the
            // TZ element.
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String localTime = date.format(currentLocalTime);
            String currentDateTime = localTime;

            // Removes every space from the username. For example, "a b@c" is sent as "ab@c".
            String userNameNoSpace = userName.getText().toString().replace(" ", "");

            String userInfo = "<userInfo>\n<name></name>\n<surname></surname>\n<GSM></GSM>\n<facebookID>0</facebookID>\n</userInfo>";
            // For Facebook logins the names and id are escaped with htmlEncode, the Graph email
            // becomes the username and the password is sent empty.
            if (facebookData != null) {
                userInfo = "<userInfo>\n" +
                        "<name>" + TextUtils.htmlEncode(facebookData[2]) + "</name>\n" +
                        "<surname>" + TextUtils.htmlEncode(facebookData[3]) + "</surname>\n" +
                        "<GSM></GSM>\n" +
                        "<facebookID>" + TextUtils.htmlEncode(facebookData[0]) + "</facebookID>\n" +
                        "</userInfo>";
                userNameNoSpace = facebookData[1];
                userPassA = "";
            }

            TimeZone timeZone = TimeZone.getDefault();
            String timeZoneString = timeZone.getID();

            // The username is escaped with htmlEncode. The numeric and config values are inserted
            // as they are. deviceType is fixed at 2 and deviceToken is left empty.
            String xmlSend =    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <LoginUser xmlns=\"http://tempuri.org/\">\n" +
                    "      <request>\n" +
                    "        <appID>" + applicationId + "</appID>\n" +
                    "        <userName>" + TextUtils.htmlEncode(userNameNoSpace) + "</userName>\n" +
                    "        <password>" + userPassA + "</password>\n" +
                    "        <deviceType>2</deviceType>\n" +
                    "        <deviceToken></deviceToken>\n" +
                    "        <version>" + version + "</version>\n" +
                    "        <langCode>" + languageCode + "</langCode>\n" +
                    "        <deviceID>" + deviceId + "</deviceID>\n" +
                    "        <countryID>" + selectedCountryId + "</countryID>\n" +
                    "        <companyID>" + Integer.toString(companyId) + "</companyID>\n" +
                    "        <iCompanyID>" + Integer.toString(iCompanyId) + "</iCompanyID>\n" +
                    "        <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                    "        <userType>" + userTypeID + "</userType>\n" +
                    "        <iconVersion>" + basketListIconVer + "</iconVersion>\n" +
                    "        " + userInfo + "\n" +
                    "        <TZ>" + timeZoneString + "</TZ>\n" +
                    "      </request>\n" +
                    "    </LoginUser>\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";


            Soap api = new Soap();
            String XML = api.GetSoap(serviceUrl, soapAction, xmlSend);

            XmlParser xmlP = new XmlParser();

            // A null reply, or the literal text "Null", counts as the service being down.
            if (XML == null || XML.equals("Null")) {
                progressDialogDismiss();
                showAlert(getString(R.string.textErrorServiceDown));
            } else {

                Document doc = xmlP.getDomElement(XML);
                // A reply is used only if it parses and has either a faultstring or both messageID
                // and message. Anything else shows the service-down alert and ends the task.
                if (doc == null || (doc.getElementsByTagName("faultstring").item(0) == null
                        && (doc.getElementsByTagName("messageID").item(0) == null || doc.getElementsByTagName("message").item(0) == null))) {
                    showAlert(getString(R.string.textErrorServiceDown));
                    return "Ok";
                }

                if (doc.getElementsByTagName("faultstring").item(0) == null) {

                    NodeList messageID_ = doc.getElementsByTagName("messageID");
                    String messageID = messageID_.item(0).getTextContent();

                    NodeList message_ = doc.getElementsByTagName("message");
                    String message = message_.item(0).getTextContent();

                    // messageID "0" is the success path; "105" and any other id are handled below.
                    if ( messageID.equals("0") ) {
                        loginStatus = true;

                        NodeList userList = doc.getElementsByTagName("user");
                        Element user1 = (Element) userList.item(0);

                        NodeList userTokenList = doc.getElementsByTagName("userToken");
                        Element user2 = (Element) userTokenList.item(0);

                        // getValue reads child values of the first user element; the token comes
                        // from the first userToken element.
                        userId = xmlP.getValue(user1, "userID");
                        userNameA = xmlP.getValue(user1, "userName");
                        email = xmlP.getValue(user1, "email");
                        name = xmlP.getValue(user1, "name");
                        lastName = xmlP.getValue(user1, "lastName");
                        gsm = xmlP.getValue(user1, "gsm");
                        token = xmlP.getValue(user2, "token");

                        companyName = xmlP.getValue(user1, "companyName");

                        // Basket ID Value
                        NodeList cartID_ = doc.getElementsByTagName("cartID");
                        NodeList badgeCount_ = doc.getElementsByTagName("badgeCount");
                        NodeList imagePath_ = doc.getElementsByTagName("imagePath");
                        if ( cartID_.getLength() > 0 ) {
                            basketId = Integer.valueOf(cartID_.item(0).getTextContent());
                        }
                        if ( badgeCount_.getLength() > 0 ) {
                            basketBadge = Integer.valueOf(badgeCount_.item(0).getTextContent());
                        }
                        if ( imagePath_.getLength() > 0 ) {
                            imagePath = imagePath_.item(0).getTextContent().toString();
                        }

                        // Global receives the password actually sent: the double hash, or empty
                        // for Facebook.
                        global.setLoginToken(token);
                        global.setLoginUsername(userNameA);
                        global.setLoginPassword(userPassA);
                        global.setLoginId(userId);
                        global.setLoginEmail(email);
                        global.setLoginName(name);
                        global.setLoginSurname(lastName);
                        global.setLoginPhoneMobile(gsm);

                        global.setServerBasketId(basketId);
                        global.setServerBasketBadge(basketBadge);
                        global.setServerImagePath(imagePath);
                        global.setCompanyName(companyName);

                        // Login Profile Image URL
                        global.setLoginImageURL(xmlP.getValue(user1, "imageURL"));

                        // save login datas to database
                        if (userRemember.isChecked() && !autoLogin) {
                            SQLiteDatabase sqLiteDB = openOrCreateDatabase("zenlavik.sqlite", 0, null);
                            sqLiteDB.execSQL("DELETE FROM parameter WHERE parameterName = 'userData' ");
                            sqLiteDB.execSQL("INSERT INTO parameter ( parameterName, parameterValue, parameterType ) VALUES ( 'userData', ?, 'String' ) ", new Object[]{email + ":" + userPassA});
                            sqLiteDB.close();
                        }

                        // Sets Global's reload flags for other screens, then opens
                        // NotificationRequest before this activity finishes.
                        global.setProductdUpdateStatus(1);
                        global.setReloadMoreMenu(true);
                        global.setUpdateFeedList(true);
                        Intent intent_aa = new Intent(LoginActivity2.this, NotificationRequest.class);
                        startActivity(intent_aa);
                        // The user type is 7 only when the response email equals one fixed value,
                        // and 1 otherwise.
                        if (email.equals("admin@mail.example")) {
                            global.setUserTypeId(7);
                        } else {
                            global.setUserTypeId(1);
                        }
                        // A local broadcast with the action "MainMenuReloadTabs" tells any
                        // registered receiver to rebuild tabs with the new login state.
                        Intent intent_1 = new Intent("MainMenuReloadTabs");
                        LocalBroadcastManager.getInstance(LoginActivity2.this).sendBroadcast(intent_1);

                        // The active tab id defaults to "0" when the reply has no activeTabID.
                        String activeTabID = "0";
                        NodeList activeTabID_ = doc.getElementsByTagName("activeTabID");
                        if (activeTabID_.getLength() > 0) {
                            activeTabID = ((Element)activeTabID_.item(0)).getTextContent();
                        }
                        global.setMenuTab_activeTabID(activeTabID);

                        // Each flag stays true when its element is missing. When present, it is
                        // true only if the text parses to exactly 1: "1" gives true, "0" or "2"
                        // give false.
                        Boolean topBasketActive			    = true;
                        Boolean topNotificationActive		= true;
                        Boolean topCompanySearchActive      = true;
                        Boolean showBarcodeInLandscape      = true;
                        NodeList topBasketActive_ = doc.getElementsByTagName("topBasketActive");
                        NodeList topNotificationActive_ = doc.getElementsByTagName("topNotificationActive");
                        NodeList topCompanySearchActive_ = doc.getElementsByTagName("topCompanySearchActive");
                        NodeList showBarcodeInLandscape_ = doc.getElementsByTagName("showBarcodeInLandscape");
                        if (topBasketActive_.getLength() > 0) {topBasketActive = Integer.valueOf(((Element)topBasketActive_.item(0)).getTextContent()).equals(1);}
                        if (topNotificationActive_.getLength() > 0) {topNotificationActive = Integer.valueOf(((Element)topNotificationActive_.item(0)).getTextContent()).equals(1);}
                        if (topCompanySearchActive_.getLength() > 0) {topCompanySearchActive = Integer.valueOf(((Element)topCompanySearchActive_.item(0)).getTextContent()).equals(1);}
                        if (showBarcodeInLandscape_.getLength() > 0) {showBarcodeInLandscape = Integer.valueOf(((Element)showBarcodeInLandscape_.item(0)).getTextContent()).equals(1);}
                        // The four flags go into Global's menu nav map; the activity then finishes
                        // and returns to the previous screen.
                        global.getMenuNavIcons().put("topBasketActive", topBasketActive);
                        global.getMenuNavIcons().put("topNotificationActive", topNotificationActive);
                        global.getMenuNavIcons().put("topCompanySearchActive", topCompanySearchActive);
                        global.getMenuNavIcons().put("showBarcodeInLandscape", showBarcodeInLandscape);

                        // return back
                        finish();

                    } else if ( messageID.equals("105") ) {
                        // user registration
                        Intent intent = new Intent(LoginActivity2.this, Register.class);
                        // For messageID 105, Register opens with the typed username and the raw,
                        // unhashed password. It uses request code 1, so an OK result runs
                        // checkUserDatabase.
                        intent.putExtra("loginEmail", userName.getText().toString());
                        intent.putExtra("loginPassword", userPass.getText().toString());
                        startActivityForResult(intent, 1);

                    } else {
                        // For any other id, the server's message text is shown as is.
                        showAlert(message);
                    }
                } else {
                    faultStatus = true;
                    // A SOAP fault shows the server's faultstring text.
                    String soapFaultMessage = doc.getElementsByTagName("faultstring").item(0).getTextContent();
                    showAlert(soapFaultMessage);
                }
            }

            return "Ok";
        }

        /**
         * Only a successful login clears the password field. The progress dialog is dismissed in
         * every case, including when doInBackground already did so.
         */
        @Override
        protected void onPostExecute ( String result ) {
            super.onPostExecute(result);

            if ( loginStatus ) {
                clearLoginForm();
            }
            progressDialogDismiss();
        }
    }
    // GET XML SERVER CLASS - End
}

/*
 * Shows a contact form where the logged-in user sends a message and phone number to a SOAP web
 * service. onCreate loads localized labels from the Global application object, prefills the phone
 * from login data and wires the navigation and send buttons. A send click with both fields filled
 * starts a sendContactXml task. That task checks in onPreExecute whether the app must return to
 * login, then in the background builds the ContactRequest envelope, posts it through Soap, parses
 * the reply with XmlParser and shows the server's message in an alert. Dialogs go through
 * runOnUiThread so the background step can open them, and onPostExecute clears the message on
 * success and hides the progress dialog.
 */
package com.zenlavik.tedxand.mainMenuTab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class MainMenuContact extends Activity{

	/**
	 * Single dialog shared by progressDialogShow and progressDialogDismiss; it is made
	 * non-cancellable in onCreate so the user cannot close it while a request runs.
	 */
	ProgressDialog progressDialog;
    /**
     * Maps label keys such as "b.Send" to localized text; it is filled once in onCreate and read
     * by getFieldValue.
     */
    HashMap<String , String>languageFields;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.mmt_contact);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        // Must run before any getFieldValue call below and before the progress dialog is shown,
        // since those read this map.
        languageFields = ((Global) getApplicationContext()).getLanguageValues(24);

        // Списен бутон - НАЗАД , БАСКЕТ , НОТИФИКАЦИИ
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.customNavLayout);
        final ImageButton customNavButtonBack = (ImageButton)findViewById(R.id.customNavButtonBack);
        ImageButton customNavButtonBasket = (ImageButton)findViewById(R.id.customNavButtonBasket);
        TextView customNavButtonBasketBadge = (TextView)findViewById(R.id.customNavButtonBasketBadge);
        RelativeLayout customNavButtonBasketLayout = (RelativeLayout)findViewById(R.id.customNavButtonBasketLayout);
        RelativeLayout customNavButtonNotificationsLayout = (RelativeLayout)findViewById(R.id.customNavButtonNotificationsLayout);
        ImageButton customNavButtonNotifications = (ImageButton)findViewById(R.id.customNavButtonNotifications);
        TextView customNavTextViewTitle = (TextView)findViewById(R.id.customNavTextViewTitle);

        customNavButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                MainMenuContact.this.finish();
            }
        });
        customNavButtonBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent basketIntent = new Intent(getApplicationContext(),ProductBasket.class);
                startActivity(basketIntent);
            }
        });
        customNavButtonNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            }
        });
        // The basket and notification layouts are hidden, so their buttons cannot be tapped on
        // this screen even though they have listeners.
        customNavTextViewTitle.setText(getFieldValue("t.TitleContact"));
        customNavButtonBasketLayout.setVisibility(View.GONE);
        customNavButtonNotificationsLayout.setVisibility(View.GONE);


        // Вземаме телефона от login info
        String globalPhoneNumber = ((Global) getApplicationContext()).getLoginPhoneMobile();
        final EditText editTextPhoneNumber = (EditText)findViewById(R.id.editTextPhoneNumber);
        final EditText editTextMessage = (EditText)findViewById(R.id.editTextMessage);
        // Prefills the phone number from the login data; the user can still edit it before
        // sending.
        editTextPhoneNumber.setText(globalPhoneNumber);

        Button buttonSendMessage = (Button) findViewById(R.id.buttonSendMessage);
        buttonSendMessage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {

                // Both fields must be non-empty, but text made only of spaces passes this check;
                // either empty field gives the same alert.
                if(!editTextPhoneNumber.getText().toString().equals(""))
                {
                    if(!editTextMessage.getText().toString().equals(""))
                    {
                        // A new task object is made per click because an AsyncTask instance can be
                        // executed only once.
                        new sendContactXml(MainMenuContact.this).execute();
                        closeKeyboard();
                    }
                    else
                    {
                        showAlert(getString(R.string.textAllFormFieldsRequired));
                        closeKeyboard();
                    }
                }
                else
                {
                    showAlert(getString(R.string.textAllFormFieldsRequired));
                    closeKeyboard();
                }
            }
        });

        editTextPhoneNumber.setHint(getFieldValue("h.PhoneNumber"));
        editTextMessage.setHint(getFieldValue("h.Message"));
        buttonSendMessage.setText(getFieldValue("b.Send"));
    }

    /**
     * Вземаме стойности от масива, който съдържа стойносстите полетата
     */
    private String getFieldValue(String fieldName){
        // Falls back to the key itself, so a missing entry shows the raw key; for example, if
        // "b.Send" is absent the button reads "b.Send".
        String ret = fieldName;
        if(languageFields.get(fieldName) != null){
            ret = languageFields.get(fieldName);
        }
        return ret;
    }

    // Скриване на клавиатурата
    private void closeKeyboard(){
        // getCurrentFocus can return null when no view has focus; the resulting exception, like
        // any other here, is caught and ignored so the keyboard just stays as it is.
        try
        {
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        catch(Exception e){}
    }

    /**
     * Posts the toast to the UI thread so it can be called from a background thread.
     */
    private void showToastMessageAsyncTask(final String message) // AsyncTask	Toast	message box for async tasks

    {

        runOnUiThread(new Runnable() {

            public void run() {

                Toast.makeText(MainMenuContact.this, message, Toast.LENGTH_LONG).show();

            }

        });

    }

    /**
     * Posts the dialog to the UI thread because doInBackground calls this method; the dialog
     * cannot be dismissed by tapping outside or back, only by its OK button.
     */
    public void showAlert(final String message) { // AsyncTask	Alert	message box for async tasks

        runOnUiThread(new Runnable() {

            public void run() {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainMenuContact.this);

                alertDialogBuilder.setTitle(MainMenuContact.this.getString(R.string.app_name));

                alertDialogBuilder.setMessage(message)

                        .setCancelable(false)

                        .setPositiveButton(MainMenuContact.this.getString(R.string.textOk),new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog,int id) {

                                dialog.cancel();

                            }

                        });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();

            }

        });

    }
	
	/*
	 * 
	 * ProgressDialog
	 * 
	 * */
	 private void progressDialogShow() { // ProgressDialog SHOW

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The isShowing check keeps a second show call from reopening the dialog; the
                // message is set again on each show so it follows the current labels.
                if(!progressDialog.isShowing()) {

                    progressDialog.setMessage(getFieldValue("t.PleaseWait"));
                    progressDialog.show();}
            }
        });
    }

    private void progressDialogDismiss() { // ProgressDialog DISMISS

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The dismiss is wrapped because it can throw a RuntimeException, which is only
                // logged so the activity keeps running.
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
    /*
     *
     *  ProgressDialog
     *  END
     *
     * */


    @Override
    public void onBackPressed() {
    	// Closes this screen and returns to whatever activity started it.
    	finish();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {

        // Only the home item finishes the activity; returning true marks every item as handled,
        // including ones this switch ignores.
        switch (item.getItemId()) {

            case android.R.id.home:
            	finish();

                break;

            default:

                break;

        }

        return true;

    }

    /**
     * Inner non-static task so it can call the activity's dialogs, views and Global access
     * directly; sendConfirm is written in doInBackground and read in onPostExecute, which runs
     * after it.
     */
    class sendContactXml extends AsyncTask<Object, Void, String> {

        String companyName = "";
        String address = "";
        double longitude = 0;
        double latitude = 0;
        boolean sendConfirm = false;

        /**
         * These lookups run when the task is constructed, on the UI thread, and find the same
         * views onCreate found.
         */
        EditText editTextPhoneNumber = (EditText)findViewById(R.id.editTextPhoneNumber);
        EditText editTextMessage = (EditText)findViewById(R.id.editTextMessage);

        Context context;

        sendContactXml(Context context) {
            this.context = context;
        } // constructor of class or some thing like this

        @Override // AsyncTask	before run	
        protected void onPreExecute() {

            super.onPreExecute();

            // When Global says the app must go home, the login screen is opened with CLEAR_TOP and
            // SINGLE_TOP, this activity finishes and the task is cancelled; the early return skips
            // the progress dialog, and a cancelled task does not call onPostExecute.
            if(((Global) getApplicationContext()).appGoHome()) {

                Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);

                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_SINGLE_TOP);

                startActivity(logoutIntent);

                finish();

                cancel(true);

                return;

            }

            progressDialogShow();

        }

        @Override
        protected String doInBackground(Object... params) { // AsyncTask	BACKGROUND

            String serviceUrl = ((Global) getApplicationContext()).getServiceUrl();
            String userId = ((Global) getApplicationContext()).getLoginId();
            String applicationId = ((Global) getApplicationContext()).getApplicationId();
            String token = ((Global) getApplicationContext()).getLoginToken();
            String version = ((Global) getApplicationContext()).getVersion();
            Integer companyId = ((Global) getApplicationContext()).getCompanyIdA();
            Integer iCompanyId = ((Global) getApplicationContext()).getCompanyIdB();
            String soapMethodName = "ContactRequest";
            String soapNameSpace = "http://tempuri.org/";
            String soapAction = soapNameSpace + soapMethodName;
            String soapServiceUrlOp = serviceUrl + "?op=" + soapMethodName;
            String languageCode = ((Global) getApplicationContext()).getLanguageCode();

            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();


            // Local time at millisecond precision with no zone offset; Locale.US keeps the digits
            // and separators in plain ASCII on every device.
            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            dateFormat.setTimeZone(TimeZone.getDefault());
            // format the date
            String currentDateTime = dateFormat.format(currentLocalTime);
            // request; user input is escaped so it cannot break the XML
            String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <ContactRequest xmlns=\"http://tempuri.org/\">\n" +
                    "      <request>\n" +
                    "       <publics>\n" +
                    "          <appID>" + applicationId + "</appID>\n" +
                    "          <userID>" + userId + "</userID>\n" +
                    "          <token>" + token + "</token>\n" +
                    "          <version>" + version + "</version>\n" +
                    "          <langCode>" + languageCode + "</langCode>\n" +
                    "          <companyID>" + companyId + "</companyID>\n" +
                    "          <iCompanyID>" + iCompanyId + "</iCompanyID>\n" +
                    "          <userType>2</userType>\n" +
                    "          <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                    "        </publics>" +
                    "        <message>" + TextUtils.htmlEncode(editTextMessage.getText().toString()) + "</message>\n" +
                    "        <mobile>" + TextUtils.htmlEncode(editTextPhoneNumber.getText().toString()) + "</mobile>\n" +
                    "        <companyID>" + companyId + "</companyID>\n" +
                    "      </request>\n" +
                    "    </ContactRequest>\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";



            Soap soap = new Soap();

            // A null reply or the literal string "Null" is treated below as the service being
            // unreachable.
            String responseXml = soap.GetSoap(serviceUrl, soapAction, soapRequest);

            XmlParser xmlParser = new XmlParser();
            Log.v("Ser", serviceUrl);
            Log.v("Res", String.valueOf(responseXml));

            if (responseXml != null && !"Null".equals(responseXml)) {

                Document xmlDocument = xmlParser.getDomElement(responseXml);

                // If the reply cannot be parsed or lacks messageID or message, the service-down
                // alert is shown and the method returns early; onPostExecute still runs and hides
                // the progress dialog.
                if (xmlDocument == null
                        || xmlDocument.getElementsByTagName("messageID").item(0) == null
                        || xmlDocument.getElementsByTagName("message").item(0) == null) {

                    showAlert(getString(R.string.textErrorServiceDown));

                    return "Ok";
                }

                NodeList nodeList = xmlDocument.getElementsByTagName("messageID");
                String messageID = nodeList.item(0).getTextContent();

                nodeList = xmlDocument.getElementsByTagName("message");
                String message = nodeList.item(0).getTextContent();

                // A messageID of "0" marks success and sets sendConfirm; in both branches the user
                // sees the text the server returned.
                if (messageID.equals("0")) { // response

                    sendConfirm = true;

                    showAlert(message);

                } else {

                    showAlert(message);
                }

            } else {

                showAlert(getString(R.string.textErrorServiceDown));

            }

            // The result string is always "Ok"; onPostExecute decides on sendConfirm instead.
            return "Ok";

        }

        @Override // AsyncTask	after run	AsyncTask
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // Only a confirmed send clears the message; the phone number stays so another message
            // can be sent.
            if(sendConfirm)
            {
                editTextMessage.setText("");
            }

            // Runs after every completed request, whatever the server answered, so the dialog is
            // always hidden once the task finishes normally.
            progressDialogDismiss();
        }

    }

}

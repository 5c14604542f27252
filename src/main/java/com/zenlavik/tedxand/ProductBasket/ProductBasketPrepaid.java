/*
 * Shows one company's prepaid balance and lets the user set how much of it to apply to the basket,
 * then sends the change to a SOAP service. onCreate reads the company id, balance, amount already
 * used and a list of per-company prepaid maps from the launching intent. The add button parses the
 * input, swaps the matching company's map in that list for one with the new prepaidUsed, and runs
 * setBasketPrepaid. That task turns every entry of the list into an UpdatePrepaid request, posts
 * it, and reports the reply through alert dialogs on the UI thread. The list field is shared by
 * the click handler and the task, so the request carries whatever the list holds when the task
 * runs.
 */
package com.zenlavik.tedxand.ProductBasket;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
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

public class ProductBasketPrepaid extends Activity {

    /**
     * Text keys such as t.TitlePrepaid mapped to display strings, read only through getFieldValue.
     */
    HashMap<String, String> languageFields;
    ProgressDialog progressDialog;
    com.zenlavik.tedxand.Global global;
    /**
     * Every company's prepaid entry, keyed by companyID, prepaid, prepaidUsed, point and
     * pointUsed. The click handler edits it in place and the background task serializes all of it.
     */
    ArrayList<Map<String, String>> prepaidAll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.product_basket_prepaid);

        languageFields = ((Global) getApplicationContext()).getLanguageValues(28);

        global = (Global) getApplicationContext();

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        // The extra must be a numeric string; a missing or non-numeric value throws
        // NumberFormatException here and the screen fails to open.
        final int companyId = Integer.valueOf(getIntent().getStringExtra("companyId"));
        String prepaid = getIntent().getStringExtra("companyPrepaid");
        String prepaidUsed = getIntent().getStringExtra("companyPrepaidUsed");
        // Unchecked cast of the serialized list; the extra must be present because the click
        // handler and the task both call size() on it.
        prepaidAll = (ArrayList<Map<String, String>>) getIntent().getSerializableExtra("companyPrepaidAll");

        //custom nav
        RelativeLayout customNavLayout = (RelativeLayout) findViewById(R.id.customNavLayout);
        ImageButton customNavButtonBack = (ImageButton) findViewById(R.id.customNavButtonBack);
        ImageButton customNavButtonBasket = (ImageButton) findViewById(R.id.customNavButtonBasket);
        TextView customNavTextViewBasketBadge = (TextView) findViewById(R.id.customNavButtonBasketBadge);
        RelativeLayout customNavButtonBasketLayout = (RelativeLayout) findViewById(R.id.customNavButtonBasketLayout);
        RelativeLayout customNavButtonNotificationsLayout = (RelativeLayout) findViewById(R.id.customNavButtonNotificationsLayout);
        ImageButton customNavButtonNotifications = (ImageButton) findViewById(R.id.customNavButtonNotifications);
        TextView customNavTextViewTitle = (TextView) findViewById(R.id.customNavTextViewTitle);
        //click
        customNavButtonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ProductBasketPrepaid.this.finish();
            }
        });
        customNavButtonBasket.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent2 = new Intent(getApplicationContext(), ProductBasket.class);
                startActivity(intent2);
            }
        });
        customNavButtonNotifications.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });
        //languages
        customNavTextViewTitle.setText(getFieldValue("t.TitlePrepaid"));
        //visibility
        customNavButtonBasketLayout.setVisibility(View.GONE);
        customNavButtonNotificationsLayout.setVisibility(View.GONE);

        //get inputs
        final EditText editTextPrepaid = (EditText) findViewById(R.id.editTextPrepaid);
        Button buttonPrepaidAdd = (Button) findViewById(R.id.buttonPrepaidAdd);
        final TextView textViewPrepaid = (TextView) findViewById(R.id.textViewPrepaid);

        //select the whole input when it gets focus
        editTextPrepaid.setShowSoftInputOnFocus(true);
        editTextPrepaid.setSelectAllOnFocus(true);

        textViewPrepaid.setText(prepaid);
        // A decimal comma becomes a dot so Double.valueOf accepts it: "12,50" becomes "12.50",
        // parses to 12.5 and is shown in the field as "12.50". A value of 0 leaves the field empty
        // so its hint shows.
        prepaidUsed = prepaidUsed.replace(",", ".");
        if (Double.valueOf(prepaidUsed) > 0) {
            editTextPrepaid.setText(prepaidUsed);
        }

        buttonPrepaidAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The input must parse as a double, and an empty input counts as 0; the parsed
                // value is both stored in the list and passed to the task.
                Double prepaid = Double.valueOf(editTextPrepaid.getText().length() == 0 ? "0" : editTextPrepaid.getText().toString());

                //send and update data
                for (int i = 0; i < prepaidAll.size(); i++) {
                    // Ids are compared as strings, so companyId 7 matches "7" but not "07". If no
                    // entry matches, the list is unchanged and the task still sends the old
                    // values.
                    if (prepaidAll.get(i).get("companyID").equals(Integer.toString(companyId))) { //exists
                        // A new map copies the other keys and stores prepaidUsed as
                        // Double.toString, so 12.5 becomes "12.5" and an empty input becomes
                        // "0.0".
                        HashMap<String, String> map_ = new HashMap<String, String>();
                        map_.put("companyID", prepaidAll.get(i).get("companyID"));
                        map_.put("prepaid", prepaidAll.get(i).get("prepaid"));
                        map_.put("prepaidUsed", Double.toString(prepaid));
                        map_.put("point", prepaidAll.get(i).get("point"));
                        map_.put("pointUsed", prepaidAll.get(i).get("pointUsed"));
                        // Removing and inserting at the same index keeps the entry's position, so
                        // the list size and the loop index stay the same.
                        prepaidAll.remove(i);
                        prepaidAll.add(i, map_); //insert to old record
                    }
                }

                // The request body is built from prepaidAll, so the list must be updated above
                // before the task is started.
                new setBasketPrepaid(ProductBasketPrepaid.this, companyId, prepaid).execute();
            }

        });

        TextView textViewPrepaidUsed = (TextView) findViewById(R.id.textViewPrepaidUsed);
        //languages
        textViewPrepaidUsed.setText(getFieldValue("t.PrepaidUsed"));
        textViewPrepaid.setHint(getFieldValue("t.Prepaid"));
        buttonPrepaidAdd.setText(getFieldValue("b.AddPrepaid"));
    }

    /**
     * Falls back to the key itself when no translation exists, so a missing entry shows as e.g.
     * "t.PrepaidUsed" rather than null.
     */
    private String getFieldValue(String field) {
        String ret = field;
        if (languageFields.get(field) != null) {
            ret = languageFields.get(field);
        }
        return ret;
    }

    private void progressDialogShow() {
        runOnUiThread(new Runnable() {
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
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (final RuntimeException ex) {
                        Log.v("PD_EX", ex.getMessage().toString());
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up button closes the screen and reports the item as handled. All other items go
        // to the superclass.
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }

    /**
     * Closes the screen without going through the superclass handler.
     */
    public void onBackPressed() {
        finish();
    }

    /**
     * Background task that sends the whole prepaid list to the service and turns the reply into
     * dialogs or a balance update. The constructor arguments are stored, but the request reads the
     * shared list and values from Global.
     */
    class setBasketPrepaid extends AsyncTask<Object, Void, String> {

        Context context;
        Integer companyIdA;
        Double prepaid;

        setBasketPrepaid(Context context, Integer companyId, Double prepaid) {
            this.context = context;
            companyIdA = companyId;
            this.prepaid = prepaid;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            // When appGoHome() is true, the login screen is brought to the top of the stack and
            // this screen is finished. cancel(true) makes AsyncTask report through onCancelled
            // instead of onPostExecute.
            if (((Global) getApplicationContext()).appGoHome()) {
                Intent intent2 = new Intent(getBaseContext(), LoginActivity.class);
                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent2);
                finish();
                cancel(true);
                return;
            }
        }

        protected String doInBackground(Object... arg0) {

            // Session and company values all come from the shared Global application object and
            // are inserted into the publics block of the request.
            final String appId = global.getApplicationId();
            final String loginId = global.getLoginId();
            final String token = global.getLoginToken();
            final String version = global.getVersion();
            final Integer companyId = global.getCompanyIdA();
            final Integer iCompanyId = global.getCompanyIdB();
            //server
            final Integer cartID = global.getServerBasketId();
            final String userTypeID = global.getUserTypeID();

            //webservice
            String serviceUrl = global.getServiceUrl();
            //soap
            String methodName = "UpdatePrepaid";
            String soapNameSpace = "http://tempuri.org/";
            String soapAction = soapNameSpace + methodName;

            String methodUrl = serviceUrl + "?op=" + methodName;

            // The language code is read on the worker thread and sent as langCode, so the server
            // replies in the app's current language.
            String languageCode = ((Global) getApplicationContext()).getLanguageCode();

            //date
            Calendar c = Calendar.getInstance();
            Date currentLocalTime = c.getTime();
            // Local time without an offset, e.g. yyyy-MM-ddTHH:mm:ss.SSS; Locale.US keeps the
            // digits ASCII whatever the device locale.
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);

            // One ICartPrepaid element per list entry, each ending in a newline. The server's
            // prepaid element gets the entry's prepaidUsed, not its prepaid balance, so two
            // entries give two elements.
            String prepaidAllNew = "";
            for (int j = 0; j < prepaidAll.size(); j++) {
                prepaidAllNew = prepaidAllNew + "<ICartPrepaid>"
                        + "<companyID>" + prepaidAll.get(j).get("companyID") + "</companyID>"
                        + "<prepaid>" + prepaidAll.get(j).get("prepaidUsed") + "</prepaid>"
                        + "</ICartPrepaid>\n";
            }

            //request
            String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
                    + "  <soap:Body>\n"
                    + "    <" + methodName + " xmlns=\"http://tempuri.org/\">\n"
                    + "      <request>\n"
                    + "       <publics>\n"
                    + "           <keys>\n"
                    + "               <keyIndex>1</keyIndex>\n"
                    + "               <keyStr>a</keyStr>\n"
                    + "               <IID>1</IID>\n"
                    + "           </keys>\n"
                    + "           <appID>" + appId + "</appID>\n"
                    + "           <userID>" + loginId + "</userID>\n"
                    + "           <token>" + token + "</token>\n"
                    + "           <version>" + version + "</version>\n"
                    + "           <langCode>" + languageCode + "</langCode>\n"
                    + "           <companyID>" + companyId + "</companyID>\n"
                    + "           <iCompanyID>" + iCompanyId + "</iCompanyID>\n"
                    + "           <userType>" + userTypeID + "</userType>\n"
                    + "           <userTypeID>" + userTypeID + "</userTypeID>\n"
                    + "           <tranDateTime>" + currentDateTime + "</tranDateTime>\n"
                    + "       </publics>\n"
                    + "       <prepaid>"
                    + prepaidAllNew
                    + "</prepaid>\n"
                    + "        <typeID>5</typeID>\n"
                    + "        <cartID>" + cartID + "</cartID>\n"
                    + "      </request>\n"
                    + "    </" + methodName + ">\n"
                    + "  </soap:Body>\n"
                    + "</soap:Envelope>";

            Soap soap = new Soap();

            // The request is posted to serviceUrl with SOAPAction set to the namespace plus the
            // method name.
            String response = soap.GetSoap(serviceUrl, soapAction, soapRequest);

            //parse xml
            XmlParser xmlParser = new XmlParser();
            // A null reply or the literal text "Null" both count as the service being down and
            // lead to the else branch.
            if (response != null && !response.equals("Null")) {
                Document doc = xmlParser.getDomElement(response);
                // If the parsed document or either of messageID and message is missing, the
                // service-down alert is shown and the method returns before any item(0) call can
                // hit null.
                if (doc == null || doc.getElementsByTagName("messageID").item(0) == null || doc.getElementsByTagName("message").item(0) == null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            global.showAlertDialog(ProductBasketPrepaid.this, getString(R.string.textErrorServiceDown), true);
                        }
                    });
                    return "Ok";
                }
                NodeList nl;
                Element e;
                nl = doc.getElementsByTagName("messageID");
                final String messageID = nl.item(0).getTextContent();
                nl = doc.getElementsByTagName("message");
                final String message = nl.item(0).getTextContent();
                // Only three outcomes are handled: messageID "0", the code 1120020001, and any
                // other code. All three show the server's message, but only the second also
                // changes the screen.
                if (messageID.equals("0")) {

                    runOnUiThread(new Runnable() {
                        public void run() {
                            global.showAlertDialog(ProductBasketPrepaid.this, message, true);
                        }
                    });
                } else if (messageID.equals("1120020001")) {

                    // For this code the first companyPrepaid element's cPrepaid value becomes the
                    // shown balance. The alert is the only one in the reply handling that passes
                    // false as its last argument.
                    nl = doc.getElementsByTagName("companyPrepaid");
                    e = (Element) nl.item(0);
                    final String cPrepaid = xmlParser.getValue(e, "cPrepaid");

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The view is looked up again inside the Runnable because
                            // doInBackground runs off the main thread and views may only be
                            // changed on it.
                            TextView textViewPrepaid = (TextView) findViewById(R.id.textViewPrepaid);
                            textViewPrepaid.setText(cPrepaid);

                            global.showAlertDialog(ProductBasketPrepaid.this, message, false);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            global.showAlertDialog(ProductBasketPrepaid.this, message, true);
                        }
                    });
                }
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        global.showAlertDialog(ProductBasketPrepaid.this, getString(R.string.textErrorServiceDown), true);
                    }
                });
            }
            // Every path returns "Ok", and onPostExecute ignores the value, so all user feedback
            // comes from the dialogs posted above.
            return "Ok";
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }
}

/*
 * Shows a basket's promotions as a list and sends the selected ones to a SOAP service. onCreate
 * parses a JSON array from the intent into promotionList. That list feeds the adapter and is read
 * again by the setPromotionUpdate task, which the Apply button starts. The task shows a progress
 * dialog, posts an UpdateCoupons envelope built from Global session values and the rows whose
 * "ichecked" is "1", and then dismisses the dialog. If the reply's messageID is "0" it closes the
 * screen; otherwise it shows an alert. Labels come from the language map through getFieldValue,
 * which falls back to the key itself.
 */
package com.zenlavik.tedxand.ProductBasket;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ProductBasketPromotion extends Activity {
    ListView listViewProductBasketPromotion;
    HashMap<String, String> languageFields;
    Global global;
    /**
     * Row maps shared by the list adapter and the background update. The task reads each map's
     * "ichecked" value when Apply is pressed, so the selection state must be written back into
     * these same map objects.
     */
    final ArrayList<Map<String, String>> promotionList = new ArrayList<Map<String, String>>();

    ProgressDialog progressDialog;

    ArrayList<Map<String, String>> promotionAll;
    /**
     * Filled in onCreate with the intent's promotion entries that belong to companies other than
     * the current one.
     */
    ArrayList<Map<String, String>> promotionAllSelected = new ArrayList<Map<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.product_basket_promotion);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        global = ((Global) getApplicationContext());
        listViewProductBasketPromotion = (ListView) findViewById(R.id.listViewProductBasketPromotion);

        // Language lookup used by getFieldValue for every label on this screen.
        languageFields = ((Global) getApplicationContext()).getLanguageValues(30);

        String companyId = getIntent().getStringExtra("companyId");
        // The cast is unchecked, so the extra must hold a list of string maps. The loop below
        // reads each entry's "cartCompanyID" and calls equals on it, so every entry needs that
        // key.
        promotionAll = (ArrayList<Map<String, String>>) getIntent().getSerializableExtra("companyPromotionAll");

        // This keeps the entries of other companies. For example, with companyId "5" and entries
        // whose cartCompanyID is "5" and "7", only the "7" entry is added to promotionAllSelected.
        for (int i = 0; i < promotionAll.size(); i++) {
            if (!promotionAll.get(i).get("cartCompanyID").equals(companyId)) {
                promotionAllSelected.add(promotionAll.get(i));
            }
        }

        RelativeLayout  customNavLayout = (RelativeLayout) findViewById(R.id.customNavLayout);
        ImageButton     customNavButtonBack = (ImageButton) findViewById(R.id.customNavButtonBack);
        ImageButton     customNavButtonBasket = (ImageButton) findViewById(R.id.customNavButtonBasket);
        TextView        customNavButtonBasketBadge = (TextView) findViewById(R.id.customNavButtonBasketBadge);
        RelativeLayout  customNavButtonBasketLayout = (RelativeLayout) findViewById(R.id.customNavButtonBasketLayout);
        RelativeLayout  customNavButtonNotificationsLayout = (RelativeLayout) findViewById(R.id.customNavButtonNotificationsLayout);
        ImageButton     customNavButtonNotifications = (ImageButton) findViewById(R.id.customNavButtonNotifications);
        TextView        customNavTextViewTitle = (TextView) findViewById(R.id.customNavTextViewTitle);

        customNavButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        customNavButtonBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ProductBasket.class);
                startActivity(intent);
            }
        });

        customNavButtonNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        customNavTextViewTitle.setText(getFieldValue("t.TitleCartPromotions"));

        // The basket and notification areas are hidden on this screen, so the listeners set above
        // cannot be reached while they stay hidden.
        customNavButtonBasketLayout.setVisibility(View.GONE);
        customNavButtonNotificationsLayout.setVisibility(View.GONE);


        String promotionJson = getIntent().getStringExtra("promotionListJson");
        try {
            // Each element must carry all ten keys, because getString throws on a missing key. The
            // catch then logs the error and stops parsing, and rows parsed before the failure stay
            // in the list.
            JSONArray jsonArray = new JSONArray(promotionJson);
            for (int i = 0;i<jsonArray.length();i++){
                JSONObject jsonChildNode = jsonArray.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("cartCompanyID", jsonChildNode.getString("cartCompanyID"));
                map.put("priID", jsonChildNode.getString("priID"));
                map.put("count", jsonChildNode.getString("count"));
                map.put("scenarioID", jsonChildNode.getString("scenarioID"));
                map.put("redemptionID", jsonChildNode.getString("redemptionID"));
                map.put("ichecked", jsonChildNode.getString("ichecked"));
                map.put("promID", jsonChildNode.getString("promID"));
                map.put("promName", jsonChildNode.getString("promName"));
                map.put("details", jsonChildNode.getString("details"));
                map.put("collectionTypeID", jsonChildNode.getString("collectionTypeID"));
                promotionList.add(map);
            }

        } catch (JSONException e) {
            Log.v("JSON Error", e.getMessage());
        }

        // The third "from" key is paired with view id 0, so "ichecked" is handed to the adapter
        // without a plain text view binding.
        String [] from = new String[] {"promName", "details","ichecked"};
        int [] to = new int [] {R.id.text1, R.id.text2, 0};

        SimpleAdapterPBPromotion adapter = new SimpleAdapterPBPromotion(this, promotionList, R.layout.listview_product_basket_promotion, from, to);

        listViewProductBasketPromotion.setAdapter(adapter);


        Button buttonBasketPromotionUpdate = (Button) findViewById(R.id.buttonBasketPromotionUpdate);
        buttonBasketPromotionUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The single value becomes the request's typeID element.
                String[] parameter = new String[] {"2"};
                new setPromotionUpdate(ProductBasketPromotion.this, parameter).execute();
            }
        });
        buttonBasketPromotionUpdate.setText(getFieldValue("b.Apply"));


    }

    /**
     * Returns the translated text for a key, or the key itself when the map has no entry. For
     * example, a missing "b.Apply" makes the button read "b.Apply".
     */
    private String getFieldValue(String fieldName) {
        String ret = fieldName;
        if(languageFields.get(fieldName)!=null) {
            ret = languageFields.get(fieldName);
        }
        return ret;
    }


    /**
     * Posted to the UI thread so it can be called from any thread. The isShowing check keeps
     * repeated calls from showing the dialog twice.
     */
    private void progressDialogShow() {
        runOnUiThread(new Runnable() {
            public void run() {
                if(!progressDialog.isShowing()) {
                    progressDialog.setMessage(getFieldValue("t.PleaseWait"));
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * Also posted to the UI thread. Dismiss can throw if the activity's window is already gone, so
     * that exception is logged instead of being allowed to crash the app.
     */
    private void progressDialogDismiss() {
        runOnUiThread(new Runnable() {
            public void run() {
                if(progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (RuntimeException e) {
                        Log.v("PD_EX",e.getMessage().toString());
                    }
                }
            }
        });
    }

    /**
     * Sends the current checkbox selection to the service. It is built with a context and a
     * parameter array whose first element is the typeID.
     */
    class setPromotionUpdate extends AsyncTask<Object, Void, String> {
        Context context;
        String[] parameter;

        setPromotionUpdate(Context context, String[] parameter){
            this.context = context;
            this.parameter = parameter;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();


            // When Global says the app must go home, the task opens LoginActivity with CLEAR_TOP
            // and SINGLE_TOP, closes this screen and cancels itself. It returns before the dialog
            // is shown, and a cancelled AsyncTask does not call onPostExecute, so no dialog is
            // left open.
            if(((Global) getApplicationContext()).appGoHome()) {
                Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(logoutIntent);
                finish();
                cancel(true);
                return;
            }

            progressDialogShow();
        }

        @Override
        protected String doInBackground(Object... arg0) {
            // The request runs here on the worker thread; only the dialogs go to the UI thread.
            new Runnable() {
                // The Runnable is invoked directly with run(), not posted, so its code runs
                // synchronously inside doInBackground. A return inside it only ends the Runnable,
                // and "Ok" is still returned afterwards.
                @Override
                public void run() {
                    String mURL = global.getServiceUrl();
                    String userID = global.getLoginId();
                    String appID = global.getApplicationId();
                    String token = global.getLoginToken();
                    String version = global.getVersion();
                    Integer companyIdA = global.getCompanyIdA();
                    Integer companyIdB = global.getCompanyIdB();
                    Integer cartId = global.getServerBasketId();
                    String prmUserType = global.getUserTypeID();
                    String methodName = "UpdateCoupons";
                    String prmNameSpace = "http://tempuri.org/";
                    // The SOAPAction header is the namespace followed by the method name.
                    String prmSOAPAction = prmNameSpace + methodName;
                    String prmRequestUrl = mURL + "?op=" + methodName;
                    String prmLangCode = ((Global) getApplicationContext()).getLanguageCode();

                    Calendar calTime = Calendar.getInstance();
                    Date currentLocalTime = calTime.getTime();

                    // Locale.US keeps the digits ASCII. The pattern produces a local timestamp
                    // with milliseconds and no zone offset, taken in the device's default time
                    // zone.
                    DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);

                    date.setTimeZone(TimeZone.getDefault());
                    String tranDateTime = date.format(currentLocalTime);
                    String prmTypeID = parameter[0];

                    // Collect the coupons whose checkbox is ticked in the list
                    String pPromotions = "";
                    // Each row whose "ichecked" is exactly "1" adds one ICartCoupons block holding
                    // its company, redemption and collection type IDs. If no row is checked, the
                    // coupons element is sent empty.
                    for (int i = 0; i<promotionList.size();i++) {
                        Log.v("CArt",promotionList.get(i).toString());
                        String companyID = promotionList.get(i).get("cartCompanyID");
                        String redemptionID = promotionList.get(i).get("redemptionID");
                        String collectionTypeID = promotionList.get(i).get("collectionTypeID");

                        Boolean isChecked = "1".equals(promotionList.get(i).get("ichecked"));
                        if (isChecked){
                            pPromotions += "" +
                                    "<ICartCoupons>\n" +
                                    "<companyID>"+ companyID + "</companyID>\n" +
                                    "<redemptionID>"+ redemptionID + "</redemptionID>\n" +
                                    "<collectionTypeID>"+ collectionTypeID + "</collectionTypeID>\n" +
                                    "</ICartCoupons> \n";
                        }
                    }


                    // The header fields come from Global. userType and userTypeID both carry the
                    // same user type value, totalPayment is fixed at 0, and typeID is the task's
                    // first parameter.
                    String soapEnvelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                            "  <soap:Body>\n" +
                            "    <" + methodName + " xmlns=\"http://tempuri.org/\">\n" +
                            "      <request>\n" +
                              "       <publics>\n" +
                              "           <keys>\n" +
                              "               <keyIndex>1</keyIndex>\n" +
                              "               <keyStr>a</keyStr>\n" +
                              "               <IID>1</IID>\n" +
                              "           </keys>\n" +
                              "           <appID>" + appID + "</appID>\n" +
                              "           <userID>" + userID + "</userID>\n" +
                              "           <token>" + token + "</token>\n" +
                              "           <version>" + version + "</version>\n" +
                              "           <langCode>" + prmLangCode + "</langCode>\n" +
                              "           <companyID>" + companyIdA + "</companyID>\n" +
                              "           <iCompanyID>" + companyIdB + "</iCompanyID>\n" +
                              "           <userType>" + prmUserType + "</userType>\n" +
                              "           <userTypeID>" + prmUserType + "</userTypeID>\n" +
                              "           <tranDateTime>" + tranDateTime + "</tranDateTime>\n" +
                              "       </publics>\n" +
                              "       <coupons> " + pPromotions + "</coupons>\n" +
                              "       <cartID>" + cartId + "</cartID>\n" +
                              "       <totalPayment>0</totalPayment>\n" +
                              "       <typeID>" + prmTypeID + "</typeID>\n" +
                            "      </request>\n" +
                            "    </" + methodName + ">\n" +
                            "  </soap:Body>\n" +
                            "</soap:Envelope>";


                    Soap sp = new Soap();
                    // This call blocks the worker thread until the service answers.
                    String responseXml = sp.GetSoap(mURL, prmSOAPAction, soapEnvelope);

                    XmlParser parser = new XmlParser();
                    String xml;
                    Log.v("Res", responseXml);

                    // Both a null reference and the literal text "Null" are treated as no response
                    // and lead to the service-down alert.
                    if (responseXml != null && !responseXml.equals("Null")) {
                        xml = responseXml;
                        Document doc = parser.getDomElement(xml);
                        // A reply that does not parse, or that lacks either the messageID or the
                        // message element, is reported as the service being down. Returning here
                        // skips the reads below, which would otherwise fail on a missing node.
                        if (doc == null || doc.getElementsByTagName("messageID").item(0) == null || doc.getElementsByTagName("message").item(0) == null) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    global.showAlertDialog(ProductBasketPromotion.this, getString(R.string.textErrorServiceDown), true);
                                }
                            });
                            return;
                        }

                        NodeList nl1;
                        nl1 = doc.getElementsByTagName("messageID");
                        String messageID = nl1.item(0).getTextContent();

                        nl1 = doc.getElementsByTagName("message");
                        // Declared final so the alert Runnable below can capture it.
                        final String message = nl1.item(0).getTextContent();

                        // A messageID of "0" means the update succeeded and the screen is closed.
                        // Any other value shows the server's own message text.
                        if (messageID.equals("0")){
                            finish();
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    global.showAlertDialog(ProductBasketPromotion.this, message, true);
                                }
                            });
                        }

                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                global.showAlertDialog(ProductBasketPromotion.this, getString(R.string.textErrorServiceDown), true);
                            }
                        });
                    }
                }
            }.run();
            return "Ok";
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // doInBackground always returns "Ok", so the dialog is dismissed here whatever the
            // service replied.
            progressDialogDismiss();
        }
    }


}

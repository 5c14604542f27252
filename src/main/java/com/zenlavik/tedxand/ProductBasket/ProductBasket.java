/*
 * Shows the user's shopping basket as a sectioned list fetched from a JSON cart service, with
 * totals, an auto-pilot toggle and two checkout buttons. onCreate wires the navigation bar, loads
 * section-type icons from a device parameter into a lookup list, and sets the labels. onResume
 * then starts getBasketListXml, which posts a SOAP envelope in the background and, back on the UI
 * thread, rebuilds the rows and four flat lists of prepaid, promotion, product and company maps.
 * Those four lists and totalPaymentA are the state the checkout buttons hand to OrderConfirm, so
 * they hold whatever the last fetch filled in.
 */
package com.zenlavik.tedxand.ProductBasket;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.OrderConfirm.OrderConfirm;
import com.zenlavik.tedxand.ProductBasket.ProductBasketSection.listViewDetailItem;
import com.zenlavik.tedxand.ProductBasket.ProductBasketSection.listViewItem;
import com.zenlavik.tedxand.ProductBasket.ProductBasketSection.listViewSection;
import com.zenlavik.tedxand.ProductBasket.ProductBasketSection.listViewSectionAdapter;
import com.zenlavik.tedxand.ProductBasket.ProductBasketSection.listViewSectionBottom;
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

/**
 * Activity for the basket screen. Its list fields are created once and then cleared and refilled
 * by each fetch, never reassigned, so the same list objects live for the whole activity.
 */
public class ProductBasket extends Activity {

    //Object
    Global global;
    /**
     * Label texts for this screen keyed by field name, loaded from Global with argument 27.
     * getFieldValue falls back to the key itself when a name has no entry.
     */
    HashMap<String, String> languageFields;

    //Variables
    ProgressDialog progressDialog;

    /**
     * Shows productAndCompanyList through a listViewSectionAdapter that is set after each
     * successful fetch.
     */
    ListView listViewBasketList;

    /**
     * Rows of the list, mixing three row types per company. The list is cleared and rebuilt in
     * each onPostExecute.
     */
    ArrayList<listViewItem> productAndCompanyList = new ArrayList<listViewItem>();
    /**
     * Maps with keys secTypeID and iconURL, filled once in onCreate and searched by
     * getSectionIcon.
     */
    ArrayList<Map<String, String>> basketIconListArray = new ArrayList<Map<String, String>>();

    /**
     * One map per company with its prepaid and points amounts, both available and used.
     */
    ArrayList<Map<String, String>> allBasketPrepaidListArray = new ArrayList<Map<String, String>>();
    /**
     * Only promotions whose ichecked is 1, gathered across all companies into one list.
     */
    ArrayList<Map<String, String>> allBasketPromotionListArray = new ArrayList<Map<String, String>>();
    /**
     * One map per basket product with productID, cartProductID and count.
     */
    ArrayList<Map<String, String>> allBasketProductListArray = new ArrayList<Map<String, String>>();
    /**
     * One map per company with companyID, companyName and total.
     */
    ArrayList<Map<String, String>> allBasketCompanyListArray = new ArrayList<Map<String, String>>();

    /**
     * These four views show their labels until a successful fetch overwrites them with formatted
     * amounts.
     */
    TextView basketTotal;
    TextView basketTotalCargo;
    TextView basketTotalDiscount;
    TextView basketTotalGrandTotal;

    /**
     * Raw, unformatted totalPayment string from cartTotals. It stays "0" until a fetch sets it and
     * is not reset when the lists are cleared, so a failed fetch leaves the previous value.
     */
    String totalPaymentA = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //layout
        setContentView(R.layout.product_basket);

        //............................................................................................
        //firstly the Associating Global Object
        global = (Global)getApplicationContext();
        //............................................................................................

        //Genel mesaj nesnesi
        progressDialog = new ProgressDialog(this);
        // With cancelling off, back does not close the wait dialog; only progressDialogDismiss
        // does.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        listViewBasketList = (ListView)findViewById(R.id.listViewBasketList);

        //Custom Navigation Bar
        languageFields = ((Global)getApplicationContext()).getLanguageValues(27);
        RelativeLayout layout = (RelativeLayout)findViewById(R.id.customNavLayout);
        final ImageButton customNavButtonBack = (ImageButton)findViewById(R.id.customNavButtonBack);
        final ImageButton customNavButtonAutoPilot = (ImageButton)findViewById(R.id.customNavButtonAutoPilot);
        TextView customNavTextViewTitle = (TextView)findViewById(R.id.customNavTextViewTitle);

        customNavButtonBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                            public void onClick(View v) {
                        finish();
                    }
                }
        );

        // A missing parameter counts as 0 (off) and any other number as on. A non-numeric value
        // would make Integer.valueOf throw NumberFormatException.
        final int autoPilotStatus;

        if(global.getParameter("autoPilotStatus") == null)
        {
            autoPilotStatus = 0;
        }else {
            autoPilotStatus = Integer.valueOf(global.getParameter("autoPilotStatus"));
        }

        // Red icon means off, green means on; the toggle below swaps them.
        if(autoPilotStatus==0)
        {
            customNavButtonAutoPilot.setImageResource(R.drawable.icon_apilot_red);
        }else{
            customNavButtonAutoPilot.setImageResource(R.drawable.icon_apilot_green);
        }

        // The status is read again at tap time rather than taken from the final value above,
        // because an earlier tap may have changed it.
        customNavButtonAutoPilot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                int autoPilotStatus;

                if(global.getParameter("autoPilotStatus") == null)
                {
                    autoPilotStatus = 0;
                }else {
                    autoPilotStatus = Integer.valueOf(global.getParameter("autoPilotStatus"));
                }

                // When off, ask to enable; when on, ask to disable. "No" leaves everything as it
                // is.
                if(autoPilotStatus==0)
                {

                    new AlertDialog.Builder(ProductBasket.this)
                            .setTitle(getFieldValue("t.TitleAutoPilot"))
                            .setMessage(getFieldValue("t.AutoPilotEnableRequest"))
                            .setPositiveButton(getFieldValue("b.Yes"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The mode is stored before the fetch starts, because
                                    // doInBackground reads it into the autoPilotMode element of
                                    // the request.
                                    global.setParameter("autoPilotStatus", "1");
                                    customNavButtonAutoPilot.setImageResource(R.drawable.icon_apilot_green);
                                    // A new task object is needed each time, as an AsyncTask
                                    // instance can be executed only once.
                                    new getBasketListXml(ProductBasket.this).execute();

                                }
                            })
                            .setNegativeButton(getFieldValue("b.No"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();


                }else{


                    new AlertDialog.Builder(ProductBasket.this)
                            .setTitle(getFieldValue("t.TitleAutoPilot"))
                            .setMessage(getFieldValue("t.AutoPilotDisableRequest"))
                            .setPositiveButton(getFieldValue("b.Yes"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    global.setParameter("autoPilotStatus", "0");
                                    customNavButtonAutoPilot.setImageResource(R.drawable.icon_apilot_red);
                                    // Refetching makes the list reflect the server's cart for the
                                    // newly chosen mode.
                                    new getBasketListXml(ProductBasket.this).execute();


                                }
                            })
                            .setNegativeButton(getFieldValue("b.No"), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                }

            }
        });

        customNavTextViewTitle.setText(getFieldValue("t.TitleBasket"));

        basketTotal = (TextView)findViewById(R.id.basketTotal);
        basketTotalDiscount = (TextView)findViewById(R.id.basketTotalDiscount);
        basketTotalCargo = (TextView)findViewById(R.id.basketTotalCargo);
        basketTotalGrandTotal = (TextView)findViewById(R.id.basketTotalGrandTotal);

        //basketIconListArray Get Icons For SectionType

        String basketListIconJson = global.getParameterDevice("basketListIconJson");

        // Each entry must have secTypeID and iconURL, and iconURL is prefixed with the server
        // image path. If parsing fails partway, the entries already added stay, and products whose
        // type is missing get no icon.
        try {

            JSONArray basketListIcon = new JSONArray( basketListIconJson );

            for(int i=0; i < basketListIcon.length(); i++)
            {

                JSONObject basketListIconObject = basketListIcon.getJSONObject(i);
                String secTypeID = basketListIconObject.getString("secTypeID");
                String iconURL = global.getServerImagePath() + basketListIconObject.getString("iconURL");


                HashMap<String, String> rowData = new HashMap<String, String>();
                rowData.put("secTypeID", secTypeID);
                rowData.put("iconURL", iconURL);
                basketIconListArray.add(rowData);

                Log.v("JSON Image", secTypeID + iconURL);

            }

        } catch (JSONException e) {
            Log.v("JSON Exception", e.getMessage());
        }

        // basketIconListArray Get Icons For SectionType

        Button buttonOrderNow = (Button)findViewById(R.id.buttonOrderNow);
        // Both buttons send the same lists and total and differ only in typeId, 1 here and 8 for
        // buy now. Request code 1 lets onActivityResult close the basket when the order succeeds.
        buttonOrderNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intentA = new Intent(getApplicationContext(), OrderConfirm.class);
                // An ArrayList of HashMaps is Serializable, so these go in as Serializable extras.
                intentA.putExtra("product", allBasketProductListArray);
                intentA.putExtra("prepaid", allBasketPrepaidListArray);
                intentA.putExtra("promotion", allBasketPromotionListArray);
                intentA.putExtra("company", allBasketCompanyListArray);
                intentA.putExtra("totalPayment", totalPaymentA);
                intentA.putExtra("typeId", 1);
                // The auto-pilot mode is read at the tap, since its dialog may have changed it.
                intentA.putExtra("autoPilot", global.getParameter("autoPilotStatus")==null ? "0" : global.getParameter("autoPilotStatus"));
                startActivityForResult(intentA, 1);
            }
        });

        Button buttonBuyNow = (Button)findViewById(R.id.buttonBuyNow);
        buttonBuyNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intentA = new Intent(getApplicationContext(), OrderConfirm.class);
                intentA.putExtra("product", allBasketProductListArray);
                intentA.putExtra("prepaid", allBasketPrepaidListArray);
                intentA.putExtra("promotion", allBasketPromotionListArray);
                intentA.putExtra("company", allBasketCompanyListArray);
                intentA.putExtra("totalPayment", totalPaymentA);
                // Same extras as order now, except typeId 8.
                intentA.putExtra("typeId", 8);
                intentA.putExtra("autoPilot", global.getParameter("autoPilotStatus")==null ? "0" : global.getParameter("autoPilotStatus"));
                startActivityForResult(intentA, 1);
            }
        });

        // Labels are set here, but the totals views are overwritten by amounts after each
        // successful fetch.
        buttonOrderNow.setText(getFieldValue("b.OrderNow"));
        buttonBuyNow.setText(getFieldValue("b.BuyNow"));
        basketTotal.setText(getFieldValue("t.Total"));
        basketTotalDiscount.setText(getFieldValue("t.Discount"));
        basketTotalCargo.setText(getFieldValue("t.CArgo"));
        basketTotalGrandTotal.setText(getFieldValue("t.GrandTotal"));

    }

    /**
     * Looks up a label text, returning the key when no entry exists; for example, a missing
     * "b.Yes" shows as "b.Yes".
     */
    private String getFieldValue(String fieldName){

        String ret = fieldName;

        if(languageFields.get(fieldName) != null){

            ret = languageFields.get(fieldName);

        }

        return ret;

    }

    @Override
    protected void onResume() {
            // Fetching on every resume covers the first start after onCreate and every return from
            // OrderConfirm that did not finish the basket, so the list follows server changes.
            super.onResume();

            new getBasketListXml(ProductBasket.this).execute();

    }

    /**
     * Posted to the UI thread so it can be called from anywhere. The isShowing check keeps
     * repeated calls from showing it twice, and the message is set each time from the current
     * labels.
     */
    private void progressDialogShow(){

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
     * Any RuntimeException from dismiss is caught and logged so that closing the dialog cannot end
     * the activity.
     */
    private void progressDialogDismiss() {
        runOnUiThread(new Runnable() {
            public void run() {
                if(progressDialog != null && progressDialog.isShowing()) {
                    try{progressDialog.dismiss();}catch (RuntimeException e){Log.v("PD_EX", e.getMessage().toString());}
                }
            }
        });
    }

    //Delivery Of Icon
    private String getSectionIcon(String iconId){

        // Scans the whole list without stopping, so when two entries share a secTypeID the later
        // URL wins. Returns null when nothing matches; the caller skips null results.
        String ret = null;

        for (int i = 0; i < basketIconListArray.size(); i++) {
            if(basketIconListArray.get(i).get("secTypeID").equals(iconId)){
                ret = basketIconListArray.get(i).get("iconURL");
            }
        }

        return ret;

    }
    //Delivery Of Icon

    @Override
    public void onBackPressed() {
        // Back simply closes the screen, just as the navigation back button and the home item do.
        this.finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:

                finish();

                break;

            default:
                break;
        }

        // Returns true for every item, including those that reach the default branch.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The basket closes only when OrderConfirm, started with request
        // code 1, reports success.
        if(requestCode == 1 && resultCode == RESULT_OK) { finish();}

    }

    //getBasketListXml Class
    class getBasketListXml extends AsyncTask <Object, Void, String> {

        /**
         * responseJson carries the raw reply from doInBackground, on the worker thread, to
         * onPostExecute on the UI thread.
         */
        Context context;
        String responseJson;

        getBasketListXml(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The task is cancelled after the redirect, so the dialog, the list clearing and the
            // fetch below do not run.
            if(((Global)getApplicationContext()).appGoHome()){

                // When Global reports that the app must go home, the user is sent to LoginActivity
                // with clear-top and single-top flags, and this screen closes.
                Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(logoutIntent);
                finish();
                cancel(true);
                return;

            };

            // The four checkout lists are emptied before the fetch, so they stay empty if the
            // reply fails or reports an error.
            progressDialogShow();

            allBasketPrepaidListArray.clear();
            allBasketPromotionListArray.clear();
            allBasketProductListArray.clear();
            allBasketCompanyListArray.clear();

        }

        @Override
        protected String doInBackground(Object... params) {

            // The JSON service is reached by renaming the endpoint, e.g. ".../Service.asmx"
            // becomes ".../ServiceJson.asmx".
            String serviceUrl = global.getServiceUrl();
            serviceUrl = serviceUrl.replace(".asmx", "Json.asmx");
            String userId = global.getLoginId();
            String applicationId = global.getApplicationId();
            String token = global.getLoginToken();
            String version = global.getVersion();
            Integer companyId = global.getCompanyIdA();
            Integer iCompanyId = global.getCompanyIdB();
            String soapMethodName = "EngineCart";
            String soapNameSpace = "http://tempuri.org/";
            String soapAction = soapNameSpace + soapMethodName;
            String urlAddress = serviceUrl + "?op=" + soapMethodName;

            String languageCode = ((Global) getApplicationContext()).getLanguageCode();

            // The timestamp is local device time with milliseconds and no zone offset, in the
            // pattern shown, using Locale.US digits.
            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);

            // Same default as elsewhere: a missing mode is sent as "0".
            String autoPilotStatus = global.getParameter("autoPilotStatus")==null ? "0" : global.getParameter("autoPilotStatus");

            // The envelope carries the auto-pilot mode, the server basket id and the session
            // fields from Global inside the publics element.
            String soapRequest =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                            "  <soap:Body>\n" +
                            "    <EngineCart xmlns=\"http://tempuri.org/\">\n" +
                            "       <request>\n" +
                            "        <autoPilotMode>" + autoPilotStatus + "</autoPilotMode>\n" +
                            "        <cartID>" + global.getServerBasketId() + "</cartID>\n" +
                            "        <publics>\n" +
                            "          <keys>\n" +
                            "            <keyIndex>1</keyIndex>\n" +
                            "            <keyStr>a</keyStr>\n" +
                            "            <IID>1</IID>\n" +
                            "          </keys>\n" +
                            "          <appID>" + applicationId + "</appID>\n" +
                            "          <userID>" + userId + "</userID>\n" +
                            "          <token>" + token + "</token>\n" +
                            "          <version>" + version + "</version>\n" +
                            "          <langCode>" + languageCode + "</langCode>\n" +
                            "          <companyID>" + companyId + "</companyID>\n" +
                            "          <iCompanyID>" + iCompanyId + "</iCompanyID>\n" +
                            "          <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                            "        </publics>\n" +
                            "       </request>\n" +
                            "    </EngineCart>\n" +
                            "  </soap:Body>\n" +
                            "</soap:Envelope>";

            Soap soap = new Soap();

            // The blocking network call runs here, on the worker thread. Its reply is parsed
            // later, on the UI thread, and the "Ok" returned below is not read by onPostExecute.
            responseJson = soap.GetSoap(serviceUrl,soapAction,soapRequest);

            XmlParser parser = new XmlParser();

            return "Ok";

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The wait dialog is closed first, whatever the outcome of parsing.
            progressDialogDismiss();

            // Rows are rebuilt in a fixed order for each company: one listViewSection, its
            // listViewDetailItem rows, then one listViewSectionBottom. The shown adapter is told
            // of the clearing, since an error reply sets no new one.
            productAndCompanyList.clear();
            if (listViewBasketList.getAdapter() != null) ((BaseAdapter) listViewBasketList.getAdapter()).notifyDataSetChanged();

            try {

                // If the reply is not valid JSON, the JSONException is logged, the row list stays
                // empty, and the empty-basket alert below is shown.
                JSONObject response = new JSONObject(responseJson);

                Log.v("Res", response.toString());

                JSONObject returnCode = response.getJSONObject("returnCode");
                // messageID arrives as a string; 0 means success, and any other value shows the
                // server's message instead of rows.
                int messageId = Integer.valueOf(returnCode.getString("messageID").toString());
                String message = returnCode.getString("message");

                if(messageId == 0){

                    // With an empty cartCompany array no rows are added, the totals keep their
                    // earlier text, and the empty-basket alert follows.
                    JSONArray cartCompany = response.getJSONArray("cartCompany");

                    for(int i=0; i<cartCompany.length(); i++){

                        JSONObject cartCompanyObject = cartCompany.getJSONObject(i);

                        JSONObject cs = cartCompanyObject.getJSONObject("companySingle");
                        // cartTotals sits at the top level of the reply, so each company pass
                        // writes the same totals and the same totalPaymentA again.
                        JSONObject ct = response.getJSONObject("cartTotals");
                        JSONObject csu = cartCompanyObject.getJSONObject("used");

                        // prepaidUsed and uPrepaid both hold the used prepaid amount from the
                        // company's used object.
                        HashMap<String, String> prepaidRowData = new HashMap<String, String>();
                        prepaidRowData.put("companyID", cs.getString("companyID"));
                        prepaidRowData.put("prepaid", cs.getString("cPrepaid"));
                        prepaidRowData.put("prepaidUsed", csu.getString("uPrepaid"));
                        prepaidRowData.put("uPrepaid", csu.getString("uPrepaid"));
                        prepaidRowData.put("point", cs.getString("cPoints"));
                        prepaidRowData.put("pointUsed", csu.getString("uPoints"));
                        allBasketPrepaidListArray.add(prepaidRowData);

                        String totalSale = global.priceFormat(ct.getDouble("totalSale")) + " " + ct.getString("crCode");
                        String totalDiscount = global.priceFormat(ct.getDouble("totalDiscount")) + " " + ct.getString("crCode");
                        String totalCargo = global.priceFormat(ct.getDouble("cargoPayment")) + " " + ct.getString("crCode");
                        String totalGrandTotal = global.priceFormat(ct.getDouble("totalPayment")) + " " + ct.getString("crCode");

                        basketTotal.setText(totalSale);
                        basketTotalDiscount.setText(totalDiscount);
                        basketTotalCargo.setText(totalCargo);
                        basketTotalGrandTotal.setText(totalGrandTotal);

                        // Kept as the raw server string, unlike the formatted text shown in the
                        // grand-total view.
                        totalPaymentA = ct.getString("totalPayment");

                        // Combines the basketPrepaid resource text, the formatted available amount
                        // and the company's currency code.
                        String cPrepaid = getString(R.string.basketPrepaid) + " " + global.priceFormat(cs.getDouble("cPrepaid")) + " " +cs.getString("crCode");
                        String cPrepaidUsed = global.priceFormat(csu.getDouble("uPrepaid"));
                        String cPoints = cs.getString("cPoints") + " " + cs.getString("pointName");

                        String RGBColor = "";
                        String RGBTextColor = "";

                        // isNull is true for a missing key or a JSON null, so either case leaves
                        // the color as an empty string.
                        if(!cs.isNull("RGBColor")){RGBColor = cs.getString("RGBColor");}
                        if(!cs.isNull("RGBTextColor")){RGBTextColor = cs.getString("RGBTextColor");}

                        JSONArray activities = cartCompanyObject.getJSONArray("activities");
                        JSONArray promotions = cartCompanyObject.getJSONArray("promotions");

                        // Only promotions marked with ichecked 1 go to the checkout list. The
                        // section row below still receives the full promotions array as text.
                        for(int l=0; l<promotions.length(); l++){

                            JSONObject pro = promotions.getJSONObject(l);

                            if(pro.getInt("ichecked") == 1){

                                HashMap<String, String> rowData = new HashMap<String, String>();
                                rowData.put("cartCompanyID", pro.getString("cartCompanyID"));
                                rowData.put("priID", pro.getString("priID"));
                                rowData.put("count", pro.getString("count"));
                                rowData.put("scenarioID", pro.getString("scenarioID"));
                                rowData.put("redemptionID", pro.getString("redemptionID"));
                                rowData.put("ichecked", pro.getString("ichecked"));
                                rowData.put("promName", pro.getString("promName"));
                                rowData.put("promID", pro.getString("promID"));
                                allBasketPromotionListArray.add(rowData);

                            }

                        }

                        // The section row gets the shared prepaid and promotion lists, which by
                        // this point hold entries for this company and every earlier one.
                        productAndCompanyList.add(
                                new listViewSection(
                                        cs.getInt("companyID"),
                                        cs.getString("companyName"),
                                        cPrepaid,
                                        cPrepaidUsed,
                                        cPoints,
                                        activities.toString(),
                                        promotions.toString(),
                                        allBasketPrepaidListArray,
                                        allBasketPromotionListArray,
                                        RGBColor,
                                        RGBTextColor
                                )
                        );

                        HashMap<String, String> companyRow = new HashMap<String, String>();
                        companyRow.put("companyID", cs.getString("companyID"));
                        companyRow.put("companyName", cs.getString("companyName"));
                        companyRow.put("total", cs.getString("total"));
                        allBasketCompanyListArray.add(companyRow);

                        // Each product adds one detail row and one checkout map, so rows and
                        // allBasketProductListArray grow together.
                        JSONArray products = cartCompanyObject.getJSONArray("products");

                        for(int j=0; j<products.length(); j++){

                            JSONObject po = products.getJSONObject(j);

                            ArrayList<String> iconListArray = new ArrayList<String>();

                            JSONArray poi = po.getJSONArray("icons");

                            // Each icon's secTypeID is resolved through getSectionIcon, and types
                            // with no known icon are dropped.
                            for(int k=0; k<poi.length(); k++){

                                JSONObject poie = poi.getJSONObject(k);
                                String sectionIcon = getSectionIcon(poie.getString("secTypeID"));
                                Log.v("Icons", poie.getString("secTypeID"));
                                if(sectionIcon != null){iconListArray.add(sectionIcon);}

                            }

                            String price = global.priceFormat(po.getDouble("price")) + " " + po.getString("crCode");
                            String discountPrice = global.priceFormat(po.getDouble("discPrice")) + " " + po.getString("crCode");
                            String pointPrice = " " + po.getString("point") + " ";
                            // "1" when the discounted price is lower than the normal one: price
                            // 100 and discPrice 80 give "1", while equal prices give "0".
                            String activePriceText = po.getDouble("price") > po.getDouble("discPrice") ? "1" : "0";

                            productAndCompanyList.add(
                                    new listViewDetailItem(
                                            po.getInt("productID"),
                                            po.getInt("cartProductID"),
                                            Integer.valueOf(po.getString("count")),
                                            po.getString("name"),
                                            pointPrice,
                                            cs.getString("pointName"),
                                            price,
                                            discountPrice,
                                            activePriceText,
                                            po.getString("imageURL"),
                                            iconListArray,
                                            po.getString("cartCompanyID"),
                                            po.getString("npID")
                                    )
                            );

                            HashMap<String, String> productRow = new HashMap<String, String>();
                            productRow.put("productID", po.getString("productID"));
                            productRow.put("cartProductID", po.getString("cartProductID"));
                            productRow.put("count", po.getString("count"));
                            allBasketProductListArray.add(productRow);

                        }

                        // The cargo label falls back to the textCargo resource when cargoName is
                        // missing or null.
                        String cArgoName = getString(R.string.textCargo);
                        if(!cs.isNull("cargoName")){cArgoName = cs.getString("cargoName");}
                        Log.v("Gelen ", cs.toString());

                        // This closes the company's block. Its amount is the company's raw
                        // cargoPayment string with the currency code from cartTotals, not passed
                        // through priceFormat.
                        productAndCompanyList.add(
                                new listViewSectionBottom(
                                        cs.getInt("companyID"),
                                        cArgoName,
                                        cs.getString("cargoPayment") + " " + ct.getString("crCode")
                                )
                        );

                    }

                    // A new adapter is built on each success. FOCUS_AFTER_DESCENDANTS lets
                    // focusable views inside rows take focus before the list does.
                    listViewSectionAdapter adapter = new listViewSectionAdapter(ProductBasket.this, productAndCompanyList);
                    listViewBasketList.setAdapter(adapter);
                    listViewBasketList.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);

                }
                else{

                    // onPostExecute already runs on the UI thread, so runOnUiThread runs this at
                    // once.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            global.showAlertDialog(ProductBasket.this, message, false);
                        }
                    });

                }


            } catch (JSONException e) {
                Log.d("JSONException", e.getMessage());
            }

            // Checked after every outcome, so an error reply or a parse failure also leads to the
            // empty-basket alert, after any server message.
            if(productAndCompanyList.size() <= 0){

                runOnUiThread(new Runnable() {
                    public void run() {
                        global.showAlertDialog(ProductBasket.this, getString(R.string.textBasketIsEmpty), true);
                    }
                });

            }

        }

    }
    //getBasketListXml Class

}

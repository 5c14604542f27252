/*
 * Shows product search results in pages of 20 and opens a product's detail screen on tap. onCreate
 * reads the search text and group ID from the launching intent and starts the first
 * GetProductSearch from lastID 0. After that, the scroll listener starts another request whenever
 * the bottom row is visible and paging is still on. Each task builds a SOAP envelope and sends it
 * to the JSON variant of the service URL. On the UI thread it parses the JSON reply into string
 * maps and appends them to productListArray, which backs the list adapter. The tasks and the
 * activity share listLastId, listLoadNext and groupID as the paging cursor and filter.
 */
package com.zenlavik.tedxand.mainMenuTab;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.ProductBasket.ProductBasket;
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

public class MainMenuProductSearchResult extends Activity {

    HashMap<String, String> languageFields;
    ListView listViewSearchResult;
    /**
     * One map of display strings per row. The list has no header views, so a tapped position is
     * used directly as the index here.
     */
    ArrayList<Map<String, String>> productListArray = new ArrayList<Map<String, String>>();
    ProgressDialog progressDialog;
    Global global;
    SimpleAdapterSR simpleAdapterSearchResult;

    /**
     * Group filter from the intent, 0 when absent. The task reads it when it builds each request.
     */
    Integer groupID;
    /**
     * The lastID the server returned for the last accepted page, starting at 0. Each new request
     * sends it, and onPostExecute compares every reply against it.
     */
    Integer listLastId;
    /**
     * Set to false when a page is empty or lastID stops advancing. Nothing here sets it back to
     * true, so once paging stops it stays off for this screen.
     */
    boolean listLoadNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu_product_search_result);

        // One dialog is shared by every request. Show and dismiss both check isShowing before
        // acting.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        global = ((Global) getApplicationContext());

        languageFields = ((Global) getApplicationContext()).getLanguageValues(73);

        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.customNavLayout);
        final ImageButton customNavButtonBack = (ImageButton) findViewById(R.id.customNavButtonBack);
        final ImageButton customNavButtonBasket = (ImageButton) findViewById(R.id.customNavButtonBasket);
        TextView customNavButtonBasketBadge = (TextView) findViewById(R.id.customNavButtonBasketBadge);
        RelativeLayout customNavButtonBasketLayout = (RelativeLayout) findViewById(R.id.customNavButtonBasketLayout);
        RelativeLayout customNavButtonNotificationsLayout = (RelativeLayout) findViewById(R.id.customNavButtonNotificationsLayout);
        ImageButton customNavButtonNotifications = (ImageButton) findViewById(R.id.customNavButtonNotifications);
        final TextView customNavTextViewTitle = (TextView) findViewById(R.id.customNavTextViewTitle);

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

        customNavTextViewTitle.setText(getFieldValue("t.TitleSearchProductResult"));
        // Hides the basket and notification containers on this screen.
        customNavButtonBasketLayout.setVisibility(View.GONE);
        customNavButtonNotificationsLayout.setVisibility(View.GONE);

        listViewSearchResult = (ListView) findViewById(R.id.listViewSearchResult);

        groupID = getIntent().getIntExtra("groupID", 0);
        listLastId = 0;
        listLoadNext = true;
        final String searchText = getIntent().getStringExtra("searchText");
        // The reply is handled on the UI thread after onCreate returns, and by then the adapter
        // set below is attached.
        new GetProductSearch(this, listLastId, 20, searchText).execute();

        String[] from = {"name", "companyName", "priceFull", "rateFull"};
        // The four keys fill text1, text2, text3 and text5 of each row in the same order, so both
        // arrays must keep the same length.
        simpleAdapterSearchResult = new SimpleAdapterSR(this, productListArray, R.layout.listview_search_result, from, new int[] {R.id.text1, R.id.text2, R.id.text3, R.id.text5});
        listViewSearchResult.setAdapter(simpleAdapterSearchResult);

        listViewSearchResult.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row is on screen. With 20 rows, first 12 and 8 visible gives
                // 20 and loads more, while first 10 and 8 visible gives 18 and does not. A total
                // of 0 skips the empty list, so only onCreate requests the first page.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    if (listLoadNext) {
                        // Scrolling can fire this several times while a request is pending, each
                        // time with the same listLastId. onPostExecute keeps only the first reply
                        // for that cursor.
                        new GetProductSearch(MainMenuProductSearchResult.this, listLastId, 20, searchText).execute();
                    }
                }
            }
        });
        listViewSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent productDetail = new Intent(MainMenuProductSearchResult.this, MainMenuProductDetail.class);
                productDetail.putExtra("productId", productListArray.get(position).get("productID"));
                productDetail.putExtra("oCompanyID", productListArray.get(position).get("oCompanyID"));
                productDetail.putExtra("npID", productListArray.get(position).get("npID"));
                startActivity(productDetail);
            }
        });
    }

    /**
     * Returns the label for the key from language set 73, or the key itself if none is found.
     */
    private String getFieldValue(String fieldName) {

        String ret = fieldName;
        if (languageFields.get(fieldName) != null) {
            ret = languageFields.get(fieldName);
        }
        return ret;
    }

    private void progressDialogShow() {
        // Posted to the UI thread so task callbacks can call it. The isShowing check stops
        // overlapping requests from showing the dialog a second time.
        runOnUiThread(new Runnable() {
            @Override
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
            @Override
            public void run() {
                // A RuntimeException from dismiss is caught and logged under PD_EX rather than
                // propagated.
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (RuntimeException e) {

                        Log.v("PD_EX", e.getMessage().toString());
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up action closes the screen, the same as the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // Back finishes this screen directly and returns to whatever started it.
        finish();
        return;
    }


    /**
     * One page request. listPosition is the lastID sent, which is later compared with the
     * activity's cursor, and listLimit is the page size. responseJson carries the raw reply from
     * the background thread to onPostExecute.
     */
    class GetProductSearch extends AsyncTask<Object, Void, String> {
        Context context;
        int listPosition;
        int listLimit;
        String responseJson;
        String searchText;

        GetProductSearch(Context context, int listPosition, int listLimit, String searchText) {

            this.context = context;
            this.listPosition = listPosition;
            this.listLimit = listLimit;
            this.searchText = searchText;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // When appGoHome() is true, the app returns to LoginActivity and finishes this screen;
            // the task is cancelled, so no progress dialog is requested.
            if (((Global) getApplicationContext()).appGoHome()) {
                Intent i = new Intent(getBaseContext(), LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                finish();
                // AsyncTask calls onCancelled instead of onPostExecute for a cancelled task, so no
                // reply handling follows.
                cancel(true);
                return;
            }
            progressDialogShow();
        }

        @Override
        protected String doInBackground(Object... params) {
            // Session values from Global are read on the background thread when the request is
            // built.
            String urlPath = global.getServiceUrl();
            // Inserts "Json" before every ".asmx" in the URL, so ".../Service.asmx" becomes
            // ".../ServiceJson.asmx". The reply from this endpoint is parsed as JSON below.
            urlPath = urlPath.replace(".asmx", "Json.asmx");
            String userID = global.getLoginId();
            String appID = global.getApplicationId();
            String token = global.getLoginToken();
            String version = global.getVersion();
            Integer companyIDA = global.getCompanyIdA();
            Integer companyIDB = global.getCompanyIdB();
            final Integer userType = global.getUserTypeId();

            String soapMethodName = "GetProductSearch";
            String soapNameSpace = "http://tempuri.org/";
            String soapAction = soapNameSpace + soapMethodName;
            String baseUrl = urlPath + "?op=" + soapMethodName;

            // Get Language Code
            String langCode = ((Global) getApplicationContext()).getLanguageCode();

            // Get Current Time
            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            // Local time with milliseconds and no zone offset. Locale.US keeps the digits ASCII.
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            final String currentDateTime = date.format(currentLocalTime);

            // Values are concatenated into the XML as they are; only searchText is HTML-escaped,
            // so "A&B" is sent as "A&amp;B". A null searchText is written as the literal text
            // "null".
            final String request = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <GetProductSearch xmlns=\"http://tempuri.org/\">\n" +
                    "       <request>\n" +
                    "        <publics>\n" +
                    "          <keys>\n" +
                    "            <keyIndex>1</keyIndex>\n" +
                    "            <keyStr>a</keyStr>\n" +
                    "            <IID>1</IID>\n" +
                    "          </keys>\n" +
                    "          <appID>" + appID + "</appID>\n" +
                    "          <userID>" + userID + "</userID>\n" +
                    "          <token>" + token + "</token>\n" +
                    "          <version>" + version + "</version>\n" +
                    "          <langCode>" + langCode + "</langCode>\n" +
                    "          <companyID>" + companyIDA + "</companyID>\n" +
                    "          <iCompanyID>" + companyIDB + "</iCompanyID>\n" +
                    "          <userType>" + userType + "</userType>\n" +
                    "          <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                    "          <lVersion>0</lVersion>\n" +
                    "        </publics>\n" +
                    "        <searchTypes>\n" +
                    "          <letters>" + (searchText == null ? null : TextUtils.htmlEncode(searchText)) + "</letters>\n" +
                    "          <lastID>" + listPosition + "</lastID>\n" +
                    "          <range>" + listLimit + "</range>\n" +
                    "          <sensibility>0</sensibility>\n" +
                    "          <typeID>0</typeID>\n" +
                    "          <distanceType>0</distanceType>\n" +
                    "          <searchType>0</searchType>\n" +
                    "          <groupID>" + groupID + "</groupID>\n" +
                    "          <categoryID>0</categoryID>\n" +
                    "        </searchTypes>\n" +
                    "       </request>\n" +
                    "    </GetProductSearch>\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";

            Soap soap = new Soap();
            // The reply text is kept in responseJson. onPostExecute ignores the returned "Ok".
            responseJson = soap.GetSoap(urlPath, soapAction, request);
            XmlParser XmlParser = new XmlParser();
            Log.v("Req", request);
            return "Ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // The dialog is dismissed before parsing, so it closes after a success, a server error
            // or a JSON exception alike.
            progressDialogDismiss();
            try {
                JSONObject responseJsonRoot = new JSONObject(responseJson);
                JSONObject returnCode = responseJsonRoot.getJSONObject("returnCode");
                // messageID arrives as a string, and 0 marks success. Any other value shows the
                // server's message instead of adding rows.
                final int messageID = Integer.valueOf(returnCode.getString("messageID").toString());
                final String message = returnCode.getString("message");

                if (messageID == 0) {
                    Boolean addData = true;
                    // A reply to a lastID that is no longer the current one repeats a page already
                    // added and is dropped. A lastID equal to the current one means no new page:
                    // paging stops and this batch is not added. For example, 0 → 20 adds rows,
                    // but a second reply of 20 adds nothing.
                    if (listPosition != listLastId) {
                        addData = false;
                    }
                    else if (responseJsonRoot.getInt("lastID") != listLastId) {
                        listLastId = responseJsonRoot.getInt("lastID");
                    }
                    else {
                        listLoadNext = false;
                        addData = false;
                    }

                    JSONArray products = responseJsonRoot.getJSONArray("products");
                    // Every product is parsed into a map even when addData is false, but only an
                    // accepted page reaches productListArray.
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject productsObject = products.getJSONObject(i);
                        String _point = productsObject.get("point").toString();
                        String _rate = productsObject.get("rate").toString();
                        String _price = productsObject.get("price").toString();
                        String _discPrice = productsObject.get("discPrice").toString();
                        String _name = productsObject.get("name").toString();
                        String _crCode = productsObject.get("crCode").toString();
                        String _companyName = productsObject.get("companyName").toString();
                        String _productID = productsObject.get("productID").toString();
                        // The reply's imageURL gets the server image path put in front of it.
                        String _imageURL = global.getServerImagePath() + productsObject.get("imageURL").toString();
                        String _oCompanyID = productsObject.getString("oCompanyID");
                        String _npID = productsObject.getString("npID");

                        Map<String, String> infoList = new HashMap<String, String>();
                        infoList.put("point", _point);
                        infoList.put("rate", _rate);
                        // rateFull puts the percent sign first, so rate 15 becomes "%15".
                        // priceFull and discPriceFull are the formatted amount, a space, then
                        // crCode.
                        infoList.put("rateFull", "%" + _rate);
                        infoList.put("price", _price);
                        infoList.put("discPrice", _discPrice);
                        infoList.put("priceFull", global.priceFormat(Double.valueOf(_price)) + " " + _crCode);
                        infoList.put("discPriceFull", global.priceFormat(Double.valueOf(_discPrice)) + " " + _crCode);
                        infoList.put("name", _name);
                        infoList.put("crCode", _crCode);
                        infoList.put("companyName", _companyName);
                        infoList.put("productID", _productID);
                        infoList.put("imageURL", _imageURL);
                        infoList.put("oCompanyID", _oCompanyID);
                        infoList.put("npID", _npID);

                        if (addData) {
                            productListArray.add(infoList);
                        }
                    }
                    // An empty page ends paging even if lastID advanced, so later scrolls send no
                    // further requests.
                    if (products.length() <= 0) {
                        listLoadNext = false;
                    }
                    // Only an accepted page refreshes the adapter. A dropped reply leaves the list
                    // as it was.
                    if (addData == true) {
                        simpleAdapterSearchResult.notifyDataSetChanged();
                    }
                }
                else {
                    // onPostExecute already runs on the UI thread, so the alert runs at once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            global.showAlertDialog(MainMenuProductSearchResult.this, message, false);
                        }
                    });
                }
            }
            catch (JSONException e) {
                // A reply that fails JSON parsing is only logged. Rows already added stay in the
                // list.
                Log.d("JSONException", e.getMessage());
            }
        }
    }
}

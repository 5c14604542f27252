/*
 * Shows the full detail of one store order, whose ID arrives as the "selectedTranID" intent extra,
 * by fetching it from a SOAP service and splitting it into per-company sections. onCreate binds
 * each list view to a list of row maps through a SimpleAdapter and then starts GetTranDetails. The
 * task's background step parses the XML reply into master lists tagged with a company ID, and its
 * UI-thread step fills the order header and company list. Tapping a company, or the only company
 * when there is one, runs selectCompany. It copies that company's rows into the "Selected" lists
 * that the lower four adapters display.
 */
package com.zenlavik.tedxand.OrderListStore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenlavik.tedxand.CustomListView;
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

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OrderDetailStore extends Activity
{
    /**
     * Localized strings keyed by names such as "t.OrderNo", loaded once in onCreate and read only
     * through getFieldValue.
     */
    HashMap<String,String> languageFields;

    TextView textView1;
    TextView textView2;
    TextView textView3;
    TextView textView4;
    TextView textViewPaymentTypeName;
    TextView textViewOrderTypeName;

    LinearLayout linearLayout1;
    LinearLayout linearLayout2;
    LinearLayout linearLayout3;
    LinearLayout linearLayout4;

    SimpleAdapter simpleAdapter1;
    SimpleAdapter simpleAdapter2;
    SimpleAdapter simpleAdapter3;
    SimpleAdapter simpleAdapter4;
    SimpleAdapter simpleAdapter5;

    CustomListView listView1;
    CustomListView listView2;
    CustomListView listView3;
    CustomListView listView4;
    CustomListView listView5;

    /**
     * Master lists filled from the server reply; every row map carries a "companyID" key that
     * selectCompany filters on. They are final and only ever cleared and refilled, because the
     * adapters keep references to these exact list objects.
     */
    final ArrayList<Map<String, String>> orderCompanyArray = new ArrayList<Map<String,String>>();
    final ArrayList<Map<String, String>> orderProductArray = new ArrayList<Map<String,String>>();
    final ArrayList<Map<String, String>> orderPromotionArray = new ArrayList<Map<String,String>>();
    final ArrayList<Map<String, String>> orderOrderArray = new ArrayList<Map<String,String>>();
    final ArrayList<Map<String, String>> orderPaymentArray = new ArrayList<Map<String,String>>();

    /**
     * Per-company subsets of the master lists, rebuilt by selectCompany; listView2 to listView5
     * display these rather than the masters.
     */
    final ArrayList<Map<String, String>> orderProductSelectedArray = new ArrayList<Map<String,String>>();
    final ArrayList<Map<String, String>> orderPromotioSelectedArray = new ArrayList<Map<String,String>>();
    final ArrayList<Map<String, String>> orderOrderSelectedArray = new ArrayList<Map<String,String>>();
    final ArrayList<Map<String, String>> orderPaymentSelectedArray = new ArrayList<Map<String,String>>();

    Global global;

    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.order_detail);

        this.progressDialog = new ProgressDialog(this);

        this.progressDialog.setCancelable(false);
        this.progressDialog.setIndeterminate(false);

        // The application object is cast to Global here and also inside the task and runnables, so
        // the app must be configured to use Global as its Application class.
        this.global = ((Global) getApplicationContext());

        //Language
        this.languageFields = ((Global) getApplicationContext()).getLanguageValues(37);

        //Layout
        RelativeLayout customNavLayout = (RelativeLayout) findViewById(R.id.customNavLayout);
        ImageButton customNavButtonBack = (ImageButton) findViewById(R.id.customNavButtonBack);
        ImageButton customNavButtonBasket = (ImageButton) findViewById(R.id.customNavButtonBasket);
        TextView customNavButtonBasketBadge = (TextView) findViewById(R.id.customNavButtonBasketBadge);
        RelativeLayout customNavButtonBasketLayout = (RelativeLayout) findViewById(R.id.customNavButtonBasketLayout);
        RelativeLayout customNavButtonNotificationsLayout = (RelativeLayout) findViewById(R.id.customNavButtonNotificationsLayout);
        ImageButton customNavButtonNotifications = (ImageButton) findViewById(R.id.customNavButtonNotifications);
        TextView customNavTextViewTitle = (TextView) findViewById(R.id.customNavTextViewTitle);

        //Control Clicks
        customNavButtonBack.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        customNavButtonBasket.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent ProductBasketActivity = new Intent(getApplicationContext(),ProductBasket.class);
                startActivity(ProductBasketActivity);
            }
        });

        customNavButtonNotifications.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            }
        });

        //Control Values
        customNavTextViewTitle.setText(getFieldValue("t.TitleStoreOrderDetail"));
        // Basket and notification entries are hidden on this screen, so the basket click listener
        // above is wired but unreachable while its layout stays GONE.
        customNavButtonBasketLayout.setVisibility(View.GONE);
        customNavButtonNotificationsLayout.setVisibility(View.GONE);

        //Layout
        textView1 = (TextView)findViewById(R.id.textView1);
        textView2 = (TextView)findViewById(R.id.textView2);
        textView3 = (TextView)findViewById(R.id.textView3);
        textView4 = (TextView)findViewById(R.id.textView4);
        textViewPaymentTypeName = (TextView)findViewById(R.id.textViewPaymentTypeName);
        textViewOrderTypeName = (TextView)findViewById(R.id.textViewOrderTypeName);

        linearLayout1 = (LinearLayout)findViewById(R.id.linearLayout1);
        linearLayout2 = (LinearLayout)findViewById(R.id.linearLayout2);
        linearLayout3 = (LinearLayout)findViewById(R.id.linearLayout3);
        linearLayout4 = (LinearLayout)findViewById(R.id.linearLayout4);

        listView1 = (CustomListView)findViewById(R.id.listView1);
        String[] from1 = new String[] {"companyName","companyTotalA"};
        int[] to1 = new int[] {R.id.text1,R.id.text2};
        // Company rows show "companyName" and the combined "companyTotalA" text. The adapter is
        // bound to orderCompanyArray, which stays empty until onPostExecute copies the parsed
        // companies in.
        simpleAdapter1 = new SimpleAdapter(this, orderCompanyArray, R.layout.listview_order_company, from1, to1);
        listView1.setAdapter(simpleAdapter1);

        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // position indexes orderCompanyArray directly because that list is the adapter's
                // own data set.
                String companyID = orderCompanyArray.get(position).get("companyID");
                selectCompany(companyID);
            }
        });

        listView2 = (CustomListView)findViewById(R.id.listView2);
        String[] from2 = new String[] {"productName","productPriceA","productCount"};
        int[] to2 = new int[] {R.id.text1,R.id.text2,R.id.text3};
        simpleAdapter2 = new SimpleAdapter(this, orderProductSelectedArray, R.layout.listview_order_product, from2, to2);
        listView2.setAdapter(simpleAdapter2);


        // The empty key never exists in the row maps, so SimpleAdapter finds null for it and binds
        // an empty string to text2; these rows therefore show a single text line.
        String[] from3 = new String[] {"promName",""};
        int[] to3 = new int[] {R.id.text1,R.id.text2};
        listView3 = (CustomListView)findViewById(R.id.listView3);

        // Reuses the product row layout, so promotion, order and payment rows share its look but
        // fill only text1.
        simpleAdapter3 = new SimpleAdapter(this, orderPromotioSelectedArray, R.layout.listview_order_product, from3, to3);
        listView3.setAdapter(simpleAdapter3);

        listView4 = (CustomListView)findViewById(R.id.listView4);
        String[] from4 = new String[] {"fieldValue",""};
        int[] to4 = new int[] {R.id.text1,R.id.text2};

        simpleAdapter4 = new SimpleAdapter(this, orderOrderSelectedArray, R.layout.listview_order_product, from4, to4);
        listView4.setAdapter(simpleAdapter4);

        listView5 = (CustomListView)findViewById(R.id.listView5);
        String[] from5 = new String[] {"fieldValue",""};
        int[] to5 = new int[] {R.id.text1,R.id.text2};

        simpleAdapter5 = new SimpleAdapter(this, orderPaymentSelectedArray, R.layout.listview_order_product, from5, to5);
        listView5.setAdapter(simpleAdapter5);


        //Get Data From Server
        String selectedOrderID = getIntent().getStringExtra("selectedTranID");

        // The task runs asynchronously; onPostExecute always runs on the UI thread after onCreate
        // has returned, so the labels set below are already in place when the task overwrites the
        // type-name labels.
        new GetTranDetails(this, selectedOrderID).execute();

        //Other text
        TextView textView101 = (TextView)findViewById(R.id.textView101);
        TextView textView102 = (TextView)findViewById(R.id.textView102);
        TextView textView103 = (TextView)findViewById(R.id.textView103);
        TextView textView104 = (TextView)findViewById(R.id.textView104);
        TextView textView105 = (TextView)findViewById(R.id.textView105);
        TextView textView106 = (TextView)findViewById(R.id.textView106);
        TextView textView107 = (TextView)findViewById(R.id.textView107);

        textView101.setText(getFieldValue("t.OrderNo"));
        textView102.setText(getFieldValue("t.OrderDate"));
        textView103.setText(getFieldValue("t.OrderStatus"));
        textView104.setText(getFieldValue("t.OrderPayment"));
        textView105.setText(getFieldValue("t.Company"));
        textView106.setText(getFieldValue("t.Product"));
        textView107.setText(getFieldValue("t.Promotion"));
        // Temporary labels: on a successful load onPostExecute replaces them with the same text
        // plus the type name in parentheses.
        this.textViewOrderTypeName.setText(getFieldValue("t.OrderType"));
        this.textViewPaymentTypeName.setText(getFieldValue("t.PaymentType"));
    }

    private String getFieldValue(String fieldName)
    {
        // The key itself is the fallback, so a missing translation shows e.g. "t.OrderNo" on
        // screen instead of blank text or a crash.
        String ret = fieldName;

        if(this.languageFields.get(fieldName) != null)
        {
            ret = this.languageFields.get(fieldName);
        }

        return ret;
    }

    private void selectCompany(String companyID)
    {
        //Product
        this.orderProductSelectedArray.clear();
        // companyID must be non-null because equals is called on it. Rows whose own "companyID" is
        // null or different are skipped, and a row is added once per occurrence in the master
        // list.
        for (int i = 0; i< this.orderProductArray.size(); i++)
        {
            if(companyID.equals(this.orderProductArray.get(i).get("companyID")))
            {
                this.orderProductSelectedArray.add(this.orderProductArray.get(i));
            }
        }
        // The adapter must be told after each in-place refill, or listView2 keeps drawing the old
        // row count.
        this.simpleAdapter2.notifyDataSetChanged();

        //Promotion
        this.orderPromotioSelectedArray.clear();
        for (int i = 0; i< this.orderPromotionArray.size(); i++)
        {
            if(companyID.equals(this.orderPromotionArray.get(i).get("companyID")))
            {
                this.orderPromotioSelectedArray.add(this.orderPromotionArray.get(i));
            }
        }
        this.simpleAdapter3.notifyDataSetChanged();

        //Order
        this.orderOrderSelectedArray.clear();
        for (int i = 0; i< this.orderOrderArray.size(); i++)
        {
            if(companyID.equals(this.orderOrderArray.get(i).get("companyID")))
            {
                this.orderOrderSelectedArray.add(this.orderOrderArray.get(i));
            }
        }
        this.simpleAdapter4.notifyDataSetChanged();

        //Payment
        this.orderPaymentSelectedArray.clear();
        for (int i = 0; i< this.orderPaymentArray.size(); i++)
        {
            if(companyID.equals(this.orderPaymentArray.get(i).get("companyID")))
            {
                this.orderPaymentSelectedArray.add(this.orderPaymentArray.get(i));
            }
        }
        this.simpleAdapter5.notifyDataSetChanged();

        // Sections are shown when the selected company has rows for them and hidden otherwise.
        if(this.orderProductSelectedArray.size() > 0)
        {
            linearLayout1.setVisibility(View.VISIBLE);
        }
        else
        {
            linearLayout1.setVisibility(View.GONE);
        }

        if(this.orderPromotioSelectedArray.size() > 0)
        {
            linearLayout2.setVisibility(View.VISIBLE);
        }
        else
        {
            linearLayout2.setVisibility(View.GONE);
        }

        if(this.orderOrderSelectedArray.size() > 0)
        {
            linearLayout3.setVisibility(View.VISIBLE);
        }
        else
        {
            linearLayout3.setVisibility(View.GONE);
        }

        if(this.orderPaymentSelectedArray.size() > 0)
        {
            linearLayout4.setVisibility(View.VISIBLE);
        }
        else
        {
            linearLayout4.setVisibility(View.GONE);
        }
    }

    /**
     * Task that loads one transaction. onPreExecute may cancel it, doInBackground builds the
     * request and parses the reply into the activity's master lists, and onPostExecute publishes
     * the header and company list on the UI thread.
     */
    class GetTranDetails extends AsyncTask<Object, Void, String>
    {
        Context context;
        String selectedOrderID;

        /**
         * Header values from the reply. _orderID stays null unless the success branch parsed a
         * reply, and onPostExecute uses that to decide whether to fill the header.
         */
        String _orderID;
        String _orderDate;
        String _orderStatus;
        String _orderPayment;
        String _orderCRCode;

        /**
         * Written once per company that has an orderPaymentTypes element, so with several
         * companies the last such company's names are shown.
         */
        String orderTypeName;
        String paymentTypeName;

        /**
         * Task-local buffer for company rows, copied into orderCompanyArray only in onPostExecute,
         * so the company adapter's list changes on the UI thread.
         */
        final ArrayList<Map<String, String>> companyRows = new ArrayList<Map<String,String>>();


        GetTranDetails(Context context, String selectedOrderID)
        {
            this.context = context;
            this.selectedOrderID = selectedOrderID;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // Starts login, finishes this activity and cancels the task, so no progress dialog
            // is shown and no request is sent.
            if(((Global) getApplicationContext()).appGoHome())
            {
                Intent loginActivity = new Intent(getBaseContext(), LoginActivity.class);
                loginActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(loginActivity);
                finish();
                cancel(true);
                return;
            }

            // Runs only when no redirect happened; progressDialogShow posts through runOnUiThread,
            // which on this UI-thread callback runs at once.
            progressDialogShow();
        }

        @Override
        protected String doInBackground(Object... parameter)
        {
            // Session and identity values read from Global are placed verbatim into the request
            // XML below; they are not XML-escaped.
            String serviceUrl       = ((Global) getApplicationContext()).getServiceUrl();
            String userId           = ((Global) getApplicationContext()).getLoginId();
            String applicationId    = ((Global) getApplicationContext()).getApplicationId();
            String token            = ((Global) getApplicationContext()).getLoginToken();
            String version          = ((Global) getApplicationContext()).getVersion();
            Integer companyId       = ((Global) getApplicationContext()).getCompanyIdA();
            Integer iCompanyId      = ((Global) getApplicationContext()).getCompanyIdB();

            String soapMethodName   = "GetTranDetails";
            String soapNameSpace    = "http://tempuri.org/";
            String soapAction       = soapNameSpace + soapMethodName;
            // The SOAP action is the namespace followed by the method name. The request is sent to
            // serviceUrl.
            String url              = serviceUrl + "?op=" + soapMethodName;

            String languageCode     = ((Global) getApplicationContext()).getLanguageCode();

            Calendar cal            = Calendar.getInstance();
            Date currentLocalTime   = cal.getTime();
            // Locale.US keeps the digits in ASCII whatever the device locale is, and the zone is
            // the device default, so tranDateTime carries local wall-clock time with milliseconds
            // and no zone offset.
            DateFormat date         = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime  = date.format(currentLocalTime);

            String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                "  <soap:Body>\n" +
                "    <GetTranDetails xmlns=\"http://tempuri.org/\">\n" +
                "      <request>\n" +
                "        <publics>\n" +
                "          <keys>\n" +
                "            <keyIndex>1</keyIndex>\n" +
                "            <keyStr>a</keyStr>\n" +
                "            <IID>1</IID>\n" +
                "          </keys>\n" +
                "        <userID>" + userId + "</userID>\n" +
                "        <token>" + token + "</token>\n" +
                "        <version>" + version + "</version>\n" +
                "        <langCode>" + languageCode + "</langCode>\n" +
                "        <companyID>" + companyId + "</companyID>\n" +
                "        <iCompanyID>" + iCompanyId + "</iCompanyID>\n" +
                "        <userType>1</userType>\n" +
                "        <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                "        <lVersion>0</lVersion>\n" +
                "        <appID>" + applicationId + "</appID>\n" +
                "        </publics>\n" +
                "        <tranID>" + this.selectedOrderID + "</tranID>\n" +
                "      </request>\n" +
                "    </GetTranDetails>\n" +
                "  </soap:Body>\n" +
                "</soap:Envelope>";

            Soap soap       = new Soap();
            // A null reply and the literal text "Null" are both handled as a failed call in the
            // else branch at the end.
            String response = soap.GetSoap(serviceUrl, soapAction, soapRequest);
            XmlParser xmlParser = new XmlParser();

            Log.v("Res", String.valueOf(response));

            if(response != null && !response.equals("Null"))
            {
                Document doc = xmlParser.getDomElement(response);
                // Both messageID and message must exist before item(0) is dereferenced; otherwise
                // the service-down alert is shown and the task returns with _orderID still null.
                if(doc == null || doc.getElementsByTagName("messageID").item(0) == null || doc.getElementsByTagName("message").item(0) == null)
                {
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            global.showAlertDialog(context, getString(R.string.textErrorServiceDown), true);
                        }
                    });
                    return "Ok";
                }
                NodeList messageID_ = doc.getElementsByTagName("messageID");
                String messageID = messageID_.item(0).getTextContent();

                NodeList message_ = doc.getElementsByTagName("message");
                final String message = message_.item(0).getTextContent();

                // A messageID of "0" marks success. Any other value shows the server's own message
                // text in an alert and leaves every list unchanged.
                if(messageID.equals("0"))
                {
                    this._orderID = doc.getElementsByTagName("tranID").item(0).getTextContent();
                    this._orderDate = doc.getElementsByTagName("orderDate").item(0).getTextContent();
                    this._orderStatus = doc.getElementsByTagName("status").item(0).getTextContent();
                    this._orderPayment = doc.getElementsByTagName("payment").item(0).getTextContent();
                    this._orderCRCode = doc.getElementsByTagName("crCode").item(0).getTextContent();

                    // companyRows and orderProductArray are emptied before parsing; the promotion,
                    // order and payment master lists are appended to as they are.
                    companyRows.clear();
                    orderProductArray.clear();

                    // Each IATranCompany element yields one company row plus its nested products,
                    // order inputs, payment inputs and coupons. DOM getElementsByTagName searches
                    // all descendants, not just direct children.
                    NodeList IAOrderCompany = doc.getElementsByTagName("IATranCompany");
                    if(IAOrderCompany.getLength() > 0)
                    {
                        for (int i = 0; i < IAOrderCompany.getLength(); i++)
                        {
                            Element IAOrderCompanyElement = (Element) IAOrderCompany.item(i);

                            NodeList companySingle = IAOrderCompanyElement.getElementsByTagName("companySingle");
                            Element companySingleElement = (Element) companySingle.item(0);
                            // Only the first companySingle inside each company element is read.
                            // Every company row uses the order-level crCode as its currency text.
                            String __companyID = xmlParser.getValue(companySingleElement, "oCompanyID");
                            String __companyName = xmlParser.getValue(companySingleElement, "companyName");
                            String __companyTotal = xmlParser.getValue(companySingleElement, "total");
                            String __companyCRCode = this._orderCRCode;


                            HashMap<String, String> companyRow = new HashMap<String, String>();

                            companyRow.put("companyID", __companyID);
                            companyRow.put("companyName", __companyName);
                            companyRow.put("companyTotal", __companyTotal);
                            companyRow.put("companyCRCode", __companyCRCode);
                            // Display text for listView1, e.g. total "12.50" with crCode "EUR"
                            // gives "12.50 EUR".
                            companyRow.put("companyTotalA", __companyTotal + " " + __companyCRCode);

                            companyRows.add(companyRow);

                            //Products
                            NodeList IAOrderProducts = IAOrderCompanyElement.getElementsByTagName("IAOrderProducts");
                            // Product rows take their companyID from their own oCompanyID element,
                            // not from the enclosing company, so selectCompany matches on what
                            // each product element states.
                            if(IAOrderProducts.getLength() > 0)
                            {
                                for (int j = 0; j < IAOrderProducts.getLength(); j++)
                                {
                                    Element IAOrderProductsElement = (Element) IAOrderProducts.item(j);

                                    String ___productID = xmlParser.getValue(IAOrderProductsElement, "productID");
                                    String ___productName = xmlParser.getValue(IAOrderProductsElement, "productName");
                                    String ___productCompanyID = xmlParser.getValue(IAOrderProductsElement, "oCompanyID");
                                    String ___productPrice = xmlParser.getValue(IAOrderProductsElement, "price");
                                    String ___productCount = xmlParser.getValue(IAOrderProductsElement, "count");

                                    HashMap<String, String> productRow = new HashMap<String, String>();

                                    productRow.put("productID", ___productID);
                                    productRow.put("productName", ___productName);
                                    productRow.put("companyID", ___productCompanyID);
                                    productRow.put("productPrice", ___productPrice);
                                    // Padded for display: a count of "3" is shown as "  x3  ".
                                    productRow.put("productCount", "  x" + ___productCount + "  ");
                                    productRow.put("productCRCode", this._orderCRCode);
                                    productRow.put("productPriceA", ___productPrice + " " + this._orderCRCode);

                                    orderProductArray.add(productRow);
                                }
                            }

                            //Order Payment Types
                            NodeList orderPaymentTypes = IAOrderCompanyElement.getElementsByTagName("orderPaymentTypes");
                            // Only the first orderPaymentTypes element per company is read; a
                            // company without one adds no order or payment input rows and leaves
                            // the type names unchanged.
                            Element orderPaymentTypesElement = (Element) orderPaymentTypes.item(0);
                            if(orderPaymentTypesElement != null)
                            {
                                orderTypeName = xmlParser.getValue(orderPaymentTypesElement, "oTypeName");
                                paymentTypeName = xmlParser.getValue(orderPaymentTypesElement, "pTypeName");

                                //IOrderActInputArray
                                NodeList IOrderActInput = orderPaymentTypesElement.getElementsByTagName("IOrderActInput");
                                if(IOrderActInput.getLength() > 0)
                                {
                                    for (int k = 0; k < IOrderActInput.getLength(); k++)
                                    {
                                        Element IOrderActInputElement = (Element) IOrderActInput.item(k);

                                        String _field = xmlParser.getValue(IOrderActInputElement, "field");
                                        String _value = xmlParser.getValue(IOrderActInputElement, "value");

                                        HashMap<String, String> optRow = new HashMap<String, String>();

                                        optRow.put("field", _field);
                                        optRow.put("value", _value);
                                        // A literal backslash-n in the value becomes a real line
                                        // break, so field "Address" with value "A\nB" shows as
                                        // "Address : A" and "B" on the next line. The value must
                                        // not be null here, since replace is called on it.
                                        optRow.put("fieldValue", _field + " : " + _value.replace("\\n", "\n"));
                                        // Order and payment input rows are tagged with the
                                        // enclosing company's ID, unlike products and coupons,
                                        // which use their own oCompanyID.
                                        optRow.put("companyID", __companyID);

                                        orderOrderArray.add(optRow);
                                    }
                                }

                                //IPaymentActInputArray
                                NodeList IPaymentActInput = orderPaymentTypesElement.getElementsByTagName("IPaymentActInput");
                                if(IPaymentActInput.getLength() > 0)
                                {
                                    for (int k = 0; k < IPaymentActInput.getLength(); k++)
                                    {
                                        Element IPaymentActInputElement = (Element) IPaymentActInput.item(k);

                                        String _field = xmlParser.getValue(IPaymentActInputElement, "field");
                                        String _value = xmlParser.getValue(IPaymentActInputElement, "value");

                                        HashMap<String, String> optRow = new HashMap<String, String>();

                                        optRow.put("field", _field);
                                        optRow.put("value", _value);
                                        optRow.put("fieldValue", _field + " : " + _value.replace("\\n", "\n"));
                                        optRow.put("companyID", __companyID);

                                        orderPaymentArray.add(optRow);
                                    }
                                }
                            }

                            //Promotions
                            NodeList IAOrderCoupons = IAOrderCompanyElement.getElementsByTagName("IAOrderCoupons");
                            // Coupon rows feed the promotion section; only companyID and promName
                            // carry content, and the orderID and redemptionID keys are stored as
                            // empty strings.
                            if(IAOrderCoupons.getLength() > 0)
                            {
                                for (int j = 0; j < IAOrderCoupons.getLength(); j++)
                                {
                                    Element IAOrderCouponsElement = (Element) IAOrderCoupons.item(j);

                                    String f_orderID = xmlParser.getValue(IAOrderCouponsElement, "orderID");
                                    String f_redemptionID = xmlParser.getValue(IAOrderCouponsElement, "redemptionID");
                                    String ___companyID = xmlParser.getValue(IAOrderCouponsElement, "oCompanyID");
                                    String ___promName = xmlParser.getValue(IAOrderCouponsElement, "promName");

                                    HashMap<String, String> productRow = new HashMap<String, String>();

                                    productRow.put("orderID", "");
                                    productRow.put("redemptionID", "");
                                    productRow.put("companyID", ___companyID);
                                    productRow.put("promName", ___promName);

                                    orderPromotionArray.add(productRow);
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Alerts must be posted to the UI thread because doInBackground runs on a
                    // worker thread.
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            global.showAlertDialog(context, message, true);
                        }
                    });
                }

            }
            else
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        global.showAlertDialog(context, getString(R.string.textErrorServiceDown), true);
                    }
                });
            }

            // The result string is the same on every path; onPostExecute decides what to show from
            // _orderID and the filled lists, not from this value.
            return "Ok";
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);

            // A non-null _orderID means the success branch ran, so failed calls leave the header
            // and company list as they were.
            if(this._orderID != null)
            {
                orderCompanyArray.clear();
                orderCompanyArray.addAll(companyRows);

                textView1.setText(this._orderID);
                textView2.setText(global.dateTimeConvertLocate(this._orderDate));
                textView3.setText(this._orderStatus);
                textView4.setText(this._orderPayment + " " + this._orderCRCode);
                // Replaces the label set in onCreate, e.g. "Order Type ( Delivery )". If no
                // company had orderPaymentTypes, the name is null and the text reads "( null )".
                textViewOrderTypeName.setText(getFieldValue("t.OrderType") + " ( " + this.orderTypeName + " )");
                textViewPaymentTypeName.setText(getFieldValue("t.PaymentType") + " ( " + this.paymentTypeName + " )");
            }

            // Notifies the company, order and payment adapters. The product and promotion adapters
            // show the Selected lists, which only selectCompany changes.
            simpleAdapter1.notifyDataSetChanged();
            simpleAdapter4.notifyDataSetChanged();
            simpleAdapter5.notifyDataSetChanged();

            // With exactly one company its sections are opened automatically; with several the
            // user must tap one, and with none no section is selected.
            if(orderCompanyArray.size() == 1)
            {
                selectCompany(orderCompanyArray.get(0).get("companyID"));
            }

            // Dismissed on every completion path, including error alerts, since onPostExecute runs
            // regardless of the reply. It does not run if onPreExecute cancelled the task.
            progressDialogDismiss();
        }
    }

    private void progressDialogShow()
    {
        // Posting to the UI thread lets this be called from any thread. The isShowing check stops
        // a second call from re-showing an already visible dialog.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (!progressDialog.isShowing())
                {
                    // The message is set on each show, so it follows the currently loaded language
                    // fields.
                    progressDialog.setMessage(getFieldValue("t.PleaseWait"));
                    progressDialog.show();
                }
            }
        });
    }

    private void progressDialogDismiss()
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // A RuntimeException from dismiss is logged instead of thrown, so a dialog whose
                // window is already gone cannot crash the activity.
                if (progressDialog != null && progressDialog.isShowing())
                {
                    try
                    {
                        progressDialog.dismiss();
                    }
                    catch (RuntimeException exception)
                    {
                        Log.v("PD_EX", exception.getMessage().toString());
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Closes the activity directly instead of relying on the default back handling.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the home item triggers finish; every item still returns true, so the menu event is
        // reported as handled either way.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
        }
        return true;
    }
}

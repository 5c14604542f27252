/*
 * Sends one UpdateProduct SOAP request for a single basket product and closes itself when the
 * server accepts it. onCreate copies the product ids, count and state code from intent extras into
 * fields, then starts the setProductBasket task at once. The task's onPreExecute may send the user
 * to the login screen and cancel the task. doInBackground builds the XML envelope from Global
 * session values and those fields, calls Soap.GetSoap, parses the reply with XmlParser and reports
 * through runOnUiThread. On messageID "0" it updates Global's basket badge and finishes; otherwise
 * it shows the server's message or a service-down alert and leaves the screen open.
 */
package com.zenlavik.tedxand.ProductBasket;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.Soap;
import com.zenlavik.tedxand.XmlParser;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Date;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ProductBasketDelete extends Activity {

    /**
     * Application object cast once in onCreate; the task reads session values and shows alerts
     * through it.
     */
    Global global;
    ProgressDialog progressDialog;
    /**
     * These extras are placed into the XML as-is by string concatenation, so an absent extra
     * becomes the text "null" in the request.
     */
    String typeId;
    String statusCode;
    String productId;
    String cartProductId;
    String quantity;

    @Override protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.product_basket_delete);

        global = (Global) ProductBasketDelete.this.getApplicationContext();

        typeId = getIntent().getStringExtra("typeId");
        statusCode = getIntent().getStringExtra("statusCode");
        productId = getIntent().getStringExtra("productId");
        cartProductId = getIntent().getStringExtra("cartProductId");
        quantity = getIntent().getStringExtra("quantity");

        // The first element becomes the request's typeID; doInBackground reads indexes 0 and 1, so
        // the array needs at least two entries.
        String[] parameter = {"4", "3"};
        // The request is started as soon as the screen is created, with no user input involved.
        new setProductBasket(this, parameter).execute();
    }

    // Back is ignored while the update is running
    @Override public void onBackPressed()
    {
    }

    //************************************************************************************************************************************************
    //****************************************************  Update Product In Basket  ****************************************************************
    //************************************************************************************************************************************************
    class setProductBasket extends AsyncTask<Object, Void, String>
    {
        Context context;
        String[] parameter;

        /**
         * Keeps the context and parameter array for use in doInBackground.
         */
        setProductBasket(Context _context, String[] _parameter) //يارامترهای
        {
            context = _context;
            parameter = _parameter;
        }

        @Override protected void onPreExecute()
        {
            super.onPreExecute();

            // When appGoHome is true, the login screen is brought forward, this activity
            // finishes and the task is cancelled, so doInBackground does not run.
            if(((Global) getApplicationContext()).appGoHome())
            {
                Intent myIntent = new Intent(getBaseContext(), LoginActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(myIntent);
                ProductBasketDelete.this.finish();
                cancel(true);
                return;
            }
        }

        /**
         * Runs off the UI thread, so every UI change here, including alerts and the badge update,
         * is posted through runOnUiThread.
         */
        @Override protected String doInBackground(Object... arg0)
        {
            //*******************************************************
            //******************** Global Values ********************

            String serviceUrl = global.getServiceUrl();
            // Session values come from Global at send time; the Integer values are concatenated,
            // so a null one appears as "null" in the XML.
            final String userId = global.getLoginId();
            final String applicationId = global.getApplicationId();
            final String token = global.getLoginToken();
            final String version = global.getVersion();
            final Integer companyId = global.getCompanyIdA();
            final Integer iCompanyId = global.getCompanyIdB();
            final Integer serverBasketId = global.getServerBasketId();

            //*******************************************************
            //******************** Service Value ********************

            String soapMethod = "UpdateProduct";
            String soapNameSpace = "http://tempuri.org/";
            String soapAction = soapNameSpace+soapMethod;
            String soapUrl = serviceUrl+"?op="+soapMethod;

            //*******************************************************
            //************** LanguageCode, DateTime Value ***********

            String languageCode = ((Global) getApplicationContext()).getLanguageCode();

            //Date value
            Calendar calendarInstance = Calendar.getInstance();
            Date date = calendarInstance.getTime(); // get this dates

            //Format in Default TimeZone
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            sdf2.setTimeZone(TimeZone.getDefault());

            String tranDateTime = sdf2.format(date);

            //*******************************************************
            //****************** TypeId, StateCode *****************

            final String typeIDdControlFlow = parameter[0];
            final String stateCodeParameter = parameter[1];

            //*******************************************************
            //****************** Valid Values form fildes ***********


            EditText editTextProductQuantity = (EditText) findViewById(R.id.editTextProductQuantity);



            //*******************************************************
            //********************* Soap Body ***********************

            final String valueX =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "\n<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "\n  <soap:Body>" +
                    "\n    <"+ soapMethod +" xmlns=\""+ soapNameSpace +"\">" +
                    "\n      <request>" +
                    "\n       <publics>" +
                    "\n           <keys>" +
                    "\n               <keyIndex>1</keyIndex>" +
                    "\n               <keyStr>a</keyStr>" +
                    "\n               <IID>1</IID>" +
                    "\n           </keys>" +
                    "\n           <appID>"+ applicationId +"</appID>" +
                    "\n           <userID>"+ userId +"</userID>" +
                    "\n           <token>"+ token +"</token>" +
                    "\n           <version>"+ version +"</version>" +
                    "\n           <langCode>"+ languageCode +"</langCode>" +
                    "\n           <companyID>"+ companyId +"</companyID>" +
                    "\n           <iCompanyID>"+ iCompanyId +"</iCompanyID>" +
                    "\n           <tranDateTime>"+ tranDateTime +"</tranDateTime>" +
                    "\n       </publics>" +
                    "\n       <products>" +
                    "\n          <ICartProducts>" +
                    "\n            <productID>"+ productId +"</productID>" +
                    "\n            <cartProductID>"+ cartProductId +"</cartProductID>" +
                    "\n            <count>"+ quantity +"</count>" +
                    "\n            <stateCode>"+ statusCode +"</stateCode>" +
                    "\n          </ICartProducts>" +
                    "\n        </products>" +
                    "\n       <typeID>"+ typeIDdControlFlow +"</typeID>" +
                    "\n       <cartID>"+ serverBasketId +"</cartID>" +
                    "\n       <totalPayment>0</totalPayment>" +
                    "\n      </request>" +
                    "\n    </"+ soapMethod +">" +
                    "\n  </soap:Body>" +
                    "\n</soap:Envelope>";

            //*******************************************************
            //******************** SoapMethodCall *******************

            Soap soapIns = new Soap();
            // Returns the raw response text, which is checked below for both null and the literal
            // string "Null".
            final String result = soapIns.GetSoap(serviceUrl, soapAction, valueX);

            //**************************************************************************
            //*********************************  Parser ********************************

            XmlParser parser = new XmlParser();
            final Document doc;

            Log.v("Res", result);

            // Both a null result and the literal "Null" are treated as the service being
            // unreachable and lead to the generic alert.
            if (result != null && !"Null".equals(result)) {

                doc = parser.getDomElement(result);
                // Any missing document or tag ends the task early with the service-down alert, so
                // the item(0) reads below always find both elements.
                if (doc == null || doc.getElementsByTagName("messageID").item(0) == null || doc.getElementsByTagName("message").item(0) == null) {
                    runOnUiThread(new Runnable() {
                        public void run()
                        {
                            global.showAlertDialog(ProductBasketDelete.this, getString(R.string.textErrorServiceDown), true);
                        }
                    });
                    return "Ok";
                }

                NodeList messageID_ = doc.getElementsByTagName("messageID");
                NodeList message_ = doc.getElementsByTagName("message");

                String messageID = messageID_.item(0).getTextContent(); //نتیجه 0 موفقیت امیز 1 خطا
                String message = message_.item(0).getTextContent(); //پیام سرور


                // "0" means success; any other value shows the server's own message text in the
                // alert.
                if (messageID.equals("0")){

                    // Reads the first badgeCount element of the reply and stores it in Global as
                    // an Integer; this runs after being posted, not before finish below.
                    runOnUiThread(new Runnable() {
                        public void run()
                        {

                            NodeList badgeCount_ = doc.getElementsByTagName("badgeCount");
                            String badgeCount = badgeCount_.item(0).getTextContent();
                            global.setServerBasketBadge(Integer.valueOf(badgeCount));
                        }
                    });

                    // Closes the screen on success only; on the error paths the activity stays
                    // open behind the alert.
                    finish();

                } else {

                    runOnUiThread(new Runnable() {
                        public void run()
                        {
                            global.showAlertDialog(ProductBasketDelete.this, message, true);
                        }
                    });
                }

            } else {
                runOnUiThread(new Runnable() {
                    public void run()
                    {
                        global.showAlertDialog(ProductBasketDelete.this, getString(R.string.textErrorServiceDown), true);
                    }
                });
            }

            return "Ok";
        }

        /**
         * Does nothing beyond the default, since every outcome is already handled inside
         * doInBackground.
         */
        @Override protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
        }
    }
}

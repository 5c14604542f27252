/*
 * Shows a contract or agreement page in a WebView, either from an HTML string passed in the intent
 * or, when viewType is "loadService", by asking the service for it. In that case onCreate first
 * copies the intent extras (input strings, total, order type and the product, company, prepaid and
 * promotion lists) into fields. It then starts GetCartAgreementPolicy, which reads those fields on
 * a background thread to build a SOAP envelope and posts it to the JSON variant of the service
 * URL. onPostExecute parses the reply and either loads its agreeHTML or shows the returned message
 * in an alert. The progress dialog is shown in onPreExecute and dismissed in onPostExecute, and
 * the OK button just finishes the activity.
 */
package com.zenlavik.tedxand.OrderConfirm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.Soap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderContract extends Activity {
	/**
	 * Application object cast from getApplicationContext; supplies the session values, service URL
	 * and alert dialog used below.
	 */
	Global global;
	ProgressDialog progressDialog;
	/**
	 * Localized labels looked up by key through getFieldValue.
	 */
	HashMap<String, String> languageFields;
	
	WebView webView1;
	Button buttonOk;
	
	/**
	 * Empty and "0" defaults mean a missing extra never leaves these null, so viewType.equals and
	 * the XML concatenation always have a value.
	 */
	String viewType = "";
	String orderInputString = "";
    String paymentInputString = "";
    String totalPayment = "0";
    /**
     * Order type comes from the intent with a default of 0; the payment type is set to 0 in
     * onCreate and is written into every IOrderCompanyType row as pTypeID.
     */
    Integer  selectedOrderTypeId;
    Integer  selectedPaymentTypeId;
    /**
     * Lists of string maps taken from serializable extras and walked in doInBackground; each map
     * must carry the keys that loop reads.
     */
    ArrayList<Map<String, String>> productListArray;
    ArrayList<Map<String, String>> companyListArray;
    ArrayList<Map<String, String>> prepaidListArray;
    ArrayList<Map<String, String>> promotionListArray;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_contract);
        
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false); 
		progressDialog.setIndeterminate(false); 
		global = (Global) getApplicationContext();
		languageFields = ((Global) getApplicationContext()).getLanguageValues(999);
        
		// Each extra replaces its default only when the intent actually carries it.
		if (this.getIntent().getStringExtra("viewType") != null) 
			viewType = this.getIntent().getStringExtra("viewType");		
		if (this.getIntent().getStringExtra("orderInputString") != null) 
			orderInputString = this.getIntent().getStringExtra("orderInputString");	
		if (this.getIntent().getStringExtra("paymentInputString") != null) 
			paymentInputString = this.getIntent().getStringExtra("paymentInputString");	
		if (this.getIntent().getStringExtra("totalPayment") != null) 
			totalPayment = this.getIntent().getStringExtra("totalPayment");		
        
		webView1 = (WebView) findViewById(R.id.webView1);
		buttonOk = (Button) findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        // Other parameters 
        selectedOrderTypeId = this.getIntent().getIntExtra("selectedOrderTypeId", 0);
        selectedPaymentTypeId = 0;
        // Unchecked casts: the extras must be ArrayLists of Map<String, String>, or a
        // ClassCastException follows.
        productListArray = (ArrayList<Map<String, String>>) this.getIntent().getSerializableExtra("product");
        companyListArray = (ArrayList<Map<String, String>>) this.getIntent().getSerializableExtra("company");
        prepaidListArray = (ArrayList<Map<String, String>>) this.getIntent().getSerializableExtra("prepaid");
        promotionListArray = (ArrayList<Map<String, String>>) this.getIntent().getSerializableExtra("promotion");
        
        // Any viewType other than "loadService" takes the local path, which reads the "html" extra
        // directly.
        if (viewType.equals("loadService")) 
        	new GetCartAgreementPolicy(this).execute();
        else {
        	// Load html 
        	String html = this.getIntent().getStringExtra("html").replace("charset=ISO-8859-9", "charset=UTF-8");
        	webView1.loadDataWithBaseURL(null,  html, "text/html", "UTF-8", null);
        }
        
	}
	
	/**
	 * Returns the translated text for a key, or the key itself when no translation exists; for
	 * example, a missing "t.PleaseWait" shows "t.PleaseWait".
	 */
	private String getFieldValue(String field) {
		String ret = field;
		if (languageFields.get(field) != null)
			ret = languageFields.get(field);
		return ret;
	}	
	
    private void progressDialogShow() {
    	// Posted to the UI thread so it can be called from any thread; the isShowing check
    	// prevents showing the dialog twice.
    	runOnUiThread(new Runnable() {
			public void run() {
		    	if (!progressDialog.isShowing()) {
					progressDialog.setMessage(getFieldValue("t.PleaseWait"));		// Please wait...
		    		progressDialog.show(); 
		    	}
			}
		});
	}
	
	private void progressDialogDismiss() {
	    runOnUiThread(new Runnable() {
			public void run() {
		    	// A RuntimeException from dismiss is logged instead of crashing the activity.
		    	if (progressDialog != null && progressDialog.isShowing()) {
			    	try {
			    		progressDialog.dismiss();
					} catch (RuntimeException ex) {
						Log.v("PD_EX", ex.getMessage().toString());
					}
				}
			}
		});
	}
	
	/**
	 * Inner (non-static) task, so it reads the activity's fields and views directly and calls the
	 * activity's dialog helpers.
	 */
	class GetCartAgreementPolicy extends AsyncTask<Object, Void, String> {
		String responseJson;
		Context context;
		
		GetCartAgreementPolicy(Context context) {
			this.context = context;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
		       // GoHomePage
	        if (((Global) getApplicationContext()).appGoHome()) {
	        	Intent intent2 = new Intent(getBaseContext(), LoginActivity.class);
	    		intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP  | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    		startActivity(intent2);
	    		finish();
	    		cancel(true);
	    		return;
	        }
			
			progressDialogShow();
		}	
		
		@Override 
		protected String doInBackground(Object... params) {
		    int i;
			 
			String url1 = global.getServiceUrl();
			// Switches to the JSON endpoint; for example "…/Service.asmx" becomes
			// "…/ServiceJson.asmx".
			url1 = url1.replace(".asmx", "Json.asmx");
			
			String loginId = global.getLoginId();
			String appId = global.getApplicationId();
            String token = global.getLoginToken();     
            String version = global.getVersion();
            Integer companyID = global.getCompanyIdA();   
            Integer icompanyID = global.getCompanyIdB();
            
			String soapAction, nameSpace, soapMethod, url;
			url = url1;
	        soapMethod = "GetCartAgreementPolicy";
			nameSpace = "http://tempuri.org/";
	        soapAction = nameSpace + soapMethod;
			String logInfo =  url + "?op=" + soapMethod;
            
			String languageCode = ((Global) getApplicationContext()).getLanguageCode();
			
			Calendar c = Calendar.getInstance(); 
		    Date d = c.getTime(); 		
			// Local time with milliseconds and no zone offset, in the device's default time zone.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			df.setTimeZone(TimeZone.getDefault());
			String servicedumCurrentDateTime = df.format(d);			
			
			// CartProducts  
            String productString="";
            // One ICartProducts element per product with stateCode fixed at 1; an empty list
            // leaves <products> empty.
            for (i=0; i<productListArray.size(); i++) {
                String newRow = "<ICartProducts>\n<productID>" + productListArray.get(i).get("productID") +  "</productID>\n<cartProductID>" + productListArray.get(i).get("cartProductID") +  "</cartProductID>\n<count>" + productListArray.get(i).get("count") + "</count>\n<stateCode>1</stateCode>\n</ICartProducts>\n";
                productString += newRow;
            }   
			
            // CartCoupons 
            String couponString="";
            // Coupons take their company from the "cartCompanyID" key, not "companyID".
            for (i=0; i<promotionListArray.size(); i++) {
                String newRow = "<ICartCoupons>\n<companyID>" + promotionListArray.get(i).get("cartCompanyID") +  "</companyID>\n<redemptionID>" + promotionListArray.get(i).get("redemptionID") +   "</redemptionID>\n</ICartCoupons>\n";
                couponString += newRow;
            }   

            // CartPrepaid 
            String prepaidString="";
            // Prepaid amounts are read from the "uPrepaid" key.
            for (i=0; i<prepaidListArray.size(); i++) {
                String newRow = "<ICartPrepaid>\n<companyID>" + prepaidListArray.get(i).get("companyID") +  "</companyID>\n<prepaid>" + prepaidListArray.get(i).get("uPrepaid") +  "</prepaid>\n</ICartPrepaid>\n";
                prepaidString += newRow;
            }		
			 
            // orderCompanyType
            String companyString="";
            String companyIdA;
            // One IOrderCompanyType per company, each with orderID 0 and the same order type,
            // payment type and raw input strings; a null "companyID" value throws on toString.
            for (i=0; i<companyListArray.size(); i++) {
                companyIdA = companyListArray.get(i).get("companyID").toString();

                String newRow = "<IOrderCompanyType>\n<orderID>0</orderID>\n<oCompanyID>" + companyIdA +  "</oCompanyID>\n<oTypeID>" + selectedOrderTypeId + 
                		"</oTypeID>\n"
                		+ "<orderInputs>" + orderInputString + "</orderInputs>\n"
                		+ "<pTypeID>" + selectedPaymentTypeId + "</pTypeID>\n"
                		+ "<paymentInputs>" + paymentInputString + "</paymentInputs>\n"
                		+ "</IOrderCompanyType>\n";
                companyString += newRow;
            }   
            
			int servicedumServerBasketId = global.getServerBasketId();
           
			// Hand-built SOAP 1.1 envelope: the publics block carries the session identity and
			// timestamp, and the rest carries the cart built above.
			String xml = 			
					"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"+
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"+
					"  <soap:Body>\n"+
					"    <GetCartAgreementPolicy xmlns=\"http://tempuri.org/\">\n" +
					"       <request>\n" +
					"        <autoPilotMode>0</autoPilotMode>\n" +
					"        <publics>\n" +
					"          <keys>\n" +
					"            <keyIndex>1</keyIndex>\n" +
					"            <keyStr>a</keyStr>\n" +
					"            <IID>1</IID>\n" +
					"          </keys>\n" +
					
					"          <appID>"+appId+"</appID>\n" +
					"          <userID>"+loginId+"</userID>\n" +					
					"          <token>"+token+"</token>\n" +					
					"          <version>"+version+"</version>\n" +
					"          <langCode>"+languageCode+"</langCode>\n" +
					"          <companyID>"+companyID+"</companyID>\n" +
					"          <iCompanyID>"+icompanyID+"</iCompanyID>\n" +					
					"          <tranDateTime>"+servicedumCurrentDateTime+"</tranDateTime>\n" +					
					"        </publics>\n" +
					
					"        <typeID>1</typeID>\n" +
					"        <totalPayment>"+totalPayment+"</totalPayment>\n" +
					"        <products>"+productString+"</products>\n" +					
					"        <coupons>"+couponString+"</coupons>\n" +										
					"        <prepaid>"+prepaidString+"</prepaid>\n" +	
					"       <orderCompanyType>" + companyString + "</orderCompanyType>\n" +     
                    "       <orderTypeID>"+selectedOrderTypeId+"</orderTypeID>\n" +                    
					"       </request>\n" +
					"    </GetCartAgreementPolicy>\n" +
					"  </soap:Body>\n" +
					"</soap:Envelope>";
					
			Soap soap = new Soap();
			// The response text is kept in responseJson for onPostExecute; the task result itself
			// is always "Ok".
			responseJson = soap.GetSoap(url, soapAction, xml);
	
			Log.v("Res",responseJson);
			
			return "Ok";
		}  
		
		@Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Dismissed before parsing, so the dialog closes even when the JSON is invalid.
            progressDialogDismiss();
            
            try {
                JSONObject jObject  = new JSONObject(responseJson);
                JSONObject jObject_returnCode = jObject.getJSONObject("returnCode");

		        // messageID arrives as a string; 0 means success, and any other value shows the
		        // service message.
		        Integer messageID = Integer.valueOf(jObject_returnCode.getString("messageID").toString());
		        final String message = jObject_returnCode.getString("message");

		        if (messageID == 0) {	    
		            JSONObject jObject_confirmationFields = jObject.getJSONObject("confirmationFields");
		            
		        	String html = jObject_confirmationFields.getString("agreeHTML");		            
	            	html = html.replace("charset=ISO-8859-9", "charset=UTF-8");
	            	webView1.loadDataWithBaseURL(null,  html, "text/html", "UTF-8", null);
                } else {                                                                        
			        // The alert uses the activity passed to the task's constructor as its context.
			        runOnUiThread(new Runnable() {
						public void run() {
							global.showAlertDialog(context, message, false);			        	
						}
					});
                } 
                
            } catch (JSONException e) { 
                // On a parse error only a log entry is written, and the WebView keeps whatever it
                // already showed.
                Log.d("JSONException", e.getMessage());
            }  
        }
	}
	
}

/*
 * Shows the details of one order, whose id arrives in the "selectedOrderID" intent extra, by
 * sending a SOAP GetOrderDetails request and parsing the XML reply. onCreate binds five
 * SimpleAdapters: the company list reads orderCompanyArray, and the other four read per-company
 * "Selected" arrays. The GetOrderDetails task builds the request, parses the whole reply on a
 * worker thread into full per-company lists, then fills the header text views and the company list
 * on the UI thread. Tapping a company, or having only one, runs selectCompany, which copies that
 * company's products, promotions, order options and payment options into the Selected arrays and
 * reveals their sections. Labels come from languageFields through getFieldValue, which falls back
 * to the key itself.
 */
package com.zenlavik.tedxand.OrderList;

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

public class OrderDetail extends Activity {
	
	/**
	 * Created non-cancelable in onCreate, shown from onPreExecute and dismissed at the end of
	 * onPostExecute, both through helpers that post to the UI thread.
	 */
	ProgressDialog progressDialog;
	
	/**
	 * Application object cast to Global; the task uses it for alert dialogs and for converting the
	 * order date.
	 */
	Global global;
	
	// Global dil dosyasından çekilen değerleri içine alacak HashMap...
	// ( HashMap<nameofobject, value>  ) 
	HashMap<String, String> languageFields;
	
	/**
	 * Order number, date, status and payment total, written in onPostExecute.
	 */
	TextView textView1,textView2,textView3,textView4;
	
	/**
	 * Gets a bare label in onCreate and is replaced with "label ( name )" once the order is
	 * loaded.
	 */
	TextView textViewPaymentTypeName;
	TextView textViewOrderTypeName;
	
	/**
	 * Wrappers for the product, promotion, order option and payment option sections; selectCompany
	 * sets each one VISIBLE when its filtered list has rows, otherwise the layout's own visibility
	 * stays.
	 */
	LinearLayout linearLayout1,linearLayout2,linearLayout3,linearLayout4;
	
	/**
	 * Company list; a row tap passes that row's companyID to selectCompany.
	 */
	CustomListView listView1;
	
	/**
	 * Products and promotions of the selected company.
	 */
	CustomListView listView2;
	CustomListView listView3;
	
	/**
	 * Order option and payment option rows of the selected company.
	 */
	CustomListView listView4;
	CustomListView listView5;
	
	/**
	 * Data of simpleAdapter1; it is changed only in onPostExecute on the UI thread, while the task
	 * fills its own companyRows list.
	 */
	final ArrayList<Map<String, String>> orderCompanyArray = new ArrayList<Map<String, String>>();
	
	/**
	 * Full parsed lists for every company, filled in doInBackground; each row carries a
	 * "companyID" key that selectCompany filters on.
	 */
	final ArrayList<Map<String, String>> orderProductArray = new ArrayList<Map<String, String>>();
	final ArrayList<Map<String, String>> orderPromotionArray = new ArrayList<Map<String, String>>();
	final ArrayList<Map<String, String>> orderOrderArray = new ArrayList<Map<String, String>>();
	final ArrayList<Map<String, String>> orderPaymentArray = new ArrayList<Map<String, String>>();
	
	/**
	 * The adapters hold these exact list instances, so they are cleared and refilled in place;
	 * assigning new lists would leave the adapters showing the old ones.
	 */
	final ArrayList<Map<String, String>> orderProductSelectedArray = new ArrayList<Map<String, String>>();
	final ArrayList<Map<String, String>> orderPromotioSelectedArray = new ArrayList<Map<String, String>>();
	final ArrayList<Map<String, String>> orderOrderSelectedArray = new ArrayList<Map<String, String>>();
	final ArrayList<Map<String, String>> orderPaymentSelectedArray = new ArrayList<Map<String, String>>();
			
	SimpleAdapter simpleAdapter1;
	SimpleAdapter simpleAdapter2;
	SimpleAdapter simpleAdapter3;
	SimpleAdapter simpleAdapter4;
	SimpleAdapter simpleAdapter5;
	
	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.order_detail);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		
		global = (Global)getApplicationContext();
		
		// "35" => My order's
		languageFields = ((Global)getApplicationContext()).getLanguageValues(35);
		
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.customNavLayout);
		ImageButton customNavButtonBack = (ImageButton) findViewById(R.id.customNavButtonBack);
		ImageButton customNavButtonBasket = (ImageButton) findViewById(R.id.customNavButtonBasket);
		TextView customNavButtonBasketBadge = (TextView)findViewById(R.id.customNavButtonBasketBadge);
		RelativeLayout customNavButtonBasketLayout = (RelativeLayout)findViewById(R.id.customNavButtonBasketLayout);
		RelativeLayout customNavButtonNotificationsLayout = (RelativeLayout)findViewById(R.id.customNavButtonNotificationsLayout);
		ImageButton customNavButtonNotifications = (ImageButton)findViewById(R.id.customNavButtonNotifications);
		TextView customNavTextViewTitle = (TextView) findViewById(R.id.customNavTextViewTitle);
		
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
		
		customNavTextViewTitle.setText(getString(R.string.actionBarMyOrders));
		customNavButtonBasketLayout.setVisibility(View.GONE);
		customNavButtonNotificationsLayout.setVisibility(View.GONE);
		
		textView1 = (TextView) findViewById(R.id.textView1);
		textView2 = (TextView) findViewById(R.id.textView2);
		textView3 = (TextView) findViewById(R.id.textView3);
		textView4 = (TextView) findViewById(R.id.textView4);

		textViewPaymentTypeName = (TextView) findViewById(R.id.textViewPaymentTypeName);
		textViewOrderTypeName = (TextView) findViewById(R.id.textViewOrderTypeName);
		
		linearLayout1 = (LinearLayout) findViewById(R.id.linearLayout1);
		linearLayout2 = (LinearLayout) findViewById(R.id.linearLayout2);
		linearLayout3 = (LinearLayout) findViewById(R.id.linearLayout3);
		linearLayout4 = (LinearLayout) findViewById(R.id.linearLayout4);
		
		listView1 = (CustomListView) findViewById(R.id.listView1);
		
		String[] from = new String[] { "companyName", "companyTotalA"};
		int[] to = new int[] { R.id.text1, R.id.text2 };
		
		// Each company row map shows companyName in text1 and companyTotalA (total plus currency
		// code) in text2.
		simpleAdapter1 = new SimpleAdapter(this, orderCompanyArray, R.layout.listview_order_company, from, to);
		
		listView1.setAdapter(simpleAdapter1);
		
		listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		     @Override
		     public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		    	 // The position indexes orderCompanyArray directly because that list is this
		    	 // adapter's data.
		    	 String companyID = orderCompanyArray.get(position).get("companyID");
		    	 selectCompany(companyID);
		     }
		});
		
		listView2 = (CustomListView) findViewById(R.id.listView2);
		
		// Product rows show name, price with currency code, and the count preformatted as "  xN
		// ".
		from = new String[] { "productName", "productPriceA", "productCount"};
		to = new int[] { R.id.text1, R.id.text2, R.id.text3 };
		
		simpleAdapter2 = new SimpleAdapter(this, orderProductSelectedArray, R.layout.listview_order_product, from, to);
		
		listView2.setAdapter(simpleAdapter2);
		
		// The empty key matches nothing in the row maps, and SimpleAdapter binds a missing value
		// as empty text, so text2 stays blank in this reused layout.
		from = new String[] { "promName",""};
		to = new int[] { R.id.text1, R.id.text2 };
		
		listView3 = (CustomListView) findViewById(R.id.listView3);
		
		simpleAdapter3 = new SimpleAdapter(this, orderPromotioSelectedArray, R.layout.listview_order_product, from, to);
		
		listView3.setAdapter(simpleAdapter3);
		
		listView4 = (CustomListView) findViewById(R.id.listView4);
		
		// fieldValue is the "field : value" string built while parsing.
		from = new String[] { "fieldValue",""};
		to = new int[] { R.id.text1, R.id.text2 };
		
		simpleAdapter4 = new SimpleAdapter(this, orderOrderSelectedArray, R.layout.listview_order_product, from, to);
		
		listView4.setAdapter(simpleAdapter4);
		
		listView5 = (CustomListView) findViewById(R.id.listView5);
		
		from = new String[] { "fieldValue",""};
		to = new int[] { R.id.text1, R.id.text2 };
		
		simpleAdapter5 = new SimpleAdapter(this, orderPaymentSelectedArray, R.layout.listview_order_product, from, to);
		
		listView5.setAdapter(simpleAdapter5);
		
		// If the extra is absent this is null, and string concatenation puts the text "null" into
		// the orderID element of the request.
		String selectedOrderID = getIntent().getStringExtra("selectedOrderID");
		
		// onPostExecute runs on the UI thread, so it cannot run before onCreate returns; the
		// labels set below are therefore always in place before the loaded values overwrite two of
		// them.
		new GetOrderDetails(this, selectedOrderID).execute();
		
		TextView tv_1 = (TextView)findViewById(R.id.textView101);
		TextView tv_2 = (TextView)findViewById(R.id.textView102);
		TextView tv_3 = (TextView)findViewById(R.id.textView103);
		TextView tv_4 = (TextView)findViewById(R.id.textView104);
		TextView tv_5 = (TextView)findViewById(R.id.textView105);
		TextView tv_6 = (TextView)findViewById(R.id.textView106);
		TextView tv_7 = (TextView)findViewById(R.id.textView107);
		
		// Static captions come from the language table; getFieldValue shows the key itself when no
		// translation exists.
		tv_1.setText(getFieldValue("t.OrderNo"));
		tv_2.setText(getFieldValue("t.OrderDate"));
		tv_3.setText(getFieldValue("t.OrderStatus"));
		tv_4.setText(getFieldValue("t.OrderPayment"));
        
		tv_5.setText(getFieldValue("t.Company"));
		tv_6.setText(getFieldValue("t.Product"));
		tv_7.setText(getFieldValue("t.Promotion"));
		
		textViewOrderTypeName.setText(getFieldValue("t.OrderType"));
		textViewPaymentTypeName.setText(getFieldValue("t.PaymentType"));
		
	}
	
	// Firstly, get value from value array
	// If field is a none language value, it return this data field
	private String getFieldValue(String field) {
		// Returns the translated text when languageFields has the key, otherwise the key
		// unchanged; for example a missing "t.OrderNo" shows as "t.OrderNo". languageFields must
		// already be set, which onCreate does first.
		String fV = field;
		if (languageFields.get(field) != null)
        	fV = languageFields.get(field);
		return fV;
	}
	
	private void selectCompany(String companyID) {
		// Each of the four blocks clears a Selected list, copies the rows whose companyID equals
		// the argument, then notifies its adapter. companyID must be non-null because equals is
		// called on it; rows without the key simply do not match. Example: products with
		// companyIDs 5, 7 and 5 and an argument of "5" leave two rows in listView2.
		orderProductSelectedArray.clear();
		for (int i=0; i < orderProductArray.size(); i++)
			if (companyID.equals(orderProductArray.get(i).get("companyID")))
				orderProductSelectedArray.add(orderProductArray.get(i));
		simpleAdapter2.notifyDataSetChanged();
		
		orderPromotioSelectedArray.clear();
		for (int i=0; i < orderPromotionArray.size(); i++)
			if (companyID.equals(orderPromotionArray.get(i).get("companyID")))
				orderPromotioSelectedArray.add(orderPromotionArray.get(i));
		simpleAdapter3.notifyDataSetChanged();
		
		orderOrderSelectedArray.clear();
		for (int i=0; i < orderOrderArray.size(); i++)
			if (companyID.equals(orderOrderArray.get(i).get("companyID")))
				orderOrderSelectedArray.add(orderOrderArray.get(i));
		simpleAdapter4.notifyDataSetChanged();

		orderPaymentSelectedArray.clear();
		for (int i=0; i < orderPaymentArray.size(); i++)
			if (companyID.equals(orderPaymentArray.get(i).get("companyID")))
				orderPaymentSelectedArray.add(orderPaymentArray.get(i));
		simpleAdapter5.notifyDataSetChanged();
		
		// Sections are only shown here when they have rows for the chosen company.
		if (orderProductSelectedArray.size() > 0)
			linearLayout1.setVisibility(View.VISIBLE);
		
		if (orderPromotioSelectedArray.size() > 0)
			linearLayout2.setVisibility(View.VISIBLE);
		
		if (orderOrderSelectedArray.size() > 0)
			linearLayout3.setVisibility(View.VISIBLE);
		
		if (orderPaymentSelectedArray.size() > 0)
			linearLayout4.setVisibility(View.VISIBLE);
		
	}
	
	// Run progress dialog...
	private void progressDialogShow() {
		// Posting to the UI thread lets this be called from any thread; the isShowing check keeps
		// a second call from showing the dialog again.
		this.runOnUiThread(new Runnable() {
          public void run() {
       	   // Show progress dialog only when it is not already showing...
       	   if (!progressDialog.isShowing())
       	   {
       		progressDialog.setMessage(getFieldValue("t.PleaseWait"));
       	    // Show...
       		progressDialog.show();
       	   }
          }
        });
	}
	
	private void progressDialogDismiss() {
		// Also posted to the UI thread; any RuntimeException thrown by dismiss is logged under
		// "PD_EX" instead of propagating.
		this.runOnUiThread(new Runnable() {
            public void run() {
         	   if (progressDialog != null)
         	   if (progressDialog.isShowing())
         		   try
         		   {
         		    progressDialog.dismiss();
         		   }
         		   catch (RuntimeException e)
         		   {
         			   Log.v("PD_EX", e.getMessage().toString());
         		   }
            }
        });
	}
	
	@Override
	public void onBackPressed() {
		// Back simply closes this screen and returns to the previous activity.
		finish();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar home item closes the screen; true is returned for every item, so each one
		// counts as handled.
		switch (item.getItemId()) {
      	case android.R.id.home:
      		finish();
      		break;
		}
		return true;
	}
	
	/**
	 * Loads one order on a worker thread; results are kept in the fields below and the activity's
	 * full lists, then applied to views in onPostExecute.
	 */
	class GetOrderDetails extends AsyncTask<Object, Void, String> {
		
		/**
		 * Order id to request and the context used for alert dialogs.
		 */
		String selectedOrderID;
		Context context;
		
		/**
		 * Header values written in doInBackground and read in onPostExecute; they stay null when
		 * the reply is missing or messageID is not "0".
		 */
		String _orderID;
		String _orderDate;
		String _orderStatus;
		String _orderPayment;
		String _orderCRCode;
		
		/**
		 * Overwritten for each company that has an orderPaymentTypes block, so after parsing they
		 * hold the last such company's values.
		 */
		String orderTypeName;
		String paymentTypeName;
		// Filled here off the UI thread and copied into orderCompanyArray, which listView1 shows, in
		// onPostExecute.
		final ArrayList<Map<String, String>> companyRows = new ArrayList<Map<String, String>>();
		
		GetOrderDetails(Context context, String orderID)
		{
			this.context = context;
			this.selectedOrderID = orderID;
		}
		
		@Override
		protected void onPreExecute() {
			
			// Runs on the UI thread before doInBackground.
			super.onPreExecute();
			
			// When appGoHome is true, the user is sent to LoginActivity. CLEAR_TOP plus SINGLE_TOP
			// reuses an existing LoginActivity and removes the activities above it. The task
			// is cancelled too, so doInBackground does not run.
			if (((Global)getApplicationContext()).appGoHome())
			{
				Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
	            logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            startActivity(logoutIntent);
				finish();
				cancel(true);
				return;
			}
			
			// Reached only when the session is still active.
			progressDialogShow();
			
		}
		
		@Override
		protected String doInBackground(Object... data)
		{			
			
			// Session and request values all come from the Global application object.
			String m_ParaServiceUrl = ((Global)getApplicationContext()).getServiceUrl();
			
			String m_ParaLoginId = ((Global)getApplicationContext()).getLoginId();
			((Global)getApplicationContext()).getApplicationId();
			String m_ParaLoginToken = ((Global)getApplicationContext()).getLoginToken();
			String m_ParaLoginVersion = ((Global)getApplicationContext()).getVersion();
			
			Integer m_ParaCompanyIdA = ((Global)getApplicationContext()).getCompanyIdA();
			Integer m_ParaCompanyIdB = ((Global)getApplicationContext()).getCompanyIdB();
			
			String m_ParaServiceAction = "GetOrderDetails";
			String soapNamespace = "http://tempuri.org/";
			String soapAction=soapNamespace+m_ParaServiceAction;
			String serviceUrl = m_ParaServiceUrl+"?op="+m_ParaServiceAction;
			
			String m_ParaLanguageCode = ((Global)getApplicationContext()).getLanguageCode();
			
			// Create date
			Calendar cal = Calendar.getInstance();
			Date currentLocalTime = cal.getTime();
			// Millisecond timestamp in the device's time zone without an offset; Locale.US keeps
			// the digits ASCII.
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);
			

			// Session fields go inside publics and the order id sits beside it in request; the
			// Integer company ids become "null" text if unset.
			String requestXML = 
			"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"+
			"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"+
			"  <soap:Body>\n"+
			"    <GetOrderDetails xmlns=\"http://tempuri.org/\">\n"+
			"      <request>\n"+
			"        <publics>\n"+
			"          <keys>\n"+
			"            <keyIndex>1</keyIndex>\n"+
			"            <keyStr>a</keyStr>\n"+
			"            <IID>1</IID>\n"+
			"          </keys>\n"+
			"        <userID>"+m_ParaLoginId+"</userID>\n"+
			"        <token>"+m_ParaLoginToken+"</token>\n"+
			"        <version>"+m_ParaLoginVersion+"</version>\n"+
			"        <langCode>"+m_ParaLanguageCode+"</langCode>\n"+
			"        <companyID>"+m_ParaCompanyIdA+"</companyID>\n"+
			"        <iCompanyID>"+m_ParaCompanyIdB+"</iCompanyID>\n"+
			"        <userType>1</userType>\n"+
			"        <tranDateTime>"+currentDateTime+"</tranDateTime>\n"+
			"        <lVersion>0</lVersion>\n"+
			"        </publics>\n"+
			"        <orderID>"+selectedOrderID+"</orderID>\n"+
			"      </request>\n"+
			"    </GetOrderDetails>\n"+
			"  </soap:Body>\n"+
			"</soap:Envelope>";
		    
		    
			Soap soap = new Soap();
			// Posts the envelope; a null reply or the literal string "Null" are both treated as
			// the service being down below.
			String response = soap.GetSoap(m_ParaServiceUrl, soapAction, requestXML);
			XmlParser xmlParser = new XmlParser();
			
			Log.v("Res",response);
			
			if ( response != null && !response.equals("Null") )
			{
			    
			    Document doc = xmlParser.getDomElement(response); // getting DOM element
				
				// A reply that does not parse, or lacks messageID or message, shows the
				// service-down alert and stops here.
				if (doc == null || doc.getElementsByTagName("messageID").item(0) == null || doc.getElementsByTagName("message").item(0) == null)
				{
					// doInBackground runs on a worker thread, so every alert is posted to the UI
					// thread.
					runOnUiThread(new Runnable() {
						public void run() {
							global.showAlertDialog(context, getString(R.string.textErrorServiceDown), true);
						}
					});
					return "Ok";
				}
				// messageID "0" means success; any other value shows message in an alert.
				NodeList messageID_ = doc.getElementsByTagName("messageID");
				// The first messageID and message tags in the document decide the outcome.
				String messageID = messageID_.item(0).getTextContent();
				
				NodeList message_ = doc.getElementsByTagName("message");
				String message = message_.item(0).getTextContent();
				
				if (messageID.equals("0"))
				{
					// Get order infos...
					_orderID = doc.getElementsByTagName("orderID").item(0).getTextContent();
					// Tags are searched across the whole document and the first match is used;
					// each must exist, as item(0) is dereferenced directly.
					_orderDate = doc.getElementsByTagName("orderDate").item(0).getTextContent();
					_orderStatus = doc.getElementsByTagName("status").item(0).getTextContent();
					_orderPayment = doc.getElementsByTagName("payment").item(0).getTextContent();
					_orderCRCode = doc.getElementsByTagName("crCode").item(0).getTextContent();
					
					// Product rows are rebuilt from this reply on each run.
					companyRows.clear();
					orderProductArray.clear();
					
					//Get collection of IAOrderCompany
					NodeList IAOrderCompany = doc.getElementsByTagName("IAOrderCompany");

					// looping through all IAOrderCompany
					if(IAOrderCompany.getLength()>0){
					    // For each company, companySingle supplies id, name and total, and the
					    // currency code is the order-level crCode. For example a total "120.50"
					    // with crCode "USD" gives companyTotalA "120.50 USD".
					    for (int i = 0; i < IAOrderCompany.getLength(); i++) {

					        Element e = (Element) IAOrderCompany.item(i);
					        
					        // getElementsByTagName searches all descendants, so matching tags
					        // nested anywhere under this IAOrderCompany are included.
					        NodeList companySingle = e.getElementsByTagName("companySingle");
					        Element iAnewOCompany = (Element) companySingle.item(0);
					        
					        String _companyID = xmlParser.getValue(iAnewOCompany, "oCompanyID");
					        String _companyName = xmlParser.getValue(iAnewOCompany, "companyName");
					        String _companyTotal = xmlParser.getValue(iAnewOCompany, "total");
					        String _companyCRCode = _orderCRCode;
					        
					        HashMap<String, String> oCompanyRow = new HashMap<String, String>();
							oCompanyRow.put("companyID", _companyID);
							oCompanyRow.put("companyName", _companyName);
							oCompanyRow.put("companyTotal", _companyTotal);
							oCompanyRow.put("companyCRCode", _companyCRCode);
							oCompanyRow.put("companyTotalA", _companyTotal+" "+_companyCRCode);
							
							// adding HashList to ArrayList
							companyRows.add(oCompanyRow);
					        
					        //Get collection of IAOrderProducts
							NodeList IAOrderProducts = e.getElementsByTagName("IAOrderProducts");

							// looping through all IAOrderProducts
							if(IAOrderProducts.getLength()>0){
							    // The product's companyID comes from its own oCompanyID, not from
							    // the enclosing company; a count of "3" is stored as "  x3  ".
							    for (int j = 0; j < IAOrderProducts.getLength(); j++) {

							        Element iAnewOProducts = (Element) IAOrderProducts.item(j);
							        
							        String __productID = xmlParser.getValue(iAnewOProducts, "productID");
							        String __productName = xmlParser.getValue(iAnewOProducts, "productName");
							        String __productCompanyID = xmlParser.getValue(iAnewOProducts, "oCompanyID");
							        String __productPrice = xmlParser.getValue(iAnewOProducts, "price");
							        String __productCount = xmlParser.getValue(iAnewOProducts, "count");
							       
							        HashMap<String, String> oProductRow = new HashMap<String, String>();
							        oProductRow.put("productID", __productID);
							        oProductRow.put("productName", __productName);							        
							        oProductRow.put("companyID", __productCompanyID);
							        oProductRow.put("productPrice", __productPrice);
							        oProductRow.put("productCount", "  x"+__productCount+"  ");
							        oProductRow.put("productCRCode", _orderCRCode);
							        oProductRow.put("productPriceA", __productPrice +" "+_orderCRCode);
							        
							        // adding HashList to ArrayList
									orderProductArray.add(oProductRow);
									
							    }
							}
							
							NodeList orderPaymentTypes = e.getElementsByTagName("orderPaymentTypes");
					        // Only the first orderPaymentTypes element under the company is read;
					        // without one, no option rows are added for it.
					        Element _orderPaymentTypes = (Element) orderPaymentTypes.item(0);
							
					        if (_orderPaymentTypes != null)
					        {
					        	orderTypeName = xmlParser.getValue(_orderPaymentTypes, "oTypeName");
					        	paymentTypeName = xmlParser.getValue(_orderPaymentTypes, "pTypeName");
					        	
					        	// Order options
					        	NodeList IOrderActInput = _orderPaymentTypes.getElementsByTagName("IOrderActInput");
								
								// looping through all IOrderActInput
								if(IOrderActInput.getLength()>0){
								    // Order option rows take the enclosing company's id; a literal
								    // backslash-n pair in the value becomes a real line break, so
								    // "a\nb" shows on two lines.
								    for (int k = 0; k < IOrderActInput.getLength(); k++) {
								    	
								        Element iOrderActInput = (Element) IOrderActInput.item(k);
								    	
								    	String _field = xmlParser.getValue(iOrderActInput, "field");
								    	String _value = xmlParser.getValue(iOrderActInput, "value");
					        	
								    	HashMap<String, String> oOptRow = new HashMap<String, String>();
										oOptRow.put("field", _field);
										oOptRow.put("value", _value);
										oOptRow.put("fieldValue", _field+" : "+_value.replace("\\n", "\n"));
										oOptRow.put("companyID", _companyID);
										
										// adding HashList to ArrayList
										orderOrderArray.add(oOptRow);
								    	
								    }
								}
					        	
								// Payment options
					        	NodeList IPaymentActInput = _orderPaymentTypes.getElementsByTagName("IPaymentActInput");
								
								// looping through all IPaymentActInput
								if(IPaymentActInput.getLength()>0){
								    // Same row shape as the order options, stored in the payment
								    // list.
								    for (int k = 0; k < IPaymentActInput.getLength(); k++) {
								    	
								        Element iPaymentActInput = (Element) IPaymentActInput.item(k);
								    	
								    	String _field = xmlParser.getValue(iPaymentActInput, "field");
								    	String _value = xmlParser.getValue(iPaymentActInput, "value");
					        	
								    	HashMap<String, String> oOptRow = new HashMap<String, String>();
										oOptRow.put("field", _field);
										oOptRow.put("value", _value);
										oOptRow.put("fieldValue", _field+" : "+_value.replace("\\n", "\n"));
										oOptRow.put("companyID", _companyID);
										
										// adding HashList to ArrayList
										orderPaymentArray.add(oOptRow);
								    	
								    }
								}
								
					        }
		            	
							//Get collection of IAOrderCoupons
							NodeList IAOrderCoupons = e.getElementsByTagName("IAOrderCoupons");

							// looping through all IAOrderCoupons
							if(IAOrderCoupons.getLength()>0){
							    // Coupon rows store empty orderID and redemptionID; only companyID
							    // and promName are used by the promotion list.
							    for (int j = 0; j < IAOrderCoupons.getLength(); j++) {
							    	
							        Element iAOrderCoupons = (Element) IAOrderCoupons.item(j);
							        
							        xmlParser.getValue(iAOrderCoupons, "orderID");
							        xmlParser.getValue(iAOrderCoupons, "redemptionID");
							        String __companyID = xmlParser.getValue(iAOrderCoupons, "oCompanyID");
							        String __promName = xmlParser.getValue(iAOrderCoupons, "promName");
							        
							        HashMap<String, String> oProductRow = new HashMap<String, String>();
							        oProductRow.put("orderID", "");
							        oProductRow.put("redemptionID", "");
							        oProductRow.put("companyID", __companyID);
							        oProductRow.put("promName", __promName);
							        
							        // adding HashList to ArrayList
									orderPromotionArray.add(oProductRow);
									
							    }
							}
							
					    }
					}
				}
	        	else
	        	// Bug on operation or another error
	        	runOnUiThread(new Runnable() {
	                // A non-zero messageID shows the server's own message text.
	                public void run() {
	    	             // Call showAlertDialog
	     	             global.showAlertDialog(context, message , true);
	           		 }
	        	});
			}
			else
			{	
				// Services may be down
				runOnUiThread(new Runnable() {
		              public void run() {
		            	  // Call showAlertDialog
			              global.showAlertDialog(context, 
			            		  getString(R.string.textErrorServiceDown), true);
		              }
		        });
			}
			
			// The same result is returned on every path; onPostExecute ignores it.
			return "Ok";
			
		}
		 
		/**
		 * Runs on the UI thread after success or failure; after cancel in onPreExecute AsyncTask
		 * calls onCancelled instead, so this is skipped.
		 */
		@Override
        protected void onPostExecute(String result) {
         
            super.onPostExecute(result);
            
            // Set text view values and list items
            textView1.setText(_orderID);
            // The raw orderDate text is converted for display by Global.
            textView2.setText(global.dateTimeConvertLocate(_orderDate));
            textView3.setText(_orderStatus);
            textView4.setText(_orderPayment + " " + _orderCRCode);
            
            // Appends the parsed names in parentheses to the translated captions.
            textViewOrderTypeName.setText(getFieldValue("t.OrderType") + " ( " + orderTypeName + " )");
            textViewPaymentTypeName.setText(getFieldValue("t.PaymentType") + " ( " + paymentTypeName + " )");

            // Update adapters
            orderCompanyArray.clear();
            // Copying here keeps the change to the adapter's data and its notification on the UI
            // thread that the list reads from.
            orderCompanyArray.addAll(companyRows);
            simpleAdapter1.notifyDataSetChanged();
            simpleAdapter4.notifyDataSetChanged();
            simpleAdapter5.notifyDataSetChanged();
            
            // if just one company select it for view
            if (orderCompanyArray.size() == 1)
            {
            	String companyID = orderCompanyArray.get(0).get("companyID");
            	selectCompany(companyID);
            }
            
            // Dismissed last, after all views are updated.
            progressDialogDismiss();
            
        }
	
	}
	
}

package com.zenlavik.tedxand;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewManager;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.zenlavik.scenariowizard.ScenarioWizardTabs;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SimpleAdapterDash_v2 extends BaseAdapter {


	private Activity activity;
	Global globalA;
	HashMap<String, String> languageFields;
	
	

	/**
	 * tranID goes in as an Integer extra while stateID goes in as the String "1". The receiving
	 * screen must read each extra with the matching type.
	 */
	private void menuItemClick(final Context contextB, final Integer tranID, final String tranName) {

		Intent SW_tabs = new Intent(contextB, ScenarioWizardTabs.class);
		SW_tabs.putExtra("tranID", tranID);
		SW_tabs.putExtra("stateID", "1");
		SW_tabs.putExtra("titleText", tranName);
		contextB.startActivity(SW_tabs);
	}
	
	/**
	 * Falls back to the key itself when no translation exists, so a missing entry shows the field
	 * name instead of nothing.
	 */
	private String getFieldValue(String fieldName){
		
		String ret = fieldName;
		if(languageFields.get(fieldName) != null){
			ret = languageFields.get(fieldName);
		}
		
		return ret;
	}
	
	// Adds a text label above the given view that animates upward and is removed after 500 ms
	private void animateText(FrameLayout targetView, View view, String text) {
		
		float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final TextView textView_1 = new TextView(activity);
        
        textView_1.setLayoutParams(layoutParams);
        textView_1.setText(text);
        // The label starts 20 dp above the view's top edge. At density 2.0 that is 40 px.
        textView_1.setX(view.getLeft());
        textView_1.setY(view.getTop()-(20*density));
        textView_1.setTextColor(activity.getResources().getColor(R.color.buttonBackgroundColor));
        
        targetView.addView(textView_1);

    	textView_1.setShadowLayer((float) 1.6, (float) 1.5, (float) 1.3, Color.parseColor("#000000"));
        textView_1.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.move_fo));
        
        // The 100 ms ticks do nothing. Only onFinish, after 500 ms, matters.
        CountDownTimer cdt2 = new CountDownTimer(500, 100) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {

	            ((ViewManager)textView_1.getParent()).removeView(textView_1);
			}
        };
        cdt2.start();		
	}
	
	/**
	 * Sends UpdateProduct for one unit (count 1) of a product to the server basket, then publishes
	 * the returned badge count.
	 */
	class setProductBasket extends AsyncTask<Object, Void, String> {

		Context context;
		/**
		 * The "0" default lets onPostExecute parse a value even when no badge count was received.
		 */
		String badgeCount = "0";
		String[] parameter;

		setProductBasket(Context context, String[] parameter) {
			this.context = context;
			this.parameter = parameter;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Object... params) {

			String serviceUrl = globalA.getServiceUrl();
			String loginId = globalA.getLoginId();
			String applicationId = globalA.getApplicationId();
			String loginToken = globalA.getLoginToken();
			String version = globalA.getVersion();
			Integer companyIdA = globalA.getCompanyIdA();
			Integer companyIdB = globalA.getCompanyIdB();
			Integer serverBasketId = globalA.getServerBasketId();

			String soapMethodName = "UpdateProduct";
			String soapNameSpace = "http://tempuri.org/";
			String soapAction = soapNameSpace + soapMethodName;
			String URL = serviceUrl + "?op=" + soapMethodName;
			String languageCode = globalA.getLanguageCode();

			Calendar cal = Calendar.getInstance();
			Date currentLocalTime = cal.getTime();
			// Gives local time to the millisecond with no zone offset in the text, so the value
			// depends on the device's default zone.
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);

			// The caller must pass at least five values in this order: typeID, stateCode,
			// productID, oCompanyID, npID.
			String typeID = parameter[0];
			String stateCode = parameter[1];
			String productID = parameter[2];
			String oCompanyID = parameter[3];
			String npID = parameter[4];

			String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"+
				"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"+
				"  <soap:Body>\n"+
				"    <UpdateProduct xmlns=\"http://tempuri.org/\">\n"+
				"      <request>\n" +
				"       <publics>\n" +
				"           <keys>\n"+
				"               <keyIndex>1</keyIndex>\n"+
				"               <keyStr>a</keyStr>\n"+
				"               <IID>1</IID>\n"+
				"           </keys>\n"+
				"           <appID>"+ applicationId +"</appID>\n" +
				"           <userID>" + loginId + "</userID>\n" +
				"           <token>" + loginToken + "</token>\n" +
				"           <version>" + version + "</version>\n" +
				"           <langCode>" + languageCode + "</langCode>\n" +
				"           <companyID>" + companyIdA + "</companyID>\n" +
				"           <iCompanyID>" + companyIdB + "</iCompanyID>\n" +
				"           <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                "       </publics>\n" +
				"       <products>\n"+
				"          <ICartProducts>\n"+
				"            <productID>"+ productID +"</productID>\n"+
				"            <count>1</count>\n"+
				"            <stateCode>"+ stateCode +"</stateCode>\n"+
				"            <properties></properties>\n"+
				"            <oCompanyID>"+ oCompanyID +"</oCompanyID>\n"+
				"            <npID>"+ npID +"</npID>\n"+
				"          </ICartProducts>\n"+
				"        </products>\n" +
                "       <typeID>"+ typeID +"</typeID>\n" +
                "       <cartID>"+ serverBasketId +"</cartID>\n" +
                "       <totalPayment>0</totalPayment>\n" +
				"      </request>\n" +
				"    </UpdateProduct>\n" +
				"  </soap:Body>\n" +
				"</soap:Envelope>";

			Soap soap = new Soap();
			String SOAP_RESPONSE = soap.GetSoap(serviceUrl, soapAction, soapRequest);
			XmlParser parser = new XmlParser();
			// The request carries the login token, so only the method name is logged
			Log.v("Req", soapMethodName);
			Log.v("Res", String.valueOf(SOAP_RESPONSE));

			if(SOAP_RESPONSE != null && SOAP_RESPONSE != "Null"){

				Document doc = parser.getDomElement(SOAP_RESPONSE);
				NodeList messageID_ = doc.getElementsByTagName("messageID");
				// The response must contain messageID and message elements. Otherwise item(0)
				// returns null and the task fails in the background.
				String messageID = messageID_.item(0).getTextContent();

				NodeList message_ = doc.getElementsByTagName("message");
				String message = message_.item(0).getTextContent();

				// Only messageID "0" counts as success. The badge count is read only in that case.
				if(messageID.equals("0")){

					NodeList badgeCount_ = doc.getElementsByTagName("badgeCount");
					badgeCount = badgeCount_.item(0).getTextContent();
				}
				else
				{

				}
			}

			return "Ok";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// badgeCount keeps its default "0" unless the service answered with messageID "0", so
			// any failed or missing response sets the basket badge to 0. A non-numeric badgeCount
			// text makes Integer.valueOf throw here on the UI thread.
			globalA.setServerBasketBadge(Integer.valueOf(badgeCount));
			// The global badge is set before the broadcast so receivers of NotificationBadgeUpdate
			// read the new value.
			LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("NotificationBadgeUpdate"));
		}
	}
	
	/**
	 * Sends one like action for a feed item. The server's message, or "Service Down", is kept in
	 * toastMessage.
	 */
	class UpdateLikes extends AsyncTask<Object, Void, String> {
			
		String toastMessage = "";
		Integer feedID;
		Integer actionTypeID;
		Integer actionID;
		Integer modelActionTypeID;
		Integer userActionTypeID;
		Context context;
		
		UpdateLikes(Context context, Integer feedID, Integer actionTypeID, Integer actionID, Integer modelActionTypeID, Integer userActionTypeID) {
			this.context = context;
			this.feedID = feedID;
			this.actionTypeID = actionTypeID;
			this.actionID = actionID;
			this.modelActionTypeID = modelActionTypeID;
			this.userActionTypeID = userActionTypeID;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// This only starts the login screen. The request below still runs afterwards.
			if (globalA.appGoHome()) {
				Intent i = new Intent(activity, LoginActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activity.startActivity(i);
			}
		}

		@Override
		protected String doInBackground(Object... params) {

			String serviceUrl = globalA.getServiceUrl();
			String loginId = globalA.getLoginId();
			String applicationId = globalA.getApplicationId();
			String loginToken = globalA.getLoginToken();
			String version = globalA.getVersion();
			Integer companyIdA = globalA.getCompanyIdA();
			Integer companyIdB = globalA.getCompanyIdB();
			String userType = globalA.getUserTypeID();
			String soapMethodName = "UpdateLikes";
			String soapNameSpace = "http://tempuri.org/";
			String soapAction = soapNameSpace + soapMethodName;
			String URL = serviceUrl + "?op=" + soapMethodName;
			String languageCode = globalA.getLanguageCode();
			
			Calendar cal = Calendar.getInstance();								
			Date currentLocalTime = cal.getTime();						
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");				
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);
			
			String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + 
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" + 
					"  <soap:Body>\n" + 
					"    <UpdateLikes xmlns=\"http://tempuri.org/\">\n" + 
					"      <request>\n" + 
					"        <publics>\n" + 
					"          <keys>\n" + 
					"            <keyIndex>1</keyIndex>\n" + 
					"            <keyStr>a</keyStr>\n" + 
					"            <IID>1</IID>\n" + 
					"          </keys>\n" + 
					"          <userID>" + loginId + "</userID>\n" + 
					"          <token>" + loginToken + "</token>\n" + 
					"          <version>0</version>\n" + 
					"          <langCode>" + languageCode + "</langCode>\n" + 
					"          <companyID>" + companyIdA + "</companyID>\n" + 
					"          <iCompanyID>" + companyIdB + "</iCompanyID>\n" + 
					"          <userType>" + userType + "</userType>\n" + 
					"          <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
					"          <lVersion>0</lVersion>\n" +
					"          <appID>"+ applicationId +"</appID>\n" +
					"          <deviceTypeID>2</deviceTypeID>\n" +
					"          <cardID>0</cardID>\n" +
					"        </publics>\n" + 
					"        <actionTypeID>" + actionTypeID + "</actionTypeID>\n" +
					"        <feedID>" + feedID + "</feedID>\n" + 
					"        <actionID>" + actionID + "</actionID>\n" +
					"        <modelActionTypeID>" + modelActionTypeID + "</modelActionTypeID>\n" +
					"        <userActionTypeID>" + userActionTypeID + "</userActionTypeID>\n" +
					"        <ID>0</ID>\n" + 
					"      </request>\n" + 
					"    </UpdateLikes>\n" + 
					"  </soap:Body>\n" + 
					"</soap:Envelope>";

			Soap soap = new Soap();
			String SOAP_RESPONSE = soap.GetSoap(serviceUrl, soapAction, soapRequest);
			XmlParser parser = new XmlParser();
			
			if(SOAP_RESPONSE != null && SOAP_RESPONSE != "Null"){
				
				Document doc = parser.getDomElement(SOAP_RESPONSE);
				NodeList messageID_ = doc.getElementsByTagName("messageID");
				String messageID = messageID_.item(0).getTextContent();
				
				NodeList message_ = doc.getElementsByTagName("message");
				String message = message_.item(0).getTextContent();
				
				if(messageID.equals("0")){
					
					toastMessage = message;
				} 
				else 
				{
					
					toastMessage = message;
				}
			}
			else
			{
				// A null response is reported as "Service Down" instead of being parsed.
				toastMessage = "Service Down";
				
			}
			
			return "Ok";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(!toastMessage.equals("")){

			}
		}
	}
	
	/**
	 * Sends the user's rate for a feed item. The returned totals are written into the row view and
	 * into its data map.
	 */
	class UpdateRates extends AsyncTask<Object, Void, String> {
			
		String toastMessage = "";
		Integer feedID;
		Integer actionTypeID;
		Integer actionID;
		Integer modelActionTypeID;
		Context context;
		Map<String, String> itemsAA;
		View viewA;
		float rate = 0;
		/**
		 * Defaults stay "0" unless a successful response carries the totals.
		 */
		String totalRateCount = "0";
		String totalRate = "0";
		
		/**
		 * viewA must be the row containing textViewRateCount, textViewRateTotal and seekBarRate.
		 * onPostExecute looks them up there.
		 */
		UpdateRates(Context context, View viewA, Map<String, String> itemsAA, Integer feedID, Integer actionTypeID, Integer actionID, Integer modelActionTypeID, float rate) {
			this.context = context;
			this.viewA = viewA;
			this.feedID = feedID;
			this.itemsAA = itemsAA;
			this.actionTypeID = actionTypeID;
			this.actionID = actionID;
			this.modelActionTypeID = modelActionTypeID;
			this.rate = rate;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {

			String serviceUrl = globalA.getServiceUrl();
			String loginId = globalA.getLoginId();
			String applicationId = globalA.getApplicationId();
			String loginToken = globalA.getLoginToken();
			String version = globalA.getVersion();
			Integer companyIdA = globalA.getCompanyIdA();
			Integer companyIdB = globalA.getCompanyIdB();
			String userType = globalA.getUserTypeID();
			String soapMethodName = "UpdateRates";
			String soapNameSpace = "http://tempuri.org/";
			String soapAction = soapNameSpace + soapMethodName;
			String URL = serviceUrl + "?op=" + soapMethodName;
			String languageCode = globalA.getLanguageCode();
			
			Calendar cal = Calendar.getInstance();								
			Date currentLocalTime = cal.getTime();						
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");				
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);
			
			String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + 
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" + 
					"  <soap:Body>\n" + 
					"    <UpdateRates xmlns=\"http://tempuri.org/\">\n" + 
					"      <request>\n" + 
					"        <publics>\n" + 
					"          <keys>\n" + 
					"            <keyIndex>1</keyIndex>\n" + 
					"            <keyStr>a</keyStr>\n" + 
					"            <IID>1</IID>\n" + 
					"          </keys>\n" + 
					"          <userID>" + loginId + "</userID>\n" + 
					"          <token>" + loginToken + "</token>\n" + 
					"          <version>0</version>\n" + 
					"          <langCode>" + languageCode + "</langCode>\n" + 
					"          <companyID>" + companyIdA + "</companyID>\n" + 
					"          <iCompanyID>" + companyIdB + "</iCompanyID>\n" + 
					"          <userType>" + userType + "</userType>\n" + 
					"          <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
					"          <lVersion>0</lVersion>\n" +
					"          <appID>"+ applicationId +"</appID>\n" +
					"          <deviceTypeID>2</deviceTypeID>\n" +
					"          <cardID>0</cardID>\n" +
					"        </publics>\n" + 
					"        <actionTypeID>" + actionTypeID + "</actionTypeID>\n" +
					"        <feedID>" + feedID + "</feedID>\n" + 
					"        <actionID>" + actionID + "</actionID>\n" +
					"        <modelActionTypeID>" + modelActionTypeID + "</modelActionTypeID>\n" +
					"        <ID>0</ID>\n" + 
					"        <rate>"+ rate +"</rate>\n" +
					"      </request>\n" + 
					"    </UpdateRates>\n" + 
					"  </soap:Body>\n" + 
					"</soap:Envelope>";

			Soap soap = new Soap();
			String SOAP_RESPONSE = soap.GetSoap(serviceUrl, soapAction, soapRequest);
			XmlParser parser = new XmlParser();
			
			if(SOAP_RESPONSE != null && SOAP_RESPONSE != "Null"){
				
				Document doc = parser.getDomElement(SOAP_RESPONSE);
				NodeList messageID_ = doc.getElementsByTagName("messageID");
				String messageID = messageID_.item(0).getTextContent();
				
				NodeList message_ = doc.getElementsByTagName("message");
				String message = message_.item(0).getTextContent();
				
				if(messageID.equals("0")){
					
					NodeList totalRateCount_ = doc.getElementsByTagName("totalRateCount");
					NodeList totalRate_ = doc.getElementsByTagName("totalRate");
					
					// The length checks keep the "0" defaults when the totals are missing, so
					// onPostExecute can still parse them.
					if(totalRateCount_.getLength() > 0){
						totalRateCount = totalRateCount_.item(0).getTextContent();
					}
					
					if(totalRate_.getLength() > 0){
						totalRate = totalRate_.item(0).getTextContent();
					}
					
					toastMessage = message;
				} 
				else 
				{
				
					toastMessage = message;
				}
			}
			else
			{
				toastMessage = "Service Down";
				
			}
			
			return "Ok";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			TextView textViewRateCount = (TextView) viewA.findViewById(R.id.textViewRateCount);
			TextView textViewRateTotal = (TextView) viewA.findViewById(R.id.textViewRateTotal);
			SeekBar seekBarRate = (SeekBar) viewA.findViewById(R.id.seekBarRate);
			
			// totalRate falls back to "0" when the tag is absent, so parsing still succeeds.
			// Math.round rounds halves up, so "3.6" shows 4 and "2.5" shows 3.
			float totalRateF = Float.valueOf(totalRate);
			Integer totalRateI = Math.round(totalRateF);
			
			textViewRateCount.setText(totalRateCount);
			textViewRateTotal.setText(totalRateI.toString());
			
			// Builds the JSON by concatenation. With totalRate "3.6", totalRateCount "12" and rate
			// 4 it gives { "totalRate" : 3.6, "totalRateCount" : 12, "feedUserRate" : 4.0 },
			// because a float always prints with a decimal part. Both totals must be numeric text
			// for the result to stay valid JSON.
			String rateDataJsonNew = "{ \"totalRate\" : " + totalRate + ", \"totalRateCount\" : " + totalRateCount + ", \"feedUserRate\" : " + rate + " }";
			// Writing into the row's own map keeps its data matching what is now displayed when
			// the row is bound again.
			itemsAA.put("rateDataJson", rateDataJsonNew);
			
			Log.v("ItemsA ::: ", itemsAA.toString());
			
			// This runs after every outcome, including "Service Down", so the seek bar is always
			// usable again.
			seekBarRate.setEnabled(true);
			seekBarRate.setAlpha(1);
			
			if(!toastMessage.equals("")){
				
			}
		}	
	}
	
}

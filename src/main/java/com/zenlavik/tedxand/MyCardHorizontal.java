/*
 * Shows the logged-in user's card: a translated greeting, a grouped card number or QR number, and
 * a QR code image, all filled from a SOAP service. onCreate wires the views and logo, starts an
 * orientation listener that can finish the activity, fires one GetOnremoCard request, and starts a
 * 60-second countdown whose onFinish fires another request and restarts itself. GetOnremoCard
 * builds the envelope and parses the reply off the UI thread, then fills the views in
 * onPostExecute. screenIsActive, cleared in onDestroy, keeps late replies from opening alerts
 * after the screen is gone.
 */
package com.zenlavik.tedxand;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.OrientationEventListener;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class MyCardHorizontal extends Activity {
	
	Handler handlerIntervalTimer;	
	CountDownTimer timerTimer;	
	ProgressDialog progressDialog;
	HashMap<String, String> languageFields;
	TextView textViewMessage,textViewCardNumber,textViewTimer;
	ImageView imageViewQR,imageViewLogo;
	ProgressBar progressBarTimer;
	/**
	 * Starts at 30 and is set to the cardRefreshTimer value from each successful reply.
	 */
	Integer countDownTimerTime=30;
	Global global;
	OrientationEventListener orientationEventListener;
	/**
	 * Starts as a label the listener never produces, so the first real reading always counts as a
	 * change.
	 */
	String lastOrientation ="ROTATION_00";
	/**
	 * timerDuration is the refresh period in seconds; timerSecond counts down from it once per
	 * tick and is reset to it when the countdown ends.
	 */
	Integer timerDuration=60,timerSecond=0;	
	/**
	 * Cleared in onDestroy; alert runnables check it so a reply arriving after the screen is
	 * destroyed opens no dialog.
	 */
	Boolean screenIsActive=true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.my_card_horizontal);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		timerSecond=timerDuration;		
		// Fills the translation map that getFieldValue reads, so it must be set before any
		// getFieldValue call, including the one in GetOnremoCard's field initializer.
		languageFields = ((Global)getApplicationContext()).getLanguageValues(5);
		imageViewQR			=(ImageView)this.findViewById(R.id.imageViewQR);
		imageViewLogo		=(ImageView)this.findViewById(R.id.imageViewLogo);
		progressBarTimer	=(ProgressBar)this.findViewById(R.id.progressBarTimer);
		textViewTimer 		=(TextView)this.findViewById(R.id.textViewTimer);		
		textViewMessage 		=(TextView)this.findViewById(R.id.textViewMessage);
		textViewCardNumber 	=(TextView)this.findViewById(R.id.textViewCardNumber);
		
		global = ((Global)getApplicationContext());
		Drawable logoDrawable=null;
		// Uses the logo held by Global when there is one, otherwise the bundled drawable; API 22
		// and up go through ResourcesCompat, older levels use the deprecated getDrawable.
		if (global.getAppLogo()!=null){
			logoDrawable=global.getAppLogo();
		}else{
			if (Build.VERSION.SDK_INT>=22){
				logoDrawable = ResourcesCompat.getDrawable(getResources(), R.drawable.lg_zenlavik_v2, null);
			} else{
				//noinspection deprecation
				logoDrawable = getResources().getDrawable(R.drawable.lg_zenlavik_v2);
			}

		}
		imageViewLogo.setImageDrawable(logoDrawable);	
		
		orientationEventListener= new OrientationEventListener(this,SensorManager.SENSOR_DELAY_NORMAL)
		{
		@Override			
		public void onOrientationChanged(int ori) {
			String newOrientation="";
			
			// Maps degrees to labels: 45 to 134 gives ROTATION_180, 135 to 224 gives ROTATION_270,
			// 225 to 314 gives ROTATION_0, and 315 to 359 or 0 to 44 gives ROTATION_90, while
			// ORIENTATION_UNKNOWN (-1) leaves the label empty; for example 300 degrees yields
			// ROTATION_0.
			if(ori<315 && ori>=45){
			 if(ori>=45 && ori<135) newOrientation="ROTATION_180"; else
			 if(ori>=135 && ori<225) newOrientation="ROTATION_270"; else
			 if(ori>=225 && ori<315)newOrientation="ROTATION_0"; 
			}
			 else if(ori!=OrientationEventListener.ORIENTATION_UNKNOWN) newOrientation="ROTATION_90";
			
			// Turning back to portrait closes the landscape card view
			if (!newOrientation.equals(lastOrientation)){
				if (newOrientation.equals("ROTATION_90"))
				{
					// The listener is disabled and dropped before finish so later readings cannot
					// call finish again; onDestroy then finds it null and skips its own disable.
					orientationEventListener.disable();
					orientationEventListener=null;
					finish();
				}
			}	
			// The empty label from an unknown reading is stored too, so a later ROTATION_90 still
			// differs from it and closes the screen.
			if (!newOrientation.equals(lastOrientation)){
				lastOrientation=newOrientation;
			}
		}
		};
		// Devices that cannot detect orientation get no listener, so the screen then stays open
		// however the device is held.
		if (orientationEventListener.canDetectOrientation()){
			orientationEventListener.enable();
		}else{
			orientationEventListener = null;
		}
		
		// Replaces the [NAME] and [SURNAME] placeholders in the translated greeting with the login
		// values held by Global.
		String userMessage=getFieldValue("t.Dear"); 
		userMessage=userMessage.replace("[NAME]", global.getLoginName());
		userMessage=userMessage.replace("[SURNAME]", global.getLoginSurname());
		textViewMessage.setText(userMessage);
		
		// Fetches the card once right away instead of waiting for the first countdown to end.
		runOnUiThread(new Runnable() {
			public void run() {
				new GetOnremoCard(MyCardHorizontal.this).execute();					
			}
		});
		// Counts down timerDuration seconds with one tick per second, so each cycle lasts about 60
		// seconds before the next fetch.
		timerTimer=new CountDownTimer(timerDuration*1000, 1000) {
		     public void onTick(long millisUntilFinished) {    	 
		    	 	timerSecond--;
		    	 	Integer min = 0;
		    	 	Integer scd = 0;		    	 						 		    	 	
					min  = (timerSecond % 3600) / 60;
					scd  = timerSecond % 60;
					String mStr = String.format("%02d", min);
					String sStr = String.format("%02d", scd);	
					Integer percentage;
					// Progress shrinks from 100 toward 0; with timerDuration 60 and timerSecond 30
					// it is round(100/60*30)=50, and at 45 it is 75.
					percentage=Math.round((100/(float)timerDuration)*timerSecond);
					progressBarTimer.setProgress(percentage);					
					textViewTimer.setText(timerSecond+" "+getFieldValue("t.NameOfSecond"));					
		     }			     
		     public void onFinish() {		    	 
		    	// Resets the visible counter, requests a fresh card, and restarts the same timer,
		    	// giving a refresh loop that runs until onDestroy cancels it.
		    	timerSecond=timerDuration;
				runOnUiThread(new Runnable() {
					public void run() {
						new GetOnremoCard(MyCardHorizontal.this).execute();
					}
				});		    
		    	 timerTimer.start();	 
		     }
		  }.start();
		
	    // Registered here and unregistered in onDestroy; any local broadcast with action
	    // CloseMyCard reaches the receiver below.
	    LocalBroadcastManager.getInstance(this).registerReceiver(closeMyCardRequest, new IntentFilter("CloseMyCard"));		
	}

	/**
	 * One card request: the defaults below stand until a reply with messageID 0 overwrites them,
	 * and returnCode stays -1 when the service gives no usable reply, which onPostExecute turns
	 * into an alert.
	 */
	class GetOnremoCard extends AsyncTask<Object,Void,String> {
		Context context;
		String onremoCardNumber="0000000000000000000000";
		String onremoCardExpireDate="00 / 00";
		String onremoCardPoint="0";
		/**
		 * Runs at construction on the calling thread and needs languageFields already loaded.
		 */
		String onremoCardPointName=getFieldValue("t.Point");
		String onremoCardPrepaid="0";
		String onremoCardPrepaidCurrency="TL";
		String companyName="ONREMO";
		String badgeCount="0";
		Integer cardRefreshTimer=30;
		String cardQR="";
		String cardQRNum="";
		Integer returnCode=-1;
		String returnMessage="";
		
		public GetOnremoCard(Context con) {
			this.context=con;		
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// After redirecting to login the task is cancelled, so the request is not sent.
			if (((Global)getApplicationContext()).appGoHome()){
				Intent intent = new Intent(getBaseContext(), LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				// A cancelled AsyncTask calls onCancelled rather than onPostExecute, so no view
				// update or alert follows.
				cancel(true);
				return;
			}
		    progressDialogShow();
		}

		@Override
		protected String doInBackground(Object... params) {
			// Gathers session values from Global; the two company id pairs go into different parts
			// of the envelope.
			String serviceUrl 			= ((Global)getApplicationContext()).getServiceUrl();
			String userId				= ((Global)getApplicationContext()).getLoginId();			
			String applicationId 		= ((Global)getApplicationContext()).getApplicationId();
			String token 				= ((Global)getApplicationContext()).getLoginToken();
			String version 				= ((Global)getApplicationContext()).getVersion();
			Integer companyId 			= ((Global)getApplicationContext()).getCompanyIdA();
			Integer iCompanyId			= ((Global)getApplicationContext()).getCompanyIdB();
			Integer companyIdA			= ((Global)getApplicationContext()).getCompanyIdPromotionSelected();
			Integer companyIdM			= ((Global)getApplicationContext()).getCompanyId();
			Integer userTypeID 			= ((Global)getApplicationContext()).getUserTypeId();
			String currentDateTime 		= "";
			Calendar cal 				= Calendar.getInstance();
			Date currentLocalTime 	 	= cal.getTime();
			// Stamps the request with the device's local time, including milliseconds; Locale.US
			// keeps the digits ASCII whatever the device language.
			DateFormat date 			= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);			
			date.setTimeZone(TimeZone.getDefault());
			currentDateTime = date.format(currentLocalTime);
			
			String soapMethodName 		= "GetOnremoCard";
			String soapNameSpace		="http://tempuri.org/";
			String soapAction      		=soapNameSpace+soapMethodName;
			String nameSpace    		= serviceUrl+"?op="+soapMethodName;		     
			String languageCode			= ((Global)getApplicationContext()).getLanguageCode();
			// The envelope is built by concatenation: the publics block carries companyId and
			// iCompanyId, while the outer request carries the promotion-selected id and the plain
			// company id.
			String request =  ""            
		    		   +"<?xml version=\"1.0\" encoding=\"utf-8\"?>"
		    		   +"\n<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
		    		   +"\n  <soap:Body>"
		    		   +"\n    <"+soapMethodName+" xmlns=\""+soapNameSpace+"\">"
		    		   +"\n      <request>"
		    		   +"\n       <publics>"
		    		   +"\n          <keys>"
		    		   +"\n            <keyIndex>0</keyIndex>"
		    		   +"\n            <keyStr>a</keyStr>"
		    		   +"\n            <IID>0</IID>"
		    		   +"\n          </keys>"
		    		   +"\n          <userID>"+userId+"</userID>"
		    		   +"\n          <token>"+token+"</token>"
		    		   +"\n          <version>"+version+"</version>"
		    		   +"\n          <langCode>"+languageCode+"</langCode>"
		    		   +"\n          <companyID>"+companyId+"</companyID>"
		    		   +"\n          <iCompanyID>"+iCompanyId+"</iCompanyID>"
		    		   +"\n          <userType>"+userTypeID+"</userType>"
		    		   +"\n          <tranDateTime>"+currentDateTime+"</tranDateTime>"
		    		   +"\n          <lVersion>0</lVersion>"
		    		   +"\n          <appID>"+applicationId+"</appID>"
		    		   +"\n          <deviceTypeID>2</deviceTypeID>"
		    		   +"\n          <cardID>0</cardID>"		    		   
		    		   +"\n        </publics>"
		    		   +"\n        <appID>"+applicationId+"</appID>"
		    		   +"\n        <userID>"+userId+"</userID>"
		    		   +"\n        <token>"+token+"</token>"
		    		   +"\n        <version>"+version+"</version>"
		    		   +"\n        <langCode>"+languageCode+"</langCode>"
		    		   +"\n        <companyID>"+companyIdA+"</companyID>"
		    		   +"\n        <iCompanyID>"+companyIdM+"</iCompanyID>"		    		   
		    		   +"\n      </request>"
		    		   +"\n    </"+soapMethodName+">"
		    		   +"\n  </soap:Body>"
		    		   +"\n</soap:Envelope>";	 
		    		   			
			Soap soapServiceClient 		= new Soap();		
			// Blocks this background thread until the SOAP call returns; a null result or the text
			// Null is treated as the service being down.
			String xmlSoapResult 		= soapServiceClient.GetSoap(serviceUrl, soapAction, request);
			XmlParser xmlParser 		= new XmlParser();	
			Document xmlResult;	
			
			Log.v("Res", String.valueOf(xmlSoapResult));
			
			if (xmlSoapResult!=null && !xmlSoapResult.equals("Null") ){					
				xmlResult 					= xmlParser.getDomElement(xmlSoapResult);
				NodeList messageIDNList		= xmlResult==null ? null : xmlResult.getElementsByTagName("messageID");
				// An unparsable reply or one with no messageID sets the service-down text and
				// returns early with returnCode still -1.
				if (messageIDNList==null || messageIDNList.item(0)==null){
					returnMessage = getString(R.string.textErrorServiceDown);
					return "Ok";
				}
				// A reply without messageID is shown as the service being down, and a missing
				// message reads as empty.
				String messageID			= messageIDNList.item(0).getTextContent();
				NodeList messageNList		= xmlResult.getElementsByTagName("message");
				String message				= messageNList.item(0)==null ? "" : messageNList.item(0).getTextContent();
				// messageID must be numeric text for Integer.valueOf; its value becomes the
				// returnCode that onPostExecute acts on.
				returnCode					= Integer.valueOf(messageID);
				returnMessage				= message;
				
				if (messageID.equals("0")){
					// On success each card field is read from the first matching element, so each
					// of these tags must be present, since item(0) on an empty list returns null.
					NodeList onremoCardPointNList 		= xmlResult.getElementsByTagName("point");
					onremoCardPoint						= onremoCardPointNList.item(0).getTextContent();
					NodeList onremoCardPointNNList 	= xmlResult.getElementsByTagName("pointName");
					onremoCardPointName					= onremoCardPointNNList.item(0).getTextContent();
					NodeList onremoCardNumberNList 		= xmlResult.getElementsByTagName("onremoCardNumber");
					onremoCardNumber					= onremoCardNumberNList.item(0).getTextContent();
					NodeList onremoCardBadgeNList 		= xmlResult.getElementsByTagName("badgeCount");
					badgeCount							= onremoCardBadgeNList.item(0).getTextContent();
					NodeList onremoCardExpireDateNList 	= xmlResult.getElementsByTagName("onremoCardExpireDate");
					onremoCardExpireDate				= onremoCardExpireDateNList.item(0).getTextContent();
					NodeList onremoCardCompanyNList 	= xmlResult.getElementsByTagName("companyName");
					companyName							= onremoCardCompanyNList.item(0).getTextContent();
					NodeList onremoCardPrepaidNList 	= xmlResult.getElementsByTagName("prepaid");
					NodeList onremoCardPrepaidCurrencyNList	= xmlResult.getElementsByTagName("crCode");
					onremoCardPrepaid					= onremoCardPrepaidNList.item(0).getTextContent();
					onremoCardPrepaidCurrency			= onremoCardPrepaidCurrencyNList.item(0).getTextContent();
					NodeList onremoCardTimerNList 		= xmlResult.getElementsByTagName("cardRefreshTimer");
					// cardRefreshTimer must be numeric text for Integer.valueOf.
					cardRefreshTimer					= Integer.valueOf(onremoCardTimerNList.item(0).getTextContent());

					NodeList onremoCardQRNList 		= xmlResult.getElementsByTagName("cardQR");
					cardQR					= onremoCardQRNList.item(0).getTextContent();
					NodeList cardQRNumNList 		= xmlResult.getElementsByTagName("cardQRNum");
					cardQRNum					= cardQRNumNList.item(0).getTextContent();
				}else{//Hata için
        			// Other codes show the service message at once on the UI thread, unless the
        			// screen has been destroyed meanwhile.
        			runOnUiThread(new Runnable() {
        			    public void run() {
							if (screenIsActive) {
								global.showAlertDialog(context, message, true);
							}
        			    }
        			});
				}
			}else{
				returnMessage = getString(R.string.textErrorServiceDown);
			}
			// The result string is not read by onPostExecute, which acts on returnCode alone.
			return "Ok";			
			
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);			
			if (returnCode==0){
				//Başarılı..
				String onremoCardNumberNew="";
				// Groups a 22-character number as 4-4-4-4-4-2, so 1234567890123456789012 becomes
				// 1234 5678 9012 3456 7890 12; a non-empty number needs at least 22 characters for
				// these substrings.
				if (!onremoCardNumber.equals("")){
					String onremoCardNumber_1=onremoCardNumber.substring(0,4);
					String onremoCardNumber_2=onremoCardNumber.substring(4,8);
					String onremoCardNumber_3=onremoCardNumber.substring(8,12);
					String onremoCardNumber_4=onremoCardNumber.substring(12,16);
					String onremoCardNumber_5=onremoCardNumber.substring(16,20);
					String onremoCardNumber_6=onremoCardNumber.substring(20,22);
					onremoCardNumberNew=onremoCardNumber_1+" "+onremoCardNumber_2+" "+onremoCardNumber_3+" "+onremoCardNumber_4+" "+onremoCardNumber_5+" "+onremoCardNumber_6;
				}
				
				DecimalFormatSymbols dfSymbols = DecimalFormatSymbols.getInstance();
				dfSymbols.setGroupingSeparator('.');
				DecimalFormat df1 = new DecimalFormat("###,###,###,###,###.##",dfSymbols);				
				textViewCardNumber.setText(onremoCardNumberNew);
				// A non-empty cardQRNum replaces the grouped number and is shown at 22sp in bold.
				if (!cardQRNum.equals("")){
					textViewCardNumber.setText(cardQRNum);
					textViewCardNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP,22.0f);
					textViewCardNumber.setTypeface(null,Typeface.BOLD);
				}
				
		    	QRCodeWriter writer = new QRCodeWriter();
		    	try {
			    	// Sizes the QR at 115 density-independent pixels; on a density of 2.0 that is
			    	// round(115*2.0)=230 pixels per side.
			    	float scaleDensity=getResources().getDisplayMetrics().density;
			    	Integer qrSize=Math.round(115*scaleDensity);
		    	    BitMatrix bitMatrix = writer.encode(cardQR, BarcodeFormat.QR_CODE, qrSize, qrSize);
		    	    Bitmap bmp = matrixToBitmap(bitMatrix);		    	    
		    	    imageViewQR.setImageBitmap(bmp);
		    	} catch (WriterException e) {
		    	    e.printStackTrace();
		    	}
				
				countDownTimerTime=cardRefreshTimer;
			}else if (returnCode==-1){
				runOnUiThread(new Runnable() {
    			    public void run() {
						if (screenIsActive) {
							global.showAlertDialog(context, returnMessage, true);
						}
    			    }
    			});
			}
			progressDialogDismiss();				
		}		
	}
	/**
	 * Paints each set module black and every other cell white, one pixel per matrix cell, into an
	 * RGB_565 bitmap of the matrix's own width and height.
	 */
	public static Bitmap matrixToBitmap(BitMatrix matrix) {
	    int h = matrix.getHeight();
	    int w = matrix.getWidth();
	    Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
	    for (int x = 0; x < w; x++) {
	        for (int y = 0; y < h; y++) {
	            bmp.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
	        }
	    }
	    return bmp;
	}
	private void progressDialogShow(){
	}	
	private void progressDialogDismiss(){
	}
	/**
	 * Returns the translated text for a key, or the key itself when no translation exists, so a
	 * missing entry shows the raw key such as t.Point.
	 */
	private String getFieldValue(String fieldCode){		
		String str=fieldCode;
		if(languageFields.get(fieldCode)!=null){
			str=languageFields.get(fieldCode);
		}
        return str;
	}		
	@Override
    protected void onDestroy() {
		super.onDestroy();
		if (orientationEventListener!=null){
			orientationEventListener.disable();
			orientationEventListener=null;
			}
		// Cancelling stops onFinish from restarting the loop; timerTimer is always set in
		// onCreate, so this call has a target.
		timerTimer.cancel();
		timerTimer=null;
		// Alert runnables queued by a task still running see this flag and skip the dialog.
		screenIsActive=false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(closeMyCardRequest);
    }
	// Closes this screen when a "CloseMyCard" broadcast arrives
	private BroadcastReceiver closeMyCardRequest = new BroadcastReceiver() {
		@Override
		    public void onReceive(Context context, Intent intent) {
			    	// finish leads to onDestroy, which unregisters this receiver.
			    	finish();
			    }
			};	
}

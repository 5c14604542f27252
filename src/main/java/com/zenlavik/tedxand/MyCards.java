/*
 * Shows the user's loyalty card inside a tab host: the card number, expiry, points, prepaid
 * balance, company name, badge count and a QR code. When resumed for a non-guest login, it fetches
 * the card with a SOAP call in the getCardsXml task and then repeats that fetch through a
 * self-reposting Handler runnable every countDownTimerTime seconds, until onPause removes it. Each
 * reply can change that interval through cardRefreshTimer. The background task reports errors with
 * showAlert, so the dialog and toast helpers post their work to the UI thread with runOnUiThread.
 */
package com.zenlavik.tedxand;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.tedxand.pointUsing.PointUsingCards;
import com.dm.zbar.android.scanner.ZBarScannerActivity;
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

public class MyCards extends Activity {
	
    /**
     * Refresh interval in seconds, multiplied by 1000 for postDelayed (30 gives 30000 ms);
     * onPostExecute overwrites it, so a new value applies only from the next repost, not to the
     * delay already pending.
     */
    Integer countDownTimerTime = 30;
    Handler handlerIntervalTimer;
    /**
     * Each run starts a fetch and re-posts itself, forming a chain that only removeCallbacks in
     * onPause breaks; onResume starts a new chain, so the pause removal keeps at most one alive.
     */
    private Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            new getCardsXml(MyCards.this).execute();
            handlerIntervalTimer.postDelayed(this, countDownTimerTime * 1000);
        }
    };
    
	/**
	 * Label table from getLanguageValues(5); read through getFieldValue, which falls back to the
	 * key when a label is missing.
	 */
	HashMap<String,String> languageFields;
	ProgressDialog progressDialog;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.my_cards_activity);
		// Replaces the thread policy with one that permits every operation, so StrictMode reports
		// nothing for work done on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);


	    progressDialog = new ProgressDialog(this);
	    // The user cannot dismiss the progress dialog; only progressDialogDismiss closes it, after
	    // a fetch finishes.
	    progressDialog.setCancelable(false);
	    progressDialog.setIndeterminate(false);
		// Must be loaded before getFieldValue runs below and before any getCardsXml is
		// constructed, since its field initializer calls getFieldValue.
		languageFields = ((Global)getApplicationContext()).getLanguageValues(5);
		
		ImageButton  myCardsButton = (ImageButton) findViewById(R.id.myCardsButton);
		ImageButton  scanCodeButton = (ImageButton) findViewById(R.id.scanCodeButton);

		// Resets the promotion-selected company to the login company; doInBackground sends that id
		// as the request companyID.
		int masterCompanyId = ((Global)getApplicationContext()).getCompanyId();
		((Global)getApplicationContext()).setCompanyIdPromotionSelected(masterCompanyId);
		
		myCardsButton.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 Intent intent = new Intent(MyCards.this, PointUsingCards.class);
		         // Request code 2 is matched in onActivityResult, which refetches the card when
		         // PointUsingCards returns RESULT_OK.
		         startActivityForResult(intent, 2);				 
		     }
		});
		
		scanCodeButton.setOnClickListener(new View.OnClickListener() {
			 public void onClick(View v) {
				 Intent intent = new Intent(MyCards.this, ZBarScannerActivity.class);
		         startActivityForResult(intent, 202);				 
		     }
		});
		
		TextView tv_2 = (TextView) findViewById(R.id.textView2);
		tv_2.setText(getFieldValue("t.LastDate"));
		
        // Created on the main thread, so timerRunnable runs there too, which lets it call execute
        // on a new AsyncTask.
        handlerIntervalTimer = new Handler();
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The demo account has no cards: switch back to the first tab and ask for a login
		if(((Global)getApplicationContext()).getLoginEmail().equals("guest@demo.example")){
			// Only acts when another tab is showing: the login screen opens at once, and the
			// CountDownTimer waits 1000 ms, ignoring its ticks, before switching to tab 0. No
			// refresh chain starts for the guest.
			if(getCurrentTabInActivity()!=0) {
				new CountDownTimer(1000, 10) {
					public void onTick(long millisUntilFinished) {
					};
					public void onFinish() {
						changeTabInActivity(0);
					}
				}.start();
				Intent intent = new Intent(this, LoginActivity2.class);
				startActivity(intent);
			}						
		} else {
			new getCardsXml(this).execute();
            // The first fetch runs immediately; the runnable then repeats it every
            // countDownTimerTime seconds.
            handlerIntervalTimer.postDelayed(timerRunnable, countDownTimerTime * 1000);
		}
				
		// Requires this activity to be hosted by a TabActivity whose layout contains
		// customNavLayout.
		TabActivity ta = ((TabActivity)getParent());
		RelativeLayout customNavLayout = (RelativeLayout) ta.findViewById(R.id.customNavLayout);
		customNavLayout.setVisibility(View.VISIBLE);
	}
	
    @Override
    protected void onPause() {
        super.onPause();
        handlerIntervalTimer.removeCallbacks(timerRunnable);
    }
    
	/**
	 * Returns the translated label, or the key itself when none exists; a missing "t.Point" yields
	 * "t.Point".
	 */
	private String getFieldValue(String fieldName){
		String ret = fieldName;
		if(languageFields.get(fieldName)!=null){ ret = languageFields.get(fieldName); }
		return ret;
	}
	
	/**
	 * The parent must be a MainMenuTab; the same holds for getCurrentTabInActivity.
	 */
	public void changeTabInActivity(int indexTabToSwitchTo) {
	    MainMenuTab parentActivity;
	    parentActivity = (MainMenuTab) getParent();
	    parentActivity.changeTab(indexTabToSwitchTo);
	}
	
	public int getCurrentTabInActivity(){
		MainMenuTab parentActivity;
	    parentActivity = (MainMenuTab) getParent();
	    return parentActivity.getTab();
	}
	
	/**
	 * Maps each matrix module to one pixel, black when set and white otherwise, so the bitmap has
	 * exactly the matrix's width and height.
	 */
	public static Bitmap matrixToBitmap( BitMatrix matrix ) {
	    int height = matrix.getHeight( );
	    int width = matrix.getWidth( );
	    Bitmap bmp = Bitmap.createBitmap( width, height, Bitmap.Config.RGB_565 );
	    for ( int x = 0; x < width; x++ ){
	        for ( int y = 0; y < height; y++ ){
	            bmp.setPixel( x, y, matrix.get( x, y ) ? Color.BLACK : Color.WHITE );
	        }
	    }
	    return bmp;
	}
	
	/**
	 * Safe to call from any thread, because the toast is built and shown on the UI thread.
	 */
	private void showToastMessageAsyncTask(final String message){
        runOnUiThread(new Runnable() {
            public void run() {
				Toast toast = Toast.makeText(MyCards.this, message, Toast.LENGTH_LONG);
				toast.show();
            }
        });

	}
	
	/**
	 * Called from doInBackground, hence the UI-thread hop; the dialog cannot be cancelled and
	 * closes only through its OK button.
	 */
	public void showAlert(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MyCards.this);
				alertDialogBuilder.setTitle(getString(R.string.app_name));
				alertDialogBuilder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.textOk), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					// create and show alert
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
			}
		});
	}
	
	private void progressDialogShow() {
		runOnUiThread(new Runnable() {
			public void run() {
				   // The isShowing check stops a second show when fetches overlap, for example a
				   // timer fetch and one started by onActivityResult.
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
				   // A RuntimeException from dismiss is logged rather than allowed to end the
				   // activity.
				   if(progressDialog != null && progressDialog.isShowing() ){
					    try{
					        progressDialog.dismiss();
					    } catch (RuntimeException e){
					        Log.v("PD_EX", e.getMessage().toString());
					    }
 
				   }
			}
		});
	}
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		return super.onOptionsItemSelected(item);
	}
	
	   @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	      // Only request code 2 with RESULT_OK triggers a refetch.
	      if(requestCode == 2) {
	         if(resultCode == Activity.RESULT_OK){
				 new getCardsXml(MyCards.this).execute();
	         }
	      }
	    }

	   @Override 
	   public void onBackPressed() { 
	       // Back presses go to the tab host parent, which decides what back does.
	       this.getParent().onBackPressed(); 
	   } 
	   
	/**
	 * Fields hold the values displayed; they keep these defaults when the reply fails or messageID
	 * is not 0. doInBackground fills them in, and onPostExecute reads them, which AsyncTask orders
	 * after the background work.
	 */
	class getCardsXml extends AsyncTask<Object, Void, String> {
		
		/**
		 * Default of 22 characters, the length that onPostExecute's grouping cuts into pieces.
		 */
		String onremoCardNumber = "0000000000000000000000";
		String onremoCardExpireDate = "00 / 00";
		String onremoCardPoint = "0";
		String onremoCardPointName = getFieldValue("t.Point");
	    String onremoCardPrepaid = "0";
	    String onremoCardPrepaidCurrency = "TL";
		String companyName = "ACME";
		String badgeCount = "0";
		/**
		 * Copied into countDownTimerTime on every completion, so a failed fetch puts the interval
		 * back to 30 seconds.
		 */
		Integer cardRefreshTimer = 30;
		String cardQR = "";

		Context context; 
		

		getCardsXml(Context context){ this.context = context; }
		
		@Override
		protected void onPreExecute() 
		{   
			super.onPreExecute();
	        // When appGoHome is set, it opens LoginActivity with the back stack cleared above it,
	        // finishes this screen and cancels the task. Returning early skips the progress
	        // dialog, and a cancelled AsyncTask does not call onPostExecute.
	        if(((Global)getApplicationContext()).appGoHome() == true){
				Intent i = new Intent(getBaseContext(), LoginActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);	
				finish();
				cancel(true);
				return;
	        }
			progressDialogShow();
		}

		@Override
		protected String doInBackground(Object... params) {

			String serviceUrl = ((Global)getApplicationContext()).getServiceUrl();
			String userId = ((Global)getApplicationContext()).getLoginId();
			String applicationId = ((Global)getApplicationContext()).getApplicationId();
			String token = ((Global)getApplicationContext()).getLoginToken();
			String version = ((Global)getApplicationContext()).getVersion();
			Integer companyId; 
			Integer iCompanyId;
			Integer companyIdM; // login company id

			
		    // The A and B company ids go in the publics block; the login company id and the
		    // promotion-selected id go in the outer request block.
		    companyId = ((Global)getApplicationContext()).getCompanyIdA();
		    iCompanyId = ((Global)getApplicationContext()).getCompanyIdB();
		    companyIdM = ((Global)getApplicationContext()).getCompanyId();
			
			
			Integer userTypeID = ((Global)getApplicationContext()).getUserTypeId();

			Calendar cal = Calendar.getInstance();
			Date currentLocalTime = cal.getTime();
			// Local device time with milliseconds and no zone offset, sent as tranDateTime.
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);

			String soapMethodName = "GetOnremoCard";
			String soapNameSpace = "http://tempuri.org/";
			String soapAction = soapNameSpace + soapMethodName;
			String url = serviceUrl + "?op=" + soapMethodName; 
			String languageCode = ((Global)getApplicationContext()).getLanguageCode();
			Integer companyIdA = ((Global)getApplicationContext()).getCompanyIdPromotionSelected();

			// User, token, version and language repeat in both blocks; only the company ids differ
			// between publics and request.
			String xml = "" +
					"<?xml version=\"1.0\" encoding=\"utf-8\"?>" + "\n" +
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" + "\n" +
					"  <soap:Body>" + "\n" +
					"    <GetOnremoCard xmlns=\"http://tempuri.org/\">" + "\n" +
					"      <request>" + "\n" +
					"       <publics>" + "\n" +
					"          <keys>" + "\n" +
					"            <keyIndex>0</keyIndex>" + "\n" +
					"            <keyStr>a</keyStr>" + "\n" +
					"            <IID>0</IID>" + "\n" +
					"          </keys>" + "\n" +
					"          <userID>" + userId + "</userID>" + "\n" +
					"          <token>" + token + "</token>" + "\n" +
					"          <version>" + version + "</version>" + "\n" +
					"          <langCode>" + languageCode + "</langCode>" + "\n" +
					"          <companyID>" + companyId + "</companyID>" + "\n" +
					"          <iCompanyID>" + iCompanyId + "</iCompanyID>" + "\n" +
					"          <userType>" + userTypeID + "</userType>" + "\n" +
					"          <tranDateTime>" + currentDateTime + "</tranDateTime>" + "\n" +
					"          <lVersion>0</lVersion>" + "\n" +
					"          <appID>" + applicationId + "</appID>" + "\n" +
					"          <deviceTypeID>2</deviceTypeID>" + "\n" +
					"          <cardID>0</cardID>" + "\n" +
					"        </publics>" + "\n" +
					"        <appID>" + applicationId + "</appID>" + "\n" +
					"        <userID>" + userId + "</userID>" + "\n" +
					"        <token>" + token + "</token>" + "\n" +
					"        <version>" + version + "</version>" + "\n" +
					"        <langCode>" + languageCode + "</langCode>" + "\n" +
					"        <companyID>" + companyIdA + "</companyID>" + "\n" +
					"        <iCompanyID>" + companyIdM + "</iCompanyID>" + "\n" +
					"      </request>" + "\n" +
					"    </GetOnremoCard>" + "\n" +
					"  </soap:Body>" + "\n" +
					"</soap:Envelope>";




			Soap soap = new Soap();
			String res = soap.GetSoap(serviceUrl, soapAction, xml);
			XmlParser parser = new XmlParser();
			Log.v("Res",String.valueOf(res));
			String messageID_;
			String message_;
		    
			// A null reply and the literal string "Null" are both treated as no response and shown
			// as the service being down.
			if( res != null && !res.equals("Null")){
				
				Document doc = parser.getDomElement(res); 

				// A reply that cannot be parsed or lacks messageID or message is shown as the
				// service being down.
				if(doc == null || doc.getElementsByTagName("messageID").item(0) == null || doc.getElementsByTagName("message").item(0) == null){
					showAlert(getString(R.string.textErrorServiceDown));
					// Returns early, so onPostExecute still runs and shows the defaults.
					return "Ok";
				}
				NodeList nlFaultString = doc.getElementsByTagName("messageID");
				messageID_ = nlFaultString.item(0).getTextContent();

				NodeList nlMessage = doc.getElementsByTagName("message");
				message_ = nlMessage.item(0).getTextContent();

				
				// messageID "0" means success; each value is taken from the first element with its
				// tag name.
				if(messageID_.equals("0")){
					NodeList nlpoint = doc.getElementsByTagName("point");
					onremoCardPoint = nlpoint.item(0).getTextContent();
					
					NodeList nlpointName = doc.getElementsByTagName("pointName");
					onremoCardPointName = nlpointName.item(0).getTextContent();					

					NodeList nlonremoCardNumber = doc.getElementsByTagName("onremoCardNumber");
					onremoCardNumber = nlonremoCardNumber.item(0).getTextContent();

					NodeList nlbadgeCount = doc.getElementsByTagName("badgeCount");
					badgeCount = nlbadgeCount.item(0).getTextContent();
					
					NodeList nlonremoCardExpireDate = doc.getElementsByTagName("onremoCardExpireDate");
					onremoCardExpireDate = nlonremoCardExpireDate.item(0).getTextContent();

					NodeList nlcompanyName = doc.getElementsByTagName("companyName");
					companyName = nlcompanyName.item(0).getTextContent();
					
					NodeList nlprepaid = doc.getElementsByTagName("prepaid");
					NodeList nlcrCode = doc.getElementsByTagName("crCode");
					onremoCardPrepaid = nlprepaid.item(0).getTextContent();
					onremoCardPrepaidCurrency = nlcrCode.item(0).getTextContent();
					// The server sets the next refresh interval in seconds; this value reaches
					// countDownTimerTime in onPostExecute.
					cardRefreshTimer = Integer.valueOf(doc.getElementsByTagName("cardRefreshTimer").item(0).getTextContent());
					cardQR = doc.getElementsByTagName("cardQR").item(0).getTextContent();
					
				}
				else{
					// Shows the server's own message; the displayed fields keep their defaults.
					showAlert(message_);
				}
			}
			else{
					showAlert(getString(R.string.textErrorServiceDown));
			}

			
			return "Ok";
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			TextView cardNumberTextView = (TextView)findViewById(R.id.cardNumberTextView);
			TextView cardLastDateTextView = (TextView)findViewById(R.id.cardLastDateTextView);
			TextView pointTextView = (TextView)findViewById(R.id.pointTextView);
			TextView pointNameTextView = (TextView)findViewById(R.id.pointNameTextView);
			TextView prepaidTextView = (TextView)findViewById(R.id.prepaidTextView);
			ImageView qrCodeImageView = (ImageView)findViewById(R.id.qrCodeImageView);
			TextView myCardsButtonBadge=(TextView)findViewById(R.id.myCardsButtonBadge);
			TextView cardNameTextView=(TextView)findViewById(R.id.cardNameTextView);

			
			String companyNamePromotionSelected = ((Global)getApplicationContext()).getCompanyNamePromotionSelected();

			
			String onremoCardNumberNew = "";
			// Splits the number into groups of 4-4-4-4-4-2, so it needs at least 22 characters;
			// the default becomes "0000 0000 0000 0000 0000 00".
			if(!onremoCardNumber.equals("")){
				String onremoCardNumber_1 = onremoCardNumber.substring ( 0, 4);
				String onremoCardNumber_2 = onremoCardNumber.substring ( 4, 8);
				String onremoCardNumber_3 = onremoCardNumber.substring ( 8, 12);
				String onremoCardNumber_4 = onremoCardNumber.substring ( 12, 16);
				String onremoCardNumber_5 = onremoCardNumber.substring ( 16, 20);
				String onremoCardNumber_6 = onremoCardNumber.substring ( 20, 22);
				onremoCardNumberNew =  onremoCardNumber_1 + " " +
									   onremoCardNumber_2 + " " +
									   onremoCardNumber_3 + " " +
									   onremoCardNumber_4 + " " +
									   onremoCardNumber_5 + " " +
									   onremoCardNumber_6; 
			}

			// Groups thousands with '.' and keeps at most two decimals; 1234567 points render as
			// "1.234.567" followed by the point name.
			DecimalFormatSymbols dfSymbols = DecimalFormatSymbols.getInstance();
			dfSymbols.setGroupingSeparator('.');
			DecimalFormat dFormatter = new DecimalFormat("###,###,###,###,###.##", dfSymbols);
			
			cardNumberTextView.setText(onremoCardNumberNew);
			cardLastDateTextView.setText(onremoCardExpireDate);
			pointTextView.setText(dFormatter.format(Integer.valueOf(onremoCardPoint)) + " " + onremoCardPointName);
			cardNameTextView.setText(companyName);
			prepaidTextView.setText(dFormatter.format(Float.valueOf(onremoCardPrepaid)) + " " + onremoCardPrepaidCurrency);
			// Spaces pad the count inside the badge view.
			myCardsButtonBadge.setText(" " + badgeCount + " ");
			QRCodeWriter writer = new QRCodeWriter();
			try {
			    final float scale = getResources().getDisplayMetrics().density;
			    // Sizes the QR code at 115 dp in pixels; at density 2.0 this gives a 230 by 230
			    // matrix.
			    Integer pixels = Math.round(115 * scale);
				
			    // An empty cardQR makes encode throw IllegalArgumentException, which is caught and
			    // leaves the previous image in place.
			    BitMatrix bitMatrix = writer.encode(cardQR, BarcodeFormat.QR_CODE, pixels, pixels);
			    Bitmap bmp = matrixToBitmap(bitMatrix);
			    qrCodeImageView.setImageBitmap(bmp);
			} catch (WriterException | IllegalArgumentException e) {
				e.printStackTrace();
			}	
			
			// Takes effect at the runnable's next repost.
			countDownTimerTime = cardRefreshTimer;
			progressDialogDismiss();
		}
	}
}

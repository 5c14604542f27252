/*
 * Redeems the promotions in the basket list held by Global through a SOAP call and shows the
 * result as a QR code and a message. onCreate sets up the progress dialog and translated strings,
 * reports RESULT_CANCELED by default, then starts pointUsingRequestXml. The task's onPreExecute
 * may send the user to login instead; doInBackground builds the envelope, calls Soap.GetSoap and
 * parses the reply into the task's fields; onPostExecute reads those fields to draw the QR code
 * and text. Every failure raises an alert whose OK button closes the screen.
 */
package com.zenlavik.tedxand.pointUsing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.Soap;
import com.zenlavik.tedxand.XmlParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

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
import org.w3c.dom.NodeList;

public class PointUsingResponse extends Activity {
	
	ProgressDialog progressDialog;

	/**
	 * Translated strings for language set 40, read through getFieldValue.
	 */
	HashMap<String, String> languageFields;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.point_using_response_activity);
		
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll()
				.build();
		StrictMode.setThreadPolicy(policy);
		
	    progressDialog = new ProgressDialog(this);
	    progressDialog.setCancelable(false);
	    progressDialog.setIndeterminate(false);
	    
	    // Load language fields
	    languageFields = ((Global) getApplicationContext()).getLanguageValues(40);
	    
	    // Promotion Lists
	    ((Global) getApplicationContext()).getPromotionBasketList();
		
	    // The default result for the caller; it becomes RESULT_OK only on a messageID of "0" or
	    // when the Up/Home button is pressed.
	    setResult(RESULT_CANCELED);
	    
	    Button doneButton = (Button) findViewById(R.id.doneButton);
	    doneButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
	    	
	    });
	    
	    // Perform
	    new pointUsingRequestXml(this).execute();
	    
	}
	
	/**
	 * Falls back to the key itself, so a missing translation shows as its key, e.g.
	 * "t.PleaseWait".
	 */
	private String getFieldValue(String fieldName) {
		String ret = fieldName;
		if (languageFields.get(fieldName) != null) {
			ret = languageFields.get(fieldName);
		}
		return ret;
	}
	
	// Escapes text placed inside the SOAP request body
	private static String escapeXml(String value) {
		// Null passes through, so a null field is concatenated into the envelope as the text
		// "null".
		if (value == null) {
			return null;
		}
		// "&" must be replaced first, otherwise the entities added by the later replacements would
		// be escaped again, e.g. "<" would become "&amp;lt;" instead of "&lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
	
    /**
     * Maps one matrix module to one pixel, black for set and white for clear, so a 600x600 matrix
     * gives a 600x600 bitmap.
     */
    public static Bitmap matrixToBitmap(final BitMatrix matrix) {
        int height = matrix.getHeight();
        int width = matrix.getWidth();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        for (int x = 0; x < width; x++){
            for (int y = 0; y < height; y++){
                bmp.setPixel(x, y, matrix.get(x,y) == true ? Color.BLACK : Color.WHITE);
            }
        }
        return bmp;
    }
	
	/**
	 * Posts a long toast to the UI thread, so it can be called from the background task.
	 */
	private void showToastMessageAsyncTask(final String message){
		runOnUiThread(new Runnable() {  
        @Override  
        public void run() {  
            Toast toast = Toast.makeText(PointUsingResponse.this, message, Toast.LENGTH_LONG);  
            toast.show();  
        }  
		});  
	} 
	
	/**
	 * Runs on the UI thread, which lets doInBackground call it; the dialog can't be dismissed
	 * except by OK, which closes the activity when closeScreen is true.
	 */
	public void showAlert(final String message, final boolean closeScreen) {
	    runOnUiThread(new Runnable() {

	        public void run() {
	            AlertDialog alertDialog;
	            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PointUsingResponse.this);
	            alertDialogBuilder.setTitle(getString(R.string.app_name));
	            alertDialogBuilder
	                    .setMessage(message)
	                    .setCancelable(false)
	                    .setPositiveButton(getString(R.string.textOk),
	                                    new DialogInterface.OnClickListener() {
	                                            public void onClick(DialogInterface dialog,int id) {
	                                                    dialog.cancel();
	                                                
	                                                    if (closeScreen){
	                                                    	finish();
	                                                    }

	                                            }
	                                    });
	            alertDialog = alertDialogBuilder.create();
	            alertDialog.show();			
	        }

	    });
	}
	
	// Dialog
	private void progressDialogShow() {
		runOnUiThread(new Runnable() {

	        public void run() {
	        	
			    // Skips showing a dialog that is already visible.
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

				// A RuntimeException thrown by dismiss is logged rather than propagated.
				if (progressDialog != null && progressDialog.isShowing()) {
				    try {
				    	progressDialog.dismiss();
				      }
				    catch (final RuntimeException e) {
				    	Log.v("PD_EX", e.getMessage().toString());
				    }
				}

	        }
	    });
	}
	// Dialog End
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Returns true for every item, so no menu item is passed on to the superclass.
	    switch (item.getItemId()) {
	        // Respond to the action bar's Up/Home button
	        case android.R.id.home:
	        	setResult(RESULT_OK);
	            finish();
	            break;
	    }
	    
	    return true;
	}
	
	/**
	 * Its fields are written in doInBackground and read in onPostExecute, which runs after it on
	 * the UI thread.
	 */
	class pointUsingRequestXml extends AsyncTask<Object, Void, String> {
		
		String QRCode;
		String returnMessage;
		/**
		 * Set only when the reply carries a faultstring.
		 */
		boolean faultStatus = false;
		/**
		 * Set only when messageID is "0"; onPostExecute draws the QR code only in that case.
		 */
		boolean returnStatus = false;
		Context context;
		
		pointUsingRequestXml(final Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		
			// Check force to logout
			if (((Global) getApplicationContext()).appGoHome()) {
				Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
				logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(logoutIntent);
				finish();
				cancel(false);
				return;
			}
			
			progressDialogShow();
			
		}

		@Override
		protected String doInBackground(Object... params) {
			
			final String serviceUrl = ((Global) getApplicationContext()).getServiceUrl();
			final String userId = ((Global) getApplicationContext()).getLoginId();
			final String applicationId = ((Global) getApplicationContext()).getApplicationId();
			final String token = ((Global) getApplicationContext()).getLoginToken();
			final String version = ((Global) getApplicationContext()).getVersion();
			
			final Integer companyIdA = ((Global) getApplicationContext()).getCompanyIdA();
			final Integer companyIdB = ((Global) getApplicationContext()).getCompanyIdB();
			// companyIdB is unboxed in the comparison below, so it must be non-null.
			final Integer companyIdPromotionSelected = ((Global) getApplicationContext()).getCompanyIdPromotionSelected();
			
			

			final String soapMethodName = "DoPromotionRedemption";
			final String soapNameSpace  = "http://tempuri.org/";
			final String soapAction = soapNameSpace + soapMethodName;
            final String soapURL = serviceUrl + "?op=" + soapMethodName; 
			
            final String languageCode = ((Global) getApplicationContext()).getLanguageCode();
            final Calendar cal = Calendar.getInstance();
            final Date currentLocalTime = cal.getTime();
            // Local time with millisecond precision and no zone offset.
            final DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            final String currentDateTime = date.format(currentLocalTime);
            
            String soapRequestPromotions = "";
            ArrayList<Map<String, String>> promotionsBasketList = ((Global) getApplicationContext()).getPromotionBasketList();
            
            // Each basket entry becomes one IPromotion element; an empty basket gives an empty
            // promotions element.
            for (int j = 0; j < promotionsBasketList.size(); j++) {
            	String promID = promotionsBasketList.get(j).get("promID");
            	String quantity = promotionsBasketList.get(j).get("quantity");
            	String point = promotionsBasketList.get(j).get("point");
            	String promName = promotionsBasketList.get(j).get("promName");
            	soapRequestPromotions += "<IPromotion><promID>" + escapeXml(promID) + "</promID><name>" + escapeXml(promName) + "</name><count>" + escapeXml(quantity) + "</count><point>" + escapeXml(point) + "</point></IPromotion>";
            }

            // companyID is the selected promotion's company unless companyIdB is positive:
            // companyIdB 0 sends the selected id, while companyIdB 5 sends companyIdA.
            Integer companyIdA_ = companyIdPromotionSelected;
            if (companyIdB > 0) {
            	companyIdA_ = companyIdA ;
            }
            
            // String fields are escaped; the integers and the timestamp are inserted as they are,
            // since they hold only digits and the characters '-', ':', 'T' and '.'.
            String soapRequest = 
            		"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
            		"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
            		"  <soap:Body>\n" +
            		"    <DoPromotionRedemption xmlns=\"http://tempuri.org/\">\n" +
            		"      <request>\n" +
            		"        <appID>"           + escapeXml(applicationId) + "</appID>\n" +
            		"        <userID>"          + escapeXml(userId)        + "</userID>\n" +
            		"        <token>"           + escapeXml(token)         + "</token>\n" +
            		"        <version>"         + escapeXml(version)       + "</version>\n" +
            		"        <langCode>"        + escapeXml(languageCode)  + "</langCode>\n" +
            		"        <companyID>"       + companyIdA_        	 + "</companyID>\n" +
            		"        <iCompanyID>"      + companyIdB            + "</iCompanyID>\n" +
            		"        <tranDateTime>"    + currentDateTime       + "</tranDateTime>\n" +
            		"        <promotions>"  	+ soapRequestPromotions + "</promotions>\n" +
            		"      </request>\n" +
            		"    </DoPromotionRedemption>\n" +
            		"  </soap:Body>\n" +
            		"</soap:Envelope>";
			
			Soap soap = new Soap();
			
			String responseXml = soap.GetSoap(serviceUrl, soapAction, soapRequest);
			
			XmlParser xmlParser = new XmlParser();
			
			// A null reply and the literal "Null" both count as the service being down.
			if (responseXml != null && !responseXml.equals("Null")) {

				Document xmlDocument = xmlParser.getDomElement(responseXml);
				// The reply is rejected if it doesn't parse or has neither a faultstring nor both
				// messageID and message. Passing this check is what lets the item(0) calls below
				// go unchecked. The early return leaves both status flags false, so onPostExecute
				// only dismisses the dialog.
				if (xmlDocument == null || (xmlDocument.getElementsByTagName("faultstring").item(0) == null
						&& (xmlDocument.getElementsByTagName("messageID").item(0) == null || xmlDocument.getElementsByTagName("message").item(0) == null))) {
					showAlert(getString(R.string.textErrorServiceDown), true);
					return "Ok";
				}
				
				NodeList faultCode = xmlDocument.getElementsByTagName("faultstring");
				// With no faultstring, the response contains messageID and message elements.
				if ( faultCode.item(0) == null ) {
					
					NodeList messageID_ = xmlDocument.getElementsByTagName("messageID");
					String messageID = messageID_.item(0).getTextContent();
					
					NodeList message_ = xmlDocument.getElementsByTagName("message");
					String message = message_.item(0).getTextContent();
					
					// "0" is the only messageID treated as success.
					if (messageID.equals("0")) {
						// Good Result
						returnStatus = true;
						
						NodeList QRCode_ = xmlDocument.getElementsByTagName("QRCode");
						// A success reply must contain a QRCode element, since item(0) is
						// dereferenced without a check.
						QRCode = QRCode_.item(0).getTextContent();
						
						// Turns the two-character sequence backslash-n into a real line break, so
						// "A\nB" from the server shows on two lines.
						message = message.replace("\\n", "\n");
						
						returnMessage = message;

						// Set Good Result
						setResult(RESULT_OK);
						
					} else {
						
						// A nonzero messageID shows the server's message and leaves the result
						// RESULT_CANCELED.
						showAlert(message, true);
						
					} 
					
				} else {
					
					faultStatus = true;
					
					String soapFaultMessage = xmlDocument.getElementsByTagName("faultstring").item(0).getTextContent();					
					// Uses the first faultstring.
					showAlert("Soap Error : " + soapFaultMessage, true);
					
				}				
				
			} else {
				
				showAlert(getString(R.string.textErrorServiceDown), true);
				
			}
			
			return "Ok";
		}

		@Override
		protected void onPostExecute(String result) {

			super.onPostExecute(result);
			
			// Fill data to QR
			if (!faultStatus) {
				// Good 
				if (returnStatus) {
					
					TextView pointUsingTextView = (TextView) findViewById(R.id.pointUsingTextView);
				    ImageView pointUsingQRImageView = (ImageView) findViewById(R.id.pointUsingQRImageView);
				    
				    QRCodeWriter writer = new QRCodeWriter();
				    
				    try {
				    	
				        // Asks for a 600x600 pixel QR matrix of the returned code.
				        BitMatrix qrCodeMatrix = writer.encode(QRCode, BarcodeFormat.QR_CODE, 600, 600);
				        
				        Bitmap qrCodeBitmap = matrixToBitmap(qrCodeMatrix);
				        
				        pointUsingQRImageView.setImageBitmap(qrCodeBitmap);
					
				    } catch (WriterException e){
				        // On an encoding failure the image stays empty, but the message below is
				        // still shown.
				        e.printStackTrace();
				    }  
					
					pointUsingTextView.setText(returnMessage);
					// Lets a long message scroll within the TextView.
					pointUsingTextView.setMovementMethod(new ScrollingMovementMethod());
					
				}			
			} else {
				// Faulty: the fault alert closes the screen once it is acknowledged.
			}
			
			// Runs on every path, so the dialog never outlives the request.
			progressDialogDismiss();
			
		}
		
	}
}

/*
 * Runs a two-step password reset screen against a SOAP "PasswordReset" service. The first button
 * sends the entered email. If the reply succeeds, the email field locks and the code, new-password
 * fields and second button unlock. The second button sends the email, the code and a double MD5
 * hash of the new password in the same kind of request. Each click handler sets the shared
 * confirmCode flag before starting the background task, and the task reads it to know which step
 * it serves. The task builds the envelope from values held by the application-wide Global object,
 * posts it through Soap, parses the reply with XmlParser and reports results through alert dialogs
 * on the UI thread, with a progress dialog shown during the call.
 */
package com.zenlavik.tedxand.ForgotPassword;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.Soap;
import com.zenlavik.tedxand.XmlParser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ForgotPassword extends Activity{
	Global global;
	HashMap<String, String> languageFields;
	ProgressDialog progressDialog;

	EditText editText1, editText2, editText3, editText4;
	Button button1, button2;

	/**
	 * False means the request-code step and true means the confirm step; it is written on the UI
	 * thread by the click handlers and read on a worker thread in doInBackground.
	 */
	boolean confirmCode = false;
	 
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.forgot_password);
		global = ((Global) getApplicationContext());
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);

		// Loads the screen's label texts from Global; any key missing from this map is shown as
		// the key itself through getFieldValue.
		languageFields = global.getLanguageValues(26);

		button1 = (Button) findViewById(R.id.button1);
		button2 = (Button) findViewById(R.id.button2);
		editText1 = (EditText) findViewById(R.id.editText1);
		editText2 = (EditText) findViewById(R.id.editText2);
		editText3 = (EditText) findViewById(R.id.editText3);
		editText4 = (EditText) findViewById(R.id.editText4);

		// At start only the email field and the first button are usable; the rest unlock only
		// after the service answers the email request with messageID "0".
		editText2.setEnabled(false);
		editText2.setAlpha(1f/2f);

		editText3.setEnabled(false);
		editText3.setAlpha(1f/2f);

		editText4.setEnabled(false);
		editText4.setAlpha(1f/2f);

		button2.setEnabled(false);
		button2.setAlpha(1f/2f);

		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmCode = false;

				// Only emptiness is checked here, so any non-empty text is sent as the email.
				if (!editText1.getText().toString().equals("")) {
					new sendForgotPasswordXml(ForgotPassword.this).execute();			
				} else {
					global.showAlertDialog(ForgotPassword.this,getString(R.string.textEmailAddressIncorrect), false);
				} 
			}
		});

		button2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmCode = true;

				// The length check runs only after both passwords match and no field is empty, so
				// "abc12" typed twice passes this test and then fails with the six-character
				// message.
				if (editText2.getText().toString().equals("") || editText3.getText().toString().equals("") || editText4.getText().toString().equals("") || !editText4.getText().toString().equals(editText3.getText().toString())) {
					global.showAlertDialog(ForgotPassword.this, "Bazı alanlar boş veya şifre ile tekrarı uyuşmuyor!", false);
				} else if(editText4.getText().toString().length() < 6) {
					global.showAlertDialog(ForgotPassword.this, getString(R.string.textPasswordReq6), false);
				} else {
					new sendForgotPasswordXml(ForgotPassword.this).execute();	
				}
			} 
		});
		editText1.setHint(getFieldValue("h.Email"));
		editText2.setHint(getFieldValue("h.Code"));
		editText3.setHint(getFieldValue("h.NewPass"));
		editText4.setHint(getFieldValue("h.NewPassRe"));
		
		TextView textView5 = (TextView) findViewById(R.id.textView5); 
		textView5.setText(getFieldValue("t.Hint"));

		button1.setText(getFieldValue("b.RequestPass"));
		button2.setText(getFieldValue("b.ConfirmPass"));
	}

	/**
	 * Returns the translated text, or the key itself as a visible fallback, e.g. "b.RequestPass"
	 * if the language map has no entry for it.
	 */
	private String getFieldValue(String fieldName) {
		String ret = fieldName;
		if (languageFields.get(fieldName) != null) {
			ret = languageFields.get(fieldName);
		}
		return ret;
	}

	/**
	 * Produces a lowercase 32-character hex digest of the string's bytes in the platform default
	 * charset; returns an empty string if the MD5 algorithm is unavailable.
	 */
	public static final String md5(final String s) {
		final String MD5 = "MD5";
		try {
			MessageDigest digest = MessageDigest.getInstance(MD5);
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// Masking with 0xFF maps negative bytes into 0..255, so byte -1 becomes "ff"
				// rather than "ffffffff"; the loop below pads one-digit values, so 0x0a becomes
				// "0a".
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			return hexString.toString();

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}	

	/**
	 * Safe to call from the worker thread because the work is posted to the UI thread; the
	 * isShowing check keeps a second call from re-showing the dialog.
	 */
	private void progressDialogShow() {
		runOnUiThread(new Runnable() {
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
			public void run() {
				if (progressDialog != null && progressDialog.isShowing())
					try {
						progressDialog.dismiss();
					} catch (final RuntimeException e) {
						Log.v("PD_EX",e.getMessage().toString());
					} 
			}
		});	
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) { 	
		// The home (up) item closes this screen; other items go to the default handling.
		switch (item.getItemId())		{
		case android.R.id.home:
			finish();	        
			return true;

			default:
				return super.onOptionsItemSelected(item);
		}    	

	}

	/**
	 * One instance is created per button click; it reads the activity's fields directly, so it
	 * must run while the activity's views exist.
	 */
	class sendForgotPasswordXml extends AsyncTask<Object, Void, String> { 
		Context context;
		boolean registerComplete = false;
		boolean faultStatus = false;

		sendForgotPasswordXml(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// When Global reports the app should go home, this returns to LoginActivity, clearing
			// activities above it, finishes this screen and cancels the task before any request is
			// built.
			if (((Global) getApplicationContext()).appGoHome()) {
				Intent i = new Intent(getBaseContext(), LoginActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
				finish();		
				cancel(true);
				return;
			} 

			progressDialogShow();
		}

		@Override
		protected String doInBackground(Object... arg) { 

			String url = ((Global) getApplicationContext()).getServiceUrl();
			String soapMethodName = "PasswordReset";
			String soapNameSpace = "http://tempuri.org/";
			String strSoapAction = soapNameSpace + soapMethodName;
			String functionCode = url + "?op=" + soapMethodName;

			String   langCode;
			String   dateTimeString;
			String   appID; 
			String   version; 

			langCode = ((Global) getApplicationContext()).getLanguageCode();

			global.getLoginId();
			appID = global.getApplicationId();
			global.getLoginToken();
			version	= global.getVersion();
			Integer companyId = global.getCompanyIdA();
			Integer iCompanyId = global.getCompanyIdB();

			Calendar cal = Calendar.getInstance();
			Date currentLocalTime = cal.getTime();
			// Formats local time as year-month-day, a literal T, then hours, minutes, seconds and
			// milliseconds with no zone suffix.
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			date.setTimeZone(TimeZone.getDefault());
			dateTimeString = date.format(currentLocalTime);

			SharedPreferences userSettings = getSharedPreferences("userSettings", MODE_PRIVATE);
			int countryId = userSettings.getInt("countryId", 0);


			// Parameters
			String f_email = "";
			if (!editText1.getText().toString().equals("")) {
				f_email = editText1.getText().toString();
			}   

			String f_code = "";
			String f_password = "";
            // In the first step code and password stay empty strings, so the request carries only
            // the email.
            if (confirmCode) {
                if (!editText2.getText().toString().equals("")) {
                    f_code = editText2.getText().toString();
                }  

                if (!editText3.getText().toString().equals("")) {
                    // The password is hashed twice: the 32-character hex of the first MD5 is
                    // hashed again. It is not HTML-encoded because hex text needs no escaping,
                    // while email and code are encoded so characters like < or & cannot break the
                    // XML.
                    f_password = md5(md5(editText3.getText().toString()));
                }  
            }

			// Soap body
			String requestBody = ""+
					"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"+
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"  <soap:Body>\n"+
					"    <PasswordReset xmlns=\"http://tempuri.org/\">\n"+
					"      <request>\n"+
					"        <keys>\n"+
					"          <keyIndex>1</keyIndex>\n"+
					"          <keyStr>a</keyStr>\n"+
					"          <IID>1</IID>\n"+
					"        </keys>\n"+
					"        <appID>"+appID+"</appID>\n"+
                    "        <publics>\n"+
                    "          <userID>0</userID>\n"+
                    "          <token>Aa</token>\n"+
                    "          <version>"+version+"</version>\n"+
                    "          <langCode>" + langCode + "</langCode>\n"+
                    "          <companyID>" + companyId + "</companyID>\n"+
                    "          <iCompanyID>" + iCompanyId + "</iCompanyID>\n"+
                    "          <userType>1</userType>\n"+
                    "          <tranDateTime>"+dateTimeString+"</tranDateTime>\n"+
                    "        </publics>\n"+
					"        <email>"+ TextUtils.htmlEncode(f_email) +"</email>\n"+
					"        <code>"+ TextUtils.htmlEncode(f_code) +"</code>\n"+
					"        <password>"+ f_password +"</password>\n"+
					"      </request>\n"+
					"    </PasswordReset>\n"+ 
					"  </soap:Body>\n"+
					"</soap:Envelope>"; 


			Soap sp = new Soap();
			// The reply is checked below for null and for the literal text "Null", and both are
			// treated as a service failure.
			String stringSoapXML = sp.GetSoap(url, strSoapAction, requestBody);
			// Parsing XML String				
			XmlParser xmlParser = new XmlParser();

			Log.v("Res",stringSoapXML);

			if (stringSoapXML != null && !stringSoapXML.equals("Null")) {
				Document xmlDoc;
				xmlDoc = xmlParser.getDomElement(stringSoapXML);		
				// A reply counts as unusable if it does not parse, or if it has no faultstring and
				// lacks either messageID or message; the progress dialog is then dismissed by
				// onPostExecute.
				if (xmlDoc == null || (xmlDoc.getElementsByTagName("faultstring").item(0) == null
						&& (xmlDoc.getElementsByTagName("messageID").item(0) == null || xmlDoc.getElementsByTagName("message").item(0) == null))) {
					runOnUiThread(new Runnable() {
						public void run() {
							global.showAlertDialog(ForgotPassword.this,getString(R.string.textErrorServiceDown), false);
						}
					});
					return "Ok";
				}

				// Check for Soap Fault
				if (xmlDoc.getElementsByTagName("faultstring").item(0) == null) {
					
					NodeList nodesMessageID = xmlDoc.getElementsByTagName("messageID");
					final String messageID = nodesMessageID.item(0).getTextContent();

					NodeList nodesMessage = xmlDoc.getElementsByTagName("message");
					final String message = nodesMessage.item(0).getTextContent();

                    // messageID "0" means success. Any other value shows the service's message in
                    // a plain alert and leaves the fields as they are, so the user can retry the
                    // same step.
                    if (messageID.equals("0")) {

                        // After a successful email request, the email is frozen so the confirm
                        // step resends the same address the code was issued for.
                        if (!confirmCode) {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    editText1.setEnabled(false);
                                    editText1.setAlpha(1f/2f);

                                    editText2.setEnabled(true);
                                    editText2.setAlpha(1f/1f);

                                    editText3.setEnabled(true);
                                    editText3.setAlpha(1f/1f);

                                    editText4.setEnabled(true);
                                    editText4.setAlpha(1f/1f);

                                    button2.setEnabled(true);
                                    button2.setAlpha(1f/1f);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    global.showAlertDialog(ForgotPassword.this, message, true);
                                }
                            });
                        }

                        // The dialog is also dismissed in onPostExecute; progressDialogDismiss
                        // checks isShowing, so the second call does nothing.
                        progressDialogDismiss();

                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                global.showAlertDialog(ForgotPassword.this, message, false);
                            }
                        });
                    }


				} else { 

					// A SOAP fault takes priority over messageID and message; its text is shown
					// with a "Soap Error" prefix.
					faultStatus = true;
					final String soapFaultMessage = xmlDoc.getElementsByTagName("faultstring").item(0).getTextContent(); 

					runOnUiThread(new Runnable() {
						public void run() {
							global.showAlertDialog(ForgotPassword.this, "Soap Error : " + soapFaultMessage, false);
						}
					});	
				} 	    				

			} else { 

				// A null or "Null" reply reaches here, and the service-down alert is shown after
				// the progress dialog is closed.
				progressDialogDismiss();

				runOnUiThread(new Runnable() {
					public void run() {
						global.showAlertDialog(ForgotPassword.this,getString(R.string.textErrorServiceDown), false);    				
					}
				});	
			}

			return "Ok"; 	
		}

		@Override
		protected void onPostExecute(String result) {  
			super.onPostExecute(result); 
			// Runs after doInBackground on every path that is not cancelled, so the progress
			// dialog is closed even on the error branches that do not dismiss it themselves.
			progressDialogDismiss();

		}
	}

}

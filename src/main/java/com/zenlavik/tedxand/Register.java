/*
 * Registers a new user account from a form and stores what the rest of the app needs to treat them
 * as logged in. After local validation, getServiceUrlXml asks the URL service for the company
 * endpoint and saves it in Global and the urlSettings preferences. Its onPostExecute then starts
 * getRegisterXml, which sends RegisterUser to that endpoint. On success it writes the credentials
 * to the local SQLite parameter table, sets RESULT_OK and finishes the activity. The tasks share
 * progressDialog, selectedCountryId and registerStatus, and leaving through home or back logs out
 * of Facebook login unless registration succeeded.
 */
package com.zenlavik.tedxand;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.facebook.login.LoginManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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

/*************************************************
 * Register Activity
 ************************************************/

public class Register extends Activity {
	
	/* Variables */
	HashMap<String, String> languageFields;
			
	/**
	 * Shared by both tasks: each onPreExecute shows it, and it stays up between the two steps
	 * because the URL step does not dismiss it on success.
	 */
	ProgressDialog progressDialog;
	
	/**
	 * Written by the spinner listener and the restore loop in onCreate, and read by getRegisterXml
	 * as the countryID of the RegisterUser request.
	 */
	String selectedCountryId;
	
	/**
	 * Becomes true only when RegisterUser answers with messageID 0; the home and back handlers use
	 * it to decide whether to log out of Facebook login.
	 */
	Boolean registerStatus = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.register_activity);
		
		// Allow network calls on the main thread
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		// Progress Dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);				
		progressDialog.setIndeterminate(false);
		
		// Translations for hints and labels; getFieldValue falls back to the key itself when a key
		// has no entry here.
		languageFields = ((Global)getApplicationContext()).getLanguageValues(2);
		
		progressDialogDismiss();
		
		// Starts as canceled so the caller sees a cancel on back, home or any failure; only a
		// successful registration replaces it with RESULT_OK.
		setResult(RESULT_CANCELED);
		
		final Spinner spinnerCountryList = (Spinner)findViewById(R.id.spinnerCountryList);       
		final EditText registerName = (EditText)findViewById(R.id.profileName);
		final EditText registerSurname = (EditText)findViewById(R.id.profileSurname);  
		final EditText registerEmail = (EditText)findViewById(R.id.profileEmail);
		final EditText registerPhoneMobile = (EditText)findViewById(R.id.profilePhoneMobile);
		final EditText registerPassword = (EditText)findViewById(R.id.profilePassword);
		final EditText registerPasswordRepeat = (EditText)findViewById(R.id.profilePasswordRepeat);
		
		final SharedPreferences userSettings = getSharedPreferences("userSettings", MODE_PRIVATE);
        // 0 means no country was ever saved, so the restore loop below is skipped.
        final int userCountryId = userSettings.getInt("countryId", 0);
				
		final ArrayList<Map<String,String>> countryList = ((Global)getApplicationContext()).getCountryList();	
		
		String [] listFrom = { "countryName" };
		int [] listTo = { android.R.id.text1 };
		
		// When the caller passes both extras, the form is prefilled and the password is copied
		// into the repeat field too, so the mismatch check passes without retyping.
		String loginEmail = getIntent().getStringExtra("loginEmail");
		String loginPassword = getIntent().getStringExtra("loginPassword");
		
		if ( loginEmail != null && loginPassword != null ){
			registerEmail.setText(loginEmail);
			registerPassword.setText(loginPassword);
			registerPasswordRepeat.setText(loginPassword);
		}
		
		// Each row map shows its countryName value in the spinner's text view.
		SimpleAdapter adapter = new SimpleAdapter(this, countryList, android.R.layout.simple_spinner_dropdown_item, listFrom, listTo);
		spinnerCountryList.setAdapter(adapter);
		
		AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
				// The position indexes countryList directly because the adapter was built from
				// that same list; a countryId that is not numeric makes Integer.valueOf below
				// throw NumberFormatException.
				String selectedCountryIdA = ((Map<?, ?>) countryList.get(position)).get("countryId").toString();
				
				selectedCountryId = selectedCountryIdA;
				
				SharedPreferences.Editor userSettingEditor = userSettings.edit();
	    		// Persisting the choice lets the next launch preselect it, and getServiceUrlXml
	    		// reads this same key as the countryID it sends.
	    		userSettingEditor.putInt("countryId", Integer.valueOf( selectedCountryIdA ));
	    		userSettingEditor.commit();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent){}
		};
		spinnerCountryList.setOnItemSelectedListener(listener);
		
		// Country List From Sharedprefs 
		
		if ( userCountryId > 0 ){			 
			// The loop does not break, so if ids repeat the last match wins. Example: stored id 5
			// with list ids 3, 5, 7 selects position 1 and sets selectedCountryId to "5"; the int
			// round trip also normalises a value such as "05" to "5".
			for ( int i = 0 ; i < countryList.size() ; i++ ){
				if ( userCountryId == Integer.valueOf(countryList.get(i).get("countryId")) ){
					spinnerCountryList.setSelection(i);
					selectedCountryId = Integer.toString(Integer.valueOf(countryList.get(i).get("countryId")));
				}
			}
		}
				
		Button buttonRegisterA = (Button)findViewById(R.id.buttonRegisterA);		
		buttonRegisterA.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				// Checks run in this order and only the first failure is shown: empty name,
				// surname, email or either password (mobile phone is optional), then mismatch,
				// email format, and finally length, where "abc12" (5 chars) triggers
				// textPasswordReq6.
				if( registerName.getText().toString().equals("") || registerSurname.getText().toString().equals("") || registerEmail.getText().toString().equals("") || registerPassword.getText().toString().equals("") || registerPasswordRepeat.getText().toString().equals("")  ){					
					showAlert( getString(R.string.textAllFormFieldsRequired) );							
				}
				else if ( !registerPassword.getText().toString().equals( registerPasswordRepeat.getText().toString() ) ){					
					showAlert( getString(R.string.textPasswordMistach) );							
				}
				else if ( !isValidEmail(registerEmail.getText().toString()) ){					
					showAlert( getString(R.string.textEmailAddressIncorrect) );							
				}
				else if( registerPassword.getText().toString().length()  < 6  ){
					showAlert( getString(R.string.textPasswordReq6) );
				}
				else {
					// Only the URL lookup starts here; the registration request is started from
					// that task's onPostExecute when the lookup succeeds.
					getServiceUrlXml getServiceUrlXmlA = new getServiceUrlXml(Register.this);
					 getServiceUrlXmlA.execute();
				}
				
				
			}
		});
		
		// A missing translation shows the raw key, e.g. the email hint would read "h.Email".
		registerEmail.setHint( getFieldValue("h.Email") );
		registerName.setHint( getFieldValue("h.Name") );
		registerSurname.setHint( getFieldValue("h.Surname") );
		registerPhoneMobile.setHint( getFieldValue("h.PhoneMobile") );
		registerPassword.setHint( getFieldValue("h.Password") );
		registerPasswordRepeat.setHint( getFieldValue("h.PasswordRepeat") );
		
		buttonRegisterA.setText( getFieldValue("b.Register") );
	
	}
	
	/**
	 * Returns the translated value for fieldName, or fieldName itself when the map has no entry.
	 */
	private String getFieldValue(String fieldName){
		String ret = fieldName;
		
		if ( languageFields.get(fieldName) != null ){
			ret = languageFields.get(fieldName);
		}
		
		return ret;
	}
	
	/**
	 * Null gives false; otherwise the whole text must match Android's EMAIL_ADDRESS pattern, not
	 * just a part of it.
	 */
	public final static boolean isValidEmail(CharSequence target) {
	    if (target == null) {
	        return false;
	    } else {
	        return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
	    }
	}
	
	/**
	 * Returns the digest as lowercase hex, 32 characters for MD5, hashing the string's bytes in
	 * the platform default charset; if MD5 is unavailable the empty string is returned.
	 */
	public static final String md5(final String s) {
	    final String MD5 = "MD5";
	    try {
	        MessageDigest digest = MessageDigest.getInstance(MD5);
	        digest.update(s.getBytes());
	        byte messageDigest[] = digest.digest();

	        StringBuilder hexString = new StringBuilder();
	        for (byte aMessageDigest : messageDigest) {
	            // Masking with 0xFF keeps a negative byte from sign-extending: byte -1 becomes 255
	            // and "ff", not "ffffffff"; the padding turns 0x0A's "a" into "0a", so every byte
	            // gives exactly two characters.
	            String h = Integer.toHexString(0xFF & aMessageDigest);
	            while (h.length() < 2) { h = "0" + h; }
	            hexString.append(h);
	        }
	        return hexString.toString();
	        
	    } catch (NoSuchAlgorithmException e) { e.printStackTrace(); }
	    return "";
	}
	
	private void showToastMessageAsyncTask(final String message) {
		 
        // Posted to the UI thread so the toast can be requested from a task's doInBackground.
        this.runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(Register.this, message, Toast.LENGTH_LONG).show();
            }
        });
 
    }
	
	/**
	 * Posts through runOnUiThread because both tasks call it from doInBackground; the dialog
	 * cannot be cancelled and its single OK button just closes it.
	 */
	public void showAlert(final String message){
		   
	    runOnUiThread(new Runnable() {
	           public void run() {
	        	   	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Register.this);
	    			alertDialogBuilder.setTitle( getString(R.string.app_name) );
	    					    		
	    			alertDialogBuilder
	    				.setMessage(message)
	    				.setCancelable(false)
	    				.setPositiveButton(getString(R.string.textOk),new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog,int id) {															
	    						dialog.cancel();
	    					}
	    				  });

	    				// create alert dialog
	    				AlertDialog alertDialog = alertDialogBuilder.create();

	    				// show it
	    				alertDialog.show();	    			
	    			}
	    		});
	       

   }
	
	/**
	 * Dismisses the progress dialog first, then offers Try Again, which starts a new
	 * getServiceUrlXml and so reruns the whole chain, the URL lookup included.
	 */
	public void showAlertServiceDown(final String message){
		 
		progressDialogDismiss();
		 
	    runOnUiThread(new Runnable() {
	           public void run() {
	        	   	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Register.this);
	    			alertDialogBuilder.setTitle( getString(R.string.app_name) );
	    					    		
	    			alertDialogBuilder
	    				.setMessage(message)
	    				.setCancelable(false)
	    				.setPositiveButton( getString(R.string.textTryAgain),new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog,int id) {															
		    					new getServiceUrlXml(Register.this).execute();
	    					}
	    				  });

	    				// create alert dialog
	    				AlertDialog alertDialog = alertDialogBuilder.create();

	    				// show it
	    				alertDialog.show();	    			
	    			}
	    		});
	       

   }
	
	/**
	 * The isShowing check keeps getRegisterXml's onPreExecute from showing the dialog a second
	 * time while it is still up from the URL step.
	 */
	private void progressDialogShow(){
		runOnUiThread(new Runnable() {
	           public void run() {
	        	   if ( !progressDialog.isShowing() ){	            		  
	        		  progressDialog.setMessage( getFieldValue("t.PleaseWait") );
					  progressDialog.show();
				  }
	           }
	       });
	}
	
	private void progressDialogDismiss(){
		
		runOnUiThread(new Runnable() {
	           public void run() {
	        	   // A task may ask for a dismiss that runs on the UI thread later, so the dialog
	        	   // is checked again there before dismissing.
	        	   if( progressDialog != null ){
	        		   if ( progressDialog.isShowing() ){
	        			   try{
	        				   progressDialog.dismiss();
	        			   }
	        			   catch(RuntimeException e){
	        				   Log.v("PD_EX", e.getMessage().toString());
	        			   }
	        		   }
	        	   }
	           }
	       });
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:	    	
	    	// Leaving through the action bar's home button before a successful registration logs
	    	// out of Facebook login, then closes the screen.
	    	if( !registerStatus ){
	    		LoginManager.getInstance().logOut();
	    	}	    	
	        finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		// The back key follows the same rule as home: log out unless registration succeeded, then
		// finish.
		if( !registerStatus ){
    		LoginManager.getInstance().logOut();
    	}	    	
	    finish();
	}
	
	/* ASYNC TASK */
	
	class getServiceUrlXml extends AsyncTask<Object, Void, String> {
		
		/**
		 * onPostExecute starts registration only when serviceUrlStatus is true and faultStatus
		 * false; only a messageID of 0 sets serviceUrlStatus.
		 */
		boolean faultStatus = false;
		boolean serviceUrlStatus = false;
		Context context;
		
		/**
		 * These initialisers run on the outer activity, so both read the same preference files
		 * that onCreate and the spinner listener use.
		 */
		SharedPreferences urlSettings = getSharedPreferences("urlSettings", MODE_PRIVATE);
		SharedPreferences userSettings = getSharedPreferences("userSettings", MODE_PRIVATE);
		
		getServiceUrlXml(Context context) 
		{ 
			this.context = context; 
	    }
		
		@Override  
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialogShow();
		}
	
		protected String doInBackground(Object... params) {
			
			// Reads the URL service address, version and company id from Global and builds a
			// GetCompanyURL SOAP request; it returns "Ok" on every path, so results travel only
			// through the flags and the alerts.
			String serviceUrlService = ((Global)getApplicationContext()).getServiceUrlService();			
			String version = ((Global)getApplicationContext()).getVersion();
			int companyId = ((Global)getApplicationContext()).getCompanyId();
			
			String soapMethodName = "GetCompanyURL";
			String soapNameSpace = "http://tempuri.org/";
			String soapAction = soapNameSpace + soapMethodName;
			String soapServer = serviceUrlService + "?op=" + soapMethodName;
			String languageCode = ((Global)getApplicationContext()).getLanguageCode();
			
			/* Fetch Url From SharedPrefs */
			String urlCompanyCode = urlSettings.getString("companyCode", "");
			String urlVerificationCode = urlSettings.getString("verificationCode", "");
			
			// The country last saved by the spinner listener, or 0 if none was ever chosen.
			int countryId = userSettings.getInt("countryId", 0);
				
			// Get Current System Date
			Calendar cal = Calendar.getInstance();
			Date currentLocalTime = cal.getTime();		
			// Local time with milliseconds and no zone suffix, in the pattern
			// yyyy-MM-dd'T'HH:mm:ss.SSS; Locale.US keeps the digits Western whatever the device
			// language.
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);			
						
			String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"  <soap:Body>\n" +
					"    <GetCompanyURL xmlns=\"http://tempuri.org/\">\n" +
					"      <request>\n" +
					"        <version>"+ version +"</version>\n" +
					"        <companyID>"+ companyId +"</companyID>\n" +
					"        <iCompanyID>0</iCompanyID>\n" +
					"        <platID>2</platID>\n" +
					"        <companyCode>"+ urlCompanyCode +"</companyCode>\n" +
					"        <verificationCode>"+ urlVerificationCode +"</verificationCode>\n" +
					"        <langCode>"+ languageCode +"</langCode>\n" +
					"        <userType>1</userType>\n" +
					"        <countryID>"+ countryId +"</countryID>\n" +
					"        <tranDateTime>"+ currentDateTime +"</tranDateTime>\n" +
					"      </request>\n" +
					"    </GetCompanyURL>\n" +
					"  </soap:Body>\n" +
					"</soap:Envelope>";
									
			Soap soap = new Soap();			
			// The request goes to serviceUrlService itself; the "?op=" address built above is not
			// passed to GetSoap.
			String responseXml = soap.GetSoap(serviceUrlService, soapAction, soapRequest);
			
			XmlParser xmlParser = new XmlParser();
			
			// A null response or the literal text "Null" is treated as no answer and brings up the
			// service-down alert with retry.
			if ( responseXml !=null && !responseXml.equals("Null") )
			{			
				Document xmlDocument = xmlParser.getDomElement(responseXml);
				// A response counts only if it parses and holds either a faultstring or both
				// messageID and message; otherwise the alert is shown and the early return leaves
				// both flags false, so no registration follows.
				if ( xmlDocument == null || ( xmlDocument.getElementsByTagName("faultstring").item(0) == null
						&& ( xmlDocument.getElementsByTagName("messageID").item(0) == null || xmlDocument.getElementsByTagName("message").item(0) == null ) ) ){
					showAlertServiceDown( getString(R.string.textErrorServiceDown) );
					return "Ok";
				}
				
				if ( xmlDocument.getElementsByTagName("faultstring").item(0) == null ){
			
					NodeList messageID_ = xmlDocument.getElementsByTagName("messageID");
		            String messageID = messageID_.item(0).getTextContent();
		            
		            NodeList message_ = xmlDocument.getElementsByTagName("message");
		            String message = message_.item(0).getTextContent();
		            
		            if ( messageID.equals("0") ){		            
		            	
		            	NodeList URL_ = xmlDocument.getElementsByTagName("URL");
			            String URL = URL_.item(0).getTextContent();
			            
			            NodeList typeID_ = xmlDocument.getElementsByTagName("typeID");
			            String typeID = typeID_.item(0).getTextContent();
			            
			            ((Global)getApplicationContext()).setServiceUrl(URL);
			            			            			            			          			            
			            serviceUrlStatus = true;
			            
			            SharedPreferences.Editor urlSettingsEditor = urlSettings.edit();
		            	urlSettingsEditor.putString("serviceUrl", URL);
		            	urlSettingsEditor.putString("typeId", typeID);
		            	urlSettingsEditor.commit();
		            }
		            else{
		            	// A non-zero messageID shows the server's own message, with Try Again.
		            	showAlertServiceDown(message);		            	
		            }
				}
				else{//SOAP FAULT
					// Marks a SOAP fault so onPostExecute will not start registration, and shows
					// the fault text with retry.
					faultStatus = true;					
					String soapFaultMessage = xmlDocument.getElementsByTagName("faultstring").item(0).getTextContent();
					showAlertServiceDown(soapFaultMessage);
				}
				
			}
			else{
				showAlertServiceDown( getString(R.string.textErrorServiceDown) );
			}
				
			return "Ok";
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
						
			// Runs on the UI thread after doInBackground; on any failure the progress dialog was
			// already dismissed by showAlertServiceDown.
			if ( !faultStatus && serviceUrlStatus ){				
				new getRegisterXml(Register.this).execute();
			} 
		}
	}
	
	/**
	 * Second step: sends the form to the endpoint found by getServiceUrlXml and, on success,
	 * records the user locally and closes the activity.
	 */
	class getRegisterXml extends AsyncTask<Object, Void, String> {
		
		/**
		 * registerComplete becomes true only on messageID 0 and faultStatus only on a SOAP fault;
		 * onPostExecute finishes only when the first is true and the second false.
		 */
		boolean registerComplete = false;
		boolean faultStatus = false;
		Context context;
		
		getRegisterXml(Context context) 
		{ 
			this.context = context; 
	    }
		
		@Override  
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialogShow();
		}
	
		protected String doInBackground(Object... params) {
			// The form is read when the task runs, so edits made after pressing register and
			// before this point are what gets sent.
			EditText registerName = (EditText)findViewById(R.id.profileName);
			EditText registerSurname = (EditText)findViewById(R.id.profileSurname);  
			EditText registerEmail = (EditText)findViewById(R.id.profileEmail);
			EditText registerPhoneMobile = (EditText)findViewById(R.id.profilePhoneMobile);
			EditText registerPassword = (EditText)findViewById(R.id.profilePassword);
			
			String serviceUrl = ((Global)getApplicationContext()).getServiceUrl();
			
			String soapMethodName = "RegisterUser";
			String soapNameSpace = "http://tempuri.org/";
			String soapAction = soapNameSpace + soapMethodName;
			String soapServer = serviceUrl + "?op=" + soapMethodName;
			String languageCode = ((Global)getApplicationContext()).getLanguageCode();
			
			String version = ((Global)getApplicationContext()).getVersion();
			// These company ids come from getCompanyIdA and getCompanyIdB, not from getCompanyId,
			// which the URL step used.
			Integer companyId = ((Global)getApplicationContext()).getCompanyIdA();
			Integer iCompanyId = ((Global)getApplicationContext()).getCompanyIdB();
			String applicationId = ((Global)getApplicationContext()).getApplicationId();
			int userTypeID = ((Global)getApplicationContext()).getUserTypeId();
			// ANDROID_ID is sent as deviceID.
			String deviceID = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);									
				
			// Get Current System Date
			Calendar cal = Calendar.getInstance();
			Date currentLocalTime = cal.getTime();		
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);			
						
			// User text is escaped with TextUtils.htmlEncode so characters such as & or < cannot
			// break the XML, e.g. "A&B" becomes "A&amp;B"; the password goes out as the MD5 of the
			// hex MD5, so only hex digits reach the request.
			String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"  <soap:Body>\n" +
					"    <RegisterUser xmlns=\"http://tempuri.org/\">\n" +
					"      <request>\n" +
					"      <publics>\n" +
					"          <keys>\n" +
					"            <keyIndex>1</keyIndex>\n" +
					"            <keyStr>a</keyStr>\n" +
					"            <IID>1</IID>\n" +
					"          </keys>\n" +
					"          <userID>0</userID>\n" +
					"          <token>a</token>\n" +
					"          <version>"+version+"</version>\n" +
					"          <langCode>"+languageCode+"</langCode>\n" +
					"          <companyID>"+companyId+"</companyID>\n" +
					"          <iCompanyID>"+iCompanyId+"</iCompanyID>\n" +
					"          <userType>"+userTypeID+"</userType>\n" +
					"          <tranDateTime>"+currentDateTime+"</tranDateTime>\n" +
					"          <lVersion>0</lVersion>\n" +
					"          <appID>"+applicationId+"</appID>\n" +
					"          <deviceTypeID>2</deviceTypeID>\n" +
					"          <cardID>0</cardID>\n" +
					"        </publics>\n" +
					"        <appID>"+applicationId+"</appID>\n" +
					"        <name>"+TextUtils.htmlEncode(registerName.getText().toString())+"</name>\n" +
					"        <lastName>"+TextUtils.htmlEncode(registerSurname.getText().toString())+"</lastName>\n" +
					"        <email>"+TextUtils.htmlEncode(registerEmail.getText().toString())+"</email>\n" +
					"        <gsm>"+TextUtils.htmlEncode(registerPhoneMobile.getText().toString())+"</gsm>\n" +
					"        <password>"+md5(md5(registerPassword.getText().toString()))+"</password>\n" +
					"        <userType>"+userTypeID+"</userType>\n" +
					"        <version>"+version+"</version>\n" +
					"        <langCode>"+languageCode+"</langCode>\n" +
					"        <companyID>"+companyId+"</companyID>\n" +
					"        <iCompanyID>"+iCompanyId+"</iCompanyID>\n" +
					"        <countryID>"+selectedCountryId+"</countryID>\n" +
					"        <tranDateTime>"+currentDateTime+"</tranDateTime>\n" +
					"        <deviceID>"+deviceID+"</deviceID>\n" +
					"      </request>\n" +
					"    </RegisterUser>\n" +
					"  </soap:Body>\n" +
					"</soap:Envelope>";
						
			Soap soap = new Soap();			
			// Posted to the endpoint that getServiceUrlXml stored in Global.
			String responseXml = soap.GetSoap(serviceUrl, soapAction, soapRequest);
									
			XmlParser xmlParser = new XmlParser();
									
			if ( responseXml !=null && !responseXml.equals("Null") )
			{		
				Document xmlDocument = xmlParser.getDomElement(responseXml);
				if ( xmlDocument == null || ( xmlDocument.getElementsByTagName("faultstring").item(0) == null
						&& ( xmlDocument.getElementsByTagName("messageID").item(0) == null || xmlDocument.getElementsByTagName("message").item(0) == null ) ) ){
					// Unlike the URL step, errors here use showAlert with just OK and no retry;
					// the progress dialog is closed in onPostExecute.
					showAlert( getString(R.string.textErrorServiceDown) );
					return "Ok";
				}
				
				if ( xmlDocument.getElementsByTagName("faultstring").item(0) == null ){
			
					NodeList messageID_ = xmlDocument.getElementsByTagName("messageID");
		            String messageID = messageID_.item(0).getTextContent();
		            
		            NodeList message_ = xmlDocument.getElementsByTagName("message");
		            String message = message_.item(0).getTextContent();
		            
		            if ( messageID.equals("0") ){		            
		            	
		            	// Both flags are set before the local writes; registerStatus also stops
		            	// home and back from logging out.
		            	registerComplete = true;
		            	
		            	registerStatus = true;
		            	
		            	NodeList userNodeList = xmlDocument.getElementsByTagName("user");
		            	Element element = (Element) userNodeList.item(0);
		            	
		            	NodeList userTokenNodeList = xmlDocument.getElementsByTagName("userToken");
		            	Element element1 = (Element) userTokenNodeList.item(0);
		            					            	
		            	// Delete-then-insert keeps one userData row, holding "email:" followed by
		            	// the 32-character double hash of the password; the parameter table must
		            	// already exist in this database.
		            	SQLiteDatabase sqLiteDB = openOrCreateDatabase("zenlavik.sqlite", Context.MODE_PRIVATE, null);
						sqLiteDB.execSQL("DELETE FROM parameter WHERE parameterName = 'userData' ");
						sqLiteDB.execSQL("INSERT INTO parameter ( parameterName, parameterValue, parameterType ) VALUES ( 'userData', ?, 'String' )  ",
								new Object[]{ registerEmail.getText().toString()+":"+md5(md5(registerPassword.getText().toString())) });
						sqLiteDB.close();
												
						((Global)getApplicationContext()).setUserTypeId(1);
						
						// Tells the caller that registration succeeded; onPostExecute then
						// finishes the activity.
						setResult(RESULT_OK);
		            }
		            else{
		            	showAlert(message);	
		            }
				}
				else{//SOAP FAULT
					faultStatus = true;
					String soapFaultMessage = xmlDocument.getElementsByTagName("faultstring").item(0).getTextContent();
					// Fault text is shown with a "Soap Error : " prefix.
					showAlert("Soap Error : " + soapFaultMessage);
				}
				
			}
			else{
				progressDialogDismiss();
				showAlert( getString(R.string.textErrorServiceDown) );
			}

			return "Ok";
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The dialog is always closed here; the activity finishes only on success, so after a
			// failure the user stays on the filled-in form.
			progressDialogDismiss();			
			
			if ( registerComplete && !faultStatus ){						
				finish();
			}
			
		}
	}
	
	
}

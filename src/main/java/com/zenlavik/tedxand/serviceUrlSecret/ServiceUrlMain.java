/*
 * Lets the user look up, store and clear the service URL the app uses, identified by a company
 * code and a verification code. onCreate restores the saved codes, URL and environment type from
 * the urlSettings preferences and wires the buttons; Check and Remove both start getServiceUrlXml,
 * which sends a GetCompanyURL SOAP request and, on success, writes the URL to Global and to
 * urlSettings and shows it with its type. The company ID button instead writes one number into
 * several company-ID values in Global. Toasts and the progress dialog are posted to the UI thread
 * so the background task can call them.
 */
package com.zenlavik.tedxand.serviceUrlSecret;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.Soap;
import com.zenlavik.tedxand.XmlParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServiceUrlMain extends Activity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.service_url_main_activity);
		
		// permitAll turns off StrictMode's thread-policy checks for this thread, including those
		// for disk and network access on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		// Created once and shared by progressDialogShow and progressDialogDismiss; it is not
		// cancelable, so it stays up until a task dismisses it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);

		// Must be loaded before any task runs, because progressDialogShow reads the wait message
		// through getFieldValue.
		languageFields = ((Global) getApplicationContext()).getLanguageValues(999);

		Button buttonCheck = (Button) findViewById(R.id.buttonCheck);
		Button buttonScanCode = (Button) findViewById(R.id.buttonScanCode);
		Button buttonRemove = (Button) findViewById(R.id.buttonRemove);
		Button buttonCompanyId = (Button) findViewById(R.id.buttonCompanyId);
		final EditText editTextCompanyCode = (EditText) findViewById(R.id.editTextCompanyCode);
		final EditText editTextVerificationCode = (EditText) findViewById(R.id.editTextVerificationCode);
		TextView textViewServiceUrl = (TextView) findViewById(R.id.textViewServiceUrl);
		final EditText editTextCompanyId = (EditText) findViewById(R.id.editTextCompanyId);

		SharedPreferences urlSettings = getSharedPreferences("urlSettings", MODE_PRIVATE);
		editTextCompanyCode.setText(urlSettings.getString("companyCode", ""));
		editTextVerificationCode.setText(urlSettings.getString("verificationCode", ""));

		// The type is stored as a string; a missing key defaults to "0", which shows Unknown, and
		// a non-numeric stored value makes Integer.valueOf throw NumberFormatException.
		Integer typeId = Integer.valueOf(urlSettings.getString("typeId", "0"));
		String typeText = ""; // 1,"Production"), 2,"Demo"), 3,"Development"), 4,"Test"
		if ( typeId == 1 ){
			typeText = "Production";
		} else if ( typeId == 2 ){
			typeText = "Demo";
		} else if ( typeId == 3 ){
			typeText = "Development";
		} else if ( typeId == 4 ){
			typeText = "Test";
		} else {
			typeText = "Unknown";
		}
		// The label shows the URL and, on a second line, the environment name, e.g. a saved typeId
		// of "2" shows Demo.
		textViewServiceUrl.setText(urlSettings.getString("serviceUrl", "") + "\n" + typeText);

		buttonCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each click builds a new task, because an AsyncTask instance can only be executed
				// once.
				new getServiceUrlXml(ServiceUrlMain.this).execute();
			}
		});
		// Starts the field at Global's current company ID so the user edits the value in effect.
		editTextCompanyId.setText(Integer.toString(((Global) getApplicationContext()).getCompanyId()));
		buttonCompanyId.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The field must hold a valid int. Empty or non-numeric text is
				// rejected before any setter runs.
				String companyIdNew = editTextCompanyId.getText().toString();
				try {
					// parseInt also rejects numbers beyond the int range, such as 3000000000.
					Integer.parseInt(companyIdNew);
				} catch (NumberFormatException e) {
					Toast.makeText(ServiceUrlMain.this, "Company ID must be a number", Toast.LENGTH_LONG).show();
					// Returning here leaves all five Global values set below unchanged.
					return;
				}

				((Global) getApplicationContext()).setCompanyId(Integer.valueOf(companyIdNew));
				((Global) getApplicationContext()).setCompanyIdA(Integer.valueOf(companyIdNew));
				((Global) getApplicationContext()).setCompanyIdB(Integer.valueOf(companyIdNew));
				((Global) getApplicationContext()).setCompanyIdPromotionSelected(Integer.valueOf(companyIdNew));
				((Global) getApplicationContext()).setCompanyNameSelected("");

				// onClick already runs on the UI thread, so the alert is shown at once; it echoes
				// the text as typed, so "007" is stored as 7 but shown as 007.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((Global) getApplicationContext()).showAlertDialog(ServiceUrlMain.this, "Company ID changed to : " + companyIdNew,false);
					}
				});
			}
		});

		buttonRemove.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// commit writes synchronously, so the four keys are gone before the new task
				// starts; the fields are emptied first, so that task sends empty codes.
				SharedPreferences urlSettings = getSharedPreferences("urlSettings", MODE_PRIVATE);
				SharedPreferences.Editor urlSettingsEditor = urlSettings.edit();
				urlSettingsEditor.remove("companyCode");
				urlSettingsEditor.remove("verificationCode");
				urlSettingsEditor.remove("serviceUrl");
				urlSettingsEditor.remove("typeId");
				urlSettingsEditor.commit();
				editTextCompanyCode.setText("");
				editTextVerificationCode.setText("");

				new getServiceUrlXml(ServiceUrlMain.this).execute();
			}
		});

		buttonScanCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// Only non-empty exception text from Global replaces the view's layout text.
		String facebookExceptionText = ((Global) getApplicationContext()).getFacebookException();
		TextView textViewFacebookException = (TextView) findViewById(R.id.textViewFacebookException);
		if ( facebookExceptionText.equals("") != true ) {
			textViewFacebookException.setText(facebookExceptionText);
		}

	}

	HashMap<String, String> languageFields;
	/**
	 * Falls back to the key itself, so "t.PleaseWait" is shown literally when no translation
	 * exists.
	 */
	private String getFieldValue(String fieldCode) {
		String ret = fieldCode;

		if (languageFields.get(fieldCode) != null) {
			ret = languageFields.get(fieldCode);
		}
		return ret;
	}

	/**
	 * Toast must be shown on the UI thread, so doInBackground routes its messages through here.
	 */
	private void showToastMessageAsyncTask(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ServiceUrlMain.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	ProgressDialog progressDialog;
	/**
	 * The isShowing check stops a second show call while a previous task still has the dialog up.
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
				// dismiss can throw when the activity's window is already gone, for example after
				// finish; the exception is logged rather than allowed to crash the app.
				if (progressDialog != null && progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					} catch (RuntimeException e) {
						Log.v("PD_EX", e.getMessage().toString());
					}
				}
			}
		});
	}

	/**
	 * Field initialisers run when the task is constructed in a click handler on the UI thread, so
	 * views and preferences are looked up before doInBackground starts.
	 */
	class getServiceUrlXml extends AsyncTask<Object, Void, String> {
		boolean faultStatus = false;
		SharedPreferences urlSettings = getSharedPreferences("urlSettings", MODE_PRIVATE);
		SharedPreferences userSettings = getSharedPreferences("userSettings", MODE_PRIVATE);
		EditText editTextCompanyCode = (EditText) findViewById(R.id.editTextCompanyCode);
		EditText editTextVerificationCode = (EditText) findViewById(R.id.editTextVerificationCode);
		TextView textViewServiceUrl = (TextView) findViewById(R.id.textViewServiceUrl);
		/**
		 * Both stay empty unless the server answers with messageID 0; onPostExecute uses
		 * responseServiceUrl to decide whether to update the label.
		 */
		String responseServiceUrl = "";
		String responseTypeID = "";

		Context context;
		getServiceUrlXml(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// When appGoHome is set, the app returns to the login screen and this activity
			// finishes. The task itself is cancelled.
			if (((Global) getApplicationContext()).appGoHome()){
				Intent intent = new Intent(getBaseContext(), LoginActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				// Because the task is cancelled before its work starts, doInBackground does not
				// run and onCancelled is called instead of onPostExecute; the return also skips
				// showing the dialog.
				cancel(true);
				return;
			}

			progressDialogShow();
		}
		@Override
		protected String doInBackground(Object... params) {
			// companyIdA and companyIdB are the values the company ID button overwrites, so a
			// changed ID takes effect on the next request.
			String serviceUrlService = ((Global) getApplicationContext()).getServiceUrlService();
			String appVersion = ((Global) getApplicationContext()).getVersion();
			int companyIdA = ((Global) getApplicationContext()).getCompanyIdA();
			int companyIdB = ((Global) getApplicationContext()).getCompanyIdB();

			String methodName = "GetCompanyURL";
			String nameSpace = "http://tempuri.org/";

			String soapAction = nameSpace + methodName;
			String debugLog = serviceUrlService + "?op=" + methodName;

			String langCode = ((Global) getApplicationContext()).getLanguageCode();
			int userCountryId = userSettings.getInt("countryId", 0);

			Calendar cal = Calendar.getInstance();
			Date currentLocalTime = cal.getTime();
			// Local time with milliseconds, formatted in the device's default time zone and
			// written without an offset.
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			date.setTimeZone(TimeZone.getDefault());

			String tranDateTime = date.format(currentLocalTime);

			// User-entered values are escaped before being placed in the XML body
			String soapEnvelop = "";
			soapEnvelop = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n  <soap:Body>\n";
			soapEnvelop += "    <" + methodName + " xmlns=\"" + nameSpace + "\">\n";
			soapEnvelop += "      <request>\n";
			soapEnvelop += "        <version>" + appVersion + "</version>\n";
			soapEnvelop += "        <companyID>" + companyIdA + "</companyID>\n";
			soapEnvelop += "        <iCompanyID>" + companyIdB + "</iCompanyID>\n";
			soapEnvelop += "        <platID>2</platID>\n";
			// htmlEncode turns characters such as < and & into entities, so a code of A&B is sent
			// as A&amp;B.
			soapEnvelop += "        <companyCode>" + TextUtils.htmlEncode(editTextCompanyCode.getText().toString()) + "</companyCode>\n";
			soapEnvelop += "        <verificationCode>" + TextUtils.htmlEncode(editTextVerificationCode.getText().toString()) + "</verificationCode>\n";
			soapEnvelop += "        <langCode>" + langCode + "</langCode>\n";
			soapEnvelop += "        <userType>1</userType>\n";
			soapEnvelop += "        <countryID>" + userCountryId + "</countryID>\n";
			soapEnvelop += "        <tranDateTime>" + tranDateTime + "</tranDateTime>\n";
			soapEnvelop += "      </request>\n";
			soapEnvelop += "    </" + methodName + ">\n";
			soapEnvelop += "  </soap:Body>\n</soap:Envelope>";

			Soap soap = new Soap();
			// A null result or the literal text "Null" from GetSoap counts as no response and
			// takes the else branch at the end.
			String responseXml = soap.GetSoap(serviceUrlService, soapAction, soapEnvelop);

			XmlParser xmlParser = new XmlParser();
			if (responseXml != null && !responseXml.equals("Null")) {
				Document responseXmlDoc = xmlParser.getDomElement(responseXml);
				// The service is treated as down when the reply cannot be parsed, or when it has
				// no faultstring and lacks messageID or message; returning here leaves the dialog
				// for onPostExecute to dismiss.
				if ( responseXmlDoc == null || ( responseXmlDoc.getElementsByTagName("faultstring").item(0) == null
						&& ( responseXmlDoc.getElementsByTagName("messageID").item(0) == null || responseXmlDoc.getElementsByTagName("message").item(0) == null ) ) ){
					showToastMessageAsyncTask(getString(R.string.textErrorServiceDown));
					return "Ok";
				}
				Node soapFaultStringNode = responseXmlDoc.getElementsByTagName("faultstring").item(0);
				if ( soapFaultStringNode == null ){
					NodeList messageNodeIdXmlNodes = responseXmlDoc.getElementsByTagName("messageID");
					String messageIdXml = messageNodeIdXmlNodes.item(0).getTextContent();
					NodeList messageXmlNodes = responseXmlDoc.getElementsByTagName("message");
					String messageXml = messageXmlNodes.item(0).getTextContent();
					// messageID "0" marks success; any other ID only shows the server's message
					// and leaves the stored settings unchanged.
					if ( messageIdXml.equals("0") ){
						NodeList urlXmlNodes = responseXmlDoc.getElementsByTagName("URL");
						// On success the reply is expected to contain URL and typeID elements; the
						// first of each is used.
						String urlXml = urlXmlNodes.item(0).getTextContent();
						NodeList typeIDXmlNodes = responseXmlDoc.getElementsByTagName("typeID");
						String typeIDXml = typeIDXmlNodes.item(0).getTextContent();
						((Global) getApplicationContext()).setServiceUrl(urlXml);

						// The codes saved are the ones just sent, so the next visit to this screen
						// restores codes that produced a working URL.
						SharedPreferences.Editor urlSettingsEditor = urlSettings.edit();
						urlSettingsEditor.putString("companyCode", editTextCompanyCode.getText().toString());
						urlSettingsEditor.putString("verificationCode", editTextVerificationCode.getText().toString());
						urlSettingsEditor.putString("serviceUrl", urlXml);
						urlSettingsEditor.putString("typeId", typeIDXml);
						urlSettingsEditor.commit();

						responseServiceUrl = urlXml;
						responseTypeID = typeIDXml;

						showToastMessageAsyncTask(messageXml);
					} else {
						showToastMessageAsyncTask(messageXml);
					}

				} else {
					// A SOAP fault only shows its faultstring; nothing is saved and the label
					// keeps its old text.
					faultStatus = true;
					String faultString = responseXmlDoc.getElementsByTagName("faultstring").item(0).getTextContent();
					showToastMessageAsyncTask("Soap Error : " + faultString);
				}
			} else {
				// The dialog is dismissed here and again in onPostExecute; the second call finds
				// it not showing and does nothing.
				progressDialogDismiss();
				showToastMessageAsyncTask(getString(R.string.textErrorServiceDown));
			}

			return "Ok";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Runs on the UI thread, so the label is set directly; the type mapping is the same as
			// in onCreate.
			if ( responseServiceUrl != "" ){
				Integer typeId = Integer.valueOf(responseTypeID);
				String typeText = ""; // 1,"Production"), 2,"Demo"), 3,"Development"), 4,"Test"
				if ( typeId == 1 ){
					typeText = "Production";
				} else if ( typeId == 2 ){
					typeText = "Demo";
				} else if ( typeId == 3 ){
					typeText = "Development";
				} else if ( typeId == 4 ){
					typeText = "Test";
				} else {
					typeText = "Unknown";
				}
				textViewServiceUrl.setText(responseServiceUrl + "\n" + typeText);
			}

			// Every path through doInBackground returns "Ok", so the dialog is dismissed here
			// after success, error and fault alike.
			progressDialogDismiss();

		}

	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar's home button closes this screen.
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}

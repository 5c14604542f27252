/*
 * Shows payment HTML passed in the launching intent inside a WebView and, while the screen is in
 * the foreground, polls a SOAP service for the order's status until the service reports a final
 * outcome. onResume starts the loop and onPause stops it. Each tick runs one
 * GetOrderClientCheckOut4OrderID task, and that task's onPostExecute either arms the next tick or
 * ends the screen. The result goes back to the caller as RESULT_OK or RESULT_CANCELED, with a
 * "statusMessage" extra. The Close button lets the user end the screen as cancelled after
 * confirming.
 */
package com.zenlavik.tedxand.OrderConfirm.SecurePayment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.Soap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurePayment extends Activity {

	/**
	 * Localized labels from Global, read through getFieldValue so that a missing key still yields
	 * visible text.
	 */
	HashMap<String,String> languageFields;
	ProgressDialog progressDialog;
	Global global;
	/**
	 * Stays empty when the intent has no "orderID" extra, and is sent as the orderID element of
	 * every status request.
	 */
	String orderID = "";
	String orderSecureHTML = "";
	private Handler orderProceedHandler;
	/**
	 * Gates the polling loop: set true on resume, and false on pause, on a final status and on a
	 * server error.
	 */
	private boolean orderProceedStatus;
	/**
	 * Delay in milliseconds between one reply and the next request.
	 */
	private int orderProceedTime = 2000;
	WebView webViewSecureHtml;
	Button buttonClose;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.secure_payment);
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);

		global = (Global)getApplicationContext();

		languageFields = ((Global)getApplicationContext()).getLanguageValues(126);

		webViewSecureHtml = (WebView)findViewById(R.id.webViewSecureHtml);
		buttonClose = (Button)findViewById(R.id.buttonClose);

		orderProceedHandler = new Handler();

		if(getIntent().getStringExtra("orderID")!=null){
			orderID = getIntent().getStringExtra("orderID");
		}
		if(getIntent().getStringExtra("orderSecureHTML")!=null){
			orderSecureHTML = getIntent().getStringExtra("orderSecureHTML");
		}
		
		// Presets a cancelled result, so leaving by Back, or by any path that sets no other
		// result, reports the localized cancellation message.
		Intent returnIntent = new Intent();
		returnIntent.putExtra("statusMessage", getFieldValue("t.PaymentCancelled"));
		setResult(RESULT_CANCELED,returnIntent);

		webViewSecureHtml.getSettings();
		// A fully transparent background lets the layout behind the page show through.
		webViewSecureHtml.setBackgroundColor(0x00000000);

		webViewSecureHtml.getSettings().setJavaScriptEnabled(true);
		webViewSecureHtml.loadDataWithBaseURL(null, orderSecureHTML, "text/html", "UTF-8", null);
		webViewSecureHtml.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation, including redirects from the loaded page, stays inside this
				// WebView; returning true tells the WebView that the app has handled the URL.
				view.loadUrl(url);
				return true;
			}
		});

		buttonClose.setText(getFieldValue("b.Close"));
		buttonClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only "Yes" ends the screen as cancelled. "No" just closes the dialog and polling
				// keeps running.
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SecurePayment.this);
				alertDialogBuilder.setTitle(getString(R.string.app_name));
				alertDialogBuilder.setMessage(getFieldValue("t.Cancel3DPayment"))
						.setCancelable(false)
						.setPositiveButton(getFieldValue("b.Yes"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								Intent returnIntent = new Intent();
								returnIntent.putExtra("statusMessage", getFieldValue("t.PaymentCancelled"));
								setResult(RESULT_CANCELED,returnIntent);
								finish();
							}
						})
						.setNegativeButton(getFieldValue("b.No"), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Polling is tied to visibility, so no status requests go out while the screen is paused.
		orderProceedTimerStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		orderProceedTimerStart();
	}

	// Polls the order status while active
	Runnable orderProceedInterval = new Runnable() {
		@Override
		public void run() {
			if (orderProceedStatus) {
				// Each tick starts one request; its reply re-arms the next tick 2000 ms later, so
				// requests do not pile up. This continues only while orderProceedStatus is true.
				new GetOrderClientCheckOut4OrderID(SecurePayment.this).execute();
			}
		}
	};

	void orderProceedTimerStart() {
		orderProceedStatus = true;
		// The first tick runs directly rather than through postDelayed, so a status check goes out
		// immediately on resume and then 2000 ms after each reply.
		orderProceedInterval.run();
	}

	void orderProceedTimerStop() {
		orderProceedStatus = false;
		// The flag stops a reply still in flight from re-posting, and
		// removeCallbacks drops the one still pending. Both are needed to end the loop.
		orderProceedHandler.removeCallbacks(orderProceedInterval);
	}

	/**
	 * Falls back to the key itself, so a missing "b.Close" entry shows the button text "b.Close".
	 */
	private String getFieldValue(String fieldName){
		String ret = fieldName;
		if(languageFields.get(fieldName) != null)
			ret = languageFields.get(fieldName);
		return ret;
	}

	/**
	 * Posts to the UI thread, so it can be called from a background thread.
	 */
	public void showAlert(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SecurePayment.this);
				alertDialogBuilder.setTitle(getString(R.string.app_name));
				alertDialogBuilder.setMessage(message).setCancelable(false)
						.setPositiveButton(getString(R.string.textOk), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
	}

	private void progressDialogShow() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The check keeps a second call from resetting a dialog that is already showing.
				if(!progressDialog.isShowing()) {
					progressDialog.setMessage(getFieldValue("t.PleaseWait"));
					progressDialog.show();
				}
			}
		});
	}

	private void progressDialogDismiss() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Dismissing can throw a RuntimeException, for example once the window has gone,
				// so the exception is caught and logged instead of crashing.
				if (progressDialog != null && progressDialog.isShowing()) {
					try {
						progressDialog.dismiss();
					}
					catch(RuntimeException e){
						Log.v("PD_EX",e.getMessage().toString());
					}
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The home button is consumed and does nothing.
			case android.R.id.home:
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/* GetOrderClientCheckOut4OrderID */
	class GetOrderClientCheckOut4OrderID extends AsyncTask<Object, Void, String> {

		/**
		 * Used only as the context for the server-error alert in onPostExecute.
		 */
		Context context;
		String responseJson = "";
		boolean faultStatus = false;

		GetOrderClientCheckOut4OrderID(Context context){
			this.context = context;
		}

		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// When Global asks to go home, the task opens the login screen above a cleared stack,
			// finishes this screen and cancels itself. A task cancelled this way skips
			// onPostExecute, so no next tick is armed.
			if(((Global)getApplicationContext()).appGoHome()){
				Intent logoutIntent = new Intent(getBaseContext(),LoginActivity.class);
				logoutIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(logoutIntent);
				finish();
				cancel(true);
				return;
			}
		}

		@Override
		protected String doInBackground(Object... params){

			// Derives the JSON endpoint from the configured one, so ".../Service.asmx" becomes
			// ".../ServiceJson.asmx".
			String serviceUrl = ((Global)getApplicationContext()).getServiceUrl().replace(".asmx","Json.asmx");
			String userId = ((Global)getApplicationContext()).getLoginId();
			String applicationId= ((Global)getApplicationContext()).getApplicationId();
			String token = ((Global)getApplicationContext()).getLoginToken();
			String version = ((Global)getApplicationContext()).getVersion();
			Integer companyId = ((Global)getApplicationContext()).getCompanyIdA();
			Integer iCompanyId = ((Global)getApplicationContext()).getCompanyIdB();

			String soapMethodName = "GetOrderClientCheckOut4OrderID";
			String soapNameSpace = "http://tempuri.org/";
			String soapAction = soapNameSpace+soapMethodName;
			String url = serviceUrl+"?op="+soapMethodName;
			String languageCode = ((Global)getApplicationContext()).getLanguageCode();

			// The timestamp uses the device's default time zone and carries no offset, in the form
			// yyyy-MM-dd'T'HH:mm:ss.SSS.
			Calendar cal = Calendar.getInstance();
			Date currentLocalTime = cal.getTime();
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);


			// Session fields from Global plus this screen's orderID go into the envelope.
			// statusTypeID is always sent as 0.
			String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"  <soap:Body>\n" +
					"    <"+soapMethodName+" xmlns=\""+soapNameSpace+"\">\n" +
					"      <request>\n" +
					"        <publics>\n" +
					"          <keys>\n" +
					"            <keyIndex>0</keyIndex>\n" +
					"            <keyStr>a</keyStr>\n" +
					"            <IID>0</IID>\n" +
					"          </keys>\n" +
					"          <appID>"+applicationId+"</appID>\n" +
					"          <userID>"+userId+"</userID>\n" +
					"          <token>"+token+"</token>\n" +
					"          <version>"+version+"</version>\n" +
					"          <langCode>"+languageCode+"</langCode>\n" +
					"          <companyID>"+companyId+"</companyID>\n" +
					"          <iCompanyID>"+iCompanyId+"</iCompanyID>\n" +
					"          <tranDateTime>"+currentDateTime+"</tranDateTime>\n" +
					"        </publics>\n" +
					"        <orderID>"+orderID+"</orderID>\n" +
					"        <statusTypeID>0</statusTypeID>\n" +
					"      </request>\n" +
					"    </"+soapMethodName+">\n" +
					"  </soap:Body>\n" +
					"</soap:Envelope>";

			Soap soap = new Soap();
			// The response is kept in a field for onPostExecute to parse. The "Ok" returned below
			// is ignored there.
			responseJson = soap.GetSoap(serviceUrl,soapAction,soapRequest);
			Log.v("SecPay:::Res:::",responseJson);

			return "Ok";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A reply that arrives after the screen has closed is dropped.
			if (isFinishing()) return;

			try {
				JSONObject response = new JSONObject(responseJson);
				JSONObject returnCode = response.getJSONObject("returnCode");
				// messageID is read as a string and then parsed, so either "0" or 0 in the JSON
				// yields messageId 0.
				int messageId = Integer.valueOf(returnCode.getString("messageID").toString());
				final String message = returnCode.getString("message");

				// Only messageID 0 is a successful reply. For such a reply, statusTypeID 1 changes
				// nothing and polling goes on; 9 ends the screen with RESULT_OK; any other value,
				// for example 2, ends it with RESULT_CANCELED. Both endings pass the server's
				// statusMessage back to the caller.
				if (messageId == 0) {
					JSONObject orderCheckOuts = response.getJSONObject("orderCheckOuts");
					final Integer statusTypeID = orderCheckOuts.getInt("statusTypeID");
					final String statusMessage = orderCheckOuts.getString("statusMessage");
					if (statusTypeID != 1)
					{
						if (statusTypeID == 9)
						{
							// The loop is stopped before finish(), so the re-arm check at the end
							// of this method sees false and posts no tick on a closing screen.
							orderProceedTimerStop();
							Intent returnIntent = new Intent();
							returnIntent.putExtra("statusMessage", statusMessage);
							setResult(RESULT_OK,returnIntent);
							finish();
						}
						else
						{
							orderProceedTimerStop();
							Intent returnIntent = new Intent();
							returnIntent.putExtra("statusMessage", statusMessage);
							setResult(RESULT_CANCELED,returnIntent);
							finish();
						}
					}
				}
				else {
					// A server error stops polling until the screen resumes, so its alert is shown once.
					orderProceedTimerStop();
					SecurePayment.this.runOnUiThread(new Runnable() {
						public void run() {
							global.showAlertDialog(context, message, false);
						}
					});
				}
			}
			catch (JSONException j)
			{
				Log.d("JSONException",j.getMessage());
			}
			// Only an active loop is re-armed. This check is what makes a stop, a final status or
			// a server error actually end the cycle.
			if (orderProceedStatus) {
				// At most one tick stays pending, even when a reply from before a pause arrives.
				orderProceedHandler.removeCallbacks(orderProceedInterval);
				orderProceedHandler.postDelayed(orderProceedInterval, orderProceedTime);
			}
		}
	}
}

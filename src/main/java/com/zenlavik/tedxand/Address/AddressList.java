/*
 * Shows the signed-in user's saved addresses and opens AddressAdd either empty, to add one, or
 * with a tapped row's data, to edit it. Each onResume starts the inner AsyncTask. It builds a
 * GetAddress SOAP envelope from session values held by the Global application object, sends it,
 * and parses the reply into one string map per IAddress element. onPostExecute then swaps those
 * rows into addressListArray and binds a zebra adapter to them. Dialogs raised from the worker
 * thread go through runOnUiThread helpers, and item clicks read addressListArray by position, so
 * that list must stay in step with what the adapter shows.
 */
package com.zenlavik.tedxand.Address;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.SimpleAdapterZebra;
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

public class AddressList extends Activity
{
	ListView listViewAddressList;
	SimpleAdapterZebra listViewAddressAdapter;
	/**
	 * Rows backing the list view, one map per address. They are replaced only on the UI thread in
	 * onPostExecute and read by position in the item click handler.
	 */
	ArrayList<Map<String, String>> addressListArray = new ArrayList<Map<String, String>>();
	/**
	 * Created once in onCreate and shared by progressDialogShow and progressDialogDismiss, so the
	 * task never creates a second dialog.
	 */
	ProgressDialog progressDialog;
	Global global;
	/**
	 * Translated labels from getLanguageValues(21). getFieldValue falls back to the key itself
	 * when a label is missing.
	 */
	HashMap<String, String> languageFields;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.address_list);

		global = ((Global) getApplicationContext());
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);

		languageFields = ((Global) getApplicationContext()).getLanguageValues(21);

		RelativeLayout customNavLayout 		= (RelativeLayout)findViewById(R.id.customNavLayout);
		ImageButton customNavButtonBack 	= (ImageButton)findViewById(R.id.customNavButtonBack);
		ImageButton customNavButtonBasket 	= (ImageButton)findViewById(R.id.customNavButtonBasket);
		TextView customNavButtonBasketBadge = (TextView)findViewById(R.id.customNavButtonBasketBadge);
		TextView customNavTextViewTitle 	= (TextView)findViewById(R.id.customNavTextViewTitle);
		ImageButton customNavButtonAddressAdd = (ImageButton)findViewById(R.id.customNavButtonAddressAdd);

		customNavButtonBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				finish();
			}
		});

		
		// The add path starts AddressAdd with no extras, which sets it apart from the edit path
		// started by an item click.
		customNavButtonAddressAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				Intent intentA = new Intent(getApplicationContext(), AddressAdd.class);
				startActivity(intentA);
			}
		});

		customNavTextViewTitle.setText(getFieldValue("t.TitleAddress"));

		listViewAddressList = (ListView)findViewById(R.id.listViewAddressList);

		listViewAddressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				Intent intentA = new Intent(getApplicationContext(), AddressAdd.class);
				// The row's uaID must parse as an int, or Integer.valueOf throws when the row is
				// tapped.
				intentA.putExtra("addressId", Integer.valueOf(addressListArray.get(position).get("uaID")));

				// The row is copied into a HashMap because putExtra needs a Serializable value and
				// the list is typed as Map, which is not.
				HashMap<String, String> addressData = new HashMap<String, String>();
				addressData.putAll(addressListArray.get(position));
				intentA.putExtra("addressData",addressData );
				
				startActivity(intentA);
			}
		});
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A new task instance is created on every resume, since an AsyncTask can run only once.
		// This also reloads the list after returning from AddressAdd, so added or edited addresses
		// appear.
		new getAddressList(this).execute();
	}

	/**
	 * Returns the translated text, or the key unchanged. For example, if "t.TitleAddress" has no
	 * entry, the title shows "t.TitleAddress".
	 */
	private String getFieldValue(String fieldName)
	{
		String ret = fieldName;
		if (languageFields.get(fieldName) != null)
		{
			ret = languageFields.get(fieldName);
		}

		return ret;
	}

	/**
	 * Posts the toast to the UI thread, so it can be called from doInBackground.
	 */
	private void showToastMessageAsyncTask(final String message)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Toast.makeText(AddressList.this, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Posted to the UI thread so doInBackground can call it. The dialog has a single OK button and
	 * cannot be dismissed with back because setCancelable is false.
	 */
	public void showAlert(final String message)
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddressList.this);

				alertDialogBuilder.setTitle(AddressList.this.getString(R.string.app_name));

				alertDialogBuilder.setMessage(message).setCancelable(false).setPositiveButton(AddressList.this.getString(R.string.textOk), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
					}
				});

				AlertDialog alertDialog = alertDialogBuilder.create();

				alertDialog.show();
			}
		});
	}

	private void progressDialogShow()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// The isShowing guard keeps a second call from resetting the message or showing
				// the dialog twice.
				if (!progressDialog.isShowing())
				{
					progressDialog.setMessage(getFieldValue("t.PleaseWait"));
					progressDialog.show();
				}
			}
		});
	}

	private void progressDialogDismiss()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Dismissing after the activity's window has gone can throw, so the
				// RuntimeException is caught and logged instead of crashing the app.
				if (progressDialog != null && progressDialog.isShowing())
				{
					try
					{
						progressDialog.dismiss();
					}
					catch (RuntimeException e)
					{
						Log.v("PD_EX", e.getMessage().toString());
					}
				}
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		finish();
	}

	/**
	 * Home closes the screen. True is returned for every item, so the menu event is always
	 * reported as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		return true;
	}

	class getAddressList extends AsyncTask<Object, Void, String>
	{
		Context context;
		String pointB;

		/**
		 * Set in the background when the reply holds a SOAP fault. onPostExecute reads it to close
		 * the screen instead of showing the list.
		 */
		boolean faultStatus = false;
		/**
		 * Stays null unless the server returned messageID "0". onPostExecute keeps the current
		 * rows when it is null, so a failed load leaves the old list in place.
		 */
		ArrayList<Map<String, String>> loadedList = null;

		getAddressList(Context context)
		{
			this.context = context;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// When Global reports that the app must go home, the task opens LoginActivity with
			// CLEAR_TOP and SINGLE_TOP, closes this screen and cancels itself before the progress
			// dialog appears. A cancelled task ends with onCancelled rather than onPostExecute.
			if (((Global) getApplicationContext()).appGoHome())
			{
				Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
				logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(logoutIntent);
				finish();
				cancel(true);
				return;
			}

			progressDialogShow();
		}

		@Override
		protected String doInBackground(Object... params)
		{
			// Session values are read fresh on every run, so a new token or language takes effect
			// on the next resume.
			String serviceUrl = ((Global) getApplicationContext()).getServiceUrl();
			String userId = ((Global) getApplicationContext()).getLoginId();
			String applicationId = ((Global) getApplicationContext()).getApplicationId();
			String token = ((Global) getApplicationContext()).getLoginToken();
			String version = ((Global) getApplicationContext()).getVersion();
			Integer companyId = ((Global) getApplicationContext()).getCompanyIdA();
			Integer iCompanyId = ((Global) getApplicationContext()).getCompanyIdB();
			String soapMethodName = "GetAddress";
			String soapNameSpace = "http://tempuri.org/";
			String soapAction = soapNameSpace + soapMethodName;
			String soapUrl = serviceUrl + "?op=" + soapMethodName;

			String languageCode = ((Global) getApplicationContext()).getLanguageCode();

			Calendar cal = Calendar.getInstance();
			Date currentLocalTime = cal.getTime();

			// Produces local time with milliseconds and no zone offset, formatted with Locale.US
			// so the digits stay ASCII under any device language.
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);

			// Every session value is concatenated into the envelope as it is. The keys block
			// always sends index 0 and the same fixed key string.
			String soapRequest = 
								"<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + 
								"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" + 
								"  <soap:Body>\n" + 
								"    <GetAddress xmlns=\"http://tempuri.org/\">\n" + 
								"      <request>\n" + 
								"        <publics>\n" + 
								"          <keys>\n" + 
								"            <keyIndex>0</keyIndex>\n" + 
								"            <keyStr>a</keyStr>\n" + 
								"            <IID>0</IID>\n" + 
								"          </keys>\n" + 
								"          <appID>" + applicationId + "</appID>\n" + 
								"          <userID>" + userId + "</userID>\n" + 
								"          <token>" + token + "</token>\n" + 
								"          <version>" + version + "</version>\n" + 
								"          <langCode>" + languageCode + "</langCode>\n" + 
								"          <companyID>" + companyId + "</companyID>\n" + 
								"          <iCompanyID>" + iCompanyId + "</iCompanyID>\n" + 
								"          <tranDateTime>" + currentDateTime + "</tranDateTime>\n" + 
								"        </publics>\n" + 
								"      </request>\n" + 
								"    </GetAddress>\n" + 
								"  </soap:Body>\n" + 
								"</soap:Envelope>"
								;

			String responseXml;
			Soap soap = new Soap();

			responseXml = soap.GetSoap(serviceUrl, soapAction, soapRequest);

			XmlParser xmlParser = new XmlParser();

			// A null reply and the literal string "Null" are both treated as the service being
			// down.
			if (responseXml != null && !responseXml.equals("Null"))
			{
				Document xmlDocument = xmlParser.getDomElement(responseXml);
				// A usable reply needs either a faultstring, or both messageID and message.
				// Anything else, including unparseable XML, alerts that the service is down and
				// returns with loadedList still null, so the old rows stay.
				if (xmlDocument == null || (xmlDocument.getElementsByTagName("faultstring").item(0) == null
						&& (xmlDocument.getElementsByTagName("messageID").item(0) == null || xmlDocument.getElementsByTagName("message").item(0) == null)))
				{
					showAlert(getString(R.string.textErrorServiceDown));
					return "Ok";
				}

				// A faultstring element marks a SOAP fault. Otherwise messageID and message are read.
				if (xmlDocument.getElementsByTagName("faultstring").item(0) == null)
				{
					NodeList messageID_ = xmlDocument.getElementsByTagName("messageID");
					String messageID = messageID_.item(0).getTextContent();
					
					NodeList message_ = xmlDocument.getElementsByTagName("message");
					String message = message_.item(0).getTextContent();

					// The string "0" marks success. Any other ID shows the server's message and
					// leaves the list unchanged.
					if (messageID.equals("0"))
					{
						NodeList IAddress = xmlDocument.getElementsByTagName("IAddress");
						// Filled into a fresh list and copied into addressListArray on the UI thread
						// only on success, so repeated resumes do not duplicate rows and failed
						// loads keep the old list.
						loadedList = new ArrayList<Map<String, String>>();

						// With no IAddress elements the loop adds nothing, so the empty loadedList
						// clears the list on screen.
						for (int k = 0; k < IAddress.getLength(); k++)
						{
							Element IAddressElement = (Element) IAddress.item(k);

							String uaID_ = xmlParser.getValue(IAddressElement, "uaID");
							String subject_ = xmlParser.getValue(IAddressElement, "subject");
							String address_ = xmlParser.getValue(IAddressElement, "address");
							String name_ = xmlParser.getValue(IAddressElement, "name");
							String cityID_ = xmlParser.getValue(IAddressElement, "cityID");
							String districtID_ = xmlParser.getValue(IAddressElement, "districtID");
							String postalCode_ = xmlParser.getValue(IAddressElement, "postalCode");
							String phone_ = xmlParser.getValue(IAddressElement, "phone");
							String identityNo_ = xmlParser.getValue(IAddressElement, "identityNo");
							String invoiceType_ = xmlParser.getValue(IAddressElement, "invoiceType");
							String companyName_ = xmlParser.getValue(IAddressElement, "companyName");
							String taxNo_ = xmlParser.getValue(IAddressElement, "taxNo");
							String taxOffice_ = xmlParser.getValue(IAddressElement, "taxOffice");
							String countryID_ = xmlParser.getValue(IAddressElement, "countryID");
							String cityName_ = xmlParser.getValue(IAddressElement, "cityName");
							String districtName_ = xmlParser.getValue(IAddressElement, "districtName");
							String primaryAddress_ = xmlParser.getValue(IAddressElement, "primaryAddress");


							HashMap<String, String> listDataObject = new HashMap<String, String>();
							
							listDataObject.put("uaID", uaID_);
							listDataObject.put("subject", subject_);
							listDataObject.put("address", address_);
							listDataObject.put("name", name_);
							listDataObject.put("cityID", cityID_);
							listDataObject.put("districtID", districtID_);
							listDataObject.put("postalCode", postalCode_);
							listDataObject.put("phone", phone_);
							listDataObject.put("identityNo", identityNo_);
							listDataObject.put("invoiceType", invoiceType_);
							listDataObject.put("companyName", companyName_);
							listDataObject.put("taxNo", taxNo_);
							listDataObject.put("taxOffice", taxOffice_);
							listDataObject.put("countryID", countryID_);
							listDataObject.put("cityName", cityName_);
							listDataObject.put("districtName", districtName_);
							listDataObject.put("primaryAddress", primaryAddress_);
							
							// Builds the second display line. For example, address "Main St 5",
							// district "Center" and city "Town" give "Main St 5\nCenter, Town".
							listDataObject.put("addressText", address_ + "\n" + districtName_ + ", " + cityName_ );

							loadedList.add(listDataObject);
						}
					}
					else
					{
						showAlert(message);
					}
				}
				else
				{
					// With a fault, onPostExecute finishes the activity instead of rebinding the
					// list.
					faultStatus = true;

					String soapFaultMessage = xmlDocument.getElementsByTagName("faultstring").item(0).getTextContent();

					showAlert("Soap Error : " + soapFaultMessage);
				}
			}
			else
			{
				showAlert(getString(R.string.textErrorServiceDown));
			}

			// The returned string drives no decision. The outcome reaches onPostExecute through
			// faultStatus and loadedList.
			return "Ok";
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			if (!faultStatus)
			{
				if (loadedList != null)
				{
					// Clearing before adding keeps repeated resumes from stacking duplicate rows.
					addressListArray.clear();
					addressListArray.addAll(loadedList);
				}
				// The name field fills text1 and the combined addressText fills text2 in each row
				// of listview_detail_text.
				String[] from = { "name", "addressText" };
				int[] to = { R.id.text1, R.id.text2 };
				
				// A fresh adapter is bound on every load over the same addressListArray, so
				// positions seen by the click handler match the rows on screen.
				listViewAddressAdapter = new SimpleAdapterZebra(AddressList.this, addressListArray, R.layout.listview_detail_text, from, to);
				listViewAddressList.setAdapter(listViewAddressAdapter);
				listViewAddressAdapter.notifyDataSetChanged();
			}
			else
			{
				finish();
			}

			// Runs on both paths, so the progress dialog shown in onPreExecute is always dismissed
			// once onPostExecute runs.
			progressDialogDismiss();
		}
	}
}

/*
 * Lists the user's saved addresses, loaded from a SOAP service each time the activity resumes, and
 * lets the user pick one as the delivery or invoice address according to the claimID extra.
 * onResume starts the inner AsyncTask. It checks the session through Global and shows progress,
 * then posts a GetAddress envelope off the UI thread and parses each IAddress element into a
 * string map. onPostExecute swaps those maps into addressListArray and rebinds the list. A tap
 * copies the chosen row into Global and returns RESULT_OK. Alerts, toasts and the progress dialog
 * are posted through runOnUiThread, so the background thread can call them.
 */
package com.zenlavik.tedxand.OrderConfirm;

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

import com.zenlavik.tedxand.Address.AddressAdd;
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

public class OrderSelectAddress extends Activity
{
    /**
     * Backing list for the adapter, also read by position in the item click handler; it is only
     * replaced on the UI thread in onPostExecute, so tapped positions match the rows shown.
     */
    final ArrayList<Map<String, String>> addressListArray = new ArrayList<Map<String, String>>();
    Global global;
    SimpleAdapterZebra listViewAddressAdapter;
    ListView listViewOrderSelectAddress;
    ProgressDialog progressDialog;
    /**
     * Localized strings keyed like "t.TitleAddress", read only through getFieldValue.
     */
    HashMap<String, String> languageFields;

    protected void onCreate(Bundle savedInstanceState)
    {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.address_list);
	global = (Global) getApplicationContext();

	// One dialog is reused by every load; setCancelable(false) keeps the back key from dismissing
	// it while a request runs.
	progressDialog = new ProgressDialog(this);
	progressDialog.setCancelable(false);
	progressDialog.setIndeterminate(false);

	languageFields = ((Global) getApplicationContext()).getLanguageValues(999);

	RelativeLayout customNavLayout = (RelativeLayout) findViewById(R.id.customNavLayout);
	ImageButton customNavButtonBack = (ImageButton) findViewById(R.id.customNavButtonBack);
	ImageButton customNavButtonBasket = (ImageButton) findViewById(R.id.customNavButtonBasket);
	TextView customNavButtonBasketBadge = (TextView) findViewById(R.id.customNavButtonBasketBadge);
	TextView customNavTextViewTitle = (TextView) findViewById(R.id.customNavTextViewTitle);
	ImageButton customNavButtonAddressAdd = (ImageButton) findViewById(R.id.customNavButtonAddressAdd);

	customNavButtonBack.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick (View view)
	    {
		finish();
	    }
	});

	customNavButtonAddressAdd.setOnClickListener(new View.OnClickListener()
	{
	    @Override
	    public void onClick (View view)
	    {
		// Returning from AddressAdd triggers onResume, which reloads the list, so a newly added
		// address shows up without extra code here.
		Intent intentA = new Intent(getApplicationContext(), AddressAdd.class);
		startActivity(intentA);
	    }
	});

	customNavTextViewTitle.setText(getFieldValue("t.TitleAddress"));

	// With no extra the value is 0, and a tap then sets neither selection in Global but still
	// returns RESULT_OK; 2 targets delivery and 4 targets invoice.
	final Integer claimID = getIntent().getIntExtra("claimID", 0);

	listViewOrderSelectAddress = (ListView) findViewById(R.id.listViewAddressList);
	listViewOrderSelectAddress.setOnItemClickListener(new AdapterView.OnItemClickListener()
	{
	    @Override
	    public void onItemClick (AdapterView<?> parent, View view, int position, long id)
	    {
		// The row's entries go into a new HashMap, so the map handed to Global is a separate
		// object from the row held in addressListArray.
		HashMap<String, String> addressData = new HashMap<String, String>();
		addressData.putAll(addressListArray.get(position));
		if (claimID == 2)
		    global.setBsaDelivery(addressData);
		else if (claimID == 4)
		    global.setBsaInvoice(addressData);
		// The result must be set before finish() so the caller receives RESULT_OK.
		setResult(RESULT_OK);
		finish();
	    }
	});
    }

    /**
     * Returns the translation, or the key itself when the entry is missing or null; e.g. with no
     * "t.PleaseWait" entry the dialog shows the literal "t.PleaseWait".
     */
    private String getFieldValue (String fieldName)
    {
	String ret = fieldName;
	if (languageFields.get(fieldName) != null)
	{
	    ret = languageFields.get(fieldName);
	}
	return ret;
    }

    @Override
    protected void onResume()
    {
	super.onResume();
	// A new task is created on every resume because an AsyncTask instance can be executed only
	// once; this also refreshes the list each time the user comes back.
	new getOrderSelectAddress(this).execute();
    }


    /**
     * Posts the toast to the UI thread so it can be called from doInBackground.
     */
    private void showToastMessageAsyncTask (final String message)
    {
	runOnUiThread(new Runnable()
	{
	    @Override
	    public void run()
	    {
		Toast.makeText(OrderSelectAddress.this, message, Toast.LENGTH_LONG).show();
	    }
	});
    }

    /**
     * Called from doInBackground on every error path, hence the runOnUiThread hop; the dialog
     * cannot be cancelled by back and its OK button only closes it.
     */
    public void showAlert (final String message)
    {
	runOnUiThread(new Runnable()
	{
	    @Override
	    public void run()
	    {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OrderSelectAddress.this);
		alertDialogBuilder.setTitle(getString(R.string.app_name));
		alertDialogBuilder.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.textOk), new DialogInterface.OnClickListener()
		{
		    public void onClick (DialogInterface dialog, int id)
		    {
			dialog.cancel();
		    }
		});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	    }
	});
    }

    private void progressDialogShow ()
    {
	runOnUiThread(new Runnable()
	{
	    @Override
	    public void run()
	    {
		// The isShowing check keeps repeated calls from showing the dialog twice; the message is
		// re-read from the language map each time it is shown.
		if (!progressDialog.isShowing())
		{
		    progressDialog.setMessage(getFieldValue("t.PleaseWait"));
		    progressDialog.show();
		}
	    }
	});
    }

    private void progressDialogDismiss ()
    {
	runOnUiThread(new Runnable()
	{
	    @Override
	    public void run()
	    {
		// A failed dismiss, for example after finish() in the fault path, is caught and only
		// logged so it does not crash the app.
		if (null != progressDialog && progressDialog.isShowing())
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

    /**
     * Finishing without setResult leaves the default RESULT_CANCELED for the caller, unlike a row
     * tap.
     */
    @Override
    public void onBackPressed ()
    {
	finish();
    }

    /**
     * Returns true for every item, so all menu items are reported as handled even though only home
     * does anything.
     */
    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
	switch (item.getItemId())
	{
	    case android.R.id.home:
		finish();
		break;
	}
	return true;
    }

    /**
     * faultStatus is set only when the reply carries a SOAP fault, and loadedList stays null
     * unless messageID is "0"; onPostExecute uses both to decide between rebinding and finishing.
     */
    class getOrderSelectAddress extends AsyncTask<Object, Void, String>
    {
	Context context;
	boolean faultStatus = false;
	String pointB;
	ArrayList<Map<String, String>> loadedList = null;

	getOrderSelectAddress (Context context)
	{
	    this.context = context;
	}

	@Override
	protected void onPreExecute ()
	{
	    super.onPreExecute();
	    // When Global reports the session must go home, the user is sent to LoginActivity with the
	    // back stack above it cleared and this activity finishes; a cancelled AsyncTask gets
	    // onCancelled instead of onPostExecute, so the list is not rebound and the progress dialog
	    // was never shown.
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
	protected String doInBackground (Object... params)
	{
	    // Session values are read from Global on the background thread and copied into the request
	    // envelope.
	    final String URL = ((Global) getApplicationContext()).getServiceUrl();
	    final String loginID = ((Global) getApplicationContext()).getLoginId();
	    final String APPID = ((Global) getApplicationContext()).getApplicationId();
	    final String token = ((Global) getApplicationContext()).getLoginToken();
	    final String version = ((Global) getApplicationContext()).getVersion();
	    final Integer companyIDA = ((Global) getApplicationContext()).getCompanyIdA();
	    final Integer companyIDB = ((Global) getApplicationContext()).getCompanyIdB();
	    final String methodName = "GetAddress";
	    final String NAMESPACE = "http://tempuri.org/";
	    final String SOAP_ACTION = NAMESPACE + methodName;
	    final String METHOD_URL = URL + "?op=" + methodName;
	    final String langCode = ((Global) getApplicationContext()).getLanguageCode();
	    Calendar cal = Calendar.getInstance();
	    Date currentLocalTime = cal.getTime();
	    // Locale.US keeps ASCII digits whatever the device locale is; the timestamp is local time
	    // with milliseconds and no zone offset.
	    DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
	    date.setTimeZone(TimeZone.getDefault());
	    String currentDateTime = date.format(currentLocalTime);

	    // Every value is concatenated into the envelope as-is; the keys block holds fixed values,
	    // and the rest of the publics block carries the session fields.
	    final String SOAP_XML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" + "  <soap:Body>\n" + "    <GetAddress xmlns=\"http://tempuri.org/\">\n" + "      <request>\n" + "        <publics>\n" + "          <keys>\n" + "            <keyIndex>0</keyIndex>\n" + "            <keyStr>a</keyStr>\n" + "            <IID>0</IID>\n" + "          </keys>\n" + "          <appID>" + APPID + "</appID>\n" + "          <userID>" + loginID + "</userID>\n" + "          <token>" + token + "</token>\n" + "          <version>" + version + "</version>\n" + "          <langCode>" + langCode + "</langCode>\n" + "          <companyID>" + companyIDA + "</companyID>\n" + "          <iCompanyID>" + companyIDB + "</iCompanyID>\n" + "          <tranDateTime>" + currentDateTime + "</tranDateTime>\n" + "        </publics>\n" + "      </request>\n" + "    </GetAddress>\n" + "  </soap:Body>\n" + "</soap:Envelope>";
	    Soap soap = new Soap();
	    String soapResult = soap.GetSoap(URL, SOAP_ACTION, SOAP_XML);
	    XmlParser xmlParser = new XmlParser();
	    // A null reply and the literal string "Null" are both treated as the service being down.
	    if ((soapResult != null) && (!soapResult.equals("Null")))
	    {
		Document response_doc = xmlParser.getDomElement(soapResult);
		// A reply that cannot be parsed, or that is neither a fault nor carries messageID and
		// message, is shown as the service being down.
		if (response_doc == null || (response_doc.getElementsByTagName("faultstring").item(0) == null
			&& (response_doc.getElementsByTagName("messageID").item(0) == null || response_doc.getElementsByTagName("message").item(0) == null)))
		{
		    showAlert(OrderSelectAddress.this.getString(R.string.textErrorServiceDown));
		    return "Ok";
		}
		// With no fault, messageID "0" means success; any other messageID has its message shown as
		// an alert, and loadedList stays null, so the rows shown before are kept.
		if (response_doc.getElementsByTagName("faultstring").item(0) == null)
		{
		    NodeList messageID_ = response_doc.getElementsByTagName("messageID");
		    String messageID = messageID_.item(0).getTextContent();
		    NodeList message_ = response_doc.getElementsByTagName("message");
		    String message = message_.item(0).getTextContent();
		    if (messageID.equals("0"))
		    {
			// An empty IAddress list gives an empty loadedList, which clears earlier rows in
			// onPostExecute.
			NodeList IAddress = response_doc.getElementsByTagName("IAddress");

			// Rows are gathered here and swapped into the list on the UI thread, so repeated loads
			// from onResume do not duplicate rows. On any failure the earlier list is left as it was.
			loadedList = new ArrayList<Map<String, String>>();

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

			    // Second display line, e.g. address "Main St 5", districtName "Center" and
			    // cityName "Town" give "Main St 5\nCenter, Town".
			    listDataObject.put("addressText", address_ + "\n" + districtName_ + ", " + cityName_);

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
		    // Setting faultStatus makes onPostExecute finish the activity instead of showing the
		    // list.
		    faultStatus = true;
		    String soapFaultMessage = response_doc.getElementsByTagName("faultstring").item(0).getTextContent();
		    showAlert("Soap Error : " + soapFaultMessage);
		}
	    }
	    else
	    {
		showAlert(OrderSelectAddress.this.getString(R.string.textErrorServiceDown));
	    }
	    return "Ok";
	}

	@Override
	protected void onPostExecute (String result)
	{
	    super.onPostExecute(result);
	    // The adapter is rebuilt on each load, mapping "name" to text1 and "addressText" to text2
	    // of the row layout.
	    if (!faultStatus)
	    {
		// The swap happens only after a successful reply; failed loads leave addressListArray
		// untouched but still rebind it.
		if (loadedList != null)
		{
		    addressListArray.clear();
		    addressListArray.addAll(loadedList);
		}
		String[] from = { "name", "addressText" };
		listViewAddressAdapter = new SimpleAdapterZebra(OrderSelectAddress.this, addressListArray, R.layout.listview_detail_text, from, new int[] { R.id.text1, R.id.text2 });
		listViewOrderSelectAddress.setAdapter(listViewAddressAdapter);
		listViewAddressAdapter.notifyDataSetChanged();
	    }
	    else
	    {
		finish();
	    }
	    // Runs on both paths, so the dialog shown in onPreExecute is closed whether the list was
	    // rebound or the activity finished.
	    progressDialogDismiss();
	}
    }
}

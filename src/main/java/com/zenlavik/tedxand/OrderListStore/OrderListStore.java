/*
 * An Android screen that lists the user's store orders for a date range and status, loading them
 * from a SOAP service called GetTransactions. onCreate sets the default filter of the last seven
 * days and status 0 and starts the first fetch; picking a start date, an end date or a status
 * updates the filter fields and starts another GetTransactions task. Each task posts the request
 * on a background thread and parses the reply into order rows and status options, then swaps them
 * into the two adapter-backed lists on the UI thread. Tapping a row opens OrderDetailStore with
 * that row's tranID.
 */
package com.zenlavik.tedxand.OrderListStore;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.ProductBasket.ProductBasket;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.Soap;
import com.zenlavik.tedxand.XmlParser;

import java.text.DateFormat;
import java.text.ParseException;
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

public class OrderListStore extends Activity
{
	DatePicker datePicker;
	ProgressDialog progressDialog;
	Global global;
	ListView listViewOrderList;
	Spinner spinnerStatus;
	/**
	 * Both lists are final because the adapters keep references to them; their contents are
	 * swapped with clear and addAll, never by assigning a new list.
	 */
	final ArrayList<Map<String, String>> orderListArray = new ArrayList<Map<String, String>>();
	final ArrayList<Map<String, String>> orderStatusListArray = new ArrayList<Map<String, String>>();
	SimpleAdapter simpleAdapterOrderList;
	SimpleAdapter simpleAdapterStatus;
	/**
	 * Map from text key to localized text, filled once in onCreate and read by getFieldValue.
	 */
	HashMap<String, String> languageFields;
	/**
	 * Sent as startDate in the request, in the form yyyy-MM-ddT00:00:00.001.
	 */
	String filterStartDate;
	/**
	 * Sent as endDate in the request, in the form yyyy-MM-ddT23:59:59.999.
	 */
	String filterEndDate;
	/**
	 * Sent as StatusTypeID; starts at 0 and afterwards holds the statusTypeID of the spinner
	 * choice.
	 */
	Integer filterStatusId;
	
	TextView textViewStartDate;
	TextView textViewEndDate;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_list);

		// One dialog is shared by every fetch; progressDialogShow and progressDialogDismiss only
		// toggle it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);

		global = (Global) getApplicationContext();
		listViewOrderList = (ListView)findViewById(R.id.listViewOrderList);
		spinnerStatus = (Spinner)findViewById(R.id.spinnerStatus);

		languageFields = ((Global) getApplicationContext()).getLanguageValues(15);

		RelativeLayout layout = (RelativeLayout) findViewById(R.id.customNavLayout);
		ImageButton customNavButtonBack = (ImageButton) findViewById(R.id.customNavButtonBack);
		ImageButton customNavButtonBasket = (ImageButton) findViewById(R.id.customNavButtonBasket);
		TextView customNavTextViewBasketBadge = (TextView) findViewById(R.id.customNavButtonBasketBadge);
		RelativeLayout customNavButtonBasketLayout = (RelativeLayout) findViewById(R.id.customNavButtonBasketLayout);
		RelativeLayout customNavButtonNotificationsLayout = (RelativeLayout) findViewById(R.id.customNavButtonNotificationsLayout);
		ImageButton customNavButtonNotifications = (ImageButton) findViewById(R.id.customNavButtonNotifications);
		TextView customNavTextViewTitle = (TextView) findViewById(R.id.customNavTextViewTitle);

		customNavButtonBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		customNavButtonBasket.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getApplicationContext(), ProductBasket.class);
				startActivity(intent);
			}
		});

		customNavButtonNotifications.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{

			}
		});

		// The basket and notification areas are hidden, so the basket and notification listeners
		// above are wired up but not reachable from this screen.
		customNavTextViewTitle.setText(getFieldValue("t.TitleStoreHistory"));
		customNavButtonBasketLayout.setVisibility(View.GONE);
		customNavButtonNotificationsLayout.setVisibility(View.GONE);

		textViewStartDate = (TextView)findViewById(R.id.textViewStartDate);
		textViewStartDate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The ids passed to showDialog select which picker onCreateDialog builds: 1 for
				// the start date, 2 for the end date.
				showDialog(1);
			}
		});

		textViewEndDate = (TextView)findViewById(R.id.textViewEndDate);
		textViewEndDate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showDialog(2);
			}
		});

		// dfa formats the dd-MM-yyyy text shown to the user; dfb and dfc format the same day for
		// the request, with a fixed time at the very start or end of that day.
		DateFormat dfa = new SimpleDateFormat("dd-MM-yyyy");
		dfa.setTimeZone(TimeZone.getDefault());

		DateFormat dfb = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.001", Locale.US);
		dfb.setTimeZone(TimeZone.getDefault());

		DateFormat dfc = new SimpleDateFormat("yyyy-MM-dd'T'23:59:59.999", Locale.US);
		dfc.setTimeZone(TimeZone.getDefault());

		Calendar calenderStartDate = Calendar.getInstance();
		// The default range starts seven days before now and ends today, so the first fetch covers
		// the past week.
		calenderStartDate.add(Calendar.DAY_OF_YEAR, -7);
		Date localTimeStartDate = calenderStartDate.getTime();
		String startDateCalc = dfa.format(localTimeStartDate);

		Date localTimeEndDate = Calendar.getInstance().getTime();
		String endDateCalc = dfa.format(localTimeEndDate);

		textViewStartDate.setText(startDateCalc);
		filterStartDate = dfb.format(localTimeStartDate);
		textViewEndDate.setText(endDateCalc);
		filterEndDate = dfc.format(localTimeEndDate);

		// Status filter before the user picks anything; the spinner is empty until the first
		// successful reply fills it.
		filterStatusId = 0;

		// Each row shows tranID, the converted orderDate, status and the combined payment text in
		// text1 to text4.
		String[] from = new String[] { "tranID", "orderDate", "status", "paymentFull" };
		int[] to = new int[] { R.id.text1, R.id.text2, R.id.text3, R.id.text4 };
		int listitem = R.layout.listview_orderlist;
		simpleAdapterOrderList = new SimpleAdapter(this, orderListArray, listitem, from, to);
		listViewOrderList.setAdapter(simpleAdapterOrderList);

		listViewOrderList.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id)
			{
				// position indexes orderListArray directly because the adapter is built on that
				// same list.
				String selectedOrderID = orderListArray.get(position).get("tranID");
				Intent intent = new Intent(OrderListStore.this, OrderDetailStore.class);
				intent.putExtra("selectedTranID", selectedOrderID);
				startActivity(intent);
			}
		});

		String[] statusFrom = new String[] { "typeName" };
		int statusTo[] = new int[] { android.R.id.text1 };
		// The spinner shows typeName; the statusTypeID of the same map is what gets sent.
		simpleAdapterStatus = new SimpleAdapter(this, orderStatusListArray, android.R.layout.simple_spinner_dropdown_item, statusFrom, statusTo);
		spinnerStatus.setAdapter(simpleAdapterStatus);
		spinnerStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
			{
				// statusTypeID must be a decimal integer string, or Integer.valueOf throws.
				filterStatusId = Integer.valueOf(orderStatusListArray.get(position).get("statusTypeID"));
				new GetTransactions(OrderListStore.this).execute();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) { }
		});

		// First fetch, using the default seven-day range and status 0.
		new GetTransactions(OrderListStore.this).execute();
	}

	/**
	 * Returns the localized text for a key, or the key itself when no entry exists; for example, a
	 * missing t.PleaseWait shows the literal t.PleaseWait.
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
	 * Runs when the start-date picker is confirmed: it stores the request form and the display
	 * form of the date, then fetches again.
	 */
	private DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener()
	{
		public void onDateSet(DatePicker view, int year, int month, int day)
		{
			// DatePicker months are zero-based, hence month+1; each part below 10 gets a leading
			// zero, so month 0 and day 7 become 01 and 07.
			String dateString = (year<10? "0"+year : year) + "-" + ((month+1)<10? "0"+(month+1) : (month+1)) + "-" + (day<10? "0"+day : day);
			String dateStringA = (day<10? "0"+day : day) + "-" + ((month+1)<10? "0"+(month+1) : (month+1)) + "-" + (year<10? "0"+year : year);
			// The suffix matches the time that dfb writes in onCreate, so a picked date and the
			// default date produce the same form.
			filterStartDate = dateString + "T00:00:00.001";

			textViewStartDate.setText(dateStringA);

			new GetTransactions(OrderListStore.this).execute();

		}
	};

	/**
	 * Same as startDateListener but for the end date; the suffix ends the range at the last
	 * millisecond of the chosen day.
	 */
	private DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener()
	{
		public void onDateSet(DatePicker view, int year, int month, int day)
		{
			String dateString = (year<10? "0"+year : year) + "-" + ((month+1)<10? "0"+(month+1) : (month+1)) + "-" + (day<10? "0"+day : day);
			String dateStringA = (day<10? "0"+day :day) + "-" + ((month+1)<10? "0"+(month+1) : (month+1)) + "-" + (year<10? "0"+year : year);
			filterEndDate = dateString + "T23:59:59.999";

			textViewEndDate.setText(dateStringA);

			new GetTransactions(OrderListStore.this).execute();
		}
	};

	/**
	 * Builds the date picker for showDialog; the Activity keeps each dialog by id after it is
	 * first built, so the date text is read only the first time that picker opens.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		if(id==1)
		{
			DatePickerDialog _date;

			SimpleDateFormat curFormater = new SimpleDateFormat("dd-MM-yyyy");
			Calendar c = Calendar.getInstance();
			int year = 0;
			int month  = 0;
			int day = 0;

			try
			{
				// The picker starts at the date shown in the text view; if parsing fails, year,
				// month and day stay 0.
				Date dateObj = curFormater.parse(textViewStartDate.getText().toString());
				c.setTime(dateObj);
				year = c.get(Calendar.YEAR); //Initial year selection
				month = c.get(Calendar.MONTH); //Initial month selection
				day = c.get(Calendar.DAY_OF_MONTH); //Initial day selection
				Log.v("Dateee : ", year + ":" + month + ":" + day);
			}
			catch (ParseException ex)
			{
				Log.v("Date Ex ", ex.getMessage());
			}
			_date = new DatePickerDialog(this, startDateListener, year, month, day);
			return _date;
		}
		else if(id==2)
		{
			DatePickerDialog _date;

			SimpleDateFormat curFormater = new SimpleDateFormat("dd-MM-yyyy");
			Calendar c = Calendar.getInstance();
			int year = 0;
			int month  = 0;
			int day = 0;

			try
			{
				Date dateObj = curFormater.parse(textViewEndDate.getText().toString());
				c.setTime(dateObj);
				year = c.get(Calendar.YEAR); //Initial year selection
				month = c.get(Calendar.MONTH); //Initial month selection
				day = c.get(Calendar.DAY_OF_MONTH); //Initial day selection
				Log.v("Dateee : ", year + ":" + month + ":" + day);
			}
			catch (ParseException ex)
			{
				Log.v("Date Ex ", ex.getMessage());
			}
			_date = new DatePickerDialog(this, endDateListener, year, month, day);
			return _date;
		}

		// Any id other than 1 or 2 has no dialog.
		return null;
	}

	/**
	 * Posts to the UI thread because the method may be called from any thread; the isShowing check
	 * keeps overlapping fetches from showing the dialog twice.
	 */
	private void progressDialogShow()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (!progressDialog.isShowing())
				{
					progressDialog.setMessage(getFieldValue("t.PleaseWait"));
					progressDialog.show();
				}
			}
		});
	}

	/**
	 * The dismiss is wrapped because dismissing can throw a RuntimeException; the exception is
	 * logged and not rethrown.
	 */
	private void progressDialogDismiss()
	{
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() {
				if (progressDialog != null && progressDialog.isShowing())
				{
					try
					{
						progressDialog.dismiss();
					} catch (RuntimeException e) {
						Log.v("PD_EX", e.getMessage().toString());
					}
				}
			}
		});
	}

	/**
	 * One fetch: onPreExecute may send the user to login, doInBackground builds the request from
	 * the current filter fields and applies the reply, and onPostExecute refreshes the adapters
	 * and hides the progress dialog.
	 */
	class GetTransactions extends AsyncTask<Object, Void, String>
	{
		Context context;

		GetTransactions(Context context)
		{
			this.context = context;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// When appGoHome is true, the login screen is brought to the top of the stack, this
			// screen finishes and the task is cancelled.
			if (((Global)getApplicationContext()).appGoHome())
			{
				Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
				// SINGLE_TOP with CLEAR_TOP reuses an existing LoginActivity in the task and
				// removes the activities above it.
				logoutIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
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
			// Session values are read from the application object on every run, so each request
			// carries the current login token and language.
			String Url = ((Global)getApplicationContext()).getServiceUrl();
			String loginID = ((Global)getApplicationContext()).getLoginId();
			String appID = ((Global)getApplicationContext()).getApplicationId();
			String loginToken = ((Global)getApplicationContext()).getLoginToken();
			String appVersion = ((Global)getApplicationContext()).getVersion();
			Integer companyID = ((Global) getApplicationContext()).getCompanyIdA();
			Integer iCompanyID = ((Global) getApplicationContext()).getCompanyIdB();

			String methodName = "GetTransactions";
			String namespace = "http://tempuri.org/";
			// The SOAPAction header value is the namespace followed by the method name.
			String soapAction = namespace + methodName;
			String elementRoot = Url + "?op=" + methodName;
			String languageCode = ((Global) getApplicationContext()).getLanguageCode();

			Calendar cal = Calendar.getInstance();
			Date localTime = cal.getTime();
			// tranDateTime is the local time now, with milliseconds; Locale.US keeps the digits
			// ASCII.
			DateFormat dfa = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			dfa.setTimeZone(TimeZone.getDefault());
			String tranDateTime = dfa.format(localTime);

			// The filter fields are read here, at the moment the task runs, so a fetch reflects
			// the latest choices even if it was queued behind another.
			String Request = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
					"<soap:Envelope " +
					"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
					"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " +
					"xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"  <soap:Body>\n" +
					"    <GetTransactions xmlns=\"http://tempuri.org/\">\n" +
					"      <request>\n" +
					"        <publics>\n" +
					"          <keys>\n" +
					"            <keyIndex>1</keyIndex>\n" +
					"            <keyStr>a</keyStr>\n" +
					"            <IID>1</IID>\n" +
					"          </keys>\n" +
					"        <userID>" + loginID + "</userID>\n" +
					"        <token>" + loginToken + "</token>\n" +
					"        <version>" + appVersion + "</version>\n" +
					"        <langCode>" + languageCode + "</langCode>\n" +
					"        <companyID>" + companyID + "</companyID>\n" +
					"        <iCompanyID>" + iCompanyID + "</iCompanyID>\n" +
					"        <userType>1</userType>\n" +
					"        <tranDateTime>" + tranDateTime + "</tranDateTime>\n" +
					"        <lVersion>0</lVersion>\n" +
					"        </publics>\n" +
					"        <startDate>" + filterStartDate + "</startDate>\n" +
					"        <endDate>" + filterEndDate + "</endDate>\n" +
					"        <StatusTypeID>" + filterStatusId + "</StatusTypeID>\n" +
					"      </request>\n" +
					"    </GetTransactions>\n" +
					"  </soap:Body>\n" +
					"</soap:Envelope>";

			Soap soap = new Soap();
			String Result = soap.GetSoap(Url, soapAction, Request);

			XmlParser parser = new XmlParser();
			Log.v("Res",Result);
			// A null reply and the literal string Null are both treated as the service being down.
			if (Result != null && !Result.equals("Null"))
			{
				Document doc = parser.getDomElement(Result);
				// A reply that cannot be parsed or lacks messageID or message is shown as the
				// service being down.
				if (doc == null || doc.getElementsByTagName("messageID").item(0) == null || doc.getElementsByTagName("message").item(0) == null)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							global.showAlertDialog(OrderListStore.this, getString(R.string.textErrorServiceDown), true);
						}
					});
					return "Ok";
				}
				NodeList nodeMessageID = doc.getElementsByTagName("messageID");
				String messageID = nodeMessageID.item(0).getTextContent();

				NodeList nodeMessage = doc.getElementsByTagName("message");
				final String message = nodeMessage.item(0).getTextContent();

				// A messageID of 0 means success; any other value shows the reply's message text
				// in an alert.
				if (messageID.equals("0"))
				{
					// Both lists are replaced only on success. On an error reply the previously
					// shown rows stay in place.
					final ArrayList<Map<String, String>> newOrderList = new ArrayList<Map<String, String>>();
					final ArrayList<Map<String, String>> newStatusList = new ArrayList<Map<String, String>>();

					// Each IATrans element becomes one row; if there are none, the list is emptied
					// on success.
					NodeList nodeTrans = doc.getElementsByTagName("IATrans");
					if (nodeTrans.getLength() > 0)
					{
						for (int i = 0; i < nodeTrans.getLength(); i++)
						{
							Element _element = (Element) nodeTrans.item(i);

							String oID = parser.getValue(_element, "oID");
							String tranID = parser.getValue(_element, "tranID");
							String orderDate = parser.getValue(_element, "orderDate");
							String payment = parser.getValue(_element, "payment");
							String status = parser.getValue(_element, "status");
							String transStatusTypeId = parser.getValue(_element, "statusTypeID");
							String crCode = parser.getValue(_element, "crCode");
							String crUnicode = parser.getValue(_element, "crUnicode");

							HashMap<String, String> _location = new HashMap<String, String>();
							_location.put("oID", oID);
							_location.put("tranID", tranID);
							// The row keeps the converted date text from dateTimeConvertLocate,
							// not the raw orderDate.
							_location.put("orderDate", global.dateTimeConvertLocate(orderDate));
							_location.put("payment", payment);
							_location.put("status", status);
							_location.put("statusTypeID", transStatusTypeId);
							_location.put("crCode", crCode);
							_location.put("crUnicode", crUnicode);
							// The displayed amount is the payment followed by the currency code;
							// for example, payment 12.50 and crCode EUR give 12.50 EUR.
							_location.put("paymentFull", payment + " " + crCode);
							newOrderList.add(_location);
						}
					}

					// The status options come back with every reply, so the spinner list is
					// rebuilt on each successful fetch.
					NodeList nodeOrderStatusTypes = doc.getElementsByTagName("ITranStatusTypes");
					if (nodeOrderStatusTypes.getLength() > 0)
					{
						for (int i = 0; i < nodeOrderStatusTypes.getLength(); i++)
						{
							Element _element = (Element) nodeOrderStatusTypes.item(i);

							String statusTypeIDvalue = parser.getValue(_element, "statusTypeID");
							String typeName = parser.getValue(_element, "typeName");

							HashMap<String, String> _location = new HashMap<String, String>();
							_location.put("statusTypeID", statusTypeIDvalue);
							_location.put("typeName", typeName);
							newStatusList.add(_location);
						}
					}
					// The shared lists are changed only on the UI thread, where the adapters read
					// them, followed right away by notifyDataSetChanged.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							orderListArray.clear();
							orderListArray.addAll(newOrderList);
							orderStatusListArray.clear();
							orderStatusListArray.addAll(newStatusList);
							simpleAdapterOrderList.notifyDataSetChanged();
							simpleAdapterStatus.notifyDataSetChanged();
						}
					});
				}
				else
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							global.showAlertDialog(OrderListStore.this, message, true);
						}
					});
				}
			}
			else
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						global.showAlertDialog(OrderListStore.this, getString(R.string.textErrorServiceDown), true);
					}
				});
			}
			// The result string is the same on every path; onPostExecute does not use it.
			return "Ok";
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// Runs after every completed fetch, success or error, so the progress dialog is always
			// hidden at the end.
			simpleAdapterOrderList.notifyDataSetChanged();
			simpleAdapterStatus.notifyDataSetChanged();
			progressDialogDismiss();
		}
	}

	@Override
	public void onBackPressed()
	{
		// Back simply closes this screen.
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// The action-bar home button also closes the screen; other items go to the default
			// handling.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}

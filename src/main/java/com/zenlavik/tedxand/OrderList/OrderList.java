/*
 * Lists the user's orders for a date range and an order status, fetched from a SOAP GetOrders
 * service, and opens an order's detail screen when a row is tapped. onCreate sets the default
 * range to the last seven days and the status to 0, wires the list and the status spinner to two
 * shared backing lists, and starts a GetOrders task. Each change of start date, end date or status
 * starts another task. The task reads the filter fields, sends the request off the UI thread,
 * parses the reply into fresh lists and swaps them into the backing lists on the UI thread, with a
 * progress dialog shown while the request runs.
 */
package com.zenlavik.tedxand.OrderList;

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

public class OrderList extends Activity {
    Global global;
    HashMap<String, String> languageFields;
    ProgressDialog progressDialog;
    ListView listViewOrderList;
    SimpleAdapter simpleAdapterOrderList;
    SimpleAdapter simpleAdapterStatus;
    Spinner spinnerStatus;
    TextView textViewStartDate;
    TextView textViewEndDate;
    DatePicker datePicker;
    /**
     * Start and end of the filter in the service's yyyy-MM-ddTHH:mm:ss.SSS form. The start time is
     * fixed at 00:00:00.001 and the end time at 23:59:59.999, so whole days are covered. GetOrders
     * reads these and filterStatusId each time it builds a request.
     */
    String filterStartDate;
    String filterEndDate;
    Integer filterStatusId;

    /**
     * Backing lists of the two adapters. The adapters hold these same instances, so the lists are
     * final and changed in place rather than replaced, and they are only cleared and refilled
     * inside a runnable on the UI thread.
     */
    final ArrayList<Map<String, String>> orderListArray = new ArrayList<Map<String, String>>();
    final ArrayList<Map<String, String>> orderStatusListArray = new ArrayList<Map<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.order_list);

        // Not cancelable, so the user cannot dismiss it while a request runs;
        // progressDialogDismiss closes it from onPostExecute.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        global = (Global) getApplicationContext();

        languageFields = ((Global) getApplicationContext()).getLanguageValues(14);

        listViewOrderList  = (ListView) findViewById(R.id.listViewOrderList);
        spinnerStatus = (Spinner) findViewById(R.id.spinnerStatus);

        //get custom nav bar element
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.customNavLayout);
        ImageButton customNavButtonBack = (ImageButton) findViewById(R.id.customNavButtonBack);
        ImageButton customNavButtonBasket = (ImageButton) findViewById(R.id.customNavButtonBasket);
        TextView customNavTextViewBasketBadge = (TextView) findViewById(R.id.customNavButtonBasketBadge);
        RelativeLayout customNavButtonBasketLayout = (RelativeLayout) findViewById(R.id.customNavButtonBasketLayout);
        RelativeLayout customNavButtonNotificationsLayout = (RelativeLayout) findViewById(R.id.customNavButtonNotificationsLayout);
        ImageButton customNavButtonNotifications = (ImageButton) findViewById(R.id.customNavButtonNotifications);
        TextView customNavTextViewTitle = (TextView) findViewById(R.id.customNavTextViewTitle);

        //set custom nav bar events
        customNavButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        customNavButtonBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent basketIntent = new Intent(getApplicationContext(), ProductBasket.class);
                startActivity(basketIntent);
            }
        });
        customNavButtonNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        //set custom nav bar elements
        customNavTextViewTitle.setText(getFieldValue("t.TitleOrderHistory"));
        // Hiding these layouts keeps the basket and notifications buttons, and their listeners,
        // out of reach on this screen.
        customNavButtonBasketLayout.setVisibility(View.GONE);
        customNavButtonNotificationsLayout.setVisibility(View.GONE);

        textViewStartDate = (TextView) findViewById(R.id.textViewStartDate);
        textViewStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ids 1 and 2 select the start-date and end-date pickers in onCreateDialog.
                showDialog(1);
            }
        });
        textViewEndDate = (TextView) findViewById(R.id.textViewEndDate);
        textViewEndDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialog(2);
            }
        });
        // Three formats for the same moment: dd-MM-yyyy for the text views and for
        // onCreateDialog's parser, plus two request formats. In the request formats the quoted
        // time parts are literal text, so only the date comes from the clock.
        DateFormat datePickerFormat = new SimpleDateFormat("dd-MM-yyyy");
        datePickerFormat.setTimeZone(TimeZone.getDefault());
        DateFormat datePickerStartDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.001", Locale.US);
        datePickerStartDateFormat.setTimeZone(TimeZone.getDefault());
        DateFormat datePickerEndDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'23:59:59.999", Locale.US);
        datePickerEndDateFormat.setTimeZone(TimeZone.getDefault());

        Calendar calenderStartDate = Calendar.getInstance();
        // Default range runs from a week ago to now. The start text shows the day seven days
        // before today, and filterStartDate holds that day at 00:00:00.001.
        calenderStartDate.add(Calendar.DAY_OF_YEAR, -7);
        Date localTimeStartDate = calenderStartDate.getTime();
        String startDateCalc = datePickerFormat.format(localTimeStartDate);
        Date localTimeEndDate = Calendar.getInstance().getTime();
        String endDateCalc = datePickerFormat.format(localTimeEndDate);

        textViewStartDate.setText(startDateCalc);
        filterStartDate = datePickerStartDateFormat.format(localTimeStartDate);
        textViewEndDate.setText(endDateCalc);
        filterEndDate = datePickerEndDateFormat.format(localTimeEndDate);
        // 0 is the status sent before any spinner choice is made.
        filterStatusId = 0;

        //produce listview element from data
        String[] from={"orderID", "orderDate", "status", "paymentFull"};
        // Keys in from map in order onto text1 to text4 of listview_orderlist; paymentFull is the
        // combined amount and currency built in GetOrders.
        simpleAdapterOrderList = new SimpleAdapter(this, orderListArray, R.layout.listview_orderlist, from,
                new int[]{R.id.text1, R.id.text2, R.id.text3, R.id.text4});

        listViewOrderList.setAdapter(simpleAdapterOrderList);

        //handle listview element click event
        listViewOrderList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes orderListArray directly because the adapter shows that list
                // unchanged.
                String selectedOrderID = orderListArray.get(position).get("orderID");

                // Opens OrderDetail with the tapped row's orderID as the "selectedOrderID" extra.
                Intent intent = new Intent(OrderList.this, OrderDetail.class);
                intent.putExtra("selectedOrderID", selectedOrderID);
                startActivity(intent);
            }
        });

        //produce spinner element from data
        String[] fromStatus = {"typeName"};
        int layoutIdStatus = android.R.layout.simple_spinner_dropdown_item;
        int[] toStatus = {android.R.id.text1};

        // The spinner shows typeName; the matching statusTypeID is read back by position when an
        // entry is chosen.
        simpleAdapterStatus = new SimpleAdapter(this, orderStatusListArray, layoutIdStatus, fromStatus, toStatus);

        spinnerStatus.setAdapter(simpleAdapterStatus);

        //handle spinner element select events
        spinnerStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                // Integer.valueOf needs a numeric statusTypeID string. Every selection starts a
                // new query with the chosen status.
                filterStatusId = Integer.valueOf(orderStatusListArray.get(position).get("statusTypeID"));
                new GetOrders(OrderList.this).execute();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The first load uses the default week and status 0. It also fills the status spinner,
        // since the status types arrive in the same reply.
        new GetOrders(this).execute();
    }

    private DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Builds the request date from the picker's values, adding 1 to the month because
            // monthOfYear counts from 0 and zero-padding parts below 10. For example, month index
            // 2 and day 5 give "-03-05". displayDateString puts the same parts in dd-MM-yyyy order
            // for the text view and for later parsing in onCreateDialog.
            String dateString = (year < 10 ? "0" + year : year) + "-" + ((monthOfYear + 1) < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1)) + "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth);
            String displayDateString = (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth) + "-" + ((monthOfYear + 1) < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1)) + "-" + (year < 10 ? "0" + year : year);
            // The time suffix keeps the same whole-day start as the default set in onCreate.
            filterStartDate = dateString + "T00:00:00.001";
            textViewStartDate.setText(displayDateString);
            new GetOrders(OrderList.this).execute();
        }
    };

    private DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            String dateString = (year < 10 ? "0" + year : year) + "-" + ((monthOfYear + 1) < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1)) + "-" + (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth);
            String displayDateString = (dayOfMonth < 10 ? "0" + dayOfMonth : dayOfMonth) + "-" + ((monthOfYear + 1) < 10 ? "0" + (monthOfYear + 1) : (monthOfYear + 1)) + "-" + (year < 10 ? "0" + year : year);
            // End of day, so orders placed on the chosen end date fall inside the range.
            filterEndDate = dateString + "T23:59:59.999";
            textViewEndDate.setText(displayDateString);
            new GetOrders(OrderList.this).execute();
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        // Stays null for any id other than 1 or 2, and showDialog shows nothing when null is
        // returned.
        DatePickerDialog newDatePickerDialog = null;

        // The activity keeps managed dialogs by id, so onCreateDialog runs only the first time an
        // id is shown. The picker therefore starts from the date in the text view at that moment,
        // and later opens reuse the same dialog.
        if (id == 1) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            Calendar cal = Calendar.getInstance();
            int curStartYear = 0;
            int curStartMonth = 0;
            int curStartDay = 0;

            try {
                // If the text does not parse as dd-MM-yyyy, year, month and day stay 0 and the
                // picker is created with those values.
                Date curStartDate = sdf.parse(textViewStartDate.getText().toString());
                cal.setTime(curStartDate);

                curStartYear = cal.get(Calendar.YEAR);
                // Calendar.MONTH is already zero-based, as DatePickerDialog expects, so no
                // adjustment is made.
                curStartMonth = cal.get(Calendar.MONTH);
                curStartDay = cal.get(Calendar.DAY_OF_MONTH);

                Log.v("Dateee : ", curStartYear + ":" + curStartMonth + ":" + curStartDay);
            } catch (ParseException e) {
                Log.v("Date Ex ", e.getMessage());
            }

            newDatePickerDialog = new DatePickerDialog(this, startDateListener, curStartYear, curStartMonth, curStartDay);
        } else if (id == 2) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
            Calendar cal = Calendar.getInstance();
            int curEndYear = 0;
            int curEndMonth = 0;
            int curEndDay = 0;

            try {
                Date curEndDate = sdf.parse(textViewEndDate.getText().toString());
                cal.setTime(curEndDate);

                curEndYear = cal.get(Calendar.YEAR);
                curEndMonth = cal.get(Calendar.MONTH);
                curEndDay = cal.get(Calendar.DAY_OF_MONTH);

                Log.v("Dateee : ", curEndYear + ":" + curEndMonth + ":" + curEndDay);
            } catch (ParseException e) {
                Log.v("Date Ex ", e.getMessage());
            }

            newDatePickerDialog = new DatePickerDialog(this, endDateListener, curEndYear, curEndMonth, curEndDay);
        }

        return newDatePickerDialog;
    }

    /**
     * Returns the translated text for a key, or the key itself when languageFields has no entry.
     * For example, a missing "t.PleaseWait" shows that key as the dialog message.
     */
    private String getFieldValue(String fieldName) {
        String ret = fieldName;
        if (languageFields.get(fieldName) != null) { ret = languageFields.get(fieldName); }
        return ret;
    }

    private void progressDialogShow() {
        // Posted with runOnUiThread so it can be called from any thread; the isShowing check stops
        // an overlapping task from showing the dialog a second time.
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
                if (progressDialog != null && progressDialog.isShowing()) {
                    // Any RuntimeException from dismiss is logged and swallowed, so a failed
                    // dismiss does not end the activity.
                    try {
                        progressDialog.dismiss();
                    } catch(RuntimeException e) {
                        Log.v("PD_EX", e.getMessage().toString());
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * One request per instance. An AsyncTask can be executed only once, so every filter change
     * creates a new GetOrders.
     */
    class GetOrders extends AsyncTask<Object, Void, String> {
        Context context;

        GetOrders(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            //check for app moves to home screen
            if (((Global) getApplicationContext()).appGoHome()) {
                Intent intent = new Intent(getBaseContext(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                cancel(true);
                return;
            }

            progressDialogShow();
        }

        @Override
        protected String doInBackground(Object... params) {
            // Session values come from the application object and are placed into the request text
            // as they are.
            String serviceUrl = ((Global) getApplicationContext()).getServiceUrl();
            String userId = ((Global) getApplicationContext()).getLoginId();
            ((Global) getApplicationContext()).getApplicationId();
            String token = ((Global) getApplicationContext()).getLoginToken();
            String version = ((Global) getApplicationContext()).getVersion();
            Integer companyId = ((Global) getApplicationContext()).getCompanyIdA();
            Integer iCompanyId = ((Global) getApplicationContext()).getCompanyIdB();

            String soapMethodName = "GetOrders";
            String soapNameSpace  = "http://tempuri.org/";
            String soapAction     = soapNameSpace + soapMethodName;
            String NS_URL         = serviceUrl + "?op=" + soapMethodName;
            String languageCode = ((Global) getApplicationContext()).getLanguageCode();

            //DateFormat
            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);

            // The envelope is built by string concatenation. filterStartDate, filterEndDate and
            // filterStatusId are read here, so the request uses the values current when the
            // background work starts.
            String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <GetOrders xmlns=\"http://tempuri.org/\">\n" +
                    "      <request>\n" +
                    "        <publics>\n" +
                    "          <keys>\n" +
                    "            <keyIndex>1</keyIndex>\n" +
                    "            <keyStr>a</keyStr>\n" +
                    "            <IID>1</IID>\n" +
                    "          </keys>\n" +
                    "        <userID>" + userId + "</userID>\n" +
                    "        <token>" + token + "</token>\n" +
                    "        <version>" + version + "</version>\n" +
                    "        <langCode>" + languageCode + "</langCode>\n" +
                    "        <companyID>" + companyId + "</companyID>\n" +
                    "        <iCompanyID>" + iCompanyId + "</iCompanyID>\n" +
                    "        <userType>1</userType>\n" +
                    "        <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                    "        <lVersion>0</lVersion>\n" +
                    "        </publics>\n" +
                    "        <startDate>" + filterStartDate + "</startDate>\n" +
                    "        <endDate>" + filterEndDate + "</endDate>\n" +
                    "        <StatusTypeID>" + filterStatusId + "</StatusTypeID>\n" +
                    "      </request>\n" +
                    "    </GetOrders>\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";

            Soap soap = new Soap();
            String res = soap.GetSoap(serviceUrl, soapAction, soapRequest);
            XmlParser xmlParser = new XmlParser();

            Log.v("Res", String.valueOf(res));

            // A null reply or the text "Null" is treated as the service being unreachable.
            if (res != null && !"Null".equals(res)) {
                Document doc = xmlParser.getDomElement(res);
                // A reply that cannot be parsed or lacks messageID or message is shown as the
                // service being down.
                if (doc == null || doc.getElementsByTagName("messageID").item(0) == null || doc.getElementsByTagName("message").item(0) == null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            global.showAlertDialog(OrderList.this, getString(R.string.textErrorServiceDown), true);
                        }
                    });
                    return "Ok";
                }

                //results data
                NodeList nlResultMessageID = doc.getElementsByTagName("messageID");
                final String messageID = nlResultMessageID.item(0).getTextContent();
                NodeList nlResultMessage = doc.getElementsByTagName("message");
                final String message = nlResultMessage.item(0).getTextContent();

                // messageID "0" marks success. Any other value shows the service's message and
                // leaves the current lists as they were.
                if (messageID.equals("0")) {
                    // Rows are collected into new lists off the UI thread and only swapped into
                    // the adapter lists on the UI thread, so the views never see a half-built
                    // list.
                    final ArrayList<Map<String, String>> newOrderList = new ArrayList<Map<String, String>>();
                    final ArrayList<Map<String, String>> newStatusList = new ArrayList<Map<String, String>>();

                    NodeList nlOrderList = doc.getElementsByTagName("IAOrders");
                    // No IAOrders elements means an empty result, which still clears the shown
                    // orders in the swap below.
                    if (nlOrderList.getLength() > 0) {
                        for (int i = 0; i < nlOrderList.getLength(); i++) {
                            Element e = (Element) nlOrderList.item(i);
                            String _oID = xmlParser.getValue(e, "oID");
                            String _orderID = xmlParser.getValue(e, "orderID");
                            String _orderDate = xmlParser.getValue(e, "orderDate");
                            String _payment = xmlParser.getValue(e, "payment");
                            String _status = xmlParser.getValue(e, "status");
                            String _statusTypeID = xmlParser.getValue(e, "statusTypeID");
                            String _crCode = xmlParser.getValue(e, "crCode");
                            String _crUnicode = xmlParser.getValue(e, "crUnicode");

                            HashMap<String, String> row = new HashMap<String, String>();
                            row.put("oID", _oID);
                            row.put("orderID", _orderID);
                            // orderDate is passed through global.dateTimeConvertLocate, so the
                            // list shows that method's output instead of the raw service value.
                            row.put("orderDate", global.dateTimeConvertLocate(_orderDate));
                            row.put("payment", _payment);
                            row.put("status", _status);
                            row.put("statusTypeID", _statusTypeID);
                            row.put("crCode", _crCode);
                            row.put("crUnicode", _crUnicode);
                            // Amount and currency code for display; for example, payment "12.50"
                            // and crCode "EUR" give "12.50 EUR".
                            row.put("paymentFull", _payment + " " + _crCode);

                            newOrderList.add(row);
                        }
                    }

                    // The status list is rebuilt from each reply, so the spinner entries follow
                    // what the service returns.
                    NodeList nlOrderStatusTypes = doc.getElementsByTagName("IOrderStatusTypes");
                    if (nlOrderStatusTypes.getLength() > 0) {
                        for (int i = 0; i < nlOrderStatusTypes.getLength(); i++) {
                            Element e = (Element) nlOrderStatusTypes.item(i);
                            String __statusTypeID = xmlParser.getValue(e, "statusTypeID");
                            String __typeName = xmlParser.getValue(e, "typeName");

                            HashMap<String, String> row = new HashMap<String, String>();
                            row.put("statusTypeID", __statusTypeID);
                            row.put("typeName", __typeName);

                            newStatusList.add(row);
                        }
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // clear and addAll keep the instances the adapters hold, and the
                            // notify calls then redraw both views.
                            orderListArray.clear();
                            orderListArray.addAll(newOrderList);
                            orderStatusListArray.clear();
                            orderStatusListArray.addAll(newStatusList);
                            simpleAdapterOrderList.notifyDataSetChanged();
                            simpleAdapterStatus.notifyDataSetChanged();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            global.showAlertDialog(OrderList.this, message, true);
                        }
                    });
                }
            } else {
                // No usable reply, so a generic service-down alert is shown.
                runOnUiThread(new Runnable() {
                    public void run() {
                        global.showAlertDialog(OrderList.this, getString(R.string.textErrorServiceDown), true);
                    }
                });
            }

            // Every path returns the same string, and onPostExecute does not depend on it.
            return "Ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Runs on the UI thread after the posted swap. It repeats the refresh and closes the
            // progress dialog for every reply, including error replies.
            simpleAdapterOrderList.notifyDataSetChanged();
            simpleAdapterStatus.notifyDataSetChanged();
            progressDialogDismiss();
        }
    }
}

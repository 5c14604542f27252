/*
 * Shows the payment step of an order. It lists the payment types passed in the launching Intent,
 * builds input fields for the chosen type, checks them, and sends the order with its payment
 * inputs as a single SOAP request. The parsed JSON array `paymentTypes` is the shared state for
 * the whole flow. `makePaymentDetails` stores each created `EditText` inside that array under
 * "fieldObject", and the confirm button later reads the fields back from the same array. When the
 * Intent says no payment is needed, the order is sent straight from `onCreate` without showing the
 * choice.
 */
package com.zenlavik.tedxand.Prepaid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.ProductBasket.ProductBasket;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.Soap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrepaidS2 extends Activity{
    /**
     * Read from the Intent in `onCreate`; the SOAP request always sends a literal 0 for
     * totalPayment instead.
     */
    String totalPayment = "0";
    /**
     * Order type id from the Intent, sent as oTypeID.
     */
    Integer selectedOrderTypes = 0;
    /**
     * typeID of the chosen payment type; 0 means none is chosen yet, and the confirm button
     * rejects that.
     */
    Integer selectedPaymentTypes = 0;
    /**
     * XML fragment of IPaymentRInput elements, filled by the confirm button just before the order
     * task runs; stays empty when no payment is needed.
     */
    String paymentInputString = "";
    Boolean hasPayment = true;
    String orderInputString = "";
    /**
     * Parsed from the "paymentTypes" extra; each entry has typeName, typeID and a paymentInputs
     * array, and gains "fieldObject" entries once its fields are built.
     */
    JSONArray paymentTypes;
    ProgressDialog progressDialog;
    Global global;
    HashMap<String, String> languageFields;
    LinearLayout linearLayoutPaymentTypesList, linearLayoutPaymentDetailsMain, linearLayoutPaymentDetailsList;
    Button buttonOrderTypeChange;
    /**
     * Transaction type id, sent as typeID; defaults to 1 when the Intent lacks it.
     */
    Integer typeId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Every view lookup below depends on this layout being set first.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prepaid_s2);

        // One dialog is shared by every show and dismiss call; setCancelable(false) keeps it up
        // until `progressDialogDismiss` runs.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        global = ((Global)getApplicationContext());
        // Text lookups from this map go through `getFieldValue`, which falls back to the key
        // itself.
        languageFields = ((Global)getApplicationContext()).getLanguageValues(999);

        selectedOrderTypes = getIntent().getIntExtra("selectedOrderTypes", 0);
        totalPayment = getIntent().getStringExtra("totalPayment");
        orderInputString = getIntent().getStringExtra("orderInputString");
        hasPayment = getIntent().getBooleanExtra("hasPayment", true);
        typeId = getIntent().getIntExtra("typeId", 1);
        // With no payment required, the order is placed at once and the payment list below is
        // still built. The show call here and the one in onPreExecute yield one dialog, because
        // `progressDialogShow` skips a dialog that is already showing.
        if(!hasPayment){
            progressDialogShow();
            new placeAnOrder(PrepaidS2.this).execute();
        }

        linearLayoutPaymentTypesList = (LinearLayout)findViewById(R.id.linearLayoutPaymentTypesList);
        linearLayoutPaymentDetailsMain = (LinearLayout)findViewById(R.id.linearLayoutPaymentDetailsMain);
        linearLayoutPaymentDetailsList = (LinearLayout)findViewById(R.id.linearLayoutPaymentDetailsList);

        // CANCELED stays as the result unless a successful order or a RESULT_OK from
        // onActivityResult replaces it.
        setResult(RESULT_CANCELED);

        // On a parse failure the error is logged and `paymentTypes` stays null, so the loop below
        // then fails on `length()`.
        try {
            paymentTypes = new JSONArray(getIntent().getStringExtra("paymentTypes"));
        } catch (JSONException ex){
            Log.e("JSON Exception", ex.getMessage());
        }

        // Density converts dp to pixels, e.g. 40 dp at density 2.0 gives 80 px rows.
        float paddingDime = getResources().getDisplayMetrics().density;

        try {
            for (int j = 0; j < paymentTypes.length(); j++) {
                JSONObject paymentTypeDetail = paymentTypes.getJSONObject(j);
                TextView tv = new TextView(this);
                tv.setText(paymentTypeDetail.getString("typeName"));
                tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(40*paddingDime)));
                tv.setGravity(Gravity.CENTER_VERTICAL);
                // The view id equals the index in `paymentTypes`; `selectPaymentTypes` relies on
                // this to find the matching JSON entry.
                tv.setId(j);
                linearLayoutPaymentTypesList.addView(tv);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        selectPaymentTypes(view.getId());
                    }
                });
                // A 1 dp grey separator is added between rows only, so n types get n-1 separators.
                int nextIndex = j+1;
                if(nextIndex < paymentTypes.length()){
                    FrameLayout frameLayout = new FrameLayout(this);
                    frameLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(1*paddingDime)));
                    frameLayout.setBackgroundColor(Color.parseColor("#DDDDDD"));
                    // The 10000 offset keeps separator ids apart from row ids 0..n-1, so
                    // `selectPaymentTypes` treats separators as non-matching and hides them.
                    frameLayout.setId(j+10000);
                    linearLayoutPaymentTypesList.addView(frameLayout);
                }
            }
        } catch (JSONException e) {
            Log.v("JSON Exception", e.getMessage());
        }

        RelativeLayout customNavLayout  =(RelativeLayout)findViewById(R.id.customNavLayout);        
        ImageButton customNavButtonBack = (ImageButton)findViewById(R.id.customNavButtonBack);
        ImageButton customNavButtonBasket = (ImageButton)findViewById(R.id.customNavButtonBasket);
        TextView customNavButtonBasketBadge = (TextView)findViewById(R.id.customNavButtonBasketBadge);
        RelativeLayout customNavButtonBasketLayout = (RelativeLayout)findViewById(R.id.customNavButtonBasketLayout);
        RelativeLayout customNavButtonNotificationsLayout = (RelativeLayout)findViewById(R.id.customNavButtonNotificationsLayout);
        ImageButton customNavButtonNotifications = (ImageButton)findViewById(R.id.customNavButtonNotifications);
        TextView customNavTextViewTitle = (TextView)findViewById(R.id.customNavTextViewTitle);

        customNavButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();            
            }
        });

        customNavButtonBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getApplicationContext(), ProductBasket.class);
                startActivity(myIntent);
            }
        });
        customNavButtonNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // Falls back to showing the key "t.TitlePayment" when the language map has no entry for
        // it.
        customNavTextViewTitle.setText(getFieldValue("t.TitlePayment"));
        customNavButtonBasketLayout.setVisibility(View.GONE);
        customNavButtonNotificationsLayout.setVisibility(View.GONE);



        buttonOrderTypeChange = (Button)findViewById(R.id.buttonOrderTypeChange);

        buttonOrderTypeChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the details panel and shows every type row and separator again;
                // `selectedPaymentTypes` keeps its value until another type is tapped.
                resetPaymentTypes();
            }
        });

        // Builds the payment input XML from the fields of the chosen type and starts the order
        // only when every field has a value; otherwise it gathers one line per problem into a
        // single alert.
        Button buttonConfirmOrder = (Button)findViewById(R.id.buttonConfirmOrder);
        buttonConfirmOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Boolean r = true;
                String paymentInput = "";
                String m = getString(R.string.xPleaseCheck)+"\n";
                // 0 is the "nothing chosen" value, so a type whose typeID is 0 or less counts as
                // no selection.
                if(selectedPaymentTypes > 0){
                    try {
                        for (int j = 0; j < paymentTypes.length(); j++) {
                            JSONObject orderTypeDetail = paymentTypes.getJSONObject(j);
                            // typeID is read through `toString()`, so it works whether the JSON
                            // holds a number or a numeric string.
                            Integer orderTypeId = Integer.valueOf(orderTypeDetail.get("typeID").toString());
                            if (orderTypeId.equals(selectedPaymentTypes)) {                                
                                
                                JSONArray paymentInputs = orderTypeDetail.getJSONArray("paymentInputs");
                                for(int i = 0; i < paymentInputs.length(); i++){   
                                    JSONObject paymentInputDetail = paymentInputs.getJSONObject(i);
                                    Integer inputTypeID = paymentInputDetail.getInt("inputTypeID");
                                    // Only inputs of types 1, 2, 3 and 7 got an `EditText` in
                                    // `makePaymentDetails`; other inputs have no fieldObject and
                                    // are skipped, so they are neither required nor sent.
                                    Object v = paymentInputDetail.opt("fieldObject");
                                    if(!(v instanceof EditText)){
                                        continue;
                                    }
                                    EditText e = (EditText) v;
                                    // An empty field marks the form as failed and adds "* name"
                                    // plus the required text to the message, while later fields
                                    // are still checked, so every missing field is listed.
                                    if(!e.getText().toString().equals("")){
                                        String tmpValue = e.getText().toString();
                                        // The picker writes type 7 values as "MM - YYYY"; removing
                                        // " - " sends, e.g., "03 - 2030" as "032030".
                                        if(inputTypeID == 7){
                                            tmpValue = tmpValue.replace(" - ", "");
                                        }
                                        // The value is HTML-encoded so characters such as < or &
                                        // do not break the surrounding XML; pitID is inserted as
                                        // given.
                                        paymentInput = paymentInput+"<IPaymentRInput>\n" +
                                                "<pitID>"+paymentInputDetail.getString("pitID")+"</pitID>\n" +
                                                "<value>"+TextUtils.htmlEncode(tmpValue)+"</value>\n" +
                                                "</IPaymentRInput>\n";
                                    } else {
                                        r = false;
                                        m = m+"* "+paymentInputDetail.getString("name")+" "+getString(R.string.xIsRequired)+"\n";
                                    }
                                }
                            }
                        }
                    } catch (JSONException e){
                        Log.e("JSON Exception", e.getMessage());
                    }   
                } else {
                    r = false;
                    m = m+"* "+getString(R.string.xNoSelectionPayment);
                }

                // The fragment is stored in the field because the task's doInBackground reads it
                // from the activity, not from parameters.
                if(r){
                    paymentInputString = paymentInput;
                    new placeAnOrder(PrepaidS2.this).execute();
                } else {
                    global.showAlertDialog(PrepaidS2.this, m, false);
                }
            }
        });
    }

    /**
     * Returns the translated text for a key, or the key itself when the map has no entry, e.g.
     * "t.PleaseWait" with no translation shows as "t.PleaseWait".
     */
    private String getFieldValue(String id){
        String r = id;
        if(languageFields.get(id) != null)
            r = languageFields.get(id);
        return r;
    }

    /**
     * Called with the tapped row's id, which is its index in `paymentTypes`. The tapped row stays
     * visible and becomes the selection, and every other child, separators included, is hidden.
     */
    private void selectPaymentTypes(int id){        
        for(int i = 0; i < linearLayoutPaymentTypesList.getChildCount(); i++){
            View v = linearLayoutPaymentTypesList.getChildAt(i);
            if(v.getId() == id) {
                try {
                    // The view id serves as the array index here, so ids must stay equal to JSON
                    // positions. After the id is stored, the details panel is rebuilt for it.
                    selectedPaymentTypes = Integer.valueOf(paymentTypes.getJSONObject(v.getId()).get("typeID").toString());
                    makePaymentDetails();
                } catch (JSONException ex) {
                    Log.e("JSON Exception", ex.getMessage().toString());
                }
            } else {
                v.setVisibility(View.GONE);
            }
        }        
    }

    /**
     * Shows the whole type list again so the user can switch type; the inputs already built are
     * only hidden, and tapping another type rebuilds them.
     */
    private void resetPaymentTypes(){
        linearLayoutPaymentDetailsMain.setVisibility(View.GONE);
        for(int i = 0; i < linearLayoutPaymentTypesList.getChildCount(); i++){
            View v = linearLayoutPaymentTypesList.getChildAt(i);
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the detail fields for `selectedPaymentTypes`. Each created `EditText` is put into
     * its JSON input object under "fieldObject" so the confirm button can read it back. Earlier
     * views are removed first, so repeated selections do not stack fields.
     */
    private void makePaymentDetails(){
        float paddingDime = getResources().getDisplayMetrics().density;
        // The old views are dropped, but the "fieldObject" entries of a type selected before stay
        // in its JSON and are replaced when that type is built again.
        linearLayoutPaymentDetailsList.removeAllViews();
        try {
            for (int j = 0; j < paymentTypes.length(); j++) {
                JSONObject orderTypeDetail = paymentTypes.getJSONObject(j);
                Integer orderTypeId = Integer.valueOf(orderTypeDetail.get("typeID").toString());
                if (orderTypeId.equals(selectedPaymentTypes)) {
                    JSONArray paymentInputs = orderTypeDetail.getJSONArray("paymentInputs");
                    Log.v("Payment Inputs", paymentInputs.toString());
                    for(int i = 0; i < paymentInputs.length(); i++){

                        JSONObject paymentInputDetail = paymentInputs.getJSONObject(i);
                        final Integer inputTypeID = paymentInputDetail.getInt("inputTypeID");
                        // Only these four input types get a field: 1 uses the default keyboard, 2
                        // is numeric, 3 capitalises words, and 7 opens the month/year picker.
                        if(inputTypeID == 1 || inputTypeID == 2 || inputTypeID == 3 || inputTypeID == 7) {
                            final EditText inputField = new EditText(this);
                            inputField.setHint(paymentInputDetail.getString("name"));
                            inputField.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (40 * paddingDime)));
                            inputField.setGravity(Gravity.CENTER_VERTICAL);
                            inputField.setSingleLine(true);
                            inputField.setId(j);
                            // `JSONObject` accepts a non-JSON object here; it is kept in memory
                            // only and read back with `opt` at confirm time.
                            paymentInputDetail.put("fieldObject", inputField);
                            paymentInputDetail.put("fieldValue", "");

                            if(inputTypeID == 2){
                                inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
                            } else if(inputTypeID == 3){
                                inputField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                            } else if (inputTypeID == 7){
                                // Expiry date is chosen from a month/year picker instead of the keyboard
                                inputField.setClickable(true);
                                // TYPE_NULL stops the soft keyboard from opening, so the value
                                // comes only from the picker.
                                inputField.setInputType(InputType.TYPE_NULL);
                                inputField.setOnTouchListener(new View.OnTouchListener() {
                                    @Override
                                    public boolean onTouch(View v, MotionEvent event) {
                                        if (event.getAction() == MotionEvent.ACTION_UP) {
                                            makeMonthYearAlert(inputField);
                                        }
                                        // Returning false lets the EditText still handle the touch
                                        // normally, for example to take focus.
                                        return false;
                                    }
                                });
                            }

                            linearLayoutPaymentDetailsList.addView(inputField);
                        }
                        // A separator follows every input except the last, including inputs of
                        // other types that got no field, so two separators can end up next to each
                        // other.
                        int nextIndex = i+1;
                        if (nextIndex < paymentInputs.length()) {
                            FrameLayout frameLayout = new FrameLayout(this);
                            frameLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (1 * paddingDime)));
                            frameLayout.setBackgroundColor(Color.parseColor("#DDDDDD"));
                            linearLayoutPaymentDetailsList.addView(frameLayout);
                        }
                    }
                    // A type with no inputs shows one placeholder row, and confirming it sends an
                    // empty paymentInputs element.
                    if(paymentInputs.length() <= 0){
                        TextView tv = new TextView(this);
                        tv.setText("Seçim Yok");
                        tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (40 * paddingDime)));
                        tv.setGravity(Gravity.CENTER_VERTICAL);
                        linearLayoutPaymentDetailsList.addView(tv);                        
                    }
                }
            }
        } catch (JSONException ex) {
            Log.e("JSON Exception", ex.getMessage().toString());
        }
        linearLayoutPaymentDetailsMain.setVisibility(View.VISIBLE);
    }

    /**
     * Opens a dialog with month and year spinners and writes the choice into the given field as
     * "MM - YYYY". The soft keyboard is hidden first so it does not cover the dialog.
     */
    private void makeMonthYearAlert(final EditText senderEditText){
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(this.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        AlertDialog.Builder monthAndYearPicker = new AlertDialog.Builder(this);
        monthAndYearPicker.setTitle("Select Last Year");
        // Index 0 is a placeholder and months 1..12 sit at their own index, so the spinner
        // position equals the month number.
        String[] listMonth = new String[13];
        listMonth[0] = "*** Month ***";
        for(int i=1; i<=12; i++){
            listMonth[i] = Integer.toString(i);
        }
        Calendar calendar = Calendar.getInstance();
        int iYear = calendar.get(Calendar.YEAR);

        // A placeholder plus 20 years, from the current year through the current year + 19.
        String[] listYear = new String[21];
        listYear[0] = "*** Year ***";
        int listYearIndex = 0;
        for(int i=iYear; i<=(iYear+19); i++){
            listYearIndex = listYearIndex + 1;
            listYear[listYearIndex] = Integer.toString(i);
        }

        final LinearLayout pickerLayout = new LinearLayout(this);
        pickerLayout.setOrientation(LinearLayout.HORIZONTAL);
        final Spinner monthSpinner = new Spinner(this);
        ArrayAdapter<String> monthAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, listMonth);
        monthSpinner.setAdapter(monthAdapter);
        final Spinner yearSpinner = new Spinner(this);
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, listYear);
        yearSpinner.setAdapter(yearAdapter);

        pickerLayout.addView(monthSpinner);
        pickerLayout.addView(yearSpinner);
        monthAndYearPicker.setView(pickerLayout);
        monthAndYearPicker.setPositiveButton(getString(R.string.textDone), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Position 0 in either spinner is the placeholder, so both spinners must be moved
                // off it.
                if(monthSpinner.getSelectedItemPosition() > 0 && yearSpinner.getSelectedItemPosition() > 0){
                    String textValue = "";
                    // Positions 1..9 get a leading zero, e.g. 3 becomes "03", while 10..12 stay as
                    // they are, so the month is always two digits.
                    textValue = textValue + (monthSpinner.getSelectedItemPosition() < 10 ? "0"+monthSpinner.getSelectedItem().toString() : monthSpinner.getSelectedItem().toString());
                    textValue = textValue + " - ";
                    textValue = textValue + yearSpinner.getSelectedItem().toString();
                    senderEditText.setText(textValue);
                    dialog.dismiss();
                } else {
                    global.showAlertDialog(PrepaidS2.this, "Ay ve yıl seçin ", false);
                }
            }
        });
        monthAndYearPicker.setNegativeButton(getString(R.string.textCancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        monthAndYearPicker.show();
    }

    /**
     * Posted to the UI thread so it can be called from any thread; the isShowing check stops a
     * second show while one is already visible.
     */
    private void progressDialogShow(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(progressDialog.isShowing() == false) {
                    progressDialog.setMessage(getFieldValue("t.PleaseWait"));
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * Also posted to the UI thread; the null and isShowing checks plus the caught RuntimeException
     * keep a dismiss from crashing when the window is already gone.
     */
    private void progressDialogDismiss(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    try{
                        progressDialog.dismiss();
                    } catch (RuntimeException e){
                        Log.v("PD_EX", e.getMessage().toString());
                    }
                }
            }
        });

    }

    /**
     * The Up/Home item finishes this activity like the back button; all other items go to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean r = false;
        switch (item.getItemId())
        {

        // Respond to the action bar's Up/Home button
        case android.R.id.home:
        	finish();
            r = true;
            break;
        default:
            r = super.onOptionsItemSelected(item);
            break;
        }
        return r;
    }

	/**
	 * A RESULT_OK for request code 1 is passed up to this activity's caller and then closes this
	 * screen; other codes and results are ignored.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {

            if(resultCode == RESULT_OK){
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }
    /**
     * Sends the order and payment as a single DoTransactionPayments SOAP call. The request is
     * built in the background from activity fields and the `Global` session values. The JSON
     * reply's returnCode is then shown as an alert on the UI thread.
     */
    class placeAnOrder extends AsyncTask<Object, Void, String> {
        String responseJson;
        Context context;

        placeAnOrder(Context c) {
            context = c;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // When this check is true, the login screen is opened and this activity finishes. The
            // task is cancelled, so the request does not run.
            if (((Global) getApplicationContext()).appGoHome()) {
                Intent myIntent = new Intent(getBaseContext(), LoginActivity.class);
                myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(myIntent);
                finish();
                cancel(true);
                return;

            }
            progressDialogShow();
        }

        @SuppressWarnings("deprecation")
        @Override
        protected String doInBackground(Object... params) {
            // The ".asmx" to "Json.asmx" swap sends the call to the endpoint whose reply
            // `onPostExecute` parses as JSON.
            String serviceUrl = global.getServiceUrl();

            serviceUrl = serviceUrl.replace(".asmx", "Json.asmx");

            String userId = global.getLoginId();
            global.getApplicationId();
            String token = global.getLoginToken();
            String version = global.getVersion();
            Integer userTypeId = global.getUserTypeId();
            Integer companyId = global.getCompanyIdA();
            Integer iCompanyId = global.getCompanyIdB();
            Integer mCompanyId = global.getCompanyId();



            String soapMethodName = "DoTransactionPayments";
            String soapNameSpace = "http://tempuri.org/";
            String soapAction = soapNameSpace + soapMethodName;

            String languageCode = ((Global)getApplicationContext()).getLanguageCode();

            // Local time is formatted as yyyy-MM-dd'T'HH:mm:ss.SSS with Locale.US, so the digits
            // stay ASCII whatever the device language.
            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String localTime = date.format(currentLocalTime);
            Log.v("Order Input", orderInputString);
            // Session values, order inputs and the payment fragment are inserted without escaping.
            // orderInputString and paymentInputString are already XML fragments, so they are
            // nested as child elements.
            String xml = new StringBuilder()
                    .append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n")
                    .append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n")
                    .append("  <soap:Body>\n")
                    .append("    <DoTransactionPayments xmlns=\"http://tempuri.org/\">\n")
                    .append("       <request>\n")
                    .append("        <typeID>"+typeId+"</typeID>\n")
                    .append("        <totalPayment>0</totalPayment>\n")
                    .append("        <publics>\n")
                    .append("          <keys>\n")
                    .append("            <keyIndex>1</keyIndex>\n")
                    .append("            <keyStr>a</keyStr>\n")
                    .append("            <IID>1</IID>\n")
                    .append("          </keys>\n")
                    .append("          <userID>"+userId+"</userID>\n")
                    .append("          <token>"+token+"</token>\n")
                    .append("          <version>"+version+"</version>\n")
                    .append("          <langCode>"+languageCode+"</langCode>\n")
                    .append("          <companyID>"+companyId+"</companyID>\n")
                    .append("          <iCompanyID>"+iCompanyId+"</iCompanyID>\n")
                    .append("          <userType>"+userTypeId+"</userType>\n")
                    .append("          <tranDateTime>"+localTime+"</tranDateTime>\n")
                    .append("          <lVersion>0</lVersion>\n")
                    .append("        </publics>\n")
                    .append("       <oCompanyID>"+mCompanyId+"</oCompanyID>\n")
                    .append("       <oTypeID>"+selectedOrderTypes+"</oTypeID>\n")
                    .append("       <orderInputs>"+orderInputString+"</orderInputs>\n")
                    .append("       <pTypeID>"+selectedPaymentTypes+"</pTypeID>\n")
                    .append("       <paymentInputs>"+paymentInputString+"</paymentInputs>\n")
                    .append("       </request>\n")
                    .append("    </DoTransactionPayments>\n")
                    .append("  </soap:Body>\n")
                    .append("</soap:Envelope>").toString();

            Soap soap = new Soap();

            // The raw reply is kept in a field for onPostExecute; the "Ok" return value is not
            // used there.
            responseJson = soap.GetSoap(serviceUrl, soapAction, xml);
            Log.v("Res", responseJson);
            return "Ok";
        }

        /**
         * Runs on the UI thread after the request: it closes the progress dialog, then turns
         * returnCode.messageID and message into an alert.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialogDismiss();
            try {
                // A reply that is not JSON or lacks returnCode lands in the catch, where it is
                // only logged and no alert is shown.
                JSONObject json = new JSONObject(responseJson);
                JSONObject returnCode = json.getJSONObject("returnCode");

                final Integer returnCodeInt = Integer.valueOf(returnCode.getString("messageID").toString());
                final String message = returnCode.getString("message");
                // messageID 0 is success: RESULT_OK is set for the caller and the alert is shown
                // with true; any other id shows the server message with false and leaves the
                // result as CANCELED.
                if(returnCodeInt == 0){
                    runOnUiThread(new Runnable(){
                        public void run(){
                            setResult(Activity.RESULT_OK);
                            global.showAlertDialog(context, message, true);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable(){
                        public void run(){
                            global.showAlertDialog(context, message, false);
                        }
                    });
                }

            } catch (JSONException e) {
                Log.d("JSONException", e.getMessage());
            }
        }

    }

}

/*
 * Runs the cart confirmation step of checkout. On start, cartConfirmation sends the basket from
 * the Intent (products, coupons, prepaid amounts) to the CartConfirmation SOAP operation. It
 * parses the JSON reply into orderTypes, paymentTypes, claimFields and currency, then builds a
 * tappable row group for each order type. Tapping a group calls selectOrderTypes, which hides the
 * other groups and has makeOrderDetails build one widget per order input. Each widget is stored
 * back into its JSON input object under "fieldObject", and the Proceed handler reads those
 * widgets, validates them, joins them into XML fragments and starts OrderConfirmS2 for a result. A
 * card-number field groups digits as they are typed and asks GetPaymentInstallmentsByCardNo for
 * installment data, whose reply refreshes payment spinners through changeFieldData.
 */
package com.zenlavik.tedxand.OrderConfirm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlavik.tedxand.CutCopyPasteEditText;
import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.ProductBasket.ProductBasket;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.Soap;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result stays RESULT_CANCELED unless OrderConfirmS2 returns RESULT_OK, in which case
 * onActivityResult passes OK back to the caller and finishes.
 */
public class OrderConfirm extends Activity {

    /**
     * Application object cast from getApplicationContext. It supplies the session check, the
     * service settings and the delivery and invoice address maps that makeOrderDetails prefers
     * over the server default.
     */
    Global global;
    ProgressDialog progressDialog;
    /**
     * Basket lists received through the Intent. They are read by cartConfirmation to build the
     * request and handed on unchanged to OrderConfirmS2 and OrderContract.
     */
    ArrayList<Map<String, String>> productListArray, promotionListArray, companyListArray,
            prepaidListArray;
    /**
     * Localised labels for screen 31, read only through getFieldValue so a missing key falls back
     * to the key text itself.
     */
    HashMap<String, String> languageFields;
    /**
     * The order types list holds three views per type plus separators, the details main layout
     * wraps the input area, and the details list is rebuilt by makeOrderDetails on each selection.
     */
    LinearLayout linearLayoutOrderTypesList, linearLayoutOrderDetailsMain,
            linearLayoutOrderDetailsList;
    /**
     * Reset button. Its click calls resetOrderTypes so the user can choose another order type.
     */
    Button buttonPaymentTypeChange;
    /**
     * One map per order type is appended in cartConfirmation.onPostExecute, with keys text, html
     * and format. generateAgreement reads only entry 0, and the whole list is forwarded to
     * OrderConfirmS2.
     */
    ArrayList<Map<String, String>> agreement = new ArrayList<Map<String, String>>();

    /**
     * Replaced in onCreate by the Intent extra. getStringExtra yields null when the caller did not
     * supply it, and the value is sent as-is in both SOAP requests.
     */
    String totalPayment = "0";
    /**
     * selectedOrderTypes holds the server typeID of the chosen type, with 0 meaning none chosen.
     * selectedOrderTypeId holds the index of that type in orderTypes, which is also the view id of
     * its rows. typeId is the cart type from the Intent; a value of 9 makes cartConfirmation send
     * cartID 0.
     */
    Integer selectedOrderTypes = 0, selectedOrderTypeId = 0, typeId = 1;
    /**
     * Forwarded as the autoPilotMode element and to OrderConfirmS2. It is never null after
     * onCreate.
     */
    String autoPilot = "0";
    /**
     * Both arrays are set only when a CartConfirmation reply has messageID 0. Before that they are
     * null.
     */
    JSONArray orderTypes, paymentTypes;
    /**
     * claimFields is expected to carry "address" and, optionally, "branches" for makeOrderDetails.
     * currency supplies "crCode" for the totals shown beside each order type.
     */
    JSONObject claimFields, currency;
    /**
     * Assigned only by generateAgreement, which runs once for each order type in a successful
     * reply. selectOrderTypes and the Proceed handler dereference it.
     */
    CheckBox checkBoxAgreement;

    /**
     * XML fragments built by the last Proceed click. The contract screen receives whatever value
     * it holds at tap time, which is empty before the first Proceed.
     */
    String orderInputsString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_confirm);

        // The dialog is shared by both AsyncTasks through progressDialogShow and
        // progressDialogDismiss. It cannot be cancelled by the user, so it stays up until a task
        // dismisses it.
        progressDialog = new ProgressDialog(OrderConfirm.this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        global = (Global) getApplicationContext();
        // getLanguageValues(31) is read once here. All later lookups in getFieldValue use this
        // map.
        languageFields = ((Global) getApplicationContext()).getLanguageValues(31);

        /*Basket Datas from Intent*/
        productListArray = (ArrayList<Map<String, String>>) getIntent().getSerializableExtra("product");
        // The casts are unchecked. doInBackground iterates the product, promotion and prepaid
        // lists without null checks, so those extras must be supplied.
        companyListArray = (ArrayList<Map<String, String>>) getIntent().getSerializableExtra("company");
        prepaidListArray = (ArrayList<Map<String, String>>) getIntent().getSerializableExtra("prepaid");
        promotionListArray = (ArrayList<Map<String, String>>) getIntent().getSerializableExtra("promotion");

        totalPayment = getIntent().getStringExtra("totalPayment");
        // Defaults to 1 when the caller sends no typeId.
        typeId = getIntent().getIntExtra("typeId", 1);
        autoPilot = getIntent().getStringExtra("autoPilot");
        if (autoPilot == null) { autoPilot = "0"; }
        if (autoPilot == null) { autoPilot = "0"; }

        linearLayoutOrderTypesList = (LinearLayout) findViewById(R.id.linearLayoutOrderTypesList);
        linearLayoutOrderDetailsMain = (LinearLayout) findViewById(R.id.linearLayoutOrderDetailsMain);
        linearLayoutOrderDetailsList = (LinearLayout) findViewById(R.id.linearLayoutOrderDetailsList);

        // Set before anything else, so leaving by Back, the toolbar or finish reports a cancel
        // unless step two later succeeds.
        setResult(Activity.RESULT_CANCELED); //Activity Return

        /*Reset Order Types and Details Onclick */
        buttonPaymentTypeChange = (Button) findViewById(R.id.buttonPaymentTypeChange);
        buttonPaymentTypeChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetOrderTypes();
            }
        });

        // makeOrderDetails shows these maps instead of the server address whenever they are
        // non-empty. Clearing them here makes a fresh screen start from claimFields until an
        // address is picked through the change button.
        global.getBsaDelivery().clear();
        global.getBsaInvoice().clear();

        /**
         * Custom ActionBar Layout
         */
        RelativeLayout customNavLayout = (RelativeLayout) findViewById(R.id.customNavLayout);
        ImageButton customNavButtonBack = (ImageButton) findViewById(R.id.customNavButtonBack);
        ImageButton customNavButtonBasket = (ImageButton) findViewById(R.id.customNavButtonBasket);
        TextView customNavButtonBasketBadge = (TextView) findViewById(R.id.customNavButtonBasketBadge);
        RelativeLayout customNavButtonBasketLayout = (RelativeLayout) findViewById(R.id.customNavButtonBasketLayout);
        RelativeLayout customNavButtonNotificationsLayout = (RelativeLayout) findViewById(R.id.customNavButtonNotificationsLayout);
        ImageButton customNavButtonNotifications = (ImageButton) findViewById(R.id.customNavButtonNotifications);
        TextView customNavTextViewTitle = (TextView) findViewById(R.id.customNavTextViewTitle);

        //Back
        customNavButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing here leaves the result as RESULT_CANCELED.
                finish();
            }
        });
        //Basket
        customNavButtonBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ProductBasket.class);
                startActivity(intent);
            }
        });
        //Notifications
        customNavButtonNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        customNavTextViewTitle.setText(getFieldValue("t.TitleCartConfirmation"));
        // Basket and notification buttons are hidden on this screen, so their listeners above are
        // not reachable from it.
        customNavButtonBasketLayout.setVisibility(View.GONE);
        customNavButtonNotificationsLayout.setVisibility(View.GONE);

        // The order-type list, the agreement and the auto-selection of a single type are all built
        // later, in this task's onPostExecute.
        new cartConfirmation(OrderConfirm.this).execute();

        /*Pay Layout*/
        Button buttonNextStep = (Button) findViewById(R.id.buttonNextStep);
        // Validates the inputs of the selected order type and, when every check passes, opens
        // OrderConfirmS2 with request code 1. Otherwise it shows every failed field in one alert.
        buttonNextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared first so repeated clicks rebuild the fragments instead of appending to
                // the previous attempt.
                orderInputsString = "";
                // Each failed check appends a "* name" line to this text. nextStep becomes false
                // on any failure but the loop keeps going, so the alert lists every problem at
                // once.
                String orderError = getFieldValue("m.PlsCheckTheseFields") + "\n";
                boolean nextStep = true, hasPayment = false, hasAgreement = false;

                if (selectedOrderTypes.intValue() <= 0) {
                    nextStep = false;
                    orderError += "* " + getString(R.string.xNoSelectionOrder) + "\n";
                }

                try {
                    // Only the order type whose typeID equals selectedOrderTypes is examined. Its
                    // inputs hold the widgets stored by makeOrderDetails under "fieldObject".
                    for (int d = 0; d < orderTypes.length(); d++) {
                        JSONObject orderTypeDetail = orderTypes.getJSONObject(d);
                        Integer typeID = orderTypeDetail.getInt("typeID");
                        if (typeID.equals(selectedOrderTypes)) {
                            hasPayment = orderTypeDetail.getBoolean("hasPayment");
                            hasAgreement =  orderTypeDetail.getBoolean("hasAgreement");
                            JSONArray orderInputs = orderTypeDetail.getJSONArray("orderInputs");
                            for (int o = 0; o < orderInputs.length(); o++) {
                                JSONObject orderInputDetail = orderInputs.getJSONObject(o);
                                Integer claimID = orderInputDetail.getInt("claimID");
                                Integer inputTypeID = orderInputDetail.getInt("inputTypeID");
                                String oitID = orderInputDetail.getString("oitID");
                                Integer textMinLength = orderInputDetail.getInt("min");
                                Integer textMaxLength = orderInputDetail.getInt("max");
                                Boolean mandatory = orderInputDetail.getBoolean("mandatory");
                                // claimID 0 is a free-form field. Its row is appended even when
                                // validation fails, because nextStep alone decides whether the
                                // string is used.
                                if (claimID.intValue() == 0) {
                                    Object fieldObject = orderInputDetail.get("fieldObject");
                                    EditText editText = (EditText) fieldObject;
                                    String fieldValueA = editText.getText().toString();
                                    // Numeric fields are sent without spaces. For example "4543
                                    // 1234" becomes "45431234", and that stripped text is what
                                    // checkFormElement measures.
                                    if (inputTypeID.intValue() == 2) { fieldValueA = fieldValueA.replace(" ", ""); }
                                    // Month-year fields hold "MM - YYYY" as written by
                                    // makeMonthYearAlert. Removing the " - " leaves six
                                    // characters, such as the month 05 directly followed by the
                                    // year.
                                    if (inputTypeID.intValue() == 7) { fieldValueA = fieldValueA.replace(" - ", ""); }
                                    // The typed value is HTML-encoded so characters such as < or &
                                    // cannot break the XML row.
                                    String newRow = "<IOrderRInput>\n"
                                            + "<oitID>"+ oitID +"</oitID>\n"
                                            + "<claimID>"+ Integer.toString(claimID) +"</claimID>\n"
                                            + "<value>"+ TextUtils.htmlEncode(fieldValueA) +"</value>\n"
                                            + "</IOrderRInput>\n";
                                    orderInputsString += newRow;
                                    // The empty check uses the raw text but the length check uses
                                    // the stripped value. A card typed as "4543 1234" counts as 8
                                    // characters against min and max, not 9.
                                    if (mandatory && editText.getText().toString().equals("")) {
                                        orderError += "* " + orderInputDetail.getString("name") + "\n";
                                        nextStep = false;
                                    } else if (!checkFormElement(fieldValueA, textMinLength, textMaxLength)) {
                                        orderError += "* " + orderInputDetail.getString("name") + " : en az " + textMinLength + ", en fazla " + textMaxLength + " olabilir" + "\n";
                                        nextStep = false;
                                    }
                                } else if (claimID.intValue() == 1) {
                                    Object fieldObject = orderInputDetail.get("fieldObject");
                                    EditText editText = (EditText) fieldObject;
                                    if (!editText.getText().toString().equals("")) {
                                        String newRow = "<IOrderRInput>\n"
                                                + "<oitID>"+ oitID +"</oitID>\n"
                                                + "<claimID>"+ Integer.toString(claimID) +"</claimID>\n"
                                                + "<value>"+ TextUtils.htmlEncode(editText.getText().toString()) +"</value>\n"
                                                + "</IOrderRInput>\n";
                                        orderInputsString += newRow;
                                        if (!checkFormElement(editText.getText().toString(), textMinLength, textMaxLength)) {
                                            orderError += "* " + orderInputDetail.getString("name") + " : en az " + textMinLength + ", en fazla " + textMaxLength + " olabilir" + "\n";
                                            nextStep = false;
                                        }
                                    } else {
                                        orderError += "* " + orderInputDetail.getString("name") + "\n";
                                        nextStep = false;
                                    }
                                } else if (claimID.intValue() == 2 || claimID.intValue() == 4) {
                                    String fieldValue = orderInputDetail.getString("fieldValue");
                                    String newRow = "<IOrderRInput>\n"
                                            + "<oitID>"+ oitID +"</oitID>\n"
                                            + "<claimID>"+ Integer.toString(claimID) +"</claimID>\n"
                                            + "<value>"+ fieldValue +"</value>\n"
                                            + "</IOrderRInput>\n";
                                    orderInputsString += newRow;
                                    if (mandatory && Integer.valueOf(fieldValue) <= 0) {
                                        orderError += "* " + orderInputDetail.getString("name") + "\n";
                                        nextStep = false;
                                    }
                                    Log.v("AAAA :", claimID + " :::: " + mandatory + " :::: " + fieldValue);
                                } else if (claimID.intValue() == 3) {
                                    Object fieldObject = orderInputDetail.get("fieldObject");
                                    Spinner spinner =  (Spinner) fieldObject;
                                    // The selected item is the SimpleAdapter row map; its
                                    // companyID is read from it directly.
                                    String companyID = ((Map<String, String>) spinner.getSelectedItem()).get("companyID");
                                    // The placeholder row added by makeOrderDetails has companyID
                                    // "0", so leaving the spinner on it counts as no choice. A
                                    // branch is always required.
                                    if (!companyID.toString().equals("0")) {
                                        String newRow = "<IOrderRInput>\n"
                                                + "<oitID>"+ oitID +"</oitID>\n"
                                                + "<claimID>"+ Integer.toString(claimID) +"</claimID>\n"
                                                + "<value>"+ companyID +"</value>\n"
                                                + "</IOrderRInput>\n";
                                        orderInputsString += newRow;
                                    } else {
                                        orderError += "* " + orderInputDetail.getString("name") + "\n";
                                        nextStep = false;
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.e("JSON Exception", e.getMessage());
                    nextStep = false;
                }

                // The agreement box is required only for order types without payment that have an
                // agreement. Paying types pass the checkbox state on to OrderConfirmS2 instead.
                if (!hasPayment && hasAgreement && !checkBoxAgreement.isChecked()) {
                    orderError += "*  Agreement "+ getString(R.string.xIsRequired) +"\n";
                    nextStep = false;
                }

                if (nextStep) {
                    // Request code 1 tells onActivityResult to pass a successful result back to
                    // this screen's caller.
                    Intent intent = new Intent(getApplicationContext(), OrderConfirmS2.class);
                    intent.putExtra("product", productListArray);
                    intent.putExtra("prepaid", prepaidListArray);
                    intent.putExtra("promotion", promotionListArray);
                    intent.putExtra("company", companyListArray);
                    intent.putExtra("agreement", agreement);
                    intent.putExtra("totalPayment", totalPayment);
                    // paymentTypes is passed as JSON text, since an Intent extra cannot hold a
                    // JSONArray.
                    intent.putExtra("paymentTypes", paymentTypes.toString());
                    intent.putExtra("selectedOrderTypes", selectedOrderTypes);
                    intent.putExtra("orderInputString", orderInputsString);
                    intent.putExtra("hasPayment", hasPayment);
                    intent.putExtra("typeId", typeId);
                    intent.putExtra("autoPilot", autoPilot);
                    intent.putExtra("agreementChecked", checkBoxAgreement.isChecked());
                    startActivityForResult(intent, 1);
                } else {
                    // The third argument is passed as false.
                    global.showAlertDialog(OrderConfirm.this, orderError, false);
                }

            }
        });

        TextView orderTypeLabel = (TextView) findViewById(R.id.textViewOrderType);
        TextView orderDetailLabel = (TextView) findViewById(R.id.textViewOrderDetail);
        Button paymentTypeChangeButton = (Button) findViewById(R.id.buttonPaymentTypeChange);

        orderTypeLabel.setText(getFieldValue("t.OrderTypes"));
        orderDetailLabel.setText(getFieldValue("t.OrderDetails"));
        paymentTypeChangeButton.setText(getFieldValue("b.Change"));
        buttonNextStep.setText(getFieldValue("b.Proceed"));
    }

    /**
     * Looks up a localised label in languageFields and falls back to the key itself. For example,
     * a missing "b.Proceed" displays the literal text "b.Proceed".
     */
    private String getFieldValue(String fieldName) {
        String ret = fieldName;

        if (languageFields.get(fieldName) != null) {
            ret = languageFields.get(fieldName);
        }

        return ret;
    }

    /*AlertDialog | Ay,Yıl*/
    private void makeMonthYearAlert(final EditText senderEditText) {
        // The keyboard is closed first so it does not cover the dialog opened from a touched
        // field.
        View view = this.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        AlertDialog.Builder monthAndYearPicker = new AlertDialog.Builder(this);
        // Index 0 holds the prompt and indexes 1 to 12 hold months "1" to "12". m and k advance
        // together in the loop, so listMonth[k] is "k".
        String[] listMonth = new String[13];
        listMonth[0] = getFieldValue("t.SelectMonth");
        for (int m = 1, k = m; k <= 12; k++) {
            listMonth[m] = Integer.toString(k);
            m++;
        }
        Calendar calendar = Calendar.getInstance();
        int currentYear = calendar.get(Calendar.YEAR);
        // Index 0 holds the prompt, and indexes 1 to 20 hold the current year followed by the next
        // 19 years. If the current year is Y, listYear[1] is Y and listYear[20] is Y+19.
        String[] listYear = new String[21];

        listYear[0] = getFieldValue("t.SelectYear");
        for (int y = 0, k = currentYear; k <= currentYear+19; k++) {
            y++;
            listYear[y] = Integer.toString(k);
        }

        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        final Spinner monthSpinner = new Spinner(this);
        ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listMonth);
        monthSpinner.setAdapter(monthAdapter);

        final Spinner yearSpinner = new Spinner(this);
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, listYear);
        yearSpinner.setAdapter(yearAdapter);

        linearLayout.addView(monthSpinner);
        linearLayout.addView(yearSpinner);
        monthAndYearPicker.setView(linearLayout);

        monthAndYearPicker.setPositiveButton(getString(R.string.textDone), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Position 0 on either spinner is the prompt, so both a real month and a real year
                // must be chosen.
                if (monthSpinner.getSelectedItemPosition() > 0 && yearSpinner.getSelectedItemPosition() > 0 ) {
                    // The spinner position equals the month number. Position 5 yields "05", and
                    // position 11 stays "11" because only positions below 10 get the leading zero.
                    String value = (monthSpinner.getSelectedItemPosition() < 10 ? "0" + monthSpinner.getSelectedItem().toString() : monthSpinner.getSelectedItem().toString()) + " - " + yearSpinner.getSelectedItem().toString();
                    senderEditText.setText(value);
                    dialog.dismiss();
                } else {
                    // Shows a fixed non-localised message and keeps the dialog's choices for
                    // another try.
                    global.showAlertDialog(OrderConfirm.this, "Ay ve yıl seçin ", false);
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

    /*Input Text Control*/
    private Boolean checkFormElement(String text, int min, int max) {
        Boolean ret = false;

        int textLength = text.length();
        if (textLength >= min && textLength <= max) {
            ret = true;
        }

        return ret;
    }

    /**
     * Inserts font tags into plain agreement text so Html.fromHtml can colour the given character
     * ranges. The result keeps every original character in its order.
     */
    private String formatAgreementString(String text, String format) {
        String ret = text;
        // There is one slot per character boundary, which is why the array has length + 1. Slot i
        // holds the tags emitted before character i, and the last slot holds tags emitted after
        // the final character.
        String[] tags = new String[text.length() + 1];
        Arrays.fill(tags, "");
        // The format is a "|"-separated list of "start,length,hexColor" entries. For example,
        // "10,5,FF0000" colours text[10..15). An entry without its colour is skipped.
        String[] formatA = format.split("\\|");
        for (int k=0; k<formatA.length; k++) {
            String[] formatB = formatA[k].split(",");
            if (formatB.length >= 3 && formatB[0] != null && formatB[1] != null) {
                // Offsets are parsed with Integer.valueOf, so each entry must hold plain integers
                // for start and length. The colour is copied into the tag unchecked.
                int start = Integer.valueOf(formatB[0]);
                int end = Integer.valueOf(formatB[0]) + Integer.valueOf(formatB[1]);
                String textA = text.substring(start, end);
                // The font tags go at the given offsets, so only that range is coloured.
                tags[start] = tags[start] + "<font color='#"+ formatB[2] +"'>";
                // Closing tags are prepended while opening tags are appended. If one range ends
                // where another starts, say "0,5,…" and "5,3,…", slot 5 reads "</font><font …>"
                // and closes the first range before opening the second.
                tags[end] = "</font>" + tags[end];
            }
        }
        StringBuilder sb = new StringBuilder();
        // Runs to text.length() inclusive so tags stored in the final slot are written after the
        // last character.
        for (int j=0; j<=text.length(); j++) {
            sb.append(tags[j]);
            if (j < text.length()) sb.append(text.charAt(j));
        }
        ret = sb.toString();
        return ret;
    }

    /**
     * Binds the agreement checkbox and shows the first agreement entry as coloured text. Tapping
     * the text opens OrderContract for the selected order type.
     */
    private void generateAgreement() {
        checkBoxAgreement = (CheckBox) findViewById(R.id.checkBoxAgreement);
        TextView textViewAgreement = (TextView) findViewById(R.id.textViewAgreeemnt);
        // Only entry 0 is displayed, so the caller must have added at least one agreement map
        // first.
        textViewAgreement.setText(Html.fromHtml(formatAgreementString(agreement.get(0).get("text"), agreement.get(0).get("format"))));
        textViewAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the contract also ticks the checkbox, so reading it counts as
                // acceptance.
                if (!checkBoxAgreement.isChecked()) {
                    checkBoxAgreement.setChecked(true);
                }
                Intent intent = new Intent(getApplicationContext(), OrderContract.class);
                intent.putExtra("viewType", "loadService");
                intent.putExtra("selectedOrderTypeId", selectedOrderTypes);
                // Payment type 0 is passed because this step has no payment selection.
                // orderInputsString is whatever the last Proceed click built.
                intent.putExtra("selectedPaymentTypeId", 0);
                intent.putExtra("orderInputString", orderInputsString);
                intent.putExtra("product", productListArray);
                intent.putExtra("prepaid", prepaidListArray);
                intent.putExtra("promotion", promotionListArray);
                intent.putExtra("company", companyListArray);
                intent.putExtra("totalPayment", totalPayment);
                startActivity(intent);
            }
        });
    }

    /*Select First Order Type*/
    private void selectOrderTypes(int OrderTypeId) {
        Boolean hasAgreement = false;
        // Every new selection clears the agreement tick, so it must be given again for the newly
        // chosen type.
        checkBoxAgreement.setChecked(false);
        selectedOrderTypeId = OrderTypeId;
        for (int i=0; i < linearLayoutOrderTypesList.getChildCount(); i++) {
            View child = linearLayoutOrderTypesList.getChildAt(i);
            if (child.getId() == OrderTypeId) {
                try {
                    // The view id is used directly as the array index, which holds because
                    // onPostExecute gave each type's rows the id i.
                    JSONObject orderTypeDetail = orderTypes.getJSONObject(child.getId());
                    selectedOrderTypes = Integer.valueOf(orderTypeDetail.get("typeID").toString());
                    hasAgreement = orderTypeDetail.getBoolean("hasAgreement");
                    // This runs once for each of the three matching rows. makeOrderDetails empties
                    // the detail list first, so the final layout is the same as after a single
                    // call.
                    makeOrderDetails();
                } catch (JSONException e) {
                    Log.e("JSON Exception", e.getMessage().toString());
                }
            } else {
                child.setVisibility(View.GONE);
            }
        }

        FrameLayout frameLayoutContract = (FrameLayout) findViewById(R.id.frameLayoutContract);
        // The contract area is shown only when the chosen type has an agreement. hasAgreement
        // stays false if no child matched.
        if (hasAgreement) {
            frameLayoutContract.setVisibility(View.VISIBLE);
        } else {
            frameLayoutContract.setVisibility(View.GONE);
        }
    }

    /*Reset Order Types and Details Key*/
    private void resetOrderTypes() {
        linearLayoutOrderDetailsMain.setVisibility(View.GONE);
        for (int i=0; i < linearLayoutOrderTypesList.getChildCount(); i++) {
            View child = linearLayoutOrderTypesList.getChildAt(i);
            child.setVisibility(View.VISIBLE);
        }
    }

    /*Make Order Type*/
    private void makeOrderDetails() {
        // Sizes below are in dp times density. At density 2.0, 40 dp becomes 80 pixels and a 1 dp
        // separator becomes 2 pixels.
        final float den =  getResources().getDisplayMetrics().density;

        // Cleared first so repeated calls, such as the three per selection or the rebuild after
        // choosing an address, do not stack widgets.
        linearLayoutOrderDetailsList.removeAllViews();

        try {
            for (int i=0; i < orderTypes.length(); i++) {
                final JSONObject orderTypeDetail = orderTypes.getJSONObject(i);
                if (Integer.valueOf(orderTypeDetail.get("typeID").toString()).equals(selectedOrderTypes)) {
                    JSONArray orderInputs = orderTypeDetail.getJSONArray("orderInputs");
                    for (int o = 0; o < orderInputs.length(); o++) {
                        final JSONObject orderInputDetail = orderInputs.getJSONObject(o);
                        final Integer claimID = orderInputDetail.getInt("claimID");
                        final Integer inputTypeID = orderInputDetail.getInt("inputTypeID");
                        final String format = orderInputDetail.getString("format");
                        // Text inputs are created only for inputTypeIDs 1, 2, 3 and 7. Any other
                        // type under claimID 0 gets no widget and no "fieldObject".
                        if (claimID.intValue() == 0) {
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (40 * den));
                            layoutParams.setMargins(0, (int) (5 * den), 0, (int) (5 * den));
                            if (inputTypeID.intValue() == 1 ||
                                    inputTypeID.intValue() == 2 ||
                                    inputTypeID.intValue() == 3 ||
                                    inputTypeID.intValue() == 7) {
                                final Integer charMaxLength = orderInputDetail.getInt("max");
                                final CutCopyPasteEditText editText = new CutCopyPasteEditText(this);
                                editText.setHint(orderInputDetail.getString("name"));
                                editText.setLayoutParams(layoutParams);
                                editText.setGravity(Gravity.CENTER_VERTICAL);
                                editText.setSingleLine(true);
                                // The id is the order type's index i, not the input index, so
                                // several fields of one type share an id.
                                editText.setId(i);
                                editText.setBackground(getResources().getDrawable(R.drawable.edittext_format_new));
                                orderInputDetail.put("fieldObject", editText);
                                orderInputDetail.put("fieldValue", "");
                                // The length filter applies only to typed inputs. Type 7 is filled
                                // by the dialog, and a "credit" format replaces this filter
                                // further down.
                                if (inputTypeID.intValue() == 1 || inputTypeID.intValue() == 2 || inputTypeID.intValue() == 3) {
                                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(charMaxLength)});
                                }

                                if (inputTypeID.intValue() == 2) {
                                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                                } else if (inputTypeID.intValue() == 3) {
                                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                                } else if (inputTypeID.intValue() == 7) {
                                    editText.setClickable(true);
                                    // TYPE_NULL keeps the keyboard closed. The touch listener
                                    // returns false so the EditText still handles the touch
                                    // normally after the dialog is opened on release.
                                    editText.setInputType(InputType.TYPE_NULL);
                                    editText.setOnTouchListener(new View.OnTouchListener(){
                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                                makeMonthYearAlert(editText);
                                            }
                                            return false;
                                        }
                                    });
                                }

                                if (format.equals("credit")) {
                                    // Room for the separating spaces between groups of four digits
                                    Integer creditMaxLength = charMaxLength + ((charMaxLength/4)-1);
                                    // A phone keypad gives digits while still accepting the spaces
                                    // that CreditCardNumberFormatter inserts.
                                    editText.setInputType(InputType.TYPE_CLASS_PHONE);
                                    editText.addTextChangedListener(new CreditCardNumberFormatter());
                                    // With a max of 16 the filter allows 16 + (16/4 - 1) = 19
                                    // characters, which fits four groups of four digits and three
                                    // spaces.
                                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(creditMaxLength)});
                                    editText.setOnCutCopyPasteListener(new CutCopyPasteEditText.OnCutCopyPasteListener() {
                                        @Override
                                        public void onCut() {
                                        }

                                        @Override
                                        public void onCopy() {
                                        }

                                        @Override
                                        public void onPaste() {
                                            // On paste the spaces are removed and only the first
                                            // six digits are sent as the card BIN.
                                            String pastedNumber = editText.getText().toString().replace(" ", "");
                                            // Math.min keeps substring valid for short pastes.
                                            // Pasting "4543 12" sends "454312", and pasting "4543"
                                            // sends "4543".
                                            new GetPaymentInstallmentsByCardNo(OrderConfirm.this,pastedNumber.substring(0, Math.min(6, pastedNumber.length()))).execute();
                                        }
                                    });
                                }

                                linearLayoutOrderDetailsList.addView(editText);
                            }
                        } else if (claimID.intValue() == 1) {
                            // A plain EditText with no length filter or input type. Its limits are
                            // checked only when Proceed is clicked.
                            final EditText editText = new EditText(this);
                            editText.setHint(orderInputDetail.getString("name"));
                            editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (40 * den)));
                            editText.setGravity(Gravity.CENTER_VERTICAL);
                            editText.setSingleLine(true);
                            editText.setId(i);
                            orderInputDetail.put("fieldObject", editText);
                            orderInputDetail.put("fieldValue", "");
                            linearLayoutOrderDetailsList.addView(editText);
                        } else if (claimID.intValue() == 2 || claimID.intValue() == 4) { // Delivery=2 Invoice=4
                            // Address claims show a label, a change button and the current address
                            // text. The button opens OrderSelectAddress with request code 50,
                            // passing the claimID so the picker knows which address is being
                            // changed.
                            RelativeLayout addressLayout = new RelativeLayout(this);
                            addressLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            TextView labelView = new TextView(this);
                            labelView.setText(orderInputDetail.getString("name"));
                            labelView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) (30 * den)));
                            labelView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                            Button changeButton = new Button(this);
                            changeButton.setLayoutParams(new RelativeLayout.LayoutParams((int) (80 * den), (int) (30 * den)));
                            changeButton.setText(getFieldValue("b.Change"));
                            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) changeButton.getLayoutParams();
                            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            changeButton.setLayoutParams(params);
                            changeButton.setBackground(getResources().getDrawable(R.color.buttonBackgroundColor));
                            changeButton.setTextColor(getResources().getColor(R.color.buttonTextColor));
                            changeButton.setTextSize(10);
                            changeButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(OrderConfirm.this, OrderSelectAddress.class);
                                    intent.putExtra("claimID", claimID);
                                    startActivityForResult(intent, 50);
                                }
                            });
                            addressLayout.addView(labelView);
                            addressLayout.addView(changeButton);
                            linearLayoutOrderDetailsList.addView(addressLayout);
                            JSONObject address = new JSONObject();
                            // When claimFields has no usable "address", a placeholder with uaID 0
                            // and a prompt text is used. A mandatory address then fails on Proceed
                            // until one is picked.
                            try {
                                address = claimFields.getJSONObject("address");
                            } catch (JSONException e) {
                                Log.e("JSON Exception", e.getMessage().toString());
                                address.put("uaID", 0);
                                address.put("name", "");
                                address.put("address", getString(R.string.textPleaseSelectAddress));
                                address.put("districtName", "");
                                address.put("cityName", "");
                            }

                            String addressString = "";
                            String uaID = address.getString("uaID");

                            // A non-empty global delivery map (claim 2) or invoice map (claim 4)
                            // wins over the server address and supplies the uaID sent on Proceed.
                            if (claimID.intValue() == 2) {
                                if (global.getBsaDelivery().size() > 0) {
                                    // The global map is copied into a local HashMap before its
                                    // fields are read.
                                    HashMap<String, String> deliveryAddress = new HashMap<String, String>();
                                    deliveryAddress.putAll(global.getBsaDelivery());
                                    addressString = deliveryAddress.get("name") + "\n" +
                                            deliveryAddress.get("address") + "\n" +
                                            deliveryAddress.get("districtName") + " - " +
                                            deliveryAddress.get("cityName");
                                    uaID = deliveryAddress.get("uaID");
                                } else {
                                    addressString = address.getString("name") + "\n" +
                                            address.getString("address") + "\n" +
                                            address.getString("districtName") + " - " +
                                            address.getString("cityName");
                                }
                            } else if (claimID.intValue() == 4) {
                                if (global.getBsaInvoice().size() > 0) {
                                    HashMap<String, String> invoiceAddress = new HashMap<String, String>();
                                    invoiceAddress.putAll(global.getBsaInvoice());
                                    addressString = invoiceAddress.get("name") + "\n" +
                                            invoiceAddress.get("address") + "\n" +
                                            invoiceAddress.get("districtName") + " - " +
                                            invoiceAddress.get("cityName");
                                    uaID = invoiceAddress.get("uaID");
                                } else {
                                    addressString = address.getString("name") + "\n" +
                                            address.getString("address") + "\n" +
                                            address.getString("districtName") + " - " +
                                            address.getString("cityName");
                                }
                            }

                            TextView addressText = new TextView(this);
                            addressText.setText(addressString);
                            addressText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                            addressText.setGravity(Gravity.CENTER_VERTICAL);
                            addressText.setTextSize(11);
                            addressText.setMaxLines(4);
                            linearLayoutOrderDetailsList.addView(addressText);

                            // With org.json, putting null removes the "fieldObject" key. Address
                            // inputs therefore keep only "fieldValue", the uaID that the Proceed
                            // handler sends.
                            orderInputDetail.put("fieldObject", null);
                            orderInputDetail.put("fieldValue", uaID);
                        } else if (claimID.intValue() == 3) {
                            // Branch choices start with a placeholder whose companyID "0" the
                            // Proceed handler treats as no choice.
                            ArrayList<Map<String, String>> branchListArray = new ArrayList<Map<String, String>>();

                            HashMap<String, String> defaultRow = new HashMap<String, String>();
                            defaultRow.put("rcCode", "0");
                            // Branch names are shown wrapped in double quotes.
                            defaultRow.put("branchName", "\"*** Seçiniz ***\"");
                            defaultRow.put("companyID", "0");
                            branchListArray.add(defaultRow);

                            try {
                                // A missing "branches" leaves only the placeholder row.
                                if (claimFields.optJSONArray("branches") != null) {
                                    JSONArray branchList = claimFields.getJSONArray("branches");
                                    for (int b = 0; b < branchList.length(); b++) {
                                        JSONObject branchDetail = branchList.getJSONObject(b);
                                        HashMap<String, String> branchRow = new HashMap<String, String>();
                                        branchRow.put("rcCode", branchDetail.getString("rcCode"));
                                        // The name is shown wrapped in quotes, as on the default
                                        // row.
                                        branchRow.put("branchName", "\"" + branchDetail.getString("branchName") + "\"");
                                        branchRow.put("companyID", branchDetail.getString("companyID"));
                                        branchListArray.add(branchRow);
                                    }
                                }
                            } catch (JSONException e) {
                                Log.e("JSON Exception", e.getMessage().toString());
                            }

                            final Spinner spinner = new Spinner(this);
                            spinner.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (40 * den)));
                            spinner.setGravity(Gravity.CENTER_VERTICAL);
                            // The SimpleAdapter shows branchName, and the spinner's selected item
                            // is the row map itself. That is how Proceed reads companyID from it.
                            String[] from = {"branchName"};
                            int[] to = {android.R.id.text1};
                            SimpleAdapter adapter = new SimpleAdapter(this, branchListArray,
                                    android.R.layout.simple_spinner_dropdown_item,
                                    from,
                                    to);
                            spinner.setAdapter(adapter);
                            orderInputDetail.put("fieldObject", spinner);
                            orderInputDetail.put("fieldValue", "");
                            linearLayoutOrderDetailsList.addView(spinner);
                        }
                        // Add Seperate
                        if (o + 1 < orderInputs.length()) {
                            FrameLayout separator = new FrameLayout(this);
                            separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (1 * den)));
                            separator.setBackgroundColor(Color.parseColor("#DDDDDD"));
                            linearLayoutOrderDetailsList.addView(separator);
                        }
                        Log.v("Inp :", claimID.toString() + " // " + inputTypeID.toString());
                    }
                    /* Boş Kontrolü */
                    if (orderInputs.length() <= 0) {
                        TextView emptyView = new TextView(this);
                        emptyView.setText("Seçim Yok");
                        emptyView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (40 * den)));
                        emptyView.setGravity(Gravity.CENTER_VERTICAL);
                        linearLayoutOrderDetailsList.addView(emptyView);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("JSON Exception", e.getMessage().toString());
        }
        // Shown even when a JSON error stopped the build part-way, so a partial list may appear.
        linearLayoutOrderDetailsMain.setVisibility(View.VISIBLE);
    }

    private void makeDateTimePicker(final EditText senderEditText) {
        final Dialog dateTimePicker = new Dialog(OrderConfirm.this);
        dateTimePicker.setContentView(R.layout.datetime_picker);
        dateTimePicker.setTitle("Custom Dialog");
        dateTimePicker.show();

    }

    /*Selectbox Change*/
    private void changeFieldData(Integer inputTypeID, Integer pitID, ArrayList<Map<String, String>> newData, JSONArray newDataJson) {
        for (int i=0; i < orderTypes.length(); i++) {
            try {
                final JSONObject orderTypeDetail = orderTypes.getJSONObject(i);
                if (Integer.valueOf(orderTypeDetail.get("typeID").toString()).equals(selectedOrderTypes)) {
                    JSONArray paymentInputs = orderTypeDetail.getJSONArray("paymentInputs");
                    for (int p = 0; p < paymentInputs.length(); p++) {
                        JSONObject paymentInputDetail = paymentInputs.getJSONObject(p);
                        Integer paymentInputTypeID = paymentInputDetail.getInt("inputTypeID");
                        Integer paymentPitID = paymentInputDetail.getInt("pitID");
                        if (inputTypeID.equals(paymentInputTypeID) && pitID.equals(paymentPitID)) {
                            Object fieldObject = paymentInputDetail.get("fieldObject");
                            paymentInputDetail.put("claimData", newDataJson);
                            // The stored "fieldObject" of a matched payment input is cast to
                            // Spinner here.
                            Spinner spinner = (Spinner) fieldObject;
                            String[] from = {"name"};
                            int[] to = {android.R.id.text1};
                            SimpleAdapter adapter = new SimpleAdapter(this, newData,
                                    android.R.layout.simple_spinner_dropdown_item,
                                    from,
                                    to);
                            spinner.setAdapter(adapter);
                            // The adapter has just been set, so the spinner already shows newData.
                            // An empty list leaves the spinner with no rows.
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } catch (JSONException e) {
                Log.v("JSONException", e.getMessage().toString());
            }
        }
    }

    /*Credit Card Check Number Format*/
    private class CreditCardNumberFormatter implements TextWatcher {
        private static final char space = ' ';

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Remove spacing char
            if (s.length() > 0 && (s.length() % 5) == 0) {
                final char c = s.charAt(s.length() - 1);
                if (space == c) {
                    s.delete(s.length() - 1, s.length());
                }
            }
            // Insert char where needed.
            if (s.length() > 0 && (s.length() % 5) == 0) {
                char c = s.charAt(s.length() - 1);
                // Only if its a digit where there should be a space we insert a space
                if (Character.isDigit(c) && TextUtils.split(s.toString(), String.valueOf(space)).length <= 3) {
                    s.insert(s.length() - 1, String.valueOf(space));
                }
            }
            // A length of 7 means four digits, a space and two digits, such as "4543 12". The six
            // digits are sent as the card BIN. This fires each time the text reaches length 7,
            // including while deleting.
            if (s.length() == 7) {
                String creditCardBinNumber = s.toString().replace(" ", "");
                new GetPaymentInstallmentsByCardNo(OrderConfirm.this,creditCardBinNumber).execute();
            }
        }
    }

    /**
     * Builds a spinner row with keys ID and name. changeFieldData's adapter displays the "name"
     * key.
     */
    private HashMap<String, String> claimDataFormat(String ID, String name) {
        HashMap<String, String> ret = new HashMap<String, String>();
        ret.put("ID", ID);
        ret.put("name", name);
        return ret;
    }

    /**
     * Progress Start View Method
     */
    private void progressDialogShow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing()) {
                    progressDialog.setMessage(getFieldValue("t.PleaseWait"));
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * Progress Dismiss
     */
    private void progressDialogDismiss() {
        // Posted to the UI thread. Any RuntimeException thrown by dismiss is logged and otherwise
        // ignored.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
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
     * Action Bar Backpress
     */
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        } else if (requestCode == 50 && resultCode == RESULT_OK) {
            resetOrderTypes();
            // resetOrderTypes first makes every row visible, so selectOrderTypes can hide all but
            // the previous choice again.
            selectOrderTypes(selectedOrderTypeId);
        }
    }

    /**
     * Async Operation
     * 1 - Summary - Cart Confirm Method
     */
    class cartConfirmation extends AsyncTask<Object, Void, String> {

        Context context;
        String responseJson;

        cartConfirmation(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            /**
             * Session Check
             */
            if (((Global) getApplicationContext()).appGoHome()) {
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
        protected String doInBackground(Object... params) {

            String serviceUrl = global.getServiceUrl();
            // The JSON variant of the service is used. A URL ending in "Service.asmx" becomes
            // "ServiceJson.asmx".
            serviceUrl = serviceUrl.replace(".asmx", "Json.asmx");
            String userId = global.getLoginId();
            String applicationId = global.getApplicationId();
            String token = global.getLoginToken();
            String version = global.getVersion();
            Integer companyId = global.getCompanyIdA();
            Integer iCompanyId = global.getCompanyIdB();
            String soapMethodName = "CartConfirmation";
            String soapNameSpace = "http://tempuri.org/";
            String soapAction = soapNameSpace + soapMethodName;
            String soapAddress = serviceUrl + "?op=" + soapMethodName;
            String languageCode = ((Global) getApplicationContext()).getLanguageCode();

            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            // Local time with milliseconds and a literal T, formatted with US digits so the
            // timestamp does not depend on the device language.
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);

            String productString = "";
            // One ICartProducts element per basket row, each with a fixed stateCode of 1. Values
            // are inserted without XML encoding.
            for (int i = 0; i < productListArray.size(); i++) {
                String productRow = "<ICartProducts>\n"
                        + "<productID>" + productListArray.get(i).get("productID") + "</productID>\n"
                        + "<cartProductID>" + productListArray.get(i).get("cartProductID") + "</cartProductID>\n"
                        + "<count>" + productListArray.get(i).get("count") + "</count>\n"
                        + "<stateCode>1</stateCode>\n"
                        + "</ICartProducts>\n";
                productString += productRow;
            }

            String couponString = "";
            // Promotion rows take their companyID from the cartCompanyID key, while prepaid rows
            // use companyID and uPrepaid.
            for (int c = 0; c < promotionListArray.size(); c++) {
                String couponRow = "<ICartCoupons>\n"
                        + "<companyID>" + promotionListArray.get(c).get("cartCompanyID") + "</companyID>\n"
                        + "<redemptionID>" + promotionListArray.get(c).get("redemptionID") + "</redemptionID>\n"
                        + "</ICartCoupons>\n";
                couponString += couponRow;
            }

            String prepaidString = "";
            for (int p = 0; p < prepaidListArray.size(); p++) {
                String prepaidRow = "<ICartPrepaid>\n"
                        + "<companyID>" + prepaidListArray.get(p).get("companyID") + "</companyID>\n"
                        + "<prepaid>" + prepaidListArray.get(p).get("uPrepaid") + "</prepaid>\n"
                        + "</ICartPrepaid>\n";
                prepaidString += prepaidRow;
            }

            int serverBasketId = global.getServerBasketId();
            // Type 9 carts are sent with cartID 0 instead of the stored server basket id.
            if (typeId.intValue() == 9) {
               serverBasketId = 0;
            }

            // Fixed SOAP envelope. The publics block repeats the session fields, and the request
            // then carries the cart id, type, total and the three lists built above.
            String cartSoapRequestData = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
                    + "  <soap:Body>\n"
                    + "    <" + soapMethodName + " xmlns=\"" + soapNameSpace + "\">\n"
                    + "       <request>\n"
                    + "       <autoPilotMode>" + autoPilot + "</autoPilotMode>\n"
                    + "        <publics>\n"
                    + "          <keys>\n"
                    + "            <keyIndex>1</keyIndex>\n"
                    + "            <keyStr>a</keyStr>\n"
                    + "            <IID>1</IID>\n"
                    + "          </keys>\n"
                    + "          <appID>" + applicationId + "</appID>\n"
                    + "          <userID>" + userId + "</userID>\n"
                    + "          <token>" + token + "</token>\n"
                    + "          <version>" + version + "</version>\n"
                    + "          <langCode>" + languageCode + "</langCode>\n"
                    + "          <companyID>" + companyId + "</companyID>\n"
                    + "          <iCompanyID>" + iCompanyId + "</iCompanyID>\n"
                    + "          <tranDateTime>" + currentDateTime + "</tranDateTime>\n"
                    + "        </publics>\n"
                    + "        <cartID>" + serverBasketId + "</cartID>\n"
                    + "        <typeID>" + typeId + "</typeID>\n"
                    + "        <totalPayment>" + totalPayment + "</totalPayment>\n"
                    + "        <products>" + productString + "</products>\n"
                    + "        <coupons>" + couponString + "</coupons>\n"
                    + "        <prepaid>" + prepaidString + "</prepaid>\n"
                    + "       </request>\n"
                    + "    </" + soapMethodName + ">\n"
                    + "  </soap:Body>\n"
                    + "</soap:Envelope>";

            Soap soap = new Soap();
            // The raw reply is kept in a field and parsed in onPostExecute on the UI thread. The
            // returned "Ok" is not examined.
            responseJson = soap.GetSoap(serviceUrl, soapAction, cartSoapRequestData);
            Log.v("Res", responseJson);
            return "Ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialogDismiss();
            try {
                JSONObject response = new JSONObject(responseJson);
                JSONObject returnCode = response.getJSONObject("returnCode");
                // messageID 0 means success. Any other value shows the server's message and builds
                // nothing.
                int messageId = Integer.valueOf(returnCode.getString("messageID").toString());
                final String message = returnCode.getString("message");
                if (messageId == 0) {
                    final float den =  context.getResources().getDisplayMetrics().density;

                    orderTypes = response.getJSONArray("orderTypes");
                    paymentTypes = response.getJSONArray("paymentTypes");
                    claimFields = response.getJSONObject("claimFields");
                    currency = response.getJSONObject("currency");

                    // Each type adds a name row, a detail row and a total row, all with id i. A
                    // tap on any of them passes index i to selectOrderTypes.
                    for (int i=0; i < orderTypes.length(); i++) {
                        final JSONObject orderTypeDetail = orderTypes.getJSONObject(i);

                        TextView typeNameView = new TextView(context);
                        typeNameView.setText(orderTypeDetail.getString("typeName"));
                        typeNameView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        typeNameView.setGravity(Gravity.CENTER_VERTICAL);
                        typeNameView.setId(i);
                        linearLayoutOrderTypesList.addView(typeNameView);

                        TextView typeDetailView = new TextView(context);
                        typeDetailView.setText(orderTypeDetail.getString("typeDetail"));
                        typeDetailView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        typeDetailView.setMaxLines(3);
                        typeDetailView.setTextSize(9);
                        typeDetailView.setGravity(Gravity.CENTER_VERTICAL);
                        typeDetailView.setId(i);
                        linearLayoutOrderTypesList.addView(typeDetailView);

                        TextView totalPaymentView = new TextView(context);
                        totalPaymentView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        // The total comes from each order type, not from the basket total sent in
                        // the request, and is followed by the currency code.
                        totalPaymentView.setText(orderTypeDetail.getString("totalPayment") + " " + currency.getString("crCode"));
                        totalPaymentView.setGravity(Gravity.RIGHT);
                        totalPaymentView.setTextSize(11);
                        totalPaymentView.setTextColor(getResources().getColor(R.color.buttonBackgroundColor));
                        totalPaymentView.setId(i);
                        linearLayoutOrderTypesList.addView(totalPaymentView);

                        typeNameView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectOrderTypes(v.getId());
                            }
                        });
                        typeDetailView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectOrderTypes(v.getId());
                            }
                        });

                        totalPaymentView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                selectOrderTypes(v.getId());
                            }
                        });

                        // Add Seperate
                        if (i + 1 < orderTypes.length()) {
                            FrameLayout separator = new FrameLayout(context);
                            separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (1 * den)));
                            separator.setBackgroundColor(Color.parseColor("#DDDDDD"));
                            // Offsetting the id by 10000 keeps separators from matching an
                            // order-type index, so selectOrderTypes always hides them.
                            separator.setId(i + 10000);
                            linearLayoutOrderTypesList.addView(separator);
                        }

                        // This runs inside the loop, so one agreement map is appended per order
                        // type and generateAgreement reruns each time. It always reads entry 0, so
                        // the text shown stays the same.
                        JSONObject confirmationFields = response.getJSONObject("confirmationFields");
                        Log.v("Cart ", confirmationFields.toString());
                        HashMap<String, String> agreementA = new HashMap<String, String>();
                        agreementA.put("text", confirmationFields.getString("agreeText"));
                        agreementA.put("html", confirmationFields.getString("agreeHTML"));
                        agreementA.put("format", confirmationFields.getString("format"));
                        agreement.add(agreementA);
                        generateAgreement();
                    }
                    // Select the order type automatically when it is the only one
                    if (orderTypes.length() == 1) {
                        // Index 0 is also the view id of the single type's rows, which is what
                        // selectOrderTypes expects.
                        selectOrderTypes(0);
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            global.showAlertDialog(context, message, false);
                        }
                    });

                }
            } catch (JSONException e) {
                // A malformed reply is only logged, leaving the screen with no order types and the
                // progress dialog already dismissed.
                Log.d("JSONException", e.getMessage());
            }
        }
    }

    /*Get Payment Installments by CardNo Method*/
    class GetPaymentInstallmentsByCardNo extends AsyncTask<Object, Void, String> {

        Context context;
        String responseJson;
        String creditCardNumber;

        GetPaymentInstallmentsByCardNo(Context context,String creditCardNumber) {
            this.context = context;
            this.creditCardNumber = creditCardNumber;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            /**
             * Session Check
             */
            if (((Global) getApplicationContext()).appGoHome()) {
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
        protected String doInBackground(Object... params) {
            String serviceUrl = global.getServiceUrl();
            serviceUrl = serviceUrl.replace(".asmx", "Json.asmx");
            String userId = global.getLoginId();
            String applicationId = global.getApplicationId();
            String token = global.getLoginToken();
            String version = global.getVersion();
            Integer companyId = global.getCompanyIdA();
            Integer iCompanyId = global.getCompanyIdB();
            String soapMethodName = "GetPaymentInstallmentsByCardNo";
            String soapNameSpace = "http://tempuri.org/";
            String soapAction = soapNameSpace + soapMethodName;
            String soapAddress = serviceUrl + "?op=" + soapMethodName;
            String languageCode = ((Global) getApplicationContext()).getLanguageCode();

            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);

            // Only the cardBin and the fixed payment and bank ids differ from the publics-based
            // envelope used by cartConfirmation.
            String soapRequestData = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
                    + "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"
                    + "  <soap:Body>\n"
                    + "    <" + soapMethodName + " xmlns=\"" + soapNameSpace + "\">\n"
                    + "       <request>\n"
                    + "        <publics>\n"
                    + "          <keys>\n"
                    + "            <keyIndex>1</keyIndex>\n"
                    + "            <keyStr>a</keyStr>\n"
                    + "            <IID>1</IID>\n"
                    + "          </keys>\n"
                    + "          <appID>" + applicationId + "</appID>\n"
                    + "          <userID>" + userId + "</userID>\n"
                    + "          <token>" + token + "</token>\n"
                    + "          <version>" + version + "</version>\n"
                    + "          <langCode>" + languageCode + "</langCode>\n"
                    + "          <companyID>" + companyId + "</companyID>\n"
                    + "          <iCompanyID>" + iCompanyId + "</iCompanyID>\n"
                    + "          <tranDateTime>" + currentDateTime + "</tranDateTime>\n"
                    + "        </publics>\n"
                    + "        <cardBin>" + creditCardNumber + "</cardBin>\n"
                    + "        <paymentTypeID>0</paymentTypeID>\n"
                    + "        <bankID>0</bankID>\n"
                    + "        <totalPayment>" + totalPayment + "</totalPayment>\n"
                    + "       </request>\n"
                    + "    </" + soapMethodName + ">\n"
                    + "  </soap:Body>\n"
                    + "</soap:Envelope>";

            Soap soap = new Soap();
            responseJson = soap.GetSoap(serviceUrl, soapAction, soapRequestData);
            Log.v("Res", responseJson);
            return "Ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialogDismiss();
            try {
                JSONObject response = new JSONObject(responseJson);
                JSONObject returnCode = response.getJSONObject("returnCode");
                int messageId = Integer.valueOf(returnCode.getString("messageID").toString());
                final String message = returnCode.getString("message");
                // On success, failures while reading paymentInputs are caught by the inner try and
                // only logged. The outer try handles an unparsable reply or a missing returnCode.
                if (messageId == 0) {
                    /* Bin check Return */
                    try {
                        JSONArray paymentInputs = response.getJSONArray("paymentInputs");
                        if (paymentInputs.length() > 0) {
                            for (int p = 0; p < paymentInputs.length(); p++) {
                                JSONObject paymentInput = paymentInputs.getJSONObject(p);
                                Integer pitID = paymentInput.getInt("pitID");
                                Integer inputTypeID = paymentInput.getInt("inputTypeID");
                                final ArrayList<Map<String, String>> claimDataArray = new ArrayList<Map<String, String>>();
                                // isNull is true for a missing key and for a JSON null, so such
                                // inputs leave their spinner untouched.
                                if (!paymentInput.isNull("claimData")) {
                                    JSONArray claimData = paymentInput.getJSONArray("claimData");
                                    if (claimData.length() > 0) {
                                        // Only the first claimData element provides the rows, but
                                        // changeFieldData stores the whole array on the input. An
                                        // empty listValue gives the spinner an empty list.
                                        JSONObject claimDataValue = claimData.getJSONObject(0);
                                        JSONArray listValue = claimDataValue.getJSONArray("listValue");
                                        if (listValue.length() > 0) {
                                            for (int l = 0; l < listValue.length(); l++) {
                                                JSONObject listValueItem = listValue.getJSONObject(l);
                                                claimDataArray.add(claimDataFormat(listValueItem.get("ID").toString(), listValueItem.get("name").toString()));
                                            }
                                        }
                                    }
                                    changeFieldData(inputTypeID, pitID, claimDataArray, paymentInput.getJSONArray("claimData"));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        Log.v("JSONException", e.getMessage().toString());
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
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

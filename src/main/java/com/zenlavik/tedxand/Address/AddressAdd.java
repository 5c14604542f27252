/*
 * Lets the user create a new address or edit an existing one, then sends it to a SOAP service.
 * onCreate wires up the views, fills the country spinner from Global's list and the city spinner
 * from a bundled XML resource. When the intent carries an addressId above 0, it also fills the
 * form from the serialized addressData map. The submit button checks the required fields and
 * starts the setAddress task, which reads the form, builds the SetAddress envelope by string
 * concatenation, posts it through Soap and shows the reply as an alert. The city spinner and the
 * free-text city field swap visibility depending on whether country 220 is selected, and the task
 * reads that visibility to decide which city value to send.
 */
package com.zenlavik.tedxand.Address;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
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

import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AddressAdd extends Activity {
    Global global;
    Spinner spinner1, spinner2;
    /**
     * Comes from Global and backs spinner1; a spinner1 position indexes straight into this list,
     * both in the country listener and when the task reads the selected country.
     */
    ArrayList<Map<String, String>> countryList;
    /**
     * Created empty here so adapter2 can be bound before loadCountryList fills it; each row holds
     * the strings "cityID" and "cityName".
     */
    ArrayList<Map<String,String>> cityList = new ArrayList<Map<String, String>>();
    EditText editText1, editText2, editText3, editText4, editText5,
            editText6, editText7, editText8, editText9, editText10, editText11;
    CheckBox checkBox1;
    RadioButton radio1, radio2;
    Button button1;
    SimpleAdapter adapter2;
    /**
     * Maps keys such as "h.Name" to display text; it is read only through getFieldValue, so it
     * must be set before the first label is assigned.
     */
    HashMap<String, String> languageFields;
    ProgressDialog progressDialog;
    /**
     * 0 (the intent default) means a new address, and a value above 0 switches on edit mode and
     * the form prefill; the task sends it as uaID in both cases.
     */
    Integer addressId;
    /**
     * Written by the city spinner listener and read by the task; while it stays 0 the task sends
     * the typed city name from editText3 instead of a spinner city.
     */
    int selectedCityId;
    String selectedCityName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.address_add);

        global = ((Global) getApplicationContext());
        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot dismiss it while a request is running; only
        // progressDialogShow and progressDialogDismiss show or hide it.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        languageFields =  ((Global) getApplicationContext()).
                getLanguageValues(40);
        // Custom Navbar
        final RelativeLayout layout = (RelativeLayout) findViewById(R.id.customNavLayout);
        final ImageButton customNavButtonBack = (ImageButton) findViewById(R.id.customNavButtonBack);
        final ImageButton customNavButtonBasket = (ImageButton) findViewById(R.id.customNavButtonBasket);
        final TextView basketBadge = (TextView) findViewById(R.id.customNavButtonBasketBadge);

        RelativeLayout customNavButtonBasketLayout = (RelativeLayout) findViewById(R.id.customNavButtonBasketLayout);
        RelativeLayout customNavButtonNotificationsLayout = (RelativeLayout) findViewById(R.id.customNavButtonNotificationsLayout);
        ImageButton customNavButtonNotifications = (ImageButton) findViewById(R.id.customNavButtonNotifications);

        final TextView customNavTextViewTitle = (TextView) findViewById(R.id.customNavTextViewTitle);

        // Geri Dugmesi
        customNavButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Sepet Dugmesi
        customNavButtonBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentBasket = new Intent(getApplicationContext(), ProductBasket.class);
                startActivity(intentBasket);
            }
        });

        // Bildirim
        customNavButtonNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        customNavTextViewTitle.setText(getFieldValue("t.TitleAddress"));
        customNavButtonBasketLayout.setVisibility(View.GONE);
        customNavButtonNotificationsLayout.setVisibility(View.GONE);

        // Falls back to 0 when the extra is absent, which selects add mode for the rest of
        // onCreate and for the request.
        addressId = getIntent().getIntExtra("addressId", 0);

        spinner1 = (Spinner) findViewById(R.id.spinner1);
        spinner2 = (Spinner) findViewById(R.id.spinner2);
        editText1 = (EditText) findViewById(R.id.editText1);
        editText2 = (EditText) findViewById(R.id.editText2);
        editText3 = (EditText) findViewById(R.id.editText3);
        editText4 = (EditText) findViewById(R.id.editText4);
        editText5 = (EditText) findViewById(R.id.editText5);
        editText6 = (EditText) findViewById(R.id.editText6);
        editText7 = (EditText) findViewById(R.id.editText7);
        editText8 = (EditText) findViewById(R.id.editText8);
        editText9 = (EditText) findViewById(R.id.editText9);
        editText10 = (EditText) findViewById(R.id.editText10);
        editText11 = (EditText) findViewById(R.id.editText11);

        checkBox1 = (CheckBox) findViewById(R.id.checkbox1);
        radio1 = (RadioButton) findViewById(R.id.radioPersonal);
        radio2 = (RadioButton) findViewById(R.id.radioCorporate);

        button1 = (Button) findViewById(R.id.button1);

        countryList = global.getCountryList(); // User's country list

        String[] from = { "countryName" };
        int[] to = { android.R.id.text1 };
        // Each map's "countryName" value is shown in the standard text1 view, so spinner positions
        // line up one to one with countryList indexes.
        SimpleAdapter adapter = new SimpleAdapter(this, countryList, android.R.layout.simple_spinner_dropdown_item, from, to);
        spinner1.setAdapter(adapter);

        // City Spinner
        String[] from2 = { "cityName" };
        int[] to2 = { android.R.id.text1};
        // Kept as a field because loadCountryList notifies it after appending rows to cityList.
        adapter2 = new SimpleAdapter(this, cityList, android.R.layout.simple_spinner_dropdown_item, from2, to2);
        spinner2.setAdapter(adapter2);
        // Must run after adapter2 is created, because it calls notifyDataSetChanged on it. It must
        // also run before the edit prefill below, which searches cityList for the stored city.
        loadCountryList();
        // Reset after loading; the city spinner listener overwrites both once it reports a
        // selection.
        selectedCityId = 0;
        selectedCityName = "";


        // Country spinner
        spinner1.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener(){
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        // countryId is stored as a string and parsed on every selection, so a
                        // non-numeric value throws NumberFormatException. For country 220 the city
                        // is picked from spinner2; for any other country it is typed into
                        // editText3.
                        if (Integer.valueOf(countryList.get(position).get("countryId")) == 220) // 220 Türkiye
                        {
                            // TR City Spinner
                            spinner2.setVisibility(View.VISIBLE);
                            editText3.setVisibility(View.GONE);
                        } else // Diger Ulkeler
                        {
                            spinner2.setVisibility(View.GONE);
                            editText3.setVisibility(View.VISIBLE);
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        // City spinner
        spinner2.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener(){
                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        // The spinner position maps straight to the cityList row; the parsed id
                        // and the name are kept so the task can send them later.
                        selectedCityId = Integer.valueOf(cityList.get(position).get("cityID"));
                        selectedCityName = cityList.get(position).get("cityName");
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });


        /**
         * Get Default Country..
         */
        SharedPreferences sharedPreferences = getSharedPreferences("userSettings", MODE_PRIVATE);
        int selectedCountryPreference = sharedPreferences.getInt("countryId", 0);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Fields 1, 2 and 4 to 8 must be non-empty. The city counts as given when
                // editText3 has text or spinner2 is past its first entry (position above 0); this
                // check ignores which of the two is visible. The company fields 9 to 11 are not
                // checked.
                if (editText1.getText().toString().equals("")
                || editText2.getText().toString().equals("")
                || (editText3.getText().toString().equals("") && spinner2.getSelectedItemPosition() <= 0 )
                || editText4.getText().toString().equals("")
                || editText5.getText().toString().equals("")
                || editText6.getText().toString().equals("")
                || editText7.getText().toString().equals("")
                || editText8.getText().toString().equals("")) {
                    showAlertDialog(AddressAdd.this, "Formda eksik alanlar var", false);
                }
                else
                {
                    // A new task instance is created per click, because an AsyncTask can only be
                    // executed once.
                    new setAddress(AddressAdd.this).execute();
                }

            }
        });

        // Personal invoice: company name, tax office and tax number are disabled and dimmed to
        // half opacity; the corporate listener below restores both.
        radio1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText9.setEnabled(false);
                editText10.setEnabled(false);
                editText11.setEnabled(false);
                editText9.setAlpha(0.5f);
                editText10.setAlpha(0.5f);
                editText11.setAlpha(0.5f);
            }
        });
        radio2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editText9.setEnabled(true);
                editText10.setEnabled(true);
                editText11.setEnabled(true);
                editText9.setAlpha(1f);
                editText10.setAlpha(1f);
                editText11.setAlpha(1f);
            }
        });



        // Edit mode needs the address as a Serializable map under "addressData". Every value is a
        // string, and primaryAddress, countryID, cityID and invoiceType are parsed with
        // Integer.valueOf, so a missing one throws NumberFormatException.
        if (addressId > 0)
        {
            @SuppressWarnings("unchecked")
            Map<String,String> addressData = (Map) getIntent().getSerializableExtra("addressData");
            Log.v("Addres : ", addressData.toString());
            editText1.setText(addressData.get("subject"));
            editText2.setText(addressData.get("name"));
            // The stored city name goes into the text field even for country 220; if the spinner
            // ends up without a chosen city, the task falls back to this text.
            editText3.setText(addressData.get("cityName"));
            editText4.setText(addressData.get("districtName"));
            editText5.setText(addressData.get("address"));
            editText6.setText(addressData.get("postalCode"));
            editText7.setText(addressData.get("phone"));
            editText8.setText(addressData.get("identityNo"));
            editText9.setText(addressData.get("companyName"));
            editText10.setText(addressData.get("taxOffice"));
            editText11.setText(addressData.get("taxNo"));
            // "1" checks the primary-address box; any other number leaves it unchecked.
            checkBox1.setChecked( Integer.valueOf(addressData.get("primaryAddress")) == 1 ? true : false);
            int countryID = Integer.valueOf(addressData.get("countryID"));
            int cityID = Integer.valueOf(addressData.get("cityID"));

            if (countryID > 0) {
                // Linear search over the country rows; the address uses the key "countryID" while
                // list rows use "countryId". If no row matches, spinner1 keeps its current
                // position.
                for (int i = 0;i < countryList.size();i++)
                {
                    int listCountryId = Integer.valueOf(countryList.get(i).get("countryId"));
                    if (countryID == listCountryId) {
                        spinner1.setSelection(i);
                    };
                }
            }
            // Mirrors the country listener so that field visibility matches the stored country as
            // soon as the form opens.
            if (countryID == 220) {
                // TR City Spinner
                spinner2.setVisibility(View.VISIBLE);
                editText3.setVisibility(View.GONE);
            } else // Diger Ulkeler
            {
                spinner2.setVisibility(View.GONE);
                editText3.setVisibility(View.VISIBLE);
            }

            // Searches the rows loaded by loadCountryList and selects the matching spinner row.
            // selectedCityId takes the stored id on every pass, so it holds cityID whenever
            // cityList is not empty.
            if (cityID > 0) {
                for (int i=0;i<cityList.size();i++)
                {
                    int listCityId = Integer.valueOf(cityList.get(i).get("cityID"));
                    selectedCityId = cityID;
                    if (cityID == listCityId) {
                        spinner2.setSelection(i);
                    }
                }
            }
            // Only 1 counts as corporate. Any other value takes the personal branch, which dims
            // the company fields and leaves the radio buttons as the layout set them.
            int invoiceType = Integer.valueOf (addressData.get("invoiceType"));
            if (invoiceType == 1) // Kurumsal
            {
                radio1.setChecked(false);
                radio2.setChecked(true);
                editText9.setEnabled(true);
                editText10.setEnabled(true);
                editText11.setEnabled(true);
                editText9.setAlpha(1f);
                editText10.setAlpha(1f);
                editText11.setAlpha(1f);
            }
            else {
                editText9.setEnabled(false);
                editText10.setEnabled(false);
                editText11.setEnabled(false);
                editText9.setAlpha(0.5f);
                editText10.setAlpha(0.5f);
                editText11.setAlpha(0.5f);
            }
        }


        // Hints are set after the prefill; any key without a translation shows the key text
        // itself.
        editText1.setHint(getFieldValue("h.AddressName"));
        editText2.setHint(getFieldValue("h.Name"));
        editText3.setHint(getFieldValue("h.City"));
        editText4.setHint(getFieldValue("h.District"));
        editText5.setHint(getFieldValue("h.Address"));
        editText6.setHint(getFieldValue("h.PostCode"));
        editText7.setHint(getFieldValue("h.Phone"));
        editText8.setHint(getFieldValue("h.IdentNo"));
        editText9.setHint(getFieldValue("h.CompanyName"));
        editText10.setHint(getFieldValue("h.TaxOffice"));
        editText11.setHint(getFieldValue("h.TaxNo"));
        checkBox1.setText(getFieldValue("h.PrimaryAddress"));
        TextView textViewInvoiceType = (TextView) findViewById(R.id.textViewInvoiceType);
        textViewInvoiceType.setText(getFieldValue("t.TitleInvoiceType"));
        radio1.setText(getFieldValue("t.InvoiceTypePersonal"));
        radio2.setText(getFieldValue("t.InvoiceTypeCorporate"));
        button1.setText(getFieldValue("b.Add"));
        // The same setAddress task serves both modes; only the label and the uaID sent differ.
        if (addressId > 0) button1.setText(getFieldValue("b.Update"));

    }

    /**
     * Returns the translation when languageFields has one, and otherwise the key itself, so a
     * missing "b.Add" entry shows the literal text "b.Add" on the button.
     */
    private String getFieldValue (String keyName) {
        String ret = keyName;
        if (languageFields.get(keyName) != null )
        {
            ret = languageFields.get(keyName);
        }
        return ret;
    }

    /**
     * Parses the raw city_list resource. Each city element becomes a row built from its cityID and
     * cityName child values via XmlParser.getValue, appended to cityList in document order. Any
     * exception is printed, and cityList keeps whatever rows were added before the failure.
     */
    private void loadCountryList() {
        XmlParser xmlParser = new XmlParser();
        InputStream is = getResources().openRawResource(R.raw.city_list);
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(is));
            // normalize merges adjacent text nodes, so each child value is read back as a single
            // string.
            doc.getDocumentElement().normalize();
            NodeList country = doc.getElementsByTagName("city");
            for (int i = 0; i < country.getLength(); i++) {
                Element countryElement = (Element) country.item(i);
                String cityID = xmlParser.getValue(countryElement, "cityID");
                String cityName = xmlParser.getValue(countryElement, "cityName");
                HashMap<String, String> row = new HashMap<String, String>();
                row.put("cityID",cityID);
                row.put("cityName",cityName);
                cityList.add(row);
            }
            // Refreshes the city spinner once the rows exist; this is reached only when parsing
            // finished without an exception.
            adapter2.notifyDataSetChanged();
        } catch (Exception e) {System.out.println("XML Pasing Excpetion = " + e);}
    }

    /**
     * Escapes user-entered text before it is put into the SOAP request.
     */
    private static String escapeXml(String value) {
        if (value == null) return null;
        // "&" must be replaced first. Otherwise the ampersands added by the later replacements
        // would be escaped again, turning "<" into "&amp;lt;". Example: "A&B <x>" becomes "A&amp;B
        // &lt;x&gt;". A null input returns null, which string concatenation then writes as the
        // text "null".
        return value.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /**
     * Uygulama alert dialog goster.
     * */
    private void showAlertDialog(final Context context, final String message, final boolean closeScreen) {
        // Posted to the UI thread because the task calls this from doInBackground; closeScreen is
        // passed through unchanged to Global.showAlertDialog.
        runOnUiThread(new Runnable() {
            public void run() {
                global.showAlertDialog(context, message, closeScreen);
            }
        });
    }


    private void progressDialogShow() {
        // onPreExecute already runs on the UI thread, so there the runnable runs at once. The
        // isShowing guard keeps repeated calls from showing the dialog twice, and the message is
        // localized each time it is shown.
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
        // Can run twice for one request: once after an empty reply and again from onPostExecute.
        // The isShowing check makes the second call do nothing, and a RuntimeException from
        // dismiss is logged instead of propagating.
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (RuntimeException ex) {
                        Log.v("PD_EX", ex.getMessage().toString());
                    }
                }
            }
        });
    }

    /** On Back Hardware Key */
    @Override
    public void onBackPressed() {
        finish();
    }

    /** Override Back Android Button **/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every menu item is reported as handled by returning true; only the home item closes the
        // screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;

            default:
                break;
        }
        return true;
    }


    /**
     * One save request: onPreExecute may divert to login, doInBackground builds and sends the
     * envelope and shows the outcome, and onPostExecute hides the progress dialog. faultStatus is
     * set only when the reply carries a SOAP faultstring.
     */
    class setAddress extends AsyncTask<Object, Void, String> {
        boolean registerComplete = false;
        boolean faultStatus = false;
        /**
         * The activity that owns the alerts shown from doInBackground.
         */
        Context context;

        setAddress(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
            super.onPreExecute();

            // When appGoHome() is true, this opens the login screen and finishes the activity. The
            // task is cancelled too, so doInBackground does not run.
            if (((Global) getApplicationContext()).appGoHome()) {
                // Returning to Login Screen..
                Intent i = new Intent(getBaseContext(),LoginActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                finish();
                cancel(true);
                return;
            }
            progressDialogShow();
        }

        protected String doInBackground(Object... args) {
            // The endpoint comes from Global; the request is posted to this URL together with
            // SOAP_ACTION below.
            String URL = ((Global) getApplicationContext()).getServiceUrl();

            String SOAP_METHOD_NAME = "SetAddress";
            String SOAP_NAMESPACE = "http://tempuri.org/";
            // The SOAPAction value is the namespace followed directly by the method name, matching
            // the SetAddress element's namespace in the body.
            String SOAP_ACTION = SOAP_NAMESPACE + SOAP_METHOD_NAME;
            String METHOD_NAME_PARAM = URL +"?op=" + SOAP_METHOD_NAME;

            // Session values read from Global fill the publics block; userTypeId is written into
            // both userTypeID and userType.
            String loginId = global.getLoginId();
            Integer userTypeId = global.getUserTypeId();
            String languageCode = ((Global) getApplicationContext()).getLanguageCode();
            String version = global.getVersion();
            String loginToken = global.getLoginToken();
            Integer companyId = global.getCompanyIdA();
            Integer iCompanyId = global.getCompanyIdB();
            String applicationId = global.getApplicationId();

            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            // Locale.US keeps digits and separators in ASCII whatever the device locale is. The
            // time is local, with milliseconds and no zone offset, and the same format string is
            // parsed on every request.
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);
            int primaryAddress = 0;
            // The checkbox maps to 1 or 0 and is sent in both primaryAddress and iPrimaryAddress.
            if (checkBox1.isChecked()) { primaryAddress = 1; }

            String selectedCountryId = countryList.get(spinner1.getSelectedItemPosition()).get("countryId").toString();
            int selectedInvoiceType = 0;
            // radio2 is the corporate button, so a checked corporate option sends invoiceType 1
            // and anything else sends 0, matching the values the prefill reads.
            if (radio2.isChecked()) { selectedInvoiceType = 1; }

            // While the city spinner is shown (country 220), a city picked from it
            // (selectedCityId > 0) replaces the free-text city; otherwise the typed city is sent
            // with cityID 0.
            String cityName = editText3.getText().toString();
            // When spinner2 is hidden (any country other than 220), cityId is forced to 0 even if
            // a city was picked earlier, so the typed name is always sent for those countries.
            int cityId = spinner2.getVisibility() == View.VISIBLE ? selectedCityId : 0;
            if (cityId > 0 ) cityName = selectedCityName;

            // Built by concatenation. Text typed by the user passes through escapeXml, while
            // session values, ids and numbers are inserted as they are. districtID is always 0,
            // taxNo comes from editText11 and taxOffice from editText10.
            String request = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <SetAddress xmlns=\"http://tempuri.org/\">\n" +
                    "      <request>\n" +
                    "          <publics>\n" +
                    "          <keys>\n" +
                    "            <keyIndex>0</keyIndex>\n" +
                    "            <keyStr>a</keyStr>\n" +
                    "            <IID>0</IID>\n" +
                    "          </keys>\n" +
                    "          <appID>" + applicationId + "</appID>\n" +
                    "          <userID>" + loginId + "</userID>\n" +
                    "          <userTypeID>" + userTypeId + "</userTypeID>\n" +
                    "          <token>" + loginToken + "</token>\n" +
                    "          <version>" + version + "</version>\n" +
                    "          <langCode>" + languageCode + "</langCode>\n" +
                    "          <companyID>" + companyId + "</companyID>\n" +
                    "          <iCompanyID>" + iCompanyId + "</iCompanyID>\n" +
                    "          <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                    "          <userType>" + userTypeId + "</userType>\n" +
                    "        </publics>\n" +
                    "        <address>\n" +
                    "          <uaID>" + addressId + "</uaID>\n" +
                    "          <subject>" + escapeXml(editText1.getText().toString()) + "</subject>\n" +
                    "          <address>" + escapeXml(editText5.getText().toString()) + "</address>\n" +
                    "          <name>" + escapeXml(editText2.getText().toString()) + "</name>\n" +
                    "          <cityID>" + cityId + "</cityID>\n" +
                    "          <districtID>0</districtID>\n" +
                    "          <postalCode>" + escapeXml(editText6.getText().toString()) + "</postalCode>\n" +
                    "          <phone>" + escapeXml(editText7.getText().toString()) + "</phone>\n" +
                    "          <identityNo>" + escapeXml(editText8.getText().toString()) + "</identityNo>\n" +
                    "          <invoiceType>" + selectedInvoiceType + "</invoiceType>\n" +
                    "          <companyName>" + escapeXml(editText9.getText().toString()) + "</companyName>\n" +
                    "          <taxNo>" + escapeXml(editText11.getText().toString()) + "</taxNo>\n" +
                    "          <taxOffice>" + escapeXml(editText10.getText().toString()) + "</taxOffice>\n" +
                    "          <countryID>" + selectedCountryId + "</countryID>\n" +
                    "          <cityName>" + escapeXml(cityName) + "</cityName>\n" +
                    "          <districtName>" + escapeXml(editText4.getText().toString()) + "</districtName>\n" +
                    "          <primaryAddress>" + primaryAddress + "</primaryAddress>\n" +
                    "          <iPrimaryAddress>" + primaryAddress + "</iPrimaryAddress>\n" +
                    "        </address>\n" +
                    "      </request>\n" +
                    "    </SetAddress>\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";

            Soap soap = new Soap();
            // Blocking network call made on the background thread; both null and the literal text
            // "Null" are treated as no reply.
            String resultString = soap.GetSoap(URL, SOAP_ACTION, request);

            XmlParser xmlParser = new XmlParser();
            Log.v("Res", String.valueOf(resultString));

            if (resultString != null && !"Null".equals(resultString))
            {
                Document doc = xmlParser.getDomElement(resultString);
                // A reply that does not parse, or that has no faultstring and lacks messageID or
                // message, is reported as service down.
                if (doc == null || (doc.getElementsByTagName("faultstring").item(0) == null
                        && (doc.getElementsByTagName("messageID").item(0) == null || doc.getElementsByTagName("message").item(0) == null))) {
                    showAlertDialog(context, getString(R.string.textErrorServiceDown),false);
                    // Returning here still lets onPostExecute run, which hides the progress
                    // dialog.
                    return "Ok";
                }

                // messageID "0" shows the message and closes the screen; any other id shows it and
                // keeps the form open.
                if (doc.getElementsByTagName("faultstring").item(0) == null) {
                    NodeList messageIdLst = doc.getElementsByTagName("messageID");
                    Node messageIdFrstNode = messageIdLst.item(0);
                    // Only the first messageID and message elements are read, wherever they sit in
                    // the reply.
                    String messageID = messageIdFrstNode.getTextContent();

                    NodeList messageLst = doc.getElementsByTagName("message");
                    Node messageFrstNode = messageLst.item(0);
                    String message = messageFrstNode.getTextContent();

                    if (messageID.equals("0"))
                    {
                        showAlertDialog(context,message, true);
                    }
                    else
                    {
                        showAlertDialog(context, message, false);
                    }



                } else {
                    faultStatus = true;
                    // The fault text is shown with a fixed prefix and the form stays open so the
                    // user can retry.
                    String faultMessage = doc.getElementsByTagName("faultstring").item(0).getTextContent();
                    showAlertDialog(context, "Soap Error : " + faultMessage, false);
                }

            }
            else {
                // Hides the dialog before the alert; the later dismiss in onPostExecute then finds
                // it already hidden.
                progressDialogDismiss();
                showAlertDialog(context, getString(R.string.textErrorServiceDown),false);
            }


            // Every path returns the same string, so onPostExecute has no result to branch on.
            return "Ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread after doInBackground, whichever path it took; when
            // onPreExecute cancelled the task, onPostExecute is not called.
            progressDialogDismiss();
            if (registerComplete && !faultStatus) {

            }
        }
    }


}

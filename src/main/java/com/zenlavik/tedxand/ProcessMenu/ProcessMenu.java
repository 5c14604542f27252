/*
 * Shows a searchable, sectioned menu of transaction types inside a tab of MainMenuTab. On creation
 * it fills two parallel lists with fixed Options and Logout entries. GetTranTypeCategories then
 * fetches categories over SOAP in the background and, on the UI thread, replaces both lists with
 * the server entries followed by the fixed ones. menuListA keeps the full menu, while menuListB,
 * the adapter's list, holds what is shown: a copy of menuListA or search results. A tap opens a
 * local screen for the listed ids of 19000 and up, or ScenarioWizardTabs for a server transaction;
 * logout clears the stored session and calls the Logout service.
 */
package com.zenlavik.tedxand.ProcessMenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.zenlavik.scenariowizard.ScenarioWizardTabs;
import com.zenlavik.tedxand.Address.AddressList;
import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.LoginActivity2;
import com.zenlavik.tedxand.MainMenuTab;
import com.zenlavik.tedxand.OrderList.OrderList;
import com.zenlavik.tedxand.OrderListStore.OrderListStore;
import com.zenlavik.tedxand.Prepaid.PrepaidS1;
import com.zenlavik.tedxand.ProcessMenu.Options.Options;
import com.zenlavik.tedxand.ProcessMenu.ProcessMenuSection.LVMMenuDetailItem;
import com.zenlavik.tedxand.ProcessMenu.ProcessMenuSection.LVMMenuItem;
import com.zenlavik.tedxand.ProcessMenu.ProcessMenuSection.LVMMenuSection;
import com.zenlavik.tedxand.ProcessMenu.ProcessMenuSection.LVMMenuSectionAdapter;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.Settings.Settings;
import com.zenlavik.tedxand.Soap;
import com.zenlavik.tedxand.XmlParser;
import com.zenlavik.tedxand.mainMenuTab.MainMenuAbout;
import com.zenlavik.tedxand.mainMenuTab.MainMenuContact;
import com.zenlavik.tedxand.mainMenuTab.MainMenuHints;
import com.dm.zbar.android.scanner.ZBarScannerActivity;
import com.facebook.login.LoginManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.PatternSyntaxException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Must run as a child of MainMenuTab, a TabActivity: onResume, the tab helpers and onBackPressed
 * all cast or call getParent() and would fail without that host.
 */
public class ProcessMenu extends Activity {

    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Full menu of sections and detail items, used as the source for searching and for restoring
     * the list when the search box is cleared.
     */
    ArrayList<LVMMenuItem> menuListA;
    /**
     * Displayed list, owned by simpleAdapterSegCat; it is cleared and refilled in place so the
     * adapter keeps the same reference, and every change is followed by notifyDataSetChanged.
     */
    ArrayList<LVMMenuItem> menuListB;
    EditText editTextSegCat;
    ListView listViewSegCat;
    LVMMenuSectionAdapter simpleAdapterSegCat;
    Integer tabID;
    Integer actionTranID;
    Integer tranID;
    /**
     * Shared by progressDialogShow and progressDialogDismiss; one instance is reused so
     * overlapping loads never stack several dialogs.
     */
    ProgressDialog progressDialog;
    ProgressBar progressBarSegCat;
    Global global;
    /**
     * Localized labels keyed like "t.Options"; read only through getFieldValue, which falls back
     * to the key.
     */
    HashMap<String, String> languageFields;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.process_menu);
        // Not cancelable, so the user cannot dismiss the wait dialog with back while categories
        // are loading; only progressDialogDismiss closes it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        global = ((Global) getApplicationContext());

        languageFields = ((Global) getApplicationContext()).getLanguageValues(34);

        tabID = getIntent().getIntExtra("tabID", 0);
        actionTranID = getIntent().getIntExtra("actionTranID", 1);
        tranID = getIntent().getIntExtra("tranID", 3);


        String[] from = new String[]{"name", "imageURL"};
        int[] to = new int[]{R.id.text1, R.id.image1};
        menuListA = new ArrayList<LVMMenuItem>();
        menuListB = new ArrayList<LVMMenuItem>();

        editTextSegCat = (EditText) findViewById(R.id.editTextSegCat);
        // The adapter is bound to menuListB itself, which is why later code mutates that list and
        // never reassigns the field.
        simpleAdapterSegCat = new LVMMenuSectionAdapter(this, menuListB);

        listViewSegCat = (ListView) findViewById(R.id.listViewSegCat);

        listViewSegCat.setAdapter(simpleAdapterSegCat);

        progressBarSegCat = (ProgressBar) findViewById(R.id.progressBarSegCat);

        // Each position maps to menuListB at click time, so the same row index points at a
        // different item once a search has filtered the list.
        listViewSegCat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                LVMMenuItem i = menuListB.get(position);
                LVMMenuDetailItem ei = (LVMMenuDetailItem) i;

                // tranID is stored as a string on the item; server ids become numbers here, so the
                // fixed local ids can be split off by range.
                Integer selTranID = Integer.valueOf(ei.tranID);
                String tranName = ei.name;

                // Ids of 19000 and above are fixed local screens handled below; any such id not
                // listed falls through with no action, while every lower id is a server
                // transaction.
                if (selTranID >= 19000){
                    if (selTranID == 19000) { // Logout
                        // The userData parameter holds a colon-separated value whose first part is
                        // the user name.
                        SQLiteDatabase sqLiteDB = openOrCreateDatabase("zenlavik.sqlite", SQLiteDatabase.OPEN_READWRITE, null);
                        Cursor checkUserData = sqLiteDB.rawQuery("SELECT parameterValue, parameterType FROM parameter WHERE parameterName = 'userData' ", null);
                        if (checkUserData.moveToFirst()) {
                            String userDataSp = checkUserData.getString(0);
                            // The -1 limit keeps trailing empty parts, and only part 0 is used.
                            // For example "user1:xyz" yields "user1" and is written back as
                            // "user1:", so the name survives logout while the rest is cleared.
                            String[] userDataSpA = userDataSp.split(":", -1);
                            String userNameAA = userDataSpA[0];
                            // Runs only when the row exists; with no userData row there is nothing
                            // to clear and logout continues.
                            sqLiteDB.execSQL("UPDATE parameter SET parameterValue = ? WHERE parameterName = 'userData' ", new Object[]{userNameAA + ":"});
                        }
                        checkUserData.close();
                        sqLiteDB.close();
                        // Ends any social login session as well, so the next login screen does not
                        // reuse it.
                        LoginManager.getInstance().logOut();
                        Intent logoutIntent = new Intent(ProcessMenu.this, LoginActivity.class);
                        // CLEAR_TOP with SINGLE_TOP brings an existing LoginActivity to the front
                        // and removes the activities above it, instead of stacking a new login
                        // screen on the menu.
                        logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(logoutIntent);
                        finish();
                        // Started after finish(); the server-side logout runs in the background,
                        // and the user is not kept waiting on the menu.
                        new Logout(ProcessMenu.this).execute();
                    } else if (selTranID == 19002) { // Prepaid
                        Intent prepaidIntent = new Intent(ProcessMenu.this, PrepaidS1.class);
                        startActivity(prepaidIntent);
                    } else if (selTranID == 19004) { // Order list

                        Intent orderListIntent = new Intent(ProcessMenu.this, OrderList.class);
                        startActivity(orderListIntent);

                    } else if (selTranID == 19005) { // Store order list

                        Intent orderListStoreIntent = new Intent(ProcessMenu.this, OrderListStore.class);
                        startActivity(orderListStoreIntent);

                    } else if (selTranID == 19007) { // Barcode reader
                        Intent intent = new Intent(ProcessMenu.this, ZBarScannerActivity.class);
                        // The scanner's result comes back through onActivityResult with request
                        // code 202.
                        startActivityForResult(intent, 202);

                    } else if(selTranID == 19010){ // Address Book
                        Intent addressListIntent = new Intent(ProcessMenu.this, AddressList.class);
                        startActivity(addressListIntent);
                    }  else if(selTranID == 19011){ // Settings
                        Intent settingsIntent = new Intent(ProcessMenu.this, Settings.class);
                        startActivity(settingsIntent);
                    }  else if(selTranID == 19012){ // Hints
                        Intent hintsIntent = new Intent(ProcessMenu.this, MainMenuHints.class);
                        startActivity(hintsIntent);
                    } else if(selTranID == 19013){ // About
                        Intent aboutIntent = new Intent(ProcessMenu.this, MainMenuAbout.class);
                        startActivity(aboutIntent);
                    }  else if(selTranID == 19014){ // Contact
                        Intent contactIntent = new Intent(ProcessMenu.this, MainMenuContact.class);
                        startActivity(contactIntent);
                    }  else if(selTranID == 19015){ // Options
                        Intent optionsIntent = new Intent(ProcessMenu.this, Options.class);
                        // The wizard title is the localized label, or the raw key "t.Options" when
                        // no translation exists.
                        optionsIntent.putExtra("titleText", getFieldValue("t.Options"));
                        startActivity(optionsIntent);
                    }
                } else {
                    // Server transactions all open the same wizard screen, told which transaction
                    // to run by tranID and given the menu label as title.
                    Intent SW_tabs = new Intent(ProcessMenu.this, ScenarioWizardTabs.class);
                    SW_tabs.putExtra("tranID", selTranID);
                    SW_tabs.putExtra("titleText", tranName);
                    startActivity(SW_tabs);
                }

            }
        });

        editTextSegCat.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            // Rebuilds the shown list after every edit: with text it shows the search results, and
            // with an empty box it copies menuListA back in full, section headers included.
            @Override
            public void afterTextChanged(Editable s) {

                menuListB.clear();
                if (editTextSegCat.length() > 0) {
                    ArrayList<LVMMenuItem> searchResult = searchInMenu(editTextSegCat.getText().toString());
                    for (int i = 0; i < searchResult.size(); i++) {
                        LVMMenuItem menuItem = searchResult.get(i);
                        menuListB.add(menuItem);
                    }
                } else {
                    for (int i = 0; i < menuListA.size(); i++) {
                        LVMMenuItem menuItem = menuListA.get(i);
                        menuListB.add(menuItem);
                    }
                }
                simpleAdapterSegCat.notifyDataSetChanged();

            }
        });


        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // Pull to refresh reloads the categories; onPostExecute of the task turns the spinner off
        // again.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                swipeRefreshLayout.setRefreshing(true);

                ( new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        new GetTranTypeCategories(ProcessMenu.this).execute();

                    }
                }, 0);

            }
        });

        // Fixed entries are shown at once so the menu is not empty while the request runs; a
        // successful load rebuilds the list and appends them again at the end.
        menuDefaultItems();
        simpleAdapterSegCat.notifyDataSetChanged();

        new GetTranTypeCategories(ProcessMenu.this).execute();
    }

    /**
     * Looks up a label in languageFields and returns the key itself when it is missing. For
     * example, without a translation for "t.PleaseWait" the dialog shows "t.PleaseWait".
     */
    private String getFieldValue(String fieldName){
        String ret = fieldName;
        if (languageFields.get(fieldName) != null){
            ret = languageFields.get(fieldName);
        }
        return  ret;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A session on the fixed guest email may not stay on any tab but 0: the login screen opens
        // at once, and one second later the parent is switched back to tab 0.
        if(((Global)getApplicationContext()).getLoginEmail().equals("guest@demo.example") && getCurrentTabInActivity() != 0) {
            new CountDownTimer(1000, 10) {
                @Override
                public void onTick(long millisUntilFinished) {
                }
                @Override
                public void onFinish() {
                    changeTabInActivity(0);
                }
            }.start();

            Intent intent = new Intent(this, LoginActivity2.class);
            startActivity(intent);
        }
        // The parent's custom navigation bar is shown every time this tab comes to the front.
        RelativeLayout customNavLayout = (RelativeLayout) ((TabActivity) getParent()).findViewById(R.id.customNavLayout);
        customNavLayout.setVisibility(View.VISIBLE);

        // Another screen can request a menu reload through the global flag; it is cleared here so
        // each request triggers a single reload.
        if (global.getReloadMoreMenu()){
            new GetTranTypeCategories(ProcessMenu.this).execute();
            global.setReloadMoreMenu(false);
        }
    }

    /**
     * Delegates to the MainMenuTab host; the index is a tab position there.
     */
    public void changeTabInActivity(int indexTabToSwitchTo) {

        MainMenuTab parentActivity = (MainMenuTab)this.getParent();
        parentActivity.changeTab(indexTabToSwitchTo);
    }
    public int getCurrentTabInActivity() {

        MainMenuTab parentActivity = (MainMenuTab)this.getParent();
        return parentActivity.getTab();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Returns a list that always begins with a "search result" section header naming the text,
     * followed by matching detail items, or a single no-results item with tranID "0" when nothing
     * matched.
     */
    private ArrayList<LVMMenuItem> searchInMenu(String searchText){

        ArrayList<LVMMenuItem> ret = new ArrayList<LVMMenuItem>();

        String searchResultTitle = getFieldValue("t.SearchResult") + " (" + searchText + ")";
        ret.add(new LVMMenuSection(searchResultTitle, "BFBFBF"));

        boolean resultStatus = false;


        for (int i = 0; i < menuListA.size(); i++) {
            LVMMenuItem menuItem = menuListA.get(i);
            // Section headers are skipped, so results lose their category grouping.
            if (!menuItem.isSection()) {
                LVMMenuDetailItem menuItemD = (LVMMenuDetailItem) menuItem;

                try {
                    // The text is used as a case-insensitive regular expression that must match at
                    // the start of the name, since matches() needs the whole name and ".*" covers
                    // the rest. For example "set" matches "Settings" but "tings" does not, and
                    // "s.t" also matches "Settings" because the dot is a wildcard.
                    if (menuItemD.name.matches("(?i)(" + searchText + ").*")){
                        ret.add(menuItem);
                        resultStatus = true;
                    }
                } catch (PatternSyntaxException e) {
                    // A search text that is not a complete pattern matches no item.
                }
            }
        }
        if (!resultStatus){
            ret.add(new LVMMenuDetailItem(getFieldValue("t.NoSearchResult"), "0", ""));
        }

        return ret;
    }

    /**
     * Appends the fixed Account/Options and Logout sections to the end of both lists; callers
     * clear the lists first when rebuilding, as onPostExecute does.
     */
    public void menuDefaultItems(){

        // Icon URLs are built from the server image path, so the fixed entries use the same image
        // host as the server items.
        String sip = global.getServerImagePath();

        menuListA.add(new LVMMenuSection(getFieldValue("t.Account"), "EDEDED"));
        menuListA.add(new LVMMenuDetailItem(getFieldValue("t.Options"), "19015", sip + "/1/tranicon/19/Settings.png"));
        menuListA.add(new LVMMenuSection(getFieldValue("t.Logout"), "EDEDED"));
        menuListA.add(new LVMMenuDetailItem(getFieldValue("t.Logout"), "19000", sip + "/1/tranicon/19/constant_menu_exit.png"));

        menuListB.add(new LVMMenuSection(getFieldValue("t.Account"), "EDEDED"));
        menuListB.add(new LVMMenuDetailItem(getFieldValue("t.Options"), "19015", sip + "/1/tranicon/19/Settings.png"));
        menuListB.add(new LVMMenuSection(getFieldValue("t.Logout"), "EDEDED"));
        menuListB.add(new LVMMenuDetailItem(getFieldValue("t.Logout"), "19000", sip + "/1/tranicon/19/constant_menu_exit.png"));


    }
    /**
     * May be called from doInBackground, so the dialog is built and shown on the UI thread; its
     * single OK button just closes it.
     */
    public void showAlert(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ProcessMenu.this);
                alertDialogBuilder.setTitle(getString(R.string.app_name));

                // set dialog message
                alertDialogBuilder
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.textOk), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes this screen; true is returned for every item, so no item falls
        // through to default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed(){
        // Back is handled by the tab host, so pressing it acts on the whole tab screen rather than
        // only this tab.
        getParent().onBackPressed();

    }

    /**
     * Loads the menu from the GetTranTypeCategories service. onPreExecute shows progress,
     * doInBackground builds newListA and newListB only on success, and onPostExecute swaps them
     * into the live lists on the UI thread.
     */
    class GetTranTypeCategories extends AsyncTask<Object, Void, String> {
        Context context;
        Integer lastIdA;
        Integer listLimit;

        /**
         * Set only for a SOAP fault; it then keeps onPostExecute from notifying the adapter.
         */
        boolean faultStatus = false;
        /**
         * Stays null unless the service reports success, which tells onPostExecute to keep the
         * current menu.
         */
        ArrayList<LVMMenuItem> newListA;
        ArrayList<LVMMenuItem> newListB;

        GetTranTypeCategories(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The task is cancelled after finish(), so the progress display and the request below
            // do not run.
            if (((Global) getApplicationContext()).appGoHome()) {
                Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(logoutIntent);
                finish();
                cancel(true);
                return;
            }

            // Both the modal dialog and the inline progress bar are shown; onPostExecute hides
            // both.
            progressDialogShow();
            progressBarSegCat.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(Object... params) {

            // Session values are read from the Global application object at run time, so the
            // request carries whatever login is current when the task starts.
            String serviceUrl = ((Global) getApplicationContext()).getServiceUrl();
            String applicationId = ((Global) getApplicationContext()).getApplicationId();
            String userId = ((Global) getApplicationContext()).getLoginId();
            String token = ((Global) getApplicationContext()).getLoginToken();
            String version = ((Global) getApplicationContext()).getVersion();
            Integer companyId = ((Global) getApplicationContext()).getCompanyIdA();
            Integer iCompanyId = ((Global) getApplicationContext()).getCompanyIdB();

            String soapMethodName = "GetTranTypeCategories";
            String soapNameSpace = "http://tempuri.org/";
            String soapAction = soapNameSpace + soapMethodName;

            String soapUrl = serviceUrl +
                    "?op=" + soapMethodName;

            String languageCode = ((Global) getApplicationContext()).getLanguageCode();
            String userTypeID = ((Global) getApplicationContext()).getUserTypeID();
            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            // Local time in a fixed year-month-day, 'T', hours-minutes-seconds, milliseconds
            // pattern; Locale.US keeps the digits ASCII whatever the device language.
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);

            String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <" + soapMethodName + " xmlns=\"" + soapNameSpace + "\">\n" +
                    "      <request>\n" +
                    "        <tranID>0</tranID>\n" +
                    "        <oDefault>0</oDefault>\n" +
                    "        <publics>\n" +
                    "          <keys>\n" +
                    "            <keyIndex>1</keyIndex>\n" +
                    "            <keyStr>a</keyStr>\n" +
                    "            <IID>1</IID>\n" +
                    "          </keys>\n" +
                    "          <userID>" + userId + "</userID>\n" +
                    "          <token>" + token + "</token>\n" +
                    "          <version>" + version + "</version>\n" +
                    "          <langCode>" + languageCode + "</langCode>\n" +
                    "          <companyID>" + companyId + "</companyID>\n" +
                    "          <iCompanyID>" + iCompanyId + "</iCompanyID>\n" +
                    "          <userType>" + userTypeID + "</userType>\n" +
                    "          <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                    "          <lVersion>0</lVersion>\n" +
                    "          <appID>" + applicationId + "</appID>\n" +
                    "          <deviceTypeID>2</deviceTypeID>\n" +
                    "        </publics>\n" +
                    "      </request>\n" +
                    "    </" + soapMethodName + ">\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";

            Soap soap = new Soap();

            // Network call on the background thread; a null result or the text "Null" is treated
            // as no response below.
            String responseXml = soap.GetSoap(serviceUrl, soapAction, soapRequest);

            XmlParser xmlParser = new XmlParser();

            Log.v("Res", String.valueOf(responseXml));

            if (responseXml != null && !"Null".equals(responseXml)) {

                Document xmlDocument = xmlParser.getDomElement(responseXml);
                // A usable reply has either a faultstring, or both a messageID and a message; a
                // document that cannot be parsed or lacks both is reported as the service being
                // down.
                if (xmlDocument == null || (xmlDocument.getElementsByTagName("faultstring").item(0) == null
                        && (xmlDocument.getElementsByTagName("messageID").item(0) == null || xmlDocument.getElementsByTagName("message").item(0) == null))) {
                    showAlert(getString(R.string.textErrorServiceDown));
                    // Returning before newListA is set leaves the current menu untouched.
                    return "Ok";
                }
                Element ITranTypeCategoryElement;
                Element ITranTypeElement;


                if (xmlDocument.getElementsByTagName("faultstring").item(0) == null) { //no SOAP fault

                    NodeList messageID_ = xmlDocument.getElementsByTagName("messageID");
                    String messageID = messageID_.item(0).getTextContent();

                    NodeList message_ = xmlDocument.getElementsByTagName("message");
                    String message = message_.item(0).getTextContent();


                    // messageID "0" means success; any other id shows the server's message as an
                    // alert, and the menu stays as it was.
                    if (messageID.equals("0")) { //process success with child table
                        newListA = new ArrayList<LVMMenuItem>();
                        newListB = new ArrayList<LVMMenuItem>();

                        NodeList ITranTypeCategory = xmlDocument.getElementsByTagName("ITranTypeCategory");

                        // Each category becomes a section header followed by its transaction
                        // types, so the list order follows the XML document order.
                        for (int k = 0; k < ITranTypeCategory.getLength(); k++) {

                            ITranTypeCategoryElement = (Element) ITranTypeCategory.item(k);


                            String categoryID = xmlParser.getValue(ITranTypeCategoryElement, "categoryID");
                            String categoryName = xmlParser.getValue(ITranTypeCategoryElement, "categoryName");
                            String color = xmlParser.getValue(ITranTypeCategoryElement, "color");

                            //add section
                            newListA.add(new LVMMenuSection(categoryName, color));
                            newListB.add(new LVMMenuSection(categoryName, color));

                            // getElementsByTagName finds descendants at any depth, so only types
                            // nested inside this category element are added under it.
                            NodeList ITranType = ITranTypeCategoryElement.getElementsByTagName("ITranType");

                            for (int l = 0; l < ITranType.getLength(); l++) {

                                ITranTypeElement = (Element) ITranType.item(l);

                                String tranID = xmlParser.getValue(ITranTypeElement, "tranID");
                                String name = xmlParser.getValue(ITranTypeElement, "name");
                                String imageURL = xmlParser.getValue(ITranTypeElement, "imageURL");

                                // The server sends relative image paths; an empty path is left
                                // empty and not prefixed.
                                if (!"".equals(imageURL)){
                                    imageURL = global.getServerImagePath() + imageURL;
                                }

                                HashMap<String, String> newRow = new HashMap<String, String>();
                                newRow.put("tranID", tranID);
                                newRow.put("name", name);
                                newRow.put("imageURL", imageURL);

                                //add detailed items
                                newListA.add(new LVMMenuDetailItem(name, tranID, imageURL));
                                // Both lists receive the same sequence of items, so menuListA and
                                // menuListB start out alike.
                                newListB.add(new LVMMenuDetailItem(name, tranID, imageURL));


                            }

                        }
                    } else { //process not successful: show alert
                        showAlert(message);
                    }

                } else { //SOAP Fault
                    faultStatus = true;
                    String soapFaultMessage = xmlDocument.getElementsByTagName("faultstring").item(0).getTextContent();
                    // The fault text is shown to the user with a prefix, and the menu is left
                    // unchanged.
                    showAlert("Soap Error : " + soapFaultMessage);
                }

            } else { //no response from the service
                showAlert(getString(R.string.textErrorServiceDown));
            }
            return "Ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // On success the live lists are cleared and refilled in place on the UI thread, where
            // the adapter reads them, and the fixed entries are added back after the server items.
            if (newListA != null) {
                menuListA.clear();
                menuListB.clear();
                menuListA.addAll(newListA);
                menuListB.addAll(newListB);
                menuDefaultItems();
            }
            if (!faultStatus) {
                simpleAdapterSegCat.notifyDataSetChanged();
            }
            // Runs for every completed outcome, so the progress bar, dialog and refresh spinner
            // never stay on after an error.
            progressBarSegCat.setVisibility(View.INVISIBLE);
            progressDialogDismiss();
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Tells the server the session has ended. The call uses the JSON form of the service, and its
     * result does not affect the screen, which has already moved on to the login screen.
     */
    class Logout extends AsyncTask<Object, Void, String> {
        Context context;


        boolean faultStatus = false;

        Logout(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Object... params) {

            // The JSON endpoint is derived by renaming the ".asmx" part, for example
            // "Service.asmx" becomes "ServiceJson.asmx".
            String serviceUrl = ((Global) getApplicationContext()).getServiceUrl().replace(".asmx", "Json.asmx");
            String applicationId = ((Global) getApplicationContext()).getApplicationId();
            String userId = ((Global) getApplicationContext()).getLoginId();
            String token = ((Global) getApplicationContext()).getLoginToken();
            String version = ((Global) getApplicationContext()).getVersion();
            Integer companyId = ((Global) getApplicationContext()).getCompanyIdA();
            Integer iCompanyId = ((Global) getApplicationContext()).getCompanyIdB();

            String soapMethodName = "Logout";
            String soapNameSpace = "http://tempuri.org/";
            String soapAction = soapNameSpace + soapMethodName;

            String soapUrl = serviceUrl +
                    "?op=" + soapMethodName;

            String languageCode = ((Global) getApplicationContext()).getLanguageCode();
            String userTypeID = ((Global) getApplicationContext()).getUserTypeID();
            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);

            String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <" + soapMethodName + " xmlns=\"" + soapNameSpace + "\">\n" +
                    "      <request>\n" +
                    "        <publics>\n" +
                    "          <keys>\n" +
                    "            <keyIndex>1</keyIndex>\n" +
                    "            <keyStr>a</keyStr>\n" +
                    "            <IID>1</IID>\n" +
                    "          </keys>\n" +
                    "          <userID>" + userId + "</userID>\n" +
                    "          <token>" + token + "</token>\n" +
                    "          <version>" + version + "</version>\n" +
                    "          <langCode>" + languageCode + "</langCode>\n" +
                    "          <companyID>" + companyId + "</companyID>\n" +
                    "          <iCompanyID>" + iCompanyId + "</iCompanyID>\n" +
                    "          <userType>" + userTypeID + "</userType>\n" +
                    "          <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                    "          <lVersion>0</lVersion>\n" +
                    "          <appID>" + applicationId + "</appID>\n" +
                    "        </publics>\n" +
                    "      </request>\n" +
                    "    </" + soapMethodName + ">\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";

            Soap soap = new Soap();

            String responseString = soap.GetSoap(serviceUrl, soapAction, soapRequest);
            // No response ends the task quietly; logout has already happened on the device.
            if (responseString == null) {
                return "Ok";
            }

            try {
                // The reply is expected to carry className and a returnCode object; a missing key
                // or text that is not JSON throws JSONException, which is logged below.
                JSONObject reponseJson = new JSONObject(responseString);

                String servisModelName = reponseJson.getString("className");

                if (servisModelName.equals("Logout")) {
                    JSONObject returnCode = reponseJson.getJSONObject("returnCode");

                    Integer messageID = returnCode.getInt("messageID");
                    String message = returnCode.getString("message");

                    if (messageID == 0) {
                    }
                }

            } catch (JSONException e) {
                Log.v("JSONException", e.getMessage().toString());
            }

            return "Ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (!faultStatus) {
            }
        }
    }


    /**
     * Safe to call from any thread because it posts to the UI thread; the isShowing check keeps a
     * second load from calling show again.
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

    /**
     * Posts to the UI thread like progressDialogShow; a RuntimeException from dismiss, which can
     * occur once the window is gone, is logged and not rethrown.
     */
    private void progressDialogDismiss() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        try {
                            progressDialog.dismiss();
                        } catch (RuntimeException ex) {
                            Log.v("PD_EX", ex.getMessage().toString());
                        }
                    }
                }
            }
        });
    }

}

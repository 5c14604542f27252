/*
 * Shows a paged list of claim rows loaded from a SOAP service, with a count-up timer whose elapsed
 * seconds are saved as this tab's result. onCreate starts GetTranTabInputs, which reads the tab
 * configuration: claimID, the format flags, the insert, filter and action transaction ids, and
 * prmInput. Its onPostExecute shows the add and filter buttons that the flags allow, then starts
 * GetFrameworkClaimData, but only when claimID is above 25. Each list reload clears the rows, sets
 * listLoadNext to false and lastId to 0, and asks for the first page; scrolling to the bottom asks
 * for the next page from lastId. When the countdown ends or a running timer is stopped and
 * confirmed, endTaskAction writes timerSecond into the wizard data kept in Global and opens
 * ScenarioWizardSave.
 */
package com.zenlavik.scenariowizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.scenariowizard.Adapter.SimpleAdapterImage_v2;
import com.zenlavik.tedxand.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen state is spread over fields that both the UI thread and the two AsyncTasks read and
 * write. Most ids stay unset until GetTranTabInputs has parsed its response.
 */
public class ScenarioWizardTab_37 extends Activity {

    TextView textViewSegCat;
    ImageButton imageButtonSegCat;
    EditText editTextSegCat;
    ListView listViewSegCat;
    /**
     * Backing rows for simpleAdapterSegCat. Each map holds id, name, detail, imageURL, collected,
     * customClaimDataJson, actionTranID and fieldName. Rows are added on the UI thread through
     * runOnUiThread.
     */
    ArrayList<Map<String, String>> arrayListSegCat;
    SimpleAdapterImage_v2 simpleAdapterSegCat;
    ProgressBar progressBarSegCat;
    /**
     * Set to true by GetFrameworkClaimData when a response has at least one claimData entry.
     * onScroll clears it before asking for the next page, so reaching the bottom starts at most
     * one request until the next response arrives.
     */
    boolean listLoadNext;
    /**
     * Paging cursor sent as lastID. Every reload sets it to 0, and each successful response
     * replaces it with the server's lastID.
     */
    Integer lastId;
    boolean listViewUpdateStatus = false;
    FrameLayout frameLayoutNoAnyData;

    /**
     * One map per entry of GetTranTabInputs' tabOutputs, filled on the background thread.
     */
    ArrayList<Map<String, String>> arrayListTabInputs;

    Integer tabID;
    String prmInput;
    String selectedFieldName;
    Integer filterTranID;
    Integer tiID;
    Integer tranID;
    Integer insertTranID;
    Integer editID;
    String swUUID;
    /**
     * Comma-separated flags from the tab's format value: "1" shows the add button, "2" lets a tap
     * open a row, "3" lets a long press delete a row, and "4" shows the filter button. The array
     * is empty until GetTranTabInputs finishes, so every contains check is false before then.
     */
    String[] formatParam;
    /**
     * tableID, actionTranID, claimID, inputTypeID, insertTranID, filterTranID and tiID are
     * overwritten for each tabOutput, so the last entry in the response decides their values.
     */
    Integer tableID;
    Integer actionTranID;
    Integer claimID;
    Integer inputTypeID;
    LinearLayout linearLayoutTabInputs;
    RelativeLayout relativeLayoutHeaderBlock;
    ImageButton imageButtonAdd;
    ImageButton imageButtonFilter;

    SwipeRefreshLayout swipeRefreshLayout;

    ProgressDialog progressDialog;

    ArrayList<Map<String, String>> arrayListEventTypes;
    ArrayList<Map<String, String>> arrayListActionTypes;

    com.zenlavik.tedxand.Global global;
    HashMap<String, String> languageFields;

    JSONArray jsonTabOutputs;

    LinearLayout linearLayoutClose;
    TextView textViewClose;

    TextView textViewTimer;
    Button buttonTimer;
    FrameLayout frameLayoutTaskComplete;
    TextView textViewTaskComplete;
    Button buttonTaskComplete;

    /**
     * Countdown length in seconds, taken from the "duration" value of the first claim entry. It
     * stays 0 if the response has no such value.
     */
    Integer timerDuration = 0;
    /**
     * Starts at -1 so that the first onTick, which the countdown fires as it starts, raises it to
     * 0 and shows 00:00. After that it holds the elapsed whole seconds that endTaskAction saves.
     */
    Integer timerSecond = -1;
    /**
     * Default button and label texts. Each is replaced when the first claim entry carries a value
     * with the matching field name.
     */
    String textBtnStart = "{Start}";
    String textBtnStop = "{Stop}";

    /**
     * True only while a countdown runs. The close area, the timer button and the back key all ask
     * for confirmation instead of closing while it is set.
     */
    Boolean timerStatus = false;

    String textTime = "Time :";
    String textTimerFinished = "Timer finished";
    String textCloseTimer = "Close timer";
    String textBtnDone = "Done";

    /**
     * The running countdown. It is null before the first start and again after a confirmed stop.
     */
    CountDownTimer timerTimer;
    Boolean viewCache;
    /**
     * When true, onResume reloads the list and onActivityResult skips its own reload, so returning
     * from a child screen reloads only once.
     */
    Boolean reloadDataOnSelect;

    JSONObject JSONData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findViewById below depends on this layout being set first.
        setContentView(R.layout.scenario_wizard_it_37);

        //Dialog
        progressDialog = new ProgressDialog(this);
        // The dialog cannot be cancelled, so it stays up until progressDialogDismiss runs after
        // GetTranTabInputs.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        global = ((com.zenlavik.tedxand.Global) this.getApplicationContext());

        // Translated texts read by getFieldValue. 999 is passed as given.
        languageFields = global.getLanguageValues(999);

        // An empty array keeps every Arrays.asList(formatParam).contains check false until the
        // server format arrives.
        formatParam = new String[0];

        arrayListTabInputs = new ArrayList<Map<String, String>>();

        arrayListEventTypes = new ArrayList<Map<String, String>>();
        arrayListActionTypes = new ArrayList<Map<String, String>>();

        // Missing int extras default to 0 and missing booleans to false. swUUID is null when the
        // caller did not supply it.
        tabID = getIntent().getIntExtra("tabID", 0);
        tranID = getIntent().getIntExtra("tranID", 0);
        editID = getIntent().getIntExtra("editID", 0);
        swUUID = getIntent().getStringExtra("swUUID");
        viewCache = getIntent().getBooleanExtra("viewCache", false);
        reloadDataOnSelect = getIntent().getBooleanExtra("reloadDataOnSelect", false);

        lastId = 0;
        // With claimID at 0, every claimID > 25 guard stays false, so no list request goes out
        // before GetTranTabInputs has set claimID.
        claimID = 0;
        inputTypeID = 0;
        prmInput = "";
        selectedFieldName = "";

        // The adapter copies the map keys name, detail and imageURL into text1, text2 and image1
        // of each row layout, in that order.
        String[] from = new String[]{"name", "detail", "imageURL"};
        arrayListSegCat = new ArrayList<Map<String, String>>();
        imageButtonSegCat = (ImageButton) findViewById(R.id.imageButtonSegCat);
        frameLayoutNoAnyData = (FrameLayout) findViewById(R.id.frameLayoutNoAnyData);

        editTextSegCat = (EditText) findViewById(R.id.editTextSegCat);

        simpleAdapterSegCat = new SimpleAdapterImage_v2(this, arrayListSegCat, R.layout.listview_image_text_custom, from, new int[]{R.id.text1, R.id.text2, R.id.image1});
        listViewSegCat = (ListView) findViewById(R.id.listViewSegCat);
        listViewSegCat.setAdapter(simpleAdapterSegCat);
        listViewSegCat.setClickable(true);

        progressBarSegCat = (ProgressBar) findViewById(R.id.progressBarSegCat);

        linearLayoutClose = (LinearLayout) findViewById(R.id.linearLayoutClose);
        textViewClose = (TextView) findViewById(R.id.textViewClose);
        textViewTimer = (TextView) findViewById(R.id.textViewTimer);
        buttonTimer = (Button) findViewById(R.id.buttonTimer);

        frameLayoutTaskComplete = (FrameLayout) findViewById(R.id.frameLayoutTaskComplete);
        textViewTaskComplete = (TextView) findViewById(R.id.textViewTaskComplete);
        buttonTaskComplete = (Button) findViewById(R.id.buttonTaskComplete);

        // Giving the overlay a click listener makes it clickable, so it takes the taps itself and
        // the list and buttons beneath it get none while it is shown.
        frameLayoutTaskComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                return;
            }
        });

        buttonTaskComplete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Done button on the completion overlay is the only way out of the screen
                // after the task ends, apart from the back key.
                finish();
            }
        });

        // getFieldValue returns the key itself when no translation exists, so a missing entry
        // shows as "t.Time : 00:00".
        textViewTimer.setText(getFieldValue("t.Time") + " : 00:00");
        textViewClose.setText(getFieldValue("b.Close"));

        linearLayoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A running timer needs confirmation before closing. Otherwise the activity closes
                // at once.
                if (timerStatus) {
                    showCloseAlert();
                } else {
                    finish();
                }
            }
        });

        buttonTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button starts the countdown and, while it runs, asks to stop it. It
                // never stops it directly.
                if (timerStatus) {
                    showCloseAlert();
                } else {
                    timerStatus = true;
                    buttonTimer.setText(textBtnStop);

                    // The countdown lasts timerDuration seconds and ticks every second. For
                    // example, a duration of 60 arrives as 61 and gives 61000 ms. If no duration
                    // value arrived, timerDuration is 0 and the countdown ends at once, going
                    // straight to onFinish.
                    timerTimer = new CountDownTimer(timerDuration * 1000, 1000) {

                        public void onTick(long millisUntilFinished) {

                            timerSecond++;
                            // Hours are dropped from the display. For example, 3725 seconds gives
                            // 3725 % 3600 = 125, then minute 2 and second 5, shown as "02:05".
                            Integer minute = (timerSecond % 3600) / 60;
                            Integer second = timerSecond % 60;

                            String minuteStr = String.format("%02d", minute);
                            String secondStr = String.format("%02d", second);

                            textViewTimer.setText(textTime + " " + minuteStr + ":" + secondStr);
                        }

                        // Runs when the full duration has elapsed. It marks the timer stopped and
                        // ends the task with the seconds counted so far.
                        public void onFinish() {
                            timerStatus = false;
                            buttonTimer.setText(textBtnStart);
                            showTaskComplete();
                        }

                    }.start();
                }
            }
        });

        relativeLayoutHeaderBlock = (RelativeLayout) findViewById(R.id.relativeLayoutHeaderBlock);
        imageButtonAdd = (ImageButton) findViewById(R.id.imageButtonAdd);
        imageButtonFilter = (ImageButton) findViewById(R.id.imageButtonFilter);

        listViewSegCat.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This is true when the last row is visible and the list is not empty. For
                // example, first 990 plus 10 visible equals a total of 1000, so the next page of
                // up to 1000 rows is requested from lastId.
                if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount != 0) {
                    // listLoadNext is cleared before the request so that the repeated onScroll
                    // calls during loading do not start more requests.
                    if (listLoadNext == true) {
                        listLoadNext = false;
                        if (claimID > 25 ) {
                            new GetFrameworkClaimData(ScenarioWizardTab_37.this, lastId, 1000, claimID).execute();
                        }
                    }
                }
            }
        });

        listViewSegCat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // Rows open for editing only when the format contains "2". Otherwise a tap does
                // nothing.
                if (Arrays.asList(formatParam).contains("2")) {
                    // The row id is stored in Global with the prmInput field name and tableID
                    // before the edit screen opens.
                    global.addSWParameter(arrayListSegCat.get(position).get("id"), selectedFieldName, Integer.toString(tableID));
                    // Wizard state is keyed as "sw_tranID_" plus the transaction id. The same key
                    // form is used for the filter data and in endTaskAction.
                    String swUUIDNext = "sw_tranID_" + actionTranID;
                    global.addSwStateData(swUUIDNext, "2");

                    // isNumeric decides whether editID goes out as an Integer extra or as the raw
                    // String id.
                    boolean editIDN = com.zenlavik.tedxand.Global.isNumeric(arrayListSegCat.get(position).get("id").toString());
                    String name = arrayListSegCat.get(position).get("name").toString();

                    Intent SW_tabs = new Intent(ScenarioWizardTab_37.this, ScenarioWizardTabs.class);
                    SW_tabs.putExtra("scenarioAddNew", false);
                    if (editIDN) {
                        SW_tabs.putExtra("editID", Integer.valueOf(arrayListSegCat.get(position).get("id")));
                    } else {
                        SW_tabs.putExtra("editID", arrayListSegCat.get(position).get("id"));
                    }
                    SW_tabs.putExtra("stateID", "2");
                    SW_tabs.putExtra("tranID", actionTranID);
                    SW_tabs.putExtra("titleText", name);
                    // Request code 99999 makes onActivityResult reload the list when this screen
                    // returns.
                    startActivityForResult(SW_tabs, 99999);
                }
            }
        });

        listViewSegCat.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, final int position, long id) {
                // The delete confirmation appears only when the format contains "3".
                if (Arrays.asList(formatParam).contains("3")) {
                    AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(ScenarioWizardTab_37.this);

                    deleteDialogBuilder.setTitle(getString(R.string.textDelete));
                    deleteDialogBuilder.setMessage(getString(R.string.textDeleteItem)).setCancelable(false).setPositiveButton(getString(R.string.textYes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // On Yes, the row id is registered and the state for actionTranID is
                            // set to "3". ScenarioWizardSave then opens directly, without the tab
                            // screens.
                            global.addSWParameter(arrayListSegCat.get(position).get("id"), selectedFieldName, Integer.toString(tableID));
                            String swUUIDNext = "sw_tranID_" + actionTranID;
                            global.addSwStateData(swUUIDNext, "3");

                            Intent SW_tabs = new Intent(ScenarioWizardTab_37.this, ScenarioWizardSave.class);
                            // A numeric row id is passed as an Integer extra and any other id as a
                            // String extra.
                            if (com.zenlavik.tedxand.Global.isNumeric(arrayListSegCat.get(position).get("id"))) {
                                SW_tabs.putExtra("editID", Integer.valueOf(arrayListSegCat.get(position).get("id")));
                            } else {
                                SW_tabs.putExtra("editID", arrayListSegCat.get(position).get("id"));
                            }
                            SW_tabs.putExtra("stateID", "3");
                            SW_tabs.putExtra("tranID", actionTranID);
                            SW_tabs.putExtra("swUUID", swUUIDNext);
                            startActivityForResult(SW_tabs, 99999);
                        }
                    }).setNegativeButton(getString(R.string.textNo), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alertDialog = deleteDialogBuilder.create();
                    alertDialog.show();
                }

                // Returning true marks the long press as handled even when deletion is not
                // allowed, so no item click follows it.
                return true;
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
        swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is shown and then hidden again in the posted runnable.
                // progressBarSegCat shows the loading that follows.
                swipeRefreshLayout.setRefreshing(true);
                final android.os.Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);

                        // This is the reload sequence used throughout: clear the rows, tell the
                        // adapter, stop paging, rewind the cursor to 0, then request the first
                        // page.
                        arrayListSegCat.clear();
                        simpleAdapterSegCat.notifyDataSetChanged();
                        listLoadNext = false;
                        lastId = 0;
                        if (claimID > 25) {
                            new GetFrameworkClaimData(ScenarioWizardTab_37.this, lastId, 1000, claimID).execute();
                        }
                    }
                }, 0);
            }
        });

        imageButtonAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // "0" is registered as the id because the add screen creates a new record. State
                // "1" and insertTranID choose the insert transaction.
                global.addSWParameter("0", selectedFieldName, Integer.toString(tableID));
                String swUUIDNext = "sw_tranID_" + insertTranID;
                global.addSwStateData(swUUIDNext, "1");

                Intent SW_tabs = new Intent(ScenarioWizardTab_37.this, ScenarioWizardTabs.class);
                SW_tabs.putExtra("scenarioAddNew", false);
                SW_tabs.putExtra("editID", 0);
                SW_tabs.putExtra("stateID", "1");
                SW_tabs.putExtra("tranID", insertTranID);
                startActivityForResult(SW_tabs, 99999);
            }
        });

        imageButtonFilter.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The filter screen runs under filterTranID with state "4" and viewCache set. Its
                // data, stored under "sw_tranID_" plus filterTranID, is later read back by
                // GetFrameworkClaimData to build tabInputs.
                global.addSWParameter("0", selectedFieldName, Integer.toString(tableID));
                String swUUIDNext = "sw_tranID_" + filterTranID;
                global.addSwStateData(swUUIDNext, "4");

                Intent SW_tabs = new Intent(ScenarioWizardTab_37.this, ScenarioWizardTabs.class);
                SW_tabs.putExtra("scenarioAddNew", false);
                SW_tabs.putExtra("editID", 0);
                SW_tabs.putExtra("stateID", "4");
                SW_tabs.putExtra("tranID", filterTranID);
                SW_tabs.putExtra("viewCache", true);
                startActivityForResult(SW_tabs, 99999);
            }
        });

        imageButtonSegCat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The search button reloads from the first page. The request sends the EditText
                // content as letters.
                arrayListSegCat.clear();
                simpleAdapterSegCat.notifyDataSetChanged();
                listLoadNext = false;
                lastId = 0;
                if (claimID > 25) {
                    new GetFrameworkClaimData(ScenarioWizardTab_37.this, lastId, 1000, claimID).execute();
                }
            }
        });

        editTextSegCat.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                // Only clearing the search text reloads on its own. Typing other text waits for
                // the search button.
                if (s.length() <= 0) {
                    arrayListSegCat.clear();
                    simpleAdapterSegCat.notifyDataSetChanged();
                    listLoadNext = false;
                    lastId = 0;
                    if (claimID > 25) {
                        new GetFrameworkClaimData(ScenarioWizardTab_37.this, lastId, 1000, claimID).execute();
                    }
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        Integer tabNumber = getIntent().getIntExtra("tabNumber", 0);
        Integer tabTotal = getIntent().getIntExtra("tabTotal", 0);

        /* -- Inputs -- */
        linearLayoutTabInputs = (LinearLayout) findViewById(R.id.linearLayoutTabInputs);
        relativeLayoutHeaderBlock = (RelativeLayout) findViewById(R.id.relativeLayoutHeaderBlock);

        imageButtonAdd = (ImageButton) findViewById(R.id.imageButtonAdd);

        textViewSegCat = (TextView) findViewById(R.id.textViewSegCat);

        // Starts the data flow. The list load follows from this task's onPostExecute.
        new GetTranTabInputs(this, tranID, tabID).execute();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs right after onCreate. The claimID guard holds the request back until
        // GetTranTabInputs has set claimID.
        if (reloadDataOnSelect) {
            arrayListSegCat.clear();
            simpleAdapterSegCat.notifyDataSetChanged();
            listLoadNext = false;
            lastId = 0;
            if (claimID > 25) {
                new GetFrameworkClaimData(ScenarioWizardTab_37.this, lastId, 1000, claimID).execute();
            }
        }

    }

    /* --- AsyncTasks --- */

    //GetFrameworkClaimData
    class GetFrameworkClaimData extends AsyncTask<Object, Void, String> {
        /**
         * Loads one page of claim rows and the timer settings. It runs in the background and
         * updates the list through runOnUiThread and onPostExecute.
         */
        Context context;
        boolean faultStatus = false;

        /**
         * A snapshot of the cursor taken when the task is created. The request uses this value
         * even though the response overwrites the outer lastId.
         */
        Integer lastIdA;
        Integer listLimit;
        /**
         * This field hides the activity's claimID, so the request sends the value that was passed
         * in.
         */
        Integer claimID;

        GetFrameworkClaimData(Context context, Integer lastId, Integer listLimit, Integer claimID) {
            this.context = context;
            lastIdA = lastId;
            this.listLimit = listLimit;
            this.claimID = claimID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressBarSegCat.setVisibility(View.VISIBLE);
            // The list ignores taps while a page loads. onPostExecute enables it again.
            listViewSegCat.setEnabled(false);
        }

        @Override
        protected String doInBackground(Object... params) {

            String NAMESPACE = "http://tempuri.org/";

            // Service address and session values come from the Global application object on every
            // run, so a changed login or language applies to the next request.
            String serviceUrl = ((com.zenlavik.tedxand.Global) getApplicationContext()).getServiceUrl();

            String applicationId = ((com.zenlavik.tedxand.Global) getApplicationContext()).getApplicationId();
            String userId = ((com.zenlavik.tedxand.Global) getApplicationContext()).getLoginId();
            String token = ((com.zenlavik.tedxand.Global) getApplicationContext()).getLoginToken();
            String version = ((com.zenlavik.tedxand.Global) getApplicationContext()).getVersion();

            Integer companyId = ((com.zenlavik.tedxand.Global) getApplicationContext()).getCompanyIdA();
            Integer iCompanyId = ((com.zenlavik.tedxand.Global) getApplicationContext()).getCompanyIdB();

            String METHOD_NAME = "GetFrameworkClaimData";

            String SOAP_ACTION = NAMESPACE + METHOD_NAME;

            String URL = serviceUrl + "?op=" + METHOD_NAME;

            String languageCode = global.getLanguageCode();

            String userTypeID = ((com.zenlavik.tedxand.Global) getApplicationContext()).getUserTypeID();

            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            // The request time uses local time with milliseconds and no zone offset.
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);


            String filterData = "";
            // Filter input is added only when GetTranTabInputs has given a positive filterTranID.
            // The data is read from the filter screen's wizard entry.
            if (filterTranID > 0) {

                try {
                    String swUUIDFilter = "sw_tranID_" + filterTranID.toString();
                    JSONObject JSONDataNew = global.getScenarioWizardData().getJSONObject(swUUIDFilter);


                    // Each tab becomes one ITabInput. Non-multiple data goes into plain
                    // IInputValue entries. Multiple data goes into an IInputValueMultiple carrying
                    // its own ID and a nested value list.
                    JSONArray tabs = JSONDataNew.getJSONArray("tabs");

                    for (int i = 0; i < tabs.length(); i++) {
                        JSONObject tabItem = tabs.getJSONObject(i);

                        JSONArray tabDataArray = tabItem.getJSONArray("tabData");

                        String row = "<ITabInput>\n";

                        row += "<tabID>" + tabItem.getInt("tabID") + "</tabID>\n";

                        String tabValuesXml = "";
                        String multipleValuesXml = "";

                        for (int j = 0; j < tabDataArray.length(); j++) {
                            JSONObject tabDataItem = tabDataArray.getJSONObject(j);

                            // A missing key throws JSONException and ends the whole loop.
                            // filterData keeps only the tabs that were finished, since a row is
                            // appended only after its tab completes.
                            Boolean multiple = tabDataItem.getBoolean("multiple");
                            Integer dataID = tabDataItem.getInt("dataID");
                            Integer ID = tabDataItem.getInt("ID");
                            JSONArray dataArray = tabDataItem.getJSONArray("dataArray");

                            if (!multiple) {
                                for (int k = 0; k < dataArray.length(); k++) {
                                    JSONObject dataArrayItem = dataArray.getJSONObject(k);

                                    String valueXml = "<IInputValue>\n";
                                    valueXml += "<tiID>" + dataArrayItem.get("tiID") + "</tiID>\n";
                                    // Only the value text is XML-escaped with htmlEncode. tiID and
                                    // tableID are inserted as they are.
                                    valueXml += "<value>" + TextUtils.htmlEncode(String.valueOf(dataArrayItem.get("value"))) + "</value>\n";
                                    valueXml += "<tableID>" + dataArrayItem.get("tableID") + "</tableID>\n";
                                    valueXml += "</IInputValue>\n";

                                    tabValuesXml += valueXml;
                                }
                            } else {

                                String multipleValuesBlock = "<tabInputValues>";

                                for (int k = 0; k < dataArray.length(); k++) {

                                    JSONObject dataArrayItem = dataArray.getJSONObject(k);

                                    String multipleValueXml = "<IInputValue>\n";
                                    multipleValueXml += "<tiID>" + dataArrayItem.get("tiID") + "</tiID>\n";
                                    multipleValueXml += "<value>" + TextUtils.htmlEncode(String.valueOf(dataArrayItem.get("value"))) + "</value>\n";
                                    multipleValueXml += "<tableID>" + dataArrayItem.get("tableID") + "</tableID>\n";
                                    // isNull is true both for a missing editID and for JSON null,
                                    // and either case sends ID 0.
                                    multipleValueXml += "<ID>" + (dataArrayItem.isNull("editID") ? "0" : dataArrayItem.opt("editID")) + "</ID>\n";
                                    multipleValueXml += "</IInputValue>\n";

                                    multipleValuesBlock += multipleValueXml;
                                }

                                multipleValuesBlock += "</tabInputValues>";

                                String multipleEntryXml = "<IInputValueMultiple>\n" +
                                        "<ID>" + ID + "</ID>" +
                                        multipleValuesBlock +
                                        "\n</IInputValueMultiple>\n";

                                multipleValuesXml += multipleEntryXml;

                            }
                        }

                        row += "<tabInputValues>" + tabValuesXml + "</tabInputValues>\n";
                        row += "<tabInputMultipleValues>" + multipleValuesXml + "</tabInputMultipleValues>\n";
                        row += "</ITabInput>\n";


                        filterData += row;

                    }

                } catch (JSONException e) {
                    Log.v("JSONEXception", e.getMessage().toString());
                }

                Log.v("FilterData", filterData);


            }

            //Fields
            String tranFields = "";
            // Every parameter stored in Global becomes one ITranField. The values are inserted
            // without escaping.
            ArrayList<Map<String, String>> SWParam = global.getScenarioWizardParameter();
            for (int i = 0; i < SWParam.size(); i++) {
                tranFields += "<ITranField>\n" +
                        "<ID>" + SWParam.get(i).get("ID") + "</ID>\n" +
                        "<fieldName>" + SWParam.get(i).get("fieldName") + "</fieldName>\n" +
                        "<tableID>" + SWParam.get(i).get("tableID") + "</tableID>\n" +
                        "</ITranField>";
            }


            // filterParams carries the escaped search text, the paging cursor and page size, the
            // edit id, the transaction and the claim. The filter tabs and the parameter fields
            // follow it.
            String SOAP_REQUEST = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <GetFrameworkClaimData xmlns=\"http://tempuri.org/\">\n" +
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
                    "          <deviceTypeID>2</deviceTypeID>\n" +
                    "        </publics>\n" +
                    "        <filterParams>\n" +
                    "          <letters>" + TextUtils.htmlEncode(editTextSegCat.getText().toString()) + "</letters>\n" +
                    "          <lastID>" + lastIdA + "</lastID>\n" +
                    "          <range>" + listLimit + "</range>\n" +
                    "          <ID>" + editID + "</ID>\n" +
                    "          <tranID>" + tranID + "</tranID>\n" +
                    "          <claimID>" + claimID + "</claimID>\n" +
                    "        </filterParams>\n" +
                    "        <tabInputs>" + filterData + "</tabInputs>\n" +
                    "        <tranFields>" + tranFields + "</tranFields>\n" +
                    "      </request>\n" +
                    "    </GetFrameworkClaimData>\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";

            // Requests go to the JSON variant of the endpoint. For example, ".../Service.asmx"
            // becomes ".../ServiceJson.asmx". replace changes every occurrence of ".asmx".
            String serviceUrlJSON = serviceUrl.replace(".asmx", "Json.asmx");

            Soap soap = new Soap();
            String responseJson_ = soap.GetSoap(serviceUrlJSON, SOAP_ACTION, SOAP_REQUEST);

            Log.v("Res", String.valueOf(responseJson_));

            // A null response or the literal text "Null" counts as a failure and shows the
            // please-wait text as an alert.
            if (responseJson_ != null && !"Null".equals(responseJson_)) {

                try {

                    JSONObject responseJson = new JSONObject(responseJson_);

                    JSONObject returnCode = responseJson.getJSONObject("returnCode");

                    Integer messageID = returnCode.getInt("messageID");
                    String message = returnCode.getString("message");

                    // messageID 0 means success. Any other value shows the server's message
                    // instead.
                    if (messageID.equals(0)) {

                        lastId = responseJson.getInt("lastID");
                        JSONArray claimData = responseJson.getJSONArray("claimData");

                        // The length counts the settings entry at index 0 as well. A response
                        // holding only that entry still sets listLoadNext to true.
                        if (claimData.length() <= 0) {
                            listLoadNext = false;
                        } else {
                            listLoadNext = true;
                        }

                        for (int i = 0; i < claimData.length(); i++) {
                            JSONObject claimDataOBJ = claimData.getJSONObject(i);

                            // The first entry carries the timer settings and texts
                            if (i == 0 && !claimDataOBJ.isNull("values")) {
                                JSONArray values = claimDataOBJ.getJSONArray("values");

                                for (int j = 0; j < values.length(); j++) {
                                    JSONObject valuesOBJ = values.getJSONObject(j);

                                    String field = valuesOBJ.getString("field");
                                    String val = valuesOBJ.getString("val");

                                    // Each field name is checked on its own, and names that match
                                    // none are ignored. If a name repeats, the later value wins.
                                    if (field.equals("btnStart")) {
                                        textBtnStart = val;
                                    }

                                    if (field.equals("btnStop")) {
                                        textBtnStop = val;
                                    }

                                    if (field.equals("duration")) {
                                        Integer durationVal = Integer.valueOf(val);
                                        // A zero duration runs the timer for one day
                                        if (durationVal.equals(0)) {
                                            durationVal = 60 * 60 * 24;
                                        } else {
                                            // A nonzero duration gets one extra second. For
                                            // example, 90 becomes 91 and the countdown gets 91000
                                            // ms.
                                            durationVal = durationVal + 1;
                                        }
                                        // Zero becomes 86400 seconds, the length of a day.
                                        timerDuration = durationVal;
                                    }

                                    if (field.equals("t.Time")) {
                                        textTime = val;
                                    }

                                    if (field.equals("t.TimerFinished")) {
                                        textTimerFinished = val;
                                    }

                                    if (field.equals("t.CloseTimer")) {
                                        textCloseTimer = val;
                                    }

                                    if (field.equals("btnDone")) {
                                        textBtnDone = val;
                                    }

                                }

                                // Views can only be touched on the UI thread, so the new texts are
                                // posted there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        buttonTimer.setText(textBtnStart);
                                        textViewTimer.setText(textTime + " 00:00");
                                        textViewTaskComplete.setText(textTimerFinished);
                                        buttonTaskComplete.setText(textBtnDone);
                                    }
                                });

                            }

                            // Only the entries after the first become list rows.
                            if (i > 0) {
                                String ID = claimDataOBJ.getString("ID");
                                String name = claimDataOBJ.getString("name");
                                String checkVal = claimDataOBJ.getString("checkVal");

                                String imageURL = "";
                                // collected and customClaimDataJson stay null when the server
                                // leaves them out. customClaimDataJson holds the array as JSON
                                // text.
                                String collected = null;

                                String customClaimData = null;

                                if (!claimDataOBJ.isNull("collected")) {
                                    collected = claimDataOBJ.getString("collected");
                                }

                                if (!claimDataOBJ.isNull("imageURL")) {
                                    String imageURLA = claimDataOBJ.getString("imageURL");

                                    // An empty imageURL is kept as "".
                                    if (!imageURLA.equals("")) {
                                        imageURL = imageURLA;
                                    }
                                }

                                if (!claimDataOBJ.isNull("customClaimData")) {

                                    JSONArray customClaimDataJ = claimDataOBJ.getJSONArray("customClaimData");
                                    customClaimData = customClaimDataJ.toString();
                                }

                                // Every value is followed by a newline, the last one too, because
                                // j is always below the length inside the loop. For example,
                                // values A and B give "A\nB\n" as the detail text.
                                String valuesStr = "";
                                if (!claimDataOBJ.isNull("values")) {
                                    JSONArray values = claimDataOBJ.getJSONArray("values");

                                    for (int j = 0; j < values.length(); j++) {
                                        JSONObject valuesOBJ = values.getJSONObject(j);

                                        String field = valuesOBJ.getString("field");
                                        String val = valuesOBJ.getString("val");

                                        valuesStr += val;
                                        if (j < values.length()) {
                                            valuesStr += "\n";
                                        }
                                    }
                                }

                                final HashMap<String, String> newRow = new HashMap<String, String>();
                                newRow.put("id", ID);
                                newRow.put("name", name);
                                // The row copies actionTranID as text. This needs actionTranID to
                                // be set by GetTranTabInputs.
                                newRow.put("actionTranID", Integer.toString(actionTranID));
                                newRow.put("detail", valuesStr);
                                newRow.put("fieldName", "ID");
                                newRow.put("imageURL", imageURL);
                                newRow.put("collected", collected);
                                newRow.put("customClaimDataJson", customClaimData);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Rows are added one at a time on the UI thread, and the
                                        // adapter is told after each one.
                                        arrayListSegCat.add(newRow);
                                        simpleAdapterSegCat.notifyDataSetChanged();
                                    }
                                });
                            }
                        }

                    } else {
                        showAlert(message);
                    }


                } catch (JSONException e) {
                    Log.v("JSONException", e.getMessage().toString());
                }

            } else {
                showAlert(getFieldValue("t.PleaseWait"));
            }

            // The result string is "Ok" on every path. Failures show up only through alerts and
            // logs.
            return "Ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // faultStatus is only ever given its initial false, so this block runs after every
            // load.
            if (!faultStatus) {

                simpleAdapterSegCat.notifyDataSetChanged();

                progressBarSegCat.setVisibility(View.INVISIBLE);
                listViewSegCat.setEnabled(true);


                // The row additions posted with runOnUiThread are queued before this callback, so
                // the size includes this page. With no rows, the timer is disabled and its texts
                // are cleared.
                if (arrayListSegCat.size() <= 0) {
                    buttonTimer.setAlpha((float) 0.5);
                    buttonTimer.setEnabled(false);
                    buttonTimer.setText("");
                    textViewTimer.setText("");
                } else {
                    buttonTimer.setAlpha((float) 1);
                    buttonTimer.setEnabled(true);
                }
            }
        }
    }


    //GetTranTabInputs
    class GetTranTabInputs extends AsyncTask<Object, Void, String> {
        /**
         * Context used for the error dialog shown when the server returns a nonzero messageID.
         */
        Context context;
        boolean faultStatus = false;
        Integer tranID;
        Integer tabID;

        /**
         * format, title and fieldActionID are taken from the last tabOutput. onPostExecute reads
         * format only.
         */
        String format;
        String title;
        Integer fieldActionID;

        GetTranTabInputs(Context context, Integer tranIDA, Integer tabIDA) {
            this.context = context;
            this.tranID = tranIDA;
            this.tabID = tabIDA;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is shown through runOnUiThread and stays until onPostExecute dismisses
            // it.
            progressDialogShow();
        }

        @Override
        protected String doInBackground(Object... params) {

            String NAMESPACE = "http://tempuri.org/";

            String serviceUrl = global.getServiceUrl();

            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);

            String METHOD_NAME = "GetTranTabInputs";

            String SOAP_ACTION = NAMESPACE + METHOD_NAME;

            String URL = serviceUrl + "?op=" + METHOD_NAME;

            String languageCode = global.getLanguageCode();
            // This request sends a fixed version string, while GetFrameworkClaimData asks Global
            // for it.
            String version = "1.1.21";
            String applicationId = global.getApplicationId();
            String userId = global.getLoginId();
            String token = global.getLoginToken();
            Integer companyId = global.getCompanyIdA();
            Integer iCompanyId = global.getCompanyIdB();
            String userTypeID = global.getUserTypeID();

            /* Fields */
            ArrayList<Map<String, String>> SWParam = global.getScenarioWizardParameter();
            String tranFields = "";
            for (int i = 0; i < SWParam.size(); i++) {

                tranFields += "<ITranField>\n" +
                        "<ID>" + SWParam.get(i).get("ID") + "</ID>\n" +
                        "<fieldName>" + SWParam.get(i).get("fieldName") + "</fieldName>\n" +
                        "<tableID>" + SWParam.get(i).get("tableID") + "</tableID>\n" +
                        "</ITranField>";
            }


            // The envelope sends the transaction, the tab, the edit id and the same tranFields
            // block as the claim request, but no deviceTypeID.
            String SOAP_REQUEST = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <GetTranTabInputs xmlns=\"http://tempuri.org/\">\n" +
                    "       <request>\n" +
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
                    "        <tranID>" + tranID + "</tranID>\n" +
                    "        <tabID>" + tabID + "</tabID>\n" +
                    "        <ID>" + editID + "</ID>\n" +
                    "        <tranFields>" + tranFields + "</tranFields>\n" +
                    "      </request>\n" +
                    "    </GetTranTabInputs>\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";

            String serviceUrlJson = serviceUrl.replace(".asmx", "Json.asmx");

            Soap soap = new Soap();
            String responseJson = soap.GetSoap(serviceUrlJson, SOAP_ACTION, SOAP_REQUEST);

            Log.v("Res", String.valueOf(responseJson));

            try {

                // String.valueOf turns a null response into "null". Parsing that throws
                // JSONException, which is logged, so format stays null and claimID stays 0 and no
                // list is loaded.
                JSONObject responseJsonArray = new JSONObject(String.valueOf(responseJson));

                JSONObject returnCode = responseJsonArray.getJSONObject("returnCode");
                Integer messageID = returnCode.getInt("messageID");
                final String message = returnCode.getString("message");

                if (messageID == 0) {

                    JSONArray tabOutputs = responseJsonArray.getJSONArray("tabOutputs");
                    jsonTabOutputs = responseJsonArray.getJSONArray("tabOutputs");

                    // Every output overwrites the shared ids. For example, outputs with claimID 30
                    // and then 10 leave claimID at 10, and no list request follows.
                    for (int i = 0; i < tabOutputs.length(); i++) {
                        JSONObject tabOutput = tabOutputs.getJSONObject(i);

                        // The ids arrive as strings and are parsed with Integer.valueOf.
                        claimID = Integer.valueOf(tabOutput.getString("claimID"));
                        inputTypeID = Integer.valueOf(tabOutput.getString("inputTypeID"));
                        actionTranID = Integer.valueOf(tabOutput.getString("actionTranID"));
                        tableID = Integer.valueOf(tabOutput.getString("tableID"));
                        tiID = Integer.valueOf(tabOutput.getString("tiID"));
                        title = tabOutput.getString("name");
                        fieldActionID = Integer.valueOf(tabOutput.getString("fieldActionID"));

                        format = tabOutput.getString("format");
                        insertTranID = Integer.valueOf(tabOutput.getString("insertTranID"));
                        filterTranID = Integer.valueOf(tabOutput.getString("filterTranID"));

                        prmInput = tabOutput.getString("prmInput");

                        HashMap<String, String> tabRow = new HashMap<>();
                        tabRow.put("tiID", tabOutput.getString("tiID"));
                        tabRow.put("inputTypeID", tabOutput.getString("inputTypeID"));
                        tabRow.put("tabID", tabOutput.getString("tabID"));
                        tabRow.put("tableID", tabOutput.getString("tableID"));
                        tabRow.put("min", tabOutput.getString("min"));
                        tabRow.put("max", tabOutput.getString("max"));
                        tabRow.put("name", tabOutput.getString("name"));
                        tabRow.put("format", tabOutput.getString("format"));
                        tabRow.put("claimID", tabOutput.getString("claimID"));
                        tabRow.put("mandatory", tabOutput.getString("mandatory"));
                        tabRow.put("claimData", tabOutput.getString("claimData"));
                        tabRow.put("prmInput", tabOutput.getString("prmInput"));

                        arrayListTabInputs.add(tabRow);
                    }

                } else {

                    // The server's error message is shown on the UI thread, using the context
                    // passed into the task.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            global.showAlertDialog(context, message, false);
                        }
                    });

                }


            } catch (JSONException e) {
                Log.v("JSONException LV1", e.getMessage().toString());
            }


            return "Ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progressDialogDismiss();

            // format is null when the request failed, and formatParam then stays empty.
            if (format != null) {
                // Parts are not trimmed. For example, "1,2,4" gives "1", "2" and "4", but "1, 2"
                // gives " 2", which no contains("2") check matches.
                formatParam = format.split(",");
            }

            // prmInput names the field that is registered with each selected row id in the click
            // handlers.
            selectedFieldName = prmInput;

            // Both buttons are hidden first, and each one comes back only if its flag is present.
            imageButtonAdd.setVisibility(View.GONE);
            imageButtonFilter.setVisibility(View.GONE);

            if (Arrays.asList(formatParam).contains("1") || Arrays.asList(formatParam).contains("4")) {
                if (Arrays.asList(formatParam).contains("1")) {
                    imageButtonAdd.setVisibility(View.VISIBLE);
                }

                if (Arrays.asList(formatParam).contains("4")) {
                    imageButtonFilter.setVisibility(View.VISIBLE);
                }

            }

            // The list request needs claimID above 25, and lastId is still 0 here, so the first
            // page is loaded.
            if (claimID > 25) {
                new GetFrameworkClaimData(ScenarioWizardTab_37.this, lastId, 1000, claimID).execute();
            }

        }
    }

    /* --- Functions --- */
    private String getFieldValue(String fieldName) {
        // Returns the translation for the key, or the key itself when there is none. For example,
        // an untranslated "b.Close" is shown as "b.Close".
        String ret = fieldName;
        if (languageFields.get(fieldName) != null) {
            ret = languageFields.get(fieldName);
        }
        return ret;
    }

    /**
     * Scans filterData in the wizard entry under swUUID and returns the value of the last row
     * whose tiID matches. It returns "" when nothing matches or when a JSON lookup fails.
     */
    private String getFilterValue(String tiID) {
        String ret = "";

        try {
            JSONArray filterData = global.getScenarioWizardData().getJSONObject(swUUID).getJSONArray("filterData");

            for (int i = 0; i < filterData.length(); i++) {
                JSONObject filterDataRow = filterData.getJSONObject(i);
                String tiIDA = filterDataRow.getString("tiID");
                if (tiID.equals(tiIDA)) {
                    ret = filterDataRow.getString("value");
                }
            }

        } catch (JSONException e) {
            Log.v("JSONException", e.getMessage().toString());
        }


        return ret;
    }

    /**
     * Works like getFilterValue but matches on editID. The last match wins, and "" is returned
     * when there is none or on error.
     */
    private String getFilterValueID(String editID) {
        String ret = "";

        try {
            JSONArray filterData = global.getScenarioWizardData().getJSONObject(swUUID).getJSONArray("filterData");

            for (int i = 0; i < filterData.length(); i++) {
                JSONObject filterDataRow = filterData.getJSONObject(i);
                String editIDA = filterDataRow.getString("editID");
                if (editID.equals(editIDA)) {
                    ret = filterDataRow.getString("value");
                }
            }

        } catch (JSONException e) {
            Log.v("JSONException", e.getMessage().toString());
        }


        return ret;
    }


    /**
     * Stopping asks for confirmation. Yes stops the countdown and ends the task, while No leaves
     * it running.
     */
    private void showCloseAlert() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(getString(R.string.app_name));
        alertDialogBuilder.setMessage(textCloseTimer).setCancelable(false).setPositiveButton(getFieldValue("b.Yes"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {


                // timerStatus is checked again because the countdown can finish while the dialog
                // is open. onFinish has then already run showTaskComplete, and running it again
                // would save twice.
                if (timerStatus) {
                    timerStatus = false;
                    buttonTimer.setText(textBtnStart);
                    // Cancelling stops further ticks. timerSecond keeps the elapsed seconds, which
                    // endTaskAction saves.
                    timerTimer.cancel();
                    timerTimer = null;
                    showTaskComplete();
                }

                dialog.cancel();
            }
        }).setNegativeButton(getFieldValue("b.No"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * endTaskAction opens the save screen first. The completion overlay is shown here, so it is in
     * view when the save screen returns.
     */
    private void showTaskComplete() {
        endTaskAction();
        frameLayoutTaskComplete.setVisibility(View.VISIBLE);
    }

    private void endTaskAction() {

        // This local key hides the field swUUID. It is built from tranID, so it names this
        // transaction's own wizard entry.
        String swUUID = "sw_tranID_" + tranID;

        //Parameter
        try {
            // The default entry has this one tab with empty tabData, plus empty filterData and
            // fTabData arrays.
            JSONArray tabList = new JSONArray();
            HashMap<String, String> tabRow = new HashMap<>();
            tabRow.put("tabID", tabID.toString());
            tabRow.put("tabName", "");
            tabRow.put("imageURL", "");
            tabRow.put("imageURLX2", "");
            tabRow.put("imageURLX3", "");
            tabRow.put("detailTabCount", "0");
            tabRow.put("inputTypeID", "0");
            tabRow.put("sortID", "0");

            JSONObject tabListAdd = new JSONObject();
            tabListAdd.put("tabID", tabID.toString());

            JSONArray tabData = new JSONArray();
            tabListAdd.put("tabData", tabData);

            tabList.put(tabListAdd);

            JSONArray filterData = new JSONArray();

            JSONArray fTabData = new JSONArray();

            JSONObject tabListA = new JSONObject();
            tabListA.put("tabs", tabList);
            tabListA.put("filterData", filterData);
            tabListA.put("fTabData", fTabData);

            // The default is stored only when no entry exists, so any tabs and filter data already
            // there are kept.
            if (!global.getScenarioWizardData().has(swUUID)) global.getScenarioWizardData().put(swUUID, tabListA);
        } catch (JSONException e) {
            Log.v("JSONException", e.getMessage().toString());
        }

        try {

            JSONArray tabInputArray = new JSONArray();
            Boolean multiple = false;

            JSONObject tabInputRow = new JSONObject();
            tabInputRow.put("tiID", tiID);
            tabInputRow.put("tableID", tableID);
            tabInputRow.put("name", "");
            tabInputRow.put("conditionName", "");
            tabInputRow.put("prmInput", "");
            // The elapsed seconds become both value and valueText. For example, a timer stopped at
            // 02:05 stores 125.
            tabInputRow.put("value", timerSecond);
            tabInputRow.put("valueText", timerSecond);

            tabInputRow.put("valueImage", new JSONArray());
            tabInputRow.put("valueVideo", new JSONArray());

            tabInputArray.put(tabInputRow);

            JSONObject tabDataRow = new JSONObject();
            tabDataRow.put("multiple", multiple);
            tabDataRow.put("tabID", tabID);
            tabDataRow.put("dataID", 0);
            tabDataRow.put("ID", 0);
            tabDataRow.put("dataArray", tabInputArray);


            // This needs the entry under the key to exist, which the block above ensures.
            addTabData(tabID, tabDataRow, tranID);

        } catch (JSONException e) {
            Log.v("JSONException_End", e.getMessage().toString());
        }


        // State "1" is recorded for this transaction before ScenarioWizardSave reads the entry.
        global.addSwStateData(swUUID, "1");

        final Intent SW_Save = new Intent(getApplicationContext(), ScenarioWizardSave.class);
        SW_Save.putExtra("tranID", tranID);
        SW_Save.putExtra("editID", editID);
        SW_Save.putExtra("swUUID", swUUID);
        // Request code 9999 is not 99999, so returning from the save screen does not reload the
        // list.
        startActivityForResult(SW_Save, 9999);

    }

    /**
     * Replaces tabData with a single-element array holding the given row, for each tab whose id
     * matches. Other tabs are left as they are, and a missing entry is logged without any change.
     */
    private void addTabData(Integer tabID, JSONObject tabData, Integer tranID) {

        String swUUID = "sw_tranID_" + tranID;

        try {

            JSONArray tabs = global.getScenarioWizardData().getJSONObject(swUUID).getJSONArray("tabs");

            for (int i = 0; i < tabs.length(); i++) {
                JSONObject tabItem = tabs.getJSONObject(i);

                JSONArray tabDataArray = tabItem.getJSONArray("tabData");

                Integer tabIDA = tabItem.getInt("tabID");

                // Integer.equals compares values, so equal ids match even when they are different
                // Integer objects.
                if (tabIDA.equals(tabID)) {
                    JSONArray newRow = new JSONArray();
                    newRow.put(tabData);
                    tabItem.put("tabData", newRow);
                }
            }
        } catch (JSONException e) {
            Log.v("JSONException", e.getMessage().toString());
        }
    }

    private void progressDialogShow() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // The isShowing check keeps a second call from showing the dialog again while it
                // is already up.
                if (!progressDialog.isShowing()) {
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
                if (progressDialog != null) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        try {
                            // A dismiss that throws, for example after the window is gone, is
                            // logged instead of crashing.
                            progressDialog.dismiss();
                        } catch (RuntimeException e) {
                            Log.v("PD_EX", e.getMessage().toString());
                        }
                    }
                }
            }
        });
    }

    /**
     * The dialog is built inside runOnUiThread, so background threads can call this method, as
     * GetFrameworkClaimData does.
     */
    public void showAlert(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ScenarioWizardTab_37.this);
                alertDialogBuilder.setTitle(getString(R.string.app_name));
                alertDialogBuilder.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.textOk), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Only 99999, used by the add, filter, edit and delete screens, triggers a full reload from
     * the first page, unless onResume already reloads on select.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are not checked, so a screen that was left without saving also
        // triggers the reload.
        if (requestCode == 99999 && !reloadDataOnSelect) {
            arrayListSegCat.clear();
            simpleAdapterSegCat.notifyDataSetChanged();
            listLoadNext = false;
            lastId = 0;
            if (claimID > 25) {
                new GetFrameworkClaimData(ScenarioWizardTab_37.this, lastId, 1000, claimID).execute();
            }
        }

    }

    @Override
    public void onBackPressed() {
        // The back key follows the same rule as the close area: confirm while the timer runs,
        // otherwise finish.
        if (timerStatus) {
            showCloseAlert();
        } else {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item is reported as handled, and no item has an action.
        switch (item.getItemId()) {

            default:
                return true;

        }
    }

}

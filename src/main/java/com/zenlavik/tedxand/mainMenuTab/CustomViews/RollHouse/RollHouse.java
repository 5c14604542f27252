/*
 * Builds a home screen out of blocks that a server describes: an office label, a grid of buttons,
 * an image slider, an announcement pager that turns its own pages, and a discount banner. onCreate
 * hides the host's bars, shows a blur overlay and a progress dialog, and starts GetTranTabInputs.
 * That task's onPostExecute sends each returned row, by its inputTypeID, to the matching views and
 * to shared fields such as the clickable flags and the action IDs. A clickable block stores wizard
 * parameters in Global and opens ScenarioWizardTabs. The menu button loads tabs through
 * GetTranTabs into arrayListFilterMenu, which filterMenuShow then draws as an overlay whose last
 * entry logs the user out.
 */
package com.zenlavik.tedxand.mainMenuTab.CustomViews.RollHouse;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.scenariowizard.ScenarioWizardTabs;
import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.LoginActivity2;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.Soap;
import com.facebook.login.LoginManager;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs as a child of another activity: onBackPressed hands back navigation to getParent(). The
 * views it fills are set only from server rows, broadcasts and clicks.
 */
public class RollHouse extends Activity {

    /**
     * The application object cast to Global. It supplies service settings, login data and the
     * language table, and holds the scenario-wizard parameters and state that clicks write before
     * they open ScenarioWizardTabs.
     */
    Global global;
    /**
     * Read from the launching Intent, with 0 when the extra is missing, and sent as tranID and
     * tabID in the GetTranTabInputs request.
     */
    Integer tranID, tabID;
    /**
     * Sent as the ID element of the GetTranTabInputs request. It is 0 when the Intent has no
     * editID extra.
     */
    Integer editID;
    /**
     * Not cancelable, so a tap cannot dismiss it while a request runs. It is shown and hidden only
     * through progressDialogShow and progressDialogDismiss.
     */
    ProgressDialog progressDialog;
    /**
     * Translations from Global for the key 999. getFieldValue reads them and falls back to the key
     * itself.
     */
    HashMap<String, String> languageFields;

    GridView gridViewButtons;
    SimpleAdapterButtons gridViewButtonsAdapter;
    /**
     * One map per grid button, built from claimData rows in the layout callback of the button-grid
     * block. Each row also carries its container height under "gridViewHeight".
     */
    ArrayList<Map<String, String>> gridViewButtonsData = new ArrayList<>();

    /**
     * These four fields take the button grid's settings from its server row. They are read when a
     * button is clicked, not when the row is parsed.
     */
    String gridViewPrmInput = "";
    Integer gridViewActionTypeID = 0;
    Integer gridViewTableID = 0;
    /**
     * Becomes true only when the row's format list holds the exact item "2". Until then grid taps
     * return at once.
     */
    Boolean gridViewClickable = false;

    ViewPager viewPagerSlider;
    /**
     * Pages for the slider, in server order. ViewPagerSliderAdapter counts it and indexes into it.
     */
    ArrayList<Map<String, String>> sliderData = new ArrayList<>();
    RelativeLayout relativeLayoutSlider;

    String sliderViewPrmInput = "";
    Integer sliderViewActionTypeID = 0;
    Integer sliderViewTableID = 0;
    /**
     * Read in instantiateItem, so only pages built after the slider row was parsed get a click
     * listener.
     */
    Boolean sliderViewClickable = false;

    ViewPager viewPagerAnnouncement;
    ArrayList<Map<String, String>> announcementData = new ArrayList<>();
    RelativeLayout relativeLAyoutAnnoucement;

    String announcementPrmInput = "";
    Integer announcementActionTypeID = 0;
    Integer announcementTableID = 0;
    Boolean announcementClickable = false;

    Handler annuncementTimer;
    Runnable announcementRunnable;
    /**
     * Seconds between automatic announcement page changes. It is 2 unless a positive
     * "animationTimer" parameter replaces it, and it is multiplied by 1000 for Handler delays.
     */
    Integer annoucementTimerTime = 2;

    RelativeLayout relativeLayoutDiscount;
    TextView textViewDiscount;
    ImageView imageViewDiscount;
    /**
     * Set only by the discount block. The banner gets its click listener only when this is true
     * during parsing.
     */
    Boolean discountClickable = false;

    RelativeLayout relativeLayoutOffice;
    TextView textViewOffice;

    ImageButton buttonSearch;
    ImageButton buttonMenu;

    /**
     * Menu entries filled by GetTranTabs, with a logout row always last, and read by
     * filterMenuShow and the row click listeners. GetTranTabs clears it before each load.
     */
    ArrayList<Map<String, String>> arrayListFilterMenu = new ArrayList<>();

    RelativeLayout relativeLayoutFilterMenu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_roll_house);
        progressDialog = new ProgressDialog(this);
        // Indeterminate false together with not cancelable. The dialog's message is set just
        // before each show.
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        global = (Global) getApplicationContext();
        // Loads the language table once, so getFieldValue can look up labels such as
        // "t.PleaseWait" and "t.Logout" without another call.
        languageFields = ((Global) getApplicationContext()).getLanguageValues(999);

        // Local broadcasts with the actions "TabBarHide" and "NavBarHide" ask any receivers in the
        // same process to hide their bars while this screen is open.
        Intent TabBarHide = new Intent("TabBarHide");
        LocalBroadcastManager.getInstance(this).sendBroadcast(TabBarHide);

        Intent NavBarHide = new Intent("NavBarHide");
        LocalBroadcastManager.getInstance(this).sendBroadcast(NavBarHide);

        // All three default to 0 when the extra is missing, and all three go straight into the
        // first request.
        editID = getIntent().getIntExtra("editID", 0);
        tranID = getIntent().getIntExtra("tranID", 0);
        tabID = getIntent().getIntExtra("tabID", 0);

        buttonSearch = (ImageButton) findViewById(R.id.buttonSearch);
        buttonMenu = (ImageButton) findViewById(R.id.buttonMenu);

        String[] buttonsKey = {"name", "imageURL"};

        gridViewButtons = (GridView) findViewById(R.id.gridViewButtons);
        // The adapter is bound to the live gridViewButtonsData list. Later additions show only
        // after notifyDataSetChanged, which the layout callback calls.
        gridViewButtonsAdapter = new SimpleAdapterButtons(RollHouse.this, gridViewButtonsData, R.layout.custom_roll_house_button, buttonsKey, new int[]{R.id.text1, R.id.image1});
        gridViewButtons.setAdapter(gridViewButtonsAdapter);
        gridViewButtons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The grid is filled before the server says whether it is clickable, so taps on a
                // non-clickable grid are dropped here.
                if (!gridViewClickable) {
                    return;
                }
                // The row's "ID" from claimData becomes the wizard's editID. Integer.valueOf
                // throws if it is missing or not numeric.
                String ID = gridViewButtonsData.get(position).get("ID");
                // Stores state "2" under the key "sw_tranID_" plus the action transaction, then
                // records the clicked ID with the grid's prmInput and tableID before the wizard is
                // launched. With action 12 the key is "sw_tranID_12".
                global.addSwStateData("sw_tranID_" + gridViewActionTypeID, "2");
                global.addSWParameter(ID, gridViewPrmInput, gridViewTableID.toString());
                // stateID is sent as the String "2". The search button sends the int 0 instead.
                Intent SW_tabs = new Intent(RollHouse.this, ScenarioWizardTabs.class);
                SW_tabs.putExtra("tranID", gridViewActionTypeID);
                SW_tabs.putExtra("editID", Integer.valueOf(ID));
                SW_tabs.putExtra("stateID", "2");
                startActivity(SW_tabs);
            }
        });

        relativeLayoutSlider = (RelativeLayout) findViewById(R.id.relativeLayoutSlider);
        viewPagerSlider = (ViewPager) findViewById(R.id.viewPagerSlider);

        relativeLAyoutAnnoucement = (RelativeLayout) findViewById(R.id.relativeLayoutAnnouncement);
        viewPagerAnnouncement = (ViewPager) findViewById(R.id.viewPagerAnnouncement);

        relativeLayoutDiscount = (RelativeLayout) findViewById(R.id.relativeLayoutDiscount);
        imageViewDiscount = (ImageView) findViewById(R.id.imageViewDiscount);
        textViewDiscount = (TextView) findViewById(R.id.textViewDiscount);

        relativeLayoutOffice = (RelativeLayout) findViewById(R.id.relativeLayoutOffice);
        textViewOffice = (TextView) findViewById(R.id.textViewOffice);

        relativeLayoutFilterMenu = (RelativeLayout) findViewById(R.id.relativeLayoutFilterMenu);
        // A tap on the dimmed area around the menu closes it, the same as a menu item's own click
        // does at its end.
        relativeLayoutFilterMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterMenuHide();
            }
        });

        // The blur overlay covers the screen until GetTranTabInputs' onPostExecute calls
        // blurEffect(false), after every row is handled.
        blurEffect(true);

        // Runs the first server call. The screen stays empty behind the blur and the dialog until
        // it finishes.
        new GetTranTabInputs(RollHouse.this, tranID, tabID, editID).execute();

        // The receiver is registered for "showNotificationLabel" here and removed in onDestroy, so
        // a broadcast reaches it only while the activity is alive.
        LocalBroadcastManager.getInstance(this).registerReceiver(showNotificationOnDiscount, new IntentFilter("showNotificationLabel"));

        buttonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // When the login email equals a fixed guest address, the search opens
                // LoginActivity2 rather than the wizard. The comparison is exact and
                // case-sensitive.
                if(global.getLoginEmail().equals("guest@demo.example"))
                {
                    Intent intent = new Intent(RollHouse.this, LoginActivity2.class);
                    startActivity(intent);
                }
                else
                {
                    // Opens the wizard for the fixed transaction 438 with editID 0. stateID is put
                    // as an int here.
                    Intent SW_tabs = new Intent(RollHouse.this, ScenarioWizardTabs.class);
                    SW_tabs.putExtra("tranID", 438);
                    SW_tabs.putExtra("editID", 0);
                    SW_tabs.putExtra("stateID", 0);
                    startActivity(SW_tabs);
                }


            }
        });

        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Uses the same guest check as the search button, so a guest is sent to log in
                // before any menu loads.
                if(global.getLoginEmail().equals("guest@demo.example"))
                {
                    Intent intent = new Intent(RollHouse.this, LoginActivity2.class);
                    startActivity(intent);
                }
                else
                {
                    // Loads transaction 435 with state 2. Its onPostExecute opens the overlay menu
                    // with whatever entries it managed to collect.
                    new RollHouse.GetTranTabs(RollHouse.this, 435, 2).execute();
                }

            }
        });

    }

    /**
     * Changes the discount banner in response to a local broadcast. It shows the extra "message",
     * or a fixed placeholder if the extra is absent, swaps in the favourite icon tinted white and
     * starts a breathing animation.
     */
    private BroadcastReceiver showNotificationOnDiscount = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A null extra leaves the empty string, so later code never sees null here.
            String ID = "";
            if (intent.getStringExtra("ID") != null) {
                ID = intent.getStringExtra("ID");
            }

            String message = "*** NO MESSAGE ***";
            if (intent.getStringExtra("message") != null) {
                message = intent.getStringExtra("message");
            }

            String jsonPrm = intent.getStringExtra("jsonPrm");

            // This overwrites whatever name the discount block set earlier. Each broadcast
            // replaces the text and icon again.
            textViewDiscount.setText(message);
            imageViewDiscount.setImageDrawable(getResources().getDrawable(R.drawable.ic_r_favourite));
            imageViewDiscount.setColorFilter(Color.WHITE);

            // The animation is loaded again for each broadcast and restarts on the banner from its
            // first frame.
            Animation breathingEffect =   AnimationUtils.loadAnimation(RollHouse.this,R.anim.breathing_effect);
            relativeLayoutDiscount.startAnimation(breathingEffect);

        }
    };

    /**
     * Shows or hides the full-screen blurScreen overlay found in the decor view. True makes it
     * VISIBLE and false makes it GONE, so it takes no layout space.
     */
    private void blurEffect(Boolean show) {

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int height = display.getHeight();
        int width = display.getWidth();

        View view = getWindow().getDecorView();
        RelativeLayout root_view = (RelativeLayout) view.findViewById(R.id.root_view);
        RelativeLayout blurScreen = (RelativeLayout) view.findViewById(R.id.blurScreen);
        ImageView blurScreenImage = (ImageView) blurScreen.findViewById(R.id.blurScreenImage);

        // A null Boolean would throw here on unboxing. The callers pass only true or false
        // literals.
        if (show) {
            blurScreen.setVisibility(View.VISIBLE);
        } else {
            blurScreen.setVisibility(View.GONE);
        }

    }

    /**
     * Makes one page per sliderData entry. Each page is a plain ImageView that acts as its own key
     * object.
     */
    public class ViewPagerSliderAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Reads the list live, so rows added after setAdapter are not seen until a new adapter
            // is set. The slider block sets one after it fills the list.
            return sliderData.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself, so identity is the right page-to-key match.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * Builds a center-cropped full-size ImageView for the page. It loads "imageURL" with
         * Picasso and a placeholder, and wires the wizard launch when the slider is clickable.
         */
        @Override
        public View instantiateItem(ViewGroup container, int position) {

            WindowManager wm = getWindowManager();
            Display display = wm.getDefaultDisplay();
            Integer height = relativeLayoutSlider.getHeight();
            Integer widht = display.getWidth();

            String imageURL = sliderData.get(position).get("imageURL");
            String ID = sliderData.get(position).get("ID");
            final ImageView imageView_ = new ImageView(RollHouse.this);
            imageView_.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            imageView_.setScaleType(ImageView.ScaleType.CENTER_CROP);

            // A null or empty URL skips loading, and the page stays a blank ImageView.
            if (imageURL != null && !imageURL.equals("")) {
                Picasso.with(RollHouse.this).load(imageURL).placeholder(R.drawable.icon_def_2).into(imageView_);
            }

            // The listener captures this page's ID. It is used as the wizard editID and stored
            // with the slider's prmInput and tableID.
            if (sliderViewClickable) {
                imageView_.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        global.addSwStateData("sw_tranID_" + sliderViewActionTypeID, "2");
                        global.addSWParameter(ID, sliderViewPrmInput, sliderViewTableID.toString());
                        Intent SW_tabs = new Intent(RollHouse.this, ScenarioWizardTabs.class);
                        SW_tabs.putExtra("tranID", sliderViewActionTypeID);
                        SW_tabs.putExtra("stateID", "2");
                        SW_tabs.putExtra("editID", Integer.valueOf(ID));
                        startActivity(SW_tabs);
                    }
                });
            }

            container.addView(imageView_, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            return imageView_;
        }


    }

    /**
     * Makes one page per announcementData entry from an inflated layout with a text and an image.
     * The paging contract is the same as the slider's.
     */
    public class ViewPagerAnnouncementAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return announcementData.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {

            // Inflated with a null root, so the layout's own root params are dropped. That is why
            // MATCH_PARENT params are set again on the next line and in addView.
            RelativeLayout itemPrm = (RelativeLayout) LayoutInflater.from(RollHouse.this).inflate(R.layout.custom_rollhouse_annoucement_item, null, false);
            itemPrm.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            TextView text1 = (TextView) itemPrm.findViewById(R.id.text1);
            ImageView image1 = (ImageView) itemPrm.findViewById(R.id.image1);

            final String ID = announcementData.get(position).get("ID");
            String name = announcementData.get(position).get("name");
            String imageURL = announcementData.get(position).get("imageURL");

            // Both views are checked for null, so a layout without text1 or image1 still gives a
            // page.
            if (text1 != null) {
                text1.setText(name);
            }

            if (image1 != null) {
                if (imageURL != null && !imageURL.equals("")) {
                    Picasso.with(RollHouse.this).load(imageURL).placeholder(R.drawable.icon_def_2).into(image1);
                }
            }

            // The click stores the announcement's ID with its prmInput and tableID and opens the
            // wizard with stateID "2". No editID extra is put here.
            if (announcementClickable) {
                itemPrm.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        global.addSwStateData("sw_tranID_" + announcementActionTypeID, "2");
                        global.addSWParameter(ID, announcementPrmInput, announcementTableID.toString());
                        Intent SW_tabs = new Intent(RollHouse.this, ScenarioWizardTabs.class);
                        SW_tabs.putExtra("tranID", announcementActionTypeID);
                        SW_tabs.putExtra("stateID", "2");
                        startActivity(SW_tabs);
                    }
                });
            }

            container.addView(itemPrm, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            return itemPrm;
        }


    }


    /**
     * Loads this screen's blocks. doInBackground sends a GetTranTabInputs SOAP envelope to the
     * Json variant of the service and keeps "tabOutputs" when the call succeeds. onPostExecute, on
     * the UI thread, turns each output row into view changes.
     */
    class GetTranTabInputs extends AsyncTask<Object, Void, String> {

        boolean faultStatus = false;
        Context context;
        Integer tranID, tabID, editID;
        /**
         * Written in doInBackground and read in onPostExecute. AsyncTask makes the write visible
         * to the UI thread. It stays null on a failed call or a JSON error.
         */
        JSONArray responseData;

        GetTranTabInputs(Context context, Integer tranID, Integer tabID, Integer editID) {
            this.context = context;
            this.tranID = tranID;
            this.tabID = tabID;
            this.editID = editID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Shows "please wait" through runOnUiThread, which runs at once because onPreExecute
            // is already on the UI thread.
            progressDialogShow();
        }

        @Override
        protected String doInBackground(Object... params) {

            String namespace;
            String serviceUrl = global.getServiceUrl();
            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            // Local time formatted with millisecond precision and no zone suffix, fixed to
            // Locale.US so digits and separators do not change with the device language.
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);

            String methodName = "GetTranTabInputs";
            namespace = "http://tempuri.org/";
            String soapAction = namespace + methodName;
            String url = serviceUrl + "?op=" + methodName;

            String languageCode = global.getLanguageCode();
            String applicationVersion = "1.1.21";
            String applicationId = global.getApplicationId();
            String loginId = global.getLoginId();
            String loginToken = global.getLoginToken();
            Integer companyIdA = global.getCompanyIdA();
            Integer companyIdB = global.getCompanyIdB();
            String userTypeID = global.getUserTypeID();

            // Every wizard parameter stored in Global becomes one ITranField element in order. An
            // empty list leaves an empty tranFields element.
            ArrayList<Map<String, String>> SWParam = global.getScenarioWizardParameter();
            String tranFields = "";
            for (int i = 0; i < SWParam.size(); i++) {
                tranFields += "<ITranField>\n" +
                        "<ID>" + SWParam.get(i).get("ID") + "</ID>\n" +
                        "<fieldName>" + SWParam.get(i).get("fieldName") + "</fieldName>\n" +
                        "<tableID>" + SWParam.get(i).get("tableID") + "</tableID>\n" +
                        "</ITranField>";
            }

            String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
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
                    "          <userID>" + loginId + "</userID>\n" +
                    "          <token>" + loginToken + "</token>\n" +
                    "          <version>" + applicationVersion + "</version>\n" +
                    "          <langCode>" + languageCode + "</langCode>\n" +
                    "          <companyID>" + companyIdA + "</companyID>\n" +
                    "          <iCompanyID>" + companyIdB + "</iCompanyID>\n" +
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


            // The JSON endpoint is found by name, for example "…/Service.asmx" becomes
            // "…/ServiceJson.asmx". Only the first part of the path with that text changes shape
            // like this.
            String urlJson = serviceUrl.replace(".asmx", "Json.asmx");
            Soap soap = new Soap();
            String responseJson = soap.GetSoap(urlJson, soapAction, envelope);

            try {

                // The whole response must be one JSON object with returnCode. Otherwise a
                // JSONException is logged and responseData stays null.
                JSONObject responseJsonArray = new JSONObject(responseJson);
                JSONObject returnCode = responseJsonArray.getJSONObject("returnCode");
                Integer messageID = returnCode.getInt("messageID");
                final String message = returnCode.getString("message");
                // messageID 0 means success. Any other value shows the server's message in an
                // alert.
                if (messageID == 0) {

                    responseData = responseJsonArray.getJSONArray("tabOutputs");

                } else {

                    // doInBackground is off the main thread, so the alert is posted to the UI
                    // thread.
                    RollHouse.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            global.showAlertDialog(GetTranTabInputs.this.context, message, false);
                        }
                    });

                }

            } catch (JSONException e) {
                // Leaves responseData null, and onPostExecute then only removes the blur and the
                // dialog.
                Log.v("JSONException LV1", e.getMessage().toString());
            }

            // The result is a fixed string. onPostExecute decides only by whether responseData is
            // set.
            return "Ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Each row has its own try, so a bad row is logged and skipped while the rest still
            // run.
            if (responseData != null && responseData.length() > 0) {
                for (int i = 0; i < responseData.length(); i++) {
                    // A row missing "inputTypeID" throws here and skips that whole row.
                    try {
                        JSONObject responseDataRow = responseData.getJSONObject(i);
                        Integer inputTypeID = responseDataRow.getInt("inputTypeID");

                        HashMap<String, String> parameters = new HashMap<>();
                        try {
                            // "parameters" is a JSON object encoded inside a string. It is parsed
                            // a second time and flattened into string values, and a broken inner
                            // object only leaves the map empty.
                            if (!responseDataRow.isNull("parameters") && !responseDataRow.getString("parameters").equals("")) {
                                JSONObject parameters_ = new JSONObject(responseDataRow.getString("parameters"));
                                Iterator<?> parametersKeys_ = parameters_.keys();
                                while (parametersKeys_.hasNext()) {
                                    String parametersKey = (String) parametersKeys_.next();
                                    String parametersVal = parameters_.getString(parametersKey);
                                    // JSON null is stored as a Java null, not the text "null", so
                                    // the later null checks treat it as absent.
                                    if (parameters_.isNull(parametersKey)) {
                                        parametersVal = null;
                                    }
                                    parameters.put(parametersKey, parametersVal);
                                }
                            }
                        } catch (JSONException e) {
                            Log.v("JSONException P", e.getMessage());
                        }
                        // getString throws when the row has no "parameters" key, and the row catch
                        // then skips the rest of that row.
                        Log.v("Parameters", responseDataRow.getString("parameters"));
                        Log.v("Parameters", parameters.toString());

                        if (inputTypeID == 33) { // Label
                            String name;
                            String value;
                            // Only the first output value of the first multipleValues entry is
                            // shown. Index 0 on an empty array throws and skips the row.
                            if (!responseDataRow.isNull("multipleValues")) {
                                JSONArray multipleValues = responseDataRow.getJSONArray("multipleValues");

                                // If multipleValues is null the office text is left as it is, but
                                // colors and alignment below still apply.
                                JSONObject firstValues = multipleValues.getJSONObject(0);
                                JSONArray outputValuesList = firstValues.getJSONArray("outputValues");

                                JSONObject outputValuesFirst = outputValuesList.getJSONObject(0);
                                name = "noName";
                                value = outputValuesFirst.getString("value");

                                textViewOffice.setText(value);
                                Log.v("Gelen : ", outputValuesFirst.toString());
                            }

                            // Colors come without "#". For example "FF8800" becomes "#FF8800"
                            // before Color.parseColor.
                            if (parameters.get("backgroundColor") != null && !parameters.get("backgroundColor").equals("")) {
                                relativeLayoutOffice.setBackgroundColor(Color.parseColor("#" + parameters.get("backgroundColor")));
                            }

                            if (parameters.get("textColor") != null && !parameters.get("textColor").equals("")) {
                                textViewOffice.setTextColor(Color.parseColor("#" + parameters.get("textColor")));
                            }

                            // Only "left", "right" and "center" change the gravity. Any other
                            // value leaves it as it is.
                            if (parameters.get("textAlignment") != null && !parameters.get("textAlignment").equals("")) {
                                String textAlingment = parameters.get("textAlignment");

                                if (textAlingment.equals("left")) {
                                    textViewOffice.setGravity(Gravity.LEFT);
                                } else if (textAlingment.equals("right")) {
                                    textViewOffice.setGravity(Gravity.RIGHT);
                                } else if (textAlingment.equals("center")) {
                                    textViewOffice.setGravity(Gravity.CENTER);
                                }
                            }

                        } else if (inputTypeID == 38) { // Button grid
                            // "max" becomes the grid's column count. With 3 and seven buttons, the
                            // grid has rows of 3, 3 and 1.
                            Integer max = responseDataRow.getInt("max");
                            gridViewButtons.setNumColumns(max);

                            Integer actionTranID = Integer.valueOf(responseDataRow.getString("actionTranID"));
                            Integer tableID = Integer.valueOf(responseDataRow.getString("tableID"));
                            String prmInput = responseDataRow.getString("prmInput");
                            String format = responseDataRow.getString("format");

                            // format is a comma list matched on whole items. "1,2" makes the grid
                            // clickable, but "12" does not.
                            if (Arrays.asList(format.split(",")).contains("2")) {
                                gridViewClickable = true;
                            }

                            gridViewActionTypeID = actionTranID;
                            gridViewTableID = tableID;
                            gridViewPrmInput = prmInput;

                            // Buttons are filled in once the layout height is known
                            final Integer[] gridViewHeight = {0};
                            // The button rows are built inside a layout callback, so they can
                            // carry the container's measured height, which is still 0 during
                            // onPostExecute.
                            final RelativeLayout relativeLayoutButtons = (RelativeLayout) findViewById(R.id.relativeLayoutButtons);
                            relativeLayoutButtons.getViewTreeObserver().addOnGlobalLayoutListener(
                                    new ViewTreeObserver.OnGlobalLayoutListener() {
                                        @Override
                                        public void onGlobalLayout() {
                                            // The listener removes itself first, so later layout
                                            // passes do not add the claim rows again.
                                            relativeLayoutButtons.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                            // The value goes in a one-element array because the
                                            // anonymous class may only capture effectively final
                                            // locals.
                                            gridViewHeight[0] = relativeLayoutButtons.getHeight();
                                            try {
                                                if (!responseDataRow.isNull("frameworkClaimData")) {
                                                    JSONArray frameworkClaimData = responseDataRow.getJSONArray("frameworkClaimData");
                                                    if (frameworkClaimData.length() > 0) {
                                                        JSONObject frameworkClaimData_0 = frameworkClaimData.getJSONObject(0);
                                                        if (!frameworkClaimData_0.isNull("claimData")) {
                                                            JSONArray claimData = frameworkClaimData_0.getJSONArray("claimData");
                                                            for (int j = 0; j < claimData.length(); j++) {
                                                                JSONObject claimDataRow = claimData.getJSONObject(j);
                                                                Iterator<?> claimDataRowKeys = claimDataRow.keys();
                                                                HashMap<String, String> rowData = new HashMap<>();
                                                                // The height is put before the server keys, so a
                                                                // claim key named "gridViewHeight" would replace it.
                                                                rowData.put("gridViewHeight", gridViewHeight[0].toString());
                                                                while (claimDataRowKeys.hasNext()) {
                                                                    String key = (String) claimDataRowKeys.next();
                                                                    String value = claimDataRow.getString(key);
                                                                    if (claimDataRow.isNull(key)) {
                                                                        value = null;
                                                                    }
                                                                    rowData.put(key, value);
                                                                }
                                                                gridViewButtonsData.add(rowData);
                                                            }
                                                        }
                                                    }
                                                }

                                                // Called after all rows are added, so the grid
                                                // redraws once. A JSON error stops the loop, and
                                                // rows added before it are not shown.
                                                gridViewButtonsAdapter.notifyDataSetChanged();
                                            } catch (JSONException e) {
                                                Log.v("JSONException", e.getMessage());
                                            }
                                        }
                                    });

                        } else if (inputTypeID == 43) { // Slider

                            Integer actionTranID = Integer.valueOf(responseDataRow.getString("actionTranID"));
                            Integer tableID = Integer.valueOf(responseDataRow.getString("tableID"));
                            String prmInput = responseDataRow.getString("prmInput");
                            String format = responseDataRow.getString("format");

                            if (Arrays.asList(format.split(",")).contains("2")) {
                                sliderViewClickable = true;
                            }

                            sliderViewActionTypeID = actionTranID;
                            sliderViewTableID = tableID;
                            sliderViewPrmInput = prmInput;

                            // The claimData rows in the first frameworkClaimData entry become
                            // slider pages, one map per row, with JSON nulls kept as null.
                            if (!responseDataRow.isNull("frameworkClaimData")) {
                                JSONArray frameworkClaimData = responseDataRow.getJSONArray("frameworkClaimData");
                                if (frameworkClaimData.length() > 0) {
                                    JSONObject frameworkClaimData_0 = frameworkClaimData.getJSONObject(0);
                                    if (!frameworkClaimData_0.isNull("claimData")) {
                                        JSONArray claimData = frameworkClaimData_0.getJSONArray("claimData");
                                        for (int j = 0; j < claimData.length(); j++) {
                                            JSONObject claimDataRow = claimData.getJSONObject(j);
                                            Iterator<?> claimDataRowKeys = claimDataRow.keys();
                                            HashMap<String, String> rowData = new HashMap<>();
                                            while (claimDataRowKeys.hasNext()) {
                                                String key = (String) claimDataRowKeys.next();
                                                String value = claimDataRow.getString(key);
                                                if (claimDataRow.isNull(key)) {
                                                    value = null;
                                                }
                                                rowData.put(key, value);
                                            }
                                            // Rows are added to any earlier ones, since nothing
                                            // clears sliderData first.
                                            sliderData.add(rowData);
                                        }
                                    }
                                }
                            }

                            // A new adapter is set after filling, so the pager counts the full
                            // list. This also reads sliderViewClickable, which is already set by
                            // now.
                            viewPagerSlider.setAdapter(new ViewPagerSliderAdapter());

                        }

                        else if (inputTypeID == 50) { // Announcement

                            Integer actionTranID = Integer.valueOf(responseDataRow.getString("actionTranID"));
                            Integer tableID = Integer.valueOf(responseDataRow.getString("tableID"));
                            String prmInput = responseDataRow.getString("prmInput");
                            String format = responseDataRow.getString("format");

                            if (Arrays.asList(format.split(",")).contains("2")) {
                                announcementClickable = true;
                            }

                            // A positive number of seconds replaces the default 2, and 0 or below
                            // keeps it. A value that is not numeric throws NumberFormatException,
                            // which the JSONException catch does not handle.
                            if (parameters.get("animationTimer") != null && Integer.valueOf(parameters.get("animationTimer")) > 0) {
                               annoucementTimerTime = Integer.valueOf(parameters.get("animationTimer"));
                            }

                            announcementActionTypeID = actionTranID;
                            announcementTableID = tableID;
                            announcementPrmInput = prmInput;

                            if (!responseDataRow.isNull("frameworkClaimData")) {
                                JSONArray frameworkClaimData = responseDataRow.getJSONArray("frameworkClaimData");
                                if (frameworkClaimData.length() > 0) {
                                    JSONObject frameworkClaimData_0 = frameworkClaimData.getJSONObject(0);
                                    if (!frameworkClaimData_0.isNull("claimData")) {
                                        JSONArray claimData = frameworkClaimData_0.getJSONArray("claimData");
                                        for (int j = 0; j < claimData.length(); j++) {
                                            JSONObject claimDataRow = claimData.getJSONObject(j);
                                            Iterator<?> claimDataRowKeys = claimDataRow.keys();
                                            HashMap<String, String> rowData = new HashMap<>();
                                            while (claimDataRowKeys.hasNext()) {
                                                String key = (String) claimDataRowKeys.next();
                                                String value = claimDataRow.getString(key);
                                                if (claimDataRow.isNull(key)) {
                                                    value = null;
                                                }
                                                rowData.put(key, value);
                                            }
                                            announcementData.add(rowData);
                                        }
                                    }
                                }
                            }

                            viewPagerAnnouncement.setAdapter(new ViewPagerAnnouncementAdapter());

                            // Advance the announcement pager periodically, wrapping to the first page
                            annuncementTimer = new Handler();
                            // Each run moves to the next page and schedules itself again after the
                            // same delay. With three pages and a 2-second timer it shows pages 0,
                            // 1, 2, 0 and so on.
                            announcementRunnable = new Runnable() {
                                private long time = 0;
                                public void run() {
                                    time += (annoucementTimerTime*1000);
                                    Integer currentItem = viewPagerAnnouncement.getCurrentItem();
                                    Integer newItem = currentItem + 1;
                                    // One past the last index goes back to 0. For example, with 3
                                    // items, page 2 plus 1 is 3, which equals the size, so it
                                    // becomes 0.
                                    if(newItem == announcementData.size()){
                                        newItem = 0;
                                    }
                                    viewPagerAnnouncement.setCurrentItem(newItem);
                                    // The next run is posted again every time, so the handler
                                    // keeps a pending callback until it is removed.
                                    annuncementTimer.postDelayed(this, annoucementTimerTime*1000);
                                }
                            };
                            // The first move happens one period after the data loads, not at once.
                            annuncementTimer.postDelayed(announcementRunnable, annoucementTimerTime*1000);

                            viewPagerAnnouncement.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                                @Override
                                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                                }

                                @Override
                                public void onPageSelected(int position) {

                                }

                                @Override
                                public void onPageScrollStateChanged(int state) {
                                    // A drag or a settle removes the pending advance. Nothing here
                                    // posts it again after a drag ends.
                                    if(state == ViewPager.SCROLL_STATE_DRAGGING || state == ViewPager.SCROLL_STATE_SETTLING){
                                        annuncementTimer.removeCallbacks(announcementRunnable);
                                    }
                                }
                            });

                        }

                        else if (inputTypeID == 51) { // Discount

                            Integer actionTranID = Integer.valueOf(responseDataRow.getString("actionTranID"));
                            Integer tableID = Integer.valueOf(responseDataRow.getString("tableID"));
                            String prmInput = responseDataRow.getString("prmInput");
                            String format = responseDataRow.getString("format");

                            if (Arrays.asList(format.split(",")).contains("2")) {
                                discountClickable = true;
                            }

                            // getString throws if "name" is missing, which skips the rest of the
                            // discount row, the click listener included.
                            String name = responseDataRow.getString("name");

                            if (parameters.get("backgroundColor") != null && !parameters.get("backgroundColor").equals("")) {
                                relativeLayoutDiscount.setBackgroundColor(Color.parseColor("#" + parameters.get("backgroundColor")));
                            }

                            // Sets the normal banner text and icon. A later
                            // "showNotificationLabel" broadcast overwrites both.
                            textViewDiscount.setText(name);
                            imageViewDiscount.setImageDrawable(getResources().getDrawable(R.drawable.icon_mmenu_section));

                            // One textColor tints both the icon and the text, so they always
                            // match.
                            if (parameters.get("textColor") != null && !parameters.get("textColor").equals("")) {
                                imageViewDiscount.setColorFilter(Color.parseColor("#" + parameters.get("textColor")));
                                textViewDiscount.setTextColor(Color.parseColor("#" + parameters.get("textColor")));
                            }

                            if (parameters.get("textAlignment") != null && !parameters.get("textAlignment").equals("")) {
                                String textAlingment = parameters.get("textAlignment");

                                if (textAlingment.equals("left")) {
                                    textViewDiscount.setGravity(Gravity.LEFT);
                                } else if (textAlingment.equals("right")) {
                                    textViewDiscount.setGravity(Gravity.RIGHT);
                                } else if (textAlingment.equals("center")) {
                                    textViewDiscount.setGravity(Gravity.CENTER);
                                }
                            }

                            // The listener captures this row's actionTranID, prmInput and tableID
                            // locals, not shared fields, so other blocks do not change them.
                            if (discountClickable) {
                                relativeLayoutDiscount.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // The banner has no row ID, so "0" is stored as the
                                        // parameter and sent as editID 0.
                                        String ID = "0";
                                        global.addSwStateData("sw_tranID_" + actionTranID, "2");
                                        global.addSWParameter(ID, prmInput, tableID.toString());
                                        Intent SW_tabs = new Intent(RollHouse.this, ScenarioWizardTabs.class);
                                        SW_tabs.putExtra("tranID", actionTranID);
                                        SW_tabs.putExtra("stateID", "2");
                                        SW_tabs.putExtra("editID", Integer.valueOf(ID));
                                        startActivity(SW_tabs);

                                        try {
                                            // Clears the launcher badge after opening the wizard.
                                            // Launchers without badge support throw
                                            // ShortcutBadgeException, which is ignored here.
                                            ShortcutBadger.setBadge(getApplicationContext(), 0);
                                        }catch (ShortcutBadgeException e)
                                        {
                                        }

                                    }
                                });
                            }

                        }

                        Log.v("Row ", responseDataRow.toString());
                    } catch (JSONException e) {
                        Log.v("JSONException ROW", e.getMessage());
                    }
                }
            }

            // Runs after the loop even when nothing was returned, so the blur and the dialog never
            // stay up after the request ends.
            blurEffect(false);
            progressDialogDismiss();

        }
    }

    private void generateAnnouncement()
    {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int height = display.getHeight();
        int width = display.getWidth();
    }

    /**
     * Rebuilds the overlay menu from arrayListFilterMenu each time it opens. Old rows are removed,
     * and each entry gets a right-aligned name and an icon that opens it when the row is tapped.
     */
    private void filterMenuShow() {

        LinearLayout relativeLayoutFilterMenuL = (LinearLayout) findViewById(R.id.relativeLayoutFilterMenuL);

        // Clearing first stops entries from earlier openings from piling up.
        relativeLayoutFilterMenuL.removeAllViewsInLayout();
        relativeLayoutFilterMenuL.invalidate();

        Log.v("ArrayList",arrayListFilterMenu.toString());

        // The overlay is raised first and the menu button after it, so the button stays above the
        // overlay and can still be tapped.
        relativeLayoutFilterMenu.bringToFront();
        buttonMenu.bringToFront();
        relativeLayoutFilterMenu.setVisibility(View.VISIBLE);
        buttonMenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_90));

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        // Sizes are given in dp and converted to pixels by the screen density.
        float d = getResources().getDisplayMetrics().density;

        Display display = getWindowManager().getDefaultDisplay();
        int width = display.getWidth();

        Integer btnWidth = 54;
        Integer lp_AA_margin = Math.round(5*d);
        Integer lp_AB_margin = Math.round(5*d);
        // The label fills the screen width minus 72 dp. For example, 1080 px wide at density 2
        // gives 936 px labels, while the icons are 128 by 108 px with 10 px margins.
        Integer lp_AA_Width = Math.round((width - (((btnWidth+18)*d))));
        Integer lp_AB_Height = Math.round((btnWidth)*d);
        Integer lp_AB_Width = Math.round((btnWidth+10)*d);

        LinearLayout.LayoutParams lp_AA = new LinearLayout.LayoutParams(lp_AA_Width, lp_AB_Height);
        lp_AA.setMargins(lp_AA_margin, 0, lp_AA_margin, 0);

        LinearLayout.LayoutParams lp_AB = new LinearLayout.LayoutParams(lp_AB_Width, lp_AB_Height);
        lp_AB.setMargins(0, 0, lp_AB_margin, 0);

        LinearLayout.LayoutParams lp_C = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, lp_AB_Height);

        // One horizontal row per entry, in list order, so the logout row GetTranTabs adds last is
        // drawn last.
        for(int i=0; i< arrayListFilterMenu.size(); i++)
        {

            LinearLayout linearLayout_1 = new LinearLayout(this);
            linearLayout_1.setOrientation(LinearLayout.HORIZONTAL);
            linearLayout_1.setLayoutParams(lp_C);

            TextView textView_1 = new TextView(this);
            textView_1.setText(arrayListFilterMenu.get(i).get("tabName"));
            // Labels are right-aligned so they sit beside the icon on the right.
            textView_1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            textView_1.setLayoutParams(lp_AA);
            textView_1.setTextColor(Color.parseColor("#FFFFFF"));

            ImageButton imageButton_1 = new ImageButton(this);
            imageButton_1.setImageDrawable(getResources().getDrawable( R.drawable.ic_menu));
            imageButton_1.setLayoutParams(lp_AB);
            imageButton_1.setScaleType(ImageView.ScaleType.FIT_XY);
            imageButton_1.setBackgroundColor(Color.parseColor("#00000000"));
            // The icon does not take clicks, so taps fall through to the row's listener.
            imageButton_1.setClickable(false);

            // A bad or null URL throws MalformedURLException, which is an IOException, and the
            // icon keeps the ic_menu drawable.
            try
            {
                String imageURLFull =  arrayListFilterMenu.get(i).get("imageURL");
                URL imageSrc = new URL(imageURLFull);
                Picasso.with(RollHouse.this).load(imageSrc.toString()).placeholder(R.drawable.ic_menu).into(imageButton_1);
            } catch (IOException e)
            {
            }

            linearLayout_1.addView(textView_1);
            linearLayout_1.addView(imageButton_1);

            // A final copy of the index, so each row's listener reads its own entry.
            final int finalI = i;
            linearLayout_1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // tabID must be numeric. The logout row uses "-1", and the transaction is
                    // always 435.
                    Integer tabID = Integer.valueOf(arrayListFilterMenu.get(finalI).get("tabID"));
                    Integer tranID = 435;
                    String swUUID = "sw_tranID_"+tranID;

                    filterMenuItemClick(tabID,tranID,finalI,arrayListFilterMenu.size(),swUUID);

                }
            });

            relativeLayoutFilterMenuL.addView(linearLayout_1);

        }

    }

    /**
     * Either logs out when tabID is -1, or stores the tab as a "tabID" wizard parameter and opens
     * ScenarioWizardTabs on it. In both cases the menu closes afterwards. tabNumber, tabTotal and
     * swUUID are passed in, but only tabID and tranID are read.
     */
    private void filterMenuItemClick(Integer tabID,Integer tranID,Integer tabNumber,Integer tabTotal,String swUUID) {

        // tabID -1 is the logout entry appended to the menu
        if(tabID.equals(-1))
        {

            // Opens the app's local SQLite file in private mode. It is created if missing,
            // although the query below needs its parameter table.
            SQLiteDatabase sqLiteDB = openOrCreateDatabase("zenlavik.sqlite", Context.MODE_PRIVATE, null);
            Cursor checkUserData = sqLiteDB.rawQuery("SELECT parameterValue, parameterType FROM parameter WHERE parameterName = 'userData' ", null);
            if (checkUserData.moveToFirst()) {
                // The stored value is split on ":" with limit -1 so empty parts are kept. Only the
                // first part survives, so "user:abc" is saved as "user:".
                String[] checkUserDataA = checkUserData.getString(0).split(":",-1);
                String userNameAA = checkUserDataA[0];
                // A bound argument stops characters in the kept part from changing the SQL.
                sqLiteDB.execSQL("UPDATE parameter SET parameterValue = ? WHERE parameterName = 'userData' ", new Object[]{userNameAA + ":"});
            }
            checkUserData.close();
            sqLiteDB.close();

            // Signs out of the social login, then opens LoginActivity with CLEAR_TOP and
            // SINGLE_TOP so an existing login screen is reused. This activity then finishes.
            LoginManager.getInstance().logOut();
            Intent logoutIntent = new Intent(RollHouse.this, LoginActivity.class);
            logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(logoutIntent);
            finish();

            // The server logout runs after finish(). It uses only the application context and
            // Global data, so it does not need this activity's views.
            new Logout(RollHouse.this).execute();

        }
        else
        {
            // Stores the chosen tab ID under the field "tabID" with table "116", then opens the
            // wizard with that tab as editID.
            this.global.addSWParameter(Integer.toString(tabID), "tabID", "116");
            Intent SW_tabs = new Intent(RollHouse.this, ScenarioWizardTabs.class);
            SW_tabs.putExtra("tranID", tranID);
            SW_tabs.putExtra("editID", Integer.valueOf(tabID));
            SW_tabs.putExtra("stateID", "2");
            startActivity(SW_tabs);
        }

        // This runs on both branches, including after finish(), so the overlay and the button
        // rotation reset.
        filterMenuHide();

    }

    /**
     * Hides the overlay and plays rotate_0 on the menu button, the reverse of the rotate_90 that
     * filterMenuShow plays.
     */
    private void filterMenuHide() {

        relativeLayoutFilterMenu.setVisibility(View.GONE);
        buttonMenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_0));

    }

    /**
     * Tells the server the session has ended. It posts a Logout SOAP envelope with the stored
     * login data to the Json endpoint and only logs parse errors. It shows no dialog.
     */
    class Logout extends AsyncTask<Object, Void, String> {

        boolean faultStatus = false;
        Context context;

        Logout(Context context) {
            this.context = context;
        }

        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Object... params) {

            String namespace;
            // The URL is changed to the Json endpoint before use, and the same URL both receives
            // the post and forms the unused op string.
            String serviceUrl = ((Global) RollHouse.this.getApplicationContext()).getServiceUrl().replace(".asmx", "Json.asmx");
            String applicationId = ((Global) RollHouse.this.getApplicationContext()).getApplicationId();
            String loginId = ((Global) RollHouse.this.getApplicationContext()).getLoginId();
            String loginToken = ((Global) RollHouse.this.getApplicationContext()).getLoginToken();
            String applicationVersion = ((Global) RollHouse.this.getApplicationContext()).getVersion();
            Integer companyIdA = ((Global) RollHouse.this.getApplicationContext()).getCompanyIdA();
            Integer companyIdB = ((Global) RollHouse.this.getApplicationContext()).getCompanyIdB();

            String methodName = "Logout";
            namespace = "http://tempuri.org/";
            String soapAction = namespace + methodName;
            String url = serviceUrl + "?op=" + methodName;

            String languageCode = ((Global) RollHouse.this.getApplicationContext()).getLanguageCode();
            String userTypeID = ((Global) RollHouse.this.getApplicationContext()).getUserTypeID();

            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);

            String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <Logout xmlns=\"http://tempuri.org/\">\n" +
                    "      <request>\n" +
                    "        <publics>\n" +
                    "          <keys>\n" +
                    "            <keyIndex>1</keyIndex>\n" +
                    "            <keyStr>a</keyStr>\n" +
                    "            <IID>1</IID>\n" +
                    "          </keys>\n" +
                    "          <userID>" + loginId + "</userID>\n" +
                    "          <token>" + loginToken + "</token>\n" +
                    "          <version>" + applicationVersion + "</version>\n" +
                    "          <langCode>" + languageCode + "</langCode>\n" +
                    "          <companyID>" + companyIdA + "</companyID>\n" +
                    "          <iCompanyID>" + companyIdB + "</iCompanyID>\n" +
                    "          <userType>" + userTypeID + "</userType>\n" +
                    "          <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                    "          <lVersion>0</lVersion>\n" +
                    "          <appID>" + applicationId + "</appID>\n" +
                    "        </publics>\n" +
                    "      </request>\n" +
                    "    </Logout>\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";

            Soap soap = new Soap();
            // The response is checked only for className "Logout". No UI is touched, since the
            // activity has already finished.
            String responseString = soap.GetSoap(serviceUrl, soapAction, envelope);

            try {
                JSONObject reponseJson = new JSONObject(responseString);
                if (reponseJson.getString("className").equals("Logout")) {
                    JSONObject returnCode = reponseJson.getJSONObject("returnCode");
                    final Integer messageID = returnCode.getInt("messageID");
                    final String message = returnCode.getString("message");
                }
            } catch (JSONException e) {
                Log.v("JSONException", e.getMessage().toString());
            }

            return "Ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (!this.faultStatus) {

            }
        }
    }

    /**
     * Fetches the tab list for the overlay menu. doInBackground turns each returned tab into a
     * string map in arrayListFilterMenu and adds a logout row. onPostExecute closes the dialog and
     * opens the menu.
     */
    class GetTranTabs extends AsyncTask<Object, Void, String> {

        boolean faultStatus = false;
        Context context;
        Integer tranID,stateID;

        GetTranTabs(Context context, Integer tranID, Integer stateID) {
            this.context = context;
            this.tranID = tranID;
            this.stateID = stateID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialogShow();
            // Cleared before the request, so pressing the menu again does not show doubled
            // entries.
            arrayListFilterMenu.clear();
        }

        @Override
        protected String doInBackground(Object... params) {

            String namespace;
            String serviceUrl = global.getServiceUrl();
            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);

            String className = "GetTranTabs";
            namespace = "http://tempuri.org/";
            String soapAction = namespace + className;
            String url = serviceUrl + "?op=" + className;

            String languageCode = global.getLanguageCode();
            String applicationVersion = "1.1.21";
            String applicationId = global.getApplicationId();
            String loginId = global.getLoginId();
            String loginToken = global.getLoginToken();
            Integer companyIdA = global.getCompanyIdA();
            Integer companyIdB = global.getCompanyIdB();
            String userTypeID = global.getUserTypeID();

            ArrayList<Map<String, String>> SWParam = global.getScenarioWizardParameter();
            String tranFields = "";
            for (int i = 0; i < SWParam.size(); i++) {
                tranFields += "<ITranField>\n" +
                        "<ID>"+SWParam.get(i).get("ID")+"</ID>\n" +
                        "<fieldName>"+SWParam.get(i).get("fieldName")+"</fieldName>\n" +
                        "<tableID>"+SWParam.get(i).get("tableID")+"</tableID>\n" +
                        "</ITranField>";
            }

            String envelope = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <GetTranTabs xmlns=\"http://tempuri.org/\">\n" +
                    "       <request>\n" +
                    "        <publics>\n" +
                    "          <keys>\n" +
                    "            <keyIndex>1</keyIndex>\n" +
                    "            <keyStr>a</keyStr>\n" +
                    "            <IID>1</IID>\n" +
                    "          </keys>\n" +
                    "          <userID>" + loginId + "</userID>\n" +
                    "          <token>" + loginToken + "</token>\n" +
                    "          <version>" + applicationVersion + "</version>\n" +
                    "          <langCode>" + languageCode + "</langCode>\n" +
                    "          <companyID>" + companyIdA + "</companyID>\n" +
                    "          <iCompanyID>" + companyIdB + "</iCompanyID>\n" +
                    "          <userType>" + userTypeID + "</userType>\n" +
                    "          <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                    "          <lVersion>0</lVersion>\n" +
                    "          <appID>" + applicationId + "</appID>\n" +
                    "        </publics>\n" +
                    "        <tranID>"+this.tranID+"</tranID>\n" +
                    "        <stateID>"+this.stateID+"</stateID>\n" +
                    "        <oDefault>0</oDefault>\n" +
                    "        <tranFields>"+tranFields+"</tranFields>\n" +
                    "      </request>\n" +
                    "    </GetTranTabs>\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";


            // The same ".asmx" to "Json.asmx" rename as GetTranTabInputs, so the reply is read as
            // JSON.
            String urlJson = serviceUrl.replace(".asmx", "Json.asmx");



            Soap soap = new Soap();
            String responseJson = soap.GetSoap(urlJson, soapAction, envelope);
            // The login token is masked before the request is logged
            String loggedEnvelope = envelope;
            if (loginToken != null && !loginToken.isEmpty()) {
                loggedEnvelope = envelope.replace(loginToken, "***");
            }
            Log.v("Req",loggedEnvelope);
            Log.v("Res",responseJson);
            try {

                JSONObject responseJsonArray = new JSONObject(responseJson);
                JSONObject returnCode = responseJsonArray.getJSONObject("returnCode");
                final Integer messageID = returnCode.getInt("messageID");
                final String message = returnCode.getString("message");

                // On success each tab becomes one map. A missing key throws, which stops the loop
                // and keeps the tabs read so far.
                if (messageID == 0) {

                    JSONArray tabs = responseJsonArray.getJSONArray("tabs");
                    JSONArray response = new JSONArray();

                    for (int i = 0; i < tabs.length(); i++)
                    {
                        JSONObject _tabs = tabs.getJSONObject(i);

                        HashMap<String, String> tabRow = new HashMap<>();
                        tabRow.put("tabID",_tabs.getString("tabID"));
                        tabRow.put("tabName",_tabs.getString("tabName"));
                        tabRow.put("imageURL",_tabs.getString("imageURL"));
                        tabRow.put("imageURLX2",_tabs.getString("imageURLX2"));
                        tabRow.put("imageURLX3",_tabs.getString("imageURLX3"));
                        tabRow.put("detailTabCount",_tabs.getString("detailTabCount"));
                        tabRow.put("inputTypeID",_tabs.getString("inputTypeID"));
                        tabRow.put("sortID",_tabs.getString("sortID"));

                        // Tabs keep the server's order. sortID is stored but nothing here sorts by
                        // it.
                        arrayListFilterMenu.add(tabRow);

                    }

                    // The logout icon path is built from the server image path, for example
                    // "…/img" becomes "…/img/1/tranicon/19/constant_menu_exit.png".
                    String sip = global.getServerImagePath();
                    String c1 = ""+sip+"/1/tranicon/19/constant_menu_exit.png";

                    // A built-in entry with tabID "-1". filterMenuItemClick treats that value as
                    // logout, and its name is the translated "t.Logout".
                    HashMap<String, String> tabRowLogout = new HashMap<>();
                    tabRowLogout.put("tabID","-1");
                    tabRowLogout.put("tabName",getFieldValue("t.Logout"));
                    tabRowLogout.put("imageURL",c1);
                    tabRowLogout.put("imageURLX2",c1);
                    tabRowLogout.put("imageURLX3",c1);
                    tabRowLogout.put("detailTabCount","0");
                    tabRowLogout.put("inputTypeID","0");
                    tabRowLogout.put("sortID","999");

                    // Added only when messageID is 0, so a failed call leaves the menu with no
                    // rows at all.
                    arrayListFilterMenu.add(tabRowLogout);

                    String swUUID = "sw_tranID_"+tranID;

                } else {

                    // A server error shows its message on the UI thread. The menu still opens in
                    // onPostExecute, and it is empty.
                    RollHouse.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            global.showAlertDialog(GetTranTabs.this.context, message, false);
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
            // The menu opens after the dialog closes, whether or not the request succeeded.
            filterMenuShow();
        }
    }

    /**
     * Shows the dialog on the UI thread from any caller. If it is already showing, nothing
     * happens, so calls that overlap show it only once.
     */
    private void progressDialogShow() {
        RollHouse.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The message is set on every show and comes from the language table, or the
                // literal key if there is no translation.
                if (!progressDialog.isShowing()) {
                    progressDialog.setMessage(getFieldValue("t.PleaseWait"));
                    progressDialog.show();
                }
            }
        });
    }

    /**
     * Hides the dialog on the UI thread when it is showing. A RuntimeException from dismiss, such
     * as when the window is gone, is logged and not thrown.
     */
    private void progressDialogDismiss() {
        RollHouse.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        try {
                            // A second dismiss is already stopped by the isShowing check above.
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
     * Returns the translation for fieldName, or fieldName itself when none is stored. For example,
     * a missing "t.Logout" shows the text "t.Logout".
     */
    private String getFieldValue(String fieldName) {
        String l;
        l = fieldName;
        // An entry stored as null counts as missing, so null is never returned for a non-null key.
        if (languageFields.get(fieldName) != null) {
            l = languageFields.get(fieldName);
        }
        return l;
    }

    /**
     * Removes the broadcast receiver and any pending announcement advance, so neither runs against
     * this activity after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(showNotificationOnDiscount);
        if (annuncementTimer != null) {
            // The timer exists only when an announcement block was parsed, hence the null check.
            annuncementTimer.removeCallbacks(announcementRunnable);
        }
        super.onDestroy();
    }

    /**
     * Hands the back press to the host activity. getParent() is null unless this activity is
     * embedded in another one.
     */
    @Override
    public void onBackPressed() {
        RollHouse.this.getParent().onBackPressed();
    }

}

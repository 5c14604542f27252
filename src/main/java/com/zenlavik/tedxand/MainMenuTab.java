/*
 * Hosts the app's main screen: a tab bar built from server-supplied menu permissions, a top bar
 * with basket, notifications and company-search buttons, and a left side drawer that searches
 * companies by keyword and device location. onCreate wires the views, registers local broadcast
 * receivers and builds the tabs with makeTabHost. GetCompanyMenuPermissionTypes later replaces
 * menuPermissions on the UI thread and calls makeTabHost again. Company search pages through
 * results with getCompanySearchByLocation, whose request depends on the shared fields
 * listViewLastID, listViewLoadNext and the last stored location fix. The application-wide Global
 * object holds the selected company, badge counts and flags shared with the tab activities, and
 * each receiver registered in onCreate is unregistered in onDestroy.
 */
package com.zenlavik.tedxand;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.NetworkOnMainThreadException;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenlavik.scenariowizard.ScenarioWizardTab_1;
import com.zenlavik.scenariowizard.ScenarioWizardTab_Collection;
import com.zenlavik.scenariowizard.ScenarioWizardTab_list;
import com.zenlavik.scenariowizard.ScenarioWizardTabs;
import com.zenlavik.tedxand.Notification.NotificationRequest;
import com.zenlavik.tedxand.Notifications.Notifications;
import com.zenlavik.tedxand.ProcessMenu.ProcessMenu;
import com.zenlavik.tedxand.ProductBasket.ProductBasket;
import com.zenlavik.tedxand.mainMenuTab.CustomViews.RollHouse.RollHouse;
import com.zenlavik.tedxand.mainMenuTab.MainMenuProduct;
import com.zenlavik.tedxand.pointUsing.PointUsing;
import com.navdrawer.SimpleSideDrawer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implements OnTabChangeListener to recolor tabs on selection and LocationListener to receive the
 * fix used by company search. The activity itself is passed as the listener to LocationManager, so
 * each removeUpdates(this) call stops that same registration.
 */
public class MainMenuTab extends TabActivity
        implements TabHost.OnTabChangeListener,LocationListener {
    /**
     * Merged translation table read by getFieldValue; group 33 is loaded first and group 9 is put
     * over it, so a key present in both takes the group 9 text.
     */
    HashMap<String, String> languageFields;
    Global global;
    /**
     * Paging cursor sent as lastID in the company search; reset to 0 for a new search and replaced
     * by the lastID the server returns after each page.
     */
    Integer listViewLastID = 0;
    /**
     * Cleared when a search page comes back with no ICompany rows, which stops the scroll listener
     * from asking for more pages until a new search sets it true again.
     */
    Boolean listViewLoadNext = true;
    ListView listViewSearchResult;
    SimpleAdapter simpleAdapterSearchResult;
    /**
     * Backing list of the search ListView, shared by reference with simpleAdapterSearchResult, so
     * each change must be followed by notifyDataSetChanged. A row with ID "0" is the no-result
     * placeholder and ignores clicks.
     */
    ArrayList<Map<String, String>> searchResult;
    /**
     * Last stored location fix; both stay 0 until onLocationChanged runs, and while both are 0 the
     * search is sent with typeID 2 instead of 1.
     */
    double locationLongitude = 0;
    double locationLatitude = 0;
    LocationManager locationManager;
    TabHost tabHost;
    String provider;
    SimpleSideDrawer simpleSideDrawer;

    /**
     * Tab definitions, one map per entry with string values such as ID, tabID, sortID,
     * inputTypeID, name and image URLs. makeTabHost sorts this list in place by sortID; it is
     * seeded from the launching intent and replaced in place by GetCompanyMenuPermissionTypes.
     */
    ArrayList<Map<String, String>> menuPermissions = new ArrayList<>();
    TextView customNavButtonNotificationsBadge;
    ProgressBar editTextSearchKeywordProgress;
    /**
     * Starts as a value no orientation branch produces, so the first sensor reading while active
     * always counts as a change and becomes the stored state.
     */
    String lastOrientation = "ROTATION_00";
    /**
     * True between onResume and onPause; orientation changes are only recorded while it is true.
     */
    Boolean appIsActive = true;
    /**
     * Flags for the top bar buttons and the landscape barcode screen; they are read with unboxing,
     * so each key checked in checkMenuNavIconVisibility and the orientation listener must be
     * present in the map.
     */
    HashMap<String, Boolean> menuNavIcons = new HashMap<>();

    /**
     * Private preferences holding the pending notification count as a string under the key badge,
     * where "0" means none.
     */
    SharedPreferences appBadge;
    OrientationEventListener orientationEventListener;

    TextView buttonGMenuBasketBadge;
    /**
     * Builds the screen in this order: translations and intent extras, top bar buttons, side
     * drawer, search list, tabs, stored badge, receivers, then the orientation listener.
     * simpleSideDrawer is created after the click listeners are set, which works because those
     * listeners only read it when clicked.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu_tab);

        global = (Global) getApplicationContext();
        languageFields  = ((Global) getApplicationContext()).getLanguageValues(33);
        HashMap<String, String>languageExFields = ((Global) getApplicationContext()).getLanguageValues(9);
        languageFields.putAll(languageExFields);
        appBadge = getSharedPreferences("appBadge", Context.MODE_PRIVATE);
        // Permissions passed by the caller seed the first tab build; without the extra the list
        // stays empty and makeTabHost adds only the More tab.
        if(getIntent().getSerializableExtra("menuPermissions")!=null){
            menuPermissions =(ArrayList<Map<String, String>>)getIntent().getSerializableExtra("menuPermissions");
        }
        if(getIntent().getStringExtra("basketListIconLoad")!=null){
            // Any value other than "0" starts a download of the basket section icons; a missing
            // extra skips the download as well.
            Boolean basketListIconLoad = !getIntent().getStringExtra("basketListIconLoad").equals("0");
            if(basketListIconLoad){
                Log.v("Icon",getIntent().getStringExtra("basketListIconLoad"));
                new getBasketIconListXml(MainMenuTab.this).execute();
            }
        }
        menuNavIcons = global.getMenuNavIcons();
        Log.v("MenuNavIcons",menuNavIcons.toString());

        // Only a signed-in user, not the fixed guest login email, is sent to NotificationRequest
        // at startup.
        if(!global.getLoginEmail().equals("guest@demo.example")){
            Intent intent_aa = new Intent(MainMenuTab.this,NotificationRequest.class);
            startActivity(intent_aa);
        }
        RelativeLayout layout= (RelativeLayout)findViewById(R.id.customNavLayout);
        ImageButton customNavButtonBack = (ImageButton)findViewById(R.id.customNavButtonBack);
        ImageButton customNavButtonBasket = (ImageButton)findViewById(R.id.customNavButtonBasket);
        TextView     customNavButtonBasketBadge = (TextView)findViewById(R.id.customNavButtonBasketBadge);
        customNavButtonNotificationsBadge = (TextView)findViewById(R.id.customNavButtonNotificationsBadge);
        RelativeLayout customNavButtonBasketLayout = (RelativeLayout)findViewById(R.id.customNavButtonBasketLayout);
        RelativeLayout customNavButtonNotificationsLayout = (RelativeLayout)findViewById(R.id.customNavButtonNotificationsLayout);
        ImageButton customNavButtonNotifications  = (ImageButton)findViewById(R.id.customNavButtonNotifications);
        TextView customNavTextViewTitle = (TextView) findViewById(R.id.customNavTextViewTitle);
        ImageView customNavTextViewTitleIcon = (ImageView) findViewById(R.id.customNavTextViewTitleIcon);
        // The left nav button shows a search icon and toggles the company search drawer.
        customNavButtonBack.setImageResource(R.drawable.ic_nav_search);
        int basketBadgeSize = ((Global) getApplicationContext()).getServerBasketBadge();
        // Badge text is padded with a space on each side, e.g. a count of 3 shows as " 3 ".
        customNavButtonBasketBadge.setText(" "+Integer.toString(basketBadgeSize)+" ");
        // Starts with the notification badge hidden and the bell in the normal nav color; a stored
        // count is applied further down in onCreate.
        updateNotificationsBadge("clear",0);

        customNavButtonBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                RelativeLayout relativeLayoutRemoveSelected =(RelativeLayout)findViewById(R.id.relativeLayoutRemoveSelected) ;
                TextView textViewRemoveSelectedCompany=(TextView)findViewById(R.id.textViewRemoveSelectedCompany);
                Button buttonRemoveSelectedCompany= (Button)findViewById(R.id.buttonRemoveSelectedCompany);
                buttonRemoveSelectedCompany.setText(getFieldValue("b.Remove"));
                // Opening the drawer clears the keyword, which goes through the TextWatcher below
                // and starts a search from the first page, then asks for a location fix that can
                // start another search.
                if(simpleSideDrawer.isClosed()==true) {
                    EditText editTextSearchKeyword =(EditText)findViewById(R.id.editTextSearchKeyword);
                    editTextSearchKeyword.setText("");
                    simpleSideDrawer.openLeftSide();
                    startUpdateLocation();
                    // The progress view is looked up only here, so search tasks started before the
                    // drawer first opens find it null and skip the spinner.
                    editTextSearchKeywordProgress = (ProgressBar)findViewById(R.id.editTextSearchKeywordProgress);
                    // The remove row is shown only while a selected company name is stored in
                    // Global; otherwise it is hidden.
                    if(! global.getCompanyNameSelected().equals("") ){
                        relativeLayoutRemoveSelected.setVisibility(View.VISIBLE);
                        textViewRemoveSelectedCompany.setText(global.getCompanyNameSelected());
                        buttonRemoveSelectedCompany.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // Removing the selection points company A, company B and the
                                // promotion company back at the user's own company ID.
                                global.setCompanyIdA(global.getCompanyId());
                                global.setCompanyIdB(global.getCompanyId());
                                global.setCompanyIdPromotionSelected(global.getCompanyId());
                                global.setCompanyNameSelected("");
                                simpleSideDrawer.toggleLeftDrawer();
                                closeKeyboard();
                                // Refresh sequence shared with a search row click: flag dashboard
                                // and product reloads, rebuild tabs from the current list, reload
                                // permissions from the server (which rebuilds again on success),
                                // flag the feed reload, and notify listeners through updateIfNeed.
                                global.setDashboardUpdateStatus(1);
                                global.setProductdUpdateStatus(1);
                                makeTabHost(true);
                                locationManager.removeUpdates(MainMenuTab.this);
                                (new GetCompanyMenuPermissionTypes(MainMenuTab.this)).execute();
                                updateFirstTab();
                                LocalBroadcastManager.getInstance(MainMenuTab.this).sendBroadcast(new Intent("updateIfNeed"));
                            }
                        });
                    }else {
                        relativeLayoutRemoveSelected.setVisibility(View.GONE);
                    }
                }else{
                    simpleSideDrawer.closeLeftSide();
                    closeKeyboard();
                }
            }
        });
        // The guest login is sent to the login screen instead of the basket; the notifications
        // button below uses the same check.
        customNavButtonBasket.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(((Global)getApplicationContext()).getLoginEmail().equals("guest@demo.example")) {
                    Intent intent = new Intent(MainMenuTab.this, LoginActivity2.class);
                    startActivity(intent);
                }else{
                    Intent intentA = new Intent(MainMenuTab.this, ProductBasket.class);
                    startActivity(intentA);
                }
            }
        });
        customNavButtonNotifications.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(((Global)getApplicationContext()).getLoginEmail().equals("guest@demo.example")) {
                    Intent intent = new Intent(MainMenuTab.this, LoginActivity2.class);
                    startActivity(intent);
                }else{
                    // Opening the notification list resets the in-app badge, the launcher icon
                    // badge (ShortcutBadger errors are ignored) and the stored count to 0 before
                    // starting Notifications; commit writes the preference synchronously.
                    updateNotificationsBadge("clear",0);
                    try{ShortcutBadger.setBadge(getApplicationContext(),0);}catch (ShortcutBadgeException e){}
                    SharedPreferences.Editor badgeEdit = appBadge.edit();
                    badgeEdit.putString("badge", "0");
                    badgeEdit.commit();
                    Intent intent = new Intent(MainMenuTab.this, Notifications.class);
                    startActivity(intent);
                }
            }
        });
        String companyName = ((Global) getApplicationContext()).getCompanyName();
        customNavTextViewTitle.setText(companyName);

        // A configured nav logo replaces the company name text; when the logo view or the logo is
        // missing, the name stays visible.
        if(customNavTextViewTitleIcon!=null && (global.getAppNavLogo()!=null)){
            customNavTextViewTitle.setVisibility(View.GONE);
            customNavTextViewTitleIcon.setImageDrawable(global.getAppNavLogo());
            customNavTextViewTitleIcon.setVisibility(View.VISIBLE);
        }

        // Applies the top bar flags now; makeTabHost applies them again after each rebuild.
        checkMenuNavIconVisibility();
        // Reports RESULT_CANCELED to a caller unless this is set again later.
        setResult(RESULT_CANCELED);

        simpleSideDrawer =  new SimpleSideDrawer(this);
        simpleSideDrawer.setLeftBehindContentView(R.layout.slider_left_menu);


        final EditText editTextSearchKeyword =(EditText)findViewById(R.id.editTextSearchKeyword);
        // Each text change restarts the search from the first page: cursor 0, paging re-enabled,
        // list emptied, then a request with the current text, or an empty string when the field is
        // empty.
        editTextSearchKeyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                listViewLastID=0;
                listViewLoadNext=true;
                searchResult.clear();
                String searchText = "";
                if(editTextSearchKeyword.getText().length()>0)
                    searchText = editTextSearchKeyword.getText().toString();
                new getCompanySearchByLocation(MainMenuTab.this,searchText).execute();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Assigned after the watcher is attached; the watcher only runs on later edits, by which
        // time the list exists.
        searchResult = new ArrayList<>();

        // Placeholder row shown before any search; ID "0" makes the click listener ignore it and
        // the empty distance leaves the second line blank.
        HashMap<String,String> rowData=new HashMap<>();
        rowData.put("ID", "0");
        rowData.put("name", getString(R.string.textNoResult));
        rowData.put("distance", "");
        searchResult.add(rowData);

        String[] from = new String[] { "name", "distance" };
        listViewSearchResult = (ListView) findViewById(R.id.listViewSearchResult);

        // Maps the name key to text1 and the distance key to text2 of each row layout.
        simpleAdapterSearchResult = new SimpleAdapter(MainMenuTab.this,searchResult,R.layout.listview_detail_text,from,new int[] {R.id.text1, R.id.text2});
        listViewSearchResult.setAdapter(simpleAdapterSearchResult);

        listViewSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if("0".equals(searchResult.get(position).get("ID")))
                    return;
                // Selecting a company makes it company A and the promotion company while company B
                // is set to the user's own company; the stored ID string must parse as an integer.
                global.setCompanyIdA(Integer.valueOf(searchResult.get(position).get("ID")));
                global.setCompanyIdB(global.getCompanyId());
                global.setCompanyIdPromotionSelected(Integer.valueOf(searchResult.get(position).get("ID")));
                global.setCompanyNameSelected(searchResult.get(position).get("name"));

                simpleSideDrawer.toggleLeftDrawer();
                closeKeyboard();
                global.setDashboardUpdateStatus(1);
                global.setProductdUpdateStatus(1);

                makeTabHost(true);
                // locationManager is assigned by startUpdateLocation, so it stays null until the
                // drawer has been opened once.
                if(locationManager!=null)
                    locationManager.removeUpdates(MainMenuTab.this);
                (new GetCompanyMenuPermissionTypes(MainMenuTab.this)).execute();
                updateFirstTab();
                LocalBroadcastManager.getInstance(MainMenuTab.this).sendBroadcast(new Intent("updateIfNeed"));
                 }

        });
        listViewSearchResult.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Do nothing
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Loads the next page when the last visible row sits two rows before the end,
                    // e.g. 22 rows with rows 0 to 19 visible gives 0 + 20 == 22 - 2. A list with
                    // no rows is excluded.
                    if(firstVisibleItem + visibleItemCount == totalItemCount-2 && totalItemCount!=0)
                        if (listViewLoadNext) {
                            String searchText = editTextSearchKeyword.getText().toString();
                            new getCompanySearchByLocation(MainMenuTab.this, searchText).execute();
                        }
                }
            }
        );

        // First tab build, using the permissions that came with the intent.
        makeTabHost(true);
        editTextSearchKeyword.setHint(getFieldValue("h.Search"));

        // Restores the count stored in preferences, e.g. "4" shows a badge of 4, while "0" leaves
        // it hidden; the stored value must be numeric.
        if(!appBadge.getString("badge","0").equals("0")){
            updateNotificationsBadge("add",Integer.valueOf(appBadge.getString("badge","0")) );
        }
        // Each receiver registered here is matched by an unregister call in onDestroy; the action
        // strings are what the senders elsewhere in the app must use.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("NotificationBadgeUpdate"));
        LocalBroadcastManager.getInstance(this).registerReceiver(openPaymentConfirmation, new IntentFilter("openPaymentConfirmation"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mainMenuReloadTabs, new IntentFilter("MainMenuReloadTabs"));
        LocalBroadcastManager.getInstance(this).registerReceiver(updateTabBadgeReceiver, new IntentFilter("UpdateTabBadge"));
        LocalBroadcastManager.getInstance(this).registerReceiver(goTabZero, new IntentFilter("NotificationGoTabZero"));
        LocalBroadcastManager.getInstance(this).registerReceiver(tabBarHide, new IntentFilter("TabBarHide"));
        LocalBroadcastManager.getInstance(this).registerReceiver(navBarHide, new IntentFilter("NavBarHide"));


        // When launched with notificationListShow, opens the notification list right away after
        // resetting every badge count, the same steps as tapping the bell.
        if(Boolean.valueOf(getIntent().getBooleanExtra("notificationListShow", false))){
            runOnUiThread(new Runnable() {
                public void run() {
                    updateNotificationsBadge("clear",0);
                    try{ShortcutBadger.setBadge(getApplicationContext(),0);}catch (ShortcutBadgeException e){}
                    SharedPreferences.Editor badgeEdit = appBadge.edit();
                    badgeEdit.putString("badge", "0");
                    badgeEdit.commit();
                    Intent intent = new Intent(MainMenuTab.this, Notifications.class);
                    startActivity(intent);
                }
            });
        }
        // Maps sensor degrees to four named states and opens the horizontal card screen when the
        // device turns away from the ROTATION_90 state.
        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL ) {
            @Override
            public void onOrientationChanged(int orientation) {
                // determine our orientation based on sensor response
                String currentOrientation = "";
                String previusOrientation = lastOrientation ;
                Boolean orientationChanged = false;

                // Degrees map to states as follows: below 55 or from 305 up, including the -1
                // reported when the device lies flat, gives ROTATION_90; 55 to 134 gives
                // ROTATION_180; 135 to 224 gives ROTATION_270; 225 to 304 gives ROTATION_0.
                // Example: 100 gives ROTATION_180.
                if (orientation < 305 && orientation >= 55) {
                    if (orientation >= 45 && orientation < 135) {
                        currentOrientation = "ROTATION_180";
                    } else {
                        if(orientation >=135 && orientation <225){
                            currentOrientation = "ROTATION_270";
                        } else {
                            if(orientation >=225 && orientation <315){
                                currentOrientation = "ROTATION_0";
                            }
                        }
                    }
                } else {
                    currentOrientation = "ROTATION_90";
                }
                // Changes are stored only while the activity is active, so a rotation made while
                // paused is seen as a change on the next reading after resume.
                if(!currentOrientation.equals(lastOrientation) && appIsActive){
                    lastOrientation = currentOrientation;
                    orientationChanged=true;
                }
                // MyCardHorizontal opens only when the state moves from ROTATION_90 to another
                // state, the showBarcodeInLandscape flag is true and the user type is 1; e.g.
                // ROTATION_90 then ROTATION_0 opens it, ROTATION_0 then ROTATION_180 does not.
                if(orientationChanged && !currentOrientation.equals("ROTATION_90") && previusOrientation.equals("ROTATION_90") && menuNavIcons.get("showBarcodeInLandscape") &&global.getUserTypeId()==1){
                    Intent myCardHorizontal = new Intent(MainMenuTab.this, MyCardHorizontal.class);
                    startActivity(myCardHorizontal);
                }
            }
        };

        // Without a usable sensor the field is set to null, which onDestroy checks before
        // disabling.
        if (orientationEventListener.canDetectOrientation()){
            orientationEventListener.enable();
        }else {
            orientationEventListener =null;
        }
    }
    /**
     * Stops the sensor listener and unregisters every receiver from onCreate so none of them runs
     * against a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(orientationEventListener!=null){
            orientationEventListener.disable();
            orientationEventListener = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(openPaymentConfirmation);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mainMenuReloadTabs);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateTabBadgeReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(goTabZero);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(tabBarHide);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(navBarHide);
    }
    /**
     * Handles NotificationBadgeUpdate: a badge extra above 0 shows that count, 0 or less hides the
     * badge, and the extra must be numeric. On every broadcast, with or without the extra, the
     * basket badge is refreshed from Global and the basket button shakes.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getStringExtra("badge") != null) {
                    Integer badgeInt = Integer.valueOf(intent.getStringExtra("badge"));
                    if (badgeInt > 0) {
                        updateNotificationsBadge("add",badgeInt);
                    } else {
                        updateNotificationsBadge("clear",0);
                    }
            }
            TextView customNavButtonBasketBadge = (TextView) findViewById(R.id.customNavButtonBasketBadge);
            customNavButtonBasketBadge.setText(Integer.toString(global.getServerBasketBadge()));
            ImageButton customNavButtonBasket = (ImageButton) findViewById(R.id.customNavButtonBasket);
            Animation shake = AnimationUtils.loadAnimation(MainMenuTab.this, R.anim.shake);
            customNavButtonBasket.startAnimation(shake);
            }
    };
    /**
     * Handles openPaymentConfirmation: reads tranID from the JSON string in jsonPrm and the edit
     * ID from ID (0 when absent), records wizard parameter and state for that transaction in
     * Global, then opens ScenarioWizardTabs for a result. A missing or unparseable jsonPrm is only
     * logged and no wizard opens; CloseMyCard is broadcast in both cases.
     */
    private BroadcastReceiver openPaymentConfirmation = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String jsonPrm_ = "";
            if(intent.getStringExtra("jsonPrm")!=null){
                jsonPrm_= intent.getStringExtra("jsonPrm");
            }
            final Integer ID_;
            if(intent.getStringExtra("ID")!=null){
                ID_ = Integer.valueOf(intent.getStringExtra("ID"));
            }else {
                ID_=0;
            }
            try {
                final JSONObject jsonObject = new JSONObject(jsonPrm_);
                final Integer tranID = jsonObject.getInt("tranID");

                runOnUiThread(new Runnable() {
                    public void run() {
                        global.addSWParameter(Integer.toString(ID_), "ID", "0");
                        // The state key carries the transaction ID, e.g. tranID 12 stores
                        // sw_tranID_12 with value 1.
                        global.addSwStateData( "sw_tranID_" + String.valueOf(tranID), "1");
                        Intent SW_tabs = new Intent(MainMenuTab.this, ScenarioWizardTabs.class);
                        SW_tabs.putExtra("tranID", tranID);
                        SW_tabs.putExtra("editID", ID_);
                        SW_tabs.putExtra("stateID", "1");
                        SW_tabs.putExtra("titleText", "");
                        startActivityForResult(SW_tabs, 9999);
                    }
                });
            } catch (JSONException e) {
                Log.v("JSONException", e.getMessage().toString());
            }
            Intent intent_  = new Intent("CloseMyCard");
            LocalBroadcastManager.getInstance(MainMenuTab.this).sendBroadcast(intent_);
        }
    };
    /**
     * Handles MainMenuReloadTabs by reloading permissions from the server, which rebuilds the tab
     * bar on success.
     */
    private BroadcastReceiver mainMenuReloadTabs = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            (new GetCompanyMenuPermissionTypes(MainMenuTab.this)).execute();
        }
    };
    /**
     * Handles UpdateTabBadge by passing both extras to updateTabBadge, which needs a tabID that is
     * not null and a numeric badge.
     */
    private BroadcastReceiver updateTabBadgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tabID = intent.getStringExtra("tabID");
            String badge = intent.getStringExtra("badge");
            updateTabBadge(tabID,badge);
        }
    };
    /**
     * Handles NotificationGoTabZero by selecting the first tab position, which is the social media
     * tab when permission ID 1 exists.
     */
    private BroadcastReceiver goTabZero = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                public void run() {
                    tabHost.setCurrentTab(0);
                }
            });
        }
    };
    /**
     * Handles TabBarHide by hiding the tab widget; no code in this class makes it visible again.
     */
    private BroadcastReceiver tabBarHide = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                public void run() {
                    tabHost.getTabWidget().setVisibility(View.GONE);
                }
            });

        }
    };
    /**
     * Handles NavBarHide by hiding the top bar, the same step makeTabHost takes when it builds a
     * tab for permission ID 27.
     */
    private BroadcastReceiver navBarHide = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            runOnUiThread(new Runnable() {
                public void run() {
                    RelativeLayout layout= (RelativeLayout)findViewById(R.id.customNavLayout);
                    if(layout!=null)
                        layout.setVisibility(View.GONE);
                }
            });

        }
    };
    /**
     * Sets the Global flag that asks the feed list to reload.
     */
    private void updateFirstTab(){
        global.setUpdateFeedList(true);
    }

    /**
     * Finds the tab whose indicator tag, set by tabItemCustom, equals tabID and shows the badge
     * when it parses above 0, e.g. "3" shows 3 while "0" hides the frame and resets its text to 0.
     * Untagged tabs count as "-1", so they never match a permission ID, and with no match nothing
     * changes.
     */
    private void updateTabBadge(String tabID, String badge){

        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            View tab = tabHost.getTabWidget().getChildAt(i);
            String tabID_ = "-1";
            if(tab.getTag()!=null){
                tabID_=tab.getTag().toString();
            }
            if(tabID.equals(tabID_)){
                FrameLayout frameLayoutBadge = (FrameLayout)tab.findViewById(R.id.frameLayoutBadge);
                TextView textViewBadge = (TextView)frameLayoutBadge.findViewById(R.id.textViewBadge);
                if(Integer.valueOf(badge)>0){
                    frameLayoutBadge.setVisibility(View.VISIBLE);
                    textViewBadge.setText(badge);
                }else {
                    frameLayoutBadge.setVisibility(View.GONE);
                    textViewBadge.setText("0");
                }
            }
        }

    }

    /**
     * Selects the tab whose indicator tag equals tabID; with no match the current tab stays
     * selected. makeTabHost uses it to honor the server's activeTabID after a rebuild.
     */
    private void changeTabSelected(String tabID){
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            View tab = tabHost.getTabWidget().getChildAt(i);
            String tabID_ = "-1";
            if(tab.getTag()!=null){
                tabID_=tab.getTag().toString();
            }
            if(tabID.equals(tabID_)){
                tabHost.setCurrentTab(i);
            }
        }

    }

    /**
     * Shows or hides the basket, notifications and search buttons from the three top bar flags; a
     * missing key throws when unboxed, so the flags must be set before this runs.
     */
    private void checkMenuNavIconVisibility(){
        ImageButton customNavButtonBack = (ImageButton)findViewById(R.id.customNavButtonBack);
        RelativeLayout customNavButtonBasketLayout = (RelativeLayout)findViewById(R.id.customNavButtonBasketLayout);
        RelativeLayout customNavButtonNotificationsLayout = (RelativeLayout)findViewById(R.id.customNavButtonNotificationsLayout);
        TextView customNavButtonBasketBadge = (TextView)findViewById(R.id.customNavButtonBasketBadge);


        if(!menuNavIcons.get("topBasketActive")){
            customNavButtonBasketLayout.setVisibility(View.GONE);
        }else {
            customNavButtonBasketLayout.setVisibility(View.VISIBLE);
        }
        if(!menuNavIcons.get("topNotificationActive")){
            customNavButtonNotificationsLayout.setVisibility(View.GONE);
        }else {
            customNavButtonNotificationsLayout.setVisibility(View.VISIBLE);
        }
        if(!menuNavIcons.get("topCompanySearchActive")){
            customNavButtonBack.setVisibility(View.GONE);
        }else {
            customNavButtonBack.setVisibility(View.VISIBLE);
        }

    }
    /**
     * Updates the notification bell: clear hides the badge and tints the button in the normal nav
     * color, add shows size as the count and tints it in the active color. A type other than the
     * three handled changes nothing.
     */
    private void updateNotificationsBadge(String type,int size){
        ImageButton customNavButtonNotifications = (ImageButton)findViewById(R.id.customNavButtonNotifications);
        if(type.equals("clear")){
            // INVISIBLE rather than GONE keeps the badge's space in the layout, so hiding it does
            // not shift the button.
            customNavButtonNotificationsBadge.setText(" 0 ");
            customNavButtonNotificationsBadge.setVisibility(View.INVISIBLE);
            int buttonColor = getResources().getColor(R.color.navTextColor);
            customNavButtonNotifications.setColorFilter(buttonColor);
        }else if(type.equals("addOne")){
            int newSize = Integer.valueOf(customNavButtonNotificationsBadge.getText().toString())+1;
            customNavButtonNotificationsBadge.setText(" "+ Integer.toString(newSize) + " ");
            customNavButtonNotificationsBadge.setVisibility(View.VISIBLE);
            int notificationsActiveColor = getResources().getColor(R.color.notificationsActiveColor);
            customNavButtonNotifications.setColorFilter(notificationsActiveColor);
        }else if(type.equals("add")){
            customNavButtonNotificationsBadge.setText(" "+ Integer.toString(size) + " ");
            customNavButtonNotificationsBadge.setVisibility(View.VISIBLE);
            int notificationsActiveColor = getResources().getColor(R.color.notificationsActiveColor);
            customNavButtonNotifications.setColorFilter(notificationsActiveColor);
        }

    }
    /**
     * Returns the translated text for a key, or the key itself when no translation exists, e.g. a
     * missing b.Remove shows the text b.Remove.
     */
    private String getFieldValue(String fieldName){
        String ret = fieldName;
        if(languageFields.get(fieldName)!=null){
            ret = languageFields.get(fieldName);
        }
        return  ret;
    }

    /**
     * Rebuilds the whole tab bar from menuPermissions: removes all tabs, adds the social media tab
     * when ID 1 is present, then one tab per permission in sortID order, and the More tab last.
     * Entries with tabID above 0 open scenario wizard screens; the rest map fixed IDs 2, 3 and 4
     * to built-in screens. It runs on the UI thread and ends by selecting the server's active tab
     * and reapplying the top bar flags.
     */
    private void makeTabHost(Boolean createNewStatus){
        float den = getResources().getDisplayMetrics().density;

        Boolean showSocialMedia = false;
        Drawable socialMediaTabIcon=null;
        Integer ID, tabID,inputTypeID ,locationRequestType, i;
        // This first pass only looks for the social media entry, ID 1, and its icon.
        for(i=0; i < menuPermissions.size(); i++){
            ID = Integer.valueOf(menuPermissions.get(i).get("ID"));
            if(ID.equals(1)){
                showSocialMedia = true;
                String imageURL = menuPermissions.get(i).get("imageURL");
                // Screen density picks the image variant: above 2, e.g. 3.0, uses imageURLX3;
                // above 1 up to 2, e.g. 2.0, uses imageURLX2; 1.0 or less keeps imageURL. A null
                // or empty URL keeps the default icon.
                if(den>2){
                    imageURL = menuPermissions.get(i).get("imageURLX3");
                }else if(den>1){
                    imageURL = menuPermissions.get(i).get("imageURLX2");
                }
                if( imageURL!=null && !imageURL.equals("")){
                    try {
                        // drawableFromUrl downloads synchronously on whichever thread runs
                        // makeTabHost. IOException and a refused main-thread download are caught here.
                        socialMediaTabIcon = drawableFromUrl(imageURL);
                    } catch (IOException ex) {
                        Log.v("IOEXception", ex.getMessage().toString());
                    } catch (NetworkOnMainThreadException ex) {
                        Log.v("IOEXception", String.valueOf(ex));
                    }
                }
            }
        }


        Intent intent;
        TabHost.TabSpec spec;
        tabHost = getTabHost();
        tabHost.setCurrentTab(4);
        // clearAllTabs removes the tabs of the previous build so repeated calls do not add
        // duplicates.
        tabHost.clearAllTabs();
        // Registering this activity makes onTabChanged recolor the tabs on each selection,
        // including selections made during this build.
        tabHost.setOnTabChangedListener(this);
        Drawable tabIcon_1 = getResources().getDrawable(R.drawable.icon_tab_zenlavik);
        if(socialMediaTabIcon!=null){
            tabIcon_1=socialMediaTabIcon;
        }
        if(tabIcon_1!=null)
            tabIcon_1.setColorFilter(getResources().getColor(R.color.tabTextColor), PorterDuff.Mode.SRC_ATOP);
        // The social media tab is labelled with the company name from Global and tagged "1",
        // matching its permission ID.
        View tabIndicator_1 = tabItemCustom(MainMenuTab.this, global.getCompanyName(), tabIcon_1,"1");
        if(showSocialMedia){
            intent = new Intent().setClass(MainMenuTab.this, MainMenu.class);
            spec = tabHost.newTabSpec("1").setIndicator(tabIndicator_1).setContent(intent);
            tabHost.addTab(spec);
        }

        // One empty array shared by every wizard tab entry stored below.
        JSONArray tabList= new JSONArray();

        if(menuPermissions.size()>0){
            // Orders tabs by numeric sortID, e.g. sortIDs 10, 2 and 7 give 2, 7, 10; equal sortIDs
            // keep their list order because the sort is stable, and a missing or non-numeric
            // sortID throws.
            Collections.sort(menuPermissions, new Comparator<Map<String,String>>(){
                @Override
                public int compare(Map<String, String> m1, Map<String, String> m2) {

                    return Integer.valueOf(m1.get("sortID")).compareTo(Integer.valueOf(m2.get("sortID")));
                }
            });
        }
        // ID, tabID and inputTypeID are required in every entry and must be numeric strings.
        for(i=0; i < menuPermissions.size(); i++){
            ID = Integer.valueOf(menuPermissions.get(i).get("ID"));
            tabID = Integer.valueOf(menuPermissions.get(i).get("tabID"));
            inputTypeID = Integer.valueOf(menuPermissions.get(i).get("inputTypeID"));
            String name = menuPermissions.get(i).get("name");
            // Optional keys fall back to the string NULL and to -1. The list built by
            // GetCompanyMenuPermissionTypes has no tabBackgroundImageURL or locationRequestType
            // key, so these defaults apply to server-loaded tabs.
            String tabBackgroundColor ="NULL";
            if(menuPermissions.get(i).get("tabBackgroundColor")!=null){
                tabBackgroundColor = menuPermissions.get(i).get("tabBackgroundColor");
            }
            String tabBackgroundImageURL ="NULL";
            if(menuPermissions.get(i).get("tabBackgroundImageURL")!=null){
                tabBackgroundImageURL = menuPermissions.get(i).get("tabBackgroundImageURL");
            }

            locationRequestType = -1;
            if(menuPermissions.get(i).get("locationRequestType")!=null){
                locationRequestType = Integer.valueOf(menuPermissions.get(i).get("locationRequestType"));
            }
            // Same density-based choice of icon URL as in the first pass.
            String imageURL = menuPermissions.get(i).get("imageURL");
            if(den>2){
                imageURL = menuPermissions.get(i).get("imageURLX3");
            }else if(den>1){
                imageURL = menuPermissions.get(i).get("imageURLX2");
            }
            // A positive tabID marks a server-defined wizard tab; 0 or less falls through to the
            // fixed IDs in the switch.
            if(tabID>0){
                // Permission ID 27 opens RollHouse, which also receives the background image URL
                // and location request type, and its build hides the top bar.
                if(ID==27){
                    // Wizard tabs all share the key sw_tranID_0, since the transaction ID here is
                    // 0.
                    String swUUID = "sw_tranID_" + String.valueOf(0);
                    String tabIconUrl = imageURL;
                    // ic_tab_add stays as the icon when the URL is empty or the download fails.
                    Drawable tabIcon = getResources().getDrawable(R.drawable.ic_tab_add);
                    if(tabIconUrl!=null && !tabIconUrl.equals("")){
                        try {
                            tabIcon = drawableFromUrl(tabIconUrl);
                        } catch (IOException ex) {
                            Log.v("IOEXception", ex.getMessage().toString());
                        } catch (NetworkOnMainThreadException ex) {
                            Log.v("IOEXception", String.valueOf(ex));
                        }
                    }
                    if(tabIcon!=null)
                        tabIcon.setColorFilter(Color.parseColor("#808080"), PorterDuff.Mode.SRC_ATOP);
                    intent = new Intent().setClass(MainMenuTab.this, RollHouse.class);
                    intent.putExtra("tabID", tabID);
                    intent.putExtra("tranID", 0);
                    intent.putExtra("tabNumber", 0);
                    intent.putExtra("tabTotal", 0);
                    intent.putExtra("editID", 0);
                    intent.putExtra("swUUID", swUUID);
                    intent.putExtra("reloadDataOnSelect", false);
                    intent.putExtra("tabBackgroundColor", tabBackgroundColor);
                    intent.putExtra("tabBackgroundImageURL", tabBackgroundImageURL);
                    intent.putExtra("locationRequestType", locationRequestType);

                    // actionTypeID "1" marks a tab that needs a signed-in user; any other value or
                    // a missing key passes false.
                    Boolean loginReuired = false;
                    if(menuPermissions.get(i).get("actionTypeID")!=null){
                        if(menuPermissions.get(i).get("actionTypeID").equals("1")) {
                            loginReuired = true;
                        }
                    }
                    intent.putExtra("loginRequired", loginReuired);
                    // The indicator tag and the spec tag are both the permission ID, which
                    // updateTabBadge, changeTabSelected and onTabChanged look up.
                    final View tabIndicator = tabItemCustom(MainMenuTab.this, name, tabIcon,Integer.toString(ID));
                    spec = tabHost.newTabSpec(Integer.toString(ID)).setIndicator(tabIndicator).setContent(intent);
                    tabHost.addTab(spec);
                    try {
                        // Stores an entry with empty tabs, filterData and fTabData under the
                        // shared key in Global's scenario wizard data; each wizard tab writes the
                        // same shape, so the last write is the one kept.
                        JSONArray filterData = new JSONArray();
                        JSONArray fTabData = new JSONArray();
                        JSONObject tabListA = new JSONObject();
                        tabListA.put("tabs", tabList);
                        tabListA.put("filterData", filterData);
                        tabListA.put("fTabData", fTabData);
                        global.getScenarioWizardData().put( swUUID, tabListA);
                    }catch (JSONException ex) {
                        Log.v("JSONException", ex.getMessage().toString());
                    }
                    // Posted to the UI thread, so the top bar is hidden once the work already
                    // running there has finished.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            RelativeLayout layout= (RelativeLayout)findViewById(R.id.customNavLayout);
                            if(layout!=null)
                                layout.setVisibility(View.GONE);
                        }
                    });
                }else{
                    String swUUID = "sw_tranID_" + String.valueOf(0);
                    String tabIconUrl = imageURL;
                    Drawable tabIcon = getResources().getDrawable(R.drawable.ic_tab_add);
                    if(tabIconUrl!=null && !tabIconUrl.equals("")){
                        try {
                            tabIcon = drawableFromUrl(tabIconUrl);
                        } catch (IOException ex) {
                            Log.v("IOEXception", ex.getMessage().toString());
                        } catch (NetworkOnMainThreadException ex) {
                            Log.v("IOEXception", String.valueOf(ex));
                        }
                    }
                    if(tabIcon!=null)
                        tabIcon.setColorFilter(Color.parseColor("#808080"), PorterDuff.Mode.SRC_ATOP);

                    // inputTypeID picks the wizard screen: 14 opens the list screen, 32 the
                    // collection screen, anything else ScenarioWizardTab_1.
                    if(inputTypeID==14){
                        intent = new Intent().setClass(MainMenuTab.this, ScenarioWizardTab_list.class);
                    }else if (inputTypeID==32){
                        intent = new Intent().setClass(MainMenuTab.this, ScenarioWizardTab_Collection.class);
                    } else{
                        intent = new Intent().setClass(MainMenuTab.this, ScenarioWizardTab_1.class);
                    }
                    intent.putExtra("tabID", tabID);
                    intent.putExtra("tranID", 0);
                    intent.putExtra("tabNumber", 0);
                    intent.putExtra("tabTotal", 0);
                    intent.putExtra("editID", 0);
                    intent.putExtra("swUUID", swUUID);
                    intent.putExtra("reloadDataOnSelect", false);
                    intent.putExtra("tabBackgroundColor", tabBackgroundColor);

                    Boolean loginReuired = false;
                    if(menuPermissions.get(i).get("actionTypeID")!=null){
                        if(menuPermissions.get(i).get("actionTypeID").equals("1")) {
                            loginReuired = true;
                        }
                    }
                    intent.putExtra("loginRequired", loginReuired);
                    final View tabIndicator = tabItemCustom(MainMenuTab.this, name, tabIcon,Integer.toString(ID));
                    spec = tabHost.newTabSpec(Integer.toString(ID)).setIndicator(tabIndicator).setContent(intent);
                    tabHost.addTab(spec);
                    try {

                        JSONArray filterData = new JSONArray();
                        JSONArray fTabData = new JSONArray();
                        JSONObject tabListA = new JSONObject();
                        tabListA.put("tabs", tabList);
                        tabListA.put("filterData", filterData);
                        tabListA.put("fTabData", fTabData);
                        global.getScenarioWizardData().put( swUUID, tabListA);

                    } catch (JSONException ex) {
                        Log.v("JSONException", ex.getMessage().toString());
                    }
                }

            } else {
                // IDs 1 and 5 add nothing here because tab 1 is added before the loop and tab 5
                // after it; any other unlisted ID is ignored.
                switch(ID) {
                    case 1:
                        break;
                    case 2:
                        Drawable tabIcon_2 = getResources().getDrawable(R.drawable.icon_tab_product_2);
                        if(tabIcon_2!=null)
                            tabIcon_2.setColorFilter(Color.parseColor("#808080"), PorterDuff.Mode.SRC_ATOP);
                         // Built-in tabs take their labels from the translation table and start
                         // tinted grey.
                         View tabIndicator_2 = tabItemCustom(MainMenuTab.this, getFieldValue("t.MenuShop") , tabIcon_2,Integer.toString(ID));
                        intent = new Intent().setClass(MainMenuTab.this, MainMenuProduct.class);
                        spec = tabHost.newTabSpec(Integer.toString(ID)).setIndicator(tabIndicator_2).setContent(intent);
                        tabHost.addTab(spec);
                        break;
                    case 3:
                        Drawable tabIcon_3 = getResources().getDrawable(R.drawable.icon_tab_qr);
                        if(tabIcon_3!=null)
                            tabIcon_3.setColorFilter(Color.parseColor("#808080"), PorterDuff.Mode.SRC_ATOP);
                        final View tabIndicator_3 = tabItemCustom(MainMenuTab.this, getFieldValue("t.MenuCard"), tabIcon_3,Integer.toString(ID));
                        intent = new Intent().setClass(MainMenuTab.this, MyCards.class);
                        spec = tabHost.newTabSpec(Integer.toString(ID)).setIndicator(tabIndicator_3).setContent(intent);
                        tabHost.addTab(spec);
                        break;
                    case 4:
                        Drawable tabIcon_4 = getResources().getDrawable(R.drawable.icon_tab_redeem);
                        if(tabIcon_4!=null)
                            tabIcon_4.setColorFilter(Color.parseColor("#808080"), PorterDuff.Mode.SRC_ATOP);
                        View tabIndicator_4 = tabItemCustom(MainMenuTab.this,getFieldValue("t.MenuRedeem"), tabIcon_4,Integer.toString(ID));
                        intent = new Intent().setClass(MainMenuTab.this, PointUsing.class );
                        spec = tabHost.newTabSpec(Integer.toString(ID)).setIndicator(tabIndicator_4).setContent(intent);
                        tabHost.addTab(spec);
                        break;
                    case 5:
                        break;
                }
            }
        }

        // The More tab is added on every build, even with no permissions, so the bar always has at
        // least one tab.
        Drawable tabIcon_5 = getResources().getDrawable(R.drawable.icon_tab_more);
        if(tabIcon_5!=null)
            tabIcon_5.setColorFilter(Color.parseColor("#808080"), PorterDuff.Mode.SRC_ATOP);
        View tabIndicator_5 = tabItemCustom(MainMenuTab.this,getFieldValue("t.MenuMore"), tabIcon_5,"5");
        intent = new Intent().setClass(MainMenuTab.this, ProcessMenu.class);
        spec = tabHost.newTabSpec("5").setIndicator(tabIndicator_5).setContent(intent);
        tabHost.addTab(spec);

        // Selects the first tab after the build; a server-chosen active tab, if set, replaces it
        // below.
        tabHost.setCurrentTab(0);

        // Pads each indicator by 5 dp on all sides, e.g. 10 px at density 2.0.
        for (i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            float density = getResources().getDisplayMetrics().density;
            int padding = Math.round(5*density);
            tabHost.getTabWidget().getChildAt(i).setPadding(padding, padding, padding, padding);
        }

        // The stored active tab ID must be numeric; 0 or less keeps the first tab.
        if(Integer.valueOf(global.getMenuTab_activeTabID())>0){
            changeTabSelected(global.getMenuTab_activeTabID());
        }
        checkMenuNavIconVisibility();
    }
    /**
     * Inflates one indicator with icon and label and tags it with tabID, the key later used to
     * find the tab by permission ID.
     */
    private static View tabItemCustom(Context context, String text, Drawable icon,String tabID){
        View tabView = LayoutInflater.from(context).inflate(R.layout.tab_item_custom, null);
        tabView.setTag(tabID);

        ImageView tabIcon = (ImageView)tabView.findViewById(R.id.tabIcon);
        tabIcon.setImageDrawable(icon);
        TextView tabText = (TextView)tabView.findViewById(R.id.tabText);
        tabText.setText(text);

        return tabView;
    }
    private void addTabSW(Integer tabID, String iconURL, TabHost.TabSpec spec, Intent intent) {
    }
    /**
     * Adds a built-in tab for positions 0 to 4 using the stock indicator with a null title and a
     * drawable, tagged Tab 1 to Tab 5; other positions add nothing.
     */
    private void addTabDefined(Integer tabID, TabHost.TabSpec spec, Intent intent) {
        switch(tabID) {
            case 0:
                intent = new Intent().setClass(MainMenuTab.this, MainMenu.class);
                spec = tabHost.newTabSpec("Tab 1").setIndicator(null, getResources().getDrawable(R.drawable.icon_tab_zenlavik)).setContent(intent);
                tabHost.addTab(spec);
                break;
            case 1:
                intent = new Intent().setClass(MainMenuTab.this, MainMenuProduct.class);
                spec = tabHost.newTabSpec("Tab 2").setIndicator(null, getResources().getDrawable(R.drawable.icon_tab_product_2)).setContent(intent);
                tabHost.addTab(spec);
                break;
            case 2:
                intent = new Intent().setClass(MainMenuTab.this, MyCards.class);
                spec = tabHost.newTabSpec("Tab 3").setIndicator(null, getResources().getDrawable(R.drawable.icon_tab_card)).setContent(intent);
                tabHost.addTab(spec);
                break;
            case 3:
                intent = new Intent().setClass(MainMenuTab.this, PointUsing.class);
                spec = tabHost.newTabSpec("Tab 4").setIndicator(null, getResources().getDrawable(R.drawable.icon_tab_redeem)).setContent(intent);
                tabHost.addTab(spec);
                break;
            case 4:
                intent = new Intent().setClass(MainMenuTab.this, ProcessMenu.class);
                spec = tabHost.newTabSpec("Tab 5").setIndicator(null, getResources().getDrawable(R.drawable.icon_tab_more)).setContent(intent);
                tabHost.addTab(spec);
                break;
        }
    }
    /**
     * Downloads an image synchronously with a fixed User-agent header and wraps the decoded bitmap
     * in a drawable bound to this activity's resources. The stream and the connection are closed
     * in finally blocks on success and on error alike.
     */
    private Drawable drawableFromUrl(String url) throws MalformedURLException, IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestProperty("User-agent","Mozilla/4.0");
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(input);
                Drawable drawable = new BitmapDrawable(getResources(), bitmap);

                return drawable;
            } finally {
                input.close();
            }
        } finally {
            connection.disconnect();
        }
    }
    /**
     * changeTab and getTab work with tab positions, not with the ID tags.
     */
    public void changeTab(int tab) {
        tabHost.setCurrentTab(tab);
    }
    public int getTab() {
        return tabHost.getCurrentTab();
    }
    /**
     * Returns true when any permission entry has the given ID; each entry's ID must be numeric.
     */
    private boolean checkTabPermission (Integer tabPermissionID){
        boolean ret = false;
        for (int i = 0; i < menuPermissions.size(); i++) {
            Integer ID = Integer.valueOf(menuPermissions.get(i).get("ID"));
            if(ID.equals(tabPermissionID)) {
                ret = true;
            }
        }
        return ret;
    }
    /**
     * Marks the activity active for the orientation listener and refreshes the basket badge from
     * Global, so a count changed while another screen was in front is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        appIsActive = true;
        TextView customNavButtonBasketBadge = (TextView) findViewById(R.id.customNavButtonBasketBadge);
        customNavButtonBasketBadge.setText(Integer.toString(global.getServerBasketBadge()));
    }
    /**
     * Marks the activity inactive and stops location updates while the screen is in the
     * background; opening the drawer requests them again.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        appIsActive = false;
        if(locationManager!=null)
            locationManager.removeUpdates(this);
    }
    /**
     * Stores the fix, then, only when longitude and latitude are both nonzero, restarts the search
     * from page one with the current keyword and stops further updates. A fix at longitude 0.0 is
     * stored but starts no search and keeps updates running; NaN also fails both comparisons.
     */
    public void onLocationChanged(Location location) {
        locationLongitude = location.getLongitude();
        locationLatitude = location.getLatitude();
        EditText editTextSearchKeyword =(EditText)findViewById(R.id.editTextSearchKeyword);
        String searchText = "";
        if(editTextSearchKeyword.getText().length()>0)
            searchText = editTextSearchKeyword.getText().toString();
        if( ((location.getLongitude()<0) || (location.getLongitude()>0)) &&
            ((location.getLatitude()<0)  || (location.getLatitude()>0))){
            listViewLastID=0;
            listViewLoadNext=true;
            searchResult.clear();
            new getCompanySearchByLocation(MainMenuTab.this,searchText).execute();
            locationManager.removeUpdates(this);
        }
    }
    public void onProviderDisabled(String provider) {
        Log.v("Location", "Disaled");

    }
    public void onProviderEnabled(String provider) {
        Log.v("Location", "Enabled");

    }
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Log.v("Location", "Status");
    }

    /**
     * Picks the best enabled provider for coarse, low-power location, feeds its last known fix
     * straight into onLocationChanged and requests updates every 400 ms or 1 m of movement. When
     * GPS or the network provider is off it also runs a keyword-less search with the coordinates
     * already stored.
     */
    private void startUpdateLocation(){
        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // With true, getBestProvider only considers enabled providers; null means none, and then
        // no updates are requested.
        provider = locationManager.getBestProvider(criteria, true);
        if(provider!=null && !provider.equals("")){
            Location location = locationManager.getLastKnownLocation(provider);
            locationManager.requestLocationUpdates(provider, 400, 1, this);
            if(location!=null)
                onLocationChanged(location);
            else {
                new CountDownTimer(4000, 1000) {
                    public void onTick(long millisUntilFinished) {
                    }

                    public void onFinish() {

                    }
                }.start();
            }
        }

        boolean gpsStatus = false;
        boolean networkStatus = false;

        // A failure while checking a provider is logged and counts as disabled.
        try{ gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); }catch(Exception ex){
            Log.v("Exception",ex.getMessage().toString());
        }
        try{ networkStatus = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); }catch(Exception ex){
            Log.v("Exception",ex.getMessage().toString());
        }

        // One provider being off is enough, e.g. GPS off with the network provider on still runs
        // the search here.
        if(!gpsStatus || !networkStatus){
            listViewLastID=0;
            listViewLoadNext=true;
            searchResult.clear();
            new getCompanySearchByLocation(MainMenuTab.this,"").execute();
            Log.v("GPS","Kapalı olabilir ::: " + gpsStatus + " ::: " +networkStatus);

        }

    }
    /**
     * Hides the soft keyboard for the focused view; with no focused view it does nothing, and any
     * exception is swallowed.
     */
    private void closeKeyboard(){
        try{
            View view = MainMenuTab.this.getCurrentFocus();
            if(view!=null){
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }catch (Exception ex){}
    }


    /**
     * Paints every tab icon and label grey, then the selected one in tabTextColor, and checks the
     * login requirement of the selected tab by parsing its tag as an integer. The color filter is
     * set on each drawable itself, and each tag set by makeTabHost is a numeric permission ID.
     */
    public void onTabChanged(String tabId) {

        Integer currentTabID = tabHost.getCurrentTab();

        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            View view_i = tabHost.getTabWidget().getChildAt(i);
            ImageView tabIcon_i = (ImageView)view_i.findViewById(R.id.tabIcon);
            TextView tabText_i = (TextView)view_i.findViewById(R.id.tabText);
            int color_i = Color.parseColor("#808080");
            Drawable tabIconD_i = tabIcon_i.getDrawable();
            if(tabIconD_i!=null)
                tabIconD_i.setColorFilter(color_i, PorterDuff.Mode.SRC_ATOP);
            tabIcon_i.setImageDrawable(tabIconD_i);
            tabText_i.setTextColor(color_i);
        }

        // getCurrentTab returns a position, which matches the widget child index because
        // indicators are added in tab order.
        View view_s = tabHost.getTabWidget().getChildAt(currentTabID);
        ImageView tabIcon_s = (ImageView)view_s.findViewById(R.id.tabIcon);
        TextView tabText_s = (TextView)view_s.findViewById(R.id.tabText);
        int color_s = getResources().getColor(R.color.tabTextColor);
        Drawable tabIconD_s = tabIcon_s.getDrawable();
        if(tabIconD_s!=null)
            tabIconD_s.setColorFilter(color_s, PorterDuff.Mode.SRC_ATOP);
        tabIcon_s.setImageDrawable(tabIconD_s);
        tabText_s.setTextColor(color_s);
        closeKeyboard();

        Integer currentTabID_ = Integer.valueOf(tabHost.getCurrentTabTag());
        checkLoginRequired(currentTabID_);
    }
    /**
     * Looks for the entry of the selected tab that the guest login may only use after signing in,
     * meaning a matching ID with actionTypeID 1, and logs every entry along the way.
     */
    private void checkLoginRequired(Integer tabID){
        for(int i=0;i<menuPermissions.size();i++) {
            Map<String,String> menuPermission = menuPermissions.get(i);
            Integer menuPermission_ID = Integer.valueOf(menuPermission.get("ID"));
            Integer menuPermission_actionTypeID = 0;
            if((menuPermission.get("actionTypeID") != null)){
                menuPermission_actionTypeID = Integer.valueOf(menuPermission.get("actionTypeID"));
            }
            if(menuPermission_ID.equals(tabID) && global.getLoginEmail().equals("guest@demo.example") && menuPermission_actionTypeID.equals(1)){
                new CountDownTimer(1000, 10) {
                    public void onTick(long millisUntilFinished) {}
                    public void onFinish() {
                    }
                }.start();
            }
            Log.v("Perm : ",tabID + " : " + menuPermission.toString());
        }

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
    /**
     * Shows the exit dialog on the UI thread. Yes sends the user to the home screen without
     * finishing this activity, No closes the dialog, and setCancelable(false) stops back presses
     * from dismissing it.
     */
    public void showAlertExitProgram(){
        this.runOnUiThread(new Runnable() {
            public void run() {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainMenuTab.this);
                alertDialogBuilder.setTitle(getString(R.string.app_name));
                alertDialogBuilder
                        .setMessage(getFieldValue("t.AppExitMessage"))
                        .setCancelable(false)
                        .setPositiveButton(getFieldValue("b.Yes"),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                Intent startMain = new Intent(Intent.ACTION_MAIN);
                                startMain.addCategory(Intent.CATEGORY_HOME);
                                startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(startMain);
                            }
                        })
                        .setNegativeButton(getFieldValue("b.No"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();
            }
        });
    }
    /**
     * Builds one row map with icon and name keys.
     */
    private HashMap<String, String> menuItemData(String icon, String name) {
        HashMap<String, String> item = new HashMap<String, String>();
        item.put("icon", icon );
        item.put("name", name);

        return item;
    }
    /**
     * The home button toggles the drawer; every item is reported as handled by returning true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                simpleSideDrawer.toggleLeftDrawer();
                break;

        }
        return true;
    }
    /**
     * Back first closes an open drawer and stops location updates, then always shows the exit
     * dialog; the default back handling is not called, so back never finishes this activity
     * directly.
     */
    @Override
    public void onBackPressed() {
        if(simpleSideDrawer.isClosed()!=true){
            simpleSideDrawer.closeLeftSide();
            if(locationManager!=null)
                locationManager.removeUpdates(this);
        }
        showAlertExitProgram();
    }
    /**
     * Fetches one page of companies matching the search text, near the stored fix, starting after
     * listViewLastID. Rows are added to searchResult on the UI thread, while the cursor and paging
     * flag are updated from the worker thread.
     */
    class getCompanySearchByLocation extends AsyncTask < Object, Void, String> {
        Context context;
        String searchText;

        getCompanySearchByLocation(Context context, String searchText){
            this.context = context;
            this.searchText = searchText;
        }
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // When Global reports that the app should go home, the task opens LoginActivity,
            // finishes this activity and cancels itself before sending any request.
            if(((Global)getApplicationContext()).appGoHome()){
                Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(logoutIntent);
                finish();
                cancel(true);
                return;
            }
            // The spinner exists only after the drawer has been opened once.
            if(editTextSearchKeywordProgress!=null)
                editTextSearchKeywordProgress.setVisibility(View.VISIBLE);
        }
        @Override
        protected String doInBackground(Object... params) {
            final String serviceUrl = ((Global)getApplicationContext()).getServiceUrl();
            final String userId = ((Global)getApplicationContext()).getLoginId();
            final String applicationId  = ((Global)getApplicationContext()).getApplicationId();
            final String token = ((Global)getApplicationContext()).getLoginToken();
            final String version = ((Global)getApplicationContext()).getVersion();
            final Integer companyIdA  = ((Global)getApplicationContext()).getCompanyIdA();
            final Integer companyIdB  = ((Global)getApplicationContext()).getCompanyIdB();

            final String soapMethodName = "GetCompanySearchByLocation";
            final String soapNameSpace = "http://tempuri.org/";
            final String soapAction = soapNameSpace + soapMethodName;
            final String serviceURL = serviceUrl + "?op=" + soapMethodName;
            String langCode = ((Global)getApplicationContext()).getLanguageCode();
            // The timestamp uses local time with US digits in the form yyyy-MM-dd'T'HH:mm:ss.SSS,
            // e.g. 2 pm local time ends in T14:00:00.000.
            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);
            String typeId = "2";
            // typeID 1 is sent once either coordinate is nonzero; otherwise typeID 2 is sent with
            // zero coordinates.
            if(locationLongitude!=0 || locationLatitude!=0){
                typeId="1";
            }
            // Asks for 20 rows after lastID; the search text is HTML-encoded so characters such as
            // < and & keep the XML valid.
            final String soapRequest =
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                "  <soap:Body>\n" +
                "    <GetCompanySearchByLocation xmlns=\"http://tempuri.org/\">\n" +
                "      <request>\n" +
                "       <publics>\n" +
                "           <keys>\n" +
                "               <keyIndex>0</keyIndex>\n" +
                "               <keyStr>a</keyStr>\n" +
                "               <IID>0</IID>\n" +
                "           </keys>\n" +
                "        <userID>"+userId+"</userID>\n" +
                "        <token>"+token+"</token>\n" +
                "        <version>"+version+"</version>\n" +
                "        <langCode>"+langCode+"</langCode>\n" +
                "        <companyID>"+companyIdA+"</companyID>\n" +
                "        <iCompanyID>"+companyIdB+"</iCompanyID>\n" +
                "        <userType>1</userType>\n" +
                "        <tranDateTime>"+currentDateTime+"</tranDateTime>\n" +
                "        <lVersion>0</lVersion>       </publics>       <coordinates>\n" +
                "          <latitude>"+locationLatitude+"</latitude>\n" +
                "          <longitude>"+locationLongitude+"</longitude>\n" +
                "        </coordinates>\n" +
                "        <searchTypes>\n" +
                "          <letters>"+TextUtils.htmlEncode(searchText)+"</letters>\n" +
                "          <lastID>"+listViewLastID+"</lastID>\n" +
                "          <range>20</range>\n" +
                "          <sensibility>200</sensibility>\n" +
                "          <typeID>"+typeId+"</typeID>\n" +
                "          <distanceType>1</distanceType>\n" +
                "        </searchTypes>      </request>\n" +
                "    </GetCompanySearchByLocation>\n" +
                "  </soap:Body>\n" +
                "</soap:Envelope>";

            Soap soap = new Soap();
            // The SOAP action is the namespace followed by the method name, and the request is
            // sent to serviceUrl itself.
            final String responseXml = soap.GetSoap(serviceUrl, soapAction, soapRequest);
            XmlParser xmlParser = new XmlParser();
            Log.v("Res", responseXml);
            // A null response or the string Null counts as no answer and shows the service-down
            // alert.
            if(responseXml!=null && !responseXml.equals("Null")) {

                Document xmlDocument = xmlParser.getDomElement(responseXml);
                // A response that does not parse or lacks messageID or message is also reported as
                // the service being down.
                if(xmlDocument==null || xmlDocument.getElementsByTagName("messageID").item(0)==null || xmlDocument.getElementsByTagName("message").item(0)==null){
                    (MainMenuTab.this).runOnUiThread(new Runnable() {
                        public void run() {
                            ((Global)getApplicationContext()).showAlertDialog(MainMenuTab.this,getString(R.string.textErrorServiceDown),false);
                        }
                    });
                    return "Ok";
                }
                NodeList messageID_ = xmlDocument.getElementsByTagName("messageID");
                final String messageID = messageID_.item(0).getTextContent();

                NodeList message_ = xmlDocument.getElementsByTagName("message");
                final String message = message_.item(0).getTextContent();
                // messageID "0" means success; any other value shows the server's message text.
                if(messageID.equals("0")){
                    NodeList ICompany = xmlDocument.getElementsByTagName("ICompany");
                    ArrayList<Map<String, String>> companyListArray = new ArrayList<>();
                    if(ICompany.getLength()>0){
                        for (int i = 0; i < ICompany.getLength(); i++) {
                            Element ICompanyElement = (Element) ICompany.item(i);
                            String _ID = xmlParser.getValue(ICompanyElement, "ID");
                            String _name = xmlParser.getValue(ICompanyElement, "name");
                            String _distance = xmlParser.getValue(ICompanyElement, "distance");

                            HashMap<String,String> rowData=new HashMap<>();
                            rowData.put("ID", _ID);
                            rowData.put("name", _name);
                            // A non-empty distance is prefixed with the translated t.Distance
                            // label, e.g. 1.2 becomes that label followed by " : 1.2"; an empty
                            // distance leaves the second line blank.
                            rowData.put("distance", _distance.equals("") ? "" : getFieldValue("t.Distance")+" : "+ _distance);
                            // Rows are collected on the worker thread. They are added to the
                            // list on the UI thread, after the whole page has been read.
                            companyListArray.add(rowData);
                        }
                    }
                    final ArrayList<Map<String, String>> pageRows = companyListArray;
                    final boolean pageEmpty = ICompany.getLength()<=0;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            searchResult.addAll(pageRows);
                            // The placeholder is added only when this page is empty and no earlier
                            // rows are in the list, so an empty later page keeps the rows already
                            // loaded.
                            if(pageEmpty && searchResult.size()<=0){
                                HashMap<String,String> rowData=new HashMap<>();
                                rowData.put("ID", "0");
                                rowData.put("name", getString(R.string.textNoResult));
                                rowData.put("distance", "");
                                searchResult.add(rowData);
                            }
                            simpleAdapterSearchResult.notifyDataSetChanged();
                        }
                    });
                    // An empty page ends paging until a new search resets the flag.
                    if(ICompany.getLength()<=0){
                        listViewLoadNext=false;
                    }
                    NodeList lastID_ = xmlDocument.getElementsByTagName("lastID");
                    // The response must carry a numeric lastID; it becomes the cursor for the next
                    // page request.
                    listViewLastID = Integer.valueOf(lastID_.item(0).getTextContent());

                }else{
                    (MainMenuTab.this).runOnUiThread(new Runnable() {
                        public void run() {
                            ((Global)getApplicationContext()).showAlertDialog(MainMenuTab.this,message, false);
                        }
                    });
                }
            }else{
                (MainMenuTab.this).runOnUiThread(new Runnable() {
                    public void run() {
                        ((Global)getApplicationContext()).showAlertDialog(MainMenuTab.this,getString(R.string.textErrorServiceDown),false);
                    }
                });
            }
            return "Ok";
        }
        /**
         * Hides the spinner and refreshes the list; the row update posted from doInBackground
         * refreshes it as well, whichever of the two runs first.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(editTextSearchKeywordProgress!=null)
                editTextSearchKeywordProgress.setVisibility(View.INVISIBLE);
            simpleAdapterSearchResult.notifyDataSetChanged();
        }
    }
    /**
     * Downloads the basket section icon list and stores it in Global, the icon version under
     * basketListIconVer and the list under basketListIconJson. onCreate starts it when the intent
     * asks for it.
     */
    class getBasketIconListXml extends AsyncTask < Object, Void, String > {
        Context context;
        getBasketIconListXml(Context context){
            this.context = context;
        }
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            if(((Global)getApplicationContext()).appGoHome()){
                Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(logoutIntent);
                finish();
                cancel(true);
                return;
            }
        }
        @Override
        protected String doInBackground(Object... params) {
            final String serviceUrl = ((Global)getApplicationContext()).getServiceUrl();
            final String userId = ((Global)getApplicationContext()).getLoginId();
            final String applicationId  = ((Global)getApplicationContext()).getApplicationId();
            final String token = ((Global)getApplicationContext()).getLoginToken();
            final String version = ((Global)getApplicationContext()).getVersion();
            final Integer companyId  = ((Global)getApplicationContext()).getCompanyIdA();
            final Integer iCompanyId  = ((Global)getApplicationContext()).getCompanyIdB();

            final String soapMethodName = "GetCartSectionIcons";
            final String soapNameSpace = "http://tempuri.org/";
            final String soapAction = soapNameSpace + soapMethodName;
            final String serviceURL = serviceUrl + "?op=" + soapMethodName;
            String langCode = ((Global)getApplicationContext()).getLanguageCode();
            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);

            final String soapRequest =
                "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                "  <soap:Body>\n" +
                "    <GetCartSectionIcons xmlns=\"http://tempuri.org/\">\n" +
                "      <request>\n" +
                "       <publics>" +
                "        <userID>"+userId+"</userID>\n" +
                "        <token>"+token+"</token>\n" +
                "        <version>"+version+"</version>\n" +
                "        <langCode>"+langCode+"</langCode>\n" +
                "        <companyID>"+companyId+"</companyID>\n" +
                "        <iCompanyID>"+iCompanyId+"</iCompanyID>\n" +
                "        <userType>1</userType>\n" +
                "        <tranDateTime>"+currentDateTime+"</tranDateTime>\n" +
                "       </publics>" +
                "      </request>\n" +
                "    </GetCartSectionIcons>\n" +
                "  </soap:Body>\n" +
                "</soap:Envelope>";
            Soap soap = new Soap();
            final String responseXml = soap.GetSoap(serviceUrl, soapAction, soapRequest);
            XmlParser xmlParser = new XmlParser();
            Log.v("Res", responseXml);
            if(responseXml!=null && !responseXml.equals("Null")) {

                Document xmlDocument = xmlParser.getDomElement(responseXml);
                if(xmlDocument==null || xmlDocument.getElementsByTagName("messageID").item(0)==null || xmlDocument.getElementsByTagName("message").item(0)==null){
                    (MainMenuTab.this).runOnUiThread(new Runnable() {
                        public void run() {
                            ((Global)getApplicationContext()).showAlertDialog(MainMenuTab.this,getString(R.string.textErrorServiceDown),false);
                        }
                    });
                    return "Ok";
                }
                NodeList messageID_ = xmlDocument.getElementsByTagName("messageID");
                final String messageID = messageID_.item(0).getTextContent();

                NodeList message_ = xmlDocument.getElementsByTagName("message");
                final String message = message_.item(0).getTextContent();

                if(messageID.equals("0")){
                    NodeList ISectionIcon = xmlDocument.getElementsByTagName("ISectionIcon");
                    // An empty icon list leaves the stored version and list unchanged.
                    if(ISectionIcon.getLength()>0){
                        ArrayList<Map<String, String>> sectionIconListArray = new ArrayList<>();
                        for (int i = 0; i < ISectionIcon.getLength(); i++) {
                            Element ISectionIconElement = (Element) ISectionIcon.item(i);
                            String secTypeID = xmlParser.getValue(ISectionIconElement, "secTypeID");
                            String iconURL = xmlParser.getValue(ISectionIconElement, "iconURL");
                            HashMap<String,String> rowData=new HashMap<>();
                            // Values are wrapped in double quotes, so the list's toString gives
                            // entries such as {secTypeID="3", iconURL="x"}, with key order set by
                            // HashMap.
                            rowData.put("secTypeID", "\""+secTypeID+"\"");
                            rowData.put("iconURL", "\""+iconURL+"\"");
                            sectionIconListArray.add(rowData);
                        }
                        NodeList iconVersion_ = xmlDocument.getElementsByTagName("iconVersion");
                        // iconVersion must be present whenever icons are returned.
                        String iconVersion = iconVersion_.item(0).getTextContent();
                        global.setParameter("basketListIconVer",iconVersion);
                        global.setParameterDevice("basketListIconJson",sectionIconListArray.toString());
                    }
                }else{
                    (MainMenuTab.this).runOnUiThread(new Runnable() {
                        public void run() {
                            ((Global)getApplicationContext()).showAlertDialog(MainMenuTab.this,message, false);
                        }
                    });
                }
            }else{
                (MainMenuTab.this).runOnUiThread(new Runnable() {
                    public void run() {
                        ((Global)getApplicationContext()).showAlertDialog(MainMenuTab.this,getString(R.string.textErrorServiceDown),false);
                    }
                });
            }
            return "Ok";
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }
    }

    /**
     * Loads the menu permissions and top bar flags from the JSON variant of the service, stores
     * the flags and the active tab ID in Global, then replaces menuPermissions and rebuilds the
     * tab bar on the UI thread.
     */
    class GetCompanyMenuPermissionTypes extends AsyncTask< Object, Void, String >{
        Context context;

        GetCompanyMenuPermissionTypes(Context context){
            this.context = context;
        }
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(Object... params) {
            final String serviceUrl = ((Global)getApplicationContext()).getServiceUrl();
            final String userId = ((Global)getApplicationContext()).getLoginId();
            final String applicationId  = ((Global)getApplicationContext()).getApplicationId();
            final String token = ((Global)getApplicationContext()).getLoginToken();
            final String version = ((Global)getApplicationContext()).getVersion();
            final Integer companyId  = ((Global)getApplicationContext()).getCompanyIdA();
            final Integer iCompanyId  = ((Global)getApplicationContext()).getCompanyIdB();
            // The user type from Global is sent here, where the other two requests send a fixed 1.
            final Integer userTypeID  = ((Global)getApplicationContext()).getUserTypeId();

            final String soapMethodName = "GetCompanyMenuPermissionTypes";
            final String soapNameSpace = "http://tempuri.org/";
            final String soapAction = soapNameSpace + soapMethodName;
            final String serviceURL = serviceUrl + "?op=" + soapMethodName;
            String langCode = ((Global)getApplicationContext()).getLanguageCode();
            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);

            final String soapRequest =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <GetCompanyMenuPermissionTypes xmlns=\"http://tempuri.org/\">\n" +
                    "      <request>\n" +
                    "       <publics>" +
                    "        <userID>"+userId+"</userID>\n" +
                    "        <token>"+token+"</token>\n" +
                    "        <version>"+version+"</version>\n" +
                    "        <langCode>"+langCode+"</langCode>\n" +
                    "        <companyID>"+companyId+"</companyID>\n" +
                    "        <iCompanyID>"+iCompanyId+"</iCompanyID>\n" +
                    "        <userType>"+userTypeID+"</userType>\n" +
                    "        <tranDateTime>"+currentDateTime+"</tranDateTime>\n" +
                    "        <appID>"+applicationId+"</appID>\n" +
                    "        <deviceTypeID>2</deviceTypeID>\n" +
                    "       </publics>\n" +
                    "      </request>\n" +
                    "    </GetCompanyMenuPermissionTypes>\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";

            // The JSON endpoint is derived from the SOAP URL, e.g. a path ending in Service.asmx
            // becomes ServiceJson.asmx; the same SOAP envelope is sent to it.
            final String serviceUrlJSON = serviceUrl.replace(".asmx","Json.asmx");
            Soap soap = new Soap();

            final String responseJSON_ = soap.GetSoap(serviceUrlJSON,soapAction, soapRequest);
            Log.v("Res", responseJSON_);
            if(responseJSON_!=null && !responseJSON_.equals("Null")) {
            try{
                final JSONObject responseJSON = new JSONObject(responseJSON_);
                final JSONObject returnCode = responseJSON.getJSONObject("returnCode");
                final Integer  messageID = returnCode.getInt("messageID");
                final String message  = returnCode.getString("message");
                // A nonzero messageID leaves the tabs, flags and active tab ID as they are.
                if (messageID.equals(0)) {

                    ArrayList<Map<String, String>> menuPermissionList = new ArrayList<>();

                    JSONArray menuPermissionTypes = responseJSON.getJSONArray("menuPermissionTypes");
                    for (int i = 0; i < menuPermissionTypes.length(); i++) {
                        JSONObject menuPermissionType = menuPermissionTypes.getJSONObject(i);
                        HashMap<String,String> menuPermissionDetail = new HashMap<>();
                        // getString throws for a missing key, so every entry must carry all these
                        // fields; one missing field drops the whole list and only logs the
                        // JSONException. tabBackgroundColor alone maps a JSON null to the string
                        // NULL, the same default makeTabHost uses.
                        menuPermissionDetail.put("ID", menuPermissionType.getString("ID"));
                        menuPermissionDetail.put("name", menuPermissionType.getString("name"));
                        menuPermissionDetail.put("sortID", menuPermissionType.getString("sortID"));
                        menuPermissionDetail.put("tabID", menuPermissionType.getString("tabID"));
                        menuPermissionDetail.put("imageURL", menuPermissionType.getString("imageURL"));
                        menuPermissionDetail.put("imageURLX2", menuPermissionType.getString("imageURLX2"));
                        menuPermissionDetail.put("imageURLX3", menuPermissionType.getString("imageURLX3"));
                        menuPermissionDetail.put("inputTypeID", menuPermissionType.getString("inputTypeID"));
                        String tabBackgroundColor =  menuPermissionType.isNull("tabBackgroundColor") ? "NULL" : menuPermissionType.getString("tabBackgroundColor");
                        menuPermissionDetail.put("tabBackgroundColor", tabBackgroundColor);
                        menuPermissionDetail.put("actionTypeID", menuPermissionType.getString("actionTypeID"));
                        menuPermissionList.add(menuPermissionDetail);
                    }
                    String activeTabID = "0";
                    // activeTabID defaults to "0" when absent or null, which makeTabHost treats as
                    // no preferred tab.
                    if(!responseJSON.isNull("activeTabID"))
                        activeTabID = responseJSON.getString("activeTabID");
                    global.setMenuTab_activeTabID(activeTabID);

                    Boolean topBasketActive = true;
                    Boolean topNotificationActive = true;
                    Boolean topCompanySearchActive = true;
                    Boolean showBarcodeInLandscape = true;

                    // Each flag defaults to true when absent or null; when present only 1 means
                    // true, e.g. 0 or 2 hides the button.
                    if(!responseJSON.isNull("topBasketActive"))
                        topBasketActive = responseJSON.getInt("topBasketActive")==1;
                    if(!responseJSON.isNull("topNotificationActive"))
                        topNotificationActive = responseJSON.getInt("topNotificationActive")==1;
                    if(!responseJSON.isNull("topCompanySearchActive"))
                        topCompanySearchActive = responseJSON.getInt("topCompanySearchActive")==1;
                    if(!responseJSON.isNull("showBarcodeInLandscape"))
                        showBarcodeInLandscape = responseJSON.getInt("showBarcodeInLandscape")==1;

                    global.getMenuNavIcons().put("topBasketActive",topBasketActive);
                    global.getMenuNavIcons().put("topNotificationActive",topNotificationActive);
                    global.getMenuNavIcons().put("topCompanySearchActive",topCompanySearchActive);
                    global.getMenuNavIcons().put("showBarcodeInLandscape",showBarcodeInLandscape);

                    // The list is replaced in place on the UI thread, right before the rebuild, so
                    // that makeTabHost sees the full new list.
                    final ArrayList<Map<String, String>> newPermissions = menuPermissionList;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            menuPermissions.clear();
                            menuPermissions.addAll(newPermissions);
                            makeTabHost(false);
                        }
                    });
                }
            } catch (JSONException ex) {
                Log.v("JSONException", ex.getMessage().toString());
            }
            }else{
            (MainMenuTab.this).runOnUiThread(new Runnable() {
                public void run() {
                    ((Global)getApplicationContext()).showAlertDialog(MainMenuTab.this,getString(R.string.textErrorServiceDown),false);
                }
            });
            }
            return "Ok";
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);


        }
    }
}

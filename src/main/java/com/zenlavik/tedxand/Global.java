/*
 * Keeps state for every screen of the process in one Application object: session values, service
 * addresses and company ids read from resources in onCreate, flags that screens pass to each
 * other, and the scenario wizard's shared state. Values that must outlast the process go to the
 * SQLite file zenlavik.sqlite. onCreate creates its three tables, the parameter methods keep one
 * row per name and type, and the language methods fill langField and langScreen, which
 * getLanguageValues joins for one screen. Each database method opens and closes its own
 * connection. In-memory fields reset when the process ends, which appGoHome detects through
 * loginScreenCreated.
 */
package com.zenlavik.tedxand;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;

import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Application object: the session, the service addresses, the stored parameters and language
 * fields, and the scenario wizard's state shared by every screen.
 */
public class Global extends Application {

    // Session
    private String loginToken = "", loginUsername = "", loginPassword = "", loginId = "0", loginEmail = "";
    private String loginName = "", loginSurname = "", loginPhoneMobile = "", loginImageURL = "";
    private String deviceId = "";
    private int userTypeId = 1;
    private int serverBasketId = 0, serverBasketBadge = 0;
    private String serverImagePath = "";
    private String facebookException = "";

    // Service and company
    private String serviceUrl, serviceUrlService, languageCode;
    /**
     * All three company ids start equal to companyId in onCreate and only differ once their
     * setters are called.
     */
    private int companyId, companyIdA, companyIdB, companyIdPromotionSelected;
    private String companyName = "", companyNameSelected = "", companyNamePromotionSelected = "";

    // Flags shared between screens
    private int productUpdateStatus = 0, dashboardUpdateStatus = 0;
    private boolean reloadMoreMenu = false, updateFeedList = false, languageDownloadStatus = false;
    private HashMap<String, String> feedUpdateData = new HashMap<String, String>();
    private HashMap<String, Boolean> menuNavIcons = new HashMap<String, Boolean>();
    private String menuTab_activeTabID = "0";
    private ArrayList<Map<String, String>> languageList = new ArrayList<Map<String, String>>();
    private ArrayList<Map<String, String>> promotionBasketList = new ArrayList<Map<String, String>>();
    private Double promotionOnremoPoint = 0.0;
    /**
     * The getters return these map objects themselves, so a caller's changes are seen by every
     * other screen until a setter replaces the whole map.
     */
    private HashMap<String, String> bsaDelivery = new HashMap<String, String>(), bsaInvoice = new HashMap<String, String>();

    // Scenario wizard
    private JSONObject scenarioWizardData = new JSONObject();
    /**
     * Each entry holds the keys ID, fieldName and tableID, appended by addSWParameter; callers
     * reach the same list through getScenarioWizardParameter.
     */
    private ArrayList<Map<String, String>> scenarioWizardParameter = new ArrayList<Map<String, String>>();
    private HashMap<String, String> swStateData = new HashMap<String, String>();
    /**
     * Mirrors the state given to the most recent addSwStateData call, whatever wizard key that
     * call used.
     */
    private int SW_stateID = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Defaults come from resources; the setters can replace them later, but only in memory, so
        // the next process starts from the resources again.
        serviceUrl = getString(R.string.service_url);
        serviceUrlService = getString(R.string.service_url_directory);
        companyId = getResources().getInteger(R.integer.company_id);
        companyIdA = companyId;
        companyIdB = companyId;
        companyIdPromotionSelected = companyId;
        // Uses the language saved under "languageCodeSel" in the "userSettings" preferences, or
        // the device locale's language code such as "de" when none is saved.
        languageCode = getSharedPreferences("userSettings", MODE_PRIVATE).getString("languageCodeSel", Locale.getDefault().getLanguage());
        // Mode 0 is MODE_PRIVATE; CREATE TABLE IF NOT EXISTS leaves existing tables and rows
        // untouched, so this runs on every start.
        SQLiteDatabase db = openOrCreateDatabase("zenlavik.sqlite", 0, null);
        // No key on this table; writeParameter deletes before inserting, so each name and type
        // pair keeps a single row.
        db.execSQL("CREATE TABLE IF NOT EXISTS parameter (parameterName TEXT, parameterValue TEXT, parameterType TEXT)");
        // fieldID is the primary key, so INSERT OR REPLACE in addLanguageParameter overwrites a
        // field that is sent again.
        db.execSQL("CREATE TABLE IF NOT EXISTS langField (fieldID INTEGER PRIMARY KEY, field TEXT, value TEXT)");
        // No key here either; addLanguageModule deletes an existing screen and field pair before
        // inserting it again.
        db.execSQL("CREATE TABLE IF NOT EXISTS langScreen (screenID INTEGER, fieldID INTEGER)");
        db.close();
    }

    // ---------- Session ----------
    public String getLoginToken() { return loginToken; }
    public void setLoginToken(String loginToken) { this.loginToken = loginToken; }
    public void setLoginUsername(String loginUsername) { this.loginUsername = loginUsername; }
    public void setLoginPassword(String loginPassword) { this.loginPassword = loginPassword; }
    public String getLoginId() { return loginId; }
    public void setLoginId(String loginId) { this.loginId = loginId; }
    public String getLoginEmail() { return loginEmail; }
    public void setLoginEmail(String loginEmail) { this.loginEmail = loginEmail; }
    public String getLoginName() { return loginName; }
    public void setLoginName(String loginName) { this.loginName = loginName; }
    public String getLoginSurname() { return loginSurname; }
    public void setLoginSurname(String loginSurname) { this.loginSurname = loginSurname; }
    public String getLoginPhoneMobile() { return loginPhoneMobile; }
    public void setLoginPhoneMobile(String loginPhoneMobile) { this.loginPhoneMobile = loginPhoneMobile; }
    public String getLoginImageURL() { return loginImageURL; }
    public void setLoginImageURL(String loginImageURL) { this.loginImageURL = loginImageURL; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }
    public String getDeviceId_2() { return deviceId; }
    /**
     * Two forms of the same value: a boxed Integer here and a decimal string below, so 1 becomes
     * "1".
     */
    public Integer getUserTypeId() { return userTypeId; }
    public String getUserTypeID() { return Integer.toString(userTypeId); }
    public void setUserTypeId(int userTypeId) { this.userTypeId = userTypeId; }
    public int getServerBasketId() { return serverBasketId; }
    public void setServerBasketId(int serverBasketId) { this.serverBasketId = serverBasketId; }
    public int getServerBasketBadge() { return serverBasketBadge; }
    public void setServerBasketBadge(int serverBasketBadge) { this.serverBasketBadge = serverBasketBadge; }
    public String getServerImagePath() { return serverImagePath; }
    public void setServerImagePath(String serverImagePath) { this.serverImagePath = serverImagePath; }
    public String getFacebookException() { return facebookException; }
    public void setFacebookException(String facebookException) { this.facebookException = facebookException; }

    /**
     * True when the session is gone (no token) and LoginActivity was never created in this process (Android
     * brought a screen back after the process ended), so the screen has to return to LoginActivity. Screens
     * the login screen opens before a login (ForgotPassword, ServiceUrlMain) stay.
     */
    public boolean appGoHome() {
        // A null token and an empty token both count as no session.
        return (loginToken == null || loginToken.equals("")) && !loginScreenCreated;
    }

    // ---------- Service and company ----------
    public String getServiceUrl() { return serviceUrl; }
    public void setServiceUrl(String serviceUrl) { this.serviceUrl = serviceUrl; }
    public String getServiceUrlService() { return serviceUrlService; }
    public void setServiceUrlService(String serviceUrlService) { this.serviceUrlService = serviceUrlService; }
    public String getApplicationId() { return getString(R.string.application_id); }
    /**
     * versionName comes from the package manager; any exception during the lookup gives "1.0".
     */
    public String getVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "1.0";
        }
    }
    public String getLanguageCode() { return languageCode; }
    public void setLanguageCode(String languageCode) { this.languageCode = languageCode; }
    public int getCompanyId() { return companyId; }
    public void setCompanyId(int companyId) { this.companyId = companyId; }
    public Integer getCompanyIdA() { return companyIdA; }
    public void setCompanyIdA(int companyIdA) { this.companyIdA = companyIdA; }
    public Integer getCompanyIdB() { return companyIdB; }
    public void setCompanyIdB(int companyIdB) { this.companyIdB = companyIdB; }
    public int getCompanyIdPromotionSelected() { return companyIdPromotionSelected; }
    public void setCompanyIdPromotionSelected(int id) { this.companyIdPromotionSelected = id; }
    public String getCompanyName() { return companyName; }
    public void setCompanyName(String companyName) { this.companyName = companyName; }
    public String getCompanyNameSelected() { return companyNameSelected; }
    public void setCompanyNameSelected(String companyNameSelected) { this.companyNameSelected = companyNameSelected; }
    public String getCompanyNamePromotionSelected() { return companyNamePromotionSelected; }
    public void setCompanyNamePromotionSelected(String name) { this.companyNamePromotionSelected = name; }

    /** Countries the app offers, from the country_list array ("id|name|code"). */
    public ArrayList<Map<String, String>> getCountryList() {
        ArrayList<Map<String, String>> countryList = new ArrayList<Map<String, String>>();
        // split takes a regular expression, so the bar is escaped; a row "7|Alpha|AL" gives
        // countryId "7", countryName "Alpha", countryCode "AL". Each row needs three fields for
        // c[2] to exist, and a new list is built on every call.
        for (String row : getResources().getStringArray(R.array.country_list)) {
            String[] c = row.split("\\|");
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("countryId", c[0]);
            item.put("countryName", c[1]);
            item.put("countryCode", c[2]);
            countryList.add(item);
        }
        return countryList;
    }

    // ---------- Branding and UI ----------
    public int getLogoApp() { return R.drawable.lg_zenlavik_v2; }
    public Drawable getAppLogo() { return null; }
    public Drawable getAppNavLogo() { return null; }

    public void adjustFontScale(Configuration configuration) {
        // Caps the system font scale at 1.30 and leaves smaller values alone; with fontScale 1.5
        // and density 2.0, fontScale becomes 1.30 and scaledDensity becomes 2.6, and
        // updateConfiguration applies both to this app's resources.
        if (configuration.fontScale > 1.30f) {
            configuration.fontScale = 1.30f;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            metrics.scaledDensity = configuration.fontScale * metrics.density;
            getResources().updateConfiguration(configuration, metrics);
        }
    }

    /** Shows a message with an OK button; finishActivity closes the calling Activity on OK. */
    public void showAlertDialog(final Context context, String message, final boolean finishActivity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(getString(R.string.app_name));
        // setCancelable(false) means back or a touch outside won't dismiss it, so only OK closes
        // it.
        builder.setMessage(message).setCancelable(false)
                .setPositiveButton(getString(R.string.textOk), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // finish only runs when the context given is an Activity; for any other
                        // context, OK just closes the dialog.
                        if (finishActivity && context instanceof Activity) {
                            ((Activity) context).finish();
                        }
                    }
                });
        builder.create().show();
    }

    public String priceFormat(double price) {
        // DecimalFormat built from a pattern uses the default locale's symbols, so 1234.5 gives
        // "1,234.50" in an English locale and "1.234,50" in a German one; negatives keep their
        // minus sign.
        return new DecimalFormat("#,##0.00").format(price);
    }

    /** Turns a service date ("yyyy-MM-ddTHH:mm:ss[.fff]") into the local display form. */
    public String dateTimeConvertLocate(String soapDateTime) {
        try {
            // parse(String) stops at the end of the pattern and ignores the rest, so a fractional
            // ".fff" part is dropped. Both formats use the device time zone, so the clock time is
            // shown unchanged, as day.month.year hours:minutes.
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(soapDateTime);
            return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(date);
        } catch (Exception e) {
            // Unparseable text, including null, makes parse throw; the catch returns the input
            // unchanged.
            return soapDateTime;
        }
    }

    public static boolean isNumeric(String str) {
        // Accepts an optional minus, digits and an optional fraction with digits after the point:
        // "12" and "-3.5" pass, while "1e3", ".5", "+1", "" and null fail.
        return str != null && str.matches("-?\\d+(\\.\\d+)?");
    }

    // ---------- Flags ----------
    public int getProductUpdateStatus() { return productUpdateStatus; }
    public void setProductdUpdateStatus(int status) { this.productUpdateStatus = status; }
    public void setDashboardUpdateStatus(int status) { this.dashboardUpdateStatus = status; }
    public boolean getReloadMoreMenu() { return reloadMoreMenu; }
    public void setReloadMoreMenu(boolean reloadMoreMenu) { this.reloadMoreMenu = reloadMoreMenu; }
    public boolean getUpdateFeedList() { return updateFeedList; }
    public void setUpdateFeedList(boolean updateFeedList) { this.updateFeedList = updateFeedList; }
    /**
     * Returns the live map, so entries put in by one screen are visible to the next.
     */
    public HashMap<String, String> getFeedUpdateData() { return feedUpdateData; }
    public void setFeedUpdateData(HashMap<String, String> feedUpdateData) { this.feedUpdateData = feedUpdateData; }
    /**
     * There is no setter; screens fill the map returned here.
     */
    public HashMap<String, Boolean> getMenuNavIcons() { return menuNavIcons; }
    public String getMenuTab_activeTabID() { return menuTab_activeTabID; }
    public void setMenuTab_activeTabID(String activeTabID) { this.menuTab_activeTabID = activeTabID; }
    public ArrayList<Map<String, String>> getPromotionBasketList() { return promotionBasketList; }
    public void setPromotionBasketList(ArrayList<Map<String, String>> list) { this.promotionBasketList = list; }
    public Double getPromotionOnremoPoint() { return promotionOnremoPoint; }
    public void setPromotionOnremoPoint(Double point) { this.promotionOnremoPoint = point; }
    public HashMap<String, String> getBsaDelivery() { return bsaDelivery; }
    public void setBsaDelivery(HashMap<String, String> address) { this.bsaDelivery = address; }
    public HashMap<String, String> getBsaInvoice() { return bsaInvoice; }
    public void setBsaInvoice(HashMap<String, String> address) { this.bsaInvoice = address; }

    // ---------- Parameters (zenlavik.sqlite, table parameter) ----------
    public String getParameter(String name) { return readParameter(name, "String"); }
    public void setParameter(String name, String value) { writeParameter(name, value, "String"); }
    public String getParameterDevice(String name) { return readParameter(name, "Device"); }
    public void setParameterDevice(String name, String value) { writeParameter(name, value, "Device"); }

    private String readParameter(String name, String type) {
        SQLiteDatabase db = openOrCreateDatabase("zenlavik.sqlite", 0, null);
        Cursor c = db.rawQuery("SELECT parameterValue FROM parameter WHERE parameterName = ? AND parameterType = ?", new String[]{name, type});
        // A missing row gives null, and the first row is returned if several match.
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return value;
    }

    private void writeParameter(String name, String value, String type) {
        SQLiteDatabase db = openOrCreateDatabase("zenlavik.sqlite", 0, null);
        // Delete then insert acts as an upsert on name and type; a null value is stored as SQL
        // NULL and readParameter gives it back as null.
        db.execSQL("DELETE FROM parameter WHERE parameterName = ? AND parameterType = ?", new Object[]{name, type});
        db.execSQL("INSERT INTO parameter ( parameterName, parameterValue, parameterType ) VALUES ( ?, ?, ? )", new Object[]{name, value, type});
        db.close();
    }

    // ---------- Language fields ----------
    public void clearLanguageDb() {
        SQLiteDatabase db = openOrCreateDatabase("zenlavik.sqlite", 0, null);
        // Clears both language tables but leaves the parameter table, including the saved
        // languageList, untouched.
        db.execSQL("DELETE FROM langField");
        db.execSQL("DELETE FROM langScreen");
        db.close();
    }

    public void addLanguageParameter(Integer fieldID, String field, String value) {
        SQLiteDatabase db = openOrCreateDatabase("zenlavik.sqlite", 0, null);
        db.execSQL("INSERT OR REPLACE INTO langField ( fieldID, field, value ) VALUES ( ?, ?, ? )", new Object[]{fieldID, field, value});
        db.close();
    }

    public void addLanguageModule(Integer screenID, Integer fieldID) {
        SQLiteDatabase db = openOrCreateDatabase("zenlavik.sqlite", 0, null);
        db.execSQL("DELETE FROM langScreen WHERE screenID = ? AND fieldID = ?", new Object[]{screenID, fieldID});
        db.execSQL("INSERT INTO langScreen ( screenID, fieldID ) VALUES ( ?, ? )", new Object[]{screenID, fieldID});
        db.close();
    }

    /** The fields of one screen (field key to text); in language debug mode the keys show instead. */
    public HashMap<String, String> getLanguageValues(int screenID) {
        HashMap<String, String> values = new HashMap<String, String>();
        // Only the exact string "1" turns debug mode on; the method then returns an empty map
        // without opening the database, so each lookup a screen makes finds nothing.
        if ("1".equals(getParameterDevice("langDebugMode"))) {
            return values;
        }
        SQLiteDatabase db = openOrCreateDatabase("zenlavik.sqlite", 0, null);
        // Only fields linked to this screen in langScreen come back; if two linked fields share a
        // key, the row read last wins in the map.
        Cursor c = db.rawQuery("SELECT f.field, f.value FROM langField f JOIN langScreen s ON s.fieldID = f.fieldID WHERE s.screenID = ?", new String[]{Integer.toString(screenID)});
        while (c.moveToNext()) {
            values.put(c.getString(0), c.getString(1));
        }
        c.close();
        db.close();
        return values;
    }

    public void setLanguageDownloadStatus(boolean status) { this.languageDownloadStatus = status; }
    /** The company's languages (langCode, langName), kept as device parameter "languageList" for later starts. */
    public ArrayList<Map<String, String>> getLanguageList() {
        String saved = getParameterDevice("languageList");
        // Reloads from the saved parameter only while the in-memory list is empty; the parameter
        // is still read from the database on every call.
        if (languageList.isEmpty() && saved != null && !saved.isEmpty()) {
            // Rows are separated by newlines and split at a tab into code and name, so
            // "en\tEnglish\nde\tDeutsch" gives two maps.
            for (String row : saved.split("\n")) {
                HashMap<String, String> language = new HashMap<String, String>();
                language.put("langCode", row.split("\t")[0]);
                language.put("langName", row.split("\t")[1]);
                languageList.add(language);
            }
        }
        return languageList;
    }

    public void addLanguageList(ArrayList<Map<String, String>> languageList) {
        // Keeps the caller's list object itself, so later changes to that list show up in
        // getLanguageList but are not written to the database.
        this.languageList = languageList;
        StringBuilder saved = new StringBuilder();
        for (Map<String, String> language : languageList) {
            // The newline goes only between rows, so there is no trailing one; an empty list
            // stores "", which getLanguageList treats as nothing saved.
            saved.append(saved.length() > 0 ? "\n" : "").append(language.get("langCode")).append('\t').append(language.get("langName"));
        }
        setParameterDevice("languageList", saved.toString());
    }

    // ---------- Scenario wizard ----------
    public JSONObject getScenarioWizardData() { return scenarioWizardData; }
    public ArrayList<Map<String, String>> getScenarioWizardParameter() { return scenarioWizardParameter; }

    /**
     * Always appends, so adding the same values twice gives two entries.
     */
    public void addSWParameter(String ID, String fieldName, String tableID) {
        HashMap<String, String> parameter = new HashMap<String, String>();
        parameter.put("ID", ID);
        parameter.put("fieldName", fieldName);
        parameter.put("tableID", tableID);
        scenarioWizardParameter.add(parameter);
    }

    /** Stores a wizard's state ("1" new, "2" edit, "3" delete, "4" filter) under its key. */
    public void addSwStateData(String swUUID, String state) {
        swStateData.put(swUUID, state);
        // A numeric state such as "2" sets SW_stateID to 2, while a non-numeric state such as
        // "edit" sets it to 0; the map keeps the text as given in both cases.
        SW_stateID = isNumeric(state) ? Integer.valueOf(state) : 0;
    }

    public String getSwStateData(String swUUID) {
        String state = swStateData.get(swUUID);
        // A key that has never been stored reads as "0", so callers don't have to handle null.
        return state == null ? "0" : state;
    }

    /**
     * Returns the live map, so a caller's removals or additions change the stored states.
     */
    public HashMap<String, String> getSwStateDataAll() { return swStateData; }
    public int getSW_stateID() { return SW_stateID; }

    // ---------- Start (see appGoHome) ----------
    /** Set by LoginActivity when it is created in this process. */
    boolean loginScreenCreated = false;

    /** The screen width in pixels. */
    public int getScreenWidth() { return getResources().getDisplayMetrics().widthPixels; }
    /** Key sent to the places service by the wizard's location picker (SW_Location). */
    public String getGoogleApiKey() { return getString(R.string.google_api_key); }
}

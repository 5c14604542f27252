/*
 * Settings screen where the user picks a country and a language from lists held by the Global
 * application object. Stored choices from the "userSettings" preferences are pre-selected when the
 * screen opens. Spinner callbacks keep the chosen row indices in selectedCountryRowID and
 * selectedLanguageRowID. Update reads those indices, writes the new values, logs out of Facebook
 * and returns to LoginActivity. A Touch ID option is laid out but disabled. All labels come from
 * language table 131 through getFieldValue.
 */
package com.zenlavik.tedxand.ProcessMenu.Options;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.ProductBasket.ProductBasket;
import com.zenlavik.tedxand.R;
import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Options extends Activity {
    Global global;
    HashMap<String, String> languageFields;
    ProgressDialog progressDialog;

    FingerprintManager fingerprintManager;
    KeyguardManager keyguardManager;

    TextView textViewCountry;
    TextView textViewLanguage;
    Spinner spinnerCountry;
    Spinner spinnerLanguage;
    Button buttonUpdate;
    TextView textViewSecurity;
    ImageView imageViewTouchID;
    TextView textViewTouchID;
    CheckBox checkBoxTouchID;
    ArrayList<Map<String, String>> countryList;
    ArrayList<Map<String, String>> languageList;
    /**
     * Row indices into countryList and languageList, not country IDs or language codes. -1 until a
     * stored value matches a row or a spinner reports a selection.
     */
    Integer selectedCountryRowID = -1;
    Integer selectedLanguageRowID = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.options);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        // Labels on this screen come from language table 131.
        languageFields = ((Global) getApplicationContext()).getLanguageValues(131);

        global = (Global) getApplicationContext();

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.customNavLayout);
        ImageButton customNavButtonBack = (ImageButton) findViewById(R.id.customNavButtonBack);
        ImageButton customNavButtonBasket = (ImageButton) findViewById(R.id.customNavButtonBasket);
        TextView customNavButtonBasketBadge = (TextView) findViewById(R.id.customNavButtonBasketBadge);
        RelativeLayout customNavButtonBasketLayout = (RelativeLayout) findViewById(R.id.customNavButtonBasketLayout);
        RelativeLayout customNavButtonNotificationsLayout = (RelativeLayout) findViewById(R.id.customNavButtonNotificationsLayout);
        ImageButton customNavButtonNotifications = (ImageButton) findViewById(R.id.customNavButtonNotifications);
        TextView customNavTextViewTitle = (TextView) findViewById(R.id.customNavTextViewTitle);

        customNavButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        customNavButtonBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent basketIntent = new Intent(getApplicationContext(), ProductBasket.class);
                startActivity(basketIntent);
            }
        });
        customNavButtonNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        customNavTextViewTitle.setText(getFieldValue("t.TitleOptions"));
        // A caller-supplied title replaces the translated default.
        if (getIntent().getStringExtra("titleText") != null) {
            customNavTextViewTitle.setText(getIntent().getStringExtra("titleText"));
        }
        // The basket and notification entries of the shared navigation bar are hidden on this
        // screen.
        customNavButtonBasketLayout.setVisibility(View.GONE);
        customNavButtonNotificationsLayout.setVisibility(View.GONE);

        textViewCountry = (TextView) findViewById(R.id.textViewCountry);
        textViewLanguage = (TextView) findViewById(R.id.textViewLanguage);
        spinnerCountry = (Spinner) findViewById(R.id.spinnerCountry);
        spinnerLanguage = (Spinner) findViewById(R.id.spinnerLanguage);
        buttonUpdate = (Button) findViewById(R.id.buttonUpdate);
        textViewSecurity = (TextView) findViewById(R.id.textViewSecurity);
        imageViewTouchID = (ImageView) findViewById(R.id.imageViewTouchID);
        textViewTouchID = (TextView) findViewById(R.id.textViewTouchID);
        checkBoxTouchID = (CheckBox) findViewById(R.id.checkboxTouchID);

        countryList = ((Global) this.getApplicationContext()).getCountryList();
        String[] listFrom = new String[]{"countryName"};
        int[] listTo = new int[]{android.R.id.text1};
        SimpleAdapter simpleAdapterCountry = new SimpleAdapter(this, countryList, android.R.layout.simple_spinner_dropdown_item, listFrom, listTo);
        spinnerCountry.setAdapter(simpleAdapterCountry);

        // The device locale's language code, for example "en", is the fallback when no language
        // has been saved yet.
        String systemLang = Locale.getDefault().getLanguage().toString();
        SharedPreferences userSettings = getSharedPreferences("userSettings", MODE_PRIVATE);
        // With no saved country the default is 0, which selects a row only if the list has a
        // country with id 0.
        int userCountryId = userSettings.getInt("countryId", 0);
        String languageCodeSel = userSettings.getString("languageCodeSel", systemLang);
        if (countryList.size() > 0) {
            for (int i = 0; i < countryList.size(); i++) {
                // The loop does not stop at a match, so if several rows share the id the last one
                // is selected. Integer.valueOf throws NumberFormatException if a countryId is not
                // numeric.
                if (userCountryId == Integer.valueOf(countryList.get(i).get("countryId"))) {
                    spinnerCountry.setSelection(i);
                    selectedCountryRowID = i;
                }
            }
        }

        languageList = ((Global) this.getApplicationContext()).getLanguageList();
        String[] languageFrom = new String[]{"langName"};
        int[] languageTo = new int[]{android.R.id.text1};
        SimpleAdapter simpleAdapterLanguage = new SimpleAdapter(this, languageList, android.R.layout.simple_spinner_dropdown_item, languageFrom, languageTo);
        spinnerLanguage.setAdapter(simpleAdapterLanguage);
        if (languageList.size() > 0) {
            for (int i = 0; i < languageList.size(); i++) {
                // Exact, case-sensitive comparison: "en" does not match "EN". As with countries,
                // the last matching row wins.
                if (languageList.get(i).get("langCode").equals(languageCodeSel)) {
                    selectedLanguageRowID = i;
                    spinnerLanguage.setSelection(i);
                }
            }
        }

        // Every selection the spinner reports replaces the stored index, so Update acts on what is
        // currently shown.
        spinnerCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                selectedCountryRowID = position;
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
        spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                selectedLanguageRowID = position;
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        // The icon and the label both toggle the checkbox, which enlarges the tap area.
        imageViewTouchID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBoxTouchID.isChecked()) {
                    checkBoxTouchID.setChecked(false);
                } else {
                    checkBoxTouchID.setChecked(true);
                }
            }
        });
        textViewTouchID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkBoxTouchID.isChecked()) {
                    checkBoxTouchID.setChecked(false);
                } else {
                    checkBoxTouchID.setChecked(true);
                }
            }
        });

        // Touch ID option is shown but disabled
        imageViewTouchID.setEnabled(false);
        // While disabled these views receive no clicks, so the toggle listeners above take effect
        // only if the views are enabled again.
        imageViewTouchID.setAlpha(0.5f);
        textViewTouchID.setEnabled(false);
        textViewTouchID.setAlpha(0.5f);
        checkBoxTouchID.setEnabled(false);
        checkBoxTouchID.setAlpha(0.5f);

        buttonUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected row indices are turned back into values. A country row whose
                // countryId is "7" is stored as the integer 7.
                Integer newSelectedCountryID = Integer.valueOf(countryList.get(selectedCountryRowID).get("countryId"));
                String newSelectedLanguageCode = languageList.get(selectedLanguageRowID).get("langCode");
                SharedPreferences userSettings = getSharedPreferences("userSettings", MODE_PRIVATE);
                SharedPreferences.Editor userSettingEditor = userSettings.edit();
                userSettingEditor.putString("languageCodeSel", newSelectedLanguageCode);
                // Both language version entries are reset to the string "0" together with the new
                // language code.
                userSettingEditor.putString("langFieldiVersion", "0");
                userSettingEditor.putString("langFieldVersion", "0");
                userSettingEditor.putInt("countryId", newSelectedCountryID);
                // commit writes synchronously, so the new values are on disk before LoginActivity
                // starts and reads them.
                userSettingEditor.commit();

                // Log out and return to the login screen so the new settings take effect
                LoginManager.getInstance().logOut();
                Intent logoutIntent = new Intent(Options.this, LoginActivity.class);
                // CLEAR_TOP finishes the activities above an existing LoginActivity in the task.
                // SINGLE_TOP then delivers the intent to that instance instead of creating a new
                // one.
                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(logoutIntent);
                finish();
            }
        });

        // Any key with no translation is shown as the key itself, for example "t.Country".
        textViewCountry.setText(getFieldValue("t.Country"));
        textViewLanguage.setText(getFieldValue("t.Language"));
        textViewSecurity.setText(getFieldValue("t.Security"));
        textViewTouchID.setText(getFieldValue("t.UseTouchId"));
        buttonUpdate.setText(getFieldValue("b.Update"));
    }

    /**
     * Looks a key up in the table loaded in onCreate. The key string serves as the fallback text.
     */
    private String getFieldValue(String fieldName) {
        String ret = fieldName;
        if (languageFields.get(fieldName) != null) {
            ret = languageFields.get(fieldName);
        }
        return ret;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

}

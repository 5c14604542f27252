/*
 * Shows a list of order activity entries handed over by the caller. Each map in the intent extra
 * "orderActivityListArray" supplies the two text lines of one row from its "message" and
 * "messageDetail" values. The activity loads nothing itself and closes on back or on the home
 * button.
 */
package com.zenlavik.tedxand.OrderList;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OrderDetailActivity extends Activity {
    ProgressDialog progressDialog;
    HashMap<String, String> languageFields;
    Global global;
    ListView listViewActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.order_detail_activity);

        // Loads this screen's translations into languageFields, which only getFieldValue reads.
        languageFields = ((Global) getApplicationContext()).getLanguageValues(36);

        listViewActivity = (ListView) findViewById(R.id.listViewActivity);

        //get activity list passed with the intent
        ArrayList<Map<String, String>> orderActivityListArray = (ArrayList<Map<String, String>>) getIntent().getSerializableExtra("orderActivityListArray");

        String[] from={"message", "messageDetail"};
        // Keys in from map by position onto text1 and text2, so a map without "messageDetail"
        // shows an empty second line.
        SimpleAdapter simpleAdapterOrderActivityList = new SimpleAdapter(this, orderActivityListArray, android.R.layout.simple_list_item_2, from,
                new int[]{android.R.id.text1, android.R.id.text2});

        listViewActivity.setAdapter(simpleAdapterOrderActivityList);
    }

    //get language field value by name, falling back to the name
    private String getFieldValue(String fieldName) {
        String ret = fieldName;
        if (languageFields.get(fieldName) != null) { ret = languageFields.get(fieldName); }
        return ret;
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
                break;
        }
        // Returns true for every item, so no menu item reaches the default handling.
        return true;
    }
}

/*
 * Shows a list of entries handed over by the calling screen as a JSON array string in the
 * "activityListJson" extra. onCreate turns each array element into a string map, collects the maps
 * in activityList and binds them to a ListView through SimpleAdapterPBActivity, which shows the
 * name and details of each entry. The same method sets up the custom navigation bar: back closes
 * the screen, the basket button opens ProductBasket, and both the basket and notification sections
 * are hidden. Texts come from languageFields through getFieldValue, so that map is loaded before
 * the title is set. The progress dialog helpers post their work to the UI thread.
 */
package com.zenlavik.tedxand.ProductBasket;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductBasketActivity extends Activity
{
    /**
     * Created in onCreate as non-cancelable, so only the helper methods below show or dismiss it.
     */
    ProgressDialog progressDialog;
    /**
     * Maps text keys such as "t.TitleCartScenarios" to translated strings; getFieldValue reads it
     * directly, so it must be assigned before any lookup.
     */
    HashMap<String, String> languageFields;

    /**
     * One map per parsed JSON entry, all values kept as strings; the adapter is built over this
     * same list after parsing finishes.
     */
    final ArrayList<Map<String, String>> activityList = new ArrayList<Map<String, String>>();

    @Override protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.product_basket_activity);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        // Loaded here, ahead of the title lookup further down, because getFieldValue dereferences
        // this map.
        languageFields = ((Global) getApplicationContext()).getLanguageValues(29);

        RelativeLayout layout = (RelativeLayout) findViewById(R.id.customNavLayout);

        ImageButton customNavButtonBack = (ImageButton) findViewById(R.id.customNavButtonBack);
        ImageButton customNavButtonBasket = (ImageButton) findViewById(R.id.customNavButtonBasket);
        final TextView customNavButtonBasketBadge = (TextView) findViewById(R.id.customNavButtonBasketBadge);
        RelativeLayout customNavButtonBasketLayout = (RelativeLayout) findViewById(R.id.customNavButtonBasketLayout);
        RelativeLayout customNavButtonNotificationsLayout = (RelativeLayout) findViewById(R.id.customNavButtonNotificationsLayout);
        ImageButton customNavButtonNotifications = (ImageButton) findViewById(R.id.customNavButtonNotifications);
        TextView customNavTextViewTitle = (TextView) findViewById(R.id.customNavTextViewTitle);

        customNavButtonBack.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        customNavButtonBasket.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Starts ProductBasket on top of this screen, which stays in the back stack.
                Intent intentA = new Intent(getApplicationContext(), ProductBasket.class);
                startActivity(intentA);
            }
        });

        customNavButtonNotifications.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

            }
        });

        customNavTextViewTitle.setText(getFieldValue("t.TitleCartScenarios"));
        customNavButtonBasketLayout.setVisibility(View.GONE);
        customNavButtonNotificationsLayout.setVisibility(View.GONE);

        // Expected to be a JSON array of objects, each carrying the ten string fields copied
        // below.
        String activityListJson = getIntent().getStringExtra("activityListJson");

        JSONArray activityListJsonArray = null;
        JSONObject activityListJsonObject = null;

        // getString throws JSONException when a key is missing, and the catch sits outside the
        // loop, so parsing stops at the first bad element: with three elements where the second
        // lacks "URL", only the first reaches activityList.
        try {
            activityListJsonArray = new JSONArray(activityListJson);
            for (int i = 0; i < activityListJsonArray.length(); i++)
            {
                activityListJsonObject = activityListJsonArray.getJSONObject(i);

                HashMap<String, String> activityData = new HashMap<String, String>();

                activityData.put("RGBColor", activityListJsonObject.getString("RGBColor"));
                activityData.put("cartCompanyID", activityListJsonObject.getString("cartCompanyID"));
                activityData.put("details", activityListJsonObject.getString("details"));
                activityData.put("expireDate", activityListJsonObject.getString("expireDate"));
                activityData.put("name", activityListJsonObject.getString("name"));
                activityData.put("ID", activityListJsonObject.getString("ID"));
                activityData.put("processTypeID", activityListJsonObject.getString("processTypeID"));
                activityData.put("labelTextColor", activityListJsonObject.getString("labelTextColor"));
                activityData.put("URL", activityListJsonObject.getString("URL"));
                activityData.put("ichecked", activityListJsonObject.getString("ichecked"));

                activityList.add(activityData);

                Log.v("Act", activityData.toString());
            }

        } catch (JSONException e) {
            Log.v("JSON Error", e.getMessage());
        }

        ListView listViewproductBasketActivity = (ListView) findViewById(R.id.listViewProductBasketActivity);
        // Only name and details are bound, to text1 and text2 of the row layout; the other fields
        // stay in each map for the adapter to use.
        String[] from = { "name", "details" };
        SimpleAdapterPBActivity simpleAdapter = new SimpleAdapterPBActivity(this, activityList, R.layout.listview_product_basket_activities, from, new int[] {R.id.text1, R.id.text2});

        listViewproductBasketActivity.setAdapter(simpleAdapter);
    }

    // Returns the translated text for the key, or the key itself when no translation exists
    private String getFieldValue(String LanguageValue)
    {
        // Falls back to the key itself, so a missing translation shows e.g. "t.PleaseWait"
        // literally instead of failing.
        String ret = LanguageValue;

        if (languageFields.get(LanguageValue) != null) {
            ret = languageFields.get(LanguageValue);
        }

        return ret;
    }

    private void progressDialogShow()
    {
        // Posting to the UI thread lets background code call this, and the isShowing check keeps
        // repeated calls from showing the dialog twice.
        runOnUiThread(new Runnable() {
            public void run() {
                if(!progressDialog.isShowing()){
                    progressDialog.setMessage(getFieldValue("t.PleaseWait"));
                    progressDialog.show();
                }
            }
        });
    }

    private void progressDialogDismiss()
    {
        runOnUiThread(new Runnable() {
            public void run() {
                // A null dialog is skipped, and any RuntimeException from dismiss is logged rather
                // than propagated.
                if(progressDialog != null)
                {
                    if(progressDialog.isShowing())
                    {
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean res = false;
        // The home/up item closes the screen and reports it handled; any other item goes to the
        // default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                res = true;
                break;

            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
    }

    //&&&&&&&&&&&&&&&&&& This Work For Hardwere Back Button &&&&&&&&&&&&&&&&&&
    @Override public void onBackPressed()
    {
        finish();
    }
}

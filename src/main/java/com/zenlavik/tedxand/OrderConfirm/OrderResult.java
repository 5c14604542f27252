/*
 * Shows the outcome of a placed order: the order ID, a message, and a list of activity messages
 * parsed from a JSON array extra. onCreate marks the result as RESULT_OK and resets the basket
 * badge to 0 as soon as the screen opens. The Done button finishes the activity.
 */
package com.zenlavik.tedxand.OrderConfirm;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenlavik.tedxand.CustomListView;
import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderResult extends Activity {
	Global global;
	ProgressDialog progressDialog;
	HashMap<String, String> languageFields;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.order_result);
        
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false); 
		progressDialog.setIndeterminate(false); 
		global = (Global) getApplicationContext();
		
		// Set at creation, so the caller receives RESULT_OK whether the user leaves with Done or
		// with Back.
		setResult(RESULT_OK);
		
		global.setServerBasketBadge(0);     // Reset basket badge
		
		// Labels for this screen, looked up by getFieldValue.
		languageFields = ((Global) getApplicationContext()).getLanguageValues(32);
		String orderID = getIntent().getStringExtra("orderID");
		String orderMessage = getIntent().getStringExtra("orderMessage");
		String activitiesString = getIntent().getStringExtra("activities");	
		
		TextView textView1 = (TextView)this.findViewById(R.id.textView1);
		TextView textView2 = (TextView)this.findViewById(R.id.textView2);
		
		textView1.setText(orderID);
		// Turns literal backslash-n sequences into line breaks; for example "Paid\\nThanks" shows
		// on two lines.
		textView2.setText(orderMessage.replace("\\n", "\n"));
		
		try {
            // Each element needs both "message" and "messageDetail"; a missing key throws before
            // setAdapter, so the list stays empty and only a log entry is written.
            JSONArray jsonArray = new JSONArray(activitiesString);
            ArrayList<Map<String, String>> myTable = new ArrayList<Map<String, String>>();  
            for (int i = 0; i < jsonArray.length(); i++) {
            	JSONObject jObject = jsonArray.getJSONObject(i);
                Map<String, String> newRow = new HashMap<String, String>();              
		        newRow.put("message", jObject.getString("message"));
		        newRow.put("messageDetail", jObject.getString("messageDetail"));
		        myTable.add(newRow);
            }    
    		String[] from = {"message", "messageDetail"};
            CustomListView listView1 = (CustomListView)this.findViewById(R.id.listView1);
            // Binds "message" to text1 and "messageDetail" to text2 in each row layout.
            SimpleAdapter myAdapter1 = new SimpleAdapter(this, myTable, R.layout.listview_detail_text, from, new int[]{R.id.text1, R.id.text2});
            listView1.setAdapter(myAdapter1);
        } catch (JSONException e) { 
            Log.e("JSON Exception", e.getMessage());
        }  
		
   		Button buttonDone = (Button) findViewById(R.id.buttonDone);
   		buttonDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
   		// Falls back to the key "b.Done" when no translation exists.
   		buttonDone.setText(getFieldValue("b.Done"));
	}
	
	/**
	 * Returns the translation for a key, or the key itself when none exists.
	 */
	private String getFieldValue(String field) {
		String ret = field;
		if (languageFields.get(field) != null)
			ret = languageFields.get(field);
		return ret;
	}
	
	/**
	 * Posts to the UI thread and shows the dialog only if it is not already visible.
	 */
	private void progressDialogShow() {
    	runOnUiThread(new Runnable() {
			public void run() {
		    	if (!progressDialog.isShowing()) {
					progressDialog.setMessage(getFieldValue("t.PleaseWait"));		// Please wait...
		    		progressDialog.show(); 
		    	}
			}
		});
	}
	
	private void progressDialogDismiss() {
	    runOnUiThread(new Runnable() {
			public void run() {
		    	// Dismiss failures are logged rather than thrown.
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
}

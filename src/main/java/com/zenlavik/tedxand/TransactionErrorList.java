/*
 * Shows the transaction rows passed in the "scenarioTransaction" intent extra as a sectioned list.
 * Each row of type "T" becomes a section header, followed by the rows of type "C" whose scenarioID
 * equals that header's ID. Labels come from Global's language values, with getFieldValue falling
 * back to the key itself. The Up button closes the screen.
 */
package com.zenlavik.tedxand;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;

import com.zenlavik.tedxand.listViewSections.listViewDetailItem;
import com.zenlavik.tedxand.listViewSections.listViewItem;
import com.zenlavik.tedxand.listViewSections.listViewSection;
import com.zenlavik.tedxand.listViewSections.listViewSectionAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TransactionErrorList extends Activity {

	//Language support
	HashMap<String, String> languageFields;
	ProgressDialog progressDialog;
	ArrayList<Map<String, String>> scenarioTransactionA = new ArrayList<Map<String, String>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transaction_error_list); //layout XML file 
		
		//Prepare activity result
		setResult(Activity.RESULT_OK);
		
		progressDialog = new ProgressDialog(this);
    	progressDialog.setCancelable(false);
    	progressDialog.setIndeterminate(false);
		
		languageFields = ((Global) getApplicationContext()).getLanguageValues(40);
		
		ListView listViewErrorList = (ListView) findViewById(R.id.listViewErrorList);	
		
		@SuppressWarnings("unchecked")
		ArrayList<Map<String, String>> scenarioTransaction =(ArrayList<Map<String, String>>) getIntent().getSerializableExtra("scenarioTransaction"); 
		
		ArrayList<listViewItem> items = new ArrayList<listViewItem>();
        
        //Populate list items
        for (int i=0; i<scenarioTransaction.size(); i++) {
        	String type = scenarioTransaction.get(i).get("type");
        	String scenarioId = scenarioTransaction.get(i).get("ID");
        	if (type.equals("T")) {
        		items.add(new listViewSection(scenarioTransaction.get(i).get("name").toString()));
        		for (int j=0; j<scenarioTransaction.size(); j++) {
		        	String type_ = scenarioTransaction.get(j).get("type");
		        	String scenarioId_ = scenarioTransaction.get(j).get("scenarioID");
        			if (type_.equals("C") && scenarioId.equals(scenarioId_)) {
        				items.add(new listViewDetailItem(scenarioTransaction.get(j).get("name").toString(), scenarioTransaction.get(j).get("detail").toString(),scenarioTransaction.get(j).get("status").toString()));
        			}
		        }
        	}
        }
        
        listViewSectionAdapter adapter = new listViewSectionAdapter(this, items);
        listViewErrorList.setAdapter(adapter);
	}
	
	/**
	 * Returns the translation for key, or the key itself when none exists, so a missing
	 * "t.PleaseWait" is shown verbatim.
	 */
	private String getFieldValue(String key){
		String ret = key;
		if (languageFields.get(key)!=null){	
			ret = languageFields.get(key);
		}
		return ret;
    }
	
	private void progressDialogShow(){
		// Posted to the UI thread so it can be called from background work; the isShowing check
		// prevents showing the dialog a second time.
		this.runOnUiThread(new Runnable() {
			public void run() {
				if(!progressDialog.isShowing()){
					progressDialog.setMessage(getFieldValue("t.PleaseWait"));
					progressDialog.show();
				}
			}
		});
	}
	
	private void progressDialogDismiss(){
		runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					try{
						progressDialog.dismiss();
					}catch(RuntimeException e){
						Log.v("PD_EX", e.getMessage().toString());
					}
				}
			}
		});
	}
	
	//Support for Up button
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            break;
	    }
	    // Returns true for every item, so no menu selection is passed on to the superclass.
	    return true;
	}
}

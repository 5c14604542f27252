/*
 * Reads its tab, transaction and wizard ids from the intent, then loads the tab's inputs in
 * GetTranTabInputs. It builds one view per input in onPostExecute through addTabInput. Each
 * input's JSON row in arrayListTabInputs is shared state: it holds the view, the current value,
 * cached options and any taken file, and pickers, clicks and onActivityResult write into it. On
 * the action button, checkTabInputs validates the rows, inputValues turns each into dataArray
 * entries, and addTabData writes them into the Global's wizard data under swUUID. The wizard then
 * moves to the next tab or starts ScenarioWizardSave. When the tab is built, stored values from
 * that same wizard data fill the inputs again.
 */
package com.zenlavik.scenariowizard;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.graphics.ColorUtils;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlavik.scenariowizard.Adapter.SimpleAdapterCheck;
import com.zenlavik.scenariowizard.Adapter.SimpleAdapterGridView_2;
import com.zenlavik.scenariowizard.Preview.PreviewImage;
import com.zenlavik.scenariowizard.Preview.PreviewVideo;
import com.zenlavik.scenariowizard.SW_Location.SW_Location;
import com.zenlavik.scenariowizard.SW_Preview_QR.SW_Preview_QR;
import com.zenlavik.tedxand.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The generic form tab of the scenario wizard: ScenarioWizardTabs hosts it for every tab whose
 * inputTypeID is not 14, 32 or 37, MainMenuTab shows it as a tab's content, and MainMenu and
 * MainMenuProduct open it on its own as the filter menu (tranID 131, viewMenuFilter).
 * GetTranTabInputs gives one row per field and each row becomes one input, by its inputTypeID.
 * 1, 2, 3, 7 and 10 are the ids PrepaidS1/S2 use, 6 is the photo of the post transaction (115) in the
 * server's seed; nothing in the code names the others, so they are chosen here:
 *   1 text, 2 integer, 3 decimal, 4 multi-line text: an EditText; min and max bound its length
 *   5 list: one of the options (Spinner)
 *   6 photo, 15 video: taken with the camera, shown in PreviewImage / PreviewVideo
 *   7 date: "yyyy-MM-dd", from a DatePickerDialog
 *   8 checklist: any of the options (SimpleAdapterCheck rows), one value per checked option
 *   9 grid: one of the options, as image cells (SimpleAdapterGridView_2)
 *   10 text message: the name only
 *   11 wheel: one of the options, turned on a Wheel
 *   12 claim: a record of claim claimID, picked in SW_claimID_X
 *   13 location: a place picked in SW_Location (max = search radius); the value is its JSON
 *   16 QR: its claimData as a QR code, shown in SW_Preview_QR
 * 10 and 16 send no value; any other id is a text input. claimData is either the JSON array of
 * options [{ID, name, imageURL, checkVal}], checkVal "1" marking the option the record holds now,
 * or the input's current value as text. mandatory is "1" or "true".
 */
public class ScenarioWizardTab_1 extends Activity {
	/**
	 * Application object, source of the wizard data, language strings, login and service settings.
	 */
	com.zenlavik.tedxand.Global global;
	HashMap<String, String> languageFields;
	ProgressDialog progressDialog;
	/**
	 * tabNumber is zero-based, so tabNumber + 1 == tabTotal marks the last tab.
	 */
	Integer tabID, tranID, editID, tabNumber, tabTotal;
	String swUUID;
	/**
	 * viewCache lets stored values fall back to fTabData; viewMenuFilter makes the button store
	 * and close without checks.
	 */
	Boolean viewCache, viewMenuFilter;
	/**
	 * "NULL" and "" both mean no custom background.
	 */
	String tabBackgroundColor = "NULL";
	LinearLayout linearLayoutTabInputs;
	Button buttonScenarioAction;
	/**
	 * One GetTranTabInputs row per input, in order. As in PrepaidS1, "fieldObject" holds the
	 * input's view, and "fieldValue" / "fieldValueText" hold a value picked in another screen.
	 * A picker's request code is 100 plus the input's index here.
	 */
	ArrayList<JSONObject> arrayListTabInputs = new ArrayList<JSONObject>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scenario_wizard_tab_1);
		progressDialog = new ProgressDialog(this);
		// Not cancelable, so the user cannot interact with the screen while inputs load.
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);

		global = (com.zenlavik.tedxand.Global) getApplicationContext();
		languageFields = global.getLanguageValues(999);

		//Parameters
		tabID = getIntent().getIntExtra("tabID", 0);
		tranID = getIntent().getIntExtra("tranID", 0);
		editID = getIntent().getIntExtra("editID", 0);
		swUUID = getIntent().getStringExtra("swUUID");
		viewCache = getIntent().getBooleanExtra("viewCache", false);
		viewMenuFilter = getIntent().getBooleanExtra("viewMenuFilter", false);
		tabNumber = getIntent().getIntExtra("tabNumber", 0);
		tabTotal = getIntent().getIntExtra("tabTotal", 0);
		// The field keeps "NULL" unless the extra is present.
		if(getIntent().getStringExtra("tabBackgroundColor")!=null) tabBackgroundColor = getIntent().getStringExtra("tabBackgroundColor");
		// Color.parseColor takes #RRGGBB or #AARRGGBB, so the extra must be 6 or 8 hex digits.
		if(!tabBackgroundColor.equals("") && !tabBackgroundColor.equals("NULL")){
			// Hex digits without '#', as for the list tab.
			getWindow().getDecorView().setBackgroundColor(Color.parseColor("#"+tabBackgroundColor));
		}

		linearLayoutTabInputs = (LinearLayout)findViewById(R.id.linearLayoutTabInputs);
		buttonScenarioAction = (Button)findViewById(R.id.buttonScenarioAction);
		// The filter menu stores and closes. tabTotal 0 is MainMenuTab's tab: no wizard to go on
		// to or save, so the tab only shows its inputs.
		if(viewMenuFilter) buttonScenarioAction.setText(getString(R.string.textOk));
		else if(tabTotal<=0) buttonScenarioAction.setVisibility(View.GONE);
		else if(tabNumber+1==tabTotal) buttonScenarioAction.setText(getString(R.string.textSaveScenario));
		else buttonScenarioAction.setText(getString(R.string.textNext));

		buttonScenarioAction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				scenarioAction();
			}
		});

		// The task runs off the UI thread; until onPostExecute, arrayListTabInputs is empty.
		new GetTranTabInputs(this, tranID, tabID).execute();
	}

	/**
	 * The filter menu stores its values and finishes, so the caller reloads with them. Otherwise
	 * the inputs are checked first; then the values are stored and the wizard goes on to the next
	 * tab, or on the last tab starts ScenarioWizardSave.
	 */
	private void scenarioAction() {
		if(viewMenuFilter) {
			// The filter menu stores its values without running checkTabInputs.
			addTabData();
			setResult(RESULT_OK);
			finish();
			return;
		}
		// Nothing is stored while a rule is broken.
		String message = checkTabInputs();
		if(message!=null) {
			global.showAlertDialog(this, message, false);
			return;
		}
		addTabData();
		if(tabNumber+1==tabTotal) {
			Intent SW_Save = new Intent(getApplicationContext(),ScenarioWizardSave.class);
			SW_Save.putExtra("tranID", tranID);
			SW_Save.putExtra("editID", editID);
			SW_Save.putExtra("swUUID", swUUID);
			// Request 9999 is handled in onActivityResult and closes the whole wizard on success.
			startActivityForResult(SW_Save, 9999);
		}
		else ((TabActivity) getParent()).getTabHost().setCurrentTab(tabNumber+1);
	}

	/**
	 * The first broken rule as a message, or null: a mandatory input without a value, or a text
	 * shorter than min or longer than max (0 = no bound).
	 */
	private String checkTabInputs() {
		try {
			// Inputs are checked in display order, so the message names the first failing one.
			for(int i=0;i<arrayListTabInputs.size();i++) {
				JSONObject tabInput = arrayListTabInputs.get(i);
				String name = tabInput.getString("name");
				String mandatory = tabInput.getString("mandatory");
				ArrayList<JSONObject> values = inputValues(tabInput);
				if(values.size()==0) {
					if(mandatory.equals("1") || mandatory.equalsIgnoreCase("true")) return getString(R.string.textFieldRequired, name);
				}
				else if(tabInput.get("fieldObject") instanceof EditText) {
					int length = values.get(0).getString("value").length();
					int min = intValue(tabInput.getString("min"));
					int max = intValue(tabInput.getString("max"));
					// min "3" and text "ab": length 2 < 3 gives the min message; min or max of 0
					// or non-numeric is skipped.
					if(min>0 && length<min) return getString(R.string.textFieldMinLength, name, min);
					if(max>0 && length>max) return getString(R.string.textFieldMaxLength, name, max);
				}
			}
		} catch(JSONException e) {
			// A row lacking name or mandatory ends the loop here, and null is returned.
			Log.v("JSONException", e.getMessage().toString());
		}
		return null;
	}

	private static int intValue(String value) {
		// Non-numeric text gives 0; a number is parsed as a double and cast, truncating toward
		// zero, so "12.9" gives 12.
		return com.zenlavik.tedxand.Global.isNumeric(value) ? (int) Double.parseDouble(value) : 0;
	}

	/**
	 * The dataArray entries of one input, in the shape ScenarioWizardSave reads: none when it has
	 * no value, one per checked option for a checklist, else one.
	 */
	private ArrayList<JSONObject> inputValues(JSONObject tabInput) throws JSONException {
		ArrayList<JSONObject> ret = new ArrayList<JSONObject>();
		int inputTypeID = intValue(tabInput.getString("inputTypeID"));
		Object fieldObject = tabInput.get("fieldObject");
		// Text messages and QR codes contribute nothing, before any view is looked at.
		if(inputTypeID==10 || inputTypeID==16) return ret;

		if(fieldObject instanceof EditText) {
			String text = ((EditText) fieldObject).getText().toString();
			// An empty text is no value; otherwise value and valueText are both the text.
			if(!text.equals("")) ret.add(inputValue(tabInput, text, text));
		}
		else if(fieldObject instanceof Spinner) {
			int position = ((Spinner) fieldObject).getSelectedItemPosition();
			// Position 0 is the empty choice.
			if(position>0) {
				// The spinner's list has an extra "" first, so spinner position p is option p - 1.
				Map<String, String> option = options(tabInput).get(position-1);
				ret.add(inputValue(tabInput, option.get("ID"), option.get("name")));
			}
		}
		else if(fieldObject instanceof Wheel) {
			ArrayList<Map<String, String>> options = options(tabInput);
			if(options.size()>0) {
				// The wheel's position indexes options directly.
				Map<String, String> option = options.get(((Wheel) fieldObject).getSelectedPosition());
				ret.add(inputValue(tabInput, option.get("ID"), option.get("name")));
			}
		}
		else if(inputTypeID==8 || inputTypeID==9) {
			for(Map<String, String> option : options(tabInput)) {
				if(isChecked(option)) ret.add(inputValue(tabInput, option.get("ID"), option.get("name")));
			}
		}
		else if(!tabInput.optString("fieldValue").equals("")) {
			JSONObject row = inputValue(tabInput, tabInput.getString("fieldValue"), tabInput.getString("fieldValueText"));
			// For photo and video, fieldValue is "" from addTabInput until onActivityResult sets
			// "1", so only a newly taken file gets here.
			if(inputTypeID==6 || inputTypeID==15) {
				// A new file: fieldValue "1" queues its upload in ScenarioWizardSave.
				JSONObject file = new JSONObject();
				file.put("tiID", tabInput.getString("tiID"));
				file.put("tableID", tabInput.getString("tableID"));
				file.put("fieldValue", "1");
				file.put("fieldValueText", tabInput.getString("fileString"));
				file.put("editID", "0");
				if(inputTypeID==15) file.put("fieldValueThumbText", tabInput.getString("thumbString"));
				// Replaces the empty media array inputValue made with the one new file.
				row.put(inputTypeID==6 ? "valueImage" : "valueVideo", new JSONArray().put(file));
			}
			ret.add(row);
		}
		return ret;
	}

	private JSONObject inputValue(JSONObject tabInput, String value, String valueText) throws JSONException {
		JSONObject row = new JSONObject();
		row.put("tiID", tabInput.getString("tiID"));
		row.put("tableID", tabInput.getString("tableID"));
		row.put("name", tabInput.getString("name"));
		// conditionName is always empty, and both media arrays start empty.
		row.put("conditionName", "");
		row.put("prmInput", tabInput.getString("prmInput"));
		row.put("value", value);
		row.put("valueText", valueText);
		row.put("valueImage", new JSONArray());
		row.put("valueVideo", new JSONArray());
		return row;
	}

	/**
	 * Puts this tab's values, as one tabData row, into the wizard data under swUUID, creating the
	 * entry and the tab when absent (the filter menu, MainMenuTab).
	 */
	private void addTabData() {
		try {
			JSONArray dataArray = new JSONArray();
			for(int i=0;i<arrayListTabInputs.size();i++) {
				// Entries of all inputs are flattened into one dataArray, in input order.
				for(JSONObject value : inputValues(arrayListTabInputs.get(i))) dataArray.put(value);
			}
			JSONObject tabDataRow = new JSONObject();
			tabDataRow.put("multiple", false);
			tabDataRow.put("tabID", tabID);
			tabDataRow.put("dataID", 0);
			tabDataRow.put("ID", 0);
			tabDataRow.put("dataArray", dataArray);

			JSONObject scenarioWizardData = global.getScenarioWizardData();
			// isNull is true for an absent key, so the entry with empty tabs, filterData and
			// fTabData is made only once per swUUID.
			if(scenarioWizardData.isNull(swUUID)) {
				JSONObject tabListA = new JSONObject();
				tabListA.put("tabs", new JSONArray());
				tabListA.put("filterData", new JSONArray());
				tabListA.put("fTabData", new JSONArray());
				scenarioWizardData.put(swUUID, tabListA);
			}
			JSONArray tabs = scenarioWizardData.getJSONObject(swUUID).getJSONArray("tabs");
			JSONObject tabItem = null;
			for(int i=0;i<tabs.length();i++) {
				// If the tab appears twice, the last match is used.
				if(tabs.getJSONObject(i).getInt("tabID")==tabID) tabItem = tabs.getJSONObject(i);
			}
			if(tabItem==null) {
				tabItem = new JSONObject();
				// The id is stored as a string; getInt at the lookups still reads it, since
				// org.json converts numeric strings.
				tabItem.put("tabID", tabID.toString());
				tabs.put(tabItem);
			}
			// tabData is replaced whole, so this tab always keeps exactly one row, the latest.
			tabItem.put("tabData", new JSONArray().put(tabDataRow));
		} catch(JSONException e) {
			Log.v("JSONException", e.getMessage().toString());
		}
	}

	/**
	 * The stored entries of one input: this tab's data in the wizard entry, or with viewCache the
	 * tab data kept from before (fTabData).
	 */
	private ArrayList<JSONObject> storedValues(String tiID) {
		ArrayList<JSONObject> ret = new ArrayList<JSONObject>();
		try {
			// A swUUID with no entry throws here, is logged, and the result stays empty.
			JSONObject scenarioWizardData = global.getScenarioWizardData().getJSONObject(swUUID);
			ret = tabValues(scenarioWizardData.getJSONArray("tabs"), tiID);
			// fTabData is read only when tabs gave nothing and viewCache is set.
			if(ret.size()==0 && viewCache) ret = tabValues(scenarioWizardData.getJSONArray("fTabData"), tiID);
		} catch(JSONException e) {
			Log.v("JSONException", e.getMessage().toString());
		}
		return ret;
	}

	private ArrayList<JSONObject> tabValues(JSONArray tabs, String tiID) throws JSONException {
		ArrayList<JSONObject> ret = new ArrayList<JSONObject>();
		for(int i=0;i<tabs.length();i++) {
			JSONObject tabItem = tabs.getJSONObject(i);
			// Only rows of this activity's tabID; entries from every tabData row of it are
			// collected.
			if(tabItem.getInt("tabID")!=tabID) continue;
			JSONArray tabData = tabItem.getJSONArray("tabData");
			for(int j=0;j<tabData.length();j++) {
				JSONArray dataArray = tabData.getJSONObject(j).getJSONArray("dataArray");
				for(int k=0;k<dataArray.length();k++) {
					// String.valueOf compares tiID whether it was stored as a number or a string.
					if(String.valueOf(dataArray.getJSONObject(k).get("tiID")).equals(tiID)) ret.add(dataArray.getJSONObject(k));
				}
			}
		}
		return ret;
	}

	/**
	 * The input's options from claimData, kept in the row once read. checkedVal/checkedNewVal are
	 * SimpleAdapterCheck's: checkedVal is the stored choice, checkedNewVal "1" checks, "3" unchecks it.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<Map<String, String>> options(JSONObject tabInput) throws JSONException {
		// The same cached list object is returned on every call, so checkedNewVal changes made by
		// clicks are seen later by inputValues and isChecked.
		if(!tabInput.isNull("fieldOptions")) return (ArrayList<Map<String, String>>) tabInput.get("fieldOptions");
		ArrayList<Map<String, String>> ret = new ArrayList<Map<String, String>>();
		String claimData = tabInput.getString("claimData");
		// claimData that is not a JSON array yields no options.
		JSONArray claimDataArray = claimData.startsWith("[") ? new JSONArray(claimData) : new JSONArray();
		ArrayList<JSONObject> stored = storedValues(tabInput.getString("tiID"));
		for(int i=0;i<claimDataArray.length();i++) {
			JSONObject claimDataOBJ = claimDataArray.getJSONObject(i);
			String checked = claimDataOBJ.optString("checkVal", "0");
			// Stored values override checkVal: with stored values "4" and "7", options 3, 4 and 7
			// are checked as 0, 1 and 1.
			if(stored.size()>0) {
				checked = "0";
				for(JSONObject value : stored) if(String.valueOf(value.get("value")).equals(claimDataOBJ.getString("ID"))) checked = "1";
			}
			HashMap<String, String> option = new HashMap<String, String>();
			option.put("ID", claimDataOBJ.getString("ID"));
			option.put("name", claimDataOBJ.getString("name"));
			option.put("imageURL", claimDataOBJ.optString("imageURL", ""));
			option.put("checkedVal", checked);
			// Both start equal; clicks change only checkedNewVal for checklists.
			option.put("checkedNewVal", checked);
			ret.add(option);
		}
		tabInput.put("fieldOptions", ret);
		return ret;
	}

	private static boolean isChecked(Map<String, String> option) {
		// A stored choice (checkedVal "1") stays checked unless unchecked with "3"; a new one is
		// checked by "1". A stored option clicked twice goes 1, 3, 1; a new one goes 0, 1, 0.
		return option.get("checkedNewVal").equals("1") || (option.get("checkedVal").equals("1") && !option.get("checkedNewVal").equals("3"));
	}

	/**
	 * The value an input starts with: [value, valueText] stored before, else the checked option
	 * of claimData, or claimData itself when it is no list of options, else empty.
	 */
	private String[] currentValue(JSONObject tabInput) throws JSONException {
		ArrayList<JSONObject> stored = storedValues(tabInput.getString("tiID"));
		String claimData = tabInput.getString("claimData");
		// Only the first stored entry counts, even for a checklist.
		if(stored.size()>0) return new String[] {String.valueOf(stored.get(0).get("value")), stored.get(0).optString("valueText")};
		// Plain-text claimData "abc" gives ["abc", "abc"]; the text "null" counts as no value.
		if(!claimData.startsWith("[") && !claimData.equals("null")) return new String[] {claimData, claimData};
		for(Map<String, String> option : options(tabInput)) {
			if(isChecked(option)) return new String[] {option.get("ID"), option.get("name")};
		}
		return new String[] {"", ""};
	}

	/**
	 * Adds the name and the view of one input to linearLayoutTabInputs.
	 */
	private void addTabInput(final int row, final JSONObject tabInput) throws JSONException {
		int inputTypeID = intValue(tabInput.getString("inputTypeID"));
		final String name = tabInput.getString("name");
		float den = getResources().getDisplayMetrics().density;
		TextView textViewName = new TextView(this);
		textViewName.setText(name);
		linearLayoutTabInputs.addView(textViewName);
		// The starting value is kept in the row, where pickers, the QR code and inputValues'
		// fallback read it.
		String[] value = currentValue(tabInput);
		tabInput.put("fieldValue", value[0]);
		tabInput.put("fieldValueText", value[1]);
		View view = null;

		if(inputTypeID==10) {
			tabInput.put("fieldObject", textViewName);
			// A text message shows its name only; the name label becomes its fieldObject.
			return;
		}
		else if(inputTypeID==5) {
			ArrayList<String> names = new ArrayList<String>();
			names.add("");
			int selected = 0;
			for(Map<String, String> option : options(tabInput)) {
				names.add(option.get("name"));
				// Selects the option whose ID equals the starting value, else the empty entry at
				// 0.
				if(option.get("ID").equals(value[0])) selected = names.size()-1;
			}
			Spinner spinner = new Spinner(this);
			spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names));
			spinner.setSelection(selected);
			view = spinner;
		}
		else if(inputTypeID==8) {
			final LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			final ArrayList<Map<String, String>> options = options(tabInput);
			final SimpleAdapterCheck adapter = new SimpleAdapterCheck(this, options, R.layout.sw_listview_check, new String[] {"name"}, new int[] {R.id.text1});
			for(int i=0;i<options.size();i++) {
				final int position = i;
				// Every row is built once from the adapter and added directly, not through a list
				// view.
				View item = adapter.getView(i, null, linearLayout);
				item.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Map<String, String> option = options.get(position);
						// Toggles by the rules isChecked reads: a checked stored option gets "3",
						// a checked new one "0", an unchecked one "1".
						if(isChecked(option)) option.put("checkedNewVal", option.get("checkedVal").equals("1") ? "3" : "0");
						else option.put("checkedNewVal", "1");
						// The clicked view is passed back as convertView so the adapter redraws
						// that row.
						adapter.getView(position, v, linearLayout);
					}
				});
				linearLayout.addView(item);
			}
			view = linearLayout;
		}
		else if(inputTypeID==9) {
			final LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			final ArrayList<Map<String, String>> options = options(tabInput);
			final ArrayList<View> cells = new ArrayList<View>();
			SimpleAdapterGridView_2 adapter = new SimpleAdapterGridView_2(this, options, R.layout.sw_form_grid_item, new String[] {"name"}, new int[] {R.id.text1});
			// Button colour at alpha 127 of 255, so a selected cell is about half transparent.
			final int selectedColor = ColorUtils.setAlphaComponent(getResources().getColor(R.color.buttonBackgroundColor), 127);
			LinearLayout linearLayoutRow = null;
			for(int i=0;i<options.size();i++) {
				// Three cells a row.
				if(i%3==0) {
					linearLayoutRow = new LinearLayout(this);
					linearLayout.addView(linearLayoutRow);
				}
				final int position = i;
				View cell = adapter.getView(i, null, linearLayoutRow);
				// Width 0 with weight 1 shares each row equally, so a lone last cell takes the
				// full width.
				cell.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
				cell.setBackgroundColor(isChecked(options.get(i)) ? selectedColor : Color.TRANSPARENT);
				cell.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// One cell at a time.
						for(int j=0;j<options.size();j++) {
							// Single choice: both flags are set on the clicked option and cleared
							// on all others, so isChecked sees only one.
							options.get(j).put("checkedVal", j==position ? "1" : "0");
							options.get(j).put("checkedNewVal", j==position ? "1" : "0");
							cells.get(j).setBackgroundColor(j==position ? selectedColor : Color.TRANSPARENT);
						}
					}
				});
				cells.add(cell);
				linearLayoutRow.addView(cell);
			}
			view = linearLayout;
		}
		else if(inputTypeID==11) {
			final ArrayList<Map<String, String>> options = options(tabInput);
			final TextView textViewWheel = new TextView(this);
			LinearLayout linearLayout = new LinearLayout(this);
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			if(options.size()>0) {
				Wheel wheel = new Wheel(this, null);
				wheel.setLayoutParams(new LinearLayout.LayoutParams(Math.round(200*den), Math.round(200*den)));
				wheel.setWheelImage(R.drawable.icon_def_2);
				wheel.setDivCount(options.size());
				int selected = 0;
				// Starts at the option whose ID matches the starting value, else option 0.
				for(int i=0;i<options.size();i++) if(options.get(i).get("ID").equals(value[0])) selected = i;
				wheel.setAlternateTopDiv(selected);
				textViewWheel.setText(options.get(selected).get("name"));
				wheel.setWheelChangeListener(new Wheel.WheelChangeListener() {
					public void onSelectionChange(int position) {
						textViewWheel.setText(options.get(position).get("name"));
					}
				});
				linearLayout.addView(wheel);
				// The wheel becomes fieldObject, so inputValues reads its selected position.
				tabInput.put("fieldObject", wheel);
			}
			else tabInput.put("fieldObject", textViewWheel);
			linearLayout.addView(textViewWheel);
			linearLayoutTabInputs.addView(linearLayout);
			return;
		}
		else if(inputTypeID==12 || inputTypeID==13 || inputTypeID==16) {
			Button button = new Button(this);
			// QR buttons show the input's name; the others show the picked text, or the select
			// prompt when none.
			button.setText(inputTypeID==16 ? name : (value[1].equals("") ? getString(R.string.textSelect) : value[1]));
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startPicker(row, tabInput);
				}
			});
			view = button;
		}
		else if(inputTypeID==6 || inputTypeID==15) {
			// The value starts empty: only a newly taken file is sent.
			tabInput.put("fieldValue", "");
			LinearLayout linearLayout = new LinearLayout(this);
			Button button = new Button(this);
			button.setText(getString(inputTypeID==6 ? R.string.textTakePhoto : R.string.textTakeVideo));
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startPicker(row, tabInput);
				}
			});
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(Math.round(80*den), Math.round(80*den)));
			imageView.setVisibility(View.GONE);
			imageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showPreview(tabInput);
				}
			});
			linearLayout.addView(button);
			linearLayout.addView(imageView);
			// fieldObject is the button and thumbObject the thumbnail, hidden until
			// onActivityResult shows a taken file.
			tabInput.put("fieldObject", button);
			tabInput.put("thumbObject", imageView);
			linearLayoutTabInputs.addView(linearLayout);
			return;
		}
		else {
			final EditText editText = new EditText(this);
			// Shows the stored text when there is one, else the raw value.
			editText.setText(value[1].equals("") ? value[0] : value[1]);
			if(inputTypeID==2) editText.setInputType(InputType.TYPE_CLASS_NUMBER);
			else if(inputTypeID==3) editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			else if(inputTypeID==4) editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			else if(inputTypeID==7) {
				// No keyboard: the date comes from the picker.
				editText.setFocusable(false);
				editText.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Calendar cal = Calendar.getInstance();
						new DatePickerDialog(ScenarioWizardTab_1.this, new DatePickerDialog.OnDateSetListener() {
							public void onDateSet(DatePicker datePicker, int year, int month, int day) {
								// The picker's month is zero-based, so 1 is added: month 0 gives
								// "01".
								editText.setText(String.format("%04d-%02d-%02d", year, month+1, day));
							}
						}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
					}
				});
			}
			else editText.setSingleLine(true);
			view = editText;
		}
		// Every branch that did not return sets its view as fieldObject here and adds it to the
		// tab.
		tabInput.put("fieldObject", view);
		linearLayoutTabInputs.addView(view);
	}

	/**
	 * Opens the screen that gives an input its value; onActivityResult takes the answer.
	 */
	private void startPicker(int row, JSONObject tabInput) {
		try {
			int inputTypeID = intValue(tabInput.getString("inputTypeID"));
			Intent intent;
			if(inputTypeID==12) {
				JSONObject JSONData = new JSONObject();
				JSONData.put("tiID", tabInput.getString("tiID"));
				intent = new Intent(this, SW_claimID_X.class);
				// Only tiID is sent in JSONData; the picker answers with JSONData holding
				// fieldValue and fieldValueText.
				intent.putExtra("JSONData", JSONData.toString());
				intent.putExtra("tabID", tabID);
				intent.putExtra("actionTranID", intValue(tabInput.getString("actionTranID")));
				intent.putExtra("tranID", tranID);
				intent.putExtra("editID", editID);
				intent.putExtra("tableID", intValue(tabInput.getString("tableID")));
				intent.putExtra("claimID", intValue(tabInput.getString("claimID")));
				intent.putExtra("selectStatus", true);
				intent.putExtra("swUUID", swUUID);
			}
			else if(inputTypeID==13) {
				intent = new Intent(this, SW_Location.class);
				intent.putExtra("rowID", row);
				intent.putExtra("radius", intValue(tabInput.getString("max")));
				// A previous place is passed on only when fieldValue is a JSON object.
				if(tabInput.getString("fieldValue").startsWith("{")) intent.putExtra("fieldValue", tabInput.getString("fieldValue"));
			}
			else if(inputTypeID==16) {
				intent = new Intent(this, SW_Preview_QR.class);
				intent.putExtra("QRCodeTitle", tabInput.getString("name"));
				intent.putExtra("QRCodeCode", tabInput.getString("fieldValue"));
				// The QR screen only shows the code, so it is started without a request code.
				startActivity(intent);
				return;
			}
			else intent = new Intent(inputTypeID==6 ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
			// The request code carries the input index: row 3 gives 103.
			startActivityForResult(intent, 100+row);
		} catch(JSONException e) {
			Log.v("JSONException", e.getMessage().toString());
		}
	}

	private void showPreview(JSONObject tabInput) {
		try {
			Intent intent;
			if(intValue(tabInput.getString("inputTypeID"))==6) {
				intent = new Intent(this, PreviewImage.class);
				// The photo is passed as its Base64 string; the video is passed by its content
				// uri.
				intent.putExtra("imageString", tabInput.getString("fileString"));
			}
			else {
				intent = new Intent(this, PreviewVideo.class);
				intent.putExtra("videoURL", tabInput.getString("fileURL"));
			}
			startActivity(intent);
		} catch(JSONException e) {
			Log.v("JSONException", e.getMessage().toString());
		}
	}

	private static String imageBase64(Bitmap bitmap) {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		// JPEG at quality 90, Base64 in DEFAULT mode, which breaks lines every 76 characters.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, byteArrayOutputStream);
		return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
	}

	/**
	 * 9999: the save went through on RESULT_OK, so the whole wizard closes and its caller
	 * reloads. 100 + index: a picker's answer for that input.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode==9999) {
			if(resultCode==RESULT_OK) {
				// Hosted in the wizard's TabActivity, the host is closed so every tab goes; alone,
				// only this screen closes.
				if(getParent()!=null) {
					getParent().setResult(RESULT_OK);
					getParent().finish();
				}
				else {
					setResult(RESULT_OK);
					finish();
				}
			}
			return;
		}
		// Requests outside 100 to 100 + size - 1, cancelled pickers and missing data are ignored:
		// with 3 inputs, 103 is dropped.
		if(requestCode<100 || requestCode-100>=arrayListTabInputs.size() || resultCode!=RESULT_OK || data==null) return;
		JSONObject tabInput = arrayListTabInputs.get(requestCode-100);
		try {
			int inputTypeID = intValue(tabInput.getString("inputTypeID"));
			if(inputTypeID==12) {
				// The claim picker returns JSONData carrying fieldValue and fieldValueText.
				JSONObject JSONData = new JSONObject(data.getStringExtra("JSONData"));
				tabInput.put("fieldValue", JSONData.getString("fieldValue"));
				tabInput.put("fieldValueText", JSONData.getString("fieldValueText"));
				((Button) tabInput.get("fieldObject")).setText(JSONData.getString("fieldValueText"));
			}
			else if(inputTypeID==13) {
				String selectedData = data.getStringExtra("selectedData");
				tabInput.put("fieldValue", selectedData);
				// The place is kept as its whole JSON, and its name becomes the button text.
				tabInput.put("fieldValueText", new JSONObject(selectedData).getString("name"));
				((Button) tabInput.get("fieldObject")).setText(tabInput.getString("fieldValueText"));
			}
			else if(inputTypeID==6 && data.getExtras()!=null) {
				// Without an output file, the camera returns a small bitmap in the "data" extra;
				// that bitmap is what gets encoded.
				Bitmap bitmap = (Bitmap) data.getExtras().get("data");
				tabInput.put("fileString", imageBase64(bitmap));
				tabInput.put("fieldValue", "1");
				((ImageView) tabInput.get("thumbObject")).setImageBitmap(bitmap);
				((ImageView) tabInput.get("thumbObject")).setVisibility(View.VISIBLE);
			}
			else if(inputTypeID==15 && data.getData()!=null) {
				Uri uri = data.getData();
				InputStream inputStream = getContentResolver().openInputStream(uri);
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				// The whole video is read into memory before it is encoded.
				for(int n; (n = inputStream.read(buffer))>0;) byteArrayOutputStream.write(buffer, 0, n);
				inputStream.close();
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(this, uri);
				// getFrameAtTime can return null; then the thumbnail string stays empty and the
				// ImageView keeps its content.
				Bitmap frame = retriever.getFrameAtTime();
				retriever.release();
				tabInput.put("fileString", Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT));
				tabInput.put("thumbString", frame==null ? "" : imageBase64(frame));
				tabInput.put("fileURL", uri.toString());
				// "1" marks the file as new, so inputValues will attach it.
				tabInput.put("fieldValue", "1");
				if(frame!=null) ((ImageView) tabInput.get("thumbObject")).setImageBitmap(frame);
				((ImageView) tabInput.get("thumbObject")).setVisibility(View.VISIBLE);
			}
		} catch(JSONException e) {
			Log.v("JSONException", e.getMessage().toString());
		} catch(IOException e) {
			Log.v("IOException", e.getMessage().toString());
		}
	}

	/**
	 * A missing key falls back to the key itself.
	 */
	private String getFieldValue(String fieldName) {
		// Keys found in languageFields are translated; other keys are returned as given.
		String ret = fieldName;
		if(languageFields.get(fieldName)!=null) ret = languageFields.get(fieldName);
		return ret;
	}

	/**
	 * Loads the tab's inputs and builds their views in onPostExecute.
	 */
	class GetTranTabInputs extends AsyncTask<Object, Void, String> {
		Context context;
		/**
		 * These shadow the activity's fields with the values given at creation.
		 */
		Integer tranID, tabID;
		/**
		 * Filled on the background thread and read only in onPostExecute, after doInBackground has
		 * finished.
		 */
		ArrayList<JSONObject> tabInputs = new ArrayList<JSONObject>();

		GetTranTabInputs(Context cont, Integer tranIDA, Integer tabIDA) {
			context = cont;
			tranID = tranIDA;
			tabID = tabIDA;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			progressDialogShow();
		}

		protected String doInBackground(Object... params) {
			String serviceUrl = global.getServiceUrl();
			String soapRequest;

			Calendar cal = Calendar.getInstance();
			Date currentLocalTime = cal.getTime();
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			date.setTimeZone(TimeZone.getDefault());
			// Local time with milliseconds in the default time zone, formatted with US digits.
			String currentDateTime = date.format(currentLocalTime);

			String soapMethodName, soapNameSpace, soapAction;
			soapMethodName = "GetTranTabInputs";
			soapNameSpace = "http://tempuri.org/";
			soapAction = soapNameSpace+soapMethodName;
			String languageCode = global.getLanguageCode();

			String version = "1.1.21";

			String applicationId = global.getApplicationId();
			String userId = global.getLoginId();
			String token = global.getLoginToken();
			Integer companyId = global.getCompanyIdA();
			Integer iCompanyId = global.getCompanyIdB();
			String userTypeID = global.getUserTypeID();
			ArrayList<Map<String, String>> SWParam = global.getScenarioWizardParameter();
			String tranFields = "";

			for(int i=0;i<SWParam.size();i++){
				// One ITranField element per wizard parameter, values inserted as they are.
				tranFields += "<ITranField>\n<ID>"+SWParam.get(i).get("ID")+"</ID>\n"+"<fieldName>"+SWParam.get(i).get("fieldName")+"</fieldName>\n"+"<tableID>"+SWParam.get(i).get("tableID")+"</tableID>\n</ITranField>";
			}

			soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"+
			"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"+
			"  <soap:Body>\n"+
			"    <GetTranTabInputs xmlns=\"http://tempuri.org/\">\n"+
			"       <request>\n"+
			"        <publics>\n"+
			"          <keys>\n"+
			"            <keyIndex>1</keyIndex>\n"+
			"            <keyStr>a</keyStr>\n"+
			"            <IID>1</IID>\n"+
			"          </keys>\n"+
			"          <userID>"+userId+"</userID>\n"+
			"          <token>"+token+"</token>\n"+
			"          <version>"+version+"</version>\n"+
			"          <langCode>"+languageCode+"</langCode>\n"+
			"          <companyID>"+companyId+"</companyID>\n"+
			"          <iCompanyID>"+iCompanyId+"</iCompanyID>\n"+
			"          <userType>"+userTypeID+"</userType>\n"+
			"          <tranDateTime>"+currentDateTime+"</tranDateTime>\n"+
			"          <lVersion>0</lVersion>\n"+
			"          <appID>"+applicationId+"</appID>\n"+
			"        </publics>\n"+
			"        <tranID>"+tranID+"</tranID>\n"+
			"        <tabID>"+tabID+"</tabID>\n"+
			"        <ID>"+editID+"</ID>\n"+
			"        <tranFields>"+tranFields+"</tranFields>\n"+
			"        <coordinates>\n"+
			"           <latitude>0</latitude>\n"+
			"           <longitude>0</longitude>\n"+
			"           <name></name>\n"+
			"           <title></title>\n"+
			"      </coordinates>\n"+
			"      </request>\n"+
			"    </GetTranTabInputs>\n"+
			"  </soap:Body>\n"+
			"</soap:Envelope>";

			// The JSON variant of the service: a url ending in X.asmx becomes XJson.asmx.
			String serviceUrlJson = serviceUrl.replace(".asmx", "Json.asmx");

			Soap soap = new Soap();
			String responseJson = soap.GetSoap(serviceUrlJson, soapAction, soapRequest);

			Log.v("Res", responseJson);
			try {
				JSONObject responseJsonArray = new JSONObject(responseJson);
				JSONObject returnCode = responseJsonArray.getJSONObject("returnCode");
				Integer messageID = returnCode.getInt("messageID");
				final String message = returnCode.getString("message");
				// messageID 0 means success; any other shows the server's message on the UI thread
				// and leaves no inputs.
				if(messageID==0) {
					JSONArray tabOutputs = responseJsonArray.getJSONArray("tabOutputs");
					for(int i=0;i<tabOutputs.length();i++) tabInputs.add(tabOutputs.getJSONObject(i));
				}
				else {
					runOnUiThread(new Runnable() {
						public void run() {
							global.showAlertDialog(context, message, false);
						}});
				}
			} catch(JSONException e) { Log.v("JSONException LV1", e.getMessage().toString()); }
			// The result is always "Ok"; onPostExecute does not read it.
			return "Ok";
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialogDismiss();
			// Views are built here, on the UI thread.
			arrayListTabInputs.clear();
			// Clearing first lets a repeat run rebuild without duplicates.
			linearLayoutTabInputs.removeAllViews();
			try {
				for(int i=0;i<tabInputs.size();i++) {
					// The row is listed before its view is built, so index i matches request code
					// 100 + i; a JSONException stops building at that row.
					arrayListTabInputs.add(tabInputs.get(i));
					addTabInput(i, tabInputs.get(i));
				}
			} catch(JSONException e) {
				Log.v("JSONException", e.getMessage().toString());
			}
		}
	}

	private void progressDialogShow() {
		runOnUiThread(new Runnable() {
			public void run() {
				// Skips show when already showing, so repeated calls do not stack.
				if(!progressDialog.isShowing()) {
					progressDialog.setMessage(getFieldValue("t.PleaseWait"));
					progressDialog.show();
				}
			}});
	}

	private void progressDialogDismiss() {
		runOnUiThread(new Runnable() {
			public void run() {
				// dismiss can throw when the window is gone, so a RuntimeException is logged
				// instead.
				if(progressDialog != null && progressDialog.isShowing())
					try {
						progressDialog.dismiss();
					} catch (RuntimeException e) {
						Log.v("PD_EX", e.getMessage().toString());
					}
			}});
	}

	@Override
	public void onBackPressed() {
		// Hosted in a TabActivity, back goes to the host; the filter menu just closes.
		if(getParent()!=null) getParent().onBackPressed();
		else finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId()==android.R.id.home) onBackPressed();
		// Every menu item counts as handled, not only home.
		return true;
	}
}

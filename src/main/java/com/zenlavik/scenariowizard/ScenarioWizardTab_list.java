/*
 * Shows one tab of a multi-step wizard as a paged list with section headers, loaded from a SOAP
 * web service that answers in JSON. onCreate reads the intent extras, wires the list, buttons and
 * search box, and then starts GetTranTabInputs. That task fetches the tab's configuration
 * (claimID, format flags, action, insert and filter tran IDs, page size). Its onPostExecute shows
 * the header buttons that the format flags enable and, when claimID is above 25, starts
 * GetFrameworkClaimData. That task sends the paging cursor lastId, the search letters, the
 * coordinates, the filter wizard's data and the shared wizard parameters, and appends the reply as
 * Section and DetailItem rows. Every reload path clears the list, resets lastId to 0 and fetches
 * again. Click handlers write parameter and state entries into the Global object before launching
 * other wizard activities for request 99999.
 */
package com.zenlavik.scenariowizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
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

import com.zenlavik.scenariowizard.AdapterSection.DetailItem;
import com.zenlavik.scenariowizard.AdapterSection.Item;
import com.zenlavik.scenariowizard.AdapterSection.Section;
import com.zenlavik.scenariowizard.AdapterSection.SectionAdapter;
import com.zenlavik.tedxand.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScenarioWizardTab_list extends Activity implements LocationListener {
	/**
	 * Application-wide object that supplies language strings, service credentials and the wizard
	 * parameter and state stores read and written by the requests and click handlers.
	 */
	com.zenlavik.tedxand.Global global;
	LocationManager locationManager;
	String locationProvider;
	/**
	 * Latest fix as floats under "latitude" and "longitude". Both start at 0, and onResume treats
	 * a 0/0 pair as having no fix yet, which restarts location updates.
	 */
	HashMap<String, Float> locations;
	/**
	 * Localized labels from getLanguageValues(999), read through getFieldValue, which falls back
	 * to the key itself.
	 */
	HashMap<String, String> languageFields;
	ProgressDialog progressDialog;
	/**
	 * Backing list of simpleAdapterSegCat, holding Section header rows and DetailItem data rows.
	 * It is only changed on the UI thread: pages are built in a separate list and appended in
	 * onPostExecute.
	 */
	ArrayList<Item> arrayListSegCat;
	/**
	 * lastId is the server's paging cursor. claimID, inputTypeID, actionTranID, tableID,
	 * insertTranID and filterTranID are filled from the GetTranTabInputs reply. tranID, tabID and
	 * editID come from the launching intent.
	 */
	Integer lastId, claimID, inputTypeID, actionTranID, tableID, editID, insertTranID, filterTranID, tranID, tabID;
	/**
	 * Format flags from the tab configuration, split on commas. "1" shows the add button, "2"
	 * enables opening an item on click, "3" enables delete on long click and "4" shows the filter
	 * button.
	 */
	String[] formatParam;
	/**
	 * prmInput is copied into selectedFieldName after the configuration loads. That field name is
	 * stored with each wizard parameter the click handlers record.
	 */
	String prmInput, selectedFieldName, swUUID;
	android.support.v4.widget.SwipeRefreshLayout swipeRefreshLayout;
	SectionAdapter simpleAdapterSegCat;
	ListView listViewSegCat;
	ProgressBar progressBarSegCat;
	TextView textViewSegCat, textViewNoAnyData;
	EditText editTextSegCat;
	ImageButton imageButtonSegCat, imageButtonAdd, imageButtonFilter;
	/**
	 * listLoadNext is true only after a page returned at least one row. The scroll listener
	 * consumes it before asking for the next page.
	 */
	boolean listViewUpdateStatus = false, listLoadNext;
	/**
	 * Rows requested per page. It defaults to 20 and is replaced by a positive "max" from the tab
	 * configuration.
	 */
	Integer listViewScrollSize = 20;
	FrameLayout frameLayoutNoAnyData;
	RelativeLayout relativeLayoutHeaderBlock;
	ArrayList<Map<String, String>> arrayListEventTypes, arrayListActionTypes, arrayListTabInputs;
	/**
	 * Group header definitions keyed by "ID". They are cleared together with the list on every
	 * reset and searched by claimGroupDataMap_ whenever a row's groupID changes.
	 */
	ArrayList<Map<String, String>> claimGroupDataArray = new ArrayList<Map<String, String>>();
	/**
	 * The "NULL" sentinel, or an empty string, means no custom background. Any other value is a
	 * hex colour without the leading '#'.
	 */
	String tabBackgroundColor = "NULL";
	/**
	 * Only the values 1 and 2 start location tracking, in onCreate and again in onResume.
	 */
	Integer locationRequestType = -1;
	LinearLayout linearLayoutTabInputs;
	/**
	 * Raw tabOutputs array from the last successful GetTranTabInputs reply.
	 */
	JSONArray jsonTabOutputs;
	JSONObject JSONData;
	/**
	 * When reloadDataOnSelect is true, onResume reloads the list and onActivityResult skips its
	 * own reload, so a return from a child activity fetches only once.
	 */
	Boolean viewCache, reloadDataOnSelect;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scenario_wizard_tab_list);
		// The progress dialog cannot be cancelled by the user. progressDialogShow and
		// progressDialogDismiss control it for the configuration request.
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);

		global = (com.zenlavik.tedxand.Global) getApplicationContext();

		languageFields = global.getLanguageValues(999);
		// Starting with an empty array means the click and long-click handlers do nothing until
		// the configuration arrives, because contains() finds no flag.
		formatParam = new String[0];

		arrayListTabInputs = new ArrayList<Map<String,String>>();
		arrayListEventTypes = new ArrayList<Map<String,String>>();
		arrayListActionTypes = new ArrayList<Map<String,String>>();

		//Parameters
		tabID = getIntent().getIntExtra("tabID", 0);
		tranID = getIntent().getIntExtra("tranID", 0);
		editID = getIntent().getIntExtra("editID", 0);
		swUUID = getIntent().getStringExtra("swUUID");
		viewCache = getIntent().getBooleanExtra("viewCache", false);
		reloadDataOnSelect = getIntent().getBooleanExtra("reloadDataOnSelect", false);
		// The extra overwrites the field only when present, so the "NULL" default survives when it
		// is absent.
		if(getIntent().getStringExtra("tabBackgroundColor")!=null) tabBackgroundColor = getIntent().getStringExtra("tabBackgroundColor");
		locationRequestType = getIntent().getIntExtra("locationRequestType", 0);
		// Color.parseColor accepts "#RRGGBB" or "#AARRGGBB", so a stored "FF0000" becomes
		// "#FF0000". A malformed value throws IllegalArgumentException during onCreate.
		if(!tabBackgroundColor.equals("") && !tabBackgroundColor.equals("NULL")){
			View view = this.getWindow().getDecorView();
			view.setBackgroundColor(Color.parseColor("#"+tabBackgroundColor));
		}

		// Seeding both keys lets the request builders always find a value. The 0 also serves as
		// the marker for no fix yet.
		locations = new HashMap<String, Float>();
		locations.put("latitude", (float) 0);
		locations.put("longitude", (float) 0);

		// claimID starts at 0, so every claimID>25 guard stays false and no list request is made
		// until GetTranTabInputs supplies the real value.
		lastId = 0;
		claimID = 0;
		inputTypeID = 0;
		prmInput = "";
		selectedFieldName = "";

		String[] from = new String[] {"name", "detail", "imageURL"};
		int[] to = new int[] {R.id.text1, R.id.text2, R.id.image1};

		arrayListSegCat = new ArrayList<Item>();		
		imageButtonSegCat = (ImageButton)findViewById(R.id.imageButtonSegCat);
		frameLayoutNoAnyData = (FrameLayout)findViewById(R.id.frameLayoutNoAnyData);
		textViewNoAnyData = (TextView)findViewById(R.id.textViewNoAnyData);
		editTextSegCat = (EditText)findViewById(R.id.editTextSegCat);
		simpleAdapterSegCat = new SectionAdapter(this, arrayListSegCat);
		listViewSegCat = (ListView)findViewById(R.id.listViewSegCat);
		listViewSegCat.setAdapter(simpleAdapterSegCat);
		progressBarSegCat = (ProgressBar)findViewById(R.id.progressBarSegCat);
		relativeLayoutHeaderBlock = (RelativeLayout)findViewById(R.id.relativeLayoutHeaderBlock);
		imageButtonAdd = (ImageButton)findViewById(R.id.imageButtonAdd);
		imageButtonFilter = (ImageButton)findViewById(R.id.imageButtonFilter);
		// The header block stays hidden until GetTranTabInputs decides from the format flags
		// whether the add or filter button belongs there.
		relativeLayoutHeaderBlock.setVisibility(View.GONE);

		listViewSegCat.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The bottom is reached when the first visible index plus the visible count equals
				// the total. For example, 15 + 5 == 20 requests the page after lastId. An empty
				// list (total 0) is skipped so an empty screen does not page.
				if((firstVisibleItem+visibleItemCount)==totalItemCount && totalItemCount!=0) {
					if(listLoadNext) {
						// Clearing the flag before starting the task stops the repeated onScroll
						// callbacks at the bottom from launching duplicate requests.
						// GetFrameworkClaimData sets it true again only when the page it gets is
						// not empty.
						listLoadNext = false;
						if(claimID>25) {
							new GetFrameworkClaimData(ScenarioWizardTab_list.this, lastId, listViewScrollSize, claimID).execute();
						}
					}
				}
			}
		});

		listViewSegCat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listViewParent, View view, int arg2,long arg3) {
				String swUUID;
				List<String> formatList = Arrays.asList(formatParam);
				// Opening an item is enabled only by format flag "2". The position indexes
				// arrayListSegCat directly, so list and adapter must stay in step.
				if(formatList.contains("2")) {

					Item i = arrayListSegCat.get(arg2);
					DetailItem di = (DetailItem)i;

					// Records the clicked row's id under the tab's field name and table ID in the
					// shared parameter store. Later requests send that store as tranFields.
					global.addSWParameter(di.id, selectedFieldName, Integer.toString(tableID));


					// The state is keyed "sw_tranID_" plus actionTranID. State "2" goes with the
					// edit launch below.
					swUUID = "sw_tranID_"+actionTranID;
					global.addSwStateData(swUUID, "2");

					boolean iDBool = com.zenlavik.tedxand.Global.isNumeric(di.id);

					String name = di.name;
					Intent SW_tabs = new Intent(ScenarioWizardTab_list.this,ScenarioWizardTabs.class);
					SW_tabs.putExtra("scenarioAddNew", false);

					// A numeric id is sent as an Integer extra and any other id as a String, so
					// the receiver must read "editID" in the matching type.
					if(iDBool) SW_tabs.putExtra("editID", Integer.valueOf(di.id));
					else SW_tabs.putExtra("editID", di.id);

					SW_tabs.putExtra("stateID", "2");
					SW_tabs.putExtra("tranID", actionTranID);
					SW_tabs.putExtra("titleText", name);
					// Request code 99999 makes onActivityResult reload the list when the launched
					// screen returns, unless reloadDataOnSelect already does so in onResume.
					startActivityForResult(SW_tabs, 99999);
				}
			}
		});

		listViewSegCat.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> listViewParent, View view, int arg2,long arg3) {
				List<String> formatList = Arrays.asList(formatParam);
				// Delete on long click is enabled only by format flag "3". The handler returns
				// true in every case, so the long press is consumed even when the flag is absent.
				if(formatList.contains("3")) {

					Item i = arrayListSegCat.get(arg2);
					final DetailItem di = (DetailItem)i;
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ScenarioWizardTab_list.this);

					// set title
					alertDialogBuilder.setTitle(getString(R.string.textDelete));

					// set dialog message
					alertDialogBuilder
					.setMessage(getString(R.string.textDeleteItem))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.textYes),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							// Confirming repeats the parameter and state recording with state "3",
							// then goes straight to ScenarioWizardSave with the same swUUID key
							// instead of the tabs screen.
							global.addSWParameter(di.id, selectedFieldName, Integer.toString(tableID));
							String swUUID = "sw_tranID_"+actionTranID;
							global.addSwStateData(swUUID, "3");

							Intent SW_tabs = new Intent(ScenarioWizardTab_list.this,ScenarioWizardSave.class);
							if(com.zenlavik.tedxand.Global.isNumeric(di.id)) SW_tabs.putExtra("editID", Integer.valueOf(di.id));
							else SW_tabs.putExtra("editID", di.id);
							SW_tabs.putExtra("stateID", "3");
							SW_tabs.putExtra("tranID", actionTranID);
							SW_tabs.putExtra("swUUID", swUUID);
							startActivityForResult(SW_tabs, 99999);
						}
					  })
					.setNegativeButton(getString(R.string.textNo),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});

					// create alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
					 // show it
					alertDialog.show();

				}
				return true;
			}

		});
		swipeRefreshLayout = (android.support.v4.widget.SwipeRefreshLayout) findViewById(R.id.swipe_container);
		// Add Color Schemes
		swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright,android.R.color.holo_green_light,android.R.color.holo_orange_light,android.R.color.holo_red_light);
		// Set listeners
		swipeRefreshLayout.setOnRefreshListener(new android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				swipeRefreshLayout.setRefreshing(true);
				// Posting with no delay runs the reset on a later pass of the main loop, after
				// setRefreshing(true). The indicator is then hidden at once because the list shows
				// its own progress bar.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						swipeRefreshLayout.setRefreshing(false);
				        // This is the reset sequence shared by swipe, the search button, empty
				        // search text, onResume and onActivityResult. It clears groups and rows,
				        // stops paging and sets lastId to 0 so the server returns the first page.
				        // Keep the copies in sync.
				        claimGroupDataArray.clear();
				        arrayListSegCat.clear();
					    simpleAdapterSegCat.notifyDataSetChanged();
					    listLoadNext = false;
						lastId = 0;

						if(claimID>25) {
							new GetFrameworkClaimData(ScenarioWizardTab_list.this, lastId, listViewScrollSize, claimID).execute();
						}
					}
				}, 0);
			}
		});

		imageButtonAdd.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View arg0) {
				String swUUID;
				// The id "0" marks a new record. State "1" is stored under insertTranID and the
				// tabs screen opens with editID 0.
				global.addSWParameter("0", selectedFieldName, Integer.toString(tableID));

				swUUID = "sw_tranID_"+insertTranID;
				global.addSwStateData(swUUID, "1");

				Intent SW_tabs = new Intent(ScenarioWizardTab_list.this,ScenarioWizardTabs.class);
				SW_tabs.putExtra("scenarioAddNew", false);

				SW_tabs.putExtra("editID", 0);

				SW_tabs.putExtra("stateID", "1");
				SW_tabs.putExtra("tranID", insertTranID);
				startActivityForResult(SW_tabs, 99999);
			}	
		});

		imageButtonFilter.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View arg0) {
				String swUUID;
				// Filter entry also records id "0", stores state "4" under filterTranID and asks
				// for viewCache. GetFrameworkClaimData later reads the filter data saved under the
				// same "sw_tranID_" plus filterTranID key.
				global.addSWParameter("0", selectedFieldName, Integer.toString(tableID));

				swUUID = "sw_tranID_"+filterTranID;
				global.addSwStateData(swUUID, "4");

				Intent SW_tabs = new Intent(ScenarioWizardTab_list.this,ScenarioWizardTabs.class);
				SW_tabs.putExtra("scenarioAddNew", false);

				SW_tabs.putExtra("editID", 0);

				SW_tabs.putExtra("stateID", "4");
				SW_tabs.putExtra("tranID", filterTranID);
				SW_tabs.putExtra("viewCache", true);

				startActivityForResult(SW_tabs, 99999);
			}	
		});

		imageButtonSegCat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {		    	
			    // The search button reloads from the first page. The current text of
			    // editTextSegCat is sent, HTML-encoded, as the letters filter.
			    claimGroupDataArray.clear();
			    arrayListSegCat.clear();
			    simpleAdapterSegCat.notifyDataSetChanged();
			    listLoadNext = false;
				lastId = 0;

				if(claimID>25) {
					new GetFrameworkClaimData(ScenarioWizardTab_list.this, lastId, listViewScrollSize, claimID).execute();
				}
			}
		});

		editTextSegCat.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence aArg0, int aArg1, int aArg2, int aArg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence aArg0, int aArg1,int aArg2, int aArg3) {
			}

			@Override
			public void afterTextChanged(Editable aArg0) {
				// Only clearing the box reloads, so the unfiltered list comes back. Typing text
				// does not search until the search button is pressed.
				if(aArg0.length()<=0) {  
				    claimGroupDataArray.clear();
				    arrayListSegCat.clear();
					simpleAdapterSegCat.notifyDataSetChanged();
				    listLoadNext = false;
					lastId = 0;
					if(claimID>25) {
						new GetFrameworkClaimData(ScenarioWizardTab_list.this, lastId, listViewScrollSize, claimID).execute();
					}
				}
			}
		});

		final Integer tabNumber = getIntent().getIntExtra("tabNumber", 0);
		final Integer tabTotal = getIntent().getIntExtra("tabTotal", 0);
		final Button buttonScenarioAction = (Button) findViewById(R.id.buttonScenarioAction);
		buttonScenarioAction.setVisibility(View.GONE);
		// tabNumber is zero-based, so the last tab satisfies tabNumber+1==tabTotal. For example,
		// tab 2 of 3 gives 3==3 and the label becomes save. The button is hidden at 357 but stays
		// wired.
		if(tabNumber+1==tabTotal) buttonScenarioAction.setText(getString(R.string.textSaveScenario));

		buttonScenarioAction.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(tabNumber+1==tabTotal) {
					Intent SW_Save = new Intent(getApplicationContext(),ScenarioWizardSave.class);
					SW_Save.putExtra("tranID", tranID);
					SW_Save.putExtra("editID", editID);
					SW_Save.putExtra("swUUID", swUUID);
					startActivityForResult(SW_Save, 9999);
				}
				else ((TabActivity) getParent()).getTabHost().setCurrentTab(tabNumber+1);
			}
		});

		linearLayoutTabInputs = (LinearLayout)findViewById(R.id.linearLayoutTabInputs);
		relativeLayoutHeaderBlock = (RelativeLayout)findViewById(R.id.relativeLayoutHeaderBlock);
		imageButtonAdd = (ImageButton)findViewById(R.id.imageButtonAdd);
		textViewSegCat = (TextView)findViewById(R.id.textViewSegCat);

		// Loads the tab configuration. Its onPostExecute starts the first list page, so the list
		// load always follows this request.
		new GetTranTabInputs(this, tranID, tabID).execute();
		textViewNoAnyData.setText(getFieldValue("t.NoAnyData"));

		// Tracking starts only for location request types 1 and 2. The first usable fix reloads
		// the configuration and the list with real coordinates.
		if(locationRequestType==1 || locationRequestType==2) startUpdateLocation();
		Location locationA = new Location("Location A");
		locationA.setLatitude(41.005321);
		locationA.setLongitude(29.0121795);
		Location locationB = new Location("Location B");
		locationB.setLatitude(41.0078683);
		locationB.setLongitude(28.9327778);

		// Location.distanceTo gives the distance in meters between two fixed points. The value is
		// only logged.
		float distance = locationA.distanceTo(locationB);
		Log.v("Distance", ""+distance);
	}

	protected void onResume() {
		super.onResume();

		// On the first resume claimID is still 0 unless the configuration has already arrived, so
		// the guard leaves the first fetch to GetTranTabInputs.
		if(reloadDataOnSelect) {
		    claimGroupDataArray.clear();
		    arrayListSegCat.clear();
			simpleAdapterSegCat.notifyDataSetChanged();
		    listLoadNext = false;
			lastId = 0;
			if(claimID>25) {
				new GetFrameworkClaimData(ScenarioWizardTab_list.this, lastId, listViewScrollSize, claimID).execute();
			}
		}

		if(locationRequestType.equals(1) || locationRequestType.equals(2)) {
			// Updates restart only while both coordinates are still 0, so after a fix onResume
			// does not listen again.
			if(locations.get("latitude")==0 && locations.get("longitude")==0) startUpdateLocation();
		}
	}

	protected void onPause() {
		super.onPause();
		// Updates stop while the activity is paused. onResume restarts them if no fix has been
		// stored yet.
		if(locationManager!=null) locationManager.removeUpdates(this);
	}

	@Override
	public void onLocationChanged(Location location) { 
		locations.put("longitude", (float) location.getLongitude());
		locations.put("latitude", (float) location.getLatitude());
		// The reload runs only when both coordinates are non-zero. A 0/0 or half-zero reading is
		// stored but keeps the listener active.
		if((location.getLongitude()<0 || location.getLongitude()>0) && (location.getLatitude()<0 || location.getLatitude()>0)) {
			runOnUiThread(new Runnable() {
				public void run() {
					// CountDownTimer needs a Looper thread, hence runOnUiThread. After one second
					// the whole screen reloads: the list and tab inputs are reset and
					// GetTranTabInputs runs again, which then fetches the list with the new
					// coordinates.
					new CountDownTimer(1000, 1000) {
				         public void onTick(long millisUntilFinished) {
				         }
	
				         public void onFinish() {
				        	 claimGroupDataArray.clear();
				        	 arrayListSegCat.clear();
				        	 simpleAdapterSegCat.notifyDataSetChanged();
				        	 listLoadNext = false;
				        	 lastId = 0;
				        	 // Clearing the tab input rows first stops GetTranTabInputs from
				        	 // appending a second copy of each configuration row.
				        	 arrayListTabInputs.clear();
				        	 new GetTranTabInputs(ScenarioWizardTab_list.this, tranID, tabID).execute();
				         }
			      	}.start();
				}});
			// Removing updates makes the reload a one-time event per tracking start.
			// locationManager is already set because startUpdateLocation assigns it before any fix
			// is delivered.
			locationManager.removeUpdates(this);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.v("Location", "Disaled");
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.v("Location", "Enabled");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.v("Location", "Status");
	}

	private void startUpdateLocation() {
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_COARSE);
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
		// getBestProvider with enabledOnly true returns only a provider that is currently enabled.
		// With none, no updates are requested and the coordinates stay at 0.
		locationProvider =  locationManager.getBestProvider(criteria, true);
		if(locationProvider!=null && !locationProvider.equals("")) {
			Location location = locationManager.getLastKnownLocation(locationProvider);
			// Updates are requested at most every 400 ms and for moves of at least 1 meter. A
			// cached last-known fix is passed to onLocationChanged at once, so it can trigger the
			// reload without waiting.
			locationManager.requestLocationUpdates(locationProvider, 400, 1, this);
			if(location!=null) onLocationChanged(location);
			else {
				new CountDownTimer(4000, 1000) {
			     public void onTick(long millisUntilFinished) {
			     }

			     public void onFinish() {
			     }
			}.start();
			}
		}
		boolean gpsStatus = false, networkStatus = false;
		try { gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); } catch(Exception e) { Log.v("Exception", e.getMessage().toString()); }
		try { networkStatus = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); } catch(Exception e) { Log.v("Exception", e.getMessage().toString()); }
	}

	private String getFieldValue(String fieldName) {
		// Returns the key itself when no translation exists, so "t.NoAnyData" would be shown as
		// is.
		String ret = fieldName;
		if(languageFields.get(fieldName)!=null) ret = languageFields.get(fieldName);
		return ret;
	}

	private String getFilterValue(String tiID) {
		String ret = "";
		try {
			// Scans the filterData array saved under this tab's swUUID. When several rows match
			// the tiID the last one wins. It returns "" when nothing matches or the JSON is
			// missing.
			JSONArray filterData = global.getScenarioWizardData().getJSONObject(swUUID).getJSONArray("filterData");

			for(int i=0;i<filterData.length();i++) {
	            JSONObject filterDataRow = filterData.getJSONObject(i);
	            String tiIDA = filterDataRow.getString("tiID");
	            if(tiID.equals(tiIDA)) ret = filterDataRow.getString("value");
			}
        } catch(JSONException e) {
        	Log.v("JSONException", e.getMessage().toString());
        }
		return ret;
	}

	private String getFilterValueID(String editID) {
		String ret = "";
		try {
			// Same scan as getFilterValue, but matching each row's "editID" instead of "tiID". It
			// returns "" on no match or on a JSON error.
			JSONArray filterData = global.getScenarioWizardData().getJSONObject(swUUID).getJSONArray("filterData");

			for(int i=0;i<filterData.length();i++) {
	            JSONObject filterDataRow = filterData.getJSONObject(i);
	            String editIDA = filterDataRow.getString("editID");
	            if(editID.equals(editIDA)) ret = filterDataRow.getString("value");
			}
        } catch(JSONException e) {
        	Log.v("JSONException", e.getMessage().toString());
        }
		return ret;
	}

	private HashMap<String, String> claimGroupDataMap_(String groupID) {
		HashMap<String, String> ret = new HashMap<String, String>();
		if(claimGroupDataArray!=null) {
			for(int i=0;i<claimGroupDataArray.size();i++) {
				Map<String, String> claimGroupDataItem = claimGroupDataArray.get(i);
				// Returns the last entry whose "ID" equals groupID, or an empty map when none
				// does. The caller tests size() before building a header. The cast requires the
				// stored maps to be HashMap instances.
				if(claimGroupDataItem.get("ID").equals(groupID)) ret = (HashMap) claimGroupDataItem;
		    }
		}
	    return ret;
	}

	/**
	 * Fetches one page of list rows after the cursor it is given and appends them to the shared
	 * list on the UI thread. Its claimID field shadows the activity's field with the value passed
	 * in.
	 */
	class GetFrameworkClaimData extends AsyncTask<Object, Void, String> {
		boolean faultStatus = false;		
		Context context;
		Integer lastIdA, listLimit, claimID;
		ArrayList<Item> pageItems = new ArrayList<Item>();

		GetFrameworkClaimData(Context cont, Integer last, Integer lst, Integer claimIDA) {
			context = cont;
			lastIdA = last;
			listLimit = lst;
			claimID = claimIDA;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			progressBarSegCat.setVisibility(View.VISIBLE);
			// Disabling the list stops clicks from indexing rows while a page is loading.
			listViewSegCat.setEnabled(false);
		}

		protected String doInBackground(Object... paramsA) {
			String serviceUrl, applicationId, userId, token, version;
			Integer companyId, iCompanyId;
			serviceUrl = (((com.zenlavik.tedxand.Global) getApplicationContext()).getServiceUrl());
			applicationId = (((com.zenlavik.tedxand.Global) getApplicationContext()).getApplicationId());
			userId = (((com.zenlavik.tedxand.Global) getApplicationContext()).getLoginId());
			token = (((com.zenlavik.tedxand.Global) getApplicationContext()).getLoginToken());
			version = (((com.zenlavik.tedxand.Global) getApplicationContext()).getVersion());
			companyId = (((com.zenlavik.tedxand.Global) getApplicationContext()).getCompanyIdA());
			iCompanyId = (((com.zenlavik.tedxand.Global) getApplicationContext()).getCompanyIdB());
			String soapMethodName, soapNameSpace, soapAction, soapRequest, responseWebMethod;
			soapMethodName = "GetFrameworkClaimData";
			soapNameSpace = "http://tempuri.org/";
			soapAction = soapNameSpace+soapMethodName;
			responseWebMethod = serviceUrl+"?op="+soapMethodName;

			String languageCode = global.getLanguageCode();
			String userTypeID = ((com.zenlavik.tedxand.Global) getApplicationContext()).getUserTypeID();

			Calendar cal = Calendar.getInstance();
			Date currentLocalTime = cal.getTime();
			// Timestamp in local time with milliseconds and no zone offset, built with Locale.US
			// so the digits stay ASCII whatever the device locale.
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);

			String filterData = "";
			// When the tab has a filter wizard, its saved tabs are serialized as ITabInput
			// elements. A single-value row adds IInputValue entries to tabInputValues. A
			// multiple-value row adds an IInputValueMultiple holding its ID and nested values,
			// whose ID is editID or "0" when null.
			if(filterTranID > 0) {
			    try {
					String swUUID = "sw_tranID_"+filterTranID.toString();
			    	JSONObject scenarioWizardData = global.getScenarioWizardData().getJSONObject(swUUID);
					JSONArray tabs = scenarioWizardData.getJSONArray("tabs");
					for(int i=0;i<tabs.length();i++) {
			            String row = "<ITabInput>\n";
			            JSONObject tabObj = tabs.getJSONObject(i);
						JSONArray tabDataArray = tabObj.getJSONArray("tabData");
						row += "<tabID>"+tabObj.getInt("tabID")+"</tabID>\n";
			            String rowInputValues = "";
			            String rowInputMultiple = "";
						for(int k=0;k<tabDataArray.length();k++) {
					        JSONObject tabDataRow = tabDataArray.getJSONObject(k);
	
					        Boolean multiple = tabDataRow.getBoolean("multiple");
					        Integer dataID = tabDataRow.getInt("dataID");
					        // ID of the multiple-value row (IInputValueMultiple)
					        Integer ID = tabDataRow.getInt("ID");
					        JSONArray dataArray = tabDataRow.getJSONArray("dataArray");

					        if(!multiple) {
								for(int l=0;l<dataArray.length();l++) {
		    						JSONObject dataItem = dataArray.getJSONObject(l);

		    						String rowInputValue = "<IInputValue>\n";
				    				rowInputValue += "<tiID>"+dataItem.get("tiID")+"</tiID>\n";
				    				// Only the value is HTML-encoded. tiID and tableID are
				    				// inserted as they are stored.
				    				rowInputValue += "<value>"+TextUtils.htmlEncode(String.valueOf(dataItem.get("value")))+"</value>\n";
				    				rowInputValue += "<tableID>"+dataItem.get("tableID")+"</tableID>\n";
				    				rowInputValue += "</IInputValue>\n";
			    					rowInputValues += rowInputValue;
		    					}
			    			}
					        else {
			    				String rowTabInputValues = "<tabInputValues>";
					        	for(int l=0;l<dataArray.length();l++) {
		    						JSONObject dataItem = dataArray.getJSONObject(l);

		    						String rowInputValueMultiple = "<IInputValue>\n";
		    						rowInputValueMultiple += "<tiID>"+dataItem.get("tiID")+"</tiID>\n";
		    						rowInputValueMultiple += "<value>"+TextUtils.htmlEncode(String.valueOf(dataItem.get("value")))+"</value>\n";
		    						rowInputValueMultiple += "<tableID>"+dataItem.get("tableID")+"</tableID>\n";
		    						rowInputValueMultiple += "<ID>"+(dataItem.isNull("editID")?"0":dataItem.opt("editID"))+"</ID>\n";
		    						rowInputValueMultiple += "</IInputValue>\n";

		    						rowTabInputValues += rowInputValueMultiple;
		    					}
			    				rowTabInputValues += "</tabInputValues>";
	
				    			String rowMultiple = "<IInputValueMultiple>\n<ID>"+ID+"</ID>"+rowTabInputValues+"\n</IInputValueMultiple>\n";
				    			rowInputMultiple += rowMultiple;
					        }
		    			}
			            row += "<tabInputValues>"+rowInputValues+"</tabInputValues>\n";
			            row += "<tabInputMultipleValues>"+rowInputMultiple+"</tabInputMultipleValues>\n";
			            row += "</ITabInput>\n";
			            // A tab is appended only after all its rows are built. If JSON parsing
			            // fails, the tab being built is dropped while the tabs before it are still
			            // sent.
			            filterData += row;
		    		}
			    } catch(JSONException e) {
			    	Log.v("JSONEXception", e.getMessage().toString());
			    }

			    Log.v("FilterData", filterData);
			}

			String tranFields = "";
			ArrayList<Map<String, String>> SWParam = global.getScenarioWizardParameter();
			for(int i=0;i<SWParam.size();i++){	
				// Every entry in the shared parameter store becomes an ITranField with ID,
				// fieldName and tableID. This carries choices recorded by the click handlers to
				// the server.
				tranFields += "<ITranField>\n<ID>"+SWParam.get(i).get("ID")+"</ID>\n"+"<fieldName>"+SWParam.get(i).get("fieldName")+"</fieldName>\n"+"<tableID>"+SWParam.get(i).get("tableID")+"</tableID>\n</ITranField>";
			}
			
			// The page is selected by lastID and range. Letters carries the HTML-encoded search
			// box text, ID the editID extra, and the coordinates the latest stored fix.
			soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"+
			"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"+
			"  <soap:Body>\n"+
			"    <GetFrameworkClaimData xmlns=\"http://tempuri.org/\">\n"+
			"      <request>\n"+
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
			"          <deviceTypeID>2</deviceTypeID>\n"+
			"        </publics>\n"+
			"        <filterParams>\n"+
			"          <letters>"+TextUtils.htmlEncode(editTextSegCat.getText().toString())+"</letters>\n"+
			"          <lastID>"+lastIdA+"</lastID>\n"+
			"          <range>"+listLimit+"</range>\n"+
			"          <ID>"+editID+"</ID>\n"+
			"          <tranID>"+tranID+"</tranID>\n"+
			"          <claimID>"+claimID+"</claimID>\n"+
			"          <coordinates>\n"+
			"            <latitude>"+String.valueOf(locations.get("latitude"))+"</latitude>\n"+
			"            <longitude>"+String.valueOf(locations.get("longitude"))+"</longitude>\n"+
			"            <name></name>\n"+
			"            <title></title>\n"+
			"          </coordinates>\n"+
			"        </filterParams>\n"+
			"        <tabInputs>"+filterData+"</tabInputs>\n"+
			"        <tranFields>"+tranFields+"</tranFields>\n"+
			"      </request>\n"+
			"    </GetFrameworkClaimData>\n"+
			"  </soap:Body>\n"+
			"</soap:Envelope>";

			// The JSON-returning service is reached by replacing ".asmx" with "Json.asmx" in the
			// configured URL.
			String serviceUrlJSON = serviceUrl.replace(".asmx", "Json.asmx");

			Soap soap = new Soap();
			String responseText = soap.GetSoap(serviceUrlJSON, soapAction, soapRequest);
			soap.GetSoap(serviceUrl, soapAction, soapRequest);
			Log.v("Res", responseText);

			// A null reply or the literal "Null" shows the "t.PleaseWait" label as an alert. The
			// list rows are left as they are.
			if(responseText != null && !responseText.equals("Null")) {
				try {
			        JSONObject responseJson = new JSONObject(responseText);
			        JSONObject returnCode = responseJson.getJSONObject("returnCode");
			        Integer messageID = returnCode.getInt("messageID");
			        String message = returnCode.getString("message");

			        // messageID 0 means success. Any other ID shows the server's message instead
			        // of rows.
			        if(messageID.equals(0)) {
			        	// Stores the cursor for the next page. It is written from the background
			        	// thread and read when the scroll listener starts the next request.
			        	lastId = responseJson.getInt("lastID");
				        JSONArray claimData = responseJson.getJSONArray("claimData");

				        // An empty page ends paging, because the scroll listener then finds
				        // listLoadNext false.
				        if(claimData.length()>0) listLoadNext = true;
				        else listLoadNext = false;

				        // A header is inserted whenever groupID changes between consecutive rows.
				        // For groups 5, 5, 7 that gives a header before the first 5 and before 7,
				        // if definitions exist. The tracker restarts each page, so a page that
				        // begins mid-group repeats its header.
				        String lastGroupID = "-1";
				        for(int k=0;k<claimData.length();k++) {
				        	JSONObject claimDataOBJ = claimData.getJSONObject(k);
				        	// A missing claimDataType counts as 1. Types 0 and 1 become data rows,
				        	// type 2 becomes a section header, and any other type is skipped.
				        	Integer claimDataType = 1;
				        	if(!claimDataOBJ.isNull("claimDataType")) claimDataType = claimDataOBJ.getInt("claimDataType");
				        	if(claimDataType==0 || claimDataType==1) {
					        	String ID = claimDataOBJ.getString("ID");
					        	String name = claimDataOBJ.getString("name");
					        	String checkVal = claimDataOBJ.getString("checkVal");

					        	String imageURL = "";
					        	String collected = null;
					        	String rightViewJson = null;
					        	String leftViewJson = null;
					        	String stickyRightTopJson = null;

					        	String groupID = "-1";
					        	if(!claimDataOBJ.isNull("groupID")) groupID = claimDataOBJ.getString("groupID");

					        	if(!groupID.equals(lastGroupID)) {
					        		lastGroupID = groupID;
					        		HashMap claimGroupData = claimGroupDataMap_(groupID);
					        		if(claimGroupData!=null && claimGroupData.size()>0) {
					        			Section groupItem = new Section(claimGroupData.get("name").toString(), claimGroupData.get("imageURL").toString(), claimGroupData.get("backgroundRGBColor").toString(), claimGroupData.get("textRGBColor").toString());
								        pageItems.add(groupItem);
					        		}
					        	}

					        	if(!claimDataOBJ.isNull("leftView")) leftViewJson = claimDataOBJ.getString("leftView");
					        	if(!claimDataOBJ.isNull("rightView")) rightViewJson = claimDataOBJ.getString("rightView");
					        	if(!claimDataOBJ.isNull("stickyRightTop")) stickyRightTopJson = claimDataOBJ.getString("stickyRightTop");
					        	if(!claimDataOBJ.isNull("collected")) collected = claimDataOBJ.getString("collected");
					        	if(!claimDataOBJ.isNull("imageURL")) {
					        		String imageURLA = claimDataOBJ.getString("imageURL");
					        		// An empty imageURL string is treated like a missing one and
					        		// leaves imageURL as "".
					        		if(!imageURLA.equals("")) imageURL = imageURLA;
					        	}
					        	String valuesStr = "";
					        	JSONArray values = new JSONArray();
					        	if(!claimDataOBJ.isNull("values")) {
						        	values = claimDataOBJ.getJSONArray("values");
						        	for(int l=0;l<values.length();l++) {
						        		JSONObject valuesOBJ =  values.getJSONObject(l);
						        		String field = valuesOBJ.getString("field");
						        		String val = valuesOBJ.getString("val");
						        		// Values are joined with newlines, so vals "A" and "B"
						        		// give "A\nB". The raw array text is passed as well.
						        		valuesStr += val;
						        		if(l<values.length()-1) valuesStr += "\n";
						        	}
					        	}
					        	DetailItem detailItem = new DetailItem(
				        			ID,
				        			name,
				        			actionTranID,
				        			valuesStr,
				        			values.toString(),
				        			"ID",
				        			imageURL,
				        			collected,
				        			leftViewJson,
				        			rightViewJson,
				        			stickyRightTopJson
		        			    );
					        	pageItems.add(detailItem);
				        	}
				        	else if(claimDataType==2) {
					        	Integer ID = claimDataOBJ.getInt("ID");
					        	String fontName = claimDataOBJ.getString("fontName");
					        	Integer textSize = claimDataOBJ.getInt("textSize");
					        	String textRGBColor = claimDataOBJ.getString("textRGBColor");
					        	String imageURL = claimDataOBJ.getString("imageURL");
					        	String backgroundRGBColor = claimDataOBJ.getString("backgroundRGBColor");
					        	String name = claimDataOBJ.getString("name");
					        	
					        	HashMap<String, String> claimGroupDataMap = new HashMap<String, String>();
					        	claimGroupDataMap.put("ID", ID.toString());
					        	claimGroupDataMap.put("fontName", fontName);
					        	claimGroupDataMap.put("textSize", textSize.toString());
					        	claimGroupDataMap.put("textRGBColor", textRGBColor);
					        	claimGroupDataMap.put("imageURL", imageURL);
					        	claimGroupDataMap.put("backgroundRGBColor", backgroundRGBColor);
					        	claimGroupDataMap.put("name", name);
	
					        	// A type 2 row is added to the page as a header at its own
					        	// position, using its name, image and colours.
					        	Section section = new Section(name, imageURL, backgroundRGBColor, textRGBColor);
					        	pageItems.add(section);
				        	}
				        }
			        } else showAlert(message);
				} catch(JSONException e) {
					Log.v("JSONException", e.getMessage().toString());
				}
			} else showAlert(getFieldValue("t.PleaseWait"));
			return "Ok";
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(!faultStatus) {	
				// The page is appended, never replaced. A fresh list comes only from the reset
				// sequence run before the request.
				arrayListSegCat.addAll(pageItems);
				simpleAdapterSegCat.notifyDataSetChanged();
				progressBarSegCat.setVisibility(View.INVISIBLE);
				listViewSegCat.setEnabled(true);
			}
		}
	}

	/**
	 * Loads the tab's configuration, copies it into the activity's fields and then starts the
	 * first list page.
	 */
	class GetTranTabInputs extends AsyncTask<Object, Void, String> {
		boolean faultStatus = false;		
		Context context;
		Integer tranID, tabID, fieldActionID;
		String format, title;

		GetTranTabInputs(Context cont, Integer tranIDA, Integer tabIDA) {
			context = cont;
			tranID = tranIDA;
			tabID = tabIDA;
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// The blocking progress dialog covers the configuration request, while list pages use
			// the inline progress bar.
			progressDialogShow();
		}

		protected String doInBackground(Object... params) {
			String serviceUrl = global.getServiceUrl();
			String soapRequest;

			Calendar cal = Calendar.getInstance();
			Date currentLocalTime = cal.getTime();
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);

			String soapMethodName, soapNameSpace, soapAction, responseWebMethod;
			soapMethodName = "GetTranTabInputs";
			soapNameSpace = "http://tempuri.org/";
			soapAction = soapNameSpace+soapMethodName;
			responseWebMethod = serviceUrl+"?op="+soapMethodName;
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
			int i;

			for(i=0;i<SWParam.size();i++){	
				tranFields += "<ITranField>\n<ID>"+SWParam.get(i).get("ID")+"</ID>\n"+"<fieldName>"+SWParam.get(i).get("fieldName")+"</fieldName>\n"+"<tableID>"+SWParam.get(i).get("tableID")+"</tableID>\n</ITranField>";
			}

			// Unlike the list request, this envelope carries no search text or paging, only
			// tranID, tabID, editID, tranFields and the latest coordinates.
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
			"           <latitude>"+locations.get("latitude")+"</latitude>\n"+
			"           <longitude>"+locations.get("longitude")+"</longitude>\n"+
			"           <name></name>\n"+
			"           <title></title>\n"+
			"      </coordinates>\n"+
			"      </request>\n"+
			"    </GetTranTabInputs>\n"+
			"  </soap:Body>\n"+
			"</soap:Envelope>";

			String serviceUrlJson = serviceUrl.replace(".asmx", "Json.asmx");

			Soap soap = new Soap();
			String responseJson = soap.GetSoap(serviceUrlJson, soapAction, soapRequest);

			Log.v("Res", responseJson);
			try {
		        JSONObject responseJsonArray = new JSONObject(responseJson);
		        JSONObject returnCode = responseJsonArray.getJSONObject("returnCode");
		        Integer messageID = returnCode.getInt("messageID");
		        final String message = returnCode.getString("message");
		        if(messageID==0) {
		        	JSONArray tabOutputs = responseJsonArray.getJSONArray("tabOutputs");
		        	jsonTabOutputs = responseJsonArray.getJSONArray("tabOutputs");

		        	// Each tabOutput overwrites the same activity fields, so with several outputs
		        	// the last one sets claimID and the rest. arrayListTabInputs keeps a row for
		        	// every output.
		        	for(i=0; i<tabOutputs.length(); i++) {
						JSONObject tabOutput = tabOutputs.getJSONObject(i);
						claimID = Integer.valueOf(tabOutput.getString("claimID"));
						inputTypeID = Integer.valueOf(tabOutput.getString("inputTypeID"));
						actionTranID = Integer.valueOf(tabOutput.getString("actionTranID"));
						tableID = Integer.valueOf(tabOutput.getString("tableID"));
						title = tabOutput.getString("name");
						fieldActionID = Integer.valueOf(tabOutput.getString("fieldActionID"));
						format = tabOutput.getString("format");
						insertTranID = Integer.valueOf(tabOutput.getString("insertTranID"));
						filterTranID = Integer.valueOf(tabOutput.getString("filterTranID"));
						prmInput = tabOutput.getString("prmInput");

						// Only a positive max changes the page size. For example, max 50 gives
						// pages of 50, and max 0 keeps the current size.
						if(!tabOutput.isNull("max")) {
							if(tabOutput.getInt("max")>0) listViewScrollSize = tabOutput.getInt("max");
						}
						
						HashMap<String, String> tabRow = new HashMap<String, String>();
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
		        }
				else { 
					// The alert must be shown from the UI thread, so it is posted from the
					// background thread.
					runOnUiThread(new Runnable() {
						public void run() {
							global.showAlertDialog(context, message, false);
						}});
				}
		    } catch(JSONException e) { Log.v("JSONException LV1", e.getMessage().toString()); }
			return "Ok";
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialogDismiss();

			textViewSegCat.setText(title);
			// A null format keeps the previous flags. "1,3" splits into ["1","3"], enabling add
			// and long-click delete.
			if(format!=null) formatParam = format.split(",");
			relativeLayoutHeaderBlock.setVisibility(View.GONE);

			selectedFieldName = prmInput;
			imageButtonAdd.setVisibility(View.GONE);
			imageButtonFilter.setVisibility(View.GONE);

			List<String> formatList = Arrays.asList(formatParam);
			// The header block appears only when flag 1 or flag 4 is present. Each button appears
			// only for its own flag.
			if(formatList.contains("1") || formatList.contains("4")) {
				relativeLayoutHeaderBlock.setVisibility(View.VISIBLE);
				if(formatList.contains("1")) imageButtonAdd.setVisibility(View.VISIBLE);
				if(formatList.contains("4")) imageButtonFilter.setVisibility(View.VISIBLE);
			}

			// Starts the first page with the current lastId, which is 0 on first load and after
			// the location reload has reset it.
			if(claimID>25) {
				new GetFrameworkClaimData(ScenarioWizardTab_list.this, lastId, listViewScrollSize, claimID).execute();
			}
		}
	}

	private void progressDialogShow() {
		runOnUiThread(new Runnable() {
			public void run() {
				// The isShowing check stops a second show, and runOnUiThread lets any thread call
				// this.
				if(!progressDialog.isShowing()) {
					progressDialog.setMessage(getFieldValue("t.PleaseWait"));
					progressDialog.show(); 
				}
			}});
	}

	private void progressDialogDismiss() {
		runOnUiThread(new Runnable() {
			public void run() {
				if(progressDialog != null && progressDialog.isShowing())
					try {
						 // dismiss can throw when the window is already gone. The exception is
						 // logged instead of crashing.
						 progressDialog.dismiss();
					} catch (RuntimeException e) {
						 Log.v("PD_EX", e.getMessage().toString());
					}
			}});
	}

	public void showAlert(final String message) {
		// Posts to the UI thread so background tasks can call it. The dialog has only an OK button
		// that closes it.
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ScenarioWizardTab_list.this);

				alertDialogBuilder.setTitle(getString(R.string.app_name));

				alertDialogBuilder
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(getString(R.string.textOk),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.cancel();
					}
				  });

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}});
	}

	/**
	 * Only 99999 reloads, unless onResume already reloads on select. The 9999 result from
	 * ScenarioWizardSave is not handled here.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 99999 && !reloadDataOnSelect) {
		    claimGroupDataArray.clear();
		    arrayListSegCat.clear();
			simpleAdapterSegCat.notifyDataSetChanged();
		    listLoadNext = false;
			lastId = 0;
			if(claimID>25) {
				new GetFrameworkClaimData(ScenarioWizardTab_list.this, lastId, listViewScrollSize, claimID).execute();
			}
		}
	}

	@Override
	public void onBackPressed() {
	    // Back is passed to the parent activity, so the whole wizard handles it instead of only
	    // this tab. This requires a parent activity.
	    getParent().onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // The home button behaves like back. The method returns true for every item, so no
	            // menu item falls through to default handling.
	            getParent().onBackPressed();
	            break;
	        default:
	            break;
	    }
	    return true;
	}
}

/*
 * Lets the user pick a place and returns it to the calling activity. onCreate wires the views and
 * listeners, asks for location updates and starts a nearby search. onLocationChanged stores the
 * coordinates and, if the find-location panel is showing, hides it and searches again with the
 * real position. GetGoogleServices reads locationLatitude and locationLongitude when it runs,
 * posts a Base64 JSON request and, back on the UI thread, refills locationList, which the
 * SimpleAdapter shows. A tapped row goes back as JSON under "selectedData" together with the
 * caller's rowID.
 */
package com.zenlavik.scenariowizard.SW_Location;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenlavik.scenariowizard.XmlParser;
import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SW_Location extends Activity implements LocationListener
{
	ProgressDialog progressDialog;
	ImageButton imageButtonSearch;
	ImageButton imageButtonBack;
	EditText editTextSearch;
	ListView listViewLocation;
	TextView textViewFindLocation;
	LocationManager locationManager;
	Global global;
	HashMap<String, String> languageFields;
	LinearLayout linearLayoutFindLocation;
	/**
	 * Filled from the "radius" and "rowID" extras, defaulting to 0 and -1; rowID is only echoed
	 * back so the caller can match the result to its row.
	 */
	Integer searchRadius = 0;
	Integer rowID = -1;
	
	/**
	 * Both stay 0 until a fix arrives, and 0,0 is read as "no position yet" by the panel check in
	 * onCreate; such a request still sends 0,0.
	 */
	double locationLongitude = 0, locationLatitude = 0;
	/**
	 * Shared with simpleAdapter, so any change to it must be followed by notifyDataSetChanged;
	 * each row holds name, title, latitude and longitude as strings.
	 */
	ArrayList<Map<String,String>> locationList = new ArrayList<Map<String,String>>();
	SimpleAdapter simpleAdapter;
	
	String provider;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sw_location);
        
        //Progress dialog tanımlaması
        progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
        
        global = (Global) getApplicationContext();
        languageFields = global.getLanguageValues(129);
        
        imageButtonSearch = (ImageButton)findViewById(R.id.imageButtonSearch);
        imageButtonBack = (ImageButton)findViewById(R.id.imageButtonBack);
        editTextSearch = (EditText)findViewById(R.id.editTextSearch);
        textViewFindLocation = (TextView)findViewById(R.id.textViewFindLocation);
        
        linearLayoutFindLocation = (LinearLayout)findViewById(R.id.linearLayoutFindLocation); 
        
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        
		rowID = getIntent().getIntExtra("rowID", -1);
		searchRadius = getIntent().getIntExtra("radius", 0);
        
        // fieldValue must be JSON with "name" and "title"; if it does not parse, the panel is
        // never made visible and only the exception is logged.
        if(getIntent().getStringExtra("fieldValue")!=null) //Daha önceden bir location var ise. önüne o değeri gösteriyoruz.
		{
			try
			{
				JSONObject fieldValue = new JSONObject(getIntent().getStringExtra("fieldValue"));
				
				RelativeLayout relativeLayoutSelectedLocation = (RelativeLayout)findViewById(R.id.relativeLayoutSelectedLocation);
				TextView editTextSelectedLocationTitle = (TextView)findViewById(R.id.textViewSelectedLocationTitle); 
				TextView editTextSelectedLocationDetail = (TextView)findViewById(R.id.textViewSelectedLocationDetail); 
				
				relativeLayoutSelectedLocation.setVisibility(View.VISIBLE);
				editTextSelectedLocationTitle.setText(getFieldValue("t.SelectedLocation"));
				editTextSelectedLocationDetail.setText(fieldValue.getString("name") + "\n" + fieldValue.getString("title"));
				
				relativeLayoutSelectedLocation.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) 
					{
						Intent responseIntent = new Intent();
						responseIntent.putExtra("rowID", rowID); 
						// RESULT_CANCELED with only rowID and no
						// selectedData means "keep the existing location".
						setResult(RESULT_CANCELED, responseIntent);
						finish();
					}
				});
			}
			catch(JSONException e)
			{
				Log.v("JSONException", e.getMessage().toString());
			}
		}
		
        // "name" fills text1 and "title" fills text2 of each row.
        String[] from = new String[] { "name", "title" };
		listViewLocation = (ListView)findViewById(R.id.listViewLocation);
		
		simpleAdapter = new SimpleAdapter(this, locationList, R.layout.listview_detail_text, from, new int[] { R.id.text1, R.id.text2 });
		listViewLocation.setAdapter(simpleAdapter);
		
		listViewLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				try
				{
					// position indexes locationList directly, which is safe because the adapter
					// wraps that same list; coordinates go into the JSON as the strings stored in
					// the row.
					Map<String, String> selectedData = locationList.get(position);
					JSONObject selectedDataJson = new JSONObject();
					selectedDataJson.put("name", selectedData.get("name"));
					selectedDataJson.put("title", selectedData.get("title"));
					selectedDataJson.put("latitude", selectedData.get("latitude"));
					selectedDataJson.put("longitude", selectedData.get("longitude"));
					
					Intent responseIntent = new Intent();
					responseIntent.putExtra("rowID", rowID);
					responseIntent.putExtra("selectedData", selectedDataJson.toString()); 
					// Only this path returns selectedData.
					setResult(RESULT_OK, responseIntent);
					finish();
				}
				catch(JSONException e)
				{
					Log.v("JSONException", e.getMessage().toString());
				}
			}
		});
        
        imageButtonSearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) 
			{
				String searchText = editTextSearch.getText().toString();
				
				// An empty field does nothing; a search reuses the current coordinates and
				// searchRadius, with an empty searchType.
				if(!searchText.equals("")) //Location Ara
				{
					GetGoogleServices getGoogleServices = new GetGoogleServices(SW_Location.this, global.getGoogleApiKey(), searchRadius, searchText, "");
					getGoogleServices.execute();
				}
			}
		});
        
        imageButtonBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view){
				// RESULT_FIRST_USER tells the caller the user left without
				// choosing. This is distinct from RESULT_CANCELED, "keep existing".
				setResult(RESULT_FIRST_USER);
				finish();
			}
		});
        
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAccuracy(Criteria.ACCURACY_LOW);
        
        // Passing true returns only an enabled provider; on null or empty no updates are
        // requested, coordinates stay 0,0 and the panel below is shown.
        provider = locationManager.getBestProvider(criteria, true);
        if(provider != null && !provider.equals(""))
        {
            Location location = locationManager.getLastKnownLocation(provider);    
            // Updates come no sooner than every 400 ms and only after at least 1 m of movement.
            locationManager.requestLocationUpdates(provider, 400, 1, this); //Konumda değişiklik olup olmadığını takip eder.
            
            // Use the last known location if there is one
            if(location!=null)
                onLocationChanged(location);
        }
        
        // These flags are only logged and do not change what the screen does.
        boolean gpsStatus = false;
        boolean networkStatus = false;
        
        try 
        { 
        	gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER); 
        } 
        catch(Exception e)
        { 
        	Log.v("Exception", e.getMessage().toString()); 
        }
        try 
        { 
        	networkStatus = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER); 
        } 
        catch(Exception e)
        { 
        	Log.v("Exception", e.getMessage().toString()); 
        }
        
        if(!gpsStatus || !networkStatus) //En az biri kapalı ise
        	Log.v("GPS", "Kapalı olabilir ::: " + gpsStatus + " ::: " + networkStatus);
        
        // With no fix yet the panel is shown, so the first later onLocationChanged hides it and
        // runs a new search with real coordinates.
        if(locationLatitude == 0 && locationLongitude == 0) 
        	linearLayoutFindLocation.setVisibility(View.VISIBLE);
        
        
        editTextSearch.setHint(getFieldValue("h.Search"));
        textViewFindLocation.setText(getFieldValue("t.FindYourLocation"));
        
        // This first search runs even at 0,0, with empty text, so the list gets results before any
        // typing.
        GetGoogleServices getGoogleServices = new GetGoogleServices(SW_Location.this, global.getGoogleApiKey(), searchRadius, "", "");
		getGoogleServices.execute();
    }
	
	protected void onPause()
    {
        super.onPause();
        // Updates are requested only in onCreate, so after a pause this instance gets no more
        // fixes.
        locationManager.removeUpdates(this);
    }
	
	/**
	 * Each fix overwrites the stored coordinates, but a new search starts only while the panel is
	 * visible, so at most one automatic refresh follows the first fix.
	 */
	public void onLocationChanged(Location location) 
	{
		locationLongitude = location.getLongitude();
		locationLatitude = location.getLatitude();
		
		if(linearLayoutFindLocation.getVisibility() == View.VISIBLE)
		{
			linearLayoutFindLocation.setVisibility(View.GONE);
			
			GetGoogleServices getGoogleServices = new GetGoogleServices(SW_Location.this, global.getGoogleApiKey(), searchRadius, "", "");
			getGoogleServices.execute();
		}
	}
	
	public void onProviderDisabled(String provider)
    {
        Log.v("Location", "Disaled");
    }

    public void onProviderEnabled(String provider)
    {
    	Log.v("Location", "Enabled");
    }

    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    	Log.v("Location", "Status");
    }

    /**
     * The task's fields are set once in the constructor; response is written in doInBackground and
     * read in onPostExecute, which runs on the UI thread and updates the outer list and views.
     */
    class GetGoogleServices extends AsyncTask<Object, Void, String>
	{
		Context context;
		JSONObject response = null;
		String apiKey, search, searchType;
		Integer radius;
		
		GetGoogleServices(Context context, String apiKey, Integer radius, String search, String searchType)
		{
			this.context = context;
			this.apiKey = apiKey;
			this.radius = radius;
			this.search = search;
			this.searchType = searchType;
		}
		
		protected void onPreExecute() 
		{
		}
		
		@Override
		protected String doInBackground(Object... params) 
		{
			String langCode = global.getLanguageCode();
			
			// Only search is escaped, through JSONObject.quote; the other values are inserted as
			// they are and every number goes in as a string. With latitude 41.0, longitude 29.0,
			// radius 500 and search cafe, the text holds "latitude" : "41.0", "radius" : "500" and
			// "search" : "cafe".
			String request = "{ \"latitude\" : \"" + locationLatitude + "\", \"longitude\" : \"" + locationLongitude + "\", \"radius\" : \"" + radius + "\", \"search\" : " + JSONObject.quote(search) + ", \"searchType\" : \"" + searchType + "\", \"apiKey\" : \"" + apiKey + "\", \"langCode\" : \"" + langCode + "\" }";
			byte [] requestData = null;
			try 
			{
				requestData = request.getBytes("UTF-8");
			} 
			catch (UnsupportedEncodingException e) 
			{
				Log.v("UEE", e.getMessage().toString());
			}
			// Base64.DEFAULT breaks the output into lines and ends it with a newline.
			String requestBase64 = Base64.encodeToString(requestData, Base64.DEFAULT);
			
			
			// The places service is a setting; on service_url's host it sits beside the web service,
			// so it follows the service URL the app uses now (urlSettings, tests).
			String requestURL = getString(R.string.map_services_url);
			// The regex keeps only scheme and host and drops any path. If map_services_url starts
			// with the host of the built-in service_url, that prefix is swapped for the host of
			// global.getServiceUrl() and the rest of the path is kept; any other URL is used
			// unchanged.
			String serviceHost = getString(R.string.service_url).replaceAll("^(\\w+://[^/]+).*$", "$1");
			if(requestURL.startsWith(serviceHost)) requestURL = global.getServiceUrl().replaceAll("^(\\w+://[^/]+).*$", "$1") + requestURL.substring(serviceHost.length());
			XmlParser XmlParser = new XmlParser();
			String responseJson = XmlParser.getXmlFromUrl(requestURL, "", requestBase64);
			
			Log.v("Req Json", requestURL);
			Log.v("Res Json", String.valueOf(responseJson));
			
			// A null reply or the literal text "Null" leaves response null, and so does a reply
			// that is not valid JSON.
			if(responseJson != null && !responseJson.equals("Null")) 
			{
				try 
				{
					response = new JSONObject(responseJson);
				} 
				catch (JSONException e) 
				{
					Log.v("JSONException", e.getMessage().toString());
				}
			}
						
			// The return value is not used; onPostExecute works from the response field.
			return "Ok";
		}
		
		
		
		@Override
		protected void onPostExecute(final String result) 
		{
			super.onPostExecute(result);
			
			// With no response the list and its enabled state stay as they were.
			if(response != null)
			{
				try 
				{
					JSONObject status = response.getJSONObject("status");
					
					// Only the "OK" and "ZERO_RESULTS" messages change the list; any other message
					// keeps the earlier results on screen.
					if(status.getString("message").equals("OK"))
					{
						locationList.clear();
						listViewLocation.setEnabled(true);
						
						JSONArray data = response.getJSONArray("data");
						
						for(int i=0; i < data.length(); i++)
						{
							JSONObject dataObj = data.getJSONObject(i);
							HashMap<String, String> newRow = new HashMap<String, String>();
							
							newRow.put("latitude", Double.toString(dataObj.getDouble("latitude")));
							newRow.put("longitude", Double.toString(dataObj.getDouble("longitude")));
							newRow.put("name", dataObj.getString("name"));
							newRow.put("title", dataObj.getString("title"));
							
							locationList.add(newRow);
						}
						
						simpleAdapter.notifyDataSetChanged();
					}
					else if(status.getString("message").equals("ZERO_RESULTS"))
					{
						locationList.clear();
						// The list is disabled so the placeholder row, with 0,0 and no title,
						// cannot be chosen; the next "OK" reply enables it again.
						listViewLocation.setEnabled(false);
						
						HashMap<String, String> newRow = new HashMap<String, String>();
						
						newRow.put("latitude", "0");
						newRow.put("longitude", "0");
						newRow.put("name", getFieldValue("t.ZeroResult"));
						newRow.put("title", "");
						
						locationList.add(newRow);
						
						simpleAdapter.notifyDataSetChanged();
					}
				} 
				catch (JSONException e) 
				{
					Log.v("JSONException", e.getMessage().toString());
				}
			}
		}
	}
    
    /**
     * A key with no translation is shown as the key itself, so "h.Search" appears as-is.
     */
    private String getFieldValue(String fieldName)
    {
    	String ret = fieldName;
		if(languageFields.get(fieldName) != null)
			ret = languageFields.get(fieldName);
		
		return ret;
    }
    
    @Override
	public void onBackPressed() 
    {
    	// The hardware back key reports the same RESULT_FIRST_USER as the back button.
    	setResult(RESULT_FIRST_USER);
    	super.onBackPressed();
    	finish();
    }
}

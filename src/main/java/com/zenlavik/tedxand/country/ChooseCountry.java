/*
 * Lets the user pick a country and a language, then moves on to a language download screen. The
 * country spinner is filled from the country list held by Global and preset to the entry whose
 * code matches the device locale. Each country selection starts a background GetCompanyURL SOAP
 * call. That call stores the returned service URL, type id and language version in preferences,
 * reloads Global's language fields and screen mappings, and builds a new language list that
 * onPostExecute copies into the language spinner on the UI thread. Picking a language saves its
 * code. Done saves the country and starts LanguageDownload for a result.
 */
package com.zenlavik.tedxand.country;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LanguageDownload.LanguageDownload;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.Soap;
import com.zenlavik.tedxand.XmlParser;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChooseCountry extends Activity {
	
	Global global;
	SimpleAdapter simpleAdapterLanguage;		
	ArrayList<Map<String,String>> languageList;
	Spinner spinnerLanguage;
	ProgressDialog progressDialog;
	/**
	 * Zero means no country chosen yet; the Done button accepts only values above zero.
	 */
	int selectedCountryId = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_country_activity);
        // The result stays canceled unless LanguageDownload later returns RESULT_OK, so leaving
        // this screen any other way reports canceled.
        setResult(RESULT_CANCELED);
        
        Spinner spinnerChooseCountry = (Spinner) findViewById(R.id.spinnerChooseCountry);
        Button buttonDone = (Button) findViewById(R.id.buttonDone);
        global = (Global)getApplicationContext(); 
               
        
        // Each map needs a numeric "countryId", a "countryCode" compared against the locale, and a
        // "countryName" shown by the adapter.
        final ArrayList<Map<String,String>> countryList = ((Global)getApplicationContext()).getCountryList();
        String[] listFrom = { "countryName" };
		int[] listTo = { android.R.id.text1 };
		
		String[] aFrom = { "langName" };
		int[] aTo = { android.R.id.text1 };
		
		spinnerLanguage = (Spinner) findViewById(R.id.spinnerLanguage);
        
		// The adapter keeps this same list instance, so later updates must change it in place with
		// clear and addAll and then call notifyDataSetChanged; assigning a new list to the field
		// would leave the spinner showing the old one.
		languageList = new ArrayList<Map<String,String>>();
		simpleAdapterLanguage = new SimpleAdapter(this, languageList,
		                                          android.R.layout.simple_spinner_dropdown_item, aFrom,
		                                          aTo);
		spinnerLanguage.setAdapter(simpleAdapterLanguage);
		
		
		SimpleAdapter adapter = new SimpleAdapter(this, countryList,
		                                          android.R.layout.simple_spinner_dropdown_item, listFrom,
		                                          listTo);
		spinnerChooseCountry.setAdapter(adapter);
		
		// Suggest predefined Country based on Locale
		String countryCode = Locale.getDefault().getCountry().toString().toLowerCase();
										
		// The loop never breaks, so if several entries share the locale's code the last one wins.
		// For example, locale country "US" becomes "us" and is matched against each countryCode.
		// With no match, selectedCountryId stays 0 and the spinner keeps its default position.
		for (int i = 0; i < countryList.size(); i++) {
			// Integer.valueOf throws NumberFormatException if countryId is missing or not numeric.
			int countryIdA = Integer.valueOf(countryList.get(i).get("countryId"));  
			String countryCodeA = countryList.get(i).get("countryCode");	
			
			if (countryCode.equals(countryCodeA)) {
					
			  selectedCountryId = countryIdA;	
			  spinnerChooseCountry.setSelection(i);
					
			}		  		
		}
			
		AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener(){
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	        	               
	            // The position indexes countryList directly, because the adapter shows the rows in
	            // list order.
	            int selectedCountryIdA = Integer.valueOf(countryList.get(position).get("countryId"));
	                  
	            selectedCountryId = selectedCountryIdA;
	          	
	            // Each selection starts its own task with the chosen id, and that task fills the
	            // language list for this country.
	            new GetCompanyURL(ChooseCountry.this, selectedCountryId).execute();
	            
	        }

	        public void onNothingSelected(AdapterView<?> parent) {           
	            // Do nothing.
	        }
	    };
	    spinnerChooseCountry.setOnItemSelectedListener(listener);
	    
	    
	    spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

        	public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
              
        		// The position matches languageList because the language adapter is bound to that
        		// list.
        		Map<String,String> selectedLanguage = languageList.get(position);
        
        		SharedPreferences userSet = getSharedPreferences("userSettings", MODE_PRIVATE);
				SharedPreferences.Editor userSetEdit = userSet.edit();
				userSetEdit.putString("languageCodeSel", selectedLanguage.get("langCode"));
				// commit writes synchronously, so the saved code is in place before Global is
				// updated.
				userSetEdit.commit();
			
				((Global) getApplicationContext()).setLanguageCode(selectedLanguage.get("langCode"));
				
            }
        	public void onNothingSelected(AdapterView<?> parentView) {
                // Do nothing.
            }

        });

	    
	    
		buttonDone.setOnClickListener(new View.OnClickListener(){		
			
			public void onClick(View view) {

				// A value of 0 means neither the locale match nor a spinner selection set a
				// country.
				if (selectedCountryId>0) {
					SharedPreferences userSettings = getSharedPreferences("userSettings", MODE_PRIVATE);
					SharedPreferences.Editor userSettingEditor = userSettings.edit();
					userSettingEditor.putInt("countryId", selectedCountryId);
					userSettingEditor.commit();
					
					Intent langDownInt = new Intent(ChooseCountry.this, LanguageDownload.class);
					// Request code 9999 is the one onActivityResult checks before finishing this
					// screen.
					startActivityForResult(langDownInt, 9999);	
				}
					
				else {
					Toast.makeText(ChooseCountry.this, getString(R.string.textCountrySelectionEmpty), Toast.LENGTH_LONG).show();
				}																					  																	
			}
		});
    
    }
	
	/**
	 * Rebuilds the URL from its scheme and host plus every path segment except the last, each
	 * prefixed with "/", and appends "_". A null Uri gives an empty string.
	 */
	private String convertUrlXml(Uri url) {
    	String ret = "";
    	if (url!=null) {
    		String[] pathSplit = url.getPath().split("/");
    		String newPath = "";
    		for (int i=0; i< pathSplit.length; i++) {
    			if (i<(pathSplit.length-1))
    				newPath += ("/" + pathSplit[i]) + "";
    		}  
    		ret = url.getScheme() +"://"+ url.getHost().replace("/","") + newPath + "_";
    	}
    	return ret;
    }
	
	
	/**
	 * An inner class, so it reads and updates the activity's fields and adapter; both preference
	 * files are opened when the task object is constructed on the UI thread.
	 */
	class GetCompanyURL extends AsyncTask<Object, Void, String> {
		Context context;
		Integer countryIdSel;		
		/**
		 * Set when the reply is missing, unparsable or a SOAP fault; onPostExecute then skips
		 * refreshing the language spinner.
		 */
		boolean faultStatus = false;
		boolean urlServiceStatus = false;
		/**
		 * Stays null unless the reply reports success, which tells onPostExecute whether to
		 * replace the spinner's list.
		 */
		ArrayList<Map<String,String>> newLanguageList = null;
		SharedPreferences urlSettings = getSharedPreferences("urlSettings", MODE_PRIVATE); 
		SharedPreferences userSettings = getSharedPreferences("userSettings", MODE_PRIVATE);
		
		GetCompanyURL(Context context, Integer countryIdSel) {			
			this.context = context;
			this.countryIdSel = countryIdSel;
		}
			
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(Object... params) {

			String serviceUrlService = ((Global) getApplicationContext()).getServiceUrlService();
			String version = ((Global) getApplicationContext()).getVersion();
			int companyId = ((Global) getApplicationContext()).getCompanyIdA();
			int iCompanyId = ((Global) getApplicationContext()).getCompanyIdB();
					
			String soapMethodName = "GetCompanyURL";
			String soapNameSpace = "http://tempuri.org/";
			String soapAction = soapNameSpace + soapMethodName;
			String soapUrl = serviceUrlService + "?op=" + soapMethodName;
			
			// This is whatever code the language spinner last stored in Global, so the request
			// uses the current language choice.
			String languageCode = global.getLanguageCode();
			String urlCompanyCode = urlSettings.getString("companyCode", "");
			String urlVerificationCode = urlSettings.getString("verificationCode", "");
			
			// Load Preference
			int countryId = userSettings.getInt("countryId", 0);
			// Get current date and time
			Calendar cal = Calendar.getInstance();
			Date currentLocalTime = cal.getTime();
			// Formats local time to milliseconds with no zone offset, in the pattern
			// year-month-dayThour:minute:second.millis.
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);		
			// based on current timezone
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);
					
			
			// Generate SOAPRequest
			String soapRequest ="<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"+ 
						    	 "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"+ 
								"  <soap:Body>\n"+ 
								"    <GetCompanyURL xmlns=\"http://tempuri.org/\">\n"+ 
								"      <request>\n"+ 
								"        <version>"+version+"</version>\n"+ 
								"        <companyID>"+companyId+"</companyID>\n"+ 
								"        <iCompanyID>"+iCompanyId+"</iCompanyID>\n"+ 
								"        <platID>2</platID>\n"+ 
								"        <companyCode>"+urlCompanyCode+"</companyCode>\n"+ 
								"        <verificationCode>"+urlVerificationCode+"</verificationCode>\n"+ 
								"        <langCode>"+languageCode+"</langCode>\n"+ 
								"        <userType>2</userType>\n"+ 
								"        <countryID>"+countryIdSel+"</countryID>\n"+ 
								"        <tranDateTime>"+currentDateTime+"</tranDateTime>\n"+ 
								"      </request>\n"+ 
								"    </GetCompanyURL>\n"+ 
								"  </soap:Body>\n"+ 
								"</soap:Envelope>";
		
			Soap soap = new Soap();
			// The envelope is posted to the base service URL with the GetCompanyURL SOAP action.
			String soapRespond = soap.GetSoap(serviceUrlService, soapAction, soapRequest);
		
			XmlParser xmlParser = new XmlParser();
			Log.v("Res", soapRespond);
			
			// Check Original SOAP Output
			if (soapRespond!=null && !"Null".equals(soapRespond)) {
					
				// Domifier Soap Respond. 
				Document xmlDocument = xmlParser.getDomElement(soapRespond); // getting DOM element	
				// A reply counts as a fault when it could not be parsed, or when it has no
				// faultstring and lacks either messageID or message. The method returns early, so
				// no settings change.
				if (xmlDocument == null || (xmlDocument.getElementsByTagName("faultstring").item(0) == null
						&& (xmlDocument.getElementsByTagName("messageID").item(0) == null || xmlDocument.getElementsByTagName("message").item(0) == null))) {
					faultStatus = true;
					return "Ok";
				}
				
				if (xmlDocument.getElementsByTagName("faultstring").item(0) == null) {
					
					NodeList messageID_ = xmlDocument.getElementsByTagName("messageID");
					String messageID = messageID_.item(0).getTextContent();
				
					NodeList message_ = xmlDocument.getElementsByTagName("message");
        			String message = message_.item(0).getTextContent();
        			
        			// Only messageID "0" is handled as success. Any other id leaves settings and
        			// lists untouched, and since faultStatus stays false, onPostExecute just
        			// refreshes the spinner with its current list.
        			if (messageID.equals("0")) {
        				
        				// URL
        				NodeList URL_ = xmlDocument.getElementsByTagName("URL");
    					// URL, typeID and langVersion are expected in every successful reply; a
    					// missing element makes item(0) null and the getTextContent call throws.
    					String URL = URL_.item(0).getTextContent();
    	
    					NodeList typeID_ = xmlDocument.getElementsByTagName("typeID");
    					String typeID = typeID_.item(0).getTextContent();
    					
    					Uri serviceUrlUrl = Uri.parse(URL);
    					String serviceUrl = convertUrlXml(serviceUrlUrl);
    					
    					// Update Global Variables
    					((Global) getApplicationContext()).setServiceUrl(URL);
    					
    					// Update url settings
    					SharedPreferences.Editor urlSettingsEditor = urlSettings.edit();
    					// The URL goes both to Global and to urlSettings, so it is available now
    					// and after a restart.
    					urlSettingsEditor.putString("serviceUrl", URL);
    					urlSettingsEditor.putString("typeId", typeID);
    					urlSettingsEditor.commit();
    					
    				
    					
    					// Update Language Version
    					NodeList langVersion_ = xmlDocument.getElementsByTagName("langVersion");
    					String langVersion = langVersion_.item(0).getTextContent();
    					SharedPreferences.Editor userSettingEditor  = userSettings.edit();
    					userSettingEditor.putString("langVersion", langVersion);
    					userSettingEditor.commit();
    					
    					
    					// Get and Refresh Language List
    					ArrayList<Map<String,String>> fetchedList = new ArrayList<Map<String,String>>();
    					NodeList ILang =  xmlDocument.getElementsByTagName("ILang");
    					for (int i=0; i<ILang.getLength(); i++) {
    						// Each ILang element becomes one row keyed "langCode" and "langName",
    						// the keys the language adapter and the language listener read.
    						Element ILangElement = (Element)ILang.item(i);
    						String langName = xmlParser.getValue(ILangElement, "langName");
    						String langCode = xmlParser.getValue(ILangElement, "langCode");
    						
    						// Add to Spinner
    						HashMap<String, String> newRow = new HashMap<String, String>();
    						newRow.put("langCode", langCode);
    						newRow.put("langName", langName);
    						fetchedList.add(newRow);
    					}
    					
    					// Copied into the spinner's list on the UI thread in onPostExecute.
    					newLanguageList = fetchedList;
    					
    					// Get and Refresh ILangField
    					NodeList ILangField = xmlDocument.getElementsByTagName("ILangField");
    					NodeList IScreenField = xmlDocument.getElementsByTagName("IScreenField");
    				
						// This is called before any field or screen entries from this reply are
						// added.
						global.clearLanguageDb();
						
						if (ILangField.getLength()>0) {						
							for (int i=0; i<ILangField.getLength(); i++) {
		    					Element ILangFieldElement = (Element)ILangField.item(i);
		    					// Integer.valueOf throws if fieldID is absent or not numeric; the
		    					// same holds for screenID and fieldID below.
		    					Integer fieldID = Integer.valueOf(xmlParser.getValue(ILangFieldElement, "fieldID"));
		    					String field = xmlParser.getValue(ILangFieldElement, "field");
		    					String value = xmlParser.getValue(ILangFieldElement, "value");
		    					
		    					global.addLanguageParameter(fieldID, field, value);
	    					}
						}
						
						if (IScreenField.getLength()>0) {
							for (int i=0; i<IScreenField.getLength(); i++) {
								Element IScreenFieldElement = (Element)IScreenField.item(i);					    					
								Integer screenID = Integer.valueOf(xmlParser.getValue(IScreenFieldElement, "screenID"));
								Integer fieldID = Integer.valueOf(xmlParser.getValue(IScreenFieldElement, "fieldID"));
								                      
								global.addLanguageModule(screenID, fieldID);
							}
						}
						
        			} 
				} 
				else {	
					// A SOAP fault leaves every setting unchanged and only flags the failure.
					faultStatus = true;
					xmlDocument.getElementsByTagName("faultstring").item(0).getTextContent();
				}			
				
			} // END - Check SOAP OUTPUT
			
			return "Ok";
		}
		
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The list is replaced here rather than in doInBackground because the adapter reads it
			// on the UI thread.
			if (newLanguageList != null) {
				languageList.clear();
				languageList.addAll(newLanguageList);
				// Global receives the same list instance the spinner uses.
				global.addLanguageList(languageList);
			}
			if (!faultStatus) {
				simpleAdapterLanguage.notifyDataSetChanged();
				// Resets the spinner to the first language after the new list is shown.
				spinnerLanguage.setSelection(0);
			}
		}	
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful return from LanguageDownload closes this screen with RESULT_OK; any
		// other result leaves the user here to choose again.
		if ((requestCode == 9999) && (resultCode==RESULT_OK)) {

			setResult(RESULT_OK);
    		finish();
		}
	}	
	
	}

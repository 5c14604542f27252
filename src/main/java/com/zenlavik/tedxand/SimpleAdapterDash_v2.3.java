package com.zenlavik.tedxand;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import org.json.JSONArray;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SimpleAdapterDash_v2 extends BaseAdapter
{
	/**
	 * Both tasks read the session values (login, token, company, language) from globalA on the
	 * background thread, so it must be set before either task executes.
	 */
	Global globalA;
	
	/**
	 * Loads the transaction types for one feed and publishes them as a JSON string under
	 * "menuData" in item, then refreshes menuAdapter.
	 */
	class GetTranTypeCategories extends AsyncTask<Object, Void, String>
    {
    	Context context;
    	Integer feedID;
    	Integer tranCallerTypeID;
    	Integer listLimit;
    	Integer lastIdA;
    	boolean faultStatus=false;
    	
    	Map<String,String> item;
    	SimpleAdapter menuAdapter;
    	ArrayList<Map<String, String>> arrayList;
    	
    	
    	GetTranTypeCategories(Context context, Integer feedID,  Integer tranCallerTypeID, ArrayList<Map<String, String>> arrayList, Map<String,String> item, SimpleAdapterNew menuAdapter )
    	{
    		this.context = context;
    		this.feedID = feedID;
    		this.tranCallerTypeID = tranCallerTypeID;
    		this.item= item;
    		this.arrayList = arrayList; 
    		this.menuAdapter = menuAdapter; 
    	}
    	
        /** Initializing before execute */
        @Override protected void onPreExecute() { super.onPreExecute(); }


        /**
         * Runs off the UI thread and always returns "Ok". The real outcome travels through
         * arrayList and faultStatus.
         */
        @Override protected String doInBackground(Object... params) 
        {
        	
        	String serviceUrl       = globalA.getServiceUrl();
        	String applicationId  = globalA.getApplicationId(); 
        	String userId      = globalA.getLoginId(); 
        	String token      = globalA.getLoginToken(); 
        	String version   = globalA.getVersion();
        	Integer companyId   = globalA.getCompanyIdA();
			Integer iCompanyId   = globalA.getCompanyIdB();
        	
            String soapMethodName  = "GetTranTypeCategories";
            String soapNameSpace  = "http://tempuri.org/";
            String soapAction  = soapNameSpace+soapMethodName;
            String soapUrl      = serviceUrl+"?op="+soapMethodName;
            String languageCode = globalA.getLanguageCode();
            String userTypeID  = globalA.getUserTypeID();
            
            
            Calendar cal = Calendar.getInstance();
			Date currentLocalTime = cal.getTime();
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			
			// Uses the device zone, so tranDateTime is local time with milliseconds and no zone
			// offset.
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);
			
        	String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                    "  <soap:Body>\n" +
                    "    <GetTranTypeCategories xmlns=\"http://tempuri.org/\">\n" +
                    "      <request>\n" +
                    "        <tranID>0</tranID>\n" +
                    "        <oDefault>0</oDefault>\n" +
                    "        <publics>\n" +
                    "          <keys>\n" +
                    "            <keyIndex>1</keyIndex>\n" +
                    "            <keyStr>a</keyStr>\n" +
                    "            <IID>1</IID>\n" +
                    "          </keys>\n" +
                    "          <userID>"+userId+"</userID>\n" +
                    "          <token>"+token+"</token>\n" +
                    "          <version>"+version+"</version>\n" +
                    "          <langCode>"+languageCode+"</langCode>\n" +
                    "          <companyID>"+companyId+"</companyID>\n" +
                    "          <iCompanyID>"+iCompanyId+"</iCompanyID>\n" +
                    "          <userType>"+userTypeID+"</userType>\n" +
                    "          <tranDateTime>"+currentDateTime+"</tranDateTime>\n" +
                    "          <lVersion>0</lVersion>\n" +
                    "          <appID>"+applicationId+"</appID>\n" +
                    "          <deviceTypeID>2</deviceTypeID>\n" +
                    "        </publics>\n" +
                    "        <ID>"+feedID+"</ID>\n" +
                    "        <tranCallerTypeID>"+tranCallerTypeID+"</tranCallerTypeID>\n" +
                    "      </request>\n" +
                    "    </GetTranTypeCategories>\n" +
                    "  </soap:Body>\n" +
                    "</soap:Envelope>";

        	
        	Soap soap = new Soap();
			String xmlResult = soap.GetSoap(serviceUrl, soapAction, soapRequest);
			XmlParser xmlParser = new XmlParser();
			// The request carries the login token, so only the action is logged
			Log.v("Req", soapAction);
			Log.v("Res", xmlResult);
            if(xmlResult!=null && xmlResult!="Null")
            {
            	Document XmlInput = xmlParser.getDomElement(xmlResult);
				// A reply without faultstring is a normal response. It must then carry messageID
				// and message, since item(0) is read without a check.
				if(XmlInput.getElementsByTagName("faultstring").item(0)==null)
				{
					NodeList nlMessageID = XmlInput.getElementsByTagName("messageID");
					String messageID = nlMessageID.item(0).getTextContent();
					NodeList nlMessage = XmlInput.getElementsByTagName("message");
					String message = nlMessage.item(0).getTextContent();
					
					// "0" is the success code; any other messageID leaves arrayList untouched.
					if(messageID.equals("0"))
					{
						// Cleared only on messageID "0", so a successful reply replaces the old
						// rows. A non-zero messageID leaves the list untouched and faultStatus
						// false, so onPostExecute republishes the previous contents.
						arrayList.clear();
						// Flattens the tree: every ITranType under every category becomes one row,
						// and category boundaries are not kept in arrayList.
						NodeList ITranTypeCategory = XmlInput.getElementsByTagName("ITranTypeCategory");
						for (int k = 0; k < ITranTypeCategory.getLength(); k++) 
						{
							Element ITranTypeCategoryElement = (Element) ITranTypeCategory.item(k);
							String categoryID= xmlParser.getValue(ITranTypeCategoryElement, "categoryID");
							String categoryName  = xmlParser.getValue(ITranTypeCategoryElement, "categoryName");
							String color   = xmlParser.getValue(ITranTypeCategoryElement, "color");
							NodeList ITranType = ITranTypeCategoryElement.getElementsByTagName("ITranType");
							for (int l = 0; l < ITranType.getLength(); l++) 
							{
	    				    	  Element ITranTypeElement = (Element) ITranType.item(l);
	    				    	  String tranID = xmlParser.getValue(ITranTypeElement, "tranID");
	    				    	  String name = xmlParser.getValue(ITranTypeElement, "name");
	    				    	  String imageURL = xmlParser.getValue(ITranTypeElement, "imageURL");
	    				    	  String actionTypeID = xmlParser.getValue(ITranTypeElement, "actionTypeID");
	    				    	  	    				    	
	    				    	  	HashMap<String, String> map = new HashMap<String, String>();
	    				    	  	map.put("tranID", tranID);
	    				    	  	map.put("name", name);
	    				    	  	map.put("imageURL", imageURL);
	    				    	  	map.put("actionTypeID", actionTypeID);
	    				    	  	arrayList.add(map);                   	    				  				
							}   
						}
					}
					
					
				}
				else
				{
					// Setting faultStatus makes onPostExecute skip the update entirely, leaving
					// "menuData" and the adapter as they were; the fault text is not shown to the
					// user.
					faultStatus=true;
					NodeList nlFault = XmlInput.getElementsByTagName("faultstring");
					String fault = nlFault.item(0).getTextContent();
				}   
				
            }
            
            
            return "Ok";
        }

        @Override protected void onPostExecute(String result)
        {
            super.onPostExecute(result);  
          	// Runs on the UI thread, which is why the adapter is notified here rather than in
          	// doInBackground.
          	if (!faultStatus)
   			{
           	
         	   ArrayList<Map<String, String>> menuAList = new ArrayList<Map<String, String>>();
				for (int i = 0; i < arrayList.size(); i++) 
				{
					// Below API 19 every value is wrapped in literal double quotes before the JSON
					// conversion, so a name Pay is stored as "Pay" with the quotes. Readers of
					// "menuData" must accept both forms.
					if(android.os.Build.VERSION.SDK_INT>=19)
					{
					   		HashMap<String, String> map = new HashMap<String, String>();
					   		map.put("name", arrayList.get(i).get("name"));
					   		map.put("imageURL", arrayList.get(i).get("imageURL"));
					   		map.put("tranID", arrayList.get(i).get("tranID"));
					   		map.put("actionTypeID", arrayList.get(i).get("actionTypeID"));
					   		menuAList.add(map);
					}
					else
			   		{
						HashMap<String, String> map = new HashMap<String, String>();
				   		map.put("name", "\"" + arrayList.get(i).get("name") + "\"");
				   		map.put("imageURL", "\"" +arrayList.get(i).get("imageURL") + "\"");
				   		map.put("tranID", "\"" +arrayList.get(i).get("tranID") + "\"");
				   		map.put("actionTypeID", "\"" +arrayList.get(i).get("actionTypeID") + "\"");
				   		menuAList.add(map);
					}
				}
				
				// The serialized list overwrites any earlier "menuData" in item. The adapter is
				// refreshed only after that, so rows are rebuilt from the new value.
				JSONArray arrayListJson = new JSONArray(menuAList);
				item.put("menuData", arrayListJson.toString()); 
				menuAdapter.notifyDataSetChanged();
   			}
        }

    }
    
	
	/**
	 * Sends one action for a feed and shows the server's reply message as a toast.
	 */
	class FeedActions extends AsyncTask<Object, Void, String>
    {
    	Context context;
    	Integer feedID;
    	Integer actionTypeID;
    	String toastMessage = "";
    	
    	FeedActions(Context context, Integer feedID, Integer actionTypeID)
    	{
    		this.context = context;
    		this.feedID=feedID;
    		this.actionTypeID = actionTypeID;
    	}
        
        @Override protected void onPreExecute() 
        { 
        	super.onPreExecute();
        }


        @Override protected String doInBackground(Object... params) 
        {
        	
        	String serviceUrl       = globalA.getServiceUrl();
			String loginId      = globalA.getLoginId();
			String applicationId  = globalA.getApplicationId(); 
			String loginToken     = globalA.getLoginToken(); 
			String version   = globalA.getVersion();
			Integer companyId   = globalA.getCompanyIdA();
			Integer iCompanyId   = globalA.getCompanyIdB();
			String userTypeID  = globalA.getUserTypeID();
			 
			String soapMethodName = "FeedActions";
			String soapNameSpace  = "http://tempuri.org/";
			String soapAction     = soapNameSpace+soapMethodName;
			String soapUrl        = serviceUrl+"?op="+soapMethodName;
			String languageCode = globalA.getLanguageCode();
			
			Calendar cal = Calendar.getInstance();
			Date currentLocalTime = cal.getTime();
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);
			
			
			// Unlike GetTranTypeCategories, this request sends version as a literal 0 and adds
			// cardID, feedTypeID and ID as fixed zeros.
			String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
					"  <soap:Body>\n" +
					"    <FeedActions xmlns=\"http://tempuri.org/\">\n" +
					"      <request>\n" +
					"        <publics>\n" +
					"          <keys>\n" +
					"            <keyIndex>1</keyIndex>\n" +
					"            <keyStr>a</keyStr>\n" +
					"            <IID>1</IID>\n" +
					"          </keys>\n" +
					"          <userID>"+loginId+"</userID>\n" +
					"          <token>"+loginToken+"</token>\n" +
					"          <version>0</version>\n" +
					"          <langCode>"+languageCode+"</langCode>\n" +
					"          <companyID>"+companyId+"</companyID>\n" +
					"          <iCompanyID>"+iCompanyId+"</iCompanyID>\n" +
					"          <userType>"+userTypeID+"</userType>\n" +
					"          <tranDateTime>"+currentDateTime+"</tranDateTime>\n" +
					"          <lVersion>0</lVersion>\n" +
					"          <appID>"+applicationId+"</appID>\n" +
					"          <deviceTypeID>2</deviceTypeID>\n" +
					"          <cardID>0</cardID>\n" +
					"        </publics>\n" +
					"        <actionTypeID>"+actionTypeID+"</actionTypeID>\n" +
					"        <feedID>"+feedID+"</feedID>\n" +
					"        <feedTypeID>0</feedTypeID>\n" +
					"        <ID>0</ID>\n" +
					"      </request>\n" +
					"    </FeedActions>\n" +
					"  </soap:Body>\n" +
					"</soap:Envelope>";

        		
    		Soap soap = new Soap();
			String xmlResult = soap.GetSoap(serviceUrl, soapAction, soapRequest);
			XmlParser xmlParser = new XmlParser();
			if(xmlResult!=null && xmlResult!="Null")
            {
            	Document XmlInput = xmlParser.getDomElement(xmlResult);
            	NodeList nlMessageID = XmlInput.getElementsByTagName("messageID");
				String messageID = nlMessageID.item(0).getTextContent();
				NodeList nlMessage = XmlInput.getElementsByTagName("message");
				String message = nlMessage.item(0).getTextContent();
				
				// Success and error both surface the server's message text; messageID does not
				// change what the user sees.
				if(messageID.equals("0"))
				{
					toastMessage = message;
				}
				else
				{
					toastMessage = message;
				}
				
            }
			else
			{
				// Shown when the call returned nothing or the literal "Null".
				toastMessage = "Service Down";
			}
        	return "Ok";
        }

        @Override protected void onPostExecute(String result)
        {
            super.onPostExecute(result); 
           // An empty message from the server produces no toast.
           if(!toastMessage.equals(""))
           {
        	   // context must still be valid here, because this runs after the network call has
        	   // finished.
        	   Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
           }
        }

    }

}

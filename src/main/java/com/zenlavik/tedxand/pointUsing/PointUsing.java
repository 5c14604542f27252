/*
 * Shows the user's points balance and the promotions that can be bought with points, grouped by
 * promotion group, and reloads them over SOAP on every resume for regular accounts and on every
 * pull to refresh. The getPromotionsListXml task clears the lists on the UI thread, calls
 * GetOnremoPromotions in the background, and parses promotions and groups into string maps. On the
 * UI thread it then nests each group's promotions into promotionAndGroupList before binding
 * listView1. Company ids, login data, the basket and the balance are shared through Global, and a
 * result from the cards screen clears the basket and reloads.
 */
package com.zenlavik.tedxand.pointUsing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.LoginActivity2;
import com.zenlavik.tedxand.MainMenuTab;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.SimpleAdapterEx;
import com.zenlavik.tedxand.SimpleAdapterZebra;
import com.zenlavik.tedxand.Soap;
import com.zenlavik.tedxand.XmlParser;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PointUsing extends Activity {
ProgressDialog progressDialog;
	ListView listView1;
	Global global;
	HashMap<String, String> languageFields;
	private SwipeRefreshLayout swipeRefreshLayout;
	GridView promotionListGridView; 
	SimpleAdapterEx gridviewAdapter; 
	SimpleAdapterZebra promotionBasketAdapter;
	/**
	 * Filled in doInBackground with one map per IPromotions element, built by promotionData.
	 */
	final ArrayList<Map<String,String>> promotionList = new ArrayList<Map<String, String>>();
	/**
	 * Holds one map per IPromotionGroups element plus a final synthetic group with id "0".
	 */
	final ArrayList<Map<String,String>> promotionGroupList = new ArrayList<Map<String, String>>();
	/**
	 * Rebuilt by generatePromotionAndGroupList and bound to listView1; it holds only groups that
	 * have at least one promotion.
	 */
	final ArrayList<Map<String,String>> promotionAndGroupList = new ArrayList<Map<String, String>>();
	final ArrayList<Map<String,String>> promotionListParent = new ArrayList<Map<String, String>>();
	final ArrayList<Map<String,String>> promotionListSelected = new ArrayList<Map<String, String>>();
	/**
	 * Basket rows, each with string "point" and "quantity" values that onContextItemSelected
	 * parses as integers.
	 */
	final ArrayList<Map<String,String>> promotionBasketList = new ArrayList<Map<String, String>>();
	/**
	 * Set from the last "point" tag of a successful response and also copied to Global.
	 */
	double onremoPoints = 0;
	/**
	 * Sum of point times quantity over promotionBasketList; reset to 0 whenever the basket is
	 * cleared.
	 */
	Integer basketTotalPoints = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.point_using_activity); 
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);
		
		global = ((Global)getApplicationContext());
		// Localized labels read through getFieldValue, for example the progress dialog message.
		languageFields = ((Global)getApplicationContext()).getLanguageValues(7);	
		
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		swipeRefreshLayout.setColorScheme(android.R.color.holo_blue_bright, 
	                android.R.color.holo_green_light, 
	                android.R.color.holo_orange_light, 
	                android.R.color.holo_red_light
	         );
	        
	    	 swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		         @Override
		         public void onRefresh() {
		            	swipeRefreshLayout.setRefreshing(true);
		        	 	(new Handler()).postDelayed(new Runnable() { @Override public void run() {
		        	 		new getPromotionsListXml(PointUsing.this).execute(); } }, 0);
		         }
		     }
		);
		
	    progressDialog = new ProgressDialog(this); 
		progressDialog.setCancelable(false); 
		progressDialog.setIndeterminate(false);
		
		listView1 = (ListView) findViewById(R.id.listView1);
		
		int masterCompanyId = global.getCompanyId();
		// Resets the promotion company to the master company, so the request sends the same id as
		// companyID and iCompanyID until a card is picked.
		global.setCompanyIdPromotionSelected(masterCompanyId);
		
		ImageButton myCardsButton = (ImageButton) findViewById(R.id.myCardsButton);
		myCardsButton.setOnClickListener(new View.OnClickListener() {
		 	public void onClick(View v) {
		 		Intent intent = new Intent(PointUsing.this, PointUsingCards.class);
		 		// Request code 2 is the one onActivityResult handles to switch cards and reload.
		 		startActivityForResult(intent,2);
		 	}  
		 });
		
		ImageButton myBasketButton = (ImageButton) findViewById(R.id.myBasketButton);
		myBasketButton.setOnClickListener(new View.OnClickListener() {
		 	public void onClick(View v) {
		 		Intent intent = new Intent(PointUsing.this, PointUsingBasket.class);
		 		// onActivityResult has no branch for request code 3, so the basket screen's result
		 		// is ignored here.
		 		startActivityForResult(intent,3);
		 	}  
		 });
	}
	
	/**
	 * Falls back to the key itself, so a missing "t.PleaseWait" entry shows the literal key text.
	 */
	private String getFieldValue(String fieldName){
		String ret = fieldName;
		if( languageFields.get(fieldName) != null ){
			ret = languageFields.get(fieldName);
		}
		return ret;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		Animation shake = AnimationUtils.loadAnimation(this, R.anim.shake);
		ImageButton myBasketButton = (ImageButton) findViewById(R.id.myBasketButton);

		myBasketButton.startAnimation(shake);
		
		int basketSize = global.getPromotionBasketList().size();
		String basketSizeString = Integer.toString(basketSize); 
		
		// Pads single digits with a space on each side so the badge keeps a similar width: 3
		// becomes " 3 ", while 12 stays "12".
		if (basketSize < 10) { 
			basketSizeString = " " + Integer.toString(basketSize) + " ";
		}
		
		TextView textViewBasketBadge = (TextView) findViewById(R.id.textViewBasketBadge);
		textViewBasketBadge.setText(basketSizeString); 
		
		// The demo account is sent back to the first tab and to the login screen
		if(((Global)getApplicationContext()).getLoginEmail().equals("guest@demo.example")) {
			if( getCurrentTabInActivity() != 0  )
			{
		        // Runs for 1000 ms with ticks every 10 ms that do nothing, so the switch to tab 0
		        // happens about one second after the login screen is started.
		        CountDownTimer timer = new CountDownTimer(1000,10) {
		 		    public void onTick(long millisUntilFinished) {
		 		    }

		 		    public void onFinish() {
		 		    	changeTabInActivity(0);
		 		    }
		 		 }.start();
		
		 		 Intent intent = new Intent(this, LoginActivity2.class); 
		 		 startActivity(intent);
			}
		} else {
			// Regular accounts refetch promotions on every resume, which also refreshes the
			// balance after returning from the basket.
			new getPromotionsListXml(PointUsing.this).execute();
		}
		
		// Requires the activity to be hosted in a TabActivity whose layout contains
		// customNavLayout; the cast or the lookup fails otherwise.
		RelativeLayout customNavLayout = (RelativeLayout) ((TabActivity) getParent()).findViewById(R.id.customNavLayout);
    	customNavLayout.setVisibility(View.VISIBLE);
	}
	
	public void changeTabInActivity( int indexTabToSwitchTo ){
		// Requires the parent to be a MainMenuTab, as does getCurrentTabInActivity.
		MainMenuTab parentActivity = (MainMenuTab) this.getParent();
		parentActivity.changeTab( indexTabToSwitchTo );
	}
	
	public int getCurrentTabInActivity(){
		MainMenuTab parentActivity = (MainMenuTab) this.getParent();
		return parentActivity.getTab();
	}
	
	/**
	 * For each group, collects the promotions whose promGroupID equals the group's, in
	 * promotionList order. Groups with no matches are dropped. For example, the synthetic group
	 * "0" appears only if some promotion has promGroupID "0". The work is groups times promotions
	 * string comparisons.
	 */
	private void generatePromotionAndGroupList(){
		if( promotionAndGroupList.size() > 0 )
			promotionAndGroupList.clear();
		
		ArrayList<Map<String,String>> promotionList_aa;
		for(int i=0; i < promotionGroupList.size(); i++){
			promotionList_aa = new ArrayList<Map<String, String>>();
			for(int j=0; j < promotionList.size(); j++){
				if(promotionGroupList.get(i).get("promGroupID").equals(promotionList.get(j).get("promGroupID")) ){
					HashMap<String, String> promotionListData_aa;
					promotionListData_aa = new HashMap<String,String>();
					// Text values are wrapped in double quotes and numeric ones are not, so they
					// appear quoted in the toString text built below. promotionData has already
					// turned inner quotes into \".
					promotionListData_aa.put("promName", "\"" + promotionList.get(j).get("promName") + "\"");
					promotionListData_aa.put("promID", promotionList.get(j).get("promID"));
					promotionListData_aa.put("promTypeID", promotionList.get(j).get("promTypeID"));
					promotionListData_aa.put("point", promotionList.get(j).get("point"));
					promotionListData_aa.put("pointName", "\"" + promotionList.get(j).get("pointName") + "\"");	
					promotionListData_aa.put("promGroupID", promotionList.get(j).get("promGroupID"));
					promotionListData_aa.put("imageUrl", "\"" + promotionList.get(j).get("imageUrl") + "\"");
					promotionListData_aa.put("stockCount", promotionList.get(j).get("stockCount"));
					promotionListData_aa.put("typeName", "\"" + promotionList.get(j).get("typeName") + "\"");

					promotionList_aa.add(promotionListData_aa);
				}
			}
			HashMap<String, String> promotionGroupData_aa;
			promotionGroupData_aa = new HashMap<String,String>();
			promotionGroupData_aa.put("promGroupID", promotionGroupList.get(i).get("promGroupID"));
			promotionGroupData_aa.put("parentID", promotionGroupList.get(i).get("parentID"));
			promotionGroupData_aa.put("groupName", promotionGroupList.get(i).get("groupName"));
			promotionGroupData_aa.put("imageUrl", promotionGroupList.get(i).get("imageUrl"));
			// The nested list is stored as ArrayList.toString text, such as "[{promID=7,
			// promName=\"Tea\", ...}]", so the adapter receives this string rather than the maps.
			promotionGroupData_aa.put("promotionList", promotionList_aa.toString());	
			
			if( promotionList_aa.size() > 0 ){
				promotionAndGroupList.add(promotionGroupData_aa);
			}
		}
		
	}
	
	/**
	 * Posts to the UI thread, so it can be called from doInBackground.
	 */
	private void showToastMessageAsyncTask(final String message){
		runOnUiThread(new Runnable() {
	        public void run() {
	        	Toast.makeText(PointUsing.this, message, Toast.LENGTH_LONG).show();
	        }
	    });
	}
	
	/**
	 * Builds and shows the dialog on the UI thread, which is why doInBackground can call it
	 * directly.
	 */
	public void showAlert(final String message) {  
	    runOnUiThread(new Runnable() {
	        public void run() {
	        	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PointUsing.this);
	     		alertDialogBuilder.setTitle(getString(R.string.app_name));
	    			alertDialogBuilder.setMessage(message)
	    			.setCancelable(false)
	    			.setPositiveButton(getString(R.string.textOk),
	    			new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog,int id) {
	    					dialog.cancel();
	    				}
	    			});
	    			AlertDialog alertDialog = alertDialogBuilder.create();
	    			alertDialog.show();
	        }
	    });
	}
	
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		// Only the basket list gets a menu. Its single item is added with the title-only form of
		// add, which gives it item id 0, the id that onContextItemSelected checks.
		if (v.getId() == R.id.promotionBasketListView) {
			ListView lv = (ListView) v;
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		    menu.add(getString(R.string.textDelete));		
		}
	}

	/**
	 * Deletes the long-pressed basket row and copies the remaining rows into Global's basket. It
	 * then recomputes the total from scratch. For example, rows with point 100 and quantity 2 and
	 * with point 50 and quantity 1 give 250. Point and quantity must be integer strings, or
	 * Integer.valueOf throws.
	 */
	public boolean onContextItemSelected(MenuItem item) 
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo(); 
		int id = info.position; 
		if (item.getItemId() == 0) {
			promotionBasketList.remove(id);
			((Global)getApplicationContext()).getPromotionBasketList().clear();
			((Global)getApplicationContext()).setPromotionBasketList(promotionBasketList);
			promotionBasketAdapter.notifyDataSetChanged();
			Log.v("ID", item.toString()+Integer.toString(id));
		}
		
		int totalPoint = 0;
		for(int i=0; i<promotionBasketList.size(); i++){
			int itemPoint =Integer.valueOf(promotionBasketList.get(i).get("point"));
			int itemQuantity =Integer.valueOf(promotionBasketList.get(i).get("quantity"));
	
			totalPoint=totalPoint+(itemPoint*itemQuantity);
		}
		basketTotalPoints= totalPoint;
		
		return true;
	}
	
	/**
	 * Escapes double and single quotes in promName with a backslash. It builds a three-line "name"
	 * of promotion name, type name, and points with stock. The "dataType" marks the row as a
	 * promotion.
	 */
	private HashMap<String,String> promotionData(String promName, String promID, String promTypeID, String point, String pointName, String promGroupID, String promImageURL, String stockCount, String typeName){
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("promName", promName.replace("\"", "\\\"").replace("'", "\\\'")); 
		item.put("promID", promID);
		item.put("promTypeID", promTypeID);
		item.put("point", point); 
		item.put("pointName", pointName);
		item.put("promGroupID", promGroupID);
		item.put("imageUrl", promImageURL);
		item.put("stockCount", stockCount);
		item.put("typeName", typeName);
		item.put("name", promName.replace("\"", "\\\"").replace("'", "\\\'")+"\n"+typeName+
				"\n"+getString(R.string.textPoints)+" "+point+
				", "+getString(R.string.textStock)+" "+stockCount);
		item.put("dataType", "promotion");
	
		return item;
	}
	
	/**
	 * The detail line shows quantity, point and their product, so quantity "3" and point "50" give
	 * a total of 150. Either value being non-numeric throws NumberFormatException.
	 */
	private HashMap<String,String> promotionBasketData(String promName, String promID, String promTypeID, String point, String pointName, String promGroupID, String promImageURL, String stockCount, String typeName, String quantity){
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("promName", promName.replace("\"", "\\\"").replace("'", "\\\'"));
		item.put("promID", promID);
		item.put("promTypeID", promTypeID);
		item.put("point", point); 
		item.put("pointName", pointName);
		item.put("promGroupID", promGroupID);
		item.put("imageUrl", promImageURL);
		item.put("stockCount", stockCount);
		item.put("typeName", typeName);
		item.put("quantity", quantity);
		item.put("name", promName.replace("\"", "\\\"").replace("'", "\\\'"));
		// Integer multiplication, so a very large quantity times point overflows int silently.
		int totalPointCalculate = Integer.valueOf(quantity)*Integer.valueOf(point);
		item.put("detail", getString(R.string.textQuantity)+" : "+quantity+", "+
				getText(R.string.textPoints)+" : "+point+", "+
				getString(R.string.textTotalPoints)+" : "+totalPointCalculate);
	
		return item;
	}
	
	/**
	 * groupName is stored escaped, while "name" keeps the unescaped text for display.
	 */
	private HashMap<String,String> promotionGroupData(String promGroupID, String parentID, String groupName, String imageURL){
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("promGroupID", promGroupID);
		item.put("parentID", parentID);
		item.put("groupName", groupName.replace("\"", "\\\"").replace("'", "\\\'"));
		item.put("imageUrl", imageURL);
		item.put("name", groupName);
		item.put("dataType", "group");
	
		return item;
	}
	
	/**
	 * Builds a row that carries a local image key and the parent-group label instead of a remote
	 * image, marked with dataType "groupParent".
	 */
	private HashMap<String,String> promotionGroupParentData(String promGroupID, String parentID, String groupName, String imageURL){
		HashMap<String, String> item = new HashMap<String, String>();
		item.put("promGroupID", promGroupID);
		item.put("parentID", parentID);
		item.put("groupName", groupName.replace("\"", "\\\"").replace("'", "\\\'"));
		item.put("imageLocal", "categoryBackButton");
		item.put("name", getString(R.string.textParentGroup));
		item.put("dataType", "groupParent");
	
		return item;
	}
	
	/**
	 * Its fields carry the parsed balance, company name, badge count and fault state from
	 * doInBackground to onPostExecute. Each run needs a new instance, since an AsyncTask executes
	 * only once.
	 */
	class getPromotionsListXml extends AsyncTask<Object, Void, String> {
		String badgeCount = "0";
		String pointNameB;
		String pointB;
		String companyNameB;
		boolean faultStatus = false;
		String faultMessage;
		Context context;
		
		getPromotionsListXml(Context context) {
            this.context = context;
        }

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// After finish() the task is cancelled, so the dialog and the request that follow
			// do not run.
			if( ((Global)getApplicationContext()).appGoHome() ){ 
				Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
				logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(logoutIntent); 
				finish(); 
				cancel(true);
				return;
			}
			
			// Shown before clearing, so an overlapping refresh does not stack a second dialog,
			// because progressDialogShow checks isShowing.
			progressDialogShow();
			
			// The lists are cleared on the UI thread before the background refill.
			// promotionAndGroupList is emptied only when it is regenerated on the UI thread.
			promotionList.clear();
			promotionGroupList.clear();
			promotionListParent.clear();
			promotionListSelected.clear();
		}
	
		@Override
		protected String doInBackground(Object... arg0) {
			String serviceUrl=global.getServiceUrl();
			String userId=global.getLoginId();
			String applicationId=global.getApplicationId();
			String token=global.getLoginToken();
			String version=global.getVersion();
			global.getCompanyIdA();
			global.getCompanyIdB();
			Integer companyIdM=global.getCompanyId();

			String soapMethodName="GetOnremoPromotions";
			String soapNameSpace = "http://tempuri.org/";
			String soapAction = soapNameSpace + soapMethodName;
			String s=serviceUrl+ "?op="+soapMethodName;
			
			String languageCode = ((Global)getApplicationContext()).getLanguageCode();
			
			Calendar cal = Calendar.getInstance();	
			Date currentLocalTime = cal.getTime();
			// Local time with milliseconds. Locale.US keeps the digits ASCII whatever the device
			// locale.
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);
			
			// companyID carries the card or company chosen for promotions, and iCompanyID carries
			// the master company.
			Integer companyIdA1=global.getCompanyIdPromotionSelected();
			
			String XMLRequest ="<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"+
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" " +
					"xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"+
					"  <soap:Body>\n"+
					"    <GetOnremoPromotions xmlns=\"http://tempuri.org/\">\n"+
					"      <request>\n"+
					"        <appID>"+applicationId+"</appID>\n"+
					"        <userID>"+userId+"</userID>\n"+
					"        <token>"+token+"</token>\n"+
					"        <version>"+version+"</version>\n"+
					"        <langCode>"+languageCode+"</langCode>\n"+
					"        <companyID>"+companyIdA1+"</companyID>\n"+
					"        <iCompanyID>"+companyIdM+"</iCompanyID>\n"+
					"        <tranDateTime>"+currentDateTime+"</tranDateTime>\n"+
					"      </request>\n"+
					"    </GetOnremoPromotions>\n"+
					"  </soap:Body>\n"+
					"</soap:Envelope>";
			
			Soap soap=new Soap();
			String res=soap.GetSoap(serviceUrl, soapAction, XMLRequest);
			XmlParser xmlParser=new XmlParser();
			Log.v("Res",String.valueOf(res));
			// A literal "Null" string from Soap is treated the same as no response.
			if (res != null && !res.equals("Null")){
				Document xmlDocument= xmlParser.getDomElement(res);
				// A parsed reply counts as valid only if it has a faultstring, or both messageID
				// and message. Otherwise the alert is shown, and returning still runs
				// onPostExecute with faultStatus false, which binds the already-emptied lists.
				if (xmlDocument==null || (xmlDocument.getElementsByTagName("faultstring").item(0)==null
						&& (xmlDocument.getElementsByTagName("messageID").item(0)==null || xmlDocument.getElementsByTagName("message").item(0)==null))){
					showAlert( getString( R.string.textErrorServiceDown ) );
					return "Ok";
				}
				
				NodeList faultstring = xmlDocument.getElementsByTagName("faultstring"); 
				if (faultstring.item(0)==null){
					
					DecimalFormatSymbols dfSymbols=DecimalFormatSymbols.getInstance();
					dfSymbols.setGroupingSeparator('.');
					DecimalFormat formatter=new DecimalFormat("###,###,###,###,###.##",dfSymbols);

					NodeList messageID_ = xmlDocument.getElementsByTagName("messageID"); 
					String messageID = messageID_.item(0).getTextContent();
					NodeList message_ = xmlDocument.getElementsByTagName("message"); 
					String message = message_.item(0).getTextContent();

					NodeList pointNameB_ = xmlDocument.getElementsByTagName("pointName"); 
					// getElementsByTagName matches tags at any depth, including those inside each
					// IPromotions element, so the last pointName in document order is taken.
					pointNameB= pointNameB_.item(pointNameB_.getLength()-1).getTextContent();
					
					NodeList pointB_ = xmlDocument.getElementsByTagName("point"); 
					// The same last-in-document-order rule applies to "point", and this value
					// becomes the displayed balance.
					pointB = pointB_.item(pointB_.getLength()-1).getTextContent();
					
					NodeList _badgeCount = xmlDocument.getElementsByTagName("badgeCount"); 
					badgeCount = _badgeCount.item(0).getTextContent();
					
					NodeList companyNameB_ = xmlDocument.getElementsByTagName("companyName"); 
					companyNameB = companyNameB_.item(0).getTextContent();
					
					// A messageID of "0" means success. Any other value shows the server's message
					// and leaves the lists empty.
					if (messageID.equals("0")){
						promotionList.clear();
						promotionGroupList.clear();
						
						NodeList IPromotions = xmlDocument.getElementsByTagName("IPromotions");
						for (int k=0; k<IPromotions.getLength(); k++) { 
							Element IPromotionsElement = (Element) IPromotions.item(k); 
							String promNameA = xmlParser.getValue(IPromotionsElement,"promName");
							String promIDA = xmlParser.getValue(IPromotionsElement,"promID");
							String promTypeIDA = xmlParser.getValue(IPromotionsElement,"promTypeID");
							String pointA = xmlParser.getValue(IPromotionsElement,"point");
							String pointNameA = xmlParser.getValue(IPromotionsElement,"pointName");
							String promGroupIDA = xmlParser.getValue(IPromotionsElement,"promGroupID");	
							String promImageURLA = xmlParser.getValue(IPromotionsElement,"promImageURL");	
							String stockCountA = xmlParser.getValue(IPromotionsElement,"stockCount");
							String typeNameA = xmlParser.getValue(IPromotionsElement,"typeName");

          					// Every promotion gets the response-wide pointNameB rather than its
          					// own pointNameA.
          					promotionList.add(promotionData(promNameA, promIDA, promTypeIDA, pointA, pointNameB, promGroupIDA, promImageURLA, stockCountA, typeNameA));
		            	}
						
						NodeList IPromotionGroups = xmlDocument.getElementsByTagName("IPromotionGroups");
						for (int l=0; l<IPromotionGroups.getLength(); l++) { 
							Element IPromotionGroupsElement = (Element) IPromotionGroups.item(l); 
							String promGroupIDA = xmlParser.getValue(IPromotionGroupsElement,"promGroupID");
							String parentIDA = xmlParser.getValue(IPromotionGroupsElement,"parentID");
							String groupNameA = xmlParser.getValue(IPromotionGroupsElement,"groupName");
							String imageURLA = xmlParser.getValue(IPromotionGroupsElement,"imageURL");

          					promotionGroupList.add(promotionGroupData(promGroupIDA, parentIDA, groupNameA, imageURLA));
		            	}
						// Adds a catch-all group with id "0" and no image, so promotions that have
						// promGroupID "0" still get listed.
						promotionGroupList.add(promotionGroupData("0", "0", "Genel", null));
					}else{
						showAlert(message);
					}
					
				}else {
					// faultStatus is set only for a SOAP fault. It makes onPostExecute show the fault
					// and finish the activity once it is confirmed, instead of filling the list.
					faultStatus=true;
					String soapFlatStringNode = xmlDocument.getElementsByTagName("faultstring").item(0).getTextContent();
					faultMessage = "Soap Error : "+soapFlatStringNode;
				}
			}else{
				showAlert( getString( R.string.textErrorServiceDown ) );
			}
			
			return "Ok";
		}
	
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Stops the swipe spinner on every outcome, including service-down and fault.
			swipeRefreshLayout.setRefreshing(false);
			
			if( !faultStatus )
			{
				TextView pointTextView = (TextView) findViewById(R.id.pointTextView);
				TextView textViewSelectedCardName = (TextView) findViewById(R.id.textViewSelectedCardName); 
				TextView myCardsButtonBadge = (TextView) findViewById(R.id.myCardsButtonBadge); 
				
				 // pointB stays null when nothing was parsed, such as when the service is down, so
				 // the previous balance text is kept. "1250" parses to 1250.0.
				 if( pointB != null ){
				 onremoPoints = Double.valueOf(pointB);
				 global.setPromotionOnremoPoint(Double.valueOf(pointB));
				pointTextView.setText(pointB + " " + pointNameB);
				 }
				textViewSelectedCardName.setText(companyNameB);
				myCardsButtonBadge.setText(" "+badgeCount+" "); 
				
				// Runs on the UI thread after the background fill, so the adapter never sees a
				// half-built list.
				generatePromotionAndGroupList();
				String[] from = {"groupName"};
				int[] to = {R.id.text1};
				SimpleAdapterPointUsing1 simpleAdapter = new SimpleAdapterPointUsing1(PointUsing.this, 
				promotionAndGroupList, R.layout.listview_main_product_vertical, from, to);
				listView1.setAdapter(simpleAdapter);
			}else{
				global.showAlertDialog(PointUsing.this, faultMessage, true);
			}
			// Dismissed in both branches. The fault dialog stays because it is separate from the
			// progress dialog.
			progressDialogDismiss();
		}
	}
	
	private void progressDialogShow(){
		runOnUiThread(new Runnable() {
	        public void run() {
	    		if( !progressDialog.isShowing() ){
	    			progressDialog.setMessage(getFieldValue("t.PleaseWait")); 
	    			progressDialog.show();  
	    		}
	        }
	    });
	}
	
	private void progressDialogDismiss(){
		runOnUiThread(new Runnable() {
	        public void run() {
	        	// dismiss throws if the activity's window is already gone, for example after
	        	// finish; the exception is logged rather than crashing.
	        	if( progressDialog != null )
	        		if( progressDialog.isShowing() ){
	        			try{
	        				progressDialog.dismiss();
	        			}catch(RuntimeException re){
	        				Log.v("PD_EX",re.getMessage().toString());
	        			}
	        		}
	        }
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Clears the basket in the local list, in Global and in the adapter, then starts a reload
		// before finishing this activity.
		if(requestCode==1){
			if (resultCode == Activity.RESULT_OK){
				basketTotalPoints=0;
				promotionBasketList.clear();
				((Global)getApplicationContext()).getPromotionBasketList().clear();
				promotionBasketAdapter.notifyDataSetChanged();
				new getPromotionsListXml(PointUsing.this).execute();
				TextView textViewSelectedCardName = (TextView) findViewById(R.id.textViewSelectedCardName); 
				String globalSelectedCompanyName =((Global)getApplicationContext()).getCompanyNamePromotionSelected();
				textViewSelectedCardName.setText(globalSelectedCompanyName); 

				finish();
			}}
		else if (requestCode==2) {
			// Result from the cards screen: a card change invalidates the basket, so it is emptied
			// before the new company's promotions load.
			if (resultCode == Activity.RESULT_OK){
				basketTotalPoints=0;
				promotionBasketList.clear();
				((Global)getApplicationContext()).getPromotionBasketList().clear();
				TextView textViewSelectedCardName = (TextView) findViewById(R.id.textViewSelectedCardName); 
				String globalSelectedCompanyName =((Global)getApplicationContext()).getCompanyNamePromotionSelected();
				// Shows the chosen company at once from Global; the task's onPostExecute later
				// overwrites it with the companyName returned by the service.
				textViewSelectedCardName.setText(globalSelectedCompanyName); 
				new getPromotionsListXml(PointUsing.this).execute();
			}
			
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back presses go to the tab host, so it decides whether to leave the tabs.
		getParent().onBackPressed();
	}	
}

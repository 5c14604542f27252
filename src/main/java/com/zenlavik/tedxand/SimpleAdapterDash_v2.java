/*
 * Binds a list of feed entries, each a map of string fields, to list rows, picking a row layout
 * from feedTypeID and themeTypeID and filling it with text, Picasso-loaded images or video
 * thumbnails, horizontal product strips, and like, comment, share, rate and quick-menu controls.
 * getView parses the item's JSON string fields (feedImageJson, feedProductsJson, rateDataJson,
 * menuData) on every bind and attaches click listeners that either start another activity through
 * an Intent or run one of the inner AsyncTasks. Each task builds a SOAP envelope from session
 * values held by the Global application object, calls the service off the UI thread and reports
 * back in onPostExecute. The item maps themselves act as shared state: taps and finished tasks
 * write actionTypeID, totalLike, rateDataJson and menuData back into the live map, so a recycled
 * row bound again later shows the updated values. Text labels come from languageFields, which
 * getView reloads before any getFieldValue call.
 */
package com.zenlavik.tedxand;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlavik.scenariowizard.RoundedTransform;
import com.zenlavik.scenariowizard.ScenarioWizardTabs;
import com.zenlavik.tedxand.Customs.HorizontalScrollView_v1;
import com.zenlavik.tedxand.FeedDetail.FeedDetail;
import com.zenlavik.tedxand.FeedDetail.FeedDetailLikes;
import com.zenlavik.tedxand.FeedDetail.FeedDetailVideo;
import com.zenlavik.tedxand.OrderConfirm.OrderConfirm;
import com.zenlavik.tedxand.mainMenuTab.MainMenuProductDetail;
import com.squareup.picasso.Picasso;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ViewManager;
import android.view.animation.AnimationUtils;
import android.widget.SimpleAdapter;
import android.widget.Toast;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Extends BaseAdapter directly, so this class supplies getCount, getItem, getItemId and getView
 * itself and keeps no copy of the rows: every method reads and writes the caller's ArrayList and
 * the maps inside it.
 */
public class SimpleAdapterDash_v2 extends BaseAdapter {

    /**
     * Static, so all instances share one inflater. Each constructor call replaces it with one
     * obtained from that instance's activity, and getView inflates with whichever inflater was
     * stored last.
     */
    private static LayoutInflater layoutInflater = null;
	
    /**
     * Host activity, used as the Context for every Intent, AlertDialog, PopupMenu and AsyncTask
     * this adapter starts, and as the source of resources such as colours.
     */
    private Activity activity;

	/**
	 * Backing rows owned by the caller and held by reference. The delete action removes from this
	 * list directly, and like, rate and menu code writes new values into the maps inside it.
	 */
	private ArrayList<Map<String, String>> data;
    
    /**
     * The application object cast to Global; it supplies session values for the SOAP requests,
     * translated labels, company information, price formatting and the scenario-wizard state
     * written before the wizard opens.
     */
    Global globalA;

	/**
	 * When true, the profile images in the shared branch get click listeners; when false they are
	 * left without one.
	 */
	private Boolean openProfile;

    /**
     * Stores the given references without copying them. activityA must not be null, because the
     * inflater and Global are both fetched from it here, and the application context must be a
     * Global instance or the cast throws ClassCastException.
     */
    public SimpleAdapterDash_v2(
		Activity activityA,
		ArrayList<Map<String, String>> dataA,
		Boolean openProfileA) 
	{
		// The activity reference is held for the adapter's lifetime and is also handed to every
		// task started from a row.
		activity = activityA;
		data = dataA;
		openProfile = openProfileA;
        // Overwrites the shared static inflater so rows are inflated with this activity's context.
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        globalA = (Global) activity.getApplicationContext();
    } 

    /**
     * Counts the caller's list live, so rows the caller adds or removes count once
     * notifyDataSetChanged runs.
     */
    public int getCount() { return data.size(); }

    @Override
    public Map<String, String> getItem(int position) { return data.get(position); }

    /**
     * The position doubles as the ID, so an ID belongs to a slot rather than to a feed entry and
     * changes when rows are inserted or removed.
     */
    public long getItemId(int position) { return position; }

    /**
     * One view type per layout that getView inflates: theme_7 to theme_10 for feed types 2 and 4,
     * theme_11 for every other row, so a recycled row always has the layout of its new item.
     */
    @Override
    public int getViewTypeCount() { return 5; }

    /**
     * Worked cases: feedTypeID 2 with themeTypeID 9 gives 9 - 6 = 3; feedTypeID 4 with theme 12
     * gives 0; feedTypeID 1 with theme 7 gives 0. Both keys must hold integer strings, or
     * Integer.valueOf throws NumberFormatException. Results stay from 0 to 4, inside the count
     * above.
     */
    @Override
    public int getItemViewType(int position) {
        int feedTypeID = Integer.valueOf(getItem(position).get("feedTypeID"));
        int themeTypeID = Integer.valueOf(getItem(position).get("themeTypeID"));
        return (feedTypeID == 2 || feedTypeID == 4) && themeTypeID >= 7 && themeTypeID <= 10 ? themeTypeID - 6 : 0;
    }

	/**
	 * Label map for language group 4. getView reloads it at the start of every bind, and
	 * getFieldValue reads it, so getFieldValue relies on at least one bind having run.
	 */
	HashMap<String, String> languageFields;

    /**
     * Binds one row in stages: read the IDs, inflate when there is no convertView, toggle the
     * top-level sections by feed type, then fill either the feed-type-1 section (themes 1 and 2)
     * or the shared branch used by every other feed type. A recycled view keeps its old visibility
     * and listeners, so each branch resets or replaces what it uses. Listeners capture final
     * locals of this bind, so each one acts on the item it was bound with.
     */
    public View getView(final int position, View convertView, ViewGroup parent) 
    {
        // vi starts as the recycled view and is only replaced when a new layout is inflated below.
        View vi=convertView;
        
        // The live map from data; every item.put below changes the caller's row and survives
        // recycling.
        final Map<String, String> item = getItem(position);
        
        // feedID, feedTypeID and themeTypeID are required: a missing key gives null and
        // Integer.valueOf throws. The optional IDs that follow default to 0 when their key is
        // absent, and 0 is what the detail and wizard Intents then receive.
        final Integer feedID_G = Integer.valueOf(item.get("feedID"));
        final Integer feedTypeID_G = Integer.valueOf(item.get("feedTypeID"));
		Integer themeTypeID_G = Integer.valueOf(item.get("themeTypeID"));
        final Integer actionID_G = item.get("actionID") !=null ? Integer.valueOf(item.get("actionID")) : 0;
 		final Integer modelActionTypeID_G = item.get("modelActionTypeID") !=null ? Integer.valueOf(item.get("modelActionTypeID")) : 0;
 		// fabuID and userActionTypeID are not final, but they are never reassigned, so the
 		// listeners below can still capture them.
 		Integer fabuID_G = item.get("fabuID") !=null ? Integer.valueOf(item.get("fabuID")) : 0;
 		Integer userActionTypeID_G = item.get("userActionTypeID") !=null ? Integer.valueOf(item.get("userActionTypeID")) : 0;

        // Reloaded on every bind so labels follow whatever language Global currently holds.
        languageFields = globalA.getLanguageValues(4);
        
        // Layouts are inflated only when there is no convertView. A recycled view has the same
        // view type, so it was built on the same layout. Feed type 1 always gets theme_11.
        // Types 2 and 4 get theme_7 to theme_10 for themes 7 to 10 and theme_11 for any other
        // theme. All other types get theme_11.
        if(convertView == null){
            if(feedTypeID_G == 1){
                 switch (themeTypeID_G) {
                     // All three cases inflate the same theme_11 layout, so every feed-type-1 row
                     // uses that layout whatever its theme.
                     case 1 : vi = layoutInflater.inflate(R.layout.listview_main_menu_theme_11, parent, false); break;
                     case 2 : vi = layoutInflater.inflate(R.layout.listview_main_menu_theme_11, parent, false); break;
                     default : vi = layoutInflater.inflate(R.layout.listview_main_menu_theme_11, parent, false); break;
                 }
            }else{
                // Feed types 2 and 4 share one layout choice; the theme picks among theme_7 to
                // theme_10, and themes 11 to 14 and any other value fall to theme_11.
                if (feedTypeID_G == 2 || feedTypeID_G == 4) {
                    switch (themeTypeID_G) {
                        case 7 : vi = layoutInflater.inflate(R.layout.listview_main_menu_theme_7, parent, false); break;
                        case 8: vi = layoutInflater.inflate(R.layout.listview_main_menu_theme_8, parent, false); break;
                        case 9: vi = layoutInflater.inflate(R.layout.listview_main_menu_theme_9, parent, false); break;
                        case 10: vi = layoutInflater.inflate(R.layout.listview_main_menu_theme_10, parent, false); break;
                        case 11: vi = layoutInflater.inflate(R.layout.listview_main_menu_theme_11, parent, false); break;
                        case 12: vi = layoutInflater.inflate(R.layout.listview_main_menu_theme_11, parent, false); break;
                        case 13: vi = layoutInflater.inflate(R.layout.listview_main_menu_theme_11, parent, false); break;
                        case 14: vi = layoutInflater.inflate(R.layout.listview_main_menu_theme_11, parent, false); break;
                        default: vi = layoutInflater.inflate(R.layout.listview_main_menu_theme_11, parent, false); break;
                    }
                }else{
                    // Any feed type other than 1, 2 and 4 always inflates theme_11.
                    switch (themeTypeID_G) {
                        default: vi = layoutInflater.inflate(R.layout.listview_main_menu_theme_11, parent, false); break;
                    }
                }
            }
        }

		// Each section lookup can return null in a layout lacking that view, so every use below
		// checks for null first.
		LinearLayout linearLayoutSpeedMenu = (LinearLayout) vi.findViewById(R.id.linearLayoutSpeedMenu);

		LinearLayout linearLayoutFeed = (LinearLayout) vi.findViewById(R.id.linearLayoutFeed);
        
        FrameLayout frameLayout_ft_1 = (FrameLayout) vi.findViewById(R.id.frameLayout_ft_1);
        FrameLayout frameLayout_ft_2 = (FrameLayout) vi.findViewById(R.id.frameLayout_ft_2);
        
        Log.v("Feed ", position + " :: " + feedTypeID_G + " : " + themeTypeID_G);
        
        // Feed type 1 shows one of the two frames by theme and hides the feed and quick-menu
        // sections; themes other than 1 and 2 leave both frames as the layout or an earlier bind
        // left them. Type 2 shows only linearLayoutFeed and type 4 only linearLayoutSpeedMenu. Any
        // other type changes none of the four sections here.
        if(feedTypeID_G == 1 ){
            if(themeTypeID_G == 1 ){
                if (frameLayout_ft_1!=null) {frameLayout_ft_1.setVisibility(View.VISIBLE);}
                if (frameLayout_ft_2!=null) {frameLayout_ft_2.setVisibility(View.GONE);}
            }else if(themeTypeID_G == 2){
                if (frameLayout_ft_1!=null) {frameLayout_ft_1.setVisibility(View.GONE);}
                if (frameLayout_ft_2!=null) {frameLayout_ft_2.setVisibility(View.VISIBLE);}
            }

			if (linearLayoutFeed!=null) {linearLayoutFeed.setVisibility(View.GONE);}

			if (linearLayoutSpeedMenu!=null) {linearLayoutSpeedMenu.setVisibility(View.GONE);}
        }else if(feedTypeID_G == 2) {
			if (frameLayout_ft_1!=null) {frameLayout_ft_1.setVisibility(View.GONE);}
			if (frameLayout_ft_2!=null) {frameLayout_ft_2.setVisibility(View.GONE);}

			if (linearLayoutFeed!=null) {linearLayoutFeed.setVisibility(View.VISIBLE);}

			if (linearLayoutSpeedMenu!=null) {linearLayoutSpeedMenu.setVisibility(View.GONE);}
		}else if(feedTypeID_G == 4) {
			if (frameLayout_ft_1!=null) {frameLayout_ft_1.setVisibility(View.GONE);}
			if (frameLayout_ft_2!=null) {frameLayout_ft_2.setVisibility(View.GONE);}

			if (linearLayoutFeed!=null) {linearLayoutFeed.setVisibility(View.GONE);}

			if (linearLayoutSpeedMenu!=null) {linearLayoutSpeedMenu.setVisibility(View.VISIBLE);}
		}
        
        // Feed type 1 is filled in this branch; every other feed type goes to the shared branch
        // further down.
        if(feedTypeID_G == 1 ){

			// Feed type 1, theme 1
            if(themeTypeID_G == 1 ){
	       		
	       		// The theme-1 views are used without null checks, so the inflated layout must
	       		// contain every one of them.
	       		TextView text_1_1 = (TextView) vi.findViewById(R.id.text_1_1);
	       		TextView text_1_2 = (TextView) vi.findViewById(R.id.text_1_2);
	       		TextView text_1_3 = (TextView) vi.findViewById(R.id.text_1_3);
	       		TextView text_1_4 = (TextView) vi.findViewById(R.id.text_1_4);
	       		TextView text_1_5 = (TextView) vi.findViewById(R.id.text_1_5);
                TextView text_1_6 = (TextView) vi.findViewById(R.id.text_1_6);
	       		
	       		ImageView image_1_1 = (ImageView) vi.findViewById(R.id.image_1_1);
	       		ImageView image_1_2 = (ImageView) vi.findViewById(R.id.image_1_2);
	       		ImageView image_1_3 = (ImageView) vi.findViewById(R.id.image_1_3);
                ImageView image_1_4 = (ImageView) vi.findViewById(R.id.image_1_4);

                FrameLayout frame1 = (FrameLayout) vi.findViewById(R.id.frame1);

                LinearLayout linear_1_1 = (LinearLayout) vi.findViewById(R.id.linear_1_1);
                LinearLayout linear_1_2 = (LinearLayout) vi.findViewById(R.id.linear_1_2);

                // Fixed labels come from the language map and fall back to the key text itself
                // when no translation exists.
                text_1_5.setText(getFieldValue("b.Location"));
                text_1_6.setText(getFieldValue("b.Like"));

	       		String title = item.get("name");
                // details is optional; a missing key becomes an empty subtitle instead of the text
                // null.
                String subTitle = item.get("details") != null ? item.get("details") : "";

				// Read once here to set the initial like state; the equals call further down needs
				// the key to be present.
				final String actionTypeID = item.get("actionTypeID");

	       		text_1_1.setText(title);
	       		text_1_2.setText(subTitle);

                // A separate imageUrl picture is shown only when the key exists and is non-empty;
                // both other cases set it GONE, so a recycled row never keeps a previous item's
                // picture visible.
                if(item.get("imageUrl") != null){
                    if (!item.get("imageUrl").equals("")) {
                        image_1_2.setVisibility(View.VISIBLE);
                        Picasso.with(vi.getContext()).load(item.get("imageUrl")).placeholder(R.drawable.icon_dash_image_def).into(image_1_2);
                    }else{
                        image_1_2.setVisibility(View.GONE);
                    }
                }else{
                    image_1_2.setVisibility(View.GONE);
                }

                try {
                    // Only the first entry of feedImageJson is used. width and height are read as
                    // strings and parsed into integers; a missing key throws JSONException, which
                    // skips the picture and keeps the rest of the bind going.
                    JSONArray feedImageJson = new JSONArray(item.get("feedImageJson").toString());
                    if (feedImageJson.length() > 0) {
                        JSONObject feedImage = feedImageJson.getJSONObject(0);

                        String imageURL = feedImage.getString("imageURL");
                        Integer imWidth = Integer.valueOf(feedImage.getString("width"));
                        Integer imHeight = Integer.valueOf(feedImage.getString("height"));

                        // Both checks must pass before loading: a JSON null or an empty URL leaves
                        // image_1_1 as it was.
                        if (!feedImage.isNull("imageURL")) {
                            if (!imageURL.equals("")) {
                                // Density is rounded to a whole multiplier: 2.625 becomes 3 and
                                // 1.5 becomes 2. The 200 dp reserve and the corner radius below
                                // use this rounded value.
                                int density = Math.round(vi.getResources().getDisplayMetrics().density);
                                int screenHeight = vi.getResources().getDisplayMetrics().heightPixels;
                                int screenWidth = vi.getResources().getDisplayMetrics().widthPixels;
                                // Height available for a portrait picture: screen height minus 200
                                // rounded dp. Example: 1920 px high at density 3 gives 1920 - 600
                                // = 1320.
                                int maxHeightCalc = Math.round(screenHeight - (200 * density));

                                // Portrait images get the computed height and are centre-cropped.
                                // Square and landscape images keep their own pixel size and are
                                // fitted with centerInside. Either is shrunk to 90% of the screen
                                // width when wider.
                                if (imHeight > imWidth) {
                                    // Portrait pictures take the full available height, and their
                                    // width follows from the integer ratio of height to width.
                                    // Example: a 600x1200 picture has ratio 1200 / 600 = 2, so
                                    // with a height of 1320 the width is 660. The ratio is integer
                                    // division, so a 600x900 picture gives 1 and a box as wide as
                                    // it is high; centerCrop then fills that box.
                                    Integer iHeight = (Integer) maxHeightCalc;
                                    Integer iWidth = iHeight / (imHeight / imWidth);
                                    // Caps the width at 90% of the screen, scaling both sides by
                                    // one factor. Example: 1200x1320 on a 1080 px wide screen: the
                                    // limit is 972, the factor 0.81, so the box becomes 972x1069.
                                    if (iWidth > screenWidth * 0.9) {
                                        float newWidthRatio = (float) (screenWidth * 0.9) / iWidth;
                                        iHeight = (int) (iHeight * newWidthRatio);
                                        iWidth = (int) (iWidth * newWidthRatio);
                                    }
                                    // RoundedTransform gets 5 rounded dp as its first argument;
                                    // resize followed by centerCrop fills the exact box and trims
                                    // whatever overflows it.
                                    Picasso.with(vi.getContext()).load(imageURL).transform(new RoundedTransform(5*density,0)).placeholder(R.drawable.icon_dash_image_def).resize(iWidth, iHeight).centerCrop().into(image_1_1);
                                }else{
                                    // Square and landscape pictures start from their own pixel
                                    // size and get the same 90% width cap; centerInside then fits
                                    // the whole picture inside the box without cropping.
                                    int iWidth = imWidth;
                                    int iHeight = imHeight;
                                    if (iWidth > screenWidth * 0.9) {
                                        float newWidthRatio = (float) (screenWidth * 0.9) / iWidth;
                                        iHeight = (int) (iHeight * newWidthRatio);
                                        iWidth = (int) (iWidth * newWidthRatio);
                                    }
                                    Picasso.with(vi.getContext()).load(imageURL).transform(new RoundedTransform(5*density,0)).placeholder(R.drawable.icon_dash_image_def).resize(iWidth, iHeight).centerInside().into(image_1_1);
                                }

                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed or missing image entry only logs here; the row still binds, just
                    // without that picture.
                    Log.v("JSONException f:1,t:1 i", e.getMessage().toString());
                }

	       		try {
	       			// Only the first product is used in theme 1. An empty array makes
	       			// getJSONObject(0) throw JSONException, caught below, and then the button
	       			// texts and the frame1 listener keep whatever an earlier bind set.
	       			JSONArray feedProductJson = new JSONArray(item.get("feedProductsJson").toString());
	       				JSONObject feedProduct = feedProductJson.getJSONObject(0);

					String buttonTitle = feedProduct.getString("buttonText");
					String buttonDetail = feedProduct.getString("buttonDesc");

	       			text_1_3.setText(buttonTitle);
	       			text_1_4.setText(buttonDetail);

                    // Product fields are copied into finals so the click listener keeps this
                    // product's values after the row is recycled; getInt throws when a key is
                    // missing or not numeric, which skips setting the listener.
                    final Integer productID = feedProduct.getInt("productID");
                    final Integer oCompanyID = feedProduct.getInt("oCompanyID");
                    final Integer npID = feedProduct.getInt("npID");
                    final Integer processTypeID = feedProduct.getInt("processTypeID");
                    final Integer fieldID = feedProduct.getInt("fieldID");

                    final Integer tranID = feedProduct.getInt("tranID");
                    final String productName = feedProduct.getString("name");

                    // Total used for buy-now in this theme; it is always the discountedPrice
                    // field, whether or not the product has a discount.
                    final double finalDiscountedPriceA = feedProduct.getDouble("discountedPrice");

					frame1.setOnClickListener(new View.OnClickListener() {

						// Routes by processTypeID. For 11 and 12, a positive fieldID opens product
						// detail; otherwise 11 adds one unit to the server basket and 12 goes
						// straight to order confirmation for a single unit. For 13, wizard state
						// and parameters are stored in Global and the scenario wizard opens for
						// the product's tranID. Any other value does nothing.
						public void onClick(View v) {

                            if(processTypeID == 11 || processTypeID == 12){
                                if(fieldID > 0){
                                    // Product detail receives its IDs as strings but actionID and
                                    // modelActionTypeID as integers; the receiving activity must
                                    // read them with matching types.
                                    Intent productDetailIntent = new Intent(activity, MainMenuProductDetail.class);
                                    productDetailIntent.putExtra("productId", Integer.toString(productID));
                                    productDetailIntent.putExtra("oCompanyID", Integer.toString(oCompanyID));
                                    productDetailIntent.putExtra("npID", Integer.toString(npID));
                                    productDetailIntent.putExtra("actionID",actionID_G);
                                    productDetailIntent.putExtra("modelActionTypeID",modelActionTypeID_G);
                                    activity.startActivity(productDetailIntent);
                                } else {

                                    if(processTypeID == 11){

                                        // Order matters: setProductBasket reads index 0 as typeID,
                                        // 1 as stateCode, then productID, oCompanyID and npID.
                                        String[] parameter = {"3","1",Integer.toString(productID),Integer.toString(oCompanyID),Integer.toString(npID)};

                                        // Runs in the background; the basket badge is refreshed
                                        // once the task finishes, with no other feedback in this
                                        // row.
                                        new setProductBasket(activity, parameter).execute();

                                    } else if(processTypeID == 12){

                                        // Builds a one-product list with a fixed set of keys for
                                        // OrderConfirm; count and quantity are fixed at 1 and the
                                        // remaining cart fields are filled with empty strings or
                                        // zero.
                                        ArrayList< Map<String,String> > productBuyNowData = new ArrayList< Map<String,String> >();

                                        try {

                                            // A JSON failure while filling this map leaves
                                            // productBuyNowData empty, and OrderConfirm still
                                            // opens with that empty list.
                                            HashMap<String,String> product_i = new HashMap<String,String>();
                                            product_i.put("productID",              Integer.toString(feedProduct.getInt("productID")));
                                            product_i.put("name",                   feedProduct.getString("name"));
                                            product_i.put("barcode",                "");
                                            product_i.put("price",                  Double.toString(feedProduct.getDouble("price")));
                                            product_i.put("deliveryTime",           "0");
                                            product_i.put("deliveryFee",            "0");
                                            product_i.put("details",                "");
                                            product_i.put("stockCount",             "0");
                                            product_i.put("discount",               Integer.toString(feedProduct.getInt("discount")));
                                            product_i.put("point",                  Integer.toString(feedProduct.getInt("point")));
                                            product_i.put("discountedPrice",        Double.toString(feedProduct.getDouble("discountedPrice")));
                                            product_i.put("crCode",                 feedProduct.getString("crCode"));
                                            product_i.put("crUnicode",              "");
                                            product_i.put("disRate",                "0");
                                            product_i.put("status",                 "1");
                                            product_i.put("groupID",                "0");
                                            product_i.put("count",                  "1");
                                            product_i.put("quantity",               "1");
                                            product_i.put("cartProductID",          "0");
                                            productBuyNowData.add(product_i);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        // One empty list is passed for both the prepaid and the
                                        // promotion extras.
                                        ArrayList< Map<String,String> > eArray = new ArrayList< Map<String,String> >();

                                        ArrayList< Map<String,String> > company = new ArrayList< Map<String,String> >();
                                        HashMap<String,String> company_1 = new HashMap<String,String>();
                                        // The company entry describes the current company from
                                        // Global, with the product's price as its total.
                                        company_1.put("companyID", Integer.toString(globalA.getCompanyId()));
                                        company_1.put("companyName", globalA.getCompanyName());
                                        // Formats to two decimals with the default locale, then
                                        // swaps a comma for a dot. Example: 12.5 formats as 12.50,
                                        // or as 12,50 under a comma-decimal locale, and the
                                        // replace turns that into 12.50.
                                        company_1.put("total", String.format("%.2f", finalDiscountedPriceA).replace(",","."));
                                        company.add(company_1);

                                        Intent intentA = new Intent(activity, OrderConfirm.class);

                                        intentA.putExtra("product", productBuyNowData);

                                        intentA.putExtra("prepaid", eArray);
                                        intentA.putExtra("promotion", eArray);

                                        intentA.putExtra("company", company);

                                        intentA.putExtra("totalPayment",  String.format("%.2f", finalDiscountedPriceA).replace(",","."));

                                        intentA.putExtra("typeId",  9);

                                        activity.startActivity(intentA);
                                    }
                                }
                            }else if(processTypeID == 13){
                                // The wizard reads its starting state and parameters from Global,
                                // so these calls must come before startActivity. The state key is
                                // built from the product's tranID, so tranID 45 writes
                                // sw_tranID_45.
                                globalA.addSwStateData("sw_tranID_" + String.valueOf(tranID), "2");
                                globalA.addSWParameter(Integer.toString(feedID_G), "feedID", "137");
                                globalA.addSWParameter(Integer.toString(actionID_G), "actionID", "137");
                                globalA.addSWParameter(Integer.toString(modelActionTypeID_G), "modelActionTypeID", "137");
                                globalA.addSWParameter(Integer.toString(productID), "productID", "137");

                                Intent SW_tabs = new Intent(activity, ScenarioWizardTabs.class);
                                // tranID goes as an Integer extra while stateID goes as a String;
                                // the wizard must read each with the matching type.
                                SW_tabs.putExtra("tranID", tranID);
                                SW_tabs.putExtra("stateID", "2");
                                SW_tabs.putExtra("editID", actionID_G);
                                SW_tabs.putExtra("titleText", productName);
                                activity.startActivity(SW_tabs);
                            }
						}
					});
	       		} catch (JSONException JEX) {
	       			// Logs the raw feedProductsJson along with the error to show which input
	       			// failed to parse.
	       			Log.v("JSONException f:1,t:1 p", JEX.getMessage().toString() + " <:> " + item.get("feedProductsJson").toString());
	       		}
	  
                // The title and subtitle block opens the full feed detail with all six IDs, where
                // missing optional IDs are sent as 0.
                linear_1_1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent MyPromotionsDetailsIntent = new Intent(activity, FeedDetail.class);
                        MyPromotionsDetailsIntent.putExtra("feedID", feedID_G);
                        MyPromotionsDetailsIntent.putExtra("feedTypeID", feedTypeID_G);
                        MyPromotionsDetailsIntent.putExtra("fabuID", fabuID_G);
                        MyPromotionsDetailsIntent.putExtra("actionID", actionID_G);
                        MyPromotionsDetailsIntent.putExtra("modelActionTypeID", modelActionTypeID_G);
                        MyPromotionsDetailsIntent.putExtra("userActionTypeID", userActionTypeID_G);
                        activity.startActivity(MyPromotionsDetailsIntent);
                    }
                });

                // colorButton marks the liked state and colorDef the grey unliked state. The
                // block's alpha doubles as the state flag: 1 means liked, 0.9 means not liked.
                int colorButton = activity.getResources().getColor(R.color.buttonBackgroundColor);
                int colorDef = Color.parseColor("#BFBFBF");

                // An actionTypeID of "1" means the current user has already liked this feed.
                if(actionTypeID.equals("1")){
                    text_1_6.setTextColor(colorButton);
                    image_1_4.setColorFilter(colorButton);
                    linear_1_2.setAlpha(1);
                }else{
                    text_1_6.setTextColor(colorDef);
                    image_1_4.setColorFilter(colorDef);
                    linear_1_2.setAlpha((float) 0.9);
                }

                linear_1_2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Reads the liked state back from alpha rather than from item. Tapping at
                        // 0.9 likes and sends action type 2; tapping at 1 unlikes and sends 3.
                        // This theme shows no like count, so only colours change; it has no guest
                        // check either.
                        if(linear_1_2.getAlpha() < 1f) {
                            linear_1_2.setAlpha(1);
                            text_1_6.setTextColor(colorButton);
                            image_1_4.setColorFilter(colorButton);

                            // Writing into the live map keeps the state for the next bind after
                            // recycling.
                            item.put("actionTypeID", "1");

                            new UpdateLikes(activity,feedID_G,2,actionID_G,modelActionTypeID_G,userActionTypeID_G).execute();

                        } else {
                            linear_1_2.setAlpha((float) 0.9);
                            text_1_6.setTextColor(colorDef);
                            image_1_4.setColorFilter(colorDef);

                            item.put("actionTypeID", "0");

                            new UpdateLikes(activity,feedID_G,3,actionID_G,modelActionTypeID_G,userActionTypeID_G).execute();
                        }
                    }
                });
	       		
            }else if(themeTypeID_G == 2){

                // Theme 2 hides image3, the overflow-menu button that the shared branch shows.
                ImageView image3 = (ImageView) vi.findViewById(R.id.image3);
                if(image3!=null){image3.setVisibility(View.GONE);}

                // Unrounded density here, used later for the 110 dp product tile width.
                float density = vi.getResources().getDisplayMetrics().density;

                TextView text_t2_1 = (TextView) vi.findViewById(R.id.text_t2_1);
                TextView text_t2_2 = (TextView) vi.findViewById(R.id.text_t2_2);
                ImageView image_t2_1 = (ImageView) vi.findViewById(R.id.image_t2_1);

                // buttonText and details are set as they are; a missing key shows empty text
                // because TextView turns null into an empty string.
                String buttonText = item.get("buttonText");
                String details = item.get("details");

                text_t2_1.setText(buttonText);
                text_t2_2.setText(details);

                final ImageButton button_1_2_4 = (ImageButton) vi.findViewById(R.id.button_1_2_4);
                final TextView text_1_2_5 = (TextView) vi.findViewById(R.id.text_1_2_5);
                final TextView text_1_2_7 = (TextView) vi.findViewById(R.id.text_1_2_7);

                final LinearLayout lLayout_1_2_1 = (LinearLayout) vi.findViewById(R.id.lLayout_1_2_1);
                final ImageView lLayout_1_2_1_Image = (ImageView) vi.findViewById(R.id.lLayout_1_2_1_Image);
                final TextView lLayout_1_2_1_Text = (TextView) vi.findViewById(R.id.lLayout_1_2_1_Text);

                final LinearLayout lLayout_1_2_2 = (LinearLayout) vi.findViewById(R.id.lLayout_1_2_2);
                final ImageView lLayout_1_2_2_Image = (ImageView) vi.findViewById(R.id.lLayout_1_2_2_Image);
                final TextView lLayout_1_2_2_Text = (TextView) vi.findViewById(R.id.lLayout_1_2_2_Text);

                final LinearLayout lLayout_1_2_3 = (LinearLayout) vi.findViewById(R.id.lLayout_1_2_3);
                final ImageView lLayout_1_2_3_Image = (ImageView) vi.findViewById(R.id.lLayout_1_2_3_Image);
                final TextView lLayout_1_2_3_Text = (TextView) vi.findViewById(R.id.lLayout_1_2_3_Text);

                LinearLayout linearLayout_t2_2 = (LinearLayout) vi.findViewById(R.id.linearLayout_t2_2);

                final FrameLayout frameLayout_ft_2_Products = (FrameLayout) vi.findViewById(R.id.frameLayout_ft_2_Products);
                final HorizontalScrollView_v1 view_v =  (HorizontalScrollView_v1) vi.findViewById(R.id.scrollView_ft_2_Products);
                final LinearLayout linearLayout_ft_2_Products = (LinearLayout) vi.findViewById(R.id.linearLayout_ft_2_Products);

                final FrameLayout frameLayout_t2_1 = (FrameLayout) vi.findViewById(R.id.frameLayout_t2_1);
                final ImageView image_t2_1_1 = (ImageView) vi.findViewById(R.id.image_t2_1_1);

                try {
                    // Only the first media entry is shown. Its extension picks the widget: image
                    // extensions show image_t2_1 and hide the video frame, video extensions do the
                    // reverse, and any other extension leaves both as the layout or an earlier
                    // bind left them.
                    JSONArray feedImageJson = new JSONArray(item.get("feedImageJson").toString());
                    if (feedImageJson.length() > 0) {

                        JSONObject feedImage = feedImageJson.getJSONObject(0);
                        String imageURL = feedImage.getString("imageURL");
                        // FilenameUtils.getExtension returns the text after the last dot, and the
                        // equals checks below are case-sensitive, so JPG or MP4 match neither
                        // list.
                        String imageURLExt = FilenameUtils.getExtension(imageURL);

                        if (!feedImage.isNull("imageURL")) {
                            if (imageURLExt.equals("jpg") || imageURLExt.equals("jpeg") || imageURLExt.equals("png") || imageURLExt.equals("gif") ) {
                                frameLayout_t2_1.setVisibility(View.GONE);
                                image_t2_1.setVisibility(View.VISIBLE);
                                // The image widget is shown even for an empty URL, but nothing is
                                // loaded into it then.
                                if (!imageURL.equals("")) {
                                    Picasso.with(vi.getContext()).load(imageURL).placeholder(R.drawable.icon_dash_image_def).into(image_t2_1);
                                }
                            }else if (imageURLExt.equals("mp4") || imageURLExt.equals("mov") || imageURLExt.equals("mpg") || imageURLExt.equals("mpeg") || imageURLExt.equals("avi") ) {
                                image_t2_1.setVisibility(View.GONE);
                                frameLayout_t2_1.setVisibility(View.VISIBLE);
                                // The thumbnail is made non-clickable so taps reach
                                // frameLayout_t2_1, which opens the video.
                                image_t2_1_1.setClickable(false);

                                String imageThumbURL = feedImage.getString("imageThumbURL");

                                if (!imageThumbURL.equals("")) {
                                    Picasso.with(vi.getContext()).load(imageThumbURL).placeholder(R.drawable.icon_dash_image_def).into(image_t2_1_1);
                                }

                                // imageURL is captured from this bind, while totalLike and
                                // totalComment are read from item at tap time, so the player gets
                                // the latest counts after a like.
                                frameLayout_t2_1.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        Intent feedDetailVideo = new Intent(activity, FeedDetailVideo.class);
                                        feedDetailVideo.putExtra("videoURL", imageURL);
                                        feedDetailVideo.putExtra("totalLike", item.get("totalLike"));
                                        feedDetailVideo.putExtra("totalComment", item.get("totalComment"));
                                        feedDetailVideo.putExtra("title", item.get("name"));
                                        feedDetailVideo.putExtra("feedID", Integer.valueOf(item.get("feedID")));
                                        feedDetailVideo.putExtra("feedTypeID", Integer.valueOf(item.get("feedTypeID")));
                                        activity.startActivity(feedDetailVideo);
                                    }
                                });
                            }
                        }
                    }
                } catch (JSONException e) {
                    Log.v("JSONException f:1,t:1 i", e.getMessage().toString());
                }

                // Set on every theme-2 bind, even when the picture is hidden because the entry is
                // a video.
                image_t2_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent FeedDetailIntent = new Intent(activity, FeedDetail.class);
                        FeedDetailIntent.putExtra("feedID", feedID_G);
                        FeedDetailIntent.putExtra("feedTypeID", feedTypeID_G);
                        FeedDetailIntent.putExtra("fabuID", fabuID_G);
                        FeedDetailIntent.putExtra("actionID", actionID_G);
                        FeedDetailIntent.putExtra("modelActionTypeID", modelActionTypeID_G);
                        FeedDetailIntent.putExtra("userActionTypeID", userActionTypeID_G);
                        activity.startActivity(FeedDetailIntent);
                    }
                });

                // Number of product tiles, used by the snap logic to find where the strip ends.
                int scrollItemSize = 0;

                frameLayout_ft_2_Products.setVisibility(View.GONE);

                // The strip is emptied first because a recycled row still holds the previous
                // item's product tiles.
                if (frameLayout_ft_2_Products != null && linearLayout_ft_2_Products != null) {
                    if (linearLayout_ft_2_Products.getChildCount() > 0) {
                        linearLayout_ft_2_Products.removeAllViews();
                    }

                    try {
                        JSONArray feedProductJson = new JSONArray(item.get("feedProductsJson").toString());
                        if (feedProductJson.length() > 0) {
                            // Shown only for a non-empty array, having been hidden just above.
                            frameLayout_ft_2_Products.setVisibility(View.VISIBLE);
                        }
                        // Assigned before the loop, so a parse failure partway through still
                        // leaves the full JSON length here even though fewer tiles were added.
                        scrollItemSize = feedProductJson.length();
                        for (int i = 0; i < feedProductJson.length(); i++) {
                            final JSONObject feedProduct = feedProductJson.getJSONObject(i);

                            LayoutInflater inflater = LayoutInflater.from(activity);
                            // Inflated without a parent, so the root's layout_ attributes from the
                            // XML are dropped and the strip's LinearLayout applies its own
                            // defaults when the tile is added.
                            RelativeLayout feedItemProduct = (RelativeLayout) inflater.inflate(R.layout.feed_item_product, null, false);
                            feedItemProduct.getWidth();

                            ImageView imageViewImage = (ImageView) feedItemProduct.findViewById(R.id.imageViewImage);
                            TextView textViewName = (TextView) feedItemProduct.findViewById(R.id.textViewName);
                            TextView textViewPoint = (TextView) feedItemProduct.findViewById(R.id.textViewPoint);
                            Button buttonAddBasket = (Button) feedItemProduct.findViewById(R.id.buttonAddBasket);

                            TextView textViewPrice = (TextView) feedItemProduct.findViewById(R.id.textViewPrice);
                            RelativeLayout relativeLayoutPriceDiscounted = (RelativeLayout) feedItemProduct.findViewById(R.id.relativeLayoutPriceDiscounted);

                            TextView rTextViewPrice = (TextView) feedItemProduct.findViewById(R.id.rTextViewPrice);
                            TextView rTextViewDiscountedPrice = (TextView) feedItemProduct.findViewById(R.id.rTextViewDiscountedPrice);
                            TextView textViewDiscountRate = (TextView) feedItemProduct.findViewById(R.id.textViewDiscountRate);

                            Picasso.with(vi.getContext()).load(feedProduct.getString("imageURL")).placeholder(R.drawable.icon_dash_image_def).into(imageViewImage);
                            textViewName.setText(feedProduct.getString("name"));
                            textViewPoint.setText(" " + feedProduct.getInt("point") + " ");

                            final double discountedPriceA;

                            // A positive discount shows the struck-through original price, the
                            // discounted price and the rate, and makes discountedPrice the buy-now
                            // total; otherwise only the plain price shows and price is the total.
                            // Example: price 100, discount 20 and discountedPrice 80 show a struck
                            // 100, then 80 and %20, each followed by crCode.
                            if (feedProduct.getInt("discount") > 0) {

                                discountedPriceA = feedProduct.getDouble("discountedPrice");

                                relativeLayoutPriceDiscounted.setVisibility(View.VISIBLE);
                                textViewPrice.setVisibility(View.GONE);

                                rTextViewPrice.setText(globalA.priceFormat(feedProduct.getDouble("price")) + " " + feedProduct.getString("crCode"));
                                // STRIKE_THRU is OR-ed into the existing paint flags so any flags
                                // already set stay on.
                                rTextViewPrice.setPaintFlags(rTextViewPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                rTextViewDiscountedPrice.setText(globalA.priceFormat(feedProduct.getDouble("discountedPrice")) + " " + feedProduct.getString("crCode"));
                                textViewDiscountRate.setText("%" + Integer.toString(feedProduct.getInt("discount")));
                            } else {

                                discountedPriceA = feedProduct.getDouble("price");

                                relativeLayoutPriceDiscounted.setVisibility(View.GONE);
                                textViewPrice.setVisibility(View.VISIBLE);

                                textViewPrice.setText(globalA.priceFormat(feedProduct.getDouble("price")) + " " + feedProduct.getString("crCode"));
                            }

                            buttonAddBasket.setText(feedProduct.getString("buttonText"));

                            // Tile values are copied into finals so each tile's listener keeps its
                            // own product after the loop moves on.
                            final Integer productID = feedProduct.getInt("productID");
                            final Integer oCompanyID = feedProduct.getInt("oCompanyID");
                            final Integer npID = feedProduct.getInt("npID");
                            final Integer processTypeID = feedProduct.getInt("processTypeID");
                            final Integer fieldID = feedProduct.getInt("fieldID");

                            final Integer tranID = feedProduct.getInt("tranID");
                            final String productName = feedProduct.getString("name");

                            final double finalDiscountedPriceA = discountedPriceA;

                            // One listener serves both the button and the whole tile, so either
                            // tap routes the same way as the theme-1 frame: first by
                            // processTypeID, then by fieldID.
                            View.OnClickListener productOnClickListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if(processTypeID == 11 || processTypeID == 12){
                                        if(fieldID > 0){
                                            Intent productDetailIntent = new Intent(activity, MainMenuProductDetail.class);
                                            productDetailIntent.putExtra("productId", Integer.toString(productID));
                                            productDetailIntent.putExtra("oCompanyID", Integer.toString(oCompanyID));
                                            productDetailIntent.putExtra("npID", Integer.toString(npID));
                                            productDetailIntent.putExtra("actionID",actionID_G);
                                            productDetailIntent.putExtra("modelActionTypeID",modelActionTypeID_G);
                                            activity.startActivity(productDetailIntent);
                                        } else {

                                            if(processTypeID == 11){

                                                // Same five-value order as elsewhere: typeID,
                                                // stateCode, productID, oCompanyID, npID.
                                                String[] parameter = {"3","1",Integer.toString(productID),Integer.toString(oCompanyID),Integer.toString(npID)};

                                                new setProductBasket(activity, parameter).execute();

                                            } else if(processTypeID == 12){

                                                ArrayList< Map<String,String> > productBuyNowData = new ArrayList< Map<String,String> >();

                                                try {

                                                    HashMap<String,String> product_i = new HashMap<String,String>();
                                                    product_i.put("productID",              Integer.toString(feedProduct.getInt("productID")));
                                                    product_i.put("name",                   feedProduct.getString("name"));
                                                    product_i.put("barcode",                "");
                                                    product_i.put("price",                  Double.toString(feedProduct.getDouble("price")));
                                                    product_i.put("deliveryTime",           "0");
                                                    product_i.put("deliveryFee",            "0");
                                                    product_i.put("details",                "");
                                                    product_i.put("stockCount",             "0");
                                                    product_i.put("discount",               Integer.toString(feedProduct.getInt("discount")));
                                                    product_i.put("point",                  Integer.toString(feedProduct.getInt("point")));
                                                    product_i.put("discountedPrice",        Double.toString(feedProduct.getDouble("discountedPrice")));
                                                    product_i.put("crCode",                 feedProduct.getString("crCode"));
                                                    product_i.put("crUnicode",              "");
                                                    product_i.put("disRate",                "0");
                                                    product_i.put("status",                 "1");
                                                    product_i.put("groupID",                "0");
                                                    product_i.put("count",                  "1");
                                                    product_i.put("quantity",               "1");
                                                    product_i.put("cartProductID",          "0");
                                                    productBuyNowData.add(product_i);
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                // A single empty list is again shared by the prepaid
                                                // and promotion extras.
                                                ArrayList< Map<String,String> > eArray = new ArrayList< Map<String,String> >();

                                                ArrayList< Map<String,String> > company = new ArrayList< Map<String,String> >();
                                                HashMap<String,String> company_1 = new HashMap<String,String>();
                                                company_1.put("companyID", Integer.toString(globalA.getCompanyId()));
                                                company_1.put("companyName", globalA.getCompanyName());
                                                company_1.put("total", String.format("%.2f", finalDiscountedPriceA));
                                                company.add(company_1);

                                                Intent intentA = new Intent(activity, OrderConfirm.class);

                                                intentA.putExtra("product", productBuyNowData);

                                                intentA.putExtra("prepaid", eArray);
                                                intentA.putExtra("promotion", eArray);

                                                intentA.putExtra("company", company);

                                                intentA.putExtra("totalPayment",  String.format("%.2f", finalDiscountedPriceA).replace(",","."));

                                                intentA.putExtra("typeId",  9);

                                                activity.startActivity(intentA);
                                            }
                                        }
                                    }else if(processTypeID == 13){
                                        globalA.addSwStateData("sw_tranID_" + String.valueOf(tranID), "2");
                                        globalA.addSWParameter(Integer.toString(feedID_G), "feedID", "137");
                                        globalA.addSWParameter(Integer.toString(actionID_G), "actionID", "137");
                                        globalA.addSWParameter(Integer.toString(modelActionTypeID_G), "modelActionTypeID", "137");
                                        globalA.addSWParameter(Integer.toString(productID), "productID", "137");

                                        Intent SW_tabs = new Intent(activity, ScenarioWizardTabs.class);
                                        SW_tabs.putExtra("tranID", tranID);
                                        SW_tabs.putExtra("stateID", "2");
                                        SW_tabs.putExtra("editID", actionID_G);
                                        SW_tabs.putExtra("titleText", productName);
                                        activity.startActivity(SW_tabs);
                                    }
                                };
                            };

                            buttonAddBasket.setOnClickListener(productOnClickListener);
                            feedItemProduct.setOnClickListener(productOnClickListener);

                            // Tiles are added in JSON order, so the first product sits at scroll
                            // offset 0.
                            linearLayout_ft_2_Products.addView(feedItemProduct);
                        }
                    } catch (JSONException JEX) {
                        Log.v("JSONException", JEX.getMessage().toString());
                    }

                    // The touch and snap listeners are attached to the view with id
                    // scrollViewProducts, found here, rather than to view_v found earlier.
                    final HorizontalScrollView_v1 scrollViewProducts = (HorizontalScrollView_v1) vi.findViewById(R.id.scrollViewProducts);

                    scrollViewProducts.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            // On finger lift, startScrollerTask begins watching for the fling to
                            // end; returning false lets the scroll view still handle the touch
                            // itself.
                            if(event.getAction() == MotionEvent.ACTION_UP) {
                                scrollViewProducts.startScrollerTask();
                            }

                            return false;
                        }
                    });

                    // Each product tile is taken to be 110 dp wide. Example: at density 2.0 a tile
                    // is 220 px.
                    final int finalScrollItemWidth = (int) (110 * density);

                    final int finalScrollItemSize = scrollItemSize;

                    // Snap the product strip to the nearest item once scrolling stops
                    scrollViewProducts.setOnScrollStoppedListener(new HorizontalScrollView_v1.OnScrollStoppedListener(){
                        @Override
                        public void onScrollStopped(){
                            // Rounds the scroll offset to a tile boundary. Example: with 220 px
                            // tiles, scrollX 500 gives page 2.27; the fraction 0.27 is not above
                            // .5, so the target is 2 × 220 = 440. At scrollX 600 the page is 2.73
                            // and the target is 3 × 220 = 660.
                            float currentPosition = scrollViewProducts.getScrollX();
                            float pagesCount = finalScrollItemSize;
                            float pageLengthInPx = pagesCount * finalScrollItemWidth;

                            float currentPage = currentPosition / finalScrollItemWidth;
                            Boolean isBehindHalfScreen = (currentPage - (int) currentPage) > .5;

                            float edgePosition = 0;

                            if (isBehindHalfScreen) {
                                edgePosition = (int) (currentPage + 1) * finalScrollItemWidth;
                            } else {
                                edgePosition = (int) (currentPage) * finalScrollItemWidth;
                            }

                            // Snaps only while the offset is short of the end, which is the total
                            // tile width minus the visible width. Example: 5 tiles of 220 px make
                            // 1100 px; with a 720 px view the limit is 380, so a stop at 380 or
                            // beyond stays where it is.
                            if (currentPosition < pageLengthInPx - scrollViewProducts.getWidth()) {
                                ObjectAnimator objectAnimator = ObjectAnimator.ofInt(
                                        scrollViewProducts,
                                        "scrollX",
                                        (int) currentPosition, (int) edgePosition);
                                // Animates scrollX from the current offset to the target over 200
                                // ms.
                                objectAnimator.setDuration(200);
                                objectAnimator.start();
                            }


                        }
                    });

                }

                // Tapping the text area opens the feed detail with all six IDs.
                linearLayout_t2_2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent FeedDetailIntent = new Intent(activity, FeedDetail.class);
                        FeedDetailIntent.putExtra("feedID", feedID_G);
                        FeedDetailIntent.putExtra("feedTypeID", feedTypeID_G);
                        FeedDetailIntent.putExtra("fabuID", fabuID_G);
                        FeedDetailIntent.putExtra("actionID", actionID_G);
                        FeedDetailIntent.putExtra("modelActionTypeID", modelActionTypeID_G);
                        FeedDetailIntent.putExtra("userActionTypeID", userActionTypeID_G);
                        activity.startActivity(FeedDetailIntent);
                    }
                });

                // The three action labels come from the language map, falling back to their keys.
                lLayout_1_2_1_Text.setText(getFieldValue("b.Like"));
                lLayout_1_2_2_Text.setText(getFieldValue("b.Comment"));
                lLayout_1_2_3_Text.setText(getFieldValue("b.Share"));

                // Counts are shown as the raw strings from item; the like handler below parses
                // this text back, so it must hold an integer.
                text_1_2_5.setText(item.get("totalLike"));
                text_1_2_7.setText(item.get("totalComment"));


                int colorButton = activity.getResources().getColor(R.color.buttonBackgroundColor);
                int colorBlack = activity.getResources().getColor(R.color.feedButtonColor);

                // The liked state is shown by dimming button_1_2_4 to 0.3 alpha and tinting the
                // like label and icon; the click handler reads that alpha back as the state.
                // actionTypeID must hold an integer string here.
                if(Integer.valueOf(item.get("actionTypeID")) == 1) {
                    button_1_2_4.setAlpha((float) 0.3);
                    if (lLayout_1_2_1_Text != null) {lLayout_1_2_1_Text.setTextColor(colorButton);}
                    if (lLayout_1_2_1_Image != null) {lLayout_1_2_1_Image.setColorFilter(colorButton);}
                } else {
                    button_1_2_4.setAlpha(1);
                    if (lLayout_1_2_1_Text != null) {lLayout_1_2_1_Text.setTextColor(colorBlack);}
                    if (lLayout_1_2_1_Image != null) {lLayout_1_2_1_Image.setColorFilter(colorBlack);}
                }

                lLayout_1_2_1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View viewOC) {

                        // A session whose login email equals the fixed guest address is sent to
                        // login instead of liking. Any other user toggles: alpha 1 means not yet
                        // liked, so the tap likes, adds 1 to the shown count and sends action type
                        // 2; otherwise it unlikes, subtracts 1 and sends 3. Example: a count of 7
                        // becomes 8 on the first tap and 7 again on the second.
                        if(globalA.getLoginEmail().equals("guest@demo.example")){
                            Intent intent = new Intent(activity, LoginActivity2.class);
                            activity.startActivity(intent);
                        } else {
                            if(button_1_2_4.getAlpha() == 1) {
                                button_1_2_4.setAlpha((float) 0.3);
                                if (lLayout_1_2_1_Text != null) {lLayout_1_2_1_Text.setTextColor(colorButton);}
                                if (lLayout_1_2_1_Image != null) {lLayout_1_2_1_Image.setColorFilter(colorButton);}
                                Integer currentLike = Integer.valueOf(text_1_2_5.getText().toString());
                                String newLike = Integer.toString(currentLike + 1);
                                text_1_2_5.setText(newLike);
                                // State and count go into the live map so a later bind shows them;
                                // the server call runs afterwards and does not change the display
                                // whatever its reply.
                                item.put("actionTypeID", "1");
                                item.put("totalLike", newLike);
                                new UpdateLikes(activity,feedID_G,2,actionID_G,modelActionTypeID_G,userActionTypeID_G).execute();
                            } else {
                                button_1_2_4.setAlpha(1);
                                if (lLayout_1_2_1_Text != null) {lLayout_1_2_1_Text.setTextColor(colorBlack);}
                                if (lLayout_1_2_1_Image != null) {lLayout_1_2_1_Image.setColorFilter(colorBlack);}
                                Integer currentLike = Integer.valueOf(text_1_2_5.getText().toString());
                                String newLike = Integer.toString(currentLike - 1);
                                text_1_2_5.setText(newLike);
                                item.put("actionTypeID", "0");
                                item.put("totalLike", newLike);
                                new UpdateLikes(activity,feedID_G,3,actionID_G,modelActionTypeID_G,userActionTypeID_G).execute();
                            }
                        }

                    }
                });

                // Comment tap: guests go to login; everyone else opens wizard transaction 116 in
                // state 1, with the feedID stored in Global before the wizard starts.
                if (lLayout_1_2_2 != null) {
                    lLayout_1_2_2.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if(globalA.getLoginEmail().equals("guest@demo.example")){
                                Intent intent = new Intent(activity, LoginActivity2.class);
                                activity.startActivity(intent);
                            }else{
                                globalA.addSwStateData("sw_tranID_116", "1");
                                globalA.addSWParameter(Integer.toString(feedID_G), "feedID", "142");

                                Intent SW_tabs = new Intent(activity, ScenarioWizardTabs.class);
                                SW_tabs.putExtra("tranID", 116);
                                SW_tabs.putExtra("stateID", "1");
                                activity.startActivity(SW_tabs);
                            }
                        }
                    });
                }

                if (lLayout_1_2_3 != null) {
                    // The share block is always made visible in theme 2, unlike the shared branch
                    // where an attribute code decides.
                    lLayout_1_2_3.setVisibility(View.VISIBLE);
                    lLayout_1_2_3.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if(globalA.getLoginEmail().equals("guest@demo.example")){
                                Intent intent = new Intent(activity, LoginActivity2.class);
                                activity.startActivity(intent);
                            }else{
                                // The shared text is the details field, or empty when it is
                                // absent.
                                String shareText = (item.get("details") != null) ? item.get("details") : "";

                                try {
                                    JSONArray feedImageJson = new JSONArray(item.get("feedImageJson").toString());
                                    if (feedImageJson.length() > 0) {
                                        for (int i = 0; i < feedImageJson.length(); i++) {
                                            JSONObject feedImage = feedImageJson.getJSONObject(i);
                                            String imageURL = feedImage.getString("imageURL");
                                            String imageURLExt = FilenameUtils.getExtension(imageURL);

                                            if (imageURLExt.equals("jpg") || imageURLExt.equals("jpeg") || imageURLExt.equals("png") || imageURLExt.equals("gif") ) {
                                                break;
                                            }
                                        }
                                    }
                                } catch (JSONException JSex) {
                                    Log.v("JSONException", JSex.getMessage().toString());
                                }

                                Intent shareFeed = new Intent(Intent.ACTION_SEND);
                                shareFeed.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                                shareFeed.setType("image/*");
                                shareFeed.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                shareFeed.putExtra(Intent.EXTRA_TEXT, shareText);

                                // The picture attached is whatever image_t2_1 shows at the moment
                                // of the tap. When it is not shown or has no drawable, only the
                                // details text is sent.
                                if (image_t2_1.isShown() && image_t2_1.getDrawable()!=null) {
                                    // Takes the bitmap from the displayed drawable, writes it into
                                    // MediaStore with insertImage and attaches the returned
                                    // content URI string, parsed with Uri.parse, as EXTRA_STREAM.
                                    Bitmap bitmap = ((BitmapDrawable) image_t2_1.getDrawable()).getBitmap();
                                    shareFeed.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap,"","")));
                                }

                                activity.startActivity(Intent.createChooser(shareFeed, getFieldValue("t.ShareFeed")));
                            }
                        }
                    });
                }

            }
            
        } else {

			// attributeList is a comma-separated list of codes and must be present, since split
			// runs on it unconditionally. The codes decide further down whether the share button,
			// the rate bar and the rate totals are shown.
			String[] attributeList =  item.get("attributeList").split(",");


            ImageView image1 = (ImageView) vi.findViewById(R.id.image1);

            ImageView imageView111 = (ImageView) vi.findViewById(R.id.imageView111);

            TextView text1 = (TextView) vi.findViewById(R.id.text1);

            TextView text111 = (TextView) vi.findViewById(R.id.text111);

            TextView text6 = (TextView) vi.findViewById(R.id.text6);
            TextView text4 = (TextView) vi.findViewById(R.id.text4);

            TextView text5 = (TextView) vi.findViewById(R.id.text5);
            TextView text7 = (TextView) vi.findViewById(R.id.text7);

            // The profile pictures load only for a non-empty imageUrl; otherwise the views keep
            // whatever they already showed.
            if (image1!=null) {
                if(item.get("imageUrl") != null){
                    if (!item.get("imageUrl").equals("")) {
                        Picasso.with(vi.getContext()).load(item.get("imageUrl")).placeholder(R.drawable.icon_profile_dash).into(image1);
                        if (imageView111!=null) {
                            Picasso.with(vi.getContext()).load(item.get("imageUrl")).placeholder(R.drawable.icon_profile_dash).into(imageView111);
                            if (openProfile) {
                                imageView111.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        final String selectedUserID = item.get("userID");
                                        final String s = item.get("name");
                                        if (!selectedUserID.equals("0")) {
                                        }
                                    }
                                });
                            }
                        }
                    }
                }

                if (openProfile) {
                    image1.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            final String selectedUserID = item.get("userID");
                            final String s = item.get("name");
                            if (!selectedUserID.equals("0")) {
                            }
                        }
                    });
                }



            }
            // Name, date and details are set with a null check per view, since this branch serves
            // several layouts.
            if (text1!=null) {text1.setText(item.get("name"));}
            if (text111!=null) {text111.setText(item.get("name"));}
            if (text6!=null) {text6.setText(item.get("feedDate"));}
            if (text4!=null) {text4.setText(item.get("details"));}

			// Builds an ordered media list from feedImageJson: image extensions become image rows,
			// video extensions become video rows that also carry a thumbnail URL, and any other
			// extension is dropped. Only the list size and its first four entries are used below.
			ArrayList< Map<String,String> > imageURLList = new ArrayList< Map<String,String> >();
			try {
				JSONArray feedImageJson = new JSONArray(item.get("feedImageJson").toString());
				Log.v("Image : ", feedImageJson.toString());
				if (feedImageJson.length() > 0) {
					for (int i = 0; i < feedImageJson.length(); i++) {

						JSONObject feedImage = feedImageJson.getJSONObject(i);
						String imageURL = feedImage.getString("imageURL");
						String imageURLExt = FilenameUtils.getExtension(imageURL);

						if (imageURLExt.equals("jpg") || imageURLExt.equals("jpeg") || imageURLExt.equals("png") || imageURLExt.equals("gif") ) {
							HashMap<String, String> newRow = new HashMap<String, String>();
							newRow.put("imageURL",imageURL);
							newRow.put("imageType","image");
							imageURLList.add(newRow);
						}else if (imageURLExt.equals("mp4") || imageURLExt.equals("mov") || imageURLExt.equals("mpg") || imageURLExt.equals("mpeg") || imageURLExt.equals("avi") ) {
							// imageThumbURL is required for video entries; getString throws
							// JSONException when it is absent, which ends the loop but keeps the
							// entries collected so far.
							String imageThumbURL = feedImage.getString("imageThumbURL");
							HashMap<String, String> newRow = new HashMap<String, String>();
							newRow.put("imageURL",imageURL);
							newRow.put("imageThumbURL",imageThumbURL);
							newRow.put("imageType","video");
							imageURLList.add(newRow);
						}
					}
				}
			} catch (JSONException JEX) {
				Log.v("JSONException", JEX.getMessage().toString());
			}

			LinearLayout linearLayoutImages_1 = (LinearLayout) vi.findViewById(R.id.linearLayoutImages_1);
			LinearLayout linearLayoutImages_2 = (LinearLayout) vi.findViewById(R.id.linearLayoutImages_2);
			LinearLayout linearLayoutImages_3 = (LinearLayout) vi.findViewById(R.id.linearLayoutImages_3);
			LinearLayout linearLayoutImages_4 = (LinearLayout) vi.findViewById(R.id.linearLayoutImages_4);

			ImageView image_1 = (ImageView) vi.findViewById(R.id.image_1);

			ImageView image_2_1 = (ImageView) vi.findViewById(R.id.image_2_1);
			ImageView image_2_2 = (ImageView) vi.findViewById(R.id.image_2_2);

			ImageView image_3_1 = (ImageView) vi.findViewById(R.id.image_3_1);
			ImageView image_3_2 = (ImageView) vi.findViewById(R.id.image_3_2);
			ImageView image_3_3 = (ImageView) vi.findViewById(R.id.image_3_3);

			ImageView image_4_1 = (ImageView) vi.findViewById(R.id.image_4_1);
			ImageView image_4_2 = (ImageView) vi.findViewById(R.id.image_4_2);
			ImageView image_4_3 = (ImageView) vi.findViewById(R.id.image_4_3);
			ImageView image_4_4 = (ImageView) vi.findViewById(R.id.image_4_4);


			// Unrounded density here; the same value sizes the product tiles further down.
			float density = vi.getResources().getDisplayMetrics().density;
			int screenHeight = vi.getResources().getDisplayMetrics().heightPixels;
			int screenWidth = vi.getResources().getDisplayMetrics().widthPixels;

			int maxHeightCalc = Math.round(screenHeight - (150*density));

			// All four grids are hidden first, so a recycled row shows only the grid that matches
			// this item's media count.
			if (linearLayoutImages_1!=null) {linearLayoutImages_1.setVisibility(View.GONE);}
			if (linearLayoutImages_2!=null) {linearLayoutImages_2.setVisibility(View.GONE);}
			if (linearLayoutImages_3!=null) {linearLayoutImages_3.setVisibility(View.GONE);}
			if (linearLayoutImages_4!=null) {linearLayoutImages_4.setVisibility(View.GONE);}

			// Grid choice by count: 1, 2 and 3 entries use the grid of that size, and 4 or more
			// use the four-cell grid showing only the first four. An empty list leaves every grid
			// hidden.
			if(imageURLList.size() == 1){
				if (linearLayoutImages_1!=null && imageURLList.size() > 0) {
					linearLayoutImages_1.setVisibility(View.VISIBLE);

					FrameLayout frameLayout_1_1 = (FrameLayout) vi.findViewById(R.id.frameLayout_1_1);

					// Each cell has an image view and a video frame; both are hidden first, then
					// the one matching the entry's type is shown.
					image_1.setVisibility(View.GONE);
					frameLayout_1_1.setVisibility(View.GONE);

					if (imageURLList.get(0).get("imageType").equals("image")) {
						image_1.setVisibility(View.VISIBLE);
						Picasso.with(vi.getContext()).load(imageURLList.get(0).get("imageURL")).placeholder(R.drawable.icon_dash_image_def).into(image_1);
						// Image cells open the feed detail with all six IDs.
						image_1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent MyPromotionsDetailsIntent = new Intent(activity, FeedDetail.class);
								MyPromotionsDetailsIntent.putExtra("feedID", feedID_G);
								MyPromotionsDetailsIntent.putExtra("feedTypeID", feedTypeID_G);
								MyPromotionsDetailsIntent.putExtra("fabuID", fabuID_G);
								MyPromotionsDetailsIntent.putExtra("actionID", actionID_G);
								MyPromotionsDetailsIntent.putExtra("modelActionTypeID", modelActionTypeID_G);
								MyPromotionsDetailsIntent.putExtra("userActionTypeID", userActionTypeID_G);
								activity.startActivity(MyPromotionsDetailsIntent);
							}
						});
					}else if (imageURLList.get(0).get("imageType").equals("video")) {
						frameLayout_1_1.setVisibility(View.VISIBLE);

						ImageView imageV_1 = (ImageView) frameLayout_1_1.findViewById(R.id.imageV_1);
						ImageView imageVP_1 = (ImageView) frameLayout_1_1.findViewById(R.id.imageVP_1);

						// The thumbnail loads when the entry has a thumbnail key; every video row
						// built above has one.
						if (imageURLList.get(0).get("imageThumbURL") != null) {
							Picasso.with(vi.getContext()).load(imageURLList.get(0).get("imageThumbURL")).placeholder(R.drawable.icon_dash_image_def).into(imageV_1);
						}

						// The listener reads imageURLList at tap time; the list is a local of this
						// bind, so it keeps this item's URLs even after the row is recycled.
						imageV_1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent feedDetailVideo = new Intent(activity, FeedDetailVideo.class);
								feedDetailVideo.putExtra("videoURL", imageURLList.get(0).get("imageURL"));
								feedDetailVideo.putExtra("totalLike", item.get("totalLike"));
								feedDetailVideo.putExtra("totalComment", item.get("totalComment"));
								feedDetailVideo.putExtra("title", item.get("name"));
								// The video screen gets feedID and feedTypeID parsed again from
								// item at tap time.
								feedDetailVideo.putExtra("feedID", Integer.valueOf(item.get("feedID")));
								feedDetailVideo.putExtra("feedTypeID", Integer.valueOf(item.get("feedTypeID")));
								activity.startActivity(feedDetailVideo);
							}
						});
					}
				}
			}else if(imageURLList.size() == 2) {
				if (linearLayoutImages_2!=null && imageURLList.size() > 0) {
					linearLayoutImages_2.setVisibility(View.VISIBLE);

					FrameLayout frameLayout_2_1 = (FrameLayout) vi.findViewById(R.id.frameLayout_2_1);
					FrameLayout frameLayout_2_2 = (FrameLayout) vi.findViewById(R.id.frameLayout_2_2);

					// Both cells of the two-item grid start hidden, and each is then shown by its
					// own entry's type, so one image and one video can sit side by side.
					image_2_1.setVisibility(View.GONE);
					image_2_2.setVisibility(View.GONE);

					frameLayout_2_1.setVisibility(View.GONE);
					frameLayout_2_2.setVisibility(View.GONE);

					if (imageURLList.get(0).get("imageType").equals("image")) {
						image_2_1.setVisibility(View.VISIBLE);
						Picasso.with(vi.getContext()).load(imageURLList.get(0).get("imageURL")).placeholder(R.drawable.icon_dash_image_def).into(image_2_1);
						image_2_1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent MyPromotionsDetailsIntent = new Intent(activity, FeedDetail.class);
								MyPromotionsDetailsIntent.putExtra("feedID", feedID_G);
								MyPromotionsDetailsIntent.putExtra("feedTypeID", feedTypeID_G);
								MyPromotionsDetailsIntent.putExtra("fabuID", fabuID_G);
								MyPromotionsDetailsIntent.putExtra("actionID", actionID_G);
								MyPromotionsDetailsIntent.putExtra("modelActionTypeID", modelActionTypeID_G);
								MyPromotionsDetailsIntent.putExtra("userActionTypeID", userActionTypeID_G);
								activity.startActivity(MyPromotionsDetailsIntent);
							}
						});
					}else if (imageURLList.get(0).get("imageType").equals("video")) {
						frameLayout_2_1.setVisibility(View.VISIBLE);

						ImageView imageV_2_1 = (ImageView) frameLayout_2_1.findViewById(R.id.imageV_2_1);
						ImageView imageVP_2_1 = (ImageView) frameLayout_2_1.findViewById(R.id.imageVP_2_1);

						if (imageURLList.get(0).get("imageThumbURL") != null) {
							Picasso.with(vi.getContext()).load(imageURLList.get(0).get("imageThumbURL")).placeholder(R.drawable.icon_dash_image_def).into(imageV_2_1);
						}

						imageV_2_1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent feedDetailVideo = new Intent(activity, FeedDetailVideo.class);
								feedDetailVideo.putExtra("videoURL", imageURLList.get(0).get("imageURL"));
								feedDetailVideo.putExtra("totalLike", item.get("totalLike"));
								feedDetailVideo.putExtra("totalComment", item.get("totalComment"));
								feedDetailVideo.putExtra("title", item.get("name"));
								feedDetailVideo.putExtra("feedID", Integer.valueOf(item.get("feedID")));
								feedDetailVideo.putExtra("feedTypeID", Integer.valueOf(item.get("feedTypeID")));
								activity.startActivity(feedDetailVideo);
							}
						});
					}

					// The second cell follows the same rules with the entry at index 1.
					if (imageURLList.get(1).get("imageType").equals("image")) {
						image_2_2.setVisibility(View.VISIBLE);
						Picasso.with(vi.getContext()).load(imageURLList.get(1).get("imageURL")).placeholder(R.drawable.icon_dash_image_def).into(image_2_2);
						image_2_2.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent MyPromotionsDetailsIntent = new Intent(activity, FeedDetail.class);
								MyPromotionsDetailsIntent.putExtra("feedID", feedID_G);
								MyPromotionsDetailsIntent.putExtra("feedTypeID", feedTypeID_G);
								MyPromotionsDetailsIntent.putExtra("actionID", actionID_G);
								MyPromotionsDetailsIntent.putExtra("modelActionTypeID", modelActionTypeID_G);
								MyPromotionsDetailsIntent.putExtra("fabuID", fabuID_G);
								MyPromotionsDetailsIntent.putExtra("userActionTypeID", userActionTypeID_G);
								activity.startActivity(MyPromotionsDetailsIntent);
							}
						});
					}else if (imageURLList.get(1).get("imageType").equals("video")) {
						frameLayout_2_2.setVisibility(View.VISIBLE);

						ImageView imageV_2_2 = (ImageView) frameLayout_2_2.findViewById(R.id.imageV_2_2);
						ImageView imageVP_2_2 = (ImageView) frameLayout_2_2.findViewById(R.id.imageVP_2_2);

						// Here the thumbnail loads only when its URL is not empty.
						if (!imageURLList.get(1).get("imageThumbURL").equals("")) {
							Picasso.with(vi.getContext()).load(imageURLList.get(1).get("imageThumbURL")).placeholder(R.drawable.icon_dash_image_def).into(imageV_2_2);
						}

						imageV_2_2.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent feedDetailVideo = new Intent(activity, FeedDetailVideo.class);
								feedDetailVideo.putExtra("videoURL", imageURLList.get(1).get("imageURL"));
								feedDetailVideo.putExtra("totalLike", item.get("totalLike"));
								feedDetailVideo.putExtra("totalComment", item.get("totalComment"));
								feedDetailVideo.putExtra("title", item.get("name"));
								feedDetailVideo.putExtra("feedID", Integer.valueOf(item.get("feedID")));
								feedDetailVideo.putExtra("feedTypeID", Integer.valueOf(item.get("feedTypeID")));
								activity.startActivity(feedDetailVideo);
							}
						});
					}
				}
			}else if(imageURLList.size() == 3) {
				if (linearLayoutImages_3!=null && imageURLList.size() > 0) {

					linearLayoutImages_3.setVisibility(View.VISIBLE);

					FrameLayout frameLayout_3_1 = (FrameLayout) vi.findViewById(R.id.frameLayout_3_1);
					FrameLayout frameLayout_3_2 = (FrameLayout) vi.findViewById(R.id.frameLayout_3_2);
					FrameLayout frameLayout_3_3 = (FrameLayout) vi.findViewById(R.id.frameLayout_3_3);

					// All three cells and their video frames are hidden before the entries decide
					// which parts show.
					image_3_1.setVisibility(View.GONE);
					image_3_2.setVisibility(View.GONE);
					image_3_3.setVisibility(View.GONE);

					frameLayout_3_1.setVisibility(View.GONE);
					frameLayout_3_2.setVisibility(View.GONE);
					frameLayout_3_3.setVisibility(View.GONE);

					if (imageURLList.get(0).get("imageType").equals("image")) {
						image_3_1.setVisibility(View.VISIBLE);
						Picasso.with(vi.getContext()).load(imageURLList.get(0).get("imageURL")).placeholder(R.drawable.icon_dash_image_def).into(image_3_1);
						image_3_1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent MyPromotionsDetailsIntent = new Intent(activity, FeedDetail.class);
								MyPromotionsDetailsIntent.putExtra("feedID", feedID_G);
								MyPromotionsDetailsIntent.putExtra("feedTypeID", feedTypeID_G);
								MyPromotionsDetailsIntent.putExtra("fabuID", fabuID_G);
								MyPromotionsDetailsIntent.putExtra("actionID", actionID_G);
								MyPromotionsDetailsIntent.putExtra("modelActionTypeID", modelActionTypeID_G);
								MyPromotionsDetailsIntent.putExtra("userActionTypeID", userActionTypeID_G);
								activity.startActivity(MyPromotionsDetailsIntent);
							}
						});
					}else if (imageURLList.get(0).get("imageType").equals("video")) {
						frameLayout_3_1.setVisibility(View.VISIBLE);

						ImageView imageV_3_1 = (ImageView) frameLayout_3_1.findViewById(R.id.imageV_3_1);
						ImageView imageVP_3_1 = (ImageView) frameLayout_3_1.findViewById(R.id.imageVP_3_1);

						if (imageURLList.get(0).get("imageThumbURL") != null) {
							Picasso.with(vi.getContext()).load(imageURLList.get(0).get("imageThumbURL")).placeholder(R.drawable.icon_dash_image_def).into(imageV_3_1);
						}

						imageV_3_1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent feedDetailVideo = new Intent(activity, FeedDetailVideo.class);
								feedDetailVideo.putExtra("videoURL", imageURLList.get(0).get("imageURL"));
								feedDetailVideo.putExtra("totalLike", item.get("totalLike"));
								feedDetailVideo.putExtra("totalComment", item.get("totalComment"));
								feedDetailVideo.putExtra("title", item.get("name"));
								feedDetailVideo.putExtra("feedID", Integer.valueOf(item.get("feedID")));
								feedDetailVideo.putExtra("feedTypeID", Integer.valueOf(item.get("feedTypeID")));
								activity.startActivity(feedDetailVideo);
							}
						});
					}

					if (imageURLList.get(1).get("imageType").equals("image")) {
						image_3_2.setVisibility(View.VISIBLE);
						Picasso.with(vi.getContext()).load(imageURLList.get(1).get("imageURL")).placeholder(R.drawable.icon_dash_image_def).into(image_3_2);
						image_3_2.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent MyPromotionsDetailsIntent = new Intent(activity, FeedDetail.class);
								MyPromotionsDetailsIntent.putExtra("feedID", feedID_G);
								MyPromotionsDetailsIntent.putExtra("feedTypeID", feedTypeID_G);
								MyPromotionsDetailsIntent.putExtra("fabuID", fabuID_G);
								MyPromotionsDetailsIntent.putExtra("actionID", actionID_G);
								MyPromotionsDetailsIntent.putExtra("modelActionTypeID", modelActionTypeID_G);
								MyPromotionsDetailsIntent.putExtra("userActionTypeID", userActionTypeID_G);
								activity.startActivity(MyPromotionsDetailsIntent);
							}
						});
					}else if (imageURLList.get(1).get("imageType").equals("video")) {
						frameLayout_3_2.setVisibility(View.VISIBLE);

						ImageView imageV_3_2 = (ImageView) frameLayout_3_2.findViewById(R.id.imageV_3_2);
						ImageView imageVP_3_2 = (ImageView) frameLayout_3_2.findViewById(R.id.imageVP_3_2);

						if (imageURLList.get(1).get("imageThumbURL") != null) {
							Picasso.with(vi.getContext()).load(imageURLList.get(1).get("imageThumbURL")).placeholder(R.drawable.icon_dash_image_def).into(imageV_3_2);
						}

						imageV_3_2.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent feedDetailVideo = new Intent(activity, FeedDetailVideo.class);
								feedDetailVideo.putExtra("videoURL", imageURLList.get(1).get("imageURL"));
								feedDetailVideo.putExtra("totalLike", item.get("totalLike"));
								feedDetailVideo.putExtra("totalComment", item.get("totalComment"));
								feedDetailVideo.putExtra("title", item.get("name"));
								feedDetailVideo.putExtra("feedID", Integer.valueOf(item.get("feedID")));
								feedDetailVideo.putExtra("feedTypeID", Integer.valueOf(item.get("feedTypeID")));
								activity.startActivity(feedDetailVideo);
							}
						});
					}


					// The third cell uses the entry at index 2.
					if (imageURLList.get(2).get("imageType").equals("image")) {
						image_3_3.setVisibility(View.VISIBLE);
						Picasso.with(vi.getContext()).load(imageURLList.get(2).get("imageURL")).placeholder(R.drawable.icon_dash_image_def).into(image_3_3);

						image_3_3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent MyPromotionsDetailsIntent = new Intent(activity, FeedDetail.class);
								MyPromotionsDetailsIntent.putExtra("feedID", feedID_G);
								MyPromotionsDetailsIntent.putExtra("feedTypeID", feedTypeID_G);
								MyPromotionsDetailsIntent.putExtra("fabuID", fabuID_G);
								MyPromotionsDetailsIntent.putExtra("actionID", actionID_G);
								MyPromotionsDetailsIntent.putExtra("modelActionTypeID", modelActionTypeID_G);
								MyPromotionsDetailsIntent.putExtra("userActionTypeID", userActionTypeID_G);
								activity.startActivity(MyPromotionsDetailsIntent);
							}
						});
					}else if (imageURLList.get(2).get("imageType").equals("video")) {
						frameLayout_3_3.setVisibility(View.VISIBLE);

						ImageView imageV_3_3 = (ImageView) frameLayout_3_3.findViewById(R.id.imageV_3_3);
						ImageView imageVP_3_3 = (ImageView) frameLayout_3_3.findViewById(R.id.imageVP_3_3);

						if (imageURLList.get(2).get("imageThumbURL") != null) {
							Picasso.with(vi.getContext()).load(imageURLList.get(2).get("imageThumbURL")).placeholder(R.drawable.icon_dash_image_def).into(imageV_3_3);
						}

						imageV_3_3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent feedDetailVideo = new Intent(activity, FeedDetailVideo.class);
								feedDetailVideo.putExtra("videoURL", imageURLList.get(2).get("imageURL"));
								feedDetailVideo.putExtra("totalLike", item.get("totalLike"));
								feedDetailVideo.putExtra("totalComment", item.get("totalComment"));
								feedDetailVideo.putExtra("title", item.get("name"));
								feedDetailVideo.putExtra("feedID", Integer.valueOf(item.get("feedID")));
								feedDetailVideo.putExtra("feedTypeID", Integer.valueOf(item.get("feedTypeID")));
								activity.startActivity(feedDetailVideo);
							}
						});
					}
				}
			}else if(imageURLList.size() >= 4) {
				// Entries after the fourth are never shown in the row.
				if (linearLayoutImages_4!=null && imageURLList.size() > 0) {

					linearLayoutImages_4.setVisibility(View.VISIBLE);

					FrameLayout frameLayout_4_1 = (FrameLayout) vi.findViewById(R.id.frameLayout_4_1);
					FrameLayout frameLayout_4_2 = (FrameLayout) vi.findViewById(R.id.frameLayout_4_2);
					FrameLayout frameLayout_4_3 = (FrameLayout) vi.findViewById(R.id.frameLayout_4_3);
					FrameLayout frameLayout_4_4 = (FrameLayout) vi.findViewById(R.id.frameLayout_4_4);

					// All four cells and their video frames are hidden before each of the first
					// four entries picks its part.
					image_4_1.setVisibility(View.GONE);
					image_4_2.setVisibility(View.GONE);
					image_4_3.setVisibility(View.GONE);
					image_4_4.setVisibility(View.GONE);

					frameLayout_4_1.setVisibility(View.GONE);
					frameLayout_4_2.setVisibility(View.GONE);
					frameLayout_4_3.setVisibility(View.GONE);
					frameLayout_4_4.setVisibility(View.GONE);

					if (imageURLList.get(0).get("imageType").equals("image")) {
						image_4_1.setVisibility(View.VISIBLE);
						Picasso.with(vi.getContext()).load(imageURLList.get(0).get("imageURL")).placeholder(R.drawable.icon_dash_image_def).into(image_4_1);
						image_4_1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent MyPromotionsDetailsIntent = new Intent(activity, FeedDetail.class);
								MyPromotionsDetailsIntent.putExtra("feedID", feedID_G);
								MyPromotionsDetailsIntent.putExtra("feedTypeID", feedTypeID_G);
								MyPromotionsDetailsIntent.putExtra("fabuID", fabuID_G);
								MyPromotionsDetailsIntent.putExtra("actionID", actionID_G);
								MyPromotionsDetailsIntent.putExtra("modelActionTypeID", modelActionTypeID_G);
								MyPromotionsDetailsIntent.putExtra("userActionTypeID", userActionTypeID_G);
								activity.startActivity(MyPromotionsDetailsIntent);
							}
						});
					}else if (imageURLList.get(0).get("imageType").equals("video")) {
						frameLayout_4_1.setVisibility(View.VISIBLE);

						ImageView imageV_4_1 = (ImageView) frameLayout_4_1.findViewById(R.id.imageV_4_1);
						ImageView imageVP_4_1 = (ImageView) frameLayout_4_1.findViewById(R.id.imageVP_4_1);

						if (imageURLList.get(0).get("imageThumbURL") != null) {
							Picasso.with(vi.getContext()).load(imageURLList.get(0).get("imageThumbURL")).placeholder(R.drawable.icon_dash_image_def).into(imageV_4_1);
						}

						imageV_4_1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent feedDetailVideo = new Intent(activity, FeedDetailVideo.class);
								feedDetailVideo.putExtra("videoURL", imageURLList.get(0).get("imageURL"));
								feedDetailVideo.putExtra("totalLike", item.get("totalLike"));
								feedDetailVideo.putExtra("totalComment", item.get("totalComment"));
								feedDetailVideo.putExtra("title", item.get("name"));
								feedDetailVideo.putExtra("feedID", Integer.valueOf(item.get("feedID")));
								feedDetailVideo.putExtra("feedTypeID", Integer.valueOf(item.get("feedTypeID")));
								activity.startActivity(feedDetailVideo);
							}
						});
					}

					if (imageURLList.get(1).get("imageType").equals("image")) {
						image_4_2.setVisibility(View.VISIBLE);
						Picasso.with(vi.getContext()).load(imageURLList.get(1).get("imageURL")).placeholder(R.drawable.icon_dash_image_def).into(image_4_2);
						image_4_2.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent MyPromotionsDetailsIntent = new Intent(activity, FeedDetail.class);
								MyPromotionsDetailsIntent.putExtra("feedID", feedID_G);
								MyPromotionsDetailsIntent.putExtra("feedTypeID", feedTypeID_G);
								MyPromotionsDetailsIntent.putExtra("fabuID", fabuID_G);
								MyPromotionsDetailsIntent.putExtra("actionID", actionID_G);
								MyPromotionsDetailsIntent.putExtra("modelActionTypeID", modelActionTypeID_G);
								MyPromotionsDetailsIntent.putExtra("userActionTypeID", userActionTypeID_G);
								activity.startActivity(MyPromotionsDetailsIntent);
							}
						});
					}else if (imageURLList.get(1).get("imageType").equals("video")) {
						frameLayout_4_2.setVisibility(View.VISIBLE);

						ImageView imageV_4_2 = (ImageView) frameLayout_4_2.findViewById(R.id.imageV_4_2);
						ImageView imageVP_4_2 = (ImageView) frameLayout_4_2.findViewById(R.id.imageVP_4_2);

						if (imageURLList.get(1).get("imageThumbURL") != null) {
							Picasso.with(vi.getContext()).load(imageURLList.get(1).get("imageThumbURL")).placeholder(R.drawable.icon_dash_image_def).into(imageV_4_2);
						}

						imageV_4_2.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent feedDetailVideo = new Intent(activity, FeedDetailVideo.class);
								feedDetailVideo.putExtra("videoURL", imageURLList.get(1).get("imageURL"));
								feedDetailVideo.putExtra("totalLike", item.get("totalLike"));
								feedDetailVideo.putExtra("totalComment", item.get("totalComment"));
								feedDetailVideo.putExtra("title", item.get("name"));
								feedDetailVideo.putExtra("feedID", Integer.valueOf(item.get("feedID")));
								feedDetailVideo.putExtra("feedTypeID", Integer.valueOf(item.get("feedTypeID")));
								activity.startActivity(feedDetailVideo);
							}
						});
					}


					if (imageURLList.get(2).get("imageType").equals("image")) {
						image_4_3.setVisibility(View.VISIBLE);
						Picasso.with(vi.getContext()).load(imageURLList.get(2).get("imageURL")).placeholder(R.drawable.icon_dash_image_def).into(image_4_3);
						image_4_3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent MyPromotionsDetailsIntent = new Intent(activity, FeedDetail.class);
								MyPromotionsDetailsIntent.putExtra("feedID", feedID_G);
								MyPromotionsDetailsIntent.putExtra("feedTypeID", feedTypeID_G);
								MyPromotionsDetailsIntent.putExtra("fabuID", fabuID_G);
								MyPromotionsDetailsIntent.putExtra("actionID", actionID_G);
								MyPromotionsDetailsIntent.putExtra("modelActionTypeID", modelActionTypeID_G);
								MyPromotionsDetailsIntent.putExtra("userActionTypeID", userActionTypeID_G);
								activity.startActivity(MyPromotionsDetailsIntent);
							}
						});
					}else if (imageURLList.get(2).get("imageType").equals("video")) {
						frameLayout_4_3.setVisibility(View.VISIBLE);

						ImageView imageV_4_3 = (ImageView) frameLayout_4_3.findViewById(R.id.imageV_4_3);
						ImageView imageVP_4_3 = (ImageView) frameLayout_4_3.findViewById(R.id.imageVP_4_3);

						if (imageURLList.get(2).get("imageThumbURL") != null) {
							Picasso.with(vi.getContext()).load(imageURLList.get(2).get("imageThumbURL")).placeholder(R.drawable.icon_dash_image_def).into(imageV_4_3);
						}

						imageV_4_3.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent feedDetailVideo = new Intent(activity, FeedDetailVideo.class);
								feedDetailVideo.putExtra("videoURL", imageURLList.get(2).get("imageURL"));
								feedDetailVideo.putExtra("totalLike", item.get("totalLike"));
								feedDetailVideo.putExtra("totalComment", item.get("totalComment"));
								feedDetailVideo.putExtra("title", item.get("name"));
								feedDetailVideo.putExtra("feedID", Integer.valueOf(item.get("feedID")));
								feedDetailVideo.putExtra("feedTypeID", Integer.valueOf(item.get("feedTypeID")));
								activity.startActivity(feedDetailVideo);
							}
						});
					}

					// The fourth cell uses the entry at index 3, the last entry shown.
					if (imageURLList.get(3).get("imageType").equals("image")) {
						image_4_4.setVisibility(View.VISIBLE);
						Picasso.with(vi.getContext()).load(imageURLList.get(3).get("imageURL")).placeholder(R.drawable.icon_dash_image_def).into(image_4_4);
						image_4_4.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent MyPromotionsDetailsIntent = new Intent(activity, FeedDetail.class);
								MyPromotionsDetailsIntent.putExtra("feedID", feedID_G);
								MyPromotionsDetailsIntent.putExtra("feedTypeID", feedTypeID_G);
								MyPromotionsDetailsIntent.putExtra("fabuID", fabuID_G);
								MyPromotionsDetailsIntent.putExtra("actionID", actionID_G);
								MyPromotionsDetailsIntent.putExtra("modelActionTypeID", modelActionTypeID_G);
								MyPromotionsDetailsIntent.putExtra("userActionTypeID", userActionTypeID_G);
								activity.startActivity(MyPromotionsDetailsIntent);
							}
						});
					}else if (imageURLList.get(3).get("imageType").equals("video")) {
						frameLayout_4_4.setVisibility(View.VISIBLE);

						ImageView imageV_4_4 = (ImageView) frameLayout_4_4.findViewById(R.id.imageV_4_4);
						ImageView imageVP_4_4 = (ImageView) frameLayout_4_4.findViewById(R.id.imageVP_4_4);

						if (imageURLList.get(3).get("imageThumbURL") != null) {
							Picasso.with(vi.getContext()).load(imageURLList.get(3).get("imageThumbURL")).placeholder(R.drawable.icon_dash_image_def).into(imageV_4_4);
						}

						imageV_4_4.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								Intent feedDetailVideo = new Intent(activity, FeedDetailVideo.class);
								feedDetailVideo.putExtra("videoURL", imageURLList.get(3).get("imageURL"));
								feedDetailVideo.putExtra("totalLike", item.get("totalLike"));
								feedDetailVideo.putExtra("totalComment", item.get("totalComment"));
								feedDetailVideo.putExtra("title", item.get("name"));
								feedDetailVideo.putExtra("feedID", Integer.valueOf(item.get("feedID")));
								feedDetailVideo.putExtra("feedTypeID", Integer.valueOf(item.get("feedTypeID")));
								activity.startActivity(feedDetailVideo);
							}
						});
					}
				}
			}



			// Counts are shown as the raw strings from item; the like handler parses text5 back as
			// an integer.
			if (text5!=null) {text5.setText(item.get("totalLike"));}
            if (text7!=null) {text7.setText(item.get("totalComment"));}

            // Like, comment and share controls of the shared branch; the like and comment wiring
            // below runs only when both button4 and lLayout1 exist.
            final ImageButton button4 = (ImageButton) vi.findViewById(R.id.button4);
            final LinearLayout lLayout1 = (LinearLayout) vi.findViewById(R.id.lLayout1);
            final LinearLayout lLayout2 = (LinearLayout) vi.findViewById(R.id.lLayout2);
            final LinearLayout lLayout3 = (LinearLayout) vi.findViewById(R.id.lLayout3);

            final TextView lLayout1Text = (TextView) vi.findViewById(R.id.lLayout1Text);
            final TextView lLayout2Text = (TextView) vi.findViewById(R.id.lLayout2Text);
            final TextView lLayout3Text = (TextView) vi.findViewById(R.id.lLayout3Text);
            final ImageView lLayout1Image = (ImageView) vi.findViewById(R.id.lLayout1Image);
            final ImageView lLayout2Image = (ImageView) vi.findViewById(R.id.lLayout2Image);

            int colorButton = activity.getResources().getColor(R.color.buttonBackgroundColor);
            // Here the unliked colour is plain black, while theme 2 takes it from the
            // feedButtonColor resource.
            int colorBlack = Color.parseColor("#000000");

            if (text4 != null) {
                // Details longer than 200 characters are rendered as HTML with each newline turned
                // into a <br> tag, and the text then opens the full detail on tap; shorter details
                // keep the plain text set above. Example: a 250-character text with two newlines
                // gets two <br> tags. details must be present here, since toString is called on
                // it.
                if (item.get("details").toString().length() > 200){

                    text4.setText(Html.fromHtml(item.get("details").toString().replace("\n", "<br>")));

                    text4.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            // feedID is read again from item at tap time; it matches feedID_G
                            // unless the map has changed.
                            final Integer feedIDA = Integer.valueOf(item.get("feedID"));

                            Intent MyPromotionsDetailsIntent = new Intent(activity, FeedDetail.class);
                            MyPromotionsDetailsIntent.putExtra("feedID", feedIDA);
                            MyPromotionsDetailsIntent.putExtra("feedTypeID", feedTypeID_G);
                            MyPromotionsDetailsIntent.putExtra("fabuID", fabuID_G);
                            MyPromotionsDetailsIntent.putExtra("actionID", actionID_G);
                            MyPromotionsDetailsIntent.putExtra("modelActionTypeID", modelActionTypeID_G);
                            MyPromotionsDetailsIntent.putExtra("userActionTypeID", userActionTypeID_G);
                            activity.startActivity(MyPromotionsDetailsIntent);
                        }
                    });
                }
            }

			if (lLayout1Text!=null) {lLayout1Text.setText(getFieldValue("b.Like"));}
			if (lLayout2Text!=null) {lLayout2Text.setText(getFieldValue("b.Comment"));}
			if (lLayout3Text!=null) {lLayout3Text.setText(getFieldValue("b.Share"));}

			// Tapping the comment count sends guests to login and everyone else to the feed
			// detail.
			if (text7!=null) {text7.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(globalA.getLoginEmail().equals("guest@demo.example")) {
						Intent intent = new Intent(activity, LoginActivity2.class);
						activity.startActivity(intent);
					} else {
						Intent MyPromotionsDetailsIntent = new Intent(activity, FeedDetail.class);
						MyPromotionsDetailsIntent.putExtra("feedID", feedID_G);
						MyPromotionsDetailsIntent.putExtra("feedTypeID", feedTypeID_G);
						MyPromotionsDetailsIntent.putExtra("fabuID", fabuID_G);
						MyPromotionsDetailsIntent.putExtra("actionID", actionID_G);
						MyPromotionsDetailsIntent.putExtra("modelActionTypeID", modelActionTypeID_G);
						MyPromotionsDetailsIntent.putExtra("userActionTypeID", userActionTypeID_G);
						activity.startActivity(MyPromotionsDetailsIntent);
					}
				}
			});}

			// Opens the list of people who liked the feed only when the stored totalLike is above
			// zero; guests go to login.
			button4.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(globalA.getLoginEmail().equals("guest@demo.example")){
						Intent intent = new Intent(activity, LoginActivity2.class);
						activity.startActivity(intent);
					} else {
						// Reads the count from item, which the like handler updates, so a like
						// made in this row makes the list open even if the server's count was 0.
						Integer currentLikeSize = Integer.valueOf(item.get("totalLike"));
						if (currentLikeSize > 0) {
							Intent intent = new Intent(activity, FeedDetailLikes.class);
							intent.putExtra("feedID", feedID_G);
							intent.putExtra("feedTypeID", feedTypeID_G);
							activity.startActivity(intent);
						}
					}
				}
			});

            if (button4!=null && lLayout1!=null) {
				// Same toggle scheme as theme 2: button4 at 0.3 alpha means liked, and the click
				// handler reads it back. actionTypeID must hold an integer string.
				if(Integer.valueOf(item.get("actionTypeID")) == 1) {
                    button4.setAlpha((float) 0.3);
                    if (lLayout1Text != null) {lLayout1Text.setTextColor(colorButton);}
                    if (lLayout1Image != null) {lLayout1Image.setColorFilter(colorButton);}
				} else {
                    button4.setAlpha(1);
                    if (lLayout1Text != null) {lLayout1Text.setTextColor(colorBlack);}
                    if (lLayout1Image != null) {lLayout1Image.setColorFilter(colorBlack);}
				}

                lLayout1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View viewOC) {
                        if (globalA.getLoginEmail().equals("guest@demo.example")) {
                            Intent intent = new Intent(activity, LoginActivity2.class);
                            activity.startActivity(intent);
                        } else {
                            // Alpha 1 means not yet liked: the tap likes and sends action type 2,
                            // otherwise it unlikes and sends 3.
                            if (button4.getAlpha() == 1) {
                                button4.setAlpha((float) 0.3);
                                if (lLayout1Text != null) {lLayout1Text.setTextColor(colorButton);}
                                if (lLayout1Image != null) {lLayout1Image.setColorFilter(colorButton);}
                                // Parses text5, so text5 must exist and hold an integer. Example:
                                // a count of 3 becomes 4 on like and 3 again on unlike.
                                Integer currentLike = Integer.valueOf(text5.getText().toString());
                                String newLike = Integer.toString(currentLike + 1);
                                text5.setText(newLike);
                                // State and count are saved into the live map so a recycled row
                                // shows them on its next bind.
                                item.put("actionTypeID","1");
                                item.put("totalLike",newLike);
                                new UpdateLikes(activity,feedID_G,2,actionID_G,modelActionTypeID_G,userActionTypeID_G).execute();
                            } else {
                                button4.setAlpha(1);
                                if (lLayout1Text != null) {lLayout1Text.setTextColor(colorBlack);}
                                if (lLayout1Image != null) {lLayout1Image.setColorFilter(colorBlack);}
                                Integer currentLike = Integer.valueOf(text5.getText().toString());
                                String newLike = Integer.toString(currentLike - 1);
                                text5.setText(newLike);
                                item.put("actionTypeID","0");
                                item.put("totalLike",newLike);
                                new UpdateLikes(activity,feedID_G,3,actionID_G,modelActionTypeID_G,userActionTypeID_G).execute();
                            }
                        }
                    }
                });

				if(lLayout2 != null) {
					lLayout2.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (globalA.getLoginEmail().equals("guest@demo.example")) {
								Intent intent = new Intent(activity, LoginActivity2.class);
								activity.startActivity(intent);
							} else {
								// Opens wizard transaction 116 in state 1 with the feedID stored
								// in Global first, the same as the theme-2 comment button.
								globalA.addSwStateData("sw_tranID_116", "1");
								globalA.addSWParameter(Integer.toString(feedID_G), "feedID", "142");

								Intent SW_tabs = new Intent(activity, ScenarioWizardTabs.class);
								SW_tabs.putExtra("tranID", 116);
								SW_tabs.putExtra("stateID", "1");
								activity.startActivity(SW_tabs);
							}
						}
					});
				}

            }

			// Attribute codes: 1 shows share, 4 shows the rate bar, and 5 shows both the rate bar
			// and the totals. Example: "1,5" enables share, rating and totals; "4" enables rating
			// only. Codes are matched exactly, so a space after a comma stops a match.
			Boolean shareStatus = false;
			Boolean rateStatus = false;
			Boolean rateTotalStatus = false;
			if (Arrays.asList(attributeList).contains("1")) {shareStatus = true;}
			if (Arrays.asList(attributeList).contains("4")) {rateStatus = true;}
			if (Arrays.asList(attributeList).contains("5")) {rateStatus = true;rateTotalStatus = true;}

            if (lLayout3!=null) {
				if (shareStatus) {
					lLayout3.setVisibility(View.VISIBLE);
				} else {
					// INVISIBLE rather than GONE keeps the share slot's space, so the other
					// buttons keep their positions.
					lLayout3.setVisibility(View.INVISIBLE);
				}
            lLayout3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
					if(globalA.getLoginEmail().equals("guest@demo.example")) {
						Intent intent = new Intent(activity, LoginActivity2.class);
						activity.startActivity(intent);
					} else {
						// The shared text is the details field, or empty when it is absent.
						String shareText = (item.get("details") != null) ? item.get("details") : "";

						try {
							JSONArray feedImageJson = new JSONArray(item.get("feedImageJson").toString());
							if (feedImageJson.length() > 0) {
								for (int i = 0; i < feedImageJson.length(); i++) {
									JSONObject feedImage = feedImageJson.getJSONObject(i);
									String imageURL = feedImage.getString("imageURL");
									String imageURLExt = FilenameUtils.getExtension(imageURL);

									if (imageURLExt.equals("jpg") || imageURLExt.equals("jpeg") || imageURLExt.equals("png") || imageURLExt.equals("gif") ) {
										break;
									}
								}
							}
						} catch (JSONException JSex) {
							Log.v("JSONException", JSex.getMessage().toString());
						}

						Intent shareFeed = new Intent(Intent.ACTION_SEND);
						shareFeed.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
						shareFeed.setType("image/*");
						shareFeed.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						shareFeed.putExtra(Intent.EXTRA_TEXT, shareText);

						// The attached picture is taken from image_1, the single-image tile. When
						// that tile is not shown or has no drawable, only the text is shared.
						if (image_1.isShown() && image_1.getDrawable()!=null) {
							Bitmap bitmap = ((BitmapDrawable) image_1.getDrawable()).getBitmap();
							shareFeed.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap,"","")));
						}

						activity.startActivity(Intent.createChooser(shareFeed, getFieldValue("t.ShareFeed")));
					}
                }
            });}

            // The name opens the feed detail with all six IDs.
            if(text1!=null){text1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                Intent MyPromotionsDetailsIntent = new Intent(activity, FeedDetail.class);
                MyPromotionsDetailsIntent.putExtra("feedID", feedID_G);
                MyPromotionsDetailsIntent.putExtra("feedTypeID", feedTypeID_G);
                MyPromotionsDetailsIntent.putExtra("fabuID", fabuID_G);
				MyPromotionsDetailsIntent.putExtra("actionID", actionID_G);
				MyPromotionsDetailsIntent.putExtra("modelActionTypeID", modelActionTypeID_G);
				MyPromotionsDetailsIntent.putExtra("userActionTypeID", userActionTypeID_G);
                activity.startActivity(MyPromotionsDetailsIntent);
                    } });}

            // The date opens the same feed detail as the name.
            if(text6!=null){text6.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent MyPromotionsDetailsIntent = new Intent(activity, FeedDetail.class);
                    MyPromotionsDetailsIntent.putExtra("feedID", feedID_G);
                    MyPromotionsDetailsIntent.putExtra("feedTypeID", feedTypeID_G);
                    MyPromotionsDetailsIntent.putExtra("fabuID", fabuID_G);
					MyPromotionsDetailsIntent.putExtra("actionID", actionID_G);
					MyPromotionsDetailsIntent.putExtra("modelActionTypeID", modelActionTypeID_G);
					MyPromotionsDetailsIntent.putExtra("userActionTypeID", userActionTypeID_G);
                    activity.startActivity(MyPromotionsDetailsIntent);
                } });}

                // An feedEditStatus of "1" makes the edit and delete items available in the menu;
                // the key must be present, since the menu compares it each time it opens.
                final String feedEditStatus = item.get("feedEditStatus");

                ImageButton image3 = (ImageButton) vi.findViewById(R.id.image3);
                if(image3!=null){
                    // Shown first, then hidden for feed type 4, so a recycled row always ends in
                    // the right state.
                    image3.setVisibility(View.VISIBLE);

                    if((feedTypeID_G == 4 || feedTypeID_G == 1)) { image3.setVisibility(View.GONE);}

                    image3.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View view) {
                            // Builds a new popup on each tap. The edit, delete and report items
                            // are relabelled from the language map, and edit and delete stay
                            // hidden and disabled unless feedEditStatus is "1". These changes are
                            // made after show() on the same Menu object.
                            PopupMenu menu = new PopupMenu(activity, view);
                            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                // The parameter named item here is the MenuItem and hides the row
                                // map of the same name inside this method.
                                public boolean onMenuItemClick(MenuItem item) {
                                    int id = item.getItemId();

                                    switch (id) {
                                        case R.id.item_edit: {
											// Every menu action first sends guests to login.
											if(globalA.getLoginEmail().equals("guest@demo.example")){
												Intent intent = new Intent(activity, LoginActivity2.class);
												activity.startActivity(intent);
											} else {
											// Edit opens wizard transaction 115 in state 2 with
											// feedID as editID, after storing the feedID in
											// Global.
											globalA.addSwStateData("sw_tranID_115", "2");
											globalA.addSWParameter(Integer.toString(feedID_G), "feedID", "0");

											Intent SW_tabs = new Intent(activity, ScenarioWizardTabs.class);
											SW_tabs.putExtra("tranID", 115);
											SW_tabs.putExtra("editID", feedID_G);
											SW_tabs.putExtra("stateID", "2");
											activity.startActivity(SW_tabs);
											}
                                            break;
                                        }
                                        case R.id.item_delete: {
											if(globalA.getLoginEmail().equals("guest@demo.example")){
												Intent intent = new Intent(activity, LoginActivity2.class);
												activity.startActivity(intent);
											} else {
												// Delete asks for confirmation; setCancelable(false)
												// means the dialog closes only through its Yes or No
												// buttons.
												AlertDialog.Builder deleteFeedBuild = new AlertDialog.Builder(activity);
												deleteFeedBuild.setMessage(getFieldValue("t.DeleteFeedConfirm")).setCancelable(false).setPositiveButton(getFieldValue("b.Yes"), new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {

														// The server call runs in the background while the
														// row is removed at once. position was captured at
														// bind time, so it must still point at this item
														// when Yes is tapped.
														new FeedActions(activity, feedID_G, 7).execute();
														data.remove(position);
														notifyDataSetChanged();

													}
												}).setNegativeButton(getFieldValue("b.No"), new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {
														dialog.cancel();
													}
												});
												AlertDialog deleteFeedConfirm = deleteFeedBuild.create();
												deleteFeedConfirm.show();
											}
                                            break;
                                        }
                                        case R.id.item_report: {
											if(globalA.getLoginEmail().equals("guest@demo.example")){
												Intent intent = new Intent(activity, LoginActivity2.class);
												activity.startActivity(intent);
											} else {
												// Report opens wizard transaction 271 in state 2
												// with feedID as editID, after storing the feedID in
												// Global.
												globalA.addSwStateData("sw_tranID_271", "2");
												globalA.addSWParameter(Integer.toString(feedID_G), "feedID", "0");
												Intent SW_tabs = new Intent(activity, ScenarioWizardTabs.class);
												SW_tabs.putExtra("tranID", 271);
												SW_tabs.putExtra("editID", feedID_G);
												SW_tabs.putExtra("stateID", "2");
												activity.startActivity(SW_tabs);
											}
                                            break;
                                        }
                                        default:
                                            break;
                                    }

                                    // Returns true for every item, which marks the click as
                                    // handled.
                                    return true;
                                }
                            });

                            // The menu resource must contain item_edit, item_delete and
                            // item_report, since the items are used without null checks below.
                            menu.inflate(R.menu.pop_menu);
                            menu.show();

                            MenuItem mItemEdit = menu.getMenu().findItem(R.id.item_edit);
                            MenuItem mItemDelete = menu.getMenu().findItem(R.id.item_delete);
                            MenuItem mItemReport = menu.getMenu().findItem(R.id.item_report);

                            mItemEdit.setVisible(false);
                            mItemEdit.setEnabled(false);
                            mItemDelete.setVisible(false);
                            mItemDelete.setEnabled(false);

                            mItemEdit.setTitle(getFieldValue("b.Edit"));
                            mItemDelete.setTitle(getFieldValue("b.Delete"));
                            mItemReport.setTitle(getFieldValue("b.ReportThisFeed"));

                            if (feedEditStatus.equals("1")) {
                                mItemEdit.setVisible(true);
                                mItemEdit.setEnabled(true);
                                mItemDelete.setVisible(true);
                                mItemDelete.setEnabled(true);
                            }
                        }
                    });
                }

				ImageButton image4 = (ImageButton) vi.findViewById(R.id.image4);
				if(image4!=null){
					// The location button starts hidden and is shown only when the coordinates
					// pass the checks below.
					image4.setVisibility(View.GONE);
					if (item.get("coordinates") != null) {
						Log.v("Coordinates : ", position + " ::: " + item.get("coordinates"));

						// Shown only when the coordinates parse to a non-zero latitude and a
						// non-zero longitude. Example: "41.0,29.0" shows the button; "0,0" or a
						// missing key hides it. The value needs two comma-separated numbers, or
						// the split and Float parsing throw.
						String[] coordinates = (item.get("coordinates")).split(",");

						Float latitude = Float.valueOf(coordinates[0]);
						Float longitude = Float.valueOf(coordinates[1]);

						if (latitude != 0 && longitude != 0) {
							image4.setVisibility(View.VISIBLE);

							image4.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Intent MyPromotionsDetailsIntent = new Intent(activity, FeedDetail.class);
									MyPromotionsDetailsIntent.putExtra("feedID", feedID_G);
									MyPromotionsDetailsIntent.putExtra("feedTypeID", feedTypeID_G);
									MyPromotionsDetailsIntent.putExtra("fabuID", fabuID_G);
									MyPromotionsDetailsIntent.putExtra("actionID", actionID_G);
									MyPromotionsDetailsIntent.putExtra("modelActionTypeID", modelActionTypeID_G);
									MyPromotionsDetailsIntent.putExtra("userActionTypeID", userActionTypeID_G);
									activity.startActivity(MyPromotionsDetailsIntent);
								} });

						} else {
							image4.setVisibility(View.GONE);
						}
					} else {
						image4.setVisibility(View.GONE);
					}
				}

            // The rating widgets are hidden, then rateDataJson fills the total, the count and the
            // user's own rate; a parse failure leaves all three at 0.
            FrameLayout frameLayoutRate = (FrameLayout) vi.findViewById(R.id.frameLayoutRate);
			FrameLayout frameLayoutRateTotal = (FrameLayout) vi.findViewById(R.id.frameLayoutRateTotal);
				if (frameLayoutRate!=null || frameLayoutRateTotal!=null) {

					Integer totalRate = 0;
					Integer totalRateCount = 0;
					Integer feedUserRate = 0;

					frameLayoutRate.setVisibility(View.GONE);
					frameLayoutRateTotal.setVisibility(View.GONE);

				try {
					JSONObject rateData = new JSONObject(item.get("rateDataJson").toString());
					totalRate = rateData.getInt("totalRate");
					totalRateCount = rateData.getInt("totalRateCount");
					feedUserRate = rateData.getInt("feedUserRate");
				} catch (JSONException j) {
					Log.v("JSONException",j.getMessage().toString());
				}

					// The bar starts at the user's stored rate. While dragging, the label shows
					// the progress with a floor of 1, so progress 0 reads as 1.
					if (rateStatus) {

						SeekBar seekBarRate = (SeekBar) frameLayoutRate.findViewById(R.id.seekBarRate);
						final TextView textViewRate = (TextView) frameLayoutRate.findViewById(R.id.textViewRate);

						frameLayoutRate.setVisibility(View.VISIBLE);

						seekBarRate.setProgress(feedUserRate);
						textViewRate.setText(feedUserRate.toString());

						// UpdateRates looks up the count, the total and the bar inside this row
						// view when it finishes.
						final View finalView = vi;
						seekBarRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								Integer rate = 1;
								if (progress >= 1) {
									rate = progress;
								}
								textViewRate.setText(rate.toString());
							}

							public void onStartTrackingTouch(SeekBar seekBar) {}

							public void onStopTrackingTouch(SeekBar seekBar) {
								// On release the bar is disabled and dimmed until UpdateRates
								// finishes, which blocks a second submission meanwhile.
								seekBar.setEnabled(false);
								seekBar.setAlpha(0.5f);
								// The map is fetched by the position captured at bind time, and
								// UpdateRates writes the new totals into that map.
								Map<String,String> itemA = getItem(position);
								new UpdateRates(activity, finalView, itemA, feedID_G, 0, actionID_G, modelActionTypeID_G, seekBar.getProgress()).execute();

							}
						});
					}

					// Code 5 also shows the totals block with its translated title, the rate count
					// and the total.
					if (rateTotalStatus) {
						TextView textViewRateTotalTitle = (TextView) vi.findViewById(R.id.textViewRateTotalTitle);
						TextView textViewRateCount = (TextView) vi.findViewById(R.id.textViewRateCount);
						TextView textViewRateTotal = (TextView) vi.findViewById(R.id.textViewRateTotal);

						frameLayoutRateTotal.setVisibility(View.VISIBLE);

						textViewRateTotalTitle.setText(getFieldValue("t.TotalRateResult"));
						textViewRateCount.setText(totalRateCount.toString());
						textViewRateTotal.setText(totalRate.toString());
					}


				}

			FrameLayout frameLayoutProducts = (FrameLayout) vi.findViewById(R.id.frameLayoutProducts);
				final LinearLayout linearLayoutProducts = (LinearLayout) vi.findViewById(R.id.linearLayoutProducts);

				if (frameLayoutProducts!=null && linearLayoutProducts!=null) {
					int scrollItemSize = 0;
					// Only theme 14 gets this product strip; every other theme hides it, so a
					// recycled row drops old products.
					if (themeTypeID_G == 14) {
						frameLayoutProducts.setVisibility(View.VISIBLE);
						// The strip is cleared first so tiles from an earlier bind do not remain.
						if (linearLayoutProducts.getChildCount() > 0) {
							linearLayoutProducts.removeAllViews();
						}
						try {
							JSONArray feedProductJson = new JSONArray(item.get("feedProductsJson").toString());
							scrollItemSize = feedProductJson.length();
							for (int i = 0; i < feedProductJson.length(); i++) {
								final JSONObject feedProduct = feedProductJson.getJSONObject(i);

								LayoutInflater inflater = LayoutInflater.from(activity);
								RelativeLayout feedItemProduct = (RelativeLayout) inflater.inflate(R.layout.feed_item_product, null, false);
								feedItemProduct.getWidth();

								ImageView imageViewImage = (ImageView) feedItemProduct.findViewById(R.id.imageViewImage);
								TextView textViewName = (TextView) feedItemProduct.findViewById(R.id.textViewName);
								TextView textViewPoint = (TextView) feedItemProduct.findViewById(R.id.textViewPoint);
								Button buttonAddBasket = (Button) feedItemProduct.findViewById(R.id.buttonAddBasket);

								TextView textViewPrice = (TextView) feedItemProduct.findViewById(R.id.textViewPrice);
								RelativeLayout relativeLayoutPriceDiscounted = (RelativeLayout) feedItemProduct.findViewById(R.id.relativeLayoutPriceDiscounted);

								TextView rTextViewPrice = (TextView) feedItemProduct.findViewById(R.id.rTextViewPrice);
								TextView rTextViewDiscountedPrice = (TextView) feedItemProduct.findViewById(R.id.rTextViewDiscountedPrice);
								TextView textViewDiscountRate = (TextView) feedItemProduct.findViewById(R.id.textViewDiscountRate);

								Picasso.with(vi.getContext()).load(feedProduct.getString("imageURL")).placeholder(R.drawable.icon_dash_image_def).into(imageViewImage);
								textViewName.setText(feedProduct.getString("name"));
								textViewPoint.setText(" " + feedProduct.getInt("point") + " ");

								final double discountedPriceA;

								// Same price display as the theme-2 strip: a positive discount
								// shows the struck original, the discounted price and the rate,
								// and sets the buy-now total to discountedPrice; otherwise price
								// is shown and used.
								if (feedProduct.getInt("discount") > 0) {

									discountedPriceA = feedProduct.getDouble("discountedPrice");

									relativeLayoutPriceDiscounted.setVisibility(View.VISIBLE);
									textViewPrice.setVisibility(View.GONE);

									rTextViewPrice.setText(globalA.priceFormat(feedProduct.getDouble("price")) + " " + feedProduct.getString("crCode"));
									rTextViewPrice.setPaintFlags(rTextViewPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
									rTextViewDiscountedPrice.setText(globalA.priceFormat(feedProduct.getDouble("discountedPrice")) + " " + feedProduct.getString("crCode"));
									textViewDiscountRate.setText("%" + Integer.toString(feedProduct.getInt("discount")));

								} else {

									discountedPriceA = feedProduct.getDouble("price");

									relativeLayoutPriceDiscounted.setVisibility(View.GONE);
									textViewPrice.setVisibility(View.VISIBLE);

									textViewPrice.setText(globalA.priceFormat(feedProduct.getDouble("price")) + " " + feedProduct.getString("crCode"));
								}

								buttonAddBasket.setText(feedProduct.getString("buttonText"));

								final Integer productID = feedProduct.getInt("productID");
								final Integer oCompanyID = feedProduct.getInt("oCompanyID");
								final Integer npID = feedProduct.getInt("npID");
								final Integer processTypeID = feedProduct.getInt("processTypeID");
								final Integer fieldID = feedProduct.getInt("fieldID");

								final Integer tranID = feedProduct.getInt("tranID");
								final String productName = feedProduct.getString("name");

								// A tile tap always opens product detail; only the button routes
								// by processTypeID.
								feedItemProduct.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent productDetailIntent = new Intent(activity, MainMenuProductDetail.class);
										productDetailIntent.putExtra("productId", Integer.toString(productID));
										productDetailIntent.putExtra("oCompanyID", Integer.toString(oCompanyID));
										productDetailIntent.putExtra("npID", Integer.toString(npID));
										productDetailIntent.putExtra("actionID",actionID_G);
										productDetailIntent.putExtra("modelActionTypeID",modelActionTypeID_G);
										activity.startActivity(productDetailIntent);
									}
								});

								final double finalDiscountedPriceA = discountedPriceA;
								buttonAddBasket.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// The button routes like the other product strips: by
										// processTypeID, then by fieldID.
										if(processTypeID == 11 || processTypeID == 12){
											if(fieldID > 0){
												Intent productDetailIntent = new Intent(activity, MainMenuProductDetail.class);
												productDetailIntent.putExtra("productId", Integer.toString(productID));
												productDetailIntent.putExtra("oCompanyID", Integer.toString(oCompanyID));
												productDetailIntent.putExtra("npID", Integer.toString(npID));
												productDetailIntent.putExtra("actionID",actionID_G);
												productDetailIntent.putExtra("modelActionTypeID",modelActionTypeID_G);
												activity.startActivity(productDetailIntent);
											} else {

												if(processTypeID == 11){

													// Same five-value order for setProductBasket:
													// typeID, stateCode, productID, oCompanyID, npID.
													String[] parameter = {"3","1",Integer.toString(productID),Integer.toString(oCompanyID),Integer.toString(npID)};

													new setProductBasket(activity, parameter).execute();

												} else if(processTypeID == 12){

													ArrayList< Map<String,String> > productBuyNowData = new ArrayList< Map<String,String> >();

													try {

														HashMap<String,String> product_i = new HashMap<String,String>();
														product_i.put("productID",              Integer.toString(feedProduct.getInt("productID")));
														product_i.put("name",                   feedProduct.getString("name"));
														product_i.put("barcode",                "");
														product_i.put("price",                  Double.toString(feedProduct.getDouble("price")));
														product_i.put("deliveryTime",           "0");
														product_i.put("deliveryFee",            "0");
														product_i.put("details",                "");
														product_i.put("stockCount",             "0");
														product_i.put("discount",               Integer.toString(feedProduct.getInt("discount")));
														product_i.put("point",                  Integer.toString(feedProduct.getInt("point")));
														product_i.put("discountedPrice",        Double.toString(feedProduct.getDouble("discountedPrice")));
														product_i.put("crCode",                 feedProduct.getString("crCode"));
														product_i.put("crUnicode",              "");
														product_i.put("disRate",                "0");
														product_i.put("status",                 "1");
														product_i.put("groupID",                "0");
														product_i.put("count",                  "1");
														product_i.put("quantity",               "1");
														product_i.put("cartProductID",          "0");
														productBuyNowData.add(product_i);
													} catch (JSONException e) {
														e.printStackTrace();
													}

													ArrayList< Map<String,String> > eArray = new ArrayList< Map<String,String> >();

													ArrayList< Map<String,String> > company = new ArrayList< Map<String,String> >();
													HashMap<String,String> company_1 = new HashMap<String,String>();
													company_1.put("companyID", Integer.toString(globalA.getCompanyId()));
													company_1.put("companyName", globalA.getCompanyName());
													company_1.put("total", String.format("%.2f", finalDiscountedPriceA));
													company.add(company_1);

													Intent intentA = new Intent(activity, OrderConfirm.class);

													intentA.putExtra("product", productBuyNowData);

													intentA.putExtra("prepaid", eArray);
													intentA.putExtra("promotion", eArray);

													intentA.putExtra("company", company);

													intentA.putExtra("totalPayment",  String.format("%.2f", finalDiscountedPriceA).replace(",","."));

													intentA.putExtra("typeId",  9);

													activity.startActivity(intentA);
												}
											}
										}else if(processTypeID == 13){
											// The wizard state and parameters must be in Global
											// before the wizard starts.
											globalA.addSwStateData("sw_tranID_" + String.valueOf(tranID), "2");
											globalA.addSWParameter(Integer.toString(feedID_G), "feedID", "137");
											globalA.addSWParameter(Integer.toString(actionID_G), "actionID", "137");
											globalA.addSWParameter(Integer.toString(modelActionTypeID_G), "modelActionTypeID", "137");
											globalA.addSWParameter(Integer.toString(productID), "productID", "137");

											Intent SW_tabs = new Intent(activity, ScenarioWizardTabs.class);
											SW_tabs.putExtra("tranID", tranID);
											SW_tabs.putExtra("stateID", "2");
											SW_tabs.putExtra("editID", actionID_G);
											SW_tabs.putExtra("titleText", productName);
											activity.startActivity(SW_tabs);
										}
									};
								});
								// Tiles are added in JSON order, the first at scroll offset 0.
								linearLayoutProducts.addView(feedItemProduct);
							}
						} catch (JSONException JEX) {
							Log.v("JSONException", JEX.getMessage().toString());
						}

						final HorizontalScrollView_v1 scrollViewProducts = (HorizontalScrollView_v1) vi.findViewById(R.id.scrollViewProducts);

						scrollViewProducts.setOnTouchListener(new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								// On finger lift, startScrollerTask starts watching for the scroll
								// to stop; returning false keeps normal scrolling.
								if(event.getAction() == MotionEvent.ACTION_UP) {
									scrollViewProducts.startScrollerTask();
								}

								return false;
							}
						});

						// Each tile is taken as 110 dp, the same width as in the theme-2 strip.
						final int finalScrollItemWidth = (int) (110 * density);

						final int finalScrollItemSize = scrollItemSize;

						// Snap the product strip to the nearest item once scrolling stops
						scrollViewProducts.setOnScrollStoppedListener(new HorizontalScrollView_v1.OnScrollStoppedListener(){
							@Override
							public void onScrollStopped(){
								// Rounds the stop position to the nearest tile edge. Example: with
								// 330 px tiles at density 3, scrollX 700 gives page 2.12, which
								// rounds down to 660.
								float currentPosition = scrollViewProducts.getScrollX();
								float pagesCount = finalScrollItemSize;
								float pageLengthInPx = pagesCount * finalScrollItemWidth;

								float currentPage = currentPosition / finalScrollItemWidth;
								Boolean isBehindHalfScreen = (currentPage - (int) currentPage) > .5;

								float edgePosition = 0;

								if (isBehindHalfScreen) {
									edgePosition = (int) (currentPage + 1) * finalScrollItemWidth;
								} else {
									edgePosition = (int) (currentPage) * finalScrollItemWidth;
								}

								// Snaps only before the end of the strip: tile count times tile
								// width minus the view's width.
								if (currentPosition < pageLengthInPx - scrollViewProducts.getWidth()) {
									ObjectAnimator objectAnimator = ObjectAnimator.ofInt(
											scrollViewProducts,
											"scrollX",
											(int) currentPosition, (int) edgePosition);
									objectAnimator.setDuration(200);
									objectAnimator.start();
								}


							}
						});

					}else{
						frameLayoutProducts.setVisibility(View.GONE);
					}
				}



				// Quick-menu grid for feed type 4: filled from the cached menuData when present,
				// otherwise fetched by GetTranTypeCategories, which then caches its result into
				// item.
				TwoWayView gridView1 = (TwoWayView) vi.findViewById(R.id.gridView1);
				if(gridView1!=null){
					gridView1.setVisibility(View.GONE);

					final ProgressBar progressBarSpeedMenu = (ProgressBar) vi.findViewById(R.id.progressBarSpeedMenu);

					if(feedTypeID_G == 4) {
						// Feed type 4 rows hide the location button even when coordinates were set
						// above.
						if (image4!=null) {image4.setVisibility(View.GONE);}
						gridView1.setVisibility(View.VISIBLE);

						final ArrayList<Map<String, String>> arrayListMenu = new ArrayList<Map<String, String>>();

						String[] from = new String[]{"name", "imageURL"};
						int[] to = new int[]{R.id.text1, R.id.image1};

						// The grid adapter wraps arrayListMenu, so filling that list and calling
						// notifyDataSetChanged updates the grid; GetTranTypeCategories writes into
						// the same list.
						final SimpleAdapterNew simpleAdapterGrid = new SimpleAdapterNew(activity, arrayListMenu, R.layout.gridview_menu, from, to);

						gridView1.setAdapter(simpleAdapterGrid);

						Integer tranCallerTypeID = 2;

						// With no cache yet, the fetch runs in the background and the progress bar
						// is hidden at once, so the grid stays empty until the task publishes.
						if (item.get("menuData") == null) {

							new GetTranTypeCategories(activity, feedID_G, tranCallerTypeID, arrayListMenu, item, simpleAdapterGrid).execute();
                            progressBarSpeedMenu.setVisibility(View.GONE);

						} else {
							try {
								// Cached rows are parsed back from the JSON string the task
								// stored; a malformed entry ends the loop and keeps the rows
								// parsed so far.
								JSONArray menuEntries = new JSONArray(item.get("menuData"));

								for (int l = 0; l < menuEntries.length(); l++) {
									JSONObject menuEntry = new JSONObject(menuEntries.get(l).toString());
									HashMap<String, String> menuRow = new HashMap<String, String>();
									menuRow.put("name", menuEntry.getString("name"));
									menuRow.put("imageURL", menuEntry.getString("imageURL"));
									menuRow.put("tranID", menuEntry.getString("tranID"));
									menuRow.put("actionTypeID", menuEntry.getString("actionTypeID"));
									arrayListMenu.add(menuRow);
								}
							} catch (JSONException JEX) {
								Log.v("JSONException", JEX.getMessage().toString());
							}
                            progressBarSpeedMenu.setVisibility(View.GONE);
						}

						simpleAdapterGrid.notifyDataSetChanged();

						gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> av, View view, int i, long l) {
								// Entries with actionTypeID 1 need a login, so guests go to login;
								// any other entry, or any non-guest, opens the wizard for the
								// entry's tranID.
								final Integer actionTypeID_ = Integer.valueOf(arrayListMenu.get(i).get("actionTypeID"));

								if(actionTypeID_.equals(1) && globalA.getLoginEmail().equals("guest@demo.example")) {
									Intent intent = new Intent(activity, LoginActivity2.class);
									activity.startActivity(intent);
								} else {
									final Integer tranIDA = Integer.valueOf(arrayListMenu.get(i).get("tranID"));
									final String tranNameA = arrayListMenu.get(i).get("name");
									menuItemClick(activity, tranIDA, tranNameA);
								}
							}
						});
					}
				}

			}
        
        return vi;
    }

	/**
	 * Opens the scenario wizard in state 1 with the given transaction and title; unlike the
	 * product and comment paths, it stores nothing in Global first.
	 */
	private void menuItemClick(final Context contextB, final Integer tranID, final String tranName) {

		Intent SW_tabs = new Intent(contextB, ScenarioWizardTabs.class);
		SW_tabs.putExtra("tranID", tranID);
		SW_tabs.putExtra("stateID", "1");
		SW_tabs.putExtra("titleText", tranName);
		contextB.startActivity(SW_tabs);
	}
	
	/**
	 * Falls back to the key itself, so a missing translation shows b.Like rather than empty text.
	 * languageFields must be loaded, which getView does before any call.
	 */
	private String getFieldValue(String fieldName){
		
		String ret = fieldName;
		if(languageFields.get(fieldName) != null){
			ret = languageFields.get(fieldName);
		}
		
		return ret;
	}
	
	// Adds a text label above the given view that animates upward and is removed after 500 ms
	private void animateText(FrameLayout targetView, View view, String text) {
		
		// Places the label at the anchor's left edge and 20 dp above its top, in the coordinates
		// of targetView.
		float density = activity.getResources().getDisplayMetrics().density;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final TextView textView_1 = new TextView(activity);
        
        textView_1.setLayoutParams(layoutParams);
        textView_1.setText(text);
        textView_1.setX(view.getLeft());
        textView_1.setY(view.getTop()-(20*density));
        textView_1.setTextColor(activity.getResources().getColor(R.color.buttonBackgroundColor));
        
        targetView.addView(textView_1);

    	textView_1.setShadowLayer((float) 1.6, (float) 1.5, (float) 1.3, Color.parseColor("#000000"));
        textView_1.setAnimation(AnimationUtils.loadAnimation(activity, R.anim.move_fo));
        
        // A 500 ms timer ticking every 100 ms only acts in onFinish, which removes the label from
        // its parent; the label must still be attached then, because getParent is cast and used
        // directly.
        CountDownTimer cdt2 = new CountDownTimer(500, 100) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {

	            ((ViewManager)textView_1.getParent()).removeView(textView_1);
			}
        };
        cdt2.start();		
	}
	
	/**
	 * Adds a product to the server-side basket through the UpdateProduct SOAP call and then
	 * refreshes the basket badge. parameter must hold five strings in order: typeID, stateCode,
	 * productID, oCompanyID, npID.
	 */
	public class setProductBasket extends AsyncTask<Object, Void, String> {

		Context context;
		/**
		 * Stays "0" unless a successful reply carries badgeCount, so any failed call sets the
		 * badge to 0 in onPostExecute.
		 */
		String badgeCount = "0";
		String[] parameter;

		public setProductBasket(Context context, String[] parameter) {
			this.context = context;
			this.parameter = parameter;
		}

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(Object... params) {

			// Session values are read from Global on the worker thread when the task runs, not
			// when it was created.
			String serviceUrl = globalA.getServiceUrl();
			String loginId = globalA.getLoginId();
			String applicationId = globalA.getApplicationId();
			String loginToken = globalA.getLoginToken();
			String version = globalA.getVersion();
			Integer companyIdA = globalA.getCompanyIdA();
			Integer companyIdB = globalA.getCompanyIdB();
			Integer serverBasketId = globalA.getServerBasketId();

			String soapMethodName = "UpdateProduct";
			String soapNameSpace = "http://tempuri.org/";
			String soapAction = soapNameSpace + soapMethodName;
			String URL = serviceUrl + "?op=" + soapMethodName;
			String languageCode = globalA.getLanguageCode();

			// The timestamp is the current local time formatted as yyyy-MM-dd'T'HH:mm:ss.SSS in
			// the device time zone; Locale.US keeps the digits ASCII.
			Calendar cal = Calendar.getInstance();
			Date currentLocalTime = cal.getTime();
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);

			String typeID = parameter[0];
			String stateCode = parameter[1];
			String productID = parameter[2];
			String oCompanyID = parameter[3];
			String npID = parameter[4];

			// The envelope carries the session fields in publics and one cart product with count
			// 1; cartID is the server basket ID from Global and totalPayment is fixed at 0.
			String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"+
				"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n"+
				"  <soap:Body>\n"+
				"    <UpdateProduct xmlns=\"http://tempuri.org/\">\n"+
				"      <request>\n" +
				"       <publics>\n" +
				"           <keys>\n"+
				"               <keyIndex>1</keyIndex>\n"+
				"               <keyStr>a</keyStr>\n"+
				"               <IID>1</IID>\n"+
				"           </keys>\n"+
				"           <appID>"+ applicationId +"</appID>\n" +
				"           <userID>" + loginId + "</userID>\n" +
				"           <token>" + loginToken + "</token>\n" +
				"           <version>" + version + "</version>\n" +
				"           <langCode>" + languageCode + "</langCode>\n" +
				"           <companyID>" + companyIdA + "</companyID>\n" +
				"           <iCompanyID>" + companyIdB + "</iCompanyID>\n" +
				"           <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
                "       </publics>\n" +
				"       <products>\n"+
				"          <ICartProducts>\n"+
				"            <productID>"+ productID +"</productID>\n"+
				"            <count>1</count>\n"+
				"            <stateCode>"+ stateCode +"</stateCode>\n"+
				"            <properties></properties>\n"+
				"            <oCompanyID>"+ oCompanyID +"</oCompanyID>\n"+
				"            <npID>"+ npID +"</npID>\n"+
				"          </ICartProducts>\n"+
				"        </products>\n" +
                "       <typeID>"+ typeID +"</typeID>\n" +
                "       <cartID>"+ serverBasketId +"</cartID>\n" +
                "       <totalPayment>0</totalPayment>\n" +
				"      </request>\n" +
				"    </UpdateProduct>\n" +
				"  </soap:Body>\n" +
				"</soap:Envelope>";

			Soap soap = new Soap();
			// Blocking call on the worker thread; the reply is the raw XML string or null.
			String SOAP_RESPONSE = soap.GetSoap(serviceUrl, soapAction, soapRequest);
			XmlParser parser = new XmlParser();
			// The request carries the login token, so only the method name is logged
			Log.v("Req", soapMethodName);
			Log.v("Res", String.valueOf(SOAP_RESPONSE));

			// A null reply or the literal text Null means no response; the task still returns Ok
			// and onPostExecute still runs.
			if(SOAP_RESPONSE != null && !SOAP_RESPONSE.equals("Null")){

				Document doc = parser.getDomElement(SOAP_RESPONSE);
				// A reply without messageID or message ends the task early without updating
				// badgeCount.
				if(doc == null || doc.getElementsByTagName("messageID").item(0) == null || doc.getElementsByTagName("message").item(0) == null){
					return "Ok";
				}
				NodeList messageID_ = doc.getElementsByTagName("messageID");
				String messageID = messageID_.item(0).getTextContent();

				NodeList message_ = doc.getElementsByTagName("message");
				String message = message_.item(0).getTextContent();

				// A messageID of "0" marks success, and only then is badgeCount read; a success
				// reply needs a badgeCount element, since item(0) is used directly.
				if(messageID.equals("0")){

					NodeList badgeCount_ = doc.getElementsByTagName("badgeCount");
					badgeCount = badgeCount_.item(0).getTextContent();
				}
				else
				{

				}
			}

			return "Ok";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Integer.valueOf needs badgeCount to be an integer string. The
			// NotificationBadgeUpdate local broadcast lets registered receivers refresh their
			// badge from Global.
			globalA.setServerBasketBadge(Integer.valueOf(badgeCount));
			LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("NotificationBadgeUpdate"));
		}
	}
	
	/**
	 * Sends a like or unlike for one feed through the UpdateLikes SOAP call. The row has already
	 * updated its display before the task runs, so the reply only sets toastMessage.
	 */
	class UpdateLikes extends AsyncTask<Object, Void, String> {
			
		String toastMessage = "";
		Integer feedID;
		Integer actionTypeID;
		Integer actionID;
		Integer modelActionTypeID;
		Integer userActionTypeID;
		Context context;
		
		UpdateLikes(Context context, Integer feedID, Integer actionTypeID, Integer actionID, Integer modelActionTypeID, Integer userActionTypeID) {
			this.context = context;
			this.feedID = feedID;
			this.actionTypeID = actionTypeID;
			this.actionID = actionID;
			this.modelActionTypeID = modelActionTypeID;
			this.userActionTypeID = userActionTypeID;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// When Global reports that the app should go home, the login screen starts with
			// CLEAR_TOP and SINGLE_TOP; the task itself still goes on to doInBackground.
			if (globalA.appGoHome()) {
				Intent i = new Intent(activity, LoginActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activity.startActivity(i);
			}
		}

		@Override
		protected String doInBackground(Object... params) {

			String serviceUrl = globalA.getServiceUrl();
			String loginId = globalA.getLoginId();
			String applicationId = globalA.getApplicationId();
			String loginToken = globalA.getLoginToken();
			String version = globalA.getVersion();
			Integer companyIdA = globalA.getCompanyIdA();
			Integer companyIdB = globalA.getCompanyIdB();
			String userType = globalA.getUserTypeID();
			String soapMethodName = "UpdateLikes";
			String soapNameSpace = "http://tempuri.org/";
			String soapAction = soapNameSpace + soapMethodName;
			String URL = serviceUrl + "?op=" + soapMethodName;
			String languageCode = globalA.getLanguageCode();
			
			Calendar cal = Calendar.getInstance();								
			Date currentLocalTime = cal.getTime();						
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);				
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);
			
			// actionTypeID arrives as 2 for a like or 3 for an unlike from the row toggles; the
			// other IDs default to 0 when the row lacked them.
			String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + 
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" + 
					"  <soap:Body>\n" + 
					"    <UpdateLikes xmlns=\"http://tempuri.org/\">\n" + 
					"      <request>\n" + 
					"        <publics>\n" + 
					"          <keys>\n" + 
					"            <keyIndex>1</keyIndex>\n" + 
					"            <keyStr>a</keyStr>\n" + 
					"            <IID>1</IID>\n" + 
					"          </keys>\n" + 
					"          <userID>" + loginId + "</userID>\n" + 
					"          <token>" + loginToken + "</token>\n" + 
					"          <version>0</version>\n" + 
					"          <langCode>" + languageCode + "</langCode>\n" + 
					"          <companyID>" + companyIdA + "</companyID>\n" + 
					"          <iCompanyID>" + companyIdB + "</iCompanyID>\n" + 
					"          <userType>" + userType + "</userType>\n" + 
					"          <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
					"          <lVersion>0</lVersion>\n" +
					"          <appID>"+ applicationId +"</appID>\n" +
					"          <deviceTypeID>2</deviceTypeID>\n" +
					"          <cardID>0</cardID>\n" +
					"        </publics>\n" + 
					"        <actionTypeID>" + actionTypeID + "</actionTypeID>\n" +
					"        <feedID>" + feedID + "</feedID>\n" + 
					"        <actionID>" + actionID + "</actionID>\n" +
					"        <modelActionTypeID>" + modelActionTypeID + "</modelActionTypeID>\n" +
					"        <userActionTypeID>" + userActionTypeID + "</userActionTypeID>\n" +
					"        <ID>0</ID>\n" + 
					"      </request>\n" + 
					"    </UpdateLikes>\n" + 
					"  </soap:Body>\n" + 
					"</soap:Envelope>";

			Soap soap = new Soap();
			String SOAP_RESPONSE = soap.GetSoap(serviceUrl, soapAction, soapRequest);
			XmlParser parser = new XmlParser();
			
			// toastMessage takes the server's message for any messageID and becomes Service Down
			// when the reply is missing or lacks messageID or message.
			if(SOAP_RESPONSE != null && !SOAP_RESPONSE.equals("Null")){
				
				Document doc = parser.getDomElement(SOAP_RESPONSE);
				if(doc == null || doc.getElementsByTagName("messageID").item(0) == null || doc.getElementsByTagName("message").item(0) == null){
					toastMessage = "Service Down";
					return "Ok";
				}
				NodeList messageID_ = doc.getElementsByTagName("messageID");
				String messageID = messageID_.item(0).getTextContent();
				
				NodeList message_ = doc.getElementsByTagName("message");
				String message = message_.item(0).getTextContent();
				
				if(messageID.equals("0")){
					
					toastMessage = message;
				} 
				else 
				{
					
					toastMessage = message;
				}
			}
			else
			{
				toastMessage = "Service Down";
				
			}
			
			return "Ok";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(!toastMessage.equals("")){

			}
		}
	}
	
	/**
	 * Submits a rating and then refreshes the rate section in viewA with the server's totals; it
	 * also rewrites rateDataJson in the item, so the next bind of that row shows the new values.
	 */
	class UpdateRates extends AsyncTask<Object, Void, String> {
			
		String toastMessage = "";
		Integer feedID;
		Integer actionTypeID;
		Integer actionID;
		Integer modelActionTypeID;
		Context context;
		Map<String, String> itemsAA;
		View viewA;
		/**
		 * The rate is stored as a float, so it appears as 4.0 rather than 4 in the XML and in the
		 * rebuilt JSON.
		 */
		float rate = 0;
		/**
		 * These "0" defaults are what onPostExecute shows when the reply lacks the totals or the
		 * call fails.
		 */
		String totalRateCount = "0";
		String totalRate = "0";
		
		UpdateRates(Context context, View viewA, Map<String, String> itemsAA, Integer feedID, Integer actionTypeID, Integer actionID, Integer modelActionTypeID, float rate) {
			this.context = context;
			this.viewA = viewA;
			this.feedID = feedID;
			this.itemsAA = itemsAA;
			this.actionTypeID = actionTypeID;
			this.actionID = actionID;
			this.modelActionTypeID = modelActionTypeID;
			this.rate = rate;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Object... params) {

			String serviceUrl = globalA.getServiceUrl();
			String loginId = globalA.getLoginId();
			String applicationId = globalA.getApplicationId();
			String loginToken = globalA.getLoginToken();
			String version = globalA.getVersion();
			Integer companyIdA = globalA.getCompanyIdA();
			Integer companyIdB = globalA.getCompanyIdB();
			String userType = globalA.getUserTypeID();
			String soapMethodName = "UpdateRates";
			String soapNameSpace = "http://tempuri.org/";
			String soapAction = soapNameSpace + soapMethodName;
			String URL = serviceUrl + "?op=" + soapMethodName;
			String languageCode = globalA.getLanguageCode();
			
			Calendar cal = Calendar.getInstance();								
			Date currentLocalTime = cal.getTime();						
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);				
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);
			
			// actionTypeID is sent as 0 from the seek bar handler, and rate is the bar's progress
			// at release.
			String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + 
					"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" + 
					"  <soap:Body>\n" + 
					"    <UpdateRates xmlns=\"http://tempuri.org/\">\n" + 
					"      <request>\n" + 
					"        <publics>\n" + 
					"          <keys>\n" + 
					"            <keyIndex>1</keyIndex>\n" + 
					"            <keyStr>a</keyStr>\n" + 
					"            <IID>1</IID>\n" + 
					"          </keys>\n" + 
					"          <userID>" + loginId + "</userID>\n" + 
					"          <token>" + loginToken + "</token>\n" + 
					"          <version>0</version>\n" + 
					"          <langCode>" + languageCode + "</langCode>\n" + 
					"          <companyID>" + companyIdA + "</companyID>\n" + 
					"          <iCompanyID>" + companyIdB + "</iCompanyID>\n" + 
					"          <userType>" + userType + "</userType>\n" + 
					"          <tranDateTime>" + currentDateTime + "</tranDateTime>\n" +
					"          <lVersion>0</lVersion>\n" +
					"          <appID>"+ applicationId +"</appID>\n" +
					"          <deviceTypeID>2</deviceTypeID>\n" +
					"          <cardID>0</cardID>\n" +
					"        </publics>\n" + 
					"        <actionTypeID>" + actionTypeID + "</actionTypeID>\n" +
					"        <feedID>" + feedID + "</feedID>\n" + 
					"        <actionID>" + actionID + "</actionID>\n" +
					"        <modelActionTypeID>" + modelActionTypeID + "</modelActionTypeID>\n" +
					"        <ID>0</ID>\n" + 
					"        <rate>"+ rate +"</rate>\n" +
					"      </request>\n" + 
					"    </UpdateRates>\n" + 
					"  </soap:Body>\n" + 
					"</soap:Envelope>";

			Soap soap = new Soap();
			String SOAP_RESPONSE = soap.GetSoap(serviceUrl, soapAction, soapRequest);
			XmlParser parser = new XmlParser();
			
			// toastMessage takes the server message or Service Down, as in UpdateLikes.
			if(SOAP_RESPONSE != null && !SOAP_RESPONSE.equals("Null")){
				
				Document doc = parser.getDomElement(SOAP_RESPONSE);
				if(doc == null || doc.getElementsByTagName("messageID").item(0) == null || doc.getElementsByTagName("message").item(0) == null){
					toastMessage = "Service Down";
					return "Ok";
				}
				NodeList messageID_ = doc.getElementsByTagName("messageID");
				String messageID = messageID_.item(0).getTextContent();
				
				NodeList message_ = doc.getElementsByTagName("message");
				String message = message_.item(0).getTextContent();
				
				if(messageID.equals("0")){
					
					NodeList totalRateCount_ = doc.getElementsByTagName("totalRateCount");
					NodeList totalRate_ = doc.getElementsByTagName("totalRate");
					
					// Each total is read only when its element is present; otherwise the default
					// stays.
					if(totalRateCount_.getLength() > 0){
						totalRateCount = totalRateCount_.item(0).getTextContent();
					}
					
					if(totalRate_.getLength() > 0){
						totalRate = totalRate_.item(0).getTextContent();
					}
					
					toastMessage = message;
				} 
				else 
				{
				
					toastMessage = message;
				}
			}
			else
			{
				toastMessage = "Service Down";
				
			}
			
			return "Ok";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// These views must exist in viewA, since they are used without null checks.
			TextView textViewRateCount = (TextView) viewA.findViewById(R.id.textViewRateCount);
			TextView textViewRateTotal = (TextView) viewA.findViewById(R.id.textViewRateTotal);
			SeekBar seekBarRate = (SeekBar) viewA.findViewById(R.id.seekBarRate);
			
			// Rounds the total for display: "3.6" shows 4 and "3.4" shows 3; totalRate must parse
			// as a float.
			float totalRateF = Float.valueOf(totalRate);
			Integer totalRateI = Math.round(totalRateF);
			
			textViewRateCount.setText(totalRateCount);
			textViewRateTotal.setText(totalRateI.toString());
			
			// Rebuilds the JSON that the bind code parses. Example: totalRate 4, count 10 and rate
			// 5.0 give { "totalRate" : 4, "totalRateCount" : 10, "feedUserRate" : 5.0 }.
			String rateDataJsonNew = "{ \"totalRate\" : " + totalRate + ", \"totalRateCount\" : " + totalRateCount + ", \"feedUserRate\" : " + rate + " }";
			itemsAA.put("rateDataJson", rateDataJsonNew);
			
			Log.v("ItemsA ::: ", itemsAA.toString());
			
			// Re-enables the bar that onStopTrackingTouch disabled, whatever the outcome.
			seekBarRate.setEnabled(true);
			seekBarRate.setAlpha(1);
			
			if(!toastMessage.equals("")){
				
			}
		}	
	}

	/**
	 * Fetches the quick-menu entries for a feed through GetTranTypeCategories, flattening every
	 * ITranType under every category into one row list. onPostExecute then copies those rows into
	 * the grid's list on the UI thread, caches them into the item as menuData JSON and refreshes
	 * the grid.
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
    	/**
    	 * Typed as SimpleAdapter while the constructor takes a SimpleAdapterNew, so
    	 * SimpleAdapterNew must extend SimpleAdapter for this assignment to compile.
    	 */
    	SimpleAdapter menuAdapter;
    	ArrayList<Map<String, String>> arrayList;
    	/**
    	 * Null until a successful reply; onPostExecute treats null as no new rows.
    	 */
    	ArrayList<Map<String, String>> fetchedList;
    	
    	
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
         * fetchedList and faultStatus.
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
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);
			
        	// ID carries the feedID and tranCallerTypeID the caller type passed from getView.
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
            if(xmlResult!=null && !xmlResult.equals("Null"))
            {
            	Document XmlInput = xmlParser.getDomElement(xmlResult);
				// faultStatus is set when the reply cannot be parsed, or when it has no
				// faultstring and lacks messageID or message. A reply with a faultstring passes
				// this check and is flagged further down.
				if(XmlInput==null || (XmlInput.getElementsByTagName("faultstring").item(0)==null
						&& (XmlInput.getElementsByTagName("messageID").item(0)==null || XmlInput.getElementsByTagName("message").item(0)==null)))
				{
					faultStatus=true;
					return "Ok";
				}
				// A reply without faultstring is a normal response carrying messageID and message.
				if(XmlInput.getElementsByTagName("faultstring").item(0)==null)
				{
					NodeList nlMessageID = XmlInput.getElementsByTagName("messageID");
					String messageID = nlMessageID.item(0).getTextContent();
					NodeList nlMessage = XmlInput.getElementsByTagName("message");
					String message = nlMessage.item(0).getTextContent();
					
					if(messageID.equals("0"))
					{
						// Collected only on messageID "0" and copied into arrayList on the UI thread,
						// so a successful reply replaces the old rows. A non-zero messageID leaves
						// the list untouched and faultStatus false, so onPostExecute republishes the
						// previous contents.
						fetchedList = new ArrayList<Map<String, String>>();
						NodeList ITranTypeCategory = XmlInput.getElementsByTagName("ITranTypeCategory");
						// Rows follow document order: every entry of the first category, then
						// those of the next. Each row keeps only tranID, name, imageURL and
						// actionTypeID.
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
	    				    	  	fetchedList.add(map);                   	    				  				
							}   
						}
					}
					
					
				}
				else
				{
					// A SOAP fault is flagged so onPostExecute leaves the cache and the grid
					// untouched.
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
          	// The copy happens here on the UI thread, because the grid adapter reads arrayList.
          	if (fetchedList != null)
          	{
          		arrayList.clear();
          		arrayList.addAll(fetchedList);
          	}
          	// Without a fault, the list is saved into item as menuData, so the next bind parses it
          	// instead of fetching again.
          	if (!faultStatus)
   			{
           	
         	   ArrayList<Map<String, String>> menuAList = new ArrayList<Map<String, String>>();
				for (int i = 0; i < arrayList.size(); i++) 
				{
					// From API 19 the values are stored as they are; below it each value is
					// wrapped in literal quote characters before the JSON array is built. Example:
					// a name Menu is stored as Menu on API 19 and as "Menu", quotes included,
					// below it.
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
				
				// JSONArray built from the list of maps; its toString result is the string getView
				// parses back on later binds.
				JSONArray arrayListJson = new JSONArray(menuAList);
				item.put("menuData", arrayListJson.toString()); 
				menuAdapter.notifyDataSetChanged();
   			}
        }

    }
    
	
	/**
	 * Sends a feed action to the FeedActions SOAP call and shows the server's message, or Service
	 * Down, as a long toast. getView starts it with action type 7 from the delete confirmation.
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
			DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);
			
			
			// feedTypeID and ID are always sent as 0; only actionTypeID and feedID vary between
			// calls.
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
			// toastMessage takes the server's message for any messageID, and Service Down when the
			// reply is missing or incomplete.
			if(xmlResult!=null && !xmlResult.equals("Null"))
            {
            	Document XmlInput = xmlParser.getDomElement(xmlResult);
				if(XmlInput==null || XmlInput.getElementsByTagName("messageID").item(0)==null || XmlInput.getElementsByTagName("message").item(0)==null)
				{
					toastMessage = "Service Down";
					return "Ok";
				}
            	NodeList nlMessageID = XmlInput.getElementsByTagName("messageID");
				String messageID = nlMessageID.item(0).getTextContent();
				NodeList nlMessage = XmlInput.getElementsByTagName("message");
				String message = nlMessage.item(0).getTextContent();
				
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
				toastMessage = "Service Down";
			}
        	return "Ok";
        }

        @Override protected void onPostExecute(String result)
        {
            super.onPostExecute(result); 
           // A toast appears unless the resulting message is empty, which happens only when the
           // server's message text is empty.
           if(!toastMessage.equals(""))
           {
        	   Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
           }
        }

    }

}

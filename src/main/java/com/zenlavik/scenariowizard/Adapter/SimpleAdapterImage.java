/*
 * Builds list rows for a SimpleAdapter whose items are string maps. After the base class binds its
 * columns, getView styles text1 and fills the left and right LinearLayout panels from JSON
 * descriptions. It also loads the row image with Picasso, shows or hides a "collected" badge, and
 * renders the "values" JSON array as HTML into text2. Each panel entry's viewTypeID picks one of
 * the viewItem_ builders, which inflate a small layout and apply hex colors, size, side gravity
 * and a rounded background. The type 2 and 3 builders attach click handlers that, for action type
 * 2, write to the Global application object and open ScenarioWizardTabs.
 */
package com.zenlavik.scenariowizard.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenlavik.scenariowizard.CircleTransform;
import com.zenlavik.scenariowizard.ScenarioWizardTabs;
import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A SimpleAdapter whose getView adds dynamic per-row content on top of the normal column binding.
 * Row views are recycled, so every optional part is explicitly shown or hidden on each call.
 */
public class SimpleAdapterImage extends SimpleAdapter {
	/**
	 * Context given to the constructor, kept for inflating panel entries and for Picasso requests
	 * made while building rows.
	 */
	Context contextA;
	Boolean leftViewVisible = false;
	Boolean rightViewVisible = false;
    private String calculateDistance(Location locationA, Location locationB) {
    	return "0 M";
    }
	/**
	 * items is the list of row maps, and from/to pair map keys with view ids exactly as
	 * SimpleAdapter expects. Every other key this class reads, such as "leftViewJson" or "values",
	 * is looked up directly in the same maps.
	 */
	public SimpleAdapterImage(Context context,
			ArrayList<Map<String, String>> items, int resource,
			String[] from, int[] to) {
		// The base adapter keeps the list and resource, so getItem(position) later returns the
		// same map used here.
		super(context, items, resource, from, to);
		contextA = context;
	}
	/**
	 * Builds one row. The base class first copies the from/to columns into the views, then this
	 * method adds styling, panel children, the image, the badge and the HTML values. Html.fromHtml
	 * is the deprecated one-argument form, hence the suppression. JSON errors inside each panel,
	 * and in the values block, are logged and stop only that block. Malformed colors or numbers
	 * throw exceptions that none of these catches handle.
	 */
	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		// May return the recycled convertView, which can still hold children, colors and
		// visibility left over from another row.
		View view = super.getView(position, convertView, parent);
		//Initialize Row Controllers
		Map<String, String>items = (Map<String, String>) getItem(position);
		ImageView image1 = (ImageView) view.findViewById(R.id.image1);
		LinearLayout leftView = (LinearLayout) view.findViewById(R.id.leftView);
		LinearLayout rightView = (LinearLayout) view.findViewById(R.id.rightView);
		// Removing old children is needed because of recycling; without it, panel entries from
		// earlier rows would pile up each time a view is reused.
		if(rightView != null)
		{
			rightView.removeAllViewsInLayout();
		}
		if(leftView != null)
		{
			leftView.removeAllViewsInLayout();
		}
		
		TextView text1 = (TextView) view.findViewById(R.id.text1);
	    TextView text2 = (TextView) view.findViewById(R.id.text2);
	    // Both text views must exist, although only text1 is styled here.
	    if((text1 != null) && (text2 != null))
	    {
	    	if(items.get("backgroundRGBColor") != null && !items.get("backgroundRGBColor").equals(""))
	    	{
	    		// Colors are stored as hex without the '#', so "FF0000" becomes "#FF0000".
	    		// Color.parseColor accepts RRGGBB or AARRGGBB and throws IllegalArgumentException
	    		// otherwise.
	    		text1.setBackgroundColor(Color.parseColor("#" + items.get("backgroundRGBColor")));
	    	}
	    	if(items.get("textSize") != null && !items.get("textSize").equals(""))
	    	{
	    		// The value is read as scaled pixels, so "18" gives 18sp. A non-numeric string
	    		// throws NumberFormatException.
	    		text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.valueOf(items.get("textSize")));
	    	}
	    }
	    
	    
	    if(leftView != null)
	    {
	    	// Made visible before the key is checked; the else branch below hides it again when
	    	// the row has no left description.
	    	leftView.setVisibility(View.VISIBLE);
	    	if(items.get("leftViewJson") != null)
	    	{
    			try
    			{
    				// Expected shape: {"orientation": n, "customClaimData": [entry, ...]}. A
    				// missing key throws and skips the rest of the panel.
    				JSONObject leftViewJson = new JSONObject(items.get("leftViewJson"));
	    			Integer orientation = leftViewJson.getInt("orientation");
	    			// 1 means vertical and 2 means horizontal. Any other value keeps whatever
	    			// orientation the recycled layout already had.
	    			if(orientation.equals(1))
	    			{
	    				leftView.setOrientation(LinearLayout.VERTICAL);
	    			}
	    			else if(orientation.equals(2))
	    			{
	    				leftView.setOrientation(LinearLayout.HORIZONTAL);
	    			}
	    			JSONArray customClaimDataArray = leftViewJson.getJSONArray("customClaimData");
	    			
	    			// Entries are added in array order, so the array order sets the order on
	    			// screen.
	    			for(int i = 0; i < customClaimDataArray.length(); i++)
	    			{
	    				JSONObject customClaimData = customClaimDataArray.getJSONObject(i);
	    				Integer viewTypeID = customClaimData.getInt("viewTypeID");
	    				// getString and getInt throw when a key is absent, so every entry must
	    				// carry all of these keys, including those whose values are discarded. One
	    				// missing key ends the loop, and later entries are not added.
	    				String borderRGBColor = customClaimData.getString("borderRGBColor");
	    				String iconRGBColor = customClaimData.getString("iconRGBColor");
	    				customClaimData.getString("fontName");
	    				customClaimData.getInt("frameworkActionTypeID");
	    				String textRGBColor = customClaimData.getString("textRGBColor");
	    				String backgroundRGBColor = customClaimData.getString("backgroundRGBColor");
	    				customClaimData.getString("prmInput");
	    				Integer textSize = (Integer) customClaimData.getInt("textSize");
	    				customClaimData.getString("actionTranID");
	    				String name = customClaimData.getString("name");
	    				customClaimData.getString("ID");
	    				customClaimData.getString("tableID");
	    				// Gravity 1 tells the builders to align the entry with Gravity.LEFT inside
	    				// this panel.
	    				Integer gravity = 1;
	    				// The whole entry is passed on as a JSON string so that click handlers can
	    				// read it again when tapped.
	    				JSONObject rowDataJson = customClaimData;
	    				String imageURL = customClaimData.getString("imageURL");
	    				// Dispatch on viewTypeID: 1 text label, 2 button, 3 image button, 4 image
	    				// with text, 5 plain image. Any other id adds nothing.
	    				if(viewTypeID.equals(1))
	    				{
	    					View view_ = viewItem_1(contextA, name, textSize, imageURL, backgroundRGBColor, textRGBColor, borderRGBColor, iconRGBColor, gravity, 
	    							rowDataJson.toString());
	    					leftView.addView(view_);
	    				}
	    				else if(viewTypeID.equals(2))
	    				{
	    					View view_ = viewItem_2(contextA, name, textSize, imageURL, backgroundRGBColor, textRGBColor, borderRGBColor, iconRGBColor, gravity, 
	    							rowDataJson.toString());
	    					leftView.addView(view_);
	    				}
	    				else if(viewTypeID.equals(3))
	    				{
	    					View view_ = viewItem_3(contextA, name, textSize, imageURL, backgroundRGBColor, textRGBColor, borderRGBColor, iconRGBColor, gravity, 
	    							rowDataJson.toString());
	    					leftView.addView(view_);
	    				}
	    				else if(viewTypeID.equals(4))
	    				{
	    					View view_ = viewItem_4(contextA, name, textSize, imageURL, backgroundRGBColor, textRGBColor, borderRGBColor, iconRGBColor, gravity, 
	    							rowDataJson.toString());
	    					leftView.addView(view_);
	    				}
	    				else if(viewTypeID.equals(5))
	    				{
	    					View view_ = viewItem_5(contextA, name, textSize, imageURL, backgroundRGBColor, textRGBColor, borderRGBColor, iconRGBColor, gravity, 
	    							rowDataJson.toString());
	    					leftView.addView(view_);
	    				}
	    			}
	    			
    			}
    			catch(JSONException e)
    			{
    				// Logged only; children added before the failure stay in the panel.
    				Log.v("JSONException", e.getMessage().toString());
    			}
	    	}
	    	else
	    	{
				// Hidden when the row has no "leftViewJson", so a recycled view does not show an
				// empty or stale panel.
				leftView.setVisibility(View.GONE);
	    	}
	    }
	    
	    
	    if(rightView != null)
	    {
	    	// Unlike the left panel, visibility is set only after the key is found.
	    	if(items.get("rightViewJson") != null)
	    	{
	    		rightView.setVisibility(View.VISIBLE);
	    		try
    			{
    				// Same JSON shape and per-entry key rules as the left panel.
    				JSONObject rightViewJson = new JSONObject(items.get("rightViewJson"));
	    			Integer orientation = rightViewJson.getInt("orientation");
	    			if(orientation.equals(1))
	    			{
	    				rightView.setOrientation(LinearLayout.VERTICAL);
	    			}
	    			else if(orientation.equals(2))
	    			{
	    				rightView.setOrientation(LinearLayout.HORIZONTAL);
	    			}
	    			JSONArray customClaimDataArray = rightViewJson.getJSONArray("customClaimData");
	    			
	    			for(int i = 0; i < customClaimDataArray.length(); i++)
	    			{
	    				JSONObject customClaimData = customClaimDataArray.getJSONObject(i);
	    				Integer viewTypeID = customClaimData.getInt("viewTypeID");
	    				String borderRGBColor = customClaimData.getString("borderRGBColor");
	    				String iconRGBColor = customClaimData.getString("iconRGBColor");
	    				customClaimData.getString("fontName");
	    				customClaimData.getInt("frameworkActionTypeID");
	    				String textRGBColor = customClaimData.getString("textRGBColor");
	    				String backgroundRGBColor = customClaimData.getString("backgroundRGBColor");
	    				customClaimData.getString("prmInput");
	    				Integer textSize = (Integer) customClaimData.getInt("textSize");
	    				customClaimData.getString("actionTranID");
	    				String name = customClaimData.getString("name");
	    				customClaimData.getString("ID");
	    				customClaimData.getString("tableID");
	    				JSONObject rowDataJson = customClaimData;
	    				String imageURL = customClaimData.getString("imageURL");
	    				// Gravity 2 makes the builders use Gravity.RIGHT, so right-panel entries
	    				// hug the right edge.
	    				Integer gravity = 2;
	    				// Same type dispatch as the left panel; unknown ids add nothing.
	    				if(viewTypeID.equals(1))
	    				{
	    					View view_ = viewItem_1(contextA, name, textSize, imageURL, backgroundRGBColor, textRGBColor, borderRGBColor, iconRGBColor, gravity, rowDataJson.toString());
	    					rightView.addView(view_);
	    				}
	    				else if(viewTypeID.equals(2))
	    				{
	    					View view_ = viewItem_2(contextA, name, textSize, imageURL, backgroundRGBColor, textRGBColor, borderRGBColor, iconRGBColor, gravity, rowDataJson.toString());
	    					rightView.addView(view_);
	    				}
	    				else if(viewTypeID.equals(3))
	    				{
	    					View view_ = viewItem_3(contextA, name, textSize, imageURL, backgroundRGBColor, textRGBColor, borderRGBColor, iconRGBColor, gravity, rowDataJson.toString());
	    					rightView.addView(view_);
	    				}
	    				else if(viewTypeID.equals(4))
	    				{
	    					View view_ = viewItem_4(contextA, name, textSize, imageURL, backgroundRGBColor, textRGBColor, borderRGBColor, iconRGBColor, gravity, rowDataJson.toString());
	    					rightView.addView(view_);
	    				}
	    				else if(viewTypeID.equals(5))
	    				{
	    					View view_ = viewItem_5(contextA, name, textSize, imageURL, backgroundRGBColor, textRGBColor, borderRGBColor, iconRGBColor, gravity, rowDataJson.toString());
	    					rightView.addView(view_);
	    				}
	    			}
    			}
    			catch(JSONException e)
    			{
    				Log.v("JSONException", e.getMessage().toString());
    			}
	    	}
	    	else
	    	{
	    		// Hidden when the row has no "rightViewJson", which also clears any earlier row's
	    		// state on a recycled view.
	    		rightView.setVisibility(View.GONE);
	    	}
	    }
	    
	    if(image1 != null)
	    {
	    	if(items.get("imageURL") != null && !items.get("imageURL").equals(""))
			{
	    		image1.setVisibility(View.VISIBLE);
	    		// Picasso loads asynchronously and shows icon_def_2 until the image arrives.
	    		Picasso.with(contextA).load(items.get("imageURL"))
					.placeholder(R.drawable.icon_def_2).into(image1);
			}
			else
			{
				// Hiding for a null or empty URL keeps a recycled row from showing a previous
				// row's picture.
				image1.setVisibility(View.GONE);
			}
	    }
	    
	    
	    // The badge appears only for a non-empty "collected" value.
	    if(items.get("collected") != null && !items.get("collected").equals(""))
	    {
	    	FrameLayout frame1 = (FrameLayout) view.findViewById(R.id.frame1);
		    TextView text3 = (TextView) view.findViewById(R.id.text3);
		    
	    	// Visibility changes only when both views exist; if text3 is missing, the frame keeps
	    	// its previous state.
	    	if(frame1 != null && text3 != null)
	    	{
	    		// One space of padding on each side, so "3" is shown as " 3 ".
	    		String collectedText = " " + items.get("collected") + " ";
	    		frame1.setVisibility(View.VISIBLE);
	    		text3.setText(collectedText);
	    	}
	    }
	    else
	    {
	    	FrameLayout frame1 = (FrameLayout) view.findViewById(R.id.frame1);
	    	if(frame1 != null)
	    	{
	    		frame1.setVisibility(View.GONE);
	    	}
	    }
	    
	    
	    try 
	    {
	    	// Starts empty, so a row without "values" still sets text2 to empty HTML and clears
	    	// any recycled text.
	    	String valuesStr = "";
	    	if(items.get("values") != null)
		    {
				// An array of objects. Each needs "field" and "val", while "textSize", "fontName"
				// and "textRGBColor" are optional.
				JSONArray values = new JSONArray(items.get("values").toString());
				Log.v("Values", values.toString());
				for(int l = 0; l < values.length(); l ++)
			    {
					JSONObject valuesOBJ = values.getJSONObject(l);

					String val = "";
					Integer fontSize = 14;
					String textColor = null;
					
					// Read only for its presence; a missing "field" throws and ends the whole
					// values block before text2 is set.
					valuesOBJ.getString("field");
					
					val = valuesOBJ.getString("val");
					
					// isNull is true both for an absent key and for JSON null, so either case
					// keeps the default size of 14.
					if(!valuesOBJ.isNull("textSize"))
					{
						fontSize = valuesOBJ.getInt("textSize");
					}
					
					if(!valuesOBJ.isNull("fontName"))
					{
						if(!valuesOBJ.getString("fontName").equals(""))
						{
							valuesOBJ.getString("fontName");
						}
					}
					
					// An empty color string is treated like a missing one, and textColor stays
					// null.
					if(!valuesOBJ.isNull("textRGBColor"))
				    {
						if(!valuesOBJ.getString("textRGBColor").equals(""))
					    {
							textColor = "#" + valuesOBJ.getString("textRGBColor");
					    }
				    }
			    	
			    	// fontSize starts at 14 and is replaced only by an int, so this branch runs
			    	// for every entry.
			    	if((textColor != null) || (fontSize != null))
			    	{
			    		String style = "";
			    		String fontStartVal = "";
			    		String fontEndVal = "";
			    		if(fontSize != null)
			    		{
				    		// Sizes map to HTML tags: 9 or less gets small, 12 or more gets big,
				    		// and 10 or 11 gets no tag.
				    		if(fontSize <= 9)
				    		{
				    			fontStartVal = "<small>";
				    			fontEndVal = "</small>";
				    		}
				    		else if(fontSize >= 12)
				    		{
				    			fontStartVal = "<big>";
				    			fontEndVal = "</big>";
				    		}
			    		}
			    		if(textColor != null)
			    		{
			    			style += "color : " + textColor + ";";
			    		}
			    		// Example: val "Open", textRGBColor "FF0000", textSize 14 gives <big><font
			    		// color="#FF0000" size="14">Open</font></big>.
			    		val = fontStartVal + "<font color=\"" + textColor + "\" size=\"" + fontSize + "\">" + val + "</font>" + fontEndVal;
			    	}
			    	valuesStr += val;
			    	// line break between entries, not after the last one
			    	if(l < values.length() - 1)
			    	{
			    		valuesStr += "<br>";
			    	}
			    }
		    }
	        if(text2 != null)
	        {
	        	// Html.fromHtml turns the joined markup into styled text; the small/big tags and
	        	// the font color set the look.
	        	text2.setText(Html.fromHtml(valuesStr));
	        }
	    }
	    catch(JSONException e)
	    {
	        // Logged; text2 keeps whatever text it had before this call.
	        Log.v("JSONException", e.getMessage().toString());
	    }

	    return view;
	}
	
	
	
	
    /**
     * Converts scaled pixels to pixels using the display metrics, which include the user's font
     * scale. With a scaled density of 2.0, 14sp becomes 28.0px.
     */
    public static float SpToPixel(float sp, Context context)
    {
      float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
      return(px); 
    }
    /**
     * Converts density-independent pixels to pixels and truncates toward zero. At density 1.5, 1dp
     * gives 1.5 and becomes 1, and 14dp becomes 21.
     */
    public static int DpToPixel(float dp, Context context)
    {
      int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
      return(px); 
    }
    
    
    /**
     * Type 1 builds a styled text label. The layout is inflated without a parent, and the caller
     * adds the returned root to a panel.
     */
    private View viewItem_1(Context context, String text, Integer textSize, String imageURL, String backgroundColor, String textColor, String borderColor, String imageColor, Integer gravity, String rowDataJson)
    {
    	View ret = LayoutInflater.from(context).inflate(R.layout.sw_listview_type_1, null);
    	TextView item_1_textView = (TextView) ret.findViewById(R.id.type_1);
    	item_1_textView.setText(text);
    	// textSize is unboxed here, so a null value would throw; the callers always pass an int
    	// read from JSON.
    	item_1_textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    	
    	if(textColor != null && !textColor.equals(""))
	    {
	    	String textColor_ = "#" + textColor;
	    	item_1_textView.setTextColor(Color.parseColor(textColor_));
	    }
	    
    	// The cast needs the TextView's parent inside sw_listview_type_1 to be a LinearLayout.
    	// Gravity 1 aligns left, 2 aligns right, and other values leave the layout's gravity
    	// unchanged.
    	LinearLayout.LayoutParams item_1_layoutParams = (LinearLayout.LayoutParams) item_1_textView.getLayoutParams();
    	if(gravity.equals(1))
    	{
    		item_1_layoutParams.gravity = Gravity.LEFT;
    	}
    	else if(gravity.equals(2))
    	{
    		item_1_layoutParams.gravity = Gravity.RIGHT;
    	}
	    item_1_textView.setLayoutParams(item_1_layoutParams);
	    
	    
	    
	    // Callers pass strings from getString, which are never null, so this block always runs.
	    // When both strings are empty, the rectangle has no fill and no stroke, yet it still
	    // replaces the label's background.
	    if(backgroundColor != null || borderColor != null)
	    {
	    	GradientDrawable item_1_bg = new GradientDrawable();
	    	item_1_bg.setShape(GradientDrawable.RECTANGLE);
	    	
	    	if(backgroundColor != null && !backgroundColor.equals(""))
	    	{
	    		String backgroundColor_ = "#" + backgroundColor;
	    		item_1_bg.setColor(Color.parseColor(backgroundColor_));
	    	}
	    	
	    	if(borderColor != null && !borderColor.equals(""))
	    	{
		    	String borderColor_ = "#" + borderColor;
	    		// A 1dp border, converted to whole pixels for the current screen density.
	    		item_1_bg.setStroke(DpToPixel(1, context), Color.parseColor(borderColor_));
	    	}

	    	// A 14dp corner radius gives a pill-shaped label; type 2 uses 2dp instead.
	    	item_1_bg.setCornerRadius(DpToPixel(14, context));
	    	item_1_textView.setBackgroundDrawable(item_1_bg);
	    }
	    return ret;
    }
    
    /**
     * Type 2 builds a styled button. Its click handler reads the action from the captured
     * rowDataJson string.
     */
    private View viewItem_2(final Context context, String text, Integer textSize, String imageURL, String backgroundColor, final String textColor, String borderColor, String imageColor, Integer gravity, final String rowDataJson)
    {
    	View ret = LayoutInflater.from(context).inflate(R.layout.sw_listview_type_2, null);
    	Button item_2_button = (Button) ret.findViewById(R.id.type_2);
    	item_2_button.setText(text);
    	item_2_button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    	if(textColor != null && !textColor.equals(""))
	    {
	    	String textColor_ = "#" + textColor;
	    	item_2_button.setTextColor(Color.parseColor(textColor_));
	    }
    	
    	LinearLayout.LayoutParams item_2_layoutParams = (LinearLayout.LayoutParams) item_2_button.getLayoutParams();
    	if(gravity.equals(1))
    	{
    		item_2_layoutParams.gravity = Gravity.LEFT;
    	}
    	else if(gravity.equals(2))
    	{
    		item_2_layoutParams.gravity = Gravity.RIGHT;
    	}
	    item_2_button.setLayoutParams(item_2_layoutParams);
    	
	    if(backgroundColor != null || borderColor != null)
	    {
	    	GradientDrawable item_2_bg = new GradientDrawable();
	    	item_2_bg.setShape(GradientDrawable.RECTANGLE);
	    	
	    	if(backgroundColor != null && !backgroundColor.equals(""))
	    	{
	    		String backgroundColor_ = "#" + backgroundColor;
	    		item_2_bg.setColor(Color.parseColor(backgroundColor_));
	    	}
	    	
	    	if(borderColor != null && !borderColor.equals(""))
	    	{
		    	String borderColor_ = "#" + borderColor;
	    		item_2_bg.setStroke(DpToPixel(1, context), Color.parseColor(borderColor_));
	    	}

	    	// Only slightly rounded corners here, compared with 14dp for types 1 and 4.
	    	item_2_bg.setCornerRadius(DpToPixel(2, context));
	    	item_2_button.setBackgroundDrawable(item_2_bg);
	    }
    	
	    // The listener holds the entry JSON as a string, and parses it again on each tap.
	    item_2_button.setOnClickListener(new View.OnClickListener()
	    {
	        public void onClick(View v) 
	        {
	        	try
	        	{
	        		// All the following keys must be present, or the tap only logs a JSONException
	        		// and does nothing else.
	        		JSONObject rowDataJson_ = new JSONObject(rowDataJson);
	        		rowDataJson_.getInt("viewTypeID");
	        		rowDataJson_.getString("borderRGBColor");
	        		rowDataJson_.getString("iconRGBColor");
	        		rowDataJson_.getString("fontName");
	        		Integer frameworkActionTypeID = rowDataJson_.getInt("frameworkActionTypeID");
	        		rowDataJson_.getString("textRGBColor");
	        		rowDataJson_.getString("backgroundRGBColor");
	        		String prmInput = rowDataJson_.getString("prmInput");
	        		rowDataJson_.getInt("textSize");
	        		String actionTranID = rowDataJson_.getString("actionTranID");
	        		rowDataJson_.getString("name");
	        		String ID = rowDataJson_.getString("ID");
	        		String tableID = rowDataJson_.getString("tableID");
	        		rowDataJson_.getString("imageURL");
	        		// Action type 1 does nothing; only type 2 has an effect.
	        		if(frameworkActionTypeID.equals(1))
	        		{
	        			;
	        		}
	        		else if(frameworkActionTypeID.equals(2))
	        		{
	        			// The application object must be the Global class, or this cast throws
	        			// ClassCastException.
	        			Global global = (Global) context.getApplicationContext();
	        			global.addSWParameter(ID, prmInput, tableID);
	        			// The state key joins a fixed prefix with the transaction id, so
	        			// actionTranID "7" gives "sw_tranID_7", stored with value "1".
	        			String swUUIDNext = "sw_tranID_" + actionTranID;
	        			global.addSwStateData(swUUIDNext, "1");
			        	
			            // The Global entries are written before the activity is launched, and the
			            // intent carries the same ID, state "1" and transaction id.
			            Intent SW_tabs = new Intent(context, ScenarioWizardTabs.class);
			            SW_tabs.putExtra("scenarioAddNew", false);
			            // ID must be a decimal integer string, or Integer.valueOf throws
			            // NumberFormatException, which the JSONException catch does not handle.
			            SW_tabs.putExtra("editID", Integer.valueOf(ID));
			            SW_tabs.putExtra("stateID", "1");
			            SW_tabs.putExtra("tranID", actionTranID);
			            context.startActivity(SW_tabs);
	        		}
	        	}
	        	catch(JSONException e)
				{
					Log.v("JSONException", e.getMessage().toString());
				}
	        }
	    });
	    
	    return ret;
    }
    
    
    /**
     * Type 3 builds a tinted image button. Its click behavior is the same as type 2.
     */
    private View viewItem_3(final Context context, String text, Integer textSize, String imageURL, String backgroundColor, final String textColor, String borderColor, final String imageColor, Integer gravity, final String rowDataJson)
    {
    	View ret = LayoutInflater.from(context).inflate(R.layout.sw_listview_type_3, null);
    	final ImageButton item_3_imageButton = (ImageButton) ret.findViewById(R.id.type_3);
    	// A transparent background leaves only the image visible, without the default button
    	// background.
    	item_3_imageButton.setBackgroundColor(Color.TRANSPARENT);
    	if(imageColor != null && !imageColor.equals(""))
	    {
	    	String imageColor_ = "#" + imageColor;
	    	// The tint is applied now, while the placeholder is shown, and again once the remote
	    	// image has loaded.
	    	item_3_imageButton.setColorFilter(Color.parseColor(imageColor_));
	    }
    	
    	LinearLayout.LayoutParams item_3_layoutParams = (LinearLayout.LayoutParams) item_3_imageButton.getLayoutParams();
    	if(gravity.equals(1))
    	{
    		item_3_layoutParams.gravity = Gravity.LEFT;
    	}
    	else if(gravity.equals(2))
    	{
    		item_3_layoutParams.gravity = Gravity.RIGHT;
    	}
	    
    	item_3_imageButton.setLayoutParams(item_3_layoutParams);
    	
    	if(imageURL != null && !imageURL.equals(""))
    	{
    		// fit() resizes the image to the button's measured bounds, so Picasso waits for layout
    		// before decoding it.
    		Picasso.with(context).load(imageURL).fit().placeholder(R.drawable.icon_def_2).into(item_3_imageButton, new Callback()
    		{
	            @Override
                public void onSuccess()  
	            {
	            	// Runs after Picasso has set the loaded image, and applies the same tint
	            	// again.
	            	if(imageColor != null && !imageColor.equals(""))
	        	    {
	        	    	String imageColor_ = "#" + imageColor;
	        	    	item_3_imageButton.setColorFilter(Color.parseColor(imageColor_));
	        	    }
	            }
	            // A failed load leaves the button as it is.
	            @Override
                public void onError() 
	            {
	            }
    		});
    	}
	    
	    item_3_imageButton.setOnClickListener(new View.OnClickListener() 
	    {
	        public void onClick(View v) 
	        {
	        	try
	        	{
	        		JSONObject rowDataJson_ = new JSONObject(rowDataJson);
	        		rowDataJson_.getInt("viewTypeID");
	        		rowDataJson_.getString("borderRGBColor");
	        		rowDataJson_.getString("iconRGBColor");
	        		rowDataJson_.getString("fontName");
	        		Integer frameworkActionTypeID = rowDataJson_.getInt("frameworkActionTypeID");
	        		rowDataJson_.getString("textRGBColor");
	        		rowDataJson_.getString("backgroundRGBColor");
	        		String prmInput = rowDataJson_.getString("prmInput");
	        		rowDataJson_.getInt("textSize");
	        		String actionTranID = rowDataJson_.getString("actionTranID");
	        		rowDataJson_.getString("name");
	        		String ID = rowDataJson_.getString("ID");
	        		String tableID = rowDataJson_.getString("tableID");
	        		rowDataJson_.getString("imageURL");
	        		// Same action handling as type 2: type 1 does nothing, and type 2 writes the
	        		// Global entries, then opens ScenarioWizardTabs.
	        		if(frameworkActionTypeID.equals(1))
	        		{
	        			;
	        		}
	        		else if(frameworkActionTypeID.equals(2))
	        		{
	        			Global global = (Global) context.getApplicationContext();
	        			global.addSWParameter(ID, prmInput, tableID);
	        			String swUUIDNext = "sw_tranID_" + actionTranID;
	        			global.addSwStateData(swUUIDNext, "1");
			        	
			            Intent SW_tabs = new Intent(context, ScenarioWizardTabs.class);
			            SW_tabs.putExtra("scenarioAddNew", false);
			            SW_tabs.putExtra("editID", Integer.valueOf(ID));
			            SW_tabs.putExtra("stateID", "1");
			            SW_tabs.putExtra("tranID", actionTranID);
			            context.startActivity(SW_tabs);
	        		}
	        	}
	        	catch(JSONException e)
				{
					Log.v("JSONException", e.getMessage().toString());
				}
	        	
	        }
	    });
	    
	    return ret;
    }
    
    
    /**
     * Type 4 builds an image beside a text label inside a container LinearLayout that holds the
     * alignment, background and border.
     */
    private View viewItem_4(Context context, String text, Integer textSize, String imageURL, String backgroundColor, String textColor, String borderColor, final String imageColor, Integer gravity, String rowDataJson)
    {
    	View ret = LayoutInflater.from(context).inflate(R.layout.sw_listview_type_4, null);
    	
    	final LinearLayout item_4_ll = (LinearLayout) ret.findViewById(R.id.type_4_ll);
    	final ImageView type_4_im = (ImageView) ret.findViewById(R.id.type_4_im);
    	TextView type_4_tx = (TextView) ret.findViewById(R.id.type_4_tx);
    	
    	type_4_tx.setText(text);
    	type_4_tx.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    	if(textColor != null && !textColor.equals(""))
	    {
	    	String textColor_ = "#" + textColor;
	    	type_4_tx.setTextColor(Color.parseColor(textColor_));
	    }
    	
    	if(imageColor != null && !imageColor.equals(""))
	    {
	    	String imageColor_ = "#" + imageColor;
	    	type_4_im.setColorFilter(Color.parseColor(imageColor_));
	    }
	    
    	// Gravity is set on the container rather than on the image or the text, so both move
    	// together within the panel.
    	LinearLayout.LayoutParams item_4_layoutParams = (LinearLayout.LayoutParams) item_4_ll.getLayoutParams();
    	if(gravity.equals(1))
    	{
    		item_4_layoutParams.gravity = Gravity.LEFT;
    	}
    	else if(gravity.equals(2))
    	{
    		item_4_layoutParams.gravity = Gravity.RIGHT;
    	}
	    
    	item_4_ll.setLayoutParams(item_4_layoutParams);
    	
    	if(imageURL != null && !imageURL.equals(""))
    	{
    		// Loads the image fitted to its view and passes it through CircleTransform before
    		// showing it; the tint is applied again when the load succeeds.
    		Picasso.with(context).load(imageURL).fit().placeholder(R.drawable.icon_def_2)
    			.transform(new CircleTransform())
	            .into(type_4_im, new Callback()
    		{
	            @Override
                public void onSuccess()  
	            {
	            	if(imageColor != null && !imageColor.equals(""))
	        	    {
	        	    	String imageColor_ = "#" + imageColor;
	        	    	type_4_im.setColorFilter(Color.parseColor(imageColor_));
	        	    }
	            }
	            @Override
                public void onError() 
	            {
	            }
    		});
    	}
    	
	    // As in type 1, this always runs for values read from JSON, and it uses a 14dp corner
	    // radius.
	    if(backgroundColor != null || borderColor != null)
	    {
	    	GradientDrawable item_2_bg = new GradientDrawable();
	    	item_2_bg.setShape(GradientDrawable.RECTANGLE);
	    	
	    	if(backgroundColor != null && !backgroundColor.equals(""))
	    	{
	    		String backgroundColor_ = "#" + backgroundColor;
	    		item_2_bg.setColor(Color.parseColor(backgroundColor_));
	    	}
	    	
	    	if(borderColor != null && !borderColor.equals(""))
	    	{
		    	String borderColor_ = "#" + borderColor;
	    		item_2_bg.setStroke(DpToPixel(1, context), Color.parseColor(borderColor_));
	    	}
	    	
	    	item_2_bg.setCornerRadius(DpToPixel(14, context));
	    	
	    	// The background goes on the container, so the border surrounds both the image and the
	    	// text.
	    	item_4_ll.setBackgroundDrawable(item_2_bg);
	    }
	    
	    return ret;
    }
    
    
    

    /**
     * Type 5 builds a single image with no text, background or click handler.
     */
    private View viewItem_5(Context context, String text, Integer textSize, String imageURL, String backgroundColor, final String textColor, String borderColor, final String imageColor, Integer gravity, String rowDataJson)
    {
    	View ret = LayoutInflater.from(context).inflate(R.layout.sw_listview_type_5, null);
    	final ImageView item_5_imageView = (ImageView) ret.findViewById(R.id.type_5);
    	// The ImageView's parent in sw_listview_type_5 must be a LinearLayout for this cast to
    	// work.
    	LinearLayout.LayoutParams item_5_layoutParams = (LinearLayout.LayoutParams) item_5_imageView.getLayoutParams();
    	if(gravity.equals(1))
    	{
    		item_5_layoutParams.gravity = Gravity.LEFT;
    	}
    	else if(gravity.equals(2))
    	{
    		item_5_layoutParams.gravity = Gravity.RIGHT;
    	}
	    
    	item_5_imageView.setLayoutParams(item_5_layoutParams);
    	
    	
    	// Tint is set before loading and again in onSuccess, as in types 3 and 4.
    	if(imageColor != null && !imageColor.equals(""))
	    {
	    	String imageColor_ = "#" + imageColor;
	    	item_5_imageView.setColorFilter(Color.parseColor(imageColor_));
	    }
    	// With no URL the view keeps whatever drawable the layout defines, still tinted if a color
    	// was given.
    	if(imageURL != null && !imageURL.equals(""))
    	{
    		Picasso.with(context).load(imageURL).fit().placeholder(R.drawable.icon_def_2).into(item_5_imageView, new Callback()
    		{
	            @Override
                public void onSuccess()  
	            {
	            	if(imageColor != null && !imageColor.equals(""))
	        	    {
	        	    	String imageColor_ = "#" + imageColor;
	        	    	item_5_imageView.setColorFilter(Color.parseColor(imageColor_));
	        	    }
	            }
	            @Override
                public void onError() 
	            {
	            }
    		});
    	}
	    
	    return ret;
    }
	
	
}

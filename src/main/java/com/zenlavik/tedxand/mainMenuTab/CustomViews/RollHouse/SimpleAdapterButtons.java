/*
 * Styles each row of a list or grid that SimpleAdapter has already filled from its from/to
 * mapping, using the same per-row Map of strings. A numeric "gridViewHeight" entry splits half of
 * that height between the image and text views. An "imageURL" entry is loaded into the image
 * through Picasso. Hex strings without the leading '#' set the row background and a text color,
 * which also tints the image.
 */
package com.zenlavik.tedxand.mainMenuTab.CustomViews.RollHouse;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenlavik.tedxand.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;

public class SimpleAdapterButtons extends SimpleAdapter {
    /**
     * Kept so getView can read display metrics and pass a context to Picasso.
     */
    Context contextA;

    public SimpleAdapterButtons(Context context,
                                ArrayList<Map<String, String>> items, int resource,
                                String[] from, int[] to) {

        super(context, items, resource, from, to);

        contextA=context;
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class inflates or recycles the row and binds the from/to text first.
        // Background, text color and image tint are then set on every call, so a recycled row
        // never keeps the previous item's colors. Sizes and image are set only when their keys are
        // present.
        View view = super.getView(position, convertView, parent);

        // getItem returns the Map at this position from the list given to the constructor.
        Map<String, String> items=(Map)getItem(position);
        Log.v("Item",items.toString());

        ImageView image1=(ImageView)view.findViewById(R.id.image1);
        TextView text1=(TextView)view.findViewById(R.id.text1);

        if(items.get("gridViewHeight")!=null) {
            float f = Math.round(contextA.getResources().getDisplayMetrics().density);

            // Double.valueOf throws NumberFormatException if the entry is not numeric.
            Double gridViewHeight=Double.valueOf(items.get("gridViewHeight"));

            // Half the given height is split 60/40: "400" gives 400/2*0.6 = 120 px for the image
            // and 400/2*0.4 = 80 px for the text. intValue truncates, so "333" gives 99 rather
            // than 99.9.
            Double image1_Height=gridViewHeight/2*0.6;
            Double text1_Height=gridViewHeight/2*0.4;

            Log.v("Height : ",image1_Height+" : "+text1_Height);

            // Both ids must exist in the row layout passed as resource, otherwise no sizing is
            // applied.
            if(image1 != null && text1 != null) {
                LinearLayout.LayoutParams image1_LP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, image1_Height.intValue());
                LinearLayout.LayoutParams text1_LP = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, text1_Height.intValue());

                image1.setLayoutParams(image1_LP);

                text1.setLayoutParams(text1_LP);
            }

        }


        if(image1 != null && items.get("imageURL")!=null && items.get("imageURL")!="" && !items.get("imageURL").isEmpty()) {
            // Picasso loads asynchronously and shows the placeholder drawable until the download
            // finishes.
            Picasso.with(contextA).load(items.get("imageURL")).placeholder(R.drawable.icon_def_2).into(image1);
        }
        int backgroundRGBColor=Color.parseColor("#FFCC00");
        if(items.get("backgroundRGBColor")!=null && !items.get("backgroundRGBColor").equals("")) {
            // The stored value has no '#', so "336699" becomes "#336699". Color.parseColor throws
            // IllegalArgumentException on a malformed value.
            backgroundRGBColor = Color.parseColor("#" + items.get("backgroundRGBColor"));
        }
        view.setBackgroundColor(backgroundRGBColor);

        int textRGBColor=Color.parseColor("#000000");
        if(items.get("textRGBColor")!=null && !items.get("textRGBColor").equals("")) {
            textRGBColor= Color.parseColor("#" + items.get("textRGBColor"));
        }



        if(text1!=null) {
            text1.setTextColor(textRGBColor);
        }

        if(image1!=null) {
            // MULTIPLY mode tints the image pixels with the same color used for the text.
            image1.setColorFilter(textRGBColor, PorterDuff.Mode.MULTIPLY);
        }


        return (view);
    }

}

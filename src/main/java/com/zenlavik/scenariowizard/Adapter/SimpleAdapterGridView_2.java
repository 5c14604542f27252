/*
 * Binds grid cells that hold image1 and text1. It picks the image scale mode from "scaleType" and
 * sizes both views from the optional "ratio", "textSizeHeight" and "columnSize" values in each
 * item map, then Picasso fills the image from "imageURL". Sizing takes two paths: one estimates
 * the cell width right away from the display width and column count, and the other waits for
 * layout and uses the image's real width. When both apply, the layout listener runs later, so its
 * sizes replace the estimated ones.
 */
package com.zenlavik.scenariowizard.Adapter;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenlavik.tedxand.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;

public class SimpleAdapterGridView_2 extends SimpleAdapter {

    Context contextA;

    public SimpleAdapterGridView_2(Context context,
                                 ArrayList<Map<String, String>> data,
                                 int resource,
                                 String[] from,
                                 int[] to) {

        super(context, data, resource, from, to);

        contextA = context;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);

        Map<String, String> item;
        Integer imageNewSizeHeight;
        Float columnSize;

        item = (Map<String, String>)getItem(position);

        final ImageView image1 = (ImageView)v.findViewById(R.id.image1);
        final TextView text1 = (TextView)v.findViewById(R.id.text1);

        // These defaults apply when the map gives no scale type or ratio, and a "1:1" ratio skips
        // all ratio-based resizing.
        String scaleType = "fill";
        String ratio = "1:1";

        if (item.get("scaleType") != null) {
            if (!item.get("scaleType").equals("")) {
                scaleType = item.get("scaleType");
            }
        }

        // "fit" shows the whole picture and lets the view shrink to its bounds; "fill" and any
        // unknown value crop the picture to fill the box.
        if (scaleType.equals("fit")) {
            image1.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image1.setAdjustViewBounds(true);
        } else if (scaleType.equals("fill")) {
            image1.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            image1.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        if (item.get("ratio") != null) {
            ratio = item.get("ratio");
            // The ratio must contain a colon. Only the part after it is used, as the multiplier
            // that turns width into height.
            String[] ratioParse = ratio.split(":");
            if (!ratioParse[1].equals("1")) {
                final float ratioSize = Float.valueOf(ratioParse[1]);
                // resize image and text once the view has been laid out and its width is known
                image1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Removing the listener first makes it run only once, since the layout
                        // params set below start another layout pass.
                        if (Build.VERSION.SDK_INT > 16)
                            image1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        else
                            image1.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        Integer boxWidth = image1.getWidth();

                        // Example: a width of 300 px and a ratio of 1.5 give 450 px, split into
                        // 360 px for the image and 90 px for the text.
                        Integer imageNewHeight = Math.round(boxWidth * ratioSize * 0.8f);
                        Integer textViewNewHeight = Math.round(boxWidth * ratioSize * 0.2f);

                        LinearLayout.LayoutParams layoutParams_Image = new LinearLayout.LayoutParams(
                                boxWidth,
                                imageNewHeight
                        );

                        LinearLayout.LayoutParams layoutParams_text = new LinearLayout.LayoutParams(
                                boxWidth,
                                textViewNewHeight
                        );

                        image1.setLayoutParams(layoutParams_Image);
                        text1.setLayoutParams(layoutParams_text);

                        text1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);

                    }
                });
            }
        }

        Log.v("Item : ", item.toString());

        // textSizeHeight is the percentage of the cell width given to the text; zero or less
        // leaves the sizes as they are.
        if (item.get("textSizeHeight") != null) {
            Float textSizeHeight = Float.valueOf(item.get("textSizeHeight"));

            if (textSizeHeight > 0) {
                if (image1 != null && text1 != null) {
                    columnSize = Float.valueOf(item.get("columnSize"));

                    float density  = v.getResources().getDisplayMetrics().density;
                    // Holds the display width in pixels, not dp.
                    float dpWidth  = ((WindowManager) contextA.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getWidth();

                    // Subtracts 20 dp of margin converted to pixels, splits the rest by columns,
                    // then converts to dp; e.g. 1080 px at density 3 with 2 columns gives (1080 -
                    // 60) / 2 / 3 = 170.
                    float imageSizeWidth = (dpWidth - (20 * density)) / columnSize / density;

                    // Continuing the example with textSizeHeight 20, the text gets round(0.2 * 170
                    // * 3) = 102 px and the image gets round(0.8 * 170 * 3) = 408 px.
                    Integer textNewSizeHeight = Math.round((textSizeHeight/100) * imageSizeWidth * density);
                    imageNewSizeHeight = Math.round(((1f - (textSizeHeight/100)) * imageSizeWidth * density));

                    String[] ratioParse = ratio.split(":");
                    // A ratio other than 1 replaces the image height with width times ratio, e.g.
                    // 170 * 1.5 * 3 = 765 px, and ignores the text share.
                    if (!ratioParse[1].equals("1")) {
                        float ratioSize = Float.valueOf(ratioParse[1]);
                        imageNewSizeHeight = Math.round(imageSizeWidth * ratioSize * density);
                    }

                    Log.v("Size Width : ", density + " : " + v.getMeasuredWidth() + " :: " + dpWidth);

                    LinearLayout.LayoutParams layoutParams_Image = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            imageNewSizeHeight
                    );

                    LinearLayout.LayoutParams layoutParams_Text = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            textNewSizeHeight
                    );

                    image1.setLayoutParams(layoutParams_Image);
                    text1.setLayoutParams(layoutParams_Text);
                }
            }
        }

        // Only a non-empty URL starts a load, and the image's visibility is left as it is here.
        if (item.get("imageURL") != null ) {
            if (image1 != null && !item.get("imageURL").equals("")) {
                Picasso.with(contextA)
                        .load(item.get("imageURL"))
                        .placeholder(R.drawable.icon_def_2)
                        .into(image1);
            }
        }
        return v;
    }

}

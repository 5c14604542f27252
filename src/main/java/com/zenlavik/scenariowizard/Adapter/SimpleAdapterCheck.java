/*
 * Extends SimpleAdapter so that, after the usual key-to-view binding, each row shows a checkbox
 * and a half-transparent tint derived from two integer flags in its map, plus an optional
 * Picasso-loaded picture. Every row map must hold "checkedVal" and "checkedNewVal" as integer
 * strings, while "imageURL" may be absent or empty.
 */
package com.zenlavik.scenariowizard.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.zenlavik.tedxand.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;

public class SimpleAdapterCheck extends SimpleAdapter {

    /**
     * Kept for Picasso.with when loading row images.
     */
    Context contextA;

    public SimpleAdapterCheck(Context context,
                              ArrayList<Map<String, String>> data,
                              int resource,
                              String[] from,
                              int[] to) {

        super(context, data, resource, from, to);

        contextA = context;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent) {
        // super.getView reuses convertView when one is given, so every state set below is set on
        // both branches to clear what a recycled row showed.
        View v = super.getView(position, convertView, parent);

        Map<String, String> item;
        Integer checkedVal;
        Integer checkedNewVal;

        item = (Map<String, String>)getItem(position);
        // Alpha 127 of 255 gives the button colour at about half opacity.
        int buttonSelectedColor = ColorUtils.setAlphaComponent(v.getResources().
                getColor(R.color.buttonBackgroundColor), 127);

        // Integer.valueOf throws NumberFormatException if either key is missing or is not a whole
        // number.
        checkedVal = Integer.valueOf(item.get("checkedVal"));
        checkedNewVal = Integer.valueOf(item.get("checkedNewVal"));

        CheckBox checkBox_1 = (CheckBox)v.findViewById(R.id.checkbox1);
        // The checkbox only displays state and takes no focus or clicks, leaving touches to the
        // row.
        checkBox_1.setFocusable(false);
        checkBox_1.setFocusableInTouchMode(false);
        checkBox_1.setClickable(false);

        ImageView image1 = (ImageView)v.findViewById(R.id.image1);
        if (image1 != null ) {
            if (item.get("imageURL") != null ) {
                if (item.get("imageURL").equals("")) {
                    image1.setVisibility(View.GONE);
                } else {
                    image1.setVisibility(View.VISIBLE);
                    Picasso.with(contextA)
                            .load(item.get("imageURL"))
                            .placeholder(R.drawable.icon_def_2)
                            .into(image1);

                }
            } else {
                image1.setVisibility(View.GONE);
            }
        }

        // Example: checkedVal 0 with checkedNewVal 1 gives a checked, tinted row, while checkedVal
        // 1 with checkedNewVal 3 ends unchecked and transparent.
        if (checkedVal == 1 || checkedNewVal == 1) {
            checkBox_1.setChecked(true);
            v.setBackgroundColor(buttonSelectedColor);

            // previously checked item marked for removal
            if (checkedVal == 1 && checkedNewVal == 3) {
                checkBox_1.setChecked(false);
                v.setBackgroundColor(Color.TRANSPARENT);
            }

        } else {
            checkBox_1.setChecked(false);
            v.setBackgroundColor(Color.TRANSPARENT);
        }

        return v;
    }

}

/*
 * Binds each basket activity row with SimpleAdapter, then colours it from the row map: "RGBColor"
 * becomes the background and "labelTextColor" the colour of text1 and text2, both read as hex by
 * color(). The layout's own text colours are kept per view id. A recycled row whose map has no
 * usable text colour gets them back instead of keeping the previous row's colour.
 */
package com.zenlavik.tedxand.ProductBasket;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenlavik.tedxand.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of the basket's activities (campaigns): name and details, drawn in the activity's own
 * colours (RGBColor background, labelTextColor text; hex with or without '#').
 */
public class SimpleAdapterPBActivity extends SimpleAdapter {

    /**
     * Keyed by view id. Each entry is filled once, from a freshly inflated row, before any colour
     * from the data is applied to it.
     */
    private final SparseArray<ColorStateList> defaultTextColors = new SparseArray<>();

    public SimpleAdapterPBActivity(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Map<?, ?> row = (Map<?, ?>) getItem(position);
        Integer background = color(row.get("RGBColor"));
        Integer text = color(row.get("labelTextColor"));
        // A missing or unparsable colour gives a transparent background, so a reused row does not
        // keep the last row's fill.
        view.setBackgroundColor(background == null ? Color.TRANSPARENT : background);
        for (int id : new int[] {R.id.text1, R.id.text2}) {
            TextView textView = (TextView) view.findViewById(id);
            // Only a new view (convertView null) still shows the layout's colours; a recycled one
            // may carry a colour set for another row.
            if (textView != null && convertView == null && defaultTextColors.get(id) == null) {
                defaultTextColors.put(id, textView.getTextColors());
            }
            if (textView != null && text != null) {
                textView.setTextColor(text);
            } else if (textView != null && defaultTextColors.get(id) != null) {
                textView.setTextColor(defaultTextColors.get(id));
            }
        }
        return view;
    }

    private static Integer color(Object value) {
        // Null, empty and all-blank values mean "no colour" and return null.
        if (value == null || value.toString().trim().isEmpty()) {
            return null;
        }
        String hex = value.toString().trim();
        try {
            // A missing '#' is added, so "1A2B3C" and "#1A2B3C" parse alike; text that
            // Color.parseColor rejects throws IllegalArgumentException and yields null.
            return Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}

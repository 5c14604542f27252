/*
 * Binds rows with SimpleAdapter, then sets each row's background from its position, so the stripes
 * stay right as views are recycled.
 */
package com.zenlavik.tedxand;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose rows alternate between two background shades (zebra stripes).
 */
public class SimpleAdapterZebra extends SimpleAdapter {

    public SimpleAdapterZebra(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // Even positions (0, 2, ...) are white and odd ones the other shade. The colour is set on
        // every call because a recycled view still holds its old row's background.
        view.setBackgroundColor(position % 2 == 0 ? Color.WHITE : Color.parseColor("#F2F2F2"));
        return view;
    }
}

package com.zenlavik.tedxand;

import android.content.Context;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter for grid cells (PointUsing keeps one as a field for its promotion grid).
 */
public class SimpleAdapterEx extends SimpleAdapter {

    public SimpleAdapterEx(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }
}

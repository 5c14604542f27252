package com.zenlavik.tedxand;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose image column holds a picture URL (loaded with Picasso) instead of a
 * resource id; the other columns bind as text.
 */
public class SimpleAdapterImage extends SimpleAdapter {

    /** Shown while the picture loads and when a row has none. */
    protected int placeholder = R.drawable.icon_def_2;

    public SimpleAdapterImage(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    public void setViewImage(ImageView v, String value) {
        if (value == null || value.trim().equals("") || value.equals("null")) {
            Picasso.with(v.getContext()).cancelRequest(v);
            v.setImageResource(placeholder);
        } else {
            Picasso.with(v.getContext()).load(value).placeholder(placeholder).into(v);
        }
    }
}

package com.zenlavik.tedxand;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;

/**
 * A SimpleAdapter whose image views take an image URL: a value bound to an ImageView that is a
 * web address is loaded with Picasso (placeholder icon_dash_image_def) instead of being read as a
 * resource id or file. Used for the speed-menu grid (name, imageURL to text1, image1).
 */
public class SimpleAdapterNew extends SimpleAdapter {

    private final Context context;

    public SimpleAdapterNew(Context context, ArrayList<Map<String, String>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
    }

    @Override
    public void setViewImage(ImageView v, String value) {
        if (value != null && (value.startsWith("http://") || value.startsWith("https://"))) {
            Picasso.with(context).load(value).placeholder(R.drawable.icon_dash_image_def).into(v);
        } else if (value == null || value.equals("")) {
            Picasso.with(context).cancelRequest(v);
            v.setImageResource(R.drawable.icon_dash_image_def);
        } else {
            super.setViewImage(v, value);
        }
    }
}

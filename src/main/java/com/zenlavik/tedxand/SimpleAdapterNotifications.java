package com.zenlavik.tedxand;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;

/**
 * Rows of the notification list: sender, date and message as SimpleAdapter binds them, and the
 * imageURL loaded into the row's image.
 */
public class SimpleAdapterNotifications extends SimpleAdapter {

    private final Context context;

    public SimpleAdapterNotifications(Context context, ArrayList<Map<String, String>> items, int resource, String[] from, int[] to) {
        super(context, items, resource, from, to);
        this.context = context;
    }

    @Override
    public void setViewImage(ImageView v, String value) {
        if (value == null || value.equals("")) {
            v.setImageResource(R.drawable.icon_dash_image_def);
        } else {
            Picasso.with(context).load(value).placeholder(R.drawable.icon_dash_image_def).into(v);
        }
    }
}

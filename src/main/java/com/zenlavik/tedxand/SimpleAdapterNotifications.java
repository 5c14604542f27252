package com.zenlavik.tedxand;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

/**
 * Rows of the notification list: sender, date and message as SimpleAdapter binds them, and the
 * imageURL loaded into the row's image.
 */
public class SimpleAdapterNotifications extends SimpleAdapterImage {

    public SimpleAdapterNotifications(Context context, ArrayList<Map<String, String>> items, int resource, String[] from, int[] to) {
        super(context, items, resource, from, to);
        placeholder = R.drawable.icon_dash_image_def;
    }
}

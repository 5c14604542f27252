package com.zenlavik.tedxand;

import android.content.Context;

import java.util.ArrayList;
import java.util.Map;

/**
 * Rows of the comment and like lists of a feed: texts as SimpleAdapter binds them, and the
 * userImage URL loaded into the row's image.
 */
public class SimpleAdapterFeedDetailComments extends SimpleAdapterImage {

    public SimpleAdapterFeedDetailComments(Context context, ArrayList<Map<String, String>> items, int resource, String[] from, int[] to) {
        super(context, items, resource, from, to);
        placeholder = R.drawable.icon_profile_dash;
    }
}

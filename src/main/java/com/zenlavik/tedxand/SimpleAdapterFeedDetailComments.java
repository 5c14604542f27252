package com.zenlavik.tedxand;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Map;

/**
 * Rows of the comment and like lists of a feed: texts as SimpleAdapter binds them, and the
 * userImage URL loaded into the row's image.
 */
public class SimpleAdapterFeedDetailComments extends SimpleAdapter {

    private final Context context;

    public SimpleAdapterFeedDetailComments(Context context, ArrayList<Map<String, String>> items, int resource, String[] from, int[] to) {
        super(context, items, resource, from, to);
        this.context = context;
    }

    @Override
    public void setViewImage(ImageView v, String value) {
        if (value == null || value.equals("")) {
            v.setImageResource(R.drawable.icon_profile_dash);
        } else {
            Picasso.with(context).load(value).placeholder(R.drawable.icon_profile_dash).into(v);
        }
    }
}

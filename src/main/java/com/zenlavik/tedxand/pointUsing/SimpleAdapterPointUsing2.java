package com.zenlavik.tedxand.pointUsing;

import android.content.Context;

import com.zenlavik.tedxand.SimpleAdapterImage;

import java.util.List;
import java.util.Map;

/**
 * One promotion cell of a group's horizontal list: texts bound as SimpleAdapter binds them, the
 * image ("imageUrl", a full URL) loaded with Picasso.
 */
public class SimpleAdapterPointUsing2 extends SimpleAdapterImage {

    public SimpleAdapterPointUsing2(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }
}

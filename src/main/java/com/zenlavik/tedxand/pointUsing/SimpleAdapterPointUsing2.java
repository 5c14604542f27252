package com.zenlavik.tedxand.pointUsing;

import android.content.Context;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.squareup.picasso.Picasso;
import com.zenlavik.tedxand.R;

import java.util.List;
import java.util.Map;

/**
 * One promotion cell of a group's horizontal list: texts bound as SimpleAdapter binds them, the
 * image ("imageUrl", a full URL) loaded with Picasso.
 */
public class SimpleAdapterPointUsing2 extends SimpleAdapter {

    private final Context context;

    public SimpleAdapterPointUsing2(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
    }

    @Override
    public void setViewImage(ImageView v, String value) {
        if (value == null || value.trim().isEmpty() || value.equals("null")) {
            v.setImageResource(R.drawable.icon_def_2);
        } else {
            Picasso.with(context).load(value).placeholder(R.drawable.icon_def_2).into(v);
        }
    }
}

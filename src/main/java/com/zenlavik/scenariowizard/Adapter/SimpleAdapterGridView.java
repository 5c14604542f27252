/*
 * Binds each grid cell through SimpleAdapter's own from/to mapping, then sets text1 to the
 * record's name and loads image1 through Picasso. A cell view may be recycled, so any load still
 * aimed at its ImageView is replaced or cancelled.
 */
package com.zenlavik.scenariowizard.Adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenlavik.tedxand.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Grid cell adapter of the collection tab: each cell shows its record's image (imageURL) and name.
 */
public class SimpleAdapterGridView extends SimpleAdapter {

    public SimpleAdapterGridView(Context context, ArrayList<Map<String, String>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused when given, so image1 may still be the target of a load started
        // for another row.
        View v = super.getView(position, convertView, parent);
        Map<String, String> item = (Map<String, String>) getItem(position);
        ImageView image1 = (ImageView) v.findViewById(R.id.image1);
        TextView text1 = (TextView) v.findViewById(R.id.text1);
        text1.setText(item.get("name"));
        String imageURL = item.get("imageURL");
        // A null or empty imageURL skips the load.
        if (imageURL != null && !imageURL.equals("")) {
            Picasso.with(v.getContext()).load(imageURL).placeholder(R.drawable.icon_def_2).into(image1);
        } else {
            // Cancelling drops a load still pending on this reused ImageView, so an older row's
            // image cannot land after the default one is set.
            Picasso.with(v.getContext()).cancelRequest(image1);
            image1.setImageResource(R.drawable.icon_def_2);
        }
        return v;
    }
}

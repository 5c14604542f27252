/*
 * Binds a search result row's texts with SimpleAdapter, then adjusts two views the plain binding
 * cannot handle. The rate (text5) is hidden when there is no positive rate. The product image
 * (image1) is loaded with Picasso from "imageURL", with a placeholder while loading or when no URL
 * is given.
 */
package com.zenlavik.tedxand.mainMenuTab;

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
 * One product search result row (listview_search_result): the bound texts (name, company, price,
 * rate) plus the product image from the row's "imageURL". The rate is hidden when it is 0.
 */
public class SimpleAdapterSR extends SimpleAdapter {
    /**
     * Kept for the Picasso calls in getView.
     */
    Context context;

    public SimpleAdapterSR(Context context, ArrayList<Map<String, String>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        @SuppressWarnings("unchecked")
        Map<String, String> item = (Map<String, String>) getItem(position);
        TextView rate = (TextView) row.findViewById(R.id.text5);
        if (rate != null) {
            String r = item.get("rate");
            // Null, empty or a value at most zero hides the rate. For example, "0" and "0.0" hide
            // it, while "4.5" shows it.
            boolean noRate = r == null || r.equals("") || Double.valueOf(r) <= 0;
            rate.setVisibility(noRate ? View.GONE : View.VISIBLE);
        }
        ImageView image = (ImageView) row.findViewById(R.id.image1);
        String imageURL = item.get("imageURL");
        if (image != null) {
            if (imageURL != null && !imageURL.equals("")) {
                // The placeholder shows until the download arrives, so a recycled row does not
                // flash the previous product's picture.
                Picasso.with(context).load(imageURL).placeholder(R.drawable.icon_def_2).into(image);
            } else {
                // Cancelling first stops an earlier load for this recycled view from landing later
                // over the placeholder.
                Picasso.with(context).cancelRequest(image);
                image.setImageResource(R.drawable.icon_def_2);
            }
        }
        return row;
    }
}

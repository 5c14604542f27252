/*
 * Shows product tiles through SimpleAdapterImage, then fixes the price views after the normal
 * binding. The row's "discount" decides whether the struck-through original price (text2) and the
 * rate (text4, prefixed with "%") are shown. Without a discount, the discounted-price view (text3)
 * gets the plain price.
 */
package com.zenlavik.tedxand;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

/**
 * One product tile of a product group's horizontal list (listview_main_product_horizontal): name,
 * price, discounted price and discount rate as text, the image loaded from its URL. Without a
 * discount only the price is shown.
 */
public class SimpleAdapterProduct2 extends SimpleAdapterImage {

    public SimpleAdapterProduct2(Context context, ArrayList<Map<String, String>> listData, int resource, String[] from, int[] to) {
        super(context, listData, resource, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = super.getView(position, convertView, parent);
        @SuppressWarnings("unchecked")
        Map<String, String> item = (Map<String, String>) getItem(position);
        TextView price = (TextView) row.findViewById(R.id.text2);
        TextView discountedPrice = (TextView) row.findViewById(R.id.text3);
        TextView discount = (TextView) row.findViewById(R.id.text4);
        // A discount counts only when Global.isNumeric accepts it and it is above zero. For
        // example, "15" shows both views, while "0" or "" hides them.
        boolean hasDiscount = Global.isNumeric(item.get("discount")) && Double.valueOf(item.get("discount")) > 0;
        if (price != null) {
            // The strike-through flag is OR-ed in, so applying it again to a recycled view changes
            // nothing.
            price.setPaintFlags(price.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            price.setVisibility(hasDiscount ? View.VISIBLE : View.GONE);
        }
        if (discount != null) {
            discount.setText("%" + item.get("discount"));
            discount.setVisibility(hasDiscount ? View.VISIBLE : View.GONE);
        }
        // With a discount, text3 keeps whatever SimpleAdapter bound to it.
        if (discountedPrice != null && !hasDiscount) {
            discountedPrice.setText(item.get("price"));
        }
        return row;
    }
}

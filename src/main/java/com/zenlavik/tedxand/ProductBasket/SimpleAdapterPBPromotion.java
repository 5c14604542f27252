package com.zenlavik.tedxand.ProductBasket;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SimpleAdapter;

import com.zenlavik.tedxand.R;

import java.util.List;
import java.util.Map;

/**
 * Rows of the basket's coupons with a checkbox (checkbox1) showing the row's "ichecked" ("1" =
 * used in the basket). Ticking the box writes "1"/"0" back into the row, so the row data holds
 * the choice for every row, on screen or not.
 */
public class SimpleAdapterPBPromotion extends SimpleAdapter {

    private final List<? extends Map<String, ?>> data;

    public SimpleAdapterPBPromotion(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.data = data;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkbox1);
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setChecked("1".equals(String.valueOf(data.get(position).get("ichecked"))));
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ((Map<String, String>) data.get(position)).put("ichecked", isChecked ? "1" : "0");
            }
        });
        return view;
    }
}

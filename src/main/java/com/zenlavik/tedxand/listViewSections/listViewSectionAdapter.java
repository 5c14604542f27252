/*
 * Draws headers and detail rows from one list using two view types: 0 for sections and 1 for
 * details. The ListView therefore hands getView only a convertView of the matching layout, and
 * headers are disabled through isEnabled. Detail rows fill text1, text2 and text3 from the item's
 * name, detail and status.
 */
package com.zenlavik.tedxand.listViewSections;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zenlavik.tedxand.R;

import java.util.ArrayList;

/**
 * Shows listViewSection rows as headers (not selectable) and listViewDetailItem rows with name,
 * detail and status.
 */
public class listViewSectionAdapter extends ArrayAdapter<listViewItem> {

    private final ArrayList<listViewItem> items;
    private final LayoutInflater inflater;

    public listViewSectionAdapter(Context context, ArrayList<listViewItem> items) {
        super(context, 0, items);
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).isSection() ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Headers are not selectable, so the list skips them for clicks and focus.
        return !items.get(position).isSection();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        listViewItem item = items.get(position);
        View v = convertView;
        if (item.isSection()) {
            if (v == null) {
                // Inflated against parent but not attached; the ListView adds the row itself.
                v = inflater.inflate(R.layout.listview_section_header, parent, false);
            }
            ((TextView) v.findViewById(R.id.text1)).setText(((listViewSection) item).getTitle());
        } else {
            if (v == null) {
                v = inflater.inflate(R.layout.listview_section_detail, parent, false);
            }
            // Every non-section item must be a listViewDetailItem for this cast to hold.
            listViewDetailItem detailItem = (listViewDetailItem) item;
            ((TextView) v.findViewById(R.id.text1)).setText(detailItem.name);
            ((TextView) v.findViewById(R.id.text2)).setText(detailItem.detail);
            ((TextView) v.findViewById(R.id.text3)).setText(detailItem.status);
        }
        return v;
    }
}

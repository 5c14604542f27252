/*
 * Draws headers and detail entries from one list. getViewTypeCount and getItemViewType tell the
 * ListView there are two layouts, so a recycled view only comes back for a row of its own kind.
 * That lets getView reuse convertView without checking which layout it holds, and isEnabled keeps
 * headers from taking clicks.
 */
package com.zenlavik.tedxand.listViewMenuMoreSections;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.tedxand.R;

import java.util.ArrayList;

/**
 * Shows the More menu: section headers (not selectable) and entries with a title, an optional
 * subtitle and an optional arrow on the right. Positions count the headers too, as the menu's
 * click handler expects.
 */
public class listViewMenuMoreSectionAdapter extends ArrayAdapter<listViewMenuMoreItem> {

    private final ArrayList<listViewMenuMoreItem> items;
    private final LayoutInflater inflater;

    public listViewMenuMoreSectionAdapter(Context context, ArrayList<listViewMenuMoreItem> items) {
        super(context, 0, items);
        this.items = items;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values getItemViewType returns, here 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Headers are type 0 and entries type 1. getView depends on this pairing when it reuses
        // convertView.
        return items.get(position).isSection() ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return !items.get(position).isSection();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        listViewMenuMoreItem item = items.get(position);
        View v = convertView;
        if (item.isSection()) {
            if (v == null) {
                // Inflated against parent but not attached; the ListView adds the row itself.
                v = inflater.inflate(R.layout.listview_menu_more_section, parent, false);
            }
            ((TextView) v.findViewById(R.id.text1)).setText(((listViewMenuMoreSection) item).getTitle());
        } else {
            if (v == null) {
                v = inflater.inflate(R.layout.listview_menu_more_item, parent, false);
            }
            // Every non-section item must be a listViewMenuMoreDetailItem for this cast to hold.
            listViewMenuMoreDetailItem detailItem = (listViewMenuMoreDetailItem) item;
            ((TextView) v.findViewById(R.id.text1)).setText(detailItem.title);
            TextView text2 = (TextView) v.findViewById(R.id.text2);
            text2.setText(detailItem.subtitle == null ? "" : detailItem.subtitle);
            // A null and an empty subtitle both remove text2 from the layout, leaving the title
            // alone in the row.
            text2.setVisibility(detailItem.subtitle == null || detailItem.subtitle.equals("") ? View.GONE : View.VISIBLE);
            ImageView image1 = (ImageView) v.findViewById(R.id.image1);
            // rightIcon is a nullable Boolean, and null counts as false. INVISIBLE rather than
            // GONE keeps the arrow's space, so rows line up.
            image1.setVisibility(detailItem.rightIcon != null && detailItem.rightIcon ? View.VISIBLE : View.INVISIBLE);
        }
        return v;
    }
}

/*
 * Turns LVMMenuItem entries into list rows of two kinds, chosen by isSection. Sections show a
 * title on a colour parsed from hex, and items show a name with an icon that Picasso loads from
 * its URL. getItemViewType keeps the two kinds on separate recycled views, so getView can reuse
 * convertView without checking which layout it holds.
 */
package com.zenlavik.tedxand.ProcessMenu.ProcessMenuSection;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenlavik.tedxand.R;

import java.util.ArrayList;

/**
 * Shows the process menu: section rows (title on the section colour) and item rows (icon and
 * name). It shows the caller's list as it was at the last notifyDataSetChanged. Section rows are
 * not enabled: they cannot be tapped.
 */
public class LVMMenuSectionAdapter extends BaseAdapter {

    private final Context context;
    private final LayoutInflater inflater;
    private final ArrayList<LVMMenuItem> items;
    /**
     * Every getter reads this copy, so the row count the ListView saw stays valid even while the
     * caller edits its list.
     */
    private final ArrayList<LVMMenuItem> shown = new ArrayList<LVMMenuItem>();

    public LVMMenuSectionAdapter(Context context, ArrayList<LVMMenuItem> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
        shown.addAll(items);
    }

    @Override
    public void notifyDataSetChanged() {
        // Recopied before super so that the view reads the new size.
        shown.clear();
        shown.addAll(items);
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return shown.size();
    }

    @Override
    public LVMMenuItem getItem(int position) {
        return shown.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Covers both kinds, type 0 for sections and 1 for items, so each recycled view matches
        // its layout.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).isSection() ? 0 : 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False makes the ListView ask isEnabled for each row.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !getItem(position).isSection();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LVMMenuItem item = getItem(position);
        if (item.isSection()) {
            LVMMenuSection section = (LVMMenuSection) item;
            View view = convertView != null ? convertView : inflater.inflate(R.layout.listview_process_menu_section, parent, false);
            ((TextView) view.findViewById(R.id.text1)).setText(section.title);
            // A colour that parseColor rejects falls back to EDEDED; for example, "ZZZ" or a null
            // colour, which becomes "#null", both land in the catch.
            try {
                view.setBackgroundColor(Color.parseColor("#" + section.color));
            } catch (IllegalArgumentException e) {
                view.setBackgroundColor(Color.parseColor("#EDEDED"));
            }
            return view;
        }
        LVMMenuDetailItem detail = (LVMMenuDetailItem) item;
        View view = convertView != null ? convertView : inflater.inflate(R.layout.listview_process_menu_item, parent, false);
        ((TextView) view.findViewById(R.id.text1)).setText(detail.name);
        ImageView image = (ImageView) view.findViewById(R.id.image1);
        // With no URL, any pending load for this recycled view is cancelled and the image cleared,
        // so an icon from an earlier row cannot show up here.
        if (detail.imageURL != null && !detail.imageURL.equals("")) {
            Picasso.with(context).load(detail.imageURL).into(image);
        } else {
            Picasso.with(context).cancelRequest(image);
            image.setImageDrawable(null);
        }
        return view;
    }
}

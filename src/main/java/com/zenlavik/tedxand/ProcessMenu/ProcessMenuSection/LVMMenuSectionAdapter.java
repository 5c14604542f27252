package com.zenlavik.tedxand.ProcessMenu.ProcessMenuSection;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenlavik.tedxand.R;

import java.util.ArrayList;

/**
 * Shows the process menu: section rows (title on the section colour) and item rows (icon and
 * name). The adapter works on the caller's list itself, so notifyDataSetChanged shows its changes.
 * Section rows are not enabled: they cannot be tapped.
 */
public class LVMMenuSectionAdapter extends ArrayAdapter<LVMMenuItem> {

    private final LayoutInflater inflater;

    public LVMMenuSectionAdapter(Context context, ArrayList<LVMMenuItem> items) {
        super(context, 0, items);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).isSection() ? 0 : 1;
    }

    @Override
    public boolean areAllItemsEnabled() {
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
        if (detail.imageURL != null && !detail.imageURL.equals("")) {
            Picasso.with(getContext()).load(detail.imageURL).into(image);
        } else {
            image.setImageDrawable(null);
        }
        return view;
    }
}

/*
 * Wraps any adapter set here in a FooterAdapter, which appends the registered footers after the
 * wrapped cells, so GridView lays them out as ordinary items. Positions below the wrapped count go
 * straight to the wrapped adapter. The positions after them are filler cells up to the end of that
 * row, then one row per footer. Each footer row's first cell holds the footer in a FullWidthLayout
 * and its other cells are invisible fillers. The footers list is shared by the grid and its
 * adapter, and the wrapped adapter's observers carry its change notices to the grid.
 */
package com.zenlavik.scenariowizard.Adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A GridView that can show footer views under its cells: each footer takes a whole row, after the
 * last row of cells has been filled up with empty places.
 */
public class GridViewExt extends GridView {

    /**
     * One registered footer: the view placed in its row, the object getItem returns for every
     * position of that row, and whether the row's first cell can be enabled.
     */
    private static class Footer {
        View view;
        Object data;
        boolean selectable;
    }

    /**
     * Kept in adding order, which is the order of the footer rows; removeFooterViewAll empties it.
     */
    private final ArrayList<Footer> footers = new ArrayList<Footer>();

    public GridViewExt(Context context) {
        super(context);
    }

    public GridViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridViewExt(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Adds a footer shown below the cells; takes effect with the next setAdapter. */
    public void addFooterView(View view, Object data, boolean isSelectable) {
        Footer footer = new Footer();
        footer.view = view;
        footer.data = data;
        footer.selectable = isSelectable;
        footers.add(footer);
    }

    public void removeFooterViewAll() {
        footers.clear();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // A null adapter is passed on unwrapped, leaving the grid without one. Any other is
        // wrapped, so the grid's getAdapter returns the FooterAdapter, not the adapter given here.
        super.setAdapter(adapter == null ? null : new FooterAdapter(adapter));
    }

    private int columns() {
        // Keeps every division and modulus below on a divisor of at least 1, whatever
        // getNumColumns returns.
        return Math.max(1, getNumColumns());
    }

    /** Cells of the wrapped adapter, then empty places to the end of the row, then one full row per footer. */
    private class FooterAdapter extends BaseAdapter {
        private final ListAdapter inner;

        FooterAdapter(ListAdapter inner) {
            this.inner = inner;
        }

        private int cells() {
            int n = inner.getCount();
            // Wrapped count rounded up to whole rows, but only when footers exist: 7 cells in 3
            // columns give 7 % 3 = 1, so 7 + 3 - 1 = 9; with no footers it stays 7.
            return footers.isEmpty() || n % columns() == 0 ? n : n + columns() - n % columns();
        }

        @Override
        public int getCount() {
            // Each footer takes one row of columns() positions: 9 padded cells and 2 footers in 3
            // columns give 9 + 6 = 15.
            return cells() + footers.size() * columns();
        }

        @Override
        public Object getItem(int position) {
            if (position < inner.getCount()) {
                return inner.getItem(position);
            }
            // Fillers map to null and footer positions to their footer's data. With cells() 9 and
            // 3 columns, positions 12 to 14 give (12 - 9) / 3 = footer 1.
            return position < cells() ? null : footers.get((position - cells()) / columns()).data;
        }

        @Override
        public long getItemId(int position) {
            // Filler and footer positions report -1, as they have no id of their own.
            return position < inner.getCount() ? inner.getItemId(position) : -1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            if (position < inner.getCount()) {
                return inner.isEnabled(position);
            }
            // Only the first cell of a footer row can be enabled, and only when its footer is
            // selectable. Fillers are never enabled, which is why areAllItemsEnabled returns
            // false.
            return position >= cells() && (position - cells()) % columns() == 0 && footers.get((position - cells()) / columns()).selectable;
        }

        @Override
        public int getViewTypeCount() {
            return inner.getViewTypeCount() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Fillers and footer rows use IGNORE_ITEM_VIEW_TYPE, so the grid does not recycle
            // their views; they are built anew below.
            return position < inner.getCount() ? inner.getItemViewType(position) : IGNORE_ITEM_VIEW_TYPE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < inner.getCount()) {
                return inner.getView(position, convertView, parent);
            }
            if (position >= cells() && (position - cells()) % columns() == 0) {
                View footer = footers.get((position - cells()) / columns()).view;
                // A view can have only one parent, and each call wraps the footer in a new row, so
                // it is first taken out of the row it sat in.
                if (footer.getParent() instanceof ViewGroup) {
                    ((ViewGroup) footer.getParent()).removeView(footer);
                }
                FullWidthLayout row = new FullWidthLayout(parent.getContext());
                row.addView(footer);
                return row;
            }
            // An empty place: as high as the footer row or cell beside it, invisible.
            View empty = new View(parent.getContext());
            empty.setVisibility(INVISIBLE);
            // Fillers in a footer row copy the footer's last measured height, which is 0 until it
            // has been measured. Fillers after the last cells get a minimum of 0.
            empty.setMinimumHeight(position >= cells() ? footers.get((position - cells()) / columns()).view.getMeasuredHeight() : 0);
            return empty;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Observers go to the wrapped adapter, so its notifyDataSetChanged reaches the grid;
            // nothing here sends a notice when footers change.
            inner.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            inner.unregisterDataSetObserver(observer);
        }
    }

    /** Holds a footer and measures it as wide as the whole grid, not one column. */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width inside the grid's padding, so the footer spans all columns: a 720-pixel grid
            // with 16 pixels of padding on each side gives 688.
            int width = GridViewExt.this.getMeasuredWidth() - GridViewExt.this.getPaddingLeft() - GridViewExt.this.getPaddingRight();
            // Until the grid has a measured width, the spec the grid passed is kept.
            if (width > 0) {
                widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

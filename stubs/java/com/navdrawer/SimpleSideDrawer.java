// Stand-in for com.navdrawer.SimpleSideDrawer (side drawer library, not served): a small working left drawer.
package com.navdrawer;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A left drawer laid over the activity's content: the behind view (inflated from a layout) takes
 * 80% of the width on a dimmed layer; a tap on the dimmed part closes it. The behind view belongs
 * to the activity's view tree, so activity.findViewById finds its views, open or closed.
 */
public class SimpleSideDrawer extends FrameLayout {

    private final Activity activity;
    private View behindView;

    public SimpleSideDrawer(Activity activity) {
        super(activity);
        this.activity = activity;
        setBackgroundColor(Color.argb(0x80, 0, 0, 0));
        setVisibility(View.GONE);
        setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                closeLeftSide();
            }
        });
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        content.addView(this, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Inflates the drawer's layout and returns its root view. */
    public View setLeftBehindContentView(int layoutResID) {
        if (behindView != null) {
            removeView(behindView);
        }
        behindView = LayoutInflater.from(activity).inflate(layoutResID, this, false);
        behindView.setClickable(true);
        int width = Math.round(activity.getResources().getDisplayMetrics().widthPixels * 0.8f);
        addView(behindView, new FrameLayout.LayoutParams(width, LayoutParams.MATCH_PARENT, Gravity.START));
        return behindView;
    }

    public View getLeftBehindView() {
        return behindView;
    }

    public boolean isClosed() {
        return getVisibility() != View.VISIBLE;
    }

    public void openLeftSide() {
        setVisibility(View.VISIBLE);
        bringToFront();
    }

    public void closeLeftSide() {
        setVisibility(View.GONE);
    }

    public void toggleLeftDrawer() {
        if (isClosed()) {
            openLeftSide();
        } else {
            closeLeftSide();
        }
    }
}

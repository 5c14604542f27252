package com.zenlavik.tedxand;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * A ScrollView that may be pulled past its ends by up to 100 dp, so a pull at the bottom of the
 * feed detail can load the next page of comments.
 */
public class ScrollViewBounced extends ScrollView {

    private static final int MAX_OVERSCROLL_DP = 100;
    private int maxOverScrollY;

    public ScrollViewBounced(Context context) {
        super(context);
        init(context);
    }

    public ScrollViewBounced(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ScrollViewBounced(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        maxOverScrollY = Math.round(MAX_OVERSCROLL_DP * context.getResources().getDisplayMetrics().density);
        setOverScrollMode(OVER_SCROLL_ALWAYS);
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, this.maxOverScrollY, isTouchEvent);
    }
}

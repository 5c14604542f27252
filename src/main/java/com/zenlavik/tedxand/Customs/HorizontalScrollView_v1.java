package com.zenlavik.tedxand.Customs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports when scrolling has stopped: after startScrollerTask (called
 * when the finger lifts) it checks every 100 ms whether the scroll position still moves, and calls
 * the listener once it stays put (the product strips snap to a tile then).
 */
public class HorizontalScrollView_v1 extends HorizontalScrollView {

    public interface OnScrollStoppedListener {
        void onScrollStopped();
    }

    private static final int CHECK_DELAY_MS = 100;
    private OnScrollStoppedListener onScrollStoppedListener;
    private int initialPosition;

    private final Runnable scrollerTask = new Runnable() {
        public void run() {
            int newPosition = getScrollX();
            if (initialPosition - newPosition == 0) {
                if (onScrollStoppedListener != null) {
                    onScrollStoppedListener.onScrollStopped();
                }
            } else {
                initialPosition = getScrollX();
                postDelayed(scrollerTask, CHECK_DELAY_MS);
            }
        }
    };

    public HorizontalScrollView_v1(Context context) {
        super(context);
    }

    public HorizontalScrollView_v1(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalScrollView_v1(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnScrollStoppedListener(OnScrollStoppedListener listener) {
        onScrollStoppedListener = listener;
    }

    public void startScrollerTask() {
        initialPosition = getScrollX();
        removeCallbacks(scrollerTask);
        postDelayed(scrollerTask, CHECK_DELAY_MS);
    }
}

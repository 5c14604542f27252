package com.zenlavik.scenariowizard.Custom;

import android.content.Context;
import android.util.AttributeSet;

/**
 * An ImageView the user can zoom with two fingers (up to the maximum zoom) and move while zoomed:
 * the app's zoomable image (com.zenlavik.tedxand.ViewPager.ImageViewTouch) under the name the
 * wizard's layouts use.
 */
public class ImageViewTouch extends com.zenlavik.tedxand.ViewPager.ImageViewTouch {

    public ImageViewTouch(Context context) {
        super(context);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

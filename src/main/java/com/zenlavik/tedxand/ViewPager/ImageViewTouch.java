package com.zenlavik.tedxand.ViewPager;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that zooms with two fingers (up to the maximum zoom) and pans with one while zoomed.
 * Unzoomed it shows the image with its own scale type; zoomed, a pager around it gets the swipe
 * only once the image edge is reached.
 */
public class ImageViewTouch extends ImageView {

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private ScaleType baseScaleType;
    private float zoom = 1f, maxZoom = 3f;
    private float lastX, lastY;
    private boolean zooming;

    public ImageViewTouch(Context context) {
        this(context, null);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        baseScaleType = getScaleType();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        baseScaleType = scaleType;
        if (!zooming) {
            super.setScaleType(scaleType);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    /** Back to the unzoomed image. */
    public void resetZoom() {
        zoom = 1f;
        if (zooming) {
            zooming = false;
            super.setScaleType(baseScaleType);
        }
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        if (getDrawable() == null) {
            return;
        }
        float newZoom = Math.max(1f, Math.min(maxZoom, zoom * factor));
        if (newZoom == 1f) {
            resetZoom();
            return;
        }
        if (!zooming) {
            // Start from the matrix the unzoomed scale type gives.
            matrix.set(getImageMatrix());
            zooming = true;
            super.setScaleType(ScaleType.MATRIX);
        }
        matrix.postScale(newZoom / zoom, newZoom / zoom, focusX, focusY);
        zoom = newZoom;
        keepInside();
    }

    /** Keeps the zoomed image covering the view, or centred on an axis where it is smaller. */
    private void keepInside() {
        RectF r = imageRect();
        float dx = 0, dy = 0;
        if (r.width() <= getWidth()) {
            dx = (getWidth() - r.width()) / 2 - r.left;
        } else if (r.left > 0) {
            dx = -r.left;
        } else if (r.right < getWidth()) {
            dx = getWidth() - r.right;
        }
        if (r.height() <= getHeight()) {
            dy = (getHeight() - r.height()) / 2 - r.top;
        } else if (r.top > 0) {
            dy = -r.top;
        } else if (r.bottom < getHeight()) {
            dy = getHeight() - r.bottom;
        }
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    private RectF imageRect() {
        RectF r = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        matrix.mapRect(r);
        return r;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                if (zooming && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                    keepInside();
                }
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (!zooming) {
                    performClick();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Carry on panning from the finger that becomes the first pointer.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining);
                lastY = event.getY(remaining);
                break;
            default:
                break;
        }
        return true;
    }

    /** While zoomed the image scrolls until its edge; the pager asks this before taking a swipe. */
    @Override
    public boolean canScrollHorizontally(int direction) {
        if (!zooming || getDrawable() == null) {
            return false;
        }
        RectF r = imageRect();
        return direction < 0 ? r.left < -1 : r.right > getWidth() + 1;
    }
}

package com.zenlavik.scenariowizard.Custom;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView the user can zoom with two fingers (up to the maximum zoom) and move while zoomed.
 */
public class ImageViewTouch extends ImageView {
    private float maxZoom = 3f;
    private float zoom = 1f;
    private float lastX, lastY;
    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;

    public ImageViewTouch(Context context) {
        this(context, null);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float next = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
                matrix.postScale(next / zoom, next / zoom, detector.getFocusX(), detector.getFocusY());
                zoom = next;
                apply();
                return true;
            }
        });
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastX = event.getX();
            lastY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && event.getPointerCount() == 1 && zoom > 1f) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            lastX = event.getX();
            lastY = event.getY();
            apply();
        }
        return true;
    }

    private void apply() {
        if (zoom <= 1f) {
            matrix.reset();
            setScaleType(ScaleType.FIT_CENTER);
        } else {
            if (getScaleType() != ScaleType.MATRIX) {
                // Start from the fitted picture the user sees.
                Matrix fitted = new Matrix(getImageMatrix());
                fitted.postConcat(matrix);
                matrix.set(fitted);
                setScaleType(ScaleType.MATRIX);
            }
            setImageMatrix(matrix);
        }
    }
}

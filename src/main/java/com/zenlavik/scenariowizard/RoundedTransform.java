/*
 * Paints the source through a clamped BitmapShader into a round rectangle on a new transparent
 * bitmap of the same size, then recycles the source. Only the inset rectangle is drawn, so corners
 * and the margin band stay transparent.
 */
package com.zenlavik.scenariowizard;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation: rounds the image's corners with the given radius (pixels), drawn inset
 * by margin pixels on every side.
 */
public class RoundedTransform implements Transformation {
    /**
     * Corner radius in pixels, used for both axes.
     */
    private final float radius;
    /**
     * Inset in pixels on each side of the drawn rectangle.
     */
    private final int margin;

    public RoundedTransform(float radius, int margin) {
        this.radius = radius;
        this.margin = margin;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap bitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        // The shader is not shifted, so the rectangle shows the source's pixels in place: a 100 x
        // 80 source with margin 4 gives the rectangle (4, 4) to (96, 76), cutting a 4-pixel band
        // away.
        new Canvas(bitmap).drawRoundRect(new RectF(margin, margin, source.getWidth() - margin, source.getHeight() - margin), radius, radius, paint);
        if (source != bitmap) {
            source.recycle();
        }
        return bitmap;
    }

    @Override
    public String key() {
        // Both parameters are in the key, so results with other values are cached apart.
        return "rounded(radius=" + radius + ", margin=" + margin + ")";
    }
}

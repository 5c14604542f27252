package com.zenlavik.tedxand.ImageLoad;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.zenlavik.tedxand.R;

/**
 * Loads web images into image views for the old dashboard adapter (SimpleAdapterDash): downloads,
 * caches and shows the image, with icon_dash_image_def while loading or for an empty address.
 */
public class ImageLoader {

    private final Context context;

    public ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public void DisplayImage(String url, ImageView imageView) {
        if (url == null || url.equals("")) {
            Picasso.with(context).cancelRequest(imageView);
            imageView.setImageResource(R.drawable.icon_dash_image_def);
            return;
        }
        Picasso.with(context).load(url).placeholder(R.drawable.icon_dash_image_def).into(imageView);
    }
}

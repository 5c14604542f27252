/*
 * Full-screen activity that shows one image chosen from its launching intent. When an imageURL
 * extra is present it takes priority: a file of the same name in app-private storage is tried
 * first, and otherwise DownloadTask fetches it. Without that extra, an imageString extra is
 * Base64-decoded into a bitmap. DownloadTask calls loadBitmap in its background step and places
 * the result on the view in onPostExecute on the UI thread. The Close button and Back both end the
 * activity.
 */
package com.zenlavik.scenariowizard.Preview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.zenlavik.scenariowizard.Custom.ImageViewTouch;
import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.apache.commons.io.FilenameUtils;

public class PreviewImage extends Activity {

    Global global;
    /**
     * Maps label keys such as "b.Close" to display text and is read only through getFieldValue.
     */
    HashMap<String, String> languageFields;

    ProgressDialog progressDialog;

    Button buttonClose;
    ImageViewTouch imageViewImage;

    /**
     * Both start empty so that the equals checks in onCreate still work when an extra is absent.
     */
    String imageURL = "";
    String imageString = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sw_preview_image);

        progressDialog = new ProgressDialog(PreviewImage.this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        global = (Global) getApplicationContext();
        languageFields = global.getLanguageValues(999);

        // This is set whenever an imageURL extra exists, so the URL path is taken even if an
        // imageString extra is also supplied.
        Boolean loadImageFromUrl = false;

        if (getIntent().getStringExtra("imageURL") != null) {
            imageURL = getIntent().getStringExtra("imageURL");
            loadImageFromUrl = true;
        }

        if (getIntent().getStringExtra("imageString") != null) {
            imageString = getIntent().getStringExtra("imageString");
        }

        buttonClose = (Button) findViewById(R.id.buttonClose);
        imageViewImage = (ImageViewTouch) findViewById(R.id.imageViewImage);

        if (loadImageFromUrl) {
            if (!imageURL.equals("")) {
                // The cache file name is the base name plus the extension of the URL path: a URL
                // ending in /img/cat.jpg becomes cat.jpg, and one with no extension yields "cat.".
                String imageName = FilenameUtils.getBaseName(imageURL);
                String imageExt = FilenameUtils.getExtension(imageURL);
                String imageNameFull = imageName + "." + imageExt;

                // Prefer a locally cached copy, otherwise download it
                Bitmap localImage = loadLocalImage(PreviewImage.this, imageNameFull);
                if (localImage != null) {
                    imageViewImage.setImageBitmap(localImage);
                } else {
                    // Width 0 tells DownloadTask to skip scaling, so the bitmap is shown at its
                    // own size; the download itself runs off the UI thread.
                    new DownloadTask(imageViewImage, 0).execute(imageURL);
                }
            }
        } else {
            if (!imageString.equals("")) {
                byte[] imageStringDecode = Base64.decode(imageString, Base64.DEFAULT);
                // decodeByteArray returns null for bytes that are not a supported image format.
                Bitmap imageDecode = BitmapFactory.decodeByteArray(imageStringDecode, 0, imageStringDecode.length);
                imageViewImage.setImageBitmap(imageDecode);
            }
        }

        buttonClose.setText(getFieldValue("b.Close"));
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        imageViewImage.setMaxZoom(20.0f);

    }

    /**
     * Returns the text stored for fieldName, or the key itself when there is no entry, so a
     * missing label shows "b.Close" rather than nothing.
     */
    private String getFieldValue(String fieldName) {
        String ret = fieldName;
        if (languageFields.get(fieldName) != null) {
            ret = languageFields.get(fieldName);
        }
        return ret;
    }

    /**
     * Blocking network fetch and decode. It returns null on a malformed URL, an I/O failure or
     * undecodable data, and logs the exception message. It must run off the UI thread, which is
     * why DownloadTask calls it from doInBackground.
     */
    public static Bitmap loadBitmap(String url) {
        Bitmap bm = null;

        try {
            URL newurl = new URL(url);
            InputStream is = newurl.openConnection().getInputStream();
            try {
                bm = BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (MalformedURLException e) {
            Log.v("Image A : ", e.getMessage().toString());
        } catch (IOException e) {
            Log.v("Image B : ", e.getMessage().toString());
        }

        return bm;

    }

    /**
     * Writes the bitmap as PNG to the app's private files directory under picName, replacing any
     * existing file with that name. PNG is lossless, so the quality value 100 has no effect.
     * loadLocalImage can read the file back using the same name.
     */
    public static void saveLocalImage(Context context, Bitmap bmpImage, String picName) {
        try {
            FileOutputStream fos = context.openFileOutput(picName, Context.MODE_PRIVATE);
            bmpImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d("Image Save A", e.getMessage().toString());
        } catch (IOException e) {
            Log.d("Image Save B", e.getMessage().toString());
        }
    }

    /**
     * Reads picName from private storage and returns null when the file is missing (which is
     * logged) or cannot be decoded; onCreate treats null as a cache miss.
     */
    public static Bitmap loadLocalImage(Context context, String picName) {
        Bitmap b = null;
        try {
            FileInputStream fis = context.openFileInput(picName);
            b = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (FileNotFoundException e) {
            Log.d("Image Load A", e.getMessage().toString());
        } catch (IOException e) {
            Log.d("Image Load B", e.getMessage().toString());
        }
        return b;
    }

    /**
     * A one-shot loader: doInBackground downloads on a worker thread, then onPostExecute scales
     * and shows the bitmap on the UI thread, with the url and bm fields carrying data between the
     * two steps.
     */
    public class DownloadTask extends AsyncTask<String, Void, Boolean> {

        ImageView v;
        Integer imageWidth;
        String url;
        Bitmap bm;

        public DownloadTask(ImageView v, Integer imageWidth) {
            this.v = v;
            this.imageWidth = imageWidth;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            url = params[0];
            bm = loadBitmap(url);
            // Always returns true; success is judged in onPostExecute by whether bm is null.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            String imageName = FilenameUtils.getBaseName(url);
            String imageExt = FilenameUtils.getExtension(url);
            String imageFileName = imageName + "." + imageExt;

            if (bm != null) {

                // Scale to the requested width, keeping the aspect ratio
                if (imageWidth > 0) {
                    Integer imageHeightOrg = bm.getHeight();
                    Integer imageWidthOrg = bm.getWidth();
                    Integer imageWidthNew = imageWidth;
                    Float imageHeightNewA = Float.valueOf(imageHeightOrg) / Float.valueOf(imageWidthOrg) * Float.valueOf(imageWidthNew);
                    Integer imageHeightNew = Math.round(imageHeightNewA);
                    bm = Bitmap.createScaledBitmap(bm, imageWidthNew, imageHeightNew, false);
                }

                v.setImageBitmap(bm);
            }

        }

    }

    /**
     * Back ends the activity, just as the Close button does.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

}

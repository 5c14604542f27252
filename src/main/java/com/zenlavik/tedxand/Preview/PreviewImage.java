/*
 * Shows one image full screen with a close button, taking it from a URL or from a Base64 string
 * passed in the launching intent. For a URL, onCreate first looks in app-private storage for a
 * file named after the URL's last path segment and shows it if it decodes. Otherwise DownloadTask
 * fetches the image off the UI thread through loadBitmap and puts it on the ImageView when it
 * finishes. Without a URL, the Base64 extra is decoded in place. The close button's label comes
 * from language table 999 through getFieldValue.
 */
package com.zenlavik.tedxand.Preview;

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

    /**
     * Empty defaults let the equals("") checks in onCreate run without null checks when an extra
     * is absent.
     */
    String imageURL = "";
    String imageString = "";
    Button buttonClose;
    ImageView imageViewImage;
    Global global;
    HashMap<String, String> languageFields;

    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_image);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        global = (Global) getApplicationContext();
        languageFields = global.getLanguageValues(999);

        // The URL wins: when both extras are present, imageString is ignored.
        Boolean loadImageFromUrl = false;
        if (getIntent().getStringExtra("imageURL") != null) {
            imageURL = getIntent().getStringExtra("imageURL");
            loadImageFromUrl = true;
        }
        if (getIntent().getStringExtra("imageString") != null) {
            imageString = getIntent().getStringExtra("imageString");
        }

        buttonClose = (Button) findViewById(R.id.buttonClose);
        imageViewImage = (ImageView) findViewById(R.id.imageViewImage);

        if (loadImageFromUrl) {
            // A URL extra that is present but empty shows nothing, and the Base64 extra is not
            // tried either.
            if (!imageURL.equals("")) {
                // Use a locally cached copy when available, otherwise download it
                String imageName, imageExt, imageNameFull;
                imageName = FilenameUtils.getBaseName(imageURL);
                imageExt = FilenameUtils.getExtension(imageURL);
                // For a URL ending in "/pics/photo.jpg" this gives "photo.jpg", so different URLs
                // with the same file name resolve to the same local file.
                imageNameFull = imageName + "." + imageExt;
                Bitmap localImage = loadLocalImage(this, imageNameFull);
                if (localImage != null) {
                    imageViewImage.setImageBitmap(localImage);
                } else {
                    // A width of 0 skips the scaling step in onPostExecute, so the bitmap is shown
                    // at its decoded size.
                    new DownloadTask(imageViewImage, 0).execute(imageURL);
                }
            }
        } else {
            if (!imageString.equals("")) {
                // Base64.decode throws IllegalArgumentException on malformed input.
                // decodeByteArray returns null for bytes that are not an image, which leaves the
                // view empty.
                byte[] imageStringDecode = Base64.decode(imageString, Base64.DEFAULT);
                Bitmap imageDecode = BitmapFactory.decodeByteArray(imageStringDecode, 0, imageStringDecode.length);
                imageViewImage.setImageBitmap(imageDecode);
            }
        }

        buttonClose.setText(getFieldValue("b.Close"));
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the UI thread. Failure is
     * signalled only by bm staying null, because the Boolean result is always true.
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
            // Kept in a field so onPostExecute, which gets no URL, can read it.
            url = params[0];
            bm = loadBitmap(url);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            String imageName, imageExt, imageFullName;
            imageName = FilenameUtils.getBaseName(url);
            imageExt = FilenameUtils.getExtension(url);
            imageFullName = imageName + "." + imageExt;

            // A failed download leaves the view as it was.
            if (bm != null) {

                // Scale to the requested width, keeping the aspect ratio
                if (imageWidth > 0) {
                    Integer imageHeightOrg = bm.getHeight();
                    Integer imageWidthOrg = bm.getWidth();
                    Integer imageWidthNew = imageWidth;
                    // Float division keeps the fraction: a 800x600 image with imageWidth 400 gives
                    // 600 / 800 * 400 = 300, so it is scaled to 400x300.
                    Float imageHeightNewFloat = Float.valueOf(imageHeightOrg) / Float.valueOf(imageWidthOrg) * Float.valueOf(imageWidthNew);
                    Integer imageHeightNew = Math.round(imageHeightNewFloat);
                    bm = Bitmap.createScaledBitmap(bm, imageWidthNew, imageHeightNew, false);
                }

                v.setImageBitmap(bm);
            }
        }
    }

    /**
     * Blocks on the network, so it must not run on the UI thread. Returns null for a malformed
     * URL, an I/O failure or an undecodable stream. The finally block closes the stream even after
     * the return inside try.
     */
    public static Bitmap loadBitmap(String url) {
        InputStream in = null;
        try {
            URL newurl = new URL(url);
            in = newurl.openConnection().getInputStream();
            return BitmapFactory.decodeStream(in);
        } catch (MalformedURLException e) {
            Log.v("Image A : ", e.getMessage().toString());
        } catch (IOException e) {
            Log.v("Image B : ", e.getMessage().toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.v("Image C : ", String.valueOf(e.getMessage()));
                }
            }
        }
        return null;
    }

    /**
     * Writes the bitmap as PNG into app-private storage, replacing any file of that name. PNG is
     * lossless, so the quality value 100 has no effect.
     */
    public static void saveLocalImage(Context context, Bitmap bitmap, String picName) {
        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(picName, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d("Image Save A", e.getMessage().toString());
        } catch (IOException e) {
            Log.d("Image Save B", e.getMessage().toString());
        }
    }

    /**
     * Returns null when the file does not exist or cannot be decoded. openFileInput accepts only a
     * bare file name, which FilenameUtils.getBaseName in onCreate provides.
     */
    public static Bitmap loadLocalImage(Context context, String picName) {
        FileInputStream fis = null;
        Bitmap bitmap = null;
        try {
            fis = context.openFileInput(picName);
            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();
        } catch (java.io.FileNotFoundException e) {
            Log.d("Image Load A", e.getMessage().toString());
        } catch (java.io.IOException e) {
            Log.d("Image Load B", e.getMessage().toString());
        }
        return bitmap;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * Returns the translated text for a key, or the key itself when the table has no entry.
     */
    private String getFieldValue(String fieldName) {
        String ret = fieldName;
        if (languageFields.get(fieldName) != null) {
            ret = languageFields.get(fieldName);
        }
        return ret;
    }
}

/*
 * Full-screen activity that plays a video from the videoURL intent extra in a VideoView with
 * playback controls and labels its Close button through getFieldValue. onPause and onResume share
 * the pausedPlayback flag, so only playback that the lifecycle interrupted is restarted. It also
 * holds the same network, private-storage and DownloadTask image helpers as PreviewImage.
 */
package com.zenlavik.scenariowizard.Preview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.VideoView;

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

public class PreviewVideo extends Activity {

    Global global;
    /**
     * Maps label keys to display text and is read only through getFieldValue.
     */
    HashMap<String, String> languageFields;

    ProgressDialog progressDialog;

    Button buttonClose;
    VideoView videoViewVideo;

    String imageURL = "";
    String videoURL = "";
    /**
     * Set only when onPause stopped a video that was playing, so onResume does not restart one the
     * user had paused or that had already ended.
     */
    boolean pausedPlayback = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_video);

        progressDialog = new ProgressDialog(PreviewVideo.this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        global = (Global) getApplicationContext();
        languageFields = global.getLanguageValues(999);

        buttonClose = (Button) findViewById(R.id.buttonClose);
        videoViewVideo = (VideoView) findViewById(R.id.videoViewVideo);

        if (getIntent().getStringExtra("imageURL") != null) {
            imageURL = getIntent().getStringExtra("imageURL");
        }

        // Without a videoURL extra, nothing is loaded and the video view stays empty.
        if (getIntent().getStringExtra("videoURL") != null) {
            videoURL = getIntent().getStringExtra("videoURL");
            MediaController mediaController = new MediaController(this);
            // Anchoring places the controller's controls over the video view.
            mediaController.setAnchorView(videoViewVideo);
            videoViewVideo.setMediaController(mediaController);
            videoViewVideo.setVideoURI(Uri.parse(videoURL));
            // start() may come before the video is prepared; VideoView begins playing once
            // preparation completes.
            videoViewVideo.start();
        }

        buttonClose.setText(getFieldValue("b.Close"));
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoViewVideo.isPlaying()) {
            videoViewVideo.pause();
            pausedPlayback = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pausedPlayback) {
            // Cleared first, so a later resume restarts playback only if another pause interrupted
            // it.
            pausedPlayback = false;
            videoViewVideo.start();
        }
    }

    /**
     * Returns the stored text, or falls back to the key itself, so "b.Close" is shown when no
     * entry exists.
     */
    private String getFieldValue(String fieldName) {
        String ret = fieldName;
        if (languageFields.get(fieldName) != null) {
            ret = languageFields.get(fieldName);
        }
        return ret;
    }

    /**
     * Blocking download and decode that returns null and logs on a malformed URL, an I/O error or
     * unreadable image data; call it only off the UI thread.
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
     * Stores the bitmap as a lossless PNG in private app storage under picName, overwriting any
     * file of that name, so loadLocalImage can reload it.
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
     * Returns null if picName is absent from private storage or is not a decodable image.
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
     * The worker-thread step fetches the bitmap, and the UI-thread step optionally rescales it and
     * sets it on v.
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
            // The result is always true; a failed download is detected by bm being null.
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
     * Back closes the preview, the same as the Close button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

}

/*
 * Plays a video from the "videoURL" intent extra in a VideoView with media controls, under a close
 * button labelled from language table 999. onPause saves the playback position and stops the
 * player. onResume reloads the same URI and seeks back, using pausedPosition as the state the two
 * share. The class also carries the same bitmap helpers and DownloadTask as the image preview:
 * loading a bitmap from a URL, from app-private storage, and saving one there.
 */
package com.zenlavik.tedxand.Preview;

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

    String imageURL = "";
    String videoURL = "";
    Button buttonClose;
    VideoView videoViewVideo;
    Global global;
    HashMap<String, String> languageFields;

    ProgressDialog progressDialog;
    /**
     * -1 means nothing to resume. A value of 0 or more is the millisecond position saved by
     * onPause.
     */
    int pausedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_video);

        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        global = (Global) getApplicationContext();
        languageFields = global.getLanguageValues(999);

        buttonClose = (Button) findViewById(R.id.buttonClose);
        videoViewVideo = (VideoView) findViewById(R.id.videoViewVideo);

        if (getIntent().getStringExtra("imageURL") != null) {
            imageURL = getIntent().getStringExtra("imageURL");
        }
        // Without this extra no controller is attached and nothing plays.
        if (getIntent().getStringExtra("videoURL") != null) {
            videoURL = getIntent().getStringExtra("videoURL");

            MediaController mediaController = new MediaController(this);
            // Anchoring ties the controller's position to the video view.
            mediaController.setAnchorView(videoViewVideo);
            videoViewVideo.setMediaController(mediaController);
            videoViewVideo.setVideoURI(Uri.parse(videoURL));
            // VideoView accepts start() before the media is prepared and begins playback once
            // preparation completes.
            videoViewVideo.start();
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
     * Same background download as the image preview: the bitmap is fetched on a worker thread and
     * set on the UI thread. A null bm means failure, since the result is always true.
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

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            String imageName, imageExt, imageFullName;
            imageName = FilenameUtils.getBaseName(url);
            imageExt = FilenameUtils.getExtension(url);
            imageFullName = imageName + "." + imageExt;

            if (bm != null) {

                // Scale to the requested width, keeping the aspect ratio
                if (imageWidth > 0) {
                    Integer imageHeightOrg = bm.getHeight();
                    Integer imageWidthOrg = bm.getWidth();
                    Integer imageWidthNew = imageWidth;
                    // A 1000x500 image with imageWidth 200 gives 500 / 1000 * 200 = 100, so the
                    // result is 200x100.
                    Float imageHeightNewFloat = Float.valueOf(imageHeightOrg) / Float.valueOf(imageWidthOrg) * Float.valueOf(imageWidthNew);
                    Integer imageHeightNew = Math.round(imageHeightNewFloat);
                    bm = Bitmap.createScaledBitmap(bm, imageWidthNew, imageHeightNew, false);
                }

                v.setImageBitmap(bm);
            }
        }
    }

    /**
     * Network call that returns null when the URL is malformed, the connection fails or the data
     * is not an image. The stream is closed in finally either way.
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
     * Stores the bitmap as a lossless PNG under picName in private app storage, overwriting any
     * earlier file.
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
     * A missing or undecodable file yields null, which is the case callers test for.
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
     * Missing translations fall back to the key text.
     */
    private String getFieldValue(String fieldName) {
        String ret = fieldName;
        if (languageFields.get(fieldName) != null) {
            ret = languageFields.get(fieldName);
        }
        return ret;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a playing video has its position saved. A video the user had paused is left alone,
        // and onResume will not restart it.
        if (videoViewVideo.isPlaying()) {
            pausedPosition = videoViewVideo.getCurrentPosition();
            // stopPlayback releases the player, which is why onResume has to set the URI again
            // before seeking.
            videoViewVideo.stopPlayback();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (pausedPosition >= 0) {
            // For example, if the video was paused at 42000 ms, it reloads, seeks to 42000 and
            // plays. Resetting to -1 stops a later resume that had no matching pause from seeking
            // again.
            videoViewVideo.setVideoURI(Uri.parse(videoURL));
            videoViewVideo.seekTo(pausedPosition);
            videoViewVideo.start();
            pausedPosition = -1;
        }
    }
}

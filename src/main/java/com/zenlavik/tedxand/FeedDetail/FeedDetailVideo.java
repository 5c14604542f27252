/*
 * Plays one feed video from a URL passed in the intent and shows its title and like/comment
 * counts. It can also open FeedDetailLikes for the same feed. onCreate reads the extras, attaches
 * a MediaController and starts playback immediately. onPause and onResume pause and restart the
 * video. The like button opens the likes list only when the passed like count is a positive
 * number, and it forwards feedID and feedTypeID.
 */
package com.zenlavik.tedxand.FeedDetail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.R;

public class FeedDetailVideo extends Activity {
    Global global;

    VideoView videoViewVideo;
    ImageView imageViewPlayButton;
    TextView textViewTitle;
    ProgressDialog progressDialog;

    TextView textViewTotalLike;
    TextView textViewTotalComment;

    ImageButton buttonLikeSize;

    /**
     * Defaults to empty strings, so a missing extra leaves the text views blank and the isEmpty
     * check in the like handler never sees null.
     */
    String videoURL = "";
    String totalLike = "";
    String totalComment = "";
    String title = "";

    /**
     * Not used here except to be forwarded to FeedDetailLikes; a missing extra becomes 0.
     */
    Integer feedID;
    Integer feedTypeID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_detail_video);

        //SET ID
        textViewTitle = (TextView)findViewById(R.id.textViewTitle);
        videoViewVideo = (VideoView)findViewById(R.id.videoViewVideo);
        textViewTotalLike = (TextView)findViewById(R.id.textViewTotalLike);
        textViewTotalComment = (TextView)findViewById(R.id.textViewTotalComment);
        imageViewPlayButton = (ImageView)findViewById(R.id.imageViewPlayButton);
        buttonLikeSize = (ImageButton)findViewById(R.id.buttonLikeSize);

        //GET VIDEO URL
        if (getIntent().getStringExtra("videoURL") != null) {
            videoURL = getIntent().getStringExtra("videoURL");
        }
        if (getIntent().getStringExtra("totalLike") != null) {
            totalLike = getIntent().getStringExtra("totalLike");
        }
        if (getIntent().getStringExtra("totalComment") != null) {
            totalComment = getIntent().getStringExtra("totalComment");
        }
        if (getIntent().getStringExtra("title") != null) {
            title = getIntent().getStringExtra("title");
        }
        //Get Variables
        feedID = getIntent().getIntExtra("feedID", 0);
        feedTypeID = getIntent().getIntExtra("feedTypeID", 0);
        //SET CONTENT
        textViewTitle.setText(title);
        textViewTotalLike.setText(totalLike);
        textViewTotalComment.setText(totalComment);

        //MEDIA CONTROLLER ANCHORED TO THE VIDEOVIEW
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoViewVideo);
        videoViewVideo.setMediaController(mediaController);

        //CONVERT STRING TO URI AND SEND IT TO VIDEOVIEW CLASS
        videoViewVideo.setVideoURI(Uri.parse(videoURL));
        //START VIDEO. YOU CAN USE VIDEOVIEW CLASS METHODS TO STOP, GO TO SECOND, VOLUME CONTROL ETC.
        videoViewVideo.start();

        int width = this.getResources().getDisplayMetrics().widthPixels;

        // The play overlay is hidden because playback starts on its own above.
        imageViewPlayButton.setVisibility(View.GONE);

        buttonLikeSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isEmpty is checked first so Integer.valueOf is never given an empty string. For
                // example, "0" opens nothing and "12" opens the likes list.
                if (!totalLike.isEmpty() && Integer.valueOf(totalLike) > 0) {
                    Intent intent = new Intent(FeedDetailVideo.this, FeedDetailLikes.class);
                    intent.putExtra("feedID", feedID);
                    intent.putExtra("feedTypeID", feedTypeID);
                    startActivity(intent);
                }
            }
        });
    }



    @Override
    protected void onPause() {
        super.onPause();
        // Pauses only when something is playing, so that onResume can restart the video from its
        // current position.
        if (videoViewVideo.isPlaying()) {
            videoViewVideo.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts playback whenever the activity returns to the foreground, including after
        // onPause paused it.
        if (!videoViewVideo.isPlaying()) {
            videoViewVideo.start();
        }
    }



    @Override
    public void onBackPressed() {
        // Back simply closes this screen, which returns to the previous activity on the task
        // stack.
        finish();
    }
}

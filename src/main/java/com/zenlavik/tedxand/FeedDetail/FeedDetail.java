/*
 * Shows one feed post with its author, text, media, map location, attached products, rating
 * controls, likes and a paged comment list, all fetched from a SOAP service by AsyncTask inner
 * classes. onCreate binds the views and starts GetFeedsByID. Its response fills the whole screen
 * on the UI thread and seeds the comment cursor (commentFirstID/commentLastID), which
 * GetFeedComments then advances whenever the main scroll view nears its end. While the activity is
 * resumed, a Timer fires every five seconds and GetFeedRecentData refreshes the like and comment
 * counts; those counts live in feedUpdateData and are handed to Global in onPause. Likes, ratings
 * and comment deletions go out through their own tasks after the UI has already changed, while new
 * comments, reports and some product actions pass through the scenario wizard screens, whose
 * results return in onActivityResult.
 */
package com.zenlavik.tedxand.FeedDetail;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenlavik.scenariowizard.ScenarioWizardSave;
import com.zenlavik.scenariowizard.ScenarioWizardTabs;
import com.zenlavik.tedxand.CustomListView;
import com.zenlavik.tedxand.Customs.HorizontalScrollView_v1;
import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.LoginActivity2;
import com.zenlavik.tedxand.OrderConfirm.OrderConfirm;
import com.zenlavik.tedxand.ProductBasket.ProductBasket;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.SimpleAdapterDash_v2;
import com.zenlavik.tedxand.ScrollViewBounced;
import com.zenlavik.tedxand.SimpleAdapterFeedDetailComments;
import com.zenlavik.tedxand.Soap;
import com.zenlavik.tedxand.XmlParser;
import com.zenlavik.tedxand.mainMenuTab.MainMenuProductDetail;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FeedDetail extends Activity {

    /**
     * Layout views bound once in onCreate. linearLayoutImages starts empty and receives the image
     * and video views that GetFeedsByID creates for each media entry of the post.
     */
    LinearLayout linearLayoutImages,linearLayoutLike,linearLayoutComment,linearLayoutNewComment;
    ImageView imageViewProfile,linearLayoutLikeImage,linearLayoutCommentImage;
    TextView textViewName,textViewDate,textViewText;

    TextView linearLayoutLikeText,linearLayoutCommentText;
    /**
     * Ids read from the launching intent, each defaulting to 0 when the extra is absent.
     * actionTypeIDA is the viewer's own like state for this post: 1 means liked and 0 means not.
     * GetFeedsByID sets it from the server, and the like tap flips it.
     */
    Integer feedID,feedTypeID,actionTypeIDA = 0,actionID,modelActionTypeID,userActionTypeID,fabuID;

    /**
     * One shared dialog serves every loading task. It is not cancelable, so the user cannot
     * dismiss it while a request is running. progressDialogShow and progressDialogDismiss are the
     * only places it is shown or hidden.
     */
    ProgressDialog progressDialog;

    /**
     * The application object, cast once here. It supplies the login session, service URL, scenario
     * wizard storage and formatting helpers used throughout.
     */
    Global global;

    TextView textViewLike,textViewComment,textViewUserAgreement;
    ImageButton buttonLike,buttonNewCommentMore,buttonNewCommentSend;

    Button buttonCloseAgreement;

    /**
     * Latest totalLike/totalComment/totalShare values as strings. GetFeedsByID, GetFeedRecentData
     * and the like toggle fill it. onPause passes it to Global only once it is non-empty, which
     * means after at least one successful load.
     */
    HashMap<String, String> feedUpdateData = new HashMap<String, String>();

    /**
     * Created as a field initializer while the activity is built on the main thread, so the
     * Runnables the timer posts to it run on the UI thread.
     */
    final Handler handler = new Handler();
    /**
     * Recreated in every onResume and cancelled and cleared in every onPause. Periodic refreshes
     * therefore happen only while the screen is in the foreground.
     */
    Timer timer;
    TimerTask timerTask;

    LinearLayout linearLayoutProducts;
    HorizontalScrollView_v1 scrollViewProducts;
    FrameLayout frameLayoutProducts,frameLayoutUserAgreement;
    RelativeLayout relativeLayoutAgreement;
    WebView webViewAgreement;
    EditText editTextNewComment;
    /**
     * One map per IFeedProduct element, keyed by the names of its child elements, such as ID,
     * name, price, discount and processTypeID. The product strip and its buttons read from these
     * maps.
     */
    ArrayList<Map<String, String>> feedProducts = new ArrayList<Map<String, String>>();

    CustomListView listViewComments;
    ScrollViewBounced scrollViewMain;

    /**
     * Paging cursor for comments. firstID and lastID come back in each comment response and are
     * sent again in the next request, together with commentListLimit as the range. With a limit of
     * 15, each request asks for up to 15 comments.
     */
    Integer commentFirstID,commentLastID,commentListLimit;
    /**
     * commentScrollActive turns false for good once a comment page comes back empty.
     * commentScrollActive_2 is a one-second lock after each near-bottom load.
     * commentScrollBounceActive gates loads triggered by over-scrolling past the end.
     */
    Boolean commentScrollActive,commentScrollActive_2,commentScrollBounceActive;
    /**
     * Set while a GetFeedComments request is in progress, so scrolling does not start another one
     * with the same cursor.
     */
    boolean commentsLoading = false;

    /**
     * The adapter is built over the same feedComments list that the tasks append to. Adding or
     * removing rows in that list and then calling notifyDataSetChanged is all it takes to update
     * the comment view.
     */
    SimpleAdapterFeedDetailComments simpleAdapterFeedComments;
    ArrayList<Map<String, String>> feedComments;
    /**
     * Label texts for this screen, loaded with the key 103. Every lookup goes through
     * getFieldValue, which falls back to the key itself.
     */
    HashMap<String, String> languageFields;

    /**
     * Map from the layout's MapFragment. It may be null, so GetFeedsByID checks it before adding a
     * marker.
     */
    GoogleMap fragmentMapViewFeedDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_detail);

        // The dialog is configured once here. Its message text is set each time it is shown, so it
        // follows the current language values.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);

        global = (Global) getApplicationContext();
        languageFields = ((Global) getApplicationContext()).getLanguageValues(103);

        // Every id defaults to 0 when the caller omitted it. These values are embedded directly
        // into the SOAP requests below.
        feedID = getIntent().getIntExtra("feedID", 0);
        feedTypeID = getIntent().getIntExtra("feedTypeID", 0);
        actionID = getIntent().getIntExtra("actionID", 0);
        modelActionTypeID = getIntent().getIntExtra("modelActionTypeID", 0);
        fabuID = getIntent().getIntExtra("fabuID", 0);
        userActionTypeID = getIntent().getIntExtra("userActionTypeID", 0);

        frameLayoutProducts = (FrameLayout) findViewById(R.id.frameLayoutProducts);
        scrollViewProducts = (HorizontalScrollView_v1) findViewById(R.id.scrollViewProducts);
        linearLayoutProducts = (LinearLayout) findViewById(R.id.linearLayoutProducts);

        RelativeLayout customNavLayout = (RelativeLayout) findViewById(R.id.customNavLayout);
        ImageButton customNavButtonBack = (ImageButton) findViewById(R.id.customNavButtonBack);
        ImageButton customNavButtonBasket = (ImageButton) findViewById(R.id.customNavButtonBasket);
        TextView customNavButtonBasketBadge = (TextView) findViewById(R.id.customNavButtonBasketBadge);
        RelativeLayout customNavButtonBasketLayout = (RelativeLayout)findViewById(R.id.customNavButtonBasketLayout);
        RelativeLayout customNavButtonNotificationsLayout = (RelativeLayout) findViewById(R.id.customNavButtonNotificationsLayout);
        ImageButton customNavButtonNotifications = (ImageButton) findViewById(R.id.customNavButtonNotifications);
        TextView customNavTextViewTitle = (TextView) findViewById(R.id.customNavTextViewTitle);

        // Back in the custom navigation bar simply finishes this screen.
        customNavButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Opens the basket screen. Its container layout is hidden a few lines below, so this
        // handler only matters if that layout is made visible again.
        customNavButtonBasket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intentA = new Intent(getApplicationContext(), ProductBasket.class);
                startActivity(intentA);
            }
        });

        customNavButtonNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


            }
        });

        // The title comes from the language table; if the key is missing, the raw key text is
        // shown.
        customNavTextViewTitle.setText(getFieldValue("t.TitleFeedDetail"));
        customNavButtonBasketLayout.setVisibility(View.GONE);
        customNavButtonNotificationsLayout.setVisibility(View.GONE);

        linearLayoutNewComment = (LinearLayout) findViewById(R.id.linearLayoutNewComment);
        buttonNewCommentSend = (ImageButton) findViewById(R.id.buttonNewCommentSend);
        buttonNewCommentMore = (ImageButton) findViewById(R.id.buttonNewCommentMore);
        editTextNewComment = (EditText) findViewById(R.id.editTextNewComment);


        imageViewProfile = (ImageView)findViewById(R.id.imageViewProfile);
        textViewName = (TextView) findViewById(R.id.textViewName);
        textViewDate = (TextView) findViewById(R.id.textViewDate);
        textViewText = (TextView) findViewById(R.id.textViewText);
        textViewLike = (TextView) findViewById(R.id.textViewLike);
        textViewComment = (TextView) findViewById(R.id.textViewComment);
        buttonLike = (ImageButton) findViewById(R.id.buttonLike);
        linearLayoutImages = (LinearLayout) findViewById(R.id.linearLayoutImages);
        linearLayoutLike = (LinearLayout) findViewById(R.id.linearLayoutLike);
        linearLayoutComment = (LinearLayout) findViewById(R.id.linearLayoutComment);
        linearLayoutLikeImage = (ImageView) findViewById(R.id.linearLayoutLikeImage);
        linearLayoutCommentImage = (ImageView) findViewById(R.id.linearLayoutCommentImage);
        linearLayoutLikeText = (TextView) findViewById(R.id.linearLayoutLikeText);
        linearLayoutCommentText = (TextView) findViewById(R.id.linearLayoutCommentText);
        listViewComments = (CustomListView) findViewById(R.id.listViewComments);
        scrollViewMain = (ScrollViewBounced) findViewById(R.id.scrollViewMain);

        // getMap on the fragment can give null. Later map code is guarded by a null check on this
        // field, so the feed still loads without a map.
        fragmentMapViewFeedDetail = ((MapFragment) getFragmentManager().findFragmentById(R.id.fragmentMapViewFeedDetail)).getMap();


        frameLayoutUserAgreement = (FrameLayout) findViewById(R.id.frameLayoutUserAgreement);
        textViewUserAgreement = (TextView) findViewById(R.id.textViewUserAgreement);
        buttonCloseAgreement = (Button) findViewById(R.id.buttonCloseAgreement);
        relativeLayoutAgreement = (RelativeLayout) findViewById(R.id.relativeLayoutAgreement);
        webViewAgreement = (WebView) findViewById(R.id.webViewAgreement);

        // Hides the full agreement panel. The panel is opened by tapping the agreement banner,
        // which is wired in GetFeedsByID only when the feed has an info header.
        buttonCloseAgreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                relativeLayoutAgreement.setVisibility(View.GONE);
            }
        });

        // The list is created before the adapter so that both the adapter and the tasks hold the
        // same instance.
        feedComments = new ArrayList<Map<String, String>>();

        // Kept invisible until GetFeedsByID's UI runnable has filled the views. That runnable is
        // the only place that makes it visible again.
        scrollViewMain.setVisibility(View.INVISIBLE);
        new GetFeedsByID(this).execute();

        // The cursor starts at 0/0 and the page size at 15. These three values go into the
        // filterParams of every comment-related request.
        commentFirstID = 0;
        commentLastID = 0;
        commentListLimit = 15;

        // Both scroll gates start open. The bounce gate starts closed and is opened only by the
        // timers started after a load.
        commentScrollActive = true;
        commentScrollActive_2 = true;
        commentScrollBounceActive = false;

        // Maps comment keys to row views: userName to text1, date to text2, text to text3 and
        // userImage to image1 of listview_comment.
        String[] from = new String[]{"userName","date","text","userImage"};

        simpleAdapterFeedComments = new SimpleAdapterFeedDetailComments(this, feedComments,
                R.layout.listview_comment, from, new int[]{R.id.text1,R.id.text2,R.id.text3,R.id.image1});
        listViewComments.setAdapter(simpleAdapterFeedComments);

        // A tap on a comment row opens a popup menu for deleting or reporting that comment.
        listViewComments.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> av, View view, final int i, long id) {

                // The author id is read at tap time. It decides below whether the delete entry is
                // shown.
                final String userID = feedComments.get(i).get("userID");


                // The popup is anchored to the tapped row view.
                PopupMenu popup = new PopupMenu(FeedDetail.this, view);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The local id shadows the outer long id parameter. Only the menu item id
                        // is used in the switch.
                        final int id = item.getItemId();

                        switch (id) {
                            // Delete first asks for confirmation. The service request and the
                            // removal from the list both happen only when the positive button is
                            // pressed.
                            case R.id.item_delete:

                                // The dialog is not cancelable, so it closes only through one of
                                // its two buttons.
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FeedDetail.this);
                                alertDialogBuilder.setTitle(getString(R.string.app_name));

                                alertDialogBuilder
                                        .setMessage(getFieldValue("t.TitleDeleteComment"))
                                        .setCancelable(false)
                                        .setPositiveButton(getFieldValue("b.Delete"),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {

                                                        // Uses the position i captured when the menu was
                                                        // opened. If the list had changed in between, this
                                                        // index would point at a different row.
                                                        String fcID = feedComments.get(i).get("fcID");
                                                        // The delete request is sent and the row is removed
                                                        // at once, without waiting for the response. A
                                                        // service failure only shows an alert, and the row
                                                        // stays removed locally.
                                                        new DeleteComment(FeedDetail.this,fcID).execute();

                                                        feedComments.remove(i);
                                                        simpleAdapterFeedComments.notifyDataSetChanged();
                                                    }
                                                })
                                        .setNegativeButton(getFieldValue("b.Cancel"), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                                AlertDialog alertDialog = alertDialogBuilder.create();
                                alertDialog.show();

                                break;
                            case R.id.item_report:

                                // When the session uses the fixed guest login email, reporting is
                                // not allowed; the user is sent to the login screen instead.
                                if(global.getLoginEmail().equals("guest@demo.example")){
                                    Intent intent = new Intent(FeedDetail.this, LoginActivity2.class);
                                    startActivity(intent);
                                }else{
                                    // A report runs the scenario wizard transaction 272 in state
                                    // "2". feedID and this comment's fcID are passed as wizard
                                    // parameters, and feedID is also the editID.
                                    String fcID = feedComments.get(i).get("fcID");

                                    ((Global) getApplicationContext()).addSwStateData("sw_tranID_" + 272, "2");
                                    ((Global) getApplicationContext()).addSWParameter(Integer.toString(feedID), "feedID", "0");
                                    ((Global) getApplicationContext()).addSWParameter(fcID, "fcID", "0");
                                    Intent SW_tabs = new Intent(FeedDetail.this, ScenarioWizardTabs.class);
                                    SW_tabs.putExtra("tranID", 272);
                                    SW_tabs.putExtra("editID", feedID);
                                    SW_tabs.putExtra("stateID", "2");
                                    startActivity(SW_tabs);
                                }


                                break;
                            default:
                                break;
                        }

                        return true;
                    }
                });

                //inflating menu from xml resource
                popup.inflate(R.menu.pop_menu_2);

                //displaying the popup
                popup.show();

                // The menu items are adjusted after show(). Delete starts hidden and disabled for
                // every row.
                MenuItem mItemDelete = popup.getMenu().findItem(R.id.item_delete);
                MenuItem mItemReport = popup.getMenu().findItem(R.id.item_report);

                mItemDelete.setEnabled(false);
                mItemDelete.setVisible(false);

                mItemDelete.setTitle(getFieldValue("b.Delete"));
                mItemReport.setTitle(getFieldValue("b.ReportThisComment"));

                // Delete is enabled and shown only when the comment's userID string equals the
                // logged-in user's id, so users can delete only their own comments.
                if(userID.equals(global.getLoginId())){
                    mItemDelete.setEnabled(true);
                    mItemDelete.setVisible(true);
                }

            }
        });

        // Action bar labels for like and comment, from the language table.
        linearLayoutLikeText.setText(getFieldValue("b.Like"));
        linearLayoutCommentText.setText(getFieldValue("b.Comment"));

        // Drives endless loading of comments. Each scroll change checks whether the visible bottom
        // edge has come close to, or moved past, the end of the content.
        scrollViewMain.getViewTreeObserver().addOnScrollChangedListener
                (new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public void onScrollChanged() {

                        // While a GetFeedComments request is running, no other request is started
                        // with the same cursor.
                        if(commentsLoading){
                            return;
                        }

                        // Bottom edge of the visible area in content coordinates: the scroll
                        // offset plus the viewport height.
                        int scrollY = scrollViewMain.getScrollY() + scrollViewMain.getHeight();

                        int scrollHeight = scrollViewMain.getHeight();

                        // A ScrollView holds one child, so its height is the full content height.
                        int totalHeight = scrollViewMain.getChildAt(0).getHeight();

                        // Normal path: the content is taller than the viewport and neither the
                        // end-of-list flag nor the one-second lock is set. Otherwise control falls
                        // to the bounce path below.
                        if((totalHeight > scrollHeight) && (commentScrollActive && commentScrollActive_2)){

                            // Loads when the bottom edge is within 100 pixels of the end. Example:
                            // viewport 800 and content 2000 give a threshold of 1900; a scroll
                            // offset of 1150 gives 1950, so a load starts.
                            if(scrollY > (totalHeight - 100)){

                                // Closing the lock and the bounce gate keeps the continued scroll
                                // events of the same fling from starting duplicate requests.
                                commentScrollActive_2 = false;
                                commentScrollBounceActive = false;

                                // The page is appended to feedComments by the task. Its
                                // onPreExecute sets commentsLoading and shows the progress dialog.
                                new GetFeedComments(FeedDetail.this).execute();

                                // The lock is time-based. It lifts after one second; while the
                                // comment request has not returned, commentsLoading still blocks.
                                new CountDownTimer(1000, 1000) {
                                    public void onTick(long millisUntilFinished) {}
                                    public void onFinish() {
                                        commentScrollActive_2 = true;
                                        commentScrollBounceActive = true;
                                    }
                                }.start();
                            }
                        }else{
                            // Bounce path: reached when the content fits in the viewport, no more
                            // pages are expected, or the lock is closed. It loads only if the
                            // bottom edge is more than 100 pixels past the end and the bounce gate
                            // is open. The gate opens only in the timers' onFinish, so this path
                            // first works after at least one near-bottom load.
                            if(scrollY > (totalHeight + 100) && commentScrollBounceActive){

                                commentScrollBounceActive = false;
                                // The dialog is shown here and again in the task's onPreExecute.
                                // progressDialogShow skips the second call because the dialog is
                                // already showing.
                                progressDialogShow();
                                new GetFeedComments(FeedDetail.this).execute();

                                // Reopens only the bounce gate after one second. The normal path
                                // stays under its own flags.
                                new CountDownTimer(1000, 1000) {
                                    public void onTick(long millisUntilFinished) {}
                                    public void onFinish() {
                                        commentScrollBounceActive = true;
                                    }
                                }.start();
                            }

                        }

                    }
                });

        // Over-scroll is enabled on the bounced scroll view. The bounce branch above fires only
        // when the reported bottom edge passes the content end by more than 100 pixels.
        scrollViewMain.setOverScrollMode(ScrollViewBounced.OVER_SCROLL_ALWAYS);

        // Tapping either the like count or the like button opens the list of users who liked the
        // post. openLikeList does nothing when the count is 0.
        textViewLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLikeList();
            }
        });
        buttonLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLikeList();
            }
        });

        // The input hint comes from the language table.
        editTextNewComment.setHint(getFieldValue("h.WriteNewComment"));

        // The field is empty at start, so sending starts disabled and dimmed to half opacity.
        buttonNewCommentSend.setEnabled(false);
        buttonNewCommentSend.setAlpha(0.5f);

        editTextNewComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text, even only spaces, enables sending. Clearing the field
                // disables it again.
                int countChars = editTextNewComment.getText().length();

                if(countChars > 0){

                    buttonNewCommentSend.setEnabled(true);
                    buttonNewCommentSend.setAlpha(1f);

                }else{

                    buttonNewCommentSend.setEnabled(false);
                    buttonNewCommentSend.setAlpha(0.5f);

                }


            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        });

        // The extended comment form runs wizard transaction 116 in state "1" with feedID as a
        // parameter. Request code 116 makes onActivityResult refresh the counts and comments when
        // it returns.
        buttonNewCommentMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                ((Global) getApplicationContext()).addSwStateData("sw_tranID_" + 116, "1");
                ((Global) getApplicationContext()).addSWParameter(Integer.toString(feedID), "feedID", "142");

                Intent SW_tabs = new Intent(FeedDetail.this, ScenarioWizardTabs.class);
                SW_tabs.putExtra("tranID", 116);
                SW_tabs.putExtra("stateID", "1");
                startActivityForResult(SW_tabs, 116);

            }
        });

        buttonNewCommentSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The typed text is sent through addNewComment. The field is cleared only when the
                // save screen returns with request code 117.
                addNewComment(editTextNewComment.getText().toString());

                closeKeyboard();
            }
        });

        // Only the label is set here. The share row itself is shown and wired by GetFeedsByID when
        // the feed has the share attribute.
        TextView linearLayoutShareText = (TextView) findViewById(R.id.linearLayoutShareText);
        linearLayoutShareText.setText(getFieldValue("b.Share"));
    }



    /**
     * A new Timer starts each time the screen comes to the foreground. It is paired with the
     * cancel in onPause, so at most one timer runs while resumed.
     */
    protected void onResume() {
        super.onResume();
        startTimer();
    }
    protected void onPause() {
        super.onPause();

        // Counts are handed over only after a load has filled the map. feedID is added so the
        // stored data names the feed the totals belong to.
        if(feedUpdateData.size() > 0){
            feedUpdateData.put("feedID",feedID.toString());
            global.setFeedUpdateData(feedUpdateData);
        }
        // Stops the periodic refresh while the screen is not visible.
        stoptimertask(null);

        closeKeyboard();

    }

    /**
     * The first refresh runs 5 s after resume and then every 5 s. initializeTimerTask must run
     * first: a java.util.TimerTask can be scheduled only once, so each new Timer needs a fresh
     * task.
     */
    public void startTimer() {

        timer = new Timer();
        initializeTimerTask();
        timer.schedule(timerTask, 5000, 5000);
    }
    /**
     * cancel() stops future runs. Clearing the field makes a second call a no-op and lets
     * startTimer build a new Timer.
     */
    public void stoptimertask(View v) {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }
    /**
     * The TimerTask runs on the Timer's background thread. It only posts to the main-thread
     * handler, so the AsyncTask is created and executed on the UI thread.
     */
    public void initializeTimerTask() {

        timerTask = new TimerTask() {
            public void run() {

                // refresh the feed counters on the UI thread
                handler.post(new Runnable() {
                    public void run() {

                        //get the current timeStamp
                        Calendar calendar = Calendar.getInstance();
                        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd:MMMM:yyyy HH:mm:ss a");
                        final String strDate = simpleDateFormat.format(calendar.getTime());

                        // Each tick starts a new request without waiting for the previous one.
                        // Responses are applied in the order they arrive, and each overwrites the
                        // counts shown.
                        new GetFeedRecentData(FeedDetail.this,feedID.toString()).execute();

                    }
                });
            }
        };
    }

    /**
     * Saves a quick comment by building scenario wizard state in Global, as the wizard screens
     * expect it, then opening ScenarioWizardSave. The first block creates the empty tab structure,
     * and the second puts one data row holding the comment text into that tab. The save screen
     * returns with request code 117.
     */
    private void addNewComment(String commentText){

        // Fixed ids for the wizard transaction, table, tab and item the comment is written to.
        // swUUID below becomes "sw_tranID_116", the same key the More button uses.
        Integer tiID = 605, tableID = 142, tabID = 126, tranID = 116;

        String swUUID = "sw_tranID_" + tranID;

        try {

            // Root shape stored under swUUID:
            // {"tabs":[{"tabID":"126","tabData":[]}],"filterData":[],"fTabData":[]}.
            JSONArray tabList = new JSONArray();
            HashMap<String, String> tabRow = new HashMap<String, String>();

            tabRow.put("tabID", tabID.toString());
            tabRow.put("tabName", "");
            tabRow.put("imageURL", "");
            tabRow.put("imageURLX2", "");
            tabRow.put("imageURLX3", "");
            tabRow.put("detailTabCount", "0");
            tabRow.put("inputTypeID", "0");
            tabRow.put("sortID", "0");

            JSONObject tabListAdd = new JSONObject();
            // tabID is stored as the string "126". addTabData reads it back with getInt, which
            // converts the numeric string, so its comparison with 126 still matches.
            tabListAdd.put("tabID", tabID.toString());

            JSONArray tabData = new JSONArray();
            tabListAdd.put("tabData", tabData);
            tabList.put(tabListAdd);

            JSONArray filterData = new JSONArray();
            JSONArray fTabData = new JSONArray();

            JSONObject tabListRoot = new JSONObject();
            tabListRoot.put("tabs", tabList);
            tabListRoot.put("filterData", filterData);
            tabListRoot.put("fTabData", fTabData);

            // The root must be stored before addTabData runs, because addTabData looks it up by
            // this same key.
            global.getScenarioWizardData().put(swUUID, tabListRoot);


        } catch (JSONException e) {

            Log.v("JSONException", e.getMessage().toString());
        }

        // Second block: builds the single data row for item 605 of table 142. The comment text
        // goes into both value and valueText, and the image and video lists are empty.
        try {

            JSONArray dataArray = new JSONArray();

            JSONObject dataRow = new JSONObject();

            Boolean suggested = false;

            dataRow.put("tiID", tiID);
            dataRow.put("tableID", tableID);
            dataRow.put("name", "");
            dataRow.put("conditionName", "");
            dataRow.put("prmInput", "");
            dataRow.put("value", commentText);
            dataRow.put("valueText", commentText);
            dataRow.put("valueImage", new JSONArray());
            dataRow.put("valueVideo", new JSONArray());

            dataArray.put(dataRow);

            Boolean multipleStatus = false;

            // Wrapper for the row. multiple is false and dataID and ID are 0 for this entry.
            JSONObject tabDataObject = new JSONObject();
            tabDataObject.put("multiple", multipleStatus);
            tabDataObject.put("tabID", tabID);
            tabDataObject.put("dataID", 0);
            tabDataObject.put("ID", 0);
            tabDataObject.put("dataArray", dataArray);

            // Replaces the tab's tabData with an array holding just this object.
            addTabData(tabID, tabDataObject, tranID);


        } catch (JSONException e) {
            Log.v("JSONException_End", e.getMessage().toString());
        }

        ((Global) getApplicationContext()).addSWParameter(Integer.toString(feedID), "feedID", Integer.toString(tableID));
        ((Global) getApplicationContext()).addSWParameter(Integer.toString(actionID), "actionID", Integer.toString(tableID));
        ((Global) getApplicationContext()).addSWParameter(Integer.toString(modelActionTypeID), "modelActionTypeID", Integer.toString(tableID));

        ((Global) getApplicationContext()).addSwStateData(swUUID, "1");

        // The save screen gets editID "0", state "3", the transaction id and the storage key.
        // Request code 117 makes onActivityResult clear the input and reload counts and comments.
        Intent SW_tabs = new Intent(this, ScenarioWizardSave.class);
        SW_tabs.putExtra("editID","0");
        SW_tabs.putExtra("stateID", "3");
        SW_tabs.putExtra("tranID", tranID);
        SW_tabs.putExtra("swUUID", swUUID);
        startActivityForResult(SW_tabs, 117);

    }

    /**
     * Finds the tab whose tabID equals the given id in the wizard state stored under "sw_tranID_"
     * + tranID. That tab's tabData is replaced with a new array holding only tabData, so any
     * earlier rows are dropped. If no tab matches, nothing changes. A missing key or tabs array
     * raises a JSONException, which is logged.
     */
    private void addTabData(Integer tabID,JSONObject tabData,Integer tranID){

        String swUUID = "sw_tranID_" + tranID;

        try {
            JSONArray tabs = global.getScenarioWizardData().getJSONObject(swUUID).getJSONArray("tabs");

            for (int i = 0; i < tabs.length(); i++) {

                JSONObject tab = tabs.getJSONObject(i);
                tab.getJSONArray("tabData");

                // getInt also accepts numeric strings. Example: a stored "126" reads as 126 and
                // equals the boxed tabID 126 by value.
                Integer tabIDA = tab.getInt("tabID");

                Log.v("ID:::",tabIDA+" :: "+tabID);

                if (tabIDA.equals(tabID)) {
                    JSONArray newRow = new JSONArray();
                    newRow.put(tabData);

                    tab.put("tabData",newRow);

                }

            }

        } catch (JSONException e) {

            Log.v("JSONException",e.getMessage().toString());

        }


    }

    /**
     * Parses the like label as an integer. It expects GetFeedsByID or GetFeedRecentData to have
     * written a number there. The like list opens only when the count is above 0.
     */
    private void openLikeList(){

        Integer currentLikeSize = Integer.valueOf(textViewLike.getText().toString());

        if(currentLikeSize > 0){
            Intent intent = new Intent(FeedDetail.this, FeedDetailLikes.class);
            intent.putExtra("feedID", feedID);
            intent.putExtra("feedTypeID", feedTypeID);
            startActivity(intent);
        }

    }

    /**
     * Returns the translated text for a key, or the key itself when the language table has no
     * entry. Example: a missing "b.Like" shows the literal text b.Like.
     */
    private String getFieldValue(String fieldName){

        String ret = fieldName;

        if(languageFields.get(fieldName) != null){
            ret = languageFields.get(fieldName);
        }

        return ret;
    }

    /**
     * Loads one bitmap from a URL on a background thread and puts it into the given ImageView. It
     * is used for the profile picture, post images and video thumbnails.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Only the first URL is read. Any failure while opening or decoding is logged and leaves
         * the bitmap null.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap bitmap = null;
            InputStream in = null;
            try {
                in = new URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            } finally {
                // The stream is closed in finally whether decoding succeeded or not. A failure
                // while closing is only logged.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.v("IOException", String.valueOf(e.getMessage()));
                    }
                }
            }
            return bitmap;
        }

        protected void onPostExecute(Bitmap result) {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

            // Runs on the UI thread. A null result from a failed download clears the image.
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * Sends the viewer's rating for the post and shows the returned totals. totalRateCount and
     * totalRate default to "0", so onPostExecute can still parse them after a failed or rejected
     * request.
     */
    class UpdateRates extends AsyncTask<Object, Void, String> {

        String toastMessage = "", totalRateCount="0", totalRate="0";
        Context context;
        Integer feedID,actionTypeID,actionID,modelActionTypeID;
        float rate;

        UpdateRates(Context context,Integer feedID,Integer actionTypeID,Integer actionID,Integer modelActionTypeID,float rate) {
            this.context = context;
            this.feedID = feedID;
            this.actionTypeID = actionTypeID;
            this.actionID = actionID;
            this.modelActionTypeID = modelActionTypeID;
            this.rate = rate;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        /**
         * Session values come from Global at call time, so the request uses whatever login is
         * current when the task runs.
         */
        @Override
        protected String doInBackground(Object... params) {


            String serviceUrl = ((Global) getApplicationContext()).getServiceUrl();
            String userId = ((Global) getApplicationContext()).getLoginId();
            String applicationId = ((Global) getApplicationContext()).getApplicationId();
            String token = ((Global) getApplicationContext()).getLoginToken();
            String version = ((Global) getApplicationContext()).getVersion();

            Integer companyId  = ((Global) getApplicationContext()).getCompanyIdA();
            Integer iCompanyId = ((Global) getApplicationContext()).getCompanyIdB();
            String userTypeID  = ((Global) getApplicationContext()).getUserTypeID();

            String soapMethodName   = "UpdateRates";
            String soapNameSpace    = "http://tempuri.org/";
            String soapAction       = soapNameSpace + soapMethodName;
            String operationUrl     = serviceUrl + "?op=" + soapMethodName;
            String languageCode     = ((Global) getApplicationContext()).getLanguageCode();

            // The transaction timestamp uses the device's default time zone. Locale.US keeps ASCII
            // digits in the formatted string.
            Calendar cal = Calendar.getInstance();

            Date currentLocalTime = cal.getTime();

            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);

            date.setTimeZone(TimeZone.getDefault());

            String currentDateTime = date.format(currentLocalTime);

            // The rate float is printed with Java's float formatting, so a progress of 4 is sent
            // as 4.0.
            String soapRequest =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                            "  <soap:Body>\n" +
                            "    <UpdateRates xmlns=\"http://tempuri.org/\">\n" +
                            "      <request>\n" +
                            "        <publics>\n" +
                            "          <keys>\n" +
                            "            <keyIndex>1</keyIndex>\n" +
                            "            <keyStr>a</keyStr>\n" +
                            "            <IID>1</IID>\n" +
                            "          </keys>\n" +
                            "          <userID>"+userId+"</userID>\n" +
                            "          <token>"+token+"</token>\n" +
                            "          <version>0</version>\n" +
                            "          <langCode>"+languageCode+"</langCode>\n" +
                            "          <companyID>"+companyId+"</companyID>\n" +
                            "          <iCompanyID>"+iCompanyId+"</iCompanyID>\n" +
                            "          <userType>"+userTypeID+"</userType>\n" +
                            "          <tranDateTime>"+currentDateTime+"</tranDateTime>\n" +
                            "          <lVersion>0</lVersion>\n" +
                            "          <appID>"+applicationId+"</appID>\n" +
                            "          <deviceTypeID>2</deviceTypeID>\n" +
                            "          <cardID>0</cardID>\n" +
                            "        </publics>\n" +
                            "        <actionTypeID>"+actionTypeID+"</actionTypeID>\n" +
                            "        <feedID>"+feedID+"</feedID>\n" +
                            "        <actionID>"+actionID+"</actionID>\n" +
                            "        <modelActionTypeID>"+modelActionTypeID+"</modelActionTypeID>\n" +
                            "        <ID>0</ID>\n" +
                            "        <rate>"+rate+"</rate>\n" +
                            "      </request>\n" +
                            "    </UpdateRates>\n" +
                            "  </soap:Body>\n" +
                            "</soap:Envelope>";

            Soap soap = new Soap();

            // GetSoap may return null or the literal text "Null". Both count as the service being
            // down.
            String responseXml = soap.GetSoap(serviceUrl,  soapAction, soapRequest);
            XmlParser xmlParser = new XmlParser();

            if(responseXml != null && !responseXml.equals("Null") ){

                Document xmlDocument = xmlParser.getDomElement(responseXml);
                // A reply that does not parse, or that lacks messageID or message, is also treated
                // as the service being down.
                if(xmlDocument == null || xmlDocument.getElementsByTagName("messageID").item(0) == null || xmlDocument.getElementsByTagName("message").item(0) == null){
                    toastMessage = "Service Down";
                    return "Ok";
                }
                NodeList messageIDNodes = xmlDocument.getElementsByTagName("messageID");
                String messageID        = messageIDNodes.item(0).getTextContent();
                NodeList messageNodes   = xmlDocument.getElementsByTagName("message");
                String message          = messageNodes.item(0).getTextContent();

                // messageID "0" means success. Only then are the totals taken from the reply, and
                // each one only if its element exists.
                if(messageID.equals("0") ){

                    NodeList totalRateCountNodes   = xmlDocument.getElementsByTagName("totalRateCount");
                    NodeList totalRateNodes     = xmlDocument.getElementsByTagName("totalRate");

                    if(totalRateCountNodes.getLength() > 0){
                        totalRateCount = totalRateCountNodes.item(0).getTextContent();
                    }

                    if(totalRateNodes.getLength() > 0){
                        totalRate = totalRateNodes.item(0).getTextContent();
                    }

                    toastMessage = message;

                }else{

                    toastMessage = message;

                }

            }else{

                toastMessage = "Service Down";
            }

            return "Ok";
        }

        /**
         * Runs on the UI thread. It looks up the rating views by id because they are local to
         * GetFeedsByID's runnable.
         */
        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            TextView textViewRateCount = (TextView) findViewById(R.id.textViewRateCount);
            TextView textViewRateTotal = (TextView) findViewById(R.id.textViewRateTotal);
            SeekBar seekBarRate = (SeekBar) findViewById(R.id.seekBarRate);

            // The average is rounded for display. Example: "3.6" becomes 4, and "3.4" becomes 3.
            float totalRateF = Float.valueOf(totalRate);
            Integer totalRateI = Math.round(totalRateF);

            // The labels are updated only when the reply reports at least one rating. With the
            // default "0" they keep their previous values.
            if(Integer.valueOf(totalRateCount) > 0){
                textViewRateCount.setText(totalRateCount);
                textViewRateTotal.setText(totalRateI.toString());

                String rateData = "{ \"totalRate\" : "+totalRate+", \"totalRateCount\" : "+ totalRateCount +", \"feedUserRate\" : "+rate+" }";
            }

            // Re-enables the seek bar that onStopTrackingTouch disabled. This happens whether the
            // request succeeded or not, so the user can rate again.
            seekBarRate.setEnabled(true);
            seekBarRate.setAlpha(1f);

            if( ! toastMessage.equals("")){

            }

        }
    }

    /**
     * Sends a like (actionTypeID 2) or an unlike (3), as chosen by the like listener. The count
     * and colours have already changed on screen before this task runs.
     */
    class UpdateLikes extends AsyncTask<Object, Void, String> {

        String toastMessage = "";
        Context context;
        Integer feedID,actionTypeID,actionID,modelActionTypeID,userActionTypeID;

        UpdateLikes(Context context,Integer feedID,Integer actionTypeID,Integer actionID,Integer modelActionTypeID,Integer userActionTypeID) {
            this.context = context;
            this.feedID = feedID;
            this.actionTypeID = actionTypeID;
            this.actionID = actionID;
            this.modelActionTypeID = modelActionTypeID;
            this.userActionTypeID = userActionTypeID;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // When Global reports that the app must return home, the login screen is opened with
            // CLEAR_TOP|SINGLE_TOP, this screen finishes and the task is cancelled. A cancelled
            // AsyncTask calls onCancelled instead of onPostExecute.
            if(((Global)getApplicationContext()).appGoHome()){
                Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(logoutIntent);
                finish();
                cancel(true);
                return;
            }

        }

        @Override
        protected String doInBackground(Object... params) {


            String serviceUrl = ((Global) getApplicationContext()).getServiceUrl();
            String userId = ((Global) getApplicationContext()).getLoginId();
            String applicationId = ((Global) getApplicationContext()).getApplicationId();
            String token = ((Global) getApplicationContext()).getLoginToken();
            String version = ((Global) getApplicationContext()).getVersion();

            Integer companyId  = ((Global) getApplicationContext()).getCompanyIdA();
            Integer iCompanyId = ((Global) getApplicationContext()).getCompanyIdB();
            String userTypeID  = ((Global) getApplicationContext()).getUserTypeID();

            String soapMethodName   = "UpdateLikes";
            String soapNameSpace    = "http://tempuri.org/";
            String soapAction       = soapNameSpace + soapMethodName;
            String operationUrl     = serviceUrl + "?op=" + soapMethodName;
            String languageCode     = ((Global) getApplicationContext()).getLanguageCode();

            Calendar cal = Calendar.getInstance();

            Date currentLocalTime = cal.getTime();

            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);

            date.setTimeZone(TimeZone.getDefault());

            String currentDateTime = date.format(currentLocalTime);

            String soapRequest =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                            "  <soap:Body>\n" +
                            "    <UpdateLikes xmlns=\"http://tempuri.org/\">\n" +
                            "      <request>\n" +
                            "        <publics>\n" +
                            "          <keys>\n" +
                            "            <keyIndex>1</keyIndex>\n" +
                            "            <keyStr>a</keyStr>\n" +
                            "            <IID>1</IID>\n" +
                            "          </keys>\n" +
                            "          <userID>"+userId+"</userID>\n" +
                            "          <token>"+token+"</token>\n" +
                            "          <version>0</version>\n" +
                            "          <langCode>"+languageCode+"</langCode>\n" +
                            "          <companyID>"+companyId+"</companyID>\n" +
                            "          <iCompanyID>"+iCompanyId+"</iCompanyID>\n" +
                            "          <userType>"+userTypeID+"</userType>\n" +
                            "          <tranDateTime>"+currentDateTime+"</tranDateTime>\n" +
                            "          <lVersion>0</lVersion>\n" +
                            "          <appID>"+applicationId+"</appID>\n" +
                            "          <deviceTypeID>2</deviceTypeID>\n" +
                            "          <cardID>0</cardID>\n" +
                            "        </publics>\n" +
                            "        <actionTypeID>"+actionTypeID+"</actionTypeID>\n" +
                            "        <feedID>"+feedID+"</feedID>\n" +
                            "        <actionID>"+actionID+"</actionID>\n" +
                            "        <modelActionTypeID>"+modelActionTypeID+"</modelActionTypeID>\n" +
                            "        <userActionTypeID>"+userActionTypeID+"</userActionTypeID>\n" +
                            "        <ID>0</ID>\n" +
                            "      </request>\n" +
                            "    </UpdateLikes>\n" +
                            "  </soap:Body>\n" +
                            "</soap:Envelope>";

            Soap soap = new Soap();

            String responseXml = soap.GetSoap(serviceUrl,  soapAction, soapRequest);
            XmlParser xmlParser = new XmlParser();

            // The reply is parsed only to set toastMessage. Both the success and the error branch
            // store the server's message.
            if(responseXml != null && !responseXml.equals("Null") ){

                Document xmlDocument = xmlParser.getDomElement(responseXml);
                if(xmlDocument == null || xmlDocument.getElementsByTagName("messageID").item(0) == null || xmlDocument.getElementsByTagName("message").item(0) == null){
                    toastMessage = "Service Down";
                    return "Ok";
                }
                NodeList messageIDNodes = xmlDocument.getElementsByTagName("messageID");
                String messageID        = messageIDNodes.item(0).getTextContent();
                NodeList messageNodes   = xmlDocument.getElementsByTagName("message");
                String message          = messageNodes.item(0).getTextContent();

                if(messageID.equals("0") ){

                    toastMessage = message;

                }else{

                    toastMessage = message;

                }

            }else{

                toastMessage = "Service Down";
            }

            return "Ok";
        }

        /**
         * Nothing is changed here, so the count already shown stays as the like tap set it,
         * whatever the reply. The next GetFeedRecentData tick replaces it with the server total.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

        }
    }

    /**
     * Deletes one comment by fcID on the service. The row has already been removed from the list
     * by the dialog handler, so this task only reports errors.
     */
    class DeleteComment extends AsyncTask<Object, Void, String> {

        String fcID;
        Context context;

        DeleteComment(Context context,String fcID) {
            this.context = context;
            this.fcID = fcID;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // Same return-home check as the other user-initiated tasks. If it fires, no dialog is
            // shown and the request is never sent.
            if(((Global)getApplicationContext()).appGoHome()){
                Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(logoutIntent);
                finish();
                cancel(true);
                return;
            }

            progressDialogShow();

        }

        @Override
        protected String doInBackground(Object... params) {


            String serviceUrl       = ((Global) getApplicationContext()).getServiceUrl();
            String userId           = ((Global) getApplicationContext()).getLoginId();
            String applicationId    = ((Global) getApplicationContext()).getApplicationId();
            String token            = ((Global) getApplicationContext()).getLoginToken();
            String version          = ((Global) getApplicationContext()).getVersion();

            Integer companyId       = ((Global) getApplicationContext()).getCompanyIdA();
            Integer iCompanyId      = ((Global) getApplicationContext()).getCompanyIdB();
            Integer userTypeID      = ((Global) getApplicationContext()).getUserTypeId();

            String soapMethodName   = "DeleteComment";
            String soapNameSpace    = "http://tempuri.org/";
            String soapAction       = soapNameSpace + soapMethodName;
            String operationUrl     = serviceUrl + "?op=" + soapMethodName;
            String languageCode     = ((Global) getApplicationContext()).getLanguageCode();

            Calendar cal = Calendar.getInstance();

            Date currentLocalTime = cal.getTime();

            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);

            date.setTimeZone(TimeZone.getDefault());

            String currentDateTime = date.format(currentLocalTime);

            // Besides fcID, the request repeats the current comment cursor and page size in
            // filterParams, as the list requests do.
            String soapRequest =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                            "  <soap:Body>\n" +
                            "    <DeleteComment xmlns=\"http://tempuri.org/\">\n" +
                            "      <request>\n" +
                            "       <publics>\n" +
                            "          <keys>\n" +
                            "            <keyIndex>0</keyIndex>\n" +
                            "            <keyStr>a</keyStr>\n" +
                            "            <IID>0</IID>\n" +
                            "          </keys>\n" +
                            "          <userID>"+userId+"</userID>\n" +
                            "          <token>"+token+"</token>\n" +
                            "          <version>"+version+"</version>\n" +
                            "          <langCode>"+languageCode+"</langCode>\n" +
                            "          <companyID>"+companyId+"</companyID>\n" +
                            "          <iCompanyID>"+iCompanyId+"</iCompanyID>\n" +
                            "          <userType>"+userTypeID+"</userType>\n" +
                            "          <tranDateTime>"+currentDateTime+"</tranDateTime>\n" +
                            "          <lVersion>0</lVersion>\n" +
                            "          <appID>"+applicationId+"</appID>\n" +
                            "          <deviceTypeID>2</deviceTypeID>\n" +
                            "          <cardID>0</cardID>\n" +
                            "        </publics>\n" +
                            "        <filterParams>\n" +
                            "          <letters></letters>\n" +
                            "          <actionType>0</actionType>\n" +
                            "          <firstID>"+commentFirstID+"</firstID>\n" +
                            "          <lastID>"+commentLastID+"</lastID>\n" +
                            "          <range>"+commentListLimit+"</range>\n" +
                            "          <ID>0</ID>\n" +
                            "          <tranID>0</tranID>\n" +
                            "          <tiID>0</tiID>\n" +
                            "          <claimID>0</claimID>\n" +
                            "        </filterParams>\n" +
                            "        <actionTypeID>0</actionTypeID>\n" +
                            "        <feedID>"+feedID+"</feedID>\n" +
                            "        <feedTypeID>"+feedTypeID+"</feedTypeID>\n" +
                            "        <fcID>"+fcID+"</fcID>\n" +
                            "        <ID>0</ID>\n" +
                            "      </request>\n" +
                            "    </DeleteComment>\n" +
                            "  </soap:Body>\n" +
                            "</soap:Envelope>";

            Soap soap = new Soap();

            String responseXml = soap.GetSoap(serviceUrl,  soapAction, soapRequest);
            XmlParser xmlParser = new XmlParser();

            Log.v("Res",String.valueOf(responseXml));
            if(responseXml != null && !responseXml.equals("Null") ){

                Document xmlDocument = xmlParser.getDomElement(responseXml);
                if(xmlDocument == null || xmlDocument.getElementsByTagName("messageID").item(0) == null || xmlDocument.getElementsByTagName("message").item(0) == null){
                    // showAlert posts to the UI thread itself, so it can be called here on the
                    // worker thread.
                    showAlert(getString(R.string.textErrorServiceDown));
                    return "Ok";
                }
                NodeList messageIDNodes = xmlDocument.getElementsByTagName("messageID");
                String messageID        = messageIDNodes.item(0).getTextContent();
                NodeList messageNodes   = xmlDocument.getElementsByTagName("message");
                String message          = messageNodes.item(0).getTextContent();

                // Only a non-zero messageID is reported, using the server's own message. Success
                // is silent.
                if( ! messageID.equals("0") ){

                    showAlert(message);

                }

            }else{

                showAlert(getString(R.string.textErrorServiceDown));

            }

            return "Ok";
        }

        /**
         * Hides the dialog opened in onPreExecute, on both success and failure.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            progressDialogDismiss();

        }
    }

    /**
     * Quietly refreshes the like, comment and share totals. It runs on every timer tick and again
     * after returning from the comment wizard. It has no return-home check and no progress dialog,
     * so periodic refreshes never block the screen.
     */
    class GetFeedRecentData extends AsyncTask<Object, Void, String> {

        Context context;
        boolean faultStatus = false;
        String responseJson = null,feedIDA="0";

        /**
         * The feed id arrives as a string. The request uses this copy and not the activity field.
         */
        GetFeedRecentData(Context context,String feedIDB) {
            this.context = context;
            this.feedIDA = feedIDB;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();


        }

        @Override
        protected String doInBackground(Object... params) {

            String serviceUrl = ((Global) getApplicationContext()).getServiceUrl();
            // Switches to the JSON variant of the endpoint by replacing every ".asmx". Example:
            // ".../Api.asmx" becomes ".../ApiJson.asmx".
            serviceUrl = serviceUrl.replace(".asmx","Json.asmx");
            String userId = ((Global) getApplicationContext()).getLoginId();
            String applicationId = ((Global) getApplicationContext()).getApplicationId();
            String token = ((Global) getApplicationContext()).getLoginToken();
            String version = ((Global) getApplicationContext()).getVersion();

            Integer companyId  = ((Global) getApplicationContext()).getCompanyIdA();
            Integer iCompanyId = ((Global) getApplicationContext()).getCompanyIdB();
            Integer userTypeID  = ((Global) getApplicationContext()).getUserTypeId();

            String languageCode     = ((Global) getApplicationContext()).getLanguageCode();

            Calendar cal = Calendar.getInstance();
            Date currentLocalTime = cal.getTime();
            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
            date.setTimeZone(TimeZone.getDefault());
            String currentDateTime = date.format(currentLocalTime);

            String soapMethodName   = "GetFeedRecentData";
            String soapNameSpace    = "http://tempuri.org/";
            String soapAction       = soapNameSpace + soapMethodName;
            String operationUrl     = serviceUrl + "?op=" + soapMethodName;

            String soapRequest =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                    "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                            "  <soap:Body>\n" +
                            "    <GetFeedRecentData xmlns=\"http://tempuri.org/\">\n" +
                            "      <request>\n" +
                            "        <publics>\n" +
                            "          <keys>\n" +
                            "            <keyIndex>1</keyIndex>\n" +
                            "            <keyStr>a</keyStr>\n" +
                            "            <IID>1</IID>\n" +
                            "          </keys>\n" +
                            "          <userID>"+userId+"</userID>\n" +
                            "          <token>"+token+"</token>\n" +
                            "          <version>"+version+"</version>\n" +
                            "          <langCode>"+languageCode+"</langCode>\n" +
                            "          <companyID>"+companyId+"</companyID>\n" +
                            "          <iCompanyID>"+iCompanyId+"</iCompanyID>\n" +
                            "          <iCompanyID>1</iCompanyID>\n" +
                            "          <userType>"+userTypeID+"</userType>\n" +
                            "          <tranDateTime>"+currentDateTime+"</tranDateTime>\n" +
                            "          <lVersion>0</lVersion>\n" +
                            "          <appID>"+applicationId+"</appID>\n" +
                            "          <deviceTypeID>2</deviceTypeID>\n" +
                            "        </publics>\n" +
                            "        <feedID>"+feedIDA+"</feedID>\n" +
                            "        <moduleID>0</moduleID>\n" +
                            "        <fabuID>"+fabuID+"</fabuID>\n" +
                            "        <userActionTypeID>"+userActionTypeID+"</userActionTypeID>\n" +
                            "      </request>\n" +
                            "    </GetFeedRecentData>\n" +
                            "  </soap:Body>\n" +
                            "</soap:Envelope>";

            Soap soap = new Soap();

            // The same kind of SOAP envelope is posted. The reply is kept raw and parsed as JSON
            // in onPostExecute on the UI thread.
            responseJson = soap.GetSoap(serviceUrl, soapAction, soapRequest);

            return "Ok";
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // A null reply leaves every view and the update map unchanged.
            if(responseJson != null){

                Log.v("Res", responseJson);

                try {

                    JSONObject response = new JSONObject(responseJson);
                    JSONObject returnCode = response.getJSONObject("returnCode");
                    String message = returnCode.getString("message");
                    Integer messageID = returnCode.getInt("messageID");

                    // Only messageID 0 updates anything. An error reply is ignored without an
                    // alert, which suits a background refresh.
                    if(messageID.equals(0)){

                        // Cleared and refilled so the map holds exactly the server totals.
                        // totalShare is stored here too, though it is not shown.
                        feedUpdateData.clear();

                        JSONObject recentData = response.getJSONObject("recentData");

                        Integer totalLikeA = recentData.getInt("totalLike");
                        Integer totalCommentA = recentData.getInt("totalComment");
                        Integer totalShareA = recentData.getInt("totalShare");

                        feedUpdateData.put("totalLike",Integer.toString(totalLikeA));
                        feedUpdateData.put("totalComment",Integer.toString(totalCommentA));
                        feedUpdateData.put("totalShare",Integer.toString(totalShareA));

                        // Overwrites the like label with the server total. Any local ±1 from a
                        // recent tap is replaced by what the server reports.
                        textViewLike.setText(Integer.toString(recentData.getInt("totalLike")));

                        // Comment label: 0 shows nothing, 1 shows "1 " + t.Comment, and any larger
                        // number, e.g. 3, shows "3 " + t.Comments.
                        String totalCommentWrite = "";
                        if(Integer.valueOf(totalCommentA) > 0){
                            if(Integer.valueOf(totalCommentA) == 1){
                                totalCommentWrite = totalCommentA+" "+getFieldValue("t.Comment");
                            }else{
                                totalCommentWrite = totalCommentA+" "+getFieldValue("t.Comments");
                            }
                        }

                        textViewComment.setText(totalCommentWrite);

                        int colorButton = getResources().getColor(R.color.buttonBackgroundColor);
                        int colorBlack = Color.parseColor("#000000");

                        // The comment action is tinted with the button colour when the post has
                        // comments, and black when it has none.
                        if(Integer.valueOf(totalCommentA) > 0){

                            linearLayoutCommentText.setTextColor(colorButton);
                            linearLayoutCommentImage.setColorFilter(colorButton);

                        }else{

                            linearLayoutCommentText.setTextColor(colorBlack);
                            linearLayoutCommentImage.setColorFilter(colorBlack);

                        }


                    }

                } catch (JSONException e) {
                    // A malformed JSON reply is logged, and the views keep their previous values.
                    Log.v("JSONException", e.getMessage().toString());
                }


            }

        }
    }

    /**
     * Fetches the next page of comments using the current cursor and appends it to feedComments.
     * The cursor is advanced to the values in the reply, and commentsLoading guards against
     * overlapping requests from the scroll listener.
     */
    class GetFeedComments extends AsyncTask<Object, Void, String> {

        Context context;

        GetFeedComments(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            // If the task is cancelled here, commentsLoading is never set, so the scroll listener
            // stays free to trigger again.
            if(((Global)getApplicationContext()).appGoHome()){
                Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(logoutIntent);
                finish();
                cancel(true);
                return;
            }

            // Set on the UI thread before the worker starts. onPostExecute clears it.
            commentsLoading = true;
            progressDialogShow();

        }

        @Override
        protected String doInBackground(Object... params) {


            String serviceUrl = ((Global) getApplicationContext()).getServiceUrl();
            String userId = ((Global) getApplicationContext()).getLoginId();
            String applicationId = ((Global) getApplicationContext()).getApplicationId();
            String token = ((Global) getApplicationContext()).getLoginToken();
            String version = ((Global) getApplicationContext()).getVersion();

            Integer companyId  = ((Global) getApplicationContext()).getCompanyIdA();
            Integer iCompanyId = ((Global) getApplicationContext()).getCompanyIdB();
            Integer userTypeID  = ((Global) getApplicationContext()).getUserTypeId();

            String soapMethodName   = "GetFeedComments";
            String soapNameSpace    = "http://tempuri.org/";
            String soapAction       = soapNameSpace + soapMethodName;
            String operationUrl     = serviceUrl + "?op=" + soapMethodName;
            String languageCode     = ((Global) getApplicationContext()).getLanguageCode();

            Calendar cal = Calendar.getInstance();

            Date currentLocalTime = cal.getTime();

            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);

            date.setTimeZone(TimeZone.getDefault());

            String currentDateTime = date.format(currentLocalTime);

            // Sends firstID, lastID and range from the current cursor, so each call asks for the
            // page after the one last received.
            String soapRequest =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                            "  <soap:Body>\n" +
                            "    <GetFeedComments xmlns=\"http://tempuri.org/\">\n" +
                            "      <request>\n" +
                            "       <publics>\n" +
                            "          <keys>\n" +
                            "            <keyIndex>0</keyIndex>\n" +
                            "            <keyStr>a</keyStr>\n" +
                            "            <IID>0</IID>\n" +
                            "          </keys>\n" +
                            "          <userID>"+userId+"</userID>\n" +
                            "          <token>"+token+"</token>\n" +
                            "          <version>"+version+"</version>\n" +
                            "          <langCode>"+languageCode+"</langCode>\n" +
                            "          <companyID>"+companyId+"</companyID>\n" +
                            "          <iCompanyID>"+iCompanyId+"</iCompanyID>\n" +
                            "          <userType>"+userTypeID+"</userType>\n" +
                            "          <tranDateTime>"+currentDateTime+"</tranDateTime>\n" +
                            "          <lVersion>0</lVersion>\n" +
                            "          <appID>"+applicationId+"</appID>\n" +
                            "          <deviceTypeID>2</deviceTypeID>\n" +
                            "          <cardID>0</cardID>\n" +
                            "        </publics>\n" +
                            "        <filterParams>\n" +
                            "          <letters></letters>\n" +
                            "          <actionType>0</actionType>\n" +
                            "          <firstID>"+commentFirstID+"</firstID>\n" +
                            "          <lastID>"+commentLastID+"</lastID>\n" +
                            "          <range>"+commentListLimit+"</range>\n" +
                            "          <ID>0</ID>\n" +
                            "          <tranID>0</tranID>\n" +
                            "          <tiID>0</tiID>\n" +
                            "          <claimID>0</claimID>\n" +
                            "        </filterParams>\n" +
                            "        <actionTypeID>0</actionTypeID>\n" +
                            "        <feedID>"+feedID+"</feedID>\n" +
                            "        <feedTypeID>"+feedTypeID+"</feedTypeID>\n" +
                            "        <ID>0</ID>\n" +
                            "      </request>\n" +
                            "    </GetFeedComments>\n" +
                            "  </soap:Body>\n" +
                            "</soap:Envelope>";

            Soap soap = new Soap();

            String responseXml = soap.GetSoap(serviceUrl,  soapAction, soapRequest);
            XmlParser xmlParser = new XmlParser();

            Log.v("Res",String.valueOf(responseXml));
            if(responseXml != null && !responseXml.equals("Null") ){

                // Final so the UI runnable below can read the parsed document.
                final Document xmlDocument = xmlParser.getDomElement(responseXml);
                if(xmlDocument == null || xmlDocument.getElementsByTagName("messageID").item(0) == null || xmlDocument.getElementsByTagName("message").item(0) == null){
                    showAlert(getString(R.string.textErrorServiceDown));
                    return "Ok";
                }
                NodeList messageIDNodes = xmlDocument.getElementsByTagName("messageID");
                String messageID        = messageIDNodes.item(0).getTextContent();
                NodeList messageNodes   = xmlDocument.getElementsByTagName("message");
                String message          = messageNodes.item(0).getTextContent();

                if(messageID.equals("0") ){

                    // List and cursor updates run on the UI thread, because the adapter's list
                    // must not change off it. This Runnable is queued on the main looper before
                    // doInBackground returns, so it runs before onPostExecute clears
                    // commentsLoading.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            NodeList feedCommentsA      = xmlDocument.getElementsByTagName("feedComments");
                            Element feedCommentsElement = (Element) feedCommentsA.item(0);
                            
                            NodeList firstIDNodes       = xmlDocument.getElementsByTagName("firstID");
                            NodeList lastIDNodes        = xmlDocument.getElementsByTagName("lastID");
                            
                            // The cursor is replaced, not merged. The next request continues from
                            // this reply's firstID/lastID.
                            commentFirstID = Integer.valueOf(firstIDNodes.item(0).getTextContent());
                            commentLastID  = Integer.valueOf(lastIDNodes.item(0).getTextContent());

                            NodeList IFeedComment = feedCommentsElement.getElementsByTagName("IFeedComment");

                            for (int i = 0; i < IFeedComment.getLength(); i++) {

                                Element IFeedCommentElement = (Element) IFeedComment.item(i);

                                HashMap<String, String> newRow = new HashMap<String, String>();

                                newRow.put("fcID", xmlParser.getValue(IFeedCommentElement, "fcID"));
                                newRow.put("userID", xmlParser.getValue(IFeedCommentElement, "userID"));
                                // Image paths come back relative and are prefixed with the server
                                // image path. An empty path yields just the prefix.
                                newRow.put("userImage", global.getServerImagePath()+xmlParser.getValue(IFeedCommentElement, "userImage"));
                                newRow.put("userName", xmlParser.getValue(IFeedCommentElement, "userName"));
                                newRow.put("text", xmlParser.getValue(IFeedCommentElement, "text"));

                                String feedDateA = xmlParser.getValue(IFeedCommentElement, "date");
                                // The server date string is converted by Global before it is
                                // shown.
                                String feedDateB = global.dateTimeConvertLocate(feedDateA);


                                newRow.put("date", feedDateB);

                                feedComments.add(newRow);

                            }

                            // An empty page sets commentScrollActive false for the rest of this
                            // screen's life. Only the bounce path and onActivityResult can still
                            // request more.
                            if(IFeedComment.getLength() <= 0){
                                commentScrollActive = false;
                            }

                            simpleAdapterFeedComments.notifyDataSetChanged();
                        }
                    });


                }else{

                    showAlert(message);

                }

            }else{

                showAlert(getString(R.string.textErrorServiceDown));

            }

            return "Ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Cleared even when the reply was an error or the service was down, so scrolling can
            // retry.
            commentsLoading = false;
            progressDialogDismiss();

        }
    }
    
    /**
     * Loads the whole post once, from onCreate. The worker thread parses the XML, and a single UI
     * runnable then fills the header, media, map, share row, product strip, rating controls and
     * first comment page. At the end it reveals the scroll view.
     */
    class GetFeedsByID extends AsyncTask<Object, Void, String> {

        Context context;

        GetFeedsByID(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

            if(((Global)getApplicationContext()).appGoHome()){
                Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
                logoutIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(logoutIntent);
                finish();
                cancel(true);
                return;
            }

            // The dialog stays up until onPostExecute dismisses it, on every outcome.
            progressDialogShow();

        }

        @Override
        protected String doInBackground(Object... params) {


            String serviceUrl = ((Global) getApplicationContext()).getServiceUrl();
            String userId = ((Global) getApplicationContext()).getLoginId();
            String applicationId = ((Global) getApplicationContext()).getApplicationId();
            String token = ((Global) getApplicationContext()).getLoginToken();
            String version = ((Global) getApplicationContext()).getVersion();

            Integer companyId  = ((Global) getApplicationContext()).getCompanyIdA();
            Integer iCompanyId = ((Global) getApplicationContext()).getCompanyIdB();
            Integer userTypeID  = ((Global) getApplicationContext()).getUserTypeId();

            String soapMethodName   = "GetFeedsByID";
            String soapNameSpace    = "http://tempuri.org/";
            String soapAction       = soapNameSpace + soapMethodName;
            String operationUrl     = serviceUrl + "?op=" + soapMethodName;
            String languageCode     = ((Global) getApplicationContext()).getLanguageCode();

            Calendar cal = Calendar.getInstance();

            Date currentLocalTime = cal.getTime();

            DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);

            date.setTimeZone(TimeZone.getDefault());

            String currentDateTime = date.format(currentLocalTime);

            // The request also carries the comment cursor and page size, so the reply includes the
            // first page of comments under the comments element.
            String soapRequest =
                    "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                            "  <soap:Body>\n" +
                            "    <GetFeedsByID xmlns=\"http://tempuri.org/\">\n" +
                            "      <request>\n" +
                            "       <publics>\n" +
                            "          <keys>\n" +
                            "            <keyIndex>0</keyIndex>\n" +
                            "            <keyStr>a</keyStr>\n" +
                            "            <IID>0</IID>\n" +
                            "          </keys>\n" +
                            "          <userID>"+userId+"</userID>\n" +
                            "          <token>"+token+"</token>\n" +
                            "          <version>"+version+"</version>\n" +
                            "          <langCode>"+languageCode+"</langCode>\n" +
                            "          <companyID>"+companyId+"</companyID>\n" +
                            "          <iCompanyID>"+iCompanyId+"</iCompanyID>\n" +
                            "          <userType>"+userTypeID+"</userType>\n" +
                            "          <tranDateTime>"+currentDateTime+"</tranDateTime>\n" +
                            "          <lVersion>0</lVersion>\n" +
                            "          <appID>"+applicationId+"</appID>\n" +
                            "          <deviceTypeID>2</deviceTypeID>\n" +
                            "          <cardID>0</cardID>\n" +
                            "        </publics>\n" +
                            "        <filterParams>\n" +
                            "          <letters></letters>\n" +
                            "          <actionType>0</actionType>\n" +
                            "          <firstID>"+commentFirstID+"</firstID>\n" +
                            "          <lastID>"+commentLastID+"</lastID>\n" +
                            "          <range>"+commentListLimit+"</range>\n" +
                            "          <ID>0</ID>\n" +
                            "          <tranID>0</tranID>\n" +
                            "          <tiID>0</tiID>\n" +
                            "          <claimID>0</claimID>\n" +
                            "        </filterParams>\n" +
                            "        <actionTypeID>0</actionTypeID>\n" +
                            "        <feedID>"+feedID+"</feedID>\n" +
                            "        <feedTypeID>"+feedTypeID+"</feedTypeID>\n" +
                            "        <fabuID>"+fabuID+"</fabuID>\n" +
                            "        <userActionTypeID>"+userActionTypeID+"</userActionTypeID>\n" +
                            "        <ID>0</ID>\n" +
                            "      </request>\n" +
                            "    </GetFeedsByID>\n" +
                            "  </soap:Body>\n" +
                            "</soap:Envelope>";

            Soap soap = new Soap();

            String responseXml = soap.GetSoap(serviceUrl,  soapAction, soapRequest);
            XmlParser xmlParser = new XmlParser();

            Log.v("Res",String.valueOf(responseXml));
            if(responseXml != null && !responseXml.equals("Null") ){

                final Document xmlDocument = xmlParser.getDomElement(responseXml);
                if(xmlDocument == null || xmlDocument.getElementsByTagName("messageID").item(0) == null || xmlDocument.getElementsByTagName("message").item(0) == null){
                    showAlert(getString(R.string.textErrorServiceDown));
                    return "Ok";
                }
                NodeList messageIDNodes = xmlDocument.getElementsByTagName("messageID");
                String messageID        = messageIDNodes.item(0).getTextContent();
                NodeList messageNodes   = xmlDocument.getElementsByTagName("message");
                String message          = messageNodes.item(0).getTextContent();

                if(messageID.equals("0") ){

                        // Parsing starts on the worker thread. feedDetails and its socialMedia
                        // child must exist in a successful reply, because every field below is
                        // read from them.
                        NodeList feedDetails = xmlDocument.getElementsByTagName("feedDetails");
                        
                        Element feedDetailsElement = (Element) feedDetails.item(0);
                        
                        NodeList socialMedia = feedDetailsElement.getElementsByTagName("socialMedia");
                        
                        Element socialMediaElement = (Element) socialMedia.item(0);
                        
                        NodeList IFeedImage = feedDetailsElement.getElementsByTagName("IFeedImage");
                        
                        final String userName           = xmlParser.getValue(socialMediaElement,"userName");
                        final String feedDate           = global.dateTimeConvertLocate(xmlParser.getValue(feedDetailsElement,"feedDate"));
                        final String totalLike          = xmlParser.getValue(feedDetailsElement,"totalLike");
                        final String totalComment       = xmlParser.getValue(feedDetailsElement,"totalComment");
                        final String text               = xmlParser.getValue(socialMediaElement,"text");
                        final String userImage          = xmlParser.getValue(socialMediaElement,"userImage");
                        final String feedInfoHeader     = xmlParser.getValue(feedDetailsElement,"feedInfoHeader");
                        final String feedInfo           = xmlParser.getValue(feedDetailsElement,"feedInfo");
                        // Attribute flags are gathered from the IAttribute list. attrID "1"
                        // enables sharing, "4" enables rating, and "5" enables both rating and the
                        // totals panel.
                        Boolean shareStatus             = false,rateStatus = false, rateTotalStatus = false;

                        NodeList IAttribute = feedDetailsElement.getElementsByTagName("IAttribute");
                        
                        for(int i = 0; i < IAttribute.getLength(); i++){
                            
                            Element IAttributeElement       = (Element) IAttribute.item(i);
                            String attrID = xmlParser.getValue(IAttributeElement,"attrID");
                            
                            if(attrID.equals("1")){shareStatus = true;}
                            if(attrID.equals("4")){rateStatus = true;}
                            if(attrID.equals("5")){rateStatus = true; rateTotalStatus=true;}
                        }

                        // Final copies so the UI runnable can read the flags.
                        final Boolean fRateStatus = rateStatus,fRateTotalStatus=rateTotalStatus,fShareStatus = shareStatus;

                        // Same comment label rule as in GetFeedRecentData. Example: a totalComment
                        // of "1" gives "1 " + t.Comment.
                        String totalCommentWrite = "";
                        if(Integer.valueOf(totalComment) > 0){
                            if(Integer.valueOf(totalComment) == 1){
                                totalCommentWrite = totalComment+" "+getFieldValue("t.Comment");
                            }else{
                                totalCommentWrite = totalComment+" "+getFieldValue("t.Comments");
                            }
                        }

                        final String finalTotalCommentWrite = totalCommentWrite,finalTotalCommentWriteCopy = totalCommentWrite;

                        // Every view change happens in this one runnable, on the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Seeds the map that onPause hands to Global. totalShare is fixed
                                // at "0" because this reply's share total is not read.
                                feedUpdateData.clear();
                                feedUpdateData.put("totalLike",totalLike);
                                feedUpdateData.put("totalComment",totalComment);
                                feedUpdateData.put("totalShare","0");

                                // This is set on the UI thread before the views below use it, so
                                // the like listener sees the value from this response.
                                actionTypeIDA = Integer.valueOf(xmlParser.getValue(socialMediaElement, "actionTypeID"));

                                int colorButton = getResources().getColor(R.color.buttonBackgroundColor);
                                int colorBlack = Color.parseColor("#000000");

                                // The profile picture is downloaded only when a path is given.
                                // Otherwise the layout's default stays.
                                if(!userImage.equals("")){
                                    new DownloadImageTask(imageViewProfile).execute(userImage);
                                }

                                textViewName.setText(userName);
                                textViewText.setText(text);
                                textViewDate.setText(feedDate);
                                // The like label must hold a number from here on, since the like
                                // toggle and openLikeList parse it as an integer.
                                textViewLike.setText(totalLike);
                                textViewComment.setText(finalTotalCommentWrite);


                                // A post the viewer already liked starts with the dimmed button
                                // and tinted label and icon.
                                if(actionTypeIDA == 1){

                                    buttonLike.setAlpha(0.3f);
                                    linearLayoutLikeText.setTextColor(colorButton);
                                    linearLayoutLikeImage.setColorFilter(colorButton);
                                }

                                // The agreement banner appears only for a non-null, non-empty
                                // feedInfoHeader. Otherwise it is hidden.
                                if(feedInfoHeader != null){
                                    if(!feedInfoHeader.equals("")){

                                        frameLayoutUserAgreement.setVisibility(View.VISIBLE);
                                        textViewUserAgreement.setText(feedInfoHeader);
                                        relativeLayoutAgreement.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                            }
                                        });

                                        buttonCloseAgreement.setText(getFieldValue("b.Close"));

                                        // JavaScript stays off, and the HTML loads with a null
                                        // base URL, so relative links have no base to resolve
                                        // against.
                                        webViewAgreement.getSettings().setJavaScriptEnabled(false);
                                        webViewAgreement.loadDataWithBaseURL(null, feedInfo, "text/html", "UTF-8", null);

                                        // Tapping the banner reveals the full agreement panel.
                                        // buttonCloseAgreement hides it again.
                                        frameLayoutUserAgreement.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {

                                                relativeLayoutAgreement.setVisibility(View.VISIBLE);

                                            }
                                        });

                                    }else{
                                        frameLayoutUserAgreement.setVisibility(View.GONE);
                                    }
                                }else{
                                    frameLayoutUserAgreement.setVisibility(View.GONE);
                                }

                                // Toggles the like locally and then sends it. When actionTypeIDA
                                // is 0, it becomes 1, the count goes up by one and UpdateLikes is
                                // sent with 2. When it is 1, it becomes 0, the count goes down by
                                // one and 3 is sent. Any other value leaves everything unchanged.
                                // Example: label 7 and not liked gives label 8.
                                linearLayoutLike.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                            if(actionTypeIDA == 0){

                                                actionTypeIDA = 1;
                                                buttonLike.setAlpha(0.3f);
                                                linearLayoutLikeText.setTextColor(colorButton);
                                                linearLayoutLikeImage.setColorFilter(colorButton);

                                                // The new count is derived from the label text, so
                                                // it also builds on any total the timer wrote there.
                                                Integer currentLikeSize = Integer.valueOf(textViewLike.getText().toString());
                                                Integer newLikeSize = currentLikeSize + 1;

                                                textViewLike.setText(Integer.toString(newLikeSize));
                                                // The map gets the new count too, so onPause passes
                                                // on the changed total.
                                                feedUpdateData.put("totalLike", Integer.toString(newLikeSize));

                                                new UpdateLikes(FeedDetail.this, feedID, 2, actionID, modelActionTypeID,userActionTypeID).execute();


                                            }else if (actionTypeIDA == 1){

                                                actionTypeIDA = 0;
                                                buttonLike.setAlpha(1f);
                                                linearLayoutLikeText.setTextColor(colorBlack);
                                                linearLayoutLikeImage.setColorFilter(colorBlack);

                                                Integer currentLikeSize = Integer.valueOf(textViewLike.getText().toString());
                                                Integer newLikeSize = currentLikeSize - 1;

                                                textViewLike.setText(Integer.toString(newLikeSize));
                                                feedUpdateData.put("totalLike", Integer.toString(newLikeSize));

                                                new UpdateLikes(FeedDetail.this, feedID, 3, actionID, modelActionTypeID,userActionTypeID).execute();

                                            }

                                    }
                                });

                                // Tapping the comment action focuses the input and asks the
                                // keyboard to appear.
                                linearLayoutComment.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                                        editTextNewComment.requestFocus();
                                        // The task's context is this activity, so it can supply
                                        // the input method service.
                                        InputMethodManager inputMethodManager=(InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                        inputMethodManager.showSoftInput(editTextNewComment, InputMethodManager.SHOW_IMPLICIT);

                                    }
                                });

                                // Same colour rule as the refresh task: button colour when there
                                // are comments, black when there are none.
                                if(Integer.valueOf(totalComment) > 0){

                                    linearLayoutCommentText.setTextColor(colorButton);
                                    linearLayoutCommentImage.setColorFilter(colorButton);

                                }else{

                                    linearLayoutCommentText.setTextColor(colorBlack);
                                    linearLayoutCommentImage.setColorFilter(colorBlack);

                                }

                                // Builds one view per media entry, in document order. The type
                                // comes from the file extension of imageURL.
                                if(IFeedImage.getLength() > 0){

                                    for(int i = 0; i < IFeedImage.getLength(); i++){

                                        Element IFeedImageElement = (Element) IFeedImage.item(i);

                                        final String imageURL       = xmlParser.getValue(IFeedImageElement,"imageURL");
                                        final String thumbImageURL  = xmlParser.getValue(IFeedImageElement,"thumbImageURL");

                                        // The extension is compared case-sensitively. Example:
                                        // "a/b/photo.jpg" gives "jpg" and an image view, while
                                        // "PHOTO.JPG" gives "JPG", which matches neither list, so
                                        // no view is added.
                                        final String imageURLExt    = FilenameUtils.getExtension(imageURL);
                                        // The entry's position in the IFeedImage list, counting
                                        // videos too, is kept for the image viewer.
                                        final int finalI = i;

                                        Log.v("ImageURL::: ",imageURLExt);

                                        ImageView imageView = null;
                                        FrameLayout videoFrame = null;

                                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        // These margins are raw pixels, since setMargins takes
                                        // pixel values.
                                        params.setMargins(0,5,0,5);

                                        if(    imageURLExt.equals("jpg")
                                                || imageURLExt.equals("jpeg")
                                                || imageURLExt.equals("png")
                                                || imageURLExt.equals("gif")){

                                            imageView = new ImageView(context);
                                            imageView.setLayoutParams(params);
                                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                            imageView.setAdjustViewBounds(true);
                                            // The list for the viewer is rebuilt from every
                                            // IFeedImage entry, videos included. This keeps the
                                            // index in selectedImageID aligned with the tapped
                                            // entry.
                                            imageView.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {

                                                    final ArrayList<Map<String, String>> arrayListImages = new ArrayList<Map<String, String>>();

                                                    for(int i = 0; i < IFeedImage.getLength(); i++){

                                                        Element IFeedImageElement = (Element) IFeedImage.item(i);

                                                        String imageURLA        = xmlParser.getValue(IFeedImageElement,"imageURL");
                                                        String imageHeightA     = xmlParser.getValue(IFeedImageElement,"height");
                                                        String imageWidthA      = xmlParser.getValue(IFeedImageElement,"width");

                                                        HashMap<String, String> newImageRow = new HashMap<String, String>();

                                                        newImageRow.put("imageURL", imageURLA);
                                                        newImageRow.put("height", imageHeightA);
                                                        newImageRow.put("width", imageWidthA);

                                                        arrayListImages.add(newImageRow);

                                                    }

                                                    Intent feedDetailImage = new Intent(context, FeedDetailImage.class);
                                                    feedDetailImage.putExtra("totalLike", totalLike);
                                                    feedDetailImage.putExtra("totalComment", finalTotalCommentWriteCopy);
                                                    feedDetailImage.putExtra("title", userName);
                                                    feedDetailImage.putExtra("feedID", feedID);
                                                    feedDetailImage.putExtra("feedTypeID", feedTypeID);
                                                    feedDetailImage.putExtra("arrayListImages", arrayListImages);
                                                    feedDetailImage.putExtra("selectedImageID", finalI);
                                                    context.startActivity(feedDetailImage);

                                                }
                                            });

                                            // The view is added before the download finishes. It
                                            // stays empty until DownloadImageTask sets the bitmap.
                                            linearLayoutImages.addView(imageView);

                                            new DownloadImageTask(imageView).execute(imageURL);

                                        }else if(  imageURLExt.equals("mp4")
                                                || imageURLExt.equals("mov")
                                                || imageURLExt.equals("mpg")
                                                || imageURLExt.equals("mpeg")
                                                || imageURLExt.equals("avi") ){



                                            // Video entries get a frame with a fixed-height black
                                            // thumbnail and a centred play icon on top of it.
                                            Resources r = context.getResources();
                                            float density = r.getDisplayMetrics().density;


                                            LinearLayout.LayoutParams paramsA = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                            // Sizes are in dp converted with the screen density.
                                            // Example: at density 2.75, the 200 dp thumbnail is
                                            // 550 px tall and the 60 dp size is 165 px.
                                            LinearLayout.LayoutParams paramsB = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(200 * density));
                                            LinearLayout.LayoutParams paramsC = new LinearLayout.LayoutParams(Math.round(60 * density), Math.round(60 * density));
                                            paramsC.gravity = Gravity.CENTER;

                                            videoFrame = new FrameLayout(context);
                                            videoFrame.setLayoutParams(params);

                                            Uri videoUrl = Uri.parse(imageURL);

                                            imageView = new ImageView(context);
                                            imageView.setLayoutParams(paramsB);
                                            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                            imageView.setAdjustViewBounds(true);
                                            imageView.setBackgroundColor(Color.parseColor("#000000"));

                                            videoFrame.addView(imageView);

                                            // The thumbnail comes from thumbImageURL, not from the
                                            // video URL itself.
                                            new DownloadImageTask(imageView).execute(thumbImageURL);

                                            // The padding uses the rounded density. Example: 2.75
                                            // rounds to 3, giving 150 px of padding on each side
                                            // inside the 200 dp icon view.
                                            Integer densityA = Math.round(density);

                                            ImageView playIcon = new ImageView(context);
                                            playIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_dash_player_play));
                                            // The icon uses the same layout params as the
                                            // thumbnail, so inside the FrameLayout it covers the
                                            // thumbnail exactly.
                                            playIcon.setLayoutParams(paramsB);
                                            playIcon.setPadding(densityA * 50, densityA * 50, densityA * 50, densityA * 50);
                                            videoFrame.addView(playIcon);

                                            linearLayoutImages.addView(videoFrame);

                                            playIcon.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {

                                                    Intent feedDetailVideo = new Intent(context, FeedDetailVideo.class);
                                                    // For video entries, imageURL holds the video
                                                    // address that is played.
                                                    feedDetailVideo.putExtra("videoURL", imageURL);
                                                    feedDetailVideo.putExtra("totalLike", totalLike);
                                                    feedDetailVideo.putExtra("totalComment", finalTotalCommentWriteCopy);
                                                    feedDetailVideo.putExtra("title", userName);
                                                    feedDetailVideo.putExtra("feedID", feedID);
                                                    feedDetailVideo.putExtra("feedTypeID", feedTypeID);
                                                    context.startActivity(feedDetailVideo);

                                                }
                                            });

                                        }

                                    }
                                }

                                // The map starts hidden and is shown only when valid coordinates
                                // are present.
                                FrameLayout frameMapView = (FrameLayout) findViewById(R.id.frameMapView);
                                frameMapView.setVisibility(View.GONE);

                                NodeList coordinates = feedDetailsElement.getElementsByTagName("coordinates");

                                if(coordinates.getLength() > 0){
                                    Element coordinatesElement = (Element) coordinates.item(0);

                                    if(fragmentMapViewFeedDetail != null){

                                        String latitudeString = xmlParser.getValue(coordinatesElement,"latitude");
                                        String longitudeString = xmlParser.getValue(coordinatesElement,"longitude");

                                        // Both strings must be non-empty. Otherwise the map stays
                                        // hidden.
                                        if( ! (latitudeString.equals("") || longitudeString.equals("")) ){

                                            double latitude = Double.valueOf(latitudeString);
                                            double longitude = Double.valueOf(longitudeString);

                                            // A coordinate of exactly 0 counts as missing.
                                            // Example: latitude "0" with longitude "12.5" keeps
                                            // the map hidden.
                                            if( (latitude < 0 || latitude > 0) && (longitude < 0 || longitude > 0) ){

                                                LatLng feedLocation = new LatLng(latitude, longitude);


                                                fragmentMapViewFeedDetail.addMarker(new MarkerOptions().position(feedLocation).title(userName));
                                                // The map centres on the marker at zoom level 16,
                                                // and the marker's title is the author's name.
                                                fragmentMapViewFeedDetail.moveCamera(CameraUpdateFactory.newLatLngZoom(feedLocation, 16));

                                                frameMapView.setVisibility(View.VISIBLE);

                                            }else{
                                                frameMapView.setVisibility(View.GONE);
                                            }
                                        }

                                    }
                                }

                                // The share row is shown and wired only when attribute 1 was
                                // present.
                                if(fShareStatus){

                                    LinearLayout linearLayoutShare = (LinearLayout) findViewById(R.id.linearLayoutShare);
                                    linearLayoutShare.setVisibility(View.VISIBLE);

                                    linearLayoutShare.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            String shareText = "";

                                            if(text != null){
                                                shareText = text;
                                            }

                                            Intent shareFeed = new Intent(Intent.ACTION_SEND);
                                            // NEW_TASK|CLEAR_TASK start the share target in a
                                            // fresh task.
                                            shareFeed.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                                            shareFeed.setType("image/*");
                                            shareFeed.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                            shareFeed.putExtra(Intent.EXTRA_TEXT, shareText);

                                            // Only the first media entry is attached. It is loaded
                                            // through the content resolver and inserted into
                                            // MediaStore to obtain a content URI. If that throws
                                            // an IOException, the chooser still opens with just
                                            // the text.
                                            if(IFeedImage.getLength() > 0){
                                                if(IFeedImage.item(0) != null){
                                                    Element IFeedImageElement = (Element) IFeedImage.item(0);

                                                    final String imageURL = xmlParser.getValue(IFeedImageElement,"imageURL");

                                                    try {
                                                        Bitmap imageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(imageURL));
                                                        shareFeed.putExtra(Intent.EXTRA_STREAM, Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), imageBitmap, "","")));
                                                    } catch (IOException e) {
                                                        Log.v("IOException",e.getMessage().toString());
                                                    }

                                                }
                                            }

                                            // The chooser title comes from the language table.
                                            startActivity(Intent.createChooser(shareFeed, getFieldValue("t.ShareFeed")));

                                        }
                                    });

                                }


                                // Each IFeedProduct becomes a map in feedProducts. Its child
                                // element names are the keys, and their text values are the
                                // values.
                                NodeList IFeedProduct = feedDetailsElement.getElementsByTagName("IFeedProduct");

                                if(IFeedProduct.getLength() > 0){

                                    for(int i = 0; i < IFeedProduct.getLength(); i++){

                                        Element IFeedProductElement = (Element) IFeedProduct.item(i);
                                        NodeList IFeedProductNodes = IFeedProductElement.getChildNodes();
                                        HashMap<String, String> newProductRow = new HashMap<String, String>();

                                        for (int j = 0; j < IFeedProductNodes.getLength(); j++) {

                                            Element   currentIFeedProductNode   = (Element) IFeedProductNodes.item(j);
                                            String    elementName     = currentIFeedProductNode.getNodeName();
                                            // The value is looked up again by name on the product
                                            // element, so for repeated names the first matching
                                            // element supplies the value.
                                            String    elementValue    = xmlParser.getValue(IFeedProductElement,elementName);

                                            newProductRow.put(elementName, elementValue);

                                        }

                                        feedProducts.add(newProductRow);

                                    }

                                }

                                // The product strip is built only when at least one product
                                // exists. Otherwise frameLayoutProducts keeps its layout
                                // visibility.
                                if(feedProducts.size() > 0){

                                    final int scrollItemSize = feedProducts.size();

                                    frameLayoutProducts.setVisibility(View.VISIBLE);

                                    for(int i = 0; i < feedProducts.size(); i ++){

                                        final Map<String, String> feedProduct = feedProducts.get(i);

                                        LayoutInflater inflater = LayoutInflater.from(FeedDetail.this);
                                        // A card is inflated without a parent for each product and
                                        // added to linearLayoutProducts at the end of the loop.
                                        RelativeLayout feedItemProduct = (RelativeLayout) inflater.inflate(R.layout.feed_item_product, null, false);

                                        int productWidth = feedItemProduct.getWidth();

                                        ImageView   imageViewImage      = (ImageView) feedItemProduct.findViewById(R.id.imageViewImage);
                                        TextView    textViewName        = (TextView) feedItemProduct.findViewById(R.id.textViewName);
                                        TextView    textViewPoint       = (TextView) feedItemProduct.findViewById(R.id.textViewPoint);
                                        Button      buttonAddBasket     = (Button) feedItemProduct.findViewById(R.id.buttonAddBasket);
                                        TextView    textViewPrice       = (TextView) feedItemProduct.findViewById(R.id.textViewPrice);

                                        RelativeLayout relativeLayoutPriceDiscounted = (RelativeLayout) feedItemProduct.findViewById(R.id.relativeLayoutPriceDiscounted);

                                        TextView    rTextViewPrice              = (TextView) feedItemProduct.findViewById(R.id.rTextViewPrice);
                                        TextView    rTextViewDiscountedPrice    = (TextView) feedItemProduct.findViewById(R.id.rTextViewDiscountedPrice);
                                        TextView    textViewDiscountRate        = (TextView) feedItemProduct.findViewById(R.id.textViewDiscountRate);

                                        // Picasso loads the product's "URL" value, showing the
                                        // default dashboard image until it arrives.
                                        Picasso.with(FeedDetail.this)
                                                .load(feedProduct.get("URL"))
                                                .placeholder(R.drawable.icon_dash_image_def)
                                                .into(imageViewImage);

                                        textViewName.setText(feedProduct.get("name"));
                                        textViewPoint.setText(" " +feedProduct.get("point")+ " ");

                                        double discountedPriceA;

                                        // The discount must be a whole number. Example: discount
                                        // "20" shows the original price struck through, the
                                        // discounted price and the label "%20". With "0" only the
                                        // plain price is shown.
                                        if(Integer.valueOf(feedProduct.get("discount")) > 0){

                                            discountedPriceA = Double.valueOf(feedProduct.get("discountedPrice"));

                                            relativeLayoutPriceDiscounted.setVisibility(View.VISIBLE);
                                            textViewPrice.setVisibility(View.GONE);

                                            rTextViewPrice.setText(global.priceFormat(Double.valueOf(Double.valueOf(feedProduct.get("price")))) + " " + feedProduct.get("crCode"));
                                            rTextViewPrice.setPaintFlags(rTextViewPrice.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                                            rTextViewDiscountedPrice.setText(global.priceFormat(Double.valueOf(Double.valueOf(feedProduct.get("discountedPrice")))) + " " + feedProduct.get("crCode"));
                                            textViewDiscountRate.setText("%"+feedProduct.get("discount"));

                                        }else{

                                            // Without a discount, the plain price doubles as the
                                            // amount used for a buy-now total.
                                            discountedPriceA = Double.valueOf(feedProduct.get("price"));

                                            relativeLayoutPriceDiscounted.setVisibility(View.GONE);
                                            textViewPrice.setVisibility(View.VISIBLE);

                                            textViewPrice.setText(global.priceFormat(Double.valueOf(Double.valueOf(feedProduct.get("price")))) + " " + feedProduct.get("crCode"));

                                        }

                                        buttonAddBasket.setText(feedProduct.get("buttonText"));

                                        // These fields must be integer strings in every product.
                                        // The basket button's branches depend on them.
                                        final Integer   productID           = Integer.valueOf(feedProduct.get("ID")),
                                                oCompanyID          = Integer.valueOf(feedProduct.get("oCompanyID")),
                                                npID                = Integer.valueOf(feedProduct.get("npID")),
                                                processTypeID       = Integer.valueOf(feedProduct.get("processTypeID")),
                                                fieldID             = Integer.valueOf(feedProduct.get("fieldID")),
                                                tranID              = Integer.valueOf(feedProduct.get("tranID"));

                                        final String    productName         = feedProduct.get("name");

                                        // Tapping the card always opens the product detail screen,
                                        // with the feed's actionID and modelActionTypeID attached.
                                        feedItemProduct.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                Intent productDetailIntent = new Intent(FeedDetail.this, MainMenuProductDetail.class);
                                                productDetailIntent.putExtra("productId", Integer.toString(productID));
                                                productDetailIntent.putExtra("oCompanyID", Integer.toString(oCompanyID));
                                                productDetailIntent.putExtra("npID", Integer.toString(npID));

                                                productDetailIntent.putExtra("actionID", actionID);
                                                productDetailIntent.putExtra("modelActionTypeID", modelActionTypeID);

                                                startActivity(productDetailIntent);


                                            }
                                        });

                                        final double finalDiscountedPriceA = discountedPriceA;

                                        buttonAddBasket.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {

                                                // processTypeID 11 or 12 with a positive fieldID
                                                // opens the product detail screen. 11 with no
                                                // fieldID adds the product to the basket. 12 with no
                                                // fieldID opens order confirmation for one unit. 13
                                                // runs the product's scenario wizard transaction.
                                                // Any other value does nothing.
                                                if(processTypeID == 11 || processTypeID == 12){

                                                    if(fieldID > 0){

                                                        Intent productDetailIntent = new Intent(FeedDetail.this, MainMenuProductDetail.class);
                                                        productDetailIntent.putExtra("productId", Integer.toString(productID));
                                                        productDetailIntent.putExtra("oCompanyID", Integer.toString(oCompanyID));
                                                        productDetailIntent.putExtra("npID", Integer.toString(npID));

                                                        productDetailIntent.putExtra("actionID", actionID);
                                                        productDetailIntent.putExtra("modelActionTypeID", modelActionTypeID);

                                                        startActivity(productDetailIntent);

                                                    }else{

                                                        if(processTypeID == 11){

                                                            String productIDA = Integer.toString(productID);
                                                            String oCompanyIDA = Integer.toString(oCompanyID);
                                                            String npIDA = Integer.toString(npID);

                                                            String[] productSelection = new String[] { "3","1",productIDA,oCompanyIDA,npIDA};
                                                            // The basket request reuses the inner
                                                            // setProductBasket task of SimpleAdapterDash_v2,
                                                            // created over an empty list just to host that task.
                                                            new SimpleAdapterDash_v2(FeedDetail.this, new ArrayList<Map<String, String>>(), false).new setProductBasket(FeedDetail.this, productSelection).execute();

                                                        }else if(processTypeID == 12){


                                                            // A one-row order is built for buy-now. Quantity and
                                                            // count are 1, and fields this screen does not know
                                                            // are filled with "" or "0".
                                                            ArrayList<Map<String, String>> productBuyNowData = new ArrayList<Map<String, String>>();
                                                            HashMap<String, String> productRow = new HashMap<String, String>();

                                                            productRow.put("productID", feedProduct.get("ID"));
                                                            productRow.put("name", feedProduct.get("name"));
                                                            productRow.put("barcode", "");
                                                            productRow.put("price", feedProduct.get("price"));
                                                            productRow.put("deliveryTime", "0");
                                                            productRow.put("deliveryFee", "0");
                                                            productRow.put("details", "");
                                                            productRow.put("stockCount", "0");
                                                            productRow.put("discount", feedProduct.get("discount"));
                                                            productRow.put("point", feedProduct.get("point"));
                                                            productRow.put("discountedPrice", feedProduct.get("discountedPrice"));
                                                            productRow.put("crCode", feedProduct.get("crCode"));
                                                            productRow.put("crUnicode", "");
                                                            productRow.put("disRate", "0");
                                                            productRow.put("status", "1");
                                                            productRow.put("groupID", "0");
                                                            productRow.put("count", "1");
                                                            productRow.put("quantity", "1");
                                                            productRow.put("cartProductID", "0");

                                                            productBuyNowData.add(productRow);

                                                            ArrayList<Map<String, String>> eArray = new ArrayList<Map<String, String>>();
                                                            ArrayList<Map<String, String>> company = new ArrayList<Map<String, String>>();
                                                            HashMap<String, String> companyRow = new HashMap<String, String>();

                                                            companyRow.put("companyID", Integer.toString(global.getCompanyId()));
                                                            companyRow.put("companyName", global.getCompanyName());
                                                            // String.format uses the default locale here, so the
                                                            // company total may contain a comma as the decimal
                                                            // separator.
                                                            companyRow.put("total", String.format("%.2f", finalDiscountedPriceA));
                                                            company.add(companyRow);

                                                            Intent intentA = new Intent(FeedDetail.this, OrderConfirm.class);

                                                            intentA.putExtra("product", productBuyNowData);
                                                            intentA.putExtra("prepaid", eArray);
                                                            intentA.putExtra("promotion", eArray);
                                                            intentA.putExtra("company", company);
                                                            // The payment total is forced to a dot separator.
                                                            // Example: 12.5 in a comma locale formats as "12,50"
                                                            // and is sent as "12.50".
                                                            intentA.putExtra("totalPayment", String.format("%.2f", finalDiscountedPriceA).replace(",", "."));
                                                            intentA.putExtra("typeId", 9);

                                                            startActivity(intentA);

                                                        }


                                                    }

                                                }else if (processTypeID == 13){

                                                    ((Global)getApplicationContext()).addSwStateData("sw_tranID_"+String.valueOf(tranID), "2");
                                                    ((Global)getApplicationContext()).addSWParameter(Integer.toString(feedID), "feedID", "137");
                                                    ((Global)getApplicationContext()).addSWParameter(Integer.toString(actionID), "actionID", "137");
                                                    ((Global)getApplicationContext()).addSWParameter(Integer.toString(modelActionTypeID), "modelActionTypeID", "137");
                                                    ((Global)getApplicationContext()).addSWParameter(Integer.toString(productID), "productID", "137");

                                                    // The wizard uses the product's own tranID in state
                                                    // "2". feedID, actionID, modelActionTypeID and
                                                    // productID are set as parameters just above, and
                                                    // the product name is the title.
                                                    Intent SW_tabs = new Intent(FeedDetail.this, ScenarioWizardTabs.class);
                                                    SW_tabs.putExtra("tranID", tranID);
                                                    SW_tabs.putExtra("stateID", "2");
                                                    SW_tabs.putExtra("editID",actionID);
                                                    SW_tabs.putExtra("titleText",productName);
                                                    startActivity(SW_tabs);

                                                }

                                            }
                                        });

                                        linearLayoutProducts.addView(feedItemProduct);

                                    }


                                    // Releasing a touch starts the custom scroll view's scroller
                                    // task. Returning false lets the view still handle the touch
                                    // normally.
                                    scrollViewProducts.setOnTouchListener(new View.OnTouchListener() {

                                        @Override
                                        public boolean onTouch(View v, MotionEvent event) {
                                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                                scrollViewProducts.startScrollerTask();
                                            }
                                            return false;
                                        }
                                    });

                                    // Each product card is treated as 110 dp wide for snapping.
                                    // Example: at density 3 that is 330 px.
                                    Resources r = getResources();
                                    float px = 110 * (r.getDisplayMetrics().density);
                                    final int finalScrollItemWidth = (int) px;

                                    final int finalScrollItemSize = scrollItemSize;
                                    // snap the product strip to the nearest item when scrolling stops
                                    scrollViewProducts.setOnScrollStoppedListener(new HorizontalScrollView_v1.OnScrollStoppedListener() {

                                        @Override
                                        public void onScrollStopped() {

                                            // Snaps to the nearest card edge. Example with 330 px
                                            // cards: scrollX 500 gives page 1.515, whose fraction
                                            // is above 0.5, so it snaps to 660. scrollX 400 gives
                                            // 1.21 and snaps back to 330.
                                            final float currentPosition = scrollViewProducts.getScrollX();
                                            float finalPosition;

                                            float pagesCount = finalScrollItemSize;

                                            float pageLengthInPx = pagesCount * finalScrollItemWidth;
                                            float currentPage = currentPosition / finalScrollItemWidth;

                                            Boolean isBehindHalfScreen = (currentPage - (int) currentPage) > 0.5 ? true : false;

                                            if (isBehindHalfScreen) {

                                                finalPosition = ((int) (currentPage + 1)) * finalScrollItemWidth;

                                            } else {

                                                finalPosition = ((int) (currentPage)) * finalScrollItemWidth;

                                            }

                                            // No snap happens once the strip is scrolled to its
                                            // far end. Example: 5 cards span 1650 px, so with a
                                            // 1080 px wide view the snap applies only below 570.
                                            if (currentPosition < pageLengthInPx - scrollViewProducts.getWidth())
                                            {
                                                ObjectAnimator objectAnimator = ObjectAnimator.ofInt(scrollViewProducts, "scrollX", (int) currentPosition, (int) finalPosition).setDuration(200);
                                                objectAnimator.start();
                                            }
                                        }
                                    });




                                }

                                // Rating containers stay hidden unless the rate attributes ask for
                                // them.
                                FrameLayout   frameLayoutRate          = (FrameLayout) findViewById(R.id.frameLayoutRate);
                                FrameLayout   frameLayoutRateTotal     = (FrameLayout) findViewById(R.id.frameLayoutRateTotal);

                                // The totals are parsed even when rating is off, so these elements
                                // must hold numbers in every reply. Example: a totalRate of "4.5"
                                // rounds to 5.
                                Integer totalRate = Math.round(Float.valueOf(xmlParser.getValue(feedDetailsElement,"totalRate")));
                                Integer totalRateCount = Integer.valueOf(xmlParser.getValue(feedDetailsElement,"totalRateCount"));
                                Integer feedUserRate = (int) Math.round(Double.valueOf(xmlParser.getValue(feedDetailsElement,"feedUserRate")));

                                if(fRateStatus){


                                    SeekBar seekBarRate             = (SeekBar) findViewById(R.id.seekBarRate);
                                    TextView textViewRate           = (TextView) findViewById(R.id.textViewRate);

                                    frameLayoutRate.setVisibility(View.VISIBLE);

                                    // The seek bar starts at the viewer's own rounded rating.
                                    seekBarRate.setProgress(feedUserRate);
                                    textViewRate.setText(feedUserRate.toString());
                                    final Integer finalTotalRateCount =  totalRateCount,finalTotalRate = totalRate;

                                    seekBarRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                                        @Override
                                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                                            Integer rate;
                                            // The label never shows 0: progress 0 is shown as 1.
                                            if(progress < 1){
                                                rate = 1;
                                            }else{
                                                rate = progress;

                                            }

                                            textViewRate.setText(rate.toString());

                                            String rateData = "{ \"totalRate\" : "+finalTotalRate.toString()+", \"totalRateCount\" : "+ finalTotalRateCount.toString() +", \"feedUserRate\" : "+rate.toString()+" }";

                                        }

                                        @Override
                                        public void onStartTrackingTouch(SeekBar seekBar) {}

                                        @Override
                                        public void onStopTrackingTouch(SeekBar seekBar) {

                                            // The seek bar is disabled while the rating is sent.
                                            // UpdateRates.onPostExecute enables it again, so one
                                            // rating request is in flight at a time.
                                            seekBar.setEnabled(false);
                                            seekBar.setAlpha(0.5f);

                                            // Sends actionTypeID 0 and the seek bar's current
                                            // progress as the rate.
                                            new UpdateRates(FeedDetail.this, feedID, 0,actionID, modelActionTypeID, seekBar.getProgress()).execute();
                                        }
                                    });

                                    // The totals panel (attribute 5) shows the rating count and
                                    // the rounded average, under a translated title.
                                    if(fRateTotalStatus){

                                        TextView textViewRateTotalTitle = (TextView) findViewById(R.id.textViewRateTotalTitle);
                                        TextView textViewRateCount      = (TextView) findViewById(R.id.textViewRateCount);
                                        TextView textViewRateTotal      = (TextView) findViewById(R.id.textViewRateTotal);

                                        frameLayoutRateTotal.setVisibility(View.VISIBLE);

                                        textViewRateTotalTitle.setText(getFieldValue("t.TotalRateResult"));
                                        textViewRateCount.setText(totalRateCount.toString());
                                        textViewRateTotal.setText(totalRate.toString());

                                    }



                                }

                                // The first comment page arrives inside feedDetails under
                                // comments, in the same shape as a GetFeedComments reply.
                                NodeList comments = feedDetailsElement.getElementsByTagName("comments");

                                Element commentsElement = (Element) comments.item(0);


                                // Reveals the screen hidden in onCreate, now that all sections
                                // above are filled.
                                scrollViewMain.setVisibility(View.VISIBLE);


                                // Seeds the cursor from this first page, so the first
                                // scroll-triggered request continues after it.
                                commentFirstID = Integer.valueOf(xmlParser.getValue(commentsElement,"firstID"));
                                commentLastID  = Integer.valueOf(xmlParser.getValue(commentsElement,"lastID"));

                                NodeList IFeedComment = commentsElement.getElementsByTagName("IFeedComment");

                                for (int i = 0; i < IFeedComment.getLength(); i++) {

                                    Element IFeedCommentElement = (Element) IFeedComment.item(i);

                                    HashMap<String, String> newRow = new HashMap<String, String>();

                                    newRow.put("fcID", xmlParser.getValue(IFeedCommentElement, "fcID"));
                                    newRow.put("userID", xmlParser.getValue(IFeedCommentElement, "userID"));
                                    newRow.put("userImage", global.getServerImagePath()+xmlParser.getValue(IFeedCommentElement, "userImage"));
                                    newRow.put("userName", xmlParser.getValue(IFeedCommentElement, "userName"));
                                    newRow.put("text", xmlParser.getValue(IFeedCommentElement, "text"));

                                    String feedDateA = xmlParser.getValue(IFeedCommentElement, "date");
                                    String feedDateB = global.dateTimeConvertLocate(feedDateA);


                                    newRow.put("date", feedDateB);

                                    feedComments.add(newRow);

                                }

                                // No comments at all stops near-bottom loading right away.
                                if(IFeedComment.getLength() <= 0){
                                    commentScrollActive = false;
                                }
                                
                                simpleAdapterFeedComments.notifyDataSetChanged();
                            }
                        });


                    }else{

                        showAlert(message);

                    }

            }else{

                showAlert(getString(R.string.textErrorServiceDown));

            }

            return "Ok";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Always dismisses the dialog, including after an error alert or a return-home
            // cancellation that skipped the request.
            progressDialogDismiss();

        }
    }

    /**
     * Hides the soft keyboard of whichever view has focus. It does nothing without a focused view,
     * and any exception is swallowed, so it can be called from onPause and after sending.
     */
    private void closeKeyboard(){

        try {
            View view = getCurrentFocus();

            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }catch (Exception e){}
    }
    /**
     * finish() after super makes sure this screen closes on back.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    /**
     * Posts the dialog to the UI thread, so the worker threads of the tasks can call it directly.
     * The dialog can be closed only with its OK button.
     */
    public void showAlert(final String message){
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FeedDetail.this);
                alertDialogBuilder.setTitle(getString(R.string.app_name));

                alertDialogBuilder
                        .setMessage(message)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.textOk),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

            }
        });
    }
    /**
     * Posted to the UI thread and skipped when the dialog is already showing. Overlapping callers,
     * such as the bounce path and GetFeedComments, therefore never stack dialogs.
     */
    private void progressDialogShow(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!progressDialog.isShowing()) {
                    progressDialog.setMessage(getFieldValue("t.PleaseWait"));
                    progressDialog.show();
                }
            }
        });
    }
    /**
     * Posted to the UI thread. A RuntimeException from dismiss is caught and logged, so closing
     * the dialog never crashes a task.
     */
    private void progressDialogDismiss(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    }catch (RuntimeException e){
                        Log.v("PD_EX",e.getMessage().toString());
                    }
                }
            }
        });
    }

    /**
     * After the comment wizard (116) or the save screen (117), the counts are refreshed. Only 117
     * clears the input. More comments are requested only while fewer than one page is loaded.
     * Example: with 4 comments loaded, 4 < 15, so GetFeedComments runs with the current cursor.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == 116 || requestCode == 117){

            new GetFeedRecentData(this,feedID.toString()).execute();

            if(requestCode == 117){
                editTextNewComment.setText("");
            }

            if(feedComments.size() < commentListLimit){
                new GetFeedComments(FeedDetail.this).execute();
            }

        }
    }
}

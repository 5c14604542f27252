/*
 * Runs the feed screen of a tab inside a TabActivity: it loads feed rows from a SOAP service whose
 * JSON variant answers, shows them in a list, and supports search, endless scrolling,
 * pull-to-refresh, a filter menu and an app-rating prompt. GetFeeds does every feed load on a
 * background thread, builds row maps with dashListData and either appends them to dashListArray
 * or, for polls, buffers them in arrayListNewFeeds behind a tappable banner. Paging state
 * (feedFirstID, feedLastID, feedsLastDate) is written from each response and sent back in the next
 * request, so every reset path clears the cursors and lists before starting a fresh load.
 * GetTranTabs fetches the filter tabs, stores them in the shared scenario wizard data and then
 * builds the menu. MyTimers polls once a minute on the UI thread.
 */
package com.zenlavik.tedxand;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenlavik.scenariowizard.ScenarioWizardTab_1;
import com.zenlavik.scenariowizard.ScenarioWizardTabs;

import java.io.IOException;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainMenu extends Activity {
	/**
	 * Label texts for this screen, read through getFieldValue, which falls back to the key itself
	 * when a label is missing.
	 */
	HashMap<String, String> languageFields;
    Global global;
    private SQLiteDatabase sqLiteDB;
	ProgressDialog progressDialog;
	EditText editTextSearchProduct;
	ImageButton imageButtonSearchProduct;
	RelativeLayout relativeLayoutNewFeedsAlert;
	TextView textViewNewFeedsAlert;
	ImageButton buttonFilterMenu;
	RelativeLayout relativeLayoutFilterMenu;
	/**
	 * Adapter over dashListArray; every change to that list must be followed by
	 * notifyDataSetChanged before the list view redraws.
	 */
	SimpleAdapterDash_v2 selectListAdapter;
	/**
	 * Rows currently shown, each a map built by dashListData; GetFeeds appends to it,
	 * updateFeedSingle and removeFeedInListByFeedID change it, and each reset path clears it.
	 */
	final ArrayList<Map<String, String>> dashListArray = new ArrayList<Map<String, String>>();
    /**
     * Rows returned by periodic polls (action type 4) that are held back until the user taps the
     * new-feeds banner, newest first.
     */
    final ArrayList<Map<String, String>> arrayListNewFeeds = new ArrayList<Map<String, String>>();
	/**
	 * Paging cursor copied from the last successful response and sent as firstID; 0 together with
	 * feedLastID starts from scratch.
	 */
	Integer feedFirstID = 0;
	/**
	 * Paging cursor copied from the last successful response and sent as lastID.
	 */
	Integer feedLastID = 0;
	/**
	 * Whether scrolling near the end may request another page; GetFeeds clears it when a non-poll
	 * load returns no feeds, and the reset paths set it again.
	 */
	Boolean feedLoadNext = true;
	/**
	 * Set before a scroll-triggered load and cleared in GetFeeds.onPostExecute, so the many
	 * onScroll callbacks fired while that request runs start only one request.
	 */
	Boolean feedLoadNextWait = false;
	/**
	 * Filter menu rows (tabID, tabName, imageURL and more) filled by GetTranTabs and drawn by
	 * filterMenuShow.
	 */
	ArrayList<Map<String, String>> arrayListFilterMenu = new ArrayList<Map<String, String>>();
	RelativeLayout customNavLayout;
	ListView listViewDashboard;
	RelativeLayout relativeLayoutSearch;
	LinearLayout linearLayoutNewFeed;
	TextView textViewNewFeed;
	/**
	 * Polling handler; its first message is sent in onCreate and it reschedules itself every
	 * minute.
	 */
	MyTimers timer;
	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Sent as lastDate; this starting value is used until a response carries a lastDate, which
	 * then replaces it in SOAP date format.
	 */
	String feedsLastDate = "2000-01-01T00:00:01.000";
	/**
	 * Feed IDs already prompted for a rating in this activity instance; kept only in memory, so it
	 * is empty again after the activity is recreated.
	 */
	HashMap<String, String> rateOnStoreList = new HashMap<String, String>();
	/**
	 * JSON text of six button labels, built in onCreate and stored unchanged in every row under
	 * "languageFields".
	 */
	String languageFieldsJson = "";

    /**
     * One-element array holding the last scroll direction; the scroll listener writes it and
     * onResume reads it to restore the nav bar.
     */
    boolean[] mIsScrollingUp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu_activity);

		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
        global = (Global)getApplicationContext();
        // Label values are looked up by the argument 4, and the JSON below is built from them by
        // concatenation, one key and label per entry.
        languageFields = ((Global) getApplicationContext()).getLanguageValues(4);
		languageFieldsJson = "{ ";
		languageFieldsJson = languageFieldsJson + " \"b.Like\" : \"" + getFieldValue("b.Like") + "\", ";
		languageFieldsJson = languageFieldsJson + " \"b.Share\" : \"" + getFieldValue("b.Share") + "\", ";
		languageFieldsJson = languageFieldsJson + " \"b.Comment\" : \"" + getFieldValue("b.Comment") + "\", ";
		languageFieldsJson = languageFieldsJson + " \"b.ReportThisFeed\" : \"" + getFieldValue("b.ReportThisFeed") + "\", ";
		languageFieldsJson = languageFieldsJson + " \"b.Edit\" : \"" + getFieldValue("b.Edit") + "\", ";
		languageFieldsJson = languageFieldsJson + " \"b.Delete\" : \"" + getFieldValue("b.Delete") + "\" ";
		languageFieldsJson = languageFieldsJson + " }";
        editTextSearchProduct = (EditText)findViewById(R.id.editTextSearchProduct);
		imageButtonSearchProduct = (ImageButton)findViewById(R.id.imageButtonSearchProduct);
		relativeLayoutNewFeedsAlert = (RelativeLayout)findViewById(R.id.relativeLayoutNewFeedsAlert);
		textViewNewFeedsAlert = (TextView)findViewById(R.id.textViewNewFeedsAlert);
        swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_container);
        // Colors that cycle in the pull-to-refresh spinner.
        swipeRefreshLayout.setColorScheme(
                android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);
        // Pull-to-refresh runs a poll (action 4) with the current search text; its results go to
        // the new-feeds buffer and banner, not straight into the list, and onPostExecute stops the
        // spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh(){
		        swipeRefreshLayout.setRefreshing(true);
	            Handler handler = new Handler();
	            handler.postDelayed(new Runnable(){
	                @Override
	                public void run(){
			            new GetFeeds(MainMenu.this, 4, true, 131, editTextSearchProduct.getText().toString()).execute();
			        }
	            }, 0);
	        }
	    });
		// First load at creation, action 6 with no search text; MyTimers also starts a poll right
		// after, so two requests begin together.
		new GetFeeds(MainMenu.this, 6, true, 131, "").execute();
		// A search restarts paging: cursors zeroed, both lists cleared and the adapter told at
		// once, so the old rows vanish before the new request (action 6 with the keyword) runs.
		imageButtonSearchProduct.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				feedFirstID = 0;
				feedLastID = 0;
				feedLoadNext = true;
                arrayListNewFeeds.clear();
				dashListArray.clear();
				selectListAdapter.notifyDataSetChanged();
				new GetFeeds(MainMenu.this, 6, true, 131, editTextSearchProduct.getText().toString()).execute();
				closeKeyboard();
            }
         });
		// Same reset as a search, but loads with an empty keyword; setText("") then fires
		// onTextChanged with count 0, which also hides this button.
		final ImageButton buttonClearSearch = (ImageButton)findViewById(R.id.buttonClearSearch);
		buttonClearSearch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				feedFirstID = 0;
				feedLastID = 0;
				feedLoadNext = true;
                arrayListNewFeeds.clear();
				dashListArray.clear();
				selectListAdapter.notifyDataSetChanged();
				new GetFeeds(MainMenu.this, 6, true, 131, "").execute();
				editTextSearchProduct.setText("");
				buttonClearSearch.setVisibility(View.GONE);
            }
         });
		editTextSearchProduct.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			// count is the number of characters inserted by this edit, so typing shows the clear
			// button and an edit that only deletes hides it.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (count > 0) {
					buttonClearSearch.setVisibility(View.VISIBLE);
				} else {
					buttonClearSearch.setVisibility(View.GONE);
				}
			}
		});
		linearLayoutNewFeed = (LinearLayout)findViewById(R.id.linearLayoutNewFeed);
		textViewNewFeed = (TextView)findViewById(R.id.textViewNewFeed);
		// Tapping the post bar sends the guest account to the login screen; any other user opens
		// the scenario wizard for transaction 115 in state "1" with request code 99, and its
		// result triggers a poll in onActivityResult.
		linearLayoutNewFeed.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (((Global)getApplicationContext()).getLoginEmail().equals("guest@demo.example")) {
					Intent intent = new Intent(MainMenu.this, LoginActivity2.class);
					startActivity(intent);
				}else{
					global.addSwStateData("sw_tranID_115", "1");
					Intent SW_tabs = new Intent(MainMenu.this, ScenarioWizardTabs.class);
					SW_tabs.putExtra("tranID", 115);
					SW_tabs.putExtra("stateID", "1");
					SW_tabs.putExtra("titleText", getFieldValue("t.SaySomething"));
					startActivityForResult(SW_tabs, 99);
				}
			}
		});

		/* Set label texts */
		editTextSearchProduct.setHint(getFieldValue("h.SearchFeed"));
		textViewNewFeed.setText(getFieldValue("t.SaySomething"));

		String[] from = {"name", "companyName", "details", "totalLike", "totalComment", "feedDate", "themeTypeID", "RGBColor", "labelTextColor", "buttonText", "imageUrl", "imageBrandUrl", "attributeList"};
		int[] to = {R.id.text1, R.id.text2, R.id.text4, R.id.text5, R.id.text7, R.id.text6, 0, 0, 0, R.id.button3, 0, 0, 0};
		DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenHeight = displaymetrics.heightPixels;
        Integer listViewHeight = screenHeight - (Math.round(convertDpToPixel(240, MainMenu.this)));
		listViewDashboard = (ListView)findViewById(R.id.listViewDashboard);
        listViewDashboard.setDivider(null);
		listViewDashboard.setDividerHeight(0);
		// The adapter reads dashListArray; all later list changes in this class go through that
		// same list object.
		selectListAdapter = new SimpleAdapterDash_v2(this, dashListArray, true);
		listViewDashboard.setAdapter(selectListAdapter);
		// The nav bar lives in the parent activity, so this screen must be hosted by a TabActivity
		// or this cast throws ClassCastException.
		customNavLayout = (RelativeLayout)((TabActivity) getParent()).findViewById(R.id.customNavLayout);
		relativeLayoutSearch = (RelativeLayout)findViewById(R.id.relativeLayoutSearch);

        mIsScrollingUp = new boolean[1];
        mIsScrollingUp[0] = true;
		// One-element array because the anonymous listener can only capture effectively final
		// locals but must update the last seen position.
		final int[] mLastFirstVisibleItem = new int[1];
		listViewDashboard.setOnScrollListener(new AbsListView.OnScrollListener() {
			// When scrolling stops, the first visible position is compared with the one at the
			// previous stop: larger means the list moved down and the nav bar hides, smaller shows
			// it, equal leaves it as is; e.g. last 3, now 7 hides the bar.
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				ListView lw = (ListView) findViewById(R.id.listViewDashboard);
				if(scrollState == SCROLL_STATE_IDLE)
				{
					if(view.getId()==lw.getId())
					{
						final int currentFirstVisibleItem = lw.getFirstVisiblePosition();
						if(currentFirstVisibleItem > mLastFirstVisibleItem[0])
						{
							mIsScrollingUp[0] = false;
							customNavLayout.setVisibility(View.GONE);
						}
						else if(currentFirstVisibleItem < mLastFirstVisibleItem[0])
						{
							mIsScrollingUp[0] = true;
								customNavLayout.setVisibility(View.VISIBLE);
						}
						mLastFirstVisibleItem[0] = currentFirstVisibleItem;
					}
				}
			}

			// Runs on every scroll frame and does two jobs: the rating check for the top visible
			// row and the trigger for loading the next page.
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				/* Feed detail status */
                if (dashListArray.size() > 0) {
                    // Only the row at firstVisibleItem is checked; its attributeList and feedID
                    // are present in every row because dashListData always writes them.
                    int rowID = firstVisibleItem;
                    Map<String, String> rowData = dashListArray.get(rowID);
                    String attributeList = rowData.get("attributeList");
                    Integer feedID = Integer.valueOf(rowData.get("feedID"));
                    if (!attributeList.equals("")) {
                        // The attribute list is comma-separated, e.g. "3,6,9" splits into three
                        // IDs, and the ID "6" marks a feed that asks for an app rating.
                        String[] attributeList_ = attributeList.split(",");
                        for (int i = 0; i < attributeList_.length; i++){
	                        if (attributeList_[i].equals("6")) {
								// The stored answer per feed is "YES", "NO" or "LATER", with
								// "NULL" as the default when nothing is stored; only "NULL" and
								// "LATER" can lead to a prompt.
								SharedPreferences userSettings = getSharedPreferences("userSettings", MODE_PRIVATE);
								String rateStatus = userSettings.getString("rate_fid_" + feedID, "NULL");
								String rateStatusDate = userSettings.getString("rate_fid_" + feedID + "_date", "NULL");
								/* Get time */
								Calendar calendar = Calendar.getInstance();
								java.util.Date currentLocalTime = calendar.getTime();
								java.text.DateFormat date = new SimpleDateFormat("ddMMyyyy");
								date.setTimeZone(TimeZone.getDefault());
								// The current date is formatted as ddMMyyyy and parsed as a
								// number, the same form that the Later button stores.
								Integer currentDateTime = Integer.valueOf(date.format(currentLocalTime));
								if (rateStatus.equals("LATER") || rateStatus.equals("NULL")) {
									if (rateStatus.equals("LATER")) {
										Integer rateStatusDateInt = Integer.valueOf(rateStatusDate);
										// For "LATER", the prompt comes back once the current
										// ddMMyyyy number exceeds the stored number plus 5.
										if (currentDateTime > (rateStatusDateInt + 5)) {
											// getRateOnStore stops a second dialog for the same
											// feed, because rateThisApplication marks the feed
											// before the dialog is shown and onScroll keeps
											// firing.
											if (!getRateOnStore(Integer.toString(feedID))) {
												rateThisApplication(getFieldValue("t.RateThisApplicationTitle"), getFieldValue("t.RateThisApplicationMessge"), feedID);
											}
										}
									}else{
										if (!getRateOnStore(Integer.toString(feedID))) {
											rateThisApplication(getFieldValue("t.RateThisApplicationTitle"), getFieldValue("t.RateThisApplicationMessge"), feedID);
										}
									}
								}
							}
                        }
                    }
                }

				/* Feed load call */
				if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 6)) {
					// An empty adapter is skipped so that a list with nothing in it does not keep
					// requesting pages.
					if (totalItemCount != 0) {
						if (feedLoadNext && !feedLoadNextWait) {
							// The wait flag is set before execute so that scroll callbacks
							// arriving while this request runs see it and do nothing.
							feedLoadNextWait = true;
							new GetFeeds(MainMenu.this, 5, true, 131, editTextSearchProduct.getText().toString()).execute();
						}
					}
				}
			}
		});
		// The handler is created on the main thread here, so its polls start from the UI thread;
		// the first message fires at once.
		timer = new MyTimers();
		timer.sendEmptyMessage(MyTimers.TIMER_1);
		buttonFilterMenu = (ImageButton)findViewById(R.id.buttonFilterMenu);
		relativeLayoutFilterMenu = (RelativeLayout)findViewById(R.id.relativeLayoutFilterMenu);
		// Opening the menu disables the button and fetches the tabs first;
		// GetTranTabs.onPostExecute enables it again and shows the menu, and a second tap while
		// the menu is open hides it.
		buttonFilterMenu.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (relativeLayoutFilterMenu.getVisibility() == View.GONE) {
					buttonFilterMenu.setEnabled(false);
					new GetTranTabs(MainMenu.this, 131, 4).execute();
				} else {
					filterMenuHide();
				}
            }
         });
		// Tapping the dimmed area around the menu closes it.
		relativeLayoutFilterMenu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			filterMenuHide();
			}
		});
        ImageView profileImageView = (ImageView)findViewById(R.id.imageViewProfileImage);
        relativeLayoutNewFeedsAlert.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                showNewFeedsAlertTouch();
			}
		});
		// Other screens can send the local broadcast "updateIfNeed"; the receiver reloads only
		// while the global update flag is set.
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, new IntentFilter("updateIfNeed"));
	}

	/**
	 * The feed is marked before the dialog is shown, so onScroll does not stack more dialogs while
	 * this one is open.
	 */
	private void rateThisApplication(String title, String message, Integer feedID) {
		/* For rate on store */
		setRateOnStore(Integer.toString(feedID));

		/*for user rate status modal */
		final SharedPreferences userSettings = getSharedPreferences("userSettings", MODE_PRIVATE);
		// Each button writes its answer through this editor with commit, which writes
		// synchronously before the handler goes on.
		final SharedPreferences.Editor userSettingEditor = userSettings.edit();
		AlertDialog.Builder alertDialogRate = new AlertDialog.Builder(this);
		alertDialogRate.setTitle(getString(R.string.app_name));
		alertDialogRate.setTitle(title);
		alertDialogRate.setMessage(message);
		alertDialogRate.setCancelable(false);
		// Yes stores "YES", which stops all later prompts for this feed, and opens the app's store
		// page.
		alertDialogRate.setPositiveButton(getFieldValue("b.Yes"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
				userSettingEditor.putString("rate_fid_" + String.valueOf(feedID), "YES");
				userSettingEditor.commit();
				rateThisApplicationRate();
			}
		});
		// Later stores "LATER" with today's ddMMyyyy date, which onScroll compares against to
		// decide when to ask again.
		alertDialogRate.setNeutralButton(getFieldValue("b.Later"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				/* Get date ddMMYYYY */
				Calendar calendar = Calendar.getInstance();
				java.util.Date currentLocalTime = calendar.getTime();
				java.text.DateFormat date = new SimpleDateFormat("ddMMyyyy");
				date.setTimeZone(TimeZone.getDefault());
				String currentDateTime = date.format(currentLocalTime);
				userSettingEditor.putString("rate_fid_" + String.valueOf(feedID), "LATER");
				userSettingEditor.putString("rate_fid_" + String.valueOf(feedID) + "_date", currentDateTime);
				userSettingEditor.commit();
			}
		});
		// No stores "NO"; onScroll prompts only for "NULL" or "LATER", so this feed never prompts
		// again.
		alertDialogRate.setNegativeButton(getFieldValue("b.No"),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
				userSettingEditor.putString("rate_fid_" + String.valueOf(feedID), "NO");
				userSettingEditor.commit();
			}
		});
		alertDialogRate.show();
	}

	/**
	 * Opens the app's page in the store app by package name; when no activity handles that scheme,
	 * the same page is opened over the web.
	 */
	private void rateThisApplicationRate() {
		Uri uri = Uri.parse("market://details?id=" + getApplicationContext().getPackageName());
		Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
		// These flags open the store in its own task, and FLAG_ACTIVITY_NO_HISTORY keeps it off
		// the back stack once the user leaves it.
		goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		try {
			startActivity(goToMarket);
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://play.google.com/store/apps/details?id=" + getApplicationContext().getPackageName())));
		}
	}

	private void imageViewQueue(String imageURL, Integer imageTag) {
	}

	/**
	 * Divides by densityDpi/160; e.g. 300 px at 480 dpi (factor 3.0) gives 100 dp.
	 */
	public static float convertPixelsToDp(float px, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

    /**
     * Multiplies by densityDpi/160; e.g. 240 dp at 480 dpi gives 720 px.
     */
    public static float convertDpToPixel(float dp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float px = dp * (metrics.densityDpi / 160f);
		return px;
	}

	/**
	 * The label's {REFRESH_COUNT} placeholder is replaced by the count, e.g. 3 yields the message
	 * with "3" in it.
	 */
	private void showNewFeedsAlert(Integer newFeedSize) {
		String newFeedsMessage = getFieldValue("t.NewFeedsAlertMessage").replace("{REFRESH_COUNT}", Integer.toString(newFeedSize));
        textViewNewFeedsAlert.setText(newFeedsMessage);
        relativeLayoutNewFeedsAlert.setVisibility(View.VISIBLE);
	}

    /**
     * Merges the buffered poll rows in their order ahead of the rows already shown, scrolls to the
     * top, hides the banner and empties the buffer.
     */
    private void showNewFeedsAlertTouch() {
        ArrayList<Map<String, String>> oldFeedList = new ArrayList<Map<String, String>>();
        // The current rows are copied aside first because dashListArray is cleared and then
        // rebuilt in the new order.
        oldFeedList.addAll(dashListArray);
        dashListArray.clear();
        for (int i = 0; i < arrayListNewFeeds.size(); i++) {
            dashListArray.add(arrayListNewFeeds.get(i));
        }
        dashListArray.addAll(oldFeedList);

        selectListAdapter.notifyDataSetChanged();
        listViewDashboard.smoothScrollToPosition(0);
        // setSelection jumps straight to the first row after the smooth scroll request.
        listViewDashboard.setSelection(0);
        relativeLayoutNewFeedsAlert.setVisibility(View.GONE);
        arrayListNewFeeds.clear();
    }
	
	/**
	 * Rebuilds the filter menu from arrayListFilterMenu each time it opens: one horizontal row per
	 * tab with a right-aligned name and an icon.
	 */
	private void filterMenuShow() {
		LinearLayout relativeLayoutFilterMenuL = (LinearLayout)findViewById(R.id.relativeLayoutFilterMenuL);
		// Old rows are removed first so that reopening the menu does not add the tabs a second
		// time.
		relativeLayoutFilterMenuL.removeAllViewsInLayout();
		relativeLayoutFilterMenuL.invalidate();
		Log.v("ArrayList", arrayListFilterMenu.toString());
		relativeLayoutFilterMenu.bringToFront();
		buttonFilterMenu.bringToFront();
		relativeLayoutFilterMenu.setVisibility(View.VISIBLE);
		buttonFilterMenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_90));
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Sizes are in dp times density; e.g. a 1080 px screen at density 3 gives text width 1080
		// - 72*3 = 864 px, icon width 64*3 = 192 px and row height 54*3 = 162 px.
		float scale = getResources().getDisplayMetrics().density;
		Display display = getWindowManager().getDefaultDisplay();
		@SuppressWarnings("deprecation")
		int screenWidth = display.getWidth();
		Integer buttonSize = 54;
		Integer lp_AA_margin = Math.round(5 * scale);
		Integer lp_AB_margin = Math.round(5 * scale);
		Integer lp_AA_Width = Math.round(screenWidth - ((buttonSize + 18) * scale));
		Integer lp_AB_Height = Math.round(buttonSize * scale);
		Integer lp_AB_Width = Math.round((buttonSize + 10) * scale);
		LinearLayout.LayoutParams layoutParamsAA = new LinearLayout.LayoutParams(lp_AA_Width, lp_AB_Height);
		layoutParamsAA.setMargins(lp_AA_margin, 0, lp_AA_margin, 0);
		LinearLayout.LayoutParams layoutParamsAB = new LinearLayout.LayoutParams(lp_AB_Width, lp_AB_Height);
		layoutParamsAB.setMargins(0, 0, lp_AB_margin, 0);
		LinearLayout.LayoutParams layoutParamsC = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, lp_AB_Height);
		for (int i = 0; i < arrayListFilterMenu.size(); i++) {
			LinearLayout linearLayout_1 = new LinearLayout(this);
			linearLayout_1.setOrientation(LinearLayout.HORIZONTAL);
			linearLayout_1.setLayoutParams(layoutParamsC);
			TextView textView_1 = new TextView(this);
			textView_1.setText(arrayListFilterMenu.get(i).get("tabName"));
			textView_1.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			textView_1.setLayoutParams(layoutParamsAA);
			textView_1.setTextColor(Color.parseColor("#FFFFFF"));
			ImageButton imageButton_1 = new ImageButton(this);
			imageButton_1.setImageDrawable(getResources().getDrawable(R.drawable.ic_menu));
			imageButton_1.setLayoutParams(layoutParamsAB);
			imageButton_1.setScaleType(ImageView.ScaleType.FIT_XY);
			imageButton_1.setBackgroundColor(Color.parseColor("#00000000"));
			// The icon is not clickable, so a tap on it reaches the row's click listener.
			imageButton_1.setClickable(false);
			try {
				// A null or malformed URL throws MalformedURLException, an IOException, which is
				// caught so the icon keeps ic_menu.
				String imageURLFull = arrayListFilterMenu.get(i).get("imageURL");
				// With a bad URL or a failed download, the button keeps the ic_menu drawable.
				URL imageURL = new URL(imageURLFull);
				Picasso.with(this).load(imageURL.toString()).placeholder(R.drawable.ic_menu).into(imageButton_1);
			} catch (IOException e) {}
			linearLayout_1.addView(textView_1);
			linearLayout_1.addView(imageButton_1);
            // Copy of the loop index for the click listener, since a lambda or inner class can
            // capture only effectively final locals.
            final int finalI = i;
            linearLayout_1.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The key is built from transaction 131, the same key that GetFeeds and
					// GetTranTabs read and write.
					Integer tabID = Integer.valueOf(arrayListFilterMenu.get(finalI).get("tabID"));
	                Integer tranID = 131;
	                String swUUID = "sw_tranID_" + tranID;
	    			filterMenuItemClick(tabID, tranID, finalI, arrayListFilterMenu.size(), swUUID);
	             }
	         });
			relativeLayoutFilterMenuL.addView(linearLayout_1);
		}
	}
	
	/**
	 * Opens the first wizard tab in filter mode with request code 9901; on return onActivityResult
	 * resets paging and reloads with the filter inputs.
	 */
	private void filterMenuItemClick(Integer tabID, Integer tranID, Integer tabNumber, Integer tabTotal, String swUUID) {
		Intent SW_Tab_1 = new Intent(MainMenu.this, ScenarioWizardTab_1.class);
		SW_Tab_1.putExtra("tabID", tabID);
		SW_Tab_1.putExtra("tranID", tranID);
		SW_Tab_1.putExtra("tabNumber", tabNumber);
		SW_Tab_1.putExtra("tabTotal", tabTotal);
		SW_Tab_1.putExtra("editID", 0);
		SW_Tab_1.putExtra("swUUID", swUUID);
		SW_Tab_1.putExtra("viewCache", true);
		SW_Tab_1.putExtra("viewMenuFilter", true);
		startActivityForResult(SW_Tab_1, 9901);
		filterMenuHide();
	}

	/**
	 * Does the same reset as onResume when the global flag is set; clearing the flag first stops
	 * onResume from reloading again.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The cleared list is redrawn only when GetFeeds.onPostExecute notifies the adapter
			// after rows arrive.
			if (global.getUpdateFeedList()) {
				global.setUpdateFeedList(false);
				feedFirstID = 0;
				feedLastID = 0;
				feedLoadNext = true;
				dashListArray.clear();
                arrayListNewFeeds.clear();
				new GetFeeds(MainMenu.this, 6, true, 131, "").execute();
				editTextSearchProduct.setText("");
			}
		}
	};

	/**
	 * Hides the menu and rotates the button back to its closed state.
	 */
	private void filterMenuHide() {
		relativeLayoutFilterMenu.setVisibility(View.GONE);
		buttonFilterMenu.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate_0));
	}

	/**
	 * Puts the nav bar back the way the last scroll left it, because onPause always shows it for
	 * the other tabs.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		/* Custom nav */
		if (mIsScrollingUp[0]) {
			customNavLayout.setVisibility(View.VISIBLE);
		}else{
			customNavLayout.setVisibility(View.GONE);
		}

		/* Setup user image */
		ImageView imageViewProfileImage = (ImageView)findViewById(R.id.imageViewProfileImage);
		// A null or malformed profile URL throws MalformedURLException, which is caught so the
		// image is left unchanged.
		if (imageViewProfileImage != null) {
			String profileImageURL = global.getLoginImageURL();
			try {
				URL profileImageURLA = new URL(profileImageURL);
				Picasso.with(this).load(profileImageURLA.toString()).noPlaceholder().into(imageViewProfileImage);
			} catch (IOException e) {}
		}

		/* Update feed list if need */
		if (global.getUpdateFeedList()) {
			// Consumes the global update flag and reloads from scratch with an empty search, the
			// same path as the broadcast receiver.
			global.setUpdateFeedList(false);
			feedFirstID = 0;
			feedLastID = 0;
			feedLoadNext = true;
			dashListArray.clear();
            arrayListNewFeeds.clear();
			new GetFeeds(MainMenu.this, 6, true, 131, "").execute();
			editTextSearchProduct.setText("");
		}

		/* Update feed if required */
		if (global.getFeedUpdateData() != null) {
			// Data from another screen for one feed is applied once, then the map is cleared so
			// later resumes apply nothing.
			HashMap<String, String> feedUpdateData = global.getFeedUpdateData();
			updateFeedSingle(feedUpdateData);
			global.getFeedUpdateData().clear();
		}
	}

	/**
	 * The nav bar lives in the parent, so it is made visible before another tab takes over.
	 */
	@Override
	protected void onPause() {
	    super.onPause();
		customNavLayout.setVisibility(View.VISIBLE);
	}
	
	/* Get field value function */
	private String getFieldValue(String fieldName) {
    	// Missing labels return the key itself, e.g. an unknown "b.Like" shows as the text
    	// "b.Like".
    	String ret = fieldName;
    	if (languageFields.get(fieldName) != null) {
    		ret = languageFields.get(fieldName);
    	}
	    return ret;
	}

	/* Update feed */
	private void updateFeedSingle(HashMap<String, String> feedData) {
		// Rebuilds dashListArray with the same row maps, changing counts in place on every row
		// whose feedID matches.
		ArrayList<Map<String, String>> currentData = new ArrayList<Map<String, String>>();
		currentData.addAll(dashListArray);
		dashListArray.clear();

		/* Update */
		String feedID = feedData.get("feedID");
		String totalLike = feedData.get("totalLike");
		String totalComment = feedData.get("totalComment");
		String totalShare = feedData.get("totalShare");

		Boolean updateStatus = false;
		for (int i = 0; i < currentData.size(); i++) {
			Map<String, String> feedDataA = currentData.get(i);
			String feedIDA = feedDataA.get("feedID");
			if (feedIDA.equals(feedID)) {
				String totalCommentWrite = "";
				// totalComment must be a numeric string; 0 gives an empty label, 1 gives "1 " plus
				// the singular label, 5 gives "5 " plus the plural.
				Integer totalCommentA = Integer.valueOf(totalComment);
				if (totalCommentA > 0) {
					if (totalCommentA == 1) {
						totalCommentWrite = totalCommentA + " " + getFieldValue("t.Comment");
					}else{
						totalCommentWrite = totalCommentA + " " + getFieldValue("t.Comments");
					}
				}
				feedDataA.put("totalLike", totalLike);
				feedDataA.put("totalComment", totalCommentWrite);
				feedDataA.put("totalCommentSize", totalComment);
				updateStatus = true;
			}
			// Every row is added back, matched or not, so the order and length of the list stay
			// the same.
			dashListArray.add(feedDataA);
		}

		// The adapter is notified only when at least one row matched.
		if (updateStatus) {
			selectListAdapter.notifyDataSetChanged();
		}
	}

	/* Remove feed */
	private boolean removeFeedInListByFeedID(Integer feedIDA, Integer userActionTypeIDA, Integer actionIDA) {
		// A row matches only when feedID, userActionTypeID and actionID all match, since one feed
		// can appear in several rows with different actions; the result is true if any row was
		// removed.
		boolean ret = false;

		for (int i = 0; i < dashListArray.size(); i++) {
			Integer feedIDB = Integer.valueOf(dashListArray.get(i).get("feedID"));
			Integer userActionTypeIDB = Integer.valueOf(dashListArray.get(i).get("userActionTypeID"));
			Integer actionIDB = Integer.valueOf(dashListArray.get(i).get("actionID"));

			if (feedIDA.equals(feedIDB) && userActionTypeIDA.equals(userActionTypeIDB) && actionIDA.equals(actionIDB)) {
				dashListArray.remove(i);
				ret = true;
			}
		}
		return ret;
	}

	/* Convert web date to soap date */
	public static String dateTimeConvertJsonToSoap(String date) {
		String jsonDate = date;
		// Strips the "/Date(" and ")/" wrapper and parses the milliseconds; anything else inside,
		// such as a zone offset, makes parseLong throw NumberFormatException.
		long time = Long.parseLong(jsonDate.replace("/Date(", "").replace(")/", ""));
		Date d = new Date(time);
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(d).toString();
	}

	/**
	 * Flattens the saved inputs of the wizard entry under swUUIDA into rows of tiID, tableID,
	 * value and editID, taking only the first tabData entry of each tab.
	 */
	private JSONArray getFilterData(String swUUIDA) {
		JSONArray ret = new JSONArray();
		try {
			JSONObject scenarioWizardData = global.getScenarioWizardData().getJSONObject(swUUIDA);
			JSONArray tabs = scenarioWizardData.getJSONArray("tabs");
			// Tabs whose tabData is empty add nothing; a JSON error stops the loop but keeps the
			// rows already added.
			for (int i = 0; i < tabs.length(); i++) {
				JSONObject _tabs = tabs.getJSONObject(i);
				JSONArray _tabData = _tabs.getJSONArray("tabData");
				if (_tabData.length() > 0) {
					JSONObject _dataArray = _tabData.getJSONObject(0);
					JSONArray __dataArray = _dataArray.getJSONArray("dataArray");
					for (int j = 0; j < __dataArray.length(); j++) {
						JSONObject __data = __dataArray.getJSONObject(j);
						String tiID = __data.getString("tiID");
						String tableID = __data.getString("tableID");
						String value = __data.getString("value");
						// A row without editID gets "0"; the exception is logged and the row is
						// still added.
						String editIDA = "0";
						try {
							editIDA = __data.getString("editID");
						} catch (JSONException e) {
							Log.v("JSONException", e.getMessage().toString());
						}
						JSONObject fRow = new JSONObject();
						fRow.put("tiID", tiID);
						fRow.put("tableID", tableID);
						fRow.put("value", value);
						fRow.put("editID", editIDA);
						ret.put(fRow);
					}
				}
			}
		} catch (JSONException e) {
			// A missing entry or key ends up here and the method returns what was gathered,
			// possibly an empty array.
			Log.v("JSONException", e.getMessage().toString());
		}
		return ret;
	}
	
	/**
	 * Returns the saved tabs array for the wizard entry, or an empty array when the entry or key
	 * is missing.
	 */
	private JSONArray getTabData(String swUUIDA) {
		JSONArray ret = new JSONArray();
		try {
			ret = global.getScenarioWizardData().getJSONObject(swUUIDA).getJSONArray("tabs");
		} catch (JSONException e) {
			Log.v("JSONException", e.getMessage().toString());
		}
		return ret;
	}
	
	/* Message box */
	public void showAlert(final String message) {
		// Posted to the UI thread so background code can call it.
		runOnUiThread(new Runnable() {
			public void run()
			{
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainMenu.this);
				alertDialogBuilder.setTitle(getString(R.string.app_name));
				alertDialogBuilder.setMessage(message).setCancelable(false).setPositiveButton(getString(R.string.textOk),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});
		 
				AlertDialog alertDialog = alertDialogBuilder.create();
 
				// show alert
				alertDialog.show();
			}
		});
	}

	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		// 201 does nothing; 99, back from posting, runs a poll without the progress dialog so the
		// new post shows up through the banner.
		if(requestCode == 201){
			if(resultCode == RESULT_OK){
			}
		} else if (requestCode == 99) {
			/* Load feeds */
            new GetFeeds(MainMenu.this, 4, false, 131, editTextSearchProduct.getText().toString()).execute();
		} else if (requestCode == 9901) {
			// Coming back from the filter tab resets paging and the shown list, then reloads with
			// action 6 and the current search text.
			feedFirstID = 0;
			feedLastID = 0;
			feedLoadNext = true;
			dashListArray.clear();
			new GetFeeds(MainMenu.this, 6, true, 131, editTextSearchProduct.getText().toString()).execute();
		}
	}

	/* Get feed class */
	class GetFeeds extends AsyncTask<Object, Void, String> {
        /**
         * Sent as actionType; the code handles 4 as a poll into the banner buffer and every other
         * value as rows appended to the list.
         */
        Integer actionTypeIDA;
		Boolean reloadScreenStatus = false;
        Context context;
        Boolean showProgress;
        String searchKeyword;
        Integer tranID;

		/**
		 * Each instance runs once; searchKeyword is sent HTML-encoded and tranIDA selects the
		 * wizard entry whose inputs go into the request.
		 */
		GetFeeds(Context context, Integer actionTypeIDA, Boolean showProgress, Integer tranIDA, String searchKeyword) {
			this.context = context;
			this.actionTypeIDA = actionTypeIDA;
			this.showProgress = showProgress;
			this.tranID = tranIDA;
			this.searchKeyword = searchKeyword;
		}
 
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
			/* Go home screen */
			if (((Global)getApplicationContext()).appGoHome()) {
				// When the app must go home, the login screen is opened with the stack cleared and
				// this activity finished.
				Intent logoutIntent = new Intent(getBaseContext(), LoginActivity.class);
				logoutIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(logoutIntent);
				finish();
				// Cancelling here means onPostExecute is not called, so neither the progress
				// dialog nor feedLoadNextWait is reset by this task.
				cancel(true);
				return;
			}
			// Polls from the timer and from onActivityResult pass false, so they run without a
			// dialog.
			if (showProgress) {
				progressDialogShow();
			}
        }
 
        /**
         * Builds the request from global session values, saved wizard inputs and the last known
         * location, posts it, parses the JSON reply into rows and updates the paging cursors.
         */
        @Override
        protected String doInBackground(Object... params) {
			/* Soap call parameters */
			String serviceUrl = ((Global)getApplicationContext()).getServiceUrl();
			String userId = ((Global)getApplicationContext()).getLoginId();
			String applicationId = ((Global)getApplicationContext()).getApplicationId();
			String token = ((Global)getApplicationContext()).getLoginToken();
			String version = ((Global)getApplicationContext()).getVersion();
			Integer companyId = ((Global)getApplicationContext()).getCompanyIdA();
			Integer iCompanyId = ((Global)getApplicationContext()).getCompanyIdB();
			Integer userTypeID = ((Global)getApplicationContext()).getUserTypeId();
			/* Set get data here */
			String soapMethodName = "GetFeeds";
			String soapNameSpace = "http://tempuri.org/";
			String soapAction = soapNameSpace + soapMethodName;
			String serviceUrlOp = serviceUrl + "?op=" + soapMethodName;
            String languageCode = ((Global)getApplicationContext()).getLanguageCode();
			/* Get time */
			Calendar cal = Calendar.getInstance();
			java.util.Date currentLocalTime = cal.getTime();
			java.text.DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);
			/* Input values */
            String swUUID = "sw_tranID_" + this.tranID;
            String inputValuesString = "";
	        String SW_stateID = global.getSwStateData(swUUID);
            // Wizard state "3" sends no tab inputs at all; any other state serializes every tab
            // into an ITabInput block.
            if (!SW_stateID.equals("3")) {
                try {
                    JSONObject scenarioWizardData = global.getScenarioWizardData().getJSONObject(swUUID);
                    JSONArray tabs = scenarioWizardData.getJSONArray("tabs");
                    // State "4" also clears the saved filterData on the shared wizard object.
                    if (SW_stateID.equals("4")) {
                    	JSONArray emptyFilterData = new JSONArray();
                		scenarioWizardData.put("filterData", emptyFilterData);
                    }
		            // Tab input blocks are appended after each tab is fully built, so a JSON error
		            // keeps the tabs finished before it.
		            for (int i = 0; i < tabs.length(); i++) {
		                JSONObject _tabs = tabs.getJSONObject(i);
		                JSONArray _tabData = _tabs.getJSONArray("tabData");
						String row = "<ITabInput>\n";
						row = row + "<tabID>" + _tabs.getInt("tabID") + "</tabID>\n";
						String row_2 = "";
						String row_3 = "";
						for (int j = 0; j < _tabData.length(); j++) {
			                JSONObject __tabData = _tabData.getJSONObject(j);
			                Boolean multiple = __tabData.getBoolean("multiple");
			                Integer dataID = Integer.valueOf(__tabData.getInt("dataID"));
							Integer ID = __tabData.getInt("ID");
							JSONArray dataArray = __tabData.getJSONArray("dataArray");
							// Single-value data sends each value as a plain IInputValue, but only
							// when its valueImage array is empty.
							if (multiple == false){
				                for (int k = 0; k < dataArray.length(); k++) {
					                JSONObject _dataArray = dataArray.getJSONObject(k);
					                JSONArray valueImage = _dataArray.getJSONArray("valueImage");
					                if (valueImage.length() <= 0){
										String row_5 = "<IInputValue>\n";
										row_5 = row_5 + "<tiID>" + _dataArray.get("tiID") + "</tiID>\n";
										row_5 = row_5 + "<value>" + _dataArray.get("value") + "</value>\n";
										row_5 = row_5 + "<tableID>" + _dataArray.get("tableID") + "</tableID>\n";
										row_5 = row_5 + "</IInputValue>\n";
										row_2 = row_2 + row_5;
					                }
				                }
							}else{
								// Multiple-value data is grouped in one IInputValueMultiple per
								// data entry, with its ID and an inner list of values.
								String row_7 = "<tabInputValues>";
								for (int k = 0; k < dataArray.length(); k++) {
					                JSONObject _dataArray = dataArray.getJSONObject(k);
					                String row_6 = "<IInputValue>\n";
									row_6 = row_6 + "<tiID>" + _dataArray.get("tiID") + "</tiID>\n";
									row_6 = row_6 + "<value>" + _dataArray.get("value") + "</value>\n";
									row_6 = row_6 + "<tableID>" + _dataArray.get("tableID") + "</tableID>\n";
									// A null editID is sent as ID 0.
									row_6 = row_6 + "<ID>" + (_dataArray.isNull("editID") ? "0" : _dataArray.get("editID")) + "</ID>\n";
									row_6 = row_6 + "</IInputValue>\n";
									row_7 = row_7 + row_6;
								}
								row_7 = row_7 + "</tabInputValues>";
				                String row_4 = "<IInputValueMultiple>\n<ID>" + ID + "</ID>" + row_7 + "\n</IInputValueMultiple>\n";
								row_3 = row_3 + row_4;
							}
						}
						row = row + "<tabInputValues>" + row_2 + "</tabInputValues>\n";
						row = row + "<tabInputMultipleValues>" + row_3 + "</tabInputMultipleValues>\n";
						row = row + "</ITabInput>\n";
						inputValuesString = inputValuesString + row;
		            }
				} catch (JSONException e) {
					Log.v("JSONException", e.getMessage().toString());
		        }
            }
            /* Transaction fields */
            String tranFields = "";
    		// Transaction fields from the shared wizard parameters are sent with every feed
    		// request as ITranField blocks.
    		ArrayList<Map<String, String>> SWParam = global.getScenarioWizardParameter();
    		for (int i = 0; i < SWParam.size(); i++) {
    			tranFields = tranFields + "<ITranField>\n<ID>" + SWParam.get(i).get("ID") + "</ID>\n<fieldName>" + SWParam.get(i).get("fieldName") + "</fieldName>\n<tableID>" + SWParam.get(i).get("tableID") + "</tableID>\n</ITranField>";
    		}
            /* Location */
            double locationLatitude = 0;
            double locationLongitude = 0;
			// The last known position from the best enabled provider is sent; with no location
			// both coordinates stay 0.
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			Criteria criteria = new Criteria();
	        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
	        criteria.setAccuracy(Criteria.ACCURACY_FINE);
	        criteria.setAccuracy(Criteria.ACCURACY_FINE);
			String provider = locationManager.getBestProvider(criteria, true);
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null) {
				if ((location.getLongitude() != 0) && (location.getLongitude() != 0)) {
					locationLatitude = location.getLatitude();
					locationLongitude = location.getLongitude();
				}
			}
			/* Set parameters with token */
            String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" +
                    "\n<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                    "\n  <soap:Body>" +
                    "\n    <GetFeeds xmlns=\"http://tempuri.org/\">" +
                    "\n      <request>" +
                    "\n       <publics>" +
                    "\n          <keys>" +
                    "\n            <keyIndex>" + "0" + "</keyIndex>" +
                    "\n            <keyStr>a</keyStr>" +
                    "\n            <IID>0</IID>" +
                    "\n          </keys>" +
                    "\n          <userID>" + userId + "</userID>" +
                    "\n          <token>" + token + "</token>" +
                    "\n          <version>" + version + "</version>" +
                    "\n          <langCode>" + languageCode + "</langCode>" +
                    "\n          <companyID>" + companyId + "</companyID>" +
                    "\n          <iCompanyID>" + iCompanyId + "</iCompanyID>" +
                    "\n          <userType>" + userTypeID + "</userType>" +
					"\n          <tranDateTime>" + currentDateTime + "</tranDateTime>" +
                    "\n          <lVersion>0</lVersion>" +
                    "\n          <appID>" + applicationId + "</appID>" +
                    "\n          <deviceTypeID>" + "2" + "</deviceTypeID>" +
                    "\n          <cardID>0</cardID>" +
                    "\n        </publics>" +
                    "\n        <filterParams>" +
                    "\n          <letters>" + (this.searchKeyword == null ? null : TextUtils.htmlEncode(this.searchKeyword)) + "</letters>" +
                    "\n          <actionType>" + actionTypeIDA + "</actionType>" +
                    "\n          <firstID>" + feedFirstID + "</firstID>" +
                    "\n          <lastID>" + feedLastID + "</lastID>" +
                    "\n          <range>12</range>" +
                    "\n          <ID>0</ID>" +
                    "\n          <tranID>0</tranID>" +
                    "\n          <tiID>0</tiID>" +
					"\n          <claimID>0</claimID>" +
                    "\n          <coordinates>" +
                    "\n            <latitude>" + locationLatitude + "</latitude>" +
                    "\n            <longitude>" + locationLongitude + "</longitude>" +
                    "\n          </coordinates>" +
                    "        </filterParams>" +
                    "\n        <filterInputs>" +
                    "\n           <tranID>" + this.tranID + "</tranID>" +
                    "\n           <tabInputs>" + inputValuesString + "</tabInputs>" +
                    "\n           <tranFields>" + tranFields + "</tranFields>" +
                    "\n        </filterInputs>" +
                    "\n        <lastDate>" + feedsLastDate + "</lastDate>" +
                    "\n      </request>" +
                    "\n    </GetFeeds>" +
                    "\n  </soap:Body>" +
                    "\n</soap:Envelope>";
			// The XML envelope above is posted to the JSON variant of the service, e.g.
			// ".../Service.asmx" becomes ".../ServiceJson.asmx", and the reply is read as JSON;
			// only the search keyword is HTML-encoded, and a null keyword is written as the text
			// "null".
			String serviceUrlJson = serviceUrl.replace(".asmx", "Json.asmx");
            Soap soap = new Soap();
			String responseJSONString = soap.GetSoap(serviceUrlJson, soapAction, soapRequest);
			XmlParser parser = new XmlParser();
            Log.v("Res", responseJSONString);
            // A null reply or the text "Null" leaves all state untouched; onPostExecute still
            // stops the spinner and clears the wait flag.
            if (responseJSONString != null) {
                if (!responseJSONString.equals("Null")) {
					/* Process JSON result */
					try{
						JSONObject responseJSON = new JSONObject(responseJSONString);
						JSONObject returnCode = responseJSON.getJSONObject("returnCode");
						Integer messageID = returnCode.getInt("messageID");
						String message = returnCode.getString("message");
						// messageID 0 means success; any other code is dropped without a message.
						if (messageID.equals(0)) {
							/* Get rows data */
							Integer firstID = responseJSON.getInt("firstID");
							Integer lastID = responseJSON.getInt("lastID");
							String lastDate = responseJSON.isNull("lastDate") ? "" : responseJSON.getString("lastDate");
							// The cursors are stored before the feeds are parsed, so the next
							// request continues from here even if parsing below fails.
							feedFirstID = firstID;
							feedLastID = lastID;
							// An empty or null lastDate keeps the previous feedsLastDate.
							if (!lastDate.equals("")) {
								feedsLastDate = dateTimeConvertJsonToSoap(lastDate);
							}
                            // Rows are collected here and reach the shared lists only after every
                            // feed in the reply has been parsed.
                            ArrayList<Map<String, String>> newFeedList = new ArrayList<Map<String, String>>();
							JSONArray feeds = responseJSON.getJSONArray("feeds");
							// Rows are built by feedTypeID: 2, 3 and 4 are social posts, 1 is
							// either a post or a scenario card by theme, and any other type adds
							// no row.
							for (int i = 0; i < feeds.length(); i++) {
								JSONObject IFeeds = feeds.getJSONObject(i);

                                /* Take data */
								Integer feedID = IFeeds.getInt("feedID");
								Integer feedTypeID = IFeeds.getInt("feedTypeID");
								Integer actionID = IFeeds.getInt("actionID");
								Integer modelActionTypeID = IFeeds.isNull("modelActionTypeID") ? 0 : IFeeds.getInt("modelActionTypeID");
								Integer fabuID = IFeeds.isNull("fabuID") ? 0 : IFeeds.getInt("fabuID");
								Integer userActionTypeID = IFeeds.isNull("userActionTypeID") ? 0 : IFeeds.getInt("userActionTypeID");
								Integer themeTypeID = IFeeds.getInt("themeTypeID");
								// The raw date is first turned into the SOAP date format, then
								// into the local display form by the global helper.
								String feedDate = global.dateTimeConvertLocate(dateTimeConvertJsonToSoap(IFeeds.getString("feedDate")));
								String feedUserID = IFeeds.getString("userID");
								String totalLike = IFeeds.getString("totalLike");
								String totalComment = IFeeds.getString("totalComment");
                                /* For rate */
								String totalRate = IFeeds.getString("totalRate");
								String totalRateCount = IFeeds.getString("totalRateCount");
								String feedUserRate = IFeeds.getString("feedUserRate");
                                // Raw values are inserted unquoted as JSON numbers, e.g. totalRate
                                // 4.5 gives "totalRate" : 4.5.
                                String rateDataJson = "{ \"totalRate\" : " + totalRate + ", \"totalRateCount\" : " + totalRateCount + ", \"feedUserRate\" : " + feedUserRate + " }";
								// Same comment label rule as updateFeedSingle: 0 gives an empty
								// label, 1 the singular and more the plural.
								String totalCommentWrite = "";
								if (Integer.valueOf(totalComment) > 0) {
									if (Integer.valueOf(totalComment) == 1) {
										totalCommentWrite = totalComment + " " + getFieldValue("t.Comment");
									}else{
										totalCommentWrite = totalComment + " " + getFieldValue("t.Comments");
									}
								}
                                /* Feed products */
								String feedProductsJson = "";
								// Each product becomes one JSON object string followed by ", "; a
								// null or empty feedProducts array adds nothing.
								if (!IFeeds.isNull("feedProducts")) {
									JSONArray feedProducts = IFeeds.getJSONArray("feedProducts");
									if (feedProducts.length() > 0) {
										for (int j = 0; j < feedProducts.length(); j++) {
											JSONObject IFeedProduct = feedProducts.getJSONObject(j);
											String productID = IFeedProduct.getString("ID");
											String imageURL = IFeedProduct.getString("URL");
											String name = IFeedProduct.getString("name");
											String oCompanyID = IFeedProduct.getString("oCompanyID");
											String npID = IFeedProduct.getString("npID");
											String buttonText = IFeedProduct.getString("buttonText");
											String fieldID = IFeedProduct.getString("fieldID");
											String processTypeID = IFeedProduct.getString("processTypeID");
											String tranID = IFeedProduct.getString("tranID");
											String buttonDesc = IFeedProduct.isNull("buttonDesc") ? "" : IFeedProduct.getString("buttonDesc");
											String price = IFeedProduct.getString("price");
											String discountedPrice = IFeedProduct.getString("discountedPrice");
											String discount = IFeedProduct.getString("discount");
											String point = IFeedProduct.getString("point");
											String crCode = IFeedProduct.getString("crCode");
											String newRowJson = "{ \"productID\" : " + productID + ", \"imageURL\" : \"" + imageURL + "\", \"name\" : \"" + name + "\", \"price\" : " + price + ", \"discountedPrice\" : " + discountedPrice + ", \"discount\" : " + discount + ", \"crCode\" : \"" + crCode + "\" , \"point\" : " + point + ", \"oCompanyID\" : " + oCompanyID + ", \"npID\" : " + npID + ", \"buttonText\" : \"" + buttonText + "\", \"buttonDesc\" : \"" + buttonDesc + "\", \"fieldID\" : " + fieldID + ", \"processTypeID\" : " + processTypeID + ", \"tranID\" : " + tranID + " }";
											feedProductsJson = feedProductsJson + newRowJson + ", ";
										}
									}
								}
								// The "::" marker removes the trailing separator: "{a}, {b}, ::"
								// becomes "{a}, {b}", and with no products "::" becomes "", which
								// yields "[]".
								feedProductsJson = feedProductsJson + "::";
								feedProductsJson = feedProductsJson.replace(", ::", "");
								feedProductsJson = feedProductsJson.replace("::", "");
								feedProductsJson = "[" + feedProductsJson + "]";
								// Only images with a non-empty imageURL are kept; an image with a
								// missing key is skipped by the empty catch.
								JSONArray feedImageJson = new JSONArray();
								if (!IFeeds.isNull("images")) {
									/* get feeds data */
									JSONArray images = IFeeds.getJSONArray("images");
									for (int j = 0; j < images.length(); j++) {
										JSONObject IFeedImage = images.getJSONObject(j);
										/* Set json */
										String imageURLA = IFeedImage.getString("imageURL");
										if (!imageURLA.equals("")) {
											try{
												JSONObject newRow = new JSONObject();
												newRow.put("imageURL", IFeedImage.getString("imageURL"));
												newRow.put("imageThumbURL", IFeedImage.getString("thumbImageURL"));
												newRow.put("width", IFeedImage.getString("width"));
												newRow.put("height", IFeedImage.getString("height"));
												feedImageJson.put(newRow);
											}catch(JSONException e) {}
										}
									}
								}
								/* Add data according to types */
								if ((feedTypeID == 2) || (feedTypeID == 3) || (feedTypeID == 4)) {
									/* Feed actions */
									String feedEditStatus = "0";
									// A post counts as editable ("1") when any of its action types
									// is "8".
									if (!IFeeds.isNull("actionTypes")) {
										JSONArray actionTypes = IFeeds.getJSONArray("actionTypes");
										for (int j = 0; j < actionTypes.length(); j++) {
											JSONObject IActionType = actionTypes.getJSONObject(j);
											String actionType = IActionType.getString("actionType");
											/* Actiontype */
											if (actionType.equals("8")){
												feedEditStatus = "1";
											}
										}
									}
									// Posts without socialMedia add no row.
									if (!IFeeds.isNull("socialMedia")) {
										/* get feeds data */
										JSONObject socialMedia = IFeeds.getJSONObject("socialMedia");
										String userImage = socialMedia.getString("userImage");
										String userName = socialMedia.getString("userName");
										String text = socialMedia.getString("text");
										String actionTypeID = socialMedia.getString("actionTypeID");
	                                        String attributeList = "";
										if (!IFeeds.isNull("attributes")) {
											JSONArray attributes = IFeeds.getJSONArray("attributes");
											for (int j = 0; j < attributes.length(); j++) {
												JSONObject IAttribute = attributes.getJSONObject(j);
												Integer attrID = IAttribute.getInt("attrID");
												attributeList = attributeList + Integer.toString(attrID) + ",";
                                            }
                                        }
                                        // Same marker trick as for products: "3,6," becomes "3,6"
                                        // and no attributes give "".
                                        attributeList = attributeList + ":";
                                        attributeList = attributeList.replace(",:", "");
                                        attributeList = attributeList.replace(":", "");
                                        // Stays "0,0" unless both coordinates are present and
                                        // non-zero; the text is then "lat,lng".
                                        String coordinatesStr = "0,0";
										if (!IFeeds.isNull("coordinates")) {
											JSONObject coordinates = IFeeds.getJSONObject("coordinates");
											String latitude = coordinates.isNull("latitude") ? "" : coordinates.getString("latitude");
											String longitude = coordinates.isNull("longitude") ? "" : coordinates.getString("longitude");
											if (!latitude.equals("") && !longitude.equals("")) {
												if (Float.valueOf(latitude) != 0 && Float.valueOf(longitude) != 0) {
	                                                coordinatesStr = latitude + "," + longitude;
												}
											}
										}
										/* Shorten long texts with a read more link */
										if (text.length() > 200) {
											// Texts over 200 characters are cut to 200 and
											// followed by an ellipsis and the ReadMore label
											// inside an HTML font tag.
											String newtext = text.substring(0, 200);
											newtext = newtext + " ... <font color=\"" + String.format("#%06X", 0x0C0015) + "\">" + getFieldValue("b.ReadMore") + "</font>";
											text = newtext;
										}
										/* Add new feed to list */
										newFeedList.add(dashListData("0", userName, text, userImage, feedImageJson.toString(), "", "", totalLike, "", "", Integer.toString(themeTypeID), Integer.toString(feedTypeID), "", "", "", feedDate, Integer.toString(feedID), Integer.toString(feedTypeID), actionTypeID, totalCommentWrite, totalComment, feedEditStatus, feedUserID, attributeList, coordinatesStr, "", rateDataJson, feedProductsJson, Integer.toString(actionID), Integer.toString(modelActionTypeID), Integer.toString(fabuID), Integer.toString(userActionTypeID), languageFieldsJson));
									}
								}else if (feedTypeID == 1) {
									// Any other theme is read as a scenario card and needs a
									// "scenarios" object, or no row is added.
									if ((themeTypeID == 1) || (themeTypeID == 2)) {
										if (!IFeeds.isNull("socialMedia")) {
											/* get feeds data */
											JSONObject socialMedia = IFeeds.getJSONObject("socialMedia");
											String userImage = socialMedia.getString("userImage");
											String userName = socialMedia.getString("userName");
											String text = socialMedia.getString("text");
											String actionTypeID = socialMedia.getString("actionTypeID");
                                            /* Tags */
                                            String attributeList = "";
											if (!IFeeds.isNull("attributes")) {
												JSONArray attributes = IFeeds.getJSONArray("attributes");
												for (int j = 0; j < attributes.length(); j++) {
													JSONObject IAttribute = attributes.getJSONObject(j);
													Integer attrID = IAttribute.getInt("attrID");
													attributeList = attributeList + Integer.toString(attrID) + ",";
                                                }
                                            }
                                            attributeList = attributeList + ":";
                                            attributeList = attributeList.replace(",:", "");
                                            attributeList = attributeList.replace(":", "");
                                            String coordinatesStr = "0,0";
                                            /* Coordinates */
											if (!IFeeds.isNull("coordinates")) {
												JSONObject coordinates = IFeeds.getJSONObject("coordinates");
												String latitude = coordinates.isNull("latitude") ? "" : coordinates.getString("latitude");
												String longitude = coordinates.isNull("longitude") ? "" : coordinates.getString("longitude");
												if (!latitude.equals("") && !longitude.equals("")) {
													if (Float.valueOf(latitude) != 0 && Float.valueOf(longitude) != 0) {
	                                                    coordinatesStr = latitude + "," + longitude;
													}
												}
											}
											/* check feed data */
											String headerText = "";
											if (!IFeeds.isNull("headerText")) {
												headerText = IFeeds.getString("headerText");
												// Theme 2 shows the header text in place of the user
												// name.
												if (themeTypeID == 2){
													userName = headerText;
												}
											}
											/* Add new feed to list */
											newFeedList.add(dashListData("0", userName, text, userImage, feedImageJson.toString(), "", "", totalLike, headerText, "", Integer.toString(themeTypeID), Integer.toString(feedTypeID), "", "", "", feedDate, Integer.toString(feedID), Integer.toString(feedTypeID), actionTypeID, totalCommentWrite, totalComment, "0", feedUserID, attributeList, coordinatesStr, "", rateDataJson, feedProductsJson, Integer.toString(actionID), Integer.toString(modelActionTypeID), Integer.toString(fabuID), Integer.toString(userActionTypeID), languageFieldsJson));
										}
                                    }else{
						    			// Scenario fields are mapped into the company-style slots
						    			// of the row, with empty comment counts and "0,0"
						    			// coordinates.
						    			if (!IFeeds.isNull("scenarios")) {
                                    	    /*Dashboard scenario feeds */
		                                    JSONObject scenarios = IFeeds.getJSONObject("scenarios");
											String actionTypeID = scenarios.getString("actionTypeID");
											String ID = scenarios.getString("ID");
											String name = scenarios.getString("name");
											String details = scenarios.getString("details");
											String detailURL = scenarios.getString("detailURL");
											String lastScenarioID = scenarios.getString("lastScenarioID");
											String tranDateTime = scenarios.getString("tranDateTime");
											String expireDate = scenarios.getString("expireDate");
											String localCompanyName = scenarios.getString("localCompanyName");
											String companyName = scenarios.getString("companyName");
											String latitude = scenarios.getString("latitude");
											String longitude = scenarios.getString("longitude");
											String companyLikes = scenarios.getString("companyLikes");
											String scenarioLikes = scenarios.getString("scenarioLikes");
											String uType = scenarios.getString("uType");
											String buttonText = scenarios.getString("buttonText");
											String reviewTypeID = scenarios.getString("reviewTypeID");
											String processTypeID = scenarios.getString("processTypeID");
											String labelURL = scenarios.getString("labelURL");
											String RGBColor = scenarios.getString("RGBColor");
											String labelTextColor = scenarios.getString("labelTextColor");
											String cImageURL = scenarios.getString("cImageURL");
											/* Add list */
		                                    newFeedList.add(dashListData(ID, name, details, cImageURL, labelURL, companyName, companyLikes, scenarioLikes, buttonText, reviewTypeID, Integer.toString(themeTypeID), Integer.toString(feedTypeID), processTypeID, RGBColor, labelTextColor, feedDate, Integer.toString(feedID), Integer.toString(feedTypeID), actionTypeID, "", "", "0", "0", "0", "0,0", "", "", "", Integer.toString(actionID), Integer.toString(modelActionTypeID), Integer.toString(fabuID), Integer.toString(userActionTypeID), languageFieldsJson));
						    			}
						    		}
								}
                            }
		                    // A poll's rows go to the banner buffer on the UI thread; other
		                    // actions append them to the end of the list.
		                    if (actionTypeIDA == 4) {
			                    if (newFeedList.size() > 0) {
		                            runOnUiThread(new Runnable() {
			                            public void run() {
			                                /* New feed check */
			                            	Integer removedFeedSize = 0;
			                                // Rows already shown that come back in this poll are
			                                // removed from the list, so an updated feed appears
			                                // only once after the banner is tapped.
			                                for (int i = 0; i < newFeedList.size(); i++) {
			                                	Integer feedIDC = Integer.valueOf(newFeedList.get(i).get("feedID"));
			                                	Integer userActionTypeIDC = Integer.valueOf(newFeedList.get(i).get("userActionTypeID"));
			                                	Integer actionIDC = Integer.valueOf(newFeedList.get(i).get("actionID"));
			                                	if (removeFeedInListByFeedID(feedIDC, userActionTypeIDC, actionIDC)) {
			                                		removedFeedSize = removedFeedSize + 1;
				                                }
			                                }
		                                	// New poll rows go ahead of older buffered rows,
		                                	// keeping the buffer newest first.
		                                	if (arrayListNewFeeds.size() > 0) {
				                                ArrayList<Map<String, String>> currentNewFeedList = new ArrayList<Map<String, String>>();
				                                currentNewFeedList.addAll(arrayListNewFeeds);
	                                            arrayListNewFeeds.clear();
				                                for (int i = 0; i < newFeedList.size(); i++) {
				                                    arrayListNewFeeds.add(newFeedList.get(i));
				                                }
		                                        arrayListNewFeeds.addAll(currentNewFeedList);
		                                    } else {
		                                        arrayListNewFeeds.addAll(newFeedList);
		                                    }
		                                    /* Show new feed if need */
                                            Integer newFeedsBadgeSize = arrayListNewFeeds.size() - removedFeedSize;
		                                    // The badge counts buffered rows minus rows removed
		                                    // from the list; e.g. 2 buffered, 3 new of which 1 was
		                                    // shown gives 5 - 1 = 4.
		                                    showNewFeedsAlert(newFeedsBadgeSize);
									    }
			                        });
			                        // Set so onPostExecute notifies the adapter of the rows
			                        // removed above.
			                        reloadScreenStatus = true;
								}
	                        }else{
	                        	/* Add new feed to list */
	                            if (newFeedList.size() > 0) {
		                            // Appended from this background thread; the adapter is
		                            // notified in onPostExecute.
		                            dashListArray.addAll(newFeedList);
		                            reloadScreenStatus = true;
								}
	                        }
	                        /* Set new feed call status */
	                        feedLoadNext = true;
	                        // An empty page stops scroll loading until a reset; polls never stop
	                        // it, since an empty poll only means nothing new.
	                        if ((feeds.length() <= 0) && (actionTypeIDA != 4)) {
	                        	feedLoadNext = false;
	                        }
						}
					} catch (JSONException e) {
						// On a parse error the collected rows are dropped, while the cursors set
						// earlier keep their new values.
						Log.v("JSONException L1", e.getMessage().toString());
					}
				}
			}
			// The result is always "Ok"; onPostExecute does not check it.
			return "Ok";
        }
 
        /**
         * Runs for every task that was not cancelled, whether or not the request succeeded.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
			if (showProgress) {
				progressDialogDismiss();
			}
			// Redraws the list only when rows were added or removed.
			if (reloadScreenStatus) {
				selectListAdapter.notifyDataSetChanged();
			}
		    swipeRefreshLayout.setRefreshing(false);
			// Clearing the flag lets the next scroll near the end start another page load.
			feedLoadNextWait = false;
        }
    }

    /* Get SW tabs */
	class GetTranTabs extends AsyncTask<Object, Void, String> {
        /**
         * Fetches the filter tabs of a transaction, fills arrayListFilterMenu and stores a fresh
         * wizard entry for the filter screens.
         */
        Context context;
        Integer tranID;
        Integer stateID;
		/**
		 * Never read in the code shown.
		 */
		boolean faultStatus = false;
 
        GetTranTabs(Context context, Integer tranIDA, Integer stateIDA) {
                 this.context = context;
                 this.tranID = tranIDA;
                 this.stateID = stateIDA;
             }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
			progressDialogShow();
			// Menu rows are cleared before the request so a failed request leaves an empty menu
			// and not stale tabs.
			arrayListFilterMenu.clear();
        }
 
        /**
         * Builds a GetTranTabs envelope with the session values, the transaction and state IDs and
         * the same transaction fields as GetFeeds, and posts it to the JSON endpoint.
         */
        @Override
        protected String doInBackground(Object... params) {
			/* Soap call parameters */
			String serviceUrl = global.getServiceUrl();
			/* Get time */
			Calendar cal = Calendar.getInstance();
			java.util.Date currentLocalTime = cal.getTime();
			java.text.DateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
			date.setTimeZone(TimeZone.getDefault());
			String currentDateTime = date.format(currentLocalTime);
			/* Set get data here */
			String soapMethodName = "GetTranTabs";
			String soapNameSpace = "http://tempuri.org/";
			String soapAction = soapNameSpace + soapMethodName;
			String serviceUrlOp = serviceUrl + "?op=" + soapMethodName;
            String languageCode = global.getLanguageCode();
            String version = "1.1.21";
            String applicationId = global.getApplicationId();
            String userId = global.getLoginId();
			String token = global.getLoginToken();
            Integer companyId = global.getCompanyIdA();
            Integer iCompanyId = global.getCompanyIdB();
            String userTypeID = global.getUserTypeID();

            ArrayList<Map<String, String>> SWParam = global.getScenarioWizardParameter();
            String tranFields = "";
            for (int i = 0; i < SWParam.size(); i++) {
                tranFields = tranFields + "<ITranField>\n<ID>" + SWParam.get(i).get("ID") + "</ID>\n<fieldName>" + SWParam.get(i).get("fieldName") + "</fieldName>\n<tableID>" + SWParam.get(i).get("tableID") + "</tableID>\n</ITranField>";
            }
			String soapRequest = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n  <soap:Body>\n    <GetTranTabs xmlns=\"http://tempuri.org/\">\n       <request>\n        <publics>\n          <keys>\n            <keyIndex>1</keyIndex>\n            <keyStr>a</keyStr>\n            <IID>1</IID>\n          </keys>\n          <userID>" + userId + "</userID>\n          <token>" + token + "</token>\n          <version>" + version + "</version>\n          <langCode>" + languageCode + "</langCode>\n          <companyID>" + companyId + "</companyID>\n          <iCompanyID>" + iCompanyId + "</iCompanyID>\n          <userType>" + userTypeID + "</userType>\n          <tranDateTime>" + currentDateTime + "</tranDateTime>\n          <lVersion>0</lVersion>\n          <appID>" + applicationId + "</appID>\n        </publics>\n        <tranID>" + tranID + "</tranID>\n        <stateID>" + stateID + "</stateID>\n        <oDefault>0</oDefault>\n        <tranFields>" + tranFields + "</tranFields>\n      </request>\n    </GetTranTabs>\n  </soap:Body>\n</soap:Envelope>";
			String serviceUrlJson = serviceUrl.replace(".asmx", "Json.asmx");
			Soap soap = new Soap();
			// The reply is logged and parsed directly; a reply that does not parse lands in the
			// JSONException handler and leaves the menu empty.
			String responseJson = soap.GetSoap(serviceUrlJson, soapAction, soapRequest);
            Log.v("Res", responseJson);
            /* Process JSON result */
			try{
				JSONObject responseJsonArray = new JSONObject(responseJson);
				JSONObject returnCode = responseJsonArray.getJSONObject("returnCode");
				Integer messageID = returnCode.getInt("messageID");
				final String message = returnCode.getString("message");
				// Each tab adds one menu row and one entry with an empty tabData array for the
				// wizard data stored below.
				if (messageID.equals(0)) {
					JSONArray tabs = responseJsonArray.getJSONArray("tabs");
					JSONArray tabList = new JSONArray();
					for (int i = 0; i < tabs.length(); i++) {
				    	JSONObject _tabs = tabs.getJSONObject(i);
				    	HashMap<String, String> tabRow = new HashMap<String, String>();
						tabRow.put("tabID", _tabs.getString("tabID"));
						tabRow.put("tabName", _tabs.getString("tabName"));
						tabRow.put("imageURL", _tabs.getString("imageURL"));
						tabRow.put("imageURLX2", _tabs.getString("imageURLX2"));
						tabRow.put("imageURLX3", _tabs.getString("imageURLX3"));
						tabRow.put("detailTabCount", _tabs.getString("detailTabCount"));
						tabRow.put("inputTypeID", _tabs.getString("inputTypeID"));
						tabRow.put("sortID", _tabs.getString("sortID"));
				    	arrayListFilterMenu.add(tabRow);
				        /* Make return data */
				        JSONObject tabListAdd = new JSONObject();
						tabListAdd.put("tabID", _tabs.getString("tabID"));
						JSONArray tabData = new JSONArray();
						tabListAdd.put("tabData", tabData);
						tabList.put(tabListAdd);
			        }
				    
				    /*Filter data push*/
				    String swUUID = "sw_tranID_" + tranID;
				    // The old filter values and tabs are read before the put below replaces the
				    // entry, so they survive inside the new entry as filterData and fTabData.
				    JSONArray filterData = getFilterData(swUUID);
				    JSONArray fTabData = getTabData(swUUID);
				    JSONObject tabListA = new JSONObject();
				    tabListA.put("tabs", tabList);
				    tabListA.put("filterData", filterData);
				    tabListA.put("fTabData", fTabData);
				    
				    // Replaces the shared wizard entry for this transaction, which GetFeeds later
				    // reads when building its tab inputs.
				    global.getScenarioWizardData().put(swUUID, tabListA);
				}else{
					/* Show alert */
					runOnUiThread(new Runnable() {
						   // Error messages from the service are shown on the UI thread, since
						   // doInBackground runs on a worker thread.
						   public void run() {
								global.showAlertDialog(context, message, false);
						   }
					});
				}
			} catch (JSONException e) {
				Log.v("JSONException LV1", e.getMessage().toString());
			}
            return "Ok";
        }
 
        @Override
        protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressDialogDismiss();
			buttonFilterMenu.setEnabled(true);
			// The menu is always shown once the task ends, with whatever rows were filled, and the
			// button is enabled again.
			filterMenuShow();
        }
    }

	/* Periodic feed refresh timer */
    private class MyTimers extends Handler {
	    /**
	     * Message code for the feed poll; any other code removes the pending polls.
	     */
	    public static final int TIMER_1 = 0;

		@Override  
	    public void handleMessage(Message msg) {  
	        switch(msg.what){
		        // Each tick starts a silent poll with the current search text and schedules the
		        // next one 60000 ms later, so polling repeats every minute.
		        case TIMER_1:
					new GetFeeds(MainMenu.this, 4, false, 131, editTextSearchProduct.getText().toString()).execute();
		        	sendEmptyMessageDelayed(TIMER_1, 1 * 60000);// the timer waits 1 min repeats
		        	break;
	            default:
		            removeMessages(TIMER_1);
	            	break;  
	        }
	    }  
	}

	/**
	 * Back is handled by the hosting tab activity.
	 */
	@Override
	public void onBackPressed() {
		getParent().onBackPressed();
	}

	private void progressDialogShow() {
	}

	private void progressDialogDismiss() {
	}

	/**
	 * Hides the soft keyboard for the focused view after a search; with no focused view nothing
	 * happens, and any exception is swallowed.
	 */
	private void closeKeyboard() {
		try {
			// this will give us the view
			// which is currently focus
			// in this layout
			View view = this.getCurrentFocus();

			// if nothing is currently
			// focus then this will protect
			// the app from crash
			if (view != null) {

				// now assign the system
				// service to InputMethodManager
				InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Marks a feed as already prompted, so getRateOnStore returns true for it until the activity
	 * is recreated.
	 */
	private void setRateOnStore(String feedParam) {
		rateOnStoreList.put(feedParam, "YES");
	}

	/**
	 * True when setRateOnStore has marked the feed in this activity instance; a feed never marked
	 * gives false.
	 */
	private Boolean getRateOnStore(String feedParam) {
		Boolean ret = false;
		if (rateOnStoreList.get(feedParam) != null) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Packs one row into a map under fixed keys that the adapter and other methods read; callers
	 * pass all 33 values by position, so the argument order must match this signature exactly.
	 */
	private HashMap<String, String> dashListData(String ID, String name, String details, String imageUrl, String feedImageJson, String companyName, String companyLikes, String totalLike, String buttonText, String reviewTypeID, String themeTypeID, String feedTypeID, String processTypeID, String RGBColor, String labelTextColor, String feedDate, String feedID, String feedTypeIDRow, String actionTypeID, String totalComment, String totalCommentSize, String feedEditStatus, String userID, String attributeList, String coordinates, String videoThumbnail, String rateDataJson, String feedProductsJson, String actionID, String modelActionTypeID, String fabuID, String userActionTypeID, String languageFields) {
		HashMap<String, String> item = new HashMap<>();
		item.put("ID", ID);
		item.put("name", name);
		item.put("details", details);
		item.put("imageUrl", imageUrl);
		item.put("feedImageJson", feedImageJson);
		item.put("companyName", companyName);
		item.put("companyLikes", companyLikes);
		item.put("totalLike", totalLike);
		item.put("buttonText", buttonText);
		item.put("reviewTypeID", reviewTypeID);
		item.put("themeTypeID", themeTypeID);
		item.put("feedTypeID", feedTypeID);
		item.put("processTypeID", processTypeID);
		item.put("RGBColor", RGBColor);
		item.put("labelTextColor", labelTextColor);
		item.put("feedDate", feedDate);
		item.put("feedID", feedID);
		// The "feedTypeID" key is written twice, so the value that remains is feedTypeIDRow; every
		// caller passes the same value for both.
		item.put("feedTypeID", feedTypeIDRow);
		item.put("actionTypeID", actionTypeID);
		item.put("totalComment", totalComment);
		item.put("totalCommentSize", totalCommentSize);
		item.put("feedEditStatus", feedEditStatus);
		item.put("userID", userID);
		item.put("attributeList", attributeList);
		item.put("coordinates", coordinates);
		item.put("videoThumbnail", videoThumbnail);
		item.put("rateDataJson", rateDataJson);
		item.put("feedProductsJson", feedProductsJson);
		item.put("actionID", actionID);
		item.put("modelActionTypeID", modelActionTypeID);
		item.put("fabuID", fabuID);
		item.put("userActionTypeID", userActionTypeID);
		item.put("languageFields", languageFields);
		return item;
	}
}

/*
 * Robolectric tests of the tab shell with its drawer company search and of the feed wall, run
 * against a stub server started before and stopped after each test. Expected wall content is
 * computed from the server's state with Feed.wall and compared by feed id to the wall's
 * dashListArray. Rows are obtained through the adapter or by scrolling them on screen, and their
 * buttons are clicked to like, rate, share or delete. backgroundDone flushes AsyncTasks so paging
 * and search results land before they are checked.
 */
package com.zenlavik.tedxand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import stubserver.Feed;
import stubserver.StubServer;

/** The tab shell with its drawer company search and the feed wall. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {

    /**
     * Reassigned before every test and stopped after it; tests seed rows into its state() and look
     * up what the app stored.
     */
    private StubServer server;

    @Before
    public void startServer() {
        server = AppHost.startServer();
        AppHost.chosenCountry();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void tabShellBuildsTheCompanyTabsAndSearchesCompaniesInTheDrawer() {
        MainMenuTab tabs = login("test@demo.example");
        // The demo company's tabs appear in this tag order; after switching to company 2 the
        // expected order becomes "27,3,5".
        assertEquals("1,2,3,4,27,40,5", tags(tabs));
        assertTrue(AppHost.currentTab() instanceof MainMenu);
        // The parameter arrives asynchronously after login, so it is polled.
        assertTrue(AppHost.until(() -> "1".equals(AppHost.global().getParameter("basketListIconVer"))));

        // Clicking customNavButtonBack is what fills listViewSearchResult with the company list
        // here.
        tabs.findViewById(R.id.customNavButtonBack).performClick();
        ListView results = (ListView) tabs.findViewById(R.id.listViewSearchResult);
        assertTrue(AppHost.until(() -> names(results).contains("Zenlavik Demo")));
        // Lets the listing's tasks finish before the keyword changes, so a late result cannot
        // replace the filtered list checked next.
        backgroundDone();
        ((EditText) tabs.findViewById(R.id.editTextSearchKeyword)).setText("zzz");
        // A keyword with no match yields a single placeholder row named "No result."; clicking it
        // leaves the company id at 1.
        assertTrue(AppHost.until(() -> names(results).equals(List.of("No result."))));
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        assertEquals(1, (int) AppHost.global().getCompanyIdA());
        ((EditText) tabs.findViewById(R.id.editTextSearchKeyword)).setText("roll");
        assertTrue(AppHost.until(() -> names(results).equals(List.of("RollHouse Cafe"))));

        // The only match for "roll" is RollHouse Cafe; choosing it sets company id 2 and its name,
        // and the tabs are rebuilt.
        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        assertEquals(2, (int) AppHost.global().getCompanyIdA());
        assertEquals("RollHouse Cafe", AppHost.global().getCompanyNameSelected());
        assertTrue(AppHost.until(() -> tags(tabs).equals("27,3,5")));
    }

    @Test
    public void wallShowsTheFirstPageSearchesAndPagesUntilTheEnd() {
        login("test@demo.example");
        MainMenu wall = AppHost.currentTab();
        // Expected order for company "1" with no keyword; the first page is its first 12 entries.
        List<Map<String, String>> all = Feed.wall(server.state(), "1", "");
        assertTrue(AppHost.until(() -> wall.dashListArray.size() == 12));
        assertEquals(ids(all.subList(0, 12)), ids(wall.dashListArray));

        ((EditText) wall.findViewById(R.id.editTextSearchProduct)).setText("concert");
        wall.findViewById(R.id.imageButtonSearchProduct).performClick();
        // Two posts match "concert", and the wall must show exactly those, in that order.
        List<Map<String, String>> found = Feed.wall(server.state(), "1", "concert");
        assertEquals(2, found.size());
        assertTrue(AppHost.until(() -> ids(wall.dashListArray).equals(ids(found))));
        assertTrue(wall.dashListArray.get(0).get("details").contains("concert"));

        // Clearing the search empties the field, so the paging goes on without the word.
        wall.findViewById(R.id.buttonClearSearch).performClick();
        assertEquals("", ((EditText) wall.findViewById(R.id.editTextSearchProduct)).getText().toString());
        // After clearing, the wall falls back to a 12-post first page.
        assertTrue(AppHost.until(() -> wall.dashListArray.size() == 12));

        // Scrolling near the end loads the next page; an empty page stops the paging.
        ListView list = (ListView) wall.findViewById(R.id.listViewDashboard);
        // Each round scrolls to the last row, lets the scroll events run, then waits for the page
        // task; three rounds reach the end.
        for (int page = 0; page < 3; page++) {
            list.setSelection(list.getCount() - 1);
            AppHost.pass(100);
            backgroundDone();
        }
        assertEquals(ids(all), ids(wall.dashListArray));
        // After the empty page, feedLoadNext must be false so no further page is requested.
        assertFalse(wall.feedLoadNext);

        // Scrolling through the whole wall, down and back up, every post on screen shows its own
        // author, also in a row the list reused from the quick-actions menu.
        int rows = list.getCount();
        // Steps 0..rows-1 move down and the rest move back up: with 30 rows, step 30 selects 29
        // and step 59 selects 0.
        for (int step = 0; step < 2 * rows; step++) {
            list.setSelection(step < rows ? step : 2 * rows - 1 - step);
            AppHost.pass(50);
            for (int c = 0; c < list.getChildCount(); c++) {
                // Child c on screen shows position getFirstVisiblePosition() + c of the data list.
                Map<String, String> feed = wall.dashListArray.get(list.getFirstVisiblePosition() + c);
                if ("2".equals(feed.get("feedTypeID"))) {
                    TextView author = list.getChildAt(c).findViewById(R.id.linearLayoutFeed).findViewById(R.id.text1);
                    assertEquals("author of post " + feed.get("feedID"), feed.get("name"), author.getText().toString());
                }
            }
        }
    }

    @Test
    public void likeRateShareAndDeleteOwnPost() {
        // Post 12 gets two pictures, so it shows the two-picture grid and not the one-picture tile.
        for (String image : new String[] {"event_1.jpg", "salad.jpg"}) {
            // Two images for post 12 select its two-picture grid; theme 2 with an .mp4 file makes
            // post 18 a video card.
            server.state().insert("feedImages", "feedID", "12", "imageURL", image, "thumbImageURL", image, "width", "800", "height", "600");
        }
        // A promotion card of theme 2 whose file is a video shows the video frame and not its picture.
        server.state().insert("feeds", "feedID", "18", "feedTypeID", "1", "actionID", "0", "themeTypeID", "2", "userID", "3", "companyID", "1",
                "text", "Watch the summer concert.", "feedDate", "2024-04-18T09:00:00", "attributes", "", "headerText", "Summer concert");
        server.state().insert("feedImages", "feedID", "18", "imageURL", "concert.mp4", "thumbImageURL", "event_1.jpg", "width", "800", "height", "600");
        login("test@demo.example");
        MainMenu wall = AppHost.currentTab();
        assertTrue(AppHost.until(() -> wall.dashListArray.size() == 12));

        // Built by the adapter off screen; clicks on it still reach the bound listeners, and
        // lLayout1 is the like button.
        View votePost = row(wall, "15");
        votePost.findViewById(R.id.lLayout1).performClick();
        assertTrue(AppHost.until(() -> server.state().find("feedLikes", "feedID", "15", "userID", "2") != null));
        // After the server stores the like, the row's text5 count shows "1".
        assertEquals("1", ((TextView) votePost.findViewById(R.id.text5)).getText().toString());

        SeekBar rate = (SeekBar) votePost.findViewById(R.id.seekBarRate);
        // setProgress alone does not call onStopTrackingTouch, so the shadow's listener is called
        // to submit the rating.
        rate.setProgress(5);
        shadowOf(rate).getOnSeekBarChangeListener().onStopTrackingTouch(rate);
        // The seek bar is re-enabled once the rating is answered; then the server holds rate 5 and
        // the row shows count 2, total 5.
        assertTrue(AppHost.until(() -> rate.isEnabled()));
        assertEquals("5", server.state().find("feedRates", "feedID", "15", "userID", "2").get("rate"));
        assertEquals("2", ((TextView) votePost.findViewById(R.id.textViewRateCount)).getText().toString());
        assertEquals("5", ((TextView) votePost.findViewById(R.id.textViewRateTotal)).getText().toString());

        // Sharing sends the post's text; a picture goes with it only from a one-picture tile on screen.
        assertNull(shared(wall, "18", R.id.lLayout_1_2_3).getParcelableExtra(Intent.EXTRA_STREAM));
        Intent twoPictures = shared(wall, "12", R.id.lLayout3);
        assertEquals("Share this post with your friends and win a gift card.", twoPictures.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(twoPictures.getParcelableExtra(Intent.EXTRA_STREAM));

        // Only the author's menu offers Delete; the post goes from the list and from the server.
        row(wall, "13").findViewById(R.id.image3).performClick();
        // On post 13 the Delete item is hidden; on post 14, the user's own, it is visible.
        assertFalse(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.item_delete).isVisible());
        row(wall, "14").findViewById(R.id.image3).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(menu.getMenu().findItem(R.id.item_delete).isVisible());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.item_delete));
        // Confirming the dialog sends the delete; the post must leave the server and the list,
        // then a toast confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.until(() -> server.state().find("feeds", "feedID", "14") == null));
        assertFalse(ids(wall.dashListArray).contains("14"));
        assertTrue(AppHost.until(() -> "The post has been deleted.".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void guestIsSentToTheLoginInsteadOfLikingOrOpeningTheBasket() {
        // A guest still sees the 12-post wall; liking and the basket button each start
        // LoginActivity2.
        MainMenuTab tabs = login(null);
        MainMenu wall = AppHost.currentTab();
        assertTrue(AppHost.until(() -> wall.dashListArray.size() == 12));

        row(wall, "15").findViewById(R.id.lLayout1).performClick();
        assertEquals(LoginActivity2.class.getName(), nextStarted());
        tabs.findViewById(R.id.customNavButtonBasket).performClick();
        assertEquals(LoginActivity2.class.getName(), nextStarted());
        // Gives any request the like might have sent time to arrive before checking that no like
        // row for userID "1" exists.
        AppHost.pass(300);
        assertNull(server.state().find("feedLikes", "feedID", "15", "userID", "1"));
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the app, logs in on LoginActivity's form (null = as guest) and waits for the tab shell. */
    private MainMenuTab login(String email) {
        return AppHost.login(email);
    }

    /**
     * Joins the tab widget children's tags with commas; String.valueOf turns a missing tag into
     * "null".
     */
    private static String tags(MainMenuTab tabs) {
        TabWidget widget = tabs.getTabHost().getTabWidget();
        List<String> tags = new ArrayList<>();
        for (int i = 0; i < widget.getChildCount(); i++) {
            tags.add(String.valueOf(widget.getChildAt(i).getTag()));
        }
        return String.join(",", tags);
    }

    /**
     * Reads the "name" of every adapter item, including the "No result." placeholder row.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(String.valueOf(((Map<?, ?>) list.getAdapter().getItem(i)).get("name")));
        }
        return names;
    }

    /**
     * Keeps list order so whole pages can be compared as id lists.
     */
    private static List<String> ids(List<Map<String, String>> feeds) {
        List<String> ids = new ArrayList<>();
        for (Map<String, String> f : feeds) {
            ids.add(f.get("feedID"));
        }
        return ids;
    }

    /** The wall's row of a feed, as its adapter binds it. */
    private static View row(MainMenu wall, String feedID) {
        ListView list = (ListView) wall.findViewById(R.id.listViewDashboard);
        int position = ids(wall.dashListArray).indexOf(feedID);
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the Share button on the feed's row on screen and gives the intent that the chooser offers. */
    private static Intent shared(MainMenu wall, String feedID, int shareButton) {
        ListView list = (ListView) wall.findViewById(R.id.listViewDashboard);
        int position = ids(wall.dashListArray).indexOf(feedID);
        list.setSelection(position);
        AppHost.pass(50);
        list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(shareButton).performClick();
        // The started activity is the chooser; the share intent itself is its EXTRA_INTENT.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Waits for the AsyncTasks started so far (they run one after another) and their results. */
    private static void backgroundDone() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(AppHost.until(() -> done.getCount() == 0));
        AppHost.pass(0);
    }

    /**
     * Gives null when no activity was started since the last read.
     */
    private static String nextStarted() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }
}

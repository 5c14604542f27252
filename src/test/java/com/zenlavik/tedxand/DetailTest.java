/*
 * Robolectric tests that drive the feed detail, the share-into-app screen, the more tab's hints,
 * about and contact screens, the notification list and GCM push handling against a stub server. A
 * stub server is started before each test and stopped after it. Each test logs in or launches
 * through AppHost, starts activities, then polls with AppHost.until for asynchronous results and
 * checks both the views and the server's state. Broadcasts are observed through capture, whose
 * receiver must be registered before the action that sends them, or the intent is missed.
 */
package com.zenlavik.tedxand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.zenlavik.scenariowizard.ScenarioWizardSave;
import com.zenlavik.tedxand.FeedDetail.FeedDetail;
import com.zenlavik.tedxand.FeedDetail.FeedDetailImage;
import com.zenlavik.tedxand.FeedDetail.FeedDetailLikes;
import com.zenlavik.tedxand.Notification.GcmIntentService;
import com.zenlavik.tedxand.Notifications.Notifications;
import com.zenlavik.tedxand.Share.Share;
import com.zenlavik.tedxand.ViewPager.ViewPagerEx;
import com.zenlavik.tedxand.mainMenuTab.MainMenuAbout;
import com.zenlavik.tedxand.mainMenuTab.MainMenuContact;
import com.zenlavik.tedxand.mainMenuTab.MainMenuHints;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** Feed detail, sharing into the app, hints/about/contact, notifications and push messages. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {

    /**
     * Reassigned in startServer before every test and stopped in stopServer; tests read and change
     * its state() directly to seed rows and check what the app sent.
     */
    private StubServer server;
    /**
     * Robolectric's application, used for shared preferences, the package manager, broadcasts,
     * started services and the notification manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test: the server is started first, then AppHost.chosenCountry is called,
     * so both are in place before any login.
     */
    @Before
    public void startServer() {
        server = AppHost.startServer();
        AppHost.chosenCountry();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void feedDetailShowsThePostItsCommentsAndLikes() {
        // The returned tab activity serves only as the Context for the explicit intents below.
        Activity tab = login("test@demo.example");
        FeedDetail detail = AppHost.start(new Intent(tab, FeedDetail.class).putExtra("feedID", 501).putExtra("feedTypeID", 2));
        ListView comments = (ListView) detail.findViewById(R.id.listViewComments);
        // Comments load asynchronously, so the count is polled rather than read at once; the
        // seeded post 501 has two comments.
        assertTrue(AppHost.until(() -> comments.getAdapter().getCount() == 2));
        assertEquals("Admin User", text(detail, R.id.textViewName));
        assertEquals("1", text(detail, R.id.textViewLike));
        assertEquals("2 comments", text(detail, R.id.textViewComment));
        // text() casts to TextView, so this id must resolve to a TextView even though its name
        // suggests a layout.
        assertEquals("Comment", text(detail, R.id.linearLayoutCommentText));
        GoogleMap map = ((MapFragment) detail.getFragmentManager().findFragmentById(R.id.fragmentMapViewFeedDetail)).getMap();
        // The map's first marker is checked against the post's latitude with a tolerance of 1e-6.
        assertEquals(41.0082, map.getMarkers().get(0).getPosition().latitude, 1e-6);

        detail.findViewById(R.id.textViewLike).performClick();
        // Tapping the like count starts FeedDetailLikes; AppHost.run hands back the started
        // activity, hence the cast.
        FeedDetailLikes likes = (FeedDetailLikes) AppHost.run();
        ListView likeList = (ListView) likes.findViewById(R.id.listViewLikes);
        assertTrue(AppHost.until(() -> likeList.getAdapter().getCount() == 1));
        // Adapter items are maps, and the liker's name is read from the "userName" key.
        assertEquals("Admin User", ((Map<?, ?>) likeList.getAdapter().getItem(0)).get("userName"));
        // Finishing and running the looper returns to the detail screen before its next view is
        // clicked.
        likes.finish();
        AppHost.run();

        ((LinearLayout) detail.findViewById(R.id.linearLayoutImages)).getChildAt(0).performClick();
        // The first child of linearLayoutImages opens the image viewer for the post's pictures.
        FeedDetailImage image = (FeedDetailImage) AppHost.run();
        ViewPagerEx pages = (ViewPagerEx) image.findViewById(R.id.scrollViewImages);
        // The pager's adapter is null until the images load, so it is null-checked before its
        // count is read.
        assertTrue(AppHost.until(() -> pages.getAdapter() != null && pages.getAdapter().getCount() == 1));
        image.finish();
        AppHost.run();

        // Deleting is offered on the user's own comment; the server removes it.
        comments.performItemClick(comments.getAdapter().getView(1, null, comments), 1, 1);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The shadow's stored listener is called directly with the Delete item, standing in for a
        // tap on the menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.item_delete));
        Button delete = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Delete", delete.getText().toString());
        delete.performClick();
        // The server's feedComments table is polled until comment 2 is gone; only then is the
        // adapter expected to hold one row.
        assertTrue(AppHost.until(() -> server.state().find("feedComments", "commentID", "2") == null));
        assertEquals(1, comments.getAdapter().getCount());

        // A new comment is saved through the wizard (tran 116).
        ((EditText) detail.findViewById(R.id.editTextNewComment)).setText("See you there");
        detail.findViewById(R.id.buttonNewCommentSend).performClick();
        // Sending does not post the comment; it starts the wizard for a result, and the typed text
        // is expected in the global wizard data.
        ShadowActivity.IntentForResult save = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(116, save.intent.getIntExtra("tranID", 0));
        assertTrue(AppHost.global().getScenarioWizardData().toString().contains("See you there"));
    }

    @Test
    public void shareTextFromAnotherAppOpensTheWizardSave() {
        login("test@demo.example");
        // sendText also asserts that the manifest routes ACTION_SEND of plain text to Share.
        Intent send = sendText("Look at this");
        Share share = AppHost.start(send);
        assertEquals("Look at this", text(share, R.id.editTextShare));
        share.findViewById(R.id.buttonShare).performClick();
        // The share button starts ScenarioWizardSave for a result with tranID 115 instead of
        // calling the server.
        ShadowActivity.IntentForResult save = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(ScenarioWizardSave.class.getName(), save.intent.getComponent().getClassName());
        assertEquals(115, save.intent.getIntExtra("tranID", 0));
        assertTrue(AppHost.global().getScenarioWizardData().toString().contains("Look at this"));
    }

    @Test
    public void hintsAboutAndContactOfTheMoreTab() {
        Activity tab = login("test@demo.example");
        MainMenuHints hints = AppHost.start(new Intent(tab, MainMenuHints.class));
        ViewPager pager = (ViewPager) hints.findViewById(R.id.view_pager);
        // The hints pager gets its adapter only after loading, so null is polled away first; two
        // pages are expected.
        assertTrue(AppHost.until(() -> pager.getAdapter() != null));
        assertEquals(2, pager.getAdapter().getCount());

        MainMenuAbout about = AppHost.start(new Intent(tab, MainMenuAbout.class));
        // The address arrives asynchronously, so its text is polled until it matches.
        assertTrue(AppHost.until(() -> text(about, R.id.textViewAddress).equals("1 Demo Street, Istanbul")));
        assertEquals("Zenlavik Demo", text(about, R.id.textViewCompanyDetail));
        GoogleMap map = ((MapFragment) about.getFragmentManager().findFragmentById(R.id.mapFragmentAbout)).getMap();
        // The about map's first marker carries the company name as its title.
        assertEquals("Zenlavik Demo", map.getMarkers().get(0).getTitle());

        MainMenuContact contact = AppHost.start(new Intent(tab, MainMenuContact.class));
        // The phone field is already filled when the contact screen opens.
        assertEquals("05551234567", text(contact, R.id.editTextPhoneNumber));
        ((EditText) contact.findViewById(R.id.editTextMessage)).setText("Please call me");
        contact.findViewById(R.id.buttonSendMessage).performClick();
        // The message field is emptied once sending is done; the request is then looked up in the
        // server's contactRequests for userID 2.
        assertTrue(AppHost.until(() -> text(contact, R.id.editTextMessage).isEmpty()));
        assertEquals("Please call me", server.state().find("contactRequests", "userID", "2").get("message"));
    }

    @Test
    public void notificationsRefreshOnTopAndOpenWhatTheyAreAbout() throws Exception {
        Activity tab = login("test@demo.example");
        Notifications list = AppHost.start(new Intent(tab, Notifications.class));
        ListView rows = (ListView) list.findViewById(R.id.listViewNotificationList);
        // The seeded user starts with three notifications.
        assertTrue(AppHost.until(() -> rows.getAdapter().getCount() == 3));

        // A notification that arrives later comes on top with pull-to-refresh.
        synchronized (server.state()) {
            // Holding the state object's monitor keeps this insert from interleaving with other
            // code synchronized on the same object.
            server.state().insert("notifications", "actnID", "4", "userID", "2", "senderName", "Test Friend", "imageURL", "avatar",
                    "message", "Test Friend replied to you.", "actionTypeName", "sendFeedCommentNotification", "actionID", "501",
                    "nDate", "2024-05-04T09:00:00", "jsonPrm", "");
        }
        // SwipeRefreshLayout exposes no getter for its listener, so the private mListener field is
        // read by reflection to fire onRefresh directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(list.findViewById(R.id.swipeRefresh))).onRefresh();
        // After the refresh the count rises from 3 to 4, and the late notification must be at
        // position 0.
        assertTrue(AppHost.until(() -> rows.getAdapter().getCount() == 4));
        assertEquals("Test Friend", row(rows, 0).get("senderName"));

        // Row 0 has actionTypeName sendFeedCommentNotification with actionID 501, and opens
        // FeedDetail with feedID 501.
        rows.performItemClick(null, 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals(FeedDetail.class.getName(), open.getComponent().getClassName());
        assertEquals(501, open.getIntExtra("feedID", 0));

        // Registered before the click so the openPaymentConfirmation broadcast fired by row 1 is
        // caught; its "ID" extra is expected to be "77".
        List<Intent> payments = capture("openPaymentConfirmation");
        rows.performItemClick(null, 1, 1);
        assertTrue(AppHost.until(() -> payments.size() == 1));
        assertEquals("77", payments.get(0).getStringExtra("ID"));
        // the tab screen opens the wizard of the notification's tranID
        Intent approval = shadowOf(tab).getNextStartedActivity();
        // The tab activity reacts by starting the wizard with tranID 440; starting it as a
        // TabActivity then shows one tab.
        assertEquals(440, approval.getIntExtra("tranID", 0));
        TabActivity wizard = AppHost.start(approval);
        assertTrue(AppHost.until(() -> wizard.getTabHost().getTabWidget().getTabCount() == 1));
    }

    @Test
    public void aPushMessageRaisesTheNotificationAndTheBadge() {
        // Launches the app without a login; the push path needs no signed-in user here.
        AppHost.launch();
        // Both receivers are registered before push so neither broadcast is missed.
        List<Intent> badges = capture("NotificationBadgeUpdate");
        List<Intent> labels = capture("showNotificationLabel");
        push(new Intent().putExtra("notification_message", "Your order is on its way").putExtra("action_type_id", "5")
                .putExtra("action_type_name", "ShowNotificationLabel").putExtra("id", "42").putExtra("json_prm", "{\"badge\":3}"));
        assertTrue(AppHost.until(() -> badges.size() == 1 && labels.size() == 1));
        // The badge is taken from json_prm {"badge":3}: the broadcast carries "3" and the
        // "appBadge" preferences store "3".
        assertEquals("3", badges.get(0).getStringExtra("badge"));
        assertEquals("3", app.getSharedPreferences("appBadge", 0).getString("badge", ""));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Your order is on its way", shadowOf(shown).getContentText());
        // The notification's PendingIntent wraps an intent to LoginActivity whose getIdExtra
        // carries the push's id, "42".
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("42", open.getStringExtra("getIdExtra"));
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void aPlainPushWithAMalformedJsonPrmKeepsTheBadgeAtZero() {
        // A push with no action type and an unparsable json_prm "{badge:" must still produce both
        // broadcasts.
        AppHost.launch();
        List<Intent> badges = capture("NotificationBadgeUpdate");
        List<Intent> labels = capture("showNotificationLabel");
        push(new Intent().putExtra("notification_message", "Hello").putExtra("id", "43").putExtra("json_prm", "{badge:"));
        assertTrue(AppHost.until(() -> badges.size() == 1 && labels.size() == 1));
        // With json_prm unreadable the badge falls back to "0" in both the broadcast and the
        // stored preference, while the label still carries the message.
        assertEquals("0", badges.get(0).getStringExtra("badge"));
        assertEquals("0", app.getSharedPreferences("appBadge", 0).getString("badge", ""));
        assertEquals("Hello", labels.get(0).getStringExtra("message"));
    }

    @Test
    public void aGuestIsSentToLoginInsteadOfSharing() {
        // login(null) signs in as a guest; Share then starts LoginActivity2 for a result instead
        // of showing its form.
        login(null);
        Share share = AppHost.start(sendText("Look at this"));
        ShadowActivity.IntentForResult login = shadowOf(share).getNextStartedActivityForResult();
        assertEquals(LoginActivity2.class.getName(), login.intent.getComponent().getClassName());
    }

    @Test
    public void likingInTheDetailHandsTheNewCountToTheWall() {
        login("test@demo.example");
        MainMenu wall = AppHost.currentTab();
        // The wall's first page holds 12 posts; the loop below finds post 15's position by a
        // linear scan.
        assertTrue(AppHost.until(() -> wall.dashListArray.size() == 12));
        ListView list = (ListView) wall.findViewById(R.id.listViewDashboard);
        int position = 0;
        // The scan has no bound: if post 15 is missing, get runs past the end and throws.
        while (!wall.dashListArray.get(position).get("feedID").equals("15")) {
            position++;
        }
        list.getAdapter().getView(position, null, list).findViewById(R.id.text7).performClick(); // the post's counts
        FeedDetail detail = (FeedDetail) AppHost.run();
        assertTrue(AppHost.until(() -> text(detail, R.id.textViewName).equals("Admin User")));
        // The like count updates at once, which is why the next assertion does not poll.
        detail.findViewById(R.id.linearLayoutLike).performClick();
        assertEquals("1", text(detail, R.id.textViewLike));
        // Finishing the detail is what hands the new count back; afterwards the wall row's
        // totalLike must read "1".
        detail.finish();
        AppHost.run();
        assertEquals("1", wall.dashListArray.get(position).get("totalLike"));
    }

    @Test
    public void addToBasketInTheDetailSendsTheProductToTheBasket() {
        Activity tab = login("test@demo.example");
        // Both posts 501 and 17 must show one product row whose basket button raises the server
        // basket count by exactly one.
        for (int feedID : new int[]{501, 17}) { // 17: the wall's spring offer (product 21)
            FeedDetail detail = AppHost.start(new Intent(tab, FeedDetail.class).putExtra("feedID", feedID).putExtra("feedTypeID", 2));
            LinearLayout products = (LinearLayout) detail.findViewById(R.id.linearLayoutProducts);
            assertTrue(AppHost.until(() -> products.getChildCount() == 1));
            // A fresh receiver each iteration, so its list sees only this click's badge broadcast;
            // earlier receivers stay registered.
            List<Intent> badges = capture("NotificationBadgeUpdate");
            int before = AppHost.global().getServerBasketBadge(); // the user's basket rows
            products.getChildAt(0).findViewById(R.id.buttonAddBasket).performClick();
            assertTrue(AppHost.until(() -> badges.size() == 1));
            assertEquals(before + 1, AppHost.global().getServerBasketBadge());
        }
    }

    // ------------------------------------------------------------------ helpers

    /** Starts the app and logs in on LoginActivity (null: as a guest); gives the tab screen. */
    private Activity login(String email) {
        // Delegates to AppHost.login; the returned activity is the tab screen.
        return AppHost.login(email);
    }

    /** The ACTION_SEND of a text, sent to the activity the manifest offers for it. */
    private Intent sendText(String text) {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        // The package manager resolves the implicit intent through the manifest; the first target
        // must be Share.
        List<ResolveInfo> targets = app.getPackageManager().queryIntentActivities(send, 0);
        assertEquals(Share.class.getName(), targets.get(0).activityInfo.name);
        // The intent is made explicit with the resolved class so AppHost.start can launch it.
        return send.setClassName(app, targets.get(0).activityInfo.name);
    }

    /** Delivers a push message as Android does: the GCM broadcast, then the service the receiver starts. */
    private void push(Intent message) {
        // The c2dm RECEIVE action plus the package's category is what the manifest's receiver
        // matches; the main looper is idled so it runs.
        app.sendOrderedBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()), null);
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records started services, so the recorded intent is checked and
        // GcmIntentService is built and given it through startCommand by hand.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(GcmIntentService.class, service).create().startCommand(0, 1);
    }

    /**
     * Registers a receiver that is never unregistered; the returned list is live and grows as
     * matching local broadcasts arrive, so callers poll its size.
     */
    private List<Intent> capture(String action) {
        final List<Intent> got = new ArrayList<Intent>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter(action));
        return got;
    }

    /**
     * Casts the view to TextView, so an EditText id works too; a missing id fails here.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Adapter items are maps; the caller reads keys such as "senderName".
     */
    private static Map<?, ?> row(ListView list, int position) {
        return (Map<?, ?>) list.getAdapter().getItem(position);
    }
}

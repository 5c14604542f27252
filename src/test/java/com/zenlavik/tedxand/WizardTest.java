/*
 * Robolectric tests that drive the scenario wizard against a stub server, after the setup has
 * logged in through the real login screen. A wizard is opened by storing its state in Global under
 * a swUUID key and starting ScenarioWizardTabs; helpers then wait until that wizard owns the
 * current tab before acting on it. Loads and saves finish asynchronously, so every check polls
 * with AppHost.until, or with play, which also runs pending activities and results between polls.
 * Assertions read both the screen and the stub server's tables (wizRecords, feeds, wizUploads);
 * the server is started before each test and stopped after it.
 */
package com.zenlavik.tedxand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.zenlavik.scenariowizard.AdapterSection.DetailItem;
import com.zenlavik.scenariowizard.ScenarioWizardSave;
import com.zenlavik.scenariowizard.ScenarioWizardTab_1;
import com.zenlavik.scenariowizard.ScenarioWizardTab_37;
import com.zenlavik.scenariowizard.ScenarioWizardTab_Collection;
import com.zenlavik.scenariowizard.ScenarioWizardTab_list;
import com.zenlavik.scenariowizard.ScenarioWizardTabs;
import com.zenlavik.tedxand.FeedDetail.FeedDetail;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import stubserver.State;
import stubserver.StubServer;
import stubserver.Xml;

/** The scenario wizard: tabs, list tab, timer tab, collection tab, saving. */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {
    private StubServer server;
    private Global global;
    private Activity login;
    /**
     * The intent the app asked for after logging in; only savedPostShowsOnTheWall starts it, and
     * the other tests open wizards straight from the login activity.
     */
    private Intent tabShell;

    /** Starts the app and logs in on its login screen (the tab shell it then asks for is not played here). */
    @Before
    public void logIn() {
        server = AppHost.startServer();
        AppHost.chosenCountry();
        global = AppHost.global();
        login = AppHost.launch();
        ((EditText) login.findViewById(R.id.userName)).setText("test@demo.example");
        ((EditText) login.findViewById(R.id.userPass)).setText("123456");
        login.findViewById(R.id.buttonLogin).performClick();
        // getNextStartedActivity takes the intent off the queue, so the lambda keeps it in
        // tabShell on the poll where it first appears; a later call would give null.
        assertTrue(AppHost.until(() -> (tabShell = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Opens a wizard as its callers do: the state stored under its key, then ScenarioWizardTabs (String extras). */
    private TabActivity open(int tranID, String stateID, String editID) {
        // The same key is passed below as the swUUID extra, so the stored state and the intent
        // name one entry.
        global.addSwStateData("sw_tranID_" + tranID, stateID);
        // stateID and editID go in as Strings here, while a row opened from a list tab arrives
        // with an Integer editID (see listTabPagesAndOpensARow).
        login.startActivity(new Intent(login, ScenarioWizardTabs.class).putExtra("tranID", tranID)
                .putExtra("stateID", stateID).putExtra("editID", editID).putExtra("swUUID", "sw_tranID_" + tranID));
        return wizard();
    }

    /** Plays Android until the wizard on top shows its tabs. */
    private TabActivity wizard() {
        // Lets the start request reach the activity stack so that top() returns the new wizard.
        AppHost.run();
        TabActivity wizard = (TabActivity) AppHost.top();
        // Each poll moves the clock on 100 ms; currentTab throws IndexOutOfBoundsException while
        // the wizard has no tab yet, which counts as not ready rather than as a failure.
        assertTrue(AppHost.until(() -> {
            AppHost.pass(100);
            try {
                return AppHost.currentTab().getParent() == wizard;
            } catch (IndexOutOfBoundsException noTabYet) {
                return false;
            }
        }));
        // A final run lets the tab's own started work proceed before the caller acts on it.
        AppHost.run();
        return wizard;
    }

    /** The name on the tab indicator of tabID, null when the wizard has no such tab. */
    /** Plays Android (activities, results) until the condition holds: saving and reloading run in the background. */
    private static boolean play(java.util.function.BooleanSupplier condition) {
        // Unlike a bare AppHost.until, each poll first runs pending Android work, so finishes and
        // activity results started by a save take effect while waiting.
        return AppHost.until(() -> {
            AppHost.run();
            return condition.getAsBoolean();
        });
    }

    private static String tabName(TabActivity wizard, int tabID) {
        // Tabs are tagged "Tab " plus their ID, and the indicator's tabText holds the shown name;
        // tabName(timer, 9031) gives "Timer".
        TabHost.TabSpec spec = shadowOf(wizard.getTabHost()).getSpecByTag("Tab " + tabID);
        return spec == null ? null : ((TextView) shadowOf(spec).getIndicatorAsView().findViewById(R.id.tabText)).getText().toString();
    }

    /** Fills the wizard's form tab (ScenarioWizardTab_1): each input after its name, then saves. */
    private static void saveForm(String... nameValue) {
        ScenarioWizardTab_1 form = AppHost.currentTab();
        LinearLayout inputs = form.findViewById(R.id.linearLayoutTabInputs);
        assertTrue(AppHost.until(() -> inputs.getChildCount() > 0));
        // n steps over name/value pairs; the inner loop stops one child early so i + 1 is always a
        // valid index. A label that matches twice fills each following field, and a name with no
        // match is skipped without error.
        for (int n = 0; n < nameValue.length; n += 2) {
            for (int i = 0; i < inputs.getChildCount() - 1; i++) {
                View name = inputs.getChildAt(i);
                if (name instanceof TextView && ((TextView) name).getText().toString().equals(nameValue[n])) {
                    ((EditText) inputs.getChildAt(i + 1)).setText(nameValue[n + 1]);
                }
            }
        }
        form.findViewById(R.id.buttonScenarioAction).performClick();
        // The form's parent is the wizard, so its finishing marks the save as complete.
        assertTrue(play(() -> form.getParent().isFinishing()));
    }

    /** Opens the notes list and scrolls to its end: the first page holds 5 rows (the tab's max), the next page the rest. */
    private ScenarioWizardTab_list notes() {
        open(901, "1", "0");
        ScenarioWizardTab_list list = AppHost.currentTab();
        ListView listView = list.findViewById(R.id.listViewSegCat);
        // The first page is in once there are 5 rows; selecting index 4 reaches the last row,
        // which asks for the next page, bringing the count to 7.
        assertTrue(AppHost.until(() -> listView.getAdapter().getCount() == 5));
        listView.setSelection(4);
        assertTrue(AppHost.until(() -> listView.getAdapter().getCount() == 7));
        return list;
    }

    /**
     * Rows are matched on DetailItem.name; -1 when absent, which the delete test uses to show a
     * row is gone.
     */
    private static int row(ScenarioWizardTab_list list, String name) {
        ListView listView = list.findViewById(R.id.listViewSegCat);
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            if (((DetailItem) listView.getAdapter().getItem(i)).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private static String alertMessage() {
        // An empty string when no alert has been shown, so polls that test contains() keep waiting
        // instead of failing on null.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? "" : String.valueOf(shadowOf(alert).getMessage());
    }

    @Test
    public void opensWizardWithTheTabsOfItsState() {
        TabActivity timer = open(903, "1", "0");
        assertEquals("Timer", tabName(timer, 9031));
        assertEquals("Log", tabName(timer, 9032));
        // The timer wizard is closed first so that top() in the next open() finds the note wizard.
        timer.onBackPressed();
        AppHost.run();
        // stateID and editID arrive as Strings: the edit state's tab is asked for and shown
        TabActivity note = open(902, "2", "3");
        assertEquals("Edit note", tabName(note, 9022));
        assertEquals(null, tabName(note, 9021));
    }

    @Test
    public void listTabPagesAndOpensARow() {
        ScenarioWizardTab_list list = notes();
        ListView listView = list.findViewById(R.id.listViewSegCat);
        assertTrue(AppHost.screenText(list).contains("My notes"));
        listView.performItemClick(null, row(list, "Dentist"), 0);
        TabActivity edit = wizard();
        // The row's editID, 3, arrives as an Integer extra.
        assertEquals(Integer.valueOf(3), (Integer) edit.getIntent().getExtras().get("editID"));
        assertEquals("Edit note", tabName(edit, 9022));
    }

    @Test
    public void listTabAddsARow() throws Exception {
        ScenarioWizardTab_list list = notes();
        ListView listView = list.findViewById(R.id.listViewSegCat);
        list.findViewById(R.id.imageButtonAdd).performClick();
        assertEquals("New note", tabName(wizard(), 9021));
        saveForm("Title", "Pay the rent", "Detail", "Before Friday");
        // After the save the list starts again from its first page; scrolling to its end then
        // gives 8 rows, the 7 before plus the new note as the last one at index 7.
        assertTrue(play(() -> listView.getAdapter().getCount() == 5));
        listView.setSelection(4);
        assertTrue(AppHost.until(() -> listView.getAdapter().getCount() == 8 && row(list, "Pay the rent") == 7));
        // The server stores the non-title field as name=value.
        assertEquals("detail=Before Friday", server.state().find("wizRecords", "name", "Pay the rent").get("values"));
    }

    @Test
    public void listTabDeleteAsksFirst() {
        ScenarioWizardTab_list list = notes();
        ListView listView = list.findViewById(R.id.listViewSegCat);
        // The long-click listener is called directly with a null view, as only the position is
        // needed to pick "Gym".
        listView.getOnItemLongClickListener().onItemLongClick(listView, null, row(list, "Gym"), 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(login.getString(R.string.textDeleteItem), alertMessage());
        // All 7 records still exist while the confirm dialog is open, so nothing is deleted before
        // the positive button is pressed.
        assertEquals(7, server.state().findAll("wizRecords", "claimID", "901").size());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the list reloads from its first page: 5 rows, "Gym" no longer among them
        assertTrue(play(() -> listView.getAdapter().getCount() == 5 && row(list, "Birthday") == 4));
        assertEquals(-1, row(list, "Gym"));
        // The record with ID 4 has been removed from the server's table.
        assertEquals(null, server.state().find("wizRecords", "claimID", "901", "ID", "4"));
    }

    @Test
    public void timerTabStopSavesTheElapsedSeconds() throws Exception {
        TabActivity wizard = open(903, "1", "0");
        ScenarioWizardTab_37 timer = AppHost.currentTab();
        assertTrue(AppHost.until(() -> ((ListView) timer.findViewById(R.id.listViewSegCat)).getAdapter().getCount() == 2));
        TextView button = timer.findViewById(R.id.buttonTimer);
        assertEquals("Start", button.getText().toString());
        button.performClick();
        // Four simulated seconds pass between Start and the stop request.
        AppHost.pass(4000);
        button.performClick();
        assertEquals("Stop the timer?", alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        String shown = ((TextView) timer.findViewById(R.id.textViewTimer)).getText().toString();
        // The last two characters of the shown time are read as the seconds; at least 3 are
        // required, so a small lag in counting does not fail the test.
        int seconds = Integer.parseInt(shown.substring(shown.length() - 2));
        assertTrue(shown, seconds >= 3);
        // The stopped timer saves its record under claimID 905, with the same seconds as on
        // screen.
        assertTrue(play(() -> server.state().find("wizRecords", "claimID", "905") != null));
        assertEquals("seconds=" + seconds, server.state().find("wizRecords", "claimID", "905").get("values"));
        assertEquals(View.VISIBLE, timer.findViewById(R.id.frameLayoutTaskComplete).getVisibility());
        // the wizard's other tab keeps its place in the entry
        assertEquals(2, global.getScenarioWizardData().getJSONObject("sw_tranID_903").getJSONArray("tabs").length());
        timer.findViewById(R.id.buttonTaskComplete).performClick();
        AppHost.run();
        assertTrue(wizard.isFinishing());
    }

    @Test
    public void collectionTabShowsHeaderGridAndFooter() {
        open(904, "1", "0");
        ScenarioWizardTab_Collection badges = AppHost.currentTab();
        GridView grid = badges.findViewById(R.id.gridView_1);
        // Waits for the three-column grid and the footer text before reading anything else.
        assertTrue(AppHost.until(() -> grid.getNumColumns() == 3 && AppHost.screenText(badges).contains("Two more to go")));
        // The clock runs a further 2.5 s, so the screen text and progress below are the ones shown
        // after that delay.
        AppHost.pass(2500);
        String screen = AppHost.screenText(badges);
        assertTrue(screen, screen.contains("Collect all five badges\nCollected: 3\n"));
        assertTrue(screen, screen.contains("Bronze\nSilver\nGold\nPlatinum\nDiamond\n"));
        // 60 is 3 of the 5 listed badges as a percentage.
        assertEquals(60, ((android.widget.ProgressBar) badges.findViewById(R.id.progressBarHeadProgress)).getProgress());
    }

    @Test
    public void soapFaultClosesTheProgressDialog() {
        // Every GetFrameworkClaimData call is answered with a SOAP fault; the test needs its
        // message in an alert and no progress dialog still showing.
        server.on("GetFrameworkClaimData", (r, s) -> Xml.fault("soap:Server", "Claim service down"));
        open(904, "1", "0");
        assertTrue(AppHost.until(() -> alertMessage().contains("Claim service down")));
        AppHost.run();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof ProgressDialog && dialog.isShowing());
        }
    }

    @Test
    public void savingAPostUploadsItsPhoto() throws Exception {
        // as Share builds it: the text, then the photo the user picked (fieldValue "1" = a new file)
        JSONArray photo = new JSONArray().put(new JSONObject().put("tiID", 599).put("tableID", 136).put("fieldValue", "1")
                .put("fieldValueText", java.util.Base64.getEncoder().encodeToString("photo bytes".getBytes())).put("editID", "0"));
        // The post's values: the text "Look at this", then an entry with value "1" that carries
        // the photo built above.
        JSONArray values = new JSONArray()
                .put(new JSONObject().put("tiID", 597).put("tableID", 138).put("value", "Look at this").put("valueImage", new JSONArray()).put("valueVideo", new JSONArray()))
                .put(new JSONObject().put("tiID", 597).put("tableID", 138).put("value", "1").put("valueImage", photo).put("valueVideo", new JSONArray()));
        JSONObject tab = new JSONObject().put("tabID", "125").put("tabData", new JSONArray().put(new JSONObject()
                .put("multiple", false).put("tabID", 125).put("dataID", 0).put("ID", 0).put("dataArray", values)));
        // The wizard state is put straight into Global, so ScenarioWizardSave runs without the
        // tabs screen; request code 101 makes it a started-for-result call.
        global.getScenarioWizardData().put("sw_tranID_115", new JSONObject().put("tabs", new JSONArray().put(tab))
                .put("filterData", new JSONArray()).put("fTabData", new JSONArray()));
        global.addSwStateData("sw_tranID_115", "1");
        login.startActivityForResult(new Intent(login, ScenarioWizardSave.class).putExtra("tranID", 115)
                .putExtra("editID", "0").putExtra("stateID", "1").putExtra("swUUID", "sw_tranID_115"), 101);
        // Saving is done once the save activity has closed and the login screen is back on top.
        assertTrue(play(() -> AppHost.top() == login));
        // userID 2 is the account the setup logged in with.
        assertEquals("2", State.v(server.state().find("feeds", "text", "Look at this"), "userID"));
        String url = server.state().find("wizUploads", "tranID", "115").get("imageURL");
        // The upload's URL served by the stub returns exactly the bytes that were Base64-encoded
        // into the photo entry.
        assertEquals("photo bytes", new String(new java.net.URL(url).openStream().readAllBytes()));
        // the post shows its picture
        int feedID = Integer.parseInt(server.state().find("feeds", "text", "Look at this").get("feedID"));
        // The new feed is opened as type 2, and its image row must hold the one uploaded picture.
        LinearLayout images = AppHost.start(new Intent(login, FeedDetail.class).putExtra("feedID", feedID).putExtra("feedTypeID", 2))
                .findViewById(R.id.linearLayoutImages);
        assertTrue(AppHost.until(() -> images.getChildCount() == 1));
    }

    /** Runs once the feed area (the wall, Feed.java) and the form tab are in the build. */
    @Test
    public void savedPostShowsOnTheWall() throws Exception {
        // Plays the tab shell the login asked for; its current tab is the wall.
        login.startActivity(tabShell);
        AppHost.run();
        Activity wall = AppHost.currentTab();
        // The wall's views are looked up by name through getIdentifier rather than through R
        // constants.
        int newFeed = wall.getResources().getIdentifier("linearLayoutNewFeed", "id", wall.getPackageName());
        wall.findViewById(newFeed).performClick();
        wizard();
        saveForm("Say something", "Hello from the wizard test");
        Map<String, String> feed = server.state().find("feeds", "text", "Hello from the wizard test");
        assertEquals("2", State.v(feed, "userID"));
        View alert = wall.findViewById(wall.getResources().getIdentifier("relativeLayoutNewFeedsAlert", "id", wall.getPackageName()));
        // The new-feeds alert shows once the wall learns of the saved post; clicking it reloads
        // the wall so the post's text appears.
        assertTrue(AppHost.until(() -> alert.getVisibility() == View.VISIBLE));
        alert.performClick();
        assertTrue(AppHost.until(() -> AppHost.screenText(wall).contains("Hello from the wizard test")));
    }
}

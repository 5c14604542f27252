/*
 * Drives the app's scenario wizard in Robolectric against a stub server. setUp logs in, and each
 * test opens a wizard for a transaction ID, fills inputs found by their label, then checks the
 * alert shown or what the server stored. The helpers run in a chain: open seeds the wizard state
 * and starts the tab activity, wizard polls until a tab is current, form waits for the inputs to
 * be built, input finds the view after a label, and pick drives a list picker. The server, login
 * and tabShell fields are set before each test and shared by its helpers.
 */
package com.zenlavik.tedxand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.scenariowizard.ScenarioWizardTab_1;
import com.zenlavik.scenariowizard.ScenarioWizardTabs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The wizard's form tab: fields, pickers, next tab or save, the filter menu. */
@RunWith(RobolectricTestRunner.class)
public class FormTest {
    /**
     * Stub backend for this test only; its state() is read to check what a save stored.
     */
    private StubServer server;
    /**
     * Login screen; later wizards are started with it as their context.
     */
    private Activity login;
    /**
     * Activity the login asked for next; only filterMenuNarrowsTheWall starts it.
     */
    private Intent tabShell;

    /** Starts the app and logs in on its login screen (the tab shell it then asks for is kept for the wall's test). */
    @Before
    public void logIn() {
        // The server is up before the app launches, so the login click below has a backend to
        // reach.
        server = AppHost.startServer();
        AppHost.chosenCountry();
        login = AppHost.launch();
        ((EditText) login.findViewById(R.id.userName)).setText("test@demo.example");
        ((EditText) login.findViewById(R.id.userPass)).setText("123456");
        // The assignment inside the lambda keeps the started intent; until polls while it is null,
        // and assertTrue fails the setup if it never comes.
        login.findViewById(R.id.buttonLogin).performClick();
        assertTrue(AppHost.until(() -> (tabShell = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null));
    }

    @After
    public void stop() {
        // Each test's server is stopped after it, so no two tests share one.
        server.stop();
    }

    /** Opens a wizard as MainMenu does (state "1" under its key, then ScenarioWizardTabs); its first form. */
    private ScenarioWizardTab_1 open(int tranID) {
        // The key is sw_tranID_ plus the ID, e.g. sw_tranID_115 for open(115); its value "1"
        // matches the stateID extra passed below.
        AppHost.global().addSwStateData("sw_tranID_" + tranID, "1");
        login.startActivity(new Intent(login, ScenarioWizardTabs.class).putExtra("tranID", tranID).putExtra("stateID", "1"));
        return wizard();
    }

    /** Plays the wizard the app opened until its first form shows. */
    private static ScenarioWizardTab_1 wizard() {
        // Runs the pending start first so that top() returns the wizard's TabActivity.
        AppHost.run();
        TabActivity wizard = (TabActivity) AppHost.top();
        // getCurrentTab stays negative until a tab is selected; each poll also runs pending starts
        // so the first tab's content can come up.
        assertTrue(AppHost.until(() -> {
            AppHost.pass(100);
            AppHost.run();
            return wizard.getTabHost().getCurrentTab() >= 0;
        }));
        return form();
    }

    /** The form shown now, once its inputs are built. */
    private static ScenarioWizardTab_1 form() {
        ScenarioWizardTab_1 form = AppHost.currentTab();
        // An empty inputs layout means the form hasn't built its fields yet.
        assertTrue(AppHost.until(() -> ((LinearLayout) form.findViewById(R.id.linearLayoutTabInputs)).getChildCount() > 0));
        return form;
    }

    /** The view of the input named name (the view after its name). */
    private static View input(Activity form, String name) {
        LinearLayout inputs = form.findViewById(R.id.linearLayoutTabInputs);
        // Stops one short of the end, because a label in the last slot has no input view after it.
        for (int i = 0; i < inputs.getChildCount() - 1; i++) {
            // EditText is a TextView too, so an input whose text equals name would also match
            // here.
            if (inputs.getChildAt(i) instanceof TextView && text(inputs.getChildAt(i)).equals(name)) {
                return inputs.getChildAt(i + 1);
            }
        }
        // A missing label fails the test instead of returning null.
        throw new AssertionError("no input " + name);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // No alert yet gives "", so an equality assert fails with a readable message.
        return alert == null ? "" : String.valueOf(shadowOf(alert).getMessage());
    }

    /** Plays the picker the input opens until its list has n rows, then picks row i. */
    private static void pick(View input, int listID, int n, int i) {
        input.performClick();
        // The picker the click started is the activity run returns.
        Activity picker = AppHost.run();
        ListView list = picker.findViewById(listID);
        assertTrue(AppHost.until(() -> {
            AppHost.pass(100);
            return list.getAdapter().getCount() == n;
        }));
        // A null view and id 0: the click selects by position only.
        list.performItemClick(null, i, 0);
        AppHost.run();
    }

    @Test
    public void fillAndSaveAPost() {
        ScenarioWizardTab_1 form = open(115);
        ((EditText) input(form, "Say something")).setText("Hello from the form");
        assertEquals("Save", text(form.findViewById(R.id.buttonScenarioAction))); // the last tab's button
        form.findViewById(R.id.buttonScenarioAction).performClick();
        AppHost.run();
        // The saved post is looked up in the server's feeds table by its text.
        assertNotNull(server.state().find("feeds", "text", "Hello from the form"));
        // Saving on the last tab finishes the wizard's TabActivity (the form's parent), not just
        // the form.
        assertTrue(form.getParent().isFinishing());
    }

    @Test
    public void missingOrTooLongValueStopsTheSave() {
        ScenarioWizardTab_1 form = open(115);
        View action = form.findViewById(R.id.buttonScenarioAction);
        action.performClick();
        assertEquals("Say something is required.", alertMessage());
        ((EditText) input(form, "Say something")).setText(new String(new char[501]).replace('\0', 'x'));
        action.performClick();
        assertEquals("Say something must be at most 500 characters.", alertMessage());
        // Neither failed click started an activity or stored anything under tranID 115.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(server.state().find("wizSaved", "tranID", "115"));
    }

    @Test
    public void tooShortValueStopsTheSave() {
        ScenarioWizardTab_1 details = open(950);
        details.findViewById(R.id.buttonScenarioAction).performClick();
        AppHost.run();
        ScenarioWizardTab_1 form = form();
        // Wizard 950 has a second tab, so the first click moves to tab index 1 instead of saving.
        assertEquals(1, ((TabActivity) form.getParent()).getTabHost().getCurrentTab());
        ((EditText) input(form, "Title")).setText("ab");
        form.findViewById(R.id.buttonScenarioAction).performClick();
        assertEquals("Title must be at least 3 characters.", alertMessage());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void pickAClaimAndSave() {
        ScenarioWizardTab_1 form = open(950);
        // Waits for the Store picker's three rows, then picks the second (index 1).
        pick(input(form, "Store"), R.id.listViewSegCat, 3, 1);
        assertEquals("Airport store", text(input(form, "Store")));
        form.findViewById(R.id.buttonScenarioAction).performClick();
        AppHost.run();
        ScenarioWizardTab_1 media = form();
        ((EditText) input(media, "Title")).setText("Sample");
        media.findViewById(R.id.buttonScenarioAction).performClick();
        AppHost.run();
        // The pick is stored as the ID value 9512 under item 9520, not as the name shown; the
        // title is stored as typed under 9511.
        assertNotNull(server.state().find("wizSaved", "tranID", "950", "tiID", "9520", "value", "9512"));
        assertNotNull(server.state().find("wizSaved", "tranID", "950", "tiID", "9511", "value", "Sample"));
        assertTrue(form.getParent().isFinishing());
    }

    @Test
    public void pickAPlace() {
        ScenarioWizardTab_1 form = open(950);
        View place = input(form, "Place");
        place.performClick();
        Activity places = AppHost.run();
        ListView list = places.findViewById(R.id.listViewLocation);
        // The unfiltered list has four places; the search for "pier" leaves one.
        assertTrue(AppHost.until(() -> list.getAdapter().getCount() == 4));
        EditText search = places.findViewById(R.id.editTextSearch);
        assertEquals("Search for a place", search.getHint().toString());
        search.setText("pier");
        places.findViewById(R.id.imageButtonSearch).performClick();
        assertTrue(AppHost.until(() -> list.getAdapter().getCount() == 1));
        list.performItemClick(null, 0, 0);
        AppHost.run();
        // The picked place's name is written back into the Place view.
        assertEquals("Kadıköy Pier", text(place));
    }

    /** A view of the wall (the feed area's, not in this branch's build: found by name). */
    private static <T extends View> T view(Activity activity, String idName) {
        // The generic return lets callers assign the result to a LinearLayout or View without a
        // cast.
        return activity.findViewById(activity.getResources().getIdentifier(idName, "id", activity.getPackageName()));
    }

    private static String posts(Activity wall) {
        // Reads the wall's private list by reflection; the cast to Object selects
        // String.valueOf(Object), not the char[] overload.
        return String.valueOf((Object) ReflectionHelpers.getField(wall, "dashListArray"));
    }

    /** Needs the wall (feed area): a post made in the form, then the filter menu's keyword narrows the wall to it. */
    @Test
    public void filterMenuNarrowsTheWall() {
        AppHost.start(tabShell);
        AppHost.run();
        Activity wall = AppHost.currentTab();
        // "}, {" sits between two maps in the list's string form, so it means at least two posts
        // are loaded.
        assertTrue(AppHost.until(() -> posts(wall).contains("}, {")));
        view(wall, "linearLayoutNewFeed").performClick();
        // The new-feed button starts the wizard, which wizard() then takes from the top activity.
        ScenarioWizardTab_1 form = wizard();
        ((EditText) input(form, "Say something")).setText("Zebra crossing");
        form.findViewById(R.id.buttonScenarioAction).performClick();
        AppHost.run();
        view(wall, "buttonFilterMenu").performClick();
        LinearLayout menu = view(wall, "relativeLayoutFilterMenuL");
        // Menu entries are built after the click; the first one opens the filter form.
        assertTrue(AppHost.until(() -> menu.getChildCount() > 0));
        menu.getChildAt(0).performClick();
        AppHost.run();
        // The filter form starts as its own activity, not inside a tab, so it is read from top.
        ScenarioWizardTab_1 filter = (ScenarioWizardTab_1) AppHost.top();
        assertTrue(AppHost.until(() -> ((LinearLayout) filter.findViewById(R.id.linearLayoutTabInputs)).getChildCount() > 0));
        ((EditText) input(filter, "Keyword")).setText("zebra");
        filter.findViewById(R.id.buttonScenarioAction).performClick();
        AppHost.run();
        // one post left: the one with the keyword
        assertTrue(AppHost.until(() -> posts(wall).contains("Zebra crossing") && !posts(wall).contains("}, {")));
    }
}

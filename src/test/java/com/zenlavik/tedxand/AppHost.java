package com.zenlavik.tedxand;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The host's part under Robolectric, for the tests and the start launcher: points the app at the
 * stand-in server, runs the main looper (timers, AsyncTask results), starts the activities the app
 * asks for, hands results back, and starts a TabActivity's current tab content.
 */
public final class AppHost {

    private AppHost() {
    }

    public static Global global() {
        return (Global) RuntimeEnvironment.getApplication();
    }

    /** Points Global's service and directory URLs at a running stand-in server. */
    public static void point(String serviceUrl, String directoryUrl) {
        global().setServiceUrl(serviceUrl);
        global().setServiceUrlService(directoryUrl);
    }

    public static StubServer startServer() {
        StubServer server = StubServer.start(0);
        point(server.serviceUrl(), server.directoryUrl());
        return server;
    }

    /** Settings a returning user has: country and language chosen, so the start goes to the login. */
    public static void chosenCountry() {
        global().getSharedPreferences("userSettings", 0).edit()
                .putInt("countryId", 1).putString("languageCodeSel", "en").commit();
    }

    /** Starts the app and logs in on its login screen (as the guest when email is null), up to the tab shell. */
    public static MainMenuTab login(String email) {
        Activity login = launch();
        if (email == null) {
            login.findViewById(R.id.buttonGuest).performClick();
        } else {
            ((EditText) login.findViewById(R.id.userName)).setText(email);
            ((EditText) login.findViewById(R.id.userPass)).setText("123456");
            login.findViewById(R.id.buttonLogin).performClick();
        }
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (run() instanceof MainMenuTab) {
                return (MainMenuTab) top();
            }
        }
        throw new AssertionError("no tab screen after login");
    }

    /** Runs the main looper, waiting for background work, until the condition holds (10 s at most). */
    public static boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(10);
        }
        return false;
    }

    /** Lets time pass on the main looper (timers) while background work goes on. */
    public static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private static final Map<Activity, Object[]> callers = new HashMap<>();
    private static final List<Activity> stack = new ArrayList<>();
    private static final List<Activity> paused = new ArrayList<>();

    /** Creates, starts and resumes the activity the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            T activity = controller.get();
            controllers.put(activity, controller);
            stack.add(activity);
            if (activity instanceof TabActivity) {
                hostTabs((TabActivity) activity);
            }
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Plays Android's part until the app is quiet: starts each activity it asks for (bringing an
     * existing one back for CLEAR_TOP), pausing the one it covers, hands a finished activity's result
     * to its caller and resumes the activity that is on top again.
     * Gives the activity on top.
     */
    public static Activity run() {
        Application app = RuntimeEnvironment.getApplication();
        for (int quiet = 0; quiet < 60; quiet++) {
            shadowOf(Looper.getMainLooper()).idle();
            checkTabs();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                Activity caller = stack.isEmpty() ? null : stack.get(stack.size() - 1);
                ShadowActivity.IntentForResult forResult = caller == null ? null : shadowOf(caller).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(next)) {
                    shadowOf(caller).getNextStartedActivityForResult();
                }
                for (Activity covered = caller; covered != null && !covered.isFinishing() && !paused.contains(covered); covered = covered.getParent()) {
                    controllers.get(covered).pause();
                    paused.add(covered);
                }
                Activity existing = find(next.getComponent().getClassName());
                if (existing != null && (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                    for (int i = stack.size() - 1; stack.get(i) != existing; i--) {
                        stack.get(i).finish();
                    }
                    controllers.get(existing).newIntent(next);
                } else {
                    if (caller != null && !caller.isFinishing() && !paused.contains(caller)) {
                        controllers.get(caller).pause();
                        paused.add(caller);
                    }
                    Activity child = start(next);
                    if (forResult != null) {
                        callers.put(child, new Object[]{tabChild(caller), forResult.intent});
                    }
                }
                quiet = 0;
            }
            for (Activity child : tabChildren) {
                // A finishing tab finishes its TabActivity, as Activity.finish does for an embedded activity
                if (child.isFinishing() && !child.getParent().isFinishing()) {
                    child.getParent().finishFromChild(child);
                    quiet = 0;
                }
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                Activity a = stack.get(i);
                // a tab's content goes with its TabActivity
                if (a.isFinishing() || (a.getParent() != null && a.getParent().isFinishing())) {
                    stack.remove(i);
                    if (!paused.remove(a)) {
                        controllers.get(a).pause();
                    }
                    controllers.get(a).stop().destroy();
                    Object[] caller = callers.remove(a);
                    if (caller != null) {
                        ShadowActivity child = shadowOf(a);
                        shadowOf((Activity) caller[0]).receiveResult((Intent) caller[1], child.getResultCode(), child.getResultIntent());
                    }
                    quiet = 0;
                }
            }
            // the activity on top again is resumed with the content of its shown tab, as ActivityGroup does
            Activity top = top();
            if (top != null && !top.isFinishing() && paused.remove(top)) {
                controllers.get(top).resume();
                for (Activity child : new ArrayList<>(paused)) {
                    if (child.getParent() == top && paused.remove(child)) {
                        controllers.get(child).resume();
                    }
                }
            }
            sleep(15);
        }
        return top();
    }

    /** Starts the launcher activity, as Android does, and runs until the app is quiet. */
    public static Activity launch() {
        stack.clear();
        controllers.clear();
        callers.clear();
        paused.clear();
        tabChildren.clear();
        hostedTabs.clear();
        start(new Intent(RuntimeEnvironment.getApplication(), SplashScreen.class));
        pass(1300);
        return run();
    }

    /** The screen on top: the last started activity that is not a tab's content. */
    public static Activity top() {
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (stack.get(i).getParent() == null) {
                return stack.get(i);
            }
        }
        return null;
    }

    private static Activity find(String className) {
        for (Activity a : stack) {
            if (a.getClass().getName().equals(className)) {
                return a;
            }
        }
        return null;
    }

    private static final Map<TabActivity, TabHost.TabSpec> hostedTabs = new HashMap<>();

    /** Starts the current tab's content as the child of the TabActivity; run() does it again when the tab changes. */
    public static void hostTabs(TabActivity tabActivity) {
        hostedTabs.put(tabActivity, null);
        checkTabs();
    }

    /** Selects a tab by its tag, as a tap on it would, and starts its content. */
    public static Activity tab(TabActivity tabActivity, String tag) {
        tabActivity.getTabHost().setCurrentTabByTag(tag);
        checkTabs();
        return run();
    }

    static void checkTabs() {
        for (Map.Entry<TabActivity, TabHost.TabSpec> e : new ArrayList<>(hostedTabs.entrySet())) {
            TabHost.TabSpec spec = shadowOf(e.getKey().getTabHost()).getCurrentTabSpec();
            if (spec != null && spec != e.getValue() && !e.getKey().isFinishing()) {
                hostedTabs.put(e.getKey(), spec);
                startTab(e.getKey(), shadowOf(spec).getContentAsIntent());
            }
        }
    }

    /**
     * Who gets the result of an activity started for result while the caller is on top: the shown tab
     * content when the caller is a TabActivity (a tab's startActivityForResult goes through its parent,
     * and Android hands the result back to that tab), else the caller itself.
     */
    private static Activity tabChild(Activity caller) {
        for (int i = tabChildren.size() - 1; i >= 0; i--) {
            Activity child = tabChildren.get(i);
            if (child.getParent() == caller && !child.isFinishing()) {
                return child;
            }
        }
        return caller;
    }

    private static final List<Activity> tabChildren = new ArrayList<Activity>();

    private static void startTab(TabActivity tabActivity, Intent intent) {
        if (intent == null || intent.getComponent() == null) {
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            shadowOf(controller.get()).setParent(tabActivity);
            controller.setup();
            controllers.put(controller.get(), controller);
            tabChildren.add(controller.get());
            stack.add(controller.get());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The content activity of the tab shown last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T currentTab() {
        return (T) tabChildren.get(tabChildren.size() - 1);
    }

    /** The visible texts of an activity's screen, one a line. */
    public static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                sb.append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}

/*
 * Robolectric tests that drive the account screens end to end against a stub server that is
 * started before each test and stopped after it. Each test opens activities through AppHost, types
 * into EditTexts, clicks views and waits with AppHost.until for asynchronous results. It then
 * checks what the app stored (shared preferences, the local SQLite parameter table) and what the
 * server holds (server.state()). The helpers at the bottom wrap these steps; firstRun,
 * startAtLogin and modalLogin give the three starting points the tests build on.
 */
package com.zenlavik.tedxand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlavik.tedxand.ForgotPassword.ForgotPassword;
import com.zenlavik.tedxand.ProcessMenu.Options.Options;
import com.zenlavik.tedxand.Settings.Settings;
import com.zenlavik.tedxand.country.ChooseCountry;
import com.zenlavik.tedxand.serviceUrlSecret.ServiceUrlMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubserver.Account;
import stubserver.StubServer;

/** Start, login, modal login, Facebook, register, password reset, service URL, options, push. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A fresh server per test keeps users, resets and device tokens from leaking between tests.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // ---------------------------------------------------------------- jobs

    @Test
    @Config(qualifiers = "en-rGB")
    public void firstRunChoosesCountryAndLanguageThenDownloadsTexts() {
        // Choosing "tr" picks the second language offered for the suggested country.
        Activity login = firstRun("tr");
        assertEquals(LoginActivity.class, login.getClass());
        SharedPreferences settings = prefs("userSettings");
        assertEquals(1, settings.getInt("countryId", 0));
        assertEquals("tr", settings.getString("languageCodeSel", ""));
        assertEquals("201", settings.getString("langFieldVersion", ""));
        // The login label comes from the downloaded texts, not from the en-rGB resources.
        assertEquals("Giriş yap", text(login, R.id.buttonLogin));
    }

    @Test
    public void loginRefusesWrongPasswordRemembersAndLogsInByItselfNextStart() {
        final Activity login = startAtLogin();
        type(login, R.id.userName, "test@demo.example");
        type(login, R.id.userPass, "wrong1");
        click(login, R.id.buttonLogin);
        // AppHost.until waits for the condition and its result is asserted. With no started
        // activity, the refused login stayed on this screen.
        assertTrue(AppHost.until(() -> alertShowing("Incorrect e-mail or password")));
        assertEquals(null, nextStarted());

        type(login, R.id.userPass, "123456");
        click(login, R.id.buttonLogin);
        Intent tabs = tabsStarted();
        assertNotNull(tabs.getSerializableExtra("menuPermissions"));
        // userData is the email, a colon, and Account.md5md5 of the password.
        assertEquals("test@demo.example:" + Account.md5md5("123456"), userData());

        // A new start with stored userData must reach the tabs without typing; "2" is the test
        // account's userID on the server.
        AppHost.start(new Intent(login, LoginActivity.class)); // the next start
        assertNotNull(tabsStarted());
        assertEquals("2", global().getLoginId());
    }

    @Test
    public void modalLoginOfUnknownEmailOpensRegisterFilledIn() {
        Activity modal = modalLogin();
        type(modal, R.id.userName, "new.user@demo.example");
        type(modal, R.id.userPass, "secret1");
        click(modal, R.id.buttonLogin);
        // The modal starts Register for a result, so the peek becomes non-null once it has done
        // so.
        assertTrue(AppHost.until(() -> shadowOf(modal).peekNextStartedActivityForResult() != null));

        Activity register = AppHost.run();
        assertEquals(Register.class, register.getClass());
        assertEquals("new.user@demo.example", text(register, R.id.profileEmail));
        // The typed password is carried into the repeat field.
        assertEquals("secret1", text(register, R.id.profilePasswordRepeat));
    }

    @Test
    public void facebookSignInLogsInWithTheProfile() {
        Activity modal = modalLogin();
        click(modal, R.id.buttonFacebookLogin);
        AppHost.run();
        assertTrue(AppHost.until(modal::isFinishing));
        AppHost.run();

        // The server must now hold a user built from the sign-in profile, and the app's login id
        // must be that user's userID.
        Map<String, String> user = Account.userByEmail(server.state(), "fb.user@demo.example");
        assertEquals("10150000000000001", user.get("facebookID"));
        assertEquals("Facebook", user.get("name"));
        assertEquals(user.get("userID"), global().getLoginId());
        assertEquals(LoginActivity.class, AppHost.top().getClass());
    }

    @Test
    public void registerCreatesTheUserAndLogsIn() {
        Activity modal = modalLogin();
        click(modal, R.id.buttonRegister);
        final Activity register = AppHost.run();
        type(register, R.id.profileName, "Ada");
        type(register, R.id.profileSurname, "Lovelace");
        type(register, R.id.profileEmail, "ada@demo.example");
        type(register, R.id.profilePassword, "analytical");
        type(register, R.id.profilePasswordRepeat, "analytical");
        click(register, R.id.buttonRegisterA);
        // Register finishes first, then the modal once it gets the result.
        assertTrue(AppHost.until(register::isFinishing));
        AppHost.run();
        assertTrue(AppHost.until(modal::isFinishing));

        Map<String, String> user = Account.userByEmail(server.state(), "ada@demo.example");
        assertEquals(Account.md5md5("analytical"), user.get("pwHash"));
        assertEquals("Lovelace", user.get("lastName"));
        assertEquals(user.get("userID"), global().getLoginId());
        // Registering also stores the stub server's URL under urlSettings.
        assertEquals(server.serviceUrl(), prefs("urlSettings").getString("serviceUrl", ""));
    }

    @Test
    public void forgotPasswordSendsCodeRefusesWrongCodeThenSetsNewPassword() {
        Activity login = startAtLogin();
        click(login, R.id.buttonForgotPassword);
        final Activity forgot = AppHost.run();
        assertEquals(ForgotPassword.class, forgot.getClass());
        type(forgot, R.id.editText1, "test@demo.example");
        click(forgot, R.id.button1);
        // button2 becoming enabled shows that the code request finished; the real code is then
        // read from the server's passwordResets table.
        assertTrue(AppHost.until(() -> forgot.findViewById(R.id.button2).isEnabled()));
        String code = server.state().find("passwordResets", "email", "test@demo.example").get("code");

        // Picks a code that is sure to be wrong: "000000", unless the real code is exactly that,
        // in which case "111111".
        type(forgot, R.id.editText2, "000000".equals(code) ? "111111" : "000000");
        type(forgot, R.id.editText3, "newpass1");
        type(forgot, R.id.editText4, "newpass1");
        click(forgot, R.id.button2);
        assertTrue(AppHost.until(() -> alertShowing("The reset code is not valid.")));
        // The alert is dismissed before the second attempt, so the next alertShowing sees the new
        // dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        type(forgot, R.id.editText2, code);
        click(forgot, R.id.button2);
        assertTrue(AppHost.until(() -> alertShowing("Your password has been changed.")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.until(forgot::isFinishing));
        assertEquals(Account.md5md5("newpass1"), Account.userByEmail(server.state(), "test@demo.example").get("pwHash"));
    }

    @Test
    public void serviceUrlScreenFromTheLogoChecksCompanyCodes() {
        Activity login = startAtLogin();
        // A long click on the logo opens the service URL screen.
        login.findViewById(R.id.imageViewLogo).performLongClick();
        final Activity secret = AppHost.run();
        assertEquals(ServiceUrlMain.class, secret.getClass());

        type(secret, R.id.editTextCompanyId, "");
        click(secret, R.id.buttonCompanyId);
        // An empty company id is refused with a toast, and the company id stays 1.
        assertEquals("Company ID must be a number", ShadowToast.getTextOfLatestToast());
        assertEquals(1, global().getCompanyId());

        type(secret, R.id.editTextCompanyCode, "ROLL");
        type(secret, R.id.editTextVerificationCode, "0000");
        click(secret, R.id.buttonCheck);
        assertTrue(AppHost.until(() -> "The company code or verification code is not valid.".equals(ShadowToast.getTextOfLatestToast())));
        // A wrong verification code stores nothing.
        assertEquals("", prefs("urlSettings").getString("companyCode", ""));

        type(secret, R.id.editTextVerificationCode, "5678");
        click(secret, R.id.buttonCheck);
        assertTrue(AppHost.until(() -> "RollHouse Cafe".equals(ShadowToast.getTextOfLatestToast())));
        // Not asserted by itself; the next assertion fails if the text never arrives.
        AppHost.until(() -> text(secret, R.id.textViewServiceUrl).endsWith("Test"));
        assertEquals(server.serviceUrl() + "\nTest", text(secret, R.id.textViewServiceUrl));
        // A correct pair saves the company code and its typeId "4" in urlSettings.
        assertEquals("ROLL", prefs("urlSettings").getString("companyCode", ""));
        assertEquals("4", prefs("urlSettings").getString("typeId", ""));
        // The screen stays open; it is still the activity AppHost.run returns.
        assertEquals(ServiceUrlMain.class, AppHost.run().getClass());
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void optionsAndSettingsRestartAtTheLoginScreen() {
        // "en" is chosen so the country's language list is in place for Options.
        Activity login = firstRun("en"); // the language list Options offers comes with the country
        click(login, R.id.buttonGuest);
        tabsStarted();

        Intent fromMenu = new Intent(login, Options.class); // as ProcessMenu (More tab) starts it
        fromMenu.putExtra("titleText", "Options");
        Activity options = AppHost.start(fromMenu);
        assertEquals("Country", text(options, R.id.textViewCountry));
        ((Spinner) options.findViewById(R.id.spinnerCountry)).setSelection(0); // Türkiye
        ((Spinner) options.findViewById(R.id.spinnerLanguage)).setSelection(1); // second language of the list
        // Lets the spinner selection callbacks run before Update is pressed.
        AppHost.run();
        click(options, R.id.buttonUpdate);
        assertEquals(LoginActivity.class, AppHost.run().getClass());
        // Update saves countryId 220 with "tr", downloads the texts again and restarts at the
        // login screen.
        assertEquals(220, prefs("userSettings").getInt("countryId", 0));
        assertEquals("tr", prefs("userSettings").getString("languageCodeSel", ""));
        assertEquals("201", prefs("userSettings").getString("langFieldVersion", "")); // downloaded again
        assertEquals("Giriş yap", text(AppHost.top(), R.id.buttonLogin));

        Activity settings = AppHost.start(new Intent(login, Settings.class)); // as MainMenuMore starts it
        // The Settings row label also comes from the downloaded texts.
        assertEquals("Dil hata ayıklama modu", text(settings, R.id.textView_1));
        click(settings, R.id.tableLayout_1);
        assertEquals(LoginActivity.class, AppHost.run().getClass());
        // Tapping the row stores langDebugMode "1", after which the login button shows "b.Login"
        // instead of the downloaded text.
        assertEquals("1", global().getParameterDevice("langDebugMode"));
        assertEquals("b.Login", text(AppHost.top(), R.id.buttonLogin));
    }

    @Test
    public void notificationRequestStoresTheDeviceTokenOnTheServer() {
        Activity modal = modalLogin();
        type(modal, R.id.userName, "test@demo.example");
        type(modal, R.id.userPass, "123456");
        click(modal, R.id.buttonLogin);
        assertTrue(AppHost.until(modal::isFinishing));
        AppHost.run(); // NotificationRequest -> RegisterApp
        // The token appears in the MainMenuTab preferences once registration finishes.
        assertTrue(AppHost.until(() -> !prefs("MainMenuTab").getString("registration_id", "").isEmpty()));

        String token = prefs("MainMenuTab").getString("registration_id", "");
        Map<String, String> row = server.state().find("deviceTokens", "deviceToken", token);
        // The server row ties the token to user "2" with deviceType "2".
        assertEquals("2", row.get("userID"));
        assertEquals("2", row.get("deviceType"));

        // Another user logs in on this phone: the device is now held for that user alone.
        Activity again = AppHost.start(new Intent(modal, LoginActivity2.class));
        type(again, R.id.userName, "admin@mail.example");
        type(again, R.id.userPass, "123456");
        click(again, R.id.buttonLogin);
        assertTrue(AppHost.until(again::isFinishing));
        AppHost.run();
        String admin = Account.userByEmail(server.state(), "admin@mail.example").get("userID");
        // After the second login the same token row must carry the admin's userID.
        assertTrue(AppHost.until(() -> server.state().find("deviceTokens", "deviceToken", token, "userID", admin) != null));
        // No token row is left for user "2".
        assertEquals(null, server.state().find("deviceTokens", "userID", "2"));
    }

    // ---------------------------------------------------------------- rules

    @Test
    public void registerChecksItsFields() {
        // Each click below fixes the previous flaw and introduces one new flaw, and the matching
        // alert must show: missing repeat, mismatched repeat, "ada@demo" refused as an address,
        // and a five-letter password.
        Activity login = startAtLogin();
        click(login, R.id.buttonRegister);
        Activity register = AppHost.run();
        type(register, R.id.profileName, "Ada");
        type(register, R.id.profileSurname, "Lovelace");
        type(register, R.id.profileEmail, "ada@demo.example");
        type(register, R.id.profilePassword, "analytical");
        click(register, R.id.buttonRegisterA);
        // Messages are read from the app's string resources, so the checks follow the app's own
        // text.
        assertTrue(alertShowing(login.getString(R.string.textAllFormFieldsRequired)));

        type(register, R.id.profilePasswordRepeat, "analytic");
        click(register, R.id.buttonRegisterA);
        assertTrue(alertShowing(login.getString(R.string.textPasswordMistach)));

        type(register, R.id.profilePasswordRepeat, "analytical");
        type(register, R.id.profileEmail, "ada@demo");
        click(register, R.id.buttonRegisterA);
        assertTrue(alertShowing(login.getString(R.string.textEmailAddressIncorrect)));

        type(register, R.id.profileEmail, "ada@demo.example");
        type(register, R.id.profilePassword, "short");
        type(register, R.id.profilePasswordRepeat, "short");
        click(register, R.id.buttonRegisterA);
        assertTrue(alertShowing(login.getString(R.string.textPasswordReq6)));
        // No attempt reached the server, since no user with that email exists.
        assertEquals(null, Account.userByEmail(server.state(), "ada@demo.example"));
    }

    // ---------------------------------------------------------------- helpers

    private static Global global() {
        return AppHost.global();
    }

    /**
     * The first start on a phone set to the United Kingdom (en-rGB), which ChooseCountry suggests (languages en,
     * tr): this language is chosen, then LanguageDownload.
     */
    private static Activity firstRun(final String langCode) {
        // On a first start the app opens ChooseCountry, and the test waits until its language
        // spinner holds two entries.
        Activity choose = AppHost.launch();
        assertEquals(ChooseCountry.class, choose.getClass());
        final Spinner languages = choose.findViewById(R.id.spinnerLanguage);
        assertTrue(AppHost.until(() -> languages.getCount() == 2));
        // "en" selects index 0; any other code selects index 1.
        languages.setSelection("en".equals(langCode) ? 0 : 1);
        // Waits until the selection has set the app's language code before pressing Done.
        assertTrue(AppHost.until(() -> langCode.equals(global().getLanguageCode())));
        click(choose, R.id.buttonDone);
        return AppHost.run();
    }

    /** A returning user's start: the language texts are downloaded, then the login screen. */
    private static Activity startAtLogin() {
        // AppHost.chosenCountry prepares a start that goes straight to the login screen rather
        // than country choice.
        AppHost.chosenCountry();
        Activity login = AppHost.launch();
        assertEquals(LoginActivity.class, login.getClass());
        return login;
    }

    /** A guest session, then the modal login as a guest-only action starts it. */
    private static Activity modalLogin() {
        Activity login = startAtLogin();
        click(login, R.id.buttonGuest);
        tabsStarted();
        // Started directly, as a guest-only action would start it after the guest session.
        return AppHost.start(new Intent(login, LoginActivity2.class));
    }

    /** Waits for the login screen to open the tabs (another area's screen) and takes that intent. */
    private static Intent tabsStarted() {
        // peekNextStartedActivity leaves the intent queued, so it can be checked repeatedly while
        // waiting.
        assertTrue(AppHost.until(() -> nextStarted() != null && nextStarted().getComponent().getClassName().endsWith(".MainMenuTab")));
        // getNextStartedActivity takes the intent off the queue, so a later nextStarted() sees
        // only newer starts.
        return shadowOf(global()).getNextStartedActivity();
    }

    private static Intent nextStarted() {
        return shadowOf(global()).peekNextStartedActivity();
    }

    private static SharedPreferences prefs(String name) {
        // Mode 0 is Context.MODE_PRIVATE.
        return global().getSharedPreferences(name, 0);
    }

    private static String userData() {
        // Opens the app's own database file to read the stored userData parameter directly.
        SQLiteDatabase db = global().openOrCreateDatabase("zenlavik.sqlite", 0, null);
        Cursor c = db.rawQuery("SELECT parameterValue FROM parameter WHERE parameterName = 'userData'", null);
        // Null when the parameter row does not exist.
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        db.close();
        return value;
    }

    private static boolean alertShowing(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf turns a null message into "null", so a dialog without a message never
        // matches.
        return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
    }

    private static void click(Activity activity, int id) {
        // performClick runs the view's click listener directly, without touch events.
        activity.findViewById(id).performClick();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Reads the text a TextView or EditText shows.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

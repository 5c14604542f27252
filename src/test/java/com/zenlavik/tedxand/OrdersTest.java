/*
 * Drives checkout, card payment, the address book, order and store history and the More tab
 * through Robolectric against a stub server. setUp logs in and starts the tab shell, so each test
 * begins with it on top. Tests reach screens either through intents built like the app's own
 * (orderNow) or through clicks; next and waitFor wait for the started activity and return it, next
 * also once no progress dialog shows. Views are found by label text or hint, dialogs through
 * Robolectric's list of shown dialogs, and outcomes are checked in the server's tables.
 */
package com.zenlavik.tedxand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlavik.tedxand.Address.AddressAdd;
import com.zenlavik.tedxand.Address.AddressList;
import com.zenlavik.tedxand.OrderConfirm.OrderConfirm;
import com.zenlavik.tedxand.OrderConfirm.OrderConfirmS2;
import com.zenlavik.tedxand.OrderConfirm.OrderResult;
import com.zenlavik.tedxand.OrderConfirm.SecurePayment.SecurePayment;
import com.zenlavik.tedxand.OrderList.OrderDetail;
import com.zenlavik.tedxand.OrderList.OrderList;
import com.zenlavik.tedxand.OrderListStore.OrderDetailStore;
import com.zenlavik.tedxand.OrderListStore.OrderListStore;
import com.zenlavik.tedxand.ProcessMenu.ProcessMenu;
import com.zenlavik.tedxand.ProcessMenu.ProcessMenuSection.LVMMenuDetailItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import stubserver.StubServer;
import stubserver.Xml;

/** Checkout, 3-D Secure, address book, order and store history, and the More tab, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * Stub backend for this test only; tests seed settings, install handlers and read tables
     * through its state().
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = AppHost.startServer();
        AppHost.chosenCountry();
        Activity login = AppHost.launch();
        ((EditText) login.findViewById(R.id.userName)).setText("test@demo.example");
        ((EditText) login.findViewById(R.id.userPass)).setText("123456");
        login.findViewById(R.id.buttonLogin).performClick();
        // Waits until the login has asked for the next activity; run then starts it, leaving the
        // tab shell on top for tests such as moreTabSearchesAndLogsOut.
        AppHost.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        AppHost.run();
    }

    @After
    public void tearDown() {
        // Each test's server is stopped after it, so no two tests share one.
        server.stop();
    }

    @Test
    public void checkoutFromTheBasketEndsOnOrderResultAndInTheHistory() {
        server.state().setSetting("orderAgreeFormat", "27,23"); // the link's start and length, no colour: shown plain
        OrderConfirm step1 = orderNow();
        click(step1, R.id.linearLayoutOrderTypesList, "Home delivery");
        assertTrue(text(step1).contains("157.20 TL")); // the basket's total: items, cargo
        assertTrue(text(step1).contains("Bağdat Caddesi No: 12 Daire 4"));
        // Tapping the agreement text opens the contract screen; its WebView is loaded with data
        // that includes the chosen order type.
        Activity contract = next(step1.findViewById(R.id.textViewAgreeemnt));
        assertTrue(shadowOf((WebView) contract.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL().data.contains("Order type: Home delivery"));
        contract.findViewById(R.id.buttonOk).performClick();
        // OK on the contract returns to step 1, and the agreement box is then ticked.
        assertEquals(step1, AppHost.run());
        assertTrue(((CheckBox) step1.findViewById(R.id.checkBoxAgreement)).isChecked());
        OrderConfirmS2 step2 = next(step1.findViewById(R.id.buttonNextStep));
        assertTrue(text(step2).contains("I have read and accept the distance sales contract"));
        click(step2, R.id.linearLayoutPaymentTypesList, "Pay at the door");
        // Pay at the door places the order at once, so the next screen is OrderResult with the new
        // order number.
        OrderResult result = next(step2.findViewById(R.id.buttonConfirmOrder));
        String orderID = ((TextView) result.findViewById(R.id.textView1)).getText().toString();
        assertTrue(text(result).contains("Order no: " + orderID));
        // Placing the order empties user 2's basket on the server.
        assertTrue(server.state().findAll("cartItems", "userID", "2").isEmpty());

        result.findViewById(R.id.buttonDone).performClick();
        // Done leaves the result screen; whatever comes up next is not OrderConfirm.
        assertFalse(AppHost.run() instanceof OrderConfirm);
        OrderList history = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), OrderList.class));
        // Two orders now: the seeded one and this one, which comes first at row 0 with the
        // basket's total.
        AppHost.until(() -> list(history, R.id.listViewOrderList).getCount() == 2);
        assertEquals(orderID, row(list(history, R.id.listViewOrderList), 0).get("orderID"));
        assertEquals("157.20 TL", row(list(history, R.id.listViewOrderList), 0).get("paymentFull"));
    }

    @Test
    public void securePaymentIsPaidAtTheBankThenPlaced() {
        OrderConfirm step1 = orderNow();
        click(step1, R.id.linearLayoutOrderTypesList, "Home delivery");
        ((CheckBox) step1.findViewById(R.id.checkBoxAgreement)).setChecked(true);
        OrderConfirmS2 step2 = next(step1.findViewById(R.id.buttonNextStep));
        click(step2, R.id.linearLayoutPaymentTypesList, "Credit card");
        fillCard(step2, "5406670000000001");
        SecurePayment bank = next(step2.findViewById(R.id.buttonConfirmOrder));
        String orderID = bank.getIntent().getStringExtra("orderID");
        // A card order exists before the bank step, with checkout "1" and the single-payment
        // choice stored as an order value.
        assertEquals("1", server.state().find("orders", "orderID", orderID).get("checkout"));
        assertEquals("Single payment (157.20 TL)", server.state().find("orderValues", "orderID", orderID, "field", "Installments").get("value"));

        // The card holder enters the code on the bank's page, which posts it to the bank.
        new Soap().GetSoap(server.baseUrl() + "/Bank.asmx", "", "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<Secure3DConfirm xmlns=\"http://tempuri.org/\"><orderID>" + orderID + "</orderID><code>123456</code></Secure3DConfirm></soap:Body></soap:Envelope>");
        // Passing 2100 and then waiting for the bank screen to finish gives its status check the
        // chance to see the confirmation and close.
        AppHost.pass(2100);
        AppHost.until(bank::isFinishing);
        AppHost.run();
        OrderResult result = (OrderResult) waitFor(OrderResult.class);
        assertEquals(orderID, ((TextView) result.findViewById(R.id.textView1)).getText().toString());
        // The server records the status change that the bank confirmation made.
        assertEquals("2", server.state().find("orders", "orderID", orderID).get("statusTypeID"));

        // A status check the server refuses is shown once: the next check waits for each reply, and an error ends them.
        AppHost.start(new Intent(RuntimeEnvironment.getApplication(), SecurePayment.class).putExtra("orderID", "0"));
        // Order ID "0" matches no order, so the server's refusal shows as this alert.
        AppHost.until(() -> alert().equals("The order could not be found."));
        // Three more rounds, each passing the check interval and pausing, give repeated checks the
        // chance to pile up alerts.
        for (int i = 0; i < 3; i++) {
            AppHost.pass(2100);
            AppHost.sleep(300);
            AppHost.pass(0);
        }
        // Exactly one alert with that message is still showing after the rounds.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && d instanceof AlertDialog
                && "The order could not be found.".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()))).count());
    }

    @Test
    public void cardFieldsAskInstallmentsAtSixDigitsAndTakeMonthAndYear() {
        OrderConfirm step1 = orderNow();
        click(step1, R.id.linearLayoutOrderTypesList, "Home delivery");
        ((CheckBox) step1.findViewById(R.id.checkBoxAgreement)).setChecked(true);
        OrderConfirmS2 step2 = next(step1.findViewById(R.id.buttonNextStep));
        click(step2, R.id.linearLayoutPaymentTypesList, "Credit card");
        EditText card = (EditText) find(step2.findViewById(R.id.linearLayoutPaymentDetailsList), "Card number");
        Spinner installments = (Spinner) spinners(step2.findViewById(R.id.linearLayoutPaymentDetailsList)).get(0);
        // Typed one character at a time so the field's handling sees each length; at five digits
        // the installments list still has a single entry.
        for (char c : "54066".toCharArray()) card.append(String.valueOf(c));
        assertEquals(1, installments.getAdapter().getCount());
        card.append("7");
        // The sixth digit groups the number in fours ("540667" shows as "5406 67") and makes the
        // installment options load.
        assertEquals("5406 67", card.getText().toString());
        AppHost.until(() -> installments.getAdapter().getCount() == 3);
        // Index 2 is three installments: 3 x 52.40 = 157.20, the basket total.
        assertEquals("3 installments x 52.40 TL", ((Map<?, ?>) installments.getAdapter().getItem(2)).get("name"));

        EditText expiry = (EditText) find(step2.findViewById(R.id.linearLayoutPaymentDetailsList), "Expiry date (month / year)");
        AlertDialog picker = openPicker(expiry);
        // Confirming the picker without touching its spinners leaves the field empty.
        press(picker);
        assertEquals("", expiry.getText().toString());
        picker = openPicker(expiry);
        ViewGroup spinners = (ViewGroup) shadowOf(picker).getView();
        ((Spinner) spinners.getChildAt(0)).setSelection(3);
        ((Spinner) spinners.getChildAt(1)).setSelection(2);
        press(picker);
        // Month index 3 gives "03" and year index 2 gives next year, so the expected text follows
        // the current date.
        assertEquals("03 - " + (Calendar.getInstance().get(Calendar.YEAR) + 1), expiry.getText().toString());
    }

    @Test
    public void missingMandatoryInputOrUntickedAgreementStopsNext() {
        OrderConfirm step1 = orderNow();
        // Collect in store needs a branch and the collector's name; both are listed in one alert.
        click(step1, R.id.linearLayoutOrderTypesList, "Collect in store");
        View next = step1.findViewById(R.id.buttonNextStep);
        next.performClick();
        assertTrue(alert().contains("Branch") && alert().contains("Name of the person collecting"));
        ((Spinner) spinners(step1.findViewById(R.id.linearLayoutOrderDetailsList)).get(0)).setSelection(2);
        ((EditText) find(step1.findViewById(R.id.linearLayoutOrderDetailsList), "Name of the person collecting")).setText("Test User");
        next.performClick();
        // Only the agreement is still missing, and no activity has started.
        assertTrue(alert().contains("Agreement") && !alert().contains("Branch"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        ((CheckBox) step1.findViewById(R.id.checkBoxAgreement)).setChecked(true);
        next(next);
        // waitFor accepts an OrderResult that is either started next or already on top.
        String orderID = ((TextView) waitFor(OrderResult.class).findViewById(R.id.textView1)).getText().toString();
        // The branch picked by spinner index 2 is stored by name as the order's Branch value.
        assertEquals("Zenlavik Store Beşiktaş", server.state().find("orderValues", "field", "Branch", "orderID", orderID).get("value"));
    }

    @Test
    public void addressIsAddedThenEdited() {
        AddressList book = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), AddressList.class));
        // One seeded address before the add.
        AppHost.until(() -> list(book, R.id.listViewAddressList).getCount() == 1);
        AddressAdd add = next(book.findViewById(R.id.customNavButtonAddressAdd));
        // ids and values pair by index; editText3, the typed city, is left out because the city
        // comes from spinner2.
        int[] ids = {R.id.editText1, R.id.editText2, R.id.editText4, R.id.editText5, R.id.editText6, R.id.editText7, R.id.editText8};
        String[] values = {"Work", "Test User", "Çankaya", "Atatürk Bulvarı 1", "06420", "05551234567", "11111111110"};
        for (int i = 0; i < ids.length; i++) ((EditText) add.findViewById(ids[i])).setText(values[i]);
        ((Spinner) add.findViewById(R.id.spinner2)).setSelection(6);
        AppHost.pass(100);
        add.findViewById(R.id.button1).performClick();
        AppHost.until(() -> alert().equals("Your address has been saved."));
        okAlert();
        AppHost.run();
        // Two addresses once the list reloads and the progress dialog is gone.
        assertTrue(AppHost.until(() -> list(book, R.id.listViewAddressList).getCount() == 2 && !progressShowing()));
        // work is the server's row itself; later asserts read it again without a new lookup and
        // see the edits made since.
        Map<String, String> work = server.state().find("addresses", "subject", "Work");
        // Spinner index 6 is stored with the city name Ankara.
        assertEquals("Ankara", work.get("cityName"));

        ListView rows = list(book, R.id.listViewAddressList);
        // Row 1 is the new address; clicking it opens AddressAdd filled in for editing.
        rows.performItemClick(null, 1, 1);
        AddressAdd edit = (AddressAdd) AppHost.run();
        AppHost.pass(100);
        assertEquals("Çankaya", ((EditText) edit.findViewById(R.id.editText4)).getText().toString());
        ((EditText) edit.findViewById(R.id.editText4)).setText("Kızılay");
        edit.findViewById(R.id.button1).performClick();
        AppHost.until(() -> alert().equals("Your address has been updated."));
        okAlert();
        AppHost.run();
        AppHost.until(() -> !progressShowing());
        assertTrue(row(list(book, R.id.listViewAddressList), 1).get("addressText").contains("Kızılay"));
        // The edit updates the row in place: user 2 still has two addresses.
        assertEquals(2, server.state().findAll("addresses", "userID", "2").size());
        assertEquals("Ankara", work.get("cityName"));

        // Moved abroad: the city is typed, and the city picked before for Türkiye is not sent.
        list(book, R.id.listViewAddressList).performItemClick(null, 1, 1);
        AddressAdd abroad = (AddressAdd) AppHost.run();
        AppHost.pass(100);
        ((Spinner) abroad.findViewById(R.id.spinner1)).setSelection(1);
        AppHost.pass(100);
        ((EditText) abroad.findViewById(R.id.editText3)).setText("London");
        abroad.findViewById(R.id.button1).performClick();
        AppHost.until(() -> alert().equals("Your address has been updated."));
        okAlert();
        AppHost.run();
        assertEquals("London", work.get("cityName"));
        // cityID "0" shows that no picked city was sent with the typed one.
        assertEquals("0", work.get("cityID"));
    }

    @Test
    public void orderHistoryOpensTheOrder() {
        OrderList history = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), OrderList.class));
        // One seeded order, whose detail shows order 100001 with two lines.
        AppHost.until(() -> list(history, R.id.listViewOrderList).getCount() == 1);
        list(history, R.id.listViewOrderList).performItemClick(null, 0, 0);
        OrderDetail detail = (OrderDetail) AppHost.run();
        AppHost.until(() -> "100001".equals(((TextView) detail.findViewById(R.id.textView1)).getText().toString()));
        assertEquals("Delivered", ((TextView) detail.findViewById(R.id.textView3)).getText().toString());
        assertEquals(2, list(detail, R.id.listView2).getCount());
        assertTrue(((TextView) detail.findViewById(R.id.textViewOrderTypeName)).getText().toString().contains("Home delivery"));
    }

    @Test
    public void storeTransactionsOpenTheirDetail() {
        OrderListStore store = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), OrderListStore.class));
        // One seeded store transaction, whose detail is 5001.
        AppHost.until(() -> list(store, R.id.listViewOrderList).getCount() == 1);
        list(store, R.id.listViewOrderList).performItemClick(null, 0, 0);
        OrderDetailStore detail = (OrderDetailStore) AppHost.run();
        AppHost.until(() -> "5001".equals(((TextView) detail.findViewById(R.id.textView1)).getText().toString()));
        assertEquals("180.00 TL", ((TextView) detail.findViewById(R.id.textView4)).getText().toString());
        assertEquals("Cinnamon roll", row(list(detail, R.id.listView2), 0).get("productName"));
    }

    @Test
    public void moreTabSearchesAndLogsOut() {
        TabActivity tabs = (TabActivity) AppHost.top();
        // The tab shadow's setCurrentTab calls AppHost.checkTabs, which gives AppHost its chance
        // to start the More tab's content.
        tabs.getTabHost().setCurrentTabByTag("5");
        ProcessMenu menu = AppHost.currentTab();
        ListView rows = list(menu, R.id.listViewSegCat);
        View loading = menu.findViewById(R.id.progressBarSegCat);
        // Waits twice: the menu's loading bar hides, run starts anything pending, then both the
        // bar and any progress dialog are gone.
        AppHost.until(() -> loading.getVisibility() != View.VISIBLE);
        AppHost.run();
        AppHost.until(() -> loading.getVisibility() != View.VISIBLE && !progressShowing());
        // "Share a post" opens the wizard with no stored state (stateID 0, ID 0): saving it adds the post all the same
        ((EditText) menu.findViewById(R.id.editTextSegCat)).setText("share");
        // Row 1 is clicked after the filter; row 0 is not clickable, as asserted for the "log"
        // filter below.
        rows.performItemClick(null, 1, 1);
        TabActivity wizard = (TabActivity) AppHost.run();
        assertTrue(AppHost.until(() -> { AppHost.pass(100); AppHost.run(); return wizard.getTabHost().getCurrentTab() >= 0; }));
        Activity form = AppHost.currentTab();
        LinearLayout inputs = form.findViewById(R.id.linearLayoutTabInputs);
        // More than one child: the label at 0, the input at 1.
        assertTrue(AppHost.until(() -> inputs.getChildCount() > 1));
        ((EditText) inputs.getChildAt(1)).setText("Shared from the More tab");
        form.findViewById(R.id.buttonScenarioAction).performClick();
        // Saving returns to the tab shell and adds the post even without stored wizard state.
        assertTrue(AppHost.until(() -> AppHost.run() == tabs && server.state().find("feeds", "text", "Shared from the More tab") != null));
        ((EditText) menu.findViewById(R.id.editTextSegCat)).setText("[+");
        // A filter that matches nothing still leaves two rows, the second reading Nothing found.
        assertEquals(2, rows.getCount());
        assertEquals("Nothing found", ((LVMMenuDetailItem) rows.getAdapter().getItem(1)).name);
        ((EditText) menu.findViewById(R.id.editTextSegCat)).setText("log");
        assertEquals(2, rows.getCount());
        assertFalse(rows.getAdapter().isEnabled(0));
        // The token is read before logout so the test can check the server drops it.
        String token = AppHost.global().getLoginToken();
        rows.performItemClick(null, 1, 1);
        assertTrue(AppHost.run() instanceof LoginActivity);
        // Logout reaches the server in the background, so the token is polled until it is gone.
        AppHost.until(() -> server.state().find("tokens", "token", token) == null);
        assertNull(server.state().find("tokens", "token", token));
    }

    @Test
    public void moreTabIsNotBlockedAfterASoapFault() {
        // Every GetTranTypeCategories call now gets a SOAP fault as its answer.
        server.on("GetTranTypeCategories", (r, s) -> Xml.fault("soap:Server", "Menu service failed"));
        ((TabActivity) AppHost.top()).getTabHost().setCurrentTabByTag("5");
        ProcessMenu menu = AppHost.currentTab();
        // The fault shows as a "Soap Error : " alert; after it, the progress dialog and loading
        // bar must be cleared so the tab stays usable.
        assertTrue(AppHost.until(() -> alert().equals("Soap Error : Menu service failed")));
        AppHost.run();
        assertFalse(progressShowing());
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.progressBarSegCat).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    /** The basket's "Order now": the user's seeded basket (157.20 TL with cargo), OrderConfirm started as ProductBasket starts it. */
    private OrderConfirm orderNow() {
        // Each basket row of user 2 becomes a product map, with the cart line's npID as
        // cartProductID.
        ArrayList<Map<String, String>> products = new ArrayList<>(), companies = new ArrayList<>();
        for (Map<String, String> item : server.state().findAll("cartItems", "userID", "2")) {
            HashMap<String, String> p = new HashMap<>();
            p.put("productID", item.get("productID"));
            p.put("cartProductID", item.get("npID"));
            p.put("count", item.get("count"));
            products.add(p);
        }
        HashMap<String, String> company = new HashMap<>();
        company.put("companyID", "1");
        companies.add(company);
        // The extras copy the basket screen's: one company with ID 1, empty prepaid and promotion
        // lists, and a total of 157.20.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderConfirm.class)
                .putExtra("product", products).putExtra("company", companies)
                .putExtra("prepaid", new ArrayList<Map<String, String>>()).putExtra("promotion", new ArrayList<Map<String, String>>())
                .putExtra("totalPayment", "157.20").putExtra("typeId", 1).putExtra("autoPilot", "0");
        OrderConfirm step1 = AppHost.start(intent);
        // Order types are built after the screen asks the server, so this waits until at least one
        // shows.
        AppHost.until(() -> ((ViewGroup) step1.findViewById(R.id.linearLayoutOrderTypesList)).getChildCount() > 0);
        return step1;
    }

    private void fillCard(Activity step2, String number) {
        View details = step2.findViewById(R.id.linearLayoutPaymentDetailsList);
        ((EditText) find(details, "Card number")).setText(number);
        ((EditText) find(details, "Name on the card")).setText("Test User");
        ((EditText) find(details, "Security code (CVV)")).setText("123");
        // Month index 3 and year index 3 give a valid expiry for the card.
        AlertDialog picker = openPicker((EditText) find(details, "Expiry date (month / year)"));
        ViewGroup spinners = (ViewGroup) shadowOf(picker).getView();
        ((Spinner) spinners.getChildAt(0)).setSelection(3);
        ((Spinner) spinners.getChildAt(1)).setSelection(3);
        press(picker);
    }

    private AlertDialog openPicker(EditText expiry) {
        // An ACTION_UP touch opens the expiry picker; the newest dialog is taken as that picker.
        expiry.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks a view, waits for the screen it starts and gives it (after the work the screen asked the server for). */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T next(View button) {
        button.performClick();
        // peek, not get, so the started intent stays for run to start.
        AppHost.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        T top = (T) AppHost.run();
        // Waits for the new screen's server work to end, measured by its progress dialog.
        AppHost.until(() -> !progressShowing());
        return top;
    }

    private Activity waitFor(Class<? extends Activity> type) {
        // Either a start is pending or the wanted screen is already on top; run then brings it up.
        AppHost.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null || type.isInstance(AppHost.top()));
        Activity top = AppHost.run();
        // Fails with the actual screen's name when the wrong activity came up.
        assertTrue(type.getSimpleName() + " expected, was " + top, type.isInstance(top));
        return top;
    }

    private static void click(Activity activity, int listId, String label) {
        find(activity.findViewById(listId), label).performClick();
    }

    /** The first TextView below root whose text or hint is label. */
    private static View find(View root, String label) {
        // Matches text or hint, so empty inputs are found by their hint; the search is
        // depth-first, so the first match in child order wins, and it returns null when there is
        // none.
        if (root instanceof TextView && (label.equals(((TextView) root).getText().toString())
                || (((TextView) root).getHint() != null && label.equals(((TextView) root).getHint().toString())))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static ArrayList<View> spinners(View root) {
        ArrayList<View> out = new ArrayList<>();
        // Looks only at direct children, in order, so index 0 is the layout's first spinner.
        for (int i = 0; i < ((LinearLayout) root).getChildCount(); i++) {
            if (((LinearLayout) root).getChildAt(i) instanceof Spinner) out.add(((LinearLayout) root).getChildAt(i));
        }
        return out;
    }

    private static ListView list(Activity activity, int id) {
        return (ListView) activity.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> row(ListView list, int position) {
        return (Map<String, String>) list.getAdapter().getItem(position);
    }

    private static String text(Activity activity) {
        return AppHost.screenText(activity);
    }

    private static boolean progressShowing() {
        // Counts only dialogs still showing, not every dialog shown during the test.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof ProgressDialog && d.isShowing()) return true;
        return false;
    }

    private static AlertDialog lastAlert() {
        AlertDialog last = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // ProgressDialog extends AlertDialog, so it is left out; the last showing alert in the
            // list wins.
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) last = (AlertDialog) d;
        }
        return last;
    }

    /** The message of the alert on screen ("" when none). */
    private static String alert() {
        AlertDialog d = lastAlert();
        // No alert on screen gives "", so contains and equals checks fail cleanly.
        return d == null ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    private static void okAlert() {
        press(lastAlert());
    }

    /** Presses a dialog's positive button (its listener runs from the main looper). */
    private static void press(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The always-true condition only gives AppHost one turn, so the listener queued by the
        // click runs before the caller goes on.
        AppHost.until(() -> true);
    }
}

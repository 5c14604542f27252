/*
 * Drives the app from its launch against a StubServer, one fresh server per test, and checks the
 * basket, coupons, prepaid amounts, point redemption, prepaid card loading and the card screen.
 * Each test taps views as a user would, lets AppHost.run play Android's part in starting,
 * finishing and resuming activities, and polls with AppHost.until for the screens that fill in
 * after a server answer. Assertions read view text, the app's Global state and the server's stored
 * rows. The private helpers at the end find rows, read quantities and texts, and match the showing
 * dialog.
 */
package com.zenlavik.tedxand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlavik.tedxand.OrderConfirm.OrderConfirm;
import com.zenlavik.tedxand.Prepaid.PrepaidS1;
import com.zenlavik.tedxand.Prepaid.PrepaidS2;
import com.zenlavik.tedxand.ProductBasket.ProductBasket;
import com.zenlavik.tedxand.ProductBasket.ProductBasketPrepaid;
import com.zenlavik.tedxand.ProductBasket.ProductBasketPromotion;
import com.zenlavik.tedxand.ProductBasket.ProductBasketSection.listViewDetailItem;
import com.zenlavik.tedxand.pointUsing.PointUsing;
import com.zenlavik.tedxand.pointUsing.PointUsingBasket;
import com.zenlavik.tedxand.pointUsing.PointUsingResponse;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Basket, point redemption, prepaid payments and the card, from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class BasketTest {
    /**
     * Per-test server; tests read its state() to check what the app stored and edit it to set up a
     * case.
     */
    private StubServer server;

    @Before
    public void setUp() {
        // Starts on a free port and points Global's URLs at it, so this has to happen before any
        // login.
        server = AppHost.startServer();
        // Saves a chosen country and language so that launch lands on the login screen instead of
        // the country choice.
        AppHost.chosenCountry();
    }

    @After
    public void tearDown() {
        // Stopped after every test, so the next test's server starts from its own initial data.
        server.stop();
    }

    @Test
    public void basketQuantityChangeAndDelete() {
        TabActivity tabs = login("test@demo.example");
        tabs.findViewById(R.id.customNavButtonBasket).performClick();
        // The basket opens over one or more run cycles, so runTo keeps running until it is the top
        // screen.
        ProductBasket basket = runTo(ProductBasket.class);
        // The rows arrive from the server after the screen opens, hence the polling rather than a
        // direct read.
        assertTrue(AppHost.until(() -> quantity(basket, "Ceramic mug") == 1));

        // button3 on this row raises its quantity; the basket has to stay on top, with no other
        // screen started.
        row(basket, "Ceramic mug").findViewById(R.id.button3).performClick();
        assertSame(basket, AppHost.run());
        assertTrue(AppHost.until(() -> quantity(basket, "Ceramic mug") == 2));
        // The badge follows the server's count: 7 after this increase, then 5 once the mug row
        // with its 2 is gone.
        assertEquals(7, AppHost.global().getServerBasketBadge());

        // button1 asks for a confirmation first; only the dialog's positive button makes the
        // delete go through.
        row(basket, "Ceramic mug").findViewById(R.id.button1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertSame(basket, AppHost.run());
        // quantity gives -1 when no row has the name, so -1 here means the mug row has left the
        // list.
        assertTrue(AppHost.until(() -> quantity(basket, "Ceramic mug") == -1 && quantity(basket, "Croissant") == 3));
        assertEquals(5, AppHost.global().getServerBasketBadge());
        assertEquals("127.20 TL", text(basket, R.id.basketTotalGrandTotal));

        // The auto-pilot switched on in its dialog goes with the order.
        basket.findViewById(R.id.customNavButtonAutoPilot).performClick();
        // Confirming the auto-pilot dialog switches it on; the intent extra checked below shows it
        // was passed to the checkout.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertSame(basket, AppHost.run());
        basket.findViewById(R.id.buttonOrderNow).performClick();
        OrderConfirm checkout = runTo(OrderConfirm.class);
        assertEquals("1", checkout.getIntent().getStringExtra("autoPilot"));

        // Back on the basket after the session has ended: the refused reload empties the list and tells it so.
        server.state().remove("tokens", "userID", "2");
        // Finishing the checkout lets run destroy it and resume the basket, which then reloads
        // from the server.
        checkout.finish();
        assertSame(basket, runTo(ProductBasket.class));
        assertTrue(AppHost.until(() -> dialogSays(basket.getString(R.string.textBasketIsEmpty))));
        ListView list = (ListView) basket.findViewById(R.id.listViewBasketList);
        assertEquals(0, list.getAdapter().getCount());
        // Both the adapter count and the ListView's own count have to be zero, so rows left over
        // from before the reload also fail the test.
        assertEquals(0, list.getCount());
    }

    @Test
    public void basketCouponAndPrepaidLowerTheTotal() {
        login("test@demo.example").findViewById(R.id.customNavButtonBasket).performClick();
        ProductBasket basket = runTo(ProductBasket.class);
        // The starting total; every later step is checked against it.
        assertTrue(AppHost.until(() -> text(basket, R.id.basketTotalGrandTotal).equals("157.20 TL")));
        ListView list = (ListView) basket.findViewById(R.id.listViewBasketList);

        // Row 0 comes straight from the adapter, and its button3 opens the coupon screen.
        list.getAdapter().getView(0, null, list).findViewById(R.id.button3).performClick();
        ProductBasketPromotion coupons = runTo(ProductBasketPromotion.class);
        ListView couponList = (ListView) coupons.findViewById(R.id.listViewProductBasketPromotion);
        ((CheckBox) couponList.getAdapter().getView(0, null, couponList).findViewById(R.id.checkbox1)).setChecked(true);
        coupons.findViewById(R.id.buttonBasketPromotionUpdate).performClick();
        assertSame(basket, runTo(ProductBasket.class));
        // Checking the first coupon and updating takes 10 off: 157.20 becomes 147.20.
        assertTrue(AppHost.until(() -> text(basket, R.id.basketTotalGrandTotal).equals("147.20 TL")));

        list.getAdapter().getView(0, null, list).findViewById(R.id.button1).performClick();
        // With the prepaid field left empty, the apply still reports success but leaves the total
        // at 147.20.
        Activity unused = runTo(ProductBasketPrepaid.class); // nothing typed: nothing is used
        unused.findViewById(R.id.buttonPrepaidAdd).performClick();
        assertTrue(AppHost.until(() -> dialogSays("Your prepaid amount has been applied to the basket.")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertSame(basket, runTo(ProductBasket.class));
        assertTrue(AppHost.until(() -> text(basket, R.id.basketTotalGrandTotal).equals("147.20 TL")));

        list.getAdapter().getView(0, null, list).findViewById(R.id.button1).performClick();
        Activity prepaid = runTo(ProductBasketPrepaid.class);
        ((EditText) prepaid.findViewById(R.id.editTextPrepaid)).setText("5");
        prepaid.findViewById(R.id.buttonPrepaidAdd).performClick();
        assertTrue(AppHost.until(() -> dialogSays("Your prepaid amount has been applied to the basket.")));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertSame(basket, runTo(ProductBasket.class));
        // Applying a prepaid amount of 5 lowers 147.20 to 142.20.
        assertTrue(AppHost.until(() -> text(basket, R.id.basketTotalGrandTotal).equals("142.20 TL")));

        basket.findViewById(R.id.buttonOrderNow).performClick(); // the checkout charges the same
        OrderConfirm checkout = runTo(OrderConfirm.class);
        // Polled because the checkout fills its texts after a server call.
        assertTrue(AppHost.until(() -> AppHost.screenText(checkout).contains("142.20 TL")));
    }

    @Test
    public void emptyBasketAndNoCardShowTheirMessages() {
        // Removing the card row of user 3 for company 1 makes the card tab show its no-card
        // message.
        server.state().remove("cards", "userID", "3", "companyID", "1");
        TabActivity tabs = login("admin@mail.example");
        tabs.findViewById(R.id.customNavButtonBasket).performClick();
        ProductBasket basket = runTo(ProductBasket.class);
        assertTrue(AppHost.until(() -> dialogSays(basket.getString(R.string.textBasketIsEmpty))));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Accepting the empty-basket dialog closes the basket, which leaves the tab shell on top.
        assertSame(tabs, AppHost.run());
        // Selecting by tag goes through AppHost.checkTabs on the next looper round, which starts
        // that tab's content.
        tabs.getTabHost().setCurrentTabByTag("3");
        assertTrue(AppHost.until(() -> dialogSays("You have no card at Zenlavik Demo.")));
    }

    @Test
    public void promotionRedeemedForPointsGivesItsQr() {
        PointUsing redeem = redeemTab();
        // Tapping the same promotion twice keeps one basket entry and raises its quantity, to "2"
        // as checked next.
        addPromotion(redeem, "Gifts", 0);
        addPromotion(redeem, "Gifts", 0);
        assertEquals("2", AppHost.global().getPromotionBasketList().get(0).get("quantity"));

        redeem.findViewById(R.id.myBasketButton).performClick();
        runTo(PointUsingBasket.class).findViewById(R.id.redeemButton).performClick();
        PointUsingResponse response = runTo(PointUsingResponse.class);
        assertTrue(AppHost.until(() -> ((ImageView) response.findViewById(R.id.pointUsingQRImageView)).getDrawable() != null));
        // Two at 300 points each make 600, and the 1500 shown at the start minus 600 leaves 900.
        assertTrue(text(response, R.id.pointUsingTextView).startsWith("Redeemed 2 x Free coffee for 600 Points.\nPoints left: 900"));
        // The server's card row has to agree with the screen.
        assertEquals("900", server.state().find("cards", "userID", "2", "companyID", "1").get("point"));

        response.findViewById(R.id.doneButton).performClick();
        AppHost.run();
        // Done finishes the response screen, which empties the app's promotion basket.
        assertTrue(AppHost.global().getPromotionBasketList().isEmpty());
    }

    @Test
    public void promotionAddBasketRefusesPastStockOrPoints() {
        PointUsing redeem = redeemTab();
        // The first promotion of this group is out of stock, so the tap only shows a toast.
        addPromotion(redeem, "Genel", 0);
        assertEquals(redeem.getString(R.string.textOutOfStock), ShadowToast.getTextOfLatestToast());
        addPromotion(redeem, "Gifts", 1);
        addPromotion(redeem, "Gifts", 1);
        // The second tap on the same promotion is refused for lack of points, so one entry with
        // quantity 1 remains.
        assertEquals(redeem.getString(R.string.textPointInsufficent), ShadowToast.getTextOfLatestToast());
        assertEquals(1, AppHost.global().getPromotionBasketList().size());
        assertEquals("1", AppHost.global().getPromotionBasketList().get(0).get("quantity"));
    }

    @Test
    public void prepaidPaymentLoadsTheCard() {
        // The order detail inputs are reached by their position in the layout.
        ViewGroup details = orderType(0);
        ((EditText) details.getChildAt(0)).setText("20");
        ((EditText) details.getChildAt(2)).setText("admin@mail.example");
        ((Spinner) details.getChildAt(4)).setSelection(1);
        AppHost.top().findViewById(R.id.buttonNextStep).performClick();
        PrepaidS2 payment = runTo(PrepaidS2.class);
        ViewGroup types = (ViewGroup) payment.findViewById(R.id.linearLayoutPaymentTypesList);
        // The third payment type shows the inputs filled in next.
        types.getChildAt(2).performClick();
        ViewGroup inputs = (ViewGroup) payment.findViewById(R.id.linearLayoutPaymentDetailsList);
        ((EditText) inputs.getChildAt(0)).setText("ADMIN USER");
        ((EditText) inputs.getChildAt(2)).setText("TR330006100519786457841326");
        payment.findViewById(R.id.buttonConfirmOrder).performClick();
        assertTrue(AppHost.until(() -> dialogSays("20.00 TL has been loaded onto your Zenlavik Demo card. Prepaid balance: 120.00 TL.")));
        // Loading 20.00 gives a 120.00 balance, so the card held 100.00 before.
        assertEquals("120.00", server.state().find("cards", "userID", "3", "companyID", "1").get("prepaid"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run();
        // After the confirmation dialog the payment screens are closed and the tab shell is on top
        // again.
        assertTrue(AppHost.top() instanceof TabActivity);
    }

    @Test
    public void nextWithoutAnOrderTypeAsksForOne() {
        login("admin@mail.example");
        // Started directly, not through the More menu, so it is pushed on AppHost's stack above
        // the tab shell.
        Activity prepaid = AppHost.start(new Intent(AppHost.global(), PrepaidS1.class));
        ViewGroup types = (ViewGroup) prepaid.findViewById(R.id.linearLayoutOrderTypesList);
        // Five order type rows show once the server's list has been read.
        assertTrue(AppHost.until(() -> types.getChildCount() == 5));
        prepaid.findViewById(R.id.buttonNextStep).performClick();
        assertTrue(AppHost.until(() -> dialogSays("Please check:\n* Order type is required.\n")));
        // The missing order type keeps the prepaid screen on top, with no next step started.
        assertEquals(prepaid, AppHost.run());
    }

    @Test
    public void orderTypeWithoutPaymentGoesStraightOn() {
        ViewGroup details = orderType(3);
        ((Spinner) details.getChildAt(0)).setSelection(2);
        ((EditText) details.getChildAt(2)).setText("admin@mail.example");
        AppHost.top().findViewById(R.id.buttonNextStep).performClick();
        runTo(PrepaidS2.class);
        // This order type needs no payment, so the second step reports the new card at once.
        assertTrue(AppHost.until(() -> dialogSays("Your RollHouse Cafe card is ready. It is in your cards now.")));
        // The new card row for user 3 and company 2 exists on the server.
        assertNotNull(server.state().find("cards", "userID", "3", "companyID", "2"));
    }

    @Test
    public void cardShowsItsNumberAndQr() {
        TabActivity tabs = login("test@demo.example");
        tabs.getTabHost().setCurrentTabByTag("3");
        MyCards card = AppHost.currentTab();
        // The card's texts come from the server, so the number is polled; the QR and the other
        // texts are read after it.
        assertTrue(AppHost.until(() -> text(card, R.id.cardNumberTextView).equals("6034 1000 2000 3000 4000 01")));
        assertNotNull(((ImageView) card.findViewById(R.id.qrCodeImageView)).getDrawable());
        assertEquals("1.500 Points", text(card, R.id.pointTextView));
        assertEquals("Zenlavik Demo", text(card, R.id.cardNameTextView));

        card.findViewById(R.id.scanCodeButton).performClick();
        // run still gives the tab shell, so the scan button leaves no other screen on top.
        assertSame(tabs, AppHost.run());
    }

    // ------------------------------------------------------------------ steps

    /** Logs in from the app's start (password 123456) and gives the tab shell. */
    private static TabActivity login(String email) {
        return AppHost.login(email);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T runTo(Class<T> type) {
        // At most ten run calls, each of up to 60 idle rounds, before the assertion below fails.
        for (int i = 0; i < 10 && !type.isInstance(AppHost.top()); i++) {
            AppHost.run();
        }
        // The failure message names the activity that was on top instead.
        assertTrue("on " + AppHost.top(), type.isInstance(AppHost.top()));
        return (T) AppHost.top();
    }

    private static PointUsing redeemTab() {
        login("test@demo.example").getTabHost().setCurrentTabByTag("4");
        PointUsing redeem = AppHost.currentTab();
        // Waits for the points the server reports, so the promotion lists are loaded before any
        // tap.
        assertTrue(AppHost.until(() -> text(redeem, R.id.pointTextView).equals("1500 Points")));
        return redeem;
    }

    /** Taps a promotion of a group on the redeem tab, as the user does. */
    private static void addPromotion(PointUsing redeem, String group, int index) {
        ListView list = (ListView) redeem.findViewById(R.id.listView1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each outer row is a map, and its groupName tells which promotion group that row
            // holds.
            if (group.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("groupName"))) {
                View row = list.getAdapter().getView(i, null, list);
                ((AdapterView<?>) row.findViewById(R.id.listView2)).performItemClick(null, index, index);
                AppHost.run();
                return;
            }
        }
        throw new AssertionError("no group " + group);
    }

    /** Opens the prepaid payment screen as the More menu does (admin user), picks an order type row, gives its inputs. */
    private static ViewGroup orderType(int row) {
        login("admin@mail.example");
        Activity prepaid = AppHost.start(new Intent(AppHost.global(), PrepaidS1.class));
        ViewGroup types = (ViewGroup) prepaid.findViewById(R.id.linearLayoutOrderTypesList);
        assertTrue(AppHost.until(() -> types.getChildCount() == 5));
        types.getChildAt(row).performClick();
        return (ViewGroup) prepaid.findViewById(R.id.linearLayoutOrderDetailsList);
    }

    private static View row(ProductBasket basket, String name) {
        ListView list = (ListView) basket.findViewById(R.id.listViewBasketList);
        // The adapter is null until the basket's first load, so the loop just ends and the method
        // gives null.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Only detail items carry a name; other kinds of row are skipped.
            if (item instanceof listViewDetailItem && ((listViewDetailItem) item).name.equals(name)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    private static int quantity(ProductBasket basket, String name) {
        View row = row(basket, name);
        return row == null ? -1 : Integer.parseInt(((EditText) row.findViewById(R.id.editText1)).getText().toString());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean dialogSays(String message) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Only a showing dialog counts; String.valueOf turns a missing message into "null", so the
        // comparison fails instead of throwing.
        return dialog != null && dialog.isShowing() && message.equals(String.valueOf(org.robolectric.Shadows.shadowOf(dialog).getMessage()));
    }
}

package com.zenlavik.tedxand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import android.support.v4.view.ViewPager;

import com.zenlavik.scenariowizard.ScenarioWizardTabs;
import com.zenlavik.tedxand.mainMenuTab.CustomViews.RollHouse.RollHouse;
import com.zenlavik.tedxand.mainMenuTab.MainMenuProduct;
import com.zenlavik.tedxand.mainMenuTab.MainMenuProductDetail;
import com.zenlavik.tedxand.mainMenuTab.MainMenuProductSearchResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** The shop from the app's start: product groups, product detail, search, RollHouse home. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = AppHost.startServer();
        AppHost.chosenCountry();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Starts the app, logs in (test user, or guest) and gives the tab screen. */
    private MainMenuTab login(boolean guest) {
        return AppHost.login(guest ? null : "test@demo.example");
    }

    private <T extends Activity> T tab(MainMenuTab home, String tag) {
        AppHost.tab(home, tag);
        return AppHost.currentTab();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The shop tab's group list once loaded. */
    private ListView groups(MainMenuProduct shop) {
        ListView groups = (ListView) shop.findViewById(R.id.listView1);
        assertTrue(AppHost.until(() -> groups.getAdapter() != null && groups.getAdapter().getCount() == 3));
        return groups;
    }

    /** Taps a product of a group's horizontal list and gives the detail screen once loaded. */
    private MainMenuProductDetail openProduct(MainMenuTab home, int group, int product, String name) {
        ListView groups = groups(tab(home, "2"));
        AdapterView<?> products = (AdapterView<?>) groups.getAdapter().getView(group, null, groups).findViewById(R.id.listView2);
        products.performItemClick(null, product, 0);
        AppHost.run();
        MainMenuProductDetail detail = (MainMenuProductDetail) AppHost.top();
        assertTrue(AppHost.until(() -> text(detail, R.id.textView1).equals(name)));
        AppHost.run();
        return detail;
    }

    @Test
    public void groupsShowTheirProducts() {
        ListView groups = groups(tab(login(false), "2"));
        @SuppressWarnings("unchecked")
        Map<String, String> coffee = (Map<String, String>) groups.getAdapter().getItem(0);
        assertEquals("Coffee", coffee.get("groupName"));
        View row = groups.getAdapter().getView(2, null, groups);
        AdapterView<?> beans = (AdapterView<?>) row.findViewById(R.id.listView2);
        assertEquals(23, beans.getAdapter().getCount());
        View tile = beans.getAdapter().getView(0, null, beans);
        assertEquals("Bean blend 01", ((TextView) tile.findViewById(R.id.text1)).getText().toString());
    }

    @Test
    public void detailOptionsSetThePriceAndAddToBasketRaisesTheBadge() {
        MainMenuProductDetail detail = openProduct(login(false), 0, 0, "Latte");
        Spinner size = (Spinner) detail.findViewById(R.id.spinner1);
        Spinner milk = (Spinner) detail.findViewById(R.id.spinner2);
        assertEquals("4.00 TRY", text(detail, R.id.textView2));
        assertEquals("3.60 TRY", text(detail, R.id.textView3));
        // Small (disc 3.60) with Oat (disc 4.00, +0.50): Oat has the highest discounted price.
        milk.setSelection(1);
        assertTrue(AppHost.until(() -> text(detail, R.id.textView3).equals("4.50 TRY")));
        assertEquals("4.90 TRY", text(detail, R.id.textView2));
        assertEquals("%9.0", text(detail, R.id.pointNameTextView));
        // Large (disc 4.50) now beats Oat; Oat's single price is still added.
        size.setSelection(1);
        assertTrue(AppHost.until(() -> text(detail, R.id.textView3).equals("5.00 TRY")));
        assertEquals("5.50 TRY", text(detail, R.id.textView2));
        assertEquals("0.50 TRY", text(detail, R.id.textView5));

        detail.findViewById(R.id.buttonProductQuantityPlus).performClick();
        detail.findViewById(R.id.buttonProductAddBasket).performClick();
        // The seeded basket holds 6: two lattes make 8.
        assertTrue(AppHost.until(() -> text(detail, R.id.customNavButtonBasketBadge).equals("8")));
        assertEquals(8, AppHost.global().getServerBasketBadge());
        Map<String, String> line = server.state().find("cartItems", "userID", "2", "productID", "1");
        assertEquals("2", line.get("count"));
        assertEquals("5.00", line.get("discountedPrice"));
        assertEquals("Size: Large, Milk: Oat", line.get("options"));
        // The detail reloads after the add: the options are shown once, not twice.
        AppHost.run();
        assertEquals(2, size.getAdapter().getCount());
        assertEquals(2, milk.getAdapter().getCount());

        // The image opens the product's images, one page dot each.
        detail.findViewById(R.id.imageView1).performClick();
        assertEquals(3, ((LinearLayout) AppHost.run().findViewById(R.id.linearLayoutPages)).getChildCount());
    }

    @Test
    public void buyNowChargesTheTypedQuantityAtTheOptionPrice() {
        MainMenuProductDetail detail = openProduct(login(false), 0, 0, "Latte");
        ((Spinner) detail.findViewById(R.id.spinner2)).setSelection(1);
        assertTrue(AppHost.until(() -> text(detail, R.id.textView3).equals("4.50 TRY")));
        EditText quantity = (EditText) detail.findViewById(R.id.editTextProductQuantity);
        quantity.setText("");
        detail.findViewById(R.id.buttonProductAddBasket).performClick();
        detail.findViewById(R.id.buttonProductQuantityMinus).performClick();
        AppHost.run();
        assertEquals(null, server.state().find("cartItems", "userID", "2", "productID", "1"));
        quantity.setText("3");
        detail.findViewById(R.id.buttonProductBuyNow).performClick();
        Activity confirm = AppHost.run();
        assertEquals("13.50", confirm.getIntent().getStringExtra("totalPayment"));
    }

    @Test
    public void outOfStockLeavesTheButtonsOff() {
        MainMenuProductDetail detail = openProduct(login(false), 1, 1, "Seasonal pie");
        assertFalse(detail.findViewById(R.id.buttonProductAddBasket).isEnabled());
        assertFalse(detail.findViewById(R.id.buttonProductBuyNow).isEnabled());
    }

    @Test
    public void guestIsSentToLogin() {
        MainMenuProductDetail detail = openProduct(login(true), 1, 0, "Croissant");
        detail.findViewById(R.id.buttonProductAddBasket).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity2.class.getName(), next.getComponent().getClassName());
        assertTrue(server.state().findAll("cartItems", "userID", "1").isEmpty());
    }

    @Test
    public void searchLoadsTheNextPageAtTheBottom() {
        // 25 more bean blends: "blend" then finds 48 products, three pages of 20.
        for (int n = 24; n <= 48; n++) {
            server.state().insert("products", "productID", String.valueOf(100 + n), "companyID", "1", "groupID", "3",
                    "name", "Bean blend " + n, "details", "Whole coffee beans", "image", "beans_01", "images", "",
                    "price", "9.00", "discountedPrice", "9.00", "discount", "0", "point", "2", "stock", "-1",
                    "deliveryFee", "0", "deliveryTime", "0", "barcode", "86900001" + n, "crCode", "TRY",
                    "crUnicode", "₺", "npID", "0", "sortID", String.valueOf(10 + n));
        }
        MainMenuProduct shop = tab(login(false), "2");
        ((EditText) shop.findViewById(R.id.editTextSearchProduct)).setText("blend");
        shop.findViewById(R.id.imageButtonSearchProduct).performClick();
        AppHost.run();
        MainMenuProductSearchResult search = (MainMenuProductSearchResult) AppHost.top();
        ListView list = (ListView) search.findViewById(R.id.listViewSearchResult);
        assertTrue(AppHost.until(() -> list.getAdapter().getCount() == 20));

        // The user reaches the bottom, and the list is laid out twice before the next page's reply
        // is shown: each layout sees the last row and asks for the same next page. The requests are
        // answered at once (no worker thread); their replies wait on the main thread until idle.
        list.setSelection(19);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            for (int pass = 0; pass < 2; pass++) {
                list.requestLayout();
                list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
                list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            }
        } finally {
            ShadowPausedAsyncTask.overrideExecutor(null);
        }
        // The second page is shown once, not twice.
        assertTrue(AppHost.until(() -> list.getAdapter().getCount() == 40));
        View row = list.getAdapter().getView(22, null, list);
        assertEquals("Bean blend 23", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertEquals("Zenlavik Demo", ((TextView) row.findViewById(R.id.text2)).getText().toString());

        // Scrolling to the bottom again still loads the last page: the repeated reply did not end paging.
        list.setSelection(39);
        assertTrue("the third page is not loaded after a repeated page reply",
                AppHost.until(() -> list.getAdapter().getCount() == 48));
        row = list.getAdapter().getView(47, null, list);
        assertEquals("Bean blend 48", ((TextView) row.findViewById(R.id.text1)).getText().toString());
    }

    @Test
    public void rollHouseBuildsItsSectionsAndMenu() {
        RollHouse home = tab(login(false), "27");
        assertTrue(AppHost.until(() -> text(home, R.id.textViewOffice).equals("Moda branch, open 08:00-22:00")));
        assertEquals("Today 10% off all pastries", text(home, R.id.textViewDiscount));
        assertEquals(2, ((ViewPager) home.findViewById(R.id.viewPagerSlider)).getAdapter().getCount());
        assertEquals(2, ((ViewPager) home.findViewById(R.id.viewPagerAnnouncement)).getAdapter().getCount());
        GridView buttons = (GridView) home.findViewById(R.id.gridViewButtons);
        assertTrue(AppHost.until(() -> { AppHost.pass(20); return buttons.getAdapter().getCount() == 4; }));

        // The discount banner opens the wizard of its own action (437), with its own input and table.
        home.findViewById(R.id.relativeLayoutDiscount).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(ScenarioWizardTabs.class.getName(), next.getComponent().getClassName());
        List<Map<String, String>> params = AppHost.global().getScenarioWizardParameter();
        assertEquals("discountID", params.get(params.size() - 1).get("fieldName"));
        assertEquals("14", params.get(params.size() - 1).get("tableID"));
        assertTrue(opensTabs(437));

        // The menu: the tabs of tran 435 and the logout row.
        home.findViewById(R.id.buttonMenu).performClick();
        LinearLayout menu = (LinearLayout) home.findViewById(R.id.relativeLayoutFilterMenuL);
        assertTrue(AppHost.until(() -> menu.getChildCount() == 3));
        assertEquals("My profile", ((TextView) ((LinearLayout) menu.getChildAt(0)).getChildAt(0)).getText().toString());

        // The buttons, slides and announcements open the wizards of their actions too.
        buttons.performItemClick(null, 0, 0);
        assertTrue(opensTabs(433));
        ((ViewPager) home.findViewById(R.id.viewPagerSlider)).getChildAt(0).performClick();
        assertTrue(opensTabs(434));
        ((ViewPager) home.findViewById(R.id.viewPagerAnnouncement)).getChildAt(0).performClick();
        assertTrue(opensTabs(436));
    }

    /** Starts the wizard the app asked for last, of tranID: true once it shows tabs (none when the transaction has none). */
    private static boolean opensTabs(int tranID) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(tranID, next.getIntExtra("tranID", 0));
        TabActivity wizard = AppHost.start(next);
        return AppHost.until(() -> wizard.getTabHost().getTabWidget().getTabCount() > 0);
    }
}

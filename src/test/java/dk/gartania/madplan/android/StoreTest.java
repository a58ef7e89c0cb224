/*
 * Drives the pack store, pack details, the purchase screens and the subscription plans under
 * Robolectric against a StandInServer that setUp starts fresh for each test and tearDown stops.
 * Tests build screens through openStore and openDetail, which wait until the pager or the download
 * button exists, then read rows straight from the adapters. The list, visibleSelectButton and
 * collect helpers find views by walking the hierarchy, picking lists by row count and buttons by
 * id and text. Billing state lives in static IabHelper and BillingHelper calls, so both setUp and
 * tearDown clear it to keep an owned purchase from reaching the next test.
 */
package dk.gartania.madplan.android;

import static dk.gartania.madplan.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.Purchase;
import com.google.android.material.tabs.TabLayout;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.service.SyncHelper;
import dk.gartania.madplan.android.util.BillingHelper;
import dk.gartania.madplan.android.util.FoodPlannerUtils;
import dk.gartania.madplan.server.StandInServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The store, its packs and downloads, the plans screen and the help screens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private static final String USER = "cook@example.com";
    /**
     * Pack ids as the server serves them; recipes downloaded from a pack are looked up as pack id
     * * 1000 + position, e.g. 101 * 1000 + 2 = 101002 for Chicken Rice Bowl.
     */
    private static final long FREE_PACK = 101, PAID_PACK = 103;
    /**
     * The SKU the paid pack's purchase intent carries; ownForTest must use the same productId for
     * the pack to count as purchased.
     */
    private static final String PAID_SKU = "pack_family_week";

    private StandInServer server;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // Reset comes before the server starts and the app is pointed at it, so nothing from an
        // earlier test is still loaded.
        TestSupport.reset();
        server = StandInServer.start(0);
        ctx = RuntimeEnvironment.getApplication();
        TestSupport.useServer(server);
        IabHelper.clearForTest();
        // An empty inventory means nothing is owned until a test calls ownForTest.
        BillingHelper.loadInventory(new ArrayList<>());
    }

    @After
    public void tearDown() {
        TestSupport.end();
        IabHelper.clearForTest();
        server.stop();
    }

    @Test
    public void storeListsPacksWithStatusAndOpensDetail() {
        StoreActivity store = openStore(new Intent(ctx, StoreActivity.class));
        ViewPager pager = store.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals("Sections", pager.getAdapter().getPageTitle(0));
        assertEquals("Featured", pager.getAdapter().getPageTitle(1));
        // The store opens on the Featured page, index 1, not on the first page.
        assertEquals(1, pager.getCurrentItem());

        // The pages have no ids of their own, so the featured list is found as the one with 3
        // rows; the category list is the one with 2.
        ListView featured = list(store, 3);
        assertEquals("Three Easy Weeknights", rowText(featured, 0, R.id.text1));
        assertEquals("Free", rowText(featured, 0, R.id.price));
        // Row 2 is the paid pack, which shows "unknown" while nothing is owned.
        assertEquals("unknown", rowText(featured, 2, R.id.price));

        // The click passes a null view and id 0, so this only works while the store acts on the
        // position; position 2 becomes PAID_PACK in the planid extra.
        featured.performItemClick(null, 2, 0);
        Intent next = shadowOf(store).getNextStartedActivity();
        assertEquals(StoreDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(PAID_PACK, next.getLongExtra("planid", 0));
    }

    @Test
    public void categoryOpensAStoreOfItsPacks() {
        StoreActivity store = openStore(new Intent(ctx, StoreActivity.class));
        ListView categories = list(store, 2);
        // Position 1 of the two-row category list is Baking, sent with categoryid 2.
        categories.performItemClick(null, 1, 0);
        Intent next = shadowOf(store).getNextStartedActivity();
        assertEquals("Baking", next.getStringExtra("category"));
        assertEquals(2L, next.getLongExtra("categoryid", 0));

        // Opening the store with the started intent carries the category extras, which leave the
        // store with a single page.
        StoreActivity baking = openStore(next);
        ViewPager pager = baking.findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals("Simple Breads", rowText(list(baking, 1), 0, R.id.text1));
    }

    @Test
    public void storeWithoutNetworkSaysSoAndCloses() {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the store gives up during creation, so it is built without
        // visible() or waiting.
        shadowOf(cm).setActiveNetworkInfo(null);
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        assertTrue(ShadowToast.showedToast("No internet"));
        assertTrue(store.isFinishing());
    }

    @Test
    public void freePackShowsItsDetailsAndDownloadsAtOnce() {
        StoreDetailActivity detail = openDetail(FREE_PACK);
        assertEquals("Three Easy Weeknights", text(detail, R.id.txtTitle));
        assertEquals("Recipes Included: (3)", text(detail, R.id.tv_recipes_included_header));
        assertTrue(text(detail, R.id.tv_recipes_included).startsWith("Tomato Pasta\nChicken Rice Bowl\n"));
        assertTrue(text(detail, R.id.tv_meals_planned).contains("Dinner"));
        assertTrue(text(detail, R.id.text).contains("Price: Free"));

        // The download runs after the click, so the test polls until the screen finishes rather
        // than checking at once.
        detail.findViewById(R.id.button).performClick();
        waitFor(detail::isFinishing);
        assertTrue(ShadowToast.showedToast("The content was downloaded."));
        assertEquals("Chicken Rice Bowl", DataStore.getRecipeById(FREE_PACK * 1000 + 2).getTitle());
        // A free pack starts no other screen, unlike the paid pack below.
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void paidPackIsRefusedWithoutPurchaseOrPro() {
        StoreDetailActivity detail = openDetail(PAID_PACK);
        detail.findViewById(R.id.button).performClick();
        // With nothing owned and no Pro, the click opens the purchase screen instead of
        // downloading.
        Intent purchase = shadowOf(detail).getNextStartedActivity();
        assertEquals(StorePurchaseActivity.class.getName(), purchase.getComponent().getClassName());
        assertEquals(PAID_SKU, purchase.getStringExtra("sku"));

        StorePurchaseActivity buy = Robolectric.buildActivity(StorePurchaseActivity.class, purchase).setup().get();
        // Under the test runner billing is unavailable, so the purchase screen shows that error,
        // finishes and returns RESULT_CANCELED.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("Purchase failed: Billing is not available on this device."));
        assertTrue(buy.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(buy).getResultCode());

        // The canceled result is handed back to the detail screen by hand, since the two
        // activities were built separately; it must stay open and download nothing.
        shadowOf(detail).receiveResult(purchase, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertFalse(detail.isFinishing());
        assertFalse(ShadowToast.showedToast("The content was downloaded."));
    }

    @Test
    public void ownedPackShowsPurchasedAndDownloads() throws Exception {
        // Only the productId matters to these checks: it must equal PAID_SKU for row 2 and the
        // detail screen to see the pack as owned.
        IabHelper.ownForTest(new Purchase("{\"productId\":\"" + PAID_SKU + "\",\"orderId\":\"GPA.1234\"}", "signature"));
        StoreActivity store = openStore(new Intent(ctx, StoreActivity.class));
        assertEquals("Purchased", rowText(list(store, 3), 2, R.id.price));

        StoreDetailActivity detail = openDetail(PAID_PACK);
        detail.findViewById(R.id.button).performClick();
        // An owned pack downloads at once: no purchase screen is started.
        assertNull(shadowOf(detail).getNextStartedActivity());
        waitFor(detail::isFinishing);
        assertEquals("Beef Stew", DataStore.getRecipeById(PAID_PACK * 1000 + 1).getTitle());
    }

    @Test
    public void proFromTheSyncReplyDownloadsPaidPacks() {
        server.addUser(USER, "Cook", "secret1");
        // The sync credentials must be in the default preferences before startSync, which reads
        // them from there.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("sync_user", USER).putString("sync_pass", "secret1").commit();
        server.setPro(USER, true, "pro_yearly");
        // Pro is off before the sync, so the Pro state seen afterwards can only come from the sync
        // reply.
        assertFalse(FoodPlannerUtils.hasProSubscription());
        assertEquals("OK", SyncHelper.startSync((FoodPlannerApplication) ctx, "test"));
        assertTrue(FoodPlannerUtils.hasProSubscription());
        assertTrue(FoodPlannerUtils.isProUnlocked(ctx));

        StoreDetailActivity detail = openDetail(PAID_PACK);
        detail.findViewById(R.id.button).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
        waitFor(detail::isFinishing);
        assertEquals("Fish Pie", DataStore.getRecipeById(PAID_PACK * 1000 + 2).getTitle());

        // the Go-Pro entry follows the Pro state
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The Go-Pro menu entry is hidden while Pro is on.
        assertFalse(home.toolbar.getMenu().findItem(R.id.option_home_pro).isVisible());
        server.setPro(USER, false, null);
        assertEquals("OK", SyncHelper.startSync((FoodPlannerApplication) ctx, "test"));
        assertFalse(FoodPlannerUtils.hasProSubscription());
        assertFalse(FoodPlannerUtils.isProUnlocked(ctx));
        // Called by hand after the second sync, which drops Pro, so the menu is refreshed before
        // it is checked.
        home.refreshGoProButton();
        ShadowLooper.idleMainLooper();
        assertTrue(home.toolbar.getMenu().findItem(R.id.option_home_pro).isVisible());
    }

    @Test
    public void plansOfferProThroughAPurchaseThatEndsUnpaid() {
        SubscriptionPlansActivity plans = Robolectric.buildActivity(SubscriptionPlansActivity.class).setup().visible().get();
        TabLayout tabs = plans.findViewById(R.id.tabs);
        ViewPager pager = plans.findViewById(R.id.container);
        assertEquals(3, tabs.getTabCount());
        assertEquals(3, pager.getAdapter().getCount());

        // Page 1 holds the plan whose select button reads "Get Pro".
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        Button select = visibleSelectButton(pager, "Get Pro");
        select.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.radio_yearly)).setChecked(true);
        dialog.findViewById(R.id.tv_next).performClick();
        Intent buy = shadowOf(plans).getNextStartedActivity();
        assertEquals(BuyProActivity.class.getName(), buy.getComponent().getClassName());
        assertEquals("fp_pro_remove_ads_yearly_sub", buy.getStringExtra("purchase_type"));

        BuyProActivity buyPro = Robolectric.buildActivity(BuyProActivity.class, buy).setup().get();
        ShadowLooper.idleMainLooper();
        // As with packs, billing is unavailable here, so the purchase fails, returns
        // RESULT_CANCELED and Pro stays off.
        assertTrue(ShadowToast.showedToast("Purchase failed."));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(buyPro).getResultCode());
        assertFalse(FoodPlannerUtils.hasProSubscription());
    }

    @Test
    @Config(qualifiers = "large")
    public void plansOnATabletShowOnlyTheCurrentPlan() {
        SubscriptionPlansActivity plans = Robolectric.buildActivity(SubscriptionPlansActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        // With the large qualifier there is a single tab and page, and its button is the disabled
        // "Current plan".
        assertEquals(1, ((TabLayout) plans.findViewById(R.id.tabs)).getTabCount());
        ViewPager pager = plans.findViewById(R.id.container);
        assertEquals(1, pager.getAdapter().getCount());
        assertFalse(visibleSelectButton(pager, "Current plan").isEnabled());
    }

    private StoreActivity openStore(Intent intent) {
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, intent).setup().visible().get();
        // The pager is polled for because it is not there straight after setup; idling afterwards
        // lets its pages and lists be built.
        waitFor(() -> store.findViewById(R.id.pager) != null);
        ShadowLooper.idleMainLooper();
        return store;
    }

    private StoreDetailActivity openDetail(long id) {
        Intent intent = new Intent(ctx, StoreDetailActivity.class).putExtra("planid", id);
        StoreDetailActivity detail = Robolectric.buildActivity(StoreDetailActivity.class, intent).setup().visible().get();
        // The detail screen counts as ready once its download button exists.
        waitFor(() -> detail.findViewById(R.id.button) != null);
        return detail;
    }

    /** The store page's list with this many rows. */
    private static ListView list(Activity activity, int rows) {
        List<ListView> lists = new ArrayList<>();
        collect(activity.findViewById(R.id.pager), ListView.class, lists);
        // The first list with a matching count wins, so two lists of the same length cannot be
        // told apart; none matching fails the test.
        for (ListView l : lists)
            if (l.getAdapter().getCount() == rows) return l;
        throw new AssertionError("no list of " + rows + " rows");
    }

    private static String rowText(ListView list, int position, int id) {
        // A null convertView makes the adapter inflate a fresh row, so rows not laid out on screen
        // can be read too.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static Button visibleSelectButton(ViewPager pager, String text) {
        List<Button> buttons = new ArrayList<>();
        collect(pager, Button.class, buttons);
        for (Button b : buttons)
            if (b.getId() == R.id.btn_select && text.contentEquals(b.getText())) return b;
        throw new AssertionError("no button " + text);
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        // Walks depth first and includes the starting view itself, so collecting from a Button
        // returns that button.
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

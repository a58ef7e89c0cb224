/*
 * Shows the subscription tiers as pages of feature lists. On phones a ViewPager holds three
 * PlanFragment pages (basic, pro, sous chef); on tablets it holds one page showing the tier that
 * matches the current subscription. PlanPagerAdapter.getItem turns a zero-based position into a
 * one-based section number. Each PlanFragment reads that number from its arguments to pick one of
 * the three static feature lists and to style its select button. The TabLayout and ViewPager are
 * linked by a listener in each direction, and on tablets the extra tabs are removed after that
 * linking. On phones the pro and sous chef pages open a billing dialog whose choice launches
 * BuyProActivity with a purchase type.
 */
package dk.gartania.madplan.android;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

import dk.gartania.madplan.android.adapter.FeatureAdapter;
import dk.gartania.madplan.android.pojo.Feature;
import dk.gartania.madplan.android.util.FoodPlannerUtils;
import dk.gartania.madplan.ui.DividerItemDecoration;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionPlansActivity extends MyActivity {

    /**
     * Builds a fresh list for the basic tier on every call, so a page can keep or replace it
     * without touching the other pages. Compared with proFeatures, it gives sync the text "3
     * Devices", ends Ads as available and ends Premium Support as not available. The list keeps
     * insertion order, and that order is what FeatureAdapter receives.
     */
    private static List<Feature> basicFeatures() {

        List<Feature> features = new ArrayList<>();

        // Sync is the only row that sets a text as well as the availability flag; the text is what
        // separates the tiers for this row.
        Feature sync = new Feature();
        sync.setAvailable(true);
        sync.setId("1");
        sync.setName("Sync across devices");
        sync.setText("3 Devices");
        features.add(sync);

        // Ads ends as available only in this tier; proFeatures and sousChefFeatures set it to
        // false.
        Feature ads = new Feature();
        ads.setAvailable(true);
        ads.setId("21");
        ads.setName("Ads");
        ads.setAvailable(true);
        features.add(ads);

        // Several rows here call setAvailable twice, and the call made last is false. The same
        // holds for Family Groups and Premium Support below, so in this tier these three rows end
        // as not included.
        Feature fp = new Feature();
        fp.setAvailable(true);
        fp.setId("26");
        fp.setName("Free FP Store Content");
        fp.setAvailable(false);
        features.add(fp);

        Feature familyGroups = new Feature();
        familyGroups.setAvailable(true);
        familyGroups.setId("22");
        familyGroups.setName("Family Groups");
        familyGroups.setAvailable(false);
        features.add(familyGroups);

        // Premium Support ends false in this tier and true in proFeatures and sousChefFeatures.
        Feature premiumSupport = new Feature();
        premiumSupport.setAvailable(true);
        premiumSupport.setId("23");
        premiumSupport.setName("Premium Support");
        premiumSupport.setAvailable(false);
        features.add(premiumSupport);


        // From this row to the end, all three tier lists add the same rows in the same order, with
        // the same ids and names and a final setAvailable(true).
        Feature calendar = new Feature();
        calendar.setAvailable(true);
        calendar.setId("236");
        calendar.setName("Calendar/Plan your Menu");
        calendar.setAvailable(true);
        features.add(calendar);

        Feature createMealPlan = new Feature();
        createMealPlan.setAvailable(true);
        createMealPlan.setId("2");
        createMealPlan.setName("Create Meal Plans");
        createMealPlan.setAvailable(true);
        features.add(createMealPlan);

        Feature createRecipe = new Feature();
        createRecipe.setId("3");
        createRecipe.setName("Create Recipes");
        createRecipe.setAvailable(true);
        features.add(createRecipe);

        Feature importRecipe = new Feature();
        importRecipe.setId("4");
        importRecipe.setName("Import Recipes");
        importRecipe.setAvailable(true);
        features.add(importRecipe);

        Feature manageGroceries = new Feature();
        manageGroceries.setId("5");
        manageGroceries.setName("Manage Groceries");
        manageGroceries.setAvailable(true);
        features.add(manageGroceries);

        Feature addGroceriesFromMealPlan = new Feature();
        addGroceriesFromMealPlan.setId("6");
        addGroceriesFromMealPlan.setName("Add Groceries From Meal Plans");
        addGroceriesFromMealPlan.setAvailable(true);
        features.add(addGroceriesFromMealPlan);

        Feature addGroceriesFromRecipe = new Feature();
        addGroceriesFromRecipe.setId("7");
        addGroceriesFromRecipe.setName("Add Groceries From Recipes");
        addGroceriesFromRecipe.setAvailable(true);
        features.add(addGroceriesFromRecipe);

        // Scan UPC Barcodes (id "9") is added before Manage Inventory (id "8"), so the ids the
        // adapter receives are not in ascending order.
        Feature scanUPC = new Feature();
        scanUPC.setId("9");
        scanUPC.setName("Scan UPC Barcodes");
        scanUPC.setAvailable(true);
        features.add(scanUPC);

        Feature manageInventory = new Feature();
        manageInventory.setId("8");
        manageInventory.setName("Manage Inventory");
        manageInventory.setAvailable(true);
        features.add(manageInventory);

        Feature crossOffGrocery = new Feature();
        crossOffGrocery.setAvailable(true);
        crossOffGrocery.setId("237");
        crossOffGrocery.setName("Cross off Grocery Items");
        crossOffGrocery.setAvailable(true);
        features.add(crossOffGrocery);

        Feature moveItemsToInventory = new Feature();
        moveItemsToInventory.setAvailable(true);
        moveItemsToInventory.setId("238");
        moveItemsToInventory.setName("Move items to Inventory");
        moveItemsToInventory.setAvailable(true);
        features.add(moveItemsToInventory);

        Feature manageUPCBarcode = new Feature();
        manageUPCBarcode.setAvailable(true);
        manageUPCBarcode.setId("239");
        manageUPCBarcode.setName("Manage UPC Barcodes");
        manageUPCBarcode.setAvailable(true);
        features.add(manageUPCBarcode);

        Feature nutritionInfo = new Feature();
        nutritionInfo.setAvailable(true);
        nutritionInfo.setId("231");
        nutritionInfo.setName("Nutritional Info");
        nutritionInfo.setAvailable(true);
        features.add(nutritionInfo);

        Feature saveCalendarPlanAsMeal = new Feature();
        saveCalendarPlanAsMeal.setAvailable(true);
        saveCalendarPlanAsMeal.setId("232");
        saveCalendarPlanAsMeal.setName("Save Calendar Plan as Meal plan");
        saveCalendarPlanAsMeal.setAvailable(true);
        features.add(saveCalendarPlanAsMeal);

        Feature loadSavedPlan = new Feature();
        loadSavedPlan.setAvailable(true);
        loadSavedPlan.setId("234");
        loadSavedPlan.setName("Load Saved Meal plan into Calendar");
        loadSavedPlan.setAvailable(true);
        features.add(loadSavedPlan);

        Feature shareRecipe = new Feature();
        shareRecipe.setAvailable(true);
        shareRecipe.setId("235");
        shareRecipe.setName("Share Recipes");
        shareRecipe.setAvailable(true);
        features.add(shareRecipe);

        Feature recipeBooks = new Feature();
        recipeBooks.setAvailable(true);
        recipeBooks.setId("236");
        recipeBooks.setName("Create/Manage Recipe Books");
        recipeBooks.setAvailable(true);
        features.add(recipeBooks);

        return features;
    }

    /**
     * Builds a new list for the pro tier in the same row order as basicFeatures, so the two pages
     * line up row for row. Sync shows "Unlimited". Ads, Free FP Store Content and Family Groups
     * end as not available, and Premium Support ends as available.
     */
    private static List<Feature> proFeatures() {
        List<Feature> features = new ArrayList<>();

        Feature sync = new Feature();
        sync.setAvailable(true);
        sync.setId("1");
        sync.setName("Sync across devices");
        sync.setText("Unlimited");
        features.add(sync);

        // Ads gets a single setAvailable(false) with no earlier true, so this tier lists it as not
        // available.
        Feature ads = new Feature();
        ads.setId("21");
        ads.setName("Ads");
        ads.setAvailable(false);
        features.add(ads);

        // Free FP Store Content and Family Groups both end false here; only sousChefFeatures ends
        // them true.
        Feature fp = new Feature();
        fp.setAvailable(true);
        fp.setId("26");
        fp.setName("Free FP Store Content");
        fp.setAvailable(false);
        features.add(fp);

        Feature familyGroups = new Feature();
        familyGroups.setAvailable(true);
        familyGroups.setId("22");
        familyGroups.setName("Family Groups");
        familyGroups.setAvailable(false);
        features.add(familyGroups);

        // The last call leaves Premium Support available, which is where this tier differs from
        // basicFeatures besides sync text and Ads.
        Feature premiumSupport = new Feature();
        premiumSupport.setAvailable(true);
        premiumSupport.setId("23");
        premiumSupport.setName("Premium Support");
        premiumSupport.setAvailable(true);
        features.add(premiumSupport);


        Feature calendar = new Feature();
        calendar.setAvailable(true);
        calendar.setId("236");
        calendar.setName("Calendar/Plan your Menu");
        calendar.setAvailable(true);
        features.add(calendar);

        Feature createMealPlan = new Feature();
        createMealPlan.setAvailable(true);
        createMealPlan.setId("2");
        createMealPlan.setName("Create Meal Plans");
        createMealPlan.setAvailable(true);
        features.add(createMealPlan);

        Feature createRecipe = new Feature();
        createRecipe.setId("3");
        createRecipe.setName("Create Recipes");
        createRecipe.setAvailable(true);
        features.add(createRecipe);

        Feature importRecipe = new Feature();
        importRecipe.setId("4");
        importRecipe.setName("Import Recipes");
        importRecipe.setAvailable(true);
        features.add(importRecipe);

        Feature manageGroceries = new Feature();
        manageGroceries.setId("5");
        manageGroceries.setName("Manage Groceries");
        manageGroceries.setAvailable(true);
        features.add(manageGroceries);

        Feature addGroceriesFromMealPlan = new Feature();
        addGroceriesFromMealPlan.setId("6");
        addGroceriesFromMealPlan.setName("Add Groceries From Meal Plans");
        addGroceriesFromMealPlan.setAvailable(true);
        features.add(addGroceriesFromMealPlan);

        Feature addGroceriesFromRecipe = new Feature();
        addGroceriesFromRecipe.setId("7");
        addGroceriesFromRecipe.setName("Add Groceries From Recipes");
        addGroceriesFromRecipe.setAvailable(true);
        features.add(addGroceriesFromRecipe);

        Feature scanUPC = new Feature();
        scanUPC.setId("9");
        scanUPC.setName("Scan UPC Barcodes");
        scanUPC.setAvailable(true);
        features.add(scanUPC);

        Feature manageInventory = new Feature();
        manageInventory.setId("8");
        manageInventory.setName("Manage Inventory");
        manageInventory.setAvailable(true);
        features.add(manageInventory);

        Feature crossOffGrocery = new Feature();
        crossOffGrocery.setAvailable(true);
        crossOffGrocery.setId("237");
        crossOffGrocery.setName("Cross off Grocery Items");
        crossOffGrocery.setAvailable(true);
        features.add(crossOffGrocery);

        Feature moveItemsToInventory = new Feature();
        moveItemsToInventory.setAvailable(true);
        moveItemsToInventory.setId("238");
        moveItemsToInventory.setName("Move items to Inventory");
        moveItemsToInventory.setAvailable(true);
        features.add(moveItemsToInventory);

        Feature manageUPCBarcode = new Feature();
        manageUPCBarcode.setAvailable(true);
        manageUPCBarcode.setId("239");
        manageUPCBarcode.setName("Manage UPC Barcodes");
        manageUPCBarcode.setAvailable(true);
        features.add(manageUPCBarcode);

        Feature nutritionInfo = new Feature();
        nutritionInfo.setAvailable(true);
        nutritionInfo.setId("231");
        nutritionInfo.setName("Nutritional Info");
        nutritionInfo.setAvailable(true);
        features.add(nutritionInfo);

        Feature saveCalendarPlanAsMeal = new Feature();
        saveCalendarPlanAsMeal.setAvailable(true);
        saveCalendarPlanAsMeal.setId("232");
        saveCalendarPlanAsMeal.setName("Save Calendar Plan as Meal plan");
        saveCalendarPlanAsMeal.setAvailable(true);
        features.add(saveCalendarPlanAsMeal);

        Feature loadSavedPlan = new Feature();
        loadSavedPlan.setAvailable(true);
        loadSavedPlan.setId("234");
        loadSavedPlan.setName("Load Saved Meal plan into Calendar");
        loadSavedPlan.setAvailable(true);
        features.add(loadSavedPlan);

        Feature shareRecipe = new Feature();
        shareRecipe.setAvailable(true);
        shareRecipe.setId("235");
        shareRecipe.setName("Share Recipes");
        shareRecipe.setAvailable(true);
        features.add(shareRecipe);

        Feature recipeBooks = new Feature();
        recipeBooks.setAvailable(true);
        recipeBooks.setId("236");
        recipeBooks.setName("Create/Manage Recipe Books");
        recipeBooks.setAvailable(true);
        features.add(recipeBooks);

        return features;
    }

    /**
     * Builds a new list for the sous chef tier, in which every row ends with setAvailable(true)
     * except Ads, which is false, and sync shows "Unlimited". Family Groups is added before Free
     * FP Store Content here, the reverse of the other two lists, so those two rows swap places
     * between the pro and sous chef pages.
     */
    private static List<Feature> sousChefFeatures() {
        List<Feature> features = new ArrayList<>();

        Feature sync = new Feature();
        sync.setAvailable(true);
        sync.setId("1");
        sync.setName("Sync across devices");
        sync.setText("Unlimited");
        features.add(sync);

        Feature ads = new Feature();
        ads.setId("21");
        ads.setName("Ads");
        ads.setAvailable(false);
        features.add(ads);

        // Added ahead of Free FP Store Content in this list only, so this tier shows the two rows
        // in the opposite order.
        Feature familyGroups = new Feature();
        familyGroups.setAvailable(true);
        familyGroups.setId("22");
        familyGroups.setName("Family Groups");
        familyGroups.setAvailable(true);
        features.add(familyGroups);

        Feature fp = new Feature();
        fp.setAvailable(true);
        fp.setId("26");
        fp.setName("Free FP Store Content");
        fp.setAvailable(true);
        features.add(fp);

        Feature premiumSupport = new Feature();
        premiumSupport.setAvailable(true);
        premiumSupport.setId("23");
        premiumSupport.setName("Premium Support");
        premiumSupport.setAvailable(true);
        features.add(premiumSupport);


        Feature calendar = new Feature();
        calendar.setAvailable(true);
        calendar.setId("236");
        calendar.setName("Calendar/Plan your Menu");
        calendar.setAvailable(true);
        features.add(calendar);

        Feature createMealPlan = new Feature();
        createMealPlan.setAvailable(true);
        createMealPlan.setId("2");
        createMealPlan.setName("Create Meal Plans");
        createMealPlan.setAvailable(true);
        features.add(createMealPlan);

        Feature createRecipe = new Feature();
        createRecipe.setId("3");
        createRecipe.setName("Create Recipes");
        createRecipe.setAvailable(true);
        features.add(createRecipe);

        Feature importRecipe = new Feature();
        importRecipe.setId("4");
        importRecipe.setName("Import Recipes");
        importRecipe.setAvailable(true);
        features.add(importRecipe);

        Feature manageGroceries = new Feature();
        manageGroceries.setId("5");
        manageGroceries.setName("Manage Groceries");
        manageGroceries.setAvailable(true);
        features.add(manageGroceries);

        Feature addGroceriesFromMealPlan = new Feature();
        addGroceriesFromMealPlan.setId("6");
        addGroceriesFromMealPlan.setName("Add Groceries From Meal Plans");
        addGroceriesFromMealPlan.setAvailable(true);
        features.add(addGroceriesFromMealPlan);

        Feature addGroceriesFromRecipe = new Feature();
        addGroceriesFromRecipe.setId("7");
        addGroceriesFromRecipe.setName("Add Groceries From Recipes");
        addGroceriesFromRecipe.setAvailable(true);
        features.add(addGroceriesFromRecipe);

        Feature scanUPC = new Feature();
        scanUPC.setId("9");
        scanUPC.setName("Scan UPC Barcodes");
        scanUPC.setAvailable(true);
        features.add(scanUPC);

        Feature manageInventory = new Feature();
        manageInventory.setId("8");
        manageInventory.setName("Manage Inventory");
        manageInventory.setAvailable(true);
        features.add(manageInventory);

        Feature crossOffGrocery = new Feature();
        crossOffGrocery.setAvailable(true);
        crossOffGrocery.setId("237");
        crossOffGrocery.setName("Cross off Grocery Items");
        crossOffGrocery.setAvailable(true);
        features.add(crossOffGrocery);

        Feature moveItemsToInventory = new Feature();
        moveItemsToInventory.setAvailable(true);
        moveItemsToInventory.setId("238");
        moveItemsToInventory.setName("Move items to Inventory");
        moveItemsToInventory.setAvailable(true);
        features.add(moveItemsToInventory);

        Feature manageUPCBarcode = new Feature();
        manageUPCBarcode.setAvailable(true);
        manageUPCBarcode.setId("239");
        manageUPCBarcode.setName("Manage UPC Barcodes");
        manageUPCBarcode.setAvailable(true);
        features.add(manageUPCBarcode);

        Feature nutritionInfo = new Feature();
        nutritionInfo.setAvailable(true);
        nutritionInfo.setId("231");
        nutritionInfo.setName("Nutritional Info");
        nutritionInfo.setAvailable(true);
        features.add(nutritionInfo);

        Feature saveCalendarPlanAsMeal = new Feature();
        saveCalendarPlanAsMeal.setAvailable(true);
        saveCalendarPlanAsMeal.setId("232");
        saveCalendarPlanAsMeal.setName("Save Calendar Plan as Meal plan");
        saveCalendarPlanAsMeal.setAvailable(true);
        features.add(saveCalendarPlanAsMeal);

        Feature loadSavedPlan = new Feature();
        loadSavedPlan.setAvailable(true);
        loadSavedPlan.setId("234");
        loadSavedPlan.setName("Load Saved Meal plan into Calendar");
        loadSavedPlan.setAvailable(true);
        features.add(loadSavedPlan);

        Feature shareRecipe = new Feature();
        shareRecipe.setAvailable(true);
        shareRecipe.setId("235");
        shareRecipe.setName("Share Recipes");
        shareRecipe.setAvailable(true);
        features.add(shareRecipe);

        Feature recipeBooks = new Feature();
        recipeBooks.setAvailable(true);
        recipeBooks.setId("236");
        recipeBooks.setName("Create/Manage Recipe Books");
        recipeBooks.setAvailable(true);
        features.add(recipeBooks);

        return features;
    }


    Toolbar toolbar2;
    AppBarLayout appBar;

    /**
     * Created in onCreate with a page count of 1 on tablets and 3 otherwise.
     */
    private SubscriptionPlansActivity.PlanPagerAdapter pagerAdapter;

    /**
     * Shows the pages from pagerAdapter; tab clicks and swipes are kept in step by the two
     * listeners set in onCreate.
     */
    private ViewPager viewPager;

    /**
     * Supplies PlanFragment pages for the ViewPager, with the page count fixed at construction.
     * Because it extends FragmentPagerAdapter, fragments it has created are kept by the
     * FragmentManager. getItem runs only when no fragment exists yet for a position.
     */
    public class PlanPagerAdapter extends androidx.fragment.app.FragmentPagerAdapter {

        /**
         * Number of pages, 3 on phones (basic, pro, sous chef) and 1 on tablets, as decided in
         * onCreate.
         */
        private int pageCount;

        public PlanPagerAdapter(final FragmentManager fragmentManager, int pageCount) {
            super(fragmentManager);
            this.pageCount = pageCount;
        }

        @Override
        public int getCount() {

            return pageCount;

        }

        @Override
        public Fragment getItem(final int position) {

            // Sections are one-based: position 0 gives section 1 (basic), position 1 gives section
            // 2 (pro) and position 2 gives section 3 (sous chef). On a tablet the only page is
            // position 0, but onCreateView checks for a tablet before it looks at the section.
            return SubscriptionPlansActivity.PlanFragment.newInstance(position + 1);

        }

    }
    /**
     * Calls finish after the default back handling, so this screen closes on back even if the
     * default handling did something else first.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    /**
     * On tablets, cuts the tab strip down to the one tab that matches the single page. Tab 0
     * (basic) always goes; then the pro tab goes if there is a pro subscription and the sous chef
     * tab goes otherwise. This mirrors onCreateView, which on tablets shows sous chef features for
     * a pro subscription and pro features otherwise. On phones the tabs stay as the layout defines
     * them.
     */
    private void removeUnneededTabs(TabLayout tabs) {
        // Any exception inside is caught and discarded, so the activity still opens with whatever
        // tabs remain at that point.
        try{
            if (FoodPlannerUtils.isTablet(this)) {
                // All three tabs are fetched before any removal, because removeTab shifts the
                // indices of the tabs after it. For example, once tab 0 is gone the sous chef tab
                // sits at index 1, so removing by index would hit the wrong tab, while removing by
                // object does not.
                TabLayout.Tab fp = tabs.getTabAt(0);
                TabLayout.Tab pro = tabs.getTabAt(1);
                TabLayout.Tab sous = tabs.getTabAt(2);
                tabs.removeTab(fp);
                if (FoodPlannerUtils.hasProSubscription()) {
                    tabs.removeTab(pro);
                } else {
                    tabs.removeTab(sous);
                }
            }
        }catch(Exception e) {}

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription_plans);
        setupToolbar();

        toolbar2 = (Toolbar) findViewById(R.id.toolbar);
        appBar = (AppBarLayout) findViewById(R.id.appbar);

        setToolbarTitle(R.string.text_pro);
        hideGoProLayout();
        // Tablets get a single page, whose content PlanFragment.onCreateView picks from the
        // subscription state rather than from the section number.
        int pagerCount =  FoodPlannerUtils.isTablet(this) ? 1 : 3;
        pagerAdapter = new SubscriptionPlansActivity.PlanPagerAdapter(getSupportFragmentManager(), pagerCount);

        viewPager = (ViewPager)findViewById(R.id.container);
        viewPager.setAdapter(pagerAdapter);

        final TabLayout tabs = (TabLayout)findViewById(R.id.tabs);

        // Swiping the pager moves the selected tab, and selecting a tab moves the pager; both
        // listeners are needed to keep the two in step in each direction.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Runs after both listeners are attached; on tablets it leaves one tab beside the single
        // pager page.
        removeUnneededTabs(tabs);


    }

    /**
     * Treats the toolbar's up arrow, enabled in onCreate, as closing this screen; other items go
     * to the parent's handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows one tier's features in a vertical RecyclerView under a select button; the tier depends
     * on the device and on the section number passed through newInstance. Create it with
     * newInstance, because onCreateView calls getArguments().getInt and so needs the arguments
     * bundle that newInstance sets.
     */
    public static class PlanFragment extends Fragment {

        /**
         * Rebuilt on every onCreateView around the features list chosen there.
         */
        private FeatureAdapter featureAdapter;
        /**
         * Replaced by one of the static builders in onCreateView; this empty list is all that
         * exists before the first view is made.
         */
        private List<Feature> features = new ArrayList<>();
        /**
         * Fragment argument representing the section number for this
         * fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Left empty and public so the system can recreate the fragment; its state travels only
         * through the arguments bundle.
         */
        public PlanFragment() {
        }

        /**
         * @return A new Fragment instance.
         */
        public static SubscriptionPlansActivity.PlanFragment newInstance(int sectionNumber) {
            SubscriptionPlansActivity.PlanFragment fragment = new SubscriptionPlansActivity.PlanFragment();
            // Stored in the arguments rather than in a field, so the section number survives when
            // the system recreates the fragment.
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * Opens BuyProActivity with the chosen product string under the "purchase_type" extra.
         * Starting it from the fragment with request code 333 routes the result back to this
         * fragment.
         */
        private void launchBuyActivity(String str) {
            Intent intent = new Intent(getContext(), BuyProActivity.class);
            intent.putExtra("purchase_type", str);
            startActivityForResult(intent, 333);
        }

        /**
         * Shows a dialog without a title that offers monthly or yearly billing for the pro tier.
         * Next dismisses it and launches the purchase for whichever radio button is checked; if
         * neither is checked, Next only closes the dialog. Cancel only closes it.
         */
        private void showProDialog() {
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_plan_plus);

            TextView next = (TextView) dialog.findViewById(R.id.tv_next);
            TextView desc = (TextView) dialog.findViewById(R.id.tv_desc);
            // "Pro" fills the format argument of choose_pro_billing, so the same string resource
            // serves both billing dialogs.
            desc.setText(getResources().getString(R.string.choose_pro_billing, "Pro"));

            TextView cancel = (TextView) dialog.findViewById(R.id.tv_cancel);
            final RadioButton monthly = (RadioButton) dialog.findViewById(R.id.radio_monthly);
            final RadioButton yearly = (RadioButton) dialog.findViewById(R.id.radio_yearly);

            // This code does not treat the two radio buttons as a group, so each listener unchecks
            // the other when it becomes checked. Unchecking fires the other listener with b false,
            // which does nothing, so the two listeners never loop.
            monthly.setOnCheckedChangeListener((compoundButton, b) -> {
                if (b) {
                    yearly.setChecked(false);
                }
            });

            yearly.setOnCheckedChangeListener((compoundButton, b) -> {
                if (b) {
                    monthly.setChecked(false);
                }
            });

            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Monthly and yearly map to different product strings. After the user checks
                    // one button, the listeners above leave only that one checked.
                    if (monthly.isChecked()) {
                        launchBuyActivity("fp_pro_remove_ads_monthly");
                    } else if (yearly.isChecked()) {
                        launchBuyActivity("fp_pro_remove_ads_yearly_sub");
                    }
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        /**
         * Follows the same flow as showProDialog, but uses the premium layout, puts "Sous Chef" in
         * the description and sends the pro_monthly or pro_yearly product string.
         */
        private void showSousChefDialog() {
            final Dialog dialog = new Dialog(getActivity());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_plan_premium);

            TextView next = (TextView) dialog.findViewById(R.id.tv_next);
            TextView cancel = (TextView) dialog.findViewById(R.id.tv_cancel);
            TextView desc = (TextView) dialog.findViewById(R.id.tv_desc);
            desc.setText(getResources().getString(R.string.choose_pro_billing, "Sous Chef"));

            final RadioButton monthly = (RadioButton) dialog.findViewById(R.id.radio_monthly);
            final RadioButton yearly = (RadioButton) dialog.findViewById(R.id.radio_yearly);

            monthly.setOnCheckedChangeListener((compoundButton, b) -> {
                if (b) {
                    yearly.setChecked(false);
                }
            });

            yearly.setOnCheckedChangeListener((compoundButton, b) -> {
                if (b) {
                    monthly.setChecked(false);
                }
            });

            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismisses the dialog before launching the purchase, so it is already gone
                    // when BuyProActivity takes over.
                    dialog.dismiss();
                    if (monthly.isChecked()) {
                        launchBuyActivity("pro_monthly");
                    } else if (yearly.isChecked()) {
                        launchBuyActivity("pro_yearly");
                    }
                }
            });
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        @Override
        public void setUserVisibleHint(boolean isVisibleToUser) {
            super.setUserVisibleHint(isVisibleToUser);
        }

        /**
         * Builds the page in three steps: it reads the section, picks a feature list and styles
         * the select button, then binds the list to a vertical RecyclerView. On tablets the
         * subscription state decides everything, and the button is disabled with the current
         * label. On phones section 2 offers pro and section 3 offers sous chef.
         */
        @SuppressLint("WrongConstant")
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_subscription_plans, container, false);
            Button select = (Button) rootView.findViewById(R.id.btn_select);

            // The section comes from newInstance: 1, 2 or 3 on phones, and always 1 on tablets.
            int section = getArguments().getInt(ARG_SECTION_NUMBER);
            features.clear();

            PreferenceManager.getDefaultSharedPreferences(FoodPlannerApplication.getInstance());
            // Tablets ignore the section. A pro subscription shows the sous chef list with a red
            // disabled button; otherwise the pro list shows with a green disabled button.
            // removeUnneededTabs keeps the remaining tab in step with this choice.
            if (FoodPlannerUtils.isTablet(FoodPlannerApplication.getInstance())) {
                if (FoodPlannerUtils.hasProSubscription()) {
                    features = sousChefFeatures();
                    select.setText(R.string.current);
                    select.setEnabled(false);
                    select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.red));
                } else {
                    features = proFeatures();
                    select.setText(R.string.current);
                    select.setEnabled(false);
                    select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green));
                }
            } else {
                // Section 1 sets no text, color or click listener, so the basic page's button
                // stays as the layout defines it and does nothing when tapped.
                if (section == 1) {
                    features = basicFeatures();
                } else if (section == 2){
                    select.setText(R.string.get_pro);
                    select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    features = proFeatures();
                    select.setOnClickListener(view -> showProDialog());

                } else {
                    // Every section other than 1 or 2 is treated as sous chef, which on phones
                    // means section 3.
                    select.setOnClickListener(view -> showSousChefDialog());
                    select.setText(R.string.get_sous_chef);
                    select.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.green));
                    features = sousChefFeatures();
                }


            }
            Log.e("DebugTag", "Features "   + features.size() + " section " + section);
            RecyclerView featuresView = (RecyclerView) rootView.findViewById(R.id.features_view);
            // A vertical LinearLayoutManager lists the features top to bottom in the order the
            // builder added them.
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            // A new adapter is made around the list chosen above, since the features field has
            // just been replaced by a new list.
            featureAdapter = new FeatureAdapter(features, getActivity());
            featuresView.setLayoutManager(llm);
            // The divider goes onto a RecyclerView inflated fresh above, so each view gets exactly
            // one decoration even when the view is recreated.
            featuresView.addItemDecoration(new DividerItemDecoration(getActivity()));
            featuresView.setAdapter(featureAdapter);
            return rootView;
        }
    }
}

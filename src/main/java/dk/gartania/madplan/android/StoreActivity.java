/*
 * Loads a store catalogue as JSON from a web service and shows it as swipeable tabs of item lists,
 * with an optional first page of categories that reopen this activity filtered to one category.
 * LoadStoreTask downloads and parses the catalogue off the main thread into the sections,
 * tabTitles and category lists, which SectionsPagerAdapter and SectionFragment later read to build
 * the pages. For the Google store, the pager is built when the task finishes and prices come from
 * the in-app billing inventory. For Amazon, the load starts only after the purchase observer
 * reports purchase updates, and the pager is built once item prices arrive. Prices, purchases, the
 * inventory and the Amazon user id are static, so the fragments, the list adapter and category
 * sub-activities all see the same values.
 */
package dk.gartania.madplan.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import appstore.iap.amazon.AppPurchasingObserver;
import appstore.iap.amazon.AppPurchasingObserverListener;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.util.Inventory;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.Book;
import dk.gartania.madplan.android.service.SyncHelper;
import dk.gartania.madplan.android.util.BillingHelper;
import dk.gartania.madplan.android.util.DeviceIdHelper;
import dk.gartania.madplan.android.util.FoodPlannerUtils;
import dk.gartania.madplan.android.util.ImageLoader;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreActivity extends MyActivity implements AppPurchasingObserverListener {
    /**
     * Billing inventory filled by LoadStoreTask and read by StoreItemAdapter to show each item's
     * status on non-Amazon builds.
     */
    protected static Inventory inventory;

    /**
     * Purchase data from the Amazon observer; replaced as a whole on each purchase-updates success
     * and passed on to the detail screen.
     */
    protected static HashMap<String, String> purchases = new HashMap<>();

    private static String logTag = "Amazon IAP";

    /**
     * Set in onCreate from the app's store type and read by static code (fragment click handler,
     * adapter) that has no activity reference.
     */
    protected static boolean isAmazon = false;

    /**
     * SKU to display price, filled only from Amazon item data responses; Amazon items with a SKU
     * but no entry here are hidden.
     */
    private static HashMap<String, String> prices = new HashMap<>();
    private static String amazonUserId = "";
    SectionsPagerAdapter sectionsAdapter;
    ViewPager pager;
    private AppPurchasingObserver.PurchaseDataStorage observer;
    /**
     * One item list per tab, in tab order; index i matches tabTitles index i.
     */
    private ArrayList<List<Item>> sections = new ArrayList<>();
    private ArrayList<String> tabTitles = new ArrayList<>();
    /**
     * Index of the tab marked default in the JSON, copied from the task in onPostExecute; the
     * pager adds one to it when a category page comes first.
     */
    private int defaultTab = 0;
    /**
     * Guards startStoreLoad so several Amazon observer callbacks start the task only once.
     */
    private boolean storeLoadStarted = false;
    /**
     * SKUs collected for the Amazon item data request; a set, so repeated SKUs are requested once.
     */
    private Set<String> amazonSkus = new HashSet<>();
    private String category;
    private long categoryId;
    /**
     * Parallel to categoryIds: position i in both lists describes the same category.
     */
    private ArrayList<String> categoryTitles = new ArrayList<String>();
    private ArrayList<Long> categoryIds = new ArrayList<Long>();

    /**
     * Called only from Amazon observer callbacks; on Honeycomb and later the task runs on the
     * thread pool executor instead of the default serial one.
     */
    private void startStoreLoad() {
        if (!storeLoadStarted) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new LoadStoreTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new LoadStoreTask().execute();
            }
            storeLoadStarted = true;
        }
    }

    private void setupNavigation() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle(R.string.dashboard_fpstore);
        // On Amazon the title stays the generic store title even when a category was opened.
        if (!getApp().isAmazonStore()) {
            if(category != null)
                setToolbarTitle(category);
        }
    }


    /**
     * The PurchaseDataStorage is kept in a field and handed to the observer; this activity is set
     * as listener so the on... callbacks below receive the results.
     */
    private void registerPurchaseObserver() {
        observer = new AppPurchasingObserver.PurchaseDataStorage(this);
        AppPurchasingObserver purchaseObserver = new AppPurchasingObserver(this, observer);
        purchaseObserver.setListener(this);
        Log.i(logTag, "onCreate: registering AppPurchasingObserver");
        PurchasingManager.registerObserver(purchaseObserver);
    }

    protected void showLoading() {
        showLoadingView(R.string.loading);
    }

    /**
     * A failed purchase-updates request still starts the store load; purchases then stays as it
     * was.
     */
    @Override
    public void onPurchaseUpdatesResponseFailed(String s) {
        startStoreLoad();
    }

    /**
     * Replaces the whole content with the loading layout; its R.id.text view is the one
     * onProgressUpdate later updates.
     */
    @Override
    protected void showLoadingView(int text) {
        View v = getLayoutInflater().inflate(R.layout.loading, null);
        TextView t = (TextView) v.findViewById(R.id.text);
        t.setText(text);
        setContentView(v);
    }

    /**
     * Stored statically so the item click handler can pass it to StoreDetailActivity.
     */
    @Override
    public void onGetUserIdResponseSuccessful(String s, boolean b) {
        Log.i(logTag, "Amazon User Id " + s);
        amazonUserId = s;
    }

    /**
     * Order matters: isAmazon is set and the observer registered before the network check can
     * finish the activity. On Amazon nothing is loaded here; loading waits for the observer, see
     * startStoreLoad.
     */
    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getApp().isAmazonStore()) {
            isAmazon = true;
            registerPurchaseObserver();
        } else if (getApp().isGoogleStore()) {
            isAmazon = false;
        }
        // Without a network the activity ends at once, before any adapter or task exists.
        if (!SyncHelper.isNetworkAvailable(this)) {
            showMessage(this, "No internet", Toast.LENGTH_LONG);
            finish();
            return;
        }
        // Created before the task runs but attached to a pager only after the content is loaded,
        // since getCount reads the lists the task fills.
        sectionsAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        showLoading();
        category = getIntent().getStringExtra("category");
        // Both extras are present only when this activity was opened from a category row;
        // categoryId defaults to 0.
        categoryId = getIntent().getLongExtra("categoryid", 0);

        setToolbarTitle(R.string.dashboard_fpstore);
        // On Amazon the store is loaded once the purchase observer has answered
        if (!getApp().isAmazonStore()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new LoadStoreTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new LoadStoreTask().execute();
            }
        }
    }

    /**
     * On Amazon a user id request is sent on every resume; the answer arrives in
     * onGetUserIdResponseSuccessful.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (getApp().isAmazonStore()) {
            PurchasingManager.initiateGetUserIdRequest();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * A failed purchase also starts the store load, guarded by storeLoadStarted so it runs only
     * once.
     */
    @Override
    public void onPurchaseResponseFailed(String s) {
        Log.i("Amazon IAP", "Purchase Response failed");
        startStoreLoad();
    }

    @Override
    public void onItemDataResponseSuccessfulWithUnavailableSkus(Set<String> set) {
        Log.i(logTag, "onItemDataResponseSuccessfulWithUnavailableSkus: for (" + set.size() + ") unavailableSkus");
    }

    /**
     * Without Amazon prices no paid item can be shown, so the user gets a message and the activity
     * closes.
     */
    @Override
    public void onItemDataResponseFailed(String s) {
        Log.i(logTag, "onItemDataResponseFailed: for requestId (" + s + ")");
        showMessageRes(this, R.string.amazonPriceError, Toast.LENGTH_LONG);
        finish();
    }

    /**
     * Amazon path only: records each SKU's price, then builds the pager that onPostExecute skips
     * for Amazon.
     */
    @Override
    public void onItemDataResponseSuccessful(Map<String, com.amazon.inapp.purchasing.Item> map) {
        for (Map.Entry<String, com.amazon.inapp.purchasing.Item> stringHEntry : map.entrySet()) {
            String k = stringHEntry.getKey();
            com.amazon.inapp.purchasing.Item value = stringHEntry.getValue();
            String item = value.getPrice();
            prices.put(k, item);
            Log.i(logTag, "onItemDataResponseSuccessful: sku (" + k + ") item (" + value + ")");
        }
        setContentView(R.layout.activity_store);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(sectionsAdapter);
        // Same shift as onPostExecute: with a category page at index 0, default tab 1 is pager
        // page 2.
        if(categoryTitles.size() == 0)
            pager.setCurrentItem(defaultTab);
        else
            pager.setCurrentItem(defaultTab+1);
    }

    /**
     * The whole map is replaced, then the catalogue load begins; this is the usual start of the
     * Amazon load.
     */
    @Override
    public void onPurchaseUpdatesResponseSuccess(String s, HashMap<String, String> map) {
        StoreActivity.purchases = map;
        startStoreLoad();
    }

    @Override
    public void onPurchaseResponseSuccess(String s, String s2, String s3) {
    }
    @Override
    public void onPurchaseResponseAlreadyEntitled(String s, String s2) {
    }

    @Override
    public void onPurchaseResponseInvalidSku(String s, String s2) {
    }

    @Override
    public void onPurchaseUpdatesResponseSuccessRevokedSku(String s, String s2) {
    }

    /**
     * One pager page; section_number chooses either a tab of items (0 or more) or the category
     * list (-1).
     */
    public static class SectionFragment extends Fragment {
        private int sectionIndex;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            sectionIndex = getArguments().getInt("section_number");
        }

        /**
         * The item list is built only for a real tab index with loaded sections; every other case,
         * including index -1, shows the category titles.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
            StoreActivity activity = (StoreActivity) getActivity();
            StoreItemAdapter adapter;
            if(sectionIndex >= 0 && activity.sections.size() > 0) {
                ListView listView = new ListView(getActivity());
                listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
                listView.setDividerHeight(FoodPlannerUtils.dpToPx(8));
                adapter = new StoreItemAdapter(getActivity());
                listView.setAdapter(adapter);
                // On Amazon, items with an empty or null SKU are free and always shown; items with
                // a SKU appear only once prices holds their price.
                for (Item item : activity.sections.get(sectionIndex)) {
                    if (activity.getApp().isAmazonStore()) {
                        // On Amazon, paid items are only shown once their price is known
                        if (item.sku != null && item.sku.length() > 0) {
                            if (prices.containsKey(item.sku)) {
                                adapter.add(item);
                            }
                        } else {
                            adapter.add(item);
                        }
                    } else {
                        adapter.add(item);
                    }
                }
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                        Item item = (Item) parent.getItemAtPosition(position);
                        long id = item.id;
                        String tag = "MealPlanId: " + id;
                        Intent intent = new Intent(getActivity(), StoreDetailActivity.class);
                        intent.putExtra("planid", id);
                        // Amazon only: the detail screen gets the price (or "free" for items
                        // without a SKU), the purchases map and the user id; other stores pass
                        // only the plan id.
                        if (isAmazon) {
                            if (item.sku != null && item.sku.length() > 0) {
                                intent.putExtra("price", prices.get(item.sku));
                            } else {
                                intent.putExtra("price", "free");
                            }
                            intent.putExtra("purchases", StoreActivity.purchases);
                            intent.putExtra("amazonUserId", StoreActivity.amazonUserId);
                        }
                        startActivity(intent);
                    }
                });
                return listView;
            } else {
                // Category page: each row opens a new StoreActivity whose task then sends the
                // category name and id instead of the local book versions.
                ListView listView = new ListView(getActivity());
                listView.setAdapter(new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, activity.categoryTitles));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent intent = new Intent(getActivity(), StoreActivity.class);
                        intent.putExtra("category", ((StoreActivity)getActivity()).categoryTitles.get(position));
                        intent.putExtra("categoryid", ((StoreActivity)getActivity()).categoryIds.get(position));
                        startActivity(intent);
                    }
                });
                return listView;
            }
        }
    }

    /**
     * Maps pager pages to tabs; when categories exist, page 0 is the category list and every tab
     * moves one page to the right.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Example: with categories and 3 tabs, page 0 gives section -1 (categories) and page 2
         * gives section 1.
         */
        @Override
        public Fragment getItem(int i) {
            Fragment fragment = new SectionFragment();
            Bundle args = new Bundle();
            // With categories, page 0 lists them and the tabs shift by one
            if(categoryTitles.size() == 0)
                args.putInt("section_number", i);
            else
                args.putInt("section_number", i-1);
            fragment.setArguments(args);
            return fragment;
        }

        /**
         * One page per tab, plus one for the category list when categories were loaded.
         */
        @Override
        public int getCount() {
            if(categoryTitles.size() == 0)
                return sections.size();
            return sections.size() + 1;
        }

        /**
         * Uses the same shift as getItem, so page 2 with categories shows tabTitles[1].
         */
        @Override
        public CharSequence getPageTitle(int position) {
            if(categoryTitles.size() == 0)
                return tabTitles.get(position);
            else if(position == 0)
                return "Sections";
            else
                return tabTitles.get(position-1);
        }
    }

    /**
     * One store entry parsed from a tab's "items" array; sku empty or null means the item is free.
     */
    static class Item implements Parcelable {
        public String sku;
        public String image;
        public String title;
        public String extra;
        protected String shortDescription;
        protected String type;
        public long id;

        public Item() {

        }

        /**
         * Writes fields in the order type, shortDescription, title, sku, extra, image, id; any
         * reader must use the same order.
         */
        @Override
        public void writeToParcel(Parcel arg0, int arg1) {
            arg0.writeString(type);
            arg0.writeString(shortDescription);
            arg0.writeString(title);
            arg0.writeString(sku);
            arg0.writeString(extra);
            arg0.writeString(image);
            arg0.writeLong(id);
        }

        @Override
        public int describeContents() {
            return 0;
        }

    }
    /**
     * Binds Item rows into listitem_mealplan: title, optional short description, status or price,
     * and an optional image.
     */
    private static class StoreItemAdapter extends ArrayAdapter<Item> {

        public StoreItemAdapter(Context context) {
            super(context, R.layout.listitem_mealplan, R.id.text1);
        }

        /**
         * Any exception while binding is logged and the row keeps a placeholder title instead of
         * failing the list.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            try {
                Item e = getItem(position);
                String string=e.toString();
                ((TextView) v.findViewById(R.id.text1)).setText(e.title);
                // An empty or null description hides the second line.
                if (e.shortDescription != null && e.shortDescription.length()>0) {
                    ((TextView) v.findViewById(R.id.text2)).setText(e.shortDescription);
                }
                else {
                    ((TextView) v.findViewById(R.id.text2)).setVisibility(View.GONE);
                }
                String setPrice="";

                if(isAmazon){
                    /**
                     * Check if the item is already purchased.
                     * If its status is unknown, display the price to purchase.
                     */
                    setPrice=BillingHelper.getStatusFromMap(e.id,e.sku,StoreActivity.purchases);
                    Log.e("DevLogPrice", setPrice);
                    if(setPrice.equalsIgnoreCase("unknown")){
                        setPrice=StoreActivity.prices.get(e.sku);
                    }

                }else{
                    // Non-Amazon: BillingHelper derives the status text from the billing inventory
                    // loaded by LoadStoreTask.
                    setPrice= BillingHelper.getStatus(e.id, e.sku, inventory);
                }
                ((TextView)v.findViewById(R.id.price)).setText(setPrice);
                // The image is loaded only when a name is given; 48 is passed to ImageLoader
                // together with the item id.
                if (e.image != null&&e.image.length()>0) {
                    ImageView imageView = (ImageView) v.findViewById(R.id.img1);
                    ImageLoader.loadImage(imageView, "recipebook", e.id, e.image, 48);
                }
            } catch (Exception e) {
                FoodPlannerUtils.logException(e);
                ((TextView) v.findViewById(R.id.text1)).setText("Unknown title");
            }
            return v;
        }
    }

    /**
     * Downloads and parses the catalogue on a background thread, fills the activity's lists, then
     * requests prices; returns an error text or null.
     */
    private final class LoadStoreTask extends AsyncTask<Void, String, String> {

        /**
         * Written in doInBackground and copied to defaultTab in onPostExecute; if several tabs
         * carry "default", the last one wins.
         */
        int defaultTabIndex = 0;

        /**
         * A JSON or I/O error returns early with a message, leaving the lists holding whatever had
         * been parsed before the failure.
         */
        @Override
        protected String doInBackground(Void... arg0) {
            List<String> skus = new ArrayList<String>();
            try {
                StringBuilder versions = new StringBuilder();
                // Builds "id:version" pairs for books not marked deleted, joined by commas; for
                // example books 5 (version 3) and 7 (version 1) give "5:3,7:1".
                for (Book book : DataStore.getRecipeBooks()) {
                    if(book.getDeleted() != 0)
                        continue;
                    if(versions.length() > 0)
                        versions.append(",");
                    versions.append(book.getId());
                    versions.append(":");
                    versions.append(book.getVersion());
                }
                publishProgress(getString(R.string.store_loading_content));
                String url = "https://store.example/api/store/list?l=" + Locale.getDefault().toString();
                url += "&d=" + DeviceIdHelper.getDeviceId(getBaseContext());
                String user = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("sync_user", null);
                // Request parameters: locale, device id, the sync user if set, the chefs flag, and
                // device manufacturer, device, model and brand.
                if(user != null)
                    url += "&u=" + URLEncoder.encode(user);
                // checkSignatures returns SIGNATURE_MATCH only when both packages are installed
                // and signed with the same certificates.
                if(getPackageManager().checkSignatures("dk.gartania.madplan.android", "dk.gartania.madplan.android.pro.chef") == PackageManager.SIGNATURE_MATCH)
                    url += "&custom=chefs";
                url += "&man=" + URLEncoder.encode(android.os.Build.MANUFACTURER);
                url += "&dev=" + URLEncoder.encode(android.os.Build.DEVICE);
                url += "&mod=" + URLEncoder.encode(android.os.Build.MODEL);
                url += "&bra=" + URLEncoder.encode(android.os.Build.BRAND);

                // A category request sends the category instead of the local book versions.
                if(category != null) {
                    url += "&category=" + URLEncoder.encode(category);
                    url += "&categoryid=" + categoryId;
                } else
                    url += "&v=" + URLEncoder.encode(versions.toString());
                Log.e("DevLog", "Loading " + url);
                String json = FoodPlannerUtils.downloadTextWithEncoding(url, "UTF-8", true);
                JSONObject store = new JSONObject(json);
                // Categories are optional; when present they fill the parallel title and id lists
                // used by the category page.
                if(store.has("categories")) {
                    JSONArray categories = store.getJSONArray("categories");
                    for(int i = 0; i != categories.length(); i++) {
                        JSONObject category = categories.getJSONObject(i);
                        categoryIds.add(category.getLong("id"));
                        categoryTitles.add(category.getString("title"));
                    }
                }
                // Tabs are required; each adds a header to tabTitles and a new list to sections at
                // the same index before its items are parsed.
                JSONArray tabs = store.getJSONArray("tabs");
                for (int i = 0; i != tabs.length(); i++) {
                    JSONObject tab = tabs.getJSONObject(i);
                    tabTitles.add(tab.getString("header"));
                    if(tab.has("default"))
                        defaultTabIndex = i;
                    List<Item> items = new ArrayList<>();
                    sections.add(items);
                    JSONArray itemarray = tab.getJSONArray("items");
                    for (int j = 0; j != itemarray.length(); j++) {
                        Item item = new Item();
                        JSONObject itemobj = itemarray.getJSONObject(j);
                        item.id = itemobj.getLong("id");
                        // sku, title and shortdescription are read with getString, so a missing
                        // key throws JSONException and ends the parse.
                        item.sku = itemobj.getString("sku");
                        if (itemobj.has("image")) {
                            item.image = itemobj.getString("image");
                        }

                        item.title = itemobj.getString("title");
                        item.shortDescription = itemobj.getString("shortdescription");
                        // Paid SKUs go to amazonSkus on Amazon or to the local skus list
                        // otherwise; contains checks keep each SKU once.
                        if (item.sku != null && item.sku.length() > 0) {
                            if (isAmazon) {
                                if (!amazonSkus.contains(item.sku)) {
                                    amazonSkus.add(item.sku);
                                }
                            } else {
                                if (!skus.contains(item.sku)) {
                                    skus.add(item.sku);
                                }
                            }
                        }
                        items.add(item);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return "Could not parse store content\n" + e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                return "Could not load store content\n" + e.getMessage();
            }
            // Item data is requested only when at least one paid SKU was found; the answer arrives
            // in onItemDataResponseSuccessful or onItemDataResponseFailed.
            if(getApp().isAmazonStore()) {
                if(amazonSkus.size() > 0) {
                    if (!amazonSkus.isEmpty())
                        PurchasingManager.initiateItemDataRequest(amazonSkus);

                }
            }
            // Loads the billing inventory for the collected SKUs and stores it in the static
            // inventory field for StoreItemAdapter.
            try {
                String ready = "Inventory supported: " + BillingHelper.isReady();
                String skuList = "SKUS: " + skus.toString();
                BillingHelper.loadInventory(skus);
                inventory = BillingHelper.getInventory();
            } catch (Exception e) {
                e.printStackTrace();
                return "Could not load store prices, got exception from In-App billing\n" + e;
            }
            return null;
        }

        /**
         * An error message is shown but layout continues with whatever lists were filled.
         */
        @Override
        protected void onPostExecute(String errorMessage) {
            if (errorMessage != null)
                showMessage(StoreActivity.this, errorMessage, Toast.LENGTH_LONG);
            defaultTab = defaultTabIndex;
            // An empty store view is used only when there are neither tabs nor categories.
            if (sections.size() == 0 && categoryTitles.size() == 0) {
                setContentView(R.layout.list_empty_store);
                setupToolbar();
                setupNavigation();
            } else if(getApp().isGoogleStore()) {
                setContentView(R.layout.activity_store);
                setupToolbar();
                setupNavigation();
                pager = (ViewPager) findViewById(R.id.pager);
                pager.setAdapter(sectionsAdapter);
                if(categoryTitles.size() == 0)
                    pager.setCurrentItem(defaultTabIndex);
                else
                    pager.setCurrentItem(defaultTabIndex+1);
            }
            if(category != null)
                setToolbarTitle(category);
        }

        /**
         * The loading layout from showLoadingView is still on screen at this point, so R.id.text
         * exists.
         */
        @Override
        protected void onProgressUpdate(String... text) {
            TextView textview = ((TextView)(StoreActivity.this.findViewById(R.id.text)));
            textview.setText(text[0]);
        }
    }
}

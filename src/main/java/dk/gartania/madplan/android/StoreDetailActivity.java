/*
 * Shows one meal-plan collection from the store and downloads its content into local data when the
 * user taps the button. onCreate reads the plan id, plus price, user id and past purchases on the
 * Amazon build, then fetches the detail JSON in the background and fills the view through
 * showDetails. The button picks a path by SKU and ownership: downloadPlan directly, an Amazon
 * purchase or token download, or StorePurchaseActivity, whose OK result starts downloadPlan in
 * onActivityResult. Both download paths hand each returned row to SyncHelper through importRows
 * and finish with RESULT_OK.
 */
package dk.gartania.madplan.android;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.util.IabException;
import com.android.vending.billing.util.Inventory;

import dk.gartania.madplan.android.service.SyncHelper;
import dk.gartania.madplan.android.util.BillingHelper;
import dk.gartania.madplan.android.util.DeviceIdHelper;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import iap.amazon.observer.AppPurchasingObserver;
import iap.amazon.observer.PurchasingObserver;
import iap.amazon.observer.tracking.RequestState;
import iap.amazon.observer.tracking.RequestTracker;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreDetailActivity extends MyActivity implements PurchasingObserver {
    /**
     * Collection id from the planid extra; used for the detail request and for every download
     * request.
     */
    private long planId;
    /**
     * Set on the background thread when the detail JSON has a sku; downloadPlan attaches Play
     * purchase data only while it is non-null.
     */
    private String sku;
    /**
     * SKU-to-purchase-token map passed in by the caller, read only on the Amazon build; a hit lets
     * the button download without a new purchase.
     */
    HashMap<String, String> purchases;
    /**
     * Play inventory loaded together with sku; it stays null when the plan has no sku, and the
     * button treats a non-null inventory holding the SKU as owned.
     */
    protected Inventory billingHelper;
    /**
     * Tracks Amazon purchase requests so the button handler can look up the state of the request
     * it started.
     */
    private RequestTracker purchasingManager;

    private static String TAG = "Amazon IAP";
    TextView recipesText;
    TextView recipesHeader;
    TextView mealsPlannedText;
    TextView mealsPlannedHeader;
    TextView authorText;
    /**
     * Display price on the Amazon build; it becomes "free" when the price extra is missing.
     */
    String price;
    /**
     * Starts from the intent extra and is replaced whenever a user-id request succeeds.
     */
    String amazonUserId;

    /**
     * Applies each row of a download reply locally through SyncHelper.applyRow. Each row must be
     * an object with _schema and id keys, or the JSONException stops the import partway through.
     */
    private void importRows(JSONArray rows) throws JSONException {
        for (int i = 0; i != rows.length(); ++i) {
            JSONObject row = (JSONObject)rows.get(i);
            String schema = row.getString("_schema");
            long id = row.getLong("id");
            String message = "Importing " + schema + " [" + id + "]";
            SyncHelper.applyRow(row, false);
        }
    }

    /**
     * Builds three HTML blocks from the detail JSON: meal names, recipe titles under a count
     * header, and a description, days, price and author block rendered into authorText. The text
     * views must already be assigned by onPostExecute. days, recipes and sku are required keys,
     * and a missing one throws to the caller.
     */
    private void showDetails(JSONObject json) throws JSONException {
        StringBuilder detailText = new StringBuilder();
        StringBuilder mealsPlannedTextBuilder = new StringBuilder();
        StringBuilder recipesTextBuilder = new StringBuilder();


        if (json.has("description")) {
            detailText.append(json.getString("description"));
            detailText.append("<br/><br/>");
        }
        int days = json.getInt("days");
        // A plan with zero or fewer days has no meal schedule: the meals section and its header
        // are hidden and the meals object is never read.
        if (days > 0) {
            detailText.append("<b>Number of days in plan:</b><br/>");
            detailText.append(json.getInt("days")+"<br/><br/>");

            JSONObject meals = json.getJSONObject("meals");
            // Only the keys of meals are shown, one per line; their values are ignored.
            Iterator<String> keys = meals.keys();
            while (keys.hasNext()) {
                String mealName = keys.next();
                mealsPlannedTextBuilder.append(mealName);
                mealsPlannedTextBuilder.append("<br/>");
            }
            mealsPlannedText.setText(Html.fromHtml(mealsPlannedTextBuilder.toString()));
        }
        else{
            mealsPlannedText.setVisibility(View.GONE);
            mealsPlannedHeader.setVisibility(View.GONE);
        }

        JSONArray recipes = json.getJSONArray("recipes");
        // For example, three recipes give the header "Recipes Included: (3)".
        recipesHeader.setText("Recipes Included: ("+ recipes.length()+")");

        for (int i = 0; i != recipes.length(); ++i) {
            JSONObject o = recipes.getJSONObject(i);
            String title = o.getString("title");
            recipesTextBuilder.append(title);

            recipesTextBuilder.append("<br/>");
        }
        recipesText.setText(Html.fromHtml(recipesTextBuilder.toString()));



        detailText.append("<b>Price: </b>");
        // Play builds show the status text that BillingHelper derives from plan, SKU and
        // inventory. The Amazon build shows the price extra instead and notes when the purchases
        // map already holds the SKU.
        String price = BillingHelper.getStatus(planId, json.getString("sku"), billingHelper);

        if(getApp().isAmazonStore()){
            if (purchases.containsKey(sku)) {
                 detailText.append(this.price+" (Already Purchased By You)");
            }
            else{
                detailText.append(this.price);
            }
        }
        else{
            detailText.append(price);
        }

        // Used when the JSON has no author key.
        String author = "Greenleaf Studio";
        if (json.has("author")) {
            author = json.getString("author");
        }
        detailText.append("<br/><br/><b>Author: "+author+"</b>");
        authorText.setText(Html.fromHtml(detailText.toString()));
    }

    /**
     * Requests the plan content from the store download endpoint with the collection id, the
     * device id and, when set, the sync user. When the sku field is set and the Play inventory
     * holds that purchase, it also sends the purchase's original JSON, signature and order id so
     * the server can check ownership. Inventory errors are only logged, and the request then goes
     * out without purchase data.
     */
    void downloadPlan(Long collectionId,final String sku){
        AsyncTask<Long, Void, String> task = new AsyncTask<Long, Void, String>() {
            @Override
            protected String doInBackground(Long... collectionId) {
                String url = "https://www.mealstore.example/api/store/download/?collectionid=" + collectionId[0];
                url += "&deviceid=" + URLEncoder.encode(DeviceIdHelper.getDeviceId(getBaseContext()));

                String userId = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("sync_user", null);
                if (userId != null) {
                    url += "&userid=" + URLEncoder.encode(userId);
                }
                if(StoreDetailActivity.this.sku!=null){
                    Inventory inventory;
                    try {
                        inventory = BillingHelper.getHelper().queryInventory(false, null);

                        if (inventory != null && inventory.hasPurchase(sku)) {
                            url += "&json=" + URLEncoder.encode(inventory.getPurchase(sku).getOriginalJson());
                            url += "&signature=" + URLEncoder.encode(inventory.getPurchase(sku).getSignature());
                            url += "&orderid=" + URLEncoder.encode(inventory.getPurchase(sku).getOrderId());
                        }
                    } catch (IabException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    // An IOException is returned as its text; parsing that in onPostExecute fails
                    // and shows the retry message.
                    String resultText = FoodPlannerUtils.downloadTextWithEncoding(url, "UTF-8", true);
                    return resultText;
                } catch (IOException e) {
                    e.printStackTrace();
                    return e.toString();
                }
            }
            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    String status = json.getString("status");
                    // Any status other than OK, compared without regard to case, is shown to the
                    // user as it is, and the activity stays open.
                    if(!status.equalsIgnoreCase("OK")){
                        showMessage(getBaseContext(),status, Toast.LENGTH_LONG);
                    }
                    else {
                        JSONArray rows = json.getJSONArray("rows");
                        importRows(rows);
                        showMessage(getBaseContext(),getString(R.string.storedetail_content_downloaded), Toast.LENGTH_LONG);
                        // RESULT_OK tells the caller that new rows were imported.
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (Exception e) {
                    Log.e("FoodPlanner", "Error reading details", e);
                    showMessage(getBaseContext(),"Error downloading content. Please retry.", Toast.LENGTH_LONG);
                }
            }
        };
        task.execute(collectionId);
    }
    /**
     * Same request as downloadPlan, for the Amazon build. The collection id, Amazon user id and
     * purchase token travel as the three task parameters; the last two are appended only when both
     * are present, and the platform=amazon parameter is always added. The reply is handled as in
     * downloadPlan.
     */
    void downloadAmazonPlan(Long collectionId,final String sku,final String amazonUserId,final String purchaseToken){
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... Data) {

                String collectionId=Data[0];
                String url = "https://www.mealstore.example/api/store/download/?collectionid=" + collectionId;
                url += "&deviceid=" + URLEncoder.encode(DeviceIdHelper.getDeviceId(getBaseContext()));

                String userId = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("sync_user", null);
                if (userId != null) {
                    url += "&userid=" + URLEncoder.encode(userId);
                }

                if(Data[1]!= null && Data[2]!=null){
                   url += "&amazonUserId=" + Data[1];
                   url += "&amazonPurchaseToken=" + Data[2];

                }
                url += "&platform=amazon";
                try {
                    String resultText = FoodPlannerUtils.downloadTextWithEncoding(url, "UTF-8", true);
                    Log.e("Mira",resultText);
                    return resultText;
                } catch (IOException e) {
                    e.printStackTrace();
                    return e.toString();
                }
            }
            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    Log.e("FoodPlanner", "Downloaded Response " + json);
                    String status = json.getString("status");
                    if(!status.equalsIgnoreCase("OK")){
                        showMessage(getBaseContext(),status, Toast.LENGTH_LONG);
                    }
                    else {
                        JSONArray rows = json.getJSONArray("rows");
                        importRows(rows);
                        showMessage(getBaseContext(),getString(R.string.storedetail_content_downloaded), Toast.LENGTH_LONG);
                        setResult(RESULT_OK);
                        finish();
                    }
                } catch (Exception e) {
                    Log.e("FoodPlanner", "Error reading details", e);
                    showMessage(getBaseContext(),"Error downloading content. Please retry.", Toast.LENGTH_LONG);
                }
            }
        };
        // The Long id is passed as a string so all three values fit the String task parameters.
        task.execute(collectionId.toString(),amazonUserId,purchaseToken);
    }

    public void showMessage(String msg){
        showMessage(this, msg, Toast.LENGTH_LONG);
    }

    /**
     * Registers an observer that passes Amazon purchasing callbacks to this activity's
     * PurchasingObserver methods; the RequestTracker it is given is the same one the button
     * handler queries.
     */
    private void setupPurchasing() {
        this.purchasingManager = new RequestTracker(this);
        AppPurchasingObserver purchasingObserver = new AppPurchasingObserver(this, this.purchasingManager);
        purchasingObserver.setListener(this);
        Log.i(TAG, "onCreate: registering AppPurchasingObserver");
        PurchasingManager.registerObserver(purchasingObserver);
    }

    @Override
    public void onPurchaseResponseSuccess(String userId, String sku, String purchaseToken) {
        // A completed purchase goes straight to the token-based download for this plan.
        this.downloadAmazonPlan(this.planId,sku,userId,purchaseToken);
        Log.i(TAG, "onPurchaseResponseSuccess: for userId (" + userId + ") sku (" + sku + ") purchaseToken (" + purchaseToken + ")");
    }
    @Override
    public void onPurchaseResponseFailed(String requestId, String sku) {
        showMessage(this,"Purchase response failed",Toast.LENGTH_LONG);
        Log.i(TAG, "onPurchaseResponseFailed: for requestId (" + requestId + ") sku (" + sku + ")");
    }

    @Override
    public void onPurchaseResponseAlreadyEntitled(String requestId, String sku) {
        // Reached when the purchases map lacked the SKU but the store reports ownership; the
        // message asks the user to reopen the store.
        showMessage(this,"Already Purchased By You. Please open fp store again.",Toast.LENGTH_LONG);
        Log.i(TAG, "onPurchaseResponseAlreadyEntitled: for userId (" + requestId + ") sku (" + sku + ")");
    }

    @Override
    public void onPurchaseResponseInvalidSKU(String requestId, String sku) {
        showMessage(this,"Invalid sku for the Item",Toast.LENGTH_LONG);
        Log.i(TAG, "onPurchaseResponseInvalidSKU: for userId (" + requestId + ") sku (" + sku + ")");
    }

    @Override
    public void onGetUserIdResponseSuccessful(String userId, boolean switchedFromPrevious) {
        Log.i(TAG, "onGetUserIdResponseSuccessful: update display if userId (" + userId + ") user changed from previous stored user (" + switchedFromPrevious + ")");
        // Keeps the latest Amazon user id for the button's login check and the token download.
        this.amazonUserId = userId;
    }

    @Override
    public void onGetUserIdResponseFailed(String errorMessage) {
        Log.i(TAG, "onGetUserIdResponseFailed for requestId (" + errorMessage + ")");
    }

    @Override
    public void onItemDataResponseSuccessful(Map<String, Item> itemData) {
        Log.i(TAG, "onItemDataResponseSuccessful: sku (" + this.sku + ") item (" + itemData + ")");
    }

    @Override
    public void onItemDataResponseFailed(String errorMessage) {
        Log.i(TAG, "onItemDataResponseFailed: for requestId (" + errorMessage + ")");
    }

    @Override
    public void onItemDataResponseSuccessfulWithUnavailableSkus(Set<String> unavailableSkus) {
        Log.i(TAG, "onItemDataResponseSuccessfulWithUnavailableSkus: for (" + unavailableSkus.size() + ") unavailableSkus");
    }

    @Override
    public void onPurchaseUpdatesResponseFailed(String errorMessage) {
        Log.i(TAG, "onPurchaseUpdatesResponseFailed: for requestId (" + errorMessage + ")");
    }

    @Override
    public void onPurchaseUpdatesResponseSuccessful(String primaryResetToken, HashMap<String, String> skusToReceiptMap) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(getApp().isAmazonStore()) {
            PurchasingManager.initiateGetUserIdRequest();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the purchase screen is started for a result here, so any OK result means the Play
        // purchase went through and the plan can be downloaded. The request code is not checked.
        if (resultCode == RESULT_OK) {
            downloadPlan(planId,sku);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller must pass planid; the Amazon build also reads price, amazonUserId and a
        // serializable purchases map.
        Bundle extras = getIntent().getExtras();
        planId = extras.getLong("planid");

        if(getApp().isAmazonStore()){
            this.price = getIntent().getExtras().getString("price");
            if(price==null){
                price="free";
            }
            this.amazonUserId = getIntent().getExtras().getString("amazonUserId");
            purchases = (HashMap<String, String>) getIntent().getExtras().get("purchases");
            setupPurchasing();
        }

        // The loading view stays up until the detail request finishes and the real layout replaces
        // it.
        showLoadingView(R.string.loading);
        AsyncTask<Long, Void, String> task = new AsyncTask<Long, Void, String>() {
            @Override
            protected String doInBackground(Long... collectionId) {
                // Runs off the main thread. When the detail JSON has a sku, it stores it in the
                // sku field and loads the Play inventory here, so later ownership checks make no
                // blocking call.
                String url = "https://www.mealstore.example/api/store/detail/" + collectionId[0];
                try {
                    String resultText = FoodPlannerUtils.downloadTextWithEncoding(url, "UTF-8", true);
                    System.out.println(resultText);
                    JSONObject details = new JSONObject(resultText);
                    if (details.has("sku")) {
                        sku = details.getString("sku");
                        billingHelper = BillingHelper.getInventory();
                    }
                    return resultText;
                } catch (IOException e) {
                    e.printStackTrace();
                    // Errors are returned as text, so onPostExecute's parse fails and the activity
                    // closes with an error message.
                    return e.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                    return e.toString();
                }
            }

            @Override
            protected void onPostExecute(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    // This local sku decides the button path; a missing key means the plan is
                    // free.
                    String sku = json.has("sku") ? json.getString("sku") : null;
                    LayoutInflater inflater = getLayoutInflater();
                    View detailView = inflater.inflate(R.layout.activity_meal_purchase_detail, null);
                    ImageView img = (ImageView) detailView.findViewById(R.id.img);
                    img.setVisibility(View.GONE);
                    mealsPlannedText =(TextView) detailView.findViewById(R.id.tv_meals_planned);
                    recipesText =(TextView) detailView.findViewById(R.id.tv_recipes_included);
                    mealsPlannedHeader = (TextView) detailView.findViewById(R.id.tv_meals_planned_header);
                    recipesHeader  = (TextView) detailView.findViewById(R.id.tv_recipes_included_header);
                    if (json.has("image")) {
                        setupThumbnail(img, "recipebook", json.getLong("id"), json.getString("image"));

                    }
                    TextView txtTitle = (TextView)detailView.findViewById(R.id.txtTitle);
                    txtTitle.setText( json.getString("title"));
                    authorText = (TextView)detailView.findViewById(R.id.text);
                    showDetails(json);
                    Button button = (Button) detailView.findViewById(R.id.button);
                    // The detail view replaces the loading view only after showDetails has filled
                    // it.
                    setContentView(detailView);
                    setupToolbar();
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    setToolbarTitle(getResources().getString(R.string.storedetail_screen_title));
                    final String skuForDownload = sku;
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            trackEvent("Download button clicked");
                            try {

                                // Free plans (no SKU) download directly. Paid plans also download
                                // directly when the Play inventory holds the SKU or the user has a
                                // pro subscription. Otherwise the Amazon build downloads with a
                                // stored token or starts a purchase, and other builds open
                                // StorePurchaseActivity.
                                if (skuForDownload != null && skuForDownload.length() > 0) {                           // if pro subscription then download with sku
                                    if(skuForDownload==null || (billingHelper != null && billingHelper.hasPurchase(skuForDownload)) || FoodPlannerUtils.hasProSubscription()) {
                                        downloadPlan(planId,skuForDownload);
                                    }
                                    else{
                                        if(getApp().isAmazonStore()){
                                            // An empty user id means no signed-in Amazon user, so
                                            // no purchase is attempted.
                                            if(amazonUserId.equalsIgnoreCase("")){
                                                showMessage("Please login to amazon and try again");

                                            }
                                            else {
                                                if (purchases.containsKey(skuForDownload)) {
                                                    downloadAmazonPlan(planId, skuForDownload, amazonUserId, purchases.get(skuForDownload));
                                                }
                                                else{
                                                    // The purchase outcome arrives later through the
                                                    // onPurchaseResponse callbacks; here the request
                                                    // state is only logged.
                                                    final String requestId = PurchasingManager.initiatePurchaseRequest(skuForDownload);
                                                    final RequestState requestState = purchasingManager.getRequestState(requestId);
                                                    Log.i(TAG, "onDownloadButtonClick-equestId (" + requestId + ") requestState (" + requestState.getState() + ")");
                                                }
                                            }
                                        }
                                        else {
                                            Intent nextScreen = new Intent(getBaseContext(), StorePurchaseActivity.class);
                                            nextScreen.putExtra("planid", planId);
                                            nextScreen.putExtra("sku", skuForDownload);
                                            // Its OK result is handled in onActivityResult, which
                                            // starts downloadPlan.
                                            startActivityForResult(nextScreen, 1);
                                        }
                                    }
                                }
                                else{
                                    downloadPlan(planId,null);
                                }
                            } catch (Exception e) {
                                // Errors in the click path are only logged; the user sees no
                                // message.
                                Log.e("FoodPlanner", "Error importing rows", e);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Any failure to parse or lay out the details shows a message and closes the
                    // activity.
                    Log.e("FoodPlanner", "Error reading details", e);
                    showMessage(getBaseContext(),"Error loading details. Please retry.", Toast.LENGTH_LONG);
                    finish();
                }
            }
        };
        task.execute(planId);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}

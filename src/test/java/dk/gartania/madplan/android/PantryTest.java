/*
 * Covers the pantry list, the pantry item form, the barcode registration screen, the nutrition
 * editor, low-stock reminders and the reminder list. setUp starts a local server with one user,
 * points the app at it, stores that user's sync login, resets the data and registers the units kg,
 * g and l. Barcode tests seed and read products through FoodPlannerUtils.postJson against that
 * server, so they can check both what a screen shows and what it uploaded. Work the screens do in
 * the background is awaited with waitFor, and dialogs are driven as the latest dialog, with the
 * main looper idled after each press.
 */
package dk.gartania.madplan.android;

import static dk.gartania.madplan.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hbb20.CountryCodePicker;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.GroceryItem;
import dk.gartania.madplan.android.model.ShoppingList;
import dk.gartania.madplan.android.model.ShoppingListItem;
import dk.gartania.madplan.android.model.Task;
import dk.gartania.madplan.android.model.Unit;
import dk.gartania.madplan.android.pojo.NutritionalInfo;
import dk.gartania.madplan.android.pojo.UPCProductInfo;
import dk.gartania.madplan.android.service.SyncHelper;
import dk.gartania.madplan.android.util.FoodPlannerUtils;
import dk.gartania.madplan.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Pantry list, pantry item form, barcodes, nutrition, low-stock reminders and the reminder list. */
@RunWith(RobolectricTestRunner.class)
public class PantryTest {
    /**
     * One login serves as the server user, the app's sync login and the credentials of every
     * request the helpers post.
     */
    private static final String USER = "pat@example.com", PASS = "secret";

    private StandInServer server;
    private FoodPlannerApplication app;

    @Before
    public void setUp() throws Exception {
        // A new server per test, stopped in tearDown, so products registered by one test never
        // reach another.
        server = StandInServer.start(0);
        server.addUser(USER, "Pat", PASS);
        app = (FoodPlannerApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The server is handed to TestSupport and the prefs written before reset() runs.
        TestSupport.useServer(server);
        prefs.edit().putString("sync_user", USER)
                .putString("sync_pass", PASS).putBoolean("nosync", true).commit();
        TestSupport.reset();
        // org.json accepts single quotes and unquoted keys. kg and g are both WEIGHT with ratios 1
        // and 0.001, so 500 g converts to 0.5 kg; l stands alone as VOLUME.
        for (String unit : new String[] {
                "{id:'kg',type:'WEIGHT',ratio:1,nameSingle:{en:'kg'}}",
                "{id:'g',type:'WEIGHT',ratio:0.001,nameSingle:{en:'g'}}",
                "{id:'l',type:'VOLUME',ratio:1,nameSingle:{en:'l'}}" })
            DataStore.persistUnit(new Unit(new JSONObject(unit)), true);
    }

    @After
    public void tearDown() {
        TestSupport.end();
        server.stop();
    }

    // ---- Pantry list ----

    @Test
    public void pantryListShowsGroupsWithSortedItemsAndOpensTheForm() {
        ShoppingList fridge = DataStore.getOrCreatePantryList("Fridge");
        ShoppingListItem milk = item("Milk", 2, "l", fridge.getId());
        item("Butter", 1, "kg", fridge.getId());
        // List id 0 puts Rice in no group.
        item("Rice", 3, "kg", 0);

        PantryListActivity activity = Robolectric.buildActivity(PantryListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // "All Groups" comes first, then ungrouped items, then each group header followed by its
        // items in name order (Butter before Milk).
        assertEquals(Arrays.asList("All Groups", "Rice", "Fridge", "Butter", "Milk"), rowNames(list));

        // Position 4 is Milk in that order; tapping it opens the form with the item's id.
        list.performItemClick(null, 4, 0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddInventoryItem.class.getName(), edit.getComponent().getClassName());
        assertEquals(milk.getId(), edit.getLongExtra("INVENTORY_ITEM", 0));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.add));
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddInventoryItem.class.getName(), add.getComponent().getClassName());
        // The add menu opens the same form without INVENTORY_ITEM, which is what makes it a new
        // item.
        assertFalse(add.hasExtra("INVENTORY_ITEM"));
    }

    // ---- Pantry item form ----

    @Test
    public void newItemIsSavedWithGroupQuantityPriceCurrencyAndDates() {
        ShoppingList fridge = DataStore.getOrCreatePantryList("Fridge");
        ActivityController<AddInventoryItem> c = Robolectric.buildActivity(AddInventoryItem.class).setup();
        AddInventoryItem a = c.get();
        type(a, R.id.et_genericName, "Eggs");
        Spinner groups = a.findViewById(R.id.spinner_inventory_groups);
        groups.setSelection(indexOfGroup(groups, "Fridge"));
        type(a, R.id.et_qty, "1");
        // "1" plus one is "2.0"; two subs then give "1.0" both times, so minus stops at 1.0.
        a.findViewById(R.id.add).performClick();
        assertEquals("2.0", value(a, R.id.et_qty));
        a.findViewById(R.id.sub).performClick();
        a.findViewById(R.id.sub).performClick();
        assertEquals("1.0", value(a, R.id.et_qty));
        type(a, R.id.et_qty, "5");
        type(a, R.id.et_minQty, "2");
        type(a, R.id.et_price, "2.5");

        a.findViewById(R.id.et_currency).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        // Currency entries read "CODE - name", so the entry is found by its "EUR - " prefix and
        // the field keeps only the code.
        shadowOf(picker).clickOnItem(indexOfLabel(picker, "EUR - "));
        assertEquals("EUR", ((EditText) a.findViewById(R.id.et_currency)).getText().toString());

        // Next year keeps both dates in the future. Months are zero-based, so 2 and 0 are stored
        // as March and January.
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        pickDate(a, R.id.et_bestBefore, year, 2, 5);
        pickDate(a, R.id.et_freezeDate, year, 0, 9);
        a.findViewById(R.id.btn_save).performClick();

        ShoppingListItem eggs = DataStore.getPantryItemByName("Eggs");
        assertEquals(5.0, eggs.getQuantity(), 0);
        assertEquals(2, eggs.getMinQuantity());
        // Price and currency are stored together as one string, "2.5 EUR".
        assertEquals("2.5 EUR", eggs.getAvgPrice());
        assertEquals(fridge.getId(), eggs.getListId());
        assertEquals(year + "-03-05", eggs.getExpireDateString());
        assertEquals(year + "-01-09", eggs.getFreezerDateString());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
    }

    @Test
    public void editingLocksTheNameAndLeavingTheNameFieldLoadsAnItem() {
        ShoppingListItem flour = item("Flour", 2, "kg", 0);
        // setAvgPrice on the stored object is enough for the form to show "1.5".
        flour.setAvgPrice("1.5 DKK");
        AddInventoryItem edit = Robolectric.buildActivity(AddInventoryItem.class,
                new Intent().putExtra("INVENTORY_ITEM", flour.getId())).setup().get();
        assertEquals("Flour", value(edit, R.id.et_genericName));
        assertFalse(edit.findViewById(R.id.et_genericName).isEnabled());
        assertEquals("2.0", value(edit, R.id.et_qty));
        // The form shows only the number of the stored price, without the currency.
        assertEquals("1.5", value(edit, R.id.et_price));

        AddInventoryItem fresh = Robolectric.buildActivity(AddInventoryItem.class).setup().get();
        AutoCompleteTextView name = fresh.findViewById(R.id.et_genericName);
        ((android.widget.Filterable) name.getAdapter()).getFilter().filter("fl");
        // A spare ListView carries the adapter only so the click listener receives a real parent
        // view.
        ListView suggestions = new ListView(fresh);
        waitFor(() -> { suggestions.setAdapter(name.getAdapter()); return name.getAdapter().getCount() == 1; });
        name.getOnItemClickListener().onItemClick(suggestions, null, 0, 0);
        assertEquals("2.0", value(fresh, R.id.et_qty));
        // Choosing a suggestion loads the item and locks the name, as editing does.
        assertFalse(name.isEnabled());

        AddInventoryItem typed = Robolectric.buildActivity(AddInventoryItem.class).setup().get();
        type(typed, R.id.et_genericName, "Flour");
        // Typing an existing name and leaving the field also loads the item, but the name stays
        // editable.
        typed.findViewById(R.id.et_genericName).getOnFocusChangeListener()
                .onFocusChange(typed.findViewById(R.id.et_genericName), false);
        assertEquals("2.0", value(typed, R.id.et_qty));
        assertTrue(typed.findViewById(R.id.et_genericName).isEnabled());
    }

    @Test
    public void changingTheUnitOffersToConvertTheAmount() {
        ShoppingListItem sugar = item("Sugar", 500, "g", 0);
        AddInventoryItem a = editor(sugar);
        pickUnit(a, R.id.et_defaultMeasure, "kg");
        type(a, R.id.et_qty, "500");
        a.findViewById(R.id.btn_save).performClick();
        // The unit change makes save ask whether to convert; yes turns the typed 500 g into 500 ×
        // 0.001 / 1 = 0.5 kg.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0.5, sugar.getQuantity(), 0);
        assertEquals("kg", sugar.getMeasurement());

        a = editor(sugar);
        pickUnit(a, R.id.et_defaultMeasure, "g");
        type(a, R.id.et_qty, "2");
        a.findViewById(R.id.btn_save).performClick();
        // No keeps the typed 2 as it is, now in g.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, sugar.getQuantity(), 0);
        assertEquals("g", sugar.getMeasurement());
        assertTrue(a.isFinishing());
    }

    @Test
    public void saveIsRefusedWithTheCodedMessages() {
        AddInventoryItem a = Robolectric.buildActivity(AddInventoryItem.class).setup().get();
        type(a, R.id.et_qty, "1");
        // Each error appears on its own field, in this order: name, minimum quantity, quantity,
        // price.
        assertSaveError(a, R.id.et_genericName, "Please enter item name.");
        type(a, R.id.et_genericName, "Salt");
        // A minimum of 1.5 is refused; only whole numbers are taken there.
        type(a, R.id.et_minQty, "1.5");
        assertSaveError(a, R.id.et_minQty, "Please enter correct min quantity.");
        type(a, R.id.et_minQty, "");
        type(a, R.id.et_qty, "");
        assertSaveError(a, R.id.et_qty, "Please enter correct quantity.");
        type(a, R.id.et_qty, "1");
        type(a, R.id.et_price, "cheap");
        assertSaveError(a, R.id.et_price, "Please enter correct price.");
        assertNull(DataStore.getPantryItemByName("Salt"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void barcodesAreLoadedFromTheServerScannedAndRemoved() throws Exception {
        // Registered on the server first, so the form finds the product name for code 111 when it
        // loads.
        registerProduct("111", "Rolled oats");
        ShoppingListItem oats = item("Oats", 1, "kg", 0);
        oats.setUpcData("111");
        AddInventoryItem a = Robolectric.buildActivity(AddInventoryItem.class,
                new Intent().putExtra("INVENTORY_ITEM", oats.getId())).setup().visible().get();
        RecyclerView upcs = a.findViewById(R.id.list_upc);
        waitFor(() -> upcs.getAdapter() != null && upcs.getChildCount() == 1);
        assertEquals("Rolled oats", ((TextView) upcs.getChildAt(0).findViewById(R.id.tv_itemName)).getText().toString());

        a.findViewById(R.id.btn_add_new_upc).performClick();
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        // A scanned code is not attached directly; it goes on to the registration screen in
        // ADD_UPC_ONLY mode with the item's name.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "222"));
        ShadowActivity.IntentForResult register = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AddMissingUPCActivity.class.getName(), register.intent.getComponent().getClassName());
        assertEquals("222", register.intent.getStringExtra("barcode_item"));
        assertEquals("Oats", register.intent.getStringExtra("GENERIC_NAME"));
        assertTrue(register.intent.getBooleanExtra("ADD_UPC_ONLY", false));
        shadowOf(a).receiveResult(register.intent, Activity.RESULT_OK, new Intent().putExtra("barcode_item", "222"));
        // The stored codes are comma-separated in no fixed order, so they are compared as sets.
        assertEquals(new HashSet<>(Arrays.asList("111", "222")), new HashSet<>(Arrays.asList(oats.getUpcData().split(","))));

        waitFor(() -> upcs.getChildCount() == 1);
        upcs.getChildAt(0).findViewById(R.id.btn_remove).performClick();
        // Removing asks first; confirming drops 111 and leaves only 222.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("222", oats.getUpcData());

        AddInventoryItem unsaved = Robolectric.buildActivity(AddInventoryItem.class).setup().get();
        while (shadowOf(unsaved).getNextStartedActivity() != null);
        unsaved.findViewById(R.id.btn_add_new_upc).performClick();
        assertNull(shadowOf(unsaved).getNextStartedActivity());
        // An unsaved item cannot take a barcode; the button shows a message and starts nothing.
        assertEquals(app.getString(R.string.msg_save_item_first_for_upc),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void formsOpenWhereTheRegionHasNoCurrencyOfItsOwn() throws Exception {
        Locale before = Locale.getDefault();
        // For a numeric region such as 419, java.util.Currency.getInstance throws
        // IllegalArgumentException, so the forms must open without one. The barcode screen is
        // expected to fall back to USD.
        Locale.setDefault(new Locale("es", "419"));
        try {
            assertFalse(Robolectric.buildActivity(AddInventoryItem.class).setup().get().isFinishing());
            AddMissingUPCActivity a = Robolectric.buildActivity(AddMissingUPCActivity.class,
                    new Intent().putExtra("barcode_item", "444")).setup().get();
            waitFor(() -> "USD".equals(value(a, R.id.et_currency)));
        } finally {
            // The JVM-wide default locale is restored even when an assertion fails, so later tests
            // are unaffected.
            Locale.setDefault(before);
        }
    }

    // ---- Registering a barcode ----

    @Test
    public void knownBarcodeIsPrefilledAndLocked() throws Exception {
        registerProduct("333", "Oat drink");
        AddMissingUPCActivity a = Robolectric.buildActivity(AddMissingUPCActivity.class,
                new Intent().putExtra("barcode_item", "333")).setup().get();
        // The product arrives from the server in the background; a non-empty name means it has
        // loaded.
        waitFor(() -> !value(a, R.id.et_itemupcname).isEmpty());
        assertEquals("Oat drink", value(a, R.id.et_itemupcname));
        assertFalse(a.findViewById(R.id.et_itemupcname).isEnabled());
        // Currency, pack size and unit come from the registered product and are locked.
        assertEquals("DKK", value(a, R.id.et_currency));
        assertFalse(a.findViewById(R.id.et_currency).isEnabled());
        assertEquals("1.0", value(a, R.id.et_item_weight));
        assertFalse(a.findViewById(R.id.et_item_weight).isEnabled());
        assertEquals("l", value(a, R.id.et_item_measure));
        assertEquals(View.GONE, a.findViewById(R.id.countryPicker).getVisibility());

        // Opening the screen with no barcode extra shows a toast.
        Robolectric.buildActivity(AddMissingUPCActivity.class).setup();
        assertEquals(app.getString(R.string.text_no_barcode_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newBarcodeCreatesThePantryItemAndUploadsProductWithImage() throws Exception {
        AddMissingUPCActivity a = Robolectric.buildActivity(AddMissingUPCActivity.class,
                new Intent().putExtra("barcode_item", "444")).setup().get();
        // The tests take the currency field turning disabled as the sign that the lookup has
        // finished.
        waitFor(() -> !a.findViewById(R.id.et_currency).isEnabled());
        fillNewProduct(a, "Skyr", "Yoghurt");
        type(a, R.id.et_qty, "3");
        type(a, R.id.et_minQty, "1");

        a.findViewById(R.id.tv_upcimage).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // A three-byte file in the cache dir gives the picker result a file Uri to read.
        File image = new File(app.getCacheDir(), "skyr.jpg");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));

        a.findViewById(R.id.btn_save).performClick();
        // Saving uploads in the background, so the test waits for the screen to finish.
        waitFor(a::isFinishing);
        ShoppingListItem yoghurt = DataStore.getPantryItemByName("Yoghurt");
        assertEquals(3, yoghurt.getQuantity(), 0);
        assertEquals(1, yoghurt.getMinQuantity());
        assertEquals("444", yoghurt.getUpcData());
        assertEquals("l", yoghurt.getMeasurement());
        // The 0.5 price entered is stored with USD as its currency.
        assertEquals("0.5 USD", yoghurt.getAvgPrice());
        assertEquals("444", shadowOf(a).getResultIntent().getStringExtra("barcode_item"));

        // Read back from the server, so the check covers what was uploaded, not only the local
        // item.
        JSONObject info = barcodeInfo("444");
        assertEquals("Skyr", info.getString("productName"));
        assertEquals("Yoghurt", info.getString("standardReference"));
        String country = ((CountryCodePicker) a.findViewById(R.id.countryPicker)).getSelectedCountryNameCode();
        assertEquals(country, info.getString("country"));
        assertTrue(info.getString("imageUrl").endsWith("/images/upc/444.jpg"));
    }

    @Test
    public void rescannedBarcodeMergesIntoTheItemAndAddsTheConvertedAmount() throws Exception {
        ShoppingListItem coffee = item("Coffee", 1, "kg", 0);
        coffee.setUpcData("555");
        AddMissingUPCActivity a = Robolectric.buildActivity(AddMissingUPCActivity.class,
                new Intent().putExtra("barcode_item", "666")).setup().get();
        waitFor(() -> !a.findViewById(R.id.et_currency).isEnabled());
        type(a, R.id.et_itemupcname, "Dark roast");
        type(a, R.id.et_genericName, "Coffee");
        pickUnit(a, R.id.et_defaultMeasure, "kg");
        pickUnit(a, R.id.et_item_measure, "g");
        // The pack is 500 g, while the pantry item counts in kg.
        type(a, R.id.et_item_weight, "500");
        type(a, R.id.et_price, "4");
        type(a, R.id.et_qty, "500");
        a.findViewById(R.id.btn_save).performClick();
        waitFor(a::isFinishing);
        // 1 kg plus 500 g converted at 0.001 is 1.5 kg.
        assertEquals(1.5, coffee.getQuantity(), 0);
        assertEquals(new HashSet<>(Arrays.asList("555", "666")), new HashSet<>(Arrays.asList(coffee.getUpcData().split(","))));
        // The same object comes back from DataStore, so the rescan merged into Coffee and created
        // no second item.
        assertEquals(coffee, DataStore.getPantryItemByName("Coffee"));
    }

    @Test
    public void groceryModeAddsToTheChosenStore() throws Exception {
        AddMissingUPCActivity a = Robolectric.buildActivity(AddMissingUPCActivity.class,
                new Intent().putExtra("barcode_item", "777").putExtra("add_as_grocery", true)).setup().get();
        waitFor(() -> !a.findViewById(R.id.et_currency).isEnabled());
        // Grocery mode shows the store picker and hides the pantry options.
        assertEquals(View.VISIBLE, a.findViewById(R.id.layout_grocery_groups).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.layout_inventory_options).getVisibility());
        fillNewProduct(a, "Pilsner", "Beer");
        type(a, R.id.et_qty, "6");
        a.findViewById(R.id.btn_save).performClick();
        // The upload ends last, so the test waits for the server to know 777 before checking local
        // state.
        waitFor(() -> barcodeInfo("777") != null);
        GroceryItem beer = DataStore.getGroceryByName("Beer");
        assertEquals("6.0", beer.getAmount());
        assertEquals("l", beer.getAmountUnit());
        assertTrue(beer.isOnList(1));
        // A pantry item is still created, but with quantity 0; the amount goes to the grocery
        // list.
        assertEquals(0, DataStore.getPantryItemByName("Beer").getQuantity(), 0);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }

    @Test
    public void pickedImageCanBeRemovedAndNutritionIsEditedOnItsOwnScreen() {
        AddMissingUPCActivity a = Robolectric.buildActivity(AddMissingUPCActivity.class,
                new Intent().putExtra("barcode_item", "888")).setup().get();
        waitFor(() -> !a.findViewById(R.id.et_currency).isEnabled());
        a.findViewById(R.id.tv_upcimage).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        // The Uri need not exist, because only the picked state is checked here.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/x.jpg")));
        // With an image chosen, tapping again offers removal instead of the picker.
        a.findViewById(R.id.tv_upcimage).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.text_removeimage), value(a, R.id.tv_upcimage));
        a.findViewById(R.id.tv_upcimage).performClick();
        // After removal, tapping opens the picker again.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(a).getNextStartedActivityForResult().intent.getAction());

        a.findViewById(R.id.btn_nutritionalData).performClick();
        ShadowActivity.IntentForResult nutrition = shadowOf(a).getNextStartedActivityForResult();
        // The nutrition screen is started for a result, with request code 310.
        assertEquals(310, nutrition.requestCode);
        UPCNutritionalInfoActivity n = Robolectric.buildActivity(UPCNutritionalInfoActivity.class, nutrition.intent).setup().get();
        nutritionField(n, "Protein").setText("7");
        n.findViewById(R.id.btn_save).performClick();
        // The nutrition screen's result intent is handed back as if that screen had returned it.
        shadowOf(a).receiveResult(nutrition.intent, Activity.RESULT_OK, shadowOf(n).getResultIntent());
        a.findViewById(R.id.btn_nutritionalData).performClick();
        UPCProductInfo again = (UPCProductInfo) shadowOf(a).getNextStartedActivityForResult().intent
                .getSerializableExtra(UPCProductInfo.class.getSimpleName());
        assertEquals(7.0, again.getNutritionalInfos().iterator().next().getValue(), 0);
    }

    // ---- Nutrition screen ----

    @Test
    public void nutritionEditReplacesAValueAndRefusesText() {
        UPCProductInfo info = new UPCProductInfo();
        // Nutrient id 203 is expected to show as the Protein row.
        info.getNutritionalInfos().add(nutrient(203L, 1.0));
        Intent start = new Intent().putExtra(UPCProductInfo.class.getSimpleName(), info);
        UPCNutritionalInfoActivity n = Robolectric.buildActivity(UPCNutritionalInfoActivity.class, start).setup().get();
        assertEquals(1, rowCount(n));
        nutritionField(n, "Protein").setText("lots");
        n.findViewById(R.id.btn_save).performClick();
        // Text is refused with an error on the field, and the screen stays open.
        assertEquals("Please enter a correct value", nutritionField(n, "Protein").getError().toString());
        assertFalse(n.isFinishing());

        nutritionField(n, "Protein").setText("5");
        n.findViewById(R.id.btn_save).performClick();
        UPCProductInfo saved = (UPCProductInfo) shadowOf(n).getResultIntent().getSerializableExtra(UPCProductInfo.class.getSimpleName());
        // Saving replaces the value in place, so one entry remains with 5.0.
        assertEquals(1, saved.getNutritionalInfos().size());
        assertEquals(5.0, saved.getNutritionalInfos().iterator().next().getValue(), 0);

        UPCNutritionalInfoActivity blank = Robolectric.buildActivity(UPCNutritionalInfoActivity.class,
                new Intent().putExtra(UPCProductInfo.class.getSimpleName(), new UPCProductInfo())).setup().get();
        // An empty product gets one row for every name in NUTRIENT_NAMES.
        assertEquals(UPCNutritionalInfoActivity.NUTRIENT_NAMES.size(), rowCount(blank));
    }

    @Test
    public void nutritionMapIsShownReadOnly() {
        HashMap<String, Double> map = new HashMap<>();
        // Keys are nutrient ids as strings; only 208 gets a row, shown as Energy.
        map.put("208", 120.0);
        map.put("999", 1.0);
        UPCNutritionalInfoActivity n = Robolectric.buildActivity(UPCNutritionalInfoActivity.class,
                new Intent().putExtra("nutritions_map", map)).setup().get();
        assertEquals(1, rowCount(n));
        assertEquals("120.0", nutritionField(n, "Energy").getText().toString());
        // Map mode is read-only, and the save button is relabelled "Back" and just closes the
        // screen.
        assertFalse(nutritionField(n, "Energy").isEnabled());
        assertEquals("Back", ((Button) n.findViewById(R.id.btn_save)).getText().toString());
        n.findViewById(R.id.btn_save).performClick();
        assertTrue(n.isFinishing());
    }

    // ---- Low-stock reminders ----

    @Test
    public void savingAboveTheMinimumCompletesTheLowStockReminder() {
        Task alert = todo("Alert - Low \"Milk\" in inventory", 0);
        ShoppingListItem milk = item("Milk", 0, "l", 0);
        // With a minimum of 2, a quantity of 2 leaves the reminder open and 3 completes it, so
        // only a quantity above the minimum counts.
        milk.setMinQuantity(2);

        AddInventoryItem a = editor(milk);
        type(a, R.id.et_qty, "2");
        a.findViewById(R.id.btn_save).performClick();
        assertEquals(0, alert.getDone());

        a = editor(milk);
        type(a, R.id.et_qty, "3");
        a.findViewById(R.id.btn_save).performClick();
        assertEquals(1, alert.getDone());
    }

    @Test
    public void lowStockFromTheServerArrivesAsReminderWithNotification() throws Exception {
        ShoppingListItem milk = new ShoppingListItem();
        milk.setName("Milk");
        milk.setQuantity(1);
        milk.setMinQuantity(2);
        DataStore.persistPantryItem(milk, true, 1);
        // A forced sync returns "OK"; the low stock is expected to come back as a reminder and a
        // notification.
        assertEquals("OK", SyncHelper.startSync(app, "Force sync"));

        Task alert = DataStore.getToDos().get(0);
        assertEquals("Alert - Low \"Milk\" in inventory", alert.getName());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(2, n.actions.length);
        Intent inventory = null;
        // Of the notification's two actions, the one whose intent carries inventoryOnly must open
        // the reminder list.
        for (Notification.Action action : n.actions) {
            Intent i = shadowOf(action.actionIntent).getSavedIntent();
            if (i.hasExtra("inventoryOnly")) inventory = i;
        }
        assertEquals(NotificationsActivity.class.getName(), inventory.getComponent().getClassName());
    }

    // ---- Reminder list ----

    @Test
    public void remindersAreListedToggledCopiedAndRefreshedAfterSync() {
        Task alert = todo("Alert - Low \"Milk\" in inventory", 0);
        todo("Call the plumber", 1);
        NotificationsActivity a = Robolectric.buildActivity(NotificationsActivity.class).setup().visible().get();
        ListView list = a.findViewById(R.id.list);
        assertEquals(2, list.getCount());
        TextView done = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.item);
        // A done reminder is drawn struck through.
        assertTrue((done.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // The subtitle counts only open reminders: one of the two.
        assertEquals("1 Notifications", a.getSupportActionBar().getSubtitle());

        // Group 1 toggles done, so two presses give 1 and then 0 again.
        contextAction(a, list, 0, 1);
        assertEquals(1, alert.getDone());
        contextAction(a, list, 0, 1);
        assertEquals(0, alert.getDone());

        // Group 2 puts the name quoted in the alert, Milk, on the grocery list with amount 1 and
        // marks the reminder done.
        contextAction(a, list, 0, 2);
        assertEquals("1", DataStore.getGroceryByName("Milk").getAmount());
        assertEquals(1, alert.getDone());

        todo("Buy a birthday gift", 0);
        // onStarted reloads the list, so a reminder saved behind the screen shows up.
        a.onStarted();
        assertEquals(3, list.getCount());
    }

    @Test
    public void copyingAReminderWithoutTheLowStockPatternUsesItsWholeName() {
        todo("Lemons", 0);
        NotificationsActivity a = Robolectric.buildActivity(NotificationsActivity.class).setup().visible().get();
        contextAction(a, a.findViewById(R.id.list), 0, 2);
        // With no quoted name in the pattern, the whole name becomes the grocery.
        assertEquals("1", DataStore.getGroceryByName("Lemons").getAmount());
    }

    @Test
    public void inventoryOnlyClearsTheLowStockAlertsAndClearAllEmptiesTheList() {
        todo("Alert - Low \"Milk\" in inventory", 0);
        todo("Call the plumber", 0);
        NotificationsActivity a = Robolectric.buildActivity(NotificationsActivity.class,
                new Intent().putExtra("inventoryOnly", true)).setup().get();
        // With inventoryOnly set, clearing removes only the low-stock alerts.
        a.onOptionsItemSelected(new RoboMenuItem(R.id.clear_all_notifictaions));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, DataStore.getToDos().size());
        assertEquals("Call the plumber", DataStore.getToDos().get(0).getName());

        NotificationsActivity all = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        all.onOptionsItemSelected(new RoboMenuItem(R.id.clear_all_notifictaions));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(DataStore.getToDos().isEmpty());
        // Once the list is empty, the help text is shown.
        assertEquals(View.VISIBLE, all.findViewById(R.id.helptext).getVisibility());
    }

    // ---- Helpers ----

    private static int rowCount(Activity a) {
        // One child per nutrient row in the entry layout.
        return ((android.widget.LinearLayout) a.findViewById(R.id.layout_nutritionsEntry)).getChildCount();
    }

    private static EditText nutritionField(Activity a, String name) {
        android.widget.LinearLayout layout = a.findViewById(R.id.layout_nutritionsEntry);
        for (int i = 0; i < layout.getChildCount(); i++) {
            View row = layout.getChildAt(i);
            // The label is matched by "name(" so that one nutrient name cannot match a longer
            // label that starts with the same word.
            if (((TextView) row.findViewById(R.id.tv_nutrition)).getText().toString().startsWith(name + "("))
                return row.findViewById(R.id.et_nutritionValue);
        }
        // Fails with the missing name instead of returning null.
        throw new AssertionError("No row " + name);
    }

    private static NutritionalInfo nutrient(long id, double value) {
        NutritionalInfo info = new NutritionalInfo();
        info.setNutrient_id(id);
        info.setValue(value);
        return info;
    }

    /** Opens the context menu of a list row, as a long press does, and picks the entry of a group. */
    private static void contextAction(Activity a, ListView list, int position, int group) {
        ShadowLooper.idleMainLooper();
        // Robolectric shows a context menu as a dialog; the looper is idled around it so the
        // dialog exists before it is read.
        list.showContextMenuForChild(list.getChildAt(position));
        ShadowLooper.idleMainLooper();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Entries are clicked by index group - 1, so groups 1 and 2 are the first and second menu
        // entries.
        shadowOf(menu).clickOnItem(group - 1);
        ShadowLooper.idleMainLooper();
    }

    private void fillNewProduct(AddMissingUPCActivity a, String product, String name) {
        type(a, R.id.et_itemupcname, product);
        type(a, R.id.et_genericName, name);
        // Both units are l with a pack size of 1, so the quantity typed later needs no conversion.
        pickUnit(a, R.id.et_defaultMeasure, "l");
        pickUnit(a, R.id.et_item_measure, "l");
        type(a, R.id.et_item_weight, "1");
        type(a, R.id.et_price, "0.5");
    }

    private JSONObject barcodeInfo(String code) throws Exception {
        JSONObject data = new JSONObject().put("username", USER).put("password", PASS).put("barcodes", code);
        JSONArray infos = new JSONObject(FoodPlannerUtils.postJson(data, "https://www.mealapp.example/api/",
                "getBarcodeInfos", "UTF-8")).getJSONObject("data").getJSONArray("upcInfos");
        // Returns null until the server knows the code, which lets waitFor poll it.
        return infos.length() == 0 ? null : infos.getJSONObject(0);
    }

    private void registerProduct(String code, String name) throws Exception {
        JSONObject info = new JSONObject().put("productName", name).put("measure", "l").put("quantity", 1.0)
                .put("currency", "DKK").put("country", "DK").put("standardReference", name);
        JSONObject data = new JSONObject().put("username", USER).put("password", PASS).put("barcode", code).put("upcInfo", info);
        FoodPlannerUtils.postJson(data, "https://www.pantry-service.example/api/", "saveBarcode", "UTF-8");
    }

    private static ShoppingListItem item(String name, double qty, String unit, long listId) {
        ShoppingListItem item = new ShoppingListItem();
        item.setName(name);
        item.setQuantity(qty);
        item.setMeasurement(unit);
        item.setListId(listId);
        // The item returned by savePantryItem is the stored one; the tests keep it and compare
        // later reads against it.
        return DataStore.savePantryItem(item);
    }

    private static Task todo(String name, int done) {
        Task t = new Task();
        t.setName(name);
        t.setDone(done);
        // done is 0 for open and 1 for done.
        return DataStore.saveToDo(t);
    }

    private static AddInventoryItem editor(ShoppingListItem item) {
        return Robolectric.buildActivity(AddInventoryItem.class, new Intent().putExtra("INVENTORY_ITEM", item.getId()))
                .setup().get();
    }

    private static void pickUnit(Activity a, int field, String unitId) {
        a.findViewById(field).performClick();
        // Units are matched by id, not by label, and the dialog's list holds Unit objects.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            if (unitId.equals(((Unit) dialog.getListView().getAdapter().getItem(i)).getId())) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        // Fails when no entry has the unit id.
        throw new AssertionError("No unit " + unitId);
    }

    private static void pickDate(Activity a, int field, int year, int month, int day) {
        a.findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // updateDate sets the picker directly, with a zero-based month; the positive button then
        // applies it.
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Presses a button of the latest dialog; its listener runs through the main looper. */
    private static void answer(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static int indexOfLabel(AlertDialog dialog, String prefix) {
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++)
            if (dialog.getListView().getAdapter().getItem(i).toString().startsWith(prefix)) return i;
        throw new AssertionError("No entry " + prefix);
    }

    private static int indexOfGroup(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++)
            if (name.equals(((ShoppingList) spinner.getItemAtPosition(i)).getName())) return i;
        throw new AssertionError("No group " + name);
    }

    private static List<String> rowNames(ListView list) {
        java.util.ArrayList<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            PantryListActivity.PantryRow row = (PantryListActivity.PantryRow) list.getItemAtPosition(i);
            // A row holds either a group or an item; the group's name is used for a header.
            names.add(row.group != null ? row.group.getName() : row.item.getName());
        }
        return names;
    }

    private static void assertSaveError(Activity a, int field, String message) {
        a.findViewById(R.id.btn_save).performClick();
        // String.valueOf makes a missing error read "null", so the comparison fails instead of
        // throwing NullPointerException.
        assertEquals(message, String.valueOf(((EditText) a.findViewById(field)).getError()));
        ((EditText) a.findViewById(field)).setError(null);
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String value(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}

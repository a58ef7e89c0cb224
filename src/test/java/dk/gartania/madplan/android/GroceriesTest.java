/*
 * Drives the grocery screens on the JVM through their real views, dialogs, menus and activity
 * results, then checks what reached DataStore and the default preferences. Every test starts from
 * TestSupport.reset() with the first-run answers written and ends with TestSupport.end(). The
 * helpers run the main looper before any dialog or row is read, so work posted by a click has run
 * before the assertions. Rows are read by asking the list adapter for fresh views, not by looking
 * at what the ListView has laid out. The "jobs" tests follow one user task each; the "rules" tests
 * pin refusals and the amount and price arithmetic.
 */
package dk.gartania.madplan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.Category;
import dk.gartania.madplan.android.model.GroceryItem;
import dk.gartania.madplan.android.model.GroceryList;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.android.model.ShoppingListItem;
import dk.gartania.madplan.android.model.Task;
import dk.gartania.madplan.android.model.Unit;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The Robolectric runner supplies an Android application, so activities, preferences and dialogs
 * work without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class GroceriesTest {

    /**
     * The same default preferences the screens write to, such as GROCERIES_LISTID and
     * GROCERIES_ADD_SORTING, so the tests can set and read those keys directly.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.reset();
        // The preferences are fetched after the reset, and the two first-run keys are written
        // before any screen opens, so no test meets the first-run prompts.
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // the first-run questions are answered: no price asking, no cross-off-all buttons
        prefs.edit().putBoolean("GROCERIES_ASK_FOR_PRICE", false).putBoolean("GROCERIES_CROSS_ALL_OFF", false).commit();
    }

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so the next test starts from the state reset()
        // builds.
        TestSupport.end();
    }

    // ---- helpers ----

    private static void idle() {
        // Runs every main-looper task due within the next half second, so dialogs and refreshes
        // posted by a click exist before the test looks at them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static GroceriesActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // idle then lets posted first-draw work finish.
        GroceriesActivity a = Robolectric.buildActivity(GroceriesActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private static GroceriesActivity open() {
        // An empty intent carries no extras, so the screen opens in its plain mode.
        return open(new Intent());
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.list);
    }

    /** The text of the row (header title or item text) at each position. */
    private static List<String> rows(GroceriesActivity a) {
        ListView list = list(a);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(text(rowView(a, i)));
        return out;
    }

    private static String text(View v) {
        // Item rows are looked up by R.id.item, aisle headers by R.id.tv_title, and spinner
        // entries are the TextView itself. A view with none of these gives "", which is how a
        // collapsed item row reads.
        TextView t = v.findViewById(R.id.item);
        if (t == null) t = v.findViewById(R.id.tv_title);
        if (t == null && v instanceof TextView) t = (TextView) v;
        return t == null ? "" : t.getText().toString();
    }

    private static View rowView(GroceriesActivity a, int position) {
        // The view is built for the call and is not a child of the list, so clicks on it run only
        // the listeners the adapter put on it.
        return list(a).getAdapter().getView(position, null, list(a));
    }

    private static int row(GroceriesActivity a, String text) {
        // Matches the whole text and takes the first match; on failure the message lists every
        // row, which shows at once why the lookup failed.
        int i = rows(a).indexOf(text);
        assertTrue(text + " in " + rows(a), i >= 0);
        return i;
    }

    private static void longPress(GroceriesActivity a, int position) {
        // Calls the list's long-click listener directly with row id 0 instead of sending touch
        // events, so it works whatever the row layout.
        list(a).getOnItemLongClickListener().onItemLongClick(list(a), rowView(a, position), position, 0);
        idle();
    }

    private static AlertDialog dialog() {
        // Idling first lets a dialog shown from a posted task exist. If no new dialog has opened,
        // Robolectric still returns the last one, which the duplicate-aisle test relies on to type
        // into the same input dialog again.
        idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Assumes the dialog's custom view is the EditText itself; a layout around it would throw
     * ClassCastException here.
     */
    private static void type(AlertDialog d, String text) {
        ((EditText) shadowOf(d).getView()).setText(text);
    }

    private static void press(AlertDialog d, int which) {
        // which is one of the DialogInterface.BUTTON_ constants; the idle lets any dialog the
        // listener opens appear before the next dialog() call.
        d.getButton(which).performClick();
        idle();
    }

    private static void contextItem(GroceriesActivity a, int group) {
        // Only the group id varies and the item id is always 1, so the activity must tell the
        // entries apart by group; the tests pass 7 for the recipe source and 11 for the lists
        // picker.
        RoboMenuItem item = new RoboMenuItem(1);
        item.setGroupId(group);
        a.onContextItemSelected(item);
        idle();
    }

    private static GroceryItem grocery(String name, String amount, String aisle) {
        // Items go to list 1, the default store, through the same addGrocery path the screens use,
        // so amounts merge as they do in the app.
        GroceryItem g = GroceriesActivity.addGrocery(name, amount, 1L);
        // A null aisle leaves the item in whatever category addGrocery gave it; a named aisle is
        // created on first use.
        if (aisle != null) g.setCategoryId(DataStore.getOrCreateGroceryCat(aisle).getId());
        DataStore.saveGrocery(g);
        return g;
    }

    private static GroceryList listNamed(String name) {
        // A linear scan by exact name; null when no list has that name, which the deletion checks
        // rely on.
        for (GroceryList l : DataStore.getGroceryLists()) if (l.getName().equals(name)) return l;
        return null;
    }

    // ---- jobs ----

    @Test
    public void storesSpinnerAddsRemembersAndDeletesLists() {
        grocery("Milk", "2 l", null);
        GroceriesActivity a = open();
        Spinner spinner = a.findViewById(R.id.spinner_groceries_list);
        // The last spinner entry is the "+ Add new store" action, not a list, so it is checked
        // through getDropDownView.
        int last = spinner.getAdapter().getCount() - 1;
        assertEquals("All Stores", text(spinner.getAdapter().getView(0, null, spinner)));
        assertEquals("Shopping list", text(spinner.getAdapter().getView(1, null, spinner)));
        assertEquals("+ Add new store", text(spinner.getAdapter().getDropDownView(last, null, spinner)));

        // Choosing the action entry opens the name dialog instead of switching lists.
        spinner.setSelection(last);
        idle();
        AlertDialog d = dialog();
        type(d, "Corner shop");
        press(d, DialogInterface.BUTTON_POSITIVE);
        GroceryList shop = listNamed("Corner shop");
        assertNotNull(shop);

        // picking a list shows its items and is remembered
        spinner.setSelection(spinner.getAdapter().getCount() - 2);
        idle();
        assertEquals(shop.getId(), prefs.getLong("GROCERIES_LISTID", 0));
        // Milk was added to list 1, so the new store shows none of it.
        assertFalse(rows(a).contains("Milk (2 l)"));
        spinner.setSelection(0);
        idle();
        // "All Stores" is remembered as Long.MIN_VALUE, not as a list id.
        assertEquals(Long.MIN_VALUE, prefs.getLong("GROCERIES_LISTID", 0));
        assertTrue(rows(a).contains("Milk (2 l)"));

        spinner.setSelection(spinner.getAdapter().getCount() - 2);
        idle();
        // The remove menu entry asks first; only the positive button deletes.
        shadowOf(a).clickMenuItem(R.id.removelist);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(listNamed("Corner shop"));
    }

    @Test
    public void aislesAddRenameCrossOffDeleteAndCollapse() {
        grocery("Milk", "2 l", "Dairy");
        grocery("Bread", "1", "Bakery");
        grocery("Pepper", "1", "Spices");
        grocery("Candy", "1", "Sweets");
        GroceriesActivity a = open();

        a.findViewById(R.id.iv_add_category).performClick();
        AlertDialog d = dialog();
        type(d, "Frozen");
        press(d, DialogInterface.BUTTON_POSITIVE);
        // A confirmation dialog follows the input dialog, so dialog() now returns the message
        // dialog.
        assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Aisle created"));
        // The new aisle is appended at the end of the stored categories.
        assertEquals("Frozen", DataStore.getGroceryCats().get(DataStore.getGroceryCats().size() - 1).getName());

        // the header's option icon opens the aisle dialog: rename, delete, cross off all, delete all items
        rowView(a, row(a, "Dairy (1)")).findViewById(R.id.imgoption).performClick();
        shadowOf(dialog()).clickOnItem(0);
        d = dialog();
        type(d, "Milk products");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(rows(a).contains("Milk products (1)"));

        rowView(a, row(a, "Bakery (1)")).findViewById(R.id.imgoption).performClick();
        shadowOf(dialog()).clickOnItem(2);
        idle();
        // getChecked() above zero is how a crossed-off item shows in the model.
        assertTrue(DataStore.getGroceryByName("Bread").getChecked() > 0);

        // The id is taken before deleting, so the later getOrCreate call can prove the old aisle
        // is gone because it has to make a new one with a different id.
        long spices = DataStore.getOrCreateGroceryCat("Spices").getId();
        rowView(a, row(a, "Spices (1)")).findViewById(R.id.imgoption).performClick();
        shadowOf(dialog()).clickOnItem(1);
        idle();
        for (Category c : DataStore.getGroceryCats()) assertFalse(c.getName().equals("Spices"));
        // Deleting an aisle keeps its items.
        assertNotNull(DataStore.getGroceryByName("Pepper"));
        assertNotEquals(spices, DataStore.getOrCreateGroceryCat("Spices").getId());

        // a long press on the header opens the same dialog
        rowView(a, row(a, "Sweets (1)")).performLongClick();
        shadowOf(dialog()).clickOnItem(3);
        // Deleting all items asks once more before anything is removed.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(DataStore.getGroceryByName("Candy"));

        // tapping a header collapses its aisle; leaving the screen keeps it collapsed
        int header = row(a, "Milk products (1)");
        rowView(a, header).performClick();
        // With the aisle collapsed, the row after its header no longer carries an item text.
        assertEquals("", rows(a).get(header + 1));
        a.onBackPressed();
        // The collapsed state is written to the category on leaving, as getMinimized() == 1.
        assertEquals(1, DataStore.getOrCreateGroceryCat("Milk products").getMinimized());
    }

    @Test
    public void sortModesReorderAislesAndItemsByDragAndDrop() {
        grocery("Milk", "1", "Dairy");
        grocery("Bread", "1", "Bakery");
        Category dairy = DataStore.getOrCreateGroceryCat("Dairy");
        Category bakery = DataStore.getOrCreateGroceryCat("Bakery");
        // Sorting 1 and 2 put Dairy above Bakery, so the drag has to invert them.
        dairy.setSorting(1);
        bakery.setSorting(2);
        GroceriesActivity a = open();

        shadowOf(a).clickMenuItem(R.id.reorder_categories);
        idle();
        // In aisle reorder mode each header shows its move handle.
        assertEquals(View.VISIBLE, rowView(a, row(a, "Bakery (1)")).findViewById(R.id.imgmove).getVisibility());
        drag(a, row(a, "Bakery (1)"), row(a, "Dairy (1)"));
        assertTrue(bakery.getSorting() < dairy.getSorting());

        // Back leaves aisle reorder mode before item reorder mode starts.
        a.onBackPressed();
        shadowOf(a).clickMenuItem(R.id.reorder_items);
        idle();
        drag(a, row(a, "Milk (1)"), row(a, "Bakery (1)"));
        // Dropping an item on another aisle's header moves the item into that aisle.
        assertEquals(bakery.getId(), DataStore.getGroceryByName("Milk").getCategoryId());
    }

    /** A finger pressed on the drag handle side of one row and lifted over another. */
    private static void drag(GroceriesActivity a, int from, int to) {
        // getChildAt needs an index among laid-out children, hence the position minus the first
        // visible one; both rows must be on screen.
        ListView l = list(a);
        View fromView = l.getChildAt(from - l.getFirstVisiblePosition());
        View toView = l.getChildAt(to - l.getFirstVisiblePosition());
        long t = SystemClock.uptimeMillis();
        // Twenty pixels in from the right edge, five pixels below each row's top, so the press
        // lands inside the row on the handle side.
        float x = l.getWidth() - 20;
        // Down, move and up share one down time and are 50 ms apart, the sequence a single finger
        // drag makes.
        l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromView.getTop() + 5, 0));
        l.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, toView.getTop() + 5, 0));
        l.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, toView.getTop() + 5, 0));
        idle();
    }

    @Test
    public void addScreenFiltersSortsAddsTypedTextAndDeletesSuggestions() {
        grocery("Milk", "1", null);
        grocery("Mint", "1", null);
        GroceriesActivity groceries = open();
        groceries.findViewById(R.id.fab).performClick();
        // The add screen is started for a result, so the list can react when it returns.
        Intent addIntent = shadowOf(groceries).getNextStartedActivityForResult().intent;
        assertEquals(GroceriesAddActivity.class.getName(), addIntent.getComponent().getClassName());

        // Built from the very intent the list sent, so it sees the same extras.
        ActivityController<GroceriesAddActivity> c = Robolectric.buildActivity(GroceriesAddActivity.class, addIntent).setup();
        GroceriesAddActivity add = c.get();
        EditText input = add.findViewById(R.id.item);
        ListView suggestions = add.findViewById(R.id.list);
        input.setText("mil");
        // "mil" matches Milk but not Mint, so filtering ignores case and matches the start of the
        // name; an empty filter shows both.
        assertEquals(1, suggestions.getAdapter().getCount());
        input.setText("");
        assertEquals(2, suggestions.getAdapter().getCount());

        shadowOf(add).clickMenuItem(R.id.sort);
        // Entry 1 of the sort dialog is stored as "a" under GROCERIES_ADD_SORTING.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("a", prefs.getString("GROCERIES_ADD_SORTING", ""));

        // the context menu's "Delete item" removes a suggestion
        add.registerForContextMenu(suggestions);
        // A manual layout gives the suggestions list children, so getChildAt(1) exists; the second
        // row must be Mint for the deletion check to pass.
        suggestions.layout(0, 0, 480, 2000);
        suggestions.getChildAt(1).performLongClick();
        // Menu item id 2 is the context menu's delete entry.
        RoboMenuItem delete = new RoboMenuItem(2);
        add.onContextItemSelected(delete);
        assertNull(DataStore.getGroceryByName("Mint"));

        // Text in parentheses after the name becomes the amount, so "Eggs (6)" gives the name Eggs
        // and the amount "6".
        input.setText("Eggs (6)");
        add.findViewById(R.id.addbutton).performClick();
        GroceryItem eggs = DataStore.getGroceryByName("Eggs");
        assertEquals("6", eggs.getAmount());
        assertTrue(eggs.isOnList(1));
        assertTrue(add.isFinishing());
        Intent result = shadowOf(add).getResultIntent();
        assertEquals(eggs.getId(), result.getLongExtra("ADDED_GROCERY_ID", 0));

        // back on the list, the new item opens in the editor
        shadowOf(groceries).receiveResult(addIntent, Activity.RESULT_OK, result);
        Intent edit = shadowOf(groceries).getNextStartedActivityForResult().intent;
        assertEquals(GroceryEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(eggs.getId(), edit.getLongExtra("GROCERYID", 0));
    }

    @Test
    public void editScreenSavesNameAmountUnitCommentCategoryListsAndPrices() {
        GroceryItem g = grocery("Flour", "1", null);
        GroceryEditActivity e = Robolectric.buildActivity(GroceryEditActivity.class,
                new Intent().putExtra("GROCERYID", g.getId())).setup().get();
        ((EditText) e.findViewById(R.id.itemname)).setText("Wheat flour");
        // Starting from "1": two adds give "3.0" and one sub gives "2.0", the value checked below.
        e.findViewById(R.id.add).performClick();
        e.findViewById(R.id.add).performClick();
        e.findViewById(R.id.sub).performClick();
        assertEquals("2.0", ((EditText) e.findViewById(R.id.et_qty)).getText().toString());
        ((AutoCompleteTextView) e.findViewById(R.id.et_measure)).setText("kg");
        ((EditText) e.findViewById(R.id.comment)).setText("organic");

        // the last category entry creates a new one
        Spinner category = e.findViewById(R.id.category);
        // The last category entry is the "new category" action and opens a name dialog.
        category.setSelection(category.getAdapter().getCount() - 1);
        idle();
        type(dialog(), "Baking");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        // lists: create a new list from the picker
        e.findViewById(R.id.list).performClick();
        // In the list picker, the neutral button opens the new-list dialog. The first positive
        // press creates Market; the second closes the picker.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        type(dialog(), "Market");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        // addPrice takes the clicked View, which it does not need here, so null is passed.
        e.addPrice(null);
        AlertDialog price = dialog();
        ((EditText) shadowOf(price).getView().findViewById(R.id.unit)).setText("kg");
        ((EditText) shadowOf(price).getView().findViewById(R.id.price)).setText("12");
        press(price, DialogInterface.BUTTON_POSITIVE);
        // A price of 12 for unit kg is shown as "1 kg = 12.0" and stored as "kg=12.0".
        assertEquals("1 kg = 12.0", ((TextView) e.findViewById(R.id.prices)).getText().toString());

        // The edits reach the item only on leaving the screen, so all checks follow onBackPressed.
        e.onBackPressed();
        assertEquals("Wheat flour", g.getItemName());
        assertEquals("2.0", g.getAmount());
        assertEquals("kg", g.getAmountUnit());
        assertEquals("organic", g.getComment());
        assertEquals(DataStore.getOrCreateGroceryCat("Baking").getId(), g.getCategoryId());
        assertTrue(g.isOnList(listNamed("Market").getId()));
        assertEquals("kg=12.0", g.getPrices());
    }

    @Test
    public void crossOffAsksForPriceShowsSubtotalAndUncrosses() {
        // "both" is the subtotal display mode the footer check below needs.
        prefs.edit().putBoolean("GROCERIES_ASK_FOR_PRICE", true).putString("pref_groceries_subtotal_display", "both").commit();
        GroceryItem milk = grocery("Milk", "2 l", "Dairy");
        GroceryItem eggs = grocery("Eggs", "6", "Dairy");
        GroceriesActivity a = open();

        // A long press crosses off at once and then asks for the price.
        longPress(a, row(a, "Milk (2 l)"));
        assertTrue(milk.getChecked() > 0);
        AlertDialog ask = dialog();
        // a bare number is priced per piece (unit "")
        assertEquals(a.getString(R.string.groceries_cost_ask_header, "", "Milk"), shadowOf(ask).getTitle().toString());
        type(ask, "1.5");
        press(ask, DialogInterface.BUTTON_POSITIVE);
        // 3.0 is the 2 of "2 l" times the 1.5 entered for the bare unit.
        assertEquals(3.0, milk.computePrice(), 0.001);

        // crossed off again by a long press: back on the list, its price in the aisle subtotal
        longPress(a, row(a, "Milk (2 l)"));
        // A second long press takes Milk back onto the list.
        assertEquals(0, milk.getChecked());
        // A price of 0.5 per piece for Eggs. With the 6 eggs giving 3.00 and Milk 3.00, the aisle
        // footer in the last row totals 6.00.
        eggs.setPrices("=0.5");
        View last = rowView(a, rows(a).size() - 1);
        assertEquals(View.VISIBLE, last.findViewById(R.id.layout_totalPrice).getVisibility());
        assertEquals("Total: 6.00", ((TextView) last.findViewById(R.id.tv_total_price)).getText().toString());

        // the row's check icon crosses off without asking; "Never" stops the asking
        rowView(a, row(a, "Eggs (6)")).findViewById(R.id.iv_crossOff).performClick();
        assertTrue(eggs.getChecked() > 0);
        GroceryItem bread = grocery("Bread", "1", null);
        // The list is refreshed by hand because Bread was added behind the open screen.
        a.refreshList();
        longPress(a, row(a, "Bread (1)"));
        // The negative button is "Never"; it turns the pref off and still crosses the item off.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(prefs.getBoolean("GROCERIES_ASK_FOR_PRICE", true));
        assertTrue(bread.getChecked() > 0);
    }

    @Test
    public void itemMenuDeletesMovesAndOpensTheRecipeItCameFrom() {
        Recipe recipe = new Recipe();
        recipe.setTitle("Pancakes");
        DataStore.saveRecipe(recipe);
        GroceryItem milk = grocery("Milk", "1", null);
        // appendRecipe stores the recipe id as text, which the "Added from" dialog later lists.
        milk.appendRecipe(String.valueOf(recipe.getId()));
        DataStore.saveGrocery(milk);
        GroceryItem eggs = grocery("Eggs", "6", null);
        GroceryList market = DataStore.getOrCreateGroceryList("Market");
        GroceriesActivity a = open();

        // "Added from" lists the recipe and opens it
        rowView(a, row(a, "Milk (1)")).findViewById(R.id.imgoption).performClick();
        // Group 7 is the "Added from" entry; the dialog it shows lists recipes, and entry 0 opens
        // Pancakes.
        contextItem(a, 7);
        shadowOf(dialog()).clickOnItem(0);
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(RecipeActivity2.class.getName(), opened.getComponent().getClassName());
        assertEquals(recipe.getId(), opened.getLongExtra("recipeid", 0));

        // "Lists": Milk goes to Market too; the default list keeps it
        rowView(a, row(a, "Milk (1)")).findViewById(R.id.imgoption).performClick();
        contextItem(a, 11);
        AlertDialog lists = dialog();
        ListView choices = lists.getListView();
        // performItemClick with position i toggles entry i of the multi-choice lists dialog, so
        // every list is clicked exactly once.
        for (int i = 0; i < choices.getAdapter().getCount(); i++) choices.performItemClick(null, i, i);
        press(lists, DialogInterface.BUTTON_POSITIVE);
        assertTrue(milk.isOnList(market.getId()));
        assertTrue(milk.isOnList(1));
        assertTrue(rows(a).contains("Milk (1)"));

        // the row's delete icon asks, then deletes
        rowView(a, row(a, "Eggs (6)")).findViewById(R.id.iv_delete).performClick();
        // The row's delete icon only asks; the positive button deletes.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertNull(DataStore.getGroceryByName("Eggs"));
    }

    @Test
    public void clearingCrossedOffItemsAddsThemToThePantry() throws Exception {
        // With this pref set, clearing crossed-off items also stocks the pantry.
        prefs.edit().putBoolean("add_inventory_on_cross_off", true).commit();
        // Registering l as a volume unit lets "2 l" be read as 2 of unit l when the pantry is
        // stocked.
        DataStore.persistUnit(new Unit(new JSONObject("{\"id\":\"l\",\"type\":\"VOLUME\",\"ratio\":1}")), true);
        GroceryItem milk = grocery("Milk", "2 l", null);
        milk.setComment("fresh");
        DataStore.saveGrocery(milk);
        GroceriesActivity a = open();
        rowView(a, row(a, "Milk (2 l)")).findViewById(R.id.iv_crossOff).performClick();

        // The crossed-off section ends in a "remove crossed off" row, found by its string
        // resource.
        int clearRow = row(a, a.getString(R.string.groceries_crossedoff_remove));
        // A short tap only shows a hint toast; the long press below does the clearing.
        list(a).performItemClick(rowView(a, clearRow), clearRow, 0);
        assertEquals(a.getString(R.string.groceries_short_press_text), ShadowToast.getTextOfLatestToast());
        longPress(a, clearRow);

        ShoppingListItem pantry = DataStore.getPantryItemByName("Milk");
        assertEquals(2.0, pantry.getQuantity(), 0.001);
        assertEquals("l", pantry.getMeasurement());
        // After clearing, the grocery stays stored with amount "0" and no comment, and leaves the
        // list.
        assertEquals("0", milk.getAmount());
        assertEquals("", milk.getComment());
        assertFalse(rows(a).contains("Milk (2 l)"));
    }

    @Test
    public void clearMenuCrossesOffEveryItem() {
        GroceryItem milk = grocery("Milk", "1", null);
        GroceryItem eggs = grocery("Eggs", "6", null);
        GroceriesActivity a = open();
        shadowOf(a).clickMenuItem(R.id.groceries_clear);
        // The clear menu asks first; the positive button crosses off every item.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(milk.getChecked() > 0 && eggs.getChecked() > 0);
    }

    @Test
    public void shareSendsThePendingItemsByAisle() {
        grocery("Milk", "2 l", "Dairy");
        GroceryItem eggs = grocery("Eggs", "6", "Dairy");
        grocery("Bread", "1", "Bakery");
        // Any checked value above zero crosses Eggs off, so the shared text leaves it out.
        eggs.setChecked(100);
        DataStore.saveGrocery(eggs);
        GroceriesActivity a = open();
        a.findViewById(R.id.iv_send).performClick();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        // The started activity is a chooser; the real ACTION_SEND intent is inside its
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The text has a heading, then one block per aisle (Bakery before Dairy) with "name
        // (amount)" lines.
        assertEquals("Groceries\n\n\nBakery\nBread (1)\n\nDairy\nMilk (2 l)\n", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shortcutRequestReturnsALauncherShortcut() {
        // Only create() runs, because a shortcut request is answered and finished inside onCreate.
        ActivityController<GroceriesActivity> c = Robolectric.buildActivity(GroceriesActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT)).create();
        GroceriesActivity a = c.get();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent shortcut = shadowOf(a).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(GroceriesActivity.class.getName(), shortcut.getComponent().getClassName());
    }

    @Test
    public void itemsHandedInByTheRemindersAreAddedAndTheirToDosDone() {
        Task todo = new Task();
        todo.setName("Alert - Low \"Butter\" in inventory");
        DataStore.saveToDo(todo);
        HashMap<String, Integer> toAdd = new HashMap<>();
        toAdd.put("Butter", 2);
        // groceriesToAdd maps a name to an amount; "Butter" matches the name quoted in the
        // reminder, so that reminder is marked done.
        GroceriesActivity a = open(new Intent().putExtra("groceriesToAdd", toAdd));
        assertEquals("2", DataStore.getGroceryByName("Butter").getAmount());
        assertTrue(DataStore.getGroceryByName("Butter").isOnList(1));
        assertEquals(1, todo.getDone());
        assertEquals("1 items were added to your grocery list", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void batchAddAddsTheTickedLinesToThePickedList() {
        GroceryItem milk = grocery("Milk", "1", null);
        GroceryList market = DataStore.getOrCreateGroceryList("Market");
        ArrayList<GroceriesBatchAddActivity.GroceryLine> lines = new ArrayList<>();
        lines.add(line("2", "", "Milk", 7));
        lines.add(line("3", "dl", "Cream", 7));
        lines.add(line("1", "tsp", "Salt", 7));
        GroceriesBatchAddActivity b = Robolectric.buildActivity(GroceriesBatchAddActivity.class,
                new Intent().putExtra("GROCERYLINES", lines)).setup().get();
        ListView shown = b.findViewById(R.id.list);
        assertEquals(3, shown.getAdapter().getCount());
        assertEquals("3 dl Cream", shown.getAdapter().getItem(1).toString());
        // Unticking position 2 leaves Salt out of the add.
        shown.setItemChecked(2, false);
        Spinner pick = b.findViewById(R.id.spinner_groceries_list);
        // Spinner entries are compared to the list with equals, so the loop selects the Market
        // entry.
        for (int i = 0; i < pick.getAdapter().getCount(); i++) if (pick.getAdapter().getItem(i).equals(market)) pick.setSelection(i);
        idle();
        b.findViewById(R.id.addbutton).performClick();

        // Milk already had "1"; adding "2" merges to "3.00", and the recipe id 7 is kept on it.
        assertEquals("3.00", milk.getAmount());
        assertEquals("7", milk.getRecipes());
        assertTrue(milk.isOnList(market.getId()));
        GroceryItem cream = DataStore.getGroceryByName("Cream");
        assertEquals("3", cream.getAmount());
        assertEquals("dl", cream.getAmountUnit());
        assertTrue(cream.isOnList(market.getId()));
        assertNull(DataStore.getGroceryByName("Salt"));
        assertTrue(b.isFinishing());
    }

    @Test
    public void itemsOfAnAisleNotHereAreFiledUnderTheDefaultAisleOnce() {
        GroceriesActivity a = open();
        for (String name : new String[] {"Milk", "Eggs", "Flour"}) {
            GroceryItem g = grocery(name, "1", null);
            // Id 999 belongs to no aisle, so the items must be filed under the default aisle.
            g.setCategoryId(999);
            DataStore.saveGrocery(g);
        }
        a.refreshList();
        List<String> shown = rows(a);
        // One header for the default aisle with all three items under it, each shown once.
        assertEquals("Groceries (3)", shown.get(0));
        // in stored order, which is random within its step
        assertEquals(Arrays.asList("Eggs (1)", "Flour (1)", "Milk (1)"), shown.subList(1, shown.size()).stream().sorted().collect(Collectors.toList()));
    }

    private static GroceriesBatchAddActivity.GroceryLine line(String amount, String unit, String name, long recipeId) {
        GroceriesBatchAddActivity.GroceryLine l = new GroceriesBatchAddActivity.GroceryLine();
        l.amount = amount;
        l.unit = unit;
        l.name = name;
        l.recipeId = recipeId;
        return l;
    }

    /**
     * The scanner screen is named by class only, so the check does not depend on the scanner
     * library being able to run.
     */
    @Test
    public void scanHandsTheBarcodeToTheUpcScreenInGroceryMode() {
        GroceriesActivity a = open();
        a.findViewById(R.id.iv_scan_barcode).performClick();
        Intent scan = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());

        // The scan result goes on to the barcode screen with add_as_grocery set, which puts that
        // screen in grocery mode.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "5701234567890"));
        Intent upc = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(AddMissingUPCActivity.class.getName(), upc.getComponent().getClassName());
        assertEquals("5701234567890", upc.getStringExtra("barcode_item"));
        assertTrue(upc.getBooleanExtra("add_as_grocery", false));

        // that screen adds the item (GroceriesActivity.addGrocery); on return the list shows it
        GroceriesActivity.addGrocery("Oat milk", "1 l", 1L);
        shadowOf(a).receiveResult(upc, Activity.RESULT_OK, new Intent().putExtra("barcode_item", "5701234567890"));
        assertTrue(rows(a).contains("Oat milk (1 l)"));
    }

    // ---- rules ----

    @Test
    public void theDefaultListCannotBeDeleted() {
        GroceriesActivity a = open();
        // List 1 is the default store; the remove menu refuses it with a toast.
        shadowOf(a).clickMenuItem(R.id.removelist);
        assertEquals("Default store can not be removed", ShadowToast.getTextOfLatestToast());
        assertNotNull(DataStore.getGroceryListById(1));
    }

    @Test
    public void aDuplicateOrPlaceholderAisleNameIsRefused() {
        grocery("Milk", "1", "Dairy");
        GroceriesActivity a = open();
        int before = DataStore.getGroceryCats().size();
        a.findViewById(R.id.iv_add_category).performClick();
        AlertDialog d = dialog();
        // Spaces and case are ignored, so " dairy " collides with the existing Dairy.
        type(d, " dairy ");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Error - Aisle Exists", shadowOf(dialog()).getMessage().toString());
        // d is still the input dialog behind the error. The placeholder name is refused without a
        // message, and the dialog stays open.
        type(d, "Add new aisle");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(d.isShowing());
        assertEquals(before, DataStore.getGroceryCats().size());
    }

    @Test
    public void amountsAreParsedAndMergedAsTheModelDoes() throws Exception {
        GroceryItem g = new GroceryItem();
        // Splits at the space: the number becomes the amount and the rest becomes the unit.
        FoodPlannerUtils.applyQuantityAndUnit("250 g", g);
        assertEquals("250", g.getAmount());
        assertEquals("g", g.getAmountUnit());

        GroceryItem eggs = GroceriesActivity.addGrocery("Eggs", "2", 1L);
        assertEquals("2", eggs.getAmount());
        GroceriesActivity.addGrocery("Eggs", "3", 1L);
        // Merged amounts are formatted with two decimals: 2 plus 3 gives "5.00".
        assertEquals("5.00", eggs.getAmount());
        // a crossed-off item starts again from the new amount
        eggs.setChecked(100);
        GroceriesActivity.addGrocery("Eggs", "4", 1L);
        assertEquals("4", eggs.getAmount());
        assertEquals(0, eggs.getChecked());
        // text after the first space stays with its number
        GroceriesActivity.addGrocery("Eggs", "1/2 dozen", 1L);
        // Either rendering of one half is accepted, as long as "dozen" stays right after its
        // number.
        assertTrue(eggs.getAmount(), eggs.getAmount().contains("0.50 dozen") || eggs.getAmount().contains(".50 dozen"));
        // in a unit the item can sum in, a bare number counts in that unit and an unknown unit stays beside the sum
        DataStore.persistUnit(new Unit(new JSONObject("{\"id\":\"l\",\"type\":\"VOLUME\",\"ratio\":1}")), true);
        GroceryItem milk = GroceriesActivity.addGrocery("Milk", "1 l", 1L);
        GroceriesActivity.addGrocery("Milk", "2 cartons", 1L);
        // "1 l" and "2 cartons" give "1.00 l+2 cartons": l is a known unit and cartons is not.
        assertEquals("1.00 l+2 cartons", milk.getAmount());
    }

    @Test
    public void pricesAreKeptPerUnit() {
        GroceryItem g = new GroceryItem();
        g.setPrices("kg=10,g=0.02");
        g.setAmount("2 kg + 500 g");
        // 2 kg at 10 plus 500 g at 0.02 is 20 + 10 = 30.
        assertEquals(30.0, g.computePrice(), 0.001);
        assertEquals("1 kg = 10, 1 g = 0.02", g.formatPrices().toString());
        g.setAmount("3 stk");
        // No price is kept for stk, so computePrice returns -1.
        assertEquals(-1.0, g.computePrice(), 0.001);
    }
}

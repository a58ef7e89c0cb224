/*
 * Robolectric tests that drive the meal-planning screens the way a user would and then check both
 * the stored data and what the screens show. Before each test the store is reset and the week
 * start preference is set to "0". Each test builds one or more activities and acts on them through
 * context menus, list dialogs and text dialogs, using the helpers below. After a click, the
 * helpers idle the main looper so that posted work has run before anything is asserted. Day plans
 * are looked up by their date key, so the keys produced by key() link what the calendar shows to
 * what DataStore holds.
 */
package dk.gartania.madplan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.DayPlan;
import dk.gartania.madplan.android.model.Ingredient;
import dk.gartania.madplan.android.model.MealPlan;
import dk.gartania.madplan.android.model.PlannedRecipe;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.android.model.Store;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The plan calendar, its day editor and recipe picker, meal types, week days, saved meal plans, the widget. */
@RunWith(RobolectricTestRunner.class)
public class PlansTest {
    /**
     * Application context, assigned in freshStore; used for preferences and intents. It must be
     * set before weekStart runs, because weekStart writes through it.
     */
    private Context ctx;

    /**
     * Runs before every test. It resets the store and then sets week start "0", under which the
     * calendar's first row is today. Several row-to-day mappings below (row 1 is tomorrow, row 2
     * is the day after) depend on that setting.
     */
    @Before
    public void freshStore() {
        TestSupport.reset();
        ctx = RuntimeEnvironment.getApplication();
        weekStart("0");
    }

    /**
     * Runs after every test as the counterpart of TestSupport.reset.
     */
    @After
    public void tearDown() {
        TestSupport.end();
    }

    // ---- helpers ----

    private void weekStart(String value) {
        // commit() writes synchronously, so the calendar built next already reads the new value.
        // The tests use "0", where the week starts today, and "2", where it starts on the last
        // Monday on or before today.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("list_weekstart", value).commit();
    }

    /**
     * Persists a recipe and returns the stored copy, whose getId() the tests put into plan
     * strings. The ingredient text holds "##"-separated fields, with lines separated by a blank
     * line. A yield of 0 counts as "no servings" in the scale test. Tags are comma-separated, for
     * example "fish,quick".
     */
    private static Recipe recipe(String title, String ingredients, double yield, String tags) {
        Recipe r = new Recipe();
        r.setTitle(title);
        r.setIngredients(ingredients);
        r.setYield(yield);
        r.setTags(tags);
        return DataStore.persistRecipe(r, true, 1);
    }

    /**
     * Stores a day plan whose id and date are both the date key, which is why
     * DataStore.getPlanById(key) finds it. recipeIds entries are "Category:recipeId", optionally
     * followed by "*scale", and are joined by commas.
     */
    private static DayPlan plan(int key, String recipeIds, String comment) {
        DayPlan p = new DayPlan();
        p.setId(key);
        p.setDate(key);
        p.setRecipeIds(recipeIds);
        p.setComment(comment);
        return DataStore.persistPlan(p, true, 1);
    }

    /**
     * Calendar.add rolls over month and year ends. The key is an int of the form seen in the
     * month-end test, where 31 January 2031 becomes 20310131.
     */
    private static int key(int daysFromToday) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, daysFromToday);
        return FoodPlannerUtils.toDateKey(c.getTime());
    }

    /**
     * Opens the plan calendar, optionally on the week holding calDate, which is passed as the
     * string form of a date key. setup().visible() runs the activity through create, start and
     * resume and attaches its views. Idling the looper lets the week list load before rows are
     * read.
     */
    private static PlanListOldActivity calendar(String calDate) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), PlanListOldActivity.class);
        if (calDate != null) i.putExtra("cal_date", calDate);
        PlanListOldActivity a = Robolectric.buildActivity(PlanListOldActivity.class, i).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    /**
     * The week list fragment; its arguments carry WEEK_OFFSET, counted in whole weeks from the
     * current one.
     */
    private static ListFragment week(PlanListOldActivity a) {
        return (ListFragment) a.getSupportFragmentManager().findFragmentById(R.id.plan_week);
    }

    /**
     * A row's text is its adapter item's toString(), so the checks match on titles and comments
     * inside that text.
     */
    private static String row(PlanListOldActivity a, int position) {
        return week(a).getListAdapter().getItem(position).toString();
    }

    /**
     * Joins every row's text with newlines, so a test can check whether a title appears anywhere
     * in the shown week.
     */
    private static String rows(PlanListOldActivity a) {
        ListAdapter adapter = week(a).getListAdapter();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) s.append(adapter.getItem(i)).append('\n');
        return s.toString();
    }

    /**
     * A ListView has no child views until it is measured and laid out, so the list is first given
     * a fixed 480 by 2000 px size. The child index subtracts the first visible position because
     * only visible rows have views. The resulting menu is then read by choose() as the newest
     * AlertDialog.
     */
    private static void longPress(ListView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        list.getChildAt(position - list.getFirstVisiblePosition()).showContextMenu();
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the entry with that title in the newest list dialog (menus, choosers). */
    private static void choose(String title) {
        // Compares String.valueOf of each item with the title and clicks the first match. If no
        // entry matches, it throws an AssertionError naming the missing title, so a renamed or
        // absent menu entry fails loudly instead of clicking the wrong row.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter adapter = d.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (String.valueOf(adapter.getItem(i)).equals(title)) {
                shadowOf(d).clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no entry " + title + " in dialog");
    }

    /**
     * Works only for dialogs whose custom view is the EditText itself, because it casts that view
     * directly. It presses the positive button and idles the looper so the dialog's handler has
     * saved before the next assert.
     */
    private static void typeAndOk(String text) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String string(int res) {
        // Reads resource text so the menu entry titles match the app's strings.
        return RuntimeEnvironment.getApplication().getString(res);
    }

    // ---- the plan calendar ----

    @Test
    public void calendarShowsTheWeekOfCalDateAndStepsBetweenWeeks() {
        // 15 days ahead falls in week offset 2 when weeks start today, because days 14 to 20 form
        // week 2 (15 divided by 7 is 2, remainder 1).
        Recipe soup = recipe("Soup", null, 4, null);
        plan(key(15), "Dinner:" + soup.getId(), null);

        PlanListOldActivity a = calendar(String.valueOf(key(15)));
        assertEquals(2, week(a).getArguments().getInt("WEEK_OFFSET"));
        // A week always shows seven rows, including days without a plan.
        assertEquals(7, week(a).getListAdapter().getCount());
        assertTrue(rows(a).contains("Soup"));

        // Stepping forward moves the offset to 3, a week without the plan; stepping back shows
        // Soup again, so both buttons rebuild the rows from the store.
        a.findViewById(R.id.btn_next_week).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(3, week(a).getArguments().getInt("WEEK_OFFSET"));
        assertFalse(rows(a).contains("Soup"));

        a.findViewById(R.id.btn_prev_week).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(rows(a).contains("Soup"));
    }

    /**
     * Checks the week start preference: a tap on row 0 opens the day editor for the first day of
     * the week, and weekOffsetOf groups dates into weeks that begin on the configured day.
     */
    @Test
    public void weekStartsOnTheConfiguredDayAndOffsetsCountWholeWeeks() {
        // list_weekstart 0: the week starts today; a tap on the first row opens today
        PlanListOldActivity a = calendar(null);
        ListView list = week(a).getListView();
        // performItemClick passes only the position to the listener, so unlike longPress no layout
        // is needed here.
        list.performItemClick(null, 0, 0);
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(PlanListOldAddMealPlanActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(key(0), edit.getIntExtra("date", 0));
        // The expected label comes from a DayPlan whose id is today's key, so the check follows
        // whatever format getDateLabel uses.
        DayPlan today = new DayPlan();
        today.setId(key(0));
        assertEquals(today.getDateLabel(a), edit.getStringExtra("dateDisplay"));

        // Monday start (2): the first row is the last Monday on or before today
        weekStart("2");
        // Steps back one day at a time until reaching Monday. When today is Monday the loop body
        // never runs and the key is today's.
        Calendar monday = Calendar.getInstance();
        while (monday.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) monday.add(Calendar.DATE, -1);
        int mondayKey = FoodPlannerUtils.toDateKey(monday.getTime());
        a = calendar(null);
        week(a).getListView().performItemClick(null, 0, 0);
        assertEquals(mondayKey, shadowOf(a).getNextStartedActivity().getIntExtra("date", 0));

        // a date in the week before gives offset -1, its Monday and Sunday alike
        monday.add(Calendar.DATE, -1);
        assertEquals(-1, PlanListOldActivity.weekOffsetOf(ctx, FoodPlannerUtils.toDateKey(monday.getTime())));
        monday.add(Calendar.DATE, -6);
        assertEquals(-1, PlanListOldActivity.weekOffsetOf(ctx, FoodPlannerUtils.toDateKey(monday.getTime())));
        assertEquals(0, PlanListOldActivity.weekOffsetOf(ctx, mondayKey));
        // Opening the calendar on a date in an earlier week shows that week, so its first row is
        // that week's Monday.
        a = calendar(String.valueOf(FoodPlannerUtils.toDateKey(monday.getTime())));
        week(a).getListView().performItemClick(null, 0, 0);
        assertEquals(FoodPlannerUtils.toDateKey(monday.getTime()), shadowOf(a).getNextStartedActivity().getIntExtra("date", 0));
    }

    @Test
    public void planMealGoesThroughCourseChooserAndPickerIntoTheDay() {
        Recipe soup = recipe("Soup", null, 4, null);
        PlanListOldActivity a = calendar(null);

        // Row 1 is tomorrow because the week starts today. Plan asks for a course before it starts
        // the picker.
        longPress(week(a).getListView(), 1);
        choose(string(R.string.main_context_plan));
        choose("Dinner");
        // The picker is started for a result and receives the day's date and the chosen course,
        // which the result comes back with.
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecipeListActivity.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(key(1), picker.intent.getIntExtra("date", 0));
        assertEquals("Dinner", picker.intent.getStringExtra("type"));

        // The picker's result names the recipe by title, and the calendar turns "Soup" into its id
        // when it writes the day.
        Intent result = new Intent().putExtra("date", key(1)).putExtra("type", "Dinner").putExtra("recipe", "Soup");
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();

        assertEquals("Dinner:" + soup.getId(), DataStore.getPlanById(key(1)).getRecipeIds());
        assertTrue(row(a, 1).contains("Soup"));
    }

    @Test
    public void replaceMealSwapsTheChosenRecipe() {
        Recipe soup = recipe("Soup", null, 4, null);
        Recipe bread = recipe("Bread", null, 4, null);
        Recipe stew = recipe("Stew", null, 4, null);
        // Two entries, with Lunch scaled to 2.0, so the test can show that the other entry
        // survives untouched.
        plan(key(0), "Dinner:" + soup.getId() + ",Lunch:" + bread.getId() + "*2.0", null);
        PlanListOldActivity a = calendar(null);

        longPress(week(a).getListView(), 0);
        choose(string(R.string.main_replace_meal));
        // The chosen recipe picks which entry is replaced; the picker's type is that entry's
        // course, Dinner.
        choose("Soup");
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("Dinner", picker.intent.getStringExtra("type"));
        Intent result = new Intent().putExtra("date", key(0)).putExtra("type", "Dinner").putExtra("recipe", "Stew");
        shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, result);
        ShadowLooper.idleMainLooper();

        // Only the Dinner entry's id changes; its position in the string and the Lunch scale
        // "*2.0" stay as they were.
        assertEquals("Dinner:" + stew.getId() + ",Lunch:" + bread.getId() + "*2.0", DataStore.getPlanById(key(0)).getRecipeIds());
        assertTrue(rows(a).contains("Stew"));
    }

    @Test
    public void removeRecipeDropsItFromTheDay() {
        Recipe soup = recipe("Soup", null, 4, null);
        Recipe bread = recipe("Bread", null, 4, null);
        plan(key(0), "Dinner:" + soup.getId() + ",Lunch:" + bread.getId() + "*2.0", null);
        PlanListOldActivity a = calendar(null);

        longPress(week(a).getListView(), 0);
        choose(string(R.string.context_main_remove));
        // Choosing the recipe by title selects which entry of the day is removed.
        choose("Soup");

        // the recipe that stays keeps its scale
        assertEquals("Lunch:" + bread.getId() + "*2.0", DataStore.getPlanById(key(0)).getRecipeIds());
        assertFalse(rows(a).contains("Soup"));
    }

    @Test
    public void scaleRefusesWithoutServingsOrWithUnscalableAmountsElseWritesTheScale() {
        // Yield 0 triggers the no-servings refusal. "a pinch" gives an amount that is not a
        // number, which triggers the not-scaled refusal. Stew has both a yield and a numeric
        // amount.
        Recipe noServings = recipe("Soup", "2##dl##milk##null", 0, null);
        Recipe pinch = recipe("Salad", "a pinch##null##salt##null", 2, null);
        Recipe stew = recipe("Stew", "2##dl##milk##null", 4, null);
        plan(key(0), "Dinner:" + noServings.getId() + ",Dinner:" + pinch.getId() + ",Lunch:" + stew.getId(), null);
        PlanListOldActivity a = calendar(null);
        ListView list = week(a).getListView();

        // Each attempt long-presses again because choosing an entry closes the menu.
        longPress(list, 0);
        choose(string(R.string.context_main_scale));
        choose("Soup");
        // With yield 0 nothing is written and only a toast is shown.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Default yield or servings not set"));

        longPress(list, 0);
        choose(string(R.string.context_main_scale));
        choose("Salad");
        assertEquals(string(R.string.recipe_notscaled), ShadowToast.getTextOfLatestToast());

        longPress(list, 0);
        choose(string(R.string.context_main_scale));
        choose("Stew");
        // Typing 8 appends "*8.0" to the Stew entry only; the two refused Dinner entries stay
        // unscaled.
        typeAndOk("8");
        assertEquals("Dinner:" + noServings.getId() + ",Dinner:" + pinch.getId() + ",Lunch:" + stew.getId() + "*8.0",
                DataStore.getPlanById(key(0)).getRecipeIds());
    }

    @Test
    public void openRecipeStartsTheRecipeScreenWithItsScale() {
        Recipe soup = recipe("Soup", null, 4, null);
        // The scale is written as "*6" without a decimal point and still reaches the recipe screen
        // as the double 6.0.
        plan(key(0), "Dinner:" + soup.getId() + "*6", null);
        PlanListOldActivity a = calendar(null);

        longPress(week(a).getListView(), 0);
        choose(string(R.string.context_recipe));

        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(RecipeActivity2.class.getName(), i.getComponent().getClassName());
        assertEquals(soup.getId(), i.getLongExtra("recipeid", 0));
        assertEquals(6.0, i.getDoubleExtra("scaleto", 0), 0.001);
    }

    @Test
    public void commentIsAddedToTheDay() {
        PlanListOldActivity a = calendar(null);

        // Row 2 is the day after tomorrow; it has no plan yet, and adding the comment creates the
        // day.
        longPress(week(a).getListView(), 2);
        choose(string(R.string.context_addcomment));
        typeAndOk("Guests at seven");

        assertEquals("Guests at seven", DataStore.getPlanById(key(2)).getComment());
        assertTrue(row(a, 2).contains("Guests at seven"));
    }

    @Test
    public void addDayToGroceriesSendsScaledLinesAndMarksTheDay() {
        // Two ingredient lines separated by a blank line. With the plan scaled to 8 on a yield of
        // 4 the factor is 2, so 2 dl milk becomes "4.0" and 1 kg flour becomes "2.0".
        Recipe stew = recipe("Stew", "2##dl##milk##null\n\n1##kg##flour##sifted", 4, null);
        plan(key(0), "Dinner:" + stew.getId() + "*8", null);
        PlanListOldActivity a = calendar(null);

        longPress(week(a).getListView(), 0);
        choose(string(R.string.context_add_all_to_groceries));

        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(GroceriesBatchAddActivity.class.getName(), i.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<GroceriesBatchAddActivity.GroceryLine> lines =
                (ArrayList<GroceriesBatchAddActivity.GroceryLine>) i.getSerializableExtra("GROCERYLINES");
        // Each ingredient line becomes one grocery line carrying its recipe id, in the order the
        // lines are written.
        assertEquals(2, lines.size());
        assertEquals("4.0", lines.get(0).amount);
        assertEquals("dl", lines.get(0).unit);
        assertEquals("milk", lines.get(0).name);
        assertEquals(stew.getId(), lines.get(0).recipeId);
        assertEquals("2.0", lines.get(1).amount);
        // After sending, the day is marked as added to groceries (1).
        assertEquals(1, DataStore.getPlanById(key(0)).getAddedToGroceries());
    }

    @Test
    public void switchAndCopyMoveRecipesAndCommentsBetweenTwoDays() {
        Recipe soup = recipe("Soup", null, 4, null);
        Recipe bread = recipe("Bread", null, 4, null);
        plan(key(0), "Dinner:" + soup.getId(), "first");
        plan(key(1), "Lunch:" + bread.getId(), "second");
        PlanListOldActivity a = calendar(null);
        ListView list = week(a).getListView();

        longPress(list, 0);
        choose(string(R.string.context_switch));
        // The target day is chosen by its formatted date, the same text the chooser lists.
        choose(FoodPlannerUtils.formatDate(FoodPlannerUtils.dateFromDateKey(key(1))).toString());
        // Switch swaps both recipes and comments between the two days.
        assertEquals("Lunch:" + bread.getId(), DataStore.getPlanById(key(0)).getRecipeIds());
        assertEquals("second", DataStore.getPlanById(key(0)).getComment());
        assertEquals("Dinner:" + soup.getId(), DataStore.getPlanById(key(1)).getRecipeIds());
        assertEquals("first", DataStore.getPlanById(key(1)).getComment());

        // Copy onto an unplanned day creates it; the source keeps its recipes
        longPress(list, 1);
        // Row 1 now holds Soup and "first" after the switch. Copying it to key(3), which had no
        // plan, creates that day with both.
        choose(string(R.string.context_copy));
        choose(FoodPlannerUtils.formatDate(FoodPlannerUtils.dateFromDateKey(key(3))).toString());
        assertEquals("Dinner:" + soup.getId(), DataStore.getPlanById(key(3)).getRecipeIds());
        assertEquals("first", DataStore.getPlanById(key(3)).getComment());
        assertEquals("Dinner:" + soup.getId(), DataStore.getPlanById(key(1)).getRecipeIds());
        // The shown week is refreshed, so row 3 lists the copied recipe.
        assertTrue(row(a, 3).contains("Soup"));
    }

    @Test
    public void dayPlanRecipeIdStringsParseAndFormat() {
        Recipe soup = recipe("Soup", null, 4, null);
        Recipe bread = recipe("Bread", null, 4, null);
        DayPlan p = new DayPlan();
        p.setRecipeIds("Dinner:" + soup.getId() + "*2.5,Lunch:" + bread.getId());
        // Entries are read in written order, with category, id and optional scale taken from each
        // "Category:id*scale" item.
        PlannedRecipe[] planned = p.getPlannedRecipes();
        assertEquals(2, planned.length);
        assertEquals("Dinner", planned[0].getCategory());
        assertEquals(soup.getId(), planned[0].getRecipeId());
        assertEquals(2.5, planned[0].getAmount(), 0);
        // An entry without "*scale" reads as amount 0.
        assertEquals(0, planned[1].getAmount(), 0);
        // nothing dropped: the string (with its scale) stays as written
        assertEquals("Dinner:" + soup.getId() + "*2.5,Lunch:" + bread.getId(), p.getRecipeIds());

        // an id whose recipe is gone is dropped and the string rewritten, scales kept
        p.setRecipeIds("Dinner:" + soup.getId() + "*2.5,Lunch:999");
        // 999 names no stored recipe in this test, so reading the entries drops it and rewrites
        // recipeIds without it, while Soup keeps "*2.5".
        assertEquals(1, p.getPlannedRecipes().length);
        assertEquals("Dinner:" + soup.getId() + "*2.5", p.getRecipeIds());

        // a recipe added after the plan was read is listed too
        p.addRecipeId("Lunch", bread.getId());
        // addRecipeId takes effect on the next getPlannedRecipes call even though the entries were
        // already read.
        assertEquals(2, p.getPlannedRecipes().length);
    }

    // ---- one day's editor and its recipe picker ----

    @Test
    public void dayEditorShowsClearsAddsBrowsesAndSavesTheDay() {
        // Opens the editor for today with an existing Soup dinner at scale 2. llDisplay shows the
        // day as pairs of child views: course name, then that course's recipe titles.
        Recipe soup = recipe("Soup", null, 4, null);
        Recipe stew = recipe("Stew", null, 4, null);
        plan(key(0), "Dinner:" + soup.getId() + "*2", null);
        Intent i = new Intent(ctx, PlanListOldAddMealPlanActivity.class).putExtra("date", key(0)).putExtra("dateDisplay", "Today");
        PlanListOldAddMealPlanActivity a = Robolectric.buildActivity(PlanListOldAddMealPlanActivity.class, i).setup().visible().get();
        ShadowLooper.idleMainLooper();
        LinearLayout display = a.findViewById(R.id.llDisplay);
        assertEquals("Dinner", ((TextView) display.getChildAt(0)).getText().toString());
        assertEquals("Soup", ((TextView) display.getChildAt(1)).getText().toString());

        // Clear All empties the shown day; it is written to the store only when the day is saved
        // at the end.
        a.findViewById(R.id.btnClearAll).performClick();
        assertEquals(0, display.getChildCount());

        ((Spinner) a.findViewById(R.id.spinnerMealType)).setSelection(1);
        // Spinner position 1 is Lunch, as the browse intent's mealType shows.
        ShadowLooper.idleMainLooper();
        // Browse starts the tag filter for a result. The returned ids, given as strings, are added
        // under the returned meal type.
        a.findViewById(R.id.btnBrowseRecipe).performClick();
        ShadowActivity.IntentForResult browse = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PlanListOldTagFilter.class.getName(), browse.intent.getComponent().getClassName());
        assertEquals("Lunch", browse.intent.getStringExtra("mealType"));
        shadowOf(a).receiveResult(browse.intent, Activity.RESULT_OK, new Intent().putExtra("mealType", "Lunch")
                .putStringArrayListExtra("selectedRecipes", new ArrayList<String>(Arrays.asList(String.valueOf(stew.getId())))));

        // the suggestions follow the typed text
        CursorAdapter suggestions = (CursorAdapter) ((AutoCompleteTextView) a.findViewById(R.id.auTxtRecipe)).getAdapter();
        // The query runs directly on the adapter; of Soup and Stew only Stew matches "st".
        assertEquals(1, suggestions.runQueryOnBackgroundThread("st").getCount());

        // a typed name that is no recipe yet becomes a new recipe
        ((AutoCompleteTextView) a.findViewById(R.id.auTxtRecipe)).setText("Pie");
        // A typed title that has no recipe is saved as a new recipe before it is added to the day.
        a.findViewById(R.id.btnAdd).performClick();
        Recipe pie = DataStore.getRecipeByTitle("Pie");
        assertNotNull(pie);
        // Both Lunch recipes share one row, with titles joined by " + ".
        assertEquals("Lunch", ((TextView) display.getChildAt(0)).getText().toString());
        assertEquals("Stew + Pie", ((TextView) display.getChildAt(1)).getText().toString());

        // Saving writes the Lunch entries in the order they were added and closes the editor.
        a.findViewById(R.id.btnAddToPlan).performClick();
        assertEquals("Lunch:" + stew.getId() + ",Lunch:" + pie.getId(), DataStore.getPlanById(key(0)).getRecipeIds());
        assertTrue(a.isFinishing());
    }

    @Test
    public void tagFilterListsRecipesOfTheMealTypesTagAndReturnsTheChecked() {
        recipe("Salmon", null, 4, "fish");
        recipe("Cake", null, 4, "sweet");
        Recipe cod = recipe("Cod", null, 4, "fish,quick");
        Store dinner = DataStore.getMealTypeByName("Dinner");
        // Dinner is given the tag "fish", so the filter lists only recipes carrying that tag.
        dinner.setTag("fish");
        DataStore.saveMealType(dinner);

        PlanListOldTagFilter a = Robolectric.buildActivity(PlanListOldTagFilter.class,
                new Intent(ctx, PlanListOldTagFilter.class).putExtra("mealType", "Dinner")).setup().visible().get();
        ListView list = a.findViewById(R.id.lv_recipes);
        // Salmon and Cod are listed; Cod still matches with "fish,quick", and Cake is left out.
        assertEquals(2, list.getAdapter().getCount());
        // The row order is not assumed; Cod's row is found by its title.
        int codRow = "Cod".equals(list.getAdapter().getItem(0)) ? 0 : 1;
        list.setItemChecked(codRow, true);
        // Done returns RESULT_OK with the meal type and the checked recipe ids as strings.
        a.findViewById(R.id.btn_done).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Intent result = shadowOf(a).getResultIntent();
        assertEquals("Dinner", result.getStringExtra("mealType"));
        assertEquals(Arrays.asList(String.valueOf(cod.getId())), result.getStringArrayListExtra("selectedRecipes"));

        // a meal type without a tag lists every recipe
        a = Robolectric.buildActivity(PlanListOldTagFilter.class,
                new Intent(ctx, PlanListOldTagFilter.class).putExtra("mealType", "Lunch")).setup().get();
        // Lunch has no tag here, so all three recipes are listed.
        assertEquals(3, ((ListView) a.findViewById(R.id.lv_recipes)).getAdapter().getCount());
    }

    // ---- meal types and week days ----

    @Test
    public void mealTypesAddRemoveTagPrimaryAndReorderByDrag() {
        recipe("Salmon", null, 4, "fish");
        MealTypeEditActivity a = Robolectric.buildActivity(MealTypeEditActivity.class).setup().visible().get();
        ListView list = a.findViewById(R.id.list);
        // A fresh store has three meal types.
        assertEquals(3, list.getAdapter().getCount());

        shadowOf(a).clickMenuItem(R.id.add);
        typeAndOk("dinner");
        // "dinner" is refused although the stored name is "Dinner", so the duplicate check ignores
        // case and nothing is added.
        assertEquals("Meal type already Exists.", ShadowToast.getTextOfLatestToast());
        shadowOf(a).clickMenuItem(R.id.add);
        typeAndOk("Snack");
        assertEquals(4, list.getAdapter().getCount());
        assertNotNull(DataStore.getMealTypeByName("Snack"));

        // Row 3 is Snack, appended after the three existing types.
        longPress(list, 3);
        choose(string(R.string.mealtype_tag));
        choose("fish");
        assertEquals("fish", DataStore.getMealTypeByName("Snack").getTag());

        longPress(list, 3);
        choose(string(R.string.mealtype_primary));
        assertTrue(DataStore.getMealTypeByName("Snack").isPrime());

        // drag Breakfast (row 0) onto Dinner (row 2) in sort mode: the two swap rows and sorting
        int dinnerSorting = DataStore.getMealTypeByName("Dinner").getSorting();
        // Sort mode is switched on before the drag; the list is laid out again so that row views
        // exist and their tops can be read.
        shadowOf(a).clickMenuItem(R.id.sort);
        ShadowLooper.idleMainLooper();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        // 5 px below each row's top lands inside rows 0 and 2.
        int y0 = list.getChildAt(0).getTop() + 5, y2 = list.getChildAt(2).getTop() + 5;
        long t = SystemClock.uptimeMillis();
        // The touch goes down at x 470, near the right edge of the 480 px list, and comes up over
        // row 2 with no move events in between.
        list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 470, y0, 0));
        list.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 470, y2, 0));
        assertEquals("Dinner", ((Store) list.getAdapter().getItem(0)).getName());
        assertEquals("Breakfast", ((Store) list.getAdapter().getItem(2)).getName());
        // Breakfast takes over the sorting value Dinner had, so the swap is stored and not only
        // shown.
        assertEquals(dinnerSorting, DataStore.getMealTypeByName("Breakfast").getSorting());
        // Pressing back while in sort mode does not close the screen.
        a.onBackPressed();
        assertFalse(a.isFinishing());

        // removing: down to one, the last is refused
        for (int n = 4; n > 1; n--) {
            longPress(list, 0);
            choose(string(R.string.mealtype_remove));
        }
        assertEquals(1, list.getAdapter().getCount());
        longPress(list, 0);
        choose(string(R.string.mealtype_remove));
        // Removing the last type is refused with a toast, and the store still holds one.
        assertEquals(string(R.string.mealtypes_atleastone), ShadowToast.getTextOfLatestToast());
        assertEquals(1, DataStore.getMealTypes().size());
    }

    @Test
    public void weekDayIsTaggedAndCleared() {
        recipe("Salmon", null, 4, "fish");
        WeekDayEditActivity a = Robolectric.buildActivity(WeekDayEditActivity.class).setup().visible().get();
        ListView list = a.findViewById(R.id.list);
        // Laid out so the rows' child views exist for the click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        assertEquals(7, list.getAdapter().getCount());

        // Tapping the tag field on row 5 opens the tag chooser, where choose() picks "fish".
        list.getChildAt(5).findViewById(R.id.tv_requireTag).performClick();
        choose("fish");
        // Row 5 of the list and index 5 of getWeekDays() are the same day, labelled Friday.
        Ingredient friday = DataStore.getWeekDays().get(5);
        assertEquals("fish", friday.getTag());
        // The list is laid out again so the rows are bound anew and show the tag in the title.
        list.layout(0, 0, 480, 2000);
        assertEquals("Friday (fish)", ((TextView) list.getChildAt(5).findViewById(R.id.tv_title)).getText().toString());

        longPress(list, 5);
        choose(string(R.string.mealtype_tag));
        choose(string(R.string.mealtype_tag_clear));
        // Clearing stores an empty tag, not null.
        assertEquals("", DataStore.getWeekDays().get(5).getTag());
    }

    // ---- saved meal plans ----

    private static MealPlan mealPlan(String name, String days) {
        // The id comes from the name's hash, so each name used here gets its own id. Days are
        // separated by ";", and each day uses the same entry format as a day plan.
        MealPlan p = new MealPlan();
        p.setId(Math.abs(name.hashCode()));
        p.setName(name);
        p.setMealplan(days);
        return DataStore.persistMealPlan(p, true, 1);
    }

    @Test
    public void mealPlanListShowsEmptyViewThenPlansOpensAndReachesTheStore() {
        MealPlanListActivity empty = Robolectric.buildActivity(MealPlanListActivity.class).setup().get();
        // With no meal plans the screen shows no lv_mealplans list.
        assertNull(empty.findViewById(R.id.lv_mealplans));

        MealPlan week = mealPlan("Week", "Dinner:1");
        mealPlan("Autumn", "Dinner:1");
        MealPlanListActivity a = Robolectric.buildActivity(MealPlanListActivity.class).setup().visible().get();
        ListView list = a.findViewById(R.id.lv_mealplans);
        assertEquals(2, list.getAdapter().getCount());
        // Autumn is row 0 although it was created second.
        assertEquals("Autumn", ((MealPlan) list.getAdapter().getItem(0)).getName());

        // Row 1 is Week; opening it passes the plan's id as "planid".
        list.performItemClick(null, 1, 0);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(MealPlanActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(week.getId(), open.getLongExtra("planid", 0));

        shadowOf(a).clickMenuItem(R.id.store);
        assertEquals(StoreActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mealPlanListRenamesDeletesAfterConfirmingAndSetsOrRemovesTheImage() throws Exception {
        MealPlan week = mealPlan("Week", "Dinner:1");
        mealPlan("Autumn", "Dinner:1");
        // The controller is kept so the same screen can be recreated while the camera is open.
        ActivityController<MealPlanListActivity> screen = Robolectric.buildActivity(MealPlanListActivity.class).setup().visible();
        MealPlanListActivity a = screen.get();
        ListView list = a.findViewById(R.id.lv_mealplans);

        longPress(list, 1);
        choose(string(R.string.mealplanlist_rename));
        typeAndOk("Winter");
        assertEquals("Winter", DataStore.getMealPlanById(week.getId()).getName());

        longPress(list, 1);
        choose(string(R.string.mealplanlist_add_image));
        choose(string(R.string.recipe_image_camera));
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is started with request code 2003, and the result is sent back with that
        // code.
        assertEquals(2003, camera.requestCode);
        // the photo still reaches its plan when the screen was made anew while the camera was open
        screen.recreate();
        // After recreate() the old activity and list are stale, so both are fetched again before
        // the result arrives with null data.
        a = screen.get();
        list = a.findViewById(R.id.lv_mealplans);
        a.onActivityResult(2003, Activity.RESULT_OK, null);

        // The image file is created by hand so that removing the image has a file to delete.
        File img = week.getImageFile();
        assertTrue(img.createNewFile());
        longPress(list, 1);
        choose(string(R.string.mealplanlist_add_image));
        choose(string(R.string.recipe_image_remove));
        // Removing the image asks for confirmation first; the file is gone only after the positive
        // button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(img.exists());

        // Laid out again so row 0's delete icon exists.
        list.layout(0, 0, 480, 2000);
        list.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        ShadowLooper.idleMainLooper();
        // Both plans remain until the confirmation dialog is accepted; afterwards the store and
        // the list each drop to one.
        assertEquals(2, DataStore.getMealPlans().size());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(1, DataStore.getMealPlans().size());
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void mealPlanShowsItsDaysAndIsUsedFromADateAcrossTheMonthEnd() {
        Recipe soup = recipe("Soup", null, 4, null);
        Recipe bread = recipe("Bread", null, 4, null);
        // Day 1 plans Dinner Soup and Lunch Bread; day 2 plans Dinner Soup at scale 2.
        MealPlan p = mealPlan("Week", "Dinner:" + soup.getId() + ",Lunch:" + bread.getId() + ";Dinner:" + soup.getId() + "*2");
        // 1 February 2031 already holds a Lunch, so the test can show that new entries are added
        // after it.
        plan(20310201, "Lunch:" + bread.getId(), null);

        MealPlanActivity a = Robolectric.buildActivity(MealPlanActivity.class,
                new Intent(ctx, MealPlanActivity.class).putExtra("planid", p.getId())).setup().visible().get();
        LinearLayout days = a.findViewById(R.id.layout_mealplan);
        // One child view per plan day, each with a "Day n:" label and that day's courses and
        // titles.
        assertEquals(2, days.getChildCount());
        assertEquals("Day 1:", ((TextView) days.getChildAt(0).findViewById(R.id.tv_day)).getText().toString());
        String day1 = ((TextView) days.getChildAt(0).findViewById(R.id.tv_details)).getText().toString();
        assertTrue(day1.contains("Dinner") && day1.contains("Soup") && day1.contains("Lunch") && day1.contains("Bread"));

        a.findViewById(R.id.btn_use_plan).performClick();
        AlertDialog dateDialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(dateDialog).getView()).updateDate(2031, Calendar.JANUARY, 31);
        // Starting on 31 January puts day 2 on 1 February, across the month end.
        dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        choose("Lunch"); // uncheck Lunch
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // With Lunch left out, day 1 gets only its Dinner entry.
        assertEquals("Dinner:" + soup.getId(), DataStore.getPlanById(20310131).getRecipeIds());
        // appended to what 1 February already held
        assertEquals("Lunch:" + bread.getId() + ",Dinner:" + soup.getId() + "*2", DataStore.getPlanById(20310201).getRecipeIds());
        assertEquals("Planned", ShadowToast.getTextOfLatestToast());
    }

    // ---- the widget ----

    private static View widgetView(int id) {
        // The view the widget manager last drew for that widget id.
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
    }

    @Test
    public void widgetUpdateShowsTodayAndTomorrowAndOpensTheCalendar() throws Exception {
        Recipe soup = recipe("Soup", null, 4, null);
        plan(key(0), "Dinner:" + soup.getId(), null);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(ctx));
        // Creating the widget triggers its update.
        int id = widgets.createWidget(FoodPlannerWidgetProvider.class, R.layout.appwidget_dark);

        // onUpdate syncs if due and waits five seconds in the background before drawing
        String text = "";
        // Polls for up to 12 s, sleeping 100 ms between checks, and idles the looper each time so
        // posted drawing runs. It stops as soon as Soup shows. The text view may be missing before
        // the first draw, which is read as an empty text.
        for (long end = System.currentTimeMillis() + 12000; System.currentTimeMillis() < end && !text.contains("Soup"); Thread.sleep(100)) {
            ShadowLooper.idleMainLooper();
            TextView tv = widgetView(id).findViewById(R.id.widgettext);
            text = tv == null ? "" : tv.getText().toString();
        }
        // Today's line comes first; tomorrow has no plan, so its line shows the not-set text.
        assertTrue(text, text.startsWith(string(R.string.widget_today) + ": Soup"));
        assertTrue(text, text.contains(string(R.string.widget_tomorrow) + ": " + string(R.string.widget_menunotset)));

        // A click on the widget background opens the plan calendar.
        widgetView(id).findViewById(R.id.widgetback).performClick();
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PlanListOldActivity.class.getName(), open.getComponent().getClassName());

        // leaving the calendar redraws the widget at once, without the widget's own sync and pause
        plan(key(1), "Dinner:" + recipe("Bread", null, 4, null).getId(), null);
        // Only pausing a calendar is needed to trigger the redraw; the 3 s limit is shorter than
        // the widget's own five-second wait.
        Robolectric.buildActivity(PlanListOldActivity.class).setup().pause();
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end && !text.contains("Bread"); Thread.sleep(100)) {
            ShadowLooper.idleMainLooper();
            text = ((TextView) widgetView(id).findViewById(R.id.widgettext)).getText().toString();
        }
        assertTrue(text, text.contains(string(R.string.widget_tomorrow) + ": Bread"));
    }

    @Test
    public void widgetConfigurePicksTheLightScheme() {
        // The widget starts with the dark layout, so the checks below show the configure screen
        // switching it.
        int id = shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(FoodPlannerWidgetProvider.class, R.layout.appwidget_dark);
        FoodPlannerWidgetConfigure a = Robolectric.buildActivity(FoodPlannerWidgetConfigure.class,
                new Intent(ctx, FoodPlannerWidgetConfigure.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        // Picking the light theme stores the scheme under a key built from the widget id and
        // returns RESULT_OK with that id.
        choose("Light theme");

        assertEquals("LIGHT", PreferenceManager.getDefaultSharedPreferences(ctx).getString("WIDGET_SCHEME_" + id, null));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(id, shadowOf(a).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        View back = widgetView(id).findViewById(R.id.widgetback);
        // The widget is redrawn at once with a white background, and since nothing is planned it
        // shows the not-set text.
        assertEquals(Color.WHITE, ((ColorDrawable) back.getBackground()).getColor());
        assertTrue(((TextView) widgetView(id).findViewById(R.id.widgettext)).getText().toString().contains(string(R.string.widget_menunotset)));
    }
}

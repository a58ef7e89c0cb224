/*
 * Robolectric tests for RecipeActivity2 and its pager pages (ingredient list in
 * RecipeDetailFragment2, preparation steps in RecipeDetailFragment3, RecipeNutritionFragment), for
 * TimerService with TimerActivity, and for the Quantity and FoodPlannerUtils rules behind the
 * shown amounts. Most tests save a recipe with newRecipe, open it with open, reach a page's list
 * through page and list, and answer dialogs with dialog, clickItem, type and press, each of which
 * drains the main looper. Tests that need the network call startServer, push data with
 * sendToServer or post, and poll with waitFor; stopServer stops that server afterwards when one
 * was set.
 */
package dk.gartania.madplan.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.Book;
import dk.gartania.madplan.android.model.DayPlan;
import dk.gartania.madplan.android.model.Quantity;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.android.model.ShoppingListItem;
import dk.gartania.madplan.android.model.Unit;
import dk.gartania.madplan.android.util.FoodPlannerUtils;
import dk.gartania.madplan.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The recipe screen (RecipeActivity2 = RecipeViewActivity with its ingredients, preparation and
 * nutrition tabs), its timers and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipeViewTest {

    /**
     * Set only by startServer; it stays null in tests without network, which stopServer checks
     * before stopping it.
     */
    private StandInServer server;

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    @After
    public void stopServer() {
        TestSupport.end();
        if (server != null) server.stop();
    }

    // ---- helpers ----

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A recipe for 4 with 2 dl milk and 1/2 tsp salt, two steps and a 45 minute cooking time. */
    private Recipe newRecipe(String title) {
        Recipe r = new Recipe();
        r.setTitle(title);
        // The id comes from the title's hash, so it is known before saving and is the same
        // wherever the same title is used.
        r.setId(Math.abs(title.hashCode()));
        r.setYield(4);
        // One ingredient per line as amount##unit##name##note; a literal "null" note is not shown,
        // as the "2 dl milk" row in the view test requires.
        r.setIngredients("2##dl##milk##null\n1/2##tsp##salt##null");
        r.setInstructions("Stir\nBake");
        r.setTags("dinner");
        r.setTimeCooking(45);
        DataStore.saveRecipe(r);
        return r;
    }

    private RecipeActivity2 open(Recipe r, double scaleTo) {
        // A scaleto of 0 leaves amounts at the recipe's own 4 servings; 8 doubles them, see
        // addToGroceriesSendsScaledLines.
        Intent i = new Intent().putExtra("recipeid", r.getId()).putExtra("scaleto", scaleTo);
        // visible() attaches the activity's window, and the looper is drained afterwards so posted
        // setup work has run before the test reads views.
        RecipeActivity2 a = Robolectric.buildActivity(RecipeActivity2.class, i).setup().visible().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    private <T extends Fragment> T page(RecipeActivity2 a, Class<T> cls) {
        // Returns the first fragment of the class that the support fragment manager holds, which
        // includes pager pages already created; fails with AssertionError when none is found.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    private ListView list(Fragment f) {
        // Robolectric's ListView makes no child rows until it is measured and laid out, so this
        // forces a 720-pixel-wide layout; the tests' getChildAt calls rely on it.
        ListView list = f.getView().findViewById(R.id.list);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        list.layout(0, 0, 720, list.getMeasuredHeight());
        return list;
    }

    private String rowText(ListView list, int position) {
        return texts(list.getAdapter().getView(position, null, list));
    }

    private static String texts(View v) {
        // A TextView, including subclasses such as EditText and Button, gives its own text; a
        // ViewGroup gives its children's texts in order, each followed by a space, with the ends
        // trimmed; any other view gives an empty string.
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i))).append(' ');
        }
        return sb.toString().trim();
    }

    private static EditText firstEditText(View v) {
        // Depth-first search that returns the first EditText found, or null, so an input wrapped
        // in layouts inside a dialog is still reached.
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }

    private AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        // Can be null when no AlertDialog has been shown yet; the waitFor conditions check for
        // that before reading it.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void clickItem(int item) {
        shadowOf(dialog()).clickOnItem(item);
        ShadowLooper.idleMainLooper();
    }

    private void type(String text) {
        firstEditText(shadowOf(dialog()).getView()).setText(text);
    }

    private void press(int which) {
        dialog().getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void click(Activity a, int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Builds the row's context menu as a long press would and picks item id from it. */
    private void contextItem(Fragment f, ListView list, int position, int id) throws Exception {
        // ContextMenu is an interface, so the platform's internal ContextMenuBuilder is built by
        // reflection to get a real menu whose items can be found by id. The menu info holds a
        // fresh adapter row, not the one on screen, and the assert requires the fragment to report
        // the item handled.
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(f.getActivity());
        View row = list.getAdapter().getView(position, null, list);
        f.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(row, position, 0));
        assertTrue(f.onContextItemSelected(menu.findItem(id)));
        ShadowLooper.idleMainLooper();
    }

    private void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls for up to 20 seconds, draining the main looper every 50 ms so results posted back
        // from background threads are delivered. done is called once more for the final check, and
        // its message names the latest dialog and toast to show where a flow stopped.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue("timed out; last dialog: " + (dialog() == null ? null : shadowOf(dialog()).getTitle() + " / " + shadowOf(dialog()).getMessage())
                + ", toast: " + ShadowToast.getTextOfLatestToast(), done.call());
    }

    private void startServer(String user) throws Exception {
        // Port 0 lets the server take a free port. User and password go into default preferences
        // as sync_user and sync_pass, where the recipe screen looks for a logged-in user;
        // nutritionNeedsALoggedInUser removes sync_user to get the opposite case.
        server = StandInServer.start(0);
        server.addUser(user, "Cook", "secret");
        TestSupport.useServer(server);
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("sync_user", user).putString("sync_pass", "secret").commit();
    }

    /** Puts the recipe on the stand-in server as a sync would. */
    private void sendToServer(String user, Recipe r) throws Exception {
        // Title and ingredients are URL-encoded inside the JSON row, and the server must answer
        // with status "OK" for the test to go on.
        JSONObject row = new JSONObject().put("_schema", "recipe").put("id", r.getId())
                .put("title", URLEncoder.encode(r.getTitle(), "UTF-8"))
                .put("ingredients", URLEncoder.encode(r.getIngredients(), "UTF-8"));
        String answer = post("sync/send", new JSONObject().put("username", user).put("password", "secret").put("rows", new JSONArray().put(row)));
        assertEquals("OK", new JSONObject(answer).getString("status"));
    }

    // ---- view ----

    @Test
    public void viewShowsTitleStarsSubtitleAndTabs() {
        Recipe r = newRecipe("View pancakes");
        r.setRating(3);
        RecipeActivity2 a = open(r, 0);

        assertEquals("View pancakes", ((CollapsingToolbarLayout) a.findViewById(R.id.toolbarCollapse)).getTitle());
        // The subtitle joins the rating out of 5 with the servings. Ingredient row 0 is the yield
        // row, so milk and salt are rows 1 and 2, and the step "Stir" is row 1 of the preparation
        // page.
        assertEquals("3/5 - Servings: 4", a.getSupportActionBar().getSubtitle());
        LinearLayout stars = a.findViewById(R.id.layout_ratings);
        assertEquals(5, stars.getChildCount());
        assertEquals(3, ((ViewPager) a.findViewById(R.id.viewPager)).getAdapter().getCount());
        ListView ingredients = list(page(a, RecipeDetailFragment2.class));
        assertEquals("2 dl milk", rowText(ingredients, 1));
        assertEquals("1/2 tsp salt", rowText(ingredients, 2));
        assertEquals("Stir", rowText(list(page(a, RecipeDetailFragment3.class)), 1));
    }

    @Test
    public void ratingDialogStoresStars() {
        Recipe r = newRecipe("Rated soup");
        RecipeActivity2 a = open(r, 0);
        click(a, R.id.layout_ratings);
        // Item 4 of the rating dialog stores a rating of 4 and refreshes the subtitle at once.
        clickItem(4);
        assertEquals(4, (int) DataStore.getRecipeById(r.getId()).getRating());
        assertEquals("4/5 - Servings: 4", a.getSupportActionBar().getSubtitle());
    }

    @Test
    public void plannedDateOpensPlanCalendarAndPlanForDateAddsMeal() {
        Recipe r = newRecipe("Planned stew");
        DayPlan plan = new DayPlan();
        plan.setDate(20300102);
        // The plan stores its recipes as "MealType:recipeId"; the recipe screen finds this plan,
        // and its item 0 opens the calendar.
        plan.setRecipeIds("Dinner:" + r.getId());
        DataStore.savePlan(plan);
        RecipeActivity2 a = open(r, 0);

        click(a, R.id.iv_add_plan_recipe);
        clickItem(0);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(PlanListOldActivity.class.getName(), started.getComponent().getClassName());
        // The plan's yyyymmdd int reaches the calendar as a string under "cal_date".
        assertEquals("20300102", started.getStringExtra("cal_date"));

        click(a, R.id.iv_add_plan_recipe);
        // The positive button of the same dialog opens a date picker instead.
        press(AlertDialog.BUTTON_POSITIVE);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so month 0 with day 5 becomes 01 and 05 in the yyyymmdd
        // plan key. Item 0 of the following dialog is the first meal type from DataStore.
        picker.updateDate(2031, 0, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        clickItem(0);
        String mealType = DataStore.getMealTypes().get(0).getName();
        assertEquals(mealType + ":" + r.getId(), DataStore.getPlanById(20310105).getRecipeIds());
    }

    @Test
    public void editMenuRenamesAndAddsIngredient() {
        Recipe r = newRecipe("Edit bread");
        RecipeActivity2 a = open(r, 0);

        click(a, R.id.iv_edit_recipe);
        // Item 0 of the edit menu asks for a new title.
        clickItem(0);
        type("Rye bread");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Rye bread", DataStore.getRecipeById(r.getId()).getTitle());

        click(a, R.id.iv_edit_recipe);
        // Item 3, then item 0, of the edit menu opens the ingredient form with amount, unit and
        // name fields.
        clickItem(3);
        clickItem(0);
        View form = shadowOf(dialog()).getView();
        ((EditText) form.findViewById(R.id.amount)).setText("3");
        ((EditText) form.findViewById(R.id.unit)).setText("g");
        ((EditText) form.findViewById(R.id.name)).setText("yeast");
        press(AlertDialog.BUTTON_POSITIVE);
        // The amount is saved as a double, "3.0", with an empty note, yet it is shown as "3 g
        // yeast" in row 3 after milk and salt.
        assertTrue(DataStore.getRecipeById(r.getId()).getIngredients().endsWith("\n3.0##g##yeast##"));
        assertEquals("3 g yeast", rowText(list(page(a, RecipeDetailFragment2.class)), 3));

        // the times dialog shows the oven temperature and keeps it, and the named timers
        r = DataStore.getRecipeById(r.getId());
        r.setTempOven(200);
        r.setTimers("Rest:10");
        DataStore.saveRecipe(r);
        click(a, R.id.iv_edit_recipe);
        // Item 2 opens the times dialog. Confirming it unchanged keeps the oven temperature and
        // the cooking time, but rewrites timers with a "Cooking time:45" entry ahead of "Rest:10".
        clickItem(2);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(200, DataStore.getRecipeById(r.getId()).getTempOven());
        assertEquals(45, DataStore.getRecipeById(r.getId()).getTimeCooking());
        assertEquals("Cooking time:45,Rest:10", DataStore.getRecipeById(r.getId()).getTimers());
    }

    @Test
    public void timerIconStartsTheRecipesTimer() {
        Recipe r = newRecipe("Timed roast");
        RecipeActivity2 a = open(r, 0);
        click(a, R.id.iv_timer_recipe);
        // With no named timers the list offers the 45-minute cooking time. Picking it stores the
        // end time in milliseconds in the "timers" preferences under "<id>:Cooking time" and
        // starts TimerService. The 44-minute bound leaves room for the time between the click and
        // the check.
        assertEquals("Cooking time (45 mins)", shadowOf(dialog()).getItems()[0].toString());
        clickItem(0);
        long end = app().getSharedPreferences("timers", Context.MODE_PRIVATE).getLong(r.getId() + ":Cooking time", 0);
        assertTrue(end > System.currentTimeMillis() + 44 * 60000);
        assertEquals(TimerService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void cookbookAddAndRemove() {
        Recipe r = newRecipe("Book cake");
        Book book = new Book();
        book.setId(777001);
        book.setTitle("Cakes of 777001");
        DataStore.saveRecipeBook(book);
        RecipeActivity2 a = open(r, 0);

        click(a, R.id.iv_add_to_cookbook);
        List<CharSequence> titles = Arrays.asList(shadowOf(dialog()).getItems());
        // The book's row is looked up by its title rather than assumed to be at a fixed position.
        clickItem(titles.indexOf("Cakes of 777001"));
        assertEquals(777001, DataStore.getRecipeById(r.getId()).getBookId());
        // Removing resets bookId to 0 with no confirmation dialog.
        click(a, R.id.iv_remove_from_cookbook);
        assertEquals(0, DataStore.getRecipeById(r.getId()).getBookId());
    }

    @Test
    public void copyMakesANewRecipe() {
        Recipe r = newRecipe("Copy pie");
        RecipeActivity2 a = open(r, 0);
        click(a, R.id.iv_copy);
        // The copy takes the title with "-copy" appended and keeps the ingredients and the cooking
        // time.
        Recipe copy = DataStore.getRecipeByTitle("Copy pie-copy");
        assertEquals(r.getIngredients(), copy.getIngredients());
        assertEquals(45, copy.getTimeCooking());

        // a second copy is a recipe of its own
        copy.setTitle("Copy pie, first copy");
        DataStore.saveRecipe(copy);
        click(a, R.id.iv_copy);
        assertNotEquals(copy.getId(), DataStore.getRecipeByTitle("Copy pie-copy").getId());
        assertEquals("Copy pie, first copy", DataStore.getRecipeById(copy.getId()).getTitle());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void addToGroceriesSendsScaledLines() {
        Recipe r = newRecipe("Grocery waffles");
        // Opened with scaleto 8 for a recipe of 4, so the factor is 2: 2 dl milk becomes "4.0" and
        // 1/2 tsp salt becomes "1.0", amounts as double strings, each line carrying the recipe id.
        RecipeActivity2 a = open(r, 8);
        click(a, R.id.iv_addToGroceries);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(GroceriesBatchAddActivity.class.getName(), started.getComponent().getClassName());
        List<GroceriesBatchAddActivity.GroceryLine> lines = (List<GroceriesBatchAddActivity.GroceryLine>) started.getSerializableExtra("GROCERYLINES");
        assertEquals("4.0", lines.get(0).amount);
        assertEquals("dl", lines.get(0).unit);
        assertEquals("milk", lines.get(0).name);
        assertEquals(r.getId(), lines.get(1).recipeId);
        assertEquals("1.0", lines.get(1).amount);
    }

    @Test
    public void deleteRemovesRecipeAndCloses() {
        Recipe r = newRecipe("Delete me");
        RecipeActivity2 a = open(r, 0);
        click(a, R.id.iv_delete);
        // Deleting asks for confirmation, then removes the recipe and finishes the screen.
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(DataStore.getRecipeById(r.getId()));
        assertTrue(a.isFinishing());
    }

    @Test
    public void publishIconPublishesThroughServer() throws Exception {
        startServer("cook@publish.example");
        Recipe r = newRecipe("Published salad");
        // Protection 1, and the recipe is already on the server; the reply arrives through a
        // dialog, so the test polls for the one titled "Success".
        r.setProtection(1);
        sendToServer("cook@publish.example", r);
        RecipeActivity2 a = open(r, 0);
        click(a, R.id.iv_recipeProtection);
        waitFor(() -> dialog() != null && "Success".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        assertEquals("Your recipe was sent and awaits approval.", shadowOf(dialog()).getMessage());
    }

    @Test
    public void imageFromCameraIsStoredAndRemoved() throws Exception {
        Recipe r = newRecipe("Photo tart");
        RecipeActivity2 a = open(r, 0);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        click(a, R.id.img_add);
        clickItem(0);
        // With the camera permission granted, item 0 starts an image capture whose output is a
        // content URI from the app's file provider.
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("dk.gartania.madplan.android.dk.gartania.madplan.android.provider", out.getAuthority());

        // Writes a 1600x1200 JPEG where the capture was told to write, then delivers the result as
        // the camera would.
        try (FileOutputStream fos = new FileOutputStream(r.getImageFile())) {
            Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, fos);
        }
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, null);
        // the photo is shrunk to 1000 px on its larger side
        assertEquals(1000, BitmapFactory.decodeFile(r.getImageFile().getPath()).getWidth());
        // The image row for "recipe-<id>.jpg" must be marked dirtylocal = 1 once the photo is
        // stored.
        Cursor c = DataStore.getDatabase().rawQuery("select dirtylocal from image where filename = ?", new String[]{"recipe-" + r.getId() + ".jpg"});
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();

        click(a, R.id.img_add);
        // Item 2 of the image menu, once confirmed, deletes the file.
        clickItem(2);
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(r.getImageFile().exists());
    }

    @Test
    public void imageActivityShowsTheFile() throws Exception {
        File f = new File(app().getFilesDir(), "full.jpg");
        try (FileOutputStream fos = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, fos);
        }
        ImageActivity a = Robolectric.buildActivity(ImageActivity.class, new Intent().putExtra("filename", f.getPath())).setup().get();
        ImageView view = (ImageView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
        // The 40x30 file is shown as a bitmap 20 pixels wide.
        assertEquals(20, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    // ---- ingredients and preparation tabs ----

    @Test
    public void tickingAnIngredientShowsItsCheck() {
        RecipeActivity2 a = open(newRecipe("Tick toast"), 0);
        ListView list = list(page(a, RecipeDetailFragment2.class));
        // The row is taken before the click and checked after, so the same view must switch its
        // check between VISIBLE and GONE on each tap.
        View row = list.getChildAt(1);
        shadowOf(list).performItemClick(1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.check).getVisibility());
        shadowOf(list).performItemClick(1);
        assertEquals(View.GONE, row.findViewById(R.id.check).getVisibility());
    }

    @Test
    public void rescaleScalesAmountsAndTellsTheHost() {
        Recipe r = newRecipe("Scaled porridge");
        RecipeActivity2 a = open(r, 0);
        ListView list = list(page(a, RecipeDetailFragment2.class));
        View yieldRow = list.getChildAt(0);
        ((ViewGroup) yieldRow).getChildAt(1).performClick();
        type("6");
        press(AlertDialog.BUTTON_POSITIVE);

        assertEquals("3 dl milk", rowText(list(page(a, RecipeDetailFragment2.class)), 1));
        assertEquals("3/4 tsp salt", rowText(list(page(a, RecipeDetailFragment2.class)), 2));
        assertEquals("Servings: 4 - Scaled to: 6", a.getSupportActionBar().getSubtitle());
        // the preparation tab is rebuilt with the host's new target
        assertTrue(rowText(list(page(a, RecipeDetailFragment3.class)), 0).contains("Scaled to: 6"));
    }

    @Test
    public void contextMenuEditsDeletesAndSendsOneIngredient() throws Exception {
        Recipe r = newRecipe("Context curry");
        RecipeActivity2 a = open(r, 0);
        RecipeDetailFragment2 f = page(a, RecipeDetailFragment2.class);

        // Item 103 on row 2 sends only salt to the groceries screen, and 102 on row 1 edits milk's
        // amount to 5. Then 101 on row 1 removes milk, leaving salt stored as 0.5 instead of 1/2,
        // and 101 on preparation row 1 removes "Stir".
        contextItem(f, list(f), 2, 103);
        @SuppressWarnings("unchecked")
        List<GroceriesBatchAddActivity.GroceryLine> lines = (List<GroceriesBatchAddActivity.GroceryLine>)
                shadowOf(a).getNextStartedActivity().getSerializableExtra("GROCERYLINES");
        assertEquals(1, lines.size());
        assertEquals("salt", lines.get(0).name);

        contextItem(f, list(f), 1, 102);
        ((EditText) shadowOf(dialog()).getView().findViewById(R.id.amount)).setText("5");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(DataStore.getRecipeById(r.getId()).getIngredients().startsWith("5.0##dl##milk"));

        contextItem(f, list(f), 1, 101);
        assertEquals("0.5##tsp##salt##null", DataStore.getRecipeById(r.getId()).getIngredients());

        RecipeDetailFragment3 f3 = page(a, RecipeDetailFragment3.class);
        contextItem(f3, list(f3), 1, 101);
        assertEquals("Bake", DataStore.getRecipeById(r.getId()).getInstructions());
    }

    @Test
    public void markMadeDeductsFromPantry() throws Exception {
        // Unit dl has ratio 0.1 and l has ratio 1, so 2 dl is 0.2 l, and marking the recipe made
        // takes the pantry's 1 l of milk down to 0.8.
        for (String u : new String[]{"{\"id\":\"l\",\"type\":\"VOLUME\",\"ratio\":1,\"spellings\":{\"en\":[\"l\"]}}",
                "{\"id\":\"dl\",\"type\":\"VOLUME\",\"ratio\":0.1,\"spellings\":{\"en\":[\"dl\"]}}"}) {
            DataStore.persistUnit(new Unit(new JSONObject(u)), true);
        }
        ShoppingListItem milk = new ShoppingListItem();
        milk.setId(880011);
        milk.setName("milk");
        milk.setMeasurement("l");
        milk.setQuantity(1);
        DataStore.savePantryItem(milk);

        RecipeActivity2 a = open(newRecipe("Made pudding"), 0);
        ListView list = list(page(a, RecipeDetailFragment2.class));
        int last = list.getAdapter().getCount() - 1;
        // The mark-made button sits in whichever row holds iv_markMade; the first such row is
        // clicked.
        for (int i = 0; i <= last; i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.iv_markMade) != null) {
                row.findViewById(R.id.iv_markMade).performClick();
                break;
            }
        }
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0.8, DataStore.getPantryItemByName("milk").getQuantity(), 0.0001);
    }

    @Test
    public void tagChipsDeleteAndAddTags() {
        Recipe r = newRecipe("Tagged gratin");
        RecipeActivity2 a = open(r, 0);
        ListView list = list(page(a, RecipeDetailFragment2.class));
        ViewGroup tags = null;
        // Walks the laid-out rows until one holds the tag group.
        for (int i = 0; tags == null; i++) {
            tags = list.getChildAt(i).findViewById(R.id.tag_group);
        }
        ViewGroup dinner = (ViewGroup) tags.getChildAt(0);
        // Child 1 of the "dinner" chip deletes the tag after confirmation, leaving an empty tag
        // string. Child 0 of the group's first child then opens the add dialog, and "Oven" is
        // stored lowercased.
        dinner.getChildAt(1).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("", DataStore.getRecipeById(r.getId()).getTags());

        ((ViewGroup) tags.getChildAt(0)).getChildAt(0).performClick();
        type("Oven");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("oven", DataStore.getRecipeById(r.getId()).getTags());
    }

    private View shareRow(RecipeActivity2 a) {
        // Returns the first adapter row that holds the share buttons, built fresh so each click
        // uses a new row.
        ListView list = list(page(a, RecipeDetailFragment2.class));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.emailshare) != null) return row;
        }
        throw new AssertionError("no share row");
    }

    @Test
    public void shareByEmailLinkAndPin() {
        Recipe r = newRecipe("Shared tacos");
        r.setSource("http://www.tacos.example/recipe");
        RecipeActivity2 a = open(r, 0);

        shareRow(a).findViewById(R.id.emailshare).performClick();
        // Each share goes through a chooser, so the real intent is read from its EXTRA_INTENT. The
        // mail body must hold the ingredient text, and the link share must end with the recipe's
        // source.
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("2 dl milk"));

        shareRow(a).findViewById(R.id.fbshare).performClick();
        Intent link = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://www.tacos.example/recipe"));

        shareRow(a).findViewById(R.id.pinterest).performClick();
        // The third button shows a dialog with this title instead of starting a share.
        assertEquals("Install Pinterest", shadowOf(dialog()).getTitle());
    }

    @Test
    public void optionsMenuOpensHistoryAndRenames() {
        Recipe r = newRecipe("Menu muffins");
        RecipeActivity2 a = open(r, 0);
        // Menu item 1010 starts RecipeHistoryActivity for this recipe. After the pager moves to
        // page 1, item 1002 asks for a new title.
        assertTrue(shadowOf(a).clickMenuItem(1010));
        Intent history = shadowOf(a).getNextStartedActivity();
        assertEquals(RecipeHistoryActivity.class.getName(), history.getComponent().getClassName());
        assertEquals(r.getId(), history.getLongExtra("recipeid", 0));

        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(a).clickMenuItem(1002));
        type("Menu cupcakes");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Menu cupcakes", DataStore.getRecipeById(r.getId()).getTitle());
    }

    @Test
    public void openRecipeStartsTheRecipeScreen() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // openRecipe starts RecipeActivity2 for a result, with the id under "recipeid"; the third
        // argument is not checked here.
        RecipeActivity2.openRecipe(caller, 4242, 7);
        Intent i = shadowOf(caller).getNextStartedActivityForResult().intent;
        assertEquals(RecipeActivity2.class.getName(), i.getComponent().getClassName());
        assertEquals(4242, i.getLongExtra("recipeid", 0));
    }

    // ---- nutrition tab ----

    @Test
    public void nutritionNeedsALoggedInUser() {
        // Without sync_user, moving to the nutrition page only shows a toast.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().remove("sync_user").commit();
        RecipeActivity2 a = open(newRecipe("Anonymous beans"), 0);
        ((ViewPager) a.findViewById(R.id.viewPager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals("Log in to see nutrition information", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nutritionIsBuiltFromBarcodesAndListed() throws Exception {
        startServer("cook@nutrition.example");
        Recipe r = newRecipe("Nutritious rice");
        sendToServer("cook@nutrition.example", r);
        // A barcode whose standardReference is "milk", with one nutrient (energy, 64 kcal), is
        // saved on the server first.
        JSONObject upc = new JSONObject().put("productName", "Whole milk").put("standardReference", "milk")
                .put("nutritionalInfos", new JSONArray().put(new JSONObject().put("name", "Energy").put("unit", "kcal").put("value", 64).put("nutrient_id", 1008)));
        assertTrue(post("saveBarcode", new JSONObject().put("username", "cook@nutrition.example").put("password", "secret").put("barcode", "5701").put("upcInfo", upc)).contains("SUCCESS"));
        RecipeActivity2 a = open(r, 0);
        ViewPager pager = a.findViewById(R.id.viewPager);
        pager.setCurrentItem(2);
        RecipeNutritionFragment f = page(a, RecipeNutritionFragment.class);
        // The list becomes visible only after the server answers, so the test polls for it; the
        // first list has one row.
        waitFor(() -> f.getView().findViewById(R.id.list).getVisibility() == View.VISIBLE);
        ListView list = list(f);
        assertEquals(1, list.getAdapter().getCount());

        // The row's build button leads to a "Select Ingredients" dialog; confirming it starts
        // UPCNutritionalInfoActivity once the background work is done.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_build_butritions).performClick();
        waitFor(() -> dialog() != null && "Select Ingredients".equals(String.valueOf(shadowOf(dialog()).getTitle())));
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent result = shadowOf(a).getNextStartedActivity();
        assertEquals(UPCNutritionalInfoActivity.class.getName(), result.getComponent().getClassName());

        // coming back to the tab lists what the server now holds for the recipe
        pager.setCurrentItem(0);
        ShadowLooper.idleMainLooper();
        pager.setCurrentItem(2);
        RecipeNutritionFragment again = page(a, RecipeNutritionFragment.class);
        waitFor(() -> again.getView().findViewById(R.id.list).getVisibility() == View.VISIBLE);
        // After coming back, the row shows the nutrient name and its value with unit, "64 kcal".
        View row = list(again).getAdapter().getView(0, null, null);
        assertEquals("Energy", ((TextView) row.findViewById(R.id.tv_nutrition)).getText().toString());
        assertEquals("64 kcal", ((TextView) row.findViewById(R.id.tv_nutritionValue)).getText().toString());
    }

    private String post(String action, JSONObject body) throws Exception {
        // Opening the output stream with setDoOutput makes this a POST with the JSON body. The
        // whole reply is read as UTF-8 and returned for the caller to parse.
        HttpURLConnection con = (HttpURLConnection) new URL(server.getUrl() + "/api/" + action).openConnection();
        con.setDoOutput(true);
        try (OutputStream os = con.getOutputStream()) {
            os.write(body.toString().getBytes("UTF-8"));
        }
        return new String(con.getInputStream().readAllBytes(), "UTF-8");
    }

    // ---- timers ----

    @Test
    public void timerServiceCountsDownAndTimerActivityCancels() throws Exception {
        Recipe r = newRecipe("Countdown eggs");
        // a colon in the title is part of the title
        TimerService.startTimer(app(), r.getId(), "Eggs: soft", 30);
        // The service is only created, not started. onHandleIntent blocks while it counts down, so
        // calling it on the test thread would hang.
        IntentServiceController<TimerService> service = Robolectric.buildIntentService(TimerService.class).create();
        // the IntentService's worker thread
        Thread worker = new Thread(() -> service.get().onHandleIntent(new Intent()));
        worker.start();
        waitFor(() -> TimerService.isRunning() && TimerService.getRemainingText() != null);

        TimerActivity t = Robolectric.buildActivity(TimerActivity.class).setup().get();
        // From 30 seconds the display must read between 00:20 and 00:30, and a notification with
        // id 333 must be posted meanwhile.
        assertTrue(((TextView) t.findViewById(R.id.timer)).getText().toString().matches("00:(2\\d|30)"));
        waitFor(() -> "Eggs: soft".equals(((TextView) t.findViewById(R.id.title)).getText().toString()));
        assertNotNull(shadowOf((android.app.NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(333));

        // Cancel plus destroying the service must end the worker within 5 seconds, show
        // "Cancelled" and clear the timers preferences.
        t.findViewById(R.id.cancel).performClick();
        service.destroy();
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertEquals("Cancelled", ((TextView) t.findViewById(R.id.timer)).getText().toString());
        assertTrue(app().getSharedPreferences("timers", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    // ---- rules ----

    @Test
    public void quantityParsesScalesAndFormatsFractions() {
        // "1 1/2" parses to 1.5. A factor of 2 gives 3, and 2/3 gives 1; the note follows after a
        // comma, and serialize writes the decimal form.
        Quantity q = new Quantity("1 1/2##cup##flour##sifted");
        assertEquals("1 1/2 cup flour, sifted", q.formatFor(1));
        assertEquals("3 cup flour, sifted", q.formatFor(2));
        assertEquals("1 cup flour, sifted", q.formatFor(2.0 / 3));
        assertEquals("3.0", q.formatScaled(2));
        assertEquals("1.5##cup##flour##sifted", q.serialize());

        // Both ends of a range scale: 2-3 times 1.5 is 3-4 1/2.
        Quantity range = new Quantity("2-3##dl##water##null");
        assertEquals("3-4 1/2 dl water", range.formatFor(1.5));

        // An amount that is not a number keeps its text unscaled for display, while formatScaled
        // puts the factor in front, "3.0x".
        Quantity text = new Quantity("a pinch##null##pepper##null");
        assertFalse(text.isParsed());
        assertEquals("a pinch pepper", text.formatFor(3));
        assertEquals("3.0xa pinch", text.formatScaled(3));

        // no simple fraction: thousandths keep their leading zero
        assertEquals("1.050", FoodPlannerUtils.formatFraction(1.05));
    }

    @Test
    public void markMadeSumsAmountsInThePantryUnit() throws Exception {
        for (String u : new String[]{"{\"id\":\"kg\",\"type\":\"WEIGHT\",\"ratio\":1,\"spellings\":{\"en\":[\"kg\"]}}",
                "{\"id\":\"g\",\"type\":\"WEIGHT\",\"ratio\":0.001,\"spellings\":{\"en\":[\"g\"]}}"}) {
            DataStore.persistUnit(new Unit(new JSONObject(u)), true);
        }
        Unit kg = DataStore.getUnitByName("kg");
        // 500 g is 0.5 kg and 1/4 kg is 0.25 kg, so the sum in the pantry unit kg is 0.75.
        assertEquals(0.75, FoodPlannerUtils.sumAmounts(new ArrayList<>(Arrays.asList("500 g", "1/4 kg")), kg), 0.0001);
        // amounts that cannot be read are skipped
        assertEquals(0.5, FoodPlannerUtils.sumAmounts(new ArrayList<>(Arrays.asList("500 g", "some kg")), kg), 0.0001);
    }

    @Test
    public void timersAreReadAsNameColonMinutes() {
        Recipe r = newRecipe("Timer list");
        // Entries are name:minutes separated by commas. "bad entry" has no colon and " " is blank,
        // so only Rest and Bake are listed, and the 45-minute cooking time is not added when
        // timers is set.
        r.setTimers("Rest:10,bad entry, ,Bake:25");
        RecipeActivity2 a = open(r, 0);
        click(a, R.id.iv_timer_recipe);
        CharSequence[] items = shadowOf(dialog()).getItems();
        assertEquals("[Rest (10 mins), Bake (25 mins)]", Arrays.toString(items));
    }
}

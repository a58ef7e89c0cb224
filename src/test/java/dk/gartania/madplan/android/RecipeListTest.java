/*
 * Robolectric tests for the recipe list, web-page import, revision history and tag management
 * screens. Each test drives the screens through their views, dialogs and menu callbacks, then
 * checks the outcome in DataStore or in shared preferences. Recipes are seeded with the recipe
 * helper, and each activity is built with Robolectric.buildActivity(...).setup(). Dialogs are
 * answered through latestDialog and ok, both of which drain the main looper first so that posted
 * work and dialog shows have run. TestSupport.reset runs before each test and TestSupport.end
 * after it.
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
import android.content.ContentValues;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.server.StandInServer;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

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
import org.robolectric.shadows.ShadowLooper;

/** Recipe list, import from a web page, history and tag management. */
@RunWith(RobolectricTestRunner.class)
public class RecipeListTest {

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	@After
	public void tearDown() {
		TestSupport.end();
	}

	/**
	 * Returns what DataStore.saveRecipe hands back rather than r, so callers such as
	 * historyRestoresARevision read the stored id from it; tags are one comma-separated string,
	 * e.g. "fish,soup".
	 */
	private static Recipe recipe(String title, String tags) {
		Recipe r = new Recipe();
		r.setTitle(title);
		r.setTags(tags);
		return DataStore.saveRecipe(r);
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.list);
	}

	private static AlertDialog latestDialog() {
		// Draining the main looper first lets a dialog whose show was posted appear before the
		// latest one is read; otherwise the previous dialog could come back.
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	@Test
	public void listFiltersByNameTagAndKeepsTheSortOrder() {
		recipe("Fish soup", "fish,soup");
		recipe("Apple pie", "cake");
		recipe("Fish cakes", "fish");
		RecipeListActivity a = Robolectric.buildActivity(RecipeListActivity2.class).setup().get();
		assertEquals(3, list(a).getAdapter().getCount());
		assertEquals("Apple pie", ((Recipe) list(a).getAdapter().getItem(0)).getTitle());

		((EditText) a.findViewById(R.id.recipe_text)).setText("fish");
		assertEquals(2, list(a).getAdapter().getCount());
		((EditText) a.findViewById(R.id.recipe_text)).setText("");

		// tag picker: tags are sorted, "fish" is the second one
		a.findViewById(R.id.tv_search).performClick();
		// The sorted tags are cake, fish, soup, so row 1 is fish and the two recipes tagged fish
		// remain; in the second round the pick of row 2 (soup) keeps only Fish soup, the one
		// recipe with both tags.
		shadowOf(latestDialog()).clickOnItem(1);
		shadowOf(latestDialog()).clickOnItem(1);
		assertEquals(2, list(a).getAdapter().getCount());
		// a second tag keeps the recipes that have both
		a.findViewById(R.id.tv_search).performClick();
		shadowOf(latestDialog()).clickOnItem(1);
		shadowOf(latestDialog()).clickOnItem(2);
		assertEquals(1, list(a).getAdapter().getCount());
		// The first Back drops only the last tag, so the count returns to 2; the second drops fish
		// and brings back all 3, and the screen is still open.
		a.onBackPressed();
		assertEquals(2, list(a).getAdapter().getCount());
		// Back pops the tag filter first
		a.onBackPressed();
		assertEquals(3, list(a).getAdapter().getCount());
		assertFalse(a.isFinishing());

		// the rating order is remembered
		a.findViewById(R.id.iv_sort).performClick();
		// Row 7 of the sort dialog is stored as 8 under "recipe.list.sorting", one above the
		// clicked row.
		shadowOf(latestDialog()).clickOnItem(7);
		assertEquals(8, PreferenceManager.getDefaultSharedPreferences(a).getInt("recipe.list.sorting", 0));
	}

	@Test
	public void pickerModeReturnsTheTappedRecipe() {
		recipe("Pasta", "");
		// With "date" and "type" extras the list acts as a picker: tapping row 0 finishes with
		// RESULT_OK, puts the recipe's title under "recipe", and returns the same date and type.
		Intent pick = new Intent(RuntimeEnvironment.getApplication(), RecipeListActivity.class)
				.putExtra("date", 20261216).putExtra("type", "Dinner");
		RecipeListActivity a = Robolectric.buildActivity(RecipeListActivity.class, pick).setup().get();
		shadowOf(list(a)).performItemClick(0);
		Intent result = shadowOf(a).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("Pasta", result.getStringExtra("recipe"));
		assertEquals(20261216, result.getIntExtra("date", 0));
		assertEquals("Dinner", result.getStringExtra("type"));
	}

	@Test
	public void addOwnRecipeOpensTheRecipeScreenAndQuickPlanPlansIt() {
		RecipeListActivity a = Robolectric.buildActivity(RecipeListActivity.class).setup().get();
		a.findViewById(R.id.tv_add_recipe).performClick();
		// Item 0 of the add dialog asks for a name; confirming saves "Pancakes" and starts
		// RecipeActivity2 with the new id under "recipeid".
		shadowOf(latestDialog()).clickOnItem(0);
		AlertDialog name = latestDialog();
		((EditText) shadowOf(name).getView()).setText("Pancakes");
		ok(name);
		Recipe pancakes = DataStore.getRecipeByTitle("Pancakes");
		assertNotNull(pancakes);
		Intent opened = shadowOf(a).getNextStartedActivity();
		assertEquals(RecipeActivity2.class.getName(), opened.getComponent().getClassName());
		assertEquals(pancakes.getId(), opened.getLongExtra("recipeid", 0));

		// context menu "plan" on a day: the recipe lands in that day's plan
		a.onActivityResult(0, Activity.RESULT_OK, null);
		shadowOf(list(a)).performItemClick(0);
		list(a).getOnItemLongClickListener().onItemLongClick(list(a), null, 0, 0);
		// Menu item 100 carries the target plan's yyyymmdd key as its group id. After item 0 of
		// the next dialog, the plan's recipe ids must contain ":" plus the recipe id, the tail of
		// the "MealType:id" form.
		RoboMenuItem plan = new RoboMenuItem(100);
		plan.setGroupId(20261224);
		a.onContextItemSelected(plan);
		shadowOf(latestDialog()).clickOnItem(0);
		assertTrue(DataStore.getPlanById(20261224).getRecipeIds().contains(":" + pancakes.getId()));
	}

	@Test
	public void importReadsTheRecipeOfTheSharedPage() throws Exception {
		// Port 0 lets the system pick a free port, read back through getAddress().getPort(); the
		// page holds its recipe only as a schema.org Recipe object in a JSON-LD script tag.
		HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		page.createContext("/soup", exchange -> {
			byte[] body = ("<html><head><script type=\"application/ld+json\">{\"@context\":\"https://schema.org\","
					+ "\"@type\":\"Recipe\",\"name\":\"Tomato soup\",\"recipeIngredient\":[\"1 kg tomatoes\"],"
					+ "\"recipeInstructions\":\"Cook.\"}</script></head></html>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		page.start();
		StandInServer server = StandInServer.start(0);
		try {
			TestSupport.useServer(server);
			String url = "http://127.0.0.1:" + page.getAddress().getPort() + "/soup";
			Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, url);
			RecipeBrowserActivity a = Robolectric.buildActivity(RecipeBrowserActivity.class, share).setup().get();
			WebView web = (WebView) a.findViewById(R.id.webview);
			// Robolectric's WebView does not load pages, so the test fires onPageFinished itself;
			// after it the add button must be visible.
			shadowOf(web).getWebViewClient().onPageFinished(web, url);
			assertEquals(View.VISIBLE, a.findViewById(R.id.addbutton).getVisibility());
			a.findViewById(R.id.addbutton).performClick();
			// The test does not assume the import ends inside performClick; it polls until the
			// IMPORT_RECIPE_COUNT preference reaches 1 before reading the saved recipe.
			TestSupport.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(a).getInt("IMPORT_RECIPE_COUNT", 0) == 1);
			Recipe imported = DataStore.getRecipeByTitle("Tomato soup");
			assertNotNull(imported);
			assertTrue(imported.getIngredients().contains("tomatoes"));

			// a share without text is not supported, and the screen closes
			RecipeBrowserActivity empty = Robolectric.buildActivity(RecipeBrowserActivity.class, new Intent(Intent.ACTION_SEND)).setup().get();
			assertTrue(empty.isFinishing());
		} finally {
			server.stop();
			page.stop(0);
		}
	}

	@Test(expected = org.json.JSONException.class)
	public void importedRecipeWithoutTitleIsRefused() throws Exception {
		// Building a Recipe from JSON that has ingredients but no title must throw JSONException.
		new Recipe(new JSONObject("{\"ingredients\":\"1 egg\"}"));
	}

	@Test
	public void historyRestoresARevision() {
		Recipe r = recipe("Stew", "");
		// A revision row for the same recipe id with updated = 1000 and other ingredients, so
		// restoring it shows a visible change.
		ContentValues old = new ContentValues();
		old.put("id", r.getId());
		old.put("updated", 1000L);
		old.put("title", "Stew");
		old.put("ingredients", "2 carrots");
		old.put("instructions", "Simmer.");
		DataStore.getDatabase().insert("recipehist", null, old);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecipeHistoryActivity.class)
				.putExtra("recipeid", r.getId());
		RecipeHistoryActivity a = Robolectric.buildActivity(RecipeHistoryActivity.class, intent).setup().get();
		ListView lv = (ListView) a.findViewById(R.id.list);
		// The inserted revision is the oldest, and the test takes the last row for it, so the list
		// is expected newest first.
		int oldest = lv.getAdapter().getCount() - 1;
		// A ContextMenu proxy whose every call returns null; onCreateContextMenu must cope with
		// it, and the menu info is what names the oldest row.
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ContextMenu.class }, (proxy, method, args) -> null);
		a.onCreateContextMenu(menu, lv, new AdapterView.AdapterContextMenuInfo(lv, oldest, 0));
		// Item 1003 on that row must copy the revision's ingredients back into the recipe, giving
		// "2 carrots".
		a.onContextItemSelected(new RoboMenuItem(1003));
		assertEquals("2 carrots", DataStore.getRecipeById(r.getId()).getIngredients());
	}

	@Test
	public void tagManagementAddsRenamesAndDeletesTagsAcrossRecipes() {
		// The two recipes share "quick", so the tag list starts with 2 distinct tags.
		recipe("Salad", "green,quick");
		recipe("Toast", "quick");
		ActivityController<TagManagementActivity> c = Robolectric.buildActivity(TagManagementActivity.class).setup();
		TagManagementActivity a = c.get();
		ListView tags = (ListView) a.findViewById(R.id.lv_tags);
		assertEquals(2, tags.getAdapter().getCount());

		a.onOptionsItemSelected(new RoboMenuItem(R.id.add));
		AlertDialog add = latestDialog();
		EditText input = (EditText) shadowOf(add).getView();
		input.setText("quick");
		ok(add);
		// Adding the existing "quick" sets an error on the input and leaves the dialog open, so
		// the same dialog is confirmed again with "dinner".
		assertNotNull(input.getError()); // duplicate refused
		input.setText("dinner");
		ok(add);
		assertEquals(3, tags.getAdapter().getCount());

		// rename "quick" (row 2) to "fast" in every recipe
		tags.getAdapter().getView(2, null, tags).findViewById(R.id.imgRename).performClick();
		AlertDialog rename = latestDialog();
		((EditText) shadowOf(rename).getView()).setText("fast");
		ok(rename);
		assertEquals("green,fast", DataStore.getRecipeByTitle("Salad").getTags());
		assertEquals("fast", DataStore.getRecipeByTitle("Toast").getTags());

		// delete "green"
		tags.getAdapter().getView(2, null, tags).findViewById(R.id.imgDelete).performClick();
		ok(latestDialog());
		assertEquals("fast", DataStore.getRecipeByTitle("Salad").getTags());
		assertNull(findRow(tags, "green"));
	}

	private static void ok(AlertDialog dialog) {
		// Clicks the positive button and drains the looper so the button's handler and any dialog
		// it opens have run before the next assertion.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String findRow(ListView lv, String text) {
		// Compares each adapter item with text through equals, so the items must be the tag
		// strings themselves; returns null when none matches.
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			if (text.equals(lv.getAdapter().getItem(i))) {
				return text;
			}
		}
		return null;
	}
}

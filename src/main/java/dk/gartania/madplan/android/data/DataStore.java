/*
 * Keeps the app's recipes, plans, groceries, pantry items, lists, tags and similar records in
 * static in-memory caches backed by one SQLite database, and moves changes between the two. For
 * most entities a load method fills the cache from the database on first use, a cache method adds,
 * replaces or drops one object according to its deleted flag, and a persist method writes the row
 * and updates the cache. Writes either go straight to the database with replace or are queued in
 * pendingWrites, which SaverTask drains, and a queued write also schedules a sync two seconds
 * later. Deletes are soft: the row keeps its id and gets deleted = 1 and dirty = 1. DatabaseHelper
 * creates the schema for a new file and steps older files up to the current version.
 */
package dk.gartania.madplan.android.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import dk.gartania.madplan.android.FoodPlannerApplication;
import dk.gartania.madplan.android.R;
import dk.gartania.madplan.android.model.Book;
import dk.gartania.madplan.android.model.Category;
import dk.gartania.madplan.android.model.DayPlan;
import dk.gartania.madplan.android.model.GroceryItem;
import dk.gartania.madplan.android.model.GroceryList;
import dk.gartania.madplan.android.model.GroceryListRel;
import dk.gartania.madplan.android.model.Ingredient;
import dk.gartania.madplan.android.model.MealPlan;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.android.model.Record;
import dk.gartania.madplan.android.model.SharedList;
import dk.gartania.madplan.android.model.ShoppingList;
import dk.gartania.madplan.android.model.ShoppingListItem;
import dk.gartania.madplan.android.model.Store;
import dk.gartania.madplan.android.model.Task;
import dk.gartania.madplan.android.model.TipRecord;
import dk.gartania.madplan.android.model.Unit;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * All caches are static fields shared by the whole process, each null until its load method runs.
 * Most getters return the cache collections themselves rather than copies, so changing a returned
 * list changes the cache.
 */
public class DataStore {
	/**
	 * The one saver task that startSaverThread tracks; it is replaced whenever a new task has to
	 * be started, and its status and last save time decide whether that is needed.
	 */
	private static SaverTask saverTask = null;

	/**
	 * Refreshes usage stats for the recipes on the plan's previous and new versions after a plan save.
	 */
	private static final class PlanMealsTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Plan as stored before this save, read from the plan table by writePlanRow; it is null
		 * when no row with this id existed.
		 */
		private final DayPlan newPlan;
		private final DayPlan oldPlan;

		private PlanMealsTask(DayPlan newPlan, DayPlan oldPlan) {
			this.newPlan = newPlan;
			this.oldPlan = oldPlan;
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The planmeal rows for a queued save were only put on the queue, and
				// updateRecipeUsageStats reads planmeal from the database, so waiting five seconds
				// gives the saver a chance to write them first; nothing here confirms that it has.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			refreshRecipeUsage(newPlan, oldPlan);
			return null;
		}

		/**
		 * recipeIds is a comma-separated list whose entries are a recipe id, optionally preceded
		 * by a meal type and a colon and optionally followed by an asterisk and more text; for
		 * "Dinner:42*2,17" this updates recipes 42 and 17. The old plan is processed too, so
		 * recipes taken off the plan get their stats recomputed without this day; a recipe on both
		 * versions is recomputed twice.
		 */
		private void refreshRecipeUsage(DayPlan newPlan, DayPlan oldPlan) {
			for (DayPlan plan : new DayPlan[] { oldPlan, newPlan })
			if (plan != null && plan.getRecipeIds() != null && plan.getRecipeIds().length() > 0) {
				for (String m : plan.getRecipeIds().split(",")) {
					try {
						// An entry with more than one colon splits into three or more parts and
						// matches neither branch, so it is skipped.
						String[] mt = m.split("\\:");
						if (mt.length == 1) {
							// No type before
							String[] mi = mt[0].split("\\*");
							String mId = mi[0];
							DataStore.updateRecipeUsageStats(Long.parseLong(mId));
						} else if (mt.length == 2) {
							String mt2 = mt[1];
							String[] mi = mt2.split("\\*");
							String mId = mi[0];
							DataStore.updateRecipeUsageStats(Long.parseLong(mId));
						}

					} catch (NumberFormatException e) {
						// A non-numeric id only logs, and the loop moves on to the next entry.
						Log.e("FoodPlanner", "Error parsing meal", e);
					}
				}
			}

		}
	}

	/**
	 * One queued row: the table name and the full set of column values that replace writes for
	 * that row.
	 */
	public static class PendingWrite {
		public String table;
		public ContentValues values;
	}

	/**
	 * Raised in the SaverTask constructor and lowered when a task's doInBackground ends; it is
	 * read only for log messages.
	 */
	private static volatile long saverThreadCount = 0;

	/**
	 * Day plans keyed by id; persistPlan uses the plan's date as the id when none is set, so each
	 * date maps to one entry.
	 */
	public static HashMap<Long, DayPlan> plans;
	static List<MealPlan> mealPlans;
	static Map<String, MealPlan> mealPlansByName;
	static Map<Long, MealPlan> mealPlansById;
	/**
	 * Recipe cache, held three ways: by id, by normalizeKey(title) and as a list; cacheRecipe
	 * keeps all three in step.
	 */
	private static HashMap<Long, Recipe> recipesById;
	private static HashMap<String, Recipe> recipesByTitle;
	private static ArrayList<Recipe> recipes;
	private static HashMap<Long, Book> recipeBooksById;
	private static HashMap<String, Book> recipeBooksByTitle;
	private static ArrayList<Book> recipeBooks;
	private static HashMap<Long, GroceryItem> groceriesById;
	/**
	 * Keyed by normalizeKey(itemName); when several groceries share a key, the one cached last is
	 * kept here, while groceriesByNameAll holds all of them.
	 */
	private static HashMap<String, GroceryItem> groceriesByName;
	/**
	 * Groceries whose amount is set and not "0" and that are unchecked; cacheGrocery re-checks
	 * this each time it caches an undeleted grocery.
	 */
	private static ArrayList<GroceryItem> openGroceries;
	private static ArrayList<GroceryItem> groceries;
	private static ArrayList<Unit> units;
	private static HashMap<String, Unit> unitsByName;
	private static ArrayList<Task> toDos;
	private static ArrayList<TipRecord> appTips;
	private static ArrayList<Record> tags;
	private static HashMap<String, ArrayList<GroceryItem>> groceriesByNameAll;
	private static ArrayList<GroceryList> groceryLists;
	private static HashMap<String, GroceryList> groceryListsByName;
	private static HashMap<Long, GroceryList> groceryListsById;
	/**
	 * Relations between groceries and grocery lists, indexed by relation id, by grocery id and by
	 * list id; the two bucket maps hold at most one relation per grocery/list pair, as
	 * cacheGroceryListRel enforces.
	 */
	private static ArrayList<GroceryListRel> groceryListRels;
	private static HashMap<Long, GroceryListRel> groceryListRelsById;
	private static HashMap<Long, ArrayList<GroceryListRel>> groceryListRelsByGrocery;
	private static HashMap<Long, ArrayList<GroceryListRel>> groceryListRelsByList;
	private static ArrayList<Category> groceryCats;
	private static HashMap<String, Category> groceryCatsByName;
	private static HashMap<Long, Category> groceryCatsById;
	/**
	 * Seven slots indexed by weekday id, filled through cacheWeekDay; a slot stays null when no
	 * row has that id.
	 */
	private static ArrayList<Ingredient> weekDays;
	private static ArrayList<ShoppingList> pantryLists;
	private static HashMap<String, ShoppingList> pantryListsByName;
	private static HashMap<Long, ShoppingList> pantryListsById;
	/**
	 * Pantry items grouped by list id; unlike the other pantry maps, loadPantryItems keeps an
	 * existing instance instead of replacing it.
	 */
	private static HashMap<Long, ArrayList<ShoppingListItem>> pantryItemsByListId;
	private static HashMap<Long, ShoppingListItem> pantryItemsById;
	/**
	 * Every pantry item under its normalizeKey(name), while pantryItemsByName keeps only the one
	 * cached last for that key.
	 */
	private static HashMap<String, ArrayList<ShoppingListItem>> pantryItemsByNameAll;
	private static ArrayList<ShoppingListItem> pantryItems;
	private static HashMap<String, ShoppingListItem> pantryItemsByName;
	private static ArrayList<Store> mealTypes;
	private static ArrayList<SharedList> ingredients;
	private static HashMap<String, SharedList> ingredientsByName;
	private static HashMap<Long, SharedList> ingredientsById;
	private static HashMap<String, Store> mealTypesByName;
	/**
	 * Names of the cached meal types; getMealTypeNames builds its result from the sorted mealTypes
	 * instead of this list.
	 */
	private static ArrayList<String> mealTypeNames;

	/**
	 * Unbounded queue of rows waiting for SaverTask; enqueueWrite and queueHistoryRecord add to
	 * it, and hasPendingWrites reports whether anything is left.
	 */
	public static LinkedBlockingQueue<PendingWrite> pendingWrites = new LinkedBlockingQueue<PendingWrite>();
	/**
	 * Shared generator behind generateId.
	 */
	static Random random = new Random();

	/**
	 * Drops the list from its three caches and soft-deletes its row; loadGroceryLists runs first
	 * so the maps exist even if no list was read yet.
	 */
	public static void deleteGroceryList(GroceryList groceryList) {
		loadGroceryLists();
		groceryLists.remove(groceryList);
		groceryListsById.remove(groceryList.getId());
		groceryListsByName.remove(groceryList.getName());
		markRowDeleted("grocerylist", groceryList.getId());
	}

	/**
	 * Reads the tag table directly instead of the tags cache, so a tag saved as a queued write is
	 * found only after the saver has written its row. Matching is on the exact name, and every
	 * undeleted match is returned.
	 */
	private static synchronized List<Record> queryTagsByName(String tag) {
		List<Record> res = new ArrayList<Record>();

		Cursor cur = getDatabase().query("tag", null, "deleted = 0 and name = ?", new String[] { tag }, null, null,
				null);
		while (cur.moveToNext())
			res.add(new Record(cur));
		cur.close();
		return res;
	}

	/**
	 * A book with id 0 is new and gets a random id before its row is built, so the row and both
	 * keyed caches use the same id; the book is then cached by id and by normalized title.
	 */
	public static Book persistRecipeBook(Book recipeBook, boolean immediate, int dirty) {
		String m = "Saving RecipeBook: " + recipeBook.getTitle();
		loadRecipeBooks();

		if (recipeBook.getId() == 0)
			recipeBook.setId(generateId());

		writeRecipeBookRow(recipeBook, immediate, dirty);
		cacheRecipeBook(recipeBook);
		return recipeBook;
	}

	/**
	 * The relation is flagged deleted on the object itself first, so any other reference to it
	 * reads as deleted. It is removed from every per-grocery and per-list bucket by scanning them
	 * all, then its row is soft-deleted.
	 */
	public static void deleteGroceryListRel(GroceryListRel value) {
		loadGroceryListRels();
		value.setDeleted(1);
		groceryListRels.remove(value);
		groceryListRelsById.remove(value.getId());
		for (ArrayList<GroceryListRel> l : groceryListRelsByGrocery.values())
			l.remove(value);
		for (ArrayList<GroceryListRel> l : groceryListRelsByList.values())
			l.remove(value);
		markRowDeleted("grocerylistrel", value.getId());
	}

	public static List<Record> getTagsByName(String name) {
		return queryTagsByName(name);
	}

	public static Record saveTag(Record tag) {
		persistTag(tag, false);
		return tag;
	}

	/**
	 * A tag with id 0 gets a random id first, so the row and the cache agree on it; writeTagRow
	 * then derives dirty from immediate.
	 */
	public static Record persistTag(Record tag, boolean immediate) {
		String m = "Saving Tag: " + tag.getName();
		loadTags();

		if (tag.getId() == 0)
			tag.setId(generateId());

		writeTagRow(tag, immediate);
		cacheTag(tag);
		return tag;
	}

	public static void deleteMealPlan(MealPlan value) {
		loadMealPlans();
		mealPlans.remove(value);
		mealPlansByName.remove(value.getName());
		value.setDeleted(1);

		markRowDeleted("mealplan", value.getId());
	}

	public static List<TipRecord> getAppTips() {
		loadAppTips();
		return appTips;

	}

	public static void deleteMealType(Store value) {
		loadMealTypes();
		mealTypes.remove(value);
		mealTypeNames.remove(value.getName());
		mealTypesByName.remove(value.getName());
		markRowDeleted("mealtype", value.getId());
	}

	public static List<Task> getToDos() {
		loadToDos();
		return toDos;
	}

	/**
	 * Queues the row with dirty 1; writeToDoRow gives a new to-do its id.
	 */
	public static Task saveToDo(Task toDo) {
		persistToDo(toDo, false, 1);
		return toDo;
	}

	/**
	 * A quantity of -1 marks the item's amount as cleared; the item is then saved and re-cached
	 * like any other change.
	 */
	public static void clearPantryItemQuantity(ShoppingListItem item) {

		item.setQuantity(-1);
		savePantryItem(item);

	}

	/**
	 * Units are keyed by their lowercased id, so "TBSP" finds a unit whose id is "tbsp". When that
	 * misses, the name is tried against each unit's id, names and spelling lists; a null name
	 * misses the map and then returns null from findUnitBySpelling.
	 */
	public static Unit getUnitByName(String name) {
		loadUnits();
		Unit res = unitsByName.get(name != null ? name.toLowerCase() : name);

		if (res != null)
			return res;

		return findUnitBySpelling(name);
	}

	public static Task persistToDo(Task toDo, boolean immediate, int dirty) {
		String m = "Saving ToDo: " + toDo.getName();
		loadToDos();

		writeToDoRow(toDo, immediate, dirty);
		cacheToDo(toDo);
		return toDo;
	}

	public static void deletePantryList(ShoppingList value) {
		loadPantryLists();
		pantryLists.remove(value);
		pantryListsById.remove(value.getId());
		pantryListsByName.remove(value.getName());
		markRowDeleted("pantrylist", value.getId());
	}

	/**
	 * Returns the first unit, in cache order, whose trimmed id, singular or plural name, or one of
	 * its trimmed comma-separated spellings equals the trimmed input, ignoring case. A null or
	 * blank input returns null. For a unit with enSpellings "tbsp, tablespoon", the input "
	 * Tablespoon " matches after both sides are trimmed.
	 */
	public static Unit findUnitBySpelling(String spelling) {
		loadUnits();

		if (spelling == null) {
			return null;
		} else {
			spelling = spelling.trim();
			if (spelling.equals("")) {
				return null;
			}
		}
		// Iterates over a copy, so a cacheUnit call that changes units during the loop does not
		// disturb this iteration.
		ArrayList<Unit> myUnits = new ArrayList<Unit>(units);
		for (Unit unit : myUnits) {
			if (unit == null)
				continue;

			if (unit.getId() == null)
				continue;

			if (unit.getId().trim().equalsIgnoreCase(spelling))
				return unit;

			if (unit.getNameSingle() != null && unit.getNameSingle().equalsIgnoreCase(spelling))
				return unit;

			if (unit.getNamePlural() != null && unit.getNamePlural().equalsIgnoreCase(spelling))
				return unit;

			// The German spellings are consulted only when the unit has no English list; a unit
			// with both is matched against the English list only.
			if (unit.getEnSpellings() != null) {
				String[] unitEnSpellings = unit.getEnSpellings().split(",");
				for (String s : unitEnSpellings)
					if (s.trim().equalsIgnoreCase(spelling)) {
						return unit;
					}
			} else if (unit.getDeSpellings() != null) {
				String[] unitDeSpellings = unit.getDeSpellings().split(",");
				for (String s : unitDeSpellings)
					if (s.trim().equalsIgnoreCase(spelling)) {
						return unit;
					}
			}
		}
		return null;
	}

	/**
	 * Unit ids are strings chosen by the caller, so no id is generated here.
	 */
	public static Unit persistUnit(Unit unit, boolean immediate) {
		loadUnits();
		writeUnitRow(unit, immediate);
		cacheUnit(unit);
		return unit;
	}

	public static void deleteRecipe(Recipe value) {
		loadRecipes();
		recipesById.remove(value.getId());
		recipesByTitle.remove(normalizeKey(value.getTitle()));
		recipes.remove(value);

		markRowDeleted("recipe", value.getId());
	}

	public static ArrayList<Unit> getUnits() {
		loadUnits();

		return units;
	}

	public static Ingredient saveWeekDay(Ingredient weekDay) {
		persistWeekDay(weekDay, false);
		return weekDay;
	}

	public static void deleteTag(Record value) {
		loadTags();
		tags.remove(value);

		markRowDeleted("tag", value.getId());
	}

	public static ArrayList<Ingredient> getWeekDays() {
		loadWeekDays();

		return weekDays;
	}

	/**
	 * Unlike most persist methods this caches before writing. cacheWeekDay puts the object into
	 * the slot named by its id, so the id has to be 0 to 6.
	 */
	public static Ingredient persistWeekDay(Ingredient weekDay, boolean immediate) {
		String m = "Saving WeekDay: " + weekDay;
		loadWeekDays();

		cacheWeekDay(weekDay);
		writeWeekDayRow(weekDay, immediate);
		return weekDay;
	}

	public static void deleteToDo(Task value) {
		loadToDos();
		if (value == null)
			return;

		toDos.remove(value);
		markRowDeleted("todo", value.getId());
	}

	/**
	 * Makes sure one saver task is draining pendingWrites. Being synchronized keeps two callers
	 * from each starting a task at the same time. A running task is left alone and only logged; a
	 * missing, cancelled, never-started or finished task is replaced by a new one, which is then
	 * executed.
	 */
	@SuppressLint("NewApi")
	public synchronized static void startSaverThread() {
		boolean mCreated = false;

		if (saverTask == null || saverTask.isCancelled()) {
			mCreated = true;
			saverTask = new SaverTask();
		} else if (saverTask.getStatus() == AsyncTask.Status.PENDING) {
			// A pending task was created but never executed, so it is cancelled and a fresh one
			// takes its place.
			saverTask.cancel(true);
			mCreated = true;
			saverTask = new SaverTask();
		} else {
			switch (saverTask.getStatus()) {
			case FINISHED:
				mCreated = true;
				saverTask = new SaverTask();
				break;
			// The running task keeps polling the queue, so rows added now are still picked up and
			// no second task is started.
			case RUNNING:
				break;
			default:
				mCreated = true;
				if (saverTask.lastSaveMillis == 0 || ((System.currentTimeMillis() - saverTask.lastSaveMillis) > 2000)) {
					saverTask = new SaverTask();
				}
				break;
			}
		}

		if (mCreated) {
			// From Honeycomb on, plain execute() runs tasks one at a time on a serial executor, so
			// the long-lived saver loop goes to the thread pool instead and does not hold up other
			// tasks.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				saverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				saverTask.execute();
		} else {
			Log.e("MOrven", "Saver Task is Running");
		}
	}

	/**
	 * Writes queued rows to the database one by one until the queue has stayed empty for 60
	 * seconds or the task is cancelled. Any exception ends the loop after logging, and rows still
	 * queued wait for the next startSaverThread.
	 */
	private static class SaverTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Time of the last write or of the idle timeout that ended the loop; zero until either
		 * happens.
		 */
		long lastSaveMillis = 0;

		public SaverTask() {
			saverThreadCount++;
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				Log.e("FoodPlanner", "Starting saver thread. " + saverThreadCount);
				while (!isCancelled()) {
					// poll waits up to 60 seconds and returns null when nothing arrives in that
					// time.
					PendingWrite pw = pendingWrites.poll(60, TimeUnit.SECONDS);
					if (pw == null) {
						lastSaveMillis = System.currentTimeMillis();
						break;
					}
					// replace inserts the row or, when one with the same key exists, replaces it,
					// so repeated saves of one object leave one row.
					getDatabase().replace(pw.table, null, pw.values);
					lastSaveMillis = System.currentTimeMillis();
				}
			} catch (Exception e) {
				FoodPlannerUtils.logException(e);
			}
			saverThreadCount--;
			Log.e("FoodPlanner", "Completed saver thread .Current Saver Thread Count " + saverThreadCount);
			return null;
		}
	}

	/**
	 * Opens the database and starts the saver, so queued writes reach the database.
	 */
	public static void ensureOpen() {
		getDatabase();
		startSaverThread();
	}

	/**
	 * Writes one row synchronously with replace, outside the queue and without scheduling a sync.
	 */
	public static void applyPendingWrite(PendingWrite pendingWrite) {
		getDatabase().replace(pendingWrite.table, null, pendingWrite.values);
	}

	/**
	 * Works from the cache only: when loadPantryItems has not run, pantryItems is null and no row
	 * is touched. Each item is flagged deleted and its row soft-deleted, and each of those
	 * markRowDeleted calls schedules a sync. The collections are emptied rather than set to null,
	 * so a later loadPantryItems treats them as loaded.
	 */
	public static void deleteAllPantryItems() {
		if (pantryItems != null && pantryItems.size() > 0) {
			for (ShoppingListItem item : pantryItems) {
				item.setDeleted(1);
				markRowDeleted("pantryitem", item.getId());
			}
			pantryItems.clear();
			if (pantryItemsByName != null && pantryItemsByName.size() > 0) {

				pantryItemsByName.clear();
			}
			if (pantryItemsByNameAll != null && pantryItemsByNameAll.size() > 0) {

				pantryItemsByNameAll.clear();
			}
			if (pantryItemsByListId != null && pantryItemsByListId.size() > 0) {

				pantryItemsByListId.clear();
			}
			if (pantryItemsById != null && !pantryItemsById.isEmpty()) {

				pantryItemsById.clear();
			}
		}
	}

	/**
	 * Grocery lists are loaded first, before any grocery is built. The groceriesById null check
	 * makes the load happen once.
	 */
	private static synchronized void loadGroceries() {
		loadGroceryLists();
		if (groceriesById != null)
			return;

		groceries = new ArrayList<GroceryItem>();
		openGroceries = new ArrayList<GroceryItem>();
		groceriesById = new HashMap<Long, GroceryItem>();
		groceriesByName = new HashMap<String, GroceryItem>();
		groceriesByNameAll = new HashMap<String, ArrayList<GroceryItem>>();

		// Rows whose item name is null, empty or the text "null" are not loaded.
		Cursor cur = getDatabase()
				.query("grocery",
						null,
						"itemname is not null and itemname <> '' and itemname <> 'null' and deleted = 0",
						null, null, null, null);
		while (cur.moveToNext()) {
			GroceryItem g = new GroceryItem(cur);
			// A grocery on no list is attached to list 1, the default list that loadGroceryLists
			// makes sure exists.
			if (!g.isOnAnyList()) {
				String m = "Making Default list relation for " + g.getItemName();
				g.addToList(1l);
			}
			cacheGrocery(g);
		}
		cur.close();

		String m = "Added " + groceriesById.size() + " Groceries to cache";
	}

	/**
	 * Writes straight to the BARCODE table through a database opened and closed just for this
	 * call, bypassing the queue. The id is the code's hashCode, so saving a known code again
	 * replaces its row with the new name.
	 */
	public static void saveBarcode(Context ctx, String code, String name) {
		SQLiteDatabase db = openDatabase(ctx, true);

		ContentValues values = new ContentValues();
		values.put("id", code.hashCode());
		values.put("dirty", 1);
		values.put("deleted", 0);
		values.put("code", code);
		values.put("name", name);

		db.replace("BARCODE", null, values);

		db.close();
	}

	/**
	 * Closes the shared connection and clears it so the next getDatabase opens a fresh file, which
	 * onCreate then builds with default rows. Only the connection is reset; the static caches keep
	 * what they hold.
	 */
	public static boolean resetDatabase(Context context) {
		DatabaseHelper h = new DatabaseHelper(context);
		h.close();

		if (FoodPlannerApplication.database != null)
			FoodPlannerApplication.database.close();
		FoodPlannerApplication.database = null;
		return context.deleteDatabase(DatabaseHelper.databaseName);
	}

	private static synchronized void loadGroceryCats() {
		if (groceryCats != null)
			return;

		groceryCats = new ArrayList<Category>();
		groceryCatsByName = new HashMap<String, Category>();
		groceryCatsById = new HashMap<Long, Category>();
		Cursor cur = getDatabase().query("grocerycat", null, "deleted = 0", null, null, null, null);
		while (cur.moveToNext())
			cacheGroceryCat(new Category(cur));
		cur.close();

		String m = "Added " + groceryCats.size() + " GroceryLists to cache";
	}

	/**
	 * Removes spaces and lowercases, so "Olive Oil" and "oliveoil" share the key "oliveoil"; null
	 * is returned as null. The recipe, book, grocery and pantry-item name maps use this key.
	 */
	private static String normalizeKey(String key) {
		return key != null ? key.replace(" ", "").toLowerCase() : key;
	}

	/**
	 * Unlike resetDatabase, this leaves FoodPlannerApplication.database as it is.
	 */
	public static boolean deleteDatabase(Context context) {
		DatabaseHelper h = new DatabaseHelper(context);
		h.close();
		return context.deleteDatabase(DatabaseHelper.databaseName);
	}

	/**
	 * Loads undeleted lists, then makes sure a list with id 1 exists, named from the
	 * grocerieslist_default string. Saving it calls persistGroceryList, whose own loadGroceryLists
	 * returns at once because groceryLists is already set, so the call does not recurse further;
	 * the new list is queued and cached under id 1.
	 */
	private static synchronized void loadGroceryLists() {
		if (groceryLists != null)
			return;

		groceryLists = new ArrayList<GroceryList>();
		groceryListsByName = new HashMap<String, GroceryList>();
		groceryListsById = new HashMap<Long, GroceryList>();

		Cursor cur = getDatabase().query("grocerylist", null, "deleted = 0", null, null, null, null);
		while (cur.moveToNext())
			cacheGroceryList(new GroceryList(cur));
		cur.close();

		if (!groceryListsById.containsKey(1l)) {
			GroceryList m = new GroceryList();
			m.setId(1l);
			Context context = FoodPlannerApplication.getInstance().getBaseContext();
			m.setName(context.getResources().getString(R.string.grocerieslist_default));
			saveGroceryList(m);
		}

		String m = "Added " + groceryLists.size() + " GroceryLists to cache";
	}

	/**
	 * Tips are matched by equals: a deleted tip is dropped, any other replaces an equal one and
	 * goes to the end of the list.
	 */
	private static void cacheAppTip(TipRecord tip) {
		if (tip.getDeleted() == 1)
			appTips.remove(tip);
		else {
			if (appTips.contains(tip))
				appTips.remove(tip);
			appTips.add(tip);
		}
	}

	/**
	 * Reads through a separate database opened and closed for this call; returns the name of the
	 * first undeleted row with this code, or null when there is none.
	 */
	public static String lookupBarcodeName(Context ctx, String code) {
		SQLiteDatabase db = openDatabase(ctx, false);
		Cursor cur = db.query("BARCODE", new String[] { "name" }, "code = ? and deleted = 0", new String[] { code },
				null, null, null);

		String res = null;

		if (cur.moveToNext())
			res = cur.getString(0);

		cur.close();

		db.close();

		return res;
	}

	/**
	 * All rows are read, including deleted ones; cacheGroceryListRel sends deleted relations down
	 * its removal branch, so they end up absent from the cache.
	 */
	private static synchronized void loadGroceryListRels() {
		if (groceryListRels != null)
			return;

		groceryListRels = new ArrayList<GroceryListRel>();
		groceryListRelsById = new HashMap<Long, GroceryListRel>();
		groceryListRelsByGrocery = new HashMap<Long, ArrayList<GroceryListRel>>();
		groceryListRelsByList = new HashMap<Long, ArrayList<GroceryListRel>>();

		Cursor cur = getDatabase().query("grocerylistrel", null, null, null, null, null, null);
		while (cur.moveToNext())
			cacheGroceryListRel(new GroceryListRel(cur));
		cur.close();

		String m = "Added " + groceryListRels.size() + " GroceryListsRel to cache";
	}

	/**
	 * An undeleted grocery is removed and re-added in each list so an equal older object is
	 * replaced and the list holds one entry for it, and it is in openGroceries only while its
	 * amount is set, not "0" and it is unchecked. For example, an unchecked grocery with amount
	 * "0" stays in groceries but drops out of openGroceries. A deleted grocery is removed from
	 * every cache.
	 */
	private static void cacheGrocery(GroceryItem g) {
		if (g.getDeleted() == 0) {
			groceriesById.put(g.getId(), g);
			groceriesByName.put(normalizeKey(g.getItemName()), g);
			groceries.remove(g);
			groceries.add(g);

			openGroceries.remove(g);
			if (g.getAmount() != null && !g.getAmount().equals("0") && g.getChecked() == 0l)
				openGroceries.add(g);

			if (!groceriesByNameAll.containsKey(normalizeKey(g.getItemName())))
				groceriesByNameAll.put(normalizeKey(g.getItemName()), new ArrayList<GroceryItem>());
			// A newer copy of the same grocery (equal by id) replaces the cached one.
			groceriesByNameAll.get(normalizeKey(g.getItemName())).remove(g);
			groceriesByNameAll.get(normalizeKey(g.getItemName())).add(g);
		} else {
			groceriesById.remove(g.getId());
			groceriesByName.remove(normalizeKey(g.getItemName()));
			groceries.remove(g);
			openGroceries.remove(g);

			if (groceriesByNameAll.containsKey(normalizeKey(g.getItemName())))
				groceriesByNameAll.get(normalizeKey(g.getItemName())).remove(g);
		}
	}

	/**
	 * Reopens the shared connection when it was never opened or has been closed; cache loads and
	 * direct writes use this.
	 */
	public static SQLiteDatabase getDatabase() {
		if (FoodPlannerApplication.database == null || !FoodPlannerApplication.database.isOpen())
			FoodPlannerApplication.database = openDatabase(FoodPlannerApplication.getInstance().getBaseContext(), true);

		return FoodPlannerApplication.database;
	}

	/**
	 * Builds a new helper each time; getWritableDatabase creates or upgrades the schema when the
	 * file is new or older than databaseVersion, and the connection it returns is writable.
	 */
	public static synchronized SQLiteDatabase openDatabase(Context context, boolean readwrite) {
		DatabaseHelper h = new DatabaseHelper(context);
		SQLiteDatabase db;
		db = h.getWritableDatabase();
		return db;
	}

	/**
	 * Ingredients are read in id order and cached by id and by lowercased name.
	 */
	private static synchronized void loadIngredients() {
		if (ingredients != null)
			return;

		ingredients = new ArrayList<SharedList>();
		ingredientsByName = new HashMap<String, SharedList>();
		ingredientsById = new HashMap<Long, SharedList>();

		Cursor cur = getDatabase().query("ingredient", null, "deleted = 0", null, null, null, "id");
		while (cur.moveToNext())
			cacheIngredient(new SharedList(cur));
		cur.close();

		String m = "Added " + ingredients.size() + " Ingredients to cache";
	}

	/**
	 * Category names are keyed lowercased, which getOrCreateGroceryCat relies on for
	 * case-insensitive lookup; list entries are replaced through equals.
	 */
	private static void cacheGroceryCat(Category cat) {
		if (cat.getDeleted() == 0) {
			groceryCats.remove(cat);
			groceryCats.add(cat);

			groceryCatsByName.put(cat.getName().toLowerCase(), cat);
			groceryCatsById.put(cat.getId(), cat);
		} else {
			groceryCats.remove(cat);
			groceryCatsByName.remove(cat.getName().toLowerCase());
			groceryCatsById.remove(cat.getId());
		}
	}

	/**
	 * Owns the schema: onCreate builds every current table, index and default row for a new file,
	 * and onUpgrade steps an existing file from its stored version up to databaseVersion.
	 */
	@SuppressWarnings("unused")
	private static class DatabaseHelper extends SQLiteOpenHelper {

		public static String databaseName = "foodplanner.db";
		public static int databaseVersion = 72;

		private Context context;

		/**
		 * Under SQLite's type affinity rules a column declared STRING gets NUMERIC affinity, so
		 * text that looks like a number, such as "12", is stored as a number. The UNIQUE name
		 * means a replace with an existing name and a different id deletes the older row.
		 */
		private static String createIngredientTable =
				"CREATE TABLE IF NOT EXISTS INGREDIENT" +
						"\t\t(id INTEGER PRIMARY KEY, dirty INTEGER, deleted INTEGER, name STRING UNIQUE, updated INTEGER, " +
						"sharedid INTEGER)";

		/**
		 * The UNIQUE title means replacing a recipe row whose title already belongs to another id
		 * deletes that other row, because replace resolves unique conflicts by removing the
		 * conflicting row.
		 */
		private static String createRecipeTable =
				"CREATE TABLE IF NOT EXISTS RECIPE   " +
						"\t\t\t(id INTEGER PRIMARY KEY, dirty INTEGER, updated INTEGER, deleted INTEGER, title STRING UNIQUE, description STRING, " +
						"imageuri STRING, yield FLOAT, yieldunit STRING, ingredients STRING, " +
						"instructions STRING, lastused INTEGER, freqused FLOAT, tags STRING, rating FLOAT, " +
						"source STRING, nutrition STRING, notes STRING, copyright STRING, protection INTEGER, " +
						"bookid INTEGER, imageurl STRING, " +
						"mylist INTEGER, tempcore INTEGER, tempoven INTEGER, timeprepare INTEGER, timecooking INTEGER, " +
						"timetotal INTEGER, " +
						"oventype STRING, ovenextra STRING, timers STRING, videourl STRING, sharedid INTEGER)";

		/**
		 * History copies: histid is the key and id is not unique, so one recipe can have many
		 * rows, one per queued save.
		 */
		private static String createRecipeHistTable =
				"CREATE TABLE IF NOT EXISTS RECIPEHIST " +
						"\t\t(histid INTEGER PRIMARY KEY, " +
						"updated INTEGER, id INTEGER, dirty INTEGER, deleted INTEGER, title STRING, " +
						"description STRING, " +
						"imageuri STRING, yield FLOAT, yieldunit STRING, ingredients STRING, " +
						"instructions STRING, lastused INTEGER, freqused FLOAT, tags STRING, rating FLOAT, " +
						"source STRING, nutrition STRING, notes STRING, copyright STRING, protection INTEGER, " +
						"bookid INTEGER, imageurl STRING, " +
						"mylist INTEGER, tempcore INTEGER, tempoven INTEGER, timeprepare INTEGER, timecooking INTEGER, " +
						"timetotal INTEGER, " +
						"oventype STRING, ovenextra STRING, timers STRING, videourl STRING)";

		private static String createRecipeBookTable =
				"CREATE TABLE IF NOT EXISTS RECIPEBOOK" +
						"\t\t(id INTEGER PRIMARY KEY, dirty INTEGER, updated INTEGER, deleted INTEGER," +
						" title STRING UNIQUE, copyright STRING, protection INTEGER, imageurl STRING, " +
						"sku STRING, version INTEGER)";

		/**
		 * date is UNIQUE, which matches persistPlan using the date as the default id.
		 */
		private static String createPlanTable =
				"CREATE TABLE IF NOT EXISTS PLAN     " +
						"\t\t\t(id INTEGER PRIMARY KEY, dirty INTEGER, updated INTEGER, deleted INTEGER, date INTEGER UNIQUE, recipeids STRING, " +
						"comment STRING, ADDEDTOGROCERIES INTEGER)";

		/**
		 * Rebuilt by writePlanRow from a plan's recipeids: one row per entry, holding the plan
		 * date, optional meal type and recipe id. updateRecipeUsageStats reads it by recipeid, and
		 * both lookups have indexes below.
		 */
		private static String createPlanMealTable =
				"CREATE TABLE IF NOT EXISTS PLANMEAL " +
						"\t\t\t(id INTEGER PRIMARY KEY, dirty INTEGER, deleted INTEGER, date INTEGER, type STRING, recipeid INTEGER)";

		private static String createGroceryTable =
				"CREATE TABLE IF NOT EXISTS GROCERY  " +
						"\t\t\t(id INTEGER PRIMARY KEY, dirty INTEGER, updated INTEGER, deleted INTEGER, listid INTEGER, catid INTEGER, " +
						"listname STRING, category STRING, itemname STRING, amount STRING, amount_unit STRING, " +
						"checked INTEGER, sorting INTEGER, comment STRING, recipes STRING, prices STRING, " +
						"ingredientid INTEGER)";

		private static String createGroceryListTable =
				"CREATE TABLE IF NOT EXISTS GROCERYLIST" +
						"\t\t(id INTEGER PRIMARY KEY, dirty INTEGER, updated INTEGER, deleted INTEGER, listname STRING, sorting INTEGER)";

		private static String createGroceryListRelTable =
				"CREATE TABLE IF NOT EXISTS GROCERYLISTREL" +
						"\t(id INTEGER PRIMARY KEY, dirty INTEGER, updated INTEGER, deleted INTEGER, groceryid INTEGER, " +
						"grocerylistid INTEGER)";

		private static String createGroceryCatTable =
				"CREATE TABLE IF NOT EXISTS GROCERYCAT" +
						"\t\t(id INTEGER PRIMARY KEY, dirty INTEGER, updated INTEGER, deleted INTEGER, catname STRING, sorting INTEGER, " +
						"minimized INTEGER)";

		private static String createTagTable =
				"CREATE TABLE IF NOT EXISTS TAG      " +
						"\t\t\t(id INTEGER PRIMARY KEY, dirty INTEGER, deleted INTEGER, name STRING)";

		private static String createBarcodeTable =
				"CREATE TABLE IF NOT EXISTS BARCODE  " +
						"\t\t\t(id INTEGER PRIMARY KEY, dirty INTEGER, deleted INTEGER, code STRING, name STRING)";

		private static String createMealTypeTable =
				"CREATE TABLE IF NOT EXISTS MEALTYPE " +
						"\t\t\t(id INTEGER PRIMARY KEY, dirty INTEGER, updated INTEGER, deleted INTEGER, name STRING, tag STRING, maxcount INTEGER, " +
						"prime INTEGER, sorting INTEGER)";

		private static String createGroceryStoreTable =
				"CREATE TABLE IF NOT EXISTS GROCERYSTORE " +
						"\t\t(id INTEGER PRIMARY KEY, dirty INTEGER, deleted INTEGER, name STRING)";

		private static String createGroceryItemSortingTable =
				"CREATE TABLE IF NOT EXISTS GROCERYITEMSORTING " +
						"\t(id INTEGER PRIMARY KEY, dirty INTEGER, deleted INTEGER, store_id INTEGER, item_id INTEGER, sorting INTEGER)";

		private static String createGroceryCatSortingTable =
				"CREATE TABLE IF NOT EXISTS GROCERYCATSORTING   " +
						"(id INTEGER PRIMARY KEY, dirty INTEGER, deleted INTEGER, store_id INTEGER, category STRING, sorting INTEGER)";

		private static String createPantryCatTable =
				"CREATE TABLE IF NOT EXISTS PANTRYCAT  " +
						"(id INTEGER PRIMARY KEY, dirty INTEGER, deleted INTEGER, name STRING, sorting INTEGER)";

		private static String createPantryItemTable =
				"CREATE TABLE IF NOT EXISTS PANTRYITEM " +
						"\t\t(id INTEGER PRIMARY KEY, dirty INTEGER, updated INTEGER, deleted INTEGER, listid STRING, category INTEGER, " +
						"name STRING, quantity DOUBLE, sorting INTEGER, comment STRING, minquantity INTEGER, " +
						"amountupdated INTEGER, ingredientid INTEGER, measurement STRING DEFAULT '', avgprice STRING DEFAULT '', " +
						"upcdata STRING DEFAULT '', freezerdate INTEGER, expiredate INTEGER)";

		private static String createPantryListTable =
				"CREATE TABLE IF NOT EXISTS PANTRYLIST " +
						"\t\t(id INTEGER PRIMARY KEY, dirty INTEGER, updated INTEGER, deleted INTEGER, listname STRING, sorting INTEGER, minimized INTEGER)";

		private static String createImageTable =
				"CREATE TABLE IF NOT EXISTS IMAGE " +
						"(filename STRING UNIQUE, dirtylocal INTEGER, dirtyremote INTEGER, deleted INTEGER)";

		private static String createWeekDayTable =
				"CREATE TABLE IF NOT EXISTS WEEKDAY " +
						"\t\t\t(id INTEGER PRIMARY KEY, dirty INTEGER, deleted INTEGER, name STRING, tag STRING, planable INTEGER)";

		private static String createToDoTable =
				"CREATE TABLE IF NOT EXISTS TODO " +
						"\t\t\t\t(id INTEGER PRIMARY KEY, dirty INTEGER, deleted INTEGER, name STRING, done INTEGER)";

		private static String createMealPlanTable =
				"CREATE TABLE IF NOT EXISTS MEALPLAN" +
						"\t\t\t(id INTEGER PRIMARY KEY, dirty INTEGER, updated INTEGER, deleted INTEGER, name STRING, mealplan STRING, " +
						"sharedid INTEGER)";

		/**
		 * APPTIP has no dirty column, and writeAppTipRow writes none.
		 */
		private static String createAppTipTable =
				"CREATE TABLE IF NOT EXISTS APPTIP" +
						"\t\t\t(id INTEGER PRIMARY KEY, deleted INTEGER, updated INTEGER, tip STRING, text STRING, url STRING)";


		/**
		 * The key is the unit's text id, which loadUnits and cacheUnit key in lowercase.
		 */
		private static String createUnitTable =
				"CREATE TABLE IF NOT EXISTS UNIT  " +
						"\t\t\t(id STRING PRIMARY KEY, type STRING, system STRING, ratio STRING, nameSingle STRING, namePlural STRING, " +
						"enSpellings STRING, deSpellings STRING)";

		private static String createPlanMealDateIndex =
				"CREATE INDEX IF NOT EXISTS PLANMEAL_DATE_IDX " +
						"\t\tON PLANMEAL (DATE)";
		private static String createPlanMealRecipeIdIndex =
				"CREATE INDEX IF NOT EXISTS PLANMEAL_RECIPEID_IDX " +
						"\tON PLANMEAL (RECIPEID)";

		private static String createIngredientSpellingTable =
				"CREATE TABLE IF NOT EXISTS INGREDIENTSPELLING " +
						"(id INTEGER PRIMARY KEY, updated INTEGER, deleted INTEGER, spelling STRING, " +
						"ingredientid INTEGER)";

		private static String createRecipeIngredientTable =
				"CREATE TABLE IF NOT EXISTS RECIPEINGREDIENT " +
						"(id INTEGER PRIMARY KEY, updated INTEGER, deleted INTEGER, recipeid INTEGER, " +
						"sorting INTEGER, groupname STRING, amount REAL, unit STRING, ingredientid INTEGER, " +
						"sharedingredientid INTEGER, ingredient STRING, preparation STRING)";

		private static String createRecipeInstructionTable =
				"CREATE TABLE IF NOT EXISTS RECIPEINSTRUCTION " +
						"(id INTEGER PRIMARY KEY, updated INTEGER, deleted INTEGER, recipeid INTEGER, sorting INTEGER, " +
						"groupname STRING, instruction STRING)";

		private static String createPlannedMealTable =
				"CREATE TABLE IF NOT EXISTS PLANNEDMEAL " +
						"(id INTEGER PRIMARY KEY, updated INTEGER, deleted INTEGER, date INTEGER, sorting INTEGER, " +
						"mealname STRING, recipeid INTEGER)";

		private static String createIngredientSpellingIndex =
				"CREATE INDEX IF NOT EXISTS INGREDIENTSPELLING_SPELLING_IDX " +
						"ON INGREDIENTSPELLING (spelling)";

		private static String createRecipeIngredientRecipeIdIndex =
				"CREATE INDEX IF NOT EXISTS RECIPEINGREDIENT_RECIPEID_IDX ON RECIPEINGREDIENT (recipeid)";

		private static String createRecipeIngredientSortingIndex =
				"CREATE INDEX IF NOT EXISTS RECIPEINGREDIENT_SORTING_IDX ON RECIPEINGREDIENT (sorting)";

		private static String createRecipeInstructionRecipeIdIndex =
				"CREATE INDEX IF NOT EXISTS RECIPEINSTRUCTION_RECIPEID_IDX ON RECIPEINSTRUCTION (recipeid)";

		private static String createRecipeInstructionSortingIndex =
				"CREATE INDEX IF NOT EXISTS RECIPEINSTRUCTION_SORTING_IDX ON RECIPEINSTRUCTION (sorting)";

		private static String createPlannedMealDateIndex =
				"CREATE INDEX IF NOT EXISTS PLANNEDMEAL_DATE_IDX ON PLANNEDMEAL (date)";

		private static String createPlannedMealSortingIndex =
				"CREATE INDEX IF NOT EXISTS PLANNEDMEAL_SORTING_IDX ON PLANNEDMEAL (sorting)";

		public DatabaseHelper(Context context) {
			super(context, databaseName, null, databaseVersion);

			this.context = context;
		}

		/**
		 * Row ids are the array positions 0, 1, 2 and so on, which cacheWeekDay later uses as
		 * slots in weekDays. The rows are written with dirty 0.
		 */
		private void insertDefaultWeekDays(SQLiteDatabase db) {
			String[] weekdaynames = context.getResources().getStringArray(R.array.weekdays);
			for (int i = 0; i != weekdaynames.length; i++) {
				ContentValues values = new ContentValues();
				values.put("id", i);
				values.put("dirty", 0);
				values.put("deleted", 0);
				values.put("name", weekdaynames[i]);
				values.put("tag", "");
				values.put("planable", 1);

				db.replace("weekday", null, values);
			}
		}

		/**
		 * This default list gets id 1, the id that loadGroceryLists and loadGroceries expect. It
		 * is written with dirty 1.
		 */
		public void insertDefaultGroceryList(SQLiteDatabase db) {
			String m = context.getResources().getString(R.string.grocerieslist_default);
			ContentValues values = new ContentValues();

			// Default List
			values.put("id", 1);
			values.put("dirty", 1);
			values.put("deleted", 0);
			values.put("listname", m);
			db.replace("grocerylist", null, values);
		}

		/**
		 * Each meal type's id is its name's hashCode, so rerunning this replaces the same rows.
		 */
		public void insertDefaultMealTypes(SQLiteDatabase db) {
			String[] mealtypes = context.getResources().getStringArray(R.array.mealtypes);
			for (int i = 0; i != mealtypes.length; i++) {
				ContentValues values = new ContentValues();
				values.put("id", mealtypes[i].hashCode());
				values.put("dirty", 0);
				values.put("deleted", 0);
				values.put("name", mealtypes[i]);
				values.put("maxcount", 0);
				// Entries are spaced 100000 apart, so the third name gets 200000.
				values.put("sorting", i * 100000);
				values.put("prime", 0);

				db.replace("mealtype", null, values);
			}
		}

		/**
		 * Runs only for a new database file. The tables and indexes are created first, since the
		 * default rows written after them need the tables.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(createIngredientTable);
			db.execSQL(createRecipeTable);
			db.execSQL(createRecipeBookTable);
			db.execSQL(createRecipeHistTable);
			db.execSQL(createPlanTable);
			db.execSQL(createPlanMealTable);
			db.execSQL(createGroceryTable);

			db.execSQL(createUnitTable);

			db.execSQL(createTagTable);
			db.execSQL(createBarcodeTable);
			db.execSQL(createMealTypeTable);
			db.execSQL(createPantryCatTable);
			db.execSQL(createPantryItemTable);
			db.execSQL(createImageTable);
			db.execSQL(createGroceryStoreTable);
			db.execSQL(createGroceryItemSortingTable);
			db.execSQL(createGroceryCatSortingTable);
			db.execSQL(createWeekDayTable);
			db.execSQL(createToDoTable);
			db.execSQL(createMealPlanTable);
			db.execSQL(createGroceryListTable);
			db.execSQL(createGroceryListRelTable);
			db.execSQL(createPantryListTable);
			db.execSQL(createGroceryCatTable);
			db.execSQL(createAppTipTable);
			db.execSQL(createPlanMealDateIndex);
			db.execSQL(createPlanMealRecipeIdIndex);

			db.execSQL(createIngredientSpellingTable);
			db.execSQL(createRecipeIngredientTable);
			db.execSQL(createRecipeInstructionTable);
			db.execSQL(createPlannedMealTable);

			db.execSQL(createIngredientSpellingIndex);
			db.execSQL(createRecipeIngredientRecipeIdIndex);
			db.execSQL(createRecipeIngredientSortingIndex);
			db.execSQL(createRecipeInstructionRecipeIdIndex);
			db.execSQL(createRecipeInstructionSortingIndex);
			db.execSQL(createPlannedMealDateIndex);
			db.execSQL(createPlannedMealSortingIndex);

			// Default List
			insertDefaultGroceryList(db);
			insertDefaultMealTypes(db);
			insertDefaultWeekDays(db);

			// A new database starts with sync_last at 0 and asks for the one-time example data
			// import; commit writes the preferences synchronously.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor ed = prefs.edit();
			ed.putLong("sync_last", 0);
			ed.putBoolean("onetime_exampledata_should_import", true);
			ed.commit();
		}

		/**
		 * Runs one statement and logs an SQLException instead of throwing it, so the next
		 * statement in the caller still runs.
		 */
		private void execAlter(SQLiteDatabase db, String sql) {
			try {
				db.execSQL(sql);
			} catch (SQLException e) {
				Log.e("Morven", "EXC", e);
			}
		}

		/**
		 * Each block runs when the stored version is below its step and the target has reached it,
		 * in ascending order, so an upgrade from 30 runs every block from 31 upward. Blocks that
		 * catch exceptions tolerate a column or table that already exists; an uncaught
		 * SQLException leaves this method, and SQLiteOpenHelper then rolls back the upgrade's
		 * transaction and keeps the old version.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			String m = "Upgrading database from " + oldVersion + " to " + newVersion;

			if (oldVersion <= 1 && newVersion >= 2)
				db.execSQL("ALTER TABLE recipe ADD COLUMN lastused INTEGER");
			if (oldVersion <= 2 && newVersion >= 3)
				db.execSQL("ALTER TABLE recipe ADD COLUMN freqused INTEGER");

			if (oldVersion <= 3 && newVersion >= 4)
				db.execSQL(createImageTable);

			// Steps 5 and 6 drop IMAGE and recreate it empty, so image rows stored before are
			// lost.
			if (oldVersion <= 4 && newVersion >= 5) {
				db.execSQL("DROP TABLE IMAGE");
				db.execSQL(createImageTable);
			}

			if (oldVersion <= 5 && newVersion >= 6) {
				db.execSQL("DROP TABLE IMAGE");
				db.execSQL(createImageTable);
			}

			if (oldVersion < 7 && newVersion >= 7)
				db.execSQL(createGroceryTable);

			if (oldVersion < 8 && newVersion >= 8)
				db.execSQL(createTagTable);

			if (oldVersion < 9 && newVersion >= 9)
				db.execSQL("ALTER TABLE recipe ADD COLUMN tags STRING");

			if (oldVersion < 10 && newVersion >= 10)
				db.execSQL(createBarcodeTable);

			if (oldVersion < 11 && newVersion >= 11)
				db.execSQL(createMealTypeTable);

			// insertDefaultMealTypes uses replace, so rows with the same hash ids are overwritten
			// with defaults.
			if (oldVersion < 12 && newVersion >= 12)
				insertDefaultMealTypes(db);

			if (oldVersion < 13 && newVersion >= 13) {
				// The catch lets the step continue when the column is already there.
				try {
					db.execSQL("ALTER TABLE GROCERY ADD COLUMN category STRING");
				} catch (SQLException e) {

				}

				db.execSQL(createGroceryStoreTable);
				db.execSQL(createGroceryItemSortingTable);
				db.execSQL(createGroceryCatSortingTable);
			}

			if (oldVersion < 14 && newVersion >= 14) {
				db.execSQL(createPantryCatTable);
				db.execSQL(createPantryItemTable);
			}

			if (oldVersion < 15 && newVersion >= 15) {
				try {
					db.execSQL("ALTER TABLE MEALTYPE ADD COLUMN tag STRING");
				} catch (SQLException e) {

				}

				db.execSQL(createWeekDayTable);
				insertDefaultWeekDays(db);
			}

			// Dropping GROCERYLIST discards all stored lists; the default list is written again by
			// the step 38 block or by loadGroceryLists.
			if (oldVersion < 17 && newVersion >= 17) {
				try {
					db.execSQL("DROP TABLE GROCERYLIST");
				} catch (SQLException e) {
					e.printStackTrace();
				}

				db.execSQL(createGroceryListTable);
				try {
					db.execSQL("ALTER TABLE GROCERY ADD COLUMN listid INTEGER");
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			if (oldVersion < 18 && newVersion >= 18) {
				try {
					db.execSQL("DROP TABLE PANTRYLIST");
				} catch (SQLException e) {
					e.printStackTrace();
				}

				db.execSQL(createPantryListTable);
				try {
					db.execSQL("ALTER TABLE PANTRYITEM ADD COLUMN listid INTEGER");
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			if (oldVersion < 19 && newVersion >= 19)
				try {
					db.execSQL("ALTER TABLE MEALTYPE ADD COLUMN prime INTEGER");
				} catch (SQLException e) {
					e.printStackTrace();
				}

			if (oldVersion < 20 && newVersion >= 20)
				try {
					db.execSQL("ALTER TABLE PANTRYITEM ADD COLUMN comment STRING");
				} catch (SQLException e) {
					e.printStackTrace();
				}

			// This step has no catch, so an existing catid column would abort the upgrade.
			if (oldVersion < 21 && newVersion >= 21) {
				db.execSQL(createGroceryCatTable);
				db.execSQL("ALTER TABLE GROCERY ADD COLUMN catid INTEGER");
			}

			if (oldVersion < 22 && newVersion >= 22)
				db.execSQL(createIngredientTable);

			if (oldVersion < 24 && newVersion >= 24) {
				db.execSQL("ALTER TABLE recipe ADD COLUMN yield INTEGER");
				db.execSQL("ALTER TABLE recipe ADD COLUMN yieldunit STRING");
			}

			if (oldVersion < 25 && newVersion >= 25)
				db.execSQL("ALTER TABLE recipe ADD COLUMN rating FLOAT");

			if (oldVersion < 26 && newVersion >= 26)
				db.execSQL("ALTER TABLE recipe ADD COLUMN source STRING");

			if (oldVersion < 27 && newVersion >= 27)
				try {
					db.execSQL("ALTER TABLE PANTRYITEM ADD COLUMN minquantity INTEGER");
				} catch (Exception e) {
				}

			if (oldVersion < 28 && newVersion >= 28)
				try {
					db.execSQL("ALTER TABLE PANTRYITEM ADD COLUMN amountupdated INTEGER");
				} catch (Exception e) {
				}

			if (oldVersion < 30 && newVersion >= 30)
				try {
					db.execSQL("ALTER TABLE GROCERY ADD COLUMN comment STRING");
				} catch (Exception e) {
				}

			if (oldVersion < 31 && newVersion >= 31)
				try {
					db.execSQL("ALTER TABLE GROCERY ADD COLUMN recipes STRING");
				} catch (Exception e) {
				}

			if (oldVersion < 32 && newVersion >= 32)
				try {
					db.execSQL(createRecipeHistTable);
				} catch (Exception e) {
				}

			if (oldVersion < 33 && newVersion >= 33)
				try {
					db.execSQL(createPlanMealTable);
				} catch (Exception e) {
				}
			if (oldVersion < 34 && newVersion >= 34)
				try {
					db.execSQL(createPlanMealDateIndex);
					db.execSQL(createPlanMealRecipeIdIndex);
				} catch (Exception e) {
				}

			if (oldVersion < 36 && newVersion >= 36)
				try {
					db.execSQL("ALTER TABLE RECIPE ADD COLUMN nutrition STRING");
				} catch (Exception e) {
					e.printStackTrace();
				}

			if (oldVersion < 37 && newVersion >= 37)
				try {
					db.execSQL("ALTER TABLE RECIPEHIST ADD COLUMN nutrition STRING");
				} catch (Exception e) {
					e.printStackTrace();
				}

			// Step 38 adds the relation table and re-inserts the default list with id 1.
			if (oldVersion < 38 && newVersion >= 38)
				try {
					db.execSQL(createGroceryListRelTable);
					insertDefaultGroceryList(db);
				} catch (Exception e) {
					e.printStackTrace();
				}

			if (oldVersion < 40 && newVersion >= 40)
				try {
					db.execSQL("ALTER TABLE PLAN ADD COLUMN ADDEDTOGROCERIES INTEGER");
				} catch (Exception e) {
					e.printStackTrace();
				}

			if (oldVersion < 46 && newVersion >= 46) {
				try {
					db.execSQL("ALTER TABLE RECIPE ADD COLUMN NOTES STRING");
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE RECIPEHIST ADD COLUMN NOTES STRING");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (oldVersion < 47 && newVersion >= 47)
				try {
					db.execSQL("ALTER TABLE GROCERY ADD COLUMN prices STRING");
				} catch (Exception e) {
					e.printStackTrace();
				}

			if (oldVersion < 48 && newVersion >= 48)
				try {
					db.execSQL(createToDoTable);
				} catch (Exception e) {
					e.printStackTrace();
				}

			if (oldVersion < 49 && newVersion >= 49)
				try {
					db.execSQL(createMealPlanTable);
				} catch (Exception e) {
					e.printStackTrace();
				}

			if (oldVersion < 51 && newVersion >= 51)
				try {
					db.execSQL("ALTER TABLE RECIPE ADD COLUMN copyright STRING");
					db.execSQL("ALTER TABLE RECIPE ADD COLUMN protection INTEGER");
					db.execSQL("ALTER TABLE RECIPE ADD COLUMN bookid INTEGER");
				} catch (SQLException e) {
					e.printStackTrace();
				}

			if (oldVersion < 52 && newVersion >= 52)
				try {
					db.execSQL(createRecipeBookTable);
				} catch (SQLException e) {
					e.printStackTrace();
				}

			if (oldVersion < 53 && newVersion >= 53)
				try {
					db.execSQL("ALTER TABLE RECIPEHIST ADD COLUMN copyright STRING");
					db.execSQL("ALTER TABLE RECIPEHIST ADD COLUMN protection INTEGER");
					db.execSQL("ALTER TABLE RECIPEHIST ADD COLUMN bookid INTEGER");
				} catch (Exception e) {
				}

			if (oldVersion < 54 && newVersion >= 54) {
				try {
					db.execSQL("ALTER TABLE RECIPE ADD COLUMN imageurl STRING");
				} catch (Exception e) {
				}
				try {
					db.execSQL("ALTER TABLE RECIPEHIST ADD COLUMN imageurl STRING");
				} catch (Exception e) {
				}
				try {
					db.execSQL("ALTER TABLE RECIPEBOOK ADD COLUMN imageurl STRING");
				} catch (Exception e) {
				}
			}

			if (oldVersion < 55 && newVersion >= 55) {
				try {
					db.execSQL("ALTER TABLE RECIPE ADD COLUMN mylist INTEGER");
				} catch (Exception e) {
				}
				try {
					db.execSQL("ALTER TABLE RECIPEHIST ADD COLUMN mylist INTEGER");
				} catch (Exception e) {
				}
			}

			if (oldVersion < 56 && newVersion >= 56) {
				try {
					db.execSQL(createAppTipTable);
				} catch (Exception e) {
				}
			}

			if (oldVersion < 58 && newVersion >= 58) {
				try {
					db.execSQL("ALTER TABLE RECIPEBOOK ADD COLUMN sku STRING");
				} catch (Exception e) {
				}
			}

			if (oldVersion < 59 && newVersion >= 59) {
				try {
					db.execSQL("ALTER TABLE RECIPEBOOK ADD COLUMN version INTEGER");
				} catch (Exception e) {
				}
			}

			if (oldVersion < 60 && newVersion >= 60) {
				try {
					db.execSQL("ALTER TABLE RECIPE ADD COLUMN tempcore INTEGER");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE RECIPE ADD COLUMN tempoven INTEGER");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE RECIPE ADD COLUMN timeprepare INTEGER");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE RECIPE ADD COLUMN timecooking INTEGER");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE RECIPE ADD COLUMN timetotal INTEGER");
				} catch (SQLException e) {
					e.printStackTrace();
				}

				try {
					db.execSQL("ALTER TABLE RECIPEHIST ADD COLUMN tempcore INTEGER");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE RECIPEHIST ADD COLUMN tempoven INTEGER");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE RECIPEHIST ADD COLUMN timeprepare INTEGER");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE RECIPEHIST ADD COLUMN timecooking INTEGER");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE RECIPEHIST ADD COLUMN timetotal INTEGER");
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			if (oldVersion < 62 && newVersion >= 62) {
				try {
					db.execSQL("ALTER TABLE RECIPE ADD COLUMN oventype STRING");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE RECIPE ADD COLUMN ovenextra STRING");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE RECIPEHIST ADD COLUMN oventype STRING");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE RECIPEHIST ADD COLUMN ovenextra STRING");
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			if (oldVersion < 63 && newVersion >= 63) {
				try {
					db.execSQL("ALTER TABLE RECIPE ADD COLUMN timers STRING");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE RECIPEHIST ADD COLUMN timers STRING");
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			if (oldVersion < 65 && newVersion >= 65) {
				try {
					db.execSQL("ALTER TABLE RECIPE ADD COLUMN videourl STRING");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE RECIPEHIST ADD COLUMN videourl STRING");
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			if (oldVersion < 66 && newVersion >= 66) {
				try {
					db.execSQL("ALTER TABLE GROCERYCAT ADD COLUMN minimized INTEGER");
				} catch (SQLException e) {
					e.printStackTrace();
				}

				try {
					db.execSQL("ALTER TABLE PANTRYLIST ADD COLUMN minimized INTEGER");
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}

			if (oldVersion < 67 && newVersion >= 67) {
				try {
					db.execSQL("ALTER TABLE INGREDIENT ADD COLUMN updated INTEGER");
					db.execSQL("ALTER TABLE INGREDIENT ADD COLUMN sharedid INTEGER");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE GROCERY ADD COLUMN ingredientid INTEGER");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE PANTRYITEM ADD COLUMN ingredientid INTEGER");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE RECIPE ADD COLUMN sharedid INTEGER");
				} catch (SQLException e) {
					e.printStackTrace();
				}
				try {
					db.execSQL("ALTER TABLE MEALPLAN ADD COLUMN sharedid INTEGER");
				} catch (SQLException e) {
					e.printStackTrace();
				}

				db.execSQL(createIngredientSpellingTable);
				db.execSQL(createRecipeIngredientTable);
				db.execSQL(createRecipeInstructionTable);
				db.execSQL(createPlannedMealTable);

				db.execSQL(createIngredientSpellingIndex);
				db.execSQL(createRecipeIngredientRecipeIdIndex);
				db.execSQL(createRecipeIngredientSortingIndex);
				db.execSQL(createRecipeInstructionRecipeIdIndex);
				db.execSQL(createRecipeInstructionSortingIndex);
				db.execSQL(createPlannedMealDateIndex);
				db.execSQL(createPlannedMealSortingIndex);
			}

			// Resets apptip_since to 0 and recreates APPTIP empty.
			if (oldVersion < 68 && newVersion >= 68) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putLong("apptip_since", 0);
				ed.commit();

				try {
					db.execSQL("DROP TABLE APPTIP");
					db.execSQL(createAppTipTable);
				} catch (SQLException e) {
					Log.e("Foodplanner", "Error Modifying AppTip", e);
				}

			}

			// Step 69 rebuilds pantryitem by renaming it, creating the current table and copying
			// the listed columns; the columns not listed get their defaults, and pantryitemtmp is
			// left behind. The else branch runs only when step 69 did not, that is when the stored
			// version was 69, and drops any leftover pantryitemtmp before doing the same rebuild.
			if (oldVersion < 69 && newVersion >= 69) {
				db.execSQL(createUnitTable);
				db.execSQL("ALTER TABLE grocery ADD COLUMN amount_unit STRING");
				db.execSQL("ALTER TABLE pantryitem RENAME TO pantryitemtmp;");
				db.execSQL(createPantryItemTable);
				db.execSQL("INSERT INTO pantryitem (id, dirty, deleted, listid, category, " +
						"name, quantity, sorting, comment, minquantity, amountupdated, ingredientid) " +
						"SELECT " +
						"id, dirty, deleted, listid, category, name, quantity, sorting, comment, " +
						"minquantity, amountupdated, ingredientid " +
						"FROM pantryitemtmp;");
			} else if (oldVersion < 70 && newVersion >= 70){
				db.execSQL("DROP TABLE IF EXISTS pantryitemtmp;");
				db.execSQL("ALTER TABLE pantryitem RENAME TO pantryitemtmp;");
				db.execSQL(createPantryItemTable);
				db.execSQL("INSERT INTO pantryitem (id, dirty, deleted, listid, category, " +
						"name, quantity, sorting, comment, minquantity, amountupdated, ingredientid) " +
						"SELECT " +
						"id, dirty, deleted, listid, category, name, quantity, sorting, comment, " +
						"minquantity, amountupdated, ingredientid " +
						"FROM pantryitemtmp;");
			}

			// Runs for any stored version up to 71. All four ALTERs share one try, so the first
			// failure skips the rest; after a step 69 or 70 rebuild the table already has these
			// columns from createPantryItemTable, so the first ALTER fails and is logged.
			if (oldVersion <= 71 && newVersion >= 71){
				Log.e("MORVEN", "UPGRADING");
				try
				{
					db.execSQL("ALTER TABLE PANTRYITEM ADD COLUMN upcdata STRING");
					db.execSQL("ALTER TABLE PANTRYITEM ADD COLUMN avgprice STRING");
					db.execSQL("ALTER TABLE PANTRYITEM ADD COLUMN expiredate INTEGER");
					db.execSQL("ALTER TABLE PANTRYITEM ADD COLUMN freezerdate INTEGER");
				}
				catch(SQLException e)
				{
					Log.e("Morven", "EXC", e);
				}
			}

			// There is no oldVersion bound: this block runs on every upgrade that reaches 72.
			// Each ALTER runs on its own, so one that fails because its column exists does not
			// skip the ALTERs after it.
			if (newVersion >= 72) {
				Log.e("MORVEN", "UPGRADING to 72");
				try
				{
					execAlter(db, "ALTER TABLE PANTRYITEM ADD COLUMN upcdata STRING");
					execAlter(db, "ALTER TABLE PANTRYITEM ADD COLUMN avgprice STRING");
					execAlter(db, "ALTER TABLE PANTRYITEM ADD COLUMN expiredate INTEGER");
					execAlter(db, "ALTER TABLE PANTRYITEM ADD COLUMN freezerdate INTEGER");
				}
				catch(SQLException e)
				{
					Log.e("Morven", "EXC", e);
				}
				// A failure, for example if PANTRYITEM already has "updated" from
				// createPantryItemTable, does not keep the remaining tables in this list from
				// getting their column.
				try
				{
					execAlter(db, "ALTER TABLE PANTRYITEM ADD COLUMN updated INTEGER");
					execAlter(db, "ALTER TABLE PANTRYLIST ADD COLUMN updated INTEGER");
					execAlter(db, "ALTER TABLE RECIPE ADD COLUMN updated INTEGER");
					execAlter(db, "ALTER TABLE RECIPEBOOK ADD COLUMN updated INTEGER");
					execAlter(db, "ALTER TABLE PLAN ADD COLUMN updated INTEGER");
					execAlter(db, "ALTER TABLE GROCERY ADD COLUMN updated INTEGER");
					execAlter(db, "ALTER TABLE GROCERYLIST ADD COLUMN updated INTEGER");
					execAlter(db, "ALTER TABLE MEALPLAN ADD COLUMN updated INTEGER");
					execAlter(db, "ALTER TABLE TODO ADD COLUMN updated INTEGER");
					execAlter(db, "ALTER TABLE MEALTYPE ADD COLUMN updated INTEGER");
					execAlter(db, "ALTER TABLE GROCERYCAT ADD COLUMN updated INTEGER");
					execAlter(db, "ALTER TABLE GROCERYLISTREL ADD COLUMN updated INTEGER");
					execAlter(db, "ALTER TABLE BARCODE ADD COLUMN updated INTEGER");
				}
				catch(SQLException e)
				{
					Log.e("Morven", "Error Updating DB", e);
				}
			}
		}
	}

	/**
	 * Meal plans are matched by equals in the list and keyed by name and id; an undeleted plan is
	 * added to the list only when no equal one is there, while the maps always take the new
	 * object.
	 */
	private static void cacheMealPlan(MealPlan o) {
		if (o.getDeleted() == 1) {
			mealPlans.remove(o);
			mealPlansByName.remove(o.getName());
			mealPlansById.remove(o.getId());
		} else {
			if (!mealPlans.contains(o))
				mealPlans.add(o);
			mealPlansByName.put(o.getName(), o);
			mealPlansById.put(o.getId(), o);
		}
	}

	/**
	 * Returns the cache list itself, loading it first when needed.
	 */
	public static ArrayList<GroceryItem> getGroceries() {
		loadGroceries();

		return groceries;
	}

	public static ArrayList<ShoppingListItem> getPantryItems() {
		loadPantryItems();

		return pantryItems;
	}

	/**
	 * Sorts the cached list in place by its sorting value on every call, so every holder of the
	 * list sees the new order.
	 */
	public static ArrayList<Store> getMealTypes() {
		loadMealTypes();

		String m = "Meal types: " + mealTypes;

		Collections.sort(mealTypes, new Comparator<Store>() {

			@Override
			public int compare(Store lhs, Store rhs) {

				return Double.compare(lhs.getSorting(), rhs.getSorting());

			}
		});

		return mealTypes;
	}

	/**
	 * Builds a new list from the sorted meal types on each call.
	 */
	public static ArrayList<String> getMealTypeNames() {
		loadMealTypes();

		ArrayList<String> changePackageNames=new ArrayList<>();
		for (Store mealType :
				getMealTypes()) {
			changePackageNames.add(mealType.getName());
		}

		return changePackageNames;
	}

	public static Store getMealTypeByName(String name) {
		loadMealTypes();

		return mealTypesByName.get(name);
	}

	/**
	 * Looks up by lowercased name, so "Salt" finds "salt". A miss creates, queues and caches a new
	 * ingredient under the given spelling.
	 */
	public static SharedList getOrCreateIngredient(String ingredientName) {
		loadIngredients();
		SharedList res = ingredientsByName.get(ingredientName.toLowerCase());
		if (res == null) {
			res = new SharedList();
			res.setName(ingredientName);
			saveIngredient(res);
			cacheIngredient(res);
		}
		return res;
	}

	public static TipRecord saveAppTip(TipRecord appTip) {
		persistAppTip(appTip, false);
		return appTip;
	}

	public static TipRecord persistAppTip(TipRecord appTip, boolean immediate) {
		String m = "Saving AppTip: " + appTip.getTip();
		loadAppTips();

		writeAppTipRow(appTip, immediate);
		cacheAppTip(appTip);
		return appTip;
	}

	/**
	 * Recomputes a recipe's usage from its planmeal rows in date order and sets it on the cached
	 * Recipe only; nothing is written here, and an unknown id returns without change. lastUsed is
	 * the date key of the latest row, or -1 when there is none. freqUsed starts as the first gap
	 * in days and each later gap moves it halfway: rows on days 0, 7 and 9 give gaps 7 and 2, so
	 * freqUsed goes 7, then 7 + 1 - 3.5 = 4.5. One row or none leaves it at 0.
	 */
	public static void updateRecipeUsageStats(long recipeId) {
		Recipe r = getRecipeById(recipeId);

		if (r == null)
			return;

		int lastUsed = -1;
		double freqUsed = 0.0;

		Date d1 = null;

		// No deleted filter: writePlanRow removes planmeal rows outright rather than flagging
		// them.
		Cursor cur = getDatabase().query("planmeal", new String[] { "date" }, "recipeid = ?",
				new String[] { String.valueOf(recipeId) }, null, null, "date");
		while (cur.moveToNext()) {
			Date d2 = FoodPlannerUtils.dateFromIntKey(cur.getInt(0));
			if (d1 != null) {
				// Milliseconds are divided by 86,400,000 and truncated to whole days.
				int daysBetween = (int) ((d2.getTime() - d1.getTime()) / (24 * 60 * 60 * 1000));
				if (freqUsed == 0)
					freqUsed = daysBetween;
				freqUsed += daysBetween * 0.5 - freqUsed * 0.5;
			}
			lastUsed = cur.getInt(0);
			d1 = d2;
		}

		cur.close();

		r.setLastUsed(lastUsed);
		r.setFreqUsed(freqUsed);
	}

	public static Recipe getRecipeByTitle(String string) {
		loadRecipes();
		return recipesByTitle.get(normalizeKey(string));
	}

	public static GroceryItem getGroceryById(long id) {
		loadGroceries();
		return groceriesById.get(id);
	}

	/**
	 * A sorting of 0 means unset: the new value is the table's current max plus 10 to 19, so a max
	 * of 250 gives 260 to 269, above every existing row. An id of 0 gets a random id.
	 */
	private static ShoppingListItem writePantryItemRow(ShoppingListItem pantryItem, boolean immediate, int dirty) {
		ContentValues values = new ContentValues();

		if (pantryItem.getSorting() == 0) {
			Cursor cur = getDatabase().rawQuery("select max(sorting) from pantryitem", null);
			if (cur.moveToNext())
				pantryItem.setSorting(cur.getInt(0) + new Random().nextInt(10) + 10);
			else
				pantryItem.setSorting(new Random().nextInt(100) + 100);
			cur.close();
		}

		if (pantryItem.getId() == 0)
			pantryItem.setId(generateId());

		values.put("id", pantryItem.getId());
		values.put("deleted", pantryItem.getDeleted());
		values.put("dirty", dirty);
		values.put("listid", pantryItem.getListId());
		values.put("name", pantryItem.getName());
		values.put("category", pantryItem.getCategory());
		values.put("quantity", pantryItem.getQuantity());
		values.put("sorting", pantryItem.getSorting());
		values.put("comment", pantryItem.getComment());
		values.put("minquantity", pantryItem.getMinQuantity());
		values.put("amountupdated", pantryItem.getAmountUpdated());
		values.put("measurement", pantryItem.getMeasurement());
		values.put("upcdata", pantryItem.getUpcData());
		values.put("avgprice", pantryItem.getAvgPrice());
		values.put("freezerdate", pantryItem.getFreezerDate());
		values.put("expiredate", pantryItem.getExpireDate());
		// The updated column is taken from the amount's update time.
		values.put("updated", pantryItem.getAmountUpdated());

		String m = "Saving PantryItem In _Save one: " + values;
		// SQLite table names ignore case, so "Pantryitem" is the pantryitem table.
		enqueueWrite("Pantryitem", values, immediate);

		return pantryItem;
	}

	private static GroceryListRel writeGroceryListRelRow(GroceryListRel plan, boolean immediate, int dirty) {
		if (plan.getId() == 0)
			plan.setId(generateId());

		ContentValues values = new ContentValues();

		values.put("id", plan.getId());
		values.put("updated", plan.getUpdated());
		values.put("deleted", plan.getDeleted());
		values.put("dirty", dirty);

		values.put("groceryid", plan.getGroceryId());
		values.put("grocerylistid", plan.getGroceryListId());

		enqueueWrite("grocerylistrel", values, immediate);
		return plan;
	}

	private static GroceryList writeGroceryListRow(GroceryList groceryList, boolean immediate, int dirty) {
		if (groceryList.getId() == 0)
			groceryList.setId(generateId());

		ContentValues values = new ContentValues();

		values.put("id", groceryList.getId());
		values.put("deleted", groceryList.getDeleted());
		values.put("updated", groceryList.getUpdated());
		values.put("dirty", dirty);

		values.put("listname", groceryList.getName());

		enqueueWrite("grocerylist", values, immediate);
		return groceryList;
	}

	private static Category writeGroceryCatRow(Category groceryCat, boolean immediate, int dirty) {
		if (groceryCat.getId() == 0)
			groceryCat.setId(generateId());

		ContentValues values = new ContentValues();

		values.put("id", groceryCat.getId());
		values.put("deleted", groceryCat.getDeleted());
		values.put("dirty", dirty);

		values.put("catname", groceryCat.getName());
		values.put("sorting", groceryCat.getSorting());
		values.put("updated", groceryCat.getUpdated());
		values.put("minimized", groceryCat.getMinimized());

		enqueueWrite("grocerycat", values, immediate);
		return groceryCat;
	}

	/**
	 * Sorting is assigned as for pantry items. An id is generated only for a new list with a name
	 * other than "All Groups" (trimmed, any case); such a list, or one with a null name, keeps id
	 * 0 and is written under row id 0.
	 */
	private static ShoppingList writePantryListRow(ShoppingList pantryList, boolean immediate, int dirty) {
		ContentValues values = new ContentValues();

		if (pantryList.getSorting() == 0) {
			Cursor cur = getDatabase().rawQuery("select max(sorting) from pantrylist", null);
			if (cur.moveToNext())
				pantryList.setSorting(cur.getInt(0) + new Random().nextInt(10) + 10);
			else
				pantryList.setSorting(new Random().nextInt(100) + 100);
			cur.close();
		}

		if (pantryList.getId() == 0 && pantryList.getName() != null
				&& !pantryList.getName().trim().equalsIgnoreCase("All Groups"))
			pantryList.setId(generateId());

		values.put("id", pantryList.getId());
		values.put("deleted", pantryList.getDeleted());
		values.put("dirty", dirty);
		values.put("listname", pantryList.getName());
		values.put("sorting", pantryList.getSorting());
		values.put("updated", pantryList.getUpdated());
		values.put("minimized", pantryList.getMinimized());

		enqueueWrite("pantrylist", values, immediate);
		return pantryList;
	}

	private static MealPlan writeMealPlanRow(MealPlan plan, boolean immediate, int dirty) {
		ContentValues values = new ContentValues();

		if (plan.getId() == 0)
			plan.setId(generateId());

		values.put("id", plan.getId());
		values.put("deleted", plan.getDeleted());
		values.put("updated", plan.getUpdated());
		values.put("dirty", dirty);

		values.put("name", plan.getName());
		values.put("mealplan", plan.getMealplan());

		enqueueWrite("mealplan", values, immediate);
		return plan;
	}

	/**
	 * No id is generated here: meal type ids come from the caller, as the defaults use their
	 * name's hashCode. A sorting of 0 becomes the table's max plus 100 to 199, above every
	 * existing type.
	 */
	private static Store writeMealTypeRow(Store mealType, boolean immediate, int dirty) {
		ContentValues values = new ContentValues();

		if (mealType.getSorting() == 0) {
			Cursor cur = getDatabase().rawQuery("select max(sorting) from MEALTYPE", null);
			if (cur.moveToNext())
				mealType.setSorting(cur.getInt(0) + new Random().nextInt(100) + 100);
			else
				mealType.setSorting(new Random().nextInt(100) + 100);
			cur.close();
		}

		values.put("id", mealType.getId());
		values.put("deleted", mealType.getDeleted());
		values.put("dirty", dirty);
		values.put("updated", mealType.getUpdated());

		values.put("name", mealType.getName());
		values.put("tag", mealType.getTag());
		values.put("maxcount", mealType.getMaxCount());
		values.put("prime", mealType.isPrime() ? 1 : 0);
		values.put("sorting", mealType.getSorting());

		enqueueWrite("mealtype", values, immediate);
		return mealType;
	}

	/**
	 * The id must already be set; persistRecipe assigns one when it is 0.
	 */
	private static void writeRecipeRow(Recipe recipe, boolean immediate, int dirty) {
		ContentValues values = new ContentValues();

		values.put("id", recipe.getId());
		values.put("deleted", recipe.getDeleted());
		values.put("dirty", dirty);

		values.put("title", recipe.getTitle());
		values.put("updated", recipe.getUpdated());
		values.put("yield", recipe.getYield());
		values.put("yieldunit", recipe.getYieldUnit());
		values.put("ingredients", recipe.getIngredients());
		values.put("instructions", recipe.getInstructions());
		values.put("lastused", recipe.getLastUsed());
		values.put("freqused", recipe.getFreqUsed());
		values.put("tags", recipe.getTags());
		values.put("rating", recipe.getRating());
		values.put("source", recipe.getSource());
		values.put("nutrition", recipe.getNutrition());
		values.put("notes", recipe.getNotes());
		values.put("bookid", recipe.getBookId());
		values.put("copyright", recipe.getCopyright());
		values.put("protection", recipe.getProtection());
		values.put("imageurl", recipe.getImageUrl());
		values.put("mylist", recipe.isMyList() ? 1 : 0);
		values.put("tempcore", recipe.getTempCore());
		values.put("tempoven", recipe.getTempOven());
		values.put("timeprepare", recipe.getTimePrepare());
		values.put("timecooking", recipe.getTimeCooking());
		values.put("timetotal", recipe.getTimeTotal());
		values.put("oventype", recipe.getOvenType());
		values.put("ovenextra", recipe.getOvenExtra());
		values.put("timers", recipe.getTimers());
		values.put("videourl", recipe.getVideoUrl());

		enqueueWrite("recipe", values, immediate);
		// Only queued writes leave a history copy in recipehist; a recipe written at once does
		// not.
		if (!immediate) {
			queueHistoryRecord("recipe", values, new String[] { "title", "ingredients", "instructions", "tags",
					"nutrition", "notes" });
		}
	}

	/**
	 * Copies the row, adds a random histid and stamps updated with the current time, then queues
	 * it for the table named by adding "hist" to the collection. It goes onto the queue without
	 * scheduling a sync; the enqueueWrite call just before it has already scheduled one.
	 */
	private static void queueHistoryRecord(String collection, ContentValues values, String[] compFields) {
		Random rnd = new Random();

		ContentValues histValues = new ContentValues(values);
		histValues.put("histid", rnd.nextLong());
		histValues.put("updated", System.currentTimeMillis());

		PendingWrite pw = new PendingWrite();
		pw.table = collection + "hist";
		pw.values = histValues;
		pendingWrites.add(pw);
	}

	private static void writeRecipeBookRow(Book recipe, boolean immediate, int dirty) {
		ContentValues values = new ContentValues();

		values.put("id", recipe.getId());
		values.put("deleted", recipe.getDeleted());
		values.put("updated", recipe.getUpdated());
		values.put("dirty", dirty);

		values.put("title", recipe.getTitle());
		values.put("copyright", recipe.getCopyright());
		values.put("protection", recipe.getProtection());
		values.put("imageurl", recipe.getImageUrl());
		values.put("sku", recipe.getSku());
		values.put("version", recipe.getVersion());

		enqueueWrite("recipebook", values, immediate);
	}

	/**
	 * dirty follows immediate: 0 when the row is written at once, 1 when it is queued.
	 */
	private static void writeTagRow(Record tag, boolean immediate) {
		ContentValues values = new ContentValues();

		values.put("id", tag.getId());
		values.put("deleted", tag.getDeleted());
		values.put("dirty", immediate ? 0 : 1);

		values.put("name", tag.getName());

		enqueueWrite("tag", values, immediate);
	}

	private static void writeUnitRow(Unit unit, boolean immediate) {
		ContentValues values = new ContentValues();

		values.put("id", unit.getId());
		values.put("type", unit.getTypeName());
		values.put("system", unit.getSystem());
		values.put("ratio", unit.getRatio());
		values.put("nameSingle", unit.getNameSingle());
		values.put("namePlural", unit.getNamePlural());

		enqueueWrite("unit", values, immediate);
	}

	private static Task writeToDoRow(Task toDo, boolean immediate, int dirty) {
		if (toDo.getId() == 0)
			toDo.setId(generateId());

		ContentValues values = new ContentValues();

		values.put("id", toDo.getId());
		values.put("deleted", toDo.getDeleted());
		values.put("dirty", dirty);

		values.put("name", toDo.getName());

		values.put("done", toDo.getDone());

		enqueueWrite("todo", values, immediate);
		return toDo;
	}

	private static void writeWeekDayRow(Ingredient mealType, boolean immediate) {
		ContentValues values = new ContentValues();

		values.put("id", mealType.getId());
		values.put("deleted", mealType.getDeleted());
		values.put("dirty", immediate ? 0 : 1);

		values.put("name", mealType.getName());
		values.put("tag", mealType.getTag());
		values.put("planable", mealType.getPlanable());

		enqueueWrite("weekday", values, immediate);
	}

	/**
	 * dirty follows immediate as in writeTagRow; an id of 0 is replaced with a random one before
	 * the row is built.
	 */
	private static SharedList writeIngredientRow(SharedList ingredient, boolean immediate) {
		int dirty = immediate ? 0 : 1;
		ContentValues values = new ContentValues();

		if (ingredient.getId() == 0)
			ingredient.setId(generateId());

		values.put("id", ingredient.getId());
		values.put("deleted", ingredient.getDeleted());
		values.put("dirty", dirty);

		values.put("name", ingredient.getName());

		enqueueWrite("ingredient", values, immediate);

		return ingredient;
	}

	/**
	 * Uses the tip's record id as the row id and writes no dirty column, matching the APPTIP
	 * schema.
	 */
	private static void writeAppTipRow(TipRecord appTip, boolean immediate) {
		ContentValues values = new ContentValues();

		values.put("id", appTip.getRecordId());
		values.put("deleted", appTip.getDeleted());

		values.put("tip", appTip.getTip());
		values.put("text", appTip.getText());
		values.put("url", appTip.getUrl());
		values.put("updated", appTip.getUpdated());

		enqueueWrite("apptip", values, immediate);
	}

	/**
	 * The stored row is read before anything is written, so PlanMealsTask can refresh recipes that
	 * were on the old version. The plan row goes through enqueueWrite, the date's planmeal rows
	 * are deleted at once, and one planmeal row per recipe entry is written or queued. Only a
	 * queued save starts PlanMealsTask.
	 */
	@SuppressLint("NewApi")
	private static void writePlanRow(DayPlan o, boolean immediate, int dirty) {
		ContentValues values = new ContentValues();

		Cursor c = getDatabase().query("plan", DayPlan.columns, "id = ?",
				new String[] { String.valueOf(o.getId()) }, null, null, null);
		DayPlan existing = null;
		if (c.moveToNext()) {
			existing = new DayPlan(c);
		}
		c.close();

		values.put("id", o.getId());
		values.put("deleted", o.getDeleted());
		values.put("dirty", dirty);
		values.put("updated", o.getUpdated());

		values.put("date", o.getDate());
		values.put("recipeids", o.getRecipeIds());
		values.put("comment", o.getComment());
		values.put("addedtogroceries", o.getAddedToGroceries());

		enqueueWrite("plan", values, immediate);

		// Clears every planmeal row for this date directly, so the rows built below are the only
		// ones for it once they are written.
		getDatabase().delete("planmeal", "date = ?", new String[] { "" + o.getDate() });

		if (o.getRecipeIds() != null && o.getRecipeIds().length() > 0) {
			for (String m : o.getRecipeIds().split(",")) {
				String type = null, mId = m;
				String[] mt = m.split("\\:");
				if (mt.length == 1) {
					mId = mt[0];
				} else if (mt.length == 2) {
					type = mt[0];
					mId = mt[1];
				}
				// Anything after an asterisk is dropped: "Lunch:42*2" gives type "Lunch" and
				// recipe id "42", and "42" alone gives a null type.
				String[] ma = mId.split("\\*");
				if (ma.length == 1) {
					mId = ma[0];
				} else if (ma.length == 2) {
					mId = ma[0];
				}

				ContentValues v = new ContentValues();
				v.put("id", generateId());
				v.put("date", o.getDate());
				v.put("type", type);
				v.put("recipeid", mId);
				v.put("dirty", 1);
				v.put("deleted", 0);
				enqueueWrite("planmeal", v, immediate);
			}
		}

		if (!immediate) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				new PlanMealsTask(o, existing).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				new PlanMealsTask(o, existing).execute();
		}
	}

	/**
	 * replace writes the whole row, so a column missing from values is reset to its default in the
	 * table rather than kept.
	 */
	private static void enqueueWrite(String collection, ContentValues values, boolean immediate) {
		PendingWrite pw = new PendingWrite();
		pw.table = collection;
		pw.values = values;
		// Non-immediate writes also schedule a sync in 2 seconds with an "Item saved" trigger
		// naming the table; scheduleSync also makes sure the queue gets drained. Immediate
		// writes schedule nothing.
		if (!immediate) {
			pendingWrites.add(pw);
			FoodPlannerApplication app = FoodPlannerApplication.getInstance();
			app.scheduleSync(2000, "Item saved (" + collection + ")");
		} else
			getDatabase().replace(pw.table, null, pw.values);
	}

	public static Category getGroceryCatById(long id) {
		loadGroceryCats();
		return groceryCatsById.get(id);
	}

	/**
	 * Lookup is by lowercased name; a miss saves a new category as a queued write and caches it.
	 */
	public static Category getOrCreateGroceryCat(String value) {
		loadGroceryCats();
		Category res = groceryCatsByName.get(value.toLowerCase());
		if (res == null) {
			res = new Category();
			res.setName(value);
			saveGroceryCat(res);
			cacheGroceryCat(res);
		}
		return res;
	}

	public static ShoppingListItem getPantryItemByName(String value) {
		loadPantryItems();
		return value != null ? pantryItemsByName.get(normalizeKey(value)) : null;
	}

	public static ShoppingListItem getPantryItemById(Long value) {
		loadPantryItems();
		return value != null ? pantryItemsById.get(value) : null;
	}

	public static ArrayList<ShoppingListItem> getPantryItemsByName(String value) {
		loadPantryItems();
		return value != null ? pantryItemsByNameAll.get(normalizeKey(value)) : null;
	}

	public static ArrayList<ShoppingListItem> getPantryItemsByListId(Long value) {
		loadPantryItems();
		return value != null ? pantryItemsByListId.get(value) : null;
	}

	public static ShoppingList getPantryListById(long id) {
		loadPantryLists();
		return pantryListsById.get(id);
	}

	/**
	 * Lookup is by exact name. A new list gets sorting 0, so writePantryListRow gives it a sorting
	 * above the current maximum.
	 */
	public static ShoppingList getOrCreatePantryList(String value) {
		loadPantryLists();
		ShoppingList res = pantryListsByName.get(value);
		if (res == null) {
			res = new ShoppingList();
			res.setName(value);
			res.setSorting(0);
			savePantryList(res);
			cachePantryList(res);
		}
		return res;
	}

	public static DayPlan getPlanById(long id) {
		loadPlans();
		return plans.get(id);
	}

	/**
	 * Matches when the plan's recipeIds text contains the id's decimal digits anywhere.
	 */
	public static List<DayPlan> getPlansByRecipeId(long recipeId) {
		loadPlans();
		List<DayPlan> plans2 = new ArrayList<DayPlan>();
		for (DayPlan plan : plans.values())
			if (plan.getRecipeIds() != null && plan.getRecipeIds().contains(String.valueOf(recipeId)))
				plans2.add(plan);
		return plans2;
	}

	public static Recipe getRecipeById(long id) {
		loadRecipes();
		return recipesById.get(id);
	}

	public static Book getRecipeBookById(long id) {
		loadRecipeBooks();
		return recipeBooksById.get(id);
	}

	public static Book getRecipeBookByTitle(String title) {
		loadRecipeBooks();
		return recipeBooksByTitle.get(normalizeKey(title));
	}

	public static ArrayList<Book> getRecipeBooks() {
		loadRecipeBooks();
		return recipeBooks;
	}

	public static Book saveRecipeBook(Book recipeBook) {
		persistRecipeBook(recipeBook, false, 1);
		return recipeBook;
	}

	public static Store saveMealType(Store mealType) {
		persistMealType(mealType, false, 1);
		return mealType;
	}

	public static Store persistMealType(Store mealType, boolean immediate, int dirty) {
		String m = "Saving MealType: " + mealType.getName();
		loadMealTypes();

		writeMealTypeRow(mealType, immediate, dirty);
		cacheMealType(mealType);
		return mealType;
	}

	private static void cacheMealType(Store o) {
		if (o.getDeleted() == 0) {
			mealTypes.remove(o);
			mealTypes.add(o);

			mealTypeNames.remove(o.getName());
			mealTypeNames.add(o.getName());

			mealTypesByName.put(o.getName(), o);
		} else {
			mealTypes.remove(o);
			mealTypeNames.remove(o.getName());
			mealTypesByName.remove(o.getName());
		}
	}

	public static Category saveGroceryCat(Category groceryCat) {
		persistGroceryCat(groceryCat, false, 1);
		return groceryCat;
	}

	public static ShoppingListItem savePantryItem(ShoppingListItem pantryItem) {
		persistPantryItem(pantryItem, false, 1);
		return pantryItem;
	}

	/**
	 * Keeps the list-id bucket in step with one item. A new bucket gets the item unless it is
	 * deleted. In an existing bucket an entry with the same id is updated in place through
	 * copyFrom, so the bucket keeps its own object, or removed when deleted; an item not found is
	 * appended unless deleted.
	 */
	public static void indexPantryItemByList(ShoppingListItem pantryItem, boolean deleted) {
		if (!pantryItemsByListId.containsKey(pantryItem.getListId())) {
			pantryItemsByListId.put(pantryItem.getListId(), new ArrayList<ShoppingListItem>());
			if (!deleted)
				pantryItemsByListId.get(pantryItem.getListId()).add(pantryItem);
		} else {
			boolean found = false;

			ArrayList<ShoppingListItem> listItems = pantryItemsByListId.get(pantryItem.getListId());
			if (listItems != null && listItems.size() > 0) {
				// Scans a copy so the removal below does not break the loop.
				ArrayList<ShoppingListItem> listItems1 = new ArrayList<>(listItems);
				for (ShoppingListItem pi : listItems1) {
					if (pi.getId() == pantryItem.getId()) {
						found = true;
						if (!deleted)
							pi.copyFrom(pantryItem);
						else
							listItems.remove(pi);
						break;
					}
				}
			}

			if (found) {

			} else {
				if (!deleted)
					listItems.add(pantryItem);
			}
		}
	}

	public static ShoppingList savePantryList(ShoppingList pantryList) {
		persistPantryList(pantryList, false, 1);
		return pantryList;
	}

	/**
	 * After the row is written and cached, a quantity above minQuantity completes open to-dos
	 * naming the item in quotes: with quantity 3 and minQuantity 2 for "Milk", a to-do named Buy
	 * "Milk" is marked done.
	 */
	public static ShoppingListItem persistPantryItem(ShoppingListItem pantryItem, boolean immediate, int dirty) {
		String m = "Saving PantryItem: " + pantryItem.getName();
		loadPantryItems();

		writePantryItemRow(pantryItem, immediate, dirty);
		cachePantryItem(pantryItem);

		// Complete related TODO
		if (pantryItem.getQuantity() > pantryItem.getMinQuantity())
			completeRelatedToDos(pantryItem);

		String l = "Saved PantryItem: " + pantryItem.getName();

		return pantryItem;
	}

	public static GroceryList saveGroceryList(GroceryList groceryList) {
		persistGroceryList(groceryList, false, 1);
		return groceryList;
	}

	/**
	 * Each matching open to-do is set done and saved on its own, each as a queued write.
	 */
	public static void completeRelatedToDos(ShoppingListItem pantryItem) {
		for (Task t : getToDos()) {
			if (t.getDone() == 0 && t.getName().contains("\"" + pantryItem.getName() + "\"")) {
				t.setDone(1);
				saveToDo(t);
			}
		}
	}

	public static GroceryList persistGroceryList(GroceryList groceryList, boolean immediate, int dirty) {
		String m = "Saving GroceryList: " + groceryList.getName();
		loadGroceryLists();

		writeGroceryListRow(groceryList, immediate, dirty);
		cacheGroceryList(groceryList);
		return groceryList;
	}

	/**
	 * Same match as completeRelatedToDos, taking the item's name directly.
	 */
	public static void completeRelatedToDosByName(String pantryItemName) {
		for (Task t : getToDos()) {
			if (t.getDone() == 0 && t.getName().contains("\"" + pantryItemName + "\"")) {
				t.setDone(1);
				saveToDo(t);
			}
		}
	}

	public static GroceryListRel saveGroceryListRel(GroceryListRel groceryListRel) {
		persistGroceryListRel(groceryListRel, false, 1);
		return groceryListRel;
	}

	public static GroceryListRel persistGroceryListRel(GroceryListRel groceryListRel, boolean immediate, int dirty) {
		String m = "Saving GroceryListRel: " + groceryListRel.getGroceryId() + " " + groceryListRel.getGroceryListId();
		loadGroceryListRels();

		writeGroceryListRelRow(groceryListRel, immediate, dirty);
		cacheGroceryListRel(groceryListRel);
		return groceryListRel;
	}

	public static List<MealPlan> getMealPlans() {
		loadMealPlans();
		return mealPlans;
	}

	public static MealPlan getMealPlanByName(String name) {
		loadMealPlans();
		return mealPlansByName.get(name);
	}

	public static ArrayList<Category> getGroceryCats() {
		loadGroceryCats();
		return groceryCats;
	}

	public static ArrayList<GroceryList> getGroceryLists() {
		loadGroceryLists();
		return groceryLists;
	}

	// Number of distinct open groceries on each grocery list
	public static HashMap<GroceryList, Integer> getGroceryListItemCounts() {
		loadGroceryListRels();
		loadGroceries();

		HashMap<GroceryList, Integer> counts = new HashMap<GroceryList, Integer>();
		for (GroceryList groceryList : getGroceryLists()) {
			HashSet<Long> groceryIds = new HashSet<Long>();
			ArrayList<GroceryListRel> rels = groceryListRelsByList.get(groceryList.getId());
			if (rels != null) {
				for (GroceryListRel rel : rels) {
					GroceryItem g = groceriesById.get(rel.getGroceryId());
					GroceryList list = groceryListsById.get(rel.getGroceryListId());
					// A grocery counts only through an undeleted relation to an existing list, and
					// only when it is unchecked, undeleted, has an amount and reports itself on
					// that list; the set counts each grocery once even with duplicate relations.
					if (rel.getDeleted() == 0 && list != null && g != null && g.getChecked() == 0l
							&& g.hasAmount(false) && g.getDeleted() == 0 && g.isOnList(list.getId()))
						groceryIds.add(g.getId());
				}
			}
			counts.put(groceryList, groceryIds.size());
		}
		return counts;
	}

	public static Category persistGroceryCat(Category groceryCat, boolean immediate, int dirty) {
		String m = "Saving GroceryCat: " + groceryCat.getName();
		loadGroceryCats();

		writeGroceryCatRow(groceryCat, immediate, dirty);
		cacheGroceryCat(groceryCat);
		return groceryCat;
	}

	public static ShoppingList persistPantryList(ShoppingList pantryList, boolean immediate, int dirty) {
		String m = "Saving PantryList: " + pantryList.getName();
		loadPantryLists();

		writePantryListRow(pantryList, immediate, dirty);
		cachePantryList(pantryList);
		return pantryList;
	}

	public static SharedList saveIngredient(SharedList ingredient) {
		persistIngredient(ingredient, false);
		return ingredient;
	}

	/**
	 * Caches before writing, the reverse of most persist methods.
	 */
	public static SharedList persistIngredient(SharedList ingredient, boolean immediate) {
		String m = "Saving Ingredient: " + ingredient;
		loadIngredients();

		cacheIngredient(ingredient);
		writeIngredientRow(ingredient, immediate);
		return ingredient;
	}

	private static void cacheIngredient(SharedList ingredient) {
		if (ingredient.getDeleted() == 0) {
			ingredients.add(ingredient);
			ingredientsById.put(ingredient.getId(), ingredient);
			ingredientsByName.put(ingredient.getName().toLowerCase(), ingredient);
		} else {
			ingredients.remove(ingredient);
			ingredientsById.remove(ingredient.getId());
			ingredientsByName.remove(ingredient.getName().toLowerCase());
		}
	}

	public static ArrayList<ShoppingList> getPantryLists() {
		loadPantryLists();
		return pantryLists;
	}

	public static MealPlan saveMealPlan(MealPlan value) {
		persistMealPlan(value, false, 1);
		return value;
	}

	public static MealPlan persistMealPlan(MealPlan mealPlan, boolean immediate, int dirty) {
		String m = "Saving MealPlan: " + mealPlan.getName();
		loadMealPlans();

		writeMealPlanRow(mealPlan, immediate, dirty);
		cacheMealPlan(mealPlan);
		return mealPlan;
	}

	public static DayPlan savePlan(DayPlan value) {
		persistPlan(value, false, 1);
		return value;

	}

	public static DayPlan persistPlan(DayPlan plan, boolean immediate, int dirty) {
		String m = "Saving Plan: " + plan.getDate();
		loadPlans();

		// A plan with no id takes its date as id, so the id equals the date column that PLAN keeps
		// unique.
		if (plan.getId() == 0)
			plan.setId(plan.getDate());

		cachePlan(plan);
		writePlanRow(plan, immediate, dirty);
		return plan;
	}

	public static Recipe saveRecipe(Recipe value) {
		persistRecipe(value, false, 1);
		return value;

	}

	public static void deleteGrocery(GroceryItem value) {
		loadGroceries();
		if (value == null)
			return;

		groceriesById.remove(value.getId());
		groceriesByName.remove(normalizeKey(value.getItemName()));
		openGroceries.remove(value);
		groceries.remove(value);

		if (groceriesByNameAll.containsKey(normalizeKey(value.getItemName())))
			groceriesByNameAll.get(normalizeKey(value.getItemName())).remove(value);

		markRowDeleted("grocery", value.getId());
	}

	public static ArrayList<Recipe> getRecipes() {
		loadRecipes();
		return recipes;

	}

	/**
	 * A recipe with id 0 gets a random id here, before writeRecipeRow, which needs it set.
	 */
	public static Recipe persistRecipe(Recipe recipe, boolean immediate, int dirty) {
		recipe.loadLazy();

		String m = "Saving Recipe: " + recipe.getTitle();
		loadRecipes();

		if (recipe.getId() == 0)
			recipe.setId(generateId());

		writeRecipeRow(recipe, immediate, dirty);
		cacheRecipe(recipe);
		return recipe;
	}

	/**
	 * Groceries in the category are moved to category 0 and saved one by one, each queuing a write
	 * and scheduling a sync, before the category is uncached and soft-deleted. A null argument
	 * does nothing.
	 */
	public static void deleteGroceryCat(Category value) {
		if (value != null) {
			loadGroceryCats();
			loadGroceries();

			for (GroceryItem g : new ArrayList<GroceryItem>(groceries)) {
				if (g.getCategoryId() == value.getId()) {
					g.setCategoryId(0l);
					saveGrocery(g);
				}
			}

			groceryCats.remove(value);
			groceryCatsById.remove(value.getId());
			groceryCatsByName.remove(value.getName().toLowerCase());

			markRowDeleted("grocerycat", value.getId());
		}
	}

	/**
	 * An unchecked, undeleted grocery whose amount is null, blank or "0" after trimming gets "1",
	 * so " 0 " becomes "1"; checked or deleted groceries keep their amount.
	 */
	public static GroceryItem saveGrocery(GroceryItem value) {
		if (value.getChecked() > 0 || value.getDeleted() != 0) {
			// NOOP
		} else if (value.getAmount() == null || value.getAmount().trim().equalsIgnoreCase("")
				|| value.getAmount().trim().equalsIgnoreCase("0"))
			value.setAmount("1");

		persistGrocery(value, false, 1);
		return value;
	}

	public static GroceryItem persistGrocery(GroceryItem grocery, boolean immediate, int dirty) {
		String m = "Saving Grocery: " + grocery.getItemName();
		loadGroceries();

		writeGroceryRow(grocery, immediate, dirty);
		cacheGrocery(grocery);
		return grocery;
	}

	/**
	 * A sorting of 0 becomes the table's max plus 100 to 199; an id of 0 gets a random one.
	 */
	private static GroceryItem writeGroceryRow(GroceryItem grocery, boolean immediate, int dirty) {
		ContentValues values = new ContentValues();

		if (grocery.getSorting() == 0) {
			Cursor cur = getDatabase().rawQuery("select max(sorting) from grocery", null);
			if (cur.moveToNext())
				grocery.setSorting(cur.getInt(0) + new Random().nextInt(100) + 100);
			else
				grocery.setSorting(new Random().nextInt(100) + 100);
			cur.close();
		}

		if (grocery.getId() == 0)
			grocery.setId(generateId());

		values.put("id", grocery.getId());
		values.put("deleted", grocery.getDeleted());
		values.put("dirty", dirty);
		values.put("catid", grocery.getCategoryId());
		values.put("updated", grocery.getUpdated());

		values.put("itemname", grocery.getItemName());
		values.put("amount", grocery.getAmount());
		values.put("checked", grocery.getChecked());
		values.put("sorting", grocery.getSorting());
		values.put("comment", grocery.getComment());
		values.put("recipes", grocery.getRecipes());
		values.put("prices", grocery.getPrices());
		values.put("amount_unit", grocery.getAmountUnit());

		enqueueWrite("grocery", values, immediate);

		return grocery;
	}

	/**
	 * Returns the first grocery not flagged deleted among those sharing the normalized name, or
	 * null.
	 */
	public static GroceryItem getGroceryByName(String name) {
		loadGroceries();

		ArrayList<GroceryItem> res = getGroceriesByName(name);
		if (res != null) {
			for (GroceryItem g : res) {
				if (g.getDeleted() != 1)
					return g;
			}
		}

		return null;
	}

	public static ArrayList<GroceryItem> getGroceriesByName(String name) {
		loadGroceries();

		return groceriesByNameAll.get(normalizeKey(name));
	}

	public static GroceryListRel getGroceryListRelById(long l) {
		loadGroceryListRels();
		return groceryListRelsById.get(l);
	}

	public static ArrayList<GroceryListRel> getGroceryListRelsByGrocery(long groceryId) {
		loadGroceryListRels();
		return groceryListRelsByGrocery.get(groceryId);

	}

	public static boolean hasPendingWrites() {
		return pendingWrites != null && !pendingWrites.isEmpty();
	}

	/**
	 * nextInt(899999999) yields 0 to 899999998, so ids run from 100000000 to 999999998, always
	 * nine digits and far above the small fixed ids, such as 0 to 6 and 1, that the default rows
	 * use.
	 */
	private static long generateId() {
		return random.nextInt(899999999) + 100000000;
	}

	public static GroceryList getGroceryListById(long id) {
		loadGroceryLists();
		return groceryListsById.get(id);
	}

	public static MealPlan getMealPlanById(long id) {
		loadMealPlans();
		return mealPlansById.get(id);
	}

	/**
	 * Soft-deletes directly in the database with update, outside the queue, and schedules a sync
	 * two seconds later. The caches are not touched here; each delete method removes the object
	 * from them itself.
	 */
	private static void markRowDeleted(String collection, long id) {
		ContentValues v = new ContentValues();
		v.put("deleted", 1);
		v.put("dirty", 1);
		getDatabase().update(collection, v, "id = ?", new String[] { String.valueOf(id) });

		String m = "Marked " + collection + "[" + id + "] for deletion";

		FoodPlannerApplication app = FoodPlannerApplication.getInstance();
		app.scheduleSync(2000, "Item deleted (" + collection + ")");
	}

	/**
	 * A null name returns null; lookup is by exact name, and a miss saves, queues and caches a new
	 * list.
	 */
	public static GroceryList getOrCreateGroceryList(String value) {
		if (value == null)
			return null;

		loadGroceryLists();
		GroceryList res = groceryListsByName.get(value);
		if (res == null) {
			res = new GroceryList();
			res.setName(value);
			saveGroceryList(res);
			cacheGroceryList(res);
		}
		return res;
	}

	public static List<Record> getTags() {
		loadTags();
		return tags;
	}

	/**
	 * Each recipe gets randomize() and a days-unused count of 0 as it is loaded.
	 */
	private static synchronized void loadRecipes() {
		if (recipesById != null)
			return;

		recipesById = new HashMap<Long, Recipe>();
		recipesByTitle = new HashMap<String, Recipe>();
		recipes = new ArrayList<Recipe>();

		Cursor cur = getDatabase().query("recipe", null, "deleted = 0", null, null, null, null);
		while (cur.moveToNext()) {
			Recipe c = new Recipe(cur, false);
			c.randomize();
			c.setDaysUnused(0);
			cacheRecipe(c);
		}
		cur.close();

		String m = "Added " + recipesById.size() + " Recipes to cache";
	}

	private static synchronized void loadRecipeBooks() {
		if (recipeBooksById != null)
			return;

		recipeBooksById = new HashMap<Long, Book>();
		recipeBooksByTitle = new HashMap<String, Book>();
		recipeBooks = new ArrayList<Book>();

		Cursor cur = getDatabase().query("recipebook", null, "deleted = 0", null, null, null, null);
		while (cur.moveToNext()) {
			Book c = new Book(cur, false);
			cacheRecipeBook(c);
		}
		cur.close();

		String m = "Added " + recipeBooksById.size() + " RecipeBooks to cache";

	}

	/**
	 * Skips the load only when the map holds something, so with an empty unit table each call
	 * queries again. Unit rows have no deleted column and are all loaded.
	 */
	private static synchronized void loadUnits() {
		if (unitsByName != null && unitsByName.size() > 0)
			return;

		units = new ArrayList<Unit>();
		unitsByName = new HashMap<String, Unit>();

		Cursor cur = getDatabase().query("unit", null, null, null, null, null, null);
		while (cur.moveToNext())
			cacheUnit(new Unit(cur));
		cur.close();

		String m = "Added " + unitsByName.size() + " Units to cache";

	}

	private static synchronized void loadToDos() {
		if (toDos != null)
			return;

		toDos = new ArrayList<Task>();

		Cursor cur = getDatabase().query("todo", null, "deleted = 0", null, null, null, null);
		while (cur.moveToNext())
			cacheToDo(new Task(cur));
		cur.close();

		String m = "Added " + toDos.size() + " ToDos to cache";

	}

	private static synchronized void loadAppTips() {
		if (appTips != null)
			return;

		appTips = new ArrayList<TipRecord>();

		Cursor cur = getDatabase().query("apptip", null, "deleted = 0", null, null, null, null);
		while (cur.moveToNext())
			cacheAppTip(new TipRecord(cur));
		cur.close();

		String m = "Added " + appTips.size() + " AppTips to cache";

	}

	private static synchronized void loadTags() {
		if (tags != null)
			return;

		tags = new ArrayList<Record>();

		Cursor cur = getDatabase().query("tag", null, "deleted = 0", null, null, null, null);
		while (cur.moveToNext())
			cacheTag(new Record(cur));
		cur.close();

		String m = "Added " + tags.size() + " Tags to cache";

	}

	private static void cacheRecipeBook(Book recipeBook) {
		if (recipeBook.getDeleted() == 0) {
			recipeBooksById.put(recipeBook.getId(), recipeBook);
			recipeBooksByTitle.put(normalizeKey(recipeBook.getTitle()), recipeBook);
			recipeBooks.remove(recipeBook);
			recipeBooks.add(recipeBook);
		} else {
			recipeBooksById.remove(recipeBook.getId());
			recipeBooksByTitle.remove(normalizeKey(recipeBook.getTitle()));
			recipeBooks.remove(recipeBook);
		}
	}

	/**
	 * Keyed by lowercased id; a unit equal to a listed one replaces it at the end of the list.
	 */
	private static void cacheUnit(Unit unit) {
		unitsByName.put(unit.getId().toLowerCase(), unit);
		units.remove(unit);
		units.add(unit);
	}

	private static void cachePlan(DayPlan o) {
		if (o.getDeleted() == 1)
			plans.remove(o.getId());
		else
			plans.put(o.getId(), o);
	}

	/**
	 * The id is the slot index, so an id outside 0 to 6 makes set throw IndexOutOfBoundsException.
	 * A deleted weekday still takes its slot.
	 */
	private static void cacheWeekDay(Ingredient o) {
		weekDays.set((int) o.getId(), o);

	}

	private static void cacheToDo(Task o) {
		if (o.getDeleted() == 1)
			toDos.remove(o);
		else if (!toDos.contains(o))
			toDos.add(o);

	}

	private static void cachePantryList(ShoppingList pantryList) {
		if (pantryList.getDeleted() == 0) {
			pantryLists.remove(pantryList);
			pantryLists.add(pantryList);

			pantryListsByName.put(pantryList.getName(), pantryList);
			pantryListsById.put(pantryList.getId(), pantryList);
		} else {
			pantryLists.remove(pantryList);
			pantryListsByName.remove(pantryList.getName());
			pantryListsById.remove(pantryList.getId());
		}
	}

	/**
	 * A relation enters a bucket only when none there already joins the same grocery and list, so
	 * a second relation with a new id for an existing pair is added to the list and the id map but
	 * to neither bucket. Deleted relations are removed from all four structures.
	 */
	private static void cacheGroceryListRel(GroceryListRel i) {
		if (i.getDeleted() == 0) {
			groceryListRels.remove(i);
			groceryListRelsById.put(i.getId(), i);
			groceryListRels.add(i);
			if (!groceryListRelsByGrocery.containsKey(i.getGroceryId()))
				groceryListRelsByGrocery.put(i.getGroceryId(), new ArrayList<GroceryListRel>());
			boolean found = false;
			for (GroceryListRel i2 : groceryListRelsByGrocery.get(i.getGroceryId())) {
				if (i2.getGroceryId() == i.getGroceryId() && i2.getGroceryListId() == i.getGroceryListId()) {
					found = true;
					break;
				}
			}
			if (!found)
				groceryListRelsByGrocery.get(i.getGroceryId()).add(i);

			if (!groceryListRelsByList.containsKey(i.getGroceryListId()))
				groceryListRelsByList.put(i.getGroceryListId(), new ArrayList<GroceryListRel>());

			found = false;

			ArrayList<GroceryListRel> groceryListRelsByList2 = new ArrayList<>(groceryListRelsByList.get(i
					.getGroceryListId()));
			for (GroceryListRel i2 : groceryListRelsByList2) {
				if (i2.getGroceryId() == i.getGroceryId() && i2.getGroceryListId() == i.getGroceryListId()) {
					found = true;
					break;
				}
			}

			if (!found)
				groceryListRelsByList.get(i.getGroceryListId()).add(i);
		} else {
			groceryListRels.remove(i);
			groceryListRelsById.remove(i.getId());
			if (groceryListRelsByGrocery.containsKey(i.getGroceryId()))
				groceryListRelsByGrocery.get(i.getGroceryId()).remove(i);
			if (groceryListRelsByList.containsKey(i.getGroceryListId()))
				groceryListRelsByList.get(i.getGroceryListId()).remove(i);
		}
	}

	/**
	 * A fresh cursor reports isAfterLast before the first move only when it has no rows, so an
	 * empty table is seeded from the mealtypes array and queried again in sorting order.
	 */
	private static synchronized void loadMealTypes() {
		if (mealTypes != null)
			return;

		mealTypes = new ArrayList<Store>();
		mealTypeNames = new ArrayList<String>();
		mealTypesByName = new HashMap<String, Store>();

		Cursor cur = getDatabase().query("mealtype", null, "deleted = 0", null, null, null, null);
		if (cur.isAfterLast()) {
			cur.close();

			// This local array shadows the mealTypeNames field inside the block.
			String[] mealTypeNames = FoodPlannerApplication.getInstance().getBaseContext().getResources()
					.getStringArray(R.array.mealtypes);

			for (int i = 0; i != mealTypeNames.length; i++) {
				ContentValues values = new ContentValues();
				values.put("id", mealTypeNames[i].hashCode());
				values.put("dirty", 0);
				values.put("deleted", 0);
				values.put("name", mealTypeNames[i]);
				values.put("maxcount", 0);
				// The seeded sorting is the array index, unlike the spacing of 100000 that
				// insertDefaultMealTypes uses.
				values.put("sorting", i);
				values.put("prime", 0);

				getDatabase().replace("mealtype", null, values);
			}
			cur = getDatabase().query("mealtype", null, "deleted = 0", null, null, null, "sorting");
		}
		while (cur.moveToNext())
			cacheMealType(new Store(cur));
		cur.close();

		String m = "Added " + mealTypes.size() + " MealTypes to cache";

	}

	private static synchronized void loadPantryLists() {
		if (pantryLists != null)
			return;

		pantryLists = new ArrayList<ShoppingList>();
		pantryListsByName = new HashMap<String, ShoppingList>();
		pantryListsById = new HashMap<Long, ShoppingList>();

		Cursor cur = getDatabase().query("pantrylist", null, "deleted = 0", null, null, null, null);
		while (cur.moveToNext())
			cachePantryList(new ShoppingList(cur));
		cur.close();

		String m = "Added " + pantryLists.size() + " PantryLists to cache";

	}

	private static synchronized void loadWeekDays() {
		if (weekDays != null)
			return;

		weekDays = new ArrayList<Ingredient>();

		// Seven slots are prepared before reading, so cacheWeekDay can set by id.
		for (int i = 0; i != 7; i++)
			weekDays.add(null);

		Cursor cur = getDatabase().query("weekday", null, "deleted = 0", null, null, null, "id");
		while (cur.moveToNext())
			cacheWeekDay(new Ingredient(cur));
		cur.close();

		String m = "Added " + weekDays.size() + " WeekDays to cache";

	}

	/**
	 * Follows the grocery pattern: replace by equals in the list, normalized-name maps, id map,
	 * then the list-id bucket through indexPantryItemByList.
	 */
	private static void cachePantryItem(ShoppingListItem pantryItem) {
		if (pantryItem.getDeleted() == 0) {
			pantryItems.remove(pantryItem);
			pantryItems.add(pantryItem);

			pantryItemsByName.put(normalizeKey(pantryItem.getName()), pantryItem);
			pantryItemsById.put(pantryItem.getId(), pantryItem);

			if (!pantryItemsByNameAll.containsKey(normalizeKey(pantryItem.getName())))
				pantryItemsByNameAll.put(normalizeKey(pantryItem.getName()), new ArrayList<ShoppingListItem>());
			pantryItemsByNameAll.get(normalizeKey(pantryItem.getName())).remove(pantryItem);
			pantryItemsByNameAll.get(normalizeKey(pantryItem.getName())).add(pantryItem);

			indexPantryItemByList(pantryItem, false);
		} else {
			pantryItemsById.remove(pantryItem.getId());
			pantryItems.remove(pantryItem);

			pantryItemsByName.remove(normalizeKey(pantryItem.getName()));
			if (pantryItemsByNameAll.containsKey(normalizeKey(pantryItem.getName())))
				pantryItemsByNameAll.get(normalizeKey(pantryItem.getName())).remove(pantryItem);

			indexPantryItemByList(pantryItem, true);
		}
	}

	/**
	 * Only the item list decides whether loading is done, so after deleteAllPantryItems empties it
	 * the empty list still counts as loaded.
	 */
	private static void loadPantryItems() {
		if (pantryItems != null) {
			Log.e("MOrven", "Pantry List Already Initialized.");
			return;
		}

		pantryItems = new ArrayList<ShoppingListItem>();
		pantryItemsByName = new HashMap<String, ShoppingListItem>();
		pantryItemsById = new HashMap<Long, ShoppingListItem>();
		pantryItemsByNameAll = new HashMap<String, ArrayList<ShoppingListItem>>();
		// An existing by-list map is kept rather than replaced.
		if (pantryItemsByListId == null) {
			pantryItemsByListId = new HashMap<Long, ArrayList<ShoppingListItem>>();
		}

		Cursor cur = getDatabase().query("pantryitem", null, "deleted = 0", null, null, null, null);
		while (cur.moveToNext())
			cachePantryItem(new ShoppingListItem(cur));
		cur.close();

		String m = "Added " + pantryItems.size() + " PantryItems to cache";

	}

	private static synchronized void loadMealPlans() {
		if (mealPlans != null)
			return;

		mealPlans = new ArrayList<MealPlan>();
		mealPlansByName = new HashMap<String, MealPlan>();
		mealPlansById = new HashMap<Long, MealPlan>();

		Cursor cur = getDatabase().query("mealplan", null, "deleted = 0", null, null, null, null);
		while (cur.moveToNext())
			cacheMealPlan(new MealPlan(cur));
		cur.close();

		String m = "Added " + mealPlans.size() + " MealPlans to cache";

	}

	/**
	 * Plans are read newest date first and keyed by id in a HashMap.
	 */
	private static synchronized void loadPlans() {

		if (plans != null)
			return;

		plans = new HashMap<Long, DayPlan>();

		Cursor cur = getDatabase().query("plan", null, "deleted = 0", null, null, null, "date desc");
		while (cur.moveToNext()) {
			DayPlan o = new DayPlan(cur);

			String m = " Plan: " + o.getDate() + " " + o.getAddedToGroceries();

			cachePlan(o);
		}
		cur.close();

		String m = "Added " + plans.size() + " Plans to cache";

	}

	/**
	 * Keyed by id and normalized title; an equal recipe in the list is replaced at the end.
	 */
	private static void cacheRecipe(Recipe o) {
		if (o.getDeleted() == 0) {
			recipesById.put(o.getId(), o);
			recipesByTitle.put(normalizeKey(o.getTitle()), o);

			recipes.remove(o);
			recipes.add(o);
		} else {
			recipesById.remove(o.getId());
			recipesByTitle.remove(normalizeKey(o.getTitle()));
			recipes.remove(o);
		}

	}

	private static void cacheTag(Record a) {
		if (a.getDeleted() == 1)
			tags.remove(a);
		else {
			if (tags.contains(a))
				tags.remove(a);
			tags.add(a);
		}

	}

	/**
	 * Keyed by exact name and by id; getOrCreateGroceryList looks names up without normalizing.
	 */
	private static void cacheGroceryList(GroceryList groceryList) {
		if (groceryList.getDeleted() == 0) {
			groceryLists.remove(groceryList);
			groceryLists.add(groceryList);

			groceryListsByName.put(groceryList.getName(), groceryList);
			groceryListsById.put(groceryList.getId(), groceryList);
		} else {
			groceryLists.remove(groceryList);
			groceryListsByName.remove(groceryList.getName());
			groceryListsById.remove(groceryList.getId());
		}
	}

}

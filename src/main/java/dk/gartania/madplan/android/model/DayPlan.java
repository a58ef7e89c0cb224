/*
 * Holds one day's meal plan, built from a database cursor or a JSON object. Its recipeIds string
 * of comma-separated "category:recipeId" entries is parsed lazily into PlannedRecipe objects.
 * load() looks up each id through DataStore, groups the results by meal type in an order seeded
 * from DataStore, and drops entries that cannot be resolved from the stored string. The loaded
 * flag is shared state: setRecipeIds and addRecipeId clear it so the next getter parses again. The
 * summary and description builders read only the grouped map.
 */
package dk.gartania.madplan.android.model;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.util.Log;

import dk.gartania.madplan.android.R;
import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DayPlan {
  /**
   * Column names for queries; the cursor constructor also recognises deleted, dirty and updated,
   * which this array does not list.
   */
  public static final String[] columns = {
      "id",
      "date",
      "recipeids",
      "comment",
      "addedtogroceries",

  };

  private long id;
  /**
   * Date key, decoded with FoodPlannerUtils.dateFromDateKey and compared as a decimal string in
   * isToday.
   */
  private int date;

  /**
   * The stored source of truth for the plan; load() may rewrite it when entries cannot be
   * resolved.
   */
  private String recipeIds;
  private String comment;

  private int addedToGroceries;
  private int deleted;
  private int dirty;

  private long updated;

  /**
   * Derived from recipeIds by load(); these two fields are only current while loaded is true.
   */
  private PlannedRecipe[] plannedRecipes;
  private LinkedHashMap<String, List<PlannedRecipe>> recipesByCategory;

  boolean loaded = false;


  public DayPlan() {
  }

  public void addRecipeId(String category, long id) {
    // Appends in the same "category:id" form that load() parses, with no amount. It resets loaded
    // so the next load() parses the new entry.
    loaded = false;
    if (recipeIds == null) {
      recipeIds = "";
    }
    if (recipeIds.length() > 0) {
      recipeIds = recipeIds + ",";
    }
    recipeIds = recipeIds + category + ":" + id;
  }

  public int getAddedToGroceries() {
    return this.addedToGroceries;
  }

  public String getComment() {
    return this.comment;
  }

  /**
   * Equality uses only id, matching hashCode, so two plans for the same id are equal even when
   * their recipes differ.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (DayPlan.class != obj.getClass())
      return false;
    DayPlan other = (DayPlan) obj;
    if (this.id != other.id)
      return false;
    return true;
  }

  public int getDate() {
    return date;
  }

  /**
   * Returns "Today" or the weekday name plus the locale's short date, for example "Monday (date)".
   * The date is decoded from getId() cast to int.
   */
  public String getDateLabel(Context context) {
    java.text.DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
    Date date = FoodPlannerUtils.dateFromDateKey(((int) getId()));
    if (DateUtils.isToday(date.getTime())) {
      return "Today";
    }

    CharSequence dayName = android.text.format.DateFormat.format("EEEE", date);
    return dayName + " (" + dateFormat.format(date) + ")";
  }

  /**
   * Returns a Calendar.DAY_OF_WEEK value, from 1 for Sunday to 7 for Saturday.
   */
  public int getDayOfWeek() {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(FoodPlannerUtils.dateFromDateKey(getDate()));
    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
    return dayOfWeek;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Folds the 64-bit id into an int by XOR-ing its high and low halves.
    result = prime * result + (int) (this.id ^ (this.id >>> 32));
    return result;
  }

  public int getDeleted() {
    return deleted;
  }

  public int getDirty() {
    return dirty;
  }

  /**
   * Parses first if needed and returns the live map, not a copy.
   */
  public LinkedHashMap<String, List<PlannedRecipe>> getRecipesByCategory() {
    load();
    return recipesByCategory;
  }

  public long getId() {
    return id;
  }

  public String getRecipeIds() {
    return recipeIds;
  }

  public PlannedRecipe[] getPlannedRecipes() {
    load();
    // A null recipeIds leaves plannedRecipes null, so an empty array is returned in its place.
    return plannedRecipes != null ? plannedRecipes : new PlannedRecipe[0];
  }

  public long getUpdated() {
    return updated;
  }

  /**
   * Only the first call after a reset does work. The flag is set before parsing, so calls made
   * during the parse return at once.
   */
  public void load() {
    if (loaded) {
      return;
    }
    loaded = true;

    // Seeding every meal type name first fixes the iteration order and gives each type a list,
    // even an empty one; the display methods skip empty lists.
    recipesByCategory = new LinkedHashMap<String, List<PlannedRecipe>>();
    List<String> theNames = DataStore.getMealTypeNames();
    for (String categoryName : theNames) {
      recipesByCategory.put(categoryName, new ArrayList<PlannedRecipe>());
    }

    if (recipeIds != null) {
      // Entries are "category:recipeId", optionally followed by "*amount"
      String[] recipes = recipeIds.split("[,]");

      List<PlannedRecipe> allRecipes = new ArrayList<PlannedRecipe>();

      boolean hadDeleted = false;
      String newRecipeIds = "";
      for (int i = 0; i != recipes.length; i++) {
        // Skips empty entries such as the one between ",,".
        if (recipes[i] != null && recipes[i].length() != 0) {
          String[] idsplit = recipes[i].split("\\:");
          // An entry made only of colons, such as "::", splits into an empty array.
          if (idsplit.length == 0) {
            continue;
          }
          String category = "";
          String recipeString = idsplit[0];
          // An entry without a colon, such as "12", keeps an empty category. An entry with two
          // colons also keeps an empty category and parses its first part as the id.
          if (idsplit.length == 2) {
            category = idsplit[0];
            recipeString = idsplit[1];
          }
          double amount = 0;
          // "12*2.5" gives recipeString "12" and amount 2.5; an amount that cannot be parsed stays
          // 0.
          if (recipeString.indexOf('*') != -1) {
            String[] asplit = recipeString.split("\\*");
            recipeString = asplit[0];
            try {
              amount = Double.parseDouble(asplit[1]);
            } catch (NumberFormatException e) {
              e.printStackTrace();
            }
          }

          PlannedRecipe plannedRecipe = null;
          try {
            // Both a missing recipe and an id that cannot be parsed leave plannedRecipe null, so
            // the entry counts as dropped.
            Recipe recipe = DataStore.getRecipeById(Long.parseLong(recipeString));
            if (recipe != null) {
              plannedRecipe = new PlannedRecipe(recipe);
              plannedRecipe.setAmount(amount);
            }
          } catch (NumberFormatException e) {
            e.printStackTrace();
            Log.e("FoodPlanner", "Error parsing recipeid: '" + recipeString + "' from '" + recipes[i] + "'");
          }

          if (plannedRecipe != null) {
            plannedRecipe.setCategory(category);
            allRecipes.add(plannedRecipe);
            // RecipesByCategory
            if (!recipesByCategory.containsKey(category)) {
              recipesByCategory.put(category, new ArrayList<PlannedRecipe>());
            }
            recipesByCategory.get(category).add(plannedRecipe);

            if (newRecipeIds.length() > 0) {
              newRecipeIds += ",";
            }
            // Rewritten entries keep a non-zero "*amount" suffix. For example, "Dinner:12*2.5,Lunch:99"
            // with recipe 99 not found becomes "Dinner:12*2.5".
            newRecipeIds += category + ":" + plannedRecipe.getRecipeId();
            if (amount != 0) {
              newRecipeIds += "*" + amount;
            }

          } else {
            hadDeleted = true;
          }
        }
      }
      // recipeIds is only replaced when something was dropped, so otherwise the original text is
      // kept as written. loaded stays true, because the cache already matches the new string.
      if (hadDeleted) {
        recipeIds = newRecipeIds;
      }
      plannedRecipes = allRecipes.toArray(new PlannedRecipe[0]);
    } else {
      plannedRecipes = null;
    }
  }

  public boolean hasRecipes() {
    // Reads the field without calling load(), so it returns false until load() or
    // setPlannedRecipes has filled the array.
    return plannedRecipes != null && plannedRecipes.length > 0;
  }

  public boolean isToday() {
    // Formats today with dateKeyFormat and compares that text with the decimal form of date.
    return new String(FoodPlannerUtils.dateKeyFormat.format(new Date())).equals(String.valueOf(date));
  }

  public void setAddedToGroceries(int addedToGroceries) {
    this.addedToGroceries = addedToGroceries;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public void setDate(int date) {
    this.date = date;
  }

  public void setDirty(int dirty) {
    this.dirty = dirty;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setRecipeIds(String recipeIds) {
    // Clearing loaded makes the next getter parse the new string.
    loaded = false;
    this.recipeIds = recipeIds;
  }

  /**
   * Changes only the array; recipesByCategory and recipeIds stay as they are, and a later load()
   * after a reset replaces this array.
   */
  public void setPlannedRecipes(PlannedRecipe[] plannedRecipes) {
    this.plannedRecipes = plannedRecipes;
  }

  /**
   * The first recipe appears alone, the second is prefixed with "<br/> +", and later ones with ",
   * ". Recipes A, B and C give "A<br/> +B, C". With no recipes the string resource is used. With
   * zero or one recipe a trailing "<br/>" is added.
   */
  public String getSummaryHtml(Context context) {
    load();
    int numAdded = 0;
    StringBuffer menuSummary = new StringBuffer();
    Set<String> categories = getRecipesByCategory().keySet();
    for (String category : categories) {
      List<PlannedRecipe> recipes = getRecipesByCategory().get(category);
      if (recipes.size() == 0) {
        continue;
      }
      for (int j = 0; j < recipes.size(); j++) {
        if (numAdded == 1) {
          menuSummary.append("<br/> +");
        }
        if (numAdded > 1) {
          menuSummary.append(", ");
        }
        menuSummary.append(recipes.get(j).toDisplayString());
        numAdded++;
      }
    }
    if (numAdded == 0) {
      menuSummary.append(context.getResources().getText(R.string.widget_menunotset));
    }
    if (numAdded <= 1) {
      menuSummary.append("<br/>");
    }
    return menuSummary.toString();
  }

  /**
   * Starts with the date label, then adds a line per non-empty category, such as "\n  Dinner: A,
   * B\n\n", or "Not planned" when there are no recipes.
   */
  public String getDescriptionText(Context context) {
    StringBuffer s = new StringBuffer();

    s.append(getDateLabel(context));

    s.append("");
    if (getPlannedRecipes().length == 0) {
      s.append("\n  Not planned");
      s.append("\n\n");
    } else {
      Collection<String> categories = getRecipesByCategory().keySet();
      for (String category : categories) {
        List<PlannedRecipe> categoryRecipes = getRecipesByCategory().get(category);
        if (categoryRecipes.size() == 0) {
          continue;
        }
        s.append("\n  ").append(category).append(": ");

        for (int j = 0; j < categoryRecipes.size(); j++) {
          if (j > 0) {
            s.append(", ");
          }
          s.append(categoryRecipes.get(j).toDisplayString());
        }

        s.append("\n\n");
      }
    }

    return s.toString();

  }

  /**
   * Columns are matched by name, ignoring case, so their order does not matter and absent columns
   * leave fields at 0 or null. An exception on one column is swallowed and the loop moves on.
   */
  public DayPlan(Cursor cursor) {
    loaded = false;
    for (int i = 0; i < cursor.getColumnCount(); i++) {
      try {
        if (cursor.getColumnName(i).equalsIgnoreCase("id")) {
          id = cursor.getLong(i);
        }
        if (cursor.getColumnName(i).equalsIgnoreCase("date")) {
          date = cursor.getInt(i);
        }
        if (cursor.getColumnName(i).equalsIgnoreCase("recipeids")) {
          recipeIds = cursor.getString(i);
        }
        if (cursor.getColumnName(i).equalsIgnoreCase("comment")) {
          comment = cursor.getString(i);
        }
        if (cursor.getColumnName(i).equalsIgnoreCase("addedtogroceries")) {
          addedToGroceries = cursor.getInt(i);
        }
        if (cursor.getColumnName(i).equalsIgnoreCase("deleted")) {
          deleted = cursor.getInt(i);
        }
        if (cursor.getColumnName(i).equalsIgnoreCase("dirty")) {
          dirty = cursor.getInt(i);
        }
        if (cursor.getColumnName(i).equalsIgnoreCase("updated")) {
          updated = cursor.getLong(i);
        }
      } catch (Exception e) {
        String message = "Caught exception: " + e.getMessage();
      }
    }
  }

  /**
   * Only id is required, and getLong throws JSONException without it. Other keys fall back to
   * defaults through the opt* methods; recipeids and comment are URL-decoded.
   */
  public DayPlan(JSONObject data) throws JSONException {
    loaded = false;
    id = data.getLong("id");
    deleted = data.optInt("deleted");
    date = data.optInt("date");
    recipeIds = FoodPlannerUtils.urlDecode(data.optString("recipeids"));

    comment = FoodPlannerUtils.urlDecode(data.optString("comment"));
    addedToGroceries = data.optInt("addedtogroceries");
    updated = data.optLong("updated", 0);
    dirty = data.optInt("dirty", 0);
  }

}

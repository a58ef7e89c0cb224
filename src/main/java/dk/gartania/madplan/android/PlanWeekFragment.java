/*
 * Shows one week of meal plans as a seven-row list and lets the user plan, replace, remove, scale,
 * view, comment on, move, copy and shop for each day's recipes. The first day comes from the
 * "list_weekstart" preference, shifted by the WEEK_OFFSET argument in whole weeks, and
 * loadWeekDays turns it into the days list, whose indexes match list positions. A long press
 * stores that row's plan in selectedDay, and the context actions and their dialog callbacks then
 * work on it. The replace picker also leaves selectedMealIndex behind for onActivityResult. A
 * day's recipes are held as one comma-separated string of category:recipeId entries, each
 * optionally followed by *amount, so every edit rebuilds that string, saves the plan through
 * DataStore and reloads the list.
 */
package dk.gartania.madplan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.DayPlan;
import dk.gartania.madplan.android.model.Ingredient;
import dk.gartania.madplan.android.model.PlannedRecipe;
import dk.gartania.madplan.android.model.Quantity;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.android.model.Store;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class PlanWeekFragment extends ListFragment {

	/**
	 * Whole weeks to shift from the computed week start: 0 is the current week, 1 the next, -1 the
	 * previous.
	 */
	private int weekOffset;
	/**
	 * First day of the shown week. loadWeekDays moves it forward day by day and then rewinds it,
	 * so between calls it points at the first day again.
	 */
	private Calendar weekStart;
	/**
	 * One plan per list row, in row order, so a list position indexes straight into it. Days
	 * without a stored plan hold fresh DayPlans that have not been saved.
	 */
	private List<DayPlan> days;
	/**
	 * Set by onCreateContextMenu for the long-pressed row and read later by the menu handlers and
	 * their dialog callbacks.
	 */
	private DayPlan selectedDay;
	/**
	 * Kept in a field so the meal-type dialog's click handler can map the chosen index back to a
	 * meal type.
	 */
	private ArrayList<Store> mealCourses;
	/**
	 * Position of the chosen meal in the replace picker's flattened order. onActivityResult
	 * rebuilds that same order to find the recipe to replace.
	 */
	private int selectedMealIndex;
	
	/**
	 * Turns every ingredient line of the given planned recipes into a grocery line, scaled to the
	 * planned amount, and hands them all to the batch-add screen in one intent.
	 */
	private void addRecipesToGroceries(ArrayList<PlannedRecipe> collectRecipes) {
		// An empty list starts no screen. A list whose recipes all lack ingredients still opens
		// the screen, with no lines.
		if(collectRecipes.size() == 0) return;
		
		ArrayList<GroceriesBatchAddActivity.GroceryLine> groceryLines = new ArrayList<GroceriesBatchAddActivity.GroceryLine>();
		
		for(PlannedRecipe recipe : collectRecipes) {
			if(recipe.getRecipe().getIngredients() != null) {				
				double scaleFactor = 1;
				// An amount of zero means no scaling was chosen, and an amount equal to the
				// serving size would give a factor of 1, so both keep the factor at 1.
				if(recipe.getAmount() != 0 && recipe.getAmount() != recipe.getServingSize()) {
					scaleFactor = recipe.getAmount() / recipe.getServingSize();
				}

				// Ingredients are stored as one text with a line per ingredient, and Windows or
				// Unix line endings both split. Blank lines are skipped below.
				for(String line : recipe.getRecipe().getIngredients().split("\r?\n")) {
					if(line == null || line.length() == 0) continue;
					
					Quantity qty = new Quantity(line);
					
					GroceriesBatchAddActivity.GroceryLine groceryLine = new GroceriesBatchAddActivity.GroceryLine();
					groceryLine.amount = qty.formatScaled(scaleFactor);
					groceryLine.unit = qty.getUnit();
					groceryLine.name = qty.getName();
					// Each grocery line keeps the id of the recipe it came from.
					groceryLine.recipeId = recipe.getRecipeId();
					
					groceryLines.add(groceryLine);
				}
			}
		}
		
    	// The list travels as an intent extra, so the grocery line type must be serializable or
    	// parcelable.
    	Intent intent = new Intent(getActivity(), GroceriesBatchAddActivity.class);
    	intent.putExtra("GROCERYLINES", groceryLines);

    	startActivity(intent);	
	}
	
	/**
	 * Finds the most recent day that matches the preferred week-start day, counting today, with
	 * the time cleared to midnight. Values follow Calendar.DAY_OF_WEEK, so the default "2" means
	 * Monday.
	 */
	private Calendar computeWeekStart() {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    	String weekstart_string = prefs.getString("list_weekstart", "2");
    	// A stored value that is not a number makes parseInt throw NumberFormatException.
    	int weekstart = Integer.parseInt(weekstart_string);

		// A week start of 0 or less keeps today as the start
	    Calendar cStart = Calendar.getInstance();

	    // The field is set here as well, but onCreate assigns the returned value again and then
	    // shifts it.
	    this.weekStart = cStart;
	    
	    // In this case the time of day is not cleared, so the week starts at the current moment.
	    if(weekstart <= 0) return cStart;
	    
	    // Example: on a Thursday (5) with Monday (2) as start, diff is 3, so the date moves back
	    // three days. On a Sunday (1), diff is -1, which becomes 6 and so moves back to the
	    // previous Monday.
	    int diff = cStart.get(Calendar.DAY_OF_WEEK) - weekstart;
	    if (diff < 0) diff += 7;

	    cStart.add(Calendar.DATE,-diff );
	    cStart.set(Calendar.HOUR_OF_DAY, 0);
	    cStart.set(Calendar.MINUTE,0);
	    cStart.set(Calendar.SECOND,0);
	    cStart.set(Calendar.MILLISECOND,0);

	    return cStart;
	}
	


	/**
	 * Joins the course tag and the main ingredient tag with a comma, skipping any that are null,
	 * empty or the literal text "null". Example: "dinner" and "fish" give "dinner,fish", and a
	 * missing course tag gives just "fish".
	 */
	private String buildTag(Store course, Ingredient mainIngredient) {
		String tag = "";
		
		if(course != null && course.getTag() != null && course.getTag().length() > 0 && !course.getTag().equals("null")) {
			tag += course.getTag();		
		}
		
		if(mainIngredient != null && mainIngredient.getTag() != null && mainIngredient.getTag().length() > 0 && !mainIngredient.getTag().equals("null")) {
			if(tag.length() > 0) tag += ",";
			tag += mainIngredient.getTag();		
		}

		return tag;
	}
	
	/**
	 * Opens the recipe list for a new meal on the selected day, with request code 101. With
	 * exactly one meal type it goes there directly, and otherwise it first asks for the meal type.
	 */
	private void openRecipeListForMeal() {
		mealCourses = DataStore.getMealTypes();
		// Dialog labels in the same order as mealCourses, so the clicked index selects the
		// matching meal type.
		String mealTypeChoice[] = new String[mealCourses.size()];
		
		for(int f=0; f!=mealCourses.size(); f++) {
			mealTypeChoice[f] = mealCourses.get(f).getName();
		}
		
		// The week day list is indexed by day of week minus one.
		final Ingredient mainIngredient = (Ingredient) DataStore.getWeekDays().get(selectedDay.getDayOfWeek() - 1);
		
		// With a single meal type the chooser is skipped.
		if(mealCourses.size() == 1) {
        	Intent intent = new Intent(getActivity(), RecipeListActivity.class);
        	intent.putExtra("date", selectedDay.getDate());
        	intent.putExtra("type", mealCourses.get(0).getName());
        	intent.putExtra("tag", buildTag(mealCourses.get(0), mainIngredient));
        	startActivityForResult(intent, 101);		
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.main_mealtype);
			builder.setItems(mealTypeChoice, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	Intent intent = new Intent(getActivity(), RecipeListActivity.class);
				    	intent.putExtra("date", selectedDay.getDate());
				    	intent.putExtra("type", mealCourses.get(which).getName());
				    	intent.putExtra("tag", buildTag(mealCourses.get(which), mainIngredient));
				    	startActivityForResult(intent, 101);		
			    }
			});
			builder.show();
		}
	}
	
	
	/**
	 * Lets the user pick which planned meal of the selected day to replace and opens the recipe
	 * list with request code 1061. The chosen position is stored in selectedMealIndex before the
	 * recipe list starts.
	 */
	private void openReplaceMealPicker() {
		LinkedHashMap<String, List<PlannedRecipe>> plannedMeals = selectedDay.getRecipesByCategory();
		final ArrayList<String> recipeChoiceList = new ArrayList<String>();
		final ArrayList<String> typeList = new ArrayList<String>();
		// The map is a LinkedHashMap, so categories come in insertion order, and onActivityResult
		// repeats this exact flattening to find the same recipe again.
		Set<String> mealTypes = plannedMeals.keySet();
		
		for(String type : mealTypes) {
			List<PlannedRecipe> recipes = plannedMeals.get(type);
			
			// typeList and recipeChoiceList grow together, so index i in both names the same
			// planned recipe.
			for(PlannedRecipe recipe : recipes) {
				typeList.add(type);
				recipeChoiceList.add(recipe.getDisplayName());
			}
		}
		
		final Ingredient mainIngredient = (Ingredient) DataStore.getWeekDays().get(selectedDay.getDayOfWeek() - 1);

		// A single planned meal skips the dialog and is chosen as index 0. With no planned meals,
		// the dialog opens with no items.
		if(recipeChoiceList.size() == 1) {
			selectedMealIndex = 0;
			Intent intent = new Intent(getActivity(), RecipeListActivity.class);
	    	intent.putExtra("date", selectedDay.getDate());
	    	intent.putExtra("type", typeList.get(0));
	    	intent.putExtra("tag", buildTag(DataStore.getMealTypeByName(typeList.get(0)), mainIngredient));
	    	startActivityForResult(intent, 1061);		
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.main_replace_meal);
			builder.setItems((String [])recipeChoiceList.toArray(new String[] {}), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	selectedMealIndex = which;
			    	Intent intent = new Intent(getActivity(), RecipeListActivity.class);
			    	intent.putExtra("date", selectedDay.getDate());
			    	intent.putExtra("type", typeList.get(which));
			    	intent.putExtra("tag", buildTag(DataStore.getMealTypeByName(typeList.get(which)), mainIngredient));
			    	startActivityForResult(intent, 1061);		
			    }
			});
			builder.show();
		}
	}


    /**
     * Builds the seven rows starting at weekStart. Each row shows the date label in bold followed
     * by the plan summary, and days list entries are placed at the same positions as the rows.
     */
    private void loadWeekDays() {
    	ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_list_item_1);

        // Figure out the dates for this week
    	days = new ArrayList<DayPlan>();

        for(int currentDate=0; currentDate!=7; currentDate++) {
        	// The date key is both the plan id and the plan date, so a missing plan is created
        	// under that key but not saved.
        	int dateKey = FoodPlannerUtils.toDateKey(weekStart.getTime());
        	DayPlan day_plan = DataStore.getPlanById(dateKey);
        	if(day_plan == null) {
        		day_plan = new DayPlan();
        		day_plan.setDate(dateKey);
        		day_plan.setId(dateKey);
        	}
			
			days.add(day_plan);
			adapter.add(Html.fromHtml("<b>" + day_plan.getDateLabel(getActivity()) + "</b>" + FoodPlannerUtils.buildPlanSummaryHtml(day_plan, null, 0)));
			
			// Advances the shared calendar in place, so the rewind after the loop is what keeps
			// weekStart on the first day.
			weekStart.add(Calendar.DATE, 1);
		}
		// Back to the first day, so a reload shows the same week again
		weekStart.add(Calendar.DATE, -7);
		
        // Replaces the adapter, so each reload fully redraws the list.
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A day may have been edited on another screen
        loadWeekDays();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The row position indexes days directly, since loadWeekDays fills both in the same order.
        DayPlan day = days.get(position);
        Intent intent = new Intent(getActivity(), PlanListOldAddMealPlanActivity.class);
        intent.putExtra("date", day.getDate());
        intent.putExtra("dateDisplay", day.getDateLabel(getActivity()));
        startActivity(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode != Activity.RESULT_OK || data == null || (requestCode != 101 && requestCode != 1061)) return;

        // The picker answers with the day, the meal type and the chosen recipe's title.
        int date = data.getIntExtra("date", 0);
        Recipe recipe = DataStore.getRecipeByTitle(data.getStringExtra("recipe"));
        // A missing date (read as 0) or a title with no matching recipe leaves the plan untouched.
        if(date == 0 || recipe == null) return;

        DayPlan day = DataStore.getPlanById(date);
        if(day == null) {
            day = new DayPlan();
            day.setId(date);
            day.setDate(date);
        }

        // New entries carry no *amount suffix, so a replaced meal loses any scaling the old one
        // had. Example: type "dinner" and recipe id 12 give "dinner:12".
        String entry = data.getStringExtra("type") + ":" + recipe.getId();
        if(requestCode == 1061) {
            // The recipe chosen in the replace dialog, counted in the dialog's order
            List<PlannedRecipe> shown = new ArrayList<PlannedRecipe>();
            for(List<PlannedRecipe> recipes : day.getRecipesByCategory().values()) shown.addAll(recipes);
            // An index past the end leaves replaced as null, so no entry matches and the string is
            // written back unchanged.
            PlannedRecipe replaced = selectedMealIndex < shown.size() ? shown.get(selectedMealIndex) : null;

            String newRecipeIds = "";
            for(PlannedRecipe planned : day.getPlannedRecipes()) {
                if(newRecipeIds.length() > 0) newRecipeIds += ",";
                // Matching is by reference, so the entry is swapped only when getRecipesByCategory
                // holds the same objects that getPlannedRecipes returns.
                if(planned == replaced) newRecipeIds += entry;
                else newRecipeIds += planned.getCategory() + ":" + planned.getRecipeId() + (planned.getAmount() != 0 ? "*" + planned.getAmount() : "");
            }
            day.setRecipeIds(newRecipeIds);
        }
        else {
            // Appends with a comma only when ids already exist. Example: "lunch:4" plus
            // "dinner:12" gives "lunch:4,dinner:12", while an empty plan gives just "dinner:12".
            day.setRecipeIds((day.getRecipeIds() == null || day.getRecipeIds().length() == 0 ? "" : day.getRecipeIds() + ",") + entry);
        }

        DataStore.savePlan(day);
        loadWeekDays();
    }
	
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	// Registering the list makes a long press on a row call onCreateContextMenu.
    	registerForContextMenu(this.getListView());
        
        super.onActivityCreated(savedInstanceState);
    }
	
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	// Item id -1 marks the two top-level actions. It also marks submenu headers, which fall
    	// through to false here.
    	if(item.getItemId() == -1) {
    		if(item.getGroupId() == 401) {
    			openRecipeListForMeal();
    			return true;
    		}
    		else if(item.getGroupId() == 407) {
    			openReplaceMealPicker();
    			return true;
    		}
    		else {
    			return false;
    		}
    	}
		
		switch(item.getGroupId()) {
			case 402: {
				String newRecipeIds = "";
				
				// Rebuilds the recipe string without the entry at the chosen index and keeps every
				// other entry's amount suffix.
				for(int f=0; f!=selectedDay.getPlannedRecipes().length; f++) {
					if(f == item.getItemId()) {
						// skip the recipe being removed
					}
					else {
						if(newRecipeIds.length() > 0) newRecipeIds += ",";
						newRecipeIds += selectedDay.getPlannedRecipes()[f].getCategory() + ":" + selectedDay.getPlannedRecipes()[f].getRecipeId();								
						if(selectedDay.getPlannedRecipes()[f].getAmount() != 0) newRecipeIds += "*" + selectedDay.getPlannedRecipes()[f].getAmount();
					}
				}
				
				selectedDay.setRecipeIds(newRecipeIds);
				// Reloads the plan from its new string before saving so its parsed recipes match
				// the ids.
				selectedDay.load();
				DataStore.savePlan(selectedDay);
				loadWeekDays();
			} return true;
			
			case 403: {
				try {
					// Opens the chosen recipe scaled to its planned amount. Request code 104 is
					// not one that onActivityResult acts on, so nothing happens on return.
					if(selectedDay.getPlannedRecipes().length > item.getItemId()) {
						PlannedRecipe planned_recipe = selectedDay.getPlannedRecipes()[item.getItemId()];
				      	Intent ri = new Intent(getActivity(), RecipeActivity2.class);
				      	ri.putExtra("recipeid", planned_recipe.getRecipeId());
				      	ri.putExtra("scaleto", planned_recipe.getAmount());
				      	startActivityForResult(ri, 104);
					}
				}
				catch(Exception e) {
					Log.e("FOODPLANNER", "Exception", e);
				}
			} return true;
			
			case 409: {
				
				// Scaling needs a base serving size, and every ingredient must have a parsed
				// quantity. Otherwise a toast explains why and no dialog opens.
				if(selectedDay.getPlannedRecipes()[item.getItemId()].getServingSize() == 0) {
					FoodPlannerUtils.showToast(getActivity(), "Default yield or servings not set for this recipe. Please do so on the recipe screen.", Toast.LENGTH_LONG);
					return true;
				}
				
				for(Quantity q : selectedDay.getPlannedRecipes()[item.getItemId()].getIngredients()) {
					if(!q.isParsed()) {
						FoodPlannerUtils.showToastResource(getActivity(), R.string.recipe_notscaled, Toast.LENGTH_LONG);
						return true;						
					}
				}
				
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle(R.string.context_main_scale);

				final EditText input = new EditText(getActivity());

				// The recipe's unit labels the input, for example pieces or portions, with the
				// generic serves text used when it is empty.
				String servingText = selectedDay.getPlannedRecipes()[item.getItemId()].getUnit();
				if(servingText == null || servingText.length() == 0) servingText = getResources().getString(R.string.recipe_serves);
				
				alert.setMessage(servingText);
				alert.setView(input);
				
				alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				  // A decimal comma is accepted by turning it into a dot. Example: "2,5" becomes
				  // 2.5, and the entry is written as "dinner:12*2.5".
				  String sscaleTo = input.getText().toString().trim().replace(',', '.');
				  double scaleTo = 0;
				  
				  try {
					  if(sscaleTo.length() == 0) {
						  // Empty input means 0, which writes the entry without a suffix and so
						  // removes any scaling.
						  scaleTo = 0;
					  }
					  else {
						  scaleTo = Double.parseDouble(sscaleTo);
  					  }
					  
					  String newRecipeIds = "";
					  
					  for(int f=0; f!=selectedDay.getPlannedRecipes().length; f++) {
						  // Only the chosen index gets the new amount. The others keep their
						  // existing suffix.
						  if(f == item.getItemId()) {
							  if(newRecipeIds.length() > 0) newRecipeIds += ",";
							  newRecipeIds += selectedDay.getPlannedRecipes()[f].getCategory() + ":" + selectedDay.getPlannedRecipes()[f].getRecipeId();
							  if(scaleTo != 0) newRecipeIds += "*" + scaleTo;								
						  }
						  else {
							  if(newRecipeIds.length() > 0) newRecipeIds += ",";
							  newRecipeIds += selectedDay.getPlannedRecipes()[f].getCategory() + ":" + selectedDay.getPlannedRecipes()[f].getRecipeId();								
							  if(selectedDay.getPlannedRecipes()[f].getAmount() != 0) newRecipeIds += "*" + selectedDay.getPlannedRecipes()[f].getAmount();								
						  }
					  }
					  
					  selectedDay.setRecipeIds(newRecipeIds);
					  selectedDay.load();
					  DataStore.savePlan(selectedDay);
					  loadWeekDays();
				  }
				  catch(NumberFormatException e) {
					  // The plan is left untouched when the text is not a number.
					  FoodPlannerUtils.showToast(getActivity(), "Could not parse number: " + sscaleTo, Toast.LENGTH_LONG);
				  }
				}});

				alert.show();
			  
			  } return true;
			
			case 404: {
				AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
				alert.setTitle(FoodPlannerUtils.formatWeekdayLong(selectedDay.getDate()));
				alert.setMessage(R.string.context_addcomment);
		
				final EditText input = new EditText(getActivity());
				// Prefilled with the current comment, so OK overwrites it and Cancel keeps it.
				input.setText(selectedDay.getComment());
				alert.setView(input);
		
				alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				  selectedDay.setComment(input.getText().toString());
				  
				  DataStore.savePlan(selectedDay);
				  
				  loadWeekDays();				    
				}});
		
				alert.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}});
				
				alert.show();
			} return true;
		  
			case 405: {
				PlannedRecipe[] items = selectedDay.getPlannedRecipes();
				
				// The day is marked as added and saved even though the grocery screen, which
				// starts asynchronously, might still be left without adding.
				selectedDay.setAddedToGroceries(1);
				
				ArrayList<PlannedRecipe> itemsList = new ArrayList<PlannedRecipe>();
				itemsList.addAll(Arrays.asList(items));
				addRecipesToGroceries(itemsList);
				
				DataStore.savePlan(selectedDay);
			} return true;

			case 406: {
				// Switch
				
				if(item.getItemId() <= 0) return false;
				
				DayPlan newDayPlan = DataStore.getPlanById(item.getItemId());
				
				if(newDayPlan == null) {
					newDayPlan = new DayPlan();
					newDayPlan.setId(item.getItemId());
					newDayPlan.setDate(item.getItemId());
				}

				// Swaps both the recipe string and the comment between the two days, creating the
				// target plan if it has none, then saves both.
				String temp = newDayPlan.getRecipeIds();
				newDayPlan.setRecipeIds(selectedDay.getRecipeIds());
				selectedDay.setRecipeIds(temp);
				
				String tempComment = newDayPlan.getComment();
				newDayPlan.setComment(selectedDay.getComment());
				selectedDay.setComment(tempComment);
				
				DataStore.savePlan(selectedDay);
				DataStore.savePlan(newDayPlan);
				loadWeekDays();				
			} return true;

			case 408: {
				// Copy
				
				if(item.getItemId() <= 0) return false;
				
				DayPlan newDayPlan = DataStore.getPlanById(item.getItemId());
				
				if(newDayPlan == null) {
					newDayPlan = new DayPlan();
					newDayPlan.setId(item.getItemId());
					newDayPlan.setDate(item.getItemId());
				}

				// Copying overwrites the target's recipes and comment rather than merging them.
				// The selected day is left unchanged.
				newDayPlan.setRecipeIds(selectedDay.getRecipeIds());
				newDayPlan.setComment(selectedDay.getComment());

				DataStore.savePlan(newDayPlan);
				loadWeekDays();				
			} return true;
		}	
		
		// Groups not handled here go to the default handling.
		return super.onContextItemSelected(item);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
	
	    super.onCreate(savedInstanceState);
	    
	    // The fragment must be created with an arguments bundle. A missing WEEK_OFFSET reads as 0.
	    Bundle b = this.getArguments();
	    
	    this.weekOffset = b.getInt("WEEK_OFFSET");
	    
	    weekStart = computeWeekStart();
	    // Example: an offset of -1 shows the week before the current one.
	    weekStart.add(Calendar.WEEK_OF_YEAR, weekOffset);
	    
	    loadWeekDays();
	}
	
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
    	
    	AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;

    	selectedDay = days.get(info.position);
    	
    	String weekdayLong = FoodPlannerUtils.formatWeekdayLong(selectedDay.getDate());
    	menu.setHeaderTitle(weekdayLong);
    	
    	menu.add(401, -1, 1, R.string.main_context_plan);
    	menu.add(407, -1, 1, R.string.main_replace_meal);
    	
    	if(selectedDay.getPlannedRecipes().length > 0) {
    		SubMenu miRemoveRecipe  = menu.addSubMenu(402, -1, 2, R.string.context_main_remove);
    		for(int i=0; i<selectedDay.getPlannedRecipes().length; i++) {
    			// Each item id is the recipe's index in getPlannedRecipes, which the handlers use
    			// to index that array again.
    			miRemoveRecipe.add(402, i, i, selectedDay.getPlannedRecipes()[i].getDisplayName());
    		}
    	}
    	
    	if(selectedDay.getPlannedRecipes().length > 0) {
    		SubMenu miScale = menu.addSubMenu(409, -1, 4, R.string.context_main_scale);
    		for(int i=0; i<selectedDay.getPlannedRecipes().length; i++) {
    			miScale.add(409, i, i, selectedDay.getPlannedRecipes()[i].getDisplayName());
    		}
    	}
    	
    	// Several recipes get a submenu to choose from. A single recipe gets one direct entry with
    	// index 0.
    	if(selectedDay.getPlannedRecipes().length > 1) {
	    	SubMenu miRecipe = menu.addSubMenu(403, -1, 3, R.string.context_recipe);
	    	
	    	for(int i=0; i<selectedDay.getPlannedRecipes().length; i++) {
	    		miRecipe.add(403, i, i, selectedDay.getPlannedRecipes()[i].getDisplayName());
	    	}
    	}
    	if(selectedDay.getPlannedRecipes().length == 1) {
    		menu.add(403, 0, 3, R.string.context_recipe);
    	}
    		
    	
		if(selectedDay.getComment() != null && selectedDay.getComment().length() > 0) {
			menu.add(404, 0, 4, R.string.context_editcomment);
		}
		else {
			menu.add(404, 0, 4, R.string.context_addcomment);
		}
		
		if(selectedDay.getPlannedRecipes().length > 0) {
			menu.add(405, 0, 5, R.string.context_add_all_to_groceries);
		}
		
		if(selectedDay.getPlannedRecipes().length > 0) {
			SubMenu miRecipe = menu.addSubMenu(406, -1, 6, R.string.context_switch);
			miRecipe.setHeaderTitle(selectedDay.getDateLabel(getActivity()));
			
			// Target dates start today, not at the selected day, and run daily until three weeks
			// after the selected day. A selected day more than three weeks in the past therefore
			// gets an empty list.
			Calendar current = Calendar.getInstance();
			Calendar maxTime = Calendar.getInstance();
			maxTime.setTime(FoodPlannerUtils.dateFromDateKey(selectedDay.getDate()));
			
			maxTime.add(Calendar.WEEK_OF_YEAR, 3);
			
			DateFormat.getDateFormat(getActivity());
			
			while(current.before(maxTime)) {
				CharSequence weekday = FoodPlannerUtils.formatDate(current.getTime());
				// The date key serves as the item id, which onContextItemSelected reads back as
				// the target plan id.
				miRecipe.add(406, FoodPlannerUtils.toDateKey(current.getTime()), 1, weekday);
				current.add(Calendar.DAY_OF_YEAR, 1);
			}
		}
		
		if(selectedDay.getPlannedRecipes().length > 0) {
			// Copy offers the same date range as switch, with the date key again carried as the
			// item id.
			SubMenu miRecipe = menu.addSubMenu(408, -1, 6, R.string.context_copy);
			miRecipe.setHeaderTitle(selectedDay.getDateLabel(getActivity()));
			
			Calendar current = Calendar.getInstance();
			Calendar maxTime = Calendar.getInstance();
			maxTime.setTime(FoodPlannerUtils.dateFromDateKey(selectedDay.getDate()));
			
			maxTime.add(Calendar.WEEK_OF_YEAR, 3);
			DateFormat.getDateFormat(getActivity());
			
			while(current.before(maxTime)) {
				CharSequence weekday = FoodPlannerUtils.formatDate(current.getTime());
				miRecipe.add(408, FoodPlannerUtils.toDateKey(current.getTime()), 1, weekday);
				current.add(Calendar.DAY_OF_YEAR, 1);
			}
		}
    }
}

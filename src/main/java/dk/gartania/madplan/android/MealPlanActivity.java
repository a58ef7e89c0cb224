/*
 * Shows one stored meal plan, picked by the "planid" extra, as day cards and lets the user copy it
 * into dated day plans. The plan text splits on ';' into days and each day on ',' into
 * type:recipeId entries. onCreate renders those entries as HTML. showPlanDatePicker asks for a
 * start date and which names to include, then appends matching entries to the DayPlan of each
 * following date.
 */
package dk.gartania.madplan.android;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.DayPlan;
import dk.gartania.madplan.android.model.MealPlan;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class MealPlanActivity extends MyActivity {
	private LinearLayout mealLayout;
	private LayoutInflater inflater;
	private MealPlan mealPlan;
	private TextView planNameView;
	private Button usePlanButton;

	/**
	 * Two dialogs run in sequence: the date picker's positive button opens a multi-choice list
	 * built from getMealplanNames with every item ticked at first, and that list's OK button
	 * writes the day plans.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showPlanDatePicker(final MealPlan plan) {
		final Calendar calendar = Calendar.getInstance();

		final DatePicker datePicker = new DatePicker(MealPlanActivity.this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Hides the picker's calendar view; the call needs API 11, hence the version check.
			datePicker.setCalendarViewShown(false);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(MealPlanActivity.this);
		builder.setTitle(plan.getName());
		builder.setView(datePicker);
		builder.setPositiveButton("Plan from this date",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String mealplanNames[] = plan.getMealplanNames();
						final boolean checked[] = new boolean[mealplanNames.length];
						for ( int i = 0; i != checked.length; i++ ) {
							checked[i] = true;
						}

						AlertDialog.Builder b = new AlertDialog.Builder(MealPlanActivity.this);
						b.setTitle(plan.getName());				
						b.setMultiChoiceItems(mealplanNames, checked, new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								// checked is shared with the OK handler below, so that handler
								// reads the final ticks.
								checked[which] = isChecked;
							}
						});
						final String names[] = mealplanNames;
						b.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Set<String> planned = new HashSet<String>();
								for ( int i = 0; i != checked.length; i++ ) {
									if ( checked[i] ) {
										planned.add(names[i]);
									}
								}

								// Only year, month and day are set, so the current time of day
								// stays; the add below rolls over month and year ends.
								Calendar c = Calendar.getInstance();
								c.set(Calendar.YEAR, datePicker.getYear());
								c.set(Calendar.MONTH, datePicker.getMonth());
								c.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

								// Day i of the plan lands on start date plus i days. For plan
								// "Dinner:12;Lunch:7,Dinner:3" started on the 5th with only Dinner
								// ticked, the 5th gains "Dinner:12" and the 6th gains "Dinner:3",
								// while Lunch:7 is left out.
								String[] days = plan.getMealplan().split(";");
								for ( int i = 0; i != days.length; i++ ) {
									int dateKey = FoodPlannerUtils.toDateKey(c.getTime());
									DayPlan dayPlan = DataStore.getPlanById(dateKey);
									if ( dayPlan == null ) {
										dayPlan = new DayPlan();
										dayPlan.setDate(dateKey);
										dayPlan.setId(dateKey);
									}
									String recipeIds = dayPlan.getRecipeIds();
									if ( recipeIds == null ) recipeIds = "";

									String[] meals = days[i].split(",");
									for ( String meal : meals ) {
										String[] parts = meal.split(":");
										String mealName = parts[0];
										// Matching entries, any '*' suffix included, are appended
										// after a comma to what the day already holds; nothing is
										// removed or deduplicated.
										if ( planned.contains(mealName) ) {
											if ( recipeIds.length() > 0 ) recipeIds += ",";
											recipeIds += meal;
										}
									}
									dayPlan.setRecipeIds(recipeIds);
									DataStore.savePlan(dayPlan);
									c.add(Calendar.DAY_OF_MONTH, 1);
								}

								showMessage(getBaseContext(), "Planned", Toast.LENGTH_LONG);
							}
						});
						b.show();
					}

				});
		builder.show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meal_plan);
		usePlanButton = (Button) findViewById(R.id.btn_use_plan);	
		mealLayout = ((LinearLayout)findViewById(R.id.layout_mealplan));
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        long mealPlanId = getIntent().getLongExtra("planid", 0);
        mealPlan = DataStore.getMealPlanById(mealPlanId);
		planNameView = (TextView)findViewById(R.id.tv_planName);
		planNameView.setText(mealPlan.getName());
		int day = 1;
		// split drops trailing empty strings, so empty days at the end get no card, while an empty
		// day between others shows "No planned meals".
		String[] days = mealPlan.getMealplan().split(";");
		for (String dayMenu : days) {		
			String mealDetails = "";
			String dayString = "Day " + day + ":"; 		
			if(dayMenu.length()==0){
				mealDetails += "&nbsp;&nbsp;&nbsp;&nbsp;No planned meals<br/>";
			}
			else{
				// TreeMap orders meal types alphabetically, giving one heading per type.
				Map<String, List<Recipe>> mealTypeMap = new TreeMap<String, List<Recipe>>(); 

				String[] dailyMeal = dayMenu.split(",");
				for (String meal : dailyMeal) {
					// Each entry is expected in the form type:id.
					String[] set = meal.split(":");
					String mealType = set[0];
					String recipeIdStr = set[1];	
					// drop anything from a '*' onward in the recipe id
					if ( recipeIdStr.indexOf("*") > 0 ) {
						recipeIdStr = recipeIdStr.substring(0, recipeIdStr.indexOf("*"));
					}
					// A '*' at index 0 is not cut. Such ids, other unparsable ids and ids with no
					// stored recipe are all skipped without a message.
					try {					
						long recipeId = Long.parseLong(recipeIdStr);
						Recipe recipe = DataStore.getRecipeById(recipeId);
						if(recipe != null){
							if ( !mealTypeMap.containsKey(mealType) ) {
								mealTypeMap.put(mealType, new ArrayList<Recipe>());
							}
							List<Recipe> recipeList = mealTypeMap.get(mealType);
							recipeList.add(recipe);
						}
					}
					catch (NumberFormatException e) {
					}
				}

				// Example: "Dinner:12,Dinner:15" gives a bold Dinner heading, the title of recipe
				// 12 on its own line, then "+" with recipe 15's title followed by ", ".
				for ( String mealType : mealTypeMap.keySet() ) {					
					List<Recipe> recipeList = mealTypeMap.get(mealType);

					// first	
					mealDetails += "<br/><big><b>" + mealType + "</b></big><br/>";
					mealDetails += recipeList.get(0).getTitle() + "<br/>";
					// more than one ?
					if ( recipeList.size() > 1 ) {
						mealDetails += "+";
						for ( int ri = 1; ri != recipeList.size(); ri++ ) {
							Recipe recipe = recipeList.get(ri);
							mealDetails += recipe.getTitle() + ", ";	
						}
						mealDetails += "<br/><br/>";
					}
				}
			}
			mealDetails+="<br/>";
			LinearLayout dayItem = (LinearLayout) inflater.inflate(R.layout.single_meal_plan, mealLayout, false);
			TextView dayTitle = (TextView) dayItem.findViewById(R.id.tv_day);
			TextView mealTitle = (TextView) dayItem.findViewById(R.id.tv_details);
			dayTitle.setText(dayString);
			mealTitle.setText(Html.fromHtml(mealDetails));
			mealLayout.addView(dayItem);
			day++;
		}					
		setupToolbar();

        // Support the "Home" button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }		
        setToolbarTitle(R.string.text_meal_plan);
	    setTitle(R.string.text_meal_plan);

		usePlanButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	showPlanDatePicker(mealPlan);
		    }
		});

	}	
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Added with no id, this item reaches the default branch of onOptionsItemSelected.
		menu.add("Use plan");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		super.onOptionsItemSelected(item);
		// Any item other than Up opens the date picker; Up records the click and closes the
		// screen.
		switch(item.getItemId()){
		case android.R.id.home:
			trackOptionClick("Home");			
			finish();
			break;    		
		default:
			showPlanDatePicker(mealPlan);
			return true;
		}
		return true;
	}

}

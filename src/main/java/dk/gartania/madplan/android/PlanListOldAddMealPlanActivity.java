/*
 * Lets the user put together one day's meal plan: recipes are grouped by meal type, taken from the
 * stored plan for the day, from the autocomplete input, or from the browse screen's result. Three
 * pieces of state move together: selectedMealTypes keeps the order in which meal types were first
 * used, mealEntries maps each meal type to its recipe entries, and displayLayout shows each meal
 * type as a bold title followed by one "A + B" recipe line. The mealType field names the type that
 * the next addition goes to. It is set by the spinner, by the browse result and while the stored
 * plan is loaded. The Add to plan button writes the groups back as a comma-separated "type:id"
 * string.
 */
package dk.gartania.madplan.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.DayPlan;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.android.model.Store;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlanListOldAddMealPlanActivity extends MyActivity {
    /**
     * Holds title/recipe-line pairs; lookups find a title child and then edit the child right
     * after it, so the title and its recipe line must stay next to each other.
     */
    private LinearLayout displayLayout;
    
    private ArrayAdapter<Store> mealTypeAdapter;
    private Spinner mealTypeSpinner;

    /**
     * Shows suggestions from recipeAdapter; the typed text also becomes the title of a new recipe
     * when nothing was picked from the list.
     */
    private AutoCompleteTextView recipeInput;
    private RecipeAdapter recipeAdapter;
    private String selectedRecipe;
    /**
     * Scratch list that loadRecipeCursor empties and refills on every call, including calls made
     * while filtering.
     */
    private List<Recipe> recipes = new ArrayList<>();
    /**
     * -1 means no suggestion was picked, so Add creates a recipe from the typed text; a pick in
     * the dropdown sets this and selectedRecipe.
     */
    private long selectedRecipeId = -1;
    private Button addButton, addToPlanButton, browseButton, clearAllButton;
    private String dateDisplay, mealType;
    /**
     * Order of first use, which sets the order in which titles are rebuilt after a restore; its
     * entries are also used as bundle keys in onSaveInstanceState.
     */
    private ArrayList<String> selectedMealTypes = new ArrayList<String>();
    /**
     * A HashMap, so the order of groups in the saved plan string is the map's iteration order, not
     * selectedMealTypes' order.
     */
    private Map<String,ArrayList<MealEntry>> mealEntries = new HashMap<String,ArrayList<MealEntry>>();
    /**
     * Used both as the plan id and as the plan's date; 0 (the default when the extra is missing)
     * makes onCreate finish.
     */
    private int date;

    
    /**
     * Refills the recipes list and returns a new cursor sorted by title, holding the titles that
     * contain constraint, ignoring case, or all with null. With no recipes, the cursor is empty
     * but still has its columns.
     */
    private Cursor loadRecipeCursor(CharSequence constraint) {
        // CursorAdapter requires an "_id" column; column 1 is the title, which the adapter reads
        // by index.
        MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "recipe" });
        
        // Clearing first keeps repeated calls during filtering from piling up duplicate recipes.
        recipes.clear();
        
        for (Recipe recipe : DataStore.getRecipes()) {
            recipes.add(recipe);
        }
        if (recipes != null && !recipes.isEmpty()) {
            Collections.sort(recipes, new Comparator<Recipe>() {
                @Override
                public int compare(Recipe m1, Recipe m2) {
                    // Collator gives locale-aware order, and lowercasing first keeps case from
                    // splitting the order, e.g. "apple" sorts before "Banana".
                    return Collator.getInstance().compare(m1.getTitle().toLowerCase(),m2.getTitle().toLowerCase());
                }
            });        
            
            for (int i = 0; i < recipes.size(); i++) {
                Recipe recipe = recipes.get(i);
                // Plain substring test on lowercased text: the constraint "bake" matches "Pasta
                // Bake" and "Baked beans".
                if (constraint == null || recipe.getTitle().toLowerCase().contains(constraint.toString().toLowerCase()))
                    cursor.addRow(new String[] { recipe.getId() + "", recipe.getTitle() });
            }
        }
        
        return cursor;
    }
    
    /**
     * Appends recipeName under the current mealType. If a title matching mealType (ignoring case)
     * exists, its recipe line grows, e.g. "Soup" becomes "Soup + Bread". Otherwise a new bold
     * title and recipe line are added at the end. Only the display changes; callers update
     * selectedMealTypes and mealEntries themselves.
     */
    private void addRecipeToDisplay(String recipeName) {
        boolean inserted = false;
        for (int i = 0; i < displayLayout.getChildCount(); i++) {
            // The cast relies on every child of displayLayout being a TextView.
            if (((TextView)displayLayout.getChildAt(i)).getText().toString().equalsIgnoreCase(mealType)) {
                // Relies on the title being followed by its recipe line.
                TextView tvPlan = (TextView)displayLayout.getChildAt(i+1);
                tvPlan.setText(tvPlan.getText().toString() + " + " + recipeName);
                inserted = true;
                break;
            }
        }
        
        if (!inserted) {
            TextView tvTitle = new TextView(this);
            tvTitle.setText(mealType);
            tvTitle.setTypeface(null, Typeface.BOLD);
            tvTitle.setPadding(2, 2, 2, 2);
            displayLayout.addView(tvTitle);
        
            TextView tvPlan = new TextView(this);
        
            tvPlan.setText(recipeName);
            tvPlan.setPadding(2, 2, 2, 10);
            displayLayout.addView(tvPlan);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if (resultCode == Activity.RESULT_OK) {
            // 100 is the request code used by the browse button.
            if (requestCode == 100) {
                // The returned type replaces the current mealType, so later Add clicks also go to
                // it until the spinner changes it.
                mealType = data.getStringExtra("mealType");
                ArrayList<String> selRecipes = data.getStringArrayListExtra("selectedRecipes");
                if (selRecipes != null && !selRecipes.isEmpty()) {
                    ArrayList<MealEntry> meals = mealEntries.get(mealType);
                    if (meals == null) {
                        meals = new ArrayList<MealEntry>();
                    }
                    
                    // Each returned id is parsed with Long.parseLong; a non-numeric id throws
                    // NumberFormatException.
                    for (String ssid : selRecipes) {
                        Recipe recipe = DataStore.getRecipeById(Long.parseLong(ssid));

                        // Ids with no stored recipe are skipped, both in the list and on screen.
                        if (recipe != null) {
                            meals.add(new MealEntry(recipe.getId(), recipe.getTitle()));
                            addRecipeToDisplay(recipe.getTitle());
                        }
                    }
                    
                    // An existing list was changed in place, so only a newly created one needs to
                    // be stored.
                    if (!mealEntries.containsKey(mealType)) {
                        mealEntries.put(mealType, meals);
                    }
                    
                    if (!selectedMealTypes.contains(mealType)) {
                        selectedMealTypes.add(mealType);
                    }
                }
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_planlistold_add_meal_plan);
        
        setupToolbar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        displayLayout = findViewById(R.id.llDisplay);
        // After a restore, the lists are rebuilt from the bundle. Each entry is "id,name" and is
        // split with limit 2, so names with commas stay whole: "12,Salt, pepper" gives id 12 and
        // name "Salt, pepper".
        if (savedInstanceState != null) {
            dateDisplay = savedInstanceState.getString("dateDisplay");
            
            date = savedInstanceState.getInt("date");
            
            selectedMealTypes = savedInstanceState.getStringArrayList("selMealType");
            
            if (selectedMealTypes != null && !selectedMealTypes.isEmpty()) {
                for (int i = 0; i < selectedMealTypes.size(); i++) {
                    ArrayList<String> selRecipes = savedInstanceState.getStringArrayList(selectedMealTypes.get(i));
                    if (selRecipes != null && !selRecipes.isEmpty()) {
                        ArrayList<MealEntry> meals = new ArrayList<MealEntry>();
                        
                        for (int j = 0; j < selRecipes.size(); j++) {
                            String str[] = selRecipes.get(j).split(",", 2);
                            meals.add(new MealEntry(Long.parseLong(str[0]), str[1]));
                        }
                        
                        mealEntries.put(selectedMealTypes.get(i), meals);
                    }
                }
            }
        }
        else {
            // On a fresh start, the state comes from the intent and from the plan stored under the
            // date.
            dateDisplay = getIntent().getStringExtra("dateDisplay");
            
            date = getIntent().getIntExtra("date", 0);
    
            DayPlan plan = DataStore.getPlanById(date);
            if (plan != null) {
                StringBuffer recipeIds = new StringBuffer();
                
                if (plan.getRecipeIds() != null && plan.getRecipeIds().length() > 0) {
                    recipeIds.append(plan.getRecipeIds());
                    // Stored format is comma-separated "mealType:recipeId" items, where the id may
                    // carry a "*" suffix. An item without ":" throws
                    // ArrayIndexOutOfBoundsException.
                    String str[] = recipeIds.toString().split(",");
                    
                    for (int i = 0; i < str.length; i++) {
                        String sMealType = str[i].split(":")[0];
                        String sRecipeId = str[i].split(":")[1].trim();
                        // Keeps only the digits before a "*": "12*2" gives 12; an id without "*"
                        // is used as is.
                        Pattern pRecipe = Pattern.compile("^(\\d+)\\*");
                        Matcher mRecipe = pRecipe.matcher(sRecipeId);
                        if (mRecipe.find()) {
                            sRecipeId = mRecipe.group(1);
                        }
                        
                        long lRecipeId = Long.parseLong(sRecipeId);
                        
                        Recipe recipe = DataStore.getRecipeById(lRecipeId);
                        // Recipes that can no longer be found are dropped here, so saving the plan
                        // writes it back without them.
                        if (recipe != null) {
                            // mealType must be set before addRecipeToDisplay, which groups by this
                            // field.
                            mealType = sMealType;
                            addRecipeToDisplay(recipe.getTitle());

                            if (!selectedMealTypes.contains(mealType)) {
                                selectedMealTypes.add(mealType);
                            }

                            ArrayList<MealEntry> meals = mealEntries.get(mealType);
                            if (meals == null) {
                                meals = new ArrayList<MealEntry>();
                            }
                            
                            meals.add(new MealEntry(lRecipeId, recipe.getTitle()));
                            mealEntries.put(mealType, meals);
                        }
                    }
                }
            }
        }
        
        // The inflated layout starts with no rows, so after a restore the titles and lines are
        // rebuilt from the restored lists; a fresh start already built them through
        // addRecipeToDisplay. Names are joined with " + ", e.g. ["Soup", "Bread"] gives "Soup +
        // Bread".
        if (savedInstanceState != null && selectedMealTypes != null && !selectedMealTypes.isEmpty()) {
            for (int i = 0; i < selectedMealTypes.size(); i++) {
                TextView tvTitle = new TextView(this);
                tvTitle.setText(selectedMealTypes.get(i));
                tvTitle.setTypeface(null, Typeface.BOLD);
                tvTitle.setPadding(2, 2, 2, 2);
                displayLayout.addView(tvTitle);
        
                ArrayList<MealEntry> meals = mealEntries.get(selectedMealTypes.get(i));
                if (meals != null && !meals.isEmpty()) {
                    StringBuffer recipe = new StringBuffer();

                    for (int j = 0; j < meals.size(); j++) {
                        recipe.append(meals.get(j).recipeName);
                        if (j < meals.size() - 1) {
                            recipe.append(" + ");
                        }
                    }

                    TextView tvPlan = new TextView(this);
                    tvPlan.setText(recipe.toString());
                    tvPlan.setPadding(2, 2, 2, 10);
                    displayLayout.addView(tvPlan);
                }
            }
        }
        
        // Only a fresh start is checked for a display date; a restored instance uses the one it
        // saved.
        if (savedInstanceState == null && (dateDisplay == null || "".equalsIgnoreCase(dateDisplay))) {
            // A date is needed
            finish();
            return;
        }
        
        // A zero date finishes the activity in the else branch below, before any view is wired up.
        if (date != 0) {     
            // getView writes each Store's name into text1, replacing the adapter's default text;
            // getDropDownView reuses it, so the dropdown rows look the same.
            mealTypeAdapter = new ArrayAdapter<Store>(this, 
                                                      android.R.layout.simple_list_item_1, 
                                                      android.R.id.text1, 
                                                      DataStore.getMealTypes()) {
                @Override
                public View getDropDownView(int position, View convertView, ViewGroup parent) {
                    return getView(position, convertView, parent);
                }

                @Override
                public View getView(final int position, View convertView, final ViewGroup parent) {
                    Store item = getItem(position);
                    View view = super.getView(position, convertView, parent);
                    TextView tv = view.findViewById(android.R.id.text1);
                    tv.setText(item.getName());
                    return view;
                }                                           
            };

            mealTypeSpinner = this.findViewById(R.id.spinnerMealType);
            mealTypeSpinner.setAdapter(mealTypeAdapter);
            // The selected meal type's name becomes the target for Add and is passed to the browse
            // screen.
            mealTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    Store item = (Store)mealTypeSpinner.getItemAtPosition(position);
                    mealType = item.getName();
                }   
    
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}
            });
            
            // Setting the saved position also fires onItemSelected, which restores mealType.
            if (savedInstanceState != null) {
                mealTypeSpinner.setSelection(savedInstanceState.getInt("spinnerMealType"));
            }
            
            browseButton = findViewById(R.id.btnBrowseRecipe);
            browseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(PlanListOldAddMealPlanActivity.this, PlanListOldTagFilter.class);
                    // The browse screen receives the current type; its result carries a meal type
                    // back in onActivityResult.
                    intent.putExtra("mealType", mealType);
                                
                    startActivityForResult(intent, 100);
                }
            });

            addToPlanButton = findViewById(R.id.btnAddToPlan);
            addToPlanButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Builds "type:id" items joined by commas. For example, Dinner with ids 12 and
                    // 7 plus Lunch with id 3 gives "Dinner:12,Dinner:7,Lunch:3", with group order
                    // following the HashMap. Only plain ids are written, so a "*" suffix read from
                    // the stored plan is not written back.
                    StringBuffer recipes = new StringBuffer();
                    
                    Set<Map.Entry<String, ArrayList<MealEntry>>> entries = mealEntries.entrySet();
                    if (entries != null && !entries.isEmpty()) {
                        for (Map.Entry<String, ArrayList<MealEntry>> entry : entries) {
                            String mType = String.valueOf(entry.getKey());
                            ArrayList<MealEntry> meals = entry.getValue();
                            if (meals != null && !meals.isEmpty()) {
                                // Puts a separator between groups; empty groups are skipped, so no
                                // empty items appear.
                                if (recipes.length() > 0) {
                                    recipes.append(",");
                                }
                                
                                for (int i = 0; i < meals.size(); i++) {
                                    recipes.append(mType + ":" + meals.get(i).recipeId);
                                    if (i < meals.size() - 1) {
                                        recipes.append(",");
                                    }
                                }
                            }
                        }
                    }
                    
                    // An existing plan for the date is updated, otherwise a new one is created;
                    // either way the date serves as both its id and its date.
                    DayPlan plan = DataStore.getPlanById(date);
                    if (plan == null) {
                        plan = new DayPlan();
                    }
                    
                    plan.setId(date);
                    plan.setDate(date);
                    plan.setRecipeIds(recipes.toString());
                    plan.load();
                    DataStore.savePlan(plan);
            
                    finish();
                }
            });
            
            addButton = findViewById(R.id.btnAdd);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // -1 means the text was typed rather than picked. In that case a recipe with
                    // that title is saved, then looked up by title to get its id, and blank text
                    // returns without changes. If the lookup finds nothing, selectedRecipeId stays
                    // -1 and the entry records -1.
                    boolean resetItem = selectedRecipeId == -1;
                    
                    if (resetItem) {
                        // Have to insert a new recipe
                        selectedRecipe = recipeInput.getText().toString();
                        if (selectedRecipe.trim().isEmpty()) {
                            return;
                        }
                        
                        Recipe recipe = new Recipe();
                        recipe.setTitle(selectedRecipe);
                        DataStore.saveRecipe(recipe);
                        
                        Recipe newRecipe = DataStore.getRecipeByTitle(selectedRecipe);
                        if (newRecipe != null) {
                            selectedRecipeId = newRecipe.getId();
                        }
                        
                        showMessage(PlanListOldAddMealPlanActivity.this, getResources().getString(R.string.mealplanlist_plan_new_recipe, selectedRecipe, (newRecipe != null ? newRecipe.getTitle() : "")), 1);
                    }
                    
                    // Toggles the soft keyboard's visibility when the input holds text.
                    String str = recipeInput.getText().toString();
                    if (str != null && !"".equalsIgnoreCase(str)) {
                        final InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);            
                    }

                    // For a known type, the recipe is appended to that type's line and entry list;
                    // a new type gets a new list and a new title/line pair at the end.
                    if (selectedMealTypes.contains(mealType)) {
                        // We were here before, add to the existing selection
                        if (displayLayout.getChildCount() > 0) {
                            for (int i = 0; i < displayLayout.getChildCount(); i++) {
                                if (((TextView)displayLayout.getChildAt(i)).getText().toString().equalsIgnoreCase(mealType)) {
                                    TextView tvPlan = (TextView)displayLayout.getChildAt(i+1);
                                    tvPlan.setText(tvPlan.getText().toString() + " + " + selectedRecipe);
                                    
                                    ArrayList<MealEntry> meals = mealEntries.get(mealType);
                                    if (meals == null) {
                                        meals = new ArrayList<MealEntry>();
                                    }
                                    
                                    meals.add(new MealEntry(selectedRecipeId, selectedRecipe));
                                    break;
                                }
                            }
                        }
                    }
                    else {
                        selectedMealTypes.add(mealType);
                        ArrayList<MealEntry> meals = new ArrayList<MealEntry>();    
                        meals.add(new MealEntry(selectedRecipeId, selectedRecipe));
                        mealEntries.put(mealType, meals);
                        
                        TextView tvTitle = new TextView(PlanListOldAddMealPlanActivity.this);
                        tvTitle.setText(mealType);
                        tvTitle.setTypeface(null, Typeface.BOLD);
                        tvTitle.setPadding(2, 2, 2, 2);
                        displayLayout.addView(tvTitle);
                        
                        TextView tvPlan = new TextView(PlanListOldAddMealPlanActivity.this);
                        
                        tvPlan.setText(selectedRecipe);
                        tvPlan.setPadding(2, 2, 2, 10);
                        displayLayout.addView(tvPlan);
                    }
                    
                    // Resets the selection so the next Add without a pick creates a new recipe
                    // again.
                    selectedRecipeId = -1;
                    selectedRecipe = "";
                    
                    recipeInput.setText("");
                }
            });
            
            clearAllButton = findViewById(R.id.btnClearAll);
            clearAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears only the screen and the in-memory lists; the stored plan is untouched
                    // until Add to plan is pressed.
                    if (displayLayout.getChildCount() > 0) {
                        displayLayout.removeAllViews();
                    }
                    
                    selectedMealTypes.clear();
                    mealEntries.clear();
                }
            });
            
            recipeInput = findViewById(R.id.auTxtRecipe);
            // The first cursor is unfiltered; later cursors come from runQueryOnBackgroundThread
            // as the user types.
            recipeAdapter = new RecipeAdapter(PlanListOldAddMealPlanActivity.this, loadRecipeCursor(null));           
            recipeInput.setAdapter(recipeAdapter);
    
            recipeInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                    // CursorAdapter.getItem moves the cursor to pos, so columns 0 and 1 are the
                    // picked row's id and title.
                    MatrixCursor cursor = (MatrixCursor)recipeAdapter.getItem(pos);
                    selectedRecipeId = cursor.getLong(0);
                    selectedRecipe = cursor.getString(1);
                }
            });
        
            if (savedInstanceState != null) {
                String str = savedInstanceState.getString("auTxtRecipe");
                if (str != null && !"".equalsIgnoreCase(str)) {
                    recipeInput.setText(str);
                }
            }
            
            setToolbarTitle(dateDisplay);
        }
        else {
            finish();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Saves the scalar state, the spinner position and the typed text, plus one string list per
     * meal type stored under that type's name as the key. onCreate reads these lists back using
     * the restored selectedMealTypes.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putString("dateDisplay", dateDisplay);
        
        outState.putInt("date", date);
        
        outState.putInt("spinnerMealType", mealTypeSpinner.getSelectedItemPosition());

        String str = recipeInput.getText().toString();
        if (str != null && !"".equalsIgnoreCase(str)) {
            outState.putString("auTxtRecipe", str);
        }
        
        outState.putStringArrayList("selMealType", selectedMealTypes);
        for (int i = 0; i < selectedMealTypes.size(); i++) {
            List<MealEntry> meals = mealEntries.get(selectedMealTypes.get(i));
            if (meals != null && !meals.isEmpty()) {
                ArrayList<String> recipes = new ArrayList<String>();    

                for (int j = 0; j < meals.size(); j++) {
                    MealEntry meal = meals.get(j);
                    // The id cannot contain a comma, so splitting with limit 2 on restore recovers
                    // both parts.
                    recipes.add(meal.recipeId + "," + meal.recipeName);
                }
                
                outState.putStringArrayList(selectedMealTypes.get(i), recipes);
            }
        }
    }
    
    /**
     * A recipe id paired with the name shown on screen; the id is written to the plan, and the
     * name is used for display and saved state.
     */
    private class MealEntry {
        public long recipeId;
        public String recipeName;
        
        public MealEntry(long recipeId, String recipeName) {
            this.recipeId = recipeId;
            this.recipeName = recipeName;
        }
    }
    
    /**
     * Feeds the autocomplete from cursors built by loadRecipeCursor, one row per recipe with the
     * title in column 1.
     */
    private class RecipeAdapter extends CursorAdapter implements Filterable {
        private LayoutInflater inflater;
        private TextView nameView;
        
        public RecipeAdapter(Context context, Cursor cursor) {
            super(context, cursor);
            context.getContentResolver();
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public String convertToString(Cursor cursor) {
            // Returning the title means a picked suggestion fills the input with the recipe's
            // title.
            final String value = cursor.getString(1);
            return value;
        }
        
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ViewGroup viewGroup = (ViewGroup)view;
            // Expects the text view to be the first child of the auto_complete layout.
            final TextView row = (TextView)viewGroup.getChildAt(0);
            
            row.setText(cursor.getString(1));
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Inflates without a parent, so the list supplies the layout parameters; the title set
            // here is set again by bindView.
            final ViewGroup view = (ViewGroup)inflater.inflate(R.layout.auto_complete, null);
            nameView = (TextView)view.findViewById(R.id.txtName);
            
            nameView.setText(cursor.getString(1));

            return view;
        }
        
        /**
         * Runs when the autocomplete filters on typed text; a provider set with
         * setFilterQueryProvider takes precedence over the local list.
         */
        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            if (getFilterQueryProvider() != null) {
                return getFilterQueryProvider().runQuery(constraint);
            }
            
            // With no filter provider set, the sorted list is narrowed to titles containing the
            // typed text.
            return loadRecipeCursor(constraint);
        }
    }   
}

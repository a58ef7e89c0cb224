package dk.gartania.madplan.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.android.model.Store;

import java.util.ArrayList;

/**
 * Picks recipes for one meal type (extra "mealType"): lists the recipes carrying the meal type's
 * tag, or every recipe when the type has no tag; several can be checked. Returns RESULT_OK with
 * "mealType" and "selectedRecipes" (the checked recipe ids as strings).
 */
public class PlanListOldTagFilter extends MyActivity {
	private String mealType;
	private ListView listView;
	private ArrayList<Recipe> recipes = new ArrayList<Recipe>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_planlistold_tag_filter);
		setupToolbar();
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		mealType = getIntent().getStringExtra("mealType");
		if (mealType != null) {
			setToolbarTitle(mealType);
		}

		Store type = mealType == null ? null : DataStore.getMealTypeByName(mealType);
		String tag = type == null ? null : type.getTag();
		// As elsewhere, an empty tag or the text "null" means no tag
		boolean filter = tag != null && tag.length() > 0 && !tag.equals("null");

		ArrayList<String> titles = new ArrayList<String>();
		for (Recipe recipe : DataStore.getRecipes()) {
			if (!filter || recipe.getTagList().contains(tag)) {
				recipes.add(recipe);
				titles.add(recipe.getTitle());
			}
		}

		listView = (ListView) findViewById(R.id.lv_recipes);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, titles));

		findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ArrayList<String> selected = new ArrayList<String>();
				SparseBooleanArray checked = listView.getCheckedItemPositions();
				for (int i = 0; i < recipes.size(); i++) {
					if (checked.get(i)) {
						selected.add(String.valueOf(recipes.get(i).getId()));
					}
				}
				Intent result = new Intent();
				result.putExtra("mealType", mealType);
				result.putStringArrayListExtra("selectedRecipes", selected);
				setResult(RESULT_OK, result);
				finish();
			}
		});
	}
}

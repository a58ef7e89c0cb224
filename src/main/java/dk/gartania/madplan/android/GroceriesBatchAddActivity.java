/*
 * Turns ingredient lines handed over in an intent into grocery entries. onCreate shows every line
 * ticked and preselects the grocery list last shown. addLines, run by the add button, saves each
 * ticked line with a non-blank name through GroceriesActivity.findOrCreateGrocery and DataStore,
 * then shows the count and finishes with RESULT_OK. ListView positions match indexes in lines,
 * because the adapter wraps that same list object.
 */
package dk.gartania.madplan.android;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.GroceryItem;
import dk.gartania.madplan.android.model.GroceryList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the ingredient lines a recipe or a plan day sends (extra "GROCERYLINES"), lets the user
 * untick lines and pick a grocery list, and adds each ticked line to that list.
 */
public class GroceriesBatchAddActivity extends MyActivity {

	/**
	 * Serializable so that a list of lines can travel as an intent extra; a recipeId of 0 means
	 * the line belongs to no recipe.
	 */
	public static class GroceryLine implements Serializable {
		public String amount;
		public String unit;
		public String name;
		public long recipeId;

		@Override
		public String toString() {
			// Amount "2", unit "dl" and name "milk" give "2 dl milk"; with no amount or unit the
			// trimmed part is empty and the text starts with a space, as in " milk".
			return ((amount != null ? amount : "") + " " + (unit != null ? unit : "")).trim() + " " + name;
		}
	}

	private List<GroceryLine> lines;
	private ListView listView;
	private Spinner listSpinner;
	private ArrayList<GroceryList> groceryLists;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.groceries_batch_add);
		setupToolbar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setToolbarTitle(R.string.groceries_batch_add_title);

		lines = (List<GroceryLine>) getIntent().getSerializableExtra("GROCERYLINES");
		if (lines == null) lines = new ArrayList<GroceryLine>();

		listView = (ListView) findViewById(R.id.list);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setAdapter(new ArrayAdapter<GroceryLine>(this, android.R.layout.simple_list_item_multiple_choice, lines));
		// Every line starts ticked, so the user only unticks what is not wanted.
		for (int i = 0; i != lines.size(); i++) listView.setItemChecked(i, true);

		// The list last shown on the groceries screen is picked first ("All Stores" means list 1).
		groceryLists = new ArrayList<GroceryList>(DataStore.getGroceryLists());
		long lastListId = PreferenceManager.getDefaultSharedPreferences(this).getLong("GROCERIES_LISTID", 1L);
		listSpinner = (Spinner) findViewById(R.id.spinner_groceries_list);
		ArrayAdapter<GroceryList> listAdapter = new ArrayAdapter<GroceryList>(this, android.R.layout.simple_spinner_item, groceryLists);
		listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		listSpinner.setAdapter(listAdapter);
		for (int i = 0; i != groceryLists.size(); i++) {
			// A later match overrides an earlier one; with no matching id the spinner keeps its
			// first entry.
			if (groceryLists.get(i).getId() == lastListId) listSpinner.setSelection(i);
		}
	}

	// XML onClick target of the add button
	public void addLines(View v) {
		GroceryList list = (GroceryList) listSpinner.getSelectedItem();
		// With nothing selected, for instance when there are no grocery lists, the lines go to
		// list 1.
		long listId = list != null ? list.getId() : 1L;
		int added = 0;
		for (int i = 0; i != lines.size(); i++) {
			if (!listView.isItemChecked(i)) continue;
			GroceryLine line = lines.get(i);
			// Blank names are skipped and not counted, so the toast count can be lower than the
			// number of ticked lines.
			if (line.name == null || line.name.trim().length() == 0) continue;
			// Joined and trimmed as in GroceryLine.toString, so a unit alone still gives a
			// quantity such as "dl", and neither gives an empty one.
			String quantity = ((line.amount != null ? line.amount : "") + " " + (line.unit != null ? line.unit : "")).trim();
			GroceryItem g = GroceriesActivity.findOrCreateGrocery(line.name.trim(), quantity, listId, 0L);
			// A recipe id of 0 marks a line with no recipe, so nothing is linked for it.
			if (line.recipeId != 0) g.appendRecipe(String.valueOf(line.recipeId));
			DataStore.saveGrocery(g);
			added++;
		}
		showToast(this, getResources().getString(R.string.groceries_batch_added, added), Toast.LENGTH_LONG);
		setResult(RESULT_OK);
		finish();
	}
}

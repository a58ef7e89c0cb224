/*
 * Lists the pantry as bold group headers and indented item rows. refreshList rebuilds every row
 * from DataStore each time: one header per pantry list, an "All Groups" header if none has that
 * name, then every item, all ordered by FoodPlannerUtils.sortPantryItems. It runs from onCreate
 * and again from onDataChanged after a sync. Only item rows react to taps.
 */
package dk.gartania.madplan.android;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.ShoppingList;
import dk.gartania.madplan.android.model.ShoppingListItem;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.util.ArrayList;

/**
 * The pantry: each pantry group with its items, in the order FoodPlannerUtils.sortPantryItems
 * gives. Tapping an item edits it in AddInventoryItem; the menu adds a new one.
 */
public class PantryListActivity extends MyActivity {

	/** A row of the list: a group header (group set) or an item (item set). */
	public static class PantryRow {
		/**
		 * refreshList sets exactly one of the two fields for each row.
		 */
		public ShoppingList group;
		public ShoppingListItem item;
	}

	private ArrayAdapter<PantryRow> adapter;

	private void refreshList() {
		ArrayList<PantryRow> rows = new ArrayList<PantryRow>();
		// Records whether a stored list already carries the name "All Groups", so that header is
		// not doubled.
		boolean hasAll = false;
		for (ShoppingList group : DataStore.getPantryLists()) {
			PantryRow row = new PantryRow();
			row.group = group;
			rows.add(row);
			hasAll |= "All Groups".equals(group.getName());
		}
		// Items with group id 0 are listed under "All Groups", as AddInventoryItem saves them.
		if (!hasAll) {
			PantryRow row = new PantryRow();
			// A new, unsaved ShoppingList used only for display.
			row.group = new ShoppingList();
			row.group.setName("All Groups");
			rows.add(row);
		}
		for (ShoppingListItem item : DataStore.getPantryItems()) {
			PantryRow row = new PantryRow();
			row.item = item;
			rows.add(row);
		}
		adapter.clear();
		// Emptying and refilling the adapter redraws the list with the sorted rows.
		adapter.addAll(FoodPlannerUtils.sortPantryItems(rows, 0));
		// The help text shows only when there are no pantry items, even if groups exist.
		findViewById(R.id.helptext).setVisibility(DataStore.getPantryItems().isEmpty() ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDataChanged() {
		refreshList();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pantrylist);
		setupToolbar();
		setToolbarTitle(R.string.dashboard_inventory);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ListView list = (ListView) findViewById(R.id.list);
		adapter = new ArrayAdapter<PantryRow>(this, android.R.layout.simple_list_item_1) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A new row view is inflated on every call; convertView is not reused.
				TextView view = (TextView) getLayoutInflater().inflate(android.R.layout.simple_list_item_1, parent, false);
				PantryRow row = getItem(position);
				if (row.group != null) {
					view.setText(row.group.getName());
					view.setTypeface(Typeface.DEFAULT_BOLD);
				} else {
					// Item rows are indented by three spaces and show the name followed by amount
					// and measurement in parentheses.
					view.setText("   " + row.item.getName() + " (" + FoodPlannerUtils.formatAmount(row.item.getQuantity())
							+ " " + row.item.getMeasurement() + ")");
				}
				return view;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				PantryRow row = adapter.getItem(position);
				// Header rows ignore taps.
				if (row.item != null) {
					Intent intent = new Intent(PantryListActivity.this, AddInventoryItem.class);
					// AddInventoryItem gets the item id under INVENTORY_ITEM and edits that item;
					// the add menu entry starts it without the extra to create one.
					intent.putExtra("INVENTORY_ITEM", row.item.getId());
					startActivity(intent);
				}
			}
		});
		// Must come after setAdapter, since refreshList writes into adapter, which is null before.
		refreshList();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_pantrylist, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.add) {
			startActivity(new Intent(this, AddInventoryItem.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

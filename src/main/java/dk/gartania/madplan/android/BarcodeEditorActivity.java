/*
 * Lists the barcodes stored in the local "barcode" table and lets the user remove one from a
 * long-press context menu. loadBarcodes fills three collections from the same query, one row at a
 * time: names, codes and the adapter. Index i in each therefore refers to the same row, and
 * getView relies on this to put the name on the second text line. onCreateContextMenu records the
 * pressed position, and onContextItemSelected uses it to find the code to mark as removed before
 * reloading the list.
 */
package dk.gartania.madplan.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.gartania.madplan.android.data.DataStore;

import java.util.ArrayList;

public class BarcodeEditorActivity extends MyActivity {
	/**
	 * Parallel lists indexed by list position. They must stay in step with the adapter's entries,
	 * because getView and the context menu look values up by position.
	 */
	ArrayList<String> names, codes;
	private ListView barcodeList;
	private ArrayAdapter<String> adapter;
	/**
	 * Set in onCreateContextMenu and read in onContextItemSelected, so the menu must be created
	 * before an item is chosen.
	 */
	private int selectedPosition;

	{
		names = new ArrayList<>();
		codes = new ArrayList<>();
	}

	private void loadBarcodes() {
		// All three are cleared so a reload does not append duplicates. The adapter must already
		// exist, which onCreate ensures by assigning it before calling this.
		names.clear();
		codes.clear();
		adapter.clear();

		String[] cols = { "name", "code" };
		// Only rows with deleted = 0 are loaded, sorted by code in ascending order. Rows removed
		// from the menu stay in the table but no longer appear here.
		final Cursor C = DataStore.getDatabase().query("barcode", cols, "deleted = 0", null, null, null, "code");
		while (C.moveToNext()) {
			names.add(C.getString(0));
			codes.add(C.getString(1));
			adapter.add(C.getString(1));
		}
		adapter.notifyDataSetChanged();
		C.close();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.barcodelist);

		setupToolbar();
		setToolbarTitle(R.string.barcodelist_title);

		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		barcodeList = (ListView) findViewById(R.id.list);

		// Shows the code as the first line and the product name as the second
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View V = super.getView(position, convertView, parent);
				((TextView) V.findViewById(android.R.id.text2)).setText(names.get(position));
				return V;
			}
		};

		barcodeList.setAdapter(adapter);
		registerForContextMenu(barcodeList);


		loadBarcodes();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1: {
				String item_barcode = codes.get(selectedPosition);
				SQLiteDatabase DB = DataStore.getDatabase();
				ContentValues values = new ContentValues();

				// The row is flagged rather than deleted: deleted = 1 hides it from loadBarcodes,
				// and dirty is set to 1 as well.
				values.put("deleted", 1);
				values.put("dirty", 1);

				// Every row with this code is updated, not only the one that was pressed.
				DB.update("barcode", values, "code = ?", new String[]{item_barcode});

				// Reloading rebuilds all three lists so that positions line up again after the row
				// disappears.
				loadBarcodes();

				return true;
			}

		}

		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		selectedPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

		super.onCreateContextMenu(menu, v, menuInfo);

		menu.setHeaderTitle(names.get(selectedPosition));
		// Group 1, item id 1, order 1. The id 1 is the value the switch in onContextItemSelected
		// matches.
		menu.add(1, 1, 1, "Remove");
	}

}

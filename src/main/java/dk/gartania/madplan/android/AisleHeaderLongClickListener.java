/*
 * Long-pressing an aisle header opens the four-entry aisle menu, handled by
 * AisleMenuLongClickListener through the adapter and row kept here; the crossed-off section header
 * is the one header that gets no menu.
 */
package dk.gartania.madplan.android;

import android.app.AlertDialog;
import android.view.View;

class AisleHeaderLongClickListener implements View.OnLongClickListener {
    final GroceriesActivity.GroceryAdapter adapter;
    final GroceriesActivity.ListRow row;

    AisleHeaderLongClickListener(final GroceriesActivity.GroceryAdapter groceryAdapter, final GroceriesActivity.ListRow row) {
        this.adapter = groceryAdapter;
        this.row = row;
    }

    @Override
    public boolean onLongClick(final View view) {

        // The crossed-off header is matched ignoring case, and true is still returned so the long
        // press counts as handled.
        if (adapter.activity.getResources().getString(R.string.groceries_crossedoff_header).equalsIgnoreCase(row.label))
            return true;

        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
        builder.setTitle("Aisle");
        CharSequence[] items = {"Rename Aisle", "Delete Aisle", "Cross Off All", "Delete All Items"};
        // Positions 0 to 3 of the labels above map to rename, delete, cross off all and delete all
        // items in AisleMenuLongClickListener.
        builder.setItems(items, new AisleMenuLongClickListener(this));

        builder.show();

        return true;
    }
}

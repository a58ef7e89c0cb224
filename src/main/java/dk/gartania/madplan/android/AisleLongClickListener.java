/*
 * Long-pressing an aisle row opens a two-entry menu of rename and delete;
 * AisleRenameDeleteListener carries out the choice using the adapter and row held here.
 */
package dk.gartania.madplan.android;

import android.app.AlertDialog;
import android.view.View;

class AisleLongClickListener implements View.OnLongClickListener {
    final GroceriesActivity.GroceryAdapter adapter;
    final GroceriesActivity.ListRow row;

    AisleLongClickListener(final GroceriesActivity.GroceryAdapter groceryAdapter, final GroceriesActivity.ListRow row) {
        this.adapter = groceryAdapter;
        this.row = row;
    }

    @Override
    public boolean onLongClick(final View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
        builder.setTitle("Aisle");
        CharSequence[] items = {"Rename Aisle", "Delete Aisle"};
        builder.setItems(items, new AisleRenameDeleteListener(this));
        builder.show();

        // Returning true consumes the long press, so Android does not also fire a plain click for
        // it.
        return true;
    }
}

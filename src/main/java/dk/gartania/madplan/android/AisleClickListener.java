/*
 * Shows an aisle action menu when an aisle row is tapped; the chosen entry is handled by
 * AisleMenuClickListener, which reads the adapter and row kept here.
 */
package dk.gartania.madplan.android;

import android.app.AlertDialog;
import android.view.View;

class AisleClickListener implements View.OnClickListener {
    final GroceriesActivity.GroceryAdapter adapter;
    final GroceriesActivity.ListRow row;

    AisleClickListener(final GroceriesActivity.GroceryAdapter groceryAdapter, final GroceriesActivity.ListRow row) {
        this.adapter = groceryAdapter;
        this.row = row;
    }

    @Override
    public void onClick(final View view) {

        AlertDialog.Builder builder = new AlertDialog.Builder(adapter.activity);
        builder.setTitle("Aisle");
        // The order of these four labels matters: AisleMenuClickListener acts on the tapped
        // position, 0 to 3, in exactly this order.
        CharSequence[] items = {"Rename Aisle", "Delete Aisle", "Cross Off All", "Delete All Items"};
        builder.setItems(items, new AisleMenuClickListener(this));

        builder.show();
    }
}

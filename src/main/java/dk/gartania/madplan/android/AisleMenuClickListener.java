/*
 * Carries out the entry picked in the tap menu built by AisleClickListener, acting on that
 * listener's row aisle through the activity and DataStore.
 */
package dk.gartania.madplan.android;

import android.content.DialogInterface;

import dk.gartania.madplan.android.data.DataStore;

class AisleMenuClickListener implements DialogInterface.OnClickListener {
    final AisleClickListener clickListener;

    AisleMenuClickListener(final AisleClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {

        // With no row, or no aisle on the row, any choice does nothing, which keeps the aisle
        // calls below from running on null.
        if (clickListener.row != null && clickListener.row.aisle != null) {
            if (which == 0) // Rename cat
            {
                clickListener.adapter.activity.renameAisle(clickListener.row.aisle);
            } else if (which == 1) { // Delete cat
                // After the aisle is removed from storage, refreshList redraws so the deleted
                // aisle disappears from the screen.
                DataStore.deleteGroceryCat(clickListener.row.aisle);
                clickListener.adapter.activity.refreshList();
            } else if (which == 2) { // Cross off all
                // Both bulk actions pass only the aisle id; the delete-all choice is handed to
                // confirmDeleteAisleItems rather than deleting here.
                clickListener.adapter.activity.crossOffStoreItems(clickListener.row.aisle.getId());
            } else if (which == 3) { // Delete all
                clickListener.adapter.activity.confirmDeleteAisleItems(clickListener.row.aisle.getId());
            }
        }

    }
}

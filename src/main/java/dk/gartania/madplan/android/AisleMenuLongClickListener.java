/*
 * Carries out the entry picked in the header long-press menu built by
 * AisleHeaderLongClickListener, acting on that listener's row aisle. Positions 0 to 3 follow the
 * order of the labels set there; any other position does nothing.
 */
package dk.gartania.madplan.android;

import android.content.DialogInterface;

import dk.gartania.madplan.android.data.DataStore;

class AisleMenuLongClickListener implements DialogInterface.OnClickListener {
    final AisleHeaderLongClickListener headerListener;

    AisleMenuLongClickListener(final AisleHeaderLongClickListener headerListener) {
        this.headerListener = headerListener;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {

        if (which == 0) // Rename cat
        {
            headerListener.adapter.activity.renameAisle(headerListener.row.aisle);
        } else if (which == 1) { // Delete cat
            // The delete is followed by refreshList so the list no longer shows the removed aisle.
            DataStore.deleteGroceryCat(headerListener.row.aisle);
            headerListener.adapter.activity.refreshList();
        } else if (which == 2) { // Cross off all
            // Cross off all and delete all items are scoped to the aisle by its id alone.
            headerListener.adapter.activity.crossOffStoreItems(headerListener.row.aisle.getId());
        } else if (which == 3) { // Delete all
            headerListener.adapter.activity.confirmDeleteAisleItems(headerListener.row.aisle.getId());
        }
    }
}

/*
 * Carries out the rename or delete chosen in the two-entry menu from AisleLongClickListener, using
 * that listener's adapter and row.
 */
package dk.gartania.madplan.android;

import android.content.DialogInterface;

import dk.gartania.madplan.android.data.DataStore;

class AisleRenameDeleteListener implements DialogInterface.OnClickListener {
    final AisleLongClickListener longClickListener;

    AisleRenameDeleteListener(final AisleLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {

        // Position 0 is rename and 1 is delete, matching the label order there; other values are
        // ignored.
        if (which == 0) // Rename cat
        {
            longClickListener.adapter.activity.renameAisle(longClickListener.row.aisle);
        } else if (which == 1) { // Delete cat
            // Deleting only removes the aisle in DataStore; refreshList then redraws so the screen
            // matches.
            DataStore.deleteGroceryCat(longClickListener.row.aisle);
            longClickListener.adapter.activity.refreshList();
        }


    }
}

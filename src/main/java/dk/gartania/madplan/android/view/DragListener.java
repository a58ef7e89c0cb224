/*
 * Callbacks DNDListView fires as a row drag starts, moves and ends.
 */
package dk.gartania.madplan.android.view;

import android.view.View;
import android.widget.ListView;

public interface DragListener {

    void onDragStarted(View itemView);

    void onDragMoved(int x, int y, ListView listView);

    void onDragEnded(View itemView);

}

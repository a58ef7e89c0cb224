/*
 * Receives the adapter positions a row was dragged from and to.
 */
package dk.gartania.madplan.android.view;

public interface DropListener {

    void onDrop(int pressedPosition, int dropPosition);
}

/*
 * A marker interface with no methods, taken by DNDListView.setRemoveListener.
 */
package dk.gartania.madplan.android.view;

public interface RemoveListener {
}

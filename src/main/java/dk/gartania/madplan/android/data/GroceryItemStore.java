/*
 * Contract for saving one grocery item and reading back all stored items.
 */
package dk.gartania.madplan.android.data;

import dk.gartania.madplan.android.model.GroceryItem;

import java.util.List;

public interface GroceryItemStore {

    public GroceryItem save(GroceryItem item);

    public List<GroceryItem> getAll();

}

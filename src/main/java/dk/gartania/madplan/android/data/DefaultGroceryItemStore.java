/*
 * Implements GroceryItemStore by passing each call to the static DataStore methods, and save hands
 * back the same item it was given.
 */
package dk.gartania.madplan.android.data;

import dk.gartania.madplan.android.model.GroceryItem;

import java.util.List;

class DefaultGroceryItemStore implements GroceryItemStore {

    @Override
    public GroceryItem save(GroceryItem item) {
        DataStore.saveGrocery(item);
        return item;
    }

    @Override
    public List<GroceryItem> getAll() {
        return DataStore.getGroceries();
    }

}

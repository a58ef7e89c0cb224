package dk.gartania.madplan.android.data;

public class GroceryItemStoreHolder {

    private static GroceryItemStore instance = null;

    /**
     * Creates one shared DefaultGroceryItemStore on first use. Synchronized so that concurrent first calls
     * still create only one.
     */
    public static synchronized GroceryItemStore getInstance() {
        if (instance == null) {
            instance = new DefaultGroceryItemStore();
        }

        return instance;
    }

}

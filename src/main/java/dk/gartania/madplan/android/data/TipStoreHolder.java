package dk.gartania.madplan.android.data;

public class TipStoreHolder {

    private static TipStore instance = null;

    /**
     * Creates one shared DefaultTipStore on first use. Synchronized so that concurrent first calls
     * still create only one.
     */
    public static synchronized TipStore getInstance() {
        if (instance == null) {
            instance = new DefaultTipStore();
        }

        return instance;
    }

}

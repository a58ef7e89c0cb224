/*
 * Runs syncing, push messages, sync on save and backup export and import through the app's own
 * classes against a StandInServer with one registered user. Several devices of that user are
 * played in one process by switchDevice: it parks the live database under a suffix with the
 * current device name, moves the other device's file into place and restores that device's
 * sync_last from lastSync. The other preferences are shared by all devices. setUp writes the
 * credentials before the first restartProcess, and tearDown restarts again after stopping the
 * server, so each test starts with nothing held in memory.
 */
package dk.gartania.madplan.android;

import static dk.gartania.madplan.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.RemoteMessage;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.firebase.MyFirebaseMessagingService;
import dk.gartania.madplan.android.model.DayPlan;
import dk.gartania.madplan.android.model.GroceryItem;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.android.service.SyncHelper;
import dk.gartania.madplan.android.service.SyncService;
import dk.gartania.madplan.android.util.FoodPlannerUtils;
import dk.gartania.madplan.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Sync, push, background sync and backup through the app's own classes against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * The user is registered on the server in setUp and the same credentials are written to the
     * preferences.
     */
    private static final String USER = "anna@example.com", PASS = "secret";

    private StandInServer server;
    private FoodPlannerApplication app;
    private SharedPreferences prefs;
    /**
     * Name of the device whose database is live; the file is parked under this suffix when
     * switching away.
     */
    private String device = "A";
    /**
     * sync_last for each device switched away from; a device not in the map starts with 0.
     */
    private final Map<String, Long> lastSync = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        server.addUser(USER, "Anna", PASS);
        app = (FoodPlannerApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // nosync: saves schedule timer syncs; these tests sync by hand, as "Force sync" does
        TestSupport.useServer(server);
        prefs.edit().putString("sync_user", USER)
                .putString("sync_pass", PASS).putBoolean("nosync", true).commit();
        // Restarting after the preferences are written means DataStore starts empty, with this
        // test's settings.
        restartProcess();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.end();
        server.stop();
        restartProcess();
    }

    @Test
    public void twoDevicesSyncBothWaysAndDeletionsFollow() throws Exception {
        Recipe soup = recipe("Pea soup", "500 g peas");
        // The core temperature is set so that a number field, not only text, is checked on device
        // B.
        soup.setTempCore(75);
        DataStore.persistRecipe(soup, true, 1);
        GroceryItem milk = new GroceryItem();
        milk.setItemName("Milk");
        milk.setAmount("2 l");
        DataStore.persistGrocery(milk, true, 1);
        DayPlan day = new DayPlan();
        // The plan is stored under its date as an int, which getPlanById(20240105) reads back; its
        // recipe list names the soup by id.
        day.setDate(20240105);
        day.setRecipeIds("Dinner:" + soup.getId());
        DataStore.persistPlan(day, true, 1);
        assertEquals("OK", SyncHelper.startSync(app, "Force sync"));

        // Device B has no database file yet and sync_last 0, so everything it has comes from this
        // sync.
        switchDevice("B");
        assertEquals("OK", SyncHelper.startSync(app, "Force sync"));
        Recipe soupOnB = DataStore.getRecipeByTitle("Pea soup");
        assertEquals("500 g peas", soupOnB.getIngredients());
        assertEquals(75, soupOnB.getTempCore());
        assertEquals("Dinner:" + soup.getId(), DataStore.getPlanById(20240105).getRecipeIds());
        GroceryItem milkOnB = DataStore.getGroceryByName("Milk");
        assertEquals("2 l", milkOnB.getAmount());
        milkOnB.setAmount("3 l");
        DataStore.persistGrocery(milkOnB, true, 1);
        // B changes the milk and deletes the soup, and both must reach A.
        DataStore.deleteRecipe(soupOnB);
        assertEquals("OK", SyncHelper.startSync(app, "Force sync"));

        switchDevice("A");
        // Until A syncs, the soup is still there: the deletion only arrives through the sync.
        assertNotNull(DataStore.getRecipeById(soup.getId()));
        assertEquals("OK", SyncHelper.startSync(app, "Force sync"));
        assertEquals("3 l", DataStore.getGroceryByName("Milk").getAmount());
        assertNull(DataStore.getRecipeById(soup.getId()));
        // After a restart the soup is still gone, so the deletion was written to the database and
        // is not only missing from a cache.
        restartProcess();
        assertNull(DataStore.getRecipeById(soup.getId()));
    }

    @Test
    public void syncUploadsImagesAndTakesServerState() throws Exception {
        Recipe soup = DataStore.persistRecipe(recipe("Pea soup", "500 g peas"), true, 1);
        // The file name recipe-<id>.jpg ties the image to the recipe; 200 zero bytes are enough
        // for it to be uploaded.
        try (FileOutputStream out = new FileOutputStream(FoodPlannerUtils.getAppFile("recipe-" + soup.getId() + ".jpg"))) {
            out.write(new byte[200]);
        }
        server.setPro(USER, true, "pro_yearly");
        assertEquals("OK", SyncHelper.startSync(app, "Force sync"));
        // After the upload the recipe's image URL points at the server's /images/ path.
        assertTrue(DataStore.getRecipeById(soup.getId()).getImageUrl().startsWith(server.getUrl() + "/images/"));
        assertFalse(DataStore.getUnits().isEmpty());
        assertTrue(FoodPlannerUtils.isProUnlocked(app));
        assertTrue(FoodPlannerUtils.hasProSubscription());

        prefs.edit().putString("sync_pass", "wrong").commit();
        // A wrong password comes back as an error string from startSync, not as an exception.
        assertEquals("ERROR: Wrong username or password", SyncHelper.startSync(app, "Force sync"));
    }

    @Test
    public void conflictKeepsTheNewerRow() throws Exception {
        // The local row, id 7, is stamped updated 2000.
        DataStore.persistRecipe(new Recipe(row(7, "Stew", "Stir", 2000)), true, 0);

        // An incoming row stamped 1000 is older and loses: the local instructions stay and the row
        // is still marked dirty.
        SyncHelper.applyRow(row(7, "Stew", "Boil", 1000), true);
        Recipe kept = DataStore.getRecipeById(7);
        assertEquals("Stir", kept.getInstructions());
        assertEquals(1, kept.getDirty());

        // An incoming row stamped 3000 is newer and replaces the local one.
        SyncHelper.applyRow(row(7, "Stew", "Simmer", 3000), true);
        assertEquals("Simmer", DataStore.getRecipeById(7).getInstructions());
    }

    @Test
    public void savedItemIsWrittenAndSyncedOnItsOwn() throws Exception {
        // With nosync off, saving the item starts a sync by itself; the test polls until sync_last
        // is set.
        prefs.edit().putBoolean("nosync", false).commit();
        GroceryItem eggs = new GroceryItem();
        eggs.setItemName("Eggs");
        DataStore.saveGrocery(eggs);
        waitFor(() -> prefs.getLong("sync_last", 0) != 0);
        assertEquals(1, server.rows(USER, "grocery").size());
        // The server holds item names URL-encoded, hence the decode.
        assertEquals("Eggs", FoodPlannerUtils.urlDecode(server.rows(USER, "grocery").get(0).getString("itemname")));
    }

    @Test
    public void foregroundSyncSettingHandsSavesToSyncService() {
        // With this setting the save starts SyncService, with a trigger that begins "Item saved".
        prefs.edit().putBoolean("foregeround_sync_on", true).commit();
        GroceryItem eggs = new GroceryItem();
        eggs.setItemName("Eggs");
        DataStore.saveGrocery(eggs);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("trigger").startsWith("Item saved"));
    }

    @Test
    public void pushNewDataSyncsAndNotifies() throws Exception {
        DataStore.persistRecipe(recipe("Pancakes", "3 eggs"), true, 1);
        // Device A uploads the pancakes; B only gets them through the sync the push message
        // starts.
        assertEquals("OK", SyncHelper.startSync(app, "Force sync"));
        switchDevice("B");
        prefs.edit().putBoolean("nosync", false).putBoolean("notify_newdata_off", false).commit();

        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The colId is copied from the stored sync_colid, so it matches the value the app holds.
        service.onMessageReceived(new RemoteMessage.Builder("server").addData("type", "newdata")
                .addData("colId", String.valueOf(prefs.getLong("sync_colid", 0))).addData("sendTo", "GROUP")
                .addData("sender", "bob@example.com").addData("allSchemas", "recipe")
                .addData("title", "New data").addData("message", "Bob added a recipe").build());

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is posted for the new data before the sync is awaited.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        waitFor(() -> prefs.getLong("sync_last", 0) != 0);
        assertEquals("3 eggs", DataStore.getRecipeByTitle("Pancakes").getIngredients());

        service.onNewToken("token-1");
        // A new push token is stored under sync_gcm.
        assertEquals("token-1", prefs.getString("sync_gcm", null));
    }

    @Test
    public void backupRoundTripRestoresWhatWasExported() throws Exception {
        Recipe cake = recipe("Carrot cake", "4 carrots");
        DataStore.persistRecipe(cake, true, 1);
        GroceryItem flour = new GroceryItem();
        flour.setItemName("Flour");
        flour.setAmount("1 kg");
        DataStore.persistGrocery(flour, true, 1);
        // The export is taken as a JSON string and parsed again below, so the import sees only
        // what the text holds.
        String exported = SyncHelper.buildSyncPayload().toString();

        // The restored device has no database, so nothing from the export is there yet.
        switchDevice("restored");
        assertNull(DataStore.getRecipeByTitle("Carrot cake"));
        assertTrue(SyncHelper.applyRemoteRows(new JSONObject(exported)));
        assertEquals("4 carrots", DataStore.getRecipeByTitle("Carrot cake").getIngredients());
        assertEquals("1 kg", DataStore.getGroceryByName("Flour").getAmount());
    }

    private static Recipe recipe(String title, String ingredients) {
        Recipe r = new Recipe();
        r.setTitle(title);
        r.setIngredients(ingredients);
        return r;
    }

    private static JSONObject row(long id, String title, String instructions, long updated) throws Exception {
        // Rows carry their schema and an updated stamp; the conflict test uses the stamp to decide
        // which row wins.
        return new JSONObject().put("_schema", "recipe").put("id", id).put("title", title)
                .put("instructions", instructions).put("updated", updated);
    }

    /** Another device of the same user: its own database and last sync time, fresh caches. */
    private void switchDevice(String to) throws Exception {
        // Pending writes must land in the old device's file before it is renamed away.
        waitFor(() -> !DataStore.hasPendingWrites());
        lastSync.put(device, prefs.getLong("sync_last", 0));
        restartProcess();
        File db = app.getDatabasePath("foodplanner.db");
        // Renaming fails if the database file is missing, which fails the test.
        assertTrue(db.renameTo(new File(db.getPath() + "." + device)));
        // For a device that has never run there is no parked file, so this rename fails and the
        // app starts without a database.
        new File(db.getPath() + "." + to).renameTo(db);
        // A device seen before gets its own sync_last back; a new one starts from 0.
        prefs.edit().putLong("sync_last", lastSync.containsKey(to) ? lastSync.get(to) : 0).commit();
        device = to;
    }

    /** What a new process would see: the database closed and DataStore's caches empty. */
    private static void restartProcess() {
        TestSupport.reset();
    }
}

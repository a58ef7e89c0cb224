/*
 * Robolectric tests that drive the app's activities against a StandInServer created for each test
 * with one registered user. setUp resets TestSupport, then starts the server and hands it to
 * TestSupport; tearDown ends TestSupport before stopping the server. Tests click real views, then
 * poll with waitDialog and waitFor for background results, and read what was launched with
 * assertStarted. Robolectric keeps started intents in a queue that each read consumes, so
 * assertions must follow the order in which the screens were started.
 */
package dk.gartania.madplan.android;

import static dk.gartania.madplan.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.fragment.PreferenceFragment;
import dk.gartania.madplan.android.model.GroceryItem;
import dk.gartania.madplan.android.model.Task;
import dk.gartania.madplan.android.util.LocaleHelper;
import dk.gartania.madplan.server.StandInServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Start, Home, drawer, account and preferences, through the app's own classes. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    /**
     * Credentials of the one account registered on the server in setUp; login() stores them
     * directly, and the login tests type them into the form.
     */
    private static final String USER = "anna@example.com", PASS = "secret";

    private StandInServer server;
    private FoodPlannerApplication app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Runs first, so that the server created below and the preferences read next are set up
        // after whatever the reset clears.
        TestSupport.reset();
        server = StandInServer.start(0);
        server.addUser(USER, "Anna", PASS);
        // The app's default shared preferences, the same store the activities read, so tests set
        // or check login state through these keys.
        app = (FoodPlannerApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        TestSupport.useServer(server);
    }

    @After
    public void tearDown() {
        // TestSupport is ended while the server is still running, and only then is the server
        // stopped.
        TestSupport.end();
        server.stop();
    }

    @Test
    public void appStarts() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertTrue(ctx instanceof FoodPlannerApplication);
        // The launcher intent comes from the manifest; it must resolve to LoginSignupActivity,
        // which then shows the login fragment under loginTag.
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        assertEquals(LoginSignupActivity.class.getName(), launch.getComponent().getClassName());
        LoginSignupActivity activity = Robolectric.buildActivity(LoginSignupActivity.class, launch).setup().get();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(LoginSignupActivity.loginTag));
        assertNotNull(activity.findViewById(R.id.btn_login));
    }

    @Test
    public void aDatabaseThatReachedVersion69ByUpgradingIsUpgradedToTheCurrentOne() {
        // as the step to 69 leaves it: the old pantry table still beside the new one
        Context ctx = RuntimeEnvironment.getApplication();
        // Deletes the app database, so the hand-built file below is the one DataStore opens next.
        DataStore.resetDatabase(ctx);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(ctx.getDatabasePath("foodplanner.db"), null);
        old.execSQL("CREATE TABLE recipe (id INTEGER PRIMARY KEY, dirty INTEGER, deleted INTEGER, title STRING UNIQUE)");
        old.execSQL("CREATE TABLE plan (id INTEGER PRIMARY KEY, dirty INTEGER, deleted INTEGER, date INTEGER UNIQUE, recipeids STRING)");
        old.execSQL("CREATE TABLE pantryitem (id INTEGER PRIMARY KEY, dirty INTEGER, deleted INTEGER, listid STRING, category INTEGER, "
                + "name STRING, quantity DOUBLE, sorting INTEGER, comment STRING, minquantity INTEGER, amountupdated INTEGER, ingredientid INTEGER)");
        old.execSQL("CREATE TABLE pantryitemtmp (id INTEGER PRIMARY KEY)");
        old.execSQL("INSERT INTO pantryitem (id, dirty, deleted, name, quantity) VALUES (1, 0, 0, 'Rice', 2)");
        // Marking the file as version 69 makes the next getDatabase run the upgrade steps from 69
        // up to 72.
        old.setVersion(69);
        old.close();

        SQLiteDatabase db = DataStore.getDatabase();
        assertEquals(72, db.getVersion());
        // Each query throws if the upgrade did not add an updated column to recipe and to plan.
        db.rawQuery("SELECT updated FROM recipe", null).close();
        db.rawQuery("SELECT updated FROM plan", null).close();
        // The Rice row inserted into the old pantryitem table must still be found after the
        // upgrade.
        assertNotNull(DataStore.getPantryItemByName("Rice"));
    }

    @Test
    public void launcherRoutesByLoginState() {
        // A stored sync_user makes the launcher start Home and finish itself.
        prefs.edit().putString("sync_user", USER).commit();
        LoginSignupActivity loggedIn = Robolectric.buildActivity(LoginSignupActivity.class, launcher()).setup().get();
        assertTrue(loggedIn.isFinishing());
        assertStarted(loggedIn, HomeActivity.class);

        // With source set to preference the same activity opens the profile instead, while the
        // user is still stored.
        Intent fromPrefs = new Intent(app, LoginSignupActivity.class).putExtra("source", "preference");
        LoginSignupActivity profile = Robolectric.buildActivity(LoginSignupActivity.class, fromPrefs).setup().get();
        assertStarted(profile, ProfileActivity.class);

        // Without a user, a true skip_login still sends the launcher to Home.
        prefs.edit().remove("sync_user").putBoolean("skip_login", true).commit();
        LoginSignupActivity skipping = Robolectric.buildActivity(LoginSignupActivity.class, launcher()).setup().get();
        assertStarted(skipping, HomeActivity.class);
    }

    @Test
    public void skipOnTheLoginScreenOpensHome() throws Exception {
        LoginSignupActivity login = Robolectric.buildActivity(LoginSignupActivity.class, launcher()).setup().get();
        login.findViewById(R.id.btn_skip).performClick();
        // Skip first shows an info dialog; only its positive button continues to Home.
        click(waitDialog(R.string.txt_info), AlertDialog.BUTTON_POSITIVE);
        assertStarted(login, HomeActivity.class);
        assertTrue(login.isFinishing());
        // Skipping from the login screen opens Home without setting skip_login; in these tests
        // only the preference screen sets it.
        assertFalse(prefs.getBoolean("skip_login", false));
    }

    @Test
    public void homeTilesOpenTheirScreensAndShowTheGroceryCount() {
        GroceryItem milk = new GroceryItem();
        milk.setItemName("Milk");
        milk.setAmount("2 l");
        // Both groceries are persisted with the same flags; Salt differs only in being checked and
        // having amount 0.
        DataStore.persistGrocery(milk, true, 1);
        GroceryItem salt = new GroceryItem();
        salt.setItemName("Salt");
        salt.setAmount("0");
        salt.setChecked(1);
        DataStore.persistGrocery(salt, true, 1);

        HomeActivity home = home();
        assertEquals(app.getString(R.string.app_name), String.valueOf(home.getSupportActionBar().getTitle()));
        // Two groceries are stored but the shopping tile counts one: Milk counts, Salt (checked,
        // amount 0) does not.
        assertEquals("Groceries (1)", ((Button) home.findViewById(R.id.home_btn_shopping)).getText().toString());
        // tiles and screens are parallel arrays: clicking tiles[i] must start screens[i], and each
        // assertStarted consumes that one intent before the next click.
        int[] tiles = { R.id.home_btn_plan, R.id.home_btn_recipes, R.id.home_btn_shopping, R.id.home_btn_inventory,
                R.id.home_btn_mealplans, R.id.home_btn_store };
        Class<?>[] screens = { PlanListOldActivity.class, RecipeListActivity2.class, GroceriesActivity.class,
                PantryListActivity.class, MealPlanListActivity.class, StoreActivity.class };
        for (int i = 0; i < tiles.length; i++) {
            home.findViewById(tiles[i]).performClick();
            assertStarted(home, screens[i]);
        }
    }

    @Test
    public void tipBannerShowsServerTipsAndFollowsTheirLinks() throws Exception {
        // the tips are fetched when the application starts; start it again now that the server is set
        app.onCreate();
        // onCreate fetches the tips in the background; waitFor polls until all five are stored.
        waitFor(() -> DataStore.getAppTips().size() == 5);

        HomeActivity home = home();
        // onPostCreate shows the newest tip, onResume the next one
        TextView banner = home.findViewById(R.id.text);
        assertEquals("Share with your family", banner.getText().toString());
        // Tapping the banner opens a Tip dialog: positive follows the tip's link, neutral moves
        // the banner on to the next tip.
        home.findViewById(R.id.textframe).performClick();
        AlertDialog tip = waitDialog("Tip");
        assertEquals("Family groups share recipes, plans and groceries between accounts.", shadowOf(tip).getMessage().toString());
        click(tip, AlertDialog.BUTTON_POSITIVE);
        // This tip's link leads to family group management.
        assertStarted(home, ManageFamilyGroup.class);

        home.findViewById(R.id.textframe).performClick();
        click(waitDialog("Tip"), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Baking recipes", banner.getText().toString());
        home.findViewById(R.id.textframe).performClick();
        click(waitDialog("Tip"), AlertDialog.BUTTON_POSITIVE);
        // A category link opens the store with the category extra set, here Baking.
        assertEquals("Baking", assertStarted(home, StoreActivity.class).getStringExtra("category"));

        home.findViewById(R.id.textframe).performClick();
        click(waitDialog("Tip"), AlertDialog.BUTTON_NEUTRAL);
        home.findViewById(R.id.textframe).performClick();
        click(waitDialog("Tip"), AlertDialog.BUTTON_POSITIVE);
        // A plan link opens the store detail with planid 101.
        assertEquals(101L, assertStarted(home, StoreDetailActivity.class).getLongExtra("planid", 0));

        home.findViewById(R.id.textframe).performClick();
        click(waitDialog("Tip"), AlertDialog.BUTTON_NEUTRAL);
        home.findViewById(R.id.textframe).performClick();
        AlertDialog noLink = waitDialog("Tip");
        // A tip without a link hides the positive button, so only neutral is offered.
        assertFalse(noLink.getButton(AlertDialog.BUTTON_POSITIVE).isShown());
        click(noLink, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("Help", banner.getText().toString());
        home.findViewById(R.id.textframe).performClick();
        click(waitDialog("Tip"), AlertDialog.BUTTON_POSITIVE);
        // The last tip links to a web address, which is opened with ACTION_VIEW rather than an app
        // screen.
        Intent browser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://helpdesk.example/servicedesk/customer/portal/1", browser.getDataString());
    }

    @Test
    public void homeMenuSyncsAndOpensRemindersHelpAndPro() throws Exception {
        // Stores credentials only; the menu's force sync below is what contacts the server.
        login();
        Task todo = new Task();
        todo.setName("Buy more flour");
        DataStore.saveToDo(todo);
        GroceryItem milk = new GroceryItem();
        milk.setItemName("Milk");
        milk.setAmount("2 l");
        DataStore.persistGrocery(milk, true, 1);

        HomeActivity home = home();
        // The reminders menu item has its own action view holding the badge, so the test clicks
        // that view instead of the menu item.
        View reminders = home.toolbar.getMenu().findItem(R.id.option_home_reminders).getActionView();
        TextView badge = reminders.findViewById(R.id.tv_notify_count);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.VISIBLE, badge.getVisibility());
        reminders.performClick();
        assertStarted(home, NotificationsActivity.class);
        shadowOf(home).clickMenuItem(R.id.option_home_help);
        assertStarted(home, FAQSActivity.class);
        shadowOf(home).clickMenuItem(R.id.option_home_pro);
        assertStarted(home, SubscriptionPlansActivity.class);

        shadowOf(home).clickMenuItem(R.id.option_home_sync);
        // Force sync asks for confirmation; after positive, the locally stored Milk must reach the
        // server's grocery rows for USER.
        click(waitDialog(R.string.forcesync), AlertDialog.BUTTON_POSITIVE);
        // The sync runs in the background, so the server rows are polled rather than checked once.
        waitFor(() -> !server.rows(USER, "grocery").isEmpty());
        assertEquals("Milk", server.rows(USER, "grocery").get(0).getString("itemname"));
    }

    @Test
    public void backWithPendingWritesAsksFirst() throws Exception {
        // no scheduled sync (it would start the saver), and the running saver stopped, so a write stays queued
        prefs.edit().putBoolean("sync_reset", true).commit();
        HomeActivity home = home();
        // saverTask is private, so reflection reaches the running background saver; cancelling it
        // keeps the queued write below from being written before back is pressed.
        Field saver = DataStore.class.getDeclaredField("saverTask");
        saver.setAccessible(true);
        AsyncTask<?, ?, ?> task = (AsyncTask<?, ?, ?>) saver.get(null);
        task.cancel(true);
        // Waits until the cancelled task has finished, so no saver is left to drain pendingWrites.
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        // Queues a grocery row straight into pendingWrites, as a save would before it reaches the
        // database.
        DataStore.PendingWrite write = new DataStore.PendingWrite();
        write.table = "grocery";
        write.values = new ContentValues();
        write.values.put("id", 123456789L);
        write.values.put("itemname", "Milk");
        DataStore.pendingWrites.add(write);

        home.onBackPressed();
        AlertDialog pending = waitDialog(R.string.app_name);
        // With one write pending, back shows a dialog with the count instead of finishing.
        assertEquals("1 changes are not saved yet.", shadowOf(pending).getMessage().toString());
        assertFalse(home.isFinishing());
        // The negative button writes the queued row now: nothing stays pending and Milk is in the
        // grocery table.
        click(pending, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(DataStore.hasPendingWrites());
        assertTrue(DataStore.getDatabase().rawQuery("select id from grocery where itemname = 'Milk'", null).moveToFirst());
        // With nothing pending, back finishes at once.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void drawerOpensPreferencesDialogsShareAndLogin() throws Exception {
        HomeActivity home = home();
        RecyclerView list = home.findViewById(R.id.drawerList);
        // The drawer has seven rows, addressed by position 0 to 6 in the clicks below.
        assertEquals(7, list.getAdapter().getItemCount());

        // Row 0 starts the preferences for a result, so it is read with
        // getNextStartedActivityForResult.
        clickDrawerRow(home, 0);
        assertEquals(PreferenceActivity.class.getName(), shadowOf(home).getNextStartedActivityForResult().intent.getComponent().getClassName());

        clickDrawerRow(home, 1);
        // Row 1 asks first and opens the website only on positive.
        AlertDialog online = waitDialog(R.string.foodplanner_online);
        click(online, AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://mealapp.example", shadowOf(home).getNextStartedActivity().getDataString());

        // Row 2 shares the app's store page link through a chooser wrapping an ACTION_SEND style
        // intent.
        clickDrawerRow(home, 2);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("market.android.com/details?id=dk.gartania.madplan.android"));

        // Row 5 opens login in its preference mode.
        clickDrawerRow(home, 5);
        Intent login = assertStarted(home, LoginSignupActivity.class);
        assertEquals("preference", login.getStringExtra("source"));

        // Row 6 requests the external storage permission; the refusal is then delivered by hand
        // with request code 225.
        clickDrawerRow(home, 6);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // refused: the dialog offers to ask again, Cancel stops asking at startup
        home.onRequestPermissionsResult(225, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_rejected), shadowOf(refused).getMessage().toString());
        click(refused, AlertDialog.BUTTON_NEGATIVE);
        // Cancel in the refusal dialog stores pref_ask_permissions_startup as false.
        assertFalse(prefs.getBoolean("pref_ask_permissions_startup", true));
    }

    @Test
    public void drawerExportsAndImportsTheBackupFile() throws Exception {
        // Export and import touch external storage, so the permission is granted before any drawer
        // click.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        GroceryItem milk = new GroceryItem();
        milk.setItemName("Milk");
        milk.setAmount("2 l");
        DataStore.persistGrocery(milk, true, 1);
        // Waits until the grocery is really in the database, so the export sees it.
        waitFor(() -> !DataStore.hasPendingWrites());
        HomeActivity home = home();
        File backup = new File(Environment.getExternalStorageDirectory(), "foodplanner.backup.txt");
        File old = new File(Environment.getExternalStorageDirectory(), "foodplanner.backup.old.txt");

        // Row 4 exports to foodplanner.backup.txt in external storage and confirms with a toast.
        clickDrawerRow(home, 4);
        assertEquals(app.getString(R.string.backup_done), ShadowToast.getTextOfLatestToast());
        String first = new String(Files.readAllBytes(backup.toPath()));
        assertTrue(first.contains("Milk"));
        // A second export keeps the previous file as foodplanner.backup.old.txt, so the old file
        // must equal the first export.
        clickDrawerRow(home, 4);
        assertEquals(first, new String(Files.readAllBytes(old.toPath())));

        // Emptying the grocery table makes the restore's effect visible.
        DataStore.getDatabase().delete("grocery", null, null);
        // Row 3 imports after a confirm dialog, bringing Milk back.
        clickDrawerRow(home, 3);
        click(waitDialog(R.string.backup_restore_title), AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.backup_restored), ShadowToast.getTextOfLatestToast());
        assertTrue(DataStore.getDatabase().rawQuery("select id from grocery where itemname = 'Milk'", null).moveToFirst());

        backup.delete();
        // With no backup file, import shows a not-found toast instead of the confirm dialog.
        clickDrawerRow(home, 3);
        assertEquals(app.getString(R.string.backup_notfound), ShadowToast.getTextOfLatestToast());

        // an export that can't write shows why and the app goes on
        assertTrue(backup.mkdir());
        // mkdir put a directory where the backup file goes, so writing fails; the toast's message
        // contains the file name.
        clickDrawerRow(home, 4);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(backup.getName()));
    }

    @Test
    public void loginSyncsRemembersTheUserAndReturnsToTheLauncher() throws Exception {
        LoginSignupActivity activity = Robolectric.buildActivity(LoginSignupActivity.class, launcher()).setup().get();
        ((EditText) activity.findViewById(R.id.editText_email)).setText(USER);
        ((EditText) activity.findViewById(R.id.editText_password)).setText(PASS);
        ((CheckBox) activity.findViewById(R.id.cb_rememberMe)).setChecked(true);
        // Remember me is ticked, so the email and password are kept under remember_user and
        // remember_password.
        activity.findViewById(R.id.btn_login).performClick();
        AlertDialog done = waitDialog(R.string.sync_title);
        assertEquals(app.getString(R.string.setup_success), shadowOf(done).getMessage().toString());
        assertEquals(USER, prefs.getString("remember_user", ""));
        assertEquals(PASS, prefs.getString("remember_password", ""));
        // Confirming restarts the launcher activity, which now routes to Home because a user is
        // stored.
        click(done, AlertDialog.BUTTON_POSITIVE);
        assertStarted(activity, LoginSignupActivity.class);
        // the launcher now routes to Home
        assertStarted(Robolectric.buildActivity(LoginSignupActivity.class, launcher()).setup().get(), HomeActivity.class);
    }

    @Test
    public void loginRefusesBadInputAndAWrongPassword() throws Exception {
        LoginSignupActivity activity = Robolectric.buildActivity(LoginSignupActivity.class, launcher()).setup().get();
        EditText email = activity.findViewById(R.id.editText_email);
        EditText password = activity.findViewById(R.id.editText_password);
        // anna.example.com has no @ and is refused with an error on the email field.
        email.setText("anna.example.com");
        password.setText(PASS);
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.setup_emailrequired), String.valueOf(email.getError()));

        email.setText(USER);
        // An empty password is refused the same way on the password field.
        password.setText("");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.setup_passwordrequired), String.valueOf(password.getError()));

        // A wrong password gets past the form; the sync dialog shows the server's error and no
        // sync_user is stored.
        password.setText("wrong");
        activity.findViewById(R.id.btn_login).performClick();
        AlertDialog failed = waitDialog(R.string.sync_title);
        assertTrue(shadowOf(failed).getMessage().toString().contains("Wrong username or password"));
        assertNull(prefs.getString("sync_user", null));
        // the failed sync clears the preferences, but not the server setting: the right password logs in
        click(failed, AlertDialog.BUTTON_POSITIVE);
        password.setText(PASS);
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.setup_success), shadowOf(waitDialog(R.string.sync_title)).getMessage().toString());
    }

    @Test
    public void forgotPasswordRequestsACodeAndResetsWithIt() throws Exception {
        LoginSignupActivity activity = Robolectric.buildActivity(LoginSignupActivity.class, launcher()).setup().get();
        ((EditText) activity.findViewById(R.id.editText_email)).setText(USER);
        // The forgot link opens a choice dialog; negative there and positive in the username
        // dialog request a reset key for the typed email.
        activity.findViewById(R.id.txtview_forget_pass).performClick();
        click(waitDialog(R.string.txt_forgotpassword), AlertDialog.BUTTON_NEGATIVE);
        click(waitDialog(R.string.setup_username), AlertDialog.BUTTON_POSITIVE);
        AlertDialog sent = waitDialog("Success");
        assertEquals("A reset key has been sent to " + USER, shadowOf(sent).getMessage().toString());
        click(sent, AlertDialog.BUTTON_POSITIVE);

        AlertDialog reset = waitDialog(R.string.txt_resetpassword);
        // The reset dialog's view is a LinearLayout with four fields in order: email (filled in),
        // key, new password and confirmation.
        LinearLayout fields = (LinearLayout) shadowOf(reset).getView();
        assertEquals(USER, ((EditText) fields.getChildAt(0)).getText().toString());
        ((EditText) fields.getChildAt(1)).setText(server.resetKey(USER));
        ((EditText) fields.getChildAt(2)).setText("newsecret");
        ((EditText) fields.getChildAt(3)).setText("other");
        // The confirmation differs from the new password, so the fourth field shows
        // err_confirmpassword.
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.err_confirmpassword), String.valueOf(((EditText) fields.getChildAt(3)).getError()));
        ((EditText) fields.getChildAt(3)).setText("newsecret");
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog changed = waitDialog("Success");
        assertTrue(shadowOf(changed).getMessage().toString().startsWith("Your password has been changed"));
        click(changed, AlertDialog.BUTTON_POSITIVE);

        ((EditText) activity.findViewById(R.id.editText_password)).setText("newsecret");
        // Logging in with the new password succeeds, so the reset took effect on the server.
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(app.getString(R.string.setup_success), shadowOf(waitDialog(R.string.sync_title)).getMessage().toString());
    }

    @Test
    public void signupWithEulaCreatesTheAccountAndSyncs() throws Exception {
        LoginSignupActivity activity = Robolectric.buildActivity(LoginSignupActivity.class, launcher()).setup().get();
        activity.findViewById(R.id.btn_layout_signup).performClick();
        // Idling the main looper lets the switch to the signup fragment complete before it is
        // looked up by signupTag.
        ShadowLooper.idleMainLooper();
        View form = activity.getSupportFragmentManager().findFragmentByTag(LoginSignupActivity.signupTag).getView();
        ((EditText) form.findViewById(R.id.editText_name)).setText("Bo");
        ((EditText) form.findViewById(R.id.editText_email)).setText("bo@example.com");
        ((EditText) form.findViewById(R.id.editText_password)).setText("pw1");
        ((EditText) form.findViewById(R.id.editText_cnf_password)).setText("pw1");
        ((CheckBox) form.findViewById(R.id.checkBox_eula)).setChecked(true);
        // Ticking the EULA box shows the agreement; accepting stores ACCEPTED_EULA as 2.
        AlertDialog eula = waitDialog("End user license agreement");
        assertTrue(shadowOf(eula).getMessage().toString().startsWith("End-user licence agreement"));
        click(eula, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2L, prefs.getLong("ACCEPTED_EULA", 0));

        form.findViewById(R.id.btn_signup).performClick();
        AlertDialog done = waitDialog(R.string.sync_title);
        assertEquals(app.getString(R.string.setup_success), shadowOf(done).getMessage().toString());
        // Signup stores the new account's email and name as the logged-in user.
        assertEquals("bo@example.com", prefs.getString("sync_user", ""));
        assertEquals("Bo", prefs.getString("sync_user_name", ""));
        click(done, AlertDialog.BUTTON_POSITIVE);
        assertStarted(activity, LoginSignupActivity.class);
    }

    @Test
    public void signupRefusesMismatchUntickedEulaAndTakenEmail() throws Exception {
        LoginSignupActivity activity = Robolectric.buildActivity(LoginSignupActivity.class, launcher()).setup().get();
        activity.findViewById(R.id.btn_layout_signup).performClick();
        ShadowLooper.idleMainLooper();
        View form = activity.getSupportFragmentManager().findFragmentByTag(LoginSignupActivity.signupTag).getView();
        EditText confirm = form.findViewById(R.id.editText_cnf_password);
        CheckBox eulaBox = form.findViewById(R.id.checkBox_eula);
        ((EditText) form.findViewById(R.id.editText_name)).setText("Anna");
        ((EditText) form.findViewById(R.id.editText_email)).setText(USER);
        ((EditText) form.findViewById(R.id.editText_password)).setText("pw1");
        confirm.setText("pw2");
        form.findViewById(R.id.btn_signup).performClick();
        // pw2 differs from pw1, so the confirm field gets setup_cnfpasserror.
        assertEquals(app.getString(R.string.setup_cnfpasserror), String.valueOf(confirm.getError()));

        confirm.setText("pw1");
        form.findViewById(R.id.btn_signup).performClick();
        // With matching passwords but the EULA unticked, signup is refused with a toast instead.
        assertEquals(app.getString(R.string.err_eula), ShadowToast.getTextOfLatestToast());

        eulaBox.setChecked(true);
        // Neutral opens the agreement's web page and a dialog of that title is still showing;
        // negative then unticks the box.
        click(waitDialog("End user license agreement"), AlertDialog.BUTTON_NEUTRAL);
        assertEquals("http://www.menuservice.example/?page_id=280", shadowOf(activity).getNextStartedActivity().getDataString());
        click(waitDialog("End user license agreement"), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(eulaBox.isChecked());

        eulaBox.setChecked(true);
        click(waitDialog("End user license agreement"), AlertDialog.BUTTON_POSITIVE);
        form.findViewById(R.id.btn_signup).performClick();
        // With every field valid, the server refuses the existing address and the error dialog
        // names it.
        AlertDialog taken = waitDialog("Error");
        assertEquals("An account for " + USER + " already exists", shadowOf(taken).getMessage().toString());
    }

    @Test
    public void googleSignInThatFailsEndsInTheAppsMessage() throws Exception {
        LoginSignupActivity activity = Robolectric.buildActivity(LoginSignupActivity.class, launcher()).setup().get();
        activity.findViewById(R.id.iv_google_plus).performClick();
        Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertNotNull(signIn);
        // Delivers a cancelled result for the sign-in request; the app shows its own error toast
        // and stores no user.
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.google_signin_error), ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("sync_user", null));
    }

    @Test
    public void profileForceSyncsChangesPasswordAndLogsOut() throws Exception {
        login();
        prefs.edit().putString("remember_user", USER).commit();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(USER, ((EditText) profile.findViewById(R.id.editText_email)).getText().toString());
        assertTrue(((TextView) profile.findViewById(R.id.tv_lastsynced)).getText().toString().startsWith("Last Synced : "));

        profile.findViewById(R.id.btn_force_sync).performClick();
        // Force sync from the profile asks first, then reports OK in a sync dialog.
        click(waitDialog(R.string.forcesync), AlertDialog.BUTTON_POSITIVE);
        AlertDialog synced = waitDialog(R.string.sync_title);
        assertEquals("OK", shadowOf(synced).getMessage().toString());
        click(synced, AlertDialog.BUTTON_POSITIVE);

        profile.findViewById(R.id.btn_change_password).performClick();
        AlertDialog change = waitDialog(R.string.txt_changepassword);
        // The change-password dialog holds three fields in order: current, new and repeated new
        // password.
        LinearLayout fields = (LinearLayout) shadowOf(change).getView();
        ((EditText) fields.getChildAt(0)).setText("wrong");
        ((EditText) fields.getChildAt(1)).setText("better");
        ((EditText) fields.getChildAt(2)).setText("better");
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog refused = waitDialog("Error");
        assertEquals("The current password is wrong", shadowOf(refused).getMessage().toString());
        click(refused, AlertDialog.BUTTON_POSITIVE);
        // A wrong current password is refused and leaves the stored sync_pass unchanged.
        assertEquals(PASS, prefs.getString("sync_pass", ""));

        profile.findViewById(R.id.btn_change_password).performClick();
        change = waitDialog(R.string.txt_changepassword);
        fields = (LinearLayout) shadowOf(change).getView();
        ((EditText) fields.getChildAt(0)).setText(PASS);
        ((EditText) fields.getChildAt(1)).setText("better");
        ((EditText) fields.getChildAt(2)).setText("better");
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        click(waitDialog("success"), AlertDialog.BUTTON_POSITIVE);
        // On success the new password replaces sync_pass, so later syncs use it.
        assertEquals("better", prefs.getString("sync_pass", ""));

        profile.findViewById(R.id.btn_logout).performClick();
        click(waitDialog(R.string.txt_confirm), AlertDialog.BUTTON_POSITIVE);
        AlertDialog out = waitDialog(R.string.txt_success);
        assertEquals(app.getString(R.string.txt_logged_out), shadowOf(out).getMessage().toString());
        // Logout clears sync_user but keeps remember_user for the login form.
        assertNull(prefs.getString("sync_user", null));
        assertEquals(USER, prefs.getString("remember_user", ""));
    }

    @Test
    public void preferencesShowLoginSkipWeekStartVersionLanguageAndTheme() throws Exception {
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.fragment_container);
        // With no user logged in, the setup preference is titled Login and opens login in
        // preference mode.
        assertEquals("Login", fragment.findPreference("setup").getTitle().toString());
        clickPreference(fragment, "setup");
        assertEquals("preference", assertStarted(activity, LoginSignupActivity.class).getStringExtra("source"));
        // the week start the plan screens read when it is unset
        assertEquals("Monday", fragment.findPreference("list_weekstart").getSummary().toString());
        // These three are clicked by title, since clickPreference falls back to the title when no
        // key matches.
        clickPreference(fragment, app.getString(R.string.mealtypes_title));
        assertStarted(activity, MealTypeEditActivity.class);
        clickPreference(fragment, app.getString(R.string.weekdays_title));
        assertStarted(activity, WeekDayEditActivity.class);
        clickPreference(fragment, app.getString(R.string.manage_tags));
        assertStarted(activity, TagManagementActivity.class);
        // The version summary ends with the website on its own line.
        assertTrue(fragment.findPreference("version").getSummary().toString().endsWith("\nhttp://foodplanner.example"));

        clickPreference(fragment, "skip_login");
        // skip_login asks with a warning: neutral leaves it false, positive sets it true.
        click(waitDialog("Warning"), AlertDialog.BUTTON_NEUTRAL);
        assertFalse(prefs.getBoolean("skip_login", true));
        clickPreference(fragment, "skip_login");
        click(waitDialog("Warning"), AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("skip_login", false));

        clickPreference(fragment, "change_language");
        AlertDialog languages = waitDialog(R.string.select_language);
        ListView choices = languages.getListView();
        // Finds the Dansk entry by its text rather than by a fixed position in the list.
        int danish = -1;
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if ("Dansk".equals(choices.getAdapter().getItem(i).toString())) danish = i;
        }
        choices.performItemClick(null, danish, 0);
        click(languages, AlertDialog.BUTTON_POSITIVE);
        // Choosing Dansk and confirming saves the code da and shows lang_changed.
        assertEquals("da", LocaleHelper.getLanguage(app));
        assertEquals(app.getString(R.string.lang_changed), ShadowToast.getTextOfLatestToast());

        clickPreference(fragment, "dark_theme");
        assertTrue(prefs.getBoolean("dark_theme", false));
        assertEquals("Please restart the app for this change to take effect.", ShadowToast.getTextOfLatestToast());
        HomeActivity home = home();
        // After dark_theme is switched on, a newly built Home still sets the top drawable (index
        // 1) of the plan tile.
        assertNotNull(((Button) home.findViewById(R.id.home_btn_plan)).getCompoundDrawables()[1]);
    }

    @Test
    public void syncResultsReachTheScreenInFrontOnly() throws Exception {
        // A wrong stored password makes every scheduled sync fail.
        prefs.edit().putString("sync_user", USER).putString("sync_pass", "wrong").commit();
        org.robolectric.android.controller.ActivityController<HomeActivity> controller =
                Robolectric.buildActivity(HomeActivity.class).setup();
        ShadowToast.reset();
        // While Home is resumed, the failed sync reaches it as a toast starting with
        // Synchronization failed!.
        app.scheduleSync(1, "Test sync");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Synchronization failed!"));

        // After pause no screen is in front, so a failing sync must show no toast; the fixed sleep
        // gives that sync time to finish before the check.
        controller.pause();
        ShadowToast.reset();
        app.scheduleSync(1, "Test sync");
        Thread.sleep(3000);
        ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers ----

    private Intent launcher() {
        // The intent the device launcher would send, so activities built with it behave as at app
        // start.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    private void login() {
        // Sets stored credentials directly instead of logging in through the screen, with
        // login_source set to account.
        prefs.edit().putString("sync_user", USER).putString("sync_pass", PASS).putString("login_source", "account").commit();
    }

    private HomeActivity home() {
        // visible() attaches the window so clicks and menu items reach the views; the intent
        // started during setup is then read and dropped, so assertStarted sees only what the test
        // triggers.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();
        shadowOf(home).getNextStartedActivity();
        return home;
    }

    private static Intent assertStarted(Activity from, Class<?> screen) {
        // Takes the oldest started intent not yet read and fails if there is none or if it targets
        // another class.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, expected " + screen.getSimpleName(), next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    private static void clickDrawerRow(HomeActivity home, int position) {
        RecyclerView list = home.findViewById(R.id.drawerList);
        // Scrolls first, since findViewByPosition returns null for a row that is not laid out.
        list.scrollToPosition(position);
        // also parts two taps, which close in time would be read as a double tap
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View row = list.getLayoutManager().findViewByPosition(position);
        // Touches one pixel inside the row's top-left corner; a real down and up pair goes through
        // the drawer's touch handling as a tap would.
        float x = row.getX() + 1, y = row.getY() + 1;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Clicks the preference with this key, or else this title. */
    private static void clickPreference(PreferenceFragment fragment, String key) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Only Preference items are considered; the key is tried first, then the title's text.
            if (item instanceof Preference && (key.equals(((Preference) item).getKey()) || key.equals(String.valueOf(((Preference) item).getTitle())))) {
                list.performItemClick(null, i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails the test when neither a key nor a title matches.
        throw new AssertionError("no preference " + key);
    }

    private AlertDialog waitDialog(int titleRes) throws Exception {
        return waitDialog(app.getString(titleRes));
    }

    private static AlertDialog waitDialog(String title) throws Exception {
        // One-element array so the lambda can hand back the dialog it found.
        AlertDialog[] found = new AlertDialog[1];
        waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Only the latest dialog is checked; a ProgressDialog is skipped because it is also an
            // AlertDialog, and the title must match exactly.
            if (d != null && d.isShowing() && !(d instanceof ProgressDialog)
                    && title.equals(String.valueOf(shadowOf(d).getTitle()))) {
                found[0] = d;
                return true;
            }
            return false;
        });
        return found[0];
    }

    private static void click(AlertDialog dialog, int which) {
        // Idling after the click lets work the listener posted run before the next assertion.
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }
}

/*
 * Robolectric tests that drive the ManageFamilyGroup screen against a StandInServer started fresh
 * for each test. A test logs in by writing sync_user and sync_pass into the default shared
 * preferences, opens the screen, and waits until one of its three group layouts shows. It then
 * clicks through dialogs, using waitForDialog because server answers arrive asynchronously behind
 * a progress dialog. The helpers createGroup and joinDirectly post JSON straight to the sync API,
 * so a test can set up server state without going through the UI.
 */
package dk.gartania.madplan.android;

import static dk.gartania.madplan.android.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.android.service.SyncHelper;
import dk.gartania.madplan.android.service.SyncService;
import dk.gartania.madplan.android.util.FoodPlannerUtils;
import dk.gartania.madplan.server.StandInServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Family groups through ManageFamilyGroup against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FamilyTest {
    /**
     * Both accounts are registered on the server in setUp, with the passwords adminpw and memberpw
     * that the tests pass to login.
     */
    private static final String ADMIN = "admin@example.com", MEMBER = "member@example.com";
    /**
     * Base URL that createGroup and joinDirectly post to, with the paths familygroup/new and
     * familygroup/join.
     */
    private static final String SYNC_BASE = "https://www.sync-service.example/api/sync/";

    /**
     * Replaced inside joinRetriesThenGivesUpWhenTheServerIsGone after that test stops it, so
     * tearDown always stops the instance held here.
     */
    private StandInServer server;
    private Context ctx;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Reset runs before the new server starts and before useServer is pointed at it.
        TestSupport.reset();
        server = StandInServer.start(0);
        ctx = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        TestSupport.useServer(server);
        server.addUser(ADMIN, "Admin", "adminpw");
        server.addUser(MEMBER, "Member", "memberpw");
        // Clears kills recorded by earlier tests, so a wasKilled assertion sees only kills from
        // the current test.
        ShadowProcess.clearKilledProcesses();
    }

    @After
    public void tearDown() {
        TestSupport.end();
        server.stop();
    }

    @Test
    public void openingNeedsALoggedInUserAndNetwork() {
        // No sync_user has been written yet, so the screen finishes itself at once and shows the
        // login toast.
        assertTrue(Robolectric.buildActivity(ManageFamilyGroup.class).setup().get().isFinishing());
        assertTrue(ShadowToast.showedToast("Please sync your Account by logging in from Preferences."));

        login(MEMBER, "memberpw");
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connectivity; the user is logged in, so only the network
        // check can make the screen finish here.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(Robolectric.buildActivity(ManageFamilyGroup.class).setup().get().isFinishing());
        assertTrue(ShadowToast.showedToast(ctx.getString(R.string.err_nointernet)));
    }

    @Test
    public void creatingAGroupNeedsPro() {
        login(ADMIN, "adminpw");
        ManageFamilyGroup screen = open();
        // Without pro status the admin has no group, so the empty layout shows and the create
        // button leads to the upgrade prompt.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.nogroupslayout).getVisibility());
        screen.findViewById(R.id.btn_createNewGroup).performClick();
        AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Upgrade to Pro", shadowOf(upgrade).getTitle().toString());
        // Accepting the upgrade prompt finishes the screen once the main looper has run the queued
        // work.
        upgrade.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void proUserFromSyncCreatesAGroupAndAdminsIt() {
        login(ADMIN, "adminpw");
        server.setPro(ADMIN, true, "pro_yearly");
        // The client learns of the pro status set on the server only through this sync, which must
        // answer "OK" before the create form works.
        assertEquals("OK", SyncHelper.startSync((FoodPlannerApplication) ctx, "test"));
        ManageFamilyGroup screen = open();
        screen.findViewById(R.id.btn_createNewGroup).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        type(form, R.id.et_newgroupname, "Smiths");
        type(form, R.id.et_newgrouppassword, "kitchen");
        // "kitchn" does not match "kitchen", so the click sets an error on the confirm field and
        // the form stays open.
        type(form, R.id.et_newgroupcnfpassword, "kitchn");
        form.findViewById(R.id.btn_creategroup).performClick();
        assertEquals(ctx.getString(R.string.err_newgroupcnfpassword),
                ((EditText) form.findViewById(R.id.et_newgroupcnfpassword)).getError().toString());

        type(form, R.id.et_newgroupcnfpassword, "kitchen");
        form.findViewById(R.id.btn_creategroup).performClick();
        // Skips the progress dialog shown while the request runs and returns the result dialog.
        AlertDialog done = waitForDialog(form);
        assertEquals("Success", shadowOf(done).getTitle().toString());
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming success restarts ManageFamilyGroup as a new activity.
        assertEquals(ManageFamilyGroup.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        ManageFamilyGroup admin = open();
        assertEquals(View.VISIBLE, admin.findViewById(R.id.createdgroupslayout).getVisibility());
        // The group info text quotes the group name, as in 'Smiths'.
        assertTrue(text(admin, R.id.tv_currentgroupinfo).contains("'Smiths'"));
    }

    @Test
    public void joiningChecksTheGroupPasswordThenResetsTheLocalData() throws Exception {
        // createGroup leaves the admin logged in; the next line overwrites the prefs with the
        // member's login.
        createGroup(ADMIN, "adminpw", "Smiths", "kitchen");
        login(MEMBER, "memberpw");
        // The soup is saved before joining, so a later count of zero shows that the join wiped
        // local data.
        saveSoup();
        ManageFamilyGroup screen = open();

        AlertDialog wrong = join(screen, ADMIN, "wrong");
        assertEquals("The group password is wrong", shadowOf(wrong).getMessage().toString());
        wrong.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Dismissing the wrong-password message must not kill the process, and the screen stays
        // usable for the second attempt.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        AlertDialog joined = join(screen, ADMIN, "kitchen");
        assertEquals("Success", shadowOf(joined).getTitle().toString());
        // A successful join flags sync_reset and clears local recipes before the user confirms.
        assertTrue(prefs.getBoolean("sync_reset", false));
        assertEquals(0, soupRows());
        joined.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the join kills the process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        ManageFamilyGroup member = open();
        assertEquals(View.VISIBLE, member.findViewById(R.id.joinedgroupLayout).getVisibility());
        // the next start runs the sync that follows the reset, which lifts its block on scheduled syncs
        Robolectric.buildActivity(LoginSignupActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        // The launcher start queued SyncService on the application; handleIntent runs it
        // synchronously, and afterwards sync_reset is gone.
        Intent sync = shadowOf((FoodPlannerApplication) ctx).getNextStartedService();
        assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
        Robolectric.buildIntentService(SyncService.class, sync).create().handleIntent();
        assertFalse(prefs.contains("sync_reset"));
    }

    @Test
    public void joinRefusedWithLogoutLogsOut() {
        login(MEMBER, "memberpw");
        ManageFamilyGroup screen = open();
        // The stored password no longer matches the server account, so the join request fails on
        // the login check, not on the group.
        prefs.edit().putString("sync_pass", "changed-elsewhere").commit();
        AlertDialog info = join(screen, ADMIN, "kitchen");
        assertEquals("Wrong username or password", shadowOf(info).getMessage().toString());
        // The login is cleared from prefs before the user confirms; confirming then kills the
        // process.
        assertFalse(prefs.contains("sync_user"));
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void joinRetriesThenGivesUpWhenTheServerIsGone() {
        login(MEMBER, "memberpw");
        ManageFamilyGroup screen = open();
        // With the server stopped, every join request fails until the client gives up with an
        // error dialog that says retries were exceeded.
        server.stop();
        screen.findViewById(R.id.btn_joinNewGroup).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        type(form, R.id.et_joingroupname, ADMIN);
        type(form, R.id.et_joingrouppassword, "kitchen");
        form.findViewById(R.id.btn_joingroup).performClick();
        waitFor(() -> "Error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Retries were Exceeded"));
        // a retry is not read as an answer
        assertFalse(ShadowToast.showedToast("An error Occured. Please try again."));
        // A new server is started so that tearDown stops a running instance instead of the one
        // stopped above.
        server = StandInServer.start(0);
    }

    @Test
    public void adminInvitesAndRemovesAMember() throws Exception {
        createGroup(ADMIN, "adminpw", "Smiths", "kitchen");
        ManageFamilyGroup screen = open();
        screen.findViewById(R.id.layout_invitemember).performClick();
        AlertDialog invite = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(invite).getView()).setText("not an e-mail");
        invite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("Please enter correct email Address of Member."));

        ((EditText) shadowOf(invite).getView()).setText("Member@Example.com");
        invite.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog invited = waitForDialog(invite);
        assertEquals("Success", shadowOf(invited).getTitle().toString());

        ManageFamilyGroup admin = open();
        ListView members = admin.findViewById(R.id.groupMembersList);
        // Builds the first row straight from the adapter, without laying out the ListView.
        View row = members.getAdapter().getView(0, null, members);
        assertEquals(MEMBER, ((TextView) row.findViewById(R.id.tv_groupMemberName)).getText().toString());
        // The expand button reveals the remove controls that are hidden in the collapsed row.
        row.findViewById(R.id.btn_memberexpand).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.layout_member_remove).getVisibility());
        row.findViewById(R.id.btn_removemember).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog removed = waitForDialog(confirm);
        assertEquals("Success", shadowOf(removed).getTitle().toString());

        View again = ((ListView) open().findViewById(R.id.groupMembersList)).getAdapter().getView(0, null, members);
        // The removed member is still listed after reopening, with the status "removed".
        assertEquals("removed", ((TextView) again.findViewById(R.id.tv_memberstatus)).getText().toString());
    }

    @Test
    public void adminChangesTheGroupPasswordAndDeletesTheGroup() throws Exception {
        createGroup(ADMIN, "adminpw", "Smiths", "kitchen");
        ManageFamilyGroup screen = open();
        screen.findViewById(R.id.layout_changeGroupPassword).performClick();
        AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(change).getView()).setText("pan");
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("Please enter at least 5 Characters."));
        ((EditText) shadowOf(change).getView()).setText("saucepan");
        change.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Success", shadowOf(waitForDialog(change)).getTitle().toString());
        // A direct join with the new password succeeds, which shows the server took the change.
        assertTrue(joinDirectly(MEMBER, "memberpw", "saucepan").getBoolean("status"));

        screen.findViewById(R.id.layout_deleteCurrentGroup).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Success", shadowOf(waitForDialog(confirm)).getTitle().toString());
        // After deletion a new screen finds no group and shows the empty layout.
        assertEquals(View.VISIBLE, open().findViewById(R.id.nogroupslayout).getVisibility());
    }

    @Test
    public void memberLeavesTheGroup() throws Exception {
        createGroup(ADMIN, "adminpw", "Smiths", "kitchen");
        // The member joins through the API, not the screen, so no local reset happens before the
        // soup is saved.
        assertTrue(joinDirectly(MEMBER, "memberpw", "kitchen").getBoolean("status"));
        login(MEMBER, "memberpw");
        saveSoup();
        ManageFamilyGroup screen = open();
        ListView groups = screen.findViewById(R.id.joinedGroupsList);
        View row = groups.getAdapter().getView(0, null, groups);
        assertEquals("Smiths", ((TextView) row.findViewById(R.id.tv_groupName)).getText().toString());
        row.findViewById(R.id.btn_removeme).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog left = waitForDialog(confirm);
        assertEquals("Success", shadowOf(left).getTitle().toString());
        left.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Leaving the group and confirming clears the soup saved after login.
        assertEquals(0, soupRows());
        assertEquals(View.VISIBLE, open().findViewById(R.id.nogroupslayout).getVisibility());
    }

    /** A recipe saved before joining or leaving, once it is in the database. */
    private static void saveSoup() {
        Recipe recipe = new Recipe();
        recipe.setTitle("Soup");
        DataStore.saveRecipe(recipe);
        // The save lands in the database asynchronously, so this polls until the row count reaches
        // one.
        waitFor(() -> soupRows() == 1);
    }

    private static long soupRows() {
        // Counts only rows titled Soup, so other recipes in the table do not affect the
        // assertions.
        return DatabaseUtils.longForQuery(DataStore.getDatabase(), "select count(*) from recipe where title = ?", new String[] { "Soup" });
    }

    private void login(String user, String password) {
        // commit writes synchronously, so the login is in place before the next screen reads it.
        prefs.edit().putString("sync_user", user).putString("sync_pass", password).commit();
    }

    private void createGroup(String admin, String password, String name, String groupPassword) throws Exception {
        // Marks the admin as pro on the server before asking it to create the group.
        server.setPro(admin, true, "pro_yearly");
        JSONObject request = new JSONObject().put("username", admin).put("password", password)
                .put("groupName", name).put("groupPassword", groupPassword);
        // The server reply is JSON whose status must be true; on anything else the setup fails
        // here.
        assertTrue(new JSONObject(FoodPlannerUtils.postJson(request, SYNC_BASE, "familygroup/new", "UTF-8")).getBoolean("status"));
        // Logs in as the admin only after creation, so the screen opened next shows the admin's
        // group.
        login(admin, password);
    }

    private JSONObject joinDirectly(String user, String password, String groupPassword) throws Exception {
        // The join request names the group by its admin's e-mail and sends the user's password
        // under upassword.
        JSONObject request = new JSONObject().put("username", user).put("upassword", password)
                .put("adminEmail", ADMIN).put("groupPassword", groupPassword);
        return new JSONObject(FoodPlannerUtils.postJson(request, SYNC_BASE, "familygroup/join", "UTF-8"));
    }

    private ManageFamilyGroup open() {
        ManageFamilyGroup screen = Robolectric.buildActivity(ManageFamilyGroup.class).setup().get();
        // The group state loads asynchronously, so this waits until one of the three layouts
        // becomes visible.
        waitFor(() -> screen.findViewById(R.id.nogroupslayout).getVisibility() == View.VISIBLE
                || screen.findViewById(R.id.createdgroupslayout).getVisibility() == View.VISIBLE
                || screen.findViewById(R.id.joinedgroupLayout).getVisibility() == View.VISIBLE);
        return screen;
    }

    private AlertDialog join(ManageFamilyGroup screen, String adminEmail, String groupPassword) {
        screen.findViewById(R.id.btn_joinNewGroup).performClick();
        AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
        type(form, R.id.et_joingroupname, adminEmail);
        type(form, R.id.et_joingrouppassword, groupPassword);
        form.findViewById(R.id.btn_joingroup).performClick();
        return waitForDialog(form);
    }

    /** The next dialog shown after this one. */
    private static AlertDialog waitForDialog(AlertDialog previous) {
        // ProgressDialog extends AlertDialog, so the progress dialog shown during a request is
        // excluded, or it would be returned in place of the result.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Sets the text of a field inside a dialog's content view.
     */
    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Reads a screen TextView's text as a plain String.
     */
    private static String text(ManageFamilyGroup screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}

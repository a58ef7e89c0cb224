/*
 * Shows the to-do list from DataStore in a list view and lets the user add tasks through a dialog,
 * toggle a task's done status or copy it to the grocery list from a long-press menu, and delete
 * done tasks when leaving with back. refreshList rebuilds the adapter from DataStore after
 * creation, after each toggle and after a sync completes. The task long-pressed is kept in a field
 * between building the context menu and handling the chosen item. The dialog button listeners are
 * given this activity, plus the input field or preferences, to act on.
 */
package dk.gartania.madplan.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.GroceryItem;
import dk.gartania.madplan.android.model.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ToDoActivity extends MyActivity {

    /**
     * Set once in onCreate; removeDoneTasks scans this list, while refreshList reads DataStore
     * afresh each time.
     */
    private List tasks;
    private ArrayAdapter adapter;
    /**
     * Set in onCreateContextMenu and read in onContextItemSelected, so it holds the row that
     * opened the current menu.
     */
    private Task selectedTask;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.todos);
        setActionBarTitle("To do list");

        // Get all tasks
        tasks = DataStore.getTasks();

        // Pair tasks and view
        final ListView lv = (ListView) findViewById(R.id.list);
        registerForContextMenu(lv);

        final LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        adapter = new TaskAdapter(this, this, android.R.layout.simple_list_item_1, mInflater);
        lv.setAdapter(adapter);

        // Refresh list
        refreshList();
    }

    /**
     * Clears and refills the adapter, counting status 0 as unfinished; statuses 0, 1, 0 give the
     * subtitle "2 unfinished tasks". The help text shows only when no tasks are loaded.
     */
    final void refreshList() {
        // Update list
        adapter.clear();
        int undoneTasks = 0;
        for (Task t : (List<Task>) DataStore.getTasks()) {
            adapter.add(t);
            if (t.getStatus() == 0) {
                undoneTasks++;
            }
        }

        // Show the help text?
        if (adapter.isEmpty()) {
            findViewById(R.id.helptext).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.helptext).setVisibility(View.GONE);
        }

        setActionBarSubtitle(undoneTasks + " unfinished tasks");
    }

    /**
     * Status 0 becomes 1 and any other value becomes 0; the task is saved before refreshList so
     * the rebuilt list and count reflect the change.
     */
    private void toggleDone(final Task t) {
        if (t.getStatus() == 0) {
            // Toggle done
            t.setStatus(1);
        } else {
            // Reset done
            t.setStatus(0);
        }
        DataStore.saveTask(t);
        refreshList();
    }

    private void copyToGroceries(final Task t) {
        String title = t.getTitle();

        // Extract the item name from low-inventory alerts
        final Pattern p = Pattern.compile("Alert - Low \"(.*?)\" in inventory");
        // find matches anywhere in the title, and the lazy group stops at the first closing quote
        // before " in inventory". The title Alert - Low "Milk" in inventory yields Milk; a title
        // with no match is used whole.
        final Matcher m = p.matcher(title);
        if (m.find()) {
            title = m.group(1);
        }

        // An existing grocery item with this name is reused rather than duplicated; new or reused,
        // its quantity becomes "1" and its checked time is reset to 0.
        GroceryItem item = DataStore.findGroceryItem(title);
        if (item == null) {
            item = new GroceryItem();
            item.setName(title);
        }
        item.setQuantity("1");
        item.setCheckedTime(0L);
        DataStore.saveGroceryItem(item);

        // Notify user
        Toast.makeText(this, "Added " + title + " to groceries", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // info.position indexes the adapter, which holds the same order refreshList loaded.
        selectedTask = (Task) adapter.getItem(info.position);

        menu.setHeaderTitle(selectedTask.getTitle());
        // The group ids 1 and 2 are what onContextItemSelected switches on; both items use item id
        // 0.
        menu.add(1, 0, 0, "Clear task");
        menu.add(2, 0, 0, R.string.inventorylist_copytogroceries);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        switch (item.getGroupId()) {
            case 1:
                trackEvent("Clear task");
                toggleDone(selectedTask);
                break;
            case 2:
                trackEvent("Copy to groceries");
                copyToGroceries(selectedTask);
                break;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getSupportMenuInflater().inflate(R.menu.activity_reminders, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final com.actionbarsherlock.view.MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add:
                // 1001 must match the case in onCreateDialog, which builds the add-task dialog.
                showDialog(1001);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    @Deprecated
    protected Dialog onCreateDialog(final int id) {
        // Any id other than 1001 returns null.
        Dialog d = null;

        switch (id) {
            case 1001:
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Add task");

                final EditText input = new EditText(this);
                input.setText("");
                input.setId(1);
                input.setHint("Task name");
                builder.setView(input);

                builder.setPositiveButton(R.string.dialog_add, new AddTaskListener(this, input));
                d = builder.create();
                break;
        }
        return d;
    }

    @Override
    public void onBackPressed() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preference defaults to true, so the prompt appears until the neutral button's
        // listener is given the preferences to act on.
        if (prefs.getBoolean("PREF_TODO_ASK", true)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.todos_removedone);

            builder.setPositiveButton(R.string.todos_removedone_yes, new ConfirmClearListener(this));

            builder.setNeutralButton(R.string.todos_removedone_always, new AlwaysClearListener(this, prefs));

            builder.setNegativeButton(R.string.todos_removedone_no, new CancelClearListener(this));
            builder.show();
        } else {
            // Without the prompt, done tasks are deleted and the activity finishes directly,
            // without calling super.onBackPressed.
            removeDoneTasks();
            finish();
        }
    }

    /**
     * Any status above 0 counts as done. Tasks are gathered into a separate list first, so no
     * deletion happens while tasks is being iterated.
     */
    final void removeDoneTasks() {
        final List<Task> toRemove = new ArrayList<Task>();
        for (Object o : tasks) {
            final Task t = (Task) o;
            if (t.getStatus() > 0) {
                toRemove.add(t);
            }
        }
        for (Task t : toRemove) {
            DataStore.deleteTask(t);
        }
    }

    @Override
    public void onSyncComplete() {
        // Data may have changed during sync, so the list and unfinished count are rebuilt from
        // DataStore.
        Log.i("FoodPlanner", "Sync complete");
        refreshList();
    }

    @Override
    protected boolean isSyncEnabled() {
        return true;
    }
}

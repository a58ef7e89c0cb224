/*
 * Lists saved recipe revisions, newest first, with an option to inspect one or copy it back onto
 * the live recipe. The list covers one recipe when the recipeid extra names it, and every recipe
 * when that extra is missing or 0. Rows are loaded once in onCreate into an in-memory list that
 * backs the adapter. The context menu works in two steps: onCreateContextMenu records the
 * long-pressed entry and offers only the actions whose fields hold text. onContextItemSelected
 * then acts on that recorded entry.
 */
package dk.gartania.madplan.android;

import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.Recipe;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class RecipeHistoryActivity extends MyActivity {
    /**
     * One revision row; updated is treated as epoch milliseconds when the date is shown.
     */
    private static class HistoryEntry {
        long updated;
        long id;
        String title;
        String ingredients;
        String instructions;
        String tags;
    }

    private ArrayList<HistoryEntry> entries;
    private ArrayAdapter<HistoryEntry> adapter;
    private long recipeId;
    /**
     * Set when a context menu opens and read when one of its items is chosen, so it refers to the
     * row that was long-pressed last.
     */
    private HistoryEntry selectedEntry;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids 1000 to 1002 each show one field in a toast, and 1003 restores the revision.
        switch (item.getItemId()) {
        case 1000:
            showMessage(this, selectedEntry.ingredients, Toast.LENGTH_LONG);
            return true;
        case 1001:
            showMessage(this, selectedEntry.instructions, Toast.LENGTH_LONG);
            return true;
        case 1002:
            showMessage(this, selectedEntry.tags, Toast.LENGTH_LONG);
            return true;
        case 1003:
            // Restoring writes the revision's title, ingredients, instructions and tags over the
            // current recipe and clears its deleted flag, so a deleted recipe comes back too. If
            // no recipe with that id exists, a new one is created with the same id.
            Recipe r = DataStore.getRecipeById(selectedEntry.id);
            if (r == null) {
                r = new Recipe();
                r.setId(selectedEntry.id);
            }
            r.setTitle(selectedEntry.title);
            r.setIngredients(selectedEntry.ingredients);
            r.setInstructions(selectedEntry.instructions);
            r.setTags(selectedEntry.tags);
            r.setDeleted(0);
            DataStore.saveRecipe(r);
            showMessage(this, "Recovered " + selectedEntry.title,
                    Toast.LENGTH_LONG);
            break;
        }

        // Restore ends here and returns false, as any unknown id does, while the show actions
        // return true.
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        recipeId = getIntent().getLongExtra("recipeid", 0);
        entries = new ArrayList<>();
        String clause = null;
        // A zero id leaves the query unfiltered, so every recipe's history is listed.
        if (recipeId != 0) {
            clause = "id = " + recipeId;
        }

        Cursor c = DataStore
                .getDatabase()
                .query("recipehist",
                        new String[] { "histid", "updated", "id", "title",
                                "ingredients", "instructions", "tags", },
                        clause, null, null, null, "updated desc");
        while (c.moveToNext()) {
            HistoryEntry e = new HistoryEntry();
            // Columns are read by position, so these indexes must match the order of the
            // projection in the query.
            e.updated = c.getLong(1);
            e.id = c.getLong(2);
            e.title = c.getString(3);
            e.ingredients = c.getString(4);
            e.instructions = c.getString(5);
            e.tags = c.getString(6);
            entries.add(e);
        }
        c.close();

        setContentView(R.layout.recipe_history);
        setupToolbar();
        ListView lv = (ListView) findViewById(R.id.list);
        lv.setAdapter(adapter = new ArrayAdapter<HistoryEntry>(this,
                android.R.layout.simple_list_item_2, android.R.id.text1,
                entries) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                HistoryEntry e = getItem(position);
                // The base adapter fills text1 from the entry's toString, so the title is written
                // over it afterwards.
                View v = super.getView(position, convertView, parent);
                ((TextView) v.findViewById(android.R.id.text1))
                        .setText(getItem(position).title);
                Date d = new Date(getItem(position).updated);
                String txt = SimpleDateFormat.getDateTimeInstance(
                        SimpleDateFormat.SHORT, SimpleDateFormat.SHORT).format(
                        d);

                // The summary counts lines and tags after the date. For example, ingredients
                // "a\nb\nc" and tags "x,y" add ", 3 ingr., 2 tags". Null, empty and the literal
                // text "null" add nothing.
                if ((e.ingredients != null) && (e.ingredients.length() > 0)
                        && (!e.ingredients.equals("null"))) {
                    String[] arr = e.ingredients.split("\n");
                    txt += ", " + arr.length + " ingr.";
                }
                if ((e.instructions != null) && (e.instructions.length() > 0)
                        && (!e.instructions.equals("null"))) {
                    String[] arr = e.instructions.split("\n");
                    txt += ", " + arr.length + " inst.";
                }
                if ((e.tags != null) && (e.tags.length() > 0)
                        && (!e.tags.equals("null"))) {
                    String[] arr = e.tags.split(",");
                    txt += ", " + arr.length + " tags";
                }
                ((TextView) v.findViewById(android.R.id.text2)).setText(txt);
                return v;
            }
        });

        registerForContextMenu(lv);
        setToolbarTitle(R.string.recover_recipe);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        // The list position carried in the menu info picks the entry.
        AdapterView.AdapterContextMenuInfo ai = (AdapterView.AdapterContextMenuInfo) menuInfo;
        HistoryEntry item = adapter.getItem(ai.position);

        selectedEntry = item;
        menu.setHeaderTitle(item.title + " (" + item.id + ")");

        super.onCreateContextMenu(menu, v, menuInfo);
        // The same emptiness test as the list summary decides which show actions appear; the
        // restore action is always offered.
        if ((selectedEntry.ingredients != null)
                && (selectedEntry.ingredients.length() > 0)
                && (!selectedEntry.ingredients.equals("null"))) {
            menu.add(0, 1000, 0, "Show ingredients");
        }
        if ((selectedEntry.instructions != null)
                && (selectedEntry.instructions.length() > 0)
                && (!selectedEntry.instructions.equals("null"))) {
            menu.add(0, 1001, 0, "Show instructions");
        }
        if ((selectedEntry.tags != null) && (selectedEntry.tags.length() > 0)
                && (!selectedEntry.tags.equals("null"))) {
            menu.add(0, 1002, 0, "Show tags");
        }
        menu.add(0, 1003, 0, "Replace current with this revision");
    }
}

/*
 * Lets the user pick or type a grocery to add to a shopping list. Typed text filters the stored
 * groceries through filterItems into the list, ordered by a saved sorting preference; tapping a
 * row, the add button or the context-menu entry passes the name to addGrocery, which splits off an
 * optional amount and stores it via GroceriesActivity. The list and category ids come from the
 * launching intent in onCreate. Unless the stay-after-add preference is on, the activity then
 * finishes with the new grocery's id as its result.
 */
package dk.gartania.madplan.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.GroceryItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GroceriesAddActivity extends MyActivity {


    private EditText itemInput;
    private ListView listView;
    private ArrayAdapter<GroceryItem> adapter;
    /**
     * Name of the row last long-pressed, set in onCreateContextMenu and read when a context entry
     * is chosen.
     */
    private String selectedName;
    /**
     * Target list from the intent's listid extra, 0 when absent; -1 is turned into 1 when an item
     * is added, and 0 turns off the on-list grouping in both sorts.
     */
    private long listId;
    /**
     * Category from the catId extra, 0 when absent, passed to each findOrCreateGrocery call.
     */
    private long categoryId;



    // Add a grocery item from the given text, which may end in an amount
    // in parentheses, and clear the input field.
    private GroceryItem addGrocery(String itemS){

        // Null or empty text adds nothing and returns null, which callers turn into a result id of
        // 0.
        if (itemS == null || itemS.length() == 0) return null;

        // The lazy name group with an optional trailing parenthesised part splits the amount off
        // the end: "Milk (2 l)" gives name "Milk" and amount "2 l", while "Milk" keeps amount "1".
        // Text whose parentheses are not at the end, such as "a(b)c", stays whole as the name.
        final Pattern pattern = Pattern.compile("^(.+?)(?: ?\\((.+?)\\))?$");
        final Matcher matcher = pattern.matcher(itemS);
        String out = "";
        String amountS = "1";
        if (matcher.matches()) {
            itemS = matcher.group(1);
            if (matcher.group(2) != null)
                amountS = matcher.group(2);
        }

        // A list id of -1 falls back to list 1, and the field keeps that value for later adds.
        if (listId == -1)
            listId = 1;

        out = "ListId: " + listId;
        // The parsed name, amount, list and category go to GroceriesActivity, whose returned item
        // is handed back to the caller.
        GroceryItem grocery = GroceriesActivity.findOrCreateGrocery(itemS, amountS, listId, categoryId);
        final EditText item = (EditText) GroceriesAddActivity.this
                .findViewById(R.id.item);
        // The input is cleared after each add, which also refilters the list through the text
        // watcher.
        item.setText("");

        return grocery;
    }

    // Read if we should stay after adding an item or not
    private boolean isStayAfterAddEnabled() {
        // Reads the groceries_stay_after_add setting, false when never set, so by default the
        // screen closes after an add.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("groceries_stay_after_add", false);
    }


    // Convenience method to display a dialog with a msg.
    private void showMessageDialog(String title, String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(GroceriesAddActivity.this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        builder.show();
    }


    // Show either the text box or the list depending on
    // how many items are in the adapter.
    private void updateEmptyState() {
        // The empty-state text and the list are shown one at a time, never both.
        if (adapter.getCount() == 0) {
            findViewById(R.id.text).setVisibility(View.VISIBLE);
            findViewById(R.id.list).setVisibility(View.GONE);
        } else {
            findViewById(R.id.text).setVisibility(View.GONE);
            findViewById(R.id.list).setVisibility(View.VISIBLE);
        }
    }


    // Fill the list with the groceries matching the input text, in the chosen order
    private void filterItems() {
        // Rebuilds from scratch on each call: the adapter is emptied, then refilled from the
        // stored groceries that are not deleted and whose name contains the input, ignoring case.
        // An empty input matches every name.
        adapter.clear();
        final String matcher = itemInput.getText().toString();
        ArrayList<GroceryItem> tmpItems = new ArrayList<GroceryItem>();
        tmpItems.addAll(DataStore.getGroceries());
        List<SortableGrocery> matches = new ArrayList<SortableGrocery>();
        for (final GroceryItem item : tmpItems) {
            if (item.getDeleted() == 0
                    && item.getItemName().toLowerCase().indexOf(matcher.toLowerCase()) > -1
                    && !matches.contains(item.getItemName())) {
                String tmp = "Adding " + item;
                matches.add(new SortableGrocery(item, item.getItemName()));
            }
        }

        String tmp = "" + matches.toString();

        // A stored value of "a" selects alphabetical order; any other value, including the default
        // "c", sorts by usage.
        if (PreferenceManager.getDefaultSharedPreferences(this).getString("GROCERIES_ADD_SORTING", "c").equalsIgnoreCase("a"))
        {
            // Sort alphabetically
            Collections.sort(matches, new Comparator<SortableGrocery>() {
                @Override
                public int compare(final GroceriesAddActivity.SortableGrocery obj1, final GroceriesAddActivity.SortableGrocery obj2) {
                    // With a list id set, groceries already on that list come first (comparing 0
                    // with 1 gives -1), and ties are broken by lower-case name; with list id 0
                    // only names count.
                    if (listId == 0 || obj1.item.isOnList(listId) == obj2.item.isOnList(listId))
                        return obj1.lowerName.compareTo(obj2.lowerName);
                    else
                    {
                        if (obj1.item.isOnList(listId))
                            return Double.compare(0, 1);
                        return Double.compare(1, 0);
                    }
                }

            });
            for (GroceriesAddActivity.SortableGrocery ma : matches) {
                adapter.add(ma.item);
            }
        }
        else
        {
            // Sort by usage
            for (GroceriesAddActivity.SortableGrocery ma : matches) {
                adapter.add(ma.item);
            }

            adapter.sort(new Comparator<GroceryItem>() {
                @Override
                public int compare(final GroceryItem obj1, final GroceryItem obj2) {
                    // Usage order is descending, so higher getChecked values come first, with the
                    // same on-list-first rule as the alphabetical sort. Items are added before
                    // sorting because this sort runs on the adapter itself.
                    if (listId == 0 || obj1.isOnList(listId) == obj2.isOnList(listId))
                        return -Double.compare(obj1.getChecked(), obj2.getChecked());
                    else
                    {
                        if (obj1.isOnList(listId))
                            return Double.compare(0, 1);
                        return Double.compare(1, 0);
                    }
                }

            });
        }

        updateEmptyState();
    }



    // Show dialog to select the sorting of the list - either alphabetically
    // or by usage.
    public void showSortDialog()
    {
        // The item order defines the indices handled below: 0 stores "c" for last-used order, 1
        // stores "a" for alphabetical.
        final String [] items = new String [] {getResources().getString(R.string.groceries_add_sorting_lastused),
                getResources().getString(R.string.groceries_add_sorting_alpha)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.groceries_add_sorting);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(GroceriesAddActivity.this);
                // The 'which' argument contains the index position of the
                // selected item
                switch (which) {
                    case 0: {
                        // Order last used first
                        pref.edit().putString("GROCERIES_ADD_SORTING", "c").commit();
                        break;
                    }

                    case 1: {
                        // Order name first
                        pref.edit().putString("GROCERIES_ADD_SORTING", "a").commit();
                        break;
                    }
                }

                // Refilters right away so the new order shows without retyping.
                filterItems();
            }
        });

        builder.show();
    }

    // Add the typed item when clicked
    public void click(final View arg0) {


        // Surrounding spaces are dropped before the name is checked and parsed.
        final String itemS = itemInput.getText().toString().trim();

        boolean itemExists = false;
        ArrayList<GroceryItem> gItems = dk.gartania.madplan.android.data.DataStore.getGroceries();
        if (gItems != null && gItems.size() > 0) {
            // The loop runs over an empty list, so no item is reported as existing
            ArrayList<GroceryItem> al = new ArrayList<GroceryItem>();
            for (final GroceryItem gr: al) {
                if (gr.getItemName().equalsIgnoreCase(itemS)) {
                    itemExists = true;
                    break;
                }

            }
        }

        if (itemExists) {
            showMessageDialog("Error", "Error - Item Exists");
        } else {
            // An empty trimmed input makes addGrocery return null, so the result extra becomes 0.
            GroceryItem grocery = addGrocery(itemS);

            // Show a message or finish the activity depending on what user
            // selected in preferences.
            if (isStayAfterAddEnabled())
            {
                // With stay-after-add on, a toast confirms and the screen stays open for more
                // items; otherwise the new id is returned to the caller and the activity closes.
                showMessage(getBaseContext(), getResources().getString(R.string.groceries_toast_added, itemS), Toast.LENGTH_LONG);
            }
            else
            {
                Intent intent = new Intent();
                intent.putExtra("ADDED_GROCERY_ID",
                        grocery!=null?grocery.getId():0);
                GroceriesAddActivity.this.setResult(RESULT_OK, intent);

                finish();
            }
        }


    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The ids 1 and 2 are the ones given to the entries in onCreateContextMenu.
        switch (item.getItemId()) {
            case 1: {
                trackContextClick("Add to list");

                // A hint about short clicks is shown, then the item is added and the activity
                // finishes regardless of the stay-after-add setting.
                showMessageRes(this, R.string.groceries_add_shortclickhelp, Toast.LENGTH_LONG);

                GroceryItem grocery = addGrocery(selectedName);
                Intent intent = new Intent();
                intent.putExtra("ADDED_GROCERY_ID",
                        grocery!=null?grocery.getId():0);
                GroceriesAddActivity.this.setResult(RESULT_OK, intent);
                finish();

                return true;
            }
            case 2: {
                trackContextClick("Delete item");
                // The grocery is looked up by the remembered name and deleted, and the list is
                // refiltered so it vanishes.
                dk.gartania.madplan.android.data.DataStore.deleteGrocery(DataStore.getGroceryByName(selectedName));
                filterItems();
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.groceries_add);
        setupToolbar();
        setToolbarTitle(R.string.groceries_add_title);

        // Both ids default to 0 when the launching intent lacks them; they are read before
        // filterItems, whose sorts use listId.
        listId = getIntent().getLongExtra("listid", 0);
        categoryId = getIntent().getLongExtra("catId", 0);
        itemInput = ((EditText) findViewById(R.id.item));
        itemInput.setSingleLine(true);
        listView = ((ListView) findViewById(R.id.list));

        // Each row shows the GroceryItem's text in the R.id.item view of the grocery_add layout.
        adapter = new ArrayAdapter<GroceryItem>(this,
                R.layout.grocery_add, R.id.item);
        // The adapter is filled before it is attached to the list view.
        filterItems();

        listView.setAdapter(adapter);
        String out = "Items: " + adapter.getCount();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> arg0, final View arg1,
                                    final int arg2, final long arg3) {
                // The row's text goes through addGrocery, so it gets the same amount parsing as
                // typed input.
                String item = arg0.getItemAtPosition(arg2).toString();

                GroceryItem grocery = addGrocery(item);
                if (isStayAfterAddEnabled())
                {
                    showMessage(getBaseContext(), getResources().getString(R.string.groceries_toast_added, item), Toast.LENGTH_LONG);
                }
                else
                {
                    Intent intent = new Intent();
                    intent.putExtra("ADDED_GROCERY_ID",
                            grocery!=null?grocery.getId():0);
                    GroceriesAddActivity.this.setResult(RESULT_OK, intent);

                    GroceriesAddActivity.this.finish();
                }
            }
        });

        // Enables the long-press menu built in onCreateContextMenu for list rows.
        registerForContextMenu(listView);

        // Each change to the input refilters the list; only afterTextChanged does any work.
        itemInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(final Editable arg0) {
                filterItems();
            }

            @Override
            public void beforeTextChanged(final CharSequence arg0,
                                          final int arg1, final int arg2, final int arg3) {
            }

            @Override
            public void onTextChanged(final CharSequence arg0, final int arg1,
                                      final int arg2, final int arg3) {
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        final int itemId = info.position;

        // The position from the menu info picks the row; its name is kept in selectedName for
        // onContextItemSelected.
        selectedName = adapter.getItem(itemId).getItemName();
        menu.setHeaderTitle(selectedName);
        menu.add(1, 1, 1, R.string.groceriesadd_menu_addtolist);
        menu.add(1, 2, 2, R.string.groceriesadd_menu_deleteitem);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_groceriesadd, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {

            // The sort action opens the sort dialog, whose choice is saved and applied at once.
            case R.id.sort: {
                trackOptionClick("Sort");

                showSortDialog();


                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pairs a grocery with its name and a lower-cased copy, so the alphabetical sort compares
     * without case and lowers each name only once.
     */
    public static class SortableGrocery {
        public GroceryItem item;
        public String name;
        public String lowerName;
        public SortableGrocery(GroceryItem item, String name) {
            this.item = item; this.name = name; this.lowerName = name.toLowerCase();
        }
    }
}

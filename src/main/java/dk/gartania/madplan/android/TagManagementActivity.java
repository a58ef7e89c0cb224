/*
 * Lists every tag name, merged from the tags on recipes and the standalone tag records in
 * DataStore. The user can create, delete and rename tags, and can tag or untag many recipes at
 * once. refreshTags rebuilds the sorted tagNames set and refills the shared TagAdapter; the
 * create, delete and rename dialogs write through DataStore and then call it, so the list and the
 * duplicate checks see the new state. The same dialogs open from the long-press context menu and
 * from the icons on each row. When no tags exist, the list holds one quoted help message, and both
 * the context menu and the row icons are suppressed by checking tagNames for emptiness.
 */
package dk.gartania.madplan.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.Record;
import dk.gartania.madplan.android.model.Recipe;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

public class TagManagementActivity extends MyActivity {
	
	private ListView tagListView;
	private TagAdapter tagAdapter;
	/**
	 * Rebuilt by refreshTags and read by the create and rename duplicate checks and by the
	 * empty-placeholder checks. TreeSet ordering is case-sensitive, so "Soup" and "soup" count as
	 * two tags.
	 */
	private TreeSet<String> tagNames;
	
	/**
	 * The builder gets a null positive listener, and the real listener is set on the button only
	 * after show(), when the button exists. A listener set through the builder would close the
	 * dialog on every tap; this way blank or duplicate input keeps the dialog open with an error
	 * on the field.
	 */
	private void showCreateTagDialog() {

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.create_newtag);

		final EditText input = new EditText(this);
		input.setHint(R.string.hint_newtag);
		dialog.setView(input);
		dialog.setPositiveButton(R.string.dialog_ok, null);
		dialog.setNegativeButton(R.string.dialog_cancel, null);

		final AlertDialog d = dialog.create();
		d.show();
		d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String textInput = input.getText().toString();
						// Only the empty string is rejected here; a name made of spaces passes.
						if (textInput == null || textInput.equalsIgnoreCase("")) {
							input.setError(getResources().getText(
									R.string.err_blank_tagname));
							input.requestFocus();
							return;
						}
						if (tagNames.contains(textInput)) {
							input.setError(getResources().getText(
									R.string.err_duplicatetag));
							input.requestFocus();
						} else {
							// A record with deleted set to 0 holds the tag on its own, so it is
							// listed even before any recipe carries it.
							Record tag = new Record();
							tag.setDeleted(0);
							tag.setName(textInput);
							DataStore.saveTag(tag);
							showMessage(TagManagementActivity.this, getResources().getString(R.string.txt_tagcreated), Toast.LENGTH_LONG);
							d.dismiss();
							refreshTags();
						}
					}
				});

	}

	/**
	 * On confirm, strips the tag from every recipe that has it and then deletes every tag record
	 * with that name, so it leaves both sources that refreshTags merges.
	 */
	private void showDeleteTagDialog(final String tagName) {
		new AlertDialog.Builder(this).setTitle(tagName)
				.setMessage(R.string.txt_sure)
				.setNegativeButton(R.string.dialog_cancel, null)
				.setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						List<Recipe> recipes = new ArrayList<Recipe>();
						recipes.addAll(DataStore.getRecipes());
						for (Recipe r : recipes) {
							if (r.getTagList().contains(tagName)) {
								// Rebuilds the comma-separated tag string without the deleted tag,
								// placing commas only between kept entries: deleting b from [a, b,
								// c] gives "a,c", and from [b] gives "".
								String newString = "";
								for (String tag : r.getTagList()) {
									if (tagName.equals(tag)) {
										continue;
									} else {
										if (newString.length() > 0) {
											newString += ",";
										}
										newString += tag;
									}
								}
								r.setTags(newString);
								DataStore.saveRecipe(r);
							}
						}
						List<Record> records = DataStore.getTagsByName(tagName);
						for (Record t : records) {
							DataStore.deleteTag(t);
						}
						refreshTags();
					}
				}).show();

	}

	/**
	 * On OK, rewrites each recipe's tags with the new name in the old one's place, deletes the old
	 * tag records and saves one record under the new name. The builder listener closes the dialog
	 * before validation, so a blank name closes it silently, and an unchanged or duplicate name
	 * closes it with a toast.
	 */
	private void showRenameTagDialog(final String tagName) {
		
		final EditText input = new EditText(this);
		input.setText(tagName);
		
		new AlertDialog.Builder(this).setTitle(R.string.mealplanlist_rename)
		.setView(input)
		.setPositiveButton(R.string.dialog_ok,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String textInput = input.getText().toString();
						if (textInput == null || textInput.equalsIgnoreCase("")) {
							return;
						}
						if (textInput.equals(tagName)) {
							showMessage(TagManagementActivity.this,getResources().getString(R.string.err_duplicatetag), Toast.LENGTH_LONG);
						} else {
							if (tagNames.contains(textInput)) {
								showMessage(TagManagementActivity.this,getResources().getString(R.string.err_duplicatetag), Toast.LENGTH_LONG);
							} else {
								List<Recipe> recipes = new ArrayList<Recipe>();
								recipes.addAll(DataStore.getRecipes());
								for (Recipe r : recipes) {
									if (r.getTagList().contains(tagName)) {
										// The comma goes before every entry after the first, so
										// positions are kept: renaming old to x in [a, old, c]
										// gives "a,x,c".
										String newString = "";
										for (String tag : r.getTagList()) {
											if (newString.length() > 0) {
												newString += ",";
											}
											if (tagName.equals(tag)) {
												newString += textInput;
											} else {
												newString += tag;
											}
										}
										r.setTags(newString);
										DataStore.saveRecipe(r);
									}
								}
								List<Record> records = DataStore.getTagsByName(tagName);
								for (Record t : records) {
									DataStore.deleteTag(t);
								}
								
								// The new record keeps the renamed tag listed even when no recipe
								// carries it.
								Record tag = new Record();
								tag.setDeleted(0);
								tag.setName(textInput);
								DataStore.saveTag(tag);
								
								showMessage(TagManagementActivity.this,getResources().getString(R.string.txt_tagrenamed), Toast.LENGTH_LONG);
								refreshTags();
							}
						}
					}
				}).show();
	}

	/**
	 * Shows every recipe in a multi-choice list, tagged ones first and checked, and on OK applies
	 * only the toggles the user made. Nothing is written before OK, and refreshTags is not called
	 * afterwards.
	 */
	private void showTagUntagDialog(String s) {

		final String tag = s;

		List<Recipe> recipes = DataStore.getRecipes();
		// Sorts the returned list in place by lower-cased title using the locale's Collator.
		Collections.sort(recipes, new Comparator<Recipe>() {

			@Override
			public int compare(Recipe lhs, Recipe rhs) {
				return Collator.getInstance().compare(lhs.getTitle().toLowerCase(), rhs.getTitle().toLowerCase());
			}
		});
		// idArray, titles and checked share one index, so the dialog's clickedIndex maps back to a
		// recipe. For example, with A untagged and B tagged, index 0 is B checked and index 1 is A
		// unchecked.
		final List<Recipe> idArray = new ArrayList<Recipe>(recipes.size());
		List<String> titles = new ArrayList<String>(recipes.size());
		boolean[] checked = new boolean[recipes.size()];

		// Tagged recipes are listed first, checked; the rest follow unchecked
		int count = 0;
		for (Recipe r : recipes) {
			if (r.getTagList().contains(tag)) {
				final Recipe i = r;
				idArray.add(i);

				titles.add(r.getTitle());

				checked[count++] = true;
			}
		}
		for (Recipe r : recipes) {
			if (!r.getTagList().contains(tag)) {
				final Recipe i = r;
				idArray.add(i);

				titles.add(r.getTitle());

				checked[count++] = false;
			}
		}

		// Each toggle puts the recipe in one list and removes it from the other, so a recipe sits
		// in at most one list, once. Checking and then unchecking leaves it only in toUntag.
		final List<Recipe> toTag = new ArrayList<Recipe>();
		final List<Recipe> toUntag = new ArrayList<Recipe>();

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setTitle("Tag/Untag recipes");
		dialog.setMultiChoiceItems(
				(CharSequence[]) titles.toArray(new String[] {}),
				checked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int clickedIndex, boolean isChecked) {
						String msg;
						
						if (isChecked) {
							msg = "Added " + idArray.get(clickedIndex).getTitle() + " to ToTag list";
							toTag.add(idArray.get(clickedIndex));
							toUntag.remove(idArray.get(clickedIndex));
						} else {
							msg = "Added " + idArray.get(clickedIndex).getTitle() + " to ToUntag list";
							toUntag.add(idArray.get(clickedIndex));
							toTag.remove(idArray.get(clickedIndex));
						}
					}
				}).setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						
						String str;
						for (Recipe i : toTag) {
							str = "Tagged " + i.getTitle() + " with " + tag;
							i.addTag(tag);
							DataStore.saveRecipe(i);
						}
						for (Recipe i : toUntag) {
							str = "Untagged " + i.getTitle() + " with " + tag;
							i.removeTag(tag);
							DataStore.saveRecipe(i);
						}
					}
				}).show();
	}

	/**
	 * Builds a new sorted set from every recipe's tag list plus the names of the tag records, then
	 * empties the adapter, reattaches it and adds one row per name. With no names, the single row
	 * is the quoted help sentence.
	 */
	private void refreshTags() {
		tagNames = new TreeSet<String>();
		for (Recipe r : DataStore.getRecipes()) {
			tagNames.addAll(r.getTagList());
		}
		for (Record t : DataStore.getTags()) {
			if (!tagNames.contains(t.getName())) {
				tagNames.add(t.getName());
			}
		}
		System.out.println(tagNames);
		if (!tagAdapter.isEmpty()) {
			tagAdapter.clear();
		}
		tagListView.setAdapter(tagAdapter);
		if (tagNames != null && !tagNames.isEmpty()) {
			String[] s = tagNames.toArray(new String[0]);
			for (int i = 0; i < s.length; i++) {
				tagAdapter.add(s[i]);
			}
		} else {
			String s = "You currently have no tags. Please use the add button below to add a new tag.";
			tagAdapter.add("\"" + s + "\"");
		}
	}

	// CONTEXT MENU:

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The placeholder row shown when there are no tags gets no actions
		if (tagNames.isEmpty()) {
			return;
		}
		// The header is the tag at the pressed position. Each item's group id equals its item id,
		// and onContextItemSelected dispatches on the group id.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		menu.setHeaderTitle((String) tagListView.getAdapter().getItem(info.position));
		menu.add(1, 1, 1, R.string.dialog_delete);
		menu.add(2, 2, 2, R.string.mealplanlist_rename);
		menu.add(3, 3, 3, "Tag/Untag recipes");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Looks the tag up again from the adapter by position rather than keeping it from menu
		// creation.
		String s = (String) tagListView.getAdapter().getItem(menuInfo.position);

		switch (item.getGroupId()) {
		case 1:
			// delete
			showDeleteTagDialog(s);
			break;
		case 2:
			// rename
			showRenameTagDialog(s);
			break;
		case 3:
			// tag/untag
			showTagUntagDialog(s);
			break;
		}

		return super.onContextItemSelected(item);
	}

	// MENU:

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_tag_mgmt, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Only the add item is handled here; any other id goes to the superclass.
		if (id == R.id.add) {
			showCreateTagDialog();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	// Activity Lifecycle:

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tagmanagement);
		setupToolbar();

		// The adapter must exist before refreshTags, which clears and fills it. Registering the
		// ListView gives long-pressed rows the context menu built above.
		tagAdapter = new TagAdapter();
		tagListView = (ListView) findViewById(R.id.lv_tags);
		registerForContextMenu(tagListView);

		refreshTags();
	}

	/**
	 * ArrayAdapter whose rows use listitem_tag, with the tag name in text1. getView wires the
	 * row's rename, tag/untag and delete icons to the same dialogs that the context menu opens.
	 */
	private class TagAdapter extends ArrayAdapter<String> {

		public TagAdapter() {
			super(getBaseContext(), R.layout.listitem_tag, R.id.text1);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows may be recycled through convertView, so the listeners are set again on every
			// call to bind the tag now at this position.
			View v = super.getView(position, convertView, parent);

			final String tag = getItem(position);
			ImageView rename = (ImageView) v.findViewById(R.id.imgRename);
			rename.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showRenameTagDialog(tag);
				}
			});
			ImageView tagUntag = (ImageView) v.findViewById(R.id.imgTagUntag);
			tagUntag.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTagUntagDialog(tag);
				}
			});
			ImageView delete = (ImageView) v.findViewById(R.id.imgDelete);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDeleteTagDialog(tag);
				}
			});

			// The placeholder row shown when there are no tags gets no actions
			if (tagNames.size() == 0) {
				rename.setVisibility(View.GONE);
				tagUntag.setVisibility(View.GONE);
				delete.setVisibility(View.GONE);
			}

			return v;
		}

	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		// Sets the toolbar title text only when titleView is present.
		if (titleView != null) {
			titleView.setText(R.string.manage_tags);
		}
	}
}

/*
 * Shows one stored recipe as a single list: a summary row with servings or yield and a Rescale
 * control, followed by one row per instruction step, both fed into a CombinedListAdapter. The
 * recipe's newline-joined instructions, comma-joined tags and ingredient list are loaded into
 * in-memory lists, which the dialogs edit and saveRecipe flattens back into strings before writing
 * through DataStore. Tapping an instruction row toggles a check mark whose list position is kept
 * in checkedItems and carried across saved instance state. The ingredient dialog autocompletes
 * from stored ingredient lines, pantry items and grocery items through IngredientSuggestAdapter.
 * onCreateView must run loadRecipe before setupList, since the adapters read the lists as soon as
 * the list view asks for rows.
 */
package dk.gartania.madplan.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.cunoraz.tagview.Utils;
import com.obtatia.android.pdk.PDKClient;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.Quantity;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.android.util.FoodPlannerUtils;
import dk.gartania.madplan.android.view.NestedListView;
import dk.gartania.madplan.android.widget.CombinedListAdapter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class RecipeDetailFragment3 extends BaseFragment
{
	private Recipe recipe;
	/**
	 * One entry per non-empty line of the recipe's instructions; rebuilt on every load and joined
	 * back with "\n" by saveRecipe.
	 */
	private ArrayList<String> instructions;
	/**
	 * Ingredients as Quantity objects; saveRecipe writes each one back as its serialize() text on
	 * its own line.
	 */
	private ArrayList<Quantity> ingredients;
	/**
	 * Comma-split tags with empty pieces removed, so "a,,b" is held as ["a", "b"].
	 */
	private ArrayList<String> tags;

	/**
	 * Target amount for scaling; 0 means not scaled. It comes from the "scaleto" argument and is
	 * replaced by the Rescale dialog.
	 */
	private double scaleTo;

	private NestedListView listView;
	private CombinedListAdapter adapter;

	/**
	 * List position of the row that opened the context menu, stored there because
	 * onContextItemSelected only receives the MenuItem.
	 */
	private int contextPosition;
	/**
	 * Offset added to an instruction adapter's local position to find its entry in checkedItems.
	 */
	private int checkedInstructionCount;
	private int checkedIngredientCount;

	List<String> pdkPermissions = new ArrayList<String>();

	/**
	 * Positions in the combined list, not indexes into instructions, so the summary row shifts
	 * every instruction by the summary's row count.
	 */
	private Set<Integer> checkedItems = new HashSet<Integer>();

	/**
	 * Only carried through saved instance state under the same key it is restored from.
	 */
	private boolean pendingPublishReauthorization = false;

	private SharedPreferences prefs;

	/**
	 * The keys stored here are read back in onCreateView; a recipe id of 0 is treated there as no
	 * recipe, which ends in the not-found toast.
	 */
	public static RecipeDetailFragment3 newInstance(int index, long id, double scaleTo)
	{
		RecipeDetailFragment3 f = new RecipeDetailFragment3();

		Bundle args = new Bundle();
		args.putInt("index", index);
		args.putLong("recipeid", id);
		args.putDouble("scaleto", scaleTo);
		f.setArguments(args);

		return f;
	}
	
	/**
	 * Group id for this fragment's context menu items; onContextItemSelected returns false for
	 * items of any other group.
	 */
	private static int instructionMenuGroup = 103;

	/**
	 * Matches the host by simple class name; any host other than RecipeActivity2 is cast to
	 * MyActivity, so a host of a third type throws ClassCastException here.
	 */
	private ActionBar getHostActionBar()
	{
		String activityName = getActivity().getClass().getSimpleName();
		if ("RecipeActivity2".equalsIgnoreCase(activityName))
		{
			return ((RecipeActivity2) getActivity()).getSupportActionBar();
		}

		return ((MyActivity) getActivity()).getSupportActionBar();
	}

	/**
	 * For yield 2.5 with unit "pounds" and scaleTo 5 this gives the recipe_yield label, ": 2.5
	 * pounds", then " - " and the recipe_scaledto label with ": 5". With no unit the recipe_serves
	 * label is used instead, and a NaN yield shows the unknown string.
	 */
	private String describeServings()
	{
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);

		String servings = "";
		if (!Double.isNaN(recipe.getYield()))
		{
			if (recipe.getYieldUnit() != null && recipe.getYieldUnit().length() != 0)
			{
				servings = getResources().getString(R.string.recipe_yield) + ": " + nf.format(recipe.getYield()) + " " + recipe.getYieldUnit();
			}
			else
			{
				servings = getResources().getString(R.string.recipe_serves) + ": " + nf.format(recipe.getYield());
			}
		}
		else
		{
			servings = getResources().getString(R.string.recipe_serves) + ": " + getString(R.string.unknown);
		}

		// The scaled suffix appears only when a target is set (non-zero) and it differs from the
		// stored yield, so scaling 4 servings to 4 shows no suffix.
		if (scaleTo != 0.0 && scaleTo != recipe.getYield())
		{
			servings += " - " + getResources().getString(R.string.recipe_scaledto) + ": " + nf.format(scaleTo);
		}
		return servings;
	}

	/**
	 * Each call opens a new cursor; the three suggestion adapters get one each, and the dismiss
	 * listener in showAddIngredientDialog releases them.
	 */
	private Cursor queryRecipeIngredients()
	{
		Cursor cursor = DataStore.getDatabase().rawQuery("select id as _id,ingredients from recipe where deleted = 0", null);
		return cursor;
	}

	/**
	 * Saving goes through saveRecipe, so confirming the notes also rewrites ingredients,
	 * instructions and tags from the in-memory lists.
	 */
	private void showNotesDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final EditText input = new EditText(getActivity());
		input.setWidth(getActivity().getWindow().getDecorView().getMeasuredWidth());

		if (recipe.hasNotes())
		{
			input.setText(recipe.getNotes());
		}

		builder.setTitle(R.string.recipe_edit_notes);
		builder.setView(input);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				String notes = input.getText().toString();
				recipe.setNotes(notes);
				saveRecipe();
				adapter.notifyDataSetChanged();
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * The text is split at its first space into a number and a unit: "2.5 pounds" stores yield 2.5
	 * with unit "pounds", "4" stores yield 4 with an empty unit, and "2,5 kg" parses as 2.5
	 * because commas become dots.
	 */
	private void showYieldDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.recipe_setyield);
		builder.setMessage("For servings, just enter a number (4), for yield, enter amount and unit (2.5 pounds)");
		final EditText input = new EditText(getActivity());

		builder.setView(input);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				String s = input.getText().toString().trim();
				String numberS = s;
				String unitS = "";

				// Only the first space splits, so "1 1/2 cups" gives number "1" and unit "1/2
				// cups".
				if (s.indexOf(" ") > -1)
				{
					numberS = s.substring(0, s.indexOf(" "));
					unitS = s.substring(s.indexOf(" ") + 1);
				}

				try
				{
					double yield = Double.parseDouble(numberS.replace(",", "."));
					recipe.setYield(yield);
					recipe.setYieldUnit(unitS);
					saveRecipe();

					// The recipe is saved first, then refreshRecipe reloads it from DataStore,
					// replacing the in-memory lists with what was just written.
					updateTitleAndSubtitle();
					refreshRecipe();
				}
				catch (NumberFormatException e)
				{
					// On a parse failure nothing is set or saved; the recipe keeps its old yield
					// and unit.
					showToast(getActivity().getBaseContext(), "Could not parse number: " + s, Toast.LENGTH_LONG);
				}
			}
		});

		builder.show();
	}

	/**
	 * Each Quantity's serialized text goes on its own line with no trailing newline; an empty list
	 * gives an empty string.
	 */
	private String joinIngredientNames(List<Quantity> ingredients)
	{
		StringBuilder joined = new StringBuilder();
		for (Quantity q : ingredients)
		{
			if (joined.length() > 0)
			{
				joined.append("\n");
			}
			joined.append(q.serialize());
		}

		return joined.toString();
	}

	private String joinLines(List<String> lines)
	{
		return join(lines, "\n");
	}

	/**
	 * Puts the separator only between items: ["a", "b"] with "," gives "a,b", and one item gives
	 * that item alone.
	 */
	private String join(List<String> lines, String badassString)
	{
		StringBuilder joined = new StringBuilder();
		for (String s : lines)
		{
			if (joined.length() > 0)
			{
				joined.append(badassString);
			}
			joined.append(s);
		}

		return joined.toString();
	}

	/**
	 * Removing through the iterator avoids ConcurrentModificationException during the loop. Only
	 * zero-length strings are dropped; whitespace-only strings stay.
	 */
	public static void removeEmptyStrings(ArrayList<String> values)
	{
		Iterator<String> iterator = values.iterator();
		while (iterator.hasNext())
		{
			String value = iterator.next();
			if (value.length() == 0)
			{
				iterator.remove();
			}
		}
	}

	private void showRenameDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		final EditText input = new EditText(getActivity());
		input.setWidth(getActivity().getWindow().getDecorView().getMeasuredWidth());

		input.setText(recipe.getTitle());

		builder.setTitle(R.string.recipe_rename_title);
		builder.setView(input);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				String title = input.getText().toString();
				recipe.setTitle(title);
				saveRecipe();
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, null);

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Every change that should persist must pass through here or DataStore.saveRecipe. The Next
	 * buttons in the add dialogs change the lists but leave the save to a later call.
	 */
	private void saveRecipe()
	{
		recipe.setIngredients(joinIngredientNames(ingredients));
		recipe.setInstructions(joinLines(instructions));
		recipe.setTags(join(tags, ","));

		DataStore.saveRecipe(recipe);
	}

	/**
	 * The click handler treats view type 0 as the summary row and type 1 as an instruction row.
	 */
	private void setupList()
	{
		adapter = new CombinedListAdapter();
		adapter.addAdapter(new RecipeSummaryAdapter());
		adapter.addAdapter(new InstructionListAdapter());
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, final View view, final int position, final long id)
			{
				// Refreshes the position offsets before any checked state is read or changed.
				getCheckedCounts();

				Log.e("Avery", "View Type " + adapter.getItemViewType(position) + " POSITION " + position);

				// With no instructions but an http or https source, the only type 1 row is the
				// "View instructions at" placeholder, and tapping it opens the source instead of
				// toggling a check.
				if (adapter.getItemViewType(position) == 1)
				{
					if (adapter.getItemViewType(position) == 1 && instructions.size() == 0 && recipe.getSource() != null
						&& (recipe.getSource().startsWith("http://") || recipe.getSource().startsWith("https://")))
					{
						// ACTION_VIEW on the source address; a failure to start an activity, such
						// as none being able to handle it, is caught and shown as a toast.
						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(recipe.getSource()));
						try
						{
							startActivity(i);
						}
						catch (Exception e)
						{
							showToast(getActivity().getBaseContext(), "Could not show source", Toast.LENGTH_LONG);
						}
						return;
					}
					else
					{
						// The row's view is updated right away, and the position is recorded so
						// that getView redraws the same state after scrolling or a data change.
						if (checkedItems.contains(position))
						{
							((ImageView) view.findViewById(R.id.check)).setVisibility(View.GONE);
							checkedItems.remove(position);
						}
						else
						{
							((ImageView) view.findViewById(R.id.check)).setImageResource(R.drawable.ic_menu_tick);
							((ImageView) view.findViewById(R.id.check)).setVisibility(View.VISIBLE);
							checkedItems.add(position);
						}

					}
				}
				// Tapping the summary row opens the same yield dialog as tapping its label.
				if (adapter.getItemViewType(position) == 0)
				{
					showYieldDialog();
				}
			}
		});
	}

	/**
	 * Sets checkedInstructionCount from the row count of the first child adapter, the summary
	 * adapter added first in setupList, which always reports one row. Instruction i therefore sits
	 * at combined position 1 + i.
	 */
	private void getCheckedCounts()
	{
		int count = 0;
		for (int i = 0; i < 5; i++)
		{
			count = count + adapter.getAdapterCount(i);
		}

		int count2 = 0;
		for (int i = 7; i < 9; i++)
		{
			count2 = count2 + adapter.getAdapterCount(i);
		}

		checkedIngredientCount = count;
		checkedInstructionCount = adapter.getAdapterCount(0);

	}

	/**
	 * With reload true the recipe is fetched again by id before the lists are rebuilt. "\r?\n"
	 * accepts both line endings: "Step 1\r\n\r\nStep 2" splits to ["Step 1", "", "Step 2"] and
	 * then loses the empty middle entry.
	 */
	private void loadRecipe(boolean reload)
	{
		String title = "";

		if (reload)
		{
			recipe = DataStore.getRecipeById(recipe.getId());
		}

		title = "Showing recipe: " + recipe.getTitle();
		ingredients = recipe.getIngredientList();
		instructions = new ArrayList<String>();
		if (recipe.getInstructions() != null)
		{
			instructions.addAll(Arrays.asList(recipe.getInstructions().split("\r?\n")));
		}
		removeEmptyStrings(instructions);

		tags = new ArrayList<String>();
		if ((recipe.getTags() != null))
		{
			tags.addAll(Arrays.asList(recipe.getTags().split(",")));
		}
		removeEmptyStrings(tags);
	}

	/**
	 * A rating of 4 adds "4/5 - " and then the servings text; rating 0 and a zero or NaN yield add
	 * nothing. Zero fraction digits round 3.6 to "4".
	 */
	private void updateTitleAndSubtitle()
	{
		StringBuilder b = new StringBuilder();
		if (recipe.getRating() > 0)
		{
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(0);
			b.append(nf.format(recipe.getRating())).append("/5 - ");
		}

		if (recipe.getYield() != 0 && !Double.isNaN(recipe.getYield()))
		{
			b.append(describeServings());
		}

		// Any exception, including the ClassCastException from a host that is not a MyActivity,
		// falls back to setting the action bar subtitle directly.
		try
		{
			((MyActivity) getActivity()).setToolbarSubtitle(b.toString());
			((MyActivity) getActivity()).refreshGoProButton();
		}
		catch (Exception e)
		{
			getHostActionBar().setSubtitle(b.toString());
		}
	}

	/**
	 * A position of -1 adds new ingredients, and a position of 0 or more edits that entry of
	 * ingredients. Modes 0, 1 and 2 of the suggestion adapters fill amount, unit and name.
	 */
	public void showAddIngredientDialog(View v, final int position)
	{
		final AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());

		ad.setTitle(R.string.recipe_addingredient_title);

		LayoutInflater li = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View addView = li.inflate(R.layout.dialog_addingredient, null);

		final AutoCompleteTextView amount = (AutoCompleteTextView) addView.findViewById(R.id.amount);
		final AutoCompleteTextView unit = (AutoCompleteTextView) addView.findViewById(R.id.unit);
		final AutoCompleteTextView name = (AutoCompleteTextView) addView.findViewById(R.id.name);
		final EditText preparation = (EditText) addView.findViewById(R.id.preparation);

		amount.setAdapter(new IngredientSuggestAdapter(getActivity(), queryRecipeIngredients(), 0));
		unit.setAdapter(new IngredientSuggestAdapter(getActivity(), queryRecipeIngredients(), 1));
		name.setAdapter(new IngredientSuggestAdapter(getActivity(), queryRecipeIngredients(), 2));

		if (position >= 0)
		{
			Quantity q = ingredients.get(position);
			amount.setText(q.describeAmount());
			unit.setText(q.getUnit());
			name.setText(q.getName());
			preparation.setText(q.getNote());
		}

		// Input caps are 7 characters for amount, 6 for unit and 60 for name and preparation.
		amount.setFilters(new InputFilter[] { new InputFilter.LengthFilter(7) });
		unit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
		name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(60) });
		preparation.setFilters(new InputFilter[] { new InputFilter.LengthFilter(60) });

		ad.setView(addView);

		// Replaced after show() so the buttons do not dismiss the dialog by themselves
		ad.setPositiveButton(R.string.dialog_add_finish, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1)
			{
			}
		});

		ad.setNegativeButton(R.string.dialog_next, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		final AlertDialog dialog = ad.create();
		// changeCursor(null) closes each adapter's current cursor, including the one opened by
		// queryRecipeIngredients.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d)
			{
				((CursorAdapter) amount.getAdapter()).changeCursor(null);
				((CursorAdapter) unit.getAdapter()).changeCursor(null);
				((CursorAdapter) name.getAdapter()).changeCursor(null);
			}
		});
		dialog.show();

		// getButton only returns the buttons after show(), which is why these listeners are
		// attached at this point.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				Editable amountS = amount.getText();
				Editable unitS = unit.getText();
				Editable nameS = name.getText();
				Editable notesS = preparation.getText();

				Quantity q = new Quantity();
				// The amount text is handed to Quantity.parse, while unit, name and note are
				// stored as typed.
				q.parse(amountS.toString());
				q.setUnit(unitS.toString());
				q.setName(nameS.toString());
				q.setNote(notesS.toString());

				if (position >= 0)
				{
					ingredients.set(position, q);
				}
				else
				{
					ingredients.add(q);
				}

				// Registers the ingredient name in the store whenever an entry is accepted.
				DataStore.getOrCreateIngredient(nameS.toString());

				adapter.notifyDataSetChanged();
				// Finish refreshes the list, saves the whole recipe and then closes the dialog.
				saveRecipe();
				dialog.dismiss();

			}
		});

		// Next keeps the dialog open and leaves the save to a later call. When editing (position
		// >= 0), each press writes to that same index again.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				Editable amountS = amount.getText();
				Editable unitS = unit.getText();
				Editable nameS = name.getText();
				Editable notesS = preparation.getText();

				Quantity q = new Quantity();
				q.parse(amountS.toString());
				q.setUnit(unitS.toString());
				q.setName(nameS.toString());
				q.setNote(notesS.toString());

				if (position >= 0)
				{
					ingredients.set(position, q);
				}
				else
				{
					ingredients.add(q);
				}

				DataStore.getOrCreateIngredient(nameS.toString());

				adapter.notifyDataSetChanged();

				// Clearing the fields and focusing amount readies the form for the next entry.
				amount.setText("");
				unit.setText("");
				name.setText("");
				preparation.setText("");
				amount.requestFocus();
			}
		});
	}

	/**
	 * Follows the same pattern as the ingredient dialog: position -1 appends and a position of 0
	 * or more replaces that step. Finish saves and closes, while Next only updates the list and
	 * clears the field.
	 */
	public void showInstructionDialog(View v, final int position)
	{
		final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
		final EditText ed = new EditText(getActivity());
		if (position >= 0)
		{
			ed.setText(instructions.get(position));
		}
		// Capitalises the first letter of each sentence typed into the step.
		ed.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		ed.setWidth(getActivity().getWindow().getDecorView().getMeasuredWidth());

		b.setTitle(R.string.recipe_addinstruction_header);
		b.setMessage(R.string.recipe_addinstruction_message);
		b.setView(ed);

		b.setPositiveButton(R.string.dialog_add_finish, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{

			}
		});

		b.setNegativeButton(R.string.dialog_next, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		final AlertDialog dialog = b.create();
		dialog.show();

		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				String s = ed.getText().toString();
				if (position >= 0)
				{
					instructions.set(position, s);
				}
				else
				{
					instructions.add(s);
				}

				adapter.notifyDataSetChanged();
				saveRecipe();
				dialog.dismiss();
			}
		});

		// Does not call saveRecipe; the added steps reach the store only when a later save runs.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view)
			{
				String s = ed.getText().toString();
				if (position >= 0)
				{
					instructions.set(position, s);
				}
				else
				{
					instructions.add(s);
				}

				adapter.notifyDataSetChanged();
				ed.setText("");
			}
		});
	}

	public void showAddMenu()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		String[] items = new String[] { getResources().getString(R.string.txt_add_ingredient), getResources().getString(R.string.txt_add_instruction),
			getResources().getString(R.string.recipe_edit_notes) };
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				// The index follows the order of items: 0 adds an ingredient, 1 adds an
				// instruction, 2 edits notes.
				switch (which)
				{
					case 0:
						showAddIngredientDialog(null, -1);
						break;
					case 1:
						showInstructionDialog(null, -1);
						break;
					case 2:
						showNotesDialog();
						break;
					default:
						break;
				}
			}
		});
		builder.show();
	}

	/**
	 * The null checks let this run before onCreateView has loaded a recipe or built the adapter.
	 */
	public void refreshRecipe()
	{
		if (recipe != null)
		{
			loadRecipe(true);
		}

		if (adapter != null)
		{
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Every result is handed to the PDK client before this fragment's own request code is
		// checked.
		PDKClient.getInstance().onOauthResponse(requestCode, resultCode, data);

		// Request code 0 is the history screen started from option 1010; the recipe and its lists
		// are rebuilt from the store as in loadRecipe(true).
		if (requestCode == 0)
		{
			recipe = DataStore.getRecipeById(recipe.getId());
			ingredients = recipe.getIngredientList();
			instructions = new ArrayList<String>();
			if (recipe.getInstructions() != null)
			{
				instructions.addAll(Arrays.asList(recipe.getInstructions().split("\r?\n")));
			}
			removeEmptyStrings(instructions);

			tags = new ArrayList<String>();
			if ((recipe.getTags() != null))
			{
				tags.addAll(Arrays.asList(recipe.getTags().split(",")));
			}
			removeEmptyStrings(tags);

			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Item 101 deletes and item 102 edits the instruction under contextPosition; both act only
		// on rows of view type 1.
		if (item.getGroupId() == instructionMenuGroup)
		{
			switch (item.getItemId())
			{
				case 101:
				{
					if (adapter.getItemViewType(contextPosition) == 1)
					{
						trackContextClick("Remove instruction");
						// Removes by value, so the first instruction equal to the row's text is
						// the one taken out.
						instructions.remove(adapter.getItem(contextPosition));
						adapter.notifyDataSetChanged();
					}
					// Saves even when the row was not an instruction, which then rewrites the
					// recipe unchanged.
					saveRecipe();
					return true;
				}
				case 102:
				{
					if (adapter.getItemViewType(contextPosition) == 1)
					{
						String instruction = (String) adapter.getItem(contextPosition);
						// indexOf maps the row text back to an index into instructions, and the
						// dialog then edits that index.
						showInstructionDialog(null, instructions.indexOf(instruction));
					}
					return true;
				}
				case 103:
				{
					return true;
				}
			}
		}
		
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Ids 1002, 1006 and 1010 are handled here; any other id goes to the superclass.
		switch (item.getItemId())
		{
			case 1002:
			{
				trackOptionClick("Rename recipe");
				showRenameDialog();
				return true;
			}
			case 1006:
			{
				trackOptionClick("Remove image");
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.recipe_removeimage_sure);
				builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which)
					{
						// The toast reports the boolean returned by File.delete, which is false
						// when the file is absent or could not be removed.
						if (recipe.getImageFile().delete())
						{
							showToast(getActivity().getBaseContext(), R.string.recipe_removeimage_done, Toast.LENGTH_LONG);
						}
						else
						{
							showToast(getActivity().getBaseContext(), R.string.recipe_removeimage_failed, Toast.LENGTH_LONG);
						}
					}
				});
				builder.setNegativeButton(R.string.dialog_cancel, null);
				builder.show();

				return true;
			}
			case 1010:
			{
				trackOptionClick("History");
				Intent i = new Intent(getActivity(), RecipeHistoryActivity.class);
				i.putExtra("recipeid", recipe.getId());
				// Request code 0 is what onActivityResult checks to reload the recipe afterwards.
				startActivityForResult(i, 0);

				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * getCount and getItem must agree on the placeholder: with no instructions and an http or
	 * https source there is one row, whose text names the source host. Otherwise there is one row
	 * per step, or none.
	 */
	public class InstructionListAdapter extends BaseAdapter
	{
		public String getItem(int position)
		{
			if (instructions.size() == 0 && position == 0)
				return "View instructions at " + FoodPlannerUtils.extractHost(recipe.getSource());
			else
				return instructions.get(position);
		}

		public int getCount()
		{
			if (instructions.size() > 0)
			{
				return instructions.size();
			}
			if (recipe.getSource() != null && (recipe.getSource().startsWith("http://") || recipe.getSource().startsWith("https://")))
			{
				return 1;
			}
			return 0;
		}

		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * Inflates a new view for every call and sets the check mark from checkedItems. For
		 * example, with an offset of 1, local position 2 looks up combined position 3.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater li = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View addView = li.inflate(R.layout.instruction, null);
			TextView instructionText = (TextView) addView.findViewById(R.id.instruction);
			instructionText.setText(this.getItem(position));

			if (checkedItems.contains(checkedInstructionCount + position))
			{
				((ImageView) addView.findViewById(R.id.check)).setImageResource(R.drawable.ic_menu_tick);
				((ImageView) addView.findViewById(R.id.check)).setVisibility(View.VISIBLE);
			}
			else
			{
				((ImageView) addView.findViewById(R.id.check)).setVisibility(View.GONE);
			}

			return addView;
		}
	}

	/**
	 * Always exactly one row; its text depends on a usable yield, meaning one that is non-zero and
	 * not NaN.
	 */
	public class RecipeSummaryAdapter extends BaseAdapter
	{
		public String getItem(int position)
		{
			StringBuilder description = new StringBuilder();
			if (recipe.getYield() != 0 && !Double.isNaN(recipe.getYield()))
			{

				description.append(describeServings());
			}
			return description.toString();
		}

		public int getCount()
		{
			return 1;
		}

		public long getItemId(int position)
		{
			return 0;
		}

		/**
		 * Builds the row in code: the servings text on the left and a Rescale label on the right.
		 * Without a usable yield the left label is collapsed to zero height, but Rescale stays
		 * visible.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			RelativeLayout view = new RelativeLayout(getActivity());
			int padding = Utils.dipToPx(getActivity(), 16.0F);
			view.setPadding(padding, 0, padding, 0);

			TextView summaryLabel = new TextView(getActivity());
			if (recipe.getYield() != 0 && !Double.isNaN(recipe.getYield()))
				summaryLabel.setText(describeServings());
			else
				summaryLabel.setMaxHeight(0);

			summaryLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					showYieldDialog();
				}
			});

			RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			view.addView(summaryLabel, params2);

			final TextView scaleLabel = new TextView(getActivity());
			scaleLabel.setText("Rescale");
			scaleLabel.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
			scaleLabel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v)
				{
					// Scaling requires a usable yield and that every ingredient reports isParsed;
					// otherwise only the recipe_notscaled toast is shown.
					if (recipe.getYield() != 0 && !Double.isNaN(recipe.getYield()))
					{
						boolean ok = true;
						for (Quantity q : ingredients)
						{
							if (!q.isParsed())
							{
								ok = false;
								break;
							}
						}

						if (ok)
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(R.string.recipe_scale);
							builder.setMessage("Enter target amount (servings, yield)");
							final EditText input = new EditText(getActivity());

							builder.setView(input);
							builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which)
								{
									String s = input.getText().toString().trim();
									try
									{
										// Empty input sets scaleTo to 0, which clears scaling;
										// "2,5" is read as 2.5.
										if (s.length() == 0)
										{
											scaleTo = 0.0;
										}
										else
										{
											s = s.replace(",", ".");
											scaleTo = Double.parseDouble(s);
										}
										// The host is told the new factor only when it is a
										// RecipeActivity2; for any other host the failed cast is
										// silently ignored.
										recipe.setAmount(scaleTo);
										try
										{
											((RecipeActivity2) getActivity()).setScaleFactor(scaleTo);
										}
										catch (Exception e)
										{
										}
										// Saves the recipe object directly instead of through
										// saveRecipe, so the lists are not joined back first.
										DataStore.saveRecipe(recipe);

										updateTitleAndSubtitle();
										refreshRecipe();
									}
									catch (NumberFormatException e)
									{
										showToast(getActivity().getBaseContext(), "Could not parse number: " + s, Toast.LENGTH_LONG);
									}
								}
							});

							builder.show();
						}
						else
						{
							showToast(getActivity().getBaseContext(), R.string.recipe_notscaled, Toast.LENGTH_LONG);
						}
					}
					else
					{
						showToast(getActivity().getBaseContext(), R.string.recipe_notscaled, Toast.LENGTH_LONG);
					}
				}
			});

			RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params1.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params1.addRule(RelativeLayout.CENTER_VERTICAL);
			view.addView(scaleLabel, params1);
			
			view.setBackgroundColor(getActivity().getResources().getColor(R.color.white_color));

			return view;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// rename, remove image and history come from the host's options menu
		setHasOptionsMenu(true);

		// Kept in a field for later reads of default preferences.
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		String token = prefs.getString("sync_user", null);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		Log.e("Avery", "Instructions Menu");
		// Stores the long-pressed position so onContextItemSelected can find the row later.
		contextPosition = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;

		// Only instruction rows get edit and delete items; for other rows the menu is left without
		// items.
		if (adapter.getItemViewType(contextPosition) == 1)
		{
			menu.setHeaderTitle((String) adapter.getItem(contextPosition));
			menu.add(instructionMenuGroup, 102, 0, R.string.recipe_context_editinstruction);
			menu.add(instructionMenuGroup, 101, 2, R.string.recipe_context_deleteinstruction);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Returns no view when there is no container to attach to.
		if (container == null)
		{
			return null;
		}

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		int count = prefs.getInt("RECIPE_DETAIL_COUNT", 0);
		// The counter stops rising at 9: a stored 8 becomes 9, and 9 is written back unchanged.
		if (count <= 8)
		{
			count++;
		}
		prefs.edit().putInt("RECIPE_DETAIL_COUNT", count).commit();

		View view = inflater.inflate(R.layout.recipe_new, container, false);

		// The Pinterest PDK client is configured and connected only on API level 11 and above.
		if (Build.VERSION.SDK_INT >= 11)
		{
			PDKClient.configureInstance(getActivity(), "YOUR_PINTEREST_APP_ID");
			pdkPermissions.add("read_public");
			pdkPermissions.add("write_public");
			PDKClient.getInstance().onConnect(getActivity());
		}

		long id = -1;

		if (savedInstanceState != null)
		{
			pendingPublishReauthorization = savedInstanceState.getBoolean("pendingPublishReauthorization", false);
		}

		Bundle args = getArguments();
		id = args.getLong("recipeid", 0);
		// An id of 0, including a missing "recipeid" argument, skips the lookup.
		if (id != 0)
		{
			recipe = DataStore.getRecipeById(args.getLong("recipeid"));

			// Sources stored literally as "null" or "undefined" in any case are replaced with an
			// empty string and saved, so the http and https checks see no source.
			if (recipe != null && recipe.getSource() != null && recipe.getSource().equalsIgnoreCase("null"))
			{
				recipe.setSource("");
				DataStore.saveRecipe(recipe);
			}
			else if (recipe != null && recipe.getSource() != null && recipe.getSource().equalsIgnoreCase("undefined"))
			{
				recipe.setSource("");
				DataStore.saveRecipe(recipe);
			}
		}

		scaleTo = args.getDouble("scaleto", 0);

		if (recipe == null)
		{
			showToast(getActivity(), R.string.recipe_notfound, Toast.LENGTH_LONG);
			return null;
		}

		// Has to run before setupList, because the adapters read instructions and ingredients.
		loadRecipe(false);

		// Restores checked positions and offsets saved by onSaveInstanceState under the same keys.
		if (savedInstanceState != null)
		{
			checkedIngredientCount = savedInstanceState.getInt("checkedItemsIntCountIngred");
			checkedInstructionCount = savedInstanceState.getInt("checkedItemsIntCountInst");
			ArrayList<Integer> items = savedInstanceState.getIntegerArrayList("checkedItems");
			if (items != null && !items.isEmpty())
			{
				for (Integer i : items)
				{
					checkedItems.add(i);
				}
			}
		}

		listView = (NestedListView) view.findViewById(R.id.list);
		registerForContextMenu(listView);

		setupList();

		// TreeSet gathers the distinct non-empty tags of every recipe row, sorted.
		Set<String> tagSet = new TreeSet<String>();

		Cursor c = DataStore.getDatabase().query("recipe", new String[] { "tags" }, null, null, null, null, null);
		while (c.moveToNext())
		{
			String t = c.getString(0);
			if (t != null && t.length() > 0)
			{
				String[] tagBits = t.split(",");
				for (String tag : tagBits)
				{
					if (tag.length() > 0)
					{
						tagSet.add(tag);
					}
				}
			}
		}

		String tagSuggestions[] = tagSet.toArray(new String[tagSet.size()]);

		c.close();
		getHostActionBar().setTitle(recipe.getTitle());
		if (recipe.getTags() != null)
		{

		}

		updateTitleAndSubtitle();

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{

	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		outState.putBoolean("pendingPublishReauthorization", pendingPublishReauthorization);

		// Recomputes the offsets so the saved counts match the current adapter layout.
		getCheckedCounts();

		outState.putIntegerArrayList("checkedItems", new ArrayList<Integer>(checkedItems));
		outState.putInt("checkedItemsIntCountIngred", checkedIngredientCount);
		outState.putInt("checkedItemsIntCountInst", checkedInstructionCount);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	/**
	 * The cursor's column 1 holds a stored line split on "##". For a line "a##b##c", mode 0 shows
	 * and inserts "a", mode 1 shows and inserts "b", and mode 2 uses the whole value, such as a
	 * pantry or grocery name.
	 */
	public class IngredientSuggestAdapter extends CursorAdapter implements Filterable
	{
		private LayoutInflater inflater;
		private int mode;
		private TextView nameView;

		public IngredientSuggestAdapter(Context context, Cursor c, int mode)
		{
			super(context, c);

			context.getContentResolver();

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			this.mode = mode;
		}

		/**
		 * Value to be filled in the TextEdit field when a suggestion is selected.
		 * 
		 * @param cursor the row to be used to fill in the return value.
		 */
		public String convertToString(Cursor cursor)
		{
			if (mode == 0)
				return cursor.getString(1).split("##")[0];
			else if (mode == 1)
				return cursor.getString(1).split("##")[1];
			else if (mode == 2)
				return cursor.getString(1);

			return "";
		}

		/**
		 * Bind the correct text to the name view.
		 */
		public void bindView(View view, Context context, Cursor cursor)
		{
			if (mode == 0)
				((TextView) ((LinearLayout) view).getChildAt(0)).setText(cursor.getString(1).split("##")[0]);
			else if (mode == 1)
				((TextView) ((LinearLayout) view).getChildAt(0)).setText(cursor.getString(1).split("##")[1]);
			else if (mode == 2)
				((TextView) ((LinearLayout) view).getChildAt(0)).setText(cursor.getString(1));
		}

		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			LinearLayout view = (LinearLayout) inflater.inflate(R.layout.auto_complete, null);
			nameView = (TextView) view.findViewById(R.id.txtName);
			if (mode == 0)
				nameView.setText(cursor.getString(1).split("##")[0]);
			else if (mode == 1)
				nameView.setText(cursor.getString(1).split("##")[1]);
			else if (mode == 2)
				nameView.setText(cursor.getString(1));
			return view;
		}

		/**
		 * A FilterQueryProvider, if set, takes precedence. Modes 0 and 1 first narrow recipes with
		 * LIKE on the whole ingredients text, then keep lines whose chosen field starts with the
		 * typed text; each distinct field value is listed once, from the first line that holds it.
		 */
		public Cursor runQueryOnBackgroundThread(CharSequence constraint)
		{

			if (getFilterQueryProvider() != null)
			{

				return getFilterQueryProvider().runQuery(constraint);
			}
			if (mode == 0)
			{
				MatrixCursor mc = new MatrixCursor(new String[] { "_id", "ingredients" });

				Cursor cursor = DataStore.getDatabase().rawQuery("select id as _id,ingredients from recipe where deleted = 0 and ingredients like ?",
					new String[] { "%" + constraint.toString() + "%" });
				try
				{
					int id = 0;

					List<String> added = new ArrayList<String>();
					// With an empty cursor moveToFirst fails, isAfterLast is true and the loop
					// never runs.
					cursor.moveToFirst();
					while (!cursor.isAfterLast())
					{
						String ingredientsString = cursor.getString(1);
						String[] ingredients = ingredientsString.split("\r?\n");
						for (String ingredientString : ingredients)
						{
							Log.e("Avery", "String " + ingredientString);
							
							if (ingredientString.length() > 0)
								if (ingredientString.split("##").length > 0)
								{
									String rec = ingredientString.split("##")[0];

									if (rec.startsWith(constraint.toString()) && !added.contains(rec))
									{
										added.add(rec);
										// The rows get _id values 0, 1, 2 and so on in the order
										// found, because the copy in memory has no real ids.
										mc.addRow(new String[] { id + "", ingredientString });

										id++;
									}
								}
						}
						cursor.moveToNext();
					}
				}
				finally
				{
					// Closes the database cursor even if parsing throws; only the in-memory
					// MatrixCursor is returned.
					cursor.close();
				}
				return mc;
			}
			else if (mode == 1)
			{
				MatrixCursor mc = new MatrixCursor(new String[] { "_id", "ingredients" });

				Cursor cursor = DataStore.getDatabase().rawQuery("select id as _id,ingredients from recipe where deleted = 0 and ingredients like ?",
					new String[] { "%" + constraint.toString() + "%" });
				try
				{
					int id = 0;

					List<String> added = new ArrayList<String>();
					cursor.moveToFirst();
					while (!cursor.isAfterLast())
					{
						String ingredientsString = cursor.getString(1);
						String[] ingredients = ingredientsString.split("\r?\n");
						for (String ingredientString : ingredients)
						{
							if (ingredientString.length() > 0)
								if (ingredientString.split("##").length > 1)
								{
									String rec = ingredientString.split("##")[1];

									if (rec.startsWith(constraint.toString()) && !added.contains(rec))
									{
										added.add(rec);
										mc.addRow(new String[] { id + "", ingredientString });
										id++;
									}
								}
						}
						cursor.moveToNext();
					}
				}
				finally
				{
					cursor.close();
				}
				return mc;
			}
			else if (mode == 2)
			{
				// Name suggestions match by prefix on pantry item names and grocery item names.
				// MergeCursor lists the pantry rows first, and a name found in both tables appears
				// twice.
				Cursor[] allCursors = new Cursor[2];
				Cursor localCursor = DataStore.getDatabase().rawQuery("select id as _id,name from pantryitem where deleted = 0 and name like ?",
					new String[] { constraint.toString() + "%" });

				Cursor cloudCursor = DataStore.getDatabase().rawQuery("select id as _id,itemname from grocery where deleted = 0 and itemname like ?",
					new String[] { constraint.toString() + "%" });

				allCursors[0] = localCursor;
				allCursors[1] = cloudCursor;

				Cursor mergeCursor = new MergeCursor(allCursors);

				return mergeCursor;
			}

			return null;
		}
	}
}

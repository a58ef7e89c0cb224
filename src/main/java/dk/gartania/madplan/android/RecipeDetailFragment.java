/*
 * Shows one stored recipe as a single scrolling list and lets the user edit, scale, plan, share
 * and publish it from that screen. onCreateView loads the recipe from DataStore using the
 * "recipeid" argument. It copies the ingredients, the instruction lines and the tags into the
 * working lists, then stacks many small inner adapters into one CombinedListAdapter; each adapter
 * draws one section from those lists and the recipe fields. Edit dialogs change the lists or
 * fields, then call saveRecipe, which joins the lists back into the recipe's strings before
 * storing, and notifyDataSetChanged to redraw. The fields scaleTo and checkedItems carry rescaling
 * and tick state across rows, and the static show flags choose which sections the list shows.
 */
package dk.gartania.madplan.android;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.cunoraz.tagview.TagView;
import com.cunoraz.tagview.Utils;
import com.obtatia.android.pdk.PDKBoard;
import com.obtatia.android.pdk.PDKCallback;
import com.obtatia.android.pdk.PDKClient;
import com.obtatia.android.pdk.PDKException;
import com.obtatia.android.pdk.PDKResponse;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.Book;
import dk.gartania.madplan.android.model.DayPlan;
import dk.gartania.madplan.android.model.GroceryItem;
import dk.gartania.madplan.android.model.Quantity;
import dk.gartania.madplan.android.model.Record;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.android.model.ShoppingListItem;
import dk.gartania.madplan.android.model.Store;
import dk.gartania.madplan.android.model.Unit;
import dk.gartania.madplan.android.util.FoodPlannerUtils;
import dk.gartania.madplan.android.widget.CombinedListAdapter;
import dk.gartania.madplan.android.widget.HeaderButtonAdapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers called here but not defined in this class, such as showToast, showMessageDialog,
 * getThemeColor, loadImage, getAppContext and the tracking and orientation calls, come from its
 * superclass chain.
 */
public class RecipeDetailFragment extends BaseFragment {
	/**
	 * Null when no recipe id was passed or the lookup failed; onCreateView then returns no view.
	 * It is replaced by a fresh lookup when a request-code-0 result comes back.
	 */
	private Recipe recipe;
	private ListView listView;
	/**
	 * Working copy of the ingredient lines; every add, edit and delete goes here first, and
	 * saveRecipe writes the list back into the recipe's ingredient text.
	 */
	private ArrayList<Quantity> ingredients;
	/**
	 * One entry per non-empty instruction line; saveRecipe joins them back with newlines.
	 */
	private ArrayList<String> instructions;
	/**
	 * The recipe's tags split on commas; saveRecipe joins them back with commas.
	 */
	private ArrayList<String> tags;
	/**
	 * Holds every section adapter in a fixed order; click and context-menu handlers ask it for a
	 * row's view type and item by list position.
	 */
	private CombinedListAdapter adapter;
	/**
	 * Holds absolute list positions of ticked ingredient and instruction rows, not indexes into
	 * the lists, so a row's tick depends on how many rows come before its section. It is saved and
	 * restored across recreation.
	 */
	private Set<Integer> checkedItems = new HashSet<Integer>();

	/**
	 * List position of the first ingredient row, set by updateCheckedCounts; ingredient row i
	 * shows a tick when checkedItems holds this value plus i.
	 */
	private int checkedIngredientCount;
	/**
	 * List position of the first instruction row, used the same way as checkedIngredientCount for
	 * instruction rows.
	 */
	private int checkedInstructionCount;

	// Which sections of the recipe are currently shown.
	private static boolean showIngredients = true;
	private static boolean showInstructions = true;
	/**
	 * Static, so the choice carries over to later instances of the fragment; HeaderAdapter's
	 * buttons switch between ingredients plus instructions and notes alone.
	 */
	private static boolean showNotes = false;

	/**
	 * Set by pickPlanDate right before addToMealPlan, which reads it, and by the meal-type
	 * dialog's click handler, which runs later.
	 */
	private DayPlan selectedPlanDay;
	/**
	 * Read from preferences in onCreate and sent as the username by PublishRecipeTask.
	 */
	private String syncUser;
	/**
	 * Shown by PublishRecipeTask before the request and dismissed when the result arrives.
	 */
	private ProgressDialog progressDialog;

	// Scaling variables: scaleTo is what the user enters to scale to. It can
	// be 0.0 to indicate no rescaling.
	private double scaleTo;
	/**
	 * Written by markIngredientsMade and read later by its OK handler, so the amounts taken from
	 * the pantry use the factor that was in force when the dialog opened.
	 */
	private double scaleFactor = 1.0;

	/**
	 * Set in onCreateContextMenu and read in onContextItemSelected, because the selected menu item
	 * does not carry the list position itself.
	 */
	private int contextPosition;
	/**
	 * Group id given to every context menu item here; onContextItemSelected ignores items from any
	 * other group.
	 */
	private static int contextMenuGroup = 102;
	/**
	 * Sorted tag names used as suggestions; filled in onCreateView and rebuilt by
	 * loadTagSuggestions before the add-tag dialog.
	 */
	private List<String> allTags;

	/**
	 * Kept only to be written to and read from the saved instance state under
	 * "pendingPublishReauthorization".
	 */
	private boolean pendingPublish;

	/**
	 * Default shared preferences, loaded in onCreate.
	 */
	private SharedPreferences prefs;

	/**
	 * Request codes for the camera and gallery intents; onActivityResult tells the two results
	 * apart by these values.
	 */
	private static final int IMAGE_SELECT_CODE = 2003;
	private static final int IMAGE_PICK_CODE = 2004;

	/**
	 * Scopes passed to the PDK login in shareToPinterest; filled in onCreateView.
	 */
	List<String> permissions = new ArrayList<String>();

	/**
	 * Packs the arguments that onCreateView and getIndexArgument read back. A recipeId of 0 leaves
	 * the recipe unloaded, and a scaleTo of 0.0 means no rescaling.
	 */
	public static RecipeDetailFragment newInstance(int index, long recipeId,
			double scaleTo) {
		RecipeDetailFragment fragment = new RecipeDetailFragment();
		Bundle args = new Bundle();
		args.putInt("index", index);
		args.putLong("recipeid", recipeId);
		args.putDouble("scaleto", scaleTo);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Builds the whole screen. It returns null when there is no container or the recipe is not
	 * found; otherwise it loads the recipe, restores the tick state and wires the list.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without a container the fragment has nowhere to place a view, so none is built.
		if (container == null) {
			return null;
		}

		// Counts detail views up to a cap: a stored 3 becomes 4, a stored 8 becomes 9, and a
		// stored 9 stays 9 because only values of 8 or less are incremented.
		int recipedetailcount = 0;
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		recipedetailcount = sp.getInt("RECIPE_DETAIL_COUNT", 0);
		if (recipedetailcount <= 8) {
			recipedetailcount++;
		}
		sp.edit().putInt("RECIPE_DETAIL_COUNT", recipedetailcount).commit();

		View rootView = inflater
				.inflate(R.layout.recipe, container, false /* attachToRoot */);

		// The PDK client is set up only on API level 11 and above; shareToPinterest refuses to run
		// below that level, so the client is never used where it was not configured.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			PDKClient.configureInstance(getActivity(), "YOUR_PINTEREST_APP_ID");

			permissions.add("read_public");
			permissions.add("write_public");
			// Call onConnect so the PDKClient can init. the session and plug
			// lifecycle methods
			PDKClient.getInstance().onConnect(getActivity());
		}
		// Restores the flag that onSaveInstanceState stored.
		if (savedInstanceState != null) {
			pendingPublish = savedInstanceState.getBoolean(
					"pendingPublishReauthorization", false);
		}
		// Clears notification id 0 each time a recipe is opened.
		NotificationManager mNotificationManager = (NotificationManager) getActivity()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(0);
		// Keeps the screen on while a recipe is shown; onDestroyView clears the flag again.
		getActivity().getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getHostActionBar().setDisplayHomeAsUpEnabled(true);

		// An id of 0 skips the lookup, which leaves recipe null and leads to the not-found toast
		// below.
		Bundle args = getArguments();
		long recipeid = 0;
		if (args.getLong("recipeid", 0) != 0) {
			recipeid = args.getLong("recipeid");
			recipe = DataStore.getRecipeById(recipeid);

			// A source that reads "null" or "undefined" in any letter case is turned into an empty
			// string and saved at once, so later checks such as validateAndPublish and
			// TitleAdapter treat the recipe as having no source.
			if (recipe != null
					&& (recipe.getSource() != null
					&& recipe.getSource().equalsIgnoreCase("null")
					|| recipe.getSource() != null
					&& recipe.getSource().equalsIgnoreCase("undefined"))) {
				recipe.setSource("");
				DataStore.saveRecipe(recipe);
			}
		}

		// Missing or 0.0 means the recipe is shown unscaled.
		scaleTo = args.getDouble("scaleto", 0.0);

		// With no recipe there is nothing to draw, so a toast explains and no view is returned.
		if (recipe == null) {
			showToast(getActivity(), R.string.recipe_notfound,
					Toast.LENGTH_LONG);
			return null;
		} else {
			String crashGuardInfo = "Showing recipe: " + recipe.getTitle();
			// Each ingredient is a Quantity; the list is edited in place and written back by
			// saveRecipe.
			ingredients = recipe.getIngredientList();
			instructions = new ArrayList<String>();
			if (recipe.getInstructions() != null) {
				// Splitting on an optional carriage return handles both line-ending styles:
				// "Mix\r\n\r\nBake" gives "Mix", "" and "Bake", and removeEmptyStrings then leaves
				// "Mix" and "Bake".
				instructions.addAll(Arrays.asList(recipe.getInstructions().split("\r?\n")));
			}
			removeEmptyStrings(instructions);

			tags = new ArrayList<String>();
			if (recipe.getTags() != null) {
				// "soup,quick," splits into "soup" and "quick" because String.split drops trailing
				// empty strings; a leading or doubled comma yields empty entries, which the next
				// call removes.
				tags.addAll(Arrays.asList(recipe.getTags().split(",")));
			}
			removeEmptyStrings(tags);
			// Restores tick positions and section offsets saved by onSaveInstanceState.
			if (savedInstanceState != null) {
				checkedIngredientCount = savedInstanceState
						.getInt("checkedItemsIntCountIngred");
				checkedInstructionCount = savedInstanceState
						.getInt("checkedItemsIntCountInst");
				ArrayList<Integer> checkedArray = savedInstanceState
						.getIntegerArrayList("checkedItems");
				if (checkedArray != null && !checkedArray.isEmpty()) {
					for (Integer findex : checkedArray) {
						checkedItems.add(findex);
					}
				}
			}

			// Registering the list for a context menu makes a long press call onCreateContextMenu
			// with the pressed position.
			listView = (ListView) rootView.findViewById(R.id.list);
			registerForContextMenu(listView);
			// The order of addAdapter calls is the order of rows. updateCheckedCounts adds up the
			// counts of the first five adapters for the ingredient offset and the first six for
			// the instruction offset, so ingredients must stay sixth and instructions seventh.
			adapter = new CombinedListAdapter();
			adapter.addAdapter(new ImageAdapter());
			adapter.addAdapter(new TitleAdapter());
			adapter.addAdapter(new ActionsAdapter());
			adapter.addAdapter(new TagsAdapter());
			adapter.addAdapter(new HeaderAdapter());
			adapter.addAdapter(new IngredientAdapter());
			adapter.addAdapter(new InstructionAdapter());
			adapter.addAdapter(new NotesAdapter());

			// Each HeaderButtonAdapter draws a section title in the theme color; the later ones
			// also receive a separate instance of the adapter for the section they head.
			adapter.addAdapter(new HeaderButtonAdapter(getActivity(),
					getString(R.string.recipe_setyield), getThemeColor()));
			adapter.addAdapter(new YieldAdapter());

			adapter.addAdapter(new HeaderButtonAdapter(getActivity(),
					getString(R.string.recipe_edit_timesandtemps),
					getThemeColor(), new TimesAdapter()));
			adapter.addAdapter(new TimesAdapter());

			adapter.addAdapter(new HeaderButtonAdapter(getActivity(),
					getString(R.string.recipe_nutrition), getThemeColor(),
					new NutritionAdapter()));
			adapter.addAdapter(new NutritionAdapter());

			adapter.addAdapter(new HeaderButtonAdapter(getActivity(),
					getString(R.string.recipe_source), getThemeColor(),
					new SourceAdapter()));
			adapter.addAdapter(new SourceAdapter());

			adapter.addAdapter(new HeaderButtonAdapter(getActivity(),
					getString(R.string.recipe_video_url), getThemeColor(),
					new VideoUrlAdapter()));
			adapter.addAdapter(new VideoUrlAdapter());

			adapter.addAdapter(new HeaderButtonAdapter(getActivity(),
					getString(R.string.share_label), getThemeColor(),
					new ShareAdapter()));
			adapter.addAdapter(new ShareAdapter());

			adapter.addAdapter(new HeaderButtonAdapter(getActivity(),
					getString(R.string.txt_actions), getThemeColor(),
					new PublishAdapter()));
			adapter.addAdapter(new PublishAdapter());

			listView.setAdapter(adapter);
			// Row clicks are routed by the combined adapter's view type; the context menu uses the
			// same numbers 5 and 6 for ingredient and instruction rows.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view,
						int position, long id) {
					// Refreshes the section offsets first so they match the current row counts
					// before any tick is recorded.
					updateCheckedCounts();
					if (adapter.getItemViewType(position) == 5
							|| adapter.getItemViewType(position) == 6) {
						// When the ingredient or instruction list is empty, its single row is the
						// "View ... at host" placeholder, so a click opens the http or https
						// source in a browser and returns without ticking anything.
						if ((adapter.getItemViewType(position) == 5 && ingredients
								.size() == 0)
								|| adapter.getItemViewType(position) == 6
								&& instructions.size() == 0) {
							if (recipe.getSource() != null
									&& (recipe.getSource().startsWith("http://") || recipe
											.getSource().startsWith("https://"))) {
								Intent i1 = new Intent(Intent.ACTION_VIEW, Uri
										.parse(recipe.getSource()));
								try {
									startActivity(i1);
								} catch (Exception e) {
									showToast(getActivity().getBaseContext(),
											"Could not show source",
											Toast.LENGTH_LONG);
								}
								return;
							}
						}
						// A click flips the tick: it updates the clicked row's icon directly and
						// records or drops the absolute position, which getView uses when it
						// rebuilds the row.
						if (checkedItems.contains(position)) {
							((ImageView) view.findViewById(R.id.check))
									.setVisibility(View.GONE);
							checkedItems.remove(position);
						} else {
							((ImageView) view.findViewById(R.id.check))
									.setImageResource(R.drawable.ic_menu_tick);
							((ImageView) view.findViewById(R.id.check))
									.setVisibility(View.VISIBLE);
							checkedItems.add(position);
						}
					}
					// These view types open the matching editors; type 17 opens the source in a
					// browser, and only for http and https sources.
					if (adapter.getItemViewType(position) == 8) {
						editYield();
					}
					if (adapter.getItemViewType(position) == 10) {
						editTimesAndTemps();
					}
					adapter.getItemViewType(position);
					if (adapter.getItemViewType(position) == 16) {
						editSource();
					}
					if (adapter.getItemViewType(position) == 17) {
						if (recipe.getSource() != null
								&& (recipe.getSource().startsWith("http://") || recipe
										.getSource().startsWith("https://"))) {
							Intent i1 = new Intent(Intent.ACTION_VIEW, Uri
									.parse(recipe.getSource()));
							try {
								startActivity(i1);
							} catch (Exception e) {
								showToast(getActivity().getBaseContext(),
										"Could not show source",
										Toast.LENGTH_LONG);
							}
						}
					}
					if (adapter.getItemViewType(position) == 18) {
						editVideoUrl();
					}

					if (adapter.getItemViewType(position) == 20) {
						showShareDialog();
					}
				}
			});

			// Find all tags.
			TreeSet<String> tagSet = new TreeSet<String>();// Sorted
			Cursor c = DataStore.getDatabase().query(
					"recipe", new String[] { "tags" }, null, null,
					null, null, null);
			while (c.moveToNext()) {
				String tagstring = c.getString(0);
				if (tagstring != null && tagstring.length() > 0) {
					String[] strings = tagstring.split(",");
					for (String s : strings) {
						if (s.length() > 0) {
							tagSet.add(s);
						}
					}
				}
			}
			// Arrays.asList gives a fixed-size list backed by the array, which is enough because
			// allTags is only read or replaced.
			allTags = Arrays.asList(tagSet
					.toArray(new String[tagSet.size()]));
			// The cursor is closed after the loop; the loop reads every row first.
			c.close();
			getHostActionBar().setTitle(recipe.getTitle());

			recipe.getTags();
			// Puts the rating and yield into the action bar subtitle.
			updateActionBarText();
			return rootView;
		}
	}

	/**
	 * The options menu is turned off when the host is RecipeListActivity2 in portrait and turned
	 * on for every other host and orientation.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if ("RecipeListActivity2".equalsIgnoreCase(getActivity().getClass()
				.getSimpleName())
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			setHasOptionsMenu(false);
		} else {
			setHasOptionsMenu(true);
		}
	}

	/**
	 * Recomputes the section offsets before saving them, so the restored counts match the saved
	 * tick positions.
	 */
	@Override
	public void onSaveInstanceState(Bundle b) {
		super.onSaveInstanceState(b);
		b.putBoolean("pendingPublishReauthorization", pendingPublish);
		updateCheckedCounts();
		b.putIntegerArrayList("checkedItems", new ArrayList<Integer>(
				checkedItems));
		b.putInt("checkedItemsIntCountIngred", checkedIngredientCount);
		b.putInt("checkedItemsIntCountInst", checkedInstructionCount);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Undoes the keep-screen-on flag set in onCreateView.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Adds no items of its own; the ids handled in onOptionsItemSelected come from menus built
	 * elsewhere.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	/**
	 * Maps menu ids to actions and returns true for every id it handles; any other id goes to the
	 * superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == 1002) {
			trackMenuClick("Rename recipe");
			renameRecipe();
			return true;
		}
		if (itemId == 1003) {
			trackMenuClick("Add image");
			pickRecipeImage(null);
			return true;
		}
		if (itemId == 1006) {
			trackMenuClick("Remove image");
			AlertDialog.Builder a = new AlertDialog.Builder(getActivity());
			a.setTitle(R.string.recipe_removeimage_sure);
			a.setPositiveButton(R.string.dialog_ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Only the image file is deleted here; unlike the remove option in
							// pickRecipeImage, the image URL and the stored recipe are left as
							// they are.
							if (recipe.getImageFile().delete()) {
								showToast(getActivity().getBaseContext(),
										R.string.recipe_removeimage_done,
										Toast.LENGTH_LONG);
							} else {
								showToast(getActivity().getBaseContext(),
										R.string.recipe_removeimage_failed,
										Toast.LENGTH_LONG);
							}
						}
					});
			a.setNegativeButton(R.string.dialog_cancel, null);
			a.show();
			return true;
		}
		if (itemId == 1010) {
			trackMenuClick("History");
			// Request code 0 makes onActivityResult reload the recipe when the history screen
			// returns.
			Intent intent = new Intent(getActivity(), RecipeHistoryActivity.class);
			intent.putExtra("recipeid", recipe.getId());
			startActivityForResult(intent, 0);
			return true;
		}
		if (itemId == R.id.addtogroceries) {
			trackMenuClick("Add to groceries");
			addIngredientsToGroceries();
			return true;
		}
		if (itemId == R.id.recipe_edit) {
			trackMenuClick("Edit");
			showEditMenu();
			return true;
		}
		if (itemId == R.id.timer) {
			showTimerDialog();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Records the pressed position for onContextItemSelected and builds a menu only for ingredient
	 * (type 5) and instruction (type 6) rows. The order numbers put Edit first (0), Delete next
	 * (2), then Add to groceries (3).
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		int group = contextMenuGroup;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		contextPosition = info.position;
		if (adapter.getItemViewType(contextPosition) == 5) {
			// For type 5 rows the combined adapter's item is a Quantity, whose name titles the
			// menu.
			menu.setHeaderTitle(((Quantity) adapter.getItem(info.position))
					.getName());
			menu.add(group, 101, 2, R.string.recipe_context_deleteingredient);
			menu.add(group, 102, 0, R.string.recipe_context_editingredient);
			menu.add(group, 103, 3,
					R.string.recipe_context_addingredienttogroceries);
		} else if (adapter.getItemViewType(info.position) == 6) {
			menu.setHeaderTitle((String) adapter.getItem(contextPosition));
			menu.add(group, 102, 0, R.string.recipe_context_editinstruction);
			menu.add(group, 101, 2, R.string.recipe_context_deleteinstruction);
		}
	}

	/**
	 * Acts only on items from this fragment's group and uses the position stored by
	 * onCreateContextMenu, since the menu item does not carry it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() == contextMenuGroup) {
			switch (item.getItemId()) {
			case 101:
				if (adapter.getItemViewType(contextPosition) == 5) {
					trackContextClick("Remove ingredient");
					// List.remove(Object) drops the first element equal to the row's item. With
					// two identical instruction lines, deleting the second removes the first, and
					// the list looks the same either way.
					ingredients.remove(adapter.getItem(contextPosition));
					adapter.notifyDataSetChanged();
				}
				if (adapter.getItemViewType(contextPosition) == 6) {
					trackContextClick("Remove instruction");
					instructions.remove(adapter.getItem(contextPosition));
					adapter.notifyDataSetChanged();
				}
				// Writes the shortened lists back into the recipe and stores it.
				saveRecipe();
				return true;
			case 102:
				if (adapter.getItemViewType(contextPosition) == 5) {
					Quantity selected = (Quantity) adapter
							.getItem(contextPosition);
					// indexOf gives the first equal entry, so the edit dialog opens and writes at
					// that index.
					showAddIngredientDialog(null, ingredients.indexOf(selected));
				}
				if (adapter.getItemViewType(contextPosition) == 6) {
					String selected = (String) adapter.getItem(contextPosition);
					showAddInstructionDialog(null,
							instructions.indexOf(selected));
				}
				return true;
			case 103:
				if (adapter.getItemViewType(contextPosition) == 5) {
					Quantity selected = (Quantity) adapter
							.getItem(contextPosition);
					ArrayList<GroceriesBatchAddActivity.GroceryLine> lines = new ArrayList<GroceriesBatchAddActivity.GroceryLine>();
					// With 4 servings and scaleTo 6 the factor is 1.5; a scaleTo of 0, or one
					// equal to the servings, gives 1.0.
					double factor = scaleTo > 0 && recipe.getServings() > 0
							&& scaleTo != recipe.getServings() ? scaleTo
							/ recipe.getServings() : 1.0;
					GroceriesBatchAddActivity.GroceryLine line = new GroceriesBatchAddActivity.GroceryLine();
					line.amount = selected.getScaledAmount(factor);
					line.unit = selected.getUnit();
					line.name = selected.getName();
					line.recipeId = recipe.getId();
					lines.add(line);
					// The lines travel to GroceriesBatchAddActivity as the "GROCERYLINES" extra,
					// where the user finishes adding them.
					Intent intent = new Intent(getActivity().getBaseContext(),
							GroceriesBatchAddActivity.class);
					intent.putExtra("GROCERYLINES", lines);
					startActivity(intent);
				}
				return true;
			default:
				break;
			}
		}
		// Returning false lets other handlers process the item.
		return false;
	}

	/**
	 * Starts the background request; the task shows a progress dialog and handles the server's
	 * reply itself.
	 */
	private void publishRecipe() {
		PublishRecipeTask task = new PublishRecipeTask();
		task.execute();
	}

	/**
	 * Posts the sync user and recipe id to the publish endpoint off the main thread, then reads
	 * the JSON reply on the main thread.
	 */
	private class PublishRecipeTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... argsx) {
			// The result is the server's reply text on success, "retry" after an IOException, and
			// null after a JSONException.
			String status = "retry";
			try {
				JSONObject jsonToSend = new JSONObject();
				jsonToSend.put("username", syncUser);
				jsonToSend.put("recipeId", recipe.getId());

				String json = FoodPlannerUtils.postJson(jsonToSend,
						"http://www.recipes.example/api/",
						"recipe/markRecipeAsPublic",
						"UTF-8");
				status = json;
			} catch (IOException e) {
				Log.e("RecipeApp", "IOException", e);
				status = "retry";
			} catch (JSONException e) {
				Log.e("RecipeApp", "JSONException", e);
				status = null;
			}
			return status;
		}

		/**
		 * Locks the current orientation so a rotation cannot recreate the screen while the
		 * non-cancelable dialog is up; onPostExecute unlocks it.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			lockCurrentOrientation();
			progressDialog = new ProgressDialog(getActivity());
			progressDialog
					.setMessage(getResources().getString(R.string.sync_message));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		/**
		 * Dismisses the dialog and unlocks rotation before parsing. A "retry" result is not JSON,
		 * so parsing throws a JSONException and the catch shows a toast.
		 */
		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			allowSensorRotation();
			try {

				JSONObject o = new JSONObject(result);
				String status = o.optString("status");

				if (status.equals("SUCCESS")) {
					JSONObject data = o.optJSONObject("data");
					if (data != null) {
						// A nonzero "sharedId" from the reply is stored on the recipe;
						// PublishAdapter shows the published label whenever the shared id is
						// nonzero.
						long sharedRecipeId = o.getJSONObject("data").optLong("sharedId");
						if (sharedRecipeId != 0) {
							recipe.setSharedId(sharedRecipeId);
							saveRecipe();
						}
					}
					final AlertDialog dialog = new AlertDialog.Builder(
							getActivity()).create();
					dialog.setTitle("Success");
					dialog.setMessage(o.optString(
							"message",
							getResources().getString(
									R.string.msg_recipePublishPendingApproval)));
					dialog.setButton(AlertDialog.BUTTON_POSITIVE,
							"OK", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,
										int which) {
									if (dialog.isShowing()) {
										dialog.dismiss();
									}
								}
							});
					dialog.show();
					// Redraws the list so PublishAdapter picks up the new shared id.
					adapter.notifyDataSetChanged();
				} else {
					showMessageDialog("Error", o.optString("message",
							"An error has been Occured Please try Again."));
				}
			} catch (JSONException ex) {
				Log.e("RecipeApp", "JSONException", ex);
				showToast(getActivity(),
						"An error Occured. Please try again.", Toast.LENGTH_LONG);
			}

		}
	}

	/**
	 * Publish the recipe when its protection allows it, otherwise explain why
	 * it cannot be published.
	 */
	private void showPrivacyInfo() {
		// Protection 2 only shows the private message. Protection 1, or any protection with a
		// non-empty source, starts publishing. Protection 0 with no source does nothing here.
		if (recipe != null && recipe.getProtection() == 2) {
			showMessageDialog(getResources().getString(R.string.txt_info),
					getResources().getString(R.string.msg_recipePrivate));
		} else if (recipe != null && recipe.getProtection() == 1
				|| recipe.getSource() != null && !recipe.getSource().equals("")) {
			publishRecipe();
		}
	}

	/**
	 * Remove recipe from its cookbook.
	 */
	private void removeFromCookbook() {
		// A book id of 0 means no cookbook; the recipe is saved only when it was in one, and the
		// list is not redrawn.
		if (recipe != null) {
			if (recipe.getBookId() != 0) {
				recipe.setBookId(0);
				DataStore.saveRecipe(recipe);
			}

		}
	}

	/**
	 * Check that the recipe has everything needed before publishing it.
	 */
	private void validateAndPublish() {
		// A recipe with a protection level or a source goes to showPrivacyInfo. Otherwise it must
		// have, in this order, an image, ingredients and instructions before publishRecipe runs;
		// the first missing one shows its own message.
		if (recipe != null && recipe.getProtection() != 0
				|| recipe.getSource() != null && !recipe.getSource().equals("")) {
			showPrivacyInfo();
		} else if (recipe != null && !recipe.hasImage()) {
			showMessageDialog(getResources().getString(R.string.txt_info),
					getResources().getString(R.string.msg_noRecipeimage));
		} else if (recipe != null && recipe.getIngredients() == null) {
			showMessageDialog(getResources().getString(R.string.txt_info),
					getResources().getString(R.string.msg_noIngredients));
		} else {
			// Each nested test passes on only when the field holds real text: ingredients must be
			// neither "" nor "null", and instructions must be non-null and, once trimmed, neither
			// "" nor "null". For example, instructions "  " stop at the no-instructions message.
			if (recipe == null || !recipe.getIngredients().equals("")) {
				if (recipe == null || !recipe.getIngredients().equals("null")) {
					if (recipe != null && recipe.getInstructions() == null) {
						showMessageDialog(getResources().getString(R.string.txt_info),
								getResources().getString(R.string.msg_noInstructions));
						return;
					}
					if (recipe == null || recipe.getInstructions() == null
							|| !recipe.getInstructions().trim().equals("")) {
						if (recipe == null || recipe.getInstructions() == null
								|| !recipe.getInstructions().trim().equals("null")) {
							if (recipe != null && recipe.getProtection() == 0) {
								publishRecipe();
							}
							return;
						}
					}
					showMessageDialog(getResources().getString(R.string.txt_info),
							getResources().getString(R.string.msg_noInstructions));
					return;
				}
			}
			showMessageDialog(getResources().getString(R.string.txt_info),
					getResources().getString(R.string.msg_noIngredients));
		}
	}

	/**
	 * Edit the recipe title.
	 */
	private void editTitle() {
		// Like renameRecipe, it stores the new title through saveRecipe; this one also redraws the
		// list so the title row shows the change.
		AlertDialog.Builder editTitle = new AlertDialog.Builder(getActivity());
		final EditText titleInput = new EditText(getActivity());
		titleInput.setWidth(getActivity().getWindow().getDecorView()
				.getMeasuredWidth());
		titleInput.setText(recipe.getTitle());

		editTitle.setTitle(R.string.recipe_edit_title);
		editTitle.setView(titleInput);

		editTitle.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String newtitle = titleInput.getText().toString();
						recipe.setTitle(newtitle);
						saveRecipe();
						adapter.notifyDataSetChanged();
					}
				});
		editTitle.setNegativeButton(R.string.dialog_cancel, null);
		editTitle.create().show();

	}

	/**
	 * Opens the recipe in RecipeActivity2 with the id as the "recipeid" extra; the result returns
	 * to the given activity under requestcode.
	 */
	public static void openRecipe(Activity activity, long id, int requestcode) {
		Intent intent = new Intent(activity, RecipeActivity2.class);
		intent.putExtra("recipeid", id);
		activity.startActivityForResult(intent, requestcode);
	}

	/**
	 * Ask whether a recipe that is not public should be published.
	 */
	private void showNotPublicDialog() {
		// "Yes" starts publishRecipe and "No" just closes the dialog.
		AlertDialog dialog = new AlertDialog.Builder(
				getActivity()).create();
		dialog.setTitle(R.string.txt_info);
		dialog.setMessage(getActivity().getResources().getString(
				R.string.txt_recipenotpublic));
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						publishRecipe();
					}
				});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		dialog.show();

	}

	/**
	 * Recipe image pick dialog.
	 * 
	 * @param view
	 */
	private void pickRecipeImage(View view) {
		// The three choices are, by index, camera (0), gallery (1) and remove (2).
		final CharSequence[] items = {
				getResources().getString(R.string.recipe_image_camera),
				getResources().getString(R.string.recipe_image_gallery),
				getResources().getString(R.string.recipe_image_remove) };
		AlertDialog.Builder imageOptions = new AlertDialog.Builder(getActivity());
		imageOptions.setTitle(R.string.recipe_image);
		imageOptions.setItems(items,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						if (item == 0) {
							// The camera is given a FileProvider URI for the recipe's own image
							// file, so the photo lands directly in that file. The authority has to
							// match a provider declared for the app.
							Uri outputFileUri = FileProvider.getUriForFile(getActivity(),
									getAppContext().getPackageName()+".dk.gartania.madplan.android.provider",
									recipe.getImageFile());
							Intent intent = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT,
									outputFileUri);
							// These intents are started from the activity, not the fragment, so
							// their results arrive at the activity's onActivityResult; the image
							// branches of this fragment's onActivityResult run only when the
							// activity passes them on.
							getActivity().startActivityForResult(
									intent, IMAGE_SELECT_CODE);
						}
						if (item == 1) {
							Intent imageIntent = new Intent(Intent.ACTION_PICK,
									android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							getActivity().startActivityForResult(
									imageIntent, IMAGE_PICK_CODE);
						}

						if (item == 2) {
							AlertDialog.Builder a = new AlertDialog.Builder(getActivity());
							a.setTitle(R.string.recipe_image_remove);
							a.setNegativeButton(R.string.dialog_cancel, null);
							a.setPositiveButton(R.string.dialog_ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Removal deletes the file if it exists, clears the
											// image URL, saves the recipe and redraws the image
											// row.
											File file = recipe.getImageFile();
											if (file.exists()) {
												file.delete();
											}
											recipe.setImageUrl(null);
											DataStore.saveRecipe(recipe);
											adapter.notifyDataSetChanged();
										}
									});
							a.show();
						}
					}
				});
		imageOptions.show();

	}

	/**
	 * Every result is first passed to the PDK client for its OAuth handling. Request code 0 then
	 * reloads the recipe whatever the result code, while the image branches run only on RESULT_OK.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Call the onActivityResult method from the client
		PDKClient.getInstance().onOauthResponse(requestCode, resultCode, intent);
		// Rebuilds the three working lists exactly as onCreateView does, so edits made on the
		// other screen show up and a later saveRecipe does not write stale lists over them.
		if (requestCode == 0) {

			// Reload recipe as it may have been modified elsewhere
			recipe = (recipe != null ? DataStore
					.getRecipeById(recipe.getId()) : null);
			if (recipe == null) {
				return;
			}
			ingredients = recipe.getIngredientList();

			instructions = new ArrayList<String>();
			if (recipe.getInstructions() != null) {
				instructions
						.addAll(Arrays.asList(recipe.getInstructions().split("\r?\n")));
			}
			removeEmptyStrings(instructions);

			tags = new ArrayList<String>();
			if (recipe.getTags() != null) {
				tags.addAll(Arrays.asList(recipe.getTags().split(",")));
			}
			removeEmptyStrings(tags);
			adapter.notifyDataSetChanged();
		}
		if (resultCode == Activity.RESULT_OK) {
			// The camera has already written the photo into the recipe's image file. This step
			// registers it in the image table and makes thumbnails; for recipe id 42 the row is
			// keyed by the file name "recipe-42.jpg".
			if (requestCode == IMAGE_SELECT_CODE) {
				SQLiteDatabase db = DataStore.getDatabase();
				ContentValues cv = new ContentValues();
				cv.put("filename", "recipe-" + recipe.getId() + ".jpg");
				cv.put("dirtylocal", Integer.valueOf(1));
				cv.put("dirtyremote", Integer.valueOf(0));
				cv.put("deleted", Integer.valueOf(0));
				// replace inserts the row, or replaces an existing row that conflicts on a unique
				// key, so taking a second photo does not leave two rows for the same file.
				db.replace("image", null, cv);

				// Create thumbnails
				FoodPlannerUtils.resizeImageFile(getActivity(),
						recipe.getImageFile());
				// The image URL is cleared and the recipe saved after the local file and its row
				// are in place.
				recipe.setImageUrl(null);
				DataStore.saveRecipe(recipe);
				adapter.notifyDataSetChanged();
			}

			// A gallery pick is decoded, written as JPEG at quality 90 into the recipe's image
			// file, resized, and then registered the same way as a camera photo. A missing intent,
			// an unreadable URI or a failed decode ends in the "Could not load image" toast.
			if (requestCode == IMAGE_PICK_CODE) {
				try {
					Uri imageUri = intent.getData();
					// getImagePath returns null when the picked item has no single matching row.
					// The handler then stops before the recipe's image file is opened.
					Bitmap bitmap = getImagePath(getActivity(), imageUri);
					if (bitmap == null) {
						throw new FileNotFoundException("No decodable image");
					}
					// The stream is closed in finally so the file handle is released even if
					// compress throws.
					FileOutputStream fos = new FileOutputStream(recipe.getImageFile());
					try {
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
					} finally {
						fos.close();
					}

					FoodPlannerUtils.resizeImageFile(getActivity(),
							recipe.getImageFile());

					SQLiteDatabase db = DataStore.getDatabase();
					ContentValues cv = new ContentValues();
					cv.put("filename", "recipe-" + recipe.getId() + ".jpg");
					cv.put("dirtylocal", Integer.valueOf(1));
					cv.put("dirtyremote", Integer.valueOf(0));
					cv.put("deleted", Integer.valueOf(0));
					db.replace("image", null, cv);

					recipe.setImageUrl(null);
					DataStore.saveRecipe(recipe);
					adapter.notifyDataSetChanged();

				} catch (FileNotFoundException e) {
					e.printStackTrace();
					showToast(getActivity(), "Could not load image", Toast.LENGTH_LONG);
				} catch (IOException e) {
					e.printStackTrace();
					showToast(getActivity(), "Could not load image", Toast.LENGTH_LONG);
				} catch (NullPointerException e) {
					e.printStackTrace();
					showToast(getActivity(), "Could not load image", Toast.LENGTH_LONG);
				}
			}
		}
	}

	// Decodes the image file behind a content URI.
	public Bitmap getImagePath(Context context, Uri paramUri)
	{
	    // Despite its name it returns the decoded Bitmap, not a path. It reads the DATA column for
	    // the URI and decodes that file only when the query yields exactly one row; otherwise, or
	    // when decoding fails, it returns null.
	    Cursor cursor = null;
	    Bitmap image = null;

	    try 
	    { 
	        String[] proj = { MediaStore.Images.Media.DATA };
	        cursor = context.getContentResolver().query(
	                paramUri,   // Content Uri 
	                proj,               // Columns
	                null,               // Where clause
	                null,               // Where clause args
	                null);              // order by

	        // The cursor should have a single row
	        if (cursor != null && cursor.getCount() == 1) 
	        {
	            cursor.moveToFirst();
	            //get the image file absolute path
	        	image = BitmapFactory.decodeFile(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)),null);
	        }
	    } 
	    finally 
	    {
	        // The cursor is closed in finally on every path, including when the query or decode
	        // throws.
	        if (cursor != null) 
	        {
	            cursor.close();
	            cursor = null;
	        }
	    }
	    return image;
	}

	/**
	 * Creates and stores a copy titled with "-copy" appended. Fields not set below keep whatever a
	 * new Recipe holds, and the copy is neither opened nor shown in this list.
	 */
	private void copyRecipe() {
		if (recipe != null) {
			// The id starts from the new title's hash and moves on to the next positive id that
			// no recipe uses yet.
			String title = recipe.getTitle() + "-copy";
			Recipe copy = new Recipe();
			copy.setTitle(title);
			// If the absolute hash is 500 and ids 500 and 501 are taken, the copy gets 502; the id
			// <= 0 test keeps the loop going past zero and past the negative value Math.abs
			// returns for Integer.MIN_VALUE.
			int id = Math.abs(title.hashCode());
			while (id <= 0 || DataStore.getRecipeById(id) != null) {
				id++;
			}
			copy.setId(id);

			copy.setDescription(recipe.getDescription());
			copy.setCreated(recipe.getCreated());
			copy.setServings(recipe.getServings());
			copy.setYieldUnit(recipe.getYieldUnit());
			copy.setIngredients(recipe.getIngredients());
			copy.setInstructions(recipe.getInstructions());
			copy.setLanguage(recipe.getLanguage());
			copy.setDifficulty(recipe.getDifficulty());
			copy.setTags(recipe.getTags());
			copy.setRating(recipe.getRating());
			copy.setSource(recipe.getSource());
			copy.setNutrition(recipe.getNutrition());
			copy.setNotes(recipe.getNotes());
			copy.setCategory(recipe.getCategory());
			copy.setProtection(recipe.getProtection());
			copy.setBookId(recipe.getBookId());
			copy.setImageUrl(recipe.getImageUrl());
			copy.setLastMade(recipe.getLastMade());
			copy.setCuisine(recipe.getCuisine());
			copy.setOvenTemp(recipe.getOvenTemp());
			copy.setPrepTime(recipe.getPrepTime());
			copy.setCookingTime(recipe.getCookingTime());
			copy.setCourse(recipe.getCourse());

			copy.setPlanCount(recipe.getPlanCount());
			copy.setOwner(recipe.getOwner());
			copy.setTimers(recipe.getTimers());
			copy.setVideoUrl(recipe.getVideoUrl());
			// Save new copy of recipe to DB
			DataStore.saveRecipe(copy);
			showToast(getActivity(), getActivity().getResources().getString(R.string.text_copied),
					Toast.LENGTH_LONG);
		}
	}

	/**
	 * Builds the yield text used by the yield row, the subtitle and the shared text. 4 servings
	 * with no unit gives the "serves" label and "4"; 2.5 with unit "pounds" gives the "yield"
	 * label, "2.5 pounds".
	 */
	private String describeYield() {
		// At most one fraction digit in the locale's own format, so 2.75 shows as 2.8.
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(1);
		String s;
		if (recipe.getServings() != Double.NaN) {
			if (recipe.getYieldUnit() == null
					|| recipe.getYieldUnit().length() == 0) {
				s = getResources().getString(R.string.recipe_serves) + ": "
						+ nf.format(recipe.getServings());
			} else {
				s = getResources().getString(R.string.recipe_yield) + ": "
						+ nf.format(recipe.getServings()) + " " + recipe.getYieldUnit();
			}
		} else {
			s = getResources().getString(R.string.recipe_serves) + ": "
					+ getString(R.string.unknown);
		}

		// A scale target other than 0 and other than the servings is appended: 4 servings with
		// scaleTo 6 adds " - " and the "scaled to" label with "6".
		if (scaleTo != 0 && scaleTo != recipe.getServings()) {
			s = s
					+ " - "
					+ getResources().getString(R.string.recipe_scaledto)
					+ ": " + nf.format(scaleTo);
		}
		return s;
	}

	/**
	 * One row that shows the image, an add-image button and a five-star rating strip; the row is
	 * rebuilt on every call without reusing convertView.
	 */
	public class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public String getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			String recipeImageUrl = recipe.getImageUrl();
			long recipeId = recipe.getId();
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getBaseContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.recipe_image, null);
			ImageView img = (ImageView) view.findViewById(R.id.img);
			ImageView iv_addImage = (ImageView) view.findViewById(R.id.img_add);
			LinearLayout ratings = (LinearLayout) view
					.findViewById(R.id.layout_ratings);

			iv_addImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					pickRecipeImage(null);
				}
			});
			// The rating is cut to an int: 3.7 gives 3 full stars and 2 empty ones, 0 or less
			// gives 5 empty stars, and a value above 5 gives that many full stars and no empty
			// ones.
			int rating = (int) recipe.getRating();
			if (rating > 0) {
				for (int i = 0; i < rating; i++) {
					ImageView starImage = new ImageView(getActivity());
					starImage.setImageDrawable(getActivity().getResources()
							.getDrawable(R.drawable.ic_rating_star));
					ratings.addView(starImage);
				}
				if (rating < 5) {
					for (int i = 0; i < (5 - rating); i++) {
						ImageView starImage = new ImageView(getActivity());
						starImage.setImageDrawable(getActivity().getResources()
								.getDrawable(R.drawable.ic_no_star));
						ratings.addView(starImage);
					}
				}
			} else {
				for (int i = 0; i < 5; i++) {
					ImageView starImage = new ImageView(getActivity());
					starImage.setImageDrawable(getActivity().getResources()
							.getDrawable(R.drawable.ic_no_star));
					ratings.addView(starImage);
				}
			}
			if (ratings.getChildCount() > 0) {
				ratings.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						editRating();

					}
				});
			}

			// loadImage is called only when the recipe reports an image; otherwise the layout's
			// own image view content stays.
			if (recipe.hasImage()) {
				loadImage(img, "recipe", recipeId, recipeImageUrl);
			}

			return view;
		}
	}

	/**
	 * Pre-fills the current notes when there are any. OK saves whatever was typed, including an
	 * empty string, and redraws the notes row.
	 */
	private void editNotes() {
		AlertDialog.Builder editTitle = new AlertDialog.Builder(getActivity());
		final EditText titleInput = new EditText(getActivity());
		titleInput.setWidth(getActivity().getWindow().getDecorView()
				.getMeasuredWidth());
		if (recipe.hasNotes()) {
			titleInput.setText(recipe.getNotes());
		}
		editTitle.setTitle(R.string.recipe_edit_notes);
		editTitle.setView(titleInput);

		editTitle.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String notes = titleInput.getText().toString();
						recipe.setNotes(notes);
						saveRecipe();
						adapter.notifyDataSetChanged();

					}
				});
		editTitle.setNegativeButton(R.string.dialog_cancel, null);
		editTitle.create().show();
	}

	/**
	 * The item index becomes the rating: "Clear rating" sets 0 and "5 - Perfect" sets 5. The
	 * subtitle and the star strip are both refreshed.
	 */
	private void editRating() {
		AlertDialog.Builder editTitle = new AlertDialog.Builder(getActivity());

		editTitle.setTitle(R.string.recipe_edit_rating);
		editTitle
				.setItems(
						new String[] { "Clear rating", "1 - Not good",
								"2 - Neutral", "3 - Good", "4 - Very good",
								"5 - Perfect" },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								recipe.setRating(which);
								saveRecipe();
								updateActionBarText();
								adapter.notifyDataSetChanged();
							}
						});
		editTitle.show();
	}

	/**
	 * The three items call the same share methods as the buttons in ShareAdapter.
	 */
	private void showShareDialog() {
		AlertDialog.Builder shareDialog = new AlertDialog.Builder(getActivity());
		shareDialog.setTitle(R.string.share_label);
		shareDialog.setItems(new String[] { "Share to Facebook",
				"Share to Pinterest", "Share via Email", },
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int itemPosition) {
						if (itemPosition == 0) {
							shareToFacebook();
							return;
						}
						if (itemPosition == 1) {
							shareToPinterest();
							return;
						}
						if (itemPosition == 2) {
							shareByEmail();
							return;
						}

					}
				});
		AlertDialog alert = shareDialog.create();
		alert.show();
	}

	/**
	 * Add source URL or link.
	 */
	private void editSource() {
		// A stored "null" text is not pre-filled. OK stores the field as typed, and the source row
		// and click handlers read the new value on the next redraw.
		AlertDialog.Builder editTitle = new AlertDialog.Builder(getActivity());
		final EditText titleInput = new EditText(getActivity());
		titleInput.setWidth(getActivity().getWindow().getDecorView()
				.getMeasuredWidth());
		if (recipe.getSource() != null && (!recipe.getSource().equals("null"))) {
			titleInput.setText(recipe.getSource());
		}
		editTitle.setTitle(R.string.recipe_edit_source);
		editTitle.setView(titleInput);
		editTitle.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String source = titleInput.getText().toString();
						recipe.setSource(source);
						saveRecipe();
						adapter.notifyDataSetChanged();
					}
				});
		editTitle.setNegativeButton(R.string.dialog_cancel, null);
		editTitle.create().show();
	}

	/**
	 * Add video URL.
	 */
	private void editVideoUrl() {
		// Works like editSource for the video URL; a non-empty value turns VideoUrlAdapter's row
		// into a link.
		AlertDialog.Builder editTitle = new AlertDialog.Builder(getActivity());
		final EditText titleInput = new EditText(getActivity());
		titleInput.setWidth(getActivity().getWindow().getDecorView()
				.getMeasuredWidth());
		if (recipe.getVideoUrl() != null && (!recipe.getVideoUrl().equals("null"))) {
			titleInput.setText(recipe.getVideoUrl());
		}
		editTitle.setTitle(R.string.recipe_edit_videourl);
		editTitle.setView(titleInput);
		editTitle.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String videoUrl = titleInput.getText().toString();
						recipe.setVideoUrl(videoUrl);
						saveRecipe();
						adapter.notifyDataSetChanged();
					}
				});
		editTitle.setNegativeButton(R.string.dialog_cancel, null);
		editTitle.create().show();
	}

	/**
	 * Sends the recipe as plain text to any app that accepts message/rfc822. Ingredient amounts
	 * use the scale factor: 4 servings with scaleTo 8 formats each Quantity with 2.0.
	 */
	public void shareByEmail() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(recipe.getTitle());
		double factor = 1;
		// The yield line is added whenever servings are positive and scaleTo differs from them, so
		// an unscaled recipe (scaleTo 0) still lists its yield but keeps factor 1.
		if (recipe.getServings() > 0 && scaleTo != recipe.getServings()) {
			buffer.append("\n");
			buffer.append(describeYield());
			if (scaleTo > 0) {
				factor = scaleTo / recipe.getServings();
			}
		}
		buffer.append("\n\n");
		// These time lines appear only when set; the times section further down repeats them
		// unconditionally, including zero values.
		if (recipe.getPrepTime() > 0) {
			buffer.append("Prep time: " + recipe.getPrepTime() + " mins");
			buffer.append("\n");
		}
		if (recipe.getCookingTime() > 0) {
			buffer.append("Cooking time: " + recipe.getCookingTime() + " mins");
			buffer.append("\n");
		}
		if (recipe.getOvenTemp() > 0) {
			buffer.append("Oven Temp: " + recipe.getOvenTemp());
			buffer.append("\n");
		}

		buffer.append("\n");
		buffer.append(getResources().getString(R.string.recipe_ingredients));
		buffer.append(":\n");
		for (Quantity i : ingredients) {
			buffer.append(i.format(factor));
			buffer.append("\n");
		}
		buffer.append("\n");
		buffer.append(getResources()
				.getString(R.string.recipe_instructions));
		buffer.append(":\n");
		buffer.append(recipe.getInstructions()+"\n\n") ;
		buffer.append(getResources()
				.getString(R.string.recipe_edit_timesandtemps));
		buffer.append(":\n");
		buffer.append("Prep time: " + recipe.getPrepTime() + " mins" + '\n');
		buffer.append("Cooking time: " + recipe.getCookingTime() + " mins" + '\n');
		buffer.append("Oven temp: " + recipe.getOvenTemp() + "\n\n");

		buffer.append(getResources().getString(R.string.recipe_notes));
		buffer.append(":\n");
		buffer.append(recipe.getNotes()+"\n\n");

		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, recipe.getTitle());
		emailIntent.putExtra(Intent.EXTRA_TEXT, buffer.toString());
		startActivity(Intent.createChooser(emailIntent, recipe.getTitle()));
	}

	/**
	 * Edits prep time, cooking time and oven temperature in one dialog. The time fields are
	 * TextViews that open 24-hour pickers and show "hours:minutes", which the OK handler parses
	 * back into minutes.
	 */
	private void editTimesAndTemps() {
		AlertDialog.Builder editRecipeTimesDialog = new AlertDialog.Builder(
				getActivity());
		editRecipeTimesDialog.setTitle(R.string.recipe_edit_timesandtemps);
		LinearLayout vl = new LinearLayout(getActivity());
		vl.setOrientation(LinearLayout.VERTICAL);

		final TextView cookingtime = new TextView(getActivity());
		final EditText servings = new EditText(getActivity());
		final TextView preptime = new TextView(getActivity());
		cookingtime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int hours = 0;

				int minutes = 0;

				// The picker starts from the stored value, not the field's current text: 95 stored
				// minutes opens at 1 hour 35 minutes.
				if (recipe.getCookingTime() != 0) {
					hours = recipe.getCookingTime() / 60;

					minutes = recipe.getCookingTime() % 60;
				}

				TimePickerDialog TPD = new TimePickerDialog(getActivity(),
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hours,
									int minutes) {
								cookingtime.setText(hours + ":" + minutes);
							}
						}, hours, minutes, true);
				TPD.show();
			}
		});

		cookingtime.setPadding(4, 20, 4, 20);
		preptime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				int hours = 0;

				int minutes = 0;
				if (recipe.getPrepTime() != 0) {
					hours = recipe.getPrepTime() / 60;

					minutes = recipe.getPrepTime() % 60;
				}
				TimePickerDialog TPD = new TimePickerDialog(getActivity(),
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hours,
									int minutes) {
								preptime.setText(hours + ":" + minutes);
							}
						}, hours, minutes, true);
				TPD.show();
			}
		});
		preptime.setPadding(4, 20, 4, 20);
		cookingtime.setHint(R.string.recipe_cookingtime);
		if (recipe.getCookingTime() != 0) {
			// Shows 95 minutes as "1:35"; minutes are not zero-padded, so 65 shows as "1:5", which
			// still parses back to 65.
			cookingtime.setText((recipe.getCookingTime() / 60) + ":" + recipe.getCookingTime() % 60);
		}

		preptime.setHint(R.string.recipe_preparetime);
		if (recipe.getPrepTime() != 0) {
			preptime.setText(recipe.getPrepTime() / 60 + ":" + recipe.getPrepTime() % 60);
		}

		final TextView labl = new TextView(getActivity());
		labl.setText(R.string.recipe_preparetime);
		vl.addView(labl);
		vl.addView(preptime);
		final TextView labl2 = new TextView(getActivity());
		labl2.setText(R.string.recipe_cookingtime);
		vl.addView(labl2);
		vl.addView(cookingtime);

		ScrollView scroller = new ScrollView(getActivity());
		scroller.addView(vl);
		editRecipeTimesDialog.setView(scroller);

		editRecipeTimesDialog.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						// "1:35" becomes 95 minutes. An empty field splits into a single empty
						// string, parseInt throws, and the catch stores 0.
						try {
							String valuetext = preptime.getText().toString();
							String[] values = valuetext.split(":");
							int hours = Integer.parseInt(values[0]);
							int minutes = Integer.parseInt(values[1]);
							recipe.setPrepTime(hours * 60
									+ minutes);
						} catch (NumberFormatException ex) {
							recipe.setPrepTime(0);
						}
						// An empty oven temperature field keeps the stored temperature.
						if (servings.getText().length() > 0) {
							try {
								int value = Integer.parseInt(servings.getText()
										.toString());
								recipe.setOvenTemp(value);
							} catch (NumberFormatException ex) {
								recipe.setOvenTemp(0);
							}
						}
						try {
							String valuetext = cookingtime.getText().toString();
							String[] values = valuetext.split(":");
							int hours = Integer.parseInt(values[0]);
							int minutes = Integer.parseInt(values[1]);
							recipe.setCookingTime(hours * 60
									+ minutes);
							// The cooking timer is set to the same minutes, but only when the
							// cooking time parsed.
							recipe.setCookingTimer(recipe.getCookingTime());
						} catch (NumberFormatException ex) {
							recipe.setCookingTime(0);
						}
						saveRecipe();
						adapter.notifyDataSetChanged();
					}
				});
		editRecipeTimesDialog.show();

	}

	/**
	 * Set servings, or yield amount and unit.
	 */
	private void editYield() {
		// Stores the servings, or a yield amount and unit, then refreshes the subtitle; the list
		// is not redrawn here.
		AlertDialog.Builder yieldDialog = new AlertDialog.Builder(getActivity());
		yieldDialog.setTitle(R.string.recipe_setyield);
		yieldDialog.setMessage("For servings, just enter a number (4), for yield, enter amount and unit (2.5 pounds)");
		final EditText input = new EditText(getActivity());
		yieldDialog.setView(input);
		yieldDialog.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String value = input.getText().toString().trim();
						String amount;
						String unit;
						// Only the first space splits the text: "2.5 pounds" gives 2.5 and
						// "pounds", "1 large tray" gives 1 and "large tray", and "4" gives 4 with
						// an empty unit.
						if (value.indexOf(" ") > -1) {
							amount = value.substring(0, value.indexOf(" "));
							unit = value.substring(value.indexOf(" ") + 1);
						} else {
							unit = "";
							amount = value;
						}
						try {
							// A decimal comma is accepted, so "2,5" parses as 2.5; anything else
							// that does not parse shows a toast and changes nothing.
							double servings = Double.parseDouble(amount.replace(",", "."));
							recipe.setServings(servings);
							recipe.setYieldUnit(unit);
							saveRecipe();
							updateActionBarText();
						} catch (NumberFormatException ex) {
							showToast(getActivity().getBaseContext(),
									"Could not parse number: " + value,
									Toast.LENGTH_LONG);
						}
					}
				});
		yieldDialog.show();
	}

	/**
	 * Builds the subtitle: rating 4 with 4 servings gives "4/5 - " followed by the yield text, and
	 * rating 0 leaves the rating part out.
	 */
	private void updateActionBarText() {
		String subtitle = "";
		double r = recipe.getRating();
		if (r > 0) {
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(0);
			subtitle = subtitle + nf.format(recipe.getRating()) + "/5 - ";
		}

		if (recipe.getServings() != 0.0 && recipe.getServings() != Double.NaN) {
			subtitle = subtitle + describeYield();
		}
		// The subtitle goes through MyActivity; any exception, such as a failed cast when the host
		// is another activity, falls back to setting it on the action bar directly.
		try {
			((MyActivity) getActivity()).setSubtitleText(subtitle);
			((MyActivity) getActivity()).refreshActionBar();
		} catch (Exception ex) {
			getHostActionBar().setSubtitle(subtitle);
		}

	}

	/**
	 * Confirm that the user really wants to delete the recipe.
	 */
	private void confirmDeleteRecipe() {
		// Deleting removes the recipe through DataStore and finishes the host activity, since
		// there is nothing left to show.
		trackContextClick("Delete recipe");

		AlertDialog.Builder a = new AlertDialog.Builder(getActivity());
		a.setTitle(R.string.plan_popup_delete_title);
		a.setMessage(getString(R.string.plan_popup_delete_message,
				recipe.getTitle()));
		a.setPositiveButton(R.string.dialog_delete,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DataStore.deleteRecipe(recipe);
						getActivity().finish();
					}
				});
		a.setNegativeButton(R.string.dialog_cancel, null);
		a.show();

	}

	/**
	 * Add recipe to cookbook.
	 */
	private void showCookbookDialog() {
		// Lists only books that are not meal plans, checked by looking up a meal plan with the
		// same id, and sorts them by lower-case title.
		ArrayList<Book> recipeBooks = DataStore.getRecipeBooks();

		ArrayList<Book> nonMealPlanBooks = new ArrayList<Book>();
		if (recipeBooks != null && !recipeBooks.isEmpty()) {
			for (Book book : recipeBooks) {
				if (DataStore.getMealPlanById(book.getId()) == null) {
					nonMealPlanBooks.add(book);
				}
			}

			Collections.sort(nonMealPlanBooks, new Comparator<Book>() {
				@Override
				public int compare(Book lhs, Book rhs) {
					return lhs.getTitle().toLowerCase()
							.compareTo(rhs.getTitle().toLowerCase());
				}
			});
		}
		final String[] titles = new String[nonMealPlanBooks.size()];
		for (int i = 0; i != titles.length; i++) {
			titles[i] = nonMealPlanBooks.get(i).getTitle();
		}
		AlertDialog.Builder a = new AlertDialog.Builder(getActivity());
		a.setTitle(R.string.recipes_books_title);
		a.setItems(titles, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The tapped title is looked up again by name, so with two books of the same title
				// the book returned by getRecipeBookByTitle receives the recipe.
				Book selectedBook = DataStore
						.getRecipeBookByTitle(titles[which]);
				recipe.setBookId(selectedBook.getId());
				DataStore.saveRecipe(recipe);
			}
		});
		// The positive button is labelled Cancel and only closes the dialog.
		a.setPositiveButton(getResources().getString(R.string.dialog_cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		a.show();
	}

	/**
	 * Show the dates the recipe is already planned for.
	 */
	private void showPlanDates() {
		// Lists the days that already plan this recipe; tapping one opens that day's plan using
		// its yyyyMMdd number as "cal_date", and the positive button goes on to pickPlanDate.
		final List<DayPlan> plans = DataStore.getPlansForRecipe(recipe.getId());
		PlanDateAdapter dateAdapter = new PlanDateAdapter(getActivity(),
				android.R.layout.simple_list_item_1, plans, recipe.getId());
		AlertDialog.Builder a = new AlertDialog.Builder(getActivity());
		a.setTitle(R.string.dates_already_planned);
		if (plans.isEmpty()) {
			a.setMessage(R.string.no_dates_planned_for_recipe);
		} else {
			a.setAdapter(dateAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					DayPlan plan = plans.get(which);
					if (plan != null) {
						Intent intent = new Intent(getActivity(),
								PlanListOldActivity.class);
						intent.putExtra("cal_date", String.valueOf(plan.getDate()));
						startActivity(intent);
					}
				}
			});
		}
		a.setPositiveButton(R.string.plan_for_date,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						pickPlanDate();
					}
				});
		a.setNegativeButton(R.string.dialog_cancel, null);
		a.show();
	}

	/**
	 * Pick a date to plan the recipe for.
	 */
	private void pickPlanDate() {
		// Turns the picked day into a yyyyMMdd number, loads or creates the plan for it, and hands
		// it to addToMealPlan through selectedPlanDay.
		DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				// The picker's month is zero-based: month index 2 and day 7 become "03" and "07"
				// after the year digits.
				int month = monthOfYear + 1;
				String monthText = String.valueOf(month);
				String dayText = String.valueOf(dayOfMonth);
				// Date key in the form yyyyMMdd
				String dateText = year + (month < 10 ? "0" + month : monthText)
						+ (dayOfMonth < 10 ? "0" + dayOfMonth : dayText);
				DayPlan plan = DataStore.getPlanByDate(Long.parseLong(dateText));
				if (plan == null) {
					plan = new DayPlan();
					// A new plan uses the date number as both its date and its id, so a later
					// getPlanByDate for that day finds it.
					plan.setDate(Integer.parseInt(dateText));
					plan.setId(Integer.parseInt(dateText));
				}
				plan.markChanged();
				selectedPlanDay = plan;
				addToMealPlan();
			}
		};
		Calendar calendar = Calendar.getInstance();
		DatePickerDialog dialog = new DatePickerDialog(getActivity(),
				dateListener, calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		// Days from today onward can be picked; the minimum is one second before now.
		dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000L);
		dialog.show();
	}

	/**
	 * Add recipe to calendar.
	 */
	private void addToMealPlan() {
		// Appends a "mealType:recipeId" entry to the day's comma-separated meals and saves the
		// plan. With one meal type there is no dialog; otherwise the user chooses the meal type.
		final ArrayList<Store> mealtypes = DataStore.getMealTypes();

		String[] realmealtypes = new String[mealtypes.size()];
		for (int i = 0; i != mealtypes.size(); i++) {
			realmealtypes[i] = mealtypes.get(i).getName();
		}

		if (mealtypes.size() == 1) {
			String mealTypes = "";
			if (selectedPlanDay.getMeals() != null
					&& selectedPlanDay.getMeals().length() > 0) {
				// Meals "Dinner:12" plus a Lunch entry for recipe 30 become "Dinner:12,Lunch:30";
				// empty or null meals become just "Lunch:30".
				mealTypes = selectedPlanDay.getMeals() + "," + mealtypes.get(0).getName()
						+ ":" + recipe.getId();
				selectedPlanDay.setMeals(mealTypes);
			} else {
				mealTypes = mealtypes.get(0).getName() + ":" + recipe.getId();
				selectedPlanDay.setMeals(mealTypes);
			}
			selectedPlanDay.markChanged();
			selectedPlanDay.setDeleted(0);
			DataStore.savePlan(selectedPlanDay);
		} else {
			AlertDialog.Builder a = new AlertDialog.Builder(getActivity());
			a.setTitle(R.string.main_mealtype);

			a.setItems(realmealtypes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (dialog != null) {
						dialog.dismiss();
					}
					String mealTypes = "";
					if (selectedPlanDay.getMeals() != null
							&& selectedPlanDay.getMeals().length() > 0) {
						mealTypes = selectedPlanDay.getMeals() + ","
								+ mealtypes.get(which).getName() + ":" + recipe.getId();
					} else {
						mealTypes = mealtypes.get(which).getName() + ":"
								+ recipe.getId();
					}
					selectedPlanDay.setMeals(mealTypes);
					selectedPlanDay.markChanged();
					selectedPlanDay.setDeleted(0);
					DataStore.savePlan(selectedPlanDay);
				}
			});
			a.show();
		}
	}

	/**
	 * Adapter classes.
	 */
	public class TitleAdapter extends BaseAdapter {

		/**
		 * One row holding the title, which opens editTitle when clicked, and a protection icon,
		 * which calls showPrivacyInfo.
		 */
		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public String getItem(int position) {
			return recipe.getTitle();
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.recipe_title_view, null);
			TextView recipetitle = (TextView) view
					.findViewById(R.id.tv_recipeTitle);
			ImageView recipeprotection = (ImageView) view
					.findViewById(R.id.iv_recipeProtection);

			LinearLayout ratings = (LinearLayout) view
					.findViewById(R.id.layout_ratings);
			recipetitle.setText(recipe.getTitle());

			recipetitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
			recipetitle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editTitle();
				}
			});
			// Protection 0 with no source shows the unlocked icon and protection 2 the private
			// icon; protection 1, or protection 0 with a source, shows the locked icon.
			if (recipe != null
					&& recipe.getProtection() == 0
					&& (recipe.getSource() == null || recipe.getSource().equals(""))) {
				recipeprotection.setImageDrawable(getActivity()
						.getResources().getDrawable(R.drawable.ic_unlocked));
			} else if (recipe != null
					&& recipe.getProtection() == 2) {
				recipeprotection.setImageDrawable(getActivity()
						.getResources().getDrawable(R.drawable.ic_private));
			} else if (recipe != null
					&& recipe.getProtection() == 1) {
				recipeprotection.setImageDrawable(getActivity()
						.getResources().getDrawable(R.drawable.ic_locked));
			} else {
				recipeprotection.setImageDrawable(getActivity()
						.getResources().getDrawable(R.drawable.ic_locked));
			}
			recipeprotection.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showPrivacyInfo();

				}
			});

			return view;
		}
	}

	public class ActionsAdapter extends BaseAdapter {

		/**
		 * One row of action icons, each wired to a method of the fragment; the row holds no state
		 * of its own.
		 */
		public int getCount() {
			return 1;
		}

		public String getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.layout_recipe_actions, null);
			ImageView iv_addToPlan = (ImageView) view
					.findViewById(R.id.iv_add_plan_recipe);
			ImageView iv_editRecipe = (ImageView) view
					.findViewById(R.id.iv_edit_recipe);

			ImageView iv_timers = (ImageView) view
					.findViewById(R.id.iv_timer_recipe);

			ImageView iv_addToCookbook = (ImageView) view
					.findViewById(R.id.iv_add_to_cookbook);
			ImageView iv_removeFromCookbook = (ImageView) view
					.findViewById(R.id.iv_remove_from_cookbook);

			ImageView iv_copyRecipe = (ImageView) view
					.findViewById(R.id.iv_copy);
			ImageView iv_addToGroceries = (ImageView) view
					.findViewById(R.id.iv_addToGroceries);
			
			ImageView iv_deletRecipe = (ImageView) view
					.findViewById(R.id.iv_delete);
			
			iv_deletRecipe.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					confirmDeleteRecipe();
				}
			});
			iv_editRecipe.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showEditMenu();

				}
			});

			iv_addToGroceries.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					addIngredientsToGroceries();

				}
			});

			iv_addToPlan.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showPlanDates();
				}
			});
			iv_copyRecipe.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					copyRecipe();
				}
			});

			iv_addToCookbook.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showCookbookDialog();
				}
			});
			iv_removeFromCookbook.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					removeFromCookbook();
				}
			});

			iv_timers.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showTimerDialog();
				}
			});

			return view;
		}

	}

	public class HeaderAdapter extends BaseAdapter {

		/**
		 * One row with the two section tabs. The ingredients tab sets both ingredients and
		 * instructions visible, the notes tab shows notes alone, and both redraw so the section
		 * adapters' counts change.
		 */
		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getBaseContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.layout_header_recipe, null);
			Button ingredientsButton = (Button) view
					.findViewById(R.id.btn_layout_ingredients);
			Button notesButton = (Button) view
					.findViewById(R.id.btn_layout_notes);
			ImageView iv_addNotes = (ImageView) view
					.findViewById(R.id.iv_add_notes);
			ImageView iv_addOption = (ImageView) view
					.findViewById(R.id.iv_add_option);

			iv_addNotes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editNotes();
				}
			});
			iv_addOption.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showAddDialog();
				}
			});
			// The tab matching the current flags gets black text and the active background; the
			// other keeps its layout style.
			if (showIngredients) {
				ingredientsButton.setTextColor(Color.BLACK);
				ingredientsButton.setBackgroundDrawable(getActivity()
						.getResources().getDrawable(
								R.drawable.bg_recipe_header_active));
			} else if (showNotes) {
				notesButton.setTextColor(Color.BLACK);
				notesButton.setBackgroundDrawable(getActivity()
						.getResources().getDrawable(
								R.drawable.bg_recipe_header_active));
			}
			ingredientsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showIngredients = true;
					showInstructions = true;
					showNotes = false;
					adapter.notifyDataSetChanged();
				}
			});
			notesButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showIngredients = false;
					showInstructions = false;
					showNotes = true;
					adapter.notifyDataSetChanged();
				}
			});
			return view;
		}
	}

	public class NotesAdapter extends BaseAdapter {

		/**
		 * No row while notes are hidden; otherwise one row showing the notes, which opens
		 * editNotes when clicked.
		 */
		public int getCount() {
			if (!showNotes) {
				return 0;
			} else {
				return 1;
			}
		}

		public String getItem(int position) {
			return recipe.getNotes();
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			TextView view = new TextView(getActivity().getBaseContext());

			view.setBackgroundColor(getResources().getColor(
					R.color.bg_light_grey));
			int padding = Utils.dipToPx(getActivity(),
					16);
			view.setPadding(padding, 0, padding, 0);
			String notes = getItem(position);
			view.setTextSize(16);
			view.setText(notes);
			view.setTextColor(getThemeColor());
			// Empty or missing notes collapse the row to zero height instead of removing it, so
			// the count stays at one.
			if (notes == null || "".equalsIgnoreCase(notes)) {
				view.setMaxHeight(0);
			}
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editNotes();
				}
			});
			return view;
		}
	}

	public class NutritionAdapter extends BaseAdapter {

		/**
		 * One plain text row with the nutrition text.
		 */
		public int getCount() {
			return 1;
		}

		public String getItem(int position) {
			return recipe.getNutrition();
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = new TextView(getActivity().getBaseContext());
			view.setText(recipe.getNutrition());
			return view;
		}
	}

	public class TagsAdapter extends BaseAdapter {

		/**
		 * One row holding every tag plus a final "add" tag that opens showAddTagDialog when
		 * tapped.
		 */
		public int getCount() {
			return 1;
		}

		public String getItem(int position) {
			return recipe.getTagList().get(position);
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflaterItems = (LayoutInflater) getActivity()
					.getBaseContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			View tagsview = inflaterItems.inflate(R.layout.recipe_tags, null);
			TagView tag_group = (TagView) tagsview.findViewById(R.id.tag_group);

			tag_group
					.setOnTagDeleteListener(new TagView.OnTagDeleteListener() {

						@Override
						public void onTagDeleted(final TagView tagGroup,
								final com.cunoraz.tagview.Tag tag,
								final int tagPosition) {
							AlertDialog.Builder a = new AlertDialog.Builder(getActivity());
							a.setMessage("\"" + tag.text + "\" will be delete. Are you sure?");
							a.setPositiveButton("Yes",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// After confirmation the tag disappears from the view
											// at once; the tag list and the stored recipe change
											// only when the list holds that exact text.
											tagGroup.remove(tagPosition);
											showToast(getActivity(),
													"\"" + tag.text
															+ "\" deleted",
													Toast.LENGTH_LONG);
											if (tags != null
													&& tags.contains(tag.text)) {
												tags.remove(tag.text);
												saveRecipe();
											}
											dialog.dismiss();
										}
									});
							a.setNegativeButton("No", new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});
							a.show();
						}
					});

			ArrayList<com.cunoraz.tagview.Tag> tagsList = new ArrayList<com.cunoraz.tagview.Tag>();
			for (String ss : tags) {
				com.cunoraz.tagview.Tag currentTag = new com.cunoraz.tagview.Tag(
						ss);
				currentTag.tagTextSize = (float) 20.0;
				currentTag.isDeletable = true;
				currentTag.layoutColor = Color.parseColor(getActivity().getResources()
						.getString(R.color.redd_color));
				// -1 as an ARGB color int is opaque white.
				currentTag.tagTextColor = -1;
				tagsList.add(currentTag);
			}
			com.cunoraz.tagview.Tag adderTag = new com.cunoraz.tagview.Tag(
					getActivity().getResources().getString(R.string.add_tag));

			adderTag.tagTextSize = (float) 20.0;
			adderTag.isDeletable = false;
			adderTag.layoutColor = Color.parseColor(getActivity().getResources()
					.getString(R.color.redd_color));
			adderTag.tagTextColor = -1;

			tagsList.add(adderTag);
			tag_group.addTags(tagsList);

			tag_group.setOnTagClickListener(new TagView.OnTagClickListener() {
				@Override
				public void onTagClick(com.cunoraz.tagview.Tag tag, int position) {
					String addTag = getActivity().getResources().getString(
							R.string.add_tag);
					// The add tag is recognised by its text, compared without regard to case, so a
					// real tag with the same text would also open the add dialog.
					if (tag.text != null
							&& tag.text.equalsIgnoreCase(addTag)) {
						showAddTagDialog(null);
					}
				}
			});

			return tagsview;
		}
	}

	public class IngredientAdapter extends BaseAdapter {
		public int getCount() {
			if (!showIngredients) {
				return 0;
			}
			if (ingredients.size() > 0) {
				return ingredients.size();
			} else if (recipe.getSource() != null
					&& recipe.getSource().startsWith("http://")) {
				return 1;
			} else {
				return 0;
			}
		}

		public Quantity getItem(int position) {
			// The placeholder is a Quantity built from text, such as "View ingredients at "
			// followed by the host that extractHost takes from the source.
			if (ingredients.size() == 0 && position == 0) {
				return new Quantity(
						"View ingredients at "
								+ FoodPlannerUtils
										.extractHost(recipe.getSource()));
			} else {
				return (Quantity) ingredients.get(position);
			}
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflaterItems = (LayoutInflater) getActivity()
					.getBaseContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			// Same factor rule as the grocery actions: 4 servings with scaleTo 2 formats each
			// amount at 0.5.
			double factor = 1.0;
			if (scaleTo > 0 && recipe.getServings() > 0
					&& scaleTo != recipe.getServings()) {
				factor = scaleTo / recipe.getServings();
			}
			View view = inflaterItems.inflate(
					R.layout.ingredient, null);

			String ingredient = getItem(position).format(factor);
			((TextView) view.findViewById(R.id.ingredient))
					.setText(ingredient);
			// Ticks are stored by absolute list position, so ingredient row 2 with its section
			// starting at position 5 is ticked when checkedItems holds 7.
			if (checkedItems.contains(checkedIngredientCount + position)) {
				((ImageView) view.findViewById(R.id.check))
						.setImageResource(R.drawable.ic_menu_tick);
				((ImageView) view.findViewById(R.id.check))
						.setVisibility(View.VISIBLE);
			} else {
				((ImageView) view.findViewById(R.id.check))
						.setVisibility(View.GONE);
			}
			if (!showIngredients) {
				view.setVisibility(View.GONE);
			}
			return view;
		}
	}

	public class InstructionAdapter extends BaseAdapter {
		public int getCount() {
			if (!showInstructions) {
				return 0;
			}
			if (instructions.size() > 0) {
				return instructions.size();
			} else if (recipe.getSource() != null
					&& recipe.getSource().startsWith("http://")) {
				return 1;
			} else {
				return 0;
			}
		}

		public String getItem(int position) {
			if (instructions.size() == 0 && position == 0) {
				return "View instructions at "
						+ FoodPlannerUtils
								.extractHost(recipe.getSource());
			} else {
				return (String) instructions.get(position);
			}

		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflaterItems = (LayoutInflater) getActivity()
					.getBaseContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);

			View view = inflaterItems.inflate(R.layout.instruction, null);
			String instruction = getItem(position);
			TextView instTextView = (TextView) view
					.findViewById(R.id.instruction);
			instTextView.setText(instruction);

			// Uses the instruction section's starting position, which is the ingredient start plus
			// the ingredient count.
			if (checkedItems.contains(checkedInstructionCount + position)) {
				((ImageView) view.findViewById(R.id.check))
						.setImageResource(R.drawable.ic_menu_tick);
				((ImageView) view.findViewById(R.id.check))
						.setVisibility(View.VISIBLE);
			} else {
				((ImageView) view.findViewById(R.id.check))
						.setVisibility(View.GONE);
			}
			if (!showInstructions) {
				view.setVisibility(View.GONE);
			}
			return view;
		}

	}

	public class YieldAdapter extends BaseAdapter {
		/**
		 * One row showing the yield, which opens editYield when clicked, and a "Rescale" link that
		 * asks for a target amount.
		 */
		public int getCount() {
			return 1;
		}

		public String getItem(int position) {
			if (recipe.getServings() == 0.0
					|| recipe.getServings() == Double.NaN) {
				return "";
			} else {
				return describeYield();
			}
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			RelativeLayout outerlayout = new RelativeLayout(getActivity());

			int padding = Utils.dipToPx(getActivity(),
					16);
			outerlayout.setPadding(padding, 0, padding, 0);

			TextView view = new TextView(getActivity());

			// Zero servings collapse the yield text to zero height; the Rescale link stays
			// visible.
			if (recipe.getServings() == 0.0
					|| recipe.getServings() == Double.NaN) {
				view.setMaxHeight(0);
			} else {
				view.setText(describeYield());
				view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
			}
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editYield();
				}
			});
			RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			outerlayout.addView(view, layoutParams1);

			TextView scaleText = new TextView(getActivity());
			scaleText.setText("Rescale");
			scaleText.setTextAppearance(getActivity(),
					android.R.style.TextAppearance_Small);
			scaleText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Rescaling is refused when servings are zero or when any ingredient reports
					// it cannot be scaled, since no factor can be applied.
					if (recipe.getServings() == 0.0
							|| recipe.getServings() == Double.NaN) {
						showToast(getActivity().getBaseContext(),
								R.string.recipe_notscaled, Toast.LENGTH_LONG);
						return;
					}

					for (Quantity quantity : ingredients) {
						if (!quantity.isScalable()) {
							showToast(getActivity().getBaseContext(),
									R.string.recipe_notscaled, Toast.LENGTH_LONG);
							return;
						}
					}
					AlertDialog.Builder alert = new AlertDialog.Builder(
							getActivity());
					alert.setTitle(R.string.recipe_scale);
					alert.setMessage("Enter target amount (servings, yield)");

					final EditText input = new EditText(getActivity());
					alert.setView(input);
					alert.setPositiveButton(R.string.dialog_ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									String value = input.getText().toString()
											.trim();
									try {
										// Allow a decimal comma as well as a
										// decimal point
										if (value.length() == 0) {
											// An empty entry sets scaleTo back to 0, and every
											// factor computed from it falls back to 1.0.
											scaleTo = 0;// Means no scaling
										} else {
											value = value.replace(",", ".");
											scaleTo = Double.parseDouble(value);
										}
										// The target is stored on the recipe, passed to
										// RecipeActivity2 when that is the host, and then the
										// subtitle and the list are refreshed.
										recipe.setScaleTo(scaleTo);
										try {
											((RecipeActivity2) getActivity())
													.setScaleTo(scaleTo);
										} catch (Exception ex) {
											// Ignore - we might not be on recipe
											// activity
										}
										DataStore.saveRecipe(recipe);
										updateActionBarText();
										adapter.notifyDataSetChanged();
									} catch (NumberFormatException ex) {
										showToast(getActivity()
												.getBaseContext(),
												"Could not parse number: "
														+ value,
												Toast.LENGTH_LONG);
									}
								}
							});
					alert.show();
				}
			});

			RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			layoutParams2.addRule(RelativeLayout.CENTER_VERTICAL);

			outerlayout.addView(scaleText, layoutParams2);

			return outerlayout;
		}
	}

	public class TimesAdapter extends BaseAdapter {
		/**
		 * Two rows, prep time and cooking time, in minutes; clicking either opens
		 * editTimesAndTemps.
		 */
		public int getCount() {
			return 2;
		}

		public String getItem(int position) {
			if (position == 0) {
				return "Prep time: " + recipe.getPrepTime() + " mins";
			} else if (position == 1) {
				return "Cooking time: " + recipe.getCookingTime() + " mins";
			} else {
				return "";
			}
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			LayoutInflater inflaterItems = (LayoutInflater) getActivity()
					.getBaseContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);

			View view = inflaterItems.inflate(R.layout.timesandtemps, null);

			String instruction = getItem(position);
			((TextView) view.findViewById(R.id.timesandtemps))
					.setText(instruction);

			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					editTimesAndTemps();
				}
			});

			return view;
		}
	}

	/**
	 * Show source URL or website as text and link.
	 */
	public class SourceAdapter extends BaseAdapter {
		/**
		 * One row showing the source. Text starting with "http" is blue and opens in a browser;
		 * any other text opens editSource when clicked.
		 */
		public int getCount() {
			return 1;
		}

		public String getItem(int position) {
			return recipe.getSource();
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = new TextView(getActivity().getBaseContext());
			int padding = Utils.dipToPx(getActivity(),
					16);
			view.setPadding(padding, 0, padding, 0);
			view.setText(recipe.getSource());
			view.setTextSize(16);
			view.setTextColor(getThemeColor());

			if (recipe.getSource() != null && recipe.getSource().startsWith("http")) {
				view.setTextColor(Color.BLUE);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent ii = new Intent(Intent.ACTION_VIEW, Uri
								.parse(recipe.getSource()));
						startActivity(ii);

					}
				});
			} else {
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						editSource();
					}
				});
			}
			// A null or empty source collapses the row to zero height.
			if (recipe.getSource() == null
					|| "".equalsIgnoreCase(recipe.getSource())) {
				view.setMaxHeight(0);
			}
			return view;
		}
	}

	public class VideoUrlAdapter extends BaseAdapter {
		/**
		 * One row showing the video URL. Any non-empty value is treated as a link, and a missing
		 * viewer app gives a toast instead of a crash.
		 */
		public int getCount() {
			return 1;
		}

		public String getItem(int position) {
			return recipe.getVideoUrl();
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			TextView view = new TextView(getActivity().getBaseContext());
			int padding = Utils.dipToPx(getActivity(),
					16);
			view.setPadding(padding, 0, padding, 0);
			view.setText(recipe.getVideoUrl());
			view.setTextSize(16);
			view.setTextColor(getThemeColor());
			if (recipe.getVideoUrl() != null
					&& !"".equalsIgnoreCase(recipe.getVideoUrl())) {
				view.setTextColor(Color.BLUE);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent ii = new Intent(Intent.ACTION_VIEW, Uri
								.parse(recipe.getVideoUrl()));
						try {
							startActivity(ii);
						} catch (ActivityNotFoundException e) {
							showToast(getActivity(), "Could not show video",
									Toast.LENGTH_LONG);
						}
					}
				});
			} else {
				// An empty URL collapses the row and attaches editVideoUrl as its click handler.
				view.setMaxHeight(0);
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						editVideoUrl();
					}
				});
			}
			return view;
		}
	}

	public class ShareAdapter extends BaseAdapter {
		/**
		 * No row for protection 2, so that level shows no share buttons; the header above it still
		 * appears.
		 */
		@Override
		public int getCount() {
			if (recipe.getProtection() == 2) {
				return 0;
			}
			return 1;
		}

		@Override
		public String getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.share_view, null);
			ImageButton facebookShare = (ImageButton) view
					.findViewById(R.id.fbshare);
			ImageButton pinterestShare = (ImageButton) view
					.findViewById(R.id.pinterest);
			ImageButton iv_shareEmail = (ImageButton) view
					.findViewById(R.id.emailshare);

			facebookShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareToFacebook();
				}
			});

			pinterestShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareToPinterest();
				}
			});

			iv_shareEmail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					shareByEmail();
				}
			});
			return view;
		}
	}

	public class PublishAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public String getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.publish_view, null);
			ImageView imagePublish = (ImageView) view
					.findViewById(R.id.btn_publishToFP);
			TextView tv_alreadyPublished = (TextView) view
					.findViewById(R.id.tv_alreadyPublished);
			ImageView markMade = (ImageView) view.findViewById(R.id.iv_markMade);

			// With a shared id, a source under the site's own recipe path keeps the layout's label
			// text; any other source shows the pending text instead.
			if (recipe.getSharedId() != 0) {
				if (recipe.getSource() != null
						&& recipe
								.getSource()
								.startsWith(
										"http://www.recipes.example/site/recipe/")) {
					tv_alreadyPublished.setVisibility(View.VISIBLE);
				} else {
					tv_alreadyPublished.setVisibility(View.VISIBLE);
					tv_alreadyPublished
							.setText(R.string.txt_pendingPublished);
				}
			}
			imagePublish.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					validateAndPublish();
				}
			});
			markMade.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					markIngredientsMade();

				}
			});
			// Protection 2 hides the publish button.
			if (recipe.getProtection() == 2) {
				imagePublish.setVisibility(View.GONE);
			}
			return view;
		}
	}

	/**
	 * Draws each planned day as "yyyy-MM-dd(meal types)", listing only the meal types that hold
	 * this recipe. Rows reuse convertView through a ViewHolder stored in its tag.
	 */
	private class PlanDateAdapter extends ArrayAdapter<DayPlan> {
		ViewHolder holder;
		private int resource;
		private long recipeId;

		public PlanDateAdapter(Context context, int resource,
				List<DayPlan> plans, long recipeId) {
			super(context, resource, plans);
			this.resource = resource;
			this.recipeId = recipeId;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null) {
				convertView = inflater.inflate(resource, null);
				holder = new ViewHolder();
				holder.text = (TextView) convertView
						.findViewById(android.R.id.text1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			DayPlan plan = (DayPlan) getItem(position);
			// Meals are stored as "mealtype:recipeid" entries separated by commas
			String[] meals = plan.getMeals().split("[,]");
			String mealTypes = "";
			// For recipe 12, meals "Dinner:12,Lunch:12*2,7" give "Dinner,Lunch": text after '*' is
			// dropped from the id, and an entry without a colon is taken as a bare id with an
			// empty meal type.
			for (int index = 0; index != meals.length; index++) {
				if (meals[index] != null && meals[index].length() != 0) {
					String[] parts = meals[index].split("\\:");
					if (parts.length != 0) {
						String id = parts[0];
						String mealType;
						if (parts.length == 2) {
							mealType = parts[0];
							id = parts[1];
						} else {
							mealType = "";
						}
						if (id.indexOf('*') != -1) {
							id = id.split("\\*")[0];
						}
						if (id != null && id.equals(String.valueOf(recipeId))) {
							if (mealTypes.equals("")) {
								mealTypes = mealType;
							} else {
								mealTypes = mealTypes.concat(",").concat(mealType);
							}
						}
					}
				}
			}
			String date = String.valueOf(plan.getDate());
			// A date number that does not parse as yyyyMMdd is logged and shown as the raw number.
			try {
				Date parsed = new SimpleDateFormat("yyyyMMdd").parse(String
						.valueOf(plan.getDate()));
				date = new SimpleDateFormat("yyyy-MM-dd").format(parsed);
			} catch (Exception e) {
				Log.e("RecipeApp", "Unable to parse date ", e);
			}
			holder.text.setText(date + "(" + mealTypes + ")");
			return convertView;
		}

		class ViewHolder {
			TextView text;
		}
	}

	/**
	 * Auto-complete suggestions for amount, unit and ingredient name.
	 */
	public class IngredientSuggestionAdapter extends CursorAdapter implements Filterable {
		/**
		 * Supplies auto-complete rows for the ingredient dialog. Mode 0 shows amounts and mode 1
		 * units, both taken from "##"-separated ingredient lines; mode 2 shows names from the
		 * pantry and grocery tables.
		 */
		private TextView nameView;
		private LayoutInflater inflater;
		private int mode;

		public IngredientSuggestionAdapter(Context context, Cursor cursor, int mode) {
			super(context, cursor);
			context.getContentResolver();
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.mode = mode;
		}

		@Override
		public String convertToString(Cursor cursor) {
			// Column 1 holds a whole ingredient line in modes 0 and 1, so the chosen text is the
			// first or second "##" part: "1##cup##flour" gives "1" or "cup".
			if (mode == 0) {
				return cursor.getString(1).split("##")[0];
			}
			if (mode == 1) {
				return cursor.getString(1).split("##")[1];
			}
			if (mode == 2) {
				return cursor.getString(1);
			}
			return "";
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if (mode == 0) {
				((TextView) ((LinearLayout) view).getChildAt(0))
						.setText(cursor.getString(1).split("##")[0]);
			} else if (mode == 1) {
				((TextView) ((LinearLayout) view).getChildAt(0))
						.setText(cursor.getString(1).split("##")[1]);
			} else if (mode == 2) {
				((TextView) ((LinearLayout) view).getChildAt(0))
						.setText(cursor.getString(1));
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LinearLayout layout = (LinearLayout) inflater.inflate(
					R.layout.auto_complete, null);
			TextView view = (TextView) layout.findViewById(R.id.txtName);
			nameView = view;
			if (mode == 0) {
				view.setText(cursor.getString(1).split("##")[0]);
			} else if (mode == 1) {
				view.setText(cursor.getString(1).split("##")[1]);
			} else if (mode == 2) {
				view.setText(cursor.getString(1));
			}
			return layout;
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			if (getFilterQueryProvider() != null) {
				return getFilterQueryProvider().runQuery(constraint);
			}
			// Fetches recipes whose ingredient text contains the typed text, keeps lines whose
			// amount starts with it, and drops amounts already seen; typing "1" against
			// "1##cup##flour" and "1##tbsp##oil" yields one row. Rows get consecutive _id values
			// from 0.
			if (mode == 0) {
				MatrixCursor result = new MatrixCursor(new String[] { "_id",
						"ingredients" });
				Cursor c = DataStore.getDatabase().rawQuery(
						"select id as _id,ingredients from recipe where deleted = 0 and ingredients like ?",
						new String[] { "%" + constraint.toString() + "%" });
				try {
					List<String> seen = new ArrayList<String>();
					c.moveToFirst();
					int rowId = 0;
					while (!c.isAfterLast()) {
						for (String line : c.getString(1).split("\r?\n")) {
							if (line.length() > 0) {
								String amount = line.split("##")[0];
								if (amount.startsWith(constraint.toString())
										&& !seen.contains(amount)) {
									seen.add(amount);
									result.addRow(new String[] { "" + rowId, line });
									rowId++;
								}
							}
						}
						c.moveToNext();
					}
				} finally {
					c.close();
				}
				return result;
			}
			// Same as mode 0 but compares the second part, the unit, so "c" matches "cup" once
			// however many recipes use it.
			if (mode == 1) {
				MatrixCursor result = new MatrixCursor(new String[] { "_id",
						"ingredients" });
				Cursor c = DataStore.getDatabase().rawQuery(
						"select id as _id,ingredients from recipe where deleted = 0 and ingredients like ?",
						new String[] { "%" + constraint.toString() + "%" });
				try {
					List<String> seen = new ArrayList<String>();
					c.moveToFirst();
					int rowId = 0;
					while (!c.isAfterLast()) {
						for (String line : c.getString(1).split("\r?\n")) {
							if (line.length() > 0) {
								String unit = line.split("##")[1];
								if (unit.startsWith(constraint.toString())
										&& !seen.contains(unit)) {
									seen.add(unit);
									result.addRow(new String[] { "" + rowId, line });
									rowId++;
								}
							}
						}
						c.moveToNext();
					}
				} finally {
					c.close();
				}
				return result;
			}
			// Prefix matches from both tables are merged, pantry rows first; a name present in
			// both tables appears twice.
			if (mode == 2) {
				Cursor[] cursors = new Cursor[2];
				Cursor pantryCursor = DataStore.getDatabase().rawQuery(
						"select id as _id,name from pantryitem where deleted = 0 and name like ?",
						new String[] { constraint.toString() + "%" });
				Cursor groceryCursor = DataStore.getDatabase().rawQuery(
						"select id as _id,itemname from grocery where deleted = 0 and itemname like ?",
						new String[] { constraint.toString() + "%" });
				cursors[0] = pantryCursor;
				cursors[1] = groceryCursor;
				return new MergeCursor(cursors);
			}
			return null;
		}
	}

	/**
	 * Lists the ingredients, all ticked, with the current scale applied; OK subtracts each ticked
	 * amount from the pantry item of the same name. items, shown and checked share indexes, and
	 * blank formatted lines are left out of all three.
	 */
	private void markIngredientsMade() {
		// scaleFactor is a field. It is reset to 1.0 and then assigned only when a scale target
		// applies.
		scaleFactor = 1.0;
		if (scaleTo > 0 && recipe.getServings() > 0
				&& scaleTo != recipe.getServings()) {
			scaleFactor = scaleTo / recipe.getServings();
		}

		final ArrayList<String> items = new ArrayList<String>();
		final ArrayList<Quantity> shown = new ArrayList<Quantity>();
		Log.e("RecipeDebug", "Length " + ingredients.size());
		for (int i = 0; i < ingredients.size(); i++) {
			Quantity q = (ingredients.get(i));
			String ingre = q.format(scaleFactor);
			if (ingre != null && !ingre.trim().equals("")) {
				items.add(ingre);
				shown.add(q);
			}
		}
		final String[] ingredientsString = items.toArray(new String[items
				.size()]);
		int length = items.size();
		final boolean[] checked = new boolean[length];
		for (int i = 0; i < length; i++)
			checked[i] = true;

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
		dialogBuilder.setMultiChoiceItems(ingredientsString, checked,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface arg0, int which,
							boolean isChecked) {
						checked[which] = isChecked;

					}
				});
		// The dialog cannot be closed with Back; only OK or Cancel closes it.
		dialogBuilder.setCancelable(false);
		final TextView txtView = new TextView(getActivity());

		txtView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(
				R.dimen.text_size_small_dp));

		int fPadding = (int) getActivity().getResources().getDimensionPixelSize(
				R.dimen.space_medium);
		txtView.setPadding(fPadding, fPadding, fPadding, 0);
		txtView.setText(R.string.text_mark_made_modify);
		dialogBuilder.setCustomTitle(txtView);

		dialogBuilder.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						for (int i = 0; i < shown.size(); i++) {
							Quantity q = (shown.get(i));
							boolean shouldAdd = false;
							// The length check guards the index, though checked has one entry per
							// shown item.
							if (checked.length > i)
								shouldAdd = checked[i];
							if (shouldAdd) {
								GroceryItem item = new GroceryItem();
								// The amount and unit are put into one quantity string that
								// applyInventoryUsage later splits on '+' and sums.
								item.setQuantity(q
										.getScaledAmount(scaleFactor) + " "
										+ q.getUnit());
								item.setItemName(q.getName());

								ShoppingListItem existing = DataStore
										.getPantryItemByName(q.getName()
												.trim());
								// Ingredients with no pantry item of the same trimmed name are
								// skipped, and the toast appears either way.
								if (existing != null) {
									// Update the amounts.
									applyInventoryUsage(existing, item);
									DataStore.savePantryItem(existing);
								}
							}
						}
						showToast(getActivity(),
								R.string.text_inventory_modified,
								Toast.LENGTH_LONG);
					}
				});
		dialogBuilder.setNegativeButton(R.string.dialog_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});

		AlertDialog alertDialog = dialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * A source that matches the web URL pattern ends here with no action; any other recipe goes to
	 * the publish prompt.
	 */
	public void shareToFacebook() {
		if (recipe.getSource() != null
				&& Patterns.WEB_URL.matcher(recipe.getSource())
						.matches()) {
			return;
		}
		showNotPublicDialog();
	}

	/**
	 * Checks the API level and that the app package is installed, then logs in with the scopes
	 * from onCreateView; on success it loads the user's boards.
	 */
	private void shareToPinterest() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			showMessageDialog(getResources().getString(R.string.txt_info),
					getResources().getString(R.string.msg_pinterestNoAvailable));
			return;
		}
		if (!isPackageInstalled("com.obtatia")) {
			showInstallPinterestDialog();
			return;
		}
		PDKClient.getInstance().login(getActivity(), permissions,
				new PDKCallback() {
					@Override
					public void onFailure(PDKException exception) {
						Log.e(getClass().getName(),
								exception.getDetailMessage());
						showToast(getActivity(), exception.getDetailMessage(),
								Toast.LENGTH_LONG);
					}

					@Override
					public void onSuccess(PDKResponse response) {
						response.getData().toString();
						fetchPinterestBoards();
					}
				});
	}

	/**
	 * Asks only for each board's id and name, shows the number of boards, then opens the board
	 * picker.
	 */
	private void fetchPinterestBoards() {
		PDKClient.getInstance().getMyBoards("id,name", new PDKCallback() {
			@Override
			public void onFailure(PDKException exception) {
				Log.e(getClass().getName(), exception.getDetailMessage());
				showToast(getActivity(), "Error Occured.", Toast.LENGTH_LONG);
			}

			@Override
			public void onSuccess(PDKResponse response) {
				response.getData().toString();
				List<PDKBoard> boardList = response.getBoardList();
				showToast(getActivity(), "Boards " + boardList.size(),
						Toast.LENGTH_LONG);
				showBoardPicker(boardList);
			}
		});
	}

	/**
	 * Null board names show as "Unknown". The pick is matched back by name, so with two boards of
	 * the same name the first in the list is used, and an "Unknown" entry matches no board unless
	 * one is really named that.
	 */
	private void showBoardPicker(final List<PDKBoard> boards) {
		final String[] names = new String[boards.size()];
		int index = 0;
		for (PDKBoard board : boards) {
			if (board.getName() != null) {
				names[index] = board.getName();
			} else {
				names[index] = "Unknown";
			}
			index++;
		}
		AlertDialog.Builder a = new AlertDialog.Builder(getActivity());
		a.setTitle(R.string.txt_selectPinBoard);
		a.setSingleChoiceItems(names, 0,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String selected = names[which];
						for (PDKBoard board : boards) {
							if (selected.equals(board.getName())) {
								pinRecipe(board.getUid());
								break;
							}
						}
					}
				});
		a.create().show();
	}

	/**
	 * Pins the recipe to a board. It needs the app installed, a source that is neither blank nor
	 * "null", and non-null instructions; each missing part gets its own message.
	 */
	private void pinRecipe(String boardId) {
		trackMenuClick("Pin recipe");
		if (!isPackageInstalled("com.obtatia")) {
			showInstallPinterestDialog();
			return;
		}
		if (recipe.getSource() == null || recipe.getSource().trim().equals("")
				|| recipe.getSource().trim().equalsIgnoreCase("null")) {
			showMessageDialog(getResources().getString(R.string.txt_info),
					getResources().getString(R.string.msg_nosourcetoshare));
			return;
		}
		StringBuffer buffer = new StringBuffer();
		if (recipe.getInstructions() != null) {
			buffer.append(recipe.getTitle());
			if (recipe.getServings() > 0 && scaleTo != recipe.getServings()) {
				buffer.append("\n");
				buffer.append(describeYield());
				if (scaleTo > 0) {
					recipe.getServings();
				}
			}
			buffer.append("\n\n");
			if (recipe.getPrepTime() > 0) {
				buffer.append("Prep time: " + recipe.getPrepTime() + " mins");
				buffer.append("\n\r");
			}
			if (recipe.getCookingTime() > 0) {
				buffer.append("Cooking time: " + recipe.getCookingTime() + " mins");
				buffer.append("\n\r");
			}
			if (recipe.getOvenTemp() > 0) {
				buffer.append("Oven Temp: " + recipe.getOvenTemp());
				buffer.append("\n\r");
			}
			StringBuffer description = buffer.append("\n\r")
					.append("Visit: " + recipe.getSource()).append("\n\r")
					.append("Shared By: RecipeApp(http://www.recipes.example)");
			if (recipe != null) {
				// Every " null" substring is removed from the note, such as one left by joining a
				// null value into the text.
				String note = description.toString().replaceAll(" null", "");
				// The image and link fall back to the app's own resources when the recipe's values
				// do not match the web URL pattern.
				String imageUrl = recipe.getImageUrl() != null
						&& Patterns.WEB_URL.matcher(recipe.getImageUrl()).matches() ? recipe
						.getImageUrl() : getResources().getString(R.string.logoUrl);
				String link = recipe.getSource() != null
						&& Patterns.WEB_URL.matcher(recipe.getSource()).matches() ? recipe
						.getSource() : getResources().getString(R.string.weburl);
				PDKClient.getInstance().createPin(note, boardId, imageUrl, link,
						new PDKCallback() {
							@Override
							public void onFailure(PDKException exception) {
								Log.e(getClass().getName(),
										exception.getDetailMessage());
								showToast(getActivity(),
										exception.getDetailMessage(),
										Toast.LENGTH_LONG);
							}

							@Override
							public void onSuccess(PDKResponse response) {
								response.getData().toString();
								showToast(getActivity(), getResources()
										.getString(R.string.pinSuccess),
										Toast.LENGTH_LONG);
							}
						});
			} else {
				showToast(getActivity(),
						getResources().getString(R.string.pinRecipeError),
						Toast.LENGTH_LONG);
			}
		} else {
			showToast(getActivity(),
					getResources().getString(R.string.pinInstructionMissing),
					Toast.LENGTH_LONG);
		}
	}

	/**
	 * A package counts as installed when the package manager returns its info;
	 * NameNotFoundException means it is not.
	 */
	private boolean isPackageInstalled(String packageName) {
		PackageManager packageManager = getActivity().getPackageManager();
		try {
			packageManager.getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Yes opens the store listing for the package, choosing the store from the build flag; if no
	 * app can open it, the failure is only logged.
	 */
	private AlertDialog showInstallPinterestDialog() {
		AlertDialog.Builder a = new AlertDialog.Builder(getActivity());
		a.setTitle("Install Pinterest");
		a.setMessage("Pinterest App Is required. Would you like to install it?");
		a.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Uri uri = FoodPlannerApplication.getInstance().isAmazonBuild()
						? Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.obtatia")
						: Uri.parse("market://details?id=com.obtatia");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				try {
					getActivity().startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Log.w("RECIPE FRAGMENT",
							"Pinterest is not installed; cannot install Barcode Scanner");
				}
			}
		});
		a.setNegativeButton("No", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		return a.show();
	}

	/**
	 * Start one of the recipe timers or create a new one.
	 */
	private void showTimerDialog() {
		// Lists the recipe's saved timers and starts the chosen one; the positive button defines a
		// new timer that runs once or is also saved.
		if (recipe.getTimers() == null) {
			// A recipe with no timers gets one made from its cooking time, "Cooking time:45" for
			// 45 minutes, or an empty string; this is not saved unless a new timer is saved later.
			recipe.setTimers("");
			if (recipe.getCookingTime() > 0) {
				recipe.setTimers("Cooking time:" + recipe.getCookingTime());
			}
		}
		// Timers are stored as "name:minutes" entries separated by commas
		String[] timers = recipe.getTimers().split(",");
		final List<String> names = new ArrayList<String>();
		List<String> labels = new ArrayList<String>();
		final List<Integer> minutes = new ArrayList<Integer>();
		// "Rest:10,Bake:35" gives the labels "Rest (10 mins)" and "Bake (35 mins)". Entries that
		// do not split into exactly two parts are skipped.
		for (String timer : timers) {
			if (timer.trim().length() > 0) {
				String[] parts = timer.split(":");
				if (parts.length == 2) {
					names.add(parts[0]);
					labels.add(parts[0] + " (" + parts[1] + " mins)");
					minutes.add(Integer.valueOf(Integer.parseInt(parts[1])));
				}
			}
		}
		AlertDialog.Builder a = new AlertDialog.Builder(getActivity());
		a.setTitle(R.string.recipe_select_timer);
		a.setItems(labels.toArray(new String[0]),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The timer service takes seconds, so 10 minutes starts a 600-second
						// timer.
						TimerService.startTimer(getActivity().getBaseContext(),
								recipe.getId(), names.get(which),
								minutes.get(which).intValue() * 60);
					}
				});
		a.setPositiveButton(R.string.recipe_newtimer,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog.Builder timerDialog = new AlertDialog.Builder(
								getActivity());
						final EditText nameInput = new EditText(getActivity()
								.getBaseContext());
						nameInput.setHint("Name");
						nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
						final EditText minutesInput = new EditText(getActivity()
								.getBaseContext());
						minutesInput.setHint("Minutes");
						minutesInput.setInputType(InputType.TYPE_CLASS_NUMBER);
						LinearLayout layout = new LinearLayout(getActivity()
								.getBaseContext());
						layout.setOrientation(LinearLayout.VERTICAL);
						layout.addView(nameInput);
						layout.addView(minutesInput);
						timerDialog.setView(layout);
						timerDialog.setTitle(R.string.recipe_newtimer);
						timerDialog.setNeutralButton(R.string.recipe_timer_use_once,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// An empty minutes field shows a toast and starts nothing;
										// non-numeric text shows a different toast.
										if (minutesInput.getText().toString()
												.length() == 0) {
											showToast(getActivity(),
													R.string.timer_notempty,
													Toast.LENGTH_LONG);
											return;
										}
										try {
											TimerService.startTimer(
													getActivity().getBaseContext(),
													recipe.getId(),
													nameInput.getText().toString(),
													Integer.parseInt(minutesInput
															.getText().toString()) * 60);
										} catch (NumberFormatException ex) {
											showToast(getActivity(),
													R.string.timer_mustbenumber,
													Toast.LENGTH_LONG);
										}
									}
								});
						timerDialog.setPositiveButton(R.string.recipe_timer_save_and_use,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										String name = nameInput.getText()
												.toString();
										if (minutesInput.getText().toString()
												.length() == 0) {
											showToast(getActivity(),
													R.string.timer_notempty,
													Toast.LENGTH_LONG);
											return;
										}
										try {
											int mins = Integer.parseInt(minutesInput
													.getText().toString());
											TimerService.startTimer(
													getActivity().getBaseContext(),
													recipe.getId(), name,
													mins * 60);
											// Saving appends ",name:mins" to an existing list or
											// starts one, so the timer is offered the next time
											// the dialog opens.
											if (recipe.getTimers() != null
													&& recipe.getTimers().length() != 0) {
												recipe.setTimers(recipe.getTimers()
														+ "," + name + ":" + mins);
												saveRecipe();
											} else {
												recipe.setTimers(name + ":" + mins);
												saveRecipe();
											}
										} catch (NumberFormatException ex) {
											showToast(getActivity(),
													R.string.timer_mustbenumber,
													Toast.LENGTH_LONG);
										}
									}
								});
						timerDialog.show();
					}
				});
		a.show();
	}

	/**
	 * Add all ingredients, scaled, to the grocery list.
	 */
	private void addIngredientsToGroceries() {
		// Sends every ingredient, scaled like the single-ingredient context action, to
		// GroceriesBatchAddActivity in one batch.
		ArrayList<GroceriesBatchAddActivity.GroceryLine> lines = new ArrayList<GroceriesBatchAddActivity.GroceryLine>();
		double factor = scaleTo > 0 && recipe.getServings() > 0
				&& scaleTo != recipe.getServings() ? scaleTo
				/ recipe.getServings() : 1.0;
		for (Quantity quantity : ingredients) {
			GroceriesBatchAddActivity.GroceryLine line = new GroceriesBatchAddActivity.GroceryLine();
			line.amount = quantity.getScaledAmount(factor);
			line.unit = quantity.getUnit();
			line.name = quantity.getName();
			line.recipeId = recipe.getId();
			lines.add(line);
		}
		Intent intent = new Intent(getActivity().getBaseContext(),
				GroceriesBatchAddActivity.class);
		intent.putExtra("GROCERYLINES", lines);
		startActivity(intent);
	}

	/**
	 * Index 0 opens the ingredient dialog and 1 the instruction dialog, both with position -1,
	 * which means add.
	 */
	private void showAddDialog() {
		AlertDialog.Builder addItem = new AlertDialog.Builder(getActivity());
		final String[] items = {
				getResources().getString(R.string.txt_add_ingredient),
				getResources().getString(R.string.txt_add_instruction) };

		addItem.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (which == 1) {
					showAddInstructionDialog(null, -1);
				} else if (which == 0) {
					showAddIngredientDialog(null, -1);
				}
			}
		});
		addItem.show();
	}

	/**
	 * Adds a new ingredient when position is -1, or edits the ingredient at that index. The
	 * amount, unit and name fields get suggestion adapters, each with its own cursor over all
	 * recipe ingredients.
	 */
	public void showAddIngredientDialog(View view, final int position) {
		AlertDialog.Builder ingredientEdit = new AlertDialog.Builder(getActivity());
		ingredientEdit.setTitle(R.string.recipe_addingredient_title);
		LayoutInflater inflaterx = (LayoutInflater) getActivity()
				.getBaseContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		final View dialog = inflaterx.inflate(
				R.layout.dialog_addingredient, null);

		final AutoCompleteTextView quantityView = (AutoCompleteTextView) dialog
				.findViewById(R.id.amount);
		final AutoCompleteTextView unitView = (AutoCompleteTextView) dialog
				.findViewById(R.id.unit);
		final AutoCompleteTextView ingredientView = (AutoCompleteTextView) dialog
				.findViewById(R.id.name);
		final EditText prepView = (EditText) dialog
				.findViewById(R.id.preparation);

		quantityView.setAdapter(new IngredientSuggestionAdapter(getActivity(),
				queryRecipeIngredients(), 0));
		unitView.setAdapter(new IngredientSuggestionAdapter(getActivity(),
				queryRecipeIngredients(), 1));
		ingredientView.setAdapter(new IngredientSuggestionAdapter(
				getActivity(), queryRecipeIngredients(), 2));

		if (position >= 0) {
			Quantity quantity = ingredients.get(position);
			quantityView.setText(quantity.getAmount());
			unitView.setText(quantity.getUnit());
			ingredientView.setText(quantity.getName());
			prepView.setText(quantity.getPreparation());
		}
		// Input length caps: 7 characters for the amount, 6 for the unit and 60 each for the name
		// and the preparation.
		quantityView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(7) });
		unitView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
		ingredientView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(60) });
		prepView.setFilters(new InputFilter[] { new InputFilter.LengthFilter(60) });

		ingredientEdit.setView(dialog);

		ingredientEdit.setPositiveButton(R.string.dialog_add_finish,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		ingredientEdit.setNegativeButton(R.string.dialog_next,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		final AlertDialog alert = ingredientEdit.create();
		// changeCursor(null) closes each adapter's old cursor, so the three cursors opened for
		// this dialog are released when it closes.
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				((CursorAdapter) quantityView.getAdapter()).changeCursor(null);
				((CursorAdapter) unitView.getAdapter()).changeCursor(null);
				((CursorAdapter) ingredientView.getAdapter()).changeCursor(null);
			}
		});
		alert.show();

		// The button handlers are replaced after showing so that "Next" keeps
		// the dialog open.
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						Editable qv = quantityView.getText();
						Editable unitv = unitView.getText();
						Editable ingv = ingredientView.getText();
						Editable prepv = prepView.getText();

						// A fresh Quantity is parsed from the fields and replaces the entry at
						// position, or is appended when adding.
						Quantity q = new Quantity();
						q.parse(qv.toString());
						q.setUnit(unitv.toString());
						q.setName(ingv.toString());
						q.setPreparation(prepv.toString());

						if (position >= 0) {
							ingredients.set(position, q);
						} else {
							ingredients.add(q);

						}
						// The ingredient name is registered through DataStore before the recipe is
						// saved.
						DataStore.getOrCreateIngredient(ingv.toString());

						adapter.notifyDataSetChanged();

						saveRecipe();
						alert.dismiss();
					}
				});
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
				new View.OnClickListener() {
					// Next applies the entry and clears the fields but does not save; the recipe
					// is stored by a later saveRecipe, for example Finish. When editing, each Next
					// overwrites the same index.
					public void onClick(View view) {
						Editable qv = quantityView.getText();
						Editable unitv = unitView.getText();
						Editable ingv = ingredientView.getText();
						Editable prepv = prepView.getText();

						Quantity q = new Quantity();
						q.parse(qv.toString());
						q.setUnit(unitv.toString());
						q.setName(ingv.toString());
						q.setPreparation(prepv.toString());

						if (position >= 0) {
							ingredients.set(position, q);
						} else {
							ingredients.add(q);

						}
						DataStore.getOrCreateIngredient(ingv.toString());

						adapter.notifyDataSetChanged();

						quantityView.setText("");
						unitView.setText("");
						ingredientView.setText("");
						prepView.setText("");
						quantityView.requestFocus();
					}
				});
	}

	/**
	 * Returns an open cursor over the ingredient text of all non-deleted recipes; the caller owns
	 * it and must close it, which here happens through the adapters.
	 */
	private Cursor queryRecipeIngredients() {
		SQLiteDatabase db = DataStore.getDatabase();
		Cursor c = db.rawQuery("select id as _id,ingredients from recipe where deleted = 0", null);
		return c;
	}

    /**
     * Runs before onCreateView, so syncUser is already loaded when publishing becomes possible.
     */
    @Override
    public void onCreate(Bundle bundle) {
	super.onCreate(bundle);
	prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	syncUser = prefs.getString("sync_user", null);
    }

	/**
	 * Chooses the host activity by its simple class name; any host other than RecipeActivity2 must
	 * be a MyActivity, or the cast throws.
	 */
	private ActionBar getHostActionBar() {

		if ("RecipeActivity2".equalsIgnoreCase(getActivity().getClass()
				.getSimpleName())) {
			return ((RecipeActivity2) getActivity()).getSupportActionBar();
		}
		return ((MyActivity) getActivity()).getSupportActionBar();

	}

	/**
	 * Show OptionsMenu for edit.
	 */
	private void showEditMenu() {
		// Item indexes map to editors in display order: 0 rename, 1 yield, 2 times, 3 ingredients
		// menu, 4 instructions, 5 notes, 6 tags, 7 source, 8 video URL.
		AlertDialog.Builder a = new AlertDialog.Builder(getActivity());
		a.setTitle(R.string.recipe_edit);
		a.setItems(new CharSequence[] {
				getResources().getString(R.string.recipe_edit_title),
				getResources().getString(R.string.recipe_setyield),
				getResources().getString(R.string.recipe_edit_timesandtemps),
				getResources().getString(R.string.recipe_edit_ingredients),
				getResources().getString(R.string.recipe_edit_instructions),
				getResources().getString(R.string.recipe_edit_notes),
				getResources().getString(R.string.recipe_edit_tags),
				getResources().getString(R.string.recipe_edit_source),
				getResources().getString(R.string.recipe_edit_videourl) },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							renameRecipe();
							break;
						case 1:
							editYield();
							break;
						case 2:
							editTimesAndTemps();
							break;
						case 3:
							showIngredientEditMenu();
							break;
						case 4:
							editInstructionsBatch();
							break;
						case 5:
							editNotes();
							break;
						case 6:
							editTags();
							break;
						case 7:
							editSource();
							break;
						case 8:
							editVideoUrl();
							break;
						}
					}
				});
		a.show();
	}

	/**
	 * Show OptionsMenu for edit ingredients.
	 */
	private void showIngredientEditMenu() {
		// Index 0 adds a single ingredient; index 1 opens the multi-line editor.
		AlertDialog.Builder a = new AlertDialog.Builder(getActivity());
		a.setTitle(R.string.recipe_edit_ingredients);
		a.setItems(
				new CharSequence[] {
						getResources().getString(
								R.string.recipe_ingredient_add),

						getResources().getString(
								R.string.recipe_ingredients_editall) },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							showAddIngredientDialog(null, -1);
							break;
						case 1:
							editIngredientsBatch();
							break;
						}
					}
				});
		a.show();
	}

	/**
	 * Allow multi-line editing of ingredients.
	 */
	public void editIngredientsBatch() {
		// Edits the raw ingredient text, one ingredient per line. On OK the text is stored, the
		// list is rebuilt from its non-empty lines, and saveRecipe writes the list back through
		// each Quantity's getLine, which may change the stored text.
		AlertDialog.Builder ingredientaddDialog = new AlertDialog.Builder(
				getActivity());
		ingredientaddDialog
				.setTitle(R.string.recipe_ingredients_editall);

		LayoutInflater inflaterx = (LayoutInflater) getActivity()
				.getBaseContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		final View dialog = inflaterx.inflate(R.layout.dialog_addingredientbatch,
				null);
		final EditText input = (EditText) dialog.findViewById(R.id.text);

		ingredientaddDialog.setMessage(R.string.recipe_ingredients_help);
		input.setText(recipe.getIngredients());

		ingredientaddDialog.setView(dialog);
		ingredientaddDialog.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						recipe.setIngredients(input.getText().toString());
						ingredients.clear();
						if (recipe.getIngredients() != null) {
							String[] lines = recipe.getIngredients()
									.split("\r?\n");
							for (String line : lines) {
								if (line.length() > 0) {
									ingredients.add(new Quantity(line));
								}
							}
						}
						saveRecipe();
						adapter.notifyDataSetChanged();
					}
				});

		// Help shows the details and then reopens this dialog from the stored ingredients, so text
		// typed before pressing Help is not kept.
		ingredientaddDialog.setNeutralButton(R.string.dialog_help,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						AlertDialog.Builder helpDialog = new AlertDialog.Builder(
								getActivity());
						helpDialog.setTitle(R.string.recipe_ingredients_editall);
						helpDialog.setMessage(R.string.recipe_ingredients_help_detail);
						helpDialog.setPositiveButton(R.string.dialog_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										editIngredientsBatch();

									}
								});
						helpDialog.show();
					}
				});

		ingredientaddDialog.show();
	}

	/**
	 * Allow multi-line editing of instructions.
	 */
	public void editInstructionsBatch() {
		// Edits all instruction lines as one text. Blank lines are not removed here, so they
		// become list rows until the lists are next rebuilt from the stored text.
		AlertDialog.Builder instructionaddDialog = new AlertDialog.Builder(
				getActivity());
		instructionaddDialog
				.setTitle(R.string.recipe_addinstructions_title);
		LayoutInflater inflaterx = (LayoutInflater) getActivity()
				.getBaseContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		final View dialog = inflaterx.inflate(R.layout.dialog_addingredientbatch,
				null);
		final EditText input = (EditText) dialog.findViewById(R.id.text);

		input.setText(recipe.getInstructions());

		instructionaddDialog.setView(dialog);
		instructionaddDialog.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						recipe.setInstructions(input.getText().toString());
						instructions.clear();
						instructions.addAll(Arrays.asList(recipe.getInstructions()
								.split("\r?\n")));
						saveRecipe();
						adapter.notifyDataSetChanged();
					}
				});

		instructionaddDialog.show();
	}

	/**
	 * Returns the "index" argument passed to newInstance, or 0 when none was given.
	 */
	public int getIndexArgument() {
		return getArguments().getInt("index", 0);
	}

	/**
	 * Allow multi-line editing of tags.
	 */
	public void editTags() {
		// Shows the tags one per line and merges what is typed: old tags stay, and each
		// lower-cased line not already present is added, so tags cannot be removed from this
		// dialog.
		AlertDialog.Builder instructionaddDialog = new AlertDialog.Builder(
				getActivity());
		instructionaddDialog.setTitle(R.string.recipe_addtags_title);
		LayoutInflater inflaterx = (LayoutInflater) getActivity()
				.getBaseContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		final View dialog = inflaterx.inflate(R.layout.dialog_addingredientbatch,
				null);
		final EditText input = (EditText) dialog.findViewById(R.id.text);

		if (recipe.getTags() != null && recipe.getTags().length() > 0) {
			input.setText(recipe.getTags().replaceAll(",", "\n"));
		} else {
			input.setText("");
		}

		instructionaddDialog.setView(dialog);
		instructionaddDialog.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						List<String> oldTags = recipe.getTagList();
						String tagstring = input.getText().toString()
								.toLowerCase();
						String[] newTags = tagstring.split("\r?\n");
						for (String tag : newTags) {
							if (!oldTags.contains(tag)) {
								oldTags.add(tag);
							}
						}
						// Tags [soup] plus input "quick\nveg" give "soup,quick,veg,"; split drops
						// the trailing empty entry, and saveRecipe stores "soup,quick,veg".
						StringBuffer buf = new StringBuffer();
						for (String s : oldTags) {
							buf.append(s);
							buf.append(",");
						}
						recipe.setTags(buf.toString());
						tags.clear();
						tags.addAll(Arrays.asList(recipe.getTags()
								.split(",")));
						saveRecipe();
						adapter.notifyDataSetChanged();
					}
				});
		instructionaddDialog.show();
	}

	public void showAddInstructionDialog(View view, final int position) {
		AlertDialog.Builder instructionaddDialog = new AlertDialog.Builder(
				getActivity());

		final EditText input = new EditText(getActivity());

		if (position >= 0) {
			input.setText(instructions.get(position));
		}
		input.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		input.setWidth(getActivity().getWindow().getDecorView()
				.getMeasuredWidth());
		instructionaddDialog
				.setTitle(R.string.recipe_addinstruction_header);
		instructionaddDialog
				.setMessage(R.string.recipe_addinstruction_message);

		instructionaddDialog.setView(input);
		instructionaddDialog.setPositiveButton(R.string.dialog_add_finish,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		instructionaddDialog.setNegativeButton(R.string.dialog_next,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		final AlertDialog alert = instructionaddDialog.create();
		alert.show();

		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						String value = input.getText().toString();
						if (position >= 0) {
							instructions.set(position, value);
						} else {
							instructions.add(value);
						}
						adapter.notifyDataSetChanged();
						saveRecipe();
						alert.dismiss();
					}
				});
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						String value = input.getText().toString();
						if (position >= 0) {
							instructions.set(position, value);
						} else {
							instructions.add(value);
						}
						adapter.notifyDataSetChanged();

						input.setText("");
					}
				});
	}

	/**
	 * Show add tag dialog.
	 */
	public void showAddTagDialog(View view) {
		// Find all tags.
		loadTagSuggestions();

		// Offers the known tags in a spinner above a text field; picking one copies it into the
		// field, and both buttons add the lower-cased text when it is new.
		AlertDialog.Builder tagAddDialog = new AlertDialog.Builder(getActivity());
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		final Spinner tagSpinner = new Spinner(getActivity());
		List<String> items = new ArrayList<String>();
		// The blank first item leaves the field empty until a real tag is chosen.
		items.add("");
		items.addAll(allTags);
		tagSpinner.setAdapter(new ArrayAdapter<String>(getActivity()
				.getBaseContext(), R.layout.simple_spinner_item, items) {
			@Override
			public View getDropDownView(int position, View convertView,
					ViewGroup parent) {
				View view = super.getDropDownView(position, convertView, parent);
		        TextView tv = (TextView) view.findViewById(android.R.id.text1);
		        
		        tv.setTextColor(getThemeColor());
		        return view;
			}

			@Override
		      public View getView(int position, View convertView, ViewGroup parent) {
		        View view = super.getView(position, convertView, parent);
		        TextView tv = (TextView) view.findViewById(android.R.id.text1);
		        tv.setTextColor(getThemeColor());
		        return view;
		      }
		});

		final EditText input = new EditText(getActivity());
		input.setSingleLine(true);
		input.setWidth(getActivity().getWindow().getDecorView()
				.getMeasuredWidth());
		tagAddDialog.setTitle(R.string.recipe_dialog_addtag);
		tagAddDialog
				.setMessage(R.string.recipe_dialog_addtag_message);
		tagAddDialog.setView(layout);
		// The spinner is added only when at least one known tag exists besides the blank item.
		if (items.size() > 1) {
			layout.addView(tagSpinner);
		}
		layout.addView(input);
		tagSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {
						String value = (String) parentView
								.getItemAtPosition(position);
						input.setText(value);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parentView) {
						input.setText("");
					}

				});
		tagAddDialog.setPositiveButton(R.string.dialog_add_finish,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		tagAddDialog.setNegativeButton(R.string.dialog_next,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});

		final AlertDialog alert = tagAddDialog.create();
		alert.show();

		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						String value = input.getText().toString().toLowerCase();
						if (!tags.contains(value)) {
							tags.add(value);
						}
						adapter.notifyDataSetChanged();

						saveRecipe();
						alert.dismiss();
					}
				});
		// Next adds and saves but keeps the dialog open with the field cleared, so several tags
		// can be entered in a row.
		alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View view) {
						String value = input.getText().toString().toLowerCase();
						if (!tags.contains(value)) {
							tags.add(value);
						}
						adapter.notifyDataSetChanged();
						saveRecipe();

						input.setText("");
					}
				});

	}

	/**
	 * Rebuilds allTags as the sorted union of every recipe's tag list and the names in the tag
	 * table.
	 */
	private void loadTagSuggestions() {
		TreeSet<String> tagSet = new TreeSet<String>();// Sorted
		for (Recipe recipe : DataStore.getRecipes()) {
			String tagstring = recipe.getTags();
			if (tagstring != null && tagstring.length() > 0) {
				tagSet.addAll(recipe.getTagList());
			}
		}

		for (Record r : DataStore.getTags()) {// Tag table
			if (!tagSet.contains(r.getName())) {
				tagSet.add(r.getName());
			}
		}
		allTags = Arrays.asList(tagSet.toArray(new String[tagSet
				.size()]));
	}

	/**
	 * Removes zero-length entries in place through the iterator, which avoids a concurrent
	 * modification error; strings of only spaces are kept.
	 */
	public static void removeEmptyStrings(ArrayList<String> stringlist) {
		Iterator<String> iter = stringlist.iterator();
		String currentinstruction;
		while (iter.hasNext()) {
			currentinstruction = iter.next();
			if (currentinstruction.length() == 0) {
				iter.remove();
			}
		}
	}

	/**
	 * Rename recipe popUp.
	 */
	private void renameRecipe() {
		// Stores the new title through saveRecipe, which also writes back the three working lists;
		// the list is not redrawn here.
		AlertDialog.Builder editTitle = new AlertDialog.Builder(getActivity());
		final EditText titleInput = new EditText(getActivity());
		titleInput.setWidth(getActivity().getWindow().getDecorView()
				.getMeasuredWidth());
		titleInput.setText(recipe.getTitle());

		editTitle.setTitle(R.string.recipe_rename_title);
		editTitle.setView(titleInput);

		editTitle.setPositiveButton(R.string.dialog_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						String newtitle = titleInput.getText().toString();
						recipe.setTitle(newtitle);
						saveRecipe();
					}
				});
		editTitle.setNegativeButton(R.string.dialog_cancel, null);
		editTitle.create().show();
	}

	/**
	 * Store recipe to database.
	 */
	private void saveRecipe() {
		// The lists are the source of truth: ingredient, instruction and tag text is always
		// rebuilt from them before storing, so a direct change to those recipe strings is kept
		// only if the lists were rebuilt from it first.
		recipe.setIngredients(joinIngredientLines(ingredients));
		recipe.setInstructions(joinLines(instructions));
		recipe.setTags(joinWithSeparator(tags, ","));
		DataStore.saveRecipe(recipe);

	}

	/**
	 * Join ingredients with linefeed.
	 */
	private String joinIngredientLines(List<Quantity> lines) {
		// Puts a newline only between ingredient lines, so one ingredient gives its line alone and
		// an empty list gives "".
		StringBuilder newStr = new StringBuilder();
		Iterator<Quantity> iter = lines.iterator();
		while (iter.hasNext()) {
			Quantity next = iter.next();
			if (newStr.length() > 0) {
				newStr.append("\n");
			}
			newStr.append(next.getLine());
		}
		return newStr.toString();
	}

	private String joinLines(List<String> lines) {
		return joinWithSeparator(lines, "\n");
	}

	/**
	 * Puts the separator only between items: "a" and "b" joined with "," give "a,b", and an empty
	 * list gives "".
	 */
	private String joinWithSeparator(List<String> lines, String separator) {
		StringBuilder newStr = new StringBuilder();
		Iterator<String> iter = lines.iterator();

		while (iter.hasNext()) {
			String nextStr = iter.next();
			if (newStr.length() > 0) {
				newStr.append(separator);
			}
			newStr.append(nextStr);
		}
		return newStr.toString();
	}

	/**
	 * Update counts of checked items.
	 */
	private void updateCheckedCounts() {
		// Finds where the ingredient and instruction rows start by adding up the row counts of the
		// sections above them. With one row each for image, title, actions, tags and header,
		// ingredients start at 5; three ingredients put instructions at 8.
		if (adapter != null) {
			int ingMax = 0;
			int instMax = 0;
			for (int index = 0; index < 5; index++) {
				ingMax = ingMax + adapter.getAdapterCount(index);
			}
			for (int index = 0; index < 6; index++) {
				instMax = instMax + adapter.getAdapterCount(index);
			}
			checkedIngredientCount = ingMax;
			checkedInstructionCount = instMax;
		}
	}

	/**
	 * Subtract the amount used by a grocery item from a pantry item.
	 * 
	 * @param oldIngredient
	 * @param orderIngredient
	 * @return
	 */
	private ShoppingListItem applyInventoryUsage(ShoppingListItem oldIngredient,
			GroceryItem orderIngredient) {
		// Chooses the unit from the pantry item, or from the grocery item when the pantry's unit
		// is missing or unknown, then subtracts the grocery quantity in that unit. If a part will
		// not parse, exactly 1.0 is subtracted instead.
		String measurement = oldIngredient.getMeasurement();// The unit the ingredient is
												// measured in
		Unit measureUnit = null;
		if (measurement != null) {
			measureUnit = DataStore.getUnitByName(measurement);
		}
		if (measureUnit == null) {
			measurement = orderIngredient.getMeasurement();
			if (measurement != null) {
				measureUnit = DataStore.getUnitByName(measurement);
			}
		}
		Log.e("RecipeDebugUnits", " measure unit for " + measurement + " "
				+ measureUnit);

		// When no unit is found, the amount stays unchanged, but the measurement below is still
		// overwritten with the grocery item's value.
		if (measureUnit != null) {
			ArrayList<String> list = new ArrayList<String>();

			// "1+2 grams" is split into its parts, which are summed
			list.addAll(Arrays.asList(orderIngredient.getQuantity().split("\\+")));
			try {
				// sumAmounts totals the '+'-separated parts in the chosen unit, and that total is
				// subtracted from the pantry amount.
				double amountA = FoodPlannerUtils.sumAmounts(list,measureUnit);
				oldIngredient.setAmount((oldIngredient.getAmount() - amountA));
			} catch (NumberFormatException ex) {
				Log.e("RecipeDebug", "Error in Amount", ex);
				oldIngredient.setAmount((oldIngredient.getAmount() - 1.0));
			}
		}
		oldIngredient.setMeasurement(measurement);

		return oldIngredient;
	}

}

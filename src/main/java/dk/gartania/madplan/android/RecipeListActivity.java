/*
 * Shows the stored recipes as a list that can be filtered, sorted and acted on. When it is
 * launched with a plan date it also works as a picker that hands the chosen recipe back to the
 * caller. Each filter change (book, tag, search text or typed name) updates a field and then calls
 * refreshList, which rebuilds the adapter from DataStore, applies every filter, sorts with the
 * current comparator and updates the title. The sort choice is saved in the default
 * SharedPreferences under "recipe.list.sorting" and read back in onCreate. Back presses remove
 * filters one at a time before the activity closes.
 */
package dk.gartania.madplan.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.Book;
import dk.gartania.madplan.android.model.DayPlan;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class RecipeListActivity extends MyActivity {
	/**
	 * Both come from the launch extras; a non-zero planDate puts the screen in picker mode, where
	 * taps and save() return a result instead of opening the recipe editor.
	 */
	private String planMealType;
	private int planDate;
	private Recipe selectedRecipe;
	/**
	 * Text typed into recipe_text. refreshList uses it as a title-substring filter, and save()
	 * uses it as the title to look up, create or return.
	 */
	private String recipeName;
	private RecipeAdapter recipeAdapter;
	private ListView recipeListView;
	private Comparator<Recipe> sortComparator;
	/**
	 * Comma-joined tags, e.g. "fish,quick"; a recipe must carry every one of them to stay listed.
	 */
	private String tagFilter;
	/**
	 * Matched case-insensitively as a substring against title, notes, instructions and tags; an
	 * empty string matches everything, because indexOf("") is 0.
	 */
	protected String searchQuery;
	private ImageView mealPlansIcon;
	private ImageView sortIcon;
	private TextView addRecipeLabel;
	private TextView searchLabel;

	/**
	 * A Handler created without a looper binds to the thread that builds the activity, so each
	 * message runs refreshList later on that thread instead of inside the caller.
	 */
	private Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			refreshList();
		}
	};
	/**
	 * Null means the user's own list, which holds recipes with book id 0 or those flagged as on my
	 * list; otherwise only recipes of this book are shown.
	 */
	private Book selectedBook;

	@Override
	public void onStarted() {
		super.onStarted();

		// The refresh is queued rather than called, so it runs after onStarted and the rest of the
		// current callback have returned.
		Message msg = refreshHandler.obtainMessage();
		refreshHandler.sendMessage(msg);
	}
	
	/**
	 * A blank name closes the dialog without saving. Otherwise a new Book with id 0 and the typed
	 * title is stored and the list is rebuilt.
	 */
	private void showCreateBookDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.context_create_recipebook);
		
		final EditText input = new EditText(this);
		input.setSingleLine();
		dialog.setView(input);
		
		dialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String name = input.getText().toString();
				
				if ((name == null) || ("".equalsIgnoreCase(name))) { }
				else {
					Book b = new Book();
					b.setId(0);
					b.setTitle(name);
					DataStore.saveRecipeBook(b);
					refreshList();
				}
			}
		});
		dialog.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }
		});
		dialog.show();
	}
	/**
	 * Builds the set of all tags on any recipe whose tags string is non-empty, deleted recipes
	 * included. The HashSet drops duplicates, so a tag shared by two recipes appears once, and the
	 * result is sorted for display.
	 */
	private String[] collectTags() {
		Set<String> ts = new HashSet<String>();
		for (int i = 0; i != DataStore.getRecipes().size(); i++) {
			Recipe recipe = DataStore.getRecipes().get(i);
			if ((recipe.getTags() != null) && (recipe.getTags().length() > 0)) {
				ts.addAll(recipe.getTagList());
			}
		}

		String[] r = ts.toArray(new String[ts.size()]);
		Arrays.sort(r);
		return r;
	}
	/**
	 * Returns true so that onOptionsItemSelected can return it directly. The browser's result
	 * arrives in onActivityResult, which refreshes the list.
	 */
	private boolean openRecipeBrowser() {
		startActivityForResult(new Intent(this, RecipeBrowserActivity.class), 0);
		return true;
	}
	/**
	 * Reuses an existing recipe with the same title instead of creating a second one; in both
	 * cases it opens the editor for that recipe's id.
	 */
	private void showAddOwnRecipeDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.recipe_add_own_title);

		final EditText input = new EditText(this);
		input.setSingleLine();
		dialog.setView(input);

		dialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String name = input.getText().toString();

				if ((name != null) && (name.length() > 0)) {
					Recipe recipe = DataStore.getRecipeByTitle(name);
					if (recipe == null) {
						recipe = new Recipe();
						recipe.setTitle(name);
						DataStore.saveRecipe(recipe);
					}
					
					Intent recipeIntent = new Intent(getBaseContext(), RecipeActivity2.class);
					recipeIntent.putExtra("recipeid", recipe.getId());
					startActivityForResult(recipeIntent, 0);
				}
			}
		});
		dialog.show();
	}
	/**
	 * OK stores the text and refreshes. Confirming an empty box sets searchQuery to "", which
	 * matches every recipe, so the effect is to clear the search.
	 */
	private void showSearchDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.recipes_search);
		dialog.setMessage(R.string.recipes_search_help);

		final EditText input = new EditText(this);
		dialog.setView(input);

		dialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				searchQuery = input.getText().toString();
				updateTitle();
				refreshList();
			}
		});
		dialog.show();
	}	
	/**
	 * The tapped index is turned back into a title, and the book is then fetched from DataStore by
	 * that title rather than taken from the list.
	 */
	private void showBookPicker() {
		final ArrayList<Book> books = DataStore.getRecipeBooks();

		if (books.size() == 0) {
			showMessage(this, "No books has been downloaded yet.", 1);
		}
		else {
			final String[] titles = new String[books.size()];
			for (int i = 0; i != books.size(); i++) {
				titles[i] = books.get(i).getTitle();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.recipes_books_title);
			builder.setItems(titles, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			    	String t = titles[item];
			    	
			    	selectedBook = DataStore.getRecipeBookByTitle(t);
			    	updateTitle();
			    	refreshList();
			    }
			});
			builder.show();
		}
	}
	/**
	 * Sort codes 1 to 8 map to comparators exactly as in showSortDialog and onCreate. An unknown
	 * code falls back to alphabetical but is still saved as given. The list is re-sorted before
	 * the preference is written.
	 */
	private void setSorting(int sorting) {
		switch (sorting) {
		case 1:
			sortComparator = new AlphabeticalOrder();
			break;
		case 2:
			sortComparator = new ScheduleOrder();
			break;
		case 3:
			sortComparator = new OverdueOrder();
			break;
		case 4:
			sortComparator = new AscendingFloatOrder();
			break;
		case 5:
			sortComparator = new DescendingFloatOrder();
			break;
		case 6:
			sortComparator = new LeastRecentOrder();
			break;
		case 7:
			sortComparator = new MostRecentOrder();
			break;
		case 8:
			sortComparator = new RatingOrder();
			break;
		default:
			sortComparator = new AlphabeticalOrder();
			break;
		}
		refreshList();
		
		PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("recipe.list.sorting", sorting).commit();

		updateTitle();
	}
	/**
	 * Each pick narrows the filter: choosing "fish" and then "quick" gives tagFilter "fish,quick".
	 * The click handler recomputes collectTags() and indexes into it, which relies on the sorted
	 * tag set being unchanged since the dialog opened.
	 */
	private void showTagPicker() {
		final String[] tags = collectTags();
		Arrays.sort(tags);
		AlertDialog.Builder builder;

		if ((tags == null) || (tags.length == 0)) {
			showMessage(this, "Add tags to recipes on the recipe screen.", 1);
		}
		else {
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.recipes_tags_title);
			builder.setItems(tags, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if ((tagFilter != null) && (tagFilter.length() > 0)) {
						tagFilter = tagFilter+","+collectTags()[which];
					}
					else {
						tagFilter = collectTags()[which];
					}
					updateTitle();
					refreshList();
				}
			});
			builder.show();
		}
	}
	/**
	 * Wires taps, long presses, the plan button and the name field. A NullPointerException from a
	 * missing view is logged instead of ending onCreate.
	 */
	private void setupListeners() {
		try {
			registerForContextMenu(recipeListView);
			recipeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// In list mode a tap opens the editor. In picker mode it sets recipeName to
					// the tapped title and lets save(null) return it to the caller.
					selectedRecipe = (Recipe) recipeAdapter.getItem(arg2);
					recipeName = selectedRecipe.getTitle();
					if (planDate == 0) {
						Intent recipeIntent = new Intent(getBaseContext(), RecipeActivity2.class);
						recipeIntent.putExtra("recipeid", selectedRecipe.getId());
						startActivityForResult(recipeIntent, 0);
					} else {
						save(null);
					}
				}
			});
			recipeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					// Returning false lets the long press go on to the context menu registered
					// above; onCreateContextMenu and onContextItemSelected both read
					// selectedRecipe set here.
					selectedRecipe = (Recipe) recipeAdapter.getItem(arg2);
					return false;
				}
			});
	        findViewById(R.id.plan_button).setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					save(arg0);
				}
			});
			final EditText editText = (EditText) this.findViewById(R.id.recipe_text);
			editText.addTextChangedListener(new TextWatcher() {
				public void afterTextChanged(Editable arg0) {
					recipeName = arg0.toString();
					// The typed text is also kept in the application object so onResume can
					// restore the name filter after the activity returns to the foreground.
					FoodPlannerApplication.getInstance().setTrigger(recipeName);
					refreshList();
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
		} catch (NullPointerException e) {
			Log.e("FoodPlanner", "RecipeListActivity.init()", e);
		}
	}
	/**
	 * Rebuilds the visible list from scratch. The first visible position is captured before
	 * clearing and restored at the end so the scroll position holds across refreshes.
	 */
	private void refreshList() {
		int visibleIndex = recipeListView.getFirstVisiblePosition();
		recipeAdapter.clear();

		final ArrayList<Recipe> lr = DataStore.getRecipes();
		// Refresh the last-used value of recipes where it is 0
		for (int i = 0; i != DataStore.getRecipes().size(); i++) {
			Recipe r = lr.get(i);
			if (r.getLastUsed() == 0) {
				DataStore.updateRecipeUsageStats(r.getId());
				String lastUsed = "LastUsed: "+r.getTitle() + " "+r.getLastUsed();
			}
		}
		// Filters run in this order: deleted, search text, tags, book or own list, typed name. A
		// recipe is added only if it passes all of them.
		for (int i = 0; i != DataStore.getRecipes().size(); i++) {
			Recipe r = lr.get(i);

			if ((r.getDeleted() == 1)) { continue; }
			// The recipe is skipped only when none of the four fields contains the query; a null
			// field counts as no match.
			if (searchQuery != null) {
				String sq = searchQuery.toLowerCase();
				if (
						((r.getTitle() == null) || (r.getTitle().toLowerCase().indexOf(sq)) == -1) &&
						((r.getNotes() == null) || (r.getNotes().toLowerCase().indexOf(sq)) == -1) &&
						((r.getInstructions() == null) || (r.getInstructions().toLowerCase().indexOf(sq)) == -1) &&
						((r.getTags() == null) || (r.getTags().toLowerCase().indexOf(sq)) == -1)) {
					continue;
				}
			}
			// Each tag in the comma-separated tagFilter is checked against the recipe's tag list.
			// With a combined filter such as "fish,quick", a recipe only stays if it has every one
			// of those tags.
			if ((tagFilter != null) && (tagFilter.length() > 0)) {
				if ((r.getTags() == null) || (r.getTagList().containsAll(Arrays.asList(tagFilter.split(",")))) == false) {
					continue;
				}
			}
			// With a book selected, recipes of other books are dropped. Without one, only book id
			// 0 or recipes flagged as on my list survive.
			if ((selectedBook != null) && (r.getBookId() != selectedBook.getId())) {
				continue;
			}
			if ((selectedBook == null) && (r.getBookId() != 0) && (r.isMyList () == false)) { 
				continue;
			}
			// A recipe with a null title is not filtered by the typed name and stays in the list.
			if ((recipeName != null) && (recipeName.length() > 0) && (r.getTitle() != null)) {
				if (r.getTitle().toLowerCase().indexOf(recipeName.toLowerCase()) == -1) {
					continue;
				}
			}

			recipeAdapter.add(r);
		}

		// Sorting happens after filtering, so the comparator only sees recipes that will be shown.
		if (sortComparator != null) { recipeAdapter.sort(sortComparator); }
		// An empty result hides the list and shows plan_textt. An active tag filter selects the
		// no-match text; anything else, including a search with no hits, shows plan_nolist.
		if (recipeAdapter.getCount() == 0) {
			findViewById(R.id.plan_textt).setVisibility(View.VISIBLE);
			findViewById(R.id.list).setVisibility(View.GONE);
			if (tagFilter != null && tagFilter.length() > 0) 
				
				((TextView) findViewById(R.id.plan_textt)).setText(R.string.plan_nomatch);
			else ((TextView) findViewById(R.id.plan_textt)).setText(R.string.plan_nolist);
		} else {
			findViewById(R.id.plan_textt).setVisibility(View.GONE);
			findViewById(R.id.list).setVisibility(View.VISIBLE);
		}
		
		updateTitle();
		hideImage();

		recipeAdapter.notifyDataSetChanged();

		recipeListView.setSelection(visibleIndex);
	}
	/**
	 * The title is the selected book's title or the default list title. For tagFilter "fish,quick"
	 * and searchQuery "soup" the subtitle is " - fish,quick - soup"; with neither it is empty.
	 */
	private void updateTitle() {
		if (selectedBook != null) {
			getSupportActionBar().setTitle(selectedBook.getTitle());
		} else {
			getSupportActionBar().setTitle(R.string.recipelist_title);
		}

		getSupportActionBar().setSubtitle( ((tagFilter == null || tagFilter.length() == 0) ? "" : " - "+tagFilter) + ( (searchQuery==null || searchQuery.length() == 0) ? "" : " - "+searchQuery));
	}
	private void hideImage() {
		((ImageView) findViewById(R.id.img)).setVisibility(View.GONE);
	}
	/**
	 * Answers a launcher's create-shortcut request with an intent that starts this activity, plus
	 * the list title and the app icon.
	 */
	private void setShortcutResult() {
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setClassName(getApplicationContext(), RecipeListActivity.class.getName());

		Intent resultIntent = new Intent();
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.recipelist_title));
		resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.icon));

		setResult(RESULT_OK, resultIntent);
	}
	/**
	 * Positions follow R.array.array_add_recipe_options: 0 adds an own recipe, 1 opens the
	 * browser, 2 creates a book and 3 opens the store. Any other index does nothing.
	 */
	private void showAddOptions() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(getResources().getStringArray(R.array.array_add_recipe_options), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					showAddOwnRecipeDialog();
				} else if (which == 1) {
					openRecipeBrowser();
				}else if (which == 2) {
					showCreateBookDialog();
				}else if (which == 3) {
					startActivity(new Intent(RecipeListActivity.this, StoreActivity.class));
				}
			}

		});
		builder.show();
	}
	/**
	 * Position 0 of R.array.array_recipe_search_options opens the text search and position 1 opens
	 * the tag picker.
	 */
	private void showSearchOptions() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.text_search_here);
		builder.setItems(getResources().getStringArray(R.array.array_recipe_search_options), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					showSearchDialog();
				} else if (which == 1) {
					showTagPicker();
				}
			}
		});
		builder.show();
	}
	/**
	 * Lower-cases both titles and compares them with the default-locale Collator; titles must be
	 * non-null.
	 */
	public static class AlphabeticalOrder implements Comparator<Recipe> {
		public AlphabeticalOrder() {
		}

		public int compare(Recipe arg0, Recipe arg1) {
			return Collator.getInstance().compare(arg0.getTitle().toLowerCase(), arg1.getTitle().toLowerCase());
		}
	}
	/**
	 * Orders by each recipe's stored random value, lowest first, so the shuffle changes only when
	 * those stored values change.
	 */
	public static class ScheduleOrder implements Comparator<Recipe> {
		public ScheduleOrder() {
			new Random();
		}

		public int compare(Recipe arg0, Recipe arg1) {
			return Double.compare(arg0.getRandomValue(), arg1.getRandomValue());
		}
	}
	/**
	 * Recipes with lastUsed -1 sort after all others, and two such recipes are ordered by title.
	 * Otherwise more days unused comes first, and ties go to the smaller lastUsed; e.g. 9 days
	 * unused sorts before 3.
	 */
	public static class OverdueOrder implements Comparator<Recipe> {
		public OverdueOrder() {
			new Random();
		}

		public int compare(Recipe arg0, Recipe arg1) {
			if ((arg0.getLastUsed() == -1) && (arg1.getLastUsed() == -1)) { return Collator.getInstance().compare(arg0.getTitle().toLowerCase(), arg1.getTitle().toLowerCase()); }
			else if (arg0.getLastUsed() == -1) { return Double.compare(1, 0); }
			else if (arg1.getLastUsed() == -1) { return Double.compare(0,1); }

			int c = Double.compare(arg1.getDaysUnused(), arg0.getDaysUnused());
			
			return (c == 0 ? Double.compare(arg0.getLastUsed(), arg1.getLastUsed()) : c);
		}
	}
	/**
	 * Smaller lastUsed values come first.
	 */
	public static class LeastRecentOrder implements Comparator<Recipe> {
		public LeastRecentOrder() {
		}

		public int compare(Recipe arg0, Recipe arg1) {
			return arg0.getLastUsed() - arg1.getLastUsed();
		}
	}
	/**
	 * Larger lastUsed values come first.
	 */
	public static class MostRecentOrder implements Comparator<Recipe> {
		public MostRecentOrder() {
		}

		public int compare(Recipe arg0, Recipe arg1) {
			return arg1.getLastUsed() - arg0.getLastUsed();
		}
	}
	/**
	 * Highest rating first.
	 */
	public static class RatingOrder implements Comparator<Recipe> {
		public RatingOrder() {
		}

		public int compare(Recipe arg0, Recipe arg1) {
			return Double.compare(arg1.getRating(), arg0.getRating());
		}
	}
	/**
	 * Lowest usage frequency first; sort code 4, shown under the least-used label.
	 */
	public static class AscendingFloatOrder implements Comparator<Recipe> {
		public AscendingFloatOrder() {
		}

		public int compare(Recipe arg0, Recipe arg1) {
			return Double.compare(arg0.getFreqUsed(), arg1.getFreqUsed());
		}
	}
	/**
	 * Highest usage frequency first; sort code 5, shown under the most-used label.
	 */
	public static class DescendingFloatOrder implements Comparator<Recipe> {
		public DescendingFloatOrder() {
		}

		public int compare(Recipe arg0, Recipe arg1) {
			return Double.compare(arg1.getFreqUsed(), arg0.getFreqUsed());
		}
	}
	/**
	 * Starts with an empty list that refreshList fills. getView reuses a recycled row when one is
	 * offered and rebinds it with FoodPlannerUtils.bindRecipeView.
	 */
	private class RecipeAdapter extends ArrayAdapter<Recipe> {
		public RecipeAdapter() {
			super(RecipeListActivity.this.getBaseContext(), R.layout.recipe_list_item, new ArrayList<Recipe>());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Recipe recipe = getItem(position);
			View r = convertView;
			if (r == null) {
				LayoutInflater inflater = (LayoutInflater) RecipeListActivity.this.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				r = inflater.inflate(R.layout.recipe_list_item, null);
			}
			FoodPlannerUtils.bindRecipeView(RecipeListActivity.this.getBaseContext(), recipe, r);
			return r;
		}
	}
	/**
	 * The label order must match the sort codes: position p selects code p+1, which is both
	 * applied and saved, so reordering the labels changes which comparator each one picks.
	 */
	public void showSortDialog() {
		String[] sortingarray = new String[]{
				getResources().getString(R.string.recipelist_sorting_alphabetical),
				getResources().getString(R.string.recipelist_sorting_random),
				getResources().getString(R.string.recipelist_sorting_overdue),
				getResources().getString(R.string.recipelist_sorting_leastused),
				getResources().getString(R.string.recipelist_sorting_mostused),
				getResources().getString(R.string.recipelist_sorting_leastrecent),
				getResources().getString(R.string.recipelist_sorting_mostrecent),
				getResources().getString(R.string.recipelist_sorting_rating)};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.recipelist_sorting);
		builder.setItems(sortingarray, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
    			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RecipeListActivity.this);
		    	switch (item+1) {
		    	case 1:
		    		sortComparator = new AlphabeticalOrder();
		    		prefs.edit().putInt("recipe.list.sorting", 1).commit();
		    		break;
		    	case 2:
		    		sortComparator = new ScheduleOrder();
		    		prefs.edit().putInt("recipe.list.sorting", 2).commit();
		    		break;
		    	case 3:
		    		sortComparator = new OverdueOrder();
		    		prefs.edit().putInt("recipe.list.sorting", 3).commit();
		    		break;
		    	case 4:
		    		sortComparator = new AscendingFloatOrder();
		    		prefs.edit().putInt("recipe.list.sorting", 4).commit();
		    		break;
		    	case 5:
		    		sortComparator = new DescendingFloatOrder();
		    		prefs.edit().putInt("recipe.list.sorting", 5).commit();
		    		break;
		    	case 6:
		    		sortComparator = new LeastRecentOrder();
		    		prefs.edit().putInt("recipe.list.sorting", 6).commit();
		    		break;
		    	case 7:
		    		sortComparator = new MostRecentOrder();
		    		prefs.edit().putInt("recipe.list.sorting", 7).commit();
		    		break;
		    	case 8:
		    		sortComparator = new RatingOrder();
		    		prefs.edit().putInt("recipe.list.sorting", 8).commit();
		    		break;
		    	default:
		    		sortComparator = new AlphabeticalOrder();
		    		prefs.edit().putInt("recipe.list.sorting", item+1).commit();
		    		break;
		    	}
				refreshList();
				updateTitle();
		    }
		});
		builder.show();
	}
	/**
	 * Any returning child activity clears the typed-name filter so the rebuilt list is not
	 * narrowed by it.
	 */
	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		recipeName = null;
		refreshList();
	}
	/**
	 * Filters are undone in order: tags, then search, then book, and only then does the activity
	 * close. Tags "fish,quick,soup" drop to "fish" on the first press because only the first tag
	 * is kept, and "fish" drops to "" on the next.
	 */
	@Override public void onBackPressed() {
		if ((tagFilter != null) && (tagFilter.length() > 0)) {
			if (tagFilter.indexOf(",") > 0) { tagFilter = tagFilter.split(",")[0]; } else { tagFilter = ""; }
			refreshList();
		} else if ((searchQuery != null) && (searchQuery.length() > 0)) {
			searchQuery = "";
			refreshList();
		} else if (selectedBook != null) {
			selectedBook = null; 
			refreshList();
		} else { 
			super.onBackPressed(); 
		}
	}
	/**
	 * Ids 100 to 103 are the items added in code in onCreateContextMenu; the named ids come from
	 * the context_recipelist menu resource. Every case acts on selectedRecipe.
	 */
	@Override public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.plan_context_show_recipe: {
			trackContextClick("Show recipe");
			Intent recipeIntent = new Intent(getBaseContext(), RecipeActivity2.class);
			recipeIntent.putExtra("recipeid", selectedRecipe.getId());
			startActivityForResult(recipeIntent, 0);
			return true;
		}
		// Flags a book recipe as on the user's own list. No refresh is needed because a book view
		// is still filtered by book id.
		case 102: {
			trackContextClick("Add to my list");
			selectedRecipe.setMyList(true);
			DataStore.saveRecipe(selectedRecipe);
			showMessage(this, selectedRecipe.getTitle()+" added to your list", 1);
			return true;
		}
		// The refresh matters here: in the own-list view a book recipe without the flag is
		// filtered out, so it disappears at once.
		case 103: {
			trackContextClick("Remove from my list");
			selectedRecipe.setMyList(false);
			DataStore.saveRecipe(selectedRecipe);
			refreshList();
			showMessage(this, selectedRecipe.getTitle()+" reomved from your list", 1);
			return true;
		}
		// After the rename only the rows are redrawn; the list is not re-sorted until the next
		// refreshList.
		case R.id.plan_context_rename_recipe: {
			trackContextClick("Rename recipe");
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.context_recipe_rename);
	
			final EditText input = new EditText(this);
			input.setText(selectedRecipe.getTitle());
			dialog.setView(input);
	
			dialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					selectedRecipe.setTitle(input.getText().toString());
					DataStore.saveRecipe(selectedRecipe);
					recipeAdapter.notifyDataSetChanged();
				}
			});
			dialog.show();
			return true;
		}
		case R.id.plan_context_delete_recipe: {
			trackContextClick("Delete recipe");
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.plan_popup_delete_title);
			dialog.setMessage(getString(R.string.plan_popup_delete_message, selectedRecipe.getTitle()));
			dialog.setPositiveButton(R.string.dialog_delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// The recipe is deleted in DataStore and removed from the adapter before the
					// list is rebuilt.
					DataStore.deleteRecipe(selectedRecipe);
					recipeAdapter.remove(selectedRecipe);
					refreshList();
				}
			});
			dialog.setNegativeButton(R.string.dialog_cancel, null);
			dialog.show();
			return true;
		}
		// Picker-mode answer with the same extras as save(): date, meal type and recipe title.
		case 101: {
			recipeName = selectedRecipe.getTitle();
	
			Intent i = new Intent();
			i.putExtra("date", planDate);
			i.putExtra("type", planMealType);
			i.putExtra("recipe", recipeName);
	
			setResult(RESULT_OK, i);
			finish();
			return true;
		}
		// The group id of the quick-plan item carries the date key; when no plan exists for it, a
		// new one uses that key as both date and id. With several meal types the user picks one,
		// with one it is used directly, and with none nothing is saved.
		case 100: {
			trackContextClick("Quick plan");
			int date = item.getGroupId();
			DayPlan dayPlan = DataStore.getPlanById(date);
			if (dayPlan == null) {
				dayPlan = new DayPlan();
				dayPlan.setDate(date);
				dayPlan.setId(date);
			}
			final ArrayList<String> types = DataStore.getMealTypeNames();
			if (types.size() > 1) {
				final DayPlan plannedDay = dayPlan;
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(FoodPlannerUtils.formatDateKey(dayPlan.getDate()) + " \n" + selectedRecipe.getTitle());
				dialog.setItems(types.toArray(new String[0]), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String type = types.get(which);						plannedDay.addRecipeId(type, selectedRecipe.getId());
						plannedDay.setDirty(1);
						DataStore.savePlan(plannedDay);
						showMessage(getBaseContext(), getResources().getString(R.string.recipes_planned, selectedRecipe.getTitle()), 1);
						refreshList();
					}
				});
				dialog.show();
			} else if (types.size() > 0) {
				String type = types.get(0);
				dayPlan.addRecipeId(type, selectedRecipe.getId());
				DataStore.savePlan(dayPlan);
				showMessage(getBaseContext(), getResources().getString(R.string.recipes_planned, selectedRecipe.getTitle()), 1);
				refreshList();
			}
			return true;
		}
		default:
			return false;
		}
	}
	/**
	 * A create-shortcut request returns before any layout is set up. Otherwise the views are
	 * wired, the saved sort code (default 1) chooses the comparator, the extras are read and the
	 * list is built.
	 */
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
			setShortcutResult();
			finish();
			return;
		}
		setContentView(R.layout.recipelist);
		setupToolbar();

		// Clearing the trigger stops onResume from restoring a name typed during an earlier visit.
		FoodPlannerApplication.getInstance().setTrigger("");
		getSupportActionBar().setTitle(R.string.recipelist_title);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mealPlansIcon = (ImageView) findViewById(R.id.iv_mealplans);
		sortIcon = (ImageView) findViewById(R.id.iv_sort);
		addRecipeLabel = (TextView) findViewById(R.id.tv_add_recipe);
		searchLabel = (TextView) findViewById(R.id.tv_search);
		
		mealPlansIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showBookPicker();
			}
		});
		
		sortIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSortDialog();
			}
		});
		
		addRecipeLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAddOptions();
			}
		});
		
		searchLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearchOptions();
			}
		});
		
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		int recipe_list_sorting = prefs.getInt("recipe.list.sorting", 1);
		switch (recipe_list_sorting) {
		case 1:
			sortComparator = new AlphabeticalOrder();
			break;
		case 2:
			sortComparator = new ScheduleOrder();
			break;
		case 3:
			sortComparator = new OverdueOrder();
			break;
		case 4:
			sortComparator = new AscendingFloatOrder();
			break;
		case 5:
			sortComparator = new DescendingFloatOrder();
			break;
		case 6:
			sortComparator = new LeastRecentOrder();
			break;
		case 7:
			sortComparator = new MostRecentOrder();
			break;
		case 8:
			sortComparator = new RatingOrder();
			break;
		default:
			sortComparator = new AlphabeticalOrder();
			break;
		}

		Bundle b = getIntent().getExtras();
		if (b != null) {
			// Date, meal type and tag are taken from the extras only while the fields are still
			// unset; recipe and search are always overwritten, with null when absent.
			planDate = (planDate == 0 ? b.getInt("date") : planDate);
			planMealType = (planMealType == null ? b.getString("type") : planMealType);
			tagFilter =	(tagFilter == null ? b.getString("tag") : tagFilter);
			recipeName = b.getString("recipe");
			searchQuery = b.getString("search");
			((EditText) findViewById(R.id.recipe_text)).setText(recipeName);
		}

		// In picker mode the title shows the target date and meal type instead of the list title.
		if (planDate != 0) {
			getSupportActionBar().setTitle(FoodPlannerUtils.formatDate(FoodPlannerUtils.dateFromDateKey(planDate)) + " - " + planMealType);
		}
		
		
		// The adapter must exist before setupListeners and refreshList, since both use it.
		recipeListView = (ListView) findViewById(R.id.list);
		recipeAdapter = new RecipeAdapter();
		recipeListView.setAdapter(recipeAdapter);
		recipeListView.setFastScrollEnabled(true);

		setupListeners();
		refreshList();
	}
	/**
	 * Relies on selectedRecipe set by the long-click listener. Item 101 is added only in picker
	 * mode, 102 only in a book view for a recipe not yet on the user's list, and 103 only in the
	 * own-list view for a flagged book recipe.
	 */
	@Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.context_recipelist, menu);
		
		menu.setHeaderTitle(selectedRecipe.getTitle());

		// Special treatment if we were called as a plannable...
		if (planDate != 0) { menu.add(0, 101, 99, R.string.recipeslist_plan); }

		if ((selectedBook != null) && (selectedRecipe.isMyList() == false)) {
			menu.add(0, 102, 98, "Add to my list");
		}
		if ((selectedBook == null) && (selectedRecipe.getBookId() != 0) && (selectedRecipe.isMyList() == true)) {
			menu.add(0, 103, 98, "Remove from my list");
		}
		// Quick plan: item 100, its group id is the date key of one of the next seven days
		SubMenu planMenu = menu.addSubMenu(0, 0, 97, R.string.main_context_plan);
		// Seven entries, today and the next six days. Each carries its date key as the group id
		// and 100 as the item id, which onContextItemSelected reads back.
		Calendar day = Calendar.getInstance();
		for (int i = 0; i < 7; i++, day.add(Calendar.DATE, 1)) {
			planMenu.add(FoodPlannerUtils.toDateKey(day.getTime()), 100, i, FoodPlannerUtils.formatDate(day.getTime()));
		}
	} 
	/**
	 * Adds the recover-recipe item as id 2002, which onOptionsItemSelected handles before its
	 * group checks.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_recipelist, menu);
		menu.add(0, 2002, 0, R.string.recover_recipe);

		return super.onCreateOptionsMenu(menu);
	}
	/**
	 * Home and 2002 are matched by id first. After that, group 0 handles only 2001, group 1 treats
	 * the item id as a sort code, group 2 appends the item title as a tag, group 3 shows help and
	 * group 4 removes a tag.
	 */
	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			openHome();
			return true;
		}
		case 2002:
			startActivityForResult(new Intent(this, RecipeHistoryActivity.class), 0);
			return true;
		}

		if (item.getGroupId() == 0) {
			switch (item.getItemId()) {
			case 2001:
				return openRecipeBrowser();
			default:
				return false;
			}
		} else if (item.getGroupId() == 1) {
			trackOptionClick("Set sorting");
			setSorting(item.getItemId());
			return true;
		} else if (item.getGroupId() == 2) {
			trackOptionClick("Add tag");
			if (tagFilter != null && tagFilter.length() > 0) {
				tagFilter = tagFilter + "," + item.getTitle().toString();
			} else {
				tagFilter = item.getTitle().toString();
			}
			updateTitle();
			refreshList();
			return true;
		} else if (item.getGroupId() == 3) {
			showMessageRes(this, R.string.recipes_addtaghelp, 1);
			return true;
			
		} else if (item.getGroupId() == 4) {
			// Removes the tag from every recipe that has it by copying the tag list, dropping the
			// tag and saving. The visible list is not refreshed here.
			final String tag2remove = item.getTitle().toString();
			ArrayList<Recipe> lr = DataStore.getRecipes();
			for (int i = 0; i != lr.size(); i++) {
				Recipe r = lr.get(i);
				List<String> tags = r.getTagList();
				if (tags.contains(tag2remove)) {
					ArrayList<String> a = new ArrayList<String>();
					a.addAll(tags);
					a.remove(tag2remove);
					r.setTagList(a);
					DataStore.saveRecipe(r);
				}
			}
			showMessageRes(this, R.string.recipes_tagremoved, 1);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	@Override protected void onPause() {
		super.onPause();
		// Keeps the typed name in the application object so onResume can restore it.
		if (recipeName != null) {
			FoodPlannerApplication.getInstance().setTrigger(recipeName);
		}
	} 
	@Override protected void onResume() {
		super.onResume();
		// Only a non-empty trigger replaces recipeName and triggers a refresh; an empty one leaves
		// the current filter as it is.
		if (FoodPlannerApplication.getInstance().getTrigger() != null && !FoodPlannerApplication.getInstance().getTrigger().equals("")){
			recipeName = FoodPlannerApplication.getInstance().getTrigger();
			refreshList();
		}
	}
	/**
	 * A blank name asks the user to enter one. An unknown title becomes a new recipe whose id is
	 * the absolute hash of the title, e.g. "hi" gives 3329. In list mode that new recipe is then
	 * opened in the editor and the field cleared; in picker mode the name is always returned to
	 * the caller.
	 */
	public void save(View view) {
		if ((recipeName == null) || (recipeName.length() == 0)) {
			showMessage(this, getResources().getString(R.string.recipelist_entername), 1);
		} else {
			Recipe recipe = DataStore.getRecipeByTitle(recipeName);
			if (recipe == null) {
				recipe = new Recipe();
				recipe.setTitle(recipeName);
				recipe.setId(Math.abs(recipeName.hashCode()));
				DataStore.saveRecipe(recipe);
				refreshList();
				showMessage(getBaseContext(), getResources().getString(R.string.recipelist_toast_newrecipe, recipeName), 1);
				if (planDate == 0) {
					EditText editText = (EditText) findViewById(R.id.recipe_text);
					editText.setText("");
					Intent recipeIntent = new Intent(getBaseContext(), RecipeActivity2.class);
					recipeIntent.putExtra("recipeid", recipe.getId());
					startActivityForResult(recipeIntent, 0);
				}

			}
			if (planDate != 0) {
				Intent i = new Intent();
				i.putExtra("date", planDate);
				i.putExtra("type", planMealType);
				i.putExtra("recipe", recipeName);
				setResult(RESULT_OK, i);
				finish();
			}
		}
	}
	@Override protected boolean isAdEnabled() {
		return true;
	}
}

/*
 * Shows one stored recipe as a single scrolling list and lets the user edit, scale, tag, share and
 * publish it through dialogs. onCreateView loads the recipe by id from DataStore, and reloadRecipe
 * splits it into the ingredients, instructions and tags lists. setupAdapters then stacks one small
 * adapter per section into a CombinedListAdapter. Edit dialogs change those lists or Recipe fields
 * and call saveRecipe, which joins the lists back into the recipe's strings before storing it.
 * Clicks and long-presses are routed by the row's view type, which the handler reads as the
 * section's index. Sharing goes through the Facebook share dialog, a pin client (PDKClient), an
 * email chooser, or a background publish request to a web API.
 */
package dk.gartania.madplan.android;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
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
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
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
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.cunoraz.tagview.Tag;
import com.cunoraz.tagview.TagView;
import com.cunoraz.tagview.Utils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.obtatia.android.pdk.PDKBoard;
import com.obtatia.android.pdk.PDKCallback;
import com.obtatia.android.pdk.PDKClient;
import com.obtatia.android.pdk.PDKException;
import com.obtatia.android.pdk.PDKResponse;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.GroceryItem;
import dk.gartania.madplan.android.model.Quantity;
import dk.gartania.madplan.android.model.Record;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.android.model.ShoppingListItem;
import dk.gartania.madplan.android.model.Unit;
import dk.gartania.madplan.android.util.FoodPlannerUtils;
import dk.gartania.madplan.android.view.NestedListView;
import dk.gartania.madplan.android.widget.CombinedListAdapter;
import dk.gartania.madplan.android.widget.HeaderButtonAdapter;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

public class RecipeDetailFragment2 extends BaseFragment{
	
	/**
	 * The nested list that hosts every section; assigned in onCreateView before setupAdapters sets
	 * its adapter and before it is registered for the context menu.
	 */
	private NestedListView listView;
	/**
	 * One entry per non-empty line of the recipe's instruction text, rebuilt by reloadRecipe and
	 * onActivityResult and joined back with newlines by saveRecipe.
	 */
	private ArrayList<String> instructions;
	/**
	 * In-memory ingredient lines that the dialogs and context menu edit directly; saveRecipe
	 * serializes them back into the recipe, so unsaved changes live only here.
	 */
	private ArrayList<Quantity> ingredients;
	/**
	 * Combined adapter over all section adapters; most dialogs call notifyDataSetChanged on it
	 * after changing the recipe so the rows are rebuilt.
	 */
	private CombinedListAdapter sectionAdapter;
	/**
	 * Target yield chosen by the user, or 0 for unscaled; several methods derive the ingredient
	 * factor as scaleTo / yield, e.g. 6 / 4 = 1.5, but only when both are positive and differ.
	 */
	private double scaleTo;
	private Recipe recipe;

	private SharedPreferences preferences;
 
	/**
	 * Offset added to an ingredient's row index before it is looked up in checkedItems; set by
	 * saveCheckedCounts and restored from saved state.
	 */
	private int checkedIngredientCount;
	/**
	 * Set to the same value as checkedIngredientCount and written to and read from the saved
	 * instance state alongside it.
	 */
	private int checkedInstructionCount;

	/**
	 * Created anew for each Facebook share so the share dialog has a callback manager to register
	 * its result callback with.
	 */
	private CallbackManager facebookCallbackManager;

	/**
	 * Group id given to every context menu item this fragment adds; onContextItemSelected ignores
	 * items from any other group.
	 */
	private static int contextMenuGroupId = 102;

	/**
	 * List position of the long-pressed row, stored in onCreateContextMenu so
	 * onContextItemSelected can act on the same row after the menu closes.
	 */
	private int contextMenuPosition;
	/**
	 * The recipe's tags split on commas with empty entries removed; saveRecipe joins them back
	 * with commas.
	 */
	private ArrayList<String> tags;
	/**
	 * Sorted, distinct tag names offered in the tag dialog's spinner; filled in onCreateView from
	 * the recipe table and refreshed by loadAllTags.
	 */
	private List<String> allTags;
	/**
	 * Combined-list positions of rows the user has ticked; the click handler toggles entries and
	 * IngredientsAdapter reads them to draw the tick, and the set survives rotation through the
	 * saved state.
	 */
	private Set<Integer> checkedItems = new HashSet<Integer>();

	/**
	 * Publish progress indicator, created and shown in PublishRecipeTask.onPreExecute and
	 * dismissed in onPostExecute.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Sync user name read from preferences in onCreate and sent in the publish request; it is null
	 * when the preference is not set.
	 */
	private String username;
	/**
	 * Scale factor for the mark-made dialog, computed when the dialog opens and read later by its
	 * OK handler.
	 */
	private double scaleFactor=1;
	/**
	 * Restored from and written to the saved instance state under the key
	 * pendingPublishReauthorization.
	 */
	private boolean pendingReauthorization = false;
	/**
	 * Permission scopes passed to the pin client's login; they are appended in onCreateView.
	 */
	List<String> pinterestPermissions = new ArrayList<String>();


	/**
	 * Asks whether to open the store listing for the pin app; Yes builds a view intent for the
	 * store link and, if no activity can handle it, only logs a warning. The shown dialog is
	 * returned to the caller.
	 */
	private AlertDialog showInstallPinterestDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Install Pinterest");
		builder.setMessage("Pinterest App Is required. Would you like to install it?");
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Amazon builds link to the Amazon store, others to Google Play
				Uri myUri;
				if (FoodPlannerApplication.getInstance().isAmazonStore()) {
					myUri = Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.obtatia");
				} else {
					myUri = Uri.parse("market://details?id=com.obtatia");
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, myUri);
				try {
					getActivity().startActivity(intent);
				} catch (ActivityNotFoundException anfe) {
					Log.w("RECIPE FRAGMENT", "Pinterest is not installed; cannot install Barcode Scanner");
				}
			}
		});
		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		AlertDialog dialog = builder.show();
		return dialog;
	}
	
	/**
	 * Shown when the recipe's source is not a web URL; Yes calls publishRecipe, which posts the
	 * publish request in the background, and No just closes the dialog.
	 */
	private void showNotPublicDialog() {
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
		.create();
		dialog.setTitle(R.string.txt_info);
		dialog.setMessage(getActivity().getResources().getString(R.string.txt_recipenotpublic));
		dialog.setButton(DialogInterface.BUTTON_POSITIVE,"Yes", new DialogInterface.OnClickListener() {

		public void onClick(DialogInterface dialog, int which) {
				
				publishRecipe();
			}
		});
		
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE,"No", new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Builds allTags as the sorted union of every stored recipe's tag list and every stored tag
	 * record's name; the TreeSet both sorts and removes duplicates. Recipes whose tag string is
	 * null or empty are skipped before getTagList is called.
	 */
	private void loadAllTags() {
		TreeSet<String> x = new TreeSet<String>();
		for (Recipe r : DataStore.getRecipes()) {
			String tags = r.getTags();
			if (tags == null || tags.length() <= 0) continue;
			x.addAll(r.getTagList());
		}
		
		for (Record r : DataStore.getTags()) {
			if (!x.contains(r.getName())) {
				x.add(r.getName());
			}
		}
		// Arrays.asList gives a fixed-size list, so showTagDialog copies it into a new list before
		// putting an empty entry in front.
		allTags = Arrays.asList(x.toArray(new String[x.size()]));
	}

	/**
	 * Builds the toolbar subtitle as an optional rating prefix plus the yield text, e.g. rating
	 * 4.0 and 4 servings give "4/5 - " followed by the serves label and 4.
	 */
	private void updateSubtitle() {
		String subtitle = "";
		if(recipe.getRating()>0){
			NumberFormat formatter = NumberFormat.getInstance();
			// Zero fraction digits rounds the rating to a whole number, so 3.6 shows as "4".
			formatter.setMaximumFractionDigits(0);
			subtitle = formatter.format(recipe.getRating())+"/5 - ";
		}
		if (recipe.getYield()!=0 && recipe.getYield()!= Double.NaN) {	
			subtitle += formatYield();
		}
		// The host is first treated as a MyActivity; if that cast or call throws, the subtitle
		// goes directly onto the support action bar found by getActionBarFromActivity.
		try {
			((MyActivity) getActivity()).setToolbarSubtitle(subtitle);
			((MyActivity) getActivity()).refreshGoProButton();
		}
		catch (Exception e){
			ActionBar actionBar  = getActionBarFromActivity();
			actionBar.setSubtitle(subtitle);
		}
	}
	
	/**
	 * Starts the pin flow as a chain of callbacks: login with the stored permissions, then
	 * loadPinterestBoards on success, which shows the board picker, whose choice calls pinRecipe.
	 * Below API 11 only an info message is shown, and without the app installed the install prompt
	 * is shown instead.
	 */
	private void shareToPinterest(){

		if (Build.VERSION.SDK_INT < 11) {
			showMessageDialog(getResources().getString(R.string.txt_info), getResources().getString(R.string.msg_pinterestNoAvailable));
		} else {
			if (!isPackageInstalled("com.obtatia")) {
				showInstallPinterestDialog();
			}else{
				PDKCallback callback = new PDKCallback(){
					@Override
		            public void onSuccess(PDKResponse response) {
		               String myIdtoShow = response.getData().toString();    
		               loadPinterestBoards();
		         
		            }
		            @Override
		            public void onFailure(PDKException exception) {
		            	Log.e(getClass().getName(), exception.getDetailMessage());
		            	// Login failure is logged and its detail message shown as a toast; no
		            	// boards are requested.
		            	showToast(getActivity(),exception.getDetailMessage(), Toast.LENGTH_LONG);
		            }
				};
				PDKClient.getInstance().login(getActivity(), pinterestPermissions , callback);
			}
		}
	}

	/**
	 * Lists the boards' names in a single-choice dialog, showing "Unknown" for a board without a
	 * name, and pins the recipe to the chosen board. The items array is filled in the same order
	 * as the boards list so a clicked index maps back to a name.
	 */
	private void showBoardPicker(final List<PDKBoard> boards){
		int i = 0;

		final String[] items = new String[boards.size()];

		for (PDKBoard item : boards) {
			if(item.getName()!=null)
			{items[i] = item.getName();}
			else
			{items[i] = "Unknown";}
			++i;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		.setTitle(R.string.txt_selectPinBoard)
		.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				dialog.dismiss();

				String selectedName = items[item];
				// The board is found again by name, so when two boards share a name the first one
				// in the list receives the pin.
				for (PDKBoard boardd : boards) {
					if(selectedName.equals(boardd.getName())){
						pinRecipe(boardd.getUid());
						break;
					}
				}


			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Decides between delegating to the host activity's shareRecipe and publishing directly.
	 * Otherwise it checks in order for an image, ingredients and instructions and shows the
	 * message for the first one missing; publishRecipe runs only after all checks pass and
	 * protection is 0.
	 */
	private void checkAndPublish(){
		if (recipe!=null && recipe.getProtection()!=0 || (recipe.getSource()!=null && !recipe.getSource().equals(""))) {
			((RecipeViewActivity)getActivity()).shareRecipe();
			// if recipe image is missing show notification
		}else if(recipe!=null && !recipe.hasImage()){
			showMessageDialog(getResources().getString(R.string.txt_info), getResources().getString(R.string.msg_noRecipeimage));
			// if ingredients are missing show notification
		}else if(recipe!=null && recipe.getIngredients() == null){
			showMessageDialog(getResources().getString(R.string.txt_info), getResources().getString(R.string.msg_noIngredients));
			// if ingredients are missing show notification
		}else if(recipe!=null && recipe.getIngredients().equals("") || (recipe!=null && recipe.getIngredients().equals("null"))){
			showMessageDialog(getResources().getString(R.string.txt_info), getResources().getString(R.string.msg_noIngredients));
			// if instructions are missing show notification
		}else if(recipe!=null && recipe.getInstructions() == null){
			showMessageDialog(getResources().getString(R.string.txt_info), getResources().getString(R.string.msg_noInstructions));
			// if instructions are missing show notification
		}else if(recipe!=null && recipe.getInstructions()!=null && recipe.getInstructions().trim().equals("") || (recipe!=null && recipe.getInstructions()!=null && recipe.getInstructions().trim().equals("null"))){
			showMessageDialog(getResources().getString(R.string.txt_info), getResources().getString(R.string.msg_noInstructions));
		}else if(recipe!=null && recipe.getProtection()==0){
			publishRecipe();
		}
	}

	/**
	 * Builds the yield line shown in the subtitle, the yield row and the share texts. With a unit
	 * it reads yield-label: amount unit; without one, serves-label: amount; a NaN yield shows the
	 * unknown text. One fraction digit is kept, so 2.26 formats as "2.3". A nonzero scaleTo
	 * different from the yield adds the scaled-to suffix, e.g. yield 4, scaleTo 6 gives
	 * serves-label: 4 - scaled-label: 6.
	 */
	private String formatYield(){
		NumberFormat formatter = NumberFormat.getInstance();
		formatter.setMaximumFractionDigits(1);
		String ret="";
		if(!Double.isNaN(recipe.getYield())){
			if (recipe.getYieldUnit()!=null && recipe.getYieldUnit().length()!=0) {
				ret = getResources().getString(R.string.recipe_yield)+": "+formatter.format(recipe.getYield()) + " " + recipe.getYieldUnit();
			} else {
				ret = getResources().getString(R.string.recipe_serves)+": "+formatter.format(recipe.getYield());
			}
		} else {
			ret = getResources().getString(R.string.recipe_serves)+": "+this.getString(R.string.unknown);
		}
		if (scaleTo != 0 && scaleTo != recipe.getYield()) {
			ret += " - " + getResources().getString(R.string.recipe_scaledto) + ": "+formatter.format(scaleTo);
		}
		return ret;
	}

	/**
	 * Asks the pin client for the user's boards with only the id and name fields; on success it
	 * toasts the board count and passes the list to showBoardPicker, and on failure it logs and
	 * shows a generic error toast.
	 */
	private void loadPinterestBoards(){
		PDKCallback callback = new PDKCallback(){

            @Override
            public void onSuccess(PDKResponse response) {
              
               String myIdtoShow = response.getData().toString(); 
               List<PDKBoard> boards = response.getBoardList();
               
               showToast(getActivity(), "Boards "+boards.size(), Toast.LENGTH_LONG);
               
               showBoardPicker(boards);
            }

            @Override
            public void onFailure(PDKException exception) {
            	Log.e(getClass().getName(), exception.getDetailMessage()); 
            	showToast(getActivity(), "Error Occured.", Toast.LENGTH_LONG);
            }

        };

        PDKClient.getInstance().getMyBoards("id,name", callback);

	}

	/**
	 * Returns true when the package manager knows the package; getPackageInfo throws
	 * NameNotFoundException for an uninstalled package, and that is mapped to false.
	 */
	private boolean isPackageInstalled(String name) {
		PackageManager pm = getActivity().getPackageManager();
		try {
			pm.getPackageInfo(name, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}


	/**
	 * Each autocomplete adapter receives its own cursor from this query; column 0 is aliased to
	 * _id because CursorAdapter requires a column of that name, and column 1 holds a recipe's
	 * whole ingredient text. The dismiss listener in showIngredientDialog closes these cursors
	 * through changeCursor(null).
	 */
	private Cursor queryIngredientsCursor() {

		SQLiteDatabase db = DataStore.getDatabase();
		Cursor cursor = db.rawQuery("select id as _id,ingredients from recipe where deleted = 0", null);
		return cursor;

	}

	/**
	 * Chooses the action bar by comparing the host activity's simple class name; any host not
	 * named RecipeActivity2 is cast to MyActivity.
	 */
	private ActionBar getActionBarFromActivity() {
		if("RecipeActivity2".equalsIgnoreCase(getActivity().getClass().getSimpleName())){
			return ((RecipeActivity2) getActivity()).getSupportActionBar();
		}else{
			return ((MyActivity) getActivity()).getSupportActionBar();
		}
	}

	/**
	 * Edits the free-text notes: the field starts with the current notes when there are any, and
	 * OK replaces them (even with empty text), saves and redraws; Cancel changes nothing.
	 */
	private void showNotesDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		final EditText input = new EditText(getActivity());
		input.setWidth(getActivity().getWindow().getDecorView().getMeasuredWidth());

		if (recipe.hasNotes()) {
			input.setText(recipe.getNotes());
		}

		alert.setTitle(R.string.recipe_edit_notes);
		alert.setView(input);

		alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				recipe.setNotes(value);
				saveRecipe();
				sectionAdapter.notifyDataSetChanged();
			}
		});

		alert.setNegativeButton(R.string.dialog_cancel, null);
		alert.create().show();
	}

	/**
	 * Item positions map to actions: 0 shares to Facebook, 1 starts the pin flow, 2 builds the
	 * email.
	 */
	private void showShareDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.share_label);

		builder.setItems(new String[]{"Share to Facebook", "Share to Pinterest","Share via Email"}, 
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which ==0 ){
					shareToFacebook();
				}else if(which == 1){
					shareToPinterest();
				} else if(which == 2){
					shareViaEmail();
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Edits the source text; a stored value that is the literal string "null" is not copied into
	 * the field, and OK stores whatever was typed, including an empty string.
	 */
	private void showSourceDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		final EditText input = new EditText(getActivity());
		input.setWidth(getActivity().getWindow().getDecorView().getMeasuredWidth());

		if (recipe.getSource()!=null && !recipe.getSource().equals("null")) {
			input.setText(recipe.getSource());
		}

		alert.setTitle(R.string.recipe_edit_source);
		alert.setView(input);

		alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				recipe.setSource(value);
				saveRecipe();
				sectionAdapter.notifyDataSetChanged();
			}
		});

		alert.setNegativeButton(R.string.dialog_cancel, null);
		alert.create().show();
	}


	/**
	 * Edits preparation time, cooking time and oven temperature in one dialog. Times are stored as
	 * whole minutes and shown as hour:minute without zero padding, so 65 minutes appears as "1:5"
	 * and parses back to 1*60+5 = 65. Each value is parsed separately on OK, and one that cannot
	 * be parsed becomes 0.
	 */
	private void showTimesDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(R.string.recipe_edit_timesandtemps);

		LinearLayout layout = new LinearLayout(getActivity());
		// Orientation value 1 is LinearLayout.VERTICAL, so the labels and fields stack top to
		// bottom.
		layout.setOrientation(1);
		final EditText ovenInput = new EditText(getActivity());
		final TextView cookingView = new TextView(getActivity());
		cookingView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picker opens at the stored time, or at 0:00 when none is set; choosing a
				// time changes only the text, and nothing is stored until OK.
				int initialHour = 0; int initialMin=0;
				if(recipe.getTimeCooking()!=0){
					initialHour = recipe.getTimeCooking()/60;
					initialMin = recipe.getTimeCooking()%60;
				}
				TimePickerDialog timePicker = new TimePickerDialog(
						getActivity(),
						new TimePickerDialog.OnTimeSetListener() {
							public void onTimeSet(TimePicker view, int hour, int min) {
								cookingView.setText(hour + ":" + min);
							}
						}, initialHour, initialMin, true);
				timePicker.show();
			}
		});
		cookingView.setPadding(4, 20, 4, 20);

		final TextView prepView = new TextView(getActivity());
		prepView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int initialHour = 0; int initialMin=0;
				if(recipe.getTimePrepare()!=0){
					initialHour = recipe.getTimePrepare()/60;
					initialMin = recipe.getTimePrepare()%60;
				}
				TimePickerDialog timePicker = new TimePickerDialog(
						getActivity(),
						new TimePickerDialog.OnTimeSetListener() {
							public void onTimeSet(TimePicker view, int hour, int min) {
								prepView.setText(hour + ":" + min);
							}
						}, initialHour, initialMin, true);
				timePicker.show();
			}
		});
		prepView.setPadding(4, 20, 4, 20);

		cookingView.setHint(R.string.recipe_cookingtime);

		// A stored time of 0 leaves the text empty so the hint shows instead.
		if (recipe.getTimeCooking()!=0) {
			cookingView.setText(recipe.getTimeCooking()/60+":"+recipe.getTimeCooking()%60);
		}

		prepView.setHint(R.string.recipe_preparetime);

		if (recipe.getTimePrepare()!=0) {
			prepView.setText(recipe.getTimePrepare()/60+":"+recipe.getTimePrepare()%60);
		}

		TextView tview = new TextView(getActivity());
		tview.setText(R.string.recipe_preparetime);
		layout.addView(tview);
		layout.addView(prepView);
		TextView tview2 = new TextView(getActivity());
		tview2.setText(R.string.recipe_cookingtime);
		layout.addView(tview2);
		layout.addView(cookingView);
		TextView tview3 = new TextView(getActivity());
		tview3.setText(R.string.recipe_oventemp);
		layout.addView(tview3);
		ovenInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		if (recipe.getTempOven()!=0) {
			ovenInput.setText(String.valueOf(recipe.getTempOven()));
		}
		layout.addView(ovenInput);
		ScrollView scrollView = new ScrollView(getActivity());
		scrollView.addView(layout);
		alert.setView(scrollView);
		alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// An empty time text splits to a single empty string, so parseInt throws
				// NumberFormatException before split[1] is read and the time becomes 0.
				try {
					String[] split = prepView.getText().toString().split(":");
					int hourValue = Integer.parseInt(split[0]);
					int minValue = Integer.parseInt(split[1]);
					recipe.setTimePrepare(hourValue*60 + minValue);
				} catch (NumberFormatException e) {
					recipe.setTimePrepare(0);
				}
				try {
					// The oven field accepts only digits; an empty field fails to parse and stores
					// 0.
					recipe.setTempOven(Integer.parseInt(ovenInput.getText().toString()));
				} catch (NumberFormatException e) {
					recipe.setTempOven(0);
				}
				try {
					String[] split = cookingView.getText().toString().split(":");
					int hourValue = Integer.parseInt(split[0]);
					int minValue = Integer.parseInt(split[1]);
					recipe.setTimeCooking(hourValue*60 + minValue);
					// A successfully parsed cooking time is also copied into the recipe's cooking
					// timer.
					recipe.setCookingTimer(recipe.getTimeCooking());
				} catch (NumberFormatException e) {
					recipe.setTimeCooking(0);
				}
				saveRecipe();
				sectionAdapter.notifyDataSetChanged();
			}
		});
		alert.show();
	}

	private void showVideoUrlDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		final EditText input = new EditText(getActivity());
		input.setWidth(getActivity().getWindow().getDecorView().getMeasuredWidth());
		if (recipe.getVideoUrl()!=null && !recipe.getVideoUrl().equals("null")) {
			input.setText(recipe.getVideoUrl());
		}

		alert.setTitle(R.string.recipe_edit_videourl);
		alert.setView(input);

		alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				recipe.setVideoUrl(value);
				saveRecipe();
				sectionAdapter.notifyDataSetChanged();
			}
		});

		alert.setNegativeButton(R.string.dialog_cancel, null);
		alert.create().show();
	}


	/**
	 * Parses yield input of the form amount [unit] and stores both parts, then saves, refreshes
	 * the subtitle and reloads the recipe. "2,5 pounds" becomes 2.5 with unit "pounds"; "4"
	 * becomes 4 with the unit cleared to "". Text that is not a number, including empty input,
	 * only shows a toast and leaves the recipe unchanged.
	 */
	private void showYieldDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle(R.string.recipe_setyield);
		alert.setMessage("For servings, just enter a number (4), for yield, enter amount and unit (2.5 pounds)");
		final EditText input = new EditText(getActivity());
		alert.setView(input);
		alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString().trim();
				String yieldS = "";
				String unit = "";
				// "amount unit": the text after the first space is the unit
				if (value.indexOf(" ") > -1) {
					yieldS = value.substring(0, value.indexOf(" "));
					unit = value.substring(value.indexOf(" ") + 1);
				} else {
					yieldS = value;
				}

				try {
					// Replacing a comma with a dot lets decimals typed with a comma parse, e.g.
					// "2,5" becomes 2.5.
					double yield = Double.parseDouble(yieldS.replace(",", "."));
					recipe.setYield(yield);
					recipe.setYieldUnit(unit);
					saveRecipe();
					updateSubtitle();
					refreshRecipe();
				} catch (NumberFormatException e) {
					showToast(getActivity().getBaseContext(), "Could not parse number: " + value, Toast.LENGTH_LONG);
				}
			}
		});
		alert.show();
	}
	/**
	 * Produces a string where the serialized ingredients are separated by newline chars.
	 */
	private String joinIngredients(List<Quantity> ingredients) {
		// An empty list gives an empty string; newlines go only between entries, never after the
		// last one.
		StringBuilder sb = new StringBuilder();
		for (Quantity line : ingredients) {
			if (sb.length() > 0) sb.append("\n");
			sb.append(line.serialize());
		}
		return sb.toString();
	}

	/**
	 * Produces a string where the list elements are separated by newline chars.
	 * Turns this:
	 *  A  "foo"
	 *  B  "bar"
	 *  Into this string:
	 *     "foo\nbar"
	 */
	private String joinLines(List<String> essence) {
		return joinWithSeparator(essence, "\n");
	}

	/**
	 * Joins entries with the separator, e.g. ["a","b"] with "," gives "a,b". The separator is
	 * added only once the builder already holds text, so an empty first entry adds no separator:
	 * ["", "b"] gives "b".
	 */
	private String joinWithSeparator(List<String> essence,String sep) {
		StringBuilder sb = new StringBuilder();
		for (String line : essence) {
			if (sb.length() > 0) sb.append(sep);
			sb.append(line);
		}
		return sb.toString();		
	}

	/**
	 * A new task is created on each call because an AsyncTask instance can be executed only once.
	 */
	private void publishRecipe(){

		new PublishRecipeTask().execute();
	}


	/**
	 * Lets the user untick ingredients before subtracting the made recipe's amounts from the
	 * pantry. Only ingredients whose scaled text is non-blank are listed, and all start ticked.
	 * shown keeps the matching Quantity for each listed line so the ticks can be mapped back. For
	 * example scaleTo 6 and yield 4 give scaleFactor 1.5.
	 */
	private void showMarkMadeDialog() {
		// Both values must be positive and different before the factor is replaced. Otherwise
		// scaleFactor stays 1.
		scaleFactor = 1;
		if(scaleTo>0 && recipe.getYield()>0)
			if(scaleTo!=recipe.getYield())
				scaleFactor = scaleTo / recipe.getYield(); 
		final ArrayList<String> list = new ArrayList<String>();
		final ArrayList<Quantity> shown = new ArrayList<Quantity>();

		Log.e("Morgan", "Length "+ingredients.size());
		for(int i = 0 ; i < ingredients.size() ; i++){
			String formattedString = ingredients.get(i).formatFor(scaleFactor);
			if(formattedString!=null && !formattedString.trim().equals("")) {
				list.add(formattedString);
				shown.add(ingredients.get(i));
			}
		}
		final String[] items=list.toArray(new String[list.size()]);

		int i = list.size();
		// checked has one entry per listed line, and the multi-choice listener updates it in place
		// as ticks change.
		final boolean[] checked= new boolean[i];
		for( i = 0 ; i < checked.length ; i++){
			checked[i]=true;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});

		// Not cancelable, so the dialog closes only through its OK or Cancel button.
		builder.setCancelable(false);

		TextView titleView = new TextView(getActivity());
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.text_size_small_dp));
		int padding = getActivity().getResources().getDimensionPixelSize(R.dimen.space_medium);
		titleView.setPadding(padding, padding, padding, 0);
		titleView.setText(R.string.text_mark_made_modify);
		builder.setCustomTitle(titleView);

		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// checked is read by index into the shown ingredients. The length guard keeps indexes past the end
				// of the filtered list from throwing and treats those ingredients as unticked.
				for (int i = 0; i < shown.size(); i++){
					Quantity q = shown.get(i);
					boolean show = false;
					if (checked.length > i) {
						show = checked[i];
					}
					if(show){
						// The grocery item only carries the scaled amount text and unit into
						// addIngredientToPantry; it is not stored itself.
						GroceryItem gi = new GroceryItem();
						gi.setAmount(q.formatScaled(scaleFactor)+" "+q.getUnit());
						gi.setItemName(q.getName());
						boolean found = false;

						// Only ingredients that already exist as a pantry item with the same
						// trimmed name are reduced; the rest are skipped silently, and the toast
						// is shown either way.
						ShoppingListItem pi = DataStore.getPantryItemByName(q.getName().trim());
						if (pi != null) {
							found = true;
						}
						if (found) {
							RecipeDetailFragment2.this.addIngredientToPantry(pi, gi);
							DataStore.savePantryItem(pi);
						}

					}
				}
				showToast(getActivity(), R.string.text_inventory_modified, Toast.LENGTH_LONG);
			}});
		builder.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}});
		builder.create().show();
	}

	/**
	 * Creates a new instance of this, initialized to
	 * show the recipe at 'index'.
	 */
	public static RecipeDetailFragment2 newInstance(int index, long recipeId, double scaleTo) {
		// onCreateView reads these arguments back: a recipeid of 0 loads no recipe, and a scaleto
		// of 0 means the recipe is shown unscaled.
		RecipeDetailFragment2 f = new RecipeDetailFragment2();
		// Supply index input as an argument.
		Bundle args = new Bundle();
		args.putInt("index", index);
		args.putLong("recipeid", recipeId);
		args.putDouble("scaleto", scaleTo);
		f.setArguments(args);

		return f;
	}

	/**
	 * Posts a pin to the given board. It needs the pin app, a source that is not blank or the text
	 * "null", and non-null instructions. The note holds the title, the yield line when the yield
	 * is positive and differs from scaleTo, prep and cooking minutes, oven temperature and the
	 * source. The image falls back to the logo URL resource when the recipe's image URL is not a
	 * web URL, and the link falls back to the site URL resource.
	 */
	private void pinRecipe(String boardUid){
		trackOptionClick("Pin recipe");
		if (!isPackageInstalled("com.obtatia")) {
			showInstallPinterestDialog();
		} else {
			// test to see if we have any source url
			if (recipe.getSource() != null && !recipe.getSource().trim().equals("") && !recipe.getSource().trim().equalsIgnoreCase("null")) {
				

				StringBuffer sb = new StringBuffer();
				if(recipe.getInstructions()==null){
					// Missing instructions stop the pin with a toast before any text is built or
					// any request is sent.
					showToast(getActivity(),getResources().getString(R.string.pinInstructionMissing), Toast.LENGTH_LONG);
					return;
				}
				sb.append(recipe.getTitle());
				if(recipe.getYield()>0 && scaleTo !=recipe.getYield()){
					sb.append("\n");
					sb.append(formatYield());
					if(scaleTo>0){
						recipe.getYield();
					}
				}
				sb.append("\n\n");
				if(recipe.getTimePrepare()>0){
					sb.append("Prep time: "+recipe.getTimePrepare()+" mins");
					sb.append("\n\r");
				}
				if(recipe.getTimeCooking()>0){

					sb.append("Cooking time: "+recipe.getTimeCooking()+" mins");
					sb.append("\n\r");
				}
				if(recipe.getTempOven()>0){
					sb.append("Oven Temp: "+recipe.getTempOven());
					sb.append("\n\r");
				}
				sb.append("\n\r");
				sb.append("Visit: "+recipe.getSource());
				sb.append("\n\r");
				sb.append("Shared By: FoodPlanner(http://www.cookbook.example)");
				

				if(recipe!=null){
					// Removes every " null" substring, which is what concatenating a null field
					// produces, e.g. a null oven unit or title part.
					String note = sb.toString().replaceAll(" null", "");
					String imgUrl = (recipe.getImageUrl() != null && Patterns.WEB_URL.matcher(recipe.getImageUrl()).matches()) ? 
							recipe.getImageUrl() : getResources().getString(R.string.logoUrl);
					String recipeUrl =  (recipe.getSource() != null && Patterns.WEB_URL.matcher(recipe.getSource()).matches()) ? 
							recipe.getSource() : getResources().getString(R.string.weburl);
					PDKCallback callbackImpl = new PDKCallback() {
			            @Override
			            public void onSuccess(PDKResponse response) {
			            	String myIdtoShow = response.getData().toString();
			            	showToast(getActivity(), getResources().getString(R.string.pinSuccess), Toast.LENGTH_LONG);
			            }
			            @Override
			            public void onFailure(PDKException exception) {
			            	Log.e(getClass().getName(), exception.getDetailMessage());
			            	showToast(getActivity(), exception.getDetailMessage(), Toast.LENGTH_LONG);
				        }
			        };
			        
			        PDKClient.getInstance().createPin(note, boardUid, imgUrl, recipeUrl, callbackImpl);
				}else{
					showToast(getActivity(), getResources().getString(R.string.pinRecipeError), Toast.LENGTH_LONG);
				}
			}else {
				showMessageDialog(getResources().getString(R.string.txt_info), getResources().getString(R.string.msg_nosourcetoshare));
			}
		}
	}

	/**
	 * Builds a link share for Facebook: the title, the yield line, times, temperature, the
	 * ingredients scaled by scaleTo / yield (e.g. yield 4 and scaleTo 2 give 0.5), and the
	 * instructions. A source that is not a web URL shows the not-public dialog instead. When the
	 * share dialog cannot show link content, the prepared bundle is passed to onShareFallback.
	 */
	@SuppressWarnings("deprecation")
	private void shareLinkToFacebook(){
		StringBuffer sb = new StringBuffer();
		sb.append(recipe.getTitle());
		double scaleFac=1;
		if(recipe.getYield()>0 && scaleTo !=recipe.getYield()){
			sb.append("\n");
			sb.append(formatYield());
			if(scaleTo>0){
				scaleFac=scaleTo/recipe.getYield();
			}
		}
		sb.append("\n\n");
		if(recipe.getTimePrepare()>0){
			sb.append("Prep time: "+recipe.getTimePrepare()+" mins");
			sb.append("\n");
		}
		if(recipe.getTimeCooking()>0){

			sb.append("Cooking time: "+recipe.getTimeCooking()+" mins");
			sb.append("\n");
		}
		if(recipe.getTempOven()>0){
			sb.append("Oven Temp: "+recipe.getTempOven());
			sb.append("\n");
		}
		sb.append("\n");
		sb.append(getResources().getString(R.string.recipe_ingredients));
		sb.append(":\n");
		for(Quantity q:ingredients){
			sb.append(q.formatFor(scaleFac));
			sb.append("\n");
		}
		sb.append("\n");
		sb.append(getResources().getString(R.string.recipe_instructions));
		sb.append(":\n");
		sb.append(recipe.getInstructions()+"\n\n");

		final Bundle nparams = new Bundle();

		boolean isValidUrl=false;
		// The web-URL check decides between publishing first and sharing; the bundle is filled
		// only for a valid URL.
		if(recipe.getSource()==null || !android.util.Patterns.WEB_URL.matcher(recipe.getSource()).matches())
		{
			showNotPublicDialog();
		}else{ isValidUrl= true;
		nparams.putString("name", "Recipe "+recipe.getTitle());
		nparams.putString("message", sb.toString());
		nparams.putString("link", recipe.getSource());
		}
		if(isValidUrl)
		{
			FacebookCallback <Sharer.Result> cb = new FacebookCallback<Sharer.Result>() {
				@Override
				public void onCancel() {
					showToast(getActivity(), R.string.cancelled, Toast.LENGTH_LONG);
				}

				@Override
				public void onError(FacebookException e) {
					Log.e("Morgan", "onError: ", e);
					showToast(getActivity(), e.toString(), Toast.LENGTH_LONG);
				}

				@Override
				public void onSuccess(com.facebook.share.Sharer.Result result) {
				}
			};
			ShareDialog shareDialog = new ShareDialog(this);
			// A new callback manager is created for each share and the result callback is
			// registered on it before the dialog is shown.
			facebookCallbackManager = CallbackManager.Factory.create();
			shareDialog.registerCallback(facebookCallbackManager, cb);

			if (ShareDialog.canShow(ShareLinkContent.class)) {
				String title = "Recipe "+recipe.getTitle();
				String message = sb.toString(); 
				ShareLinkContent linkContent = new ShareLinkContent.Builder()
				.setContentTitle(title)      
				.setContentDescription(message)     
				.setContentUrl(Uri.parse(recipe.getSource()))    
				.build();
				shareDialog.show(linkContent);
			} else { 
				onShareFallback(nparams);		
			}
		}
	}

	private void onShareFallback(Bundle params)
	{
	}

	/**
	 * Removes zero-length entries in place through the iterator, which avoids
	 * ConcurrentModificationException; strings holding only spaces are kept.
	 */
	public static void removeEmptyStrings(ArrayList<String> strings) {
		for (Iterator<String> it = strings.iterator(); it.hasNext();) {
			String item = it.next();
			if (item.length() == 0) {
				it.remove();
			}
		}
	}

	/**
	 * Replaces the title with the typed text and saves; OK stores empty text as well.
	 */
	private void showRenameDialog() {
		// Show input dialog for renaming recipe
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		final EditText input = new EditText(getActivity());
		input.setWidth(getActivity().getWindow().getDecorView().getMeasuredWidth());
		input.setText(recipe.getTitle());
		alert.setTitle(R.string.recipe_rename_title);
		alert.setView(input);

		alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				recipe.setTitle(value);
				saveRecipe();
			}
		});

		alert.setNegativeButton(R.string.dialog_cancel, null);
		alert.create().show();
	}




	/**
	 * Writes the in-memory ingredients, instructions and tags back into the recipe before storing
	 * it, so those lists must be up to date when this runs. Any exception is logged and swallowed,
	 * so callers carry on as if the save had succeeded.
	 */
	private void saveRecipe() {
		Log.e("Morgansss","Started recipe save");
		try {
			recipe.setIngredients(joinIngredients(ingredients));
			recipe.setInstructions(joinLines(instructions));
			recipe.setTags(joinWithSeparator(tags,","));
			DataStore.saveRecipe(recipe);
			Log.e("Morgansss","Ended recipe save");
		} catch (Exception e) {
			Log.e("Morgansss","Exc recipe save");
			Log.e("Morgan", "Exception in saving ", e);
		}	
	}



	/**
	 * One row holding a TagView with a deletable chip per tag plus a trailing chip that opens the
	 * add-tag dialog.
	 */
	public class TagsAdapter extends BaseAdapter {


		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public String getItem(int arg0) {
			return (String) recipe.getTagList().get(arg0);
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.recipe_tags, null);

			TagView tagGroup = (TagView) view.findViewById(R.id.tag_group);

			tagGroup.setOnTagDeleteListener(new TagView.OnTagDeleteListener() {

				@Override
				public void onTagDeleted(final TagView s,final Tag tag, final int position) {
					// Deletion asks for confirmation; Yes removes the chip from the view, then
					// removes the tag from tags and saves if the list holds that exact text, while
					// No leaves both unchanged.
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage("\""+tag.text+"\" will be delete. Are you sure?");
					builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							s.remove(position);
							showToast(getActivity(), "\""+tag.text+"\" deleted", Toast.LENGTH_LONG);
							
							if(tags!=null && tags.contains(tag.text)){
								tags.remove(tag.text);
								saveRecipe();
							}
							dialog.dismiss();
						}
					});
					builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.show();
				}
			});

			ArrayList<Tag> tag = new ArrayList<Tag>();
			// Chips are built from the fragment's tags list, so they show unsaved additions as
			// well as stored ones.
			Iterator<String> currentTagsIterator = tags.iterator();

			String tagName;
			while(currentTagsIterator.hasNext()) {
				tagName = currentTagsIterator.next();
				Tag delTag = new Tag(tagName);
				delTag.tagTextSize = 20F;
				delTag.isDeletable = true;
				// The color resource is read as its string form and parsed by Color.parseColor.
				delTag.layoutColor = Color.parseColor(getActivity().getResources().getString(R.color.redd_color));
				delTag.tagTextColor = Color.WHITE;
				tag.add(delTag);
			}

			// trailing non-deletable tag that opens the add-tag dialog
			String addTextPlaceHolder = getActivity().getResources().getString(R.string.add_tag);
			Tag addTag = new Tag(addTextPlaceHolder);
			addTag.tagTextSize = 20F;
			addTag.isDeletable = false;
			addTag.layoutColor = Color.parseColor(getActivity().getResources().getString(R.color.redd_color));
			addTag.tagTextColor = Color.WHITE;
			tag.add(addTag);
			
			tagGroup.addTags(tag);

			tagGroup.setOnTagClickListener(new TagView.OnTagClickListener() {

				@Override
				public void onTagClick(Tag tag, int position) {
					String text = getActivity().getResources().getString(R.string.add_tag);
					// The add chip is recognised by its text, compared case-insensitively with the
					// add_tag string.
					if(tag.text!=null && tag.text.equalsIgnoreCase(text)){
						showTagDialog(null);
					}

				}
			});
			return view;
		}

	}

	/**
	 * One row showing the source text: a source starting with "http" is shown in blue and opens
	 * through a view intent, while any other source opens the edit dialog on click.
	 */
	public class SourceAdapter extends BaseAdapter {


		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public String getItem(int arg0) {
			return recipe.getSource();
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			TextView view = new TextView(getActivity().getBaseContext());
			int i = Utils.dipToPx(getActivity(),16);
			view.setPadding(i, 0, i, 0);

			view.setText(recipe.getSource());
			view.setTextSize(16);
			view.setTextColor(getThemeColor());
			if (recipe.getSource()!=null && recipe.getSource().startsWith("http")) {
				view.setTextColor(Color.BLUE);
				view.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(recipe.getSource()));
						startActivity(intent);

					}

				});

			} else {				
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showSourceDialog();
					}
				});
			}

			// A null or empty source collapses the row to zero height instead of removing it, so
			// the section keeps its single row.
			if(recipe.getSource() ==null || "".equalsIgnoreCase(recipe.getSource())){
				view.setMaxHeight(0);
			}
			view.setBackgroundColor(getActivity().getResources().getColor(R.color.white_color));
			return view;
		}

	}
	
	/**
	 * One row for the video URL: a non-empty URL is blue and opens through a view intent, doing
	 * nothing if no app can handle it; an empty one collapses the row and its click opens the edit
	 * dialog.
	 */
	public class VideoUrlAdapter extends BaseAdapter {


		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public String getItem(int arg0) {
			return recipe.getVideoUrl();
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			TextView view = new TextView(getActivity().getBaseContext());
			int i = Utils.dipToPx(getActivity(),16);
			view.setPadding(i, 0, i, 0);
			view.setText(recipe.getVideoUrl());
			view.setTextSize(16);
			view.setTextColor(getThemeColor());
			if (recipe.getVideoUrl()!=null && !"".equalsIgnoreCase(recipe.getVideoUrl())) {

				view.setTextColor(Color.BLUE);
				view.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v){
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(recipe.getVideoUrl()));
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
							return;
						}

					}

				});

			} else {
				view.setMaxHeight(0);
				view.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showVideoUrlDialog();
					}
				});
			}

			view.setBackgroundColor(getActivity().getResources().getColor(R.color.white_color));
			return view;
		}

	}
	

	/**
	 * One row with the yield text on the left and a Rescale action on the right; tapping the text
	 * opens the yield dialog.
	 */
	public class YieldAdapter extends BaseAdapter {


		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public String getItem(int arg0) {
			if(recipe.getYield()==0 || recipe.getYield()== Double.NaN){
				return "";
			}else{
				return formatYield();
			}
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			RelativeLayout view = new RelativeLayout(getActivity());
			int i = Utils.dipToPx(getActivity(),16);
			view.setPadding(i, 0, i, 0);
			TextView view2 = new TextView(getActivity());

			// Does this recipe have a yield?
			if (recipe.getYield()==0 || recipe.getYield()== Double.NaN) {
				// No yield: the text view is collapsed to zero height but stays clickable.
				view2.setMaxHeight(0);
			} else {
				view2.setText(formatYield());
			}

			view2.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showYieldDialog();
				}
			});

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			view.addView(view2, params);

			//Add scale button
			TextView button = new TextView(getActivity());
			button.setText("Rescale");
			button.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
			button.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Does this recipe have a yield?
					if (recipe.getYield()!=0 && recipe.getYield() != Double.NaN) {
						// only parsed ingredients can be scaled
						for (Quantity q : ingredients) {
							// Rescaling is refused with a toast as soon as one ingredient was not
							// parsed into an amount, since only parsed amounts can be multiplied.
							if (!q.isParsed()) {
								showToast(getActivity().getBaseContext(), R.string.recipe_notscaled, Toast.LENGTH_LONG);
								return;
							}
						}

						AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
						alert.setTitle(R.string.recipe_scale);
						alert.setMessage("Enter target amount (servings, yield)");

						// Set an EditText view to get user input 
						final EditText input = new EditText(getActivity());
						alert.setView(input);

						alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								String value = input.getText().toString().trim();
								try {
									// Empty input sets scaleTo to 0, which every scale-factor
									// check treats as unscaled; "2,5" becomes 2.5.
									if (value.length() == 0) {
										scaleTo = 0;
									} else {
										value = value.replace(",", ".");
										scaleTo = Double.parseDouble(value);
									}
									// The target is stored as the recipe's amount and saved, so it
									// is kept in the stored recipe.
									recipe.setAmount(scaleTo);
									try
									{
										((RecipeActivity2)getActivity()).setScaleFactor(scaleTo);
									}catch (Exception e)
									{}

									DataStore.saveRecipe(recipe);
									updateSubtitle();
									refreshRecipe();
								} catch (NumberFormatException e) {
									showToast(getActivity().getBaseContext(), "Could not parse number: " + value, Toast.LENGTH_LONG);
								}
							}
						});
						alert.show();
					} else {
						showToast(getActivity().getBaseContext(), R.string.recipe_notscaled, Toast.LENGTH_LONG);
					}
				}
			});

			params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			params.addRule(RelativeLayout.CENTER_VERTICAL);
			view.addView(button, params);

			view.setBackgroundColor(getActivity().getResources().getColor(R.color.white_color));
			return view;
		}

	}

	/**
	 * One row with the notes text; empty or null notes collapse it to zero height, and a click
	 * opens the notes dialog.
	 */
	public class NotesAdapter extends BaseAdapter {


		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public String getItem(int arg0) {
			return recipe.getNotes();
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			TextView view = new TextView(getActivity().getBaseContext());
			view.setBackgroundColor(getResources().getColor(R.color.bg_light_grey));
			int i = Utils.dipToPx(getActivity(),16);
			view.setPadding(i, 0, i, 0);
			String text = getItem(arg0);		
			view.setTextSize(16);
			view.setText(text);
			view.setTextColor(getThemeColor());
			if (text == null || "".equalsIgnoreCase(text)) {
				view.setMaxHeight(0);
			}
			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showNotesDialog();
				}
			});

			view.setBackgroundColor(getActivity().getResources().getColor(R.color.white_color));
			return view;
		}

	}

	/**
	 * Reports zero rows when the recipe has no nutrition text, so its section shows nothing.
	 */
	public class NutritionAdapter extends BaseAdapter {


		@Override
		public int getCount() {
			int count =0;
			if(recipe.hasNutrition()){
				count=1;
			}
			return count;
		}

		@Override
		public String getItem(int arg0) {
			return recipe.getNutrition();
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			TextView view = new TextView(getActivity().getBaseContext());
			view.setText(recipe.getNutrition());

			return view;
		}

	}

	/**
	 * Two rows: index 0 gives preparation minutes, index 1 cooking minutes, any other index an
	 * empty string; a click opens the times dialog.
	 */
	public class TimesAdapter extends BaseAdapter {


		@Override
		public int getCount() {
			return 2;
		}

		@Override
		public String getItem(int arg0) {
			String time = "";
			if(arg0==0){
				time="Prep time: "+recipe.getTimePrepare()+" mins";
			}
			else if(arg0==1){
				time="Cooking time: "+recipe.getTimeCooking()+" mins";
			}
			return time;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.timesandtemps, null);
			TextView timesTemps = (TextView) view.findViewById(R.id.timesandtemps);

			timesTemps.setText(getItem(arg0));

			view.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showTimesDialog();
				}
			});

			return view;
		}

	}


	/**
	 * One row with the publish and mark-made buttons plus a status label.
	 */
	public class PublishAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public String getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.publish_view,null);

			ImageView btnPublishToFP = (ImageView) view.findViewById(R.id.btn_publishToFP);
			TextView tv_alreadyPublished = (TextView) view.findViewById(R.id.tv_alreadyPublished);
			ImageView btnMarkMade = (ImageView) view.findViewById(R.id.iv_markMade);

			// A nonzero shared id shows the label; when the source lies outside the site's recipe
			// path prefix, the label text becomes the pending-published text.
			if(recipe.getSharedId()!=0){
				if(recipe.getSource()!=null && recipe.getSource().startsWith("http://www.cookbook.example/site/recipe/")){
					tv_alreadyPublished.setVisibility(View.VISIBLE);
				}else{
					tv_alreadyPublished.setVisibility(View.VISIBLE);
					tv_alreadyPublished.setText(R.string.txt_pendingPublished);
				}
			}
			btnPublishToFP.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					checkAndPublish();
				}
			});

			btnMarkMade.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showMarkMadeDialog();
				}
			});
			// Protection level 2 hides the publish button; ShareAdapter uses the same level to
			// drop its row.
			if(recipe.getProtection()==2){
				btnPublishToFP.setVisibility(View.GONE);
			}
			return view;
		}
	}

	/**
	 * Zero rows at protection level 2 hides the share buttons; otherwise one row wires them to the
	 * Facebook, pin and email share methods.
	 */
	public class ShareAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			if(recipe.getProtection()==2){
				return 0;
			}else {
				return 1;
			}
		}

		@Override
		public String getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {
			View view = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.share_view,null);

			ImageButton fbshare = (ImageButton) view.findViewById(R.id.fbshare);
			ImageButton emailShare  = (ImageButton) view.findViewById(R.id.emailshare);
			ImageButton pinterestShare = (ImageButton) view.findViewById(R.id.pinterest);

			fbshare.setOnClickListener(new View.OnClickListener() {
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

			emailShare.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					shareViaEmail();
				}
			});


			return view;
		}
	}


	/**
	 * Rows are the ingredient lines, scaled for display, with a tick drawn for rows found in
	 * checkedItems.
	 */
	public class IngredientsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Return at least 1 if there are no ingredients but there is a source
			if (ingredients.size() > 0) {
				return ingredients.size();
			} else if (recipe.getSource() != null && recipe.getSource().startsWith("http://")) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		public Quantity getItem(int arg0) {
			if (ingredients.size()==0 && arg0 == 0) {
				// The placeholder row is a fresh Quantity whose text names the source's host, so
				// it is not an element of ingredients.
				return new Quantity("View ingredients at " + FoodPlannerUtils.extractHost(recipe.getSource()));
			} else {
				return ingredients.get(arg0);
			}
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int arg0, View view, ViewGroup arg2) {

			LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View vieww = inflater.inflate(R.layout.ingredient, null);

			double scaleFac = 1;
			// Same factor rule as elsewhere, e.g. scaleTo 2 and yield 4 display every amount at
			// 0.5 times.
			if(scaleTo>0 && recipe.getYield()>0 && scaleTo !=recipe.getYield()){
				scaleFac=scaleTo/recipe.getYield();
			}

			String text = getItem(arg0).formatFor(scaleFac);


			TextView ingredientName = (TextView) vieww.findViewById(R.id.ingredient);
			ingredientName.setText(text);
			// checkedItems holds combined-list positions, so the offset is added first; with
			// offset 1, ingredient 0 is looked up as position 1.
			if (checkedItems.contains(checkedIngredientCount + arg0)) {
				((ImageView) vieww.findViewById(R.id.check)).setImageResource(R.drawable.ic_menu_tick);
				((ImageView) vieww.findViewById(R.id.check)).setVisibility(View.VISIBLE);
			} else {
				((ImageView) vieww.findViewById(R.id.check)).setVisibility(View.GONE);
			}
			return vieww;
		}

	}

	/**
	 * Item 0 adds an ingredient and 1 an instruction, both by passing position -1 to mean a new
	 * entry; item 2 opens the notes editor.
	 */
	public void showAddDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(new String[] { getResources().getString(R.string.txt_add_ingredient), getResources().getString(R.string.txt_add_instruction),getResources().getString(R.string.recipe_edit_notes) }, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					showIngredientDialog(null,-1);
					break;
				case 1:
					showInstructionDialog(null,-1);
					break;
				case 2:
					showNotesDialog();
					break;
				}
			}
		});

		builder.show();
	}

	/**
	 * Reloads the recipe from DataStore, replacing the in-memory lists, so edits not yet passed to
	 * saveRecipe are lost, then redraws the list.
	 */
	public void refreshRecipe() {
		refreshContent();
		if (recipe != null) reloadRecipe(true);
		if (this.sectionAdapter != null) {
			this.sectionAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Presents an intuitive way for the user to add an ingredient to the list.
	 */
	public void showIngredientDialog(View bview, final int position) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 

		builder.setTitle(R.string.recipe_addingredient_title);

		LayoutInflater inflater = (LayoutInflater) getActivity().getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		final View layout = inflater.inflate(R.layout.dialog_addingredient, null); 

		final AutoCompleteTextView amount = (AutoCompleteTextView) layout.findViewById(R.id.amount);
		final AutoCompleteTextView unit = (AutoCompleteTextView) layout.findViewById(R.id.unit);
		final AutoCompleteTextView name = (AutoCompleteTextView) layout.findViewById(R.id.name);
		final EditText preparation = (EditText) layout.findViewById(R.id.preparation);

		IngredientAutoCompleteAdapter adapter = new IngredientAutoCompleteAdapter(getActivity(), queryIngredientsCursor(), 0);
		amount.setAdapter(adapter);

		adapter = new IngredientAutoCompleteAdapter(getActivity(), queryIngredientsCursor(), 1);
		unit.setAdapter(adapter);

		adapter = new IngredientAutoCompleteAdapter(getActivity(), queryIngredientsCursor(), 2);
		name.setAdapter(adapter);


		if (position >= 0) {
			// Editing - set present value
			Quantity q = ingredients.get(position);
			amount.setText(q.describeAmount());
			unit.setText(q.getUnit());
			name.setText(q.getName());
			preparation.setText(q.getNote());


		}

		InputFilter[] FilterArray = new InputFilter[1];

		FilterArray[0] = new InputFilter.LengthFilter(7);
		amount.setFilters(FilterArray);

		FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(6);
		unit.setFilters(FilterArray);

		FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(60);
		name.setFilters(FilterArray);

		FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(60);
		preparation.setFilters(FilterArray);
		builder.setView(layout);

		builder.setPositiveButton(R.string.dialog_add_finish, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		builder.setNegativeButton(R.string.dialog_next, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		// Closing the dialog releases all three autocomplete cursors, whichever button closed it.
		final AlertDialog alert = builder.create();
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				((CursorAdapter) amount.getAdapter()).changeCursor(null);
				((CursorAdapter) unit.getAdapter()).changeCursor(null);
				((CursorAdapter) name.getAdapter()).changeCursor(null);
			}
		});
		alert.show();

		// buttons are rebound after show() so the dialog stays open on "next"
		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View newView) {
				Editable a = amount.getText();
				Editable u = unit.getText();
				Editable n = name.getText();
				Editable p = preparation.getText();

				Quantity q = new Quantity();
				// The amount text is parsed into the Quantity, while unit, name and note are
				// copied as typed.
				q.parse(a.toString());
				q.setUnit(u.toString());
				q.setName(n.toString());
				q.setNote(p.toString());

				if (position >= 0) {
					ingredients.set(position, q);
				} else {
					ingredients.add(q);
				}

				// The ingredient name is registered in the store, creating an entry when none
				// exists.
				DataStore.getOrCreateIngredient(n.toString());

				sectionAdapter.notifyDataSetChanged();
				saveRecipe();
				alert.dismiss();
			}
		});


		alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View newView) {

				Editable a = amount.getText();
				Editable u = unit.getText();
				Editable n = name.getText();
				Editable p = preparation.getText();


				Quantity q = new Quantity();
				q.parse(a.toString());
				q.setUnit(u.toString());
				q.setName(n.toString());
				q.setNote(p.toString());
				if (position >= 0) {
					ingredients.set(position, q);
				} else {
					ingredients.add(q);
				}


				DataStore.getOrCreateIngredient(n.toString());

				// Next does not call saveRecipe; the line stays only in memory until a later save,
				// and in edit mode each press replaces the same position again.
				sectionAdapter.notifyDataSetChanged();

				amount.setText("");
				unit.setText("");
				name.setText("");
				preparation.setText("");
				amount.requestFocus();

			}
		});
	}

	/**
	 * Presents an intuitive way for the user to add an instruction to the list.
	 */
	public void showInstructionDialog(View bview, final int position) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 
		final EditText input = new EditText(getActivity());
		if (position >= 0) {
			input.setText(instructions.get(position));
		}
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		input.setWidth(getActivity().getWindow().getDecorView().getMeasuredWidth());
		builder.setTitle(R.string.recipe_addinstruction_header);
		builder.setMessage(R.string.recipe_addinstruction_message);
		builder.setView(input);

		builder.setPositiveButton(R.string.dialog_add_finish, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		builder.setNegativeButton(R.string.dialog_next, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		final android.app.AlertDialog alert = builder.create();
		alert.show();

		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View newView) {
				String t = input.getText().toString();

				if (position >= 0) {
					instructions.set(position, t);
				} else {
					instructions.add(t);
				}

				sectionAdapter.notifyDataSetChanged();
				saveRecipe();
				alert.dismiss();
			}
		});


		alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View newView) {

				String t = input.getText().toString();

				if (position >= 0) {
					instructions.set(position, t);
				} else {
					instructions.add(t);
				}

				sectionAdapter.notifyDataSetChanged();

				// Only the field is cleared; in edit mode a second Next overwrites the same line.
				input.setText("");
			}
		});
	}


	/**
	 * Auto-complete adapter over recipe ingredient lines ("amount##unit##..."):
	 * mode 0 completes the amount, mode 1 the unit, mode 2 the item name.
	 */
	public class IngredientAutoCompleteAdapter extends CursorAdapter implements Filterable {

		/**
		 * Reused by newView to inflate each suggestion row.
		 */
		private LayoutInflater inflater;
		private TextView textView;

		/**
		 * 0, 1 or 2, fixed at construction; it picks which part of a cursor row is shown and
		 * inserted.
		 */
		private int mode;

		public IngredientAutoCompleteAdapter(Context context, Cursor c, int mode) {
			super(context, c);
			ContentResolver content = context.getContentResolver();
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.mode = mode;
		}

		@Override
		public String convertToString(Cursor cursor) {
			if (mode == 0) {
				return cursor.getString(1).split("##")[0];
			} else if (mode == 1) {
				return cursor.getString(1).split("##")[1];
			} else if (mode == 2) {
				return cursor.getString(1);
			} else {
				return "";
			}
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if (mode == 0) {
				LinearLayout textViewPhoto = ((LinearLayout)view);
				((TextView) textViewPhoto.getChildAt(0)).setText(cursor.getString(1).split("##")[0]);
			} else if (mode == 1) {
				LinearLayout textViewPhoto = ((LinearLayout)view);
				((TextView) textViewPhoto.getChildAt(0)).setText(cursor.getString(1).split("##")[1]);
			} else if (mode == 2) {
				LinearLayout textViewPhoto = ((LinearLayout)view);
				((TextView) textViewPhoto.getChildAt(0)).setText(cursor.getString(1));
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// inflate the layout
			LinearLayout view = (LinearLayout) inflater.inflate(R.layout.auto_complete, null);
			textView = (TextView) view.findViewById(R.id.txtName);

			if (mode == 0) {
				textView.setText(cursor.getString(1).split("##")[0]);
			} else if (mode == 1) {
				textView.setText(cursor.getString(1).split("##")[1]);
			} else if (mode == 2) {
				textView.setText(cursor.getString(1));
			}


			return view;
		}

		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {

			if (getFilterQueryProvider() != null) {
				return getFilterQueryProvider().runQuery(constraint);
			}

			// Amount suggestions: recipes whose ingredient text contains the typed text are split
			// into lines, and each line whose first "##" field starts with the typed text is kept.
			// Only the first line for each distinct amount is kept, and the whole line is stored
			// so convertToString and bindView can split it again.
			if (mode == 0) {
				MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "ingredients"});
				Cursor c = DataStore.getDatabase().rawQuery("select id as _id,ingredients from recipe where deleted = 0 and ingredients like ?", new String[]{"%" + constraint.toString() + "%"});

				try {
					List<String> distincts = new ArrayList<String>();
					int i = 0;

					c.moveToFirst();
					while (c.isAfterLast() == false) {
						for (String y : c.getString(1).split("\r?\n")) {

							Log.e("Morgan","String "+y);
							if(y.length()>0  && y.split("##").length>0){
								String l = y.split("##")[0];

								// startsWith is case-sensitive, so it can drop lines that the SQL
								// LIKE matched without regard to case.
								if (l.startsWith(constraint.toString())) {
									if(distincts.contains(l)){
										continue;
									}
									distincts.add(l);
									cursor.addRow(new String[]{"" + i++, y});
								}
							}


						}
						c.moveToNext();
					}
				} finally {
					// The raw cursor is closed here because its rows were already copied into the
					// MatrixCursor that is returned.
					c.close();
				}
				return cursor;
			} else if (mode == 1) {
				MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "ingredients"});
				Cursor c = DataStore.getDatabase().rawQuery("select id as _id,ingredients from recipe where deleted = 0 and ingredients like ?", new String[]{"%" + constraint.toString() + "%"});

				try {
					List<String> distincts = new ArrayList<String>();
					int i = 0;

					c.moveToFirst();
					while (c.isAfterLast() == false) {
						for (String y : c.getString(1).split("\r?\n")) {

							// The unit field needs at least two "##" parts, so lines without a
							// unit are skipped.
							if(y.length()>0  && y.split("##").length>1){
								String l = y.split("##")[1];

								if (l.startsWith(constraint.toString())) {
									if(distincts.contains(l)){
										continue;
									}
									distincts.add(l);
									cursor.addRow(new String[]{"" + i++, y});
								}
							}


						}
						c.moveToNext();
					}
				} finally {
					c.close();
				}
				return cursor;
			} else if (mode == 2) {

				// Name suggestions are prefix matches from pantry item names followed by grocery
				// item names; the merged cursor keeps duplicates between the two tables.
				Cursor c1 = DataStore.getDatabase().rawQuery("select id as _id,name from pantryitem where deleted = 0 and name like ?", new String[]{constraint.toString()+"%"});
				Cursor c2 = DataStore.getDatabase().rawQuery("select id as _id,itemname from grocery where deleted = 0 and itemname like ?", new String[]{constraint.toString()+"%"});

				Cursor mc = new MergeCursor(new Cursor[] {c1,c2});
				return mc;	

			} else {
				return null;
			}
		}
	}


	/**
	 * Offers a spinner of known tags above a text field; picking an entry copies it into the
	 * field. Both buttons lowercase the text and add it to tags only when it is not already
	 * present, then save. Finish closes the dialog and Next clears the field for another tag. For
	 * example "Dinner" is stored as "dinner".
	 */
	public void showTagDialog(final View bview) {

		loadAllTags();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()); 
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		
		final Spinner spin = new Spinner(getActivity());
		List<String> x = new ArrayList<String>();
		// The empty first entry keeps the spinner from starting on a real tag; selecting it sets
		// the field to empty.
		x.add("");
		x.addAll(allTags);
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity().getBaseContext(),R.layout.simple_spinner_item,x) {
			@Override
		    public View getDropDownView(int position, View convertView,ViewGroup parent) {
		        View view = super.getDropDownView(position, convertView, parent);
		 
		        TextView tv = (TextView) view.findViewById(android.R.id.text1);
		        tv.setTextColor(getThemeColor());
		 
		        return view;
		    }
		    @Override
		    public View getView(int pos, View convertView, ViewGroup parent) {
		        View view = super.getView(pos, convertView, parent);
		 
		        TextView tv = (TextView) view.findViewById(android.R.id.text1);
		        tv.setTextColor(getThemeColor());
		 
		        return view;
		    }
		};
		spin.setAdapter(dataAdapter);

		final EditText input = new EditText(getActivity());

		input.setSingleLine();
		input.setWidth(getActivity().getWindow().getDecorView().getMeasuredWidth());

		builder.setTitle(R.string.recipe_dialog_addtag);
		builder.setMessage(R.string.recipe_dialog_addtag_message);
		builder.setView(layout);
		// only offer the spinner when there are existing tags to pick from
		if(x.size()>1)
		layout.addView(spin);
		layout.addView(input);
		
		spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent,
					View view, int position, long id) {
				input.setText((String) parent.getItemAtPosition(position));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				input.setText("");
			}});

		builder.setPositiveButton(R.string.dialog_add_finish, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		builder.setNegativeButton(R.string.dialog_next, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		final android.app.AlertDialog alert = builder.create();
		alert.show();

		alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View newView) {
				String t = input.getText().toString().toLowerCase();

				if(!tags.contains(t)){
					tags.add(t);
				}


				sectionAdapter.notifyDataSetChanged();
				saveRecipe();
				alert.dismiss();
			}
		});

		alert.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View newView) {

				String t = input.getText().toString().toLowerCase();

				if(!tags.contains(t)){
					tags.add(t);
				}

				sectionAdapter.notifyDataSetChanged();
				saveRecipe();
				input.setText("");
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The options menu is turned off only inside RecipeListActivity2 in portrait orientation
		// and on in every other case.
		super.onActivityCreated(savedInstanceState);
		// Mark that we want to handle the options menu.
		if("RecipeListActivity2".equalsIgnoreCase(getActivity().getClass().getSimpleName()) && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
			setHasOptionsMenu(false);
		}else{
			setHasOptionsMenu(true);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every result is passed to the pin client first so it can finish its OAuth login.
		PDKClient.getInstance().onOauthResponse(requestCode, resultCode, data);

		// Request code 0 is the history screen started from the options menu; the recipe is
		// fetched again and the lists rebuilt with the same splitting rules as reloadRecipe.
		if (requestCode == 0) {
			recipe = DataStore.getRecipeById(recipe.getId());
			// recreate ingredients
			ingredients = recipe.getIngredientList();

			instructions = new ArrayList<String>();  
			if (recipe.getInstructions() != null) {
				instructions.addAll(Arrays.asList(recipe.getInstructions().split("\r?\n")));
			}
			removeEmptyStrings(instructions);

			tags = new ArrayList<String>();
			if (recipe.getTags() != null) {
				tags.addAll(Arrays.asList(recipe.getTags().split(",")));
			}
			removeEmptyStrings(tags);

			sectionAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// Only ingredient rows (view type 1) get a menu, titled with the ingredient name; the
		// order values list edit first, then delete, then add to groceries.
		int groupId = contextMenuGroupId;
		contextMenuPosition = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
		if (sectionAdapter.getItemViewType(contextMenuPosition)==1) {
			menu.setHeaderTitle((((Quantity) sectionAdapter.getItem(((AdapterView.AdapterContextMenuInfo)menuInfo).position)).getName()));
			menu.add(groupId, 101, 2, R.string.recipe_context_deleteingredient);
			menu.add(groupId, 102, 0, R.string.recipe_context_editingredient);
			menu.add(groupId, 103, 3, R.string.recipe_context_addingredienttogroceries);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Log.e("MORGAN","MORGS "+item.getGroupId()+" POSITION "+contextMenuPosition);
		if (item.getGroupId() == contextMenuGroupId){
			switch(item.getItemId()) {
			// Removes the Quantity object shown at the stored position, then saves even when the
			// row was not an ingredient.
			case 101: // Remove ingredient
				if (sectionAdapter.getItemViewType(this.contextMenuPosition)==1) {
					trackContextClick("Remove ingredient");
					ingredients.remove(sectionAdapter.getItem(this.contextMenuPosition));
					sectionAdapter.notifyDataSetChanged();
				}
				saveRecipe();
				return true;
			case 103: // Add ingredient to groceries
				if (sectionAdapter.getItemViewType(this.contextMenuPosition)==1) {
					Quantity q = ((Quantity) sectionAdapter.getItem(this.contextMenuPosition));

					// Sends one grocery line, scaled by the same scaleTo / yield rule, to the
					// batch-add screen along with the recipe id.
					ArrayList<GroceriesBatchAddActivity.GroceryLine> lst = new ArrayList<GroceriesBatchAddActivity.GroceryLine>();

					double scaleFac = 1;
					if (scaleTo>0 && recipe.getYield()>0 && scaleTo != recipe.getYield()) {
						scaleFac = scaleTo/recipe.getYield(); 
					}

					GroceriesBatchAddActivity.GroceryLine gl = new GroceriesBatchAddActivity.GroceryLine();
					gl.amount = q.formatScaled(scaleFac);
					gl.unit = q.getUnit();
					gl.name = q.getName();
					gl.recipeId = recipe.getId();
					lst.add(gl);

					Intent intent = new Intent(getActivity().getBaseContext(), GroceriesBatchAddActivity.class);
					intent.putExtra("GROCERYLINES", lst);
					startActivity(intent);
				}
				return true;
			case 102: // Edit ingredient
				if (sectionAdapter.getItemViewType(this.contextMenuPosition)==1) {
					Quantity q1 = (Quantity) sectionAdapter.getItem(this.contextMenuPosition);
					// The row's Quantity is mapped back to its list index so the dialog opens in
					// edit mode for that line.
					showIngredientDialog(null,ingredients.indexOf(q1));
				}
				return true;

			default:
				break;
			}
		}

		return false;
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The sync user name is read once here and used later as the username in publish requests.
		super.onCreate(savedInstanceState);
		preferences =  PreferenceManager.getDefaultSharedPreferences(getActivity());
		this.username = preferences.getString("sync_user", null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v;
		// Without a container the fragment creates no view and skips all setup below.
		if (container == null) {
			return null; 
		} else {
			// Count how often a recipe detail has been opened (capped)
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			// Counts detail openings up to a cap: a count of 8 becomes 9, and 9 stays 9.
			final int recipeDetailCount=preferences.getInt("RECIPE_DETAIL_COUNT", 0);

			int newRecipeDetailCount = recipeDetailCount;
			if(recipeDetailCount<=8){
				newRecipeDetailCount++;
			}

			// commit writes the preferences synchronously, on the UI thread.
			preferences.edit().putInt("RECIPE_DETAIL_COUNT", newRecipeDetailCount).commit();
			v = inflater.inflate(R.layout.recipe_new, container, false);
		}

		// The pin client is configured and connected only on API 11 and above, matching the
		// version check in shareToPinterest.
		if (Build.VERSION.SDK_INT >= 11) {
			// Pinterest
			PDKClient.configureInstance(getActivity(), "YOUR_PINTEREST_APP_ID");
			pinterestPermissions.add("read_public");
			pinterestPermissions.add("write_public");
			PDKClient.getInstance().onConnect(getActivity());
		} 

		if(savedInstanceState != null){
			this.pendingReauthorization = savedInstanceState.getBoolean("pendingPublishReauthorization",  false);
		}

		// Dismiss any previous notification concerning this recipe
		NotificationManager notifyMgr = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears the notification with id 0.
		notifyMgr.cancel(0);

		// Keeps the screen on while this recipe is displayed.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		ActionBar actionBar = getActionBarFromActivity();
		actionBar.setDisplayHomeAsUpEnabled(true);

		Bundle bundle = getArguments();
		if(bundle.getLong("recipeid",0)!=0){
			recipe = DataStore.getRecipeById(bundle.getLong("recipeid"));
			// A source stored as the text "null" or "undefined" is cleared to "" and saved at
			// once, so later source checks see an empty value.
			if(recipe!=null && ((recipe.getSource()!=null && recipe.getSource().equalsIgnoreCase("null")) || (recipe.getSource()!=null && recipe.getSource().equalsIgnoreCase("undefined")))){
				recipe.setSource("");
				DataStore.saveRecipe(recipe);
			}
		}

		scaleTo = bundle.getDouble("scaleto", 0);

		// An unknown id shows a toast and returns no view, before any list or adapter is set up.
		if (recipe == null) {
			showToast(getActivity(), R.string.recipe_notfound, Toast.LENGTH_LONG);
			return null;
		}

		// The lists must be built before setupAdapters, because the section adapters read
		// ingredients and tags directly.
		reloadRecipe(false);

		// The restored positions refill checkedItems so ticks come back after rotation.
		if (savedInstanceState != null) {
			checkedIngredientCount = savedInstanceState.getInt("checkedItemsIntCountIngred");
			checkedInstructionCount = savedInstanceState.getInt("checkedItemsIntCountInst");
			ArrayList<Integer> positions = savedInstanceState.getIntegerArrayList("checkedItems");
			if (positions != null && !positions.isEmpty()) {
				Iterator<Integer> it = positions.iterator();
				while (it.hasNext()) {
					int position = it.next();
					checkedItems.add(position);
				}
			}
		}

		listView = (NestedListView) v.findViewById(R.id.list);

		registerForContextMenu(this.listView);

		if (getUserVisibleHint()) {
			refreshContent();
		}
		setupAdapters();

		// Distinct tags from every recipe row, including deleted ones, sorted by the TreeSet;
		// showTagDialog rebuilds this list through loadAllTags when it opens.
		TreeSet<String> x = new TreeSet<String>();
		SQLiteDatabase db = DataStore.getDatabase();
		Cursor c = db.query("recipe", new String[] { "tags" }, null, null, null, null, null);
		while (c.moveToNext()) {
			String whole = c.getString(0);
			if (whole == null || whole.length() <= 0) continue;
			for (String t : whole.split(",")) {
				if (t.length() <= 0) continue;
				x.add(t);
			}
		}
		allTags = Arrays.asList(x.toArray(new String[x.size()]));
		c.close();



		actionBar.setTitle(recipe.getTitle());
		String tags = recipe.getTags();

		updateSubtitle();
		return v;
	}

	/**
	 * The order of addAdapter calls fixes each section's index, which the click handler compares
	 * against view types: 0 yield, 1 ingredients, 6 times header, 10 source header, 11 source, 12
	 * video header, 14 share header. Adding or moving a section shifts every later index, so those
	 * numbers must be changed with it.
	 */
	private void setupAdapters() {
		this.sectionAdapter = new CombinedListAdapter();
		this.sectionAdapter.addAdapter(new YieldAdapter());
		this.sectionAdapter.addAdapter(new IngredientsAdapter());
		sectionAdapter.addAdapter(new HeaderButtonAdapter(getActivity(),getString(R.string.recipe_notes),getThemeColor(),new NotesAdapter()));
		sectionAdapter.addAdapter(new NotesAdapter());
		sectionAdapter.addAdapter(new HeaderButtonAdapter(getActivity(),getString(R.string.recipe_tags),getThemeColor()));
		sectionAdapter.addAdapter(new TagsAdapter());
		sectionAdapter.addAdapter(new HeaderButtonAdapter(getActivity(),getString(R.string.recipe_edit_timesandtemps),getThemeColor(),new TimesAdapter()));
		sectionAdapter.addAdapter(new TimesAdapter());
		sectionAdapter.addAdapter(new HeaderButtonAdapter(getActivity(),getString(R.string.recipe_nutrition),getThemeColor(),new NutritionAdapter()));
		sectionAdapter.addAdapter(new NutritionAdapter());
		sectionAdapter.addAdapter(new HeaderButtonAdapter(getActivity(),getString(R.string.recipe_source),getThemeColor(),new SourceAdapter()));
		sectionAdapter.addAdapter(new SourceAdapter());
		sectionAdapter.addAdapter(new HeaderButtonAdapter(getActivity(),getString(R.string.recipe_video_url),getThemeColor(),new VideoUrlAdapter()));
		sectionAdapter.addAdapter(new VideoUrlAdapter());
		sectionAdapter.addAdapter(new HeaderButtonAdapter(getActivity(),getString(R.string.share_label),getThemeColor(),new ShareAdapter()));
		sectionAdapter.addAdapter(new ShareAdapter());
		sectionAdapter.addAdapter(new HeaderButtonAdapter(getActivity(),getString(R.string.txt_actions),getThemeColor(),new PublishAdapter()));
		sectionAdapter.addAdapter(new PublishAdapter());
		sectionAdapter.addAdapter(new HeaderButtonAdapter(getActivity(),"",getThemeColor(),new PublishAdapter()));
		sectionAdapter.addAdapter(new HeaderButtonAdapter(getActivity(),"",getThemeColor(),new PublishAdapter()));
		listView.setAdapter(sectionAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// Recomputes the ingredient offset before every click, so the tick state uses the
				// current section sizes.
				saveCheckedCounts();
				Log.e("Morgan","View Type "+sectionAdapter.getItemViewType(pos) +" POSITION "+pos);
				// view types are the indexes of the section adapters added above
				if(sectionAdapter.getItemViewType(pos)==1){
					// no ingredients but a web source: open the source instead
					if(sectionAdapter.getItemViewType(pos)==1 && ingredients.size()==0 && recipe.getSource()!=null && (recipe.getSource().startsWith("http://") || recipe.getSource().startsWith("https://"))){
						Intent intent;
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse(recipe.getSource()));
						try {
						startActivity(intent);
						}
						catch (Exception e)
						{
							showToast(getActivity().getBaseContext(), "Could not show source", Toast.LENGTH_LONG);
						}
						return;
					}

					// checkedItems is a Set, so remove(pos) boxes the int and removes the position
					// value rather than an index.
					if(checkedItems.contains(pos)){
						((ImageView) v.findViewById(R.id.check)).setVisibility(View.GONE);
						checkedItems.remove(pos);
					}else{
						((ImageView) v.findViewById(R.id.check)).setImageResource(R.drawable.ic_menu_tick);
						((ImageView) v.findViewById(R.id.check)).setVisibility(View.VISIBLE);
						checkedItems.add(pos);
					}
				}

				if(sectionAdapter.getItemViewType(pos)==0){
					showYieldDialog();
				}
				if(sectionAdapter.getItemViewType(pos)==6){
					showTimesDialog();
				}
				sectionAdapter.getItemViewType(pos);
				if(sectionAdapter.getItemViewType(pos)==10){
					showSourceDialog();
				}
				//Go directly to Url
				if(sectionAdapter.getItemViewType(pos)==11 && recipe.getSource()!=null && (recipe.getSource().startsWith("http://") || recipe.getSource().startsWith("https://"))){
					Intent intent;
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(recipe.getSource()));
					try {
					startActivity(intent);
					}
					catch (Exception e)
					{
						showToast(getActivity().getBaseContext(), "Could not show source", Toast.LENGTH_LONG);
					}
				}
				if(sectionAdapter.getItemViewType(pos)==12){
					showVideoUrlDialog();
				}

				// The share header opens the share dialog unless protection is 2.
				if(sectionAdapter.getItemViewType(pos)==14 && recipe.getProtection()!=2)	showShareDialog();
			}
		});
	}

	/**
	 * Sets both counts to the row count of section 0, which IngredientsAdapter adds to
	 * an ingredient index before looking it up in checkedItems. For example, a section 0 count of
	 * 1 gives an offset of 1.
	 */
	private void saveCheckedCounts() {
		int ic = 0;
		for (int i = 0; i < 1; i++) {
			ic = ic + sectionAdapter.getItemCountOf(i);
		}
		for (int i = 7; i < 9; i++) {
			int z = sectionAdapter.getItemCountOf(i);
		}
		checkedIngredientCount = ic;

		checkedInstructionCount = ic;
	}

	/**
	 * Subtracts a grocery item's amount from a pantry item. The unit is looked up from the pantry
	 * item's measurement, then from the grocery item's unit if the first is missing. Amounts
	 * joined by "+" are summed in that unit, so "1+2" subtracts 3. A parse failure subtracts 1,
	 * and no resolved unit leaves the quantity unchanged. There is no lower bound, so 1 minus 3
	 * leaves -2.
	 */
	private ShoppingListItem addIngredientToPantry(ShoppingListItem pantryItem, GroceryItem gn) {

		String unitString = pantryItem.getMeasurement();
		Unit u = null;
		if (unitString != null) {
			u = DataStore.getUnitByName(unitString);
		}
		// fall back to the grocery item's unit
		if (u == null) {
			unitString = gn.getAmountUnit(); 
			if (unitString != null) {
				u = DataStore.getUnitByName(unitString);
			}
		}

		Log.e("Morgansss"," measure unit for "+unitString+" "+u);

		if(u!=null){
			// subtract the used amount from the pantry quantity
			ArrayList<String> amounts = new ArrayList<String>();
			amounts.addAll(Arrays.asList(gn.getAmount().split("\\+")));
			try {
				double sum = FoodPlannerUtils.sumAmounts(amounts, u);
				pantryItem.setQuantity(pantryItem.getQuantity() - sum);
			} catch (NumberFormatException nfe) {
				Log.e("Morgan", "Error in Amount", nfe);
				pantryItem.setQuantity(pantryItem.getQuantity() - 1);
			}
		}

		// The measurement is overwritten with whichever unit string was tried last, which can be
		// null.
		pantryItem.setMeasurement(unitString);

		return pantryItem;
	}

	/**
	 * Splits the recipe into the editable lists, fetching it again by id first when reload is
	 * true. Instructions split on \n or \r\n and tags on commas, with empty entries dropped, so
	 * "a,,b" gives ["a","b"].
	 */
	private void reloadRecipe(boolean reload) {

		if (reload) {
			this.recipe = DataStore.getRecipeById(this.recipe.getId());
		}

		String title = "Showing recipe: " + this.recipe.getTitle();
		ingredients = recipe.getIngredientList();

		instructions = new ArrayList<String>(); 
		if (recipe.getInstructions() != null) {
			instructions.addAll(Arrays.asList(recipe.getInstructions().split("\r?\n")));

		}

		removeEmptyStrings(instructions);

		tags = new ArrayList<String>();
		if (recipe.getTags() != null) {
			tags.addAll(Arrays.asList(recipe.getTags().split(",")));
		}
		removeEmptyStrings(tags);
	}

	/**
	 * Builds a plain-text email from the title, the yield line, times, temperature, the
	 * ingredients scaled by scaleTo / yield, instructions, a times section listing every value
	 * even when 0, and notes. The message/rfc822 type limits the chooser to apps that send mail.
	 */
	public void shareViaEmail(){
		StringBuffer sb = new StringBuffer();
		sb.append(recipe.getTitle());
		double scaleFac=1;
		if(recipe.getYield()>0 && scaleTo !=recipe.getYield()){
			sb.append("\n");
			sb.append(formatYield());
			if(scaleTo>0){
				scaleFac=scaleTo/recipe.getYield();
			}
		}
		sb.append("\n\n");
		if(recipe.getTimePrepare()>0){
			sb.append("Prep time: "+recipe.getTimePrepare()+" mins");
			sb.append("\n");
		}
		if(recipe.getTimeCooking()>0){

			sb.append("Cooking time: "+recipe.getTimeCooking()+" mins");
			sb.append("\n");
		}
		if(recipe.getTempOven()>0){
			sb.append("Oven Temp: "+recipe.getTempOven());
			sb.append("\n");
		}
		sb.append("\n");
		sb.append(getResources().getString(R.string.recipe_ingredients));
		sb.append(":\n");
		for(Quantity q:ingredients){
			sb.append(q.formatFor(scaleFac));
			sb.append("\n");
		}
		sb.append("\n");
		sb.append(getResources().getString(R.string.recipe_instructions));
		sb.append(":\n");
		sb.append(recipe.getInstructions()+"\n\n");
		sb.append(getResources().getString(R.string.recipe_edit_timesandtemps));
		sb.append(":\n");
		sb.append("Prep time: ");
		sb.append(recipe.getTimePrepare()+" mins\n");
		sb.append("Cooking time: ");
		sb.append(recipe.getTimeCooking()+ " mins\n");
		sb.append("Oven temp: ");
		sb.append(recipe.getTempOven()+"\n\n");
		sb.append(getResources().getString(R.string.recipe_notes));
		sb.append(":\n");
		sb.append(recipe.getNotes()+"\n\n");
		 Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		 emailIntent.setType("message/rfc822");
		 emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, recipe.getTitle());
		 emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
		 startActivity(Intent.createChooser(emailIntent, recipe.getTitle()));
	}

	public void shareToFacebook() {
		Recipe curRec = recipe;
		// Only a source matching the web-URL pattern can be shared as a link; otherwise the user
		// is offered publishing instead.
		if (curRec.getSource() != null && android.util.Patterns.WEB_URL.matcher(curRec.getSource()).matches()) {
				shareLinkToFacebook();
		} else {
			showNotPublicDialog();
			return;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putBoolean("pendingPublishReauthorization", this.pendingReauthorization);
		// Counts are recomputed before saving so the stored offset matches the current sections;
		// onCreateView reads these keys back.
		saveCheckedCounts();

		ArrayList<Integer> positions = new ArrayList<Integer>(checkedItems);
		savedInstanceState.putIntegerArrayList("checkedItems", positions);
		savedInstanceState.putInt("checkedItemsIntCountIngred", checkedIngredientCount);
		savedInstanceState.putInt("checkedItemsIntCountInst", checkedInstructionCount);

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void refreshContent() {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}






	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {

		case 1002: // rename
			trackOptionClick("Rename recipe");
			showRenameDialog();
			return true;

		// Request code 0 makes onActivityResult reload the recipe when the history screen returns.
		case 1010: // recipe history
			trackOptionClick("History");
			Intent intent = new Intent(getActivity(), RecipeHistoryActivity.class);
			intent.putExtra("recipeid", recipe.getId());
			startActivityForResult(intent, 0);
			return true;

		case 1006: // remove image
			trackOptionClick("Remove image");
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle(R.string.recipe_removeimage_sure);
			alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// File.delete returns false when the file is missing or cannot be removed,
					// which selects the failure toast.
					boolean deleted = recipe.getImageFile().delete();
					if (deleted) {
						showToast(getActivity().getBaseContext(), R.string.recipe_removeimage_done, Toast.LENGTH_LONG);
					} else {
						showToast(getActivity().getBaseContext(), R.string.recipe_removeimage_failed, Toast.LENGTH_LONG);
					}
				}
			});
			alert.setNegativeButton(R.string.dialog_cancel, null);
			alert.show();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Posts a JSON body with the username and recipe id to the publish endpoint off the UI thread
	 * and reports the server's answer. doInBackground returns the response text, "retry" after an
	 * IOException, or null after a JSONException.
	 */
	private class PublishRecipeTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			String content=null;
			try{
				JSONObject postParams = new JSONObject();
				postParams.put("username", username);
				postParams.put("recipeId", recipe.getId());

				content = FoodPlannerUtils.postJson(postParams, "http://www.cookbook.example/api/", "recipe/markRecipeAsPublic", "UTF-8");
			}catch(IOException e){
				Log.e("Food Planner", "IOException", e);
				content = "retry";
			} catch (JSONException e) {
				Log.e("Food Planner", "JSONException", e);
				return null;
			}
			return content;
		}

		@Override
		protected void onPostExecute(String result) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			try {
				// "retry" is not a JSON object, so a network failure ends up at the JSONException
				// toast below.
				JSONObject jsonResult = new JSONObject(result);
				if (jsonResult.optString("status").equals("SUCCESS")) {
					// A nonzero sharedId in the data object is stored and saved, so PublishAdapter
					// then shows the published label.
					if(jsonResult.optJSONObject("data")!=null)
					{
						long serverId = jsonResult.getJSONObject("data").optLong("sharedId");
						if(serverId != 0){
							recipe.setSharedId(serverId);
							saveRecipe();
							Log.e("Morgan", "Saved");
						}
					}
					final AlertDialog alertDialog;
					alertDialog = new AlertDialog.Builder(RecipeDetailFragment2.this.getActivity()).create();

					// Setting Dialog Title
					alertDialog.setTitle("Success");

					// Setting Dialog Message
					alertDialog.setMessage(jsonResult.optString("message", getResources().getString(R.string.msg_recipePublishPendingApproval)));

					// Setting OK Button
					alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,"OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (alertDialog.isShowing()) {
								alertDialog.dismiss();
							}
						}
					});

					// Showing Alert Message
					alertDialog.show();

					sectionAdapter.notifyDataSetChanged();
				} else {
					// Any status other than SUCCESS shows the server's message, or a generic retry
					// text when none is given.
					showMessageDialog("Error", jsonResult.optString("message","An error has been Occured Please try Again."));
				}
			} catch (JSONException e) {
				Log.e("Food Planner", "JSONException", e);
				showToast(RecipeDetailFragment2.this.getActivity(), "An error Occured. Please try again.", Toast.LENGTH_LONG);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(RecipeDetailFragment2.this.getActivity());
			progressDialog.setMessage(getResources().getString(R.string.sync_message));
			// Not cancelable, so the user waits until onPostExecute dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}

}

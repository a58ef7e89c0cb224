/*
 * Shows a recipe's nutrition values in a list and lets the user rebuild nutrition from chosen UPC
 * products. onCreateView loads the recipe from DataStore using the "recipeid" argument.
 * loadNutrition then either starts FetchNutritionTask, when a sync user is stored, or shows the
 * list straight away with a login hint. The list ends in a button row, and tapping it runs
 * FetchIngredientsTask, whose result feeds showUpcDialog; that dialog records one spinner per
 * ingredient in two maps keyed by generation id. Confirming the dialog turns the spinner choices
 * into SelectedUPCForIngredient entries, and SubmitUpcTask posts them and opens
 * UPCNutritionalInfoActivity with the returned map. The three tasks share progressDialog, gson and
 * the recipe field.
 */
package dk.gartania.madplan.android;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.android.pojo.AvailableIngredients;
import dk.gartania.madplan.android.pojo.RecipeNutrition;
import dk.gartania.madplan.android.pojo.SelectedUPCForIngredient;
import dk.gartania.madplan.android.pojo.UPCProductInfo;
import dk.gartania.madplan.android.util.FoodPlannerUtils;
import dk.gartania.madplan.android.view.NestedListView;
import dk.gartania.madplan.android.widget.CombinedListAdapter;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecipeNutritionFragment extends BaseFragment {

	private NestedListView listView;
	private CombinedListAdapter adapter;
	private Recipe recipe;
	/**
	 * Filled by FetchNutritionTask and read by RecipeNutritionAdapter; it is cleared at the start
	 * of each loadNutrition call, so repeated loads do not duplicate rows.
	 */
	private ArrayList<RecipeNutrition> nutritions = new ArrayList<>();
	private SharedPreferences prefs;
	private String userEmail;
	private Gson gson = new Gson();
	private ProgressDialog progressDialog;

	private SpinKitView loader;
	/**
	 * Both maps are filled together in showUpcDialog and keyed by ingredient generation id; a
	 * later put with the same id replaces the earlier entry.
	 */
	private Map<Long, Spinner> spinnersByIngredientId = new HashMap<>();
	private Map<Long, AvailableIngredients> ingredientsById = new HashMap<>();

	/**
	 * Reached from the button row's click listener in RecipeNutritionAdapter.
	 */
	private void fetchIngredients() {
		new FetchIngredientsTask().execute();
	}

	/**
	 * Builds one SelectedUPCForIngredient per ingredient in ingMap, skipping null keys and null
	 * values. The entry carries the chosen product only when a real product was picked; with no
	 * selection, or with the standard placeholder, info is null. Example: ingMap {5: flour, 7:
	 * milk} and selections {5: product A, 7: placeholder} give two entries: 5 with A, and 7 with
	 * null info.
	 */
	private void submitUpcSelections(Map<Long, UPCProductInfo> upcSelections, Map<Long, AvailableIngredients> ingMap) {
		List<SelectedUPCForIngredient> selectedUPCForIngredients = new ArrayList<>();
		for (Long key : ingMap.keySet()) {
			if (key == null) {
				continue;
			}
			AvailableIngredients ingredient = ingMap.get(key);
			if (ingredient == null) {
				continue;
			}
			if (upcSelections.containsKey(key)) {
				UPCProductInfo selectedUPC = upcSelections.get(key);
				// The text matches the placeholder item appended in showUpcDialog; this empty
				// branch falls through to the null-info entry below.
				if (selectedUPC.getStandardReference().equalsIgnoreCase("--Use Standard--")) {
					// Added below without UPC info
				} else {
					SelectedUPCForIngredient upcForIngredient = new SelectedUPCForIngredient();
					upcForIngredient.setGenerationId(key);
					upcForIngredient.setInfo(selectedUPC);
					upcForIngredient.setIngredient(ingredient.getIngredient());
					upcForIngredient.setLine(ingredient.getLine());
					selectedUPCForIngredients.add(upcForIngredient);
					// Skips the fallback entry below, so each key yields exactly one entry.
					continue;
				}
			}
			SelectedUPCForIngredient upcForIngredient = new SelectedUPCForIngredient();
			upcForIngredient.setGenerationId(key);
			upcForIngredient.setInfo(null);
			upcForIngredient.setIngredient(ingredient.getIngredient());
			upcForIngredient.setLine(ingredient.getLine());
			selectedUPCForIngredients.add(upcForIngredient);
		}
		new SubmitUpcTask(selectedUPCForIngredients).execute();
	}

	private void loadNutrition() {
		nutritions.clear();

		if (getAppContext() != null) {
			// A stored "sync_user" value acts as the login check; without it, the list shows only
			// the button row and a toast asks the user to log in.
			if (PreferenceManager.getDefaultSharedPreferences(getAppContext())
					.getString("sync_user", null) != null) {
				new FetchNutritionTask().execute();
			} else {
				showNutritionList();
				showToast(getAppContext(), R.string.log_in_for_nutrition, Toast.LENGTH_LONG);
			}
		}
	}

	private ActionBar getHostActionBar() {
		// Chooses the host by its class's simple name; any host other than RecipeActivity2 is cast
		// to MyActivity.
		if ("RecipeActivity2".equalsIgnoreCase(getAppContext().getClass().getSimpleName())) {
			return ((RecipeActivity2) getAppContext()).getSupportActionBar();
		} else {
			return ((MyActivity) getAppContext()).getSupportActionBar();
		}
	}

	/**
	 * Stores index, recipe id and scale in the arguments bundle; of these, only "recipeid" is read
	 * in this class.
	 */
	public static RecipeNutritionFragment newInstance(int i, long recipieid, double scaleTo) {
		RecipeNutritionFragment recipeFragment = new RecipeNutritionFragment();
		Bundle args = new Bundle();
		args.putInt("index", i);
		args.putLong("recipeid", recipieid);
		args.putDouble("scaleto", scaleTo);
		recipeFragment.setArguments(args);
		return recipeFragment;
	}

	/**
	 * Swaps the loader for the list and builds a new adapter on each call, so rows reflect the
	 * current contents of nutritions.
	 */
	private void showNutritionList() {
		listView.setVisibility(View.VISIBLE);
		loader.setVisibility(View.GONE);

		adapter = new CombinedListAdapter();
		adapter.addAdapter(new RecipeNutritionAdapter(this));
		listView.setAdapter(adapter);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The email is read once here and used by FetchNutritionTask; the other two tasks read
		// credentials from preferences again when they run.
		prefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
		userEmail = prefs.getString("sync_user", null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// With no container, the fragment creates no view.
		if (container == null) {
			return null;
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getAppContext());
		// The counter goes up by one per view and stops at 9: a stored 8 becomes 9, and a stored 9
		// stays 9.
		int c = prefs.getInt("RECIPE_DETAIL_COUNT", 0);
		if (c <= 8) {
			c++;
		}
		prefs.edit().putInt("RECIPE_DETAIL_COUNT", c).commit();

		View scrollView = inflater
				.inflate(R.layout.recipe_new, container, false);
		((NotificationManager) getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);

		// Keeps the screen on while this view is displayed.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getHostActionBar().setDisplayHomeAsUpEnabled(true);
		Bundle args = getArguments();

		// An id of 0 means no recipe was given; recipe then stays null, and the fragment shows a
		// toast and returns no view.
		if (args.getLong("recipeid", 0) != 0) {
			recipe = DataStore.getRecipeById(args.getLong("recipeid"));
			// A source stored as the literal text "null" or "undefined" is normalised to an empty
			// string and saved back.
			if (recipe != null && ((recipe.getSource() != null && recipe.getSource()
					.equalsIgnoreCase("null")) || (recipe.getSource() != null && recipe
					.getSource().equalsIgnoreCase("undefined")))) {
				recipe.setSource("");
				DataStore.saveRecipe(recipe);
			}
		}
		if (recipe == null) {
			showToast(getAppContext(), R.string.recipe_notfound, Toast.LENGTH_LONG);
			return null;
		}

		StringBuilder logMsg = new StringBuilder();
		logMsg.append("Showing recipe: ").append(recipe.getTitle());

		listView = (NestedListView) scrollView.findViewById(R.id.list);

		loader = (SpinKitView) scrollView.findViewById(R.id.loader);

		// The list stays hidden, with the loader showing, until showNutritionList runs.
		listView.setVisibility(View.GONE);
		loader.setVisibility(View.VISIBLE);


		registerForContextMenu(listView);

		getHostActionBar().setTitle(recipe.getTitle());
		loadNutrition();

		return scrollView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Renders the outer nutritions list plus one trailing button row. It keeps the fragment so
	 * that the button can call fetchIngredients.
	 */
	public class RecipeNutritionAdapter extends BaseAdapter {

		private Fragment fragment;

		public RecipeNutritionAdapter(Fragment fragment) {
			this.fragment = fragment;
		}


		@Override
		public int getCount() {
			Log.e("NutritionDebug", "Count " + nutritions.size());
			// for the fetch button
			return nutritions.size() + 1;
		}

		/**
		 * Positions at or beyond the data size return a marker string; with 3 nutritions, position
		 * 3 is the marker. Other positions use RecipeNutrition.toString, which getView splits on
		 * "::" into a label and a value.
		 */
		@Override
		public String getItem(int position) {
			Log.e("NutritionDebug", "Item " + position);
			if (position >= nutritions.size()) {
				return "build-nutritions-from-ing";
			} else {
				return nutritions.get(position).toString();
			}
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Log.e("NutritionDebug", "Returning View " + position);
			LayoutInflater inflater = (LayoutInflater) getAppContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row is inflated on every call; convertView is not reused.
			View row = inflater.inflate(R.layout.single_nutrition, null);
			String nt = getItem(position);

			if (nt != null && !nt.equals("build-nutritions-from-ing")) {
				TextView tv1 = (TextView) row.findViewById(R.id.tv_nutrition);
				TextView tv2 = (TextView) row.findViewById(R.id.tv_nutritionValue);
				// The text before "::" is the nutrient name, and the text after it is the value.
				tv1.setText(nt.split("::")[0]);
				tv2.setText(nt.split("::")[1]);
			} else if (nt != null && nt.equals("build-nutritions-from-ing")) {
				// The marker row hides the label layout and shows only the build button.
				RelativeLayout layoutTop = (RelativeLayout) row.findViewById(R.id.layout_top);
				Button buildNutritionBtn = (Button) row.findViewById(R.id.btn_build_butritions);
				buildNutritionBtn.setVisibility(View.VISIBLE);
				layoutTop.setVisibility(View.GONE);

				buildNutritionBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (fragment != null) {
							if (fragment instanceof RecipeNutritionFragment) {
								((RecipeNutritionFragment) fragment).fetchIngredients();
							}
						}
					}
				});
			}
			return row;
		}
	}

	/**
	 * Downloads the stored nutrition for the recipe and appends it to the shared list, then shows
	 * the list on every outcome.
	 */
	private class FetchNutritionTask extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String res = null;
			try {
				// The email is URL-encoded; String.valueOf turns a null email into the text
				// "null".
				String url = "http://www.mealsite.example/api/recipe/getnutritions"
						+ "?id=" + recipe.getId() + "&email="
						+ URLEncoder.encode(String.valueOf(userEmail), "UTF-8");
				// An IOException leaves res null; onPostExecute then skips parsing but still shows
				// the list.
				res = FoodPlannerUtils.downloadText(url, "UTF-8");
			} catch (IOException e) {
				Log.e("Foodplanner", "Exc ", e);
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (result != null) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// On success, the "data" array is deserialised through a Gson TypeToken. The
					// local list shadows the field, so the field is reached with
					// RecipeNutritionFragment.this.
					if (jsonObject.optBoolean("success")) {
						JSONArray dataJsonArray = jsonObject.getJSONArray("data");

						Type type = new TypeToken<List<RecipeNutrition>>() {
						}.getType();

						List<RecipeNutrition> nutritions = gson.fromJson(dataJsonArray.toString(), type);
						Log.e("NutritionDebug", "Nutritions " + nutritions.size());
						RecipeNutritionFragment.this.nutritions.addAll(nutritions);
					} else {
						showToast(getAppContext(),
								jsonObject.optString("message", "Unable to fetch data."), Toast.LENGTH_LONG);
					}
				} catch (JSONException e1) {
					Log.e("FP", "JSONException ", e1);
					showToast(getAppContext(),
							"Unable to fetch data.", Toast.LENGTH_LONG);
				}
			}
			// Runs whatever the result, so the loader is always replaced by the list and its
			// button row.
			showNutritionList();
		}
	}

	/**
	 * Posts the stored credentials and the recipe id to get the ingredients that have UPC options,
	 * then opens the selection dialog.
	 */
	private class FetchIngredientsTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress dialog is created once and shared with SubmitUpcTask; the user cannot
			// cancel it while a request runs.
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(getAppContext());
			}

			progressDialog.setCancelable(false);
			progressDialog.setMessage(getAppContext().getResources().getString(R.string.sync_message));
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getContext());
			String username = prefs.getString("sync_user", null);
			String password = prefs.getString("sync_pass", null);
			String responseStr = null;
			try {
				JSONObject requestJson = new JSONObject();
				requestJson.put("username", username);
				requestJson.put("password", password);
				requestJson.put("recipeId", recipe.getId());

				// login_source is sent only when it has been stored.
				if (prefs.contains("login_source")) {
					requestJson.put("login_source", prefs.getString("login_source", ""));
				}

				responseStr = FoodPlannerUtils.postJson(requestJson,
						"https://www.mealsite.example/api/",
						"recipe/getIngForNutritions", "UTF-8");

			} catch (IOException e) {
				Log.e("Food Planner", "IOException", e);
				// "retry" is not JSON, so onPostExecute's parse throws and the user sees "Unable
				// to fetch data."; a JSONException here returns null instead, and then nothing is
				// shown after the dialog closes.
				responseStr = "retry";
			} catch (JSONException e) {
				Log.e("Food Planner", "JSONException", e);
			}

			return responseStr;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The progress dialog is dismissed before parsing, so it closes whatever the response
			// holds.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (result != null) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// This endpoint reports success with a "status" string rather than the boolean
					// "success" flag used by the other two requests.
					if (jsonObject.optString("status").equalsIgnoreCase("SUCCESS")) {
						// Here "data" holds a JSON array encoded as a string, so it is read with
						// getString and parsed again.
						JSONArray dataJsonArray = new JSONArray(jsonObject.getString("data"));

						Type type = new TypeToken<List<AvailableIngredients>>() {
						}.getType();

						List<AvailableIngredients> availableIngredients = gson.fromJson(dataJsonArray.toString(), type);
						Log.e("NutritionDebug", "availableIngredients " + availableIngredients.size());
						showUpcDialog(availableIngredients);
					} else {
						showToast(getAppContext(),
								jsonObject.optString("message", "Unable to fetch data."), Toast.LENGTH_LONG);
					}
				} catch (JSONException e1) {
					Log.e("FP", "JSONException ", e1);
					showToast(getAppContext(),
							"Unable to fetch data.", Toast.LENGTH_LONG);
				}
			}
		}
	}

	/**
	 * Posts the user's UPC choices with the credentials and shows the nutrition values the server
	 * computes from them in a new activity.
	 */
	private class SubmitUpcTask extends AsyncTask<Void, Void, String> {

		private List<SelectedUPCForIngredient> selections;

		public SubmitUpcTask(List<SelectedUPCForIngredient> selections) {
			super();
			this.selections = selections;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(getAppContext());
			}

			progressDialog.setCancelable(false);
			progressDialog.setMessage(getAppContext().getResources().getString(R.string.sync_message));
			progressDialog.show();
		}

		@Override
		protected String doInBackground(Void... params) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getContext());
			String username = prefs.getString("sync_user", null);
			String password = prefs.getString("sync_pass", null);
			String responseStr = null;
			try {
				JSONObject requestJson = new JSONObject();
				requestJson.put("username", username);
				requestJson.put("password", password);
				requestJson.put("recipeId", recipe.getId());
				// The selections are serialised by Gson and then re-parsed into a JSONArray, so
				// they nest as an array rather than as a quoted string.
				requestJson.put("selectedUPC", new JSONArray(gson.toJson(selections)));
				if (prefs.contains("login_source")) {
					requestJson.put("login_source", prefs.getString("login_source", ""));
				}
				responseStr = FoodPlannerUtils.postJson(requestJson,
						"https://www.mealsite.example/api/",
						"recipe/getNutritionsFromUPC", "UTF-8");

			} catch (IOException e) {
				Log.e("Food Planner", "IOException", e);
				responseStr = "retry";
			} catch (JSONException e) {
				Log.e("Food Planner", "JSONException", e);
			}

			return responseStr;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			if (result != null) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.optBoolean("success")) {
						JSONObject dataJsonObject = jsonObject.getJSONObject("data");

						// The "data" object is read into a raw HashMap and passed as a
						// Serializable extra.
						HashMap<String, String> nutritionsMap = gson.fromJson(dataJsonObject.toString(), HashMap.class);
						Intent intent = new Intent(getContext(), UPCNutritionalInfoActivity.class);
						intent.putExtra("nutritions_map", nutritionsMap);
						startActivity(intent);
					} else {
						showToast(getAppContext(),
								jsonObject.optString("message", "Unable to fetch data."), Toast.LENGTH_LONG);
					}
				} catch (JSONException e1) {
					Log.e("FP", "JSONException ", e1);
					showToast(getAppContext(),
							"Unable to fetch data.", Toast.LENGTH_LONG);
				}
			}
		}
	}

	/**
	 * For each ingredient, adds a row with the ingredient line ("#" shown as spaces) and a spinner
	 * of its UPC products, plus a placeholder choice last. An empty list gives an info message
	 * instead.
	 */
	private void showUpcDialog(List<AvailableIngredients> availableIngredients) {

		LayoutInflater inflater = this.getLayoutInflater();

		if (!CollectionUtils.isEmpty(availableIngredients)) {

			View view = inflater.inflate(R.layout.view_select_upc_for_ing, null, false);
			LinearLayout wrapperLayout = (LinearLayout) view.findViewById(R.id.layout_upc);

			for (AvailableIngredients ingredient : availableIngredients) {
				View view2 = inflater.inflate(R.layout.single_upc_for_ing, null, false);
				TextView tvIng = (TextView) view2.findViewById(R.id.tv_ing);
				Spinner spUPC = (Spinner) view2.findViewById(R.id.sp_upc);
				tvIng.setText(ingredient.getLine().replaceAll("#", " "));

				// Copying the list keeps the appended placeholder out of the ingredient's own
				// list.
				List<UPCProductInfo> upcList = new ArrayList<>(ingredient.getUpcInfos());
				// Extra choice for using the standard values instead of a UPC product
				UPCProductInfo standard = new UPCProductInfo();
				standard.setStandardReference("--Use Standard--");

				upcList.add(standard);
				// ArrayAdapter shows each product through its toString.
				spUPC.setAdapter(new ArrayAdapter<UPCProductInfo>(getAppContext(),
						android.R.layout.simple_spinner_dropdown_item, upcList));
				// These entries are what the positive button reads back, matching spinners and
				// ingredients by the same generation id.
				spinnersByIngredientId.put(ingredient.getGenerationId(), spUPC);
				ingredientsById.put(ingredient.getGenerationId(), ingredient);

				wrapperLayout.addView(view2);
			}

			MaterialDialog.Builder builder = new MaterialDialog.Builder(getAppContext());
			builder.title("Select Ingredients");
			builder.customView(view, false);
			builder.positiveText(R.string.txt_calculate_nutrition);
			builder.negativeText(R.string.dialog_close);

			// Collects the current choice of every recorded spinner and passes a copy of the
			// ingredient map to submitUpcSelections.
			builder.onPositive(new MaterialDialog.SingleButtonCallback() {
				@Override
				public void onClick(MaterialDialog dialog, DialogAction which) {
					Map<Long, UPCProductInfo> upcSelections = new HashMap<>();
					for (Long key : spinnersByIngredientId.keySet()) {
						Spinner spinner = spinnersByIngredientId.get(key);
						if (spinner != null) {
							upcSelections.put(key, (UPCProductInfo) spinner.getSelectedItem());
						}
					}
					submitUpcSelections(upcSelections, new HashMap<>(ingredientsById));
					dialog.dismiss();
				}
			});

			dialog = builder.build();
			dialog.show();
		} else {
			showMessageDialog(getString(R.string.txt_info),
					"No Items found in inventory for recipe ingredients.");
		}
	}

	/**
	 * Holds the most recently built selection dialog.
	 */
	private MaterialDialog dialog;

}

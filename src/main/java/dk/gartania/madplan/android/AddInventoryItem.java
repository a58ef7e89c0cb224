/*
 * Lets the user create or edit one pantry item: its name, group, unit, quantities, best-before and
 * freezer dates, price with currency, and attached barcodes. onCreate wires the views and
 * listeners, fills the unit list and the group spinner, and, when the intent carries an item id,
 * loads that item into the form through populateFields. The shared state is inventoryItem, which
 * can be set from the intent, from an autocomplete pick or from a name lookup when the name field
 * loses focus. saveItem validates the form and either updates that item through
 * applyMeasureAndSave, which may ask to convert the quantity into a new unit, or saves a new or
 * name-matched item directly. Barcodes are kept as one comma-separated string on the item;
 * scanning goes through the ZXing scanner to AddMissingUPCActivity, and BarcodeInfoTask fetches
 * product details for the stored codes to show in the list.
 */
package dk.gartania.madplan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.ybq.android.spinkit.SpinKitView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.mynameismidori.currencypicker.CurrencyPicker;
import com.mynameismidori.currencypicker.CurrencyPickerListener;

import dk.gartania.madplan.android.adapter.SuggestionAdapter;
import dk.gartania.madplan.android.adapter.UpcAdapter;
import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.GroceryItem;
import dk.gartania.madplan.android.model.ShoppingList;
import dk.gartania.madplan.android.model.ShoppingListItem;
import dk.gartania.madplan.android.model.Unit;
import dk.gartania.madplan.android.pojo.UPCProductInfo;
import dk.gartania.madplan.android.service.SyncHelper;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class AddInventoryItem extends MyActivity {
	/**
	 * Name field with autocomplete over existing pantry items; editing it away from the loaded
	 * item's name makes saveItem treat the form as a different item.
	 */
	AutoCompleteTextView genericName;
	private Spinner groupSpinner;
	private EditText defaultMeasure;
	private EditText bestBeforeField;
	private EditText freezeDateField;
	private EditText quantity;
	private EditText minQuantity;
	private EditText price;
	private EditText currency;
	/**
	 * Item being edited; null until it is loaded from the intent, picked, looked up by name or
	 * created in saveItem, and most actions read it.
	 */
	private ShoppingListItem inventoryItem;
	private ProgressDialog progressDialog;
	/**
	 * Set only by the unit dialog, so null means no unit was chosen in this screen; choosing the
	 * placeholder row also lands here.
	 */
	private Unit selectedMeasure;
	private ArrayAdapter<ShoppingList> groupAdapter;
	/**
	 * Maps each group to its item count; rebuilt by loadGroups and read by the spinner adapter to
	 * add a "(n)" suffix.
	 */
	private HashMap<ShoppingList, Integer> groupCounts;
	/**
	 * Date strings in year-month-day form from the picker; saveItem writes them to the item only
	 * when non-empty, so dates already on an item are kept unless a new one is picked.
	 */
	private String bestBeforeDate;
	private String freezeDate;
	private Button addUpcButton;
	private Button saveButton;
	private RecyclerView upcList;
	private SpinKitView loader;
	private TextView noDataText;
	private UpcAdapter upcAdapter;
	/**
	 * Starts from the device locale in onCreate, is replaced by the code stored in the item's
	 * price or by the currency picker, and is appended to the price on save.
	 */
	private String currencyCode = null;
	private Gson gson = new Gson();
	private SuggestionAdapter suggestionAdapter;

	/**
	 * Index 0 is a placeholder unit with id "--PLEASE SELECT--" added in onCreate, followed by the
	 * stored units, so dialog positions map directly onto this list.
	 */
	private List<Unit> measures = new ArrayList<Unit>();
	/**
	 * Backing list for UpcAdapter; refilled by BarcodeInfoTask and shrunk by removeUpc.
	 */
	private List<UPCProductInfo> upcInfos = new ArrayList<>();
	/**
	 * Persists inventoryItem, shows the saved toast, reports RESULT_OK to the calling screen and
	 * closes this one.
	 */
	private void saveAndFinish(boolean showMessage) {
		DataStore.savePantryItem(inventoryItem);
		showMessageRes(AddInventoryItem.this, R.string.text_itemsaved,
				Toast.LENGTH_LONG);
		setResult(Activity.RESULT_OK);
		finish();
	}
	/**
	 * Linear count of items whose list id equals groupId; for example list ids 0, 3, 3 with
	 * groupId 3 give 2, and groupId 0 counts ungrouped items.
	 */
	private int countItemsInGroup(ArrayList<ShoppingListItem> items, long groupId) {
		int count = 0;
		for (ShoppingListItem item : items) {
			if (item.getListId() == groupId) {
				count++;
			}
		}
		return count;
	}
	/**
	 * Shows a dialog with a list of available units.
	 */
	private void showDefaultMeasureDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(AddInventoryItem.this);

		builder.setTitle(R.string.inventory_setdefaultmeasure);
		// Defaults to row 0, the placeholder, when the item has no unit; if the stored unit is
		// known but not found in measures, indexOf gives -1 and no row is checked.
		int selected = 0;
		if (inventoryItem != null && inventoryItem.getMeasurement() != null && !inventoryItem.getMeasurement().equals("")) {
			Unit inventoryUnit = DataStore.getUnitByName(inventoryItem.getMeasurement());		
			if ( inventoryUnit != null) {						
							
				selected = measures.indexOf(inventoryUnit);
			}
		}
		
		builder.setSingleChoiceItems(
				new ArrayAdapter<Unit>(AddInventoryItem.this,
						android.R.layout.simple_spinner_dropdown_item,
						measures), selected,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// Guards the index before reading the unit; only the text field changes
						// here, and the item itself is untouched until save.
						if (measures != null && measures.size() > which) {
							selectedMeasure = measures.get(which);
							if (selectedMeasure != null) {
								defaultMeasure.setText(FoodPlannerUtils.getDisplayName(selectedMeasure));
								

							}

						}

					}
				});

		builder.show();
	}

	/**
	 * Select current group in spinner.
	 */
	private void selectCurrentGroup() {
		// The group is found through the adapter's equality lookup, so loadGroups must already
		// have filled the adapter, as onCreate ensures.
		if (inventoryItem != null && groupSpinner != null) {
			ShoppingList selectList = DataStore
					.getPantryListById(inventoryItem.getListId());
			if (selectList != null) {
				groupSpinner.setSelection(groupAdapter.getPosition(selectList));
			}

		}
	}

	/**
	 * Method used to show date picker
	 * @param fieldId 1 for BestBefore and 2 for FreezeDate
	 */
	private void showDatePicker(final int fieldId) {
		DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {

				// DatePicker months are zero-based, so one is added, and both parts are padded to
				// two digits; monthOfYear 2 and dayOfMonth 5 become "03" and "05".
				String month = String.valueOf(monthOfYear + 1);
				String day = String.valueOf(dayOfMonth);

				if (monthOfYear + 1 < 10) {
					month = "0" + (monthOfYear + 1);
				}
				if (dayOfMonth < 10) {
					day = "0" + dayOfMonth;
				}
				String date = year + "-" + month + "-" + day;
				// Any fieldId other than 1 or 2 builds the string but stores it nowhere.
				if (fieldId == 1) {
					bestBeforeDate = date;
					bestBeforeField.setText(bestBeforeDate);
				} else if (fieldId == 2) {
					freezeDate = date;
					freezeDateField.setText(freezeDate);
				}

			}
		};
		Calendar today = Calendar.getInstance();
		DatePickerDialog datepickerdialog = new DatePickerDialog(this,
				dateSetListener, today.get(Calendar.YEAR),
				today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
		DatePicker picker = datepickerdialog.getDatePicker(); 
		// Minimum is now minus one second, so past days cannot be chosen while today stays
		// selectable.
		picker.setMinDate(System.currentTimeMillis()-1000);
		datepickerdialog.show();
	}

	/**
	 * Used only for items that already existed before saveItem ran. A real unit (not the
	 * placeholder) and a non-zero current quantity take the unit-update path; otherwise only the
	 * quantity is set and the unit stays as it was.
	 */
	private void applyMeasureAndSave(final boolean showMessage, final double amount) {
		if (this.selectedMeasure != null && (this.selectedMeasure.getId() == null || !this.selectedMeasure.getId().equalsIgnoreCase("--PLEASE SELECT--"))) {
			if(inventoryItem == null || inventoryItem.getQuantity() != 0.0){
				// Update default measures

				List<GroceryItem> items = DataStore.getGroceriesByName(inventoryItem.getName());
				if (items != null && !items.isEmpty()) {
					ArrayList<GroceryItem> temp = new ArrayList<GroceryItem>(items);
					for (GroceryItem item : temp) {
						if (item != null) {
							item.setAmountUnit(this.selectedMeasure.getId());
							DataStore.saveGrocery(item);		
						}

					}
				} else {
					GroceryItem item = DataStore.getGroceryByName(inventoryItem.getName());
					if(item != null){
						item.setAmountUnit(this.selectedMeasure.getId());
						DataStore.saveGrocery(item);
					}
				}
				

				// Convert the amount if needed
				if (inventoryItem.getMeasurement() != null) {
					if (!inventoryItem.getMeasurement().equalsIgnoreCase(selectedMeasure.getId())) {
						final Unit currentUnit = DataStore.getUnitByName(inventoryItem.getMeasurement());
						if (currentUnit != null) {
							// Ask the user if the amount should be converted
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage(R.string.inventory_setdefaultmeasureconvertamount);
							builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									double newAmount = FoodPlannerUtils.convertAmount(currentUnit, selectedMeasure, amount);
									inventoryItem.setQuantity(newAmount);
									inventoryItem.setMeasurement(selectedMeasure.getId());
									saveAndFinish(showMessage);
								}
							});
							builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									inventoryItem.setMeasurement(selectedMeasure.getId());
									inventoryItem.setQuantity(amount);
									saveAndFinish(showMessage);
								}
							});
							builder.show();
							// Saving happens inside the dialog callbacks, so returning here keeps
							// the fall-through save from closing the screen before the user
							// answers.
							return;	
						} else {
							// Current measure is unknown, just save the measure without changing the amount
							inventoryItem.setMeasurement(selectedMeasure.getId());
							inventoryItem.setQuantity(amount);
							saveAndFinish(showMessage);
							return;
						}
					}	
				}
				// Nothing to convert from, just save the measure without changing the amount
				inventoryItem.setMeasurement(selectedMeasure.getId());
				inventoryItem.setQuantity(amount);
				saveAndFinish(showMessage);
				return;
			}
		}

		// Reached with no usable unit or when the stored quantity is zero: the quantity is updated
		// and the unit is left alone.
		Log.e("Foodplanner", "Unit "+selectedMeasure);
		inventoryItem.setQuantity(amount);
		saveAndFinish(showMessage);
	}

	/**
	 * Method used for saving the data entered in the fields. 
	 */
	private void saveItem(){
		// Checks run in order: name, minimum quantity, quantity, price; the first failure marks
		// its field and returns with nothing saved.
		String item = genericName.getText().toString();
		ShoppingList shoppingList = (ShoppingList) groupSpinner.getSelectedItem();
		int minQty;
		double qty;

		// Validate the item name
		if (item.trim().equalsIgnoreCase("")) {
			genericName.setError("Please enter item name.");
			genericName.requestFocus();
			return;
		}

		// A changed name means a different item: the reference is dropped so the lookup by name or
		// creation below applies, and the previously loaded item is not modified.
		if(inventoryItem != null && !item.equals(inventoryItem.getName())){
			inventoryItem = null;
		}

		// Validate min qty.
		try {
			// Empty means 0; otherwise it must parse as an int, so "2.5" is rejected.
			minQty = minQuantity.getText().toString().trim().equalsIgnoreCase("") ? 0
					: Integer.parseInt(minQuantity.getText().toString());
		} catch (NumberFormatException e) {
			minQuantity.setError("Please enter correct min quantity.");
			return;
		}

		// Validate qty
		try {
			// Quantity is required; an empty field fails parsing and shows the error.
			qty = Double.parseDouble(quantity.getText().toString());
		} catch (NumberFormatException e) {
			quantity.setError("Please enter correct quantity.");
			return;
		}

		// Validate price
		try {
			if (!price.getText().toString().trim().equalsIgnoreCase("")) {
				// Parsed only to validate; the text itself is stored below.
				Double.parseDouble(price.getText().toString());
			}
		} catch (NumberFormatException e) {
			price.setError("Please enter correct price.");
			return;
		}

		// If no existing inventory item exists, then create a new one
		boolean isItemExists = true;
		if (inventoryItem == null) {
			isItemExists = false;
			
			// Look the item up by name before creating a new one
			inventoryItem = DataStore.getPantryItemByName(item);
			if (inventoryItem == null) {
				inventoryItem = new ShoppingListItem();
			}
			inventoryItem.setName(item);
			
			inventoryItem.setDeleted(0);
			inventoryItem.setQuantity(qty); // Seed with quantity
			if(selectedMeasure != null){
				inventoryItem.setMeasurement(selectedMeasure.getId());
			}		

		}

		inventoryItem.setMinQuantity(minQty);

		if (!TextUtils.isEmpty(freezeDate)) {
			inventoryItem.setFreezerDateString(freezeDate);
		}

		if (!TextUtils.isEmpty(bestBeforeDate)) {
			inventoryItem.setExpireDateString(bestBeforeDate);
		}	

		// Stored as "<amount> <currency code>", such as "3.5 EUR"; populateFields splits on the
		// space to read it back.
		if (!TextUtils.isEmpty(price.getText().toString())) {
			inventoryItem
			.setAvgPrice(price.getText().toString().trim() + " " + currencyCode);
			
		}
		// Set the group id
		if(shoppingList != null){
			inventoryItem.setListId(shoppingList.getId());
		}
		else{
			inventoryItem.setListId(0);
		}
		// Items that existed when the form was filled go through unit handling; others are saved
		// with the typed quantity as they are.
		if (isItemExists) {
			applyMeasureAndSave(true, qty);
		} else {

			inventoryItem.setQuantity(qty);
			saveAndFinish(true);
		}





	}
	/**
	 * Use scanUpc to open Scan Activity
	 */
	private void scanUpc() {
		// Barcodes attach to an item, so one must be loaded first; the scan result comes back in
		// onActivityResult.
		if (inventoryItem == null) {
			showInfoDialog(this, R.string.txt_info,
					R.string.msg_save_item_first_for_upc);
			return;
		}
		IntentIntegrator integrator = new IntentIntegrator(this);

		integrator.setOrientationLocked(true);
		integrator.initiateScan();

	}
	/**
	 * Shows the currency picker dialog fragment
	 */
	private void showCurrencyPicker() {
		final CurrencyPicker picker = CurrencyPicker.newInstance(getResources()
				.getString(R.string.text_select_currency));
		picker.setListener(new CurrencyPickerListener() {

			@Override
			public void onSelectCurrency(String name, String code, String symbol,
					int flagDrawable) {
				// Updates both the visible field and the code appended to the price on save.
				currency.setText(code);
				currencyCode = code;
			}
		});
		picker.show(getSupportFragmentManager(), "CURRENCY_PICKER");
	}

	/**
	 * populateFields is used for setting the existing item
	 * @param isNew: for making the generic name enabled/disabled
	 */
	private void populateFields(boolean isNew) {

		if (inventoryItem != null) {


			// Shows the raw stored unit id, not the display name the unit dialog writes.
			defaultMeasure.setText(inventoryItem.getMeasurement());
			genericName.setText(inventoryItem.getName());
			bestBeforeField.setText(inventoryItem.getExpireDateString());
			freezeDateField.setText(inventoryItem.getFreezerDateString());
			
			// Two space-separated parts give the amount and the currency code; "3.5 EUR" puts
			// "3.5" in the field and "EUR" in currencyCode. One part is parsed whole as a number,
			// and any parse failure leaves the price field as it was.
			if(!TextUtils.isEmpty(inventoryItem.getAvgPrice())){
				String values[] = inventoryItem.getAvgPrice().split(" ");				
				if(values.length>1){
					currencyCode = values[1];
					try {
						price.setText(String.valueOf(Double.parseDouble(values[0].trim())));
					} catch (Exception e) {
					}
				}
				else{
					try {
						price.setText(String.valueOf(Double.parseDouble(inventoryItem.getAvgPrice())));	 
					} catch (Exception e) {
					}				
				}							
			}

			minQuantity.setText(String.valueOf(inventoryItem.getMinQuantity()));
			genericName.setEnabled(isNew);
			// Zero or negative stored quantities show as 1.
			quantity.setText(String.valueOf(inventoryItem.getQuantity() > 0 ? inventoryItem
					.getQuantity() : 1));
			selectCurrentGroup();

			// Stored barcodes are fetched only with a network connection; otherwise a no-network
			// message shows. With no barcodes, the loader hides and the no-data text appears.
			if (inventoryItem.getUpcData() != null
					&& !inventoryItem.getUpcData().trim().equalsIgnoreCase("")) {
				if (SyncHelper.isNetworkAvailable(this)) {
					new BarcodeInfoTask().execute(inventoryItem.getUpcData());
				}else{
					noDataText.setVisibility(View.VISIBLE);
					noDataText.setText(getResources().getString(R.string.txt_no_network));
					loader.setVisibility(View.GONE);
				}
			}else{
				loader.setVisibility(View.GONE);
				noDataText.setVisibility(View.VISIBLE);
			}
			
		}
	}

	/**
	 * Rebuilds group counts and the spinner contents from DataStore; synchronized so two rebuilds
	 * do not interleave on the shared map and adapter.
	 */
	private synchronized void loadGroups() {
		boolean found = false;

		if (groupCounts == null) {
			groupCounts = new HashMap<>();
		} else {
			groupCounts.clear();
		}

		groupAdapter.clear();

		ArrayList<ShoppingListItem> list = DataStore.getPantryItems();

		for (ShoppingList shoppingList : DataStore.getPantryLists()) {
			// Skip duplicates
			if ("All Groups".equals(shoppingList.getName())) {

				// Only the first stored "All Groups" is counted, with its own items plus every
				// ungrouped item; id 5 holding 2 items plus 3 items with list id 0 gives 5, and an
				// id of 0 is counted once.
				if (!found) {
					found = true;
					int count = 0;
					if (shoppingList.getId() != 0) {
						count += countItemsInGroup(list, shoppingList.getId());
					}
					count += countItemsInGroup(list, 0);
					groupCounts.put(shoppingList, count);
				}
			} else {
				groupCounts.put(shoppingList,
						countItemsInGroup(list, shoppingList.getId()));
			}
		}

		// The added entry is never put into groupCounts, so the spinner shows its name without a
		// count.
		if (!found) {
			// Add an "All Groups" entry at the top of the list
			ShoppingList all = new ShoppingList();
			all.setId(0);
			all.setName("All Groups");
			groupAdapter.add(all);
		}

		List<ShoppingList> sortList = new ArrayList<>();
		sortList.addAll(groupCounts.keySet());
		// "All Groups" always sorts first; the rest follow by name using case-sensitive String
		// ordering.
		Collections.sort(sortList, new Comparator<ShoppingList>() {
			@Override
			public int compare(ShoppingList shoppingList,
					ShoppingList shoppingList2) {
				if ("All Groups".equals(shoppingList.getName())) {
					return -1;
				} else if ("All Groups".equals(shoppingList2.getName())) {
					return 1;
				}

				return shoppingList.getName().compareTo(shoppingList2.getName());
			}
		});
		for (ShoppingList shoppingList : sortList) {
			groupAdapter.add(shoppingList);
		}

		groupAdapter.notifyDataSetChanged();
	}
	/**
	 * openAddMissingUpc is used for calling AddMissingUPCActivity
	 * @param upcInfo: containing the UPC information.
	 */
	public void openAddMissingUpc(UPCProductInfo upcInfo) {

		Intent sendIntent = new Intent(this, AddMissingUPCActivity.class);
		sendIntent.putExtra("barcode_item", upcInfo.getUpc());
		sendIntent.putExtra("GENERIC_NAME", inventoryItem.getName());
		sendIntent.putExtra("ADD_UPC_ONLY", true);
		startActivityForResult(sendIntent, 111);

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The integrator returns a result only for its own scan request; a scanned code is passed
		// on to AddMissingUPCActivity, and a cancelled scan has null contents and does nothing.
		IntentResult scanResult = IntentIntegrator
				.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) {
			// handle scan result
			String barcode = scanResult.getContents();
			if (barcode != null) {
				Intent sendIntent = new Intent(this, AddMissingUPCActivity.class);
				sendIntent.putExtra("barcode_item", barcode);
				sendIntent.putExtra("GENERIC_NAME", inventoryItem.getName());
				sendIntent.putExtra("ADD_UPC_ONLY", true);
				startActivityForResult(sendIntent, 111);
			}

		}

		// On success the returned code is merged into the item's comma-separated barcodes: split,
		// drop the empty string that splitting "" yields, add, join. The HashSet collapses
		// duplicates and does not keep order, so "111,222" plus "222" still holds two codes.
		if (requestCode == 111) {
			// Make sure the request was successful
			if (resultCode == Activity.RESULT_OK) {
				String barcode = intent.getStringExtra("barcode_item");
				Set<String> upcSet = new HashSet<>(Arrays.asList(inventoryItem.getUpcData().split(",")));
				upcSet.remove("");

				// Add upc to current list
				if (barcode != null && !barcode.equals("")) {
					upcSet.add(barcode);
					inventoryItem.setUpcData(TextUtils.join(",", upcSet));
				}
				DataStore.savePantryItem(inventoryItem);
				// Repopulating reloads the form and refetches barcode details, keeping the name
				// field's current editable state.
				populateFields(genericName.isEnabled());
			}

		}
	}
	/**
	 * Use BarcodeInfoTask to fetch the UPCs
	 */
	private class BarcodeInfoTask extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(AddInventoryItem.this);
			String username = sharedPref.getString("sync_user", null);
			String password = sharedPref.getString("sync_pass", null);

			String resultString = null;

			try {
				JSONObject data = new JSONObject();
				data.put("username", username);
				data.put("password", password);
				// login_source is sent only when it has been stored.
				if (sharedPref.contains("login_source")) {
					data.put("login_source",
							sharedPref.getString("login_source", ""));
				}

				data.put("barcodes", params[0]);

				resultString = FoodPlannerUtils.postJson(data, "https://www.mealapp.example/api/",
						"getBarcodeInfos", "UTF-8");



			} catch (IOException e) {
				Log.e("Food Planner", "IOException", e);
				// "retry" is not valid JSON, so onPostExecute ends in the generic error toast.
				resultString = "retry";
			} catch (JSONException e) {
				Log.e("Food Planner", "JSONException", e);
				resultString = null;
			}
			return resultString;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread; a failure while dismissing is ignored so the result is still
			// handled.
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
			Log.e("DevTag", "Fetch UPC "+result);
			try {
				JSONObject resultJson = new JSONObject(result);

				String status = resultJson.optString("status");



				// A success reply carries data.upcInfos, an array Gson maps onto UPCProductInfo;
				// the list and its adapter are rebuilt each time.
				if (status.equals("SUCCESS")) {


					JSONObject data = resultJson.getJSONObject("data");

					Type productsType = new TypeToken<List<UPCProductInfo>>(){}.getType();
					upcInfos.clear();
					upcInfos.addAll(gson.fromJson(data.getJSONArray("upcInfos").toString(), productsType));
					if (!upcInfos.isEmpty()) {
						loader.setVisibility(View.GONE);
						upcAdapter = new UpcAdapter(AddInventoryItem.this, upcInfos);
						upcList.setLayoutManager(new LinearLayoutManager(AddInventoryItem.this));
						upcList.setAdapter(upcAdapter);
						suggestionAdapter.notifyDataSetChanged();
                            
					}else{
						noDataText.setVisibility(View.VISIBLE);
						loader.setVisibility(View.GONE);
					}
				}else {
					// Non-success replies show the server's message, or a fallback when it has
					// none.
					showMessage(AddInventoryItem.this,resultJson.optString("message", "An error Occured. Please try again."), Toast.LENGTH_LONG);
				}
				
			} catch (JSONException e) {
				Log.e("Food Planner", "JSONException", e);
				showMessage(AddInventoryItem.this, "An error Occured. Please try again.", Toast.LENGTH_LONG);
			}

			// The loader is hidden on every path, including errors.
			loader.setVisibility(View.GONE);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request: hides the no-data text and shows the
			// loader.
			super.onPreExecute();
			noDataText.setVisibility(View.GONE);
			loader.setVisibility(View.VISIBLE);
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_inventory_item);
		setupToolbar();
		setScreenOrientation(1);
		try {
			// Uses the currency of the default locale's country; an empty country falls back to
			// USD, and Currency.getInstance throws IllegalArgumentException for unsupported
			// countries, caught below with the same fallback.
			currencyCode = (Locale.getDefault() != null && Locale.getDefault().getCountry() != null
					&& !Locale.getDefault().getCountry().equals("") && Currency.getInstance(Locale.getDefault()) != null)?Currency.getInstance(Locale.getDefault()).getCurrencyCode() : "USD";
		} catch (IllegalArgumentException e) {
			currencyCode = "USD";
		}
		
		setToolbarTitle(R.string.add_pantry_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		addUpcButton = (Button) findViewById(R.id.btn_add_new_upc);
		upcList = (RecyclerView) findViewById(R.id.list_upc);
		noDataText = (TextView) findViewById(R.id.tv_no_data);
		loader = (SpinKitView) findViewById(R.id.loader);
		loader.setVisibility(View.GONE);
		bestBeforeField = (EditText) findViewById(R.id.et_bestBefore);
		currency = (EditText) findViewById(R.id.et_currency);
		defaultMeasure = (EditText) findViewById(R.id.et_defaultMeasure);
		freezeDateField = (EditText) findViewById(R.id.et_freezeDate);
		genericName = (AutoCompleteTextView) findViewById(R.id.et_genericName);
		quantity = (EditText) findViewById(R.id.et_qty);
		minQuantity = (EditText) findViewById(R.id.et_minQty);
		price = (EditText) findViewById(R.id.et_price);
		groupSpinner = (Spinner) findViewById(R.id.spinner_inventory_groups);
		findViewById(R.id.add).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {


					// Plus button adds one, so "2" becomes "3.0"; unparsable text resets to 1.
					double val = Double.parseDouble(quantity.getText()
							.toString());
					val = val + 1;
					quantity.setText(String.valueOf(val));

				} catch (Exception e) {
					quantity.setText(String.valueOf(1));
				}

			}
		});

		findViewById(R.id.sub).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {

					// Minus button never goes below 1: "1.5" drops to 0.5 and is raised to 1.0.
					double val = Double.parseDouble(quantity.getText()
							.toString());
					val = val - 1;
					if (val < 1) {
						val = 1;
					}
					quantity.setText(String.valueOf(val));

				} catch (Exception e) {
					quantity.setText(String.valueOf(1));
				}

			}
		});
		saveButton = (Button) findViewById(R.id.btn_save);
		addUpcButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				scanUpc();
			}
		});

		currency.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showCurrencyPicker();

			}
		});

		// Placeholder goes first so dialog position 0 is the "please select" row.
		Unit defaultUnit =  new Unit();
		defaultUnit.setId("--PLEASE SELECT--");
		measures.add(defaultUnit);
		measures.addAll(DataStore.getUnits());

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveItem();
			}
		});

		bestBeforeField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker(1);
			}
		});
		freezeDateField.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePicker(2);
			}
		});

		defaultMeasure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDefaultMeasureDialog();
			}
		});

		// Both row methods inflate a fresh row each call, use black text and append the group's
		// count when it is above zero, such as "Fridge (4)"; an id of Integer.MIN_VALUE never
		// shows a count.
		groupAdapter = new ArrayAdapter<ShoppingList>(this,
				android.R.layout.simple_list_item_1, android.R.id.text1) {
			@Override
			public int getCount() {
				return super.getCount();
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
				TextView text = (TextView) view.findViewById(android.R.id.text1);
				text.setTextColor(Color.BLACK);
				ShoppingList item = getItem(position);
				int count = 0;

				if (item.getId() != Integer.MIN_VALUE
						&& groupCounts.containsKey(item)) {
					count = groupCounts.get(item);
				}

				if (count > 0) {
					text.setText(item.getName() + " (" + count + ")");
				} else {
					text.setText(item.getName());
				}

				return view;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
				TextView text = (TextView) view.findViewById(android.R.id.text1);
				text.setTextColor(Color.BLACK);
				ShoppingList item = getItem(position);
				int count = 0;

				if (item.getId() != Integer.MIN_VALUE
						&& groupCounts.containsKey(item)) {
					count = groupCounts.get(item);
				}

				if (count > 0) {
					text.setText(item.getName() + " (" + count + ")");
				} else {
					text.setText(item.getName());
				}

				return view;
			}
		};
		groupAdapter
		.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		groupSpinner.setAdapter(groupAdapter);

		// Edit mode is chosen by the INVENTORY_ITEM long id; an unknown id shows a toast, finishes
		// the screen and skips the rest of setup.
		if (getIntent().hasExtra("INVENTORY_ITEM")) {
			inventoryItem = DataStore.getPantryItemById(getIntent().getLongExtra(
					"INVENTORY_ITEM", 0));
			if (inventoryItem == null) {
				showMessageRes(AddInventoryItem.this, R.string.no_result_found,
						Toast.LENGTH_LONG);
				AddInventoryItem.this.finish();
				return;
			}
		}

		// Groups are loaded before populateFields so selectCurrentGroup can find the item's group.
		loadGroups();

		if (inventoryItem != null) {
			populateFields(false);
		}
		// Suggestions come from a snapshot of pantry items taken here and start after two typed
		// characters.
		suggestionAdapter= new SuggestionAdapter(this, R.layout.single_suggestion_item, new ArrayList<ShoppingListItem>(DataStore.getPantryItems()));
		genericName.setThreshold(2);
		genericName.setAdapter(suggestionAdapter);
		genericName.setOnFocusChangeListener(new View.OnFocusChangeListener() {


			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Leaving the name field with no item loaded looks the trimmed name up; a match
				// fills the form and keeps the name editable.
				if (!hasFocus&& inventoryItem == null) {
					if (genericName != null
							&& !genericName.getText().toString().trim()
							.equalsIgnoreCase("")) {
						String text = genericName.getText().toString().trim();
						inventoryItem = DataStore.getPantryItemByName(text);
						if (inventoryItem != null) {
							populateFields(true);
						}
					}
				} 

			}
		});

		genericName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i,
					long l) {
				// Picking a suggestion loads that item and locks the name; a null pick clears the
				// field.
				inventoryItem = (ShoppingListItem) adapterView.getItemAtPosition(i);
				if (inventoryItem != null) {
					populateFields(false);
				} else {
					genericName.setText("");
				}
			}
		});

	}

	/**
	 * Used for deleting the upc associated with the inventory item
	 * @param upcInfo: the UPC to remove
	 */
	public void removeUpc(UPCProductInfo upcInfo) {
		
		
		// Removes the barcode from the comma-separated set and saves even when nothing changed,
		// such as a null upcInfo; the list is then refreshed from upcInfos, or refetched when no
		// adapter exists yet.
		if (inventoryItem != null) {
			String barcode = upcInfo!=null?upcInfo.getUpc():"";
			Set<String> upcSet = new HashSet<>(Arrays.asList(inventoryItem.getUpcData().split(",")));
			
			if (barcode != null && !barcode.equals("")) {
				upcSet.remove(barcode);
				inventoryItem.setUpcData(TextUtils.join(",", upcSet));
			} 
			DataStore.savePantryItem(inventoryItem);
			if (upcInfos != null) {
				upcInfos.remove(upcInfo);

			}
			
			if(upcAdapter!=null){
				upcAdapter.notifyDataSetChanged();
			}else{
				new BarcodeInfoTask().execute(inventoryItem.getUpcData());
				

			}
			


		}
	}
}

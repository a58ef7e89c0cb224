/*
 * Loads one grocery item chosen by the "GROCERYID" intent extra, shows it in an edit form, and
 * writes changes back to DataStore. onCreate finds the item, fills the form through populateFields
 * and populateCategories, and wires the buttons, the measure auto-complete and the category
 * spinner. saveGrocery copies the form into the item and saves it. It runs on back press, on every
 * options item and after a price is added, and it refuses to save a non-numeric quantity. The
 * fields grocery, selectedProduct and typedMeasure are shared between the auto-complete listener,
 * populateFields and saveGrocery. The list, new-list, new-category and price dialogs change the
 * item and save it through DataStore themselves.
 */
package dk.gartania.madplan.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import dk.gartania.madplan.android.adapter.ItemFilterAdapter;
import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.Category;
import dk.gartania.madplan.android.model.GroceryItem;
import dk.gartania.madplan.android.model.GroceryList;
import dk.gartania.madplan.android.model.Unit;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class GroceryEditActivity extends MyActivity {
	/**
	 * Item being edited, picked in onCreate by matching its id. Every other method dereferences
	 * it, so it must be found there.
	 */
	private GroceryItem grocery;
	private EditText itemNameEdit;
	private EditText quantityEdit;
	private AutoCompleteTextView measureEdit;
	private EditText commentEdit;
	private TextView pricesView;
	private Spinner categorySpinner;
	private Button listsButton;
	/**
	 * Localized name for the "no category" choice. It is sorted first in the spinner, and
	 * saveGrocery maps it to category id -1.
	 */
	private String uncategorizedName;
	private ArrayAdapter<String> categoryAdapter;

	private ItemFilterAdapter suggestionAdapter;
	/**
	 * Unit matched to the measure field. It is set by the auto-complete click and by the lookups
	 * in populateFields, and saveGrocery looks it up again when the field text no longer equals
	 * its single name.
	 */
	private Unit selectedProduct;
	/**
	 * Raw measure text captured at save time. Picking a suggestion sets it to null.
	 */
	private String typedMeasure = null;

	private ArrayList<Object> lists = new ArrayList<Object>();
	/**
	 * Lists the grocery is already on come first, and each group is sorted by name. For example, B
	 * (on), A (off) and C (on) sort as B, C, A.
	 */
	private void showListPicker() {
		ArrayList<GroceryList> lists = DataStore.getGroceryLists();
		Collections.sort(lists, new Comparator<GroceryList>() {
			@Override
			public int compare(GroceryList lhs, GroceryList rhs) {
				boolean lhsOnList = grocery.isOnList(lhs.getId());
				boolean rhsOnList = grocery.isOnList(rhs.getId());

				if (lhsOnList && !rhsOnList) return -1;
				if (!lhsOnList && rhsOnList) return 1;

				return lhs.getName().compareTo(rhs.getName());
			}
		});

		// names and checked are parallel to the sorted lists. checked is final because the
		// multi-choice listener writes it and the OK handler reads it.
		String[] names = new String[lists.size()];
		final boolean checked[] = new boolean[lists.size()];
		for (int i = 0; i != names.length; i++) {
			names[i] = lists.get(i).getName();
			checked[i] = grocery.isOnList(lists.get(i).getId());
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select lists");
		builder.setMultiChoiceItems(names, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int index, boolean newValue) {
				checked[index] = newValue;
			}
		});
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Applies the ticks. A missing id is added once, and an unticked id is removed
				// until isOnList is false, which clears any repeats of that id.
				for (int i = 0; i != lists.size(); i++) {
					long listId = lists.get(i).getId();
					if (checked[i]) {
						if (!grocery.isOnList(listId)) {
							grocery.addToList(listId);
						}
					} else {
						while (grocery.isOnList(listId)) {
							grocery.removeFromList(listId);
						}
					}
				}

				// Saved straight away, without going through saveGrocery's form checks.
				DataStore.saveGrocery(grocery);

				updateListsButton();
			}
		});
		builder.setNeutralButton(R.string.dialog_createnew, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog.Builder createListDialog = new AlertDialog.Builder(GroceryEditActivity.this);
				createListDialog.setTitle(R.string.dialog_createnew);

				final EditText nameEdit = new EditText(GroceryEditActivity.this);

				createListDialog.setView(nameEdit);
				// Empty placeholder. The real handler is attached to the button after show(),
				// because the button exists only then, and a View listener there keeps the dialog
				// open when the name is rejected.
				createListDialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}

				});


				final AlertDialog newDialog=createListDialog.create();
				newDialog.show();

				Button createButton = (Button)newDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				createButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						// A blank name does nothing, and the dialog stays open.
						if (nameEdit.getText().toString().trim().length()>0) {
							String typedName = nameEdit.getText().toString().trim();
							boolean exists = false;
							ArrayList<GroceryList> groceryLists = DataStore.getGroceryLists();
							if (groceryLists != null && groceryLists.size() > 0) {
								Iterator<GroceryList> iterator = groceryLists.iterator();
								while (iterator.hasNext()) {
									// Duplicate check ignores case, so "Weekly" clashes with
									// "weekly".
									if (iterator.next().getName().equalsIgnoreCase(typedName)) {
										exists = true;
										break;
									}
								}
							}
							if (!exists) {
								GroceryList newList=new GroceryList();
								newList.setName(typedName);
								DataStore.saveGroceryList(newList);
								grocery.addToList(newList.getId()); // So the list is selected when coming back to the selection dialog.
								// The picker is rebuilt from DataStore, so the new list appears
								// ticked.
								showListPicker();
								newDialog.dismiss();
							} else {
								showMessage("Error", "Error - List Exists");
							}
						}
					}
				});
			}
		});
		builder.show();
	}


	/**
	 * One-button message dialog used for the duplicate-name errors.
	 */
	private void showMessage(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.show();
	}


	/**
	 * Button text joins, in alphabetical order, the names of the lists the grocery is on. For
	 * example, Party and Home give "Home, Party", and no lists gives "---".
	 */
	private void updateListsButton() {
		ArrayList<GroceryList> lists = DataStore.getGroceryLists();
		Collections.sort(lists, new Comparator<GroceryList>() {
			@Override
			public int compare(GroceryList lhs, GroceryList rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}
		});

		String listsSummary = "";
		for (int i = 0; i != lists.size(); i++) {
			if (grocery.isOnList(lists.get(i).getId())) {
				if (listsSummary.length() > 0) listsSummary += ", ";
				listsSummary += lists.get(i).getName();
			}
		}

		if (listsSummary.length() == 0) {
			listsSummary = "---";
		}

		listsButton.setText(listsSummary);
	}


	/**
	 * Splits the stored amount at its first space into a number part and a unit part. For "500 g",
	 * "500" goes through extractNumbers and "g" is looked up by spelling. If that fails, the
	 * stored amount unit is tried, and if that also fails, "g" is shown as typed.
	 */
	private void populateFields() {
		if (grocery.getAmount() != null) {
			String amountString = grocery.getAmount();
			amountString = amountString.trim();

			// Try to separate the amount (the first word) from any unit
			String[] split = amountString.split(" ", 2);
			String amountPart;
			if (split.length == 1) {
				// Just an amount - possibly with text in front
				amountPart = FoodPlannerUtils.extractNumbers(split[0]);
			} else if(split.length ==2){
				// A number and something else ... possibly text in front.
				amountPart = FoodPlannerUtils.extractNumbers(split[0]);
				String potentialUnitName = split[1];

				// Check if we can extract the unit name.
				selectedProduct = DataStore.findUnitBySpelling(potentialUnitName);
				if (selectedProduct == null && grocery.getAmountUnit() != null) {
					selectedProduct = DataStore.findUnitBySpelling(grocery.getAmountUnit());
				}

				if (selectedProduct != null) {
					// Worked. Put it in the measure edit text field
					measureEdit.setText(selectedProduct.getNameSingle());
				} else if (potentialUnitName != null) {
					measureEdit.setText(potentialUnitName);
				}
			}
			else  {
				amountPart = FoodPlannerUtils.extractNumbers(split[0]);
			}

			// A parsable amount is reformatted. Otherwise the extracted text is shown unchanged,
			// and a missing amount shows "1".
			try {
				double amount = Double.parseDouble(amountPart);
				quantityEdit.setText(FoodPlannerUtils.formatAmount(amount));
			} catch (Exception e) {
				quantityEdit.setText(amountPart);
			}
		} else {
			quantityEdit.setText("1");
		}

		// Look up the measure that would currently be used (if a conversion was performed now)
		if (measureEdit.getText().toString().trim().equals("")) {
			String ingredientUnitName = FoodPlannerUtils.getIngredientUnitName(grocery);
			if (ingredientUnitName != null) {
				measureEdit.setText(ingredientUnitName);
				selectedProduct=DataStore.findUnitBySpelling(ingredientUnitName);
			}
		}

		commentEdit.setText(grocery.getComment());

		pricesView.setText(grocery.formatPrices());
	}

	/**
	 * Rebuilds the spinner adapter from scratch. It also runs again after a category is created.
	 */
	private void populateCategories() {
		categoryAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item);
		categorySpinner.setAdapter(categoryAdapter);

		boolean hasUncat = false;
		ArrayList<dk.gartania.madplan.android.model.Category> cats = DataStore.getGroceryCats();
		for (dk.gartania.madplan.android.model.Category cat : cats) {
			if (cat.getName().equalsIgnoreCase("UNCATEGORIZED")) hasUncat = true;
			categoryAdapter.add(cat.getName());
		}
		// The localized uncategorized entry is added only when no stored category is named
		// "UNCATEGORIZED", ignoring case.
		if (!hasUncat) {
			categoryAdapter.add(this.uncategorizedName);
		}

		categoryAdapter.sort(new Comparator<String>() {
			@Override
			public int compare(String lhs, String rhs) {
				// Put the UNCATEGORIZED category first (if present)
				// Sort the remaining items alphabetically

				if (lhs.equals(uncategorizedName)) return -1;
				if (rhs.equals(uncategorizedName)) return 1;

				return lhs.compareTo(rhs);
			}
		});

		// Selects the item's category by matching its name. If several entries have that name, the
		// last match wins.
		dk.gartania.madplan.android.model.Category currentCategory = DataStore.getGroceryCatById(grocery.getCategoryId());
		if (currentCategory != null) {
			for (int i = 0; i != categoryAdapter.getCount(); i++) {
				if (categoryAdapter.getItem(i).equals(currentCategory.getName())) {
					categorySpinner.setSelection(i);
				}
			}
		}

		// Added after sorting so it is always the last entry. The spinner listener treats the last
		// position as "create category", so this order must hold.
		categoryAdapter.add("Add new category");
		categoryAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns false and changes nothing when isNumericAmount rejects the quantity. Otherwise it
	 * copies name, amount, unit, comment and category into the item, saves it, and returns true.
	 * Callers pass null for the view.
	 */
	public boolean saveGrocery(View saveButton) {
		typedMeasure = measureEdit.getText().toString();

		// Measure name that would currently be used (if a conversion was performed now)
		String currentLiveMeasureName = FoodPlannerUtils.getIngredientUnitName(grocery);

		if (!FoodPlannerUtils.isNumericAmount(quantityEdit.getText().toString().trim())) {
			showSimpleDialog("Error", getResources().getString(R.string.err_amount_invalid));
			return false;
		}
		else{

			grocery.setItemName(itemNameEdit.getText().toString().trim());

			grocery.setAmount(quantityEdit.getText().toString().trim());

			// When the user edited the text after a unit was matched, the unit is looked up again.
			// For example, "gram" is picked and then changed to "kg", so "kg" is looked up, and an
			// unknown spelling leaves selectedProduct null.
			if (selectedProduct!=null && !typedMeasure.trim().equalsIgnoreCase(selectedProduct.getNameSingle())) {
				selectedProduct = DataStore.findUnitBySpelling(typedMeasure.trim());
			}
			// A resolved unit is stored by id. Free text is stored only when it differs, ignoring
			// case, from the current live name. Otherwise the amount unit is left as it was.
			if (selectedProduct!=null) {
				grocery.setAmountUnit(selectedProduct.getId());
			} else {
				if(typedMeasure!=null)
					if (!typedMeasure.trim().equalsIgnoreCase(currentLiveMeasureName)) {
						grocery.setAmountUnit(typedMeasure);
					}
			}

			grocery.setComment(commentEdit.getText().toString().trim());

			// The "Add new category" entry is skipped, so no category of that name is ever created
			// here.
			String categoryName = (String)categorySpinner.getSelectedItem();
			if (categoryName != null && !categoryName.equals("Add new category")) {
				if (categoryName.equals(uncategorizedName)) {
					grocery.setCategoryId(-1);
				} else {
					dk.gartania.madplan.android.model.Category category = DataStore.getOrCreateGroceryCat(categoryName);
					if (category != null) {
						grocery.setCategoryId(category.getId());
					}
				}
			}
			DataStore.saveGrocery(grocery);
		}

		return true;
	}

	/**
	 * Opens a dialog that appends a "unit=price" entry to the comma-separated prices string.
	 */
	public void addPrice(View addButton) {
		final AlertDialog.Builder innerDialog = new AlertDialog.Builder(GroceryEditActivity.this);
		innerDialog.setTitle(R.string.grocery_edit_addprices_header);
		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_addgroceryprice, null);
		final EditText unitEdit;
		final EditText priceEdit;
		unitEdit = (EditText) layout.findViewById(R.id.unit);
		priceEdit = (EditText) layout.findViewById(R.id.price);
		innerDialog.setView(layout);
		innerDialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				String newUnitText = unitEdit.getText().toString().trim();
				String newPriceText = priceEdit.getText().toString().trim();

				try {
					// Each price is stored as "unit=price" and entries are separated by commas, so
					// a unit cannot contain a space, a comma or an equals sign.
					if(newUnitText.indexOf(" ")!=-1 || newUnitText.indexOf(",")!=-1 || newUnitText.indexOf("=")!=-1) {
						showToast(getBaseContext(),"Unit can not contain spaces, commas or equals signs",Toast.LENGTH_LONG);
						return;
					}

					String pricesText = grocery.getPrices();
					if (pricesText == null) pricesText = "";

					if (pricesText.length() > 0) {
						pricesText += ",";
					}

					// parseDouble normalizes the price text. For example, "kg=25.0" plus unit
					// "stk" and price "3" becomes "kg=25.0,stk=3.0". A parse failure throws before
					// setPrices, so the prices stay unchanged.
					pricesText += newUnitText + "=" + Double.parseDouble(newPriceText);

					grocery.setPrices(pricesText);

					// Saves the whole form, not just the price. If the quantity is invalid, the
					// save is refused, but the new prices string stays set on the in-memory item.
					saveGrocery(null);

					pricesView.setText(grocery.formatPrices());
				} catch (NumberFormatException ex) {
					showToast(getBaseContext(), "Could not parse " + newPriceText + " as number.", Toast.LENGTH_LONG);
				}
			}
		});

		innerDialog.show();
	}

	/**
	 * Clears the prices only in memory. They are persisted by the next saveGrocery.
	 */
	public void clearPrices(View clearButton) {
		grocery.setPrices("");
		pricesView.setText("");
	}

	/**
	 * Leaving is blocked while the quantity is invalid. saveGrocery shows the error, and the
	 * screen stays open.
	 */
	@Override
	public void onBackPressed() {
		if (saveGrocery(null)) {
			super.onBackPressed();
		}
	}

	/** 
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.grocery_edit);

		setupToolbar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Find our grocery
		ArrayList<GroceryItem> groceries = DataStore.getGroceries();
		// The extra defaults to 0 when absent, and the last item with a matching id is kept.
		for (int i = 0; i != groceries.size(); i++) {
			if (groceries.get(i).getId() == this.getIntent().getLongExtra("GROCERYID", 0)) {
				this.grocery = groceries.get(i);
			}
		}

		setActivityTitle(grocery.getItemName());

		uncategorizedName = getResources().getString(R.string.groceries_uncategorized);
		String defaultListName = getResources().getString(R.string.grocerieslist_default);

		itemNameEdit = (EditText) findViewById(R.id.itemname);
		quantityEdit = (EditText) findViewById(R.id.et_qty);
		measureEdit=(AutoCompleteTextView ) findViewById(R.id.et_measure) ;
		commentEdit = (EditText) findViewById(R.id.comment);
		pricesView = (TextView) findViewById(R.id.prices);
		categorySpinner =(Spinner) findViewById(R.id.category);
		listsButton = (Button) findViewById(R.id.list);

		// Now, try to modify them based on the current grocery
		itemNameEdit.setText(this.grocery.getItemName() != null ? this.grocery.getItemName() : "");
		// Runs before the adapter is attached, so the measure text it sets does not come from a
		// suggestion click.
		populateFields();

        //this will be used by our suggestion adapter
        ArrayList<Unit> units=new ArrayList<Unit>();
		units.addAll(DataStore.getUnits());


		this.suggestionAdapter=new ItemFilterAdapter(this,R.layout.single_suggestion_item,units);
		measureEdit.setThreshold(0);//will start showing hint/suggestions after the first character is introduced
		measureEdit.setAdapter(this.suggestionAdapter);

		measureEdit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?>   parent, View view, int position, long id) {
				// Picking a suggestion stores the Unit and clears typedMeasure. Setting the text
				// to the unit's single name means saveGrocery will not look it up again.
				selectedProduct= (Unit) (parent.getItemAtPosition(position));
				if (selectedProduct!=null){
					typedMeasure=null;
					measureEdit.setText(selectedProduct.getNameSingle());
				}
			}
		});

		// Setup additional buttons
		findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Adds 1 to a parsable quantity. Text that cannot be parsed resets it to 1.
					double d = Double.parseDouble(quantityEdit.getText().toString()) + 1;
					quantityEdit.setText(FoodPlannerUtils.formatAmount(d));
				} catch (Exception exp) {
					quantityEdit.setText(String.valueOf(1));
				}
			}
		});

		findViewById(R.id.sub).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					double d = Double.parseDouble(quantityEdit.getText().toString()) - 1;
					// Clamps at 1. For example, 1.5 becomes 0.5 and is then raised to 1.
					d = (d < 1) ? 1 : d;
					quantityEdit.setText(FoodPlannerUtils.formatAmount(d));
				} catch (Exception e) {
					quantityEdit.setText(String.valueOf(1));
				}
			}
		});

		populateCategories();
		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
									   int arg2, long arg3) {
				// The last position is the "Add new category" entry that populateCategories
				// appends.
				if(arg2==categoryAdapter.getCount()-1){

					AlertDialog.Builder createCatDialog = new AlertDialog.Builder(GroceryEditActivity.this);
					createCatDialog.setTitle(R.string.groceries_createnewcat);

					final EditText nameEdit = new EditText(GroceryEditActivity.this);

					createCatDialog.setView(nameEdit);
					createCatDialog.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}

					});

					final AlertDialog newDialog=createCatDialog.create();
					newDialog.show();

					Button createButton = (Button)newDialog.getButton(DialogInterface.BUTTON_POSITIVE);
					createButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							String newCat = nameEdit.getText().toString().trim();

							// An empty name or the reserved entry text is ignored, and the dialog
							// stays open.
							if (newCat == null || newCat.length() == 0 || newCat.equals("Add new category")) {
								return;
							}

							// Check whether it exists already
							boolean exists = false;

							ArrayList<Category> groceryCats = DataStore.getGroceryCats();
							if (groceryCats != null && groceryCats.size() > 0) {
								Iterator<Category> iterator = groceryCats.iterator();
								while (iterator.hasNext()) {
									// Duplicate check ignores case, like the list-name check.
									if (iterator.next().getName().equalsIgnoreCase(newCat)) {
										exists = true;
										break;
									}
								}
							}

							if (exists) {
								showMessage("Error", "Error - Category Exists");
							} else {
								// The new category is assigned and saved at once, and the spinner
								// is rebuilt so it shows the new category selected.
								dk.gartania.madplan.android.model.Category category = DataStore.getOrCreateGroceryCat(newCat);
								grocery.setCategoryId(category.getId());
								DataStore.saveGrocery(grocery);
								populateCategories();
								newDialog.dismiss();
							}
						}
					});

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});

		listsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showListPicker();

			}
		});

		setToolbarTitle(R.string.groceryedit);
		setToolbarSubtitle(grocery.getItemName());

		updateListsButton();

		// The keyboard starts hidden even though the form has text fields.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item saves first. The result is ignored, so navigation goes ahead even when
		// the save is refused.
		saveGrocery(null);
		return super.onOptionsItemSelected(item);
	}
}

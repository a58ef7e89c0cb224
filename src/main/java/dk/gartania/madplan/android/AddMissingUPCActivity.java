/*
 * Registers a scanned barcode that the app does not yet know, linking it to a pantry item or a
 * grocery entry and sending the product data to the sync server. onCreate reads the barcode and
 * mode flags from the launching intent, builds the unit list, wires the pickers and spinners, and
 * then starts FetchUpcTask, which looks the barcode up on the server and pre-fills and locks form
 * fields. The save button runs validateAndSave, which completes or creates productInfo, finds or
 * creates the pantry item by its generic name and attaches the barcode. It then hands off to
 * saveWithConversion for an existing item or to saveItem, which either uploads through SaveUpcTask
 * or returns the barcode to the caller. productInfo, pantryItem, the three unit fields, currency
 * and progressDialog are shared between the dialogs, the two tasks and the save path.
 */
package dk.gartania.madplan.android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.hbb20.CountryCodePicker;
import com.mynameismidori.currencypicker.CurrencyPicker;
import com.mynameismidori.currencypicker.CurrencyPickerListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import dk.gartania.madplan.android.adapter.SuggestionAdapter;
import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.GroceryItem;
import dk.gartania.madplan.android.model.GroceryList;
import dk.gartania.madplan.android.model.ShoppingList;
import dk.gartania.madplan.android.model.ShoppingListItem;
import dk.gartania.madplan.android.model.Unit;
import dk.gartania.madplan.android.pojo.NutritionalInfo;
import dk.gartania.madplan.android.pojo.UPCProductInfo;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.io.File;
import java.io.IOException;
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

/**
 * Runs in one of three modes set by intent extras: normal inventory add, add as grocery
 * ("add_as_grocery", which hides the inventory options and shows stores), and UPC only
 * ("ADD_UPC_ONLY", which hides item details and only links product data to a generic name).
 */
public class AddMissingUPCActivity extends MyActivity {

    private CircleImageView itemPicture;
    private TextView upcImageLabel;
    private LinearLayout itemDetailsLayout;
    private EditText productNameInput, quantityInput, minQuantityInput, priceInput, currencyInput, measureInput;
    /**
     * The two date fields hold zero-padded year-month-day strings built in showDatePicker and are
     * written to the pantry item only when non-empty. currency starts from the device locale in
     * onCreate and is replaced by the currency picker or by server data; validateAndSave rejects
     * null, blank or the literal text "null".
     */
    private String bestBeforeDate, freezeDate, currency = null;
    private EditText weightInput, itemMeasureInput, defaultMeasureInput, bestBeforeInput, freezeDateInput;
    private AutoCompleteTextView genericNameInput;
    /**
     * Converts productInfo and pantry items to and from JSON for both server tasks.
     */
    private Gson gson = new Gson();
    private TextInputLayout weightLayout;
    private Button saveButton, nutritionalDataButton;
    private CountryCodePicker countryPicker;
    private TextView tvSelectedCountry;
    private RelativeLayout groceryGroupsLayout;
    private TextInputLayout defaultMeasureLayout, itemMeasureLayout;
    private LinearLayout inventoryOptionsLayout;
    /**
     * Index 0 is a placeholder Unit whose id is "--PLEASE SELECT--"; the real units from DataStore
     * follow it. The measure dialogs map the tapped position straight into this list, so the
     * placeholder must stay first.
     */
    private List<Unit> measures = new ArrayList<>();
    /**
     * measure is the unit of the amount being added now; itemMeasure is the package unit, filled
     * from productInfo's measure by FetchUpcTask; selectedUnit is the pantry item's default unit.
     * All three must be set and not the placeholder before validateAndSave continues.
     */
    private Unit measure, itemMeasure, selectedUnit;
    private Spinner inventoryGroupsSpinner, groceryGroupsSpinner;
    /**
     * Items per inventory group, rebuilt by loadGroups and read by the inventory adapter to append
     * a count to each label.
     */
    private HashMap<ShoppingList, Integer> groupCounts;
    private ArrayAdapter<ShoppingList> inventoryGroupAdapter;
    /**
     * Items per store from DataStore, rebuilt by loadStores and read by the store adapter for its
     * labels.
     */
    private HashMap<GroceryList, Integer> storeCounts;
    private ArrayAdapter<GroceryList> storeAdapter;
    private EditText barcodeInput;
    /**
     * Both flags are read once from the intent in onCreate and steer which branch validateAndSave
     * takes.
     */
    private boolean addAsGrocery = false, upcOnly = false;
    /**
     * Shared by FetchUpcTask and SaveUpcTask; each onPreExecute replaces it with a new
     * non-cancelable dialog and each onPostExecute dismisses whatever is current.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds nutrition entries edited before any productInfo exists; validateAndSave copies this
     * set into a new productInfo.
     */
    private Set<NutritionalInfo> nutritionalInfos = new HashSet<NutritionalInfo>();
    /**
     * Either parsed from the lookup response or created in validateAndSave; SaveUpcTask serializes
     * it with Gson as the upload payload.
     */
    private UPCProductInfo productInfo;
    private String barcode;
    private SuggestionAdapter suggestionAdapter;
    /**
     * Can come from the lookup response, from a suggestion tap, or from a name lookup in
     * validateAndSave; null means no pantry item is linked yet.
     */
    private ShoppingListItem pantryItem;
    /**
     * Local file path of the cropped image; null or blank means no image is sent and a tap on the
     * image label opens the cropper again.
     */
    private String imagePath;

    /**
     * Persists the pantry item when one is set. With uploadImage true the activity stays open
     * until SaveUpcTask finishes and closes it; otherwise it closes at once, returning RESULT_OK
     * with the barcode under "barcode_item".
     */
    private void saveItem(boolean uploadImage) {
        if (pantryItem != null) {
            DataStore.savePantryItem(pantryItem);
        }
        if (uploadImage) {
            new SaveUpcTask().execute();
        } else {
            showMessageRes(this, R.string.text_itemsaved, Toast.LENGTH_LONG);
            Intent intent = new Intent();
            intent.putExtra("barcode_item", barcode);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void pickImage() {
        // The crop result comes back through onActivityResult with
        // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
        CropImage.activity().start(this);
    }

    /**
     * Only the positive button changes state; clearing imagePath means no image is uploaded and
     * the next tap on the label starts the cropper again.
     */
    private void confirmRemoveImage() {
        MaterialDialog.Builder dialog = new MaterialDialog.Builder(this);
        dialog.title(R.string.txt_confirm);
        dialog.content(R.string.text_confirmImageRemoval);
        dialog.positiveText(R.string.txt_yes);
        dialog.negativeText(R.string.txt_no);
        dialog.onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
                imagePath = null;
                upcImageLabel.setText(getResources().getString(R.string.text_removeimage));
            }
        });
        dialog.build().show();
    }

    /**
     * Linear count of items whose list id matches; for example, list ids 0, 5, 5 with groupId 5
     * give 2. loadGroups uses id 0 to count items that belong to no group.
     */
    private int countItemsInGroup(ArrayList<ShoppingListItem> itemList, long groupId) {
        int count = 0;
        for (ShoppingListItem item : itemList) {
            if (item.getListId() == groupId) {
                ++count;
            }
        }
        return count;
    }

    private void showDefaultMeasureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.inventory_setdefaultmeasure);

        // Starts on the placeholder at position 0. If the pantry item's stored unit resolves, its
        // position in measures is checked instead; indexOf gives -1 when the unit is not in the
        // list, which leaves no row checked.
        int defaultChecked = 0;
        if (pantryItem != null && pantryItem.getMeasurement() != null && !pantryItem.getMeasurement().equals("")) {
            Unit unit = DataStore.getUnitByName(pantryItem.getMeasurement());
            if (unit != null) {
                defaultChecked = measures.indexOf(unit);
            }
        }
        ArrayAdapter<Unit> itemsAdapter = new ArrayAdapter<Unit>(this,
                android.R.layout.simple_spinner_dropdown_item, measures);
        builder.setSingleChoiceItems(itemsAdapter, defaultChecked, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                // Guards against a position outside the list before the default unit is taken and
                // shown.
                if (measures != null && measures.size() > item) {
                    selectedUnit = measures.get(item);
                    if (selectedUnit != null) {
                        defaultMeasureInput.setText(FoodPlannerUtils.getDisplayName(selectedUnit));
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * Moves the inventory spinner to the group that owns the pantry item; FetchUpcTask calls this
     * after it has linked an item.
     */
    private void selectInventoryGroup() {
        if (pantryItem != null && inventoryGroupsSpinner != null) {
            ShoppingList group = DataStore.getPantryListById(pantryItem.getListId());
            if (group != null) {
                int position = inventoryGroupAdapter.getPosition(group);
                inventoryGroupsSpinner.setSelection(position);
            }
        }
    }

    private void showItemMeasureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.inventory_setdefaultmeasure);

        // Preselects the product's stored measure when it resolves to a known unit, otherwise the
        // placeholder.
        int defaultChecked = 0;
        if (productInfo != null && productInfo.getMeasure() != null && !productInfo.getMeasure().equals("")) {
            Unit unit = DataStore.getUnitByName(productInfo.getMeasure());
            if (unit != null) {
                defaultChecked = measures.indexOf(unit);
            }
        }
        ArrayAdapter<Unit> itemsAdapter = new ArrayAdapter<Unit>(this,
                android.R.layout.simple_spinner_dropdown_item, measures);
        builder.setSingleChoiceItems(itemsAdapter, defaultChecked, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                if (measures != null && measures.size() > item) {
                    // Choosing the package unit also sets the unit of the amount being added, so
                    // both fields agree unless the measure dialog is used afterwards.
                    itemMeasure = measures.get(item);
                    if (itemMeasure != null) {
                        itemMeasureInput.setText(FoodPlannerUtils.getDisplayName(itemMeasure));
                        measure = itemMeasure;
                        measureInput.setText(FoodPlannerUtils.getDisplayName(measure));
                    }
                }
            }
        });
        builder.show();
    }

    private void showMeasureDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.inventory_setdefaultmeasure);

        ArrayAdapter<Unit> itemsAdapter = new ArrayAdapter<Unit>(this,
                android.R.layout.simple_spinner_dropdown_item, measures);
        // Always opens on the placeholder row; picking it stores the placeholder, which
        // validateAndSave then rejects.
        builder.setSingleChoiceItems(itemsAdapter, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                dialog.dismiss();
                if (measures != null && measures.size() > item) {
                    measure = measures.get(item);
                    if (measure != null) {
                        measureInput.setText(FoodPlannerUtils.getDisplayName(measure));
                        // The item measure follows only while its field is still editable and no
                        // package unit is set, so a unit locked by FetchUpcTask is never
                        // overwritten.
                        if (itemMeasureInput.isEnabled() && itemMeasure == null) {
                            itemMeasure = measure;
                            itemMeasureInput.setText(FoodPlannerUtils.getDisplayName(itemMeasure));
                        }
                    }
                }
            }
        });
        builder.show();
    }

    private void openNutritionalInfo() {
        // Request code 310 is matched in onActivityResult. Without productInfo, a temporary one
        // carries only the current nutritionalInfos so they can be edited before the product
        // exists.
        Intent nutIntent = new Intent(this, UPCNutritionalInfoActivity.class);
        if (productInfo != null) {
            nutIntent.putExtra(UPCProductInfo.class.getSimpleName(), productInfo);
        } else {
            UPCProductInfo tempInfo = new UPCProductInfo();
            tempInfo.setNutritionalInfos(nutritionalInfos);
            nutIntent.putExtra(UPCProductInfo.class.getSimpleName(), tempInfo);

        }
        startActivityForResult(nutIntent, 310);
    }

    /**
     * target 1 writes the best-before field and target 2 the freezer field; any other value only
     * closes the dialog.
     */
    private void showDatePicker(final int target) {
        DatePickerDialog.OnDateSetListener ondate = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // DatePicker months are zero-based, so one is added; month and day are padded to
                // two digits, e.g. monthOfYear 2 and day 5 become "03" and "05".
                String month = String.valueOf(monthOfYear + 1);
                String day = String.valueOf(dayOfMonth);
                if ((monthOfYear + 1) < 10) {
                    month = "0" + month;
                }
                if (dayOfMonth < 10) {
                    day = "0" + day;
                }
                String date = year + "-" + month + "-" + day;
                if (target == 1) {
                    bestBeforeDate = date;
                    bestBeforeInput.setText(bestBeforeDate);
                } else if (target == 2) {
                    freezeDate = date;
                    freezeDateInput.setText(freezeDate);
                }
            }
        };
        Calendar c = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(this, ondate, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Setting the minimum to one second before now keeps today selectable while blocking
        // earlier days.
        dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        dialog.show();
    }

    /**
     * Used only when the barcode is attached to a pantry item that already existed. It first
     * points every grocery with the same name at the chosen default unit. It then adds quantity,
     * converted from measure into selectedUnit when the two differ. When the item's stock is kept
     * in another known unit, the user decides whether that stock is converted too, and the save
     * runs from the dialog callback.
     */
    private void saveWithConversion(boolean uploadImage, double quantity) {
        // A usable default unit is non-null and not the placeholder; an id of null also counts as
        // usable here.
        if (selectedUnit != null && (selectedUnit.getId() == null || !selectedUnit.getId().equalsIgnoreCase("--PLEASE SELECT--"))) {
            List<GroceryItem> groceryItems = DataStore.getGroceriesByName(pantryItem.getName());
            if (groceryItems != null && !groceryItems.isEmpty()) {
                // Iterates a copy, so the loop does not depend on the list DataStore returned
                // staying the same while each grocery is saved.
                List<GroceryItem> grocitems = new ArrayList<GroceryItem>(groceryItems);
                for (GroceryItem gItem : grocitems) {
                    if (gItem != null) {
                        gItem.setAmountUnit(selectedUnit.getId());
                        DataStore.saveGrocery(gItem);
                    }
                }
            } else {
                // Falls back to a single lookup when the name query returns nothing.
                GroceryItem gItem = DataStore.getGroceryByName(pantryItem.getName());
                if (gItem != null) {
                    gItem.setAmountUnit(selectedUnit.getId());
                    DataStore.saveGrocery(gItem);
                }
            }

            // The stored unit is missing or already equal to the chosen one (case ignored), so
            // only the new amount needs converting before it is added.
            if (pantryItem.getMeasurement() == null || pantryItem.getMeasurement().equalsIgnoreCase(selectedUnit.getId())) {
                pantryItem.setMeasurement(selectedUnit.getId());
                if (selectedUnit.getId().equalsIgnoreCase(measure.getId())) {
                    pantryItem.setQuantity(quantity + pantryItem.getQuantity());
                } else {
                    double qty = FoodPlannerUtils.convertAmount(measure, selectedUnit, quantity);
                    pantryItem.setQuantity(qty + pantryItem.getQuantity());
                }
                saveItem(uploadImage);
            } else {
                // The stock is kept in a different unit; if that unit resolves, the user is asked
                // whether to convert it.
                final Unit prevUnit = DataStore.getUnitByName(pantryItem.getMeasurement());
                if (prevUnit != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(R.string.inventory_setdefaultmeasureconvertamount);
                    builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Confirming converts the existing stock from its old unit into the
                            // new one first, then adds the new amount converted the same way, so
                            // both parts end up in one unit.
                            double converted = FoodPlannerUtils.convertAmount(prevUnit, selectedUnit, pantryItem.getQuantity());
                            pantryItem.setQuantity(converted);
                            pantryItem.setMeasurement(selectedUnit.getId());
                            if (selectedUnit.getId().equalsIgnoreCase(measure.getId())) {
                                pantryItem.setQuantity(quantity + pantryItem.getQuantity());
                            } else {
                                double qty = FoodPlannerUtils.convertAmount(measure, selectedUnit, quantity);
                                pantryItem.setQuantity(qty + pantryItem.getQuantity());
                            }
                            saveItem(uploadImage);
                        }
                    });
                    builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Declining keeps the stored number and only relabels it with the new
                            // unit before the new amount is added.
                            pantryItem.setMeasurement(selectedUnit.getId());
                            if (selectedUnit.getId().equalsIgnoreCase(measure.getId())) {
                                pantryItem.setQuantity(quantity + pantryItem.getQuantity());
                            } else {
                                double qty = FoodPlannerUtils.convertAmount(measure, selectedUnit, quantity);
                                pantryItem.setQuantity(qty + pantryItem.getQuantity());
                            }
                            saveItem(uploadImage);
                        }
                    });
                    builder.show();
                } else {
                    // The old unit name does not resolve, so nothing can be converted; the item is
                    // relabelled and the amount added.
                    pantryItem.setMeasurement(selectedUnit.getId());
                    if (selectedUnit.getId().equalsIgnoreCase(measure.getId())) {
                        pantryItem.setQuantity(quantity + pantryItem.getQuantity());
                    } else {
                        double qty = FoodPlannerUtils.convertAmount(measure, selectedUnit, quantity);
                        pantryItem.setQuantity(qty + pantryItem.getQuantity());
                    }
                    saveItem(uploadImage);
                }
            }
        } else {
            // With no usable default unit the amount is added unconverted. In grocery mode the
            // quantity passed in is 0, so the stock stays the same.
            Log.e("Foodplanner", "Unit " + selectedUnit);
            pantryItem.setQuantity(quantity + pantryItem.getQuantity());
            saveItem(uploadImage);
        }
    }

    /**
     * Checks run in a fixed order and the first failure sets an error on its field and returns
     * without saving. In UPC-only mode the quantity fields are skipped, but price, weight, all
     * three units and currency are still required. syncRequired records whether productInfo gained
     * any value that must be uploaded.
     */
    private void validateAndSave() {
        String gName = genericNameInput.getText().toString();
        String pName = productNameInput.getText().toString();
        boolean syncRequired = false;

        if (pName.trim().equalsIgnoreCase("")) {
            productNameInput.setError("Please enter product name.");
            productNameInput.requestFocus();
            return;
        }

        if (gName.trim().equalsIgnoreCase("")) {
            genericNameInput.setError("Please enter upc item name.");
            genericNameInput.requestFocus();
            return;
        }

        // An empty min quantity stays 0, but an empty quantity fails to parse and is rejected.
        int min = 0;
        double qty = 0d;
        if (!upcOnly) {
            try {
                String minStr = minQuantityInput.getText().toString().trim();
                if (!minStr.equalsIgnoreCase("")) {
                    min = Integer.parseInt(minQuantityInput.getText().toString());
                }
            } catch (NumberFormatException ex) {
                minQuantityInput.setError("Please enter correct min quantity.");
                return;
            }
            try {
                qty = Double.parseDouble(quantityInput.getText().toString());
            } catch (NumberFormatException ex) {
                quantityInput.setError("Please enter correct quantity.");
                return;
            }
        }
        double price = 0d, weight;
        try {
            price = Double.parseDouble(priceInput.getText().toString());
        } catch (NumberFormatException ex) {
            priceInput.setError("Please enter correct price.");
            return;
        }

        try {
            weight = Double.parseDouble(weightInput.getText().toString());
        } catch (NumberFormatException ex) {
            weightInput.setError("Please enter correct weight.");
            return;
        }

        // A default unit with a null id passes here, matching the same test in saveWithConversion.
        if (selectedUnit == null || (selectedUnit.getId() != null && selectedUnit.getId().equalsIgnoreCase("--PLEASE SELECT--"))) {
            defaultMeasureLayout.setError("Please select default measure.");
            return;
        }
        if (itemMeasure == null || itemMeasure.getId().equalsIgnoreCase("--PLEASE SELECT--")) {
            itemMeasureLayout.setError("Please select item measure.");
            return;
        }
        if (measure == null || measure.getId().equalsIgnoreCase("--PLEASE SELECT--")) {
            measureInput.setError("Please select measure of item to add.");
            return;
        }
        if (currency == null || currency.trim().equalsIgnoreCase("") || currency.trim().equalsIgnoreCase("null")) {
            currencyInput.setError(getResources().getString(R.string.text_select_item_currency));
            currencyInput.requestFocus();
            return;
        }

        // For a product known to the server, the generic name becomes its standard reference only
        // when none exists. In UPC-only mode that triggers an upload; otherwise UPC-only mode ends
        // without uploading.
        if (productInfo != null) {
            if (productInfo.getStandardReference() == null || productInfo.getStandardReference().trim().equalsIgnoreCase("")) {
                productInfo.setStandardReference(gName);
                syncRequired = true;
                if (upcOnly) {
                    saveItem(true);
                    return;
                }
            } else if (upcOnly) {
                saveItem(false);
                return;
            }
        } else {
            // New product: the country first comes from the system locale's first entry and is
            // then replaced by the picker's selection when there is one. Language comes only from
            // the locale.
            productInfo = new UPCProductInfo();
            productInfo.setNutritionalInfos(nutritionalInfos);
            productInfo.setStandardReference(gName);
            androidx.core.os.LocaleListCompat locales = androidx.core.os.ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration());
            if (locales != null && !locales.isEmpty()) {
                Locale locale = locales.get(0);
                productInfo.setCountry(locale.getCountry());
                productInfo.setLang(locale.getLanguage());
            }

            String selectedCountry = countryPicker.getSelectedCountryNameCode();
            if (selectedCountry != null) {
                productInfo.setCountry(selectedCountry);

            }
            productInfo.setCreatedOn(System.currentTimeMillis());
            productInfo.setProductName(pName);
            productInfo.setUpc(barcode);
            syncRequired = true;
            if (upcOnly) {
                saveItem(true);
                return;
            }
        }

        // Each value is filled only when the product lacks it (blank, "null" or zero), so server
        // data is never overwritten; every fill marks the product for upload. The package quantity
        // takes the weight field.
        if (productInfo != null) {
            if (productInfo.getCurrency() == null || productInfo.getCurrency().equalsIgnoreCase("") || productInfo.getCurrency().equalsIgnoreCase("null")) {
                productInfo.setCurrency(currency);
                syncRequired = true;
            }
            if (productInfo.getPrice() == 0) {
                productInfo.setPrice(price);
                syncRequired = true;
            }
            if (productInfo.getMeasure() == null || productInfo.getMeasure().trim().equalsIgnoreCase("") || productInfo.getMeasure().trim().equalsIgnoreCase("null")) {
                productInfo.setMeasure(measure.getId());
                syncRequired = true;
            }
            if (productInfo.getQuantity() == null || productInfo.getQuantity() == 0) {
                productInfo.setQuantity(weight);
                syncRequired = true;
            }
        }
        // Decides between saveWithConversion, for an item that already had stock and a unit, and a
        // plain saveItem for a newly created one.
        boolean updateExisting = false;
        if (!addAsGrocery) {
            if (pantryItem != null) {
                // The generic name was changed away from the linked item. The barcode is removed
                // from that item's comma-separated list and the item is saved, then the item with
                // the new name is looked up.
                if (!gName.equalsIgnoreCase(pantryItem.getName())) {
                    List<String> barcodes = new ArrayList<String>(Arrays.asList(pantryItem.getUpcData().split(",")));
                    if (barcodes != null) {
                        barcodes.remove(barcode);
                        pantryItem.setUpcData(TextUtils.join(",", barcodes));
                        DataStore.savePantryItem(pantryItem);
                    }
                    pantryItem = DataStore.getPantryItemByName(gName);
                }
            } else {
                pantryItem = DataStore.getPantryItemByName(gName);
            }

            // No pantry item carries this name yet, so a new one starts with only this barcode and
            // the entered quantity in the default unit.
            if (pantryItem == null) {
                pantryItem = new ShoppingListItem();
                pantryItem.setUpcData(barcode);
                pantryItem.setName(gName);
                pantryItem.setDeleted(0);
                pantryItem.setQuantity(qty);
                if (selectedUnit != null) {
                    pantryItem.setMeasurement(selectedUnit.getId());
                }
            } else {
                // Merging through a set avoids duplicate barcodes, and removing "" drops the blank
                // entry that splitting empty data produces. For example, "111,222" plus barcode
                // "222" stays two entries, though the set does not keep their order.
                Set<String> barcodes = new HashSet<String>(Arrays.asList(pantryItem.getUpcData().split(",")));
                barcodes.remove("");
                barcodes.add(barcode);
                pantryItem.setUpcData(TextUtils.join(",", barcodes));
                updateExisting = true;
            }

            pantryItem.setMinQuantity(min);

            // Dates overwrite the item only when the user picked them, so existing dates survive
            // an empty field.
            if (!TextUtils.isEmpty(freezeDate)) {
                pantryItem.setFreezerDateString(freezeDate);
            }

            if (!TextUtils.isEmpty(bestBeforeDate)) {
                pantryItem.setExpireDateString(bestBeforeDate);
            }
            // Stored as price, space, currency code, e.g. "2.5 EUR"; FetchUpcTask splits on the
            // space to read it back.
            pantryItem.setAvgPrice(price + " " + currency);
            // Check if a group was selected.
            ShoppingList selectedGroup = (ShoppingList) inventoryGroupsSpinner.getSelectedItem();
            if (selectedGroup != null) {
                pantryItem.setListId(selectedGroup.getId());
            } else {
                pantryItem.setListId(0);
            }
        } else {
            // Grocery mode links the barcode to a pantry item the same way but never adds stock: a
            // new item starts at quantity 0.
            if (pantryItem != null) {
                if (!gName.equalsIgnoreCase(pantryItem.getName())) {
                    List<String> barcodes = new ArrayList<String>(Arrays.asList(pantryItem.getUpcData().split(",")));
                    if (barcodes != null) {
                        barcodes.remove(barcode);
                        pantryItem.setUpcData(TextUtils.join(",", barcodes));
                        DataStore.savePantryItem(pantryItem);
                    }
                    pantryItem = DataStore.getPantryItemByName(gName);
                }
            } else {
                pantryItem = DataStore.getPantryItemByName(gName);
            }

            if (pantryItem == null) {
                pantryItem = new ShoppingListItem();
                pantryItem.setUpcData(barcode);
                pantryItem.setName(gName);
                pantryItem.setDeleted(0);
                pantryItem.setQuantity(0d);
                if (selectedUnit != null) {
                    pantryItem.setMeasurement(selectedUnit.getId());
                }
            } else {
                Set<String> barcodes = new HashSet<String>(Arrays.asList(pantryItem.getUpcData().split(",")));
                barcodes.remove("");
                barcodes.add(barcode);
                pantryItem.setUpcData(TextUtils.join(",", barcodes));
                updateExisting = true;
            }
            GroceryList selectedStore = (GroceryList) groceryGroupsSpinner.getSelectedItem();
            // The grocery quantity is text: an entered 2 with a measure id X becomes "2.0 X".
            String qtyStr = String.valueOf(qty);
            if (measure != null) {
                qtyStr += " " + measure.getId();
            }
            // Falls back to category 1, the id of the synthetic "All Stores" entry. addToGroceries
            // calls finish, but the method keeps running, so the pantry save below still happens.
            addToGroceries(gName, qtyStr, selectedStore != null ? selectedStore.getId() : 1);

        }
        if (updateExisting) {
            // Grocery mode passes 0 so only the unit reconciliation takes effect on the existing
            // item.
            saveWithConversion(syncRequired, addAsGrocery ? 0d : qty);
        } else {
            saveItem(syncRequired);
        }
    }

    /**
     * Adds the grocery through GroceriesActivity and sets RESULT_OK with the barcode; the close
     * takes effect after the caller returns.
     */
    private void addToGroceries(String name, String quantityStr, long category) {
        GroceriesActivity.addGrocery(name, quantityStr, category);

        Intent intent = new Intent();
        intent.putExtra("barcode_item", barcode);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void showCurrencyPicker() {
        final CurrencyPicker picker = CurrencyPicker.newInstance(getResources().getString(R.string.text_select_currency));
        // Only the currency code is kept; it fills the field and the currency later checked by
        // validateAndSave.
        picker.setListener(new CurrencyPickerListener() {
            @Override
            public void onSelectCurrency(String name, String code, String symbol, int flagDrawableResID) {
                currencyInput.setText(code);
                currency = code;
                // Dismiss
                if (picker != null)
                    picker.dismiss();
            }
        });
        picker.show(getSupportFragmentManager(), "CURRENCY_PICKER");
    }

    /**
     * Rebuilds the store spinner. A synthetic "All Stores" entry with id 1 is added first when
     * none of the counted stores carries that name. The counted stores follow, sorted by name with
     * any "All Stores" first. The grocery group layout is then shown.
     */
    private synchronized void loadStores() {
        storeCounts = new HashMap<>(DataStore.getGroceryListItemCounts());
        storeAdapter.clear();

        DataStore.getGroceryLists();
        boolean hasAll = false;
        for (GroceryList g : storeCounts.keySet()) {
            if ("All Stores".equals(g.getName())) {
                hasAll = true;
            }
        }
        if (!hasAll) {
            GroceryList all = new GroceryList();
            all.setId(1);
            all.setName("All Stores");
            storeAdapter.add(all);
        }

        List<GroceryList> storeList = new ArrayList<GroceryList>();
        storeList.addAll(storeCounts.keySet());

        // Puts an entry named "All Stores" ahead of all others and orders the rest by plain string
        // comparison, which is case-sensitive.
        Collections.sort(storeList, new Comparator<GroceryList>() {
            @Override
            public int compare(GroceryList g, GroceryList g2) {
                String n1 = g.getName();
                String n2 = g2.getName();
                if ("All Stores".equals(n1)) {
                    return -1;
                } else if ("All Stores".equals(n2)) {
                    return 1;
                } else {
                    return n1.compareTo(n2);
                }
            }
        });

        for (GroceryList store : storeList) {
            storeAdapter.add(store);
        }

        storeAdapter.notifyDataSetChanged();

        groceryGroupsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds the inventory group spinner and its counts from DataStore. The first "All Groups"
     * list counts its own items plus ungrouped ones (list id 0), e.g. 3 items in its id 5 and 4
     * ungrouped give 7; an id of 0 is counted only once. Later lists with that name are skipped.
     * With none present, a synthetic entry with id 0 is added first, ahead of the sorted groups.
     */
    private synchronized void loadGroups() {
        if (groupCounts == null) {
            groupCounts = new HashMap<ShoppingList, Integer>();
        } else {
            groupCounts.clear();
        }
        inventoryGroupAdapter.clear();

        ArrayList<ShoppingListItem> itemList = DataStore.getPantryItems();

        boolean allPresent = false;
        boolean allProcessed = false;
        for (ShoppingList group : DataStore.getPantryLists()) {
            if ("All Groups".equals(group.getName())) {
                if (!allProcessed) {
                    int count = 0;
                    if (group.getId() != 0) {
                        count += countItemsInGroup(itemList, group.getId());
                    }
                    count += countItemsInGroup(itemList, 0);
                    groupCounts.put(group, count);
                    allProcessed = true;
                    allPresent = true;
                } else {
                    allPresent = true;
                    continue;
                }
            } else {
                int count = countItemsInGroup(itemList, group.getId());
                groupCounts.put(group, count);
            }
        }

        if (!allPresent) {
            ShoppingList all = new ShoppingList();
            all.setId(0);
            all.setName("All Groups");
            inventoryGroupAdapter.add(all);
        }

        List<ShoppingList> groupList = new ArrayList<ShoppingList>();
        groupList.addAll(groupCounts.keySet());

        // Same ordering rule as the store list: "All Groups" first, the rest by case-sensitive
        // name.
        Collections.sort(groupList, new Comparator<ShoppingList>() {
            @Override
            public int compare(ShoppingList g, ShoppingList g2) {
                String n1 = g.getName();
                String n2 = g2.getName();
                if ("All Groups".equals(n1)) {
                    return -1;
                } else if ("All Groups".equals(n2)) {
                    return 1;
                } else {
                    return n1.compareTo(n2);
                }
            }
        });

        for (ShoppingList group : groupList) {
            inventoryGroupAdapter.add(group);
        }

        inventoryGroupAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 310 from the nutrition screen: an existing product is replaced by the returned
        // one, while before a product exists only its nutrition entries are kept for later.
        if (requestCode == 310 && resultCode == RESULT_OK) {
            if (productInfo != null) {
                productInfo = (UPCProductInfo) data.getSerializableExtra(UPCProductInfo.class.getSimpleName());
            } else {
                UPCProductInfo tempInfo = (UPCProductInfo) data.getSerializableExtra(UPCProductInfo.class.getSimpleName());
                if (tempInfo != null) {
                    nutritionalInfos = tempInfo.getNutritionalInfos();
                }
            }
        } else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // Cropper result: on success the file path is remembered for upload and a thumbnail
            // scaled with the value 250 is shown; a failure to load the thumbnail is only logged.
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                if (resultUri != null) {
                    imagePath = resultUri.getPath();
                    try {
                        itemPicture.setImageBitmap(FoodPlannerUtils.loadScaledBitmap(resultUri, this, 250));
                    } catch (Exception ex) {
                        Log.e("Devtag", "Exception in loading thumbnail", ex);
                    }
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Shows the cropper's own error message.
                showSimpleDialog("Error", result.getError().getMessage());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_missing_upc);
        setupToolbar();

        setScreenOrientation(Configuration.ORIENTATION_PORTRAIT);

        try {
            // Uses the default locale's currency code. An empty country gives "USD", and
            // Currency.getInstance throws IllegalArgumentException for a locale it cannot map,
            // which also gives "USD".
            currency = (Locale.getDefault() != null && Locale.getDefault().getCountry() != null && !Locale.getDefault().getCountry().equals("")
                    && Currency.getInstance(Locale.getDefault()) != null) ? Currency.getInstance(Locale.getDefault()).getCurrencyCode() : "USD";
        } catch (IllegalArgumentException e) {
            currency = "USD";
        }

        setToolbarTitle(R.string.add_upc_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        countryPicker = (CountryCodePicker) findViewById(R.id.countryPicker);
        upcImageLabel = (TextView) findViewById(R.id.tv_upcimage);
        itemPicture = (CircleImageView) findViewById(R.id.iv_itemPic);

        itemDetailsLayout = (LinearLayout) findViewById(R.id.layout_item_details);
        bestBeforeInput = (EditText) findViewById(R.id.et_bestBefore);
        currencyInput = (EditText) findViewById(R.id.et_currency);
        barcodeInput = (EditText) findViewById(R.id.et_barcode);
        groceryGroupsLayout = (RelativeLayout) findViewById(R.id.layout_grocery_groups);
        groceryGroupsSpinner = (Spinner) findViewById(R.id.spinner_grocery_groups);
        defaultMeasureInput = (EditText) findViewById(R.id.et_defaultMeasure);
        freezeDateInput = (EditText) findViewById(R.id.et_freezeDate);
        inventoryOptionsLayout = (LinearLayout) findViewById(R.id.layout_inventory_options);
        defaultMeasureLayout = (TextInputLayout) findViewById(R.id.input_layout_defaultMeasure);

        genericNameInput = (AutoCompleteTextView) findViewById(R.id.et_genericName);
        productNameInput = (EditText) findViewById(R.id.et_itemupcname);
        quantityInput = (EditText) findViewById(R.id.et_qty);
        minQuantityInput = (EditText) findViewById(R.id.et_minQty);
        priceInput = (EditText) findViewById(R.id.et_price);
        inventoryGroupsSpinner = (Spinner) findViewById(R.id.spinner_inventory_groups);
        saveButton = (Button) findViewById(R.id.btn_save);
        nutritionalDataButton = (Button) findViewById(R.id.btn_nutritionalData);
        itemMeasureLayout = (TextInputLayout) findViewById(R.id.input_layout_item_measure);
        // Both layout fields read the same view id.
        weightLayout = (TextInputLayout) findViewById(R.id.input_layout_item_measure);
        itemMeasureInput = (EditText) findViewById(R.id.et_item_measure);
        weightInput = (EditText) findViewById(R.id.et_item_weight);
        measureInput = (EditText) findViewById(R.id.et_measure);
        tvSelectedCountry = (TextView) findViewById(R.id.tv_selectedCountry);

        currencyInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCurrencyPicker();
            }
        });

        // The barcode must be given as "barcode_item"; both mode flags default to false when
        // absent.
        barcode = getIntent().getStringExtra("barcode_item");
        addAsGrocery = getIntent().getBooleanExtra("add_as_grocery", false);
        upcOnly = getIntent().getBooleanExtra("ADD_UPC_ONLY", false);

        // The placeholder has only an id, so it is told apart from real units by the "--PLEASE
        // SELECT--" id checks.
        Unit none = new Unit();
        none.setId("--PLEASE SELECT--");
        measures.add(none);
        measures.addAll(DataStore.getUnits());

        if (barcode == null) {
            showMessageRes(this, R.string.text_no_barcode_found, Toast.LENGTH_LONG);
            finish();
            return;
        } else {
            barcodeInput.setText(barcode);
            barcodeInput.setEnabled(false);
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSave();
            }
        });

        nutritionalDataButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNutritionalInfo();
            }
        });

        bestBeforeInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePicker(1); // 1 is for bestbefore.
            }
        });

        freezeDateInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDatePicker(2); // 2 is for freezeDate.
            }
        });

        defaultMeasureInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showDefaultMeasureDialog();
            }
        });

        itemMeasureInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showItemMeasureDialog();
            }
        });

        measureInput.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showMeasureDialog();
            }
        });

        // Every row is inflated fresh with black text, and the group's count is appended only when
        // above zero, e.g. "Dairy (3)"; groups whose id is Integer.MIN_VALUE never show a count.
        inventoryGroupAdapter = new ArrayAdapter<ShoppingList>(this, android.R.layout.simple_list_item_1, android.R.id.text1) {
            @Override
            public int getCount() {
                return super.getCount();
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                tv.setTextColor(Color.BLACK);
                ShoppingList group = getItem(position);
                int count = 0;
                if (group.getId() != Integer.MIN_VALUE && groupCounts.containsKey(group)) {
                    count = groupCounts.get(group);
                }
                if (count > 0) {
                    tv.setText(group.getName() + " (" + count + ")");
                } else {
                    tv.setText(group.getName());
                }
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                tv.setTextColor(Color.BLACK);
                ShoppingList group = getItem(position);
                int count = 0;
                if (group.getId() != Integer.MIN_VALUE && groupCounts.containsKey(group)) {
                    count = groupCounts.get(group);
                }
                if (count > 0) {
                    tv.setText(group.getName() + " (" + count + ")");
                } else {
                    tv.setText(group.getName());
                }
                return view;
            }
        };

        // Same row building as the inventory adapter, with counts from storeCounts.
        storeAdapter = new ArrayAdapter<GroceryList>(this, android.R.layout.simple_list_item_1, android.R.id.text1) {
            @Override
            public int getCount() {
                return super.getCount();
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                tv.setTextColor(Color.BLACK);
                GroceryList store = getItem(position);
                int count = 0;
                if (store.getId() != Integer.MIN_VALUE && storeCounts.containsKey(store)) {
                    count = storeCounts.get(store);
                }
                if (count > 0) {
                    tv.setText(store.getName() + " (" + count + ")");
                } else {
                    tv.setText(store.getName());
                }
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = getLayoutInflater().inflate(android.R.layout.simple_list_item_1, null);
                TextView tv = (TextView) view.findViewById(android.R.id.text1);
                tv.setTextColor(Color.BLACK);
                GroceryList store = getItem(position);
                int count = 0;
                if (store.getId() != Integer.MIN_VALUE && storeCounts.containsKey(store)) {
                    count = storeCounts.get(store);
                }
                if (count > 0) {
                    tv.setText(store.getName() + " (" + count + ")");
                } else {
                    tv.setText(store.getName());
                }
                return view;
            }
        };
        View add = findViewById(R.id.add);
        // Plus adds 1 to the quantity; text that does not parse resets it to 1.
        add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    double val = Double.parseDouble(quantityInput.getText().toString());
                    val += 1d;
                    quantityInput.setText(String.valueOf(val));
                } catch (Exception e) {
                    quantityInput.setText(String.valueOf(1));
                }
            }
        });
        View sub = findViewById(R.id.sub);
        // Minus subtracts 1 but never goes below 1, e.g. 1.5 becomes 1.0; text that does not parse
        // resets it to 1.
        sub.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    double val = Double.parseDouble(quantityInput.getText().toString());
                    val -= 1d;
                    if (val < 1d) {
                        val = 1d;
                    }
                    quantityInput.setText(String.valueOf(val));
                } catch (Exception e) {
                    quantityInput.setText(String.valueOf(1));
                }
            }
        });

        // Suggests pantry item names from a copy taken at start-up, once at least three characters
        // are typed.
        suggestionAdapter = new SuggestionAdapter(this, R.layout.single_suggestion_item, new ArrayList<ShoppingListItem>(DataStore.getPantryItems()));
        genericNameInput.setThreshold(3);
        genericNameInput.setAdapter(suggestionAdapter);
        genericNameInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Picking a suggestion links that pantry item, so saving goes down the
                // existing-item path unless the name is then changed.
                pantryItem = (ShoppingListItem) parent.getItemAtPosition(position);
                if (pantryItem != null) {
                    // Passing false sets the text without filtering the suggestions again.
                    genericNameInput.setText(pantryItem.getName(), false);
                    // The item's unit becomes the default only when none was chosen yet, so an
                    // explicit choice is kept.
                    if (pantryItem.getMeasurement() != null && selectedUnit == null) {
                        Unit unit = DataStore.getUnitByName(pantryItem.getMeasurement());
                        if (unit != null) {
                            selectedUnit = unit;
                            defaultMeasureInput.setText(FoodPlannerUtils.getDisplayName(unit));
                        }
                    }
                    ShoppingList group = DataStore.getPantryListById(pantryItem.getListId());
                    if (group != null) {
                        int index = inventoryGroupAdapter.getPosition(group);
                        inventoryGroupsSpinner.setSelection(index);
                    }
                }
            }
        });


        upcImageLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label toggles: with no image it opens the cropper, with one it asks to
                // remove it.
                if (TextUtils.isEmpty(imagePath)) {
                    pickImage();
                } else {
                    confirmRemoveImage();
                }
            }
        });
        inventoryGroupAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        inventoryGroupsSpinner.setAdapter(inventoryGroupAdapter);
        groceryGroupsSpinner.setAdapter(storeAdapter);
        // Grocery mode hides the inventory options and fills the store spinner; the inventory
        // groups are loaded in every mode.
        if (addAsGrocery) {
            inventoryOptionsLayout.setVisibility(View.GONE);
            loadStores();
        }
        loadGroups();
        // UPC-only mode takes the generic name from the "GENERIC_NAME" extra and hides the item
        // details.
        if (upcOnly) {
            genericNameInput.setText(getIntent().getStringExtra("GENERIC_NAME"));
            itemDetailsLayout.setVisibility(View.GONE);
        }
        new FetchUpcTask().execute(barcode);
    }

    /**
     * Uploads productInfo and an optional image, then closes the activity in onPostExecute. The
     * background step sends the stored sync user and password, the barcode, an optional login
     * source and the product serialized by Gson. An IOException returns "retry" and a
     * JSONException returns null.
     */
    private class SaveUpcTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AddMissingUPCActivity.this);
            String username = prefs.getString("sync_user", null);
            String password = prefs.getString("sync_pass", null);
            String result = null;
            try {
                JSONObject postData = new JSONObject();
                postData.put("username", username);
                postData.put("password", password);
                postData.put("barcode", barcode);
                if (prefs.contains("login_source")) {
                    postData.put("login_source", prefs.getString("login_source", ""));
                }
                // Gson output is reparsed into a JSONObject so the product is nested as an object
                // rather than as a quoted string.
                postData.put("upcInfo", new JSONObject(gson.toJson(productInfo)));
                File imageFile = null;
                if (imagePath != null && !imagePath.trim().equalsIgnoreCase("")) {
                    imageFile = new File(imagePath);
                }
                String url = "https://www.pantry-service.example/api/" + "saveBarcode";
                result = FoodPlannerUtils.uploadWithFile(url, imageFile, postData);
            } catch (IOException e) {
                Log.e("Food Planner", "IOException", e);
                result = "retry";
            } catch (JSONException e) {
                Log.e("Food Planner", "JSONException", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            // Both tasks share progressDialog. Dismissing can throw if the window is already
            // gone, so the error is ignored.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            // A "retry" result is not a JSON object and raises JSONException, which shows the
            // error toast. After this block the saved message, result and finish run whatever the
            // outcome.
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.optString("status").equals("SUCCESS")) {
                    Log.e("DEVTAG", "Save UPC " + result);
                }
            } catch (JSONException e) {
                Log.e("Food Planner", "JSONException", e);
                showMessage(AddMissingUPCActivity.this, "An error Occured. Please try again.", Toast.LENGTH_LONG);
            }
            showMessageRes(AddMissingUPCActivity.this, R.string.text_itemsaved, Toast.LENGTH_LONG);
            Intent intent = new Intent();
            intent.putExtra("barcode_item", barcode);
            setResult(RESULT_OK, intent);
            finish();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(AddMissingUPCActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.sync_message));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }

    /**
     * Looks the barcode up on the server with the stored sync credentials. On success it fills
     * productInfo, links a pantry item and fills the form, locking the fields the server supplied.
     * A result that does not parse, or a success without the expected data, ends the activity with
     * RESULT_CANCELED.
     */
    private class FetchUpcTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AddMissingUPCActivity.this);
            String username = prefs.getString("sync_user", null);
            String password = prefs.getString("sync_pass", null);
            String result = null;
            try {
                JSONObject postData = new JSONObject();
                postData.put("username", username);
                postData.put("password", password);
                if (prefs.contains("login_source")) {
                    postData.put("login_source", prefs.getString("login_source", ""));
                }
                postData.put("barcode", params[0]);
                result = FoodPlannerUtils.postJson(postData, "https://www.pantry-service.example/api/", "lookupBarcode", "UTF-8");
            } catch (IOException e) {
                Log.e("Food Planner", "IOException", e);
                result = "retry";
            } catch (JSONException e) {
                Log.e("Food Planner", "JSONException", e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {

            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                }
            }
            Log.e("DEVTAG", "Fetch UPC " + result);
            try {
                JSONObject jsonObject = new JSONObject(result);
                if (jsonObject.optString("status").equals("SUCCESS")) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    // Product data from the server; fields taken from it are disabled so the user
                    // cannot change them.
                    productInfo = gson.fromJson(data.getJSONObject("upcInfo").toString(), UPCProductInfo.class);
                    if (productInfo != null) {
                        productNameInput.setText(productInfo.getProductName());
                        productNameInput.setEnabled(false);
                        // A missing currency or the text "null" clears currency, so the user must
                        // pick one before saving.
                        if ((productInfo.getCurrency() != null && !productInfo.getCurrency().equalsIgnoreCase("null"))) {
                            currency = productInfo.getCurrency();
                        } else {
                            currency = null;
                        }
                        // A server image hides the image label, so no local image can be picked
                        // over it.
                        if (!TextUtils.isEmpty(productInfo.getImageUrl())) {
                            upcImageLabel.setVisibility(View.GONE);
                            Glide.with(AddMissingUPCActivity.this)
                                    .load(productInfo.getImageUrl())
                                    .apply(RequestOptions.placeholderOf(R.drawable.fa_image))
                                    .override(100, 100)
                                    .dontAnimate()
                                    .error(R.drawable.fa_image)
                                    .into(itemPicture);
                        }
                        // A known country hides the picker; validateAndSave only reads it when it
                        // creates a new product.
                        if (!TextUtils.isEmpty(productInfo.getCountry())) {
                            countryPicker.setVisibility(View.GONE);
                        }
                        if (productInfo.getMeasure() != null) {
                            // A stored measure that resolves sets both the package unit and the
                            // amount unit and locks the package unit field.
                            itemMeasure = DataStore.getUnitByName(productInfo.getMeasure());
                            if (itemMeasure != null) {
                                itemMeasureInput.setText(FoodPlannerUtils.getDisplayName(itemMeasure));
                                measure = itemMeasure;
                                measureInput.setText(FoodPlannerUtils.getDisplayName(measure));
                                itemMeasureInput.setEnabled(false);
                            }

                        }
                        if (productInfo.getQuantity() != null) {
                            // The package quantity fills both the quantity to add and the weight,
                            // and the weight is locked.
                            quantityInput.setText(String.valueOf((double) productInfo.getQuantity()));
                            weightInput.setText(String.valueOf((double) productInfo.getQuantity()));
                            weightInput.setEnabled(false);
                        }
                    }
                    String standardReference = null;
                    if (data.has("pantryItem")) {
                        // An item from the response is swapped for the local one with the same
                        // name when that exists, so local stock and ids are the ones updated.
                        pantryItem = gson.fromJson(data.getJSONObject("pantryItem").toString(), ShoppingListItem.class);
                        if (pantryItem != null && DataStore.getPantryItemByName(pantryItem.getName()) != null) {
                            pantryItem = DataStore.getPantryItemByName(pantryItem.getName());
                        }
                    }
                    // The standard reference is used to find a local item only when the response
                    // linked none.
                    if (data.has("standardReference") && pantryItem == null) {
                        standardReference = data.optString("standardReference");
                        if (standardReference != null && !standardReference.trim().equalsIgnoreCase("")) {
                            pantryItem = DataStore.getPantryItemByName(standardReference);
                        }
                    }
                    if (pantryItem != null) {
                        if (pantryItem.getMeasurement() != null) {
                            selectedUnit = DataStore.getUnitByName(pantryItem.getMeasurement());
                            if (selectedUnit != null) {
                                defaultMeasureInput.setText(FoodPlannerUtils.getDisplayName(selectedUnit));
                            }
                        }
                        if (pantryItem.getName() != null && !pantryItem.getName().equals("")) {
                            genericNameInput.setText(pantryItem.getName());
                        }
                        bestBeforeInput.setText(pantryItem.getExpireDateString());
                        freezeDateInput.setText(pantryItem.getFreezerDateString());
                        if (!TextUtils.isEmpty(pantryItem.getAvgPrice())) {
                            // Reads the "price currency" form written by validateAndSave, e.g.
                            // "2.5 EUR" gives currency EUR and price 2.5. Without a currency part
                            // the whole text is parsed as the price, and text that does not parse
                            // leaves the price field editable.
                            String[] split = pantryItem.getAvgPrice().split(" ");

                            if (split.length > 1 && split[1] != null && !split[1].equalsIgnoreCase("null")) {
                                currency = split[1];
                                try {
                                    priceInput.setText(String.valueOf(Double.parseDouble(split[0].trim())));
                                    priceInput.setEnabled(false);
                                } catch (Exception e) {
                                }
                            } else {
                                try {
                                    priceInput.setText(String.valueOf(Double.parseDouble(pantryItem.getAvgPrice())));
                                    priceInput.setEnabled(false);
                                } catch (Exception e) {
                                }
                            }

                        }

                        minQuantityInput.setText(String.valueOf(pantryItem.getMinQuantity()));

                        // The linked item's name is locked so the save path keeps using that item.
                        genericNameInput.setEnabled(false);
                        selectInventoryGroup();

                    } else if ((pantryItem == null && standardReference != null)) {
                        // A reference with no local item is offered as the generic name but stays
                        // editable.
                        genericNameInput.setText(standardReference);
                    }
                }
                // Also runs when the lookup status is not SUCCESS, so the locale currency from
                // onCreate is shown and locked then. Removing the click listener keeps the
                // currency picker from opening.
                if (currency != null && !TextUtils.isEmpty(currency) && !currency.equalsIgnoreCase("null")) {
                    currencyInput.setText(currency);
                    currencyInput.setEnabled(false);
                    currencyInput.setOnClickListener(null);
                }
            } catch (JSONException e) {
                // Any result that is not JSON, including "retry", closes the activity as
                // cancelled.
                Log.e("Food Planner", "JSONException", e);
                showMessage(AddMissingUPCActivity.this, "An error Occured. Please try again.", Toast.LENGTH_LONG);
                setResult(RESULT_CANCELED);
                finish();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(AddMissingUPCActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.sync_message));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

    }
}

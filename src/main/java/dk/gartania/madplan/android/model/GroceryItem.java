/*
 * Models a grocery item: name, amount text, unit, category, checked stamp, comment, recipe list
 * and price string, loaded from a cursor or a JSON object. List membership is not stored on the
 * item. addToList, removeFromList, isOnList and isOnAnyList load GroceryListRel rows from
 * DataStore by this item's id, then save or delete them there. setPrices parses a comma-separated
 * "unit=price" string into priceMap, and computePrice multiplies that map against the "+"-joined
 * parts of the amount. mergeAmount folds an incoming amount into the current one, summing in a
 * unit looked up through DataStore when it can find one. equals and hashCode use only the id.
 */
package dk.gartania.madplan.android.model;

import android.database.Cursor;
import android.util.Log;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

public class GroceryItem implements Comparable<GroceryItem> {
	private int sorting;
	private long id;
	private String itemName;
	private int deleted;
	private long categoryId;
	private long updated;
	private String amount;
	private String amountUnit;
	/**
	 * Zero means unchecked. hasAmount treats any nonzero value as checked, mergeAmount treats any
	 * positive value as checked, and mergeAmount always resets it to 0.
	 */
	private long checked;
	private String comment;
	private String recipes;
	private String prices;
	/**
	 * Derived from prices and rebuilt only through setPrices.
	 */
	private Map<String, Double> priceMap;
	private int dirty;
		
	public GroceryItem() {
		
	}
	
	/**
	 * Column names are matched ignoring case, and a failing read is swallowed. The listid,
	 * listname and ingredientid columns are read but their values are dropped.
	 */
	public GroceryItem(Cursor cursor) {
		for(int index = 0; index < cursor.getColumnCount(); index++) {
			try {
				if(cursor.getColumnName(index).equalsIgnoreCase("id")) {
					this.id = cursor.getLong(index);
				}

				if(cursor.getColumnName(index).equalsIgnoreCase("listid")) {
					cursor.getLong(index);
				}
				
				if(cursor.getColumnName(index).equalsIgnoreCase("catid")) {
					this.categoryId = cursor.getLong(index);
				}
				
				if(cursor.getColumnName(index).equalsIgnoreCase("listname")) {
					cursor.getString(index);
				}

				if(cursor.getColumnName(index).equalsIgnoreCase("itemname")) {
					this.itemName = cursor.getString(index);
				}
				
				if(cursor.getColumnName(index).equalsIgnoreCase("amount")) {
					this.amount = cursor.getString(index);
				}
				
				if(cursor.getColumnName(index).equalsIgnoreCase("checked")) {
					this.checked = cursor.getLong(index);
				}
				
				if(cursor.getColumnName(index).equalsIgnoreCase("updated")) {
					this.updated = cursor.getLong(index);
				}
				
				if(cursor.getColumnName(index).equalsIgnoreCase("sorting")) {
					this.sorting = cursor.getInt(index);
				}
				
				if(cursor.getColumnName(index).equalsIgnoreCase("comment")) {
					this.comment = cursor.getString(index);
				}
				
				if(cursor.getColumnName(index).equalsIgnoreCase("recipes")) {
					this.recipes = cursor.getString(index);
				}
				
				if(cursor.getColumnName(index).equalsIgnoreCase("prices")) {
					// Goes through setPrices so that priceMap is rebuilt from this column.
					this.setPrices(cursor.getString(index));
				}
				
				if(cursor.getColumnName(index).equalsIgnoreCase("ingredientid")) {
					cursor.getLong(index);
				}
				
				if(cursor.getColumnName(index).equalsIgnoreCase("deleted")) {
					this.deleted = cursor.getInt(index);
				}
				
				if(cursor.getColumnName(index).equalsIgnoreCase("amount_unit")) {
					this.setAmountUnit(cursor.getString(index));
				}
				
				if(cursor.getColumnName(index).equalsIgnoreCase("dirty")) {
					this.setDirty(cursor.getInt(index));
				}
			}
			catch(Exception e) {
				String msg = "Caught exception: " + e.getMessage();
			}
		}		
	}
	
	/**
	 * "id" is required and throws if missing. The listid, listname and ingredientid keys are read
	 * and discarded. amount_unit is stored without URL decoding, unlike the other text fields.
	 */
	public GroceryItem(JSONObject json) throws JSONException {
		this.id = json.getLong("id");
		this.deleted = json.optInt("deleted");
		json.optLong("listid");
		this.categoryId = json.optLong("catid");
		FoodPlannerUtils.urlDecode(json.optString("listname"));
		this.itemName = FoodPlannerUtils.urlDecode(json.optString("itemname"));
		this.amount = FoodPlannerUtils.urlDecode(json.optString("amount"));
		this.checked = json.optLong("checked");
		this.sorting = json.optInt("sorting");
		this.comment = FoodPlannerUtils.urlDecode(json.optString("comment"));
		this.recipes = FoodPlannerUtils.urlDecode(json.optString("recipes"));
		this.setPrices(FoodPlannerUtils.urlDecode(json.optString("prices")));
		json.optLong("ingredientid");
		this.amountUnit = json.optString("amount_unit");
		this.updated = json.optLong("updated", 0);
		this.dirty = json.optInt("dirty", 0);
	}

	/**
	 * Only the first relation that points at listId is considered. If it is live, the call returns
	 * without changes. If it is soft-deleted, it is revived by setting deleted to 0 and saving it.
	 * If no relation points at listId, a new one is saved.
	 */
	public void addToList(long listId) {
		ArrayList<GroceryListRel> rels = DataStore.getGroceryListRelsByGrocery(getId());
		
		Log.i("Grocery", "Checking relation for " + this.getItemName() + " to list " + listId);
		
		if(rels != null) {
			for(GroceryListRel rel : rels) {
				Log.i("Grocery", "Relation: " + rel.getGroceryId() + " => " + rel.getGroceryListId());
				
				if(rel.getGroceryListId() == listId) {
					Log.i("Grocery", "Found existing: " + rel);
					
					if(rel.getDeleted() == 0) {
						return;
					}
					else {
						rel.setDeleted(0);
						DataStore.saveGroceryListRel(rel);
						return;
					}
				}
			}
		}
			
		Log.i("Grocery", "Creating new relation");
		
		GroceryListRel newRel = new GroceryListRel();
		newRel.setGroceryId(this.getId());
		newRel.setGroceryListId(listId);
		
		DataStore.saveGroceryListRel(newRel);
	}
	
	/**
	 * Recipes are kept as comma-joined text: "Lasagne" followed by "Soup" gives "Lasagne,Soup". A
	 * null or empty value starts a fresh list.
	 */
	public void appendRecipe(String recipe) {
		if(this.recipes == null || this.recipes.length() == 0) {
			this.recipes = recipe;
		}
		else {
			this.recipes = this.recipes + "," + recipe;
		}
	}
	
	/**
	 * Sorts by decoded item name using case-sensitive String.compareTo. Both items need a non-null
	 * name.
	 */
	@Override
	public int compareTo(GroceryItem another) { return this.getItemName().compareTo(another.getItemName()); }
	
	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}
		if(obj == null) {
			return false;
		}
		if(getClass() != obj.getClass()) {
			return false;
		}
		
		GroceryItem item = (GroceryItem)obj;
		// Only the id decides equality; name, amount and the other fields play no part.
		if(this.id != item.id) {
			return false;
		}
		return true;
	}

	/**
	 * The amount is split on "+", and each part is read as "quantity unit". With amount "2 kg +
	 * 500 g" and priceMap {kg=20, g=0.05}, the result is 2*20 + 500*0.05 = 65. A null amount gives
	 * 0.
	 */
	public double computePrice() {
		try {
			double retVal = 0;
		
			String amountString = this.getAmount();		
			if(amountString == null) {
				return 0;
			}
			
			String[] amounts = amountString.split("\\+");
			for(String amount : amounts) {
				amount = amount.trim();
				String[] parts = amount.split(" ");
				// If any quantity is not a number, the whole result is 0 and any parts already
				// summed are discarded.
				double quantity = Double.parseDouble(parts[0]);
				
				// A part with no unit is looked up under the empty-string key.
				String unit = "";
				if(parts.length > 1) {
					// The unit is lowercased before lookup, so priceMap keys match only if they
					// were stored in lower case.
					unit = parts[1].toLowerCase();
				}
				
				if(this.getPriceMap() == null || this.getPriceMap().get(unit) == null) {
					// A single unit with no price makes the whole result -1.
					return -1;
				}
				else {
					retVal += quantity * this.getPriceMap().get(unit);					
				}
			}
			
			
			return retVal;
		}
		catch(NumberFormatException e) {
			return 0;
		}
	}
	
	/**
	 * Turns "kg=20,stk=5" into "1 kg = 20, 1 stk = 5". Entries of one character, or entries with
	 * nothing after "=", are skipped.
	 */
	public CharSequence formatPrices() {
		String retVal = "";

		if(this.getPrices() != null && this.getPrices().length() > 0) {
			for(String priceEntry : this.getPrices().split(",")) {
				if(priceEntry.length() > 1) {
					String[] parts = priceEntry.split("=");
					
					if(parts.length > 1) {
						if(retVal.length() != 0) {
							retVal += ", ";
						}
						
						retVal += "1 " + parts[0] + " = " + parts[1];
					}
				}
			}			
		}
		
		return retVal;
	}
	
	/**
	 * True when at least one of the item's relations has deleted equal to 0.
	 */
	public boolean isOnAnyList() {
		ArrayList<GroceryListRel> rels = DataStore.getGroceryListRelsByGrocery(getId());
		
		if(rels == null) {
			return false;
		}
		
		for(GroceryListRel rel : rels) {
			if(rel.getDeleted() == 0) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * True only for a relation that points at listId and has deleted equal to 0.
	 */
	public boolean isOnList(long listId) {
		ArrayList<GroceryListRel> rels = DataStore.getGroceryListRelsByGrocery(getId());
		
		if(rels == null) {
			return false;
		}
		
		for(GroceryListRel rel : rels) {
			if(rel.getGroceryListId() == listId && rel.getDeleted() == 0) {
				return true;
			}
		}
		
		return false;
	}
	
	public void setAmountUnit(String amountUnit) {
		this.amountUnit = amountUnit;
	}

	public String getAmountUnit() {
		return amountUnit;
	}

	public String getAmount() {
		return amount;
	}
	
	public long getCategoryId() {
		return categoryId;
	}
	
	public long getChecked() {
		return checked;
	}
	
	public String getComment() {
		// The literal text "null" is treated like a missing comment, so callers get "" instead of
		// null or "null".
		if(this.comment == null || this.comment.equals("null")) {
			return "";
		}
		else {
			return this.comment;
		}
	}

	public String getPrices() {
		return prices;
	}

	public String getRecipes() {
		return recipes;
	}
	
	public int getDeleted() {
		return deleted;
	}
	
	public int getDirty() {
		return dirty;
	}
	
	public long getId() {
		return id;
	}
	
	/**
	 * Decodes on every read, including names that the JSON constructor already decoded. If
	 * decoding throws, the stored text is returned.
	 */
	public String getItemName() {
		if(this.itemName != null) {
			try {
				return URLDecoder.decode(this.itemName, "UTF-8");
			}
			catch(Exception ex) {}
		}
		
		return this.itemName;
	}
	
	public int getSorting() {
		return sorting;
	}
	
	public long getUpdated() {
		return updated;
	}

	public Map<String, Double> getPriceMap() {
		return priceMap;
	}
	
	public void setAmount(String amount) {
		this.amount = amount;
	}
	
	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	public void setChecked(long checked) {
		this.checked = checked;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public void setDirty(int dirty) {
		this.dirty = dirty;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public void setItemName(String itemName) {
		this.itemName = itemName;
	}
	
	public void setListId(long listId) {
	}

	/**
	 * Rebuilds the map: "kg=20,g=0.05" becomes {kg=20.0, g=0.05}. Entries without "=" are skipped,
	 * and entries whose price is missing or not a number are dropped. prices must be non-null when
	 * this runs.
	 */
	private void parsePrices() {
		this.priceMap = new HashMap<String, Double>();
		
		for(String price : this.prices.split(",")) {
			if(price.indexOf("=") >= 0) {
				String[] parts = price.split("=");
				
				try {
					this.priceMap.put(parts[0], Double.parseDouble(parts[1]));
				}
				catch(Exception e) {
					String msg = e.getMessage();
				}
			}
		}
	}

	/**
	 * Setting prices here keeps priceMap in step with it.
	 */
	public void setPrices(String prices) {
		this.prices = prices;
		this.parsePrices();
	}

	public void setRecipes(String recipes) {
		this.recipes = recipes;
	}
	
	public void setSorting(int sorting) {
		this.sorting = sorting;
	}

	/**
	 * An amount counts as present when it is non-null and not exactly "0"; "0 kg" still counts.
	 * With includeChecked false, a checked item is reported as having no amount.
	 */
	public boolean hasAmount(boolean includeChecked) {
		if(includeChecked) {
			if(this.getAmount() == null || "0".equals(this.getAmount())) {
				return false;
			}
		}
		else {
			if(this.getChecked() != 0 || this.getAmount() == null || "0".equals(this.getAmount())) {
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Only the first live relation to listId is deleted through DataStore, after which the method
	 * returns. If no live relation exists, nothing is deleted.
	 */
	public void removeFromList(long listId) {
		ArrayList<GroceryListRel> listRels = DataStore.getGroceryListRelsByGrocery(getId());

		if(listRels != null) {
			for(GroceryListRel rel : listRels) {
				if(rel.getGroceryListId() == listId && rel.getDeleted() == 0) {
					DataStore.deleteGroceryListRel(rel);
					return;
				}
			}
		}
		
		listRels = DataStore.getGroceryListRelsByGrocery(getId());
		
		if(listRels != null) {
			for(GroceryListRel rel : listRels) {
				String msg = "List relation: " + rel.getGroceryListId() + " (deleted: " + rel.getDeleted() + ")";
			}
		}
	}

	// Combines the current amount with another one, summing in the item's unit when one can be found.
	public void mergeAmount(String otherAmount) {
		// The current amount is discarded when the item is checked or its amount is null, empty or
		// "0". In that case only otherAmount shapes the new value.
		if(this.checked > 0 || this.amount == null || this.amount.length() == 0 || this.amount.equals("0")) {
			// An amount containing a space, meaning quantity plus unit, goes through the summing
			// helpers. A bare number instead gets the item's unit appended, so "3" with unit "kg"
			// gives "3 kg".
			if(otherAmount != null && otherAmount.split(" ", 2).length > 1) {
				ArrayList<String> amounts = new ArrayList<String>();
				amounts.add(otherAmount);
				
				String summary = FoodPlannerUtils.sumIngredientAmounts(amounts);
				
				if(this.amountUnit == null || this.amountUnit.trim().equals("")) {
					this.amount = summary;
				}
				else {
					// The unit is resolved in order: first the item's own amountUnit through
					// DataStore, then the measurement of the pantry item with the same trimmed
					// name. The plain sum is kept only if both lookups fail. itemName must be
					// non-null here.
					Unit amountUnit = DataStore.getUnitByName(this.amountUnit);
					
					if(amountUnit == null) {
						ShoppingListItem shoppingListItem = DataStore.getPantryItemByName(this.itemName.trim());

						if(shoppingListItem != null && shoppingListItem.getMeasurement() != null) {
							amountUnit = DataStore.getUnitByName(shoppingListItem.getMeasurement());
						}

						if(amountUnit == null) {
							this.amount = summary;
						}
					}
					
					if(amountUnit != null) {
						this.amount = FoodPlannerUtils.summarizeIngredients(amounts, amountUnit);
					}
				}
			}
			else {
				if(otherAmount != null && this.amountUnit != null && !this.amountUnit.equalsIgnoreCase("") && !this.amountUnit.equalsIgnoreCase("null")) {
					this.amount = otherAmount + " " + this.amountUnit;
				}
				else {
					this.amount = otherAmount;
				}
			}
		}
		else {
			// Both amounts are split on "+" and summed together. For example, "2 kg" merged with
			// "500 g+1 kg" yields the parts "2 kg", "500 g" and "1 kg".
			ArrayList<String> amounts = new ArrayList<String>();
			amounts.addAll(Arrays.asList(this.amount.split("\\+")));
			if(otherAmount != null && otherAmount.length() > 0) {
				amounts.addAll(Arrays.asList(otherAmount.split("\\+")));
			}
			
			String summary = FoodPlannerUtils.sumIngredientAmounts(amounts);
			
			if(this.amountUnit == null || this.amountUnit.trim().equals("")) {
				this.amount = summary;
			}
			else {
				Unit amountUnit = DataStore.getUnitByName(this.amountUnit);

				if(amountUnit == null) {
					ShoppingListItem shoppingListItem = DataStore.getPantryItemByName(this.itemName.trim());
					
					if(shoppingListItem != null && shoppingListItem.getMeasurement() != null) {
						amountUnit = DataStore.getUnitByName(shoppingListItem.getMeasurement());
					}
					
					if(amountUnit == null) {
						this.amount = summary;	
					}
				}
				
				if(amountUnit != null) {		
					this.amount = FoodPlannerUtils.summarizeIngredients(amounts, amountUnit);
				}
			}
		}
		
		// Every merge leaves the item unchecked, including an item that was checked before.
		this.setChecked(0);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the id alone, which matches equals.
		result = prime * result + (int) (this.id ^ this.id >>> 32);
		return result;
	}

	@Override
	public String toString() {
		return getItemName();
	}
}

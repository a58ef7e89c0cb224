/*
 * Holds one shopping list item, loaded from a database cursor row or a JSON object, or copied from
 * another item. Several getters normalise as they read: the name and average price are
 * URL-decoded, measurement loses punctuation, and null texts become empty strings. Expiry and
 * freezer dates are kept as epoch milliseconds in nullable Longs and converted to and from
 * yyyy-MM-dd text. Equality and hash code use only the id.
 */
package dk.gartania.madplan.android.model;

import android.database.Cursor;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import dk.gartania.madplan.android.util.FoodPlannerUtils;

public class ShoppingListItem {

	private long 	id;
	private long 	listId;
	private String 	name;
	private double 	quantity;
	private String 	category;
	private int 	sorting;
	private String 	comment;
	private int 	minQuantity;
	private long 	amountUpdated;
	private long 	ingredientId;
	private int 	deleted;
	private String 	measurement;
	private String  avgPrice;
	/**
	 * Epoch milliseconds; null or 0 means no date, and both read back as an empty date string.
	 */
	private Long	expireDate;
	private Long	freezerDate;
	private String	upcData;
	
	public ShoppingListItem() { }
	
	/**
	 * Each column is matched by name ignoring case. Quantity is assigned directly, so cursor
	 * values skip the two-decimal rounding in setQuantity. An exception on one column is caught so
	 * the others still load.
	 */
	public ShoppingListItem(Cursor c) {
		for (int i = 0; i < c.getColumnCount(); i++) {
			try {
				if (c.getColumnName(i).equalsIgnoreCase("id"))
					setId(c.getLong(i));
				if (c.getColumnName(i).equalsIgnoreCase("listid"))
					setListId(c.getLong(i));		
				if (c.getColumnName(i).equalsIgnoreCase("name"))
					setName(c.getString(i));	
				if (c.getColumnName(i).equalsIgnoreCase("quantity"))
					quantity = c.getDouble(i);	
				if (c.getColumnName(i).equalsIgnoreCase("category"))
					setCategory(c.getString(i));
				if (c.getColumnName(i).equalsIgnoreCase("sorting"))
					setSorting(c.getInt(i));	
				if (c.getColumnName(i).equalsIgnoreCase("comment"))
					setComment(c.getString(i));	
				if (c.getColumnName(i).equalsIgnoreCase("minquantity"))
					setMinQuantity(c.getInt(i));
				if (c.getColumnName(i).equalsIgnoreCase("amountupdated"))
					setAmountUpdated(c.getLong(i));
				if (c.getColumnName(i).equalsIgnoreCase("ingredientid"))
					ingredientId = c.getLong(i);	
				if (c.getColumnName(i).equalsIgnoreCase("deleted"))
					setDeleted(c.getInt(i));
				if (c.getColumnName(i).equalsIgnoreCase("measurement"))
					measurement = c.getString(i);
				if (c.getColumnName(i).equalsIgnoreCase("avgprice"))
					setAvgPrice(c.getString(i));
				if (c.getColumnName(i).equalsIgnoreCase("freezerdate"))
					setFreezerDate(c.getLong(i));
				if (c.getColumnName(i).equalsIgnoreCase("expiredate"))
					setExpireDate(c.getLong(i));
				if (c.getColumnName(i).equalsIgnoreCase("upcdata"))
					setUpcData(c.getString(i));
			} catch (Exception e) {
				String message = "Caught exception: " + e.getMessage();
			}
		}
	}
	
	/**
	 * Only id is required. A missing quantity becomes NaN through optDouble, missing numbers
	 * become 0 and missing text becomes an empty string. amountUpdated is read from the updated
	 * key, and measurement is stored as given because the cleaning happens in getMeasurement.
	 */
	public ShoppingListItem(JSONObject json) throws JSONException {
		this.setId(json.getLong("id"));
		this.setDeleted(json.optInt("deleted"));
		this.setListId(json.optLong("listid"));
		this.setName(FoodPlannerUtils.urlDecode(json.optString("name")));
		this.quantity = json.optDouble("quantity");
		this.setCategory(FoodPlannerUtils.urlDecode(json.optString("category")));
		this.setSorting(json.optInt("sorting"));
		this.setComment(json.optString("comment"));
		this.setMinQuantity(json.optInt("minquantity"));
		this.setAmountUpdated(json.optLong("updated"));
		this.ingredientId = json.optLong("ingredientid");
		this.measurement = json.optString("measurement");
		this.setAvgPrice(json.optString("avgprice"));
		this.setExpireDate(json.optLong("expiredate"));
		this.setFreezerDate(json.optLong("freezerdate"));
		this.setUpcData(json.optString("upcdata"));
	}
	
	public void setFreezerDate(Long freezerDate) {
		this.freezerDate = freezerDate;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public void setListId(long listId) {
		this.listId = listId;
	}

	/**
	 * Removes the characters - + . ^ : , ? and /, so "kg." becomes "kg" and "1/2 l" becomes "12
	 * l".
	 */
	public void setMeasurement(String measurement) {
		if (measurement != null)
			measurement = measurement.replaceAll("[-+.^:,?\\/]","");
		
		this.measurement = measurement;
	}

	public void setMinQuantity(int minQuantity) {
		this.minQuantity = minQuantity;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Rounds to two decimals through FoodPlannerUtils.roundTo before storing.
	 */
	public void setQuantity(double quantity) {
		this.quantity = FoodPlannerUtils.roundTo(quantity, 2);
	}

	public void setSorting(int sorting) {
		this.sorting = sorting;
	}
	
	public void setUpcData(String upcData) {
		this.upcData = upcData;
	}
	
	public void setAmountUpdated(long amountUpdated) {
		this.amountUpdated = amountUpdated;
	}
	
	/**
	 * Copies through the getters and setters, so the copy receives the decoded name and price, the
	 * cleaned measurement, the rounded quantity and an empty string for a null UPC value.
	 */
	public void copyFrom(ShoppingListItem item)
	{
		this.setId(item.getId());
		this.setListId(item.getListId());
		this.setName(item.getName());
		this.setQuantity(item.getQuantity());
		this.setCategory(item.getCategory());
		this.setSorting(item.getSorting());
		this.setComment(item.getComment());
		this.setMinQuantity(item.getMinQuantity());
		this.setAmountUpdated(item.getAmountUpdated());
		this.setDeleted(item.getDeleted());
		this.setMeasurement(item.getMeasurement());
		this.setUpcData(item.getUpcData());
		this.setAvgPrice(item.getAvgPrice());
		this.setExpireDate(item.getExpireDate());
		this.setFreezerDate(item.getFreezerDate());
	}

	/**
	 * Replaces a null or literal "null" price with an empty string in the field itself, then
	 * URL-decodes it as UTF-8. A malformed escape returns the undecoded text.
	 */
	public String getAvgPrice() {
		if (avgPrice == null || avgPrice.equalsIgnoreCase("null"))
			avgPrice = "";
		
		String price = avgPrice;
		try {
			price = URLDecoder.decode(avgPrice, "UTF-8");
		} catch (Exception e) { }
		return price;
	}

	/**
	 * Formats in the default time zone, so the text shows the local calendar day of the stored
	 * instant.
	 */
	public String getExpireDateString() {
		if (expireDate == null || expireDate == 0)
			return "";
		
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(expireDate);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date.getTime());
	}
	
	public String getCategory() {
		return category;
	}

	public String getComment() {
		return comment;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final ShoppingListItem other = (ShoppingListItem) obj;
		if (id != other.id)
			return false;
		return true;
	}

	public int getDeleted() {
		return deleted;
	}

	public Long getExpireDate() {
		return expireDate;
	}

	public String getFreezerDateString() {
		if (freezerDate == null || freezerDate == 0)
			return "";
		
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(freezerDate);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(date.getTime());
	}
	
	public Long getFreezerDate() {
		return freezerDate;
	}
	
	public long getId() {
		return id;
	}

	public long getIngredientId() {
		return ingredientId;
	}

	public long getListId() {
		return listId;
	}

	/**
	 * Writes the normalised value back into the field, so a stored null or "null" also reads as an
	 * empty string on later calls.
	 */
	public String getMeasurement() {
		if (measurement == null || measurement.equalsIgnoreCase("null"))
			measurement = "";
		
		// strip punctuation characters
		if (measurement != null)
			measurement = measurement.replaceAll("[-+.^:,?\\/]","");
		
		return measurement;
	}

	public int getMinQuantity() {
		return minQuantity;
	}

	/**
	 * Decodes on every read; if decoding fails, the stored name is returned as is. toString
	 * returns the stored name without decoding.
	 */
	public String getName() {
		String name = this.name;
		try {
			name = URLDecoder.decode(this.name, "UTF-8");
		} catch (Exception e) { }
		return name;
	}

	public double getQuantity() {
		return quantity;
	}

	public int getSorting() {
		return sorting;
	}
	
	public String getUpcData() {
		return upcData == null ? "" : upcData;
	}
	
	public long getAmountUpdated() {
		return amountUpdated;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int. For id 4294967297 (2^32 + 1), XOR with 1 gives
		// 4294967296, whose low 32 bits are 0, so the hash is 31.
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	public void setAvgPrice(String avgPrice) {
		this.avgPrice = avgPrice;
	}

	/**
	 * A null argument is ignored and unparseable text is swallowed, so in both cases the previous
	 * expiry date stays. Parsing uses the default time zone, giving midnight local time.
	 */
	public void setExpireDateString(String expireDate) {
		if (expireDate == null)
			return;
		
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			this.expireDate = sdf.parse(expireDate).getTime();
		} catch (Exception e) {
		}
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	public void setExpireDate(Long expireDate) {
		this.expireDate = expireDate;
	}

	/**
	 * Follows the same rules as setExpireDateString: null or unparseable text leaves the freezer
	 * date unchanged.
	 */
	public void setFreezerDateString(String freezerDate) {
		if (freezerDate == null)
			return;
		
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			this.freezerDate = sdf.parse(freezerDate).getTime();
		} catch (Exception e) {
		}
	}
	
	@Override
	public String toString() {
		return name;
	}
}

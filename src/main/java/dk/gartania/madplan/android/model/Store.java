/*
 * Holds one store record loaded from a database cursor row or a JSON object, with name, tag,
 * maximum count, prime flag, sort position, deleted flag and update time. Equality accepts either
 * a case-insensitive name match or an equal id, while the hash code comes from the id alone.
 */
package dk.gartania.madplan.android.model;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import dk.gartania.madplan.android.util.FoodPlannerUtils;

public class Store {
	
	private long id;
	private String name;
	private int sorting;
	private int deleted = 0;
	private long updated;
	private boolean prime;
	private String tag;
	private int maxCount;
	
	public Store() { }
	
	/**
	 * Columns are matched by name ignoring case. Prime is true only when the stored integer is
	 * exactly 1, and a failing column is caught so the remaining ones still load.
	 */
	public Store(Cursor c) {
		for (int i = 0; i < c.getColumnCount(); i++) {
			try {
				if (c.getColumnName(i).equalsIgnoreCase("id"))
					setId(c.getLong(i));
				if (c.getColumnName(i).equalsIgnoreCase("name"))
					setName(c.getString(i));
				if (c.getColumnName(i).equalsIgnoreCase("tag"))
					setTag(c.getString(i));
				if (c.getColumnName(i).equalsIgnoreCase("maxcount"))
					setMaxCount(c.getInt(i));
				if (c.getColumnName(i).equalsIgnoreCase("prime"))
					setPrime(c.getInt(i) == 1 ? true : false);
				if (c.getColumnName(i).equalsIgnoreCase("sorting"))
					setSorting(c.getInt(i));
				if (c.getColumnName(i).equalsIgnoreCase("deleted"))
					deleted = c.getInt(i);
				if (c.getColumnName(i).equalsIgnoreCase("updated"))
					updated = c.getLong(i);				
			} catch (Exception e) {
				String message = "Caught exception: " + e.getMessage();
			}
		}
	}

	/**
	 * The id key is required and throws JSONException when absent. Missing keys default to 0 or
	 * empty text, so a missing prime flag reads as false.
	 */
	public Store(JSONObject json) throws JSONException {
		this.setId(json.getLong("id"));
		this.deleted = json.optInt("deleted");
		this.setName(FoodPlannerUtils.urlDecode(json.optString("name")));
		this.setTag(FoodPlannerUtils.urlDecode(json.optString("tag")));
		this.setMaxCount(json.optInt("maxcount"));
		this.setPrime(json.optInt("prime") == 1 ? true : false);
		this.setSorting(json.optInt("sorting"));
		this.updated = json.optLong("updated", 0);
	}
	
	public int getDeleted() {
		return deleted;
	}

	public long getId() {
		return id;
	}

	public int getMaxCount() {
		return maxCount;
	}

	public String getName() {
		return name;
	}

	public int getSorting() {
		return sorting;
	}

	public String getTag() {
		return tag;
	}

	public long getUpdated() {
		return updated;
	}

	public boolean isPrime() {
		return prime;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final Store other = (Store) obj;
		// stores with the same name (ignoring case) are considered equal
		if (name != null && name.equalsIgnoreCase(other.name))
			return true;
		// When the names differ or this name is null, two stores match only on equal ids.
		if (id != other.id)
			return false;
		return true;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setMaxCount(int maxCount) {
		this.maxCount = maxCount;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public void setPrime(boolean prime) {
		this.prime = prime;
	}
	
	public void setSorting(int sorting) {
		this.sorting = sorting;
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}
	
	@Override
	public int hashCode() {
		// Uses the same id folding as the other models; id 0 hashes to 31.
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}
	
	@Override
	public String toString() {
		// For id 3, name Corner and sorting 2 this gives "[3] Corner (2)".
		return "[" + id + "] " + name + " (" + sorting + ")";
	}
}

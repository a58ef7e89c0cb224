/*
 * Holds one category row (id, name, sort position, minimized and deleted flags, update stamp)
 * built from either a database cursor or a JSON object. The cursor constructor matches column
 * names without regard to case and ignores columns it does not know. The JSON constructor decodes
 * the name once and sets nameDecoded, which tells getName not to decode it again. equals and
 * hashCode use the id together with the name compared without regard to case, so "Dairy" and
 * "dairy" with the same id are equal.
 */
package dk.gartania.madplan.android.model;

import android.database.Cursor;

import java.net.URLDecoder;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import dk.gartania.madplan.android.util.FoodPlannerUtils;

public class Category {
	private long id;
	private String name;
	private int sorting;
	private int minimized;
	private int deleted;
	private long updated;
	private boolean nameDecoded;

	public Category() {
		
	}
	
	/**
	 * Each column name is tested against every known name. If a read throws, the exception is
	 * swallowed, that field keeps its default, and the loop moves on to the next column.
	 */
	public Category(Cursor cursor) {
		for(int index = 0; index < cursor.getColumnCount(); index++) {
			try {
				if(cursor.getColumnName(index).equalsIgnoreCase("id")) {
					this.id = cursor.getLong(index);
				}
				
				if(cursor.getColumnName(index).equalsIgnoreCase("catname")) {
					this.name = cursor.getString(index);
				}
				
				if(cursor.getColumnName(index).equalsIgnoreCase("sorting")) {
					this.sorting = cursor.getInt(index);
				}

				if(cursor.getColumnName(index).equalsIgnoreCase("minimized")) {
					this.setMinimized(cursor.getInt(index));
				}

				if(cursor.getColumnName(index).equalsIgnoreCase("deleted")) {
					this.deleted = cursor.getInt(index);
				}
				
				if(cursor.getColumnName(index).equalsIgnoreCase("updated")) {
					this.updated = cursor.getLong(index);
				}
				
			}
			catch(Exception e) {
				String msg = "Caught exception: " + e.getMessage();
			}
		}		
	}
	
	public Category(JSONObject json) throws JSONException {
		// getLong throws JSONException when "id" is missing, so the id is required. The other keys
		// use opt calls and fall back to 0 or an empty string.
		this.id = json.getLong("id");
		this.deleted = json.optInt("deleted");
		this.name = FoodPlannerUtils.urlDecode(json.optString("catname"));
		// Decoding this name a second time would change any literal "+" or "%" it contains; for
		// example, a decoded "+" would become a space.
		this.nameDecoded = true;
		this.sorting = json.optInt("sorting");
		this.minimized = json.optInt("minimized");
		this.updated = json.optLong("updated", 0);
	}
	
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
		Category other = (Category) obj;
		// A null name equals only another null name. Any other name is compared ignoring case.
		if(name == null) {
			if(other.name != null) {
				return false;
			}
		}
		else if(!name.equalsIgnoreCase(other.name)) {
			return false;
		}
		if(id != other.id) {
			return false;
		}
		return true;
	}

	public int getDeleted() {
		return deleted;
	}
	
	public long getId() {
		return id;
	}
	
	/**
	 * The stored name may be URL-encoded. It is decoded on read unless it was already decoded
	 * when built from JSON, and the raw value is returned when decoding fails.
	 */
	public String getName() {
		if(this.name != null && !this.nameDecoded) {
			try {
				return URLDecoder.decode(this.name, "UTF-8");
			}
			catch(Exception ex) {}
		}
		
		return this.name;
	}

	public int getMinimized() {
		return minimized;
	}

	public int getSorting() {
		return sorting;
	}

	public long getUpdated() {
		return updated;
	}

	public void setId(long id) {
		this.id = id;
	}
	
	public void setMinimized(int minimized) {
		this.minimized = minimized;
	}

	public void setName(String name) {
		// Clearing the flag means a name set here is URL-decoded on read, so "Frozen+food" reads
		// back as "Frozen food".
		this.name = name;
		this.nameDecoded = false;
	}
	
	public void setSorting(int sorting) {
		this.sorting = sorting;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The name is lowercased with Locale.ROOT to line up with the case-insensitive name check
		// in equals.
		result = prime * result + ((name == null) ? 0 : name.toLowerCase(Locale.ROOT).hashCode());
		// Folds the 64-bit id into 32 bits by XORing its high and low halves.
		result = prime * result + (int) (this.id ^ this.id >>> 32);
		return result;
	}

	@Override
	public String toString() {
		// Returns the decoded name, or null if no name was ever set.
		return getName();
	}	
}

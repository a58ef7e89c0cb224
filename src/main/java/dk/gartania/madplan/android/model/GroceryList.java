/*
 * Holds a grocery list's id, name, deleted and dirty flags, and update stamp, loaded from a cursor
 * row or a JSON object. equals and hashCode go by id only.
 */
package dk.gartania.madplan.android.model;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import dk.gartania.madplan.android.util.FoodPlannerUtils;

public class GroceryList {
	private long id;
	private String name;
	private long updated;
	private int dirty;
	private int deleted;
	
	public GroceryList() {
		
	}
	
	/**
	 * Column names are matched ignoring case, and the name comes from the "listname" column. A
	 * failing read is swallowed and leaves that field at its default.
	 */
	public GroceryList(Cursor cursor) {
		for(int index = 0; index < cursor.getColumnCount(); index++) {
			try {
				if(cursor.getColumnName(index).equalsIgnoreCase("id")) {
					this.id = cursor.getLong(index);
				}
				
				if(cursor.getColumnName(index).equalsIgnoreCase("listname")) {
					this.name = cursor.getString(index);
				}
				
				if(cursor.getColumnName(index).equalsIgnoreCase("deleted")) {
					this.deleted = cursor.getInt(index);
				}
				
				if(cursor.getColumnName(index).equalsIgnoreCase("dirty")) {
					this.dirty = cursor.getInt(index);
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
	
	public GroceryList(JSONObject json) throws JSONException {
		// A missing "id" throws JSONException, while the other keys default to 0. The name is
		// URL-decoded here, and getName returns it as stored.
		this.id = json.getLong("id");
		this.deleted = json.optInt("deleted");
		this.name = FoodPlannerUtils.urlDecode(json.optString("listname")); 
		this.updated = json.optLong("updated", 0);
		this.dirty = json.optInt("dirty", 0);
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
		
		GroceryList list = (GroceryList)obj;
		// Two lists with the same id but different names are equal.
		if(this.id != list.id) {
			return false;
		}
		return true;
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
	
	public String getName() {
		return name;
	}

	public long getUpdated() {
		return updated;
	}
	
	public void setDirty(int dirty) {
		this.dirty = dirty;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	public void setName(String name) {
		this.name = name;
	}	

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into 32 bits by XORing its high and low halves.
		result = prime * result + (int) (this.id ^ this.id >>> 32);
		return result;
	}

	@Override
	public String toString() {
		// Returns the stored name, or null if none was set.
		return getName();
	}
}

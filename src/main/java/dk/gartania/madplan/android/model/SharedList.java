/*
 * Holds a shared list's id, name and deleted flag, read from a cursor row or a JSON object. The
 * updated and sharedid values are read in both paths but not kept. equals and hashCode go by id
 * only.
 */
package dk.gartania.madplan.android.model;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import dk.gartania.madplan.android.util.FoodPlannerUtils;

public class SharedList {
	private long id;
	private String name;
	private int deleted;
	
	public SharedList() {
		
	}
	
	/**
	 * Column names are matched ignoring case. The "updated" and "sharedid" columns are read and
	 * their values dropped, and failed reads are swallowed.
	 */
	public SharedList(Cursor cursor) {
		for(int index = 0; index < cursor.getColumnCount(); index++) {
			try {
				if(cursor.getColumnName(index).equalsIgnoreCase("id")) {
					this.id = cursor.getLong(index);
				}
				
				if(cursor.getColumnName(index).equalsIgnoreCase("name")) {
					this.name = cursor.getString(index);
				}

				if(cursor.getColumnName(index).equalsIgnoreCase("updated")) {
					cursor.getLong(index);
				}

				if(cursor.getColumnName(index).equalsIgnoreCase("sharedid")) {
					cursor.getLong(index);
				}
				
				if(cursor.getColumnName(index).equalsIgnoreCase("deleted")) {
					this.deleted = cursor.getInt(index);
				}
				
			}
			catch(Exception e) {
				String msg = "Caught exception: " + e.getMessage();
			}
		}		
	}
	
	public SharedList(JSONObject json) throws JSONException {
		// "id" is required and throws JSONException if missing. The name is URL-decoded, and
		// deleted defaults to 0.
		this.id = json.getLong("id");
		this.deleted = json.optInt("deleted");
		this.name = FoodPlannerUtils.urlDecode(json.optString("name")); 
		json.optLong("updated");
		json.optLong("sharedid");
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
		
		SharedList list = (SharedList)obj;
		if(this.id != list.id) {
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
	
	public String getName() {
		return name;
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
		// Returns the raw name field, which may be null.
		return name;
	}
}

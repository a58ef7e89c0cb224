/*
 * Links one grocery item to one grocery list. GroceryItem reads and saves these links through
 * DataStore to track which lists the item is on. A nonzero deleted value marks a link as removed
 * while keeping the row, and GroceryItem.addToList revives such a link by setting the value back
 * to 0. Links are built from a cursor or from JSON. equals and hashCode combine the grocery id,
 * the list id and the row id.
 */
package dk.gartania.madplan.android.model;

import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class GroceryListRel {
	private long id;
	private long groceryId;
	private long groceryListId;
	private long updated;
	private int dirty;
	private int deleted;
	
	/**
	 * Every field starts at 0, so a new link has id 0 and is not deleted. GroceryItem.addToList
	 * sets the grocery and list ids before saving one.
	 */
	public GroceryListRel() {
		Log.i("GroceryListRel", "Creating new instance");
	}
	
	/**
	 * Column names are matched ignoring case. A failing read is swallowed and leaves that field at
	 * its default.
	 */
	public GroceryListRel(Cursor cursor) {
		for(int index = 0; index < cursor.getColumnCount(); index++) {
			try {
				if(cursor.getColumnName(index).equalsIgnoreCase("id")) {
					this.id = cursor.getLong(index);
				}

				if(cursor.getColumnName(index).equalsIgnoreCase("groceryid")) {
					this.groceryId = cursor.getLong(index);
				}
				
				if(cursor.getColumnName(index).equalsIgnoreCase("grocerylistid")) {
					this.groceryListId = cursor.getLong(index);
				}
				
				if(cursor.getColumnName(index).equalsIgnoreCase("deleted")) {
					this.deleted = cursor.getInt(index);
				}
				
				if(cursor.getColumnName(index).equalsIgnoreCase("updated")) {
					this.updated = cursor.getLong(index);
				}
				
				if(cursor.getColumnName(index).equalsIgnoreCase("dirty")) {
					this.dirty = cursor.getInt(index);
				}
				
			}
			catch(Exception e) {
				String msg = "Caught exception: " + e.getMessage();
			}
		}		
	}
	
	public GroceryListRel(JSONObject json) throws JSONException {
		// id, groceryid and grocerylistid are all required, and each throws JSONException if
		// missing. deleted, updated and dirty default to 0.
		this.id = json.getLong("id");
		this.deleted = json.optInt("deleted");
		this.groceryId = json.getLong("groceryid");
		this.groceryListId = json.getLong("grocerylistid");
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
		
		GroceryListRel rel = (GroceryListRel)obj;
		// All three ids must match. Two links between the same item and list are still unequal if
		// their row ids differ.
		if(this.groceryId != rel.groceryId) {
			return false;
		}
		if(this.groceryListId != rel.groceryListId) {
			return false;
		}
		if(this.id != rel.id) {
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
			
	public long getGroceryId() {
		return groceryId;
	}
	
	public long getGroceryListId() {
		return this.groceryListId;
	}
	
	public long getId() {
		return id;
	}

	public long getUpdated() {
		return updated;
	}

	/**
	 * 0 marks the link live; any other value marks it removed for isOnList, isOnAnyList and
	 * addToList.
	 */
	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}
	
	public void setDirty(int dirty) {
		this.dirty = dirty;
	}
	
	public void setGroceryId(long groceryId) {
		this.groceryId = groceryId;
	}
	
	public void setGroceryListId(long groceryListId) {
		this.groceryListId = groceryListId;
	}
	
	public void setId(long id) {
		this.id = id;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds each of the three ids to 32 bits and combines them with the multiplier 31. These
		// are the same fields that equals compares.
		result = prime * result + (int) (this.groceryId ^ this.groceryId >>> 32);
		result = prime * result + (int) (this.groceryListId ^ this.groceryListId >>> 32);
		result = prime * result + (int) (this.id ^ this.id >>> 32);
		return result;
	}

	@Override
	public String toString() {
		return "GroceryListRel [id: " + this.id + ", groceryid: " + this.groceryId + ", grocerylistid: " + groceryListId + ", deleted: " + deleted + "]";
	}	
}

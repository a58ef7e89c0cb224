/*
 * Holds one shopping list record loaded from a database cursor row or a JSON object, with its
 * name, sort position, minimized flag, deleted flag and update time. Equality and hash code depend
 * only on the id.
 */
package dk.gartania.madplan.android.model;

import android.database.Cursor;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

import dk.gartania.madplan.android.util.FoodPlannerUtils;

public class ShoppingList {

	private long id;
	private String listName;
	private int sorting;
	private int deleted = 0;
	private long updated;
	private int minimized;
	
	public ShoppingList() { }
	
	/**
	 * Unknown columns are skipped. A failing column is caught, leaving that field at its default
	 * while later columns still load.
	 */
	public ShoppingList(Cursor c) {
		for (int i = 0; i < c.getColumnCount(); i++) {
			try {
				if (c.getColumnName(i).equalsIgnoreCase("id"))
					setId(c.getLong(i));
				if (c.getColumnName(i).equalsIgnoreCase("listname"))
					setName(c.getString(i));
				if (c.getColumnName(i).equalsIgnoreCase("sorting"))
					setSorting(c.getInt(i));	
				if (c.getColumnName(i).equalsIgnoreCase("minimized"))
					setMinimized(c.getInt(i));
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
	 * The id key is mandatory and throws JSONException when missing; every other numeric key
	 * defaults to 0. The name is read from the listname key and run through
	 * FoodPlannerUtils.urlDecode.
	 */
	public ShoppingList(JSONObject json) throws JSONException {
		this.setId(json.getLong("id"));
		this.deleted = json.optInt("deleted");
		this.setName(FoodPlannerUtils.urlDecode(json.optString("listname")));
		this.setSorting(json.optInt("sorting"));
		this.setMinimized(json.optInt("minimized"));
		this.updated = json.optLong("updated", 0);
	}
	
	public int getDeleted() {
		return deleted;
	}

	public long getId() {
		return id;
	}

	/**
	 * URL-decodes the stored name as UTF-8 on every read, so "Weekly+shop" and "Weekly%20shop"
	 * both return "Weekly shop". A null name stays null, and a malformed escape returns the stored
	 * text unchanged.
	 */
	public String getName() {
		String name = this.listName;
		try {
			if (listName != null)
				name = URLDecoder.decode(listName, "UTF-8");
		} catch (Exception e) { }
		return name;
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

	public void setName(String name) {
		this.listName = name;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final ShoppingList other = (ShoppingList) obj;
		if (id != other.id)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	public void setMinimized(int minimized) {
		this.minimized = minimized;
	}

	public void setSorting(int sorting) {
		this.sorting = sorting;
	}
}

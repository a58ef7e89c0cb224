/*
 * Represents a to-do item with an id, a name, and done and deleted flags, built either from a
 * database row or from a JSON object. The row constructor matches column names case-insensitively
 * and leaves absent ones at 0 or null. Equality and hashing use the id alone.
 */
package dk.gartania.madplan.android.model;

import android.database.Cursor;

import dk.gartania.madplan.android.util.FoodPlannerUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Task {
	/**
	 * Creates a dummy todo item
	 */
	public Task() {
	}
	
	public Task(Cursor cursor) {
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			// Each column is read under its own guard, so one failing read does not stop the rest.
			try {
				if (cursor.getColumnName(i).equalsIgnoreCase("id")) {
					this.id = cursor.getLong(i);
				}
				if (cursor.getColumnName(i).equalsIgnoreCase("name")) {
					this.name = cursor.getString(i);
				}
				if (cursor.getColumnName(i).equalsIgnoreCase("done")) {
					this.done = cursor.getInt(i);
				}
				if (cursor.getColumnName(i).equalsIgnoreCase("deleted")) {
					this.deleted = cursor.getInt(i);
				}
				if (cursor.getColumnName(i).equalsIgnoreCase("updated")) {
					cursor.getLong(i);
				}
			} catch (Exception x) {
				String msg = "Caught exception: " + x.getMessage();
			}
		}
	}
	
	/**
	 * Only "id" is required, since a missing id makes getLong throw JSONException out of the
	 * constructor. An absent "deleted" or "done" defaults to 0, and an absent name becomes an
	 * empty string before URL decoding.
	 */
	public Task(JSONObject jtask) throws JSONException {
		setId(jtask.getLong("id"));
		this.deleted = jtask.optInt("deleted");
		setName(FoodPlannerUtils.urlDecode(jtask.optString("name")));
		setDone(jtask.optInt("done"));
		
		jtask.optLong("updated", 0);
	}
	
	public int getDone() {
		return done;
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
	public void setDone(int done) {
		this.done = done;
	}
	public void setId(long id) {
		this.id = id;
	}
	private long id;
	
	private String name;
	
	public void setName(String name) {
		this.name = name;
	}

	private int done;
	
	private int deleted;

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Task other = (Task) obj;
		if (id != other.id)
			return false;
		return true;
	}
}

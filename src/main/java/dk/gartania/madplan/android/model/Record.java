/*
 * Maps a database row into a named record by matching column names case-insensitively, leaving
 * absent columns at 0 or null. The setters let callers build or adjust a record by hand. Two
 * records are equal exactly when their numeric ids match, and hashCode folds only the two 32-bit
 * halves of the id, so the two methods stay consistent.
 */
package dk.gartania.madplan.android.model;

import android.database.Cursor;

public class Record {
	/**
	 * Creates a dummy record
	 */
	public Record() {
	}
	
	/**
	 * Creates a record based on a row that contains the record columns
	 * @param cursor the cursor pointing to the row
	 */
	public Record(Cursor cursor) {
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			// Each column is read under its own guard, so one failing read leaves the other
			// columns still to be filled.
			try {
				if (cursor.getColumnName(i).equalsIgnoreCase("id")) {
					this.id = cursor.getLong(i);
				}
				if (cursor.getColumnName(i).equalsIgnoreCase("name")) {
					this.name = cursor.getString(i);
				}
				if (cursor.getColumnName(i).equalsIgnoreCase("dirty")) {
					cursor.getInt(i);
				}
				if (cursor.getColumnName(i).equalsIgnoreCase("deleted")) {
					this.deleted = cursor.getInt(i);
				}
			} catch (Exception x) {
				String msg = "Caught exception: " + x.getMessage();
			}
		}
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
	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	private String name;

	
	public void setName(String name) {
		this.name = name;
	}

	private int deleted;
	
	private long id;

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
		Record other = (Record) obj;
		if (id != other.id)
			return false;
		return true;
	}
}

/*
 * Maps one database row into an ingredient by matching column names case-insensitively, so the
 * query may return the columns in any order and any subset. Columns that are absent keep their
 * defaults of 0 or null. Identity rests on the numeric id alone: equals and hashCode both ignore
 * name, tag, planable and deleted, so two rows with the same id but different names count as the
 * same ingredient in sets and maps.
 */
package dk.gartania.madplan.android.model;

import android.database.Cursor;

public class Ingredient {
	/**
	 * Creates a dummy ingredient 
	 */
	public Ingredient() {
	}
	
	/**
	 * Creates an ingredient object based on a row that contains the ingredient columns
	 * @param cursor the cursor pointing to the row
	 */
	public Ingredient(Cursor cursor) {
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			// Each column read is guarded on its own, so a failure on one column keeps the fields
			// already read and the loop moves on to the next.
			try {
				if (cursor.getColumnName(i).equalsIgnoreCase("id")) {
					this.id = cursor.getLong(i);
				}
				if (cursor.getColumnName(i).equalsIgnoreCase("name")) {
					this.name = cursor.getString(i);
				}
				if (cursor.getColumnName(i).equalsIgnoreCase("tag")) {
					this.tag = cursor.getString(i);
				}
				if (cursor.getColumnName(i).equalsIgnoreCase("planable")) {
					this.planable = cursor.getInt(i);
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
	public int getPlanable() {
		return planable;
	}
	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}
	private long id;
	
	private String name;
	
	private String tag;
	
	private int planable;
	
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Ingredient other = (Ingredient) obj;
		if (id != other.id)
			return false;
		return true;
	}


	private int deleted;	

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}
}

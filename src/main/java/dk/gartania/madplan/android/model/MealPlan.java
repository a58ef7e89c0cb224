/*
 * Holds one meal plan record, filled from a database cursor row or from a JSON object, and derives
 * an image location and a sorted list of meal names from it. The image path is built from the id
 * under a foodplanner folder on external storage, so getImageFile and hasImage point at the same
 * file only after the id is set. Equality and hash code rest on the id alone.
 */
package dk.gartania.madplan.android.model;

import android.database.Cursor;
import android.os.Environment;

import java.io.File;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

import dk.gartania.madplan.android.util.FoodPlannerUtils;

public class MealPlan {
	
	private long id;
	private String name;
	private String mealplan;
	private String imageUri;
	private int deleted = 0;
	private long updated;
	
	public MealPlan() { }
	
	/**
	 * Matches each column name against the known fields ignoring case and skips columns it does
	 * not know. An exception on one column is caught, so the remaining columns still load and that
	 * field keeps its default.
	 */
	public MealPlan(Cursor c) {
		for (int i = 0; i < c.getColumnCount(); i++) {
			try {
				if (c.getColumnName(i).equalsIgnoreCase("id"))
					setId(c.getLong(i));
				if (c.getColumnName(i).equalsIgnoreCase("name"))
					setName(c.getString(i));
				if (c.getColumnName(i).equalsIgnoreCase("mealplan"))
					setMealplan(c.getString(i));
				if (c.getColumnName(i).equalsIgnoreCase("imageuri"))
					setImageUri(c.getString(i));	
				if (c.getColumnName(i).equalsIgnoreCase("sharedid"))
					c.getLong(i);	
				if (c.getColumnName(i).equalsIgnoreCase("deleted"))
					setDeleted(c.getInt(i));
				if (c.getColumnName(i).equalsIgnoreCase("updated"))
					updated = c.getLong(i);				
			} catch (Exception e) {
				String message = "Caught exception: " + e.getMessage();
			}
		}
	}
			
	/**
	 * Only id is required: getLong throws JSONException when it is absent, while the opt calls
	 * fall back to 0 or an empty string. Text fields pass through FoodPlannerUtils.urlDecode.
	 */
	public MealPlan(JSONObject json) throws JSONException {
		this.setId(json.getLong("id"));
		this.setDeleted(json.optInt("deleted"));
		this.setName(FoodPlannerUtils.urlDecode(json.optString("name")));
		this.setMealplan(FoodPlannerUtils.urlDecode(json.optString("mealplan")));
		this.setImageUri(FoodPlannerUtils.urlDecode(json.optString("imageuri")));
		long sharedId = json.optLong("sharedid");
		this.updated = json.optLong("updated", 0);
	}
	
	public int getDeleted() {
		return deleted;
	}

	public long getId() {
		return id;
	}

	public String getImageUri() {
		return imageUri;
	}

	/**
	 * Creates the folder when needed but never the image itself; for id 42 the result is
	 * foodplanner/mealplan-42.jpg.
	 */
	public File getImageFile() {
		File extFolder = new File(Environment.getExternalStorageDirectory(), "foodplanner");
		// replace a plain file of the same name with a directory
		if (!extFolder.isDirectory()) {
			extFolder.delete();
			extFolder.mkdir();
		}
		
		File img = new File(extFolder, "mealplan-" + this.getId() + ".jpg");	
		return img;
	}
	
	public String getMealplan() {
		return mealplan;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final MealPlan other = (MealPlan) obj;
		if (id != other.id)
			return false;
		return true;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Splits the plan on commas or semicolons and keeps the text before the first colon of each
	 * part; the TreeSet then drops duplicates and sorts, so "Pasta:2;Soup,Pasta" yields [Pasta,
	 * Soup].
	 */
	public String[] getMealplanNames() {
		if (mealplan == null) return new String[0];
		
		Set<String> meals = new TreeSet<String>();
				
		String[] tmpArray = getMealplan().split("[,;]");
		for (String s : tmpArray) {
			s = s.split(":")[0];
			meals.add(s);
		}
		return meals.toArray(new String[0]);
	}

	public long getUpdated() {
		return updated;
	}

	/**
	 * An image URI that is neither empty nor the literal text "null" counts as an image; otherwise
	 * the same path as getImageFile is checked, without creating the folder.
	 */
	public boolean hasImage() {
		if (imageUri != null && imageUri.length() > 0 && !imageUri.equals("null"))
			return true;
		
		File extFolder = new File(Environment.getExternalStorageDirectory(), "foodplanner");
		File img = new File(extFolder, "mealplan-" + this.getId() + ".jpg");
		return img.exists();
	}
	
	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setImageUri(String imageUri) {
		this.imageUri = imageUri;
	}

	public void setMealplan(String mealplan) {
		this.mealplan = mealplan;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int by XOR of its high and low halves; id 5 gives 31 + 5 =
		// 36.
		result = prime * result + (int) (id ^ (id >>> 32));
		return result;
	}

	@Override
	public String toString() {
		return "[" + id + "] " + name + " (" + mealplan + ")";
	}
}

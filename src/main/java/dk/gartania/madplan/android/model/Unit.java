/*
 * Describes a measuring unit keyed by a string id, with a type, system, conversion ratio, singular
 * and plural names and comma-joined spelling lists. It is filled either from a database row by
 * case-insensitive column names or from a JSON object with nested name and spelling objects.
 * Equality and hashCode depend on the id alone, including when the id is null.
 */
package dk.gartania.madplan.android.model;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Unit {
	String id;
	/**
	 * volume, weight, count 
	 */
	private String type;

	private String system;

	private Double ratio;

	private String nameSingle;

	private String namePlural;

	private String enSpellings;

	private String deSpellings;

	public enum UnitType {WEIGHT, VOLUME, COUNT}
	
	/**
	 * Creates a dummy unit
	 */
	public Unit() {
	}

	public String getDeSpellings() {
		return deSpellings;
	}
	
	public String getEnSpellings() {
		return enSpellings;
	}

	public String getId() {
		return id;
	}

	public String getNamePlural() {
		return namePlural;
	}

	public String getNameSingle() {
		return nameSingle;
	}

	public Double getRatio() {
		// A ratio that was never set, or that failed to parse from the row, reads as 0 rather than
		// null.
		return ratio == null ? 0 : ratio;
	}

	public String getSystem() {
		return system;
	}

	public UnitType getType() {
		if (type != null) {
			// valueOf needs the exact upper-case enum name, such as "WEIGHT". Any other text makes
			// it throw IllegalArgumentException, including the empty string the JSON constructor
			// stores when "type" is missing.
			return UnitType.valueOf(type);
		} else {
			return null;
		}
	}

	public String getTypeName() {
		return type;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public int hashCode() {
		return 31 + (id == null ? 0 : id.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final Unit other = (Unit) obj;
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

	public String toString() {
		// Prefers the singular name, then the plural, each followed by the type in brackets, as in
		// "gram(WEIGHT)". With neither name set it falls back to the bare id.
		if (nameSingle != null && !nameSingle.equals("")) {
			return nameSingle+"("+type+")";
		} else if (namePlural != null && !namePlural.equals("")) { 
			return namePlural+"("+type+")";
		} else {
			return id;
		}
	}
	
	/**
	 * Creates a unit object based on a row that contains the unit columns
	 * @param cursor the cursor pointing to the row
	 */
	public Unit(Cursor cursor) {
		for (int i = 0; i < cursor.getColumnCount(); i++) {
			try {
				if (cursor.getColumnName(i).equalsIgnoreCase("id")) {
					this.id = cursor.getString(i);
				}
				if (cursor.getColumnName(i).equalsIgnoreCase("type")) {
					this.type = cursor.getString(i);
				}
				if (cursor.getColumnName(i).equalsIgnoreCase("system")) {
					this.system = cursor.getString(i);
				}
				if (cursor.getColumnName(i).equalsIgnoreCase("ratio")) {
					// The ratio column is read as text and parsed; a value that cannot be parsed
					// leaves ratio null, which getRatio reports as 0.
					try {
						this.ratio = Double.parseDouble(cursor.getString(i));
					} catch (Exception x) {}
				}
				if (cursor.getColumnName(i).equalsIgnoreCase("nameSingle")) {
					this.nameSingle = cursor.getString(i);
				}
				if (cursor.getColumnName(i).equalsIgnoreCase("namePlural")) {
					this.namePlural = cursor.getString(i);
				}
				if (cursor.getColumnName(i).equalsIgnoreCase("enSpellings")) {
					this.enSpellings = cursor.getString(i);
				}
				if (cursor.getColumnName(i).equalsIgnoreCase("deSpellings")) {
					this.deSpellings = cursor.getString(i);
				}
			} catch (Exception x) {
				String msg = "Caught exception: " + x.getMessage();
			}
		}
	}
	
	public Unit(JSONObject j) {
		try {
			// The id is read first and is the only required key, so a missing id throws before any
			// other field is set, and the catch below leaves the unit empty.
			this.id = j.getString("id");
			this.type = j.optString("type", "");
			this.system = j.optString("system", "");
			this.ratio = j.optDouble("ratio", 0);
			if (j.has("nameSingle") && j.get("nameSingle") != null) {
				// Only the English entry of the nested name object is kept.
				JSONObject nn = j.getJSONObject("nameSingle");
				this.nameSingle = nn.optString("en");
			}
			if (j.has("namePlural") && j.get("namePlural") != null) {
				JSONObject nn = j.getJSONObject("namePlural");
				this.namePlural = nn.optString("en");
			}
			if (j.has("spellings") && j.get("spellings") != null) {
				JSONObject nn = j.getJSONObject("spellings");
				if (nn.has("en") && nn.get("en") != null) {
					// Each spelling array is flattened to one comma-joined string, so ["g","gram"]
					// becomes "g,gram".
					JSONArray en = nn.getJSONArray("en");
					String[] spellings = new String[en.length()];
					for (int i = 0; i < en.length(); i++) {
						spellings[i] = en.getString(i);
					}
					this.enSpellings = TextUtils.join(",", spellings);
				}
				if (nn.has("de") && nn.get("de") != null) {
					JSONArray de = nn.getJSONArray("de");
					String[] spellings = new String[de.length()];
					for (int i = 0; i < de.length(); i++) {
						spellings[i] = de.getString(i);
					}
					this.deSpellings = TextUtils.join(",", spellings);
				}
			}
		} catch (JSONException ex) {
			Log.e("UnitLog", "Exc", ex);
		}
	}
}

/*
 * Holds one tip entry, built either from a JSON object or from the current row of a database
 * cursor, and exposes its fields read-only. Equality and hashing use only the record id, so two
 * records with the same id but different text count as equal in sets and maps.
 */
package dk.gartania.madplan.android.model;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

public class TipRecord {

    /**
     * The tip record id.
     */
    private long recordId;

    /**
     * Text.
     */
    private String text;

    /**
     * Url.
     */
    private String url;

    /**
     * The tip.
     */
    private String tip;

    /**
     * Deleted flag.
     */
    private int deleted;

    /**
     * Updated value.
     */
    private long updated;

    /**
     * Constructor.
     *
     * @param json
     *            Json object representing tip record.
     */
    public TipRecord(JSONObject json) throws JSONException {

        // getLong throws JSONException when "id" is missing or not numeric, while the opt calls
        // below give an empty string or 0 for a missing key instead of failing.
        this.recordId = json.getLong("id");
        this.tip = json.optString("tip");
        this.text = json.optString("text");
        this.url = json.optString("url");
        this.deleted = json.optInt("deleted");
        this.updated = json.optLong("updated");
    }

    /**
     * Constructor - initializes the record with a database cursor.
     */
    public TipRecord(Cursor cursor) {

        // Columns are matched by name, ignoring case, so column order does not matter, and a field
        // whose column is absent keeps its default of null or 0.
        for (int x = 0; x < cursor.getColumnCount(); x++) {

            try {

                if (cursor.getColumnName(x).equalsIgnoreCase("id")) {
                    recordId = cursor.getLong(x);
                }
                if (cursor.getColumnName(x).equalsIgnoreCase("tip")) {
                    tip = cursor.getString(x);
                }
                if (cursor.getColumnName(x).equalsIgnoreCase("text")) {
                    text = cursor.getString(x);
                }
                if (cursor.getColumnName(x).equalsIgnoreCase("url")) {
                    url = cursor.getString(x);
                }
                if (cursor.getColumnName(x).equalsIgnoreCase("deleted")) {
                    deleted = cursor.getInt(x);
                }
                if (cursor.getColumnName(x).equalsIgnoreCase("updated")) {
                    updated = cursor.getLong(x);
                }

            } catch (Exception ex) {
                String msg = "Caught exception: " + ex.getMessage();
            }
        }
    }

    public int getDeleted() {
        return deleted;
    }

    public long getRecordId() {
        return recordId;
    }

    /**
     * Return text.
     */
    public String getText() {
        return text;
    }

    public String getTip() {
        return tip;
    }

    public long getUpdated() {
        return updated;
    }

    /**
     * Return url.
     */
    public String getUrl() {
        return url;
    }

    /**
     * A tip record is represented by its record id.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by XOR of its high and low halves; id 5 gives 31 + 5 =
        // 36, while for id -1 the halves cancel to 0, giving 31.
        result = prime * result + (int) (recordId ^ (recordId >>> 32));
        return result;
    }

    /**
     * A tip record is represented by its record id.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Comparing exact classes means an instance of a subclass never equals a plain TipRecord.
        if (getClass() != obj.getClass()) {
            return false;
        }
        TipRecord other = (TipRecord) obj;
        if (recordId != other.recordId) {
            return false;
        }
        return true;
    }
}

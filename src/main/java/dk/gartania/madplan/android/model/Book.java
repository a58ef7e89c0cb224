/*
 * Holds one book record, filled either from the current row of a database cursor or from a JSON
 * object. The cursor constructor matches column names ignoring case. The JSON constructor
 * URL-decodes its text fields through FoodPlannerUtils. Identity rests on id alone, because equals
 * and hashCode both look only at that field.
 */
package dk.gartania.madplan.android.model;

import android.database.Cursor;

import dk.gartania.madplan.android.util.FoodPlannerUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Book {

    private long id;
    private int dirty;
    private int deleted;
    private String title;
    private String copyright;
    private int protection;
    private String imageUrl;
    private String sku;
    private long updated;
    private long version;

    public String getCopyright() {
        return copyright;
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

    public String getImageUrl() {
        return imageUrl;
    }

    public int getProtection() {
        return protection;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public long getUpdated() {
        return updated;
    }

    public long getVersion() {
        return version;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (Book.class != obj.getClass())
            return false;
        Book other = (Book) obj;
        // Only id decides equality, so two books with different titles but the same id are equal,
        // and two books whose id was never set both compare equal with the default 0.
        if (id != other.id)
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // XOR of the high and low 32 bits folds the whole long into the hash, and it uses the same
        // single field as equals, so equal books always hash alike.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public void setDirty(int dirty) {
        this.dirty = dirty;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setProtection(int protection) {
        this.protection = protection;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Book() {

    }

    /**
     * Walks every column of the caller's current row and fills the field whose name matches,
     * ignoring case; a column missing from the cursor leaves that field at its default of 0 or
     * null. A read that throws is swallowed, so only that field stays at its default and the
     * remaining columns are still read.
     */
    public Book(Cursor cursor, boolean loadRecipe) {
        for (int i=0; i<cursor.getColumnCount(); i++) {
            try {
                if (cursor.getColumnName(i).equalsIgnoreCase("id")) {
                    id = cursor.getLong(i);
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("dirty")) {
                    dirty = cursor.getInt(i);
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("deleted")) {
                    deleted = cursor.getInt(i);
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("title")) {
                    title = cursor.getString(i);
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("copyright")) {
                    copyright = cursor.getString(i);
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("protection")) {
                    protection = cursor.getInt(i);
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("imageurl")) {
                    imageUrl = cursor.getString(i);
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("sku")) {
                    sku = cursor.getString(i);
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("version")) {
                    version = cursor.getLong(i);
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("updated")) {
                    updated = cursor.getLong(i);
                }
            } catch (Exception e) {
                // skip columns that cannot be read
            }
        }
    }

    /**
     * Uses getString for "title", so a JSON object without a title throws JSONException. The other
     * keys use opt calls: a missing "version" gives 0, and a missing "sku" gives an empty string
     * before it is decoded.
     */
    public Book(JSONObject object) throws JSONException {
        id = object.optLong("id");
        dirty = object.optInt("dirty");
        deleted = object.optInt("deleted");
        title = FoodPlannerUtils.urlDecode(object.getString("title"));
        copyright = FoodPlannerUtils.urlDecode(object.optString("copyright"));
        protection = object.optInt("protection");
        imageUrl = FoodPlannerUtils.urlDecode(object.optString("imageurl"));
        sku = FoodPlannerUtils.urlDecode(object.optString("sku"));
        version = object.optLong("version");
        updated = object.optLong("updated", 0);
    }

}

/*
 * Search response as mapped by Gson: the query text, the list of hits, and start, end and total
 * counters taken from JSON keys of the same names.
 */
package dk.gartania.madplan.android.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NDBSearchObject {

    private long end;

    /**
     * The JSON key "item" fills this list, and with no such key it stays null rather than empty.
     */
    @SerializedName(value = "item")
    private List<NDBSearchItem> items;

    /**
     * Mapped from the JSON key "q".
     */
    @SerializedName(value = "q")
    private String query;

    private long start;

    private long total;

    public long getEnd() {
        return end;
    }

    public List<NDBSearchItem> getItems() {
        return items;
    }

    public String getQuery() {
        return query;
    }

    public long getStart() {
        return start;
    }

    public long getTotal() {
        return total;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public void setItems(List<NDBSearchItem> items) {
        this.items = items;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public void setTotal(long total) {
        this.total = total;
    }


}

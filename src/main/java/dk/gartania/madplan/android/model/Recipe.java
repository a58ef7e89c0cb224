/*
 * Holds one recipe record, built from a database cursor or a JSON object, with helpers for tags,
 * ingredient lines, named timers, the rating scale and a local image file. A cursor load can leave
 * out ingredients, instructions and notes by setting loaded to false. Their getters then call
 * loadLazy, which fetches them from the "recipe" table through DataStore; unload drops two of them
 * again. Tags live in one comma-separated, lowercased string that getTagList and setTagList
 * convert to and from a list. Planning values such as daysUnused, randomValue and amount are
 * computed or set in memory, and equality uses id only.
 */
package dk.gartania.madplan.android.model;

import android.database.Cursor;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.net.URLDecoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Recipe {

    private long id;
    private int dirty;
    private int deleted;
    private String title;
    private double yield;
    private String yieldUnit;
    private String ingredients;
    private String instructions;
    private String tags;
    private long updated;
    private double rating;
    private String source;
    private String videoUrl;
    private String nutrition;
    private String notes;
    private String copyright;
    private int protection;
    private long bookId;
    private String imageUrl;
    private boolean myList;

    /**
     * lastUsed is a date key that FoodPlannerUtils.dateFromDateKey turns into a Date; freqUsed is
     * the day count that computeDaysUnused subtracts from the gap since that date.
     */
    private int lastUsed;
    private double freqUsed;

    /**
     * Set by randomize to a value in [0, 1) from Math.random.
     */
    private double randomValue;

    /**
     * When positive, it is shown in parentheses by getDisplayName.
     */
    private double amount;

    private int daysUnused;

    private int tempCore;
    private int tempOven;
    private int timePrepare;
    private int timeCooking;
    private int timeTotal;
    private String ovenType;
    private String ovenExtra;
    private String timers;
    private long sharedId;

    /**
     * Starts true, so recipes made by the no-argument and JSON constructors never query the
     * database; false means the next loadLazy fetches ingredients, instructions and notes.
     */
    private boolean loaded = true;

    public Recipe() {
        source = "";
        videoUrl = "";
    }

    /**
     * Splits one ingredient line into four parts: the first word, the second word, the rest of the
     * words, and the text after the first ", ". For example "2 dl whole milk, cold" gives {"2",
     * "dl", "whole milk", "cold"}, and "3 eggs" gives {"3", "", "eggs", ""}. A line not starting
     * with a digit goes whole into the third slot, and null gives four empty strings.
     */
    public static String[] splitIngredient(String ingredient) {
        if (ingredient != null && !Pattern.matches("^\\d.*", ingredient)) {
            // Text not starting with a digit is kept whole as the name part
            return new String[] { "", "", ingredient, ""};
        }
        String[] items = {"", "", "", ""};
        if (ingredient == null) {
            return items;
        }
        // Only the piece right after the first ", " is kept as the fourth part; any later
        // comma-separated pieces are not copied.
        String[] halves = ingredient.split(", ");
        String[] split = halves[0].split(" ");
        if (split.length == 1) {
            items[2] = split[0];
        }
        if (split.length == 2) {
            items[0] = split[0];
            items[2] = split[1];
        }
        if (split.length >= 3) {
            items[0] = split[0];
            items[1] = split[1];
            String s = "";
            for (int j = 2; j < split.length; j++) {
                if (s.length()>0) {
                    s+= " ";
                }
                s+= split[j];
            }
            items[2] = s;
        }
        if (halves.length > 1) {
            items[3] = halves[1];
        }
        return items;
    }

    public Recipe(JSONObject object) throws JSONException {
        id = object.optLong("id");
        dirty = object.optInt("dirty");
        deleted = object.optInt("deleted");
        title = FoodPlannerUtils.urlDecode(object.optString("title"));
        yield = object.optDouble("yield", 0);
        yieldUnit = FoodPlannerUtils.urlDecode(object.optString("yieldunit"));
        // The getString call makes a missing "title" throw JSONException, even though the
        // optString read above would have given an empty string.
        title = FoodPlannerUtils.urlDecode(object.getString("title"));
        ingredients = FoodPlannerUtils.urlDecode(object.optString("ingredients"));
        instructions = FoodPlannerUtils.urlDecode(object.optString("instructions"));
        lastUsed = object.optInt("lastused");
        // optInt truncates a fractional "freqused", so 7.6 is stored as 7.0.
        freqUsed = object.optInt("freqused");
        tags = FoodPlannerUtils.urlDecode(object.optString("tags"));
        // The rating is stored as received, not divided by 5 the way setRating does; getRating
        // brings either scale back to 0–5.
        rating = object.optDouble("rating", 0);
        source = FoodPlannerUtils.urlDecode(object.optString("source"));
        nutrition = FoodPlannerUtils.urlDecode(object.optString("nutrition"));
        notes = FoodPlannerUtils.urlDecode(object.optString("notes"));
        copyright = FoodPlannerUtils.urlDecode(object.optString("copyright"));
        protection = object.optInt("protection");
        updated = object.optLong("updated", 0);
        bookId = object.optLong("bookid");
        imageUrl = FoodPlannerUtils.urlDecode(object.optString("imageurl"));
        // Any nonzero "mylist" value counts as true.
        myList = object.optInt("mylist") != 0;
        tempCore = object.optInt("tempcore");
        tempOven = object.optInt("tempoven");
        timePrepare = object.optInt("timeprepare");
        timeCooking = object.optInt("timecooking");
        timeTotal = object.optInt("timetotal");
        ovenType = FoodPlannerUtils.urlDecode(object.optString("oventype"));
        ovenExtra = FoodPlannerUtils.urlDecode(object.optString("ovenextra"));
        timers = FoodPlannerUtils.urlDecode(object.optString("timers"));
        videoUrl = FoodPlannerUtils.urlDecode(object.optString("videourl"));
        sharedId = object.optLong("sharedid");
    }

    /**
     * Each comma-separated piece is trimmed and lowercased, so "Pasta, Quick" gives ["pasta",
     * "quick"]; empty pieces from ",," stay as empty strings. A null or empty tag string gives an
     * empty list that callers may modify.
     */
    public List<String> getTagList() {
        List<String> list;
        if (tags == null || tags.length() == 0) {
            list = new ArrayList<String>();
            return list;
        }
        list = new ArrayList<String>();
        String[] split = this.tags.split(",");
        for (String t : split) {
            list.add(t.trim().toLowerCase());
        }
        return list;
    }

    public void setYieldUnit(String yieldUnit) {
        this.yieldUnit = yieldUnit;
    }

    public int getTempCore() {
        return tempCore;
    }

    /**
     * Clears ingredients and instructions but keeps notes. Since loadLazy only fills fields that
     * are still null, the in-memory notes survive the next reload.
     */
    public void unload() {
        loaded = false;
        ingredients = null;
        instructions = null;
    }

    public int getTempOven() {
        return tempOven;
    }

    public int getTimeCooking() {
        return timeCooking;
    }

    public int getTimePrepare() {
        return timePrepare;
    }

    public String getTimers() {
        return timers;
    }

    public int getTimeTotal() {
        return timeTotal;
    }

    /**
     * URL-decodes the stored title with UTF-8 on every call, so "+" becomes a space. If decoding
     * throws, for example on a malformed "%" sequence, the raw title is returned.
     */
    public String getTitle() {
        if (title != null) try {
            return URLDecoder.decode(title, "UTF-8");
        } catch (Exception e) {
            // fall back to the raw title
        }
        return title;
    }

    /**
     * Builds the name from the raw title field, not getTitle, and decodes the whole result
     * afterwards. With amount 3 and unit "portions" it gives "Soup  (3 portions)" with two spaces;
     * with no unit it gives "Soup (3)". Amounts are formatted for the locale with at most one
     * fraction digit. An amount of 0 or less adds nothing, and a null title becomes the text
     * "null".
     */
    public String getDisplayName() {
        NumberFormat nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(1);
        String name;
        if (getYieldUnit() == null || getYieldUnit().length() == 0) {
            name = title + (amount > 0 ? " (" + nf.format(amount) + ")" : "");
        } else {
            name = title + (amount > 0 ? "  (" + nf.format(amount) + " " + getYieldUnit() + ")" : "");
        }
        if (name != null) try {
            return URLDecoder.decode(name, "UTF-8");
        } catch (Exception e) {
            // fall back to the undecoded name
        }
        return name;
    }

    public long getUpdated() {
        return updated;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public double getYield() {
        return yield;
    }

    public String getYieldUnit() {
        return yieldUnit;
    }

    /**
     * Any non-empty URL other than the literal "null" counts as an image. Otherwise it checks for
     * the local file foodplanner/recipe-<id>.jpg on external storage, the same path that
     * getImageFile returns.
     */
    public boolean hasImage() {
        if (imageUrl == null || imageUrl.length() <= 0 || imageUrl.equals("null")) {
            File root = new File(Environment.getExternalStorageDirectory(), "foodplanner");
            File f = new File(root, "recipe-" + getId() + ".jpg");
            return f.exists();
        } else {
            return true;
        }
    }

    public boolean hasNotes() {
        return notes != null && notes.length() > 0 && !notes.equals("null");
    }

    public boolean hasNutrition() {
        return nutrition != null && nutrition.length() > 0 && !nutrition.equals("null");
    }

    /**
     * Synchronized, so concurrent getters on one recipe run the query only once. Because loaded is
     * set before querying, a query that throws is not retried on later calls.
     */
    public synchronized void loadLazy() {
        if (!loaded) {
            loaded = true;
            // The deleted = 0 filter means a deleted row gives no result, and the three fields
            // then stay null.
            Cursor c = DataStore.getDatabase().query("recipe", new String[]{"ingredients", "instructions", "notes"}, "deleted = 0 and id = " + id, null, null, null, null);
            // Only the first matching row is read, and only fields that are still null are filled,
            // so values set in memory are kept.
            if (c.moveToNext()) {
                if (ingredients == null)
                    ingredients = c.getString(0);
                if (instructions == null)
                    instructions = c.getString(1);

                if (notes == null)
                    notes = c.getString(2);
            }
            c.close();
        }
    }

    /**
     * Subtracts the rounded freqUsed from the whole days between lastUsed and today, or the
     * current date when today is 0. Whole days come from long division, which truncates partial
     * days. For example, last used 10 days ago with freqUsed 7 gives 3, and a negative result
     * means it was used sooner than that. If either value is 0, daysUnused keeps its previous
     * value.
     */
    public void computeDaysUnused(int today) {
        if (freqUsed != 0 && lastUsed != 0) {
            Date f = FoodPlannerUtils.dateFromDateKey(lastUsed);
            Date t = new Date();
            if (today != 0) {
                t = FoodPlannerUtils.dateFromDateKey(today);
            }
            daysUnused = (int) (Math.round((t.getTime() - f.getTime()) / (24 * 3600 * 1000)) - Math.round(freqUsed));
        }
    }

    public void randomize() {
        randomValue = Math.random();
    }

    /**
     * The list is trimmed and lowercased, so only an exact lowercase tag matches, and only its
     * first occurrence is removed. Removing the last tag sets tags to null.
     */
    public void removeTag(String tag) {
        List<String> list = getTagList();
        list.remove(tag);
        setTagList(list);
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public void setCopyright(String copyright) {
        this.copyright = copyright;
    }

    public void setDeleted(int deleted) {
        this.deleted = deleted;
    }

    public void setDirty(int dirty) {
        this.dirty = dirty;
    }

    public void setFreqUsed(double freqUsed) {
        this.freqUsed = freqUsed;
    }

    /**
     * Appends the tag lowercased and trimmed with no duplicate check; a null tag throws
     * NullPointerException.
     */
    public void addTag(String tag) {
        if (tags == null || tags.length() == 0) tags = tag.toLowerCase().trim();
        else tags += "," + tag.toLowerCase().trim();
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getBookId() {
        return bookId;
    }

    /**
     * A null or empty URL also deletes the local recipe-<id>.jpg.uploaded file, but not
     * recipe-<id>.jpg, so hasImage can still return true afterwards. A non-directory named
     * foodplanner is deleted before the directory is created.
     */
    public void setImageUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            File root = new File(Environment.getExternalStorageDirectory(), "foodplanner");
            if (!root.isDirectory()) {
                root.delete();
                root.mkdir();
            }
            File old = new File(root, "recipe-" + getId() + ".jpg.uploaded");
            if (old.exists()) old.delete();
        }
        this.imageUrl = url;
    }

    public String getCopyright() {
        return copyright;
    }

    public void setIngredients(String ingredients) {
        // Loading first sets loaded to true, so a later getter cannot replace the new value, even
        // null, with the stored one.
        loadLazy();
        this.ingredients = ingredients;

    }

    public int getDeleted() {
        return deleted;
    }

    public void setInstructions(String instructions) {
        // Same reason as setIngredients: loading first keeps the database copy from overwriting
        // this value.
        loadLazy();
        this.instructions = instructions;
    }

    public int getDirty() {
        return dirty;
    }

    public void setLastUsed(int lastUsed) {
        this.lastUsed = lastUsed;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Recipe other = (Recipe) obj;
        if (id != other.id)
            return false;
        return true;
    }

    public double getFreqUsed() {
        return freqUsed;
    }

    public void setMyList(boolean myList) {
        this.myList = myList;
    }

    public long getId() {
        return id;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setNutrition(String nutrition) {
        this.nutrition = nutrition;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    /**
     * Makes sure the foodplanner directory exists and returns the path; the file itself may not
     * exist yet.
     */
    public File getImageFile() {
        File root = new File(Environment.getExternalStorageDirectory(), "foodplanner");
        if (!root.isDirectory()) {
            root.delete();
            root.mkdir();
        }
        return new File(root, "recipe-" + getId() + ".jpg");
    }

    public void setOvenExtra(String ovenExtra) {
        this.ovenExtra = ovenExtra;
    }

    public String getIngredients() {
        loadLazy();
        return ingredients;
    }

    public void setOvenType(String ovenType) {
        this.ovenType = ovenType;
    }

    public String getInstructions() {
        loadLazy();
        return instructions;
    }

    public void setProtection(int protection) {
        this.protection = protection;
    }

    public int getLastUsed() {
        return lastUsed;
    }

    public void setRating(double rating) {
        // Stored on a 0–1 scale, so 4 stars is kept as 0.8; getRating multiplies it back to 4.
        this.rating = rating / 5.0;
    }

    public boolean isMyList() {
        return myList;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getNotes() {
        return notes;
    }

    public void setSharedId(long sharedId) {
        this.sharedId = sharedId;
    }

    public String getNutrition() {
        return nutrition;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getOvenExtra() {
        return ovenExtra;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }

    public String getOvenType() {
        return ovenType;
    }

    public void setTagList(List<String> tags) {
        // A null or empty list sets tags to null rather than to an empty string.
        if (tags == null || tags.size() == 0) {
            this.tags = null;
        } else {
            StringBuffer all = new StringBuffer();
            for (String tag : tags) {
                if (all.length() > 0) all.append(",");
                all.append(tag.trim().toLowerCase());
            }
            this.tags = all.toString();
        }
    }

    public int getDaysUnused() {
        return daysUnused;
    }

    public void setDaysUnused(int daysUnused) {
        this.daysUnused = daysUnused;
    }

    public void setTempCore(int tempCore) {
        this.tempCore = tempCore;
    }

    public int getProtection() {
        return protection;
    }

    public void setTempOven(int tempOven) {
        this.tempOven = tempOven;
    }

    public double getRandomValue() {
        return randomValue;
    }

    public void setTimeCooking(int timeCooking) {
        this.timeCooking = timeCooking;
    }

    public double getRating() {
        // Values of 1 or less are multiplied by 5 (0.8 becomes 4), values above 5 are divided by
        // 5, and values in between are returned as they are, so ratings from setRating, JSON or a
        // cursor all come out on a 0–5 scale.
        return rating <= 1 ? rating *5 : rating > 5 ? rating /5 : rating;
    }

    public void setTimePrepare(int timePrepare) {
        this.timePrepare = timePrepare;
    }

    public ArrayList<Quantity> getIngredientList() {
        ArrayList<Quantity> list = new ArrayList<>();
        if (getIngredients() != null) {
            // Splits on LF or CRLF, skips empty lines and parses each remaining line with the
            // Quantity constructor; getIngredients may trigger the lazy load first.
            String[] lines = getIngredients().split("\r?\n");
            for (String line : lines) {
                if (line.length() > 0) {
                    list.add(new Quantity(line));
                }
            }
        }
        return list;
    }

    public void setTimers(String timers) {
        this.timers = timers;
    }

    /**
     * Sets the "Cooking time" timer to the given minutes and keeps the other named timers: it
     * replaces an existing entry, or is put in front of them.
     */
    public void setCookingTimer(int minutes) {
        // With no timers set, the cooking timer becomes the only entry.
        if (timers == null || timers.length() == 0) {
            timers = "Cooking time:" + minutes;
        } else if (!timers.matches("(.*,)?Cooking time:\\d+(,.*)?")) {
            timers = "Cooking time:" + minutes + "," + timers;
        } else {
            // Replaces every matching entry and keeps its leading comma through $1, so
            // "Rest:5,Cooking time:10" becomes "Rest:5,Cooking time:20".
            timers = timers.replaceAll("(^|,)Cooking time:\\d+", "$1Cooking time:" + minutes);
        }
    }

    public double getAmount() {
        return amount;
    }

    public void setTimeTotal(int timeTotal) {
        this.timeTotal = timeTotal;
    }

    public long getSharedId() {
        return sharedId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSource() {
        return source;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getTags() {
        return tags;
    }

    public void setYield(double yield) {
        this.yield = yield;
    }

    public Recipe(Cursor cursor, boolean loadRecipe) {
        // When loadRecipe is false, the ingredients, instructions and notes columns are skipped
        // even if present, and loadLazy fetches them on first use. Columns that throw on read are
        // skipped, and lastused and freqused are not read here.
        loaded = loadRecipe;

        for (int i = 0; i < cursor.getColumnCount(); i++) {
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
                if (cursor.getColumnName(i).equalsIgnoreCase("yield")) {
                    yield = cursor.getDouble(i);
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("yieldunit")) {
                    yieldUnit = cursor.getString(i);
                }
                if (loadRecipe) {
                    if (cursor.getColumnName(i).equalsIgnoreCase("ingredients")) {
                        ingredients = cursor.getString(i);
                    }
                    if (cursor.getColumnName(i).equalsIgnoreCase("instructions")) {
                        instructions = cursor.getString(i);
                    }
                    if (cursor.getColumnName(i).equalsIgnoreCase("notes")) {
                        notes = cursor.getString(i);
                    }
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("tags")) {
                    tags = cursor.getString(i);
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("updated")) {
                    updated = cursor.getLong(i);
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("rating")) {
                    // Read as stored; getRating normalises the scale.
                    rating = cursor.getDouble(i);
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("source")) {
                    source = cursor.getString(i);
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("nutrition")) {
                    nutrition = cursor.getString(i);
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("bookid")) {
                    bookId = cursor.getLong(i);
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
                if (cursor.getColumnName(i).equalsIgnoreCase("mylist")) {
                    // Any nonzero value counts as true.
                    myList = cursor.getInt(i) != 0;
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("tempcore")) {
                    tempCore = cursor.getInt(i);
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("tempoven")) {
                    tempOven = cursor.getInt(i);
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("timeprepare")) {
                    timePrepare = cursor.getInt(i);
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("timecooking")) {
                    timeCooking = cursor.getInt(i);
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("timetotal")) {
                    timeTotal = cursor.getInt(i);
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("oventype")) {
                    ovenType = cursor.getString(i);
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("ovenextra")) {
                    ovenExtra = cursor.getString(i);
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("timers")) {
                    timers = cursor.getString(i);
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("videourl")) {
                    videoUrl = cursor.getString(i);
                }
                if (cursor.getColumnName(i).equalsIgnoreCase("sharedid")) {
                    sharedId = cursor.getLong(i);
                }
            } catch (Exception e) {
                // skip columns that cannot be read
            }
        }
    }

}

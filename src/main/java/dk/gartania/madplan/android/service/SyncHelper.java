/*
 * Synchronises the app's SQLite tables with a remote sync service and pushes local recipe images.
 * performSync reads rows flagged dirty (and every row of four tables), URL-encodes their text, and
 * posts them with the stored account details to a send endpoint. It then pages changed rows back
 * from a receive endpoint and writes each one through applyRow, which keeps whichever of the local
 * or server copy has the larger updated value. startSync wraps performSync with progress messages
 * and error text and then fetches unit suggestions, while performSync itself ends by calling
 * uploadImages. State is shared through default SharedPreferences keys such as sync_user,
 * sync_last, sync_colid and SYNC_ENDPOINT, and through the DataStore database.
 */
package dk.gartania.madplan.android.service;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import dk.gartania.madplan.android.FoodPlannerApplication;
import dk.gartania.madplan.android.api.MadplanApi;
import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.Book;
import dk.gartania.madplan.android.model.Category;
import dk.gartania.madplan.android.model.DayPlan;
import dk.gartania.madplan.android.model.GroceryItem;
import dk.gartania.madplan.android.model.GroceryList;
import dk.gartania.madplan.android.model.GroceryListRel;
import dk.gartania.madplan.android.model.MealPlan;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.android.model.Record;
import dk.gartania.madplan.android.model.SharedList;
import dk.gartania.madplan.android.model.ShoppingList;
import dk.gartania.madplan.android.model.ShoppingListItem;
import dk.gartania.madplan.android.model.Store;
import dk.gartania.madplan.android.model.Task;
import dk.gartania.madplan.android.model.Unit;
import dk.gartania.madplan.android.util.ApiServiceFactory;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields. Every piece of state it reads or writes sits in the
 * default SharedPreferences or in the database returned by DataStore.getDatabase, so calls from
 * different entry points see the same values.
 */
public class SyncHelper {

    /**
     * Returns OK on success or when no sync_user is stored, and otherwise a status or error text.
     * IOException from the HTTP posts, and JSONException from parsing outside the guarded block or
     * from applying rows, propagate to the caller. Upload and receive must both succeed before
     * sync_last advances, so a failed run asks the server for the same window again next time.
     */
    static String performSync(FoodPlannerApplication aApp, String trigger) throws IOException, JSONException {
        Context context = aApp.getBaseContext();

        // All sync settings come from the app's default SharedPreferences. sync_user and sync_pass
        // are the account; sync_colid and sync_gcm are optional extras that are added to the
        // request only when set.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String username = prefs.getString("sync_user", null);
        String password = prefs.getString("sync_pass", null);
        // A zero colid means none is stored. It is added to the request only when non-zero, and a
        // different colid returned by the send step replaces it.
        long colid = prefs.getLong("sync_colid", 0);
        String gcmId = prefs.getString("sync_gcm", null);
        // An empty or missing user name means sync is not configured. That counts as success, so
        // callers show no error and no request is made.
        if (username == null || username.length() == 0) {
            return "OK";
        }

        if (!isNetworkAvailable(context))
            return "ERROR: No network connection";

        // The same database handle is used both to read outgoing rows and to write incoming ones
        // further down.
        SQLiteDatabase db = DataStore.getDatabase();

        JSONObject eventObj = new JSONObject();
        JSONArray allRows = new JSONArray();
        Cursor c;
        // maxCount caps how many rows are read across all the loops below together, because count
        // is shared and never reset. Since count++ runs before moveToNext on every check, each
        // loop adds one extra to count when it ends. With 5 dirty rows in total, count finishes at
        // 5 + 18 = 23 after the 18 loops. Once a check sees count at 2000 it fails and count
        // becomes 2001, so every later loop reads nothing.
        int maxCount = 2000, count = 0;

        // Every loop has the same shape: select only rows with dirty = 1, tag each JSON row with
        // _schema so the receiver can dispatch it, copy the columns by index in projection order,
        // and pass text through encode. Reordering a projection without changing the getX indexes
        // would send the wrong value under each key.
        c = db.query("barcode", new String[] {"id", "deleted", "code", "name"}, "dirty = 1", null, null, null, null);
        while (count++ < maxCount && c.moveToNext()) {
            Integer deleted = c.getInt(1);
            JSONObject row = new JSONObject();
            row.put("_schema","barcode");
            row.put("id",      c.getLong(0));
            row.put("deleted", deleted);
            // encode returns null for a NULL column, and JSONObject.put with a null value drops
            // the key. Such fields are therefore absent from the row rather than sent as empty
            // text.
            row.put("code", encode(c.getString(2)));
            row.put("name", encode(c.getString(3)));
            allRows.put(row);
        }
        c.close();

        // amount_unit at index 13 is the only text column in this loop that is sent without
        // encode.
        c = db.query("grocery", new String[] {
                "id", "deleted",
                "listid", "listname", "itemname", "amount", "checked", "sorting", "catid", "comment", "recipes", "prices", "ingredientid", "amount_unit"
        }, "dirty = 1", null, null, null, null);
        while (count++ < maxCount && c.moveToNext()) {
            Integer deleted = c.getInt(1);
            JSONObject row = new JSONObject();
            row.put("_schema","grocery");
            row.put("id",        c.getLong(0));
            row.put("deleted",   deleted);
            row.put("listid",    c.getLong(2));
            row.put("listname",  encode(c.getString(3)));
            row.put("itemname",  encode(c.getString(4)));
            row.put("amount",    encode(c.getString(5)));
            row.put("checked",   c.getLong(6));
            row.put("sorting",   c.getInt(7));
            row.put("catid",     c.getInt(8));
            row.put("comment",   encode(c.getString(9)));
            row.put("recipes",   encode(c.getString(10)));
            row.put("prices",    encode(c.getString(11)));
            row.put("ingredientid", c.getLong(12));
            row.put("amount_unit", c.getString(13));
            allRows.put(row);
        }
        c.close();

        // List rows carry id, deleted, listname and sorting; only listname is encoded.
        c = db.query("grocerylist", new String[] {"id", "deleted", "listname", "sorting"}, "dirty = 1", null, null, null, null);
        while (count++ < maxCount && c.moveToNext()) {
            Integer deleted = c.getInt(1);
            JSONObject row = new JSONObject();
            row.put("_schema","grocerylist");
            row.put("id",       c.getLong(0));
            row.put("deleted",  deleted);
            row.put("listname", encode(c.getString(2)));
            row.put("sorting",  c.getInt(3));
            allRows.put(row);
        }
        c.close();

        // These rows carry only the two id columns and no text, so nothing is encoded.
        c = db.query("grocerylistrel", new String[] {"id", "deleted", "groceryid", "grocerylistid"}, "dirty = 1", null, null, null, null);
        while (count++ < maxCount && c.moveToNext()) {
            Integer deleted = c.getInt(1);
            JSONObject row = new JSONObject();
            row.put("_schema","grocerylistrel");
            row.put("id",            c.getLong(0));
            row.put("deleted",       deleted);
            row.put("groceryid",     c.getLong(2));
            row.put("grocerylistid", c.getLong(3));
            allRows.put(row);
        }
        c.close();

        // catname is the only encoded field; sorting goes as an int.
        c = db.query("grocerycat", new String[] {"id", "deleted", "catname", "sorting"}, "dirty = 1", null, null, null, null);
        while (count++ < maxCount && c.moveToNext()) {
            Integer deleted = c.getInt(1);
            JSONObject row = new JSONObject();
            row.put("_schema","grocerycat");
            row.put("id",         c.getLong(0));
            row.put("deleted",    deleted);
            row.put("catname",    encode(c.getString(2)));
            row.put("sorting",    c.getInt(3));
            allRows.put(row);
        }
        c.close();

        // The name and mealplan text are both encoded, and sharedid is sent as a long.
        c = db.query("mealplan", new String[] {"id", "deleted", "name", "mealplan", "sharedid"}, "dirty = 1", null, null, null, null);
        while (count++ < maxCount && c.moveToNext()) {
            Integer deleted = c.getInt(1);
            JSONObject row = new JSONObject();
            row.put("_schema","mealplan");
            row.put("id",       c.getLong(0));
            row.put("deleted",  deleted);
            row.put("name",     encode(c.getString(2)));
            row.put("mealplan", encode(c.getString(3)));
            row.put("sharedid", c.getLong(4));
            allRows.put(row);
        }
        c.close();

        // maxcount, sorting and prime go as ints next to the encoded name and tag.
        c = db.query("mealtype", new String[] {"id", "deleted", "name", "tag", "maxcount", "sorting", "prime"}, "dirty = 1", null, null, null, null);
        while (count++ < maxCount && c.moveToNext()) {
            Integer deleted = c.getInt(1);
            JSONObject row = new JSONObject();
            row.put("_schema","mealtype");
            row.put("id",       c.getLong(0));
            row.put("deleted",  deleted);
            row.put("name",     encode(c.getString(2)));
            row.put("tag",      encode(c.getString(3)));
            row.put("maxcount", c.getInt(4));
            row.put("sorting",  c.getInt(5));
            row.put("prime",    c.getInt(6));
            allRows.put(row);
        }
        c.close();

        // date travels as an int from getInt and recipeids as encoded text, with addedtogroceries
        // as an int.
        c = db.query("plan", new String[] {"id", "deleted", "date", "recipeids", "comment", "addedtogroceries"}, "dirty = 1", null, null, null, null);
        while (count++ < maxCount && c.moveToNext()) {
            Integer deleted = c.getInt(1);
            JSONObject row = new JSONObject();
            row.put("_schema","plan");
            row.put("id",                c.getLong(0));
            row.put("deleted",           deleted);
            row.put("date",              c.getInt(2));
            row.put("recipeids",         encode(c.getString(3)));
            row.put("comment",           encode(c.getString(4)));
            row.put("addedtogroceries",  c.getInt(5));
            allRows.put(row);
        }
        c.close();

        c = db.query("recipe", new String[] {
                "id", "deleted",
                "title", "yield", "yieldunit", "ingredients", "instructions", "lastused", "tags", "rating",
                "source", "nutrition", "notes", "copyright", "bookid", "protection", "imageurl", "mylist",
                "tempcore", "tempoven", "timeprepare", "timecooking", "timetotal", "oventype", "ovenextra", "timers", "videourl", "sharedid"
        }, "dirty = 1", null, null, null, null);
        while (count++ < maxCount && c.moveToNext()) {
            Integer deleted = c.getInt(1);
            JSONObject row = new JSONObject();
            row.put("_schema",      "recipe");
            row.put("id",           c.getLong(0));
            row.put("deleted",      deleted);
            row.put("title",        encode(c.getString(2)));
            // yield and rating use getDouble so that fractional values survive.
            row.put("yield",        c.getDouble(3));
            row.put("yieldunit",    encode(c.getString(4)));
            row.put("ingredients",  encode(c.getString(5)));
            row.put("instructions", encode(c.getString(6)));
            row.put("lastused",     c.getInt(7));
            row.put("tags",         encode(c.getString(8)));
            row.put("rating",       c.getDouble(9));
            row.put("source",       encode(c.getString(10)));
            row.put("nutrition",    encode(c.getString(11)));
            row.put("notes",        encode(c.getString(12)));
            row.put("copyright",    c.getString(13));
            row.put("bookid",       c.getLong(14));
            row.put("protection",   c.getInt(15));
            row.put("imageurl",     c.getString(16));
            row.put("mylist",       c.getInt(17));
            row.put("tempcore",     c.getInt(18));
            row.put("tempoven",     c.getInt(19));
            row.put("timeprepare",  c.getInt(20));
            row.put("timecooking",  c.getInt(21));
            row.put("timetotal",    c.getInt(22));
            row.put("oventype",     c.getInt(23));
            row.put("ovenextra",    c.getInt(24));
            row.put("timers",       c.getString(25));
            row.put("videourl",     c.getString(26));
            row.put("sharedid",     c.getLong(27));
            allRows.put(row);
        }
        c.close();

        c = db.query("recipebook", new String[] {
                "id", "deleted",
                "title", "copyright", "protection", "imageurl", "sku", "version"
        }, "dirty = 1", null, null, null, null);
        while (count++ < maxCount && c.moveToNext()) {
            Integer deleted = c.getInt(1);
            JSONObject row = new JSONObject();
            row.put("_schema",    "recipebook");
            row.put("id",         c.getLong(0));
            row.put("deleted",    deleted);
            row.put("title",      encode(c.getString(2)));
            row.put("copyright",  encode(c.getString(3)));
            row.put("protection", c.getInt(4));
            row.put("imageurl",   encode(c.getString(5)));
            row.put("sku",        encode(c.getString(6)));
            row.put("version",    c.getLong(7));
            allRows.put(row);
        }
        c.close();

        c = db.query("todo", new String[] {"id", "deleted", "name", "done"}, "dirty = 1", null, null, null, null);
        while (count++ < maxCount && c.moveToNext()) {
            int deleted = c.getInt(1);
            JSONObject row = new JSONObject();
            row.put("_schema", "todo");
            row.put("id",      c.getLong(0));
            row.put("deleted", deleted);
            row.put("name",    encode(c.getString(2)));
            row.put("done",    c.getInt(3));
            allRows.put(row);
        }
        c.close();

        // The pantry query uses a null projection so that ShoppingListItem can read every column
        // from the cursor itself. The JSON keys therefore come from its getters rather than from
        // column indexes, and only category, name and measurement pass through encode.
        c = db.query("pantryitem", null, "dirty = 1", null, null, null, null);
        while (count++ < maxCount && c.moveToNext()) {
            ShoppingListItem spi = new ShoppingListItem(c);
            JSONObject row = new JSONObject();
            row.put("_schema",       "pantryitem");
            row.put("id",            spi.getId());
            row.put("deleted",       spi.getDeleted());
            row.put("listid",        spi.getListId());
            row.put("category",      encode(spi.getCategory()));
            row.put("name",          encode(spi.getName()));
            row.put("quantity",      spi.getQuantity());
            row.put("sorting",       spi.getSorting());
            row.put("comment",       spi.getComment());
            row.put("minquantity",   spi.getMinQuantity());
            row.put("amountupdated", spi.getAmountUpdated());
            row.put("ingredientid",  spi.getIngredientId());
            row.put("upcdata",       spi.getUpcData());
            row.put("expiredate",    spi.getExpireDate());
            row.put("freezerdate",   spi.getFreezerDate());
            row.put("avgprice",      spi.getAvgPrice());
            row.put("measurement",   encode(spi.getMeasurement()));
            allRows.put(row);
        }
        c.close();

        // Pantry lists use the same four columns as grocery lists but a different _schema, so the
        // receiver can keep them apart.
        c = db.query("pantrylist", new String[] {"id", "deleted", "listname", "sorting"}, "dirty = 1", null, null, null, null);
        while (count++ < maxCount && c.moveToNext()) {
            Integer deleted = c.getInt(1);
            JSONObject row = new JSONObject();
            row.put("_schema",  "pantrylist");
            row.put("id",       c.getLong(0));
            row.put("deleted",  deleted);
            row.put("listname", encode(c.getString(2)));
            row.put("sorting",  c.getInt(3));
            allRows.put(row);
        }
        c.close();

        // updated and sharedid are sent as longs beside the encoded name.
        c = db.query("ingredient", new String[] {"id", "deleted", "name", "updated", "sharedid"}, "dirty = 1", null, null, null, null);
        while (count++ < maxCount && c.moveToNext()) {
            Integer deleted = c.getInt(1);
            JSONObject row = new JSONObject();
            row.put("_schema",  "ingredient");
            row.put("id",       c.getLong(0));
            row.put("deleted",  deleted);
            row.put("name",     encode(c.getString(2)));
            row.put("updated",  c.getLong(3));
            row.put("sharedid", c.getLong(4));
            allRows.put(row);
        }
        c.close();

        // This query and the next three pass null as the selection, so every row of these tables
        // is sent on every sync, dirty or not, and these rows count toward maxCount too. In these
        // four tables deleted sits at index 2, after updated, so their indexes differ from the
        // loops above.
        c = db.query("ingredientspelling", new String[] {"id", "updated", "deleted", "spelling", "ingredientid"}, null, null, null, null, null);
        while (count++ < maxCount && c.moveToNext()) {
            Integer deleted = c.getInt(2);
            JSONObject row = new JSONObject();
            row.put("_schema",      "ingredientspelling");
            row.put("id",           c.getLong(0));
            row.put("updated",      c.getLong(1));
            row.put("deleted",      deleted);
            row.put("spelling",     encode(c.getString(3)));
            row.put("ingredientid", c.getLong(4));
            allRows.put(row);
        }
        c.close();

        // amount is read with getFloat, so any greater precision stored in the column is narrowed
        // before sending.
        c = db.query("recipeingredient", new String[] {"id", "updated", "deleted", "recipeid", "sorting", "groupname", "amount", "unit", "ingredientid", "sharedingredientid", "ingredient", "preparation"}, null, null, null, null, null);
        while (count++ < maxCount && c.moveToNext()) {
            Integer deleted = c.getInt(2);
            JSONObject row = new JSONObject();
            row.put("_schema",            "recipeingredient");
            row.put("id",                 c.getLong(0));
            row.put("updated",            c.getLong(1));
            row.put("deleted",            deleted);
            row.put("recipeid",           c.getLong(3));
            row.put("sorting",            c.getLong(4));
            row.put("groupname",          encode(c.getString(5)));
            row.put("amount",             c.getFloat(6));
            row.put("unit",               encode(c.getString(7)));
            row.put("ingredientid",       c.getLong(8));
            row.put("sharedingredientid", c.getLong(9));
            row.put("ingredient",         encode(c.getString(10)));
            row.put("preparation",        encode(c.getString(11)));
            allRows.put(row);
        }
        c.close();

        // Instruction rows use the same updated-before-deleted column layout as the previous loop.
        c = db.query("recipeinstruction", new String[] {"id", "updated", "deleted", "recipeid", "sorting", "groupname", "instruction"}, null, null, null, null, null);
        while (count++ < maxCount && c.moveToNext()) {
            Integer deleted = c.getInt(2);
            JSONObject row = new JSONObject();
            row.put("_schema",     "recipeinstruction");
            row.put("id",          c.getLong(0));
            row.put("updated",     c.getLong(1));
            row.put("deleted",     deleted);
            row.put("recipeid",    c.getLong(3));
            row.put("sorting",     c.getLong(4));
            row.put("groupname",   encode(c.getString(5)));
            row.put("instruction", encode(c.getString(6)));
            allRows.put(row);
        }
        c.close();

        // date is sent as an int and sorting as a long, as in the other tables without a dirty
        // filter.
        c = db.query("plannedmeal", new String[] {"id", "updated", "deleted", "date", "sorting", "mealname", "recipeid"}, null, null, null, null, null);
        while (count++ < maxCount && c.moveToNext()) {
            Integer deleted = c.getInt(2);
            JSONObject row = new JSONObject();
            row.put("_schema",   "plannedmeal");
            row.put("id",        c.getLong(0));
            row.put("updated",   c.getLong(1));
            row.put("deleted",   deleted);
            row.put("date",      c.getInt(3));
            row.put("sorting",   c.getLong(4));
            row.put("mealname",  encode(c.getString(5)));
            row.put("recipeid",  c.getLong(6));
            allRows.put(row);
        }
        c.close();

        // Local tags are gathered without touching count, deduplicated by the HashSet, and sent as
        // one comma-joined string; an empty string is sent when no tag is live. HashSet order is
        // unspecified, so the joined order can differ between runs.
        c = db.query("tag", new String[] {"name"}, "deleted = 0", null, null, null, null);
        HashSet<String> tags = new HashSet<String>();
        while (c.moveToNext()) {
            String name = c.getString(0);
            tags.add(name);
        }
        c.close();
        if (tags.size() > 0) {
            eventObj.put("user_tags", FoodPlannerUtils.join(tags.toArray(new String[tags.size()]), ","));
        }
        else {
            eventObj.put("user_tags", "");
        }

        // Prepare the request
        eventObj.put("username", username);
        // The credentials travel inside the JSON body of both the send and the receive requests,
        // because the same eventObj is reused for both.
        eventObj.put("password", password);
        if (colid != 0)
            eventObj.put("colid", colid);
        // The push registration id is included only when one has been stored under sync_gcm.
        if (gcmId != null)
            eventObj.put("gcm", gcmId);

        // Get or create the installation id
        String InstallationId=prefs.getString("accountInstallationId", "");
        // The installation id is created once and then read back from preferences, so it stays
        // stable for this install even if the user name later changes. The empty string prefix
        // turns a null ANDROID_ID into the text null, so hashCode cannot fail. The UUID's high
        // half is the ANDROID_ID hash, and its low half is the user name hash shifted left 32
        // bits, which leaves the low 32 bits zero.
        if (InstallationId.equalsIgnoreCase("")){
            String ANDROID_ID = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            InstallationId = new UUID(ANDROID_ID.hashCode(), ((long)username.hashCode() << 32)).toString();
            prefs.edit().putString("accountInstallationId", InstallationId).commit();
        }
        Log.e("installationId", "InstallationId "+InstallationId);
        Log.e("GCMId", "GCMId "+gcmId);

        // sync_last holds the newsync value of the last fully successful run. A zero is sent on
        // first use and after a CLEAN reset.
        eventObj.put("lastsync",   prefs.getLong("sync_last", 0));
        eventObj.put("client",     "android");
        eventObj.put("deviceId",   InstallationId);
        eventObj.put("deviceName", Build.MANUFACTURER +" "+Build.MODEL);
        eventObj.put("trigger", trigger);
        // pro is sent as 1 or 0 from the local unlock check. The server's own pro value is stored
        // under PRO after the receive step.
        eventObj.put("pro", FoodPlannerUtils.isProUnlocked(context)? 1:0);
        eventObj.put("rows", allRows);

        // urlencode marks the row text as URL-encoded by encode, matching the urlDecode calls
        // applied to barcode and image fields on the way back.
        eventObj.put("urlencode", true);
        // login_source is forwarded whenever the key exists, even if its stored value is empty.
        if (prefs.contains("login_source")){
            eventObj.put("login_source",   prefs.getString("login_source", ""));
        }
        // Send the start transaction request
        String jsonResponse = null;
        JSONObject responseObj;
        JSONArray respRows;

        try {
            // Log the request without the password
            JSONObject loggedObj = new JSONObject(eventObj.toString());
            loggedObj.remove("password");
            Log.e("Devsss","Dataaaaa "+loggedObj);
            // First phase: post the collected rows to sync/send. The response may carry a new
            // colid, which is saved only when it differs from the stored one.
            jsonResponse = FoodPlannerUtils.postJson(eventObj, "https://www.service.example/api/", "sync/send", "UTF-8");
            JSONObject sendResp = new JSONObject(jsonResponse);
            if(sendResp.has("colid")) {
                // getLong throws if colid is present but not numeric, and the catch below reports
                // that as a malformed response.
                long colidResp = sendResp.getLong("colid");
                if(colidResp != colid)
                    prefs.edit().putLong("sync_colid", colidResp).commit();
            }
            String status = sendResp.getString("status");
            // MOVED saves the new endpoint under SYNC_ENDPOINT. Because MOVED is not OK, the run
            // then leaves through the failure return below, so no rows are received this time.
            if (status.equals("MOVED")) {
                String endpoint = sendResp.getString("endpoint");
                prefs.edit().putString("SYNC_ENDPOINT", endpoint).commit();
                Log.i("FoodPlanner", "Sync endpoint changed to "+endpoint);
            }
            // CLEAN wipes the local database and sync_last, then runs the whole sync again from
            // the start with lastsync 0. The recursive call's result is returned directly, so the
            // caller sees the outcome of the fresh run.
            if (status.equals("CLEAN")) {
                DataStore.resetDatabase(aApp.getApplicationContext());
                prefs.edit().putLong("sync_last", 0).commit();

                return performSync(aApp, trigger);
            }
            // DUPLICATE is answered with a logout. The database and every preference, including
            // sync_user, are wiped; then the remembered login, PRO_PROMO and the EULA acceptance
            // time are written back before the process ends.
            if (status.equals("DUPLICATE")) {
                // Keep these values across the preference reset
                String rememberUser = prefs.getString("remember_user", "");
                String rememberPassword = prefs.getString("remember_password", "");
                long acceptedEula = prefs.getLong("ACCEPTED_EULA", 0);
                prefs.getBoolean("PRO", false);
                prefs.getBoolean("PRO_INAPP", false);
                boolean proPromo = prefs.getBoolean("PRO_PROMO", false);
                DataStore.resetDatabase(aApp.getApplicationContext());
                prefs.edit().clear().commit();

                // newMessage is written after clear() so the logout notice survives the wipe. It
                // names the account and the device name that the server returned.
                prefs.edit().putString("newMessage", "You have been logged out of the account you were using on this device. That account " + username + " is currently being used on " + sendResp.optString("deviceName", "")+" Please use family groups in preferences to share data with other users.").commit();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("remember_user", rememberUser);
                editor.putString("remember_password", rememberPassword);
                editor.putBoolean("PRO_PROMO", proPromo);
                editor.putLong("ACCEPTED_EULA", acceptedEula);
                editor.commit();
                // Ending the process here means the next launch starts with the cleared
                // preferences and the reset database.
                android.os.Process.killProcess(android.os.Process.myPid());

                return sendResp.has("message") ? ": " + sendResp.getString("message") : "You have been logged out of the account you were using on this device. That account " + username + " is currently being used on " + sendResp.optString("deviceName", "")+" Please use family groups in preferences to share data with other users.";
            }
            // Any other non-OK status ends the run as text such as STATUS or STATUS: message, and
            // sync_last is left as it was.
            if (!status.equals("OK")) {
                Log.i("FoodPlanner", "Sync complete (Failed: " + status + ")");
                return status + (sendResp.has("message") ? ": " + sendResp.getString("message") : "");
            }
            else{
                Log.e("Last Sync","Last Synced "+sendResp.optLong("lastsync", 0));
                // Second phase: the same eventObj, still holding the rows and credentials, is
                // posted to sync/receive. Its lastsync is replaced by the value the send step
                // returned, and hasRows is added; these default to 0 and false when absent.
                eventObj.put("lastsync",   sendResp.optLong("lastsync", 0));
                eventObj.put("hasRows",    sendResp.optBoolean("hasRows"));

                jsonResponse = FoodPlannerUtils.postJson(eventObj, "https://www.service.example/api/", "sync/receive", "UTF-8");
                // Got the rows now
                responseObj = new JSONObject(jsonResponse);
                // rows must be present on the first receive page, otherwise getJSONArray throws
                // into the catch below.
                respRows = responseObj.getJSONArray("rows");
                // Read the pages till nextRequest is false
                while (responseObj.has("nextRequest") && responseObj.getBoolean("nextRequest")) {
                    eventObj.put("completed", responseObj.getJSONObject("completed"));
                    jsonResponse = FoodPlannerUtils.postJson(eventObj, "https://www.service.example/api/", "sync/receive", "UTF-8");
                    responseObj = new JSONObject(jsonResponse);
                    JSONArray moreRows = responseObj.getJSONArray("rows");
                    for (int i = 0; i<moreRows.length(); i++) {
                        respRows.put(moreRows.get(i));
                    }
                }
            }
        } catch (JSONException jsonEx) {
            // Any JSON failure in either phase, including a non-JSON body, drops a stored
            // SYNC_ENDPOINT and returns an error text instead of throwing.
            if (prefs.contains("SYNC_ENDPOINT")) {
                Log.i("SyncHelper", "Sync endpoint reset");
                prefs.edit().remove("SYNC_ENDPOINT").commit();
            }
            Log.i("FoodPlanner", "Sync complete (Failed: JSON)");
            Log.e("FoodPlanner", "Sync Complete (Failed Response JSON)", jsonEx);
            return "Error during sync: Malformed response";
        }
        // Only the status of the final receive page is checked; earlier pages are accepted as long
        // as they parsed.
        String status = responseObj.getString("status");
        if (status.equals("MOVED")) {
            String endpoint = responseObj.getString("endpoint");
            prefs.edit().putString("SYNC_ENDPOINT", endpoint).commit();
            Log.i("FoodPlanner", "Sync endpoint changed to "+endpoint);
        }
        if (!status.equals("OK")) {
            Log.i("FoodPlanner", "Sync complete (Failed: "+status+")");
            return status + (responseObj.has("message") ? ": "+responseObj.getString("message") : "");
        }
        else {
            Log.i("FoodPlanner", "Sync complete (OK)");
        }

        // newsync is read now but saved to sync_last only at the end, after the rows are applied.
        // An exception while applying them therefore leaves the old value, and the same changes
        // are requested again.
        long newsync = responseObj.getLong("newsync");

        // Store the user_tags. First load the currently defined (non-deleted) tags
        c = db.query("tag", new String[]{"name"}, "deleted = 0", null, null, null, null);
        HashSet<String> currtag = new HashSet<String>();
        int count1 = 0;
        while (count1++ < maxCount && c.moveToNext()) {
            String name = c.getString(0);
            currtag.add(name);
        }
        c.close();
        // optString gives an empty string when user_tags is absent, which then adds no tag.
        String usertags = responseObj.optString("user_tags");
        HashSet<String> hstags = new HashSet<String>();
        // Splitting on commas yields empty entries for empty input and for doubled commas; for
        // example, a,,b gives a, the empty string and b. The empty entries are skipped below.
        hstags.addAll(Arrays.asList(usertags.split(",")));

        for (String tag : hstags) {
            if (!tag.equals("") && !currtag.contains(tag)) {
                Record r = new Record();
                r.setDeleted(0);
                r.setName(tag);
                DataStore.persistTag(r, true);
            }
        }

        // A progress message with the number of received rows is posted before the rows are
        // applied. getSyncProgressHandler must not return null here.
        Handler handler = aApp.getSyncProgressHandler();
        Message message = handler.obtainMessage();
        Bundle b = new Bundle();
        b.putString("message", "Sync got " + respRows.length()+" new Items. "+trigger);
        message.setData(b);
        handler.sendMessage(message);

        Log.e("Dev","Items got "+respRows.length());
        boolean lowStockAlert = false;
        // Each row goes through applyRow with isSync true; barcode and image rows are then also
        // written directly with replace. The ContentValues object is filled only for those two
        // schemas.
        for (int i=0; i!=respRows.length(); i++) {
            JSONObject row = (JSONObject)respRows.get(i);
            ContentValues values = new ContentValues();
            applyRow(row, true);
            String vSchema = row.getString("_schema");
            if (vSchema.equalsIgnoreCase("todo") && row.optInt("done") == 0 && row.optInt("deleted") == 0
                    && urlDecode(row.optString("name")).startsWith("Alert - Low"))
                lowStockAlert = true;
            if (vSchema.equalsIgnoreCase("barcode")) {
                // replace inserts the row or overwrites a conflicting one. The server copy is
                // stored with dirty 0 so it is not uploaded back.
                values.put("id",      row.getLong("id"));
                values.put("deleted", row.getInt("deleted"));
                values.put("dirty",   0);
                values.put("code",    urlDecode(row.optString("code")));
                values.put("name",    urlDecode(row.optString("name")));
                db.replace("barcode", null, values);
            }
            // Image rows record only the decoded filename, the deleted flag and dirtyremote 1; the
            // file itself is not fetched here.
            if (vSchema.equalsIgnoreCase("image")) {
                values.put("filename",      urlDecode(row.getString("filename")));
                values.put("dirtyremote",   1);
                values.put("deleted",       row.getInt("deleted"));
                db.replace("image", null, values);
            }
        }
        if (lowStockAlert)
            FoodPlannerUtils.showTodoNotification(aApp, true);

        // The server decides the PRO status. A missing pro field reads as 0 and clears PRO, and a
        // missing proProductId stores an empty string.
        int pro = responseObj.optInt("pro");
        String proProdId = responseObj.optString("proProductId");
        prefs.edit().putString("proProductId", proProdId).commit();
        prefs.edit().putBoolean("PRO", pro == 1).commit();
        String proStatus = "New PRO status: " + (pro == 1);

        // Purge deleted rows only when every dirty row fit within the upload cap
        if (count <= maxCount) {
        // The purged tables are listed explicitly, so grocerycat, mealplan, recipebook, ingredient
        // and the four tables sent without a dirty filter keep their deleted rows. A failing
        // statement skips the remaining deletes, is logged, and does not change the OK result.
        try {
            db.execSQL("delete from recipe   \twhere deleted = 1");
            db.execSQL("delete from plan     \twhere deleted = 1");
            db.execSQL("delete from grocery     where deleted = 1");
            db.execSQL("delete from grocerylist where deleted = 1");
            db.execSQL("delete from grocerylistrel where deleted = 1");
            db.execSQL("delete from mealtype \twhere deleted = 1");
            db.execSQL("delete from pantryitem  where deleted = 1");
            db.execSQL("delete from pantrylist  where deleted = 1");
            db.execSQL("delete from barcode  \twhere deleted = 1");
            db.execSQL("delete from tag      \twhere deleted = 1");
            db.execSQL("delete from todo      \twhere deleted = 1");
            // Keep deleted images that are still dirty locally
            db.execSQL("delete from image    \twhere deleted = 1 and dirtylocal = 0");
        } catch (Exception ea) {
            FoodPlannerUtils.logException(ea);
        }
        }

        // A completed sync ends the block that a family group join set for its reset
        prefs.edit().putLong("sync_last", newsync).remove("sync_reset").commit();
        // sync_gcm_sent is set to true after every completed run, whether or not a gcm id was part
        // of the request.
        prefs.edit().putBoolean("sync_gcm_sent", true).commit();

        try {
            // Image upload runs last, and its failures are only logged, so the sync still returns
            // OK. uploadImages repeats its own user and network checks.
            uploadImages(aApp);
        } catch (Exception e) {
            FoodPlannerUtils.logException(e);
        }

        return "OK";
    }

    /**
     * Perform a new sync operation.
     *
     * @return Sync result
     */
    public static String startSync(FoodPlannerApplication aApp, String trigger) {
        // retVal is set on both paths: it holds either the performSync result or text built from
        // the caught exception.
        String retVal;
        try {
            // The start message goes out before any network work, so the handler sees it even when
            // sync is disabled and performSync returns at once.
            Handler handler = aApp.getSyncProgressHandler();
            Message message = handler.obtainMessage();
            Bundle b = new Bundle();
            b.putString("message", "Sync Started with trigger " + trigger);
            message.setData(b);
            handler.sendMessage(message);

            // fetchUnitSuggestions runs after performSync whatever text that returned, and is
            // skipped only if performSync throws. An IOException from it replaces the performSync
            // result with the exception text.
            retVal = performSync(aApp, trigger);

            // Fetch unit suggestions
            fetchUnitSuggestions(aApp, trigger);

            // Both branches end up returning retVal, so a non-OK text from performSync reaches the
            // caller unchanged.
            if ("OK".equals(retVal)) {
                return retVal;
            }
        } catch (Exception e) {
            // On any exception, a redirected SYNC_ENDPOINT is dropped and the exception text
            // becomes the result. An IOException whose message starts with Error during sync gets
            // a friendlier first line. The one-second sleep delays the return only on this failure
            // path.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(aApp);
            if (prefs.contains("SYNC_ENDPOINT")) {
                Log.i("SyncHelper", "Sync endpoint reset");
                prefs.edit().remove("SYNC_ENDPOINT").commit();
            }
            Log.e("Foodplanner", "Sync Exception", e);
            retVal = e.toString();
            if (e instanceof IOException && e.getMessage() != null && e.getMessage().startsWith("Error during sync")) {
                retVal = "Could not contact server, please try again later.\n" + retVal;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException iex) {
                FoodPlannerUtils.logException(iex);
            }
        } // catch exceptions from JSON etc.
        return retVal;
    }

    /**
     * Downloads the full unit suggestion list as a JSON array and persists each entry whose id is
     * non-null, passing true as the second argument. A malformed body is logged and returns
     * EXCEPTION, while an IOException from the download propagates.
     */
    static String fetchUnitSuggestions(FoodPlannerApplication aApp, String trigger) throws IOException {
        try {
            String UNIT_SUGGESTION_SERVICE = "http://www.service.example/" + "unitsuggestion?all=true";
            // An empty or non-array body makes the JSONArray constructor throw, which the catch
            // below handles.
            String eventData = FoodPlannerUtils.downloadText(UNIT_SUGGESTION_SERVICE, "UTF-8");
            JSONArray units = new JSONArray(eventData);
            for (int i = 0; i < units.length(); i++) {
                JSONObject jsonUnitSuggestionObj = units.getJSONObject(i);
                Unit unit = new Unit(jsonUnitSuggestionObj);
                // Entries without an id are skipped rather than stored.
                if (unit.getId() != null) {
                    DataStore.persistUnit(unit, true);
                }
            }


        } catch (JSONException e) {
            Log.e("Devsss","Exception",e);
            return "EXCEPTION";
        }
        return "OK";
    }

    /**
     * URL-encodes text as UTF-8 form data, so a b&c becomes a+b%26c. null passes through
     * unchanged, which makes JSONObject.put drop the key.
     */
    private static String encode(String s) throws UnsupportedEncodingException {
        if (s == null)
            return s;
        return URLEncoder.encode(s, "UTF-8");
    }

    /**
     * Builds the same row format as performSync, but from every live row (deleted = 0) instead of
     * only dirty ones. It applies no maxCount cap and sets no account, device or lastsync fields;
     * only rows, user_tags and urlencode are set. A JSON or encoding error is logged and null is
     * returned, so callers must handle null.
     */
    public static JSONObject buildSyncPayload() {
        try {
            SQLiteDatabase db = DataStore.getDatabase();
            JSONObject data = new JSONObject();
            JSONArray allRows = new JSONArray();
            Cursor c;

            // The deleted = 0 selection takes every live row, dirty or not, so the deleted value
            // written below is 0 for these filtered tables.
            c = db.query("barcode", new String[] {"id", "deleted", "code", "name"}, "deleted = 0", null, null, null, null);
            while (c.moveToNext()) {
                Integer deleted = c.getInt(1);
                JSONObject row = new JSONObject();
                row.put("_schema","barcode");
                row.put("id",      c.getLong(0));
                row.put("deleted", deleted);
                row.put("code", encode(c.getString(2)));
                row.put("name", encode(c.getString(3)));
                allRows.put(row);
            }
            c.close();

            // The columns and indexes match the grocery loop in performSync; only the selection
            // differs.
            c = db.query("grocery", new String[] {
                    "id", "deleted",
                    "listid", "listname", "itemname", "amount", "checked", "sorting", "catid", "comment", "recipes", "prices", "ingredientid", "amount_unit"
            }, "deleted = 0", null, null, null, null);
            while (c.moveToNext()) {
                Integer deleted = c.getInt(1);
                JSONObject row = new JSONObject();
                row.put("_schema","grocery");
                row.put("id",        c.getLong(0));
                row.put("deleted",   deleted);
                row.put("listid",    c.getLong(2));
                row.put("listname",  encode(c.getString(3)));
                row.put("itemname",  encode(c.getString(4)));
                row.put("amount",    encode(c.getString(5)));
                row.put("checked",   c.getLong(6));
                row.put("sorting",   c.getInt(7));
                row.put("catid",     c.getInt(8));
                row.put("comment",   encode(c.getString(9)));
                row.put("recipes",   encode(c.getString(10)));
                row.put("prices",    encode(c.getString(11)));
                row.put("ingredientid", c.getLong(12));
                row.put("amount_unit", c.getString(13));
                allRows.put(row);
            }
            c.close();

            c = db.query("grocerylist", new String[] {"id", "deleted", "listname", "sorting"}, "deleted = 0", null, null, null, null);
            while (c.moveToNext()) {
                Integer deleted = c.getInt(1);
                JSONObject row = new JSONObject();
                row.put("_schema","grocerylist");
                row.put("id",       c.getLong(0));
                row.put("deleted",  deleted);
                row.put("listname", encode(c.getString(2)));
                row.put("sorting",  c.getInt(3));
                allRows.put(row);
            }
            c.close();

            c = db.query("grocerylistrel", new String[] {"id", "deleted", "groceryid", "grocerylistid"}, "deleted = 0", null, null, null, null);
            while (c.moveToNext()) {
                Integer deleted = c.getInt(1);
                JSONObject row = new JSONObject();
                row.put("_schema","grocerylistrel");
                row.put("id",            c.getLong(0));
                row.put("deleted",       deleted);
                row.put("groceryid",     c.getLong(2));
                row.put("grocerylistid", c.getLong(3));
                allRows.put(row);
            }
            c.close();

            c = db.query("grocerycat", new String[] {"id", "deleted", "catname", "sorting"}, "deleted = 0", null, null, null, null);
            while (c.moveToNext()) {
                Integer deleted = c.getInt(1);
                JSONObject row = new JSONObject();
                row.put("_schema","grocerycat");
                row.put("id",         c.getLong(0));
                row.put("deleted",    deleted);
                row.put("catname",    encode(c.getString(2)));
                row.put("sorting",    c.getInt(3));
                allRows.put(row);
            }
            c.close();

            c = db.query("mealplan", new String[] {"id", "deleted", "name", "mealplan", "sharedid"}, "deleted = 0", null, null, null, null);
            while (c.moveToNext()) {
                Integer deleted = c.getInt(1);
                JSONObject row = new JSONObject();
                row.put("_schema","mealplan");
                row.put("id",       c.getLong(0));
                row.put("deleted",  deleted);
                row.put("name",     encode(c.getString(2)));
                row.put("mealplan", encode(c.getString(3)));
                row.put("sharedid", c.getLong(4));
                allRows.put(row);
            }
            c.close();

            c = db.query("mealtype", new String[] {"id", "deleted", "name", "tag", "maxcount", "sorting", "prime"}, "deleted = 0", null, null, null, null);
            while (c.moveToNext()) {
                Integer deleted = c.getInt(1);
                JSONObject row = new JSONObject();
                row.put("_schema","mealtype");
                row.put("id",       c.getLong(0));
                row.put("deleted",  deleted);
                row.put("name",     encode(c.getString(2)));
                row.put("tag",      encode(c.getString(3)));
                row.put("maxcount", c.getInt(4));
                row.put("sorting",  c.getInt(5));
                row.put("prime",    c.getInt(6));
                allRows.put(row);
            }
            c.close();

            c = db.query("plan", new String[] {"id", "deleted", "date", "recipeids", "comment", "addedtogroceries"}, "deleted = 0", null, null, null, null);
            while (c.moveToNext()) {
                Integer deleted = c.getInt(1);
                JSONObject row = new JSONObject();
                row.put("_schema","plan");
                row.put("id",                c.getLong(0));
                row.put("deleted",           deleted);
                row.put("date",              c.getInt(2));
                row.put("recipeids",         encode(c.getString(3)));
                row.put("comment",           encode(c.getString(4)));
                row.put("addedtogroceries",  c.getInt(5));
                allRows.put(row);
            }
            c.close();

            // This is the same 28-column recipe projection as the upload loop, so both must stay
            // in step when a column is added.
            c = db.query("recipe", new String[] {
                    "id", "deleted",
                    "title", "yield", "yieldunit", "ingredients", "instructions", "lastused", "tags", "rating",
                    "source", "nutrition", "notes", "copyright", "bookid", "protection", "imageurl", "mylist",
                    "tempcore", "tempoven", "timeprepare", "timecooking", "timetotal", "oventype", "ovenextra", "timers", "videourl", "sharedid"
            }, "deleted = 0", null, null, null, null);
            while (c.moveToNext()) {
                Integer deleted = c.getInt(1);
                JSONObject row = new JSONObject();
                row.put("_schema",      "recipe");
                row.put("id",           c.getLong(0));
                row.put("deleted",      deleted);
                row.put("title",        encode(c.getString(2)));
                row.put("yield",        c.getDouble(3));
                row.put("yieldunit",    encode(c.getString(4)));
                row.put("ingredients",  encode(c.getString(5)));
                row.put("instructions", encode(c.getString(6)));
                row.put("lastused",     c.getInt(7));
                row.put("tags",         encode(c.getString(8)));
                row.put("rating",       c.getDouble(9));
                row.put("source",       encode(c.getString(10)));
                row.put("nutrition",    encode(c.getString(11)));
                row.put("notes",        encode(c.getString(12)));
                row.put("copyright",    c.getString(13));
                row.put("bookid",       c.getLong(14));
                row.put("protection",   c.getInt(15));
                row.put("imageurl",     c.getString(16));
                row.put("mylist",       c.getInt(17));
                row.put("tempcore",     c.getInt(18));
                row.put("tempoven",     c.getInt(19));
                row.put("timeprepare",  c.getInt(20));
                row.put("timecooking",  c.getInt(21));
                row.put("timetotal",    c.getInt(22));
                row.put("oventype",     c.getInt(23));
                row.put("ovenextra",    c.getInt(24));
                row.put("timers",       c.getString(25));
                row.put("videourl",     c.getString(26));
                row.put("sharedid",     c.getLong(27));
                allRows.put(row);
            }
            c.close();

            c = db.query("recipebook", new String[] {
                    "id", "deleted",
                    "title", "copyright", "protection", "imageurl", "sku", "version"
            }, "deleted = 0", null, null, null, null);
            while (c.moveToNext()) {
                Integer deleted = c.getInt(1);
                JSONObject row = new JSONObject();
                row.put("_schema",    "recipebook");
                row.put("id",         c.getLong(0));
                row.put("deleted",    deleted);
                row.put("title",      encode(c.getString(2)));
                row.put("copyright",  encode(c.getString(3)));
                row.put("protection", c.getInt(4));
                row.put("imageurl",   encode(c.getString(5)));
                row.put("sku",        encode(c.getString(6)));
                row.put("version",    c.getLong(7));
                allRows.put(row);
            }
            c.close();

            c = db.query("todo", new String[] {"id", "deleted", "name", "done"}, "deleted = 0", null, null, null, null);
            while (c.moveToNext()) {
                int deleted = c.getInt(1);
                JSONObject row = new JSONObject();
                row.put("_schema", "todo");
                row.put("id",      c.getLong(0));
                row.put("deleted", deleted);
                row.put("name",    encode(c.getString(2)));
                row.put("done",    c.getInt(3));
                allRows.put(row);
            }
            c.close();

            // The null projection lets ShoppingListItem read the columns it needs; the field names
            // come from its getters.
            c = db.query("pantryitem", null, "deleted = 0", null, null, null, null);
            while (c.moveToNext()) {
                ShoppingListItem spi = new ShoppingListItem(c);
                JSONObject row = new JSONObject();
                row.put("_schema",       "pantryitem");
                row.put("id",            spi.getId());
                row.put("deleted",       spi.getDeleted());
                row.put("listid",        spi.getListId());
                row.put("category",      encode(spi.getCategory()));
                row.put("name",          encode(spi.getName()));
                row.put("quantity",      spi.getQuantity());
                row.put("sorting",       spi.getSorting());
                row.put("comment",       spi.getComment());
                row.put("upcdata",       spi.getUpcData());
                row.put("minquantity",   spi.getMinQuantity());
                row.put("amountupdated", spi.getAmountUpdated());
                row.put("ingredientid",  spi.getIngredientId());
                row.put("upcdata",       spi.getUpcData());
                row.put("expiredate",    spi.getExpireDate());
                row.put("freezerdate",   spi.getFreezerDate());
                row.put("avgprice",      spi.getAvgPrice());
                row.put("measurement",   encode(spi.getMeasurement()));
                allRows.put(row);
            }
            c.close();

            c = db.query("pantrylist", new String[] {"id", "deleted", "listname", "sorting"}, "deleted = 0", null, null, null, null);
            while (c.moveToNext()) {
                Integer deleted = c.getInt(1);
                JSONObject row = new JSONObject();
                row.put("_schema",  "pantrylist");
                row.put("id",       c.getLong(0));
                row.put("deleted",  deleted);
                row.put("listname", encode(c.getString(2)));
                row.put("sorting",  c.getInt(3));
                allRows.put(row);
            }
            c.close();

            c = db.query("ingredient", new String[] {"id", "deleted", "name", "updated", "sharedid"}, "deleted = 0", null, null, null, null);
            while (c.moveToNext()) {
                Integer deleted = c.getInt(1);
                JSONObject row = new JSONObject();
                row.put("_schema",  "ingredient");
                row.put("id",       c.getLong(0));
                row.put("deleted",  deleted);
                row.put("name",     encode(c.getString(2)));
                row.put("updated",  c.getLong(3));
                row.put("sharedid", c.getLong(4));
                allRows.put(row);
            }
            c.close();

            // As in performSync, this table and the next three are read without a selection.
            // Deleted rows are therefore exported as well and carry their stored deleted value.
            c = db.query("ingredientspelling", new String[] {"id", "updated", "deleted", "spelling", "ingredientid"}, null, null, null, null, null);
            while (c.moveToNext()) {
                Integer deleted = c.getInt(2);
                JSONObject row = new JSONObject();
                row.put("_schema",      "ingredientspelling");
                row.put("id",           c.getLong(0));
                row.put("updated",      c.getLong(1));
                row.put("deleted",      deleted);
                row.put("spelling",     encode(c.getString(3)));
                row.put("ingredientid", c.getLong(4));
                allRows.put(row);
            }
            c.close();

            c = db.query("recipeingredient", new String[] {"id", "updated", "deleted", "recipeid", "sorting", "groupname", "amount", "unit", "ingredientid", "sharedingredientid", "ingredient", "preparation"}, null, null, null, null, null);
            while (c.moveToNext()) {
                Integer deleted = c.getInt(2);
                JSONObject row = new JSONObject();
                row.put("_schema",            "recipeingredient");
                row.put("id",                 c.getLong(0));
                row.put("updated",            c.getLong(1));
                row.put("deleted",            deleted);
                row.put("recipeid",           c.getLong(3));
                row.put("sorting",            c.getLong(4));
                row.put("groupname",          encode(c.getString(5)));
                row.put("amount",             c.getFloat(6));
                row.put("unit",               encode(c.getString(7)));
                row.put("ingredientid",       c.getLong(8));
                row.put("sharedingredientid", c.getLong(9));
                row.put("ingredient",         encode(c.getString(10)));
                row.put("preparation",        encode(c.getString(11)));
                allRows.put(row);
            }
            c.close();

            c = db.query("recipeinstruction", new String[] {"id", "updated", "deleted", "recipeid", "sorting", "groupname", "instruction"}, null, null, null, null, null);
            while (c.moveToNext()) {
                Integer deleted = c.getInt(2);
                JSONObject row = new JSONObject();
                row.put("_schema",     "recipeinstruction");
                row.put("id",          c.getLong(0));
                row.put("updated",     c.getLong(1));
                row.put("deleted",     deleted);
                row.put("recipeid",    c.getLong(3));
                row.put("sorting",     c.getLong(4));
                row.put("groupname",   encode(c.getString(5)));
                row.put("instruction", encode(c.getString(6)));
                allRows.put(row);
            }
            c.close();

            c = db.query("plannedmeal", new String[] {"id", "updated", "deleted", "date", "sorting", "mealname", "recipeid"}, null, null, null, null, null);
            while (c.moveToNext()) {
                Integer deleted = c.getInt(2);
                JSONObject row = new JSONObject();
                row.put("_schema",   "plannedmeal");
                row.put("id",        c.getLong(0));
                row.put("updated",   c.getLong(1));
                row.put("deleted",   deleted);
                row.put("date",      c.getInt(3));
                row.put("sorting",   c.getLong(4));
                row.put("mealname",  encode(c.getString(5)));
                row.put("recipeid",  c.getLong(6));
                allRows.put(row);
            }
            c.close();

            // Tags use the same comma-joined form as in performSync, or an empty string when there
            // are none.
            c = db.query("tag", new String[] {"name"}, "deleted = 0", null, null, null, null);
            HashSet<String> tags = new HashSet<String>();
            while (c.moveToNext()) {
                String name = c.getString(0);
                tags.add(name);
            }
            c.close();
            if (tags.size() > 0) {
                data.put("user_tags", FoodPlannerUtils.join(tags.toArray(new String[tags.size()]), ","));
            }
            else {
                data.put("user_tags", "");
            }

            data.put("rows", allRows);
            // urlencode is set because every text field above went through encode, as in the sync
            // request.
            data.put("urlencode", true);
            return data;
        } catch (JSONException ex) {
            // Ignore exception, return null data
            Log.e("Dev","Exception ",ex);
        } catch (UnsupportedEncodingException ue) {
            Log.e("Dev","Exception ",ue);
            // Ignore exception, return null data
        }
        // This line is reached only after a caught exception; a successful build returns from
        // inside the try.
        return null;
    }

    /**
     * Reports whether the system has an active, connected network, using the legacy NetworkInfo
     * API; no active network yields false. It does not test whether the sync server is reachable.
     */
    public static boolean isNetworkAvailable(Context c) {
        ConnectivityManager connectivityManager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    // Load the supplied flat row array, marking all rows as non-dirty
    public static boolean applyRemoteRows(JSONObject responseObj) {
        // Rows are applied as in the receive loop of performSync, with isSync true and direct
        // replace writes for barcode and image. Tag merge, the low-stock check, the progress
        // message and the purge are all left out. A missing rows array or a bad row returns false,
        // and rows applied before the failure stay written.
        try {
            JSONArray respRows = responseObj.getJSONArray("rows");
            SQLiteDatabase db = DataStore.getDatabase();
            Log.e("Dev","Items got "+respRows.length());
            for (int i=0; i!=respRows.length(); i++) {
                JSONObject row = (JSONObject)respRows.get(i);
                ContentValues values = new ContentValues();
                applyRow(row, true);
                String vSchema = row.getString("_schema");
                if (vSchema.equalsIgnoreCase("barcode")) {
                    values.put("id",      row.getLong("id"));
                    values.put("deleted", row.getInt("deleted"));
                    values.put("dirty",   0);
                    values.put("code",    urlDecode(row.optString("code")));
                    values.put("name",    urlDecode(row.optString("name")));
                    db.replace("barcode", null, values);
                }
                if (vSchema.equalsIgnoreCase("image")) {
                    values.put("filename",      urlDecode(row.getString("filename")));
                    values.put("dirtyremote",   1);
                    values.put("deleted",       row.getInt("deleted"));
                    db.replace("image", null, values);
                }
            }
        } catch (JSONException ex) {
            Log.e("Dev","Exception",ex);
            return false;
        }
        return true;
    }

    /**
     * Delegates to FoodPlannerUtils.urlDecode, the reverse of encode for rows sent with urlencode.
     */
    private static String urlDecode(String s) {
        return FoodPlannerUtils.urlDecode(s);
    }

    /**
     * Writes one server row into the local store according to its _schema. For most schemas the
     * local copy wins only when its updated value is strictly larger. For example, local 1700
     * against server 1600 keeps the local item, while equal values let the server copy overwrite
     * it. Schemas with no branch here, such as barcode or image, are ignored. With isSync true the
     * server copy is persisted with 0 as the dirty argument; with false it gets 1.
     */
    public static void applyRow(JSONObject currentRow, boolean isSync) throws JSONException {

        String vSchema = currentRow.getString("_schema");

        if (vSchema.equalsIgnoreCase("recipe")) {
            Recipe serverItem = new Recipe(currentRow);
            Recipe dbItem = DataStore.getRecipeById(serverItem.getId());
            // dbItem is null when the id is not yet stored locally, and then the server copy is
            // stored.
            if (dbItem != null && dbItem.getUpdated() > serverItem.getUpdated()) {
                // Database item is newer, enable dirty so we upload the item to the server
                if (dbItem.getDirty() == 0) {
                    dbItem.setDirty(1);
                    DataStore.persistRecipe(dbItem, true, 1);
                }
                // Returning here skips the server copy entirely. Only the dirty flag changes, and
                // only if it was not already set.
                return;
            }
            // Store the updated item, marking dirty according to isSync
            DataStore.persistRecipe(serverItem, isSync, (isSync) ? 0 : 1);
            // unload is called on the server copy after it has been persisted; the early return
            // above skips it.
            serverItem.unload();
        }
        if (vSchema.equalsIgnoreCase("recipebook")) {
            Book serverItem = new Book(currentRow);
            Book dbItem = DataStore.getRecipeBookById(serverItem.getId());
            if (dbItem != null && dbItem.getUpdated() > serverItem.getUpdated()) {
                // Database item is newer, enable dirty so we upload the item to the server
                if (dbItem.getDirty() == 0) {
                    dbItem.setDirty(1);
                    // Unlike the recipe branch, this re-persist passes isSync through as the
                    // second argument instead of a fixed true.
                    DataStore.persistRecipeBook(dbItem, isSync, 1);
                }
                return;
            }
            // Store the updated item, marking dirty according to isSync
            DataStore.persistRecipeBook(serverItem, isSync, (isSync) ? 0 : 1);
        }
        // Ingredient rows have no newer-copy check: the server row is persisted through a
        // SharedList built from it every time.
        if (vSchema.equalsIgnoreCase("ingredient")) {
            SharedList dbItem = new SharedList(currentRow);
            DataStore.persistIngredient(dbItem, isSync);
        }
        if (vSchema.equalsIgnoreCase("plan")) {
            DayPlan serverItem = new DayPlan(currentRow);
            // Plans compare updated the same way as recipes, so equal times let the server copy
            // replace the local one.
            DayPlan dbItem = DataStore.getPlanById(serverItem.getId());
            if (dbItem != null && dbItem.getUpdated() > serverItem.getUpdated()) {
                if (dbItem.getDirty() == 0) {
                    dbItem.setDirty(1);
                    DataStore.persistPlan(dbItem, isSync, 1);
                }
                return;
            }
            DataStore.persistPlan(serverItem, isSync, (isSync) ? 0 : 1);
        }
        if (vSchema.equalsIgnoreCase("grocery")) {
            GroceryItem serverItem = new GroceryItem(currentRow);
            GroceryItem dbItem = DataStore.getGroceryById(serverItem.getId());
            if (dbItem != null && dbItem.getUpdated() > serverItem.getUpdated()) {
                if (dbItem.getDirty() == 0) {
                    dbItem.setDirty(1);
                    DataStore.persistGrocery(dbItem, isSync, 1);
                }
                return;
            }
            DataStore.persistGrocery(serverItem, isSync, (isSync) ? 0 : 1);
        }
        if (vSchema.equalsIgnoreCase("grocerylist")) {
            GroceryList serverItem = new GroceryList(currentRow);
            GroceryList dbItem = DataStore.getGroceryListById(serverItem.getId());
            if (dbItem != null && dbItem.getUpdated() > serverItem.getUpdated()) {
                if (dbItem.getDirty() == 0) {
                    dbItem.setDirty(1);
                    DataStore.persistGroceryList(dbItem, isSync, 1);
                }
                return;
            }
            DataStore.persistGroceryList(serverItem, isSync, (isSync) ? 0 : 1);
        }
        if (vSchema.equalsIgnoreCase("grocerylistrel")) {
            GroceryListRel serverItem = new GroceryListRel(currentRow);
            GroceryListRel dbItem = DataStore.getGroceryListRelById(serverItem.getId());
            if (dbItem != null && dbItem.getUpdated() > serverItem.getUpdated()) {
                if (dbItem.getDirty() == 0) {
                    dbItem.setDirty(1);
                    DataStore.persistGroceryListRel(dbItem, isSync, 1);
                }
                return;
            }
            DataStore.persistGroceryListRel(serverItem, isSync, (isSync) ? 0 : 1);
        }
        if (vSchema.equalsIgnoreCase("grocerycat")) {
            Category serverItem = new Category(currentRow);
            Category dbItem = DataStore.getGroceryCatById(serverItem.getId());
            if (dbItem != null && dbItem.getUpdated() > serverItem.getUpdated()) {
                // This branch and the mealtype, pantryitem, pantrylist and mealplan branches
                // re-persist the local item with dirty 1 without first checking whether it is
                // already dirty.
                DataStore.persistGroceryCat(dbItem, isSync, 1);
                return;
            }
            DataStore.persistGroceryCat(serverItem, isSync, (isSync) ? 0 : 1);
        }
        if (vSchema.equalsIgnoreCase("mealtype")) {
            Store serverItem = new Store(currentRow);
            // Meal types are looked up by name, not id, so a server row is compared against the
            // local row that has the same name.
            Store dbItem = DataStore.getMealTypeByName(serverItem.getName());
            if (dbItem != null && dbItem.getUpdated() > serverItem.getUpdated()) {
                // Database item is newer, enable dirty so we upload the item to the server
                DataStore.persistMealType(dbItem, isSync, 1);
                return;
            }
            // Store the updated item, marking dirty according to isSync
            DataStore.persistMealType(serverItem, isSync, (isSync) ? 0 : 1);
        }
        if (vSchema.equalsIgnoreCase("pantryitem")) {
            ShoppingListItem serverItem = new ShoppingListItem(currentRow);
            // Fetch the current item from the DB to see if it is newer
            ShoppingListItem dbItem = DataStore.getPantryItemByName(serverItem.getName());
            if (dbItem != null && dbItem.getAmountUpdated() > serverItem.getAmountUpdated()) {
                // Database item is newer, enable dirty so we upload the item to the server
                DataStore.persistPantryItem(dbItem, isSync, 1);
                return;
            }
            // Store the updated item, marking dirty according to isSync
            DataStore.persistPantryItem(serverItem, isSync, (isSync) ? 0 : 1);
        }
        if (vSchema.equalsIgnoreCase("pantrylist")) {
            ShoppingList serverItem = new ShoppingList(currentRow);
            ShoppingList dbItem = DataStore.getPantryListById(serverItem.getId());
            if (dbItem != null && dbItem.getUpdated() > serverItem.getUpdated()) {
                DataStore.persistPantryList(dbItem, isSync, 1);
                return;
            }
            DataStore.persistPantryList(serverItem, isSync, (isSync) ? 0 : 1);
        }
        if (vSchema.equalsIgnoreCase("todo")) {
            Task todo = new Task(currentRow);
            DataStore.persistToDo(todo, isSync, 0);
        }
        if (vSchema.equalsIgnoreCase("mealplan")) {
            MealPlan serverItem = new MealPlan(currentRow);
            MealPlan dbItem = DataStore.getMealPlanById(serverItem.getId());
            if (dbItem != null && dbItem.getUpdated() > serverItem.getUpdated()) {
                DataStore.persistMealPlan(dbItem, isSync, 1);
                return;
            }
            DataStore.persistMealPlan(serverItem, isSync, (isSync) ? 0 : 1);
        }
    }

    /**
     * Compares sync_last, in seconds, against the device clock and schedules a sync, with 2000 as
     * the first argument, once more than 360 seconds have passed. For example, last 1000 and now
     * 1361 schedules a sync, while now 1360 does not. A never-synced install holds 0, so it
     * schedules one.
     */
    public static void syncIfDue(Context context, String trigger) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long lastsync = prefs.getLong("sync_last", 0);
        // currentTimeMillis is divided by 1000 to match the second-based sync_last.
        long now = (long)(System.currentTimeMillis()/1000);
        if (lastsync + 360 < now) {
            // Last sync was more than a few minutes ago
            FoodPlannerApplication.getInstance().scheduleSync(2000, trigger);
        }
    }

    /**
     * The method is synchronized on the class, so two callers cannot scan and upload at the same
     * time. The placeholder is created only after the server returns a non-empty URL, so a failed
     * upload is retried on later runs.
     */
    synchronized public static String uploadImages(FoodPlannerApplication aApp) throws IOException {
        Context context = aApp.getBaseContext();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String username = prefs.getString("sync_user", null);
        String password = prefs.getString("sync_pass", null);
        if (username == null || username.length() == 0) {
            return "OK";
        }

        if (!isNetworkAvailable(context))
            return "ERROR: No network connection";

        // Find all image files in the app directory
        File folder = FoodPlannerUtils.getAppFile(".");
        // The folder is created when missing. If listFiles returns null, for example because the
        // path is still not a directory, the run ends with OK.
        if (!folder.isDirectory()) {
            folder.mkdirs();
        }

        if (folder == null || folder.listFiles() == null)
            return "OK";

        for (final File fileEntry : folder.listFiles()) {
            // The suffix check is case-insensitive under Locale.US, so .JPG files qualify too.
            if (fileEntry.getName().toLowerCase(Locale.US).endsWith(".jpg")) {
                // File ends with .jpg
                File placeholder = new File(fileEntry.getParent(), fileEntry.getName() + ".uploaded");

                // Upload only if there is no placeholder file for the image,
                // and if the image is at least 100 bytes
                if (!placeholder.exists() && fileEntry.length() >= 100) {

                    // Resize if needed
                    if (fileEntry.length() > 1000000) {
                        // The size checks above use the length before resizing, and the file
                        // handed to resizeImageFile is the one then uploaded.
                        FoodPlannerUtils.resizeImageFile(FoodPlannerApplication.getInstance(), fileEntry);
                    }

                    // Parse filename pattern <type>-<id>.jpg to extract type and id
                    String[] parts = fileEntry.getName().split("-",2);
                    // recipe-42.jpg splits on the first hyphen into recipe and 42.jpg, and the
                    // text before the first dot gives id 42. A name without a hyphen throws
                    // ArrayIndexOutOfBoundsException and a non-numeric id throws
                    // NumberFormatException. Both are logged and the file is skipped.
                    String type = parts[0];
                    try {
                        long id = Long.parseLong(parts[1].substring(0, parts[1].indexOf(".")));

                        Log.e("FoodPlanner", "Uploading " + fileEntry.getName() + " [" + type + " : " + id + "]");
                        // An upload that fails without throwing gives an empty URL. An IOException
                        // leaves the loop and propagates to the caller.
                        String imageurl = SyncHelper.uploadImage (username, password, type, id, fileEntry);
                        Log.e("FoodPlanner", "Imageurl: " + imageurl);

                        // Only a recipe image updates a database row, by setting its imageurl;
                        // other types just get the placeholder.
                        if (imageurl != null && imageurl.length() > 0) {
                            if (type.equals("recipe")) {
                                Recipe r = DataStore.getRecipeById(id);
                                if (r != null && imageurl.length() > 0) {
                                    r.setImageUrl(imageurl);
                                    DataStore.saveRecipe(r);
                                }
                            }
                            // The empty .uploaded file is the only record that this image was
                            // sent.
                            placeholder.createNewFile();
                        }
                    } catch (ArrayIndexOutOfBoundsException ex) {
                        Log.e("FoodPlanner", "Error parsing image name", ex);
                    } catch (NumberFormatException ex) {
                        Log.e("FoodPlanner", "Error parsing image name", ex);
                    }
                }
            }
        }

        return "OK";
    }

    /**
     * Sends one image as multipart form data, with text parts for user, password, id and type,
     * through a blocking execute call. A successful body starting with OK and a space yields the
     * rest, so OK abc gives abc. Any other body, an HTTP error or a null response yields an empty
     * string.
     */
    public static String uploadImage(String username, String password, String type, Long id, File file) throws IOException {
        MadplanApi apiService = ApiServiceFactory.create().create(MadplanApi.class);

        // Create MultipartBody.Part using file request-body,file name and part name
        MultipartBody.Part part = MultipartBody.Part.createFormData("file", file.getName(), RequestBody.create(MediaType.parse("image/*"), file));

        //Create request body with text description and text media type
        RequestBody description = RequestBody.create(MediaType.parse("text/plain"), username);
        // String.valueOf turns a null id or password into the text null rather than failing.
        RequestBody id1 = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(id));
        RequestBody pass = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(password));
        RequestBody type1 = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(type));

        // execute runs the call on the current thread, so this method must not be called from the
        // main thread. The URL is passed through FoodPlannerUtils.serverUrl before use.
        retrofit2.Response<String> response = apiService.registerUser(FoodPlannerUtils.serverUrl("https://www.service.example/api/sync/image"), part, id1, description, pass, type1).execute();

        String jsonResponse;

        if (response != null) {
            if (response.isSuccessful()) {
                String body = response.body();
                Log.e("FoodPlanner", "Image sync Response "+body);
                // The body must start with OK followed by a space; everything after those three
                // characters is returned.
                if(body.startsWith("OK "))
                    jsonResponse = body.substring(3);
                else
                    jsonResponse = "";
            }
            else {
                // The error body is read only for logging. The result is an empty string, so the
                // caller treats the upload as failed.
                Log.e("FoodPlanner", "Error "+(response.errorBody() != null ? response.errorBody().string() : response.code()));
                jsonResponse = "";
                Log.e("FoodPlanner", "Error during Image sync: "+(response.errorBody()!=null ? response.errorBody().string() : "Response Code "+response.code()));
            }
        } else {
            Log.e("FoodPlanner", "Error during Image sync: ");
            jsonResponse = "";
        }
        return jsonResponse;
    }
}

/*
 * Static helpers for a meal-planning app. They parse, sum and unit-convert ingredient amount
 * strings, with units looked up in DataStore, and post JSON or files to a server through a
 * Retrofit service. They also download text and files, downscale images, post notifications, read
 * Pro and sync preferences, convert yyyyMMdd integer date keys, and bind day plans and recipes
 * into views. The amount helpers group entries by the text after their first space and pass each
 * group through convertAmount. serverUrl, formatDate, showTodoNotification, buildPlanSummaryHtml
 * and addMealRows read the static appContext set by setAppContext, and the date title pattern is
 * built once on the first formatDate call and then reused.
 */
package dk.gartania.madplan.android.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import dk.gartania.madplan.android.FoodPlannerApplication;
import dk.gartania.madplan.android.GroceriesActivity;
import dk.gartania.madplan.android.NotificationsActivity;
import dk.gartania.madplan.android.PantryListActivity;
import dk.gartania.madplan.android.R;
import dk.gartania.madplan.android.RecipeActivity2;
import dk.gartania.madplan.android.api.MadplanApi;
import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.Book;
import dk.gartania.madplan.android.model.DayPlan;
import dk.gartania.madplan.android.model.GroceryItem;
import dk.gartania.madplan.android.model.PlannedRecipe;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.android.model.ShoppingListItem;
import dk.gartania.madplan.android.model.Task;
import dk.gartania.madplan.android.model.Unit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.text.Collator;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class FoodPlannerUtils {
	/**
	 * Public yyyyMMdd formatter; toDateKey formats with the private dateKeyFormatter below
	 * instead.
	 */
	public static final SimpleDateFormat dateKeyFormat = new SimpleDateFormat("yyyyMMdd");
	/**
	 * Formatter behind toDateKey: the yyyyMMdd text parses to an eight-digit int key whose digits
	 * read year, month, day, which dateFromDateKey and dateFromIntKey split apart again.
	 */
	private static SimpleDateFormat dateKeyFormatter = new SimpleDateFormat("yyyyMMdd");

	/**
	 * Cached pattern for formatDate, null until updateDateTitlePattern first runs; nothing here
	 * rebuilds it afterwards, so a later change of locale keeps the old field order.
	 */
	private static String dateTitlePattern;
	/**
	 * Context for helpers that take no context argument; until setAppContext stores one, serverUrl
	 * leaves every URL unchanged and the other readers cannot get resources or preferences through
	 * it.
	 */
	private static Context appContext;

	
	
	/**
	 * Whole numbers keep Java's double-to-string form, so 2.0 gives "2.0"; other values use
	 * "#.00", so 2.5 gives "2.50" and 0.5 gives ".50", because the pattern has no required integer
	 * digit.
	 */
	public static String formatAmount(double amount) {
		String s;
		if (amount%1 == 0)
			s = amount+"";
		else
			s = new DecimalFormat("#.00").format(amount);
		return s;
	}
	
	/**
	 * Builds the amount label for an ingredient: empty with no amount, the raw amount when it
	 * contains any letter, the amount alone when no unit is stored, or the amount plus the display
	 * unit, e.g. amount "2" with a unit whose display name is "dl" gives "2 dl".
	 */
	public static String formatIngredientName(GroceryItem groceryItem) {
		String text = "";
		String amount;
		if (groceryItem.getAmount()==null || groceryItem.getAmount().trim().equals("")) {
			text = "";
		}
		else if ((amount= groceryItem.getAmount()).matches(".*[a-zA-Z]+.*")) {
			// Amount contains characters. Just display as-is.
			text = groceryItem.getAmount();
		}
		else {
			// Only a non-blank unit reaches getIngredientUnitName from here, so its
			// pantry-measurement fallback for a blank unit is not used by this method.
			if (groceryItem.getAmountUnit()==null || groceryItem.getAmountUnit().trim().equals("")) {
				text = groceryItem.getAmount();
			} else {
				text = amount + " " +  getIngredientUnitName(groceryItem);
			}
		}
		return text;
	}

	/**
	 * Get user-friendly unit name for the given grocery item
	 */
	public static String getIngredientUnitName(GroceryItem groceryItem) {
		String unitName ="";
		String itemUnitAmount = groceryItem.getAmountUnit(); // e.g ml cl
		// With no unit on the item, the pantry entry with the same item name supplies its
		// measurement; with neither, the result stays empty.
		if (itemUnitAmount==null || itemUnitAmount.trim().equals("")) {
			ShoppingListItem item = DataStore.getPantryItemByName(groceryItem.getItemName());
			if (item!=null) {
				if( item.getMeasurement()!=null ) {
					unitName = item.getMeasurement();
				} 					
			}
		} else {
			// A known spelling maps to a Unit whose name getDisplayName picks; an unknown spelling
			// is shown as typed, except the literal text "null", which yields an empty name.
			Unit unit = DataStore.findUnitBySpelling(itemUnitAmount);
			if (unit!=null) {
				unitName = getDisplayName(unit);				
			} else {
				if (!itemUnitAmount.trim().equalsIgnoreCase("null")) {
					unitName = itemUnitAmount;
				}
			}
		}
		return unitName;
	}

	/**
	 * Combines hash codes as java.util.Arrays.hashCode does: start at 1, then for each element
	 * multiply by 31 and add its hash, with null elements adding 0. A null array gives 0 and an
	 * empty one gives 1; swapping two arguments can change the result.
	 */
	public static int hashAll(Object... objects) {
	    if (objects == null) return 0;
	    int result = 1;
	    for (Object element : objects)
	        result = 31 * result + (element == null ? 0 : element.hashCode());
	    return result;
	}
	
	/**
	 * Return a json with passwords blanked out.
	 */
	private static JSONObject toLogSafeJson(JSONObject src)
	{
		// Copies every top-level key into a new JSONObject and masks a top-level "password" key,
		// so the copy can go into log messages while the original sent to the server keeps its
		// value. A JSONException is rethrown as an unchecked RuntimeException.
		try {
			List<String> names = new ArrayList<String>();
			JSONArray keys = src.names();
			for(int i=0; i!=keys.length(); i++) {
				String key = keys.getString(i);
				names.add(key);
			}
			
			JSONObject dst = new JSONObject(src, names.toArray(new String[names.size()]));
			
			if (dst.has("password")) {
				dst.put("password", "*******");
			}
			
			return dst;
		} catch (JSONException e) {
			throw new RuntimeException("Error creating log safe json", e);
		}
	}
	
	
	/**
	 * Returns units whose id contains the query ignoring case, or whose singular name, plural
	 * name, or either comma-separated spelling list contains it. The query is trimmed and
	 * lowercased, while names and spellings are compared as stored. A null or blank query gives an
	 * empty list, not every unit.
	 */
	public static List<Unit> filterByQuery(String query, List<Unit> units) {
		List<Unit> result = new ArrayList<Unit>();
		if (query==null) return result;
		query = query.trim().toLowerCase();
		
		if (query.equals(""))
			return result;
			
		for(Unit u : units) {
			if (u.getId().trim().toLowerCase().contains(query)
					|| u.getNameSingle()!=null && u.getNameSingle().contains(query)
					|| u.getNamePlural()!=null && u.getNamePlural().contains(query)) {
				result.add(u);
			} else if (u.getEnSpellings()!=null) {
				// Each comma-separated spelling is trimmed before matching, and the first hit adds
				// the unit and stops this list.
				String[] spellings = u.getEnSpellings().split(",");
				for(String s : spellings) {
					if (s.trim().contains(query)) {
						result.add(u);
						break;
					}
				}
			}
			// The second spelling list is only checked when the unit was not just added, which the
			// identity check on the last result element detects; this keeps each unit in the
			// result at most once.
			if ((result.isEmpty() || result.get(result.size()-1)!=u) && u.getDeSpellings()!=null) {
				String[] spellings = u.getDeSpellings().split(",");
				for(String s : spellings) {
					if (s.trim().contains(query)) {
						result.add(u);
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Find the highest power of two less than or equal to x (at least 1).
	 */
	private static int highestPowerOfTwo(double x) {
		// Flooring, casting to int and taking the highest set bit rounds down to a power of two:
		// 3.0 gives 2, 5.9 gives 4, and anything below 1 gives 0, which is raised to 1 so the
		// sample size stays valid.
		int i = Integer.highestOneBit((int)Math.floor(x));
		if (i==0) i=1;
		return i;
	}
	
	public static String extractNumbers(String amount) {
		// Matches an integer or leading-dot decimal, optionally followed by a decimal part or a
		// /denominator, so "1.5", ".5" and "3/4" each match whole. Matches are concatenated with
		// no separator, e.g. "about 200 g" gives "200".
		Pattern numberPattern = Pattern.compile("(?:(\\.\\d+|\\d+)((?:\\.\\d+)|(?:\\/\\d+))?)");
		StringBuilder sb=new StringBuilder();
		Matcher m=numberPattern.matcher(amount);
		while(m.find()){
            sb.append(m.group());
        }
		return sb.toString();
	}
	
	
	
	/**
	 * Load bitmap scaled down to fit the desired size.
	 */
	public static Bitmap loadScaledBitmap(Uri uri, Context context, int desiredSize) throws IOException {

		// Opens the content URI twice. The first pass with inJustDecodeBounds reads only the
		// dimensions, and the second decodes pixels with a power-of-two inSampleSize, because the
		// first stream has already been consumed. An image the decoder cannot read reports -1
		// dimensions, and the method returns null.
		InputStream is = context.getContentResolver().openInputStream(uri);
		
		/* 1. Load the image just to get its size */
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;  // Load only the bounds attributes of the image
		
		options.inDither = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;		

		BitmapFactory.decodeStream(is, null, options);
		is.close();
		
		/* 2. Compute downscaling factor */
		if (options.outWidth == -1 || options.outHeight == -1)
			return null;
			
		// The longer side drives scaling. The ratio comes from integer division, so a 3000-pixel
		// side with desiredSize 1000 gives 3, which highestPowerOfTwo turns into a sample size of
		// 2 and a 1500-pixel result. Images already within desiredSize keep ratio 1.
		int originalSize = (options.outHeight > options.outWidth) ? options.outHeight : options.outWidth;
		
		double ratio = 1.0;
		if (originalSize > desiredSize)
			ratio = originalSize / desiredSize;

		options = new BitmapFactory.Options();
		options.inSampleSize = highestPowerOfTwo(ratio);
		options.inDither = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		
		InputStream isactual = context.getContentResolver().openInputStream(uri);
		
		// Load and return the actual image
		Bitmap bm = BitmapFactory.decodeStream(isactual, null, options);
		isactual.close();
		
		return bm;
	}
	
	/**
	 * Return a friendlier name of a unit, suitable for display.
	 */
	public static String getDisplayName(Unit unit) {
		// Prefers the singular name, then the plural, then the id; only null counts as missing, so
		// an empty name is returned as is.
		if (unit.getNameSingle()!=null)
			return unit.getNameSingle();
		else if (unit.getNamePlural()!=null)
			return unit.getNamePlural();
		else
			return unit.getId();
	}
	
	/**
	 * The NameNotFoundException is swallowed, so an unknown package gives version 0.
	 */
	public static int getVersionCode(Context appContext) {
		int version = 0;
		try {
			version = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	/**
	 * Sends the exception to Crashlytics as a non-fatal report; nothing is written to logcat here.
	 */
	public static void logException(Exception ex) {
		FirebaseCrashlytics.getInstance().recordException(ex);
	}
	
	/**
	 * Writes "tag:message" into the Crashlytics custom log, which rides along with later crash and
	 * non-fatal reports rather than being sent by itself.
	 */
	public static void logMessage(int level, String tag, String message) {
		FirebaseCrashlytics.getInstance().log(tag+":"+message);
	}
	
	
	/**
	 * Keeps only the day and month fields of the locale's date order and joins them with "/",
	 * dropping the year, then appends the weekday. A day, month, year order gives "dd/MM EEEE", a
	 * month-first order "MM/dd EEEE", and an unreadable order falls back to the day-first form.
	 */
	private static void updateDateTitlePattern() {
		try
		{
		    String pattern = "";
		    for( char tloc:DateFormat.getDateFormatOrder(appContext) )
		    {
		    	if( tloc=='d' || tloc=='M' )
		    	{
			    	if( pattern.length()!=0)
			    		pattern += "/"; 
		    		if( tloc=='d' )
		    			pattern += "dd";
		    		if( tloc=='M' )
		    			pattern += "MM";
		    	}
		    }
		    
		    dateTitlePattern= pattern+" EEEE";
		}
		catch (IllegalArgumentException ignore)
		{
			
			Log.e("FoodPlanner", "Exception in GetDateFormatOrder ", ignore);
			dateTitlePattern= "dd/MM" +" EEEE";
		}
		
	}
	
	/**
	 * Splits an eight-digit key arithmetically: the leading four digits are the year, the next two
	 * the month, the last two the day. java.util.Date counts years from 1900 and months from 0,
	 * hence the two offsets; the result is midnight in the default time zone.
	 */
	public static Date dateFromDateKey(int dateKey) {
		int year = dateKey / 10000 - 1900;
		int month = (dateKey % 10000) / 100 - 1;
		int day = dateKey % 100;
		
		return new Date(year, month, day);
	}
	
	

	/**
	 * True when the numeric matches of the trimmed text together are as long as the text, meaning
	 * every character belongs to a number, decimal or fraction: "250" and "1/2" pass, "2 cups"
	 * fails. Null or blank text is never numeric.
	 */
	public static boolean isNumericAmount(String text) {
		if (text==null)
			return false;
		if (text.trim().equalsIgnoreCase(""))
			return false;
		
		Pattern numberPattern = Pattern.compile("(?:(\\.\\d+|\\d+)((?:\\.\\d+)|(?:\\/\\d+))?)");
		StringBuilder sb=new StringBuilder();
		Matcher m=numberPattern.matcher(text.trim());
		while(m.find()){
            sb.append(m.group());
        }

		if (text.trim().length() <= sb.toString().length()) {
			return true;
		}
		
		return false;
	}
	

	/**
	 * Only a stored product id of "pro_yearly" or "pro_monthly", ignoring case, counts; the empty
	 * default fails. Preferences come from the application instance, so no context argument is
	 * needed.
	 */
	public static boolean hasProSubscription() {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(FoodPlannerApplication.getInstance());
		if (sharedPreferences !=null) {
			String proProductId = sharedPreferences.getString("proProductId", "");
			if (proProductId.equalsIgnoreCase("pro_yearly") || proProductId.equalsIgnoreCase("pro_monthly")) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Pro counts as unlocked when either companion package is signed with the same certificate as
	 * this app, or when any of three preference flags is true. checkSignatures gives a non-match
	 * result for a package that is not installed, so that case falls through to the preference
	 * checks.
	 */
	public static boolean isProUnlocked(Context context) {
		if (context.getPackageManager().checkSignatures("dk.gartania.madplan.android", "dk.gartania.madplan.android.pro") == PackageManager.SIGNATURE_MATCH) {
			return true;
		}
		
		if (context.getPackageManager().checkSignatures("dk.gartania.madplan.android", "dk.gartania.madplan.android.pro.chef") == PackageManager.SIGNATURE_MATCH) {
			return true;
		}
		
		// Check the Pro unlock flags stored in the preferences.
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPreferences.getBoolean("PRO", false)) return true;
		if (sharedPreferences.getBoolean("PRO_INAPP", false)) return true;
		if (sharedPreferences.getBoolean("PRO_PROMO", false)) return true;
		
		return false;
	}
	
	/**
	 * Without a stored last-sync time the result is 30 minutes (1,800,000 ms). Otherwise
	 * "sync_last" holds seconds, so it is multiplied by 1000 before being subtracted from the
	 * millisecond clock, giving the time elapsed since the last sync.
	 */
	public static int getSyncIntervalMillis(Context context)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		long lastSyncSeconds = pref.getLong("sync_last", 0);
		if (lastSyncSeconds==0)
			return 1000*60*30; 
		else {
			return (int) (System.currentTimeMillis()-(lastSyncSeconds*1000));
		}
	}
	

    /**
     * Wipes the database, the app's data directory and every preference, but keeps the remembered
     * login, the EULA acceptance time and the PRO_PROMO flag. Those values are read before
     * anything is deleted and written back after clear(), because clear() removes them too.
     */
    public static void resetPreferences(Context context) {
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

    	String user = pref.getString("remember_user", "");
    	String password = pref.getString("remember_password", "");
    	long acceptedEula = pref.getLong("ACCEPTED_EULA", 0);
    	
    	pref.getBoolean("PRO", false);
    	pref.getBoolean("PRO_INAPP", false);
    	boolean proPromoPurchaseBackup = pref.getBoolean("PRO_PROMO", false);
    	
    	// The database is removed first through DataStore; deleteAppData then removes everything
    	// else under the app directory apart from lib.
    	DataStore.deleteDatabase(context.getApplicationContext());
    	deleteAppData(context);
    	
    	// delete all preferences
    	pref.edit().clear().commit();
    	
    	SharedPreferences.Editor editor = pref.edit();
    	editor.putString("remember_user", user);
    	editor.putString("remember_password", password);
    	editor.putBoolean("PRO_PROMO", proPromoPurchaseBackup);
    	editor.putLong("ACCEPTED_EULA", acceptedEula);
    	
    	editor.commit();
    }

	/**
	 * Turns amount text into a number. "½" becomes " 1/2" and doubled spaces collapse, so "1½"
	 * reads as "1 1/2" and gives 1.5. With a slash, a space before it separates a whole part, and
	 * numerator and denominator are read as integers. Without one, commas become dots, so "2,5"
	 * gives 2.5. Blank text gives 0, and other text that does not parse throws
	 * NumberFormatException.
	 */
	public static double parseAmount(String amount) { 
		double d = 0;
		if (amount.trim().length()==0)
			return d;

		// Replace known mixed fractions that parser fails to parse
		amount = amount.replace("½", " 1/2");
		amount = amount.replace("  ", " ").trim();
		
		if (amount.indexOf("/")>-1) {
			int slash_position = amount.indexOf("/");
			String fraction_whole = amount.substring(0, slash_position);
			String fraction_fraction = amount.substring(slash_position+1);

			// Handle mixed fractions
			if (fraction_whole.indexOf(" ")>-1) {
				int whole_space_position = fraction_whole.indexOf(" ");
				d = d + Double.parseDouble(fraction_whole.substring(0, whole_space_position));
				fraction_whole = fraction_whole.substring(whole_space_position+1);
			}
			// Multiplying by 1F makes this a floating-point division, so "3/4" adds 0.75 rather
			// than the integer quotient 0.
			d += 1F*Integer.parseInt(fraction_whole)/Integer.parseInt(fraction_fraction);
		} else {
			d = Double.parseDouble(amount.replaceAll(",", "."));
		}
		
		
		return d;
	}

	/**
	 * Posts to the fixed API base URL joined with action; postJson passes that URL through
	 * serverUrl, so the server override still applies.
	 */
	public static String postToApi(JSONObject data, String action) throws IOException
	{
		String baseUrl = "https://www.mealsite.example/api/";
		return postJson(data, baseUrl, action, "UTF-8");
	}

	/**
	 * Posts the JSON text through the Retrofit postForm call to the serverUrl-rewritten endpoint.
	 * execute() is synchronous and blocks the calling thread until the server answers. A success
	 * returns the body; a null response or an HTTP error is reported to Crashlytics with the
	 * password-masked copy and then thrown as IOException. Network failures inside execute()
	 * propagate as IOException.
	 */
	public static String postJson(JSONObject data, String baseUrl, String action, String charset) throws IOException
	{
		JSONObject loggingData = toLogSafeJson(data);
		String req = "Request: ("+baseUrl+action+") ";  
		loggingData.toString();
		Response<String> response = ApiServiceFactory.create().create(MadplanApi.class).postForm(serverUrl(baseUrl + action), data.toString()).execute();

		if (response == null) {
			IOException ex = new IOException("Error during sync: ");
			logException(new IOException("Error during sync: Empty response data="+loggingData+" endpoint="+baseUrl+action));
			throw ex;
		} else if (response.isSuccessful()) {
			return response.body();
		} else {
			// The error body text is preferred; without one, the HTTP status code goes into the
			// message, which reaches both the log and the thrown exception.
			String errorMessage = (response.errorBody()!=null ? response.errorBody().string() : "Response Code "+response.code());
			Log.e("FoodPlanner", "Error " + errorMessage);
			logException(new IOException("Error during sync: "+errorMessage+" data="+loggingData+" endpoint="+baseUrl+action));
			IOException ex = new IOException("Error during sync: " +errorMessage);
			throw ex;
		}
	}

	/**
	 * With a file, sends a multipart request carrying the file as the "image" part and the JSON as
	 * a plain-text part; without a file, only the JSON is posted as plain text. Both go to the
	 * serverUrl-rewritten endpoint and fail as postJson does, with a Crashlytics report followed
	 * by an IOException.
	 */
	public static String uploadWithFile(String endpoint, File uploadFile, JSONObject data)throws IOException {
		JSONObject loggingData = toLogSafeJson(data);
		String req = "Request: ("+endpoint+") ";  
		loggingData.toString();
		MadplanApi service = ApiServiceFactory.create().create(MadplanApi.class);
		Response<String> response;
		if (uploadFile!=null) {
			response = service.uploadData(serverUrl(endpoint), MultipartBody.Part.createFormData("image", uploadFile.getName(), RequestBody.create(MediaType.parse("image/*"), uploadFile)),
					RequestBody.create(MediaType.parse("text/plain"),data.toString())).execute();
		} else {
			response =  service.postData(serverUrl(endpoint), RequestBody.create(MediaType.parse("text/plain"),data.toString())).execute();
		}
		if (response == null) {
			IOException ex = new IOException("Error during sync: ");
			logException(new IOException("Error during upload data with file: Empty response data="+loggingData+" endpoint="+endpoint));
			throw ex;
		} else if (response.isSuccessful()) {
			return response.body();
		} else {
			String errorMessage = (response.errorBody()!=null ? response.errorBody().string() : "Response Code "+response.code());
			Log.e("FoodPlanner", "Error " + errorMessage);
			logException(new IOException("Error during upload data with file: "+errorMessage+" data="+loggingData+" endpoint="+endpoint));
			IOException ex = new IOException("Error during sync: " +errorMessage);
			throw ex;
		}

	}

	/**
	 * Shrinks an image file in place so its longer side is at most 1000 pixels, saved as JPEG at
	 * quality 90. Files already within the limit are left untouched, and any exception is logged
	 * and swallowed, so callers cannot tell whether the file changed.
	 */
	public static void resizeImageFile(Context context, File file) {
		Bitmap bmp = null;

		try {   	
			// Decode bounds
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true; 
			// Skip actual decoding of image to bitmap, just get size.
			InputStream input = new FileInputStream(file);
			BitmapFactory.decodeStream(input, null, options);
			input.close();

			// Find ideal image size in powers of two (=fast resize)
			input = new FileInputStream(file);  
			
			final int MAX_SIZE = 1000;
			// Coarse first step: the sample size is the larger integer ratio of width or height to
			// 1000, and the decoder rounds it down to a power of two, treating 0 or 1 as no
			// subsampling. A 4032x3024 photo gives max(4, 3) = 4 and decodes at 1008x756; the
			// exact scaling below then brings it to about 1000x750.
			options.inSampleSize = Math.max(options.outWidth/MAX_SIZE, options.outHeight/MAX_SIZE);
			options.inJustDecodeBounds = false;

			// Decode image with ideal powers of two size (=fast)
			bmp = BitmapFactory.decodeStream(input, null, options);
			input.close();

			if (bmp==null)
				return;

			// Determine desired width and height
			int maxsize = MAX_SIZE;
			int h = bmp.getHeight();
			int w = bmp.getWidth();
			// The exact pass only runs when the decoded bitmap still exceeds the limit; otherwise
			// the method returns before rewriting the file.
			if ( h<=maxsize && w<=maxsize)
				return;
			// Both sides are multiplied by the same factor, the limit divided by the longer side,
			// and floored, so the aspect ratio is kept and the longer side ends at no more than
			// 1000.
			double new_scale = (double) maxsize/Math.max(h,w);
			h = (int) Math.floor(h*new_scale); 
			w = (int) Math.floor(w*new_scale); 

			// Resize
			Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, false);

			// Save image
			FileOutputStream outStream = new FileOutputStream(file);
			scaled.compress(Bitmap.CompressFormat.JPEG, 90, outStream); 
			outStream.close();

			// Free memory
			bmp.recycle();
			scaled.recycle();
		} catch (Exception e) {
			Log.e("FOODPLANNER", "Exception", e);
		}
	}

	/**
	 * Rounds half up at the given number of decimal places through BigDecimal, e.g.
	 * roundTo(1.2345678, 3) gives 1.235. The BigDecimal holds the double's exact binary value, not
	 * its printed form. Negative places throw IllegalArgumentException.
	 */
	public static double roundTo(double value, int decimalPlaces) {
	    if (decimalPlaces < 0) throw new IllegalArgumentException();

	    BigDecimal bd = new BigDecimal(value);
	    bd = bd.setScale(decimalPlaces, RoundingMode.HALF_UP);
	    return bd.doubleValue();
	}
	
	/**
	 * Appends the separator after every element and then deletes the last one, so {"a", "b"} with
	 * ", " gives "a, b". Null elements appear as "null", and an empty array gives an empty string.
	 */
	public static String join(String[] elements, String separator) {
		if (elements.length==0)
			return "";
		StringBuilder sb = new StringBuilder();
		for(String s : elements) {
			sb.append(s + separator);
		}
		sb.delete(sb.length()-separator.length(), sb.length());
		return sb.toString(); 
	}

	/** The server setting's own preferences file, which logout and a failed first sync don't clear. */
	public static final String SERVER_PREFS = "server";

	/**
	 * With the preference "server_url" in SERVER_PREFS set (e.g. "http://127.0.0.1:8080"), a server
	 * URL keeps its path and query but takes that scheme, host and port. Unset, the URL stands.
	 */
	public static String serverUrl(String url) {
		// The override lives in its own private preferences file; with no application context
		// stored yet, no override applies.
		String server = appContext == null ? null : appContext.getSharedPreferences(SERVER_PREFS, Context.MODE_PRIVATE).getString("server_url", null);
		if (server == null || server.length() == 0)
			return url;
		// group(1) is everything after the scheme and host part, that is the path and query.
		// Trailing slashes are stripped from the override first, so the path's leading slash is
		// not doubled. A URL without a scheme does not match and is returned unchanged.
		Matcher m = Pattern.compile("^[a-zA-Z]+://[^/]*(.*)$").matcher(url);
		return m.matches() ? server.replaceAll("/+$", "") + m.group(1) : url;
	}

	/**
	 * Downloads text in the given encoding without gzip unpacking; see downloadTextWithEncoding.
	 */
	public static String downloadText(String URL, String encoding) throws IOException
	{
		return downloadTextWithEncoding(URL, encoding, false);
	}	
	
	/**
	 * Streams the response body to saveFile in 1 KB chunks, overwriting any existing file. Unlike
	 * downloadTextWithEncoding, the URL is used as given, without the serverUrl override. Both
	 * streams are closed in finally blocks, so a failed write still closes the input stream.
	 */
	public static void downloadFile(String fileURL, File saveFile) throws IOException {
		URL url = new URL(fileURL);
		URLConnection urlConnection = url.openConnection();
		urlConnection.addRequestProperty("User-Agent", "Mozilla");
		InputStream is = urlConnection.getInputStream();
		try {
			OutputStream os = new FileOutputStream(saveFile);
			try {
				int retrievedBytes;
				byte[] buffer = new byte[1024];
				while ((retrievedBytes = is.read(buffer)) > 0) {
					os.write(buffer, 0, retrievedBytes);
				}
			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
	}

	public static String downloadTextWithEncoding(String URL, String encoding, boolean unpackGZip) throws IOException
	{

		// The URL goes through serverUrl, so text downloads follow the server override. With
		// unpackGZip the body is unwrapped from gzip before it is decoded with the given encoding.
		URL url = new URL(serverUrl(URL));
		URLConnection urlConnection = url.openConnection();
		urlConnection.addRequestProperty("User-Agent", "Mozilla");
		InputStream in = urlConnection.getInputStream();
		if( unpackGZip )
			in = new GZIPInputStream( in );
		final BufferedReader reader = new BufferedReader(new InputStreamReader(in, encoding), 8192);
		StringBuffer content = new StringBuffer("");
		String line = "";
		// Lines are re-joined with the platform line separator, and one is appended after the last
		// line too, so a body without a final newline still ends with one.
		String NL = System.getProperty("line.separator");
		while((line = reader.readLine()) != null)
		{
		    content.append(line + NL);
		}
		reader.close();
		
		return content.toString();
	}
	
	
	/**
	 * Returns a File inside a "foodplanner" directory on external storage without creating the
	 * file itself; a plain file that occupies that name is deleted first so the directory can be
	 * made.
	 */
	public static File getAppFile(String fileName) {
		File root = Environment.getExternalStorageDirectory();
		File dir = new File(root, "foodplanner");
		if (!dir.isDirectory()) {
			dir.delete();
			dir.mkdir();
		}

		File file = new File(dir, fileName);
		return file;
	}

	/**
	 * Groups entries by the text after their first space (entries without a space get an empty
	 * unit) and totals each group. A zero amount counts as 1, "a/b" fractions are read through
	 * Commons Math Fraction, and amounts that parse neither way are kept as text. For example ["1
	 * dl", "2 dl", "1/2 tsp"] gives "3.00 dl + .50 tsp", with groups in HashMap order rather than
	 * input order.
	 */
	public static String sumIngredientAmounts(ArrayList<String> amounts) {
		HashMap<String, ArrayList<String>> units = new HashMap<String, ArrayList<String>>();
		for(String entry : amounts) {
			String[] amountterms = entry.trim().split(" ",2);
			if (amountterms.length==1) amountterms = new String[] {entry,""};

			if (!units.containsKey(amountterms[1]))
				units.put(amountterms[1], new ArrayList<String>());
			units.get(amountterms[1]).add(amountterms[0]);
		}

		String combinedAmount = "";
		DecimalFormat df = new DecimalFormat("#.00");

		for(String unit : units.keySet()) {
			double sum = 0;
			for(String amount : units.get(unit)) {
				double d;
				try
				{
					d = Double.parseDouble(amount);
					// A zero amount is counted as one unit, so "0 dl" adds 1 to the dl total.
					if (d==0) d=1;
				} catch (NumberFormatException e) {
					if ( amount.contains("/") && amount.split("/").length==2) {
						try {
							d = new org.apache.commons.math3.fraction.Fraction(Integer.parseInt(amount.split("/")[0]), Integer.parseInt(amount.split("/")[1])).doubleValue();
						} catch (Exception fractionEx) {
							combinedAmount = appendPart(amount, unit, combinedAmount);
							continue;
						}
					} else {
						combinedAmount = appendPart(amount, unit, combinedAmount);
						continue;
					}
				}
				sum += d;
			}

			// Append sum to the result
			combinedAmount = appendPart(df.format(sum), unit, combinedAmount);
		}

		return combinedAmount;
	}
	
	
	/**
	 * Splits at the first space: the part before becomes the amount, reduced to digits, decimals
	 * and fractions by extractNumbers, and the rest becomes the unit, so "2 dl milk" sets amount
	 * "2" and unit "dl milk". With no space only the amount is set, and the existing unit stays.
	 */
	public static void applyQuantityAndUnit(String amount, GroceryItem groceryItem) {
		String[] amountterms = amount.trim().split(" ",2);
		if (amountterms.length==1) {
			groceryItem.setAmount(extractNumbers(amountterms[0]));
		} else if (amountterms.length==2) {
			groceryItem.setAmount(extractNumbers(amountterms[0]));
			groceryItem.setAmountUnit(amountterms[1]);
		}		
	}

	/**
	 * Entries are split at the first space into amount and unit text. Unparseable amounts are
	 * skipped, and a zero amount counts as 1. Each unit group is converted into summaryUnit and
	 * added up, and a group in an unknown unit follows after "+".
	 */
	public static String summarizeIngredients(ArrayList<String> amounts, Unit summaryUnit) {
		// Group the amounts by their unit string
		HashMap<String, ArrayList<String>> units = new HashMap<String, ArrayList<String>>();
		for(String entry : amounts) {
			String[] amountterms = entry.trim().split(" ",2);
			if (amountterms.length==1) amountterms = new String[] {entry,""};

			if (!units.containsKey(amountterms[1]))
				units.put(amountterms[1], new ArrayList<String>());
			units.get(amountterms[1]).add(amountterms[0]);
		}

		// Return sum of converted units + sum of non-convertible amounts
		double sum = 0;
		String nonconverted = "";

		for(String sourceUnitString : units.keySet()) {
			// Get sum for each unit string
			double d_sum = 0;
			for(String amount : units.get(sourceUnitString)) {
				double d;
				try
				{
					d = Double.parseDouble(amount);
					if (d==0) d = 1;
				} catch (NumberFormatException e) {
					if ( amount.contains("/") && amount.split("/").length==2) {
						try {
							d = new org.apache.commons.math3.fraction.Fraction(Integer.parseInt(amount.split("/")[0]), Integer.parseInt(amount.split("/")[1])).doubleValue();
						} catch (Exception fractionEx) {
							continue;
						}
					} else {
						continue;
					}
				}
				d_sum += d;
			}
			
			// Convert or copy sum to result
			Unit sourceUnit = DataStore.findUnitBySpelling(sourceUnitString);
			// An amount without a unit counts in the summary unit. One in an unknown spelling is
			// kept apart.
			if (sourceUnit!=null || sourceUnitString.length()==0) {
				// An empty unit string still passes through convertAmount; when the lookup gives
				// null, convertAmount returns the amount unchanged, so unitless amounts add to the
				// sum as they are.
				sum += convertAmount(sourceUnit, summaryUnit, d_sum);
			} else {
				// Totals in unknown spellings are written through appendAmount and formatFraction,
				// so 1.5 of an unknown "pinch" shows as "1 1/2 pinch"; zero totals are left out.
				nonconverted = appendAmount(d_sum, sourceUnitString, nonconverted);
			}
		}

		// Return summarized result. Format numbers with two decimals precision.
		DecimalFormat df = new DecimalFormat("#.00");
		// The summary unit's singular name is preferred over its plural and then its id, skipping
		// null and the text "null". Kept-apart groups follow directly after "+", e.g. "3.00 dl+1
		// 1/2 pinch".
		String result = df.format(sum);
		if (summaryUnit.getNameSingle()!=null && !summaryUnit.getNameSingle().equalsIgnoreCase("null")) {
			if (nonconverted.trim().length()>0)
				return result + " " + summaryUnit.getNameSingle() + "+" + nonconverted;
			else
				return result + " " + summaryUnit.getNameSingle();
		} else if (summaryUnit.getNamePlural()!=null && !summaryUnit.getNamePlural().equalsIgnoreCase("null")) {
			if (nonconverted.trim().length()>0)
				return result + " " + summaryUnit.getNamePlural() + "+" + nonconverted;
			else
				return result + " " + summaryUnit.getNamePlural();
		} else if (summaryUnit.getId()!=null) {
			if (nonconverted.trim().length()>0)
				return result + " " + summaryUnit.getId() + "+" + nonconverted;
			else
				return result + " " + summaryUnit.getId();
		} 
		return result;
	}

	/**
	 * Stores the context that serverUrl, formatDate, showTodoNotification, buildPlanSummaryHtml
	 * and addMealRows read when they are not given one.
	 */
	public static void setAppContext(Context context) {
		appContext = context;
	}

	public static double convertAmount(Unit sourceUnit, Unit targetUnit, double sum) {
		Log.e("DebugTrace", "Converting "+ sum + " from "+sourceUnit +" to "+targetUnit);
		// Amounts pass through unchanged for a null or count unit, a unit with no type name, a
		// zero source ratio, or a type other than volume or weight. That is how sumAmounts adds
		// unknown spellings as-is.
		if (sourceUnit!=null 
					&& sourceUnit.getTypeName()!=null 
						&& !sourceUnit.getTypeName().equalsIgnoreCase("count")
							&& sourceUnit.getRatio().doubleValue()!=0) {


			// The same unit id on both sides needs no conversion and also skips the rounding
			// below.
			if (sourceUnit.getId().equalsIgnoreCase(targetUnit.getId())) {
				return sum;
			}
			// Converted values are rounded up at the third decimal by formatting with "#.###"
			// under CEILING and parsing the text back, so 0.1234 becomes 0.124.
			DecimalFormat df = new DecimalFormat("#.###");
			df.setRoundingMode(RoundingMode.CEILING);

			if (sourceUnit.getType().equals(Unit.UnitType.VOLUME)) {
				// For volume, the source ratio converts the amount to litres, and dividing by the
				// target's ratio converts litres into the target unit. A target ratio of 1 or 0
				// leaves the litre value unrounded. E.g. 2 units at ratio 0.5 are 1.0 litre, which
				// becomes 4.0 at a target ratio of 0.25.
				double lambdaAmount = sum;
				// Get amount in litre.
				lambdaAmount = sum * sourceUnit.getRatio();

				Log.e("DebugTrace", "Amount in litre "+lambdaAmount + " from unit ratio " + sourceUnit.getRatio() +" to ratio " + targetUnit.getRatio());
				// Convert
				if (targetUnit.getRatio()==1 || targetUnit.getRatio()==0) {
					Log.e("DebugTrace", "Amount converted "+lambdaAmount);
				}
				else {
					lambdaAmount = (lambdaAmount / targetUnit.getRatio());
					Log.e("DebugTrace", "Amount "+lambdaAmount);
					lambdaAmount = Double.parseDouble(df.format(lambdaAmount));
					Log.e("DebugTrace", "Amount converted "+lambdaAmount);
					
				}

				return lambdaAmount;

			}else if (sourceUnit.getType().equals(Unit.UnitType.WEIGHT)) {
				// Weight follows the same steps with the weight ratio: the amount goes to the base
				// unit, then is divided by the target ratio and rounded up at three decimals,
				// unless that ratio is 1 or 0.
				sum = sum*sourceUnit.getRatio();
				if (targetUnit.getRatio()!=1 && targetUnit.getRatio()!=0) {
					sum = sum / targetUnit.getRatio().doubleValue();
					sum = Double.parseDouble(df.format(sum));
				}

				return sum;

			}

		}
		return sum;
	}
	
	/**
	 * Like summarizeIngredients, but returns the plain number. Zero amounts count as zero here,
	 * and groups in unknown spellings are added unconverted instead of being kept apart;
	 * unparseable amounts are skipped.
	 */
	public static double sumAmounts(ArrayList<String> amounts, Unit summaryUnit) {
		// Group the amounts by their unit string
		HashMap<String, ArrayList<String>> units = new HashMap<String, ArrayList<String>>();
		for(String entry : amounts) {
			String[] amountterms = entry.trim().split(" ",2);
			if (amountterms.length==1) amountterms = new String[] {entry,""};

			if (!units.containsKey(amountterms[1]))
				units.put(amountterms[1], new ArrayList<String>());
			units.get(amountterms[1]).add(amountterms[0]);
		}

		// Return sum of converted units
		double sum = 0;

		for(String sourceUnitString : units.keySet()) {
			// Get sum for each unit string
			double d_sum = 0;
			for(String amount : units.get(sourceUnitString)) {
				double d;
				try
				{
					d = Double.parseDouble(amount);
				} catch (NumberFormatException e) {
					if ( amount.contains("/") && amount.split("/").length==2) {
						try {
							d = new org.apache.commons.math3.fraction.Fraction(Integer.parseInt(amount.split("/")[0]), Integer.parseInt(amount.split("/")[1])).doubleValue();
						} catch (Exception fractionEx) {
							continue;
						}
					} else {
						continue;
					}
				}
				d_sum += d;
			}
			
			// Convert sum to the summary unit
			Unit sourceUnit = DataStore.findUnitBySpelling(sourceUnitString);
			if (sourceUnitString!=null) {
				sum += convertAmount(sourceUnit, summaryUnit, d_sum);
			}
		}

		return sum;
	}
	

	/**
	 * Zero amounts add nothing; others are written with formatFraction, e.g. 0.75 becomes "3/4".
	 */
	private static String appendAmount(double amount, String unit, String text) {
		if (amount==0) return text;
		return appendPart(formatFraction(amount), unit, text);
	}


	/**
	 * Joins parts with " + " and follows each part with its unit when one is given, e.g.
	 * appendPart("2", "dl", "1 l") gives "1 l + 2 dl". An empty part returns the text unchanged.
	 */
	private static String appendPart(String part, String unit, String text) {
		if (part.length()==0) return text;
		if (text.length()>0) 
			text = text+ " + ";
		text = text+part;
		if (unit.length()>0)
			text = text+" "+unit;
		return text;
	}

    /**
     * Any exception from building or showing the toast is ignored, so the caller never fails
     * because of it.
     */
    public static void showToast(Context context, String text, int duration) {
    	try {
    		Toast.makeText(context, text, duration).show();
    	} catch (Exception e) {
    	}
    }

    /**
     * Looks the text up by resource id and shows it like showToast, ignoring any exception,
     * including a missing resource.
     */
    public static void showToastResource(Context context, int resourceId, int duration) {
    	try {
    		Toast.makeText(context, context.getResources().getString(resourceId), duration).show();
    	} catch (Exception e) {
    	}
    }

	/**
	 * Creates the two app notification channels only when they do not exist yet, so repeated calls
	 * change nothing. One has default importance and one low importance; both are silent, blue-lit
	 * and private on the lock screen.
	 */
	public static void createNotificationChannels(Context context) {
		if (context==null) return;

		// Notification channels exist only on API 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager !=null) {

				if (notificationManager.getNotificationChannel("foodplanner.notify.primary.channel.updated")==null) {
					CharSequence name = "FoodPlanner Synchronization";
					int importance = NotificationManager.IMPORTANCE_DEFAULT;
					String channelId = "foodplanner.notify.primary.channel.updated";
					NotificationChannel channel = new NotificationChannel(channelId, name, importance);
					channel.setLightColor(Color.BLUE);
					channel.setSound(null, null);
					channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
					// Register the channel with the system; you can't change the importance
					// or other notification behaviors after this
					notificationManager.createNotificationChannel(channel);
				}
				if (notificationManager.getNotificationChannel("foodplanner.notify.secondary.channel.updated")==null) {
					CharSequence name = "FoodPlanner Message";
					int importance = NotificationManager.IMPORTANCE_LOW;
					String channelId = "foodplanner.notify.secondary.channel.updated";
					NotificationChannel channel = new NotificationChannel(channelId, name, importance);
					channel.setLightColor(Color.BLUE);
					channel.setSound(null, null);
					channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

					// Register the channel with the system; you can't change the importance
					// or other notification behaviors after this
					notificationManager.createNotificationChannel(channel);
				}
			}
		}
	}

	/**
	 * Tapping the notification opens activityClass with the "newdata" extra set to true; the app
	 * icon is used.
	 */
	public static void showNotificationForActivity(Context context, String title, String message, Class activityClass,
			int notificationType, HashMap<String, HashMap<Integer, PendingIntent>> actions, long[] pattern) {
		Intent i = new Intent(context, activityClass);
		i.putExtra("newdata", true);
		showNotification(context, title, message, i, notificationType, actions, pattern, R.drawable.icon);
	}

	public static void showNotification(Context context, String title, String message, Intent intent,
			int notificationType, HashMap<String, HashMap<Integer, PendingIntent>> actions, long[] pattern,int notificationIcon) {
		createNotificationChannels(context);
		long when = System.currentTimeMillis();
		if( message==null || message.trim().equalsIgnoreCase("") )
			return;
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0x10000000);


		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


		NotificationCompat.InboxStyle bigTextStyle = new NotificationCompat.InboxStyle();
		bigTextStyle.setBigContentTitle(context.getResources().getString(R.string.app_name));
		bigTextStyle.setSummaryText(title);
		// String.split drops trailing empty strings, and the equals check skips empty ones in the
		// middle, so a trailing separator adds no blank line.
		String[] rawmsgs = message.split(" :FPNEWMESSAGE: ");
		for(String rawmsg : rawmsgs) {
			if (!rawmsg.equals("")) bigTextStyle.addLine(rawmsg);
		}

		Notification n = null;
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,"foodplanner.notify.secondary.channel.updated");
		notificationBuilder.setContentTitle(context.getResources().getString(R.string.app_name));
		notificationBuilder.setContentText(title);
		notificationBuilder.setOngoing(false);
		notificationBuilder.setSmallIcon(notificationIcon);
		notificationBuilder.setContentIntent(contentIntent);
		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setVibrate(pattern);
		notificationBuilder.setStyle(bigTextStyle);
		notificationBuilder.setSound(alarmSound);
		notificationBuilder.setPriority(notificationType);

		if (actions!=null) {
			// Each action maps icon ids to intents, and the loop keeps the last pair it visits, so
			// a one-entry map gives that icon and intent. Actions whose intent ends up null are
			// left out.
			for(String actionName: actions.keySet()) {
				HashMap<Integer, PendingIntent> image = actions.get(actionName);
				PendingIntent action = null;
				int icon = 0;
				for(Integer icon1 : image.keySet()) {
					icon = icon1;
					action = image.get(icon1);
				}
				if (action!=null)
					notificationBuilder.addAction(icon, actionName, action);
			}
		}

		n = notificationBuilder.build();

		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(333, n);

		Log.e("FoodPlanner", "Notified "+message);
	}
	
	public static void showTodoNotification(Context context, boolean lowInventoryOnly){
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		Boolean notificationEnabled=	sharedPreferences.getBoolean("notify_todo_off",false);
		if( notificationEnabled )
			return;
		
		int icount = 0;
		StringBuilder message= new StringBuilder();

		// These intents are built on the static appContext, so setAppContext must already have
		// run; the context parameter is used for resources and for posting.
		Intent intent=new Intent(appContext, GroceriesActivity.class);
		Intent inventoryIntent = new Intent(appContext, NotificationsActivity.class);

		HashMap<String, Integer> groceriesToAdd = new HashMap<String, Integer>();
		for(Task todo: DataStore.getToDos() ) {
			if( todo.getDone() != 0 )
				continue;

			if (lowInventoryOnly) {
				if (todo.getName()!=null && todo.getName().startsWith("Alert - Low")) {
					String lowItemName ="";
					String[] items = todo.getName().split("\"");

					if (items.length > 1) {
						lowItemName = items[1];
					}
					if (!lowItemName.equals("")) {
						ShoppingListItem foundItem = null;
						ArrayList<ShoppingListItem> shoppingListItemArrayList = DataStore.getPantryItemsByName(lowItemName);
						if (shoppingListItemArrayList!=null) {
							// Only an item whose name equals the quoted name, ignoring case, is
							// taken; if several do, the last one wins.
							for(ShoppingListItem item : shoppingListItemArrayList) {
								if (item.getName().equalsIgnoreCase(lowItemName)) {
									foundItem = item;
								}
							}
						}
						if (foundItem !=null && foundItem.getMinQuantity() > 0) {
							groceriesToAdd.put(lowItemName, foundItem.getMinQuantity());
						} else groceriesToAdd.put(lowItemName, 1);
					}

					icount++;
					message.append(todo.getName());
					message.append(" :FPNEWMESSAGE: ");
				}

			} else {
				icount++;
				message.append(todo.getName());
				message.append(" :FPNEWMESSAGE: ");
			}			
		}
		intent.putExtra("groceriesToAdd", groceriesToAdd);
		inventoryIntent.putExtra("inventoryOnly", true);

		PendingIntent contentIntentGroceries = PendingIntent.getActivity(appContext, 0, intent, 0x10000000);
		PendingIntent contentIntentInventory = PendingIntent.getActivity(appContext, 1, inventoryIntent, 0x10000000);
		HashMap<String, HashMap<Integer,PendingIntent>> notificationActions = new HashMap<>();

		HashMap<Integer,PendingIntent> addToShoppingListAction = new HashMap<>();
		addToShoppingListAction.put(R.drawable.ic_action_add, contentIntentGroceries);

		HashMap<Integer,PendingIntent> viewInventoryAction = new HashMap<>();
		viewInventoryAction.put(R.drawable.ic_action_help, contentIntentInventory);

		notificationActions.put( context.getResources().getString(R.string.recipe_option_addtogroceries), addToShoppingListAction);
		notificationActions.put( context.getResources().getString(R.string.txt_view_items), viewInventoryAction);

		String title = context.getResources().getString(R.string.txt_todo_notify);
		if (lowInventoryOnly)
			title = context.getResources().getString(R.string.txt_todo_notify_lowinventory);
		// The vibration pattern alternates 500 ms pauses and 500 ms vibrations.
		long vibpattern[] = {500,500,500,500,500,500};

		if( !groceriesToAdd.isEmpty()) {
			showNotificationForActivity(context, (icount +" "+ title), message.toString(), NotificationsActivity.class, Notification.DEFAULT_VIBRATE, notificationActions, vibpattern);
		}
		else {
			showNotificationForActivity(context, (icount +" "+ title), message.toString(), NotificationsActivity.class, 0, null, vibpattern);
		}
	}
	
	
	/**
	 * Group pantry rows under their group header rows, ordering the groups and the items within each group.
	 */
	public static ArrayList<PantryListActivity.PantryRow> sortPantryItems(ArrayList<PantryListActivity.PantryRow> items, int mode) {
		ArrayList<PantryListActivity.PantryRow> result = new ArrayList<>();
		HashMap<PantryListActivity.PantryRow, List<PantryListActivity.PantryRow>> map = new HashMap<PantryListActivity.PantryRow, List<PantryListActivity.PantryRow>>();
		for(PantryListActivity.PantryRow item : items) {
			// Rows with a group are headers. Each header collects the item rows whose list id
			// equals its group id, plus rows with list id 0 when the header's group is named "All
			// Groups", ignoring case. Item rows that match no header do not appear in the result.
			if (item.group!=null) {
				List<PantryListActivity.PantryRow> list = map.get(item);
				if (list==null) {
					list = new ArrayList<PantryListActivity.PantryRow>();
				}
				for(PantryListActivity.PantryRow x : items) {
					if ( x.item != null && (x.item.getListId()==item.group.getId() || ( x.item.getListId()==0 && item.group.getName().equalsIgnoreCase("All Groups"))))
						list.add(x);
				}
				map.put(item, list);
			}
		}

		List<PantryListActivity.PantryRow> groups = new ArrayList<PantryListActivity.PantryRow>(map.keySet());
		// Headers go in ascending getSorting() order; Collections.sort is stable, so ties keep the
		// HashMap iteration order.
		Collections.sort(groups, new Comparator<PantryListActivity.PantryRow>() {
			@Override
			public int compare(PantryListActivity.PantryRow first, PantryListActivity.PantryRow second) {
				if (first.group.getSorting()==second.group.getSorting()) {
					return 0;
				}
				if (first.group.getSorting()<second.group.getSorting()) {
					return -1;
				}
				if (first.group.getSorting()>second.group.getSorting()) {
					return 1;
				}
				return 0;
			}
		});

		for(PantryListActivity.PantryRow item : groups) {
			result.add(item);

			List<PantryListActivity.PantryRow> sortedItems = map.get(item);

			// Sort alphabetically by item name
			if (mode==0) {
				Collections.sort(sortedItems, new Comparator<PantryListActivity.PantryRow>() {
					@Override
					public int compare(PantryListActivity.PantryRow first, PantryListActivity.PantryRow second) {
						Collator myCollator = Collator.getInstance();
						return myCollator.compare(first.item.getName(), second.item.getName());
					}
				});
			}

			// Sort in random order
			else if (mode==1) {
				Collections.shuffle(sortedItems);
			}

			result.addAll(sortedItems);
		}

		return result;
	}
	
	/**
	 * Recursively deletes every entry of the app's data directory, found as the parent of the
	 * cache directory, except "lib". An entry's deletion stops at its first failing file, and the
	 * next entry is still tried.
	 */
	public static void deleteAppData(Context context) {
		// Reset app data
		File cache = context.getCacheDir();
		File appDir = new File(cache.getParent());
		if (appDir.exists()) {
			String[] children = appDir.list();
			for (String s : children) {
				if (!s.equals("lib")) {
					deleteRecursive(new File(appDir, s));
				}
			}
		}
	}

	/**
	 * Opens a chooser for a support email whose subject is the app name plus
	 * "versionName/versionCode", with " Pro" added when isProUnlocked is true, or "Version
	 * unknown" when the package info cannot be read. A long toast then asks the user to write in
	 * English.
	 */
	public static void sendSupportEmail(Context context) {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {"support@mealsite.example"});
		
		String version;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName+"/"+context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode + (FoodPlannerUtils.isProUnlocked(context) ? " Pro" : "");
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			version = "Version unknown";
		}
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, context.getText(R.string.app_name) + " ("+version+")");
		context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.send_mail)));
		
		showToast(context, "To help us answer your questions,  please write in English.", Toast.LENGTH_LONG);
	}
	
	/**
	 * Turns an implicit service intent into an explicit copy only when exactly one service
	 * resolves it; zero or several matches give null, which the caller has to handle.
	 */
	public static Intent resolveExplicitIntent(Context context,Intent implicitIntent) {
		PackageManager pm = context.getPackageManager();
	    List<ResolveInfo> resolveInfo = pm.queryIntentServices(implicitIntent, 0);
	    if (resolveInfo == null || resolveInfo.size() != 1) {
	        return null;
	    }
	    ResolveInfo serviceInfo = resolveInfo.get(0);
	    String packageName = serviceInfo.serviceInfo.packageName;
	    String className = serviceInfo.serviceInfo.name;
	    ComponentName component = new ComponentName(packageName, className);

	    Intent explicitIntent = new Intent(implicitIntent);
	    explicitIntent.setComponent(component);

	    return explicitIntent;
	}
	
	/**
	 * Like dateFromDateKey, but the year is also taken modulo 10000, so only the last eight digits
	 * of a longer key count.
	 */
	public static Date dateFromIntKey(int k) {
		int year = (k / 10000) % 10000;
		int month = (k / 100) % 100;
		int day = (k / 1) % 100;
		return new Date(year - 1900, month-1, day);
	}

	/**
	 * Formats in the default time zone and parses the text back as an int, giving the eight-digit
	 * key that dateFromDateKey reads.
	 */
	public static int toDateKey(Date date) {
		return Integer.parseInt(dateKeyFormatter.format(date));
	}
	
	/**
	 * Deletes the cache directory together with its contents, including the directory itself; any
	 * exception is ignored.
	 */
	public static void clearCache(Context context) {
		try {
			File dir = context.getCacheDir();
	        if (dir!= null && dir.isDirectory())
	        {
	            deleteRecursive(dir);
	        }
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Decodes percent escapes as UTF-8 and turns '+' into a space. Null passes through, and on a
	 * decoding error the input is returned as it was.
	 */
	public static String urlDecode(String s) {
		if (s==null) return s;
		try {
			s = URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return s;
	}

	/**
	 * Returns the text between "://" and the next "/", so a port stays attached as host:port.
	 * Without "://", indexOf gives -1, and the text from index 2 on is used.
	 */
	public static String extractHost(String url) {
		String hostAndPath = url.substring(url.indexOf("://")+3);
		return hostAndPath.indexOf("/")>-1 ?
				hostAndPath.substring(0, hostAndPath.indexOf("/")) :
				hostAndPath;
	}
	
	/**
	 * Deletes the children depth-first before the directory itself and stops at the first child
	 * that fails, returning false without trying the rest. A plain file is simply deleted.
	 */
	private static boolean deleteRecursive(File dir)
	{
		if (dir != null && dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				boolean success = deleteRecursive(new File(dir, children[i]));
				if (!success) {
					return false;
				}
			}
		}
		return dir.delete();
	}

	/**
	 * Writes a value as a whole part plus a half, quarter, eighth or third when its thousandths
	 * fit one: 1.5 gives "1 1/2", 0.75 gives "3/4" and 0.667 gives "2/3". Otherwise it uses three
	 * decimals, e.g. 0.1 gives "0.100". A fraction that rounds to 5 thousandths or fewer is
	 * dropped, leaving only the whole number.
	 */
	public static String formatFraction(double f) {
		int i = (int)f;
		int r = (int) (Math.round((f-i)*1000));

		// If the number less than 0.005 it is assumed that the number is not a fraction
		if (r <=5) return ""+i;

		String result="";
		if (i>0) result=i+" ";

		// See if number is a 1/2
		if (Math.abs((double)r/500 - Math.round((double)r/500))<0.005) {
			return result + Math.round((double)r/500)+"/2";        	
		}

		// See if number is a 1/4
		if (Math.abs((double)r/250 - Math.round((double)r/250))<0.005) {
			return result + Math.round((double)r/250)+"/4";        	
		}

		// See if number is 1/8
		if (Math.abs((double)r/125 - Math.round((double)r/125))<0.005) {
			return result + Math.round((double)r/125)+"/8";        	
		}

		// See if number is a 1/3
		if (Math.abs((double)r/333 - Math.round((double)r/333))<0.005) {
			return result + Math.round((double)r/333)+"/3";        	
		}



		// The whole part is printed even when it is 0, and r is zero-padded to three digits, so
		// 2.05 gives "2.050".
		return i+"."+(r<10 ? "00" : r<100 ? "0" : "")+r;
	}

    /**
     * Uses the system display density and truncates, so 24 dp gives 48 px at density 2.0 and 36 px
     * at 1.5.
     */
    public static int dpToPx(int dp)
    {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int px = (int) (dp * displayMetrics.density);
        return px;
    }
    
    /**
     * Return an html string describing recipes planned for a day plan
     */
    public static String buildPlanSummaryHtml(DayPlan dp, View view, int index) {
		// load() fills the plan before its recipes are read. Each meal type heading is uppercased,
		// the first recipe is shown big on the next line, and any others follow on one
		// comma-separated "+ " line, with runs of &nbsp; indenting the levels. An empty plan shows
		// the tap-to-plan text from the static appContext.
		dp.load();
		
		StringBuilder html = new StringBuilder();
		if (dp.getPlannedRecipes().length==0) {
			html.append("<br/>&nbsp;&nbsp;&nbsp;&nbsp;"+appContext.getResources().getString(R.string.list_taptoplan));
		} else {
			
			Set<String> mealTypes = dp.getRecipesByCategory().keySet();
			List<String> mealTypeNames = DataStore.getMealTypeNames();
			for (String s : mealTypes) {
				if (!mealTypeNames.contains(s))
					mealTypeNames.add(s);
			}
					
			for (String mealType : dp.getRecipesByCategory().keySet()) {
				List<PlannedRecipe> meals = dp.getRecipesByCategory().get(mealType);
				if (meals.size()==0)
					continue;
				
				html.append("<br/>&nbsp;&nbsp;&nbsp;&nbsp;" + mealType.toUpperCase());
				html.append("<br/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<big>" + meals.get(0).toDisplayString() + "</big>");
				if (meals.size()>1) {
					StringBuilder moremeals = new StringBuilder();
					for(int i=1;i<meals.size();i++) {
						if (i>1)
							moremeals.append(", ");
						moremeals.append(meals.get(i).toDisplayString());
					}
					html.append("<br/>&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;+ " + moremeals);
				}
			}
		}

		// Add optional comment
		if (dp.getComment()!=null && dp.getComment().length()>0 && !dp.getComment().equals("null")) {
			// A comment that is empty or the text "null" is left out; otherwise it is appended in
			// italics after a dash.
			html.append("<br/>&nbsp;&nbsp;&nbsp;&nbsp;- <i>" + dp.getComment() + "</i>");

		}
		
		return html.toString();
    }
    
    
    /**
     * Fills a recipe list row using this context parameter, not the static field: the title, a
     * stat line of book title and last-used days, the image and the rating. The stat line stays
     * hidden unless some metadata was found.
     */
    public static void bindRecipeView(Context appContext, Recipe recipe, View view) {
		TextView tv = (TextView)view.findViewById(R.id.title);
		tv.setText(recipe.getDisplayName());
		
        DateFormat.getDateFormat(appContext);
        
        TextView recipeStats = (TextView)view.findViewById(R.id.stat);
        recipeStats.setVisibility(View.GONE);
        String metadata = "";
        
        // get recipe book
        if( recipe.getBookId()!=0 ) {
    		Book book = DataStore.getRecipeBookById(recipe.getBookId());
    		if(book!=null) {
        		metadata += book.getTitle();
    		}
        }

        if( recipe.getLastUsed()>0 )
        {
            java.util.Date last_used = FoodPlannerUtils.dateFromDateKey(recipe.getLastUsed());
            java.util.Date curr_date = new java.util.Date();

            // Days since last use are the milliseconds between now and midnight of the last-used
            // key, divided by a day and truncated toward zero. Positive values read as days ago,
            // with the usage frequency added when it is above 0; negative values read as days
            // ahead, and 0 adds nothing.
            int diffDays = (int) Math.floor((curr_date.getTime() - last_used.getTime()) / (1000L * 60 * 60 * 24));
            if( diffDays>0 )
            {
            	String lastUsed = appContext.getResources().getString(R.string.recipelist_stat_lastused_past, diffDays+"");
            	if( recipe.getFreqUsed()>0) lastUsed += ", "+appContext.getResources().getString(R.string.recipelist_stat_freq, Math.round(recipe.getFreqUsed())+"");
            	if (metadata.length()>0)
            		metadata +=" - ";
                metadata += lastUsed;
            }
            else if (diffDays<0) {
            	String lastUsed = appContext.getResources().getString(R.string.recipelist_stat_lastused_future, -diffDays+"");
            	if (metadata.length()>0)
            		metadata +=" - ";
            	metadata += lastUsed;
            }
        }
        if (metadata.length()>0) {
        	recipeStats.setText(metadata);
        	recipeStats.setVisibility(View.VISIBLE);
        }

        final ImageView iv = (ImageView)view.findViewById(R.id.img);
		if( iv!=null )
		{
			// With "recipe_show_images" on, which is the default, the placeholder is shown first
			// and ImageLoader loads the recipe image into the view at size 48; with it off, the
			// image view is hidden.
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
			Boolean showRecipeImages = sharedPreferences.getBoolean("recipe_show_images", true);

			if(showRecipeImages){
				iv.setImageResource(R.drawable.recipeplaceholder);

				ImageLoader.loadImage(
						iv,
						"recipe",
						recipe.getId(),
						recipe.getImageUrl(),
						48);

			}
			else
				iv.setVisibility(View.GONE);
		}
		
		// The rating is truncated to an int, and the number and star icon are only set when it is
		// above 0.
		int rating = (int) recipe.getRating();
		TextView tv_rating = (TextView) view.findViewById(R.id.tv_rating);
		if (tv_rating!=null&&rating>0)
			tv_rating.setText(String.valueOf(rating));
		ImageView iv_rating = (ImageView)view.findViewById(R.id.iv_rating);
		if (iv_rating!=null&&rating>0)
			iv_rating.setImageDrawable(appContext.getResources().getDrawable(R.drawable.ic_red_start));
	}
	
	/**
	 * Adds one row per meal type of the plan to lt_recipes, or a single tap-to-plan row when the
	 * plan is empty. Here appContext is the parameter, and it must be an AppCompatActivity if an
	 * image can be tapped, because the click handler casts it to start the recipe screen for a
	 * result.
	 */
	public static void addMealRows(DayPlan dp, LinearLayout lt_recipes, final Context appContext)
	{
		TextView tv_recipeName;
		TextView tv_mealType;
		ImageView img;
        StringBuilder recipes;


		dp.load();

		if (dp.getPlannedRecipes().length==0) {
			// With attachToRoot true, inflate adds the row to lt_recipes and returns lt_recipes
			// itself, so the lookups below search the whole container.
			View mealAddRow = ((LayoutInflater) appContext.getSystemService(
			        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.plan_recipe_single, lt_recipes, true);
			tv_recipeName = (TextView) mealAddRow.findViewById(R.id.tv_recipeName);
			tv_mealType = (TextView) mealAddRow.findViewById(R.id.tv_mealType);
			tv_mealType.setVisibility(View.GONE);


			tv_recipeName.setText(FoodPlannerUtils.appContext.getResources().getString(R.string.list_taptoplan));
			tv_recipeName.setTextColor(appContext.getResources().getColor(R.color.light_green));
			img = (ImageView) mealAddRow.findViewById(R.id.img1);
			img.setVisibility(View.GONE);
		} else {

			Set<String> mealTypes = dp.getRecipesByCategory().keySet();
			List<String> mealTypeNames = DataStore.getMealTypeNames();
			for (String s : mealTypes) {
				if (!mealTypeNames.contains(s))
					mealTypeNames.add(s);
			}

			for (String mealType : dp.getRecipesByCategory().keySet()) {

				recipes = new StringBuilder();
				List<PlannedRecipe> recipe = dp.getRecipesByCategory().get(mealType);
				Log.e("PlanTrace", "Meal Type " + mealType + " Recipes " + recipe.size() + " Date " + dp.getDateLabel(appContext));
				if (recipe.size() == 0)
					continue;
				// Meal-type rows are inflated without a parent and added only after their text is
				// set; meal types with no recipes get no row.
				View mealAddRow = ((LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.plan_recipe_single, null);

				tv_mealType = (TextView) mealAddRow.findViewById(R.id.tv_mealType);
				tv_recipeName = (TextView) mealAddRow.findViewById(R.id.tv_recipeName);
				img = (ImageView)mealAddRow.findViewById(R.id.img1);

				tv_mealType.setText(mealType.toUpperCase());

				// Recipe names are joined with <br/> and rendered through Html.fromHtml, so each
				// planned recipe shows on its own line.
				recipes.append(recipe.get(0).toDisplayString());
				if (recipe.size() > 1) {
					for (int j = 1; j < recipe.size(); j++) {
						final PlannedRecipe planRecipe =  recipe.get(j);
						recipes.append( "<br/>" + planRecipe.toDisplayString());
						// The image view is only set from recipes after the first. Each one with
						// an image URL reloads the image and replaces the click listener, so the
						// last such recipe wins, and one without a URL hides the view.
						if(planRecipe.getRecipe().getImageUrl()!= null && !planRecipe.getRecipe().getImageUrl().equals("")) {
							img.setScaleType(ImageView.ScaleType.FIT_XY);
							img.setBackgroundDrawable(appContext.getResources().getDrawable(R.drawable.bg_rounded_white));
							ImageLoader.loadImage(img, "recipe", planRecipe.getRecipeId(), planRecipe.getRecipe().getImageUrl(), 48);
							// Open the recipe when the image is clicked
							img.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									Intent intent = new Intent(appContext, RecipeActivity2.class);
									intent.putExtra("recipeid", planRecipe.getRecipe().getId());
									// The "scaleto" extra carries the recipe's amount, and request
									// code 104 comes back to the hosting activity's
									// onActivityResult.
									intent.putExtra("scaleto", planRecipe.getRecipe().getAmount());
									((AppCompatActivity) appContext).startActivityForResult(intent, 104);
								}
							});

						} else
							img.setVisibility(View.GONE);
					}

				}
				Log.e("DebugTrace", recipes.toString());
				if (recipe.size() > 0) {
					tv_recipeName.setText(Html.fromHtml(recipes.toString()));
					lt_recipes.addView(mealAddRow);
				}


			}

		}
		return;
	}

	/**
	 * Formats a yyyyMMdd key with formatDate's locale-ordered day/month and weekday pattern.
	 */
	public static CharSequence formatDateKey(int dk) {
		return formatDate(FoodPlannerUtils.dateFromDateKey(dk));
	}

	/** The full weekday name of a yyyyMMdd date key, e.g. "Monday". */
	public static String formatWeekdayLong(int dk) {
		return android.text.format.DateFormat.format("EEEE", dateFromDateKey(dk)).toString();
	}

	/** Large and extra-large screens count as tablets. */
	public static boolean isTablet(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE;
	}


	/**
	 * Builds the pattern on first use, which needs appContext set, and formats through Android's
	 * DateFormat, so "EEEE" gives the weekday name in the current locale.
	 */
	public static CharSequence formatDate(java.util.Date date) {
        if (dateTitlePattern==null)
        	updateDateTitlePattern();

        return android.text.format.DateFormat.format(dateTitlePattern, date);    
	}
}

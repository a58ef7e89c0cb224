/*
 * Holds shared static values: a recipe fragment tag and the storage permission array.
 */
package dk.gartania.madplan.android;

import android.Manifest;

public class AppConstants {
	public static String recipeFragmentTag="recipe_fragment";
    public static String[] storagePermissions=new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
}

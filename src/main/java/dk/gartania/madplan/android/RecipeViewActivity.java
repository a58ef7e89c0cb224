/*
 * Shows one stored recipe in a three-tab pager (ingredients, preparation, nutrition) under a
 * collapsing toolbar, and hosts the dialogs that edit, copy, delete, plan, publish, file into a
 * book or time it. onCreate reads the recipe id and an optional scale target from the launching
 * intent, loads the Recipe through DataStore and splits its ingredient, instruction and tag text
 * into the working lists ingredients, instructions and tags. Edit dialogs change the Recipe or
 * those lists and then call saveRecipe, which joins the lists back into the recipe's text fields,
 * writes the recipe through DataStore and refreshes the header and the visible tab. Because the
 * tab fragments save their own edits, showEditMenu and sendToGroceries reload the recipe first so
 * the working lists are current before anything is written back. The scale target is shared with
 * the tab fragments through setScaleFactor and is handed to every tab page when the pager builds
 * it.
 */
package dk.gartania.madplan.android;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;

import dk.gartania.madplan.android.GroceriesBatchAddActivity.GroceryLine;
import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.Book;
import dk.gartania.madplan.android.model.DayPlan;
import dk.gartania.madplan.android.model.Quantity;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.android.model.Record;
import dk.gartania.madplan.android.model.Store;
import dk.gartania.madplan.android.util.FoodPlannerUtils;
import dk.gartania.madplan.android.util.ImageLoader;
import dk.gartania.madplan.ui.MovableFloatingActionButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls inherited helpers such as initToolbar, showMessage, showSimpleDialog, setToolbarSubtitle,
 * trackContextClick and showPermissionDialog; every field below describes the single recipe on
 * screen, and the dialogs mutate these fields directly on the UI thread.
 */
public class RecipeViewActivity extends MyActivity {

    /**
     * Floating add button; onCreate hides it on the nutrition page and routes its clicks to the
     * add dialog of the ingredient or preparation fragment, whichever tab is visible.
     */
    private MovableFloatingActionButton fab;
    /**
     * Rebuilt from the recipe's comma-separated tag text by loadRecipe, with empty entries
     * removed, and joined back with commas by saveRecipe, so this list and not the recipe's tag
     * text is what a save writes.
     */
    private ArrayList<String> tags; // Used for editing, taken from the recipe
    /**
     * Filled by collectTags right before addTag builds its spinner; it comes from Arrays.asList
     * and is fixed in size, so it is only ever read, never added to.
     */
    private List<String> allTags; // Used for adding tags
    private Recipe recipe;
    /**
     * Working copy of the ingredient lines, taken from recipe.getIngredientList on load;
     * addIngredient and editAllIngredients change it in place and saveRecipe serializes it back,
     * one line per Quantity.
     */
    private ArrayList<Quantity> ingredients;
    /**
     * One entry per non-empty line of the recipe's instruction text after loadRecipe; saveRecipe
     * joins the entries with newlines and overwrites the recipe's instruction text with the
     * result.
     */
    private ArrayList<String> instructions;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private RecipePagerAdapter pagerAdapter;
    /**
     * Set by pickPlanDate to the chosen day's plan, existing or newly created, right before
     * addToMealPlan appends this recipe to it; it is null until a date has been picked.
     */
    private DayPlan planDay;
    /**
     * Read from the sync_user preference in onCreate and sent with the publish request; it is null
     * when that preference has never been set.
     */
    private String username;
    /**
     * Created and shown in PublishRecipeTask.onPreExecute and dismissed at the start of
     * onPostExecute, so it covers exactly one publish request.
     */
    private ProgressDialog progressDialog;
    private SharedPreferences prefs;
    /**
     * Id taken from the launching intent's recipeid extra, 0 when absent; the pager passes it to
     * every tab fragment, which load the recipe on their own.
     */
    private long recipeId = 0L;

    /**
     * Target yield the quantities are scaled to, where 0 means no scaling. It starts from the
     * scaleto intent extra, changes through setScaleFactor, and is read by buildYieldText,
     * sendToGroceries and each newly built tab page.
     */
    private double scaleTo = 0;

    /**
     * Builds the three tab fragments. Since it extends FragmentStatePagerAdapter and
     * getItemPosition reports every page as gone, notifyDataSetChanged drops all live pages and
     * getItem builds them again with the current recipeId and scaleTo.
     */
    private class RecipePagerAdapter extends FragmentStatePagerAdapter {
        public RecipePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            // Index 0 is the ingredient fragment and index 1 the preparation fragment, which
            // refreshViews and the add button cast to; any other index yields the nutrition
            // fragment. Each gets 0 as its first argument, the shown recipe id and the current
            // scale target.
            switch (i) {
                case 0:
                    return RecipeDetailFragment2.newInstance(0, RecipeViewActivity.this.recipeId, RecipeViewActivity.this.scaleTo);
                case 1:
                    return RecipeDetailFragment3.newInstance(0, RecipeViewActivity.this.recipeId, RecipeViewActivity.this.scaleTo);
                case 2:
                    return RecipeNutritionFragment.newInstance(0, RecipeViewActivity.this.recipeId, RecipeViewActivity.this.scaleTo);
            }
            // Only reached for an index outside 0 to 2; with getCount at 3 the pager asks for
            // indexes 0, 1 and 2 only, so this falls back to the nutrition page.
            return RecipeNutritionFragment.newInstance(0, RecipeViewActivity.this.recipeId, RecipeViewActivity.this.scaleTo);
        }

        /**
         * Titles follow the same index order as getItem, so tab labels and fragment order must be
         * changed together or the labels end up on the wrong pages.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            // Generate title based on item position
            if (position == 0) {
                return "INGREDIENTS";
            } else if (position == 1) {
                return "PREPARATION";
            } else {
                return "NUTRITION";
            }
        }

        @Override
        public int getCount() {
            // Must match the cases in getItem; refreshViews, the add button and onPageSelected all
            // assume that index 2 is the nutrition page and the last one.
            return 3;
        }

        /**
         * Reporting every page object as gone is what lets setScaleFactor's notifyDataSetChanged
         * rebuild all tabs with the new scale target instead of keeping fragments built with the
         * old one.
         */
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE: pages are always recreated
            return -2;
        }
    }

    /**
     * Shows a dialog with notes on this recipe. An OK button stores the notes in the recipe.
     *
     * @see Recipe
     */
    private void editNotes() {
        // The text reaches the recipe only on OK; saveRecipe then also rejoins the working lists,
        // so the notes are stored together with the current ingredients, instructions and tags in
        // one write.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);
        // Sizes the field to the window's measured width so the single EditText spans the dialog;
        // the other one-field edit dialogs here size their field the same way.
        input.setWidth(getWindow().getDecorView().getMeasuredWidth());

        // Without notes the field stays empty, so OK with nothing typed stores an empty string as
        // the notes.
        if (this.recipe.hasNotes()) {
            input.setText(this.recipe.getNotes());
        }

        builder.setTitle(R.string.recipe_edit_notes);
        builder.setView(input);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = input.getText().toString();
                RecipeViewActivity.this.recipe.setNotes(value);
                RecipeViewActivity.this.saveRecipe();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);

        builder.create().show();
    }

    /**
     * Shows a dialog to change this recipe's rating.
     */
    private void editRating() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.recipe_edit_rating);
        // The tapped item index is stored as the rating itself: Clear rating is index 0 and sets
        // 0, 3 - Good is index 3 and sets 3, so the list order must stay aligned with the rating
        // scale.
        builder.setItems(new String[]{"Clear rating",
                "1 - Not good",
                "2 - Neutral",
                "3 - Good",
                "4 - Very good",
                "5 - Perfect"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Saves through DataStore directly rather than saveRecipe, so the working lists
                // are not rejoined and the tab is not refreshed; only the subtitle and the star
                // row are redrawn.
                RecipeViewActivity.this.recipe.setRating(which);
                DataStore.saveRecipe(RecipeViewActivity.this.recipe);
                RecipeViewActivity.this.updateSubtitle();
                RecipeViewActivity.this.updateRatings();
            }
        });

        builder.show();
    }

    /**
     * Edits the recipe's source text in a one-field dialog and stores it with saveRecipe on OK. A
     * stored value that is null or the literal text null leaves the field empty. The source also
     * decides the lock icon in updateButtons and whether shareRecipe publishes.
     */
    private void editSource() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);
        input.setWidth(getWindow().getDecorView().getMeasuredWidth());

        if (this.recipe.getSource() != null && !this.recipe.getSource().equals("null")) {
            input.setText(this.recipe.getSource());
        }

        builder.setTitle(R.string.recipe_edit_source);
        builder.setView(input);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = input.getText().toString();
                RecipeViewActivity.this.recipe.setSource(value);
                RecipeViewActivity.this.saveRecipe();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);

        builder.create().show();
    }

    /**
     * Shows a dialog for editing times and temperatures associated with this recipe.
     */
    private void editTimesAndTemps() {
        // Builds a scrolling form with two tappable time fields and a numeric oven temperature
        // field. Times are stored on the recipe in whole minutes and shown as hours:minutes, and
        // nothing is stored until OK is pressed.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.recipe_edit_timesandtemps);
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView cookingView = new TextView(this);
        final EditText tempView = new EditText(this);
        final TextView prepView = new TextView(this);

        cookingView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at the stored cooking time split into hours and minutes: 95
                // stored minutes opens it at hour 1, minute 35. With no stored time it opens at
                // 0:00.
                int hour = 0;
                int minute = 0;
                if (RecipeViewActivity.this.recipe.getTimeCooking() != 0) {
                    hour = RecipeViewActivity.this.recipe.getTimeCooking() / 60;
                    minute = RecipeViewActivity.this.recipe.getTimeCooking() % 60;
                }

                TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(android.widget.TimePicker timePicker, int i, int i2) {
                        // Writes the picked time as hour:minute without zero padding, so 1 hour 5
                        // minutes shows as 1:5; the OK handler splits on the colon, so this text
                        // must keep exactly one colon.
                        cookingView.setText(i + ":" + i2);
                    }
                };

                // The last argument selects 24-hour mode, so hours range from 0 to 23 and the
                // largest time this picker can enter is 23:59, which is 1439 minutes.
                TimePickerDialog timePickerDialog = new TimePickerDialog(RecipeViewActivity.this, timeSetListener, hour, minute, true);
                timePickerDialog.show();
            }
        });
        cookingView.setPadding(4, 20, 4, 20);

        prepView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int hour = 0;
                int minute = 0;
                // Same conversion for the preparation time, read from its own stored value; the
                // two pickers never share state.
                if (RecipeViewActivity.this.recipe.getTimePrepare() != 0) {
                    hour = RecipeViewActivity.this.recipe.getTimePrepare() / 60;
                    minute = RecipeViewActivity.this.recipe.getTimePrepare() % 60;
                }

                TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(android.widget.TimePicker timePicker, int i, int i2) {
                        prepView.setText(i + ":" + i2);
                    }
                };

                TimePickerDialog timePickerDialog = new TimePickerDialog(RecipeViewActivity.this, timeSetListener, hour, minute, true);
                timePickerDialog.show();
            }
        });
        prepView.setPadding(4, 20, 4, 20);

        cookingView.setHint(R.string.recipe_cookingtime);
        if (this.recipe.getTimeCooking() != 0) {
            // Shows an existing cooking time as hours:minutes, so 150 minutes becomes 2:30; with a
            // time of 0 the hint shows instead, and that empty text later parses as 0.
            cookingView.setText(this.recipe.getTimeCooking() / 60 + ":" + this.recipe.getTimeCooking() % 60);
        }

        prepView.setHint(R.string.recipe_preparetime);
        if (this.recipe.getTimePrepare() != 0) {
            prepView.setText(this.recipe.getTimePrepare() / 60 + ":" + this.recipe.getTimePrepare() % 60);
        }

        // Labels and fields are added in pairs in a fixed order: preparation time, cooking time,
        // then oven temperature.
        TextView preparation = new TextView(this);
        preparation.setText(R.string.recipe_preparetime);
        layout.addView(preparation);
        layout.addView(prepView);

        TextView cooking = new TextView(this);
        cooking.setText(R.string.recipe_cookingtime);
        layout.addView(cooking);
        layout.addView(cookingView);

        TextView oven = new TextView(this);
        oven.setText(R.string.recipe_oventemp);
        layout.addView(oven);
        // A number keyboard keeps the temperature to digits; an empty field fails to parse on OK
        // and stores 0.
        tempView.setInputType(InputType.TYPE_CLASS_NUMBER);
        if (this.recipe.getTempOven() != 0) {
            tempView.setText(String.valueOf(this.recipe.getTempOven()));
        }
        layout.addView(tempView);

        // Wrapped in a ScrollView so every field stays reachable on a short screen or while the
        // keyboard is open.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        builder.setView(scrollView);

        builder.setPositiveButton(R.string.dialog_ok, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(android.content.DialogInterface dialog, int which) {
                // Each of the three values is parsed in its own try block, so one unreadable field
                // resets only that value to 0 and the other two are still applied.
                try {
                    // Splits 1:35 into 1 and 35 and stores 95 minutes; empty text gives one empty
                    // token whose parse throws, which stores 0.
                    String[] tempStrings = prepView.getText().toString().split(":");
                    int hours = Integer.parseInt(tempStrings[0]);
                    int minutes = Integer.parseInt(tempStrings[1]);

                    RecipeViewActivity.this.recipe.setTimePrepare(hours * 60 + minutes);
                } catch (NumberFormatException e) {
                    RecipeViewActivity.this.recipe.setTimePrepare(0);
                }
                try {
                    int value = Integer.parseInt(tempView.getText().toString());
                    RecipeViewActivity.this.recipe.setTempOven(value);
                } catch (NumberFormatException e) {
                    RecipeViewActivity.this.recipe.setTempOven(0);
                }
                try {
                    String[] tempStrings = cookingView.getText().toString().split(":");
                    int hours = Integer.parseInt(tempStrings[0]);
                    int minutes = Integer.parseInt(tempStrings[1]);

                    RecipeViewActivity.this.recipe.setTimeCooking(hours * 60 + minutes);
                    // A new cooking time also becomes the recipe's cooking timer value in minutes;
                    // a failed parse clears the cooking time but leaves that timer value as it
                    // was.
                    RecipeViewActivity.this.recipe.setCookingTimer(RecipeViewActivity.this.recipe.getTimeCooking());
                } catch (NumberFormatException e) {
                    RecipeViewActivity.this.recipe.setTimeCooking(0);
                }
                // Saved once after all three fields are applied, so a single write covers the
                // whole form.
                RecipeViewActivity.this.saveRecipe();
            }
        });

        builder.show();
    }

    /**
     * Same pattern as editSource, for the video URL: a null or literal null value leaves the field
     * empty, and OK stores whatever text was entered, including an empty string.
     */
    private void editVideoUrl() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final EditText input = new EditText(this);
        input.setWidth(getWindow().getDecorView().getMeasuredWidth());

        if (this.recipe.getVideoUrl() != null && !this.recipe.getVideoUrl().equals("null")) {
            input.setText(this.recipe.getVideoUrl());
        }

        builder.setTitle(R.string.recipe_edit_videourl);
        builder.setView(input);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = input.getText().toString();
                RecipeViewActivity.this.recipe.setVideoUrl(value);
                RecipeViewActivity.this.saveRecipe();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);

        builder.create().show();
    }

    /**
     * Appends this recipe to planDay's recipe-id list as an entry mealType:recipeId, with commas
     * between entries. planDay must already be set; pickPlanDate assigns it right before calling
     * this.
     */
    private void addToMealPlan() {
        final ArrayList<Store> mealTypes = DataStore.getMealTypes();
        final String mealTypeStrings[] = new String[mealTypes.size()];
        for (int i = 0; i != mealTypes.size(); i++) {
            mealTypeStrings[i] = mealTypes.get(i).getName();
        }

        // With exactly one meal type the entry is added without asking; with none or with several,
        // a chooser listing the meal-type names is shown instead.
        if (mealTypes.size() == 1) {
            // exactly one mealType, just add it
            if (this.planDay.getRecipeIds() != null && this.planDay.getRecipeIds().length() > 0) {
                // The null-or-empty check keeps a leading comma out: an existing list Dinner:12
                // plus recipe 40 under meal type Lunch gives Dinner:12,Lunch:40, and an empty list
                // gives just Lunch:40.
                this.planDay.setRecipeIds(this.planDay.getRecipeIds() + "," + mealTypes.get(0).getName() + ":" + this.recipe.getId());
            } else {
                this.planDay.setRecipeIds(mealTypes.get(0).getName() + ":" + this.recipe.getId());
            }
            // Marks the plan as changed before saving it; pickPlanDate sets the same flag, so a
            // plan saved through either branch is stored as dirty.
            this.planDay.setDirty(1);
            DataStore.savePlan(this.planDay);
        } else {
            // More than one mealType: Choose
            final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

            builder.setTitle(R.string.main_mealtype);
            builder.setItems(mealTypeStrings, new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface dialog, int item) {
                    // Closes the chooser before changing the plan; the tapped index maps straight
                    // into mealTypes because mealTypeStrings was filled from it in the same order.
                    if (dialog != null) {
                        dialog.dismiss();
                    }

                    if (RecipeViewActivity.this.planDay.getRecipeIds() != null && RecipeViewActivity.this.planDay.getRecipeIds().length() > 0) {
                        RecipeViewActivity.this.planDay.setRecipeIds(RecipeViewActivity.this.planDay.getRecipeIds() + "," + mealTypes.get(item).getName() + ":" + RecipeViewActivity.this.recipe.getId());
                    } else {
                        RecipeViewActivity.this.planDay.setRecipeIds(mealTypes.get(item).getName() + ":" + RecipeViewActivity.this.recipe.getId());
                    }
                    RecipeViewActivity.this.planDay.setDirty(1);
                    DataStore.savePlan(RecipeViewActivity.this.planDay);
                }
            });
            builder.show();
        }
    }

    /**
     * Allows editing a recipe's yield information.
     * <p>
     * User must enter either a number of servings or a yield amount and unit.
     * </p>
     */
    private void editYield() {
        // Reads one line of text: a bare number sets servings with an empty unit, while a number
        // followed by a space and more text sets yield amount and unit.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.recipe_setyield);
        builder.setMessage("For servings, just enter a number (4), for yield, enter amount and unit (2.5 pounds)");
        final EditText input = new EditText(this);
        builder.setView(input);

        builder.setPositiveButton(R.string.dialog_ok, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                String text = input.getText().toString().trim();

                String quantityString = text;
                String unitString = "";
                // Splits at the first space only, so 2.5 pounds gives amount 2.5 and unit pounds,
                // and 1 kg flour gives amount 1 and unit kg flour.
                if (text.indexOf(" ") > -1) {
                    quantityString = text.substring(0, text.indexOf(" "));
                    unitString = text.substring(text.indexOf(" ") + 1);
                }
                try {
                    // Commas become points so 2,5 parses as 2.5; a parse failure leaves the recipe
                    // unchanged and shows the rejected text in a long toast.
                    double yield = Double.parseDouble(quantityString.replace(",", "."));
                    RecipeViewActivity.this.recipe.setYield(yield);
                    RecipeViewActivity.this.recipe.setYieldUnit(unitString);
                    RecipeViewActivity.this.saveRecipe();
                    // saveRecipe redraws title, stars and tabs but not the subtitle, so the
                    // subtitle is updated here to show the new yield.
                    RecipeViewActivity.this.updateSubtitle();
                } catch (NumberFormatException e) {
                    RecipeViewActivity.this.showMessage(RecipeViewActivity.this.getBaseContext(), "Could not parse number: " + text, Toast.LENGTH_LONG);
                }
            }
        });

        builder.show();
    }

    /**
     * Serializes each Quantity and places a newline only between entries, never after the last; an
     * empty list gives an empty string.
     */
    private String joinIngredients(List<Quantity> list) {
        StringBuilder sb = new StringBuilder();
        for (Quantity quantity : list) {
            if (sb.length() > 0)
                sb.append("\n");
            sb.append(quantity.serialize());
        }
        return sb.toString();
    }

    private String joinLines(List<String> list) {
        return joinWith(list, "\n");
    }

    /**
     * Puts the separator only between elements. The check is on the builder's length, so an empty
     * leading element also suppresses the next separator: empty plus a joined by a comma gives
     * just a.
     */
    private String joinWith(List<String> list, String separator) {
        StringBuilder sb = new StringBuilder();
        for (String element : list) {
            if (sb.length() > 0)
                sb.append(separator);
            sb.append(element);
        }
        return sb.toString();
    }

    /**
     * Runs the upload on an AsyncTask; the progress dialog and the handling of the server's answer
     * live in PublishRecipeTask.
     */
    private void publishRecipe() {
        new PublishRecipeTask().execute();
    }

    /**
     * Helper method for removing all empty lines from data structure.
     */
    public static void removeEmptyLines(ArrayList<String> lines) {
        // Uses the iterator's remove so elements can be dropped while walking the list; only
        // zero-length strings are removed, so a line of spaces stays.
        Iterator<String> it = lines.iterator();
        while (it.hasNext()) {
            String line = it.next();
            if (line.length() == 0) {
                it.remove();
            }
        }
    }

    /**
     * Shows a dialog where the user can set a new name for this recipe.
     */
    private void renameRecipe() {
        // Prefills the current title; OK stores the text exactly as typed, including an empty
        // title, and the refresh inside saveRecipe puts it in the toolbar.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final EditText input = new EditText(this);
        input.setWidth(getWindow().getDecorView().getMeasuredWidth());

        input.setText(this.recipe.getTitle());

        builder.setTitle(R.string.recipe_rename_title);
        builder.setView(input);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String value = input.getText().toString();
                RecipeViewActivity.this.recipe.setTitle(value);
                RecipeViewActivity.this.saveRecipe();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);

        builder.create().show();
    }

    /**
     * Saves this recipe in the local database and updates the UI appropriately.
     */
    private void saveRecipe() {
        Log.e("Robinsss", "Started recipe save");
        // The recipe's ingredient, instruction and tag text is overwritten from the working lists
        // here, so an edit that changes only those text fields on the recipe must also rebuild the
        // matching list, or this save writes the old content back.
        try {

            this.recipe.setIngredients(joinIngredients(this.ingredients));
            this.recipe.setInstructions(joinLines(this.instructions));
            this.recipe.setTags(joinWith(this.tags, ","));

            DataStore.saveRecipe(this.recipe);
            Log.e("Robinsss", "Ended recipe save");

        } catch (Exception ex) {
            Log.e("Robinsss", "Exc recipe save");

            Log.e("Robin", "Exception in saving ", ex);
        }
        // Runs after the try block, so the header and visible tab are refreshed whether or not the
        // save succeeded; a failed save is only logged.
        refreshViews();
    }

    /**
     * Finds the header's action icons, sets the lock icon and binds each icon to its handler. It
     * runs on every refresh, and each call replaces the previous listeners instead of adding more.
     */
    private void updateButtons() {
        ImageView iv_recipeProtection;

        ImageView iv_add_plan_recipe = (ImageView) findViewById(R.id.iv_add_plan_recipe);
        ImageView iv_edit_recipe = (ImageView) findViewById(R.id.iv_edit_recipe);
        ImageView iv_timer_recipe = (ImageView) findViewById(R.id.iv_timer_recipe);
        ImageView iv_add_to_cookbook = (ImageView) findViewById(R.id.iv_add_to_cookbook);
        ImageView iv_remove_from_cookbook = (ImageView) findViewById(R.id.iv_remove_from_cookbook);
        ImageView iv_copy = (ImageView) findViewById(R.id.iv_copy);
        ImageView iv_addToGroceries = (ImageView) findViewById(R.id.iv_addToGroceries);
        ImageView iv_delete = (ImageView) findViewById(R.id.iv_delete);
        iv_recipeProtection = (ImageView) findViewById(R.id.iv_recipeProtection);


        // Icon choice: protection 0 with a null or empty source shows the unlocked icon,
        // protection 2 the private icon, and every other case, including protection 0 with a
        // source or a null recipe, the locked icon.
        if (recipe != null && recipe.getProtection() == 0 && (recipe.getSource() == null || recipe.getSource().equals(""))) {
            iv_recipeProtection.setImageDrawable(getResources().getDrawable(R.drawable.ic_unlocked));
        } else if (recipe != null && recipe.getProtection() == 2) {
            iv_recipeProtection.setImageDrawable(getResources().getDrawable(R.drawable.ic_private));
        } else if (recipe != null && recipe.getProtection() == 1) {
            iv_recipeProtection.setImageDrawable(getResources().getDrawable(R.drawable.ic_locked));
        } else {
            iv_recipeProtection.setImageDrawable(getResources().getDrawable(R.drawable.ic_locked));
        }
        // The lock icon starts publishing; shareRecipe decides from protection and source whether
        // anything is actually sent.
        iv_recipeProtection.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        shareRecipe();
                    }
                });

        iv_delete.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        deleteRecipe();
                    }
                });


        iv_edit_recipe.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        showEditMenu();
                    }
                });
        iv_addToGroceries.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        sendToGroceries();
                    }
                });


        iv_add_plan_recipe.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        showPlannedDates();

                    }
                });

        iv_copy.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        copyRecipe();
                    }
                });


        iv_add_to_cookbook.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        chooseBook();
                    }
                });
        iv_remove_from_cookbook.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        removeFromBook();
                    }
                });

        iv_timer_recipe.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        showTimers();
                    }
                });
    }

    /**
     * Loads a recipe from its database ID.
     *
     * @param reload true if the recipe should be reloaded from the database, false if the current value is to be used
     */
    private void loadRecipe(boolean reload) {
        // With reload the recipe is read again by its current id, which picks up whatever the tab
        // fragments saved; a null result leaves the working lists as they were.
        if (reload) {
            this.recipe = DataStore.getRecipeById(this.recipe.getId());
        }

        if (this.recipe != null) {
            String debugOut = "Showing recipe: " + this.recipe.getTitle();

            // The ingredient list comes ready-made from the Recipe model, while instructions and
            // tags are split from their text here.
            this.ingredients = this.recipe.getIngredientList();

            this.instructions = new ArrayList<>();
            if (this.recipe.getInstructions() != null) {
                // Splits on either \n or \r\n line ends; blank lines are then removed so the list
                // holds only lines with text.
                this.instructions.addAll(Arrays.asList(this.recipe.getInstructions().split("\r?\n")));
            }
            removeEmptyLines(this.instructions);

            this.tags = new ArrayList<>();
            if (this.recipe.getTags() != null) {
                // Trailing empty pieces are dropped by split and inner ones by removeEmptyLines,
                // so a,,b, becomes the two tags a and b.
                this.tags.addAll(Arrays.asList(this.recipe.getTags().split(",")));
            }
            removeEmptyLines(this.tags);
        }
    }

    /**
     * Updates the 5 star rating display and recipe image, looking
     * at the current value of this.recipe.
     */
    private void updateRatings() {
        // Redraws the star row from scratch and binds the image-add button and the header image;
        // the image url is captured first for setupThumbnail.
        final String recipeName = this.recipe.getImageUrl();
        final long recipeId = this.recipe.getId();
        ImageView img = (ImageView) findViewById(R.id.img);
        ImageView imgAdd = (ImageView) findViewById(R.id.img_add);

        LinearLayout container = (LinearLayout) findViewById(R.id.layout_ratings);
        container.removeAllViews();
        imgAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseImage(null);
            }
        });

        // The rating is truncated to a whole number of stars: 3.7 gives three filled and two empty
        // stars, and a rating of 0 or less gives five empty stars.
        int ratingCnt = (int) this.recipe.getRating();
        Log.e("Robinaaaaaa", "Count " + ratingCnt);
        if (ratingCnt > 0) {
            for (int i = 0; i < ratingCnt; i++) {
                ImageView iv = new ImageView(this);
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_rating_star));
                container.addView(iv);
            }
            if (ratingCnt < 5) {
                for (int i = 0; i < 5 - ratingCnt; i++) {
                    ImageView iv = new ImageView(this);
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_star));
                    container.addView(iv);

                }
            }
        } else {
            for (int i = 0; i < 5; i++) {
                ImageView iv = new ImageView(this);
                iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_no_star));
                container.addView(iv);
            }
        }

        // The row holds at least five stars at this point, so tapping it always opens the rating
        // dialog.
        if (container.getChildCount() > 0) {
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editRating();
                }
            });
        }


        // The thumbnail is loaded only when the recipe reports an image, using the url read at the
        // top as the file name.
        if (this.recipe.hasImage()) {
            setupThumbnail(img, "recipe", recipeId, recipeName);
        }
    }


    private void updateTitle() {
        // The collapsing toolbar may be missing from the layout, in which case the title is simply
        // not set.
        CollapsingToolbarLayout toolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbarCollapse);
        if (toolbarLayout != null) {
            toolbarLayout.setTitle(this.recipe.getTitle());
        }
    }

    /**
     * Loads a list of recipe tags from the database.
     */
    private void collectTags() {
        // Gathers the tags of every recipe DataStore returns plus the stored tag records into a
        // TreeSet, which keeps them sorted in natural string order and each one once.
        TreeSet<String> allTagsSet = new TreeSet<>();

        ArrayList<Recipe> recipes = DataStore.getRecipes();
        for (Recipe r : recipes) {
            String tags = r.getTags();
            if (tags != null && tags.length() > 0) {
                allTagsSet.addAll(r.getTagList());
            }
        }

        // Plus stored keywords
        for (Record keyword : DataStore.getTags()) {
            if (!allTagsSet.contains(keyword.getName())) {
                allTagsSet.add(keyword.getName());
            }
        }

        // Replaces allTags on every call, so addTag always offers the tags as they are at that
        // moment.
        this.allTags = Arrays.asList(allTagsSet.toArray(new String[allTagsSet.size()]));
    }

    /**
     * Builds a string from rating and yield/servings properties and assigns the result to this activity's subtitle.
     */
    private void updateSubtitle() {
        // Sort out rating
        double rating = this.recipe.getRating();

        // Starts empty; a positive rating adds a prefix such as 4/5 - and a non-zero yield then
        // adds the text from buildYieldText.
        String subTitle = "";
        if (rating > 0) {
            // See if rating is present
            NumberFormat numberFormat = NumberFormat.getInstance();
            // No fraction digits, so the rating is rounded to a whole number: 3.6 shows as 4/5.
            numberFormat.setMaximumFractionDigits(0);

            subTitle = numberFormat.format(this.recipe.getRating()) + "/5 - ";
        }

        // A yield of 0 adds no yield text, so an unrated recipe without a yield gets an empty
        // subtitle.
        if (this.recipe.getYield() != 0.0 && this.recipe.getYield() != Double.NaN) {
            subTitle += buildYieldText();
        }
        // If setting the toolbar subtitle throws, the action bar's subtitle is used instead and
        // the go-pro button refresh is skipped for that call.
        try {
            setToolbarSubtitle(subTitle);
            this.refreshGoProButton();
        } catch (Exception ex) {
            getSupportActionBar().setSubtitle(subTitle);
        }
    }

    /**
     * Refreshes title, rating, buttons and the page currently shown.
     */
    private void refreshViews() {
        // Updates the header, then asks the visible tab to reload; the nutrition page, index 2, is
        // not refreshed here.
        updateTitle();
        updateRatings();
        updateButtons();

        // instantiateItem returns the fragment the adapter already holds for that position, so
        // these calls reach the live page rather than building a new one.
        if (viewPager.getCurrentItem() == 0) {
            ((RecipeDetailFragment2) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).refreshRecipe();
        } else if (viewPager.getCurrentItem() == 1) {
            ((RecipeDetailFragment3) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem())).refreshRecipe();
        }
    }

    /**
     * Called by the tabs when they rescale: later pages and the grocery lines use the new target.
     * The pages are rebuilt once the calling fragment's own handler has finished.
     */
    public void setScaleFactor(double scaleTo) {
        // Stored before anything else so the subtitle and the pages built later both see the new
        // target.
        this.scaleTo = scaleTo;
        updateSubtitle();
        // Example: a tab calling this with 8 on a recipe that yields 4 makes the subtitle end with
        // the scaled-to value 8, and every page rebuilt afterwards receives 8 as its scale.
        viewPager.post(new Runnable() {
            @Override
            public void run() {
                pagerAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Allows user to choose a recipe image, either from the gallery or the camera.
     */

    protected void chooseImage(View viewclicked) {
        // Offers camera, gallery and removal in that order; the tapped index chooses the branch in
        // the switch below.
        final AlertDialog.Builder builder = new AlertDialog.Builder(RecipeViewActivity.this);
        builder.setTitle(R.string.recipe_image);
        String[] options = new String[]{getResources().getString(R.string.recipe_image_camera), getResources().getString(R.string.recipe_image_gallery), getResources().getString(R.string.recipe_image_remove)};
        builder.setItems(options, new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog, int item) {
                switch (item) {
                    case 0:
                        // Without camera permission the permission is requested and this handler
                        // stops; onRequestPermissionsResult, matching the same request code,
                        // launches the camera once it is granted.
                        if (ContextCompat.checkSelfPermission(RecipeViewActivity.this,
                                Manifest.permission.CAMERA)
                                != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(
                                    new String[]{Manifest.permission.CAMERA},
                                    3335);
                            return;
                        }
                        launchCamera();
                        break;
                    case 1:
                        // The gallery result comes back through onActivityResult with request code
                        // 2004, where the picked image is copied into the recipe's image file.
                        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        startActivityForResult(intent, 2004);
                        break;

                    case 2:
                        // Removal asks once more before touching anything; cancel leaves the image
                        // in place.
                        new AlertDialog.Builder(RecipeViewActivity.this)
                                .setTitle(R.string.recipe_image_remove)
                                .setNegativeButton(R.string.dialog_cancel, null)
                                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The file is deleted only if it exists; the image url is
                                        // cleared and saved either way, then the stars and header
                                        // image are redrawn.
                                        File f = RecipeViewActivity.this.recipe.getImageFile();
                                        if (f.exists()) {
                                            f.delete();
                                        }
                                        RecipeViewActivity.this.recipe.setImageUrl(null);
                                        DataStore.saveRecipe(RecipeViewActivity.this.recipe);
                                        RecipeViewActivity.this.updateRatings();
                                    }
                                }).show();
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * Lets the user pick a day from today on, loads or creates the plan for that day and then
     * hands over to addToMealPlan to insert the recipe.
     */
    private void pickPlanDate() {
        DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Builds an eight-digit year-month-day string: the picker's month is zero-based,
                // so month 0 becomes 01, and day 7 becomes 07.
                String selectedMonth = String.valueOf(monthOfYear + 1);
                String selectedDay = String.valueOf(dayOfMonth);
                String dateStr = String.valueOf(year) + (monthOfYear + 1 < 10 ? "0" + selectedMonth : selectedMonth) + (dayOfMonth < 10 ? "0" + selectedDay : selectedDay);
                // That number doubles as the plan id: an existing plan is looked up by it, and a
                // new plan gets it as both its date and its id.
                DayPlan dayPlan = DataStore.getPlanById(Long.parseLong(dateStr));
                if (dayPlan == null) {
                    // no day plan for this day, create it and assign to planDay
                    dayPlan = new DayPlan();
                    dayPlan.setDate(Integer.parseInt(dateStr));
                    dayPlan.setId(Integer.parseInt(dateStr));
                }
                dayPlan.setDirty(1);
                // planDay must be set before addToMealPlan runs, because that method reads and
                // saves this field.
                RecipeViewActivity.this.planDay = dayPlan;

                // Finally, add to meal plan
                addToMealPlan();
            }
        };
        Calendar calendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, listener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

        DatePicker datePicker = datePickerDialog.getDatePicker();
        // The minimum is one second before now, so today stays selectable while earlier days are
        // disabled.
        datePicker.setMinDate(System.currentTimeMillis() - 1000);
        datePickerDialog.show();
    }

    /**
     * The camera app writes the photo straight into the recipe's image file through a FileProvider
     * uri, whose authority must match a provider registered for the app; the result arrives in
     * onActivityResult with request code 2003.
     */
    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".dk.gartania.madplan.android.provider", this.recipe.getImageFile());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startActivityForResult(intent, 2003);
    }

    /**
     * Builds a string from the yield and scaleTo properties for display purposes.
     *
     * @return string composed of recipe yield and scaleTo properties
     */
    private String buildYieldText() {
        // At most one fraction digit, so a yield of 2.5 stays 2.5 and a yield of 4.0 shows as 4.
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setMaximumFractionDigits(1);

        String subTitle = "";
        // A NaN yield is shown as servings with the unknown text.
        if (!Double.isNaN(this.recipe.getYield())) {
            // A null or empty unit is treated as a servings count; otherwise the amount is
            // followed by a space and the unit.
            if (this.recipe.getYieldUnit() == null || this.recipe.getYieldUnit().length() == 0) {
                // Unitless yield, calling it servings
                subTitle += this.getResources().getString(R.string.recipe_serves);
                subTitle += ": ";

                subTitle += numberFormat.format(this.recipe.getYield());
            } else {
                // We have amount and unit
                subTitle += this.getResources().getString(R.string.recipe_yield);
                subTitle += ": ";

                subTitle += numberFormat.format(this.recipe.getYield());
                subTitle += " ";

                subTitle += this.recipe.getYieldUnit();
            }
        } else {
            subTitle += this.getResources().getString(R.string.recipe_serves);
            subTitle += ": ";

            subTitle += this.getString(R.string.unknown);
        }

        // The scaled-to part is added only when a target is set and differs from the yield: yield
        // 4 with scaleTo 8 appends 8, while scaleTo 4 or 0 adds nothing.
        if (this.scaleTo != 0 && this.scaleTo != this.recipe.getYield()) {
            // We have some scaling going on
            subTitle += " - ";
            subTitle += this.getResources().getString(R.string.recipe_scaledto);
            subTitle += ": ";
            subTitle += numberFormat.format(this.scaleTo);
        }

        return subTitle;

    }

    /**
     * Creates a cursor over the ingredients of all recipes, used by IngredientAutoCompleteAdapter.
     *
     * @see IngredientAutoCompleteAdapter
     */
    private Cursor ingredientCursor() {
        // Aliases id as _id because CursorAdapter needs an _id column; the second column holds
        // each non-deleted recipe's whole ingredient text.
        return DataStore.getDatabase().rawQuery("select id as _id,ingredients from recipe where deleted = 0", null);
    }

    /**
     * Lets the user add a single ingredient or edit all ingredients at once.
     */
    private void editIngredients() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.recipe_edit_ingredients);
        builder.setItems(new String[]{getResources().getString(R.string.recipe_ingredient_add),
                getResources().getString(R.string.recipe_ingredients_editall)}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Index 0 opens the single-ingredient dialog in add mode with position -1; index 1
                // opens the whole-text editor.
                if (which == 0) {
                    addIngredient(null, -1);
                } else if (which == 1) {
                    editAllIngredients();
                }
            }
        });
        builder.show();
    }

    /**
     * Autocompletion adapter for ingredients. Mode 0 completes amounts, mode 1 units and mode 2 names;
     * filter queries return known values starting with the typed text.
     *
     */
    public class IngredientAutoCompleteAdapter extends CursorAdapter implements Filterable {
        /**
         * Either 0, 1 or 2, fixed at construction; it chooses which part of a row's second column
         * is shown and completed. Any other value shows nothing and filters to null.
         */
        private int mode;
        private TextView titleView;
        private LayoutInflater inflater;

        public IngredientAutoCompleteAdapter(Context context, Cursor cursor, int mode) {
            super(context, cursor);
            context.getContentResolver();
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            this.mode = mode;
        }

        @Override
        public String convertToString(Cursor cursor) {
            // This is the text put into the field when a suggestion is chosen: modes 0 and 1 take
            // the first or second ## part of the row text, mode 2 the whole text; for a## b## c
            // the first part is a and the second b.
            if (this.mode == 0) {
                // We're matching on amount
                return cursor.getString(1).split("##")[0];
            } else if (this.mode == 1) {
                // We're matching on units
                return cursor.getString(1).split("##")[1];
            } else if (this.mode == 2) {
                // We're matching on name
                return cursor.getString(1);
            }

            return "";
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Shows the same part convertToString returns, in the first child of the row layout
            // inflated by newView.
            if (this.mode == 0) {
                // We're matching on amount
                ((TextView) ((LinearLayout) view).getChildAt(0)).setText(cursor.getString(1).split("##")[0]);
            } else if (this.mode == 1) {
                // We're matching on units
                ((TextView) ((LinearLayout) view).getChildAt(0)).setText(cursor.getString(1).split("##")[1]);
            } else if (this.mode == 2) {
                // We're matching on name
                ((TextView) ((LinearLayout) view).getChildAt(0)).setText(cursor.getString(1));
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
            // Rows inflate auto_complete and fill txtName; titleView is overwritten on each call,
            // so it only ever holds the label of the most recently built row.
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.auto_complete, null);
            this.titleView = (TextView) layout.findViewById(R.id.txtName);

            if (this.mode == 0) {
                this.titleView.setText(cursor.getString(1).split("##")[0]);
            } else if (this.mode == 1) {
                this.titleView.setText(cursor.getString(1).split("##")[1]);
            } else if (this.mode == 2) {
                this.titleView.setText(cursor.getString(1));
            }

            return layout;
        }

        @Override
        public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
            // A filter query provider, if one has been set, replaces the built-in queries below.
            if (getFilterQueryProvider() != null) {
                return getFilterQueryProvider().runQuery(constraint);
            } else {
                // Mode 0 finds recipes whose ingredient text contains the typed text anywhere,
                // bound as a LIKE argument between % signs, then keeps only ingredient lines whose
                // first ## part starts with the typed text.
                if (this.mode == 0) {

                    // Constants for creating a MatrixCursor
                    final String[] columns = new String[]{"_id", "ingredients"};

                    MatrixCursor cursor = new MatrixCursor(columns);
                    Cursor nameCursor = DataStore.getDatabase().rawQuery("select id as _id,ingredients from recipe where deleted = 0 and ingredients like ?",
                            new String[]{"%" + constraint.toString() + "%"});
                    // Rows get new ids 0, 1, 2 and so on in the order found, since each row is a
                    // single ingredient line rather than a recipe.
                    int id = 0;
                    // The finally block closes the query cursor even if reading a row throws; the
                    // returned MatrixCursor holds its own copy of the row strings.
                    try {

                        List<String> alreadyAdded = new ArrayList<String>();
                        nameCursor.moveToFirst();
                        while (!nameCursor.isAfterLast()) {
                            // Each recipe's ingredient text is split into lines, one ingredient
                            // per line.
                            String names[] = nameCursor.getString(1).split("\r?\n");

                            for (int i = 0; i != names.length; i++) {
                                Log.e("Robin", "String " + names[i]);
                                if (names[i].length() > 0 && names[i].split("##").length > 0) {
                                    String txt = names[i].split("##")[0];
                                    // startsWith is case-sensitive while SQLite's LIKE is
                                    // case-insensitive for ASCII letters, so the query can return
                                    // recipes whose lines then all fail this test.
                                    if (txt.startsWith(constraint.toString()) && !alreadyAdded.contains(txt)) {
                                        alreadyAdded.add(txt);
                                        cursor.addRow(new String[]{"" + id, names[i]});
                                        id++;
                                    }
                                }
                            }
                            nameCursor.moveToNext();
                        }
                    } finally {
                        // Close cursor
                        nameCursor.close();
                    }
                    return cursor;
                } else if (this.mode == 1) {
                    // Constants for creating a MatrixCursor
                    final String[] columns = new String[]{"_id", "ingredients"};
                    // Mode 1 does the same on the second ## part; lines with fewer than two parts
                    // are skipped so index 1 always exists.
                    MatrixCursor cursor = new MatrixCursor(columns);
                    Cursor nameCursor = DataStore.getDatabase().rawQuery("select id as _id,ingredients from recipe where deleted = 0 and ingredients like ?", new String[]{"%" + constraint.toString() + "%"});
                    int id = 0;
                    try {

                        List<String> alreadyAdded = new ArrayList<String>();

                        nameCursor.moveToFirst();
                        while (!nameCursor.isAfterLast()) {
                            String names[] = nameCursor.getString(1).split("\r?\n");
                            for (int i = 0; i != names.length; i++) {
                                if (names[i].length() > 0 && names[i].split("##").length > 1) {
                                    String txt = names[i].split("##")[1];
                                    if (txt.startsWith(constraint.toString()) && !alreadyAdded.contains(txt)) {
                                        alreadyAdded.add(txt);
                                        cursor.addRow(new String[]{"" + id, names[i]});
                                        id++;
                                    }
                                }
                            }
                            nameCursor.moveToNext();
                        }
                    } finally {
                        // Close cursor
                        nameCursor.close();
                    }
                    return cursor;
                } else if (this.mode == 2) {
                    // Mode 2 takes names from pantry items and grocery items that start with the
                    // typed text and returns both result sets back to back in a MergeCursor. Both
                    // queries alias the id as _id with the name second, so getString(1) works on
                    // either; duplicates are kept.
                    Cursor[] cursors = new Cursor[2];

                    cursors[0] = DataStore.getDatabase().rawQuery("select id as _id,name from pantryitem where deleted = 0 and name like ?", new String[]{constraint.toString() + "%"});
                    cursors[1] = DataStore.getDatabase().rawQuery("select id as _id,itemname from grocery where deleted = 0 and itemname like ?", new String[]{constraint.toString() + "%"});

                    MergeCursor mergeCursor = new MergeCursor(cursors);
                    return mergeCursor;
                }
            }
            // Reached only for a mode other than 0, 1 or 2 when no filter query provider is set.
            return null;
        }
    }

    /**
     * Shows a dialog with a list of planned dates for this recipe. User may open
     * a planned date, or schedule the recipe.
     *
     *
     */
    public void showPlannedDates() {
        // Loads the day plans DataStore links to this recipe; each row shows the date and the meal
        // types the recipe is planned under that day.
        final List<DayPlan> plans = DataStore.getPlansByRecipeId(this.recipe.getId());
        final PlannedDateAdapter adapter = new PlannedDateAdapter(this, android.R.layout.simple_list_item_1, plans, this.recipe.getId());

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.dates_already_planned);
        // With no plans the dialog shows a message instead of a list; the plan-for-date button is
        // offered in both cases.
        if (plans.isEmpty()) {
            builder.setMessage(R.string.no_dates_planned_for_recipe);
        } else {
            builder.setAdapter(adapter, new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface dialog, int item) {
                    dialog.dismiss();

                    // Opening a row passes the plan's date as a yyyyMMdd string in the cal_date
                    // extra.
                    DayPlan plan = plans.get(item);
                    if (plan != null) {
                        Intent i = new Intent(RecipeViewActivity.this, PlanListOldActivity.class);
                        i.putExtra("cal_date", String.valueOf(plan.getDate()));
                        startActivity(i);
                    }
                }
            });
        }
        // The positive button closes this dialog and leads to date picking, then addToMealPlan.
        builder.setPositiveButton(R.string.plan_for_date, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                pickPlanDate();
            }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);

        builder.show();
    }

    /**
     * Renders each DayPlan as a date followed by the meal types in parentheses, matching entries
     * against the recipe id given at construction.
     */
    private class PlannedDateAdapter extends ArrayAdapter<DayPlan> {
        private int layoutRes;
        private long recipeId;

        public PlannedDateAdapter(Context context, int textViewResourceId, List<DayPlan> plandates, long recipeId) {
            super(context, textViewResourceId, plandates);
            this.layoutRes = textViewResourceId;
            this.recipeId = recipeId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled row arrives with its ViewHolder already set as tag; only a new row is
            // inflated and tagged.
            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (v == null) {
                v = vi.inflate(layoutRes, null);
                holder = new ViewHolder();

                holder.label = (TextView) v.findViewById(android.R.id.text1);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // Day plan shown in this row
            DayPlan object = getItem(position);

            String mealType = "";
            // The plan's id list holds comma-separated entries of the form mealType:recipeId or
            // just recipeId, where the id may be followed by a star and more text.
            String dateMeal[] = object.getRecipeIds().split("[,]");
            for (int i = 0; i != dateMeal.length; i++) {
                if (dateMeal[i] != null && dateMeal[i].length() != 0) {
                    String tokens[] = dateMeal[i].split("\\:");
                    String mealTypeTemp = "";
                    String recipeIdTemp;
                    // One token means no meal type, so the token is the id and the meal type stays
                    // empty; two tokens give meal type then id; anything from the star on is cut
                    // off before the ids are compared.
                    if (tokens.length != 0) {
                        recipeIdTemp = tokens[0];
                        if (tokens.length == 2) {
                            mealTypeTemp = tokens[0];
                            recipeIdTemp = tokens[1];
                        }
                        if (recipeIdTemp.indexOf('*') != -1) {
                            recipeIdTemp = recipeIdTemp.split("\\*")[0];
                        }
                        // Every matching entry adds its meal type, so Lunch:40,Dinner:40 checked
                        // against recipe 40 gives Lunch,Dinner, and 40 alone gives an empty meal
                        // type.
                        if (recipeIdTemp != null && recipeIdTemp.equals(String.valueOf(this.recipeId))) {
                            if (mealType.equals("")) {
                                mealType = mealTypeTemp;
                            } else {
                                mealType = mealType.concat(",").concat(mealTypeTemp);

                            }
                        }
                    }
                }
            }
            String formattedDate = String.valueOf(object.getDate());

            // Reformats a yyyyMMdd date as yyyy-MM-dd; if parsing fails the raw number is shown
            // and the error is logged.
            try {
                Date date = new SimpleDateFormat("yyyyMMdd").parse(String.valueOf(object.getDate()));
                formattedDate = new SimpleDateFormat("yyyy-MM-dd").format(date);
            } catch (Exception e) {
                Log.e("FoodPlanner", "Unable to parse date ", e);
            }

            String meal = formattedDate + "(" + mealType + ")";

            holder.label.setText(meal);

            return v;

        }

        /**
         * One holder field serves all rows of this adapter; getView reassigns it before each use.
         */
        ViewHolder holder;

        class ViewHolder {
            TextView label;
        }

    }

    /**
     * Asks the recipe server to mark this recipe as public, blocking the screen with a progress
     * dialog until the answer is handled on the UI thread.
     */
    private class PublishRecipeTask extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... params) {

            String response = null;
            try {
                // The request body carries only the sync user name and the recipe id; the recipe
                // content itself is not sent.
                JSONObject json = new JSONObject();
                json.put("username", username);
                json.put("recipeId", recipe.getId());

                response = FoodPlannerUtils.postJson(json, "https://www.recipes.example/api/", "recipe/markRecipeAsPublic", "UTF-8");
            } catch (IOException ioe) {
                Log.e("Food Planner", "IOException", ioe);
                // A network failure returns retry, which is not a JSON object, so onPostExecute
                // ends in its JSONException branch and shows the general error toast.
                response = "retry";
            } catch (JSONException jsone) {
                Log.e("Food Planner", "JSONException", jsone);
                response = null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(String result) {
            // The progress dialog is dismissed first, whatever the outcome.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            try {
                JSONObject json = new JSONObject(result);

                // Only the status SUCCESS counts as success; any other status or a missing one
                // goes to the error dialog.
                if (json.optString("status").equals("SUCCESS")) {
                    JSONObject recipeJson = json.optJSONObject("data");

                    if (recipeJson != null) {
                        // optLong gives 0 when sharedId is missing, and 0 leaves the recipe
                        // unchanged; any other value is stored and saved.
                        long sid = recipeJson.optLong("sharedId");
                        if (sid != 0) {
                            recipe.setSharedId(sid);
                            DataStore.saveRecipe(recipe);
                            Log.e("Robin", "Saved");
                        }
                    }
                    // The success dialog shows the server's message, or a local resource string
                    // when the server sends none.
                    final AlertDialog alertDialog = new AlertDialog.Builder(RecipeViewActivity.this).create();
                    alertDialog.setTitle("Success");
                    alertDialog.setMessage(json.optString("message", getResources().getString(R.string.msg_recipePublishPendingApproval)));

// Setting OK Button
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (alertDialog.isShowing())
                                alertDialog.dismiss();
                        }
                    });

// Showing Alert Message
                    alertDialog.show();
                    // Redraws the header and visible tab after a possible sharedId change.
                    refreshViews();


                } else {
                    // Shows the server's message, or a generic text when the server sends none.
                    showSimpleDialog("Error", json.optString("message", "An error has been Occured Please try Again."));
                }

            } catch (JSONException jsone) {
                Log.e("Food Planner", "JSONException", jsone);
                showMessage(RecipeViewActivity.this, "An error Occured. Please try again.", Toast.LENGTH_LONG);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Not cancelable, so the user cannot dismiss it until the request ends.
            progressDialog = new ProgressDialog(RecipeViewActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.sync_message));
            progressDialog.setCancelable(false);
            progressDialog.show();

        }

    }

    /**
     * Starts publishing or explains why it cannot, based on protection and source.
     */
    public void shareRecipe() {
        // 2: private recipe, 1: shared recipe
        if (recipe != null && recipe.getProtection() == 2) {
            // Protection 2 only shows an info dialog; nothing is sent.
            showSimpleDialog(getResources().getString(R.string.txt_info), getResources().getString(R.string.msg_recipePrivate));
        } else {
            // Publishing starts for protection 1, or whenever the source is non-empty; protection
            // 0 without a source does nothing.
            if (recipe != null && recipe.getProtection() == 1 || recipe.getSource() != null && !recipe.getSource().equals("")) {
                this.publishRecipe();
            }
        }

    }

    public void removeFromBook() {
        // Book id 0 means no book; a recipe that already has no book is not saved again.
        if (recipe != null && recipe.getBookId() != 0) {
            recipe.setBookId(0);
            DataStore.saveRecipe(recipe);
        }
    }

    /**
     * Resolves a picked content uri to a file path through the media DATA column and decodes that
     * file. Returns null when the query gives no cursor or not exactly one row, and BitmapFactory
     * also returns null for an unreadable file; the cursor is closed in every case.
     */
    public Bitmap loadBitmap(Context context, Uri picUri) {
        Bitmap bitmap = null;

        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(picUri, proj, null, null, null);

            if (null == cursor || cursor.getCount() != 1) {
                return null;
            }

            cursor.moveToFirst();
            bitmap = BitmapFactory.decodeFile(cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)), null);

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return bitmap;
    }

    @Override
    protected void setupThumbnail(ImageView img, String entity, long entityId, String filename) {
        // Removes padding so the image fills its view, and passes the display width as the size to
        // load the image at.
        img.setPadding(0, 0, 0, 0);
        ImageLoader.loadImage(img, entity, entityId, filename, getWindowManager().getDefaultDisplay().getWidth());
    }

    public void showTimers() {
        // check if we have timers
        if (this.recipe.getTimers() == null) {
            // Without stored timers a list is made in memory: empty, or one entry Cooking
            // time:minutes when a cooking time is set. It is stored only if a later save happens.
            this.recipe.setTimers("");
            if (this.recipe.getTimeCooking() > 0) {
                this.recipe.setTimers("Cooking time:" + this.recipe.getTimeCooking());
            }
        }
        // Timers are comma-separated name:minutes entries; blank entries and entries without
        // exactly one colon are skipped. Boil:10,Rest:5 gives the items Boil (10 mins) and Rest (5
        // mins).
        String timerStrings[] = this.recipe.getTimers().split(",");
        final List<String> names = new ArrayList<String>();
        List<String> labels = new ArrayList<String>();
        final List<Integer> times = new ArrayList<Integer>();

        for (String ts : timerStrings) {
            if (ts.trim().length() > 0) {
                String tsplit[] = ts.split(":");
                if (tsplit.length == 2) {
                    // we have a timername and a time
                    names.add(tsplit[0]);
                    labels.add(tsplit[0] + " (" + tsplit[1] + " mins)");
                    // The minutes part goes through parseInt, so every stored entry must hold
                    // whole minutes.
                    times.add(Integer.parseInt(tsplit[1]));
                }
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.recipe_select_timer);
        builder.setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // names and times share indexes with labels, so the tapped item's minutes are
                // passed as seconds: 10 minutes starts a 600-second timer.
                TimerService.startTimer(getBaseContext(), RecipeViewActivity.this.recipe.getId(), names.get(which), times.get(which) * 60);
            }
        });
        builder.setPositiveButton(R.string.recipe_newtimer, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder builder2 = new AlertDialog.Builder(RecipeViewActivity.this);

                // Two fields: the timer name and its duration in whole minutes.
                final EditText timerNameEdit = new EditText(getBaseContext());
                timerNameEdit.setHint("Name");
                timerNameEdit.setInputType(InputType.TYPE_CLASS_TEXT);

                final EditText durationEdit = new EditText(getBaseContext());
                durationEdit.setHint("Minutes");
                durationEdit.setInputType(InputType.TYPE_CLASS_NUMBER);

                LinearLayout lila1 = new LinearLayout(getBaseContext());
                lila1.setOrientation(LinearLayout.VERTICAL);
                lila1.addView(timerNameEdit);
                lila1.addView(durationEdit);

                builder2.setView(lila1);
                builder2.setTitle(R.string.recipe_newtimer);
                // Use once starts the timer without storing it; save and use also appends it to
                // the recipe's timer list.
                builder2.setNeutralButton(R.string.recipe_timer_use_once, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (durationEdit.getText().toString().length() == 0) {
                            showMessageRes(RecipeViewActivity.this, R.string.timer_notempty, Toast.LENGTH_LONG);
                        } else {
                            try {
                                // Minutes are converted to seconds before starting, so 5 becomes
                                // 300.
                                int time = Integer.parseInt(durationEdit.getText().toString()) * 60;
                                TimerService.startTimer(getBaseContext(), recipe.getId(), timerNameEdit.getText().toString(), time);
                            } catch (NumberFormatException nfe) {
                                showMessageRes(RecipeViewActivity.this, R.string.timer_mustbenumber, Toast.LENGTH_LONG);
                            }
                        }
                    }
                });
                builder2.setPositiveButton(R.string.recipe_timer_save_and_use, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String timerName = timerNameEdit.getText().toString();
                        if (durationEdit.getText().toString().length() == 0) {
                            showMessageRes(RecipeViewActivity.this, R.string.timer_notempty, Toast.LENGTH_LONG);
                        } else {
                            try {
                                int time = Integer.parseInt(durationEdit.getText().toString());
                                TimerService.startTimer(getBaseContext(), RecipeViewActivity.this.recipe.getId(), timerName, time * 60);

                                // Appends ,name:minutes to an existing list or starts a new one,
                                // keeping the format the list above parses; a name holding a comma
                                // or colon would be read back differently.
                                if (RecipeViewActivity.this.recipe.getTimers() != null && RecipeViewActivity.this.recipe.getTimers().length() != 0) {
                                    RecipeViewActivity.this.recipe.setTimers(RecipeViewActivity.this.recipe.getTimers() + "," + timerName + ":" + time);
                                    saveRecipe();
                                } else {
                                    RecipeViewActivity.this.recipe.setTimers(timerName + ":" + time);
                                    saveRecipe();
                                }
                            } catch (NumberFormatException nfe) {
                                showMessageRes(RecipeViewActivity.this, R.string.timer_mustbenumber, Toast.LENGTH_LONG);
                            }
                        }
                    }
                });
                builder2.show();
            }
        });
        builder.show();
    }

    /**
     * Displays a dialog with a tag choice and an input field user can use to add a new tag.
     * <p>
     * The dialog is set up so that it remains open and a new tag can be entered immediately if
     * the "Next" button is clicked.
     *
     * @param v view which was clicked to cause this event (not used)
     */
    public void addTag(final View v) {
        // Refreshes allTags so the spinner offers every tag known right now.
        collectTags();

        // Setup the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(RecipeViewActivity.this);
        LinearLayout linearLayout = new LinearLayout(RecipeViewActivity.this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Use spinner if tags exist
        Spinner choices = new Spinner(this);
        // An empty first entry means nothing is preselected; the spinner is only added to the
        // layout when at least one real tag exists.
        List tagsList = new ArrayList();
        tagsList.add("");
        tagsList.addAll(allTags);
        // Custom layout
        ArrayAdapter<String> myAdpter = new ArrayAdapter<String>(getBaseContext(), R.layout.simple_spinner_item, tagsList) {
            @Override
            public View getDropDownView(int position, View view, ViewGroup parent) {
                View mView = super.getDropDownView(position, view, parent);
                TextView mTextView = (TextView) mView.findViewById(android.R.id.text1);
                // Both the dropdown rows and the closed spinner use getBackgroundColor as their
                // text color.
                mTextView.setTextColor(getBackgroundColor());
                return mView;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View mView = super.getView(position, convertView, parent);
                TextView mTextView = (TextView) mView.findViewById(android.R.id.text1);
                mTextView.setTextColor(getBackgroundColor());
                return mView;
            }
        };
        choices.setAdapter(myAdpter);
        final EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setWidth(getWindow().getDecorView().getMeasuredWidth());

        // Configure the dialog with tag input field
        builder.setTitle(R.string.recipe_dialog_addtag);
        builder.setMessage(R.string.recipe_dialog_addtag_message);

        builder.setView(linearLayout);

        if (tagsList.size() > 1) {
            linearLayout.addView(choices);
        }

        linearLayout.addView(input);


        // Picking a tag copies it into the text field, so both buttons read the field whether the
        // tag was typed or chosen.
        choices.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Copy the selected tag into the input field
                input.setText((String) parent.getItemAtPosition(pos));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                input.setText("");
            }
        });

        // The builder's listeners are placeholders; handlers set on the buttons fetched after show
        // replace them and do not close the dialog by themselves.
        builder.setPositiveButton(R.string.dialog_add_finish, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Dummy button which is overridden later
            }
        });


        builder.setNegativeButton(R.string.dialog_next, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Dummy button which is overridden later
            }
        });

        // Create the dialog
        final AlertDialog dialog = builder.create();
        dialog.show();
        // Override default behavior for positive button & add entered item to list
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Finish lower-cases the text, adds it only if the working tags lack it, saves and
                // closes.
                String value = input.getText().toString().toLowerCase();
                if (!RecipeViewActivity.this.tags.contains(value)) {
                    RecipeViewActivity.this.tags.add(value);
                }
                RecipeViewActivity.this.saveRecipe();
                dialog.dismiss();
            }
        });

        // Override default behavior for negative button & add entered item to list
        Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        neutralButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Next does the same but keeps the dialog open and clears the field for another
                // tag; every press saves.
                String value = input.getText().toString().toLowerCase();
                if (!RecipeViewActivity.this.tags.contains(value)) {
                    RecipeViewActivity.this.tags.add(value);
                }
                RecipeViewActivity.this.saveRecipe();
                input.setText("");
            }
        });
    }


    /**
     * Displays a dialog with several autocompletion text fields which allow user to add a
     * new ingredient to a recipe.
     *
     *
     * @param v        view which was clicked to cause this event (allowed to be null)
     * @param position position of the ingredient to edit, or -1 to add a new ingredient
     */
    public void addIngredient(final View v, final int position) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(RecipeViewActivity.this);

        builder.setTitle(R.string.recipe_addingredient_title);

        LayoutInflater inflater = (LayoutInflater) getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View dialogView = inflater.inflate(R.layout.dialog_addingredient, null);

        final AutoCompleteTextView amount = (AutoCompleteTextView) dialogView.findViewById(R.id.amount);
        final AutoCompleteTextView unit = (AutoCompleteTextView) dialogView.findViewById(R.id.unit);
        final AutoCompleteTextView name = (AutoCompleteTextView) dialogView.findViewById(R.id.name);
        final EditText prep = (EditText) dialogView.findViewById(R.id.preparation);

        // Each field gets its own adapter over a fresh cursor; the dismiss listener below closes
        // all three cursors.
        final IngredientAutoCompleteAdapter amountAdapter = new IngredientAutoCompleteAdapter(this, ingredientCursor(), 0);
        final IngredientAutoCompleteAdapter unitAdapter = new IngredientAutoCompleteAdapter(this, ingredientCursor(), 1);
        final IngredientAutoCompleteAdapter nameAdapter = new IngredientAutoCompleteAdapter(this, ingredientCursor(), 2);
        amount.setAdapter(amountAdapter);
        unit.setAdapter(unitAdapter);
        name.setAdapter(nameAdapter);

        // For an existing ingredient the fields are prefilled from the Quantity at that index in
        // the working list.
        if (position >= 0) {
            // We're editing an existing ingredient: fill in current values into input fields
            Quantity i = this.ingredients.get(position);
            amount.setText(i.describeAmount());
            unit.setText(i.getUnit());
            name.setText(i.getName());
            prep.setText(i.getNote());
        }

        // Enforce size at input (part 1)
        amount.setFilters(new InputFilter[]{new InputFilter.LengthFilter(7)});
        // Limits are 7 characters for amount, 6 for unit and 60 for both name and preparation.
        unit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        prep.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});

        // Configure the dialog with tag input field
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.dialog_add_finish, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Dummy button which is overridden later
            }
        });


        builder.setNegativeButton(R.string.dialog_next, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Dummy button which is overridden later
            }
        });

        // Create the dialog
        final AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // changeCursor(null) closes each adapter's current cursor, whichever way the
                // dialog is dismissed.
                amountAdapter.changeCursor(null);
                unitAdapter.changeCursor(null);
                nameAdapter.changeCursor(null);
            }
        });
        dialog.show();

        // Override code for positive and negative buttons
        //  to avoid having the dialog auto-close when a button is pressed.
        //  Instead, we now have manual control over when the dialog closes.
        View.OnClickListener backend = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds one Quantity from the four fields: the amount text is parsed by Quantity
                // and the rest copied as typed. It replaces the entry at position when editing, or
                // is appended when position is negative.
                Editable qStr = amount.getText();
                Editable unitStr = unit.getText();
                Editable nameStr = name.getText();
                Editable prepStr = prep.getText();

                Quantity i = new Quantity();
                i.parse(qStr.toString());
                i.setUnit(unitStr.toString());
                i.setName(nameStr.toString());
                i.setNote(prepStr.toString());
                if (position >= 0) {
                    // We have a manual position, replace existing ingredient at that position
                    RecipeViewActivity.this.ingredients.set(position, i);
                } else {
                    // We have no manual position, append to end of ingredients list
                    RecipeViewActivity.this.ingredients.add(i);
                }
                // Also passes the typed name to DataStore.getOrCreateIngredient; the working list
                // itself is not saved at this step.
                DataStore.getOrCreateIngredient(nameStr.toString());

            }
        };

        // Override default behavior for positive button & add entered item to list
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Finish applies the entry, saves once and closes.
                backend.onClick(view);
                RecipeViewActivity.this.saveRecipe();
                dialog.dismiss();
            }
        });

        // Override default behavior for negative button & add entered item to list
        Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        neutralButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Next applies the entry to the working list without saving, then clears the form;
                // those entries are stored at the next saveRecipe. When editing, each Next
                // replaces the same position again.
                backend.onClick(view);
                // Clear fields and refocus on first one
                amount.setText("");
                unit.setText("");
                name.setText("");
                prep.setText("");
                amount.requestFocus();
            }
        });

    }


    /**
     * Turns each ingredient into a grocery line and opens the batch-add screen with them.
     */
    public void sendToGroceries() {
        // The tabs may have changed the ingredients since this screen read them.
        loadRecipe(true);
        List<GroceryLine> groceryLines = new ArrayList<GroceryLine>();

        // Scale quantities
        double multiplier = 1.0;
        // The multiplier is the target over the yield, so scaleTo 6 on a yield of 4 gives 1.5;
        // without a positive target and yield, or when both are equal, amounts stay unscaled.
        if (this.scaleTo > 0 && this.recipe.getYield() > 0 && this.scaleTo != this.recipe.getYield()) {
            multiplier = this.scaleTo / this.recipe.getYield();
        }

        for (Quantity i : this.ingredients) {
            // Each line carries the scaled amount text, the unit, the name and this recipe's id.
            GroceryLine line = new GroceriesBatchAddActivity.GroceryLine();
            line.amount = i.formatScaled(multiplier);
            line.unit = i.getUnit();
            line.name = i.getName();
            line.recipeId = this.recipe.getId();

            groceryLines.add(line);
        }

        Intent mainIntent = new Intent(getBaseContext(), GroceriesBatchAddActivity.class);
        // The list travels as a Serializable extra, so GroceryLine objects must be serializable
        // for the intent to be written.
        mainIntent.putExtra("GROCERYLINES", (Serializable) groceryLines);
        startActivity(mainIntent);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only successful results are handled; a cancelled camera or gallery leaves the recipe and
        // image row unchanged.
        if (resultCode == RESULT_OK) {
            // The camera has already written the photo into the recipe's image file.
            if (requestCode == 2003) {
                // New picture has been taken and saved to file

                // Now mark the file as dirtylocal
                SQLiteDatabase db = DataStore.getDatabase();
                // db.replace inserts a row for recipe-id.jpg with dirtylocal 1, dirtyremote 0 and
                // deleted 0, replacing any row that conflicts on a unique key.
                ContentValues cv = new ContentValues();
                cv.put("filename", "recipe-" + this.recipe.getId() + ".jpg");
                cv.put("dirtylocal", 1);
                cv.put("dirtyremote", 0);
                cv.put("deleted", 0);
                db.replace("image", null, cv);

                // Resize the image
                FoodPlannerUtils.resizeImageFile(this, this.recipe.getImageFile());

                // Clean up the recipe object
                this.recipe.setImageUrl(null);
                // The image url is cleared and saved after the file changes, then updateRatings
                // loads the header image again.
                DataStore.saveRecipe(this.recipe);

                // Update UI
                updateRatings();
            }
            if (requestCode == 2004) {
                try {
                    // The picked image is re-encoded as JPEG at quality 90 into the recipe's image
                    // file and then resized. If no bitmap can be read, nothing is written or
                    // recorded.
                    Bitmap x = loadBitmap(this, data.getData());
                    if (x == null) {
                        return;
                    }
                    FileOutputStream fos = new FileOutputStream(this.recipe.getImageFile());
                    // The stream is closed in finally even if compression throws.
                    try {
                        x.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                    } finally {
                        fos.close();
                    }

                    // Resize the image
                    FoodPlannerUtils.resizeImageFile(this, this.recipe.getImageFile());

                    // Now mark the file as dirtylocal
                    SQLiteDatabase db = DataStore.getDatabase();
                    ContentValues cv = new ContentValues();
                    cv.put("filename", "recipe-" + this.recipe.getId() + ".jpg");
                    cv.put("dirtylocal", 1);
                    cv.put("dirtyremote", 0);
                    cv.put("deleted", 0);
                    db.replace("image", null, cv);

                    // Clean up the recipe object
                    this.recipe.setImageUrl(null);
                    DataStore.saveRecipe(this.recipe);

                    // Update UI
                    updateRatings();
                } catch (FileNotFoundException e) {
                    // File, IO and null-pointer failures, such as a result without data, are only
                    // printed; the steps after the failing one are skipped.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recipe_view);
        initToolbar();

        // Cancel the notification with id 0
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(0);

        // Keeps the screen on while a recipe is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        username = prefs.getString("sync_user", null);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tabLayout = (TabLayout) this.findViewById(R.id.tabLayout);

        Intent i = getIntent();
        // Reads the recipe id and the optional scale target; a missing id gives 0. The recipe is
        // loaded before the pager is built so the working lists exist before any tab or refresh
        // runs.
        recipeId = i.getLongExtra("recipeid", 0);
        this.scaleTo = i.getDoubleExtra("scaleto", 0);
        recipe = DataStore.getRecipeById(recipeId);

        // With false this only splits the recipe just loaded into the working lists.
        loadRecipe(false);
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        pagerAdapter = new RecipePagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Keeps one page on each side of the current one alive.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);


        fab = (MovableFloatingActionButton) findViewById(R.id.fab);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fab.getLayoutParams();
        fab.setCoordinatorLayout(params);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Changing tabs hides the add button on the nutrition page and refreshes the
                // header and the newly shown tab.
                Log.e("Robin", "Page " + position);
                if (fab != null) {
                    if (position == 2) { // we are showing nutrition, remove + button
                        fab.setVisibility(View.GONE);
                    } else {
                        fab.setVisibility(View.VISIBLE);
                    }
                }
                refreshViews();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        if (fab != null) {
            fab.setVisibility(View.VISIBLE);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The add button asks the visible tab's fragment for its own add dialog; on
                    // the nutrition page the button is hidden and this does nothing.
                    if (viewPager.getCurrentItem() == 0) {
                        RecipeDetailFragment2 fragment = (RecipeDetailFragment2) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                        fragment.showAddDialog();
                    } else if (viewPager.getCurrentItem() == 1) {
                        RecipeDetailFragment3 fragment = (RecipeDetailFragment3) pagerAdapter.instantiateItem(viewPager, viewPager.getCurrentItem());
                        fragment.showAddMenu();
                    }
                }
            });
        }
        // The header is drawn once here; later changes redraw it through refreshViews.
        this.updateTitle();
        this.updateButtons();
        this.updateRatings();
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
                                           final int[] grantResults) {
        switch (requestCode) {
            case 3335:
                // An empty result array means the request was interrupted, so nothing happens.
                if (grantResults.length == 0) {
                    return;
                }
                // Granted launches the camera; denial shows an explanation dialog given the same
                // request code and permission.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                } else {
                    // Explain to the user that the feature is unavailable
                    showPermissionDialog(this, R.string.txt_info, R.string.txt_camera_permission_required, 3335, Manifest.permission.CAMERA,
                            shouldShowRequestPermissionRationale(Manifest.permission.CAMERA));
                }
                return;

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Edits all ingredients as one text block, one ingredient per line, prefilled from the
     * recipe's stored ingredient text.
     */
    public void editAllIngredients() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.recipe_ingredients_editall);

        LayoutInflater inflater = (LayoutInflater) getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.dialog_addingredientbatch, null);
        final EditText et = (EditText) view.findViewById(R.id.text);

        builder.setMessage(R.string.recipe_ingredients_help);
        // Initially prefill with existing ingredients
        et.setText(this.recipe.getIngredients());
        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The working list is rebuilt from the text, skipping empty lines, before
                // saveRecipe rejoins it; without the rebuild saveRecipe would write the old list
                // back.
                RecipeViewActivity.this.recipe.setIngredients(et.getText().toString());
                RecipeViewActivity.this.ingredients.clear();

                if (RecipeViewActivity.this.recipe.getIngredients() != null) {
                    String data[] = RecipeViewActivity.this.recipe.getIngredients().split("\r?\n");

                    for (String line : data) {
                        if (line.length() > 0) {
                            RecipeViewActivity.this.ingredients.add(new Quantity(line));
                        }
                    }
                }

                RecipeViewActivity.this.saveRecipe();
            }
        });
        // Help shows a detail dialog whose OK reopens this editor prefilled from the recipe again,
        // so text typed before opening help is not kept.
        builder.setNeutralButton(R.string.dialog_help, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Explain better what to do here
                AlertDialog.Builder builder = new AlertDialog.Builder(RecipeViewActivity.this);
                builder.setTitle(R.string.recipe_ingredients_editall);
                builder.setMessage(R.string.recipe_ingredients_help_detail);
                builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        editAllIngredients();
                    }
                });
                builder.show();
            }
        });
        builder.show();
    }

    /**
     * Edits the instruction text as one block; OK replaces the working list with its lines so
     * saveRecipe writes the new text.
     */
    public void editInstructions() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.recipe_addinstructions_title);

        LayoutInflater inflater = (LayoutInflater) getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.dialog_addingredientbatch, null);
        final EditText et = (EditText) view.findViewById(R.id.text);

        // Initially prefill with existing instruction
        et.setText(this.recipe.getInstructions());

        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RecipeViewActivity.this.recipe.setInstructions(et.getText().toString());
                RecipeViewActivity.this.instructions.clear();
                RecipeViewActivity.this.instructions.addAll(Arrays.asList(RecipeViewActivity.this.recipe.getInstructions().split("\r?\n")));
                RecipeViewActivity.this.saveRecipe();
            }
        });
        builder.show();
    }

    /**
     * Shows the tags one per line and merges the typed lines into the recipe's tags.
     */
    public void editTags() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.recipe_addtags_title);

        LayoutInflater inflater = (LayoutInflater) getBaseContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = inflater.inflate(R.layout.dialog_addingredientbatch, null);
        final EditText et = (EditText) view.findViewById(R.id.text);

        // Initially prefill with existing tags
        if (this.recipe.getTags() != null && this.recipe.getTags().length() > 0) {
            // Commas become newlines so each tag sits on its own line.
            String content = this.recipe.getTags().replaceAll(",", "\n");
            et.setText(content);
        } else {
            et.setText("");
        }

        builder.setView(view);
        builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Just add the new tags to the existing ones
                List<String> tagSet = RecipeViewActivity.this.recipe.getTagList();
                // Typed lines are lower-cased and added only when missing from the recipe's tag
                // list, so deleting a line here does not remove that tag.
                String data[] = et.getText().toString().toLowerCase().split("\r?\n");

                for (String newTag : data) {
                    if (!tagSet.contains(newTag)) {
                        tagSet.add(newTag);
                    }
                }
                // Written as a,b, with a comma after every tag; split then drops the trailing
                // empty piece when the tags are reloaded.
                StringBuffer sb = new StringBuffer();
                for (String line : tagSet) {
                    sb.append(line);
                    sb.append(",");
                }
                // Copy tags from text to recipe object
                RecipeViewActivity.this.recipe.setTags(sb.toString());

                // Reload tags from the recipe
                RecipeViewActivity.this.tags.clear();
                // The working tags are refreshed from the new text so saveRecipe does not write
                // back the old list.
                RecipeViewActivity.this.tags.addAll(Arrays.asList(RecipeViewActivity.this.recipe.getTags().split(",")));
                RecipeViewActivity.this.saveRecipe();

            }
        });

        builder.show();
    }

    /**
     * Saves a copy titled with -copy appended; only the fields set below are taken over, and
     * others, such as the shared id, keep the new Recipe's defaults.
     */
    public void copyRecipe() {
        if ((this.recipe != null)) {
            String title = this.recipe.getTitle() + "-copy";
            Recipe r = new Recipe();
            r.setTitle(title);
            // The id starts at the absolute hash of the new title and counts up until it is
            // positive and unused: if recipe 500 exists, 501 is tried next.
            int id = Math.abs(title.hashCode());
            while (id <= 0 || DataStore.getRecipeById(id) != null) {
                id++;
            }
            r.setId(id);
            r.setYield(this.recipe.getYield());
            r.setYieldUnit(this.recipe.getYieldUnit());
            r.setIngredients(this.recipe.getIngredients());
            r.setInstructions(this.recipe.getInstructions());
            r.setTags(this.recipe.getTags());
            r.setRating(this.recipe.getRating());
            r.setSource(this.recipe.getSource());
            r.setNutrition(this.recipe.getNutrition());
            r.setNotes(this.recipe.getNotes());
            r.setProtection(this.recipe.getProtection());
            r.setBookId(this.recipe.getBookId());
            r.setImageUrl(this.recipe.getImageUrl());
            r.setTempOven(this.recipe.getTempOven());
            r.setTimePrepare(this.recipe.getTimePrepare());
            r.setTimeCooking(this.recipe.getTimeCooking());
            r.setTimers(this.recipe.getTimers());
            r.setVideoUrl(this.recipe.getVideoUrl());

            DataStore.saveRecipe(r);

            // Confirms with a toast; the screen stays on the original recipe.
            showMessage(this, getResources().getString(R.string.text_copied), Toast.LENGTH_LONG);
        }
    }

    /**
     * Lists the recipe books except those with protection 1, sorted by title, and files this
     * recipe into the chosen one.
     */
    public void chooseBook() {
        final ArrayList<Book> saved = DataStore.getRecipeBooks();

        ArrayList<Book> books = new ArrayList<Book>();
        if (saved != null && !saved.isEmpty()) {
            for (Book book : saved) {
                // Books that are shared (protection 1) are not offered.
                if (book.getProtection() != 1) {
                    books.add(book);
                }
            }
            // Sorted by lower-cased title, so the order ignores capitals.
            Collections.sort(books, new Comparator<Book>() {

                @Override
                public int compare(Book lhs, Book rhs) {
                    return lhs.getTitle().toLowerCase().compareTo(rhs.getTitle().toLowerCase());
                }
            });

        }
        // Titles are listed in the sorted order.
        final String titles[] = new String[books.size()];
        for (int i = 0; i != books.size(); i++) {
            titles[i] = books.get(i).getTitle();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(RecipeViewActivity.this);
        builder.setTitle(R.string.recipes_books_title);
        builder.setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int selectedId) {
                // The chosen book is looked up again by title, so two books with one title resolve
                // to whichever DataStore returns for it.
                Book book = DataStore.getRecipeBookByTitle(titles[selectedId]);
                recipe.setBookId(book.getId());
                DataStore.saveRecipe(recipe);
            }
        });

        // Cancel sits on the positive button and only closes the dialog.
        builder.setPositiveButton(getResources().getString(R.string.dialog_cancel), new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.show();
    }

    public void deleteRecipe() {
        // Logs the action through trackContextClick, then asks for confirmation; Delete hands the
        // recipe to DataStore and closes this screen.
        trackContextClick("Delete recipe");
        final AlertDialog.Builder builder = new AlertDialog.Builder(RecipeViewActivity.this);

        builder.setTitle(R.string.plan_popup_delete_title);
        builder.setMessage(getString(R.string.plan_popup_delete_message, recipe.getTitle()));

        builder.setPositiveButton(R.string.dialog_delete,
                new android.content.DialogInterface.OnClickListener() {

                    public void onClick(android.content.DialogInterface dialog, int whichButton) {
                        DataStore.deleteRecipe(recipe);
                        finish();
                    }
                });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();

    }

    public void showEditMenu() {
        // The tabs save their own edits; reread them so a save here does not write back old lists.
        loadRecipe(true);
        final android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

        builder.setTitle(R.string.recipe_edit);
        // The menu order matches the switch cases below; adding or moving an option means changing
        // both.
        String[] options = new String[]{getResources().getString(R.string.recipe_edit_title),
                getResources().getString(R.string.recipe_setyield),
                getResources().getString(R.string.recipe_edit_timesandtemps),
                getResources().getString(R.string.recipe_edit_ingredients),
                getResources().getString(R.string.recipe_edit_instructions),
                getResources().getString(R.string.recipe_edit_notes),
                getResources().getString(R.string.recipe_edit_tags),
                getResources().getString(R.string.recipe_edit_source),
                getResources().getString(R.string.recipe_edit_videourl)};
        builder.setItems(options, new android.content.DialogInterface.OnClickListener() {
            public void onClick(android.content.DialogInterface dialog, int item) {
                switch (item) {
                    case 0: // Rename recipe
                        renameRecipe();
                        break;
                    case 1: // Yield
                        editYield();
                        break;
                    case 2: // Times & temperatures
                        editTimesAndTemps();
                        break;

                    case 3: // Ingredients
                        editIngredients();
                        break;

                    case 4: // Instructions / preparation
                        editInstructions();
                        break;
                    case 5: // Notes
                        editNotes();
                        break;
                    case 6: // Tags
                        editTags();
                        break;
                    case 7: // Source
                        editSource();
                        break;
                    case 8: // Video Url
                        editVideoUrl();
                        break;
                }
            }
        });
        builder.show();
    }

}

/*
 * Shows one recipe loaded from DataStore in a sectioned list and lets the user edit it through a
 * set of dialogs, launched from the action bar menu, the edit menu and long-press context menus.
 * onCreate reads the recipe id from the launching intent, splits the recipe's instruction text and
 * tags into the working lists instructions, ingredients and tags, and builds a SectionAdapter over
 * them. Every list edit changes those lists in memory and then calls saveRecipe, which joins them
 * back into the recipe's text fields before storing it; dialogs that edit single fields call
 * DataStore.saveRecipe directly. Results from the camera, gallery and history activities come back
 * through onActivityResult, matched by request code.
 */
package dk.gartania.madplan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.Ingredient;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.android.c.SectionAdapter;
import dk.gartania.madplan.android.c.SectionItem;
import dk.gartania.madplan.android.d.MediaScanner;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Displays a recipe
 * 
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class RecipeActivity extends MyActivity
{
  // Log tag shared by every Log call in this class.
  private static final String TAG = "FoodPlanner";
  
  // Instruction lines, split from the recipe's instruction text; saveRecipe joins them back with
  // newlines.
  ArrayList<String> instructions;
  // Working ingredient list; saveRecipe turns it back into the recipe's ingredient text, one line
  // per ingredient.
  ArrayList<Ingredient> ingredients;
  // Working tag list; saveRecipe stores it as a single comma-separated string.
  ArrayList<String> tags;
  // Requested yield to scale to, read from the "scaleto" extra; 0 means no scaling, and then the
  // subtitle and grocery amounts use the recipe's own yield.
  double scaleTo;
  Recipe recipe;
  SectionAdapter adapter;
  Set selectedItems = new HashSet();
  
  // The single list view that shows every recipe section and has the context menu registered on
  // it.
  private ListView listView;
  // Adapter position of the row last long-pressed, saved by onCreateContextMenu so that
  // onContextItemSelected knows which row the chosen action applies to.
  private int contextPosition;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    
    // Dismisses any notification posted with id 0 when this screen opens.
    NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    notificationManager.cancel(0);

    Intent intent = getIntent();
    intent.getAction();

    // Keeps the screen on while the recipe is shown.
    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    Bundle extras = this.getIntent().getExtras();
    long id = 0;
    // A missing or zero "recipeid" extra leaves recipe null, which sends the activity down the
    // not-found branch below.
    if (extras.getLong("recipeid", 0) != 0)
    {
      id = extras.getLong("recipeid");
      recipe = DataStore.getRecipe(id);
    }
    // Absent "scaleto" gives 0, meaning no scaling.
    scaleTo = extras.getDouble("scaleto", 0);

    if (recipe == null)
    {
      // Without a recipe there is nothing to show, so the activity reports this and closes itself
      // without building any views.
      Toast.makeText(this, R.string.recipe_notfound, Toast.LENGTH_SHORT).show();
      finish();
    }
    else
    {
      Log.d(TAG, "Showing recipe: " + recipe.getTitle());

      // Working copies are built before the adapter is created, because the sections below read
      // them through this activity.
      ingredients = recipe.getIngredients();
      instructions = new ArrayList<String>();

      if (recipe.getInstructions() != null)
      {
        // Splits on LF or CRLF, so text written on either kind of system gives one entry per line;
        // blank lines are dropped just below.
        instructions.addAll(Arrays.asList(recipe.getInstructions().split("\r?\n")));
      }
      removeEmptyStrings(instructions);
      tags = new ArrayList<String>();

      if (recipe.getTags() != null)
      {
        tags.addAll(recipe.getTagList()); 
      }
      removeEmptyStrings(tags);

      setContentView(R.layout.recipe);
      listView = (ListView)findViewById(R.id.list);
      registerForContextMenu(listView);
      adapter = new SectionAdapter();
      // Sections are added in display order: a header, then for each part a heading SectionItem
      // followed by the section holding its rows.
      adapter.addSection(new RecipeHeaderSection(this));
      adapter.addSection(new SectionItem(this, getString(R.string.recipe_edit_timesandtemps), getScaleTo(), new TimesSection(this)));
      adapter.addSection(new TimesSection(this)); 
      adapter.addSection(new SectionItem(this, this, getString(R.string.recipe_ingredients), getScaleTo()));
      adapter.addSection(new IngredientsSection(this));
      adapter.addSection(new SectionItem(this, this, getString(R.string.recipe_instructions), getScaleTo()));
      adapter.addSection(new InstructionsSection(this));
      adapter.addSection(new SectionItem(this, getString(R.string.recipe_notes), getScaleTo(), new NotesSection(this)));
      adapter.addSection(new NotesSection(this)); 
      adapter.addSection(new SectionItem(this, getString(R.string.recipe_tags), getScaleTo()));
      adapter.addSection(new TagsSection(this)); 
      adapter.addSection(new SectionItem(this, getString(R.string.recipe_nutrition), getScaleTo(), new NutritionSection(this)));
      adapter.addSection(new NutritionSection(this)); 
      adapter.addSection(new SectionItem(this, getString(R.string.recipe_source), getScaleTo(), new SourceSection(this)));
      adapter.addSection(new SourceSection(this)); 
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(new RecipeItemClickListener(this));
      // Fills allTags before the first tag dialog can be opened.
      loadAllTags();

      getSupportActionBar().setTitle(recipe.getTitle());
      recipe.getTags();
      updateSubtitle();
    }
  }

  /**
   * Get, and cache, the current set of tags used across all recipes.
   */
  private void loadAllTags()
  {
    // A TreeSet drops duplicate tags and keeps them sorted, so each tag appears once and in
    // alphabetical order in the add-tag spinner.
    TreeSet<String> tagsSet = new TreeSet<String>();
    ArrayList<Recipe> allRecipes = DataStore.getAllRecipes();
    for (Recipe tagsRecipe : allRecipes)
    {
      String recipeTags = tagsRecipe.getTags();
      // Recipes with a null or empty tag string are skipped, so getTagList is only called for
      // recipes that have tags.
      if ((recipeTags != null) && (recipeTags.length() > 0))
      {
        tagsSet.addAll(tagsRecipe.getTagList());
      }
    }
    allTags = Arrays.asList(tagsSet.toArray(new String[tagsSet.size()]));
  }

  // Builds the action-bar subtitle from the rating and the yield text; with neither present it
  // sets an empty subtitle.
  final void updateSubtitle()
  {
    String subtitle = "";

    if (recipe.getRating() > 0)
    {
      // The rating is multiplied by 5 and shown with no decimals, e.g. a rating of 0.8 gives "4/5
      // - ".
      NumberFormat format = NumberFormat.getInstance();
      format.setMaximumFractionDigits(0);
      subtitle += format.format(recipe.getRating() * 5) + "/5 - ";
    }

    if ((recipe.getYield() != 0) && (recipe.getYield() != Double.NaN))
    {
      String yieldStr = buildYieldText();

      subtitle += yieldStr;
    }
    getSupportActionBar().setSubtitle(subtitle);
  }

  // Produces the serving/yield part of the subtitle. With no yield unit it reads as servings, e.g.
  // "Serves: 4"; with a unit it reads as "Yield: 2.5 pounds". A NaN yield is shown as unknown
  // servings.
  private String buildYieldText()
  {
    NumberFormat format2 = NumberFormat.getInstance();
    // At most one decimal, so a yield of 2.25 is formatted as "2.2" or "2.3" depending on the
    // format's rounding.
    format2.setMaximumFractionDigits(1);
    
    String result = "";
    if (!Double.isNaN(recipe.getYield()))
    {
      if (recipe.getYieldUnit() == null || recipe.getYieldUnit().length() == 0)
      {
        result = getResources().getString(R.string.recipe_serves) + ": " + format2.format(recipe.getYield());
      }
      else
      {
        result = getResources().getString(R.string.recipe_yield) + ": " + format2.format(recipe.getYield()) + " "
            + recipe.getYieldUnit();
      }
    }
    else
    {
      result = getResources().getString(R.string.recipe_serves) + ": " + getString(R.string.unknown);
    }

    // The scaled-to part is added only when a scale was requested and it differs from the stored
    // yield, e.g. yield 4 and scaleTo 6 append " - Scaled to: 6".
    if (scaleTo != 0 && scaleTo != recipe.getYield())
    {
      result += " - " + getResources().getString(R.string.recipe_scaledto) + ": " + format2.format(scaleTo);
    }

    return result;
  }

  // Removes entries of length zero in place; entries holding only whitespace are kept. Removal
  // goes through the iterator so the list can be changed during the loop without a
  // ConcurrentModificationException.
  public static void removeEmptyStrings(ArrayList<String> data)
  {
    Iterator<String> iter = data.iterator();
    while (iter.hasNext())
    {
      if (iter.next().length() == 0)
      {
        iter.remove();
      }
    }
  }

  /* Creates the menu items */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    // Returns false when there is no recipe, so the menu is not shown at all.
    boolean result = false;
    MenuInflater inflater = getSupportMenuInflater();

    if (recipe != null)
    {
      inflater.inflate(R.menu.recipe_context_menu, menu);
      
      if(recipe != null && recipe.getVideoUrl() != null && recipe.getVideoUrl().length() != 0)
      {
        "null".equals(recipe.getVideoUrl());
      }
      
      recipe.isSquare();

      // The remove-image item (id 1006) is offered only while the recipe's image file is present
      // on disk.
      if(recipe != null && recipe.getImageFile() != null && recipe.getImageFile().exists())
      {
        menu.add(4, 1006, 99, R.string.recipe_removeimage);        
      }
      // History item with id 1010, handled in onOptionsItemSelected, which starts the history
      // screen with request code 0.
      menu.add(0, 1010, 99, "Open recipe history");
      
      result = true;
    }

    return result;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    
    // Returning from the recipe history
    if(requestCode == 0)
    {
      recipe = DataStore.getRecipe(recipe.getId());
      ingredients = recipe.getIngredients();
      instructions = new ArrayList<String>();

      if (recipe.getInstructions() != null)
      {
        instructions.addAll(Arrays.asList(recipe.getInstructions().split("\r?\n")));
      }
      removeEmptyStrings(instructions);
      tags = new ArrayList<String>();

      if (recipe.getTags() != null)
      {
        // Tags are split on commas here, the same separator saveRecipe uses to join them.
        tags.addAll(Arrays.asList(recipe.getTags().split(",")));
      }
      removeEmptyStrings(tags);
      adapter.notifyDataSetChanged();
    }
    
    if(resultCode == RESULT_OK)
    {
      // Image taken with the camera
      if(requestCode == 2003)
      {
        // Mark the recipe image as changed locally
        SQLiteDatabase db = DataStore.getDatabase();
        ContentValues vals = new ContentValues();
        
        vals.put("filename", "recipe-"+recipe.getId()+".jpg");
        vals.put("dirtylocal", 1);
        vals.put("dirtyremote", 0);
        vals.put("deleted", 0);
        // replace inserts or overwrites the image row for "recipe-<id>.jpg" with dirtylocal set to
        // 1 and dirtyremote and deleted set to 0.
        db.replace("image", null, vals);
        
        // Scan the new image into the media library
        MediaScanner.scanFile(this, recipe.getImageFile());
        
        // The image URL is cleared and the recipe saved so the recipe points at the local file
        // from now on.
        recipe.setImageUrl(null);
        DataStore.saveRecipe(recipe);
       
        adapter.notifyDataSetChanged();
      }
      
      // Image picked from the gallery
      if(requestCode == 2004)
      {
        try
        {
          // If the picked image cannot be resolved, loadBitmapFromUri returns null and the
          // compress call throws a NullPointerException, which the last catch handles; nothing is
          // written to disk then.
          Bitmap bitmap = loadBitmapFromUri(this, data.getData());
          ByteArrayOutputStream bytes = new ByteArrayOutputStream();
          // Encodes at JPEG quality 90 into memory first, so the file is only opened once encoding
          // has succeeded.
          if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes))
            throw new IOException("Could not encode image");
          FileOutputStream fos = new FileOutputStream(recipe.getImageFile());
          try
          {
            fos.write(bytes.toByteArray());
          }
          finally
          {
            // Closing in finally releases the file even if the write fails; the IOException still
            // reaches the catch below.
            fos.close();
          }
          
          // Scan the new image into the media library
          MediaScanner.scanFile(this, recipe.getImageFile());
          
          SQLiteDatabase db = DataStore.getDatabase();
          ContentValues vals = new ContentValues();
          
          // Same image-row bookkeeping as the camera branch, done only after the file has been
          // written.
          vals.put("filename", "recipe-"+recipe.getId()+".jpg");
          vals.put("dirtylocal", 1);
          vals.put("dirtyremote", 0);
          vals.put("deleted", 0);
          db.replace("image", null, vals);
          
          recipe.setImageUrl(null);
          DataStore.saveRecipe(recipe);

          adapter.notifyDataSetChanged();
        }
        catch (FileNotFoundException ex)
        {
          ex.printStackTrace();
        }
        catch (IOException ex)
        {
          ex.printStackTrace();
        }
        catch(NullPointerException ex)
        {
          ex.printStackTrace();
        }
      }
    }
  }
  
  // Resolves a content URI to a file path through the MediaStore DATA column and decodes that
  // file. Returns null when the query gives no cursor or any row count other than exactly one.
  public Bitmap loadBitmapFromUri(Context context, Uri uri)
  {
    Cursor cursor = null;
    try
    {
      String[] proj = new String[] { MediaStore.Images.Media.DATA };
      cursor = context.getContentResolver().query(uri, proj, null, null, null);
      if(cursor == null)
        return null;
      
      if(cursor.getCount() != 1)
        return null;
      
      cursor.moveToFirst();
      String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
      return BitmapFactory.decodeFile(filePath, null);
    }
    finally
    {
      // The cursor is closed in finally, so it is also released on the early null returns.
      if(cursor != null)
        cursor.close();
    }
  }

  /* Handles menu clicks */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    switch (item.getItemId())
    {
    case R.id.timer:
      showTimerDialog();
      return true;
      
    case R.id.addtogroceries:
      logMenuAction("Add to groceries");
      {
        ArrayList<GroceriesBatchAddActivity.GroceryLine> lines = new ArrayList<GroceriesBatchAddActivity.GroceryLine>();
        
        // Scale factor for grocery amounts: 1.0 unless both scaleTo and the yield are positive and
        // differ, e.g. scaleTo 6 with yield 4 gives 1.5.
        double factor = 1.0;
        if (scaleTo > 0 && recipe.getYield() > 0)
        {
          if (scaleTo != recipe.getYield())
          {
            factor = (scaleTo / recipe.getYield());
          }
        }
        
        // One grocery line per ingredient, with its amount scaled by factor and tagged with this
        // recipe's id.
        for (Ingredient i : ingredients)
        {
          GroceriesBatchAddActivity.GroceryLine l = new GroceriesBatchAddActivity.GroceryLine();
          l.amount = i.getScaledAmount(factor);
          l.unit = i.getUnit();
          l.name = i.getName();
          l.recipeId = recipe.getId();
          
          lines.add(l);
        }
        
        Intent intent = new Intent(this.getBaseContext(), GroceriesBatchAddActivity.class);
        // The whole list is passed as one extra under "GROCERYLINES".
        intent.putExtra("GROCERYLINES", lines);

        startActivity(intent);
        return true;
      }

      case R.id.recipe_edit:
        logMenuAction("Edit");
        showEditMenu();
        return true;
        
      // History
      case 1010:
      {
        logMenuAction("History");
        Intent intent = new Intent(this, RecipeHistoryActivity.class);
        intent.putExtra("recipeid", recipe.getId());
        
        // Request code 0 makes onActivityResult reload the recipe when the history screen closes.
        startActivityForResult(intent, 0);
        return true;
      }
      
      // Remove image
      case 1006:
      {
        logMenuAction("Remove image");
        // Removing the image is confirmed first; cancel leaves everything as it was.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.recipe_removeimage_sure);
        builder.setPositiveButton(R.string.dialog_ok, new OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            SQLiteDatabase db = DataStore.getDatabase();
            // On OK the image row and the file are both deleted and the URL is cleared, so the
            // recipe has no image left.
            db.delete("image", "filename=?", new String[] { "recipe-"+recipe.getId()+".jpg" });
            recipe.getImageFile().delete();
            recipe.setImageUrl(null);
            DataStore.saveRecipe(recipe);
            adapter.notifyDataSetChanged();
          }
        });
        builder.setNegativeButton(R.string.dialog_cancel, null);
        builder.show();
        return true;
      }
      
      // Rename
      case 1002:
        logMenuAction("Rename recipe");
        showRenameDialog();
        return true;
      
      // Add image
      case 1003:
        logMenuAction("Add image");
        showImageMenu(null);
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  // Offers a timer for each "name:minutes" entry in the recipe's comma-separated timer string,
  // plus a button for a blank timer.
  private void showTimerDialog()
  {
    // A recipe with no timer string gets one built from its cooking time, e.g. 45 minutes gives
    // "Cooking time:45"; with no cooking time it becomes empty. This is set on the recipe object
    // only; nothing here saves it.
    if(recipe.getTimers() == null)
    {
      recipe.setTimers("");
      if(recipe.getCookingTime() > 0)
      {
        recipe.setTimers("Cooking time:"+recipe.getCookingTime());
      }
    }
    final String[] parts = recipe.getTimers().split(",");
    List<String> strParts = new ArrayList<String>();
    final List<String> timeNames = new ArrayList<String>();
    final List<Integer> timeValues = new ArrayList<Integer>();
    
    for(String s : parts)
    {
      if(s.trim().length() > 0)
      {
        // Only entries with exactly one colon are used, e.g. "Bake:20" becomes the list item "Bake
        // (20 mins)"; other entries are skipped.
        String[] time = s.split(":");
        if(time.length == 2)
        {
          // The three lists are filled in step, so the index the dialog hands to onClick picks the
          // matching name and duration.
          timeNames.add(time[0]);
          strParts.add(time[0] + " (" + time[1] + " mins)");
          timeValues.add(Integer.parseInt(time[1]));
        }
      }
    }
    
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.recipe_select_timer);
    
    builder.setItems(strParts.toArray(new String[0]), new OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        Intent intent = new Intent(RecipeActivity.this.getBaseContext(), TimerActivity.class);
        intent.putExtra("TIMERNAME", timeNames.get(which));
        intent.putExtra("TIMERDURATION", timeValues.get(which).intValue());
        
        RecipeActivity.this.startActivity(intent);

      }
    });
    
    // Starts the timer screen with no name or duration extras.
    builder.setPositiveButton(R.string.recipe_newtimer, new OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        RecipeActivity.this.startActivity(new Intent(RecipeActivity.this.getBaseContext(), TimerActivity.class));
      }
    });
    
    builder.show();
  }

  // Reads a yield as a number with an optional unit after it. The recipe is saved and the subtitle
  // and list refreshed even when the input cannot be parsed.
  final void showYieldDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.recipe_setyield);
    builder.setMessage("For servings, just enter a number (4), for yield, enter amount and unit (2.5 pounds)");
    final EditText yieldText = new EditText(this);
    builder.setView(yieldText);
    builder.setPositiveButton(R.string.dialog_ok, new OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        // Amount first, the optional unit after it
        String[] parts = yieldText.getText().toString().trim().split("\\s+", 2);
        try
        {
          recipe.setYield(Double.parseDouble(parts[0].trim()));
          if(parts.length > 1)
          {
            recipe.setYieldUnit(parts[1].trim());
          }
          else
          {
            recipe.setYieldUnit("");
          }
        }
        catch(NumberFormatException ex)
        {
          // Input whose first part is not a number, including empty input, resets the yield to 0
          // with no unit.
          recipe.setYield(0);
          recipe.setYieldUnit("");
        }
        DataStore.saveRecipe(recipe);
        updateSubtitle();
        adapter.notifyDataSetChanged();
      }
    });
    builder.show();
  }
  
  final void showRenameDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    final EditText recipeName = new EditText(this);
    // Sizes the edit box to the window's measured width; the same is done in the other
    // single-field dialogs.
    recipeName.setWidth(this.getWindow().getDecorView().getMeasuredWidth());
    recipeName.setText(recipe.getTitle());
    builder.setTitle(R.string.recipe_rename_title);
    builder.setView(recipeName);
    builder.setPositiveButton(R.string.dialog_ok, new OnClickListener()
    {
      public void onClick(DialogInterface d, int which)
      {
        // The trimmed text is saved as the title even when it is empty.
        recipe.setTitle(recipeName.getText().toString().trim());
        DataStore.saveRecipe(recipe);

        getSupportActionBar().setTitle(recipe.getTitle());
      }
    });
    builder.setNegativeButton(R.string.dialog_cancel, null);
    builder.create().show();
  }

  // Edits the recipe source. The literal text "null" is treated as no source when the box is
  // filled in.
  final void showSourceDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    final EditText recipeSource = new EditText(this);
    recipeSource.setWidth(this.getWindow().getDecorView().getMeasuredWidth());
    if(recipe.getSource() != null && !recipe.getSource().equals("null"))
    {
      recipeSource.setText(recipe.getSource());
    }
    builder.setTitle(R.string.recipe_edit_source);
    builder.setView(recipeSource);
    builder.setPositiveButton(R.string.dialog_ok, new OnClickListener()
    {
      public void onClick(DialogInterface d, int which)
      {
        String oldSource = recipe.getSource();
        
        String newSource = recipeSource.getText().toString().trim();
        // The recipe is saved only when this test finds a change; e.g. an unchanged source skips
        // the save, while a null source replaced by empty text counts as a change because "" never
        // equals null.
        boolean sourceChanged = ((oldSource == null) && ("null".equals(newSource)))
            || ((newSource != null) && (!newSource.equals(oldSource)));
        // The new value is set on the in-memory recipe even when no save follows.
        recipe.setSource(newSource);

        if (sourceChanged)
        {
          DataStore.saveRecipe(recipe);
        }
      }
    });
    builder.setNegativeButton(R.string.dialog_cancel, null);
    builder.create().show();
  }
  
  // Edits the video URL, following the same rules as the source dialog: "null" counts as empty for
  // display, and a save happens only on a detected change.
  final void showVideoUrlDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    final EditText recipeVideoUrl = new EditText(this);
    recipeVideoUrl.setWidth(this.getWindow().getDecorView().getMeasuredWidth());
    if(recipe.getVideoUrl() != null && !recipe.getVideoUrl().equals("null"))
    {
      recipeVideoUrl.setText(recipe.getVideoUrl());
    }
    builder.setTitle(R.string.recipe_edit_videourl);
    builder.setView(recipeVideoUrl);
    builder.setPositiveButton(R.string.dialog_ok, new OnClickListener()
    {
      public void onClick(DialogInterface d, int which)
      {
        String oldUrl = recipe.getVideoUrl();
        String newUrl = recipeVideoUrl.getText().toString().trim();

        boolean urlChanged = ((oldUrl == null) && ("null".equals(newUrl)))
            || ((newUrl != null) && (!newUrl.equals(oldUrl)));
        recipe.setVideoUrl(newUrl);

        if (urlChanged)
        {
          DataStore.saveRecipe(recipe);
        }
      }
    });
    builder.setNegativeButton(R.string.dialog_cancel, null);
    builder.create().show();
  }
  
  final void showNotesDialog()
  {
    Log.d(TAG, "Editing recipe notes");
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    final EditText recipeNotes = new EditText(this);
    recipeNotes.setWidth(this.getWindow().getDecorView().getMeasuredWidth());
    // The box is prefilled only when the recipe reports that it has notes.
    if(recipe.hasNotes())
    {
      recipeNotes.setText(recipe.getNotes());
    }
    builder.setTitle(R.string.recipe_edit_notes);
    builder.setView(recipeNotes);
    builder.setPositiveButton(R.string.dialog_ok, new OnClickListener()
    {
      public void onClick(DialogInterface d, int which)
      {
        String oldNotes = recipe.getNotes();
        String newNotes = recipeNotes.getText().toString().trim();

        recipe.setNotes(newNotes);

        // Saves only when the text differs; a null old value with empty new text still counts as a
        // change.
        if (!newNotes.equals(oldNotes))
        {
          DataStore.saveRecipe(recipe);
        }
      }
    });
    builder.setNegativeButton(R.string.dialog_cancel, null);
    builder.create().show();
  }

  // Sorted unique tags of all recipes, filled by loadAllTags and used by the add-tag spinner.
  private List allTags;

  // Dialog for adding one tag, either typed or picked from the tags used by any recipe. The tag
  // list is reloaded first so tags added elsewhere since onCreate are offered.
  public void addTag(View view)
  {
    loadAllTags();

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);

    final Spinner categories = new Spinner(this);
    List<String> categoriesList = new ArrayList<String>();
    // A leading empty entry lets the spinner start with nothing chosen, so the text box stays
    // empty until the user picks a real tag.
    categoriesList.add("");
    categoriesList.addAll(allTags);

    categories.setAdapter(new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_item, categoriesList));

    final EditText category = new EditText(this);
    category.setSingleLine(true);
    category.setWidth(this.getWindow().getDecorView().getMeasuredWidth());
    builder.setTitle(R.string.recipe_dialog_addtag);
    builder.setMessage(R.string.recipe_dialog_addtag_message);
    builder.setView(layout);

    // The spinner is shown only when at least one existing tag is present beyond the empty entry.
    if (categoriesList.size() > 1)
    {
      layout.addView(categories);
    }
    layout.addView(category);

    categories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(AdapterView< ? > parent, View view, int position, long id)
      {
        // Picking a spinner entry copies it into the text box; the box's content is what gets
        // added.
        category.setText(categories.getSelectedItem().toString());
      }

      @Override
      public void onNothingSelected(AdapterView< ? > parent)
      {
      }
    });

    builder.setPositiveButton(R.string.dialog_add, new OnClickListener()
    {
      public void onClick(DialogInterface d, int which)
      {
        String tag = category.getText().toString().trim();
        // Blank input adds nothing. The tag is added without checking for duplicates.
        if (tag.length() > 0)
        {
          tags.add(tag);
          RecipeActivity.this.saveRecipe();
        }
        RecipeActivity.this.adapter.notifyDataSetChanged();
      }
    });

    // The neutral button switches to the one-tag-per-line editor.
    builder.setNeutralButton(R.string.dialog_edit_all, new OnClickListener()
    {
      public void onClick(DialogInterface d, int which)
      {
        RecipeActivity.this.showBatchTagsDialog();
      }
    });

    builder.setNegativeButton(R.string.dialog_cancel, null);
    builder.create().show();
  }

  // Edits all ingredients as text, one per line. Each non-blank line is parsed by the
  // Ingredient(String) constructor.
  public void showBatchIngredientsDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.recipe_ingredients_editall);
    LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View layout = inflater.inflate(R.layout.dialog_addingredientbatch, null);

    final EditText textBox = (EditText)layout.findViewById(R.id.text);
    builder.setMessage(R.string.recipe_ingredients_help);
    textBox.setText(recipe.getIngredientsText());
    builder.setView(layout);
    builder.setPositiveButton(R.string.dialog_ok, new OnClickListener()
    {
      public void onClick(DialogInterface d, int which)
      {
        String value = textBox.getText().toString().trim();
        try
        {
          String[] lines = value.split("\r?\n");
          ArrayList<Ingredient> newIngredients = new ArrayList<Ingredient>();

          for (String line : lines)
          {
            line = line.trim();
            if (line.length() == 0)
            {
              continue;
            }

            // Try to parse the line
            Ingredient ing = new Ingredient(line);
            newIngredients.add(ing);
          }

          // The working list is replaced only after every line has parsed, so a parse failure
          // leaves the old ingredients in place.
          ingredients = newIngredients;
          RecipeActivity.this.saveRecipe();
          RecipeActivity.this.adapter.notifyDataSetChanged();
        }
        catch (Exception ex)
        {
          AlertDialog.Builder builder = new AlertDialog.Builder(RecipeActivity.this);
          builder.setTitle(R.string.recipe_ingredients_helpmore);
          builder.setMessage(R.string.recipe_ingredients_helpmore_message);
          builder.setNeutralButton(R.string.dialog_ok, null);
          builder.show();
        }
      }
    });

    // The help button shows the same help text as the parse-failure path.
    builder.setNeutralButton(R.string.dialog_help, new OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        AlertDialog.Builder builder = new AlertDialog.Builder(RecipeActivity.this);
        builder.setTitle(R.string.recipe_ingredients_helpmore);
        builder.setMessage(R.string.recipe_ingredients_helpmore_message);
        builder.setNeutralButton(R.string.dialog_ok, null);
        builder.show();
      }
    });

    builder.show();
  }

  // Edits all tags as text, one per line: the stored comma-separated string is shown with each
  // comma replaced by a newline, and on OK each non-empty line becomes a tag.
  public void showBatchTagsDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.recipe_addtags_title);
    LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View layout = inflater.inflate(R.layout.dialog_addingredientbatch, null);

    final EditText textBox = (EditText)layout.findViewById(R.id.text);

    if (recipe.getTags() == null || recipe.getTags().length() <= 0)
    {
      textBox.setText("");
    }
    else
    {
      textBox.setText(recipe.getTags().replaceAll(",", "\n"));
    }
    builder.setView(layout);
    builder.setPositiveButton(R.string.dialog_ok, new OnClickListener()
    {
      public void onClick(DialogInterface d, int which)
      {
        String value = textBox.getText().toString().trim();

        String[] parts = value.split("\r?\n");
        // Lines are not trimmed one by one, so spaces inside a line stay part of that tag; only
        // lines that are entirely empty are dropped.
        tags = new ArrayList<String>(Arrays.asList(parts));
        removeEmptyStrings(tags);
        RecipeActivity.this.saveRecipe();
        RecipeActivity.this.adapter.notifyDataSetChanged();
      }
    });

    builder.show();
  }

  // Edits all instructions as one text block, one step per line; empty lines are dropped before
  // saving.
  public void showBatchInstructionsDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.recipe_addinstructions_title);
    LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View layout = inflater.inflate(R.layout.dialog_addingredientbatch, null);

    final EditText textBox = (EditText)layout.findViewById(R.id.text);
    textBox.setText(recipe.getInstructions());
    builder.setView(layout);
    builder.setPositiveButton(R.string.dialog_ok, new OnClickListener()
    {
      public void onClick(DialogInterface d, int which)
      {
        String value = textBox.getText().toString().trim();

        String[] parts = value.split("\r?\n");
        instructions = new ArrayList<String>(Arrays.asList(parts));
        removeEmptyStrings(instructions);
        RecipeActivity.this.saveRecipe();
        RecipeActivity.this.adapter.notifyDataSetChanged();
      }
    });

    builder.show();
  }

  // Adds an ingredient when index is negative, otherwise edits the ingredient at that position in
  // the working list, prefilling the four fields from it.
  public void showIngredientDialog(final View view, final int index)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.recipe_addingredient_title);
    LayoutInflater inflater = (LayoutInflater)getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View layout = inflater.inflate(R.layout.dialog_addingredient, null);

    final EditText amount = (EditText)layout.findViewById(R.id.amount);
    final EditText unit = (EditText)layout.findViewById(R.id.unit);
    final EditText name = (EditText)layout.findViewById(R.id.name);
    final EditText preparation = (EditText)layout.findViewById(R.id.preparation);

    if (index >= 0)
    {
      Ingredient ingredient = ingredients.get(index);
      amount.setText(ingredient.getAmount());
      unit.setText(ingredient.getUnit());
      name.setText(ingredient.getName());
      preparation.setText(ingredient.getPreparation());
    }

    // Caps the fields at 7, 6, 60 and 60 characters for amount, unit, name and preparation.
    amount.setFilters(new InputFilter[] { new InputFilter.LengthFilter(7) });
    unit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(6) });
    name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(60) });
    preparation.setFilters(new InputFilter[] { new InputFilter.LengthFilter(60) });

    builder.setView(layout);
    builder.setPositiveButton(R.string.dialog_add, new OnClickListener()
    {
      public void onClick(DialogInterface d, int which)
      {
        // A fresh Ingredient is built from the trimmed fields and either appended or put in place
        // of the old one at index.
        Ingredient ing = new Ingredient();
        ing.setAmount(amount.getText().toString().trim());
        ing.setUnit(unit.getText().toString().trim());
        ing.setName(name.getText().toString().trim());
        ing.setPreparation(preparation.getText().toString().trim());
        if (index < 0)
        {
          ingredients.add(ing);
        }
        else
        {
          ingredients.set(index, ing);
        }
        RecipeActivity.this.saveRecipe();
        RecipeActivity.this.adapter.notifyDataSetChanged();
      }
    });

    builder.create().show();
  }

  // Adds an instruction step when index is negative, otherwise replaces the step at index. The
  // trimmed text is stored as entered, even when it is empty.
  public void showInstructionDialog(final View view, final int index)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    final EditText instruction = new EditText(this);

    if (index >= 0)
    {
      instruction.setText(instructions.get(index));
    }
    instruction.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    instruction.setWidth(this.getWindow().getDecorView().getMeasuredWidth());
    builder.setTitle(R.string.recipe_addinstruction_header);
    builder.setMessage(R.string.recipe_addinstruction_message);
    builder.setView(instruction);
    builder.setPositiveButton(R.string.dialog_add, new OnClickListener()
    {
      public void onClick(DialogInterface d, int which)
      {
        if (index < 0)
        {
          instructions.add(instruction.getText().toString().trim());
        }
        else
        {
          instructions.set(index, instruction.getText().toString().trim());
        }
        RecipeActivity.this.saveRecipe();
        RecipeActivity.this.adapter.notifyDataSetChanged();
      }
    });
    builder.setNegativeButton(R.string.dialog_cancel, null);
    builder.create().show();
  }
  
  // Top-level edit menu. The order of items must match the case numbers in the click handler,
  // since the handler dispatches on position alone.
  private void showEditMenu()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.recipe_edit);

    final CharSequence[] items = { getResources().getString(R.string.recipe_edit_title),
        getResources().getString(R.string.recipe_setyield),
        getResources().getString(R.string.recipe_edit_timesandtemps),
        getResources().getString(R.string.recipe_edit_ingredients),
        getResources().getString(R.string.recipe_edit_instructions),
        getResources().getString(R.string.recipe_edit_notes),
        getResources().getString(R.string.recipe_edit_tags),
        getResources().getString(R.string.recipe_edit_source),
        getResources().getString(R.string.recipe_edit_videourl)};

    builder.setItems(items, new OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
          case 0:
            showRenameDialog();
            break;
          case 1:
            showYieldDialog();
            break;
          case 2:
            showTimesDialog();
            break;
          case 3:
            showIngredientsMenu();
            break;
          case 4:
            showBatchInstructionsDialog();
            break;
          case 5:
            showNotesDialog();
            break;
          case 6:
            showBatchTagsDialog();
            break;
          case 7:
            showSourceDialog();
            break;
          case 8:
            showVideoUrlDialog();
            break;
        }
      }
    });

    builder.show();
  }
  
  // Edits cooking time and oven temperature as whole numbers; a value of 0 is shown as an empty
  // box.
  final void showTimesDialog()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.recipe_edit_timesandtemps);

    LinearLayout layout = new LinearLayout(this);
    layout.setOrientation(LinearLayout.VERTICAL);
    
    final EditText cookingTime = new EditText(this);
    final EditText ovenTemp = new EditText(this);
    
    ovenTemp.setHint(R.string.recipe_oventemp);
    if(recipe.getOvenTemperature() != 0)
      ovenTemp.setText(""+recipe.getOvenTemperature());
    
    cookingTime.setHint(R.string.recipe_cookingtime);
    if(recipe.getCookingTime() != 0)
      cookingTime.setText(""+recipe.getCookingTime());
    
    TextView cookingTimeLabel = new TextView(this);
    cookingTimeLabel.setText(R.string.recipe_cookingtime);
    layout.addView(cookingTimeLabel);
    layout.addView(cookingTime);

    TextView ovenTempLabel = new TextView(this);
    ovenTempLabel.setText(R.string.recipe_oventemp);
    layout.addView(ovenTempLabel);
    layout.addView(ovenTemp);
    
    ScrollView sv = new ScrollView(this);
    sv.addView(layout);
    
    builder.setView(sv);
    
    builder.setPositiveButton(R.string.dialog_ok, new OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which)
      {
        int time;
        boolean changed = false;
        try
        {
          // A positive number is stored, a zero or negative number leaves the value untouched, and
          // text that does not parse, including an empty box, resets it to 0. E.g. "abc" sets the
          // cooking time to 0 and marks the recipe changed.
          time = Integer.parseInt(cookingTime.getText().toString());
          if(time > 0)
          {
            recipe.setCookingTime( time);
            changed = true;
          }
        }
        catch(Exception ex)
        {
          recipe.setCookingTime(0);
          changed = true;
        }
        
        try
        {
          time = Integer.parseInt(ovenTemp.getText().toString());
          if(time > 0)
          {
            recipe.setOvenTemperature( time);
            changed = true;
          }
        }
        catch(Exception ex)
        {
          recipe.setOvenTemperature(0);
          changed = true;
        }
        
        // The recipe is saved only if either field was set or reset.
        if(changed)
          DataStore.saveRecipe(recipe);
      }
    });
    
    builder.show();
  }

  final void showIngredientsMenu()
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.recipe_edit_ingredients);
    
    final CharSequence[] items = {
        getResources().getString(R.string.recipe_ingredient_add),
        getResources().getString(R.string.recipe_ingredients_editall) };

    builder.setItems(items, new OnClickListener()
    {
      public void onClick(DialogInterface d, int item)
      {
        switch (item)
        {
        case 0:
          // A null view and index -1 open the ingredient dialog in add mode.
          RecipeActivity.this.showIngredientDialog(null, -1);
          break;
        case 1:
          RecipeActivity.this.showBatchIngredientsDialog();
          break;
        }
      }
    });

    builder.show();
  }
  
  // Picks the recipe image source: camera, gallery, or removal. The camera and gallery results
  // come back to onActivityResult under request codes 2003 and 2004.
  private void showImageMenu(View view)
  {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.recipe_image);

    final CharSequence[] items = { 
        getResources().getString(R.string.recipe_image_camera),
        getResources().getString(R.string.recipe_image_gallery),
        getResources().getString(R.string.recipe_image_remove)};

    builder.setItems(items, new OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case 0:
          Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
          // EXTRA_OUTPUT makes the camera write the full image straight into the recipe's image
          // file, so the result intent carries no image data.
          intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(recipe.getImageFile()));

          startActivityForResult(intent, 2003);
          break;
          
        case 1:
          intent = new Intent(Intent.ACTION_PICK);
          intent.setType("image/*");
          startActivityForResult(intent, 2004);
          break;
        case 2:
          // Removal here deletes the file only and refreshes the list; the image row and the image
          // URL are left as they are.
          if(recipe.getImageFile().exists())
          {
            recipe.getImageFile().delete();
          }
          adapter.notifyDataSetChanged();
          break;
        }
      }
    });

    builder.show();
  }
  
  private String joinLines(List<String> ingredients)
  {
    return joinWithSeparator(ingredients, "\n");
  }

  // Joins each ingredient's text form with newlines, in the same one-per-line layout the batch
  // ingredient dialog reads back.
  private String ingredientsToText(List<Ingredient> ingredients)
  {
    StringBuilder sb = new StringBuilder();

    for (Ingredient i : ingredients)
    {
      if (sb.length() > 0)
      {
        sb.append("\n");
      }
      sb.append(i.toText());
    }

    return sb.toString();
  }

  // Puts the separator between entries only; an empty list gives "". A separator is added only
  // once the builder is non-empty, so leading empty strings vanish: ["", "b"] with "," gives "b".
  private String joinWithSeparator(List<String> data, String separator)
  {
    StringBuilder sb = new StringBuilder();

    for (String s : data)
    {
      if (sb.length() > 0)
      {
        sb.append(separator);
      }
      sb.append(s);
    }

    return sb.toString();
  }

  // Writes the three working lists back into the recipe's text fields and stores it. Any change to
  // instructions, ingredients or tags must be followed by this call or it stays in memory only.
  final void saveRecipe()
  {
    recipe.setIngredientsText(ingredientsToText(ingredients));
    recipe.setInstructions(joinLines(instructions));
    recipe.setTags(joinWithSeparator(tags, ","));

    DataStore.saveRecipe(recipe);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    // The pressed position is kept in contextPosition because the chosen item comes back later in
    // onContextItemSelected without it.
    AdapterView.AdapterContextMenuInfo ai = (AdapterView.AdapterContextMenuInfo)menuInfo;
    contextPosition = ai.position;

    // Rows of view type 4 hold an Ingredient, 6 an instruction string and 10 a tag string, as the
    // casts below show; other rows get no menu items.
    if (adapter.getItemViewType(ai.position) == 4)
    {
      Ingredient ingredient = (Ingredient)adapter.getItem(ai.position);
      menu.setHeaderTitle(ingredient.getName());
      // The third argument sets order, so edit (order 0) is listed above delete (2) and
      // add-to-groceries (3).
      menu.add(0, 101, 2, R.string.recipe_context_deleteingredient);
      menu.add(0, 102, 0, R.string.recipe_context_editingredient);
      menu.add(0, 103, 3, R.string.recipe_context_addingredienttogroceries);
    }

    if (adapter.getItemViewType(ai.position) == 6)
    {
      String inst = (String)adapter.getItem(contextPosition);
      menu.setHeaderTitle(inst);
      menu.add(0, 102, 0, R.string.recipe_context_editinstruction);
      menu.add(0, 101, 2, R.string.recipe_context_deleteinstruction);
    }

    if (adapter.getItemViewType(ai.position) == 10)
    {
      String tag = (String)adapter.getItem(contextPosition);
      menu.setHeaderTitle(tag);
      menu.add(0, 101, 2, R.string.recipe_remove_tag);
    }
  }

  @Override
  public boolean onContextItemSelected(android.view.MenuItem item)
  {
    switch (item.getItemId())
    {

      case 101: // Delete
        if (adapter.getItemViewType(contextPosition) == 4)
        {
          logContextAction("Remove ingredient");
          // remove(Object) deletes the first equal element, so with duplicate entries the first
          // match goes, not necessarily the pressed row.
          ingredients.remove(adapter.getItem(contextPosition));
          adapter.notifyDataSetChanged();
        }

        if (adapter.getItemViewType(contextPosition) == 6)
        {
          logContextAction("Remove instruction");
          instructions.remove(adapter.getItem(contextPosition));
          adapter.notifyDataSetChanged();
        }

        if (adapter.getItemViewType(contextPosition) == 10)
        {
          logContextAction("Remove tag");
          tags.remove(adapter.getItem(contextPosition));
          adapter.notifyDataSetChanged();
        }

        // Saves after any delete, whichever row type matched.
        saveRecipe();

        return true;

      case 102: // Edit
        if (adapter.getItemViewType(contextPosition) == 4)
        {
          Ingredient ingredient = (Ingredient)adapter.getItem(contextPosition);
          // indexOf finds the first equal element, so with duplicates the edit dialog opens on the
          // first one.
          RecipeActivity.this.showIngredientDialog(null, ingredients.indexOf(ingredient));
        }

        if (adapter.getItemViewType(contextPosition) == 6)
        {
          String inst = (String)adapter.getItem(contextPosition);
          RecipeActivity.this.showInstructionDialog(null, instructions.indexOf(inst));
        }

        return true;
      case 103: // Add to groceries
        if (adapter.getItemViewType(contextPosition) == 4)
        {
          Ingredient ingredient = (Ingredient)adapter.getItem(contextPosition);

          ArrayList<GroceriesBatchAddActivity.GroceryLine> lines = new ArrayList<GroceriesBatchAddActivity.GroceryLine>();

          // Same scale factor as the add-to-groceries menu item: 1.0 unless scaleTo and yield are
          // both positive and differ.
          double factor = 1.0;
          if (scaleTo > 0 && recipe.getYield() > 0)
          {
            if (scaleTo != recipe.getYield())
            {
              factor = (scaleTo / recipe.getYield());
            }
          }

          GroceriesBatchAddActivity.GroceryLine l = new GroceriesBatchAddActivity.GroceryLine();
          l.amount = ingredient.getScaledAmount(factor);
          l.unit = ingredient.getUnit();
          l.name = ingredient.getName();
          l.recipeId = recipe.getId();

          lines.add(l);

          Intent intent = new Intent(this.getBaseContext(), GroceriesBatchAddActivity.class);
          intent.putExtra("GROCERYLINES", lines);

          startActivity(intent);
        }
        return true;
    }

    return false;
  }

  // Starts this activity with the "recipeid" extra that onCreate reads; the caller gets a result
  // under its own requestCode.
  public static void startForRecipe(Activity activity, long recipeId, int requestCode)
  {
    Intent intent = new Intent(activity, RecipeActivity.class);
    intent.putExtra("recipeid", recipeId);
    
    activity.startActivityForResult(intent, requestCode);
  }

  // Overrides a MyActivity hook, returning true for this screen.
  @Override
  protected boolean isAutoSyncEnabled()
  {
    return true;
  }
  @Override
  protected int getTimeoutSeconds()
  {
    // 30 * 60 = 1800 seconds, i.e. 30 minutes.
    return 30 * 60;
  }
}

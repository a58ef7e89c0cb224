package dk.gartania.madplan.android;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.Recipe;

/**
 * The recipe screen as every launcher starts it (extras "recipeid" and "scaleto"). Its options
 * menu offers rename, remove image and history, which the tab shown handles, and add image.
 */
public class RecipeActivity2 extends RecipeViewActivity {

    /**
     * The result comes back to the caller's onActivityResult under requestcode.
     */
    public static void openRecipe(Activity activity, long id, int requestcode) {
        Intent intent = new Intent(activity, RecipeActivity2.class);
        intent.putExtra("recipeid", id);
        activity.startActivityForResult(intent, requestcode);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Recipe recipe = DataStore.getRecipeById(getIntent().getLongExtra("recipeid", 0));
        if (recipe == null) {
            return false;
        }
        menu.add(0, 1002, 99, R.string.recipe_rename_title);
        menu.add(0, 1003, 99, R.string.recipe_image);
        // "Remove image" is offered only when an image file exists on disk.
        if (recipe.getImageFile() != null && recipe.getImageFile().exists()) {
            menu.add(4, 1006, 99, R.string.recipe_removeimage);
        }
        menu.add(0, 1010, 99, R.string.recipe_history);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 1002, 1006 and 1010 go on to the fragment of the page shown
        if (item.getItemId() == 1003) {
            chooseImage(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

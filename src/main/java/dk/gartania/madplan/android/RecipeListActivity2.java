package dk.gartania.madplan.android;

/**
 * The recipe list as Home, its dashboard tile and the push notifications start it.
 */
public class RecipeListActivity2 extends RecipeListActivity {
}

/*
 * Pairs a Recipe with the meal category and amount chosen for one day, and passes id, title, yield
 * and ingredients through to that recipe. DayPlan.load creates one for each resolved entry and
 * then sets its category and amount.
 */
package dk.gartania.madplan.android.model;

import java.text.NumberFormat;
import java.util.ArrayList;

public class PlannedRecipe {
  private String category;
  private Recipe recipe;
  private double amount;

  /**
   * The recipe must be non-null, because most methods here call it without a check.
   */
  public PlannedRecipe(Recipe recipe) {
    this.recipe = recipe;
  }

  public long getRecipeId() {
    return recipe.getId();
  }

  public String getRecipeName() {
    return recipe.getTitle();
  }

  public String getCategory() {
    return category;
  }

  public Recipe getRecipe() {
    return recipe;
  }

  public ArrayList<Quantity> getIngredients() {
    return recipe.getIngredientList();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (PlannedRecipe.class != obj.getClass())
      return false;
    PlannedRecipe other = (PlannedRecipe) obj;
    // Compares only recipe ids, so the same recipe planned under two categories counts as equal.
    if (getRecipeId() != other.getRecipeId())
      return false;
    return true;
  }

  public double getAmount() {
    return amount;
  }

  public String getDisplayName() {
    return recipe.getTitle();
  }

  /**
   * The amount is shown only when above 0, with at most one fraction digit in the default locale.
   * For "Soup" with amount 2.5 this gives "Soup  (2.5 servings)" with unit "servings", "Soup
   * (2.5)" with no unit, and just "Soup" when the amount is 0.
   */
  public String toDisplayString() {
    NumberFormat nf = NumberFormat.getInstance();
    nf.setMaximumFractionDigits(1);
    return getDisplayName() + (getUnit() == null || getUnit().length() == 0 ? (amount > 0 ? " (" + nf.format(amount) + ")" : "") : (amount > 0 ? "  (" + nf.format(amount) + " " + getUnit() + ")" : ""));
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (int) (recipe.getId() ^ (recipe.getId() >>> 32));
    return result;
  }

  public double getServingSize() {
    return recipe.getYield();
  }

  public String getUnit() {
    return recipe.getYieldUnit();
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public void setAmount(double amount) {
    this.amount = amount;
  }

}

package dk.gartania.madplan.android.pojo;

/**
 * One nutrient of a recipe as the server's getnutritions call lists it (read by Gson). The
 * nutrition tab splits toString() at "::" into label and value.
 */
public class RecipeNutrition {

	private String name;
	private String value;
	private String unit;

	@Override
	public String toString() {
		return name + "::" + value + (unit != null && unit.length() > 0 ? " " + unit : "");
	}
}

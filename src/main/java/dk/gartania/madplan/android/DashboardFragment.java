/*
 * Builds the home screen. It inflates the dashboard layout and, when the "dark_theme" preference
 * is on, swaps each button's icon for a light variant. Each button then opens one screen through
 * the fragment's startActivity. The Intents name their target class against getAppContext().
 */
package dk.gartania.madplan.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class DashboardFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_dashboard_new, container, false);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        // Defaults to false, so the icons from the layout are kept unless the dark theme was
        // chosen.
        final boolean dark = pref.getBoolean("dark_theme", false);

        if(dark) {
            ((Button)view.findViewById(R.id.home_btn_plan)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_plan_light, 0, 0);
            ((Button)view.findViewById(R.id.home_btn_recipes)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_recipes_light, 0, 0);
            ((Button)view.findViewById(R.id.home_btn_shopping)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_shopping_light, 0, 0);
            ((Button)view.findViewById(R.id.home_btn_inventory)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_inventory_light, 0, 0);
            ((Button)view.findViewById(R.id.home_btn_mealplans)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_mealplans_light, 0, 0);
            ((Button)view.findViewById(R.id.home_btn_store)).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_store_light, 0, 0);
        }

        view.findViewById(R.id.home_btn_plan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getAppContext(), PlanListOldActivity.class));
            }
        });

        view.findViewById(R.id.home_btn_recipes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getAppContext(), RecipeListActivity2.class));
            }
        });

        view.findViewById(R.id.home_btn_shopping).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getAppContext(), GroceriesActivity.class));
            }
        });

        view.findViewById(R.id.home_btn_inventory).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getAppContext(), PantryListActivity.class));
            }
        });
        view.findViewById(R.id.home_btn_mealplans).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getAppContext(), MealPlanListActivity.class));
            }
        });

        // A view keeps only its latest click listener, so this replaces the one set just above.
        // Both open MealPlanListActivity.
        view.findViewById(R.id.home_btn_mealplans).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getAppContext(), MealPlanListActivity.class));
            }
        });

        // The last button opens StoreActivity. Every button id used here must exist in
        // fragment_dashboard_new, or findViewById returns null.
        view.findViewById(R.id.home_btn_store).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getAppContext(), StoreActivity.class));
            }
        });

        return view;
    }
}

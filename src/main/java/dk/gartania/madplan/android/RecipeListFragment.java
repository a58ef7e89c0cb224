/*
 * Shows the recipe list as a single-choice list fragment, taking its adapter and selection
 * handling from a host activity that must implement RecipeSelectionListener. A click reports the
 * position to the host and marks the tapped row with a gray background, putting the previous row's
 * background back. The checked position survives recreation under curChoice. After a restore, that
 * row is marked through the adapter's item state and reported to the host, and the next click on a
 * different row clears the mark.
 */
package dk.gartania.madplan.android;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import dk.gartania.madplan.android.util.FoodPlannerUtils;

public class RecipeListFragment extends ListFragment {
    /**
     * The row view currently painted gray, kept with its earlier background so the next click can
     * restore it.
     */
    public View checkedView;
    public Drawable checkedBackground;
    /**
     * -1 means no row is checked.
     */
    private int checkedPosition = -1;
    /**
     * Row marked through the adapter after a restore rather than painted by a click; -1 when there
     * is none.
     */
    private int highlightedPosition = -1;
    private RecipeSelectionListener listener;

    private RecipeListActivity2.RecipeListAdapter adapter;

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (position >= 0) {
            // A restored mark on another row is cleared and the list redrawn before the clicked
            // row is painted.
            if ((highlightedPosition != -1) && (highlightedPosition != position)) {
                adapter.setItemState(highlightedPosition, false);
                adapter.notifyDataSetChanged();
                highlightedPosition = -1;
            }

            checkedPosition = position;
            this.getListView().setItemChecked(checkedPosition, true);
            listener.onItemSelected(checkedPosition);

            if (checkedView != null) {
                checkedView.setBackgroundDrawable(checkedBackground);
            }

            checkedView = v;
            // The row's own background is saved before it is replaced, so it can be restored when
            // another row is clicked.
            checkedBackground = v.getBackground();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            final boolean darkTheme = prefs.getBoolean("dark_theme", false);
            // Dark theme gets dark gray, otherwise light gray.
            final int color = darkTheme ? Color.DKGRAY : Color.LTGRAY;
            v.setBackgroundDrawable(new ColorDrawable(color));
            adapter.setItemState(position, false);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onAttach runs before this and sets the listener, so the host's adapter is available
        // here.
        adapter = listener.getAdapter();
        setListAdapter(adapter);
        registerForContextMenu(getListView());

        if (savedInstanceState != null) {
            // Restore last state for checked position.
            checkedPosition = savedInstanceState.getInt("curChoice", -1);
        }
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        final int sepWidth = FoodPlannerUtils.dpToPx(3);
        getListView().setDivider(new ColorDrawable(Color.TRANSPARENT));
        getListView().setDividerHeight(sepWidth);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getListView()
                    .setBackground(
                            getActivity().getResources().getDrawable(
                                    R.drawable.bg_recipe_list));
        } else {
            getListView()
                    .setBackgroundDrawable(
                            getActivity().getResources().getDrawable(
                                    R.drawable.bg_recipe_list));
        }

        // A restored selection is applied only when the adapter holds items.
        if ((adapter != null) && (!adapter.isEmpty()) && (checkedPosition >= 0)) {
            adapter.setItemState(checkedPosition, true);
            highlightedPosition = checkedPosition;
            listener.onItemSelected(highlightedPosition);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails at attach time with a
            // ClassCastException naming the activity.
            listener = (RecipeSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnItemSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("curChoice", checkedPosition);
    }

    public interface RecipeSelectionListener {
        public void onItemSelected(int position);

        public RecipeListActivity2.RecipeListAdapter getAdapter();
    }
}

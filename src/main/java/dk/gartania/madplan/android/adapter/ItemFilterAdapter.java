/*
 * Drop-down adapter over Unit values that narrows its contents to the Units matching a typed
 * query. The constructor keeps the full list in allItems. The Filter computes matches from that
 * copy through FoodPlannerUtils.filterByQuery, and publishResults then clears the adapter and adds
 * the matches back. Each row and each chosen result is rendered with
 * FoodPlannerUtils.getDisplayName.
 */
package dk.gartania.madplan.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import dk.gartania.madplan.android.model.Unit;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.util.ArrayList;
import java.util.List;

public class ItemFilterAdapter extends ArrayAdapter<Unit> {

	private List<Unit> items;

	private Context context;
	private int layoutResId;

	public ItemFilterAdapter(Context context, int layoutResId, ArrayList<Unit> invoiceItemList) {
		super(context, layoutResId, invoiceItemList);
		// items is the same list handed to the ArrayAdapter constructor, so getItem and getCount
		// read the list that clear and add change during filtering.
		this.items = invoiceItemList;
		this.context = context;
		this.layoutResId = layoutResId;
		// A separate copy, so clearing the shown list while filtering still leaves the full set
		// for the next query.
		allItems = new ArrayList<Unit>(invoiceItemList); // I am passing all the values first time
		filteredItems = new ArrayList<Unit>();
	}

	public Unit getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * The position serves as the id, so ids are not stable across filtering.
	 */
	public long getItemId(int position) {
		return position;
	}

	private List<Unit> allItems;
	private List<Unit> filteredItems;
	// actual filter adapter FUNCTIONALITY
	private Filter filter = new Filter() {

		@Override
		public CharSequence convertResultToString(Object resultValue) {
			return FoodPlannerUtils.getDisplayName((Unit) resultValue);
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = null;

			// A null constraint yields an empty FilterResults with count 0, which publishResults
			// handles by clearing the list.
			if (constraint != null) {
				// the filtered list engine
				filteredItems = new ArrayList<Unit>(FoodPlannerUtils.filterByQuery(constraint.toString(), allItems));

				results = new FilterResults();
				results.values = filteredItems;
				results.count = filteredItems.size();
			} else {
				results = new FilterResults();
			}

			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			ArrayList<Unit> filteredList = (ArrayList<Unit>) results.values;
			// With one or more matches the adapter is cleared and refilled one Unit at a time.
			// Zero matches leave it empty.
			if (results != null && results.count > 0) {

				clear();
				for (Unit c : filteredList) {

					add(c);
					notifyDataSetChanged();
				}
			} else {
				clear();
				notifyDataSetChanged();
			}
		}
	};

	@Override
	public Filter getFilter() {
		return filter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		try {

			// Reuses the recycled row when one is given. Inflating goes through the Activity's
			// inflater, so the context must be an Activity.
			if (null == convertView) {
				convertView = ((Activity) this.context).getLayoutInflater().inflate(this.layoutResId, parent, false);
			}

			// The cast requires the layout's root view to be a TextView. Any exception is printed
			// and the row is returned as it stands.
			Unit invoiceItem = getItem(position);
			((TextView) convertView).setText(FoodPlannerUtils.getDisplayName(invoiceItem));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;

	}
}

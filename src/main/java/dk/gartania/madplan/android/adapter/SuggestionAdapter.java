/*
 * Autocomplete adapter over ShoppingListItem values. It keeps only the items whose name starts
 * with the typed text, ignoring case. The constructor keeps the full list in allItems, and the
 * Filter matches against that copy on each query. publishResults then clears the adapter and adds
 * the matches back. Both rows and chosen results are shown by item name.
 */
package dk.gartania.madplan.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import dk.gartania.madplan.android.model.ShoppingListItem;

import java.util.ArrayList;
import java.util.List;

public class SuggestionAdapter extends ArrayAdapter<ShoppingListItem> {

	private List<ShoppingListItem> items;

	private Context context;
	private int layoutResId;

	public SuggestionAdapter(Context context, int layoutResId, ArrayList<ShoppingListItem> invoiceItemList) {
		super(context, layoutResId, invoiceItemList);
		// items is the list handed to the ArrayAdapter constructor, so getItem and getCount read
		// the list that clear and add change.
		this.items = invoiceItemList;
		this.context = context;
		this.layoutResId = layoutResId;
		// Kept apart from the shown list, so later queries still search every item after a filter
		// has cleared the adapter.
		allItems = new ArrayList<ShoppingListItem>(invoiceItemList); // I am passing all the values first time
		filteredItems = new ArrayList<ShoppingListItem>();
	}

	public ShoppingListItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	public long getItemId(int position) {
		return position;
	}

	private List<ShoppingListItem> allItems;
	private List<ShoppingListItem> filteredItems;
	// actual filter adapter FUNCTIONALITY
	private Filter filter = new Filter() {

		@Override
		public CharSequence convertResultToString(Object resultValue) {
			return ((ShoppingListItem) resultValue).getName();
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			FilterResults results = null;

			// A null constraint gives an empty FilterResults with count 0, which clears the
			// adapter.
			if (constraint != null) {
				// the filtered list engine
				List<ShoppingListItem> filteredItems = new ArrayList<ShoppingListItem>();
				for (ShoppingListItem itemsInvoiceItem : allItems) {
					// Both sides are lowercased and only a prefix counts. The text "mi" matches
					// "Milk" and "mint" but not "Almond milk".
					if (itemsInvoiceItem.getName().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
						filteredItems.add(itemsInvoiceItem);
					}
				}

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
			ArrayList<ShoppingListItem> filteredList = (ArrayList<ShoppingListItem>) results.values;
			// With zero matches the adapter is cleared. Otherwise it is cleared and refilled with
			// the matches.
			if (results != null && results.count > 0) {

				clear();
				// Loops over a copy, so the iteration does not depend on changes that clear and
				// add make to backing lists.
				for (ShoppingListItem c : new ArrayList<ShoppingListItem>(filteredList)) {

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

			// Inflates through the Activity's inflater only when no recycled row is given, so the
			// context must be an Activity.
			if (null == convertView) {
				convertView = ((Activity) this.context).getLayoutInflater().inflate(this.layoutResId, parent, false);
			}

			// The root of the row layout must be a TextView for this cast. Failures are printed,
			// and the row is returned as it stands.
			ShoppingListItem invoiceItem = getItem(position);
			((TextView) convertView).setText(invoiceItem.getName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return convertView;

	}
}

package dk.gartania.madplan.android.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows several adapters one after another in a single list. The view type of a row is the index
 * of the adapter it comes from, so the recipe screens tell their sections apart by it.
 */
public class CombinedListAdapter extends BaseAdapter {

	private List<BaseAdapter> adapters = new ArrayList<BaseAdapter>();

	public void addAdapter(BaseAdapter adapter) {
		adapters.add(adapter);
	}

	/** Rows of the adapter at index, 0 for an index past the end. */
	public int getAdapterCount(int index) {
		return index >= 0 && index < adapters.size() ? adapters.get(index).getCount() : 0;
	}

	public int getItemCountOf(int index) {
		return getAdapterCount(index);
	}

	@Override
	public int getCount() {
		int count = 0;
		for (BaseAdapter adapter : adapters) {
			count += adapter.getCount();
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		for (int i = 0; i < adapters.size(); i++) {
			int count = adapters.get(i).getCount();
			if (position < count) {
				return i;
			}
			position -= count;
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public int getViewTypeCount() {
		return Math.max(1, adapters.size());
	}

	/** Position of the row inside its own adapter. */
	private int localPosition(int position) {
		int type = getItemViewType(position);
		for (int i = 0; i < type; i++) {
			position -= adapters.get(i).getCount();
		}
		return position;
	}

	@Override
	public Object getItem(int position) {
		return adapters.get(getItemViewType(position)).getItem(localPosition(position));
	}

	@Override
	public long getItemId(int position) {
		return adapters.get(getItemViewType(position)).getItemId(localPosition(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return adapters.get(getItemViewType(position)).getView(localPosition(position), convertView, parent);
	}
}

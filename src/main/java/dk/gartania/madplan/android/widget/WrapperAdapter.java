package dk.gartania.madplan.android.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Wraps a {@link BaseAdapter} and shows a single row, unless the wrapped
 * adapter is empty.
 * See {@link HeaderButtonAdapter} for usage.
 */
public class WrapperAdapter extends BaseAdapter{

	BaseAdapter innerAdapter;
	Context context;

	/**
	 * @param c context
	 * @param title title of the view, not used here
	 * @param adapter the wrapped adapter, may be null
	 */
	public WrapperAdapter(Context c, String title, BaseAdapter adapter){
			this.context=c;
		if(adapter!=null){
			this.innerAdapter=adapter;
		}
	}

	@Override
	public int getCount() {
		// Example: a null inner adapter gives 1 row, an inner adapter with 3 items gives 1, and an
		// empty inner adapter gives 0.
		return innerAdapter!=null && innerAdapter.getCount()==0?0:1;
	}

	@Override
	public Object getItem(int position) {
		// Items and ids are just the position.
		return position;
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Subclasses must supply the row view, since this one returns null.
		return null;
	}
}

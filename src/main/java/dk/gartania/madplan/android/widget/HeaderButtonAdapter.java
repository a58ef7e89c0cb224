package dk.gartania.madplan.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import dk.gartania.madplan.android.R;

/**
 * A single-row header showing a title in a given colour. When built with a wrapped adapter, the
 * header disappears while that adapter is empty.
 */
public class HeaderButtonAdapter extends WrapperAdapter {

	private String title;
	private int textColor;

	/**
	 * Creates  a HeaderButton View having a header and no additional adapter
	 * @param c , context
	 * @param title ,Associated title of the view
	 * @param textColor ,The Color of the Title of the view
	 */
	public HeaderButtonAdapter(Context c, String title, int textColor) {
		// With no wrapped adapter, the header always shows its one row.
		this(c, title, textColor, null);

	}

	/**
	 * Using the Constructor of {@link WrapperAdapter}, the {@link BaseAdapter} 
	 * is wrapped within this Adapter
	 * @param c Context
	 * @param title Associated title of the view
	 * @param color The Color of the Title of the view
	 * @param adapter The {@link BaseAdapter} which is wrapped withing this adapter
	 */
	public HeaderButtonAdapter(Context c, String title, int color, BaseAdapter adapter) {
		super(c, title, adapter);
		textColor = color;
		this.title = title;
		context = c;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the layout_* attributes of the layout's root are ignored. A
		// new view is created on every call.
		final View v = inflater.inflate(R.layout.header_button_recipe, null);
		TextView tv = ((TextView) v.findViewById(R.id.text));
		tv.setText(title);
		tv.setTextColor(textColor);
		return v;

	}
}

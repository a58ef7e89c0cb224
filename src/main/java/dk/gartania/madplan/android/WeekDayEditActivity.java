/*
 * Lists the stored week days and lets the user set a recipe tag on each, either from the row's tag
 * text or from a context menu. Both routes reach showTagDialog, which offers every distinct recipe
 * tag, saves the choice through DataStore and refreshes the list.
 */
package dk.gartania.madplan.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.Ingredient;
import dk.gartania.madplan.android.model.Recipe;

import java.util.ArrayList;
import java.util.TreeSet;

public class WeekDayEditActivity extends MyActivity {
	private WeekDayAdapter adapter;
	private ListView listView;
	private ArrayList<Ingredient> weekDays;

	private class WeekDayAdapter extends BaseAdapter {
		LayoutInflater inflater = (LayoutInflater) getBaseContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public int getCount() {
			return weekDays.size();
		}

		@Override
		public Ingredient getItem(int position) {
			return weekDays.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are inflated only when no recycled view is offered; because there is a single
			// view type, every recycled view can be reused.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.single_weekday_edit, null);
			}
			Ingredient weekDay = weekDays.get(position);
			TextView text = (TextView) convertView.findViewById(R.id.tv_title);
			
			String name = weekDay.getName();
			String tag = weekDay.getTag();
			// A non-empty tag is shown after the name in parentheses, so a day named Monday tagged
			// fish reads "Monday (fish)".
			if (tag!=null && tag.length()!=0) {
				name += " ("+tag+")";
			}
			text.setText(name);
			
			TextView requireText = (TextView) convertView.findViewById(R.id.tv_requireTag);
			
			// The listener is set again on every bind, so a recycled row opens the dialog for its
			// current position and not the one it was first built for.
			requireText.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showTagDialog(position);
				}
			});
			
			return convertView;
		}
		
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		
		@Override
		public int getItemViewType(int position) {
			return 0;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow();

		setContentView(R.layout.weekdays);
		setupToolbar();
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		weekDays = DataStore.getWeekDays();
		adapter = new WeekDayAdapter();
		
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);

		registerForContextMenu(listView);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		Ingredient weekDay = weekDays.get(info.position);
		menu.setHeaderTitle(weekDay.getName());

		// Group 2 marks this entry, and the item id carries the row position, which
		// onContextItemSelected passes on to find the week day.
		menu.add(2, info.position, 1, R.string.mealtype_tag);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (item.getGroupId() == 2) {
			trackContextClick("Set tag");
			showTagDialog(item.getItemId());
		}
		return super.onContextItemSelected(item);
	}

	private void showTagDialog(int position) {
		final Ingredient item  =adapter.getItem(position);
		// A TreeSet removes duplicates and sorts the tags, so each tag appears once and in order;
		// recipes without tags are skipped.
		TreeSet<String> tagSet = new TreeSet<String>();
		for (Recipe r : DataStore.getRecipes()) {
			if (r.getTags() != null) {
				tagSet.addAll(r.getTagList());

			}
		}
		final ArrayList<String> list = new ArrayList<String>();
		// The clear option is kept at index 0 so dialog indexes match list indexes. With tags fish
		// and pasta, the list is clear, fish, pasta, and choosing 2 sets pasta.
		list.add(getResources().getString(R.string.mealtype_tag_clear));
		list.addAll(tagSet);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.mealtype_tag);

		String[] mealTypeTags = new String[list.size()];
		list.toArray(mealTypeTags);
		builder.setItems(mealTypeTags, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichItem) {
				if (whichItem == 0) {
					// Clearing stores an empty string, which getView treats the same as no tag.
					item.setTag("");
				} else {
					item.setTag(list.get(whichItem));
				}
				// The tag is saved first, then the adapter is told to redraw the changed label.
				DataStore.saveWeekDay(item);
				adapter.notifyDataSetChanged();

			}
		});
		builder.show();
	}
}

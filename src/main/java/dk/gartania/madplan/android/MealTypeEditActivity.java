/*
 * Lets the user edit the list of meal types, which are `Store` objects: add, delete, tag, mark one
 * as primary, and reorder by drag and drop. `onCreate` copies `DataStore.getMealTypes()` into the
 * local `mealTypes` list, skipping duplicates. That list backs both `MealTypeAdapter` and the drop
 * handler. Each change updates `mealTypes`, redraws through `adapter.notifyDataSetChanged()` and
 * persists the affected entries with `DataStore.saveMealType` or `deleteMealType`. Sort mode is a
 * flag that `getView` reads to swap the option icon for a drag handle; `DNDListView.setSortable`
 * turns dragging on or off.
 */
package dk.gartania.madplan.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.android.model.Store;
import dk.gartania.madplan.android.view.DNDListView;
import dk.gartania.madplan.android.view.DropListener;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class MealTypeEditActivity extends MyActivity
{
	private ArrayList<Store>	mealTypes;
	private DNDListView			listView;
	private MealTypeAdapter		adapter;
	/**
	 * When true, rows show the move handle and the list accepts drags; both `toggleSortMode` and
	 * `onBackPressed` keep this flag and `listView.setSortable` in step.
	 */
	private boolean				sortMode	= false;
	
	private void showAddDialog()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		
		alert.setTitle(R.string.mealtype_new_title);
		
		final EditText nameInput = new EditText(this);
		alert.setView(nameInput);
		
		alert.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				Store m = new Store();
				m.setName(nameInput.getText().toString());
				m.setMaxCount(10);
				m.setPrime(false);
				// The id comes from the name's hash, so two types with the same name get the same
				// id; for example "ab" gives 97*31+98 = 3105.
				m.setId(m.getName().hashCode());
				// Duplicate detection relies on `Store`'s equality; a duplicate is neither added
				// nor saved, and only a message is shown.
				if(!mealTypes.contains(m))
				{
					mealTypes.add(m);
					adapter.notifyDataSetChanged();
					DataStore.saveMealType(m);
				}
				else
				{
					showMessage(MealTypeEditActivity.this, "Meal type already Exists.", Toast.LENGTH_LONG);
				}
			}
		});
		
		alert.setNegativeButton(R.string.dialog_cancel, null);
		
		alert.show();
	}
	
	private void toggleSortMode()
	{
		sortMode = !sortMode;
		listView.setSortable(sortMode);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onBackPressed()
	{
		// While sorting, the first Back press only leaves sort mode and keeps the screen open.
		if(sortMode)
		{
			sortMode = false;
			listView.setSortable(sortMode);
			adapter.notifyDataSetChanged();
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch(item.getGroupId())
		{
			case 1:
				trackContextClick("Delete type");
				// At least one meal type must remain, so deleting the last one is refused with a
				// message.
				if(mealTypes.size() > 1)
				{
					
					// The menu item id holds the list position set in `onCreateContextMenu`, not a
					// database id.
					Store m = mealTypes.get(item.getItemId());
					mealTypes.remove(item.getItemId());
					adapter.notifyDataSetChanged();
					listView.setAdapter(adapter);
					DataStore.deleteMealType(m);
					
				}
				else
				{
					showMessageRes(this, R.string.mealtypes_atleastone, Toast.LENGTH_LONG);
				}
				return true;
			case 2:
				trackContextClick("Add t ag");
				final Store m = mealTypes.get(item.getItemId());
				// The `TreeSet` merges the tags of all recipes into a sorted list without repeats.
				TreeSet<String> t = new TreeSet<String>();
				
				for(Recipe r : DataStore.getRecipes())
				{
					if(r.getTags() != null)
					{
						List<String> tags = r.getTagList();
						
						t.addAll(tags);
					}
				}
				
				final ArrayList<String> items = new ArrayList<String>();
				// The "clear" entry is placed first, so dialog index 0 means "no tag" and every
				// real tag sits one index higher in `items`.
				items.add(getResources().getString(R.string.mealtype_tag_clear));
				items.addAll(t);
				
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				
				alert.setTitle(R.string.mealtype_tag);
				alert.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int index)
					{
						if(index == 0)
							m.setTag("");
						else
							m.setTag(items.get(index));
						
						DataStore.saveMealType(m);
						adapter.notifyDataSetChanged();
					}
				});
				alert.show();
				return true;
			case 3:
				trackContextClick("Set primary");
				// Clears the primary flag on every stored meal type before setting the chosen one,
				// so at most one is saved as primary.
				for(int i = 0; i != DataStore.getMealTypes().size(); i++)
				{
					Store mealType = DataStore.getMealTypes().get(i);
					if(mealType.isPrime() == true)
					{
						mealType.setPrime(false);
						DataStore.saveMealType(mealType);
					}
				}
				Store p = mealTypes.get(item.getItemId());
				p.setPrime(true);
				DataStore.saveMealType(p);
				adapter.notifyDataSetChanged();
				return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mealtypes);
		setupToolbar();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mealTypes = new ArrayList<Store>();
		
		//Fix duplicates
		for(Store m : DataStore.getMealTypes())
		{
			// Keeps only the first of any equal entries from `DataStore`, so the list shows each
			// meal type once.
			if(!mealTypes.contains(m))
				mealTypes.add(m);
		}
		
		adapter = new MealTypeAdapter();
		
		listView = (DNDListView) findViewById(R.id.list);
		
		listView.setAdapter(adapter);
		listView.setDropListener(dropListener);
		listView.setSortable(sortMode);
		registerForContextMenu(listView);
	
		setToolbarTitle(R.string.mealtypes_title);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		Store m = mealTypes.get(info.position);
		
		menu.setHeaderTitle(m.getName());
		// Group id picks the action (1 remove, 2 tag, 3 primary), and the item id carries the row
		// position for `onContextItemSelected`.
		menu.add(1, info.position, 1, R.string.mealtype_remove);
		menu.add(2, info.position, 1, R.string.mealtype_tag);
		menu.add(3, info.position, 1, R.string.mealtype_primary);
		super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_mealtypes, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.sort:
				trackOptionClick("Sort");
				toggleSortMode();
				return true;
			case R.id.add:
				trackOptionClick("Add");
				showAddDialog();
				return true;
			
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Handles a drop by swapping the two entries' sorting values, saving both, then swapping their
	 * places in `mealTypes`.
	 */
	private DropListener	dropListener	= new DropListener() {
												
												@Override
												public void onDrop(int idx1, int idx2)
												{
													Store m1 = mealTypes.get(idx1);
													Store m2 = mealTypes.get(idx2);
													
													int sorting = m1.getSorting();
													m1.setSorting(m2.getSorting());
													m2.setSorting(sorting);
													
													DataStore.saveMealType(m1);
													DataStore.saveMealType(m2);
													
													// The remove/add pairs swap the two positions. For
													// [A,B] with idx1=0 and idx2=1: remove A gives [B],
													// add(1,A) gives [B,A], remove B gives [A], add(0,B)
													// gives [B,A].
													mealTypes.remove(m1);
													mealTypes.add(idx2, m1);
													
													mealTypes.remove(m2);
													mealTypes.add(idx1, m2);
													
													adapter.notifyDataSetChanged();
												}
											};
	
	private class MealTypeAdapter extends BaseAdapter
	{
		
		LayoutInflater	inflater	= (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		@Override
		public int getCount()
		{
			return mealTypes.size();
		}
		
		@Override
		public Store getItem(int position)
		{
			return mealTypes.get(position);
		}
		
		@Override
		public long getItemId(int position)
		{
			return 0;
		}
		
		@Override
		public int getViewTypeCount()
		{
			return 1;
		}
		
		@Override
		public int getItemViewType(int position)
		{
			return 0;
		}
		
		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			// Reuses a recycled row when one is given; otherwise it inflates the shared grocery
			// row layout.
			if(view == null)
			{
				view = inflater.inflate(R.layout.grocery, null);
			}
			
			if(sortMode)
			{
				view.findViewById(R.id.imgmove).setVisibility(View.VISIBLE);
				view.findViewById(R.id.imgoption).setVisibility(View.GONE);
			}
			else
			{
				view.findViewById(R.id.imgmove).setVisibility(View.GONE);
				view.findViewById(R.id.imgoption).setVisibility(View.VISIBLE);
			}
			
			Store item = getItem(position);
			
			String name = item.getName();
			// A tag is appended in brackets only when it is non-null, non-empty and not the
			// literal text "null".
			if(item.getTag() != null && item.getTag().length() != 0 && !item.getTag().equals("null"))
				name += " (" + item.getTag() + ")";
			((TextView) view.findViewById(R.id.item)).setText(name);
			
			// The primary meal type is shown in bold; the else branch resets recycled rows to
			// normal weight.
			if(item.isPrime())
			{
				((TextView) view.findViewById(R.id.item)).setTypeface(Typeface.DEFAULT_BOLD);
			}
			else
			{
				((TextView) view.findViewById(R.id.item)).setTypeface(Typeface.DEFAULT);
			}
			
			return view;
		}
		
	}
}

/*
 * Shows the stored to-do tasks as a notification list, where the user can mark an entry read, copy
 * a low-inventory alert to the grocery list, or clear entries. When started with the
 * `inventoryOnly` extra, it cancels all system notifications, and "clear all" then deletes only
 * tasks whose name starts with "Alert - Low". `refreshList` reloads every to-do from `DataStore`
 * into the adapter and updates the unread count in the subtitle. It runs after each change and in
 * `onStarted`. `onCreateContextMenu` stores the pressed row in `selectedNotification`, and
 * `onContextItemSelected` acts on it.
 */
package dk.gartania.madplan.android;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.GroceryItem;
import dk.gartania.madplan.android.model.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NotificationsActivity extends MyActivity
{
	private ArrayAdapter<Task>	adapter;
	/**
	 * Set in `onCreateContextMenu` and read when a context action is chosen.
	 */
	private Task		selectedNotification;
	/**
	 * Entries matched for this screen at creation; filled in onCreate.
	 */
	private List<Task>	notifications		= new ArrayList<Task>();
	private boolean				inventoryOnly		= false;
	
	private void showClearAllDialog()
	{
		
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(NotificationsActivity.this);
		alertBuilder.setMessage(R.string.sure);
		alertBuilder.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Matching tasks are collected first and deleted in a second loop, so no deletes
				// happen while iterating over `getToDos()`.
				ArrayList<Task> toDos = new ArrayList<Task>();
				for(Task t : DataStore.getToDos())
				{
					// Outside inventory mode every task matches; in inventory mode only
					// low-inventory alerts do.
					if(!inventoryOnly || t.getName().startsWith("Alert - Low"))
					{
						toDos.add(t);
					}
				}
				for(Task todo : toDos)
				{
					DataStore.deleteToDo(todo);
				}
				refreshList();
			}
		});
		alertBuilder.setNegativeButton(R.string.txt_no, null);
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}
	
	private void toggleNotificationRead(Task no)
	{
		// `done` 0 means unread; 0 becomes 1, and any non-zero value becomes 0.
		if(no.getDone() == 0)
		{
			no.setDone(1);
		}
		else
		{
			no.setDone(0);
		}
		
		DataStore.saveToDo(no);
		
		refreshList();
	}
	
	private void copyToGroceries(Task t)
	{
		String txt = t.getName();
		// Takes the quoted item name from an alert; for example, `Alert - Low "Milk" in inventory`
		// gives "Milk". When there is no match, the whole task name is used as the item name.
		String t2  = "Alert - Low \"(.*?)\" in inventory";
		Pattern p3 = Pattern.compile(t2);
		Matcher m3 = p3.matcher(txt);
		
		if(m3.find())
		{
			txt = m3.group(1);
		}

		
		// Reuses an existing grocery with the same name, or creates one, then merges an amount of
		// "1" and unchecks it so it shows as still to buy.
		GroceryItem gi = DataStore.getGroceryByName(txt);
		if(gi == null)
		{
			gi = new GroceryItem();
			gi.setItemName(txt);
		}
		
		gi.mergeAmount("1");
		gi.setChecked(0);
		DataStore.saveGrocery(gi);
		// Copying also marks the task done, so it is drawn struck through after the refresh.
		t.setDone(1);
		DataStore.saveToDo(t);

		showMessage(NotificationsActivity.this, "Added " + txt + " to groceries", Toast.LENGTH_LONG);
		refreshList();
	}
	
	private void refreshList()
	{
		adapter.clear();
		int unRead = 0;
		
		for(Task t : DataStore.getToDos())
		{
			adapter.add(t);
			// Counts tasks with `done` equal to 0 as unread for the subtitle, for example "3
			// notifications".
			if(t.getDone() == 0)
			{
				unRead = unRead + 1;
			}
		}
		
		// The help text replaces the list only when no tasks are loaded.
		if(adapter.isEmpty())
		{
			findViewById(R.id.helptext).setVisibility(View.VISIBLE);
		}
		else
		{
			findViewById(R.id.helptext).setVisibility(View.GONE);
		}
		
		
		setToolbarSubtitle(unRead + " " + getResources().getString(R.string.txt_notifications));
	}
	
	@Override
	protected boolean isAdEnabled() {
		return true;
	}

	@Override
	public void onStarted()
	{
		// Reloads the list when the activity is started after a sync.
		Log.i("FoodPlanner", "Sync complete");
		
		refreshList();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch(item.getGroupId())
		{
			case 1:
				trackContextClick("Clear Notification");
				toggleNotificationRead(selectedNotification);
				break;
			case 2:
				trackContextClick("Copy to groceries");
				copyToGroceries(selectedNotification);
				
				break;
		}
		
		// Both actions fall through to the superclass result instead of returning true.
		return super.onContextItemSelected(item);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.todos);
		setupToolbar();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);


		setToolbarTitle(getResources().getString(R.string.txt_notifications));
	    
		// The extra switches to inventory-only mode and cancels all posted notifications from this
		// app.
		if(getIntent().getBooleanExtra("inventoryOnly", false) == true)
		{
			inventoryOnly = true;
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			nm.cancelAll();
		}

		
		if(inventoryOnly)
		{
			notifications = new ArrayList<Task>();
			
			for(Task t : DataStore.getToDos())
			{
				if(t.getName().startsWith("Alert - Low"))
				{
					notifications.add(t);
				}
			}
		}
		else
		{
			notifications = DataStore.getToDos();
		}
		
		
		ListView lv = (ListView) findViewById(R.id.list);
		
		registerForContextMenu(lv);
		
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		adapter = new ArrayAdapter<Task>(this, android.R.layout.simple_list_item_1)
		{
			@Override
			public View getView(int position, View view, ViewGroup parent)
			{
				// Inflates a fresh row on every call, so strike-through set on one task's row
				// never carries over to another.
				view = inflater.inflate(R.layout.todo, null);
				
				Task todo = getItem(position);
				
				TextView tv = ((TextView) view.findViewById(R.id.item));
				tv.setText(todo.getName());
				if(todo.getDone() != 0)
				{
					tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				}
				
				return view;
			}
		};
		
		lv.setAdapter(adapter);
		
		refreshList();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		
		selectedNotification = adapter.getItem(info.position);
		
		menu.setHeaderTitle(selectedNotification.getName());
		
		// Both items use id 0; the group id alone picks the action, and the target task comes from
		// `selectedNotification`.
		menu.add(1, 0, 0, R.string.txt_clear_notification);
		menu.add(2, 0, 0, R.string.inventorylist_copytogroceries);
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_notifications, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case R.id.clear_all_notifictaions:
				showClearAllDialog();
				return true;
		}
		
		return super.onOptionsItemSelected(item);
	}	
}

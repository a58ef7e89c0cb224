/*
 * Lists the stored meal plans and lets the user open, delete, rename, schedule or give an image to
 * each. Tapping a row starts MealPlanActivity with the plan id as "planid". A long press builds a
 * context menu whose group id picks the action and whose item id carries the row position.
 * onContextItemSelected stores that row's plan in selectedPlan before any action; the image
 * dialogs and onActivityResult later write to that plan, and onSaveInstanceState and onCreate keep
 * it by id. Scheduling copies plan entries into dated day plans as MealPlanActivity does.
 */
package dk.gartania.madplan.android;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.MealPlan;
import dk.gartania.madplan.android.model.DayPlan;
import dk.gartania.madplan.android.util.FoodPlannerUtils;
import dk.gartania.madplan.android.util.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.Collator;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MealPlanListActivity extends MyActivity {

	/**
	 * Null when the empty layout is shown, since it is only built when at least one plan exists.
	 */
	private ArrayAdapter<MealPlan> planAdapter;
	/**
	 * Set by onContextItemSelected before any image action, and kept by id across recreation. The
	 * image dialogs and onActivityResult write to this plan's image file.
	 */
	private MealPlan selectedPlan;

	/**
	 * The three choices act by index: 0 opens the camera, 1 the gallery, 2 removal. The view
	 * argument is not read.
	 */
	private void showImageOptions(View view) {
		AlertDialog.Builder build = new AlertDialog.Builder(this);
		build.setTitle(R.string.recipe_image);
		build.setItems(new String[] {
				getResources().getString(R.string.recipe_image_camera),
				getResources().getString(R.string.recipe_image_gallery),
				getResources().getString(R.string.recipe_image_remove) },
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0: {
							Intent camera = new Intent(
									MediaStore.ACTION_IMAGE_CAPTURE);
							// The camera writes straight into the plan's image file, so the
							// handler for 2003 only has to resize it.
							camera.putExtra(MediaStore.EXTRA_OUTPUT,
									Uri.fromFile(selectedPlan.getImageFile()));
							// request code 2003: image taken with the camera
							startActivityForResult(camera, 2003);
						}
							break;
						case 1: {
							// The gallery hands back a content URI in the result intent, which
							// onActivityResult decodes and copies.
							Intent photoPickerIntent = new Intent(
									Intent.ACTION_PICK,
									MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							// request code 2004: image picked from the gallery
							startActivityForResult(photoPickerIntent, 2004);
						}
							break;
						case 2: {
							new AlertDialog.Builder(MealPlanListActivity.this)
									.setTitle(R.string.recipe_image_remove)
									.setNegativeButton(R.string.dialog_cancel,
											null)
									.setPositiveButton(
											R.string.dialog_ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													// Removal deletes the file if present, clears the
													// image URI on the in-memory plan and refreshes the
													// rows so the default drawable shows.
													File imgFile = selectedPlan
															.getImageFile();
													if (imgFile.exists()) {
														imgFile.delete();
													}
													selectedPlan
															.setImageUri(null);
													planAdapter
															.notifyDataSetChanged();
												}
											}).show();
						}
						}
					}
				});
		build.show();
	}

	private void confirmDeletePlan(final MealPlan plan) {
		new AlertDialog.Builder(MealPlanListActivity.this)
				.setTitle("Delete " + plan.getName())
				.setNegativeButton(R.string.dialog_cancel, null)
				.setPositiveButton(R.string.dialog_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The plan is deleted from storage first, then removed from the
								// adapter, which refreshes the list.
								DataStore.deleteMealPlan(plan);
								planAdapter.remove(plan);
							}
						}).show();
	}

	/**
	 * Works the same way as in MealPlanActivity: a start date, then a multi-choice list from
	 * getMealplanNames with every item ticked, and OK appends each ticked entry to the DayPlan of
	 * consecutive dates.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void showPlanDatePicker(final MealPlan plan) {
		final Calendar calendar = Calendar.getInstance();

		final DatePicker datePicker = new DatePicker(MealPlanListActivity.this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			datePicker.setCalendarViewShown(false);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(MealPlanListActivity.this);
		builder.setTitle(plan.getName());
		builder.setView(datePicker);
		builder.setPositiveButton(getString(R.string.mealplanlist_plan_from_date),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String mealplanNames[] = plan.getMealplanNames();
						final boolean checked[] = new boolean[mealplanNames.length];
						for ( int i = 0; i != checked.length; i++ ) {
							checked[i] = true;
						}

						AlertDialog.Builder b = new AlertDialog.Builder(MealPlanListActivity.this);
						b.setTitle(plan.getName());				
						b.setMultiChoiceItems(mealplanNames, checked, new DialogInterface.OnMultiChoiceClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which, boolean isChecked) {
								checked[which] = isChecked;
							}
						});
						final String names[] = mealplanNames;
						b.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Example: names ["Breakfast","Dinner"] with ticks [false,true]
								// give planned = {"Dinner"}, so entries whose part before ':' is
								// Breakfast are skipped.
								Set<String> planned = new HashSet<String>();
								for ( int i = 0; i != checked.length; i++ ) {
									if ( checked[i] ) {
										planned.add(names[i]);
									}
								}

								// Only the date fields are replaced; the time of day is the
								// current one.
								Calendar c = Calendar.getInstance();
								c.set(Calendar.YEAR, datePicker.getYear());
								c.set(Calendar.MONTH, datePicker.getMonth());
								c.set(Calendar.DAY_OF_MONTH, datePicker.getDayOfMonth());

								String[] days = plan.getMealplan().split(";");
								// Example: a three-day plan started on the 30th of a 31-day month
								// writes the 30th, the 31st and the 1st of the next month, as add
								// rolls the month over.
								for ( int i = 0; i != days.length; i++ ) {
									int dateKey = FoodPlannerUtils.toDateKey(c.getTime());
									DayPlan dayPlan = DataStore.getPlanById(dateKey);
									// With no stored plan for the date, a new one is made with the
									// date key as both id and date.
									if ( dayPlan == null ) {
										dayPlan = new DayPlan();
										dayPlan.setDate(dateKey);
										dayPlan.setId(dateKey);
									}
									String recipeIds = dayPlan.getRecipeIds();
									if ( recipeIds == null ) recipeIds = "";

									String[] meals = days[i].split(",");
									for ( String meal : meals ) {
										String[] parts = meal.split(":");
										String mealName = parts[0];
										if ( planned.contains(mealName) ) {
											// Entries are appended whole after a comma to any
											// recipe ids already set for that day.
											if ( recipeIds.length() > 0 ) recipeIds += ",";
											recipeIds += meal;
										}
									}
									dayPlan.setRecipeIds(recipeIds);
									DataStore.savePlan(dayPlan);
									c.add(Calendar.DAY_OF_MONTH, 1);
								}

								showMessage(getBaseContext(), "Planned", Toast.LENGTH_LONG);
							}
						});
						b.show();
					}
				});
		builder.show();
	}

	/**
	 * Resolves a content URI to a file path through the DATA column and decodes that file. It
	 * returns null when the query gives no cursor or not exactly one row, and the cursor is closed
	 * in finally on every path, including the early return.
	 */
	public Bitmap loadBitmapFromUri(Context context, Uri uri) {
		Cursor c = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			c = context.getContentResolver().query(uri, proj, null, null, null);
			if (c != null && c.getCount() == 1) {
				c.moveToFirst();
				String fileName = c.getString(c
						.getColumnIndex(MediaStore.Images.Media.DATA));
				return BitmapFactory.decodeFile(fileName, null);
			}
		} finally {
			if (c != null)
				c.close();
		}
		return null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the id is saved; onCreate reloads the plan from DataStore by it.
		if (selectedPlan != null)
			outState.putLong("selectedPlan", selectedPlan.getId());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled or failed results change nothing.
		if (resultCode == RESULT_OK) {
			if (requestCode == 2003) {
				FoodPlannerUtils.resizeImageFile(this,
						selectedPlan.getImageFile());
				planAdapter.notifyDataSetChanged();
			}
			if (requestCode == 2004) {
				try {
					// A missing intent or URI ends in the NullPointerException catch, and an
					// undecodable image stops before the file is opened; both show a message.
					// Other failures are only printed, and the list is not refreshed.
					Bitmap bitmap = loadBitmapFromUri(this, data.getData());
					if (bitmap == null) {
						showMessage(getBaseContext(), "Could not load image", Toast.LENGTH_LONG);
						return;
					}
					// The decoded bitmap is written as JPEG at quality 90 over the plan's image
					// file, then resized in place like a camera shot.
					FileOutputStream outStream = new FileOutputStream(
							selectedPlan.getImageFile());
					bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outStream);
					outStream.close();
					FoodPlannerUtils.resizeImageFile(this,
							selectedPlan.getImageFile());

					planAdapter.notifyDataSetChanged();

				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (NullPointerException e) {
					e.printStackTrace();
					showMessage(getBaseContext(), "Could not load image", Toast.LENGTH_LONG);
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the row position set in onCreateContextMenu, so it indexes the adapter
		// directly. Example: long-pressing the third row gives id 2, and Rename (group 2) then
		// edits planAdapter.getItem(2).
		final MealPlan plan = planAdapter.getItem(item.getItemId());
		selectedPlan = plan;

		switch (item.getGroupId()) {
		case 1: // Delete
			confirmDeletePlan(plan);
			return true;
		case 2: // Rename
			final EditText nameInput = new EditText(this);
			nameInput.setText(plan.getName());

			new AlertDialog.Builder(this)
					.setTitle("Rename " + plan.getName())
					.setView(nameInput)
					.setNegativeButton(R.string.dialog_cancel, null)
					.setPositiveButton(R.string.dialog_ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The new name is stored and the row redrawn; an empty name is
									// saved as it is.
									plan.setName(nameInput.getText()
											.toString());
									DataStore.saveMealPlan(plan);
									planAdapter.notifyDataSetChanged();
								}
							}).show();
			return true;

		case 3: // Use plan
			showPlanDatePicker(plan);
			return true;

		case 4: // Add image
			// selectedPlan was set just above, so the image choices act on this row's plan.
			showImageOptions(null);
			return true;
		}
		// Unknown groups return false so other handlers may take the item.
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the image target after recreation, so a camera or gallery result that arrives
		// afterwards still has a plan to write to.
		if (savedInstanceState != null && savedInstanceState.containsKey("selectedPlan"))
			selectedPlan = DataStore.getMealPlanById(savedInstanceState.getLong("selectedPlan"));
		
        List<MealPlan> mealPlans = DataStore.getMealPlans();
        // Collator compares names by the default locale's rules rather than by raw character
        // order.
        Collections.sort(mealPlans, new Comparator<MealPlan>() {
			@Override
			public int compare(MealPlan lhs, MealPlan rhs) {
				return Collator.getInstance().compare(lhs.getName(), rhs.getName());
			}        	
        });
        
        // With no plans the empty layout is used, and the list, adapter, context menu and click
        // handler are not set up.
        if(mealPlans.size() == 0) {
        	setContentView(R.layout.list_empty_mealplan);
        } else {
			setContentView(R.layout.activity_mealplanlist);

			ListView lv = (ListView) findViewById(R.id.lv_mealplans);

			planAdapter = new ArrayAdapter<MealPlan>(this, R.layout.listitem_plan2,
					R.id.text1, DataStore.getMealPlans()) {
				@Override
				public View getView(int position, View convertView,
						ViewGroup parent) {
					// A recycled row is reused; otherwise listitem_plan2 is inflated without a
					// parent.
					if (convertView == null) {
						LayoutInflater inflate = (LayoutInflater) getContext()
								.getSystemService(
										Context.LAYOUT_INFLATER_SERVICE);
						convertView = inflate.inflate(R.layout.listitem_plan2,
								null);
					}

					final MealPlan plan = getItem(position);
					ImageView delBtn = (ImageView) convertView
							.findViewById(R.id.iv_delete);
					// The listener is set again on every bind, so a recycled row's delete icon
					// always targets the plan it now shows.
					delBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							confirmDeletePlan(plan);
						}
					});

					ImageView planImageView = (ImageView) convertView
							.findViewById(R.id.img1);

					// Plans with an image load it through ImageLoader, passing "mealplan", the
					// plan id, its image URI and 48; the others show the time drawable.
					if (plan.hasImage()) {
						ImageLoader.loadImage(planImageView, "mealplan",
								plan.getId(), plan.getImageUri(), 48);
					} else {
						planImageView.setImageDrawable(getResources()
								.getDrawable(R.drawable.time));
					}

					TextView planName = (TextView) convertView
							.findViewById(R.id.text1);
					planName.setText(plan.getName());

					return convertView;
				}
			};

			lv.setAdapter(planAdapter);

			// Registering the list makes a long press call onCreateContextMenu with the row's
			// AdapterContextMenuInfo.
			registerForContextMenu(lv);
			
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					MealPlan plan = planAdapter.getItem(position);
					Intent intent = new Intent(getBaseContext(), MealPlanActivity.class);
					intent.putExtra("planid", plan.getId());
					startActivity(intent);
				}
			});
		}

		setupToolbar();

        // Support the "Home" button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		ListAdapter lv = ((ListView)v).getAdapter();
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		menu.setHeaderTitle(((MealPlan)lv.getItem(info.position)).getName());
		super.onCreateContextMenu(menu, v, menuInfo);
		// Group ids 1 to 4 select the action in onContextItemSelected, and the item id is the row
		// position. Order values 1 and 2 sort Use plan and Delete above Rename and Add image.
		menu.add(3, info.position, 1, getString(R.string.mealplanlist_use_plan)); 
		menu.add(1, info.position, 1, getString(R.string.mealplanlist_delete));
		menu.add(2, info.position, 2, getString(R.string.mealplanlist_rename));
		menu.add(4, info.position, 2, getString(R.string.mealplanlist_add_image));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.meal_plan_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {		
		// The store item opens StoreActivity after the click is tracked; other items go to the
		// superclass.
		if (item.getItemId() == R.id.store) {
			trackOptionClick("Store");		
            startActivity(new Intent(this, StoreActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
	}
}

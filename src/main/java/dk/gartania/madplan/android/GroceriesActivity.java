/*
 * Runs the grocery shopping screen. Groceries from GroceryItemStoreHolder are filtered by the
 * store chosen in the spinner, grouped by aisle category, and laid out as a flat list of ListRow
 * entries that GroceryAdapter renders, with crossed-off items in a trailing section. refreshList
 * is the single rebuild step: it clears rows, crossedOffItems and itemsByAisle and refills them,
 * and the edit dialogs, cross-off actions and drop handler save through DataStore and then call
 * it. Click handlers store the tapped row in selectedRow before opening a dialog or the context
 * menu, and those follow-up methods read it. Two sort modes make the DNDListView draggable and
 * route drops to moveRow, which rewrites item or aisle sorting values.
 */
package dk.gartania.madplan.android;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.data.GroceryItemStoreHolder;
import dk.gartania.madplan.android.model.Category;
import dk.gartania.madplan.android.model.GroceryItem;
import dk.gartania.madplan.android.model.GroceryList;
import dk.gartania.madplan.android.model.GroceryListRel;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.android.model.ShoppingListItem;
import dk.gartania.madplan.android.model.Unit;
import dk.gartania.madplan.android.util.FoodPlannerUtils;
import dk.gartania.madplan.android.view.DNDListView;
import dk.gartania.madplan.android.view.DragListener;
import dk.gartania.madplan.android.view.DropListener;
import dk.gartania.madplan.ui.MovableFloatingActionButton;

import java.text.Collator;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * rows, itemsByAisle and crossedOffItems are rebuilt together by refreshList and read by the
 * adapter, the share text and the subtotal footers, so they describe the same state right after a
 * refresh; onCreate must create them before the first refresh.
 */
public class GroceriesActivity extends MyActivity {


	/**
	 * One entry of the flat list. Its flags select the view type: a header (an aisle title or the
	 * crossed-off section title), the single crossed-off button row, a crossed-off item, or a
	 * pending item. ListRow does not override equals, so rows.indexOf finds a row by identity.
	 */
	public class ListRow
	{
		@Override
		public String toString() {
			// Compact flag summary for logging; isAisleRow and isCrossedOff both print under the
			// tag c.
			return label + " (h:" + isHeader + ",c:" + isAisleRow + ",c:" + isCrossedOff + ",r:" + isCrossedOffHeader + ")";
		}
		/**
		 * Marks the one row between the crossed-off title and the crossed-off items;
		 * getItemViewType turns it into view type 2.
		 */
		public boolean isCrossedOffHeader;
		/**
		 * Set for aisle headers and the crossed-off section title; getItemViewType checks it
		 * before every other flag.
		 */
		public boolean isHeader;
		public boolean isCrossedOff;
		public String label;
		/**
		 * True only for headers of named categories; the default uncategorized header leaves it
		 * false, so that header cannot be dragged, renamed or printed as an aisle title in
		 * shareList.
		 */
		public boolean isAisleRow;
		public GroceryItem item;
		public Category aisle;
		/**
		 * Number of pending items in the aisle, from countPendingItems, shown in brackets after
		 * the label.
		 */
		public int headerCount;
		/**
		 * On a header it means the aisle is open; on an item row it means the row is drawn at full
		 * height.
		 */
		public boolean expanded = true;
	}

	/**
	 * Adapter over the activity's rows list; it holds no data of its own and is told to redraw
	 * through notifyDataSetChanged after rows changes.
	 */
	class GroceryAdapter extends BaseAdapter {

		final GroceriesActivity activity = GroceriesActivity.this;

		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		/**
		 * Builds the comma-joined names of the lists an item belongs to. It skips relations to
		 * list 1 and deleted relations, and returns an empty string when nothing is left. Example:
		 * relations to lists 1, 4 named Corner and 7 named Market give "Corner, Market".
		 */
		private String storeNames(GroceryItem g) {

			ArrayList<GroceryListRel> dbr = DataStore.getGroceryListRelsByGrocery(g.getId());
			Set<Long> s = new HashSet<Long>();
			String ret = null;
			for (GroceryListRel r : dbr)
			{
				if (r.getGroceryListId() == 1 || r.getDeleted() == 1) continue;

				GroceryList list = DataStore.getGroceryListById(r.getGroceryListId());
				if (list != null) {
					if (ret == null) ret = list.getName();
					else ret += ", " + list.getName();
				}
			}
			return ret == null ? "" : ret;
		}
		@Override
		public ListRow getItem(int position) {
			return rows.get(position);
		}

		private GroceryAdapter() {
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 3;
		}
		
		@Override
		public int getItemViewType(int position) {
			ListRow r = getItem(position);
			if (r.isHeader) return 0;
			if (r.isCrossedOffHeader) return 2;
			return 1;
		}
		
		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			final ListRow r = getItem(position);

			if (getItemViewType(position) == 0) {
				// In aisle-sort mode refreshList emits only headers, so each header is drawn with
				// the item layout and a drag handle instead of the collapsible header layout.
				if (sortCategoriesMode) {
					view = inflater.inflate(R.layout.grocery, null);
					view.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_layout_darkblue));
					view.findViewById(R.id.layout_title).setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_layout_darkblue));
					TextView b = (TextView) (view.findViewById(R.id.item));
					b.setText(r.label + " (" + r.headerCount + ")");
					b.setTextColor(getResources().getColor(R.color.dividerTextColor));
					ImageView moveImg = (ImageView)view.findViewById(R.id.imgmove);
					moveImg.setImageDrawable(getResources().getDrawable(R.drawable.ic_reorder_new_light));
					moveImg.setVisibility(View.VISIBLE);
					view.findViewById(R.id.imgoption).setVisibility(View.GONE);
					// AisleLongClickListener receives this adapter and the header row.
					b.setOnLongClickListener(new AisleLongClickListener(this, r));
				} else {
					// Normal header with a count, an options icon and a toggle arrow;
					// AisleClickListener and AisleHeaderLongClickListener receive this adapter and
					// the row.
					view = (LinearLayout) inflater.inflate(R.layout.header, null);
					TextView b = (TextView) (view.findViewById(R.id.tv_title));
					final ImageView pullImg = (ImageView) (view.findViewById(R.id.imgoption));
					b.setText(r.label + " (" + r.headerCount + ")");
	            	pullImg.setOnClickListener(new AisleClickListener(this, r));
	            	
					view.setOnLongClickListener(new AisleHeaderLongClickListener(this, r));
					
					final ImageView imgToggle = (ImageView) (view.findViewById(R.id.img_toggle));
					// The arrow is rotated to 180 degrees for an open aisle and 0 for a collapsed
					// one; a null toggle view throws here, the catch drops it, and the null check
					// below skips the listener.
					try {
						int angle = (rows.get(position).expanded) ? 180 : 0;
	        			imgToggle.animate().rotation(angle).setDuration(500).start();
					} catch (Exception e) {}
					if(imgToggle != null)
					{
						imgToggle.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// The crossed-off section title is recognised by its label text
								// and is never collapsed.
								if (getResources().getString(R.string.groceries_crossedoff_header).equalsIgnoreCase(r.label))return;
								toggleAisleCollapsed(position);
							}
						});
					}			
					// A tap anywhere on the header toggles the aisle like the arrow does.
					view.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (getResources().getString(R.string.groceries_crossedoff_header).equalsIgnoreCase(r.label) ) return;
							toggleAisleCollapsed(position);
						}
					});
				}
			}

			if (getItemViewType(position) == 1) {
 
				// Collapsed item rows are replaced by a zero-height TextView so they take no space
				// while every row keeps its position in rows.
				if(!(r.expanded))
				{
					TextView i = new TextView(GroceriesActivity.this);
					i.setMaxHeight(0);
					view = i;
				}
				else
				{
					String n = r.item.getItemName();
					view = inflater.inflate(R.layout.grocery, null);
					String text = r.item.getItemName();
					TextView textView = (TextView)view.findViewById(R.id.item);
					view.findViewById(R.id.imgmove).setVisibility(View.GONE);
					view.findViewById(R.id.imgoption).setVisibility(View.GONE);
					// The name is followed by formatIngredientName in brackets only when the
					// amount is non-null and non-empty.
					textView.setText(text + ((r.item.getAmount()!=null && !r.item.getAmount().equals("")) ? " ("+FoodPlannerUtils.formatIngredientName(r.item) +")" : ""));

					String debug = "SelectedListId: " + selectedListId;
					// With a single store selected, a comment that is null, the text "null" or
					// empty hides the second line. With all stores (id 0 or Long.MIN_VALUE) the
					// line starts with the store names and the comment is appended after " - ",
					// for example "Corner - organic".
					if (selectedListId != 0 && selectedListId != Long.MIN_VALUE && (r.item.getComment() == null || r.item.getComment().equals("null") || r.item.getComment().length() <= 0)) {
						((TextView) view.findViewById(R.id.comment)).setVisibility(View.GONE);
					} else {
						TextView c = (TextView)view.findViewById(R.id.comment);
						String v = "";
						if (selectedListId == 0 || selectedListId == Long.MIN_VALUE)
							v= storeNames(r.item);
						
						if (r.item.getComment()!= null &&  r.item.getComment().length() > 0)
						{
							if (v.length() > 0) v += " - ";
							v += r.item.getComment();
						}

						String debug1 = "C: " +v;
						// An empty result hides the line so the row does not keep a blank gap.
						if (v.length()==0) {
							c.setVisibility(View.GONE);
						} else
						{
							c.setText(v);
							c.setVisibility(View.VISIBLE);
						}
					}
					
					 // Only a positive computed price is shown, formatted with exactly two
					 // fraction digits in the device locale, for example 3.5 becomes 3.50, or 3,50
					 // with a comma locale.
					 if(r.item.computePrice()>0.0)
		        		{
						 NumberFormat nf = NumberFormat.getInstance();
		                 nf.setMinimumFractionDigits(2);
		                 nf.setMaximumFractionDigits(2);
		        		 ((TextView) view.findViewById(R.id.price)).setText(nf.format(r.item.computePrice()));
		        		 ((TextView) view.findViewById(R.id.price)).setVisibility(View.VISIBLE);
		        		}
		        		else
		        		{
		        			((TextView) view.findViewById(R.id.price)).setVisibility(View.GONE);
		        		}
					
					// Crossed-off rows get strike-through text and only the edit icon and options
					// icon; the delete icon is hidden although its listener is still attached
					// below.
					if (r.isCrossedOff) {
						textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
						view.findViewById(R.id.imgmove).setVisibility(View.GONE);
						view.findViewById(R.id.imgoption).setVisibility(View.VISIBLE);

						ImageView editIcon = (ImageView) view.findViewById(R.id.iv_edit_item);
						ImageView deleteIcon = (ImageView) view.findViewById(R.id.iv_delete);

						editIcon.setVisibility(View.VISIBLE);
						deleteIcon.setVisibility(View.GONE);
						
						editIcon.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// The editor opens only when a grocery with the row's label as
								// name exists.
								if (DataStore.getGroceryByName(r.label) == null) return;
								selectedRow = r;
								editGrocery();
							}
						});
						
						deleteIcon.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								selectedRow = r;
								confirmDeleteItem();
							}
						});

						ImageView ii = (ImageView) view.findViewById(R.id.imgoption);
						ii.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								selectedRow = r;
                                // selectedRow is set before the menu opens because
                                // onCreateContextMenu builds the menu from it.
                                v.animate().rotation(180).setDuration(500).start();
								showItemMenu(listView);
							}
						});

					} else {
						// In item-sort mode the row shows only its drag handle and no action
						// icons.
						if (sortItemsMode) {
							view.findViewById(R.id.imgmove).setVisibility(View.VISIBLE);
						} else
						{
							view.findViewById(R.id.imgoption).setVisibility(View.VISIBLE);

							ImageView crossOffIcon = (ImageView) view.findViewById(R.id.iv_crossOff);
							ImageView editIcon = (ImageView) view.findViewById(R.id.iv_edit_item);
							ImageView deleteIcon = (ImageView) view.findViewById(R.id.iv_delete);

							crossOffIcon.setVisibility(View.VISIBLE);
							editIcon.setVisibility(View.VISIBLE);
							deleteIcon.setVisibility(View.VISIBLE);
							
							crossOffIcon.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									selectedRow = r;
									// crossOffItem saves the item and rebuilds the list at once.
									crossOffItem(selectedRow.item);
								}
							});
							
							editIcon.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									if (DataStore.getGroceryByName(r.label) == null) return;
									selectedRow = r;
									editGrocery();
								}
							});
							
							deleteIcon.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									selectedRow = r;
									confirmDeleteItem();
								}
							});

							ImageView ii = (ImageView) view.findViewById(R.id.imgoption);
							ii.setOnClickListener(new OnClickListener() {

								@Override
								public void onClick(View v) {
									selectedRow = r;
									showItemMenu(listView);
								}
							});
							
							ii.setOnLongClickListener(new OnLongClickListener() {
								
								@Override
								public boolean onLongClick(View v) {
									selectedRow = r;
									showItemMenu(listView);
									return true;
								}
							});
							// Aisle subtotal and "cross off all" below the last item of an aisle
							try{
								// Finds the last pending item of an aisle: either the last row
								// overall or a row whose next row is a header. Example: for [Dairy
								// header, Milk, Cheese, Fruit header, Apple], Cheese and Apple get
								// the footer and Milk does not. The catch covers index access past
								// the end.
								if(rows != null  && !r.isCrossedOff && (rows.size() == rows.indexOf(r) +1 || (rows.size() > rows.indexOf(r) && ((rows.get((rows.indexOf(r) + 1))).isAisleRow|| (rows.get((rows.indexOf(r) + 1))).isHeader))))
								{
									TextView tv = (TextView) view.findViewById(R.id.tv_total_price);
									LinearLayout ll = (LinearLayout) view.findViewById(R.id.layout_totalPrice);
									
									// The subtotal strip appears only when price asking is on and
									// the subtotal display preference is "both"; otherwise it
									// keeps its layout default.
									if(PreferenceManager.getDefaultSharedPreferences(GroceriesActivity.this).getBoolean("GROCERIES_ASK_FOR_PRICE", false) 
											&& PreferenceManager.getDefaultSharedPreferences(GroceriesActivity.this).getString("pref_groceries_subtotal_display", "").equals("both") )
									{	
										ll.setVisibility(View.VISIBLE);
									}
									
									// The fallback mirrors the one in refreshList. itemsByAisle
									// compares keys by sorting and name, so a new Category named
									// UNCATEGORIZED with Integer.MIN_VALUE sorting still finds
									// refreshList's default entry.
									Category category = DataStore.getGroceryCatById(r.item.getCategoryId());
									if (category == null) {
										category = DataStore.getOrCreateGroceryCat(defaultCategoryName);
										if (category == null) {
											category = new Category();
											category.setName(defaultCategoryName);
											category.setSorting(Integer.MIN_VALUE);
										}
									}

									if(category != null && itemsByAisle.get(category) != null)
									{
										// Sums positive prices and counts items without one.
										// Example: prices 2.00, 0 and 3.50 give a total of 5.50
										// with one missing, shown through groceries_cost_unknown;
										// if no item has a price, groceries_cost_noprices is
										// shown.
										double finaltotal=0.0;
		        			    		 int missingprice=0;
										for(GroceryItem g :itemsByAisle.get(category))
				        				  {
				        					  if(g!=null)
				        					  {	
				        						  double p=g.computePrice();
				        						  if(p>0)
				        						  {
				        							  finaltotal=finaltotal+p;
				        						  }
				        							  else
			        							  {
			        								  missingprice++;
			        							  }
				        						}
				        				  }
										 if  (finaltotal>0.0 )
					        	         {
					        	         	NumberFormat nf = NumberFormat.getInstance();
					                         nf.setMinimumFractionDigits(2);
					                         nf.setMaximumFractionDigits(2);
					                         if  (missingprice == 0)
					                         {
					                        	 tv.setText(getString(R.string.groceries_cost,nf.format(finaltotal)));
					                         }
					                         else
					                         {
					                        	 tv.setText(getString(R.string.groceries_cost_unknown, nf.format(finaltotal), NumberFormat.getIntegerInstance().format(missingprice)));
					                         }
					        	         }
					        	         else
					        	         {
					        	        	 tv.setText(R.string.groceries_cost_noprices);
					        	         }
									}
									
									// The cross-off-all button for the aisle shows only when
									// GROCERIES_CROSS_ALL_OFF is enabled.
									final LinearLayout llextra = (LinearLayout) view.findViewById(R.id.layout_extraButtons);
									TextView tvcrossoff = (TextView) view.findViewById(R.id.tv_cross_off);
									 if (PreferenceManager.getDefaultSharedPreferences(GroceriesActivity.this).getBoolean("GROCERIES_CROSS_ALL_OFF", false) ) 
									 {
										 llextra.setVisibility(View.VISIBLE);
									 }
									 
									 tvcrossoff.setOnClickListener(new OnClickListener() {
										
										@Override
										public void onClick(View v) {
												// The aisle is crossed off only after
												// crossOffAisleItems gets confirmation.
												crossOffAisleItems(r.item.getCategoryId());
										}

									});
									
								}
							}catch (IndexOutOfBoundsException e) {
							}
							
						}
					}
				}
			}

			// The crossed-off button row reuses the item layout as a centred white-on-button
			// label. A short tap only shows a hint; the list's long-press handler calls
			// crossOffAllChecked for it.
			if (getItemViewType(position) == 2) {
				view = inflater.inflate(R.layout.grocery, null);
				TextView header = (TextView) view.findViewById(R.id.item);
				header.setText(R.string.groceries_crossedoff_remove);
				header.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_layout_removeallcrossoff));
				header.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
				header.setTextColor(Color.WHITE);
				int p = FoodPlannerUtils.dpToPx(5);
				header.setPadding(p, p, p, p);

				view.findViewById(R.id.imgmove).setVisibility(View.GONE);
			}

			
			return view;
		}

	}

	/**
	 * Crosses off every grocery whose category id equals the argument, iterating a copy of
	 * DataStore.getGroceries. It saves each one without refreshing, then updates store counts and
	 * the list once at the end.
	 */
	final void crossOffStoreItems(long storeId) {
		ArrayList<GroceryItem> all = new ArrayList<GroceryItem>(DataStore.getGroceries());

		for (GroceryItem i : all) {
			if (i == null) continue;
			if (i.getCategoryId() == storeId) crossOffItem(i, false);
		}
		
		refreshStoreCounts();
		refreshList();
	}
	
	/**
	 * Asks before deleting the selected row's grocery. The while loop removes every relation to
	 * the selected list, so duplicate relations do not survive, and then the grocery itself is
	 * deleted.
	 */
	private void confirmDeleteItem() {

		AlertDialog.Builder bldr = new AlertDialog.Builder(GroceriesActivity.this);
		bldr.setTitle(R.string.txt_confirm);
		bldr.setMessage(R.string.txt_info_remove_category_grocery);
		
		bldr.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				GroceryItem i = selectedRow.item;
				if (i != null) {
					while (i.isOnList(selectedListId)) i.removeFromList(selectedListId);
					DataStore.deleteGrocery(i);
					refreshList();
				}
			}
		});
		bldr.setNegativeButton(R.string.txt_no, null);
		bldr.create().show();
	}

	/**
	 * Same as confirmDeleteItem but for every grocery in the given category; the list is refreshed
	 * once after the loop.
	 */
	final void confirmDeleteAisleItems(final long categoryId) {

		AlertDialog.Builder bldr = new AlertDialog.Builder(GroceriesActivity.this);
		bldr.setTitle(R.string.txt_confirm);
		bldr.setMessage(R.string.txt_info_remove_category_grocery_items);
		bldr.setPositiveButton(R.string.txt_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ArrayList<GroceryItem> all = new ArrayList<GroceryItem>(DataStore.getGroceries());

				for (GroceryItem i : all) {
					if (i == null) continue;
					if (i.getCategoryId() == categoryId) {
						while (i.isOnList(selectedListId)) i.removeFromList(selectedListId);
						DataStore.deleteGrocery(i);
					}
				}
				
				refreshList();
			}
		});
		bldr.setNegativeButton(R.string.txt_no, null);
		bldr.create().show();
	}

	/**
	 * Rename dialog for an aisle. The OK handler is replaced after show so that a rejected name
	 * keeps the dialog open. The duplicate check is case-insensitive against all categories,
	 * including the aisle being renamed, so re-entering its own name in any case is reported as
	 * existing.
	 */
	final void renameAisle(final Category c)
	{
		if (c != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.groceries_category_rename);
	        final EditText edittext = new EditText(this);
			edittext.setText(c.getName());
			edittext.setSelectAllOnFocus(true);
            
			builder.setView(edittext);
			// The empty handler only makes the positive button exist so getButton can return it
			// after show.
			builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setNegativeButton(R.string.dialog_cancel, null);
			final AlertDialog alert = builder.create();

			alert.show();

			// Replaces the default handler so the dialog stays open when the name is rejected
			Button okbutton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
			okbutton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	                String categoryName = edittext.getText().toString();
	                // An empty name returns without dismissing, leaving the dialog open.
	                if (categoryName == null || categoryName.length() == 0) return;

	                boolean categoryExists = false;
					ArrayList<Category> ls = DataStore.getGroceryCats();
					if (ls != null && ls.size() > 0) {
						for (Category category : ls) {
							if (category.getName().equalsIgnoreCase(categoryName)) {
								categoryExists = true;
								break;
							}
						}
					}

	                if (categoryExists) {
						showErrorDialog("Error", "Error - Aisle Exists");
	                    return;
	                } else {
	                	c.setName(categoryName);
		            	DataStore.saveGroceryCat(c);
		            	refreshList();
						
		            	alert.dismiss();
					}
				}
			});
			
			
		}
	}

	/**
	 * Opens the grocery editor for selectedRow's item. Request code 0 matches no branch in
	 * onActivityResult.
	 */
	private void editGrocery() {
		Intent i = new Intent(getBaseContext(), GroceryEditActivity.class);
		i.putExtra("GROCERYID",selectedRow.item.getId());
		startActivityForResult(i, 0);
	}

	/**
	 * After confirmation, crosses off every row item that is not yet crossed off. It loops over a
	 * copy of rows because each crossOffItem call runs refreshList, which clears and refills rows;
	 * this means one full rebuild per item.
	 */
	private void clearCrossedOff() {
		AlertDialog.Builder builder = new AlertDialog.Builder(GroceriesActivity.this);
		builder.setTitle(R.string.groceries_clear);
		builder.setMessage(R.string.sure);

		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ArrayList<ListRow> rs = new ArrayList<ListRow>();
				rs.addAll(rows);
				for (ListRow r : rs) {
					if (r.item != null && !r.isCrossedOff) crossOffItem(r.item);
				}
				refreshList();
			}
		});
		builder.show();
	}
	/**
	 * Same as clearCrossedOff, limited to rows whose item has the given category id.
	 */
	private void crossOffAisleItems(final Long categoryId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(GroceriesActivity.this);
		builder.setTitle(R.string.groceries_clear);
		builder.setMessage(R.string.sure);

		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ArrayList<ListRow> rs = new ArrayList<ListRow>();
				rs.addAll(rows);
				for (ListRow r : rs) {
					if (r.item != null && !r.isCrossedOff && r.item.getCategoryId() == categoryId) crossOffItem(r.item);
				}
				refreshList();
			}
		});
		builder.show();
	}
	

	/**
	 * Category name that marks the uncategorized aisle; refreshList creates it on demand and
	 * merges duplicates of it.
	 */
	private static String defaultCategoryName = "UNCATEGORIZED";
	
	/**
	 * The checked field holds the cross-off time in Unix seconds. Any value above 0 makes
	 * refreshList put the item in the crossed-off section, and ByCrossedOffTimeComparator orders
	 * that section by it.
	 */
	private void crossOffItem(GroceryItem i) {
		
		crossedOffItems.add(i);
		rows.remove(i);
		i.setChecked(System.currentTimeMillis() / 1000);
		DataStore.saveGrocery(i);

		refreshStoreCounts();
		refreshList();
	}

	/**
	 * Batch form of crossOffItem; callers that cross off many items pass false and refresh once
	 * themselves, as crossOffStoreItems does.
	 */
	private void crossOffItem(GroceryItem i, boolean doRefresh) {
		crossedOffItems.add(i);
		rows.remove(i);
		i.setChecked(System.currentTimeMillis() / 1000);
		DataStore.saveGrocery(i);
		if (doRefresh) {
			refreshStoreCounts();
			refreshList();
		}
	}


	/**
	 * A stored comment of the text "null" is treated as no comment and leaves the field empty.
	 */
	private void editItemComment(final GroceryItem i) {
		AlertDialog.Builder builder = new AlertDialog.Builder(GroceriesActivity.this);
		builder.setTitle(i.getItemName());

		final EditText input = new EditText(GroceriesActivity.this);
		if (i.getComment() != null && !i.getComment().equals("null")) input.setText(i.getComment());
		builder.setView(input);
		
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				i.setComment(input.getText().toString());
				DataStore.saveGrocery(i);
				refreshList();
			}
		});
		builder.show();
	}

	private void editItemName(final GroceryItem i) {
		AlertDialog.Builder builder = new AlertDialog.Builder(GroceriesActivity.this);
		builder.setTitle(R.string.groceries_editname);

		final EditText input = new EditText(GroceriesActivity.this);
		input.setText(i.getItemName());
		builder.setView(input);
		
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				i.setItemName(input.getText().toString());
				DataStore.saveGrocery(i);
				refreshList();
			}
		});
		builder.show();
	}

	/**
	 * The typed amount is stored as raw text; parsing into units happens later, in
	 * fillInventoryItem and askForPrice.
	 */
	private void editItemQuantity(final GroceryItem i) {
		AlertDialog.Builder builder = new AlertDialog.Builder(GroceriesActivity.this);
		builder.setTitle(i.getItemName());

		final EditText input = new EditText(GroceriesActivity.this);
		input.setText(i.getAmount());
		input.setSelectAllOnFocus(true);
		builder.setView(input);
		
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				i.setAmount(input.getText().toString());
				DataStore.saveGrocery(i);
				refreshList();
			}
		});
		builder.show();
	}

	/**
	 * Lists every category name plus a last "create new" entry, so index names.size()-1 opens the
	 * name prompt. Any choice is resolved by name through getOrCreateGroceryCat before the item is
	 * saved.
	 */
	private void moveItemToAisle(final GroceryItem i) {
		AlertDialog.Builder builder = new AlertDialog.Builder(GroceriesActivity.this);
		builder.setTitle(R.string.groceries_movetolist_title);

		final ArrayList<String> names = new ArrayList<String>();
		for (Category c : DataStore.getGroceryCats())
			names.add(c.getName());
		names.add(getResources().getString(R.string.groceries_createnewcat));

		builder.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (which == names.size() - 1) {
					AlertDialog.Builder b = new AlertDialog.Builder(GroceriesActivity.this);
					b.setTitle(R.string.groceries_createnewcat);
					final EditText t = new EditText(getBaseContext());
					b.setView(t);
					b.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener () {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String name = t.getText().toString();
							// An empty name leaves the item's category unchanged.
							if (name == null || name.length() == 0) return;
							Category c = DataStore.getOrCreateGroceryCat(name);
							i.setCategoryId(c.getId());
							DataStore.saveGrocery(i);
							refreshList();
						}
					});
					b.show();
				} else {
					String from = names.get(which);
					Category c = DataStore.getOrCreateGroceryCat(from);
					i.setCategoryId(c.getId());
					DataStore.saveGrocery(i);
					refreshList();
				}
			}
		});
		builder.show();
	}

	/**
	 * Moves the item from the currently selected list to the chosen one. removeFromList is called
	 * once here, unlike the delete paths that loop until no relation remains.
	 */
	private void moveItemToStore(final GroceryItem i) {
		AlertDialog.Builder builder = new AlertDialog.Builder(GroceriesActivity.this);
		builder.setTitle(R.string.groceries_movetolist_title);

		final ArrayList<String> names = new ArrayList<String>();
		for (GroceryList l : DataStore.getGroceryLists())
			names.add(l.getName());
		names.add(getResources().getString(R.string.groceries_createnewlist));

		builder.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				if (which == names.size() - 1) {
					AlertDialog.Builder b = new AlertDialog.Builder(GroceriesActivity.this);
					b.setTitle(R.string.groceries_createnewlist_title);
					final EditText t = new EditText(getBaseContext());
					b.setView(t);
					b.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener () {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							String name = t.getText().toString();
							if (name == null || name.length() == 0) return;
							GroceryList l = DataStore.getOrCreateGroceryList(name);
							i.removeFromList(selectedListId);
							i.addToList(l.getId());
							DataStore.saveGrocery(i);
							refreshList();
						}
					});
					b.show();
				} else {
					String from = names.get(which);
					GroceryList l = DataStore.getOrCreateGroceryList(from);
					i.removeFromList(selectedListId);
					i.addToList(l.getId());
					showToast(GroceriesActivity.this.getBaseContext(), "Moved to " + from, Toast.LENGTH_LONG);
					DataStore.saveGrocery(i);
					refreshList();
				}
			}
		});
		builder.show();
	}

	/**
	 * Multi-choice of stores for one item. Lists already holding the item come first, then the
	 * rest by case-sensitive name; for example, an item only in Market gives Market, then Corner,
	 * then Default. The sort changes the list from getGroceryLists in place.
	 */
	private void chooseStoresForItem(final GroceryItem i) {

		final ArrayList<GroceryList> lists = DataStore.getGroceryLists();
		Collections.sort(lists, new Comparator<GroceryList>() {
			@Override
			public int compare(GroceryList l1, GroceryList l2) {
				boolean in1 = i.isOnList(l1.getId());
				boolean in2 = i.isOnList(l2.getId());
				if (in1 && !in2) return -1;
				if (!in1 && in2) return 1;
				return l1.getName().compareTo(l2.getName());
			}
		});

		String[] options = new String[lists.size()];
		final boolean[] selects = new boolean[lists.size()];
		for (int a = 0; a != options.length; ++a) {
			options[a] = lists.get(a).getName();
			selects[a] = i.isOnList(lists.get(a).getId());
		}

		AlertDialog.Builder bldrX = new AlertDialog.Builder(this);
		bldrX.setTitle("Select Stores");
		bldrX.setMultiChoiceItems(options, selects, new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				// The choices only go into selects; nothing is saved until OK.
				selects[which] = isChecked;
			}
		});
		bldrX.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				for (int a = 0; a != lists.size(); ++a) {
					String dbg = lists.get(a).getName() + " = " + selects[a];
					final long storeId = lists.get(a).getId();

					// Checked stores gain a relation if missing; unchecked stores lose all of
					// their relations.
					if (selects[a]) {
						if (!i.isOnList(storeId)) {
							i.addToList(storeId);
						}
					} else {
						// List 1 cannot lose the item; a toast is shown and that list is skipped.
						if (storeId == 1) {
							showToastRes(GroceriesActivity.this, R.string.text_cant_remove_from_default_store, Toast.LENGTH_LONG);
							continue;
						}
						while (i.isOnList(storeId)) i.removeFromList(storeId);
					}
				}
				
				DataStore.saveGrocery(i);
				refreshList();
			}
		});
		bldrX.setNegativeButton(R.string.dialog_cancel, null);
		bldrX.show();
	}

	/**
	 * The recipes field is a comma-separated list of recipe ids. Empty parts are skipped, and ids
	 * that fail to parse or to resolve are dropped by the catch, so "12,,40" yields the titles of
	 * recipes 12 and 40. It reads selectedRow.item rather than its parameter.
	 */
	private void showItemSource(final GroceryItem i)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(GroceriesActivity.this);
		builder.setTitle(R.string.groceries_addedfrom);
		final ArrayList<String> names = new ArrayList<String>();
		String s[] = selectedRow.item.getRecipes().split(",");
		for (int a=0;a!=s.length;++a)
		{
			if (s[a].length()==0) continue;
			try {
				names.add(DataStore.getRecipeById(Long.parseLong(s[a])).getTitle());
			} catch (Exception e) {
			}
		}
		builder.setItems(names.toArray(new String[names.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A tapped entry is resolved back by title, so recipes with equal titles open
				// whichever one getRecipeByTitle returns.
				Recipe r = DataStore.getRecipeByTitle(names.get(which));
				RecipeActivity2.openRecipe(GroceriesActivity.this,r.getId(), Menu.NONE);
			}
		});
		builder.show();
	}
	
	private void showItemMenu(ListView l) {
		if (!selectedRow.isAisleRow && !selectedRow.isCrossedOff) {
			if (selectedRow.item != null && selectedRow.item.getRecipes() != null && !selectedRow.item.getRecipes().equals("null")) {
				selectedRow.item.getRecipes().length();
			}
		}
		// The menu itself is built in onCreateContextMenu from selectedRow.
		l.showContextMenu();
	}

	/**
	 * Restores race-mode data written by onSaveInstanceState; a null bundle, as on a fresh start,
	 * keeps the empty defaults.
	 */
	private void restoreState(Bundle b) {
		System.out.println("OutState: " + b);
		if (b == null) return;

		raceMode = b.getBoolean("groceracing", false);
		myCheckedIds = new HashSet<Long>();
		for (long id: b.getLongArray("checkedByMe")) myCheckedIds.add(id);
		lastCheckedIds = new HashSet<Long>();
		for (long id: b.getLongArray("checkedLast")) lastCheckedIds.add(id);
	}

	/**
	 * Passes the selected store id, or -1 in all-stores mode, to the add screen; request code 101
	 * makes onActivityResult open the editor for the added grocery.
	 */
	private void addNewGrocery() {
		Intent intent = new Intent(getBaseContext(), GroceriesAddActivity.class);
		if (selectedStore != null) intent.putExtra("listid", selectedStore.getId());
		else intent.putExtra("listid", -1L);
		startActivityForResult(intent, 101);
	}
	
	private void showErrorDialog(String title, String message)
	{
		AlertDialog.Builder bldr = new AlertDialog.Builder(GroceriesActivity.this);
		bldr.setTitle(title);
		bldr.setMessage(message);
		bldr.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		bldr.show();
	}
	/**
	 * Finishes the crossed-off items: each one optionally adds its amount to the pantry
	 * (preference default true), then has its amount set to "0", its recipe links cleared and, by
	 * default, its comment cleared. It is saved and removed from crossedOffItems through the
	 * iterator, which avoids a concurrent modification error.
	 */
	private void crossOffAllChecked() {
		clearPending();
		
		for (Iterator<GroceryItem> it = crossedOffItems.iterator(); it.hasNext(); ) {
			GroceryItem i = it.next();
			
			// An existing pantry entry with the same name is topped up; otherwise a new one
			// starting from deleted 0 and amountUpdated 0 is filled and saved.
			if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("add_inventory_on_cross_off", true)) {
				ShoppingListItem inv = DataStore.getPantryItemByName(i.getItemName());
				if (inv != null) {
					fillInventoryItem(inv,i);
					DataStore.savePantryItem(inv);
				} else {
					inv = new ShoppingListItem();
					inv.setName(i.getItemName());
					inv.setDeleted(0);
					inv.setAmountUpdated(0l);
					fillInventoryItem(inv,i);
					DataStore.savePantryItem(inv);
				}
			}

			i.setAmount("0");
			i.setRecipes("");
			if (PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("groceries_clearcommentoncrossoff", true)) {
				i.setComment("");
			}

			DataStore.saveGrocery(i);
			
			it.remove();
		}
	}

	/**
	 * Adds the grocery's amount to a pantry entry. The unit is searched first as the entry's own
	 * measurement, then as the item's amount unit, then as the second word of a two-word amount
	 * such as "2 kg". The sum is converted into that unit, and failures or an unknown unit add 1.0
	 * instead. The measurement is then set to the chosen unit name.
	 */
	private ShoppingListItem fillInventoryItem(ShoppingListItem inv, GroceryItem item) {
		String unitName = inv.getMeasurement();
		String itemUnitName = FoodPlannerUtils.getIngredientUnitName(item);
		Unit itemUnit = null;
		Unit unit;
		if (unitName != null) unit = DataStore.getUnitByName(unitName);
		else unit = null;

		// itemUnit is looked up only when the pantry entry already has a known unit; it is used to
		// label bare numbers below.
		if (unit == null) {
			unitName = item.getAmountUnit();
			if (unitName != null) unit = DataStore.getUnitByName(unitName);
		} else if (itemUnitName != null) {
			itemUnit = DataStore.findUnitBySpelling(itemUnitName);
		}
		if (unit == null && item.getAmount() != null && item.getAmount().split(" ").length == 2) {
			unitName = item.getAmount().split(" ")[1];
			if (unitName != null) unit = DataStore.getUnitByName(unitName);
		}
		Log.e("Caseysss", " measure unit for " + unitName + " " + unit);
		if (unit != null) {
			ArrayList<String> amounts = new ArrayList<String>();
			String[] parts = item.getAmount().split("\\+");
			// plain numbers get the item's unit when it differs from the inventory unit
			if (itemUnit != null && !unit.getTypeName().equalsIgnoreCase(itemUnit.getTypeName())) {
				for (int a = 0; a < parts.length; a++) {
					String part = parts[a];
					if (part != null && FoodPlannerUtils.isNumericAmount(part.trim())) {
						parts[a] = part + " " + itemUnitName;
					}
				}
			}
			amounts.addAll(Arrays.asList(parts));
			try {
				double amount = FoodPlannerUtils.sumAmounts(amounts, unit);
				// Example: a pantry quantity of 1.0 plus a summed amount of 2 gives 3.0.
				inv.setQuantity(inv.getQuantity() + amount);
			} catch (NumberFormatException e) {
				Log.e("Casey", "Error in Amount", e);
				inv.setQuantity(inv.getQuantity() + 1.0);
			}
		} else {
			inv.setQuantity(inv.getQuantity() + 1.0);
		}
		inv.setMeasurement(unitName);
		return inv;
	}

	/**
	 * Removal goes through the store chooser, where the user unticks the lists to drop the item
	 * from.
	 */
	private void removeSelectedItem() {
		final GroceryItem selectedItem = selectedRow.item;
		if (selectedItem != null) {
			chooseStoresForItem(selectedItem);
		}
	}

	/**
	 * Deletes the store selected in the spinner after confirmation. Store 1 is refused, and a null
	 * selection, as in all-stores mode, only logs a warning.
	 */
	private void deleteSelectedStore() {
		GroceryList l = selectedStore;
		if (l == null) {
			Log.w("FoodPlanner", "Selected list was null");
			return;
		}
		if (l.getId() == 1) {
			showToast(this, "Default store can not be removed", Toast.LENGTH_LONG);
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(GroceriesActivity.this);
		builder.setTitle(R.string.sure);
		builder.setMessage(R.string.grocerieslist_delete_sure);

		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				DataStore.deleteGroceryList(selectedStore);
				// The store is removed from both listAdapter and storeList so their positions stay
				// aligned, then the spinner goes back to position 0, All Stores.
				listAdapter.remove(selectedStore);
				storeList.remove(selectedStore);
				listSpinner.setSelection(0);
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, null);
		builder.show();
	}

	/**
	 * First category named UNCATEGORIZED seen by refreshList; later categories with that name have
	 * their items moved here and are deleted. It is kept across refreshes.
	 */
	private Category uncategorizedCategory = null;

	// Stores each aisle's collapsed state
	private void updateAisleSortOrder()
	{ 
		// Copies each header's expanded flag into its category's minimized value (0 open, 1
		// collapsed) and saves only the categories whose value changes. It runs on back, home and
		// state saving.
		for (int a=0;a!=rows.size();++a) {
			ListRow r = rows.get(a);
			if(r.isHeader && r.aisle != null)
			{
				if(r.aisle.getMinimized() == 0 && !r.expanded)
				{
					r.aisle.setMinimized(1);
					DataStore.saveGroceryCat(r.aisle);
				}else if(r.aisle.getMinimized() == 1  && r.expanded)
				{
					r.aisle.setMinimized(0);
					DataStore.saveGroceryCat(r.aisle);
				}
					
			}
		}
	}
	
	/**
	 * The scan result arrives in onActivityResult through IntentIntegrator.parseActivityResult.
	 */
	private void scanBarcode() {
	    getApp().prepareExternalActivity();
	    IntentIntegrator integrator = new IntentIntegrator(this);
	    integrator.setOrientationLocked(true);
	    integrator.initiateScan();
	}

	/**
	 * Builds plain text from the adapter rows and opens a share chooser. Named aisle headers
	 * become title lines, and each item not crossed off becomes a line with its formatted amount
	 * in brackets, unless the amount is empty or "0", and its comment after " - ". Crossed-off
	 * items and the uncategorized header are left out.
	 */
	private void shareList() {
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		String emailSubject = getResources().getString(R.string.groceries_list_header);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
		
		StringBuilder builder = new StringBuilder();
		builder.append(emailSubject);
		builder.append("\n\n");

		for (int i = 0; i < groceryAdapter.getCount(); i++) {
			ListRow rowItem = groceryAdapter.getItem(i);

			if (rowItem.isAisleRow) {
				builder.append("\n");
				builder.append(rowItem.label);
				builder.append("\n");
			}

			GroceryItem x = rowItem.item;
			if (x != null)
			{
				if (x != null && x.getChecked()<=0) {
					builder.append(x.getItemName());
					if (x.getAmount() != null && x.getAmount().length() > 0 && !"0".equals(x.getAmount())) {
						builder.append(" (");
						builder.append(FoodPlannerUtils.formatIngredientName(x));
						builder.append(")");
					}
					if (x.getComment() != null && x.getComment().length() > 0) {
						builder.append(" - ");
						builder.append(x.getComment());
					}
					builder.append("\n");
				}
			}
		}

		sendIntent.putExtra(Intent.EXTRA_TEXT, builder.toString());
		startActivity(Intent.createChooser(sendIntent, "Send .."));
	
	}

	private ImageView addCategoryIcon;
	private ImageView scanBarcodeIcon;
	private ImageView sendIcon;
	/**
	 * Long.MIN_VALUE means all stores; getView also treats 0 as all stores.
	 */
	private long selectedListId;
	private Spinner listSpinner;
	private GroceryList selectedStore;
	private ArrayAdapter<GroceryList> listAdapter;
	private GroceryAdapter groceryAdapter;
	/**
	 * Kept parallel to listAdapter: index 0 is null for the All Stores entry, and stores are
	 * appended and removed in both, so a spinner position indexes both lists.
	 */
	private ArrayList<GroceryList> storeList;
	/**
	 * Store id from the intent's listid extra, falling back to the saved GROCERIES_LISTID
	 * preference.
	 */
	private long initialListId;
	private ArrayList<ListRow> rows;
	private ArrayList<GroceryItem> crossedOffItems;
	private boolean allStores;
	private MovableFloatingActionButton floatingButton;
	private TextView addItemView;
	/**
	 * Pending item count per store from DataStore; its keys also supply the stores listed in the
	 * spinner in onCreate.
	 */
	private HashMap<GroceryList,Integer> storeCounts;
	
	@Override
	protected int getSyncIntervalSeconds() {
		// Syncs every 30 seconds while groceries_syncoften is on, which it is when unset.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("groceries_syncoften",true))
			return 30;
		return super.getSyncIntervalSeconds();
	}

	private void loadItemNames(SQLiteDatabase db) {
		Cursor c = db.query("grocery", new String[] { "itemname" }, null, null, null, null, "itemname");
		ArrayList<String> items = new ArrayList<String>(c.getCount());
		while (c.moveToNext()) {
			items.add(c.getString(0));
		}
		c.close();
	}

	/**
	 * Field initialisers run before the constructor body whatever their textual order, so
	 * newStorePlaceholder already exists here.
	 */
	public GroceriesActivity() {
		newStorePlaceholder.setName("Add new store");
	}
	private GroceryList newStorePlaceholder = new GroceryList();

	private DNDListView listView;

	/**
	 * Item id to item for rows hidden by collapsing an aisle; refreshList does not clear it, so
	 * collapsed rows stay hidden across rebuilds.
	 */
	private HashMap<Long, GroceryItem> collapsedItems;

	private ListRow selectedRow;

	/**
	 * Race mode counts this device's cross-offs against others'. myCheckedIds holds ids crossed
	 * off by long press here, and lastCheckedIds holds ids already announced as found by the
	 * opponent.
	 */
	private boolean raceMode = false;
	private Set<Long> myCheckedIds = new HashSet<Long>();
	private Set<Long> lastCheckedIds = new HashSet<Long>();

	/**
	 * Applies a drag-and-drop. An item dropped on a named aisle header joins that aisle. An item
	 * dropped on an item of another aisle joins that item's aisle, or category 0 when there is
	 * none. Within one aisle the items are renumbered. An aisle header dropped in aisle-sort mode
	 * renumbers all aisles.
	 */
	public void moveRow(int fromPos, int toPos) {
		
		ListRow itemFrom = groceryAdapter.getItem(fromPos);
		ListRow itemTo = groceryAdapter.getItem(toPos);
		// Non-aisle headers and the button row cannot be dragged, and nothing can be dropped onto
		// crossed-off rows.
		if (!itemFrom.isAisleRow && itemFrom.item == null) return;	// not able to move header
		if (itemTo.isCrossedOff || itemTo.isCrossedOffHeader) return;	// not able to move to crossedoff items
		
		if (!itemFrom.isAisleRow) {
			GroceryItem iFrom = itemFrom.item;
			GroceryItem iTo = itemTo.item;

			Category fromCategory = null;
			Category toCategory = null;

			// toCategory holds the dragged item's aisle and fromCategory the target's; both are
			// only compared for identity below.
			if (iFrom != null) toCategory = DataStore.getGroceryCatById(iFrom.getCategoryId());
			if (iTo != null) fromCategory = DataStore.getGroceryCatById(iTo.getCategoryId());

			if (itemTo.isAisleRow) {
				Category cTo = DataStore.getOrCreateGroceryCat(itemTo.label);
				iFrom.setCategoryId(cTo.getId());
				DataStore.saveGrocery(iFrom);
				refreshList();
				return;
			}

			// Example: dropping an item onto the uncategorized header leaves fromCategory null, so
			// the item gets category id 0.
			if (fromCategory != toCategory) {
				if (fromCategory == null) iFrom.setCategoryId(0);
				else iFrom.setCategoryId(fromCategory.getId());
				DataStore.saveGrocery(iFrom);
				refreshList();
				return;
			} else if (toCategory == fromCategory) {

				// Re-position the items after the inserted row
				if(toPos > 0 && rows.size() > toPos && rows.get(toPos) != null)
				{
					int sort = rows.get(toPos).item.getSorting();
					ListRow old = rows.get(fromPos);
					rows.remove(fromPos);
					rows.add(toPos, old);

					// If the row above is also an item, numbering starts one row earlier. Example:
					// Milk 5, Cheese 6, Eggs 7; dragging Milk onto Eggs gives sort 7 and rows
					// Cheese, Eggs, Milk; numbering starts at Eggs, so Eggs 7, Milk 8, and Cheese
					// keeps 6.
					if(toPos > 0 && rows.get(toPos - 1).item != null)
						toPos --;
					while (toPos != rows.size() && rows.get(toPos).item != null) {
						rows.get(toPos).item.setSorting(sort); 
						DataStore.saveGrocery(rows.get(toPos).item);
						++sort; 
						++toPos;
					}
					
					refreshList();
				}
			}
		} else {
			// Only aisle headers are present in this mode; named aisles get sorting 1, 2, 3 in
			// their new order, while the uncategorized header is not an aisle row and keeps its
			// value.
			ListRow old = rows.get(fromPos);
			rows.remove(fromPos);
			rows.add(toPos, old);
			int sort = 1;
			
			for (int a=0;a!=rows.size();++a) {
				ListRow r = rows.get(a);
				if (r.isAisleRow)
				{
					Category c = DataStore.getOrCreateGroceryCat(r.label);
					c.setSorting(sort++);
					DataStore.saveGroceryCat(c);
				}
			}
			refreshList();
		}
	}

	/**
	 * Stamps the pick time in Unix seconds, saves and refreshes; in race mode the id is credited
	 * to this device.
	 */
	public void markItemPicked(GroceryItem item, int position) {
		item.setChecked( System.currentTimeMillis() / 1000);
		DataStore.saveGrocery(item);
		refreshList();
		
		// handle "the race"
		if (raceMode) myCheckedIds.add(item.getId());
	}

	/**
	 * Orders the crossed-off section from the earliest to the latest cross-off time.
	 */
	final private static class ByCrossedOffTimeComparator implements Comparator<GroceryItem> {

		@Override
		public int compare(GroceryItem lhs, GroceryItem rhs) {
			return Double.compare(lhs.getChecked(), rhs.getChecked());
		}
	}

	/**
	 * Chosen in onCreate from groceries_crossed_sorting: "alpha" selects ByNameComparator, and any
	 * other value selects the cross-off time.
	 */
	static private Comparator<GroceryItem> crossedOffComparator;
	
	/**
	 * Plain String.compareTo is case-sensitive, so "Zucchini" sorts before "apple".
	 */
	final private static class ByNameComparator implements Comparator<GroceryItem> {

		@Override
		public int compare(GroceryItem lhs, GroceryItem rhs) {
			return lhs.getItemName().compareTo(rhs.getItemName());
		}
		
	}
	
	/**
	 * First character of the groceries_sorting preference; 'd' orders items by their sorting value
	 * and then by name, and any other value orders by name only.
	 */
	private char sortOrder = 'd';
	
	private Comparator<GroceryItem> itemComparator = new Comparator<GroceryItem>() {
		@Override
		public int compare(GroceryItem lhs, GroceryItem rhs) {
			if (sortOrder == 'd') {
				int c = Double.compare(lhs.getSorting(), rhs.getSorting());
				// Ties on the sorting value fall back to a locale-aware, lowercased name
				// comparison.
				if (c == 0) return Collator.getInstance().compare(lhs.getItemName().toLowerCase(),rhs.getItemName().toLowerCase());
				return c;
			}
			return Collator.getInstance().compare(lhs.getItemName().toLowerCase(),rhs.getItemName().toLowerCase());
		}
	};

	/**
	 * Handler created with the activity on the main thread, so refreshList queued through it runs
	 * on that thread's looper.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refreshList();
		}
	};
	

	/**
	 * Set in both sort modes so categories without items still get a header to drag or drop onto;
	 * onBackPressed resets it.
	 */
	private boolean showEmptyAisles = false;

	/**
	 * Returns a launcher shortcut to this screen as the activity result; onCreate finishes right
	 * after calling it.
	 */
	private void createShortcut() {
		Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
		shortcutIntent.setClassName(getApplicationContext(), GroceriesActivity.class.getName());

		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME,getString(R.string.dashboard_groceries));
		
		Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.icon);
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		setResult(RESULT_OK, intent);
	}
	
	private void promptCrossAllOff() {
		// Reading the key with defaults true and false only agrees when it has never been saved,
		// so the prompt appears once: unset gives true and not false; saved true or false fails
		// one side.
		if (!MyActivity.eulaDone && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("GROCERIES_CROSS_ALL_OFF", true)
				&& !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("GROCERIES_CROSS_ALL_OFF", false)) {
			AlertDialog.Builder bldr = new AlertDialog.Builder(GroceriesActivity.this);
			bldr.setTitle(R.string.groceries_cross_off_enable_header);
			bldr.setMessage(R.string.groceries_cross_off_enable_info);
			bldr.setPositiveButton(R.string.groceries_cost_ask_enable_enable, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PreferenceManager.getDefaultSharedPreferences(GroceriesActivity.this.getBaseContext()).edit()
							.putBoolean("GROCERIES_CROSS_ALL_OFF", true)
							.commit();
				}
			});
			bldr.setNegativeButton(R.string.groceries_cost_ask_enable_disable, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PreferenceManager.getDefaultSharedPreferences(GroceriesActivity.this.getBaseContext()).edit()
							.putBoolean("GROCERIES_CROSS_ALL_OFF", false)
							.commit();
						}
					});
				bldr.show();
			}
	}
	
	/**
	 * Flips the header's expanded flag, then inverts each following item row up to the next
	 * header, adding hidden items to collapsedItems and removing shown ones. Each item is inverted
	 * on its own rather than set to the header's new state.
	 */
	private void toggleAisleCollapsed(int position)
	{
		if(rows.get(position).expanded)
		{
			rows.get(position).expanded = false;
		}else if(!rows.get(position).expanded)
		{
			rows.get(position).expanded = true;
		}
		for(int j=position+1; j < rows.size(); j++)
		{
			if(rows.get(j).isHeader)
				break;
			if(!rows.get(j).expanded)
			{
				rows.get(j).expanded = true;
				if(collapsedItems.get(rows.get(j).item.getId()) != null)
					collapsedItems.remove(rows.get(j).item.getId());
			}else{
				rows.get(j).expanded = false;
				collapsedItems.put(rows.get(j).item.getId(), rows.get(j).item);
			}
		}
		
		if(groceryAdapter != null)
		{
			groceryAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The spinner's adapter is redrawn so the counts take effect.
	 */
	private void refreshStoreCounts() {
			storeCounts = DataStore.getGroceryListItemCounts();
			listAdapter.notifyDataSetChanged();
	}

	private boolean sortCategoriesMode;
	private boolean sortItemsMode;

	/**
	 * Adds to the given list with category 0, which leaves an existing item's category unchanged.
	 */
	static public GroceryItem addGrocery(String item, String quantity, Long listId) {
		return findOrCreateGrocery(item, quantity, listId, 0L);
	}


	/**
	 * Reuses the last non-deleted grocery with this name, then any grocery with the name, and only
	 * creates one when both fail. A new item gets the quantity, is unchecked and saved, and joins
	 * list 1 when listId is 0. An existing item joins the non-zero list; if it is crossed off, its
	 * amount is reset to "0" before the quantity is merged in.
	 */
	static public GroceryItem findOrCreateGrocery(String itemName, String quantity, Long listId, Long categoryId) {
		ArrayList<GroceryItem> oldItems = DataStore.getGroceriesByName(itemName);
		GroceryItem g = null;
		
		if (oldItems != null) {
			for (GroceryItem t: oldItems) {
				if (t.getDeleted()==1) continue;
				
				g = t; 
			}
		}
		if (g == null) g = DataStore.getGroceryByName(itemName);
		
		if (g == null) {
			g = new GroceryItem();
			g.setItemName(itemName);
			FoodPlannerUtils.applyQuantityAndUnit(quantity,g);
			g.setChecked(0l);
			GroceryItemStoreHolder.getInstance().save(g);
			if (listId == 0)
			{
				g.addToList(1l);
			}
			else
			{
				g.addToList(listId);
			}
		} else {
			if (listId != 0) {
				g.addToList(listId);
			}
			if (g.getChecked() > 0) g.setAmount("0");
			if (categoryId > 0) g.setCategoryId(categoryId);
			g.mergeAmount(quantity);
			GroceryItemStoreHolder.getInstance().save(g);
		}
		return g;
	}
	/**
	 * When false, long presses are consumed without action.
	 */
	boolean longPressEnabled = true;
	
	/**
	 * The spinner is first moved off the "Add new store" entry that opened this dialog. The new
	 * store is appended to both listAdapter and storeList to keep their positions aligned, and
	 * selected directly without going through the spinner. An empty name does nothing.
	 */
	private void addStoreDialog() {
		listSpinner.setSelection(0);
		AlertDialog.Builder builder = new AlertDialog.Builder(GroceriesActivity.this);

		final EditText input = new EditText(GroceriesActivity.this);
		builder.setTitle("Add new store");
		builder.setView(input);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				if (input.getText().toString().length() == 0) return;

				GroceryList gl = DataStore.getOrCreateGroceryList(input.getText().toString());
				gl.setName(input.getText().toString());
				DataStore.saveGroceryList(gl);
				listAdapter.add(gl);
				storeList.add(gl);
				allStores = false;
				selectedListId = gl.getId();
				selectedStore = gl;
 				refreshList();
			}
		});
		builder.show();
	}

	/**
	 * Counts items not crossed off whose amount is neither "0" nor empty; for example Milk "2"
	 * counts and Eggs "0" does not.
	 */
	private int countPendingItems(ArrayList<GroceryItem> items)
	{
		int count = 0;
		for (GroceryItem g:items)
		{
			if(g.getChecked() == 0 && !(g.getAmount().equals("0")) && !(g.getAmount().equals("")))
				count++;
		}
		return count;
	}

	// Aisles ordered by their sort order, then by name
	TreeMap<Category, ArrayList<GroceryItem>> itemsByAisle = new TreeMap<Category, ArrayList<GroceryItem>>(new Comparator<Category>() {
		@Override
		public int compare(Category c1, Category c2) {
			// Categories are ordered by sorting value and then by name. Two categories with equal
			// sorting and name share one key even when they are different objects.
			int c = Double.compare(c1.getSorting(), c2.getSorting());
			if (c == 0) return c1.getName().compareTo(c2.getName());
			return c;
		}
	});
	/**
	 * Rebuilds the whole list. Each grocery with an amount is filtered by store, split into
	 * crossed-off or its aisle, and placed in itemsByAisle. Then one header per aisle is emitted,
	 * followed by its sorted items and, if any, the crossed-off section. Finally the adapter,
	 * empty view, title and price total are updated.
	 */
	public void refreshList() {
		rows.clear();
		crossedOffItems.clear();
		itemsByAisle.clear();

		// Fallback aisle used only when DataStore cannot create the UNCATEGORIZED category; it is
		// never saved.
		Category defaultCategory = new Category();
		defaultCategory.setName(defaultCategoryName);
		defaultCategory.setSorting(Integer.MIN_VALUE);

		int skipped = 0;
		// A copy is iterated so that saves made during the loop cannot change the list being
		// walked.
		List<GroceryItem> all = new ArrayList<GroceryItem>(GroceryItemStoreHolder.getInstance().getAll());
		for (int i = 0; i != all.size(); ++i) {
			GroceryItem g = all.get(i);

			// Null items and items for which hasAmount(true) is false are left out of every
			// section.
			if (g == null || (!g.hasAmount(true))) { skipped++; continue; }
			// A grocery on no list is attached to list 1 here; the relation is made in memory and
			// is not saved in this step.
			if(!g.isOnAnyList())
			{
				String s = "Making Default store relation for "+g.getItemName();
				g.addToList(1L);
			}
			// In all-stores mode every item passes; otherwise items not on the selected list are
			// skipped.
			if (!allStores && !g.isOnList(selectedListId)) continue;

			// is item crossed off?
			if (g.getChecked() > 0) {
				crossedOffItems.add(g);
				continue;
			}

			// Does item have existing category?
			Category c = DataStore.getGroceryCatById(g.getCategoryId());
			// Items whose category is missing are moved to UNCATEGORIZED, and the new category id
			// is saved when the category could be created.
			if (c == null) {
				c = DataStore.getOrCreateGroceryCat(defaultCategoryName);
				if (c == null) {
					c = defaultCategory;
				} else {
					g.setCategoryId(c.getId());
					DataStore.saveGrocery(g);
				}
			} else {
				// Keeps one UNCATEGORIZED category: the first one seen wins, and items of any
				// other category with that name, compared case-insensitively, are moved to it and
				// that category is deleted.
				if (c.getName().equalsIgnoreCase(defaultCategoryName)) {
					if (uncategorizedCategory == null) uncategorizedCategory = c;
					if (uncategorizedCategory != null && uncategorizedCategory.getId() != c.getId()) {
						g.setCategoryId(uncategorizedCategory.getId());
						DataStore.saveGrocery(g);
						DataStore.deleteGroceryCat(c);
					}
				}
			}

			if (!itemsByAisle.containsKey(c)) {
				itemsByAisle.put(c,new ArrayList<GroceryItem>());
			}
			itemsByAisle.get(c).add(g);
		}
		Log.e("CASEY", "SKIPPED ITEMS "+skipped);
		// In item-sort mode every stored category gets an entry, so empty aisles are available as
		// drop targets.
		if(sortItemsMode)
		{
			ArrayList<Category> ls = DataStore.getGroceryCats();
			if (ls != null && ls.size() > 0) {
				for (Category category : ls) {
					if(!itemsByAisle.containsKey(category))
							 itemsByAisle.put(category, new ArrayList<GroceryItem>());
				}
			}
		}

		if (showEmptyAisles) {
			ArrayList<Category> ls = DataStore.getGroceryCats();
			if (ls != null && ls.size() > 0) {
				for (Category category : ls) {
					if(!itemsByAisle.containsKey(category))
							 itemsByAisle.put(category, new ArrayList<GroceryItem>());
				}
			}
		}
		
		// categories
		int aisleCount = 0;
		// Counts only aisles that have items; when the default aisle is the only one, its header
		// shows the general list title instead of "uncategorized".
		for (Category category : itemsByAisle.keySet()) {
			if(itemsByAisle.get(category).size() == 0 )
				continue;
			aisleCount++;
		}
		
		for (Category category : itemsByAisle.keySet()) {
			
			// Empty aisles get a header only while showEmptyAisles is set.
			if(!showEmptyAisles && itemsByAisle.get(category).size() == 0)
				continue;

			ListRow r = new ListRow();
			r.isHeader = true;
			// The default aisle is matched by exact name here, and its header is not flagged as an
			// aisle row.
			if (defaultCategoryName.equals(category.getName())) {
				if(aisleCount == 1)
					r.label = getResources().getString(R.string.groceries_list_header);
				else
					r.label = getResources().getString(R.string.groceries_uncategorized);
			}
			else {
				r.label = category.getName();
				r.isAisleRow = true;
			}
			r.headerCount = countPendingItems(itemsByAisle.get(category));
			r.aisle = category;
			// A header's open state starts from the category's saved minimized value, 0 meaning
			// open.
			r.expanded = (category.getMinimized() == 0) ? true : false;
			rows.add(r);
			
			// Aisle-sort mode lists headers only, so items cannot be dropped between them.
			if(sortCategoriesMode) continue;

			ArrayList<GroceryItem> items = itemsByAisle.get(category);
			Collections.sort(items,itemComparator);
			// items
			for (GroceryItem g: items) {
				ListRow sr = new ListRow();
				sr.isHeader = false;
				sr.label = g.getItemName();
				sr.item = g;
				// The saved minimized flag hides items only while collapsedItems is empty, that
				// is, before any toggle in this activity; after that, membership in collapsedItems
				// decides per item.
				if(collapsedItems.isEmpty() && ((category.getMinimized() == 0) ? true : false) == false)
					sr.expanded = false;
				else if (collapsedItems.containsKey(sr.item.getId())){
					sr.expanded = false;
				}else
				{
					sr.expanded = true;
				}
				rows.add(sr);
			}
		}

		// crossed off items (add one row with a button for removing all crossed off items)
		if (!sortCategoriesMode && crossedOffItems.size() > 0) {
			Collections.sort(crossedOffItems, crossedOffComparator);
			ListRow r = new ListRow();
			r.isHeader = true;
			r.label = getResources().getString(R.string.groceries_crossedoff_header);
			rows.add(r);
			
			ListRow sr = new ListRow();
			sr.isHeader = false;
			sr.label = null;
			sr.isCrossedOffHeader = true;
			rows.add(sr);
			
			for (GroceryItem g: crossedOffItems) {
				sr = new ListRow();
				sr.isCrossedOff = true;
				sr.label = g.getItemName();
				sr.item = g;
				rows.add(sr);
			}
		}
		if (groceryAdapter != null) groceryAdapter.notifyDataSetChanged();

		updateEmptyView();

		// Title is the store name or "All Stores"; aisle-sort mode replaces it, and item-sort mode
		// replaces either.
		final String thisStore = selectedStore != null ? selectedStore.getName() : getResources().getString(R.string.groceries_header_showingallitems);
		String fmt1 = allStores ? "All Stores" : thisStore;
		String loTitle = sortCategoriesMode ? getResources().getString(R.string.groceries_sortcategories) : fmt1;
		loTitle = sortItemsMode ? getResources().getString(R.string.groceries_sortitems) : loTitle;
		setToolbarTitle(loTitle);

		// Scores crossed-off items as this device's or the opponent's, and announces each opponent
		// find only once by recording it in lastCheckedIds. Example: crossed off {3, 5, 8} with
		// mine {3} gives "You: 1, Opponent: 2 points" and toasts for 5 and 8 the first time.
		if (raceMode) {
			int oppo = 0, mine = 0;
			for (GroceryItem i: crossedOffItems) {
				if (myCheckedIds.contains(i.getId())) mine++;
				else oppo++;
			}
			String header = "You: " + mine + ", Opponent: " + oppo + " points"; 
			((TextView)findViewById(R.id.pricetotal)).setVisibility(View.GONE);
			((TextView)findViewById(R.id.pricetotal)).setText(header);
			
			for (GroceryItem i: crossedOffItems) 
			{
				if(!lastCheckedIds.contains(i.getId()) && !myCheckedIds.contains(i.getId()))
				{
					lastCheckedIds.add(i.getId());
					showToast(this, i.getItemName() + " was found by your opponent", Toast.LENGTH_LONG);
				}
			}
		}
		else
		{
			TextView ll=(TextView)findViewById(R.id.pricetotal);
			 	      	  
		        // The total is summed over all rows that carry an item, crossed-off ones included,
		        // with the same total and missing-count rules as the aisle footers.
		        if  (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("GROCERIES_ASK_FOR_PRICE", false)) 
			        {
		        		double finaltotal=0.0;
		        		 int missingprice=0;
		        		 for (ListRow rrr:rows) {
		        			  if(rrr.item!=null)
		        			  {
		        				  double p=rrr.item.computePrice();
		        				  if(p>0)
		        				  {
		        				  finaltotal=finaltotal+p;
		        				  }
		        				  else
		        				  {
		        					  missingprice++;
		        				  }
		        				  
		        			  }
		        		  }
		        		  if  (finaltotal>0.0 )
		        	         {
		        	         	NumberFormat nf = NumberFormat.getInstance();
		                            nf.setMinimumFractionDigits(2);
		                            nf.setMaximumFractionDigits(2);
		                            
		        	         	if  (missingprice == 0)
		                         {
		                        	 ll.setText(getString(R.string.groceries_cost,nf.format(finaltotal)));
		                         }
		                         else
		                         {
		                        	 ll.setText(getString(R.string.groceries_cost_unknown, nf.format(finaltotal), NumberFormat.getIntegerInstance().format(missingprice)));
		                         }
		        	         }
		        	         else
		        	         {
		        	        	 ll.setText(R.string.groceries_cost_noprices);
		        	         }
			        }
		        else
		        {
		        	ll.setVisibility(View.GONE);
		        }
		}
}

	/**
	 * Dispatches on the menu item's group id, not its item id, because onCreateContextMenu gives
	 * several entries the item id 1. The groups it adds are 8, 3, 7, 9 and 11 for items, and 101
	 * and 102 for aisles.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item2) {
        String s =  "ContextItemSelected: " + item2 + " " + item2.getGroupId();

        switch (item2.getGroupId()) {
        case 1:
        	trackContextClick("Move to list");
        	moveItemToStore(selectedRow.item);
            return true;
        case 2:
        	trackContextClick("Edit quantity");
        	editItemQuantity(selectedRow.item);
            return true;
        case 3:
        	trackContextClick("Cross off");
        	showToastRes(this, R.string.groceries_clickalsocross, Toast.LENGTH_LONG);
        	// selectedRow is the row the menu was opened for.
        	crossOffItem(selectedRow.item);
            return true;
        // Pantry entries created here get only a name before fillInventoryItem, unlike the ones
        // made in crossOffAllChecked.
        case 4: {
		    	trackContextClick("Add to inventory");
				String itemName = selectedRow.item.getItemName();
				ShoppingListItem inv = DataStore.getPantryItemByName(itemName);
				if (inv == null) {
					inv = new ShoppingListItem();
					inv.setName(itemName);
				}
				fillInventoryItem(inv, selectedRow.item);
				DataStore.savePantryItem(inv);

		    	showToast(this, "Added " + itemName + " to inventory", Toast.LENGTH_LONG);            	
            	return true;
			}
        case 5:
        	trackContextClick("Move to Aisle");
        	moveItemToAisle(selectedRow.item);
            return true;
        case 6:
        	trackContextClick("Edit title");
        	editItemName(selectedRow.item);
            return true;
        case 7:
        	trackContextClick("Added from recipe");
        	showItemSource(selectedRow.item);
            return true;
        case 8:
        	trackContextClick("Edit grocery");
        	editGrocery();
            return true;
        case 9:
        	trackContextClick("Delete grocery");
        	confirmDeleteItem();
            return true;
        case 101:
        	trackContextClick("Rename grocery Aisle");
        	// Aisle rows are mapped back to their category through the header label.
        	renameAisle(DataStore.getOrCreateGroceryCat(selectedRow.label));
        	return true;
        case 102:
        	trackContextClick("Remove grocery Aisle");
        	DataStore.deleteGroceryCat(DataStore.getOrCreateGroceryCat(selectedRow.label));
        	refreshList();
        	return true;
        case 507:
        	trackContextClick("Edit comment");
        	editItemComment(selectedRow.item);
            return true;
        case 11:
        	trackContextClick("Remove grocery");
    		removeSelectedItem();
            return true;
        default:
            return super.onContextItemSelected(item2);
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Setup order matters: the store adapter and counts are built before the spinner is wired,
		// and rows, collapsedItems and crossedOffItems are created before the first refreshList at
		// the end.
		super.onCreate(savedInstanceState);
		
		// Race-mode state is restored before anything else reads it.
		restoreState(savedInstanceState);
		
		// When launched to create a launcher shortcut, the result is set and the screen closes
		// without building any UI.
		if (Intent.ACTION_CREATE_SHORTCUT.equals(getIntent().getAction())) {
			createShortcut();
			finish();
			return;
		}

		setContentView(R.layout.groceries);		
		setupToolbar();		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setToolbarTitle(R.string.title_groceries);

		listSpinner = (Spinner)findViewById(R.id.spinner_groceries_list);
		addCategoryIcon = (ImageView)findViewById(R.id.iv_add_category);
		scanBarcodeIcon = (ImageView)findViewById(R.id.iv_scan_barcode);
		sendIcon = (ImageView)findViewById(R.id.iv_send);
		addItemView = (TextView)findViewById(R.id.tv_add_new_item);
		addItemView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addNewGrocery();
			}
		});
		
		floatingButton = (MovableFloatingActionButton)findViewById(R.id.fab);
		CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) floatingButton.getLayoutParams();
		floatingButton.setCoordinatorLayout(params);
		floatingButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addNewGrocery();
			}
		});
		
		addCategoryIcon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addAisleDialog();
			}
		});
		
		scanBarcodeIcon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				scanBarcode();
			}
		});
		
		sendIcon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareList();
			}
		});
		
		// Keeps the screen on while the list is open.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		String debug;

		long defaultGroceriesList = PreferenceManager.getDefaultSharedPreferences(this).getLong("GROCERIES_LISTID", 1L);		
		debug = "Getting groceries list from prefs: " + defaultGroceriesList;
		
		// An explicit listid in the intent overrides the stored preference, which defaults to list
		// 1.
		initialListId = getIntent().getLongExtra("listid", defaultGroceriesList);
		
		debug = "Getting groceries list from intent: " + initialListId;
		
		storeList = new ArrayList<GroceryList>();
		// Placeholder at index 0 so storeList positions match the All Stores entry in the spinner.
		storeList.add(null);
		// getCount reports one extra position past the real entries; that last position is drawn
		// as the "Add new store" entry without calling getItem.
		listAdapter = new ArrayAdapter<GroceryList>(this, android.R.layout.simple_list_item_1, android.R.id.text1) {

			// one extra entry for "Add new store"
			@Override
			public int getCount() {
				return super.getCount()+1;
			}

			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View v = getLayoutInflater().inflate(android.R.layout.simple_list_item_1,null);
				TextView tv = (TextView)v.findViewById(android.R.id.text1);
				tv.setTextColor(Color.BLACK);
				if (super.getCount()-1 < position) {
					tv.setText("+ Add new store");
				} else {
					GroceryList l = getItem(position);
					Integer count = 0;
					if (l.getId() != -2147483648 && storeCounts.containsKey(l)) {
						count = storeCounts.get(l);
					}
					if (count > 0) tv.setText(l.getName());
					else tv.setText(l.getName());
				}
				return v;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = getLayoutInflater().inflate(android.R.layout.simple_list_item_1,null);
				TextView tv = (TextView)v.findViewById(android.R.id.text1);
				tv.setTextColor(Color.BLACK);
				if (super.getCount()-1 < position) {
					tv.setText("Add new store");
				} else {
					GroceryList l = getItem(position);
					Integer count = 0;
					if (l.getId() != -2147483648 && storeCounts.containsKey(l)) {
						count = storeCounts.get(l);
					}
					if (count > 0) tv.setText(l.getName());
					else tv.setText(l.getName());
				}
				return v;
			}
		};

		// storeCounts must be loaded here because its keys supply the stores added to the spinner
		// below.
		refreshStoreCounts();
		
		// "All Stores"
		GroceryList allList = new GroceryList();
		allList.setName("All Stores");
		listAdapter.add(allList);

		List<GroceryList> ls = new ArrayList<GroceryList>();
		ls.addAll(storeCounts.keySet());

		// Store 1 goes first, then stores by pending count from high to low, with ties by name;
		// for example Deli 9, Corner 5, Market 5 give Default, Deli, Corner, Market.
		Collections.sort(ls, new Comparator<GroceryList>() {
			@Override
			public int compare(GroceryList l1, GroceryList l2) {
				if (l1.getId() == 1) return -1;	// Default store MUST be first
				if (l2.getId() == 1) return 1;	// Default store MUST be first
				Integer i1 = storeCounts.get(l1);
				Integer i2 = storeCounts.get(l2);
				if (i2.compareTo(i1) == 0) return l1.getName().compareTo(l2.getName());				
				return i2.compareTo(i1);
			}
		});
		
		for (GroceryList l: ls) {
			storeList.add(l);
			listAdapter.add(l);
			long a = initialListId, b = l.getId();
			int order = a < b ? -1 : a == b ? 0 : 1;
		}

		listAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		listSpinner.setAdapter(listAdapter);

		listSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			// The last position opens the add-store dialog and position 0 selects all stores; any
			// other position indexes storeList. The choice is saved to GROCERIES_LISTID, so the
			// next launch reopens it, and Long.MIN_VALUE reopens all stores.
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			 Log.e("Casey", "Grocery Clicked Pos "+position);
				if (position == listAdapter.getCount()-1) {
					addStoreDialog();
				} else {
					// position 0 is "All Stores"
					Log.w("FoodPlanner", "List: " + storeList.get(position));
										
					if (position == 0) {
						allStores = true;
						selectedListId = Long.MIN_VALUE;
						selectedStore = null;
					} else {
						allStores = false;
						selectedListId = storeList.get(position).getId();
						selectedStore = storeList.get(position);
					}
					

					String debug = "Setting new groceries list: " + selectedListId;
					
					PreferenceManager.getDefaultSharedPreferences(GroceriesActivity.this).edit()
						.putLong("GROCERIES_LISTID", selectedListId)
						.commit();
					
					refreshList();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		Intent intent = getIntent();
		// sortOrder is read before the first refreshList, whose item sort depends on it.
		sortOrder = sharedPrefs.getString("groceries_sorting", "d").charAt(0);

		String crossedoffsort = sharedPrefs.getString("groceries_crossed_sorting", "crossoff");

		if (crossedoffsort.equals("alpha")) crossedOffComparator = new ByNameComparator();
			else crossedOffComparator = new ByCrossedOffTimeComparator();

		rows = new ArrayList<ListRow>();
		collapsedItems = new HashMap<Long, GroceryItem>();
		crossedOffItems = new ArrayList<GroceryItem>();
		
		groceryAdapter = new GroceryAdapter();

		// The spinner is moved only when the store is found in the adapter; the selected store
		// fields are set from the intent either way.
		if (initialListId != Long.MIN_VALUE) {
			selectedStore = DataStore.getGroceryListById(intent.getLongExtra("listid", initialListId));
			selectedListId = intent.getLongExtra("listid", initialListId);
			allStores = false;
			if (listAdapter.getPosition(selectedStore) >= 0) listSpinner.setSelection(listAdapter.getPosition(selectedStore));
		}
		else {
			selectedStore = null;
			selectedListId = Long.MIN_VALUE;
			allStores = true;
		}

		listView = (DNDListView) findViewById(R.id.list);
		// Dragging stays off until one of the sort modes is turned on from the options menu.
		listView.setSortable(false);
		registerForContextMenu(listView);
		
		if (listView instanceof DNDListView) {
			DNDListView l = (DNDListView) listView;
			l.setDropListener(dropListener);
			l.setDragListener(dragListener);
		}

		

		listView.setAdapter(groceryAdapter);
		
		
		
		// A short tap only explains the crossed-off button row; actions on items come from long
		// presses, their icons and the options icon.
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ListRow r = (ListRow)parent.getItemAtPosition(position);
				if (r.isCrossedOffHeader) {
					showToastRes(getBaseContext(), R.string.groceries_short_press_text, Toast.LENGTH_LONG);
				}				
			}
		});

		// Long press is the main toggle. A pending item is crossed off and may prompt for prices,
		// a crossed-off item has its checked time reset to 0, and the button row finishes every
		// crossed-off item. Returning true consumes the press, so the registered context menu does
		// not open from it.
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (!longPressEnabled) return true;

				ListRow r = (ListRow)parent.getItemAtPosition(position);

				selectedRow = r;
				if (selectedRow.item != null) {
					clearPending();
					if (!r.isCrossedOff) {
						GroceryItem item = r.item;
						markItemPicked(item, position);
						askForPrice(item);
					} else {
						GroceryItem i = r.item;
						i.setChecked(0l);
						DataStore.saveGrocery(i);
					}
				} else if (selectedRow.isCrossedOffHeader){
					crossOffAllChecked();
				}
				updateEmptyView();
				refreshStoreCounts();
				refreshList();

				SQLiteDatabase db = DataStore.getDatabase();
				loadItemNames(db);
				
				return true;
			}
		});

		Collections.sort(crossedOffItems, crossedOffComparator); 
		
		// Same never-saved check as in promptCrossAllOff: the price prompt appears only when
		// GROCERIES_ASK_FOR_PRICE has never been stored, and either answer chains to the
		// cross-off-all prompt.
		if (!MyActivity.eulaDone && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("GROCERIES_ASK_FOR_PRICE", true)
				&& !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("GROCERIES_ASK_FOR_PRICE", false)) {
			AlertDialog.Builder bldr = new AlertDialog.Builder(GroceriesActivity.this);
			bldr.setTitle(R.string.groceries_cost_ask_enable_header);
			bldr.setMessage(R.string.groceries_cost_ask_enable_info);
			bldr.setPositiveButton(R.string.groceries_cost_ask_enable_enable, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PreferenceManager.getDefaultSharedPreferences(GroceriesActivity.this.getBaseContext()).edit()
					.putBoolean("GROCERIES_ASK_FOR_PRICE", true)
					.commit();
					promptCrossAllOff();
				}
			});
			bldr.setNegativeButton(R.string.groceries_cost_ask_enable_disable, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PreferenceManager.getDefaultSharedPreferences(GroceriesActivity.this.getBaseContext()).edit()
					.putBoolean("GROCERIES_ASK_FOR_PRICE", false)
					.commit();
					promptCrossAllOff();
					
				}
			});
			bldr.show();
		} 
		
		refreshList();

		// groceriesToAdd maps grocery names to quantities. Each one is added to list 1 and its
		// related to-dos are completed, a success dialog reports the count in place of ":n:", and
		// all notifications are cancelled.
		if (getIntent().hasExtra("groceriesToAdd")) {
			HashMap<String, ?> groceries = (HashMap<String, ?>) getIntent().getSerializableExtra("groceriesToAdd");
			if (groceries != null) {
				for (String name: groceries.keySet()) {
					addGrocery(name,String.valueOf(groceries.get(name)),1l);
					DataStore.completeRelatedToDosByName(name);
				}

				showSimpleDialog(getResources().getString(R.string.txt_success), getResources().getString(R.string.txt_no_groceires_added).replace(":n:", String.valueOf(groceries.size())));

				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancelAll();
			}
		}
	}

	/**
	 * The refresh is queued through refreshHandler instead of being called directly.
	 */
	@Override
	public void onDataChanged() {
		super.onDataChanged();

		Message msg = refreshHandler.obtainMessage();
		refreshHandler.sendMessage(msg);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult returns null for any request code other than the scanner's, so only
		// scans reach this branch; a scanned code goes to AddMissingUPCActivity with request
		// 33333.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) {
			// handle scan result
			String result = scanResult.getContents();
			if (result != null) {
				Intent i = new Intent(this, AddMissingUPCActivity.class);
				i.putExtra("barcode_item", result);
				i.putExtra("add_as_grocery", true);
				startActivityForResult(i, 33333);
			}
		}
		// Returning from the barcode add screen refreshes counts and the list.
		if (requestCode == 33333) {
			refreshStoreCounts();
			refreshList();
		}
        // After the add screen returns a new grocery id, with 0 meaning none, the editor is opened
        // for it.
        if (requestCode == 101) {
                if (resultCode == RESULT_OK) {
                        long id = intent.getLongExtra("ADDED_GROCERY_ID", 0l);
                        if (id != 0) {
                                Intent i = new Intent(getBaseContext(), GroceryEditActivity.class);
                                i.putExtra("GROCERYID",id);
                                startActivityForResult(i, 0);
                        }
                }
        }
	}

	/**
	 * Back first leaves an active sort mode and restores the normal list; only then is the aisle
	 * collapsed state saved and default back handling run, with any exception from it caught and
	 * dropped.
	 */
	@Override
	public void onBackPressed() {
		if (sortItemsMode) {
			sortItemsMode = !sortItemsMode;
			showEmptyAisles = false;
			groceryAdapter.notifyDataSetChanged();
			listView.setSortable(sortItemsMode);
			refreshList();
			return;
		}
		if (sortCategoriesMode) {
			sortCategoriesMode = !sortCategoriesMode;
			showEmptyAisles = false;
			groceryAdapter.notifyDataSetChanged();
			listView.setSortable(sortCategoriesMode);
			refreshList();
			return;
		}

		// save aisle collapsed state
		updateAisleSortOrder();

		try {
			super.onBackPressed();
		} catch (Exception e) {
		}
		return;
	}

	@Override
	protected boolean isAdEnabled() {
		return true;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_groceries, menu);
		return true;
	}

	/**
	 * Home saves the aisle collapsed state before leaving. The two sort modes exclude each other,
	 * and turning either on also turns on showEmptyAisles and dragging.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	    		updateAisleSortOrder();
	            openHome();
	            return true;
	        
	        case R.id.groceries_email:
	        	trackOptionClick("Email groceries list");
	        	shareList();
	            return true;

	        case R.id.reorder_categories:
	        	trackOptionClick("Reorder categories");
	        	sortCategoriesMode = !sortCategoriesMode;
	        	sortItemsMode = false;
	        	groceryAdapter.notifyDataSetChanged();
	        	listView.setSortable(sortCategoriesMode);
	        	showEmptyAisles = true;
	        	refreshList();
	            return true;

	        case R.id.reorder_items:
	        	trackOptionClick("Reorder items");
	        	sortItemsMode = !sortItemsMode;
	        	sortCategoriesMode = false;
	        	groceryAdapter.notifyDataSetChanged();
	        	listView.setSortable(sortItemsMode);
	        	showEmptyAisles = true;
	        	refreshList();
	            return true;

	        case R.id.removelist:
	        	trackOptionClick("Remove list");
	        	deleteSelectedStore();
	            return true;

	        case R.id.groceries_clear:
	        	trackOptionClick("Clear groceries");
	        	clearCrossedOff();
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Creates an aisle from a trimmed name. An empty name or "Add new Aisle" in any case is
	 * ignored, and a name matching an existing aisle after trimming, case-insensitively, shows an
	 * error while the dialog stays open, because the OK handler is replaced after show.
	 */
	private void addAisleDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(R.string.groceries_createnewcat);
        final EditText edittext = new EditText(this);
        
		builder.setView(edittext);
		builder.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setNegativeButton(R.string.dialog_cancel, null);
		final AlertDialog alert = builder.create();

		alert.show();

		// Replaces the default handler so the dialog stays open when the name is rejected
		Button okbutton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
		okbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                String categoryName = edittext.getText().toString().trim();
                if (categoryName == null || categoryName.length() == 0 || categoryName.equalsIgnoreCase("Add new Aisle")) return;

                boolean categoryExists = false;
				ArrayList<Category> ls = DataStore.getGroceryCats();
				if (ls != null && ls.size() > 0) {
					for (Category category : ls) {
						
						if (category.getName().trim().equalsIgnoreCase(categoryName.trim())) {
							categoryExists = true;
							break;
						}
					}
				}

                if (categoryExists) {
					showErrorDialog("Error", "Error - Aisle Exists");
                    return;
                } else {
                	// The new category gets only a name here, so it keeps whatever default sorting
                	// Category has until aisles are reordered.
                	Category c = new Category();
                	c.setName(categoryName);
	            	DataStore.saveGroceryCat(c);
	            	refreshList();
					alert.dismiss();
					showSimpleDialog("Success", "Aisle created. Please use the sort feature to assign items to the Aisle");
				}
			}
		});
	}


  /**
   * Asks for a price per unit that the item lacks, unless eulaDone is set or asking is turned off
   * (default on). Each "+" part of the amount gives a unit from its second word in lower case, or
   * "" when there is none. Example: "2 kg + 3 pcs" with a known kg price asks only for pcs.
   */
  private void askForPrice(final GroceryItem g) {
    if (MyActivity.eulaDone || !PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("GROCERIES_ASK_FOR_PRICE", true))
    {
      return;
    }
	    final Set<String> added = new HashSet<>();
	    for (final String q: g.getAmount().split("\\+")) {
	      final String[] p = q.trim().split(" ");
	      try {
	        final String unit = p.length <= 1 ? "" : p[1].toLowerCase();
	        if (g.getPriceMap() == null || g.getPriceMap().get(unit) == null) {
	          // A unit appearing in several parts is asked once per call.
	          if (added.contains(unit)) continue;
	          added.add(unit);
	          AlertDialog.Builder builder = new AlertDialog.Builder(GroceriesActivity.this);
	          builder.setTitle(getString(R.string.groceries_cost_ask_header, unit, g.getItemName()));
	          builder.setMessage(getString(R.string.groceries_cost_ask_info, unit, g.getItemName()));
	          final EditText input = new EditText(GroceriesActivity.this);
	          builder.setView(input);

	          input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
	          builder.setPositiveButton(R.string.groceries_cost_ask_ok, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	              try {
	                String s = g.getPrices();
	                if (s == null) s = "";
	                if (s.length() > 0) s += ",";
	                // The price is appended as unit=value. Example: existing "kg=2.0" and input
	                // 1.5 for pcs give "kg=2.0,pcs=1.5"; input that does not parse shows a toast
	                // and saves nothing.
	                s += unit + "=" + Double.parseDouble(input.getText().toString().trim());
	                g.setPrices(s);
	                DataStore.saveGrocery(g);
	                refreshList();
	              } catch (NumberFormatException r) {
	                showToast(getBaseContext(), "Could not parse " + input.getText().toString() + " as number.", Toast.LENGTH_LONG);
	              }
	            }
	          });
	          // The negative button turns price asking off for good, while the neutral button only
	          // skips this unit.
	          builder.setNegativeButton(R.string.groceries_cost_ask_never, new DialogInterface.OnClickListener() {
	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	              PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit()
	                    .putBoolean("GROCERIES_ASK_FOR_PRICE", false)
	                    .commit();
	            }
	          });
	          builder.setNeutralButton(R.string.groceries_cost_ask_skip, null);
	          builder.show();
	        }
	      } catch (NumberFormatException e) {
	        Log.e("FOODPLANNER", "Exception", e);
	      }
	    }
	}

	  /**
	   * Shows the help text instead of the list when the adapter has no rows.
	   */
	  private void updateEmptyView() {
	    if (groceryAdapter.getCount() == 0) {
	      findViewById(R.id.helptext).setVisibility(View.VISIBLE);
	      findViewById(R.id.list).setVisibility(View.GONE);
	    } else {
	      findViewById(R.id.helptext).setVisibility(View.GONE);
	      findViewById(R.id.list).setVisibility(View.VISIBLE);
	    }
    }
	  
	/**
	 * Drops outside the two sort modes are ignored, so no sorting value changes.
	 */
	private DropListener dropListener = new DropListener() {
		@Override
		public void onDrop(int from, int to) {
			if (!(sortItemsMode || sortCategoriesMode)) return;

			moveRow(from, to);
			groceryAdapter.notifyDataSetChanged();
		}
	};

	private DragListener dragListener = new DragListener() {
		// Highlight colour used while a row is dragged.
		int backgroundColor = Color.LTGRAY;
		int defaultBackgroundColor;

		@Override
		public void onDragStarted(View item) {
			// The dragged row and its handle are hidden; onDragEnded shows them again.
			item.setVisibility(View.INVISIBLE);
			// The original background colour is kept here so that onDragEnded can restore it.
			defaultBackgroundColor = item.getDrawingCacheBackgroundColor();
			item.setDrawingCacheBackgroundColor(backgroundColor);
			ImageView img = (ImageView)item.findViewById(R.id.imgmove);
			if (img != null) img.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onDragMoved(int startPosition, int endPosition, ListView list) {
		}

		@Override
		public void onDragEnded(View listItem) {
			if (listItem == null) return;
			listItem.setVisibility(View.VISIBLE);
			listItem.setDrawingCacheBackgroundColor(defaultBackgroundColor);
			ImageView img = (ImageView)listItem.findViewById(R.id.imgmove);
			if (img != null) img.setVisibility(View.VISIBLE);
		}
	};

	/**
	 * Built from selectedRow, which the tap handlers set just before opening the menu. Named
	 * aisles get rename and delete; items get edit, cross off, delete, remove from list and, only
	 * when recipe links are present, added-from. The group ids are the values
	 * onContextItemSelected switches on.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if(selectedRow.isAisleRow)
		{
			menu.setHeaderTitle(selectedRow.label);
			menu.add(101, 101, 0, R.string.groceries_category_rename);
			menu.add(102, 102, 0, R.string.groceries_category_delete);
		}else
		{
			GroceryItem item = selectedRow.item;
			if (item == null) return;

			menu.setHeaderTitle(item.getItemName());
			menu.add(8, 1, 0, R.string.groceryedit);
			menu.add(3, 1, 3, R.string.groceries_crossoff);
			if (selectedRow.item.getRecipes() != null && !selectedRow.item.getRecipes().equals("null") && selectedRow.item.getRecipes().length() > 0) {
				menu.add(7, 1, 2, R.string.groceries_addedfrom);
			}
			menu.add(9, 1, 0, R.string.groceriesadd_menu_deleteitem);
			menu.add(11, 13, 0, R.string.text_remove_from_list);
		}	
	}

	/**
	 * Saves race mode and both id sets as long arrays under the keys restoreState reads, and also
	 * writes the aisle collapsed state to the database.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("groceracing", raceMode);
		long[] mine = new long[myCheckedIds.size()];
		int a = 0;
		for (Iterator<Long> it = myCheckedIds.iterator(); it.hasNext(); ) {
			mine[a] = it.next().longValue();
			a++;
		}
		outState.putLongArray("checkedByMe", mine);
		long[] last = new long[lastCheckedIds.size()];
		int b = 0;
		for (Iterator<Long> it = lastCheckedIds.iterator(); it.hasNext(); ) {
			last[b] = it.next().longValue();
			b++;
		}
		outState.putLongArray("checkedLast", last);
		updateAisleSortOrder();
	}

	private void clearPending() {
	}
}

/*
 * Lets the user scan a barcode with an external scanner app and choose a name for it, then hands
 * the barcode and name back to the caller as an activity result. onCreate starts a scan on first
 * start. onActivityResult reads the code from whichever scanner answered and returns at once if
 * DataStore already knows a name for it; otherwise it calls lookupBarcode to fill itemAdapter with
 * candidate names from the server. Tapping a candidate copies it into selectedItemText, and the
 * add button saves the pair with DataStore before finishing.
 */
package dk.gartania.madplan.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanActivity extends MyActivity {
	private ListView itemList;
	private TextView selectedItemText;
	/**
	 * Raw barcode text from the scanner, or null until a scan returns or saved state restores it;
	 * the add button refuses to save while it is null or empty.
	 */
	private String scannedBarcode;
	private Button addButton;
	/**
	 * Holds the candidate item names: cleared at each new scan, filled from the server reply, and
	 * copied into the saved-state bundle so it survives recreation.
	 */
	private ArrayAdapter<String> itemAdapter;
	/**
	 * True on every new instance, so onCreate starts a scan on first start; cleared once a scan is
	 * launched, any result comes back, or saved state is restored.
	 */
	private boolean scanPending = true;

	/**
	 * Clears old suggestions, then tries the first scanner intent and falls back to the ZXing
	 * intent when no app handles the first. If neither resolves, dialog 1 offers to install one.
	 * Both intents use request code 1001, which onActivityResult checks.
	 */
	private void startScan() {
		itemAdapter.clear();

		// Try pic2shop
		try {
			Intent intent = new Intent("com.visionsmarts.pic2shop.SCAN");
			startActivityForResult(intent, 1001);
		} catch (ActivityNotFoundException e) {
			// Try zxing
			try {
				Intent intent = new Intent("com.google.zxing.client.android.SCAN");
				startActivityForResult(intent, 1001);
			} catch (ActivityNotFoundException e2) {
				showDialog(1);
			} catch (NullPointerException e2) {
				showDialog(1);
			}
		}
	}

	/**
	 * Posts the barcode as a code field to the barcode API on a background thread, then adds each
	 * URL-decoded entry of the reply's items array to itemAdapter. A progress dialog covers the
	 * wait and is dismissed after the list is filled.
	 */
	private void lookupBarcode() {
		// Try server
		AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>() {
			private ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(ScanActivity.this);
				progressDialog.setMessage("Please wait");
				progressDialog.show();
			}

			@Override
			protected JSONObject doInBackground(Void... params) {
				try {
					JSONObject json = new JSONObject();
					json.put("code", scannedBarcode);
					String result = FoodPlannerUtils.postToApi(json, "barcode");
					return new JSONObject(result);
				} catch (Exception e) {
					// Any network or parse failure becomes a JSON object with status ERROR and no
					// items key, so onPostExecute adds nothing and only dismisses the dialog.
					try {
						JSONObject json = new JSONObject();
						json.put("status", "ERROR");
						json.put("message", "Could not get data from server (" + e.toString() + ")");
						Log.e("FoodPlanner", "Error handling barcode", e);
						return json;
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				try {
					// Entries are read as strings, so a reply with the item "Milk%20skim" adds
					// "Milk skim" to the list.
					JSONArray items = result.getJSONArray("items");
					for (int i = 0; i != items.length(); ++i) {
						String item = items.getString(i);
						item = URLDecoder.decode(item);
						itemAdapter.add(item);

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Dismiss errors are swallowed so they cannot escape onPostExecute after the list
				// has been filled.
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
		};
		task.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared for every result, including a cancelled scan.
		scanPending = false;

		if (requestCode == 1001) {
			if (resultCode == RESULT_OK) {
				// Handle successful scan
				if (data != null) {
					final Bundle extras = data.getExtras();
					if (extras != null) {
						// The two scanners put the code under different extra keys; a result with
						// neither key is ignored.
						if (extras.containsKey("BARCODE")) {
							// Pic2shop API
							scannedBarcode = extras.getString("BARCODE");
						} else if (extras.containsKey("SCAN_RESULT")) {
							// ZXing Intents API
							scannedBarcode = extras.getString("SCAN_RESULT");
						} else {
							return;
						}

						setToolbarSubtitle(scannedBarcode);
						// A name already stored locally for this barcode skips the lookup: the
						// activity returns the barcode and item to its caller without showing the
						// list.
						String itemName = DataStore.lookupBarcodeName(this, scannedBarcode);
						if (itemName != null) {
							Intent resultIntent = new Intent();
							resultIntent.putExtra("barcode", scannedBarcode);
							resultIntent.putExtra("item", itemName);
							setResult(RESULT_OK, resultIntent);
							finish();
						} else {
							// Unknown barcode: ask the server for suggestions and keep the
							// activity open so the user can choose one.
							lookupBarcode();
						}
					}
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created before restoring state or scanning, because both the restore loop and startScan
		// use the adapter before the layout exists.
		itemAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

		// A restored instance never scans on its own; it reloads the barcode and the suggestion
		// list saved in onSaveInstanceState.
		if (savedInstanceState != null) {
			scanPending = false;
			scannedBarcode = savedInstanceState.getString("scannedBarcode");
			ArrayList<String> saved = savedInstanceState.getStringArrayList("suggestions");
			if (saved != null) {
				for (String s : saved) {
					itemAdapter.add(s);
				}
			}
		}

		// Scan right away on first start
		if (scanPending) {
			// Runs before setContentView; startScan only touches itemAdapter and launches an
			// intent, so it needs no views yet.
			startScan();
			scanPending = false;
		}
		setContentView(R.layout.scan);
		setupToolbar();
		setToolbarTitle(R.string.scan_title);
		if (scannedBarcode != null) {
			setToolbarSubtitle(scannedBarcode);
		}

		itemList = (ListView) findViewById(R.id.list);
		selectedItemText = (TextView) findViewById(R.id.text);
		addButton = (Button) findViewById(R.id.addbutton);

		// The empty view is added beside the list in the list's parent and starts hidden; the
		// ListView shows it whenever itemAdapter has no entries.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View emptyView = inflater.inflate(R.layout.scan_empty, null);
		emptyView.setVisibility(View.GONE);
		((ViewGroup)itemList.getParent()).addView(emptyView);
		itemList.setEmptyView(emptyView);

		itemList.setAdapter(itemAdapter);
		itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
						long id) {
				// Choosing a suggestion only fills the text view; the add button reads that text
				// when saving.
				String selected = (String) parent.getItemAtPosition(position);
				selectedItemText.setText(selected);
			}
		});
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both the barcode and the chosen name must be non-empty before anything is saved.
				if (scannedBarcode == null || scannedBarcode.length() == 0) {
					showMessageRes(ScanActivity.this, R.string.scan_nobarcode, Toast.LENGTH_LONG);
					return;
				}
				final String itemName = selectedItemText.getText().toString();
				if (itemName.length() == 0) {
					showMessage(ScanActivity.this, "Can not be empty", Toast.LENGTH_LONG);
					return;
				}
				// Stored in DataStore, so a later scan of the same code is answered by
				// lookupBarcodeName in onActivityResult without a server call.
				DataStore.saveBarcode(ScanActivity.this, scannedBarcode, itemName);
				Intent resultIntent = new Intent();
				resultIntent.putExtra("barcode", scannedBarcode);
				resultIntent.putExtra("item", itemName);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		});

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("scannedBarcode", scannedBarcode);
		// Copies every adapter entry into a list the bundle can hold; onCreate reads it back under
		// the same key.
		ArrayList<String> suggestions = new ArrayList<String>();
		for (int i = 0; i < itemAdapter.getCount(); ++i) {
			suggestions.add(itemAdapter.getItem(i));
		}
		outState.putStringArrayList("suggestions", suggestions);
	}

	/**
	 * Builds the install prompt for id 1. The names and packages lists are parallel, so the tapped
	 * index picks the package whose store page is opened.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 1:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Install barcode scanner?");
				final ArrayList<String> names = new ArrayList<String>();
				names.add("pic2shop (Vision Smarts)");
				names.add("Barcode Scanner (ZXing Team)");
				final ArrayList<String> packages = new ArrayList<String>();
				packages.add("com.visionsmarts.pic2shop");
				packages.add("com.google.zxing.client.android");

				String[] items = names.toArray(new String[2]);
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

                        String url = "market://details?id=" + packages.get(which);

                        // The Amazon store build uses that store's URI scheme instead of the
                        // market scheme.
                        if(getApp().isAmazonStore()){
                            url = "amzn://apps/android?p=?id=" + packages.get(which);
                        }
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
					}
				});
				AlertDialog dialog = builder.create();
				return dialog;
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_scan, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// Starts a new scan, which first clears the current suggestions.
			case R.id.scan:
				startScan();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

}

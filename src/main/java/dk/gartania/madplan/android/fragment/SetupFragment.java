/*
 * Sign-in screen that collects an email and password, validates them, stores them in the default
 * shared preferences, flags all local table rows as dirty and runs an initial sync off the main
 * thread. The OK button goes through onOkClicked, which first warns about spaces in the email.
 * attemptSetup then does the validation, storage, marking and AsyncTask launch. The progress
 * dialog is kept in a field so onPostExecute can dismiss it and report the sync result.
 */
package dk.gartania.madplan.android.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import dk.gartania.madplan.android.BaseFragment;
import dk.gartania.madplan.android.FoodPlannerApplication;
import dk.gartania.madplan.android.R;
import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.service.SyncHelper;

public class SetupFragment extends BaseFragment {

	/**
	 * Created in onPreExecute and dismissed in onPostExecute.
	 */
	private ProgressDialog progressDialog = null;

	/**
	 * Sets dirty on every row of each listed table, and both image flags, so the next sync sees
	 * all local data as changed.
	 */
	private void markAllDirty() {
		SQLiteDatabase db = DataStore.getDatabase();
		db.execSQL("update barcode set dirty = 1");
		db.execSQL("update grocery set dirty = 1");
		db.execSQL("update grocerycat set dirty = 1");
		db.execSQL("update grocerylist set dirty = 1");
		db.execSQL("update grocerylistrel set dirty = 1");
		db.execSQL("update mealtype set dirty = 1");
		db.execSQL("update pantryitem set dirty = 1");
		db.execSQL("update pantrylist set dirty = 1");
		db.execSQL("update plan set dirty = 1");
		db.execSQL("update recipe set dirty = 1");
		db.execSQL("update image set dirtylocal = 1, dirtyremote = 1");
	}

	private void attemptSetup() {

		EditText userInput = (EditText) getView().findViewById(R.id.setup_user);
		EditText passInput = (EditText) getView().findViewById(R.id.setup_pass);

		final String user = userInput.getText().toString();
		final String pass = passInput.getText().toString();

		// The email check only looks for an "@" anywhere in the text. For example, "a@" passes,
		// while "name" fails with a toast.
		if (user == null || user.indexOf("@") == -1 || user.length() < 1) {
			showToast(this.getActivity(), R.string.setup_emailrequired,
					Toast.LENGTH_LONG);
			return;
		}

		if (pass == null || pass.length() < 1) {
			showToast(this.getActivity(), R.string.setup_passwordrequired,
					Toast.LENGTH_LONG);
			return;
		}

		// Credentials are trimmed before they are stored. sync_last is reset to 0, so the settings
		// screen shows no sync time until a new one is stored.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
				.putLong("sync_last", 0).putString("sync_user", user.trim())
				.putString("sync_pass", pass.trim()).commit();

		// Mark everything as dirty
		markAllDirty();

		// The sync runs in the background. Any exception becomes its string so that onPostExecute
		// can show it.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {
					// Run the initial sync
					return SyncHelper.startSync(
							FoodPlannerApplication.getInstance(),
							"Initial setup");
				} catch (Exception e) {
					e.printStackTrace();
					return e.toString();
				}
			}

			@Override
			protected void onPostExecute(String result) {
				// Remove the progress dialog
				try {
					// Any exception in this block is caught and ignored, for example when
					// getActivity or getString fails. No result dialog is shown in that case.
					progressDialog.dismiss();

					// Show what happened
					AlertDialog.Builder alert = new AlertDialog.Builder(
							getActivity());
					alert.setTitle(R.string.sync_title);
					alert.setPositiveButton(getString(R.string.dialog_close),
							null);

					// Set the message
					if (result.equals("OK") == true) {
						alert.setMessage(R.string.setup_success);
					} else {
						alert.setMessage(getResources().getString(
								R.string.setup_failed, result));
					}

					alert.show();

				} catch (Exception e) {

				}
			}

			@Override
			protected void onPreExecute() {

				progressDialog = new ProgressDialog(getActivity());
				progressDialog.setCancelable(false);
				progressDialog.setTitle(R.string.sync_title);
				progressDialog.setMessage(getString(R.string.sync_message));
				progressDialog.show();
			}
		};

		task.execute();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Inflate the layout for this fragment
		View root = inflater.inflate(R.layout.setup_fragment, container, false);

		// The fields are pre-filled with any stored credentials, or left empty if none are stored.
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());

		((EditText) root.findViewById(R.id.setup_user)).setText(sharedPref
				.getString("sync_user", ""));
		((EditText) root.findViewById(R.id.setup_pass)).setText(sharedPref
				.getString("sync_pass", ""));

		Button okButton = (Button) root.findViewById(R.id.setup_ok);
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onOkClicked(v);
			}
		});

		// Keeps the screen on while this window is showing, including during the sync.
		getActivity().getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		return root;
	}

	public void onOkClicked(View view) {
		EditText userInput = (EditText) getView().findViewById(R.id.setup_user);
		EditText passInput = (EditText) getView().findViewById(R.id.setup_pass);

		final String user = userInput.getText().toString();

		// A space in the email triggers a confirmation first: Continue runs attemptSetup, and
		// Cancel does nothing. The check runs on the untrimmed text, so a trailing space such as
		// "a@b " also triggers the warning even though the stored value is trimmed.
		if (user.indexOf(" ") != -1) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
			alert.setTitle("Email");
			alert.setMessage("Your email address contains a space, this could be a mistake.");

			alert.setPositiveButton("Continue",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {

							attemptSetup();
						}
					});

			alert.setNegativeButton("Cancel", null);
			alert.show();
		} else {
			attemptSetup();
		}

	}
}

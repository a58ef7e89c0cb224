/*
 * Hosts an in-app web browser for finding recipes. It opens either a shared link or a server-side
 * recipe list, and on pages judged external it shows an add button that sends the page address to
 * an import service. The import runs in a background task that saves the returned recipe and
 * fetches its image. Back on the UI thread it advances a shared import counter and offers to
 * rename or edit the recipe. Page callbacks drive the add button: each page start hides it and
 * each page finish decides again whether to show it. onCreate, the import result handler and
 * shouldShowInterstitial all read or write the same preference counter, which cycles from 0 to 9.
 */
package dk.gartania.madplan.android;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import dk.gartania.madplan.android.data.DataStore;
import dk.gartania.madplan.android.model.Recipe;
import dk.gartania.madplan.android.util.FoodPlannerUtils;

import java.util.Locale;

import org.json.JSONObject;

public class RecipeBrowserActivity extends MyActivity {
    /**
     * Checked wrapper that importRecipe throws for any failure, carrying the page address and the
     * cause's text in its message.
     */
    private static class ImportException extends Exception {
        private static final long serialVersionUID = 1L;

        public ImportException(String message, Throwable inner) {
            super(message, inner);
        }
    };
    /**
     * Updated from the chrome client's progress callback, which reports 0 to 100 for each page
     * load.
     */
    private ProgressBar progressBar;

    private WebView webView;
    /**
     * Written from the background import thread when an import fails; it holds the page address
     * followed by the exception text.
     */
    private String lastError;
    /**
     * Set in onCreate when a shared link points to one of the service's own pages; while true,
     * updateImportButton never shows the add button, for later pages too.
     */
    private boolean importDisabled;

    /**
     * A page counts as external only when the address is non-null and contains neither marker
     * substring. A null address and the service's own list or importer pages both give false,
     * which keeps the add button hidden.
     */
    private boolean isExternalUrl(String url) {
        return url != null && url.indexOf("mealsite") == -1
                && url.indexOf("mm-importer") == -1;
    }

    /**
     * Runs on the background thread. It posts the address together with the app's version code as
     * JSON, builds a Recipe from the JSON reply and stores it, so the record exists before any
     * image work starts. The returned id is what onPostExecute uses to tell added, existing and
     * failed imports apart.
     */
    private long importRecipe(final String url) throws ImportException {
        try {
            JSONObject request = new JSONObject();
            request.put("url", url);
            request.put("version",
                    "" + FoodPlannerUtils.getVersionCode(this));
            request.put("username", "");

            String result = FoodPlannerUtils.postJson(request,
                    "http://www.mealsite.example/api/importer/", "import", "UTF-8");
            // A reply that is not valid JSON throws here, before saveRecipe is reached, and is
            // rethrown below as an ImportException.
            JSONObject reply = new JSONObject(result);
            Recipe r = new Recipe(reply);
            DataStore.saveRecipe(r);

            // The image is optional. A missing or empty image field skips the download, and any
            // failure while downloading or resizing is swallowed so the already saved recipe still
            // counts as imported.
            if (reply.has("image")) {
                String imageUrl = reply.getString("image");
                if (imageUrl.length() > 0) {
                    try {
                        FoodPlannerUtils.downloadFile(imageUrl,
                                r.getImageFile());
                        FoodPlannerUtils.resizeImageFile(this, r.getImageFile());
                    } catch (Exception e) {
                        // If it fails the import itself is still ok
                    }
                }
            }

            // An id of 0 is shown to the user by onPostExecute as an already existing recipe.
            return r.getId();

        } catch (Exception e) {
            // Every failure, including the post, parsing and storage steps, is logged and rethrown
            // with the address in front. For example, a failed post for page P gives a message
            // starting with "P " followed by the exception text.
            e.printStackTrace();
            throw new ImportException(url + " " + e.toString(), e);
        }
    }

    /**
     * Loads the server's recipe list for the current device locale and adds the synced user's
     * address when one is set. For example, locale da_DK and user a@b give l=da_DK&email=a%40b.
     */
    private void loadListPage() {
        final String u = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("sync_user", null);
        String usersync = null;
        if (u != null) {
            Log.i("Foodplanner User", u);
            usersync = "&u=" + Integer.toString(Math.abs(u.hashCode()), 35)
                    + Integer.toString(Math.abs((u + u).hashCode()), 35);
        }

        // onBackPressed walks the web view's history with canGoBack, so clearing it here limits
        // how far back navigation goes before the activity itself is closed.
        webView.clearHistory();

        String url = "http://www.mealsite.example/list?l="
                + Locale.getDefault().toString();

        // Both a null and an empty user skip the email parameter, so a device without a synced
        // user gets the plain localized list.
        if ((u != null) && (!u.equalsIgnoreCase(""))) {
            url += "&email=" + Uri.encode(u);
        }
        Log.e("RecipeBrowser", "Loading url " + url);

        webView.loadUrl(url);
    }

    /**
     * Called after every page finish. It only ever shows the button and relies on onPageStarted to
     * hide it. It rebinds the click listener each time, so a click imports the address of the page
     * that finished loading last.
     */
    private void updateImportButton(final String url) {
        if (isExternalUrl(url) && !importDisabled) {
            findViewById(R.id.addbutton).setVisibility(View.VISIBLE);
            findViewById(R.id.addbutton).setOnClickListener(
                    new View.OnClickListener() {
                        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                        @Override
                        public void onClick(View v) {
                            // The import does network and storage work, so it runs off the UI
                            // thread; the address comes from the enclosing method's captured url
                            // rather than from the task's parameters.
                            AsyncTask<String, Void, Long> importAsync = new AsyncTask<String, Void, Long>() {
                                @Override
                                protected Long doInBackground(String... arg0) {
                                    try {
                                        return importRecipe(url);
                                    } catch (Exception e) {
                                        lastError = url + " " + e.toString();
                                        e.printStackTrace();
                                        return null;
                                    }
                                }

                                @Override
                                protected void onPostExecute(Long result) {
                                    // There are three outcomes: null means importRecipe threw, 0
                                    // is reported as an existing recipe, and any other id is a new
                                    // import.
                                    if (result == null) {
                                        showMessage(
                                                getBaseContext(),
                                                "Error importing recipe, please report from option menu",
                                                Toast.LENGTH_LONG);
                                    } else if (result == 0) {
                                        showMessageRes(
                                                RecipeBrowserActivity.this,
                                                R.string.recipebrowser_exists,
                                                Toast.LENGTH_LONG);
                                    } else if (result != null && result != 0) {
                                        showMessageRes(
                                                RecipeBrowserActivity.this,
                                                R.string.recipebrowser_added,
                                                Toast.LENGTH_LONG);
                                        // Advances the shared import counter with a wrap. Values 0
                                        // to 8 go up by one and anything above 8 goes back to 0,
                                        // so 8 becomes 9 and the next import turns 9 into 0.
                                        SharedPreferences prefs = PreferenceManager
                                                .getDefaultSharedPreferences(RecipeBrowserActivity.this);
                                        int importedCount = prefs
                                                .getInt("IMPORT_RECIPE_COUNT",
                                                        0);
                                        if (importedCount > 8) {
                                            importedCount = 0;
                                        } else {
                                            importedCount++;
                                        }
                                        prefs.edit()
                                                .putInt("IMPORT_RECIPE_COUNT",
                                                        importedCount).commit();

                                        // Now fix up title and other things
                                        final Recipe recipe = DataStore
                                                .getRecipeById(result);
                                        // The recipe is read back by id so the user can correct
                                        // the imported title; if it is not found, no dialog is
                                        // shown.
                                        if (recipe != null) {
                                            AlertDialog.Builder alert = new AlertDialog.Builder(
                                                    RecipeBrowserActivity.this);
                                            alert.setTitle(R.string.txt_recipe_save);
                                            final EditText input = new EditText(
                                                    RecipeBrowserActivity.this);
                                            input.setText(recipe.getTitle());
                                            alert.setView(input);
                                            // Saves the edited title only when it is not blank; an
                                            // empty or whitespace-only entry keeps the imported
                                            // title.
                                            alert.setPositiveButton(
                                                    R.string.txt_finish,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int whichButton) {
                                                            dialog.dismiss();
                                                            String value = input
                                                                    .getText()
                                                                    .toString();
                                                            if (value != null
                                                                    && !value
                                                                            .trim()
                                                                            .equalsIgnoreCase("")) {
                                                                recipe.setTitle(value);
                                                                DataStore
                                                                        .saveRecipe(recipe);
                                                            }
                                                        }
                                                    });
                                            // Opens the recipe editor for the new recipe, passing
                                            // its id under the recipeid extra.
                                            alert.setNegativeButton(
                                                    R.string.txt_go_to_edit,
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int whichButton) {
                                                            dialog.dismiss();

                                                            Intent i = new Intent(
                                                                    RecipeBrowserActivity.this,
                                                                    RecipeActivity2.class);
                                                            i.putExtra(
                                                                    "recipeid",
                                                                    recipe.getId());
                                                            startActivity(i);
                                                        }
                                                    });

                                            AlertDialog alertbox = alert
                                                    .create();
                                            // Any exception from showing the dialog is ignored,
                                            // and the import result stands either way.
                                            try {
                                                alertbox.show();
                                            } catch (Exception e) {
                                            }
                                        }

                                    }
                                }

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                }
                            };
                            // From Honeycomb on, plain execute runs tasks one after another on a
                            // serial executor, and the thread pool lets this import run alongside
                            // other tasks. Older releases lack executeOnExecutor, so execute is
                            // used there.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                importAsync
                                        .executeOnExecutor(
                                                AsyncTask.THREAD_POOL_EXECUTOR,
                                                new String[] { url });
                            } else {
                                importAsync.execute(new String[] { url });
                            }
                        }
                    });
        }
    }

    /**
     * Back first steps through pages visited in the web view. Only when there is no earlier page
     * does it close the activity and then clear the web view's cache, including files on disk.
     */
    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
            webView.clearCache(true);
        }
    };

    /**
     * Normalizes the counter, configures the web view and its callbacks, then decides what to
     * load. For a recreated activity nothing is loaded here, because onRestoreInstanceState brings
     * the web view's pages back.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        int importedCount = prefs.getInt("IMPORT_RECIPE_COUNT", 0);
        // A counter left above 8 is reset to 0 before anything else reads it. For example, a
        // stored 9 becomes 0, which makes shouldShowInterstitial answer false again.
        if (importedCount > 8) {
            importedCount = 0;
        }
        prefs.edit().putInt("IMPORT_RECIPE_COUNT", importedCount)
                .commit();

        setContentView(R.layout.recipe_browser);
        setupToolbar();

        progressBar = (ProgressBar) findViewById(R.id.progress_spinner);

        webView = (WebView) findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);

        settings.setLoadWithOverviewMode(true);
        settings.setSupportZoom(true);
        settings.setAppCacheEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setAllowFileAccess(false);

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                progressBar.setProgress(progress);
            }
        });

        // Page events drive the add button and the toolbar title: onPageStarted hides the button
        // and shows a loading title, and onPageFinished decides again from the finished address.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Failures while updating the button or title are shown as a toast instead of
                // being thrown out of the web view callback.
                try {
                    updateImportButton(url);
                    setToolbarTitle(view.getTitle());

                } catch (Exception e) {
                    showMessage(getBaseContext(),
                            "Error checking url: " + e.toString(),
                            Toast.LENGTH_LONG);
                    e.printStackTrace();
                }
            };

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                findViewById(R.id.addbutton).setVisibility(View.GONE);
                setToolbarTitle("Loading...");
                super.onPageStarted(view, url, favicon);
            };

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the web view follow every link itself, so browsing stays
                // inside this activity and each page passes through the callbacks here.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                    String description, String failingUrl) {
                // Each load error's description is shown to the user as a long toast.
                showMessage(RecipeBrowserActivity.this, description,
                        Toast.LENGTH_LONG);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        Intent intent = this.getIntent();
        if (savedInstanceState == null) {
            // A share intent whose text is a web address opens that page directly. Shared text
            // that is missing or is not an address ends the activity right away after a message.
            if ((intent != null) && (intent.getAction() != null)
                    && (intent.getAction().equals(Intent.ACTION_SEND))) {
                String url = intent.getStringExtra(Intent.EXTRA_TEXT);
                if (url != null && Patterns.WEB_URL.matcher(url).matches()) {
                    webView.loadUrl(url);

                    // A shared link to one of the service's own pages is still displayed, but
                    // importing is switched off for the rest of this activity.
                    if (!isExternalUrl(url)) {
                        showMessageRes(RecipeBrowserActivity.this,
                                R.string.recipeimporter_notsupported,
                                Toast.LENGTH_LONG);
                        importDisabled = true;
                    }
                } else {
                    showMessageRes(this, R.string.not_supported,
                            Toast.LENGTH_LONG);
                    finish();
                    return;
                }
            } else {
                importDisabled = false;
                // Any other launch, including one with no intent action, shows the recipe list
                // with import allowed.
                loadListPage();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_recipebrowser, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        FoodPlannerUtils.clearCache(this);
        super.onDestroy();
    }

    /**
     * The home item reloads the list page from any point of browsing; all other items go to the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.home) {
            webView.clearHistory();
            loadListPage();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Without an action bar the up arrow is skipped.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }

    /**
     * Brings back the web view's pages and back history after recreation, which onCreate relies on
     * when it skips loading for a saved state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        webView.restoreState(savedInstanceState);

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    /**
     * Answers from the shared import counter: true for values 5 to 9, the upper half of each cycle
     * that wraps after 9, and false for 0 to 4.
     */
    @Override
    protected boolean shouldShowInterstitial() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        int importedCount = prefs.getInt("IMPORT_RECIPE_COUNT", 0);
        if (importedCount >= 5) {
            return true;
        }

        return false;
    }
}

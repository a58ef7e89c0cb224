/*
 * Shows a support portal page inside a WebView, with a progress dialog covering each page load.
 * setUpWebView turns on JavaScript and DOM storage, turns off file access, and installs a client
 * that keeps link navigation inside the WebView and shows or hides the dialog. onCreate calls it
 * before loadUrl so that the first load is already tracked. onDestroy dismisses any dialog still
 * showing.
 */
package dk.gartania.madplan.android;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SupportPortalActivity extends MyActivity {

    private WebView webView;
    private ProgressDialog progressDialog;

    private void setUpWebView() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("DebugTag", "Loading URL " + url);
                // Returning false lets the WebView load the link itself instead of handing it to
                // another app.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The dialog is created on the first page start, and again after each finish has
                // set the field to null; a start while the dialog exists but is hidden shows it
                // again.
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(SupportPortalActivity.this);
                    progressDialog.setMessage("Loading...");
                    progressDialog.show();
                } else {
                    if (!progressDialog.isShowing()) {
                        progressDialog.show();
                    }
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // If a page finishes while the field is null, the exception this raises is caught
                // and logged, so the finish callback never ends the activity.
                try{
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                }catch (Exception e) {
                    Log.e("DebugTag", "Exception", e);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support_portal);
        setupToolbar();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        webView = (WebView) findViewById(R.id.wv_view);
        setUpWebView();

        webView.loadUrl("https://support.example/servicedesk/customer/portal/1");

    }

    @Override
    protected void onDestroy() {
        // Dismissing here keeps the dialog's window from outliving the activity when it is closed
        // during a load.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}

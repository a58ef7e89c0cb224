/*
 * Shows a help web page in an embedded WebView with JavaScript and DOM storage turned on, and
 * displays a progress dialog while each page loads. setupWebView must run before loadUrl so that
 * the client's callbacks catch the first page start. onPageStarted shows the dialog,
 * onPageFinished hides it, and onDestroy dismisses it if it is still up.
 */
package dk.gartania.madplan.android;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FAQSActivity extends MyActivity {
	private WebView webView;
	private ProgressDialog loadingDialog;

	private void setupWebView() {
		// DOM storage is turned on together with JavaScript for pages that use web storage.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);
		// The activity keeps one dialog, created on the first page start and shown again on later
		// starts. onPageFinished hides it.
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(final WebView view, final String url) {
				try {
					// Checked for null because a page can finish without onPageStarted having
					// created the dialog.
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
				} catch (Exception e) {
					Log.e("Jordan", "Exception", e);
				}
			}
			
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.e("Jordan","Loading "+url);
				// Any exception while creating or showing the dialog is swallowed, so the page
				// keeps loading without it.
				try
				{
					if (loadingDialog == null ) {
						loadingDialog = new ProgressDialog(FAQSActivity.this);
						loadingDialog.setMessage("Loading...");
						loadingDialog.show();
					}else if(!loadingDialog.isShowing()) {
						loadingDialog.show();
					}
				}catch(Exception e)
				{
					
				}
				
			}
			

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				Log.e("Jordan","Loading URL "+url);
				// Returning false lets the WebView load every link itself instead of handing it to
				// another app.
				return false;
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faqs);
		
		setupToolbar();

		// Configure the action bar when one is present.
		if (getSupportActionBar() != null) 
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		
		 webView = (WebView) findViewById(R.id.wv_view);
		setupWebView();

		webView.loadUrl("https://helpdesk.example/servicedesk/customer/portal/1");

	}

	@Override
	protected void onDestroy() {
		// The dialog is dismissed before super.onDestroy so it is not left attached to a window
		// that is being destroyed.
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}
}

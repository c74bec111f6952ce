/*
 * Reads the title and url extras from the starting intent and loads the url into the layout's web
 * view. The web view client hides the spinner when a page finishes, and toolbar items go first to
 * ActionBarHelper.
 */
package com.belnovia.flightview;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;

/**
 * In-app page screen: shows the page of extra "url" under the title of extra "title", with a
 * spinner until loading ends. Links inside the page stay in this screen.
 */
public class WebView extends BaseAppCompatActivity {
	private ProgressBar mProgress = null;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.webview);

		String title = getIntent().getStringExtra("title");
		String url = getIntent().getStringExtra("url");

		mProgress = (ProgressBar) findViewById(R.id.progress);

		android.webkit.WebView wv = (android.webkit.WebView) findViewById(R.id.webview);
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setDisplayZoomControls(false);
		// Overview mode with a wide viewport opens the page zoomed out to fit its full width on
		// screen.
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setUseWideViewPort(true);
		wv.setWebViewClient(new WebViewClient() {
			public void onPageFinished(android.webkit.WebView view, String url) {
				if (mProgress != null) {
					mProgress.setVisibility(View.GONE);
				}
			}
		});
		// With no url extra nothing loads, so onPageFinished never runs and the spinner stays
		// visible.
		if (url != null) {
			wv.loadUrl(url);
		}

		// The action bar is null when the theme provides none; the title is then not shown.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			setupToolbar(actionBar, title, true, true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Items that ActionBarHelper does not handle return false and go to the base activity.
		boolean retval = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
		if (!retval)
			return super.onOptionsItemSelected(item);
		return retval;
	}
}

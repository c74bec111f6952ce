/*
 * Shows a web page in a WebView, with a progress bar that is hidden once the page finishes
 * loading, an ad layout, and a toolbar titled with the privacy policy string. Pinch zoom works but
 * the on-screen zoom buttons are hidden, and wide viewport with overview mode makes the page open
 * fitted to the screen width.
 */
package com.belnovia.flightview;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;

public class PrivacyPolicy extends BaseAppCompatActivity {
	private ProgressBar mProgress = null;
	

	@Override
    public void onCreate( Bundle icicle ) {
        super.onCreate(icicle);

        setContentView(R.layout.privacypolicy);

        loadAdLayout();

		mProgress = (ProgressBar)findViewById(R.id.progress);

		WebView wv = (WebView)findViewById(R.id.privacypolicy);

		wv.getSettings().setTextSize(WebSettings.TextSize.LARGER);

		wv.getSettings().setBuiltInZoomControls(true);

		wv.getSettings().setDisplayZoomControls(false);

		wv.getSettings().setLoadWithOverviewMode(true);

		wv.getSettings().setUseWideViewPort(true);

		wv.getSettings().setJavaScriptEnabled(true);
		
		wv.setWebViewClient(new WebViewClient() {

			public void onPageFinished(WebView view, String url) {

				// The null check guards against a layout that has no progress view.
				if(mProgress != null)
				{
					mProgress.setVisibility(View.GONE);
				}
			}

		});

		wv.loadUrl("https://www.app-site.example/privacy-policy/");

		final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	setupToolbar(actionBar, getString(R.string.privacypolicy), true, true);

        }
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// The shared helper handles toolbar items first, using the phone activity as its target;
		// only items it does not consume go to the default handling.
		boolean retval = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
		if (!retval)
			return super.onOptionsItemSelected(item);
		return retval;
	}

	@Override
	public String getAnalyticsScreenName() {
		return getString(R.string.screen_privacypolicy);
	}
}

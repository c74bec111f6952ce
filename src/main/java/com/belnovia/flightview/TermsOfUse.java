/*
 * Displays the bundled terms-of-use HTML asset in a web view and hides the progress view. It then
 * shows any pending control-file messages and sets the toolbar title.
 */
package com.belnovia.flightview;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;

/**
 * Shows the bundled terms of use page.
 */
public class TermsOfUse extends BaseAppCompatActivity {

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.webview);
		findViewById(R.id.progress).setVisibility(View.GONE);

		android.webkit.WebView terms = (android.webkit.WebView) findViewById(R.id.webview);
		// Clears the web view cache, including disk files, before the asset is loaded.
		Util.clearWebViewCache(this, terms);
		terms.loadUrl("file:///android_asset/termsofuse.html");

		// Each unseen control message opens once in a dialog and is then marked shown.
		Util.displayControlMessages(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			setupToolbar(actionBar, "Terms of Use", true, true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retval = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
		if (!retval)
			return super.onOptionsItemSelected(item);
		return retval;
	}

}

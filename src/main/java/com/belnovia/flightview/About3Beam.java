/*
 * Shows a bundled HTML page in a WebView under a toolbar titled for the about screen. onCreate
 * inflates the layout, then configures and loads the WebView, then shows control messages and sets
 * up the toolbar. Menu selections go first to ActionBarHelper and reach the superclass only if the
 * helper declines them.
 */
package com.belnovia.flightview;

import android.annotation.SuppressLint;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import android.view.MenuItem;
import android.webkit.WebSettings;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;

public class About3Beam extends BaseAppCompatActivity {
	@SuppressLint("NewApi")
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    setContentView(R.layout.about_3beam);
	    android.webkit.WebView terms = (android.webkit.WebView) findViewById(R.id.about_3beam_view);
	    // When the layout has no such view, the WebView setup is skipped, but control messages and
	    // the toolbar are still set up.
	    if (terms != null) {
	    	terms.getSettings().setJavaScriptEnabled(true);
	    	Util.clearWebViewCache(this, terms);
	    	terms.loadUrl("file:///android_asset/about_3beam.html");
	    	// make background transparent
			terms.setBackgroundColor(0x00000000);
			
			// Phones get SMALLER text and tablets get NORMAL, as decided by Util.isTablet.
			if (!Util.isTablet(this))
				terms.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
			else
				terms.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
		}
	    
	    Util.displayControlMessages(this);

		// customize action bar
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			setupToolbar(ab, "About 3Beam Technologies", true, true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// ActionBarHelper gets the first chance and is given FlightViewPhoneActivity as its class;
		// the superclass handles the item only when the helper returns false.
		boolean result = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
		if (!result)
			result = super.onOptionsItemSelected(item);
		
		return result;
	}

	@Override
	public String getAnalyticsScreenName() {
		return getString(R.string.screen_about3beam);
	}

}

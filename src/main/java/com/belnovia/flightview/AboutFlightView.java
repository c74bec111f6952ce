/*
 * Shows the about screen. A WebView loads the bundled about.html asset with JavaScript enabled, a
 * transparent background and a text size chosen by device type. Control messages are then
 * displayed and the toolbar is set up, and toolbar item selections go through ActionBarHelper.
 */
package com.belnovia.flightview;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;

/******************************************************************************
*  The about screen
******************************************************************************/
public class AboutFlightView extends BaseAppCompatActivity {

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.about);

		WebView aboutView = (WebView)findViewById(R.id.about_view);
		if (aboutView != null) {
			aboutView.getSettings().setJavaScriptEnabled(true);
			Util.clearWebViewCache(this, aboutView);
			aboutView.loadUrl("file:///android_asset/about.html");
			// A color value of 0 is fully transparent, so the layout's background shows behind the
			// page.
			aboutView.setBackgroundColor(0);
			// Tablets keep the normal text size; other devices get the smaller size.
			if (Util.isTablet(this)) {
				aboutView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
			} else {
				aboutView.getSettings().setTextSize(WebSettings.TextSize.SMALLER);
			}
		}
		Util.displayControlMessages(this);

        //action bar toolbar
		ActionBar actionBar = this.getSupportActionBar();
		if (actionBar != null) {
			this.setupToolbar(actionBar, "About flightview", true, true);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// ActionBarHelper handles the item first, with FlightViewPhoneActivity passed as its
		// target class; only items it does not consume fall back to the superclass.
		boolean retVal = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
		if (!retVal) {
			retVal = super.onOptionsItemSelected(item);
		}
		return retVal;
	}


	@Override
	public String getAnalyticsScreenName() {
		return this.getString(R.string.screen_aboutflightview);
	}
}

/*
 * Shows the bundled eliteupgrade.html page in a WebView with JavaScript enabled, under a toolbar
 * titled Upgrade to Elite. Action bar items go to ActionBarHelper, with FlightViewPhoneActivity as
 * the target.
 */
package com.belnovia.flightview;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;

public class EliteUpgrade extends BaseAppCompatActivity {
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eliteupgrade);
        loadAdLayout();
        
        WebView wv = (WebView)findViewById(R.id.eliteupgrade_view);
        
        WebSettings wvSettings = wv.getSettings();
        wvSettings.setJavaScriptEnabled(true);

        Util.clearWebViewCache(this, wv);
        
        wv.loadUrl("file:///android_asset/eliteupgrade.html");        
        // A color value of 0 is fully transparent, so the layout behind the page shows through.
        wv.setBackgroundColor(0);
        
        // Tablets keep the normal text size, and all other devices get the smaller size.
        if (Util.isTablet(this)) {
        	wvSettings.setTextSize(WebSettings.TextSize.NORMAL);
        } else {
        	wvSettings.setTextSize(WebSettings.TextSize.SMALLER);
        }
        
        Util.displayControlMessages(this);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            setupToolbar(actionBar, "Upgrade to Elite", true, true);
        }
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
	{
		// When ActionBarHelper does not handle the item, the superclass handles it.
		boolean rv = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
		return rv?rv:super.onOptionsItemSelected(item);
	}

	@Override
	public String getAnalyticsScreenName() { return getString(R.string.screen_upgrade); }
}

/*
 * Shows a list of six help topic titles read from string resources, and tapping one opens
 * HelpScreen with that title passed as the "type" extra. HelpScreen matches the title against the
 * same string resources to pick what to show. onCreate also sets up the toolbar and asks the
 * inherited ad helper to load its layout with the fixed targeting map from
 * getDfpTargetingParameters. Toolbar item taps go to ActionBarHelper first, with
 * FlightViewPhoneActivity as the target class.
 */
package com.belnovia.flightview;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;

import java.util.HashMap;
import java.util.Map;

public class Help extends BaseAppCompatActivity implements AdapterView.OnItemClickListener {

	/**
	 * Holds the localized titles. The title text itself is what gets passed on, so the order of
	 * the add calls only sets the order of the list.
	 */
	ArrayAdapter<String> mAdapter = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options);
		
		mAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1);
		mAdapter.add(getString(R.string.flighttrackingtips));
		mAdapter.add(getString(R.string.itinerarymanagementtips));
		mAdapter.add(getString(R.string.flightstatusvalues));
		mAdapter.add(getString(R.string.flighttrackingterms));
		mAdapter.add(getString(R.string.faadelaystatusvalues));
		mAdapter.add(getString(R.string.frequentlyaskedquestions));
		
		// If the layout has no options_list view, the adapter is never attached and no taps are
		// handled.
		ListView list = (ListView)findViewById(R.id.options_list);
		if ( list != null ) {
			list.setAdapter(mAdapter);
			list.setOnItemClickListener(this);
			
			// The empty footer is added as selectable, so it takes the position just after the
			// last title and still reports taps.
			TextView footerView = new TextView(this);
			list.addFooterView(footerView,null,true);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null )
			setupToolbar(actionBar, "Help", true, true);
		
		mAdHelper.loadAdLayout(getDfpTargetingParameters());
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Skips the footer row: its position equals getCount() (6), while positions 0 to 5 map to
		// the titles.
		if ( position < mAdapter.getCount() ) {
			String type = mAdapter.getItem(position);
			
			Intent intent = new Intent(this, HelpScreen.class);
			// HelpScreen reads this exact key and compares the text to its own resource strings,
			// so both must stay in step.
			intent.putExtra("type", type);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(android.view.MenuItem item) {
		// ActionBarHelper gets the item first, and the base class handles it only when the helper
		// returns false.
		boolean result = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
		if (!result)
			return super.onOptionsItemSelected(item);
		else
			return result;
	}
	
	public Map<String, String> getDfpTargetingParameters() {
		Map<String, String> map = new HashMap<>();
		map.put("pageid", "OTH");
		return map;
	}

	@Override
	public String getAnalyticsScreenName() {
		return this.getString(R.string.screen_help_menu);
	}
	
}

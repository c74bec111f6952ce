/*
 * Lists the airports whose departure statistics carry a delay category, built from a DelayQuery of
 * type TYPE_APDXML that onCreate starts with mHandler as its reply channel. Each message the query
 * sends rebuilds two parallel lists, codes and display rows, from the query's current results,
 * then refreshes the header and the adapter that shows the rows. A tap uses its position to pick
 * the code at the same index and opens SingleAirport on its Delays tab, passing along the offline
 * flag of the last answer.
 */
package com.belnovia.flightview;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.delayxml.AirportDelayResults;
import com.belnovia.delayxml.ApdAirport;

import java.util.ArrayList;
import java.util.List;

/**
 * The airports whose departures are delayed, from the airport delay data. A tap opens the
 * airport's Delays page, with this screen as its calling page.
 */
public class AirportDelayList extends BaseAppCompatActivity {
	/**
	 * Kept in the same order as mRows, so a row's list position is also the index of its airport
	 * code; the handler clears and refills both together.
	 */
	private List<String> mCodes = new ArrayList<String>();
	private List<String> mRows = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter = null;
	private DelayQuery mQuery = null;
	private TextView mHeader = null;
	private boolean mOffline = false;

	/**
	 * handleMessage ignores msg.what, so every message from the query rebuilds both lists from
	 * whatever mQuery holds at that moment.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mOffline = mQuery.isOffline();
			mCodes.clear();
			mRows.clear();
			AirportDelayResults results = mQuery.getAirportDelayResults();
			// A null result or a null airport list leaves both lists empty, and the header then
			// reads "No airports with delays.".
			if (results != null && results.getAirports() != null) {
				for (ApdAirport airport : results.getAirports()) {
					String category = airport.getDeparturesStatistics() != null
							? airport.getDeparturesStatistics().getCategory() : null;
					// Airports with no departure statistics or no category, and those whose
					// category is OnTime or Unavailable, are skipped; any other category C for
					// airport code X gives the row "X - C".
					if (category != null && !category.equals("OnTime") && !category.equals("Unavailable")) {
						mCodes.add(airport.getAirportCode());
						mRows.add(airport.getAirportCode() + " - " + category);
					}
				}
			}
			// Three kept airports, for example, give the header "3 airports with delays".
			mHeader.setText(mRows.isEmpty() ? "No airports with delays." : mRows.size() + " airports with delays");
			mAdapter.notifyDataSetChanged();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_flights);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			setupToolbar(actionBar, "Airport Delays", true, true);
		}

		mHeader = (TextView) findViewById(R.id.searchheader);
		mHeader.setText("Updating...");
		ListView list = (ListView) findViewById(R.id.list);
		// The adapter wraps mRows itself, so the handler changes the list in place and then only
		// needs notifyDataSetChanged.
		mAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item_1, mRows);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(AirportDelayList.this, SingleAirport.class);
				intent.putExtra("code", mCodes.get(position));
				intent.putExtra(SingleAirport.SELECTED_PAGE_ID, SingleAirport.TAB_DELAYS);
				intent.putExtra(SingleAirport.CALLING_PAGE, SingleAirport.PAGE_DELAYLIST);
				// The offline value comes from the last query message and is false until the first
				// one arrives.
				intent.putExtra("offline", mOffline);
				startActivity(intent);
			}
		});

		// Created after the header and adapter exist, because the handler writes to both of them.
		mQuery = new DelayQuery(this, DelayQuery.TYPE_APDXML, mHandler);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// ActionBarHelper gets the item first, with FlightViewPhoneActivity as its target class;
		// the base activity sees the item only when the helper returns false.
		boolean retval = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
		if (!retval)
			return super.onOptionsItemSelected(item);
		return retval;
	}
}

/*
 * Reads the FlightResults that setFlightResults stored in a static field, turns each flight into a
 * UtilFlight and a four-field row, and shows the rows through a SimpleAdapter. The UtilFlight list
 * keeps the same order as the rows, so a tapped position selects its flight. The static field is
 * read in onCreate and is never cleared in this class, so every later onCreate shows the same
 * results until setFlightResults is called again. The header text comes from describeSearch, which
 * reads the intent extras.
 */
package com.belnovia.flightview;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.common.FVConstants;
import com.belnovia.fvxml.FlightResults;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The flights a Track search returned when there is more than one. The search hands the results
 * over with setFlightResults before starting this screen, and the extras describe the search for
 * the header. A tap opens the flight in SingleFlight.
 */
public class SearchFlights extends BaseAppCompatActivity {
	/**
	 * Static, so it is shared by every instance and survives the activity being recreated.
	 */
	private static FlightResults sFlightResults = null;

	private List<UtilFlight> mFlights = new ArrayList<UtilFlight>();
	private boolean mOffline = false;

	/**
	 * Sets the results the next SearchFlights shows; null or empty shows none.
	 */
	public static void setFlightResults(FlightResults results) {
		sFlightResults = results;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search_flights);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			setupToolbar(actionBar, "Flights", true, true);
		}

		Bundle extras = getIntent().getExtras();
		// Missing extras are treated as an empty bundle, so the offline flag and the header fall
		// back to their defaults.
		if (extras == null)
			extras = new Bundle();
		// The offline flag is not used here; it is passed on to SingleFlight on a tap.
		mOffline = extras.getBoolean("offline", false);
		((TextView) findViewById(R.id.searchheader)).setText(describeSearch(extras));

		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		if (sFlightResults != null) {
			for (int i = 0; i < sFlightResults.getNumFlights(); i++) {
				UtilFlight flight = new UtilFlight(this, sFlightResults.getFlight(i));
				mFlights.add(flight);
				Map<String, String> row = new HashMap<String, String>();
				// Each row key matches the view id at the same index in the adapter's to array.
				row.put("flight", flight.mAirline + " " + flight.mFlightNumber);
				row.put("route", flight.mDepartAirport + " to " + flight.mArriveAirport);
				row.put("departs", flight.mSchedDepart);
				row.put("status", flight.mFlightStatus);
				rows.add(row);
			}
		}

		ListView list = (ListView) findViewById(R.id.list);
		list.setAdapter(new SimpleAdapter(this, rows, R.layout.search_flights_row,
				new String[] { "flight", "route", "departs", "status" },
				new int[] { R.id.flight, R.id.route, R.id.departs, R.id.status }));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(SearchFlights.this, SingleFlight.class);
				intent.putExtra("offline", mOffline);
				intent.putExtra(SingleFlight.CALLING_PAGE, SingleFlight.PAGE_SEARCHFLIGHTS);
				// populateIntent adds the flight to the intent and returns the intent that is
				// started.
				startActivity(mFlights.get(position).populateIntent(intent));
			}
		});
	}

	/**
	 * "Flight AA 100" or "BOS to ORD" (with the airline and time of day when given), then the
	 * departure date.
	 */
	protected String describeSearch(Bundle extras) {
		StringBuilder s = new StringBuilder();
		// A missing querytype counts as a search by flight.
		if (extras.getInt("querytype", FVConstants.QUERYTYPE_BYFLIGHT) == FVConstants.QUERYTYPE_BYROUTE) {
			s.append(extras.getString("depart")).append(" to ").append(extras.getString("arrive"));
			String airline = extras.getString("airline");
			// With depart BOS and arrive ORD, an empty airline gives "BOS to ORD", and airline UA
			// with deptime T gives "BOS to ORD, UA, T".
			if (airline != null && !airline.equals(""))
				s.append(", ").append(airline);
			String deptime = extras.getString("deptime");
			if (deptime != null)
				s.append(", ").append(deptime);
		} else {
			s.append("Flight ").append(extras.getString("airline")).append(" ").append(extras.getString("flightnumber"));
		}
		// The date is added only when depyear is present; depmonth is zero-based as
		// GregorianCalendar expects, so 0 is January, and the date is formatted in the device
		// locale's medium style.
		if (extras.containsKey("depyear")) {
			GregorianCalendar date = new GregorianCalendar(extras.getInt("depyear"),
					extras.getInt("depmonth"), extras.getInt("depday"));
			s.append(", ").append(DateFormat.getDateInstance(DateFormat.MEDIUM).format(date.getTime()));
		}
		return s.toString();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// ActionBarHelper handles the item first, with FlightViewPhoneActivity as its target
		// class; the base activity handles the item only when the helper returns false.
		boolean retval = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);
		if (!retval)
			return super.onOptionsItemSelected(item);
		return retval;
	}
}

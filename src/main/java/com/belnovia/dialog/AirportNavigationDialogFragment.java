/*
 * Shows a dialog of navigation choices for one airport, each opening SingleAirport on a chosen
 * tab. onCreateDialog starts a FIDS query and, when the cached delay summary is empty or over a
 * day old, a delay-summary query, then inflates the layout and fills it with loadView. Both
 * queries report back through handlers that rerun loadView, so the rows are rebuilt in place as
 * results arrive; the delay handler also refreshes the cached summary and mShowDelays.
 * setArguments must run before the dialog is created, since onCreateDialog reads the airport code.
 */
package com.belnovia.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.DelayQuery;
import com.belnovia.flightview.FIDSAirportQuery;
import com.belnovia.flightview.R;
import com.belnovia.flightview.SingleAirport;
import com.belnovia.flightview.Util;
import com.belnovia.fragments.CurrentWeather;

import java.util.Date;

public class AirportNavigationDialogFragment extends BaseDialogFragment {
	
	private final String TAG = "AirportNavDlgFragment";
	
	private String mAirportCode = null;
	private FIDSAirportQuery mQuery = null;
	
	protected DelayQuery mSummaryQuery = null;
	/**
	 * Passed through unchanged to SingleAirport as the "calling_page" extra.
	 */
	protected int mCallingPage = 0;
	protected Activity mCtx = null;
	
	/**
	 * True when the airport code appears in the pipe-separated delay summary; controls the delays
	 * row.
	 */
	protected boolean mShowDelays = false;
	protected View mCustomView = null;

	public AirportNavigationDialogFragment() {}
	
	/**
	 * Overloads, not overrides, Fragment.setArguments(Bundle): the values live only in fields, not
	 * in the fragment's argument bundle.
	 */
	public void setArguments(String airportCode, int callingPage) {
		mAirportCode = airportCode;
		mCallingPage = callingPage;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		mCtx = getActivity();
	
		////////////////////////////////////////////
		// FIDS Query
		StringBuilder sb = new StringBuilder(getString(R.string.fidsxml_url).replace("DEVICE", Util.getDeviceString()));
		sb.append(Util.getAppVersion(mCtx));
		Log.d(TAG, "FIDS: " + sb.toString());
		// The query's result comes back through mFIDSHandler.
		mQuery = new FIDSAirportQuery(mCtx, sb.toString(), mFIDSHandler);
		
		//////////////////////////////////////////////
		// Delay Summary
		String delaySummary = Util.getAirportDelaySummary(mCtx);
		
		Date delaySummaryDate = Util.getAirportDelayDate(mCtx);
		Date now = new Date();
		
		// refresh the summary when missing or older than one day
		if (delaySummary == null || delaySummary.equals("") || ((now.getTime() - delaySummaryDate.getTime()) > (1000 * 60 * 60 * 24))) {
			// One day is 1000*60*60*24 = 86,400,000 ms; the new query's result is delivered to
			// mDelaysHandler.
			mSummaryQuery = new DelayQuery(mCtx, DelayQuery.TYPE_SUMMARY, mDelaysHandler);
		}
		
		if (mAirportCode != null) {
			// Only the first three characters are kept and used for every lookup and for the
			// intent; e.g. "JFKX" becomes "JFK".
			if (mAirportCode.length() > 3) {
				mAirportCode = mAirportCode.substring(0, 3);
			}
			if (delaySummary != null) {
				// The pipe is escaped because split takes a regex; "JFK|ORD" gives {"JFK", "ORD"},
				// compared ignoring case. A stale summary is still used here until the refresh
				// arrives.
				String[] delayAirports = delaySummary.split("\\|");
				for (int idx=0;idx<delayAirports.length;idx++) {
					if (mAirportCode.equalsIgnoreCase(delayAirports[idx])) {
						mShowDelays = true;
						break;
					}
				}
			}
		}
		
		//////////////////////////////////////////////
		
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
		
		LayoutInflater inflater = mCtx.getLayoutInflater();
		mCustomView = inflater.inflate(R.layout.dialog_airportoptions, null);
		
		if (mCustomView != null) {
			
			// Fills the views before the builder is given them.
			loadView();
			
			builder.setView(mCustomView);		
			builder.setCancelable(false);
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();				
				}
			});
		}
		
		// If inflation returned null, the dialog is built with no custom view and no Cancel
		// button.
		return builder.create();
	}
	
	/**
	 * Returns the name stored for code, or "" when the lookup throws SQLException; the helper is
	 * closed in every case.
	 */
	protected String getAirportString(String code) {
		
		String result = "";
		AirportDbHelper airportDbHelper = new AirportDbHelper(mCtx);
		try {
			airportDbHelper.open();
			result = airportDbHelper.fetchAirportName(code);			
		} catch (SQLException e) {
			Log.e(TAG, "Error retrieving airport name", e);
		} finally {
			airportDbHelper.close();
		}
		
		return result;
	}
	
	/**
	 * Called once at creation and again from each handler; every call resets text, icons,
	 * visibility and click listeners, so it can run repeatedly on the same views.
	 */
	private void loadView() {
		
		View dialogView = mCustomView;
		
		((TextView)dialogView.findViewById(R.id.airport)).setText(getAirportString(mAirportCode));		
		
		// Icon index "01" is the fallback when there is no weather row or its index is empty.
		String conditionsIdx = "01";
		FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
		dbHelper.open();
		// setup initial display
		Cursor c = dbHelper.fetchWeather(mAirportCode);
		int weatherIconId = CurrentWeather.weatherIcons.get(conditionsIdx);
		if (c != null) {
			if (c.getCount() > 0) {
				// extract conditions index
				conditionsIdx = c.getString(c.getColumnIndex("conditionsindex"));
				if (!conditionsIdx.equals("")) {
					weatherIconId = CurrentWeather.weatherIcons.get(conditionsIdx);
				}
			}
			c.close();
		}		
		dbHelper.close();

		// Set availability of arrivals and departures
		// Check the airports table first, then the FIDS airport list.
		AirportDbHelper apDbHelper = new AirportDbHelper(mCtx);
		apDbHelper.open();
		boolean isFIDSAirport = apDbHelper.fetchAirportFIDS(mAirportCode);
		apDbHelper.close();
		// The fallback list is tab-separated; padding both ends with tabs makes only whole codes
		// match, e.g. "\tJFK\tORD\t" contains "\tORD\t" but not "\tOR\t".
		if (!isFIDSAirport) {
			isFIDSAirport = ("\t" + Util.getFidsAirports(mCtx) + "\t").contains("\t" + mAirportCode + "\t");
		}
		
					
		View opt = dialogView.findViewById(R.id.arrivals);
		// Arrivals and departures need both Util.isElite to be true and a FIDS airport; otherwise
		// they are GONE.
		if (Util.isElite(mCtx) && isFIDSAirport) {
			opt.setVisibility(View.VISIBLE);
			opt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					navigateToSelectedAirport(SingleAirport.TAB_ARRIVALS);
				}
			});
		} else {
			opt.setVisibility(View.GONE);
		}
		
		opt = dialogView.findViewById(R.id.departures);
		if (Util.isElite(mCtx) && isFIDSAirport) {
			opt.setVisibility(View.VISIBLE);
			opt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					navigateToSelectedAirport(SingleAirport.TAB_DEPARTURES);
				}
			});		
		} else {
			opt.setVisibility(View.GONE);
		}
		
		opt = dialogView.findViewById(R.id.currentweather);
		// Both weather rows are always shown and use the icon chosen above.
		opt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				navigateToSelectedAirport(SingleAirport.TAB_WEATHER);
			}
		});
		ImageView img = (ImageView) dialogView.findViewById(R.id.currentweathericon);
		img.setImageResource(weatherIconId);
		
		opt = dialogView.findViewById(R.id.sevendayforecast);
		img = (ImageView) dialogView.findViewById(R.id.sevendayforecasticon);
		opt.setVisibility(View.VISIBLE);
		opt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				navigateToSelectedAirport(SingleAirport.TAB_SEVENDAY);
			}
		});
		img.setVisibility(View.VISIBLE);
		img.setImageResource(weatherIconId);
		
		opt = dialogView.findViewById(R.id.directions);
		
		// Directions appear only when Util.hasGoogleMaps returns true.
		if (Util.hasGoogleMaps(getActivity())) {
			opt.setVisibility(View.VISIBLE);
			opt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					navigateToSelectedAirport(SingleAirport.TAB_DIRECTIONS);
				}
			});
		} else {
			opt.setVisibility(View.GONE);
		}
		
		opt = dialogView.findViewById(R.id.delays);
		if (mShowDelays) {
			opt.setVisibility(View.VISIBLE);
			opt.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					navigateToSelectedAirport(SingleAirport.TAB_DELAYS);
				}
			});
		} else {
			opt.setVisibility(View.GONE);
		}
	
	}

	/**
	 * Page ids are the SingleAirport TAB_* ids wired in loadView: 0 arrivals, 1 departures, 2
	 * delays, 3 current weather, 4 seven-day forecast, 5 directions.
	 */
	protected void navigateToSelectedAirport(int selectedPage) {
		// navigate back to the selected airport page
		Intent intent = new Intent(mCtx, SingleAirport.class);
		// The code sent is the truncated three-character one.
		intent.putExtra("selectedPageId", selectedPage);
		intent.putExtra("calling_page", mCallingPage);
		intent.putExtra("code", mAirportCode);
		startActivity(intent);
		
		// Closes this dialog once the activity has been started.
		AirportNavigationDialogFragment.this.dismiss();
	}
	
	private Handler mFIDSHandler = new Handler() {			
		@Override
		public void handleMessage(Message msg) {
			// Message contents are ignored; only the query's success flag decides whether to
			// redraw.
			if (mQuery.getSuccess()) {
				loadView();
			}
		}
	};
	
	private Handler mDelaysHandler = new Handler() {		
		@Override
		public void handleMessage(Message msg) {
			// Messages without a String obj are ignored.
			if (msg.obj instanceof String) {
				String summary = (String) msg.obj;
				
				Util.setAirportDelaySummary(mCtx, summary);
				// Storing now as the summary date keeps later dialogs from re-querying for a day.
				Util.setAirportDelayDate(mCtx, new Date());
				
				// Reset first so that an airport missing from the new summary hides the delays
				// row.
				mShowDelays = false;
				if (mAirportCode != null) {
					String[] delayAirports = summary.split("\\|");
					for (int idx=0;idx<delayAirports.length;idx++) {
						if (mAirportCode.equalsIgnoreCase(delayAirports[idx])) {
							mShowDelays = true;
							break;
						}
					}
				}
				
				loadView();
			}
		}
	};
}

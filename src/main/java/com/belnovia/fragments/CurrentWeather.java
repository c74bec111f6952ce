/*
 * Shows the current weather for one airport, whose code and offline flag come from the hosting
 * activity's intent extras or from saved state. onCreateView reads those settings, builds the
 * screen with loadView, then shows weather cached in FlightViewDbHelper or, if none is cached,
 * starts a GetCurrentWeather download under a progress dialog. The download reports back through
 * mHandler, which keeps the new data only if it has conditions text and then redraws with
 * displayWeather. loadView must run before displayWeather or handleRefresh, because it looks up
 * the layout and label views those methods change. Ad targeting and analytics both use the one
 * airport code as departure and arrival.
 */
package com.belnovia.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belnovia.analytics.HitInfo;
import com.belnovia.common.BaseAppCompatFragment;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilWeather;
import com.belnovia.flightview.WebView;
import com.belnovia.fvxml.Flight;
import com.belnovia.weather.GetCurrentWeather;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class CurrentWeather extends BaseAppCompatFragment {
	private static final String TAG = "CurrentWeather";

	private FlightViewDbHelper mDbHelper = null;
	
	/**
	 * Null until loaded; a later download replaces it only when the result has non-empty
	 * conditions, so a failed refresh keeps the older data on screen.
	 */
	private UtilWeather mWeather;	// The currently displayed weather details

	/**
	 * The most recent download; mHandler reads its result and offline flag, so it is assigned
	 * before execute is called.
	 */
	private GetCurrentWeather mWeatherQuery;
	private ProgressDialog mProgress = null;
	private TextView mUpdatingText = null;
	private TextView mUpdatedLabelText = null;
	private TextView mUpdatedText = null;
	private AppCompatActivity mCtx = null;
	/**
	 * Boxed so null means not yet decided; with setRetainInstance(true) a value set once survives
	 * view recreation, because onCreateView only fills it while it is null.
	 */
	private Boolean mOffline = null;		// If we're currently operating in offline mode, or not

    private String mAirportCode = null;		// The airport code

	private View mWeatherLayout = null;
	private View mNoWeather = null;

	// Handler for downloading latest weather
	private Handler mHandler = new Handler() {
		// Called when the download posts its message. The offline flag is copied from the query
		// even when the query failed, so the redraw can show the offline label.
		public void handleMessage(Message msg) {
			if (mOffline != mWeatherQuery.getOffline()) {
				mOffline = mWeatherQuery.getOffline();
			}

			// A false result or empty conditions leaves mWeather unchanged, so cached data stays
			// visible after a failed download.
			if (mWeatherQuery != null && mWeatherQuery.getResult()) {

				UtilWeather weather = new UtilWeather(mWeatherQuery, mAirportCode);
				
				// Only replace the weather for this airport, if we were successful
				if (weather.mConditions != null && !weather.mConditions.equals("")) {
					mWeather = weather;
				}
			}
			
			// Passing null makes displayWeather use getView(); if the fragment has no view, it
			// returns without drawing.
			displayWeather(null);
			
			// The dialog may already be gone: the cancel listener and onPause both dismiss it and
			// set mProgress to null.
			if (mProgress != null && mProgress.isShowing()) {
				try {
					mProgress.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mProgress = null;
			}
		}
	};

	public CurrentWeather() {
		super();
	}

	// Map string weather indexes to the proper images
	public static final HashMap<String, Integer> weatherIcons = new HashMap<String, Integer>() {
		private static final long serialVersionUID = -3555751093701564191L;
		{
			put("01", R.drawable.weather_01);
			put("02", R.drawable.weather_02);
			put("03", R.drawable.weather_03);
			put("04", R.drawable.weather_04);
			put("05", R.drawable.weather_05);
			put("06", R.drawable.weather_06);
			put("07", R.drawable.weather_07);
			put("08", R.drawable.weather_08);
			put("11", R.drawable.weather_11);
			put("12", R.drawable.weather_12);
			put("13", R.drawable.weather_13);
			put("14", R.drawable.weather_14);
			put("15", R.drawable.weather_15);
			put("16", R.drawable.weather_16);
			put("17", R.drawable.weather_17);
			put("18", R.drawable.weather_18);
			put("19", R.drawable.weather_19);
			put("20", R.drawable.weather_20);
			put("21", R.drawable.weather_21);
			put("22", R.drawable.weather_22);
			put("23", R.drawable.weather_23);
			put("24", R.drawable.weather_24);
			put("25", R.drawable.weather_25);
			put("26", R.drawable.weather_26);
			put("29", R.drawable.weather_29);
			put("30", R.drawable.weather_30);
			put("31", R.drawable.weather_31);
			put("32", R.drawable.weather_32);
			put("33", R.drawable.weather_33);
			put("34", R.drawable.weather_34);
			put("35", R.drawable.weather_35);
			put("36", R.drawable.weather_36);
			put("37", R.drawable.weather_37);
			put("38", R.drawable.weather_38);
			put("39", R.drawable.weather_39);
			put("40", R.drawable.weather_40);
			put("41", R.drawable.weather_41);
			put("42", R.drawable.weather_42);
			put("43", R.drawable.weather_43);
			put("44", R.drawable.weather_44);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.d(TAG, "onCreateView() called");

		// The cast assumes the host is an AppCompatActivity.
		mCtx = (AppCompatActivity) getActivity();

        // The instance and its fields are kept across configuration changes, and only the view is
        // rebuilt.
        setRetainInstance(true);

		View retval = inflater.inflate(R.layout.currentweather_elite, container, false);

		setHasOptionsMenu(true);
		
		// Fetch our configuration parameters
		Bundle extras = null;
		
		if (mCtx.getIntent() != null) {
			extras = mCtx.getIntent().getExtras();
		}
		
		// Saved state is read after the extras, so it wins. Bundle.getBoolean returns false for a
		// missing key, so once extras or saved state exist the flag is set, and false is the final
		// default.
		if (mOffline == null) {
			if (extras != null) {
				mOffline = extras.getBoolean("offline");
			}
			if (savedInstanceState != null) {
				mOffline = savedInstanceState.getBoolean("offline");
			}
			if (mOffline == null) {
				mOffline = Boolean.valueOf(false);
			}
		}
		
		// For the code the order is reversed: extras are read last and override saved state. With
		// extras code "BOS" and saved code "JFK", the result is "BOS".
		if (savedInstanceState != null) {
			mAirportCode = savedInstanceState.getString("code");
		}
		
		if (extras != null) {
			mAirportCode = extras.getString("code");
		}
		
		// A retained instance may still hold the helper opened when an earlier view was created,
		// so that one is closed before a new one is opened.
		if (mDbHelper != null) {
			mDbHelper.close();
		}
		mDbHelper = new FlightViewDbHelper(mCtx);
		mDbHelper.open();

		loadView(retval);
		
		// Download weather, if we haven't already, otherwise update the UI to show
		// what we have
		mWeather = mDbHelper.fetchUtilWeather(mAirportCode);

		if (mWeather == null) {
			refreshWeather();
		}
		else {
			displayWeather(retval);
		}

		return retval;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}
		// If the view is already gone by this point, cleanup returns without doing anything.
		cleanup();
	}
	
	/**
	 * Setup the view
	 */
	private void loadView(View view) {
		
		Util.displayControlMessages(mCtx);

		// Fall back to the fragment's own view if none was passed in
		if (view == null) {
			view = getView();
		}
		
		// With no view the fields such as mWeatherLayout stay unset, and later displayWeather
		// calls would fail on them.
		if (view == null) {
			return;
		}
		
		mWeatherLayout = view.findViewById(R.id.weatherlayout);
		mNoWeather = view.findViewById(R.id.noweather);
		
		// Title row
		TextView text = (TextView) view.findViewById(R.id.airportname);
		AirportDbHelper adbh = new AirportDbHelper(mCtx);
		adbh.open();
		String name = adbh.fetchAirportName(mAirportCode);
		adbh.close();
		// If the database has no name (null or empty), the raw airport code is shown as the title.
		if (name != null && !name.equals("")) {
			text.setText(name);
		}
		else {
			text.setText(mAirportCode);
		}
		
		mUpdatingText = (TextView) view.findViewById(R.id.updating);
		// Hidden until handleRefresh shows it.
		mUpdatingText.setVisibility(View.GONE);

		mUpdatedLabelText = (TextView) view.findViewById(R.id.updatedlabel);
		mUpdatedText = (TextView) view.findViewById(R.id.updated);

		// Set up the button to display detailed weather information
		View moreInfo = view.findViewById(R.id.moreinfo);
		moreInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AirportDbHelper adbh = new AirportDbHelper(mCtx);
				adbh.open();

				// Build the detailed weather URL from the airport's latitude and longitude
				StringBuilder builder = new StringBuilder();
				// The URL is the prefix, then lat and lon. For latitude "40.6" and longitude
				// "-73.7" it ends "lat=40.6&lon=-73.7". If the lookup throws, the URL keeps
				// whatever was appended before the exception, which can be the prefix alone.
				builder.append(getString(R.string.accuweatherprefix));
				
				try {
					AirportDbHelper.LatLongString airportLoc = adbh.fetchAirportLatLongString(mAirportCode);
					builder.append("lat=");
					builder.append(URLEncoder.encode(airportLoc.latitude, "UTF-8"));
					builder.append("&lon=");
					builder.append(URLEncoder.encode(airportLoc.longitude, "UTF-8"));
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				adbh.close();

				// When the market value is 2 the URL opens through an ACTION_VIEW intent; any
				// other value opens the in-app WebView with title and url extras.
				if (Util.getMarket(getActivity()) == 2) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(builder.toString()));
					startActivity(i);
				}
				else {
					Intent intent = new Intent(mCtx, WebView.class);
					intent.putExtra("title", getString(R.string.currentweather));
					intent.putExtra("url", builder.toString());
					startActivity(intent);
				}
			}
		});

		View poweredBy = view.findViewById(R.id.accuweather);
		poweredBy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same market choice as the more-info button, but for the fixed home page string.
				if (Util.getMarket(getActivity()) == 2) {
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.accuweatherhome)));
					startActivity(i);
				}
				else {
					Intent intent = new Intent(mCtx, WebView.class);
					intent.putExtra("title", getString(R.string.accuweather));
					intent.putExtra("url", getString(R.string.accuweatherhome));
					startActivity(intent);
				}
			}
		});
		
		// Ad Helper with airport code
		mAdHelper.loadAdLayout(getDfpTargetingParameters());
	}
	
	private void displayWeather(View view) {
		if (view == null) {
			view = getView();
		}
		
		if (view == null) {
			return;
		}

		// No usable data: the no-weather view is shown instead. The updated labels change only in
		// offline mode; otherwise they keep their previous state and text.
		if (mWeather == null || mWeather.mConditions == null || mWeather.mConditions.equals("")) {
			mWeatherLayout.setVisibility(View.GONE);
			mNoWeather.setVisibility(View.VISIBLE);
			mUpdatingText.setVisibility(View.GONE);

			if (mOffline) {
				mUpdatedLabelText.setVisibility(View.VISIBLE);
				mUpdatedText.setVisibility(View.GONE);
				mUpdatedLabelText.setText(R.string.offline);
				mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
			}

			// Ad Helper with airport code
			mAdHelper.loadAdLayout(getDfpTargetingParameters());
			return;
		}

		mWeatherLayout.setVisibility(View.VISIBLE);
		mNoWeather.setVisibility(View.GONE);
		mUpdatingText.setVisibility(View.GONE);
		mUpdatedLabelText.setVisibility(View.VISIBLE);
		mUpdatedText.setVisibility(View.VISIBLE);

		// The label turns red for offline data and white otherwise, so the colour set by an
		// earlier offline draw does not stick.
		if (mOffline) {
			mUpdatedLabelText.setText(R.string.offline_colon);
			mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
		}
		else {
			mUpdatedLabelText.setText(R.string.updated_colon);
			mUpdatedLabelText.setTextColor(getResources().getColor(android.R.color.white));
		}

		try {
			// The stored time is parsed with Flight.DATECOMPAREFORMAT; if parsing fails, the
			// updated text keeps its previous value.
			Date dt = Flight.DATECOMPAREFORMAT.parse(mWeather.mUpdated);
			mUpdatedText.setText(Util.formatUpdatedBottomTime(dt, mCtx));
		} catch (Exception e) {
			e.printStackTrace();
		}

		TextView text = (TextView) view.findViewById(R.id.conditions);
		text.setText(mWeather.mConditions);
		
		// Set the conditions icon
		ImageView iconview = (ImageView) view.findViewById(R.id.conditionsicon);
		// The icon is set only when the index is non-empty and present in weatherIcons.
		if (mWeather.mConditionsIndex != null && !mWeather.mConditionsIndex.equals("")) {
			if (weatherIcons.containsKey(mWeather.mConditionsIndex)) {
				Integer icon = weatherIcons.get(mWeather.mConditionsIndex);
				if (icon != null) {
					iconview.setImageResource(icon);
				}
			}
		}
		
		text = (TextView) view.findViewById(R.id.currenttemp);
		text.setText(Util.weatherStringUnits(mWeather.mCurrentTemp, mCtx));
		
		text = (TextView) view.findViewById(R.id.realfeel);
		text.setText(Util.weatherStringUnits(mWeather.mRealFeel, mCtx));
		
		text = (TextView) view.findViewById(R.id.wind);
		text.setText(Util.windSpeedStringUnits(mWeather.mWind, mCtx));
		
		text = (TextView) view.findViewById(R.id.humidity);
		// Humidity is shown as stored, with no unit conversion, unlike the other values.
		text.setText(mWeather.mHumidity);
		
		text = (TextView) view.findViewById(R.id.pressure);
		text.setText(Util.pressureStringUnits(mWeather.mPressure, mCtx));
		
		text = (TextView) view.findViewById(R.id.visibility);
		text.setText(Util.distanceStringUnits(mWeather.mVisibility, mCtx));

		// Ad Helper with airport code
		mAdHelper.loadAdLayout(getDfpTargetingParameters());
	}
	
	/**
	 * Runs asynchronously to refresh the latest weather
	 */
	private void refreshWeather() {
		// Does nothing while the activity is finishing: no dialog is shown and no query is
		// started.
		if (!mCtx.isFinishing()) {
			// The dialog is indeterminate and can be cancelled. Cancelling only dismisses it and
			// restores the updated labels; it does not touch mWeatherQuery, and mHandler can still
			// run when the query finishes.
			mProgress = ProgressDialog.show(mCtx, "", "Downloading weather...", true, true, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (mProgress != null && mProgress.isShowing()) {
						try {
							mProgress.dismiss();
						} catch (Exception e) {
							e.printStackTrace();
						}
						mProgress = null;
					}
					
					mUpdatingText.setVisibility(View.GONE);
					mUpdatedLabelText.setVisibility(View.VISIBLE);
					mUpdatedText.setVisibility(View.VISIBLE);
				}
			});
			
			// GetCurrentWeather takes a list of codes; here it always holds just this airport.
			Vector<String> airportCodes = new Vector<String>();
			airportCodes.add(mAirportCode);
			
			mWeatherQuery = new GetCurrentWeather(mCtx, airportCodes);
			mWeatherQuery.execute(mHandler);
		}
	}

	private Menu mMenu = null;
	private SubMenu mSubMenu = null;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Before Honeycomb the refresh item sits in a submenu shown always under an overflow icon,
		// and only this branch stores mMenu and mSubMenu. Later versions inflate R.menu.refresh.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
			mMenu = menu;
			mSubMenu = menu.addSubMenu("");
			mSubMenu.add(0, R.id.menu_refresh, 100, "Refresh");
			MenuItem subMenuItem = mSubMenu.getItem();
			subMenuItem.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
			subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			super.onCreateOptionsMenu(menu, inflater);
		} else {
			inflater.inflate(R.menu.refresh, menu);
			super.onCreateOptionsMenu(menu, inflater);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		switch (item.getItemId()) {

			case R.id.menu_refresh:
				handleRefresh();
				result = true;
				break;
		}
		// Items other than refresh are passed to the superclass.
		return result ? result : super.onOptionsItemSelected(item);
	}

	protected void handleRefresh() {
		// Shows the updating text in place of the updated labels. Either the redraw from mHandler
		// or the cancel listener hides it again.
		mUpdatingText.setVisibility(View.VISIBLE);
		mUpdatedLabelText.setVisibility(View.GONE);
		mUpdatedText.setVisibility(View.GONE);
		refreshWeather();
	}

	@Override
	public void onPause() {
		// Dismissing here means the dialog does not outlast the paused screen. Setting mProgress
		// to null makes mHandler and the cancel listener skip their own dismiss.
		if (mProgress != null && mProgress.isShowing()) {
			try {
				mProgress.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mProgress = null;
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		// Ad Helper with airport code
		if (mAirportCode != null && !mAirportCode.equals("")) {
			mAdHelper.setAirportCode(mAirportCode);
		}
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys match those read back in onCreateView.
		if (mOffline != null) {
			outState.putBoolean("offline", mOffline.booleanValue());
		}
		if (mAirportCode != null) {
			outState.putString("code", mAirportCode);
		}
	}
	
	protected void cleanup() {
		
		
		View view = getView();
		
		if (view == null) {
			return;
		}

		// Listeners are removed only from views that exist in this layout; findViewById returns
		// null for the others.
		View menu = view.findViewById(R.id.menu);
		if (menu != null) {
			menu.setOnClickListener(null);
		}
		
		View refresh = view.findViewById(R.id.refresh);
		if (refresh != null) {
			refresh.setOnClickListener(null);
		}

		View moreinfo = view.findViewById(R.id.moreinfo);
		if (moreinfo != null) {
			moreinfo.setOnClickListener(null);
		}
		
		View accuweather = view.findViewById(R.id.accuweather);
		if (accuweather != null) {
			accuweather.setOnClickListener(null);
		}
	}

	/**
	 * A fresh map on each call. pageid is fixed, and the single airport code fills both the
	 * departure and arrival slots.
	 */
	public Map<String, String> getDfpTargetingParameters() {
		Map<String, String> targetParams = new HashMap<String, String>();
		targetParams.put("pageid", "WCC");
		targetParams.put("depapt", mAirportCode);
		targetParams.put("arrapt", mAirportCode);
		return targetParams;
	}

	@Override
	public String getAnalyticsScreenName() {
		return getString(R.string.screen_airport_wx_current);
	}

	@Override
	public HitInfo getAnalyticsHitInfo() {
		// Like the ad targeting, the one airport code is reported as both departure and arrival.
		HitInfo hitInfo = new HitInfo();
		hitInfo.setDepartureAirportCode(mAirportCode);
		hitInfo.setArrivalAirportCode(mAirportCode);
		return hitInfo;
	}
}

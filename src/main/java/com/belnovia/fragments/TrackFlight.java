/*
 * Shows a two-tab flight search form, one tab by flight number and one by route, plus a sample
 * link that looks up one random flight. searchFlights checks the active tab's fields against the
 * local airline and airport databases, builds a request string and starts a FlightQuery. The query
 * reports back to mHandler, which opens a single-flight screen or a result list, or shows a
 * dialog. It retries a failed network query up to twice and an empty sample search up to five
 * times. mQueryType follows the selected tab and decides which fields every step reads. The
 * mDeparts_* day indexes are shared by the calendar result, setDepartsText and searchFlights.
 * mQuery and mProgress are static, so onCreateView can re-attach a query that is still running to
 * a new instance's handler.
 */
package com.belnovia.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.belnovia.analytics.HitInfo;
import com.belnovia.analytics.RecordableScreen;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.FVConstants;
import com.belnovia.common.SimpleAdapter;
import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.dialog.TextDialogFragment;
import com.belnovia.fcm.FcmEventHistory;
import com.belnovia.flightview.CalendarView;
import com.belnovia.flightview.FlightQuery;
import com.belnovia.flightview.FlightQueryInfo;
import com.belnovia.flightview.R;
import com.belnovia.flightview.SearchFlights;
import com.belnovia.flightview.SingleFlight;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.fvxml.Flight;
import com.belnovia.fvxml.FlightResults;
import com.belnovia.search.SearchType;
import com.google.android.material.textfield.TextInputLayout;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Search form with two tabs, by flight number and by route, plus a sample link that looks up one
 * random flight. mQueryType holds the active search: QUERYTYPE_BYFLIGHT, QUERYTYPE_BYROUTE or
 * QUERYTYPE_RANDOM (sample). Results come back through mHandler.
 */
public class TrackFlight extends Fragment implements TabHost.TabContentFactory,
        TabHost.OnTabChangeListener, RecordableScreen {
	public static final String ACTION_SEARCH_SELECTED = "com.belnovia.search.SELECTED";
	private final static String TAG = TrackFlight.class.getSimpleName();

	// Max number of Days in future into which a flight can be tracked.
	private final static int MAX_LOOKUP_DAYS = 350;

	/**
	 * Tab tags are also the values kept in mSelectedTab, which is saved and restored so the same
	 * tab reopens after recreation.
	 */
	private static final String TABID_FLIGHT = "byflight";
	private static final String TABID_ROUTE = "byroute";

	/**
	 * Request code for the calendar activity; onActivityResult handles only this code.
	 */
	public static final int ACTIVITY_CALENDAR = 0;

	/**
	 * Static, so the dialog reference is shared across instances; mHandler, onPause and onDestroy
	 * dismiss it and set it back to null.
	 */
	private static ProgressDialog mProgress = null;
	private FlightViewDbHelper mDbHelper;

	/**
	 * The backing lists are reloaded from the database every time a tab's content is built.
	 */
	private List<Map<String, String>> mAirlinesList = null;
	private List<Map<String, String>> mAirportsList = null;
	// FVConstants.QUERYTYPE_BYFLIGHT, QUERYTYPE_BYROUTE or QUERYTYPE_RANDOM (sample flight)
	private Integer mQueryType = null;
	/**
	 * Holds the tab's query type while a sample search runs. mHandler restores it when the search
	 * ends or is cancelled, and onSaveInstanceState saves it in place of QUERYTYPE_RANDOM.
	 */
	private Integer mOldQueryType = null;

	private TextView mByFlightTextView = null;
	private TextView mByRouteTextView = null;
	private EditText mAirlinesFlight = null;
	private EditText mAirlinesRoute = null;
	private EditText mFlightNumberText = null;
	private Spinner mTimeOfDaySpinner = null;
	private EditText mFromText = null;
	private EditText mToText = null;
	private Button mSearch = null;
	private View mFlightTab = null;
	private View mFlightTabContent = null;
	private View mRouteTab = null;
	private View mRouteTabContent = null;

	/**
	 * Set in onCreateView; every dialog, database helper and intent in this class uses it, so no
	 * other method may run before the view has been created.
	 */
	private AppCompatActivity mCtx = null;
	/**
	 * Three-state Boolean: null until resolved from extras or saved state, then false by default.
	 * mHandler compares it with the query's offline flag and reports any change to the parent
	 * activity through setResult.
	 */
	private Boolean mOffline = null;

	/**
	 * Last known field contents per tab. They refill the fields when tab content is rebuilt and
	 * become parameters in searchFlights.
	 */
	private String mAirlineCode_byFlight = null;
	private String mAirlineCode_byRoute = null;
	private String mFlightNumber = null;
	private String mFrom = null;
	private String mTo = null;
	/**
	 * Day index into the labels built by setDepartsText: 0 is yesterday, 1 is today (the default)
	 * and 351 is today + 350. The day offset from today is index - 1.
	 */
	private Integer mDeparts_byFlight = 1;
	/**
	 * True sends the date as depdate, false as arrdate. The calendar activity returns the choice,
	 * and it also switches the field hint between departs and arrives.
	 */
	private boolean mDepartSelected_byFlight = true;
	/**
	 * Derived from a day index each time it is needed. The month is zero-based, as Calendar.MONTH
	 * returns it. These values go to the result list screen.
	 */
	private Integer mDepYear;
	private Integer mDepMonth;
	private Integer mDepDay;
	private EditText mDepartsArrivesEdit_byFlight = null;
	private Integer mDeparts_byRoute = 1;
	private boolean mDepartSelected_byRoute = true;
	private EditText mDepartsArrivesEdit_byRoute = null;
	/**
	 * Spinner position, applied to the time-of-day spinner when the route tab is rebuilt.
	 */
	private Integer mTime = null;
	/**
	 * The dephr value for a route search, or null when the first spinner entry (no time filter) is
	 * selected.
	 */
	private String mTimeOfDay = null;
	/**
	 * Kept in a field so that retries in mHandler reuse exactly the same request.
	 */
	private String mQueryString = null;

	/**
	 * Static, so a query started by an earlier instance stays reachable after recreation; cleanup
	 * detaches its handler and clears it.
	 */
	private static FlightQuery mQuery = null;
	/**
	 * Set by the progress dialog's cancel listener. mHandler then skips all result handling and
	 * clears it at the end of the stop message.
	 */
	private boolean mCancelled = false;

	private String mSelectedTab = TABID_FLIGHT;

	/**
	 * Opens the calendar on the active tab's date, limited to yesterday through today + 350, both
	 * at the current time of day. QUERYTYPE_BYFLIGHT uses the by-flight values and every other
	 * type uses the by-route values. The choice comes back in onActivityResult.
	 */
	private View.OnClickListener mDepartsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			// mQueryType must be non-null here: comparing it with an int constant unboxes it.
			Calendar _date = Calendar.getInstance();
			boolean _departSel;
			if (mQueryType == FVConstants.QUERYTYPE_BYFLIGHT) {
				// Index to date: index 1 adds 0 days (today), index 0 adds -1 (yesterday), index 5
				// adds 4.
				_date
						.add(Calendar.DAY_OF_MONTH, mDeparts_byFlight - 1);
				_departSel = mDepartSelected_byFlight;
			} else {
				_date.add(Calendar.DAY_OF_MONTH, mDeparts_byRoute - 1);
				_departSel = mDepartSelected_byRoute;
			}
			// Both bounds are computed from the current moment, so the allowed range is yesterday
			// through today + 350 at the current time of day.
			Calendar _minDate = Calendar.getInstance();
			_minDate.add(Calendar.DAY_OF_MONTH, -1);
			Calendar _maxDate = Calendar.getInstance();
			_maxDate.add(Calendar.DAY_OF_MONTH, MAX_LOOKUP_DAYS);

			Intent _calendar = new Intent(mCtx,
					CalendarView.class);

			// All three dates are passed as epoch milliseconds.
			_calendar.putExtra("date", _date.getTime().getTime());

			_calendar.putExtra("earliest", _minDate.getTime().getTime());
			_calendar.putExtra("earliest_message",
					"This app cannot track flights earlier than yesterday.");
			_calendar.putExtra("latest", _maxDate.getTime().getTime());
			_calendar
					.putExtra("latest_message",
							"This app cannot track flights later than "
									+ MAX_LOOKUP_DAYS + " days from today.");
			// Sent so the calendar can show and return the depart/arrive choice; onActivityResult
			// reads "depart_selected" back.
			_calendar.putExtra("depart_selected", _departSel);

			startActivityForResult(_calendar, ACTIVITY_CALENDAR);
		}
	};

	/**
	 * Number of extra sample attempts after an empty result. The sample link resets it to 0, and
	 * mHandler retries while it is below 5, so one click runs at most six queries.
	 */
	private int mRandomSearches = 0;

	// track number of consecutive errors on the current query (used to prevent
	// infinite number of retries on the same query)
	private int errorCount = 0;

	/**
	 * Default constructor
	 */
	public TrackFlight() {
	}
	
	/**
	 * Retaining the instance keeps every field across configuration changes. That is why
	 * onCreateView checks fields for null before it reads saved state or extras.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	/**
	 * Resolves state in a fixed order, then builds the TabHost. Tab content itself is built lazily
	 * through createTabContent, which the TabHost calls with each tag.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mCtx = (AppCompatActivity) getActivity();
		setHasOptionsMenu(true);

		Intent intent = mCtx.getIntent();
		Bundle extras = null;
		if (intent != null) {
			extras = mCtx.getIntent().getExtras();
			// Runs only when a retained instance has no value yet. Extras are read first and saved
			// state, if present, overwrites them.
			if (mOffline == null) {
				if (extras != null)
					mOffline = extras.getBoolean("offline"); // get from parent
															// activity
				if (savedInstanceState != null)
					mOffline = savedInstanceState.getBoolean("offline"); // get
																			// from
																			// saved
																			// state
			}
		}
		if (mOffline == null)
			mOffline = false;

		// Saved state comes first. Bundle.getInt returns 0 for a missing key, so once a bundle
		// exists mQueryType is never null after this.
		if (mQueryType == null) {
			if (savedInstanceState != null)
				mQueryType = savedInstanceState.getInt("querytype"); // get from
																		// saved
																		// state
		}
		// Extras are consulted only when there was no saved state.
		if (mQueryType == null) {
			if (extras != null)
				mQueryType = extras.getInt("querytype");
		}
		// Don't want the querytype to be the sample search
		if (mQueryType == null || mQueryType == FVConstants.QUERYTYPE_RANDOM) {
			// A restored or inherited sample type falls back to the by-flight type, so the form
			// always starts on a real tab type.
			mQueryType = FVConstants.QUERYTYPE_BYFLIGHT;
		}

		if (null != savedInstanceState) {
			if (savedInstanceState.containsKey("airline_byflight"))
				this.mAirlineCode_byFlight = savedInstanceState
						.getString("airline_byflight");

			if (savedInstanceState.containsKey("airline_byroute"))
				this.mAirlineCode_byRoute = savedInstanceState
						.getString("airline_byroute");

			if (savedInstanceState.containsKey("flightnumber"))
				this.mFlightNumber = savedInstanceState
						.getString("flightnumber");

			// The date is recomputed from the saved index relative to the current day, not the day
			// it was saved. Index 3 gives today + 2.
			if (savedInstanceState.containsKey("departs_byflight")) {
				this.mDeparts_byFlight = savedInstanceState
						.getInt("departs_byflight");
				// Set the depYear, mDepMonth and mDepDay from the index
				Calendar today_ = new GregorianCalendar();
				today_
						.add(Calendar.DAY_OF_MONTH, mDeparts_byFlight - 1);
				mDepYear = today_.get(Calendar.YEAR);
				mDepMonth = today_.get(Calendar.MONTH);
				mDepDay = today_.get(Calendar.DATE);
			}
			if (savedInstanceState.containsKey("departselected_byflight"))
				this.mDepartSelected_byFlight = savedInstanceState
						.getBoolean("departselected_byflight");

			// When both day keys exist, this block runs last, so mDepYear, mDepMonth and mDepDay
			// end up holding the by-route day.
			if (savedInstanceState.containsKey("departs_byroute")) {
				this.mDeparts_byRoute = savedInstanceState
						.getInt("departs_byroute");
				Calendar today_ = new GregorianCalendar();
				today_
						.add(Calendar.DAY_OF_MONTH, mDeparts_byRoute - 1);
				mDepYear = today_.get(Calendar.YEAR);
				mDepMonth = today_.get(Calendar.MONTH);
				mDepDay = today_.get(Calendar.DATE);
			}
			if (savedInstanceState.containsKey("departselected_byroute"))
				this.mDepartSelected_byRoute = savedInstanceState
						.getBoolean("departselected_byroute");

			if (savedInstanceState.containsKey("depart"))
				this.mFrom = savedInstanceState.getString("depart");

			if (savedInstanceState.containsKey("arrive"))
				this.mTo = savedInstanceState.getString("arrive");

			if (savedInstanceState.containsKey("timeofday"))
				this.mTime = savedInstanceState.getInt("timeofday");

			if (savedInstanceState.containsKey("selectedTab"))
				this.mSelectedTab = savedInstanceState.getString("selectedTab");
		}

		// A query started before recreation is still running: the progress dialog is shown again
		// and the query now reports to this instance's handler, whose fields hold the same
		// retained state.
		if (null != mQuery && mQuery.isRunning()) {
			// show progress bar until initial query is finished
			initProgress();

			mQuery.setHandler(mHandler);
		}

		View rootView = inflater.inflate(R.layout.tabcontent_base, container,
				false);

		TabHost tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
		// setup() is required before addTab because the TabHost comes from a layout and not from a
		// TabActivity.
		tabHost.setup();

		// By Flight tab
		mFlightTab = this.createTabView(rootView.getContext(), TABID_FLIGHT);
		// This fragment is the content factory, so createTabContent builds the content for this
		// tag.
		tabHost.addTab(tabHost.newTabSpec(TABID_FLIGHT).setIndicator(
				mFlightTab).setContent(this));

		// By Route tab
		mRouteTab = this.createTabView(rootView.getContext(), TABID_ROUTE);
		tabHost.addTab(tabHost.newTabSpec(TABID_ROUTE).setIndicator(
				mRouteTab).setContent(this));

		// Set the current tab based on which tab the user was on when quitting
		// the app
		tabHost.setOnTabChangedListener(this);
		// The listener is registered first, so moving to a restored route tab runs onTabChanged,
		// which sets mQueryType to the by-route type.
		tabHost.setCurrentTabByTag(mSelectedTab);

		return rootView;
	}

	/**
	 * Builds one tab header and keeps its label view so onTabChanged can recolor it. The by-flight
	 * label starts white and the by-route label starts orange, matching the first tab being
	 * selected.
	 */
	protected View createTabView(final Context context, final String tag) {
		View view = LayoutInflater.from(context).inflate(
				R.layout.tabs_header_phone_trackflight, null);

		TextView tv = (TextView) view.findViewById(R.id.tabtext);
		if (tag.equals(TABID_FLIGHT)) {
			tv.setText(getString(R.string.byflight));
			tv.setTextColor(getResources().getColor(android.R.color.white));
			mByFlightTextView = tv;
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tv
					.getLayoutParams();
			layoutParams.gravity = Gravity.RIGHT;
			tv.setLayoutParams(layoutParams);
		} else if (tag.equals(TABID_ROUTE)) {
			tv.setText(getString(R.string.byroute));
			tv.setTextColor(getResources().getColor(R.color.tablet_orange));
			mByRouteTextView = tv;
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tv
					.getLayoutParams();
			layoutParams.gravity = Gravity.LEFT;
			tv.setLayoutParams(layoutParams);
		}

		return view;
	}

	@Override
	public View createTabContent(String tag) {
		View view = null;
		if (tag.equals(TABID_FLIGHT)) {
			view = LayoutInflater.from(mCtx).inflate(R.layout.track_by_flight,
					null);
			mFlightTabContent = view;
		} else if (tag.equals(TABID_ROUTE)) {
			view = LayoutInflater.from(mCtx).inflate(R.layout.track_by_route,
					null);
			mRouteTabContent = view;
		}

		Util.displayControlMessages(mCtx);

		// For the Enter key (IME_NULL), highlights the first entry of an AutoCompleteTextView's
		// suggestion list on key release. It consumes both press and release so no other editor
		// action runs.
		TextView.OnEditorActionListener suggestionListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				if (actionId == EditorInfo.IME_NULL) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						AutoCompleteTextView tv = (AutoCompleteTextView) v;
						tv.setListSelection(0);
					}
					return true; // consume this action
				}
				return false; // not consumed
			}
		};

		// Maps each row's "searchname" value into the text1 view of a simple list item.
		String[] from = new String[] { "searchname" };
		int[] to = new int[] { android.R.id.text1 };
		AirlineDbHelper airlinesDb;

		airlinesDb = new AirlineDbHelper(mCtx);
		airlinesDb.open();
		// The database is opened only around the fetch and closed right away.
		mAirlinesList = airlinesDb.fetchAllAirlineSearchnamesList();
		airlinesDb.close();

		final SimpleAdapter airlineAdapter = new com.belnovia.common.SimpleAdapter(
				mCtx, mAirlinesList, android.R.layout.simple_list_item_1, from,
				to);

		// In SearchType, value 0 marks an airline lookup; the airport fields below use 1 for
		// departure and 2 for arrival. The recorded view id tells setSearchView which field
		// receives the result.
		if (tag.equals(TABID_FLIGHT)) {
			// initialize view for by flight search tab
			SearchType.setValue(0);

			// set up airlines and flight number input views
			mFlightNumberText = (EditText) view.findViewById(R.id.flightnumber);
			// Restores the flight number typed before recreation or before a tab switch.
			if (mFlightNumberText != null) {
				if (mFlightNumber != null)
					mFlightNumberText.setText(mFlightNumber);

				// Prevent keyboard from popping up on mFlightNumberText.
				mFlightNumberText.clearFocus();
			}

			mAirlinesFlight = (EditText) view.findViewById(R.id.airline);
			if (mAirlinesFlight != null) {
				mAirlinesFlight.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Flight number focus is turned off while the airline search runs;
						// setSearchView turns it back on when a result arrives.
						mFlightNumberText.setFocusable(false);
						mFlightNumberText.setFocusableInTouchMode(false);

						// Looked up through the activity, not the tab view, so airlineLayout must
						// exist in the current activity layout.
						TextInputLayout textInput = (TextInputLayout) mCtx.findViewById(R.id.airlineLayout);
						textInput.setHintEnabled(true);

						v.requestFocus();
						SearchType.setValue(0);
						SearchType.setId(v.getId());
						getActivity().onSearchRequested();
					}
				});
				if (mAirlineCode_byFlight != null)
					mAirlinesFlight.setText(mAirlineCode_byFlight);
			}

			ImageView lookupButton = (ImageView) view.findViewById(R.id.airlineLookup);
			if (lookupButton != null) {
				lookupButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Delegating to the field's click means the id recorded in SearchType is
						// R.id.airline and not the icon's id.
						mAirlinesFlight.performClick();
					}
				});
			}

			// set up departs button for by flight search tab
			mDepartsArrivesEdit_byFlight = (EditText) view
					.findViewById(R.id.departstext_byflight);
			if (mDepartsArrivesEdit_byFlight != null) {
				// The hint mirrors whether the chosen date is a departure or an arrival date.
				if (mDepartSelected_byFlight)
					mDepartsArrivesEdit_byFlight
							.setHint(getString(R.string.departs));
				else
					mDepartsArrivesEdit_byFlight
							.setHint(getString(R.string.arrives));

			}
		} // for by flight tab

		else if (tag.equals(TABID_ROUTE)) {
			// initialize view for by route search tab
			mAirlinesRoute = (EditText) view.findViewById(R.id.airlineByRoute);
			if (mAirlinesRoute != null) {
				// Unlike the by-flight airline field, this one leaves the flight number field's
				// focusability unchanged.
				mAirlinesRoute.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
                        SearchType.setValue(0);
                        SearchType.setId(v.getId());
                        getActivity().onSearchRequested();
					}
				});

				if (mAirlineCode_byRoute != null)
					mAirlinesRoute.setText(mAirlineCode_byRoute);
			}

			ImageView routeAirlineLookupButton = (ImageView) view
					.findViewById(R.id.airlineByRouteLookup);
			if (routeAirlineLookupButton != null) {
				routeAirlineLookupButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mAirlinesRoute.performClick();
					}
				});
			}

			// popup menu for FROM_TEXT AirportEditText
			AirportDbHelper airportDb = new AirportDbHelper(mCtx);
			airportDb.open();
			mAirportsList = airportDb.fetchAllAirportSearchnamesList();
			airportDb.close();

			String[] airports_from = new String[] { "searchname" };
			int[] airports_to = new int[] { android.R.id.text1 };
			final SimpleAdapter adapter_airports = new com.belnovia.common.SimpleAdapter(
					mCtx, mAirportsList, android.R.layout.simple_list_item_1,
					airports_from, airports_to);

			// set up from airport and to airport input views for by route
			// search tab
			mFromText = (EditText) view.findViewById(R.id.from);
			if (mFromText != null) {
				mFromText.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Search for the departure airport.
                        SearchType.setValue(1);
                        SearchType.setId(v.getId());

                        getActivity().onSearchRequested();
					}

				});

				if (mFrom != null)
					mFromText.setText(mFrom);
			}
			ImageView lookupButton = (ImageView) view.findViewById(R.id.fromLookup);
			if (lookupButton != null) {
				lookupButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mFromText.performClick();
					}
				});
			}

			mToText = (EditText) view.findViewById(R.id.to);
			if (mToText != null) {
				mToText.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Search for the arrival airport.
                        SearchType.setValue(2);
                        SearchType.setId(v.getId());
                        getActivity().onSearchRequested();
					}

				});

				if (mTo != null)
					mToText.setText(mTo);
			}
			lookupButton = (ImageView) view.findViewById(R.id.toLookup);
			if (lookupButton != null) {
				lookupButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						mToText.performClick();
					}
				});
			}

			// set up time of day spinner for by route search tab
			int resource = R.layout.spinner;
			// Chooses a different spinner item layout when Util.isDroid2Global() is true.
			if (Util.isDroid2Global()) {
				resource = R.layout.spinner_whitetext;
			}
			mTimeOfDaySpinner = (Spinner) view.findViewById(R.id.timeofday);
			if (mTimeOfDaySpinner != null) {
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(mCtx,
						resource);
				adapter.setDropDownViewResource(R.layout.spinnerblack);
				// The entry order matters: searchFlights maps selected positions 0 to 6 to request
				// hours by comparing with this same array.
				String[] timesOfDay = getResources().getStringArray(
						R.array.timesofday);
				for (int i = 0; i < timesOfDay.length; i++)
					adapter.add(timesOfDay[i]);

				mTimeOfDaySpinner.setAdapter(adapter);

				if (mTime != null)
					mTimeOfDaySpinner.setSelection(mTime);
			}

			// set up departs button for by route search tab
			mDepartsArrivesEdit_byRoute = (EditText) view
					.findViewById(R.id.departstext_byroute);
			if (mDepartsArrivesEdit_byRoute != null) {
				if (mDepartSelected_byRoute)
					mDepartsArrivesEdit_byRoute
							.setHint(getString(R.string.departs));
				else
					mDepartsArrivesEdit_byRoute
							.setHint(getString(R.string.arrives));

			}

		} // for by route tab

		// Only the active tab's departs field is wired and labelled here. The other tab's field is
		// wired when onTabChanged switches to it.
		if (mQueryType == FVConstants.QUERYTYPE_BYFLIGHT) {
			if (mDepartsArrivesEdit_byFlight != null) {
				mDepartsArrivesEdit_byFlight.setOnClickListener(mDepartsOnClick);
				setDepartsText(mDepartsArrivesEdit_byFlight);
			}
		} else if (mQueryType == FVConstants.QUERYTYPE_BYROUTE) {
			if (mDepartsArrivesEdit_byRoute != null) {
				mDepartsArrivesEdit_byRoute.setOnClickListener(mDepartsOnClick);
				setDepartsText(mDepartsArrivesEdit_byRoute);
			}
		}

		// set up click listener for label preceding "departs" button
		final View departsTV = view.findViewById(R.id.departs);
		departsTV.setOnClickListener(mDepartsOnClick);

		// set up click listener for search button
		mSearch = (Button) view.findViewById(R.id.search);
		if (mSearch != null)
			mSearch.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					searchFlights();
				}
			});

		// set up click listener for sample link TextView
		TextView sample = (TextView) view.findViewById(R.id.sample);
		if (sample != null)
			sample.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Resets the retry counter and remembers the tab's type so mHandler can
					// restore it after the sample search.
					mRandomSearches = 0;
					mOldQueryType = mQueryType;
					mQueryType = FVConstants.QUERYTYPE_RANDOM;
					searchFlights();
				}
			});

		return view;
	}

	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && this.isResumed() && getView() != null) {
			TextView tv = (TextView) mByFlightTextView.findViewById(R.id.sample);
		}
	}

	/**
	 * viewId is the view id recorded with SearchType.setId. Ids not listed below are ignored.
	 * The by-flight tab must already be built, since mFlightNumberText is used without a null
	 * check.
	 */
	public void setSearchView(int viewId, String search_result) {
		// Called with the search result after a lookup started from one of this form's fields. It
		// hides the keyboard, restores flight number focus and writes the result to both the field
		// and its backing member.
		InputMethodManager isManager = (InputMethodManager) mCtx
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (null != isManager && getActivity() != null && getActivity().getCurrentFocus() != null)
			isManager.hideSoftInputFromWindow(getActivity()
					.getCurrentFocus().getWindowToken(), 0);

		// Undoes the focus change made when the by-flight airline field was clicked.
		mFlightNumberText.setFocusable(true);
		mFlightNumberText.setFocusableInTouchMode(true);

		// Icon ids are listed too, but the icons click their fields, so the field id is the one
		// normally recorded.
		switch (viewId) {
		case R.id.airline:
		case R.id.airlineLookup:
			this.mAirlineCode_byFlight = search_result;
			if (mAirlinesFlight != null) {
				mAirlinesFlight.setText(search_result);
				isManager.hideSoftInputFromWindow(mAirlinesFlight
						.getWindowToken(), 0);
				mAirlinesFlight.clearFocus();
			}
			break;

		case R.id.airlineByRoute:
		case R.id.airlineByRouteLookup:
			this.mAirlineCode_byRoute = search_result;
			if (mAirlinesRoute != null) {
				mAirlinesRoute.setText(search_result);
				isManager.hideSoftInputFromWindow(mAirlinesRoute
						.getWindowToken(), 0);
				mAirlinesRoute.clearFocus();
			}
			break;

		case R.id.from:
		case R.id.fromLookup:
			this.mFrom = search_result;
			if (mFromText != null) {
				mFromText.setText(search_result);
				isManager.hideSoftInputFromWindow(mFromText
						.getWindowToken(), 0);
				mFromText.clearFocus();
			}
			break;

		case R.id.to:
		case R.id.toLookup:
			this.mTo = search_result;
			if (mToText != null) {
				mToText.setText(search_result);
				isManager.hideSoftInputFromWindow(mToText.getWindowToken(),
						0);
				mToText.clearFocus();
			}
			break;
		}
	}

	// Set the departs text
	private void setDepartsText(TextView departsText) {
		// The adapter serves only as a list of labels. It builds all 352 entries and picks the one
		// at the active tab's index.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(mCtx,
				R.layout.spinner);
		adapter.setDropDownViewResource(R.layout.spinnerblack);

		Calendar calendar = new GregorianCalendar();
		// The first label is yesterday, so label i stands for today + (i - 1), which matches the
		// day index.
		calendar.add(Calendar.DAY_OF_MONTH, -1);

		// MAX_LOOKUP_DAYS + 2 entries: yesterday, today and 350 further days, so valid indexes run
		// 0 to 351.
		for (int offset = 0; offset < MAX_LOOKUP_DAYS + 2; offset++) {

			StringBuilder value = new StringBuilder();

			// Indexes 0 to 2 get the words Yesterday, Today and Tomorrow; later ones get a weekday
			// abbreviation. For example, "Tomorrow, " followed by the locale's date.
			switch (offset) {
			case 0:
				value.append("Yesterday, ");
				break;
			case 1:
				value.append("Today, ");
				break;
			case 2:
				value.append("Tomorrow, ");
				break;
			default:
				value.append(Util.getDayOfWeekAbbrev(calendar
						.get(Calendar.DAY_OF_WEEK)));
				value.append(", ");
			}
			// The date is formatted for the device locale with an abbreviated month and no year.
			value.append(DateUtils.formatDateTime(mCtx, calendar
					.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE
					| DateUtils.FORMAT_NO_YEAR
					| DateUtils.FORMAT_ABBREV_MONTH));
			String date = value.toString();
			adapter.add(date);

			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}

		// An index outside 0..351 leaves the current text unchanged. Any type other than
		// QUERYTYPE_BYFLIGHT reads the by-route index.
		if (mQueryType == FVConstants.QUERYTYPE_BYFLIGHT) {
			// Show the selected day.
			if (mDeparts_byFlight != null
					&& mDeparts_byFlight < adapter.getCount()
					&& mDeparts_byFlight >= 0) {
				departsText.setText(adapter
						.getItem(mDeparts_byFlight));
			}

		} else {
			// Show the selected day.
			if (mDeparts_byRoute != null
					&& mDeparts_byRoute < adapter.getCount()
					&& mDeparts_byRoute >= 0) {
				departsText.setText(adapter.getItem(mDeparts_byRoute));
			}
		}
	}

	/**
	 * Checks the active tab's fields, builds the request for mQueryType, then shows progress,
	 * keeps the screen on and starts a FlightQuery for mHandler. Every failed check shows a dialog
	 * and returns before any query starts. mHandler also calls this again to retry a sample
	 * search.
	 */
	@SuppressWarnings("deprecation")
	private void searchFlights() {
		if (mQueryType == FVConstants.QUERYTYPE_BYFLIGHT) {
			// Validate the airline and flight number entered.
			String _airlineTemp = mAirlinesFlight.getText().toString().trim();
			mFlightNumber = Util.removeWhiteSpace(mFlightNumberText.getText()
					.toString());
			// An empty airline field with an empty number asks for both. Other combinations are
			// checked below.
			if ((_airlineTemp == null || _airlineTemp.equals(""))
					&& (mFlightNumber == null || mFlightNumber.equals(""))) {
				TextDialogFragment dialogFragment = new TextDialogFragment();
				dialogFragment
						.setMessage("Please enter an airline and flight number.");
				dialogFragment.show(mCtx.getSupportFragmentManager(), "text");
				return;
			}
			// Check the airline text entered.
			if (_airlineTemp.length() > 2) {
				if (_airlineTemp.charAt(2) == ' ')
					mAirlineCode_byFlight = _airlineTemp.substring(0, 2)
							.trim();
				else if (_airlineTemp.length() == 3)
					mAirlineCode_byFlight = _airlineTemp;
				else if (_airlineTemp.length() > 3)
					if (_airlineTemp.charAt(3) == ' ')
						mAirlineCode_byFlight = _airlineTemp
								.substring(0, 3).trim();

				// Need to validate the string against the DB entries in
				// searchname
				AirlineDbHelper airlinesDb = new AirlineDbHelper(mCtx);
				airlinesDb.open();

				//Query the database for the airline text entered.
				String _searchname = airlinesDb
						.fetchAirlineSearchName(mAirlineCode_byFlight);
				airlinesDb.close();

				// An unknown code comes back as the code itself.
				if (_searchname == null || _searchname.equals(mAirlineCode_byFlight)) {
					TextDialogFragment dialogFragment = new TextDialogFragment();
					dialogFragment
							.setMessage("The airline entered is invalid. Please enter it again.");
					dialogFragment.show(mCtx
							.getSupportFragmentManager(), "text");
					return;
				} else if (!_searchname.equals(_airlineTemp)) {
					String flightNum_ = _airlineTemp.substring(2);
					flightNum_ = flightNum_.trim();

					// Otherwise exactly three characters count as a code. Longer text passes only
					// if its first four characters match the stored name ignoring case, so "xy
					// a..." matches "XY A...".
					if (!flightNum_.matches("\\d+")) {
						if (_airlineTemp.length() == 3)
							mAirlineCode_byFlight = _airlineTemp;
						else {
							// if the first four chars match it must be a valid
							// airline.
							if (_airlineTemp.length() <= 3
									|| _searchname.length() <= 3
									|| !_searchname.substring(0, 4)
											.equalsIgnoreCase(_airlineTemp
													.substring(0, 4))) {
								TextDialogFragment dialogFragment = new TextDialogFragment();
								dialogFragment
										.setMessage("The airline entered is invalid. Please enter it again.");
								dialogFragment.show(mCtx
										.getSupportFragmentManager(),
										"text");
								return;
							}
						}
					} else {
						// The field is reduced to the bare code, and the digits move in front of
						// any number already typed.
						mAirlinesFlight.setText(this.mAirlineCode_byFlight);
						mFlightNumber = flightNum_ + mFlightNumber;
					}
				}
			} else {
				// Airline text of at most two characters: if it is empty and the number is all
				// digits, an airline is asked for. Otherwise the text is used as typed; it may be
				// empty when the number field holds something like "XY123".
				if ((_airlineTemp == null || _airlineTemp.equals(""))
						&& mFlightNumber.matches("\\d+")) {
					TextDialogFragment dialogFragment = new TextDialogFragment();
					dialogFragment.setMessage("Please enter an airline.");
					dialogFragment.show(mCtx.getSupportFragmentManager(), "text");
					return;
				} else
					this.mAirlineCode_byFlight = _airlineTemp;
			}
			// check flight number for null or empty string
			if (mFlightNumber == null || mFlightNumber.equals("")) {
				TextDialogFragment dialogFragment = new TextDialogFragment();
				dialogFragment.setMessage("Please enter a flight number.");
				dialogFragment.show(mCtx.getSupportFragmentManager(), "text");
				return;
			}

			// Converts the day index to a calendar date the same way as the calendar listener:
			// index 1 is today.
			Calendar calendar = new GregorianCalendar();
			calendar.add(Calendar.DAY_OF_MONTH, mDeparts_byFlight - 1);
			mDepYear = calendar.get(Calendar.YEAR);
			mDepMonth = calendar.get(Calendar.MONTH);
			mDepDay = calendar.get(Calendar.DATE);

			// ?acid=AA1422&depdate=20080415
			StringBuilder request = new StringBuilder();
			request.append("?acid=");
			request.append(this.mAirlineCode_byFlight);
			request.append(this.mFlightNumber);
			// The chosen flag decides whether the date filters on departure or arrival.
			if (mDepartSelected_byFlight)
				request.append("&depdate=");
			else
				request.append("&arrdate=");
			request.append(mDepYear);
			// The month is shifted from zero-based and both month and day are zero-padded, giving
			// yyyyMMdd: March 5 becomes month 2, sent as "03", and day "05".
			if (mDepMonth + 1 < 10)
				request.append("0");
			request.append(mDepMonth + 1);
			if (mDepDay < 10)
				request.append("0");
			request.append(mDepDay);
			// The parameter string goes through Util.getQuery, and the result is kept so
			// mHandler's retries send the same request.
			mQueryString = Util.getQuery(mCtx, request.toString());
			Log.d("TrackFlight", "query url: " + mQueryString);

		} else if (mQueryType == FVConstants.QUERYTYPE_BYROUTE) {
			// The route tab views must already exist; they are read without null checks.
			String _fromTemp = mFromText.getText().toString().trim();
			String _toTemp = mToText.getText().toString().trim();
			String _airlineTemp = mAirlinesRoute.getText().toString().trim();
			// check that at least one of the fields was entered
			if ((_airlineTemp == null || _airlineTemp.equals(""))
					&& (_fromTemp == null || _fromTemp.equals(""))
					&& (_toTemp == null || _toTemp.equals(""))) {
				TextDialogFragment dialogFragment = new TextDialogFragment();
				dialogFragment
						.setMessage("Please enter departure and arrival airports.");
				dialogFragment.show(mCtx.getSupportFragmentManager(), "text");
				return;
			}
			// check FromText string
			if (_fromTemp.length() > 3) {
				// Longer departure text is treated as a three-letter code followed by a name. The
				// code must exist in the airport database.
				mFrom = _fromTemp.substring(0, 3).trim();
				// Need to validate the string against the DB entries in
				// searchname
				AirportDbHelper airportsDb = new AirportDbHelper(mCtx);
				airportsDb.open();
				String _searchname = airportsDb.fetchAirportSearchName(mFrom);
				airportsDb.close();
				if (_searchname == null) {
					TextDialogFragment dialogFragment = new TextDialogFragment();
					dialogFragment
							.setMessage("The departure airport entered is invalid. Please enter it again.");
					dialogFragment.show(mCtx.getSupportFragmentManager(), "text");
					return;
				} else {
					// Exactly four characters are used whole as the code. Longer text passes only
					// if its first five characters match the stored name ignoring case. There is
					// no exact-name shortcut here, so a name picked from the list also goes
					// through that comparison.
					if (_fromTemp.length() == 4)
						mFrom = _fromTemp;
					else if (_fromTemp.length() <= 4 || _searchname.length() <= 4
							|| !_searchname.substring(0, 5).equalsIgnoreCase(
									_fromTemp.substring(0, 5))) {
						TextDialogFragment dialogFragment = new TextDialogFragment();
						dialogFragment
								.setMessage("The departure airport entered is invalid. Please enter it again.");
						dialogFragment.show(mCtx
								.getSupportFragmentManager(), "text");
						return;
					}
				}
			} else {
				// Three characters or fewer: empty asks for an airport, under three is invalid,
				// and exactly three is used as the code.
				if (_fromTemp == null || _fromTemp.equals("")) {
					TextDialogFragment dialogFragment = new TextDialogFragment();
					dialogFragment
							.setMessage("Please enter a departure airport.");
					dialogFragment.show(mCtx.getSupportFragmentManager(), "text");
					return;
				} else {
					if (_fromTemp.length() < 3) {
						TextDialogFragment dialogFragment = new TextDialogFragment();
						dialogFragment
								.setMessage("The departure airport entered is invalid. Please enter it again.");
						dialogFragment.show(mCtx
								.getSupportFragmentManager(), "text");
						return;
					} else
						this.mFrom = _fromTemp;
				}
			}
			// check ToText string
			if (_toTemp.length() > 3) {
				// Same parsing as the departure airport, except that text equal to the stored name
				// is accepted at once.
				this.mTo = _toTemp.substring(0, 3).trim();
				// Need to validate the string against the DB entries in
				// searchname
				AirportDbHelper airportsDb = new AirportDbHelper(mCtx);
				airportsDb.open();
				String _searchname = airportsDb.fetchAirportSearchName(mTo);
				airportsDb.close();
				if (_searchname == null) {
					TextDialogFragment dialogFragment = new TextDialogFragment();
					dialogFragment
							.setMessage("The arrival airport entered is invalid. Please enter it again.");
					dialogFragment.show(mCtx.getSupportFragmentManager(), "text");
					return;
				} else if (!_searchname.equals(_toTemp)) {
					if (_toTemp.length() == 4)
						mTo = _toTemp;
					else if (_toTemp.length() <= 4 || _searchname.length() <= 4
							|| !_searchname.substring(0, 5).equalsIgnoreCase(
									_toTemp.substring(0, 5))) {
						TextDialogFragment dialogFragment = new TextDialogFragment();
						dialogFragment
								.setMessage("The arrival airport entered is invalid. Please enter it again.");
						dialogFragment.show(mCtx
								.getSupportFragmentManager(), "text");
						return;
					}
				}
			} else {
				if (_toTemp == null || _toTemp.equals("")) {
					TextDialogFragment dialogFragment = new TextDialogFragment();
					dialogFragment
							.setMessage("Please enter an arrival airport.");
					dialogFragment.show(mCtx.getSupportFragmentManager(), "text");
					return;
				} else {
					if (_toTemp.length() < 3) {
						TextDialogFragment dialogFragment = new TextDialogFragment();
						dialogFragment
								.setMessage("The arrival airport entered is invalid. Please enter it again.");
						dialogFragment.show(mCtx
								.getSupportFragmentManager(), "text");
						return;
					} else
						this.mTo = _toTemp;
				}
			}
			// check the airlinesRoute string
			if (_airlineTemp.length() > 2) {
				// The route airline is parsed like the by-flight airline. Here the lookup fails
				// only on a null or empty name, and a text that differs from the name must be
				// three characters or share its first four characters ignoring case.
				if (_airlineTemp.charAt(2) == ' ')
					mAirlineCode_byRoute = _airlineTemp.substring(0, 2)
							.trim();
				else if (_airlineTemp.length() == 3)
					mAirlineCode_byRoute = _airlineTemp;
				else if (_airlineTemp.length() > 3)
					if (_airlineTemp.charAt(3) == ' ')
						mAirlineCode_byRoute = _airlineTemp
								.substring(0, 3).trim();

				AirlineDbHelper airlinesDb = new AirlineDbHelper(mCtx);
				airlinesDb.open();
				String _searchname = airlinesDb
						.fetchAirlineSearchName(mAirlineCode_byRoute);
				airlinesDb.close();

				if (_searchname == null || _searchname.equals("")) {
					TextDialogFragment dialogFragment = new TextDialogFragment();
					dialogFragment
							.setMessage("The airline entered is invalid. Please enter it again.");
					dialogFragment.show(mCtx
							.getSupportFragmentManager(), "text");
					return;
				} else if (!_searchname.equals(_airlineTemp)) {
					if (_airlineTemp.length() == 3)
						mAirlineCode_byRoute = _airlineTemp;
					else {
						// if the first four chars match it must be a valid
						// airline.
						if (_airlineTemp.length() <= 3
								|| _searchname.length() <= 3
								|| !_searchname.substring(0, 4).equalsIgnoreCase(
										_airlineTemp.substring(0, 4))) {
							TextDialogFragment dialogFragment = new TextDialogFragment();
							dialogFragment
									.setMessage("The airline entered is invalid. Please enter it again.");
							dialogFragment.show(mCtx
									.getSupportFragmentManager(), "text");
							return;
						}
					}
				}
			} else
				mAirlineCode_byRoute = _airlineTemp;

			Calendar calendar = new GregorianCalendar();
			calendar.add(Calendar.DAY_OF_MONTH, mDeparts_byRoute - 1);
			mDepYear = calendar.get(Calendar.YEAR);
			mDepMonth = calendar.get(Calendar.MONTH);
			mDepDay = calendar.get(Calendar.DATE);

			// Check the string associated with the time of day spinner.
			String _selectedTimeOfDay = ((String) mTimeOfDaySpinner
					.getSelectedItem());
			String[] _timeOfDaySelections = getResources().getStringArray(
					R.array.timesofday);
			if (_selectedTimeOfDay.equals(_timeOfDaySelections[0]))
				mTimeOfDay = null; // null
			else if (_selectedTimeOfDay.equals(_timeOfDaySelections[1]))
				mTimeOfDay = "0800";
			else if (_selectedTimeOfDay.equals(_timeOfDaySelections[2]))
				mTimeOfDay = "1130";
			else if (_selectedTimeOfDay.equals(_timeOfDaySelections[3]))
				mTimeOfDay = "1500";
			else if (_selectedTimeOfDay.equals(_timeOfDaySelections[4]))
				mTimeOfDay = "1900";
			else if (_selectedTimeOfDay.equals(_timeOfDaySelections[5]))
				mTimeOfDay = "2030";
			else if (_selectedTimeOfDay.equals(_timeOfDaySelections[6]))
				mTimeOfDay = "0300";

			// ?depap=SLC&arrap=ATL&depdate=20080418&dephr=1300
			StringBuilder request = new StringBuilder();
			request.append("?depap=");
			request.append(mFrom);
			request.append("&arrap=");
			request.append(mTo);
			// The al parameter is added whenever a code is set.
			if (mAirlineCode_byRoute != null) {
				request.append("&al=");
				request.append(mAirlineCode_byRoute);
			}
			if (mDepartSelected_byRoute)
				request.append("&depdate=");
			else
				request.append("&arrdate=");
			request.append(mDepYear);
			if (mDepMonth + 1 < 10)
				request.append("0");
			request.append(mDepMonth + 1);
			if (mDepDay < 10)
				request.append("0");
			request.append(mDepDay);

			// dephr is added only when a time other than the first entry was chosen.
			if (mTimeOfDay != null) {
				request.append("&dephr=");
				request.append(mTimeOfDay);
			}
			mQueryString = Util.getQuery(mCtx, request.toString());
		} else if (mQueryType == FVConstants.QUERYTYPE_RANDOM) {
			// ?acid=random&simplestatus=A&numberofflights=1&al=B6
			StringBuilder query_str = new StringBuilder();
			// The sample request asks for one random flight; the airline filter below is added
			// only when the database returns a code.
			query_str.append("?acid=random");
			query_str.append("&simplestatus=A");
			query_str.append("&numberofflights=1");

			AirlineDbHelper airlinesDb = new AirlineDbHelper(mCtx);
			airlinesDb.open();
			String _airline = airlinesDb.fetchRandomAirlineCode();
			airlinesDb.close();
			if (_airline != null) {
				query_str.append("&al=");
				query_str.append(_airline);
			}
			mQueryString = Util.getQuery(mCtx, query_str.toString());
		}

		// Run the query
		initProgress();

		// prevent the screen from dimming while the search is in progress
		mCtx.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// No separate start call follows; progress and the finished result come back to mHandler.
		// Replacing the static field drops the reference to any earlier query.
		mQuery = new FlightQuery(mCtx, mQueryString, mHandler,
				new FlightQueryInfo(true));

	}

	/**
	 * Messages from FlightQuery: what 0 or a null message means the query finished; what 1 carries
	 * progress text in obj. The no-argument Handler constructor binds it to the looper of the
	 * thread that creates the fragment.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg == null
					|| msg.what == 0) // stop
			{
				// dismiss is wrapped because it can throw when the dialog's window is already
				// gone.
				if (null != mProgress && mProgress.isShowing()) {
					try {
						mProgress.dismiss();
					} catch (Exception e) {
						e.printStackTrace();
					}
					mProgress = null;
				}

				// clear KEEP_SCREEN_ON flag
				mCtx.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				// If the search is cancelled restore the querytype to the
				// prequery state.
				if (mCancelled) {
					if (mQueryType == FVConstants.QUERYTYPE_RANDOM) {
						mQueryType = mOldQueryType;
						if (mQueryType == null)
							mQueryType = FVConstants.QUERYTYPE_BYFLIGHT;
					}
				}
				// Result handling runs only for searches that were not cancelled.
				if (!mCancelled) {
					FlightResults _fResults = null;
					if (mQuery != null) {
						_fResults = mQuery.getResults();
					}
					// The results, even null, are stored for SearchFlights before this method
					// decides what to show.
					SearchFlights.setFlightResults(_fResults);
					// No flights: checks run in order. Offline gives a network message, an
					// exception gives a retry, a by-flight search gives a "no flights for"
					// message, a sample search gets another random try, and anything else gets a
					// generic message.
					if (_fResults == null || _fResults.getNumFlights() == 0) {
						if (mQuery != null && mQuery.getOffline()) {
							TextDialogFragment dialogFragment = new TextDialogFragment();
							dialogFragment
									.setMessage("No internet access.  Check your network connections and try again.  If problem persists please contact support.");
							dialogFragment.show(mCtx.getSupportFragmentManager(), "text");
						} else if (mQuery != null
								&& mQuery.getException() != null) {
							// Counts failed attempts on this request. Failures 1 and 2 retry with
							// the same mQueryString and the third is reported, so there are at
							// most three attempts. The early return skips the reset of errorCount
							// and the type restore below.
							errorCount++;
							// Only retry twice on the same query
							if (errorCount <= 2) {
								initRetryProgress(errorCount);
								mCtx.getWindow().addFlags(
										WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
								mQuery = new FlightQuery(mCtx, mQueryString,
										this, new FlightQueryInfo(true));
								return;
							} else {
								// generate the event message to send to FCM
								String eventMessage = generateEventMessage(
										mQuery.getException(), mQuery
												.getExceptionType(), mQuery
												.getExceptionURL());

								// save the event to event history
								FcmEventHistory.addEvent(mCtx, eventMessage);

								TextDialogFragment dialogFragment = new TextDialogFragment();
								dialogFragment
										.setMessage(getString(R.string.flightsearch_connection));
								dialogFragment.show(mCtx
										.getSupportFragmentManager(), "text");
							}
						} else if ((mQueryType == FVConstants.QUERYTYPE_BYFLIGHT)
								&& (mFlightNumber != null)
								&& (!mFlightNumber.equals(""))) {
							TextDialogFragment dialogFragment = new TextDialogFragment();
							dialogFragment.setMessage("No flights found for "
									+ "Flight " + mAirlineCode_byFlight
									+ mFlightNumber);
							dialogFragment.show(mCtx
									.getSupportFragmentManager(), "text");
						} else if (mQueryType == FVConstants.QUERYTYPE_RANDOM
								&& mRandomSearches < 5) {
							// searchFlights builds a fresh random request with a new airline.
							// Returning early keeps mQueryType at the sample type and keeps
							// mOldQueryType for the final restore.
							mRandomSearches++;
							searchFlights();
							Log.d(TAG, "Retrying random search #"
									+ mRandomSearches);
							return;
						} else {
							TextDialogFragment dialogFragment = new TextDialogFragment();
							dialogFragment
									.setMessage("No matching flight found.");
							dialogFragment.show(mCtx
									.getSupportFragmentManager(), "text");
						}
					} else if (_fResults.getNumFlights() == 1) {
						// a single match opens the flight details directly
						Intent intent = new Intent(mCtx, SingleFlight.class);
						intent.putExtra("calling_page", SingleFlight.PAGE_TOP);
						// Results arrived, so the app is online.
						mOffline = false;
						intent.putExtra("offline", mOffline);
						Flight flight = _fResults.getFlight(0);
						// The flight's details are copied into the intent, and the returned intent
						// is the one started.
						Intent flightIntent = new UtilFlight(mCtx, flight)
								.populateIntent(intent);
						// Trip name and id from the hosting activity are passed on. getLong
						// returns 0 for a missing key, so 0 means no trip.
						if (mCtx.getIntent() != null
								&& mCtx.getIntent().getExtras() != null) {
							String tripName = mCtx.getIntent().getExtras()
									.getString("selectedTripName");
							if (tripName != null)
								flightIntent.putExtra("selectedTripName", tripName);
							long tripId = mCtx.getIntent().getExtras()
									.getLong("selectedTripId");
							if (tripId != 0L)
								flightIntent.putExtra("selectedTripId", tripId);
						}
						startActivity(flightIntent);
					}
				}

				// Reached for every finished query that did not return early for a retry.
				errorCount = 0;

				// if the offline state changed notify the parent activity
				if (mQuery != null && mOffline != mQuery.getOffline()) {
					mOffline = mQuery.getOffline();
					Intent intent = new Intent();
					intent.putExtra("offline", mOffline);
					mCtx.setResult(Activity.RESULT_OK, intent);
				}

				// if multiple matches were found display the list
				if (mQuery != null && mQuery.getResults() != null
						&& mQuery.getResults().getNumFlights() > 1
						&& !mCancelled) {
					Intent intent = new Intent(mCtx, SearchFlights.class);
					mOffline = false;
					intent.putExtra("offline", mOffline); // would only be
															// called
															// when results
															// are present.
					intent.putExtra("querytype", mQueryType);
					switch (mQueryType) {
					case FVConstants.QUERYTYPE_BYFLIGHT:
						intent.putExtra("airline", mAirlineCode_byFlight);
						intent.putExtra("flightnumber", mFlightNumber);
						intent.putExtra("depmonth", mDepMonth);
						intent.putExtra("depday", mDepDay);
						intent.putExtra("depyear", mDepYear);
						break;
					case FVConstants.QUERYTYPE_BYROUTE:
						intent.putExtra("depart", mFrom);
						intent.putExtra("arrive", mTo);
						intent.putExtra("airline", mAirlineCode_byRoute);
						intent.putExtra("depmonth", mDepMonth);
						intent.putExtra("depday", mDepDay);
						intent.putExtra("depyear", mDepYear);

						// The route list gets both the spinner's displayed label and the hour code
						// sent in the request.
						intent.putExtra("deptime", mTimeOfDaySpinner
								.getSelectedItem().toString());
						intent.putExtra("time", mTimeOfDay);
						break;
					}

					try {
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// A finished sample search returns to the type it started from.
				if (mQueryType == FVConstants.QUERYTYPE_RANDOM) {
					mQueryType = mOldQueryType;
					if (mQueryType == null)
						mQueryType = FVConstants.QUERYTYPE_BYFLIGHT;
				}
				// Cleared last so the next search starts out not cancelled.
				mCancelled = false;
			} else if (msg.what == 1) { // update
				// Progress text replaces the dialog message only while a dialog exists.
				String text = (String) msg.obj;
				if (null != mProgress)
					mProgress.setMessage(text);
			}
		}

		/**
		 * Generate the message used for the FCM event
		 * 
		 * @param exp
		 *            the exception that occurred
		 * @param exptype
		 *            the type of exception (parse, retrieve or unknown)
		 * @param queryUrl
		 *            the query URL of the failed request
		 * @return the message string
		 */
		private String generateEventMessage(Exception exp, int exptype,
				String queryUrl) {
			StringWriter trace = new StringWriter();
			// The full stack trace is written into a string for the event message.
			exp.printStackTrace(new PrintWriter(trace));

			// change type to string
			String type;
			// EXCEPTION_TYPE_PARSE is a parse failure, EXCEPTION_TYPE_RETRIEVE a retrieval failure,
			// and any other value is reported as unknown.
			if (exptype == FlightQuery.EXCEPTION_TYPE_PARSE) {
				type = "PARSE";
			} else if (exptype == FlightQuery.EXCEPTION_TYPE_RETRIEVE) {
				type = "RETRIEVE";
			} else {
				type = "UNKNOWN";
			}

			// Format: "Error Type: <type>", then "Params: <url>", then the stack trace, each part
			// on its own line.
			StringBuilder message = new StringBuilder(150);
			message.append("Error Type: ").append(type).append("\n").append(
					"Params: ").append(queryUrl).append("\n").append(
					trace.toString());

			return message.toString();
		}
	};

	/**
	 * Shows nothing while the activity is finishing. The cancelable dialog stops the running query
	 * and sets mCancelled, so mHandler ignores its outcome.
	 */
	private void initProgress() {
		if (!mCtx.isFinishing()) {
			mProgress = ProgressDialog.show(mCtx, "", // title
					"Searching for flights...", // message
					true, // indeterminate
					true, // cancelable
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							if (null != mQuery && mQuery.isRunning()) {
								mCancelled = true;
								mQuery.stop();
							}
						}
					});
		}
	}

	/**
	 * Replaces the current dialog with one that shows the attempt: count 1 reads "retry 1 of 2".
	 * Cancelling it behaves like cancelling the first dialog.
	 */
	private void initRetryProgress(int count) {
		if (!mCtx.isFinishing()) {
			if (null != mProgress && mProgress.isShowing()) {
				try {
					mProgress.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			mProgress = ProgressDialog.show(mCtx, "", // title
					"Network connection error, retry " + count + " of 2", // message
					true, // indeterminate
					true, // cancelable
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							if (null != mQuery && mQuery.isRunning()) {
								mCancelled = true;
								mQuery.stop();
							}
						}
					});
		}
	}

	public void onPause() {
		// Only the dialog and the helper are released; the query keeps running and still reports
		// to mHandler.
		if (null != mProgress && mProgress.isShowing()) {
			try {
				mProgress.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mProgress = null;
		}
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}

		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case ACTIVITY_CALENDAR:
			// Process the return value from the calendar view activity
			if (data != null && data.hasExtra("date")) {
				// -1 marks a missing date, and nothing changes for it.
				long dateLong_ = data.getLongExtra("date", -1);

				if (dateLong_ != -1) {
					// Normalize the given clock times to 2AM to handle
					// daylight savings time issues.

					Calendar today_ = GregorianCalendar.getInstance();
					today_.set(Calendar.HOUR_OF_DAY, 2);
					today_.set(Calendar.MINUTE, 0);
					today_.set(Calendar.SECOND, 0);

					Calendar newDate_ = GregorianCalendar.getInstance();
					newDate_.setTime(new Date(dateLong_));
					newDate_.set(Calendar.HOUR_OF_DAY, 2);
					newDate_.set(Calendar.MINUTE, 0);
					newDate_.set(Calendar.SECOND, 0);

					// Milliseconds between the chosen day and today.
					long lDiff_ = newDate_.getTime().getTime()
							- today_.getTime().getTime();
					double diff_ = (double) lDiff_;

					// Based on +/- difference add a second of millis to move
					// the value away from the day boundary
					if (diff_ > 0)
						diff_ += 1000;
					else
						diff_ -= 1000;

					// For tomorrow: 86,400,000 plus 1,000 divided by 86,400,000 is about
					// 1.0000116, plus 0.1 floors to 1. For a 23-hour day (82,801,000) it gives
					// 0.958 + 0.1, which also floors to 1. For yesterday: -1.0000116 + 0.1 floors
					// to -1.
					double result_ = diff_
							/ (double) DateUtils.DAY_IN_MILLIS;

					// Add a tenth of a day before rounding down to whole days.
					result_ += (double) .1f;

					result_ = Math.floor(result_);

					// Update the departs text with the number of days from
					// today.
					setCalendarSelection(result_);
				}
			}

			// Set the departsSelected value
			if (data != null && data.hasExtra("depart_selected")) {
				// Only the active tab takes the toggle; a sample search type updates neither flag.
				if (mQueryType == FVConstants.QUERYTYPE_BYFLIGHT) {
					this.mDepartSelected_byFlight = data.getBooleanExtra(
							"depart_selected", true);

					if (mDepartsArrivesEdit_byFlight != null) {
						if (mDepartSelected_byFlight)
							mDepartsArrivesEdit_byFlight
									.setHint(getString(R.string.departs));
						else
							mDepartsArrivesEdit_byFlight
									.setHint(getString(R.string.arrives));

					}
				} else if (mQueryType == FVConstants.QUERYTYPE_BYROUTE) {
					this.mDepartSelected_byRoute = data.getBooleanExtra(
							"depart_selected", true);

					if (mDepartsArrivesEdit_byRoute != null) {
						if (mDepartSelected_byRoute)
							mDepartsArrivesEdit_byRoute
									.setHint(getString(R.string.departs));
						else
							mDepartsArrivesEdit_byRoute
									.setHint(getString(R.string.arrives));

					}
				}
			}
			break;
		}
	}

	/**
	 * A sample search (QUERYTYPE_RANDOM) is saved as the type it started from. Text fields are
	 * stored only when non-empty, and the spinner by its position.
	 */
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Nothing is saved when no bundle is given.
		if (null == outState)
			return;

		// Save off the state of the edit controls for rotation
		if (mQueryType != null)
			if (mQueryType != FVConstants.QUERYTYPE_RANDOM)
				outState.putInt("querytype", mQueryType);
			else
				outState.putInt("querytype", mOldQueryType);

		if (mOffline != null)
			outState.putBoolean("offline", mOffline);

		// Each field's current text is copied into its backing member as well as into the bundle,
		// so a retained instance keeps it too.
		if (this.mAirlinesFlight != null) {
			this.mAirlineCode_byFlight = mAirlinesFlight.getText().toString();
			if (null != mAirlineCode_byFlight
					&& !mAirlineCode_byFlight.equals(""))
				outState.putString("airline_byflight", mAirlineCode_byFlight);
		}
		if (this.mAirlinesRoute != null) {
			this.mAirlineCode_byRoute = mAirlinesRoute.getText().toString();
			if (null != mAirlineCode_byRoute
					&& !mAirlineCode_byRoute.equals(""))
				outState.putString("airline_byroute", mAirlineCode_byRoute);
		}

		if (this.mFlightNumberText != null) {
			this.mFlightNumber = mFlightNumberText.getText().toString();
			if (null != mFlightNumber && !mFlightNumber.equals(""))
				outState.putString("flightnumber", mFlightNumber);
		}

		if (mDeparts_byFlight != null)
			outState.putInt("departs_byflight", mDeparts_byFlight);
		outState.putBoolean("departselected_byflight", mDepartSelected_byFlight);

		if (mDeparts_byRoute != null)
			outState.putInt("departs_byroute", mDeparts_byRoute);
		outState.putBoolean("departselected_byroute", mDepartSelected_byRoute);

		if (this.mFromText != null) {
			mFrom = mFromText.getText().toString();
			if (null != mFrom && !mFrom.equals(""))
				outState.putString("depart", mFrom);
		}

		if (this.mToText != null) {
			mTo = mToText.getText().toString();
			if (null != mTo && !mTo.equals(""))
				outState.putString("arrive", mTo);
		}

		if (this.mTimeOfDaySpinner != null) {
			// The spinner is saved by position, and createTabContent restores it by position.
			mTime = mTimeOfDaySpinner.getSelectedItemPosition();
			outState.putInt("timeofday", mTime);
		}

		if (null != mSelectedTab) {
			outState.putString("selectedTab", mSelectedTab);
		}
	}

	/**
	 * Perform alternate shutdown procedures when the Activity is finishing.
	 */
	@Override
	public void onDestroy() {
		if (null != mProgress && mProgress.isShowing()) {
			try {
				mProgress.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			mProgress = null;
		}
		if (mDbHelper != null) {
			mDbHelper.close();
			mDbHelper = null;
		}

		// Releases the query and the view listeners after the dialog and the database helper.
		cleanup();

		super.onDestroy();
	}

	protected void cleanup() {
		// Detaches this fragment's handler so a query still running posts no results here, then
		// drops the static reference.
		if (mQuery != null) {
			mQuery.setHandler(null);
			mQuery = null;
		}

		if (null != mFromText) {
			mFromText.setOnClickListener(null);
			mFromText = null;
		}
		if (null != mToText) {
			mToText.setOnClickListener(null);
			mToText = null;
		}
		if (null != mAirlinesFlight) {
			mAirlinesFlight.setOnClickListener(null);
			mAirlinesFlight = null;
		}
		if (null != mAirlinesRoute) {
			mAirlinesRoute.setOnClickListener(null);
			mAirlinesRoute = null;
		}
		if (null != mByFlightTextView) {
			mByFlightTextView.setOnClickListener(null);
			mByFlightTextView = null;
		}
		if (null != mByRouteTextView) {
			mByRouteTextView.setOnClickListener(null);
			mByRouteTextView = null;
		}
		// The tab-content listeners are removed only when getView() still returns the fragment's
		// root view.
		View _tabbedView = getView();
		if (_tabbedView != null) {
			if (null != mDepartsArrivesEdit_byFlight) {
				mDepartsArrivesEdit_byFlight.setOnClickListener(null);
				mDepartsArrivesEdit_byFlight = null;
			}
			if (null != mDepartsArrivesEdit_byRoute) {
				mDepartsArrivesEdit_byRoute.setOnClickListener(null);
				mDepartsArrivesEdit_byRoute = null;
			}
			TextView sample_ = (TextView) _tabbedView.findViewById(R.id.sample);
			if (sample_ != null)
				sample_.setOnClickListener(null);
			if (mSearch != null) {
				mSearch.setOnClickListener(null);
				mSearch = null;
			}

			ImageView lookupButton = (ImageView) _tabbedView.findViewById(R.id.fromLookup);
			if (lookupButton != null) {
				lookupButton.setOnClickListener(null);
			}
			lookupButton = (ImageView) _tabbedView.findViewById(R.id.toLookup);
			if (lookupButton != null) {
				lookupButton.setOnClickListener(null);
			}
			lookupButton = (ImageView) _tabbedView.findViewById(R.id.airlineLookup);
			if (lookupButton != null) {
				lookupButton.setOnClickListener(null);
			}
		}
	}

	/**
	 * Set the Departs Value using the number of days from the current date.
	 * 
	 * @param newDate
	 */
	public void setCalendarSelection(double newDate) {
		// The stored index is days from today plus one: -1 (yesterday) becomes 0, 0 becomes 1 and
		// 350 becomes 351, matching the labels built by setDepartsText. Any type other than
		// QUERYTYPE_BYFLIGHT writes the by-route index.
		if (mQueryType == FVConstants.QUERYTYPE_BYFLIGHT) {
			// The value is already floored, so the int cast only drops the fraction .0.
			mDeparts_byFlight = (int) newDate + 1;
		} else {
			mDeparts_byRoute = (int) newDate + 1;
		}

		// For a sample search type only the by-route index changes; no label is redrawn.
		if (mQueryType == FVConstants.QUERYTYPE_BYFLIGHT) {
			if (mDepartsArrivesEdit_byFlight != null)
				setDepartsText(mDepartsArrivesEdit_byFlight);
		} else if (mQueryType == FVConstants.QUERYTYPE_BYROUTE) {
			if (mDepartsArrivesEdit_byRoute != null)
				setDepartsText(mDepartsArrivesEdit_byRoute);
		}

	}

	/**
	 * Creates a set of DoubleClick parameters used for per-ressource targeting
	 * and returns the map of parameter to values
	 * 
	 * @return Map of key to values
	 */
	public Map<String, String> getDfpTargetingParameters() {
		// Returns an empty map until a query type is known, otherwise a page id plus values for
		// the type.
		Map<String, String> dfpTargetingParams = new HashMap<String, String>();

		if (mQueryType == null) {
			return dfpTargetingParams;
		}

		dfpTargetingParams.put("pageid", "TFF");

		if (mQueryType == FVConstants.QUERYTYPE_BYFLIGHT) {
			// get the airline code
			if (mAirlineCode_byFlight != null) {
				// Only the first two characters are sent, so a three-letter code such as "XYZ"
				// becomes "XY".
				if (mAirlineCode_byFlight.length() >= 2)
					dfpTargetingParams.put("al", mAirlineCode_byFlight
							.substring(0, 2));
			}
		} else if (mQueryType == FVConstants.QUERYTYPE_BYROUTE) {
			// add the airline, departure and arrival airports
			if (mAirlineCode_byRoute != null) {
				if (mAirlineCode_byRoute.length() >= 2)
					dfpTargetingParams.put("al", mAirlineCode_byRoute
							.substring(0, 2));
			}

			if (mFrom != null) {
				if (mFrom.length() >= 3) {
					// The route fields can hold raw text copied by onTabChanged, so only the first
					// three characters, the code part, are sent.
					dfpTargetingParams.put("depapt", mFrom.substring(0, 3));
				}
			}

			if (mTo != null) {
				if (mTo.length() >= 3) {
					dfpTargetingParams.put("arrapt", mTo.substring(0, 3));
				}
			}
		}
		Log.d(TAG, "DFP = " + dfpTargetingParams.toString());
		return dfpTargetingParams;
	}

	@Override
	public void onTabChanged(String tabId) {
		if (tabId.equals(TABID_FLIGHT)) {
			if (mByRouteTextView != null) {
				mByRouteTextView.setTextColor(getResources().getColor(R.color.tablet_orange));
			}
			if (mByFlightTextView != null) {
				mByFlightTextView.setTextColor(getResources().getColor(android.R.color.white));
			}
			// Hide the keyboard and keep the entered by route values.
			if (mQueryType == FVConstants.QUERYTYPE_BYROUTE) {
				InputMethodManager _imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard for whichever route field holds input focus.
				if (null != mFromText && mFromText.isInputMethodTarget())
					_imm.hideSoftInputFromWindow(mFromText.getWindowToken(), 0);
				else if (null != mToText && mToText.isInputMethodTarget())
					_imm.hideSoftInputFromWindow(mToText.getWindowToken(), 0);
				else if (null != mAirlinesRoute
						&& mAirlinesRoute.isInputMethodTarget())
					_imm.hideSoftInputFromWindow(mAirlinesRoute.getWindowToken(), 0);

				if (null != mFromText)
					mFrom = mFromText.getText().toString();
				if (null != mToText)
					mTo = mToText.getText().toString();
				// The route airline text is copied only once mAirlineCode_byRoute already holds a
				// value.
				if (mAirlineCode_byRoute != null)
					mAirlineCode_byRoute = this.mAirlinesRoute.getText()
							.toString();
				if (null != mTimeOfDaySpinner)
					mTime = mTimeOfDaySpinner.getSelectedItemPosition();
			}
			if (mQueryType != FVConstants.QUERYTYPE_BYFLIGHT)
				mQueryType = FVConstants.QUERYTYPE_BYFLIGHT;
			mSelectedTab = TABID_FLIGHT;
		} else if (tabId.equals(TABID_ROUTE)) {
			if (mByFlightTextView != null) {
				mByFlightTextView.setTextColor(getResources().getColor(R.color.tablet_orange));
			}
			if (mByRouteTextView != null) {
				mByRouteTextView.setTextColor(getResources().getColor(android.R.color.white));
			}
			if (mQueryType == FVConstants.QUERYTYPE_BYFLIGHT) {
				// Hide the keyboard and keep the entered by flight values.
				InputMethodManager _imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
				// The by-flight views are used without null checks, so the by-flight tab content
				// must already have been built.
				if (mAirlinesFlight.isInputMethodTarget())
					_imm.hideSoftInputFromWindow(mAirlinesFlight.getWindowToken(), 0);
				else if (mFlightNumberText.isInputMethodTarget())
					_imm.hideSoftInputFromWindow(mFlightNumberText.getWindowToken(), 0);

				this.mAirlineCode_byFlight = mAirlinesFlight.getText()
						.toString();
				this.mFlightNumber = mFlightNumberText.getText().toString();
			}

			if (mQueryType != FVConstants.QUERYTYPE_BYROUTE)
				mQueryType = FVConstants.QUERYTYPE_BYROUTE;
			mSelectedTab = TABID_ROUTE;
		}
		Map<String, String> dfpTargetingParams = new HashMap<String, String>();
		// getView() is still null while onCreateView restores the tab, so the departs field is
		// then wired by createTabContent instead.
		if (mQueryType == FVConstants.QUERYTYPE_BYFLIGHT && getView() != null) {
			if (mDepartsArrivesEdit_byFlight != null) {
				mDepartsArrivesEdit_byFlight.setOnClickListener(mDepartsOnClick);
				setDepartsText(mDepartsArrivesEdit_byFlight);
			}
		} else if (mQueryType == FVConstants.QUERYTYPE_BYROUTE && getView() != null) {
			if (mDepartsArrivesEdit_byRoute != null) {
				mDepartsArrivesEdit_byRoute.setOnClickListener(mDepartsOnClick);
				setDepartsText(mDepartsArrivesEdit_byRoute);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		super.onCreateOptionsMenu(menu, menuInflater);

		ActionBarHelper.showActionBarTitle(this, true);
	}


    @Override
    public void onResume() {
        super.onResume();

        // Reset the query type.
        if (mSelectedTab.equals(TABID_FLIGHT)) {
            // The type comes from the tab, so a sample search (QUERYTYPE_RANDOM) never lasts
            // past a resume.
            mQueryType = FVConstants.QUERYTYPE_BYFLIGHT;
        } else if (mSelectedTab.equals(TABID_ROUTE)) {
            mQueryType = FVConstants.QUERYTYPE_BYROUTE;
        }
    }

    @Override
	public String getAnalyticsScreenName() {
		// The analytics screen name comes from a string resource.
		return getString(R.string.screen_trackflight_searchform);
	}

	@Override
	public HitInfo getAnalyticsHitInfo() {
		// No extra hit data is reported for this screen.
		return null;
	}
}

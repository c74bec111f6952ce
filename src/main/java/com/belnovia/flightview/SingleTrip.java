/*
 * An Android activity that shows one trip in two action-bar tabs: a trip tab whose expandable list
 * groups the trip's flights by departure day, and an info tab for editing the name, notes and
 * start and end dates. onCreate takes the starting state from saved state or intent extras.
 * populateFields then reads the trip and its flights through FlightViewDbHelper, merges in a
 * pending flight (mFlight), and builds the parallel mGroupData/mChildData lists, which loadView
 * binds to the layout of the selected tab. saveState writes the trip, attaching the pending
 * flight, and then clears mFlight. Refreshes run FlightQuery per flight on a background thread
 * through RefreshRunnable; results come back through handlers that rebuild the lists, and a Timer
 * (TripTimerTask) starts silent refreshes.
 */
package com.belnovia.flightview;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belnovia.analytics.AnalyticsUtil;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.dialog.CalendarDialogActivity;
import com.belnovia.fcm.FnasRegistrar;
import com.belnovia.fvxml.Flight;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Tab positions equal TAB_TRIP and TAB_INFO because onCreate adds the Trip tab first and the Info
 * tab second, which is what onTabSelected relies on when it switches on tab.getPosition().
 */
public class SingleTrip extends BaseAppCompatActivity implements ActionBar.TabListener {

	private static final String TAG = SingleTrip.class.getSimpleName();

    /**
     * Holds this activity so the anonymous listeners and the database helpers can use it as their
     * Context.
     */
    private Context mCtx;

	/**
	 * Kept from onCreateOptionsMenu on the newer-API path so the save button can inflate the share
	 * menu into it once a new trip has an id.
	 */
	private Menu mOptionsMenu = null;
	private MenuInflater mOptionsMenuInflater = null;
	
	/**
	 * The trip tab is the starting tab until onCreate picks another.
	 */
	private Integer mSelectedTab = TAB_TRIP;
	
	private TextView mTripHeaderText = null;
	private TextView mDateText = null;
	private EditText mNameText = null;
	private EditText mNotesText = null;
	private TextView mStartDateText = null;
	private TextView mEndDateText = null;
	
	/**
	 * Database id of the trip; null means the trip is not stored yet. saveState fills it from
	 * createTrip, and loadView also treats 0 as unsaved.
	 */
	private Long mRowId = null;
	private String mName = null;
	/**
	 * Trip dates as strings in Flight.DATECOMPAREFORMAT; populateFields replaces mDate, mStartDate
	 * and mEndDate with what calculateTripDates returns.
	 */
	private String mDate = null;
	private String mStartDate = null;
	private String mEndDate = null;
	private String mNotes = null;
	/**
	 * Flight waiting to be added to this trip, built from extras or saved state. It is set to null
	 * once saveState stores it, when populateFields finds it already in the list, or when the user
	 * deletes it from the list.
	 */
	private UtilFlight mFlight = null;
	/**
	 * One map per day header, holding only the key "date"; mChildData at the same index holds the
	 * flight rows shown under that header. Both are rebuilt from scratch on each populateFields
	 * call.
	 */
	ArrayList<HashMap<String, String>> mGroupData = null;
	ArrayList<ArrayList<HashMap<String, String>>> mChildData = null;
	private ImageExpandableListAdapter mAdapter = null;
	private ExpandableListView mListView = null;
	private Button mSaveButton = null;
	private Button mDeleteButton = null;
	/**
	 * Latest "updated" time seen across the flight rows and the pending flight. Each pass can only
	 * move it later, and loadView shows it in the footer.
	 */
	private Date mLastUpdated = null;
	TextView mUpdatingText = null;
	TextView mUpdatedLabelText = null;
	TextView mUpdatedText = null;
	
	private ProgressDialog mProgress = null;
	private Timer mTimer = null;
	/**
	 * A Boolean so null can mean "not read yet"; onCreate always resolves it, falling back to
	 * false.
	 */
	private Boolean mOffline = null;
	/**
	 * Earliest "updated" time seen; createTimer uses it as the timer base when no refresh has
	 * happened yet.
	 */
	private Date mEarliestLastUpdate = null;
	/**
	 * Time of the last completed refresh. It is saved under LAST_REFRESH_TIME as a millisecond
	 * string and takes priority in createTimer.
	 */
	protected Date mLastRefresh = null;
    /**
     * Set only from the IMMEDIATE_SAVE extra; onResume performs one forced save and then clears
     * it.
     */
    protected boolean mImmediateSave = false;

    public static final int TAB_TRIP = 0;
    public static final int TAB_INFO = 1;

	/**
	 * Request codes for startActivityForResult. The two date codes are answered by CalendarView;
	 * ACTIVITY_DEFAULT is used for the flight detail and add-flight screens, whose result may
	 * carry an "offline" flag.
	 */
	private static final int ACTIVITY_STARTDATE = 1;
	private static final int ACTIVITY_ENDDATE = 2;
	private static final int ACTIVITY_DEFAULT = 0;
    /**
     * Selects which date picker setupDialog opens; these are not request codes.
     */
    private static final int DATE_DIALOG_START = 0;
    private static final int DATE_DIALOG_END = 1;

	/**
	 * Item ids for the per-flight context menu built in loadView and handled in
	 * onContextItemSelected.
	 */
	private static final int DELETE_ID = 9;
	private static final int CANCEL_ID = 10;

    private SwipeRefreshLayout mSwipeRefreshLayout = null;
	
	// Handler for trip creation result
	private Handler mCreateTripHandler = new Handler() {
		
		// Only what == 1 counts as success; every other value is logged as a failure. Nothing on
		// screen changes here.
		public void handleMessage(Message message) {
			// Handle message
			if (message.what == 1) {
				// Success
				Log.d(TAG, "Create trip successful");
				
			} else {
				// Failure
				Log.d(TAG, "Create trip failed");
			}
		}
	};

	// Handler for trip update result
	private Handler mUpdateTripHandler = new Handler() {
		
		// Also passed to every calculateTripDates call, so trip-date recalculations report through
		// this same logger.
		public void handleMessage(Message message) {
			// Handle message
			if (message.what == 1) {
				// Success
				Log.d(TAG, "Update trip successful");
				
			} else {
				// Failure
				Log.d(TAG, "Update trip failed");
			}
		}
	};
	
	// Handler for trip delete result
	private Handler mDeleteTripHandler = new Handler() {
		
		public void handleMessage(Message message) {
			// Handle message
			if (message.what == 1) {
				// Success
				Log.d(TAG, "Delete trip successful");
				
			} else {
				// Failure
				Log.d(TAG, "Delete trip failed");
			}
		}
	};

	// Handler for flight delete result
	private Handler mDeleteFlightHandler = new Handler() {
		
		public void handleMessage(Message message) {
			// Handle message
			if (message.what == 1) {
				// Success
				Log.d(TAG, "Delete flight successful");
				
			} else {
				// Failure
				Log.d(TAG, "Delete flight failed");
			}
		}
	};
	
	// Handler for add flight to trip result
	private Handler mAddFlightToTripHandler = new Handler() {
		
		public void handleMessage(Message message) {
			// Handle message
			if (message.what == 1) {
				// Success
				Log.d(TAG, "Add flight to trip successful");
				
			} else {
				// Failure
				Log.d(TAG, "Add flight to trip failed");
			}
		}
	};
	
	/**
	 * Receives the non-silent RefreshRunnable result. The no-argument Handler binds to the looper
	 * of the thread that builds the activity, so handleMessage runs on the main thread and may
	 * touch views.
	 */
	private Handler mRefreshHandler = new Handler() {
		
		public void handleMessage(Message message) {
			refreshHandlerCommon(message, false);
		}
	};

	/**
	 * Used for timer-driven refreshes: same handling, but with no offline dialog and no timer
	 * restart.
	 */
	private Handler mRefreshSilentHandler = new Handler() {

		public void handleMessage(Message message) {
			refreshHandlerCommon(message, true);
		}
	};
	
	/**
	 * Set only on the pre-Honeycomb path; a non-null mMenu tells onKeyUp to route the hardware
	 * menu key into mSubMenu.
	 */
	private Menu mMenu = null;
	private SubMenu mSubMenu = null;

	/**
	 * Extra key; when the extra is true, onResume saves the trip with its pending flight without
	 * waiting for the save button.
	 */
	public static final String IMMEDIATE_SAVE = "immediate_save";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mCtx = this;

        // Starts at the trip tab; saved state or the "tab" extra may replace it before the tabs
        // are added.
        int tab = TAB_TRIP;

        // Precedence: saved state overrides extras for the offline flag. Extras set tab, id, name,
        // notes and flight only on first launch, when there is no saved state.
        Bundle extras = getIntent().getExtras();

        // restore offline from extras or saved state if not previously set
        if (mOffline == null) {
            // Extras are read first and saved state second, so saved state wins. Example: extras
            // offline=true and saved offline=false gives false. getBoolean returns false for a
            // missing key, so once either bundle exists mOffline is no longer null.
            if (extras != null) {
                mOffline = extras.getBoolean("offline");
            }
            if (savedInstanceState != null) {
                mOffline = savedInstanceState.getBoolean("offline");
            }
            if (mOffline == null) {
                mOffline = false;
            }
        }

        // restore selected tab
        if (savedInstanceState != null) {
            // getInt returns 0 (TAB_TRIP) when the key is missing.
            tab = savedInstanceState.getInt("tab");
            // containsKey is checked because getLong would return 0 for a missing key, while a
            // trip without an id must stay null.
            if (savedInstanceState.containsKey("_id")) mRowId = savedInstanceState.getLong("_id");
            mName = savedInstanceState.getString("name");
            mNotes = savedInstanceState.getString("trip_notes");
            // Rebuilds the pending flight from the keys that onSaveInstanceState wrote through
            // mFlight.populateBundle.
            mFlight = new UtilFlight(savedInstanceState);
            // get last refresh time
            String lastRefreshDateStr = savedInstanceState.getString(LAST_REFRESH_TIME);
            // Stored as a millisecond count in text form; Long.valueOf turns it back into a Date
            // for createTimer.
            if (lastRefreshDateStr != null && ! lastRefreshDateStr.equals("")) {
                long lastRefreshLong = Long.valueOf(lastRefreshDateStr);
                mLastRefresh = new Date(lastRefreshLong);
            }
        }
        // on first launch, take the initial state from the extras
        if (extras != null && savedInstanceState == null) {
            // Without a "tab" extra, the tab chosen above (TAB_TRIP) stays.
            if (extras.containsKey("tab")) tab = extras.getInt("tab");
            // Extras without "_id" leave the trip without an id.
            mRowId = extras.containsKey("_id") ? extras.getLong("_id") : null;
            mName = extras.getString("name");
            mNotes = extras.getString("trip_notes");
            // The pending flight comes from the same extras bundle, so callers put the flight's
            // fields alongside the trip fields.
            mFlight = new UtilFlight(extras);
            // A missing extra means no immediate save.
            mImmediateSave = extras.containsKey(IMMEDIATE_SAVE) ? extras.getBoolean(IMMEDIATE_SAVE) : false;
        }

        ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
            setupToolbar(actionBar, "skytrack", true, true);
			// The boolean marks the tab that starts selected, and mSelectedTab is set to the same
			// value so loadView inflates the matching layout.
			actionBar.addTab(
				actionBar.newTab()
					.setText("Trip")
					.setTabListener(this),
					(tab == TAB_TRIP));
			actionBar.addTab(
				actionBar.newTab()
					.setText("Info")
					.setTabListener(this),
                    (tab == TAB_INFO));
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            mSelectedTab = tab;
        }
	}
	
	/**
	 * Builds mGroupData/mChildData for the trip tab. Trip fields are read from the database only
	 * when the member is still null, so unsaved edits and values from extras win over the stored
	 * row. The pending flight's day stretches the trip start and end dates, and calculateTripDates
	 * settles the trip dates. The pending flight's row is then merged into the stored rows by
	 * departure time, skipping it as a duplicate, and the rows are grouped into day headers.
	 */
	private void populateFields() {
		// Get data
		List<Map<String, String>> flightData = null;
		if (mRowId != null) {
			FlightViewDbHelper dbHelper = new FlightViewDbHelper(this);
			// open connection
			dbHelper.open();
			// fetch action
			Cursor tripCursor = dbHelper.fetchTrip(mRowId.longValue());
			if (tripCursor != null) {
				if (tripCursor.getCount() > 0) {
					// Members already set from extras, saved state or the info tab take priority
					// over the stored trip row.
					if (mName == null) mName = tripCursor.getString(tripCursor.getColumnIndexOrThrow("name"));
					if (mDate == null) mDate = tripCursor.getString(tripCursor.getColumnIndexOrThrow("date"));
					if (mStartDate == null) mStartDate = tripCursor.getString(tripCursor.getColumnIndexOrThrow("startdate"));
					if (mEndDate == null) mEndDate = tripCursor.getString(tripCursor.getColumnIndexOrThrow("enddate"));
					if (mNotes == null) mNotes = tripCursor.getString(tripCursor.getColumnIndexOrThrow("notes"));
					// Flights are fetched only when the trip row exists; otherwise flightData
					// stays null and only the pending flight can appear.
					flightData = dbHelper.fetchFlightsInTrip(mRowId);
				}
				tripCursor.close();
			}
			dbHelper.close();
		}
		// One try covers the whole build, so a parse error or a missing map entry stops it and
		// leaves the lists holding only the groups added before the failure.
		try {
			// Populate Grouping/Child data
			mGroupData = new ArrayList<HashMap<String, String>>();
			mChildData = new ArrayList<ArrayList<HashMap<String, String>>>();
			HashMap<String, String> groupMap = null;
			ArrayList<HashMap<String, String>> childList = null;
			Date groupingDate = null;
			// flight waiting to be added to the list
			HashMap<String, String> map = null;
			
			// date of the flight being added, if any
			Date addFlightDate = null;
			if (mFlight != null && mFlight.mDepartCompare != null) {
				// getDateFromSchedDepart converts the compare date to the local-time departure
				// day. It is then pushed to 23:59:59 so comparisons treat any trip date on that
				// day as not after the flight. Example: departing day D at 08:00 gives D 23:59:59.
				addFlightDate = Flight.DATECOMPAREFORMAT.parse(mFlight.mDepartCompare);
				// convert to date in local timezone
				addFlightDate = FlightViewDbHelper.getDateFromSchedDepart(mFlight.mSchedDepart, addFlightDate);
				addFlightDate.setHours(23);
				addFlightDate.setMinutes(59);
				addFlightDate.setSeconds(59);
			}
			// set default trip dates (used if trip doesn't already have dates)
			Date newTripStartDate = null;
			// With no stored start date, the trip starts on the pending flight's day; this stays
			// null when there is no pending flight.
			if (mStartDate == null || mStartDate.equals("")) {
				newTripStartDate = addFlightDate;
			} else {
				newTripStartDate = Flight.DATECOMPAREFORMAT.parse(mStartDate);
				// if addFlightDate then check to make sure trip start date is not after flight date
				if (addFlightDate != null && ! newTripStartDate.before(addFlightDate)) {
					newTripStartDate = addFlightDate;
				}
			}
			// set default trip dates (used if trip doesn't already have dates)
			Date addTripEndDate = null;
			if (mFlight != null && mFlight.mArriveCompare != null) {
				// The arrival day is only moved to 23:59:59, without the local-time conversion
				// used for departure.
				addTripEndDate = Flight.DATECOMPAREFORMAT.parse(mFlight.mArriveCompare);
				addTripEndDate.setHours(23);
				addTripEndDate.setMinutes(59);
				addTripEndDate.setSeconds(59);
			}
			Date newTripEndDate = null;
			if (mEndDate == null || mEndDate.equals("")) {
				newTripEndDate = addTripEndDate;
			} else {
				newTripEndDate = Flight.DATECOMPAREFORMAT.parse(mEndDate);
				// if addTripEndDate then check to make sure trip end date is not before flight date
				if (addTripEndDate != null && ! newTripEndDate.after(addTripEndDate)) {
					newTripEndDate = addTripEndDate;
				}
			}
			
			// Calculate trip dates (mDate, mStartDate, mEndDate)
			FlightViewDbHelper dbHelper = new FlightViewDbHelper(this);
			dbHelper.open();
			// An unsaved trip passes -1 as its id. The returned map's "date", "startdate" and
			// "enddate" replace the members, so it must not be null or the outer catch ends the
			// build.
			HashMap<String, String> tripDates = 
				dbHelper.calculateTripDates(
					mRowId != null ? mRowId.longValue() : -1, 
					newTripStartDate, 
					newTripEndDate, 
					true, 
					false, 
					mUpdateTripHandler);
			dbHelper.close();
			mDate = tripDates.get("date");
			mStartDate = tripDates.get("startdate");
			mEndDate = tripDates.get("enddate");
			
			// Prepare the flight being added
			if (mFlight != null && mFlight.mAirline != null) {
				// create map
				map = new HashMap<String, String>();
				
				// Flight Number
				map.put("airline", mFlight.mAirline);
				map.put("flightnumber", mFlight.mFlightNumber);

				// Status
				map.put("status", mFlight.mFlightStatus);
				// Util.getColorFromStatus returns 0, 1 or 2 for green, red and gray; any other
				// value leaves the row with no "icon" key.
				switch(Util.getColorFromStatus(mFlight.mFlightStatus)) {
				case 0: map.put("icon", Integer.toString(R.drawable.icon_green)); break;
				case 1: map.put("icon", Integer.toString(R.drawable.icon_red)); break;
				case 2: map.put("icon", Integer.toString(R.drawable.icon_gray)); break;
				}
				
				// Route
				AirportDbHelper adHelper = new AirportDbHelper(this);
				adHelper.open();
				// The "City to City" route text is also one of the four fields the duplicate check
				// compares.
				map.put("route", 
					adHelper.fetchAirportCity(mFlight.mDepartAirport)
					+ " to " 
					+ adHelper.fetchAirportCity(mFlight.mArriveAirport));
				adHelper.close();
				
				// Depart
				if (mFlight.mDepartLabel == null) {
					map.put("departlabel", getString(R.string.scheduleddeparture_colon));
					map.put("departdata", mFlight.mSchedDepart);
				} else {
					map.put("departlabel", mFlight.mDepartLabel);
					map.put("departdata", mFlight.mDepartData);
				}
				map.put("departcompare", mFlight.mDepartCompare);
				
				// Arrive
				map.put("arrivelabel", mFlight.mArriveLabel);
				map.put("arrivedata", mFlight.mArriveData);
				
				// Updated
				Date updatedDate = Flight.DATECOMPAREFORMAT.parse(mFlight.mUpdated);
				
				// Notes/Alert/Calendar Icons
				String notesStr = mFlight.mNotes;
				// Icon cells hold a drawable resource id as a string, or "0" for no icon, in the
				// same form the stored rows get below.
				if (notesStr != null && ! notesStr.equals("")) {
					map.put("notes", Integer.toString(R.drawable.icon_notes));
				} else {
					map.put("notes", "0");
				}
				String alertStr = mFlight.mAlert;
				if (alertStr != null && alertStr.equals("1")) {
					map.put("alert", Integer.toString(R.drawable.icon_alerts));
				} else {
					map.put("alert", "0");
				}
				String calendarStr = mFlight.mCalendar;
				if (calendarStr != null && calendarStr.equals("1")) {
					map.put("calendar", Integer.toString(R.drawable.icon_calendar));
				} else {
					map.put("calendar", "0");
				}
				
				map.put("updated", 
					Util.formatUpdatedTime(
						updatedDate, 
						mCtx));
				
                // if the trip has no flights then start the first group with the new trip start date and add the flight
				if (flightData == null || flightData.size() < 1) {
					groupMap = new HashMap<String, String>();
					groupMap.put("date", DateUtils.formatDateTime(mCtx, newTripStartDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_ABBREV_MONTH));
					childList = new ArrayList<HashMap<String, String>>();
					childList.add(map);
					groupingDate = newTripStartDate;
					map = null;
				}
			}
			
			// Build grouping data
			if (flightData != null) {
				// The pending flight is inserted before the first stored row whose departcompare
				// string sorts after its own. compareTo works on the raw strings, so this ordering
				// relies on the compare format sorting lexically in time order.
				for (int i = 0; i < flightData.size(); i++) {
					Map<String, String> row = flightData.get(i);
					
					// If a flight is about to be added and it departs before the current row
					// then add the flight now
					if (map != null 
							&& mFlight != null 
							&& mFlight.mDepartCompare != null
							&& mFlight.mDepartCompare.compareTo(row.get("departcompare")) < 0) {
						// Check to see if this is a duplicate entry (i.e. the flight already
						// is added); if so then don't add it
						boolean duplicateFlag = false;
						// A duplicate is checked only against the last row added so far. A match
						// needs the same airline, flight number and route, and the same departure
						// day with the times cleared. Clearing mFlight then stops saveState from
						// storing it again.
						if (childList != null && childList.size() > 0) {
							HashMap<String, String> previousRow = childList.get(childList.size()-1);
							// compare against previous row
							Date date1 = Flight.DATECOMPAREFORMAT.parse(previousRow.get("departcompare"));
							date1.setHours(0);
							date1.setMinutes(0);
							date1.setSeconds(0);
							Date date2 = Flight.DATECOMPAREFORMAT.parse(map.get("departcompare"));
							date2.setHours(0);
							date2.setMinutes(0);
							date2.setSeconds(0);
							if (previousRow.get("airline").equals(map.get("airline"))
								&& previousRow.get("flightnumber").equals(map.get("flightnumber"))
								&& date1.compareTo(date2) == 0
								&& previousRow.get("route").equals(map.get("route"))) {
								mFlight = null;
								duplicateFlag = true;
								map = null;
							}
						}
						// Add the map if we still have one
						if (! duplicateFlag) {
							// Determine if a new Grouping of date is needed
							if (groupingDate == null || groupingDate.before(newTripStartDate)) {
								// Close off previous data
								if (groupMap != null) mGroupData.add(groupMap);
								if (childList != null) mChildData.add(childList);
								// Create New groupMap, childList and groupingDate
							    // (Day of New Trip Start)
								groupMap = new HashMap<String, String>();
								groupMap.put("date", DateUtils.formatDateTime(mCtx, newTripStartDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_ABBREV_MONTH));
								childList = new ArrayList<HashMap<String, String>>();
								groupingDate = newTripStartDate;
							}
							// Add map to child list
							if (childList == null) childList = new ArrayList<HashMap<String, String>>();
							childList.add(map);
							map = null;
						}
					}

					// Iterate row and set up for display
					switch(Util.getColorFromStatus(row.get("status"))) {
					case 0: row.put("icon", Integer.toString(R.drawable.icon_green)); break;
					case 1: row.put("icon", Integer.toString(R.drawable.icon_red)); break;
					case 2: row.put("icon", Integer.toString(R.drawable.icon_gray)); break;
					}
					// The scheduled departure is shown when there is no label, and also when a
					// label exists but its data is empty.
					if (row.get("departlabel") == null) {
						row.put("departlabel", getString(R.string.scheduleddeparture_colon));
						row.put("departdata", row.get("scheddepart"));
					} else {
						String departDataStr = row.get("departdata");
						if (departDataStr == null || departDataStr.equals("")) {
							row.put("departlabel", getString(R.string.scheduleddeparture_colon));
							row.put("departdata", row.get("scheddepart"));
						}
					}
					// Each row opens and closes its own airport helper to turn airport codes into
					// city names for the route.
					AirportDbHelper adHelper = new AirportDbHelper(this);
					adHelper.open();
					String departAirportStr = row.get("depart");
					String arriveAirportStr = row.get("arrive");
					departAirportStr = adHelper.fetchAirportCity(departAirportStr);
					arriveAirportStr = adHelper.fetchAirportCity(arriveAirportStr);
					adHelper.close();
					row.put("route", departAirportStr + " to " + arriveAirportStr);
					
					// Notes/Alert/Calendar Icons
					String notesStr = row.get("notes");
					if (notesStr != null && ! notesStr.equals("")) {
						row.put("notes", Integer.toString(R.drawable.icon_notes));
					} else {
						row.put("notes", "0");
					}
					String alertStr = row.get("alert");
					if (alertStr != null && alertStr.equals("1")) {
						row.put("alert", Integer.toString(R.drawable.icon_alerts));
					} else {
						row.put("alert", "0");
					}
					String calendarStr = row.get("calendar");
					if (calendarStr != null && calendarStr.equals("1")) {
						row.put("calendar", Integer.toString(R.drawable.icon_calendar));
					} else {
						row.put("calendar", "0");
					}
					
					// Updated
					String updatedStr = row.get("updated");
					row.put("updated", 
							Util.formatUpdatedTime(
								Flight.DATECOMPAREFORMAT.parse(updatedStr), 
								mCtx));
					// The parse for the display text above runs outside this try, so an unparsable
					// value reaches the outer catch before getting here.
					try {
						Date updatedDate = Flight.DATECOMPAREFORMAT.parse(updatedStr);
						if (mLastUpdated == null || updatedDate.after(mLastUpdated)) {
							mLastUpdated = updatedDate;
						}
						if (mEarliestLastUpdate == null || updatedDate.before(mEarliestLastUpdate)) {
							mEarliestLastUpdate = updatedDate;
						}
					} catch (ParseException pe) {
						pe.printStackTrace();
					}
					
					// Determine if a new Grouping of date is needed
					String departCompareStr = row.get("departcompare");
					Date departCompareDate = Flight.DATECOMPAREFORMAT.parse(departCompareStr);
					departCompareDate.setHours(0);
					departCompareDate.setMinutes(0);
					departCompareDate.setSeconds(0);
					if (groupingDate == null || groupingDate.before(departCompareDate)) {
						// Close off previous data
						if (groupMap != null) mGroupData.add(groupMap);
						if (childList != null) mChildData.add(childList);
						// Create New groupMap, childList and groupingDate
						groupMap = new HashMap<String, String>();
						groupMap.put("date", DateUtils.formatDateTime(mCtx, departCompareDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_ABBREV_MONTH));
						childList = new ArrayList<HashMap<String, String>>();
						groupingDate = departCompareDate;
					}
					
					// Add to the childList
					if (childList == null) childList = new ArrayList<HashMap<String, String>>();
					// The cast relies on fetchFlightsInTrip handing back HashMap instances, since
					// the child lists are typed as HashMap.
					childList.add((HashMap<String, String>) row);
				}
			}

			// If we have a map to add then add it now (is added last)
			if (map != null) {
				boolean duplicateFlag = false;
				// check on duplicate only if there is at least one event in this trip (i.e. in childList)
				if (childList != null && childList.size() > 0) {
					HashMap<String, String> previousRow = childList.get(childList.size()-1);
					// compare against previous row
					Date date1 = Flight.DATECOMPAREFORMAT.parse(previousRow.get("departcompare"));
					date1.setHours(0);
					date1.setMinutes(0);
					date1.setSeconds(0);
					Date date2 = Flight.DATECOMPAREFORMAT.parse(map.get("departcompare"));
					date2.setHours(0);
					date2.setMinutes(0);
					date2.setSeconds(0);
					if (previousRow.get("airline").equals(map.get("airline"))
							&& previousRow.get("flightnumber").equals(map.get("flightnumber"))
							&& date1.compareTo(date2) == 0
							&& previousRow.get("route").equals(map.get("route"))) {
						mFlight = null;
						duplicateFlag = true;
					}
				}
				if (! duplicateFlag) {
					// Determine if a new Grouping of date is needed
					String departCompareStr = map.get("departcompare");
					Date departCompareDate = Flight.DATECOMPAREFORMAT.parse(departCompareStr);
					// Header date for a group opened by the trailing pending flight is formatted
					// from this start-of-day value.
					departCompareDate.setHours(0);
					departCompareDate.setMinutes(0);
					departCompareDate.setSeconds(0);
					// groupingDate is not updated in this branch because nothing is grouped after
					// this row.
					if (groupingDate == null 
							|| groupingDate.before(departCompareDate)) {
						// Close off previous data
						if (groupMap != null) mGroupData.add(groupMap);
						if (childList != null) mChildData.add(childList);
						// Create New groupMap and childList
						groupMap = new HashMap<String, String>();
						groupMap.put("date", DateUtils.formatDateTime(mCtx, departCompareDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_ABBREV_MONTH));
						childList = new ArrayList<HashMap<String, String>>();
					}
					// childList is non-null here: either a group already existed or the branch
					// above just created one.
					childList.add(map);
				}
			}
			
			// add last map
			if (groupMap != null) mGroupData.add(groupMap);
			if (childList != null) mChildData.add(childList);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds the whole screen for mSelectedTab with setContentView, so every view field and
	 * listener is bound again on each call. It reads mGroupData and the trip members, so
	 * populateFields must run first. It then chooses the add/save button bar for an unsaved trip,
	 * or hides it for a saved one, before loading the ad layout.
	 */
	private void loadView() {
		
		// Display any pending messages via Modal Dialog
		Util.displayControlMessages(this);
		
		if (mSelectedTab == TAB_TRIP) {
			
			// Trip Summary Tab
			setContentView(R.layout.single_trip_trip);

            // The swipe container may be missing from a layout; when it is present, a pull starts
            // the same refresh as the menu item.
            mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
            if (mSwipeRefreshLayout != null) {
                mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        handleRefresh();
                    }
                });
            }

			// The pending flight's own updated time also counts toward the latest and earliest
			// times used by the footer and the timer.
			if (mFlight != null && mFlight.mUpdated != null) {
				try {
					Date updatedDate = Flight.DATECOMPAREFORMAT.parse(mFlight.mUpdated);
					if (mLastUpdated == null || updatedDate.after(mLastUpdated)) {
						mLastUpdated = updatedDate;
					}
		        	if (mEarliestLastUpdate == null || updatedDate.before(mEarliestLastUpdate)) {
		        		mEarliestLastUpdate = updatedDate;
		        	}
				} catch (ParseException pe) {
					pe.printStackTrace();
				}
			}
			
			// Set Title
			mTripHeaderText = (TextView) findViewById(R.id.tripheader);
			mTripHeaderText.setText(mName);
			// Date Header
			mDateText = (TextView) findViewById(R.id.date);
			mDateText.setText(Util.dateStringLocaleNoYear(mDate, mCtx));
			
			mListView = (ExpandableListView) findViewById(R.id.list);
			View noFlightsView = findViewById(R.id.noflightsintrip);
			mUpdatingText = (TextView) findViewById(R.id.updating);
			mUpdatedLabelText = (TextView) findViewById(R.id.updatedlabel);
			mUpdatedText = (TextView) findViewById(R.id.lastupdated);
			
			// An empty trip skips the adapter and shows the no-flights view instead.
			if (mGroupData.size() > 0) {
				// Each child key is bound to the view id at the same position in the next array,
				// so the two arrays must keep the same length and order when a column is added.
				mAdapter = new ImageExpandableListAdapter(
					this,
					mGroupData, // groupData
					R.layout.single_trip_date_row,
					new String[] { "date"},
					new int[] { R.id.text},
					mChildData, // childData
					R.layout.single_trip_flight_row,
					new String[] { "notes", "alert", "calendar", "airline","flightnumber","status","route","departlabel","departdata","arrivelabel","arrivedata", "updated", "icon" },
					new int[] { R.id.notesicon, R.id.alerticon, R.id.calendaricon, R.id.airline, R.id.flightnumber, R.id.status,R.id.route,R.id.departlabel,R.id.depart,R.id.arrivelabel,R.id.arrive, R.id.updated, R.id.icon });

				mListView.setAdapter(mAdapter);
				// Loop through groups and expand all
				for (int i=0;i < mGroupData.size();i++) {
					mListView.expandGroup(i);
				}

				// Control Expand/Collapse
				mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

					@Override
					public boolean onChildClick(ExpandableListView arg0,
							View childView, int groupPosition, int childPosition, long id) {
						
						// A stored row carries its "_id", so SingleFlight loads it from the
						// database. The pending flight has no "_id", so its fields travel in the
						// intent through populateIntent. The stored path falls through to return
						// false.
						Intent slideIntent = new Intent(mCtx, SingleFlight.class);
						slideIntent.putExtra("offline", mOffline);
			    	    slideIntent.putExtra(SingleFlight.CALLING_PAGE, SingleFlight.PAGE_TRIPDETAILS);
			    	    HashMap<String, String> childHash = mChildData.get(groupPosition).get(childPosition);
				    	if (childHash.containsKey("_id")) {
				    	    slideIntent.putExtra("_id", Long.parseLong(childHash.get("_id")));
				    	    // Launch new activity
				    	    startActivityForResult(slideIntent, ACTIVITY_DEFAULT);
				    	} else {
				    		if (mFlight != null) {
				    			Intent intent = mFlight.populateIntent(slideIntent);
						    	    // Launch new activity
						    	    startActivityForResult(intent, ACTIVITY_DEFAULT);
						    	    return true;
				    		}
				    	}
						
						return false;
					}
					
				});
				mListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

					@Override
					public void onGroupCollapse(int groupPosition) {
						mListView.expandGroup(groupPosition);
					}
					
				});
		        mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
					// The packed child position is -1 for a day header, so only flight rows get
					// the delete and cancel items; the delete title quotes the flight's route.
					public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
						ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
						
						int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
						int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
						
						if (child != -1) {
				            // Only create a context menu for child items
				    		// menu.add(type, id, order, title)
				 	        menu.add(0, DELETE_ID, 0, new StringBuilder(getString(R.string.delete_flight)).append(" \"").append(mChildData.get(group).get(child).get("route")).append("\"").toString());
				 	        menu.add(0, CANCEL_ID, 1, R.string.cancel);

				 	    }
					}
		        });
		        mListView.setVisibility(View.VISIBLE);
		        noFlightsView.setVisibility(View.GONE);
		        mUpdatingText.setVisibility(View.GONE);
		        mUpdatedLabelText.setVisibility(View.VISIBLE);
		        mUpdatedText.setVisibility(View.VISIBLE); 
		        // With a known update time, the footer reads "Offline:" in red or "Updated:" in
		        // white depending on mOffline. With none, it shows only the offline label and no
		        // time.
		        if (mLastUpdated != null) {
		        	if (mOffline) {
		        		mUpdatedLabelText.setText(R.string.offline_colon);
		        		mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
		        	} else {
		        		mUpdatedLabelText.setText(R.string.updated_colon);
		        		mUpdatedLabelText.setTextColor(getResources().getColor(android.R.color.white));
		        	}
		        	mUpdatedText.setText(new StringBuilder()
		        		.append(Util.formatUpdatedBottomTime(mLastUpdated, mCtx)));
		        } else {
		        	// no last updated time is known
		        	mUpdatedLabelText.setText(R.string.offline);
		        	mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
		        	mUpdatedText.setText("");
		        }
			} else {
				mListView.setVisibility(View.GONE);
		        noFlightsView.setVisibility(View.VISIBLE);
		        mUpdatingText.setVisibility(View.GONE);
		        mUpdatedLabelText.setVisibility(View.GONE);
		        mUpdatedText.setVisibility(View.GONE);
			}
		} else if (mSelectedTab == TAB_INFO) {
			// Trip Info Tab
			setContentView(R.layout.single_trip_info);

			// The info fields are filled from the members, which saveTrip keeps current, so edits
			// survive switching tabs.
			mNameText = (EditText) findViewById(R.id.name);
			mNameText.setText(mName);

			mStartDateText = (TextView) findViewById(R.id.startdate);
            findViewById(R.id.startdatelayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setupDialog(DATE_DIALOG_START);
                }
            });
			if (mStartDate != null) {
				try {
					Date aDate = Flight.DATECOMPAREFORMAT.parse(mStartDate);
					// getDay counts from 0 for Sunday; the +1 gives the 1-based value passed to
					// Util.getDayOfWeekAbbrev here and in onActivityResult.
					String dayStr = Util.getDayOfWeekAbbrev(aDate.getDay()+1);
					String dateStr = DateUtils.formatDateTime(mCtx, aDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_MONTH);
					mStartDateText.setText(new StringBuilder(dayStr).append(", ").append(dateStr).toString());
				} catch (ParseException pe) {
					pe.printStackTrace();
				}
			}

			mEndDateText = (TextView) findViewById(R.id.enddate);
            findViewById(R.id.enddatelayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setupDialog(DATE_DIALOG_END);
                }
            });
			if (mEndDate != null) {
				try {
					Date aDate = Flight.DATECOMPAREFORMAT.parse(mEndDate);
					String dayStr = Util.getDayOfWeekAbbrev(aDate.getDay()+1);
					String dateStr = DateUtils.formatDateTime(mCtx, aDate.getTime(), DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_MONTH);
					mEndDateText.setText(new StringBuilder(dayStr).append(", ").append(dateStr).toString());
				} catch (ParseException pe) {
					pe.printStackTrace();
				}
			}
			
			mNotesText = (EditText) findViewById(R.id.notes);
			// Returning false lets each touch continue to the EditText's normal handling.
			mNotesText.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View view, MotionEvent event) {
	                return false; 
	            }
	        });
			mNotesText.setText(mNotes);

			// Hide the bottom bar on low resolution tablets in landscape
			boolean lowResTabletFlag = false;
			if (Util.getOrientation(this) == Configuration.ORIENTATION_LANDSCAPE) {
				if (Util.isLowRes(this)) {
					if (Util.isTablet(this)) {
						lowResTabletFlag = true;
					}
				}
			}
			View bottomBarView = findViewById(R.id.bottombar);
			if (lowResTabletFlag) {
				if (bottomBarView != null) bottomBarView.setVisibility(View.GONE);
			} else {
				if (bottomBarView != null) bottomBarView.setVisibility(View.VISIBLE);
			}
		}
		
		// Show either the add button bar or the save/delete button bar
		TextView headerTextView = (TextView) findViewById(R.id.addtripheader);
		View addButtonBar = findViewById(R.id.buttonbar);
		// A null or 0 id means the trip is new, so the add header and the save/cancel bar are
		// shown.
		if (mRowId == null || mRowId == 0) {
			if (headerTextView != null) headerTextView.setVisibility(View.VISIBLE);
			if (addButtonBar != null) addButtonBar.setVisibility(View.VISIBLE);
			
			mSaveButton = (Button) findViewById(R.id.savebutton);
			mSaveButton.setOnClickListener(new View.OnClickListener() {

				// Saving forces saveState, which creates the trip and attaches the pending flight,
				// before populateFields runs. That way the list is rebuilt from the stored rows
				// with mRowId set. The view then moves to the trip tab, and share is added to the
				// menu because the trip now has an id.
				public void onClick(View v) {
					
					// Set the last updated to the flight's updated time if possible
					if (mLastUpdated == null) {
						try {
							if (mFlight != null && mFlight.mUpdated != null && ! mFlight.mUpdated.equals("")) {
								mLastUpdated = Flight.DATECOMPAREFORMAT.parse(mFlight.mUpdated);
							}
						} catch (ParseException ignoredParseException) {
							ignoredParseException.printStackTrace();
						}
					}
					
					// If in trip info then if there is a focused widget then hide the soft input
					if (mSelectedTab == TAB_INFO) {
						if (mNameText.isInputMethodTarget()) {
				            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				            imm.hideSoftInputFromWindow(mNameText.getWindowToken(), 0);
				        } else if (mNotesText.isInputMethodTarget()) {
				            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				            imm.hideSoftInputFromWindow(mNotesText.getWindowToken(), 0);
				        }
					}
                    // save state and then purge
                    saveState(true);
                    populateFields();

                    // switch to the trip tab
                    mSelectedTab = TAB_TRIP;

					ActionBar actionBar = getSupportActionBar();
					if (actionBar != null) {
						actionBar.setSelectedNavigationItem(mSelectedTab);
					}

                    loadView();

					// Add share to the options menu
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
						mSubMenu.add(0, R.id.menu_share, 102, "Share");
					} else {
				        mOptionsMenuInflater.inflate(R.menu.share, mOptionsMenu);
					}
				}
			});

			mDeleteButton = (Button) findViewById(R.id.deletebutton);
			// A trip with no name gets a Cancel label, although the click handler is the same.
			if (mName == null || mName.equals("")) {
				mDeleteButton.setText(R.string.cancel);
			}
			mDeleteButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {

					// Only a stored trip is deleted in the database; a new trip just closes the
					// screen.
					if (mRowId != null) {
						FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
						dbHelper.open();
						dbHelper.deleteTrip(mRowId, mDeleteTripHandler);
						dbHelper.close();
					}
	                // set member variable to null to ensure nothing saved later in saveState() from onPause()
	                mFlight = null;
	                mName = null;
	                finish();
				}
			});

		} else {
			// For a saved trip, mSaveButton is set to null. That null is what lets
			// saveState(false) in onPause and onSaveInstanceState write the trip without the
			// button.
			if (headerTextView != null) headerTextView.setVisibility(View.GONE);
			if (addButtonBar != null) addButtonBar.setVisibility(View.GONE);
			
			View addToTripView = findViewById(R.id.savedeletebar);
			addToTripView.setVisibility(View.GONE);
			
			// Initialize the buttons
			mSaveButton = null;
			
		}
		
		mAdHelper.loadAdLayout();
    }
	
	/**
	 * Copies the edit fields into mName and mNotes without touching the database; saveState calls
	 * it first so the typed values are the ones written.
	 */
	private void saveTrip() {
		if (mNameText != null) mName = mNameText.getText().toString();
		if (mNotesText != null) mNotes = mNotesText.getText().toString();
	}
	
	/**
	 * Refreshes every stored flight in a saved trip; an unsaved trip does nothing. With no
	 * flights, the screen is just rebuilt. Otherwise the swipe spinner starts unless silent, and
	 * one query string and one FlightQueryInfo are built per row at the same index. A
	 * RefreshRunnable then runs them on a new thread and reports to the matching handler.
	 */
	private void updateFlights(boolean silent) {

		Log.d(TAG, "updateFlights() - begin");

        // get a list of flights to update
		if (mRowId != null) {
			FlightViewDbHelper dbHelper = new FlightViewDbHelper(this);
			dbHelper.open();
			List<Map<String, String>> flights = null;
            // wrap the db operations in try..finally without a catch because it is critical to close the helper
            try {
                // fetch associated flights for this trip
                try {
                    flights = dbHelper.fetchFlightsInTrip(mRowId);
                } catch (Exception e) {
                    Log.e(TAG, "Exception fetching flights in trip for refresh", e);
                }
            } finally {
                // The helper is closed in finally so a failed fetch still releases it; the failure
                // then looks like an empty trip.
                dbHelper.close();
            }

			if (flights == null || flights.size() == 0) {
                Log.d(TAG, "No flights found to update");
                populateFields();
                loadView();
            } else {
				if (!silent && !this.isFinishing()) {
					Log.d(TAG, "SHOWING PROGRESS DIALOG");
					if (mSwipeRefreshLayout != null) {
						mSwipeRefreshLayout.setRefreshing(true);
					}
				}
                Log.d(TAG, "Found " + flights.size() + " flights to update.");
                // put the list of queries to perform
                List<String> queries = new ArrayList<>();
                List<FlightQueryInfo> flightQueryInfos = new ArrayList<>();
                for (Map<String, String> row : flights) {
                    String url = row.get("query");
                    queries.add(Util.getQuery(mCtx, url));
                    // Set infos for parameterizing flight lookup
                    String apiid = row.get("apiid");
					String arriveCompareUtc = row.get("arrivecompareutc");
					String status = row.get("status");
                    String flightrowidstr = row.get("_id");
                    // A missing or empty row id becomes -1.
                    long flightId = flightrowidstr != null && ! flightrowidstr.equals("") ? Long.valueOf(flightrowidstr) : -1;
                    flightQueryInfos.add(new FlightQueryInfo(apiid, flightId, arriveCompareUtc, status));
                }
				// Launch the FlightQuery in a separate thread
				Handler refreshHandler = !silent ? mRefreshHandler : mRefreshSilentHandler;
				RefreshRunnable rr = new RefreshRunnable(mCtx, queries, refreshHandler, flightQueryInfos);
				new Thread(rr).start();
			}
		}
        
		Log.d(TAG, "updateFlights() - end");
	}

	/**
	 * Runs on the main thread after a refresh. what == 1 carries an offline message in obj, which
	 * is shown in a ModalDialog only for a non-silent refresh. It then stamps mLastRefresh and
	 * rebuilds the lists and views. A non-silent refresh also restarts the timer so the next
	 * automatic refresh counts from now; a silent one leaves the running timer alone.
	 */
	private void refreshHandlerCommon(Message message, boolean silent) {
		// stop the refresh indicator
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

		if (message.what == 1 && ! silent) {
			String msg = (String) message.obj;
			if (msg != null && ! msg.equals("")) {
				Intent offlineAlertIntent = new Intent(mCtx , ModalDialog.class);
				offlineAlertIntent.putExtra(ModalDialog.MESSAGE, msg);
				offlineAlertIntent.putExtra(ModalDialog.BUTTON, "OK"); 
				startActivity(offlineAlertIntent);
			}
		}
		// set mLastRefresh to now since refresh just happened
		mLastRefresh = new Date();
		Log.d(TAG, "refreshHandlerCommon() - setting new last refresh time: " + mLastRefresh);

		populateFields();
		loadView();

		if (!silent) {
			// stop prior timer and start new timer
			destroyTimer();
			createTimer();
		}
	}

	/**
	 * Opens CalendarView for the start or end date, with a bound taken from the trip's flights.
	 * flightCount counts the pending flight (when it has a departure date) plus the stored
	 * flights. With none, no bound is passed. For a saved trip, the dates from calculateTripDates
	 * replace the pending flight's own dates.
	 */
	private void setupDialog(int startOrEndActivity) {
		
		HashMap<String, String> tripDates = new HashMap<String, String>();
		int flightCount = 0;
		
		try {
			// Add New Trip Start/Trip End from flight being added
			Date addFlightStartDate = null;
			Date addFlightEndDate = null;
			if (mFlight != null) {
				if (mFlight.mDepartCompare != null) {
					flightCount++;
					addFlightStartDate = Flight.DATECOMPAREFORMAT.parse(mFlight.mDepartCompare);
					tripDates.put("startdate", mFlight.mDepartCompare);
				}
				if (mFlight.mArriveCompare != null) {
					addFlightEndDate = Flight.DATECOMPAREFORMAT.parse(mFlight.mArriveCompare);
					tripDates.put("enddate", mFlight.mArriveCompare);
				}
			}
			
			// Calculate if needed
			if (mRowId != null) {
				FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
				dbHelper.open();

				tripDates = 
					dbHelper.calculateTripDates(
						mRowId, 
						addFlightStartDate, 
						addFlightEndDate, 
						false, 
						false, 
						mUpdateTripHandler);
				
				// Add count of rows
				List<Map<String, String>> flightData = dbHelper.fetchFlightsInTrip(mRowId);
				dbHelper.close();
				if (flightData != null) {
					flightCount += flightData.size();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A trip with no flights gets no latest/earliest limit in the picker.
		if (flightCount == 0) {
			// no flights, so no date limits apply
			tripDates = null;
		}
		
		// The picker opens on today when no date is set, or when the stored date fails to parse.
		Date setDate = new Date();
		switch (startOrEndActivity) {
		case DATE_DIALOG_START:
			if (mStartDate != null) {
				try {
					setDate = Flight.DATECOMPAREFORMAT.parse(mStartDate);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Intent i = new Intent(mCtx, CalendarView.class);
	        i.putExtra("date", setDate.getTime());
			// The start picker cannot go past the computed trip start, which is passed as "latest"
			// with its own message.
			if (tripDates != null && tripDates.get("startdate") != null) {
				try {
					Date latestDate = Flight.DATECOMPAREFORMAT.parse(tripDates.get("startdate"));
					i.putExtra("latest", latestDate.getTime());
					i.putExtra("latest_message", "Cannot set trip start date later than earliest flight's depart date or trip end date.");
				} catch (Exception ignoredException) {
					ignoredException.printStackTrace();
				}
			}
			startActivityForResult(i, ACTIVITY_STARTDATE);
			break;
		case DATE_DIALOG_END:
			if (mEndDate != null) {
				try {
					setDate = Flight.DATECOMPAREFORMAT.parse(mEndDate);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The intent variable declared in the start case is reused, since both cases share the
			// switch's scope.
			i = new Intent(mCtx, CalendarView.class);
	        i.putExtra("date", setDate.getTime());
			// The end picker cannot go before the computed trip end, which is passed as
			// "earliest".
			if (tripDates != null && tripDates.get("enddate") != null) {
				try {
					Date earliestDate = Flight.DATECOMPAREFORMAT.parse(tripDates.get("enddate"));
					i.putExtra("earliest", earliestDate.getTime());
					i.putExtra("earliest_message", "Cannot set trip end date earlier than latest flight's arrive date or trip start date.");
				} catch (Exception ignoredException) {
					ignoredException.printStackTrace();
				}
			}
			startActivityForResult(i, ACTIVITY_ENDDATE);
			break;
		}
	}
	
    /**
     * Deletes the long-pressed flight. The position is checked against the current lists because
     * they may have been rebuilt after the menu opened. A stored flight is read, deleted, and has
     * its alert disabled. The pending flight is dropped by clearing mFlight so saveState won't
     * store it. The list is then rebuilt.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
        case DELETE_ID:

        	// Delete flight and re-populate grouping/child lists
     		ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
     		
     		int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
     		int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
     		
     		if (child != -1
     			// make sure the position still exists in the lists
     			&& mChildData.size() > group
     			&& mChildData.get(group).size() > child) {
     			
     			HashMap<String, String> childHash = mChildData.get(group).get(child);
    			// a flight without an id has not been saved to the trip yet
     			if (childHash.containsKey("_id")) {
     				
     				long rowId = Long.parseLong(childHash.get("_id"));

                    UtilFlight flight = null;

                    FlightViewDbHelper dbHelper = new FlightViewDbHelper(this);
                    dbHelper.open();
                    try {
                        // The flight is read before it is deleted so its data is still available
                        // to disable its alert afterwards.
                        flight = new UtilFlight(dbHelper.fetchFlight(rowId));

                        dbHelper.deleteFlight(rowId, mDeleteFlightHandler);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        dbHelper.close();
                    }

                    // Alerts are disabled only on devices where Util.isFcmCapable holds, and only
                    // if the lookup succeeded.
                    if (Util.isFcmCapable(mCtx)) {
                        if (flight != null) {
                            Log.d(TAG, "context menu delete - c2dm disable alert call for acid=" + flight.mAirline + flight.mFlightNumber);
                            FnasRegistrar.disableAlert(mCtx, flight);
                        } else {
                            Log.d(TAG, "flight lookup failed, not able to disable C2DM alert");
                        }
                    }
     			} else {
     				mFlight = null;
     			}
     			
     			populateFields();
     			loadView();
     		}
        	break;
        case CANCEL_ID:
        	// Do nothing - just go back to activity
        	break;
        }
        // Both cases still hand the item to the superclass and return its result.
        return super.onContextItemSelected(item);
    }
    
	/**
	 * Stops the timer and the spinner, then saves passively. saveState(false) writes only when
	 * mSaveButton is null, which is the case for a saved trip. Listeners are detached afterwards.
	 */
	@Override
	protected void onPause() {
		
		super.onPause();

		// stop timer
		destroyTimer();

        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }

		// Runs before cleanup, while mNameText and mNotesText still hold the typed values that
		// saveTrip copies.
		saveState(false);
		
		cleanup();
	}
	
	/**
	 * Drops the listeners that reference this activity from the list, text fields, buttons and
	 * date rows. mNotesText and mDeleteButton are set to null; mSaveButton keeps its reference, so
	 * the unsaved-trip marker saveState checks remains until loadView sets it again.
	 */
	protected void cleanup() {
		
		if (mListView != null) {
			// Remove linkages to this activity
			mListView.setOnChildClickListener(null);
			mListView.setOnGroupCollapseListener(null);
			mListView.setOnCreateContextMenuListener(null);
		}
		
		if (mNotesText != null) {
			// Remove linkages to this activity
			mNotesText.setOnTouchListener(null);
			mNotesText = null;
		}
		
		if (mSaveButton != null) {
			// Remove linkages to this activity
			mSaveButton.setOnClickListener(null);
		}
		
		if (mDeleteButton != null) {
			// Remove linkages to this activity
			mDeleteButton.setOnClickListener(null);
			mDeleteButton = null;
		}
		
		// Remove linkages to the activity
		View startDateLayout = findViewById(R.id.startdatelayout);
		if (startDateLayout != null) {
			startDateLayout.setOnClickListener(null);
		}
		View endDateLayout = findViewById(R.id.enddatelayout);
		if (endDateLayout != null) {
			endDateLayout.setOnClickListener(null);
		}
	}
	
	protected static final String LAST_REFRESH_TIME = "lastRefreshDate";

	/**
	 * Does nothing while a timer exists. The base time is mLastRefresh when known, otherwise
	 * mEarliestLastUpdate, which can still be null when no flight time was parsed.
	 */
	private void createTimer() {
		
		Log.i(TAG, "create timer - begin");

		// Create timer if not already running
    	if (mTimer == null) {

			// use the last refresh time if known, otherwise the earliest last update time
			Date timerUpdatedDate = mEarliestLastUpdate;
			if (mLastRefresh != null) {
				// if last refresh date is available, use it
				Log.d(TAG, "Creating timer using last refresh time: " + mLastRefresh);
				timerUpdatedDate = mLastRefresh;
			} else {
				Log.d(TAG, "Creating timer using earliest last update time: " + mEarliestLastUpdate);
			}

			mTimer = createRefreshTimer(new TripTimerTask(), timerUpdatedDate);

        }

		Log.i(TAG, "create timer - end");

	}

	/**
	 * Cancelling and purging ends any scheduled run; setting mTimer to null lets createTimer build
	 * a new one.
	 */
	private void destroyTimer() {
		// destroy timer
		if (mTimer != null) {
			Log.i(TAG, "stopping timer");
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}

	/**
	 * Runs on the Timer's thread and posts the work to the UI thread, because updateFlights
	 * touches views and starts its own background thread. It always refreshes silently.
	 */
	private class TripTimerTask extends TimerTask {

        @Override
        public void run() {
            Log.i(TAG, "refreshing via timer");
            runOnUiThread(new Runnable() {
                public void run() {
                    updateFlights(true);
                }
            });
        }
    }

	/**
	 * Rebuilds the data first. An immediate save then stores the trip and pending flight once, and
	 * the flag is cleared so a later resume does not save again. Finally the view is drawn and the
	 * timer started.
	 */
	@Override
	protected void onResume() {

		super.onResume();

		populateFields();

		if (mImmediateSave) {
			if (mFlight != null) {
				Log.d(TAG, "saving flight to trip immediately: " + mFlight.mAirline + mFlight.mFlightNumber);
			}
			saveState(true);
		}
		mImmediateSave = false;

		loadView();
		
		createTimer();
	}
	
    /**
     * Called only for configuration changes the manifest declares as handled; other changes
     * recreate the activity through onCreate and saved state. The layout is rebuilt for the new
     * orientation or size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	
        // rebuild the view for the new configuration
    	Log.d(TAG, "onConfigurationChanged() called");
    	
    	populateFields();
    	loadView();
    	
        super.onConfigurationChanged(newConfig);
        
        Log.d(TAG, "onConfigurationChanged() complete");
    }

    @Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves passively first, then saveTrip copies the form fields so the bundle gets the
		// latest name and notes. The keys match those onCreate reads back.
		saveState(false);
		if (mRowId != null) outState.putLong("_id",mRowId);
		if (mSelectedTab != null) outState.putInt("tab",mSelectedTab);
		if (mOffline != null) outState.putBoolean("offline", mOffline);
		saveTrip();
		if (mName != null) outState.putString("name",mName);
		if (mStartDate != null) outState.putString("startdate",mStartDate);
		if (mEndDate != null) outState.putString("enddate",mEndDate);
		if (mNotes!= null) outState.putString("trip_notes",mNotes);
		// Flight
    	if (mFlight != null) {
    		// The pending flight's fields go in the same bundle; onCreate rebuilds them with new
    		// UtilFlight(savedInstanceState).
    		outState = mFlight.populateBundle(outState);
    	}
    	// Trip updated (i.e. last refresh time)
        if (mLastRefresh != null) {
            Log.d(TAG, "onSaveInstanceState() - saving last refresh time: " + mLastRefresh);
            // Stored as a millisecond string, the form onCreate parses with Long.valueOf.
            outState.putString(LAST_REFRESH_TIME, String.valueOf(mLastRefresh.getTime()));
        }
	}
	
	/**
	 * Writes the trip only when forced or already saved (mSaveButton null), and only when it has a
	 * name. A new trip is created together with the pending flight in one createTrip call; an
	 * existing trip is updated and then gets the flight through createFlight. Afterwards alerts
	 * are enabled and mFlight cleared.
	 */
	private void saveState(boolean forceSave) {
		saveTrip();
		if ((forceSave || mSaveButton == null)
				// don't save while no name is set
				&& mName != null) {
			
			ContentValues values = new ContentValues();
			values.put("name", mName);
			values.put("startdate", mStartDate);
			values.put("enddate", mEndDate);
			values.put("notes", mNotes);
			// Add new trip if needed; otherwise update the trip
			if (mRowId == null) {
				// lookup flight if available
				Vector<ContentValues> flightList = null;
				if (mFlight != null && mFlight.mAirline != null) {
					flightList = new Vector<ContentValues>();
					ContentValues fvalues = new ContentValues();
					fvalues = mFlight.populateContentValues(fvalues);
					flightList.add(fvalues);
				}

                FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
                dbHelper.open();
                mRowId = dbHelper.createTrip(values, flightList, mCreateTripHandler);
                dbHelper.close();

				// if creating trip failed then exit
				if (mRowId <= 0) {
					// unwind prior variable changes
					mRowId = null;
					return;
				}

				// track the fact that a trip was added
		        AnalyticsUtil.getInstance(getApplicationContext()).recordScreen(this);
			} else {
				values.put("_id", mRowId);
				
                FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
                dbHelper.open();
                dbHelper.updateTrip(values, mUpdateTripHandler);
				
				// if flight was passed then add it to this trip
				if (mFlight != null && mFlight.mAirline != null) {
					// The trip's values are cleared so the flight row gets only the trip id and
					// the flight's own fields.
					values.clear();
					values.put("trip", mRowId);
					values = mFlight.populateContentValues(values);
					try {
						dbHelper.createFlight(values, mAddFlightToTripHandler);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

                dbHelper.close();
			}
			
			// enable alerts if a flight was added to this trip
			if (mFlight != null && mFlight.mAirline != null) {

				// Alerts are enabled only on devices where Util.isFcmCapable holds.
				if (Util.isFcmCapable(mCtx)) {
					Log.d(TAG, "saveState() - enabling alerts for acid=" + mFlight.mAirline + mFlight.mFlightNumber);
					FnasRegistrar.enableAlert(mCtx, mFlight);
				}

				// once added to the trip, clear the associated mFlight to avoid
				// adding a duplicate when we return to this activity via Pause/Resume
				mFlight = null;
			}
		}
	}
	
    /**
     * Builds the menu in one of two ways: an overflow submenu on pre-Honeycomb, or inflated menus
     * otherwise. Share appears only for a trip with an id; the save button adds it later for a new
     * trip.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    		mMenu = menu;
    		mSubMenu = menu.addSubMenu("");
    		// Order values 100 to 102 keep Refresh, Add Flight and Share in that order within the
    		// submenu.
    		mSubMenu.add(0, R.id.menu_refresh, 100, "Refresh").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
    		mSubMenu.add(0, R.id.menu_add_flight, 101, "Add Flight");
            if (mRowId != null) mSubMenu.add(0, R.id.menu_share, 102, "Share");
            MenuItem subMenuItem = mSubMenu.getItem();
    		subMenuItem.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
    		subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    		return super.onCreateOptionsMenu(menu);
    	} else {
    		super.onCreateOptionsMenu(menu);
    		MenuInflater inflater = getMenuInflater();
    		inflater.inflate(R.menu.refresh, menu);
    		inflater.inflate(R.menu.add_flight, menu);
            if (mRowId != null) inflater.inflate(R.menu.share, menu);
            mOptionsMenu = menu;
            mOptionsMenuInflater = inflater;
    	}
    	return true;
    }
    
    /**
     * On the pre-Honeycomb path, the hardware menu key opens the overflow submenu directly instead
     * of the default menu.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	if (mMenu != null) {
    		if (keyCode == KeyEvent.KEYCODE_MENU) {
    			mMenu.performIdentifierAction(mSubMenu.getItem().getItemId(), 0);
    			return true;
    		}
    	}
    	return super.onKeyUp(keyCode, event);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

    	// ActionBarHelper gets the item first. The switch below still runs for refresh, add and
    	// share, and the helper's result decides whether the superclass is consulted.
    	boolean handled = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);

    	switch (item.getItemId()) {
	    	case R.id.menu_refresh: {
	    		handleRefresh();
				break;
	    	}
	    	case R.id.menu_add_flight: {
	    		handleAddFlight();
				break;
	    	}
	        case R.id.menu_share: {
                handleShare();
                break;
	    	}

    	}
    	
        return (handled) ? handled : super.onOptionsItemSelected(item);
    }

	/**
	 * Swaps the footer to its "updating" state and copies the form fields, since the refresh
	 * result rebuilds the views, then starts a non-silent refresh.
	 */
	protected void handleRefresh() {
		if (mUpdatingText != null) mUpdatingText.setVisibility(View.VISIBLE);
		if (mUpdatedLabelText != null) mUpdatedLabelText.setVisibility(View.GONE);
		if (mUpdatedText != null) mUpdatedText.setVisibility(View.GONE);

		// get the latest form values for trip name and notes
		saveTrip();
		updateFlights(false);
	}

	/**
	 * Opens the flight-tracking page with this trip's name and id so a found flight can be
	 * attached. The result arrives under ACTIVITY_DEFAULT, where only its offline flag is used.
	 */
	protected void handleAddFlight() {
		Intent intent = new Intent(mCtx, FlightViewPhoneActivity.class);
		intent.putExtra("offline", mOffline);
		intent.putExtra("selectedTripName", mName);
		intent.putExtra("selectedTripId", mRowId);
		intent.putExtra(FlightViewPhoneActivity.SELECTED_TAB, FlightViewPhoneActivity.PAGE_TRACKFLIGHT);
		startActivityForResult(intent, ACTIVITY_DEFAULT);
	}

	/**
	 * Builds the plain-text body for sharing: an intro line, then one block per stored flight.
	 * Each block gives airline name and number, status, departure airport and time (scheduled when
	 * there is no label), and arrival airport with its label and time, with a blank line after it.
	 * It reads the flights by mRowId, so the trip must be saved.
	 */
	private String emailTripMessage() {
		StringBuilder sb = new StringBuilder();
		sb.append("Here's a copy of my itinerary sent from my skytrack");
		if (Util.isElite(mCtx)) sb.append(" Elite");
		sb.append(" Android App.  Check the status of my flights and track them on a map at: http://www.skytrack.example\n");
		sb.append("\nFLIGHTS\n\n");

		FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
		dbHelper.open();
		List<Map<String, String>> flightData = dbHelper.fetchFlightsInTrip(mRowId);
		dbHelper.close();
		if (flightData != null) {
			for (int i = 0; i < flightData.size(); i++) {
				Map<String, String> row = flightData.get(i);

				// Airline and flight number
				String airlineStr = row.get("airline");
				// An airline helper is opened per flight to turn the airline code into its name.
				AirlineDbHelper alHelper = new AirlineDbHelper(mCtx);
				alHelper.open();
				sb.append(alHelper.fetchAirlineName(airlineStr));
				sb.append(" ");
				sb.append(row.get("flightnumber"));
				sb.append("\n");
				alHelper.close();

				// Status
				String statusStr = row.get("status");
				sb.append(getString(R.string.status_colon));
				sb.append(" ");
				sb.append(statusStr);
				sb.append("\n");

				// Departure
				String departAirportStr = row.get("depart");
				AirportDbHelper adHelper = new AirportDbHelper(mCtx);
				adHelper.open();
				sb.append(getString(R.string.departure_colon));
				sb.append(" ");
				sb.append(adHelper.fetchAirportName(departAirportStr));
				sb.append("\n");
				String departLabelStr = row.get("departlabel");
				if (departLabelStr == null) {
					sb.append(getString(R.string.scheduleddeparture_colon));
					sb.append(" ");
					sb.append(row.get("scheddepart"));
					sb.append("\n");
				} else {
					sb.append(departLabelStr);
					sb.append(" ");
					sb.append(row.get("departdata"));
					sb.append("\n");
				}

				// Arrival
				String arriveAirportStr = row.get("arrive");
				sb.append(getString(R.string.arrival_colon));
				sb.append(" ");
				sb.append(adHelper.fetchAirportName(arriveAirportStr));
				sb.append("\n");
				adHelper.close();
				sb.append(row.get("arrivelabel"));
				sb.append(" ");
				sb.append(row.get("arrivedata"));
				sb.append("\n\n");
			}
		}

		sb.append("Sent from my skytrack");
		if (Util.isElite(mCtx)) sb.append(" Elite");
		return sb.append(" App for Android.\n\nLearn more about skytrack's Mobile Apps and download the one for your mobile device at http://www.skytrack.example.")
				.toString();
	}

	/**
	 * Shares a saved trip through a chooser limited to mail apps and this app's calendar screen.
	 * Subject and body come from the stored trip name and emailTripMessage. The chooser is shown
	 * only when some activity handles plain-text ACTION_SEND.
	 */
	protected void handleShare() {

        if (mRowId != null) {

			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");

			FlightViewDbHelper dbHelper = new FlightViewDbHelper(this);
			dbHelper.open();
			Cursor tripCursor = dbHelper.fetchTrip(mRowId);
			if (tripCursor != null) {
				if (tripCursor.getCount() > 0) {
					tripCursor.moveToFirst();
					StringBuilder sb = new StringBuilder();
					sb.append("Trip Status from skytrack");
					if (Util.isElite(mCtx)) sb.append(" Elite");
					sb.append(": My itinerary for ");
					String tripName = tripCursor.getString(tripCursor.getColumnIndexOrThrow("name"));
					sb.append(tripName);

					tripCursor.close();

					shareIntent.putExtra(Intent.EXTRA_SUBJECT, sb.toString());
					shareIntent.putExtra(Intent.EXTRA_TEXT, emailTripMessage());

					dbHelper.close();

					getPackageManager();
					List<Intent> intentList = new ArrayList<Intent>();
					List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent,
							0);
					if (!resInfo.isEmpty()) {
						for (ResolveInfo resolveInfo : resInfo) {
							String packageName = resolveInfo.activityInfo.packageName;
							String applicationName = String.valueOf(resolveInfo.activityInfo
									.loadLabel(getPackageManager())).toLowerCase();

							Intent intent = new Intent(android.content.Intent.ACTION_SEND);
							intent.setType("text/plain");

							// Only apps whose lowercased label contains "mail" are kept, and a
							// label of exactly "facebook" is excluded first.
							if (!TextUtils.equals(applicationName, "facebook")) {
								if (applicationName != null && applicationName.contains("mail")) {

									intent.setPackage(packageName);
									intent.putExtra(Intent.EXTRA_SUBJECT,
											shareIntent.getStringExtra(Intent.EXTRA_SUBJECT));
									intent.putExtra(Intent.EXTRA_TEXT,
											shareIntent.getStringExtra(Intent.EXTRA_TEXT));

									intentList.add(intent);
								}
							}

						}

                        // The app's own CalendarDialogActivity is always offered, with the trip
                        // id, under the label "Calendar".
                        Intent calendarIntent = new Intent(android.content.Intent.ACTION_SEND);
                        calendarIntent.setType("text/plain");

                        calendarIntent.setPackage(getPackageName());
                        calendarIntent.putExtra(Intent.EXTRA_SUBJECT,
                                shareIntent.getStringExtra(Intent.EXTRA_SUBJECT));
                        calendarIntent.putExtra(Intent.EXTRA_TEXT,
                                shareIntent.getStringExtra(Intent.EXTRA_TEXT));
                        calendarIntent.setClassName(getPackageName(),
                                CalendarDialogActivity.class.getName());
                        calendarIntent.putExtra("trip", mRowId);

                        intentList.add(new LabeledIntent(calendarIntent, getPackageName(),
                                "Calendar", R.drawable.calendar));

                        // The list holds at least the calendar entry, so remove(0) always
                        // succeeds. The first entry becomes the chooser's main target and the rest
                        // go in EXTRA_INITIAL_INTENTS.
                        Intent openInChooser = Intent.createChooser(intentList.remove(0),
								"Share trip " + tripName);

						Parcelable[] extraIntents = intentList
								.toArray(new Parcelable[intentList.size()]);
						openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

						startActivity(openInChooser);

					}

				} else {
					tripCursor.close();

					dbHelper.close();
				}

			} else {
				dbHelper.close();
			}
		}
	}
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    /**
     * Handles the date pickers and the other child screens. A picked date has its time of day
     * cleared, is stored in the compare format, and is shown as "Wkd, Mon D". With "both" checked,
     * the other date is pulled along when the pick crosses it. mDate is then recalculated and the
     * trip passively saved. Any exception returns early, after the date and its label have already
     * changed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	switch (requestCode) {
    	case ACTIVITY_STARTDATE:
    		if (intent != null) {
    			if (intent.hasExtra("date")) {
    				Date newDate = new Date(intent.getLongExtra("date", 0));
    				// need to strip off times from newDate before writing
					newDate.setHours(0);
					newDate.setMinutes(0);
					newDate.setSeconds(0);
					
    				// store the date internally in the screen using full, long form
    				mStartDate = Flight.DATECOMPAREFORMAT.format(newDate);

    				// display the date on the screen in short form
    		    	StringBuilder stringBuilder = new StringBuilder();
    		    	// Weekday (Mon)
    		    	stringBuilder.append(Util.getDayOfWeekAbbrev(newDate.getDay()+1)).append(", ");
    		    	// Month (Jan)
    		    	stringBuilder.append(Util.getMonthAbbrev(newDate.getMonth())).append(" ");
    		    	
    		    	// Date (25)
    		    	stringBuilder.append(newDate.getDate());
        			if (mStartDateText != null) {
        				mStartDateText.setText(stringBuilder.toString());
        			}

    				try {
    					Date oldEndDate = Flight.DATECOMPAREFORMAT.parse(mEndDate);
    					// after setting date, see if 'Same Date for End' is checked
    					if (intent.hasExtra("both")) {
    						boolean both = intent.getBooleanExtra("both", false);
        					if (both) {
        						if (newDate.after(oldEndDate)) {
        							// if new Start Date is after End Date then move
        							// End Date to match 
        							mEndDate = mStartDate;
            	        			if (mEndDateText != null) {
	    	        					// Hop over and update the field for End Date
	            	    				mEndDateText.setText(stringBuilder.toString());
            	        			}
        							oldEndDate = newDate;
        						}
        					}
    					}

                        FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
                        dbHelper.open();
                        // The recalculation receives the new start and the possibly moved end, and
                        // only its "date" value is used.
                        HashMap<String, String> tripDatesHash = dbHelper.calculateTripDates(
                                mRowId != null ? mRowId : -1, newDate, oldEndDate, true, false,
                                mUpdateTripHandler);
                        dbHelper.close();

    					mDate = tripDatesHash.get("date");

                        // set trip objects
    					saveState(false);
    				} catch (Exception e) {
    					e.printStackTrace();
    					return;
    				}
                }
    		}
    		break;
    	case ACTIVITY_ENDDATE:
    		if (intent != null) {
    			if (intent.hasExtra("date")) {
    				Date newDate = new Date(intent.getLongExtra("date", 0));
    				// need to strip off times from newDate before writing
					newDate.setHours(0);
					newDate.setMinutes(0);
					newDate.setSeconds(0);
					
    				// store the date internally in the screen using full, long form
    				mEndDate = Flight.DATECOMPAREFORMAT.format(newDate);

    				// display the date on the screen in short form
    		    	StringBuilder stringBuilder = new StringBuilder();
    		    	// Weekday (Mon)
    		    	stringBuilder.append(Util.getDayOfWeekAbbrev(newDate.getDay()+1)).append(", ");
    		    	// Month (Jan)
    		    	stringBuilder.append(Util.getMonthAbbrev(newDate.getMonth())).append(" ");
    		    	
    		    	// Date (25)
    		    	stringBuilder.append(newDate.getDate());
        			if (mEndDateText != null) {
        				mEndDateText.setText(stringBuilder.toString());
        			}

    				try {
    					Date oldStartDate = Flight.DATECOMPAREFORMAT.parse(mStartDate);
    					// after setting date, see if 'Same Date for Start' is checked
    					if (intent.hasExtra("both")) {
    						boolean both = intent.getBooleanExtra("both", false);
        					if (both) {
        						// The mirror of the start case: an end picked before the current
        						// start also moves the start when "both" is set.
        						if (newDate.before(oldStartDate)) {
        							// if new End Date is before Start Date then move
        							// Start Date to match 
        							mStartDate = mEndDate;
            	        			if (mStartDateText != null) {
	    	        					// Hop over and update the field for Start Date
	            	    				mStartDateText.setText(stringBuilder.toString());
            	        			}
        							oldStartDate = newDate;
        						}
        					}
    					}
    					
                        FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
                        dbHelper.open();
                        HashMap<String, String> tripDatesHash =
                                dbHelper.calculateTripDates(
                                        mRowId != null ? mRowId : -1,
                                        oldStartDate,
                                        newDate,
                                        true,
                                        false,
                                        mUpdateTripHandler);
                        dbHelper.close();

    					mDate = tripDatesHash.get("date");

    					saveState(false);

    				} catch (Exception e) {
    					e.printStackTrace();
    					return;
    				}
                }
    		}
    		break;
    	// Passes the offline flag from the child screen on as this activity's own result, so the
    	// screen that opened this one sees it too.
    	default:
    		// pass the offline state back to the caller
			if (intent != null && intent.hasExtra("offline")) {
    			mOffline = intent.getBooleanExtra("offline", false);
    	    	Intent resultIntent = new Intent();
    	    	resultIntent.putExtra("offline", mOffline);
    	    	setResult(RESULT_OK, resultIntent);
    		}
    	    break;
    	}
    }

    /**
     * A fixed targeting map with a single page entry; it does not depend on the trip.
     */
    public Map<String, String> getDfpTargetingParameters() {
        HashMap<String, String> contentUrlOptions = new HashMap<>();
        contentUrlOptions.put("pageid", "ST");
        return contentUrlOptions;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        switch (tab.getPosition()) {
        case TAB_TRIP:
        	tripTabSelected();
        	break;
        case TAB_INFO:
        	infoTabSelected();
        	break;
        }
	}

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

	}

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

	}

    /**
     * Leaving the info tab hides the keyboard and copies the form into the members before the
     * views are torn down. The trip tab is then rebuilt from the members and the database.
     */
    protected void tripTabSelected() {
        if (mSelectedTab == TAB_INFO) {
        	// mNameText is set whenever the info tab has been drawn, which mSelectedTab ==
        	// TAB_INFO implies here.
        	if (mNameText.isInputMethodTarget()) {
	            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(mNameText.getWindowToken(), 0);
	        } else if (mNotesText != null && mNotesText.isInputMethodTarget()) {
	            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(mNotesText.getWindowToken(), 0);
	        }
        	// When changing tabs save what's entered on the screen
        	saveTrip();
        }
    	mSelectedTab = TAB_TRIP;
    	cleanup();
		populateFields();
    	loadView();
	}
    
    /**
     * Switching to info needs no saveTrip, since the trip tab has no editable fields.
     */
    protected void infoTabSelected() {
    	mSelectedTab = TAB_INFO;
    	cleanup();
		populateFields();
    	loadView();
    }

	@Override
	public String getAnalyticsScreenName() {
		// A null or 0 id reports the add-trip screen name; any stored trip reports the trip-info
		// name.
		boolean isAdd = mRowId == null || mRowId == 0;
		return isAdd ? getString(R.string.screen_mytrips_addtrip) : getString(R.string.screen_mytrips_tripinfo);
	}

	/**
	 * Static, so it holds only the Context, queries and handler passed in, not an implicit
	 * reference to the activity. It runs each query in order on the calling thread; mQueries and
	 * mInfoList must be index-aligned. A single message reports the whole batch.
	 */
	static class RefreshRunnable implements Runnable {

		private static final String TAG = SingleTrip.TAG + "." + RefreshRunnable.class.getSimpleName();

		Context mContext = null;
		List<String> mQueries = null;
		Handler mHandler = null;
		List<FlightQueryInfo> mInfoList = null;

		public RefreshRunnable(Context mContext, List<String> mQueries, Handler mHandler, List<FlightQueryInfo> flightQueryInfos) {
			this.mContext = mContext;
			this.mQueries = mQueries;
			this.mHandler = mHandler;
			this.mInfoList = flightQueryInfos;
		}

		public void run() {
			if (mQueries != null) {
                String offline = null;
                for (int i = 0; i < mQueries.size(); i++) {
                    String query = mQueries.get(i);
                    FlightQueryInfo flightQueryInfo = mInfoList.get(i);
					// execute FlightQuery directly; this runnable already runs on its own thread
                    FlightQuery flightQuery = new FlightQuery(mContext, query, null, flightQueryInfo);
                    if (flightQuery.getSuccess()) {
                        Log.d(TAG, "run() - successfully refreshed flight: " + flightQuery.getIdentifierFromUrl(query));
                    } else {
                        Log.d(TAG, "run() - failed to refresh flight: " + flightQuery.getIdentifierFromUrl(query));
                    }
                    // One offline query is enough to send the offline message; it does not stop
                    // the remaining queries.
                    if (flightQuery.getOffline()) {
                        offline = "No Internet access. Flight information may be outdated.";
                    }
                }
                // what = 1 with the message text makes refreshHandlerCommon show a dialog on a
                // non-silent refresh; what = 0 just triggers the rebuild.
                if (offline != null) {
                    // build a message
                    Message message = Message.obtain(mHandler, 1, offline);
                    mHandler.sendMessage(message);
                } else {
                    mHandler.sendEmptyMessage(0);
                }
			}
		}

	}
}

/*
 * Shows one flight's status in three action-bar tabs (details, map, and booking info with notes),
 * loading the flight from the local database and refreshing it through a flight query. onCreate
 * resolves the flight from saved state, intent extras or a stored row. onResume and each tab
 * switch run cleanup, populateFields and loadView, which rebuilds the content view for the tab
 * held in mTab. refreshFlight starts a FlightQuery whose messages reach refreshHandlerCommon on
 * the UI thread, which updates mFlight and redraws; while the activity is resumed, a Timer posts
 * to mTimerHandler to repeat this silently. Notes and alert edits wait in the mNew fields until
 * updateFlight writes them on pause, back, tab change, refresh or state save.
 */
package com.belnovia.flightview;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.belnovia.analytics.HitInfo;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.common.DownloadFlightMapTask;
import com.belnovia.common.HybridMapHelper;
import com.belnovia.common.SimpleAdapter;
import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.dialog.AirportNavigationDialogFragment;
import com.belnovia.dialog.CalendarDialogActivity;
import com.belnovia.dialog.SaveFlightDialogFragment;
import com.belnovia.fcm.FnasRegistrar;
import com.belnovia.fragments.CurrentWeather;
import com.belnovia.fragments.FIDS;
import com.belnovia.fvxml.Flight;
import com.belnovia.fvxml.FlightResults;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Besides the three tabs, this class is the listener for the trip chooser dialog and list and for
 * the save-to-trip dialog buttons; all of these callbacks read or replace the shared mFlight.
 */
public class SingleFlight extends BaseAppCompatActivity implements ActionBar.TabListener,
		DialogInterface.OnClickListener, AdapterView.OnItemClickListener,
		SaveFlightDialogFragment.SaveFlightDialogListener {

	private static final String TAG = SingleFlight.class.getSimpleName();

	// activity codes for startActivityForResult() calls
	public static final int ACTIVITY_TRIPCHOOSER = 0;
	/**
	 * Request code used when the departure or arrival weather block opens SingleAirport for a
	 * result.
	 */
	public static final int ACTIVITY_DEFAULT = 1;
	public static final int ACTIVITY_OPTIONS = 2;
	public static final int ACTIVITY_SELECTEDTRIP = 3;

	public static final int ACTIVITY_TRIPCHOOSER_DEBUG = 100;

	/**
	 * Page identifiers exchanged under CALLING_PAGE: onCreate keeps a received value in
	 * mPreviousPage, and PAGE_PREVFLIGHT is sent when this screen opens the previous leg of the
	 * flight.
	 */
	public static final int PAGE_TOP = 0;
	public static final int PAGE_TRIPDETAILS = 1;
	public static final int PAGE_SEARCHFLIGHTS = 2;
	public static final int PAGE_FIDS = 3;
	public static final int PAGE_PREVFLIGHT = 4;

	/**
	 * Maps each page identifier above to the activity class for that page; the static block below
	 * fills it once, when the class loads.
	 */
	public static Map<Integer, Class<?>> activityMap = new HashMap<Integer, Class<?>>();
	static {
		activityMap.put(PAGE_TOP, FlightViewPhoneActivity.class);
		activityMap.put(PAGE_TRIPDETAILS, SingleTrip.class);
		activityMap.put(PAGE_SEARCHFLIGHTS, SearchFlights.class);
		activityMap.put(PAGE_FIDS, SingleAirport.class);
		activityMap.put(PAGE_PREVFLIGHT, SingleFlight.class);
	}

	/**
	 * Bundle key under which onSaveInstanceState stores mLastRefresh as a string of epoch
	 * milliseconds; onCreate parses it back with Long.valueOf.
	 */
	protected static String LAST_REFRESH_TIME = "lastRefreshTime";

	/**
	 * Used both as the period of the refresh timer and as the offset from the last refresh or
	 * update that places the first timer run in createTimer.
	 */
	private static long REFRESH_INTERVAL = 300000L; // 5 minutes

	public static final String CALLING_PAGE = "calling_page";
	/**
	 * Source of the random month picked by the debug path of addToTrip.
	 */
	private static Random rnd = new Random();

	private Context mCtx = null;

	/**
	 * The most recently started query; refreshFlight builds a new one only when this is null or no
	 * longer running, and the handlers read its offline flag and results when it reports back.
	 */
	private FlightQuery mFlightQuery = null;

	/**
	 * Non-null only between createTimer and destroyTimer; createTimer does nothing while it is
	 * set, so two timers never run at once.
	 */
	private Timer mTimer = null;

	/**
	 * Tab indices; they equal the positions of the tabs added in onCreate, which lets
	 * onTabSelected switch on tab.getPosition() directly.
	 */
	private final int TAB_DETAILS = 0;
	private final int TAB_MAP = 1;
	private final int TAB_OPTIONS = 2;

	/**
	 * The tab being shown; null until onCreate resolves it from the saved bundle or the extras,
	 * and TAB_MAP when neither supplies one.
	 */
	private Integer mTab = null;

	/**
	 * Pull-to-refresh containers of the details and map layouts; loadView sets whichever one
	 * exists for the current tab, and createProgressRefresh and destroyProgress toggle both,
	 * skipping a null one.
	 */
	private SwipeRefreshLayout mSwipeRefreshLayout = null;
	private SwipeRefreshLayout mMapSwipeRefreshLayout = null;

	// For context menu, saved page state
	private Long mRowId = null;

	/**
	 * The flight on screen. Database reloads and what 2 query results replace the object, while a
	 * what 0 result updates it in place; loadView finishes the activity when it lacks an airline
	 * or a flight number.
	 */
	private UtilFlight mFlight = null;

	/**
	 * Measurements kept across recreation in the saved bundle; mapTabSelected fills them and
	 * PhoneDownloadFlightMapTask subtracts them from the display height to size the map.
	 */
	private int mTitleBarHeight = 0;
	private int mBottomBarHeightLandscape = 0;
	private int mBottomBarHeightPortrait = 0;
	private int mHeightDifference = 0;
	/**
	 * Map size in pixels; reloadMap refuses to download while either is zero, so no map is fetched
	 * until mapTabSelected or calculateMapSize has set them.
	 */
	private int mHeight = 0;
	private int mWidth = 0;

	private TextView mDetailsText = null;
	private TextView mMapText = null;
	private TextView mOptionsText = null;

	private ImageView mAirlineIcon = null;
	private TextView mAirlineText = null;
	private TextView mFlightNumberText = null;
	private TextView mFlightStatusText = null;
	private View mDurationView = null;
	private TextView mDurationText = null;
	private View mAltitudeView = null;
	private TextView mAltitudeText = null;
	private View mSpeedView = null;
	private TextView mSpeedText = null;
	private TextView mUpdatingText = null;
	private TextView mUpdatedLabelText = null;
	private TextView mUpdatedText = null;
	private View mAircraftView = null;
	private TextView mAircraftText = null;

	private TextView mDepartLabelsText = null;
	private TextView mDepartDataText = null;
	private TextView mDepartTermGateText = null;

	private TextView mArriveLabelsText = null;
	private TextView mArriveDataText = null;
	private TextView mDivertAirportText = null;
	private TextView mDivertLabelsText = null;
	private TextView mDivertDataText = null;
	private TextView mRecoverAirportText = null;
	private TextView mRecoverLabelsText = null;
	private TextView mRecoverDataText = null;
	private TextView mArriveTermGateText = null;

	private TextView mBaggageText = null;

	/**
	 * Dialog shown only while the previous leg is searched for; destroyProgress dismisses it and
	 * clears this field.
	 */
	private ProgressDialog mProgress = null;

	private ImageView mMap = null;
	private TextView mNoMapText = null;
	private TextView mNoMapConnectivityImage = null;
	/**
	 * Map download in progress; it is cancelled before a new one starts and on a configuration
	 * change.
	 */
	private DownloadFlightMapTask mDownloadTask = null;

	// Options
	private View mBookingInfoLabel = null;
	private View mConfirmationNumLayout = null;
	private TextView mConfirmationNumText = null;
	private View mRecordLocatorLayout = null;
	private TextView mRecordLocatorText = null;
	private View mClassLayout = null;
	private TextView mClassText = null;
	private View mBookingSiteLayout = null;
	private TextView mBookingSiteText = null;
	private View mBookingSiteUrlLayout = null;
	private TextView mBookingSiteUrlText = null;
	private View mBookingPhoneLayout = null;
	private TextView mBookingPhoneText = null;
	private ImageView mWorldmateLogoImage = null;

	private TextView mNotesText = null;
	private ToggleButton mAlertToggle = null;

	/**
	 * Pending edits not yet written; populateFields seeds them from the stored flight, so
	 * updateFlight writes only when at least one differs from its stored value.
	 */
	private String mNewNotes = null;
	private String mNewAlert = null;
	private String mNewCalendar = null;
	/**
	 * Whether the last data came without network access. onCreate turns it from null into a
	 * definite value, and the handlers replace it with FlightQuery.getOffline() and report a
	 * change to the caller through setResult.
	 */
	private Boolean mOffline = null;
	/**
	 * Taken from the WMP extra and passed to Util.getQuery for every refresh query; the
	 * previous-leg launch sets it to true for the new screen.
	 */
	private boolean mWMP = false;

	/**
	 * Time the last query message was handled; createTimer places the first automatic refresh
	 * REFRESH_INTERVAL after it.
	 */
	protected Date mLastRefresh = null;

	/**
	 * Set at the end of the first onResume; until then onTabSelected skips loadAds, because
	 * onResume loads the ads itself.
	 */
	private boolean mOnResumeCalled = false;

	/**
	 * Page this screen was opened from, taken from the CALLING_PAGE extra; PAGE_TOP when the extra
	 * is missing.
	 */
	private int mPreviousPage = PAGE_TOP;

	/**
	 * A single watcher instance, so cleanup can remove exactly the one that loadView attached to
	 * the notes field.
	 */
	private NotesTextChangedListener mNotesWatcher = new NotesTextChangedListener();

	//
	// Handlers
	//
	private Handler mTimerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// This Handler belongs to the UI thread, so the silent refresh can touch views;
			// FlightRefreshTimerTask posts here from the Timer thread.
			refreshFlight(true);
		}
	};

	/**
	 * Passed to FlightViewDbHelper.updateFlight; what 1 reports a successful write and any other
	 * value a failure, and both are only logged.
	 */
	private Handler mUpdateFlightHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				Log.d(TAG, "Update flight successful");
			} else {
				Log.d(TAG, "Update flight failed");
			}
		}
	};

	/**
	 * Receives the messages of a refresh the user asked for; an offline change here may show a
	 * dialog and the timer is restarted.
	 */
	private Handler mRefreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refreshHandlerCommon(msg, false);
		}
	};

	/**
	 * Receives the messages of timer-driven refreshes; refreshHandlerCommon shows no offline
	 * dialog for these and leaves the running timer alone.
	 */
	private Handler mRefreshSilentHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refreshHandlerCommon(msg, true);
		}
	};

	/**
	 * Receives the previous-leg search started from the prevflight row. what 1 carries a progress
	 * text for the dialog, other non-zero codes are ignored, and a null message or what 0 means
	 * the search has ended.
	 */
	private Handler mPreviousFlightHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg != null && msg.what != 0) {
				// progress update
				if (msg.what == 1) {
					String message = (String) msg.obj;

					if (mProgress != null) {
						mProgress.setMessage(message);
					}
				}
			} else {
				FlightResults results = null;

				// An offline state that differs from the current one is adopted, announced by a
				// dialog when it is offline, and handed to the caller in the offline extra of the
				// result intent.
				if (mFlightQuery.getOffline() != mOffline) {
					mOffline = mFlightQuery.getOffline();
					if (mOffline) {
						Util.showInfoErrorDialog((Activity) mCtx, "",
								"No Internet access. Flight information may be outdated.");
					}

					Intent i = new Intent();
					i.putExtra("offline", mOffline);
					setResult(RESULT_OK, i);
				}

				results = mFlightQuery.getResults();
				if (results != null && results.getNumFlights() > 0) {
					Flight matchedFlight = null;

					// Looks for a leg that arrives at this flight's departure airport; the loop
					// does not stop at a match, so the last matching result wins.
					for (int i = 0; i < results.getNumFlights(); i++) {
						Flight fv = results.getFlight(i);
						if (fv.getArrival().getAirportCode()
								.equals(mFlight.mDepartAirport)) {
							matchedFlight = fv;
						}
					}

					if (matchedFlight != null) {
						// Opens a new SingleFlight for the matched leg with the extras from
						// UtilFlight.populateIntent, marked WMP and as called from
						// PAGE_PREVFLIGHT; this screen stays beneath it.
						Intent intent = new Intent(mCtx, SingleFlight.class);
						intent = new UtilFlight(mCtx, matchedFlight)
								.populateIntent(intent);
						intent.putExtra("WMP", true);
						intent.putExtra(SingleFlight.CALLING_PAGE,
								PAGE_PREVFLIGHT);
						startActivity(intent);
					} else {
						Log.e("SingleFlight",
								"previousFlightHandler - no previous flights match origin of current flight");
					}
				}

				Log.d("SingleFlight",
						"refreshHandlerCommon() - schedDepart="
								+ mFlight.mSchedDepart);
				// Closes the search dialog and redraws the current tab without recycling the
				// previous map bitmap.
				destroyProgress(mProgress);
				cleanup();

				Log.d("SingleFlight", "refreshHandlerCommon() - calling loadView()");
				loadView(false);
			}
		}
	};

	// Used in onCreateOptionsMenu, onOptionsItemSelected
	private Menu mMenu = null;
	/**
	 * Set only on the pre-Honeycomb path of onCreateOptionsMenu; onKeyUp uses them to open the
	 * overflow submenu from the menu key.
	 */
	private SubMenu mSubMenu = null;

	/**
	 * Trip chooser dialog and its adapter, built by handleSaveFlightAction;
	 * handleTripDialogSelection reads the chosen row back from the adapter.
	 */
	protected Dialog mTripSelectionDialog = null;
	protected SimpleAdapter mTripListAdapter = null;

	// override BaseAppCompatActivity default
	{
		// Instance initializer, run before onCreate, that makes the base class record the screen
		// view on resume.
		mRecordScreenBehavior = RecordScreenBehavior.ON_RESUME;
	}

	/** Called when the activity is first created. */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCtx = this;

		try {
			// If inflating the initial layout throws, the error is only logged; loadView replaces
			// the content view with the layout of the selected tab anyway.
			setContentView(R.layout.single_flight_new);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("SingleFlight",
					"setting content view caused previous exception");
		}

		Log.i("SingleFlight", "loadView()");

		Bundle extras = getIntent().getExtras();
		// mOffline always starts null here. A saved bundle overrides the launch extra, and
		// getBoolean gives false for a missing key, so the final null check matters only when both
		// sources are absent.
		if (mOffline == null) {
			if (extras != null) {
				mOffline = extras.getBoolean("offline");
			}
			if (savedInstanceState != null) {
				mOffline = savedInstanceState
						.getBoolean("offline");
			}

			if (mOffline == null) {
				mOffline = false;
			}
		}

		if (extras != null) {
			mWMP = extras.getBoolean("WMP");
		}

		// On recreation the tab, row id, whole flight and measurements come from the bundle
		// written by onSaveInstanceState, which leaves mTab set and skips the extras block below.
		if (savedInstanceState != null) {
			mTab = savedInstanceState.getInt("tab");
			mRowId = savedInstanceState.containsKey("_id") ? savedInstanceState
							.getLong("_id") : null;
			mFlight = new UtilFlight(savedInstanceState);
			mTitleBarHeight = savedInstanceState.getInt("titlebarheight");
			mBottomBarHeightLandscape = savedInstanceState
					.getInt("bottombarheightlandscape");
			mBottomBarHeightPortrait = savedInstanceState
					.getInt("bottombarheightportrait");
			mHeightDifference = savedInstanceState
					.getInt("heightdifference");

			String lastRefreshTimeString = savedInstanceState
					.getString(LAST_REFRESH_TIME);
			// An absent or empty string leaves mLastRefresh null, and createTimer then counts from
			// the flight's last update instead.
			if (lastRefreshTimeString != null && !lastRefreshTimeString.equals("")) {
				long lastRefreshTimeMillis = Long
						.valueOf(lastRefreshTimeString);
				mLastRefresh = new Date(lastRefreshTimeMillis);
			}
		}

		// First launch, mTab still null. Extras without a tab key give getInt's default 0, which
		// is TAB_DETAILS; no extras at all give null here, and TAB_MAP is chosen further down.
		if (mTab == null) {
			mTab = (extras != null) ? extras.getInt("tab")
					: null;
			mRowId = (extras != null && extras
					.containsKey("_id")) ? extras
					.getLong("_id") : null;

			// A row id other than -1 loads the stored flight; a cursor with no rows leaves mFlight
			// null for the quick-add check that follows.
			if (mRowId != null && mRowId != -1) {
				final FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
				db.open();

				// Get the flight so we know its full details
				final Cursor c = db.fetchFlight(mRowId.longValue());
				if (c != null) {
					if (c.getCount() > 0) {
						mFlight = new UtilFlight(c);
					}
					c.close();
				}
				db.close();
			}

			// Not from database (quick add)
			if (mFlight == null && extras != null
					&& extras.containsKey("airline")) {
				// A flight passed entirely in the extras, recognised by the airline key, is built
				// directly from the bundle.
				mFlight = new UtilFlight(extras);
			}

			// A launch from a received alert names its notification in notification_id; getInt
			// returns 0 when that key is missing, and 0 skips the cancel.
			final String raw = extras != null ? extras
					.getString("alert_received")
					: null;
			if (raw != null && !raw.equals("")) {
				final Integer notificationId = extras != null ? extras
						.getInt("notification_id")
						: null;
				if (notificationId != null && notificationId != 0) {
					final NotificationManager nm = (NotificationManager) this
							.getSystemService(NOTIFICATION_SERVICE);
					nm.cancel(notificationId);
				}
			}
		}

		if (mTab == null) {
			mTab = Integer.valueOf(TAB_MAP);
		}

		// A flight that has departure airport, airline, number and scheduled departure but no
		// status carries no details yet, so the matching stored record replaces it when one
		// exists.
		if (mFlight != null
				&& mFlight.mDepartAirport != null
				&& !mFlight.mDepartAirport.equals("")
				&& mFlight.mAirline != null
				&& !mFlight.mAirline.equals("")
				&& mFlight.mFlightNumber != null
				&& !mFlight.mFlightNumber.equals("")
				&& mFlight.mSchedDepart != null
				&& !mFlight.mSchedDepart.equals("")
				&& (mFlight.mFlightStatus == null || mFlight.mFlightStatus
						.equals(""))) {

			// Called externally
			FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
			db.open();

			// Get the flight we really need
			Cursor c = db.fetchFlight(mFlight.mDepartAirport,
					mFlight.mAirline, mFlight.mFlightNumber,
					mFlight.mSchedDepart);

			if (c != null) {
				if (c.getCount() > 0) {
					mFlight = new UtilFlight(c);
				}
				c.close();
			}
			db.close();
		}

		// A requery extra starts a non-silent refresh right away; the swipe layouts do not exist
		// yet, so no spinner is shown, and the result redraws through mRefreshHandler.
		if (extras != null && extras.getBoolean("requery")) {
			refreshFlight(false);
		}

		if (getIntent().getExtras() != null) {
			// The -1 default tells a missing CALLING_PAGE apart from page 0, which is PAGE_TOP.
			int callingPage = getIntent().getExtras().getInt(CALLING_PAGE, -1);
			if (callingPage != -1) {
				mPreviousPage = callingPage;
			}
		}

		// Tabs are added in TAB_DETAILS, TAB_MAP, TAB_OPTIONS order, which onTabSelected depends
		// on when it switches on the tab position.
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			setupToolbar(ab, "flightview", true, true);

			ab.addTab(ab.newTab().setText("Details").setTabListener(this));
			ab.addTab(ab.newTab().setText("Map").setTabListener(this));
			ab.addTab(ab.newTab().setText("Info").setTabListener(this));

			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		}
	}

	/**
	 * Shows the pull-to-refresh spinner on whichever tab layouts exist; nothing happens once the
	 * activity is finishing.
	 */
	private void createProgressRefresh() {
		if (!isFinishing()) {

			if (mSwipeRefreshLayout != null) {
				mSwipeRefreshLayout.setRefreshing(true);
			}

			if (mMapSwipeRefreshLayout != null) {
				mMapSwipeRefreshLayout.setRefreshing(true);
			}
		}
	}

	/**
	 * Shows a cancelable, indeterminate dialog during the previous-leg search; cancelling it
	 * restores the updated-time labels in place of the updating text.
	 */
	private void createProgressPreviousFlight() {
		if (!isFinishing()) {
			mProgress = ProgressDialog.show(mCtx, "",
					"Searching for previous flight...", true, true,
					new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							mUpdatingText.setVisibility(View.GONE);
							mUpdatedLabelText.setVisibility(View.VISIBLE);
							mUpdatedText.setVisibility(View.VISIBLE);
						}
					});
		}
	}

	/**
	 * Schedules FlightRefreshTimerTask with REFRESH_INTERVAL as its period. The first run is
	 * REFRESH_INTERVAL after the last refresh, else after the flight's last update, else 30 s from
	 * now. For example, a last refresh at 10:00 gives runs at 10:05, 10:10 and so on;
	 * java.util.Timer runs the task at once when that first time has already passed.
	 */
	private void createTimer() {
		Log.d("SingleFlight", "createTimer() - begin");

		// Create new refresh timer
		// the first refresh should be 5 minutes from refresh/requery/update

		if (mTimer == null) {
			mTimer = new Timer();

			Date nextRefresh = null;

			if (mLastRefresh != null) {
				nextRefresh = new Date(mLastRefresh.getTime() + REFRESH_INTERVAL);

				Log.d("SingleFlight", "createTimer() - next refresh set based on last REFRESH time");
			} else if (mFlight != null && mFlight.mUpdated != null) {
				// figure out when the update was made - this is available on the flight screen
				Date lastUpdate;
				try {
					// mUpdated is parsed with Flight.DATECOMPAREFORMAT; a value in another form
					// lands in the catch, and the 30 s fallback below applies.
					lastUpdate = Flight.DATECOMPAREFORMAT
							.parse(mFlight.mUpdated);
					nextRefresh = new Date(lastUpdate.getTime()
							+ REFRESH_INTERVAL);

					Log.d("SingleFlight", "createTimer() - next refresh set based on last UPDATE time");
				} catch (ParseException e) {
					Log.e("SingleFlight", "Exception parsing last update for flight", e);
					nextRefresh = null;
				}
			}

			if (nextRefresh == null) {
				nextRefresh = new Date(System.currentTimeMillis() + 30000L);

				Log.d("SingleFlight", "createTimer() - next refresh set 30s in future");
			}

			// A Date start with a period gives fixed-delay repeats until destroyTimer cancels the
			// timer.
			mTimer.schedule(new FlightRefreshTimerTask(), nextRefresh,
					REFRESH_INTERVAL);

			Log.d("SingleFlight", "createTimer() - first refresh @: " + nextRefresh);
		}

		Log.d("SingleFlight", "createTimer() - end");
	}

	/**
	 * cancel stops all scheduled runs and purge drops them from the queue. Clearing mTimer lets
	 * the next createTimer build a fresh timer, since a cancelled Timer accepts no new tasks.
	 */
	private void destroyTimer() {
		Log.d("SingleFlight", "destroyTimer() - begin");

		// Cancel refresh timer
		if (mTimer != null) {
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;

			Log.d("SingleFlight", "destroyTimer() - timer destroyed, all tasks should be canceled");
		}

		Log.d("SingleFlight", "destroyTimer() - end");
	}

	/**
	 * Stops both swipe spinners and dismisses the given dialog if it is showing; mProgress is
	 * cleared only when it is the dialog passed in.
	 */
	private void destroyProgress(ProgressDialog pd) {
		if (mSwipeRefreshLayout != null) {
			mSwipeRefreshLayout.setRefreshing(false);
		}

		if (mMapSwipeRefreshLayout != null) {
			mMapSwipeRefreshLayout.setRefreshing(false);
		}

		if (pd != null && pd.isShowing()) {
			try {
				pd.dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (pd == mProgress) {
				mProgress = null;
			}
		}
	}

	/**
	 * Runs on the Timer's background thread, so it only posts a message and leaves the refresh to
	 * mTimerHandler on the UI thread.
	 */
	private class FlightRefreshTimerTask extends TimerTask {
		@Override
		public void run() {
			Log.d("SingleFlight", "FlightRefreshTimerTask.run()");
			// refresh on the UI thread
			mTimerHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * The order matters. cleanup detaches listeners from the old views, populateFields reloads the
	 * flight and resets the pending edits, createTimer starts automatic refresh, and
	 * loadView(true) rebuilds the tab while recycling any earlier map bitmap. mOnResumeCalled is
	 * set last so that later tab switches load ads.
	 */
	protected void onResume() {
		cleanup();
		populateFields();
		createTimer();

		Log.i("SingleFlight", "loadView()");
		loadView(true);

		loadAds(mTab);

		super.onResume();

		mOnResumeCalled = true;
	}

	/**
	 * Cancels the running map download, whose size calculateMapSize took from the old orientation,
	 * then rebuilds the current tab as onResume does, but leaves the timer untouched.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d("SingleFlight", "onConfigurationChanged() called");
		
		if (mDownloadTask != null) {
			mDownloadTask.cancel(true);
			mDownloadTask = null;
		}

		destroyProgress(mProgress);
		cleanup();
		populateFields();

		loadView(true);

		loadAds(mTab);

		super.onConfigurationChanged(newConfig);
		
		Log.d("SingleFlight", "onConfigurationChanged() complete");
	}

	/**
	 * Reloads mFlight from the database. With a known row id it loads that row and attaches the
	 * departure and arrival weather strings; otherwise it looks the flight up by departure
	 * airport, airline, number and scheduled departure, which also yields the row id. A flight not
	 * found keeps the current object. Last, the pending notes, alert and calendar are reset to the
	 * stored values so nothing counts as edited.
	 */
	private void populateFields() {
		// Load up current flight details
		FlightViewDbHelper db = new FlightViewDbHelper(this);
		db.open();

		if (mRowId != null && mRowId != -1) {
			Cursor c = db.fetchFlight(mRowId.longValue());
			if (c != null) {
				if (c.getCount() > 0) {
					mFlight = new UtilFlight(c);
					mFlight.mDepartWeather = db.fetchWeatherString(
							mFlight.mDepartAirport, mCtx);
					mFlight.mArriveWeather = db.fetchWeatherString(
							mFlight.mArriveAirport, mCtx);
				}
				c.close();
			}
		} else if (mFlight != null) {
			Cursor c = db.fetchFlight(mFlight.mDepartAirport,
					mFlight.mAirline, mFlight.mFlightNumber,
					mFlight.mSchedDepart);

			if (c != null) {
				if (c.getCount() > 0) {
					mFlight = new UtilFlight(c);
					mRowId = c.getLong(c
							.getColumnIndexOrThrow("_id"));
				}
				c.close();
			}
		}

		db.close();

		if (mFlight != null) {
			mNewNotes = mFlight.mNotes;
			mNewAlert = mFlight.mAlert;
			mNewCalendar = mFlight.mCalendar;
		}
	}

	/**
	 * Rebuilds the screen for mTab in three steps: the first switch inflates the tab's layout and
	 * fills its tab-only parts, the shared block sets airline, number, status and the status bar,
	 * and the second switch fills the tab body. Every view is looked up again because
	 * setContentView replaced them all. recycle decides whether the old map bitmap is recycled as
	 * well as detached.
	 */
	private void loadView(boolean recycle) {
		Util.displayControlMessages(this);

		// We shouldn't be here
		if (mFlight == null || mFlight.mAirline == null
				|| mFlight.mAirline.equals("") || mFlight.mFlightNumber == null
				|| mFlight.mFlightNumber.equals("")) {
			// Without an airline and a flight number nothing can be shown or looked up, so the
			// activity closes.
			finish();
			return;
		}

		switch (mTab) {
		case TAB_DETAILS:
			setContentView(R.layout.single_flight_details);

			// Pulling down starts a non-silent refresh whose result redraws through
			// mRefreshHandler.
			mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
			if (mSwipeRefreshLayout != null) {
				mSwipeRefreshLayout
						.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
							@Override
							public void onRefresh() {
								refreshFlight(false);
							}
						});
			}

			View aaOfficial = findViewById(R.id.aa_official);
			// The aa_official view shows when either the airline code or the code-share airline
			// code is aa, in any letter case.
			if ((mFlight.mAirline != null
					&& mFlight.mAirline.toLowerCase().equals(
							"aa") || (mFlight.mCodeShareAirline != null && mFlight.mCodeShareAirline
					.toLowerCase().equals("aa")))) {
				aaOfficial.setVisibility(View.VISIBLE);
			} else {
				aaOfficial.setVisibility(View.GONE);
			}

			View lastLegLayout = findViewById(R.id.prevflight);
			if (lastLegLayout != null) {
				lastLegLayout
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								// Builds a query for the previous leg from its airline, number and
								// scheduled arrival, shows the search dialog and starts the query
								// with mPreviousFlightHandler. If anything throws, a what 1
								// message carries an error text to the dialog, when one is
								// showing.
								try {
									String fvTarget = FlightQuery
											.buildPreviousFlightQuery(
													v.getContext(),
													mFlight.mPreviousLegAirlineCode,
													mFlight.mPreviousLegFlightNumber,
													mFlight.mPreviousLegSchedArrive);

									createProgressPreviousFlight();

									mFlightQuery = new FlightQuery(v.getContext(), fvTarget,
											mPreviousFlightHandler,
											new FlightQueryInfo(true));
								} catch (Exception e) {
									Message msg = Message.obtain();
									msg.obj = "Exception building previous flight query";
									msg.what = 1;
									mPreviousFlightHandler.sendMessage(msg);

									e.printStackTrace();
								}
							}
						});

				// The row is shown only when a previous-leg airline code exists, labelled with
				// that airline's name and the previous flight number.
				if (mFlight.mPreviousLegAirlineCode != null
						&& !mFlight.mPreviousLegAirlineCode.equals("")) {
					lastLegLayout.setVisibility(View.VISIBLE);

					TextView lastLegText = (TextView) findViewById(R.id.prevflightvalue);
					if (lastLegText != null) {
						AirlineDbHelper db = new AirlineDbHelper(this);
						db.open();

						String airlineName = db
								.fetchAirlineName(mFlight.mPreviousLegAirlineCode);
						lastLegText.setText(airlineName
								+ " "
								+ mFlight.mPreviousLegFlightNumber);
						db.close();
					}
				} else {
					lastLegLayout.setVisibility(View.GONE);
				}
			}

			mDurationView = findViewById(R.id.durationlayout);
			if (mDurationView != null) {
				// Duration shows only when it has text other than the zero spellings listed here,
				// compared as exact strings.
				if (mFlight.mDuration != null
						&& !mFlight.mDuration.equals("")
						&& !mFlight.mDuration.equals("0")
						&& !mFlight.mDuration.equals("0 hr 0 min")
						&& !mFlight.mDuration.equals("0 hr")
						&& !mFlight.mDuration.equals("0 min")) {

					mDurationView.setVisibility(View.VISIBLE);

					mDurationText = (TextView) findViewById(R.id.duration);
					if (mDurationText != null) {
						mDurationText.setText(mFlight.mDuration);
					}

				} else {
					mDurationView.setVisibility(View.GONE);
				}
			}

			mAltitudeView = findViewById(R.id.altitudelayout);
			if (mAltitudeView != null) {
				if (mFlight.mAltitude != null
						&& !mFlight.mAltitude.equals("")
						&& !mFlight.mAltitude.equals("0")
						&& !mFlight.mAltitude.equals("0 feet")
						&& !mFlight.mAltitude.equals("0 meters")) {

					mAltitudeView.setVisibility(View.VISIBLE);

					mAltitudeText = (TextView) findViewById(R.id.altitude);
					if (mAltitudeText != null) {
						// The altitude is converted to the user's units and written back into
						// mFlight, so the share message built later also carries the converted
						// text.
						mFlight.mAltitude = Util.altitudeStringUnits(
								mFlight.mAltitude, mCtx);

						mAltitudeText.setText(mFlight.mAltitude);
					}

				} else {
					mAltitudeView.setVisibility(View.GONE);
				}
			}

			mAircraftView = findViewById(R.id.aircraftlayout);
			if (mAircraftView != null) {
				if (mFlight.mAircraftType != null
						&& !mFlight.mAircraftType.equals("")) {

					mAircraftView.setVisibility(View.VISIBLE);

					mAircraftText = (TextView) findViewById(R.id.aircraftType);
					FlightViewDbHelper db = new FlightViewDbHelper(this);
					db.open();

					// The aircraft type code is turned into a display name through
					// FlightViewDbHelper.
					String name = db.fetchAircraftTypeName(mFlight.mAircraftType);
					mAircraftText.setText(name);

					db.close();

				} else {
					mAircraftView.setVisibility(View.GONE);
				}
			}

			mSpeedView = findViewById(R.id.speedlayout);
			if (mSpeedView != null) {
				if (mFlight.mSpeed != null
						&& !mFlight.mSpeed.equals("")
						&& !mFlight.mSpeed.equals("0")
						&& !mFlight.mSpeed.equals("0 mph")
						&& !mFlight.mSpeed.equals("0 kph")) {

					mSpeedView.setVisibility(View.VISIBLE);

					mSpeedText = (TextView) findViewById(R.id.speed);
					if (mSpeedText != null) {
						// As with altitude, the speed is converted to the user's units and stored
						// back into mFlight before display.
						mFlight.mSpeed = Util
								.speedStringUnits(mFlight.mSpeed, mCtx);

						mSpeedText.setText(mFlight.mSpeed);
					}

				} else {
					mSpeedView.setVisibility(View.GONE);
				}
			}

			// The in-flight heading shows when at least one of the duration, aircraft, altitude or
			// speed rows is visible.
			View inFlightView = findViewById(R.id.inflight);
			if (inFlightView != null) {
				if ((mDurationView != null)
						&& mDurationView.getVisibility() == View.VISIBLE) {
					inFlightView.setVisibility(View.VISIBLE);
				} else if ((mAircraftView != null)
						&& mAircraftView.getVisibility() == View.VISIBLE) {
					inFlightView.setVisibility(View.VISIBLE);
				} else if ((mAltitudeView != null)
						&& mAltitudeView.getVisibility() == View.VISIBLE) {
					inFlightView.setVisibility(View.VISIBLE);
				} else if ((mSpeedView != null)
						&& mSpeedView.getVisibility() == View.VISIBLE) {
					inFlightView.setVisibility(View.VISIBLE);
				} else {
					inFlightView.setVisibility(View.GONE);
				}
			}
			break;

		case TAB_MAP:
			setContentView(R.layout.single_flight_map);

			mMapSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipemap);
			if (mMapSwipeRefreshLayout != null) {
				mMapSwipeRefreshLayout
						.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
							@Override
							public void onRefresh() {
								refreshFlight(false);
							}
						});
			}
			break;

		case TAB_OPTIONS:
			setContentView(R.layout.single_flight_info);
			break;
		}

		// The icon is looked up by lower-cased airline code; a code missing from FIDS.airlineIcons
		// hides it.
		mAirlineIcon = (ImageView) findViewById(R.id.airline_icon);
		if (mAirlineIcon != null) {

			final Integer id = FIDS.airlineIcons.get(mFlight.mAirline
					.toLowerCase());

			if (id == null) {
				mAirlineIcon.setVisibility(View.GONE);
			} else {
				mAirlineIcon.setVisibility(View.VISIBLE);
				mAirlineIcon.setImageResource(id);
			}
		}

		mAirlineText = (TextView) findViewById(R.id.airline);
		if (mAirlineText != null) {
			AirlineDbHelper db = new AirlineDbHelper(this);
			db.open();

			String airlineName = db
					.fetchAirlineName(mFlight.mAirline);
			mAirlineText.setText(airlineName);
			db.close();
		}

		mFlightNumberText = (TextView) findViewById(R.id.flightnumber);
		if (mFlightNumberText != null) {
			mFlightNumberText
					.setText(mFlight.mFlightNumber);
		}

		mFlightStatusText = (TextView) findViewById(R.id.status);
		if (mFlightStatusText != null) {
			mFlightStatusText.setText(mFlight.mFlightStatus);
		}

		// Status colour: codes 0 and 2 give white, 1 gives the red resource, and any other code
		// leaves the colour from the layout.
		switch (Util.getColorFromStatus(mFlight.mFlightStatus)) {
		case 0:
			if (mFlightStatusText != null) {
				mFlightStatusText.setTextColor(Color.WHITE);
			}
			break;

		case 2:
			if (mFlightStatusText != null) {
				mFlightStatusText.setTextColor(Color.WHITE);
			}
			break;

		case 1:
			if (mFlightStatusText != null) {
				mFlightStatusText
						.setTextColor(getResources().getColor(R.color.fv_red));
			}
			break;
		}

		// mMap still refers to the image view of a previously built map layout; its bitmap is
		// detached, and recycled only when recycle is true.
		if (mMap != null) {
			Log.i("SingleFlight", "map already existed");

			// Reclaim old bitmap to keep memory low
			try {
				BitmapDrawable bmpd = (BitmapDrawable) mMap.getDrawable();
				if (bmpd != null) {
					Bitmap bmp = bmpd.getBitmap();

					mMap.setImageBitmap(null);

					if (bmp != null && recycle) {
						bmp.recycle();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("SingleFlight",
						"cleaning mMap bitmap caused previous exception");
			}

			mMap.setImageBitmap(null);
		}

		View statusBar = findViewById(R.id.statusbar);

		// Get airline phone number details
		if (statusBar != null) {
			// The call-contact hint is hidden when the airline has neither a free nor another
			// phone number, or when the home preference is United Kingdom; otherwise tapping the
			// status bar opens CallAirline.
			String phoneOther = null;
			String phoneFree = null;
			AirlineDbHelper db = new AirlineDbHelper(mCtx);
			db.open();
			Cursor c = db.fetchAirline(mFlight.mAirline);
			db.close();

			if (c != null) {
				if (c.getCount() > 0) {
					phoneFree = c
							.getString(c
									.getColumnIndexOrThrow("phonefree"));
					phoneOther = c
							.getString(c
									.getColumnIndexOrThrow("phoneother"));
				}
				c.close();
			} // c

			boolean phonesUnavailable = ((phoneFree == null || phoneFree
					.equals("")) && (phoneOther == null || phoneOther
					.equals("")));

			View callContactView = findViewById(R.id.call_contact);

			// We're either in the UK (no airlines phone)
			// or we don't have any airline phone details
			if (phonesUnavailable) {
				callContactView.setVisibility(View.GONE);
			} else {
				Util.FVPreferences fvPrefs = Util.readPreferences(mCtx);

				if (fvPrefs.mHome != null
						&& fvPrefs.mHome.equals("United Kingdom")) {
					callContactView.setVisibility(View.GONE);
				} else {
					// Status bar is clickable
					callContactView.setVisibility(View.VISIBLE);

					statusBar
							.setOnClickListener(new View.OnClickListener() {
								// The airline row is fetched again on each tap so CallAirline gets
								// the full name and both numbers; an airline without a row opens
								// it with no extras.
								public void onClick(View v) {
									final Intent intent = new Intent(mCtx, CallAirline.class);

									AirlineDbHelper db = new AirlineDbHelper(mCtx);
									db.open();
									Cursor c = db.fetchAirline(mFlight.mAirline);
									db.close();

									if (c != null) {
										if (c.getCount() > 0) {
											intent.putExtra("fullname",
													c.getString(c
															.getColumnIndexOrThrow("fullname")));
											intent.putExtra("phonefree",
													c.getString(c
															.getColumnIndexOrThrow("phonefree")));
											intent.putExtra("phoneother",
													c.getString(c
															.getColumnIndexOrThrow("phoneother")));
										}
										c.close();
									} // c

									startActivity(intent);
								} // onClick
							});
				}
			}
		}

		mUpdatingText = (TextView) findViewById(R.id.updating);
		if (mUpdatingText != null) {
			mUpdatingText.setVisibility(View.GONE);
		}

		// The label reads Offline in red when mOffline is set and Updated in white otherwise;
		// onCreate has already turned mOffline into a definite value.
		mUpdatedLabelText = (TextView) findViewById(R.id.updatedlabel);
		if (mUpdatedLabelText != null) {
			if (mOffline) {
				mUpdatedLabelText.setText("Offline: ");
				mUpdatedLabelText.setTextColor(getResources().getColor(
						R.color.fv_red));
			} else {
				mUpdatedLabelText.setText("Updated: ");
				mUpdatedLabelText.setTextColor(getResources().getColor(
						android.R.color.white));
			}

		}
		mUpdatedText = (TextView) findViewById(R.id.updated);
		if (mUpdatedText != null) {
			// mUpdated is kept in the compare format and converted to a display time here.
			mUpdatedText.setText(Util
					.DateTimeConvert_DateTimeCompare_to_TimeDisplay(mFlight.mUpdated));
		}

		switch (mTab) {
		case TAB_DETAILS:
			ScrollView scroller = (ScrollView) findViewById(R.id.scroller);
			scroller.setVisibility(View.VISIBLE);

			TextView lt = (TextView) findViewById(R.id.localtime);
			lt.setVisibility(View.VISIBLE);

			// The operated-by line appears only when Util builds a non-empty regional or
			// code-share text for this flight.
			String operated = Util.buildRegionalCarrierCodeShareString(this,
					mFlight);
			if (operated != null && !operated.equals("")) {
				LinearLayout codeshare = (LinearLayout) findViewById(R.id.codeshare);
				codeshare.setVisibility(View.VISIBLE);
				TextView operatedby = (TextView) findViewById(R.id.operatedby);
				operatedby.setText(operated);
			}

			// Departure
			View departAirportLayout = findViewById(R.id.elite_departairportlayout);
			// Only the elite departure layout is used; the standard one is hidden below, and a tap
			// opens the airport options dialog.
			departAirportLayout.setVisibility(View.VISIBLE);

			departAirportLayout
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							airportOptions(mFlight.mDepartAirport);
						}
					});

			View standardDepartAirportLayout = findViewById(R.id.departairportlayout);
			standardDepartAirportLayout.setVisibility(View.GONE);

			TextView airport = (TextView) findViewById(R.id.elite_departairport);
			FlightViewDbHelper db = new FlightViewDbHelper(this);
			db.open();

			// Airport names and options come from this helper, which stays open through the whole
			// details pass and is closed at its end.
			AirportDbHelper ap = new AirportDbHelper(mCtx);
			ap.open();

			String airportName = ap.fetchAirportName(mFlight.mDepartAirport);
			airport.setText(airportName);
			db.close();

			ImageView departIcon = (ImageView) findViewById(R.id.elite_departcirclecaret);
			View departPadding = findViewById(R.id.departpadding);

			// The airport row becomes clickable, with a square caret, only when its name is longer
			// than three characters and fetchAirportOptions returns 1; otherwise the icon becomes
			// a 1-pixel-wide placeholder and the padding is hidden.
			int options = ap.fetchAirportOptions(mFlight.mDepartAirport);
			if (airportName.length() > 3 && options == 1) {
				// Departure airport is clickable when airport options are available
				departAirportLayout.setClickable(true);
				departIcon.setImageResource(R.drawable.circle_caret);
				ViewGroup.LayoutParams lp = departIcon.getLayoutParams();
				lp.width = lp.height;
				departIcon.setLayoutParams(lp);
				if (departPadding != null) {
					departPadding.setVisibility(View.VISIBLE);
				}
			} else {
				departAirportLayout.setClickable(false);
				departIcon.setImageResource(R.drawable.onexone);
				ViewGroup.LayoutParams lp = departIcon.getLayoutParams();
				lp.width = 1;
				departIcon.setLayoutParams(lp);
				if (departPadding != null) {
					departPadding.setVisibility(View.GONE);
				}
			}

			TextView time = (TextView) findViewById(R.id.scheddepart);
			time.setText(Util.timeDateStringLocaleNoYear(
					mFlight.mSchedDepart, mCtx));
			LinearLayout departLL = (LinearLayout) findViewById(R.id.departlayout);
			// Prefers the combined departure labels and data, falls back to the single departure
			// label and value, and hides the block when both are empty.
			if (mFlight.mAllDepartData != null
					&& !mFlight.mAllDepartData.equals("")) {
				departLL.setVisibility(View.VISIBLE);
				mDepartLabelsText = (TextView) findViewById(R.id.departlabels);
				mDepartLabelsText.setText(mFlight.mAllDepartLabels);
				mDepartDataText = (TextView) findViewById(R.id.departdata);
				mDepartDataText.setText(Util
						.timeDateStringLocaleNoYear(
								mFlight.mAllDepartData, mCtx));
			} else if (mFlight.mDepartData != null
					&& !mFlight.mDepartData.equals("")) {
				departLL.setVisibility(View.VISIBLE);
				mDepartLabelsText = (TextView) findViewById(R.id.departlabels);
				mDepartLabelsText.setText(mFlight.mDepartLabel);
				mDepartDataText = (TextView) findViewById(R.id.departdata);
				mDepartDataText.setText(Util
						.timeDateStringLocaleNoYear(
								mFlight.mDepartData, mCtx));
			} else {
				departLL.setVisibility(View.GONE);
			}

			TextView departtermgatelabel = (TextView) findViewById(R.id.departtermgatelabel);
			mDepartTermGateText = (TextView) findViewById(R.id.departtermgate);
			mDepartTermGateText.setText(mFlight.mDepartTermGate);
			if (mFlight.mDepartTermGate == null
					|| mFlight.mDepartTermGate.equals("")) {
				departtermgatelabel.setVisibility(View.GONE);
				mDepartTermGateText.setVisibility(View.GONE);
			} else {
				departtermgatelabel.setVisibility(View.VISIBLE);
				mDepartTermGateText.setVisibility(View.VISIBLE);
			}

			// The outer weather block follows whether a departure weather string exists; the elite
			// inner block is always shown and opens the SingleAirport weather tab for this
			// airport.
			View departWeather = findViewById(R.id.alldepartweatherlayout);
			if (mFlight.mDepartWeather == null || mFlight.mDepartWeather.equals("")) {
				departWeather.setVisibility(View.GONE);
			} else {
				departWeather.setVisibility(View.VISIBLE);
			}

			View elitedepartWeather = findViewById(R.id.elite_departweatherlayout);
			View standarddepartWeather = findViewById(R.id.departweatherlayout);

			ImageView eliteDepartWeatherIcon = (ImageView) findViewById(R.id.elite_departweathericon);
			TextView eliteDepartWeather = (TextView) findViewById(R.id.elite_departweather);

			elitedepartWeather.setVisibility(View.VISIBLE);
			standarddepartWeather.setVisibility(View.GONE);

			elitedepartWeather.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(mCtx, SingleAirport.class);
					intent = intent.putExtra("offline", mOffline);
					intent.putExtra(SingleAirport.SELECTED_PAGE_ID, SingleAirport.TAB_WEATHER);
					intent.putExtra(SingleAirport.CALLING_PAGE, SingleAirport.PAGE_FLIGHTDETAILS);
					intent.putExtra("code", mFlight.mDepartAirport);
					startActivityForResult(intent, ACTIVITY_DEFAULT);
				} // onClick
			});

			TextView departWeatherLabel = (TextView) findViewById(R.id.departweatherlabel);
			if (mFlight.mDepartWeather != null
					&& !mFlight.mDepartWeather.equals("")) {
				// The string is split on a literal bar: the first part becomes text in the user's
				// units, and the second, if present, is the key of an icon; a missing key or -1
				// keeps the layout's icon. For example A|B shows text from A and the icon stored
				// under B.
				String[] weatherChunks = mFlight.mDepartWeather.split("\\Q|\\E");
				if (weatherChunks.length > 0) {
					eliteDepartWeather.setText(Util.weatherStringUnits(weatherChunks[0], mCtx));

					if (weatherChunks.length > 1) {
						final Integer weatherIconId = CurrentWeather.weatherIcons.get(weatherChunks[1]);
						if (weatherIconId != null && weatherIconId != -1) {
							eliteDepartWeatherIcon.setImageResource(weatherIconId);
						}
					}
				}
				departWeatherLabel.setVisibility(View.VISIBLE);
				eliteDepartWeather.setVisibility(View.VISIBLE);
			} else {
				departWeatherLabel.setVisibility(View.GONE);
				eliteDepartWeather.setVisibility(View.GONE);
			}

			// Arrival
			View eliteArriveAirportLayout = findViewById(R.id.elite_arriveairportlayout);
			eliteArriveAirportLayout.setVisibility(View.VISIBLE);

			eliteArriveAirportLayout
			.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					airportOptions(mFlight.mArriveAirport);
				}
			});

			View standardArriveAirportLayout = findViewById(R.id.arriveairportlayout);
			standardArriveAirportLayout.setVisibility(View.GONE);

			TextView eliteArriveAirport = (TextView) findViewById(R.id.elite_arriveairport);
			airportName = ap.fetchAirportName(mFlight.mArriveAirport);
			eliteArriveAirport.setText(airportName);

			ImageView arriveIcon = (ImageView) findViewById(R.id.elite_arrivecirclecaret);
			View arrivePadding = findViewById(R.id.arrivepadding);

			options = ap.fetchAirportOptions(mFlight.mArriveAirport);
			if (airportName.length() > 3 && options == 1) {
				eliteArriveAirportLayout.setClickable(true);
				arriveIcon.setImageResource(R.drawable.circle_caret);
				ViewGroup.LayoutParams lp = arriveIcon.getLayoutParams();
				lp.width = lp.height;
				arriveIcon.setLayoutParams(lp);
				if (arrivePadding != null) {
					arrivePadding.setVisibility(View.VISIBLE);
				}
			} else {
				eliteArriveAirportLayout.setClickable(false);
				arriveIcon.setImageResource(R.drawable.onexone);
				ViewGroup.LayoutParams lp = arriveIcon.getLayoutParams();
				lp.width = 1;
				arriveIcon.setLayoutParams(lp);
				if (arrivePadding != null) {
					arrivePadding.setVisibility(View.GONE);
				}
			}

			time = (TextView) findViewById(R.id.schedarrive);
			time.setText(Util.timeDateStringLocaleNoYear(
					mFlight.mSchedArrive, mCtx));
			LinearLayout arriveLL = (LinearLayout) findViewById(R.id.arrivelayout);
			// The arrival block shows whenever combined arrival data exists, even empty, unlike
			// the departure block.
			if (mFlight.mAllArriveData == null) {
				arriveLL.setVisibility(View.GONE);
			} else {
				arriveLL.setVisibility(View.VISIBLE);
				mArriveLabelsText = (TextView) findViewById(R.id.arrivelabels);
				mArriveLabelsText
						.setText(mFlight.mAllArriveLabels);
				mArriveDataText = (TextView) findViewById(R.id.arrivedata);
				mArriveDataText.setText(Util
						.timeDateStringLocaleNoYear(
								mFlight.mAllArriveData, mCtx));
			}

			// Without a remaining time the whole remaining row is hidden.
			if (mFlight.mRemaining == null) {
				LinearLayout remaining = (LinearLayout) findViewById(R.id.remaininglayout);
				remaining.setVisibility(View.GONE);
			} else {
				time = (TextView) findViewById(R.id.remaining);
				time.setText(mFlight.mRemaining);
			}

			// A null mFlightStatus shows neither block. A "Recovered" status shows both the diverted
			// block and the recovered block below.
			if (mFlight.mFlightStatus != null && (mFlight.mFlightStatus.contains("Diverted")
					|| mFlight.mFlightStatus.contains("Recovered"))) {
				TextView status = (TextView) findViewById(R.id.flightdiverted);
				status.setVisibility(View.VISIBLE);

				mDivertAirportText = (TextView) findViewById(R.id.divertairport);

				findViewById(R.id.divertairportlayout).setOnClickListener(
						new View.OnClickListener() {
							public void onClick(View v) {
								airportOptions(mFlight.mDivertAirport);
							}
						});

				mDivertAirportText.setVisibility(View.VISIBLE);
				mDivertAirportText.setText(ap.fetchAirportName(mFlight.mDivertAirport));
				mDivertLabelsText = (TextView) findViewById(R.id.divertlabels);
				mDivertLabelsText.setText(mFlight.mAllDivertLabels);
				mDivertDataText = (TextView) findViewById(R.id.divertdata);
				mDivertDataText.setText(Util
						.timeDateStringLocaleNoYear(
								mFlight.mAllDivertData, mCtx));
			} else {
				LinearLayout diverted = (LinearLayout) findViewById(R.id.diverted);
				diverted.setVisibility(View.GONE);
			}

			if (mFlight.mFlightStatus != null && mFlight.mFlightStatus.contains("Recovered")) {
				mRecoverAirportText = (TextView) findViewById(R.id.recoverairport);

				findViewById(R.id.recoverairportlayout)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						airportOptions(mFlight.mRecoverAirport);
					}
				});

				mRecoverAirportText.setVisibility(View.VISIBLE);
				mRecoverAirportText.setText(ap
						.fetchAirportName(mFlight.mRecoverAirport));
				mRecoverLabelsText = (TextView) findViewById(R.id.recoverlabels);
				mRecoverLabelsText
						.setText(mFlight.mAllRecoverLabels);
				mRecoverDataText = (TextView) findViewById(R.id.recoverdata);
				mRecoverDataText.setText(Util
						.timeDateStringLocaleNoYear(
								mFlight.mAllRecoverData, mCtx));

				TextView arrive = (TextView) findViewById(R.id.arriveairport2);

				findViewById(R.id.arriveairport2layout)
				.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						airportOptions(mFlight.mArriveAirport);
					}
				});

				arrive.setVisibility(View.VISIBLE);
				arrive.setText(ap.fetchAirportName(mFlight.mArriveAirport));
			} else {
				LinearLayout recovered = (LinearLayout) findViewById(R.id.recovered);
				recovered.setVisibility(View.GONE);
			}

			// Terminal-gate and baggage rows hide their label and value together when the value is
			// empty.
			TextView arrivetermgatelabel = (TextView) findViewById(R.id.arrivetermgatelabel);
			mArriveTermGateText = (TextView) findViewById(R.id.arrivetermgate);
			mArriveTermGateText.setText(mFlight.mArriveTermGate);
			if (mFlight.mArriveTermGate == null
					|| mFlight.mArriveTermGate.equals("")) {
				arrivetermgatelabel.setVisibility(View.GONE);
				mArriveTermGateText.setVisibility(View.GONE);
			} else {
				arrivetermgatelabel.setVisibility(View.VISIBLE);
				mArriveTermGateText.setVisibility(View.VISIBLE);
			}

			TextView baggagelabel = (TextView) findViewById(R.id.baggagelabel);
			mBaggageText = (TextView) findViewById(R.id.baggage);
			mBaggageText.setText(mFlight.mBaggage);
			if (mFlight.mBaggage == null || mFlight.mBaggage.equals("")) {
				baggagelabel.setVisibility(View.GONE);
				mBaggageText.setVisibility(View.GONE);
			} else {
				baggagelabel.setVisibility(View.VISIBLE);
				mBaggageText.setVisibility(View.VISIBLE);
			}

			View arriveWeather = findViewById(R.id.allarriveweatherlayout);
			if (mFlight.mArriveWeather == null || mFlight.mArriveWeather.equals("")) {
				arriveWeather.setVisibility(View.GONE);
			} else {
				arriveWeather.setVisibility(View.VISIBLE);
			}

			View eliteArriveWeather = findViewById(R.id.elite_arriveweatherlayout);
			View standardArriveWeather = findViewById(R.id.arriveweatherlayout);

			ImageView eliteArriveWeatherIcon = (ImageView) findViewById(R.id.elite_arriveweathericon);
			TextView eliteArriveWeatherText = (TextView) findViewById(R.id.elite_arriveweather);

			eliteArriveWeather.setVisibility(View.VISIBLE);
			standardArriveWeather.setVisibility(View.GONE);

			eliteArriveWeather.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(mCtx, SingleAirport.class);
					intent = intent.putExtra("offline", mOffline);
					intent.putExtra(SingleAirport.SELECTED_PAGE_ID, SingleAirport.TAB_WEATHER);
					intent.putExtra(SingleAirport.CALLING_PAGE, SingleAirport.PAGE_FLIGHTDETAILS);
					intent.putExtra("code", mFlight.mArriveAirport);
					startActivityForResult(intent, ACTIVITY_DEFAULT);
				} // onClick
			});

			TextView arriveWeatherLabel = (TextView) findViewById(R.id.arriveweatherlabel);
			if (mFlight.mArriveWeather != null
					&& !mFlight.mArriveWeather.equals("")) {
				String[] weatherChunks = mFlight.mArriveWeather.split("\\Q|\\E");
				if (weatherChunks.length > 0) {
					eliteArriveWeatherText.setText(Util.weatherStringUnits(weatherChunks[0], mCtx));

					if (weatherChunks.length > 1) {
						final Integer weatherIconId = CurrentWeather.weatherIcons.get(weatherChunks[1]);
						if (weatherIconId != null && weatherIconId != -1) {
							eliteArriveWeatherIcon.setImageResource(weatherIconId);
						}
					}
				}
				arriveWeatherLabel.setVisibility(View.VISIBLE);
				eliteArriveWeatherText.setVisibility(View.VISIBLE);
			} else {
				arriveWeatherLabel.setVisibility(View.GONE);
				eliteArriveWeatherText.setVisibility(View.GONE);
			}

			ap.close();
			break;

		case TAB_MAP:
			Log.i("SingleFlight", "map tab");

			mMap = (ImageView) findViewById(R.id.mapimage);
			mNoMapText = (TextView) findViewById(R.id.nomap);
			mNoMapConnectivityImage = (TextView) findViewById(R.id.nomapconnectivity);

			// A map is requested only when HybridMapHelper says the flight can be drawn; when
			// offline and the network check fails, the connectivity message is shown instead of a
			// download.
			if (HybridMapHelper.canDisplayMap(mFlight)) {
				Log.i("SingleFlight", "about to reload map");

				if (mOffline && !Util.checkNetwork(mCtx)) {
					mNoMapText.setVisibility(View.GONE);
					mNoMapConnectivityImage.setVisibility(View.VISIBLE);
				} else {
					mNoMapText.setVisibility(View.GONE);
					mNoMapConnectivityImage.setVisibility(View.GONE);

					reloadMap();
				}
			} else {
				mNoMapText.setVisibility(View.VISIBLE);
				mNoMapConnectivityImage.setVisibility(View.GONE);
			}

			break;

		case TAB_OPTIONS:
			// All booking and notes views are looked up again because the options layout was just
			// inflated.
			findViewById(R.id.scroller_options).setVisibility(View.VISIBLE);

			// Set up trip fields
			mBookingInfoLabel = findViewById(R.id.bookinginfolabel);
			mConfirmationNumLayout = findViewById(R.id.confirmationlayout);
			mConfirmationNumText = (TextView) findViewById(R.id.confirmation);
			mRecordLocatorLayout = findViewById(R.id.recordlocatorlayout);
			mRecordLocatorText = (TextView) findViewById(R.id.recordlocator);
			mClassLayout = findViewById(R.id.classlayout);
			mClassText = (TextView) findViewById(R.id.class_);
			mBookingSiteLayout = findViewById(R.id.bookingsitelayout);
			mBookingSiteText = (TextView) findViewById(R.id.bookingsite);
			mBookingSiteUrlLayout = findViewById(R.id.bookingsiteurllayout);
			mBookingSiteUrlText = (TextView) findViewById(R.id.bookingsiteurl);
			mBookingPhoneLayout = findViewById(R.id.bookingphonelayout);
			mBookingPhoneText = (TextView) findViewById(R.id.bookingphone);
			mWorldmateLogoImage = (ImageView) findViewById(R.id.worldmatelogo);

			// Set up trip fields
			mNotesText = (TextView) findViewById(R.id.notes);
			// The watcher keeps mNewNotes in step with each edit; cleanup removes it before the
			// next layout is built.
			mNotesText.addTextChangedListener(mNotesWatcher);

			mAlertToggle = (ToggleButton) findViewById(R.id.alerts);
			mAlertToggle
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						// A toggle change only updates the pending alert value; updateFlight
						// stores it and registers or unregisters the alert.
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							mNewAlert = isChecked ? "1" : "0";
						}
					});

			// If not saved, hide all details
			TextView pleasesave = (TextView) findViewById(R.id.pleasesave);
			// updateFlight writes only when mRowId is set, so an unsaved flight hides every
			// booking row and disables the notes field and the alert toggle.
			if (mRowId == null || mRowId == -1 || mFlight == null) {
				pleasesave.setVisibility(View.VISIBLE);
				pleasesave.setText(R.string.pleasesave);
				mBookingInfoLabel.setVisibility(View.GONE);
				mConfirmationNumLayout.setVisibility(View.GONE);
				mConfirmationNumText.setVisibility(View.GONE);
				mRecordLocatorLayout.setVisibility(View.GONE);
				mRecordLocatorText.setVisibility(View.GONE);
				mClassLayout.setVisibility(View.GONE);
				mClassText.setVisibility(View.GONE);
				mBookingSiteLayout.setVisibility(View.GONE);
				mBookingSiteText.setVisibility(View.GONE);
				mBookingSiteUrlLayout.setVisibility(View.GONE);
				mBookingSiteUrlText.setVisibility(View.GONE);
				mBookingPhoneLayout.setVisibility(View.GONE);
				mBookingPhoneText.setVisibility(View.GONE);
				mWorldmateLogoImage.setVisibility(View.GONE);

				// Disable notes & alerts
				mNotesText.setEnabled(false);
				mNotesText.setFocusable(false);
				mAlertToggle.setClickable(false);
			} else {
				// For a stored flight, booking details show only when its source is W, each row
				// hidden when its value is empty, with a logo that opens a fixed page in the app's
				// WebView.
				pleasesave.setText(R.string.notification_applies);

				// Booking Info
				if (mFlight.mSource != null && mFlight.mSource.equals("W")) {
					mBookingInfoLabel.setVisibility(View.VISIBLE);

					if (mFlight.mConfirmation != null
							&& !mFlight.mConfirmation.equals("")) {
						mConfirmationNumLayout.setVisibility(View.VISIBLE);
						mConfirmationNumText.setVisibility(View.VISIBLE);
						mConfirmationNumText
								.setText(mFlight.mConfirmation);
					} else {
						mConfirmationNumLayout.setVisibility(View.GONE);
						mConfirmationNumText.setVisibility(View.GONE);
					}

					if (mFlight.mRecordLocator != null
							&& !mFlight.mRecordLocator.equals("")) {
						mRecordLocatorLayout.setVisibility(View.VISIBLE);
						mRecordLocatorText.setVisibility(View.VISIBLE);
						mRecordLocatorText.setText(mFlight.mRecordLocator);
					} else {
						mRecordLocatorLayout.setVisibility(View.GONE);
						mRecordLocatorText.setVisibility(View.GONE);
					}

					if (mFlight.mClass != null && !mFlight.mClass.equals("")) {
						mClassLayout.setVisibility(View.VISIBLE);
						mClassText.setVisibility(View.VISIBLE);
						mClassText.setText(mFlight.mClass);
					} else {
						mClassLayout.setVisibility(View.GONE);
						mClassText.setVisibility(View.GONE);
					}

					if (mFlight.mBookingAgent != null
							&& !mFlight.mBookingAgent.equals("")) {
						mBookingSiteLayout.setVisibility(View.VISIBLE);
						mBookingSiteText.setVisibility(View.VISIBLE);
						mBookingSiteText
								.setText(mFlight.mBookingAgent);
					} else {
						mBookingSiteLayout.setVisibility(View.GONE);
						mBookingSiteText.setVisibility(View.GONE);
					}

					if (mFlight.mBookingURL != null
							&& !mFlight.mBookingURL.equals("")) {
						mBookingSiteUrlLayout.setVisibility(View.VISIBLE);
						mBookingSiteUrlText.setVisibility(View.VISIBLE);
						mBookingSiteUrlText.setText(mFlight.mBookingURL);
					} else {
						mBookingSiteUrlLayout.setVisibility(View.GONE);
						mBookingSiteUrlText.setVisibility(View.GONE);
					}

					if (mFlight.mBookingPhone != null
							&& !mFlight.mBookingPhone.equals("")) {
						mBookingPhoneLayout.setVisibility(View.VISIBLE);
						mBookingPhoneText.setVisibility(View.VISIBLE);
						mBookingPhoneText.setText(mFlight.mBookingPhone);
					} else {
						mBookingPhoneLayout.setVisibility(View.GONE);
						mBookingPhoneText.setVisibility(View.GONE);
					}

					mWorldmateLogoImage.setVisibility(View.VISIBLE);
					mWorldmateLogoImage
							.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									Intent intent = new Intent(mCtx, WebView.class);
									intent.putExtra("title", "WorldMate");
									intent.putExtra("url", "http://www.worldmate.com/");
									startActivity(intent);
								}
							});
				} else {
					mBookingInfoLabel.setVisibility(View.GONE);
					mConfirmationNumLayout.setVisibility(View.GONE);
					mConfirmationNumText.setVisibility(View.GONE);
					mRecordLocatorLayout.setVisibility(View.GONE);
					mRecordLocatorText.setVisibility(View.GONE);
					mClassLayout.setVisibility(View.GONE);
					mClassText.setVisibility(View.GONE);
					mBookingSiteLayout.setVisibility(View.GONE);
					mBookingSiteText.setVisibility(View.GONE);
					mBookingSiteUrlLayout.setVisibility(View.GONE);
					mBookingSiteUrlText.setVisibility(View.GONE);
					mBookingPhoneLayout.setVisibility(View.GONE);
					mBookingPhoneText.setVisibility(View.GONE);
					mWorldmateLogoImage.setVisibility(View.GONE);
				}

				// setText fires the notes watcher, which copies the stored notes into mNewNotes.
				mNotesText.setText(mFlight.mNotes);

				// A missing alert counts as on: the toggle is checked and mNewAlert becomes 1,
				// which differs from the stored null, so the next updateFlight writes it.
				if (mFlight.mAlert == null) {
					mNewAlert = "1";
					mAlertToggle.setChecked(true);
				} else if (mFlight.mAlert.equals("1")) {
					mAlertToggle.setChecked(true);
				} else {
					mAlertToggle.setChecked(false);
				}
			}
			break;
		}
	}

	/**
	 * A non-silent refresh shows the swipe spinners and routes messages to mRefreshHandler; a
	 * silent one uses mRefreshSilentHandler. A new FlightQuery is built from the flight's stored
	 * query, API id, arrival compare time and status only when no query is running; otherwise the
	 * call adds nothing, and a shown spinner stops when the running query's handler calls
	 * destroyProgress.
	 */
	private void refreshFlight(boolean silent) {
		Log.d("SingleFlight", "refreshFlight() - begin - silent=" + silent);

		Handler handler = null;
		if (silent == false) {
			createProgressRefresh();
			handler = mRefreshHandler;
		} else {
			handler = mRefreshSilentHandler;
		}

		if (mFlight != null) {

			if (mFlightQuery == null || !mFlightQuery.isRunning()) {
				final String fvQuery = Util.getQuery(mCtx, mFlight.mQuery, mWMP);

				FlightQueryInfo fqInfo = new FlightQueryInfo(mFlight.mApiId,
						-1L, mFlight.mArriveCompareUtc, mFlight.mFlightStatus);

				mFlightQuery = new FlightQuery(mCtx, fvQuery, handler, mFlight.mSchedDepart, fqInfo);
			}
		}

		Log.d("SingleFlight", "refreshFlight() - end");
	}

	/**
	 * Starts a fresh map download: the status bar switches to the updating text, any earlier task
	 * is cancelled, the image is blanked and the progress bar shown. Without a measured size it
	 * returns before touching any view.
	 */
	private void reloadMap() {
		if (mHeight == 0 || mWidth == 0) {
			Log.i("SingleFlight", "Don't download a map with zero dimension");
			return;
		}

		mUpdatingText.setVisibility(View.VISIBLE);
		mUpdatedLabelText.setVisibility(View.GONE);
		mUpdatedText.setVisibility(View.GONE);

		if (mDownloadTask != null) {
			mDownloadTask.cancel(true);
			mDownloadTask = null;
		}

		mMap.setImageBitmap(null);

		ProgressBar progress = (ProgressBar) findViewById(R.id.progress);
		if (progress != null) {
			progress.setVisibility(View.VISIBLE);
		}

		Log.d("SingleFlight", "reloadMap() - starting download task");

		mDownloadTask = new PhoneDownloadFlightMapTask();
		mDownloadTask.execute("");
	}

	/**
	 * Display dialog when traveler click on airport name link
	 */
	private void airportOptions(String airport) {
		// Used for the departure, arrival, diverted and recovered airports; the dialog is told it
		// was opened from the flight details page.
		AirportNavigationDialogFragment dialog = new AirportNavigationDialogFragment();
		dialog.setArguments(airport, SingleAirport.PAGE_FLIGHTDETAILS);
		dialog.show(getSupportFragmentManager(), "airport_options");
	}

	
	
	/**
	 * Adds without the debug rewrite; the trip chooser and the save dialog both come here.
	 */
	private void addToTrip(long tripRowId) {
		addToTrip(tripRowId, false);
	}
	/**
	 * tripRowId -1 means a new trip: SingleTrip opens on TAB_INFO with the arrival city as its name.
	 * Any other id saves the flight to that trip at once.
	 */
	private void addToTrip(long tripRowId, boolean debug) {
		Intent intent = new Intent(mCtx, SingleTrip.class);

		// Add the flight name to the trip
		if (tripRowId != -1) {
			intent.putExtra("_id", tripRowId);
			intent.putExtra(SingleTrip.IMMEDIATE_SAVE, true);
		} else {
			intent.putExtra("tab", SingleTrip.TAB_INFO);
			AirportDbHelper db = new AirportDbHelper(mCtx);
			db.open();
			final String citystate = db.fetchAirportCityState(mFlight.mArriveAirport);
			db.close();
			intent.putExtra("name", citystate);
		}

		// The flight's own extras are added after the trip extras, and the intent that
		// populateIntent returns is the one started.
		intent = mFlight.populateIntent(intent);

		// Debug path: the scheduled departure gets a random month index from 0 to 6 and the year
		// 2011, and everything after depdate= in the query becomes 2011 followed by the two-digit
		// month index and day. Index 3 and day 5 give depdate=20110305; the 8 in index + 8 is the
		// length of depdate=. The DEBUG status is set only when depdate= is found.
		if (debug) {
			try {
				Log.d(TAG, "addToTrip_debug: "
						+ FnasRegistrar.getRealDepartDate(mFlight));
				Date sched = Flight.SCHEDFORMAT.parse(mFlight.mSchedDepart);

				int randomMonth = rnd.nextInt(7);
				sched.setMonth(randomMonth);
				sched.setYear(2011 - 1900);

				intent.putExtra("scheddepart",
						Flight.SCHEDFORMAT.format(sched));

				Log.d(TAG, "addToTrip_debug: "
						+ Flight.SCHEDFORMAT.format(sched));

				Log.d(TAG, "addToTrip_debug: origQuery=" + mFlight.mQuery);
				int index = mFlight.mQuery
						.indexOf("depdate=");
				if (index != -1) {
					String substring = mFlight.mQuery.substring(0, index + 8);
					String day = String.valueOf(sched.getDate());
					if (sched.getDate() < 10) {
						day = "0" + sched.getDate();
					}
					String month = String.valueOf(randomMonth);
					if (randomMonth < 10) {
						month = "0" + randomMonth;
					}

					String newQuery = substring + "2011" + month + day;
					Log.d(TAG, "addToTrip_debug: newQuery= " + newQuery);

					intent.putExtra("query", newQuery);
					intent.putExtra("status", "DEBUG");
				}

			} catch (ParseException e1) {
				e1.printStackTrace();
			}
		}

		startActivity(intent);
	}
			
	// ===========================================================
	// UI/Events
	// ===========================================================

	private void refreshHandlerCommon(Message msg, boolean silent) {
		// what 0 and 2 mean the query finished, with Flight results for 0 and UtilFlight results
		// for 2; what 1 carries a progress text, and any other code only stamps the refresh time
		// below.
		if (msg.what == 0
				|| msg.what == 2) {
			if (mFlightQuery.getOffline() != mOffline) {
				mOffline = mFlightQuery.getOffline();
				if (mOffline && !silent) {
					Util.showInfoErrorDialog(
							(Activity) mCtx,
							"",
							"No Internet access. Flight information may be outdated.");
				}

				Intent i = new Intent();
				i.putExtra("offline", mOffline);
				setResult(RESULT_OK, i);
			}

			// A UtilFlight result replaces mFlight outright with its first entry.
			if (msg.what == 2) {
				List<UtilFlight> results = mFlightQuery.getUtilResults();
				if (results != null && results.size() > 0) {
					mFlight = results.get(0);
				}
			} else {
				FlightResults fr = mFlightQuery.getResults();
				if (fr != null && fr.getNumFlights() > 0) {
					// A single Flight result updates mFlight in place.
					if (fr.getNumFlights() == 1) {
						mFlight.updateFlight(fr.getFlight(0));
					} else {
						try {
							// Several results: use the flight with a depart time
							// nearest to mFlight so we don't update mFlight with
							// (for example) yesterday's data.
							final Flight first = fr.getFlight(0);
							Date nearest = Flight.SCHEDFORMAT.parse(first
									.getSchedDepart());
							Flight matched = first;
							Date orig = Flight.SCHEDFORMAT
									.parse(mFlight.mSchedDepart);

							// Keeps the result whose scheduled departure is closest to the current
							// one, the earlier entry on ties. With the current flight at 10:00 and
							// results at 10:00 the next day and 10:05 the same day, the gaps are
							// 24 h and 5 min, so the 10:05 flight is chosen. A date that fails to
							// parse skips the update.
							for (int i = 1; i < fr.getNumFlights(); i++) {
								Flight fi = fr.getFlight(i);
								Date schedDepart = Flight.SCHEDFORMAT
										.parse(fi.getSchedDepart());

								long millisecondsDiff = Math.abs(schedDepart
										.getTime() - orig.getTime());
								long millisecondsDiffToBeat = Math
										.abs(nearest.getTime() - orig.getTime());

								if (millisecondsDiff < millisecondsDiffToBeat) {
									nearest.setTime(schedDepart.getTime());
									matched = fi;
								}

							}

							mFlight.updateFlight(matched);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}

			Log.d("SingleFlight",
					"refreshHandlerCommon() - schedDepart="
							+ mFlight.mSchedDepart);
			// Ends any spinner and redraws the tab without recycling the current map bitmap.
			destroyProgress(mProgress);
			cleanup();

			Log.d("SingleFlight", "refreshHandlerCommon() - calling loadView()");
			loadView(false);
		} else if (msg.what == 1) {
			String message = (String) msg.obj;
			if (mProgress != null) {
				mProgress.setMessage(message);
			}
		}

		// Stamped for every message, progress ones included, so the next createTimer counts from
		// this moment.
		mLastRefresh = new Date();
		Log.d(TAG, "refreshHandlerCommon() - last refresh time set to: " + mLastRefresh);

		// After a user refresh the timer is rebuilt, putting the next automatic refresh a full
		// REFRESH_INTERVAL later, and the ads are reloaded; silent refreshes skip both.
		if (!silent) {
			// Just refreshed, set timer
			destroyTimer();
			createTimer();
			loadAds(mTab);
		}
	}

	
	/**
	 * init - called once at create
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Before Honeycomb, save, refresh and share are grouped in one overflow submenu that is
		// kept in mMenu and mSubMenu; later versions inflate the refresh, save and share menu
		// resources.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mMenu = menu;
			mSubMenu = menu.addSubMenu("");
			mSubMenu.add(0, R.id.menu_save_flight, 100, "Save");
			mSubMenu.add(0, R.id.menu_refresh, 101, "Refresh").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			mSubMenu.add(0, R.id.menu_share, 102, "Share");

			MenuItem subMenuItem = mSubMenu.getItem();
			subMenuItem.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
			subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			return super.onCreateOptionsMenu(menu);
		}

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.refresh, menu);
		inflater.inflate(R.menu.save_flight, menu);
		inflater.inflate(R.menu.share, menu);

		return true;
	}

	/**
	 * Opens the more-options submenu on the menu key when it was built in
	 * onCreateOptionsMenu (Android versions before API 11).
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Opens the overflow submenu only when it was built on the pre-Honeycomb path; other keys
		// and newer versions go to the base class.
		if (mMenu != null && (keyCode == KeyEvent.KEYCODE_MENU)) {
			mMenu.performIdentifierAction(mSubMenu.getItem().getItemId(), 0);
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}

	/**
	 * Builds the tracking link from airline, number and arrival airport, then adds the arrival
	 * date and time from mArriveCompare in the query formats; if mArriveCompare does not parse,
	 * those two parameters are left off.
	 */
	private String url(UtilFlight flightDetails) {
		StringBuilder url = new StringBuilder("");
		url.append("http://mobile.belnovia.com/TrackByFlight.aspx?view=detail&al=");
		url.append(flightDetails.mAirline);
		url.append("&fn=");
		url.append(flightDetails.mFlightNumber);
		url.append("&arap=");
		url.append(flightDetails.mArriveAirport);

		try {
			Date arriveCompare = Flight.DATECOMPAREFORMAT
					.parse(flightDetails.mArriveCompare);
			url.append("&ardat=");
			url.append(Flight.QUERYFORMAT.format(arriveCompare));
			url.append("&artim=");
			url.append(Flight.QUERYTIMEFORMAT.format(arriveCompare));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return url.toString();
	}

	/**
	 * Builds the full plain-text status for mail: an intro with the link, then departure, any
	 * diversion and recovery, arrival, baggage and in-flight sections, and a closing line, with
	 * Elite added where Util.isElite holds.
	 */
	private String emailFlightMessage(UtilFlight flightDetails) {
		// get airline name
		AirlineDbHelper airlinesDb = new AirlineDbHelper(mCtx);
		airlinesDb.open();
		String flightName = airlinesDb.fetchAirlineName(flightDetails.mAirline) + " " + flightDetails.mFlightNumber;
		airlinesDb.close(); 

		StringBuilder message = new StringBuilder("");
		message.append("Here's a status update for my flight, ");
		message.append(flightName);
		message.append(", sent from my flightview");

		if (Util.isElite(mCtx)) {
			message.append(" Elite");
		}

		message.append(" Android App.  Check updates for it and track it on a map at ");

		message.append(url(flightDetails));

		message.append("\n\n");

		// Airline/Flight Number
		message.append(flightName);
		message.append("\n");

		// Status 
		message.append("Status: ");
		message.append(flightDetails.mFlightStatus);
		message.append("\n\n");

		// Departure
		AirportDbHelper airportsDb = new AirportDbHelper(mCtx);
		airportsDb.open();

		message.append("Departure: ");
		message.append(airportsDb.fetchAirportName(flightDetails.mDepartAirport));
		message.append("\n");

		message.append("Scheduled: ");
		message.append(flightDetails.mSchedDepart);
		message.append("\n");

		// Labels and data are newline-separated lists printed in pairs: L1\nL2 with D1\nD2 gives
		// the lines L1 D1 and L2 D2. Lists of different lengths print nothing, and without
		// combined data only the scheduled departure is repeated.
		if (flightDetails.mAllDepartLabels != null
				&& !flightDetails.mAllDepartLabels.equals("")
				&& flightDetails.mAllDepartData != null
				&& !flightDetails.mAllDepartData.equals("")) {

			final String[] labels = flightDetails.mAllDepartLabels.split("\n");
			final String[] data = flightDetails.mAllDepartData.split("\n");
			if (labels.length == data.length) {
				for (int i = 0; i < labels.length; i++) {
					message.append(labels[i]);
					message.append(" ");
					message.append(data[i]);
					message.append("\n");
				}
			}
		} else if (flightDetails.mSchedDepart != null
				&& !flightDetails.mSchedDepart.equals("")) {
			message.append("Scheduled Departure: ");
			message.append(flightDetails.mSchedDepart);
			message.append("\n");
		}

		if (flightDetails.mDepartTermGate != null
				&& !flightDetails.mDepartTermGate.equals("")) {
			message.append("Terminal-Gate: ");
			message.append(flightDetails.mDepartTermGate);
			message.append("\n");
		}

		message.append("\n");


		// Arrival
		message.append("Arrival: ");
		message.append(airportsDb.fetchAirportName(flightDetails.mArriveAirport));
		message.append("\n");

		message.append("Scheduled: ");
		message.append(flightDetails.mSchedArrive);
		message.append("\n");

		if (flightDetails.mFlightStatus != null && (flightDetails.mFlightStatus.contains("Diverted")
				|| flightDetails.mFlightStatus.contains("Recovered"))) {
			message.append("Diverted To: ");
			message.append(airportsDb.fetchAirportName(flightDetails.mDivertAirport));
			message.append("\n");

			if (flightDetails.mAllDivertLabels != null
					&& !flightDetails.mAllDivertLabels.equals("")
					&& flightDetails.mAllDivertData != null
					&& !flightDetails.mAllDivertData.equals("")) {

				final String[] labels = flightDetails.mAllDivertLabels
						.split("\n");
				final String[] data = flightDetails.mAllDivertData.split("\n");
				if (labels.length == data.length) {
					for (int i = 0; i < labels.length; i++) {
						message.append(labels[i]);
						message.append(" ");
						message.append(data[i]);
						message.append("\n");
					}
				}
			}

			message.append("\n");

		}

		if (flightDetails.mFlightStatus != null && flightDetails.mFlightStatus.contains("Recovered")) {
			message.append("Diversion Departure: ");
			message.append(airportsDb.fetchAirportName(flightDetails.mRecoverAirport));
			message.append("\n");

			if (flightDetails.mAllRecoverLabels != null
					&& !flightDetails.mAllRecoverLabels.equals("")
					&& flightDetails.mAllRecoverData != null
					&& !flightDetails.mAllRecoverData.equals("")) {

				final String[] labels = flightDetails.mAllRecoverLabels
						.split("\n");
				final String[] data = flightDetails.mAllRecoverData.split("\n");
				if (labels.length == data.length) {
					for (int i = 0; i < labels.length; i++) {
						message.append(labels[i]);
						message.append(" ");
						message.append(data[i]);
						message.append("\n");
					}
				}
			}

			message.append("Arrival: ");
			message.append(airportsDb.fetchAirportName(flightDetails.mArriveAirport));
			message.append("\n");
		}

		// The airport database is closed here; the remaining sections need no airport names.
		airportsDb.close();

		if (flightDetails.mAllArriveLabels != null
				&& !flightDetails.mAllArriveLabels.equals("")
				&& flightDetails.mAllArriveData != null
				&& !flightDetails.mAllArriveData.equals("")) {

			final String[] labels = flightDetails.mAllArriveLabels.split("\n");
			final String[] data = flightDetails.mAllArriveData.split("\n");
			if (labels.length == data.length) {
				for (int i = 0; i < labels.length; i++) {
					message.append(labels[i]);
					message.append(" ");
					message.append(data[i]);
					message.append("\n");
				}
			}
		}

		if (flightDetails.mArriveTermGate != null
				&& !flightDetails.mArriveTermGate.equals("")) {
			message.append("Terminal-Gate: ");
			message.append(flightDetails.mArriveTermGate);
			message.append("\n");
		}

		if (flightDetails.mBaggage != null
				&& !flightDetails.mBaggage.equals("")) {
			message.append("Baggage: ");
			message.append(flightDetails.mBaggage);
			message.append("\n");
		}

		message.append("\n");
		
		// The in-flight section appears when speed or altitude has text, and lists only the ones
		// that do.
		if ((flightDetails.mSpeed != null && !flightDetails.mSpeed.equals("")) ||
				(flightDetails.mAltitude != null && !flightDetails.mAltitude.equals(""))) {

			message.append("In-flight Details: ");
			message.append("\n");

			if (flightDetails.mAltitude != null
					&& !flightDetails.mAltitude.equals("")) {
				message.append("Altitude: ");
				message.append(flightDetails.mAltitude);
				message.append("\n");
			}
	
			if (flightDetails.mSpeed != null
					&& !flightDetails.mSpeed.equals("")) {
				message.append("Speed: ");
				message.append(flightDetails.mSpeed);
				message.append("\n");
			}

			message.append("\n");
		}

		message.append("Sent from my flightview");
		if (Util.isElite(mCtx)) {
			message.append(" Elite");
		}

		message.append(" App for Android.\n\n");

		message.append("Learn more about flightview's Mobile Apps and download the one for your mobile device at http://www.belnovia.com");

		return message.toString();
	}

	/**
	 * shortFlightMessage - builds the short sharing message
	 */
	private String shortFlightMessage(UtilFlight flightDetails) {
		// get airline name
		AirlineDbHelper db = new AirlineDbHelper(mCtx);
		db.open();
		String flightName = db.fetchAirlineName(flightDetails.mAirline) + " " + flightDetails.mFlightNumber;
		db.close();

		// One line for chat-style targets: airline name, number and status, then departure details
		// for Scheduled or Estimated statuses, otherwise the arrival label and value with any
		// gate, and finally the link.
		StringBuilder message = new StringBuilder("");
		message.append(flightName);
		message.append(" ");
		message.append(flightDetails.mFlightStatus);

		if (flightDetails.mFlightStatus != null && (flightDetails.mFlightStatus.contains("Scheduled")
				|| flightDetails.mFlightStatus.contains("Estimated"))) {
			// Departure prefers the current departure label and value, then the scheduled time;
			// the terminal-gate is added after either.
			if ((flightDetails.mDepartLabel != null) && (!flightDetails.mDepartLabel.equals(""))) {
				message.append(", ");
				message.append(flightDetails.mDepartLabel);
				message.append(" ");
				message.append(flightDetails.mDepartData);
			} else if ((flightDetails.mSchedDepart != null) && (!flightDetails.mSchedDepart.equals(""))) {
				message.append(", Scheduled Departure: ");
				message.append(flightDetails.mSchedDepart);
			}
			if (flightDetails.mDepartTermGate != null && !flightDetails.mDepartTermGate.equals("")) {
				message.append(", Term-Gate: ");
				message.append(flightDetails.mDepartTermGate);
			}
		} else {
			message.append(", ");
			message.append(flightDetails.mArriveLabel);
			message.append(" ");
			message.append(flightDetails.mArriveData);
			if (flightDetails.mArriveTermGate != null && !flightDetails.mArriveTermGate.equals("")) {
				message.append(", Term-Gate: ");
				message.append(flightDetails.mArriveTermGate);
			}
		}

		message.append(" ");
		message.append(url(flightDetails));

		return message.toString();
	}

	/**
	 * Handles item selections
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		// ActionBarHelper handles the home item first; the three items below then set handled
		// themselves, and anything still unhandled goes to the base class.
		boolean handled = false;

		// call the default - check if menu item home is selected
		handled = ActionBarHelper.onOptionsItemSelected(this, item, FlightViewPhoneActivity.class);

		switch (item.getItemId()) {
		// Pending notes and alert edits are saved before the user refresh starts, and the status
		// bar shows the updating text until the result redraws the tab.
		case R.id.menu_refresh:
			mUpdatingText.setVisibility(View.VISIBLE);
			mUpdatedLabelText.setVisibility(View.GONE);
			mUpdatedText.setVisibility(View.GONE);

			updateFlight();
			refreshFlight(false);
			handled = true;
			break;
		case R.id.menu_save_flight:
			// offer to add this flight to the current trip
			Bundle b = getIntent().getExtras();
			// A launch from a trip page carries the selected trip's name and id; with both present
			// the user is asked to save into that trip, and the dialog's buttons come back to
			// onSaveDialogPositiveClick and onSaveDialogNegativeClick.
			String selectedTripName = b.getString("selectedTripName");
			long selectedTripId = b.getLong("selectedTripId");

			if ((selectedTripName != null) && (selectedTripId != 0)) {
				SaveFlightDialogFragment saveFlightDialog = new SaveFlightDialogFragment();
				saveFlightDialog.setArguments(selectedTripId, selectedTripName, this);
				saveFlightDialog.show(getSupportFragmentManager(), "save_flight_to_trip");
			} else {
				// If no current trip, show dialog to create a new one, or add to an existing one
				handleSaveFlightAction();
			}

			handled = true;
			break;
		case R.id.menu_share:

			// A base send intent holds the subject and the full message; each installed send
			// target then gets its own intent with the text suited to it, and all of them go into
			// one chooser.
			Intent shortSharingIntent = new Intent(Intent.ACTION_SEND);
			shortSharingIntent.setType("text/plain");

			if ((mFlight != null) && (mFlight.mAirline != null)) {
				// The subject reads the app name, with Elite where it applies, then the airline
				// name, flight number and the departure-arrival airport pair.
				StringBuilder subj = new StringBuilder();
				subj.append("Flight Status from flightview");
				if (Util.isElite(mCtx)) {
					subj.append(" Elite");
				}
				subj.append(": ");

				AirlineDbHelper db = new AirlineDbHelper(this);
				db.open();

				final String flightName = db.fetchAirlineName(mFlight.mAirline) + " " + mFlight.mFlightNumber;
				db.close();

				subj.append(flightName);
				subj.append(" ");
				subj.append(mFlight.mDepartAirport).append("-")
				.append(mFlight.mArriveAirport);

				// set subject for Email
				shortSharingIntent.putExtra(Intent.EXTRA_SUBJECT, subj.toString());

				String url = url(mFlight);
				String shortMessage = shortFlightMessage(mFlight);

				// put together extra text
				StringBuilder extra = new StringBuilder();
				extra.append(emailFlightMessage(mFlight));
				
				shortSharingIntent.putExtra(Intent.EXTRA_TEXT, extra.toString());

				PackageManager manager = getPackageManager();
				List<Intent> intentList = new ArrayList<Intent>();

				// Targets are sorted by lower-cased label and package name: the listed packages
				// are left out, labels naming chat or message apps get the short message, labels
				// containing mail get the full message with subject, and the rest get the short
				// message with subject. Two composer activities matched by class name are also
				// bound to that exact component and keep their own label and icon.
				List<ResolveInfo> activities = getPackageManager().queryIntentActivities(shortSharingIntent, 0);
				if (!activities.isEmpty()) {
					for (ResolveInfo info : activities) {
						String label = String.valueOf(info.activityInfo.loadLabel(getPackageManager())).toLowerCase();
						String pn = info.activityInfo.packageName;

						Intent targetIntent = new Intent(Intent.ACTION_SEND);
						targetIntent.setType("text/plain");

						if (TextUtils.equals(label, "facebook")) {
							targetIntent.setPackage(pn);
							targetIntent.putExtra(Intent.EXTRA_SUBJECT, shortSharingIntent.getStringExtra(Intent.EXTRA_SUBJECT));
							targetIntent.putExtra(Intent.EXTRA_TEXT, url + " Extra text\n and then some!");
							intentList.add(targetIntent);
						} else if (TextUtils.equals(pn, "com.google.android.apps.docs")) {
							// Google Drive is not offered
						} else if (pn != null && pn.contains("dropbox")) {
							// Dropbox is not offered
						} else if (pn != null && pn.contains("feedly")) {
							// Feedly is not offered
						} else if (pn != null && pn.contains("nextdoor")) {
							// Nextdoor is not offered
						} else if (pn != null && pn.contains("feedly")) {
							// Feedly is not offered
						} else {
							if (label != null
									&& (label.contains("twitter")
											|| label.contains("message")
											|| label.contains("tweet") 
											|| label.contains("hangout")
											|| label.contains("messenger")
											|| label.contains("google+")
											|| label.contains("slack"))) {

								if (TextUtils.equals(info.activityInfo.name,
										"com.twitter.android.composer.ComposerActivity")) {
									// for tweets
									targetIntent.setPackage(pn);
									targetIntent.putExtra(Intent.EXTRA_TEXT, shortMessage);
									targetIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
									intentList.add(new LabeledIntent(targetIntent, pn, info.loadLabel(manager), info.icon));
								} else if (TextUtils.equals(info.activityInfo.name, "com.twitter.android.DMActivity")) {
									// for direct messages
									targetIntent.setPackage(pn);
									targetIntent.putExtra(Intent.EXTRA_TEXT, shortMessage);
									targetIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
									intentList.add(new LabeledIntent(targetIntent, pn, info.loadLabel(manager), info.icon));
								} else {
									targetIntent.setPackage(pn);
									targetIntent.putExtra(Intent.EXTRA_SUBJECT, shortSharingIntent.getStringExtra(Intent.EXTRA_SUBJECT));
									targetIntent.putExtra(Intent.EXTRA_TEXT, shortMessage);
									intentList.add(targetIntent);
								}
								Log.d("ShareShort", label + " " + pn + " " + info.activityInfo.name);
							} else if (label != null && label.contains("mail")) {
								// mail apps get the full message
								targetIntent.setPackage(pn);
								targetIntent.putExtra(Intent.EXTRA_SUBJECT, shortSharingIntent.getStringExtra(Intent.EXTRA_SUBJECT));
								targetIntent.putExtra(Intent.EXTRA_TEXT, shortSharingIntent.getStringExtra(Intent.EXTRA_TEXT));
								intentList.add(targetIntent);
							} else {

								// Any other Android Message - extra options
								targetIntent.setPackage(pn);
								targetIntent.putExtra(Intent.EXTRA_SUBJECT, shortSharingIntent.getStringExtra(Intent.EXTRA_SUBJECT));
								targetIntent.putExtra(Intent.EXTRA_TEXT, shortMessage);
								intentList.add(targetIntent);

								Log.d("ShareOther", label + " " + pn + " " + info.activityInfo.name);
							}
						}

					}

					// An extra Calendar entry aimed at CalendarDialogActivity in this app carries
					// the subject, the full message and the flight's extras.
					Intent fi = new Intent(Intent.ACTION_SEND);
					fi.setType("text/plain");
					fi.setPackage(getPackageName());
					fi.putExtra(Intent.EXTRA_SUBJECT, shortSharingIntent.getStringExtra(Intent.EXTRA_SUBJECT));
					fi.putExtra(Intent.EXTRA_TEXT, shortSharingIntent.getStringExtra(Intent.EXTRA_TEXT));
					fi.setClassName(getPackageName(), CalendarDialogActivity.class.getName());
					mFlight.populateIntent(fi);
					intentList.add(new LabeledIntent(fi, getPackageName(), "Calendar", R.drawable.calendar));

					// The first collected intent becomes the chooser's main target and the rest
					// are offered through EXTRA_INITIAL_INTENTS; the Calendar entry makes sure the
					// list is never empty here.
					Intent chooser = Intent.createChooser(intentList.remove(0), "Share flight " + flightName);
					chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[0]));
					startActivity(chooser);
				}
			}

			handled = true;
			break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves pending notes and alert edits before the default handling closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			updateFlight();
		return super.onKeyDown(keyCode, event);
	}

	// ===========================================================
	// Database
	// ===========================================================

	void updateFlight() {
		// Writes pending notes, alert and calendar to the stored row. It returns early without a
		// row id, or when every pending value is null or equal to the stored one. After the write,
		// on devices that Util.isFcmCapable accepts, a changed alert enables or disables server
		// alerts for the flight.
		if (mRowId != null) {
			if (mNewNotes == null
					|| mNewNotes.equals(mFlight.mNotes)) {
				if (mNewAlert == null
						|| mNewAlert.equals(mFlight.mAlert)) {
					if (mNewCalendar == null
							|| mNewCalendar.equals(mFlight.mCalendar)) {
						return;
					}
				}
			}

			// The old alert is kept so that the registration step below runs only on an actual
			// change.
			final String oldAlert = mFlight.mAlert;

			// Update already existing record
			mFlight.mNotes = mNewNotes;
			mFlight.mAlert = mNewAlert;
			mFlight.mCalendar = mNewCalendar;

			// Only these columns are written, and the row is named by its _id.
			ContentValues vals = new ContentValues();
			vals.put("_id", mRowId);
			vals.put("notes", mNewNotes);
			vals.put("alert", mNewAlert);
			vals.put("calendar", mNewCalendar);

			FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
			db.open();

			// The database is closed even if the write throws; a failure is otherwise only
			// printed.
			try {
				db.updateFlight(vals, mUpdateFlightHandler);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				db.close();
			}

			// An alert of 1 registers the flight with the alert server; any other new value
			// unregisters it.
			if (Util.isFcmCapable(mCtx) && !mNewAlert.equals(oldAlert)) {
				if (mNewAlert.equals("1")) {
					Log.d("SingleFlight",
							"updateFlight() - enabling c2dm alert for: "
									+ mFlight.mAirline + mFlight.mFlightNumber);

					// register with app server for flight alerts
					FnasRegistrar.enableAlert(mCtx, mFlight);
				} else {
					Log.d("SingleFlight",
							"updateFlight() - disabling c2dm alert for: "
									+ mFlight.mAirline + mFlight.mFlightNumber);

					// unregister with app server for flight alerts
					FnasRegistrar.disableAlert(mCtx, mFlight);
				}
			}
		}
	}

	// ===========================================================
	// Activity state
	// ===========================================================

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The tab, row id, flight fields, measurements, offline state and last refresh time go
		// into the bundle that onCreate reads back; with a row id the pending edits are also
		// written to the database.
		outState.putInt("tab", mTab);
		if (mRowId != null) {
			outState.putLong("_id", mRowId);
			updateFlight();
		}

		if (mFlight != null) {
			outState = mFlight.populateBundle(outState);
		}

		outState.putInt("titlebarheight", mTitleBarHeight);
		outState.putInt("bottombarheightlandscape",
				mBottomBarHeightLandscape);
		outState.putInt("bottombarheightportrait",
				mBottomBarHeightPortrait);
		outState.putInt("heightdifference", mHeightDifference);

		if (mOffline != null) {
			outState.putBoolean("offline", mOffline);
		}

		if (mLastRefresh != null) {
			outState.putString(LAST_REFRESH_TIME, String.valueOf(mLastRefresh.getTime()));
		}
	}

	@Override
	protected void onDestroy() {
		// Dismisses any remaining dialog or spinner and detaches listeners before the activity
		// goes away.
		destroyProgress(mProgress);
		cleanup();

		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Stops the spinner and the timer, takes the notes text as shown into mNewNotes, saves the
		// pending edits and detaches listeners; onResume rebuilds all of this.
		destroyProgress(mProgress);
		destroyTimer();

		if (mNotesText != null) {
			mNewNotes = mNotesText.getText().toString();
		}

		updateFlight();
		cleanup();

		super.onPause();
	}

	// Detach listeners from the current views
	protected void cleanup() {
		// Clears the listener on each view that loadView may have given one, looked up by id in
		// the current layout, and skips views this layout lacks; removing the notes watcher here
		// keeps the next loadView from adding a second one.
		View statusBar = findViewById(R.id.statusbar);
		if (statusBar != null) {
			statusBar.setOnClickListener(null);
		}

		if (mDetailsText != null) {
			mDetailsText.setOnClickListener(null);
			mDetailsText = null;
		}

		if (mMapText != null) {
			mMapText.setOnClickListener(null);
			mMapText = null;
		}

		if (mOptionsText != null) {
			mOptionsText.setOnClickListener(null);
			mOptionsText = null;
		}

		View departAirportLayout = findViewById(R.id.elite_departairportlayout);
		if (departAirportLayout != null) {
			departAirportLayout.setOnClickListener(null);
		}

		View arriveAirportLayout = findViewById(R.id.elite_arriveairportlayout);
		if (arriveAirportLayout != null) {
			arriveAirportLayout.setOnClickListener(null);
		}

		View divertAirportLayout = findViewById(R.id.divertairportlayout);
		if (divertAirportLayout != null) {
			divertAirportLayout.setOnClickListener(null);
		}

		View recoverAirportLayout = findViewById(R.id.recoverairportlayout);
		if (recoverAirportLayout != null) {
			recoverAirportLayout.setOnClickListener(null);
		}

		View arriveAirport2Layout = findViewById(R.id.arriveairport2layout);
		if (arriveAirport2Layout != null) {
			arriveAirport2Layout.setOnClickListener(null);
		}

		View elitearriveWeatherLayout = findViewById(R.id.elite_arriveweatherlayout);
		if (elitearriveWeatherLayout != null) {
			elitearriveWeatherLayout.setOnClickListener(null);
		}

		View standardearriveWeatherLayout = findViewById(R.id.arriveweatherlayout);
		if (standardearriveWeatherLayout != null) {
			standardearriveWeatherLayout.setOnClickListener(null);
		}

		View elitedepartWeatherLayout = findViewById(R.id.elite_departweatherlayout);
		if (elitedepartWeatherLayout != null) {
			elitedepartWeatherLayout.setOnClickListener(null);
		}

		View standarddepartWeatherLayout = findViewById(R.id.departweatherlayout);
		if (standarddepartWeatherLayout != null) {
			standarddepartWeatherLayout.setOnClickListener(null);
		}

		// The notes field and alert toggle are found again and then set to null, so the null
		// checks in the tab switches see no options views until loadView runs.
		mNotesText = (TextView) findViewById(R.id.notes);
		if (mNotesText != null) {
			mNotesText.removeTextChangedListener(mNotesWatcher);
			mNotesText = null;
		}

		mAlertToggle = (ToggleButton) findViewById(R.id.alerts);
		if (mAlertToggle != null) {
			mAlertToggle.setOnCheckedChangeListener(null);
			mAlertToggle = null;
		}

	}

	//
	// Fragment callbacks
	//

	public Map<String, String> getDfpTargetingParameters() {
		// Ad targeting for this page: page id, airline and both airports always, the departure and
		// arrival schedule statuses only when non-empty, and the mapped flight status when
		// Flight.getStatusMapping returns one.
		final Map<String, String> params = new HashMap<String, String>();
		params.put("pageid", "SFR");
		params.put("al", mFlight.mAirline);
		params.put("depapt", mFlight.mDepartAirport);

		String departSchedStatus = mFlight.mDepartSchedStatus;
		if (departSchedStatus != null && !departSchedStatus.equals("")) {
			params.put("depstat", departSchedStatus);
		}

		params.put("arrapt", mFlight.mArriveAirport);

		String arriveSchedStatus = mFlight.mArriveSchedStatus;
		if (arriveSchedStatus != null && !arriveSchedStatus.equals("")) {
			params.put("arrstat", arriveSchedStatus);
		}

		String flightStatusName = Flight.getStatusMapping(mFlight.mFlightStatus);
		if (flightStatusName != null) {
			params.put("fltstat", flightStatusName);
		}

		return params;
	}

	/**
	 * Map download bound to this activity and the current flight; its size comes from
	 * calculateMapSize, and the result is applied only while the map tab is showing.
	 */
	private class PhoneDownloadFlightMapTask extends DownloadFlightMapTask {

		public PhoneDownloadFlightMapTask() {
			super(SingleFlight.this, SingleFlight.this.mFlight);
		}

		protected void calculateMapSize() {
			// Width is the display width; height is the display height minus the saved title bar,
			// the bottom bar for the current orientation and the height difference. A 1920-pixel
			// display with 100, 150 and 70 gives 1600.
			if (Util.getOrientation(SingleFlight.this) == Configuration.ORIENTATION_PORTRAIT) {
				mWidth = getWindowManager().getDefaultDisplay().getWidth();
				mHeight = getWindowManager().getDefaultDisplay().getHeight()
						- mTitleBarHeight - mBottomBarHeightPortrait
						- mHeightDifference;
			} else {
				mWidth = getWindowManager().getDefaultDisplay().getWidth();
				mHeight = getWindowManager().getDefaultDisplay().getHeight()
						- mTitleBarHeight - mBottomBarHeightLandscape
						- mHeightDifference;
			}
			Log.d("PhoneDLFlightMapTask", "calculateMapSize() - width=" + mWidth + ", height=" + mHeight);
		}

		protected void onPostExecute(Bitmap result) {
			// A map that arrives after the user has left the map tab is not shown.
			if (mTab == TAB_MAP) {
				// super applies the downloaded result; the status bar then drops the updating text
				// and shows the current time, labelled Offline in red or Updated in white.
				super.onPostExecute(result);

				mUpdatingText.setVisibility(View.GONE);
				mUpdatedLabelText.setVisibility(View.VISIBLE);
				mUpdatedText.setVisibility(View.VISIBLE);

				if (mOffline) {
					mUpdatedLabelText.setText("Offline: ");
					mUpdatedLabelText.setTextColor(getResources().getColor(R.color.fv_red));
				} else {
					mUpdatedLabelText.setText("Updated: ");
					mUpdatedLabelText.setTextColor(getResources().getColor(android.R.color.white));
				}

				// The updated view is looked up again from the current layout before its text is
				// set.
				mUpdatedText = (TextView) findViewById(R.id.updated);

				Date now = new Date();
				Log.d("PhoneDLFlightMapTask", "onPostExecute() - using current date for status bar");
				
				mUpdatedText.setText(Util.formatUpdatedBottomTime(now, SingleFlight.this.mCtx));
			} else {
				Log.d("PhoneDLFlightMapTask", "not showing map, we are not on the map tab");
			}
		}
	}

	/**
	 * Copies the notes text into mNewNotes on every change, including the setText made by
	 * loadView; updateFlight compares it with the stored notes.
	 */
	class NotesTextChangedListener implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			mNewNotes = s.toString();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The button index of the dialog is treated as a row of the trip list.
		handleTripDialogSelection(which);
	}
		
	@Override
	public void onItemClick(AdapterView<?> av, View view, int position, long id) {
		// The trip chooser closes before the chosen row is added.
		if (mTripSelectionDialog != null) {
			mTripSelectionDialog.dismiss();
		}
		
		handleTripDialogSelection(position);
	}
	
	protected void handleTripDialogSelection(int which) {
		// Each adapter row is a map whose _id string is the trip's row id; Long.valueOf parses it,
		// and addToTrip opens SingleTrip for that trip, or a new trip named after the arrival city
		// when the id is -1.
		HashMap<String, String> map = (HashMap<String, String>) mTripListAdapter.getItem(which);
		String tripId = map.get("_id");
		addToTrip(Long.valueOf(tripId).longValue());
	}
	
	public void handleSaveFlightAction() {
		// Builds a dialog without a title that lists trips from TripChooser; a tap on a row comes
		// back to onItemClick, with this activity as the list listener.
		Log.d(TAG, "handleSaveFlightAction()");
		TripChooser tripChooser = new TripChooser();
		mTripListAdapter = tripChooser.getTripListAdapter(mCtx, R.layout.tripchooser_row);
		
		mTripSelectionDialog = new Dialog(mCtx, R.style.Dialog);
		mTripSelectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mTripSelectionDialog.setContentView(R.layout.dialog_listview_title);
		ListView list = (ListView) mTripSelectionDialog.findViewById(R.id.list);
		list.setAdapter(mTripListAdapter);
		list.setOnItemClickListener(this);
		mTripSelectionDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		mTripSelectionDialog.show();
	}
	

	//===========================================================
	// Tabs
	//===========================================================

	/**
	 * Selects the details tab at the top of the screen.
	 */
	protected void detailsTabSelected() {
		Log.d("SingleFlight", "detailsTabSelected() - called");
		
		// When leaving the options tab while the notes field holds the keyboard, the keyboard is
		// hidden and the text saved. The details tab then reloads the flight through
		// populateFields so it shows the stored data.
		if (mTab == TAB_OPTIONS && mNotesText != null && mNotesText.isInputMethodTarget()) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(mNotesText.getWindowToken(), 0);

			mNewNotes = mNotesText.getText().toString();

			updateFlight();
		}

		mTab = TAB_DETAILS;

		updateFlight();
		populateFields();
		cleanup();
		loadView(false);
	}
	
	/**
	 * Selects the map tab at the top of the screen.
	 */
	protected void mapTabSelected() {
		Log.d("SingleFlight", "mapTabSelected() - called");
		
		if (mTab == TAB_OPTIONS && mNotesText != null && mNotesText.isInputMethodTarget()) {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(mNotesText.getWindowToken(), 0);

			mNewNotes = mNotesText.getText().toString();
		}

		// Pending edits are saved before the layout changes.
		updateFlight();

		// Measures the current layout before it is replaced: mHeight and mWidth come from the
		// drawing rectangle of the bottom bar's parent, and mHeightDifference is the rest of the
		// display height.
		View bottomBar = findViewById(R.id.bottombar);
		if (bottomBar != null) {
			View r = (View) bottomBar.getParent();

			Rect rect = new Rect();
			r.getDrawingRect(rect);

			mHeight = rect.height();
			mWidth = rect.width();

			mHeightDifference = getWindowManager().getDefaultDisplay()
					.getHeight() - mHeight;
		}

		mBottomBarHeightPortrait = bottomBar.getHeight();

		// The free version adds 52 density-independent pixels to the portrait bottom bar, 104
		// pixels at a density of 2.0; the map height then loses the bar height for the current
		// orientation.
		if (Util.isFree(mCtx)) {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			mBottomBarHeightPortrait += 52 * metrics.density;
		}

		mBottomBarHeightLandscape = bottomBar.getHeight();

		if (Util.getOrientation((Activity) mCtx) == Configuration.ORIENTATION_PORTRAIT) {
			mHeight -= mBottomBarHeightPortrait;
		} else {
			mHeight -= mBottomBarHeightLandscape;
		}

		mTab = TAB_MAP;

		cleanup();
		loadView(false);
	}
	
	/**
	 * Selects the options tab at the top of the screen.
	 */
	protected void optionsTabSelected() {
		Log.d("SingleFlight", "optionsTabSelected() - called");
		
		// Saves pending edits and shows the options tab; loadView wires up the notes field and the
		// alert toggle.
		updateFlight();
		
		mTab = TAB_OPTIONS;

		cleanup();
		loadView(false);
		
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// When the given tab is selected, show the tab contents in the shared content view

		switch (tab.getPosition()) {

		case TAB_DETAILS:
			detailsTabSelected();
			break;
			
		case TAB_MAP:
			mapTabSelected();
			break;
			
		case TAB_OPTIONS:
			optionsTabSelected();
			break;
		}
		
		// Ads follow the selected tab only after the first onResume; before that, onResume loads
		// them for mTab.
		if (mOnResumeCalled) {
			loadAds(tab.getPosition());
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	
	/**
	 * Free version only: the map tab in landscape hides the ad container, the map tab in portrait
	 * loads ads with the page id and the extra true flag, and other tabs load them with airport,
	 * airline and status targeting. Other versions always hide the container.
	 */
	protected void loadAds(int tabPosition) {
		// only do this if we're on the free version of flightview
		if (Util.isFree(mCtx)) {
			final int orientation = Util.getOrientation(this);
			
			// we should only hide the ad if we are on the map page, and in landscape mode
			if (tabPosition == TAB_MAP && orientation == Configuration.ORIENTATION_LANDSCAPE) {
				View mAdLayoutContainer = findViewById(R.id.adplaceholder);
				if (mAdLayoutContainer != null) {
					mAdLayoutContainer.setVisibility(View.GONE);
				}
				
			} else {
				Map<String, String> customTargeting = null;			
				if (tabPosition == TAB_MAP && orientation == Configuration.ORIENTATION_PORTRAIT) {
					customTargeting = new HashMap<String, String>();
					customTargeting.put("depapt", mFlight.mDepartAirport);
					customTargeting.put("arrapt", mFlight.mArriveAirport);
					customTargeting.put("al", mFlight.mAirline);
					customTargeting.put("fltstat", mFlight.mFlightStatus);
					customTargeting.put("pageid", "SFR");
					mAdHelper.loadAdLayout(customTargeting, true);				
				} else {
					customTargeting = new HashMap<String, String>();
					customTargeting.put("depapt", mFlight.mDepartAirport);
					customTargeting.put("arrapt", mFlight.mArriveAirport);
					customTargeting.put("al", mFlight.mAirline);
					customTargeting.put("fltstat", mFlight.mFlightStatus);
					mAdHelper.loadAdLayout(customTargeting);
				}
			}
		} else {
			View mAdLayoutContainer = findViewById(R.id.adplaceholder);
			if (mAdLayoutContainer != null) {
				mAdLayoutContainer.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onSaveDialogPositiveClick(DialogFragment dialog, long tripId) {
		// The positive button adds the flight to the trip offered by the dialog.
		addToTrip(tripId);
	}

	@Override
	public void onSaveDialogNegativeClick(DialogFragment dialog) {
		// The negative button falls back to the full trip chooser.
		handleSaveFlightAction();
	}

   
	@Override 
	public String getAnalyticsScreenName() {
		// Screen name reported to analytics for this page.
		return getString(R.string.screen_flight_singleleg);
	}
	
	@Override
	public HitInfo getAnalyticsHitInfo() {
		// Without a flight no hit info is sent; otherwise it carries the airline and both airport
		// codes.
		HitInfo hitInfo = null;
		
		if (mFlight != null) {
			hitInfo = new HitInfo();
			hitInfo.setAirlineCode(mFlight.mAirline);
			hitInfo.setDepartureAirportCode(mFlight.mDepartAirport);
			hitInfo.setArrivalAirportCode(mFlight.mArriveAirport);
		}
		
		return hitInfo;
	}

}

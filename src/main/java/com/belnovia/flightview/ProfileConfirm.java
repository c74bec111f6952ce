/*
 * Shows a profile confirmation screen where the user reviews first and last name, home region, the
 * offers opt-in, home airport and preferred airline, then submits them as a profile update or, in
 * a Facebook confirm, as a Facebook registration. onCreate merges intent extras, stored
 * preferences and saved instance state into the m...Edited fields. loadView rebuilds the whole
 * layout from those fields, so widget text must be copied back first, through saveEditedFields or
 * mLoadViewHandler. onResume starts a repeating refresh timer, a background location lookup and a
 * profile fetch, and their results reach main-thread handlers that can call loadView again. Save
 * results arrive on mUpdateHandler or mFacebookRegisterHandler, which copy the returned values
 * into preferences and finish the activity.
 */
package com.belnovia.flightview;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.view.ActionMode;

import com.belnovia.common.BaseAppCompatActivity;
import com.belnovia.common.LocationHelper;
import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.search.SearchResults;
import com.belnovia.search.SearchType;
import com.belnovia.userdb.UserDbApi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileConfirm extends BaseAppCompatActivity {
	/**
	 * Request code for the SearchResults activity started by handleIntent; onActivityResult only
	 * passes the result on to super.
	 */
	private final static int						SEARCH_RESULT					= 1;

	// search suggest selected intent action
	public static final String ACTION_SEARCH_SELECTED = "com.belnovia.search.SELECTED";

	// flight selected key
	public static final String LOOKUP_SELECTION = "lookup_selection";

	// members
	private static final String TAG = ProfileConfirm.class.getSimpleName();

	private Context mCtx = null;
	/**
	 * Read-only on screen; set from the extras, from preferences, or from a save result.
	 */
	private String mEmailReceived = "";
	/**
	 * Comma-and-space separated list that onCreate sorts before it is shown.
	 */
	private String mAlternatesReceived = "";
	/**
	 * The m...Edited fields keep the user's values across the repeated rebuilds done by loadView,
	 * which copies them back into fresh widgets each time.
	 */
	private String mFirstEdited = "";
	private String mLastEdited = "";
	private String mHomeEdited = "";
	private boolean mAllowOffersEdited = false;
	/**
	 * loadView passes this to fetchAirportDisplayName, and setLookupSelection sets it to a raw
	 * search result.
	 */
	private String mAirportEdited = "";
	private String mAirlineEdited = "";
	private EditText mFirstEdit = null;
	private EditText mLastEdit = null;
	private ToggleButton mAllowOffersToggleButton = null;
	private TextView mEmailText = null;
	private TextView mAlternateEmailsText = null;

	/**
	 * These widgets are replaced by each loadView call, so references to them are valid only until
	 * the next rebuild.
	 */
	private EditText mAirline = null;
	private EditText mAirport = null;
	private EditText mHome = null;

	ActionMode mActionMode = null; //CAB content action bar
	private ProgressDialog mProgress = null;
	private ProgressDialog mProgressLocation = null;
	private UserDbApi mGetProfile = null;
	private UserDbApi mSetProfile = null;
	private UserDbApi mFacebookRegister = null;
	/**
	 * Non-null only between createTimer in onResume and destroyTimer in onPause.
	 */
	private Timer mTimer = null;
	/**
	 * Set at the start of a submit and cleared only on the missing-home path and on a failed save
	 * that shows the error dialog.
	 */
	private boolean mSaved = false;
	/**
	 * Records the argument of the current save; the result handlers read it to decide between a
	 * dialog and an immediate finish.
	 */
	private boolean mNoDialog = false;
	/**
	 * Chooses the Facebook register path over the profile update path, and also hides the welcome
	 * text in loadView.
	 */
	private boolean mFacebookConfirm = false;
	private String mAccessToken = null;
	private String mHomeText = "";

	//create timer
	private void createTimer() {
		Log.i(TAG, "create timer - begin");

		// The null check keeps a single timer even if onResume runs without a matching onPause.
		if (mTimer == null) {

			Util.FVPreferences prefs = Util.readPreferences(mCtx);

			// get the current time and set it back by the profile interval
			Date current = new Date();
			// Example: with an interval of 300 seconds the start time is now minus 300000 ms, and
			// the same 300000 ms is passed as the period.
			current.setTime(current.getTime() - prefs.mProfileAttemptIntervalMinimumSeconds * 1000);
			mTimer = Util.createRefreshTimer(new ProfileTimerTask(),
					current,
					prefs.mProfileAttemptIntervalMinimumSeconds * 1000);


		}

		Log.i(TAG, "create timer - end");

	}

	// destroy timer
	private void destroyTimer() {
		if (mTimer != null) {
			Log.i(TAG, "stopping timer");
			// A cancelled java.util.Timer cannot take new tasks, so the field is nulled and
			// createTimer builds a new one on the next resume.
			mTimer.cancel();
			mTimer.purge();
			mTimer = null;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Stored first because every helper and handler below works through mCtx.
		mCtx = this;

		// Extras carry the Facebook flag, access token, names and email from the launching
		// activity.
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			if (bundle.containsKey("facebook")) {
				mFacebookConfirm = bundle.getBoolean("facebook");
			}

			if (bundle.containsKey("AccessToken")) {
				mAccessToken = bundle.getString("AccessToken");
			}

			if (bundle.containsKey("firstname")) {
				mFirstEdited = bundle.getString("firstname");
			}

			if (bundle.containsKey("lastname")) {
				mLastEdited = bundle.getString("lastname");
			}

			if (bundle.containsKey("email")) {
				mEmailReceived = bundle.getString("email");
			}
		}

		// Only a non-Facebook confirm fetches the profile. mGetHandler acts only on messages whose
		// what is USERDB_RETRIEVEUSERPROFILE, matching the code passed here.
		if (!mFacebookConfirm) {

			Bundle params = new Bundle();
			params.putString("_Caller", "EditProfile");
			mGetProfile = new UserDbApi(mCtx, mGetHandler, UserDbApi.USERDB_RETRIEVEUSERPROFILE, null);
		}

		// Later sources win. Preferences replace the name and email read from the extras, except
		// in a Facebook confirm, and saved instance state replaces the preferences below.
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		if (!mFacebookConfirm) {
			mFirstEdited = prefs.mFirst;
			mLastEdited = prefs.mLast;
			mEmailReceived = prefs.mEmail;
		}
		mHomeEdited = prefs.mHome;
		mAllowOffersEdited = prefs.mAllowOffers;
		// format alternates
		mAlternatesReceived = prefs.mAlternateEmails;
		if (mAlternatesReceived != null){
			String[] items = mAlternatesReceived.split(", ");

			List<String> sortedList = new ArrayList<String>();
			for (int k=0; k<items.length; k++){
				sortedList.add( items[k]);
			}
			Collections.sort(sortedList);
			mAlternatesReceived = "";
			for (int aIdx=0; aIdx<sortedList.size(); aIdx++){
				if (aIdx != 0){
					mAlternatesReceived += ", ";
				}
				mAlternatesReceived += sortedList.get(aIdx);
			}

		}
		mAirportEdited = prefs.mAirport;
		mAirlineEdited = prefs.mAirline;

		// Restored widget text; the airport and airline entries go through the database
		// display-name lookup only when non-empty.
		if (savedInstanceState != null) {
			// get first name
			if (savedInstanceState.containsKey("first")) {
				mFirstEdited = savedInstanceState.getString("first");
			}
			if (savedInstanceState.containsKey("last")) {
				mLastEdited = savedInstanceState.getString("last");
			}
			if (savedInstanceState.containsKey("home")) {
				mHomeEdited = savedInstanceState.getString("home");
			}
			if (savedInstanceState.containsKey("optin")) {
				mAllowOffersEdited = savedInstanceState.getBoolean("optin");
			}
			if (savedInstanceState.containsKey("airport")) {
				String airportCode = savedInstanceState.getString("airport");
				if (airportCode != null && !airportCode.equals("")) {
					AirportDbHelper dbHelper = new AirportDbHelper(mCtx);
					dbHelper.open();
					mAirportEdited = dbHelper.fetchAirportDisplayName(airportCode);
					dbHelper.close();
				}
			}
			if (savedInstanceState.containsKey("airline")) {
				String airlineCode = savedInstanceState.getString("airline");
				if (airlineCode != null && !airlineCode.equals("")) {
					AirlineDbHelper dbHelper = new AirlineDbHelper(mCtx);
					dbHelper.open();
					mAirlineEdited = dbHelper.fetchAirlineDisplayName(airlineCode);
					dbHelper.close();
				}
			}
			// get facebook confirm
			if (savedInstanceState.containsKey("facebook")) {
				mFacebookConfirm = savedInstanceState.getBoolean("facebook");
			}
			if (savedInstanceState.containsKey("AccessToken")) {
				mAccessToken = savedInstanceState.getString("AccessToken");
			}
		}

		// The layout is not set here; onResume builds it through loadView.
		super.onCreate(savedInstanceState);
	}

	/**
	 * The result arrives on mHandler as message what USERDB_RETRIEVEUSERPROFILE. This runs from
	 * onResume and from the timer thread.
	 */
	private void refresh() {
		Bundle params = new Bundle();
		params.putString("_Caller", "ViewProfile");
		new UserDbApi(mCtx, mHandler, UserDbApi.USERDB_RETRIEVEUSERPROFILE, params);
	}

	@Override
	protected void onResume() {
		// Order matters: the location dialog is shown and its thread started, then the layout is
		// built, then the profile fetch is sent. The location result posts to a main-thread
		// handler, so it cannot rebuild the view before this method returns.
		createTimer();
		getLocation();
		loadView();
		refresh();
		super.onResume();
	}

	@Override
	protected void onPause(){
		// Stops timed refreshes while the screen is not in the foreground.
		destroyTimer();
		super.onPause();
	}

	@Override
	protected void onStop(){
		super.onStop();

		// Leaving the screen marks the profile confirmed whether or not a save happened, the same
		// as the cancel button.
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		prefs.mProfileConfirmed = true;
		Util.writePreferences(mCtx, prefs);
	}

	/**
	 * Sets the content view again on every call, creating new widgets and listeners. Any typed
	 * text not yet copied into the m...Edited fields is lost.
	 */
	private void loadView() {
		// set the view
		setContentView(R.layout.profileconfirm);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			setupToolbar(actionBar, "My Profile", true, false);
		}

		TextView mWelcomeText = (TextView) findViewById(R.id.welcome);
		TextView mConfirmText = (TextView) findViewById(R.id.confirm);
		if (mFacebookConfirm) {
			mWelcomeText.setVisibility(View.GONE);
			mConfirmText.setText(R.string.facebooksave);
		} else {
			mWelcomeText.setVisibility(View.VISIBLE);
			// The welcome string's VERSION placeholder is replaced by the app version.
			mWelcomeText.setText(getString(R.string.welcome).replace("VERSION",
					Util.getAppVersion(mCtx)));
			mConfirmText.setText(R.string.pleaseconfirm);
		}

		// First Name
		mFirstEdit = (EditText) findViewById(R.id.firstname);
		mFirstEdit.setText(mFirstEdited);

		// Last Name
		mLastEdit = (EditText) findViewById(R.id.lastname);
		mLastEdit.setText(mLastEdited);


		mAllowOffersToggleButton = (ToggleButton) findViewById(R.id.optin);
		// Every rebuild sets the opt-in toggle from the stored flag, and the flag follows the
		// toggle.
		mAllowOffersToggleButton.setEnabled(true);
		mAllowOffersToggleButton.setChecked(mAllowOffersEdited);
		mAllowOffersToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mAllowOffersEdited = isChecked;
			}
		});

		// Email Address
		mEmailText = (TextView) findViewById(R.id.email);
		mEmailText.setText(mEmailReceived);

		// Alternate Emails
		mAlternateEmailsText = (TextView) findViewById(R.id.alternates);
		mAlternateEmailsText.setText(mAlternatesReceived);

		TextView.OnEditorActionListener onEditorAction =
				new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_NULL) {
							if (event.getAction() == KeyEvent.ACTION_UP) {
								((AutoCompleteTextView) v).setListSelection(0);
							}
							return true;
						}
						return false;
					}
				};


		// Airport
		mAirport = (EditText) findViewById(R.id.airport);
		// Value 2 is the case that setLookupSelection routes to the airport field.
		// saveEditedFields runs first so typed values survive the rebuild that follows.
		mAirport.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SearchType.setValue(2);
				saveEditedFields();
				onSearchRequested();
			}
		});
		ImageView airportSearch = (ImageView) findViewById(R.id.airportLookup);
		if (airportSearch != null) {
			airportSearch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SearchType.setValue(2);
					saveEditedFields();
					onSearchRequested();
				}
			});
		}


		// The stored value is used as the key for a display-name lookup, with the database opened
		// and closed around each call.
		if (mAirportEdited != null && !mAirportEdited.equals("")) {
			AirportDbHelper dbHelper = new AirportDbHelper(mCtx);
			dbHelper.open();
			mAirport.setText(dbHelper.fetchAirportDisplayName(mAirportEdited));
			dbHelper.close();
		}
		// Airline
		mAirline = (EditText) findViewById(R.id.airline);
		// Value 0 is the case that setLookupSelection routes to the airline field.
		mAirline.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				SearchType.setValue(0);
				saveEditedFields();
				onSearchRequested();
			}
		});
		// airline lookup
		ImageView airlineSearch = (ImageView) findViewById(R.id.airlineLookup);
		if (airlineSearch != null) {
			airlineSearch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SearchType.setValue(0);
					saveEditedFields();
					onSearchRequested();
				}

			});
		}
		// Display airline
		if (mAirlineEdited != null && !mAirlineEdited.equals("")) {
			AirlineDbHelper dbHelper = new AirlineDbHelper(mCtx);
			dbHelper.open();
			mAirline.setText(dbHelper.fetchAirlineDisplayName(mAirlineEdited));
			dbHelper.close();
		}

		// Location
		mHome = (EditText) findViewById(R.id.edt_home);
		// Value 4 has no case of its own in setLookupSelection, so it falls to the default branch,
		// which fills the home field.
		mHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SearchType.setValue(4);
				saveEditedFields();
				onSearchRequested();
			}
		});
		// Home lookup
		ImageView homeSearch = (ImageView) findViewById(R.id.homeLookup);
		if (homeSearch != null) {
			homeSearch.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					SearchType.setValue(4);
					saveEditedFields();
					onSearchRequested();
				}

			});
		}

		mHome.setText(mHomeEdited);

		// adjust editability
		if (mFirstEdit != null) {
			// enable editing
			mFirstEdit.setEnabled(true);
			mFirstEdit.setFocusable(true);
		}

		if (mLastEdit != null) {
			mLastEdit.setEnabled(true);
			mLastEdit.setFocusable(true);
		}

		if (mHome != null) {
			mHome.setEnabled(true);
			mHome.setFocusable(true);
		}

		if (mAllowOffersToggleButton != null) {
			mAllowOffersToggleButton.setEnabled(true);
			mAllowOffersToggleButton.setFocusable(true);

		}

		if (mAirport != null) {
			mAirport.setEnabled(true);
			mAirport.setFocusable(true);
		}

		if (mAirline != null) {
			mAirline.setEnabled(true);
			mAirline.setFocusable(true);
		}

		// Clears focus from every field so that no field starts focused after a rebuild.
		mFirstEdit.clearFocus();
		mLastEdit.clearFocus();
		mHome.clearFocus();
		mAllowOffersToggleButton.clearFocus();
		mAirport.clearFocus();
		mAirline.clearFocus();

		Button save = (Button) findViewById(R.id.save);
		save.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// false selects the dialog path: the real home and opt-in values are sent, and
				// results are shown in dialogs.
				saveProfileChanges(false);
			}

		});

		Button mCancelButton = (Button) findViewById(R.id.cancel);
		mCancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel marks the profile confirmed and leaves without sending anything.
				Util.FVPreferences prefs = Util.readPreferences(mCtx);
				prefs.mProfileConfirmed = true;
				Util.writePreferences(mCtx, prefs);
				finish();
			}
		});

		// Each rebuild handles the current intent. handleIntent sets the intent to null after a
		// search action, so a later rebuild does not repeat it.
		handleIntent(getIntent());
		Util.displayControlMessages(this);

		// Written again after handleIntent, which may have changed mHomeEdited through
		// setLookupSelection.
		mHome.setText( mHomeEdited);
	}

	private void getLocation() {
		// The progress dialog is opened on the main thread before the worker starts;
		// mLoadViewHandler dismisses it.
		initProgressLocation();
		Runnable location = new Runnable() {

			@Override
			public void run() {
				LocationHelper loc = LocationHelper.getInstance( mCtx);
				Vector<String> items = new Vector<String>();
				items.add("cntry");
				items.add("admarea");
				Map<String, String> info = loc.getMap(items);
				
				// At most five more queries with no delay between them, so six in all, stopping as
				// soon as the map has entries.
				for (int x=0; x<5 && info.isEmpty(); ++x){
					info = loc.getMap(items);
				}

				String home = "";
				// loc not defined
				if (! info.containsKey("cntry") || info.get("cntry") == null){
					home = "";
				} else if (info.get("cntry").equals("US")){
					home = info.get("admarea");
				} else if (info.get("cntry").equals("CA")){
					home = "Canada";
				} else if (info.get("cntry").equals("GB")){
					home = "United Kingdom";
				} else if (info.get("cntry").equals("PR")){
					home = "Puerto Rico";
				} else {
					home = "Other";
				}

				// Written from the background thread. The UI is touched only after posting to
				// mLoadViewHandler, which runs on the main thread. A home already given stays.
				if (mHomeEdited == null || mHomeEdited.equals(""))
					mHomeEdited = home;
				mLoadViewHandler.sendEmptyMessage(0);
			}

		};

		Thread t = new Thread(location);
		t.start();
	}

	private void initProgressLocation() {

		// Indeterminate and cancelable, with no cancel listener, so backing out of it does not
		// stop the location thread.
		mProgressLocation = ProgressDialog.show(mCtx, "", "Finding location", true, true);
	}

	@Override
	protected void onDestroy() {
		// Drops a pending location message so its loadView does not run on a destroyed activity;
		// both dialogs are dismissed to release their windows.
		mLoadViewHandler.removeCallbacksAndMessages(null);
		if (mProgressLocation != null && mProgressLocation.isShowing())
			mProgressLocation.dismiss();
		if (mProgress != null && mProgress.isShowing())
			mProgress.dismiss();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// store the new intent
		setIntent(intent);
		handleIntent(intent);

	}

	/**
	 * Handle the search or search suggestion selected intents
	 * @param intent
	 */
	protected void handleIntent(Intent intent) {
		if (null == intent) {
			return;
		}

		Log.d(TAG, "handling intent: " + intent.getAction());

		// The query is forwarded unchanged to SearchResults. The intent is nulled before starting
		// so that rebuilds do not launch the search again.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			Intent searchResults = new Intent(this, SearchResults.class);
			searchResults.putExtra(SearchManager.QUERY, query);
			setIntent(null);
			Log.d(TAG, "starting search results activity with search string: " + query);
			ProfileConfirm.this.startActivityForResult(searchResults, SEARCH_RESULT);
		} else if (ACTION_SEARCH_SELECTED.equals(intent.getAction())) {
			setLookupSelection(intent.getDataString());
			setIntent(null);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// The SearchResults result is not read here; a chosen value comes back as an
		// ACTION_SEARCH_SELECTED intent instead.
		super.onActivityResult(requestCode, resultCode, intent);

	}

	protected void setLookupSelection(String searchResult) {
		Log.d(TAG, "search suggestion selected: " + searchResult);
		// A null or empty result changes no field, but the keyboard is still hidden and the search
		// type still reset.
		if (searchResult != null && !searchResult.equals("")) {
			switch (SearchType.getValue()) {
				case 2:
					mAirportEdited = searchResult;
					mAirport.setText(mAirportEdited);
					break;

				case 0:
					mAirlineEdited = searchResult;
					mAirline.setText(mAirlineEdited);
					break;

				default:
					mHomeEdited = searchResult;
					mHomeText = mHomeEdited;
					mHome.setText(mHomeEdited);
					break;
			}
		}
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Reset so the next lookup must set its own type through a click handler.
		SearchType.setValue(0);
	}

	@Override
	protected void onSaveInstanceState(Bundle bundle) {
		// save fields
		bundle.putString("first", mFirstEdit.getText().toString());
		bundle.putString("last", mLastEdit.getText().toString());
		bundle.putString("home", mHome.getText().toString());
		bundle.putBoolean("optin", mAllowOffersToggleButton.isChecked());
		bundle.putString("email", mEmailText.getText().toString());
		bundle.putString("airline", mAirline.getText().toString());
		bundle.putString("airport", mAirport.getText().toString());
		bundle.putBoolean("facebook", mFacebookConfirm);
		bundle.putString("AccessToken", mAccessToken);

		super.onSaveInstanceState(bundle);
	}

	/**
	 * Copies every editable widget into its field; click handlers call this before starting a
	 * search because the rebuild after the search rereads the fields.
	 */
	void saveEditedFields() {
		mFirstEdited = mFirstEdit.getText().toString();
		mLastEdited = mLastEdit.getText().toString();
		mHomeEdited = mHome.getText().toString();
		mAllowOffersEdited = mAllowOffersToggleButton.isChecked();
		mAirportEdited = mAirport.getText().toString();
		mAirlineEdited = mAirline.getText().toString();
	}

	protected void initSetProfileProgress() {
		if (!isFinishing()) {
			mProgress = ProgressDialog.show(ProfileConfirm.this,
					"",
					"Updating profile",
					true,
					true,
					new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					// stop the async request if cancelled
					if (mSetProfile != null && mSetProfile.isRunning()) {
						mSetProfile.stop();
					}

				}
			});
		}
	}

	/**
	 * mSaved stops a second submit while one is pending. The missing-home path and a failed save
	 * clear it, so a user can retry.
	 */
	protected void saveProfileChanges(boolean noDialog) {
		// no need to execute if already done
		if (mSaved) {
			return;
		}
		// Set before validation so a second tap during the request returns at once.
		mSaved = true;
		mNoDialog = noDialog;

		Bundle profile = new Bundle();
		// get prefs
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		// get the created time and set it to our bundle
		profile.putString("CreatedUtc", prefs.mCreatedUtc);
		// set updated time as well
		profile.putString("UpdatedUtc", prefs.mUpdatedUtc);


		// home is required
		if (mHome.getText().toString().isEmpty()) {
			mHome.setError(getString(R.string.required));
			// allow another attempt once home is filled in
			mSaved = false;
			return;
		}

		if (mFirstEdit != null) {
			profile.putString("FirstName", mFirstEdit.getText().toString());
		}
		if (mLastEdit != null) {
			profile.putString("LastName", mLastEdit.getText().toString());
		}

		if (mAllowOffersToggleButton != null) {
			// With noDialog the home is sent as "Unspecified" and offers as "N", whatever the
			// widgets show.
			if (noDialog) {
				profile.putAll(Util.createHomeBundle("Unspecified"));
				// no opt in
				profile.putString("AllowOffers", "N");
			} else {
				if (mHome != null) {
					// get home and insert into profile
					profile.putAll(Util.createHomeBundle(mHome.getText().toString()));
				}

				// check the flag for allowoffers
				if (mAllowOffersToggleButton.isChecked()) {
					profile.putString("AllowOffers", "Y");
				} else {
					profile.putString("AllowOffers", "N");
				}
			}
		}

		if (mEmailText != null) {
			profile.putString("EmailAddress", mEmailText.getText().toString());
		}

		if (mAirport != null) {
			String airport = mAirport.getText().toString();
			// don't allow too long of a string
			if (airport != null && airport.length() >= 3){
				airport = airport.substring(0, 3).toUpperCase();
			}

			profile.putString("HomeAirport", airport);
		}

		if (mAirline != null) {

			String airline = (mAirline.getText().toString());
			// keep only the two letter code
			if (airline != null && airline.length() >= 3){
				airline = airline.substring(0, 2).toUpperCase();
			}

			profile.putString("PreferredAirline", airline);
		}

		// assume we have confirmed dialog
		prefs.mProfileConfirmed = true;
		Util.writePreferences(this, prefs);

		// Each key not starting with "_" goes into one JSON object: values that parse as a JSON
		// object are nested, and other values are stored as plain strings.
		if (mFacebookConfirm) {
			profile.putString("ClientType", "A");
			JSONObject prof = new JSONObject();
			for (String key : profile.keySet()) {
				if (!key.startsWith("_")) {
					String value = profile.getString(key);
					try {
						prof.put(key, new JSONObject(value));
					} catch (Exception e) {
						try {
							prof.put(key, value);
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
			// The bundle is replaced: the register call gets only the JSON text under "Profile"
			// and, when present, the access token.
			profile = new Bundle ();
			profile.putString("Profile", prof.toString());
			if (mAccessToken != null)
				profile.putString("AccessToken", mAccessToken);
			mFacebookRegister = new UserDbApi(mCtx,
					mFacebookRegisterHandler,
					UserDbApi.USERDB_FACEBOOKREGISTER,
					profile);

		} else {
			// save via db
			mSetProfile = new UserDbApi(mCtx, mUpdateHandler, UserDbApi.USERDB_UPDATEUSERPROFILE, profile);
		}
	}

	protected void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mFirstEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mLastEdit.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mEmailText.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mAirport.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(mAirline.getWindowToken(), 0);
	}

	/************************************************
	 * Analytics
	 ************************************************/
	@Override
	public String getAnalyticsScreenName() {
		return getString(R.string.screen_ua_profile_optin_confirm);
	}

	/*******************************************************
	 * Handlers
	 ******************************************************/
	private Handler mLoadViewHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			// Runs on the main thread after the location thread finishes. It copies only the name
			// fields from the old widgets before loadView replaces them.
			if (mProgressLocation != null)
				mProgressLocation.dismiss();
			if (mFirstEdit != null) {
				mFirstEdited = mFirstEdit.getText().toString();
				mLastEdited = mLastEdit.getText().toString();
			}
			loadView();
		}
	};

	// view profile handler
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (UserDbApi.USERDB_RETRIEVEUSERPROFILE == msg.what) {
				if (mProgress != null) {
					mProgress.dismiss();
				}

				UserDbApi call = (UserDbApi) msg.obj;

				// arg1 of 1 means success. The values are read back from preferences rather than
				// from the message, then the screen is rebuilt.
				if (msg.arg1 == 1 && !call.isCancelled()) {
					// load default values
					Util.FVPreferences prefs = Util.readPreferences(mCtx);
					mFirstEdited = prefs.mFirst;
					mLastEdited = prefs.mLast;
					mEmailReceived = prefs.mEmail;
					mAirportEdited = prefs.mAirport;
					mAirlineEdited = prefs.mAirline;
					loadView();
				} else {

					// A forced logout opens Login with its login dialog, and an unknown user opens
					// Login with its unknown-user dialog; other failures leave the screen as it
					// is.
					if (msg.arg2 == UserDbApi.USERDBERR_FORCELOGOUT) {
						Intent myIntent = new Intent(mCtx, Login.class);
						myIntent.putExtra("finish", true);
						myIntent.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
						startActivity(myIntent);
					} else if (msg.arg2 == UserDbApi.USERDBERR_USERDOESNOTEXIST) {
						Intent myIntent = new Intent(mCtx, Login.class);
						myIntent.putExtra("finish", true);
						myIntent.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
						startActivity(myIntent);
					}
				}
			}
		}
	};

	// get profile handler
	private Handler mGetHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Same flow as mHandler, but it does not reload the email, and it focuses the airport
			// field after the rebuild.
			if (UserDbApi.USERDB_RETRIEVEUSERPROFILE == msg.what) {
				if (mProgress != null) {
					mProgress.dismiss();
				}

				UserDbApi call = (UserDbApi) msg.obj;

				if (msg.arg1 == 1 && !call.isCancelled()) {
					// load default values
					Util.FVPreferences prefs = Util.readPreferences(mCtx);
					mFirstEdited = prefs.mFirst;
					mLastEdited = prefs.mLast;
					mAirportEdited = prefs.mAirport;
					mAirlineEdited = prefs.mAirline;
					loadView();
					mAirport.requestFocus();
				} else {

					if (msg.arg2 == UserDbApi.USERDBERR_FORCELOGOUT) {
						Intent myIntent = new Intent(mCtx, Login.class);
						myIntent.putExtra("finish", true);
						myIntent.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
						startActivity(myIntent);
					} else if (msg.arg2 == UserDbApi.USERDBERR_USERDOESNOTEXIST) {
						Intent myIntent = new Intent(mCtx, Login.class);
						myIntent.putExtra("finish", true);
						myIntent.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
						startActivity(myIntent);
					}
				}
			}
		}
	};

	// update handler
	private Handler mUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (UserDbApi.USERDB_UPDATEUSERPROFILE == msg.what) {
				if (mProgress != null) {
					mProgress.dismiss();
				}

				UserDbApi call = (UserDbApi) msg.obj;

				if (msg.arg1 == 1 && !call.isCancelled()) {
					// The call's params hold the saved profile; each value goes into both the
					// matching field and preferences so the two agree.
					Bundle result = call.getParams();

					// load default values
					Util.FVPreferences prefs = Util.readPreferences(mCtx);

					// update some fields
					mEmailReceived = result.getString("EmailAddress");
					prefs.mEmail = mEmailReceived;
					mFirstEdited = result.getString("FirstName");
					prefs.mFirst = mFirstEdited;
					mLastEdited = result.getString("LastName");
					prefs.mLast = mLastEdited;
					mHomeEdited = result.getString("_Home");
					prefs.mHome = mHomeEdited;

					// allow offers is Y/N
					mAllowOffersEdited = false;
					// Example: "Y" or "y" gives true; null, "" or any other text gives false.
					String allow = result.getString("AllowOffers");
					if (allow != null && !allow.equals("")) {
						if (allow.toLowerCase().equals("y")) {
							mAllowOffersEdited = true;
						}
					}
					prefs.mAllowOffers = mAllowOffersEdited;

					// make sure prefs has same values
					mAirlineEdited = result.getString("PreferredAirline");
					prefs.mAirline = mAirlineEdited;
					mAirportEdited = result.getString("HomeAirport");
					prefs.mAirport = mAirportEdited;

					Util.writePreferences(mCtx, prefs);

					// With a dialog, the activity finishes when OK is pressed; without one it
					// finishes now. loadView still runs in both cases.
					if (!mNoDialog) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
						builder.setTitle("Update Successful")
						.setMessage("Your profile has been updated.");
						builder.setNeutralButton("OK",
								new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}

						});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						finish();
					}

					// render info.
					loadView();

				} else {
					// Without a dialog every failure ends in finish. With a dialog, the two
					// account errors open Login and then reach the finish at the end, while any
					// other error shows a message, clears mSaved for a retry and returns early.
					if (msg.arg2 == UserDbApi.USERDBERR_FORCELOGOUT) {
						if (!mNoDialog) {
							Intent myIntent = new Intent(mCtx, Login.class);
							myIntent.putExtra("finish", true);
							myIntent.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
							startActivity(myIntent);
						}
						else {
							finish ();
						}
					} else if (msg.arg2 == UserDbApi.USERDBERR_USERDOESNOTEXIST) {
						if (!mNoDialog) {
							Intent myIntent = new Intent(mCtx, Login.class);
							myIntent.putExtra("finish", true);
							myIntent.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
							startActivity(myIntent);
						}
						else {
							finish ();
						}
					} else if (!mNoDialog) {
						Util.showInfoErrorDialog(ProfileConfirm.this,
								"Unable to Update Profile",
								"Your changes were not successfully saved."
										+ "  Please try again.");
						mSaved = false;
						return;
					}
					else {
						finish ();
					}

					// Just close.
					finish();
				}
			}
		}
	};

	// facebook register handler
	//create profile
	private Handler mFacebookRegisterHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (UserDbApi.USERDB_FACEBOOKREGISTER == msg.what) {
				if (mProgress != null) {
					mProgress.dismiss();
				}

				UserDbApi call = (UserDbApi) msg.obj;

				// The "Profile" result is JSON text, and only the keys present in it update fields
				// and preferences; Password goes only to preferences.
				if (msg.arg1 == 1 && !call.isCancelled()) {
					Bundle result = call.getParams();

					String profile = result.getString("Profile");
					try {
						JSONObject prof = new JSONObject(profile);
						Util.FVPreferences prefs = Util.readPreferences(mCtx);
						// update some fields
						if (prof.has("EmailAddress")) {
							mEmailReceived = prof.getString("EmailAddress");
							prefs.mEmail = mEmailReceived;
						}

						if (prof.has("Password")) {
							prefs.mPassword = prof.getString("Password");
						}
						if (prof.has("FirstName")) {
							mFirstEdited = prof.getString("FirstName");
							prefs.mFirst = mFirstEdited;
						}
						if (prof.has("LastName")) {
							mLastEdited = prof.getString("LastName");
							prefs.mLast = mLastEdited;
						}
						if (prof.has("_Home")) {
							mHomeEdited = prof.getString("_Home");
							prefs.mHome = mHomeEdited;
						}

						// allow offers is Y/N
						if (prof.has("AllowOffers")) {
							mAllowOffersEdited = false;
							String allow = prof.getString("AllowOffers");
							if (allow != null && !allow.equals("")) {
								if (allow.toLowerCase().equals("y")) {
									mAllowOffersEdited = true;
								}
							}
							prefs.mAllowOffers = mAllowOffersEdited;
						}

						// make sure prefs has same values
						if (prof.has("PreferredAirline")) {
							mAirlineEdited = prof.getString("PreferredAirline");
							prefs.mAirline = mAirlineEdited;
						}
						if (prof.has("HomeAirport")) {
							mAirportEdited = prof.getString("HomeAirport");
							prefs.mAirport = mAirportEdited;
						}

						Util.writePreferences(mCtx, prefs);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (!mNoDialog) {
						AlertDialog.Builder builder = new AlertDialog.Builder(mCtx);
						builder.setTitle("Update Successful")
						.setMessage("Your profile has been updated.");
						builder.setNeutralButton("OK",
								new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}

						});
						AlertDialog alert = builder.create();
						alert.show();
					} else {
						finish();
					}

					// render info.
					loadView();

				} else {
					// Failure handling matches mUpdateHandler: only a non-account error with a
					// dialog clears mSaved and keeps the screen open.
					if (msg.arg2 == UserDbApi.USERDBERR_FORCELOGOUT) {
						if (!mNoDialog) {
							Intent myIntent = new Intent(mCtx, Login.class);
							myIntent.putExtra("finish", true);
							myIntent.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
							startActivity(myIntent);
						}
						else {
							finish ();
						}
					} else if (msg.arg2 == UserDbApi.USERDBERR_USERDOESNOTEXIST) {
						if (!mNoDialog) {
							Intent myIntent = new Intent(mCtx, Login.class);
							myIntent.putExtra("finish", true);
							myIntent.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
							startActivity(myIntent);
						}
						else {
							finish ();
						}
					} else if (!mNoDialog) {
						Util.showInfoErrorDialog(ProfileConfirm.this,
								"Unable to Update Profile",
								"Your changes were not successfully saved."
										+ "  Please try again.");
						mSaved = false;
						return;
					}
					else {
						finish ();
					}

					// Just close.
					finish();
				}
			}
		}
	};

	/**
	 * Runs on the Timer's own thread; refresh only starts a request, and its result is handled by
	 * mHandler on the main thread.
	 */
	private class ProfileTimerTask extends TimerTask {

		@Override
		public void run() {
			Log.i(TAG, "refreshing via timer");
			refresh();
		}

	}

}

/*
 * Drives the home screen: a home-airport panel with delay status, weather and departure/arrival
 * shortcuts, a list of the user's next trips read from the local flight database, and weather
 * tiles for the airports on those trips. onResume redraws through refreshView and then starts
 * three timers, and onPause cancels them. The timers refresh the profile, refresh saved flights on
 * a background thread and then redraw through mRefreshHandler, and run a sync that reschedules
 * itself through mSyncTimerHandler. refreshView starts a delay query whose answer arrives at
 * mApdHandler, then calls getNextTrip. getNextTrip classifies trips off the main thread into
 * mTrips, builds the trip rows, and starts a weather query whose completion redraws the tiles
 * through mWeatherHandler. The handlers, the AsyncTask and the timer tasks all share state through
 * the m-prefixed fields, above all mHomeAirport, mDelayText, mTrips and mWeatherLocations.
 */
package com.belnovia.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.belnovia.analytics.HitInfo;
import com.belnovia.analytics.RecordableScreen;
import com.belnovia.common.ActionBarHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.delayxml.AirportDelayResults;
import com.belnovia.delayxml.ApdAirport;
import com.belnovia.flightview.DelayQuery;
import com.belnovia.flightview.FlightQueryInfo;
import com.belnovia.flightview.Login;
import com.belnovia.flightview.Profile;
import com.belnovia.flightview.R;
import com.belnovia.flightview.SingleAirport;
import com.belnovia.flightview.SingleFlight;
import com.belnovia.flightview.SingleTrip;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilWeather;
import com.belnovia.fragments.listeners.HomeAddTripListener;
import com.belnovia.fvxml.Flight;
import com.belnovia.userdb.SyncManager;
import com.belnovia.userdb.UserDbApi;
import com.belnovia.weather.GetCurrentWeather;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Home page.
 */
public class Home extends Fragment implements RecordableScreen {

	/**
	 * Bundle key for the last trip refresh time, stored as a decimal string of epoch milliseconds;
	 * onSaveInstanceState writes it and onCreateView parses it back into mLastRefresh.
	 */
	protected static final String LAST_REFRESH_TIME = "lastRefreshTime";

	protected static final String TAG = Home.class.getSimpleName();

	/**
	 * Copied from the delay query's isOffline result and passed as the "offline" extra to every
	 * SingleAirport, SingleTrip and SingleFlight screen this fragment opens.
	 */
	private boolean mOffline = false;

	// activity context
	private AppCompatActivity mCtx = null;
	
	// home Airport code
	private String mHomeAirport = null;

	// delay status
	private DelayQuery mApdXmlQuery = null;
	/**
	 * Null means the delay status for mHomeAirport still has to be fetched: refreshView then shows
	 * "Loading..." and starts a DelayQuery. Otherwise it holds the display label, or
	 * "Unavailable", which hides the delay panel and stops any further query until the home
	 * airport changes.
	 */
	private String mDelayText = null;
	/**
	 * Drawable paired with mDelayText; mApdHandler picks it from the delay category and
	 * refreshView applies it on every redraw.
	 */
	private int mDelayIcon = R.drawable.clock_lowtraffic;
	
	// current weather query
	private GetCurrentWeather mWeatherQuery;
	/**
	 * Airport codes shown as next-trip weather tiles, rebuilt on each getNextTrip completion. A
	 * code is added only once and only when its airport options value is 1.
	 */
	private Vector<String> mWeatherLocations = null;

	// add trip interface
	private HomeAddTripListener mAddTripListener = null;
	
	/// stuff for my trips
	private TripsData mTrips = null;
	/**
	 * Set when updateFlights launches a refresh, not when it finishes. It is kept across
	 * recreation through the saved instance state and passed to createTimer as the trip timer's
	 * start date.
	 */
	protected Date mLastRefresh = null;

	/**
	 * Profile refresh timer running ProfileTimerTask; created in createTimer and cancelled in
	 * destroyTimer.
	 */
	private Timer mTimer = null;

	/**
	 * Trip refresh timer running TripTimerTask every five minutes.
	 */
	private Timer mTripTimer = null;
    
    /**
     * Sync timer running SyncTimerTask; mSyncTimerHandler replaces it after each finished sync.
     */
    private Timer mSyncTimer = null;
    
    private Handler mSyncTimerHandler = new Handler() {
    	 @Override
         public void handleMessage(Message msg) {    		
    		// Runs after each sync. It replaces the sync timer with a new one, so a sync always
    		// schedules the next one while the fragment is resumed; onResume creates it after a pause.
    		Log.d(TAG,"SYNC: sync complete, resetting timer properly");
    		// A sync can finish after onPause has already run destroyTimer; creating a timer then
    		// would leave one that no later onPause cancels, so the handler only replaces the
    		// timer while resumed.
    		if (!isResumed())
    			return;
    		if (mSyncTimer != null) {
    			mSyncTimer.cancel();
        		mSyncTimer.purge();
        		mSyncTimer = null;
    		}
    		
    		// The old timer is cancelled and purged first, so only one sync timer is scheduled at
    		// a time.
    		mSyncTimer = Util.createSyncTimer(getContext(), new SyncTimerTask(), TAG);
        }
    };
    
	/**
	 * RefreshRunnable, started in updateFlights, posts here when its background refresh ends, so
	 * the redraw runs on the main thread.
	 */
	private Handler mRefreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			refreshView();
        }
    };	

	/**
	 * Receives the DelayQuery result on the main thread. It records the airports that have delays
	 * and looks for a delay entry matching mHomeAirport. Whenever no match is found, including a
	 * null query or null results, it settles the panel as "Unavailable".
	 */
	public Handler mApdHandler = new Handler() {
    	@Override
   		public void handleMessage(Message msg) {
    		boolean foundIt = false;
    		
    		if (mApdXmlQuery != null) {
    			mOffline = mApdXmlQuery.isOffline();
    			
    			AirportDelayResults results = mApdXmlQuery.getAirportDelayResults();
            	if (results != null) {
            		// The summary joins every airport code with a leading bar; delays at ATL and
            		// BOS give "|ATL|BOS". It is saved together with the current date.
            		String apd = "";
            		Iterator<ApdAirport> apdIter = results.getAirports().iterator();
            		while (apdIter.hasNext()) {
            			ApdAirport a = apdIter.next();
            			apd += "|" + a.getAirportCode();
            		}
            		Util.setAirportDelaySummary(mCtx, apd);
            		Util.setAirportDelayDate(mCtx, new Date());
                    
            		Vector<ApdAirport> airports = results.getAirports();
                    // find matching airport
                    for (int i = 0; i < airports.size(); ++i) {
                    	ApdAirport airport = airports.get(i);
                    	// The airport match ignores case, so "atl" in the feed matches a home
                    	// airport of "ATL". A category other than the four below keeps its raw
                    	// text and the previous icon.
                    	if (airport.getAirportCode().compareToIgnoreCase(mHomeAirport) == 0) {
                			Log.d("Home", mHomeAirport + " delay status is *" + airport.getDeparturesStatistics().getCategory());
                    		mDelayText = airport.getDeparturesStatistics().getCategory();
                    		if (mDelayText.equals("OnTime")) {
                    			mDelayText = "Normal";
                    			mDelayIcon = R.drawable.clock_normal;
                    		}
                    		else if (mDelayText.equals("Delay")) {
                    			mDelayText = "Delays";
                    			mDelayIcon = R.drawable.clock_delays;
                        	}
                    		else if (mDelayText.equals("MajorDelay")) {
                    			mDelayText = "Major Delays";
                    			mDelayIcon = R.drawable.clock_majordelays;
                        	}
                    		else if (mDelayText.equals("LowTraffic")) {
                      			mDelayText = "Low Traffic";
                    			mDelayIcon = R.drawable.clock_lowtraffic;
                        	}
                    		
                    		if (getView() != null) {
                    			View delayLayout = getView().findViewById(R.id.delaylayout);
                    			if (mDelayText.equals("Unavailable")) {
                    				delayLayout.setVisibility(View.GONE);
                    			} else {
                    				delayLayout.setVisibility(View.VISIBLE);
                                    ((TextView)getView().findViewById(R.id.delaymessage)).setText(mDelayText);
                    				((ImageView)getView().findViewById(R.id.delayicon)).setImageResource(mDelayIcon);
                                }
                    		}
                			foundIt = true;
                			// Setting the index to the size ends the for loop after the first
                			// match, just as a break would.
                			i = airports.size(); // break out
                        }
                    }
            	}
    		}

            // On no match, setting mDelayText to "Unavailable" rather than null matters:
            // refreshView then hides the panel without starting another DelayQuery on every
            // redraw.
            if (getView() != null) {
                View delayLayout = getView().findViewById(R.id.delaylayout);
                if (foundIt) {
                	delayLayout.setVisibility(View.VISIBLE);
                } else {
                	delayLayout.setVisibility(View.GONE);
                    Log.d("Home", mHomeAirport + " delay status is Unavailable");
                	mDelayText = "Unavailable";
        			mDelayIcon = R.drawable.clock_lowtraffic;
        			
    				if (getView() != null) {
    					((TextView)getView().findViewById(R.id.delaymessage)).setText(mDelayText);
    					((ImageView)getView().findViewById(R.id.delayicon)).setImageResource(mDelayIcon);
                    }
                }
            }
    	}
    };
    
    /**
     * GetCurrentWeather calls this after it has cached fresh weather. Both the home tile and the
     * trip tiles are then redrawn from the database cache through displayWeather.
     */
    private Handler mWeatherHandler = new Handler() {
    	@Override
   		public void handleMessage(Message msg) {    		
    		// display home airport weather
    		if (mHomeAirport != null && getView() != null) {
    			View weatherLayout = getView().findViewById(R.id.favweatherlayout);
        		displayWeather(mHomeAirport, weatherLayout);
    		}

    		displayWeatherLocations();
    	}
    };
    
	/**
	 * USERDB_RETRIEVEUSERPROFILE is the code loadUserProfile passes to UserDbApi. On success,
	 * meaning arg1 == SUCCESS and not cancelled, the view is refreshed. arg2
	 * USERDBERR_FORCELOGOUT opens Login with the login dialog, and arg2
	 * USERDBERR_USERDOESNOTEXIST opens it with the unknown dialog.
	 */
	private Handler mHandler = new Handler() {
		@Override
   		public void handleMessage(Message msg) {    		
    		if (msg.what == UserDbApi.USERDB_RETRIEVEUSERPROFILE) { // load profile
    			// The request object comes back in obj, so a result for a request that was
    			// cancelled is ignored instead of redrawing.
    			UserDbApi updater = (UserDbApi)msg.obj;
    			if (msg.arg1 == UserDbApi.SUCCESS && !updater.isCancelled())
    				refreshView();
    			else if (msg.arg2 == UserDbApi.USERDBERR_FORCELOGOUT) {
    				Intent intent = new Intent(mCtx, Login.class);
                    intent.putExtra("finish", true);
                    intent.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
            		startActivity(intent);
    			}
        		else if (msg.arg2 == UserDbApi.USERDBERR_USERDOESNOTEXIST) {
    				Intent intent = new Intent(mCtx, Login.class);
                    intent.putExtra("finish", true);
                    intent.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
            		startActivity(intent);
    			}
    		}
    	}
    };

    /**
     * Same handling as mHandler, but for what USERDB_UPDATEUSERPROFILE, the code
     * setFavoriteAirport passes for the profile update.
     */
    private Handler mUpdateHandler = new Handler() {
		@Override
   		public void handleMessage(Message msg) {    		
    		if (msg.what == UserDbApi.USERDB_UPDATEUSERPROFILE) { // update profile
    			UserDbApi updater = (UserDbApi)msg.obj;
    			if (msg.arg1 == UserDbApi.SUCCESS && !updater.isCancelled())
    				refreshView();
                else if (msg.arg2 == UserDbApi.USERDBERR_FORCELOGOUT) {
    				Intent intent = new Intent(mCtx, Login.class);
                    intent.putExtra("finish", true);
                    intent.putExtra(Login.KEY_SHOWLOGINDIALOG, true);
            		startActivity(intent);
    			}
        		else if (msg.arg2 == UserDbApi.USERDBERR_USERDOESNOTEXIST) {
    				Intent intent = new Intent(mCtx, Login.class);
                    intent.putExtra("finish", true);
                    intent.putExtra(Login.KEY_SHOWUNKNOWNDIALOG, true);
            		startActivity(intent);
    			}
    		}
    	}
    };    

    /**
     * Caches the hosting activity in mCtx, which every other method uses as its context, and
     * restores mLastRefresh when a saved time is present. Long.valueOf throws
     * NumberFormatException if the saved string is not a number; an empty string is skipped.
     */
    @Override
   	public View onCreateView( LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState )
    {
		View view = inflater.inflate( R.layout.home, container, false );
		setHasOptionsMenu( true );
		mCtx = (AppCompatActivity)getActivity();

		if (savedInstanceState != null) {
			String sLastRefresh = savedInstanceState.getString(LAST_REFRESH_TIME);
			if (sLastRefresh != null && !sLastRefresh.equals("")) {
				long lTimeMillis = Long.valueOf(sLastRefresh);
				mLastRefresh = new Date(lTimeMillis);
				Log.d(TAG, "onCreateView() - saved last refresh time: " + mLastRefresh);
			}
		}

		return view;
	}
	
    /**
     * Each timer is created only if its field is null, so repeated calls while resumed do not
     * stack timers. The profile timer's start date is set back by one interval. For example, an
     * interval of 300 seconds gives a start 300,000 ms before now and a period of 300,000 ms.
     */
    private void createTimer() {
		Log.i(TAG, "create timer - begin");
 		if (mTimer == null) {
 			Util.FVPreferences pref = Util.readPreferences(mCtx);
 			
 			Date date = new Date();
 			date.setTime(date.getTime() - pref.mProfileAttemptIntervalMinimumSeconds * 1000);   			
 			mTimer = Util.createRefreshTimer(new ProfileTimerTask(), date,
 										 pref.mProfileAttemptIntervalMinimumSeconds * 1000);
		}
 		
 		if (mTripTimer == null) {
 			Date date = new Date();
 			// The default trip start date is 5 × 60,000 = 300,000 ms before now, the same as the
 			// trip timer's period.
 			date.setTime(date.getTime() - 5*60000L); // 5 minutes
 			// A restored refresh time replaces that default, so the schedule follows the last real
 			// refresh.
 			if (mLastRefresh != null) {
				Log.d(TAG, "Creating trip refresh timer using last refresh time: " + mLastRefresh);
				date = mLastRefresh;
			} else
				Log.d(TAG, "Creating trip refresh timer using default time: " + date);
 			mTripTimer = Util.createRefreshTimer(new TripTimerTask(), date,
					 5*60000L);
		}

 		if (mSyncTimer == null) {
 			mSyncTimer = Util.createSyncTimer(getContext(), new SyncTimerTask(), TAG);
 		}
 		
 		Log.i(TAG, "create timer - end");
	}
    
    /**
     * A cancelled java.util.Timer cannot be scheduled again, so each field is set back to null and
     * createTimer builds new timers on the next resume.
     */
    private void destroyTimer() {
		if (mTimer != null) {
			Log.i(TAG, "stopping timer");
 			mTimer.cancel();
 			mTimer.purge();
 			mTimer = null;
 		}
		if (mTripTimer != null) {
			Log.i(TAG, "stopping trip timer");
 			mTripTimer.cancel();
 			mTripTimer.purge();
 			mTripTimer = null;
 		}
		
		if (mSyncTimer != null) {
			Log.i(TAG, "stopping sync timer");
			mSyncTimer.cancel();
			mSyncTimer.purge();
			mSyncTimer = null;
 		}
	}
    
    /**
     * Runs on the trip timer's thread. It reads every saved flight row and builds two lists in
     * step, so the decoded query at index i belongs to the FlightQueryInfo at index i. Both lists
     * go to RefreshRunnable on a new thread, which reports to mRefreshHandler. An empty table
     * still starts the runnable, with empty lists.
     */
    private void updateFlights() {
    	Log.d(TAG, "updateFlights() - begin");
    	List queries = new ArrayList<>();
    	List<FlightQueryInfo> infos = new ArrayList<FlightQueryInfo>();
    	
    	FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
    	dbHelper.open();
    	
    	Cursor cursor = dbHelper.fetchAllFlights();
		if (cursor != null) {
	    	queries = new ArrayList<>();
    		
    		// loop thru all flights
         	cursor.moveToFirst();
         	// moveToFirst on an empty cursor leaves it after the last row, so the loop body is
         	// skipped.
         	while (!cursor.isAfterLast()) {
         		// query info
           		String encodedQuery = cursor.getString(cursor.getColumnIndexOrThrow("query"));
           		queries.add(Util.getQuery(mCtx, encodedQuery));
           		
           		// package flight query info
           		String apiId = cursor.getString(cursor.getColumnIndex("apiid"));
	     		long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
	     		String arriveCompareUtc = cursor.getString(cursor.getColumnIndexOrThrow("arrivecompareutc"));
	     		String status = cursor.getString(cursor.getColumnIndexOrThrow("status"));
	     		infos.add(new FlightQueryInfo(apiId, id, arriveCompareUtc, status));

	     		cursor.moveToNext();
         	}
         	cursor.close();
		}
    	dbHelper.close();

		Log.d(TAG, "updateFlights() - there are " + queries.size() + " to refresh");    		
		
		// The database is closed before the network work starts; the runnable gets only the lists
		// built above.
		MyTrips.RefreshRunnable runnable = new MyTrips.RefreshRunnable(mCtx, queries, mRefreshHandler, infos);
		new Thread(runnable).start();
		
		// The time is recorded when the refresh starts, so a failed background refresh still
		// counts as a refresh for onSaveInstanceState and createTimer.
		mLastRefresh = new Date();
    	Log.d(TAG, "updateFlights() - end");
    }

    /**
     * The view is redrawn before the timers start, so a timer callback never finds stale
     * home-airport state.
     */
    @Override
	public void onResume()
	{
		refreshView();
		createTimer();
		super.onResume();
	}
    
    /**
     * Cancelling the timers here means no profile, trip or sync work is scheduled while the
     * fragment is not resumed.
     */
    @Override
    public void onPause() {
		destroyTimer();
		super.onPause();
    }	
	
	/**
	 * Runs on the profile timer's thread. "_Caller" tags the request, and the answer comes back to
	 * mHandler.
	 */
	protected void loadUserProfile () {
		Bundle bndl = new Bundle();
	    bndl.putString("_Caller", "Home");
		new UserDbApi(mCtx, mHandler, UserDbApi.USERDB_RETRIEVEUSERPROFILE, bndl); // load from server		
	}

    /**
     * Redraws everything from preferences and current fields, then always ends by starting
     * getNextTrip. It returns early, after showing control messages, when the view does not exist
     * yet, which happens if a handler fires before onCreateView or after the view is destroyed.
     */
    void refreshView() {
    	Util.displayControlMessages(mCtx);
        
    	if (getView() == null) {
    		// view not created yet
    		return;
    	}

    	Util.FVPreferences pref = Util.readPreferences(mCtx);
    	
    	// home airport icon and layouts
        TextView myHomeAirportText = (TextView)getView().findViewById(R.id.myhomeairport);
        
        View setHomeAirportLayout = getView().findViewById(R.id.sethomeairportlayout);
        // An empty stored email means no user is signed in: tapping the home-airport prompt opens
        // Login, otherwise it opens Profile to choose an airport.
        if (pref.mEmail.equals("")) {
    		setHomeAirportLayout.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View v) {
    	        	Intent intent = new Intent(mCtx, Login.class);
    	            intent.putExtra("finish", true);
    	    		startActivity(intent);
    			}
    		});
        } else {	        
	        setHomeAirportLayout.setOnClickListener(new View.OnClickListener() {
	        	public void onClick(View v) {
	     		       Intent intent = new Intent(mCtx, Profile.class);
	     		        intent.putExtra("finish", true);
	     	    		startActivity(intent);
	    			}
	    		});
        }
        
		View homeAirportLayout = getView().findViewById(R.id.homeairportlayout);

        // home airport elite
		View homeAirportEliteLayout = getView().findViewById(R.id.homeairportelitelayout);

		// padding views
		View leftPadLayout = getView().findViewById(R.id.leftpadlayout);
		View rightPadLayout = getView().findViewById(R.id.rightpadlayout);

		// Signed out, the home airport is blanked, so weather handling and the delay panel treat
		// it as unset.
		if (pref.mEmail.equals("")) {
            // my home airport header not signed in
            mHomeAirport = "";
            
            myHomeAirportText.setText(getString(R.string.myhomeairport));
            setHomeAirportLayout.setVisibility(View.VISIBLE);
            homeAirportLayout.setVisibility(View.GONE);
            
        	if (homeAirportEliteLayout != null)
    			homeAirportEliteLayout  .setVisibility(View.GONE);
        } else {
            // my home airport header
        	if (mHomeAirport == null || !mHomeAirport.equals(pref.mAirport)) {
            	// favorite airport changed
        		mHomeAirport = pref.mAirport;
            	// Clearing the delay status makes the block below start a new DelayQuery for the
            	// new airport instead of showing the old airport's status.
            	mDelayText = null; // reset delay status
            }
        	
        	String s = getString(R.string.myhomeairport);
        	// A signed-in user without a home airport sees the same prompt as a signed-out user.
        	if (mHomeAirport.equals("")) {
				myHomeAirportText.setText(s);
				setHomeAirportLayout.setVisibility(View.VISIBLE);
				homeAirportLayout.setVisibility(View.GONE);
				
            	if (homeAirportEliteLayout != null)
        			homeAirportEliteLayout  .setVisibility(View.GONE);
			} else {
				// details
	            myHomeAirportText.setText(s + " - " + mHomeAirport);
	            
	            View delayLayout = getView().findViewById(R.id.delaylayout);
				delayLayout.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Tapping opens the delays tab only while a status is known; in the
						// "Unavailable" state the panel does nothing.
						if (!mDelayText.equals("Unavailable")) {
							Intent intent = new Intent(mCtx, SingleAirport.class);
			                intent.putExtra("code", mHomeAirport);
			                intent.putExtra("selectedPageId", SingleAirport.TAB_DELAYS);
			                intent.putExtra("offline", mOffline);
			        		startActivity(intent);
						}
					}
				});
				TextView apd = (TextView)getView().findViewById(R.id.airportdelays);
				apd.setText(mHomeAirport + " " + mCtx.getString(R.string.delays));
				ImageView delayIconImage = (ImageView)getView().findViewById(R.id.delayicon);
				TextView delayStatusText = (TextView)getView().findViewById(R.id.delaymessage);
				// Only a null status starts a query, and the result comes to mApdHandler. Every
				// later redraw reuses the stored label and icon until the airport changes.
				if (mDelayText == null) {
					mDelayText = "Loading...";
					delayStatusText.setText(mDelayText);
					mDelayIcon = R.drawable.clock_lowtraffic;
					
		            // delay status
					mApdXmlQuery = new DelayQuery(mCtx, DelayQuery.TYPE_APDXML, mApdHandler);
	        	} else {
	        		if (mDelayText.equals("Unavailable")) {
	        			delayLayout.setVisibility(View.GONE);
	        		} else {
	        			delayLayout.setVisibility(View.VISIBLE);
		        		delayStatusText.setText(mDelayText);
	        		}
	        	}
				delayIconImage.setImageResource(mDelayIcon);
				
				// weather
				View weatherLayout = getView().findViewById(R.id.favweatherlayout);
				displayWeather(mHomeAirport, weatherLayout);
				
				// departures
		        View departuresLayout = getView().findViewById(R.id.departureslayout);
		        departuresLayout.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
		    			Intent intent = new Intent(mCtx, SingleAirport.class);
		    			intent.putExtra("code", mHomeAirport);
		    			intent.putExtra("selectedPageId", SingleAirport.TAB_DEPARTURES);
		    			intent.putExtra("offline", mOffline);
		    			startActivity(intent);
		    		}
		    	});
		        
		        // arrivals
		        View arrivalsLayout = getView().findViewById(R.id.arrivalslayout);
		        arrivalsLayout.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
		    			Intent intent = new Intent(mCtx, SingleAirport.class);
		    			intent.putExtra("code", mHomeAirport);
		    			intent.putExtra("selectedPageId", SingleAirport.TAB_ARRIVALS);
		    			intent.putExtra("offline", mOffline);
		    			startActivity(intent);
		    		}
		    	});
		        
				setHomeAirportLayout.setVisibility(View.GONE);
				homeAirportLayout.setVisibility(View.VISIBLE);
	        	
				// determine if user is elite
				if (Util.isElite(mCtx)) {
					// is the airport build FIDs eligible?
					if (("\t" + Util.getFidsAirports(mCtx) + "\t").contains("\t" + mHomeAirport + "\t")) {
	                	if (homeAirportEliteLayout != null) {
	            			homeAirportEliteLayout  .setVisibility(View.VISIBLE);
	            		}

	            		// For an eligible elite user the padding views are GONE and the departures
	            		// and arrivals shortcuts are shown. In the other two branches the padding
	            		// is INVISIBLE, so it still takes space while the shortcuts are hidden.
	            		if (leftPadLayout != null) {
							leftPadLayout.setVisibility(View.GONE);
						}
	            		if (rightPadLayout != null) {
	            			rightPadLayout.setVisibility(View.GONE);
						}

						departuresLayout.setVisibility(View.VISIBLE);
						arrivalsLayout.setVisibility(View.VISIBLE);
					}
					else {
	                	if (homeAirportEliteLayout != null) {
	            			homeAirportEliteLayout  .setVisibility(View.GONE);
	            		}

	            		if (leftPadLayout != null) {
							leftPadLayout.setVisibility(View.INVISIBLE);
						}
	            		if (rightPadLayout != null) {
	            			rightPadLayout.setVisibility(View.INVISIBLE);
						}
						
						departuresLayout.setVisibility(View.GONE);
						arrivalsLayout.setVisibility(View.GONE);
					}
				}
				else {
                	if (homeAirportEliteLayout != null) {
            			homeAirportEliteLayout  .setVisibility(View.GONE);
            		}

            		if (leftPadLayout != null) {
						leftPadLayout.setVisibility(View.INVISIBLE);
					}
            		if (rightPadLayout != null) {
            			rightPadLayout.setVisibility(View.INVISIBLE);
					}
					
					departuresLayout.setVisibility(View.GONE);
					arrivalsLayout.setVisibility(View.GONE);
				}

				// my next trip header
		        TextView nextTripText = (TextView)getView().findViewById(R.id.mynexttrip);
		    	s = getString(R.string.mynexttrip);
		    	nextTripText.setText(s);
			}
        }
        
        // add trip
        View addTripLayout = getView().findViewById(R.id.addtriplayout);
		View nextTripLayout = getView().findViewById(R.id.nexttriplayout);
		View nextTripWeatherLayout = getView().findViewById(R.id.nexttripweatherlayout);
        // The listener comes from onAttach, where the hosting activity is cast to
        // HomeAddTripListener.
        addTripLayout.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
				// start add trip fragment
                if (mAddTripListener != null)
                	mAddTripListener.onHomeAddTripSelected();
    		}
    	});
    	
    	// get next trip
    	getNextTrip();
	 }

	/**
	 * The background part reads every trip and its flights from the databases. It turns each
	 * flight row into display values and sorts trips into current and future, storing the result
	 * in mTrips. onPostExecute then builds the trip rows, fills mWeatherLocations and starts the
	 * weather query on the main thread. Each refreshView call starts a new task.
	 */
	void getNextTrip () {
        new AsyncTask() {
			@Override
			protected Object doInBackground(Object... params) {
		    	TripsData currentTrips = new TripsData();
		    	TripsData futureTrips = new TripsData();

				// get airport to city mappings
		    	AirportDbHelper airportHelper = new AirportDbHelper(mCtx);
		    	airportHelper.open();
		    	// Airport code to city name map, loaded once per run and used to build each
		    	// flight's route text.
		    	Map<String, String> airportCities = airportHelper.fetchAllAirportCities();
		    	airportHelper.close();
    	
		    	FlightViewDbHelper flightHelper = new FlightViewDbHelper(mCtx);
		    	flightHelper.open();

		    	// fetch all trips
		        Cursor tripsCursor = flightHelper.fetchAllTrips(null);
		 		if (tripsCursor != null)  {
	    			// loop thru all trips
		         	tripsCursor.moveToFirst();
		         	while (!tripsCursor.isAfterLast()) {
		         		// collect trips data
		         		HashMap<String, String> groupData = new HashMap<String, String>();
		         		groupData.put("name", tripsCursor.getString(tripsCursor.getColumnIndexOrThrow("name")));
		         		groupData.put("date", tripsCursor.getString(tripsCursor.getColumnIndexOrThrow("date")));
		         		groupData.put("startdate", tripsCursor.getString(tripsCursor.getColumnIndexOrThrow("startdate")));

		         		// database row id
		         		long tripid = tripsCursor.getLong(tripsCursor.getColumnIndexOrThrow("_id"));
		         		groupData.put("_id", Long.toString(tripid));

		         		// flight specific
		         		ArrayList<HashMap<String, String>> flightsData = new ArrayList<HashMap<String, String>>();

		     			// loop thru all flights for the trip
		     			List<Map<String, String>> tripFlights = flightHelper.fetchFlightsInTrip(tripid);
		    			if (tripFlights != null)  {    			
			     			for (int i = 0; i < tripFlights.size(); i++) {
			         			Map<String, String> eachFlight = tripFlights.get(i);
	
			         			// convert notes icon //
			         			String notes = eachFlight.get("notes");
			         			// The flag fields are replaced by a drawable id as a string, or
			         			// "0" when the flag is off; onPostExecute hides an icon whose
			         			// value is "0".
			         			if (notes != null && !notes.equals(""))
			         				eachFlight.put("notes", Integer.toString(R.drawable.icon_notes));
			         			else
			         				eachFlight.put("notes", "0");
					         	
			         			String alert = eachFlight.get("alert");
			         			if (alert != null && alert.equals("1"))
			         				eachFlight.put("alert", Integer.toString(R.drawable.icon_alerts));
			         			else
			         				eachFlight.put("alert", "0");
			         			
			         			String calendar = eachFlight.get("calendar");
			         			if (calendar != null && calendar.equals("1"))
			         				eachFlight.put("calendar", Integer.toString(R.drawable.icon_calendar));
			         			else
			         				eachFlight.put("calendar", "0");
					         	
			         			// convert date //
			         			String theDate = eachFlight.get("departcompare");
			         			// "departcompare" is reformatted into "date" as a month
			         			// abbreviation and day number; if it does not parse, the stack
			         			// trace is printed and "date" keeps whatever the row already held.
			         			try {
			         				Date dateTime = Flight.DATECOMPAREFORMAT.parse(theDate);
			         				String formattedDate = Util.getMonthAbbrev(dateTime.getMonth()) + " " + dateTime.getDate();
			         				eachFlight.put("date", formattedDate);
			         			} catch (ParseException e) {
								    e.printStackTrace();
								}
			         			
			         			// show status icon //
			         			int color = Util.getColorFromStatus(eachFlight.get("status"));
			         			switch (color) {
			     				    case 0:
			     				    	eachFlight.put("icon", Integer.toString(R.drawable.icon_green));
			     				        break;
			     				    case 1:
			     				    	eachFlight.put("icon", Integer.toString(R.drawable.icon_red));
			     				        break;
			     				    case 2:
			     				    	eachFlight.put("icon", Integer.toString(R.drawable.icon_gray));
			     				        break;
			     				}

			     				// for use later
			     	         	eachFlight.put("deletemode", "false");
	
			         			// convert airport codes to city //
			     	         	String departAirport = eachFlight.get("depart");
			         			// Codes become city names through airportCities; an empty or
			         			// missing code is left as it is.
			         			if (departAirport != null && !departAirport.equals("")) {
			 		         		departAirport = airportCities.get(departAirport);
			 		         	}
			         			String arriveAirport = eachFlight.get("arrive");
			         			if (arriveAirport != null && !arriveAirport.equals("")) {
			         				arriveAirport = airportCities.get(arriveAirport);
			         			}
			         			
			         			// consolidate depart/arrive to 1 field - route
			             		eachFlight.put("route", departAirport + " to " + arriveAirport);
	
			             		// last update time
			             		try {
				             		// "updated" is overwritten with the text from
				             		// Util.formatUpdatedTime; on a parse failure the raw value
				             		// stays.
				             		String updated = eachFlight.get("updated");
				             		Date d = Flight.DATECOMPAREFORMAT.parse(updated);
				         			String formattedDate = Util.formatUpdatedTime(d, mCtx);
				         			eachFlight.put("updated", formattedDate);

				         			Date updateTime = Flight.DATECOMPAREFORMAT.parse(updated);
				         			String al = eachFlight.get("airline");
				         			String fl = eachFlight.get("flightnumber");
				         			Log.d("Home", "last update time for: " + al + ":" + fl + " is " + updateTime);
								} catch (ParseException e) {
								    e.printStackTrace();
								}
			             		
			             		// departure utc for sorting
			             		try {
				         			eachFlight.put("departcompareutc", eachFlight.get("departcompareutc"));
			             		} catch (Exception e) {
			             			e.printStackTrace();
			             		}
			             		
		     	         		// The cast needs fetchFlightsInTrip to return HashMap instances;
		     	         		// any other Map type throws ClassCastException here.
		     	         		flightsData.add((HashMap<String, String>) eachFlight);
			     			 }
		    			}

		         		// A trip with at least one current flight goes to currentTrips. Otherwise
		         		// it goes to futureTrips if it is a future trip. Trips that are neither
		         		// are dropped.
		         		if (Util.isCurrentTrip(flightsData)) {
		         			// has at least 1 current flight
		         			currentTrips.add(groupData, flightsData);
		         		} else if (Util.isFutureTrip(flightsData)) {
		         			futureTrips.add(groupData, flightsData);
		         		}
		         		
		         		tripsCursor.moveToNext();
		         	}    			
		         	tripsCursor.close();
		 		}
		    	flightHelper.close();
		 		
		 		// Current trips win: every current trip is shown, ordered by earliest flight. Only
		 		// when there are none is at most one future trip kept.
		 		if (currentTrips.size() > 0) {
		 			Log.d(TAG, "getNextTrip() - Current trips: " + currentTrips.size());
		 			mTrips = sortCurrentTrips(currentTrips);
		 		} else {
		 			int futureSize = futureTrips.size();
		 			Log.d(TAG, "getNextTrip() - Future trips: " + futureSize);
		 			// only show the trip with the earliest future flight
		 			mTrips = pruneFutureTrips(futureTrips);
		 		}

		        return null;
			}
			
	        @Override
	        protected void onPostExecute(Object result) {
	        	// A new list replaces the old one, so airports from a previous run do not stay in
	        	// the weather tiles.
	        	mWeatherLocations = new Vector<String>();
	    		
	    		// mTrips was assigned in doInBackground, which finishes before onPostExecute runs
	    		// on the main thread.
	    		if (mTrips.size() > 0 && getView() != null) {    		
	        		LinearLayout ll = (LinearLayout)getView().findViewById(R.id.flights);
	        		// Rows from the previous run are removed first, so repeated refreshes do not
	        		// duplicate the list.
	        		ll.removeAllViews(); /* remove from previous */
	        		
	        		int color;
	        		DisplayMetrics metrics = getResources().getDisplayMetrics();

	        		// loop thru trips
	     			for (int i = 0; i < mTrips.size(); i++) {
	     				// header row
	     				View eachHeader = mCtx.getLayoutInflater().inflate(R.layout.mytrips_header_row, null);
	     				
	                    // set correct height based on dpi
	    	        	int headerHeight = Float.valueOf(mCtx.getResources().getDimension(R.dimen.trip_header_height)).intValue();
	    	        	LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight);
	    	        	headerParams.gravity = Gravity.CENTER_VERTICAL;
	    	        	eachHeader.setLayoutParams(headerParams);
	    	        	
	    	        	// The click reads the trip index from the header's hidden group number
	    	        	// text at tap time. It looks up mTrips as it is then and opens the trip by
	    	        	// its database _id.
	    	        	eachHeader.setOnClickListener(new View.OnClickListener() {
	    	        		public void onClick(View v) {	    		    			
	    	        			Intent intent = new Intent(mCtx, SingleTrip.class);
	    	    				intent.putExtra("offline", mOffline);
	    	    				
	    	    				int gp = Integer.parseInt(((TextView)v.findViewById(R.id.groupnum)).getText().toString());
	    	    				intent.putExtra("_id", Long.parseLong(mTrips.getGroup(gp).get("_id")));
	    	    				
	    	    				startActivity(intent);
	    	    			}
	    	        	});
	     				
	     				// trip name
	     				((TextView)eachHeader.findViewById(R.id.groupnum)).setText(mTrips.getGroup(i).get("groupnum"));
	     				((TextView)eachHeader.findViewById(R.id.childnum)).setText(mTrips.getGroup(i).get("childnum"));
	     				((TextView)eachHeader.findViewById(com.facebook.R.id.text)).setText(mTrips.getGroup(i).get("name"));
	     				((TextView)eachHeader.findViewById(R.id.date)).setText(Util.dateStringLocaleNoYear(mTrips.getGroup(i).get("date"), mCtx));
	     				// The header's group and child numbers are written by TripsData.add; a
	     				// header's child number is "-1".
	     				ll.addView(eachHeader);
	
	     				// get trip flights
	     				ArrayList<HashMap<String, String>> flights = mTrips.getChild(i);
	     				
	     				// for each flight //
	     		        for (int j = 0; j < flights.size(); j++) {
	     		        	// A one-pixel gray divider goes before every flight row except the
	     		        	// first in a trip.
	     		        	if (j != 0) {
	 	        				// add list divider
	 	        				LinearLayout lldivider = new LinearLayout(mCtx);
	     					    LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
	     					    lldivider.setLayoutParams(dividerParams);
	     					    color = mCtx.getResources().getColor(R.color.gray);
	     					    lldivider.setBackgroundColor(color);
	     					    ll.addView(lldivider);
	 	        			}
	     		        	
	     					// inflate view
	     					View eachView = mCtx.getLayoutInflater().inflate(R.layout.mytrips_flight_row, null);
	     					eachView.setOnClickListener(new View.OnClickListener() {
	    	    	        	public void onClick(View v) {
	    				        	Intent intent = new Intent(mCtx, SingleFlight.class);
	    				        	intent.putExtra("offline", mOffline);
	    				        	intent.putExtra("calling_page", SingleFlight.PAGE_TOP);
	    				        	
	    	    	        		// Group and child numbers come from the row's own text fields
	    	    	        		// and index into mTrips at tap time, then the flight's _id is
	    	    	        		// passed to SingleFlight.
	    	    	        		int gp = Integer.parseInt(((TextView)v.findViewById(R.id.groupnum)).getText().toString());
	    	    	        		int child = Integer.parseInt(((TextView)v.findViewById(R.id.childnum)).getText().toString());
	    	    	        		HashMap<String, String> flightMap = mTrips.getChild(gp).get(child);
	    	    	        		intent.putExtra("_id", Long.parseLong(flightMap.get("_id")));
	    				        	startActivity(intent);
	    	    	        	}
	    	    	        });

	     					// group num
	     					((TextView)eachView.findViewById(R.id.groupnum)).setText(flights.get(j).get("groupnum"));
	     					((TextView)eachView.findViewById(R.id.childnum)).setText(flights.get(j).get("childnum"));
	     					
	        	        	// notes icon
	        				ImageView notesIcon = (ImageView)eachView.findViewById(R.id.notesicon);
	        	        	// The "0" marker written in doInBackground hides the icon; a drawable
	        	        	// id shows it.
	        	        	if (flights.get(j).get("notes") == "0")
	            	        	notesIcon.setVisibility(View.GONE);
	        				else
	        					notesIcon.setVisibility(View.VISIBLE);
	     			        	
	        				// alert icon
	        				ImageView alertIcon = (ImageView)eachView.findViewById(R.id.alerticon);
	        	        	if (flights.get(j).get("alert") == "0")
	            	        	alertIcon.setVisibility(View.GONE);
	        				else
	        					alertIcon.setVisibility(View.VISIBLE);
	     			        	
	        				// calendar icon
	        				ImageView calendarIcon = (ImageView)eachView.findViewById(R.id.calendaricon);
	        	        	if (flights.get(j).get("calendar") == "0")
	            	        	calendarIcon.setVisibility(View.GONE);
	        				else
	        					calendarIcon.setVisibility(View.VISIBLE);
	     			
	        				// fill out row contents //
	     					FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
	     					dbHelper.open();
	     					
	     					// display weather airports
		                    String airport1 = flights.get(j).get("depart");
		                    AirportDbHelper airportHelper = new AirportDbHelper(mCtx);
		                    airportHelper.open();
		                    // Only airports whose options value is 1 get a weather tile, and
		                    // contains() stops duplicates when several flights share an airport.
		                    int options = airportHelper.fetchAirportOptions(airport1);
		                    if (!mWeatherLocations.contains(airport1) && options == 1)
		                    	mWeatherLocations.add(airport1);
		                    
		                    String airport2 = flights.get(j).get("arrive");
		                    options = airportHelper.fetchAirportOptions(airport2);
	                        airportHelper.close();
		                    if (!mWeatherLocations.contains(airport2) && options == 1)
		                    	mWeatherLocations.add(airport2);
		                    dbHelper.close();
	        	        	
	     					// route
	     					((TextView)eachView.findViewById(R.id.route)).setText(flights.get(j).get("route"));
	     			    
	        				((TextView)eachView.findViewById(R.id.airline)).setText(flights.get(j).get("airline"));
	        				((TextView)eachView.findViewById(R.id.flightnumber)).setText(flights.get(j).get("flightnumber"));
	
	     					// date
		                    ((TextView)eachView.findViewById(R.id.date)).setText(Util.dateStringLocaleNoYear(flights.get(j).get("date"), mCtx));
	     			        	
			                TextView statusText = (TextView)eachView.findViewById(R.id.status);
	                        statusText.setText(flights.get(j).get("status"));

	                        // show status icon
	        	        	ImageView statusImage = (ImageView)eachView.findViewById(com.facebook.R.id.icon);
	        	        	String statusImageID = flights.get(j).get("icon");
	        	        	// The status icon must be the drawable id stored under "icon" by
	        	        	// doInBackground; Integer.parseInt throws if that entry is absent.
	        	        	int iconID = Integer.parseInt(statusImageID);
	            	        statusImage.setImageResource(iconID);
	    	        			
	     					// add to layout
	     			        ll.addView(eachView);
	     		        }
	     			}
	            }
	    		
	        	// display next trip weather
	    		if (mWeatherLocations != null) {
	        		// The home airport is always added to the weather request when it is set and
	        		// not already on a trip, while mWeatherLocations keeps only trip airports.
	        		// Trip airports [BOS, ORD] with home ATL query [BOS, ORD, ATL], but only BOS
	        		// and ORD become trip tiles; ATL is drawn in the home panel.
	        		mWeatherQuery = null;
	        		if (mHomeAirport != null && !mWeatherLocations.contains(mHomeAirport)) {
		        		// force home airport display
	        			Vector<String> weatherLocations = new Vector<String>(mWeatherLocations);
		        		if (mHomeAirport != null && !mHomeAirport.equals("")) {
		                		weatherLocations.add(mHomeAirport);
		        		}

		        		if (weatherLocations.size() > 0) {
			        		mWeatherQuery = new GetCurrentWeather(mCtx, weatherLocations);
		        		}
	        		} else {
		        		if (mWeatherLocations.size() > 0) {
			        		mWeatherQuery = new GetCurrentWeather(mCtx, mWeatherLocations);
		        		}
	        		}
	        		
	        		if (mWeatherQuery != null) {
	            		// The handler is passed to the query, which reports to mWeatherHandler
	            		// when it has finished.
	            		mWeatherQuery.execute(mWeatherHandler);
	        		}
	    		}

	    		if (getView() != null) {
					View addTripLayout = getView().findViewById(R.id.addtriplayout);
	    			View nextTripLayout = getView().findViewById(R.id.nexttriplayout);
		    		View nextTripWeatherLayout = getView().findViewById(R.id.nexttripweatherlayout);
	    			// With at least one trip the add-trip prompt is hidden and the trip and
	    			// trip-weather sections are shown; otherwise the reverse.
	    			if (mTrips != null && mTrips.size() > 0) {
	    				addTripLayout.setVisibility(View.GONE);
						nextTripLayout.setVisibility(View.VISIBLE);
						nextTripWeatherLayout.setVisibility(View.VISIBLE);
		    			
			    		//Update the next trip airport weather
			    		displayWeatherLocations();
	    			}
	    			else {
						addTripLayout.setVisibility(View.VISIBLE);
						nextTripLayout.setVisibility(View.GONE);
						nextTripWeatherLayout.setVisibility(View.GONE);
	    			}
	    		}
	    		
	    		super.onPostExecute(result);
	        }
	   	 }.execute();
	}

	/**
	 * Sort current trips by their earliest departure.
	 */
	private TripsData sortCurrentTrips(TripsData trips) {    	
    	// A selection sort by earliest flight departure: each pass scans every flight of the
    	// remaining trips, moves the trip that holds the earliest parseable "departcompareutc"
    	// into the result, and removes it from the input, which is emptied. Trips A with 10:00 and
    	// 14:00 and B with 12:00 give A then B. Because TripsData.add renumbers groups, the
    	// result's group numbers match their new positions.
    	TripsData sortedTrips = new TripsData();

    	if (trips == null || trips.getChildren() == null)
    		return sortedTrips;
    	
    		while (trips.size() > 0) {
    	    	ArrayList<ArrayList<HashMap<String, String>>> _children = trips.getChildren();

    			Date earliestDate = null;
    			int earliestGroup = -1;
    	        // loop thru all trips
    			for (int i = 0; i < _children.size(); i++) {
    	            // get all flights for the trip
    				ArrayList<HashMap<String, String>> _child = _children.get(i);			
    				
    		        // loop thru all flights for the trip
    		        for (int j = 0; j < _child.size(); j++) {
    		        	HashMap<String, String> _flight = _child.get(j);

    		        	// find the earliest departure
    	         		String departUTC = _flight.get("departcompareutc");	         			
    		        	try {
    	         			Date dep = Flight.DATECOMPAREFORMAT.parse(departUTC);
    	         			// A departure that fails to parse is skipped by the empty catch, so
    	         			// only parseable times can pick the trip.
    	         			if (earliestDate == null || dep.getTime() < earliestDate.getTime()) {
    	         				// earliest flight
    	         				earliestDate = dep;
    	         				earliestGroup = i;
    	         			}
    	     			} catch (Exception e) {
    					}
    	            } // end loop
    		    } // end loop
    	        
    	        if (earliestDate != null && earliestGroup != -1) {
    	        	sortedTrips.add(trips.getGroup(earliestGroup), trips.getChild(earliestGroup));
    	        	// Trip at index added, now remove it from original list
    	        	trips.remove(earliestGroup);
    			}
    	     } // end loop

    		return sortedTrips;
	}


	/**
	 * Returns the trip holding the earliest future flight, for trips
	 * which never contained any flights considered "current".
	 */
	private TripsData pruneFutureTrips(TripsData s) {
		// Returns a TripsData with at most one trip: the one that holds the earliest flight
		// passing isFutureFlight. Flights that fail to parse or are too close are ignored; if none
		// qualify the result is empty. Trips with future flights at 09:00 and 07:00 give only the
		// 07:00 trip.
		TripsData trips = new TripsData();

		if (s == null || s.getChildren() == null)
			return trips;

		// get all trips
		ArrayList<ArrayList<HashMap<String, String>>> _trips = s.getChildren();

		if (_trips == null)
			return trips;

		// loop thru all trips
		Date earliestFlight = null;
		int earliestTrip = -1;
		for (int i = 0; i < _trips.size(); i++) {
			// get all flights for the trip
			ArrayList<HashMap<String, String>> thisTrip = _trips.get(i);

			// loop thru all flights in the trip
			for (int j = 0; j < thisTrip.size(); j++) {
				// get the flight
				HashMap<String, String> flight = thisTrip.get(j);

				// determine if flight is in the future
				String departUTC = flight.get("departcompareutc");
				try {
					Date dep = Flight.DATECOMPAREFORMAT.parse(departUTC);
					if (isFutureFlight(dep)) {
						// future flight
						if (earliestFlight == null || dep.getTime() < earliestFlight.getTime()) {
							// earliest flight
							earliestFlight = dep;
							earliestTrip = i;
							String al = flight.get("airline");
							String fl = flight.get("flightnumber");
							Log.d(TAG, "pruneFutureTrips(): " + al + fl + " has earliest time: " + dep);
						}
					}
				} catch (Exception e) {
				}
			} // end loop
		} // end loop

		if (earliestFlight == null) {
			return trips;
		}

		// add trip
		trips.add(s.getGroup(earliestTrip), s.getChild(earliestTrip));

		return trips;
	}
    
	protected boolean isFutureFlight(Date date) {
		// A departure counts as future only if it is more than six hours after a shifted "now".
		// Now is moved by the device zone's offset in effect at this moment. Example: an offset of
		// -5 h gives offset -18,000,000 ms, so now moves forward 5 h and
		// the departure must be more than 11 h past the real clock. A null date throws inside the
		// try and gives false.
		Date now = new Date(); // current GMT
		TimeZone tz = Calendar.getInstance().getTimeZone(); // consider time zone and DST
		int offset = tz.getOffset(now.getTime());
		now = new Date(now.getTime() - offset);
		
		try {
			if (date.getTime() > now.getTime() + 6 * 60 * 60 * 1000) { // departure more than 6 hours from now?
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG, "Exception calculating isFutureFlight()", e);
		}
		
		return false;
	}

	/**
     * Display weather for the selected airport.
     * 
     * Caution: this will NOT automatically update the contents
     * of the weather view screen if needed.
     */
    void displayWeather(String _airport, View weatherLayout) {    		
    	// Draws one weather tile for an airport from the cached weather in the flight database,
    	// with the city from the airport database. A tap opens the weather tab for the code shown
    	// in the tile at tap time, so a reused tile opens whichever airport it currently holds.
    	weatherLayout.setVisibility(View.VISIBLE);
    	
    	// resources
        AirportDbHelper airportDbHelper = new AirportDbHelper(mCtx);
  		airportDbHelper.open();
  		String airportCity = airportDbHelper.fetchAirportCity(_airport);
  		airportDbHelper.close();

        FlightViewDbHelper dbHelper = new FlightViewDbHelper(mCtx);
        dbHelper.open();
	
        UtilWeather _weather = dbHelper.fetchUtilWeather(_airport);
	    
        dbHelper.close();

    	// Set click listener for the Weather Layout
    	weatherLayout.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			Intent intent = new Intent(mCtx, SingleAirport.class);
    			intent.putExtra("code", ((TextView)v.findViewById(R.id.airportcode)).getText().toString());
    			intent.putExtra("selectedPageId", SingleAirport.TAB_WEATHER);
    			intent.putExtra("offline", mOffline);
    			startActivity(intent);
    		}
    	});

    	((TextView)weatherLayout.findViewById(R.id.airportcode)).setText(_airport);
    	((TextView)weatherLayout.findViewById(R.id.city)).setText(airportCity);
	    
        ImageView weatherImage = (ImageView)weatherLayout.findViewById(R.id.conditionsicon);
        TextView primaryTempText = (TextView)weatherLayout.findViewById(R.id.tempf);
        TextView secondaryTempText = (TextView)weatherLayout.findViewById(R.id.tempc);
        TextView conditionsText = (TextView)weatherLayout.findViewById(R.id.conditions);
	
	    // No cached weather shows "Loading..." while a weather query runs, otherwise
	    // "Unavailable"; the icon is hidden either way.
	    if (_weather == null) {
		  //If the download query is running we will have null for weather because we have not had
		  //enough time to refresh and cached the weather.
		  if (mWeatherQuery != null && mWeatherQuery.isRunning()) {
			  weatherImage.setVisibility(View.INVISIBLE);
		     primaryTempText.setText("");
		     secondaryTempText.setText("");
		     conditionsText.setText("Loading...");
		  } else {
			  weatherImage.setVisibility(View.INVISIBLE);
		     primaryTempText.setText("");
			 secondaryTempText.setText("");
			 conditionsText.setText("Unavailable");
		  }
	    } else {
	       try {
	          weatherImage.setVisibility(View.VISIBLE);
		  // The conditions index selects the icon from CurrentWeather.weatherIcons. Any exception
		  // here is printed and leaves the tile partly updated.
		  weatherImage.setImageResource(CurrentWeather.weatherIcons.get(_weather.mConditionsIndex));
		  // mCurrentTemp is split on "/" after spaces are removed. Example: "72°F / 22°C" becomes
		  // ["72°F", "22°C"]. With mUnits true this shows "72°F" and then "/22°C". With mUnits
		  // false the two are swapped, and primaryTempText holds the chosen primary unit.
		  // Fewer than two parts gives "--" placeholders.
		  String s = _weather.mCurrentTemp.replace(" ", "");
		  String[] _weatherdata = s.split("/");
		  Util.FVPreferences _pref = Util.readPreferences(mCtx);
		  if (_weatherdata.length >= 2) {
		     if (_pref.mUnits) { // units
		        primaryTempText.setText(_weatherdata[0]);
		     } else {
		        primaryTempText.setText(_weatherdata[1]);
		     }
		  } else {
		     if (_pref.mUnits) { // units
		        primaryTempText.setText("--\u00b0F");
		     } else {
		        primaryTempText.setText("--\u00b0C");
		     }
		  }
		  if (_weatherdata.length >= 2) {
		     if (_pref.mUnits) { // units
		        secondaryTempText.setText("/" + _weatherdata[1]);
		     } else {
		        secondaryTempText.setText("/" + _weatherdata[0]);
		     }
		  } else {
		     if (_pref.mUnits) { // units
		        secondaryTempText.setText("/--\u00b0C");
		     } else {
		        secondaryTempText.setText("/--\u00b0F");
		     }
		  }
		  conditionsText.setText(_weather.mConditions);
	       } catch (Exception e) {
		  e.printStackTrace();
	    }
	  }
      }
    
	/**
	 * Rebuilds the trip weather grid from mWeatherLocations: two tiles per line in portrait, four
	 * per line otherwise. In portrait, five locations give lines [0,1], [2,3] and [4], with the
	 * last right tile invisible. In landscape a line with three or more left fills from layout1,
	 * and one with fewer puts them in the middle tiles. Six locations give a full line and then a
	 * line with only layouts 2 and 3 filled.
	 */
	void displayWeatherLocations() {
		if (getView() == null)
			return;
		
		LinearLayout nextTripWeatherList = (LinearLayout)getView().findViewById(R.id.nexttripweatherlist);
		if (nextTripWeatherList == null)
			return;
		
		nextTripWeatherList.removeAllViews();
		
		if (mWeatherLocations != null && mWeatherLocations.size() > 0) {
    		int orientation = Util.getOrientation(getActivity());
    		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
	    		for (int i = 0; i < mWeatherLocations.size(); i+=2) {
	    			View eachLine = mCtx.getLayoutInflater().inflate(R.layout.home_weather_line, null);
	
	    			View leftLayout = eachLine.findViewById(R.id.leftweatherlayout);
			        displayWeather(mWeatherLocations.get(i), leftLayout);
			        
			        View rightLayout = eachLine.findViewById(R.id.rightweatherlayout);
			        if (mWeatherLocations.size() - i == 1)
			        	rightLayout.setVisibility(View.INVISIBLE);
			        else
				        displayWeather(mWeatherLocations.get(i+1), rightLayout);
			        
			        nextTripWeatherList.addView(eachLine);
			    }
    		}
    		else {
	    		for (int i = 0; i < mWeatherLocations.size(); i+=4) {
	    			View eachLine = mCtx.getLayoutInflater().inflate(R.layout.home_weather_line_4, null);
	    			View layout1 = eachLine.findViewById(R.id.weatherlayout1);
	    			View layout2 = eachLine.findViewById(R.id.weatherlayout2);
	    			View layout3 = eachLine.findViewById(R.id.weatherlayout3);
	    			View layout4 = eachLine.findViewById(R.id.weatherlayout4);
	    			if (mWeatherLocations.size() - i >= 3) {
	    				// 3 or more left
	    		        displayWeather(mWeatherLocations.get(i), layout1);
	    		        displayWeather(mWeatherLocations.get(i+1), layout2);
	    		        displayWeather(mWeatherLocations.get(i+2), layout3);
	    		        if (mWeatherLocations.size() - i >= 4)
	    		        	displayWeather(mWeatherLocations.get(i+3), layout4);
	    		        else
	    		        	layout4.setVisibility(View.INVISIBLE);
	    			} else {
	    				// fewer than 3 left
	    				layout1.setVisibility(View.INVISIBLE);
	    				layout4.setVisibility(View.INVISIBLE);

	    		        displayWeather(mWeatherLocations.get(i), layout2);
	    		        if (mWeatherLocations.size() - i == 1)
	    				   layout3.setVisibility(View.INVISIBLE);
	    		        else
	    		        	displayWeather(mWeatherLocations.get(i+1), layout3);
	    			}
		    		
			        nextTripWeatherList.addView(eachLine);
	    		}
    		}
		}
	}
	
	/**
	 * The weather grid depends on orientation, so a configuration change triggers a full redraw.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		refreshView();
		super.onConfigurationChanged(newConfig);
	}
    
    /**
     * Only the first three characters are kept, e.g. a five-character code becomes its first
     * three. Shorter input is stored as it is. The preferences are written first, and then the
     * whole profile is sent to the server with what USERDB_UPDATEUSERPROFILE.
     */
    public void setFavoriteAirport(String airport) {
 	   Util.FVPreferences userprefs = Util.readPreferences(mCtx);

 		//Do this check to handle custom airports
 	    if(airport.length() >= 3)
 	    	userprefs.mAirport = airport.substring(0, 3); /* set home airport */
 	    else
 	    	userprefs.mAirport = airport; /* set home airport */

 		Log.d(TAG, "Setting favorite airport "+userprefs.mAirport);

 		// Preferences are saved before the server update starts, so the next refreshView shows the
 		// new airport whatever the server answers; mUpdateHandler redraws on success or sends the
 		// user to Login.
 		Util.writePreferences(mCtx, userprefs);

 		// update user profile with new info (airport, etc)
 	    Bundle editBundle = new Bundle();
         
 	    editBundle.putString("CreatedUtc", userprefs.mCreatedUtc);
 	    editBundle.putString("UpdatedUtc", userprefs.mUpdatedUtc);
 	    editBundle.putString("EmailAddress", userprefs.mEmail);
 		editBundle.putString("FirstName", userprefs.mFirst);
 		editBundle.putString("LastName", userprefs.mLast);
 		editBundle.putString("PreferredAirline", userprefs.mAirline);
 		editBundle.putString("HomeAirport", userprefs.mAirport);
 		
 		new UserDbApi(mCtx, mUpdateHandler, UserDbApi.USERDB_UPDATEUSERPROFILE, editBundle);
 	}
    
	/**
	 * The host activity must implement HomeAddTripListener. If it does not, a ClassCastException
	 * naming the activity is thrown during attach.
	 */
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
		try {
			mAddTripListener = (HomeAddTripListener)activity;
	    } catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement HomeAddTripListener");
	   	}
	}

	/**
	 * Builds ad targeting values: "pageid" is always "HME". The home airport is sent as both
	 * "depapt" and "arrapt" when set, and "al" is sent when an airline is set. Airport BOS with no
	 * airline gives {pageid=HME, depapt=BOS, arrapt=BOS}. An exception is printed, and whatever
	 * was filled so far is returned.
	 */
	public Map<String, String> getDfpTargetingParameters() {
 		Map<String, String> params = new HashMap<String, String>();
 		try {
 			Util.FVPreferences pref = Util.readPreferences(mCtx);

 			// Page ID
 			params.put("pageid", "HME");
 			
 			// All Airport Codes
 			if (pref != null && pref.mAirport != null && pref.mAirport != "" && !pref.mAirport.equals("")) {
 				params.put("depapt", pref.mAirport);
	        	params.put("arrapt", pref.mAirport);
 			}
 			
 			// All Airlines to Consider
 			if (pref != null && pref.mAirline != "" && !pref.mAirline.equals("")) {
	        	params.put("al", pref.mAirline);
 			}

 			Log.d(TAG, "DFP = " + params.toString());
 		} catch (Exception e) {
 			e.printStackTrace();
 		}
 		return params;
    }	
	
	@Override
	public void onCreateOptionsMenu( Menu menu, MenuInflater inflater )
	{
		super.onCreateOptionsMenu( menu, inflater );
		ActionBarHelper.showActionBarTitle( this, true );
	}
	
	/**
	 * Only a non-null refresh time is saved, so onCreateView finds no key and the trip timer uses
	 * its default start.
	 */
	@Override
   	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
    	if( mLastRefresh != null )
		{
			Log.d(TAG, "onSaveInstanceState() - saving last refresh time: " + mLastRefresh );
			outState.putString( LAST_REFRESH_TIME,
					String.valueOf( mLastRefresh.getTime() ) );
		}
   	}

	/**
	 * Ordered list of trips, each pairing a group map of trip fields with its list of flight maps.
	 * add stamps each trip's position into "groupnum" and each flight's position into "childnum",
	 * and the row click handlers index back through these.
	 */
	private class TripsData {
		ArrayList<TripData> mTripData = null;

		public boolean add(HashMap<String, String> group, ArrayList<HashMap<String, String>> child) {
			if (mTripData == null) {
				mTripData = new ArrayList<TripData>();
			}
			
			// The group number is the position at insertion time. Adding a third trip with two
			// flights gives group "2", and flights "2"/"0" and "2"/"1"; remove does not renumber
			// the trips that follow.
			int groupIndex = mTripData.size();
			group.put("groupnum", Integer.toString(groupIndex));
			group.put("childnum", "-1");
			
			// find earliest departure
			Date earliest = null;
			if (child != null) {
	   			for (int i = 0; i < child.size(); i++) {
	   				HashMap<String, String> flight = child.get(i);
	   				if (flight != null) {
		   				flight.put("groupnum", Integer.toString(groupIndex));
		   				flight.put("childnum", Integer.toString(i));
		   				
		   				String strDepart = flight.get("departcompareutc");
		   				try {
							Date depart = (strDepart != null ? Flight.DATECOMPAREFORMAT.parse(strDepart) : null);
							if (depart != null && (earliest == null || depart.before(earliest))) {
								earliest = depart;
							}
		   				} catch (Exception e) {
		   					e.printStackTrace();
		   				}
	   				}
	   			}
			}
			
			// The group also gets the earliest parseable flight departure, which compareChrono
			// uses when start dates tie.
			if (earliest != null) {
				group.put("departcompareutc", Flight.DATECOMPAREFORMAT.format(earliest));
			}

			TripData tripData = new TripData();
			tripData.mGroupData = group;
			tripData.mChildData = child;
			return mTripData.add(tripData);
		}

		public void remove(int index) {
			// An index at or past the size is ignored; a negative index still reaches
			// ArrayList.remove and throws.
			if (index < size()) {
				mTripData.remove(index);
			}
		}

		public int size() {
			return (mTripData != null ? mTripData.size() : 0);
		}

		/**
		 * getGroup returns null for an index past the end, whereas getChild has no range check and
		 * lets ArrayList.get throw.
		 */
		public HashMap<String, String> getGroup(int groupPosition) {
			if (mTripData != null && mTripData.size() > groupPosition) {
				TripData tripData = mTripData.get(groupPosition);
				if (tripData != null) {
					return tripData.mGroupData;
				}
			}
			return null;
		}

		public ArrayList<HashMap<String, String>> getGroups() {
			ArrayList<HashMap<String, String>> groups = null;
			if (mTripData != null) {
				groups = new ArrayList<HashMap<String, String>>();
				for (int i = 0; i < mTripData.size(); i++) {
					TripData tripData = mTripData.get(i);
					if (tripData != null) {
						groups.add(tripData.mGroupData);
					}
				}
			}
			return groups;
		}
		
		public ArrayList<HashMap<String, String>> getChild(int groupPosition) {
			if (mTripData != null) {
				TripData tripData = mTripData.get(groupPosition);
				if (tripData != null) {
					return tripData.mChildData;
				}
			}
			return null;
		}

		/**
		 * Each call builds a new outer list that holds the same flight lists; changes to a flight
		 * list are seen in this TripsData.
		 */
		public ArrayList<ArrayList<HashMap<String, String>>> getChildren() {
			ArrayList<ArrayList<HashMap<String, String>>> children = null;
			if (mTripData != null) {
				children = new ArrayList<ArrayList<HashMap<String, String>>>();
				for (int i = 0; i < mTripData.size(); i++) {
					TripData tripData = mTripData.get(i);
					if (tripData != null) {
						children.add(mTripData.get(i).mChildData);
					}
				}
			}
			return children;
		}

		private class TripData {
			public HashMap<String, String> mGroupData = null;
			public ArrayList<HashMap<String, String>> mChildData = null;
		}

		//////////////////////////////////////////////////////////////////
		//
		// Sorting
		//
		//////////////////////////////////////////////////////////////////

		private class AlphaComparator implements Comparator<TripData> {
			@Override
			public int compare(TripData a, TripData b) {
				return compareAlpha(a, b, false);
			}
		}

		private class ReverseAlphaComparator implements Comparator<TripData> {
			@Override
			public int compare(TripData a, TripData b) {
				return compareAlpha(a, b, true);
			}
		}

		private class ChronoComparator implements Comparator<TripData> {
			@Override
			public int compare(TripData a, TripData b) {
				return compareChrono(a, b, false);
			}
		}

		private class ReverseChronoComparator implements Comparator<TripData> {
			@Override
			public int compare(TripData a, TripData b) {
				return compareChrono(a, b, true);
			}
		}

		/**
		 * Compare 2 trips for alphabetical order.
		 */
		public int compareAlpha(TripData a, TripData b, boolean reverse) {
			String aName = null;
			if (a != null && a.mGroupData != null) {
				aName = a.mGroupData.get("name");
			}

			String bName = null;
			if (b != null && b.mGroupData != null) {
				bName = b.mGroupData.get("name");
			}

			int compare = 0;
			if (aName == null) {
				if (bName == null) {
					compare = 0;
				} else {
					compare = 1; // put null items at end
				}
			} else if (bName == null) {
				compare = -1; // put null items at end
			} else {
				compare = aName.compareToIgnoreCase(bName);
				if (reverse) {
					compare *= -1;
				}
			}

			return compare;
		}

		/**
		 * Compare 2 trips for chronological order.
		 */
		public int compareChrono(TripData a, TripData b, boolean reverse) {
			// compare dates
			Date aDate = null;
			if (a != null && a.mGroupData != null) {
				try {
					String strDate = a.mGroupData.get("startdate");
					aDate = (strDate != null ? Flight.DATECOMPAREFORMAT.parse(strDate) : null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			Date bDate = null;
			if (b != null && b.mGroupData != null) {
				try {
					String strDate = b.mGroupData.get("startdate");
					bDate = (strDate != null ? Flight.DATECOMPAREFORMAT.parse(strDate) : null);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			int chrono = 0;
			if (aDate == null) {
				if (bDate == null) {
					chrono = 0;
				} else {
					chrono = 1; // put null items at end
				}
			} else if (bDate == null) {
				chrono = -1; // put null items at end
			} else {
				chrono = aDate.compareTo(bDate);
				if (reverse) {
					chrono *= -1;
				}
			}

			// compare times if dates are equal
			if (chrono == 0) {
				Date aTime = null;
				if (a != null && a.mGroupData != null) {
					try {
						String strTime = a.mGroupData.get("departcompareutc");
						aTime = (strTime != null ? Flight.DATECOMPAREFORMAT.parse(strTime) : null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				Date bTime = null;
				if (b != null && b.mGroupData != null) {
					try {
						String strTime = b.mGroupData.get("departcompareutc");
						bTime = (strTime != null ? Flight.DATECOMPAREFORMAT.parse(strTime) : null);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				if (aTime == null) {
					if (bTime == null) {
						chrono = 0;
					} else {
						chrono = 1; // put null items at end
					}
				} else if (bTime == null) {
					chrono = -1; // put null items at end
				} else {
					chrono = aTime.compareTo(bTime);
					if (reverse) {
						chrono *= -1;
					}
				}
			}

			// compare names if trip dates and times are equal
			if (chrono == 0) {
				return compareAlpha(a, b, false);
			}

			return chrono;
		}

		/**
		 * The low 31 bits choose the key, where 1 means date and any other value means name; the
		 * top bit chooses reverse order. 0x80000001 sorts by date reversed, and 2 sorts by name
		 * ascending.
		 */
		public void sort(int sortBy) {
			// cleanup sort by
			int sort = 0;
			int by = sortBy & 0x7FFFFFFF;
			switch (by) {
			default:
			case 0:
				sort = 0;
				break;
			case 1:
				sort = 1;
				break;
			}

			// cleanup sort order
			int order = 0;
			// Masking leaves only 0 or 0x80000000, which is Integer.MIN_VALUE as an int, so both
			// cases of the switch can occur.
			int orderBit = sortBy & 0x80000000;
			switch (orderBit) {
			default:
			case 0:
				order = 0;
				break;
			case 0x80000000:
				order = 0x80000000;
				break;
			}

			Comparator<TripData> cmp = null;
			if (mTripData != null) {
				if (sort == 0) {
					// by name
					if (order == 0)
						cmp = new AlphaComparator();
					else // reversed
						cmp = new ReverseAlphaComparator();
				} else if (sort == 1) {
					// by date
					if (order == 0)
						cmp = new ChronoComparator();
					else
						// reversed
						cmp = new ReverseChronoComparator();
				}

				if (cmp != null) {
					Collections.sort(mTripData, cmp);
				}
			}
		}
	};

	@Override
	public String getAnalyticsScreenName() {
		return getString( R.string.screen_home_main );
	}

	/**
	 * No extra hit information is sent for this screen.
	 */
	@Override
	public HitInfo getAnalyticsHitInfo() {
		return null;
	}

	//////////////////////////////////////////////////////////////////
	//
	// Refresh Timer
	//
	//////////////////////////////////////////////////////////////////

	private class TripTimerTask extends TimerTask {
		/**
		 * Runs on the trip Timer's thread every five minutes and starts a flight refresh;
		 * updateFlights moves the network work to its own thread.
		 */
		@Override
		public void run() {
			Log.i(TAG, "refreshing trips via timer");
			// refresh trips if needed
	    	updateFlights();
		}
	};

	/**
	 * Runs on the Timer thread. The result arrives at mHandler as what USERDB_RETRIEVEUSERPROFILE.
	 */
	private class ProfileTimerTask extends TimerTask {
		@Override
		public void run() {
			Log.i(TAG, "refreshing via timer");
			// refresh profile if needed
	    	loadUserProfile();
		}
	};
    
    /**
     * Each run starts a SyncManager that reports to mSyncTimerHandler, which replaces this timer
     * with a new one while the fragment is resumed.
     */
    private class SyncTimerTask extends TimerTask {
		@Override
		public void run() {
			Log.d(TAG, "syncing via timer");
			new SyncManager(mCtx, false, mSyncTimerHandler);
		}
	};
}

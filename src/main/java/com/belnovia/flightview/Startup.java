package com.belnovia.flightview;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;

import com.amazon.device.ads.AdRegistration;
import com.belnovia.analytics.AnalyticsUtil;
import com.belnovia.common.LoginState;
import com.belnovia.db.AirlineDbHelper;
import com.belnovia.db.AirportDbHelper;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.receivers.ControlFileBroadcastReceiver;
import com.belnovia.receivers.ControlFileIntentService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Splash screen. It prepares the databases, analytics, ads and cached lists, then after one second
 * hands off to Welcome or the main screen.
 */
public class Startup extends Activity {
    private static final String TAG = "Startup";
    private boolean mOffline = false;
    private Context mCtx = null;
    private Timer mTimer = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mCtx = this;
        
        // Open and close each database once at startup
        FlightViewDbHelper flightviewdb = new FlightViewDbHelper(this);
        flightviewdb.open();
        flightviewdb.close();
        
        AirlineDbHelper airlinedb = new AirlineDbHelper(this);
        airlinedb.open();
        airlinedb.close();
        
        AirportDbHelper airportdb = new AirportDbHelper(this);
        airportdb.open();
        airportdb.close();

        // Set up Google analytics tracking
        GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
        ga.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
        AnalyticsUtil.getInstance(mCtx).setEnabled(true);
        
        if (Util.loggedIn(mCtx))
            AnalyticsUtil.getInstance(mCtx).setLoginState(LoginState.LOGGED_IN);
        else
            AnalyticsUtil.getInstance(mCtx).setLoginState(LoginState.NOT_LOGGED_IN);

        //activate Amazon Ads library
        AdRegistration.setAppKey("YOUR_AMAZON_APP_KEY");
        AdRegistration.enableLogging(true);
        
        setContentView(R.layout.startup);
        
        Util.FVPreferences prefs = Util.readPreferences(mCtx);
        
        // If we need to force a data sync (once per install, per version), 
        // check that version here and set to sync if this is the version
        if (prefs.mForceLoginSync == null || prefs.mForceLoginSync.equals("")) {
            try {
                PackageInfo packageInfo = mCtx.getPackageManager().getPackageInfo(mCtx.getPackageName(), PackageManager.GET_META_DATA);
                String version = packageInfo.versionName;
                boolean tosync = version.equals("3.0.4");
                if (tosync) {
                    prefs.mForceLoginSync = version;
                    // Clearing the last-sync time makes the next sync treat the data as never
                    // synced.
                    prefs.mLastSynced = "";
                    Util.writePreferences(mCtx, prefs);
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            
        }

        //Report which device is running this app
        new UpdateAppDeviceInfoTask().execute(null, null);
        
        // Setup a timer that kicks off the move to the main activity
        mTimer = new Timer();
        // TimerTask runs on a timer thread, so it only posts to mTimerHandler, which does the work
        // and starts the next activity on the main thread.
        mTimer.schedule(
            new TimerTask() {
                @Override
                public void run() {
                    mTimerHandler.sendEmptyMessage(0);
                }
            }, 1000);
        
        String delaySummary = Util.getAirportDelaySummary(mCtx);
        Date delaySummaryTime = Util.getAirportDelayDate(mCtx);
        Date now = new Date();
        //query the delays list if the local copy is empty or older than 24 hours
        if (delaySummary == null || delaySummary.equals("") 
            || (now.getTime()-delaySummaryTime.getTime()) > DateUtils.DAY_IN_MILLIS) {
            Handler delayHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Only a String result is stored, and it is stamped with the time it arrived,
                    // not the time it was requested.
                    if (msg.obj instanceof String) {
                        String s = (String)msg.obj;
                        Util.setAirportDelaySummary(mCtx, s);
                        Util.setAirportDelayDate(mCtx, new Date());
                    }
                }
            };
            //pass in start args
            new DelayQuery(mCtx, DelayQuery.TYPE_SUMMARY, delayHandler);
        }

        // If the FIDS Airports list has never been updated, update it
        String fidsList = Util.getFidsAirports(this);
        // An empty FIDS list means it has never been fetched; once it is non-empty it is not
        // refreshed here.
        if (fidsList.equals("")) {
            Handler handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    Log.d(TAG, "Returned from FIDSAirportQuery");
                }
            };
            
            // The URL template has "DEVICE" replaced by the device string, then the app version
            // appended.
            String endpt = getString(R.string.fidsxml_url)
                    .replace("DEVICE", Util.getDeviceString())
                    + Util.getAppVersion(mCtx);

            new FIDSAirportQuery(mCtx, endpt, handler);
        }
    }

    @Override
    protected void onDestroy() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        mTimerHandler.removeMessages(0);
        super.onDestroy();
    }

    // Sends the app and device info in the background
    private class UpdateAppDeviceInfoTask extends AsyncTask {
  
        @Override
        protected Object doInBackground(Object... params) {
            // set to true to force a state reset
            boolean doLogout = false;
            
            Util.updateAppDeviceInfo(mCtx, doLogout);

            return null;
        }
    }

    //user just returned from loading screen, move to proper screen
    private Handler mTimerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Make sure the database has the right data loaded from the start
            // Call this task to perform database checkup
            DefaultDbCheckTask t = new DefaultDbCheckTask();
            t.execute(null, null);
            
            // Schedule the next control file update one day after the last check
            long last = ControlFileIntentService.getLastCheckTime(mCtx);
            Intent i = new Intent("com.belnovia.controlfile.UPDATE").setClass(mCtx, ControlFileBroadcastReceiver.class);
            // The same action and request code 0 give an equal PendingIntent each launch, so set()
            // replaces any earlier alarm rather than adding one.
            PendingIntent pi = PendingIntent.getBroadcast(mCtx, 0, i, PendingIntent.FLAG_IMMUTABLE);
            AlarmManager am = (AlarmManager)mCtx.getSystemService(ALARM_SERVICE);
            // One day (DateUtils.DAY_IN_MILLIS) after the last check. If that moment has already
            // passed, AlarmManager fires at once.
            long next = last + DateUtils.DAY_IN_MILLIS;
            am.set(AlarmManager.RTC_WAKEUP, next, pi);
            Log.d(TAG, "next control file update scheduled for: " + new Date(next));

            Class<?> GOTO_ACTIVITY = Welcome.class;
            
            Util.FVPreferences prefs = Util.readPreferences(mCtx);
            //first check if the welcome message has been shown before
            if (prefs.mWelcomeShownVersion == null || prefs.mWelcomeShownVersion.equals("")) {
            	
            	//for logged users the Welcome screen should not be shown if trips exist
            	boolean showWelcomeScreen = true;
                if (Util.loggedIn(mCtx)) {
                    //don't show welcome screen if the user has any stored trips already
                	FlightViewDbHelper fdb = new FlightViewDbHelper(mCtx);
                    fdb.open();
                    long numTrips = fdb.fetchNumTrips();
                    fdb.close();
                    if (numTrips > 0)
                    	showWelcomeScreen = false;
                }
                
            	if (showWelcomeScreen)
                    GOTO_ACTIVITY = Welcome.class;
                else
                	GOTO_ACTIVITY = FlightViewPhoneActivity.class;
            }

            else {
                GOTO_ACTIVITY = FlightViewPhoneActivity.class;
            }

            Intent gotoIntent = new Intent(mCtx, GOTO_ACTIVITY);

            //Pass along the offline flag
            gotoIntent.putExtra("offline", mOffline); 
            
            //close and continue
            finish();
            startActivity(gotoIntent);
        }
    };   
    
    //checks for updates to the default databases and performs a copy over if needed
    //run in a background thread after app has started
    private class DefaultDbCheckTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {

            //compare AirportDb revision to the one imported from DefaultAirports.java
            AirportDbHelper airportDb = new AirportDbHelper(Startup.this);
            airportDb.open();
            String revision = airportDb.fetchAirportRevision();
            airportDb.close();

            //compare Airline DB revision to the one imported from DefaultAirlines.java
            AirlineDbHelper airlineDb = new AirlineDbHelper(Startup.this);
            airlineDb.open();
            String airline_revision = airlineDb.fetchAirlineRevision();
            airlineDb.close();

            //compare Aircraft revision to the one imported from DefaultAircraft.java
            FlightViewDbHelper aircraftDb = new FlightViewDbHelper(Startup.this);
            aircraftDb.open();
            String aircraft_revision = aircraftDb.fetchAircraftRevision();
            aircraftDb.close();

            //check version of local airlines db
            Log.d(TAG, "db airlines revision = " + airline_revision);
            // Versions compare as strings, lexicographically. A missing revision, or a bundled
            // VERSION that sorts later, replaces the local airline database.
            if (airline_revision == null || DefaultAirlines.VERSION.compareTo(airline_revision) > 0) {
                Log.d(TAG, "Updating db airlines to default version " + DefaultAirlines.VERSION);
                
                //copy over new version of airlines db
                airlineDb.copyDatabase();
                
                //update airline revision
                airlineDb.open();
                airlineDb.updateControl("airlinedate", DefaultAirlines.VERSION);
                airlineDb.close();
            }
            else {  //no update
                Log.d(TAG, "NOT updating db airlines to default version " + DefaultAirlines.VERSION);
            }

            //check version of local airports db, console dump it to check
            Log.d(TAG, "db airports revision = " + revision);
            if (revision == null || DefaultAirports.VERSION.compareTo(revision) > 0) {
                //copy over new version of airports db
                Log.d(TAG, "Updating db airports to default version " + DefaultAirports.VERSION);
                airportDb.copyDatabase();
                
                //update airport revision
                airportDb.open();
                airportDb.updateControl("airportdate", DefaultAirports.VERSION);
                airportDb.close();
            }
            else {  //no update
                Log.d(TAG, "NOT updating db airports to default version " + DefaultAirports.VERSION);
            }

            //check version of local aircraft data
            Log.d(TAG, "db aircraft revision = " + aircraft_revision);
            // Aircraft data is rewritten in place with updateAircraft rather than by copying a
            // database file.
            if (aircraft_revision == null || DefaultAircraft.VERSION.compareTo(aircraft_revision) > 0) {
                Log.d(TAG, "Updating db aircraft to default version " + DefaultAircraft.VERSION);
                //write new version of aircraft data
                aircraftDb.open();
                aircraftDb.updateAircraft(DefaultAircraft.VERSION, DefaultAircraft.getAircraft(Startup.this));
                aircraftDb.close();
            }
            else {  //no update
                Log.d(TAG, "NOT updating db aircraft to default version " + DefaultAircraft.VERSION);
            }

            return null;
        }
        
    }
    
}

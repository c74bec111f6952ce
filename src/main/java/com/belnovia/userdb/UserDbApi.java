/*
 * Sends one request per instance to a remote user-account and trip REST service and applies the
 * reply to the stored preferences and the local trip and flight database. The constructor screens
 * out commands that need a login when none exists, fills in default parameters, then either calls
 * run() inline (no Handler) or starts it on a new thread that later posts a Message to the
 * Handler. run() looks up the command's path and flags in a shared static table, turns the Bundle
 * into a JSON body, sends it over HTTPS with or without the stored cookie, and reads the reply
 * into mResponse. A command-specific branch then updates state; trip syncs merge server trips and
 * flights into local rows using the two getChanged*Content helpers, which return only the
 * differing columns. Some branches build further UserDbApi, SyncManager and FlightQuery objects,
 * so one call can set off nested requests before its own Message goes out.
 */
package com.belnovia.userdb;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belnovia.analytics.AnalyticsUtil;
import com.belnovia.common.LoginState;
import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.fcm.FnasRegistrar;
import com.belnovia.flightview.FlightQuery;
import com.belnovia.flightview.FlightQueryInfo;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.belnovia.fvxml.Flight;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Runnable so the same run() serves both modes. One instance matches one request,
 * because the per-request fields are read back by the handler through msg.obj after the Message
 * arrives.
 */
public class UserDbApi implements Runnable {
    private final static String LOG_TAG = UserDbApi.class.getSimpleName();

    /**
     * Static table from command id to that command's settings map, filled on the first
     * construction and shared by every instance. A command with no entry, such as USERDB_UNKNOWN,
     * makes the path lookup in run() throw, and the general catch then reports a failure.
     */
    private static HashMap<Integer, HashMap<String, String>> mUserDbCommands = null;

    /**
     * Set only in asynchronous mode; it stays null when run() was called inline from the
     * constructor.
     */
    private Thread              mThread         = null;
    private Context             mCtx            = null;
    private Handler             mHandler        = null;
    /**
     * Chooses the table entry, the URL branch and the response branch, and is echoed as
     * Message.what.
     */
    private int                 mCommand        = USERDB_UNKNOWN;
    /**
     * Never null after the constructor's setup. Keys that start with '_' steer run() and its
     * response branches and are kept out of the request body.
     */
    private Bundle              mParams         = null;
    /**
     * These three are set only by the general catch in run(); mExceptionUrl receives the JSON body
     * text held in mUrlParameters, not mUrl.
     */
    private Exception           mException      = null;
    private int                 mExceptionType  = EXCEPTION_TYPE_NONE;
    private String              mExceptionUrl   = "";
    private boolean             mOffline        = false;
    /**
     * Rebuilt at the start of each run() and stamped with the start time.
     */
    private StringBuilder       mCurrentQueryInfo = null;
    
    /**
     * Full request URL: the base string resource, the command's path from the table, and for two
     * commands an extra path segment.
     */
    private String mUrl = null;
    
    /**
     * JSON text built from mParams for every command; it is sent only for POSTs, but it is also
     * logged and copied to mExceptionUrl on failure.
     */
    private String mUrlParameters = null;
    
    /**
     * Reply body with each line followed by '\r' and one leading and one trailing double quote
     * removed. It stays null until a body has been read, which the general catch uses to decide
     * whether to look for an error Code.
     */
    private String mResponse = null;
    
    /**
     * Written by stop() and read by isCancelled().
     */
    private boolean mCancelled = false;
    /**
     * True while run() is executing. The finally block clears it on every exit, including the
     * early returns of the profile throttle.
     */
    private boolean mRunning = false;
    
    // Specify the type of operation
    public static final int USERDB_UNKNOWN                              = -1;
    /**
     * Command ids are both the keys of mUserDbCommands and the Message.what sent back, so each
     * must stay unique. The values are not in declaration order.
     */
    public static final int USERDB_REGISTERUSER                         = 0; 
    public static final int USERDB_LOGIN                                = 1;
    public static final int USERDB_RETRIEVEUSERPROFILE                  = 2;
    public static final int USERDB_UPDATEUSERPROFILE                    = 3;
    public static final int USERDB_CHANGEPASSWORD                       = 4;
    public static final int USERDB_UPDATEAPPLICATIONDEVICEINFO          = 5;
    public static final int USERDB_GETPASSWORDRULESTEXT                 = 6;
    public static final int USERDB_RESETPASSWORD                        = 7;
    public static final int USERDB_ADDALTERNATEEMAIL                    = 8;
    public static final int USERDB_CHANGEPRIMARYEMAIL                   = 9;
    public static final int USERDB_DELETEEMAIL                          = 10;
    public static final int USERDB_GETTRIPS                             = 11;
    public static final int USERDB_GETTRIP                              = 12;
    public static final int USERDB_CREATETRIP                           = 13;
    public static final int USERDB_DELETETRIP                           = 14;
    public static final int USERDB_ADDFLIGHTTOTRIP                      = 15;
    public static final int USERDB_DELETEFLIGHTFROMTRIP                 = 16;
    public static final int USERDB_UPDATETRIP                           = 17;
    public static final int USERDB_GETMODIFIEDTRIPS                     = 18;
    public static final int USERDB_MERGETRIPS                           = 19;
    public static final int USERDB_UPDATETRIPFLIGHT                     = 20;
    public static final int USERDB_FACEBOOKLOGINNOCREATE                = 23;
    public static final int USERDB_FACEBOOKREGISTER                     = 24;
    public static final int USERDB_UNLOCKFACEBOOK                      = 22;
    
    /**
     * Compared without regard to case against the Reason field of a 405 reply to the three
     * social-login commands.
     */
    public static final String PASSWORD_REQUIRED = "PASSWORD_REQUIRED";
    
    /**
     * Message.arg2 values on a normal completion.
     */
    public static final int UNCHANGED   = 0;
    public static final int MODIFIED    = 1;
    
    /**
     * Message.arg1 values; SUCCESS is sent only when the HTTP status is 200.
     */
    public static final int FAILURE         = 0;
    public static final int SUCCESS         = 1;

    /**
     * run() only ever sets NONE at its start and RETRIEVE in its catch.
     */
    public static final int EXCEPTION_TYPE_NONE         = -1;
    public static final int EXCEPTION_TYPE_RETRIEVE     = 0;
    public static final int EXCEPTION_TYPE_PARSE        = 1;
    
    /**
     * Keys of each command's settings map. Only the presence of CMD_GET or CMD_COOKIE is checked,
     * never their "true" value: CMD_GET makes the request a GET with no body, and CMD_COOKIE sends
     * no stored cookie and saves any Set-Cookie reply header instead.
     */
    public static final String CMD_ID = "id";
    public static final String CMD_URL = "url";
    public static final String CMD_GET = "get";
    public static final String CMD_COOKIE = "cookie";
    
    /**
     * Values the server may place in the Code field of an error reply; the general catch copies
     * that field into Message.arg2, where the handler can compare it with these.
     */
    public static final int USERDBERR_FAILEDPASSWORDSTRENGTHCHECK   = 100;
    public static final int USERDBERR_AUTHENTICATIONFAILED          = 101;
    public static final int USERDBERR_FORCELOGOUT                   = 102;  // clears the stored credentials
    public static final int USERDBERR_USERDOESNOTEXIST              = 305;  // clears the stored credentials

    /**
     * When handler is null the constructor blocks until the request finishes; otherwise it returns
     * at once and the result arrives later as a Message. Callers read the outcome through
     * getResponse() and getParams() on the instance.
     */
    public UserDbApi(Context ctx, Handler handler, int command, Bundle params) {
        
        // Fills the shared command table on first use; later constructions find it non-null and
        // skip the work.
        initUserDbCommands();
        
        // TODO-LOGGING - maybe take this out later on
        StringBuilder sb = new StringBuilder();
        
        // Only the login, registration, Facebook, password rules and password reset commands may run while logged out
        if (command != USERDB_LOGIN && command != USERDB_REGISTERUSER && command != USERDB_GETPASSWORDRULESTEXT &&
            command != USERDB_FACEBOOKLOGINNOCREATE && command != USERDB_UNLOCKFACEBOOK && command != USERDB_FACEBOOKREGISTER && command != USERDB_RESETPASSWORD &&
            Util.loggedIn(ctx) == false) {
            // Returning here leaves every field unset: no thread starts, no Message is sent, and
            // getParams() returns null.
            return;
        }
        
        // Note the command called
        sb.append("UserDbApi::<init>(");
        sb.append(ctx);
        sb.append(", ");
        sb.append(handler);
        sb.append(", ");
        sb.append(command);
        sb.append(", params)\n");
        // The Bundle is cloned before masking, so the three password keys read "xxx" only in the
        // trace while mParams keeps the real values that must be sent.
        if (params != null) {
            Bundle localparams = (Bundle) params.clone();
            if (localparams.containsKey("Password")) {
                localparams.putString("Password", "xxx");
            }
            if (localparams.containsKey("ExistingPassword")) {
                localparams.putString("ExistingPassword", "xxx");
            }
            if (localparams.containsKey("NewPassword")) {
                localparams.putString("NewPassword", "xxx");
            }
            sb.append("  params = ");
            sb.append(localparams);
            sb.append("\n\n");
        }
        else {
            sb.append("  params = (null)\n\n");
        }
        
        // Setup the class members based on the passed in parameters
        mCtx = ctx;
        mHandler = handler;
        mCommand = command;
        mParams = params;
        // An empty Bundle replaces null so that containsKey and keySet in run() need no null
        // checks.
        if (mParams == null) {
            mParams = new Bundle();
        }
        
        // Add the client type and device id if the caller did not supply them
        if (!mParams.containsKey("ClientType")) {
            mParams.putString("ClientType", "A");
        }
        // The device id comes from preferences. When it is null or empty, Util.getAppId supplies
        // one for this request, but prefs is not written back here, so that value is not saved by
        // this code.
        if (!mParams.containsKey("AppDeviceInfoId")) {
            Util.FVPreferences prefs = Util.readPreferences(mCtx);
            if (prefs.mAppDeviceInfoId == null || prefs.mAppDeviceInfoId.equals("")) {
                prefs.mAppDeviceInfoId = Util.getAppId(mCtx);
            }
            mParams.putString("AppDeviceInfoId", prefs.mAppDeviceInfoId);
        }
        
        // If a handler was not specified, call the run() method directly and have this block until finished
        if (handler == null) {
            // run() catches Exception itself, so the synchronous path does not throw to the
            // caller, who reads getResponse() once this returns.
            run();
        }
        else {
            // Now create an asynchronous task from this class
            mThread = new Thread(this);
            // The thread is not joined; completion is signalled only by the Message or seen
            // through isRunning().
            mThread.start();
        }
    }
    
    /**
     * Each entry's CMD_ID repeats its key as a string. Some commands share a path and differ only
     * in method or suffix: profile read (GET) and profile update (POST) both use
     * ProfileService.svc/profile, GETTRIP and CREATETRIP both use TripService.svc/trip, and
     * GETTRIPS and GETMODIFIEDTRIPS both use TripService.svc/trips.
     */
    private void initUserDbCommands() {
        
        // The static table is built only once; every later instance reuses it unchanged.
        if (mUserDbCommands == null) {
            mUserDbCommands = new HashMap<Integer, HashMap<String, String>>();
                        
            HashMap<String, String> commandParams;
            
            commandParams = new HashMap<String, String>();
            commandParams.put(CMD_ID, Integer.toString(USERDB_REGISTERUSER));
            commandParams.put(CMD_URL, "RegistrationService.svc/register");
            commandParams.put(CMD_COOKIE, "true");
            mUserDbCommands.put(USERDB_REGISTERUSER, commandParams);
            
            commandParams = new HashMap<String, String>();
            commandParams.put(CMD_ID, Integer.toString(USERDB_FACEBOOKREGISTER));
            commandParams.put(CMD_URL, "RegistrationService.svc/registerfacebook");
            commandParams.put(CMD_COOKIE, "true");
            mUserDbCommands.put(USERDB_FACEBOOKREGISTER, commandParams);
            
            commandParams = new HashMap<String, String>();
            commandParams.put(CMD_ID, Integer.toString(USERDB_FACEBOOKLOGINNOCREATE));
            commandParams.put(CMD_URL, "RegistrationService.svc/facebookloginnocreate");
            commandParams.put(CMD_COOKIE, "true");
            mUserDbCommands.put(USERDB_FACEBOOKLOGINNOCREATE, commandParams);
            
            commandParams = new HashMap<String, String>();
            commandParams.put(CMD_ID, Integer.toString(USERDB_UNLOCKFACEBOOK));
            commandParams.put(CMD_URL, "RegistrationService.svc/unlockfacebooklogin");
            commandParams.put(CMD_COOKIE, "true");
            mUserDbCommands.put(USERDB_UNLOCKFACEBOOK, commandParams);
            
            commandParams = new HashMap<String, String>();
            commandParams.put(CMD_ID, Integer.toString(USERDB_LOGIN));
            commandParams.put(CMD_URL, "LoginHandler.ashx");
            commandParams.put(CMD_COOKIE, "true");
            mUserDbCommands.put(USERDB_LOGIN, commandParams);
            
            // GET entries are profile read, password rules, trip list, single trip and modified
            // trips. Every entry without CMD_GET is sent as a POST with the JSON body.
            commandParams = new HashMap<String, String>();
            commandParams.put(CMD_ID, Integer.toString(USERDB_RETRIEVEUSERPROFILE));
            commandParams.put(CMD_URL, "ProfileService.svc/profile");
            commandParams.put(CMD_GET, "true");
            mUserDbCommands.put(USERDB_RETRIEVEUSERPROFILE, commandParams);
            
            commandParams = new HashMap<String, String>();
            commandParams.put(CMD_ID, Integer.toString(USERDB_UPDATEUSERPROFILE));
            commandParams.put(CMD_URL, "ProfileService.svc/profile");
            mUserDbCommands.put(USERDB_UPDATEUSERPROFILE, commandParams);
            
            commandParams = new HashMap<String, String>();
            commandParams.put(CMD_ID, Integer.toString(USERDB_CHANGEPASSWORD));
            commandParams.put(CMD_URL, "ProfileService.svc/password");
            mUserDbCommands.put(USERDB_CHANGEPASSWORD, commandParams);
            
            commandParams = new HashMap<String, String>();
            commandParams.put(CMD_ID, Integer.toString(USERDB_UPDATEAPPLICATIONDEVICEINFO));
            commandParams.put(CMD_URL, "AppDeviceInfoService.svc/appdeviceinfo");
            mUserDbCommands.put(USERDB_UPDATEAPPLICATIONDEVICEINFO, commandParams);
            
            commandParams = new HashMap<String, String>();
            commandParams.put(CMD_ID, Integer.toString(USERDB_GETPASSWORDRULESTEXT));
            commandParams.put(CMD_URL, "MessageService.svc/passwordrules");
            commandParams.put(CMD_GET, "true");
            mUserDbCommands.put(USERDB_GETPASSWORDRULESTEXT, commandParams);
            
            // The constructor lets this run while logged out, but without CMD_COOKIE it still
            // sends whatever cookie is stored.
            commandParams = new HashMap<String, String>();
            commandParams.put(CMD_ID, Integer.toString(USERDB_RESETPASSWORD));
            commandParams.put(CMD_URL, "RegistrationService.svc/resetpassword");
            mUserDbCommands.put(USERDB_RESETPASSWORD, commandParams);
            
            commandParams = new HashMap<String, String>();
            commandParams.put(CMD_ID, Integer.toString(USERDB_ADDALTERNATEEMAIL));
            commandParams.put(CMD_URL, "ProfileService.svc/addaltemail");
            mUserDbCommands.put(USERDB_ADDALTERNATEEMAIL, commandParams);
            
            commandParams = new HashMap<String, String>();
            commandParams.put(CMD_ID, Integer.toString(USERDB_CHANGEPRIMARYEMAIL));
            commandParams.put(CMD_URL, "ProfileService.svc/setprimaryemail");
            mUserDbCommands.put(USERDB_CHANGEPRIMARYEMAIL, commandParams);
            
            commandParams = new HashMap<String, String>();
            commandParams.put(CMD_ID, Integer.toString(USERDB_DELETEEMAIL));
            commandParams.put(CMD_URL, "ProfileService.svc/deleteemail");
            mUserDbCommands.put(USERDB_DELETEEMAIL, commandParams);
            
            commandParams = new HashMap<String, String>();
            commandParams.put(CMD_ID, Integer.toString(USERDB_GETTRIPS));
            commandParams.put(CMD_URL, "TripService.svc/trips");
            commandParams.put(CMD_GET, "true");
            mUserDbCommands.put(USERDB_GETTRIPS, commandParams);
            
            // When _ApiId is present, run() appends '/' and that id to this path.
            commandParams = new HashMap<String, String>();
            commandParams.put(CMD_ID, Integer.toString(USERDB_GETTRIP));
            commandParams.put(CMD_URL, "TripService.svc/trip");
            commandParams.put(CMD_GET, "true");
            mUserDbCommands.put(USERDB_GETTRIP, commandParams);
            
            commandParams = new HashMap<String, String>();
            commandParams.put(CMD_ID, Integer.toString(USERDB_CREATETRIP));
            commandParams.put(CMD_URL, "TripService.svc/trip");
            mUserDbCommands.put(USERDB_CREATETRIP, commandParams);
            
            commandParams = new HashMap<String, String>();
            commandParams.put(CMD_ID, Integer.toString(USERDB_DELETETRIP));
            commandParams.put(CMD_URL, "TripService.svc/trip/delete");
            mUserDbCommands.put(USERDB_DELETETRIP, commandParams);
            
            commandParams = new HashMap<String, String>();
            commandParams.put(CMD_ID, Integer.toString(USERDB_ADDFLIGHTTOTRIP));
            commandParams.put(CMD_URL, "TripService.svc/trip/addflight");
            mUserDbCommands.put(USERDB_ADDFLIGHTTOTRIP, commandParams);
            
            commandParams = new HashMap<String, String>();
            commandParams.put(CMD_ID, Integer.toString(USERDB_DELETEFLIGHTFROMTRIP));
            commandParams.put(CMD_URL, "TripService.svc/trip/delflight");
            mUserDbCommands.put(USERDB_DELETEFLIGHTFROMTRIP, commandParams);
            
            commandParams = new HashMap<String, String>();
            commandParams.put(CMD_ID, Integer.toString(USERDB_UPDATETRIP));
            commandParams.put(CMD_URL, "TripService.svc/trip/update");
            mUserDbCommands.put(USERDB_UPDATETRIP, commandParams);
            
            // run() appends '/' and the formatted last-sync time when one is stored and parses.
            // Without that suffix, the request is identical to GETTRIPS, but the reconciliation
            // rules after the loop still differ.
            commandParams = new HashMap<String, String>();
            commandParams.put(CMD_ID, Integer.toString(USERDB_GETMODIFIEDTRIPS));
            commandParams.put(CMD_URL, "TripService.svc/trips");
            commandParams.put(CMD_GET, "true");
            mUserDbCommands.put(USERDB_GETMODIFIEDTRIPS, commandParams);
            
            commandParams = new HashMap<String, String>();
            commandParams.put(CMD_ID, Integer.toString(USERDB_MERGETRIPS));
            commandParams.put(CMD_URL, "TripService.svc/trip/merge");
            mUserDbCommands.put(USERDB_MERGETRIPS, commandParams);
            
            commandParams = new HashMap<String, String>();
            commandParams.put(CMD_ID, Integer.toString(USERDB_UPDATETRIPFLIGHT));
            commandParams.put(CMD_URL, "TripService.svc/trip/updflight");
            mUserDbCommands.put(USERDB_UPDATETRIPFLIGHT, commandParams);
        }
    }
    
    // Entry point for invoking the userdb API; runs on its own thread when a handler was given
    public void run() {
        
        // key and value are reused by the body-building loop over mParams.
        String key;
        String value;
                
        // Clear any existing exception
        mException = null;
        // Reset so the exception fields reflect only this run.
        mExceptionType = EXCEPTION_TYPE_NONE;
        
        // Assert background processing
        mRunning = true;
        
        // Initialize counts
        int modifiedTripCount = 0;
        // Per trip, these counts rise on a server-driven delete or update but not when a new local
        // trip is created. Per flight, they rise on create, update and delete. Deletions in the
        // reconciliation passes after the loop are not counted.
        int modifiedFlightCount = 0;

        // Everything through the Message runs in one try. Any exception, including a JSON error in
        // a response branch after a 200, skips the remaining steps, and the general catch reports
        // FAILURE.
        try {
            
            // TODO-LOGGING
            mCurrentQueryInfo = new StringBuilder(200);
            // Starts the trace buffer with the time the request began.
            mCurrentQueryInfo.append(new Date()).append("\n");
            
            // Special case here, for recording the requests/attempts to get profile; we don't want to keep retrying if
            //  there's an error, so it means we'll only retry every few minutes
            if (mCommand == USERDB_RETRIEVEUSERPROFILE && mParams.containsKey("_Caller") && (mParams.getString("_Caller").equals("ViewProfile") || mParams.getString("_Caller").equals("Home")) ) {
                // Only profile reads whose _Caller is ViewProfile or Home are throttled. Other
                // profile reads, such as the one the login branch issues with an empty Bundle,
                // skip this block.
                Log.d(LOG_TAG, "GetUserProfile, _Caller = ViewProfile or Home");
                
                // If we need to, we must first see if we've already hit our maximum requests attempt limit; if so, return,
                //  otherwise, perform the request by updating the preferences
                Date now = new Date();
                // All throttle values are epoch seconds, so the current time is divided by 1000
                // before comparing with the stored request time.
                Util.FVPreferences prefs = Util.readPreferences(mCtx);
                
                // Don't try to request anything unless we're actually logged in
                if (prefs.mCookie == null) {
                    // These returns still reach the finally block, but no Message is sent, so a
                    // handler waiting on a throttled read hears nothing.
                    return;
                }
                if (prefs.mCookie.equals("")) {
                    return;
                }
                
                // Has it been longer than the series time? Note this is in *seconds* so /1000
                if (prefs.mProfileLastRequestTime > ( ((now.getTime()/1000) - prefs.mProfileRequestIntervalMinimumSeconds))) {

                    // A series is open while lastRequest > now - requestInterval. Example with
                    // requestInterval 600: lastRequest 1000 and now 1500 gives 1000 > 900, so the
                    // attempt rules decide. At now 1700, 1000 > 1100 is false, so the else branch
                    // starts a new series.
                    Log.d(LOG_TAG, "last request = " + Long.toString(prefs.mProfileLastRequestTime) + ", past " + Integer.toString(prefs.mProfileRequestIntervalMinimumSeconds) + " from now");

                    // It has NOT been longer than the series time, but it HAS been longer than the attempt time, and the attempt count is below the max and not 0, so try it
                    if (prefs.mProfileLastRequestTime+prefs.mProfileAttemptIntervalMinimumSeconds <= (now.getTime() / 1000) && prefs.mProfileRequestAttempts < prefs.mProfileAttemptCountMaximum && prefs.mProfileRequestAttempts != 0) {

                        // Inside a series, a retry needs all three: attemptInterval seconds since
                        // the last try, fewer attempts than the maximum, and a nonzero count.
                        // Example: lastRequest 1000, interval 60, now 1070, attempts 2 of max 3
                        // gives 1060 <= 1070, 2 < 3 and 2 != 0, so the request goes ahead. A count
                        // of 0 is left by a successful read, so after success nothing is requested
                        // until the series expires.
                        Log.d(LOG_TAG, "last request = " + Long.toString(prefs.mProfileLastRequestTime) + ", before " + Integer.toString(prefs.mProfileAttemptIntervalMinimumSeconds) + " from now, go for it");
                        Log.d(LOG_TAG, "    AND number of attempts (" + Integer.toString(prefs.mProfileRequestAttempts) + ") < number of max attempts (" + Integer.toString(prefs.mProfileAttemptCountMaximum) + ")");
                        
                        // Note the attempt and then perform it below
                        prefs.mProfileLastRequestTime = now.getTime() / 1000;
                        // The attempt is saved before the request is sent, so a request that fails
                        // still counts toward the maximum.
                        prefs.mProfileRequestAttempts++;
                        Util.writePreferences(mCtx, prefs);
                    }
                    else {

                        Log.d(LOG_TAG, "last request = " + Long.toString(prefs.mProfileLastRequestTime) + ", past " + Integer.toString(prefs.mProfileAttemptIntervalMinimumSeconds) + " from now");
                        Log.d(LOG_TAG, "    OR number of attempts (" + Integer.toString(prefs.mProfileRequestAttempts) + ") >= number of max attempts (" + Integer.toString(prefs.mProfileAttemptCountMaximum) + ")");
                        Log.d(LOG_TAG, "    OR number of attempts (" + Integer.toString(prefs.mProfileRequestAttempts) + ") == 0");
                        
                        // Too soon since the last attempt, the max number of attempts is reached, or the last read succeeded, so don't ask
                        return;
                    }
                }
                else {

                    Log.d(LOG_TAG, "last request = " + Long.toString(prefs.mProfileLastRequestTime) + ", before " + Integer.toString(prefs.mProfileRequestIntervalMinimumSeconds) + " from now, go for it");

                    // It HAS been longer than the series time, so this is a new series. Set the series time and the first attempt. We WILL perform this, so continue
                    prefs.mProfileLastRequestTime = now.getTime() / 1000;
                    // A new series begins: the current time becomes the last attempt time and the
                    // count restarts at 1, however the previous series ended.
                    prefs.mProfileRequestAttempts = 1;
                    Util.writePreferences(mCtx, prefs);
                }
                
            }
            
            // Get the full URL; this is determined by the type of operation requested
            if (mCommand == USERDB_FACEBOOKLOGINNOCREATE || mCommand == USERDB_UNLOCKFACEBOOK || mCommand == USERDB_FACEBOOKREGISTER) {
                // The three social-login commands use their own base URL resource. No separator is
                // added before the path, so any '/' between base and path has to come from the
                // base string.
                mUrl = mCtx.getString(R.string.facebookuserdb_url);
            }
            else {
                mUrl = mCtx.getString(R.string.userdb_url);
            }
            
            // Tack on the REST function to call; and the actual URL
            mUrl = mUrl + mUserDbCommands.get(mCommand).get(CMD_URL);
            
            // GET trip has a special case, because we are retrieving the TripData for a particular tripapiid
            if (mCommand == USERDB_GETTRIP && mParams.containsKey("_ApiId")) {
                
                // Example: _ApiId "abc" gives ".../TripService.svc/trip/abc". Without _ApiId, the
                // bare trip path is requested.
                String tripApiId = mParams.getString("_ApiId");
                mUrl = mUrl + "/" + tripApiId;
            }
            
            // GET modified has a special case, because we are retrieving modified trips since the last sync
            if (mCommand == USERDB_GETMODIFIEDTRIPS) {
                // If no sync time is stored, or it fails to parse, the exception is printed and
                // the request goes out with the plain trips path.
                Util.FVPreferences prefs = Util.readPreferences(mCtx);
                if (prefs.mLastSynced != null) {
                    try {
                        Date date = Flight.APIDATECOMPAREFORMAT.parse(prefs.mLastSynced);
                        String urlDate = Flight.MODIFIEDFORMAT.format(date);
                        mUrl = mUrl + "/" + urlDate;
                    }
                    catch (Exception e) {
                        // Potential exception on the Date parse; just ignore it, sync can work
                        e.printStackTrace();
                    }
                }
            }

            // Provide the required arguments to a JSON; note that there may be different unique parameters per API call
            JSONObject jsonData = new JSONObject();
            // Values are read with getString, so a key holding a non-String value yields null
            // instead of its content.
            Set set = mParams.keySet();
            Iterator iter = set.iterator();
            while (iter.hasNext()) {
                // Keys starting with '_' are local-only and are not sent
                key = (String)iter.next();
                // Keys such as _Caller, _ApiId, _Row and _Login steer this class and never reach
                // the server.
                if (key.startsWith("_")) {
                    continue;
                }
                value = mParams.getString(key);
                // Attempt to decode as a JSON object; if not, just set the value as-is
                try {
                    // A value whose text parses as a JSON object is embedded as a nested object
                    // instead of a quoted string. Any other text, JSON arrays included, is sent as
                    // a string.
                    jsonData.put(key, new JSONObject(value));
                }
                catch (Exception e) {
                    jsonData.put(key, value);
                }
            }
            mUrlParameters = jsonData.toString();
            // Values that came out as the string "null" are sent as JSON null
            mUrlParameters = mUrlParameters.replaceAll("\"null\"", "null");
            // The byte array's length, not the string's, becomes Content-Length, so multi-byte
            // UTF-8 characters are counted correctly.
            byte[] postdata = mUrlParameters.getBytes("UTF-8");
            
            // Note the URL
            Log.d(LOG_TAG, "mUrl=" + mUrl);

            // Log the Url Params
            JSONObject jsonDataLog = new JSONObject(mUrlParameters);
            // The body is parsed again only to mask the three password keys in the log line;
            // postdata is still what gets sent.
            if (jsonDataLog.has("Password")) {
                jsonDataLog.put("Password", "xxx");
            }
            if (jsonDataLog.has("ExistingPassword")) {
                jsonDataLog.put("ExistingPassword", "xxx");
            }
            if (jsonDataLog.has("NewPassword")) {
                jsonDataLog.put("NewPassword", "xxx");
            }
            String postdataLog = jsonDataLog.toString();
            Log.d(LOG_TAG, "mUrlParameters=" + postdataLog);
            
            // Build up the REST API
            URL url = new URL(mUrl);
            // The cast requires an https base URL; any other scheme makes it throw, and the
            // general catch handles it.
            HttpsURLConnection connection = (HttpsURLConnection)url.openConnection();

            connection.setDoInput(true);
            
            // If this is a GET, then we set it as a GET; otherwise, we must set it as a POST
            boolean isGetApi = mUserDbCommands.get(mCommand).containsKey(CMD_GET);
            // GET commands still build postdata, but it is never written.
            if (isGetApi) {
                connection.setRequestMethod("GET");
                connection.setDoOutput(false);
            }
            else {
                // Key here is setting the correct HTTP method, then making sure we copy the data to the output stream
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Content-Length uses the UTF-8 byte count computed above.
                connection.setRequestProperty("Content-Length", String.valueOf(postdata.length));
            }
            connection.setRequestProperty("Content-Type", "application/json");

            // Commands that do not receive a new session cookie send the stored one
            boolean uncookied = mUserDbCommands.get(mCommand).containsKey(CMD_COOKIE);
            // uncookied is true exactly for the table entries carrying CMD_COOKIE.
            if (!uncookied) {
                // The stored cookie is the text saved from an earlier Set-Cookie header, or empty
                // after the credential wipe in the general catch.
                String cookie = Util.readPreferences(mCtx).mCookie;
                connection.setRequestProperty("Cookie", cookie); 
            }
            
            // Open the connection
            connection.connect();
            
            // If this is NOT a GET, we need to send the POST data here
            if (!isGetApi) {
                // The body is written before any header or status is read; reading the reply below
                // completes the exchange.
                OutputStream outstream = connection.getOutputStream();
                outstream.write(postdata);
            }
            
            // If this command receives a session cookie, read it out of the response header and save it
            if (uncookied) {
                // Reading this header waits for the reply.
                Util.FVPreferences prefs = Util.readPreferences(mCtx);
                // The header's whole text is saved and later sent back unchanged as the Cookie
                // header. A reply without Set-Cookie keeps the previous cookie.
                String setCookie = connection.getHeaderField("Set-Cookie");
                if (setCookie != null) {
                    prefs.mCookie = setCookie;
                    Util.writePreferences(mCtx, prefs);
                }
            }
            
            // Regardless of if the resource is available or not, obtain the data stream
            InputStream stream;
            // getInputStream throws for error statuses, so the error stream is read instead; that
            // is how error bodies with a Code field reach mResponse.
            try {
                stream = connection.getInputStream();
            }
            catch (Exception e) {
                // When there is no error body, this returns null and building the reader throws,
                // so the general catch sees a null mResponse.
                stream = connection.getErrorStream();
            }

            // Check for GZIP; gather data off the stream appropriately
            if (connection.getHeaderField("Content-encoding") != null && connection.getHeaderField("Content-encoding").trim().toLowerCase().equals("gzip")) {
                // Only a Content-encoding that equals gzip after trimming and lowercasing is
                // unwrapped; anything else is read as it comes.
                stream = new GZIPInputStream(stream);
            }
            // Without an explicit charset, InputStreamReader uses the platform default, which is
            // UTF-8 on Android.
            BufferedReader        in    = new BufferedReader(new InputStreamReader(stream));
            StringBuffer strResponse = new StringBuffer();
            String line = "";
            // readLine drops line endings, and each line is followed by '\r' instead. A one-line
            // body therefore ends in '\r', after any closing quote.
            while ((line = in.readLine()) != null) {
                strResponse.append(line);
                strResponse.append('\r');
            }
            in.close();            
            // From here on, every branch parses or stores this text, not the raw stream.
            mResponse = strResponse.toString();
            
            // Now strip out the starting and ending quotes
            mResponse = mResponse.replaceFirst("^\"", "");
            // Only one quote at each end is removed; inner quotes remain.
            mResponse = mResponse.replaceFirst("\"$", "");
            
            // Parse the response string as a JSON object
            try {
                // This parse serves only the log line. An array or plain-text body fails and is
                // logged unmasked, and only a top-level Password key is masked.
                JSONObject json = new JSONObject(mResponse);
                
                String password = "xxx";
                
                // To protect the password out
                if (json.has("Password")) {
                    json.put("Password", password);
                }
                
                Log.d(LOG_TAG, "Response=" + json.toString());
            }
            catch (Exception e) {
                Log.d(LOG_TAG, "Response=" + mResponse);
            }
            
            // Handle higher level messages here for various processing and secondary calls
            
            // If an attempt to perform a login was made, check for success here and do it
            if (mCommand == USERDB_LOGIN) {
                // Side effects run only on a 200. Any other status leaves preferences untouched,
                // and the Message reports FAILURE.
                if (connection.getResponseCode() == 200) {
                    Bundle updparams = new Bundle();
                    Util.FVPreferences profileUpdatePrefs = Util.readPreferences(mCtx);
                    profileUpdatePrefs.mPasswordDefined = true;
                    Util.writePreferences(mCtx, profileUpdatePrefs);
                    Util.updateAppDeviceInfo(mCtx, true);
                    // The follow-up profile read has a null handler, so it runs inline on this
                    // thread and finishes before this login's Message goes out. Its empty Bundle
                    // has no _Caller, so it skips the throttle.
                    new UserDbApi(mCtx, null, USERDB_RETRIEVEUSERPROFILE, updparams);
                    new SyncManager(mCtx, true);
                    
                    // Record an Analytic event
                    AnalyticsUtil.getInstance(mCtx).setLoginState(LoginState.LOGGED_IN);
                    AnalyticsUtil.getInstance(mCtx).recordUserInteraction(mCtx.getString(R.string.event_user_login), null, null);
                }
            }
            // On a register, check for success as above
            else if (mCommand == USERDB_REGISTERUSER) {
                // Unlike login, registration starts no profile read here.
                if (connection.getResponseCode() == 200) {
                    Util.FVPreferences profileUpdatePrefs = Util.readPreferences(mCtx);
                    profileUpdatePrefs.mPasswordDefined = true;
                    Util.writePreferences(mCtx, profileUpdatePrefs);
                    Util.updateAppDeviceInfo(mCtx, true);
                    new SyncManager(mCtx, true);
                    
                    // Record an Analytic event
                    AnalyticsUtil.getInstance(mCtx).setLoginState(LoginState.LOGGED_IN);
                    AnalyticsUtil.getInstance(mCtx).recordUserInteraction(mCtx.getString(R.string.event_user_signup), null, null);
                }
            }
            // On a Facebook login or register, check for success as above
            else if (mCommand == USERDB_FACEBOOKLOGINNOCREATE || mCommand == USERDB_UNLOCKFACEBOOK || mCommand == USERDB_FACEBOOKREGISTER) {
                // The body is parsed again here. A reply that is not a JSON object throws, and the
                // general catch reports failure despite the 200.
                if (connection.getResponseCode() == 200) {
                    // If this was successful, it is the same thing as a login or registration: parse the JSON and save the profile, and do the sync
                    Log.d(LOG_TAG, "FacebookLogin success, processing result and saving profile.");
                    JSONObject json = new JSONObject(mResponse);
                    // The profile is taken from UserProfile or, failing that, Profile. A
                    // JSONException raised inside updateProfileFromResponse, such as a missing
                    // LastName, also lands in this catch and retries with Profile. If that also
                    // fails, the exception leaves run().
                    try {
                        JSONObject profileJson = json.getJSONObject("UserProfile");
                        updateProfileFromResponse(profileJson);
                        new SyncManager(mCtx, true);
                    }
                    catch (JSONException e) {
                        JSONObject profileJson = json.getJSONObject("Profile");
                        updateProfileFromResponse(profileJson);
                        new SyncManager(mCtx, true);
                    }
                    
                    // Record an Analytic event
                    AnalyticsUtil.getInstance(mCtx).setLoginState(LoginState.LOGGED_IN);
                    if (mCommand == USERDB_FACEBOOKREGISTER) {
                        AnalyticsUtil.getInstance(mCtx).recordUserInteraction(mCtx.getString(R.string.event_user_signup), null, null);
                    }
                    else {
                        AnalyticsUtil.getInstance(mCtx).recordUserInteraction(mCtx.getString(R.string.event_user_login), null, null);
                    }
                    
                }
                else if (connection.getResponseCode() == 405) {
                    // On a 405 nothing is changed locally; the handler receives FAILURE and can
                    // read the Reason through getResponse(). A 405 body without Reason throws, and
                    // the general catch reports it instead.
                    Log.d(LOG_TAG, "FacebookLogin failed with 405, checking for PASSWORD_REQUIRED");
                    JSONObject json = new JSONObject(mResponse);
                    String reason = json.getString("Reason");
                    if (reason.equalsIgnoreCase(PASSWORD_REQUIRED)) {
                        // The account exists; the user needs to be prompted for a password, and then the UnlockFacebook operation used to
                        //  add a link
                        Log.d(LOG_TAG, "FacebookLogin failed needing password, this means user account exists and we need to link");
                    }
                    else {
                        Log.d(LOG_TAG, "FacebookLogin did not fail because of needing a password");
                    }
                }
            }
            // If this was a request for the passwordrulestext, save it in the config
            else if (mCommand == USERDB_GETPASSWORDRULESTEXT) {
                
                // The reply text is stored for any status, because this branch does not test the
                // response code. It is stored after quote stripping and still ends with '\r'.
                Util.FVPreferences profileUpdatePrefs = Util.readPreferences(mCtx);
                profileUpdatePrefs.mPasswordText = mResponse;
                Util.writePreferences(mCtx, profileUpdatePrefs);
            }
            // If this updated the offers opt-in, simply mark the profile confirmed = true
            else if (mCommand == USERDB_UPDATEUSERPROFILE) {                        
                // The flag is set whenever AllowOffers was among the sent parameters, whatever the
                // status code.
                if (mParams.containsKey("AllowOffers")) {
                    Util.FVPreferences profileUpdatePrefs = Util.readPreferences(mCtx);
                    profileUpdatePrefs.mProfileConfirmed = true;
                    Util.writePreferences(mCtx, profileUpdatePrefs);
                }
            }
            // If this was a request to get the profile, decode it here
            else if (mCommand == USERDB_RETRIEVEUSERPROFILE) {
                // The reply is parsed for any status. Preferences are written only at the end, so
                // an error body lacking FirstName throws before anything is saved.
                Util.FVPreferences prefs = Util.readPreferences(mCtx);
                JSONObject json = new JSONObject(mResponse);
                
                String first = json.getString("FirstName");
                // getString returns the text "null" for a JSON null, so that text becomes empty
                // here and in the similar fields below. A key that is absent throws instead.
                if (first == null || first.compareTo("null") == 0) {
                    first = "";
                }
                prefs.mFirst = first;
                
                String last = json.getString("LastName");
                if (last == null || last.compareTo("null") == 0) {
                    last = "";
                }
                prefs.mLast = last;
                
                String email = json.getString("EmailAddress");
                if (email == null || email.compareTo("null") == 0) {
                    email = "";
                }
                prefs.mEmail = email;
                
                String alternateEmails = "";
                // The array is joined with ", ", so ["p","q"] becomes "p, q" and an empty array
                // gives "". The add, change and delete email branches split on the same separator.
                JSONArray alternateEmailsJson = json.getJSONArray("AlternateEmails");
                if (alternateEmailsJson != null) {
                    if (alternateEmailsJson.length() != 0) {
                        for (int x = 0; x < alternateEmailsJson.length(); x++) {
                            if (x != 0) {
                                alternateEmails += ", ";
                            }
                            alternateEmails += alternateEmailsJson.getString(x);
                        }
                    }
                }
                prefs.mAlternateEmails = alternateEmails;
                
                // Airport and airline codes are stored in upper case; a JSON null becomes empty.
                String airport = json.getString("HomeAirport");
                if (airport == null || airport.compareTo("null") == 0) {
                    airport = "";
                }
                else {
                    airport = airport.toUpperCase();
                }
                prefs.mAirport = airport;
                
                String airline = json.getString("PreferredAirline");
                if (airline == null || airline.compareTo("null") == 0) {
                    airline = "";
                }
                else {
                    airline = airline.toUpperCase();
                }
                prefs.mAirline = airline;
                
                // The country code picks the stored label. US uses HomeState when it is not
                // "null", otherwise "United States". CA, PR and GB use fixed names, an empty code
                // sets mHome to null, and any other code becomes "Other".
                String homeCountry = json.getString("HomeCountry");
                if (homeCountry == null || homeCountry.compareTo("null") == 0) {
                    homeCountry = "";
                }
                if (homeCountry.equals("US")) {
                    prefs.mHome = "United States";
                    String home = json.getString("HomeState");
                    if (home != null) {
                        if (!home.equals("null")) {
                            prefs.mHome = home;
                        }
                    }
                }
                else if (homeCountry.equals("CA")) {
                    prefs.mHome = "Canada";
                }
                else if (homeCountry.equals("PR")) {
                    prefs.mHome = "Puerto Rico";
                }
                else if (homeCountry.equals("GB")) {
                    prefs.mHome = "United Kingdom";
                }
                else if (homeCountry.equals("")) {
                    prefs.mHome = null;
                }
                else {
                    prefs.mHome = "Other";
                }

                // Only "Y" in either case counts as true; "N", empty or null give false. Unlike
                // updateProfileFromResponse, this branch leaves mProfileConfirmed alone.
                String allowOffers = json.getString("AllowOffers");
                if (allowOffers == null || allowOffers.equals("null") || allowOffers.equals("")) {
                    prefs.mAllowOffers = false;
                }
                else {
                    if (allowOffers.toUpperCase().equals("Y")) {
                        prefs.mAllowOffers = true;
                    }
                    else {
                        prefs.mAllowOffers = false;
                    }
                }

                String createdUtc = json.getString("CreatedUtc");
                if (createdUtc == null || createdUtc.compareTo("null") == 0) {
                    createdUtc = "";
                }
                prefs.mCreatedUtc = createdUtc;
                
                String updatedUtc = json.getString("UpdatedUtc");
                if (updatedUtc == null || updatedUtc.compareTo("null") == 0) {
                    updatedUtc = "";
                }
                prefs.mUpdatedUtc = updatedUtc;
                
                // This is an optional field, so ignore it if it is missing
                try {
                    prefs.mPasswordDefined = json.getBoolean("PasswordDefined");
                }
                catch (JSONException e) { }
                
                // Record the successful read
                prefs.mProfileLastRequestTime = new Date().getTime() / 1000;
                // Stamping the read time restarts the series window checked at the top of run()
                // from this moment.
                prefs.mProfileRequestAttempts = 0;
                Log.d(LOG_TAG, "Success profile read, setting attempts to 0 and last request time to " + Long.toString(prefs.mProfileLastRequestTime));
                Util.writePreferences(mCtx, prefs);

            }
            // If this was a request to add an alternate email, decode it here
            else if (mCommand == USERDB_ADDALTERNATEEMAIL) {
                // The stored list changes only after a 200.
                if (connection.getResponseCode() == 200) {
                    
                    Util.FVPreferences profileUpdatePrefs = Util.readPreferences(mCtx);
                    String alternateEmails = profileUpdatePrefs.mAlternateEmails;
                    // The sent EmailAddress is appended to the ", "-joined list: an empty list
                    // plus "q" gives "q", and "p" plus "q" gives "p, q".
                    if (alternateEmails == "" || alternateEmails.equals("")) {
                        alternateEmails = mParams.getString("EmailAddress");
                    }
                    else {
                        alternateEmails = alternateEmails + ", " + mParams.getString("EmailAddress");
                    }
                    profileUpdatePrefs.mAlternateEmails = alternateEmails;
                    Util.writePreferences(mCtx, profileUpdatePrefs);
                }
            }
            // If this was a request to change the primary email, process it here
            else if (mCommand == USERDB_CHANGEPRIMARYEMAIL) {
                // The primary and alternate emails are swapped only after a 200.
                if (connection.getResponseCode() == 200) {
                    
                    Util.FVPreferences profileUpdatePrefs = Util.readPreferences(mCtx);
                    String existingEmail = profileUpdatePrefs.mEmail;
                    // Example: primary "p", alternates "q, r", new primary "r". The list drops
                    // "r", adds the old "p", and sorts to "p, q", and mEmail becomes "r".
                    profileUpdatePrefs.mEmail = mParams.getString("EmailAddress");
                    String alternateEmails = profileUpdatePrefs.mAlternateEmails;
                    // When the stored list is null, only mEmail changes and the old primary is not
                    // added anywhere.
                    if (alternateEmails != null) {
                        String[] emails = alternateEmails.split(", ");
                        List<String> newEmails = new ArrayList<String>();
                        for (int x = 0; x < emails.length; x++) {
                            if (!emails[x].equals("")) {
                                if (!profileUpdatePrefs.mEmail.equals(emails[x])) {
                                    newEmails.add(emails[x]);
                                }
                            }
                        }
                        newEmails.add(existingEmail);
                        // String.compareTo sorts by character code, so upper-case letters come
                        // before lower-case ones.
                        Collections.sort(newEmails);
                        alternateEmails = "";
                        for (int x = 0; x < newEmails.size(); x++) {
                            if (x != 0) {
                                alternateEmails += ", ";
                            }
                            alternateEmails += newEmails.get(x);
                        }
                    }
                    profileUpdatePrefs.mAlternateEmails = alternateEmails;
                    Util.writePreferences(mCtx, profileUpdatePrefs);
                }
            }
            // If this was a request to delete an email, process it here
            else if (mCommand == USERDB_DELETEEMAIL) {
                // The list changes only after a 200.
                if (connection.getResponseCode() == 200) {
                    // Example: the stored list "p, q, r" with "q" deleted becomes "p, r". Empty
                    // pieces from the split are dropped, and the rest are sorted.
                    String emailToDelete = mParams.getString("EmailAddress");
                    Util.FVPreferences profileUpdatePrefs = Util.readPreferences(mCtx);
                    String alternateEmails = profileUpdatePrefs.mAlternateEmails;
                    if (alternateEmails != null) {
                        String[] emails = alternateEmails.split(", ");
                        List<String> newEmails = new ArrayList<String>();
                        for (int x = 0; x < emails.length; x++) {
                            if (!emails[x].equals("")) {
                                if (!emailToDelete.equals(emails[x])) {
                                    newEmails.add(emails[x]);
                                }
                            }
                        }
                        Collections.sort(newEmails);
                        alternateEmails = "";
                        for (int x = 0; x < newEmails.size(); x++) {
                            if (x != 0) {
                                alternateEmails += ", ";
                            }
                            alternateEmails += newEmails.get(x);
                        }
                    }
                    profileUpdatePrefs.mAlternateEmails = alternateEmails;
                    Util.writePreferences(mCtx, profileUpdatePrefs);
                }
            }
            // If this was a request to get the trips, process it here
            else if (mCommand == USERDB_GETTRIPS || mCommand == USERDB_GETMODIFIEDTRIPS) {
                // Only a 200 runs the sync. An error reply leaves the database and the last-sync
                // time untouched.
                if (connection.getResponseCode() == 200) {

                    // Note the time of this sync
                    Date now = new Date();
                    Util.FVPreferences prefs = Util.readPreferences(mCtx);
                    // The sync time is saved before processing, so even a failure partway through
                    // still moves forward the time that the next modified-trips request appends.
                    prefs.mLastSynced = Flight.APIUTCDATECOMPAREFORMAT.format(now);
                    Util.writePreferences(mCtx, prefs);

                    // One connection serves the whole reconciliation and is closed in the finally.
                    // Exceptions inside are only printed, so the handler still gets SUCCESS for
                    // the 200.
                    FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
                    db.open();
                    try {
                        // A reply that is not a JSON array throws here and skips the whole
                        // reconciliation.
                        JSONArray jsonArray = new JSONArray(mResponse);
                        
                        // Add, update or delete the local trips and flights from the server's list, then reconcile the local ones
                        //  that the server did not return
                        
                        List<String> modifiedTripIds     = new Vector<String>();
                        // Every server TripId and TripFlightId goes into these lists, deleted ones
                        // included. The passes after the loop skip any local row whose apiid
                        // appears here.
                        List<String> modifiedFlightIds   = new Vector<String>();
                        
                        // Now process each trip in the response in the array
                        for (int x = 0; x < jsonArray.length(); x++) {
                            
                            JSONObject tripJson = jsonArray.getJSONObject(x);
                            
                            // Note this trip apiid so that we can handle those not found after the loop
                            String tripApiId = tripJson.getString("TripId");
                            // The id is recorded before any lookup, so even a trip that fails
                            // later is protected from the deletion pass. A reply element without
                            // TripId throws out of the whole loop.
                            modifiedTripIds.add(tripApiId);
                            
                            // Also, attempt to look up this trip
                            Cursor cursor = db.fetchTrip(tripApiId);
                            // -1 marks "no local trip", and the flight loop below skips such
                            // trips.
                            long tripId = -1;
                            
                            // If NOT found, add it
                            if (cursor == null || cursor.getCount() == 0) {

                                // A trip the server marks deleted that has no local row is not
                                // created, and tripId stays -1.
                                if (tripJson.has("IsDeleted") && tripJson.getBoolean("IsDeleted")) {
                                    tripId = -1;
                                }
                                else {
                                    // With a null cursor, every readable field counts as changed,
                                    // so content holds the full trip.
                                    ContentValues content = getChangedTripContent(tripJson, null);
                                    if (content != null && content.size() > 0) {
                                        content.put("syncstate", 0);
                                        // A newly created trip is not added to modifiedTripCount.
                                        tripId = db.createTrip(content, null, null);
                                    }
                                }

                            }
                            else {
                                // Only the first matching row is used.
                                cursor.moveToFirst();

                                // Found, gather the internal id
                                tripId = cursor.getLong(cursor.getColumnIndex("_id"));

                                // If the trip is marked deleted, just delete it from the database
                                boolean isDeleted = tripJson.getBoolean("IsDeleted");
                                // A server-driven delete counts as a modification.
                                if (isDeleted == true) {
                                    db.deleteTrip(tripId, null);
                                    ++modifiedTripCount;
                                }
                                else {
                                    // And also update the content; to do this determine what has changed
                                    ContentValues content = getChangedTripContent(tripJson, cursor);
                                    // Passing the cursor means only columns whose stored text
                                    // differs come back. An unchanged trip writes nothing and is
                                    // not counted.
                                    if (content != null) {
                                        if (content.size() > 0 ) {
                                            // _id picks the row to update. syncstate 0 is written
                                            // on every row change that comes from a server reply.
                                            content.put("_id", tripId);
                                            content.put("syncstate", 0);
                                            db.updateTrip(content, null);
                                            ++modifiedTripCount;
                                        }
                                    }
                                }
                            }
                            
                            // The trip cursor is closed before the flight loop opens cursors of
                            // its own.
                            if (cursor != null) {
                                cursor.close();
                            }
                            
                            // At this point we ignore trips that were flagged as deleted by service (ignore -1 result)
                            if (tripId == -1) {
                                // Skipped trips also skip their flights, so those flight ids are
                                // never added to modifiedFlightIds and stay open to the deletion
                                // pass.
                                continue;
                            }
                            
                            // Now iterate over the flights in the response; a failure here skips the rest of this trip's flights
                            try {
                                // A missing Flights key, or a missing field or bad date in any
                                // flight, throws to the catch below. That ends this trip's flights
                                // only, and flights already handled keep their changes.
                                JSONArray jsonFlightArray = tripJson.getJSONArray("Flights");
                                for (int y = 0; jsonFlightArray != null && y < jsonFlightArray.length(); y++) {
                                    
                                    JSONObject flightJson = jsonFlightArray.getJSONObject(y);
                                    
                                    String flightDepart    = flightJson.getString("DepAirportCode");
                                    String flightArrive    = flightJson.getString("ArrAirportCode");
                                    String flightAirline   = flightJson.getString("AirlineCode");
                                    String flightFlightNumber = flightJson.getString("FlightNumber");
                                    String flightStdDate = flightJson.getString("SchedDepartureLocal");
                                    String flightApiId = flightJson.getString("TripFlightId");
                                    // The flight id is recorded before the date parse and lookup,
                                    // so a flight that fails afterwards is still kept out of the
                                    // deletion pass.
                                    modifiedFlightIds.add(flightApiId);
                                    
                                    // The parsed local departure supplies the year, month and day
                                    // for the query string below.
                                    long departcompareMsecs = Flight.APIDATECOMPAREFORMAT.parse(flightStdDate).getTime();
                                    Date schedDepartLocalDate = new Date();
                                    schedDepartLocalDate.setTime(departcompareMsecs);
                                    
                                    String flightStdDateFormatted = Flight.SCHEDFORMAT.format(schedDepartLocalDate);

                                    // Make sure we have this flight in the DB; if not we must create new and must put the tripid
                                    Cursor flightsCursor = db.fetchFlight(flightApiId);
                                    // No local row for this server flight id means it is created.
                                    if (flightsCursor == null || flightsCursor.getCount() == 0) {

                                        // With a null cursor, the result is a full copy of the
                                        // server flight, to which the defaults below are added.
                                        ContentValues localFlightValues = getChangedFlightContent(flightJson, null);
                                        if (localFlightValues != null) {
                                            if (localFlightValues.size() > 0) {

                                                // Default some values for a newly added flight
                                                localFlightValues.put("trip", Long.toString(tripId));
                                                // The new flight is linked to its trip by both the
                                                // local row id (as text) and the server trip id.
                                                localFlightValues.put("tripapiid", tripApiId);
                                                localFlightValues.put("status", "Unmatched Flight - No Status");
                                                localFlightValues.put("departlabel", "");
                                                localFlightValues.put("arrivelabel", "");
                                                localFlightValues.put("departdata", "");
                                                localFlightValues.put("arrivedata", "");
                                                localFlightValues.put("updated", Flight.DATECOMPAREFORMAT.format(new Date()));
                                                localFlightValues.put("alert", 1);
                                                localFlightValues.put("calendar", 0);
                                                // getYear counts from 1900, hence the +1900.
                                                // getMonth is zero-based and passed as is, so a
                                                // March departure passes month 2.
                                                String queryString = Util.getQueryString(3, flightAirline,
                                                        flightFlightNumber,
                                                        schedDepartLocalDate.getYear() + 1900,
                                                        schedDepartLocalDate.getMonth(),
                                                        schedDepartLocalDate.getDate(),
                                                        flightDepart, flightArrive, null, null);
                                                localFlightValues.put("query", queryString);
                                                localFlightValues.put("syncstate", 0);
                                                // Only newly created flights get a status query;
                                                // updated flights are not queried again here.
                                                long localFlightId = db.createFlight(localFlightValues, null);
                                                ++modifiedFlightCount;

                                                Log.d(LOG_TAG, "sync() flight updated, id=" + flightApiId + ",tripId=" + tripApiId);

                                                // queryInfo carries the server id, the new row id,
                                                // and the stored arrival time and status into the
                                                // FlightQuery.
                                                FlightQueryInfo queryInfo = new FlightQueryInfo(flightApiId, localFlightId,
                                                        localFlightValues.getAsString("arrivecompareutc"),
                                                        localFlightValues.getAsString("status"));

                                                // And finally we do a query as well, which should notify the main UI
                                                new FlightQuery(mCtx, Util.getQuery(mCtx, queryString), mHandler, null, flightApiId, queryInfo);

                                                // Register the flight for alerts only if we are NOT called from the ui
                                                if (mHandler == null) {
                                                    // A null handler means this request ran inline.
                                                    // Requests made with a handler do not register
                                                    // alerts here.
                                                    enableAlertForSyncedFlight(db, localFlightId);
                                                }
                                            }
                                        }
                                    }
                                    else {
                                        // Only the first row matching the server flight id is
                                        // used.
                                        flightsCursor.moveToFirst();
                                        // A flight without IsDeleted counts as live.
                                        if (flightJson.has("IsDeleted") && flightJson.getBoolean("IsDeleted")) {
                                            db.deleteFlight(flightsCursor.getLong(flightsCursor.getColumnIndex("_id")), null);
                                            ++modifiedFlightCount;
                                        }
                                        else {
                                            // Only differing columns are written; a flight that
                                            // matches in every field writes nothing and is not
                                            // counted.
                                            ContentValues localFlightValues = getChangedFlightContent(flightJson, flightsCursor);
                                            if (localFlightValues != null && localFlightValues.size() > 0 ) {
                                                localFlightValues.put("_id", flightsCursor.getLong(flightsCursor.getColumnIndex("_id")));
                                                localFlightValues.put("syncstate", 0);
                                                db.updateFlight(localFlightValues, null);
                                                ++modifiedFlightCount;
                                            }
                                        }
                                    }
                                    // The cursor is closed per flight, so a long list does not
                                    // keep cursors open.
                                    if (flightsCursor != null) {
                                        flightsCursor.close();
                                    }
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        
                        // Logs the ids the reconciliation passes below compare against.
                        Log.d(LOG_TAG, "sync() tripIds from API: " + modifiedTripIds);
                        Log.d(LOG_TAG, "sync() flightIds from API: " + modifiedFlightIds);
                        
                        // On a login sync, local trips the server does not have are pushed up as new trips; otherwise a full sync
                        //  deletes them locally, and a modified-trips sync only deletes local flights of trips the server returned
                        boolean isLogin = (mParams.containsKey("_Login") && mParams.getBoolean("_Login") == true);
                        boolean isGetModified = (mCommand == USERDB_GETMODIFIEDTRIPS);
                        Log.d(LOG_TAG, "sync() isLogin=" + isLogin + ",isGetModified=" + isGetModified);

                        // Handle trips that we do NOT have from the sync
                        Cursor tripCursors = db.fetchAllTrips(null);
                        // Every local trip is visited. Rows whose apiid is null, empty, or in the
                        // server's list are skipped.
                        if (tripCursors != null) {
                            while (tripCursors.moveToNext()) {
                                String tripId = tripCursors.getString(tripCursors.getColumnIndex("apiid"));
                                Log.d(LOG_TAG, "sync() processing tripId=" + tripId);
                                if (tripId == null || tripId.equals("") || modifiedTripIds.contains(tripId)) {
                                    continue;
                                }
                                long localTripId = tripCursors.getLong(tripCursors.getColumnIndex("_id"));
                                // Login case: the trip's and its flights' server ids are cleared,
                                // syncstate is set to 1, and the trip is sent again with
                                // USERDB_CREATETRIP.
                                if (isLogin) {
                                    Log.d(LOG_TAG, "sync() handling trip update login scenario");
                                    // Clear the ids of this trip and all its flights so it registers as new
                                    ContentValues values = new ContentValues();
                                    values.put("_id", localTripId);
                                    values.put("apiid", "");
                                    values.put("syncstate", 1);   
                                    db.updateTrip(values, null);
                                    Log.d(LOG_TAG, "sync() trip updated in database");

                                    List<Map<String, String>> flights = db.fetchFlightsInTrip(localTripId);
                                    if (flights != null) {
                                        for (Map<String, String> flight : flights) { 
                                            ContentValues localValues = new ContentValues();
                                            localValues.put("_id", flight.get("_id"));
                                            localValues.put("apiid", "");
                                            // The in-memory flight maps get the same cleared ids,
                                            // so the bundle built from them carries empty ids.
                                            flight.put("apiid", "");
                                            localValues.put("syncstate", 1);   
                                            localValues.put("tripapiid", "");
                                            flight.put("tripapiid", "");
                                            db.updateFlight(localValues, null);
                                        }
                                    }

                                    // Create the bundle for the create trip call with a new trip identifier
                                    Bundle bundle = SyncManager.getTripBundle(tripCursors, flights, true);
                                    // The new identifier comes from Util.newAppDeviceInfoId(), the
                                    // same source used for device ids.
                                    String uniqueIdentifier = Util.newAppDeviceInfoId();
                                    // Every occurrence of the old trip id text inside TripData is
                                    // replaced. The cursor still holds the old id even though the
                                    // row was just cleared.
                                    bundle.putString("TripData", bundle.getString("TripData").replace(tripId, uniqueIdentifier));
                                    // Runs inline with a null handler. Its reply goes through the
                                    // USERDB_CREATETRIP branch of that nested run before this loop
                                    // continues.
                                    new UserDbApi(mCtx, null, UserDbApi.USERDB_CREATETRIP, bundle);
                                    Log.d(LOG_TAG, "sync() calling createTrip()");
                                }
                                else {
                                    // A full GETTRIPS sync deletes local trips the server did not
                                    // list; a GETMODIFIEDTRIPS sync leaves them.
                                    if (!isGetModified) {
                                        // The server no longer has this trip, so delete it locally
                                        Log.d(LOG_TAG, "sync() handling trip update !getModified scenario");
                                        db.deleteTrip(localTripId, null);     
                                    }
                                }
                            }
                        }

                        if (tripCursors != null) {
                            tripCursors.close();
                        }

                        // Handle flights that we do NOT have from the sync
                        Cursor flightCursors = db.fetchAllFlights();
                        // On a login sync, unlisted flights are never deleted in this pass.
                        if (flightCursors != null) {
                            while (flightCursors.moveToNext()) {
                                String flightId = flightCursors.getString(flightCursors.getColumnIndex("apiid"));
                                Log.d(LOG_TAG, "sync() processing flightId=" + flightId);
                                // Flights with a null or empty apiid, or one the server listed,
                                // are skipped.
                                if (flightId == null || flightId.equals("") || modifiedFlightIds.contains(flightId)) {
                                    continue;
                                }
                                long localFlightId = flightCursors.getLong(flightCursors.getColumnIndex("_id"));
                                if (!isLogin) {
                                    if (!isGetModified) {
                                        // The server no longer has this flight, so delete it locally
                                        Log.d(LOG_TAG, "sync() deleting flight, not login, not getModified, normal sync");
                                        db.deleteFlight(localFlightId, null);
                                    }
                                    else {
                                        // Only delete this flight if its trip was returned by the server
                                        String tripApi = flightCursors.getString(flightCursors.getColumnIndex("tripapiid"));
                                        // Example: the reply lists trip T1 with flights F1 and F2.
                                        // A local flight F3 of T1 is deleted, while a local flight
                                        // F4 of an unlisted trip T2 stays.
                                        Log.d(LOG_TAG, "sync() tripId for flight: " + tripApi);
                                        if (modifiedTripIds.contains(tripApi)) {
                                            Log.d(LOG_TAG, "sync() not login, isGetModified, trip updated, deleting flight");
                                            db.deleteFlight(localFlightId, null);
                                        }
                                        else {
                                            Log.d(LOG_TAG, "sync() not login, isGetModified, trip not updated, doing nothing");
                                        }
                                    }
                                }
                            }
                        }
                        if (flightCursors != null) {
                            flightCursors.close();
                        }
                    }
                    catch (Exception e) {
                        // The failure is only printed; the connection is closed below and the
                        // handler still receives SUCCESS.
                        e.printStackTrace();
                    }
                    finally {
                        db.close();
                    }
                }
            }
            // If this was a get trip call, store the trip and remove the old local row it replaces
            else if (mCommand == USERDB_GETTRIP) {
                // The conditions are checked left to right: createTripFromResponse runs only after
                // a 200, and row _Row is deleted only when it returned a row id and _Row (read
                // with getLong) was sent.
                if (connection.getResponseCode() == 200 && createTripFromResponse(true) != -1 && mParams.containsKey("_Row")) {
                    long rowId = mParams.getLong("_Row");
                    FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
                    db.open();
                    db.deleteTrip(rowId, null);
                    db.close();
                }
            }
            // If this was a create trip call, store the trip and its flights in the app database
            else if (mCommand == USERDB_CREATETRIP) {
                // The reply is written to the database only after a 200.
                if (connection.getResponseCode() == 200) {
                    // The returned row id is not used. With a String _Row present, this updates
                    // that row instead of inserting a new one.
                    createTripFromResponse(true);
                }
            }
            else if (mCommand == USERDB_UPDATETRIP) {

                // If 200, update the trip's apiid and timestamps
                if (connection.getResponseCode() == 200) {
                    // The connection is opened only for a 200 and closed in the finally.
                    FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
                    db.open();
                    try {
                        JSONObject json = new JSONObject(mResponse);
                        // _Row is read with getString here, so it must be stored as a String. The
                        // update is skipped when _Row is missing or empty.
                        String rowId = mParams.getString("_Row");
                        if (rowId != null && !rowId.equals("")) {
                            // Grab the TripId; this is what is used internal to app when fetching flights in a trip
                            String tripApiId = json.getString("TripId");
                            // Update the trip and name in the Trip table
                            ContentValues tripContent = new ContentValues();
                            tripContent.put("_id", rowId);
                            tripContent.put("apiid", tripApiId);
                            // Timestamps are copied only when non-empty.
                            String createdUtc = json.getString("CreatedUtc");
                            if (createdUtc != null && !createdUtc.equals("")) {
                                tripContent.put("createdutc", createdUtc);
                            }
                            String updatedUtc = json.getString("UpdatedUtc");
                            if (updatedUtc != null && !updatedUtc.equals("")) {
                                tripContent.put("updatedutc", updatedUtc);
                            }
                            tripContent.put("syncstate", 0);   
                            db.updateTrip(tripContent, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        db.close();
                    }
                }
                // If 400 with a data sync error, mark the trip as failed to sync
                else if (connection.getResponseCode() == 400) {
                    // A 400 changes the trip only when its Reason is DATA_SYNC_ERROR.
                    FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
                    db.open();
                    try {
                        JSONObject json = new JSONObject(mResponse);
                        // The Code value is discarded; a reply without Code throws and the trip is
                        // not marked.
                        json.getString("Code");
                        String reason = json.getString("Reason");
                        if (reason != null && reason.equals("DATA_SYNC_ERROR")) {
                            String rowId = mParams.getString("_Row");
                            ContentValues tripContent = new ContentValues();
                            tripContent.put("_id", rowId);
                            // syncstate 3 is written only here.
                            tripContent.put("syncstate", 3);
                            db.updateTrip(tripContent, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        db.close();
                    }
                }
            }
            // If this was a delete trip call, remove the trip and all it's flights from the local DB
            else if (mCommand == USERDB_DELETETRIP) {
                // Local rows are removed only after a 200.
                if (connection.getResponseCode() == 200) {
                    // _Row is read with getLong here, unlike the String _Row of the update
                    // branches, so it must be stored as a long for this command. A missing key
                    // gives 0.
                    long rowId = mParams.getLong("_Row");
                    FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
                    db.open();
                    // Need to get remaining flights in trip and remove them
                    List<Map<String, String>> flights = db.fetchFlightsInTrip(rowId);
                    // Each flight row is deleted first, then the trip; the _id strings from
                    // fetchFlightsInTrip are parsed back to long.
                    if (flights != null) {
                        for (Map<String, String> attributes : flights) {
                            long flightRowId = Long.parseLong(attributes.get("_id"));
                            db.deleteFlight(flightRowId, null);
                        }
                    }
                    // Delete the trip
                    db.deleteTrip(rowId, null);
                    db.close();
                }
            }
            // If this was a delete flight from trip, process it here
            else if (mCommand == USERDB_DELETEFLIGHTFROMTRIP) {
                if (connection.getResponseCode() == 200) {
                    // getLong again: the value is the local flight row to delete.
                    long rowId = mParams.getLong("_Row");
                    FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
                    db.open();
                    db.deleteFlight(rowId, null);
                    db.close();
                }
            }
            // If this was an add flight to trip call, update the app database with a tripapiid and apiid for the added flight
            else if (mCommand == USERDB_ADDFLIGHTTOTRIP) {
                
                
                // The returned flight's ids are recorded only after a 200.
                if (connection.getResponseCode() == 200) {
                    
                    FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
                    db.open();
                    
                    try {
                        JSONObject json = new JSONObject(mResponse);
                        String rowId = mParams.getString("_Row");
                        if (rowId != null && !rowId.equals("")) {
                            
                            // Get the flight data being added and match one of the flights returned; we will get the apiid so that we can update the db locally
                            JSONArray arr = json.getJSONArray("Flights");
                            // Each returned flight is compared with the FlightData that was sent:
                            // the same AirlineCode, SchedDepartureUtc and FlightNumber, with the
                            // reply's TripId equal to the sent TripId. Every match writes the same
                            // _Row and the loop does not stop, so if several match, the last one's
                            // ids remain.
                            for (int x = 0; arr != null && x < arr.length(); x++) {
                                
                                JSONObject flightObject = arr.getJSONObject(x);
                                String flightStdAirline = flightObject.getString("AirlineCode");
                                String flightStdDate = flightObject.getString("SchedDepartureUtc");
                                String flightStdFlightNumber = flightObject.getString("FlightNumber");
                                String createTripId = json.getString("TripId");
                                Log.d(LOG_TAG, "addFlightToTrip() tripId=" + createTripId);
                                JSONObject flightDataObject = null;
                                // FlightData is parsed again on every pass through the loop.
                                String flight = mParams.getString("FlightData");
                                if (flight != null) {
                                    flightDataObject = new JSONObject(flight);
                                }
                                // The get calls return Object, and String.equals compares against
                                // it directly, so a non-string value in FlightData never matches.
                                if (flight != null && flightDataObject != null && flightStdAirline != null &&
                                    flightStdAirline.equals(flightDataObject.get("AirlineCode")) && 
                                    flightStdDate != null && flightStdDate.equals(flightDataObject.get("SchedDepartureUtc")) &&
                                    flightStdFlightNumber != null && flightStdFlightNumber.equals(flightDataObject.get("FlightNumber")) &&
                                    createTripId != null && createTripId.equals(mParams.get("TripId"))) {
                                    String apiId = flightObject.getString("TripFlightId");
                                    Log.d(LOG_TAG, "addFlightToTrip() updating flight in database with apiId=" + apiId);
                                    ContentValues values = new ContentValues();
                                    values.put("_id", rowId);
                                    values.put("apiid", apiId);
            
                                    String createdUtc = flightObject.getString("CreatedUtc");
                                    if (createdUtc != null && !createdUtc.equals("")) {
                                        values.put("createdutc", createdUtc);
                                    }
                                    String updatedUtc = flightObject.getString("UpdatedUtc");
                                    if (updatedUtc != null && !updatedUtc.equals("")) {
                                        values.put("updatedutc", updatedUtc);
                                    }
                                    // Update the tripapiid field so we can fetch flights by tripid later
                                    values.put("tripapiid", createTripId);
                                    values.put("syncstate", 0);
                                    db.updateFlight(values, null);
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    finally {
                        db.close();
                    }
                }
            }
            // If this was a merge trip call, move the flights of both trips to the merged trip and delete the two originals
            else if (mCommand == USERDB_MERGETRIPS) {
                
                // Nothing happens locally unless the reply is a 200 and both source ids were sent.
                if (connection.getResponseCode() == 200) {
                
                    // Both ids are looked up below with the same id-string form of fetchTrip that
                    // the sync uses for server trip ids.
                    String tripId1 = mParams.getString("TripId1");
                    String tripId2 = mParams.getString("TripId2");
                    if (tripId1 != null && tripId2 != null) {
                        // getFlights is false, so the merged trip is created without flights, and
                        // the loops below move the existing local flight rows onto it.
                        long mergedTripRowId = createTripFromResponse(false);
                        FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
                        db.open();
                        String mergedTripApiId = null;
                        // This lookup passes the row id; the two below pass id strings.
                        Cursor cursor = db.fetchTrip(mergedTripRowId);
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            mergedTripApiId = cursor.getString(cursor.getColumnIndex("apiid"));
                            cursor.close();
                        }
                        long tripOneRowId = -1;
                        cursor = db.fetchTrip(tripId1);
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            tripOneRowId = cursor.getLong(cursor.getColumnIndex("_id"));
                            cursor.close();
                        }
                        long tripTwoRowId = -1;
                        cursor = db.fetchTrip(tripId2);
                        if (cursor != null && cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            tripTwoRowId = cursor.getLong(cursor.getColumnIndex("_id"));
                            cursor.close();
                        }
                        // All three lookups must succeed. Otherwise nothing is moved or deleted,
                        // and any merged row created above stays beside the originals.
                        if (mergedTripApiId != null && !mergedTripApiId.equals("") && tripOneRowId != -1 && tripTwoRowId != -1) {
                            // Move the flights of both original trips to the merged trip
                            List<Map<String, String>> flightsOne = db.fetchFlightsInTrip(tripOneRowId);
                            // Each flight of the first trip is repointed to the merged trip's
                            // server id and local row.
                            if (flightsOne != null && flightsOne.size() > 0) {
                                for (Map<String, String> flightRow : flightsOne) {
                                    String rowId = flightRow.get("_id");
                                    ContentValues values = new ContentValues();
                                    values.put("_id", rowId);
                                    values.put("tripapiid", mergedTripApiId);
                                    values.put("trip", mergedTripRowId);
                                    db.updateFlight(values, null);
                                }
                            }
                            List<Map<String, String>> flightsTwo = db.fetchFlightsInTrip(tripTwoRowId);
                            if (flightsTwo != null && flightsTwo.size() > 0) {
                                for (Map<String, String> flightRow : flightsTwo) {
                                    String rowId = flightRow.get("_id");
                                    ContentValues values = new ContentValues();
                                    values.put("_id", rowId);
                                    values.put("tripapiid", mergedTripApiId);
                                    values.put("trip", mergedTripRowId);
                                    db.updateFlight(values, null);
                                }
                            }
                            // The originals are deleted by their id strings only after every
                            // flight fetchFlightsInTrip returned for them has been repointed.
                            db.deleteTrip(tripId1, null);
                            db.deleteTrip(tripId2, null);
                        }
                        db.close();
                    }
                }
            }

            // No Message is sent in synchronous mode; the caller reads getResponse() directly.
            if (mHandler != null) {
                mRunning = false;
                Message msg = new Message();
                msg.what = mCommand;
                msg.arg1 = connection.getResponseCode() == 200 ? SUCCESS : FAILURE; // 200 is the only GOOD HTTP code
                // arg2 is MODIFIED only when a trips sync changed a local trip or flight; other commands
                // always send UNCHANGED.
                msg.arg2 = (modifiedTripCount > 0 || modifiedFlightCount > 0) ? MODIFIED : UNCHANGED;
                // msg.obj = this lets the handler call getResponse() and getParams() for this
                // request.
                msg.obj = this;
                // mRunning is already false when the Message is posted, so a handler checking
                // isRunning() sees false.
                mHandler.sendMessage(msg);
            }
        }
        
        // Process an exception as a high level
        catch (Exception e) {
            mRunning = false;
            mException = e;
            // Every exception is tagged EXCEPTION_TYPE_RETRIEVE, including JSON errors inside a
            // response branch.
            mExceptionType = EXCEPTION_TYPE_RETRIEVE;
            // mUrlParameters is null only if the failure happened before the body was built.
            mExceptionUrl = mUrlParameters;
            e.printStackTrace();

            if (mHandler != null) {
                mRunning = false;
                Message msg = new Message();
                msg.what = mCommand;
                msg.arg1 = FAILURE;
                // Only failures that throw end up here: network errors, replies a command's parser
                // rejects, and the like. A non-200 reply to a command that only tests for 200 ends
                // in the normal Message with arg1 FAILURE, and no Code is read from it.
                if (mResponse != null) {
                    // Pass on the error code from the response; these codes also clear the stored credentials
                    try {
                        // A new Message starts with arg2 0. If the body is not a JSON object or
                        // has no integer Code, getInt throws and arg2 stays 0, as it also does
                        // when no body was read.
                        msg.arg2 = new JSONObject(mResponse).getInt("Code");
                        // Example: Code 305 sets arg2 to 305 and empties mCookie, mPassword and
                        // mAppDeviceInfoId, while Code 101 only sets arg2.
                        if (msg.arg2 == USERDBERR_FORCELOGOUT || msg.arg2 == USERDBERR_USERDOESNOTEXIST) {
                            Util.FVPreferences prefs = Util.readPreferences(mCtx);
                            prefs.mCookie = "";
                            prefs.mPassword = "";
                            prefs.mAppDeviceInfoId = "";
                            Util.writePreferences(mCtx, prefs);
                        }
                    }
                    catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                }
                msg.obj = this;
                // The failure Message is sent only when a handler exists.
                mHandler.sendMessage(msg);
            }
        }
        finally {
            // Clears the flag on every path out of run(), including the throttle returns.
            mRunning = false;
        }
     }
    
    /**
     * Writes the trip in mResponse into the local database and returns its local row id, or -1.
     * With a non-empty String _Row, it updates that row's ids and timestamps and matches flights
     * without ids to returned ones. Otherwise it inserts a new trip and, if getFlights is true,
     * inserts each returned flight and starts a status query for it. Exceptions are caught and
     * printed, so callers see only the return value.
     */
    private long createTripFromResponse(boolean getFlights) {
        
        // One connection serves both paths and is closed in the finally, including after the early
        // return.
        FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
        db.open();

        long localTripId = -1;
        
        try {
            // Try to get the _Row for trip, and if it is found, grab the trip and attempt to update them
            JSONObject json = new JSONObject(mResponse);
            // _Row must be a String; a long _Row reads as null and takes the insert path.
            String rowId = mParams.getString("_Row");
            // Long.parseLong below throws on a non-numeric _Row, which skips the update and
            // returns -1.
            if (rowId != null && !rowId.equals("")) {
                // This is more of an update trip
                localTripId = Long.parseLong(rowId);
                // Grab the TripId; this is what is used internal to app when fetching flights in a trip
                String tripApiId = json.getString("TripId");
                // Update the trip and name in the Trip table
                ContentValues tripContent = new ContentValues();
                // The trip's server id and timestamps are written onto the existing row; syncstate
                // goes to 0.
                tripContent.put("_id", rowId);
                tripContent.put("apiid", tripApiId);
                String createdUtc = json.getString("CreatedUtc");
                if (createdUtc != null && !createdUtc.equals("")) {
                    tripContent.put("createdutc", createdUtc);
                }
                String updatedUtc = json.getString("UpdatedUtc");
                if (updatedUtc != null && !updatedUtc.equals("")) {
                    tripContent.put("updatedutc", updatedUtc);
                }
                tripContent.put("syncstate", 0);                                   
                db.updateTrip(tripContent, null);
                
                // Grab all the flights in the trip and flights in API response
                // For each flight in the trip, find the flight in the API response and update the local db if you find it
                JSONArray apiFlights = json.getJSONArray("Flights");
                // The id-less flights of this row are matched against the returned Flights array.
                List<Map<String, String>> flights = db.fetchFlightsInTrip(Long.parseLong(rowId));
                if (flights != null && apiFlights != null) {
                    // Flights that already have an apiid are skipped, so only local flights
                    // without one get server ids.
                    for (Map<String, String> attributes : flights) {
                        long flightRowId = Long.parseLong(attributes.get("_id"));
                        String flightApiId = attributes.get("apiid");
                        // Go to the next one if we have apiid
                        if (flightApiId != null && !flightApiId.equals("")) {
                            // A flight with a server id is left as it is.
                            continue;
                        }
                        // Otherwise, match the airline, fltnumber, departure airport and stdDate
                        String flightStdAirline = attributes.get("airline");
                        String flightStdFlightNumber = attributes.get("flightnumber");
                        String flightDepartName = attributes.get("depart");
                        String flightSchedDepart = attributes.get("scheddepart");
                        String flightDepartCompare = attributes.get("departcompare");
                        // The local schedule text and the compare date are combined into one Date,
                        // then formatted with the API format so it can be compared as text with
                        // SchedDepartureLocal.
                        Date schedDateConversion = FlightViewDbHelper.getDateFromSchedDepart(flightSchedDepart, Flight.DATECOMPAREFORMAT.parse(flightDepartCompare));
                        String flightStdDate = Flight.APIDATECOMPAREFORMAT.format(schedDateConversion);
                        for (int y = 0; y < apiFlights.length(); y++) {
                            JSONObject flightObj = apiFlights.getJSONObject(y);
                            try {
                                String airline        = flightObj.getString("AirlineCode");
                                String fltnumber      = flightObj.getString("FlightNumber");
                                String depart         = flightObj.getString("DepAirportCode");
                                String stdDate        = flightObj.getString("SchedDepartureLocal");
                                // A match needs the same airline, flight number, departure airport
                                // and formatted local departure. The first match wins, and the
                                // break stops looking.
                                if (airline.equals(flightStdAirline) && fltnumber.equals(flightStdFlightNumber) && depart.equals(flightDepartName) && stdDate.equals(flightStdDate)) {
                                    // We have a match, now go ahead and update the local database
                                    String apiId = flightObj.getString("TripFlightId");
                                    ContentValues values = new ContentValues();
                                    values.put("_id", flightRowId);
                                    values.put("tripapiid", tripApiId);
                                    values.put("apiid", apiId);
                        
                                    String flightCreatedUtc = flightObj.getString("CreatedUtc");
                                    if (flightCreatedUtc != null && !flightCreatedUtc.equals("")) {
                                        values.put("createdutc", flightCreatedUtc);
                                    }
                                    String flightUpdatedUtc = flightObj.getString("UpdatedUtc");
                                    if (flightUpdatedUtc != null && !flightUpdatedUtc.equals("")) {
                                        values.put("updatedutc", flightUpdatedUtc);
                                    }
                                    values.put("syncstate", 0);
                                    attributes.put("apiid", apiId);
                                    db.updateFlight(values, null);
                                    // Only one returned flight is applied to each local flight.
                                    break;
                                }
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // The update path returns here and never inserts flights, whatever getFlights
                // says.
                return localTripId;
            }
            
            // Otherwise create a new trip within the database from the response
            
            String tripApiId = json.getString("TripId");
            
            // With a null cursor every readable field counts as changed. If no trip columns
            // result, nothing is created and localTripId stays -1, so no flights are added either.
            ContentValues tripContent = getChangedTripContent(json, null);
            if (tripContent != null && tripContent.size() > 0) {
                tripContent.put("syncstate", 0);
                localTripId = db.createTrip(tripContent, null, null);
            }
            
            // If we've been instructed to get flights, do so here
            if (localTripId != -1 && getFlights) {
                // A bad date or missing key in any flight throws to the catch below and ends the
                // loop for all remaining flights.
                try {
                    JSONArray flightArray = json.getJSONArray("Flights");
                    for (int x = 0; flightArray != null && x < flightArray.length(); x++) {
                        
                        JSONObject flightObject = flightArray.getJSONObject(x);
                        
                        String gdsdeptAirport = flightObject.getString("DepAirportCode");
                        String gdsarrvAirport = flightObject.getString("ArrAirportCode");
                        String airline        = flightObject.getString("AirlineCode");
                        String fltnumber      = flightObject.getString("FlightNumber");
                        String stdDate        = flightObject.getString("SchedDepartureLocal");
                        String apiId          = flightObject.getString("TripFlightId");
                        
                        // The parsed departure provides the date parts for the query string.
                        long departcompareMsecs = Flight.APIDATECOMPAREFORMAT.parse(stdDate).getTime();
                        Date schedDepartLocalDate = new Date();
                        schedDepartLocalDate.setTime(departcompareMsecs);
                        
                        String flightStdDate = Flight.SCHEDFORMAT.format(schedDepartLocalDate);
                        // The trip's ContentValues are cleared and the variable is then reused for
                        // each flight's values.
                        tripContent.clear();

                        // A flight with no readable columns is skipped without a row or a query.
                        tripContent = getChangedFlightContent(flightObject, null);
                        if (tripContent == null || tripContent.size() <= 0) {
                            continue;
                        }

                        // Default some values for a newly added flight
                        tripContent.put("trip", Long.toString(localTripId));
                        tripContent.put("tripapiid", tripApiId);
                        tripContent.put("status", "Unmatched Flight - No Status");
                        tripContent.put("departlabel", "");
                        tripContent.put("arrivelabel", "");
                        tripContent.put("departdata", "");
                        tripContent.put("arrivedata", "");
                        tripContent.put("updated", Flight.DATECOMPAREFORMAT.format(new Date()));
                        tripContent.put("alert", 1);
                        tripContent.put("calendar", 0);
                        // As in the sync loop, the year gets +1900 and the month stays zero-based.
                        String queryString = Util.getQueryString(3, airline,
                                                                 fltnumber,
                                                                 schedDepartLocalDate.getYear() + 1900,
                                                                 schedDepartLocalDate.getMonth(),
                                                                 schedDepartLocalDate.getDate(),
                                                                 gdsdeptAirport, gdsarrvAirport, null, null);
                        tripContent.put("query", queryString);
                        tripContent.put("syncstate", 0);
                        // The new local flight id feeds the query info and the alert registration.
                        long localFlightId = db.createFlight(tripContent, null);
                        
                        FlightQueryInfo queryInfo = new FlightQueryInfo(apiId, localFlightId,
                                                                        tripContent.getAsString("arrivecompareutc"),
                                                                        tripContent.getAsString("status"));
        
                        // And finally we do a query as well, which should notify the main UI
                        new FlightQuery(mCtx, Util.getQuery(mCtx, queryString), mHandler, null, apiId, queryInfo);
                        
                        // Register the flight for alerts only if we are NOT called from the ui
                        if (mHandler == null) {
                           // Alerts are registered only when this request ran inline.
                           enableAlertForSyncedFlight(db, localFlightId);
                        }

                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        catch (Exception e) {
            // A failure before any insert leaves localTripId at -1; one after the trip insert
            // still returns the new row id.
            e.printStackTrace();
        }
        finally {
            // The connection is closed on every path, including the early return.
            db.close();
        }
        
        // The returned id is -1 when no trip row was written.
        return localTripId;
    }
    
    /**
     * Builds the trip columns whose values differ between the JSON and the cursor's current row;
     * with a null cursor, every present key counts as a change. Each field has its own try, so one
     * unreadable value is skipped without losing the others. Returns an empty ContentValues, never
     * null, when nothing differs.
     */
    private ContentValues getChangedTripContent(JSONObject json, Cursor cursor) {
                                           
        // Only changed columns are put here, so callers can test size() > 0 to decide whether to
        // write.
        ContentValues content = new ContentValues();
        
        String apiId;
        String source;
        String notes;
        String recordlocator;
        String deleted;
        String startdate;
        String enddate;
        String name;
        String updatedutc;
        String createdutc;

        // Most text fields map a JSON null, which arrives as the text "null", to "" before
        // comparing.
        try {
            if (json.has("TripId")) {
                apiId = json.getString("TripId");
                if (apiId == null || apiId.equals("null")) {
                    apiId = "";
                }
                String current = null;
                // A getColumnIndex of -1 means the cursor lacks that column, which is treated like
                // a null stored value.
                if (cursor != null && cursor.getColumnIndex("apiid") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("apiid"));
                }
                // A null stored value always counts as a change, so a NULL column is written even
                // when the JSON value is "".
                if (current == null || !current.equals(apiId)) {
                    content.put("apiid", apiId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("Source")) {
                source = json.getString("Source");
                if (source == null || source.equals("null")) {
                    source = "";
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("source") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("source"));
                }
                if (current == null || !current.equals(source)) {
                    content.put("source", source);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("Notes")) {
                notes = json.getString("Notes");
                if (notes == null || notes.equals("null")) {
                    notes = "";
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("notes") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("notes"));
                }
                if (current == null || !current.equals(notes)) {
                    content.put("notes", notes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("Name")) {
                name = json.getString("Name");
                if (name == null || name.equals("null")) {
                    name = "";
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("name") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("name"));
                }
                if (current == null || !current.equals(name)) {
                    content.put("name", name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // UpdatedUtc and CreatedUtc are compared as raw text, without the "null" mapping.
            if (json.has("UpdatedUtc")) {
                updatedutc = json.getString("UpdatedUtc");
                String current = null;
                if (cursor != null && cursor.getColumnIndex("updatedutc") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("updatedutc"));
                }
                if (current == null || !current.equals(updatedutc)) {
                    content.put("updatedutc", updatedutc);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("EndDate")) {
                enddate = json.getString("EndDate");
                // EndDate is parsed with QUERYFORMAT, set to midnight, and formatted again with
                // DATECOMPAREFORMAT, so stored trip dates carry no time of day. A JSON null
                // reaches parse as the text "null", throws, and skips just this column.
                if (enddate != null) {
                    Date date = Flight.QUERYFORMAT.parse(enddate);
                    // The deprecated setters work in the default time zone, and milliseconds keep
                    // their parsed value.
                    date.setHours(0);
                    date.setMinutes(0);
                    date.setSeconds(0);
                    enddate = Flight.DATECOMPAREFORMAT.format(date);
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("enddate") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("enddate"));
                }
                if (current == null || !current.equals(enddate)) {
                    content.put("enddate", enddate);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("StartDate")) {
                startdate = json.getString("StartDate");
                if (startdate != null) {
                    Date date = Flight.QUERYFORMAT.parse(startdate);
                    date.setHours(0);
                    date.setMinutes(0);
                    date.setSeconds(0);
                    startdate = Flight.DATECOMPAREFORMAT.format(date);
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("startdate") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("startdate"));
                }
                if (current == null || !current.equals(startdate)) {
                    content.put("startdate", startdate);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("IsDeleted")) {
                // A boolean IsDeleted is stored as its text, "true" or "false".
                deleted = json.getString("IsDeleted");
                if (deleted == null || deleted.equals("null")) {
                    deleted = "";
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("deleted") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("deleted"));
                }
                if (current == null || !current.equals(deleted)) {
                    content.put("deleted", deleted);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("RecordLocator")) {
                recordlocator = json.getString("RecordLocator");
                if (recordlocator == null || recordlocator.equals("null")) {
                    recordlocator = "";
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("recordlocator") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("recordlocator"));
                }
                if (current == null || !current.equals(recordlocator)) {
                    content.put("recordlocator", recordlocator);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("CreatedUtc")) {
                createdutc = json.getString("CreatedUtc");
                String current = null;
                if (cursor != null && cursor.getColumnIndex("createdutc") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("createdutc"));
                }
                if (current == null || !current.equals(createdutc)) {
                    content.put("createdutc", createdutc);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Holds every column that differs, or nothing.
        return content;
    }
    
    /**
     * Same per-field comparison as the trip version, over the flight columns. Some JSON keys feed
     * two columns: SchedDepartureLocal fills departcompare and scheddepart, SchedArrivalLocal
     * fills arrivecompare and schedarrive, and the two UTC times fill departcompareutc and
     * arrivecompareutc, each formatted with the named pattern. ClassType maps to the class column.
     */
    private ContentValues getChangedFlightContent(JSONObject json, Cursor cursor) {
        
        ContentValues content = new ContentValues();
        
        String apiId;
        String bookingagent;
        String suffix;
        String depart;
        String departcompare;
        String departcompareutc;
        String arrivecompareutc;
        String scheddepart;
        String schedmatch;
        String schedarrive;
        String recordlocator;
        String arrive;
        String source;
        String notes;
        String class_s;
        String arrivecompare;
        String airline;
        String confirmation;
        String bookingurl;
        String flightnumber;
        String bookingphone;
        String updatedutc;
        String createdutc;

        try {
            if (json.has("TripFlightId")) {
                apiId = json.getString("TripFlightId");
                if (apiId == null || apiId.equals("null")) {
                    apiId = "";
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("apiid") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("apiid"));
                }
                if (current == null || !current.equals(apiId)) {
                    content.put("apiid", apiId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("BookingAgent")) {
                bookingagent = json.getString("BookingAgent");
                if (bookingagent == null || bookingagent.equals("null")) {
                    bookingagent = "";
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("bookingagent") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("bookingagent"));
                }
                if (current == null || !current.equals(bookingagent)) {
                    content.put("bookingagent", bookingagent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("Suffix")) {
                suffix = json.getString("Suffix");
                if (suffix == null || suffix.equals("null")) {
                    suffix = "";
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("suffix") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("suffix"));
                }
                if (current == null || !current.equals(suffix)) {
                    content.put("suffix", suffix);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("DepAirportCode")) {
                depart = json.getString("DepAirportCode");
                if (depart == null || depart.equals("null")) {
                    depart = "";
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("depart") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("depart"));
                }
                if (current == null || !current.equals(depart)) {
                    content.put("depart", depart);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("SchedDepartureLocal")) {
                departcompare = json.getString("SchedDepartureLocal");
                // A time that fails to parse, including the text "null", skips only this column.
                if (departcompare != null) {
                    Date date = Flight.APIDATECOMPAREFORMAT.parse(departcompare);
                    departcompare = Flight.DATECOMPAREFORMAT.format(date);
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("departcompare") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("departcompare"));
                }
                if (current == null || !current.equals(departcompare)) {
                    content.put("departcompare", departcompare);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The same local departure is formatted a second time with SCHEDFORMAT for the
            // scheddepart column.
            if (json.has("SchedDepartureLocal")) {
                scheddepart = json.getString("SchedDepartureLocal");
                if (scheddepart != null) {
                    Date date = Flight.APIDATECOMPAREFORMAT.parse(scheddepart);
                    scheddepart = Flight.SCHEDFORMAT.format(date);
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("scheddepart") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("scheddepart"));
                }
                if (current == null || !current.equals(scheddepart)) {
                    content.put("scheddepart", scheddepart);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("IsScheduleMatch")) {
                // A boolean IsScheduleMatch is stored as its text.
                schedmatch = json.getString("IsScheduleMatch");
                if (schedmatch == null || schedmatch.equals("null")) {
                    schedmatch = "";
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("schedmatch") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("schedmatch"));
                }
                if (current == null || !current.equals(schedmatch)) {
                    content.put("schedmatch", schedmatch);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("SchedDepartureUtc")) {
                departcompareutc = json.getString("SchedDepartureUtc");
                if (departcompareutc != null) {
                    Date date = Flight.APIDATECOMPAREFORMAT.parse(departcompareutc);
                    departcompareutc = Flight.DATECOMPAREFORMAT.format(date);
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("departcompareutc") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("departcompareutc"));
                }
                if (current == null || !current.equals(departcompareutc)) {
                    content.put("departcompareutc", departcompareutc);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("RecordLocator")) {
                recordlocator = json.getString("RecordLocator");
                if (recordlocator == null || recordlocator.equals("null")) {
                    recordlocator = "";
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("recordlocator") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("recordlocator"));
                }
                if (current == null || !current.equals(recordlocator)) {
                    content.put("recordlocator", recordlocator);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // ClassType is stored in the column named class.
            if (json.has("ClassType")) {
                class_s = json.getString("ClassType");
                if (class_s == null || class_s.equals("null")) {
                    class_s = "";
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("class") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("class"));
                }
                if (current == null || !current.equals(class_s)) {
                    content.put("class", class_s);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("ArrAirportCode")) {
                arrive = json.getString("ArrAirportCode");
                if (arrive == null || arrive.equals("null")) {
                    arrive = "";
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("arrive") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("arrive"));
                }
                if (current == null || !current.equals(arrive)) {
                    content.put("arrive", arrive);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("Source")) {
                source = json.getString("Source");
                if (source == null || source.equals("null")) {
                    source = "";
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("source") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("source"));
                }
                if (current == null || !current.equals(source)) {
                    content.put("source", source);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("Notes")) {
                notes = json.getString("Notes");
                if (notes == null || notes.equals("null")) {
                    notes = "";
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("notes") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("notes"));
                }
                if (current == null || !current.equals(notes)) {
                    content.put("notes", notes);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("UpdatedUtc")) {
                updatedutc = json.getString("UpdatedUtc");
                String current = null;
                if (cursor != null && cursor.getColumnIndex("updatedutc") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("updatedutc"));
                }
                if (current == null || !current.equals(updatedutc)) {
                    content.put("updatedutc", updatedutc);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("SchedArrivalUtc")) {
                arrivecompareutc = json.getString("SchedArrivalUtc");
                if (arrivecompareutc != null) {
                    Date date = Flight.APIDATECOMPAREFORMAT.parse(arrivecompareutc);
                    arrivecompareutc = Flight.DATECOMPAREFORMAT.format(date);
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("arrivecompareutc") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("arrivecompareutc"));
                }
                if (current == null || !current.equals(arrivecompareutc)) {
                    content.put("arrivecompareutc", arrivecompareutc);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("ConfirmationNumber")) {
                confirmation = json.getString("ConfirmationNumber");
                if (confirmation == null || confirmation.equals("null")) {
                    confirmation = "";
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("confirmation") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("confirmation"));
                }
                if (current == null || !current.equals(confirmation)) {
                    content.put("confirmation", confirmation);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("BookingUrl")) {
                bookingurl = json.getString("BookingUrl");
                if (bookingurl == null || bookingurl.equals("null")) {
                    bookingurl = "";
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("bookingurl") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("bookingurl"));
                }
                if (current == null || !current.equals(bookingurl)) {
                    content.put("bookingurl", bookingurl);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("FlightNumber")) {
                flightnumber = json.getString("FlightNumber");
                if (flightnumber == null || flightnumber.equals("null")) {
                    flightnumber = "";
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("flightnumber") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("flightnumber"));
                }
                if (current == null || !current.equals(flightnumber)) {
                    content.put("flightnumber", flightnumber);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("BookingPhone")) {
                bookingphone = json.getString("BookingPhone");
                if (bookingphone == null || bookingphone.equals("null")) {
                    bookingphone = "";
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("bookingphone") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("bookingphone"));
                }
                if (current == null || !current.equals(bookingphone)) {
                    content.put("bookingphone", bookingphone);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("AirlineCode")) {
                airline = json.getString("AirlineCode");
                if (airline == null || airline.equals("null")) {
                    airline = "";
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("airline") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("airline"));
                }
                if (current == null || !current.equals(airline)) {
                    content.put("airline", airline);
                }                                                                         
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("SchedArrivalLocal")) {
                arrivecompare = json.getString("SchedArrivalLocal");
                if (arrivecompare != null) {
                    Date date = Flight.APIDATECOMPAREFORMAT.parse(arrivecompare);
                    arrivecompare = Flight.DATECOMPAREFORMAT.format(date);
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("arrivecompare") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("arrivecompare"));
                }
                if (current == null || !current.equals(arrivecompare)) {
                    content.put("arrivecompare", arrivecompare);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("SchedArrivalLocal")) {
                schedarrive = json.getString("SchedArrivalLocal");
                if (schedarrive != null) {
                    Date date = Flight.APIDATECOMPAREFORMAT.parse(schedarrive);
                    schedarrive = Flight.SCHEDFORMAT.format(date);
                }
                String current = null;
                if (cursor != null && cursor.getColumnIndex("schedarrive") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("schedarrive"));
                }
                if (current == null || !current.equals(schedarrive)) {
                    content.put("schedarrive", schedarrive);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (json.has("CreatedUtc")) {
                createdutc = json.getString("CreatedUtc");
                String current = null;
                if (cursor != null && cursor.getColumnIndex("createdutc") != -1) {
                    current = cursor.getString(cursor.getColumnIndex("createdutc"));
                }
                if (current == null || !current.equals(createdutc)) {
                    content.put("createdutc", createdutc);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // Holds every column that differs, or nothing; it is never null.
        return content;
    }
    
    
    //
    // Returns:
    //   the response received from the last request

    public String getResponse() {
        // The processed reply text (one quote stripped from each end, '\r' after each line), or
        // null if no body was read.
        return mResponse;
    }

    /**
     * Includes the ClientType and AppDeviceInfoId the constructor added; it is null if the
     * constructor returned early because no user was logged in.
     */
    public Bundle getParams() {
        return mParams;
    }
    
    // stop()
    //
    // Call this method to stop the current background processing

    public void stop() {
        // Only sets the flag; no thread is interrupted and no connection is closed here.
        mCancelled = true;
    }
    
    // isCancelled()
    //
    // The current thread is considered cancelled when this method returns true.

    public boolean isCancelled() {
        // Reports the flag set by stop().
        return mCancelled;
    }
    
    
    //
    // Returns:
    //  true if the request is still running
    
    public boolean isRunning() {
        // Set at the start of run() and cleared before the Message is posted and again in finally.
        return mRunning;
    }
    
    /**
     * Register a synced flight for alerts
     * @param localFlightId
     */
    protected void enableAlertForSyncedFlight(FlightViewDbHelper db, long localFlightId) {
        // The row is read back by local id, so UtilFlight is built from what was stored. The db
        // connection belongs to the caller and stays open; exceptions are printed and the cursor
        // is closed in finally.
        Log.d(LOG_TAG, "enableAlertForSyncedFlight() - BEGIN");
        Cursor cursor = null;
        try {
            // The flight is looked up by its local row id.
            cursor = db.fetchFlight(localFlightId);
            if (cursor != null) {
                cursor.moveToFirst();
                // moveToFirst on an empty cursor leaves it after the last row, so these checks
                // reject a row that was not found.
                if (cursor.isAfterLast() == false && cursor.getCount() > 0) {
                    UtilFlight flight = new UtilFlight(cursor);
                    Log.d(LOG_TAG, "Registering synced flight for alerts");
                    FnasRegistrar.enableAlert(mCtx, flight);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        Log.d(LOG_TAG, "enableAlertForSyncedFlight() - END");
    }
    
    /**
     * Read the current JsonObject into the preferences
     */
    protected void updateProfileFromResponse(JSONObject json) throws JSONException {
        // Same mapping as the profile-read branch in run(), plus the AlternateEmails2 entries
        // marked FacebookLogin, Birthday and Gender. Preferences are written only on the last
        // line, so a missing required key throws JSONException before anything is saved.
        Util.FVPreferences prefs = Util.readPreferences(mCtx);
        String first = json.getString("FirstName");
        if (first == null || first.compareTo("null") == 0) {
            first = "";
        }
        prefs.mFirst = first;
        
        String last = json.getString("LastName");
        if (last == null || last.compareTo("null") == 0) {
            last = "";
        }
        prefs.mLast = last;
        
        String email = json.getString("EmailAddress");
        if (email == null || email.compareTo("null") == 0) {
            email = "";
        }
        Log.d(LOG_TAG, "updateProfileFromResponse() - EmailAddress=" + email);
        prefs.mEmail = email;
        
        String alternateEmails = "";
        JSONArray alternateEmailsJson = json.getJSONArray("AlternateEmails");
        if (alternateEmailsJson != null) {
            if (alternateEmailsJson.length() != 0) {
                for (int x = 0; x < alternateEmailsJson.length(); x++) {
                    if (x != 0) {
                        alternateEmails += ", ";
                    }
                    alternateEmails += alternateEmailsJson.getString(x);
                }
            }
        }
        prefs.mAlternateEmails = alternateEmails;
        
        String facebookEmails = "";
        // Collects Email from each entry whose FacebookLogin is true: entries p (true) and q
        // (false) give "p". An entry without FacebookLogin throws.
        JSONArray alternate2Json = json.getJSONArray("AlternateEmails2");
        if (alternate2Json != null) {
            if (alternate2Json.length() != 0) {
                for (int x = 0; x < alternate2Json.length(); x++) {
                    JSONObject alt = alternate2Json.getJSONObject(x);
                    if (alt.getBoolean("FacebookLogin")) {
                        if (facebookEmails.length() != 0) {
                            facebookEmails += ", ";
                        }
                        facebookEmails += alt.getString("Email");
                    }
                }
            }
        }
        prefs.mFacebookEmails = facebookEmails;
        
        // Codes are stored in upper case, as in run().
        String airport = json.getString("HomeAirport");
        if (airport == null || airport.compareTo("null") == 0) {
            airport = "";
        }
        else {
            airport = airport.toUpperCase();
        }
        prefs.mAirport = airport;
        
        String airline = json.getString("PreferredAirline");
        if (airline == null || airline.compareTo("null") == 0) {
            airline = "";
        }
        else {
            airline = airline.toUpperCase();
        }
        prefs.mAirline = airline;
        
        String createdUtc = json.getString("CreatedUtc");
        if (createdUtc == null || createdUtc.compareTo("null") == 0) {
            createdUtc = "";
        }
        prefs.mCreatedUtc = createdUtc;
        
        String updatedUtc = json.getString("UpdatedUtc");
        if (updatedUtc == null || updatedUtc.compareTo("null") == 0) {
            updatedUtc = "";
        }
        prefs.mUpdatedUtc = updatedUtc;
        
        String birthday = json.getString("Birthday");
        if (birthday == null || birthday.compareTo("null") == 0) {
            birthday = "";
        }
        prefs.mBirthday = birthday;
        
        String gender = json.getString("Gender");
        // A single NUL character is treated as no gender
        if (gender == null || gender.compareTo("null") == 0 || (gender.length() == 1 && gender.charAt(0) == 0) ) {
            gender = "";
        }
        prefs.mGender = gender;
        
        // The country label rules match the profile-read branch of run().
        String homeCountry = json.getString("HomeCountry");
        if (homeCountry == null || homeCountry.compareTo("null") == 0) {
            homeCountry = "";
        }
        if (homeCountry.equals("US")) {
            // TODO-DISPLAYSTRING
            prefs.mHome = "United States";
            String home = json.getString("HomeState");
            if (home != null) {
                if (!home.equals("null")) {
                    prefs.mHome = home;
                }
            }
        }
        else if (homeCountry.equals("CA")) {
            // TODO-DISPLAYSTRING
            prefs.mHome = "Canada";
        }
        else if (homeCountry.equals("PR")) {
            // TODO-DISPLAYSTRING
            prefs.mHome = "Puerto Rico";
        }
        else if (homeCountry.equals("GB")) {
            // TODO-DISPLAYSTRING
            prefs.mHome = "United Kingdom";
        }
        else if (homeCountry.equals("")) {
            prefs.mHome = null;
        }
        else {
            // TODO-DISPLAYSTRING
            prefs.mHome = "Other";
        }

        String allowOffers = "";
        allowOffers = json.getString("AllowOffers");
        if (allowOffers == null || allowOffers.equals("null") || allowOffers.equals("")) {
            prefs.mAllowOffers = false;
        }
        else {
            // Any non-empty AllowOffers clears mProfileConfirmed; the USERDB_UPDATEUSERPROFILE
            // branch of run() sets it back to true.
            prefs.mProfileConfirmed = false;
            if (allowOffers.toUpperCase().equals("Y")) {
                prefs.mAllowOffers = true;
            }
            else {
                prefs.mAllowOffers = false;
            }
        }
        
        // This is an optional field, so ignore it if it is missing
        try {
            prefs.mPasswordDefined = json.getBoolean("PasswordDefined");
        }
        catch (JSONException e) { }
        
        // Record the successful read
        prefs.mProfileLastRequestTime = new Date().getTime() / 1000;
        // A count of 0 here ends a throttle series for the three login branches that call this
        // method, just as a plain profile read does.
        prefs.mProfileRequestAttempts = 0;
        Log.d(LOG_TAG, "Success profile read, setting attempts to 0 and last request time to " + Long.toString(prefs.mProfileLastRequestTime));
        // This is the only write to preferences in this method.
        Util.writePreferences(mCtx, prefs);
        
    }
}

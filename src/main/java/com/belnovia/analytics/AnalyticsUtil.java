package com.belnovia.analytics;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.belnovia.common.LoginState;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;

/**
 * Provides a facility for recording application behavioral metrics to Google Analytics
 * for the app. Recording is limited by the following strategies:
 * <ol>
 * <li>Recordings made while the user cannot see the app are deferred until the app becomes visible</li>
 * <li>Screens are not recorded within a certain time after an orientation change</li>
 * </ol>
 */
public class AnalyticsUtil {
    private static String defaultAppTrackingId = "YOUR_GA_TRACKING_ID";
    private static long ORIENTATION_CHANGE_THRESHOLD_MSEC = 1000;

    private GoogleAnalytics googleAnalytics;
    private Tracker gaTracker;
    private Context appContext;
    private int startingOrientation;
    private Date whenOrientationChangeDetected;
    private LoginState loginState;
    private AppVisibleListener unlockReceiver;
    private RecorderQueue deferredRecorders;
    private boolean enabled;

    private static AnalyticsUtil singleton;

    public static AnalyticsUtil getInstance(Context c) {
        // The instance is created on the first call with a non-null context, and later calls
        // ignore c. Before that, a null context returns null.
        if (singleton == null && c != null) {
            singleton = new AnalyticsUtil(c, defaultAppTrackingId);
        }

        return singleton;
    }

    /**
     * Sets the login state attached to subsequent recordings.
     */
    public void setLoginState(LoginState loginState) {
        this.loginState = loginState;
    }

    Context getAppContext() {
        return appContext;
    }

    private AnalyticsUtil(Context appContext, String appTrackingId) {
        // The application context is kept so that the long-lived singleton holds no Activity.
        this.appContext = appContext.getApplicationContext();
        googleAnalytics = GoogleAnalytics.getInstance(this.appContext);
        gaTracker = googleAnalytics.newTracker(defaultAppTrackingId);
        loginState = LoginState.UNKNOWN;
        startingOrientation = Configuration.ORIENTATION_UNDEFINED;
        whenOrientationChangeDetected = null;

        // Enable or disable analytics based on whether the 'debuggable' flag is set in the app.
        setEnabled((this.appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != ApplicationInfo.FLAG_DEBUGGABLE);
    }

    public Tracker getGoogleAnalyticsTracker() {
        return this.gaTracker;
    }

    /**
     * Returns whether this object actually records analytics data.
     */
    public boolean getEnabled() { return this.enabled; }

    /**
     * Sets whether this object should actually record analytics data. Primary usage is to turn off
     * in development and testing.
     * @param enabled
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        // Neither recordScreen nor recordEvent checks enabled. Turning recording off relies only
        // on the dry-run flag.
        if (this.googleAnalytics != null) {
            googleAnalytics.setDryRun(!this.enabled);
        }
    }

    public void onActivityStart() {
        // This is the baseline that onActivityStop compares against.
        this.startingOrientation = getCurrentOrientation();

        if (!canUserSeeApp()) {
            Log.d("FVAnalytics", "(onActivityStart) User cannot see app");
            // A listener left from an earlier start that never saw USER_PRESENT is unregistered
            // first. This keeps at most one receiver registered, so the field never loses track of
            // one still registered.
            if (unlockReceiver != null) {
                this.appContext.unregisterReceiver(unlockReceiver);
                Log.d("FVAnalytics", "(onActivityStart) Unregistered rogue AppVisibleListener");
            }
            unlockReceiver = new AppVisibleListener(this);
            this.appContext.registerReceiver(unlockReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
            Log.d("FVAnalytics", "(onActivityStart) Registered new AppVisibleListener to listen for USER_PRESENT");
        }
    }

    public void onActivityStop() {
        int currentOrientation = getCurrentOrientation();

        // A different orientation at stop than at start counts as a rotation. Screen records from
        // the next start are then dropped for the threshold period.
        if (currentOrientation != this.startingOrientation) {
            whenOrientationChangeDetected = new Date();
            Log.d("FVAnalytics", "(onActivityStop) Orientation change detected from " + this.startingOrientation + " to " + currentOrientation + "; noted at " + whenOrientationChangeDetected);
        } else {
            // A stop without rotation ends any earlier suppression window at once.
            whenOrientationChangeDetected = null;
        }

        if (deferredRecorders != null) {
            // Queued recordings are discarded, not sent, when the activity stops before
            // USER_PRESENT arrives.
            deferredRecorders.clearAll();
            Log.d("FVAnalytics", "(onActivityStop) Cleared deferred recordings");
        }

        if (unlockReceiver != null) {
            this.appContext.unregisterReceiver(unlockReceiver);
            unlockReceiver = null;
            Log.d("FVAnalytics", "(onActivityStop) Unregistered existing AppVisibleListener; receiver did not detect USER_PRESENT");
        }
    }

    /**
     * Records a given screen, as long as we are not within the configured duration of a dectected orientation change.
     * @param rs an instance of RecordableScreen.
     * @see RecordableScreen
     */
    public void recordScreen(RecordableScreen rs) {
        if (rs != null) {
            String screenName = rs.getAnalyticsScreenName();

            // A null or empty screen name records nothing.
            if (screenName != null && screenName.length() > 0) {
                recordScreen(screenName, rs.getAnalyticsHitInfo());
            }
        }
    }

    /**
     * Records a user event in the 'User' category.
     * @param action the action of the event, e.g. 'tap'
     * @param label the label of the event, e.g. 'toolbar_add_favorite_flight'
     * @param additionalInfo the HitInfo
     */
    public void recordUserInteraction(String action, String label, HitInfo additionalInfo) {
        recordEvent("User", action, label, null, additionalInfo);
    }

    /**
     * Records an event in the 'App' category.
     * @param action the action of the event, e.g. 'alert_notify'
     * @param additionalInfo the HitInfo
     */
    public void recordAppAction(String action, HitInfo additionalInfo) {
        recordEvent("App", action, null, null, additionalInfo);
    }

    /***** Implementation functions *****/

    /**
     * Invoked by AppVisibleListener to report that the app is visible to the user, in case screen
     * records were deferred.
     */
    void onAppVisible() {
        Log.d("FVAnalytics", "(onAppVisible) Processing any deferred recordings...");
        if (deferredRecorders != null) {
            deferredRecorders.processAll();
        }

        // The receiver handles USER_PRESENT once and is then removed. onActivityStart registers a
        // new one if the app is hidden again.
        if (unlockReceiver != null) {
            this.appContext.unregisterReceiver(unlockReceiver);
            unlockReceiver = null;
            Log.d("FVAnalytics", "(onAppVisible) Unregistered current AppVisibleListener; handled USER_PRESENT");
        }
    }



    /**
     * Internal implementation of public interface to record a Screen update, as long as we are not
     * within the configured duration of a detected orientation change.
     * @param screenName
     * @param additionalInfo
     */
    private void recordScreen(String screenName, HitInfo additionalInfo) {
        // Screens inside the orientation window are dropped, not deferred. Events are not subject
        // to this check.
        if (gaTracker != null && screenName != null && !didOrientationChangeRecently()) {
            ScreenRecorder r = new ScreenRecorder(gaTracker, loginState, additionalInfo, screenName);

            // loginState is passed in when the recorder is built. A later setLoginState does not
            // change recordings already queued.
            if (canUserSeeApp()) {
                r.performRecord();
            } else {
                if (deferredRecorders == null) {
                    deferredRecorders = new RecorderQueue();
                }

                deferredRecorders.addRecorder(r);
                Log.d("FVAnalytics", "Deferred recording for screen: " + screenName);
            }
        }
    }

    /**
     * Internal implementation of public interface to record an event; deferred while the user
     * cannot see the app.
     * @param category
     * @param action
     * @param label
     * @param value
     * @param additionalInfo
     */
    private void recordEvent(String category, String action, String label, Number value, HitInfo additionalInfo) {
        if (gaTracker != null && category != null && action != null) {
            EventRecorder r = new EventRecorder(gaTracker, loginState, additionalInfo, category, action, label, value);

            if (canUserSeeApp()) {
                r.performRecord();
            } else {
                if (deferredRecorders == null) {
                    deferredRecorders = new RecorderQueue();
                }

                deferredRecorders.addRecorder(r);
                Log.d("FVAnalytics", "Deferred recording for event: " + category + "/" + action + "/" + label);
            }
        }
    }

    private boolean canUserSeeApp() {
        KeyguardManager kgm = (KeyguardManager) this.appContext.getSystemService(Context.KEYGUARD_SERVICE);
        boolean locked = kgm.inKeyguardRestrictedInputMode();
        PowerManager pm = (PowerManager) this.appContext.getSystemService(Context.POWER_SERVICE);
        // isInteractive exists from KITKAT_WATCH on; older versions only offer isScreenOn. The app
        // counts as visible only when the screen is on and the keyguard is not restricting input.
        boolean screenOn = (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) ? pm.isScreenOn() : pm.isInteractive();

        return screenOn && !locked;
    }

    private int getCurrentOrientation() {
        WindowManager windowManager = (WindowManager) this.appContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();

        display.getMetrics(dm);

        // A square display counts as landscape. For example, 1080x1920 gives portrait and
        // 1920x1080 gives landscape.
        return (dm.widthPixels >= dm.heightPixels) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    private boolean didOrientationChangeRecently() {
        boolean didChangeRecently = false;

        if (whenOrientationChangeDetected != null) {
            // The window is strictly less than ORIENTATION_CHANGE_THRESHOLD_MSEC. For example, a
            // change noted at 10000 ms and checked at 10600 ms gives 600 < 1000, so it is recent.
            // Checked at 11000 ms it gives 1000, which is not recent, and the timestamp is cleared
            // so later calls skip the arithmetic.
            didChangeRecently = (new Date()).getTime() - whenOrientationChangeDetected.getTime() < ORIENTATION_CHANGE_THRESHOLD_MSEC;

            if (!didChangeRecently) {
                whenOrientationChangeDetected = null;
            }
        }

        return didChangeRecently;
    }

}

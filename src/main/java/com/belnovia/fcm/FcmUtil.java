/*
 * Keeps push-alert registration state in two private SharedPreferences files: app id +
 * ".gcm.prefs" holds the current token, the error and their timestamps plus three flags, while app
 * id + ".c2dm.prefs" is the older file, which is only read, copied from and cleared here. register
 * compares a token with the stored one and either hands it to FnasRegistrar.register, which stores
 * it and enables every alerted flight, or just stores it. The error that FnasRegistrar records on
 * failed requests blocks needToRegister until it is cleared. Both notification builders share one
 * notification id, so each replaces the other, and dumpPreferences logs the files for debugging.
 */
package com.belnovia.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Support;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.UtilFlight;
import com.google.firebase.iid.FirebaseInstanceId;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * All members are static and hold no state in memory; every getter reopens its preferences file
 * and returns "" or false when the key is absent.
 */
public class FcmUtil {
    public static final String TAG = FcmUtil.class.getSimpleName();

    /**
     * FcmEventHistory uses the same file suffix, so this file holds the older registration keys
     * and the event_N log entries side by side.
     */
    public static final String C2DM_PREFERENCES = ".c2dm.prefs";
    public static final String GCM_PREFERENCES = ".gcm.prefs";
	public static final String PREF_REGISTRATION_ID = "registrationId";
	public static final String PREF_REGISTRATION_ID_TIME = "registrationIdTime";
	public static final String PREF_REGISTRATION_ERROR = "registrationError";
	public static final String PREF_REGISTRATION_ERROR_TIME = "registrationErrorTime";
    public static final String PREF_PUSH_DISABLED = "disablePush";
    public static final String PREF_UPGRADE_COMPLETE = "upgradeComplete";
    public static final String PREF_PUSH_TOGGLE = "pushToggle";

    public static final String INTENT_REGISTER = "com.google.android.c2dm.intent.REGISTER";

    public static final String SENDER_ID= "YOUR_GCM_SENDER_ID";

    private static final int NOTIFICATION_ID = 1;

    /**
     * Timestamps are stored as formatted text rather than epoch millis, so readers get display
     * strings and an empty string means no time.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");

    public static void register(Context ctx) {
        // FirebaseInstanceId.getToken() returns null while no token exists yet; the overload then
        // falls through to its else branch and only logs.
        register(ctx, FirebaseInstanceId.getInstance().getToken());
    }

    /**
     * The stored id defaults to "", so any non-null token counts as new on first run. For example,
     * with no stored id, token "abc" and two alerted flights, FnasRegistrar.register stores "abc"
     * and starts two register requests. With zero flights, setRegistrationId stores it, stamps the
     * time and updates device info.
     */
    public static void register(Context ctx, String regId) {
        // check if we have a new registration ID
        if(regId != null && !regId.equals(getRegistrationId(ctx))) {
            // we have a new one, so look up the tracked flights with alerts
            List<UtilFlight> flights = null;
            // The database is opened and closed around this one fetch; FnasRegistrar.register
            // queries the same flights again on its own.
            FlightViewDbHelper dbHelper = new FlightViewDbHelper(ctx);
            dbHelper.open();
            flights = dbHelper.fetchAllFlightsWithAlert();
            dbHelper.close();

            // only send the GCM registration if they have flights being tracked
            if(flights != null && flights.size() > 0) {
                Log.d(TAG, "Calling GCMRegistrar to start registration process");
                FcmEventHistory.addEvent(ctx, "Calling GCMRegistrar to start registration process");
                // FnasRegistrar.register calls setRegistrationId itself, so the token is saved on
                // both branches.
                FnasRegistrar.register(ctx, regId);
            } else {
                // just save the new registration id
                setRegistrationId(ctx, regId);
                Log.d(TAG, "Not doing GCM registration because no flights are being tracked");
            }
        } else {
            // This branch also covers a null token, not just an unchanged one.
            Log.d(TAG, "Not doing GCM registration because new and old token are the same");
        }
    }

    public static void unregister(Context ctx) {
        Log.d(TAG, "Calling GCMRegistrar to start un-registration process");
        FcmEventHistory.addEvent(ctx, "Calling GCMRegistrar to start un-registration process");
        // The stored id must be read before clearRegistrationId blanks it. The unregister requests
        // carry the id passed in, so clearing right after does not change them. An empty id makes
        // FnasRegistrar skip each flight.
        String regID = getRegistrationId(ctx);
        FnasRegistrar.unregister(ctx, regID);
        clearRegistrationId(ctx);
    }

    public static boolean needToRegister(Context ctx) {
        // The result is true only when both the id and the error are empty. Id "abc" gives false,
        // and so does an empty id with error "ERROR_ENABLE_ALERT". A stored error therefore
        // suppresses registration until clearRegistrationError runs.
        boolean needsRegistration = true;

        String registrationId = getRegistrationId(ctx);
        boolean hasRegistration = (registrationId != null && !registrationId.equals("")) ? true : false;

        String registrationError = getRegistrationError(ctx);
        boolean hasRegistrationError = (registrationError != null && !registrationError.equals("")) ? true : false;

        needsRegistration = hasRegistration || hasRegistrationError ? false : true;
        return needsRegistration;
    }

    public static boolean hasGCMId(Context ctx) {
        String registrationId = getRegistrationId(ctx);
        return (registrationId != null && !registrationId.equals("")) ? true : false;
    }

    public static boolean hasC2DMId(Context ctx) {
        // Reads the same key name, but from the older C2DM file.
        String registrationId = getC2DMRegistrationId(ctx);
        return (registrationId != null && !registrationId.equals("")) ? true : false;
    }

    public static String getRegistrationId(Context ctx) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(Util.getAppId(ctx) + GCM_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getString(PREF_REGISTRATION_ID, "");
    }

    /**
     * The id and its time are committed before Util.updateAppDeviceInfo is called. Each step
     * commits separately, so three synchronous writes happen per call.
     */
    public static void setRegistrationId(Context ctx, String registrationId) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(Util.getAppId(ctx) + GCM_PREFERENCES, Context.MODE_PRIVATE);
        Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString(PREF_REGISTRATION_ID, registrationId);
        sharedPreferencesEditor.commit();

        // update the time of the change as well
        setRegistrationIdTime(ctx, new Date());

        // update the app device info with the new registration
        Util.updateAppDeviceInfo(ctx, true);
    }

    public static String getC2DMRegistrationId(Context ctx) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(Util.getAppId(ctx) + C2DM_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getString(PREF_REGISTRATION_ID, "");
    }

    /**
     * Writes "" instead of removing the key, which getRegistrationId reports the same way. It
     * stamps the current time but, unlike setRegistrationId, does not call
     * Util.updateAppDeviceInfo.
     */
    public static void clearRegistrationId(Context ctx) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(Util.getAppId(ctx) + FcmUtil.GCM_PREFERENCES, Context.MODE_PRIVATE);
        Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString(PREF_REGISTRATION_ID, "");
        sharedPreferencesEditor.commit();

        // update the time of the change
        setRegistrationIdTime(ctx, new Date());
    }

    public static void setRegistrationIdTime(Context ctx, Date time) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(Util.getAppId(ctx) + GCM_PREFERENCES, Context.MODE_PRIVATE);
        Editor sharedPreferencesEditor = sharedPreferences.edit();
        // A null time stores "", so the getter returns "" both when the time was never set and
        // when it was reset.
        if (time != null) {
            sharedPreferencesEditor.putString(PREF_REGISTRATION_ID_TIME, DATE_FORMAT.format(time));
        } else {
            sharedPreferencesEditor.putString(PREF_REGISTRATION_ID_TIME, "");
        }
        sharedPreferencesEditor.commit();
    }

    public static String getRegistrationIdTime(Context ctx) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(Util.getAppId(ctx) + FcmUtil.GCM_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getString(PREF_REGISTRATION_ID_TIME, "");
    }

    public static String getRegistrationError(Context ctx) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(Util.getAppId(ctx) + GCM_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getString(PREF_REGISTRATION_ERROR, "");
    }

    /**
     * FnasRegistrar.RequestRunnable stores ERROR_ENABLE_ALERT or ERROR_DISABLE_ALERT here on any
     * non-200 result; once it is non-empty, needToRegister returns false.
     */
    public static void setRegistrationError(Context ctx, String registrationError) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(Util.getAppId(ctx) + GCM_PREFERENCES, Context.MODE_PRIVATE);
        Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString(PREF_REGISTRATION_ERROR, registrationError);
        sharedPreferencesEditor.commit();

        // update the time of the change
        setRegistrationErrorTime(ctx, new Date());
    }

    /**
     * It passes a null time, so the error time becomes "" rather than the moment of clearing,
     * unlike clearRegistrationId.
     */
    public static void clearRegistrationError(Context ctx) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(Util.getAppId(ctx) + GCM_PREFERENCES, Context.MODE_PRIVATE);
        Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putString(PREF_REGISTRATION_ERROR, "");
        sharedPreferencesEditor.commit();

        // update the time of the change
        setRegistrationErrorTime(ctx, null);
    }

    public static void setRegistrationErrorTime(Context ctx, Date time) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(Util.getAppId(ctx) + GCM_PREFERENCES, Context.MODE_PRIVATE);
        Editor sharedPreferencesEditor = sharedPreferences.edit();
        if (time != null) {
            sharedPreferencesEditor.putString(PREF_REGISTRATION_ERROR_TIME, DATE_FORMAT.format(time));
        } else {
            sharedPreferencesEditor.putString(PREF_REGISTRATION_ERROR_TIME, "");
        }
        sharedPreferencesEditor.commit();
    }

    public static String getRegistrationErrorTime(Context ctx) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(Util.getAppId(ctx) + FcmUtil.GCM_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getString(PREF_REGISTRATION_ERROR_TIME, "");
    }

    public static boolean getPushDisabled(Context ctx) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(Util.getAppId(ctx) + GCM_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(PREF_PUSH_DISABLED, false);
    }

    public static void setPushDisabled(Context ctx, boolean value) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(Util.getAppId(ctx) + GCM_PREFERENCES, Context.MODE_PRIVATE);
        Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean(PREF_PUSH_DISABLED, value);
        sharedPreferencesEditor.commit();
    }

    public static boolean getC2DMPushDisabled(Context ctx) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(Util.getAppId(ctx) + C2DM_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(PREF_PUSH_DISABLED, false);
    }

    public static void copyPushDisabledPreference(Context ctx) {
        // A flag never set in the older file reads as false, so the copy then writes an explicit
        // false into the GCM file.
        boolean pushDisabled = FcmUtil.getC2DMPushDisabled(ctx);
        FcmUtil.setPushDisabled(ctx, pushDisabled);
    }

    public static boolean getPushUpgradeComplete(Context ctx) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(Util.getAppId(ctx) + GCM_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(PREF_UPGRADE_COMPLETE, false);
    }

    public static void setPushUpgradeComplete(Context ctx, boolean value) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(Util.getAppId(ctx) + GCM_PREFERENCES, Context.MODE_PRIVATE);
        Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean(PREF_UPGRADE_COMPLETE, value);
        sharedPreferencesEditor.commit();
    }

    public static boolean getPushToggled(Context ctx) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(Util.getAppId(ctx) + GCM_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(PREF_PUSH_TOGGLE, false);
    }

    public static void setPushToggled(Context ctx, boolean value) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(Util.getAppId(ctx) + GCM_PREFERENCES, Context.MODE_PRIVATE);
        Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.putBoolean(PREF_PUSH_TOGGLE, value);
        sharedPreferencesEditor.commit();
    }

    /**
     * clear() empties the whole C2DM file, including FcmEventHistory's event_N entries and
     * event_count, so the next logged event starts again at event_1.
     */
    public static void clearC2DMPreferences(Context ctx) {
        SharedPreferences sharedPreferences = ctx.getSharedPreferences(Util.getAppId(ctx) + C2DM_PREFERENCES, Context.MODE_PRIVATE);
        Editor sharedPreferencesEditor = sharedPreferences.edit();
        sharedPreferencesEditor.clear();
        sharedPreferencesEditor.commit();
    }

    public static void clearGCMPreferences(Context ctx) {
        // clearRegistrationId stamps the current time, and the next line overwrites it with "", so
        // this order leaves the id time empty. The push-disabled and toggle flags are left as they
        // are.
        FcmUtil.clearRegistrationId(ctx);

        //Set the timestamps to null
        FcmUtil.setRegistrationIdTime(ctx, null);
        FcmUtil.clearRegistrationError(ctx);
        // clearRegistrationError has already blanked the error time; this call writes "" again.
        FcmUtil.setRegistrationErrorTime(ctx, null);

        FcmUtil.setPushUpgradeComplete(ctx, false);
    }

    /**
     * The previous notification under the shared id is cancelled before the new one is posted, so
     * an error notice and a recovery notice never show together.
     */
    public static void generateAlertsError(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int nid = NOTIFICATION_ID;

        // cancel any previous notifications from this app
        mNotificationManager.cancel(nid);

        Intent notificationIntent;
        // If this is a tablet set some extra parameters for the intent
        boolean isTablet = Util.isTabletVersion(context);
        // Both phone and tablet open Support; only tablets get the single-top flags and the two
        // string extras, whose values are the text "true".
        notificationIntent = new Intent(context, Support.class);
        if (isTablet) {
            // Recycle the top activity and set some parameters for the intent
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.putExtra("AlertsError", "true");
            notificationIntent.putExtra("alert_received", "true");
        }
        notificationIntent.setAction("com.belnovia.SHOWFLIGHT");

        // FLAG_CANCEL_CURRENT replaces any pending intent with the same request code, so the
        // tablet extras are current. FLAG_IMMUTABLE is required when targeting Android 12 and
        // later.
        PendingIntent contentIntent = PendingIntent.getActivity(context, nid, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

         //create a new notification builder
         NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                 Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Util.getChannel(context).getId() : "");

         // This object is only a carrier for defaults, vibration and LED values. It is replaced by
         // builder.build(), and only the values passed through the setters reach the posted
         // notification.
         Notification notification = new Notification(R.drawable.icon_notification, "FlightView Alerts Error", System.currentTimeMillis());

         // Sound and vibration
         notification.defaults |= Notification.DEFAULT_SOUND;
         // The pattern starts at once and then alternates 500 ms on and 500 ms off, giving three
         // pulses.
         notification.vibrate = new long[]{0, 500, 500, 500, 500, 500};

         // Notification LED display
         notification.ledARGB = 0xFFff7f00;
         // The LED blinks 300 ms on and 1000 ms off, in the ARGB color above.
         notification.ledOnMS = 300;
         notification.ledOffMS = 1000;
         notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

         // tell the Builder to make it for you
         notification = builder
             .setSmallIcon(R.drawable.icon_notification)
             .setContentIntent(contentIntent)
             .setAutoCancel(true)
             .setContentTitle("FlightView Alerts Error")
             .setDefaults(notification.defaults)
             .setVibrate(notification.vibrate)
             .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
             .setContentText("Alerts not enabled. Tap for support.")
             .setContentIntent(contentIntent)
             .build();

        // send the notification to the system
        mNotificationManager.notify(nid, notification);
    }


    /**
     * The intent, extras, sound, vibration and lights are the same as in generateAlertsError; only
     * the ticker, title and text differ. Sharing the id lets this notice replace an outstanding
     * error notice.
     */
    public static void generateAlertsRecoveryMessage(Context context) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int nid = NOTIFICATION_ID;

        // cancel any previous notifications from this app
        mNotificationManager.cancel(nid);

        Intent notificationIntent;
        // If this is a tablet set some extra parameters for the intent
        boolean isTablet = Util.isTabletVersion(context);
        notificationIntent = new Intent(context, Support.class);
        if (isTablet) {
            // Recycle the top activity and set some parameters for the intent
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.putExtra("AlertsError", "true");
            notificationIntent.putExtra("alert_received", "true");
        }
        notificationIntent.setAction("com.belnovia.SHOWFLIGHT");

        PendingIntent contentIntent = PendingIntent.getActivity(context, nid, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

         //create a new notification builder
         NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                 Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Util.getChannel(context).getId() : "");

         Notification notification = new Notification(R.drawable.icon_notification, "FlightView Alerts Recovery", System.currentTimeMillis());

         // Sound and vibration
         notification.defaults |= Notification.DEFAULT_SOUND;
         notification.vibrate = new long[]{0, 500, 500, 500, 500, 500};

         // Notification LED display
         notification.ledARGB = 0xFFff7f00;
         notification.ledOnMS = 300;
         notification.ledOffMS = 1000;
         notification.flags |= Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

         // tell the Builder to make it for you
         notification = builder
             .setSmallIcon(R.drawable.icon_notification)
             .setContentIntent(contentIntent)
             .setAutoCancel(true)
             .setContentTitle("FlightView Alerts Recovery")
             .setDefaults(notification.defaults)
             .setVibrate(notification.vibrate)
             .setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
             .setContentText("Alerts enabled.  Previous alerts error resolved")
             .setContentIntent(contentIntent)
             .build();

        // send the notification to the system
        mNotificationManager.notify(nid, notification);
    }


    /**
     * Logs three files: the C2DM file, the GCM file and app id + ".app.prefs". Everything goes
     * into one debug log entry, and 10000 is only the builder's starting capacity.
     */
    public static void dumpPreferences(Context context) {
        StringBuilder sbuf = new StringBuilder(10000);

        SharedPreferences c2dmPrefs = getAllPreferences(context, Util.getAppId(context) + C2DM_PREFERENCES);
        SharedPreferences gcmPrefs = getAllPreferences(context, Util.getAppId(context) + GCM_PREFERENCES);
        SharedPreferences allPrefs = getAllPreferences(context, Util.getAppId(context) + ".app.prefs");

        sbuf.append("Dumping shared preferences...\n");
        buildPreferencesString(sbuf, c2dmPrefs);
        buildPreferencesString(sbuf, gcmPrefs);
        buildPreferencesString(sbuf, allPrefs);
        sbuf.append("Dump complete\n");
        Log.d(TAG, sbuf.toString());
    }

    protected static void buildPreferencesString(StringBuilder sbuf, SharedPreferences prefs) {
        Entry<String, ?> entry;
        Map<String, ?> map = prefs.getAll();
        // Entries come out in the map's iteration order, which is not sorted. A null value prints
        // as "null" through string concatenation.
        for (Iterator<? extends Entry<String, ?>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
            entry = iterator.next();
            // skip the event entries
            if(!entry.getKey().startsWith("event")) {
                sbuf.append(entry.getKey() + "=" + entry.getValue() + "\n");
            }
        }
    }

    /**
     * Opens any named file in private mode; the three dump calls differ only in suffix.
     */
    protected static SharedPreferences getAllPreferences(Context context, String preferenceId) {
        return context.getSharedPreferences(preferenceId, Context.MODE_PRIVATE);
    }
}

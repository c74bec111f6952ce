/*
 * Chooses a platform helper by Android SDK level and declares abstract hooks for accounts,
 * calendar event URIs, a contacts intent, calendar listings and smallest screen width. getInstance
 * picks one of three subclasses; appendContentValues is a shared default that subclasses may
 * override.
 */
package com.belnovia.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;

abstract public class APIHelper {
    private static APIHelper theInstance = null;

    public static APIHelper getInstance() {
        APIHelper instance = theInstance;
        if (instance == null) {
            // Levels are tested from newest to oldest, so a device meeting several thresholds gets
            // the most specific helper; anything below Eclair gets the Donut helper.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { // Ice Cream Sandwich or above
                instance = new ICSHelper();
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) { // Eclair or above
                instance = new EclairAPIHelper();
            }
            else { // Donut
                instance = new DonutAPIHelper();
            }
        }
        return instance;
    }

    abstract public String[] getGoogleAccounts(Context c);
    abstract public Uri getEventsUri(long calendarId);
    abstract public Intent getContactsViewIntent();
    abstract public ArrayList<HashMap<String,String>> getCalendars(Activity c);

    abstract public float getSmallestWidth(Context c);

    public void appendContentValues(ContentValues conValue) {
        // Both keys are written as integer zero, overwriting any value the caller already put
        // under them.
        conValue.put("visibility", 0);
        conValue.put("transparency", 0);
    }
}

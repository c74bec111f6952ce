/*
 * Carries out calendar work through CalendarContract. getCalendars first checks the WRITE_CALENDAR
 * permission. If the permission is missing, it requests it when no rationale is due and returns an
 * error marker. Otherwise it lists the calendars whose account name equals their owner account.
 * getEventsUri builds the events URI, optionally for one calendar id, and getSmallestWidth reads
 * the smallest screen width in dp. appendContentValues leaves event values untouched.
 */
package com.belnovia.common;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helper class to provide an implementation of the Google Calendar API methods which are
 * specific to ICS devices.
 *
 */
public class ICSHelper extends EclairAPIHelper {
    @Override
    public void appendContentValues(ContentValues event) {}
    
    @Override
    public ArrayList<HashMap<String, String>> getCalendars(Activity activity) {
        // Without the permission, this list holds a single map with an "error" key instead of
        // calendars, so callers must check for that key before reading calendar fields.
        ArrayList<HashMap<String, String>> data = new ArrayList<HashMap<String, String>>();
        
        // Check for calendar permissions.
        if (ActivityCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_CALENDAR)) {
                // Report the missing permission to the caller.
                HashMap<String, String> value = new HashMap<String, String>();
                value.put("error", "permRequested");
                data.add(value);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.WRITE_CALENDAR},
                        0);
                
                // Add our error message value so we don't have any threading problems.
                HashMap<String, String> value = new HashMap<String, String>();
                // The permission answer arrives later through the activity callback, so the error
                // marker is returned at once rather than waiting for the answer.
                value.put("error", "permRequested");
                data.add(value);
            }
        } else {
            // The order of these columns fixes the cursor indexes 0 to 3 used below.
            String[] columns = { 
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    CalendarContract.Calendars.ACCOUNT_NAME,
                    CalendarContract.Calendars.OWNER_ACCOUNT
            };
            Uri calendarUri = CalendarContract.Calendars.CONTENT_URI;
            // No selection or sort order is passed, so every calendar the provider holds is
            // returned.
            Cursor cur = activity.getContentResolver().query(calendarUri, columns, null, null, null);

            // A null or empty cursor leaves the list empty.
            if (cur != null && cur.getCount() > 0) {
                cur.moveToFirst();
                
                while(!cur.isAfterLast()) {
                    HashMap<String, String> calendarObject = new HashMap<String, String>();
                    calendarObject.put("_id", String.valueOf(cur.getLong(0)));
                    calendarObject.put("name", cur.getString(1));
                    String accountName = cur.getString(2);
                    calendarObject.put("accountName", accountName);
                    String ownerAccount = cur.getString(3);
                    calendarObject.put("ownerAccount", ownerAccount);
                    // Only self-owned calendars are kept. For example, account A with owner A is
                    // listed, while a calendar with account A and owner B is skipped.
                    if (accountName.equals(ownerAccount)) {
                        data.add(calendarObject);
                    }
                    
                    cur.moveToNext();
                }
            }
            // The cursor is closed on both the empty and the filled path.
            if (cur != null) {
                cur.close();
            }
        }
        
        
        return data;
    }

    @Override
    public Uri getEventsUri(long calendarId) {
        Uri eventsUri = CalendarContract.Events.CONTENT_URI;
        // An id of -1 selects the plain events URI. Any other id is appended, so id 3 gives the
        // events URI ending in /3.
        if(calendarId != -1) {
            eventsUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, calendarId);
        }

        return eventsUri;
    }

    @Override
    public float getSmallestWidth(Context ctx) {
        // Smallest screen width in dp.
        Configuration configuration = ctx.getResources().getConfiguration();
        // The integer dp value is widened to a float for the return.
        return configuration.smallestScreenWidthDp;
    }
}

package com.belnovia.common;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.HashMap;

public class DonutAPIHelper extends APIHelper {

	/**
	 * Google Calendar constants for content URI and access level
	 */
	protected static final String CALENDAR_CONTENT_URI = "content://calendar/";
	/**
	 * Only calendars whose access_level equals this value are returned.
	 */
	protected static final String ACCESS_LEVEL_WRITE   = "700";
	
	/*
	 * (non-Javadoc)
	 * @see com.belnovia.common.APIHelper#getContactsViewIntent()
	 */
	@Override
	public Intent getContactsViewIntent() {
		return new Intent(Intent.ACTION_VIEW, Contacts.People.CONTENT_URI);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.belnovia.common.APIHelper#getCalendars(android.app.Activity)
	 */
	@Override
	public ArrayList<HashMap<String, String>> getCalendars(Activity activity) {
		ArrayList<HashMap<String, String>> calList = new ArrayList<HashMap<String, String>>();
        String[] calProjection = new String[] {
        		"_id",
        		"name",
        		"access_level"
        };
        Uri cal = Uri.parse(CALENDAR_CONTENT_URI + "calendars");
        // managedQuery ties the cursor to the activity's lifecycle, so it is not closed here;
        // selected=1 limits rows to calendars chosen for display.
        Cursor listCursor = activity.managedQuery(cal, calProjection, "selected=1", null, null);
        if (listCursor != null) {
            int count = listCursor.getCount();
            if (count > 0) {
                listCursor.moveToFirst();
                while (!listCursor.isAfterLast()) {
            		HashMap<String, String> map = new HashMap<String, String>();
                	String s = listCursor.getString(listCursor.getColumnIndexOrThrow("name"));
                    String access = listCursor.getString(listCursor.getColumnIndexOrThrow("access_level"));
                    Log.d("CalendarShare", s + "[access_level=" + access + "]");
                	// Rows with a null or empty name are skipped; each kept entry is a map with
                	// keys name and _id.
                	if (s != null && s.equals("") == false) {
                        if (access.equals(ACCESS_LEVEL_WRITE) == true) {
                			map.put("name", s);
                			map.put("_id", listCursor.getString(listCursor.getColumnIndexOrThrow("_id")));
                			calList.add(map);
                        }
                	}
                	listCursor.moveToNext();
                }
            }
        }
        return(calList);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.belnovia.common.APIHelper#getEventsUri(long)
	 */
	@Override
	public Uri getEventsUri(long rowId) {
        if (rowId != -1) {
    		return Uri.parse(CALENDAR_CONTENT_URI + "events/" + rowId);
        }
        else {
    		return Uri.parse(CALENDAR_CONTENT_URI + "events/");
        }
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.belnovia.common.APIHelper#getSmallestWidth(android.content.Context)
	 */
	@Override
	public float getSmallestWidth(Context context) {
		// Stays 0 when no WindowManager is available.
		float smallestWidth = 0;
		
		final WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null) {
			DisplayMetrics dm = new DisplayMetrics();
			windowManager.getDefaultDisplay().getMetrics(dm);
			float density = dm.density;
			// Pixels are divided by density to get dp; 1080x1920 pixels at density 3.0 gives
			// 360x640 dp, so 360 is returned.
			float heightDp = dm.heightPixels / density;
			float widthDp = dm.widthPixels / density;
			smallestWidth = (heightDp < widthDp) ? heightDp : widthDp;
		}
		
		return(smallestWidth);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.belnovia.common.APIHelper#getGoogleAccounts(android.content.Context)
	 */
	@Override
	public String[] getGoogleAccounts(Context context) {
		// Returns an empty array, never null.
		return(new String[] {});
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.belnovia.common.APIHelper#appendContentValues(android.content.ContentValues)
	 */
	@Override
	public void appendContentValues(ContentValues values) {
		super.appendContentValues(values);
	}
}

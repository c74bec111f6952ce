/*
 * Replaces DonutAPIHelper's providers with newer ones: ContactsContract for contacts, the
 * com.android.calendar authority with its displayName column for calendars and events, and
 * AccountManager for Google account names. getSmallestWidth is inherited unchanged.
 */
package com.belnovia.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class EclairAPIHelper extends DonutAPIHelper {

	/**
	 * Google Calendar constants for content URI and access level
	 */
	protected static final String CALENDAR_CONTENT_URI = "content://com.android.calendar/";
	protected static final String ACCESS_LEVEL_WRITE   = "700";
	
	/*
	 * (non-Javadoc)
	 * @see com.belnovia.common.DonutAPIHelper#getContactsViewIntent()
	 */
	@Override
	public Intent getContactsViewIntent() {
		return new Intent(Intent.ACTION_VIEW, ContactsContract.Contacts.CONTENT_URI);
	}


	/*
	 * (non-Javadoc)
	 * @see com.belnovia.common.DonutAPIHelper#getGoogleAccounts(android.content.Context)
	 */
	@Override
	public String[] getGoogleAccounts(Context context) {
		String[] array = null;
		try {
			ArrayList<String> list = new ArrayList<String>();
			AccountManager am = AccountManager.get(context);
			// Only accounts of type com.google are kept; any exception yields an empty array,
			// never null.
			Account[] accounts = am.getAccounts();
			for (Account a : accounts) {
				if (a.type.equals("com.google") == true) {
					list.add(a.name);
				}
			}
			array = new String[list.size()];
			list.toArray(array);
		} catch (Exception e) {
			e.printStackTrace();
			array = new String[] {};
		}
		return(array);
	}

	/*
	 * (non-Javadoc)
	 * @see com.belnovia.common.DonutAPIHelper#getCalendars(android.app.Activity)
	 */
	@Override
	public ArrayList<HashMap<String, String>> getCalendars(Activity activity) {
		ArrayList<HashMap<String, String>> calList = new ArrayList<HashMap<String, String>>();
        String[] calProjection = new String[] {
        		"_id",
        		"displayName",
        		"access_level"
        };
        Uri cal = Uri.parse(CALENDAR_CONTENT_URI + "calendars");
        Cursor listCursor = activity.managedQuery(cal, calProjection, "selected=1", null, null);
        if (listCursor != null) {
            int count = listCursor.getCount();
            if (count > 0) {
                listCursor.moveToFirst();
                while (!listCursor.isAfterLast()) {
            		HashMap<String, String> map = new HashMap<String, String>();
                	// The newer provider names this column displayName, but it is still stored
                	// under key name, so callers get the same map shape as DonutAPIHelper.
                	String s = listCursor.getString(listCursor.getColumnIndexOrThrow("displayName"));
                    String access = listCursor.getString(listCursor.getColumnIndexOrThrow("access_level"));
                    Log.d("CalendarShare", s + "[access_level=" + access + "]");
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
	 * @see com.belnovia.common.DonutAPIHelper#getEventsUri(long)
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
	 * @see com.belnovia.common.APIHelper#appendContentValues(android.content.ContentValues)
	 */
	@Override
	public void appendContentValues(ContentValues values) {
		super.appendContentValues(values);
	}
}

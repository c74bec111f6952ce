package com.belnovia.flightview;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.belnovia.fvxml.Flight;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Map;

/**
 * One flight as the screens, the local database, intents and the widget pass it around. Each
 * field has one key, used alike as the flights table's column, the intent extra and the bundle
 * key (see KEYS). The row id "_id" and the trip column "trip" are never written by the
 * populate methods: callers use "_id" for either a flight or a trip row.
 */
public class UtilFlight {
	private static final String TAG = UtilFlight.class.getSimpleName();

	public String mAirline, mFlightNumber, mFlightStatus, mCodeShareAirline;
	public String mDepartAirport, mArriveAirport, mDivertAirport, mRecoverAirport;
	/** Scheduled times in Flight.SCHEDFORMAT; mSchedDepartFull in Flight.SCHEDFORMAT_FULL. */
	public String mSchedDepart, mSchedArrive, mSchedDepartFull;
	/** Latest known times in Flight.DATECOMPAREFORMAT, local to the airport or UTC. */
	public String mDepartCompare, mArriveCompare, mDepartCompareUtc, mArriveCompareUtc;
	public String mAlternateDepartCompareUtc, mAlternateArriveCompareUtc;
	/** When the status was last fetched, in Flight.DATECOMPAREFORMAT. */
	public String mUpdated;
	/** The stored flight query predicate (?acid=...), made into a URL by Util.getQuery. */
	public String mQuery, mApiId, mSource;
	public String mDepartLabel, mDepartData, mArriveLabel, mArriveData;
	/** "\n"-separated label and data lines. */
	public String mAllDepartLabels, mAllDepartData, mAllArriveLabels, mAllArriveData;
	public String mAllDivertLabels, mAllDivertData, mAllRecoverLabels, mAllRecoverData;
	public String mDepartTermGate, mArriveTermGate, mBaggage;
	/** "text|iconKey" */
	public String mDepartWeather, mArriveWeather;
	public String mDuration, mAltitude, mSpeed, mAircraftType, mRemaining;
	public String mPreviousLegAirlineCode, mPreviousLegFlightNumber, mPreviousLegSchedArrive;
	/** "OnTime", "Late" or "Early". */
	public String mDepartSchedStatus, mArriveSchedStatus;
	/** mAlert and mCalendar are "1" or "0". */
	public String mNotes, mAlert, mCalendar;
	public String mConfirmation, mRecordLocator, mClass, mBookingAgent, mBookingURL, mBookingPhone;
	/** 1 for a proposed (not yet scheduled) flight. */
	public int mProposed = 0;

	/** key (column, extra and bundle name) and field, for every field. */
	private static final String[][] KEYS = {
		{"airline", "mAirline"}, {"flightnumber", "mFlightNumber"}, {"status", "mFlightStatus"},
		{"codeshare", "mCodeShareAirline"}, {"depart", "mDepartAirport"}, {"arrive", "mArriveAirport"},
		{"divert", "mDivertAirport"}, {"recover", "mRecoverAirport"}, {"scheddepart", "mSchedDepart"},
		{"schedarrive", "mSchedArrive"}, {"scheddepartfull", "mSchedDepartFull"},
		{"departcompare", "mDepartCompare"}, {"arrivecompare", "mArriveCompare"},
		{"departcompareutc", "mDepartCompareUtc"}, {"arrivecompareutc", "mArriveCompareUtc"},
		{"altdepartcompareutc", "mAlternateDepartCompareUtc"}, {"altarrivecompareutc", "mAlternateArriveCompareUtc"},
		{"updated", "mUpdated"},
		{"departlabel", "mDepartLabel"}, {"departdata", "mDepartData"}, {"arrivelabel", "mArriveLabel"},
		{"arrivedata", "mArriveData"}, {"alldepartlabels", "mAllDepartLabels"}, {"alldepartdata", "mAllDepartData"},
		{"allarrivelabels", "mAllArriveLabels"}, {"allarrivedata", "mAllArriveData"},
		{"alldivertlabels", "mAllDivertLabels"}, {"alldivertdata", "mAllDivertData"},
		{"allrecoverlabels", "mAllRecoverLabels"}, {"allrecoverdata", "mAllRecoverData"},
		{"departtermgate", "mDepartTermGate"}, {"arrivetermgate", "mArriveTermGate"}, {"baggage", "mBaggage"},
		{"departweather", "mDepartWeather"}, {"arriveweather", "mArriveWeather"}, {"duration", "mDuration"},
		{"altitude", "mAltitude"}, {"speed", "mSpeed"}, {"aircrafttype", "mAircraftType"}, {"remaining", "mRemaining"},
		{"prevairline", "mPreviousLegAirlineCode"}, {"prevflightnumber", "mPreviousLegFlightNumber"},
		{"prevschedarrive", "mPreviousLegSchedArrive"}, {"departschedstatus", "mDepartSchedStatus"},
		{"arriveschedstatus", "mArriveSchedStatus"},
		{"query", "mQuery"}, {"apiid", "mApiId"}, {"source", "mSource"}, {"notes", "mNotes"}, {"alert", "mAlert"},
		{"calendar", "mCalendar"}, {"confirmation", "mConfirmation"}, {"recordlocator", "mRecordLocator"},
		{"class", "mClass"}, {"bookingagent", "mBookingAgent"}, {"bookingurl", "mBookingURL"},
		{"bookingphone", "mBookingPhone"}, {"proposed", "mProposed"}};

	/**
	 * The first STATUS_KEYS keys are those a status answer sets (updateFlight); the rest belong to
	 * the stored query, the user or the booking.
	 */
	private static final int STATUS_KEYS = 45;

	public UtilFlight() {
	}

	/** Reads the row the cursor is on (the cursor is not moved). */
	public UtilFlight(Cursor c) {
		for (String[] k : KEYS) {
			int i = c.getColumnIndex(k[0]);
			if (i != -1) {
				set(k[1], c.getString(i));
			}
		}
	}

	/** Reads the keys present in extras or saved state; a bundle without them leaves all null. */
	public UtilFlight(Bundle b) {
		if (b != null) {
			for (String[] k : KEYS) {
				Object v = b.get(k[0]);
				if (v != null) {
					set(k[1], v.toString());
				}
			}
		}
	}

	/** Reads a row of FlightViewDbHelper.fetchFlightsInTrip. */
	public UtilFlight(Map<String, String> row) {
		for (String[] k : KEYS) {
			if (row.get(k[0]) != null) {
				set(k[1], row.get(k[0]));
			}
		}
	}

	/** A flight from a status answer, with the query that finds it again. */
	public UtilFlight(Context ctx, Flight flight) {
		updateFlight(flight);
		mQuery = "?acid=" + mAirline + mFlightNumber + "&depdate="
				+ queryDate(flight.getDeparture().getScheduled()) + "&depap=" + mDepartAirport;
		mNotes = "";
		mAlert = "1";
		mCalendar = "0";
	}

	/** Takes the status, times, labels and details of a fresh answer for this flight. */
	public void updateFlight(Flight f) {
		Flight.Airport dep = f.getDeparture();
		Flight.Airport arr = f.getArrival();
		mAirline = f.getAirlineCode();
		mFlightNumber = f.getFlightNumber();
		mFlightStatus = f.getFlightStatus();
		mCodeShareAirline = f.getCodeShareAirline();
		mDepartAirport = dep.getAirportCode();
		mArriveAirport = arr.getAirportCode();
		mSchedDepart = f.getSchedDepart();
		mSchedDepartFull = f.getSchedDepartFull();
		mSchedArrive = f.getSchedArrive();
		mDepartCompare = f.getDepartCompare();
		mArriveCompare = f.getArriveCompare();
		mDepartCompareUtc = dep.getLatestUtc();
		mArriveCompareUtc = arr.getLatestUtc();
		mDepartTermGate = dep.getTerminalGate();
		mArriveTermGate = arr.getTerminalGate();
		mBaggage = arr.getBaggage();
		mAircraftType = f.getAircraftType();
		mDuration = f.getDuration();
		mAltitude = f.getAltitude();
		mSpeed = f.getSpeed();
		mRemaining = f.getRemaining();
		mPreviousLegAirlineCode = f.getPreviousAirline();
		mPreviousLegFlightNumber = f.getPreviousFlightNumber();
		mPreviousLegSchedArrive = f.getPreviousSchedArrive();

		String[] d = times(dep);
		mAllDepartLabels = d[0];
		mAllDepartData = d[1];
		mDepartLabel = d[2];
		mDepartData = d[3];
		mDepartSchedStatus = d[4];
		String[] a = times(arr);
		mAllArriveLabels = a[0];
		mAllArriveData = a[1];
		mArriveLabel = a[2];
		mArriveData = a[3];
		mArriveSchedStatus = a[4];
		mUpdated = Flight.DATECOMPAREFORMAT.format(new Date());
	}

	/**
	 * Labels and data of one end: all lines, the latest line, and how the latest time compares
	 * with the schedule.
	 */
	private static String[] times(Flight.Airport end) {
		String sched = Flight.schedString(end.getScheduled());
		String kind = end.getLatestKind();
		if (kind == null) {
			return new String[] {"Scheduled:", sched, "Scheduled:", sched, "OnTime"};
		}
		String latest = Flight.schedString(end.getLatest());
		String status = "OnTime";
		try {
			long late = Flight.DATECOMPAREFORMAT.parse(end.getLatest()).getTime()
					- Flight.DATECOMPAREFORMAT.parse(end.getScheduled()).getTime();
			status = late > 15 * 60000L ? "Late" : late < -5 * 60000L ? "Early" : "OnTime";
		} catch (Exception e) {
			Log.d(TAG, "times() - " + e);
		}
		return new String[] {"Scheduled:\n" + kind + ":", sched + "\n" + latest, kind + ":", latest, status};
	}

	private static String queryDate(String dateCompare) {
		try {
			return Flight.QUERYFORMAT.format(Flight.DATECOMPAREFORMAT.parse(dateCompare));
		} catch (Exception e) {
			return "";
		}
	}

	public Intent populateIntent(Intent intent) {
		for (String[] k : KEYS) {
			String v = get(k[1]);
			if (v != null) {
				intent.putExtra(k[0], v);
			}
		}
		return intent;
	}

	public Bundle populateBundle(Bundle bundle) {
		for (String[] k : KEYS) {
			String v = get(k[1]);
			if (v != null) {
				bundle.putString(k[0], v);
			}
		}
		return bundle;
	}

	/** All fields that are set, for a new or updated flights row (no "_id", no "trip"). */
	public ContentValues populateContentValues(ContentValues values) {
		return populate(values, KEYS.length);
	}

	/** Only the fields a status answer sets, for refreshing a stored flights row. */
	public ContentValues populateStatusContentValues(ContentValues values) {
		return populate(values, STATUS_KEYS);
	}

	private ContentValues populate(ContentValues values, int count) {
		for (int i = 0; i < count; i++) {
			String v = get(KEYS[i][1]);
			if (v != null) {
				values.put(KEYS[i][0], v);
			}
		}
		return values;
	}

	private String get(String field) {
		try {
			Object v = UtilFlight.class.getField(field).get(this);
			return v == null ? null : v.toString();
		} catch (Exception e) {
			throw new IllegalStateException(field, e);
		}
	}

	private void set(String field, String value) {
		try {
			Field f = UtilFlight.class.getField(field);
			if (f.getType() == int.class) {
				f.setInt(this, value == null || value.length() == 0 ? 0 : Integer.parseInt(value));
			} else {
				f.set(this, value);
			}
		} catch (NumberFormatException e) {
			Log.d(TAG, "set() - " + field + "=" + value);
		} catch (Exception e) {
			throw new IllegalStateException(field, e);
		}
	}
}

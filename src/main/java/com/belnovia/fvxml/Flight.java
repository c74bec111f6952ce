package com.belnovia.fvxml;

import com.belnovia.common.ThreadSafeSimpleDateFormat;

import java.util.TimeZone;

/**
 * One flight of a flight status answer (the &lt;Flight&gt; element the data server sends), and the
 * date formats the app stores its flight times in.
 *
 * Times in the answer are wall-clock times written in DATECOMPAREFORMAT: local to the airport
 * for the plain values, UTC for the *Utc values. They are kept as text, so a time never moves
 * with the device's zone; parsing one gives a Date in the device's zone with the same wall clock.
 */
public class Flight {

	/** Sortable wall-clock time: the departcompare/arrivecompare/updated columns. */
	public static final ThreadSafeSimpleDateFormat DATECOMPAREFORMAT = new ThreadSafeSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/** DATECOMPAREFORMAT read as UTC, for the *compareutc values. */
	public static final ThreadSafeSimpleDateFormat UTCDATECOMPAREFORMAT = new ThreadSafeSimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/** The account server's dates. */
	public static final ThreadSafeSimpleDateFormat APIDATECOMPAREFORMAT = new ThreadSafeSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	/** APIDATECOMPAREFORMAT written as UTC (the last-sync stamp). */
	public static final ThreadSafeSimpleDateFormat APIUTCDATECOMPAREFORMAT = new ThreadSafeSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	/** The "modified since" date in the account server's trips path. */
	public static final ThreadSafeSimpleDateFormat MODIFIEDFORMAT = new ThreadSafeSimpleDateFormat("yyyyMMddHHmmss");
	/** Scheduled time as shown: time, a comma, then the date without the year. */
	public static final ThreadSafeSimpleDateFormat SCHEDFORMAT = new ThreadSafeSimpleDateFormat("h:mm a, MMM d");
	/** SCHEDFORMAT with the year (the scheddepartfull column). */
	public static final ThreadSafeSimpleDateFormat SCHEDFORMAT_FULL = new ThreadSafeSimpleDateFormat("h:mm a, MMM d, yyyy");
	/** Dates in flight queries (depdate/arrdate). */
	public static final ThreadSafeSimpleDateFormat QUERYFORMAT = new ThreadSafeSimpleDateFormat("yyyyMMdd");
	public static final ThreadSafeSimpleDateFormat QUERYTIMEFORMAT = new ThreadSafeSimpleDateFormat("HHmm");

	static {
		UTCDATECOMPAREFORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		APIUTCDATECOMPAREFORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/** The departure or arrival end of a flight (&lt;Departure&gt; / &lt;Arrival&gt;). */
	public static class Airport {
		String mAirportCode, mScheduled, mScheduledUtc, mLatest, mLatestUtc, mTerminalGate, mBaggage;
		/** "Estimated" or "Actual": what mLatest is. */
		String mLatestKind;

		public String getAirportCode() { return mAirportCode; }
		public String getTerminalGate() { return mTerminalGate; }
		public String getBaggage() { return mBaggage; }
		public String getScheduled() { return mScheduled; }
		public String getScheduledUtc() { return mScheduledUtc; }
		public String getLatest() { return mLatest != null ? mLatest : mScheduled; }
		public String getLatestUtc() { return mLatestUtc != null ? mLatestUtc : mScheduledUtc; }
		public String getLatestKind() { return mLatestKind; }
	}

	String mAirlineCode, mFlightNumber, mCodeShareAirline, mFlightStatus, mAircraftType;
	String mDuration, mAltitude, mSpeed, mRemaining;
	String mPreviousAirline, mPreviousFlightNumber, mPreviousSchedArrive;
	Airport mDeparture = new Airport();
	Airport mArrival = new Airport();

	public String getAirlineCode() { return mAirlineCode; }
	public String getFlightNumber() { return mFlightNumber; }
	public String getCodeShareAirline() { return mCodeShareAirline; }
	public String getFlightStatus() { return mFlightStatus; }
	public String getAircraftType() { return mAircraftType; }
	public String getDuration() { return mDuration; }
	public String getAltitude() { return mAltitude; }
	public String getSpeed() { return mSpeed; }
	public String getRemaining() { return mRemaining; }
	public String getPreviousAirline() { return mPreviousAirline; }
	public String getPreviousFlightNumber() { return mPreviousFlightNumber; }
	/** The previous leg's scheduled arrival, in DATECOMPAREFORMAT. */
	public String getPreviousSchedArrive() { return mPreviousSchedArrive; }
	public Airport getDeparture() { return mDeparture; }
	public Airport getArrival() { return mArrival; }

	/** Scheduled departure in SCHEDFORMAT, or "" when the answer has none. */
	public String getSchedDepart() { return toSched(mDeparture.mScheduled, SCHEDFORMAT); }
	public String getSchedDepartFull() { return toSched(mDeparture.mScheduled, SCHEDFORMAT_FULL); }
	public String getSchedArrive() { return toSched(mArrival.mScheduled, SCHEDFORMAT); }
	/** Latest known departure (actual, else estimated, else scheduled), in DATECOMPAREFORMAT. */
	public String getDepartCompare() { return mDeparture.getLatest(); }
	public String getArriveCompare() { return mArrival.getLatest(); }

	private static String toSched(String dateCompare, ThreadSafeSimpleDateFormat format) {
		try {
			return format.format(DATECOMPAREFORMAT.parse(dateCompare));
		} catch (Exception e) {
			return "";
		}
	}

	/** Formats a DATECOMPAREFORMAT time in SCHEDFORMAT, or returns "" if it doesn't parse. */
	public static String schedString(String dateCompare) {
		return toSched(dateCompare, SCHEDFORMAT);
	}

	/**
	 * The short name of a flight status sent with ad requests, or null for a status without one.
	 */
	public static String getStatusMapping(String status) {
		if (status == null) {
			return null;
		}
		String[][] map = {
				{"Scheduled", "scheduled"}, {"Proposed", "proposed"}, {"Delayed", "delayed"},
				{"Expected", "expected"}, {"Departed", "departed"}, {"In Air", "inair"},
				{"Landed", "landed"}, {"Arrived", "arrived"}, {"Cancelled", "cancelled"},
				{"No Takeoff Info", "unknown"}, {"No Recent Info", "unknown"}, {"Past Flight", "past"}};
		for (String[] m : map) {
			if (status.startsWith(m[0])) {
				return m[1];
			}
		}
		return null;
	}
}

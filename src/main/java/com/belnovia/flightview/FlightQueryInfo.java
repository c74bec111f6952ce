package com.belnovia.flightview;

/**
 * What a FlightQuery is for: a search whose answer is only shown (FlightQueryInfo(true)), or the
 * refresh of a stored flight, named by its flights row id (or -1 when the row is not known) and
 * its account api id, with the arrival time and status it had before the refresh.
 */
public class FlightQueryInfo {

	private final boolean mSearch;
	private final String mApiId;
	private final long mRowId;
	private final String mArriveCompareUtc;
	private final String mStatus;

	public FlightQueryInfo(boolean search) {
		this(search, null, -1L, null, null);
	}

	public FlightQueryInfo(String apiId, long rowId, String arriveCompareUtc, String status) {
		this(false, apiId, rowId, arriveCompareUtc, status);
	}

	private FlightQueryInfo(boolean search, String apiId, long rowId, String arriveCompareUtc, String status) {
		mSearch = search;
		mApiId = apiId;
		mRowId = rowId;
		mArriveCompareUtc = arriveCompareUtc;
		mStatus = status;
	}

	public boolean isSearch() {
		return mSearch;
	}

	public String getApiId() {
		return mApiId;
	}

	public long getRowId() {
		return mRowId;
	}

	public String getArriveCompareUtc() {
		return mArriveCompareUtc;
	}

	public String getStatus() {
		return mStatus;
	}
}

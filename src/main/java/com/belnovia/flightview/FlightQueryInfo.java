package com.belnovia.flightview;

/**
 * What a FlightQuery is for: a search whose answer is only shown (FlightQueryInfo(true)), or the
 * refresh of a stored flight, named by its flights row id (or -1 when the row is not known) and
 * its account api id, with the status it had before the refresh (the arrival time that callers
 * also pass is not kept).
 */
public class FlightQueryInfo {

	private final boolean mSearch;
	private final String mApiId;
	private final long mRowId;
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

	public String getStatus() {
		return mStatus;
	}
}

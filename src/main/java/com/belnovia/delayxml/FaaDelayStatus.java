package com.belnovia.delayxml;

import java.util.Date;
import java.util.Vector;

/**
 * The FAA delay status as FaaDsXmlHandler reads it: the national status (when it was issued) and
 * the airports it lists.
 */
public class FaaDelayStatus {

	/** The national part of the status: the time it was issued. */
	public static class NationalStatus {
		private Date mUpdated;

		public NationalStatus(Date updated) {
			mUpdated = updated;
		}

		public Date getUpdated() {
			return mUpdated;
		}
	}

	private NationalStatus mNationalStatus = new NationalStatus(null);
	private Vector<FaaDsAirport> mAirports = new Vector<FaaDsAirport>();

	public NationalStatus getNationalStatus() {
		return mNationalStatus;
	}

	public void setNationalStatus(NationalStatus status) {
		mNationalStatus = status;
	}

	/** The airports in the order of the document; empty when it lists none. */
	public Vector<FaaDsAirport> getAirports() {
		return mAirports;
	}

	public void addAirport(FaaDsAirport airport) {
		mAirports.add(airport);
	}
}

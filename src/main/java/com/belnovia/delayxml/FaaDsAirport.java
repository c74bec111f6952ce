package com.belnovia.delayxml;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One airport of the FAA delay status: its status text (NORMAL, MINOR DELAYS, MAJOR DELAYS,
 * ADVISORY or CLOSED), an advisory and the departure and arrival delay texts. Parcelable so the
 * Delays screen can keep it across restarts.
 */
public class FaaDsAirport implements Parcelable {

	public static final Parcelable.Creator<FaaDsAirport> CREATOR = new Parcelable.Creator<FaaDsAirport>() {
		public FaaDsAirport createFromParcel(Parcel in) {
			return new FaaDsAirport(in);
		}

		public FaaDsAirport[] newArray(int size) {
			return new FaaDsAirport[size];
		}
	};

	private String mCode;
	private String mStatus;
	private String mAdvisory;
	private String mDepartureDelay;
	private String mArrivalDelay;

	public FaaDsAirport(String code, String status, String advisory, String departureDelay, String arrivalDelay) {
		mCode = code;
		mStatus = status;
		mAdvisory = advisory;
		mDepartureDelay = departureDelay;
		mArrivalDelay = arrivalDelay;
	}

	/** Reads the fields in the order writeToParcel writes them. */
	public FaaDsAirport(Parcel in) {
		mCode = in.readString();
		mStatus = in.readString();
		mAdvisory = in.readString();
		mDepartureDelay = in.readString();
		mArrivalDelay = in.readString();
	}

	public String getCode() {
		return mCode;
	}

	public String getStatus() {
		return mStatus;
	}

	public String getAdvisory() {
		return mAdvisory;
	}

	public String getDepartureDelay() {
		return mDepartureDelay;
	}

	public String getArrivalDelay() {
		return mArrivalDelay;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mCode);
		dest.writeString(mStatus);
		dest.writeString(mAdvisory);
		dest.writeString(mDepartureDelay);
		dest.writeString(mArrivalDelay);
	}
}

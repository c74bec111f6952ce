package com.belnovia.delayxml;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One airport of the airport delay (APD) report: its code and the departures and arrivals
 * statistics. Each statistics block has a category (OnTime, Delay, MajorDelay or LowTraffic) and
 * delay values 1, 2 and 3: the on-time, delayed and majorly delayed shares in percent, as text
 * such as "97.5".
 */
public class ApdAirport implements Parcelable {

	/** A delay value of a statistics block, kept as the text the report gives. */
	public static class DelayValue {
		private String mValue;

		public DelayValue(String value) {
			mValue = value;
		}

		public String getValue() {
			return mValue;
		}
	}

	/** The departures or arrivals statistics of an airport. */
	public static class Statistics {
		private String mCategory;
		private DelayValue[] mDelayValues = new DelayValue[3];

		public Statistics(String category) {
			mCategory = category;
		}

		public String getCategory() {
			return mCategory;
		}

		/** Index 1..3; null when the report gave no such value. */
		public DelayValue getDelayValue(int index) {
			if (index < 1 || index > mDelayValues.length)
				return null;
			return mDelayValues[index - 1];
		}

		public void setDelayValue(int index, String value) {
			if (index >= 1 && index <= mDelayValues.length)
				mDelayValues[index - 1] = new DelayValue(value);
		}

		private void writeToParcel(Parcel dest) {
			dest.writeString(mCategory);
			for (DelayValue v : mDelayValues)
				dest.writeString(v == null ? null : v.getValue());
		}

		private static Statistics readFromParcel(Parcel in) {
			Statistics s = new Statistics(in.readString());
			for (int i = 1; i <= s.mDelayValues.length; i++) {
				String v = in.readString();
				if (v != null)
					s.setDelayValue(i, v);
			}
			return s;
		}
	}

	public static final Parcelable.Creator<ApdAirport> CREATOR = new Parcelable.Creator<ApdAirport>() {
		public ApdAirport createFromParcel(Parcel in) {
			return new ApdAirport(in);
		}

		public ApdAirport[] newArray(int size) {
			return new ApdAirport[size];
		}
	};

	private String mAirportCode;
	private Statistics mDeparturesStatistics;
	private Statistics mArrivalsStatistics;

	public ApdAirport(String airportCode) {
		mAirportCode = airportCode;
	}

	/** Reads the fields in the order writeToParcel writes them. */
	public ApdAirport(Parcel in) {
		mAirportCode = in.readString();
		mDeparturesStatistics = in.readInt() == 0 ? null : Statistics.readFromParcel(in);
		mArrivalsStatistics = in.readInt() == 0 ? null : Statistics.readFromParcel(in);
	}

	public String getAirportCode() {
		return mAirportCode;
	}

	public Statistics getDeparturesStatistics() {
		return mDeparturesStatistics;
	}

	public void setDeparturesStatistics(Statistics statistics) {
		mDeparturesStatistics = statistics;
	}

	public Statistics getArrivalsStatistics() {
		return mArrivalsStatistics;
	}

	public void setArrivalsStatistics(Statistics statistics) {
		mArrivalsStatistics = statistics;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/** Either statistics block may be missing; each is preceded by a presence flag. */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(mAirportCode);
		dest.writeInt(mDeparturesStatistics == null ? 0 : 1);
		if (mDeparturesStatistics != null)
			mDeparturesStatistics.writeToParcel(dest);
		dest.writeInt(mArrivalsStatistics == null ? 0 : 1);
		if (mArrivalsStatistics != null)
			mArrivalsStatistics.writeToParcel(dest);
	}
}

/*
 * Holds a parsed airport delay feed: airports are added one at a time, and each is also filed into
 * a major-delay or delay list by its departures category. The update time is parsed from a text
 * timestamp. The result is a Parcelable, written by writeToParcel and rebuilt by the Parcel
 * constructor in the same field order.
 */
package com.belnovia.delayxml;

import android.os.Parcel;
import android.os.Parcelable;

import com.belnovia.common.ThreadSafeSimpleDateFormat;
import com.belnovia.controlxml.ControlXmlElement;

import java.text.ParseException;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class AirportDelayResults extends ControlXmlElement implements Parcelable {
	
	
	private Date mUpdated;
	/**
	 * The pattern has no zone field; setUpdated adds the local offset after parsing.
	 */
	public static ThreadSafeSimpleDateFormat APDDATECOMPAREFORMAT = new ThreadSafeSimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	
	public static final Parcelable.Creator<AirportDelayResults> CREATOR = new Parcelable.Creator<AirportDelayResults>() {
		public AirportDelayResults createFromParcel(Parcel in) {
			return new AirportDelayResults(in);
		}

		public AirportDelayResults[] newArray(int size) {
			return new AirportDelayResults[size];
		}
	};

	private Vector<ApdAirport> mAirports;
	private Vector<ApdAirport> mMajorDelayAirports;
	private Vector<ApdAirport> mDelayAirports;

	/**
	 * The lists start null and addAirport creates them only when needed, so the getters return
	 * null until a matching airport has been added.
	 */
	public AirportDelayResults() {
		mAirports = null;
		mMajorDelayAirports = null;
		mDelayAirports = null;
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes: time, all airports, major-delay, then
	 * delay. Lists always come back non-null, even if they were null before writing.
	 */
	public AirportDelayResults(Parcel in) {
		mUpdated = new Date(in.readLong());
		mAirports = toAirportVector(in.readParcelableArray(ApdAirport.class.getClassLoader()));
		mMajorDelayAirports = toAirportVector(in.readParcelableArray(ApdAirport.class.getClassLoader()));
		mDelayAirports = toAirportVector(in.readParcelableArray(ApdAirport.class.getClassLoader()));
	}

	/**
	 * Casts each element to ApdAirport; a null array yields an empty vector.
	 */
	private static Vector<ApdAirport> toAirportVector(Parcelable[] items) {
		Vector<ApdAirport> result = new Vector<ApdAirport>();
		if (items != null) {
			for (Parcelable item : items) {
				result.add((ApdAirport) item);
			}
		}
		return result;
	}

	public void addAirport(ApdAirport airport) {
		if (mAirports == null) {
			mAirports = new Vector<ApdAirport>();
		}

		mAirports.add(airport);

		// The category match ignores case, and one string can't equal both "MajorDelay" and
		// "Delay", so an airport lands in at most one of the two lists; other categories stay only
		// in mAirports.
		if (airport.getDeparturesStatistics().getCategory()
				.equalsIgnoreCase("MajorDelay")) {
			if (mMajorDelayAirports == null) {
				mMajorDelayAirports = new Vector<ApdAirport>();
			}
			mMajorDelayAirports.add(airport);
		}
		
		if (airport.getDeparturesStatistics().getCategory()
				.equalsIgnoreCase("Delay")) {
			if (mDelayAirports == null) {
				mDelayAirports = new Vector<ApdAirport>();
			}
			mDelayAirports.add(airport);
		}

	}

	public Vector<ApdAirport> getAirports() {
		return mAirports;
	}
	
	public ApdAirport getAirport(int inIndex) {
		// A negative or out-of-range index, or no airports yet, returns null instead of throwing.
		if (mAirports == null || inIndex < 0 || inIndex >= mAirports.size())
			return null;
		
		return mAirports.elementAt(inIndex);
	}
	
	public void setUpdated(String time) {
		try {
			mUpdated = APDDATECOMPAREFORMAT.parse(time);
			// Adds the default zone's offset at that instant; e.g. in a +02:00 zone the stored
			// instant moves 7,200,000 ms later.
			mUpdated.setTime(mUpdated.getTime() + TimeZone.getDefault().getOffset(mUpdated.getTime()));
		} catch (ParseException e) {
			// On an unparseable string the stack trace is printed and mUpdated keeps its earlier
			// value.
			e.printStackTrace();
		}
		
	}
	
	public Date getUpdated() {
		return mUpdated;
	}

	public Vector<ApdAirport> getMajorDelayAirports() {
		return mMajorDelayAirports;
	}

	public Vector<ApdAirport> getDelayAirports() {
		return mDelayAirports;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mUpdated.getTime());
		// Null lists are replaced with empty ones here, so writing changes this object and readers
		// always get arrays.
		if (mAirports == null) {
			mAirports = new Vector<ApdAirport>();
		}
		Parcelable[] allAirports = new Parcelable[mAirports.size()];
		for (int i = 0; i < mAirports.size(); i++) {
			allAirports[i] = mAirports.get(i);
		}
		dest.writeParcelableArray(allAirports, flags);
		if (mMajorDelayAirports == null) {
			mMajorDelayAirports = new Vector<ApdAirport>();
		}
		Parcelable[] majorDelayAirports = new Parcelable[mMajorDelayAirports.size()];
		for (int i = 0; i < mMajorDelayAirports.size(); i++) {
			majorDelayAirports[i] = mMajorDelayAirports.get(i);
		}
		dest.writeParcelableArray(majorDelayAirports, flags);
		
		if (mDelayAirports == null) {
			mDelayAirports = new Vector<ApdAirport>();
		}
		Parcelable[] delayAirports = new Parcelable[mDelayAirports.size()];
		for (int i = 0; i < mDelayAirports.size(); i++) {
			delayAirports[i] = mDelayAirports.get(i);
		}
		dest.writeParcelableArray(delayAirports, flags);
	}
}

package com.belnovia.controlxml;

/**
 * One airport of the airport data set (the bundled airports.xml or a downloaded dataSet).
 */
public class Airport extends ControlXmlElement {
    private final String mCode;
    private final String mCity;
    private final String mState;
    private final String mCountry;
    private final String mLabelBrief;
    private final String mLabelFull;
    private final int mPriority;
    private final String mListOnlyLookup;
    private final String mLatitude;
    private final String mLongitude;

    public Airport(String code, String city, String state, String country, String labelBrief,
                   String labelFull, int priority, String listOnlyLookup, String latitude,
                   String longitude) {
        mCode = code;
        mCity = city;
        mState = state;
        mCountry = country;
        mLabelBrief = labelBrief;
        mLabelFull = labelFull;
        mPriority = priority;
        mListOnlyLookup = listOnlyLookup;
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public String getCode() {
        return mCode;
    }

    public String getCity() {
        return mCity;
    }

    public String getState() {
        return mState;
    }

    public String getCountry() {
        return mCountry;
    }

    /** Short name, e.g. "Logan Intl". */
    public String getLabelBrief() {
        return mLabelBrief;
    }

    /** Full name, e.g. "Boston Logan International Airport". */
    public String getLabelFull() {
        return mLabelFull;
    }

    /** Order in the airport lists, higher first. */
    public int getPriority() {
        return mPriority;
    }

    /** "1" for an airport that is only offered in look-ups (no airport screens). */
    public String getListOnlyLookup() {
        return mListOnlyLookup;
    }

    public String getLatitude() {
        return mLatitude;
    }

    public String getLongitude() {
        return mLongitude;
    }
}

package com.belnovia.controlxml;

/**
 * One aircraft type of the aircraft data set (the bundled aircraft.xml).
 */
public class Aircraft extends ControlXmlElement {
    private final String mCode;
    private final String mLabel;

    public Aircraft(String code, String label) {
        mCode = code;
        mLabel = label;
    }

    public String getCode() {
        return mCode;
    }

    public String getLabel() {
        return mLabel;
    }
}

package com.belnovia.controlxml;

/**
 * One airline of the airline data set (the bundled airlines.xml or a downloaded dataSet).
 */
public class Airline extends ControlXmlElement {
    private final String mCode;
    private final String mLabel;
    private final String mUseForRandom;
    private final String mPhoneFree;
    private final String mPhoneOther;
    private final String mRegionalOnly;
    private final String mTypeaheadHelper;

    public Airline(String code, String label, String useForRandom, String phoneFree,
                   String phoneOther, String isRegionalOnly, String typeaheadHelper) {
        mCode = code;
        mLabel = label;
        mUseForRandom = useForRandom;
        mPhoneFree = phoneFree;
        mPhoneOther = phoneOther;
        mRegionalOnly = isRegionalOnly;
        mTypeaheadHelper = typeaheadHelper;
    }

    public String getCode() {
        return mCode;
    }

    public String getLabel() {
        return mLabel;
    }

    /** "1" when the airline may be picked for the random sample search. */
    public String getUseForRandom() {
        return mUseForRandom;
    }

    public String getPhoneFree() {
        return mPhoneFree;
    }

    public String getPhoneOther() {
        return mPhoneOther;
    }

    /** "" for an airline listed in the type-ahead, otherwise the regional flag. */
    public String getRegionalOnly() {
        return mRegionalOnly;
    }

    public String getTypeaheadHelper() {
        return mTypeaheadHelper;
    }
}

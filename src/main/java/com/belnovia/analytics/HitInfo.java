package com.belnovia.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Flight data attached to a screen or event recording, sent as Google Analytics custom
 * dimensions: 2 airline, 3 departure airport, 4 arrival airport (1 is the login state, set by the
 * recorders). Values not set are left out of the hit.
 */
public class HitInfo {
	static final int DIMENSION_LOGIN_STATE = 1;
	static final int DIMENSION_AIRLINE = 2;
	static final int DIMENSION_DEPARTURE_AIRPORT = 3;
	static final int DIMENSION_ARRIVAL_AIRPORT = 4;

	private String mAirlineCode;
	private String mDepartureAirportCode;
	private String mArrivalAirportCode;

	public HitInfo() {
	}

	public void setAirlineCode(String airlineCode) {
		mAirlineCode = airlineCode;
	}

	public void setDepartureAirportCode(String code) {
		mDepartureAirportCode = code;
	}

	public void setArrivalAirportCode(String code) {
		mArrivalAirportCode = code;
	}

	/** The values that are set, by custom dimension index. */
	Map<Integer, String> getDimensions() {
		Map<Integer, String> d = new LinkedHashMap<Integer, String>();
		if (mAirlineCode != null && mAirlineCode.length() > 0)
			d.put(DIMENSION_AIRLINE, mAirlineCode);
		if (mDepartureAirportCode != null && mDepartureAirportCode.length() > 0)
			d.put(DIMENSION_DEPARTURE_AIRPORT, mDepartureAirportCode);
		if (mArrivalAirportCode != null && mArrivalAirportCode.length() > 0)
			d.put(DIMENSION_ARRIVAL_AIRPORT, mArrivalAirportCode);
		return d;
	}
}

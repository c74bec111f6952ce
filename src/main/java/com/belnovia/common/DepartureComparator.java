package com.belnovia.common;

import com.belnovia.flightview.UtilFlight;

import java.util.Comparator;

/**
 * Orders flights by departure, earliest first, on mDepartCompareUtc (DATECOMPAREFORMAT text, so
 * the text order is the time order). Flights without a departure time go last.
 */
public class DepartureComparator implements Comparator<UtilFlight> {

	@Override
	public int compare(UtilFlight a, UtilFlight b) {
		return compareTimes(a.mDepartCompareUtc, b.mDepartCompareUtc);
	}

	static int compareTimes(String a, String b) {
		boolean noA = a == null || a.equals("");
		boolean noB = b == null || b.equals("");
		if (noA || noB)
			return noA == noB ? 0 : (noA ? 1 : -1);
		return a.compareTo(b);
	}
}

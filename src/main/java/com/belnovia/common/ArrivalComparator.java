package com.belnovia.common;

import com.belnovia.flightview.UtilFlight;

import java.util.Comparator;

/**
 * Orders flights by arrival, earliest first, on mArriveCompareUtc (DATECOMPAREFORMAT text, so the
 * text order is the time order). Flights without an arrival time go last.
 */
public class ArrivalComparator implements Comparator<UtilFlight> {

	@Override
	public int compare(UtilFlight a, UtilFlight b) {
		return DepartureComparator.compareTimes(a.mArriveCompareUtc, b.mArriveCompareUtc);
	}
}

/*
 * Checks under Robolectric that DepartureComparator and ArrivalComparator sort flights by their
 * UTC compare times, earliest first, with flights whose time is missing placed last.
 */
package com.belnovia.common;

import static org.junit.Assert.assertEquals;

import com.belnovia.flightview.UtilFlight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ComparatorTest {

	/**
	 * Sets only the flight number and the two UTC times, the fields the test expects the
	 * comparators to read.
	 */
	private static UtilFlight flight(String number, String departUtc, String arriveUtc) {
		UtilFlight f = new UtilFlight();
		f.mFlightNumber = number;
		f.mDepartCompareUtc = departUtc;
		f.mArriveCompareUtc = arriveUtc;
		return f;
	}

	private static String order(List<UtilFlight> flights) {
		StringBuilder sb = new StringBuilder();
		for (UtilFlight f : flights)
			sb.append(f.mFlightNumber).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void earliestFirstAndUnknownTimesLast() {
		List<UtilFlight> l = new ArrayList<UtilFlight>();
		l.add(flight("1", "", "2024-01-02 09:00:00"));
		l.add(flight("2", "2024-01-02 08:00:00", null));
		l.add(flight("3", "2024-01-01 23:00:00", "2024-01-02 01:30:00"));
		Collections.sort(l, new DepartureComparator());
		// Flight 1's departure is empty, so it is expected to sort after 3 (Jan 1 23:00) and 2
		// (Jan 2 08:00).
		assertEquals("3 2 1", order(l));
		Collections.sort(l, new ArrivalComparator());
		// Flight 2's arrival is null, so it goes last, after 3 (01:30) and 1 (09:00).
		assertEquals("3 1 2", order(l));
	}
}

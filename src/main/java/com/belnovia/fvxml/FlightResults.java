package com.belnovia.fvxml;

import java.util.ArrayList;
import java.util.List;

/**
 * The flights of one flight status answer, in the order the data server sent them.
 */
public class FlightResults {

	private final List<Flight> mFlights = new ArrayList<Flight>();

	public void addFlight(Flight flight) {
		mFlights.add(flight);
	}

	public int getNumFlights() {
		return mFlights.size();
	}

	public Flight getFlight(int index) {
		return mFlights.get(index);
	}
}

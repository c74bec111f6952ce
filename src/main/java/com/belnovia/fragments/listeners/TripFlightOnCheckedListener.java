package com.belnovia.fragments.listeners;

/**
 * Told whenever a trip or flight row is checked or unchecked in the trips list.
 */
public interface TripFlightOnCheckedListener {
	void onTripOrFlightChecked();
}

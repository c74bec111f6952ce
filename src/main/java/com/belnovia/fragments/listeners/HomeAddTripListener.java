package com.belnovia.fragments.listeners;

/**
 * Implemented by the activity that hosts Home; called when the "add trip" row is tapped.
 */
public interface HomeAddTripListener {
	void onHomeAddTripSelected();
}

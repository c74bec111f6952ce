package com.belnovia.common;

/**
 * Whether the user is signed in to a FlightView account; attached to every analytics recording.
 */
public enum LoginState {
	UNKNOWN, LOGGED_IN, NOT_LOGGED_IN
}

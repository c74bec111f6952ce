package com.belnovia.search;

/**
 * What the running look-up searches for, set by the screen that starts it and read by the screen
 * that receives the result. The value is the kind (0 airline, 1 departure airport, 2 arrival or
 * other airport, 4 home region); the id is the view the look-up was started from.
 */
public class SearchType {
	private static int sValue = 0;
	private static int sId = 0;

	public static void setValue(int value) {
		sValue = value;
	}

	public static int getValue() {
		return sValue;
	}

	public static void setId(int viewId) {
		sId = viewId;
	}

	public static int getId() {
		return sId;
	}
}

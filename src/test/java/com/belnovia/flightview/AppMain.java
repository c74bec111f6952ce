package com.belnovia.flightview;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/** The start command's entry: runs the program in its host, Robolectric (see StartRun). */
public class AppMain {

	public static void main(String[] args) {
		Result r = new JUnitCore().run(StartRun.class);
		r.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(r.wasSuccessful() ? 0 : 1);
	}
}

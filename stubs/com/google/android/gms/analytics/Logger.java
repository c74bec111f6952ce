/*
 * Stand-in for Google Analytics of Play services: a client of the Play services app of a phone and
 * of Google's collection servers, neither of which this machine has. A tracker logs the hits it
 * sends (in dry-run mode none is sent). Only the members the app calls.
 */
package com.google.android.gms.analytics;

/** How much the analytics client logs. At VERBOSE every hit sent goes to the log. */
public final class Logger {

    public static final class LogLevel {
        public static final int VERBOSE = 0;
        public static final int WARNING = 2;
        public static final int ERROR = 3;

        private LogLevel() {
        }
    }

    private int mLogLevel = LogLevel.WARNING;

    Logger() {
    }

    public void setLogLevel(int level) {
        mLogLevel = level;
    }

    public int getLogLevel() {
        return mLogLevel;
    }
}

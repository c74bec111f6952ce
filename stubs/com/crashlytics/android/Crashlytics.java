/*
 * Stand-in for Fabric and Crashlytics (the retired crash-reporting SDK): not served, and its
 * reporting service can't be reached. Starting it sets nothing up; crashes go to the log as usual.
 * Only the members the app calls.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

/** The crash-reporting kit. */
public class Crashlytics extends Kit {
}

/*
 * Drives the app under Robolectric from the launcher splash through the main screen's Airports tab
 * into SingleAirport, and holds static helpers that the other airport tests import. mainScreen
 * starts the server, stores a welcome-shown version, runs Startup until it starts its next
 * activity and both caches are filled, then builds the main screen from that intent. findAirport
 * builds on mainScreen, and show, pages and text then read and steer the airport screen. Every
 * wait goes through await, which advances the main looper and also sleeps real time so background
 * downloads can finish.
 */
package com.belnovia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnovia.flightview.FlightViewPhoneActivity;
import com.belnovia.flightview.R;
import com.belnovia.flightview.SingleAirport;
import com.belnovia.flightview.Startup;
import com.belnovia.flightview.Util;
import com.google.android.material.tabs.TabLayout;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * From the program's start, the Airports tab finds an airport and opens it in SingleAirport.
 * Also the helpers the other airport job tests share.
 */
@RunWith(RobolectricTestRunner.class)
public class AirportsTabTest {

	/** Runs the main looper until c gives a non-null, non-false value (at most ~10 s). */
	public static <T> T await(Callable<T> c) throws Exception {
		T t = null;
		// Each round runs 50 ms of queued main-looper work, sleeps 50 ms of real time so other
		// threads can progress, then asks c again, so 200 rounds give about 10 s. A true Boolean
		// or any non-null non-Boolean value ends the loop early.
		for (int i = 0; i < 200 && (t == null || Boolean.FALSE.equals(t)); i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
			t = c.call();
		}
		// After 200 rounds this returns the last value, which may still be null or false; it does
		// not fail the test itself.
		return t;
	}

	/** The launcher start on a returning user: the splash fetches the delay summary and FIDS list, then the main screen. */
	public static ActivityController<FlightViewPhoneActivity> mainScreen() throws Exception {
		standin.StandInServer.start();
		final Context ctx = RuntimeEnvironment.getApplication();
		Util.FVPreferences p = Util.readPreferences(ctx);
		// Written before the splash is built, so the start runs as the returning-user case the
		// summary above describes.
		p.mWelcomeShownVersion = "1";
		Util.writePreferences(ctx, p);
		final Activity splash = Robolectric.buildActivity(Startup.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setClassName(ctx, Startup.class.getName())).setup().get();
		// The splash's next started intent is reused on the last line to build the main screen, so
		// the main screen gets whatever extras Startup put on it.
		Intent next = await(() -> shadowOf(splash).getNextStartedActivity());
		// The result is ignored; this call only holds the helper until the delay summary and a
		// non-empty FIDS list are cached.
		await(() -> Util.getAirportDelaySummary(ctx) != null && !Util.getFidsAirports(ctx).isEmpty());
		return Robolectric.buildActivity(FlightViewPhoneActivity.class, next).setup();
	}

	/** Airports tab, tap the find field, search for query; the airport screen it opens. */
	public static ActivityController<SingleAirport> findAirport(String query) throws Exception {
		return findAirport(mainScreen(), query);
	}

	/**
	 * The overload lets a test reuse a main screen it has already built instead of starting the
	 * splash again.
	 */
	public static ActivityController<SingleAirport> findAirport(ActivityController<FlightViewPhoneActivity> main, String query) throws Exception {
		((TabLayout) main.get().findViewById(R.id.tabs)).getTabAt(FlightViewPhoneActivity.PAGE_AIRPORTS).select();
		// Runs the tab switch's queued fragment work before the find view is looked up on the new
		// page.
		ShadowLooper.idleMainLooper();
		main.get().findViewById(R.id.findairport).performClick();
		// Delivers the search as the search dialog would, with the same text in both the QUERY and
		// "user_query" extras.
		main.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query).putExtra("user_query", query));
		Intent open = shadowOf(main.get()).getNextStartedActivity();
		// No started activity means the query did not open a single airport;
		// severalMatchesStayListedForAPick relies on this null for "Intl".
		if (open == null)
			return null;
		ActivityController<SingleAirport> airport = Robolectric.buildActivity(SingleAirport.class, open).setup();
		// Holds until no dialog has been shown, or the latest one is hidden, so the screen's first
		// load has ended.
		await(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
		return airport;
	}

	/** Picks the action-bar spinner entry titled page and waits for its downloads to end. */
	public static void show(SingleAirport a, String page) throws Exception {
		Spinner pages = pages(a.getWindow().getDecorView());
		// Every entry with exactly this title is selected, so with duplicate titles the last one
		// wins. With no match, the selection stays as it was and the waits still run.
		for (int i = 0; i < pages.getCount(); i++) {
			if (pages.getItemAtPosition(i).toString().equals(page))
				pages.setSelection(i, false); // reported once, as a pick on a device
		}
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		await(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	/** The action bar's page spinner. */
	public static Spinner pages(View v) {
		// Depth-first search that returns the first Spinner in child order, or null if there is
		// none. A view that is not a ViewGroup ends the loop at once.
		if (v instanceof Spinner)
			return (Spinner) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			Spinner s = pages(((ViewGroup) v).getChildAt(i));
			if (s != null)
				return s;
		}
		return null;
	}

	public static String text(Object a, int id) {
		// a must be an Activity or a Dialog, or the cast throws ClassCastException. An id that is
		// not found gives a NullPointerException, and an id that is not a TextView throws
		// ClassCastException.
		return ((TextView) (a instanceof Activity ? ((Activity) a).findViewById(id) : ((android.app.Dialog) a).findViewById(id))).getText().toString();
	}

	@Test
	public void foundAirportOpensOnItsDelays() throws Exception {
		SingleAirport bos = findAirport("Logan").get();

		assertEquals("BOS", bos.getIntent().getStringExtra("code"));
		assertEquals("Boston Logan International Airport", text(bos, R.id.airportname));
		assertTrue(bos.getSupportFragmentManager().findFragmentByTag("delays") instanceof Delays);
		// the Elite edition also offers the airport's boards
		assertEquals("Arrivals", pages(bos.getWindow().getDecorView()).getItemAtPosition(0).toString());
	}

	@Test
	public void severalMatchesStayListedForAPick() throws Exception {
		// Several airports match this query, so no screen opens.
		assertNull(findAirport("Intl"));
		ActivityController<FlightViewPhoneActivity> main = mainScreen();
		((TabLayout) main.get().findViewById(R.id.tabs)).getTabAt(FlightViewPhoneActivity.PAGE_AIRPORTS).select();
		ShadowLooper.idleMainLooper();
		ListView list = (ListView) main.get().findViewById(R.id.list);
		// On a fresh main screen the Airports tab lists the matches; tapping the first row must
		// start SingleAirport.
		shadowOf(list).performItemClick(0);
		assertEquals(SingleAirport.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void airportWithoutServerDataShowsNoDataTexts() throws Exception {
		SingleAirport bdl = findAirport("Bradley").get();

		Spinner pages = pages(bdl.getWindow().getDecorView());
		// An airport with no server data still gets three pages, and it opens on Weather with the
		// no-weather text shown.
		assertEquals(3, pages.getCount());
		assertEquals("Weather", pages.getSelectedItem().toString());
		assertEquals(View.VISIBLE, bdl.findViewById(R.id.noweather).getVisibility());
		show(bdl, "7 Day");
		assertEquals("The forecast is not available for this airport right now.", text(bdl, R.id.noweather));
		assertEquals(View.VISIBLE, bdl.findViewById(R.id.noweather).getVisibility());
	}
}

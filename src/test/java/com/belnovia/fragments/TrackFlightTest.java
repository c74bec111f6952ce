/*
 * Runs the app's start path against StandInServer before each test, then drives the Track tab's
 * by-flight and by-route pages. It checks the intents each search starts and the SingleFlight or
 * SearchFlights screen built from them. Searches finish off the main thread, so next() polls for
 * the started intent. trackTab() attaches the chosen TabHost page by hand. pick() imitates a
 * look-up by tapping a field and delivering the chosen value to the main activity as a new intent.
 * Expected status and flight values come from the Schedule class for today's date and time.
 */
package com.belnovia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.belnovia.flightview.FlightViewPhoneActivity;
import com.belnovia.flightview.R;
import com.belnovia.flightview.SearchFlights;
import com.belnovia.flightview.SingleFlight;
import com.belnovia.flightview.Startup;
import com.belnovia.flightview.Welcome;
import com.belnovia.search.SearchResults;
import com.google.android.material.tabs.TabLayout;

import java.time.Instant;
import java.time.LocalDate;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTabHost;

import standin.Schedule;

/**
 * The Track tab's searches from the program's start against the stand-in data
 * server, and the refused input.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackFlightTest {

	/**
	 * A controller rather than the activity, because pick() needs newIntent() to deliver results
	 * and mainTab() reaches the activity through get().
	 */
	private ActivityController<FlightViewPhoneActivity> mMain;

	/** The activity a starts next, waiting up to 10 s for background work. */
	public static Intent next(Activity a) throws InterruptedException {
		Intent next = null;
		// Up to 200 rounds of 50 ms, about 10 s in all; each round idles the main looper first, so
		// results posted back from background work run before the check.
		for (int i = 0; i < 200 && next == null; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
			next = shadowOf(a).getNextStartedActivity();
		}
		// Null when nothing started in time; callers then fail with a NullPointerException on
		// getComponent().
		return next;
	}

	/** From the launcher through the splash (and the first-run welcome) to the main screen. */
	public static ActivityController<FlightViewPhoneActivity> startMain() throws Exception {
		standin.StandInServer.start();
		// Startup starts either Welcome, on a first run, or the main activity; the class name in
		// its intent decides which.
		Intent intent = next(Robolectric.buildActivity(Startup.class).setup().get());
		if (intent.getComponent().getClassName().equals(Welcome.class.getName())) {
			Activity welcome = Robolectric.buildActivity(Welcome.class, intent).setup().get();
			// Tapping the later button leaves Welcome, and its own started intent then leads on to
			// the main activity.
			welcome.findViewById(R.id.later).performClick();
			intent = next(welcome);
		}
		// The main activity is built from the intent the previous screen sent, so any extras set
		// along the way reach it.
		return Robolectric.buildActivity(FlightViewPhoneActivity.class, intent).setup();
	}

	/**
	 * The Track tab's page showing the tab tag. Robolectric's TabHost builds each page but shows
	 * none, so the page is put in the tab content as the framework's TabHost does.
	 */
	public static View trackTab(ActivityController<FlightViewPhoneActivity> main, String tag) {
		// FragmentPagerAdapter tags each page fragment "android:switcher:" plus the pager's id
		// plus the item id. This therefore finds the pager's page at position 2, whose view is the
		// TabHost.
		TabHost host = (TabHost) main.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.container + ":2").getView();
		host.setCurrentTabByTag(tag);
		View page = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(shadowOf(host).getSpecByTag(tag))).getContentView();
		ViewGroup content = host.findViewById(android.R.id.tabcontent);
		// Clearing first lets the same page be attached again on a later call; adding a view that
		// still has a parent would throw IllegalStateException.
		content.removeAllViews();
		content.addView(page);
		return page;
	}

	/** A tap on a look-up field, then the pick coming back from the search. */
	public static void pick(ActivityController<FlightViewPhoneActivity> main, View field, String choice) {
		field.performClick();
		// newIntent runs the activity's onNewIntent with a selection intent whose data URI is the
		// chosen text, following the tap on the field as a returning pick would.
		main.newIntent(new Intent(SearchResults.ACTION_SEARCH_SELECTED, Uri.parse(choice)));
	}

	/** A tap on a main-screen tab, its pager's scroll run to its end (Robolectric draws no frames). */
	private void mainTab(int position) {
		((TabLayout) mMain.get().findViewById(R.id.tabs)).getTabAt(position).select();
		// Ten rounds, each advancing the looper clock by 100 ms, one second in all; computeScroll
		// moves the pager's scroller toward the selected page each time.
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			mMain.get().findViewById(R.id.container).computeScroll();
		}
	}

	private static String text(Activity a, int id) {
		// The decor view covers the whole window, so ids anywhere in the layout are found.
		return text(a.getWindow().getDecorView(), id);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Before
	public void start() throws Exception {
		mMain = startMain();
		// Clears the intents started while reaching the main screen, so next() in a test returns
		// only what the search started.
		shadowOf(mMain.get()).clearNextStartedActivities();
	}

	@Test
	public void flightNumberSearchOpensTheFlightWithTheServersStatus() throws Exception {
		View page = trackTab(mMain, "byflight");
		pick(mMain, page.findViewById(R.id.airline), "AA - American Airlines");
		((EditText) page.findViewById(R.id.flightnumber)).setText("1422");
		page.findViewById(R.id.search).performClick();

		Intent flight = next(mMain.get());
		assertEquals(SingleFlight.class.getName(), flight.getComponent().getClassName());
		SingleFlight sf = Robolectric.buildActivity(SingleFlight.class, flight).setup().get();
		assertEquals("American Airlines (AA)", text(sf, R.id.airline));
		assertEquals("1422", text(sf, R.id.flightnumber));
		Schedule.Route route = Schedule.byNumber("AA", "1422").get(0);
		// The expected status is computed from the same schedule for today and now, so the check
		// follows the time the test runs.
		assertEquals(Schedule.leg(route, LocalDate.now(), Instant.now()).status, text(sf, R.id.status));
	}

	@Test
	public void routeSearchOpensTheRoutesFlightAndKeepsEachTabsAirline() throws Exception {
		// The airline is set on By Flight first, so the test can later show that the By Route
		// airline pick does not replace it.
		pick(mMain, trackTab(mMain, "byflight").findViewById(R.id.airline), "AA - American Airlines");
		View page = trackTab(mMain, "byroute");
		pick(mMain, page.findViewById(R.id.from), "SFO - San Francisco, CA - San Francisco Intl");
		pick(mMain, page.findViewById(R.id.to), "BOS - Boston, MA - Logan Intl");
		pick(mMain, page.findViewById(R.id.airlineByRoute), "UA - United Airlines");
		page.findViewById(R.id.search).performClick();

		Intent flight = next(mMain.get());
		assertEquals(SingleFlight.class.getName(), flight.getComponent().getClassName());
		// A route with a single matching flight opens that flight directly, here UA 915, rather
		// than a list.
		assertEquals("UA", flight.getStringExtra("airline"));
		assertEquals("915", flight.getStringExtra("flightnumber"));

		// back on By Flight, then away to the Options tab and back: the pages are built again
		trackTab(mMain, "byflight");
		// Tab 4 is Options and tab 2 is Track. Leaving and returning rebuilds the Track pages, so
		// the two checks below read values restored into new views.
		mainTab(4);
		mainTab(2);
		assertEquals("AA - American Airlines", text(trackTab(mMain, "byflight"), R.id.airline));
		assertEquals("UA - United Airlines", text(trackTab(mMain, "byroute"), R.id.airlineByRoute));
	}

	@Test
	public void routeWithSeveralFlightsListsThemAndATapOpensOne() throws Exception {
		View page = trackTab(mMain, "byroute");
		pick(mMain, page.findViewById(R.id.from), "JFK - New York, NY - Kennedy Intl");
		pick(mMain, page.findViewById(R.id.to), "LAX - Los Angeles, CA - Los Angeles Intl");
		page.findViewById(R.id.search).performClick();

		Intent results = next(mMain.get());
		assertEquals(SearchFlights.class.getName(), results.getComponent().getClassName());
		SearchFlights list = Robolectric.buildActivity(SearchFlights.class, results).setup().get();
		ListView flights = (ListView) list.findViewById(R.id.list);
		// This route has two matches, so a SearchFlights list opens instead of a single flight;
		// row 1 is flight 1053.
		assertEquals(2, flights.getAdapter().getCount());
		shadowOf(flights).performItemClick(1);
		Intent flight = shadowOf(list).getNextStartedActivity();
		assertEquals(SingleFlight.class.getName(), flight.getComponent().getClassName());
		assertEquals("1053", flight.getStringExtra("flightnumber"));
	}

	@Test
	public void sampleLinkOpensAScheduledFlight() throws Exception {
		trackTab(mMain, "byflight").findViewById(R.id.sample).performClick();

		Intent flight = next(mMain.get());
		assertEquals(SingleFlight.class.getName(), flight.getComponent().getClassName());
		// The sample flight is only checked to exist in the schedule, so any scheduled flight
		// passes.
		assertFalse(Schedule.byNumber(flight.getStringExtra("airline"), flight.getStringExtra("flightnumber")).isEmpty());
	}

	@Test
	public void unknownAirlineAndEmptyFlightNumberAreRefused() throws Exception {
		View page = trackTab(mMain, "byflight");
		page.findViewById(R.id.airline).performClick();
		// An ACTION_SEARCH intent with a typed query takes the place of a picked list entry; "ZZ
		// 12" matches no airline and must be refused.
		mMain.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.USER_QUERY, "ZZ 12"));
		((EditText) page.findViewById(R.id.flightnumber)).setText("3");
		page.findViewById(R.id.search).performClick();
		// Idling lets the posted dialog show before getLatestAlertDialog reads its message.
		ShadowLooper.idleMainLooper();
		assertEquals("The airline entered is invalid. Please enter it again.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		pick(mMain, page.findViewById(R.id.airline), "AA - American Airlines");
		((EditText) page.findViewById(R.id.flightnumber)).setText("");
		page.findViewById(R.id.search).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("Please enter a flight number.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Neither refused search may start an activity.
		assertNull(shadowOf(mMain.get()).getNextStartedActivity());
	}
}

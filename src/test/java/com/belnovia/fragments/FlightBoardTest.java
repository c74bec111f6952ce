/*
 * Tests an airport's flight boards in SingleAirport, reached through the shared findAirport and
 * show helpers, and then the options menu's sort and filter dialogs. row reads one board row's
 * field, and menuDialog opens a menu item's dialog. Airlines and airports for the filter are
 * picked by sending an ACTION_SEARCH intent to the airport screen's controller, as the search
 * dialog would. After a dialog's button is pressed, the list reloads later, so each check waits
 * with await.
 */
package com.belnovia.fragments;

import static com.belnovia.fragments.AirportsTabTest.await;
import static com.belnovia.fragments.AirportsTabTest.findAirport;
import static com.belnovia.fragments.AirportsTabTest.show;
import static com.belnovia.fragments.AirportsTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.belnovia.flightview.R;
import com.belnovia.flightview.SingleAirport;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** An airport's arrivals board from the server, filtered by a searched airline, and sorted. */
@RunWith(RobolectricTestRunner.class)
public class FlightBoardTest {

	private static String row(ListView list, int i, String key) {
		// Adapter items are maps keyed by column names such as "flight" and "fromto"; a missing
		// key throws NullPointerException.
		return ((Map<?, ?>) list.getAdapter().getItem(i)).get(key).toString();
	}

	private static AlertDialog menuDialog(SingleAirport a, int item) {
		shadowOf(a).clickMenuItem(item);
		// Runs the menu click's queued work so the dialog exists before it is fetched as the
		// latest one.
		ShadowLooper.idleMainLooper();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void arrivalsSortedThenFilteredBySearchedAirline() throws Exception {
		ActivityController<SingleAirport> c = findAirport("Logan");
		SingleAirport bos = c.get();
		show(bos, "Arrivals");
		ListView list = (ListView) bos.findViewById(R.id.list);
		// the server's board of BOS arrivals: BA213 from London, UA915 from San Francisco
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("BA213", row(list, 0, "flight"));
		assertEquals("London", row(list, 0, "fromto"));

		AlertDialog sort = menuDialog(bos, R.id.menu_sort);
		((RadioButton) sort.findViewById(R.id.radio_sortdesc)).setChecked(true);
		sort.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Descending order puts UA915 ahead of BA213. The list reorders after the click, so this
		// waits instead of checking at once.
		await(() -> row(list, 0, "flight").equals("UA915"));
		assertEquals("Flight \u25bc", text(bos, R.id.flightsort));

		AlertDialog filter = menuDialog(bos, R.id.menu_filter);
		filter.findViewById(R.id.airline).performClick();
		// the search dialog hands the typed airline back to the airport screen
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "BA").putExtra("user_query", "BA"));
		// The airline field shows the picked code first, followed by " - ".
		assertTrue(text(filter, R.id.airline).startsWith("BA - "));
		filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The two-row board drops to one once the BA filter is applied.
		await(() -> list.getAdapter().getCount() == 1);
		assertEquals("BA213", row(list, 0, "flight"));
	}

	@Test
	public void filterMatchingNothingSaysSoAndClearBringsAllBack() throws Exception {
		ActivityController<SingleAirport> c = findAirport("Logan");
		SingleAirport bos = c.get();
		show(bos, "Departures");
		ListView list = (ListView) bos.findViewById(R.id.list);
		// Kept so the clear can be checked against the unfiltered row count.
		int all = list.getAdapter().getCount();

		AlertDialog filter = menuDialog(bos, R.id.menu_filter);
		filter.findViewById(R.id.airport).performClick();
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "BDL").putExtra("user_query", "BDL"));
		filter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The assertions expect no BOS departure to match the BDL airport filter, so the list
		// empties and the no-flights text appears.
		await(() -> list.getAdapter().getCount() == 0);
		assertEquals("No flights match the filter.", text(bos, R.id.nofids));

		// A new filter dialog's neutral button clears the filter, and all rows come back.
		menuDialog(bos, R.id.menu_filter).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		await(() -> list.getAdapter().getCount() == all);
		assertEquals(View.GONE, bos.findViewById(R.id.nofids).getVisibility());
	}
}

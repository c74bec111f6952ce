/*
 * Opens SearchResults directly with a query and a calling activity set, as a look-up started for a
 * result would be. It checks that a query matching nothing leaves the list empty and shows the
 * no-results view.
 */
package com.belnovia.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.ListView;

import com.belnovia.flightview.R;
import com.belnovia.flightview.Signup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** An airline look-up that finds nothing shows its "no results" line. */
@RunWith(RobolectricTestRunner.class)
public class SearchResultsTest {

	private SearchResults start(int type, String query) {
		// SearchType is set before the activity is built, so its creation reads this type; the
		// test passes 0.
		SearchType.setValue(type);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResults.class);
		intent.putExtra(SearchManager.QUERY, query);
		ActivityController<SearchResults> controller = Robolectric.buildActivity(SearchResults.class, intent);
		// The calling activity is set on the shadow before setup(), so it is already in place
		// while create, start and resume run.
		shadowOf(controller.get()).setCallingActivity(
				new ComponentName(RuntimeEnvironment.getApplication(), Signup.class));
		return controller.setup().get();
	}

	@Test
	public void airlineLookupSearchesAirlinesAndShowsNoMatches() {
		SearchResults activity = start(0, "zzzz-no-such");
		ListView list = (ListView) activity.findViewById(R.id.list);
		// "zzzz-no-such" matches nothing, so the adapter has zero rows and the noresults view must
		// be visible.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.noresults).getVisibility());
	}
}

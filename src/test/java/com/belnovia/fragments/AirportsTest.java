package com.belnovia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.belnovia.flightview.R;
import com.belnovia.flightview.SingleAirport;
import com.belnovia.flightview.Support;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Airports tab: a search result narrows the list, and one match opens the airport. */
@RunWith(RobolectricTestRunner.class)
public class AirportsTest {

	private AppCompatActivity host(Airports airports) {
		// Any AppCompat activity of the app can host the tab; Support is a plain one.
		AppCompatActivity activity = Robolectric.buildActivity(Support.class).setup().get();
		activity.getSupportFragmentManager().beginTransaction()
				.add(R.id.root, airports, "airports").commitNow();
		return activity;
	}

	@Test
	public void singleMatchOpensTheAirport() {
		Airports airports = new Airports();
		AppCompatActivity activity = host(airports);
		shadowOf(activity).clearNextStartedActivities();

		airports.setSearchView(R.id.findairport, "Logan");

		assertEquals("Logan", ((EditText) airports.getView().findViewById(R.id.findairport)).getText().toString());
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SingleAirport.class.getName(), intent.getComponent().getClassName());
		assertEquals("BOS", intent.getStringExtra("code"));
	}

	@Test
	public void severalMatchesStayListedAndCancelShowsAll() {
		Airports airports = new Airports();
		AppCompatActivity activity = host(airports);
		ListView list = (ListView) airports.getView().findViewById(R.id.list);
		int all = list.getAdapter().getCount();
		shadowOf(activity).clearNextStartedActivities();

		airports.setSearchView(R.id.findairport, "Intl");
		int some = list.getAdapter().getCount();
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(true, some > 1 && some < all);

		airports.setSearchView(R.id.findairport, "");
		assertEquals(all, list.getAdapter().getCount());

		shadowOf(list).performItemClick(0);
		assertEquals(SingleAirport.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}

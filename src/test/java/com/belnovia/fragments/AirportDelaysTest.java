package com.belnovia.fragments;

import static com.belnovia.fragments.AirportsTabTest.await;
import static com.belnovia.fragments.AirportsTabTest.findAirport;
import static com.belnovia.fragments.AirportsTabTest.mainScreen;
import static com.belnovia.fragments.AirportsTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.belnovia.delayxml.ApdAirport;
import com.belnovia.delayxml.FaaDsAirport;
import com.belnovia.flightview.DelayQuery;
import com.belnovia.flightview.FlightViewPhoneActivity;
import com.belnovia.flightview.R;
import com.belnovia.flightview.SingleAirport;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Schedule;

/** An airport's delays: the FAA status and the departure and arrival delay bars. */
@RunWith(RobolectricTestRunner.class)
public class AirportDelaysTest {

	@Test
	public void delaysShowTheServersFaaStatusAndBars() throws Exception {
		SingleAirport bos = findAirport("Logan").get();
		// the status and the bars fill in as the screen's two delay queries come back
		await(() -> !text(bos, R.id.faastatus).isEmpty() && !text(bos, R.id.departures_percent_red).isEmpty());

		FaaDsAirport faa = null;
		for (FaaDsAirport a : new DelayQuery(bos, DelayQuery.TYPE_FAA, null).getFaaDelayStatus().getAirports())
			faa = a.getCode().equals("BOS") ? a : faa;
		ApdAirport apd = null;
		for (ApdAirport a : new DelayQuery(bos, DelayQuery.TYPE_APDXML, null).getAirportDelayResults().getAirports())
			apd = a.getAirportCode().equals("BOS") ? a : apd;
		assertEquals(faa.getStatus(), text(bos, R.id.faastatus));
		assertEquals(faa.getDepartureDelay(), text(bos, R.id.faadepartures));
		assertEquals(faa.getArrivalDelay(), text(bos, R.id.faaarrivals));
		assertEquals(apd.getDeparturesStatistics().getDelayValue(3).getValue() + "%", text(bos, R.id.departures_percent_red));
		assertEquals(apd.getArrivalsStatistics().getDelayValue(1).getValue() + "%", text(bos, R.id.arrivals_percent_green));
	}

	@Test
	public void serverListingNoAirportsShowsNoData() throws Exception {
		Map<String, Schedule.Airport> airports = new LinkedHashMap<String, Schedule.Airport>(Schedule.AIRPORTS);
		try {
			// the splash has the delay summary; then the server's delay reports come back empty
			ActivityController<FlightViewPhoneActivity> main = mainScreen();
			Schedule.AIRPORTS.clear();
			assertTrue(new DelayQuery(main.get(), DelayQuery.TYPE_FAA, null).getFaaDelayStatus().getAirports().isEmpty());
			SingleAirport bos = findAirport(main, "Logan").get();

			assertEquals(View.GONE, bos.findViewById(R.id.faadelays_group).getVisibility());
			// no bars: the message in their place (no data, or loading while the query winds down)
			assertEquals(View.VISIBLE, bos.findViewById(R.id.departures_lowtraffic).getVisibility());
		} finally {
			Schedule.AIRPORTS.putAll(airports);
		}
	}
}

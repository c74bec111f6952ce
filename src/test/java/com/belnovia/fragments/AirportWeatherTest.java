package com.belnovia.fragments;

import static com.belnovia.fragments.AirportsTabTest.findAirport;
import static com.belnovia.fragments.AirportsTabTest.show;
import static com.belnovia.fragments.AirportsTabTest.text;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.R;
import com.belnovia.flightview.SingleAirport;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An airport's current weather and seven-day forecast from the server, kept in the local DB. */
@RunWith(RobolectricTestRunner.class)
public class AirportWeatherTest {

	@Test
	public void currentWeatherThenSevenDays() throws Exception {
		SingleAirport bos = findAirport("Logan").get();
		show(bos, "Weather");

		// BOS in the server's weather data: Partly Sunny, 64 F, humidity 55, wind NW 12 mph
		assertEquals("Partly Sunny", text(bos, R.id.conditions));
		assertEquals("64°F / 18°C", text(bos, R.id.currenttemp));
		assertEquals("NW 12 mph / 19 km/h", text(bos, R.id.wind));
		assertEquals(View.GONE, bos.findViewById(R.id.noweather).getVisibility());
		FlightViewDbHelper db = new FlightViewDbHelper(bos);
		db.open();
		assertEquals("Partly Sunny", db.fetchUtilWeather("BOS").mConditions);
		db.close();

		show(bos, "7 Day");
		ListView days = (ListView) bos.findViewById(R.id.list);
		assertEquals(7, days.getAdapter().getCount() - days.getHeaderViewsCount() - days.getFooterViewsCount());
		View today = days.getAdapter().getView(days.getHeaderViewsCount(), null, days);
		// the first day is Boston's today: "Today" when the phone's date is the same
		boolean sameDay = LocalDate.now(ZoneId.of("America/New_York")).equals(LocalDate.now());
		assertEquals(sameDay, "Today".equals(((TextView) today.findViewById(R.id.daylabel)).getText().toString()));
		assertEquals("68°F", ((TextView) today.findViewById(R.id.amhi)).getText().toString());
		assertEquals("52°F", ((TextView) today.findViewById(R.id.pmlo)).getText().toString());
	}
}

package com.belnovia.dialog;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.fcm.FnasRegistrar;
import com.belnovia.fvxml.Flight;
import com.belnovia.flightview.UtilFlight;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The in-app "Calendar" share target. It asks whether to add the shared flight (its extras) or
 * every flight of the shared trip (extra "trip", the trip row id) to the device calendar, then
 * opens the calendar's new-event screen for each flight and marks the stored flights
 * calendar = "1".
 */
public class CalendarDialogActivity extends AppCompatActivity {
	private static final String TAG = CalendarDialogActivity.class.getSimpleName();

	/** Flights to add, and the row id of each stored one (-1 when it is not stored). */
	private List<UtilFlight> mFlights = new ArrayList<UtilFlight>();
	private List<Long> mRowIds = new ArrayList<Long>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras == null)
			extras = new Bundle();
		final String text = extras.getString(Intent.EXTRA_TEXT);

		FlightViewDbHelper db = new FlightViewDbHelper(this);
		db.open();
		try {
			if (extras.containsKey("trip")) {
				List<Map<String, String>> rows = db.fetchFlightsInTrip(extras.getLong("trip"));
				if (rows != null) {
					for (Map<String, String> row : rows) {
						mFlights.add(new UtilFlight(row));
						mRowIds.add(Long.valueOf(row.get("_id")));
					}
				}
			} else {
				UtilFlight flight = new UtilFlight(extras);
				if (flight.mAirline != null) {
					mFlights.add(flight);
					mRowIds.add(findRowId(db, flight));
				}
			}
		} finally {
			db.close();
		}

		if (mFlights.isEmpty()) {
			finish();
			return;
		}

		String message = (mFlights.size() == 1)
				? "Add flight " + mFlights.get(0).mAirline + mFlights.get(0).mFlightNumber + " to your calendar?"
				: "Add the " + mFlights.size() + " flights of this trip to your calendar?";
		new AlertDialog.Builder(this)
				.setTitle("Calendar")
				.setMessage(message)
				.setPositiveButton("Add", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						addToCalendar(text);
						finish();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}

	/**
	 * Opens one new-event screen per flight (stacked, so the user confirms each) and marks the
	 * stored flights.
	 */
	protected void addToCalendar(String text) {
		List<Intent> events = new ArrayList<Intent>();
		List<Long> addedRowIds = new ArrayList<Long>();
		for (int i = 0; i < mFlights.size(); i++) {
			UtilFlight flight = mFlights.get(i);
			Date depart = FnasRegistrar.getRealDepartDate(flight);
			if (depart == null)
				continue;
			Date arrive = getArriveDate(flight, depart);
			Intent event = new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI);
			event.putExtra(CalendarContract.Events.TITLE, "Flight " + flight.mAirline + flight.mFlightNumber
					+ " " + flight.mDepartAirport + " to " + flight.mArriveAirport);
			event.putExtra(CalendarContract.Events.EVENT_LOCATION, flight.mDepartAirport);
			if (text != null)
				event.putExtra(CalendarContract.Events.DESCRIPTION, text);
			event.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, depart.getTime());
			event.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, arrive.getTime());
			events.add(event);
			addedRowIds.add(mRowIds.get(i));
		}
		if (events.isEmpty())
			return;
		try {
			startActivities(events.toArray(new Intent[events.size()]));
		} catch (Exception e) {
			Log.e(TAG, "no calendar app to add the flights", e);
			return;
		}

		FlightViewDbHelper db = new FlightViewDbHelper(this);
		db.open();
		try {
			for (Long rowId : addedRowIds) {
				if (rowId.longValue() == -1)
					continue;
				ContentValues vals = new ContentValues();
				vals.put("_id", rowId);
				vals.put("calendar", "1");
				db.updateFlight(vals, null);
			}
		} finally {
			db.close();
		}
	}

	/**
	 * The stored row of a flight given by its extras, or -1.
	 */
	private long findRowId(FlightViewDbHelper db, UtilFlight flight) {
		long rowId = -1;
		Cursor c = db.fetchFlight(flight.mDepartAirport, flight.mAirline, flight.mFlightNumber, flight.mSchedDepart);
		if (c != null) {
			if (c.moveToFirst())
				rowId = c.getLong(c.getColumnIndexOrThrow("_id"));
			c.close();
		}
		return rowId;
	}

	/**
	 * The scheduled arrival in the departure's year (the next year if that falls before the
	 * departure); the departure itself when it does not parse.
	 */
	private Date getArriveDate(UtilFlight flight, Date depart) {
		if (flight.mSchedArrive == null)
			return depart;
		try {
			Calendar departCal = Calendar.getInstance();
			departCal.setTime(depart);
			Calendar c = Calendar.getInstance();
			c.setTime(Flight.SCHEDFORMAT.parse(flight.mSchedArrive));
			c.set(Calendar.YEAR, departCal.get(Calendar.YEAR));
			if (c.before(departCal))
				c.add(Calendar.YEAR, 1);
			return c.getTime();
		} catch (ParseException e) {
			return depart;
		}
	}
}

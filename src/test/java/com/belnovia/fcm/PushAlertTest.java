package com.belnovia.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Util;
import com.belnovia.flightview.Widget;
import com.belnovia.fvxml.Flight;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AccountServer;
import standin.Schedule;

/** Flight alerts by push, and the push registration under a new token. */
@RunWith(RobolectricTestRunner.class)
public class PushAlertTest {

	private Context mCtx;
	/**
	 * The schedule leg for today; its status is the value the push is expected to bring in.
	 */
	private Schedule.Leg mLeg;
	/**
	 * Row id of the tracked flight, used to read its status back.
	 */
	private long mRow;
	/**
	 * The id a push carries: airline, number, scheduled departure, origin and destination joined
	 * by colons.
	 */
	private String mFltid;

	/** AA2301 ORD-DFW today, tracked with alerts on and a stale status. */
	@Before
	public void trackFlight() throws Exception {
		standin.StandInServer.start();
		mCtx = RuntimeEnvironment.getApplication();
		// "Today" is taken in the origin airport's time zone, so the date matches ORD's local day
		// even when the machine running the test is in another zone.
		LocalDate day = LocalDate.now(Schedule.AIRPORTS.get("ORD").zone);
		mLeg = Schedule.leg(Schedule.byNumber("AA", "2301").get(0), day, Instant.now());
		String compare = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(mLeg.schedDepart);
		ContentValues v = new ContentValues();
		v.put("airline", "AA");
		v.put("flightnumber", "2301");
		v.put("depart", "ORD");
		v.put("arrive", "DFW");
		// A stale status that the push is expected to replace.
		v.put("status", "Unknown");
		v.put("alert", "1");
		v.put("scheddepart", Flight.schedString(compare));
		v.put("departdata", "");
		v.put("arrivedata", "");
		v.put("query", "?acid=AA2301&depdate=" + day.format(DateTimeFormatter.BASIC_ISO_DATE));
		FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
		db.open();
		mRow = db.createFlight(v, null);
		db.close();
		// The departure is formatted as yyyyMMdd:HHmm; for example, a 07:05 departure gives
		// AA:2301:<eight-digit day>:0705:ORD:DFW.
		mFltid = "AA:2301:" + DateTimeFormatter.ofPattern("yyyyMMdd:HHmm").format(mLeg.schedDepart) + ":ORD:DFW";
	}

	@Test
	public void pushForTrackedFlightUpdatesRowNotifiesAndRefreshesWidget() throws Exception {
		AppWidgetManager awm = AppWidgetManager.getInstance(mCtx);
		// A widget instance is created first, so the alert has a widget to refresh.
		int widget = shadowOf(awm).createWidget(Widget.class, R.layout.widget);

		Bundle b = new Bundle();
		b.putString("from", "fnas");
		b.putString(FvFcmListenerService.KEY_FLTID, mFltid);
		b.putString(FvFcmListenerService.KEY_MESSAGE, "AA2301 has a new status");
		// deliver must return true before the effects below are checked.
		assertTrue(FirebaseMessagingService.deliver(mCtx, new RemoteMessage(b)));

		FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
		db.open();
		// The message carries only text, not a status, so the new value in the row must come from
		// fetching the flight again.
		assertEquals(mLeg.status, db.fetchFlightField(mRow, "status"));
		db.close();

		NotificationManager nm = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the first notification posted is checked.
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(Util.getChannel(mCtx).getId(), n.getChannelId());
		assertEquals("AA2301 ORD to DFW", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("AA2301 has a new status", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// The widget's status view must show the same schedule status as the row.
		TextView status = shadowOf(awm).getViewFor(widget).findViewById(R.id.status);
		assertEquals(mLeg.status, status.getText().toString());
	}

	@Test
	public void newTokenRegistersTheAlertedFlightsUnderIt() throws Exception {
		// A different token is stored first, so the token Firebase returns is new to the app.
		FcmUtil.setRegistrationId(mCtx, "old-token");
		String token = FirebaseInstanceId.getInstance().getToken();

		// Registration runs off the test thread, so the loop below polls the server.
		Robolectric.buildService(FvIdListenerService.class).create().startCommand(0, 1);

		// Polls up to 200 times at 50 ms each, about 10 s in all.
		for (int i = 0; i < 200 && !AccountServer.pushRegistrations(token).contains(mFltid); i++) {
			Thread.sleep(50);
		}
		assertTrue(AccountServer.pushRegistrations(token).contains(mFltid));
		// The app must also keep the new token as its registration id.
		assertEquals(token, FcmUtil.getRegistrationId(mCtx));
	}
}

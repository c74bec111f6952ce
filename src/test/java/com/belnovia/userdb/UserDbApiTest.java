package com.belnovia.userdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belnovia.db.FlightViewDbHelper;
import com.belnovia.flightview.Util;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account jobs through UserDbApi and SyncManager against the stand-in account server. */
@RunWith(RobolectricTestRunner.class)
public class UserDbApiTest {

	private Context mCtx;
	private String mEmail;

	@Before
	public void setUp() throws Exception {
		standin.StandInServer.start();
		mCtx = RuntimeEnvironment.getApplication();
		mEmail = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
	}

	@Test
	public void registerThenLogIn() throws Exception {
		register();
		// log out, then log in as Login does
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		prefs.mCookie = "";
		prefs.mFirst = "";
		Util.writePreferences(mCtx, prefs);

		Message m = send(UserDbApi.USERDB_LOGIN, bundle("Email", mEmail, "Password", "secret12"));
		assertEquals(1, m.arg1);
		assertTrue(new JSONObject(((UserDbApi) m.obj).getResponse()).getBoolean("Success"));
		prefs = Util.readPreferences(mCtx);
		assertTrue(prefs.mCookie.startsWith("FVSESSION="));
		assertEquals("Ann", prefs.mFirst); // the profile read that follows the log-in
		awaitSync();
	}

	@Test
	public void wrongPasswordIsRefusedWithItsCode() throws Exception {
		register();
		Message m = send(UserDbApi.USERDB_LOGIN, bundle("Email", mEmail, "Password", "wrong123"));
		assertEquals(0, m.arg1);
		assertEquals(UserDbApi.USERDBERR_AUTHENTICATIONFAILED, new JSONObject(((UserDbApi) m.obj).getResponse()).getInt("Code"));

		m = send(UserDbApi.USERDB_CHANGEPASSWORD, bundle("EmailAddress", mEmail, "ExistingPassword", "secret12", "NewPassword", "short"));
		assertEquals(UserDbApi.USERDBERR_FAILEDPASSWORDSTRENGTHCHECK, new JSONObject(((UserDbApi) m.obj).getResponse()).getInt("Code"));
	}

	@Test
	public void facebookSignUpThenLogIn() throws Exception {
		String token = "fb-" + mEmail;
		standin.AccountServer.facebookUser(token, "Cal", "Fox", mEmail);
		Message m = send(UserDbApi.USERDB_FACEBOOKLOGINNOCREATE, bundle("AccessToken", token));
		assertEquals(0, m.arg1); // no account yet: the app confirms the Facebook profile first
		assertEquals(mEmail, new JSONObject(((UserDbApi) m.obj).getResponse()).getJSONObject("UserProfile").getString("EmailAddress"));

		m = send(UserDbApi.USERDB_FACEBOOKREGISTER, bundle("Profile", "{\"FirstName\":\"Cal\",\"LastName\":\"Fox\",\"EmailAddress\":\""
				+ mEmail + "\",\"AllowOffers\":\"N\"}", "AccessToken", token));
		assertEquals(1, m.arg1);
		assertEquals("Cal", Util.readPreferences(mCtx).mFirst);
		assertEquals(mEmail, Util.readPreferences(mCtx).mFacebookEmails);
		awaitSync();

		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		prefs.mCookie = "";
		Util.writePreferences(mCtx, prefs);
		m = send(UserDbApi.USERDB_FACEBOOKLOGINNOCREATE, bundle("AccessToken", token));
		assertEquals(1, m.arg1);
		assertTrue(Util.readPreferences(mCtx).mCookie.startsWith("FVSESSION="));
		awaitSync();
	}

	@Test
	public void tripCreatedLocallyIsUploadedAndReadBack() throws Exception {
		register();
		FlightViewDbHelper db = new FlightViewDbHelper(mCtx);
		db.open();
		ContentValues trip = new ContentValues();
		trip.put("name", "Chicago");
		trip.put("startdate", "2030-06-01 00:00:00");
		trip.put("enddate", "2030-06-01 00:00:00");
		ContentValues flight = new ContentValues();
		flight.put("airline", "AA");
		flight.put("flightnumber", "100");
		flight.put("depart", "BOS");
		flight.put("arrive", "ORD");
		flight.put("scheddepart", "8:00 AM, Jun 1");
		flight.put("departcompare", "2030-06-01 08:00:00");
		flight.put("departcompareutc", "2030-06-01 12:00:00");
		flight.put("arrivecompare", "2030-06-01 09:45:00");
		flight.put("arrivecompareutc", "2030-06-01 14:45:00");
		Vector<ContentValues> flights = new Vector<ContentValues>();
		flights.add(flight);
		long row = db.createTrip(trip, flights, null);
		db.close();

		sync();
		db.open();
		Cursor c = db.fetchTrip(row);
		String apiId = c.getString(c.getColumnIndex("apiid"));
		assertEquals(0, c.getInt(c.getColumnIndex("syncstate")));
		c.close();
		Map<String, String> local = db.fetchFlightsInTrip(row).get(0);
		db.close();
		JSONObject held = new JSONArray(standin.AccountServer.trips(mEmail)).getJSONObject(0);
		assertEquals(apiId, held.getString("TripId"));
		assertEquals("Chicago", held.getString("Name"));
		assertEquals("20300601", held.getString("StartDate"));
		JSONObject heldFlight = held.getJSONArray("Flights").getJSONObject(0);
		assertEquals("2030-06-01T08:00:00", heldFlight.getString("SchedDepartureLocal"));
		assertEquals(heldFlight.getString("TripFlightId"), local.get("apiid"));
		assertEquals("0", local.get("syncstate"));

		// another device renames the trip; the next sync reads it back
		String cookie = https("LoginHandler.ashx", "{\"Email\":\"" + mEmail + "\",\"Password\":\"secret12\"}", null);
		https("TripService.svc/trip/update", "{\"TripData\":{\"TripId\":\"" + apiId + "\",\"Name\":\"Chicago again\",\"UpdatedUtc\":\""
				+ held.getString("UpdatedUtc") + "\"}}", cookie);
		sync();
		db.open();
		c = db.fetchTrip(apiId);
		c.moveToFirst();
		assertEquals("Chicago again", c.getString(c.getColumnIndex("name")));
		assertEquals(row, c.getLong(c.getColumnIndex("_id")));
		c.close();
		assertEquals("AA", db.fetchFlightsInTrip(row).get(0).get("airline"));
		c = db.fetchAllTrips(null);
		assertEquals(1, c.getCount()); // still listed after the sync
		c.close();
		db.close();
	}

	/** Signs up as Signup does: the request, then the e-mail and password kept in the preferences. */
	private void register() throws Exception {
		Message m = send(UserDbApi.USERDB_REGISTERUSER, bundle("EmailAddress", mEmail, "Password", "secret12", "FirstName", "Ann",
				"LastName", "Lee", "AllowOffers", "Y", "PreferredAirline", "AA", "HomeAirport", "BOS"));
		assertEquals(1, m.arg1);
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		prefs.mEmail = mEmail;
		prefs.mPassword = "secret12";
		Util.writePreferences(mCtx, prefs);
		awaitSync();
	}

	private void sync() throws Exception {
		awaitSync();
		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		prefs.mItinAutoSyncSeconds = 0;
		Util.writePreferences(mCtx, prefs);
		Message[] got = new Message[1];
		new SyncManager(mCtx, false, handler(got));
		await(got);
		awaitSync();
	}

	private Message send(int command, Bundle params) throws Exception {
		Message[] got = new Message[1];
		new UserDbApi(mCtx, handler(got), command, params);
		return await(got);
	}

	private static Handler handler(final Message[] got) {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got[0] = Message.obtain(msg);
			}
		};
	}

	private static Message await(Message[] got) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (got[0] == null && System.currentTimeMillis() < end) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull("no answer", got[0]);
		return got[0];
	}

	/** Waits for the sync thread that a log-in or a sign-up starts (UserDbApi runs it unattended). */
	private static void awaitSync() throws Exception {
		Field f = SyncManager.class.getDeclaredField("mThread");
		f.setAccessible(true);
		Thread t = (Thread) f.get(null);
		if (t != null) {
			t.join(30000);
		}
	}

	private static Bundle bundle(String... kv) {
		Bundle b = new Bundle();
		for (int i = 0; i < kv.length; i += 2) {
			b.putString(kv[i], kv[i + 1]);
		}
		return b;
	}

	/** A request of another device to the account server; returns the session cookie it was given. */
	private static String https(String path, String body, String cookie) throws Exception {
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:18443/userdb/" + path).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			in.readAllBytes();
		}
		return c.getHeaderField("Set-Cookie");
	}
}

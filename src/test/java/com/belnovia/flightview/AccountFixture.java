package com.belnovia.flightview;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.belnovia.userdb.SyncManager;
import com.belnovia.userdb.UserDbApi;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * For the account job tests: a new account on the stand-in account server, the app logged in to it
 * as Login does, and the requests of another device that read or change what the server holds.
 */
final class AccountFixture {

	static final String PASSWORD = "secret12";

	private AccountFixture() {
	}

	/**
	 * Registers a new account (Ann Lee, home MA, airport BOS, airline AA) on the server, logs the app
	 * in with UserDbApi's login command, keeps the password as Login does and waits for the log-in
	 * sync. Returns the account's e-mail.
	 */
	static String logIn() throws Exception {
		standin.StandInServer.start();
		String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
		call("RegistrationService.svc/register", "{\"EmailAddress\":\"" + email + "\",\"Password\":\"" + PASSWORD
				+ "\",\"FirstName\":\"Ann\",\"LastName\":\"Lee\",\"HomeAirport\":\"BOS\",\"PreferredAirline\":\"AA\","
				+ "\"HomeCountry\":\"US\",\"HomeState\":\"MA\",\"AllowOffers\":\"Y\"}", null);
		Context ctx = RuntimeEnvironment.getApplication();
		final int[] ok = {-1};
		Bundle params = new Bundle();
		params.putString("Email", email);
		params.putString("Password", PASSWORD);
		new UserDbApi(ctx, new Handler(Looper.getMainLooper(), m -> {
			ok[0] = m.arg1;
			return true;
		}), UserDbApi.USERDB_LOGIN, params);
		await(() -> ok[0] >= 0);
		assertEquals(1, ok[0]);
		Util.FVPreferences prefs = Util.readPreferences(ctx);
		prefs.mPassword = PASSWORD;
		Util.writePreferences(ctx, prefs);
		awaitSync();
		return email;
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	static void await(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue("waited 10 s", condition.getAsBoolean());
	}

	/** Waits for the sync thread that is running, if any (a log-in or a screen's resume starts it). */
	static void awaitSync() throws Exception {
		Field f = SyncManager.class.getDeclaredField("mThread");
		f.setAccessible(true);
		Thread t = (Thread) f.get(null);
		if (t != null) {
			t.join(20000);
		}
		ShadowLooper.idleMainLooper();
	}

	/** Logs another device in; returns its session cookie, or null when the server refuses the password. */
	static String session(String email, String password) throws Exception {
		HttpsURLConnection c = request("LoginHandler.ashx", "{\"Email\":\"" + email + "\",\"Password\":\"" + password + "\"}", null);
		return c.getResponseCode() == 200 ? c.getHeaderField("Set-Cookie") : null;
	}

	/** Another device's request (GET when body is null, else POST); returns the server's answer. */
	static String call(String path, String body, String cookie) throws Exception {
		HttpsURLConnection c = request(path, body, cookie);
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), UTF_8);
		}
	}

	private static HttpsURLConnection request(String path, String body, String cookie) throws Exception {
		String base = RuntimeEnvironment.getApplication().getString(R.string.userdb_url);
		HttpsURLConnection c = (HttpsURLConnection) new URL(base + path).openConnection();
		c.setRequestProperty("Content-Type", "application/json");
		if (cookie != null) {
			c.setRequestProperty("Cookie", cookie);
		}
		if (body != null) {
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes(UTF_8));
		}
		return c;
	}
}

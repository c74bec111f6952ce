package com.belnovia.flightview;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/** Steps the account job tests share: waiting for background work, and asking the account server. */
final class AccountSteps {
	static final String SERVER = "https://localhost:18443/userdb/";

	private AccountSteps() {
	}

	static String newEmail() {
		return "u" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
	}

	/** Runs the main looper until done holds (at most ~10 s). */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/** The title of the alert dialog shown last, or "". */
	static String dialogTitle() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getTitle());
	}

	static void type(android.app.Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** A request to the account server: {status, body}; a POST when json is given. */
	static Object[] server(String path, String cookie, String json) throws Exception {
		HttpsURLConnection c = (HttpsURLConnection) new URL(SERVER + path).openConnection();
		if (cookie != null)
			c.setRequestProperty("Cookie", cookie);
		if (json != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		int status = c.getResponseCode();
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new Object[] {status, new String(in.readAllBytes(), StandardCharsets.UTF_8)};
		}
	}

	/** The profile the server holds for the session in cookie. */
	static JSONObject profile(String cookie) throws Exception {
		return new JSONObject((String) server("ProfileService.svc/profile", cookie, null)[1]);
	}

	/** An account made on the server beforehand, with the password "secret12". */
	static String register() throws Exception {
		String email = newEmail();
		server("RegistrationService.svc/register", null, new JSONObject().put("EmailAddress", email)
				.put("Password", "secret12").put("FirstName", "Ann").put("LastName", "Lee").put("HomeCountry", "US")
				.put("HomeState", "Massachusetts").put("AllowOffers", "Y").put("HomeAirport", "BOS").toString());
		return email;
	}

	/** The server's answer to a log-in with these credentials: 200 when they are right. */
	static int logIn(String email, String password) throws Exception {
		return (Integer) server("LoginHandler.ashx", null,
				new JSONObject().put("Email", email).put("Password", password).toString())[0];
	}
}

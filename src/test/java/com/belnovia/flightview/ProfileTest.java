/*
 * Opens the Profile screen the way Settings does, waits for its reading dialog to close, and
 * compares the fields with the account AccountFixture holds on the server. The first test edits
 * the name, airport and offers toggle, saves through the action mode's menu, and reads the profile
 * back with a new session. The second first writes an empty AllowOffers value to the server, then
 * checks the toggle and the home after the screen reads it.
 */
package com.belnovia.flightview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Settings -> My Profile shows the server's profile; a change saved there is what the server holds. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	@Test
	public void profileIsShownAndAChangeIsSavedToTheServer() throws Exception {
		String email = AccountFixture.logIn();
		Profile profile = open();

		assertEquals("Ann", text(profile, R.id.firstname));
		assertEquals(email, text(profile, R.id.email));
		assertEquals("MA", text(profile, R.id.home));
		assertEquals(true, ((ToggleButton) profile.findViewById(R.id.optin)).isChecked());

		((EditText) profile.findViewById(R.id.firstname)).setText("Bea");
		((EditText) profile.findViewById(R.id.airport)).setText("ORD");
		// The toggle starts checked, so this click turns offers off, which the server stores as N.
		profile.findViewById(R.id.optin).performClick();
		// The save runs through the menu of the action mode the screen opens in.
		profile.mActionMode.getMenu().performIdentifierAction(R.id.context_menu_save, 0);
		AccountFixture.await(() -> "Update Successful".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));

		assertEquals("Bea", text(profile, R.id.firstname));
		JSONObject held = new JSONObject(AccountFixture.call("ProfileService.svc/profile", null,
				AccountFixture.session(email, AccountFixture.PASSWORD)));
		assertEquals("Bea", held.getString("FirstName"));
		assertEquals("ORD", held.getString("HomeAirport"));
		assertEquals("N", held.getString("AllowOffers"));
		// The home was not edited, so it is still MA after the save.
		assertEquals("MA", held.getString("HomeState"));
		// the save keeps the stored log-in
		assertEquals(AccountFixture.PASSWORD, Util.readPreferences(profile).mPassword);
	}

	/** A profile read without an offers answer keeps the home. */
	@Test
	public void aProfileWithoutOffersKeepsItsHome() throws Exception {
		String email = AccountFixture.logIn();
		// Sending this body to the profile endpoint sets AllowOffers to an empty string before the
		// screen reads it.
		AccountFixture.call("ProfileService.svc/profile", "{\"AllowOffers\":\"\"}",
				AccountFixture.session(email, AccountFixture.PASSWORD));
		Profile profile = open();
		assertEquals("MA", text(profile, R.id.home));
		// An empty offers value reads as unchecked, and the home still reads MA.
		assertEquals(false, ((ToggleButton) profile.findViewById(R.id.optin)).isChecked());
	}

	/** Settings -> My Profile, once the screen, opening in edit mode, has read the profile ("Reading profile"). */
	private static Profile open() throws Exception {
		Activity settings = Robolectric.buildActivity(Settings.class).setup().get();
		settings.findViewById(R.id.myprofilelayout).performClick();
		Profile profile = Robolectric.buildActivity(Profile.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		// The reference is taken right after setup, so the wait follows this dialog.
		Dialog reading = ShadowDialog.getLatestDialog();
		AccountFixture.await(() -> !reading.isShowing());
		return profile;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}

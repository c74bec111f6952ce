/*
 * Drives the ManageEmails and AddEmail screens for an account that AccountFixture logs in. Each
 * change is checked both on screen and in the profile the server returns for a separate session
 * cookie. The main test walks from Settings through Profile to ManageEmails, adds an alternate,
 * makes it primary through the spinner and deletes the old address from the list. Other tests seed
 * the stored preferences with addresses the server lacks or lists as Facebook log-ins, check
 * refusal dialogs, and check that an answer arriving after AddEmail is destroyed shows no dialog.
 * Every wait polls the latest alert dialog's title.
 */
package com.belnovia.flightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** My Profile -> Manage e-mails -> Add: add an alternate, make it primary, delete the old one. */
@RunWith(RobolectricTestRunner.class)
public class ManageEmailsTest {

	@Test
	public void addMakePrimaryAndDeleteReachTheServer() throws Exception {
		String email = AccountFixture.logIn();
		// Prefixing the logged-in address gives a distinct alternate that no account holds yet.
		String alternate = "alt-" + email;
		// A separate server session, used only to read the profile directly, apart from the
		// screens.
		String cookie = AccountFixture.session(email, AccountFixture.PASSWORD);
		ActivityController<ManageEmails> manage = open();

		manage.get().findViewById(R.id.addalternatelayout).performClick();
		Activity add = Robolectric.buildActivity(AddEmail.class, shadowOf(manage.get()).getNextStartedActivity()).setup().get();
		((EditText) add.findViewById(R.id.email)).setText(alternate);
		add.findViewById(R.id.add).performClick();
		await("Email Added");
		// The server's alternate list now holds exactly the new address, compared in JSON array
		// form.
		assertEquals("[\"" + alternate + "\"]", profile(cookie).getJSONArray("AlternateEmails").toString());

		// Pausing and resuming lets ManageEmails reload its list, as it does on return from
		// AddEmail.
		manage.pause().resume(); // back from AddEmail: the list shows the new address
		ListView list = (ListView) manage.get().findViewById(R.id.emailaddresses);
		assertEquals(alternate, list.getAdapter().getItem(0));

		Spinner primary = (Spinner) manage.get().findViewById(R.id.primaryspinner);
		// the two-argument form: Robolectric's setSelection(int) reports a pick at once and again at layout
		primary.setSelection(indexOf(primary, alternate), false);
		await("Primary Email Changed");
		// The server's primary address is now the alternate.
		assertEquals(alternate, profile(cookie).getString("EmailAddress"));

		// The list is looked up again after the change, and the old primary is now the only
		// alternate, at position 0.
		list = (ListView) manage.get().findViewById(R.id.emailaddresses);
		assertEquals(email, list.getAdapter().getItem(0));
		// A tap on the row asks for confirmation, and the positive button confirms the delete.
		shadowOf(list).performItemClick(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await("Email address deleted");
		JSONObject held = profile(cookie);
		assertEquals(alternate, held.getString("EmailAddress"));
		assertEquals(0, held.getJSONArray("AlternateEmails").length());
		// A log-in with the deleted address now yields no session, so the delete removed it from
		// the account.
		assertNull(AccountFixture.session(email, AccountFixture.PASSWORD));
	}

	@Test
	public void aRefusedPrimaryChangeKeepsThePrimary() throws Exception {
		String email = AccountFixture.logIn();
		Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
		Util.FVPreferences prefs = Util.readPreferences(ctx);
		// An alternate the server does not hold, so the request to make it primary is refused.
		prefs.mAlternateEmails = "gone@example.com"; // no longer on the account
		Util.writePreferences(ctx, prefs);
		Activity manage = Robolectric.buildActivity(ManageEmails.class).setup().get();
		Spinner primary = (Spinner) manage.findViewById(R.id.primaryspinner);
		primary.setSelection(indexOf(primary, "gone@example.com"), false);
		await("Unable to Change Primary Email");
		// After the refusal, the spinner is read again and still shows the original primary.
		assertEquals(email, ((Spinner) manage.findViewById(R.id.primaryspinner)).getSelectedItem());
	}

	@Test
	public void addressInUseIsRefused() throws Exception {
		String email = AccountFixture.logIn();
		Activity add = Robolectric.buildActivity(AddEmail.class).setup().get();
		((EditText) add.findViewById(R.id.email)).setText(email);
		add.findViewById(R.id.add).performClick();
		await("Problem Addding Email");
		assertEquals("The email address is already in use.",
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
	}

	/** Add left while its request runs: the late answer shows nothing on the closed screen. */
	@Test
	public void aLateAnswerAfterLeavingAddShowsNothing() throws Exception {
		String email = AccountFixture.logIn();
		ActivityController<AddEmail> add = Robolectric.buildActivity(AddEmail.class).setup();
		((EditText) add.get().findViewById(R.id.email)).setText(email);
		add.get().findViewById(R.id.add).performClick();
		// The screen is destroyed right after the tap, before the request has answered.
		add.pause().stop().destroy();
		// About two seconds of looper idling gives any late answer time to arrive; no dialog may
		// appear, so dialogTitle stays empty.
		for (int i = 0; i < 40; i++) {
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		assertEquals("", AccountSteps.dialogTitle());
	}

	@Test
	public void facebookEmailIsNotDeleted() throws Exception {
		AccountFixture.logIn();
		Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
		// as a profile with two Facebook log-in addresses leaves them (UserDbApi joins them with ", ")
		Util.FVPreferences prefs = Util.readPreferences(ctx);
		prefs.mAlternateEmails = "fb1@example.com, fb2@example.com";
		prefs.mFacebookEmails = "fb1@example.com, fb2@example.com";
		Util.writePreferences(ctx, prefs);

		Activity manage = Robolectric.buildActivity(ManageEmails.class).setup().get();
		ListView list = (ListView) manage.findViewById(R.id.emailaddresses);
		// Position 1 is the second address of the comma-joined pair; tapping it must give the
		// Facebook Email dialog instead of a delete confirmation.
		shadowOf(list).performItemClick(1);
		assertEquals("Facebook Email", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}

	/** Settings -> My Profile -> Manage e-mails. */
	private static ActivityController<ManageEmails> open() throws Exception {
		// Follows the same path a user would, so ManageEmails gets the intent Profile builds, and
		// only after Profile's reading dialog has closed.
		Activity settings = Robolectric.buildActivity(Settings.class).setup().get();
		settings.findViewById(R.id.myprofilelayout).performClick();
		Activity profile = Robolectric.buildActivity(Profile.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		// Right after setup, the latest dialog is the profile's progress dialog; holding this
		// reference keeps the wait on that dialog even if others appear.
		Dialog reading = ShadowDialog.getLatestDialog();
		AccountFixture.await(() -> !reading.isShowing());
		profile.findViewById(R.id.manageemailslayout).performClick();
		return Robolectric.buildActivity(ManageEmails.class, shadowOf(profile).getNextStartedActivity()).setup();
	}

	private static void await(String title) throws Exception {
		// Waits until an alert dialog exists and has the given title; String.valueOf turns a null
		// title into "null", which matches none of the titles used.
		AccountFixture.await(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && title.equals(String.valueOf(shadowOf(d).getTitle()));
		});
	}

	/**
	 * A linear search over the spinner's items by equals, giving -1 when the item is absent.
	 */
	private static int indexOf(Spinner spinner, String item) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (item.equals(spinner.getItemAtPosition(i))) {
				return i;
			}
		}
		return -1;
	}

	private static JSONObject profile(String cookie) throws Exception {
		// Reads the profile from ProfileService.svc/profile with the given cookie; the null
		// argument is passed as it stands.
		return new JSONObject(AccountFixture.call("ProfileService.svc/profile", null, cookie));
	}
}

/*
 * Reaches Settings from the main screen's Options tab and checks each setting against the stored
 * preferences. The first test toggles codeshares, switches units to metric through a dialog,
 * checks that the vibrate row opens the alert channel's system settings, and logs out. The second
 * creates the alert channel with no sound before Settings opens, and expects the sound row to read
 * None.
 */
package com.belnovia.flightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Options tab -> Settings: codeshares, units, notification rows, log out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsAreStoredAndLogOutClearsTheLogIn() throws Exception {
		String email = AccountFixture.logIn();
		FlightViewPhoneActivity main = Robolectric.buildActivity(FlightViewPhoneActivity.class).setup().get();
		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
		ShadowLooper.idleMainLooper();
		shadowOf((ListView) main.findViewById(R.id.options_list)).performItemClick(2);
		Settings settings = Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals(email, text(settings, R.id.user));

		CheckBox codeshares = (CheckBox) settings.findViewById(R.id.codeshares);
		codeshares.performClick();
		// Whatever its starting value, the checkbox state after the click must equal the stored
		// preference.
		assertEquals(codeshares.isChecked(), Util.readPreferences(settings).mShowCodeshares);

		// Units start imperial.
		assertEquals(settings.getString(R.string.imperial), text(settings, R.id.units));
		settings.findViewById(R.id.unitslayout).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog units = ShadowAlertDialog.getLatestAlertDialog();
		units.findViewById(R.id.radio_unitsmetric).performClick();
		units.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// After the metric pick, mUnits reads false.
		assertFalse(Util.readPreferences(settings).mUnits);
		assertEquals(settings.getString(R.string.metric), text(settings, R.id.units));

		// both notification rows show the alert channel and open its system settings
		assertEquals("Default notification sound", text(settings, R.id.notificationssound));
		// The default alert channel shows vibration as on.
		assertTrue(((CheckBox) settings.findViewById(R.id.notificationsvibrate)).isChecked());
		settings.findViewById(R.id.notificationsvibratelayout).performClick();
		Intent channel = shadowOf(settings).getNextStartedActivity();
		assertEquals(android.provider.Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, channel.getAction());
		// The started intent names the id of the channel Util.getChannel returns.
		assertEquals(Util.getChannel(settings).getId(), channel.getStringExtra(android.provider.Settings.EXTRA_CHANNEL_ID));

		settings.findViewById(R.id.logout).performClick();
		Util.FVPreferences prefs = Util.readPreferences(settings);
		// Joining the three fields checks in one assertion that all are empty; a null field would
		// appear as "null" and fail.
		assertEquals("", prefs.mEmail + prefs.mPassword + prefs.mCookie);
		assertFalse(Util.loggedIn(settings));
		assertEquals(View.VISIBLE, settings.findViewById(R.id.loginlayout).getVisibility());
		assertEquals("Logged Out", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
	}

	@Test
	public void silentAlertChannelShowsNoSound() {
		Context ctx = org.robolectric.RuntimeEnvironment.getApplication();
		// the user picked "None" in the channel's system settings
		NotificationChannel silent = new NotificationChannel(Util.CHANNEL_ID, "Flight alerts",
				NotificationManager.IMPORTANCE_DEFAULT);
		// Both arguments null leave the channel silent, and it is created before Settings reads
		// it.
		silent.setSound(null, null);
		ctx.getSystemService(NotificationManager.class).createNotificationChannel(silent);

		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		assertEquals("None", text(settings, R.id.notificationssound));
	}

	private static String text(Settings s, int id) {
		return ((TextView) s.findViewById(id)).getText().toString();
	}
}

/*
 * Delivers ACTION_PACKAGE_REPLACED as the system would, first for another package and then for the
 * app's own. It checks through AppPreferences that only the second moves the stored version to
 * previous and records the running one.
 */
package com.belnovia.receivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;

import com.belnovia.common.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The package-replaced broadcast for this app records the version it upgraded from. */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeTest {

	/** As the system delivers it: to each manifest receiver whose filter takes the broadcast. */
	private static void packageReplaced(Context ctx, String pkg) {
		Intent i = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + pkg));
		// Resolves the manifest receivers for the package URI, and the first match must be
		// AppUpgradeBroadcastReceiver.
		ActivityInfo r = ctx.getPackageManager().queryBroadcastReceivers(i, 0).get(0).activityInfo;
		assertEquals(AppUpgradeBroadcastReceiver.class.getName(), r.name);
		// Naming the class makes the broadcast explicit, and idling the looper then runs
		// onReceive.
		ctx.sendBroadcast(i.setClassName(r.packageName, r.name));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void upgradeOfThisPackageRecordsPreviousAndCurrentVersion() {
		Context ctx = RuntimeEnvironment.getApplication();
		AppPreferences.setCurrentAppVersion(ctx, "0.9");

		packageReplaced(ctx, "com.example.other");
		assertNull(AppPreferences.getPreviousAppVersion(ctx));

		// With "0.9" stored, the app's own package moves it to previous and stores "1.0" as
		// current.
		packageReplaced(ctx, "com.belnovia.flightview_elite");
		assertEquals("0.9", AppPreferences.getPreviousAppVersion(ctx));
		assertEquals("1.0", AppPreferences.getCurrentAppVersion(ctx));
	}
}

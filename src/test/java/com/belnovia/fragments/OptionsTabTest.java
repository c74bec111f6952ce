/*
 * Drives the main screen's fifth tab under Robolectric and checks that each row of its list starts
 * the expected activity, and that the opened screen shows its expected content. options() builds
 * the main activity on first use, selects tab index 4 and idles the main looper. open() taps a row
 * on that same activity, asserts the class named by the next started intent, and builds the target
 * from that intent so its extras arrive. JUnit makes a new instance for each test method, so mMain
 * is shared only within one test.
 */
package com.belnovia.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnovia.fcm.FvFcmListenerService;
import com.belnovia.flightview.AboutFlightView;
import com.belnovia.flightview.FlightViewPhoneActivity;
import com.belnovia.flightview.Help;
import com.belnovia.flightview.HelpScreen;
import com.belnovia.flightview.PrivacyPolicy;
import com.belnovia.flightview.R;
import com.belnovia.flightview.Settings;
import com.belnovia.flightview.Support;
import com.belnovia.flightview.TermsOfUse;
import com.belnovia.flightview.Util;
import com.google.android.material.tabs.TabLayout;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The Options tab's rows, each opening its page. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTabTest {

	private FlightViewPhoneActivity mMain;

	/** The Options tab's list, reached from the main screen. */
	private ListView options() {
		if (mMain == null) {
			mMain = Robolectric.buildActivity(FlightViewPhoneActivity.class).setup().get();
			((TabLayout) mMain.findViewById(R.id.tabs)).getTabAt(4).select();
			// Runs the work queued by the tab selection on the paused main looper before the list
			// is looked up.
			ShadowLooper.idleMainLooper();
		}
		return (ListView) mMain.findViewById(R.id.options_list);
	}

	/** Taps an Options row and starts the screen it opens. */
	private <T extends Activity> T open(int row, Class<T> cls) {
		shadowOf(options()).performItemClick(row);
		// Pops the oldest started intent not yet read; if the row started nothing it is null and
		// the next line fails with a NullPointerException.
		Intent next = shadowOf(mMain).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	@Test
	public void eliteEditionHasNoUpgradeRow() {
		ListView list = options();
		// The adapter's count includes footer views, so subtracting them leaves the item rows:
		// six, at positions 0 to 5, with the About row last at 5.
		assertEquals(6, list.getAdapter().getCount() - list.getFooterViewsCount());
		assertEquals("About FlightView", list.getAdapter().getItem(5));
		// Position 6 lies past the six rows, so a click there must start nothing.
		shadowOf(list).performItemClick(6);
		assertNull(shadowOf(mMain).getNextStartedActivity());
	}

	@Test
	public void helpTopicOpensItsPage() {
		Help help = open(0, Help.class);
		ListView topics = (ListView) help.findViewById(R.id.options_list);
		assertEquals(help.getString(R.string.flighttrackingterms), topics.getAdapter().getItem(3));
		shadowOf(topics).performItemClick(3);
		// The intent started by the topic tap is passed straight in, so HelpScreen gets whatever
		// extras choose the topic.
		HelpScreen page = Robolectric.buildActivity(HelpScreen.class, shadowOf(help).getNextStartedActivity()).setup().get();

		ExpandableListView qa = (ExpandableListView) page.findViewById(R.id.help_list);
		// Groups and children are maps whose "data" key holds the shown text: group 0 is the
		// question heading and child (0, 0) is its answer.
		assertEquals("Scheduled", ((Map<?, ?>) qa.getExpandableListAdapter().getGroup(0)).get("data"));
		assertTrue(((Map<?, ?>) qa.getExpandableListAdapter().getChild(0, 0)).get("data").toString().contains("airline's schedule"));
	}

	@Test
	public void supportShowsInfoAndEmailsSupport() throws Exception {
		Support support = open(1, Support.class);
		assertEquals(Util.getAppVersion(support), ((TextView) support.findViewById(R.id.softwareversion)).getText().toString());
		assertTrue(((TextView) support.findViewById(R.id.deviceInfo)).getText().toString().contains("Android version"));

		((TabLayout) support.findViewById(R.id.tabs)).getTabAt(Support.TAB_NOTIFICATIONS).select();
		ShadowLooper.idleMainLooper();
		shadowOf(support).clickMenuItem(R.id.menu_email);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The started intent is a chooser, and Intent.createChooser stores the real send intent
		// under EXTRA_INTENT, which is read back here.
		Intent send = shadowOf(support).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@helpdesk.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("FlightView Elite " + Util.getAppVersion(support), send.getStringExtra(Intent.EXTRA_SUBJECT));
		// a mail app that takes plain text is offered
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		// MATCH_DEFAULT_ONLY keeps only filters with CATEGORY_DEFAULT, so without this category
		// the query below would find nothing.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		shadowOf(support.getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(support.getPackageManager()).addIntentFilterForActivity(mail, filter);
		// A count of one shows the send intent carries ACTION_SEND and a MIME type the text/plain
		// filter accepts, and that no other registered activity takes it.
		assertEquals(1, support.getPackageManager().queryIntentActivities(send, PackageManager.MATCH_DEFAULT_ONLY).size());
	}

	/** Without push, Support's Notifications tab says what the device is missing. */
	@Test
	public void supportWithoutPushSaysRequirementsAreMissing() {
		Context ctx = RuntimeEnvironment.getApplication();
		// Removing the listener service from Robolectric's package manager must happen before
		// Support is opened, so the Notifications tab sees it missing when it builds its message.
		shadowOf(ctx.getPackageManager()).removeService(new ComponentName(ctx, FvFcmListenerService.class));
		Support support = open(1, Support.class);
		((TabLayout) support.findViewById(R.id.tabs)).getTabAt(Support.TAB_NOTIFICATIONS).select();
		ShadowLooper.idleMainLooper();
		assertTrue(((TextView) support.findViewById(R.id.pushMessage)).getText().toString()
				.startsWith("Your device is missing 1 or more requirements"));
	}

	/** Support closed before its page was ever shown. */
	@Test
	public void supportClosedAtOnce() {
		// Built without an intent and destroyed straight after create, with no start or resume;
		// the test passes if destroy does not throw.
		Robolectric.buildActivity(Support.class).create().destroy();
	}

	@Test
	public void pageRowsOpenTheirPages() throws Exception {
		assertEquals(android.view.View.VISIBLE, open(2, Settings.class).findViewById(R.id.loginlayout).getVisibility());
		// The three arrays are parallel: index i gives the page opened by row 3 + i, the id of its
		// WebView and the URL it must load.
		Class<?>[] pages = { TermsOfUse.class, PrivacyPolicy.class, AboutFlightView.class };
		int[] views = { R.id.webview, R.id.privacypolicy, R.id.about_view };
		String[] urls = { "file:///android_asset/termsofuse.html", "https://www.app-site.example/privacy-policy/",
				"file:///android_asset/about.html" };
		for (int i = 0; i < 3; i++) {
			@SuppressWarnings("unchecked")
			Activity page = open(3 + i, (Class<Activity>) pages[i]);
			assertEquals(urls[i], shadowOf((WebView) page.findViewById(views[i])).getLastLoadedUrl());
			if (urls[i].startsWith("file:///android_asset/")) {
				// The asset prefix is 22 characters long, so for the about page substring(22)
				// leaves "about.html"; available() above zero shows the asset exists and is
				// non-empty. The https row skips this check.
				assertTrue(page.getAssets().open(urls[i].substring(22)).available() > 0);
			}
		}
	}
}

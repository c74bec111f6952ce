package com.belnovia.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.belnovia.common.LoginState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsRecordingTest {

	@Test
	public void screensAndEventsCarryLoginStateAndHitInfo() {
		Context ctx = RuntimeEnvironment.getApplication();
		AnalyticsUtil au = AnalyticsUtil.getInstance(ctx);
		au.setEnabled(true);
		au.setLoginState(LoginState.LOGGED_IN);
		final HitInfo info = new HitInfo();
		info.setAirlineCode("AA");
		info.setDepartureAirportCode("BOS");
		au.recordScreen(new RecordableScreen() {
			public String getAnalyticsScreenName() { return "Single Flight"; }
			public HitInfo getAnalyticsHitInfo() { return info; }
		});
		au.setLoginState(LoginState.NOT_LOGGED_IN);
		au.recordUserInteraction("tap", "share", null);

		List<Map<String, String>> hits = au.getGoogleAnalyticsTracker().getSentHits();
		Map<String, String> screen = hits.get(hits.size() - 2);
		assertEquals("screenview", screen.get("&t"));
		assertEquals("Single Flight", screen.get("&cd"));
		assertEquals("Logged In", screen.get("&cd1"));
		assertEquals("AA", screen.get("&cd2"));
		assertEquals("BOS", screen.get("&cd3"));
		assertNull(screen.get("&cd4"));
		Map<String, String> event = hits.get(hits.size() - 1);
		assertEquals("User", event.get("&ec"));
		assertEquals("tap", event.get("&ea"));
		assertEquals("share", event.get("&el"));
		assertEquals("Not Logged In", event.get("&cd1"));
	}
}

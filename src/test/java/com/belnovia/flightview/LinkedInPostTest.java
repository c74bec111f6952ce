/*
 * Drives the LinkedInPost screen through an OAuth callback intent and checks the outcome through
 * the LinkedInUtil singleton, Robolectric's toast shadow and the updates LinkedInApiClient
 * records. The post helper opens the screen from the callback, taps Post and pumps the main looper
 * until the progress dialog closes. A callback from the request token's authorization URL signs in
 * and posts the saved message, while a wrong verifier posts nothing and leaves the screen open.
 */
package com.belnovia.flightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.belnovia.common.LinkedInUtil;
import com.google.code.linkedinapi.client.LinkedInApiClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Back from LinkedIn's sign-in, the post screen gets its access token and posts the message. */
@RunWith(RobolectricTestRunner.class)
public class LinkedInPostTest {

	/** Opens the screen the OAuth callback URL resolves to, taps Post and waits for the post to end. */
	private static LinkedInPost post(String callbackUrl) throws Exception {
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(callbackUrl));
		LinkedInPost a = Robolectric.buildActivity(LinkedInPost.class, callback).setup().get();
		// Checks that the manifest resolves the callback URL to LinkedInPost, so this step depends
		// on the activity's intent filter and not only on the explicit build.
		assertEquals(LinkedInPost.class.getName(),
				a.getPackageManager().resolveActivity(callback, 0).activityInfo.name);
		a.findViewById(R.id.post).performClick();
		// Polls at most 200 times with 50 ms sleeps, about ten seconds, idling the main looper so
		// work posted to it runs; the loop ends early once the latest dialog is hidden.
		for (int i = 0; i < 200 && ShadowDialog.getLatestDialog().isShowing(); i++) { // the post's progress
			ShadowLooper.idleMainLooper();
			Thread.sleep(50);
		}
		return a;
	}

	@Test
	public void callbackSignsInAndPostsTheMessage() throws Exception {
		LinkedInUtil linkedIn = LinkedInUtil.getInstance();
		// The message set here is expected back both in the screen's status field and as the last
		// posted update.
		linkedIn.setSavedMessage("Tracking AA 100 JFK to LAX");
		// the service sends the user back to its authorization URL's callback with the verifier
		LinkedInPost a = post(linkedIn.getRequestToken().getAuthorizationUrl());

		assertEquals("Tracking AA 100 JFK to LAX", ((EditText) a.findViewById(R.id.status)).getText().toString());
		assertTrue(linkedIn.isAuthenticated(a));
		assertEquals("Posted to LinkedIn successfully.", ShadowToast.getTextOfLatestToast());
		// The recorded list grows across tests, so only its last entry is compared.
		java.util.List<String> posted = LinkedInApiClient.getPostedUpdates();
		assertEquals("Tracking AA 100 JFK to LAX", posted.get(posted.size() - 1));
		assertTrue(a.isFinishing());
	}

	@Test
	public void wrongVerifierPostsNothing() throws Exception {
		// The count taken before the attempt is compared with the count after it, so posts from
		// earlier tests do not matter.
		int before = LinkedInApiClient.getPostedUpdates().size();
		LinkedInPost a = post("oauth://com.belnovia.linkedin.oauth?oauth_verifier=0");

		assertFalse(LinkedInUtil.getInstance().isAuthenticated(a));
		// Two toasts appear: the failed log-in one earlier, and the post error as the latest.
		assertTrue(ShadowToast.showedToast("LinkedIn login failed.  Please try authorizing again."));
		assertEquals("Error posting to LinkedIn.  Please try authorizing again.", ShadowToast.getTextOfLatestToast());
		assertEquals(before, LinkedInApiClient.getPostedUpdates().size());
		assertFalse(a.isFinishing());
	}
}

/*
 * Registers an account, resets its password through ForgotPassword opened from Login, and takes
 * the new password from the mail standin.AccountServer recorded. It then checks that the old
 * password gets 401 and that the same Login screen logs in with the new one.
 */
package com.belnovia.flightview;

import static com.belnovia.flightview.AccountSteps.await;
import static com.belnovia.flightview.AccountSteps.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Login -> ForgotPassword against the stand-in account server, then log in with the mailed password. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

	@Before
	public void setUp() throws Exception {
		standin.StandInServer.start();
	}

	@Test
	public void theMailedPasswordLogsIn() throws Exception {
		String email = AccountSteps.register();
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.forgotpassword).performClick();
		ForgotPassword forgot = Robolectric.buildActivity(ForgotPassword.class,
				shadowOf(login).getNextStartedActivity()).setup().get();
		type(forgot, R.id.email, email);
		forgot.findViewById(R.id.send).performClick();
		await(() -> AccountSteps.dialogTitle().equals("Password Reset"));
		// The confirmation dialog is dismissed before waiting for ForgotPassword to finish.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		await(forgot::isFinishing);

		String mail = standin.AccountServer.mail(email);
		// The new password is taken as the mail's last space-separated word; a mail with no spaces
		// would yield the whole text.
		String password = mail.substring(mail.lastIndexOf(' ') + 1);
		assertEquals(401, AccountSteps.logIn(email, "secret12")); // the old one no longer works
		// The original Login instance is reused, and its fields are typed into again.
		type(login, R.id.email, email);
		type(login, R.id.password, password);
		login.findViewById(R.id.login).performClick();
		await(login::isFinishing);
		assertTrue(Util.loggedIn(login));
	}
}

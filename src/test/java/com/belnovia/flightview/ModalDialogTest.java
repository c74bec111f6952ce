package com.belnovia.flightview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ModalDialogTest {

	@Test
	public void showsMessageAndReturnsPressedButtonWithExtras() {
		Intent i = new Intent().putExtra(ModalDialog.MESSAGE, "Flight not found")
				.putExtra(ModalDialog.BUTTON, "OK").putExtra("trip", "7");
		ActivityController<ModalDialog> c = Robolectric.buildActivity(ModalDialog.class, i).setup();
		AlertDialog ad = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Flight not found", ((TextView) ad.findViewById(android.R.id.message)).getText().toString());

		ad.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Activity a = c.get();
		assertEquals(ModalDialog.BUTTON_PRESSED, org.robolectric.Shadows.shadowOf(a).getResultCode());
		assertEquals("7", org.robolectric.Shadows.shadowOf(a).getResultIntent().getStringExtra("trip"));
	}
}

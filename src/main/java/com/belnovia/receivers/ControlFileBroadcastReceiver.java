package com.belnovia.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Receiver for the control file alarms
 * 
 */
public class ControlFileBroadcastReceiver extends BroadcastReceiver
{
	private static final String TAG = ControlFileBroadcastReceiver.class.getSimpleName();

	/*-------- PUBLIC -----------------------------------------------------*/
	/**
	 * Receives-- for the control file alarms-- and then sets a lock on the device
	 * and picks up the rest of the work in the ControlFileIntentService class.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) 
	{
		Log.d(TAG, "onReceive() - received intent: " + intent);
		
		// The extended class is only referenced on SDK 5 and later, so its onStartCommand override
		// is never loaded on older devices. Both branches take the locks before starting the
		// service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
			//the extended service relies on onStartCommand, available from SDK 5
			ControlFileExtendedIntentService.runIntentInService(context, intent);
		} else {
			ControlFileIntentService.runIntentInService(context, intent);
		}
		// Since all our work is picked up in extended classes, we can set the result immediately
		setResult(Activity.RESULT_OK, null, null);
	}
}

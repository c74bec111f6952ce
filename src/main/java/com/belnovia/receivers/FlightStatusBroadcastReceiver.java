package com.belnovia.receivers;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.belnovia.flightview.Util;

/*
 * 1) Alarms that are set with the AlarmManager come back in on the main
 * thread of your process, in the BroadcastReceiver's onReceive() call,
 * so that method must not block.
 * 
 * 2) The AlarmManager wakes the device up out of standby only long enough
 * for your BroadcastReceiver.onReceive() to be called. The device may go
 * back into standby after you return, so we need additional locking during
 * the service work to ensure that we don't lose any of the work in progress.
 */


/**
 * Receiver for the flight status update alarms
 * 
 */
public class FlightStatusBroadcastReceiver extends BroadcastReceiver 
{
	private static final String TAG = FlightStatusBroadcastReceiver.class.getSimpleName();
	/*-------- PUBLIC --------------------------------------------------*/
	/**
	 * Receives-- for the airport info & flight status alarms-- and then sets a lock
	 * on the device and picks up the rest of the work in the FlightStatusIntentService.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) 
	{
		Log.d(TAG, "onReceive() - received intent: " + intent);

		// When this is true, as the log puts it, push is enabled: the alarm is dropped, no locks
		// are taken, no service starts and no result is set.
		if(!Util.isFcmCapable(context)){
			// The extended class is only referenced on SDK 5 and later, so its onStartCommand
			// override is never loaded on older devices.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
				//the extended service relies on onStartCommand, available from SDK 5
				FlightStatusExtendedIntentService.runIntentInService(context, intent);
			} else {
				FlightStatusIntentService.runIntentInService(context, intent);
			}
			// Since all our work is picked up in extended classes, we can set the result immediately
			setResult(Activity.RESULT_OK, null, null);
		}
		else{
			Log.d(TAG, "push enabled, ignored intent");
		}
		
	}

} // End class FlightStatusBroadcastReceiver

package com.belnovia.receivers;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receiver for the flight status update alarms. Since this class extends FlightStatusIntentService
 * and overrides a public method of its superclass, we can use to conditionally load 
 * SDK-dependent code into the virtual machine. 
 * In particular, we need to override onStartCommand, which works in SDK version 5
 * and higher. 
 * 
 */
public class FlightStatusExtendedIntentService extends FlightStatusIntentService{

	/*-------- PACKAGE LOCAL ------------------------------------------------*/
	/**
	 * Acquires the wake and wifi locks and starts the service.
	 * @param context the application context
	 * @param intent broadcast intent
	 */
	static void runIntentInService(Context context, Intent intent)
	{
		// Locks are taken before startService because the device may sleep once the receiver
		// returns; onHandleIntent releases them.
		acquireLocks(context);
		// The broadcast intent itself is redirected to this service, so its action and extras
		// arrive unchanged.
		intent.setClassName(context, FlightStatusExtendedIntentService.class.getName());
		context.startService(intent);
	}

	// Constructor
	public FlightStatusExtendedIntentService() {
		// Intent re-delivery makes sure that if the service gets terminated
		// in the middle of its work, Android brings the service back up
		// and re-delivers the intent.
		this.setIntentRedelivery(true); // <---- Make sure Service survives Service shut down.
	}
	
	/*-------- PUBLIC -----------------------------------------------------*/
	/**
	 * The handler used when a new Service Intent is posted. Unlike super class this one
	 * reacquires the locks when an intent is re-delivered after the service was killed.
	 * The locks are released in onHandleIntent().
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Log.d(TAG, "onStartCommand() - begin");

		// A redelivered intent comes from a new process, where the static lock fields start out
		// null and no lock is held.
		if (((flags & START_FLAG_REDELIVERY) != 0)) { 
			// Service is being restored by Android after having been 
			// previously killed, so the locks were released or lost
			// in the previous run.
			Log.d(TAG, "onStartCommand() - service started after crash, reacquiring locks");

			acquireLocks(getApplicationContext());
		}
		else {
			Log.d(TAG, "onStartCommand() - regular start, no need to acquire locks");

			// Locks were already acquired in runIntentInService().
		}
		
		// START_REDELIVER_INTENT makes the system re-deliver this intent
		// if the service is killed before the work is done.
		super.onStartCommand(intent, flags, startId);
		Log.d(TAG, "onStartCommand() - end");
		// super.onStartCommand queues the intent for the worker thread. This value replaces its
		// result so the system restarts the service and redelivers the intent if it is killed
		// mid-work.
		return START_REDELIVER_INTENT;
	}

}

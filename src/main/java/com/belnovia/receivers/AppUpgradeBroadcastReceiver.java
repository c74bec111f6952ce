package com.belnovia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.belnovia.common.AppPreferences;

/**
 * This class handles the application package replaced
 * broadcast intent. We use this to perform an upgrade, if needed.
 * 
 */
public class AppUpgradeBroadcastReceiver extends BroadcastReceiver 
{
	private static final String TAG = AppUpgradeBroadcastReceiver.class.getSimpleName();

	/**-------- PUBLIC -------------------------------------------------------*/
	/**
	 * This is called when the Intent.ACTION_PACKAGE_REPLACED intent
	 * is broadcast from the operation system to notify the application
	 * of a package that is being replaced.
	 */
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		//this receiver is called for every package replaced, so we need to check to make sure it's flightview that was replaced
		if(intent.getDataString().contains("com.belnovia.flightview")){
			Log.d(TAG, "upgrade receiver called, matching data string for flightview: " + intent.getDataString());
			// The stored version is read before setCurrentAppVersion below replaces it, so it still
			// holds the version recorded by the previous install.
			String previousVersion = AppPreferences.getCurrentAppVersion(context);
			if ( previousVersion == null ) {
				Log.d(TAG, "onReceive() - No current version in preferences, assuming upgrading from: 1.0.0");
				// With no stored version, handleUpgrade always receives a non-null
				// previousVersion.
				previousVersion = "1.0.0";
			}
			AppPreferences.setPreviousAppVersion(context, previousVersion);
			Log.d(TAG, "previous app version set to: "+previousVersion);
			// Stays null if the package lookup fails, so handleUpgrade can receive a null
			// newVersion.
			String upgradeVersion = null;
			try
			{
				PackageManager packageManager = context.getPackageManager();
				PackageInfo packinfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
				upgradeVersion = packinfo.versionName;
				AppPreferences.setCurrentAppVersion(context, upgradeVersion);
				Log.d(TAG, "current app version set to: "+upgradeVersion);
			}
			catch (PackageManager.NameNotFoundException nnfe)
			{
				// The new version stays unknown
				Log.e(TAG, "Cannot find package info", nnfe);
			}

			// Runs even when the new version is unknown; the previous version has already been
			// stored at this point.
			handleUpgrade(context, upgradeVersion, previousVersion);
		}
	}

	/**-------- PROTECTED ----------------------------------------------------*/
	//These are meant to be overridden when there are changes that result in
	//an upgrade from version to version. For instance, clearing a cache or
	//preferences that users may have set, etc.
	protected void handleUpgrade(Context context, String newVersion, String previousVersion)
	{
		//lexicographic comparison of the previous version against 2.8.0
		//updateFrom < 0 if previous is less than 2.8.0
		//updateFrom == 0 if previous is equal to 2.8.0
		//updateFrom > 0 if previous is greater than 2.8.0
		int updateFrom = previousVersion.compareTo("2.8.0");
	}

}

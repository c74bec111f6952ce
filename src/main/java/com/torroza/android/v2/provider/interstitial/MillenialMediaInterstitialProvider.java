/*
 * Requests a Millennial Media interstitial on the UI thread of the Activity passed to getAd,
 * attaches targeting values built by createMetaData, and reports the outcome through
 * fireAdReceived or fireAdFailed. The instance is itself the SDK's RequestListener, so its
 * callbacks read the context, task and interstitial fields that getAd sets. display shows only an
 * ad that is already cached. Opening and closing the overlay turn global ad serving off and back
 * on, and fire the display and dismissal events; taps record clicks.
 */
package com.torroza.android.v2.provider.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.millennialmedia.android.MMAd;
import com.millennialmedia.android.MMException;
import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.RequestListener;
import com.torroza.android.TorrozaAdManager;
import com.torroza.android.internal.TorrozaGlobalHandler;
import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.reports2.ReportManager;
import com.torroza.android.v2.Task;
import com.torroza.android.v2.provider.BaseProvider;

import java.util.HashMap;
import java.util.Map;

public final class MillenialMediaInterstitialProvider extends BaseProvider
        implements InterstitialProvider, RequestListener {
	private final static String TAG = "MillenialMediaInterstitialProvider";
	
	private MMInterstitial fetchAvailableDisplayInterstitial;
	Context context;
	Task task;
        
	public MillenialMediaInterstitialProvider() {
        TorrozaLog.d(TAG, "entering constructor");
		isSdkInitialized = true;
    }

	@Override
	public String getProviderId() {
		return "MILLENNIAL";
	}

	@Override
	public synchronized void getAd(final Context context, final Task task) {
        TorrozaLog.d(TAG, "entering getAd");
		
		// Stored before the checks because display and every listener callback read these fields;
		// display casts context to Activity, so getAd must run before it.
		this.context = context;
		this.task = task;
		
		// Fails at once when the SDK flag is off, an input is null, or the device runs below
		// GINGERBREAD_MR1; past this point the context must be an Activity for the cast.
		if (!isSdkInitialized || context == null || task == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
			fireAdFailed(task);
			return;
		}
		
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				fetchAvailableDisplayInterstitial = new MMInterstitial(context);
				fetchAvailableDisplayInterstitial.setApid(task.adTag.siteId);

				Map<String, String> metaData = createMetaData();

				MMRequest request = new MMRequest();
				request.setMetaValues(metaData);
				
				fetchAvailableDisplayInterstitial.setMMRequest(request);
				fetchAvailableDisplayInterstitial.setListener(MillenialMediaInterstitialProvider.this);
				
				// An ad that is already cached is reported at once without a new fetch; otherwise
				// fetch reports later through requestCompleted or requestFailed.
				if (fetchAvailableDisplayInterstitial.isAdAvailable()) {
					fireAdReceived(task);
				}
				else {
					fetchAvailableDisplayInterstitial.fetch();
				}
			}
		});
	}
	
	@Override
	public void cancel() {
	}

	@Override
	public void display(final Task task) {
		((Activity)context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Uses the interstitial built by the latest getAd; when no ad is cached nothing is
				// shown and no failure is reported.
				MMInterstitial displayInterstitial = fetchAvailableDisplayInterstitial;
				if (displayInterstitial.isAdAvailable()) {
					displayInterstitial.display();
					// the listener creates the display event
				}
			}
		});
	}

	@Override
	public void MMAdOverlayClosed(MMAd paramMMAd) {
		TorrozaLog.d(TAG, ">>>> MMAdOverlayClosed <<<<");
		
		// Re-enables the global ad serving that MMAdOverlayLaunched turned off, so other ads are
		// paused only while the overlay is open.
		TorrozaGlobalHandler.setGlobalAdServingEnabled(true);
		fireAdDismissed(task);		
	}

	@Override
	public void MMAdOverlayLaunched(MMAd paramMMAd) {
		TorrozaLog.d(TAG, ">>>> MMAdOverlayLaunched <<<<");		
		
		// The display event is counted here, when the overlay actually opens, rather than when
		// display is called.
		TorrozaGlobalHandler.setGlobalAdServingEnabled(false);
		ReportManager.addDisplayEvent(task.adService, task);
	}

	@Override
	public void MMAdRequestIsCaching(MMAd paramMMAd) {
		TorrozaLog.d(TAG, ">>>> MMAdRequestIsCaching <<<<");		
	}

	@Override
	public void onSingleTap(MMAd paramMMAd) {
		TorrozaLog.d(TAG, ">>>> onSingleTap <<<<");		
		// Every tap adds a click event; unlike the VAST provider, there is no once-only guard
		// here.
		ReportManager.addClickEvent(task.adService, task);
	}

	@Override
	public void requestCompleted(MMAd MMad) {
		TorrozaLog.d(TAG, ">>>> requestCompleted <<<<");		

		// A null ad produces neither a received nor a failed callback.
		if (MMad != null) {
			fireAdReceived(task);	
		}
	}

	@Override
	public void requestFailed(MMAd MMad, MMException paramMMException) {
		TorrozaLog.d(TAG, ">>>> requestFailed <<<<");		
		TorrozaLog.e(TAG, paramMMException.getLocalizedMessage());

		fireAdFailed(task);
	}	

	/***********************************
	 * Targeting profile
	 ***********************************/
	
    /**
     * Create meta data for ad request taking values from global ad manager
     */
    protected Map<String, String> createMetaData() {
        // Gender, marital and ethnicity keys are added only when the value matches one of the
        // listed constants, so an unmatched value leaves the key out. Age, income, children, zip
        // and keywords are always put, the last two as returned, which a HashMap allows even when
        // they are null.
        Map<String, String> metaData = new HashMap<String,String>();

        // AGE
        metaData.put("age", Integer.toString(TorrozaAdManager.getAge()));

        // GENDER
        if (TorrozaAdManager.getGender() == TorrozaAdManager.Gender.Male) {
            metaData.put("gender", "male");
        } else if (TorrozaAdManager.getGender() == TorrozaAdManager.Gender.Female) {
            metaData.put("gender", "female");
        } else if (TorrozaAdManager.getGender() == TorrozaAdManager.Gender.Other) {
            metaData.put("gender", "other");
        }
       
        // ZIP
        metaData.put("zip", TorrozaAdManager.getPostalCode());

        // MARITAL STATUS
        if (TorrozaAdManager.getMarital() == TorrozaAdManager.MaritalStatus.Married) {
            metaData.put("marital", "married");
        } else if (TorrozaAdManager.getMarital() == TorrozaAdManager.MaritalStatus.Single) {
            metaData.put("marital", "single");
        } else if (TorrozaAdManager.getMarital() == TorrozaAdManager.MaritalStatus.Other) {
            metaData.put("marital", "other");
        } else if (TorrozaAdManager.getMarital() == TorrozaAdManager.MaritalStatus.Divorced) {
            metaData.put("marital", "divorced");
        }

        // ETHNICITY
        if (TorrozaAdManager.getEthnicity() == TorrozaAdManager.Ethnicity.African_American) {
            metaData.put("ethnicity", "black");
        } else if (TorrozaAdManager.getEthnicity() == TorrozaAdManager.Ethnicity.Asian) {
            metaData.put("ethnicity", "asian");
        } else if (TorrozaAdManager.getEthnicity() == TorrozaAdManager.Ethnicity.Hispanic) {
            metaData.put("ethnicity", "hispanic");
        } else if (TorrozaAdManager.getEthnicity() == TorrozaAdManager.Ethnicity.Other) {
            metaData.put("ethnicity", "other");
        } else if (TorrozaAdManager.getEthnicity() == TorrozaAdManager.Ethnicity.White) {
            metaData.put("ethnicity", "white");
        }

        // INCOME
        metaData.put("income", Integer.toString(TorrozaAdManager.getHouseholdIncome()));

        //HAS KIDS
        metaData.put("children", Boolean.toString(TorrozaAdManager.hasKids()));
           
        // KEYWORDS
        metaData.put("keywords", TorrozaAdManager.getKeywords());

        return metaData;
    }
}

/*
 * Fragment counterpart of the base activity: it creates its ActionBarAdHelper in onAttach and
 * forwards ad lifecycle and key calls to it. It records analytics screens by the same start/resume
 * rules. It also builds refresh timers, including a sync timer whose start time and interval come
 * from the last sync time and the stored preferences.
 */
package com.belnovia.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.KeyEvent;

import androidx.fragment.app.Fragment;

import com.belnovia.analytics.AnalyticsUtil;
import com.belnovia.analytics.HitInfo;
import com.belnovia.analytics.RecordableScreen;
import com.belnovia.flightview.Util;
import com.belnovia.userdb.SyncManager;

import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BaseAppCompatFragment extends Fragment implements RecordableScreen {
	protected enum RecordScreenBehavior
	{
		ON_START, ON_RESUME, NEVER
	};

	/**
	 * Null until onAttach, so every method that uses it requires the fragment to be attached
	 * first.
	 */
	protected ActionBarAdHelper mAdHelper = null;
	private Context mCtx = null;
	protected RecordScreenBehavior mRecordScreenBehavior = RecordScreenBehavior.ON_START;
	protected boolean mSuppressScreenRecordOnNextStart = false;

	/**
	 * Skips only the next ON_START recording; onStart clears the flag after honouring it.
	 */
	public void setSuppressScreenRecordOnStart(boolean value)
	{
		mSuppressScreenRecordOnNextStart = value;
	}

	@Override
	public void onAttach(Activity activity) {
		mAdHelper = new ActionBarAdHelper(activity);
		mCtx = activity;
		super.onAttach(activity);
	}

	protected Timer createRefreshTimer(TimerTask task, Date date) {
		return Util.createRefreshTimer(task, date);
	}

	protected Timer createRefreshTimer(TimerTask task, Date date, long intervalMS) {
		return Util.createRefreshTimer(task, date, intervalMS);
	}

	/**
	 * The timer starts at the last sync time, or at the current time when none is recorded; origin
	 * is used only as the log tag.
	 */
	protected Timer createSyncTimer(TimerTask task, String origin) {
		Date lastSyncCalled = SyncManager.getLastSyncCalled();
		Date dateToUse = null;
		if(lastSyncCalled == null) {
			dateToUse = new Date();
			Log.d(origin, "SYNC: Creating sync timer starting at current time: " + dateToUse);
		} else {
			dateToUse = lastSyncCalled;
			Log.d(origin, "SYNC: Creating sync timer starting at last sync time: " + dateToUse);
		}

		Util.FVPreferences prefs = Util.readPreferences(mCtx);
		final long intervalMS;
		// A non-empty cookie counts as logged in, and the interval is the stored sync seconds
		// times 1000, so 60 seconds gives 60000 ms; otherwise the interval is 180000 ms.
		if (prefs.mCookie != null && !prefs.mCookie.equals("")) {
			// If the user is logged in, poll on the user-defined interval for syncing.
			intervalMS = prefs.mItinAutoSyncSeconds * 1000;
		} else {
			// If the user is not logged in, poll every 3 minutes.
			intervalMS = 3 * 60 * 1000;
		}

		return createRefreshTimer(task, dateToUse, intervalMS);
	}

    /**
     * Not a framework callback, so it runs only when hosting code forwards key events; its result
     * is whatever the ad helper returns.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	Log.d("BaseAppCompatFragment", "onKeyDown, event.getAction()=" + event.getAction());
    	return mAdHelper.onKeyDown(keyCode, event);
    }
    
    protected void loadAdLayout() {
    	mAdHelper.loadAdLayout();
    }

    protected void loadAdLayout(Map<String, String> args) {
    	mAdHelper.loadAdLayout(args);
    }
    
	public void loadAdLayout(Map<String, String> args,
			boolean showAdPlaceholder) {
		mAdHelper.loadAdLayout(args, showAdPlaceholder);
	}

	@Override
	public void onDestroy() {
		mAdHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onStart() {
		Log.d("BaseAppCompatFragment", "onStart:" + this.getClass().getName());
		super.onStart();

		if (mRecordScreenBehavior == RecordScreenBehavior.ON_START)
		{
			if (!mSuppressScreenRecordOnNextStart)
			{
				AnalyticsUtil.getInstance(getActivity()).recordScreen(this);
			} else
			{
				mSuppressScreenRecordOnNextStart = false;
			}
		}
	}

	@Override
	public void onStop() {
		Log.d("BaseAppCompatFragment", "onStop:" + this.getClass().getName());
		super.onStop();
	}
	
	@Override
	public void onPause() {
		Log.d("BaseAppCompatFragment", "onPause:" + this.getClass().getName());
		mAdHelper.onPause();
		super.onPause();
	}

	@Override
	public void onResume() {
		Log.d("BaseAppCompatFragment", "onResume:" + this.getClass().getName());
		// There is no skipAdActions gate here: the ad helper always resumes, before the
		// SyncManager is constructed and before super.onResume.
		mAdHelper.onResume();
		new SyncManager(mCtx, false);
		super.onResume();

		if (mRecordScreenBehavior == RecordScreenBehavior.ON_RESUME)
			AnalyticsUtil.getInstance(getActivity()).recordScreen(this);
	}

	/**
	 * Both analytics getters return null unless a subclass overrides them.
	 */
	@Override
	public String getAnalyticsScreenName() {
		return null;
	}

	@Override
	public HitInfo getAnalyticsHitInfo() {
		return null;
	}
}

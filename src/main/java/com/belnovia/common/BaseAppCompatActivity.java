/*
 * Base activity that forwards ad lifecycle calls to an ActionBarAdHelper and records an analytics
 * screen view on start or resume, according to mRecordScreenBehavior. It constructs a SyncManager
 * on every resume. It tracks whether instance state has been saved, so key presses after that
 * point are consumed instead of passed to the framework; the flag clears again in onResume.
 */
package com.belnovia.common;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.belnovia.analytics.AnalyticsUtil;
import com.belnovia.analytics.HitInfo;
import com.belnovia.analytics.RecordableScreen;
import com.belnovia.flightview.Util;
import com.belnovia.userdb.SyncManager;

import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BaseAppCompatActivity extends AppCompatActivity implements RecordableScreen
{
	/**
	 * ON_START records in onStart, ON_RESUME records in onResume, and NEVER records nothing.
	 */
	public enum RecordScreenBehavior
	{
		ON_START, ON_RESUME, NEVER
	};

	/**
	 * Set in onSaveInstanceState and cleared in onResume; while it is set, onKeyDown returns true
	 * without calling super.
	 */
	protected boolean mOnSaveInstanceStateCalled = false;
	protected ActionBarAdHelper mAdHelper = null;
	private Context mCtx = null;
	/**
	 * When true, the ad load, pause, resume and destroy calls are skipped; onKeyDown still asks
	 * the ad helper first.
	 */
	protected boolean skipAdActions = false;
	protected RecordScreenBehavior mRecordScreenBehavior;
	/**
	 * One-shot flag: onStart skips the next ON_START recording and resets the flag, so only one
	 * start is suppressed.
	 */
	protected boolean mSuppressScreenRecordOnNextStart;

	public void setSuppressScreenRecordOnNextStart(boolean suppress)
	{
		mSuppressScreenRecordOnNextStart = suppress;
	}

	public BaseAppCompatActivity()
	{
		super();

		mCtx = this;

		// The helper is built in the constructor, before onCreate, so it exists for every
		// lifecycle callback.
		mAdHelper = new ActionBarAdHelper(this);

		mRecordScreenBehavior = RecordScreenBehavior.ON_START;
		mSuppressScreenRecordOnNextStart = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	/**
	 * Helper method - set up the action bar
	 * @param actionBar used by activity
	 * @param title to display in action bar
	 * @param showTitle display
	 * @param showHomeUp will show the top-left up arrow for navigate the same way as touching < device back button
	 */
	protected void setupToolbar(ActionBar actionBar, String title, boolean showTitle, boolean showHomeUp)
	{
        actionBar.setDisplayUseLogoEnabled(true);

		// The title gets a leading space and is set only when shown and non-null; otherwise the
		// action bar keeps its previous title.
		if (showTitle && title != null)
			actionBar.setTitle(" "+title);
		actionBar.setDisplayShowTitleEnabled(showTitle);

        actionBar.setDisplayHomeAsUpEnabled(showHomeUp);
	}

	protected Timer createRefreshTimer(TimerTask task, Date date) {
		return Util.createRefreshTimer(task, date);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mOnSaveInstanceStateCalled = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = false;

		// Give the adView a chance to process the event first
		retval = mAdHelper.onKeyDown(keyCode, event);

		// Keys the ad helper leaves unhandled go to the framework unless state was saved, in which
		// case they are reported as handled and dropped.
		if(!retval) {
			// Adview didn't handle, therefore, we process.....
			if(!mOnSaveInstanceStateCalled)
				retval = super.onKeyDown(keyCode, event);
			else
				retval = true;
		}
		return retval;
	}

    protected void loadAdLayout() {
		if(!skipAdActions)
			mAdHelper.loadAdLayout();
    }

    protected void loadAdLayout(Map<String, String> args) {
		if(!skipAdActions)
			mAdHelper.loadAdLayout(args);
    }

	public void loadAdLayout(Map<String, String> args,
			boolean showAdPlaceholder) {
		if(!skipAdActions)
			mAdHelper.loadAdLayout(args, showAdPlaceholder);
	}

	@Override
	public void onAttachedToWindow(){
		this.getWindow().setFormat(PixelFormat.RGBA_8888);
	}
	
	@Override
	protected void onDestroy() {
		Log.d("BaseAppCompatActivity", "onDestroy:" + this.getClass().getName());
		if(!skipAdActions)
			mAdHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		Log.d("BaseAppCompatActivity", "onStart:" + this.getClass().getName());
		super.onStart();

		if (mRecordScreenBehavior == RecordScreenBehavior.ON_START) {
			if (!mSuppressScreenRecordOnNextStart) {
				AnalyticsUtil.getInstance(this).recordScreen(this);
			} else {
				mSuppressScreenRecordOnNextStart = false;
			}
		}
	}

	@Override
	protected void onStop() {
		Log.d("BaseAppCompatActivity", "onStop:" + this.getClass().getName());
		super.onStop();
	}

	@Override
	protected void onPause() {
		Log.d("BaseAppCompatActivity", "onPause:" + this.getClass().getName());
		if(!skipAdActions)
			mAdHelper.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		Log.d("BaseAppCompatActivity", "onResume:" + this.getClass().getName());
		// The SyncManager instance is not kept; one is constructed with this activity's context
		// and false on every resume.
		new SyncManager(mCtx, false);
		// Once resumed, the framework may handle keys again.
		mOnSaveInstanceStateCalled = false;
		if(!skipAdActions)
			mAdHelper.onResume();
		super.onResume();

		if (mRecordScreenBehavior == RecordScreenBehavior.ON_RESUME)
		{
			AnalyticsUtil.getInstance(this).recordScreen(this);
		}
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

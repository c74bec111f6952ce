/*
 * Loads a VAST video ad on a background thread while prepare blocks until the player's listener
 * reports ready or error, then plays the ad in display. The listener and prepare share the
 * provider's monitor. prepare holds it until wait() releases it, so a callback cannot notify
 * before the wait has begun. Clicks are forwarded to the task's handler on every tap but reported
 * only once.
 */
package com.torroza.android.v2.provider;

import android.os.Message;

import com.torroza.android.internal.TorrozaLog;
import com.torroza.android.reports2.ReportManager;
import com.torroza.android.v2.Task;

import org.torroza.sourcekit.vast.VASTPlayer;

public class VastBranchingProvider extends BranchingProvider {
	
	private static final String TAG = "VastBranchProv";
	private VASTPlayer vastPlayer;
	/**
	 * Set to 1 by vastReady and to -1 by vastError; prepare returns the value the listener stored
	 * last.
	 */
	private int prepareRetval;
	private VASTPlayer.VASTPlayerListener vastPlayerListener;
	private Task task;
	
	/**
	 * Guards addClickToReport so that repeated taps on one provider produce a single click event.
	 */
	boolean hasBeenClicked = false;

	@Override
	public synchronized int prepare(Task task, String adContent) {
		TorrozaLog.d(TAG, "prepare");
		
		initVASTPlayerListener();
		this.task = task;
		vastPlayer = new VASTPlayer(task.appActivity, vastPlayerListener);
		new Thread(new LoadVideoRunnable(adContent), "LoadVideoThread").start();
        
		// blocks until the player listener reports ready or error
		TorrozaLog.d(TAG, "waiting...");
		try {
			wait();
		} catch (InterruptedException e) {	}
		TorrozaLog.d(TAG, "waking...");
		
		return prepareRetval;
	}

	@Override
	public synchronized boolean display(Task task) {
		TorrozaLog.d(TAG, "display");

		// The display event is recorded before play only when the task, its activity and a
		// prepared player are all present; the method returns false in every case.
		if ((task != null) && (task.appActivity != null) && (vastPlayer != null)) {
			ReportManager.addDisplayEvent(task.adService, task);
			vastPlayer.play();
		}
		return false;
	}

 	private void initVASTPlayerListener() {
		vastPlayerListener = new VASTPlayer.VASTPlayerListener() {

			@Override
			public void vastReady() {
				TorrozaLog.d(TAG, "vastPlayerListener vastReady");
				
				synchronized (VastBranchingProvider.this) {
					prepareRetval = 1;
					VastBranchingProvider.this.notifyAll();
				}
			}


			@Override
			public void vastError(int error) {
				TorrozaLog.d(TAG, "vastPlayerListener vastError " + error);
				synchronized (VastBranchingProvider.this) {
					prepareRetval = -1;
					VastBranchingProvider.this.notifyAll();
				}
			}

			@Override
			public void vastClick() {
				TorrozaLog.d(TAG, "vastPlayerListener vastClick");

				addClickToReport();
				
				if (task != null) {
					Message msg = new Message();
					// click action code
					msg.what = 100003;
					msg.obj = task;
					task.handler.sendMessage(msg);
				}
			}

		};
	}


	private synchronized void addClickToReport() {
		if (task != null) {
			if (!hasBeenClicked) {
				hasBeenClicked = true;
				ReportManager.addClickEvent(task.adService, task);
			}
		}
	}


	private class LoadVideoRunnable implements Runnable {
		private final String data;

		public LoadVideoRunnable(String data) {
			this.data = data;
		}

		@Override
		public void run() {
			TorrozaLog.d(TAG, "LoadVideoRunnable run");
			vastPlayer.loadVideoWithData(data);
		}
	}
}

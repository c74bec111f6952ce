package com.belnovia.analytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Recordings held back while the user cannot see the app, sent in order by processAll once the
 * app is visible again.
 */
public class RecorderQueue {

	/** One recording (a screen view or an event) ready to be sent. */
	public interface Recorder {
		void performRecord();
	}

	private final List<Recorder> mRecorders = new ArrayList<Recorder>();

	public RecorderQueue() {
	}

	public synchronized void addRecorder(Recorder recorder) {
		mRecorders.add(recorder);
	}

	/** Sends every held recording, oldest first, and empties the queue. */
	public void processAll() {
		List<Recorder> pending;
		synchronized (this) {
			pending = new ArrayList<Recorder>(mRecorders);
			mRecorders.clear();
		}
		for (Recorder r : pending) {
			r.performRecord();
		}
	}

	/** Drops every held recording unsent. */
	public synchronized void clearAll() {
		mRecorders.clear();
	}
}

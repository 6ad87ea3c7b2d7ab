/*
 * Runs a BackgroundTask's doInBackground on whatever thread executes this runnable, then posts the
 * result through the task's handler wrapped in a ResultRunnable.
 */
package com.weldator.android;

import android.os.Handler;

/**
 * @exclude
 */
class BackgroundRunnable implements Runnable {

	final BackgroundTask task;
	final Handler handler;


	BackgroundRunnable(BackgroundTask task, Handler handler) {
		this.task = task;
		this.handler = handler;
	}


	@Override
	public void run() {
		final Object result;
		result = task.doInBackground();

		handler.post(new ResultRunnable(this, result));
	}
}

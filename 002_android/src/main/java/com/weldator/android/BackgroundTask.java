package com.weldator.android;

import android.os.Handler;

/**
 * Schedules task to be run on an executor service. After running the task, its result is posted to a handler.
 *
 * @exclude
 */
abstract class BackgroundTask<Result> implements HandlerProvider {

	protected abstract Result doInBackground();

	/**
	 * Implementations can block or not block
	 */
	protected abstract void runOnExecutor(Runnable r);

	protected abstract void onPostExecute(Result result);


	final void execute() {
		// The handler is fetched on the calling thread before scheduling, so the result is posted
		// to it whichever executor thread runs the task.
		Handler h = getHandler();
		runOnExecutor(new BackgroundRunnable(this, h));
	}
}

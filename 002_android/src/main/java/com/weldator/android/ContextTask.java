/*
 * Runs each task's background work on a new thread, with CrashHandler installed on it using the
 * stored Context before it starts.
 */
package com.weldator.android;

import android.content.Context;

abstract class ContextTask<Result> extends HandlerResultTask<Result> {

	private final Context context;

	ContextTask(final Context context) {
		this.context = context;
	}

	@Override
	protected void runOnExecutor(Runnable runnable) {
		final Thread t = new Thread(runnable);
		CrashHandler.install(context, t);
		t.start();
	}

}

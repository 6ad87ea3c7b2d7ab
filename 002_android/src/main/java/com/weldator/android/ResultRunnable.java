package com.weldator.android;

/**
 * Hands a background result to its task's onPostExecute on the thread of the posting handler.
 *
 * @exclude
 */
class ResultRunnable implements Runnable {

	private final BackgroundRunnable owner;
	private final Object result;

	ResultRunnable(BackgroundRunnable owner, Object result) {
		this.owner = owner;
		this.result = result;
	}

	@Override
	public void run() {
		owner.task.onPostExecute(result);
	}
}

package com.weldator.android;

/**
 * Runs when showing a dialog threw. It clears the flag, drops the request and moves on, so the
 * queue does not stall.
 */
class DialogShowFailureTask implements Runnable {

    final ShowDialogTask showDialogTask;
    final IllegalStateException exception;

    DialogShowFailureTask(ShowDialogTask showDialogTask,
                          IllegalStateException exception) {
        this.showDialogTask = showDialogTask;
        this.exception = exception;
    }

    @Override
    public void run() {
        Logger.error("ERROR_MANAGEMENT", exception.getMessage());
        showDialogTask.errorManager.solvingError = false;
        showDialogTask.errorManager.removeRequest2(showDialogTask.request, null);
        showDialogTask.errorManager.processNextRequest();
    }
}

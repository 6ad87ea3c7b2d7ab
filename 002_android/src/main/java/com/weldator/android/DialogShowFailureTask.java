package com.weldator.android;

/**
 * Runs when showing a dialog threw. It clears the flag, drops the request and moves on, so the
 * queue does not stall.
 */
class DialogShowFailureTask implements Runnable {

    final DialogShower showDialogTask;
    final IllegalStateException exception;

    DialogShowFailureTask(DialogShower showDialogTask,
                          IllegalStateException exception) {
        this.showDialogTask = showDialogTask;
        this.exception = exception;
    }

    @Override
    public void run() {
        Logger.error("ERROR_MANAGEMENT", exception.getMessage());
        showDialogTask.owner.solving = false;
        showDialogTask.owner.removeRequest(showDialogTask.request, null);
        showDialogTask.owner.nextRequest();
    }
}

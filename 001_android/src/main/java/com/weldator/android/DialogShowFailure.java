package com.weldator.android;

/**
 * Runs on the manager's handler after show() threw or its request was removed before show(). It
 * frees the queue, drops the failed request and tries the next one, so the queue does not stall.
 */
class DialogShowFailure implements Runnable {
    final IllegalStateException exception;
    final DialogShower shower;

    DialogShowFailure(DialogShower dialogShower, IllegalStateException illegalStateException) {
        this.shower = dialogShower;
        this.exception = illegalStateException;
    }

    @Override
    public void run() {
        Logger.error("ERROR_MANAGEMENT", this.exception.getMessage());
        this.shower.owner.solving = false;
        this.shower.owner.removeRequest(this.shower.request, null);
        this.shower.owner.nextRequest();
    }
}

package com.weldator.android;

class DialogShower implements Runnable {
    final ErrorDialogFragment dialog;
    final WeldaTor.RequestResult request;
    final ErrorManager owner;

    DialogShower(ErrorManager errorManager, WeldaTor.RequestResult requestResult, ErrorDialogFragment errorDialogFragment) {
        this.owner = errorManager;
        this.request = requestResult;
        this.dialog = errorDialogFragment;
    }

    /**
     * Runs on the main thread. If the request was removed before this ran, nothing is shown and
     * the queue is freed as after a failure. show() throws IllegalStateException once the
     * activity's state has been saved, and the failure is handed back to the manager's handler.
     */
    @Override
    public void run() {
        try {
            ErrorManager.ActivityBinding activityBinding = this.owner.pendingRequests.get(this.request);
            if (activityBinding != null) {
                this.dialog.show(activityBinding.activity.getFragmentManager(), this.request.name());
            } else {
                this.owner.handler.post(new DialogShowFailure(this, new IllegalStateException("Request removed before its dialog was shown: " + this.request.name())));
            }
        } catch (IllegalStateException e) {
            this.owner.handler.post(new DialogShowFailure(this, e));
        }
    }
}

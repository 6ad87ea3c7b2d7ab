/*
 * Handles an authorization rejection on the registered client. It logs the client id, stops the
 * main module, wipes the stored module and credentials, and schedules START_MAIN_MODULE after the
 * main retry policy's delay.
 */
package com.weldator.android;

class UnauthorizedRegisteredRunnable implements Runnable {
    private final ClientAuthListener owner;

    UnauthorizedRegisteredRunnable(ClientAuthListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Logging is wrapped so that a failure reading the credentials cannot prevent the stop and
        // reset below.
        try {
            Logger.error("MAIN", "Unauthorized Registered. Client id: " + owner.credentials.id);
        } catch (Exception ignored) {
        }
        owner.main.stop();
        owner.main.resetModule();
        TimerScheduler scheduler = new TimerScheduler(owner.main.service);
        scheduler.send(MessageKeys.START_MAIN_MODULE, (int) owner.main.retryPolicy.nextDelay(), null);
    }
}

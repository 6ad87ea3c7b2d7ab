/*
 * Uploads every stored crash log on a background thread once the device is online. runOnExecutor
 * starts the task only when no other run is marked in progress. doInBackground then either
 * registers a connectivity listener or uploads and deletes the files, and onPostExecute clears the
 * in-progress mark.
 */
package com.weldator.android;

import android.content.Context;
import android.os.Looper;

import java.io.File;

class LogUploadTask extends ThreadedTaskBase<Void> {

    final CrashLogManager crashLogManager;

    LogUploadTask(CrashLogManager crashLogManager, Context context){
        super(context);
        this.crashLogManager = crashLogManager;
    }

    @Override
    protected Void doInBackground() {

        // Locking the manager keeps the listener check-and-set and the upload loop from
        // overlapping with another run on the same manager.
        synchronized (crashLogManager) {
            if (!crashLogManager.networkMonitor.isConnected()) {
                Logger.debug(CrashLogManager.LOG_TAG, "No network. Setting listener");
                if (CrashLogManager.listenerRegistered) {
                    Logger.debug(CrashLogManager.LOG_TAG, "Already registered for network connectivity");
                    return null;
                }else{
                    CrashLogManager.listenerRegistered = true;
                    // The listener holds this task and, once connected, starts a fresh run through
                    // uploadPendingLogs.
                    crashLogManager.networkMonitor.addListener(new LogUploadConnectivityListener(this), Looper.getMainLooper());
                    return null;
                }
            }

            for (File log : crashLogManager.getCrashLogFiles()) {
                boolean correctlySent = crashLogManager.uploadLog(log, true);
                if (correctlySent){
                    Logger.info(CrashLogManager.LOG_TAG, "Log correctly sent");
                }else{
                    Logger.warning(CrashLogManager.LOG_TAG, "Log not sent");
                }
                long lastModified = log.lastModified();
                // delete the log if correctly sent OR too old
                if (correctlySent || ((System.currentTimeMillis() - lastModified) > 864000000)){
                    if (!log.delete()){
                        Logger.error(CrashLogManager.LOG_TAG, "Log not deleted");
                    }
                }
            }
        }

        return null;
    }

    @Override
    protected void runOnExecutor(Runnable runnable) {
        synchronized (CrashLogManager.uploadInProgress) {
            // The check and the set happen under one lock, so of two concurrent calls only the
            // first starts the task; the second returns without running it.
            if (CrashLogManager.uploadInProgress.get()) return;
            CrashLogManager.uploadInProgress.set(true);
        }
        super.runOnExecutor(runnable);
    }

    @Override
    protected void onPostExecute(Void result){
        synchronized (CrashLogManager.uploadInProgress) {
            CrashLogManager.uploadInProgress.set(false);
        }
    }

}

/*
 * Waits for the network after an upload run finds the device offline, then unregisters itself,
 * clears the shared registered flag and starts a new upload run.
 */
package com.weldator.android;

class LogUploadConnectivityListener implements ConnectivityMonitor.ConnectivityListener {

    final LogUploadTask logUploadTask;

    LogUploadConnectivityListener(LogUploadTask logUploadTask){
        this.logUploadTask = logUploadTask;
    }

    @Override
    public void onConnected() {
        CrashLogManager.listenerRegistered = false;
        logUploadTask.crashLogManager.networkMonitor.removeListener(this);
        logUploadTask.crashLogManager.uploadPendingLogs();
    }
    @Override
    public void onDisconnected() {
    }

}

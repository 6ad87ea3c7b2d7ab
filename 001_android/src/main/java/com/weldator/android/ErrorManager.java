package com.weldator.android;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Queues error-resolution requests and shows their dialogs one at a time. The LinkedHashMap keeps
 * insertion order, so the oldest request is tried first, and each RequestResult can be queued only
 * once.
 */
class ErrorManager {
    final Handler handler;
    private final Handler mainHandler;
    private final WeldaTorService service;
    final LinkedHashMap<WeldaTor.RequestResult, ActivityBinding> pendingRequests = new LinkedHashMap<>();
    /**
     * True from the moment a dialog is posted until the ongoing request is removed or showing
     * fails; while true, nextRequest() does nothing.
     */
    boolean solving = false;
    /**
     * Set only once a dialog has actually been created; onDismiss compares its fragment by
     * identity.
     */
    private OngoingRequest ongoing = null;

    private class OngoingRequest {
        final WeldaTor.RequestResult request;
        final DialogFragment fragment;

        private OngoingRequest(WeldaTor.RequestResult requestResult, DialogFragment fragment) {
            this.request = requestResult;
            this.fragment = fragment;
        }
    }

    static class ActivityBinding {
        Activity activity;
        private WeldaTorService.ActivityCallback listener;

        private ActivityBinding(Activity activity, WeldaTorService.ActivityCallback listener) {
            this.activity = activity;
            this.listener = listener;
        }
    }

    /**
     * Each queued request watches its own activity. Going from PAUSED to ACTIVE retries the queue,
     * so a dialog that could not appear in the background gets another chance. TERMINATED drops
     * the request, unregisters this listener and moves on to the next request.
     */
    private ActivityBinding createActivityBinding(final WeldaTor.RequestResult requestResult, Activity activity) {
        WeldaTorService.ActivityCallback appStateListener = new WeldaTorService.ActivityCallback() {
            @Override
            public void onActivityChanged(Activity stateActivity, WeldaTorService.ServiceState oldState, WeldaTorService.ServiceState newState) {
                Logger.debug("ERROR_MANAGEMENT", "activity state changed for request: " + requestResult.name() + "; " + oldState.name() + "->" + newState.name());
                // Only transitions out of PAUSED or STOPPED are acted on; all others return here.
                boolean wasPaused = oldState == WeldaTorService.ServiceState.PAUSED;
                if (!wasPaused) {
                    if (oldState != WeldaTorService.ServiceState.STOPPED) {
                        return;
                    }
                }
                if (wasPaused && newState == WeldaTorService.ServiceState.ACTIVE) {
                    Logger.debug("ERROR_MANAGEMENT", "calling next request because activity returned active: " + requestResult.name());
                    ErrorManager.this.nextRequest();
                }
                if (newState == WeldaTorService.ServiceState.TERMINATED) {
                    Logger.debug("ERROR_MANAGEMENT", "removing request because activity terminated: " + requestResult.name());
                    ErrorManager.this.removeRequest(requestResult, null);
                    ErrorManager.this.nextRequest();
                }
            }

            @Override
            public void onStateChanged(WeldaTorService.ServiceState finishedState, WeldaTorService.ServiceState startedState) {
            }
        };
        Logger.debug("ERROR_MANAGEMENT", "setting activity state listener for: " + requestResult.name());
        this.service.startupManager.addActivityListener(appStateListener, activity, WeldaTorService.ServiceState.values());
        return new ActivityBinding(activity, appStateListener);
    }

    ErrorManager(WeldaTorService weldaTorService, Handler handler) {
        this.service = weldaTorService;
        this.handler = handler;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Walks the queue in insertion order. Entries that yield no fragment, or have no binding, are
     * dropped; the first usable one is shown and the walk stops.
     */
    final synchronized void nextRequest() {
        WeldaTor.RequestResult requestResult;
        Logger.debug("ERROR_MANAGEMENT", "nextRequest() called");
        if (this.solving) {
            Logger.debug("ERROR_MANAGEMENT", "already solving an error");
            return;
        }
        Logger.debug("ERROR_MANAGEMENT", "no error is being solved now");
        Logger.debug("ERROR_MANAGEMENT", "looking for an enqueed request");
        Logger.debug("ERROR_MANAGEMENT", "Requests still in the queue: " + this.pendingRequests.size());
        Iterator<Map.Entry<WeldaTor.RequestResult, ActivityBinding>> iterator = this.pendingRequests.entrySet().iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            }
            requestResult = iterator.next().getKey();
            ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(requestResult);
            if (fragment == null) {
                Logger.error("ERROR_MANAGEMENT", "Error while getting ErrorDialogFragment instance");
                // Removal must go through the iterator. Removing from the map directly would make
                // the next iterator.next() throw ConcurrentModificationException.
                removeRequest(requestResult, iterator);
            } else if (this.pendingRequests.get(requestResult) != null) {
                showDialog(requestResult, fragment);
                break;
            } else {
                Logger.error("ERROR_MANAGEMENT", "Null entry while processing request");
                removeRequest(requestResult, iterator);
            }
        }
    }

    private void showDialog(WeldaTor.RequestResult requestResult, ErrorDialogFragment errorDialogFragment) {
        Logger.debug("ERROR_MANAGEMENT", "handling next request");
        // Set before posting, so a second call arriving before the dialog exists does not post
        // another one.
        this.solving = true;
        Logger.debug("ERROR_MANAGEMENT", "Showing Dialog");
        // Fragment transactions must run on the main thread, so showing is posted to the main
        // looper.
        this.mainHandler.post(new DialogShower(this, requestResult, errorDialogFragment));
    }

    /**
     * Pass the iterator only when called during iteration over pendingRequests; otherwise pass
     * null. An unknown request returns early and leaves ongoing and solving untouched.
     */
    void removeRequest(WeldaTor.RequestResult requestResult, Iterator<Map.Entry<WeldaTor.RequestResult, ActivityBinding>> iterator) {
        Logger.debug("ERROR_MANAGEMENT", "removing request: " + requestResult.name());
        ActivityBinding activityBinding = this.pendingRequests.get(requestResult);
        if (activityBinding == null) {
            Logger.error("ERROR_MANAGEMENT", "Null entry in map in removeRequest()");
            return;
        }
        // Unregisters with the same states it was registered for, which is all ServiceState values.
        this.service.startupManager.removeActivityListener(activityBinding.listener, activityBinding.activity, WeldaTorService.ServiceState.values());
        if (iterator != null) {
            iterator.remove();
        } else {
            this.pendingRequests.remove(requestResult);
        }
        if (this.ongoing != null) {
            Logger.debug("ERROR_MANAGEMENT", "A request was ongoing: " + this.ongoing.request);
            // Only removing the ongoing request frees the queue for the next dialog.
            if (this.ongoing.request == requestResult) {
                Logger.debug("ERROR_MANAGEMENT", "The removed request was the ongoing one");
                this.ongoing = null;
                this.solving = false;
            }
        }
    }

    /**
     * A grant result of 0 is PackageManager.PERMISSION_GRANTED. The first matching name decides,
     * and an absent permission counts as not granted.
     */
    private boolean hasGrantedPermission(String permissionName, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(permissionName)) {
                return grantResults[i] == 0;
            }
        }
        return false;
    }

    private void logPermissionResults(String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            Logger.info("ERROR_MANAGEMENT", "permission " + permissions[i] + " was " + (grantResults[i] == 0 ? "granted" : "denied"));
        }
    }

    /**
     * Maps the Activity result constants: -1 RESULT_OK, 0 RESULT_CANCELED, 1 RESULT_FIRST_USER.
     */
    private String resultCodeName(int statusCode) {
        if (statusCode != -1) {
            if (statusCode != 0) {
                return statusCode != 1 ? "UNKNONWN_STATE" : "RESULT_FIRST_USER";
            }
            return "RESULT_CANCELED";
        }
        return "RESULT_OK";
    }

    void solve(WeldaTor.RequestResult requestResult, Activity activity) {
        Logger.debug("ERROR_MANAGEMENT", "solve() called");
        // Re-queuing an existing request replaces its binding but keeps its original queue
        // position.
        ActivityBinding previous = this.pendingRequests.put(requestResult, createActivityBinding(requestResult, activity));
        if (previous != null) {
            this.service.startupManager.removeActivityListener(previous.listener, previous.activity, WeldaTorService.ServiceState.values());
        }
        nextRequest();
        Logger.debug("ERROR_MANAGEMENT", "Queue lengh: " + this.pendingRequests.size());
    }

    void onUserClick() {
        Logger.debug("ERROR_MANAGEMENT", "onUserClick() called");
    }

    /**
     * Only the dismissal of the ongoing dialog advances the queue. Dialogs rejected in
     * onDialogCreated end in the "Different fragment" branch.
     */
    void onDismiss(WeldaTor.RequestResult requestResult, DialogFragment dialogFragment) {
        Logger.debug("ERROR_MANAGEMENT", "onDismiss() called");
        if (this.ongoing == null) {
            Logger.debug("ERROR_MANAGEMENT", "No request is ongoing");
            return;
        }
        Logger.debug("ERROR_MANAGEMENT", "A request is ongoing");
        if (this.ongoing.fragment == dialogFragment) {
            Logger.debug("ERROR_MANAGEMENT", "same fragment. removing current and calling nextRequest()");
            removeRequest(requestResult, null);
            nextRequest();
            return;
        }
        Logger.debug("ERROR_MANAGEMENT", "Different fragment");
    }

    void onDialogCreated(ErrorDialogFragment errorDialogFragment, WeldaTor.RequestResult requestResult) {
        Logger.debug("ERROR_MANAGEMENT", "onDialogCreated() called");
        // Only one dialog may be ongoing; any extra dialog created meanwhile is dismissed at once.
        if (this.ongoing != null) {
            Logger.debug("ERROR_MANAGEMENT", "Dismissing dialog because a reuqest is already ongoing");
            errorDialogFragment.dismiss();
            return;
        }
        this.solving = true;
        this.ongoing = new OngoingRequest(requestResult, errorDialogFragment);
        // A dialog whose request is not queued is bound to its own activity, so lifecycle events
        // still reach it.
        if (!this.pendingRequests.containsKey(requestResult)) {
            this.pendingRequests.put(requestResult, createActivityBinding(requestResult, errorDialogFragment.getActivity()));
        }
    }

    void onActivityResult(WeldaTor.RequestResult requestResult, int statusCode, Intent data) {
        Logger.debug("ERROR_MANAGEMENT", "onActivityResult() called");
        Logger.debug("ERROR_MANAGEMENT", "status code: " + resultCodeName(statusCode));
        // Only these two results trigger follow-up work; the status code is logged and nothing
        // more.
        switch (requestResult) {
            case PLAY_SERVICES_RECOVERABLE_ERROR:
                if (PlayServicesChecker.checkPlayServices(this.service.getContext()) == WeldaTor.RequestResult.SUCCESS) {
                    new TimerScheduler(this.service).send(MessageKeys.ELAPSED_TIMER_GET_POSITION, 0, null);
                }
                break;
            case GEOLOCATION_UNAVAILABLE:
                if (LocationUtils.isLocationAvailable(this.service.getContext())) {
                    new TimerScheduler(this.service).send(MessageKeys.ELAPSED_TIMER_GET_POSITION, 0, null);
                }
                break;
            default:
                break;
        }
    }

    void onRequestPermissionsResult(WeldaTor.RequestResult requestResult, int requestCode, String[] permissions, int[] grantResults) {
        Logger.debug("ERROR_MANAGEMENT", "onRequestPoermissionResult() called");
        logPermissionResults(permissions, grantResults);
        // Only a fine-location grant counts; a coarse-only grant sends nothing.
        if (requestResult == WeldaTor.RequestResult.GEOLOCATION_PERMISSION_NOT_GRANTED && hasGrantedPermission("android.permission.ACCESS_FINE_LOCATION", permissions, grantResults)) {
            new TimerScheduler(this.service).send(MessageKeys.ELAPSED_TIMER_GET_POSITION, 0, null);
        }
    }

    /**
     * Posts to the manager's own handler, not the main thread.
     */
    void post(Runnable runnable) {
        this.handler.post(runnable);
    }
}

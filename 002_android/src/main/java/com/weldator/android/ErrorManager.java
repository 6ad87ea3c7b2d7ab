package com.weldator.android;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Queues error requests, each bound to the activity that raised it, and shows at most one error
 * dialog at a time. solvingError blocks new dialogs, and ongoingRequest holds the dialog currently
 * shown.
 */
class ErrorManager {

    private final WeldaTorService service;
    final Handler handler;
    private final Handler mainHandler;
    /**
     * Insertion order decides which request is shown next. Putting a key that is already present
     * replaces its binding but keeps its place.
     */
    final LinkedHashMap<WeldaTor.RequestResult, ActivityBinding> pendingRequests= new LinkedHashMap<>();
    boolean solvingError = false;
    private OngoingRequest ongoingRequest = null;

    ErrorManager(WeldaTorService service, Handler handler) {
        this.service = service;
        this.handler = handler;
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Listens to every service state of the activity, so the queue is retried when the activity
     * comes back and the request is dropped when it terminates.
     */
    private ActivityBinding createActivityBinding(final WeldaTor.RequestResult request, Activity activity) {
        WeldaTorService.ActivityCallback listener = new WeldaTorService.ActivityCallback() {
            @Override
            public void onStateChanged(WeldaTorService.ServiceState oldState, WeldaTorService.ServiceState newState) {
                //ignore
            }

            @Override
            public void onActivityChanged(Activity activity, WeldaTorService.ServiceState oldState, WeldaTorService.ServiceState newState) {
                Logger.debug("ERROR_MANAGEMENT", "activity state changed for request: " + request.name() + "; " + oldState.name() + "->" + newState.name());
                // From INACTIVE, a return to ACTIVE retries the queue. The fall-through then also
                // drops the request on TERMINATED. From SETTING, only termination matters.
                switch (oldState) {
                    case INACTIVE: {
                        if (newState == WeldaTorService.ServiceState.ACTIVE) {
                            Logger.debug("ERROR_MANAGEMENT", "calling next request because activity returned active: " + request.name());

                            // Possibly this will lead to showing another dialog.
                            processNextRequest();
                        }
                        // fall through
                    }
                    case SETTING: {
                        if (newState == WeldaTorService.ServiceState.TERMINATED) {
                            Logger.debug("ERROR_MANAGEMENT", "removing request because activity terminated: " + request.name());
                            removeRequest(request, null);
                            processNextRequest();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };

        Logger.debug("ERROR_MANAGEMENT", "setting activity state listener for: " + request.name());
        service.startupManager.addActivityListener(listener, activity, WeldaTorService.ServiceState.values());
        return new ActivityBinding(activity, listener);
    }

    /**
     * Returns at once while a dialog is being solved. Otherwise it walks the queue in order, drops
     * entries with no fragment or no binding, and shows the first valid one.
     */
    final synchronized void processNextRequest() {
        Logger.debug("ERROR_MANAGEMENT", "nextRequest() called");

        if (solvingError) {
            Logger.debug("ERROR_MANAGEMENT", "already solving an error");
            return;
        } else {
            Logger.debug("ERROR_MANAGEMENT", "no error is being solved now");
        }

        Logger.debug("ERROR_MANAGEMENT", "looking for an enqueed request");
        Logger.debug("ERROR_MANAGEMENT", "Requests still in the queue: " + pendingRequests.size());

        Iterator<Map.Entry<WeldaTor.RequestResult, ActivityBinding>> entrySetIterator = pendingRequests.entrySet().iterator();
        while (entrySetIterator.hasNext()) {
            final WeldaTor.RequestResult request = entrySetIterator.next().getKey();
            final ErrorDialogFragment newInstance = ErrorDialogFragment.newInstance(request);
            if (newInstance == null) {
                Logger.error("ERROR_MANAGEMENT", "Error while getting ErrorDialogFragment instance");
                // The iterator is passed so the entry is removed through it. Removing through the
                // map during the walk would throw ConcurrentModificationException.
                removeRequest(request, entrySetIterator);
            } else {
                final ActivityBinding binding = pendingRequests.get(request);
                if (binding != null) {
                    showErrorDialog(request, newInstance);
                    break;
                }
                Logger.error("ERROR_MANAGEMENT", "Null entry while processing request");
                removeRequest(request, entrySetIterator);
            }
        }
    }

    /**
     * The flag is set before posting, so calls that arrive before the dialog exists still wait.
     * Dialogs are shown on the main looper.
     */
    private void showErrorDialog(final WeldaTor.RequestResult request, ErrorDialogFragment fragment) {
        Logger.debug("ERROR_MANAGEMENT", "handling next request");
        solvingError = true;

        Logger.debug("ERROR_MANAGEMENT", "Showing Dialog");
        mainHandler.post(new ShowDialogTask(this, request, fragment));
    }

    /**
     * Unregisters the activity listener and drops the entry. With a null iterator the entry is
     * removed from the map directly. If the request was the ongoing one, the solving state is
     * reset so the next request can be shown. With no entry, nothing changes, including the
     * solving state.
     */
    void removeRequest(WeldaTor.RequestResult result, Iterator<Map.Entry<WeldaTor.RequestResult, ActivityBinding>> iterator) {
        Logger.debug("ERROR_MANAGEMENT", "removing request: " + result.name());
        ActivityBinding waitingActivity = pendingRequests.get(result);
        if (waitingActivity == null) {
            Logger.error("ERROR_MANAGEMENT", "Null entry in map in removeRequest()");
            return;
        }
        service.startupManager.removeActivityListener(waitingActivity.listener, waitingActivity.activity, WeldaTorService.ServiceState.values());

        if (iterator != null) {
            iterator.remove();
        } else {
            pendingRequests.remove(result);
        }

        if (ongoingRequest != null) {
            Logger.debug("ERROR_MANAGEMENT", "A request was ongoing: " + ongoingRequest.request);
            if (ongoingRequest.request == result) {
                Logger.debug("ERROR_MANAGEMENT", "The removed request was the ongoing one");
                ongoingRequest = null;
                solvingError = false;
            }
        }
    }

    /**
     * The first entry for the permission decides. If the permission is absent the result is false.
     * Both arrays are indexed together.
     */
    private boolean isPermissionGranted(String permission, String[] permissions, int[] grantResults) {
        boolean res = false;
        for (int i = 0; i < permissions.length; i++) {
            if (permissions[i].equals(permission)) {
                res = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                break;
            }
        }
        return res;
    }

    private void logPermissionResults(String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length; i++) {
            String result = "denied";
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                result = "granted";
            Logger.info("ERROR_MANAGEMENT", "permission " + permissions[i] + " was " + result);
        }
    }

    private String resultName(int w) {
        switch (w) {
            case Activity.RESULT_OK:
                return "RESULT_OK";
            case Activity.RESULT_CANCELED:
                return "RESULT_CANCELED";
            case Activity.RESULT_FIRST_USER:
                return "RESULT_FIRST_USER";
            default:
                return "UNKNONWN_STATE";
        }
    }

    /**
     * Resubmitting a queued request keeps its place and replaces its binding.
     */
    void solve(WeldaTor.RequestResult result, Activity listener) {
        Logger.debug("ERROR_MANAGEMENT", "solve() called");

        ActivityBinding previous = pendingRequests.put(result, createActivityBinding(result, listener));
        if (previous != null) {
            service.startupManager.removeActivityListener(previous.listener, previous.activity, WeldaTorService.ServiceState.values());
        }
        processNextRequest();
        Logger.debug("ERROR_MANAGEMENT", "Queue lengh: " + pendingRequests.size());
    }

    void onUserClick() {
        Logger.debug("ERROR_MANAGEMENT", "onUserClick() called");
    }

    /**
     * Only the dismissal of the ongoing dialog advances the queue. Other fragments, such as
     * duplicates dismissed in onDialogCreated, are ignored.
     */
    void onDismiss(WeldaTor.RequestResult request, DialogFragment fragment) {
        Logger.debug("ERROR_MANAGEMENT", "onDismiss() called");

        if (ongoingRequest != null) {
            Logger.debug("ERROR_MANAGEMENT", "A request is ongoing");
            if (ongoingRequest.dialog == fragment) {
                Logger.debug("ERROR_MANAGEMENT", "same fragment. removing current and calling nextRequest()");
                removeRequest(request, null);
                processNextRequest();
            } else {
                Logger.debug("ERROR_MANAGEMENT", "Different fragment");
            }
        } else {
            Logger.debug("ERROR_MANAGEMENT", "No request is ongoing");
        }
    }

    /**
     * A second dialog created while one is ongoing is dismissed. The first created becomes ongoing
     * and is added to the queue if missing, so its dismissal finds an entry to remove.
     */
    void onDialogCreated(ErrorDialogFragment fragment, WeldaTor.RequestResult request) {
        Logger.debug("ERROR_MANAGEMENT", "onDialogCreated() called");

        if (ongoingRequest != null) {
            Logger.debug("ERROR_MANAGEMENT", "Dismissing dialog because a reuqest is already ongoing");
            fragment.dismiss();
        } else {
            solvingError = true;
            ongoingRequest = new OngoingRequest(request, fragment);

            if (!pendingRequests.containsKey(request)) {
                pendingRequests.put(request, createActivityBinding(request, fragment.getActivity()));
            }
        }
    }

    /**
     * The result code is only logged. A position fetch is sent only if location is available now.
     * The WIFI_CONNECT case refreshes regardless of the result.
     */
    void onActivityResult(WeldaTor.RequestResult currentRequest, int w, Intent intent) {
        Logger.debug("ERROR_MANAGEMENT", "onActivityResult() called");

        Logger.debug("ERROR_MANAGEMENT", "status code: " + resultName(w));

        switch (currentRequest) {
            case LOCATION_SETTINGS: {
                if (LongitudeUtil.isLocationAvailable(service.getContext())) {
                    final TimerScheduler timerScheduler = new TimerScheduler(service);
                    timerScheduler.send(MessageKeys.ELAPSED_TIMER_GET_POSITION, 0, null);
                }
                break;
            }
            case WIFI_CONNECT: {
                service.mainModule.processManager.refresh();
                break;
            }
        }
    }

    void onRequestPermissionsResult(WeldaTor.RequestResult currentRequest, int requestCode, String[] permissions, int[] grantResults) {
        Logger.debug("ERROR_MANAGEMENT", "onRequestPoermissionResult() called");

        logPermissionResults(permissions, grantResults);

        switch (currentRequest) {
            case BACKGROUND_LOCATION_PERMISSION: {
                // Only the fine-location grant is checked for this request.
                if (isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, permissions, grantResults)) {
                    final TimerScheduler timerScheduler = new TimerScheduler(service);
                    timerScheduler.send(MessageKeys.ELAPSED_TIMER_GET_POSITION, 0, null);
                }
                break;
            }
        }
    }

    /**
     * Runs on the service handler, not on the main looper.
     */
    void post(Runnable shareTask) {
        handler.post(shareTask);
    }

    static class ActivityBinding {
        private WeldaTorService.ActivityCallback listener;
        Activity activity;

        private ActivityBinding(Activity activity, WeldaTorService.ActivityCallback listener) {
            this.activity = activity;
            this.listener = listener;
        }
    }

    /**
     * The dialog is compared by identity in onDismiss.
     */
    private class OngoingRequest {
        final WeldaTor.RequestResult request;
        final DialogFragment dialog;
        final ErrorManager owner;

        private OngoingRequest(WeldaTor.RequestResult request, DialogFragment dialog) {
            this.owner = ErrorManager.this;
            this.request = request;
            this.dialog = dialog;
        }
    }
}

package com.weldator.android;

import android.annotation.TargetApi;
import android.os.Bundle;

/**
 * Dispatches a bundle by its TYPE key to the action attached to that MessageKeys value. The service
 * is static, so every new instance replaces it for all instances.
 */
class MessageHandler {
    private static WeldaTorService service;

    MessageHandler(WeldaTorService weldaTorService) {
        service = weldaTorService;
    }

    static class PauseAction implements MessageAction {
        PauseAction() {
        }

        @Override
        public void handle(WeldaTorService weldaTorService, Bundle bundle) {
            weldaTorService.mainModule.activityStore.stop();
        }
    }

    static class StopAction implements MessageAction {
        StopAction() {
        }

        @Override
        public void handle(WeldaTorService weldaTorService, Bundle bundle) {
            weldaTorService.mainModule.stop();
        }
    }

    static class ResumeAction implements MessageAction {
        ResumeAction() {
        }

        @Override
        public void handle(WeldaTorService weldaTorService, Bundle bundle) {
            weldaTorService.mainModule.start();
        }
    }

    static class ServiceRefreshAction implements MessageAction {
        ServiceRefreshAction() {
        }

        @Override
        public void handle(WeldaTorService weldaTorService, Bundle bundle) {
            weldaTorService.mainModule.motionActivityUploader.pushQueue.clear();
        }
    }

    static class LocationUpdateAction implements MessageAction {
        LocationUpdateAction() {
        }

        @Override
        public void handle(WeldaTorService weldaTorService, Bundle bundle) {
            weldaTorService.mainModule.activityStore.locationRequester.requestLocationUpdates();
        }
    }

    static class TimerRefreshAction implements MessageAction {
        TimerRefreshAction() {
        }

        @Override
        public void handle(WeldaTorService weldaTorService, Bundle bundle) {
            weldaTorService.mainModule.unregisteredModule.fetchClientApp();
        }
    }

    static class ServiceStatusCheckAction implements MessageAction {
        ServiceStatusCheckAction() {
        }

        @Override
        public void handle(WeldaTorService weldaTorService, Bundle bundle) {
            Logger.debug("EVENT", "Message delivered. Service running. Checking crash logs");
            // Rescheduling comes before the crash-log check, so an exception thrown by check()
            // cannot stop the periodic schedule.
            new TimerScheduler(weldaTorService).send(MessageKeys.ELAPSED_TIMER_PERIODIC_SERVICE_STATUS_CHECK, 18000000, null);
            new CrashLogManager(weldaTorService.getContext()).uploadPendingLogs();
        }
    }

    static class ForegroundStopAction implements MessageAction {
        ForegroundStopAction() {
        }

        @Override
        public void handle(WeldaTorService weldaTorService, Bundle bundle) {
            ForegroundService.stop(weldaTorService.getContext());
        }
    }

    static class ForegroundStartAction implements MessageAction {
        ForegroundStartAction() {
        }

        @Override
        public void handle(WeldaTorService weldaTorService, Bundle bundle) {
            ForegroundService.start(weldaTorService.getContext());
        }
    }

    /**
     * Does nothing; handling for its type ends after validation.
     */
    static class NoOpAction implements MessageAction {
        NoOpAction() {
        }

        @Override
        public void handle(WeldaTorService weldaTorService, Bundle bundle) {
        }
    }

    @TargetApi(17)
    private boolean isValidMessage(Bundle bundle, MessageKeys message) {
        String senderId;
        if (!message.isLocal()) {
            // Remote messages need a sender id, and ones sent by this device are ignored
            if ((senderId = bundle.getString(MessageKeys.MessageKey.SENDER_ID.toString())) == null || senderId.equals(service.mainModule.module.getId())) {
                return false;
            }
        }
        // Local and remote messages alike must pass the type's own content check.
        if (!message.isCorrect(bundle)) {
            Logger.error("EVENT", "Incorrect message");
            Logger.warning("EVENT", "message content: " + BundleDumper.bundleToString(bundle));
            return false;
        }
        return true;
    }

    void handle(Bundle bundle) {
        Logger.info("EVENT", "Starting handle action");
        String string = bundle.getString(MessageKeys.MessageKey.TYPE.toString());
        if (string != null) {
            // valueOf throws IllegalArgumentException for a name with no MessageKeys constant; it is
            // not caught here.
            MessageKeys message = MessageKeys.valueOf(string);
            if (isValidMessage(bundle, message)) {
                Logger.info("EVENT", " ----------------------------------------- ");
                Logger.debug("EVENT", "Handling " + string);
                EventDispatcher.MessageHandler managingClass = message.getManagingClass();
                // A type with no action is logged and dropped.
                if (managingClass != null) {
                    managingClass.handle(service, bundle);
                    return;
                } else {
                    Logger.error("EVENT", "null handler class for message: " + bundle.toString());
                    return;
                }
            }
            return;
        }
        Logger.error("EVENT", "Null type - ");
        BundleDumper.logBundle(bundle);
    }

    /**
     * Each action receives the service and the full bundle; most actions ignore the bundle.
     */
    interface MessageAction {
        void handle(WeldaTorService weldaTorService, Bundle bundle);
    }
}

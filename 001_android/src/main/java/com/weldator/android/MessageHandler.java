package com.weldator.android;

import android.annotation.TargetApi;
import android.os.Bundle;

/**
 * Dispatches a bundle by its TYPE key to the action attached to that Message2 value. The service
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
            weldaTorService.core.tracking.pause();
        }
    }

    static class StopAction implements MessageAction {
        StopAction() {
        }

        @Override
        public void handle(WeldaTorService weldaTorService, Bundle bundle) {
            weldaTorService.core.stop();
        }
    }

    static class ResumeAction implements MessageAction {
        ResumeAction() {
        }

        @Override
        public void handle(WeldaTorService weldaTorService, Bundle bundle) {
            weldaTorService.core.resume();
        }
    }

    static class ServiceRefreshAction implements MessageAction {
        ServiceRefreshAction() {
        }

        @Override
        public void handle(WeldaTorService weldaTorService, Bundle bundle) {
            weldaTorService.core.playServices.refresh();
        }
    }

    static class LocationUpdateAction implements MessageAction {
        LocationUpdateAction() {
        }

        @Override
        public void handle(WeldaTorService weldaTorService, Bundle bundle) {
            weldaTorService.core.location.updater.update();
        }
    }

    static class TimerRefreshAction implements MessageAction {
        TimerRefreshAction() {
        }

        @Override
        public void handle(WeldaTorService weldaTorService, Bundle bundle) {
            weldaTorService.core.timers.refresh();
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
            new MessageSender(weldaTorService).send(Message2.ELAPSED_TIMER_PERIODIC_SERVICE_STATUS_CHECK, 18000000, null);
            new CrashLogChecker(weldaTorService.getContext()).check();
        }
    }

    static class ForegroundStopAction implements MessageAction {
        ForegroundStopAction() {
        }

        @Override
        public void handle(WeldaTorService weldaTorService, Bundle bundle) {
            weldaTorService.core.foreground.stop();
        }
    }

    static class ForegroundStartAction implements MessageAction {
        ForegroundStartAction() {
        }

        @Override
        public void handle(WeldaTorService weldaTorService, Bundle bundle) {
            weldaTorService.core.foreground.start();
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
    private boolean isValidMessage(Bundle bundle, Message2 message) {
        String senderId;
        if (!message.isLocal()) {
            // Remote messages need a sender id, and ones sent by this device are ignored
            if ((senderId = bundle.getString(Message2.Key.SENDER_ID.toString())) == null || senderId.equals(service.core.device.getId())) {
                return false;
            }
        }
        // Local and remote messages alike must pass the type's own content check.
        if (!message.isCorrect(bundle)) {
            Logger.error("EVENT", "Incorrect message");
            Logger.warn("EVENT", "message content: " + BundleUtils.toReadableString(bundle));
            return false;
        }
        return true;
    }

    void handle(Bundle bundle) {
        Logger.info("EVENT", "Starting handle action");
        String string = bundle.getString(Message2.Key.TYPE.toString());
        if (string != null) {
            // valueOf throws IllegalArgumentException for a name with no Message2 constant; it is
            // not caught here.
            Message2 message = Message2.valueOf(string);
            if (isValidMessage(bundle, message)) {
                Logger.info("EVENT", " ----------------------------------------- ");
                Logger.debug("EVENT", "Handling " + string);
                MessageAction managingClass = message.getManagingClass();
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
        BundleUtils.logContent(bundle);
    }

    /**
     * Each action receives the service and the full bundle; most actions ignore the bundle.
     */
    interface MessageAction {
        void handle(WeldaTorService weldaTorService, Bundle bundle);
    }
}

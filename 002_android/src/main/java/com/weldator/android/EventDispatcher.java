package com.weldator.android;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;

/**
 * Checks incoming Bundles and routes each one to the handler named by its MessageKeys type.
 */
class EventDispatcher {

    /**
     * This field is static, and each constructor call overwrites it, so every instance uses the
     * most recently given service.
     */
    private static WeldaTorService service = null;

    EventDispatcher(WeldaTorService service) {
        this.service = service;
    }

    /**
     * Non-local messages need a sender id that differs from this instance's id. Every message must
     * also pass its type's body check. A body that fails is logged in full.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private boolean isMessageAccepted(Bundle data, MessageKeys onCheck) {
        // local messages need no sender check
        if (!onCheck.isLocal()) {

            // the message must come from another instance of WeldaTor, which means we need to
            // check the sender ID; first, let's filter out the ones with no sender ID:
            String senderId = data
                    .getString(MessageKeys.MessageKey.SENDER_ID.toString());
            if (senderId == null) {
                return false;
            }

            // ignore messages sent by this instance
            if (senderId.equals(service.mainModule.module.getId())) {
                return false;
            }
        }

        boolean bodyCorrect = onCheck.isCorrect(data);

        if (!bodyCorrect) {
            Logger.error("EVENT", "Incorrect message");

            Logger.warning("EVENT", "message content: " + BundleDumper.bundleToString(data));

            return false;
        }

        return true;
    }

    void handleAction(Bundle data) {
        Logger.info("EVENT", "Starting handle action");
        String type = data.getString(MessageKeys.MessageKey.TYPE.toString());
        if (type == null) {
            Logger.error("EVENT", "Null type - ");
            BundleDumper.logBundle(data);
            return;
        }

        // valueOf throws IllegalArgumentException for an unknown type name, and that exception is
        // not caught here.
        MessageKeys messageKeys = MessageKeys.valueOf(type);

        if (!isMessageAccepted(data, messageKeys)) {
            return;
        }

        Logger.info("EVENT", " ----------------------------------------- ");
        Logger.debug("EVENT", "Handling " + type);

        // find the handler for this message type
        MessageHandler managingClass = messageKeys.getManagingClass();
        // A type with no handler is logged and dropped.
        if (managingClass != null) {
            managingClass.handle(service, data);
        } else {
            Logger.error("EVENT", "null handler class for message: " + data.toString());
        }
    }

    interface MessageHandler {
        void handle(WeldaTorService service, Bundle data);
    }

    // Implementations

    static class ReceiverRegistrationHandler implements MessageHandler {

        @Override
        public void handle(WeldaTorService service, Bundle data) {
            service.mainModule.activityStore.locationRequester.requestLocationUpdates();
        }
    }

    static class ProviderCheckHandler implements MessageHandler {

        @Override
        public void handle(WeldaTorService service, Bundle data) {
            service.mainModule.unregisteredModule.fetchClientApp();

        }
    }

    /**
     * The next periodic check is sent before uploading logs, so it stays scheduled even if the
     * upload throws.
     */
    static class ServiceStatusCheckHandler implements MessageHandler {

        @Override
        public void handle(WeldaTorService service, Bundle data) {
            Logger.debug("EVENT", "Message delivered. Service running. Checking crash logs");
            new TimerScheduler(service).send(
                    MessageKeys.ELAPSED_TIMER_PERIODIC_SERVICE_STATUS_CHECK,
                    18000000, null);

            // Since service is alive, check the status of the crash logs
            new CrashLogManager(service.getContext()).uploadPendingLogs();
        }
    }

    static class ProcessHandler implements MessageHandler {

        @Override
        public void handle(WeldaTorService service, Bundle data) {
            service.mainModule.motionActivityUploader.pushQueue.clear();
        }
    }

    static class ComponentStopHandler implements MessageHandler {

        @Override
        public void handle(WeldaTorService service, Bundle data) {
            service.mainModule.positionUpload.onPositionsToBeUploaded();
        }
    }

    static class LocationStartHandler implements MessageHandler {

        @Override
        public void handle(WeldaTorService service, Bundle data) {
            service.mainModule.moduleStore.downloadAndCompare();
        }
    }

    static class LocationStopHandler implements MessageHandler {

        @Override
        public void handle(WeldaTorService service, Bundle data) {
            service.mainModule.moduleStore.updateModuleOnServer();
        }
    }

    static class PowerHandler implements MessageHandler {

        @Override
        public void handle(WeldaTorService service, Bundle data) {
            service.mainModule.start();
        }
    }

    static class ServiceShutdownHandler implements MessageHandler {

        @Override
        public void handle(WeldaTorService service, Bundle data) {
            service.mainModule.register();
        }
    }

    /**
     * Accepts the message and does nothing.
     */
    static class NoOpMessageHandler implements MessageHandler {

        @Override
        public void handle(WeldaTorService service, Bundle data) {
        }
    }
}

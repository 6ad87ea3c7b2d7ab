package com.weldator.android;

import android.os.Bundle;

/**
 * Types of the messages sent by TimerScheduler and routed by EventDispatcher. A message carries
 * its type as name() under MessageKey.TYPE; what() is its timer code, also the PendingIntent
 * request code, so two senders of one type share one timer.
 */
enum MessageKeys {

    ELAPSED_TIMER_PERIODIC_SERVICE_STATUS_CHECK(1, false, new EventDispatcher.ServiceStatusCheckHandler()),
    START_MAIN_MODULE(2, true, new EventDispatcher.PowerHandler()),
    ELAPSED_TIMER_REGISTRATION(3, true, new EventDispatcher.ServiceShutdownHandler()),
    ELAPSED_TIMER_GET_CLIENT_APP(4, true, new EventDispatcher.ProviderCheckHandler()),
    ELAPSED_TIMER_GET_MODULE(5, true, new EventDispatcher.LocationStartHandler()),
    ELAPSED_TIMER_PATCH_MODULE(6, true, new EventDispatcher.LocationStopHandler()),
    ELAPSED_TIMER_UPLOAD_POSITIONS(7, true, new EventDispatcher.ComponentStopHandler()),
    ELAPSED_TIMER_PUSH_MOTION_ACTIVITY_QUEUE(8, true, new EventDispatcher.ProcessHandler()),
    ELAPSED_TIMER_GET_POSITION(9, false, new EventDispatcher.ReceiverRegistrationHandler()),
    // Action types: the bundle names the CommonActionLayer action to launch under ACTION_ID.
    ELAPSED_TIMER_DETECT_POSITION(10, true, new PositionDetector.ActionHandler()),
    ELAPSED_TIMER_PUSH_POSITION_TO_CUSTOM(11, true, new PositionDetector.ActionHandler()),
    // PositionDetector keys its in-process Handler timers with these; they are never sent.
    ELAPSED_TIMER_WAITING_FIRST_GPS(12, false, new EventDispatcher.NoOpMessageHandler()),
    ELAPSED_TIMER_WAITING_FIRST_NETWORK(13, false, new EventDispatcher.NoOpMessageHandler()),
    ELAPSED_TIMER_WAITING_BETTER_NETWORK(14, false, new EventDispatcher.NoOpMessageHandler()),
    ELAPSED_TIMER_WAITING_OTHER_GPS(15, false, new EventDispatcher.NoOpMessageHandler()),
    ELAPSED_TIMER_WAITING_OTHER_PASSIVE(16, false, new EventDispatcher.NoOpMessageHandler());

    /**
     * Keys of the message bundle; each is written with toString() and read with name(), which are
     * the same string.
     */
    enum MessageKey {
        TYPE,
        LOCAL,
        SENDER_ID,
        SENDER_PACKAGE_NAME,
        VERSION,
        ACTION_ID
    }

    private final int what;
    private final boolean wakeUp;
    private final EventDispatcher.MessageHandler managingClass;

    MessageKeys(int what, boolean wakeUp, EventDispatcher.MessageHandler managingClass) {
        this.what = what;
        this.wakeUp = wakeUp;
        this.managingClass = managingClass;
    }

    int what() {
        return what;
    }

    boolean hasToWakeUp() {
        return wakeUp;
    }

    /**
     * Every type is sent by this process's own TimerScheduler, so none needs a sender id.
     */
    boolean isLocal() {
        return true;
    }

    /**
     * A local type must arrive through GUTimerReceiver, which marks the data LOCAL; MessageReceiver
     * marks outside broadcasts non-local, so they cannot fire timers. Action types must name their
     * action.
     */
    boolean isCorrect(Bundle data) {
        if (isLocal() && !data.getBoolean(MessageKey.LOCAL.toString())) {
            return false;
        }
        if (this == ELAPSED_TIMER_DETECT_POSITION || this == ELAPSED_TIMER_PUSH_POSITION_TO_CUSTOM) {
            return data.getString(MessageKey.ACTION_ID.toString()) != null;
        }
        return true;
    }

    EventDispatcher.MessageHandler getManagingClass() {
        return managingClass;
    }
}

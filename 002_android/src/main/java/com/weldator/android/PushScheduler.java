package com.weldator.android;

import android.os.Bundle;

/**
 * Sends a message of the given type after delay milliseconds (at once for 0).
 */
interface PushScheduler {

    void send(MessageKeys message, int delay, Bundle messageData);
}

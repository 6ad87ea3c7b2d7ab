/*
 * Collects listeners that wait for a device ID and fans one ID out to them, each on the Handler it
 * was registered with. The inner deviceIdListener is the entry point that receives the ID. It
 * drops every registration after posting, so a given delivery reaches each waiting listener once.
 */
package com.weldator.android;

class DeviceIdNotifier  {

    private final ReceiverHandlerRegistry<WeldaTor.IDeviceIdListener> deviceIdListeners = new ReceiverHandlerRegistry<>();
    private final ReceiverHandlerRegistry<WeldaTor.IErrorListener> errorListeners = new ReceiverHandlerRegistry<>();
    private final WeldaTor weldaTor;

    DeviceIdNotifier(WeldaTor weldaTor) {
        this.weldaTor = weldaTor;
    }

    final WeldaTor.IDeviceIdListener deviceIdListener = new WeldaTor.IDeviceIdListener() {
        @Override
        public synchronized void onDeviceIdAvailable(final String deviceId) {
            Logger.debug("CLIENT_APP", "onDeviceIdAvailable callback received on the local callback");
            for (final WeldaTor.IDeviceIdListener listener : deviceIdListeners.getReceivers()) {
                deviceIdListeners.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDeviceIdAvailable(deviceId);
                    }
                }, listener);
            }
            // Because the registry is cleared here, listeners added later are only served by the
            // immediate check in addDeviceIdListener.
            deviceIdListeners.clear();
        }
    };

    /**
     * If the ID is already available, the listener is called at once on the caller's thread. It
     * also stays registered, so a later onDeviceIdAvailable call notifies it again through its
     * handler.
     */
    void addDeviceIdListener(WeldaTor.IDeviceIdListener listener) {
        deviceIdListeners.register(listener);
        if (weldaTor.isDeviceIdAvailable()) {
            String deviceId = weldaTor.getDeviceId();
            if (deviceId != null) {
                listener.onDeviceIdAvailable(deviceId);
            }
        }
    }

}

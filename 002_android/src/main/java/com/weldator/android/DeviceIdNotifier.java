/*
 * Passes the device ID on to registered listeners. The deviceIdListener field receives the ID,
 * posts it to each listener on that listener's own handler, and then empties the registry, so each
 * registration is notified once per arrival.
 */
package com.weldator.android;

class DeviceIdNotifier {

	private final ReceiverRegistry<WeldaTor.IDeviceIdListener> deviceIdListeners = new ReceiverRegistry<>();
	private final ReceiverRegistry<WeldaTor.IErrorListener> errorListeners = new ReceiverRegistry<>();

	private final WeldaTor weldaTor;


	final WeldaTor.IDeviceIdListener deviceIdListener = new WeldaTor.IDeviceIdListener() {

		@Override
		public synchronized void onDeviceIdAvailable(final String deviceId) {

			Logger.debug("CLIENT_APP", "onDeviceIdAvailable callback received on the local callback");

			for(final WeldaTor.IDeviceIdListener _deviceIdListener : deviceIdListeners.getReceivers()) {

				deviceIdListeners.post(new Runnable() {
					@Override public void run() {
						_deviceIdListener.onDeviceIdAvailable(deviceId);
					}
				}, _deviceIdListener);
			}

			deviceIdListeners.clear();
		}
	};

	DeviceIdNotifier(WeldaTor weldaTor) {
		this.weldaTor = weldaTor;
	}

	/**
	 * When the ID is already available, the new listener is also called at once on the caller's
	 * thread rather than through its handler. It also stays registered.
	 */
	void addDeviceIdListener(final WeldaTor.IDeviceIdListener deviceIdListener) {
		deviceIdListeners.addReceiver(deviceIdListener);

		if(weldaTor.isDeviceIdAvailable()) {
			String deviceId = weldaTor.getDeviceId();
			if(deviceId != null) {
				deviceIdListener.onDeviceIdAvailable(deviceId);
			}
		}
	}

}

/*
 * Handles an authorization rejection on the mobile-key client used before registration by storing
 * the key as INVALID and then stopping the service. If the status cannot be stored, a
 * RetryRunnable wrapping this runnable is posted to the service handler after 3000 ms.
 */
package com.weldator.android;

import com.weldator.android.MobileKeyManager.MobileKeyStatus;

class UnauthorizedUnregisteredRunnable implements Runnable {
    private final ApiListener owner;

    UnauthorizedUnregisteredRunnable(ApiListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        Logger.error("UNREGISTERED_MODULE", "Unauthorized Unregistered");
        if (!owner.registrar.main.mobileKeyStore.updateStatus(MobileKeyStatus.INVALID,
                null)) {
            Logger.error("UNREGISTERED_MODULE",
                    "Error setting mobile key status");
            owner.registrar.main.service.getHandler().postDelayed(new RetryRunnable(this),
                    3000);
        } else {
            owner.registrar.main.onInvalidMobileKey();
        }
    }
}

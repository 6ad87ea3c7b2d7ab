/*
 * Reads the advertising ID through Google Play services when the service allows submission. If
 * that value differs from the ID on the current module, it starts a module update carrying it.
 * When submission is not allowed, an empty string takes the place of the ID, so it is compared and
 * submitted like any other value.
 */
package com.weldator.android;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

class AdvertisingIdManager {
    private final WeldaTorService service;

    AdvertisingIdManager(WeldaTorService service) {
        this.service = service;
    }

    private String fetchAdvertisingId() {
        String id = null;
        try {
            // Any of the three caught failures leaves id null, and a null info object also yields
            // null.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(service.getContext().getApplicationContext().getApplicationContext());
            id = adInfo != null ? adInfo.getId() : null;
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
            Logger.warning("GAID","Exception: " + e.getClass().getName() + ": " + e.getMessage());
        }
        return id;
    }

    void syncAdvertisingId() {
        Logger.debug("GAID", "Checking GAID");
        String advertisingId;
        if (service.isAaidSubmissionAllowed()) {
            advertisingId = fetchAdvertisingId();
        } else {
            Logger.debug("GAID", "GAID submission is NOT enabled");
            advertisingId = "";
        }
        // A failed lookup updates nothing, so whatever value the module already holds is kept.
        if (advertisingId == null) {
            Logger.warning("GAID", "Unable to get GAID");
            return;
        }
        // A missing module counts as a different value, so an update starts even before any module
        // is loaded.
        if (service.mainModule.module == null || !advertisingId.equals(service.mainModule.module.device.osProvidedId)) {
            Logger.debug("GAID", "found different value: " + advertisingId);
            ApiClient.ModuleModel updateModel = MainModule.PositionTask.emptyModule();
            // Only osProvidedId is set here on the model returned by emptyModule.
            updateModel.device.osProvidedId = advertisingId;
            service.mainModule.moduleStore.startUpdateTask(updateModel);
        } else {
            Logger.debug("GAID", "Same value");
        }
    }
}

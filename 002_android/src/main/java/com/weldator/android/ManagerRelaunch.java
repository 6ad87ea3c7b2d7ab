package com.weldator.android;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Arrays;
import java.util.Locale;

/**
 * On the API levels and manufacturers listed in WeldaTorService, launches the invisible GUActivity
 * once at service start.
 */
class ManagerRelaunch {

    void onSystemStart(Context context) {
        if (!Arrays.asList(WeldaTorService.apiLevels).contains(Build.VERSION.SDK_INT)
                || !Arrays.asList(WeldaTorService.manufacturerNames).contains(Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {
            return;
        }

        Logger.debug("RELAUNCH", "Launching activity for " + Build.MANUFACTURER + ", API " + Build.VERSION.SDK_INT);
        Intent intent = new Intent(context, GUActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}

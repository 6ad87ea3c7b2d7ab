/*
 * Static helpers that read facts about an app from PackageManager: version code and name, the
 * SHA-1 of the signing certificate, manifest meta-data values, whether particular broadcast
 * receivers are declared with the expected exported flag, and whether permissions are requested in
 * the manifest or granted at runtime. Missing-package errors are caught in each lookup rather than
 * thrown, and what each method then returns is noted at that method. loadLogFlags changes state:
 * it sets Logger's logcat and file-logging switches from two boolean meta-data entries.
 */
package com.weldator.android;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;

class PermissionUtils {
    static Integer getVersionCode(Context context) {
        return getVersionCode(context, context.getPackageName());
    }

    /**
     * Returns null when the package is not found, and otherwise the int PackageInfo.versionCode.
     */
    static Integer getVersionCode(Context context, String packageName) {
        Integer versionCode = null;
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("PACKAGES_INFO", "Error while getting app version code: " + e.getLocalizedMessage() + "; package:" + packageName);
        }
        return versionCode;
    }

    static String getVersionName(Context context) {
        return getVersionName(context, context.getPackageName());
    }

    /**
     * Returns null when the package is missing, and also when the package sets no versionName.
     */
    static String getVersionName(Context context, String packageName) {
        String versionName = null;
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("PACKAGES_INFO", "Error while getting app version name: " + e.getLocalizedMessage() + "; package:" + packageName);
        }
        return versionName;
    }

    /**
     * Absent meta-data leaves both Logger flags as they were. A present bundle sets both flags,
     * and Bundle.getBoolean reads a missing key as false.
     */
    static void loadLogFlags(Context context) {
        ApplicationInfo app;
        try {
            app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        Bundle logBundle = app.metaData;
        if (logBundle == null) return;
        if (logBundle.getBoolean("com.weldator.log")) {
            Log.d("PACKAGES_INFO", "Log enabled");
            Logger.logcatEnabled = true;
        } else {
            Log.d("PACKAGES_INFO", "Log not enabled");
            Logger.logcatEnabled = false;
        }
        if (logBundle.getBoolean("com.weldator.stored_log")) {
            Log.d("PACKAGES_INFO", "Storing log enabled");
            Logger.fileLogging = true;
        } else {
            Log.d("PACKAGES_INFO", "Storing log not enabled");
            Logger.fileLogging = false;
        }
    }

    /**
     * Hashes only the first signature's certificate bytes with SHA-1 and formats them as
     * colon-separated uppercase hex. Returns null if the package is missing or the SHA1 algorithm
     * is unavailable.
     */
    static String getSignatureSha1(Context context, String appBundleId) {
        String sig = null;
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(appBundleId, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("PACKAGES_INFO", e.getMessage());
            return null;
        }
        Signature[] signatures = packageInfo.signatures;
        byte[] cert = signatures[0].toByteArray();

        try {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] publicKey = md.digest(cert);
            sig = PermissionUtils.bytesToHexColon(publicKey);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return sig;
    }

    static String getSignatureSha1(Context context) {
        return getSignatureSha1(context, context.getPackageName());
    }

    /**
     * Integer.toHexString sign-extends negative bytes, so a byte of -1 becomes "ffffffff" and is
     * cut to its last two digits, "ff". A single digit such as "a" from 10 is padded to "0a". For
     * example, {10, -1} gives "0A:FF".
     */
    private static String bytesToHexColon(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++) {
            String s = Integer.toHexString(b[i]);
            int len = s.length();
            if (len == 1) {
                s = "0" + s;
            }
            if (len > 2) {
                s = s.substring(len - 2, len);
            }
            sb.append(s.toUpperCase(Locale.US));

            if (i < b.length - 1) {
                sb.append(':');
            }
        }
        return sb.toString();
    }

    /**
     * Returns false when meta-data is unavailable or when the key is absent or not a boolean.
     */
    static boolean getMetaDataBoolean(Context context, String key) {
        Bundle data = getMetaData(context);
        return data != null && data.getBoolean(key);
    }

    static String getMetaDataString(Context context, String key) {
        Bundle data = getMetaData(context);
        if (data == null) return null;
        return data.getString(key);
    }

    /**
     * Returns null only when meta-data cannot be read. A missing key gives 0 from Bundle.getInt,
     * not null.
     */
    static Integer getMetaDataInt(Context context, String key) {
        Bundle data = getMetaData(context);
        if (data == null) return null;
        return data.getInt(key);
    }

    /**
     * A null context or PackageManager, an unknown package, or a RuntimeException from
     * PackageManager each give null. The result is also null when the app declares no meta-data.
     */
    private static Bundle getMetaData(Context context) {
        if (context == null || context.getPackageManager() == null) return null;
        ApplicationInfo app;
        try {
            app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("PACKAGES_INFO", "Unknown application name");
            return null;
        } catch (RuntimeException e) {
            Logger.error("PACKAGES_INFO", "Package manager has died name");
            return null;
        }
        return app.metaData;
    }

    /**
     * Follows getMetaDataInt, so it gives 0 when the key is absent.
     */
    static Integer getGmsVersion(Context context) {
        return getMetaDataInt(context, "com.google.android.gms.version");
    }

    /**
     * States how a receiver's exported flag must look: EXPORTED_REQUESTED needs exported=true,
     * EXPORTED_NOT_ALLOWED needs exported=false, and ANY accepts either.
     */
    enum ExportRequirement {
        EXPORTED_REQUESTED,
        EXPORTED_NOT_ALLOWED,
        ANY
    }

    /**
     * Finds the receiver for the intent whose class name matches receiverClass and whose package
     * is this app's. Returns true if it is found and its exported flag fits the requirement.
     * Returns false, with a log line, if the flag is wrong, and false if no receiver is found. If
     * the query itself throws, it logs the error and returns true.
     */
    private static boolean checkReceiverExported(Context context, Class<? extends BroadcastReceiver> receiverClass, Intent intent, ExportRequirement exportRequirement) {
        List<ResolveInfo> receivers;
        try {
            receivers = context.getPackageManager().queryBroadcastReceivers(intent, 0);
        } catch (Exception e) {
            Logger.error("PACKAGES_INFO", "Exception received: " + e.getMessage());
            return true;
        }
        for (ResolveInfo receiver : receivers) {
            ActivityInfo receiverInfo = receiver.activityInfo;
            // Entries without activityInfo cannot be matched and are skipped.
            if (receiverInfo == null) continue;
            String receiverActivity = receiverInfo.name;
            String receiverPackage = receiverInfo.applicationInfo.packageName;
            if (receiverActivity.equals(receiverClass.getName()) && receiverPackage.equals(context.getPackageName())) {
                switch (exportRequirement) {
                    case ANY:
                        break;
                    case EXPORTED_NOT_ALLOWED:
                        if (receiverInfo.exported) {
                            Log.e("WeldaTor", receiverClass.getName() + " receiver has property exported=true. Set exported=false");
                            return false;
                        }
                        break;
                    case EXPORTED_REQUESTED:
                        if (!receiverInfo.exported) {
                            Log.e("WeldaTor", receiverClass.getName() + " receiver has property exported=false. Set exported=true");
                            return false;
                        }
                        break;
                }
                // The first matching receiver decides the result, and later entries are not
                // examined.
                return true;
            }
        }
        return false;
    }

    /**
     * The boot receiver only has to be declared for BOOT_COMPLETED; any exported value is
     * accepted.
     */
    static boolean isBootReceiverValid(Context context) {
        Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
        return checkReceiverExported(context, GUBootEventReceiver.class, intent, ExportRequirement.ANY);
    }

    /**
     * An intent aimed at the class resolves only that component if it is declared, and the
     * component must not be exported.
     */
    static boolean isMotionActivityReceiverValid(Context context) {
        Intent intent = new Intent().setClass(context, GUMotionActivityUpdatesReceiver.class);
        return checkReceiverExported(context, GUMotionActivityUpdatesReceiver.class, intent, ExportRequirement.EXPORTED_NOT_ALLOWED);
    }

    static boolean isTimerReceiverValid(Context context) {
        Intent intent = new Intent().setClass(context, GUTimerReceiver.class);
        return checkReceiverExported(context, GUTimerReceiver.class, intent, ExportRequirement.EXPORTED_NOT_ALLOWED);
    }

    static boolean isTriggerReceiverValid(Context context) {
        Intent intent = new Intent().setClass(context, TriggerReceiver.class);
        return checkReceiverExported(context, TriggerReceiver.class, intent, ExportRequirement.EXPORTED_NOT_ALLOWED);
    }

    /**
     * Answers only whether the manifest requests the permission, not whether it is granted;
     * isPermissionGranted is the runtime check.
     */
    private static boolean hasPermission(Context context, String x) {
        return hasRequestedPermission(context, x);
    }

    /**
     * Matches the exact string against PackageInfo.requestedPermissions. Any error reading the
     * package, or an app that requests nothing, gives false.
     */
    private static boolean hasRequestedPermission(Context context, String x) {
        String packageName = context.getPackageName();
        PackageInfo info;
        try {
            info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
        } catch (Exception e) {
            Logger.error("PACKAGES_INFO", "error while accessing package info in checkPermission");
            return false;
        }

        String[] permissions = info.requestedPermissions;
        if (permissions != null) {
            for (String s : permissions) {
                if (s.equals(x)) return true;
            }
        }
        return false;
    }

    /**
     * checkCallingOrSelfPermission also passes when this app itself holds the permission, so
     * outside an IPC call it reflects this app's own grant.
     */
    static boolean isPermissionGranted(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean isFineLocationGranted(Context context) {
        return isPermissionGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Background location is only checked above API 28, where it passes if it is not requested or
     * is granted. For example, on API 30 with the permission requested but denied, all three terms
     * are false and so is the result; on API 28 the result is always true.
     */
    static boolean isBackgroundLocationOk(Context context) {
        boolean backgroundLocationRequested = PermissionUtils.hasRequestedPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        boolean backgroundLocationGranted = PermissionUtils.isPermissionGranted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P || !backgroundLocationRequested || backgroundLocationGranted;
    }

    static boolean hasWakeLockPermission(Context context) {
        return PermissionUtils.hasPermission(context, Manifest.permission.WAKE_LOCK);
    }

    /**
     * Checks the com.google.android.gms permission name, which is a different string from
     * Manifest.permission.ACTIVITY_RECOGNITION.
     */
    static boolean hasActivityRecognitionPermission(Context context) {
        return PermissionUtils.hasPermission(context, "com.google.android.gms.permission.ACTIVITY_RECOGNITION");
    }

    /**
     * Like the other has...Permission helpers here, checks only the manifest declaration.
     */
    static boolean hasFineLocationPermission(Context context) {
        return PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static boolean hasCoarseLocationPermission(Context context) {
        return PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    static boolean hasWifiStatePermission(Context context) {
        return PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE);
    }

    static boolean hasChangeWifiStatePermission(Context context) {
        return PermissionUtils.hasPermission(context, Manifest.permission.CHANGE_WIFI_STATE);
    }

    static boolean hasInternetPermission(Context context) {
        return PermissionUtils.hasPermission(context, Manifest.permission.INTERNET);
    }

    static boolean hasNetworkStatePermission(Context context) {
        return PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    static boolean hasBootCompletedPermission(Context context) {
        return PermissionUtils.hasPermission(context, Manifest.permission.RECEIVE_BOOT_COMPLETED);
    }
}

/*
 * Static helpers that query the PackageManager about this app or another package. They return
 * version code and name, SHA-1 fingerprints of signing certificates, manifest meta-data values,
 * whether given broadcast receivers are declared with the required exported flag, and whether
 * permissions are requested in the manifest or granted at runtime. Most lookups log the problem
 * and return null or false when the package cannot be read. loadLogSettings copies two manifest
 * meta-data flags into Logger's static switches, and those switches change only when it runs.
 */
package com.weldator.android;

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
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

class PackageInfoUtils {
    /**
     * The overloads without a package name use the caller's own package.
     */
    static Integer getVersionCode(Context context) {
        return getVersionCode(context, context.getPackageName());
    }
    /**
     * Returns null when the package is not installed, so callers must handle a null Integer and
     * not expect 0. The value comes from the int versionCode field.
     */
    static Integer getVersionCode(Context context, String packageName) {
        int version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("PACKAGES_INFO", "Error while getting app version code: " + e.getLocalizedMessage() + "; package:" + packageName);
            return null;
        }
        return version;
    }
    static String getVersionName(Context context) {
        return getVersionName(context, context.getPackageName());
    }
    /**
     * Returns null for an unknown package, and also when the package declares no version name.
     */
    static String getVersionName(Context context, String packageName) {
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("PACKAGES_INFO", "Error while getting app version name: " + e.getLocalizedMessage() + "; package:" + packageName);
            return null;
        }
        return version;
    }

    /**
     * Reads the manifest meta-data of the app itself. A missing key reads as false, so each logger
     * is switched off unless its flag is set. When the whole meta-data block is missing, the
     * Logger flags are left as they were.
     */
    static void loadLogSettings(Context context) {
        Bundle bundle;
        try {
            bundle = context.getPackageManager().getApplicationInfo(context.getPackageName(),PackageManager.GET_META_DATA).metaData;
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }
        if(bundle == null) return;

        if(bundle.getBoolean("com.weldator.log")) {
            Log.d("PACKAGES_INFO", "Log enabled");
            Logger.logcatEnabled = true;
        } else {
            Log.d("PACKAGES_INFO", "Log not enabled");
            Logger.logcatEnabled = false;
        }

        if(bundle.getBoolean("com.weldator.stored_log")) {
            Log.d("PACKAGES_INFO", "Storing log enabled");
            Logger.fileLogging = true;
        } else {
            Log.d("PACKAGES_INFO", "Storing log not enabled");
            Logger.fileLogging = false;
        }
    }

    /**
     * Fingerprints only the first signer certificate, as uppercase hex bytes joined by colons; a
     * 20-byte SHA-1 digest gives 59 characters (40 digits plus 19 colons). Returns null when the
     * package is missing or SHA1 is unavailable.
     */
    static String getSignatureHash(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();

        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("PACKAGES_INFO", e.getMessage());
            return null;
        }

        byte[] cert = packageInfo.signatures[0].toByteArray();
        String sig = null;
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA1");
            byte[] sig_byte = sha1.digest(cert);
            sig = toHexColonString(sig_byte);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sig;
    }

    static String getSignatureHash(Context context) {
        return getSignatureHash(context, context.getPackageName());
    }

    /**
     * Uses the same format as getSignatureHash, with one entry per signature in the order
     * PackageManager returns them. A digest failure drops that entry, so the array can be shorter
     * than the list of signatures.
     */
    static String[] getSignatureHashes(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();

        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("PACKAGES_INFO", e.getMessage());
            return null;
        }

        Signature[] signatures = packageInfo.signatures;
        List<String>results = new ArrayList<>();
        for(Signature s: signatures) {

            byte[] cert = s.toByteArray();

            try {
                MessageDigest sha1 = MessageDigest.getInstance("SHA1");
                byte[] sig_byte = sha1.digest(cert);
                results.add(toHexColonString(sig_byte));

            } catch (NoSuchAlgorithmException e) {
                Logger.error("PACKAGES_INFO", e.toString());
            }
        }

        return results.toArray(new String[0]);
    }

    static String[] getSignatureHashes(Context context) {
        return getSignatureHashes(context, context.getPackageName());
    }

    /**
     * Integer.toHexString sign-extends negative bytes, so byte -85 gives "ffffffab", and keeping
     * the last two characters yields "AB". A single digit is left-padded, so byte 5 becomes "05".
     * l is taken before padding, so the two checks never both apply. Colons go only between bytes,
     * never at the end.
     */
    private static String toHexColonString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        String s;
        int l;
        for (int i = 0; i < bytes.length; i++) {
            s = Integer.toHexString(bytes[i]);
            l = s.length();
            if (l == 1) {
                s = "0".concat(s);
            }
            if (l > 2) {
                s = s.substring(l - 2, l);
            }
            sb.append(s.toUpperCase(Locale.US));
            if (i < bytes.length - 1) {
                sb.append(':');
            }
        }
        return sb.toString();
    }

    /**
     * Missing meta-data and a missing key both give false.
     */
    static boolean getMetaDataBoolean(Context context, String key){
        Bundle bundle = getMetaData(context);
        if(bundle != null){
            return bundle.getBoolean(key);
        }
        return false;
    }

    static String getMetaDataString(Context context, String key){
        Bundle bundle = getMetaData(context);
        if(bundle != null){
            return bundle.getString(key);
        } else{
            return null;
        }
    }

    /**
     * A missing key yields 0 from Bundle.getInt, not null. Null comes back only when no meta-data
     * bundle is available.
     */
    static Integer getMetaDataInt(Context context, String key){
        Bundle bundle = getMetaData(context);
        if(bundle != null){
            return bundle.getInt(key);
        } else{
            return null;
        }
    }

    /**
     * Reads the manifest meta-data of the app itself. Returns null for a null context, a missing
     * PackageManager, an unknown package or a RuntimeException from the package manager, and also
     * when the manifest declares no meta-data.
     */
    private static Bundle getMetaData(Context context){
        ApplicationInfo info;
        if (context != null && context.getPackageManager() != null) {

            try {
                info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error("PACKAGES_INFO", "Unknown application name");
                return null;
            } catch (RuntimeException e){
                Logger.error("PACKAGES_INFO", "Package manager has died name");
                return null;
            }
            return info.metaData;
        } else{
            return null;
        }
    }

    /**
     * Yields 0 when the manifest has no such key.
     */
    static Integer getGooglePlayServicesVersion(Context context){
        return getMetaDataInt(context, "com.google.android.gms.version");
    }

    /**
     * Export rule for isReceiverDeclaredCorrectly. ANY skips the exported check and only requires
     * the receiver to be declared.
     */
    enum ReceiverExportPolicy {
        EXPORTED_REQUESTED,
        EXPORTED_NOT_ALLOWED,
        ANY
    }


    /**
     * Resolves the receivers that would handle intent and looks for one whose class name equals
     * requestedReceiver and whose package is this app. It returns the export-policy result for the
     * first match and false when there is no match. It returns true when the query itself throws.
     */
    private static boolean isReceiverDeclaredCorrectly(Context context, Class<? extends BroadcastReceiver> requestedReceiver, Intent intent, ReceiverExportPolicy exportPolicy)
    {
        List<ResolveInfo>receiverInfo;
        try {
            receiverInfo = context.getPackageManager().queryBroadcastReceivers(intent,
                    0);
        } catch(Exception e) {
            Logger.error("PACKAGES_INFO", "Exception received: " + e.getMessage());
            // the receivers cannot be queried, so the declaration is assumed to be correct
            return true;
        }

        for(ResolveInfo info : receiverInfo) {

            if (info.activityInfo == null) {
                continue;
            }

            String receiverName = info.activityInfo.name;
            // Despite its name, this holds the declaring package name, which is compared with this
            // app's package.
            String receiverClassName = info.activityInfo.applicationInfo.packageName;

            if ((   receiverName.equals(requestedReceiver.getName())) &&
                    (   receiverClassName.equals(context.getPackageName()))
                    ) {

                switch (exportPolicy) {
                    case EXPORTED_REQUESTED:
                        if (!info.activityInfo.exported) {
                            Log.e("WeldaTor", requestedReceiver.getName() + " receiver has property exported=false. Set exported=true");
                            return false;
                        }
                        break;
                    case EXPORTED_NOT_ALLOWED:
                        if (info.activityInfo.exported) {
                            Log.e("WeldaTor", requestedReceiver.getName() + " receiver has property exported=true. Set exported=false");
                            return false;
                        }
                        break;
                    default:
                        //do nothing, just let it be
                }
                // Under ANY, or when the exported flag fits the policy, the first matching
                // declaration is accepted.
                return true;
            }
        }

        return false;
    }

    /**
     * A boot-completed intent resolves every receiver that listens for it, so this checks that
     * GUBootEventReceiver is among them. The exported flag is not checked.
     */
    static boolean isBootReceiverValid(Context context){

        Intent receiverIntent = new Intent(Intent.ACTION_BOOT_COMPLETED);


        return isReceiverDeclaredCorrectly(context, GUBootEventReceiver.class, receiverIntent, ReceiverExportPolicy.ANY);

    }

    static boolean isMotionReceiverValid(Context context){

        // The intent names the class explicitly, so the query resolves the component only if the
        // manifest declares it.
        Intent receiverIntent = new Intent().setClass(context, GUMotionActivityUpdatesReceiver.class);


        return isReceiverDeclaredCorrectly(context, GUMotionActivityUpdatesReceiver.class, receiverIntent, ReceiverExportPolicy.EXPORTED_NOT_ALLOWED);

    }


    static boolean isTimerReceiverValid(Context context){

        Intent receiverIntent = new Intent().setClass(context, GUTimerReceiver.class);


        return isReceiverDeclaredCorrectly(context, GUTimerReceiver.class, receiverIntent, ReceiverExportPolicy.EXPORTED_NOT_ALLOWED);

    }

    static boolean isTriggerReceiverValid(Context context){

        Intent receiverIntent = new Intent().setClass(context, TriggerReceiver.class);


        return isReceiverDeclaredCorrectly(context, TriggerReceiver.class, receiverIntent, ReceiverExportPolicy.EXPORTED_NOT_ALLOWED);

    }

    /**
     * Checks only that the manifest requests the permission, not whether it has been granted.
     */
    private static boolean hasDeclaredPermission(Context context, String permission) {
        return isPermissionRequested(context, permission);
    }

    /**
     * Returns false when package info cannot be read or when the manifest requests no permissions.
     * Names must match exactly and are case-sensitive.
     */
    private static boolean isPermissionRequested(Context context, String permission)
    {
        PackageInfo packageInfo;

        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (Exception e) {
            Logger.error("PACKAGES_INFO", "error while accessing package info in checkPermission");
            return false;
        }

        String[] permissions = packageInfo.requestedPermissions;

        if(permissions != null) {
            for (String p : permissions) {
                if (p.equals(permission))
                    return true;
            }
        }

        return false;
    }

    /**
     * Runtime check for the current process or the calling process, so unlike
     * hasDeclaredPermission it reflects whether the permission is granted.
     */
    static boolean hasPermissionGranted(Context context, String permission)
    {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;

    }

    static boolean isFineLocationGranted(Context context)
    {
        return hasPermissionGranted(context, "android.permission.ACCESS_FINE_LOCATION");
        }

    /**
     * Returns true on API 28 (P) and below, where background location is not a separate
     * permission, when the manifest does not request it, or when it is granted. For example, on
     * API 30 with the permission requested but not granted, the result is false.
     */
    static boolean canAccessBackgroundLocation(Context context)
    {
        boolean requested = isPermissionRequested(context, "android.permission.ACCESS_BACKGROUND_LOCATION");
        boolean granted = hasPermissionGranted(context, "android.permission.ACCESS_BACKGROUND_LOCATION");

        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ||
                !requested ||
                granted;
    }

    /**
     * This helper and the has...Permission helpers after it check only the manifest declaration.
     */
    static boolean hasWakeLockPermission(Context context){
        return hasDeclaredPermission(context, "android.permission.WAKE_LOCK");
    }

    static boolean hasActivityRecognitionPermission(Context context){
        return hasDeclaredPermission(context, "com.google.android.gms.permission.ACTIVITY_RECOGNITION");
    }

    static boolean hasFineLocationPermission(Context context){
        return hasDeclaredPermission(context, "android.permission.ACCESS_FINE_LOCATION");
    }

    static boolean hasCoarseLocationPermission(Context context){
        return hasDeclaredPermission(context, "android.permission.ACCESS_COARSE_LOCATION");
    }

    static boolean hasWifiStatePermission(Context context){
        return hasDeclaredPermission(context, "android.permission.ACCESS_WIFI_STATE");
    }

    static boolean hasChangeWifiStatePermission(Context context){
        return hasDeclaredPermission(context, "android.permission.CHANGE_WIFI_STATE");
    }

    static boolean hasInternetPermission(Context context){
        return hasDeclaredPermission(context, "android.permission.INTERNET");
    }

    static boolean hasNetworkStatePermission(Context context){
        return hasDeclaredPermission(context, "android.permission.ACCESS_NETWORK_STATE");
    }

    static boolean hasBootCompletedPermission(Context context) {
        return hasDeclaredPermission(context, "android.permission.RECEIVE_BOOT_COMPLETED");
    }

}

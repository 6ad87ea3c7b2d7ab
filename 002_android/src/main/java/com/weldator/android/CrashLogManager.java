/*
 * Records crash reports as JSON files in the app's private files directory and later posts each
 * file to a remote logs endpoint. saveCrashReport is static: it builds the report through
 * buildReportJson and names the file with a fixed prefix that getCrashLogFiles later matches.
 * uploadPendingLogs starts a LogUploadTask, which lists those files and calls uploadLog for each
 * one. The static uploadInProgress and listenerRegistered flags are shared with LogUploadTask and
 * LogUploadConnectivityListener. The user id in the report, and the install id in both the report
 * and the upload header, come from the stored module JSON.
 */
package com.weldator.android;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ProtocolException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class CrashLogManager {

    static final String LOG_TAG = "CRASH_LOG";

    /**
     * Default endpoint, used only when the manifest gives no crash-log URL.
     */
    private static final String baseUrl = "https://in.appcenter.ms/logs?Api-Version=1.0.0";
    private static final String contentType = "application/json; charset=utf-8";

    private static final String appSecret = "<APP_SECRET>";

    private final Context appContext;
    private final String logsUrl;
    final ConnectivityMonitor networkMonitor;

    /**
     * LogUploadTask.runOnExecutor sets this before a run starts and onPostExecute clears it, so a
     * call to uploadPendingLogs while a run is active is dropped.
     */
    static final AtomicReference<Boolean> uploadInProgress = new AtomicReference<>(false);
    /**
     * True while a LogUploadConnectivityListener is waiting for the network. LogUploadTask sets it
     * and the listener clears it in onConnected.
     */
    static Boolean listenerRegistered = false;


    CrashLogManager(Context context){
        appContext = context;
        networkMonitor = new ConnectivityMonitor(context);
        // A crash-log URL in the host's manifest meta-data (com.weldator.crash_log_url) replaces the
        // service's host, as com.weldator.backend_url does for the ApiClient endpoints.
        String crashLogUrl = PermissionUtils.getMetaDataString(context, "com.weldator.crash_log_url");
        logsUrl = crashLogUrl != null ? crashLogUrl + "logs?Api-Version=1.0.0" : baseUrl;
    }

    /**
     * Returns the files written by saveCrashReport. If listing the directory throws or yields
     * null, it logs the problem and returns an empty list instead of throwing.
     */
    final ArrayList<File> getCrashLogFiles(){
        ArrayList<File> result = new ArrayList<>();
        File[] files = null;
        try {
            files = appContext.getFilesDir().listFiles();
        } catch (Exception e) {
            Logger.error(LOG_TAG, "Exception while accessing files in CrashLogManager: " + e.toString());
        }
        if (files == null) {
            Logger.error(LOG_TAG, "null File[] in getLogs()");
            return result;
        }
        for (File file : files){
            // Only the name prefix is checked, so every other file in the files directory is
            // skipped.
            if (file.getName().startsWith("com.weldator.log.error.")) result.add(file);
        }
        Logger.debug(LOG_TAG, "found " + result.size() + " logs");
        return result;
    }

    /**
     * Posts the file's bytes as the request body and returns whether the server answered with a
     * 2xx code. On an I/O failure with retryIfFail true, it installs a TLS provider and calls
     * itself once more with retryIfFail false, so there are at most two attempts. An HTTP error
     * code is not retried.
     */
    final boolean uploadLog(File file, boolean retryIfFail){
        Response response;
        OkHttpClient client;
        RequestBody body;
        Request request;

        client = new OkHttpClient.Builder()
                .connectTimeout((long) 15 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout((long) 15 * 1000, TimeUnit.MILLISECONDS)
                .build();

        body = RequestBody.create( MediaType.parse(contentType), file);

        request = new Request.Builder()
                .url(logsUrl)
                .post(body)
                .addHeader("Content-Type", "application/json")
                .addHeader("app-secret", appSecret)
                .addHeader("install-id", getInstallId())
                .build();

        try {
            response = client.newCall(request).execute();
        } catch (IOException e) {
            // The class names are compared exactly, so only a ProtocolException itself, not a
            // subclass, is logged as an error; every other IOException is logged as a warning.
            if (e.getClass().getName().equals(ProtocolException.class.getName()))
                Logger.error(LOG_TAG, "error while uploading log: " + e.toString());
            else
                Logger.warning(LOG_TAG, "error while uploading log: " + e.toString());
            if (retryIfFail) {
                // Asks Google Play services to update the security provider before the retry, so
                // the second attempt can use a newer TLS implementation.
                installTlsProvider();
                return uploadLog(file, false);
            }else{
                return false;
            }
        }
        if (!response.isSuccessful()){
            Logger.error(LOG_TAG, "HTTP error while uploading log: " + response.code());
        }else{
            Logger.info(LOG_TAG, "log correctly uploaded: " + response.code());
        }
        // Closing the body releases the connection back to the client.
        if (response.body() != null) {
            response.body().close();
        }
        return response.isSuccessful();

    }

    /**
     * Every failure, including Play services being unavailable, is logged as a warning and
     * swallowed, so the retry still runs with the existing provider.
     */
    private void installTlsProvider(){
        try {
            ProviderInstaller.installIfNeeded(appContext);
            SSLContext sslContext;
            sslContext = SSLContext.getInstance("TLSv1.2");
            sslContext.init(null, null, null);
            sslContext.createSSLEngine();
        } catch (Exception e){
            Logger.warning(LOG_TAG,"Error while create SSL engine: " + e.getLocalizedMessage());
        }
    }

    /**
     * Builds one JSON document of the form {"logs":[item]}. The item holds device fields, the
     * thread's id and name, the exception type and message, and its stack frames. Only the thrown
     * exception's own stack is written; its causes are not. Both timestamps are in UTC with
     * milliseconds and end in a literal Z.
     */
    private static String buildReportJson(Thread t, Throwable e, Context context){
        final DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("UTC"));
        String packageName = "Cannot read app package name";
        JsonObject logs = new JsonObject();

        // Keeps the fallback text when there is no application context or when its package name is
        // null or empty.
        if ((context.getApplicationContext() != null)
                && (context.getApplicationContext().getPackageName() != null)
                && !context.getApplicationContext().getPackageName().isEmpty()){
            packageName = context.getApplicationContext().getPackageName();
        }

        JsonArray frames = new JsonArray();
        JsonObject frame;
        for(StackTraceElement line : e.getStackTrace()) {
            frame = new JsonObject();
            frame.addProperty("className", line.getClassName());
            frame.addProperty("methodName", line.getMethodName());
            // StackTraceElement gives a negative line number when none is known, and that value is
            // written unchanged.
            frame.addProperty("lineNumber", line.getLineNumber());
            frame.addProperty("fileName", line.getFileName());
            frames.add(frame);
        }

        JsonObject exception = new JsonObject();
        exception.addProperty("type", e.getClass().getName());
        exception.addProperty("message", e.getLocalizedMessage());
        exception.add("frames", frames);

        JsonObject device = new JsonObject();
        device.addProperty("sdkName", "appcenter.android");
        device.addProperty("sdkVersion", "3.1.3-1-beta");
        device.addProperty("model", Build.MANUFACTURER + " - " + Build.MODEL);
        device.addProperty("osName", "Android");
        device.addProperty("osVersion", Build.VERSION.RELEASE);
        device.addProperty("osBuild", Build.ID);
        device.addProperty("osApiLevel", Build.VERSION.SDK_INT);
        device.addProperty("locale", Locale.getDefault().toString());
        device.addProperty("appVersion", "3.1.3-1-beta");
        device.addProperty("appBuild", String.valueOf(BuildConfig.VERSION_CODE));
        device.addProperty("appNamespace", packageName);

        JsonObject item = new JsonObject();
        item.addProperty("type", "managedError");
        item.addProperty("timestamp", df.format(new Date()));
        item.add("device", device);
        // When a user id is stored, this is derived the same way as the install-id upload header,
        // so the report and its upload carry matching ids.
        item.addProperty("id", getInstallId());
        item.addProperty("processId", android.os.Process.myPid());
        item.addProperty("processName", "main");
        item.addProperty("errorThreadId", t.getId());
        item.addProperty("errorThreadName", t.getName());
        item.addProperty("fatal", true);
        item.addProperty("appLaunchTimestamp", df.format(new Date()));
        item.addProperty("architecture", System.getProperty("os.arch"));
        item.addProperty("userId", getUserId());
        item.add("exception", exception);

        JsonArray array = new JsonArray();
        array.add(item);

        logs.add("logs", array);

        return logs.toString();
    }

    /**
     * With a stored user id, the result is a name-based (version 3) UUID of the id's bytes, the
     * same on every call for that user. With no user id, each call returns a new random UUID.
     */
    private static String getInstallId(){
        String userId = getUserId();

        if (userId == null){
            return UUID.randomUUID().toString();
        }

        UUID installIdUuid = UUID.nameUUIDFromBytes(userId.getBytes());
        return installIdUuid.toString();
    }

    /**
     * Reads the module saved under "com.weldator.me-module" and returns its id. It returns null
     * when nothing is stored, when the literal text "null" is stored, or when the module has no
     * id.
     */
    private static String getUserId(){
        String moduleJson = PreferenceStore.getString("com.weldator.me-module");
        ApiClient.ModuleModel moduleModel;
        String userId = null;

        if ((moduleJson != null) && !moduleJson.equals("null")) {
            final Gson gson = new Gson();
            moduleModel = gson.fromJson(moduleJson, ApiClient.ModuleModel.class);

            if (moduleModel.getId() != null){
                userId = moduleModel.getId();
            }
        }

        return userId;
    }

    /**
     * Synchronized on the class, so concurrent calls write their files one at a time. Any
     * exception, including one thrown while building the JSON, is caught and turned into false,
     * and the stream is closed if it was opened.
     */
    static synchronized boolean saveCrashReport(Thread t, Throwable e, Context context){
        // The name is the prefix, then epoch milliseconds, then a non-negative random int, as in
        // "com.weldator.log.error.<millis>.<random>". The random part keeps two reports from the
        // same millisecond apart.
        String name = "com.weldator.log.error."
                + (new Date().getTime())
                + "."
                + new Random().nextInt(Integer.MAX_VALUE);
        FileOutputStream outFile = null;
        String json;

        try{
            // MODE_PRIVATE creates or truncates the file inside getFilesDir(), the directory that
            // getCrashLogFiles lists.
            outFile = context.openFileOutput(name, Context.MODE_PRIVATE);
            json = buildReportJson(t, e, context);
            outFile.write(json.getBytes());
            outFile.close();
            return true;
        } catch (Exception ex){
            if (outFile != null) {
                try {
                    outFile.close();
                } catch (IOException ignored) {
                }
            }
            return false;
        }
    }

    /**
     * Returns at once. The work runs on LogUploadTask's executor and is skipped when another run
     * is already marked in progress.
     */
    void uploadPendingLogs(){
        Logger.debug(LOG_TAG, "Checking log files");
        new LogUploadTask(this, appContext).execute();
    }

}

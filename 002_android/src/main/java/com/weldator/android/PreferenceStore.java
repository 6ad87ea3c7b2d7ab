/*
 * Static helpers for app storage: typed reads and writes in one private SharedPreferences file,
 * private internal files, and appended log files under external app storage. setContext must run
 * before any other call, since every method reads the shared appContext. Preference writes use
 * commit, so each returns whether the write was persisted. Most helpers catch exceptions, log the
 * exception class and return false, a default or an empty result. Log appends are followed by
 * pruning so a log directory keeps at most 14 files.
 */
package com.weldator.android;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

class PreferenceStore {

    /**
     * Name of the SharedPreferences file that every key/value helper here uses.
     */
    static final String INTERNAL_STORAGE = "weldator.internalstorage";

    /**
     * Shared by every method and null until setContext is called.
     */
    private static Context appContext;

    private static final String CLASS_NAME_IN_TAGS = "STORAGE";

    /**
     * Returned by getString for a missing key or a failed read, so callers must handle null.
     */
    private static String defaultValue = null;

    static final String POSITION_UPDATES_REGISTRATION_BASE_KEY = "com.weldator.position_updates_registrations.";



    static synchronized void setContext(Context context) {
        PreferenceStore.appContext = context;
    }

    static boolean clearAll() {
        // The && stops early: if clearing preferences fails, the files are left in place and false
        // is returned.
        return clearPreferences() && deleteAppFiles();
    }

    private static boolean clearPreferences() {
        try {
            SharedPreferences.Editor editor = appContext.getSharedPreferences(INTERNAL_STORAGE, Context.MODE_PRIVATE)
                    .edit();
            editor.clear();
            return editor.commit();
        } catch (Exception ex) {
            Logger.error(CLASS_NAME_IN_TAGS, "Error occurred during the clear of shared preferences, "
                    + "cause: " + ex.getClass().getName());
            return false;
        }
    }

    private static boolean deleteAppFiles() {
        try {
            // Only files whose names start with "com.weldator" are removed. A failed delete is
            // logged, but the method still returns true.
            for(String filename: appContext.fileList()) {
                if(!filename.startsWith("com.weldator")) {
                    continue;
                }
                if(!new File(appContext.getFilesDir(), filename).delete()) {
                    Logger.error(CLASS_NAME_IN_TAGS, "Error occurred during the cancel of file: " + filename);
                }
            }
            return true;
        } catch (Exception ex) {
            Logger.error(CLASS_NAME_IN_TAGS, "Error occurred during the cancel of context files, "
                    + "cause: " + ex.getClass().getName());
            return false;
        }
    }

    static boolean remove(String key) {
        try {
            SharedPreferences.Editor editor = appContext.getSharedPreferences(INTERNAL_STORAGE, Context.MODE_PRIVATE)
                    .edit();
            editor.remove(key);
            // Removing an absent key still commits.
            return editor.commit();
        } catch (Exception ex) {
            Logger.error(CLASS_NAME_IN_TAGS, "Error occurred during the cancel of shared preferences, " +
                    "cause: " + ex.getClass().getName());
            return false;
        }
    }

    static boolean contains(String key) {
        try {
            final SharedPreferences preferences = appContext.getSharedPreferences(INTERNAL_STORAGE, Context.MODE_PRIVATE);
            // Checks the key map directly, so a key holding a value of any type counts.
            return preferences.getAll().containsKey(key);
        } catch (Exception ex) {
            Logger.error(CLASS_NAME_IN_TAGS, "Error occurred reading shared preferences, cause: " + ex.getClass().getName());
            return false;
        }
    }

    static boolean putString(String key, String value) {
        try {
            SharedPreferences.Editor editor = appContext.getSharedPreferences(INTERNAL_STORAGE, Context.MODE_PRIVATE)
                    .edit();
            editor.putString(key, value);
            return editor.commit();
        } catch (Exception ex) {
            Logger.error(CLASS_NAME_IN_TAGS, "Error occurred during the store of shared preferences, " +
                    "cause: " + ex.getClass().getName());
            return false;
        }
    }

    static String getString(String key) {
        try {
            return appContext.getSharedPreferences(INTERNAL_STORAGE, Context.MODE_PRIVATE).getString(key, defaultValue);
        } catch (Exception ex) {
            Logger.error(CLASS_NAME_IN_TAGS, "Error occurred during the read of shared preferences, " +
                    "cause: " + ex.getClass().getName());
            return defaultValue;
        }
    }

    static boolean writeFile(String filename, String content) {
        // MODE_PRIVATE replaces any existing file content rather than appending.
        try (FileOutputStream fos = appContext.openFileOutput(filename, Context.MODE_PRIVATE)) {
            fos.write(content.getBytes());
            return true;
        } catch (Exception ex) {
            Logger.error(CLASS_NAME_IN_TAGS, "Error occurred during the store of file" + filename + ", " +
                    "cause: " + ex.getClass().getName());
            return false;
        }
    }

    /**
     * Lines are joined with nothing between them, so a file with lines "a" and "b" reads back as
     * "ab". A missing or unreadable file is logged and yields whatever was read so far, or an
     * empty string if nothing was read.
     */
    static String readFile(String filename) {
        StringBuilder fileContents = new StringBuilder();

        try (FileInputStream input = appContext.openFileInput(filename);
             InputStreamReader isr = new InputStreamReader(input, Charset.forName("UTF-8"));
             BufferedReader reader = new BufferedReader(isr)) {

            String line = reader.readLine();
            while(line != null){
                fileContents.append(line);
                line = reader.readLine();
            }


        } catch (Exception ex) {
            Logger.error(CLASS_NAME_IN_TAGS, "Error occurred during the read of file " + filename + ", " +
                    "cause: " + ex.getClass().getName());
        }

        return fileContents.toString();
    }

    static boolean putInt(String key, int value) {
        try {
            SharedPreferences.Editor editor = appContext.getSharedPreferences(INTERNAL_STORAGE, Context.MODE_PRIVATE)
                    .edit();
            editor.putInt(key, value);
            return editor.commit();
        } catch (Exception ex) {
            Logger.error(CLASS_NAME_IN_TAGS, "Error occurred during the write of shared preferences, " +
                    "cause: " + ex.getClass().getName());
            return false;
        }
    }

    /**
     * A missing key, a stored -1 and a failed read all come back as -1.
     */
    static int getInt(String key) {
        try {
            return appContext.getSharedPreferences(INTERNAL_STORAGE, Context.MODE_PRIVATE).getInt(key, -1);
        } catch (Exception ex) {
            Logger.error(CLASS_NAME_IN_TAGS, "Error occurred during the read of shared preferences, " +
                    "cause: " + ex.getClass().getName());
            return -1;
        }
    }

    static boolean putBoolean(String key, boolean value) {
        try {
            SharedPreferences.Editor editor = appContext.getSharedPreferences(INTERNAL_STORAGE, Context.MODE_PRIVATE)
                    .edit();
            editor.putBoolean(key, value);
            return editor.commit();
        } catch (Exception ex) {
            Logger.error(CLASS_NAME_IN_TAGS, "Error occurred during the write of shared preferences, " +
                    "cause: " + ex.getClass().getName());
            return false;
        }
    }

    /**
     * A missing key, a stored false and a failed read all come back as false.
     */
    static boolean getBoolean(String key) {
        try {
            return appContext.getSharedPreferences(INTERNAL_STORAGE, Context.MODE_PRIVATE)
                    .getBoolean(key, false);
        } catch (Exception ex) {
            Logger.error(CLASS_NAME_IN_TAGS, "Error occurred during the read of shared preferences, " +
                    "cause: " + ex.getClass().getName());
            return false;
        }
    }

    static boolean putLong(String key, long value) {
        try {
            SharedPreferences.Editor editor = appContext.getSharedPreferences(INTERNAL_STORAGE, Context.MODE_PRIVATE)
                    .edit();
            editor.putLong(key, value);
            return editor.commit();
        } catch (Exception ex) {
            Logger.error(CLASS_NAME_IN_TAGS, "Error occurred during the write of shared preferences, " +
                    "cause: " + ex.getClass().getName());
            return false;
        }
    }

    /**
     * A missing key, a stored -1 and a failed read all come back as -1.
     */
    static long getLong(String key) {
        try {
            return appContext.getSharedPreferences(INTERNAL_STORAGE, Context.MODE_PRIVATE).getLong(key, -1L);
        } catch (Exception ex) {
            Logger.error(CLASS_NAME_IN_TAGS, "Error occurred during the read of shared preferences, " +
                    "cause: " + ex.getClass().getName());
            return -1;
        }
    }

    /**
     * Add a new value to a Set of strings saved in the preferences.
     *
     * @param key key referring to the Set of strings
     * @param value the new value to be inserted in the Set
     * @return True if the key was saved.
     */
    static boolean addToStringSet(String key, String value) {
        try {
            SharedPreferences preferences = appContext.getSharedPreferences(INTERNAL_STORAGE, Context.MODE_PRIVATE);
            // The stored set is copied before adding, since the set from getStringSet must not be
            // changed in place. A duplicate value leaves the contents as they were.
            HashSet<String> oldSet = (HashSet<String>) preferences.getStringSet(key, new HashSet<String>());
            HashSet<String> newSet = new HashSet<>(oldSet);
            newSet.add(value);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putStringSet(key, newSet);
            return editor.commit();
        } catch (Exception ex) {
            Logger.error(CLASS_NAME_IN_TAGS, "Error occurred during the write of shared preferences, " +
                    "cause: " + ex.getClass().getName());
            return false;
        }
    }

    /**
     * Remove a value from a Set of strings saved in the preferences.
     *
     * @param key key referring to the Set of strings
     * @param value the value to be removed from the Set
     * @return True if the key did not exist or was saved
     */
    static boolean removeFromStringSet(String key, String value) {
        try {
            SharedPreferences preferences = appContext.getSharedPreferences(INTERNAL_STORAGE, Context.MODE_PRIVATE);

            Set<String> oldSet = preferences.getStringSet(key, null);
            // A key that was never written needs no change and counts as success.
            if(oldSet == null) {
                return true;
            }
            // the set returned by the preferences must not be modified, so a copy is stored
            Set<String> newSet = new HashSet<>(oldSet);
            newSet.remove(value);

            SharedPreferences.Editor editor = preferences.edit();
            editor.putStringSet(key, newSet);
            return editor.commit();
        } catch (Exception ex) {
            Logger.error(CLASS_NAME_IN_TAGS, "Error occurred during the write of shared preferences, " +
                    "cause: " + ex.getClass().getName());
            return false;
        }
    }

    /**
     * retrieve a set of strings from the preferences.
     *
     * @param key the key referring to the set
     * @return all the stored strings, or an empty set if nothing is present
     */
    static Set<String> getStringSet(String key) {
        try {
            // An absent key yields a new empty set, so callers such as loadRegistrations cannot
            // tell it from a failed read.
            return appContext.getSharedPreferences(INTERNAL_STORAGE, Context.MODE_PRIVATE)
                    .getStringSet(key, new HashSet<String>());
        } catch (Exception ex) {
            Logger.error(CLASS_NAME_IN_TAGS, "Error occurred during the read of shared preferences, " +
                    "cause: " + ex.getClass().getName());
            return new HashSet<>();
        }
    }


    /**
     * Save a message to a log file. This file has the following structure:
     * ext/my-package/nameDir/nameFile
     * The number of files is limited to 14. This is to avoid reaching the storage limit.
     *
     * @param value message to be saved
     */
    static boolean appendLog(String nameDir, String nameFile, String value){
        // Pruning runs only after a successful write, so a failed append never deletes files.
        boolean write = writeLogFile(nameDir, nameFile, value);
        if(write){
            pruneFiles(appContext.getExternalFilesDir(nameDir), 14);
        }
        return write;
    }

    private static boolean writeLogFile(String nameDir, String nameFile, String value){
        // Returns false before any file work when setContext has not run.
        if(appContext == null){
            Log.e("STORAGE", "Context is null, unable to store log");
            return false;
        }

        // Without WRITE_EXTERNAL_STORAGE the message is dropped and false is returned.
        if(!PermissionUtils.isPermissionGranted(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            Log.e("STORAGE", "Missing write external storage system permission, unable to store log");
            return false;
        }

        // getExternalFilesDir returns null when external storage is unavailable.
        File file = appContext.getExternalFilesDir(nameDir);

        if(file == null){
            Log.e("STORAGE", "App external files directory is null, unable to store log");
            return false;
        }
        if (!file.isDirectory()) {
            // The mkdirs result is not checked, so a failure shows up later as a create or write
            // error.
            file.mkdirs();
        }
        File fileLog = new File(file, nameFile);

        if(!fileLog.exists()){
            try {
                fileLog.createNewFile();
            } catch (IOException e) {
                Log.e("STORAGE", "Error while creating file");
                return false;
            }
        }
        // FileWriter is opened in append mode. Each message is preceded by a newline, so a new
        // file starts with an empty line.
        try (BufferedWriter buf = new BufferedWriter(new FileWriter(fileLog, true))) {
            buf.append("\n").append(value);
        }catch (Exception ex){
            Log.e("STORAGE", "Error while storing file");
            return false;
        }
        return true;
    }

    /**
     * Keeps the last maxNumberFiles entries in sorted order and deletes the rest. Failed deletes
     * are only logged.
     */
    private static void pruneFiles(@Nullable File filesDir, int maxNumberFiles) {
        if(filesDir == null){
            Log.d("STORAGE", "Unable to delete files because directory is null");
            return;
        }
        File[] files = filesDir.listFiles();

        if ((files != null) && (files.length > maxNumberFiles)) {
            // File sorts by path name. Example: with 16 files and a limit of 14, files[0] and
            // files[1] are deleted.
            Arrays.sort(files);
            for (int i = 0; i < files.length - maxNumberFiles; i++) {
                File file = files[i];
                if(file.delete()){
                    Log.d("STORAGE", "Deleted file: " + file.getName());
                }else{
                    Log.d("STORAGE", "Error occurred deleting file: " + file.getName());
                }
            }
        }
    }

}

package com.weldator.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Helper class used to handle a persistent map of objects where the key is always a String.
 */
class PersistentObjectMap<T> {

    /** In memory map of objects. */
    private Map<String, T> map;
    /** String identifying the database key to interact with. */
    private final String storageKey;
    /** Type token used to deserialize and serialize the stored map of objects. */
    private final TypeToken<LinkedHashMap<String, T>> typeToken;

    /**
     * Loads from PreferenceStore synchronously during construction.
     */
    PersistentObjectMap(TypeToken<LinkedHashMap<String, T>> typeToken, String key) {
        this.storageKey = key;
        this.typeToken = typeToken;

        load();
    }

    private void load() {
        // A null result means nothing was ever stored under this key.
        String rawData = PreferenceStore.getString(storageKey);
        // when key is "null" means nothing was ever stored in the key storage
        if (rawData == null) {
            // init map and save
            map = new LinkedHashMap<>();
            // An empty map is written so the key exists on the next load.
            save();
            return;
        }

        // rawData not null --> deserialize the stored map
        try {
            final Gson gson = new Gson();
            // On an exception map stays null. The stored value is then removed and replaced below
            // by an empty map. Gson also returns null for empty or "null" text.
            map = gson.fromJson(rawData, typeToken.getType());
        } catch (Throwable ignored) {
            // on failure the stored value is removed
            PreferenceStore.remove(storageKey);
        }

        // if exception was thrown or map was null
        // if some problems occurred reset the map
        if (map == null) {
            map = new LinkedHashMap<>();
            save();
        }
    }

    /**
     * Failures are only logged. The in-memory map keeps the change, so memory and storage can
     * differ until the next successful save.
     */
    private void save() {
        try {
            final Gson gson = new Gson();
            final String rawData = gson.toJson(map, typeToken.getType());
            PreferenceStore.putString(storageKey, rawData);
        } catch (Exception ignored) {
            Logger.error("PERSISTENT-OBJECTS-HANDLER", "Error storing objects map " + ignored.getClass().getName());
        }
    }

    @Nullable T get(@NonNull String key) {
        return map.get(key);
    }

    /**
     * Every put or remove reserializes and rewrites the whole map.
     */
    void put(@NonNull String key, @NonNull T element) {
        map.put(key, element);
        save();
    }

    /**
     * Saves even when the key was absent. Returns null in that case.
     */
    @Nullable T remove(@NonNull String key) {
        T element = map.remove(key);
        save();
        return element;
    }

    /**
     * Returns the default when nothing is stored, when deserialization failed, or when the stored
     * JSON decoded to null. The default itself is never persisted.
     */
    static class PersistentObjectWithDefault<T> extends PersistentObject<T> {
        @NonNull private final T defaultValue;

        PersistentObjectWithDefault(TypeToken<T> typeToken, String key, @NonNull T defaultValue) {
            super(typeToken, key);
            this.defaultValue = defaultValue;
        }

        @Override
        @NonNull
        T getValue() {
            T superValue = super.getValue();
            return superValue == null ? defaultValue : superValue;
        }
    }

    static class PersistentObject<T> {

        /** In memory object reference. */
        @Nullable private T value;
        /** String identifying the database key to interact with. */
        private final String storageKey;
        /** Type token used to deserialize and serialize the stored object. */
        private final TypeToken<T> typeToken;

        PersistentObject(TypeToken<T> typeToken, String key) {
            this.storageKey = key;
            this.typeToken = typeToken;
            this.value = null;

            load();
        }

        /**
         * Unlike the map version, a failed deserialization keeps the stored raw data and leaves
         * value null.
         */
        private void load() {
            final String rawData = PreferenceStore.getString(storageKey);
            // when key is "null" means nothing was ever stored in the key storage
            if (rawData == null) { return; } // nothing stored, keep value as null
            // rawData not null --> deserialize the stored object
            try {
                final Gson gson = new Gson();
                value = gson.fromJson(rawData, typeToken.getType());
            } catch (Exception ignored) {
                Logger.error("PERSISTENT-OBJECTS-HANDLER", "Error during object deserialization: " + ignored.getClass().getName());
            }
        }

        private void save() {
            try {
                final Gson gson = new Gson();
                final String rawData = gson.toJson(value, typeToken.getType());
                PreferenceStore.putString(storageKey, rawData);
            } catch (Exception ignored) {
                Logger.error("PERSISTENT-OBJECTS-HANDLER", "Error storing object serialization: " + ignored.getClass().getName());
            }
        }

        private void delete() {
            try {
                PreferenceStore.remove(storageKey);
            } catch (Exception ignored) {
                Logger.error("PERSISTENT-OBJECTS-HANDLER", "Error cancelling object: " + ignored.getClass().getName());
            }
        }

        @Nullable
        T getValue() {
            return value;
        }

        void setValue(@NonNull T value) {
            this.value = value;
            save();
        }

        /**
         * Deleting the key makes the next load yield null rather than a stored "null".
         */
        void clear() {
            this.value = null;
            delete();
        }

    }

}

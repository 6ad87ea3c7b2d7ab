/*
 * Keeps values in PreferenceStore as Gson JSON strings under a fixed key, with an in-memory copy
 * that is loaded in the constructor and written back in full after each change. The outer class
 * holds a string-keyed map of objects; PersistentObjectHandler holds a single value,
 * DefaultPersistentObjectHandler adds a fallback for when none is stored, and
 * PersistentAbstractObjectHandler wraps the value with its runtime class name so a declared
 * abstract type can be restored as its concrete class. Reads are served from memory and never go
 * back to storage after construction.
 */
package com.weldator.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

class PersistentObjectsHandler<T>{
    private Map<String, T> map;
    private final String storageKey;
    /**
     * Full generic type of the map, which Gson needs to restore values as T instead of generic
     * JSON structures.
     */
    private final TypeToken<LinkedHashMap<String, T>> typeToken;

    PersistentObjectsHandler(TypeToken<LinkedHashMap<String, T>> typeToken, String storageKey) {
        this.storageKey = storageKey;
        this.typeToken = typeToken;
        load();
    }

    private void load(){
        final String jsonMap = PreferenceStore.getString(storageKey);
        // A missing key is replaced by an empty map that is saved at once, so the key exists from
        // then on.
        if(jsonMap == null) {
            this.map = new LinkedHashMap<>();
            save();
            return;
        }

        try {
            final Gson gson = new Gson();
            this.map = gson.fromJson(jsonMap, typeToken.getType());
        }
        catch (Throwable e){
            PreferenceStore.remove(storageKey);
        }

        // Also covers JSON that parses to null, so map is never null after load.
        if(this.map == null) {
            this.map = new LinkedHashMap<>();
            this.save();
        }
    }

    private void save(){
        try {
            final Gson gson = new Gson();
            String jsonMap = gson.toJson(map, typeToken.getType());

            PreferenceStore.putString(storageKey, jsonMap);
        }
        catch (Exception e) {
            Logger.error("PERSISTENT-OBJECTS-HANDLER", "Error storing objects map " +e.getClass().getName());
        }
    }

    @Nullable
    T get(@NonNull String name) {
        return map.get(name);
    }

    void put(@NonNull String name, @NonNull T obj){
        // Every put, remove and clear rewrites the whole map under the single storage key.
        map.put(name,obj);
        save();
    }

    @Nullable
    T remove(@NonNull String name) {
        final T removed = map.remove(name);
        save();
        return removed;
    }

    void clear(){
        map.clear();
        save();
    }

    /**
     * The default value is only returned, never written to storage, so get keeps returning it
     * until set is called.
     */
    static class DefaultPersistentObjectHandler<T> extends PersistentObjectHandler<T>{
        @NonNull
        private final T defaultValue;

        DefaultPersistentObjectHandler(TypeToken<T> typeToken, String storageKey, @NonNull T defaultValue) {
            super(typeToken, storageKey);
            this.defaultValue = defaultValue;
        }

        @Override
        @NonNull
        T get(){
            final T value = super.get();
            if(value != null) return value;
            return this.defaultValue;
        }
    }

    static class PersistentObjectHandler<T> {
        @Nullable private T value;
        private final String storageKey;
        private final TypeToken<T> typeToken;

        PersistentObjectHandler(TypeToken<T> typeToken, String storageKey) {
            this.storageKey = storageKey;
            this.typeToken = typeToken;
            this.value = null;
            load();
        }

        private void load(){
            final String jsonForm = PreferenceStore.getString(storageKey);
            // An absent key or a failed parse leaves value null; the error is logged, not thrown.
            if(jsonForm != null) {
                try {
                    final Gson gson = new Gson();
                    this.value = gson.fromJson(jsonForm, typeToken.getType());
                } catch (Exception e) {
                    Logger.error("PERSISTENT-OBJECTS-HANDLER", "Error during object deserialization: " + e.getClass().getName());
                }
            }
        }

        private void save(){
            try {
                final Gson gson = new Gson();
                String jsonFormat = gson.toJson(value, typeToken.getType());

                PreferenceStore.putString(storageKey, jsonFormat);
            }
            catch (Exception e){
                Logger.error("PERSISTENT-OBJECTS-HANDLER", "Error storing object serialization: " + e.getClass().getName());
            }
        }

        private void delete(){
            try {
                PreferenceStore.remove(storageKey);
            }
            catch (Exception e) {
                Logger.error("PERSISTENT-OBJECTS-HANDLER", "Error cancelling object: " + e.getClass().getName());
            }
        }

        @Nullable T get(){
            return value;
        }

        void set(@NonNull T value){
            this.value = value;
            save();
        }

        /**
         * Clearing deletes the stored key instead of writing a JSON null.
         */
        void clear(){
            this.value = null;
            delete();
        }
    }

    static class PersistentAbstractObjectHandler<T>{
        @Nullable private T value;
        private final String storageKey;
        private final TypeToken<T> typeToken;
        private final Class<T> typeClass;

        PersistentAbstractObjectHandler(Class<T> typeClass, TypeToken<T> typeToken, String storageKey) {
            this.storageKey = storageKey;
            this.typeToken = typeToken;
            this.typeClass = typeClass;
            this.value = null;
            load();
        }

        synchronized private void load(){
            GsonBuilder builder = new GsonBuilder();
            // Loading registers the adapter for typeClass itself, while save registers it for the
            // whole type hierarchy, so subclasses of typeClass are also wrapped on write.
            builder.registerTypeAdapter(this.typeClass, new InterfaceAdapter<T>());
            try {
                String jsonForm = PreferenceStore.getString(storageKey);
                value = builder.create().fromJson(jsonForm, typeToken.getType());
            } catch (Throwable e) {
                Logger.error("PERSISTENT-OBJECTS-HANDLER", "Error during object deserialization: " + e.getClass().getName());
            }
        }

        private void save(){
            try {
                final GsonBuilder builder = new GsonBuilder();
                builder.registerTypeHierarchyAdapter(this.typeClass, new InterfaceAdapter<T>());
                // No type is passed, so Gson picks the adapter from the value's runtime class,
                // which the hierarchy adapter matches for subclasses of typeClass.
                String jsonFormat = builder.create().toJson(this.value);

                PreferenceStore.putString(storageKey, jsonFormat);
            }
            catch (Exception e){
                Logger.error("PERSISTENT-OBJECTS-HANDLER", "Error storing object serialization: " + e.getClass().getName());
            }
        }

        private void delete(){
            try {
                PreferenceStore.remove(storageKey);
            }
            catch (Exception e) {
                Logger.error("PERSISTENT-OBJECTS-HANDLER", "Error cancelling object: " + e.getClass().getName());
            }
        }

        @Nullable
        T get(){
            return value;
        }

        void set(@NonNull T value){
            this.value = value;
            save();
        }

        void clear(){
            this.value = null;
            delete();
        }


        // Stores the concrete class name next to the data so that abstract types can be restored
        private static class InterfaceAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T>, ISerializable {
            private static final String CLASSNAME = "CLASSNAME";
            private static final String DATA = "DATA";

            public T deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
                JsonObject jsonObject = jsonElement.getAsJsonObject();
                // A missing or non-string CLASSNAME entry throws here, which load catches.
                JsonPrimitive prim = (JsonPrimitive) jsonObject.get(CLASSNAME);
                String className = prim.getAsString();
                Class<?> klass = getObjectClass(className);
                // DATA is decoded as the recorded concrete class rather than the declared type.
                return jsonDeserializationContext.deserialize(jsonObject.get(DATA), klass);
            }

            public JsonElement serialize(T jsonElement, Type type, JsonSerializationContext jsonSerializationContext) {
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty(CLASSNAME, jsonElement.getClass().getName());

                // A fresh Gson without this adapter serializes the object by its fields, so the
                // call does not loop back into serialize.
                final Gson gson = new Gson();
                final JsonElement jsonSerialized = gson.toJsonTree(jsonElement, type);

                jsonObject.add(DATA, jsonSerialized);

                return jsonObject;
            }

            /**
             * Returns null and logs when the class cannot be loaded; the deserialize call that
             * follows then receives a null class.
             */
            Class<?> getObjectClass(String className) {
                try {
                    return Class.forName(className);
                } catch (Throwable e) {
                    Logger.error("LOGGER", "Error occurred getting class for name: " + e.getMessage());
                }
                return null;
            }
        }
    }



}

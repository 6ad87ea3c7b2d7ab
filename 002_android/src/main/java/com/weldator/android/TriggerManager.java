/*
 * Keeps a persisted set of location triggers and checks each one against positions broadcast by
 * the tracker. start sets the state, starts a background handler thread, registers the position
 * receiver and, only the first time, an LOI listener. The receiver parses each position and posts
 * evaluatePosition to that thread. It drops expired or unusable triggers, stores the set, delivers
 * the triggered ones and passes the position to the remote LOI and geofence adapters. The worker
 * thread and the callers of the add, remove, update and query methods share the trigger set, and
 * every one of these locks on the set itself. Triggers are saved to preferences as JSON that
 * InterfaceAdapter wraps with their class name.
 */
package com.weldator.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;
import androidx.core.content.ContextCompat;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

class TriggerManager {

    private static final String TAG = "TRIGGER-MANAGER";

    private final WeldaTorService service;
    private final TriggerDeliveryManager triggerDelivery;
    private final TriggerClientAppAdapter clientAppAdapter;
    private final TriggerRemoteLOIAdapter remoteLoiAdapter;
    private final TriggerRemoteGeofenceAdapter remoteGeofenceAdapter;
    /**
     * Wrapped by Collections.synchronizedSet in loadTriggers. Single calls lock internally, but
     * iteration must hold the set's own monitor, which is why the methods below use synchronized
     * (triggers).
     */
    private final Set<TriggerObject> triggers;
    private final BroadcastReceiver positionReceiver;
    /**
     * A new Handler is assigned on each start. evaluatePosition posts to it, so start must run
     * before any position is evaluated.
     */
    private Handler handler;
    /**
     * The position receiver checks this so broadcasts arriving while stopped are ignored. stop
     * checks it so a second stop returns early.
     */
    private EngineState state = EngineState.STOPPED;
    /**
     * Prevents a second LOI listener across stop and start cycles, since stop does not remove the
     * listener.
     */
    private boolean loiListenerRegistered = false;

    private enum EngineState {
        STARTED,
        STOPPED
    }

    /**
     * An anonymous IntentFilter subclass whose instance initializer adds the single tracker
     * position action at construction.
     */
    private final IntentFilter positionFilter = new IntentFilter() {
        {
            addAction("com.weldator.tracker.intent.action.new_position");
        }
    };

    TriggerManager(WeldaTorService service) {
        Logger.debug(TAG, "Initializing TriggerManager...");
        this.service = service;
        this.triggerDelivery = new TriggerDeliveryManager(service);
        this.clientAppAdapter = new TriggerClientAppAdapter(service);
        this.remoteLoiAdapter = new TriggerRemoteLOIAdapter(service);
        this.remoteGeofenceAdapter = new TriggerRemoteGeofenceAdapter(service);
        // Triggers load in the constructor, so queries and updates work before start; only
        // position evaluation waits for start.
        this.triggers = this.loadTriggers();
        this.positionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent == null) {
                    return;
                }

                if (state == EngineState.STOPPED) {
                    return;
                }

                // Gson returns null for a null JSON string, so a missing extra ends at the null
                // check below rather than in the catch.
                String positionJSON = intent.getStringExtra("com.weldator.tracker.intent_extra_position");
                Position position;

                try {
                    position = new Gson().fromJson(positionJSON, Position.class);
                } catch (Throwable t) {
                    Logger.error(TAG, "Error occurred during Position deserialization: " + t.getMessage());
                    return;
                }

                if (position == null) {
                    return;
                }

                // Converts to the trigger model's position type, keeping latitude, longitude and
                // confirmation time.
                TriggerObject.Position classPosition = new TriggerObject.Position(position.lat, position.lng, position.confirmedAt);
                evaluatePosition(classPosition);
            }
        };
        Logger.debug(TAG, "Initialized TriggerManager!");
    }

    private void evaluatePosition(TriggerObject.Position position) {

        // All evaluation runs on the worker thread, which keeps trigger checks and storage off the
        // thread that delivers broadcasts.
        this.handler.post(() -> {

            Logger.debug(TAG, "Received new position: " + position.toString());

            Set<TriggerObject> triggeredTriggers = new ArraySet<>();

            synchronized (triggers) {

                // Invalid triggers are collected here and removed after the loop, because removing
                // from the set during the for-each would throw ConcurrentModificationException.
                Set<TriggerObject> expiredTriggers = new ArraySet<>();

                /* Process the triggers */
                for (TriggerObject trigger : triggers) {

                    Logger.debug(TAG, "Evaluating trigger: " + trigger.toString());

                    /* Check if the trigger expired */
                    Long expirationUTCDateMillis = trigger.getExpirationUTCDateMillis();
                    if (expirationUTCDateMillis != null) {
                        // Expiration is an absolute UTC time in milliseconds. For example, a
                        // trigger expiring at 1000 seen at current time 2000 is before now and is
                        // dropped. A null expiration never expires.
                        Date expiresAt = new Date(expirationUTCDateMillis);
                        Date currentDate = new Date();
                        if (expiresAt.before(currentDate)) {
                            Logger.debug(TAG, "Trigger expired, adding it to remove list");
                            expiredTriggers.add(trigger);
                            continue;
                        }
                    }

                    /* check the trigger callback class */
                    if (trigger.getCallbackClass() == null) {
                        Logger.error(TAG, "Listener class is null, adding the trigger to remove list");
                        expiredTriggers.add(trigger);
                        continue;
                    } else {
                        CallbackValidator instantiator = new CallbackValidator("TRIGGERS");
                        // The listener is built only to check that the callback class can be
                        // instantiated as a TriggerListener, and the instance is discarded. A null
                        // result removes the trigger.
                        WeldaTor.TriggerListener listener = (WeldaTor.TriggerListener) instantiator.instantiateClass(trigger.getCallbackClass(), WeldaTor.TriggerListener.class);
                        if (listener == null) {
                            Logger.error(TAG, "Unable to instantiate listener class " + trigger.getCallbackClass() + ", adding the trigger to remove list");
                            expiredTriggers.add(trigger);
                            continue;
                        }
                    }

                    boolean triggered = trigger.isTriggeredWithPosition(position);
                    if (triggered) {
                        triggeredTriggers.add(trigger);
                        Logger.debug(TAG, "The status is triggered, added to triggered list: " + trigger.toString());
                    } else {
                        Logger.debug(TAG, "The status is NOT triggered");
                    }
                }

                /* Delete expired and invalid triggers */
                if (!expiredTriggers.isEmpty()) {
                    Logger.debug(TAG, "Removing " + expiredTriggers.size() + (expiredTriggers.size() == 1 ? " trigger" : " triggers"));
                    triggers.removeAll(expiredTriggers);
                }

                /* Persist triggers */
                storeTriggers(triggers);
            }

            /* Deliver callbacks */
            if (!triggeredTriggers.isEmpty()) {
                Logger.debug(TAG, "Delivering " + triggeredTriggers.size() + " triggered " + (triggeredTriggers.size() == 1 ? " trigger" : " triggers"));
                triggerDelivery.deliverTriggers(triggeredTriggers);
            }

            /* Remote places of interest */
            remoteLoiAdapter.updateTriggers(position);

            /* Remote geofences */
            remoteGeofenceAdapter.requestRemoteGeofences(position);
        });
    }

    private void registerLoiListener() {
        // Moves the centers of area triggers when a home or work location is reported. Updates
        // without a primary point or a type are ignored, as are types other than HOME and WORK.
        service.mainModule.loiManager.addListener(loi -> {

            if (loi == null) {
                return;
            }

            if (loi.getPrimary() == null) {
                return;
            }

            if (loi.getType() == null) {
                return;
            }

            Logger.debug(TAG, "Received an update for LOI " + loi.getType().name());
            WeldaTor.GeoPoint point = new WeldaTor.GeoPoint(loi.getPrimary().getLat(), loi.getPrimary().getLng());

            switch (loi.getType()) {
                case HOME: {
                    // Each location kind updates both its local and its remote trigger type, so
                    // both follow the same point.
                    service.mainModule.triggerManager.updateAreaCenters(TriggerObject.Type.LOI_HOME, point);
                    service.mainModule.triggerManager.updateAreaCenters(TriggerObject.Type.REMOTE_LOI_HOME, point);
                    break;
                }
                case WORK: {
                    service.mainModule.triggerManager.updateAreaCenters(TriggerObject.Type.LOI_WORK, point);
                    service.mainModule.triggerManager.updateAreaCenters(TriggerObject.Type.REMOTE_LOI_WORK, point);
                    break;
                }
                default:
                    break;
            }
        });

        Logger.debug(TAG, "Registered LOI updates listener.");
    }

    private void startWorkerThread(@NonNull Context context) {
        // A new thread is made on every start because stop quits the previous looper, and a quit
        // looper cannot be restarted.
        HandlerThread thread = new HandlerThread("Trigger-Manager-Thread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        CrashHandler.install(context.getApplicationContext(), thread);
        thread.start();
        this.handler = new Handler(thread.getLooper());
        Logger.debug(TAG, "Started working thread.");
    }

    private void registerPositionReceiver(@NonNull Context context) {
        // Registered as not exported, so broadcasts of this action from other apps are not
        // delivered to it.
        ContextCompat.registerReceiver(context, positionReceiver, positionFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        Logger.debug(TAG, "Registered position update broadcast receiver.");
    }

    private void unregisterPositionReceiver(@NonNull Context context) {
        context.unregisterReceiver(positionReceiver);

        Logger.debug(TAG, "Unregistered position update broadcast receiver");
    }

    /**
     * Reads the stored JSON with the adapter registered for the declared element type
     * TriggerObject, so each element is turned back into the class named in its CLASSNAME field. A
     * parse failure or a null result leaves an empty set, and the set returned is always
     * synchronized. The method locks on the manager instance, a different lock from the set's.
     */
    private synchronized Set<TriggerObject> loadTriggers() {

        Set<TriggerObject> triggers = null;

        GsonBuilder gsonBuilder = new GsonBuilder();
        TriggerManager.InterfaceAdapter<TriggerObject> adapter = new TriggerManager.InterfaceAdapter<TriggerObject>();
        gsonBuilder.registerTypeAdapter(TriggerObject.class, adapter);

        try {
            String triggersJSON = PreferenceStore.getString("com.weldator.trigger.triggers_list_v1");
            Type type = new TypeToken<Set<TriggerObject>>() {
            }.getType();
            triggers = gsonBuilder.create().fromJson(triggersJSON, type);
        } catch (Throwable t) {
            Logger.error(TAG, "Error occurred during triggers deserialization: " + t.getMessage());
        }

        if (triggers == null) {
            triggers = new ArraySet<>();
        }

        Logger.debug(TAG, "Found " + triggers.size() + " stored" + (triggers.size() == 1 ? " trigger" : " triggers"));

        return Collections.synchronizedSet(triggers);
    }

    private synchronized void storeTriggers(Set<TriggerObject> triggers) {

        Logger.debug(TAG, "Storing " + triggers.size() + (triggers.size() == 1 ? " trigger" : " triggers"));

        GsonBuilder gsonBuilder = new GsonBuilder();
        TriggerManager.InterfaceAdapter<TriggerObject> adapter = new TriggerManager.InterfaceAdapter<TriggerObject>();
        // Registered for the type hierarchy, so set elements whose class is a subtype of
        // TriggerObject are also written through the adapter with their class name.
        gsonBuilder.registerTypeHierarchyAdapter(TriggerObject.class, adapter);
        PreferenceStore.putString("com.weldator.trigger.triggers_list_v1", gsonBuilder.create().toJson(triggers));

        Logger.debug(TAG, "Stored " + triggers.size() + (triggers.size() == 1 ? " trigger" : " triggers"));
    }

    TriggerClientAppAdapter getLoiManager() {
        return clientAppAdapter;
    }

    void updateAreaCenters(TriggerObject.Type triggerType, WeldaTor.GeoPoint geoPoint) {
        synchronized (triggers) {
            if (triggerType == null || geoPoint == null) {
                return;
            }

            Logger.debug(TAG, "Updating area center for triggers with type " + triggerType);

            for (TriggerObject trigger : triggers) {
                if (trigger.getType() == triggerType) {
                    // Only the first area returned by the iterator of getAreas gets the new
                    // center.
                    TriggerObject.Area area = trigger.getAreas().iterator().next();
                    if (area == null) {
                        Logger.error(TAG, "Error, area is null");
                        continue;
                    }
                    area.setCenter(geoPoint);
                }
            }

            // Stored once after all matching triggers are updated, even when none matched.
            storeTriggers(triggers);
        }
    }

    @NonNull
    ArrayList<TriggerObject> getTriggersByType(@Nullable TriggerObject.Type type) {

        synchronized (triggers) {
            ArrayList<TriggerObject> triggersByType = new ArrayList<>();

            if (type == null) {
                return triggersByType;
            }

            for (TriggerObject trigger : triggers) {
                if (trigger.getType() == type) {
                    triggersByType.add(trigger);
                }
            }

            return triggersByType;
        }
    }

    void addTrigger(TriggerObject trigger) {

        synchronized (triggers) {
            // When the engine is not started this only logs; the trigger is still added and
            // stored.
            if (this.state != EngineState.STARTED) {
                Logger.error(TAG, "The engine is not STARTED");
            }

            Logger.debug(TAG, "Adding trigger " + trigger.toString() + " to triggers list");
            triggers.add(trigger);
            storeTriggers(triggers);
        }
    }

    /**
     * Removes at most one trigger, the first with the given id in iteration order, and stores only
     * when one was found. An unknown id changes nothing.
     */
    void removeTrigger(int triggerId) {

        synchronized (triggers) {
            if (this.state != EngineState.STARTED) {
                Logger.error(TAG, "The engine is not STARTED");
            }

            Iterator<TriggerObject> iterator = triggers.iterator();
            TriggerObject triggerToRemove;

            while (iterator.hasNext()) {
                triggerToRemove = iterator.next();
                if (triggerToRemove.getId() == triggerId) {
                    // Removing through the iterator is the one way to remove during iteration
                    // without ConcurrentModificationException, and the break ends the loop right
                    // after.
                    iterator.remove();
                    storeTriggers(triggers);
                    Logger.debug(TAG, "Removed trigger with " + triggerToRemove.toString() + " from triggers list");
                    break;
                }
            }
        }
    }

    /**
     * Writes each trigger as an object whose CLASSNAME holds its runtime class name and whose DATA
     * holds its fields. Reading resolves that name with Class.forName and deserializes DATA as
     * that class.
     */
    private static class InterfaceAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T>, ISerializable {

        private static final String CLASSNAME = "CLASSNAME";
        private static final String DATA = "DATA";

        public T deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext)
                throws JsonParseException {
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            JsonPrimitive prim = (JsonPrimitive) jsonObject.get(CLASSNAME);
            String className = prim.getAsString();
            Class<?> objectClass = getObjectClass(className);
            return jsonDeserializationContext.deserialize(jsonObject.get(DATA), objectClass);
        }


        public JsonElement serialize(T jsonElement, Type type, JsonSerializationContext jsonSerializationContext) {
            // A plain Gson without this adapter builds the DATA tree, since serializing through
            // the context would come back into this adapter and recurse endlessly.
            Gson g = new Gson();
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty(CLASSNAME, ((Object) jsonElement).getClass().getName());
            jsonObject.add(DATA, g.toJsonTree(jsonElement, type));
            return jsonObject;
        }

        Class<?> getObjectClass(String className) {
            try {
                return Class.forName(className);
            } catch (Throwable t) {
                Logger.error(TAG, "Error occurred getting class for name: " + t.getMessage());
                return null;
            }
        }
    }

    void start(@NonNull Context context) {
        Logger.debug(TAG, "Starting TriggerManager...");
        // The state is set before the receiver is registered, so the first broadcast after
        // registration is not dropped as stopped.
        this.state = EngineState.STARTED;
        startWorkerThread(context);
        registerPositionReceiver(context);
        if (!loiListenerRegistered) {
            registerLoiListener();
            loiListenerRegistered = true;
        }
        Logger.debug(TAG, "Started TriggerManager!");
    }

    /**
     * Does nothing unless started: unregisterReceiver throws IllegalArgumentException if the
     * position receiver isn't registered.
     */
    void stop(@NonNull Context context) {
        if (this.state == EngineState.STOPPED) {
            return;
        }
        Logger.debug(TAG, "Stopping TriggerManager...");
        this.state = EngineState.STOPPED;
        unregisterPositionReceiver(context);
        // quitSafely lets evaluations already due run before the thread ends. Posts made after
        // that are not delivered.
        this.handler.getLooper().quitSafely();
        Logger.debug(TAG, "Stopped TriggerManager!");
    }

}

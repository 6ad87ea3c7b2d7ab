/*
 * Tracks the lifecycle of every activity in the application and derives one app-wide state from
 * them. Each lifecycle callback becomes a fixed old/new ServiceState pair passed to
 * dispatchActivityState, which records the activity's state, calls listeners registered for that
 * activity or for either state, and then recomputes the app state. The app state is the state with
 * the highest level among live activities, and state listeners get onStateChanged only when it
 * differs from the previous value. register must be given an Application before any callbacks
 * arrive.
 */
package com.weldator.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Set;

/**
 * Class handling SDK foreground state tracking at Application level.
 * It uses {@link Application#registerActivityLifecycleCallbacks} method to get activity callbacks
 * from the application and provide foreground state listener registration.
 * {@link CallbackHandler} class is used to register listener of states of single activities.
 */
class ActivityStateTracker implements Application.ActivityLifecycleCallbacks {

    private static final String LOG_TAG = "ACTIVITY_LIFECYCLE";

    private Application application;

    /**
     * Holds only activities not yet destroyed; a TERMINATED transition removes the entry, so
     * destroyed activities stop counting toward the app state.
     */
    private final HashMap<Activity, WeldaTorService.ServiceState> activityStates = new HashMap<>();
    /**
     * Set to false whenever an activity moves above the PAUSED level and to true by
     * onActivitySaveInstanceState; cleared together with activityStates on destruction.
     */
    private final HashMap<Activity, Boolean> activitiesSaved  = new HashMap<>();

    /**
     * Starts at TERMINATED, the same value computeAppState returns when no activity is tracked.
     */
    private WeldaTorService.ServiceState appState = WeldaTorService.ServiceState.TERMINATED;

    /**
     * Listeners keyed by state; they get onStateChanged for app-level changes and
     * onActivityChanged for activity transitions involving a registered state.
     */
    private final ListenerRegistry<WeldaTorService.ActivityCallback, WeldaTorService.ServiceState> stateCallbacks;
    /**
     * Listeners bound to one activity, chosen by that activity and the transition's states.
     */
    private final CallbackHandler<WeldaTorService.ActivityCallback, WeldaTorService.ServiceState, Activity> activityCallbacks;

    ActivityStateTracker() {
        stateCallbacks = new ListenerRegistry<>(LOG_TAG, null);
        activityCallbacks = new CallbackHandler<>(LOG_TAG, null);
    }

    /* state changes processing */

    private void dispatchActivityState(Activity activity, WeldaTorService.ServiceState oldState, WeldaTorService.ServiceState newState) {
        // store activity state (useful to compute app state)
        if (newState != WeldaTorService.ServiceState.TERMINATED) {
            activityStates.put(activity, newState);
        } else {
            activityStates.remove(activity);
            activitiesSaved.remove(activity);
        }
        // check if this activity has triggered saveInstanceState process
        if (newState.getLevel() > WeldaTorService.ServiceState.PAUSED.getLevel()) {
            activitiesSaved.put(activity, false);
        }
        // collect listeners to send callback to
        Set<WeldaTorService.ActivityCallback> callbacks = activityCallbacks.getListenersForTransition(activity, oldState, newState);
        // State listeners matched by either the old or the new state join the same set, so a
        // listener matched both ways is called once per transition.
        callbacks.addAll(stateCallbacks.getListenersForEvents(new WeldaTorService.ServiceState[] { oldState, newState }));

        for (WeldaTorService.ActivityCallback listener: callbacks) {
            listener.onActivityChanged(activity, oldState, newState);
        }

        // Runs after the per-activity callbacks, so listeners see the activity transition before
        // any resulting app-level change.
        updateAppState();
    }

    /** Method checking if the app state changed and in case it sends required listener callbacks. */
    private void updateAppState() {
        Logger.debug(LOG_TAG, "Checking app state");

        WeldaTorService.ServiceState newAppState = computeAppState();
        WeldaTorService.ServiceState oldAppState = appState;

        // Stored before notifying, so a listener that causes another dispatch is compared against
        // the new value.
        appState = newAppState;

        if (newAppState != oldAppState) {
            Logger.debug(LOG_TAG, "App state changed: " + oldAppState.name() + " --> " + newAppState.name());
            notifyStateChange(oldAppState, newAppState);
        }
    }

    private void notifyStateChange(WeldaTorService.ServiceState oldAppState, WeldaTorService.ServiceState newAppState) {
        Logger.debug(LOG_TAG, "Checking for callbacks to be sent");
        // fetch for callbacks
        Set<WeldaTorService.ActivityCallback> callbacks = stateCallbacks.getListenersForEvents(new WeldaTorService.ServiceState[] { oldAppState, newAppState });
        for (WeldaTorService.ActivityCallback listener: callbacks) {
            listener.onStateChanged(oldAppState, newAppState);
        }
    }

    /** Computing method for AppState based on the activities callbacks. */
    private WeldaTorService.ServiceState computeAppState() {
        // Keeps the state with the strictly greatest getLevel() among tracked activities; with one
        // activity at PAUSED and another at STOPPED the result is whichever has the higher level,
        // and an empty map gives TERMINATED.
        WeldaTorService.ServiceState appState = WeldaTorService.ServiceState.TERMINATED;
        for (Activity act: activityStates.keySet()) {
            WeldaTorService.ServiceState tentativeState = activityStates.get(act);
            if (tentativeState != null && tentativeState.getLevel() > appState.getLevel()) {
                appState = tentativeState;
            }
        }
        return appState;
    }

    /* phase registration methods start now */

    void register(Application application) {
        Logger.debug(LOG_TAG, "register");
        // Detaching from the previously stored application first keeps this tracker from receiving
        // each callback twice.
        if (this.application != null) {
            unregister();
        }
        // store reference to application
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    void unregister() {
        Logger.debug(LOG_TAG, "unRegister");
        application.unregisterActivityLifecycleCallbacks(this);
    }

    /* listeners registrations area */

    void addStateListener(WeldaTorService.ActivityCallback listener, WeldaTorService.ServiceState[] states){
    	stateCallbacks.registerAll(listener, states);
    }

    void removeStateListener(WeldaTorService.ActivityCallback listener, WeldaTorService.ServiceState[] states) {
    	stateCallbacks.unregisterAll(listener, states);
    }

    void addActivityListener(WeldaTorService.ActivityCallback listener, Activity activity, WeldaTorService.ServiceState[] states){
    	activityCallbacks.addListener(activity, listener, states);
    }

    void removeActivityListener(WeldaTorService.ActivityCallback listener, Activity activity, WeldaTorService.ServiceState[] states) {
    	activityCallbacks.removeListener(activity, listener, states);
    }

    /* ActivityLifecycleCallbacks implementation area */

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Old states are fixed per callback rather than read from activityStates: creation reports
        // TERMINATED to STOPPED, start STOPPED to PAUSED, resume PAUSED to ACTIVE.
        Logger.debug(LOG_TAG, "onActivityCreated");
    	dispatchActivityState(activity, WeldaTorService.ServiceState.TERMINATED, WeldaTorService.ServiceState.STOPPED);
    }

    public void onActivityStarted(Activity activity) {
        Logger.debug(LOG_TAG, "onActivityStarted");
    	dispatchActivityState(activity, WeldaTorService.ServiceState.STOPPED, WeldaTorService.ServiceState.PAUSED);
    }

    public void onActivityResumed(Activity activity) {
        Logger.debug(LOG_TAG, "onActivityResumed");
    	dispatchActivityState(activity, WeldaTorService.ServiceState.PAUSED, WeldaTorService.ServiceState.ACTIVE);
    }

    public void onActivityPaused(Activity activity) {
        Logger.debug(LOG_TAG, "onActivityPaused");
    	dispatchActivityState(activity, WeldaTorService.ServiceState.ACTIVE, WeldaTorService.ServiceState.PAUSED);
    }

    public void onActivityStopped(Activity activity) {
        Logger.debug(LOG_TAG, "onActivityStopped");
    	dispatchActivityState(activity, WeldaTorService.ServiceState.PAUSED, WeldaTorService.ServiceState.STOPPED);
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Logger.debug(LOG_TAG, "onActivitySaveInstanceState");
        // Only the saved flag changes here; no state is dispatched and no listener is called.
        activitiesSaved.put(activity, true);
    }

    public void onActivityDestroyed(Activity activity) {
        Logger.debug(LOG_TAG, "onActivityDestroyed");
        // TERMINATED removes the activity from both maps before any listener runs.
        dispatchActivityState(activity, WeldaTorService.ServiceState.STOPPED, WeldaTorService.ServiceState.TERMINATED);
    }
}

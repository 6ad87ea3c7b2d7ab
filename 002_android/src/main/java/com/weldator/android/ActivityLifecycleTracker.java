/*
 * Follows each activity of an Android application through its lifecycle callbacks and turns them
 * into ServiceState transitions, both per activity and for the application as a whole. Each
 * lifecycle callback except onActivitySaveInstanceState funnels into notifyActivityStateChange.
 * That method records the activity's new state, calls the listeners for that activity or for the
 * states involved, then recomputes the application state as the highest-level state among tracked
 * activities. When that aggregate state changes, listeners registered for the old or new state
 * receive onStateChanged. register must run before unregister, since unregister detaches from the
 * stored application.
 */
package com.weldator.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Set;

/*
 * Utility class to receive Android application state and activities state change.
 */
class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Holds only activities created and not yet destroyed: a TERMINATED transition removes the
     * entry, so computeAppState never counts a destroyed activity.
     */
    private final HashMap<Activity, WeldaTorService.ServiceState> activityStates = new HashMap<>();
    /**
     * Set to true when an activity saves its instance state, reset to false when it moves to a
     * state whose level is above PAUSED, and removed with the activity on TERMINATED.
     */
    private final HashMap<Activity, Boolean> activityVisibility = new HashMap<>();

    private Application application;
    private final ListenerRegistry<WeldaTorService.ActivityCallback, WeldaTorService.ServiceState> stateEvents;
    private final CallbackHandler<WeldaTorService.ActivityCallback, WeldaTorService.ServiceState, Activity> activityStateEvents;

    /**
     * Starts at TERMINATED, the value computeAppState returns for an empty map, so no app-level
     * event is sent until a tracked activity reaches a higher-level state.
     */
    private WeldaTorService.ServiceState appState = WeldaTorService.ServiceState.TERMINATED;

    ActivityLifecycleTracker() {
        stateEvents = new ListenerRegistry<>("ACTIVITY_LIFECYCLE", null);
        activityStateEvents = new CallbackHandler<>("ACTIVITY_LIFECYCLE", null);
    }

    /**
     * Order matters: the maps are updated first so computeAppState sees the new state, activity
     * callbacks fire next, and the app-level check runs last.
     */
    private void notifyActivityStateChange(Activity activity, WeldaTorService.ServiceState fromState, WeldaTorService.ServiceState toState) {
        if(toState != WeldaTorService.ServiceState.TERMINATED) {
            activityStates.put(activity, toState);
        }
        else {
            activityStates.remove(activity);
            activityVisibility.remove(activity);
        }

        if(toState.getLevel() > WeldaTorService.ServiceState.PAUSED.getLevel())
            activityVisibility.put(activity, false);

        // Listeners for this activity and exact transition are merged with global listeners
        // registered for either the old or new state; being a Set, the result calls a callback
        // found by both lookups once.
        Set<WeldaTorService.ActivityCallback> callbacks = activityStateEvents.getListenersForTransition(
                activity, fromState, toState
        );

        callbacks.addAll(stateEvents.getListenersForEvents(new WeldaTorService.ServiceState[]{fromState, toState}));

        for(WeldaTorService.ActivityCallback callback : callbacks) {
            callback.onActivityChanged(activity, fromState, toState);
        }

        checkAppState();
    }

    private void checkAppState() {
        Logger.debug("ACTIVITY_LIFECYCLE", "Checking app state");
        WeldaTorService.ServiceState current = appState;
        appState = computeAppState();

        if(appState != current) {
            Logger.debug("ACTIVITY_LIFECYCLE", "App state changed: " + current.name() + " --> " + appState.name());
            dispatchAppStateChange(current, appState);
        }
    }

    private void dispatchAppStateChange(WeldaTorService.ServiceState fromState, WeldaTorService.ServiceState toState) {
        Logger.debug("ACTIVITY_LIFECYCLE", "Checking for callbacks to be sent");
        for(WeldaTorService.ActivityCallback callback :
                stateEvents.getListenersForEvents(new WeldaTorService.ServiceState[]{fromState, toState})) {
            callback.onStateChanged(fromState, toState);
        }
    }

    /**
     * Keeps the state with the strictly highest level, starting from TERMINATED; on a tie the
     * first found in HashMap order stays, and an empty map yields TERMINATED.
     */
    private WeldaTorService.ServiceState computeAppState() {
        WeldaTorService.ServiceState state = WeldaTorService.ServiceState.TERMINATED;

        for(Activity activity : activityStates.keySet()) {
            WeldaTorService.ServiceState activityState = activityStates.get(activity);
            if(activityState != null && activityState.getLevel() > state.getLevel()) {
                state = activityState;
            }
        }

        return state;
    }

    void register(Application application) {
        Logger.debug("ACTIVITY_LIFECYCLE", "register");

        // Registering again first detaches from the previous application, so callbacks never
        // arrive from two applications at once.
        if(this.application != null) {
            unregister();
        }

        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    void unregister() {
        Logger.debug("ACTIVITY_LIFECYCLE", "unRegister");

        application.unregisterActivityLifecycleCallbacks(this);
    }

    void addListener(WeldaTorService.ActivityCallback callback, WeldaTorService.ServiceState... states) {
        stateEvents.registerAll(callback, states);
    }

    void removeListener(WeldaTorService.ActivityCallback callback, WeldaTorService.ServiceState... states) {
        stateEvents.unregisterAll(callback, states);
    }

    /**
     * Activity-scoped listeners are consulted only in notifyActivityStateChange;
     * dispatchAppStateChange never calls them.
     */
    void addActivityListener(WeldaTorService.ActivityCallback callback, Activity activity, WeldaTorService.ServiceState[] states) {
        activityStateEvents.addListener(activity, callback, states);
    }

    void removeActivityListener(WeldaTorService.ActivityCallback callback, Activity activity, WeldaTorService.ServiceState[] states) {
        activityStateEvents.removeListener(activity, callback, states);
    }

    /**
     * Lifecycle callbacks map onto fixed transitions: created goes TERMINATED to STOPPED, started
     * STOPPED to PAUSED, resumed PAUSED to ACTIVE, paused ACTIVE to PAUSED, stopped PAUSED to
     * STOPPED, destroyed STOPPED to TERMINATED.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Logger.debug("ACTIVITY_LIFECYCLE", "onActivityCreated");
        notifyActivityStateChange(activity, WeldaTorService.ServiceState.TERMINATED, WeldaTorService.ServiceState.STOPPED);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.debug("ACTIVITY_LIFECYCLE", "onActivityStarted");
        notifyActivityStateChange(activity, WeldaTorService.ServiceState.STOPPED, WeldaTorService.ServiceState.PAUSED);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger.debug("ACTIVITY_LIFECYCLE", "onActivityResumed");
        notifyActivityStateChange(activity, WeldaTorService.ServiceState.PAUSED, WeldaTorService.ServiceState.ACTIVE);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger.debug("ACTIVITY_LIFECYCLE", "onActivityPaused");
        notifyActivityStateChange(activity, WeldaTorService.ServiceState.ACTIVE, WeldaTorService.ServiceState.PAUSED);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger.debug("ACTIVITY_LIFECYCLE", "onActivityStopped");
        notifyActivityStateChange(activity, WeldaTorService.ServiceState.PAUSED, WeldaTorService.ServiceState.STOPPED);
    }

    /**
     * Bypasses notifyActivityStateChange: no listener is called and the app state is not
     * rechecked.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Logger.debug("ACTIVITY_LIFECYCLE", "onActivitySaveInstanceState");
        activityVisibility.put(activity, true);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.debug("ACTIVITY_LIFECYCLE", "onActivityDestroyed");
        notifyActivityStateChange(activity, WeldaTorService.ServiceState.STOPPED, WeldaTorService.ServiceState.TERMINATED);
    }
}

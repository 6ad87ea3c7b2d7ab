/*
 * Routes motion activity changes to two kinds of subscriber, kept separately for each
 * ActivitySource. Listener objects are recorded in a ListenerRegistry keyed by internal activity
 * and also added to a ReceiverRegistry, through which their calls are posted. Listener classes are
 * recorded in a CallbackRegistry keyed by public activity type, seeded from the stores passed to
 * the constructor. dispatchActivityChange looks up subscribers of either the previous or the new
 * activity, serving object listeners first and then class callbacks. All three maps get an entry
 * for every source at construction, so the null checks on lookups only matter for a null source.
 */
package com.weldator.android;

import android.content.Context;

import com.weldator.android.WeldaTor.IMotionActivityListener;
import com.weldator.android.WeldaTor.MotionActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @exclude
 */
@SuppressWarnings("ConstantConditions")
final class MotionActivityCallbackManager {

	/**
	 * Passed to every class callback on each change.
	 */
	private final Context context;

	/**
	 * Per source: listener classes registered for public MotionActivity types.
	 */
	private final Map<ManagerMotionActivity.ActivitySource, CallbackRegistry<IMotionActivityListener, MotionActivity.Type>> classCallbacks = new HashMap<ManagerMotionActivity.ActivitySource, CallbackRegistry<IMotionActivityListener, MotionActivity.Type>>();
	/**
	 * Per source: listener objects registered for internal activity types.
	 */
	private final Map<ManagerMotionActivity.ActivitySource, ListenerRegistry<ManagerMotionActivity.InternalActivityListener, ManagerMotionActivity.InternalMotionActivity>> objectCallbacks = new HashMap<ManagerMotionActivity.ActivitySource, ListenerRegistry<ManagerMotionActivity.InternalActivityListener, ManagerMotionActivity.InternalMotionActivity>>();
	/**
	 * Per source: a listener object is notified only if it is present here as well as in
	 * objectCallbacks.
	 */
	private final Map<ManagerMotionActivity.ActivitySource, ReceiverRegistry<ManagerMotionActivity.InternalActivityListener>> carriers = new HashMap<ManagerMotionActivity.ActivitySource, ReceiverRegistry<ManagerMotionActivity.InternalActivityListener>>();

	MotionActivityCallbackManager(Context context, Map<ManagerMotionActivity.ActivitySource, CallbackRegistry.CallbackStore<MotionActivity.Type>> callbacks) {
		Logger.debug("MOTION_ACTIVITY", "CallbackManager constructor called");

		this.context = context;

		initCarriers();
		// A source missing from the callbacks map yields null, which is handed to its
		// CallbackRegistry as is.
		initCallbacks(callbacks);
	}


	private void initCarriers() {
		for (ManagerMotionActivity.ActivitySource source : ManagerMotionActivity.ActivitySource.values()) {
			carriers.put(source, new ReceiverRegistry<ManagerMotionActivity.InternalActivityListener>());
		}
	}

	private void initCallbacks(Map<ManagerMotionActivity.ActivitySource, CallbackRegistry.CallbackStore<MotionActivity.Type>> callbacks) {
		for (ManagerMotionActivity.ActivitySource source : ManagerMotionActivity.ActivitySource.values()) {
			classCallbacks.put(source, new CallbackRegistry<IMotionActivityListener, MotionActivity.Type>("MOTION_ACTIVITY", "Motion Activity Detection", MotionActivity.Type.class, IMotionActivityListener.class, callbacks.get(source)));
			objectCallbacks.put(source, new ListenerRegistry<ManagerMotionActivity.InternalActivityListener, ManagerMotionActivity.InternalMotionActivity>("MOTION_ACTIVITY", null));
		}
	}

	private void notifyCallbacks(Set<IMotionActivityListener> listeners, GUDetectedActivity previousActivity, GUDetectedActivity newActivity) {
		for (IMotionActivityListener listener : listeners) {
			// Called inline on the dispatching thread. Each listener gets the new activity alone,
			// plus a MotionActivity built from the previous and new activities.
			listener.onActivityChanged(context, new MotionActivity(newActivity), new MotionActivity(previousActivity, newActivity));
		}
	}

	private void notifyObjectListeners(ReceiverRegistry<ManagerMotionActivity.InternalActivityListener> carrier, Set<ManagerMotionActivity.InternalActivityListener> listeners, final GUDetectedActivity previousActivity, final GUDetectedActivity newActivity) {
		for (final ManagerMotionActivity.InternalActivityListener listener : listeners) {
			// The receiver check is repeated at dispatch time, and the call is posted through the
			// carrier with the listener as the target instead of being run inline.
			if (carrier.getReceivers().contains(listener)) {
				carrier.post(new Runnable() {
					@Override
					public void run() {
						listener.onActivityChanged(previousActivity, newActivity);
					}
				}, listener);
			}
		}
	}


	/**
	 * The names list is built only for logging. The result is registerAll's result, or false when
	 * the source has no registry.
	 */
	boolean addCallbackClass(ManagerMotionActivity.ActivitySource source, Class<? extends IMotionActivityListener> callbackType, MotionActivity.Type[] trackedActivities) {
		List<String> activities = new ArrayList<String>();
		for (MotionActivity.Type activity : trackedActivities) {
			activities.add(activity.name());
		}

		try {
			Logger.debug("MOTION_ACTIVITY", "Setting callback class: " + callbackType + " for: " + source + ": " + (new Gson().toJson(activities)));
		} catch (Exception e) {
			// ignore. needed for logging
		}

		CallbackRegistry<IMotionActivityListener, MotionActivity.Type> callbacks;
		if ((callbacks = classCallbacks.get(source)) != null) {
			return callbacks.registerAll(callbackType, trackedActivities);
		} else {
			return false;
		}
	}

	/**
	 * USED TO ADD LISTENERS OBJECTS
	 */
	void addListener(ManagerMotionActivity.ActivitySource source, ManagerMotionActivity.InternalActivityListener listener, ManagerMotionActivity.InternalMotionActivity[] trackedActivities) {
		// Registers the object in both its activity registry and its source's carrier; either step
		// is skipped when no entry exists for the source.
		List<String> activities = new ArrayList<String>();
		for (ManagerMotionActivity.InternalMotionActivity activity : trackedActivities) {
			activities.add(activity.shortDescription());
		}

		try {
			Logger.debug("MOTION_ACTIVITY", "Setting listener: " + listener.getClass() + "for: " + source + ": " + (new Gson().toJson(activities)));
		} catch (Exception e) {
			// ignore. needed for logging
		}

		ListenerRegistry<ManagerMotionActivity.InternalActivityListener, ManagerMotionActivity.InternalMotionActivity> callbacks;
		if ((callbacks = objectCallbacks.get(source)) != null) {
			callbacks.registerAll(listener, trackedActivities);
		}

		ReceiverRegistry carrier;
		if ((carrier = carriers.get(source)) != null) {
			carrier.addReceiver(listener);
		}
	}

	/**
	 * Mirrors addCallbackClass; false when the source has no registry.
	 */
	boolean removeCallbackClass(ManagerMotionActivity.ActivitySource source, Class<? extends IMotionActivityListener> callbackType, MotionActivity.Type[] trackedActivities) {
		List<String> activities = new ArrayList<String>();
		for (MotionActivity.Type activity : trackedActivities) {
			activities.add(activity.name());
		}

		try {
			Logger.debug("MOTION_ACTIVITY", "Removing callback class: " + callbackType + "for: " + source + ": " + (new Gson().toJson(activities)));
		} catch (Exception e) {
			// ignore. needed for logging
		}

		CallbackRegistry<IMotionActivityListener, MotionActivity.Type> callbacks;
		if ((callbacks = classCallbacks.get(source)) != null) {
			return callbacks.unregisterAll(callbackType, trackedActivities);
		} else {
			return false;
		}
	}

	void removeListener(ManagerMotionActivity.ActivitySource source, ManagerMotionActivity.InternalActivityListener listener, ManagerMotionActivity.InternalMotionActivity[] trackedActivities) {
		List<String> activities = new ArrayList<String>();
		for (ManagerMotionActivity.InternalMotionActivity activity : trackedActivities) {
			activities.add(activity.shortDescription());
		}

		try {
			Logger.debug("MOTION_ACTIVITY", "Removing listener: " + listener.getClass() + "for: " + source + ": " + (new Gson().toJson(activities)));
		} catch (Exception e) {
			// ignore. needed for logging
		}

		ListenerRegistry<ManagerMotionActivity.InternalActivityListener, ManagerMotionActivity.InternalMotionActivity> callbacks;
		if ((callbacks = objectCallbacks.get(source)) != null) {
			callbacks.unregisterAll(listener, trackedActivities);
		}

		ReceiverRegistry carrier;
		// Checked against every internal activity. For example, a listener tracking A and B that
		// is removed for A stays in the carrier, and is dropped only after it is also removed for
		// B.
		if ((carrier = carriers.get(source)) != null && (callbacks == null || !callbacks.getListenersForEvents(ManagerMotionActivity.InternalMotionActivity.values()).contains(listener))) {
			// removeReceiver takes only the listener, so it is called once the listener tracks no activity.
			carrier.removeReceiver(listener);
		}
	}


	/**
	 * Both the previous and the new type are lookup keys, so a subscriber to either side of the
	 * transition is notified. previousActivity and newActivity must be non-null because their
	 * types are read directly.
	 */
	void dispatchActivityChange(ManagerMotionActivity.ActivitySource source, GUDetectedActivity previousActivity, GUDetectedActivity newActivity) {
		// FIRST OBJECTS
		Logger.debug("MOTION_ACTIVITY", "checking Object listeners");
		ListenerRegistry<ManagerMotionActivity.InternalActivityListener, ManagerMotionActivity.InternalMotionActivity> objectCallbacks;
		if ((objectCallbacks = this.objectCallbacks.get(source)) != null) {
			// Returned as a Set, so a listener that tracks both activities is notified once.
			Set<ManagerMotionActivity.InternalActivityListener> listeners = objectCallbacks.getListenersForEvents(new ManagerMotionActivity.InternalMotionActivity[]{previousActivity.type, newActivity.type});

			ReceiverRegistry<ManagerMotionActivity.InternalActivityListener> carrier;
			// Not null-checked, since initCarriers created a carrier for every source.
			carrier = carriers.get(source);
			notifyObjectListeners(carrier, listeners, previousActivity, newActivity);
		}


		// THEN CLASSES
		Logger.debug("MOTION_ACTIVITY", "checking Class listeners");
		CallbackRegistry<IMotionActivityListener, MotionActivity.Type> callbacks;
		if ((callbacks = classCallbacks.get(source)) != null) {
			// Internal types are mapped to their public types here. If both map to the same public
			// type, the array holds it twice and the Set still yields each listener once.
			@SuppressWarnings("unchecked") Set<IMotionActivityListener> listeners = callbacks.getListeners(new MotionActivity.Type[]{previousActivity.type.publicActivity, newActivity.type.publicActivity});

			notifyCallbacks(listeners, previousActivity, newActivity);
		}
	}
}

/*
 * Receives geofencing events from Google Play services location and extracts the transition code
 * and the request IDs of the triggering geofences. It rebroadcasts them under
 * ACTION_TRIGGER_RECEIVER to this app only. Before parsing, it gives PreferenceStore the
 * application context, loads log flags and checks that WeldaTorService is running. If the service
 * had to be started, the current event is dropped.
 */
package com.weldator.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

public class TriggerReceiver extends BroadcastReceiver {

    //Region tracker intent action
    static final String ACTION_TRIGGER_RECEIVER = "com.weldator.android.broadcast.ACTION_TRIGGER_RECEIVER";
    /**
     * Extra keys on the relayed broadcast: an int transition code from Geofence and a string list
     * of request IDs.
     */
    static final String INTENT_EXTRA_GEOFENCE_TRANSITION = "INTENT_EXTRA_GEOFENCE_TRANSITION";
    static final String INTENT_EXTRA_GEOFENCE_TRANSITION_IDS = "INTENT_EXTRA_GEOFENCE_TRANSITION_IDS";

    /**
     * Returns true only when the service was already running. After starting it, even
     * successfully, this returns false, so the caller discards the event.
     */
    private boolean isGUServiceRunning(Context context) {
        WeldaTorService service = WeldaTorService.getInstance(context);

        if (!service.isRunning()) {
            // Otherwise, we have to start the GUService.
            // HOW TO CHECK WHETHER ANOTHER PIECE OF CODE ALREADY STARTED IT,
            // SO THAT YOU DON'T START 2 SAME SERVICES FOR THE SAME UNIQ ?

            Logger.debug("REGION", "Service not running. Starting...");
            if (service.start()) {
                Logger.debug("REGION", "Service started");
            } else {
                Logger.debug("REGION", "Service NOT started");
            }
            return false;
        }

        return true;
    }

    private void sendLocalBroadcast(Context context, int geofenceTransition, ArrayList<String>  triggeringGeofencesIdsList) {

        // Ensures the relayed intent always carries a list, possibly empty.
        if (triggeringGeofencesIdsList == null) {
            triggeringGeofencesIdsList = new ArrayList<>();
        }

        Intent geofenceTransitionIntent = new Intent(ACTION_TRIGGER_RECEIVER);
        geofenceTransitionIntent.putExtra(INTENT_EXTRA_GEOFENCE_TRANSITION, geofenceTransition);
        geofenceTransitionIntent.putStringArrayListExtra(INTENT_EXTRA_GEOFENCE_TRANSITION_IDS, triggeringGeofencesIdsList);
        // Setting the package restricts delivery to receivers in this app.
        geofenceTransitionIntent.setPackage(context.getApplicationContext().getPackageName());
        context.getApplicationContext().sendBroadcast(geofenceTransitionIntent);

        Logger.debug("REGION", "Sent broadcast to RegionTracker");
    }

    /**
     * Builds a log string such as ENTER{a, b}.
     */
    private String getGeofenceTransitionDetails(int geofenceTransition, ArrayList<String> triggeringGeofencesIdsList) {
        String transitionType = getTransitionString(geofenceTransition);
        String joinedIds = TextUtils.join(", ", triggeringGeofencesIdsList);
        return transitionType + "{" + joinedIds + "}";
    }

    @NonNull
    private ArrayList<String> getTriggeringGeofencesIdsList(List<Geofence> triggeringGeofences) {
        ArrayList<String> triggeringGeofencesIdsList = new ArrayList<>();

        if (triggeringGeofences != null) {
            for (Geofence geofence : triggeringGeofences) {
                triggeringGeofencesIdsList.add(geofence.getRequestId());
            }
        }
        return triggeringGeofencesIdsList;
    }

    /**
     * Codes other than enter, exit and dwell are labelled UNKNOWN in logs only. The raw code is
     * what gets relayed.
     */
    private String getTransitionString(int transitionType) {
        switch (transitionType) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                return "ENTER";
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                return "EXIT";
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                return "DWELL";
            default:
                return "UNKNOWN";
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Done first, so the service check and logging below run with the application context and
        // loaded log flags.
        PreferenceStore.setContext(context.getApplicationContext());
        PermissionUtils.loadLogFlags(context);

        Logger.debug("REGION", "Geofence trigger received");

        if (!isGUServiceRunning(context)) {
            return;
        }
        // Get the Geofence Transition (enter, exit, dwell)
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // On error the code is logged and nothing is relayed.
        if (geofencingEvent.hasError()) {
            String errorMessage = geofencingEvent.getErrorCode() + "";
            Logger.error("REGION", "error: " + errorMessage);
            return;
        }

        int geofenceTransition = geofencingEvent.getGeofenceTransition();

        // Get the geofence that were triggered
        List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

        // A null trigger list becomes an empty ID list.
        ArrayList<String> triggeringGeofencesIdsList = getTriggeringGeofencesIdsList(triggeringGeofences);
        String geofenceTransitionDetails = getGeofenceTransitionDetails(geofenceTransition, triggeringGeofencesIdsList);

        Logger.debug("REGION", "Geofence transition: " +geofenceTransitionDetails);
        sendLocalBroadcast(context, geofenceTransition, triggeringGeofencesIdsList);

    }


}

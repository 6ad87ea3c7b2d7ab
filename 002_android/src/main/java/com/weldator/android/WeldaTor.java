package com.weldator.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/** Public entry point for host apps; each method hands on to the library's own managers. */
public final class WeldaTor {

    static final double MESSAGE_VERSION_NUMBER = 1.0;

    private static WeldaTor instance;

    final WeldaTorService service;
    final ErrorManager errorSolver;
    private final DeviceIdNotifier deviceIdNotifier = new DeviceIdNotifier(this);

    private WeldaTor(Context context) {
        this.service = WeldaTorService.getInstance(context);
        this.errorSolver = new ErrorManager(service, service.getHandler());
        service.mainModule.setDeviceIdListener(deviceIdNotifier.deviceIdListener);
    }

    /** Returns the single facade, built on the application context. */
    public static synchronized WeldaTor getInstance(Context context) {
        if (instance == null) {
            instance = new WeldaTor(context.getApplicationContext());
        }
        return instance;
    }

    /** Enables the library and starts it. */
    public void enable() {
        service.setEnabled(true);
        service.start();
    }

    /** Disables the library and stops it. */
    public void disable() {
        service.setEnabled(false);
        service.stop();
    }

    boolean isDeviceIdAvailable() {
        return service.mainModule.isReadyToStart();
    }

    String getDeviceId() {
        return service.mainModule.module.getId();
    }

    /** Delivers the device id to the listener once it is known. */
    public void addDeviceIdListener(IDeviceIdListener listener) {
        deviceIdNotifier.addDeviceIdListener(listener);
    }

    /** Reports each missing permission, setting or Play services problem to the listener. */
    public void checkErrors(IErrorListener listener) {
        new ErrorChecker(service.getContext()).checkBasicFeatures(new ReceiverRegistry<IErrorListener>().setReceiver(listener));
    }

    /** Shows the dialog that lets the user solve the given problem on the activity. */
    public void solveError(final Activity activity, final RequestResult requestResult) {
        errorSolver.post(new Runnable() {
            @Override
            public void run() {
                errorSolver.solve(requestResult, activity);
            }
        });
    }

    /** Detects the position once, within the radius in metres. */
    public void detectPosition(float radius, ILocationListener locationListener, IErrorListener errorListener) {
        service.getHandler().post(new DetectionTask(this, radius,
                new ReceiverRegistry<ILocationListener>().setReceiver(locationListener), locationListener,
                new ReceiverRegistry<IErrorListener>().setReceiver(errorListener), errorListener));
    }

    /** Delivers the device's locations between the two dates. */
    public void getLocations(Date startDate, Date endDate, boolean descending, ILocationsReceiver receiver) {
        ReceiverRegistry<ILocationsReceiver> receivers = new ReceiverRegistry<ILocationsReceiver>().setReceiver(receiver);
        ApiClient apiClient = service.mainModule.apiClient;
        if (apiClient == null) {
            service.getHandler().post(new LocationsErrorDispatcher(this, receivers));
            return;
        }
        TimeFormatter formatter = new TimeFormatter();
        service.getHandler().post(new PositionsFetchRunner(this, apiClient,
                formatter.formatIsoDate(startDate.getTime()), formatter.formatIsoDate(endDate.getTime()),
                descending ? "-timestamp" : "timestamp", receivers, startDate, endDate, descending));
    }

    /** Registers a listener class for every new position. */
    public boolean addTrackingListener(Class<? extends ITrackingListener> listenerClass) {
        return service.mainModule.geofenceSync.register(listenerClass, PositionUpdatesCallbackManager.PositionCallbackEvent.POSITION_UPDATE);
    }

    /** Unregisters a tracking listener class. */
    public boolean removeTrackingListener(Class<? extends ITrackingListener> listenerClass) {
        return service.mainModule.geofenceSync.unregister(listenerClass, PositionUpdatesCallbackManager.PositionCallbackEvent.POSITION_UPDATE);
    }

    /** Stores the geofence under a new id (see GeoFence.getId) and starts watching it. */
    public boolean addGeoFence(GeoFence geoFence) {
        geoFence.id = GeoFenceManager.nextGeoFenceId();
        boolean stored = GeoFenceManager.storeGeoFence(geoFence);
        service.mainModule.stopManager.refresh();
        return stored;
    }

    /** Removes the geofence with the given id. */
    public boolean removeGeoFence(String geoFenceId) {
        boolean removed = GeoFenceManager.deleteGeoFence(geoFenceId);
        service.mainModule.stopManager.refresh();
        return removed;
    }

    /** Sets the trigger on the home place; the listener class is told when it fires. */
    public void setHomeTrigger(TriggerSetListener setListener, Class<? extends TriggerListener> listenerClass) {
        service.mainModule.triggerManager.getLoiManager().registerTrigger(TriggerObject.Type.LOI_HOME, setListener, listenerClass.getName());
    }

    /** Sets the trigger on the work place; the listener class is told when it fires. */
    public void setWorkTrigger(TriggerSetListener setListener, Class<? extends TriggerListener> listenerClass) {
        service.mainModule.triggerManager.getLoiManager().registerTrigger(TriggerObject.Type.LOI_WORK, setListener, listenerClass.getName());
    }

    /** Whether a home trigger is set. */
    public boolean hasHomeTrigger() {
        return service.mainModule.triggerManager.getLoiManager().hasTriggers(TriggerObject.Type.LOI_HOME);
    }

    /** Whether a work trigger is set. */
    public boolean hasWorkTrigger() {
        return service.mainModule.triggerManager.getLoiManager().hasTriggers(TriggerObject.Type.LOI_WORK);
    }

    /** Removes the home trigger. */
    public void removeHomeTrigger() {
        service.mainModule.triggerManager.getLoiManager().clearTriggers(TriggerObject.Type.LOI_HOME);
    }

    /** Removes the work trigger. */
    public void removeWorkTrigger() {
        service.mainModule.triggerManager.getLoiManager().clearTriggers(TriggerObject.Type.LOI_WORK);
    }

    /** Registers a listener class for a newly detected home place. */
    public void setHomeLocationListener(Class<? extends IHomeLocationListener> listenerClass) {
        service.mainModule.loiManager.addCallbackClass(LOITimeFrame.Type.HOME, listenerClass);
    }

    /** Unregisters a home place listener class. */
    public void removeHomeLocationListener(Class<? extends IHomeLocationListener> listenerClass) {
        service.mainModule.loiManager.removeCallbackClass(LOITimeFrame.Type.HOME, listenerClass);
    }

    /** Registers a listener class for a newly detected work place. */
    public void setWorkLocationListener(Class<? extends IWorkLocationListener> listenerClass) {
        service.mainModule.loiManager.addCallbackClass(LOITimeFrame.Type.WORK, listenerClass);
    }

    /** Unregisters a work place listener class. */
    public void removeWorkLocationListener(Class<? extends IWorkLocationListener> listenerClass) {
        service.mainModule.loiManager.removeCallbackClass(LOITimeFrame.Type.WORK, listenerClass);
    }

    /** Registers a listener class for changes of the attribute list. */
    public void addAttributesListener(Class<? extends IAttributesListener> listenerClass) {
        service.mainModule.attributeManager.addCallbackClass(listenerClass);
    }

    /** Unregisters an attributes listener class. */
    public void removeAttributesListener(Class<? extends IAttributesListener> listenerClass) {
        service.mainModule.attributeManager.removeCallbackClass(listenerClass);
    }

    /** Registers a listener class for changes to or from the given motion activities. */
    public boolean addMotionActivityListener(Class<? extends IMotionActivityListener> listenerClass, MotionActivity.Type... types) {
        return service.mainModule.motionActivity.activityDispatcher.addCallbackClass(ManagerMotionActivity.ActivitySource.FUSED, listenerClass, types);
    }

    /** Unregisters a motion activity listener class for the given motion activities. */
    public boolean removeMotionActivityListener(Class<? extends IMotionActivityListener> listenerClass, MotionActivity.Type... types) {
        return service.mainModule.motionActivity.activityDispatcher.removeCallbackClass(ManagerMotionActivity.ActivitySource.FUSED, listenerClass, types);
    }

    /** Sets the label of this device. */
    public boolean setLabel(String label) {
        return new LabelManager(service).setLabel(label);
    }

    /** Sets the push notification token of this device. */
    public void setPushToken(String token) {
        new PushTokenStore().saveToken(service.mainModule.moduleStore, token);
    }

    /** Forwards positions to the host's own endpoint. */
    public void setCustomEndpoint(CustomEndpoint endpoint) {
        ManagerCustomEndpoint.EndpointStorage.storeEndpoint(endpoint);
        new ManagerCustomEndpoint.EndpointStorage(service.mainModule.customEndpoint).reloadEndpoint();
    }

    /** Stops forwarding positions to the host's endpoint. */
    public void removeCustomEndpoint() {
        ManagerCustomEndpoint.EndpointStorage.clearStoredEndpoint();
        new ManagerCustomEndpoint.EndpointStorage(service.mainModule.customEndpoint).reloadEndpoint();
    }

    /** Stores and applies the tracking profile. */
    public void setTrackingProfile(TrackingProfile trackingProfile) {
        TrackingManager.TrackingSettings.storeTrackingProfile(trackingProfile);
        new TrackingManager.TrackingSettings(service.mainModule.activityStore).applyStoredProfile();
    }

    /** Sets whether the device is woken up less often. */
    public void setWakeUpsReduction(boolean reduceWakeUps) {
        TrackingManager.TrackingSettings.setWakeUpsReduction(reduceWakeUps);
    }

    /** Sets whether locations are requested with balanced power accuracy. */
    public void setBalancedPowerAccuracy(boolean useBalancedPowerAccuracy) {
        TrackingManager.TrackingSettings.setBalancedPowerAccuracy(useBalancedPowerAccuracy);
    }

    /** Shows the privacy policy screen; the user's answer is saved. */
    public void showPrivacyPolicy(Context context) {
        showPrivacyView(context, "PRIVACY");
    }

    /** Shows the consents screen; the user's choices are saved. */
    public void showConsents(Context context) {
        showPrivacyView(context, "CONSENTS");
    }

    private void showPrivacyView(Context context, String viewToShow) {
        PrivacyPolicyController.getInstance(context).show(context, viewToShow, service.loadConsentMap(), new PrivacyPolicyController.PrivacyPolicyListener() {
            @Override
            public void onConsentMapUpdated(ConsentMap consentMap) {
                service.saveConsentMap(consentMap);
                // the module's configuration carries the consents (tracking.consentMap)
                ApiClient.ModuleModel.ConfigurationModel.TrackingModel tracking = new ApiClient.ModuleModel.ConfigurationModel.TrackingModel();
                tracking.consentMap = ApiClient.ConsentsModel.fromConsentsMap(consentMap);
                service.mainModule.moduleStore.startUpdateTask(MainModule.PositionTask.fromTrackingModel(tracking));
            }
        });
    }

    /** Outcome of a check or detection; the problems carry the dialog that solves them. */
    public enum RequestResult {
        SUCCESS(null, 0, 0),
        GEOLOCATION_UNAVAILABLE(ErrorDialogFragment.GeoLocationAlertDialogFragment.class,
                R.string.error_geolocation_unavailable_title, R.string.error_geolocation_unavailable_message),
        GEOLOCATION_PERMISSION_NOT_GRANTED(ErrorDialogFragment.GeoLocationPermissionAlertDialogFragment.class,
                R.string.error_geolocation_permission_title, R.string.error_geolocation_permission_message),
        BACKGROUND_GEOLOCATION_PERMISSION_NOT_GRANTED(ErrorDialogFragment.BackgroundGeoLocationPermissionAlertDialogFragment.class,
                R.string.error_background_geolocation_permission_title, R.string.error_background_geolocation_permission_message),
        LOCATION_NOT_DETECTED(null, 0, 0),
        PLAY_SERVICES_RECOVERABLE_ERROR(ErrorDialogFragment.PlayServicesAlertDialogFragment.class,
                R.string.error_play_services_title, R.string.error_play_services_message),
        PLAY_SERVICES_UNRECOVERABLE_ERROR(null, 0, 0);

        private final Class<? extends ErrorDialogFragment> dialogClass;
        private final int titleResId;
        private final int messageResId;
        private Bundle extras;

        RequestResult(Class<? extends ErrorDialogFragment> dialogClass, int titleResId, int messageResId) {
            this.dialogClass = dialogClass;
            this.titleResId = titleResId;
            this.messageResId = messageResId;
        }

        Class<? extends ErrorDialogFragment> getDialogClass() {
            return dialogClass;
        }

        /** Extra data of the result, e.g. the Play services error code. */
        public Bundle getExtras() {
            return extras;
        }

        void setExtras(Bundle extras) {
            this.extras = extras;
        }

        /** Title of the solving dialog, or null when there is none. */
        public String getTitle(Context context) {
            return titleResId == 0 ? null : context.getString(titleResId);
        }

        /** Message of the solving dialog, or null when there is none. */
        public String getMessage(Context context) {
            return messageResId == 0 ? null : context.getString(messageResId);
        }

        /** Label of the dialogs' positive button. */
        public static String getCommonPositiveButtonMessage(Context context) {
            return context.getString(R.string.error_dialog_positive_button);
        }

        /** Label of the dialogs' negative button. */
        public static String getCommonNegativeButtonMessage(Context context) {
            return context.getString(R.string.error_dialog_negative_button);
        }
    }

    /** Receives problems found by a check or a detection. */
    public interface IErrorListener {
        void onError(RequestResult requestResult);
    }

    /** Receives the device id. */
    public interface IDeviceIdListener {
        void onDeviceIdAvailable(String deviceId);
    }

    /** Receives the locations of a one-shot detection. */
    public interface ILocationListener {
        void onLocationListened(android.location.Location location);

        void onFinalLocationListened(android.location.Location location);
    }

    /** Receives the device's stored locations. */
    public interface ILocationsReceiver {
        void onSuccess(LinkedList<Location> locations);

        void onError();
    }

    /** Implemented by a host class (public, no-argument constructor) to receive each new position. */
    public interface ITrackingListener {
        void onNewPositionUpdate(Context context, Location location);
    }

    /** A location of the device; visits carry their duration and nested locations. */
    public static class Location {
        double latitude;
        double longitude;
        double accuracy;
        long time;
        int visitDuration;
        private final List<Location> nestedLocations = new ArrayList<>();

        Location() {
        }

        Location(ApiClient.PositionModel model) {
            this.latitude = model.lat;
            this.longitude = model.lng;
            this.accuracy = model.accuracy;
            TimeFormatter formatter = new TimeFormatter();
            this.time = formatter.parseMillis(model.timestamp);
            if (model.confirmedAt != null) {
                this.visitDuration = (int) Math.max(0, (formatter.parseMillis(model.confirmedAt) - this.time) / 1000);
            }
            if (model.nestedDetections != null) {
                for (ApiClient.PositionModel nested : model.nestedDetections) {
                    nestedLocations.add(new Location(nested));
                }
            }
        }

        /** Latitude in degrees. */
        public double getLatitude() {
            return latitude;
        }

        /** Longitude in degrees. */
        public double getLongitude() {
            return longitude;
        }

        /** Accuracy in metres. */
        public double getAccuracy() {
            return accuracy;
        }

        /** Time of detection, in epoch milliseconds. */
        public long getTime() {
            return time;
        }

        /** Seconds spent at this location. */
        public int getVisitDuration() {
            return visitDuration;
        }

        /** The locations detected during this visit. */
        public List<Location> getNestedLocations() {
            return nestedLocations;
        }

        void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        void setLongitude(double longitude) {
            this.longitude = longitude;
        }

        void setAccuracy(double accuracy) {
            this.accuracy = accuracy;
        }

        void setTime(long time) {
            this.time = time;
        }

        void setVisitDuration(int visitDuration) {
            this.visitDuration = visitDuration;
        }
    }

    /** A point on the earth. */
    public static class GeoPoint {
        public final double latitude;
        public final double longitude;

        /** Creates a point from latitude and longitude in degrees. */
        public GeoPoint(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /** Distance to the other point, in metres. */
        public float distanceTo(GeoPoint other) {
            float[] results = new float[1];
            android.location.Location.distanceBetween(latitude, longitude, other.latitude, other.longitude, results);
            return results[0];
        }

        @NonNull
        @Override
        public String toString() {
            return "{\"latitude\":" + latitude + ",\"longitude\":" + longitude + "}";
        }
    }

    /** A trigger that has fired. */
    public static class Trigger {
        private final int id;
        private final String customId;
        private final String name;
        private final TriggerArea area;
        private final TriggerTransition event;

        Trigger(int id, String customId, String name, TriggerArea area, TriggerTransition event) {
            this.id = id;
            this.customId = customId;
            this.name = name;
            this.area = area;
            this.event = event;
        }

        /** Id of the trigger: the remote id for backend triggers, else the id given by TriggerSetListener. */
        public String getId() {
            return customId != null ? customId : String.valueOf(id);
        }

        /** Name of the trigger. */
        public String getName() {
            return name;
        }

        /** Area of the trigger. */
        public TriggerArea getArea() {
            return area;
        }

        /** The transition that fired. */
        public TriggerTransition getEvent() {
            return event;
        }

        @NonNull
        @Override
        public String toString() {
            return "{\"id\":" + id + ",\"customId\":" + customId + ",\"name\":" + name
                    + ",\"area\":" + area + ",\"event\":" + event + "}";
        }

        /** A circle: centre and radius in metres. */
        public static class TriggerArea {
            final double radius;
            final GeoPoint center;

            TriggerArea(double radius, GeoPoint center) {
                this.radius = radius;
                this.center = center;
            }

            /** Radius in metres. */
            public double getRadius() {
                return radius;
            }

            /** Centre of the area. */
            public GeoPoint getCenter() {
                return center;
            }

            @NonNull
            @Override
            public String toString() {
                return "{\"radius\":" + radius + ",\"center\":" + center + "}";
            }
        }

        /** Entering or leaving an area. */
        public static class TriggerTransition {
            private final TriggerDirection direction;
            private final long dwellTime;
            private final Date lastTriggeredDate;

            TriggerTransition(TriggerDirection direction, long dwellTime, Date lastTriggeredDate) {
                this.direction = direction;
                this.dwellTime = dwellTime;
                this.lastTriggeredDate = lastTriggeredDate;
            }

            /** Whether the device went inside or outside. */
            public TriggerDirection getDirection() {
                return direction;
            }

            /** Dwell time of the transition. */
            public long getDwellTime() {
                return dwellTime;
            }

            /** When it fired, as an ISO date in UTC. */
            public String getLastTriggeredDate() {
                return lastTriggeredDate == null ? null : new TimeFormatter().formatIsoDate(lastTriggeredDate.getTime());
            }

            @NonNull
            @Override
            public String toString() {
                return "{\"direction\":" + direction + ",\"dwellTime\":" + dwellTime
                        + ",\"lastTriggeredDate\":" + getLastTriggeredDate() + "}";
            }
        }

        /** Direction of a transition. */
        public enum TriggerDirection {
            INSIDE, OUTSIDE
        }
    }

    /** Implemented by a host class (public, no-argument constructor) to be told when a trigger fires. */
    public interface TriggerListener {
        void onTriggered(@NonNull Context context, Trigger trigger);
    }

    /** Told when a trigger has been set. */
    public interface TriggerSetListener {
        void onSet(Context context, int triggerId, @Nullable RequestResult error);
    }

    /** A circular area watched for entering and leaving. */
    public static class GeoFence {
        String id;
        Status status = Status.UNKNOWN;
        Date lastStatusChange;
        private final Trigger.TriggerArea area;
        private final String callbackClass;
        private final Date expirationDate;

        /** Watches the circle until the expiration date (null: never expires); listenerClass is told each change. */
        public GeoFence(GeoPoint center, double radius, Class<? extends GeoFenceListener> listenerClass, @Nullable Date expirationDate) {
            this(center, radius, listenerClass.getName(), expirationDate);
        }

        private GeoFence(GeoPoint center, double radius, String callbackClass, Date expirationDate) {
            this.area = new Trigger.TriggerArea(radius, center);
            this.callbackClass = callbackClass;
            this.expirationDate = expirationDate;
        }

        /** Id given by addGeoFence. */
        public String getId() {
            return id;
        }

        /** Whether the device is inside or outside. */
        public Status getStatus() {
            return status;
        }

        /** When the status last changed. */
        public Date getLastStatusChange() {
            return lastStatusChange;
        }

        /** Area of the geofence. */
        public Trigger.TriggerArea getArea() {
            return area;
        }

        /** The expiration date, or null. */
        public Date getExpirationDate() {
            return expirationDate;
        }

        String getCallbackClass() {
            return callbackClass;
        }

        /** Where the device is with respect to the geofence. */
        public enum Status {
            UNKNOWN, INSIDE, OUTSIDE
        }

        static class PersistentView {
            String id;
            Status status;
            Long lastStatusChange;
            GeoPoint center;
            double radius;
            String callbackClass;
            Long expirationDate;

            static PersistentView FromModel(GeoFence geoFence) {
                PersistentView view = new PersistentView();
                view.id = geoFence.id;
                view.status = geoFence.status;
                view.lastStatusChange = geoFence.lastStatusChange == null ? null : geoFence.lastStatusChange.getTime();
                view.center = geoFence.area.center;
                view.radius = geoFence.area.radius;
                view.callbackClass = geoFence.callbackClass;
                view.expirationDate = geoFence.expirationDate == null ? null : geoFence.expirationDate.getTime();
                return view;
            }

            GeoFence toModel() {
                GeoFence geoFence = new GeoFence(center, radius, callbackClass, expirationDate == null ? null : new Date(expirationDate));
                geoFence.id = id;
                geoFence.status = status;
                geoFence.lastStatusChange = lastStatusChange == null ? null : new Date(lastStatusChange);
                return geoFence;
            }
        }
    }

    /** Implemented by a host class (public, no-argument constructor) to be told of geofence changes. */
    public interface GeoFenceListener {
        void onStatusChanged(Context context, GeoFence geoFence);
    }

    /** How the library tracks the device. */
    public static class TrackingProfile {
        final int granularity;
        final GpsUsage gpsUsage;
        final SpeedAdaptivity speedAdaptivity;

        private TrackingProfile(int granularity, GpsUsage gpsUsage, SpeedAdaptivity speedAdaptivity) {
            this.granularity = granularity;
            this.gpsUsage = gpsUsage;
            this.speedAdaptivity = speedAdaptivity;
        }

        Serializable getSerializable() {
            Serializable serializable = new Serializable();
            serializable.granularity = granularity;
            serializable.gpsUsage = gpsUsage;
            serializable.speedAdaptivity = speedAdaptivity;
            return serializable;
        }

        /** How much the GPS is used. */
        public enum GpsUsage {
            LOW, MEDIUM, HIGH
        }

        /** How much the distance between detections grows at high speed. */
        public static class SpeedAdaptivity {
            final double degree;

            /** Creates the setting from its degree. */
            public SpeedAdaptivity(double degree) {
                this.degree = degree;
            }
        }

        static class Serializable {
            int granularity;
            GpsUsage gpsUsage;
            SpeedAdaptivity speedAdaptivity;
        }

        /** Builds a tracking profile; unset values keep their defaults. */
        public static class Builder {
            private int granularity = 100;
            private GpsUsage gpsUsage = GpsUsage.MEDIUM;
            private SpeedAdaptivity speedAdaptivity = new SpeedAdaptivity(0.1);

            /** Target distance between detections, in metres. */
            public Builder setGranularity(int granularity) {
                this.granularity = granularity;
                return this;
            }

            /** How much the GPS is used. */
            public Builder setGpsUsage(GpsUsage gpsUsage) {
                this.gpsUsage = gpsUsage;
                return this;
            }

            /** Speed adaptivity of the tracking. */
            public Builder setSpeedAdaptivity(SpeedAdaptivity speedAdaptivity) {
                this.speedAdaptivity = speedAdaptivity;
                return this;
            }

            /** Creates the profile. */
            public TrackingProfile create() {
                return new TrackingProfile(granularity, gpsUsage, speedAdaptivity);
            }

            TrackingProfile createFromSerializable(Serializable serializable) {
                return new TrackingProfile(serializable.granularity, serializable.gpsUsage, serializable.speedAdaptivity);
            }
        }
    }

    /** A host endpoint that receives the device's positions. */
    public static class CustomEndpoint {
        private final String baseUrl;
        private final String path;
        boolean enabled;
        String serializedCustomData;
        Map<String, String> headers;
        Map<String, String> queryStringParameters;

        /** Positions are posted to baseUrl + path with the headers, query parameters and custom data (all may be null). */
        public CustomEndpoint(String baseUrl, String path, boolean enabled, @Nullable Map<String, String> headers,
                              @Nullable Map<String, String> queryStringParameters, @Nullable JSONObject customData) {
            this.baseUrl = baseUrl;
            this.path = path;
            this.enabled = enabled;
            // the upload passes both maps to Retrofit, which refuses a null map
            this.headers = headers == null ? new HashMap<String, String>() : headers;
            this.queryStringParameters = queryStringParameters == null ? new HashMap<String, String>() : queryStringParameters;
            this.serializedCustomData = customData == null ? null : customData.toString();
        }

        String getBaseUrl() {
            return baseUrl;
        }

        String getPath() {
            return path;
        }

        Map<String, Object> constructCustomDataForGson(JSONObject customData) {
            return new JsonUtil().toMap(customData);
        }
    }

    /** What the user consents to. */
    public enum ConsentItem {
        ANALYSIS(R.string.consent_analysis_title, R.string.consent_analysis_subtitle),
        CUSTOMIZATION_AND_ADTARGETING(R.string.consent_customization_and_adtargeting_title, R.string.consent_customization_and_adtargeting_subtitle);

        final int titleResId;
        final int subtitleResId;

        ConsentItem(int titleResId, int subtitleResId) {
            this.titleResId = titleResId;
            this.subtitleResId = subtitleResId;
        }
    }

    /** The user's consents. */
    public interface IConsentsMap extends java.io.Serializable {
        Boolean get(ConsentItem item);

        Boolean containsValue(boolean value);
    }

    /** Whether an attribute holds for the device. */
    public static class AttributeStatus {
        private final String id;
        private final String name;
        private final boolean status;

        AttributeStatus(String id, String name, boolean status) {
            this.id = id;
            this.name = name;
            this.status = status;
        }

        /** Id of the attribute. */
        public String getId() {
            return id;
        }

        /** Name of the attribute. */
        public String getName() {
            return name;
        }

        /** Whether the attribute holds. */
        public boolean getStatus() {
            return status;
        }
    }

    /** Implemented by a host class (public, no-argument constructor) to be told when the attributes change. */
    public interface IAttributesListener {
        void onAttributeListChanged(Context context, ArraySet<AttributeStatus> attributes);
    }

    /** A place detected for the device. */
    public abstract static class PlaceLocation {
        private final long id;
        private final double latitude;
        private final double longitude;

        PlaceLocation(long id, double latitude, double longitude) {
            this.id = id;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        /** Id of the place. */
        public long getId() {
            return id;
        }

        /** Latitude in degrees. */
        public double getLatitude() {
            return latitude;
        }

        /** Longitude in degrees. */
        public double getLongitude() {
            return longitude;
        }
    }

    /** The detected home place. */
    public static class HomeLocation extends PlaceLocation {
        HomeLocation(long id, double latitude, double longitude) {
            super(id, latitude, longitude);
        }
    }

    /** The detected work place. */
    public static class WorkLocation extends PlaceLocation {
        WorkLocation(long id, double latitude, double longitude) {
            super(id, latitude, longitude);
        }
    }

    /** Implemented by a host class (public, no-argument constructor) to be told of a new home place. */
    public interface IHomeLocationListener {
        void onNewHomeLocationDetected(HomeLocation homeLocation);
    }

    /** Implemented by a host class (public, no-argument constructor) to be told of a new work place. */
    public interface IWorkLocationListener {
        void onNewWorkLocationDetected(WorkLocation workLocation);
    }

    /** A motion activity, or the change from a previous one. */
    public static class MotionActivity {
        private final Type type;
        private final Type previousType;
        private final long time;

        MotionActivity(GUDetectedActivity activity) {
            this(null, activity);
        }

        MotionActivity(GUDetectedActivity previous, GUDetectedActivity current) {
            this.previousType = previous == null ? null : previous.type.publicActivity;
            this.type = current.type.publicActivity;
            this.time = current.detectionTime;
        }

        /** The activity. */
        public Type getType() {
            return type;
        }

        /** The activity before the change, or null. */
        public Type getPreviousType() {
            return previousType;
        }

        /** When the activity was detected, in epoch milliseconds. */
        public long getTime() {
            return time;
        }

        /** Kinds of motion activity. */
        public enum Type {
            UNKNOWN, STILL, ON_FOOT, WALKING, RUNNING, ON_BICYCLE, IN_VEHICLE, TILTING
        }
    }

    /** Implemented by a host class (public, no-argument constructor) to be told of motion activity changes. */
    public interface IMotionActivityListener {
        void onActivityChanged(Context context, MotionActivity activity, MotionActivity transition);
    }
}

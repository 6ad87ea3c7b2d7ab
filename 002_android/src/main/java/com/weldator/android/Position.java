/*
 * Holds one detected location fix with its timing, confidence, speeds, consent flags and a bounded
 * list of nested detections. PositionFactory builds positions from an Android Location, from Gson
 * JSON or from an API model, and fills consent flags from the consents map when the source has
 * none. A position can absorb later detections through confirmWithDetection, which stores copies
 * as nested entries and moves confirmedAt forward. It is then turned into API models or an
 * analytics location; the operations, confirmation and analytics views recurse through the nested
 * detections. Wall-clock milliseconds live in detectedAt and confirmedAt, and boot-clock
 * milliseconds in elapsedRealTime, which the speed and acceleration math uses.
 */
package com.weldator.android;

import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

class Position extends ApiClient.BlockItem implements Queue.IElement {
    private static final String LOG_TAG = "POSITIONING-POSITION";

    /**
     * Milliseconds on the boot clock (SystemClock.elapsedRealtime scale), used as the time base
     * for speed and acceleration between positions.
     */
    long elapsedRealTime;
    /**
     * Wall-clock milliseconds; detectedAt is when the fix was first seen and confirmedAt the
     * latest time it was confirmed, so confirmedAt is kept at or after detectedAt by the
     * confirmation methods.
     */
    long detectedAt;
    long confirmedAt;
    double confidence;

    double lat;
    double lng;
    double accuracy;
    String provider;

    /**
     * Null until the first nested detection is added; read it through getNestedPositions so
     * callers never see null.
     */
    @Nullable
    ArrayList<Position> nestedDetections;

    Speed averageSpeed;

    boolean isPassive;
    Speed futureSpeed;
    Speed currentSpeed; // location.getSpeed
    String motionActivity;

    // android location properties
    float verticalAccuracy; // Android O+: getVerticalAccuracyMeters, otherwise: -1
    float bearing; // bearing in degrees, otherwise: -1
    double altitude;

    // Places
    double distanceFromHome;
    double distanceFromWork;

    @Nullable Consents consents;

    private Position() {}

    // Replaces NaN values of the model with 0.
    private void validatePositionModel(ApiClient.PositionModel positionModel) {
        if (Double.valueOf(positionModel.lat).isNaN()) {
            positionModel.lat = 0.00;
        }
        if (Double.valueOf(positionModel.lng).isNaN()) {
            positionModel.lng = 0.00;
        }
        if (Double.valueOf(positionModel.accuracy).isNaN()) {
            positionModel.accuracy = 0.00;
        }
        // The speed sub-model may be absent, so its three values are checked only when it exists.
        if (positionModel.speed != null) {
            if (Double.valueOf(positionModel.speed.current).isNaN()) {
                positionModel.speed.current = 0.00;
            }
            if (Double.valueOf(positionModel.speed.average).isNaN()) {
                positionModel.speed.average = 0.00;
            }
            if (Double.valueOf(positionModel.speed.future).isNaN()) {
                positionModel.speed.future = 0.00;
            }
        }
        if (Double.valueOf(positionModel.confidence).isNaN()) {
            positionModel.confidence = 0;
        }
        if (Double.valueOf(positionModel.verticalAccuracy).isNaN()) {
            positionModel.verticalAccuracy = 0.00f;
        }
        if (Double.valueOf(positionModel.bearing).isNaN()) {
            positionModel.bearing = 0.00f;
        }
        if (Double.valueOf(positionModel.altitude).isNaN()) {
            positionModel.altitude = 0.00;
        }
        if (Double.valueOf(positionModel.distanceFromHome).isNaN()) {
            positionModel.distanceFromHome = 0.00;
        }
        if (Double.valueOf(positionModel.distanceFromWork).isNaN()) {
            positionModel.distanceFromWork = 0.00;
        }
    }

    /**
     * Straight distance between the two coordinate pairs, as computed by GeoPoint.distanceTo.
     */
    float distanceTo(Position other) {
        return new WeldaTor.GeoPoint(lat, lng).distanceTo(new WeldaTor.GeoPoint(other.lat, other.lng));
    }

    float distanceTo(WeldaTor.GeoPoint geoPoint) {
        return new WeldaTor.GeoPoint(lat, lng).distanceTo(geoPoint);
    }

    // in m/s2
    double avgAcceleration(Position prev) {
        // The time difference is in milliseconds, so multiplying by 1000 gives a per-second rate:
        // speeds 2 and 4 over 2000 ms give 2 / 2000 * 1000 = 1.
        return (averageSpeed.value - prev.averageSpeed.value) / (this.elapsedRealTime - prev.elapsedRealTime) * 1000f;
    }

    double speedIncrease(Position prev) {
        // A zero previous speed would divide by zero, so any change from standstill is reported as
        // the largest possible increase.
        if (prev.averageSpeed.value == 0) {
            return Double.MAX_VALUE;
        }
        // Relative change, e.g. previous 2 and current 3 give (3 - 2) / 2 = 0.5.
        return (averageSpeed.value - prev.averageSpeed.value) / prev.averageSpeed.value;
    }

    double averageSpeedFrom(Position last) {
        // Distance divided by the absolute boot-clock gap in ms, scaled to per second: 100 over
        // 20000 ms gives 5; the absolute value makes the order of the two positions irrelevant.
        return (distanceTo(last) / Math.abs(this.elapsedRealTime - last.elapsedRealTime)) * 1000;
    }

    /**
     * Expects averageSpeed to be set already, because its confidence is carried over into the new
     * Speed; Speed is immutable, so a new instance replaces the old one.
     */
    void setAverageSpeedFromPrevious(Position prev) {
        float avgSpeed = Double.valueOf(averageSpeedFrom(prev)).floatValue();
        float confidence = averageSpeed.confidence;
        averageSpeed = new Speed(avgSpeed, confidence);
    }

    double elapsedTimeFrom(Position other) {
        // Gap between this detection and the other position's last confirmation, clamped to zero:
        // detectedAt 10000 and other confirmedAt 4000 give 6000, while overlapping times give 0.
        return this.detectedAt > other.confirmedAt ? this.detectedAt - other.confirmedAt : 0;
    }

    // The detection must not be earlier than confirmedAt (it may be the same).
    void confirmWithDetection(Position detection, long confidence) {
        // A detection older than the current confirmation is rejected with a log entry and leaves
        // this position unchanged.
        if (this.confirmedAt > detection.detectedAt) { // validation
            Logger.error(LOG_TAG, "Detection timestamp before current confirmedAt");
            return;
        }

        // A copy is stored so later changes to the detection object do not alter the nested
        // history.
        addNestedPosition(detection.copy());

        confirmAtTime(detection.detectedAt, confidence);
    }

    /**
     * Confidence below 1 is rejected with a log entry; otherwise only a time later than
     * confirmedAt moves confirmedAt forward and recomputes confidence, and an equal or earlier
     * time leaves the position as it is.
     */
    void confirmAtTime(long detectedAt, long confidence) {
        if (confidence < 1) {
            Logger.error(LOG_TAG, "Confidence must be >= 1. Got: " + confidence);
            return;
        }

        if (detectedAt > this.confirmedAt) {
            long intervalAfterConf = detectedAt - this.confirmedAt;
            long intervalFullTime = detectedAt - this.detectedAt;
            long ratioAfterConf = intervalAfterConf / intervalFullTime;

            this.confidence = ((1 - ratioAfterConf) * confidence) +
                (ratioAfterConf * confidence);
            this.confirmedAt = detectedAt;
        }
    }

    /**
     * The Speed and Consents objects are shared with the copy rather than duplicated, while nested
     * detections are copied one by one through addNestedPosition, so its 5-entry and 15-minute
     * rule applies again.
     */
    @NonNull
    Position copy() {
        Position copy = new Position();
        copy.setId(this.getId());
        copy.elapsedRealTime = this.elapsedRealTime;
        copy.detectedAt = this.detectedAt;
        copy.confirmedAt= this.confirmedAt;
        copy.confidence = this.confidence;
        copy.lat = this.lat;
        copy.lng = this.lng;
        copy.accuracy = this.accuracy;
        copy.provider = this.provider;
        copy.isPassive = this.isPassive;
        copy.averageSpeed = this.averageSpeed;
        copy.futureSpeed = this.futureSpeed;
        copy.currentSpeed = this.currentSpeed;
        copy.motionActivity = this.motionActivity;
        copy.verticalAccuracy = this.verticalAccuracy;
        copy.bearing = this.bearing;
        copy.altitude = this.altitude;
        copy.distanceFromHome = this.distanceFromHome;
        copy.distanceFromWork = this.distanceFromWork;
        copy.consents = this.consents;
        for (Position p : this.getNestedPositions()) {
            copy.addNestedPosition(p.copy());
        }
        return copy;
    }

    /**
     * Builds the analytics location recursively, one nested location per nested detection.
     */
    WeldaTor.Location extractAnalyticsModel() {
        WeldaTor.Location location = new WeldaTor.Location();
        location.setLatitude(this.lat);
        location.setLongitude(this.lng);
        location.setAccuracy(this.accuracy);
        // Truncates detectedAt to whole seconds, e.g. 12345 becomes 12000, and visit duration is
        // measured from that truncated value.
        final long detectedAt = (this.detectedAt / 1000) * 1000;
        final long confirmedAt = this.confirmedAt;
        location.setTime(detectedAt);
        // Duration in whole seconds, never negative: confirmedAt 75000 with truncated detectedAt
        // 12000 gives 63.
        long visitDuration = Math.max(0, (confirmedAt - detectedAt) / 1000);
        location.setVisitDuration((int)visitDuration);

        for (Position p : this.getNestedPositions()) {
            location.getNestedLocations().add(p.extractAnalyticsModel());
        }
        return location;
    }

    /**
     * Full model sent for a new position; times are formatted as ISO strings and nested detections
     * become nested models the same way.
     */
    ApiClient.PositionModel extractOperationsView() {
        ApiClient.PositionModel position = new ApiClient.PositionModel();
        position.timestamp = new TimeFormatter().formatIsoDate(this.detectedAt);
        position.confirmedAt = new TimeFormatter().formatIsoDate(this.confirmedAt);
        // Confidence is sent as a truncated integer, with NaN mapped to 0.
        position.confidence = Double.valueOf(this.confidence).isNaN() ? 0 : Double.valueOf(this.confidence).intValue();
        position.accuracy = this.accuracy;
        position.lat = this.lat;
        position.lng = this.lng;
        position.motionActivity = this.motionActivity;
        position.isPassive = this.isPassive;
        position.speed = new ApiClient.PositionModel.SpeedModel(this);
        position.provider = this.provider;
        position.verticalAccuracy = this.verticalAccuracy;
        position.bearing = this.bearing;
        position.altitude = this.altitude;
        position.distanceFromHome = this.distanceFromHome;
        position.distanceFromWork = this.distanceFromWork;
        position.consentMap = ApiClient.ConsentsModel.fromPosition(this);

        for (Position p : getNestedPositions()) {
            position.addNestedPosition(p.extractOperationsView());
        }
        // Runs last so that any NaN coming from the fields above reaches the API as 0.
        validatePositionModel(position);
        return position;
    }

    /**
     * Slim model for updating an already stored position: only id, confirmedAt, confidence and
     * nested detections are filled.
     */
    ApiClient.PositionModel extractConfirmationView() {
        String id = this.getId();

        // A missing id is logged but the model is still built and returned with a null id.
        if (id == null) {
            Logger.error(LOG_TAG, "No ID found when confirming position: " + this.toString());
        }
        ApiClient.PositionModel position = new ApiClient.PositionModel();
        position.setId(id);
        position.confirmedAt = new TimeFormatter().formatIsoDate(this.confirmedAt);
        position.confidence = Double.valueOf(this.confidence).isNaN() ? 0 : Double.valueOf(this.confidence).intValue();

        for (Position p : getNestedPositions()) {
            position.addNestedPosition(p.extractOperationsView());
        }
        validatePositionModel(position);
        return position;
    }

    /**
     * Only coordinates, accuracy and detection time are sent, together with the caller's device id
     * and custom data; nested detections are left out.
     */
    ApiClient.PositionForCustom extractCustomView(String deviceID, Map<String, Object> customData) {
        ApiClient.PositionForCustom result = new ApiClient.PositionForCustom();
        result.deviceId = deviceID;
        result.location = new ApiClient.PositionForCustom.Location();
        result.location.latitude = lat;
        result.location.longitude = lng;
        result.location.accuracy = accuracy;
        result.location.time = detectedAt/1000; // seconds

        result.customData = customData;

        return result;
    }

    /**
     * The detection time in whole seconds, so two positions detected within the same second share
     * this id.
     */
    @Override
    public long getLocalId() {
        return this.detectedAt / 1000;
    }

    /**
     * Rebuilds the boot-clock time from the wall-clock age of the detection: a fix detected 30000
     * ms ago with elapsedRealtime at 500000 gets 470000; a detection time in the future is logged
     * and treated as age 0.
     */
    void resetElapsedRealTime() {
        long elapsedTimeSinceDetection = System.currentTimeMillis() - detectedAt;
        if (elapsedTimeSinceDetection < 0) {
            Logger.error(LOG_TAG, "negative elapsedTimeSinceDetection in position: " + this.toString());
            elapsedTimeSinceDetection = 0;
        }
        elapsedRealTime = SystemClock.elapsedRealtime() - elapsedTimeSinceDetection;
    }

    /**
     * JSON-like text for logs; nested detections appear only as a count, and a null motionActivity
     * is printed as the quoted text "null".
     */
    @Override
    @NonNull
    public String toString() {
        return "{"
            + "\"accuracy\":" + accuracy
            + ",\"averageSpeed\":" + (averageSpeed != null ? averageSpeed.toString() : "null")
            + ",\"confirmedAt\":" + confirmedAt
            + ",\"currentSpeed\":" + (currentSpeed != null ? currentSpeed.toString() : "null")
            + ",\"detectedAt\":" + detectedAt
            + ",\"elapsedRealTime\":" + elapsedRealTime
            + ",\"futureSpeed\":" + (futureSpeed != null ? futureSpeed.toString() : "null")
            + ",\"confidence\":" + confidence
            + ",\"isPassive\":" + isPassive
            + ",\"lat\":" + lat
            + ",\"lng\":" + lng
            + ",\"motionActivity\":\"" + motionActivity + "\""
            + ",\"isLast\":" + isLast()
            + ",\"verticalAccuracy\":" + verticalAccuracy
            + ",\"bearing\":" + bearing
            + ",\"altitude\":" + altitude
            + ",\"distanceFromHome\":" + distanceFromHome
            + ",\"distanceFromWork\":" + distanceFromWork
            + ",\"consents\":" + consents
            + ",\"nestedDetections\":" + (nestedDetections != null ? nestedDetections.size() : "null")
            + "}";
    }

    /**
     * The first 5 detections are always kept; after that a detection is kept only if it comes at
     * least 900000 ms after the last kept one, so with the last kept at 0 a detection at 600000 is
     * dropped.
     */
    void addNestedPosition(Position position) {
        if (this.nestedDetections == null) {
            this.nestedDetections = new ArrayList<Position>();
        }
        if (this.nestedDetections.size() < 5) {
            this.nestedDetections.add(position);
        } else {
            // beyond 5 entries, only keep detections at least 15 minutes after the last one
            Position last = this.nestedDetections.get(this.nestedDetections.size() - 1);
            if (position.detectedAt - last.detectedAt >= 15 * 60 * 1000) {
                this.nestedDetections.add(position);
            }
        }
    }

    /**
     * Falls back to an immutable empty list, which callers can loop over but must not add to.
     */
    @NonNull
    List<Position> getNestedPositions() {
        return this.nestedDetections != null ? this.nestedDetections : Collections.<Position>emptyList();
    }

    /**
     * Builds positions from the three sources; consentsMap supplies the consent flags whenever a
     * source carries none.
     */
    static class PositionFactory {
        private final WeldaTor.IConsentsMap consentsMap;

        PositionFactory(WeldaTor.IConsentsMap consentsMap) {
            this.consentsMap = consentsMap;
        }

        /**
         * Bounds are inclusive, and NaN coordinates fail every comparison and are therefore
         * invalid.
         */
        private boolean isValidLocation(Location location) {
            return location.getLatitude() >= -90 &&
                location.getLatitude() <= 90 &&
                location.getLongitude() >= -180 &&
                location.getLongitude() <= 180;
        }

        /**
         * Returns null for out-of-range coordinates; otherwise detectedAt and confirmedAt both
         * start at the fix time with confidence 0, and missing accuracy, altitude, bearing,
         * vertical accuracy and place distances are stored as -1.
         */
        @Nullable
        Position fromLocation(Location location) {
            if (!isValidLocation(location)) {
                Logger.warning(LOG_TAG, String.format(Locale.ENGLISH, "invalid location. Lat: %f; Lng: %f ", location.getLatitude(), location.getLongitude()));
                return null;
            }
            Position result = new Position();

            result.detectedAt = location.getTime();
            result.confirmedAt = location.getTime();
            result.confidence = 0;
            // The fix's boot-clock time is converted from nanoseconds so it shares a scale with
            // SystemClock.elapsedRealtime.
            result.elapsedRealTime = TimeUnit.NANOSECONDS.toMillis(location.getElapsedRealtimeNanos()); // nanos to millis

            result.lat = location.getLatitude();
            result.lng = location.getLongitude();
            result.accuracy = location.hasAccuracy() ? location.getAccuracy() : -1;
            result.provider = location.getProvider();

            result.altitude = location.hasAltitude() ? location.getAltitude() : -1;
            result.bearing = location.hasBearing() ? location.getBearing() : -1;

            result.distanceFromHome = -1;
            result.distanceFromWork = -1;
            result.consents = new Consents(consentsMap.get(WeldaTor.ConsentItem.CUSTOMIZATION_AND_ADTARGETING),
                consentsMap.get(WeldaTor.ConsentItem.ANALYSIS));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                result.verticalAccuracy = location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : -1;
            } else {
                result.verticalAccuracy = -1;
            }
            // A missing or negative speed becomes value 0 with confidence 0, so currentSpeed is
            // never null for positions built here.
            if (location.hasSpeed() && location.getSpeed() >= 0) {
                result.currentSpeed = new Speed(location.getSpeed(), 1.0f);
            } else {
                result.currentSpeed = new Speed(0, 0.0f);
            }
            return result;
        }

        /**
         * Any parse failure is logged and turned into null; stored JSON without a consents entry
         * gets the current consent flags.
         */
        @Nullable
        Position fromJson(String json) {
            Position position;
            try {
                position = new Gson().fromJson(json, Position.class);
            } catch (Exception e) {
                Logger.warning(LOG_TAG, "Error occurred during deserialization of Position from json: " + json);
                return null;
            }
            if (position.consents == null) {
                position.consents = new Consents(consentsMap.get(WeldaTor.ConsentItem.CUSTOMIZATION_AND_ADTARGETING),
                    consentsMap.get(WeldaTor.ConsentItem.ANALYSIS));
            }
            return position;
        }

        /**
         * Takes only coordinates, accuracy, the two ISO times, consents and the id from the model;
         * speeds and other properties stay unset.
         */
        @Nullable
        Position fromModel(ApiClient.PositionModel model) {
            if (model == null) {
                return null;
            }
            Position result = new Position();

            result.lat = model.lat;
            result.lng = model.lng;
            result.accuracy = model.accuracy;
            long detectedAt = new TimeFormatter().parseMillis(model.timestamp);
            long confirmedAt = new TimeFormatter().parseMillis(model.confirmedAt);
            result.detectedAt = detectedAt;
            result.confirmedAt = confirmedAt;
            if (model.consentMap != null) {
                result.consents = new Consents(model.consentMap.customizationAndAdTargeting,
                    model.consentMap.analysis);
            } else {
                result.consents = new Consents(consentsMap.get(WeldaTor.ConsentItem.CUSTOMIZATION_AND_ADTARGETING),
                    consentsMap.get(WeldaTor.ConsentItem.ANALYSIS));
            }
            // The model carries no boot-clock time, so it is derived from the parsed detection
            // time.
            result.resetElapsedRealTime();
            result.setId(model.getId());
            return result;
        }
    }

    /**
     * Consent flags captured with the position, sent with the operations view.
     */
    static class Consents implements ISerializable {
        boolean customizationAndAdTargeting;
        boolean analysis;

        Consents(boolean customizationAndAdTargeting, boolean analysis) {
            this.customizationAndAdTargeting = customizationAndAdTargeting;
            this.analysis = analysis;
        }

        @NonNull
        @Override
        public String toString() {
            return "{\"customizationAndAdTargeting\":"+customizationAndAdTargeting+",\"analysis\":"+analysis+"}";
        }
    }

    /**
     * Immutable speed value paired with how reliable it is; positions replace a Speed rather than
     * change it.
     */
    static class Speed implements ISerializable {

        final float value;
        final float confidence;

        Speed(float value, float confidence) {
            this.value = value;
            this.confidence = confidence;
        }

        @NonNull
        @Override
        public String toString() {
            return "{\"confidence\":"+confidence+",\"value\":"+value+"}";
        }
    }
}

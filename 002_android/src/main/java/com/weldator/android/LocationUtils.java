package com.weldator.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.LinkedList;
import java.util.List;

/**
 * The LocationUtils class is a static class used to get information about which position-providers
 * are currently active (GPS&Wi-Fi, neither of them...).
 */
class LocationUtils {

  /**
   * Compared by exact string match against the names returned by LocationManager.getProviders, so
   * these must equal the platform provider names.
   */
  static final String NETWORK_PROVIDER = "network";
  static final String GPS_PROVIDER = "gps";

  // Note that the Location services are embedded into the SystemSettings.Secure content provider.
  @SuppressLint("InlinedApi")
  static boolean isLocationAvailable(Context context) {
    // True for every mode except LOCATION_MODE_OFF, including the OFF that getLocationMode reports
    // when the setting cannot be read.
    return getLocationMode(context) != Settings.Secure.LOCATION_MODE_OFF;
  }

  /**
   * GPS counts as available in HIGH_ACCURACY and SENSORS_ONLY modes only.
   */
  @SuppressLint("InlinedApi")
  static boolean isGpsAvailable(Context context) {
    final int locationMode = getLocationMode(context);
    return locationMode != Settings.Secure.LOCATION_MODE_OFF
        && locationMode != Settings.Secure.LOCATION_MODE_BATTERY_SAVING;
  }

  /**
   * Network location counts as available in HIGH_ACCURACY and BATTERY_SAVING modes only.
   */
  @SuppressLint("InlinedApi")
  static boolean isNetworkAvailable(Context context) {
    final int locationMode = getLocationMode(context);
    return locationMode != Settings.Secure.LOCATION_MODE_OFF
        && locationMode != Settings.Secure.LOCATION_MODE_SENSORS_ONLY;
  }

  /**
   * On KitKat and later this reads the Secure location mode, and a missing setting is logged and
   * reported as OFF. Before KitKat the mode is derived from the enabled providers, so all three
   * availability checks use the same scale on every version.
   */
  @SuppressLint("InlinedApi")
  private static int getLocationMode(Context context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      try {
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
      } catch (Settings.SettingNotFoundException e) {
        Logger.error("POSITIONING-TRACKING", "error while checking location services availability");
        return Settings.Secure.LOCATION_MODE_OFF;
      }
    } else {
      List<String> providers =
          ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
              .getProviders(true);
      // Network and gps give HIGH_ACCURACY, network only gives BATTERY_SAVING, gps only gives
      // SENSORS_ONLY, and none gives OFF.
      return providers.contains(NETWORK_PROVIDER) && providers.contains(GPS_PROVIDER)
          ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY
          : providers.contains(NETWORK_PROVIDER)
              ? Settings.Secure.LOCATION_MODE_BATTERY_SAVING
              : providers.contains(GPS_PROVIDER)
                  ? Settings.Secure.LOCATION_MODE_SENSORS_ONLY
                  : Settings.Secure.LOCATION_MODE_OFF;
    }
  }

  /**
   * True only if the named provider is currently enabled. A null LocationManager or provider list
   * yields false rather than an exception.
   */
  private static boolean isProviderEnabled(Context context, String providerName) {
    LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    if (locationManager == null) return false;
    List<String> matchingProviders = locationManager.getProviders(true);
    if (matchingProviders == null) return false;

    for (String provider : matchingProviders) {
      if (provider.equals(providerName)) return true;
    }
    return false;
  }

  static boolean isGpsProviderEnabled(Context context) {
    return isProviderEnabled(context, GPS_PROVIDER);
  }

  static boolean isNetworkProviderEnabled(Context context) {
    return isProviderEnabled(context, NETWORK_PROVIDER);
  }

  static boolean hasLocationPermission(Context context) {
    // From Android M (API level 23) location access needs to be requested
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

    // Under Android M: the APP can't use location if the user doesn't allow the usage of it
    return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
  }

  // Returns true if High-Accuracy Location Permission has been granted
  static boolean hasFineLocationPermission(Context context) {
    /* Under Android M: the APP can't use location if the user doesn't allow the usage of it*/
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Levels 28 and below return true without a check, since the background permission only exists
   * from level 29.
   */
  static boolean hasBackgroundLocationPermission(Context context) {
    // From Android Q (API level 29) background location access needs to be requested
    return Build.VERSION.SDK_INT <= 28 ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * The task is built only to read its permission info. The module pushed is the one built
   * by fromPermissionModel.
   */
  static void pushHighAccuracyUpdate(WeldaTorService weldaTorService) {
    MainModule.PositionTask positionTask =
        new MainModule.PositionTask(weldaTorService);
    ApiClient.ModuleModel moduleUpdate = MainModule.PositionTask.fromPermissionModel(positionTask.getPermissionInfo());

    weldaTorService.mainModule.moduleStore.startUpdateTask(moduleUpdate);
  }

  /**
   * Same pattern, but the pushed module is built from the geo location status.
   */
  static void pushLowAccuracyUpdate(WeldaTorService weldaTorService) {
    MainModule.PositionTask positionTask = new MainModule.PositionTask(weldaTorService);

    ApiClient.ModuleModel moduleUpdate = MainModule.PositionTask.fromGeoLocationStatus(positionTask.getGeoLocationStatus());

    weldaTorService.mainModule.moduleStore.startUpdateTask(moduleUpdate);
  }

  static boolean canUseNetworkLocation(Context context) {
    // Both conditions are required; an enabled network provider alone is not enough.
    return isNetworkProviderEnabled(context) && WifiUtil.isWifiUsable(context);
  }

  // keeps only the positions whose accuracy is below 100
  private static List<Position> filterAccuratePositions(List<Position> all) {
    // The comparison is strict, so a position with accuracy exactly 100 is dropped.
    List<Position> accuratePositions = new LinkedList<>();

    for (Position position : all) {
      if (position.accuracy < 100.0) accuratePositions.add(position);
    }

    return accuratePositions;
  }

  /**
   * Estimates speed from the first and last accurate positions of the same provider as position;
   * position itself is only used to pick the list. Lists must be ordered oldest first, otherwise
   * the time delta is not positive and Speed(0, 0) comes back. Fewer than two accurate positions
   * also yield Speed(0, 0).
   */
  static Position.Speed computeSpeedFromPositions(Position position,
      LinkedList<Position> netPositions, LinkedList<Position> gpsPositions) {
    // Any provider other than network uses the GPS list.
    LinkedList<Position> recentPositions =
        position.provider.equals(LocationUtils.NETWORK_PROVIDER) ? netPositions : gpsPositions;

    List<Position> accuratePositions = filterAccuratePositions(recentPositions);

    int arraySize = accuratePositions.size();

    return (arraySize > 1) ? computeSpeedBetween(accuratePositions.get(0),
        accuratePositions.get(arraySize - 1)) : new Position.Speed(0, 0);
  }

  // Speed between two positions; the confidence decreases as the sum of the two accuracies
  // approaches the travelled distance:
  //     confidence = [0,1]
  private static Position.Speed computeSpeedBetween(Position oldPosition, Position newPosition) {
    // elapsedRealTime is in milliseconds, e.g. 4500 - 2000 = 2500 ms gives 2.5 s.
    float deltaTime = (newPosition.elapsedRealTime - oldPosition.elapsedRealTime) / 1000f;

    if (deltaTime <= 0) {
      Logger.error("POSITIONING-UTIL",
          "The new position is not newer than the Old position " + "Old: "
              + oldPosition.elapsedRealTime + "; New: " + newPosition.elapsedRealTime);

      return new Position.Speed(0, 0);
    }

    float deltaS = oldPosition.distanceTo(newPosition);

    // Zero distance means no measured movement, so the result is speed 0 with half confidence.
    // Returning here also keeps deltaS out of the divisions below.
    if (deltaS <= 0) {
      if (deltaS < 0)
        Logger.error("POSITIONING-UTIL", "The distance between old and new position is negative: "
            + deltaS);

      return new Position.Speed(0, 0.5f);
    }

    float speed = deltaS / deltaTime;    // m/s

    float trackerStationSize = (float) (oldPosition.accuracy + newPosition.accuracy);

    // E.g. accuracies 10 and 15 over 100 m give 1 - 25/100 = 0.75. Over 20 m the ratio exceeds 1
    // and confidence is clamped to 0.
    float confidence = Math.max(1 - trackerStationSize / deltaS, 0);

    return new Position.Speed(speed, confidence);
  }

  // combine the average speed of the new position and $oldAverage speed, weighting over the latter
  // with a lower factor (0.3) so that the variations of the speed signal are filtered
  @NonNull static Position.Speed combineSpeeds(Position newPosition, Position oldPosition) {
    // Without an old position the old average has zero confidence, so its weight is 0 and the new
    // average passes through unchanged. If its confidence is also 0, the equal-weight fallback
    // yields half its value.
    Position.Speed oldAverage;

    if (oldPosition == null)
      oldAverage = new Position.Speed(0, (float) 0.0);
    else
      oldAverage = oldPosition.averageSpeed;

    float value, confidence;

    // computes a weighted average
    {
      float oldWeight = 0.3f * oldAverage.confidence;
      float newWeight = 0.7f * newPosition.averageSpeed.confidence;

      // When both confidences are zero, fall back to a plain mean instead of dividing by zero.
      if (oldWeight + newWeight == 0) {
        oldWeight = newWeight = 0.5f;
      }

      // E.g. old 10 m/s and new 20 m/s, both with confidence 1: weights 0.3 and 0.7 give 3 + 14 =
      // 17 m/s, confidence 1.
      value = (oldWeight * oldAverage.value + newWeight * newPosition.averageSpeed.value) /
          (oldWeight + newWeight);
      confidence =
          (oldWeight * oldAverage.confidence + newWeight * newPosition.averageSpeed.confidence) /
              (oldWeight + newWeight);
    }

    // filter the obtained speed using position.currentSpeed
    {
      if (newPosition.currentSpeed.confidence == 0) {
        return new Position.Speed(value, confidence);  // currentSpeed not reliable
      }

      // Both factors start at 0.5, so the mix depends only on the two confidences. With confidence
      // 0.8 and instant confidence 0.2 the weights are 0.4 and 0.1, i.e. 80% weighted average and
      // 20% instant speed.
      float valueFactor = 0.5f * confidence;
      float instantSpeedFactor = 0.5f * newPosition.currentSpeed.confidence;

      if (valueFactor + instantSpeedFactor == 0) {
        valueFactor = instantSpeedFactor = 0.5f;
      }

      value = (valueFactor * value + instantSpeedFactor * newPosition.currentSpeed.value) /
          (valueFactor + instantSpeedFactor);
      confidence = (valueFactor * confidence + instantSpeedFactor * newPosition.currentSpeed.confidence) /
          (valueFactor + instantSpeedFactor);

      return new Position.Speed(value, confidence);
    }
  }

  /**
   * With no previous position the new position's own currentSpeed is kept; otherwise it is
   * recomputed from the two fixes.
   */
  static Position.Speed getCurrentSpeed(Position newPosition, Position oldPosition) {
    return oldPosition == null
        ? newPosition.currentSpeed
        : computeSpeedBetween(oldPosition, newPosition);
  }

  /*
   *  Return the average of the two longitudes given, in degrees (between -180 and 180),
   *  taken across the antimeridian when they are more than 180 degrees apart.
   */
  static double averageAngle(double lng1, double lng2) {
    return weightedAverageAngle(lng1, lng2, 0.5, 0.5);
  }

  /*
   *  Same as above with weights, returned angle between -180 and 180
   */
  static double weightedAverageAngle(double lng1, double lng2, double factor1, double factor2) {

    // move one of the two longitudes across the antimeridian so that they are less than 180 apart
    if (Math.abs(lng1 - lng2) > 180) {
      // The negative longitude is shifted by 360. E.g. for 170 and -160, -160 becomes 200, the
      // mean is 185, and 185 - 360 = -175.
      if (lng1 < 0) lng1 += 360;
      else lng2 += 360;
    }

    // The weights need not sum to 1, since their sum normalises them, but they must not sum to
    // zero. The result lies in (-180, 180], and 180 itself is left unchanged.
    double result = (factor1 * lng1 + factor2 * lng2) / (factor1 + factor2);
    // angles between 180 and 360 will be between -180 and 0
    if (result > 180)
      result -= 360;

    return result;
  }
}

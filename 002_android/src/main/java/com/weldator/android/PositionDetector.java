/*
 * Runs one location detection at a time as a state machine over Android's gps, network and passive
 * location providers, and reports the best position it collected. A caller starts it with
 * detectPosition, which clamps the accuracy targets, opens one or both providers and arms
 * per-state timers on the service looper. Each fix then arrives in onPositionLocation, where it is
 * filtered, stored, forwarded to the listener and evaluated to move the low-level state, and the
 * low-level state alone sets the high-level one (IDLE, PASSIVE or WORKING). A detection ends in
 * finalizeDetection, either when a fix meets the desired accuracy or when a state timer fires, and
 * a Detection holding the most accurate stored position is posted to the listener. ListenerUtil
 * registers and removes the provider listeners and records how long each provider stayed open, and
 * Detection is the result record.
 */
package com.weldator.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class provide a state machine for the detection of a single position.
 * To get a position, a PositionListener must be passed to the detectPosition() method.
 * This implementation is in fact a state machine which performs (also with the usage of timers) state transitions depending on:<br>
 * - requests;
 * - timer expiration;
 * - received a new position.
 */
class PositionDetector implements PositionCallback
{

  /**
   * Low level states of the detection process.
   * Each low level state maps to a <code>HighLevelState</code>.
   * Transitions happen when a position is received or when a timer expires.
   * When a timer expires before a good enough position is received, the best position so far is returned.
   *
   * @see com.weldator.android.PositionDetector.HighLevelState HighLevelState
   */
  enum LowLevelState
  {
    /**
     * No request. The initial state.
     */
    IDLE,
    /**
     * A non-passive request has just arrived.
     */
    INIT,
    /**
     * Listening to passive positions.
     */
    LISTENING_TO_PASSIVE,
    /**
     * The network provider has been opened; waiting for the first network position.
     */
    WAITING_FIRST_NETWORK,
    /**
     * A passive position has been received; waiting for other passive positions.
     */
    WAITING_OTHER_PASSIVE,
    /**
     * A network position worse than desired has been received; waiting for a better position from network.
     */
    WAITING_BETTER_NETWORK,
    /**
     * The gps provider has been opened; waiting for the first gps position.
     */
    WAITING_FIRST_GPS,
    /**
     * A gps position has been received; waiting for a better position from gps.
     */
    WAITING_OTHER_GPS,
    /**
     * Both GPS and network are active.
     */
    WAITING_BOTH,
    /**
     * No gps position arrived in time while waiting for both; only the network is still open.
     */
    WAITING_NETWORK_ONLY,
    /**
     * No network position arrived in time while waiting for both; only the gps is still open.
     */
    WAITING_GPS_ONLY
  }

  private static final String TAG = "POSITIONING-DETECTION";
  private static final String TIMER_TAG = "TIMER-HANDLER";

  /**
   * High level states of the detection process.
   */
  enum HighLevelState
  {
    /**
     * No request. The initial state.
     */
    IDLE,
    /**
     * Listening to passive positions.
     */
    PASSIVE,
    /**
     * A non-passive request has arrived; don't serve concurrent requests.
     */
    WORKING
  }

  /**
   * All provider start and stop calls go through this helper, which also keeps the start times,
   * usage times and wifi flag of this detector up to date.
   */
  private final ListenerUtil listenerUtil;
  private final WeldaTorService service;
  private final LocationListener networkListener;
  private final LocationListener gpsListener;
  private final LocationListener passiveListener;
  /**
   * Held from startDetection until finalizeDetection or stopDetection releases it.
   */
  private final WakeLockHolder wakeLockDetector;
  /**
   * Passed as the first argument of postDelayedAction when the two-minute detection timer is
   * armed.
   */
  private final int detectionTimeoutMs;
  /**
   * Pending state timers by key: an entry lives from scheduleTimer until cancelTimer removes it or
   * the runnable removes itself when it runs, so each key tracks at most one runnable.
   */
  private final HashMap<MessageKeys, TimerRunnable> timers;

  /**
   * Never assign directly: setLowLevelState keeps highLevelState in step with this field.
   */
  private LowLevelState lowLevelState = LowLevelState.IDLE;
  private HighLevelState highLevelState = HighLevelState.IDLE;
  /**
   * Receiver of non-passive results; set in startDetection and nulled whenever the state returns
   * to IDLE.
   */
  private ReceiverRegistry<PositionListener> workingCallback;
  private ReceiverRegistry<PositionListener> passiveCallback;
  /**
   * -1 only until the first detection starts; afterwards it keeps the last start time and is not
   * reset when a detection ends.
   */
  private long detectionStartTime = -1;
  /**
   * Positions accepted during the current detection, in arrival order; isNewerThanLast compares
   * against the last element, and resetPositionLists replaces all four collections together.
   */
  private LinkedList<Position> allPositions = new LinkedList<>();
  private LinkedList<Position> networkPositions = new LinkedList<>();
  private LinkedList<Position> gpsPositions = new LinkedList<>();
  /**
   * Maps each stored Position back to its Android Location so the chosen best one can carry it
   * into the Detection.
   */
  private Map<Position, Location> positionLocations = new HashMap<>();
  /**
   * Accuracy compares as larger-is-coarser: while WORKING a fix above minAccuracy causes no
   * transition, and one at or below desiredAccuracy can end the detection early.
   */
  private float minAccuracy;
  private float desiredAccuracy;
  private boolean gpsAllowed;
  /**
   * -1 while the provider is closed; ListenerUtil sets these after a successful registration and
   * turns them back to -1 when it stops the provider.
   */
  private long gpsStartTime = -1;
  private long networkStartTime = -1;
  /**
   * Running totals across detections; the per-detection values below are what a Detection reports.
   */
  private long totalGpsTime;
  private long totalNetworkTime;
  private long detectionTime;
  private int gpsUsageTime;
  private int networkUsageTime;
  private long totalDetectionTime;
  private final Handler timerHandler;
  /**
   * True only while wifi was switched on by startProvider, so stopNetworkUpdates switches it off
   * only in that case.
   */
  private boolean wifiActivated = false;
  /**
   * Per-instance name for the foreground lock, used unchanged for both acquire and release.
   */
  private String tag;

  /**
   * The network and gps listeners are created non-passive and the passive one passive, each with
   * this detector as its callback, so fixes come back through onPositionLocation; timer runnables
   * run on a handler bound to the service looper.
   */
  PositionDetector(WeldaTorService service)
  {

    this.service = service;
    wakeLockDetector = new WakeLockHolder(service.getContext(), "com.weldator.wake_lock_detector");
    networkListener = new PositionLocationListener(service.getContext(), this, false);
    gpsListener = new PositionLocationListener(service.getContext(), this, false);
    passiveListener = new PositionLocationListener(service.getContext(), this, true);
    detectionTimeoutMs = service.commonActionLayer.nextWorkerIdValue();
    timers = new HashMap<>();
    timerHandler = new LooperHandler(service.getLooper());
    tag = "DETECTION" + this.hashCode();
    listenerUtil = new ListenerUtil(service.getContext());
  }


  /**
   * Only IDLE accepts a new request; a pending passive wait or a running detection rejects it with
   * just a log entry.
   */
  private boolean canStartDetection()
  {
    switch (highLevelState) {
      case PASSIVE:
        Logger.error(TAG, "detection request while in passive");
        return false;
      case WORKING:
        Logger.error(TAG, "concurrent request");
        return false;
      default:
        return true;
    }
  }

  private void acquireWakeLock()
  {

    boolean result = wakeLockDetector.acquire();
    Logger.debug(TAG, "acquiring lock: " + result);
  }

  private void releaseWakeLock()
  {

    boolean result = wakeLockDetector.release();
    Logger.debug(TAG, "releasing lock: " + result);
  }

  /**
   * Must run before any provider is opened: moving to INIT makes the high-level state WORKING,
   * which rejects concurrent requests and lets shouldAcceptLocation take non-passive fixes. The
   * wake lock and foreground lock taken here are released in finalizeDetection or stopDetection.
   */
  private void startDetection(PositionListener listener)
  {

    acquireWakeLock();
    // The foreground lock is skipped only when the manufacturer name contains huawei and the SDK
    // level is 26 or 27; every other combination takes it.
    if (!Build.MANUFACTURER.toLowerCase(Locale.ENGLISH).contains("huawei") ||
        ((Build.VERSION.SDK_INT != Build.VERSION_CODES.O) && Build.VERSION.SDK_INT != Build.VERSION_CODES.O_MR1)) {
      ForegroundLockManager.getInstance().acquireLock(service.getContext(), tag);
    }

    Logger.info(TAG, "init working");
    setLowLevelState(LowLevelState.INIT);
    resetPositionLists();
    detectionStartTime = SystemClock.elapsedRealtime();
    workingCallback = new ReceiverRegistry<PositionListener>().setReceiver(listener);
  }

  private void resetPositionLists()
  {

    allPositions = new LinkedList<>();
    networkPositions = new LinkedList<>();
    gpsPositions = new LinkedList<>();
    positionLocations = new HashMap<>();
  }

  /**
   * Stopping gps and network here is what fills gpsUsageTime and networkUsageTime for the
   * Detection built next, so this must run before buildDetection. Example: start at elapsed 50000
   * and a call at 62500 give a detectionTime of 12500 ms.
   */
  private void updateDetectionTimes()
  {

    listenerUtil.stopGpsUpdates(this);
    listenerUtil.stopNetworkUpdates(this);
    if (detectionStartTime != -1) {
      detectionTime = (int) (SystemClock.elapsedRealtime() - detectionStartTime);
      totalDetectionTime += detectionTime;
    } else {
      // A -1 start while WORKING gives no real duration, so the start is set to now and the
      // duration is reported as zero.
      if (highLevelState == HighLevelState.WORKING) {
        Logger.error(TAG, "Detection start time set to -1 while in state WORKING");
        detectionStartTime = SystemClock.elapsedRealtime();
      }
      detectionTime = 0;
    }

    Logger.debug(TAG, "current/total Detection time (s): " + detectionTime / 1000 + "/" + totalDetectionTime / 1000);
  }

  private void clearCallbacks()
  {
    workingCallback = null;
    passiveCallback = null;
  }

  /**
   * When the minimum accuracy is coarse, opening both gps and network for positioning is not needed.
   * In this situation, one provider is opened at a time: the network if enabled, otherwise the gps.
   * If the network gives no position in time, the gps is opened when allowed.
   */
  private void startFirstProvider(int firstGpsTime, int firstNetworkTime, boolean gpsAllowed)
  {

    // Network is used whenever it is enabled, even if gps is allowed; gpsAllowed matters only on
    // the gps-only branch.
    if (LocationUtils.isNetworkProviderEnabled(service.getContext())) {
      setLowLevelState(LowLevelState.WAITING_FIRST_NETWORK);
      listenerUtil.startProvider(LocationManager.NETWORK_PROVIDER, this);
      scheduleTimer(firstNetworkTime, MessageKeys.ELAPSED_TIMER_WAITING_FIRST_NETWORK,
          new FirstNetworkTimer(this, listenerUtil));
    } else {
      if (LocationUtils.isGpsProviderEnabled(service.getContext())) {
        if (!gpsAllowed) {
          Logger.info(TAG, "GPS not allowed");
          // No usable provider, so the detection ends at once with LOCATION_NOT_DETECTED and no
          // timer is armed.
          finalizeDetection(WeldaTor.RequestResult.LOCATION_NOT_DETECTED);
          return;
        }
        setLowLevelState(LowLevelState.WAITING_FIRST_GPS);
        listenerUtil.startProvider(LocationManager.GPS_PROVIDER, this);
        scheduleTimer(firstGpsTime, MessageKeys.ELAPSED_TIMER_WAITING_FIRST_GPS,
            new FirstGpsTimer(this, listenerUtil));
      } else {
        Logger.error(TAG, "GPS provider not enabled but it should be");
        finalizeDetection(WeldaTor.RequestResult.GEOLOCATION_UNAVAILABLE);
      }
    }
  }

  /**
   * Start both providers.
   * Called when a fine accuracy is requested.
   */
  private void startProviders(int firstGpsTime, int firstNetworkTime, boolean gpsAllowed)
  {

    if (LocationUtils.isGpsProviderEnabled(service.getContext()) &&
        LocationUtils.isNetworkProviderEnabled(service.getContext())) {
      Logger.debug(TAG, "Both GPS and Network enabled when trying to open both");
      if (!gpsAllowed) {
        // gpsAllowed does not gate this path: with fine accuracy requested, gps is opened anyway.
        Logger.error(TAG, "GPS not activable but it should be; continuing as it were");
      }
      // Both first-position timers run in parallel, 15000 ms each; posted in this order, the gps
      // one runs first, closes gps and moves to WAITING_NETWORK_ONLY, then the network one
      // finalizes, so without a fix at desired accuracy this path ends after about 15 s.
      setLowLevelState(LowLevelState.WAITING_BOTH);
      listenerUtil.startProvider(LocationManager.GPS_PROVIDER, this);
      listenerUtil.startProvider(LocationManager.NETWORK_PROVIDER, this);
      scheduleTimer(firstGpsTime, MessageKeys.ELAPSED_TIMER_WAITING_FIRST_GPS,
          new FirstGpsTimer(this, listenerUtil));
      scheduleTimer(firstNetworkTime, MessageKeys.ELAPSED_TIMER_WAITING_FIRST_NETWORK,
          new FirstNetworkTimer(this, listenerUtil));
    } else {
      if (LocationUtils.isGpsProviderEnabled(service.getContext())) {
        Logger.debug(TAG, "Only GPS enabled when trying to open both");
        if (!gpsAllowed) {
          Logger.error(TAG, "GPS not activable but it should be; continuing as it would");
        }
        setLowLevelState(LowLevelState.WAITING_FIRST_GPS);
        listenerUtil.startProvider(LocationManager.GPS_PROVIDER, this);
        scheduleTimer(firstGpsTime, MessageKeys.ELAPSED_TIMER_WAITING_FIRST_GPS,
            new FirstGpsTimer(this, listenerUtil));
      } else {
        if (LocationUtils.isNetworkProviderEnabled(service.getContext())) {
          Logger.debug(TAG, "Only NETWORK enabled when trying to open both");
          setLowLevelState(LowLevelState.WAITING_FIRST_NETWORK);
          listenerUtil.startProvider(LocationManager.NETWORK_PROVIDER, this);
          scheduleTimer(firstNetworkTime, MessageKeys.ELAPSED_TIMER_WAITING_FIRST_NETWORK,
              new FirstNetworkTimer(this, listenerUtil));
        } else {
          Logger.error(TAG, "No provider enabled after check on geolocation");
          finalizeDetection(WeldaTor.RequestResult.GEOLOCATION_UNAVAILABLE);
        }
      }
    }
  }

  /**
   * Stops all location updates and timers and goes back to IDLE.
   */
  private void stopDetection()
  {

    // Unlike finalizeDetection, this delivers nothing to the listener, and going to IDLE drops
    // both callbacks and any passive listening. cancelStateTimers must run before the state
    // changes because it picks timers by the current low-level state.
    listenerUtil.stopAllUpdates(this);
    cancelStateTimers();
    setLowLevelState(LowLevelState.IDLE);
    releaseWakeLock();
    ForegroundLockManager.getInstance().releaseLock(service.getContext(), tag);
  }

  /**
   * Forwards every accepted non-passive fix to the listener's onLocation before the state machine
   * evaluates it; the receiver is read under the detector's lock and captured, so the posted
   * runnable still has it even if workingCallback is cleared first.
   */
  private void notifyWorkingCallback(final Location androidLocation)
  {

    if (workingCallback != null) {
      synchronized (this) {
        final PositionListener closureCallback = workingCallback.getReceiver();
        workingCallback.post(new Runnable()
        {
          @Override
          public void run()
          {
            closureCallback.onLocation(androidLocation);
          }
        }, closureCallback);
      }
    } else {
      Logger.error(TAG, "callback null while listening non-passive location in state: " + lowLevelState);
    }
  }

  /**
   * Anything whose provider is not network, gps included, goes to gpsPositions; these two lists
   * feed the speed computed in annotatePosition.
   */
  private void addPosition(Position position, Location androidLocation)
  {

    allPositions.add(position);
    positionLocations.put(position, androidLocation);
    if (position.provider.equals(LocationManager.NETWORK_PROVIDER)) {
      networkPositions.add(position);
    } else {
      gpsPositions.add(position);
    }
  }

  /**
   * Compares only with the most recently stored position, and strictly: with the last at 8000, a
   * new fix at 8000 is dropped and one at 8001 is accepted.
   */
  private boolean isNewerThanLast(Position position)
  {

    return allPositions.isEmpty() || position.elapsedRealTime > allPositions.getLast().elapsedRealTime;

  }

  /**
   * Passive fixes pass only in the PASSIVE high-level state and non-passive ones only in WORKING;
   * everything else is dropped before it reaches the lists.
   */
  private boolean shouldAcceptLocation(boolean passive)
  {
    if (passive) {
      if (highLevelState != HighLevelState.IDLE && highLevelState != HighLevelState.WORKING) {
        if (lowLevelState == LowLevelState.LISTENING_TO_PASSIVE) {
          Logger.info(TAG, "First passive received, waits for other passive locations......");
        } else {
          Logger.info(TAG, "another passive detected");
        }
      } else {
        Logger.warning(TAG, "Passive Location dropped. passive not expected. state: " + highLevelState);
        return false;
      }
    } else {
      if (highLevelState != HighLevelState.WORKING) {
        Logger.warning(TAG, "received non passive position while in state: " + lowLevelState);
        return false;
      }
    }
    return true;
  }

  /**
   * Accuracy is first checked and evaluated. If lower than the "normal" level, a new location is silently added to the lists.
   * If ok, accuracy is again checked for moving on.
   */
  private void evaluatePosition(Position position)
  {

    //if the accuracy is lower then needed, do nothing
    if (highLevelState == HighLevelState.WORKING && position.accuracy > minAccuracy) {
      // While WORKING, a position coarser than minAccuracy causes no transition. It is still in
      // the lists, added by onPositionLocation, so it can still become the best one when a timer
      // finalizes. Passive positions skip this filter.
      Logger.info(TAG, "Accuracy lower then needed, keep on working");
      return;
    }
    // Waiting for Position from network and accuracy good
    if (lowLevelState == LowLevelState.WAITING_FIRST_NETWORK) {
      // accuracy worse than desired
      if (position.accuracy > desiredAccuracy) {
        cancelTimer(MessageKeys.ELAPSED_TIMER_WAITING_FIRST_NETWORK);
        setLowLevelState(LowLevelState.WAITING_BETTER_NETWORK);
        // The better-network window is measured from detection start, not from this fix: a first
        // network fix 4000 ms after start leaves a 6000 ms timer.
        scheduleTimer((int) (10000 - (SystemClock.elapsedRealtime() - detectionStartTime)),
            MessageKeys.ELAPSED_TIMER_WAITING_BETTER_NETWORK, new BetterNetworkTimer(this, listenerUtil));
      } else {
        cancelTimer(MessageKeys.ELAPSED_TIMER_WAITING_FIRST_NETWORK);
        finalizeDetection(WeldaTor.RequestResult.SUCCESS);
      }
    } else {
      if (lowLevelState == LowLevelState.WAITING_BETTER_NETWORK) {
        // A network fix coarser than desired just stays in the lists; the better-network timer
        // then finalizes with the best one collected.
        if (position.accuracy <= desiredAccuracy) {
          cancelTimer(MessageKeys.ELAPSED_TIMER_WAITING_BETTER_NETWORK);
          finalizeDetection(WeldaTor.RequestResult.SUCCESS);
        }
      } else {
        if (lowLevelState == LowLevelState.WAITING_FIRST_GPS) {
          // Any first gps fix within minAccuracy, even one coarser than desired, opens a fixed
          // 5000 ms window for more gps fixes, and the detection then ends only when OtherGpsTimer
          // fires.
          cancelTimer(MessageKeys.ELAPSED_TIMER_WAITING_FIRST_GPS);
          setLowLevelState(LowLevelState.WAITING_OTHER_GPS);
          scheduleTimer(5000, MessageKeys.ELAPSED_TIMER_WAITING_OTHER_GPS, new OtherGpsTimer(this, listenerUtil));
        } else {
          if (lowLevelState == LowLevelState.WAITING_OTHER_GPS) {
            // Later gps fixes are only stored; the 5000 ms timer is not restarted.
            setLowLevelState(LowLevelState.WAITING_OTHER_GPS);
          } else {
            // WAITING_NETWORK_ONLY and WAITING_GPS_ONLY match none of these branches, so fixes in
            // those states are only collected until the remaining timer fires.
            if (lowLevelState == LowLevelState.WAITING_BOTH) {
              // A fix from either provider at desired accuracy ends the detection; coarser fixes
              // wait for the first-position timers.
              if (position.accuracy <= desiredAccuracy) {
                cancelTimer(MessageKeys.ELAPSED_TIMER_WAITING_FIRST_NETWORK);
                cancelTimer(MessageKeys.ELAPSED_TIMER_WAITING_FIRST_GPS);
                finalizeDetection(WeldaTor.RequestResult.SUCCESS);
              }
            } else {
              if (lowLevelState == LowLevelState.LISTENING_TO_PASSIVE) {
                // The first passive fix opens a 10000 ms window for more; the minAccuracy filter
                // above applies only while WORKING, so passive fixes of any accuracy get here.
                setLowLevelState(LowLevelState.WAITING_OTHER_PASSIVE);
                position.provider.equals(LocationManager.NETWORK_PROVIDER);
                scheduleTimer(10000, MessageKeys.ELAPSED_TIMER_WAITING_OTHER_PASSIVE,
                    new OtherPassiveTimer(this, listenerUtil));
              } else {
                if (lowLevelState == LowLevelState.WAITING_OTHER_PASSIVE) {
                  setLowLevelState(LowLevelState.WAITING_OTHER_PASSIVE);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Reached from ListenerUtil when the permission check or the update request fails. The listener
   * gets GEOLOCATION_PERMISSION_NOT_GRANTED first, then stopDetection removes every listener and
   * forces IDLE, ending passive listening too.
   */
  private void onPermissionDenied()
  {
    Logger.warning(TAG, "Geolocation permission is not grant");
    switch (highLevelState) {
      case IDLE:
        Logger.error(TAG, "OnPermissionDenied called while in state " + highLevelState);
        return;

      case PASSIVE:
      case WORKING:
        finalizeDetection(WeldaTor.RequestResult.GEOLOCATION_PERMISSION_NOT_GRANTED);
        stopDetection();
        break;
    }
  }

  /**
   * Order matters: the times are updated, closing gps and network, before the Detection is built;
   * it is built before the lists are reset because it reads positionLocations; and it is posted
   * before resetLowLevelState, which may go to IDLE and clear the callbacks notifyDetection picks
   * from. Only the two-minute detection timer is cancelled here.
   */
  private void finalizeDetection(@NonNull WeldaTor.RequestResult resultStatus)
  {

    if (highLevelState == HighLevelState.IDLE) {
      Logger.error(TAG, "finalizePositionDetection() called while in state: " + highLevelState);
    }

    updateDetectionTimes();

    Detection detection = buildDetectionFromBest(resultStatus);

    notifyDetection(detection);

    resetPositionLists();
    resetLowLevelState();
    cancelDetectionTimer();
    releaseWakeLock();
    ForegroundLockManager.getInstance().releaseLock(service.getContext(), tag);
  }

  /**
   * A finished detection goes back to passive listening if it was passive, otherwise to IDLE.
   */
  private void resetLowLevelState()
  {
    if (highLevelState == HighLevelState.PASSIVE) {
      setLowLevelState(LowLevelState.LISTENING_TO_PASSIVE);
    } else {
      setLowLevelState(LowLevelState.IDLE);
    }
  }

  // =======================================================================================================
  // BUILD AND NOTIFY DETECTION
  // =======================================================================================================

  @NonNull
  private Detection buildDetectionFromBest(@NonNull WeldaTor.RequestResult resultStatus)
  {

    // Only a SUCCESS result looks for a best position; if none was stored it becomes
    // LOCATION_NOT_DETECTED, which is why timers can finalize with SUCCESS even when nothing
    // arrived. Other results carry no position.
    Position best = null;

    if (resultStatus == WeldaTor.RequestResult.SUCCESS) {
      best = selectBestPosition(allPositions, true);
      if (best == null) {
        resultStatus = WeldaTor.RequestResult.LOCATION_NOT_DETECTED;
      }
    }

    return buildDetection(resultStatus, best);
  }

  /**
   * Both clocks are read now, wall-clock and elapsed, so Detection.resetElapsedRealTime can later
   * rebase the elapsed one. Durations are set for every result, position fields only for SUCCESS.
   */
  @NonNull
  private Detection buildDetection(@NonNull WeldaTor.RequestResult status, Position bestPosition)
  {

    if (status == WeldaTor.RequestResult.SUCCESS && bestPosition == null) {
      throw new RuntimeException("null position while successful result");
    }

    Detection detection = new Detection(System.currentTimeMillis(), SystemClock.elapsedRealtime(), status);

    if (status == WeldaTor.RequestResult.SUCCESS) {
      detection.position = bestPosition;
      detection.androidLocation = positionLocations.get(bestPosition);
      detection.delay = elapsedSinceStart(bestPosition);
    }
    detection.duration = detectionTime;
    detection.gpsUsageTime = gpsUsageTime;
    detection.networkUsageTime = networkUsageTime;

    return detection;
  }


  /**
   * annotatePosition changes the chosen Position in place, adding speed and motion activity.
   */
  private Position selectBestPosition(List<Position> posList, boolean newestBest)
  {

    Position position;

    position = findBestPosition(posList, newestBest);
    if (position != null) {
      annotatePosition(position);
      Logger.info(TAG, "BEST: " + position.toString());
    }
    return position;
  }

  /**
   * The lowest accuracy value wins; ties go to the later detectedAt when newestBest is true,
   * otherwise the earlier. Example: accuracies 30, 12, 12 with detectedAt 100, 200, 300 and
   * newestBest true pick the third. An empty list returns null.
   */
  private Position findBestPosition(List<Position> positions, boolean newestBest)
  {
    Position bestPosition = null;

    Logger.debug(TAG, "positions when computing best: " + positions.size());
    if (positions.size() == 0) {
      Logger.debug(TAG, "No positions when computing best");
    }
    for (Position pos : positions) {
      if (bestPosition == null) {
        bestPosition = pos;
      } else {
        // select by best accuracy; in case of equivalence select the newest (oldest) by detectedAt
        if (pos.accuracy < bestPosition.accuracy ||
            (pos.accuracy == bestPosition.accuracy && (newestBest ? pos.detectedAt > bestPosition.detectedAt : pos.detectedAt < bestPosition.detectedAt))) {
          bestPosition = pos;
        }
      }
    }
    return bestPosition;
  }

  /**
   * Must run before resetPositionLists, since the speed is computed from the current network and
   * gps lists.
   */
  private void annotatePosition(Position best)
  {
    best.currentSpeed = LocationUtils.computeSpeedFromPositions(best, networkPositions, gpsPositions);
    best.motionActivity = service.mainModule.motionActivity.getLastActivity(ManagerMotionActivity.ActivitySource.FUSED).type.name();
  }

  /**
   * Example: a detection started at elapsed 40000 with its best fix at 43200 gives a delay of 3200
   * ms.
   */
  private long elapsedSinceStart(Position position)
  {
    return position.elapsedRealTime - detectionStartTime;
  }

  // ========================================================================================================
  // TIMERS
  // ========================================================================================================
  private void cancelStateTimers()
  {

    // INIT, IDLE and LISTENING_TO_PASSIVE have no state timer. The two ONLY states share the
    // first-position keys because the timer of the provider still open is the one left pending.
    switch (lowLevelState) {
      case WAITING_BOTH:
        cancelTimer(MessageKeys.ELAPSED_TIMER_WAITING_FIRST_GPS);
        cancelTimer(MessageKeys.ELAPSED_TIMER_WAITING_FIRST_NETWORK);
        break;
      case WAITING_FIRST_GPS:
      case WAITING_GPS_ONLY:
        cancelTimer(MessageKeys.ELAPSED_TIMER_WAITING_FIRST_GPS);
        break;
      case WAITING_OTHER_GPS:
        cancelTimer(MessageKeys.ELAPSED_TIMER_WAITING_OTHER_GPS);
        break;
      case WAITING_OTHER_PASSIVE:
        cancelTimer(MessageKeys.ELAPSED_TIMER_WAITING_OTHER_PASSIVE);
        break;
      case WAITING_FIRST_NETWORK:
      case WAITING_NETWORK_ONLY:
        cancelTimer(MessageKeys.ELAPSED_TIMER_WAITING_FIRST_NETWORK);
        break;
      case WAITING_BETTER_NETWORK:
        cancelTimer(MessageKeys.ELAPSED_TIMER_WAITING_BETTER_NETWORK);
        break;
    }
  }

  /**
   * The two-minute timer lives in the service's timer layer, not in timers, so cancelStateTimers
   * never touches it.
   */
  private void cancelDetectionTimer()
  {

    service.timerLayer.cancelTimer(MessageKeys.ELAPSED_TIMER_DETECT_POSITION.what());
    Logger.info(TAG, "Removing detection timer");
  }

  /**
   * On expiry it does not finalize: while still WORKING it only re-arms itself for another 120000
   * ms, and in any other state it does nothing.
   */
  private void scheduleDetectionTimer()
  {

    Logger.info(TAG, "Setting detection timer");
    service.commonActionLayer.postDelayedAction(detectionTimeoutMs,
        120000, // 2 minutes
        MessageKeys.ELAPSED_TIMER_DETECT_POSITION,
        new Runnable()
    {
      @Override
      public void run()
      {
        if (PositionDetector.this.highLevelState == HighLevelState.WORKING) {
          Logger.info(TAG, "Detection timer expired when detection is in progress, setting new timer");
          scheduleDetectionTimer();
        }
      }
    });
  }

  /**
   * Unknown keys are ignored, so cancelling twice or cancelling a timer that already ran has no
   * effect.
   */
  private void cancelTimer(MessageKeys key)
  {
    Logger.info(TAG, "Removing timer: " + key);
    TimerRunnable timerAction;
    if ((timerAction = timers.get(key)) != null) {
      timers.remove(key);
      timerHandler.removeCallbacks(timerAction);
      Logger.debug(TIMER_TAG, "removed timer for:" + key.name());
    }
  }

  /**
   * The runnable is recorded under its key before it is posted, so when it runs it can find and
   * remove its own entry.
   */
  private void scheduleTimer(int delayMs, MessageKeys key, TimerRunnable timerAction)
  {
    Logger.info(TAG, "Setting timer: " + key);
    timers.put(key, timerAction);
    timerHandler.postDelayed(timerAction, delayMs);
    Logger.debug(TIMER_TAG, "scheduled timer for:" + key.name() + " with time: " + delayMs);
  }

  /**
   * The receiver is chosen by the high-level state at call time, which is why finalizeDetection
   * calls this before resetting the state.
   */
  private void notifyDetection(final Detection detection)
  {

    ReceiverRegistry<PositionListener> registry = null;
    if (highLevelState == HighLevelState.WORKING) {
      registry = workingCallback;
    } else if (highLevelState == HighLevelState.PASSIVE) {
      registry = passiveCallback;
    }
    if (registry != null) {
      final ReceiverRegistry<PositionListener> closureRegistry = registry;
      registry.post(new Runnable()
      {
        @Override
        public void run()
        {
          closureRegistry.getReceiver().onDetection(detection);
        }
      }, registry.getReceiver());
    } else {
      Logger.error(TAG, "null callback in finalize detection");
    }
  }

  /**
   * Single place that derives the high-level state: IDLE maps to IDLE, LISTENING_TO_PASSIVE and
   * WAITING_OTHER_PASSIVE to PASSIVE, and every other state, INIT included, to WORKING.
   */
  private void setLowLevelState(LowLevelState newState)
  {

    Logger.info(TAG, "PDM from lowLevelState " + lowLevelState + " to lowLevelState " + newState);
    lowLevelState = newState;
    if (newState == LowLevelState.IDLE) {
      setHighLevelState(HighLevelState.IDLE);
    } else if (newState == LowLevelState.LISTENING_TO_PASSIVE || newState == LowLevelState.WAITING_OTHER_PASSIVE) {
      setHighLevelState(HighLevelState.PASSIVE);
    } else {
      setHighLevelState(HighLevelState.WORKING);
    }
    Logger.debug(TAG, "PDM now in highLevelState " + highLevelState);
  }

  /**
   * Entering IDLE clears both callbacks, so nothing notified after that point has a receiver.
   */
  private void setHighLevelState(HighLevelState state)
  {

    highLevelState = state;
    if (state == HighLevelState.IDLE) {
      clearCallbacks();
    }
  }

  // =======================================================================================================
  // APIs
  // =======================================================================================================

  /**
   * Starts a non-passive detection; the result is delivered to the given listener.
   */
  void detectPosition(float minAccuracy, float desiredAccuracy, boolean gpsAllowed, PositionListener listener)
  {
    LocationManager locationManager;

    locationManager = ((LocationManager) service.getContext().getSystemService(Context.LOCATION_SERVICE));
    if (locationManager == null) {
      Logger.warning(TAG, "LocationManager is null");
      return;
    }
    Logger.info(TAG, "new detection requested. available providers: " + locationManager.getProviders(true));
    if (!canStartDetection()) {
      return;
    }

    // startDetection runs before the availability check so that finalizeDetection has a WORKING
    // state and a listener to report GEOLOCATION_UNAVAILABLE to.
    startDetection(listener);
    if (!LocationUtils.isLocationAvailable(service.getContext())) {
      Logger.warning(TAG, "Geolocation disabled in detectPositionForTracking()");
      finalizeDetection(WeldaTor.RequestResult.GEOLOCATION_UNAVAILABLE);
      return;
    }

    this.gpsAllowed = gpsAllowed;
    this.minAccuracy = minAccuracy;
    this.desiredAccuracy = desiredAccuracy;
    //minimum accuracy must be at least the desired one
    if (minAccuracy < 7) {
      this.minAccuracy = 7;
    }
    if (this.minAccuracy < desiredAccuracy) {
      this.minAccuracy = desiredAccuracy;
    }

    int firstGpsTime = 15000;
    int firstNetworkTime = 15000;

    // A clamped minAccuracy of 20 or more opens one provider at a time; anything finer opens both.
    // Example: min 50 with desired 30 takes the single-provider path, min 15 with desired 10 opens
    // gps and network together.
    if (this.minAccuracy >= 20f) {
      startFirstProvider(firstGpsTime, firstNetworkTime, gpsAllowed);
    } else {
      startProviders(firstGpsTime, firstNetworkTime, gpsAllowed);
    }
    // If a provider path already finalized, the timer is still armed but does nothing on expiry
    // outside WORKING.
    scheduleDetectionTimer();
  }

  LowLevelState getLowLevelState()
  {
    return lowLevelState;
  }

/**
 * From this entry, each state has a specific behavior and goes to the following states.
 */
  // ===========================================================================================
  // HANDLE LOCATION BY STATE
  // ===========================================================================================
  @Override
  public void onPositionLocation(Position position, Location androidLocation)
  {

    // Entry point for every fix from the three listeners, in a fixed order: state filter, age
    // filter, store, forward (non-passive only), evaluate. A fix dropped by a filter is neither
    // stored nor forwarded, while a stored fix stays stored even if evaluatePosition ignores it
    // for accuracy.
    Logger.info(TAG, "LOCATION LISTENED: " + position.toString());

    if (!shouldAcceptLocation(position.isPassive)) {
      return;
    }

    if (!isNewerThanLast(position)) {
      Logger.warning(TAG, "position dropped because older than the last listened");
      return;
    }

    addPosition(position, androidLocation);
    if (!position.isPassive) {
      notifyWorkingCallback(androidLocation);
    }

    evaluatePosition(position);
  }

  /**
   * The base run only unregisters this runnable: it scans a copy of timers for the key mapped to
   * this exact instance and cancels it, and the copy is needed because cancelTimer removes from
   * the map during the loop. Subclasses call it first, then act only if the low-level state is
   * still the one they were armed for.
   */
  abstract class TimerRunnable implements Runnable
  {
    final ListenerUtil listenerUtil;
    final PositionDetector detector;

    TimerRunnable(PositionDetector detector, ListenerUtil listenerUtil)
    {
      this.detector = detector;
      this.listenerUtil = listenerUtil;
    }

    @Override
    public void run()
    {
      for (MessageKeys messageKey : new HashMap<>(timers).keySet()) {
        if (timers.get(messageKey) == this) {
          Logger.info(TIMER_TAG, "ended timer for:" + messageKey.name() + ", running: " + this.getClass()
              .getSimpleName());
          cancelTimer(messageKey);
          return;
        }
      }
    }
  }

  // ===========================================================================================
  // TIMERS
  // ===========================================================================================

  //timer for other passive
  private class OtherPassiveTimer extends TimerRunnable
  {
    OtherPassiveTimer(PositionDetector detector, ListenerUtil listenerUtil)
    {
      super(detector, listenerUtil);
    }

    @Override
    public void run()
    {
      super.run();
      // Passive collection ends with the best of the fixes gathered since the first passive one;
      // any other state means the timer outlived its state and is only logged.
      if (detector.getLowLevelState() == LowLevelState.WAITING_OTHER_PASSIVE) {
        Logger.info(TAG, "Time for receiving other PASSIVE positions is expired. Finalizing detection");
        detector.finalizeDetection(WeldaTor.RequestResult.SUCCESS);
      } else {
        Logger.error(TAG, "Timer " + MessageKeys.ELAPSED_TIMER_WAITING_OTHER_PASSIVE + "expired while in state " +
            detector.getLowLevelState());
      }
    }
  }

  //timer for the "better network" state
  private class BetterNetworkTimer extends TimerRunnable
  {
    BetterNetworkTimer(PositionDetector detector, ListenerUtil listenerUtil)
    {
      super(detector, listenerUtil);
    }

    @Override
    public void run()
    {
      super.run();
      // Ends with the best stored fix; since the fix that entered this state was within
      // minAccuracy, the result is at least that accurate.
      if (detector.getLowLevelState() == LowLevelState.WAITING_BETTER_NETWORK) {
        Logger.info(TAG, "Timer for waiting for a better NETWORK position is expired. Finilizing detection");
        detector.finalizeDetection(WeldaTor.RequestResult.SUCCESS);
      } else {
        Logger.error(TAG, "Timer " + MessageKeys.ELAPSED_TIMER_WAITING_BETTER_NETWORK + "expired while in state " +
            detector.getLowLevelState());
      }
    }
  }

  private class OtherGpsTimer extends TimerRunnable
  {
    OtherGpsTimer(PositionDetector detector, ListenerUtil listenerUtil)
    {
      super(detector, listenerUtil);
    }

    @Override
    public void run()
    {
      super.run();
      // The fixed 5000 ms gps window ends here with the best stored fix.
      if (detector.getLowLevelState() == LowLevelState.WAITING_OTHER_GPS) {
        Logger.info(TAG, "Time for receiving other GPS position is expired. Now calling betstLocation()");
        detector.finalizeDetection(WeldaTor.RequestResult.SUCCESS);
      } else {
        Logger.error(TAG, "Timer " + MessageKeys.ELAPSED_TIMER_WAITING_OTHER_GPS + "expired while in state " +
            detector.getLowLevelState());
      }
    }
  }

  //timer for first gps position
  private class FirstGpsTimer extends TimerRunnable
  {

    FirstGpsTimer(PositionDetector detector, ListenerUtil listenerUtil)
    {
      super(detector, listenerUtil);
    }

    @Override
    public void run()
    {
      super.run();
      // With gps alone it finalizes, which buildDetectionFromBest turns into LOCATION_NOT_DETECTED
      // if nothing was stored; in WAITING_BOTH it closes gps and leaves the network timer to
      // finalize; in WAITING_GPS_ONLY it finalizes.
      if (detector.getLowLevelState() == LowLevelState.WAITING_FIRST_GPS) {
        Logger.info(TAG, "No GPS position received. Finalizing");
        detector.finalizeDetection(WeldaTor.RequestResult.SUCCESS);
      } else {
        if (detector.getLowLevelState() == LowLevelState.WAITING_BOTH) {
          Logger.info(TAG, "No GPS position received. Keep waiting for network positions");
          listenerUtil.stopGpsUpdates(detector);
          detector.setLowLevelState(LowLevelState.WAITING_NETWORK_ONLY);
        } else {
          if (detector.getLowLevelState() == LowLevelState.WAITING_GPS_ONLY) {
            Logger.info(TAG, "No GPS position received. finalizing");
            detector.finalizeDetection(WeldaTor.RequestResult.SUCCESS);
          } else {
            Logger.error(TAG, "Timer " + MessageKeys.ELAPSED_TIMER_WAITING_FIRST_GPS + "expired while in state " +
                detector.getLowLevelState());
          }
        }
      }
    }
  }

  //timer for first network position
  private class FirstNetworkTimer extends TimerRunnable
  {

    FirstNetworkTimer(PositionDetector detector, ListenerUtil listenerUtil)
    {
      super(detector, listenerUtil);
    }

    @Override
    public void run()
    {
      super.run();
      // In the single-provider path this is the fallback point: if gps is enabled and allowed, gps
      // is opened with a fresh 15000 ms first-gps timer, so the detection can run about 30 s
      // before FirstGpsTimer finalizes; otherwise it finalizes with whatever was stored.
      if (detector.getLowLevelState() == LowLevelState.WAITING_FIRST_NETWORK) {
        LocationManager locationManager;
        locationManager = ((LocationManager) detector.service.getContext().getSystemService(Context.LOCATION_SERVICE));
        if (locationManager == null) {
          Logger.warning(TAG, "LocationManager is null");
          // Without a LocationManager the state is left as it is and no further timer is armed.
          return;
        } else {
          Logger.info(TAG, "No NETWORK position received.");
          if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (detector.gpsAllowed) {
              Logger.info(TAG, "Opening GPS");
              detector.setLowLevelState(LowLevelState.WAITING_FIRST_GPS);
              listenerUtil.startProvider(LocationManager.GPS_PROVIDER, detector);
              PositionDetector.this.scheduleTimer(15000, MessageKeys.ELAPSED_TIMER_WAITING_FIRST_GPS,
                  PositionDetector.this.new FirstGpsTimer(detector, listenerUtil));
            } else {
              Logger.info(
                  TAG,
                  "GPS not activable. Finalizing detection but no accurate position has been received");
              detector.finalizeDetection(WeldaTor.RequestResult.SUCCESS);
            }
          } else {
            Logger.info(
                TAG,
                "GPS provider not available. Finalizing detection but no accurate position has been received");
            detector.finalizeDetection(WeldaTor.RequestResult.SUCCESS);
          }
        }
      } else {
        // Network is closed and gps continues under its own first-position timer, which then
        // finalizes.
        if (detector.getLowLevelState() == LowLevelState.WAITING_BOTH) {
          Logger.info(TAG, "No NETWORK position received. Keep waiting for Gps");
          listenerUtil.stopNetworkUpdates(detector);
          detector.setLowLevelState(LowLevelState.WAITING_GPS_ONLY);
        } else {
          if (detector.getLowLevelState() == LowLevelState.WAITING_NETWORK_ONLY) {
            Logger.info(TAG, "No NETWORK position received. finalizing");
            detector.finalizeDetection(WeldaTor.RequestResult.SUCCESS);
          } else {
            Logger.error(TAG, "Timer " + MessageKeys.ELAPSED_TIMER_WAITING_FIRST_NETWORK + " expired while in state " +
                detector.getLowLevelState());
          }
        }
      }
    }
  }

  /**
   * Plain Handler bound to the given looper; the timer runnables run on that looper's thread.
   */
  private static class LooperHandler extends Handler
  {
    LooperHandler(Looper looper)
    {
      super(looper);
    }
  }

  /**
   * Wraps LocationManager for the three listeners of a detector and writes that detector's
   * provider start times, usage times and wifi flag directly.
   */
  private static class ListenerUtil
  {
    private final LocationManager locationManager;

    ListenerUtil(Context context)
    {
      locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

  // ===========================================================================================
  // LISTENERS
  // ===========================================================================================
  private boolean hasNoLocationManager()
  {
    if (locationManager == null) {
      Logger.warning(TAG, "LocationManager is null");
      return true;
    } else {
      return false;
    }
  }

    /**
     * Can be called repeatedly: removal errors are swallowed and the start time goes back to -1,
     * so only the first stop after an open records usage. Example: opened at 1000 and stopped at
     * 7500 gives networkUsageTime 6500; a second stop then gives 0.
     */
    private void stopNetworkUpdates(PositionDetector detector)
    {
      if (hasNoLocationManager()) {
        return;
      }
      Logger.debug(TAG, "de-registering Network");
      try {
        locationManager.removeUpdates(detector.networkListener);
      } catch (Exception e) {
        // ignored
      }
      // Wifi is switched off only if startProvider switched it on for this detector.
      if (detector.wifiActivated) {
        Logger.debug(TAG, "deactivating wifi");
        WifiUtil.setWifiEnabled(detector.service.getContext(), false);
        detector.wifiActivated = false;
      }
      if (detector.networkStartTime != -1) {
        detector.networkUsageTime = (int) (SystemClock.elapsedRealtime() - detector.networkStartTime);
        detector.totalNetworkTime += detector.networkUsageTime;
        detector.networkStartTime = -1;
      } else {
        detector.networkUsageTime = 0;
      }
      Logger.debug(TAG,
          "current/total NETWORK time (s): " + detector.networkUsageTime / 1000 + "/" +
              detector.totalNetworkTime / 1000);
    }

    /**
     * Same accounting as stopNetworkUpdates, on the gps fields, without the wifi step.
     */
    private void stopGpsUpdates(PositionDetector detector)
    {
      if (hasNoLocationManager()) {
        return;
      }
      Logger.debug(TAG, "de-registering Gps");
      try {
        locationManager.removeUpdates(detector.gpsListener);
      } catch (Exception e) {
        // ignored
      }
      if (detector.gpsStartTime != -1) {
        detector.gpsUsageTime = (int) (SystemClock.elapsedRealtime() - detector.gpsStartTime);
        detector.totalGpsTime += detector.gpsUsageTime;
        detector.gpsStartTime = -1;
      } else {
        detector.gpsUsageTime = 0;
      }
      Logger.debug(TAG, "current/total GPS time (s): " + detector.gpsUsageTime / 1000 + "/" + detector.totalGpsTime / 1000);
    }

    private void stopPassiveUpdates(PositionDetector detector)
    {
      if (hasNoLocationManager()) {
        return;
      }
      try {
        locationManager.removeUpdates(detector.passiveListener);
      } catch (Exception e) {
        // ignored
      }
    }

    private void stopAllUpdates(PositionDetector detector)
    {
      stopGpsUpdates(detector);
      stopNetworkUpdates(detector);
      stopPassiveUpdates(detector);
    }

    /**
     * Returns true only when the listener was registered. A failed permission check and a
     * SecurityException both go to onPermissionDenied, which finalizes the detection; other
     * failures just return false, and an unknown provider string throws.
     */
    private boolean requestProviderUpdates(String provider, PositionDetector detector)
    {
      if (hasNoLocationManager()) {
        return false;
      }
      if (!LocationUtils.hasLocationPermission(detector.service.getContext())) {
        detector.onPermissionDenied();
        return false;
      }
      LocationListener listener;
      switch (provider) {
        case LocationManager.GPS_PROVIDER:
          listener = detector.gpsListener;
          break;

        case LocationManager.NETWORK_PROVIDER:
          listener = detector.networkListener;
          break;

        case LocationManager.PASSIVE_PROVIDER:
          listener = detector.passiveListener;
          break;

        default:
          throw new RuntimeException(String.format("Invalid provider: %s", provider));
      }

      try {
        // Zero minimum time and distance ask for every update the provider produces.
        locationManager.requestLocationUpdates(provider, 0, 0f, listener);
        return true;
      } catch (SecurityException e) {
        if (e.getMessage() != null) {
          Logger.error(TAG, "SecurityException after permission check: " + e.getMessage());
        }
        detector.onPermissionDenied();
        return false;
      } catch (Exception e) {
        if (e.getMessage() != null) {
          Logger.error(TAG, "Exception occurred requesting location update: " + e.getMessage());
        }
        return false;
      }
    }

    /**
     * Start times are set only after a successful registration, so a failed start leaves them at
     * -1 and later stops report zero usage. Any provider other than passive or network takes the
     * default branch and is timed as gps.
     */
    private void startProvider(String provider, PositionDetector detector)
    {
      switch (provider) {
        case LocationManager.PASSIVE_PROVIDER:
          Logger.debug(TAG, "registering passive listener");
          requestProviderUpdates(provider, detector);
          break;
        case LocationManager.NETWORK_PROVIDER:
          Logger.debug(TAG, "registering network listener");
          // if wifi positioning is not available, activate wifi when permitted
          if (!LocationUtils.canUseNetworkLocation(detector.service.getContext())) {
            if (detector.service.mainModule.module.geoLocationStatus.permission.changeWifiState) {
              Logger.debug(TAG, "wifi positioning not available. activating wifi");
              WifiUtil.setWifiEnabled(detector.service.getContext(), true);
              detector.wifiActivated = true;
            } else {
              Logger.debug(TAG, "wifi positioning not available but activating wifi is not permitted");
            }
          }
          if (!requestProviderUpdates(provider, detector)) {
            return;
          }
          detector.networkStartTime = SystemClock.elapsedRealtime();
          break;

        default:
          Logger.debug(TAG, "registering gps listener");
          if (!requestProviderUpdates(provider, detector)) {
            return;
          }
          detector.gpsStartTime = SystemClock.elapsedRealtime();
          break;
      }
    }
  }


  // ===========================================================================================
  // ACTION HANDLER
  // ===========================================================================================
  static class ActionHandler implements EventDispatcher.MessageHandler
  {
    @Override
    public void handle(WeldaTorService service, Bundle bundle)
    {

      // The action id travels in the bundle as a JSON string under the ACTION_ID key and is parsed
      // with Gson back into an Action.ID before the service launches that action.
      Gson gson = new Gson();
      CommonActionLayer.Action.ID actionId = gson.fromJson(bundle.getString(MessageKeys.MessageKey.ACTION_ID.toString()),
          CommonActionLayer.Action.ID.class);
      service.commonActionLayer.launchAction(actionId);
    }

  }


  // ===========================================================================================
  // DETECTION
  // ===========================================================================================
  static class Detection implements ISerializable
  {

    /**
     * Not final because resetElapsedRealTime rebases it; time holds wall-clock milliseconds and
     * never changes.
     */
    long elapsedRealTime;
    final long time;
    /**
     * Kept as the enum name so the record holds a plain string; getResult turns it back with
     * valueOf, which throws for a name the enum lacks.
     */
    private String result;
    Position position;
    Location androidLocation;
    /**
     * duration, the two usage times and delay are milliseconds; delay is set only for a successful
     * result.
     */
    long duration;
    long gpsUsageTime;
    long networkUsageTime;
    long delay;

    Detection(long time, long elapsedRealTime, WeldaTor.RequestResult result)
    {

      this.time = time;
      this.elapsedRealTime = elapsedRealTime;
      this.result = result.name();
    }

    /**
     * Rebuilds elapsedRealTime from how long ago, by wall clock, the detection happened, so it
     * matches the current elapsed clock again. Example: a detection 10000 ms ago gives the current
     * elapsed time minus 10000. A negative gap, from the wall clock moving backwards, counts as
     * zero.
     */
    void resetElapsedRealTime()
    {
      long elapsedTimeSinceDetection = System.currentTimeMillis() - time;
      if (elapsedTimeSinceDetection < 0) {
        elapsedTimeSinceDetection = 0;
        Logger.error(TAG, "Negative elapsedTimeSinceDetection in detection: " + toString());
      }
      elapsedRealTime = SystemClock.elapsedRealtime() - elapsedTimeSinceDetection;
    }

    @NonNull
    WeldaTor.RequestResult getResult()
    {
      return WeldaTor.RequestResult.valueOf(result);
    }

    boolean isSuccessful()
    {
      return getResult() == WeldaTor.RequestResult.SUCCESS;
    }

    void setResult(@NonNull WeldaTor.RequestResult result)
    {
      this.result = result.name();
    }

    /**
     * JSON-shaped text in which a missing position is written as the string "null" and
     * androidLocation is left out.
     */
    @Override
    @NonNull
    public String toString()
    {
      return "{" +
          "\"time\":" + time +
          ",\"elapsedRealTime\":" + elapsedRealTime +
          ",\"result\":\"" + result + '\"' +
          ",\"position\":" + (position == null ? "\"null\"" : position.toString()) +
          ",\"duration\":" + duration +
          ",\"gpsUsageTime\":" + gpsUsageTime +
          ",\"networkUsageTime\":" + networkUsageTime +
          ",\"delay\":" + delay +
          '}';
    }
  }

}

/*
 * Turns periodic samples of speed, GPS fix, cell position, cell id and status flags into an
 * integer state that runs from 1 (driving) through 2 and 3 (collecting and confirming a stop) to 4
 * and 5 (away from and near the stored car point). Each update call also decides whether GPS is
 * wanted by setting gpsRequestTicks, keeps a network window open through networkUntilMillis,
 * averages stopped fixes into carPoint, and builds a distance trend that raises an approach flag
 * and a one-shot event read by consumeEvent. reset must run before update because it creates the
 * point objects update writes into, and initialize must run before update because it creates
 * carPoint. countCellIds and clearCellsIfStale share the twelve-slot cellIds ring with update, and
 * every distanceBetween call overwrites the static distanceResult array.
 */
package app.core;

import fenronor.pd.service.MobilityService;

import android.location.Location;
import android.util.Log;

/**
 *
 * Parking/approach/walking detection logic.
 * <p>
 * The class processes periodic samples (speed, location, network signals) and
 * maintains a small state machine that tracks the following conditions:
 * <ul>
 * <li>0 idle, 1 driving, 2 maybe parked, 3 confirming the parking spot, 4 away from the car, 5 near the car</li>
 * <li>Provides helpers for GPS duty-cycling, stable parking estimation and approach events.</li>
 * </ul>
 */
public class ParkingAlgorithm {
	// Driving inference helpers
    private double lastFixAccuracy;                 // accuracy of the last accurate fix (used for speed estimation)
    /**
     * Raised by tickWeight on each motion-intent tick and capped at 330; it only falls after two
     * minutes without motion intent, and reaching 300 forces a 30-tick GPS request that also
     * zeroes it.
     */
    private int driveScore;                   // aggregate “driving likelihood” score (saturating)

    // Car pose & uncertainty estimation
    private int sampleCount;                  // how many stable parked samples accumulated
    private double sumLatitude = 0.0;         // running sum for parked centroid
    private double sumLongitude = 0.0;        // running sum for parked centroid
    /**
     * sampleWeight grows with sampleCount while in state 2, so carPoint is the plain mean; e.g.
     * fixes at latitude 32.0001, 32.0003 and 32.0002 sum to 96.0006, and dividing by 3 gives
     * 32.0002.
     */
    private double sampleWeight = 0.0;        // number of samples contributing to centroid

    // Walking tracking (PARKED/WALKING)
    private int walkFlag;
    /**
     * Read through getApproachFlag; each tick in state 4 or 5 with a GPS-based car point first
     * sets it from the trend test, then the close-range and Bluetooth tests can raise it.
     */
    private int approachFlag;
    private int peakCount;
    /**
     * Counts up by one per tick with largeEventCount above 7, saturating at 15 where it also
     * forces parkedIntent to 1, and counts down by one otherwise; a positive value gates the
     * walking GPS request and the trend and sudden-near approach tests.
     */
    private int parkingHintCount;

    // Approach detection timing & outputs
    private long walkDeadlineMillis;          // until when the user is expected to still be walking toward the car

    /**
     * Wall-clock time of the first approach event in a hold-off period; for five minutes after it,
     * motion intent alone turns GPS on as a driving candidate.
     */
    private long approachMillis;
    private int parkingAccuracy;              // centroid accuracy proxy (higher when worse), -1 when taken from the cell position
    private int cellDistance;				  // distance of cell center from last parking
    private int eventPending;				  // approach event pending
    /**
     * Cleared before the state switch on every tick and set to 1 only on the tick that seeds a new
     * car point from a stopped fix.
     */
    private int newFixFlag;
    /**
     * Set by a parked intent and cleared on entering state 2; only with it set can state 2 advance
     * to 3, and without it state 2 falls back to 0 after STOP_WINDOW_SECONDS.
     */
    private boolean stableFlag;
    /**
     * Accuracy of the fix that became lastStopPoint; it is subtracted together with the current
     * fix accuracy from the displacement, so GPS error is not counted as travel.
     */
    private double lastOffset;
    private double distanceToCar;      // current distance to estimated car location

    // History of distances (for trend)
    private double prevDistance;          // last distance sample to car
    private double olderDistance;           // previous distance sample to car
    private double snapshotDistance;        // distance at the last approach event
    /**
     * Clamped below at -15 and above at the current distance; it decays by 5% per tick when far
     * from the car or without a fix.
     */
    private double trend;                   // smoothed “approaching tendency”

    /**
     * Counts ticks in state 2 without a stopped fix; cleared on entering state 2 and by both
     * resets.
     */
    private int idleTicks;
    /**
     * Set to BLOCK_SECONDS_LONG when an approach is flagged and decremented once per update, so
     * its length in time depends on the tick cadence; while positive, a further event is only
     * recorded if the distance has moved by more than 25 m.
     */
    private int approachBlockTicks;
    /**
     * -1 for none, 0 for the trend test, 1 for within 8 m, 2 for within 40 m with Bluetooth; it
     * keeps the last value until resetTracking, so the status text shows the latest reason.
     */
    private int approachReason;
    /**
     * Remaining ticks for which GPS is requested; each update with a positive value counts one
     * tick as GPS-on and decrements it, while the branches raise it with Math.max or trim it with
     * Math.min.
     */
    private int gpsRequestTicks;
    /**
     * Both counters advance by tickWeight, so getGpsUsagePercent is a weighted share; initialize
     * sets the total to 1 so the percentage does not divide by zero.
     */
    private long gpsOnSamples;
    private long totalSamples;
    /**
     * Wall-clock start of the current state; stateElapsedSec is recomputed from it in states 2 to
     * 5, and initialize back-dates it by the restored elapsed seconds.
     */
    private long stateStartMillis;
    /**
     * Time state 3 was entered with a cell position as the car point; a cell reading timestamped
     * before this is treated as predating the stop.
     */
    private long candidateMillis;
    /**
     * Restored by initialize, set to -1 by resetTracking and only read back through
     * getCandidateValue.
     */
    private double candidateValue;
    /**
     * Uncertainty of the cell position held in networkPoint; a new reading replaces networkPoint
     * only when its distance plus its own uncertainty is smaller than this.
     */
    private double cellUncertainty;
    /**
     * Timestamp and uncertainty of the cell reading used as the car point while parkingAccuracy is
     * -1; state 3 compares each new reading against them.
     */
    private double savedCellTimeMillis;
    private double savedCellUncertainty;
    /**
     * Consecutive ticks with a fix faster than 4 m/s at a changed position; more than
     * MIN_FAST_FIXES, so five or more, forces state 1.
     */
    private int fastFixCount;
    /**
     * Previous tick's raw coordinates, used only to tell whether a fast fix actually moved.
     */
    private double prevLatitude = 0.0;
    private double prevLongitude = 0.0;

    /**
     * First stopped fix in state 2; distanceToCar is measured from it while samples are being
     * collected.
     */
    private LatLng anchorPoint;
    /**
     * Best cell position seen while motion intent holds; zero latitude and longitude mean empty,
     * and it is cleared whenever the network window opens, is closed, or goes stale.
     */
    private LatLng networkPoint;
    /**
     * Fix position at the last recorded approach event.
     */
    private LatLng lastApproachPoint;
    /**
     * Estimated car position: the centroid of stopped fixes, a cell position while parkingAccuracy
     * is -1, or -1000,-1000 after clearCarPoint, which stops the cell distance calculation.
     */
    private LatLng carPoint;

    /**
     * Charging value from the previous update, written at the end of each pass so state 1 can
     * detect the charger being removed.
     */
    private boolean wasCharging = false;

    // Parameters & constants
    private static final double STOPPED_SPEED = 2.0;
    private static final double STOP_SPEED_LIMIT = 3.0;

    /**
     * Fix accuracy bound in meters for the walking-time estimate; ACCURACY_STRICT is the tighter
     * bound used for the speed anchor and the fast-fix check.
     */
    private static final double ACCURACY_LIMIT = 50.0;
    private static final int ACCURACY_STRICT = 40;

    private static final int BLOCK_SECONDS_LONG = 600;      // 10 min decay

    private static final int MAX_DRIVE_STREAK = 15;
    /**
     * Cap on stopped fixes averaged into the centroid; setting sampleCount to it also stops
     * further collection.
     */
    private static final int MAX_FIX_SAMPLES = 10;
    /**
     * Length of the cellIds ring.
     */
    private static final int CELL_HISTORY_SIZE = 12;
    private static final int MIN_FAST_FIXES = 4;
    /**
     * Lower bound for requiredCells; the cell-count input is clamped to the range 4 to 11.
     */
    private static final int MIN_CELLS = 4;
    /**
     * GPS ticks granted when the cell position puts the user within approachDistance of the car.
     */
    private static final int WALK_GPS_TICKS = 30;
    /**
     * Net cell displacement in meters, after subtracting both uncertainties, that on its own
     * counts as driving.
     */
    private static final int NETWORK_DRIVE_METERS = 150;
    private static final int WALK_AWAY_METERS = 50;
    /**
     * Meters per degree for the flat distance estimate, applied equally to latitude and longitude
     * deltas.
     */
    private static final double METERS_PER_DEGREE = 111120.0;

    // Approach geometry
    private static final int APPROACH_END_METERS = 30;       // distance to car after approach ends
    /**
     * Shared static output: index 0 holds the great-circle meters and index 1 the flat degree
     * estimate from the latest distanceBetween or storeDistance call on any instance.
     */
    public static double[] distanceResult = new double[2];

    /**
     * Clears all tracking and approach state and allocates fresh point objects; update writes into
     * currentPoint, networkPoint and the other points without creating them, so this must run
     * first. It leaves state, carPoint and the cell ring untouched, and it sets the network
     * deadline to now so the window lapses at once.
     */
    public void reset()
    {
        walkFlag = approachFlag = 0;
        trend = 0;
        sampleCount = 0;
        parkingAccuracy = 0;
        gpsRequestTicks = 0;
        peakCount = 0;
        fastFixCount = 0;
        anchorPoint = new LatLng(0.0, 0.0);
        networkPoint = new LatLng(0.0, 0.0);
        lastStopPoint = new LatLng(0.0, 0.0);
        currentPoint = new LatLng(0.0, 0.0);
        lastApproachPoint = new LatLng(0.0, 0.0);
        parkingHintCount = 0;
        driveScore = 0;
        // -1 marks no previous distance and no snapshot, so the next fix seeds both history slots
        // instead of producing a false delta.
        prevDistance = snapshotDistance = -1;
        approachMillis = 0;
        olderDistance = 0;
        idleTicks = 0;
        cellDistance = -1;

        // A large placeholder so no proximity test passes before a real distance is measured.
        distanceToCar = 10000;
        newFixFlag = 0;
        stableFlag = false;
        approachReason = -1;
        eventPending = 0;
        networkLocationEnabled = false;
        networkUntilMillis = System.currentTimeMillis();
        walkDeadlineMillis = 0;
    }
    // ==========================  State identifiers  ============================
    public static final int STATE_MAYBE_PARKED = 2;
    public static final int STATE_CONFIRMING = 3;
    // Last computed distance to car (meters)
    private int lastDistance;
    /**
     * Radius for switching to state 5; leaving it needs DEFAULT_RADIUS + 20, so 50 m, and a user
     * moving between 30 and 50 m does not flip between states.
     */
    private static final double DEFAULT_RADIUS = 30;
    // =======================  External controls (flags)  =======================
    private boolean gpsAllowed = true;
    /**
     * Set by setWifiState; while true, driving matches do not request GPS and approach detection
     * is off.
     */
    private boolean wifiOn = false;
    // =====================  Core algorithm state  ===========================
    private int state;                 // current state (see STATE_* constants)
    /**
     * Copied from state at the end of update; the walk flag compares it with the new state to see
     * a 4 to 5 switch.
     */
    private int previousState;                // previously computed state
    private long stateElapsedSec;          // how long we've been in current state (sec)
    /**
     * Ring of recent 16-bit cell ids; 0 marks an empty slot, so an id of 0 is never counted as
     * distinct.
     */
    private int[] cellIds = new int[CELL_HISTORY_SIZE];
    /**
     * Distinct-cell threshold for the driving test, refreshed every tick from the clamped cell
     * count.
     */
    private int requiredCells = 0;
    /**
     * Limits the stop-sleep sound to one per walk deadline; cleared once the deadline has passed.
     */
    private boolean walkingNotified = false;
    /**
     * Clears per-trip memory on every jump to state 1 or 0: distances, trend, approach hold-off
     * and the fix points behind the speed estimate. It keeps carPoint, parkingAccuracy, the cell
     * ring and the GPS ticks, and like reset it expects currentPoint and lastStopPoint to exist
     * already.
     */
    private void resetTracking() {
        walkFlag = approachFlag = 0;
        trend = olderDistance = 0;
        distanceToCar = 10000;
        sampleCount = 0;
        stateElapsedSec = 0;
        idleTicks = 0;
        candidateValue = -1;
        lastDistance = -1;
        cellDistance = -1;
        approachBlockTicks = 0;
        approachReason = -1;
        eventPending = 0;
        // Clear temporary motion/approach memory

        currentPoint.latitude = currentPoint.longitude = 0;
        lastStopPoint.latitude = lastStopPoint.longitude = 0;
        currentPointMillis = 0;
        lastStopPointMillis = 0;
        // Clearing the estimate matters: a value above 3 m/s would otherwise force state 1 again
        // on every following tick.
        speedEstimate = 0;
        prevLatitude = prevLongitude = 0;
    }

    public static final int STATE_ACTIVE = 1;
    public static final int STATE_UNKNOWN = 0;
    // ========================  Timers / deadlines  ==========================
    private static final int STOP_WINDOW_SECONDS = 900;
    private static final int REAPPROACH_WINDOW = 120;

    private static final double MIN_STATIONARY_SAMPLES = 4;
    private static final int LOCK_SAMPLES = 4;         // when to lock parking in MAYBE_PARKED
    private static final int SAMPLE_FLOOR = 50;
    private static final int SPARE_SECONDS = 300;
    /**
     * Window at the start of state 2 during which motion intent alone turns GPS on.
     */
    private static final int SPARE_WINDOW_SECONDS = 300;

    private static final int HOLD_SECONDS = 180;       // stand still time before leaving the confirmation state

    /**
     * Reported through isNetworkLocationEnabled; true while networkUntilMillis is in the future
     * and state is not 1.
     */
    private boolean networkLocationEnabled = false;
    //========================  Last decisions / outputs ========================

    private long networkUntilMillis = 0L;
    /**
     * Time of the last motion-intent tick; driveScore only decays once this is more than two
     * minutes old.
     */
    private long lastMotionMillis = 0L;

    /**
     * Latest fix with accuracy under 40 m and the earlier anchor it is compared with; the pair
     * gives speedEstimate, an average speed over at least two minutes while not driving.
     */
    private LatLng currentPoint;
    private LatLng lastStopPoint;
    private long currentPointMillis = 0L;
    private long lastStopPointMillis = 0L;
    private double networkPointTimeMillis;
    /**
     * Average speed in m/s between lastStopPoint and currentPoint; above 3 it forces state 1.
     */
    private float speedEstimate = 0.0F;
    /**
     * Set by setApproachEnabled; a debug flag can also turn approach detection on.
     */
    private boolean approachEnabled = false;
    /**
     * Radius in meters used for cell nearness, the walking-time estimate and the trend test;
     * defaults to 100 and is changed by setApproachDistance.
     */
    private int approachDistance = 100;
    private static double EARTH_RADIUS_M = 6371000; // meters
    //===============================================     Public API =======================================
    public boolean isNetworkLocationEnabled() {
        return this.networkLocationEnabled;
    }
    /**
     * Rebuilt at the start of every update from the settings, then appended with the
     * approach-detection state, the latest reason and the last approach reason.
     */
    String statusText = "";
    // Textual reason for the latest GPS/driving decision
    String stateReason = "";
    /**
     * Net cell displacement after subtracting both uncertainties; it is 0 when networkPoint was
     * just replaced, so only a second, distant reading makes it positive.
     */
    private double networkDistance;
    /**
     * Only shown in statusText.
     */
    private int runInterval = 15;
    private boolean btConnectedCheck = true;


    public String getStatusText()  { return statusText; }

    /**
     * True when enabled by setting or debug flag, Wi-Fi is off and the car point came from GPS
     * fixes rather than a cell position; it gates the walking GPS logic in update and the status
     * text.
     */
    boolean isApproachDetectionEnabled() {
        return (approachEnabled || (MobilityService.debugFlags & MobilityService.FLAG_APPROACH) > 0)
                && !wifiOn && parkingAccuracy != -1;
    }

    /**
     * -1 means no cell distance; otherwise compares the cell distance, already reduced by the cell
     * uncertainty, with approachDistance.
     */
    boolean isNearCar() {
        if (cellDistance == -1) {
            return false;
        }
        return cellDistance < approachDistance;
    }

    /**
     * Restores persisted state and seeds carPoint and the centroid sums from the saved position
     * with weight 1, so later stopped fixes average into it. It also creates carPoint, which
     * update reads, so it must run before update.
     */
    public void initialize(
            int state,
            int previousState,
            float latitude,
            float longitude,
            long savedTotalSamples,
            long savedGpsOnSamples,
            int sampleCount,
            long stateElapsedSec,
            int candidateValue,
            boolean stable,
            int lastDistance,
            int approachBlockTicks) {

        this.state      = state;
        this.previousState = previousState;

        this.carPoint = new LatLng(latitude, longitude);

        this.sumLatitude    = latitude;
        this.sumLongitude   = longitude;
        this.sampleWeight   = 1;

        this.totalSamples   = 1;          // avoid 0
        this.gpsOnSamples   = 0;

        this.sampleCount    = sampleCount;
        this.stateElapsedSec = stateElapsedSec;
        // Back-dates the start so elapsed time continues from the saved value; e.g. 120 saved
        // seconds put the start two minutes before now.
        this.stateStartMillis = System.currentTimeMillis() - 1000L * stateElapsedSec;

        this.candidateValue = candidateValue;
        this.stableFlag     = stable;
        this.lastDistance   = lastDistance;
        this.approachBlockTicks = approachBlockTicks;

        this.walkDeadlineMillis = 0;
    }

    // =====================  Algorithm entry point  ===========================
    /**
     *
     * Main update. Call this with fresh inputs at each cadence tick.
     * Handles state transitions, GPS duty-cycle, parking centroid updates,
     * approach detection and walk estimation.
     */
    public void update(boolean charging,
                       boolean isStill,
                       boolean bluetoothConnected,
                       int motionIntent,
                       int parkedIntent,
                       int largeEventCount,
                       int activityHint,
                       double lat, double lon,
                       double speedMetersPerSecond,
                       int hasGpsFix,
                       int fixCount,
                       float accuracyMetersFloat,
                       boolean drivePosition,
                       int activityScore,
                       boolean forceResetDrive,
                       double cellLat, double cellLon,
                       double cellUncertainty,
                       double cellTimeMillis,
                       int cellInput,
                       int cellCount,
                       int tickWeight) {
        // statusText restarts on each tick and later steps append to it, so it only reflects the
        // current pass.
        statusText = runInterval + "/" + approachDistance + "/" + approachEnabled + " - " + speedEstimate + " - ";
        // Clamps the required distinct-cell count to 4..11; e.g. a count of 2 becomes 4 and 20
        // becomes 11, so the positive check below always passes.
        int maxRequiredCells = Math.min(cellCount, 11);
        maxRequiredCells = Math.max(maxRequiredCells, MIN_CELLS);    // Bounds safety
        // Ids that differ only in their upper bits therefore count as the same cell.
        int cell = cellInput & 0x0000FFFF;         // Keep only the lower 16 bits

        // Outside driving, an average speed is built from accurate fixes spaced over two minutes;
        // a result above 3 m/s later forces state 1 even without a run of fast fixes.
        if (state != STATE_ACTIVE) {
            // Remember the last accurate fix to estimate the average speed between fixes
            if (hasGpsFix == 1 && accuracyMetersFloat < ACCURACY_STRICT) {
                currentPoint.latitude = lat;
                currentPoint.longitude = lon;
                currentPointMillis = System.currentTimeMillis();
                lastFixAccuracy = accuracyMetersFloat;
            }

            if (lastStopPointMillis > 0 && currentPointMillis > 0) {
                // Subtracts both fix accuracies so jitter is not read as travel; e.g. 900 m apart
                // with 20 m and 15 m accuracy gives 865 m.
                double distance = distanceBetween(currentPoint, lastStopPoint) - lastFixAccuracy - lastOffset;
                if (distance < 0) {
                    distance = 0;
                }

                double deltaSeconds = (currentPointMillis - lastStopPointMillis) / 1000.0;
                // Only a gap over two minutes updates the estimate; e.g. 865 m over 240 s is about
                // 3.6 m/s, which later forces state 1.
                if (deltaSeconds > 2 * 60) {
                    speedEstimate = (float) (distance / deltaSeconds);
                }
            }

            // Without a fix, move the anchor once the last fix is more than 3 minutes newer
            if (hasGpsFix == 0) {
                // lastStopPointMillis starts at 0, so the first accurate fix becomes the anchor on
                // the first tick without a fix.
                if (currentPointMillis > 0 && (currentPointMillis - lastStopPointMillis) > 3 * 60 * 1000) {
                    lastStopPoint.latitude = currentPoint.latitude;
                    lastStopPoint.longitude = currentPoint.longitude;

                    lastStopPointMillis = currentPointMillis;
                    lastOffset = lastFixAccuracy;
                }
                // Clearing the current point means the next accurate fix starts a new interval;
                // speed is only computed while both points are set.
                currentPoint.latitude = 0;
                currentPoint.longitude = 0;
                currentPointMillis = 0;
            }
        }
        if (maxRequiredCells > 0) {
            requiredCells = maxRequiredCells;
        }

        // A new object each tick, so storing it in anchorPoint below does not tie the anchor to
        // later fixes.
        LatLng fixPoint = new LatLng(0, 0);
        fixPoint.latitude = lat;
        fixPoint.longitude = lon;
        // Count consecutive samples moving faster than 4 m/s with a changing position
        if (speedMetersPerSecond > 4 && hasGpsFix == 1) {
            // An unchanged position is not counted but does not reset the streak, so repeated
            // identical fixes neither extend nor break it.
            if (prevLatitude != lat || prevLongitude != lon) {
                fastFixCount++;
            }
        } else {
            fastFixCount = 0;
        }

        // Remember the last position
        prevLongitude = lon;
        prevLatitude  = lat;

        // Parked hint decay/increase
        if (largeEventCount > 7) {
            parkingHintCount++;

            if (parkingHintCount > 15) {
                parkingHintCount = 15;
                parkedIntent = 1;
            }
        } else if (parkingHintCount > 0) {
            parkingHintCount--;
        }

        // Charging overrides the parked intent, so no parked intent counts on a tick while
        // charging.
        if (charging) {
            parkedIntent = 0;
        }

        if (motionIntent == 1) {
            // e.g. with tickWeight 15 the score reaches 300 after 20 motion ticks and caps at 330.
            driveScore += tickWeight;
            if (driveScore > 330) {
                driveScore = 330;
            }

            lastMotionMillis = System.currentTimeMillis();
        }
        else {
            // Decay starts only two minutes after the last motion tick and then removes tickWeight
            // per tick, or 1 when the score is not above tickWeight, so it stays at zero or above.
            if (driveScore > 0 && (lastMotionMillis + 2 * 60 * 1000) < System.currentTimeMillis()) {
                if (driveScore > tickWeight)
                    driveScore -= tickWeight;
                else
                    driveScore--;
            }
        }

        // Duty-cycle counters
        totalSamples += tickWeight;
        if (gpsRequestTicks > 0) {
            gpsOnSamples += tickWeight;
            gpsRequestTicks--;
        }

        // In state 1 a fix ends the request, so GPS stays requested while driving only until a fix
        // arrives.
        if (state == STATE_ACTIVE && hasGpsFix == 1) {
            gpsRequestTicks = 0;
        }
        // While away from or near the car with an accurate fix, estimate when the user
        // can reach the approach distance at walking speed.

        if (hasGpsFix == 1 && accuracyMetersFloat < ACCURACY_LIMIT && (state == 4 || state == 5)) {
            // Meters still to walk before entering the approach radius; e.g. 500 m with
            // approachDistance 100 leaves 400 m, which at the assumed 2 m/s gives 200000 ms.
            int metersLeft = (int) distanceBetween(fixPoint, carPoint) - approachDistance;

            if (metersLeft < 0) {
                metersLeft = 0;
            }

            // Integer division runs before the multiply, so an odd meter is dropped; e.g. 5 m
            // gives 2000 ms.
            long estimateMillis = metersLeft / 2 * 1000L; // (~2 m/s walking)

            // If an approach just happened, give at least 1 minute:
            if (approachBlockTicks > 0 && estimateMillis < 60000) {
                estimateMillis = 60000;
            }

            walkDeadlineMillis = System.currentTimeMillis() + estimateMillis;

            // When the walk will take more than ten seconds, any pending GPS request is trimmed to
            // at most five ticks.
            if (estimateMillis > 10000)    //More than 10 seconds
            {
                // Limit overlap
                gpsRequestTicks = Math.min(gpsRequestTicks, 5);

            }
        }
        // Runs before counting so a lapsed network window empties the ring first, except in states
        // 1 and 2.
        clearCellsIfStale(false);
        // Records the cell if new and returns the number of distinct non-zero ids in the ring.
        int distinctCells = countCellIds(cell);
        boolean btPositionChargeCombo = false;
        // Motion intent outside driving keeps the network window open for five minutes and tries
        // the driving rules in priority order; the first match sets stateReason.
        if (motionIntent == 1 && state != STATE_ACTIVE) {
            networkUntilMillis = System.currentTimeMillis() + 300000L;
            networkDistance = 0;
            // networkPoint is replaced when empty, when the new reading is empty, or when the new
            // reading plus its uncertainty lies inside the stored uncertainty; in each of these
            // cases networkDistance stays 0.
            if ((networkPoint.latitude == 0 && networkPoint.longitude == 0) ||
                    (cellLat == 0 && cellLon == 0)  ||
                    (distanceBetween(networkPoint, new LatLng(cellLat, cellLon))  + cellUncertainty < this.cellUncertainty)) {
                // An empty reading never overwrites the stored point.
                if (cellLat != 0 || cellLon != 0) {
                    networkPoint.latitude = cellLat;
                    networkPoint.longitude = cellLon;
                    this.cellUncertainty = cellUncertainty;
                    networkPointTimeMillis = cellTimeMillis;
                }
            }
            else {
                LatLng cellPoint = new LatLng(cellLat, cellLon);
                networkDistance = distanceBetween(networkPoint, cellPoint);
                // Subtracts both uncertainties so only movement beyond their overlap counts; e.g.
                // 600 m apart with 200 m and 300 m uncertainty gives 100 m, short of the 150 m
                // rule.
                networkDistance = networkDistance - cellUncertainty - this.cellUncertainty;
            }

            boolean isActiveDriving = false;

            // In states 2 and 3 the distance and Bluetooth rules are skipped, so those states fall
            // through to the later rules.
            if ((networkDistance > NETWORK_DRIVE_METERS) && (state != STATE_MAYBE_PARKED) && (state != STATE_CONFIRMING)) {
                isActiveDriving = true;
                stateReason = "DRIVING - Network distance";
            }
            else if ((networkDistance > 0) && bluetoothConnected  && (state != STATE_MAYBE_PARKED) && (state != STATE_CONFIRMING)) {
                isActiveDriving = true;
                stateReason = "DRIVING - BtConnected";
            }
            else if (bluetoothConnected && drivePosition && charging) {
                btPositionChargeCombo = true;
                stateReason = "DRIVING - Bt_Pos_Charge combo";
            }

            else if ((networkDistance > 0) && drivePosition && charging) {
                isActiveDriving = true;
                stateReason = "DRIVING - Drive Position";
            }
            else if (distinctCells > requiredCells && networkDistance > 0) {
                isActiveDriving = true;
                stateReason = "GPS on DRIVING - " + requiredCells + " cells";
            }
            else if (state == STATE_MAYBE_PARKED && stateElapsedSec < SPARE_WINDOW_SECONDS) {
                isActiveDriving = true;
                stateReason = "GPS on DRIVING - fast MAYBE_PARKED";
            }
            else if (charging && driveScore >= 60) {
                isActiveDriving = true;
                stateReason = "GPS on DRIVING - Charging";
            }

            else if (driveScore >= 300) {
                isActiveDriving = true;
                stateReason = "GPS on DRIVING - long acc";
            }
            else if (bluetoothConnected) {
                isActiveDriving = true;
                stateReason = "GPS on DRIVING - Bluetooth";
            }
            else if (approachMillis + 300000L > System.currentTimeMillis() ) {
                isActiveDriving = true;
                stateReason = "GPS on DRIVING - Approach";
            }

            // A driving match requests GPS unless Wi-Fi is on, and gpsAllowed false requests it
            // regardless; the request is at least 15 ticks, or 30 when driveScore reached 300,
            // which also restarts the score.
            if ((isActiveDriving && !wifiOn) || !gpsAllowed)		 {
                // The sound plays only when no request was already running.
                if(gpsRequestTicks == 0)
                    MobilityService.playSound(MobilityService.SOUND_DINGDING);
                gpsRequestTicks = Math.max(15,gpsRequestTicks);
                if (driveScore >= 300) {
                    gpsRequestTicks = Math.max(30,gpsRequestTicks);
                    driveScore =0;
                }

                if ((MobilityService.debugFlags & MobilityService.FLAG_ALGO_DEBUG) > 0) {
                    Log.e("Algorithm: ", "---Cell id  = " + describeCells() + " drive count " + driveScore );
                }
            }
            else
            {
                if ((MobilityService.debugFlags & MobilityService.FLAG_ALGO_DEBUG) > 0) {
                    Log.e("Algorithm: ", "---Cell id low - GPS off  " + describeCells() );
                }
            }
        }

        // -1000 is the cleared-car mark from clearCarPoint; without a car point or a cell reading,
        // cellDistance becomes -1.
        if (carPoint.latitude!= -1000 && (cellLat!=0 || cellLon!=0)) {
            cellDistance = (int) distanceBetween(new LatLng(cellLat, cellLon), carPoint);
            // The cell uncertainty is subtracted and the result floored at 0; e.g. 350 m with 300
            // m uncertainty gives 50 m.
            cellDistance = (int) (cellDistance - cellUncertainty);
            cellDistance = Math.max(0, cellDistance);

            if (isApproachDetectionEnabled())

                statusText += " - Approace detection enabled - ";
            else

                statusText += " - Approace detection disabled - ";
        }
        else
            cellDistance = -1;

        // In states 4 and 5 with a positive parking hint and approach detection on, the network
        // window is held open two more minutes, and GPS is asked for only once the walk deadline
        // has passed and the cell position is within approachDistance.
        if (parkingHintCount>0  && (state == 4 || state == 5)) {
            if (isApproachDetectionEnabled())
            {
                statusText += "Parking inside tel aviv ";
                networkUntilMillis =  System.currentTimeMillis() + 2*60000;
                // Before the estimated walking time has elapsed, no GPS is requested and the
                // stop-sleep sound plays once.
                if (walkDeadlineMillis > System.currentTimeMillis()) {
                    if  ((MobilityService.debugFlags & MobilityService.FLAG_ALGO_DEBUG) > 0) {
                        Log.e("Algorithm: ", "---walking too far from car - GPS off   ---=============");
                    }
                    if (!walkingNotified) {
                        MobilityService.playSound(MobilityService.SOUND_STOP_SLEEP);
                        walkingNotified = true; // Prevent further notifications during this walk attempt
                    }
                }
                else {
                    walkingNotified = false;
                    // -1 means no reading and is excluded explicitly, because -1 is below any
                    // positive approachDistance.
                    if ((cellDistance < approachDistance && cellDistance != -1) || !gpsAllowed)
                    {
                        if(gpsRequestTicks == 0)
                            MobilityService.playSound(MobilityService.SOUND_SNOOZE);
                        // Raises the request to 30 ticks without shortening a longer one.
                        gpsRequestTicks = Math.max(gpsRequestTicks, WALK_GPS_TICKS);
                        stateReason = "GPS on Walking";
                        if  ((MobilityService.debugFlags & MobilityService.FLAG_ALGO_DEBUG) > 0) {
                            Log.e("Algorithm: ", "---Cell distance low " + cellDistance + " Ac = "+cellUncertainty +" GPS on walking---===============");
                        }
                    }
                    else {
                        if  ((MobilityService.debugFlags & MobilityService.FLAG_ALGO_DEBUG) > 0) {
                            Log.e("Algorithm: ", "---Cell distance high - GPS off  "  + cellDistance + " Ac = "+cellUncertainty + " ---=============");
                        }
                    }
                }
            }
        }

        // Parked intent: drop the cell history and mark the stop as stable
        if (parkedIntent == 1) {
            clearCellsIfStale(true);
            stableFlag = true;
            // Zeroing the score means later motion intent must rebuild it before the charging and
            // long-accumulation rules can fire.
            driveScore =  0;
        }

        if (forceResetDrive) {
            driveScore = 0;
        }

        // The window is only active outside state 1; networkPoint is cleared when the window opens
        // and on every tick it is closed, so it only holds readings gathered within one open
        // window.
        if ((networkUntilMillis >= System.currentTimeMillis()) && state != STATE_ACTIVE) {
            if (!networkLocationEnabled) {
                if  ((MobilityService.debugFlags & MobilityService.FLAG_ALGO_DEBUG) > 0) {
                    Log.e("Algorithm: ", "---Network location enabled" );
                }
                networkPoint.latitude = 0;
                networkPoint.longitude = 0;

            }
            networkLocationEnabled = true;

        } else {
            if (networkLocationEnabled) {
                if  ((MobilityService.debugFlags & MobilityService.FLAG_ALGO_DEBUG) > 0) {
                    Log.e("Algorithm: ", "---Network location disabled" );
                }
            }
            networkPoint.latitude = 0;
            networkPoint.longitude = 0;

            networkLocationEnabled = false;

        }
        // Five or more consecutive moving fast fixes with accuracy under 40 m force state 1 from
        // any state.
        if (speedMetersPerSecond > 4  && hasGpsFix == 1 && accuracyMetersFloat < ACCURACY_STRICT
                && fastFixCount > MIN_FAST_FIXES
                )
        {
            state = STATE_ACTIVE;
            resetTracking();
        }



        // A long-interval average above 3 m/s also forces state 1; resetTracking then zeroes the
        // estimate.
        if (speedEstimate > 3) {
            state = STATE_ACTIVE;
            resetTracking();

        }

        // The Bluetooth, drive-position and charging combination forces state 1 and plays its
        // sound.
        if (btPositionChargeCombo) {
            state = STATE_ACTIVE;
            resetTracking();
            MobilityService.playSoundForce(MobilityService.SOUND_DRIVING);
        }



        // Cleared before the switch so it is 1 only on the tick that seeds a car point.
        newFixFlag = 0;

        // Stopped-for-a-while detector → candidate parking

        switch (state) {
            // The switch runs once per update, so each tick advances at most one state, and a
            // state forced to 1 above is handled here in the same tick.
            case STATE_ACTIVE:
                stateElapsedSec = 0;
                sampleCount = 0;
                // wasCharging holds the previous tick's charging value, so a change from charging
                // to not charging starts the maybe-parked state, as do a forced reset or a parked
                // intent.
                if(( forceResetDrive || parkedIntent == 1 || wasCharging) && !charging) { // only start parking state if not in charging mode
                    state = STATE_MAYBE_PARKED; // tag going to parking state.
                    stableFlag = false;
                    stateElapsedSec = 0;
                    // A long request of 120 ticks to gather stopped fixes; it is trimmed to 10
                    // once averaging starts.
                    gpsRequestTicks = 120;
                    stateReason = "GPS on Maybe parked";
                    idleTicks = 0;
                    stateStartMillis = System.currentTimeMillis();
                    // If already stopped with a fix, the first centroid sample is taken here;
                    // otherwise state 2 takes it on its first stopped fix.
                    if (hasGpsFix == 1 && speedMetersPerSecond < STOPPED_SPEED) {
                        MobilityService.playSound(MobilityService.SOUND_LOCK_BEEP);

                        anchorPoint = fixPoint;
                        sampleCount = 1;
                        sumLatitude = fixPoint.latitude;
                        sumLongitude = fixPoint.longitude;
                        sampleWeight = 1;
                        newFixFlag = 1;

                        carPoint.latitude = fixPoint.latitude;
                        carPoint.longitude = fixPoint.longitude;
                        // parkingAccuracy holds the sum of sample accuracies until the move to
                        // state 3 divides it by sampleWeight.
                        parkingAccuracy = (int) accuracyMetersFloat;
                    }
                }
                break;
            case STATE_MAYBE_PARKED:
                stateElapsedSec =(System.currentTimeMillis()-stateStartMillis) / 1000;

                if (hasGpsFix == 1 && speedMetersPerSecond < STOPPED_SPEED) {

                    // sampleCount 0 means no centroid yet, so the first stopped fix resets the
                    // sums and places the car there.
                    if (sampleCount == 0) {
                        MobilityService.playSound(MobilityService.SOUND_LOCK_BEEP);

                        sampleCount = 1;
                        anchorPoint = fixPoint;
                        sumLatitude = fixPoint.latitude;
                        sumLongitude = fixPoint.longitude;
                        sampleWeight = 1;
                        newFixFlag = 1;

                        carPoint.latitude = fixPoint.latitude;
                        carPoint.longitude = fixPoint.longitude;
                        parkingAccuracy = (int) accuracyMetersFloat;
                    } else if (sampleCount < MAX_FIX_SAMPLES) {
                        sumLatitude += fixPoint.latitude;
                        sumLongitude += fixPoint.longitude;
                        sampleWeight += 1;
                        sampleCount++;
                        parkingAccuracy += (int) accuracyMetersFloat;

                        carPoint.latitude = sumLatitude / sampleWeight;
                        carPoint.longitude = sumLongitude / sampleWeight;

                        gpsRequestTicks = Math.min(gpsRequestTicks, 10);

                    }

                    // Measures from the first stopped fix, not from the centroid.
                    distanceToCar = distanceBetween(fixPoint, anchorPoint);
                }
                else {
                    // No usable fix: stop collecting samples and count idle ticks
                    if (sampleCount>0)
                        sampleCount=MAX_FIX_SAMPLES;
                    // The cap above freezes the centroid after the first missed fix, so only an
                    // unbroken run of stopped fixes is averaged; a frozen count of 10 still meets
                    // LOCK_SAMPLES.
                    idleTicks++;
                }
                // With a parked intent and at least four samples, the summed accuracy is averaged
                // and the spot goes to confirmation; e.g. accuracies 12, 20, 16 and 8 sum to 56
                // and average to 14.
                if (stableFlag && sampleCount >= LOCK_SAMPLES)
                {
                    parkingAccuracy = (int) (parkingAccuracy / sampleWeight);
                    state = STATE_CONFIRMING;
                    stateStartMillis = System.currentTimeMillis();
                    gpsRequestTicks =Math.min(gpsRequestTicks, 10);
                }
                if (stableFlag && stateElapsedSec > 2*60 && sampleCount < LOCK_SAMPLES) // few samples -> use cell signal as last known place
                {
                    // Opens the network window for five minutes while the cell position stands in
                    // for the car.
                    networkUntilMillis =  System.currentTimeMillis() + 5*60000;
                    state = STATE_CONFIRMING;
                    stateStartMillis = System.currentTimeMillis();
                    // -1 marks a cell-based car point, which turns off approach detection, the
                    // distance history and the trend.
                    parkingAccuracy = -1;
                    carPoint.latitude = cellLat; // default parking is the cell position as there were fewer than 4 samples in 2 minutes
                    carPoint.longitude = cellLon;
                    savedCellTimeMillis = cellTimeMillis;
                    savedCellUncertainty = cellUncertainty;
                    // Cell readings timestamped before this moment count as predating the stop.
                    candidateMillis = System.currentTimeMillis();

                }
                // Without a parked intent, state 2 expires after 900 s and all trip memory and
                // cells are dropped.
                if (!stableFlag && stateElapsedSec > STOP_WINDOW_SECONDS) {
                    state = STATE_UNKNOWN; // back to unknown state
                    resetTracking();
                    clearCellsIfStale(true);

                }
                break;
            case STATE_CONFIRMING:
                stateElapsedSec =(System.currentTimeMillis()-stateStartMillis) / 1000;

                // Update distance to car if we have a valid fix
                if (hasGpsFix == 1) {
                    distanceToCar = distanceBetween(fixPoint, carPoint);

                }

                // While the car point is cell-based, a new non-empty reading replaces it if the
                // saved one predates the stop, the new one is more certain, or no point is set
                // yet.
                if (parkingAccuracy == -1 &&
                        (savedCellTimeMillis < candidateMillis ||  // cell fix predates the stop
                                savedCellUncertainty > cellUncertainty ||  // new cell fix is more precise
                                (carPoint.latitude == 0 && carPoint.longitude == 0)) &&   // no car parking location yet
                        (cellLat !=0 || cellLon !=0))
                {
                    parkingAccuracy = -1;
                    carPoint.latitude = cellLat;
                    carPoint.longitude = cellLon;
                    savedCellTimeMillis = cellTimeMillis;
                    savedCellUncertainty = cellUncertainty;

                }


                // After the hold time confirm the spot, unless the cell fix still predates the stop

                if (stateElapsedSec > HOLD_SECONDS) {

                    // If the saved cell reading still predates the stop after the hold time, wait
                    // until 300 s and then fall back to state 0; otherwise move to state 5 and
                    // clear the cells.
                    if (savedCellTimeMillis < candidateMillis && parkingAccuracy == -1) {
                        if (stateElapsedSec > 300) { // reset and see what happens
                            state = STATE_UNKNOWN;
                            resetTracking();
                            clearCellsIfStale(true);

                        }
                    }
                    else
                    {
                        // Entering state 5 restarts the elapsed clock that the 180 s approach and
                        // walk tests use.
                        state = 5;
                        stateStartMillis = System.currentTimeMillis();
                        clearCellsIfStale(true);

                    }
                }

                break;

            // State 4 returns to 5 on a fix within DEFAULT_RADIUS; stateStartMillis is not reset
            // on switches between 4 and 5, so elapsed time keeps running from entry into state 5.
            case 4:
                stateElapsedSec =(System.currentTimeMillis()-stateStartMillis) / 1000;


                // Back near the car
                if (hasGpsFix == 1) {
                    distanceToCar = distanceBetween(fixPoint, carPoint);

                    if (distanceToCar < DEFAULT_RADIUS) {
                        state = 5;
                    }
                }
                break;
            case 5:
                stateElapsedSec =(System.currentTimeMillis()-stateStartMillis) / 1000;

                if (hasGpsFix == 1) {
                    distanceToCar = distanceBetween(fixPoint, carPoint);

                    // Leaving needs more than 50 m, 20 m beyond the entry radius, and clears
                    // walkFlag.
                    if (distanceToCar > (DEFAULT_RADIUS+20)) {
                        walkFlag = 0;
                        state = 4;
                    }
                }
                break;
            default:
                break;

        }
        // Stored last so the next tick's state 1 branch can see a charger disconnect.
        wasCharging = charging;


        statusText += stateReason;
        statusText += " - ";

        // Approach detection

        if (hasGpsFix == 1 && parkingAccuracy  != -1) {
            if (prevDistance==-1) {
                // The first distance fills both slots, so the first delta is zero.
                prevDistance = olderDistance = distanceToCar;
            }
            else 	{
                olderDistance = prevDistance;
                prevDistance = distanceToCar;
            }

            lastDistance = (int) distanceToCar;
        }
        else {
            prevDistance = -1;
        }

        if ((state == 4 || state == 5)&& parkingAccuracy  != -1 ) {
            // Within 1.5x the approach distance accumulate how much closer we got, decay otherwise
            if (prevDistance <  (approachDistance*3/2) && hasGpsFix == 1) {
                if (hasGpsFix == 1 && accuracyMetersFloat < 100 && parkingHintCount > 0) {
                    // Positive when getting closer; each step is clamped to 3 m either way, so one
                    // jumpy fix adds at most 3.
                    double deltaMoved = olderDistance - prevDistance;
                    if (deltaMoved > 3) {
                        deltaMoved=3;
                    } else if (deltaMoved < -3.0) {
                        deltaMoved = -3.0;
                    }

                    trend += deltaMoved;
                }
            }
            else {
                // Far away or without a fix, the trend decays by 5% per tick.
                trend *= 0.95;
            }
            if (trend < -15) {
                trend = -15; //floor to prevent long recovery in case of GPS noises
            }
            // Set approach flag when the trend exceeds half the distance to the car
            if (hasGpsFix == 1 && prevDistance < approachDistance && trend > prevDistance / 2 && trend > 7.5 ) {
                approachFlag = 1;
                approachReason = 0;

            } else {
                approachFlag = 0;
            }
            // The trend can never exceed the distance still to walk.
            if (trend > prevDistance  && prevDistance != -1)
                trend = prevDistance; // force trend to max distance
            if (trend == 0)
                approachFlag = 0;
        }
        else {
            // Outside states 4 and 5, or with a cell-based car point, the trend resets every tick.
            trend = 0;
        }
        // Came back near the car after being away
        if (previousState == 4 && state == 5 && stateElapsedSec > 180) {
            walkFlag = 1;
        }

        if ((state == 4 || state ==5 ) && parkingAccuracy  != -1 ) { // no special approach if car was not detected by MAYBE_PARKED
            // Sudden-near: after 180 s, within 8 m on a fix with a positive parking hint and no
            // hold-off running.
            if (stateElapsedSec > 180 && approachBlockTicks == 0 && parkingHintCount>0 && hasGpsFix == 1 && prevDistance < 8) {
                approachFlag = 1;
                approachReason = 1; //sudden near

            }
            // Within 40 m with Bluetooth connected; it runs after the other tests and so overrides
            // their reason.
            if (stateElapsedSec > 180 && approachBlockTicks == 0 && hasGpsFix == 1 && prevDistance < 40 && bluetoothConnected ) {
                approachFlag = 1;
                approachReason = 2; //bt connected

            }

        }
        // approachReason persists, so this repeats the last reason every tick until resetTracking
        // sets it to -1.
        if (approachReason == 2)
            statusText += "Last Approach Bluetooth - ";
        else if (approachReason == 1)
            statusText += "Last Approach Suddenly near - ";
        else if (approachReason  == 0)
            statusText += "Last Approach Approach detected - ";
        // Record the approach event once per hold-off period

        if  (approachFlag == 1) {
            // The hold-off restarts on every tick the flag is set.
            approachBlockTicks = BLOCK_SECONDS_LONG;

            // Only the first flag in a hold-off records an event, because the snapshot stays set
            // until the hold-off ends.
            if (snapshotDistance == -1 && hasGpsFix == 1) {
                snapshotDistance = prevDistance;
                eventPending = 1;
                lastApproachPoint.latitude = fixPoint.latitude;
                lastApproachPoint.longitude = fixPoint.longitude;
                approachMillis = System.currentTimeMillis();

            }
        }

        // Decay hold-off timer for approach event
        if (approachBlockTicks > 0)		 {
            approachBlockTicks--;

            // Allow re-approach if the distance changed by more than 25 m since the last event
            if (snapshotDistance>  0 && prevDistance   >  0 && Math.abs(snapshotDistance - prevDistance)  > 25 && hasGpsFix == 1) {
                // e.g. a snapshot of 60 m and a current 30 m differ by 30, so a second event is
                // queued at 30 m without refreshing approachMillis.
                snapshotDistance = prevDistance;
                eventPending = 1;
                lastApproachPoint.latitude = fixPoint.latitude;
                lastApproachPoint.longitude = fixPoint.longitude;

            }
        }
        else {
            // -1 lets the next approach flag record a fresh event.
            snapshotDistance = -1;
        }

        previousState = state;

    }
    // ====================  Cell/network ID change detector  =================
    private int cellIndex = 0;
    /**
     * Adds currentId to the ring if absent, overwriting the oldest slot once the index wraps at
     * 12, then returns 12 minus the empty slots minus, for each non-zero slot, the other slots
     * holding the same id; e.g. three different ids and nine empty slots give 3.
     */
    public int countCellIds(int currentId) {
        int match = 0;
        int emptySlots = 0;
        for (int i = 0; i < CELL_HISTORY_SIZE; i++) {
            if (currentId == cellIds[i]) match++;
            if (cellIds[i] == 0) emptySlots++;
        }
        if (match == 0) {
            if (emptySlots < CELL_HISTORY_SIZE) {
                // The sound plays for a new id only if the ring already held at least one id.
                MobilityService.playSound(MobilityService.SOUND_START_SLEEP);
            }
            cellIndex++;
            if (cellIndex >= CELL_HISTORY_SIZE) cellIndex = 0;
            cellIds[cellIndex] = currentId;
        }
        match = 0;
        for (int i = 0; i < CELL_HISTORY_SIZE; i++) {
            int firstMatchId = cellIds[i];
            if (cellIds[i] == 0 ){
                match++;
                continue;

            }
            for (int j = 0; j < CELL_HISTORY_SIZE; j++) {
                if (j != i && firstMatchId == cellIds[j]) {
                    match++;
                }
            }

        }

        return (CELL_HISTORY_SIZE - match);
    }

    /**
     * Lists non-empty ids as hex trimmed to the last four digits, marking the newest slot with
     * asterisks; e.g. an id whose hex is 1a2b3 shows as a2b3.
     */
    public String describeCells()
    {
        String returnedstring = "";
        for (int i = 0; i < CELL_HISTORY_SIZE; i++) {
            if (cellIds[i] != 0) {
                String str = Integer.toHexString(cellIds[i]);
                if (str.length() > 4) {
                    // Keep only the last 4 characters
                    str = str.substring(str.length() - 4);
                }
                if (cellIndex == i) {
                    returnedstring += ("*"+str+"*" + ",");
                } else returnedstring += (str + ",");
            }
        }
        return returnedstring;
    }
    /**
     * Called with false on every tick and with true when a stop begins, is confirmed or is
     * dropped; whenever it acts it empties networkPoint.
     */
    private void clearCellsIfStale(boolean forceClear) {
        if ((networkUntilMillis < System.currentTimeMillis()) || forceClear) {
            if (state != STATE_MAYBE_PARKED && state != STATE_ACTIVE) { // keep the cell history while driving or maybe parked
                for (int i = 0; i < CELL_HISTORY_SIZE; i++) {
                    cellIds[i] = 0;
                }
            }
            networkPoint.latitude = 0;
            networkPoint.longitude = 0;
        }
    }
    //=================================distance helper functions==========================

    /** Great-circle distance + planar deltas for quick comparisons. */
    public double distanceBetween(Location location1, Location location2) {
        // Converts both Android locations to LatLng and delegates, so it also overwrites
        // distanceResult.
        LatLng point1 = new LatLng(location1.getLatitude(), location1.getLongitude());
        LatLng point2 = new LatLng(location2.getLatitude(), location2.getLongitude());
        return distanceBetween(point1, point2);
    }

    /**
     * Same as the overload above, with the second point already a LatLng.
     */
    public double distanceTo(Location location1, LatLng point2) {
        LatLng point1 = new LatLng(location1.getLatitude(), location1.getLongitude());
        return distanceBetween(point1, point2);
    }
    // Calculate distance between two GPS points using the spherical law of cosines
    public double distanceBetween(LatLng location1, LatLng location2) {

        // Also writes both estimates into the static distanceResult, which every call overwrites.
        double lat1 = location1.latitude;
        double lon1 = location1.longitude;
        double lat2 = location2.latitude;
        double lon2 = location2.longitude;

        // Convert degrees to radians
        double lat1Rad = (lat1 / 180.0) * Math.PI;
        double lon1Rad = (lon1 / 180.0) * Math.PI;
        double lat2Rad = (lat2 / 180.0) * Math.PI;
        double lon2Rad = (lon2 / 180.0) * Math.PI;

        // Spherical law of cosines for great-circle distance
        double cosAngle = Math.sin(lat1Rad) * Math.sin(lat2Rad) +
                Math.cos(lat1Rad) * Math.cos(lat2Rad) * Math.cos(lon2Rad - lon1Rad);

        // Ensure cosAngle is within valid range
        if (cosAngle > 1) cosAngle = 1.0;
        if (cosAngle < -1) cosAngle = -1.0;

        // The clamp matters because acos of a rounding error just above 1 would give NaN; acos
        // returns 0 to π, so the distance is never negative.
        double distanceInRadians = Math.acos(cosAngle);
        // Convert radians to meters
        double distanceInMeters = distanceInRadians * EARTH_RADIUS_M;

        // Also calculate a flat approximation in meters from the degree deltas
        double deltaLat = lat1 - lat2;
        double deltaLon = lon1 - lon2;
        // Treats a longitude degree as long as a latitude degree, so away from the equator
        // east-west spans come out longer than the great-circle value.
        double degreeDistance = Math.sqrt(deltaLat * deltaLat + deltaLon * deltaLon) * METERS_PER_DEGREE;

        distanceResult[1] = degreeDistance;
        distanceResult[0] = Math.abs(distanceInMeters);

        return Math.abs(distanceInMeters);
    }


    /**
     * Static copy of the same computation that only fills distanceResult and returns nothing; read
     * the result with getDistanceResult.
     */
    public static void storeDistance(LatLng location1, LatLng location2) {

        double lat1 = location1.latitude;
        double lon1 = location1.longitude;
        double lat2 = location2.latitude;
        double lon2 = location2.longitude;

        // Convert degrees to radians
        double lat1Rad = (lat1 / 180.0) * Math.PI;
        double lon1Rad = (lon1 / 180.0) * Math.PI;
        double lat2Rad = (lat2 / 180.0) * Math.PI;
        double lon2Rad = (lon2 / 180.0) * Math.PI;

        // Spherical law of cosines for great-circle distance
        double cosAngle = Math.sin(lat1Rad) * Math.sin(lat2Rad) +
                Math.cos(lat1Rad) * Math.cos(lat2Rad) * Math.cos(lon2Rad - lon1Rad);

        // Ensure cosAngle is within valid range
        if (cosAngle > 1) cosAngle = 1.0;
        if (cosAngle < -1) cosAngle = -1.0;

        double distanceInRadians = Math.acos(cosAngle);
        // Convert radians to meters
        double distanceInMeters = distanceInRadians * EARTH_RADIUS_M;

        // Also calculate a flat approximation in meters from the degree deltas
        double deltaLat = lat1 - lat2;
        double deltaLon = lon1 - lon2;
        double degreeDistance = Math.sqrt(deltaLat * deltaLat + deltaLon * deltaLon) * METERS_PER_DEGREE;

        distanceResult[1] = degreeDistance;
        distanceResult[0] = Math.abs(distanceInMeters);
    }
    //================================================================================
    // ── Getters for debug/telemetry (read-only views) ─────────────────────────────

    public static double[] getDistanceResult() {
        // Returns the shared array itself, so a caller sees the values of later calls.
        return distanceResult;
    }
    public int getState() {
        return state;
    }
    public int getWalkFlag() {
        return walkFlag;
    }
    public int getApproachFlag() {
        return approachFlag;
    }
    /**
     * Truncated to whole meters; -1 when the last tick had no fix or a cell-based car point.
     */
    public int getPrevDistance() {
        return (int)prevDistance;
    }
    /**
     * Returns 1 once per recorded event and clears it, so a second call returns 0; events recorded
     * twice before a read merge into one.
     */
    public  int consumeEvent() {
        if (eventPending == 1) {
            eventPending = 0;
            return 1;
        }
        return 0;
    }
    public  int getCandidateValue() {
        return (int) candidateValue;
    }
    /**
     * 1 while any GPS ticks remain.
     */
    public  int isGpsRequested() { return gpsRequestTicks > 0 ? 1 : 0; }
    public  int getGpsTicks() { return gpsRequestTicks; }
    public int getTrend() {
        return (int)trend;
    }
    /**
     * e.g. 300 GPS-on out of 1200 total gives 25; the multiply is done in long before dividing.
     */
    public int getGpsUsagePercent() {
        if (totalSamples == 0) totalSamples = 1;
        return (int) (gpsOnSamples * 100L / totalSamples);
    }
    public long getGpsOnSamples() {
        return gpsOnSamples;
    }
    public  long getTotalSamples() {
        return totalSamples;
    }
    /**
     * -1000 after clearCarPoint.
     */
    public double getCarLatitude() {
        return carPoint.latitude;
    }
    public double getCarLongitude() {
        return carPoint.longitude;
    }
    public  double getLastApproachLatitude() { return lastApproachPoint.latitude; }
    public double getLastApproachLongitude() {
        return lastApproachPoint.longitude;
    }
    public  int getSampleCount() { return sampleCount; }
    public  long getStateElapsedSec() { return stateElapsedSec; }
    /**
     * Average fix accuracy after confirmation, the running sum while collecting in state 2, or -1
     * for a cell-based point.
     */
    public  long getParkingAccuracyValue() {
        return parkingAccuracy;
    }
    public long getPeakCount() {
        return peakCount;
    }
    public long getDriveScore() {
        return driveScore;
    }
    public int getLastDistance() {
        return lastDistance;
    }
    public  int getCellDistance() { return cellDistance; }
    public  int getNewFixFlag() { return newFixFlag; }
    public  boolean isStable() {
        return stableFlag;
    }
    public  int getApproachBlockTicks() { return approachBlockTicks; }
    public int getApproachReason() {
        return approachReason;
    }
    /**
     * Clamped at 0 once the estimated walking deadline has passed, and 0 before any estimate.
     */
    public long getWalkRemainingMillis() {
        long walkRemaining = walkDeadlineMillis - System.currentTimeMillis();
        if (walkRemaining < 0) walkRemaining = 0;
        return walkRemaining;
    }
    /**
     * Negative once the network window has lapsed.
     */
    public  int getNetworkRemainingMillis() {
        return (int) (networkUntilMillis - System.currentTimeMillis());
    }

    public  int getParkingAccuracy() { return parkingAccuracy; }
    public  double getNetworkDistance() { return networkDistance; }
    public  int getIdleTicks() { return idleTicks; }
    public  int getRequiredCells() {
        return requiredCells;
    }
    // ── Setters/toggles for runtime configuration ─────────────────────────────────

    public  void setApproachEnabled(boolean enableApproach) {
        approachEnabled = enableApproach;
        if  ((MobilityService.debugFlags & MobilityService.FLAG_ALGO_DEBUG) > 0) {
            Log.i("ALG", "set approach " + enableApproach);
        }
    }

    /**
     * Wi-Fi on blocks driving GPS requests and approach detection from the next update.
     */
    public  void setWifiState(boolean wifi) {
        wifiOn = wifi;
        if  ((MobilityService.debugFlags & MobilityService.FLAG_ALGO_DEBUG) > 0) {
            Log.i("ALG", "set wifi state " + wifi);
        }
    }


    public  Boolean getWifiState() {
        return this.wifiOn;
    }
    /**
     * Takes effect on the next update and changes the cell nearness, walking estimate and trend
     * radius together.
     */
    public  void setApproachDistance(int meters) {
        approachDistance = meters;
        if  ((MobilityService.debugFlags & MobilityService.FLAG_ALGO_DEBUG) > 0) {
            Log.i("ALG", "set setApproachDistance " + meters);
        }
    }

    /**
     * Only appears in statusText.
     */
    public  void setRunInterval(int interval) {
        runInterval = interval;
        if  ((MobilityService.debugFlags & MobilityService.FLAG_ALGO_DEBUG) > 0) {
            Log.i("ALG", "set setRunInterval " + interval);
        }

    }

    /**
     * Marks the car point with -1000 so update stops computing cellDistance, and zeroes
     * sampleCount so state 2 seeds a fresh centroid; the sums and parkingAccuracy are overwritten
     * at that seeding.
     */
    public void clearCarPoint () {
        carPoint.latitude = -1000.0;
        carPoint.longitude = -1000.0;
        sampleCount = 0;
    }
}

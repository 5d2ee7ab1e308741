/*
 * Runs a long-lived Android background service. It repeatedly samples motion, location, Bluetooth,
 * cell and charger data, feeds them to a parking state machine, and turns its state changes into
 * sounds, notifications and server reports. onCreate builds the shared static state (StateData,
 * LocationState, LogFiles, MessengerHub), restores persisted values, registers receivers and
 * sensor listeners, and posts a start task. A repeating alarm broadcasts to
 * AlgorithmIntentReceiver, and intents carrying the ALGORITHM or service action run one mainLoop
 * pass in onStartCommand. Most state is static and only valid after onCreate, so static helpers
 * such as playSound, sendReport or the alarm schedulers need it to have run first. Bound clients
 * talk through a Messenger and get a serialized status snapshot about every five seconds.
 */
package fenronor.pd.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;

import com.fenronor.service.babyreminder.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.UUID;

import app.core.AccelerometerListener;
import app.core.AlgorithmIntentReceiver;
import app.core.AppLogTags;
import app.core.Barometer;
import app.core.BatteryReceiver;
import app.core.BtConnectReceiver;
import app.core.BtDisconnectReceiver;
import app.core.ClientMessageHandler;
import app.core.DestinationPredictor;
import app.core.DisplayMode;
import app.core.GeneralDataStore;
import app.core.LatLng;
import app.core.GeoUtils;
import app.core.GpsStatusListener;
import app.core.LocationUpdateListener;
import app.core.LocationUpdater;
import app.core.MessageReporter;
import app.core.MotionDetector;
import app.core.NavigationActivity;
import app.core.ParkingAlgorithm;
import app.core.ParkingSpot2;
import app.core.ParkingSpots;
import app.core.PrefsStore;
import app.core.ReverseGeocoder;
import app.core.ScreenReceiver;
import app.core.SendToAllTask;
import app.core.ServerQueryTask;
import app.core.ServiceConfig;
import app.core.ServiceStartRunnable;
import app.core.SpeedCameraAlerter;
import app.core.StateStore;
import app.core.WavRecorder;
import app.core.WifiStateReceiver;

/**
 * service that runs the main algorithm in the background
 */
@ServiceConfig(
    key = MobilityService.SERVER_KEY_A,
    displayMode = DisplayMode.TOAST,
    toastTextId = R.id.imageView1
)
public class MobilityService extends Service {
    /**
     * Passed as the key of the ServiceConfig annotation on this class, which onCreate reads
     * reflectively and hands to AppLogTags.init. SERVER_KEY_B holds identical text, and the C to F
     * keys are further fixed strings kept alongside it. The annotation needs a compile-time
     * constant, which is why this is a static final literal.
     */
    public static final String SERVER_KEY_A = "dG5DV05jUTItWG5uSzJWOWJlQldHcWc6MQ";
    public static final String SERVER_KEY_B = "dG5DV05jUTItWG5uSzJWOWJlQldHcWc6MQ";
    /**
     * Created in onCreate from appContext. Its restoreState, saveState and handleCommand calls
     * only happen while barometerEnabled is true. The status line and the CSV log read the static
     * Barometer altitude, elevation and pressure fields on every pass regardless.
     */
    public static Barometer barometer;
    public static final String LOG_TAG = "FenronorPD";
    /**
     * Rolling list of traffic samples gathered by mainLoop while the algorithm is in state 1 with
     * a fresh GPS fix. One sample is appended per reportSampleTime seconds, and at most one old
     * entry is dropped per append once it falls outside reportPeriod. The list is handed to
     * reportClient when a traffic report is due.
     */
    public static List<MessageReporter.TrafficSample> trafficReports;
    public static final int DEFAULT_REPORT_INTERVAL = 60;
    public static final int DEFAULT_RETRY_COUNT = 2;
    /**
     * Source of the device identifier used by sendReport. It is only assigned near the end of
     * onCreate, so sendReport relies on onCreate having finished.
     */
    private static PrefsStore deviceInfoSource;
    private static LogFiles logFiles;
    private static LocationState locationState;
    private static final int MODE_ON = 1;
    private static final int MODE_OFF = 0;
    private static final int MODE_UNKNOWN = -1;
    public static final String SERVER_KEY_C = "dGZkc29BVmlmSFF5QTVvc3ppcFZpWEE6MQ";
    public static final int DEFAULT_PERIOD_SECONDS = 30;
    public static final String SERVER_KEY_D = "dDBnRC1JX3RQcWtMd3l5QWJsZ0tkaEE6MQ";
    /**
     * Keys into soundIds for playSound and playSoundForce. initSounds maps each key to a clip
     * loaded into soundPool, using the literal 2 for the speed-on clip. A key with no loaded clip
     * has no map entry.
     */
    public static final int SOUND_SPEED_OFF = 1;
    private static SoundPool soundPool;
    public static Context appContext;
    public static final int SOUND_DINGDING = 5;
    public static final int SOUND_LOCK_BEEP = 9;
    public static StateData stateData;
    private static ParkingSpots parkingSpots;
    public static final String SERVER_KEY_E = "dDFxRFBHbEp0d3FCUG9PRW9MRDQwV1E6MQ";
    public static final int SOUND_SNOOZE = 6;
    public static final int SOUND_DRIVING = 10;
    static WavRecorder eventWriter;
    private static MessengerHub messengerHub;
    private static HashMap<Integer, Integer> soundIds;
    public static final String SERVER_KEY_F = "dDVSYlVDcnV2NzBtX0c1UmJUeU5CRXc6MQ";
    public static final int SOUND_CAR_EXIT = 3;
    public static final int SOUND_START_SLEEP = 7;
    public static final int SOUND_ZIP_HIT = 11;
    private static String logTimestamp;
    private static MessageReporter reportClient;
    public static final int SOUND_GPS_ERROR = 4;
    public static final int SOUND_STOP_SLEEP = 8;
    public static final int SOUND_RADAR = 12;
    /**
     * Bit masks tested against debugFlags with a bitwise and, so each feature is on when its bit
     * is set. Every value is a distinct power of two, so they combine: debugFlags = 2 | 4 = 6
     * turns on sounds and general logging but leaves log files off. debugFlags starts at 0, which
     * turns all of them off.
     */
    public static int FLAG_LOG_FILE = 1;
    public static int FLAG_SOUND = 2;
    public static int FLAG_GENERAL_LOG = 4;
    public static int FLAG_ALGO_LOG = 8;
    public static int FLAG_NAV_DEBUG = 16;
    public static int FLAG_SPEEDCAM_DEBUG = 32;
    public static int FLAG_DEBUG = 64;
    public static int FLAG_MSG_TRACE = 128;
    public static int FLAG_ALGO_DEBUG = 256;
    public static int DEBUG_LOG = 512;
    public static int FLAG_LOG = 1024;
    public static int FLAG_MESSENGER_DEBUG = 2048;
    public static int FLAG_CAMERA_LOG = 4096;
    public static int FLAG_APPROACH = 8192;
    /**
     * When true, onCreate starts NavLoadTask to load the destination predictor. mainLoop then
     * launches a prediction on car exit and on qualifying approaches, and records parking events
     * with the predictor.
     */
    public static boolean predictionEnabled = false;
    /**
     * Static build switch, separate from the StateData field of the same name. While true,
     * checkSpeedCamFile returns at once and playSound and playSoundForce stay silent unless
     * projectxBuild is also set. It also makes onCreate copy the pois assets and allows the
     * app/phone status line in mainLoop.
     */
    public static boolean snoozeBabyNotification = true;
    /**
     * Build variant switches read by LogFiles.buildVersionLabel, which tests them in a fixed order
     * so the last true one picks the label. toparkBuild and projectxBuild also rewrite basePackage
     * there. With these defaults only babyBuild is set; prBuild also changes the depart
     * notification target and the status text.
     */
    public static boolean projectxBuild = false;
    public static boolean telmapBuild = false;
    public static boolean ndriveBuild = false;
    public static boolean proxBuild = false;
    public static boolean sygicBuild = false;
    public static boolean infoRxBuild = false;
    public static boolean startAppBuild = false;
    public static boolean toparkBuild = false;
    public static boolean prBuild = false;
    public static boolean babyBuild = true;
    /**
     * Gates every barometer call in this class: restore at start, START on each pass, RESET on
     * entering state 2, and save together with the other state.
     */
    private static boolean barometerEnabled = false;
    /**
     * When true, computeDeviceId returns defaultProfileId instead of hashing device identifiers.
     * mainLoop and sendKeepAlive then skip every reportClient.startReporting call; sendReport is
     * not affected.
     */
    public static boolean reportsDisabled = false;

    public static String carProfileId1 = "ffffffff-ddb0-cd8d-ffff-fffff5fdd15c";
    public static String carProfileId2 = "ffffffff-dfc1-f042-ffff-fffff5fdd15c";
    public static String carProfileId3 = "00000000-3082-252a-262e-cdc36acb0dd7";
    public static String carProfileId4 = "ffffffff-c99c-5e23-5c4e-473a6acb0dd7";
    public static String carProfileId6 = "00000000-7eed-8110-ffff-ffff978247da";
    public static String carProfileId7 = "00000000-3204-0eb2-c211-7d76062f5a20";
    public static String carProfileId8 = "00000000-4354-174c-17ef-a9064529e1cd";
    public static String carProfileId9 = "00000000-1252-9d04-5efa-bc7a043fe2da";
    public static String carProfileId5 = "ffffffff-9571-1282-ffff-ffffe7c79778";
    public static String carProfileId10 = "ffffffff-8f55-d3fe-ffff-ffffdc67e895";
    public static String carProfileId11 = "00000000-1ba6-3980-ffff-ffffb2776349";
    public static String carProfileId12 = "ffffffff-9df3-f41d-4ce5-5825062ede26";
    public static String carProfileId13 = "ffffffff-9f7e-47c1-8b69-210664111391";
    public static String carProfileId14 = "ffffffff-f6d9-d71f-c211-7d767fd72baa";
    public static String fallbackProfileId = "00000000-7ffd-b96c-2c0c-a35c062f5a63";
    public static String carProfileId17 = "00000000-1b83-b62b-ffff-fffff5fdd15c";
    public static String carProfileId16 = "00000000-3082-252a-262e-cdc36acb0dd7";
    public static String carProfileId17Alt = "00000000-6bb0-a0ff-08f0-6ad143801cd1";
    /**
     * Identifier returned by computeDeviceId when reportsDisabled is set. It starts as the same
     * string object as fallbackProfileId. The carProfileId strings above are fixed identifier
     * texts in the same UUID form.
     */
    public static String defaultProfileId = MobilityService.fallbackProfileId;

    /**
     * Bit set of the FLAG_ constants. A value of 0 makes buildVersionLabel append 's' instead of
     * 'd'. Any nonzero value also lets the LAUNCH_ navigator actions start a prediction task.
     */
    public static int debugFlags = 0;
    /**
     * Package probed by checkSpeedCamFile and used as the target package of the speed camera
     * notification's tap intent. buildVersionLabel overwrites it for the topark and projectx
     * builds, so its value depends on that method having run.
     */
    public static String basePackage = "com.fenronor";
    public static boolean internalStorage = false;
    private static SpeedCameraAlerter speedCamDetector = null;
    /**
     * Built during class initialization, so it binds to the looper of whichever thread first
     * initializes this class. serviceStartTask and sendToAllTask are posted to it and run on that
     * thread.
     */
    static final Handler mainHandler = new Handler();
    public static String versionName = "";
    /**
     * Diagnostics shown in the algorithm status line. exceptionCount grows with each caught
     * exception that records itself, and lastException names the place of the latest one.
     */
    public static int exceptionCount = 0;
    public static int totalTrials = 0;
    public static String lastException = "";
    /**
     * Last thread started by sendReport. Each call replaces the reference with a new thread, so
     * earlier report threads are no longer reachable from here.
     */
    private static Thread workerThread = null;
    /**
     * CSV rows appended by mainLoop while FLAG_LOG_FILE is set. They are handed to the log writer
     * at most once per minute and then cleared. They are also attached to the diagnostic report
     * sent when a park position is zero or NaN.
     */
    private static String logBuffer = "";
    private static long lastLogFlush = 0L;
    private static boolean parkingSpotsEnabled = false;
    private static int debugPredictionMode = 0;
    /**
     * Period of the repeating alarm in seconds, set to 1, 15, 30 or 60 by the scheduleAlarm
     * methods and 0 until one of them runs. mainLoop passes it to navAlgorithm.update and adds it
     * to logWrites on each flush.
     */
    public static int loopIntervalSeconds = 0;
    /**
     * Single detector and state machine shared by the whole process, created at class load. On
     * each service start initAlgorithmServices re-initializes them and loadAlgoState seeds the
     * algorithm from stored values.
     */
    private static MotionDetector motionDetector = new MotionDetector();
    private static ParkingAlgorithm navAlgorithm = new ParkingAlgorithm();
    /**
     * One-shot event flags raised during a mainLoop pass and cleared by the report block at its
     * end. That block handles at most one per pass, in the order approach, parked, depart,
     * traffic. A flag not handled stays set for a later pass, and while set it also stops its own
     * event from being raised again.
     */
    private static boolean parkedReported = false;
    private static boolean departReported = false;
    private static boolean approachReported = false;
    private static boolean trafficReported = false;
    private static int stallCounter = 0;
    /**
     * Clock minute of the last state save. mainLoop saves only when the current minute differs, so
     * with the 30-second check the state is written about once a minute.
     */
    private static int lastMinute = -1;
    /**
     * Status snapshot filled throughout mainLoop. Its serialized form goes to bound clients every
     * five seconds and is also returned by getStatusDump.
     */
    private static StateStore statusLog = new StateStore();
    /**
     * Obtained in onCreate. The scheduleAlarm methods and cancelAlarm dereference it, so they need
     * onCreate to have run.
     */
    static AlarmManager alarmManager = null;
    private static long serviceStartTime = 0L;
    private static int logWrites = 0;
    private static int parkCount = 0;
    /**
     * Whether the GPS and network providers exist and are enabled in settings, refreshed on each
     * mainLoop pass. getBestLastLocation only asks an enabled provider, and sendKeepAlive reports
     * both as 1 or 0.
     */
    private static boolean gpsEnabled = true;
    private static boolean networkEnabled = true;
    private static String dataStatus = " - Data: Off";
    /**
     * Elapsed-realtime stamp of the last network listener restart; mainLoop restarts the listener
     * at most once per 30 seconds.
     */
    private static long lastGpsRetry = 0L;
    /**
     * Short text from evaluateBtDevice describing the last Bluetooth device judged, shown in the
     * charger status line. setBtStatus lets helpers replace it.
     */
    private static String btStatus = "none";
    private static boolean sleepModeOn = false;
    /**
     * Wall-clock time when the algorithm last entered state 2. countRecentParkCalls counts calls
     * made from five minutes before it. Park-app use recorded more than five minutes before it is
     * forgotten when it is set.
     */
    private static long lastMaybeParked = 0L;
    /**
     * Park-app bookkeeping persisted across restarts. parkAppUsed counts separate sightings of the
     * parking app in front, lastAppPark is the wall time of the last sighting, and parkPhoneCalls
     * holds the latest count from countRecentParkCalls.
     */
    private static long lastParkAppBytes = -1L;
    private static int parkAppUsed = 0;
    private static int parkPhoneCalls = 0;
    private static long lastAppPark = 0L;
    /**
     * True from the start of onCreate until onDestroy has finished closeService; kept as a boxed
     * Boolean.
     */
    public static Boolean serviceRunning = false;
    /**
     * Persistent key/value store obtained in onCreate. loadAlgoState and loadStateVars read it,
     * the save helpers write to it, and mainLoop calls save after saveStateVars. Key strings must
     * match exactly between load and save.
     */
    private static GeneralDataStore mStateStore = null;
    /**
     * Assigned from a background thread by NavLoadTask, so it stays null until that load ends.
     * launchNavigator checks for null; the parked branch of mainLoop calls it whenever
     * predictionEnabled is true.
     */
    private static DestinationPredictor destinationPredictor = null;
    /**
     * Stream limit for soundPool: 13 when FLAG_SOUND is set at initSounds, otherwise lowered to 3
     * there.
     */
    public static int soundPoolMaxStreams = 13;
    private static Thread soundThread = null;
    /**
     * Posted on mainHandler after each status refresh, so it runs on that handler's thread rather
     * than on the caller's.
     */
    static final Runnable sendToAllTask = new SendToAllTask();
    /**
     * Per-instance values that helper classes reach through the static get/set pairs below. Those
     * helpers hold a service reference rather than direct access to these private fields.
     */
    private long lastNavCheck;
    private String fastAccBuffer = "";
    private String fastOrigBuffer = "";
    private long fastAccTime = 0L;
    private long fastOrigTime = 0L;
    SharedPreferences.Editor prefs;
    private String currentBtName = "";
    private String previousBtName = "";
    private long btTimestamp = 0L;
    private long cellTimestamp = 0L;
    /**
     * Bluetooth statistics keyed by device name, each value a one-element long array used as a
     * mutable counter; evaluateBtDevice computes count[0] * 100 / total[0]. Both maps are created
     * in onCreate before initStateVariables, because loadStateVars seeds them with the last car
     * device.
     */
    private HashMap<String, long[]> btTotals = null;
    private HashMap<String, long[]> btCounts = null;
    private String lastParkedBt = null;
    private long lastBtEventTime = 0L;
    /**
     * Posted on mainHandler one second after onCreate has finished its setup.
     */
    final Runnable serviceStartTask = new ServiceStartRunnable(this);

    /**
     * Only logs. All setup happens in onCreate, after the framework has attached a context.
     */
    public MobilityService() {
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, getClass().getName() + " ctor");
    }

    /**
     * Static accessors take the service as an explicit argument so helper classes in app.core can
     * reach private instance fields. They read or write the field directly, with no checks.
     */
    public static String getCurrentBtName(MobilityService service) {
        return service.currentBtName;
    }

    public static void setCurrentBtName(MobilityService service, String name) {
        service.currentBtName = name;
    }

    public static String getPreviousBtName(MobilityService service) {
        return service.previousBtName;
    }

    public static void setPreviousBtName(MobilityService service, String name) {
        service.previousBtName = name;
    }

    public static long getBtTimestamp(MobilityService service) {
        return service.btTimestamp;
    }

    public static void setBtTimestamp(MobilityService service, long time) {
        service.btTimestamp = time;
    }

    public static long getCellTimestamp(MobilityService service) {
        return service.cellTimestamp;
    }

    public static void setCellTimestamp(MobilityService service, long time) {
        service.cellTimestamp = time;
    }

    /**
     * Return the process-wide objects. logFiles and locationState are null until onCreate assigns
     * them; the motion detector, algorithm and status log exist from class load.
     */
    public static LogFiles getLogFiles() {
        return logFiles;
    }

    public static LocationState getLocationState() {
        return locationState;
    }

    public static MotionDetector getMotionDetector() {
        return motionDetector;
    }

    public static ParkingAlgorithm getNavAlgorithm() {
        return navAlgorithm;
    }

    public static StateStore getStatusLog() {
        return statusLog;
    }

    public static void setLastNavCheck(MobilityService service, long time) {
        service.lastNavCheck = time;
    }

    public static long getLastNavCheck(MobilityService service) {
        return service.lastNavCheck;
    }

    public static String getFastAccBuffer(MobilityService service) {
        return service.fastAccBuffer;
    }

    public static void setFastAccBuffer(MobilityService service, String text) {
        service.fastAccBuffer = text;
    }

    public static String getFastOrigBuffer(MobilityService service) {
        return service.fastOrigBuffer;
    }

    public static void setFastOrigBuffer(MobilityService service, String text) {
        service.fastOrigBuffer = text;
    }

    public static long getFastAccTime(MobilityService service) {
        return service.fastAccTime;
    }

    public static void setFastAccTime(MobilityService service, long time) {
        service.fastAccTime = time;
    }

    public static long getFastOrigTime(MobilityService service) {
        return service.fastOrigTime;
    }

    public static void setFastOrigTime(MobilityService service, long time) {
        service.fastOrigTime = time;
    }

    public static HashMap<String, long[]> getBtTotals(MobilityService service) {
        return service.btTotals;
    }

    public static HashMap<String, long[]> getBtCounts(MobilityService service) {
        return service.btCounts;
    }

    public static String getLastParkedBt(MobilityService service) {
        return service.lastParkedBt;
    }

    public static void setLastParkedBt(MobilityService service, String name) {
        service.lastParkedBt = name;
    }

    public static void setBtStatus(String status) {
        MobilityService.btStatus = status;
    }

    public static long getLastBtEventTime(MobilityService service) {
        return service.lastBtEventTime;
    }

    public static void setLastBtEventTime(MobilityService service, long time) {
        service.lastBtEventTime = time;
    }

    public static boolean isSleepModeOn() {
        return sleepModeOn;
    }

    public static void setSleepModeOn(boolean val) {
        sleepModeOn = val;
    }

    /**
     * Turns speed camera alerts off when the package named by basePackage is not installed. It
     * stops the detector, clears the three speed camera flags and saves them. It runs at the start
     * of every mainLoop pass, but returns at once while the static snoozeBabyNotification is true,
     * which it is by default.
     */
    public static void checkSpeedCamFile() {
        if (snoozeBabyNotification)
            return;

        PackageManager packageManager = appContext.getPackageManager();
        PackageInfo packageInfo = null;
        // getPackageInfo throws NameNotFoundException for a missing package. The empty catch
        // leaves packageInfo null, which is what the next check acts on.
        try {
            packageInfo = packageManager.getPackageInfo(basePackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (packageInfo == null) {
            stopSpeedCamActivity(false);
            stateData.speedCamAlertSetState = false;
            stateData.speedCamAlertSetOnBoot = false;
            stateData.speedCamNotificationOn = false;

            saveBoolean("speedCamAlertSet", stateData.speedCamAlertSetState);
            saveBoolean("isSpeedCamNotificationOn", stateData.speedCamNotificationOn);
            saveBoolean("speedCamAlertSetOnBoot", stateData.speedCamAlertSetOnBoot);

            if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                Log.i("SpeedCameraDebug", "speed cam file not found");
        }
    }

    public static MessengerHub getMessengerHub() {
        return messengerHub;
    }

    /**
     * Clients communicate through the Messenger owned by messengerHub, whose handler is a
     * ClientMessageHandler built with this service. messengerHub is created in onCreate, which the
     * framework runs before binding.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, getClass().getName() + " onBind");
        return messengerHub.messenger.getBinder();
    }

    /**
     * Dispatches on the intent action through a series of independent if statements, each updating
     * StateData, the speed camera detector or the navigator flags. Most settings changed here
     * reach storage at the next periodic saveStateVars, except where saveBoolean is called
     * directly. START_STICKY asks the system to recreate the service after it is killed, possibly
     * with a null intent, which every branch here skips.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        boolean isBoot = false;
        Bundle extras;

        // A boot start is recognised only from the string extra Boot equal to "true"; a boolean
        // extra or any other text leaves isBoot false.
        if (intent != null) {
            extras = intent.getExtras();
            if (extras != null) {
                String str = extras.getString("Boot");
                if (str != null && str.equals("true")) {
                    isBoot = true;
                }
            }
        }

        if (intent != null) {
            // The ALGORITHM action runs the detection loop, one mainLoop pass per intent.
            if (intent.getAction().equals("fenronor.pd.service.intent.action.ALGORITHM")) {
                mainLoop();
            }

            // On a boot start where alerts were on but are not set to survive boot, the alert and
            // notification flags are cleared in memory and the notification removed before the
            // loop runs. The cleared flags reach storage at the next periodic save.
            if (intent.getAction().equals("fenronor.pd.service.MobilityService")) {
                if (stateData.speedCamAlertSetState && isBoot && !stateData.speedCamAlertSetOnBoot) {
                    stateData.speedCamAlertSetState = false;
                    stateData.speedCamNotificationOn = false;
                    cancelSpeedCamNotification(false);
                }
                mainLoop();
            }
        }

        if (intent != null) {
            extras = intent.getExtras();

            // -1000.0 means no car position exists; loadAlgoState uses it as the default. Only a
            // real position opens walking navigation to the car, otherwise an activity says no
            // parking is known. Either way a report is sent.
            if (intent.getAction().equals("fenronor.pd.service.NAVIGATE_TO_CAR")) {
                double lat = navAlgorithm.getCarLatitude();
                double lon = navAlgorithm.getCarLongitude();
                if (lat != -1000.0 && lon != -1000.0) {
                    Intent googleIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("google.navigation:q=" + lat + "," + lon + "&mode=w"));
                    googleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(googleIntent);
                    sendReport("FindMyCar icon pressed (parking exist)");
                } else {
                    Intent noParkingMessage = new Intent();
                    noParkingMessage.setClassName(getPackageName(), "fenronor.pd.service.NoParkingMessage");
                    noParkingMessage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(noParkingMessage);
                    sendReport("FindMyCar icon pressed (no parking)");
                }
            }

            // Each LAUNCH_ action sets one navigator flag from the isOn extra, false when absent,
            // and recomputes approach detection as the OR of all five flags. Turning one flag off
            // keeps approaches enabled while any other is on. A prediction task starts only when
            // the flag was turned on and debugFlags is nonzero.
            if (intent.getAction().equals("fenronor.pd.service.LAUNCH_TELMAP_NAV") && extras != null) {
                if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                    Log.i(LOG_TAG, "onstart called  -  " + intent.getAction() + " " + extras.getBoolean("isOn", false));

                stateData.launchTelmapOnBt = extras.getBoolean("isOn", false);
                navAlgorithm.setApproachEnabled(stateData.launchWazeOnBt || stateData.launchTelmapOnBt
                        || stateData.launchSygicOnBt || stateData.launchNdriveOnBt || stateData.launchGoogleOnBt);
                if (stateData.launchTelmapOnBt && debugFlags > 0) {
                    startPredictionTask();
                }
            }

            if (intent.getAction().equals("fenronor.pd.service.LAUNCH_NDRIVE_NAV") && extras != null) {
                if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                    Log.i(LOG_TAG, "onstart called  -  " + intent.getAction() + " " + extras.getBoolean("isOn", false));

                stateData.launchNdriveOnBt = extras.getBoolean("isOn", false);
                navAlgorithm.setApproachEnabled(stateData.launchWazeOnBt || stateData.launchTelmapOnBt
                        || stateData.launchSygicOnBt || stateData.launchNdriveOnBt || stateData.launchGoogleOnBt);
                if (stateData.launchNdriveOnBt && debugFlags > 0) {
                    startPredictionTask();
                }
            }

            if (intent.getAction().equals("fenronor.pd.service.LAUNCH_GOOGLE_NAV") && extras != null) {
                if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                    Log.i(LOG_TAG, "onstart called  -  " + intent.getAction() + " " + extras.getBoolean("isOn", false));

                stateData.launchGoogleOnBt = extras.getBoolean("isOn", false);
                navAlgorithm.setApproachEnabled(stateData.launchWazeOnBt || stateData.launchTelmapOnBt
                        || stateData.launchSygicOnBt || stateData.launchNdriveOnBt || stateData.launchGoogleOnBt);
                if (stateData.launchGoogleOnBt && debugFlags > 0) {
                    startPredictionTask();
                }
            }

            if (intent.getAction().equals("fenronor.pd.service.LAUNCH_WAZE_NAV") && extras != null) {
                if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                    Log.i(LOG_TAG, "onstart called  -  " + intent.getAction() + " " + extras.getBoolean("isOn", false));

                stateData.launchWazeOnBt = extras.getBoolean("isOn", false);
                navAlgorithm.setApproachEnabled(stateData.launchWazeOnBt || stateData.launchTelmapOnBt
                        || stateData.launchSygicOnBt || stateData.launchNdriveOnBt || stateData.launchGoogleOnBt);
                if (stateData.launchWazeOnBt && debugFlags > 0) {
                    startPredictionTask();
                }
            }

            if (intent.getAction().equals("fenronor.pd.service.LAUNCH_SYGIC_NAV") && extras != null) {
                if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                    Log.i(LOG_TAG, "onstart called  -  " + intent.getAction() + " " + extras.getBoolean("isOn", false));

                stateData.launchSygicOnBt = extras.getBoolean("isOn", false);
                navAlgorithm.setApproachEnabled(stateData.launchWazeOnBt || stateData.launchTelmapOnBt
                        || stateData.launchSygicOnBt || stateData.launchNdriveOnBt || stateData.launchGoogleOnBt);
                if (stateData.launchSygicOnBt && debugFlags > 0) {
                    startPredictionTask();
                }
            }

            // Both debug actions set debugPredictionMode before starting a prediction.
            // launchNavigator reads it to choose deduplication (2) or filtering and to label its
            // report, then resets it to 0.
            if (intent.getAction().equals("fenronor.pd.service.DEBUG_PREDICTION")) {
                debugPredictionMode = 1;
                startPredictionTask();
            }

            if (intent.getAction().equals("fenronor.pd.service.DEBUG_PREDICTION_FULL")) {
                debugPredictionMode = 2;
                startPredictionTask();
            }

            if (intent.getAction().equals("fenronor.pd.service.SET_SPEEDCAM_SOUND") && extras != null) {
                if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                    Log.e(LOG_TAG, "onstart called  -  " + intent.getAction() + " " + extras.getString("speedcamerasound"));

                // A null language leaves both the detector and the stored setting unchanged. A
                // running detector first has its sound stopped and then takes the new language;
                // stateData keeps it for the next detector and the next save.
                String language = extras.getString("speedcamerasound");
                if (language != null) {
                    if (speedCamDetector != null) {
                        speedCamDetector.stopSound(appContext);
                        speedCamDetector.setSoundLanguage(language);
                    }
                    stateData.speedCamSound = language;
                }
            }

            if (intent.getAction().equals("fenronor.pd.service.SET_SPEEDCAM_ALERT_OVER") && extras != null) {
                if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                    Log.e(LOG_TAG, "onstart called  -  " + intent.getAction() + " " + extras.getString("isOn"));

                // getBoolean without a default returns false when the isOn extra is missing.
                stateData.speedCamAlertOver = extras.getBoolean("isOn");
            }

            if (intent.getAction().equals("fenronor.pd.service.SET_CLIENT_VERSION") && extras != null) {
                if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                    Log.e(LOG_TAG, "onstart called  -  " + intent.getAction() + " " + extras.getString("version"));

                String version = extras.getString("version");
                if (version != null) {
                    // Attached to every parking, keep-alive and traffic report; a missing extra
                    // keeps the previous value.
                    stateData.clientVersion = version;
                }
            }

            if (intent.getAction().equals("fenronor.pd.service.PLAY_SPEEDCAM_SOUND") && extras != null) {
                if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                    Log.e(LOG_TAG, "onstart called  -  " + intent.getAction() + " " + extras.getString("speedcamerasound"));

                // Plays a sample for the chosen language only while a detector exists; otherwise
                // the request is ignored.
                String language = extras.getString("speedcamerasound");
                if (language != null && speedCamDetector != null) {
                    speedCamDetector.stopSound(appContext);
                    speedCamDetector.playSoundForLanguage(appContext, language);
                }
            }

            if (intent.getAction().equals("fenronor.pd.service.CANSEL_PLAY_SPEEDCAM_SOUND") && extras != null) {
                if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                    Log.e(LOG_TAG, "onstart called  -  " + intent.getAction() + " " + extras.getString("speedcamerasound"));

                if (speedCamDetector != null) {
                    speedCamDetector.stopSound(appContext);
                }
            }

            if (intent.getAction().equals("fenronor.pd.service.SET_SPEEDCAM_BOOT") && extras != null) {
                if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                    Log.e(LOG_TAG, "onstart called  -  " + intent.getAction() + " " + extras.getBoolean("alertOnBoot"));

                // Defaulting to the current value means an intent without alertOnBoot leaves the
                // setting as it was. The value is saved immediately.
                stateData.speedCamAlertSetOnBoot = extras.getBoolean("alertOnBoot", stateData.speedCamAlertSetOnBoot);
                saveBoolean("speedCamAlertSetOnBoot", stateData.speedCamAlertSetOnBoot);
            }

            // isOn true creates the detector through startSpeedCamActivity, which does nothing if
            // one already exists. firstRun is passed along and then cleared and saved after the
            // first activation. isOn false or missing stops the detector.
            if (intent.getAction().equals("fenronor.pd.service.ACTIVATE_SPEEDCAM") && extras != null) {
                boolean isOn = extras.getBoolean("isOn", false);
                String fileName = extras.getString("fileName");
                if (isOn) {
                    if ((debugFlags & FLAG_GENERAL_LOG) > 0) {
                        Log.i("SpeedCameraDebug", "broadcast firstRun is " + stateData.firstRun);
                        Log.i("SpeedCameraDebug", "broadcast extra fileName " + fileName);
                        Log.i("FenronorPDCameras", "start speed cam from broadcast, file is " + fileName);
                    }

                    startSpeedCamActivity(appContext, stateData.firstRun, fileName);

                    if (stateData.firstRun) {
                        stateData.firstRun = false;
                        saveBoolean("firstRun", stateData.firstRun);
                    }
                } else {
                    stopSpeedCamActivity(true);
                }
            }

            // With notificationOn set, the notification is drawn only if alerts are active. The
            // charger form is used when the charger code is 0 or 3 (charging or full), the red
            // form otherwise. The wanted flag is set even when nothing is drawn, so a later
            // refresh can show it, and it is saved either way.
            if (intent.getAction().equals("fenronor.pd.service.SET_SPEEDCAM_NOTIFICATION") && extras != null) {
                if (extras.getBoolean("notificationOn", false)) {
                    if (stateData.speedCamAlertSetState) {
                        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                            Log.i("SpeedCameraDebug", "SpeedCamNotification");
                        if (StateData.getChargerStatus(stateData) != 0 && StateData.getChargerStatus(stateData) != 3) {
                            showSpeedCamNotification(false, false);
                        } else {
                            showSpeedCamNotification(true, false);
                        }
                    }
                    stateData.speedCamNotificationOn = true;
                } else {
                    if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                        Log.i("SpeedNot", "notification off");
                    cancelSpeedCamNotification(false);
                    stateData.speedCamNotificationOn = false;
                }
                saveBoolean("isSpeedCamNotificationOn", stateData.speedCamNotificationOn);
            }

            // A new camera file resets a running detector; without a detector the action is
            // ignored.
            if (intent.getAction().equals("fenronor.pd.service.SPEEDCAM_FILE_UPDATE") && extras != null
                    && extras.getBoolean("isNew", false) && speedCamDetector != null) {
                speedCamDetector.resetDetector();
            }

            if (intent.getAction().equals("fenronor.pd.service.SET_PARK_SERVICE_STATE") && extras != null) {
                stateData.parkServiceActive = extras.getBoolean("isActive", false);
            }

            // Replaces all parking reminder settings from the extras. Any missing extra resets
            // that setting to its default: false, or hours 6 and 10 for the baby alert window.
            if (intent.getAction().equals("fenronor.pd.service.SET_PARKING_REMINDER") && extras != null) {
                stateData.showParkingNotification = extras.getBoolean("ShowParkingNotification", false);
                stateData.showDepartNotification = extras.getBoolean("ShowDepartNotification", false);
                stateData.showBabyNotification = extras.getBoolean("ShowBabyNotification", false);
                stateData.snoozeBabyNotification = extras.getBoolean("SnoozeBaby", false);
                stateData.babyAlertStart = extras.getInt("start_hour", 6);
                stateData.babyAlertEnd = extras.getInt("end_hour", 10);
                stateData.appParkEnabled = extras.getBoolean("AppParkNotification", false);
                stateData.phoneParkEnabled = extras.getBoolean("PhoneParkNotification", false);
                stateData.parkByIntent = extras.getBoolean("ControlByIntent", false);

                // App or phone triggers stay enabled only with a non-empty name or number; an
                // empty value turns the trigger back off, and a disabled trigger clears its value.
                // This keeps isParkingAppInFront from matching an empty name, which every
                // component string contains.
                if (stateData.appParkEnabled) {
                    stateData.parkAppName = extras.getString("ParkAppName", "");
                    if (stateData.parkAppName.length() == 0)
                        stateData.appParkEnabled = false;
                } else {
                    stateData.parkAppName = "";
                }

                if (stateData.phoneParkEnabled) {
                    stateData.parkPhoneNumber = extras.getString("ParkPhoneNumber", "");
                    if (stateData.parkPhoneNumber.length() == 0)
                        stateData.phoneParkEnabled = false;
                } else {
                    stateData.parkPhoneNumber = "";
                }
            }

            // Pressing the baby notification stops the 30-second repeat driven by snoozeOn in
            // mainLoop.
            if (intent.getAction().equals("fenronor.pd.service.BABY_NOTIFICATION_PRESSED")) {
                stateData.snoozeOn = false;
            }
        }
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i("PDTest", getClass().getName() + " onStartCommand isBoot: " + isBoot + " isSpeedCamAlertSet: "
                    + stateData.speedCamAlertSetState);
        return START_STICKY;
    }

    /**
     * With FLAG_SOUND set, loads twelve clips found by resource name in the raw folder and maps
     * each SOUND_ key to the id SoundPool.load returns. Otherwise the pool is built with three
     * streams and the map stays empty. SoundPool loads asynchronously, so a clip may not be
     * playable right after this returns.
     */
    public void initSounds() {
        if ((debugFlags & FLAG_SOUND) > 0) {
            soundPool = new SoundPool(soundPoolMaxStreams, AudioManager.STREAM_MUSIC, 100);
            soundIds = new HashMap<Integer, Integer>();
            String packageName = getApplicationContext().getPackageName();
            soundIds.put(SOUND_SPEED_OFF, soundPool.load(this, getResourceId(packageName, "raw", "speed_off"), 1));
            soundIds.put(2, soundPool.load(this, getResourceId(getApplicationContext().getPackageName(), "raw", "speed_on"), 1));
            soundIds.put(SOUND_CAR_EXIT, soundPool.load(this, getResourceId(getApplicationContext().getPackageName(), "raw", "car_exit"), 1));
            soundIds.put(SOUND_GPS_ERROR, soundPool.load(this, getResourceId(getApplicationContext().getPackageName(), "raw", "gps_error"), 1));
            soundIds.put(SOUND_DINGDING, soundPool.load(this, getResourceId(getApplicationContext().getPackageName(), "raw", "dingding"), 1));
            soundIds.put(SOUND_SNOOZE, soundPool.load(this, getResourceId(getApplicationContext().getPackageName(), "raw", "snooze"), 1));
            soundIds.put(SOUND_START_SLEEP, soundPool.load(this, getResourceId(getApplicationContext().getPackageName(), "raw", "start_sleep_mode"), 1));
            soundIds.put(SOUND_STOP_SLEEP, soundPool.load(this, getResourceId(getApplicationContext().getPackageName(), "raw", "stop_sleep_mode"), 1));
            soundIds.put(SOUND_LOCK_BEEP, soundPool.load(this, getResourceId(getApplicationContext().getPackageName(), "raw", "lock_beep"), 1));
            soundIds.put(SOUND_DRIVING, soundPool.load(this, getResourceId(getApplicationContext().getPackageName(), "raw", "driving"), 1));
            soundIds.put(SOUND_ZIP_HIT, soundPool.load(this, getResourceId(getApplicationContext().getPackageName(), "raw", "zip_hit"), 1));
            soundIds.put(SOUND_RADAR, soundPool.load(this, getResourceId(getApplicationContext().getPackageName(), "raw", "radar_sound_cont"), 1));
        } else {
            soundPoolMaxStreams = 3;
            soundPool = new SoundPool(soundPoolMaxStreams, AudioManager.STREAM_MUSIC, 100);
            soundIds = new HashMap<Integer, Integer>();
        }
    }

    /**
     * Plays only when FLAG_SOUND is set and the static snooze switch does not silence it. The
     * music stream's current volume value is passed as both channel volumes.
     */
    public static void playSound(int soundId) {
        if (snoozeBabyNotification && !projectxBuild)
            return;

        if ((debugFlags & FLAG_SOUND) > 0) {
            AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
            float curVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            soundPool.play(soundIds.get(soundId), curVol, curVol, 1, 0, 1f);
        }
    }

    /**
     * Same as playSound without the FLAG_SOUND check. It relies on soundIds holding an entry for
     * soundId, which initSounds only creates when FLAG_SOUND is set.
     */
    public static void playSoundForce(int soundId) {
        if (snoozeBabyNotification && !projectxBuild)
            return;

        AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
        float curVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        soundPool.play(soundIds.get(soundId), curVol, curVol, 1, 0, 1f);
    }

    /**
     * The order carries dependencies. locationState, messengerHub and appContext come first
     * because later static calls use them. mStateStore and the Bluetooth maps must exist before
     * initStateVariables loads stored values, and logFiles before reportClient takes its version
     * label. reportClient must exist before initStateVariables sets device fields, and
     * initListeners must create the receivers before initAlgorithmServices registers them.
     */
    @Override
    public void onCreate() {
        serviceRunning = true;

        PackageManager packageManager = getApplication().getPackageManager();
        PackageInfo packageInfo = null;

        locationState = new LocationState();
        messengerHub = new MessengerHub();
        appContext = this;
        barometer = new Barometer(appContext);

        try {
            packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            exceptionCount++;
            lastException = "NameNotFoundException";
        }

        // versionName stays empty when the package lookup fails, so the default label then carries
        // no version number.
        if (packageInfo != null) {
            versionName = packageInfo.versionName;
        }

        mStateStore = GeneralDataStore.getInstance(appContext);
        // Reads the ServiceConfig annotation declared on this class and hands it, with the
        // application, to AppLogTags.init.
        ServiceConfig config = getClass().getAnnotation(ServiceConfig.class);
        AppLogTags.init(getApplication(), config);
        serviceStartTime = System.currentTimeMillis();

        super.onCreate();

        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, getClass().getName() + " onCreate enter");

        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        btTotals = new HashMap<String, long[]>();
        btCounts = new HashMap<String, long[]>();

        // Recreated on every onCreate; its fields keep their declared defaults until
        // initStateVariables and loadStateVars overwrite them.
        stateData = new StateData();
        String deviceId = computeDeviceId();

        logFiles = new LogFiles();

        // buildVersionLabel is called here and again below for statusLog. Besides returning the
        // label it may rewrite basePackage.
        reportClient = new MessageReporter(deviceId, logFiles.buildVersionLabel(), 0, 0, this);
        trafficReports = new ArrayList<MessageReporter.TrafficSample>();

        // ParkingSpots is created only when parkingSpotsEnabled; mainLoop checks the same flag
        // before each use.
        if (parkingSpotsEnabled)
            parkingSpots = new ParkingSpots(getBaseContext());

        // Timers start at the current elapsed time, so the first 30-second minute check and the
        // first 5-second status push only happen once those intervals have passed.
        stateData.lastMinuteCheck = SystemClock.elapsedRealtime();
        stateData.restartStartTime = 0L;
        stateData.lastLogTime = SystemClock.elapsedRealtime();
        lastNavCheck = SystemClock.elapsedRealtime();

        // initStateVariables resets and then restores state, and needs reportClient, mStateStore
        // and the Bluetooth maps. initListeners must precede initAlgorithmServices, which
        // registers the objects it creates and loads the algorithm state.
        initStateVariables();
        initListeners();

        if ((debugFlags & FLAG_LOG_FILE) > 0)
            initLogFiles();

        initAlgorithmServices();
        initSounds();

        // Deferred by one second, so it runs only after onCreate has returned.
        mainHandler.postDelayed(serviceStartTask, 1000L);
        statusLog.setVersion(logFiles.buildVersionLabel());
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, getClass().getName() + " onCreate exit");

        // execute returns at once and the predictor loads on a background thread. The null check
        // below therefore usually runs before the load finishes, and logs even if loading later
        // succeeds.
        if (predictionEnabled) {
            Log.i("Prediction", "start loading data");
            new NavLoadTask().execute(deviceId);
            Log.i("Prediction", "end loading data");
            if (destinationPredictor == null) {
                if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                    Log.i("DestinationPrediction", "destCalc is null");
            }
        }

        if (snoozeBabyNotification) {
            copyPoisFromAssets();
        }

        deviceInfoSource = new PrefsStore();

        // read charger status
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Registering with a null receiver only returns the last sticky battery broadcast. Its
        // status maps to the charger code used across the class: 0 charging, 1 discharging, 2 not
        // charging, 3 full, 4 anything else. Codes 0 and 3 count as on the charger, and this
        // overwrites the 0 set by initStateVariables.
        Intent batteryStatus = appContext.getApplicationContext().registerReceiver(null, ifilter);
        int status = batteryStatus.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
        if (status == BatteryManager.BATTERY_STATUS_CHARGING)
            StateData.setChargerStatus(stateData, 0);
        else if (status == BatteryManager.BATTERY_STATUS_DISCHARGING)
            StateData.setChargerStatus(stateData, 1);
        else if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING)
            StateData.setChargerStatus(stateData, 2);
        else if (status == BatteryManager.BATTERY_STATUS_FULL)
            StateData.setChargerStatus(stateData, 3);
        else
            StateData.setChargerStatus(stateData, 4);

        // A persisted active alert restarts the detector with the saved file name, passing true as
        // the first-run argument.
        if (stateData.speedCamAlertSetState) {
            startSpeedCamActivity(this, true, stateData.speedCamFileName);
        }

        // In speed camera debug mode a WavRecorder runs on its own thread. mainLoop checks
        // soundThread for null before calling exportAndShare on it.
        if ((debugFlags & FLAG_SPEEDCAM_DEBUG) > 0) {
            eventWriter = new WavRecorder();
            soundThread = new Thread(eventWriter);
            soundThread.start();
        }
    }

    /**
     * Each scheduler records the period, cancels the previous alarm and sets a repeating
     * RTC_WAKEUP alarm aligned to a multiple of the period: (now + period) / period * period. For
     * a one-second period and now = 12,345,678 ms, the first trigger is 12,346,000 ms. All four
     * use request code 1234567 with the same intent, so a new schedule and cancelAlarm refer to
     * the same PendingIntent.
     */
    public static void scheduleAlarm1s() {
        loopIntervalSeconds = 1;
        cancelAlarm();

        Calendar cal = Calendar.getInstance();

        Intent intent = new Intent(appContext, AlgorithmIntentReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 1234567, intent, 0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                ((cal.getTimeInMillis() + 1000L) / 1000L) * 1000L, 1000L, pendingIntent);
    }

    /**
     * Same alignment with 15 s. For now = 100,000 ms, (115,000 / 15,000) * 15,000 = 105,000 ms,
     * the next quarter-minute boundary after now. When now already sits on a boundary, the first
     * trigger is one full period later.
     */
    public static void scheduleAlarm15s() {
        loopIntervalSeconds = 15;
        cancelAlarm();

        Calendar cal = Calendar.getInstance();

        Intent intent = new Intent(appContext, AlgorithmIntentReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 1234567, intent, 0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                ((cal.getTimeInMillis() + 15000L) / 15000L) * 15000L, 15000L, pendingIntent);
    }

    /**
     * Same pattern with a 30-second period, so triggers fall on whole and half minutes of the wall
     * clock.
     */
    public static void scheduleAlarm30s() {
        loopIntervalSeconds = 30;
        cancelAlarm();

        Calendar cal = Calendar.getInstance();

        Intent intent = new Intent(appContext, AlgorithmIntentReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 1234567, intent, 0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                ((cal.getTimeInMillis() + 30000L) / 30000L) * 30000L, 30000L, pendingIntent);
    }

    /**
     * Same pattern with a 60-second period, so triggers fall on whole minutes of the wall clock.
     */
    public static void scheduleAlarm60s() {
        loopIntervalSeconds = 60;
        cancelAlarm();

        Calendar cal = Calendar.getInstance();

        Intent intent = new Intent(appContext, AlgorithmIntentReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(appContext, 1234567, intent, 0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP,
                ((cal.getTimeInMillis() + 60000L) / 60000L) * 60000L, 60000L, pendingIntent);
    }

    /**
     * Rebuilds a PendingIntent equal to the scheduled one, with the same component and request
     * code 1234567, so AlarmManager can match and cancel it. Any change to the intent or code in
     * the schedulers must be mirrored here.
     */
    public static void cancelAlarm() {
        Intent intent = new Intent(appContext, AlgorithmIntentReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(appContext, 1234567, intent, 0);
        alarmManager.cancel(sender);
    }

    /**
     * Every call builds a new ServerQueryTask with the current device id and version name and
     * starts it on a new thread. Reports therefore run concurrently and never block the caller,
     * but deviceInfoSource must already exist.
     */
    public static void sendReport(String reportTitle) {
        // each report gets its own task, so a second report cannot change the type of the first
        ServerQueryTask task = new ServerQueryTask(deviceInfoSource.getDeviceId(appContext), versionName);
        task.setType(reportTitle);
        workerThread = new Thread(task);
        workerThread.start();
    }

    /**
     * Sets every loop and location variable to a known start value, then loadStateVars overwrites
     * the persisted ones. The literals here therefore only survive for fields that are not stored;
     * the speed camera flags and firstRun are reset first for the same reason. restartCounter is
     * incremented after loading, so each service start adds one to the stored count.
     */
    public void initStateVariables() {
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, getClass().getName() + " initStateVariables entry");

        // Starting true means no keep-alive is sent during a 12 o'clock hour in which the service
        // starts. mainLoop clears it in any other hour.
        stateData.keepAliveSent = true;
        StateData.setLastDischargeRate(stateData, -1.0F);
        StateData.setPeriodStartLevel(stateData, 0.0F);
        StateData.setLastBatteryLevel(stateData, 0.0F);
        StateData.setMinDischargeRate(stateData, -1.0F);
        StateData.setMaxDischargeRate(stateData, -1.0F);
        // The OS and model strings go to reportClient once and accompany every report it sends.
        String deviceOS = "Android " + Build.VERSION.RELEASE;
        String device = Build.MANUFACTURER + " " + Build.MODEL;

        reportClient.setDeviceOs(deviceOS);
        reportClient.setDevice(device);

        StateData.setMaxAccelInterval(stateData, 1L);
        // -1 means no Bluetooth decision yet. mainLoop turns it into 0 on the first entry to state
        // 3, and evaluateBtDevice sets 1 when it recognises a car device. loadStateVars replaces
        // it with the stored value.
        StateData.setCarBtPresents(stateData, -1);
        stateData.sleepMode = false;
        stateData.accMeasureDone = false;
        stateData.accEventCounter = 0;
        stateData.initAccCountTime = 0L;

        StateData.setLastBatteryTime(stateData, 0L);
        StateData.setPeriodStartTime(stateData, 0L);
        StateData.setDischargeStartTime(stateData, 0L);
        StateData.setFirstSample(stateData, true);

        stateData.stateCounter = 0L;
        stateData.stateCode = -1;
        stateData.loopCount = 0;

        locationState.fixCount = 0;
        locationState.gpsActive = false;
        locationState.netActive = false;
        locationState.accelRegistered = false;
        locationState.fixState = 0;

        LocationState.setBearing(locationState, 0.0F);
        LocationState.setFixAccuracy(locationState, 0.0F);
        LocationState.setAltitude(locationState, 0.0);

        stateData.lastUpdateTicks = 0L;
        stateData.prevMotion = -1;
        stateData.prevActivity = -1;
        stateData.prevShake = -1;
        stateData.prevTrend = -1;
        stateData.prevShortTrend = -1;
        stateData.lastSustained = false;
        LocationState.setGpsFixTime(locationState, 0L);

        stateData.lastAlgorithmState = -1;
        stateData.algorithmState = -1;
        stateData.approachState = 0;

        locationState.fixTimeLogged = 0;

        StateData.setChargerStatus(stateData, 0);
        StateData.setDischargeStartLevel(stateData, 0.0F);
        StateData.setLastBatteryLevel(stateData, 0.0F);
        locationState.gpsRequestStart = -1L;
        LocationState.setGpsEnabledSetting(locationState, 0);
        locationState.sampleCounter = 1;
        locationState.prevSampleCounter = 1;

        stateData.approachPending = false;
        stateData.parkEventPending = false;

        LocationState.setCarBtConnected(locationState, false);
        stateData.restartCounter = 0;
        stateData.motionSustained = false;
        StateData.setSleepFlag(stateData, false);

        stateData.speedCamAlertSetState = false;
        stateData.speedCamAlertSetOnBoot = false;
        stateData.speedCamNotificationOn = false;
        stateData.firstRun = true;

        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i("SpeedCameraDebug", "initStateVars mStateData.firstRun =" + stateData.firstRun);

        loadStateVars();
        stateData.restartCounter++;
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, getClass().getName() + " initStateVariables exit");
        // Runs after loadStateVars has called mStateStore.load, so the barometer reads freshly
        // loaded values.
        if (barometerEnabled)
            barometer.restoreState(mStateStore);
    }

    /**
     * Undoes onCreate's registrations in the context each used, service or application. It also
     * closes log files, unregisters the accelerometer if registered, removes location listeners
     * and cancels the alarm. The screen receiver was registered twice with different filters; one
     * unregisterReceiver call removes both.
     */
    private void closeService() {
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, getClass().getName() + " closeService entry");

        // The timer is only cancelled if something assigned it.
        if (messengerHub.timer != null)
            messengerHub.timer.cancel();

        unregisterReceiver(locationState.batteryReceiver);
        unregisterReceiver(locationState.screenReceiver);
        getApplicationContext().unregisterReceiver(locationState.wifiReceiver);
        getApplicationContext().unregisterReceiver(locationState.btConnectReceiver);
        getApplicationContext().unregisterReceiver(locationState.btDisconnectReceiver);
        // logWriter is non-null only after initLogFiles has opened the files.
        if (logFiles.logWriter != null)
            closeLogFiles();

        if (locationState.accelRegistered) {
            locationState.sensorManager.unregisterListener(locationState.accelListener);
            locationState.accelRegistered = false;
        }

        stopGps();
        stopNetLocation();

        cancelAlarm();

        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, getClass().getName() + " closeService exit");
    }

    @Override
    public void onDestroy() {
        // super.onDestroy runs before cleanup; serviceRunning turns false only after closeService
        // returns.
        super.onDestroy();
        closeService();
        serviceRunning = false;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Resolves the directory on external storage, creates it if needed, builds time-stamped names
     * and opens three writers. When storage is not mounted, logDirectory stays null and nothing is
     * opened. FileWriter truncates an existing file, and the names only go down to the minute, so
     * two starts in the same minute share files. An IOException leaves the remaining writers null.
     */
    public static void initLogFiles() {
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, appContext.getClass().getName() + " initLogFiles enter");

        logFiles.resolveLogDirectory();
        if (logFiles.logDirectory != null) {
            File targetLogDir = new File(logFiles.logDirectory);

            if (!targetLogDir.exists() || !targetLogDir.isDirectory()) {
                new File(logFiles.logDirectory).mkdirs();
            }

            buildLogFileNames();

            try {
                logFiles.logWriter = new FileWriter(logFiles.logFileName);
                logFiles.fastAccWriter = new FileWriter(logFiles.fastAccFileName);
                logFiles.fastOrigWriter = new FileWriter(logFiles.fastOrigFileName);
            } catch (IOException e) {
                e.printStackTrace();
                exceptionCount++;
                lastException = "new FileWriter";
            }
        }

        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, appContext.getClass().getName() + " initLogFiles exit");
    }

    /**
     * Closes the three writers only when FLAG_LOG_FILE is set; the first IOException skips the
     * writers after it.
     */
    public void closeLogFiles() {
        if ((debugFlags & FLAG_LOG_FILE) > 0) {
            if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                Log.i(LOG_TAG, getClass().getName() + " closeLogFiles enter");

            try {
                logFiles.logWriter.close();
                LogFiles.getFastAccWriter(logFiles).close();
                LogFiles.getFastOrigWriter(logFiles).close();
            } catch (IOException e) {
                e.printStackTrace();
                exceptionCount++;
                lastException = "mLoggerFile.close";
            }

            if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                Log.i(LOG_TAG, getClass().getName() + " closeLogFiles exit");
        }
    }

    /**
     * Builds a year_MM_DD_HHMM stamp with two-digit padding; for month 3, day 7 at 9:05 it ends in
     * _03_07_0905. The three names are log<stamp>, log<stamp>_fast_acc and log<stamp>_fast_orig
     * inside logDirectory, which already ends with a slash.
     */
    public static void buildLogFileNames() {
        Calendar cal = Calendar.getInstance();
        int date = cal.get(Calendar.DATE);
        // Calendar.MONTH is zero-based, hence the +1.
        int month = cal.get(Calendar.MONTH) + 1;
        int year = cal.get(Calendar.YEAR);

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        String strMonth = month < 10 ? "0" + String.valueOf(month) : String.valueOf(month);
        String strDate = date < 10 ? "0" + String.valueOf(date) : String.valueOf(date);
        String strHour = hour < 10 ? "0" + String.valueOf(hour) : String.valueOf(hour);
        String strMinute = minute < 10 ? "0" + String.valueOf(minute) : String.valueOf(minute);

        logTimestamp = String.valueOf(year) + "_" + strMonth + "_" + strDate;
        logTimestamp += "_" + strHour + strMinute;

        logFiles.logFileName = logFiles.logDirectory + "" + "log" + logTimestamp;
        logFiles.fastAccFileName = logFiles.logDirectory + "" + "log" + logTimestamp + "_fast_acc";
        logFiles.fastOrigFileName = logFiles.logDirectory + "" + "log" + logTimestamp + "_fast_orig";
    }

    /**
     * Resets the motion detector and algorithm and seeds the algorithm from storage. It then
     * registers the receivers and the accelerometer listener that initListeners must already have
     * created.
     */
    public void initAlgorithmServices() {
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, getClass().getName() + " initAlgorithmServices enter");

        motionDetector.initialize();
        navAlgorithm.reset();

        loadAlgoState();

        locationState.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // The battery broadcast is sticky, so its receiver gets the current state right after
        // registering. Wi-Fi and Bluetooth receivers go on the application context and the rest on
        // the service; closeService unregisters each from the same context.
        registerReceiver(locationState.batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(locationState.screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        getApplicationContext().registerReceiver(locationState.wifiReceiver,
                new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        registerReceiver(locationState.screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        getApplicationContext().registerReceiver(locationState.btConnectReceiver,
                new IntentFilter("android.bluetooth.device.action.ACL_CONNECTED"));
        getApplicationContext().registerReceiver(locationState.btDisconnectReceiver,
                new IntentFilter("android.bluetooth.device.action.ACL_DISCONNECTED"));

        locationState.sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

        // Devices without an accelerometer skip registration. accelRegistered records success, so
        // closeService only unregisters a listener that was registered.
        Sensor sensor = locationState.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        if (sensor != null) {
            if (!locationState.sensorManager.registerListener(locationState.accelListener, sensor,
                    SensorManager.SENSOR_DELAY_NORMAL)) {
                if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                    Log.e(LOG_TAG, getClass().getName() + " Accelerometer sensor set failed, sensor " + sensor);
            } else {
                locationState.accelRegistered = true;
            }
        }

        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, getClass().getName() + " initAlgorithmServices exit");
    }

    /**
     * Stops the network listener; if GPS is not already marked active, requests every GPS update
     * (0 ms, 0 m) and adds the status listener. gpsActive is set even when no GPS provider exists,
     * so repeated calls do not retry. gpsRequestStart and fixTimeLogged feed the one-time fix-time
     * figure in mainLoop.
     */
    public static void activateGps() {
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, appContext.getClass().getName() + " activateGPS enter");

        stopNetLocation();

        if (!LocationState.isGpsActive(locationState)) {
            if (hasProvider(LocationManager.GPS_PROVIDER)) {
                LocationState.getLocationManager(locationState).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        0L, 0.0F, locationState.gpsListener);
                LocationState.getLocationManager(locationState).addGpsStatusListener(locationState.gpsStatusListener);
            }
            locationState.gpsActive = true;
            locationState.fixTimeLogged = 0;
            locationState.gpsRequestStart = SystemClock.elapsedRealtime();
        }

        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, appContext.getClass().getName() + " activateGPS exit");
    }

    /**
     * Scans all provider names and compares each provider's own name with the one wanted; the
     * result is a boxed Boolean.
     */
    private static Boolean hasProvider(String provider) {
        Iterator<String> iter = LocationState.getLocationManager(locationState).getAllProviders().iterator();
        while (iter.hasNext()) {
            String currentProvider = iter.next();
            if (LocationState.getLocationManager(locationState).getProvider(currentProvider).getName().equals(provider))
                return true;
        }
        return false;
    }

    /**
     * Removes both GPS listeners only while gpsActive is set, so a second call does nothing.
     */
    public static void stopGps() {
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, appContext.getClass().getName() + " stopGPS enter");
        if (LocationState.isGpsActive(locationState)) {
            LocationState.getLocationManager(locationState).removeUpdates(locationState.gpsListener);
            LocationState.getLocationManager(locationState).removeGpsStatusListener(locationState.gpsStatusListener);
            locationState.gpsActive = false;
        }
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, appContext.getClass().getName() + " stopGPS exit");
    }

    /**
     * netActive becomes true whenever the provider exists, even when the request was skipped
     * because GPS is active. stopNetLocation then still runs its remove call.
     */
    public static void activateNetLocation() {
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, appContext.getClass().getName() + " activateNetLocation enter");
        if (hasProvider(LocationManager.NETWORK_PROVIDER)) {
            // the network provider is only requested while GPS is off
            if (!locationState.netActive && !LocationState.isGpsActive(locationState)) {
                LocationState.getLocationManager(locationState).requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        0L, 0.0F, locationState.netListener);
            }
            locationState.netActive = true;
        }
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, appContext.getClass().getName() + " activateNetLocation exit");
    }

    /**
     * Only acts while netActive is set. mainLoop pairs it with activateNetLocation to force a
     * fresh request.
     */
    public static void stopNetLocation() {
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, appContext.getClass().getName() + " stopNetLocation enter");
        if (locationState.netActive) {
            LocationState.getLocationManager(locationState).removeUpdates(locationState.netListener);
            locationState.netActive = false;
        }
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, appContext.getClass().getName() + " stopNetLocation exit");
    }

    /**
     * Static bridge that lets helper classes reach the private evaluation below.
     */
    public static boolean isCarBtDevice(MobilityService mobilityService, String name) {
        return mobilityService.evaluateBtDevice(name);
    }

    /**
     * Classifies a Bluetooth name by percent = count * 100 / total from the two maps; 50 or more
     * means a car device. With total 4 and count 3 the percent is 75, so the name becomes
     * lastCarBt and carBtPresents becomes 1; count 1 gives 25, a personal device. Names absent
     * from btTotals are unknown. An empty name returns false without touching btStatus.
     */
    private boolean evaluateBtDevice(String name) {
        int len = name.length();

        if (len > 0) {
            // Only the first four characters of the name are shown in btStatus.
            if (len > 4)
                len = 4;

            if (btTotals.containsKey(name)) {
                long[] total = btTotals.get(name);
                // A name with totals but no counts is treated as count 0, so it is judged
                // personal.
                long[] count = { 0L };
                if (btCounts.containsKey(name))
                    count = btCounts.get(name);

                int percent = 0;
                if (total[0] > 0L && count[0] > 0L)
                    percent = (int) (count[0] * 100L / total[0]);

                if (percent < 50) {
                    btStatus = "Personal " + percent + " " + name.substring(0, len);
                    return false;
                }
                btStatus = "Car " + percent + " " + name.substring(0, len);
                stateData.lastCarBt = name;
                StateData.setCarBtPresents(stateData, 1);
                return true;
            }
            btStatus = "Unknown BT " + name.substring(0, len);
        }
        return false;
    }

    /**
     * Creates the receivers and listeners once, all bound to this service. initAlgorithmServices,
     * activateGps and activateNetLocation register them, and closeService removes them.
     */
    public void initListeners() {
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, getClass().getName() + " initListeners enter");
        locationState.btConnectReceiver = new BtConnectReceiver(this);
        locationState.btDisconnectReceiver = new BtDisconnectReceiver(this);
        locationState.batteryReceiver = new BatteryReceiver(this);
        locationState.screenReceiver = new ScreenReceiver(this);
        locationState.wifiReceiver = new WifiStateReceiver(this);
        locationState.accelListener = new AccelerometerListener(this);
        locationState.gpsListener = new LocationUpdateListener(this);
        locationState.netListener = new LocationUpdater(this);
        locationState.gpsStatusListener = new GpsStatusListener(this);
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, getClass().getName() + " initListeners exit");
    }

    /**
     * Returns the live client list, not a copy.
     */
    public ArrayList<Messenger> getMessengers() {
        return messengerHub.clients;
    }

    /**
     * Chooses a last-known location: GPS if available, otherwise network. A network fix replaces a
     * GPS fix only when it is more than 600,000 ms newer and the two lie farther apart than the
     * network accuracy. Example: a network fix 11 minutes newer, 500 m away with 100 m accuracy,
     * wins; with 800 m accuracy the GPS fix is kept. Returns null when neither is available, and
     * provider exceptions are swallowed.
     */
    private static Location getBestLastLocation() {
        Location locGps = null;
        if (gpsEnabled) {
            try {
                if (hasProvider(LocationManager.GPS_PROVIDER)) {
                    locGps = LocationState.getLocationManager(locationState).getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
            } catch (Exception ex) {
            }
        }

        Location locNet = null;
        if (networkEnabled) {
            try {
                if (hasProvider(LocationManager.NETWORK_PROVIDER)) {
                    locNet = LocationState.getLocationManager(locationState).getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                locNet = null;
            }
        }

        Location res = null;
        if (locGps != null)
            res = locGps;

        if (locNet != null) {
            if (locGps == null) {
                res = locNet;
            } else if (locNet.getTime() > locGps.getTime() + 600000L
                    && navAlgorithm.distanceBetween(locNet, locGps) > locNet.getAccuracy()) {
                // the network fix is more than 10 minutes newer and farther than its own accuracy
                res = locNet;
            }
        }
        return res;
    }

    /**
     * Public entry that starts a navigator prediction and marks it as launched.
     */
    public static void triggerNavRefresh() {
        launchPrediction();
    }

    /**
     * navigatorWasLaunched is set at once, before the background task has run. That stops mainLoop
     * from launching another prediction until the flag is cleared on parking or on state 0.
     */
    private static void launchPrediction() {
        startPredictionTask();
        stateData.navigatorWasLaunched = true;
    }

    /**
     * AsyncTask.execute runs launchNavigator on a background thread, so that method must not touch
     * UI objects directly.
     */
    public static void startPredictionTask() {
        new PredictionTask().execute(false);
    }

    /**
     * ensures no duplications exist within a 200 meters radius
     */
    static Boolean containsNearby(List<ParkingSpot2> list, ParkingSpot2 dest) {
        // Linear scan that returns true on the first entry closer than 200 m. A spot compared with
        // itself is at distance 0, which keeps later passes from adding the same spot twice.
        for (int i = 0; i < list.size(); i++) {
            if (navAlgorithm.distanceBetween(list.get(i).getLocation(), dest.getLocation()) < 200.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reduces a ranked destination list to at most five candidates. Each entry first gets reason
     * letters: C within 1000 m of the current location after subtracting accuracy, F beyond 300
     * km, O when marked old; only letterless entries stay fresh. Fresh entries are taken by
     * time-window type, grade 2 before grade 1, then one all-days entry per grade, then old
     * entries from grade 3 down. Nothing within 200 m of a chosen spot is added. Returned reasons
     * follow the original ranking.
     */
    static String[] filterPredictions(List<ParkingSpot2> ranked, Boolean keepOriginal) {
        List<ParkingSpot2> filtered = new ArrayList<ParkingSpot2>();
        List<ParkingSpot2> oldCandidates = new ArrayList<ParkingSpot2>();
        Location loc = getBestLastLocation();
        String[] reason = new String[ranked.size()];

        for (int i = 0; i < ranked.size(); i++) {
            reason[i] = "";
            if (loc != null) {
                // Example: 1,200 m away with 300 m accuracy gives 900 < 1000, so C; an entry 400
                // km away gets F. With no current location neither letter can be given.
                double dist = navAlgorithm.distanceTo(loc, ranked.get(i).getLocation());
                if (dist - loc.getAccuracy() < 1000.0) {
                    reason[i] += "C";
                }
                if (dist - loc.getAccuracy() > 300000.0) {
                    reason[i] += "F";
                }
            }
            if (ranked.get(i).isOld()) {
                reason[i] += "O";
                oldCandidates.add(ranked.get(i));
            }
            if (reason[i].length() == 0) {
                filtered.add(ranked.get(i));
            }
        }

        List<ParkingSpot2> candidates = new ArrayList<ParkingSpot2>();
        candidates.clear();

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);

        // time limited candidates, relaxing the required grade while there is room left
        int grade = 2;
        do {
            // Stops once five are chosen. Day-window spots are only taken while fewer than four
            // are chosen, leaving room for other types, and morning or afternoon spots qualify by
            // the current hour. In the grade 1 pass, grade 2 spots are checked again but
            // containsNearby finds them already present.
            for (int i = 0; i < filtered.size() && candidates.size() != 5; i++) {
                ParkingSpot2 spot = filtered.get(i);
                if (spot.getGrade() < grade)
                    continue;

                if (spot.getType() == ParkingSpot2.TYPE_DAY_WINDOW && candidates.size() < 4) {
                    if (!containsNearby(candidates, spot))
                        candidates.add(spot);
                } else if (spot.getType() == ParkingSpot2.TYPE_WORKDAYS_WINDOW) {
                    if (!containsNearby(candidates, spot))
                        candidates.add(spot);
                } else if (hourOfDay < 12 && spot.getType() == ParkingSpot2.TYPE_WORKDAY_MORNINGS) {
                    if (!containsNearby(candidates, spot))
                        candidates.add(spot);
                } else if (hourOfDay >= 12 && spot.getType() == ParkingSpot2.TYPE_WORKDAY_AFTERNOONS) {
                    if (!containsNearby(candidates, spot))
                        candidates.add(spot);
                } else if (spot.getType() == ParkingSpot2.TYPE_WORKDAYS) {
                    if (!containsNearby(candidates, spot))
                        candidates.add(spot);
                } else if (spot.getType() == ParkingSpot2.TYPE_ALL_DAYS) {
                    if (!containsNearby(candidates, spot))
                        candidates.add(spot);
                }
            }
            grade--;
        } while (candidates.size() < 5 && grade > 0);

        // For each grade, takes at most the first all-days spot in list order. The break after it
        // ends the scan for that grade whether or not the spot was added.
        for (int g = 2; g > 0; g--) {
            for (int i = 0; i < filtered.size(); i++) {
                if (filtered.get(i).getGrade() >= g) {
                    // This break only leaves the inner loop; the outer loop then tries the next
                    // grade, where the same check stops it again.
                    if (candidates.size() >= 5)
                        break;
                    if (filtered.get(i).getType() == ParkingSpot2.TYPE_ALL_DAYS) {
                        if (!containsNearby(candidates, filtered.get(i)))
                            candidates.add(filtered.get(i));
                        break;
                    }
                }
            }
        }

        // back off to old predictions
        for (int g = 3; g > 0; g--) {
            for (int i = 0; i < oldCandidates.size(); i++) {
                if (oldCandidates.get(i).getGrade() >= g) {
                    if (candidates.size() >= 5)
                        break;
                    if (!containsNearby(candidates, oldCandidates.get(i)))
                        candidates.add(oldCandidates.get(i));
                }
            }
        }

        // Without keepOriginal the list becomes exactly the candidates. With it, the candidates
        // are inserted at the front and the original entries follow, so some may appear twice.
        if (!keepOriginal) {
            ranked.clear();
        }

        for (int i = 0; i < candidates.size(); i++) {
            ranked.add(i, candidates.get(i));
        }

        return reason;
    }

    /**
     * Keeps the first entry of each 200 m cluster in ranking order and replaces the list contents
     * with those entries. The returned reasons are all empty strings, sized to the original list.
     */
    static String[] dedupeRoutes(List<ParkingSpot2> ranked) {
        List<ParkingSpot2> candidates = new ArrayList<ParkingSpot2>();
        String[] reason = new String[ranked.size()];

        for (int i = 0; i < ranked.size(); i++) {
            reason[i] = "";
            if (!containsNearby(candidates, ranked.get(i)))
                candidates.add(ranked.get(i));
        }

        ranked.clear();
        for (int i = 0; i < candidates.size(); i++) {
            ranked.add(i, candidates.get(i));
        }

        return reason;
    }

    /**
     * Builds a navigation choice notification when any navigator launch flag is set. It takes
     * ranked destinations from the predictor, dedupes or filters them by debugPredictionMode,
     * fills missing addresses by reverse geocoding and builds a navigator URI and description for
     * each. Entries without an address are dropped, the rest reported and posted as notification
     * 3, which opens NavigationActivity with parallel arrays. It runs on the PredictionTask
     * background thread, so blocking lookups are acceptable.
     */
    private static void launchNavigator() {
        if (stateData.launchTelmapOnBt || stateData.launchWazeOnBt || stateData.launchSygicOnBt
                || stateData.launchNdriveOnBt || stateData.launchGoogleOnBt) {
            String title = appContext.getResources().getString(
                    getResourceId(appContext.getApplicationContext().getPackageName(), "string", "navigate_title"));
            NotificationManager notificationManager = (NotificationManager) appContext
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            int icon = 0;
            // The icon follows the first set flag in a fixed order, the same order the URI choice
            // below uses.
            if (stateData.launchTelmapOnBt)
                icon = getResourceId(appContext.getApplicationContext().getPackageName(), "drawable", "telmap");
            else if (stateData.launchWazeOnBt)
                icon = getResourceId(appContext.getApplicationContext().getPackageName(), "drawable", "waze");
            else if (stateData.launchSygicOnBt)
                icon = getResourceId(appContext.getApplicationContext().getPackageName(), "drawable", "sygic");
            else if (stateData.launchNdriveOnBt)
                icon = getResourceId(appContext.getApplicationContext().getPackageName(), "drawable", "ndrive");
            else if (stateData.launchGoogleOnBt)
                icon = getResourceId(appContext.getApplicationContext().getPackageName(), "drawable", "googlenav");

            String tickerText = appContext.getResources().getString(
                    getResourceId(appContext.getApplicationContext().getPackageName(), "string", "navigate_ticker"));
            long when = System.currentTimeMillis();
            Notification notification = new Notification(icon, tickerText, when);
            notification.sound = Uri.parse("android.resource://" + appContext.getApplicationContext().getPackageName()
                    + "/" + getResourceId(appContext.getApplicationContext().getPackageName(), "raw", "snooze"));
            notification.flags = Notification.FLAG_AUTO_CANCEL;

            List<ParkingSpot2> ranked = new ArrayList<ParkingSpot2>();
            if (destinationPredictor != null) {
                ranked = destinationPredictor.getRankedDestinations(null, appContext);
                if (debugPredictionMode == 2) {
                    dedupeRoutes(ranked);
                } else {
                    // keepOriginal is true only in navigation-debug mode, that is FLAG_NAV_DEBUG
                    // together with the launch flag tested beside it. That mode keeps the
                    // unfiltered list after the candidates.
                    filterPredictions(ranked, (debugFlags & FLAG_NAV_DEBUG) > 0 && stateData.launchSygicOnBt);
                }
            }

            String report = "DebugPrediction ";
            if (debugPredictionMode == 2)
                report = "DebugPrediction (full button) ";
            if (debugPredictionMode == 1)
                report = "DebugPrediction (regular button) ";
            // Reset right after reading, so a debug request affects one launch only.
            debugPredictionMode = 0;

            String contentText = appContext.getResources().getString(
                    getResourceId(appContext.getApplicationContext().getPackageName(), "string", "navigate_body"));

            // In navigation-debug mode an empty result is replaced by the current location as a
            // single destination with type and grade -1, so the notification can still be tried.
            if (ranked.size() == 0 && (debugFlags & FLAG_NAV_DEBUG) > 0 && stateData.launchSygicOnBt) {
                Location loc = getBestLastLocation();
                if (loc != null) {
                    title = appContext.getResources().getString(
                            getResourceId(appContext.getApplicationContext().getPackageName(), "string", "navigate_ticker"));
                    ranked.add(new ParkingSpot2(new LatLng(loc.getLatitude(), loc.getLongitude()), -1, -1, false,
                            new Timestamp(System.currentTimeMillis()), ""));
                }
            }

            String uri = "";
            String action = "";
            // Single empty-element defaults. With an empty ranked list the compaction loop below
            // does not run, so these are never indexed.
            String[] uris = { "" };
            String[] actions = { "" };
            String[] addresses = { "" };
            String[] debug = { "" };

            if (ranked.size() > 0) {
                // The partial wake lock and full Wi-Fi lock are acquired only around a geocoding
                // lookup and released right after it, so neither is held while the list is built.
                PowerManager.WakeLock wl = ((PowerManager) appContext.getSystemService(Context.POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "angg_pred");
                WifiManager.WifiLock wifiLock = ((WifiManager) appContext.getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");

                uris = new String[ranked.size()];
                actions = new String[ranked.size()];
                addresses = new String[ranked.size()];
                String[] lats = new String[ranked.size()];
                String[] lons = new String[ranked.size()];
                debug = new String[ranked.size()];

                for (int i = 0; i < ranked.size(); i++) {
                    lats[i] = Double.toString(ranked.get(i).location.getLatitude());
                    lons[i] = Double.toString(ranked.get(i).location.getLongitude());
                    // Coordinates are cut to nine characters, not rounded: 12.3456789012 becomes
                    // 12.345678. A negative value loses one decimal place to the sign.
                    if (lats[i].length() > 9) {
                        lats[i] = lats[i].substring(0, 9);
                    }
                    if (lons[i].length() > 9) {
                        lons[i] = lons[i].substring(0, 9);
                    }
                    String addr = ranked.get(i).address;
                    addresses[i] = "";
                    // Only entries without a stored address are looked up. A found address is
                    // saved back through the predictor, so later launches can reuse it.
                    if (addr == null || addr.length() == 0) {
                        if (!wl.isHeld())
                            wl.acquire();
                        if (!wifiLock.isHeld())
                            wifiLock.acquire();
                        GeoUtils.checkConnectivity(appContext, 90000);
                        addr = ReverseGeocoder.reverseGeocode(appContext, ranked.get(i).location);
                        if (wifiLock.isHeld())
                            wifiLock.release();
                        if (wl.isHeld())
                            wl.release();

                        // A failed lookup yields an empty address in normal mode, which drops the
                        // entry from the notification; in navigation-debug mode placeholder text
                        // keeps it.
                        if (addr == null) {
                            if ((debugFlags & FLAG_NAV_DEBUG) > 0 && stateData.launchSygicOnBt)
                                addr = "No address available";
                            else
                                addr = "";
                        } else if (destinationPredictor != null) {
                            destinationPredictor.saveLocationLabel(ranked.get(i).location, addr, appContext);
                        }
                    }

                    if ((debugFlags & FLAG_NAV_DEBUG) > 0 && stateData.launchSygicOnBt) {
                        addresses[i] = String.format("%d: %d, %s", ranked.get(i).type,
                                ranked.get(i).grade, addr);
                    } else {
                        addresses[i] = String.format("%s", addr);
                    }

                    // One URI per destination, for the first set flag. The formats differ: one
                    // scheme takes longitude before latitude, another wraps its parameters in a
                    // single encoded string, and the last two flags share one navigation URI. uri
                    // and action keep their previous values when no flag matches.
                    if (stateData.launchTelmapOnBt) {
                        uri = "telmap://clientapi/" + Uri.parse("VERSION=5.0|APP_ID=AppName|ACTION=NAVIGATE|NAVIGATION_MODE=RT_DRIVE|LAT="
                                + lats[i] + "|LON=" + lons[i] + "|");
                        action = "remote.ACTION_REMOTE_COMMAND";
                    } else if (stateData.launchWazeOnBt) {
                        uri = "waze://?ll=" + lats[i] + "," + lons[i] + "&navigate=yes";
                        action = "android.intent.action.VIEW";
                    } else if (stateData.launchSygicOnBt) {
                        uri = "http://com.sygic.aura/coordinate|" + lons[i] + "|" + lats[i] + "|drive";
                        action = "android.intent.action.VIEW";
                    } else if (stateData.launchNdriveOnBt || stateData.launchGoogleOnBt) {
                        uri = "google.navigation:q=" + lats[i] + "," + lons[i] + "&mode=w";
                        action = "android.intent.action.VIEW";
                    }
                    uris[i] = uri;
                    actions[i] = action;

                    if ((debugFlags & FLAG_NAV_DEBUG) > 0) {
                        debug[i] = ranked.get(i).toString();
                    } else {
                        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so days[0] is only
                        // padding. The window shown runs from one hour before to three hours after
                        // the current hour, wrapping at midnight: at 22 it reads 21:00 - 1:00, at
                        // 0 it reads 23:00 - 3:00.
                        Calendar cal = Calendar.getInstance();
                        int hour = cal.get(Calendar.HOUR_OF_DAY);
                        int day = cal.get(Calendar.DAY_OF_WEEK);
                        String[] days = { "Sundays", "Sundays", "Mondays", "Tuesdays", "Wednesdays", "Thursdays",
                                "Fridays", "Saturdays" };
                        if (ranked.get(i).getType() == ParkingSpot2.TYPE_DAY_WINDOW) {
                            debug[i] = "Popular destination for " + days[day] + " at " + (hour + 23) % 24 + ":00 - "
                                    + (hour + 3) % 24 + ":00";
                        } else if (ranked.get(i).getType() == ParkingSpot2.TYPE_WORKDAYS_WINDOW) {
                            debug[i] = "Popular destination for all working days at " + (hour + 23) % 24 + ":00 - "
                                    + (hour + 3) % 24 + ":00";
                        } else if (ranked.get(i).getType() == ParkingSpot2.TYPE_WORKDAY_MORNINGS) {
                            debug[i] = "Popular destination for all working days between 06:00 to 12:00 ";
                        } else if (ranked.get(i).getType() == ParkingSpot2.TYPE_WORKDAY_AFTERNOONS) {
                            debug[i] = "Popular destination for all working days between 12:00 to 24:00 ";
                        } else if (ranked.get(i).getType() == ParkingSpot2.TYPE_WORKDAYS) {
                            debug[i] = "Most Popular destination for all working days at any hour";
                        } else if (ranked.get(i).getType() == ParkingSpot2.TYPE_ALL_DAYS) {
                            debug[i] = "Most Popular destination for all working and weekend days at any hour";
                        }
                    }
                }
            }

            // Counts entries with a non-empty address; only these reach the notification. When
            // none qualify, no report or notification is produced.
            int size = 0;
            for (int i = 0; i < ranked.size(); i++) {
                if (addresses[i].length() > 0) {
                    size++;
                }
            }

            if (size > 0) {
                String[] uris2 = new String[size];
                String[] actions2 = new String[size];
                String[] addresses2 = new String[size];
                String[] debug2 = new String[size];
                int counter = 0;
                // Copies the kept entries into dense arrays, so index i in every array refers to
                // the same destination, and appends each address to the report text.
                for (int i = 0; i < ranked.size(); i++) {
                    if (addresses[i].length() > 0) {
                        report = report + addresses[i] + "; ";
                        uris2[counter] = uris[i];
                        actions2[counter] = actions[i];
                        addresses2[counter] = addresses[i];
                        debug2[counter] = debug[i];
                        counter++;
                    }
                }
                sendReport(report);

                Intent i = new Intent(appContext.getApplicationContext(), NavigationActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("commands", uris2);
                i.putExtra("address", addresses2);
                i.putExtra("actions", actions2);
                i.putExtra("debug", debug2);
                i.putExtra("time", System.currentTimeMillis());

                // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with
                // request code 0, so the notification always opens the latest list. Notification
                // id 3 likewise replaces the previous one.
                PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, i,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                notification.setLatestEventInfo(appContext, title, contentText, contentIntent);
                notificationManager.notify(3, notification);
            }
        }
    }

    /*
     * When the binder sends a message to our service, we respond here
     */
    public void setIncomingMessage(Messenger aClient, String message) {
        // Stores only the latest text per client; a newer message from the same client replaces an
        // unread one. Access is serialized on messengerHub.lock, which any reader of
        // incomingMessages must also hold.
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, getClass().getName() + " setIncommingMessage");
        synchronized (messengerHub.lock) {
            messengerHub.incomingMessages.put(aClient, message);
        }
    }

    /**
     * Notification 4 opens the location source settings. FLAG_AUTO_CANCEL removes it on tap, and
     * cancelNotification removes it by the same id.
     */
    public void showGpsNotification() {
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, getClass().getName() + " gps notification !!!");
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = getResourceId(getApplicationContext().getPackageName(), "drawable", "icon128");
        long when = System.currentTimeMillis();
        Context context = getApplicationContext();
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);

        Notification notification = new Notification(icon, "FenronorPD GPS", when);
        notification.setLatestEventInfo(context, "FenronorPD", "FenronorPD need GPS satellites, press to enable",
                contentIntent);

        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(4, notification);
    }

    public void cancelNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(4);
    }

    /**
     * Reads the serving cell: GSM gives the cell id, CDMA the base station id. Other phone types,
     * or a null location, keep the previous cellId. neighborCount is only updated from a non-empty
     * neighbor list. The stored value is returned either way.
     */
    public int readCellId() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        CellLocation cellLocation = null;
        if (telephonyManager != null) {
            cellLocation = telephonyManager.getCellLocation();
            List<NeighboringCellInfo> neighboringCellInfos = telephonyManager.getNeighboringCellInfo();
            if (neighboringCellInfos != null && neighboringCellInfos.size() > 0)
                stateData.neighborCount = neighboringCellInfos.size();
        }

        if (cellLocation != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM) {
                GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                stateData.cellId = gsmCellLocation.getCid();
            } else if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
                stateData.cellId = cdmaCellLocation.getBaseStationId();
            }
        }

        return stateData.cellId;
    }

    /**
     * Used when there is no fresh fix. Takes the last-known GPS location and accepts it when its
     * time is newer than the last one seen, or when a fix was accepted within the last 3 seconds;
     * zero or NaN coordinates are ignored. lastGpsTime starts at 0, so the first call can only
     * record the time. Later calls accept any newer fix, such as one produced for another app.
     */
    static void readLastGpsFix() {
        Location loc = null;
        try {
            if (hasProvider(LocationManager.GPS_PROVIDER))
                loc = LocationState.getLocationManager(locationState).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        if (loc != null) {
            if (loc.getLatitude() != 0.0 && loc.getLongitude() != 0.0 && !Double.isNaN(loc.getLatitude())
                    && !Double.isNaN(loc.getLongitude())) {
                if (locationState.lastGpsTime > 0L && loc.getTime() - locationState.lastGpsTime > 0L) {
                    if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                        Log.w(LOG_TAG, "got GPS fropm others... " + loc.getTime() + "  " + locationState.lastGpsTime);

                    locationState.fixState = 1;
                    locationState.lastFixTime = SystemClock.elapsedRealtime();

                    LocationState.setLastLat(locationState, loc.getLatitude());
                    LocationState.setLastLon(locationState, loc.getLongitude());
                    LocationState.setSpeed(locationState, loc.getSpeed());

                    // Bearing, altitude and accuracy are zeroed first so values from an older fix
                    // do not remain when the new one lacks them.
                    LocationState.setBearing(locationState, 0.0F);
                    LocationState.setAltitude(locationState, 0.0);
                    LocationState.setFixAccuracy(locationState, 0.0F);

                    if (loc.hasBearing())
                        LocationState.setBearing(locationState, loc.getBearing());
                    if (loc.hasAltitude())
                        LocationState.setAltitude(locationState, loc.getAltitude());
                    if (loc.hasAccuracy())
                        LocationState.setFixAccuracy(locationState, loc.getAccuracy());
                } else if (locationState.lastFixTime + 3000L > SystemClock.elapsedRealtime()) {
                    locationState.fixState = 1;

                    LocationState.setLastLat(locationState, loc.getLatitude());
                    LocationState.setLastLon(locationState, loc.getLongitude());
                    LocationState.setSpeed(locationState, loc.getSpeed());

                    LocationState.setBearing(locationState, 0.0F);
                    LocationState.setAltitude(locationState, 0.0);
                    LocationState.setFixAccuracy(locationState, 0.0F);

                    if (loc.hasBearing())
                        LocationState.setBearing(locationState, loc.getBearing());
                    if (loc.hasAltitude())
                        LocationState.setAltitude(locationState, loc.getAltitude());
                    if (loc.hasAccuracy())
                        LocationState.setFixAccuracy(locationState, loc.getAccuracy());
                }
                // Recorded for every valid location, accepted or not, so the same fix cannot be
                // accepted twice through the newer-time branch.
                locationState.lastGpsTime = loc.getTime();
            }
            // The GPS status line is refreshed with the stored coordinates even when the location
            // was rejected.
            statusLog.setGpsSensor(LocationState.getLastLat(locationState), LocationState.getLastLon(locationState),
                    LocationState.getSpeed(locationState));
        }
    }

    /**
     * Checks whether the base activity of the first running task contains the configured app name
     * as a substring. Callers must ensure the name is non-empty, since every component name
     * contains the empty string.
     */
    public static boolean isParkingAppInFront() {
        ActivityManager mActivityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        return mActivityManager.getRunningTasks(Integer.MAX_VALUE).get(0).baseActivity.toString()
                .contains(stateData.parkAppName);
    }

    /**
     * Counts separate uses of the parking app: a sighting counts only when the previous one is
     * more than 10 s old. Sightings at 0, 5 and 8 s add one use, and another at 30 s adds a
     * second. The stored time is refreshed at each sighting.
     */
    static void updateParkAppUsage() {
        if (stateData.appParkEnabled && isParkingAppInFront()) {
            if (lastAppPark + 10000L < System.currentTimeMillis()) {
                parkAppUsed++;
            }
            lastAppPark = System.currentTimeMillis();
        }
    }

    /**
     * One pass of the detection loop. It refreshes fix and provider state, reads and decays motion
     * flags, applies any pending server message and updates the algorithm. It then drives GPS,
     * network and speed camera use, raises approach, depart, park and traffic events, saves state
     * about once a minute and sends a midday keep-alive. Finally it refreshes client status,
     * writes one log row and sends at most one report.
     */
    public static void mainLoop() {
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.d(LOG_TAG, appContext.getClass().getName() + " mainLoop enter");

        if (barometerEnabled) {
            barometer.handleCommand("START");
        }

        checkSpeedCamFile();

        // gpsFixTime is set through LocationState.setGpsFixTime. A fix counts as fresh for 3,000
        // ms of elapsed time; otherwise the last-known location is consulted.
        if (SystemClock.elapsedRealtime() - locationState.gpsFixTime < 3000L) {
            locationState.fixState = 1;
        } else {
            locationState.fixState = 0;
        }

        if (LocationState.getFixState(locationState) == 0)
            readLastGpsFix();

        gpsEnabled = false;
        if (hasProvider(LocationManager.GPS_PROVIDER)
                && LocationState.getLocationManager(locationState).isProviderEnabled(LocationManager.GPS_PROVIDER))
            gpsEnabled = true;

        networkEnabled = false;
        if (hasProvider(LocationManager.NETWORK_PROVIDER)
                && LocationState.getLocationManager(locationState).isProviderEnabled(LocationManager.NETWORK_PROVIDER))
            networkEnabled = true;

        if (LocationState.getFixState(locationState) == 1 && locationState.fixTimeLogged == 0) {
            // The long division by 1000L truncates before the conversion, so 12,900 ms shows as
            // 12.0 seconds. The figure is logged once per GPS request, since activateGps resets
            // fixTimeLogged.
            double fixTime = (SystemClock.elapsedRealtime() - locationState.gpsRequestStart) / 1000L;
            statusLog.setFixTime("Fix time: " + String.valueOf(fixTime));
            locationState.fixTimeLogged = 1;
        }

        // All readings are taken before the decay and clear calls below, so this pass uses the
        // values gathered since the last pass.
        int motion = motionDetector.isMoving();
        int activity = motionDetector.getActivityScore();
        int shake = motionDetector.hasBumpFlag();
        int trend = motionDetector.hasSustainedFlag();
        int shortTrend = motionDetector.getLargeEventCount();

        stateData.motionSustained = motionDetector.isSustained();
        motionDetector.clearSustained();
        motionDetector.decayMotionTimer();
        motionDetector.decayJumpTimer();
        motionDetector.onIdle();
        motionDetector.decaySustainedFlag();
        motionDetector.decayBumpFlag();

        // Charger codes 0 (charging) and 3 (full) both count as on the charger; the int and
        // boolean forms serve different checks below.
        int chargingFlag = 0;
        if (StateData.getChargerStatus(stateData) == 0 || StateData.getChargerStatus(stateData) == 3) {
            chargingFlag = 1;
        }
        boolean charging = false;
        if (StateData.getChargerStatus(stateData) == 0 || StateData.getChargerStatus(stateData) == 3) {
            charging = true;
        }

        updateParkAppUsage();

        // At most one pending server message is taken per pass; text with neither known prefix is
        // ignored.
        String serverResponse = reportClient.takePendingMessage();

        if (serverResponse != null && serverResponse.length() > 0) {
            if (serverResponse.startsWith("Parked")) {
                // format: Parked_<active>_<frequency>_<distance>
                int start = serverResponse.indexOf("_");
                // Expected form Parked_<active>_<frequency>_<distance>. For Parked_1_30_200,
                // active is 1, frequency 30 passes the 1..59 check and distance 200 passes 0..999,
                // so approach is enabled with distance 200. Out-of-range or unparsable values
                // change nothing. The frequency is validated but not otherwise used here.
                if (start < serverResponse.length() && start > 0) {
                    int end1 = serverResponse.indexOf("_", start + 1);
                    if (end1 > start && end1 < serverResponse.length()) {
                        try {
                            int active = Integer.parseInt(serverResponse.substring(start + 1, end1));
                            int end2 = serverResponse.indexOf("_", end1 + 1);
                            if (end2 > end1) {
                                int approachFreq = Integer.parseInt(serverResponse.substring(end1 + 1, end2));
                                int approachDist = Integer.parseInt(serverResponse.substring(end2 + 1));
                                if ((active == 1 || active == 0) && approachFreq < 60 && approachFreq > 0
                                        && approachDist < 1000 && approachDist >= 0) {
                                    // Approach stays enabled while any navigator launch flag is
                                    // set, even when the server sends active 0.
                                    navAlgorithm.setApproachEnabled(active == 1 || stateData.launchWazeOnBt
                                            || stateData.launchTelmapOnBt || stateData.launchSygicOnBt
                                            || stateData.launchNdriveOnBt || stateData.launchGoogleOnBt);
                                    navAlgorithm.setApproachDistance(approachDist);
                                }
                            }
                        } catch (NumberFormatException e) {
                            if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                                Log.w(LOG_TAG, appContext.getClass().getName()
                                        + "failed while parsing server response - " + e.toString());
                        }
                    }
                }
            } else if (serverResponse.startsWith("KeepAlive")) {
                // format: KeepAlive_<v0>_<v1>_..._<v4>
                int start = serverResponse.indexOf("_");
                // Parses up to five numbers in order: the loop takes each field followed by an
                // underscore, the tail step takes the last one. KeepAlive_600_60_60_15_0 yields
                // 600, 60, 60, 15, 0; KeepAlive_300 only sets reportInterval. After five fields
                // the loop stops and anything further is ignored. Any parse error discards the
                // whole message.
                int[] values = new int[5];
                if (start < serverResponse.length() && start > 0) {
                    boolean error = false;
                    int idx = serverResponse.indexOf("_", start + 1);
                    int count = 0;
                    while (idx < serverResponse.length() && idx > 0) {
                        try {
                            values[count] = Integer.parseInt(serverResponse.substring(start + 1, idx));
                            start = idx;
                            idx = serverResponse.indexOf("_", start + 1);
                            count++;
                        } catch (NumberFormatException e) {
                            error = true;
                            if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                                Log.w(LOG_TAG, appContext.getClass().getName()
                                        + "failed while parsing server response - " + e.toString());
                            break;
                        }
                        if (count >= values.length)
                            break;
                    }
                    if (!error && count < values.length) {
                        try {
                            values[count] = Integer.parseInt(serverResponse.substring(start + 1));
                            count++;
                        } catch (NumberFormatException e) {
                            error = true;
                            if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                                Log.w(LOG_TAG, appContext.getClass().getName()
                                        + "failed while parsing server response - " + e.toString());
                        }
                    }
                    // Only as many settings as fields received are replaced, in the fixed order
                    // interval, charger interval, period, sample time, minimum interval. The
                    // traffic code treats the first four as seconds.
                    if (!error) {
                        if (count > 0)
                            stateData.reportInterval = values[0];
                        if (count > 1)
                            stateData.chargerReportInterval = values[1];
                        if (count > 2)
                            stateData.reportPeriod = values[2];
                        if (count > 3)
                            stateData.reportSampleTime = values[3];
                        if (count > 4)
                            stateData.reportMinInterval = values[4];
                    }
                }
            }
        }

        // Feeds one sample of every input into the algorithm. Its results are read back below
        // through getters, so those reads must follow this call.
        navAlgorithm.update(charging, StateData.isSleepFlag(stateData), LocationState.isCarBtConnected(locationState),
                shake, trend, shortTrend, motion,
                LocationState.getLastLat(locationState), LocationState.getLastLon(locationState),
                LocationState.getSpeed(locationState), LocationState.getFixState(locationState),
                locationState.fixCount, locationState.fixAccuracy, motionDetector.isInDrivePosition(), activity,
                stateData.motionSustained, locationState.netLat, locationState.netLon, locationState.netAccuracy,
                locationState.netFixTime, stateData.cellId, stateData.neighborCount, loopIntervalSeconds);

        // Speed camera checks run only when the algorithm is in state 1 or 2, alerts are set, the
        // phone is on the charger and a detector exists. The GPS position is used when the fix is
        // fresh, otherwise the network position; the detector takes longitude before latitude.
        boolean speedCameraSensorsOn = (navAlgorithm.getState() == 1 || navAlgorithm.getState() == 2)
                && stateData.speedCamAlertSetState && chargingFlag == 1 && speedCamDetector != null;

        boolean nearCamera = false;
        if (speedCameraSensorsOn) {
            if (LocationState.getFixState(locationState) == 1) {
                nearCamera = speedCamDetector.isNearCamera(LocationState.getLastLon(locationState),
                        LocationState.getLastLat(locationState), locationState.fixAccuracy);
            } else {
                nearCamera = speedCamDetector.isNearCamera(locationState.netLon, locationState.netLat,
                        locationState.netAccuracy);
            }
            if ((debugFlags & FLAG_GENERAL_LOG) > 0) {
                Log.i("SpeedCameraDebug", "Speed camera detection loop");
                if (nearCamera)
                    Log.i("SpeedCameraDebug", "Speed camera near!");
            }
            if (LocationState.getFixState(locationState) == 1)
                speedCamDetector.checkSpeed(appContext, LocationState.getLastLon(locationState),
                        LocationState.getLastLat(locationState), (int) LocationState.getSpeed(locationState),
                        (int) locationState.bearing, stateData.speedCamAlertOver);
        }

        // GPS follows the algorithm's request, forced on when a camera is near and the phone is
        // charging. It is only switched when the wanted state and the current state differ.
        int enableNavGps = navAlgorithm.isGpsRequested();
        if (nearCamera && chargingFlag == 1) {
            enableNavGps = 1;
        }

        if (enableNavGps == 1 && !LocationState.isGpsActive(locationState)) {
            if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                Log.d(LOG_TAG, appContext.getClass().getName() + " mainLoop posting to main thread to activate gps");
            activateGps();
        }
        if (enableNavGps == 0 && LocationState.isGpsActive(locationState)) {
            if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                Log.d(LOG_TAG, appContext.getClass().getName() + " mainLoop posting to main thread to stop gps");
            stopGps();
        }

        // Network location is stopped when neither the algorithm nor speed cameras need it.
        // Otherwise, while GPS is not wanted, it is stopped and re-requested at most every 30 s.
        // Stopping first clears netActive, so activateNetLocation issues a new request.
        if (!navAlgorithm.isNetworkLocationEnabled() && !speedCameraSensorsOn) {
            stopNetLocation();
        } else if (lastGpsRetry + 30000L < SystemClock.elapsedRealtime() && enableNavGps == 0) {
            stopNetLocation();
            activateNetLocation();
            lastGpsRetry = SystemClock.elapsedRealtime();
        }

        stateData.algorithmState = navAlgorithm.getState();
        // consumeEvent returns the pending algorithm event; the value 1 below marks an approach.
        stateData.approachState = navAlgorithm.consumeEvent();
        int carDistance = navAlgorithm.getPrevDistance();
        int approachCounter = navAlgorithm.getTrend();
        stateData.timerSinceApproach = navAlgorithm.getApproachBlockTicks();

        statusLog.setDriving(shake);
        statusLog.setDrivingCnt(" " + motionDetector.getBumpCount() + "  " + navAlgorithm.getDriveScore() + " CT="
                + navAlgorithm.getNetworkDistance() + " wf=" + navAlgorithm.getWifiState());
        statusLog.setWalking(trend);
        statusLog.setWalkingCnt(motionDetector.getLargeEventCount());
        statusLog.setStall("stall: " + stallCounter + " log: " + logWrites + " _" + logTimestamp);

        // Approaches count only while at most three have been reported and either no activity was
        // recorded or the last was more than 180,000 ms ago. An approach 2 minutes after the
        // previous one is ignored; one after 4 minutes is reported.
        boolean postParkingTimeOut = stateData.approachCount <= 3
                && (StateData.getLastActivityTime(stateData) == 0L
                        || System.currentTimeMillis() - StateData.getLastActivityTime(stateData) > 180000L);
        String cause = "";
        // The approach reason picks the cause text: 0 Approach, 1 Near, 2 Bt. A Bluetooth approach
        // sets approachCount to 4, blocking further approaches until state 1 resets the count to
        // 0.
        if (stateData.approachState == 1 && postParkingTimeOut && !approachReported) {
            approachReported = true;
            stateData.lastActivityTime = System.currentTimeMillis();
            // A prediction launches on approach only while the sleep flag is set, predictions are
            // on, none has been launched yet and the car is under 30 m away.
            if (StateData.isSleepFlag(stateData) && predictionEnabled && !stateData.navigatorWasLaunched
                    && StateData.getCarDistance(stateData) < 30) {
                launchPrediction();
            }

            stateData.approachCount++;
            stateData.approachPending = true;
            playSound(SOUND_RADAR);

            int approachReason = navAlgorithm.getApproachReason();
            cause = "";
            if (approachReason == 0)
                cause = "Approach";
            if (approachReason == 1)
                cause = "Near";
            if (approachReason == 2) {
                cause = "Bt";
                stateData.approachCount = 4;
            }

            logFiles.statusText = "Approach" + cause + " Reported, ";
        }

        // States 4 and 5 re-arm the depart report: approachPending is set and parkEventPending
        // cleared.
        if (StateData.getAlgorithmState(stateData) == 4 || StateData.getAlgorithmState(stateData) == 5) {
            stateData.approachPending = true;
            stateData.parkEventPending = false;
        }

        // In state 1, the first pass plays the car-exit sound and may launch a prediction. A
        // depart is reported once when an approach is pending and no depart has been handled.
        // Sleep mode is set and approachCount reset; traffic samples are only collected in this
        // state.
        if (StateData.getAlgorithmState(stateData) == 1) {
            if (stateData.lastAlgorithmState != 1) {
                playSound(SOUND_CAR_EXIT);
                if (predictionEnabled && !stateData.navigatorWasLaunched) {
                    launchPrediction();
                }
            }

            if (stateData.approachPending && !stateData.parkEventPending && !departReported) {
                departReported = true;
                stateData.parkEventPending = true;
                stateData.approachPending = false;
                if (soundThread != null)
                    eventWriter.exportAndShare("DEPART");
                if (parkingSpotsEnabled) {
                    parkingSpots.flush();
                }
            }

            sleepModeOn = true;
            stateData.approachCount = 0;

            if (LocationState.getFixState(locationState) == 1) {
                Timestamp cur = new Timestamp(System.currentTimeMillis());
                MessageReporter.TrafficSample sample = reportClient.new TrafficSample();
                // A sample is taken when reportSampleTime is positive and that many seconds, less
                // 500 ms, have passed. With 15 s and the last sample at 100,000 ms, the next comes
                // once elapsed time exceeds 114,500 ms. Speed is converted from m/s to km/h, and
                // coordinates are stored as integer millionths of a degree.
                if (stateData.reportSampleTime > 0L
                        && stateData.lastSampleTime + stateData.reportSampleTime * 1000L < SystemClock.elapsedRealtime() + 500L) {
                    stateData.lastSampleTime = SystemClock.elapsedRealtime();
                    sample.timestamp = SystemClock.elapsedRealtime();
                    sample.accuracy = locationState.fixAccuracy;
                    sample.bearing = locationState.bearing;
                    sample.speed = LocationState.getSpeed(locationState) * 3.6;
                    sample.clientTime = cur.toString();
                    sample.latitude = (int) (LocationState.getLastLat(locationState) * 1.0E+6);
                    sample.longitude = (int) (LocationState.getLastLon(locationState) * 1.0E+6);
                    trafficReports.add(sample);
                    // At most one entry leaves per new sample: the oldest is dropped when it is
                    // more than reportPeriod seconds, less one, older than the new one. The list
                    // therefore shrinks only gradually after the period is lowered.
                    MessageReporter.TrafficSample oldest = trafficReports.get(0);
                    if (stateData.reportPeriod > 0L
                            && oldest.timestamp + stateData.reportPeriod * 1000L < sample.timestamp + 1000L) {
                        trafficReports.remove(0);
                    }
                }

                // While charging the charger interval applies, but if it has not elapsed the
                // general reportInterval is still checked. Either one sets trafficReported and
                // resets the report timer.
                if (charging && stateData.chargerReportInterval > 0L
                        && stateData.lastReportTime + stateData.chargerReportInterval * 1000L < SystemClock.elapsedRealtime()) {
                    trafficReported = true;
                    stateData.lastReportTime = SystemClock.elapsedRealtime();
                } else if (stateData.reportInterval > 0L
                        && stateData.lastReportTime + stateData.reportInterval * 1000L < SystemClock.elapsedRealtime()) {
                    trafficReported = true;
                    stateData.lastReportTime = SystemClock.elapsedRealtime();
                }
            }
        }

        // Every 30 s: saves state when the minute changed, refreshes the time text and handles the
        // daily keep-alive. Outside the 12 o'clock hour a new random minute 1..45 is drawn and the
        // sent flag cleared. During that hour a keep-alive goes out once, at the first check after
        // the drawn minute; with minute 17 it is sent at 12:18 or later.
        if (stateData.lastMinuteCheck + 30000L < SystemClock.elapsedRealtime()) {
            stateData.lastMinuteCheck = SystemClock.elapsedRealtime();
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(System.currentTimeMillis());

            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minutes = cal.get(Calendar.MINUTE);

            if (lastMinute != minutes) {
                if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                    Log.i("service:", " saving state vars");
                // Copies the state into the store, then asks the store to write itself out.
                saveStateVars();
                mStateStore.save(appContext);
                lastMinute = minutes;
            }

            String hourPad = hour < 10 ? "0" : "";
            String minutePad = minutes < 10 ? "0" : "";
            statusLog.setTimeText("Time = " + hourPad + String.valueOf(hour) + ":" + minutePad
                    + String.valueOf(minutes) + " BeforeDrv = ");

            if (hour != 12) {
                // pick a random minute for the keep alive sent during the 12 o'clock hour
                stateData.keepAliveSent = false;
                Random r = new Random();
                // nextInt(45) + 1 already lies in 1..45, so the two clamps below never change the
                // value.
                stateData.keepAliveMinute = r.nextInt(45) + 1;
                if (stateData.keepAliveMinute < 1)
                    stateData.keepAliveMinute = 1;
                if (stateData.keepAliveMinute > 45)
                    stateData.keepAliveMinute = 45;
            } else if (!stateData.keepAliveSent && minutes > stateData.keepAliveMinute) {
                sendKeepAlive();
                stateData.keepAliveSent = true;
            }
        }

        // Distance, GPS usage and totals are copied from the algorithm on every pass, so the
        // status and the next save carry current values.
        stateData.carDistance = navAlgorithm.getLastDistance();
        locationState.gpsPercent = navAlgorithm.getGpsUsagePercent();
        int gpsOnCount = navAlgorithm.getGpsTicks();

        // minDistance keeps the smallest car distance seen while the state is above 3. It is reset
        // to 1000 at the end of every pass in state 1.
        if (StateData.getCarDistance(stateData) < stateData.minDistance && StateData.getAlgorithmState(stateData) > 3)
            stateData.minDistance = StateData.getCarDistance(stateData);

        stateData.totalOnTime = navAlgorithm.getTotalSamples();
        stateData.totalGpsTime = navAlgorithm.getGpsOnSamples();

        // Park and depart positions are both the algorithm's current car point, refreshed on every
        // pass; -1000 means no point.
        stateData.parkLat = navAlgorithm.getCarLatitude();
        stateData.parkLon = navAlgorithm.getCarLongitude();
        stateData.departLat = navAlgorithm.getCarLatitude();
        stateData.departLon = navAlgorithm.getCarLongitude();

        statusLog.setParkingSpotLat(stateData.parkLat);
        statusLog.setParkingSpotLong(stateData.parkLon);
        statusLog.setRestartCounter(stateData.restartCounter);

        // A zero elapsed time keeps the previous parking time instead of clearing it.
        if (navAlgorithm.getStateElapsedSec() > 0L) {
            stateData.parkingTime = navAlgorithm.getStateElapsedSec();
        }
        statusLog.setParkingTime(stateData.parkingTime);
        statusLog.setParkDist(navAlgorithm.getParkingAccuracyValue());
        statusLog.setParkingAccuracy(navAlgorithm.getParkingAccuracy());
        statusLog.setAlgoState(navAlgorithm.getState());

        stateData.parkingStored = navAlgorithm.getSampleCount();
        stateData.walkingWasDetected = navAlgorithm.isStable();
        long lastUpdateTicks = navAlgorithm.getIdleTicks();
        // In state 1 the car point is cleared only after its coordinates were copied above, so
        // this pass still reports them.
        if (navAlgorithm.getState() == 1)
            navAlgorithm.clearCarPoint();

        statusLog.setApproching("Appr ctr: " + String.valueOf(approachCounter) + " /Bar: A=" + (float) Barometer.altitude
                + " E=" + (float) Barometer.elevation + " P=" + (float) Barometer.pressure);
        statusLog.setGPSTime("GPS On: " + locationState.gpsPercent + "% on: " + String.valueOf(gpsOnCount) + " off: "
                + (int) navAlgorithm.getWalkRemainingMillis() / 1000);
        locationState.lastGpsPercent = locationState.gpsPercent;

        // A park is recognized on the transition from state 3 to state 4 or 5, which also clears
        // the navigator flag. parkedReported stops it from being counted twice before the report
        // block handles it; parkCount counts each park.
        if ((StateData.getAlgorithmState(stateData) == 4 || StateData.getAlgorithmState(stateData) == 5)
                && stateData.lastAlgorithmState == 3) {
            stateData.navigatorWasLaunched = false;
            stateData.lastActivityTime = 0L;
            if (!parkedReported) {
                parkedReported = true;
                playSound(SOUND_ZIP_HIT);
                if (parkingSpotsEnabled) {
                    parkingSpots.addParkedSpot((float) stateData.parkLat, (float) stateData.parkLon);
                }
                logFiles.statusText = "Parked Reported, ";
                parkCount++;
            }
        }

        // Actions on a state change. Entering 2 stamps lastMaybeParked and forgets park-app use
        // older than 5 minutes. Entering 0 clears the navigator flag, and entering 3 may show the
        // baby notification and export an event recording.
        if (stateData.lastAlgorithmState != StateData.getAlgorithmState(stateData)) {
            if (StateData.getAlgorithmState(stateData) == 2) {
                if (barometerEnabled) {
                    barometer.handleCommand("RESET");
                }
                lastMaybeParked = System.currentTimeMillis();
                if (lastAppPark + 300000L < lastMaybeParked) {
                    parkAppUsed = 0;
                    lastAppPark = 0L;
                }
            }

            if (StateData.getAlgorithmState(stateData) == 0) {
                stateData.navigatorWasLaunched = false;
            }

            if (StateData.getAlgorithmState(stateData) == 3) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                // The hour window includes both end hours: with start 6 and end 10, alerts fire
                // from 06:00 to 10:59. snoozeOn is armed only if snoozing is enabled.
                if (stateData.showBabyNotification && stateData.babyAlertStart <= hour && stateData.babyAlertEnd >= hour) {
                    stateData.snoozeOn = stateData.snoozeBabyNotification;
                    stateData.lastBabyAlert = System.currentTimeMillis();
                    showBabyNotification();
                }
                if (soundThread != null)
                    eventWriter.exportAndShare("PARK");
            }
        }

        // While snoozing, the baby notification is shown again every 30,000 ms until the pressed
        // action clears snoozeOn.
        if (stateData.snoozeOn && stateData.lastBabyAlert + 30000L < System.currentTimeMillis()) {
            stateData.lastBabyAlert = System.currentTimeMillis();
            showBabyNotification();
        }

        statusLog.setState(StateData.getAlgorithmState(stateData));
        if (StateData.getAlgorithmState(stateData) != stateData.lastAlgorithmState) {
            // On a change all six state colors reset to -1 (0xFFFFFFFF, white as an ARGB int). The
            // current state is then set to -65536 (0xFFFF0000, opaque red).
            statusLog.setStateColor(0, -1);
            statusLog.setStateColor(1, -1);
            statusLog.setStateColor(2, -1);
            statusLog.setStateColor(3, -1);
            statusLog.setStateColor(4, -1);
            statusLog.setStateColor(5, -1);
            if (StateData.getAlgorithmState(stateData) == 0)
                statusLog.setStateColor(0, -65536);
            if (StateData.getAlgorithmState(stateData) == 1)
                statusLog.setStateColor(1, -65536);
            if (StateData.getAlgorithmState(stateData) == 2)
                statusLog.setStateColor(2, -65536);
            if (StateData.getAlgorithmState(stateData) == 3) {
                statusLog.setStateColor(3, -65536);
                // The first time state 3 is reached with no Bluetooth decision, carBtPresents
                // changes from -1 to 0.
                if (stateData.carBtPresents == -1)
                    StateData.setCarBtPresents(stateData, 0);
            }
            if (StateData.getAlgorithmState(stateData) == 4)
                statusLog.setStateColor(4, -65536);
            if (StateData.getAlgorithmState(stateData) == 5)
                statusLog.setStateColor(5, -65536);
        }

        // Current values become the previous ones for the next pass. lastAlgorithmState must only
        // change after every transition check above has run.
        stateData.prevMotion = motion;
        stateData.prevActivity = activity;
        stateData.prevShake = shake;
        stateData.prevTrend = trend;
        stateData.lastSustained = stateData.motionSustained;
        stateData.lastAlgorithmState = StateData.getAlgorithmState(stateData);
        stateData.lastUpdateTicks = lastUpdateTicks;

        statusLog.setCarDistance("Car distance: " + String.valueOf(carDistance) + " "
                + String.valueOf(StateData.getCarDistance(stateData)) + " network: " + navAlgorithm.getCellDistance()
                + " / " + locationState.netAccuracy);
        statusLog.setAccuracyView("GPS accuracy: " + String.valueOf(locationState.fixAccuracy) + " Park score "
                + navAlgorithm.getParkingAccuracyValue() + " time:" + navAlgorithm.getCandidateValue());
        statusLog.setCellId("Cell neighbors: " + stateData.neighborCount + " thress: "
                + navAlgorithm.getRequiredCells() + " on Time: " + navAlgorithm.getGpsTicks() / 1000);
        statusLog.setDebugText(logFiles.statusText + "MinDist: " + String.valueOf(stateData.minDistance));

        // Every 5 s the detailed status lines are rebuilt and serialized into messengerHub.status,
        // then pushed to clients through sendToAllTask on mainHandler.
        if (stateData.lastLogTime + 5000L < SystemClock.elapsedRealtime()) {
            stateData.lastLogTime = SystemClock.elapsedRealtime();
            statusLog.setCellInfo(navAlgorithm.describeCells());
            statusLog.setListenerStatus("GPS = " + LocationState.isGpsActive(locationState) + " Network = "
                    + locationState.netActive + " OriDrv = " + motionDetector.isInDrivePosition());
            statusLog.setCharge("Charger = " + charging + " BT = " + btStatus);

            // With the static snooze switch, prBuild and any debug flag set, the status shows
            // park-app and phone diagnostics, which also recounts parking calls. Otherwise it
            // shows the algorithm text and the error counters.
            if (snoozeBabyNotification && prBuild && debugFlags > 0) {
                countRecentParkCalls();
                statusLog.setAlgoStatus("App name: " + stateData.parkAppName + " enabled: " + stateData.appParkEnabled
                        + " used: " + parkAppUsed + " ---  Phone: " + stateData.parkPhoneNumber + " enabled: "
                        + stateData.phoneParkEnabled + " used: " + parkPhoneCalls + " AccBkgrnd "
                        + StateData.getMaxAccelInterval(stateData));
            } else {
                statusLog.setAlgoStatus(navAlgorithm.getStatusText() + "   Exceptions: " + exceptionCount + " "
                        + lastException + " Total trials: " + totalTrials + " " + dataStatus + " - " + "AccBkgrnd "
                        + StateData.getMaxAccelInterval(stateData));
            }

            messengerHub.status = statusLog.serialize();
            mainHandler.post(sendToAllTask);
        }

        // stateCounter feeds the first CSV column and loopCount counts passes; both only grow.
        locationState.prevSampleCounter = locationState.sampleCounter;
        stateData.stateCounter++;
        stateData.loopCount++;

        if ((debugFlags & FLAG_LOG_FILE) > 0) {
            // One CSV row of 27 values in this order: counter, speed-check time, position, speed,
            // fix state and count, bearing, accuracy, altitude and battery level. Then algorithm
            // state, trend, shake, four network values, cell id, charger code, three accelerometer
            // axes, three barometer values and the state code.
            String data = String.valueOf(stateData.stateCounter)
                    + "," + String.valueOf(LocationState.getLastSpeedCheck(locationState))
                    + "," + String.valueOf(LocationState.getLastLat(locationState))
                    + "," + String.valueOf(LocationState.getLastLon(locationState))
                    + "," + String.valueOf(LocationState.getSpeed(locationState))
                    + "," + String.valueOf(LocationState.getFixState(locationState))
                    + "," + String.valueOf(locationState.fixCount)
                    + "," + String.valueOf(locationState.bearing)
                    + "," + String.valueOf(locationState.fixAccuracy)
                    + "," + String.valueOf(locationState.altitude)
                    + "," + String.valueOf(StateData.getDischargeStartLevel(stateData))
                    + "," + String.valueOf(StateData.getAlgorithmState(stateData))
                    + "," + String.valueOf(trend)
                    + "," + String.valueOf(shake)
                    + "," + String.valueOf(locationState.netLat)
                    + "," + String.valueOf(locationState.netLon)
                    + "," + String.valueOf(locationState.netAccuracy)
                    + "," + String.valueOf(locationState.netFixTime)
                    + "," + String.valueOf(stateData.cellId)
                    + "," + String.valueOf(StateData.getChargerStatus(stateData))
                    + "," + String.valueOf(LocationState.getSensorX(locationState))
                    + "," + String.valueOf(LocationState.getSensorY(locationState))
                    + "," + String.valueOf(LocationState.getSensorZ(locationState))
                    + "," + String.valueOf(Barometer.altitude)
                    + "," + String.valueOf(Barometer.elevation)
                    + "," + String.valueOf(Barometer.pressure)
                    + "," + String.valueOf(StateData.getStateCode(stateData)) + "\n";

            logBuffer = logBuffer + data;

            // Rows are written at most once per 60,000 ms. If no writer is open, the files are
            // reopened and the buffer is cleared, starting afresh. On an IOException the buffer
            // and flush time are kept, so the write is tried again next pass.
            if (System.currentTimeMillis() - lastLogFlush > 60000L) {
                try {
                    if (logFiles.logWriter != null) {
                        logFiles.logWriter.write(logBuffer);
                        // logWrites grows by the loop period in seconds, not by one per write.
                        logWrites += loopIntervalSeconds;
                    } else {
                        initLogFiles();
                        logWrites = 0;
                    }
                    lastLogFlush = System.currentTimeMillis();
                    logBuffer = "";
                } catch (IOException e) {
                    e.printStackTrace();
                    exceptionCount++;
                    lastException = "mLoggerFile.write";
                }
            }
        }

        // Sends at most one report per pass, in the priority approach, parked, depart, traffic;
        // lower flags wait for later passes. Each report carries a distance, a position as integer
        // millionths of a degree, the parking accuracy and the client version. Parking reports
        // also add app, phone and duration figures.
        if (approachReported) {
            approachReported = false;
            if (!reportsDisabled) {
                reportClient.configure("parking", "report", "Appr" + cause, carDistance,
                        (int) (stateData.parkLat * 1.0E+6), (int) (stateData.parkLon * 1.0E+6),
                        navAlgorithm.getParkingAccuracy(), stateData.clientVersion);
                reportClient.setParkingApp(parkAppUsed);
                reportClient.setParkingPhone(parkPhoneCalls);
                reportClient.setParkingDuration(stateData.parkingTime);
                reportClient.startReporting(appContext);
            }
        } else if (parkedReported) {
            parkedReported = false;

            // The park notification and the predictor's parking event are handled even when
            // reports are disabled.
            if (stateData.showParkingNotification)
                showParkNotification();

            if (predictionEnabled) {
                Log.i("TelMapParkingEvents", "Event: Parked at " + stateData.parkLat + "," + stateData.parkLon);
                // destinationPredictor is filled by NavLoadTask; this call needs that load to have
                // finished whenever predictionEnabled is true.
                destinationPredictor.addParkingEvent((int) (stateData.parkLat * 1.0E+6), (int) (stateData.parkLon * 1.0E+6), null,
                        appContext);
            }

            if (!reportsDisabled) {
                reportClient.configure("parking", "report", "Parked", 0, (int) (stateData.parkLat * 1.0E+6),
                        (int) (stateData.parkLon * 1.0E+6), navAlgorithm.getParkingAccuracy(), stateData.clientVersion);
                reportClient.setParkingApp(parkAppUsed);
                reportClient.setParkingPhone(parkPhoneCalls);
                reportClient.setParkingDuration(stateData.parkingTime);

                // A zero or NaN park coordinate triggers an extra report carrying the state code,
                // the coordinates and the unflushed CSV rows.
                if (stateData.parkLat == 0.0 || stateData.parkLon == 0.0 || Double.isNaN(stateData.parkLat)
                        || Double.isNaN(stateData.parkLon)) {
                    sendReport("State: " + StateData.getStateCode(stateData) + " Lat: " + stateData.parkLat + " Long: "
                            + stateData.parkLon + "\n\n" + logBuffer);
                }
                reportClient.startReporting(appContext);
            }
        } else if (departReported) {
            if (stateData.showDepartNotification) {
                showDepartNotification();
            }

            if (predictionEnabled) {
                Log.i("TelMapParkingEvents", "Event: Depart from " + stateData.departLat + "," + stateData.departLon);
            }
            departReported = false;

            if (!reportsDisabled) {
                // Depart reports send minDistance, the smallest distance seen while parked, rather
                // than the current distance.
                reportClient.configure("parking", "report", "Depart", stateData.minDistance,
                        (int) (stateData.departLat * 1.0E+6), (int) (stateData.departLon * 1.0E+6),
                        navAlgorithm.getParkingAccuracy(), stateData.clientVersion);
                reportClient.setParkingApp(parkAppUsed);
                reportClient.setParkingPhone(parkPhoneCalls);
                reportClient.setParkingDuration(stateData.parkingTime);
                reportClient.startReporting(appContext);
            }

            // Set to the no-point value after reporting; the next pass copies the car point back
            // in.
            stateData.departLat = -1000.0;
            stateData.departLon = -1000.0;
        } else if (trafficReported) {
            trafficReported = false;
            // A traffic report goes out only when at least one sample exists. It uses the current
            // GPS position and hands the samples over as a list.
            if (trafficReports.size() > 0) {
                reportClient.configure("traffic", "report_multi", "TrafficReport", 0,
                        (int) (LocationState.getLastLat(locationState) * 1.0E+6),
                        (int) (LocationState.getLastLon(locationState) * 1.0E+6),
                        navAlgorithm.getParkingAccuracy(), stateData.clientVersion);
                reportClient.addTrafficSamples(trafficReports);
                reportClient.startReporting(appContext);
            }
        }

        // In state 1 any pending algorithm event is discarded and the status text cleared, after
        // the reports above have been sent.
        if (navAlgorithm.getState() == 1) {
            navAlgorithm.consumeEvent();
            logFiles.statusText = "";
            // reset the urban canyons
            stateData.minDistance = 1000;
        }

        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.d(LOG_TAG, appContext.getClass().getName() + " mainLoop exit");
    }

    /**
     * Builds a stable UUID from hashes of the Android id, the telephony device id and the SIM
     * serial. The Android id hash forms the high 64 bits; the other two share the low 64 bits. ""
     * + null gives the text null, so a missing value still hashes to a fixed number. An int
     * widened to long keeps its sign, so a negative Android id hash makes the UUID start with
     * ffffffff. With reportsDisabled, defaultProfileId is returned instead.
     */
    private String computeDeviceId() {
        if (reportsDisabled)
            return defaultProfileId;

        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, getClass().getName() + " LoggerDeviceId entry");
        TelephonyManager tm = null;

        if (getSystemService(Context.TELEPHONY_SERVICE) != null)
            tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        String tmDevice;
        String tmSerial;
        if (tm != null) {
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
        } else {
            tmDevice = "";
            tmSerial = "";
        }
        String androidId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
        String deviceId = deviceUuid.toString();

        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, getClass().getName() + " LoggerDeviceId exit");
        return deviceId;
    }

    /**
     * Fills a missing current position from getBestLastLocation. Unless reports are disabled, it
     * then sends a keep-alive with discharge rates, accelerometer and Bluetooth state, GPS usage,
     * run time, provider states and the park count. The accelerometer counts as off when its
     * longest interval between samples exceeds 180,000 ms.
     */
    private static void sendKeepAlive() {
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, appContext.getClass().getName() + " sendKeepAlive entry");
        int carDistance = navAlgorithm.getPrevDistance();
        if (LocationState.getLastLat(locationState) == 0.0 || LocationState.getLastLon(locationState) == 0.0) {
            Location loc = getBestLastLocation();
            if (loc != null) {
                LocationState.setLastLat(locationState, loc.getLatitude());
                LocationState.setLastLon(locationState, loc.getLongitude());
            }
        }
        if (!reportsDisabled) {
            reportClient.configure("parking", "keepAlive", "KeepAlive", carDistance,
                    (int) (LocationState.getLastLat(locationState) * 1.0E+6),
                    (int) (LocationState.getLastLon(locationState) * 1.0E+6),
                    navAlgorithm.getParkingAccuracy(), stateData.clientVersion);
            reportClient.setBatteryLevels(StateData.getLastDischargeRate(stateData), StateData.getMinDischargeRate(stateData),
                    StateData.getMaxDischargeRate(stateData));
            reportClient.setAccelerometerOn(StateData.getMaxAccelInterval(stateData) > 180000L ? 0 : 1);
            reportClient.setBluetoothOn(stateData.carBtPresents);
            locationState.lastGpsPercent = locationState.gpsPercent;
            reportClient.setGpsPercent(locationState.lastGpsPercent);
            reportClient.setRunTime(System.currentTimeMillis() - serviceStartTime);
            reportClient.setGpsOn(gpsEnabled ? 1 : 0);
            reportClient.setNetOn(networkEnabled ? 1 : 0);
            reportClient.setParks(parkCount);
            reportClient.startReporting(appContext);
            if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                Log.i(LOG_TAG, appContext.getClass().getName() + " sendKeepAlive exit");
        }
    }

    /**
     * Reads the algorithm's persisted values and passes them to navAlgorithm.initialize. Missing
     * values default to -1000, or 0 for the states and false for walking. loadStateVars reads
     * several of the same keys with 0 defaults instead.
     */
    private void loadAlgoState() {
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, getClass().getName() + " loadAlgoState entry");

        mStateStore.load(appContext);

        int algoState = mStateStore.getInt("dataStateVarsAlgorithmState", 0);
        int lastAlgoState = mStateStore.getInt("dataStateVarsLastAlgorithmState", 0);
        float parkingLat = mStateStore.getFloat("dataStateVarsParkingSpotLat", -1000.0F);
        float parkingLon = mStateStore.getFloat("dataStateVarsParkingSpotLong", -1000.0F);
        long totalOnTime = mStateStore.getLong("dataStateVarsTotalOnTime", -1000L);
        long totalGpsTime = mStateStore.getLong("dataStateVarsTotalGpsTime", -1000L);
        int parkingStored = mStateStore.getInt("dataStateVarsParkingStored", -1000);
        long parkingTime = mStateStore.getLong("dataStateVarsParkingTime", -1000L);
        int maxDistance = mStateStore.getInt("dataStateVarsMaxDistanceFromCar", -1000);
        boolean walking = mStateStore.getBoolean("dataStateVarsWalkingWasDetected", false);
        int lastKnownDistance = mStateStore.getInt("dataStateVarsLastKnownDistanceFromCar", -1000);
        int timerSinceApproach = mStateStore.getInt("dataStateVarsTimerSinceApproach", -1000);

        navAlgorithm.initialize(algoState, lastAlgoState, parkingLat, parkingLon, totalOnTime, totalGpsTime,
                parkingStored, parkingTime, maxDistance, walking, lastKnownDistance, timerSinceApproach);

        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i(LOG_TAG, getClass().getName() + " loadAlgoState exit");
    }

    /**
     * Restores StateData and the park counters from mStateStore, with a default for each missing
     * key. Key strings, including their exact spelling, must match those in saveStateVars. The
     * last car Bluetooth name is seeded into both maps with the same one-element array, count 1 of
     * 1, so evaluateBtDevice scores it 100 percent and keeps treating it as the car.
     */
    private void loadStateVars() {
        mStateStore.load(appContext);
        stateData.algorithmState = mStateStore.getInt("dataStateVarsAlgorithmState", 0);
        stateData.lastAlgorithmState = mStateStore.getInt("dataStateVarsLastAlgorithmState", 0);
        stateData.parkLat = mStateStore.getFloat("dataStateVarsParkingSpotLat", -1000.0F);
        stateData.parkLon = mStateStore.getFloat("dataStateVarsParkingSpotLong", -1000.0F);
        stateData.totalOnTime = mStateStore.getLong("dataStateVarsTotalOnTime", 0L);
        stateData.totalGpsTime = mStateStore.getLong("dataStateVarsTotalGpsTime", 0L);
        stateData.parkingTime = mStateStore.getLong("dataStateVarsParkingTime", 0L);
        stateData.parkingStored = mStateStore.getInt("dataStateVarsParkingStored", 0);
        stateData.maxDistanceFromCar = mStateStore.getInt("dataStateVarsMaxDistanceFromCar", 0);
        stateData.walkingWasDetected = mStateStore.getBoolean("dataStateVarsWalkingWasDetected", false);
        stateData.approachCount = mStateStore.getInt("dataStateVarsApproachingReportedCtr", 0);
        stateData.carDistance = mStateStore.getInt("dataStateVarsLastKnownDistanceFromCar", 0);
        stateData.minDistance = mStateStore.getInt("dataStateVarsMinimalDistanceFromCar", 0);
        stateData.timerSinceApproach = mStateStore.getInt("dataStateVarsTimerSinceApproach", 0);
        stateData.reportInterval = mStateStore.getLong("mReportInterval", 600L);
        stateData.chargerReportInterval = mStateStore.getLong("mChargerReportInterval", 60L);
        stateData.reportPeriod = mStateStore.getLong("mReportPeriod", 60L);
        stateData.reportSampleTime = mStateStore.getLong("mReportSampleTime", 15L);
        stateData.reportMinInterval = mStateStore.getLong("mReportMinInterval", 0L);
        stateData.restartCounter = mStateStore.getInt("mRestartCounter", 0);
        parkCount = mStateStore.getInt("mParks", 0);
        lastMaybeParked = mStateStore.getLong("mLastMaybeParked", 0L);
        lastParkAppBytes = mStateStore.getLong("mLastParkAppBytes", 0L);
        parkAppUsed = mStateStore.getInt("mParkAppUsed", 0);
        lastAppPark = mStateStore.getLong("mLastAppPark", 0L);
        StateData.setCarBtPresents(stateData, mStateStore.getInt("mCarBlueToothPresents", 0));
        stateData.accEventCounter = mStateStore.getInt("mAccEventCounter", 0);
        stateData.initAccCountTime = mStateStore.getLong("mInitAccCountTime", 0L);
        stateData.sleepMode = mStateStore.getBoolean("mIsSleepMode", false);
        stateData.accMeasureDone = mStateStore.getBoolean("mAccMeasureDone", false);
        stateData.speedCamAlertSetState = mStateStore.getBoolean("speedCamAlertSet", false);
        stateData.speedCamNotificationOn = mStateStore.getBoolean("isSpeedCamNotificationOn", false);
        stateData.speedCamAlertSetOnBoot = mStateStore.getBoolean("speedCamAlertSetOnBoot", false);
        stateData.speedCamFileName = mStateStore.getString("speedcamFileName", "speed_cameras.cmp");
        stateData.speedCamAlertOver = mStateStore.getBoolean("isSpeedCamAlertOver", false);
        stateData.speedCamSound = mStateStore.getString("SpeedCameraSound", "hebrew");
        stateData.appParkEnabled = mStateStore.getBoolean("AppParkNotification", false);
        stateData.phoneParkEnabled = mStateStore.getBoolean("PhoneParkNotification", false);
        stateData.showDepartNotification = mStateStore.getBoolean("ShowDepartNotification", false);
        stateData.showParkingNotification = mStateStore.getBoolean("ShowParkingNotification", false);
        stateData.showBabyNotification = mStateStore.getBoolean("ShowBabyNotification", false);
        stateData.snoozeBabyNotification = mStateStore.getBoolean("SnoozeBabyNotification", false);
        stateData.babyAlertStart = mStateStore.getInt("BabyAlertStart", 6);
        stateData.babyAlertEnd = mStateStore.getInt("BabyAlertEnd", 10);
        stateData.snoozeOn = mStateStore.getBoolean("isSnoozeOn", false);
        stateData.lastBabyAlert = mStateStore.getLong("LastBabyAlert", 0L);
        stateData.parkServiceActive = mStateStore.getBoolean("ParkServiceActive", false);
        stateData.parkByIntent = mStateStore.getBoolean("ParkSrviceByIntent", false);
        stateData.parkPhoneNumber = mStateStore.getString("ParkPhoneNumber", "");
        stateData.parkAppName = mStateStore.getString("ParkAppName", "");
        stateData.launchWazeOnBt = mStateStore.getBoolean("launchWazeOnBt", false);
        stateData.launchSygicOnBt = mStateStore.getBoolean("launchSygicOnBt", false);
        stateData.launchTelmapOnBt = mStateStore.getBoolean("launchTelmapOnBt", false);
        stateData.launchNdriveOnBt = mStateStore.getBoolean("launchNdriveOnBt", false);
        stateData.launchGoogleOnBt = mStateStore.getBoolean("launchGoogleOnBt", false);
        stateData.navigatorWasLaunched = mStateStore.getBoolean("navigatorWasLaunched", false);
        stateData.lastCarBt = mStateStore.getString("mLastCarBt", "");
        stateData.clientVersion = mStateStore.getString("mClientVersion", "");

        if (stateData.lastCarBt.length() > 0) {
            long[] count = { 1L };
            btCounts.put(stateData.lastCarBt, count);
            btTotals.put(stateData.lastCarBt, count);
        }

        // firstRun defaults to true when the store has no value, so the first activation after
        // installation counts as first run.
        stateData.firstRun = mStateStore.getBoolean("firstRun", true);

        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i("SpeedCameraDebug", "loadStateVars mStateData.firstRun =" + stateData.firstRun);

        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i("PDTest", getClass().getName() + " load state variables isSpeedCamAlertSet: "
                    + stateData.speedCamAlertSetState);
    }

    /**
     * Thin wrappers over mStateStore; mainLoop follows saveStateVars with mStateStore.save.
     */
    public static void saveBoolean(String key, boolean value) {
        mStateStore.setBoolean(key, value);
    }

    public static void saveInt(String key, int value) {
        mStateStore.setInt(key, value);
    }

    public static int loadInt(String key, int def) {
        return mStateStore.getInt(key, def);
    }

    public static void saveLong(String key, long value) {
        mStateStore.setLong(key, value);
    }

    public static void saveFloat(String key, float value) {
        mStateStore.setFloat(key, value);
    }

    public static void saveString(String key, String value) {
        mStateStore.setString(key, value);
    }

    /**
     * Writes into the given editor only; nothing is committed here.
     */
    public void putIntPref(SharedPreferences settings, SharedPreferences.Editor editor, String name, int value) {
        editor.putInt(name, value);
    }

    public void putLongPref(SharedPreferences settings, SharedPreferences.Editor editor, String name, long value) {
        editor.putLong(name, value);
    }

    /**
     * Copies all persisted StateData fields and park counters into mStateStore under the keys
     * loadStateVars reads. mBatteryLevel takes the discharge start level.
     */
    private static void saveStateVars() {
        saveInt("dataStateVarsAlgorithmState", StateData.getAlgorithmState(stateData));
        saveInt("dataStateVarsLastAlgorithmState", stateData.lastAlgorithmState);
        saveFloat("dataStateVarsParkingSpotLat", (float) stateData.parkLat);
        saveFloat("dataStateVarsParkingSpotLong", (float) stateData.parkLon);
        saveLong("dataStateVarsTotalOnTime", stateData.totalOnTime);
        saveLong("dataStateVarsTotalGpsTime", stateData.totalGpsTime);
        saveLong("dataStateVarsParkingTime", stateData.parkingTime);
        saveInt("dataStateVarsParkingStored", stateData.parkingStored);
        saveInt("dataStateVarsMaxDistanceFromCar", stateData.maxDistanceFromCar);
        saveBoolean("dataStateVarsWalkingWasDetected", stateData.walkingWasDetected);
        saveInt("dataStateVarsApproachingReportedCtr", stateData.approachCount);
        saveInt("dataStateVarsLastKnownDistanceFromCar", StateData.getCarDistance(stateData));
        saveInt("dataStateVarsMinimalDistanceFromCar", stateData.minDistance);
        saveInt("dataStateVarsTimerSinceApproach", stateData.timerSinceApproach);
        saveLong("mReportInterval", stateData.reportInterval);
        saveLong("mChargerReportInterval", stateData.chargerReportInterval);
        saveLong("mReportPeriod", stateData.reportPeriod);
        saveLong("mReportSampleTime", stateData.reportSampleTime);
        saveLong("mReportMinInterval", stateData.reportMinInterval);
        saveInt("mRestartCounter", stateData.restartCounter);
        saveInt("mCarBlueToothPresents", stateData.carBtPresents);
        saveFloat("mBatteryLevel", StateData.getDischargeStartLevel(stateData));
        saveBoolean("mIsSleepMode", stateData.sleepMode);
        saveBoolean("mAccMeasureDone", stateData.accMeasureDone);
        saveInt("mAccEventCounter", stateData.accEventCounter);
        saveLong("mInitAccCountTime", stateData.initAccCountTime);
        saveBoolean("speedCamAlertSet", stateData.speedCamAlertSetState);
        saveBoolean("isSpeedCamNotificationOn", stateData.speedCamNotificationOn);
        saveBoolean("speedCamAlertSetOnBoot", stateData.speedCamAlertSetOnBoot);
        saveBoolean("isSpeedCamAlertOver", stateData.speedCamAlertOver);
        saveString("speedcamFileName", stateData.speedCamFileName);
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i("SpeedCameraDebug", "writeState speedcamFileName is " + stateData.speedCamFileName);
        saveBoolean("firstRun", stateData.firstRun);
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i("SpeedCameraDebug", "writeState firstRun is " + stateData.firstRun);

        saveInt("mParks", parkCount);
        saveLong("mLastMaybeParked", lastMaybeParked);
        saveLong("mLastParkAppBytes", lastParkAppBytes);
        saveInt("mParkAppUsed", parkAppUsed);
        saveLong("mLastAppPark", lastAppPark);

        saveString("SpeedCameraSound", stateData.speedCamSound);
        saveString("ParkPhoneNumber", stateData.parkPhoneNumber);
        saveString("ParkAppName", stateData.parkAppName);
        saveBoolean("AppParkNotification", stateData.appParkEnabled);
        saveBoolean("PhoneParkNotification", stateData.phoneParkEnabled);
        saveBoolean("ShowDepartNotification", stateData.showDepartNotification);
        saveBoolean("ShowParkingNotification", stateData.showParkingNotification);
        saveBoolean("ShowBabyNotification", stateData.showBabyNotification);
        saveBoolean("isSnoozeOn", stateData.snoozeOn);
        saveBoolean("SnoozeBabyNotification", stateData.snoozeBabyNotification);
        saveInt("BabyAlertStart", stateData.babyAlertStart);
        saveInt("BabyAlertEnd", stateData.babyAlertEnd);
        saveLong("LastBabyAlert", stateData.lastBabyAlert);
        saveBoolean("ParkServiceActive", stateData.parkServiceActive);
        saveBoolean("ParkSrviceByIntent", stateData.parkByIntent);
        saveBoolean("launchTelmapOnBt", stateData.launchTelmapOnBt);
        saveBoolean("launchNdriveOnBt", stateData.launchNdriveOnBt);
        saveBoolean("launchGoogleOnBt", stateData.launchGoogleOnBt);
        saveBoolean("navigatorWasLaunched", stateData.navigatorWasLaunched);
        saveBoolean("launchWazeOnBt", stateData.launchWazeOnBt);
        saveBoolean("launchSygicOnBt", stateData.launchSygicOnBt);
        saveString("mLastCarBt", stateData.lastCarBt);
        saveString("mClientVersion", stateData.clientVersion);
        if (barometerEnabled)
            barometer.saveState(mStateStore);
    }

    /**
     * Posts notification 2 for a detected park. It is skipped when the park service is active and
     * intent-controlled, when a call to the parking number was already made, or when the parking
     * app was already used. In that last case parkAppUsed is set to 1, which
     * showDepartNotification later requires. Tapping opens the dialer with the number, the parking
     * app, or an empty dialer.
     */
    private static void showParkNotification() {
        if (stateData.parkServiceActive && stateData.parkByIntent)
            return;

        if (stateData.phoneParkEnabled) {
            countRecentParkCalls();
            if (parkPhoneCalls > 0) {
                return;
            }
        }

        if (stateData.appParkEnabled && parkAppUsed > 0) {
            parkAppUsed = 1;
            return;
        }

        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i("ParkEventNotification", "show notification");

        NotificationManager notificationManager = (NotificationManager) appContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = getResourceId(appContext.getApplicationContext().getPackageName(), "drawable", "parking");
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, "Park detected", when);
        notification.sound = Uri.parse("android.resource://" + appContext.getApplicationContext().getPackageName()
                + "/" + getResourceId(appContext.getApplicationContext().getPackageName(), "raw", "snooze"));
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        String contentTitle = appContext.getResources().getString(
                getResourceId(appContext.getApplicationContext().getPackageName(), "string", "parking"));
        Calendar calendar = Calendar.getInstance();
        String strHourRaw = "" + calendar.get(Calendar.HOUR_OF_DAY);
        String strMinuteRaw = "" + calendar.get(Calendar.MINUTE);
        String strHour = strHourRaw.length() == 1 ? "0" + strHourRaw : strHourRaw;
        String strMinute = strMinuteRaw.length() == 1 ? "0" + strMinuteRaw : strMinuteRaw;
        String time = strHour + ":" + strMinute;

        String contentText = appContext.getResources().getString(
                getResourceId(appContext.getApplicationContext().getPackageName(), "string", "parkingstart")) + " " + time;

        Intent defaultIntent;
        if (stateData.phoneParkEnabled) {
            defaultIntent = new Intent(Intent.ACTION_VIEW);
            defaultIntent.setData(Uri.parse("tel:" + stateData.parkPhoneNumber));
        } else if (stateData.appParkEnabled) {
            // getLaunchIntentForPackage returns null for an app without a launcher entry; the
            // notification is then posted without a tap action.
            defaultIntent = appContext.getPackageManager().getLaunchIntentForPackage(stateData.parkAppName);
        } else {
            defaultIntent = new Intent(Intent.ACTION_VIEW);
            defaultIntent.setData(Uri.parse("tel:"));
        }

        if (defaultIntent != null) {
            defaultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            defaultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, defaultIntent, 0);
            notification.setLatestEventInfo(appContext, contentTitle, contentText, contentIntent);
            notification.setLatestEventInfo(appContext, contentTitle, contentText, contentIntent);
        }

        notificationManager.notify(2, notification);
    }

    /**
     * Counts outgoing calls (call type 2) to the exact parking number made later than 300,000 ms
     * before lastMaybeParked. It walks the whole call log from the last row back. With parking at
     * 10:00, a call at 09:56 counts and one at 09:54 does not. The result is left in
     * parkPhoneCalls.
     */
    private static void countRecentParkCalls() {
        parkPhoneCalls = 0;
        Uri callLog = Uri.parse("content://call_log/calls");

        Cursor managedCursor = appContext.getContentResolver().query(callLog, null, null, null, null);

        if (managedCursor.moveToLast()) {
            do {
                String phNumber = managedCursor.getString(managedCursor.getColumnIndex("number"));
                int callType = Integer.parseInt(managedCursor.getString(managedCursor.getColumnIndex("type")));
                long callTime = Long.parseLong(managedCursor.getString(managedCursor.getColumnIndex("date")));

                // outgoing calls to the parking number placed after the last possible parking
                if (callType == 2 && 300000L + callTime > lastMaybeParked && phNumber.equals(stateData.parkPhoneNumber)) {
                    parkPhoneCalls++;
                }
            } while (managedCursor.moveToPrevious());
        }

        managedCursor.close();
    }

    /**
     * Posts notification 2 for the end of parking, replacing the park notification. It is skipped
     * when the park service is inactive but intent-controlled, when phone parking is on and not
     * exactly one call was made, or when app parking is on and the app was not marked used; that
     * last case also clears parkAppUsed. A StopPark report is sent whenever it is posted.
     */
    private static void showDepartNotification() {
        if (!stateData.parkServiceActive && stateData.parkByIntent)
            return;

        if (stateData.phoneParkEnabled) {
            countRecentParkCalls();
            if (parkPhoneCalls != 1)
                return;
        }

        if (parkAppUsed != 1 && stateData.appParkEnabled) {
            parkAppUsed = 0;
            return;
        }

        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i("DepartEventNotification", "show notification");

        NotificationManager notificationManager = (NotificationManager) appContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = getResourceId(appContext.getApplicationContext().getPackageName(), "drawable", "parking");
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, "Parking ended", when);
        notification.audioStreamType = -1;
        notification.sound = Uri.parse("android.resource://" + appContext.getApplicationContext().getPackageName()
                + "/" + getResourceId(appContext.getPackageName(), "raw", "snooze"));
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        String contentTitle = appContext.getResources().getString(
                getResourceId(appContext.getPackageName(), "string", "parking"));

        Calendar calendar = Calendar.getInstance();
        String strHourRaw = "" + calendar.get(Calendar.HOUR_OF_DAY);
        String strMinuteRaw = "" + calendar.get(Calendar.MINUTE);
        String strHour = strHourRaw.length() == 1 ? "0" + strHourRaw : strHourRaw;
        String strMinute = strMinuteRaw.length() == 1 ? "0" + strMinuteRaw : strMinuteRaw;
        String time = strHour + ":" + strMinute;

        String contentText = appContext.getResources().getString(
                getResourceId(appContext.getApplicationContext().getPackageName(), "string", "parkingend")) + " " + time;

        Intent defaultIntent;
        // In the prBuild variant, the tap opens a fixed reminder activity with the Stop extra
        // instead of the dialer or app.
        if (prBuild) {
            defaultIntent = new Intent(Intent.ACTION_ATTACH_DATA);
            defaultIntent.setComponent(new ComponentName("com.fenronor.service.reminder",
                    "fenronor.pd.service.reminder.ParkingReminderActivity"));
            defaultIntent.putExtra("Stop", true);
        } else if (stateData.phoneParkEnabled) {
            defaultIntent = new Intent(Intent.ACTION_VIEW);
            defaultIntent.setData(Uri.parse("tel:" + stateData.parkPhoneNumber));
        } else if (stateData.appParkEnabled) {
            defaultIntent = appContext.getPackageManager().getLaunchIntentForPackage(stateData.parkAppName);
        } else {
            defaultIntent = new Intent(Intent.ACTION_VIEW);
            defaultIntent.setData(Uri.parse("tel:"));
        }

        if (defaultIntent != null) {
            defaultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            defaultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, defaultIntent, 0);
            notification.setLatestEventInfo(appContext, contentTitle, contentText, contentIntent);
        }

        sendReport("StopPark notified");
        notificationManager.notify(2, notification);
    }

    /**
     * Posts notification 5 with its own sound and sends a report each time it is shown, including
     * every 30-second snooze repeat. If the parking app was used, parkAppUsed is pinned to 1, as
     * in showParkNotification.
     */
    private static void showBabyNotification() {
        if (stateData.appParkEnabled && parkAppUsed > 0) {
            parkAppUsed = 1;
        }

        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i("showBabyEventNotification", "show notification");

        NotificationManager notificationManager = (NotificationManager) appContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = getResourceId(appContext.getApplicationContext().getPackageName(), "drawable", "baby");
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, "", when);
        notification.sound = Uri.parse("android.resource://" + appContext.getApplicationContext().getPackageName()
                + "/" + getResourceId(appContext.getApplicationContext().getPackageName(), "raw", "babysound"));
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        String contentTitle = appContext.getResources().getString(
                getResourceId(appContext.getApplicationContext().getPackageName(), "string", "babyparking"));

        Calendar calendar = Calendar.getInstance();
        String strHourRaw = "" + calendar.get(Calendar.HOUR_OF_DAY);
        String strMinuteRaw = "" + calendar.get(Calendar.MINUTE);
        String strHour = strHourRaw.length() == 1 ? "0" + strHourRaw : strHourRaw;
        String strMinute = strMinuteRaw.length() == 1 ? "0" + strMinuteRaw : strMinuteRaw;
        String time = strHour + ":" + strMinute;

        String contentText = appContext.getResources().getString(
                getResourceId(appContext.getApplicationContext().getPackageName(), "string", "babyparkingstart"));

        // The tap starts an activity for the bare action BABY_NOTIFICATION_PRESSED.
        Intent defaultIntent = new Intent("BABY_NOTIFICATION_PRESSED");
        defaultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        sendReport("BabyMinder notification shown");

        if (defaultIntent != null) {
            defaultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            defaultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, defaultIntent, 0);
            notification.setLatestEventInfo(appContext, contentTitle, contentText, contentIntent);
            notification.setLatestEventInfo(appContext, contentTitle, contentText, contentIntent);
        }

        notificationManager.notify(5, notification);
    }

    public String getStatusDump() {
        return statusLog.serialize();
    }

    /**
     * Static bridge that lets helpers redraw the speed camera notification for a new charger
     * state.
     */
    public static void notifyChargerChanged(MobilityService service, boolean chargerOn) {
        service.refreshSpeedCamNotification(chargerOn);
    }

    /**
     * Redraws only when the notification is wanted and alerts are active, cancelling notification
     * 1 before posting it again.
     */
    private void refreshSpeedCamNotification(boolean chargerOn) {
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i("SpeedCamNotification", "replace notification, battery is " + chargerOn);

        if (stateData.speedCamNotificationOn && stateData.speedCamAlertSetState) {
            cancelSpeedCamNotification(false);
            showSpeedCamNotification(chargerOn, false);
        }
    }

    /**
     * Removes notification 1, the speed camera notification.
     */
    private static void cancelSpeedCamNotification(boolean chargerOn) {
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i("SpeedCamNotification", "remove notification");

        NotificationManager notificationManager = (NotificationManager) appContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }

    /**
     * Posts ongoing notification 1, which the user cannot swipe away. It uses the charger-on icon
     * and text, or the red icon and off text. Tapping opens the map viewer activity in basePackage
     * with a Settings extra.
     */
    private void showSpeedCamNotification(boolean chargerOn, boolean firstRun) {
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i("SpeedCamNotification", "show notification");

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int icon = chargerOn
                ? getResourceId(getApplicationContext().getPackageName(), "drawable", "speedcam48x48")
                : getResourceId(getApplicationContext().getPackageName(), "drawable", "speedcam48x48_redicon");
        String tickerText = chargerOn
                ? getResources().getString(getResourceId(getApplicationContext().getPackageName(), "string", "speedcam_alert_ticker_on"))
                : getResources().getString(getResourceId(getApplicationContext().getPackageName(), "string", "speedcam_alert_ticker_off"));
        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, tickerText, when);
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        String contentTitle = getResources().getString(
                getResourceId(getApplicationContext().getPackageName(), "string", "speedcam_alert_title"));
        String contentText = chargerOn
                ? getResources().getString(getResourceId(getApplicationContext().getPackageName(), "string", "speedcam_alert_text_on"))
                : getResources().getString(getResourceId(getApplicationContext().getPackageName(), "string", "speedcam_alert_text_off"));

        Intent cameraReporting = new Intent(Intent.ACTION_ATTACH_DATA);
        cameraReporting.setComponent(new ComponentName(basePackage, "com.fenronor.MapViewer"));
        cameraReporting.putExtra("Settings", true);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, cameraReporting, 0);
        notification.setLatestEventInfo(getBaseContext(), contentTitle, contentText, contentIntent);
        notificationManager.notify(1, notification);
    }

    /**
     * Writes the string to a private app file, replacing any earlier content; failures are
     * ignored.
     */
    private void writeStringToFile(String data, String fileName) {
        try {
            FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            out.write(data.getBytes());
            out.flush();
            out.close();
        } catch (Exception e) {
        }
    }

    /**
     * Creates the speed camera detector only when none exists. It draws the notification if
     * wanted, choosing the icon by charger code (0 or 3 count as on charger), sets alert type 9
     * and applies the saved language. The file name and active state are recorded and saved at
     * once. A call while a detector exists changes nothing, including the file.
     */
    private void startSpeedCamActivity(Context context, boolean firstRun, String fileName) {
        if ((debugFlags & FLAG_GENERAL_LOG) > 0)
            Log.i("SpeedCameraDebug", "start speed cam activity first run is " + firstRun);

        if (speedCamDetector == null) {
            if (stateData.speedCamNotificationOn) {
                if (StateData.getChargerStatus(stateData) != 0 && StateData.getChargerStatus(stateData) != 3) {
                    if (firstRun)
                        showSpeedCamNotification(false, true);
                    else
                        showSpeedCamNotification(false, false);
                } else if (firstRun) {
                    showSpeedCamNotification(true, true);
                } else {
                    showSpeedCamNotification(true, false);
                }
            }

            speedCamDetector = new SpeedCameraAlerter(context, fileName);

            if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                Log.i("FenronorPDCameras", "SpeedControl started, file is " + fileName);
            speedCamDetector.setAlertType(9);

            stateData.speedCamAlertSetState = true;
            stateData.speedCamFileName = fileName;

            saveBoolean("speedCamAlertSet", stateData.speedCamAlertSetState);
            saveString("speedcamFileName", stateData.speedCamFileName);

            speedCamDetector.setSoundLanguage(stateData.speedCamSound);

            if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                Log.i("SpeedCameraDebug", "startSpeedCamActivity");
        }
    }

    /**
     * Clears the detector, its notification and the saved active flag; does nothing when no
     * detector exists.
     */
    private static void stopSpeedCamActivity(boolean chargerOn) {
        if (speedCamDetector != null) {
            cancelSpeedCamNotification(chargerOn);
            stateData.speedCamAlertSetState = false;
            speedCamDetector = null;
            saveBoolean("speedCamAlertSet", stateData.speedCamAlertSetState);

            if ((debugFlags & FLAG_GENERAL_LOG) > 0)
                Log.i("SpeedCameraDebug", "stopSpeedCamActivity");
        }
    }

    /**
     * Looks up a resource id from a fully qualified name such as pkg:raw/snooze.
     * Resources.getIdentifier returns 0 when the resource is missing.
     */
    public static int getResourceId(String pckgName, String resourceType, String resourceName) {
        return appContext.getApplicationContext().getResources()
                .getIdentifier(pckgName + ":" + resourceType + "/" + resourceName, null, null);
    }

    /**
     * Posts notification 2, the same id as the park and depart notifications, so it replaces them;
     * the tap opens location settings.
     */
    public void showNotification(String title, String content) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        int icon = getResourceId(getApplicationContext().getPackageName(), "drawable", "icon128");
        long when = System.currentTimeMillis();
        Context context = getApplicationContext();
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);

        Notification notification = new Notification(icon, title, when);
        notification.setLatestEventInfo(context, "FenronorPD", content, contentIntent);

        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        mNotificationManager.notify(2, notification);
    }

    /**
     * Copies every file under the pois asset folder into private app storage, world-readable and
     * under the same name. internalStorage is set first. A failure on one file is ignored and the
     * loop moves on to the next.
     */
    private void copyPoisFromAssets() {
        internalStorage = true;
        AssetManager assetManager = getAssets();
        String[] files = null;

        try {
            files = assetManager.list("pois");
        } catch (IOException e) {
        }

        for (int i = 0; i < files.length; i++) {
            try {
                InputStream in = assetManager.open("pois/" + files[i]);
                FileOutputStream out = openFileOutput(files[i], MODE_WORLD_READABLE);
                copyStream(in, out);
                in.close();
                out.flush();
                out.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1; the caller closes both streams.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;

        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Formats one line per entry as index, colon, then the entry's text.
     */
    private String formatRoutes(List<ParkingSpot2> ranked) {
        String msg = "";
        for (int i = 0; i < ranked.size(); i++) {
            ParkingSpot2 item = ranked.get(i);
            msg = msg + i + ": " + item.toString() + "\n";
        }
        return msg;
    }

    /**
     * binder for communication with client threads
     */
    public class MessengerHub {
        /**
         * Shared messaging state. timer is cancelled in closeService, status holds the serialized
         * snapshot pushed to clients, and clients is the list getMessengers returns. The incoming
         * and outgoing maps key text by client messenger, and lock guards incomingMessages.
         * messenger wraps the handler; its binder is what onBind returns.
         */
        private Timer timer;
        private String status;
        private ArrayList<Messenger> clients = new ArrayList<Messenger>();
        private HashMap<Messenger, String> incomingMessages = new HashMap<Messenger, String>();
        private HashMap<Messenger, String> outgoingMessages = new HashMap<Messenger, String>();
        private final ClientMessageHandler handler = new ClientMessageHandler(MobilityService.this);
        private final Messenger messenger = new Messenger(handler);
        private Object lock = new Object();

        public static ClientMessageHandler getHandler(MessengerHub messengerHub) {
            return messengerHub.handler;
        }

        public static String getStatus(MessengerHub messengerHub) {
            return messengerHub.status;
        }
    }

    /**
     * Loads the destination predictor for the device id given as first argument on a background
     * thread and stores it in the static field; the result is always true.
     */
    class NavLoadTask extends AsyncTask<String, Integer, Boolean> {
        private NavLoadTask() {
        }

        @Override
        protected Boolean doInBackground(String... arg0) {
            return loadRoutes(arg0);
        }

        protected Boolean loadRoutes(String... arg0) {
            MobilityService.destinationPredictor = DestinationPredictor.getInstance(arg0[0], MobilityService.appContext);
            return true;
        }
    }

    /**
     * Holds the log paths, the three writers and the status-text prefix used by mainLoop. The
     * paths stay null until resolveLogDirectory and buildLogFileNames fill them.
     */
    public class LogFiles {
        private String versionLabel;
        private String logSubPath = "/fenronor/service/logger";
        private String logDirectory = null;
        private String logFileName = null;
        private String fastAccFileName = null;
        private String fastOrigFileName = null;
        private FileWriter logWriter = null;
        private FileWriter fastAccWriter = null;
        private FileWriter fastOrigWriter = null;
        public String statusText = null;

        LogFiles() {
            logDirectory = null;
        }

        public static FileWriter getFastAccWriter(LogFiles logFiles) {
            return logFiles.fastAccWriter;
        }

        public static FileWriter getFastOrigWriter(LogFiles logFiles) {
            return logFiles.fastOrigWriter;
        }

        /**
         * Sets logDirectory, ending in a slash, only when external storage is mounted; otherwise
         * it keeps its previous value.
         */
        void resolveLogDirectory() {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File logDir = new File(Environment.getExternalStorageDirectory() + logSubPath);
                logDirectory = logDir.toString() + "/";
            } else if ((MobilityService.debugFlags & MobilityService.FLAG_GENERAL_LOG) > 0) {
                Log.e(LOG_TAG, getClass().getName() + " sd card not mounted yet!!!");
            }
        }

        /**
         * Starts from the version name and lets each set build flag overwrite the label in turn,
         * so with several set, the last in this order wins. The default babyBuild gives its fixed
         * label. 's' is appended when debugFlags is 0, 'd' otherwise. For two builds it also
         * rewrites basePackage, so calling it has side effects.
         */
        public String buildVersionLabel() {
            String label = "FenronorPD-v" + MobilityService.versionName;

            if (MobilityService.toparkBuild) {
                label = "FenronorPD2P_403_1_1";
                MobilityService.basePackage = "com.fenronor.topark";
            }
            if (MobilityService.telmapBuild) {
                label = "FenronorPDTLM_395_1_1";
            }
            if (MobilityService.ndriveBuild) {
                label = "FenronorPDNDR_395_1_1";
            }
            if (MobilityService.infoRxBuild) {
                label = "FenronorPDINRX_404_1_1";
            }
            if (MobilityService.startAppBuild) {
                label = "FenronorPDSTARTAPP_405_1_1";
            }
            if (MobilityService.proxBuild) {
                label = "FenronorPDPRX_403_1_1";
            }
            if (MobilityService.sygicBuild) {
                label = "FenronorPDSYG_395_1_1";
            }
            if (MobilityService.prBuild) {
                label = "FenronorPDPR_395_1_1";
            }
            if (MobilityService.babyBuild) {
                label = "FenronorPDBABY_411_1_1";
            }
            if (MobilityService.projectxBuild) {
                label = "FenronorPDPRJX_403_1_1";
                MobilityService.basePackage = "com.fenronor.projectx";
            }

            versionLabel = label + (MobilityService.debugFlags == 0 ? "s" : "d");
            return versionLabel;
        }
    }

    /**
     * Per-service location and sensor state: latest GPS and network fixes, provider and listener
     * handles, receivers and accelerometer readings. Helper classes reach most of it through the
     * static accessors. fixState, gpsActive and netActive are the flags the start/stop methods and
     * mainLoop rely on.
     */
    public class LocationState {
        private float lastGpsPercent;
        private long gpsRequestStart;
        private int fixCount;
        private boolean accelRegistered;
        private boolean gpsActive;
        private boolean netActive;
        private int gpsPercent;
        private SensorManager sensorManager;
        private int fixTimeLogged;
        private int prevSampleCounter;
        private int sampleCounter;
        private int gpsEnabledSetting;
        private LocationManager locationManager;
        private SensorEventListener accelListener = null;
        private float sensorX = 0.0F;
        private float sensorY = 0.0F;
        private float sensorZ = 0.0F;
        private long accelTime = 0L;
        private int satelliteCount = 0;
        private long satelliteTime = 0L;
        private int gpsStatusCount = 0;
        private int gpsMode = 1;
        private LocationListener netListener = null;
        private LocationListener gpsListener = null;
        private GpsStatus.Listener gpsStatusListener = null;
        private double lastLat = 0.0;
        private double lastLon = 0.0;
        private double netLat = 0.0;
        private double netLon = 0.0;
        private double netAccuracy = 0.0;
        private double netFixTime = 0.0;
        private double speed = 0.0;
        private float bearing = 0.0F;
        private double altitude = 0.0;
        private float fixAccuracy = 0.0F;
        private long gpsFixTime = 0L;
        private long lastGpsTime = 0L;
        private long lastFixTime = 0L;
        private int gpsStatusCode = 0;
        /**
         * 1 when a GPS fix is fresh (within 3 s) or was accepted from the last-known location,
         * otherwise 0. Recomputed at each mainLoop pass.
         */
        private int fixState = 0;
        private BroadcastReceiver batteryReceiver = null;
        private BroadcastReceiver btConnectReceiver = null;
        private BroadcastReceiver btDisconnectReceiver = null;
        private BroadcastReceiver screenReceiver = null;
        private BroadcastReceiver wifiReceiver = null;
        private boolean carBtConnected = false;
        private boolean wifiConnected = false;
        /**
         * -1 until first set; the speed-check time is written to the CSV log.
         */
        private long lastSpeedCheck = -1L;
        private long lastAccelCheck = -1L;

        public static LocationManager getLocationManager(LocationState locationState) {
            return locationState.locationManager;
        }

        public static void setSensorX(LocationState locationState, float sensorX) {
            locationState.sensorX = sensorX;
        }

        public static float getSensorX(LocationState locationState) {
            return locationState.sensorX;
        }

        public static float getSensorY(LocationState locationState) {
            return locationState.sensorY;
        }

        public static void setSensorY(LocationState locationState, float sensorY) {
            locationState.sensorY = sensorY;
        }

        public static void setSensorZ(LocationState locationState, float sensorZ) {
            locationState.sensorZ = sensorZ;
        }

        public static float getSensorZ(LocationState locationState) {
            return locationState.sensorZ;
        }

        public static void setAccelTime(LocationState locationState, long accelTime) {
            locationState.accelTime = accelTime;
        }

        public static long getAccelTime(LocationState locationState) {
            return locationState.accelTime;
        }

        public static void setSatelliteCount(LocationState locationState, int satelliteCount) {
            locationState.satelliteCount = satelliteCount;
        }

        public static int getSatelliteCount(LocationState locationState) {
            return locationState.satelliteCount;
        }

        public static void setSatelliteTime(LocationState locationState, long satelliteTime) {
            locationState.satelliteTime = satelliteTime;
        }

        public static long getSatelliteTime(LocationState locationState) {
            return locationState.satelliteTime;
        }

        public static void setGpsStatusCount(LocationState locationState, int gpsStatusCount) {
            locationState.gpsStatusCount = gpsStatusCount;
        }

        public static int getGpsStatusCount(LocationState locationState) {
            return locationState.gpsStatusCount;
        }

        public static void setGpsMode(LocationState locationState, int gpsMode) {
            locationState.gpsMode = gpsMode;
        }

        public static int getGpsMode(LocationState locationState) {
            return locationState.gpsMode;
        }

        public static double getLastLat(LocationState locationState) {
            return locationState.lastLat;
        }

        public static void setLastLat(LocationState locationState, double lastLat) {
            locationState.lastLat = lastLat;
        }

        public static void setLastLon(LocationState locationState, double lastLon) {
            locationState.lastLon = lastLon;
        }

        public static double getLastLon(LocationState locationState) {
            return locationState.lastLon;
        }

        public static void setNetLat(LocationState locationState, double netLat) {
            locationState.netLat = netLat;
        }

        public static void setNetLon(LocationState locationState, double netLon) {
            locationState.netLon = netLon;
        }

        public static void setNetAccuracy(LocationState locationState, double netAccuracy) {
            locationState.netAccuracy = netAccuracy;
        }

        public static void setNetFixTime(LocationState locationState, double netFixTime) {
            locationState.netFixTime = netFixTime;
        }

        public static void setSpeed(LocationState locationState, double speed) {
            locationState.speed = speed;
        }

        public static double getSpeed(LocationState locationState) {
            return locationState.speed;
        }

        public static void setBearing(LocationState locationState, float bearing) {
            locationState.bearing = bearing;
        }

        public static void setAltitude(LocationState locationState, double altitude) {
            locationState.altitude = altitude;
        }

        public static void setFixAccuracy(LocationState locationState, float fixAccuracy) {
            locationState.fixAccuracy = fixAccuracy;
        }

        public static void setGpsFixTime(LocationState locationState, long gpsFixTime) {
            locationState.gpsFixTime = gpsFixTime;
        }

        public static void setGpsStatusCode(LocationState locationState, int gpsStatusCode) {
            locationState.gpsStatusCode = gpsStatusCode;
        }

        public static void setGpsEnabledSetting(LocationState locationState, int gpsEnabledSetting) {
            locationState.gpsEnabledSetting = gpsEnabledSetting;
        }

        public static int getGpsEnabledSetting(LocationState locationState) {
            return locationState.gpsEnabledSetting;
        }

        public static int getFixState(LocationState locationState) {
            return locationState.fixState;
        }

        public static boolean isGpsActive(LocationState locationState) {
            return locationState.gpsActive;
        }

        public static void setCarBtConnected(LocationState locationState, boolean carBtConnected) {
            locationState.carBtConnected = carBtConnected;
        }

        public static boolean isCarBtConnected(LocationState locationState) {
            return locationState.carBtConnected;
        }

        public static void setWifiConnected(LocationState locationState, boolean wifiConnected) {
            locationState.wifiConnected = wifiConnected;
        }

        public static long getLastSpeedCheck(LocationState locationState) {
            return locationState.lastSpeedCheck;
        }

        public static void setLastSpeedCheck(LocationState locationState, long lastSpeedCheck) {
            locationState.lastSpeedCheck = lastSpeedCheck;
        }

        public static void setLastAccelCheck(LocationState locationState, long lastAccelCheck) {
            locationState.lastAccelCheck = lastAccelCheck;
        }

        public static long getLastAccelCheck(LocationState locationState) {
            return locationState.lastAccelCheck;
        }

        // accelerometer sample timing: interval sum and count over a window, average interval,
        // decimation counter and the count at which a sample is passed to the park detector
        private long accelSum = 0L;
        private long accelSamples = 0L;
        private long averageInterval = 0L;
        private int accelCount = 0;
        private int sampleRate = 0;

        public static long getAccelSum(LocationState locationState) {
            return locationState.accelSum;
        }

        public static void setAccelSum(LocationState locationState, long accelSum) {
            locationState.accelSum = accelSum;
        }

        public static long getAccelSamples(LocationState locationState) {
            return locationState.accelSamples;
        }

        public static void setAccelSamples(LocationState locationState, long accelSamples) {
            locationState.accelSamples = accelSamples;
        }

        public static long getAverageInterval(LocationState locationState) {
            return locationState.averageInterval;
        }

        public static void setAverageInterval(LocationState locationState, long averageInterval) {
            locationState.averageInterval = averageInterval;
        }

        public static int getAccelCount(LocationState locationState) {
            return locationState.accelCount;
        }

        public static void setAccelCount(LocationState locationState, int accelCount) {
            locationState.accelCount = accelCount;
        }

        public static int getSampleRate(LocationState locationState) {
            return locationState.sampleRate;
        }

        public static void setSampleRate(LocationState locationState, int sampleRate) {
            locationState.sampleRate = sampleRate;
        }
    }

    /**
     * Algorithm bookkeeping and user settings for one service instance; most fields are restored
     * by loadStateVars and written by saveStateVars. The report timing defaults are in seconds
     * (600, 60, 60, 15). The algorithm states that mainLoop compares run from 0 to 5.
     */
    public class StateData {
        int prevShortTrend;
        boolean lastSustained;
        long lastUpdateTicks;
        private int stateCode;
        private int chargerStatus;
        /**
         * Refreshed from the algorithm on every pass; lastAlgorithmState holds the previous pass's
         * value so mainLoop can detect transitions.
         */
        private int algorithmState;
        private int approachState;
        private int timerSinceApproach;
        private boolean parkEventPending;
        private double parkLon;
        private double departLat;
        private long parkingTime;
        private int maxDistanceFromCar;
        private boolean keepAliveSent;
        private int loopCount;
        private float dischargeStartLevel;
        private float lastBatteryLevel;
        private float minDischargeRate;
        private float lastDischargeRate;
        int prevTrend;
        private double departLon;
        int prevShake;
        private int parkingStored;
        private double parkLat;
        private float maxDischargeRate;
        private long lastMinuteCheck;
        private int carDistance;
        private boolean approachPending;
        private long stateCounter;
        private int lastAlgorithmState;
        int prevActivity;
        private long restartStartTime;
        private int minDistance;
        int prevMotion;
        private long totalOnTime;
        private long lastLogTime;
        private int restartCounter;
        private long totalGpsTime;
        private boolean walkingWasDetected;
        private boolean sleepMode = false;
        private boolean accMeasureDone = false;
        private int accEventCounter = 0;
        private long initAccCountTime = 0L;
        private long maxAccelInterval = 1L;
        private int carBtPresents = 0;
        private boolean motionSustained = false;
        /**
         * Starts true, initStateVariables sets it false, and mainLoop reads it both for the
         * algorithm and for the approach-time prediction check.
         */
        private boolean sleepFlag = true;
        private int approachCount = 0;
        private long lastActivityTime = 0L;
        private long lastReportTime = 0L;
        private long lastSampleTime = 0L;
        private long reportInterval = 600L;
        private long chargerReportInterval = 60L;
        private long reportPeriod = 60L;
        private long reportSampleTime = 15L;
        private long reportMinInterval = 0L;
        private long driveStartTime = 0L;
        private float periodStartLevel = 0.0F;
        private long lastBatteryTime = 0L;
        private long periodStartTime = 0L;
        private long dischargeStartTime = 0L;
        private int keepAliveMinute = 0;
        private boolean firstSample = true;
        private int cellId = 0;
        private int neighborCount = 0;
        private boolean speedCamAlertSetState = false;
        private boolean speedCamAlertSetOnBoot = false;
        private boolean speedCamNotificationOn = false;
        private boolean speedCamAlertOver = false;
        private boolean firstRun = true;
        String speedCamSound = "hebrew";
        private String speedCamFileName = "speed_cameras.cmp";
        boolean appParkEnabled = false;
        boolean phoneParkEnabled = false;
        boolean showDepartNotification = false;
        boolean showParkingNotification = false;
        boolean showBabyNotification = false;
        boolean snoozeBabyNotification = false;
        int babyAlertStart = 0;
        int babyAlertEnd = 0;
        boolean snoozeOn = false;
        long lastBabyAlert = 0L;
        boolean parkByIntent = false;
        boolean parkServiceActive = false;
        String parkPhoneNumber = "";
        String parkAppName = "";
        String lastCarBt = "";
        String clientVersion = "";
        boolean launchTelmapOnBt = false;
        boolean launchWazeOnBt = false;
        boolean launchSygicOnBt = false;
        boolean launchNdriveOnBt = false;
        public boolean navigatorWasLaunched = false;
        boolean launchGoogleOnBt = false;

        public static long getMaxAccelInterval(StateData stateData) {
            return stateData.maxAccelInterval;
        }

        public static void setMaxAccelInterval(StateData stateData, long maxAccelInterval) {
            stateData.maxAccelInterval = maxAccelInterval;
        }

        public static void setCarBtPresents(StateData stateData, int carBtPresents) {
            stateData.carBtPresents = carBtPresents;
        }

        public static int getStateCode(StateData stateData) {
            return stateData.stateCode;
        }

        public static boolean isSleepFlag(StateData stateData) {
            return stateData.sleepFlag;
        }

        public static void setSleepFlag(StateData stateData, boolean sleepFlag) {
            stateData.sleepFlag = sleepFlag;
        }

        public static int getChargerStatus(StateData stateData) {
            return stateData.chargerStatus;
        }

        public static void setChargerStatus(StateData stateData, int chargerStatus) {
            stateData.chargerStatus = chargerStatus;
        }

        public static int getAlgorithmState(StateData stateData) {
            return stateData.algorithmState;
        }

        public static long getLastActivityTime(StateData stateData) {
            return stateData.lastActivityTime;
        }

        public static int getCarDistance(StateData stateData) {
            return stateData.carDistance;
        }

        public static float getPeriodStartLevel(StateData stateData) {
            return stateData.periodStartLevel;
        }

        public static void setPeriodStartLevel(StateData stateData, float periodStartLevel) {
            stateData.periodStartLevel = periodStartLevel;
        }

        public static void setLastBatteryTime(StateData stateData, long lastBatteryTime) {
            stateData.lastBatteryTime = lastBatteryTime;
        }

        public static long getLastBatteryTime(StateData stateData) {
            return stateData.lastBatteryTime;
        }

        public static void setPeriodStartTime(StateData stateData, long periodStartTime) {
            stateData.periodStartTime = periodStartTime;
        }

        public static long getPeriodStartTime(StateData stateData) {
            return stateData.periodStartTime;
        }

        public static void setDischargeStartTime(StateData stateData, long dischargeStartTime) {
            stateData.dischargeStartTime = dischargeStartTime;
        }

        public static long getDischargeStartTime(StateData stateData) {
            return stateData.dischargeStartTime;
        }

        public static void setDischargeStartLevel(StateData stateData, float dischargeStartLevel) {
            stateData.dischargeStartLevel = dischargeStartLevel;
        }

        public static float getDischargeStartLevel(StateData stateData) {
            return stateData.dischargeStartLevel;
        }

        public static void setLastBatteryLevel(StateData stateData, float lastBatteryLevel) {
            stateData.lastBatteryLevel = lastBatteryLevel;
        }

        public static float getLastBatteryLevel(StateData stateData) {
            return stateData.lastBatteryLevel;
        }

        public static void setFirstSample(StateData stateData, boolean firstSample) {
            stateData.firstSample = firstSample;
        }

        public static boolean isFirstSample(StateData stateData) {
            return stateData.firstSample;
        }

        public static void setMinDischargeRate(StateData stateData, float minDischargeRate) {
            stateData.minDischargeRate = minDischargeRate;
        }

        public static float getMinDischargeRate(StateData stateData) {
            return stateData.minDischargeRate;
        }

        public static void setMaxDischargeRate(StateData stateData, float maxDischargeRate) {
            stateData.maxDischargeRate = maxDischargeRate;
        }

        public static float getMaxDischargeRate(StateData stateData) {
            return stateData.maxDischargeRate;
        }

        public static float getLastDischargeRate(StateData stateData) {
            return stateData.lastDischargeRate;
        }

        public static void setLastDischargeRate(StateData stateData, float lastDischargeRate) {
            stateData.lastDischargeRate = lastDischargeRate;
        }

        public static boolean hasLastCarBt(StateData stateData) {
            return stateData.lastCarBt.length() > 0;
        }
    }

    /**
     * Runs launchNavigator on the AsyncTask background thread. The result is always true, and
     * onPostExecute does nothing with it.
     */
    public static class PredictionTask extends AsyncTask<Boolean, Integer, Boolean> {
        @Override
        protected Boolean doInBackground(Boolean... arg0) {
            return runPrediction(arg0);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onPredictionDone(result);
        }

        protected Boolean runPrediction(Boolean... arg0) {
            MobilityService.launchNavigator();
            return true;
        }

        protected void onPredictionDone(Boolean result) {
        }
    }
}

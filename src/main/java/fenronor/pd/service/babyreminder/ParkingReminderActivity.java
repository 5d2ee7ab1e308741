/*
 * Shows the reminder's main screen and keeps a background mobility service in step with an on/off
 * status kept in shared preferences. On create it finds four image views, scales three button
 * positions to the screen and starts a background task that starts the service; when that task
 * finishes it binds to the service and forces the status to running. Each refresh (create, resume
 * or refreshFromActivity) reads the status, swaps the images, sends the service an enable or
 * disable intent, stores the status back and reports the event to a server on a background task.
 * The service connection, both messengers and the incoming handler are held here for the
 * MessengerHost interface.
 */
package fenronor.pd.service.babyreminder;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Messenger;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenronor.service.babyreminder.R;

import java.util.Properties;
import java.util.UUID;

import app.core.MobilityServiceConnection;
import app.core.MessageCodec;
import app.core.MessengerHost;
import app.core.ParamEncoder;
import app.core.SettingsButtonListener;
import app.core.LaunchButtonListener;
import app.core.ReminderToggleListener;
import app.core.RemoteMessageHandler;
import app.core.ServerFetcher;
import app.core.SettingsActivity;
import app.core.StateStore;

public class ParkingReminderActivity extends Activity implements MessengerHost {

    /**
     * Either STATE_RUNNING or STATE_STOPPED; after each refresh it matches the value stored under
     * STATUS_KEY.
     */
    private int state;
    /**
     * True only when the package lookup in onResume finds the companion package; it is refreshed
     * on every resume.
     */
    private boolean companionInstalled = false;

    /**
     * Device-derived id sent with every server report; updateState sets it before any report is
     * queued from there.
     */
    private String userId;
    private SharedPreferences prefs;

    /**
     * Filled from the properties the service reports, and read when the service start completes.
     */
    private StateStore dataHelper = new StateStore();

    private static final String LOG_TAG = "FenronorParkingReminder";
    public static final int STATE_RUNNING = 0;
    public static final int STATE_STOPPED = 1;
    public static boolean DEBUG = false;

    static int[] reservedInts;

    public static String STATUS_KEY = "Status";

    /**
     * Application context set in onCreate and used for toasts, including the one posted from the
     * background start task.
     */
    public static Context appContext;

    /**
     * These static accessors let code outside the class read and change private fields; setState
     * changes only the field, not the stored status.
     */
    public static int getState(ParkingReminderActivity act) { return act.state; }

    public static void setState(ParkingReminderActivity act, int state)  { act.state = state; }

    public static boolean isCompanionInstalled(ParkingReminderActivity act) { return act.companionInstalled; }

    public static SharedPreferences getPrefs(ParkingReminderActivity act) { return act.prefs; }
    private ImageView toggleButton=null;
    private ImageView splashImage=null;
    private ImageView am8Button=null;
    private ImageView settingsButton =null;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        appContext = getApplicationContext();

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.main);
        toggleButton = (ImageView) findViewById(R.id.imageAbut);
        splashImage = (ImageView) findViewById(R.id.splash);
        am8Button = (ImageView) findViewById(R.id.imageAm8);
        settingsButton = (ImageView) findViewById(R.id.imageAsettings);
        setupButtons();
        // updateState needs prefs and the views found above, so it runs after them; onResume runs
        // it again right after onCreate.
        updateState();

        (new ServiceStarter()).execute(new Void[0]);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int height = dm.heightPixels;
        int width = dm.widthPixels;

        // Button positions are laid out for a 768x1184 screen and scaled to the actual one
        AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) toggleButton.getLayoutParams();
        // Multiplying before dividing keeps precision: x = 384 on a 1080-pixel-wide screen gives
        // 384 * 1080 / 768 = 540, with integer division truncating any remainder.
        params.x = params.x * width / 768;
        params.y = params.y * height / 1184;
        toggleButton.setLayoutParams(params);

        AbsoluteLayout.LayoutParams params1 = (AbsoluteLayout.LayoutParams) am8Button.getLayoutParams();
        params1.x = params1.x * width / 768;
        params1.y = params1.y * height / 1184;
        am8Button.setLayoutParams(params1);

        AbsoluteLayout.LayoutParams params2 = (AbsoluteLayout.LayoutParams) settingsButton.getLayoutParams();
        params2.x = params2.x * width / 768;
        params2.y = params2.y * height / 1184;
        settingsButton.setLayoutParams(params2);
    }

    @Override
    protected void onResume() {
        super.onResume();

        final PackageManager pm = getPackageManager();
        PackageInfo info = null;

        // A missing package throws NameNotFoundException, which leaves info null, so the flag
        // below becomes false.
        try {
            info = pm.getPackageInfo("com.telmap.d2c.il", 0);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        companionInstalled = (info != null);

        Intent launchedIntent = getIntent();
        String action = launchedIntent.getAction();

        // The action is cleared once handled, so a later resume does not run this branch again.
        if ("BABY_NOTIFICATION_PRESSED".equals(action)) {
            launchedIntent.setAction(null);
            new ServerReporter().execute("BabyMinder Notification Pressed");

            // The toast only tells the user a pending snooze is cancelled; the press is forwarded
            // to the service either way.
            if(prefs.getBoolean("snooze", false)) {
                Toast.makeText(appContext, this.getResources().getString(R.string.snoozecancelled), Toast.LENGTH_LONG).show();
            }

            // The explicit class name sends the press to this app's own service.
            Intent notificationPressedIntent = new Intent("fenronor.pd.service.BABY_NOTIFICATION_PRESSED");
            notificationPressedIntent.setClassName(this.getPackageName(), "fenronor.pd.service.MobilityService");
            this.startService(notificationPressedIntent);
        }

        // Refreshing after the branch sends the stored on/off state to the service again and
        // reports it again.
        updateState();
    }

    @Override
    protected void onDestroy() {
        // Unbinding does nothing when no connection is held.
        doUnbindService();
        super.onDestroy();
    }

    public void setupButtons(){
        // Alpha 0 leaves each button invisible yet still clickable.
        settingsButton.setAlpha(0);
        settingsButton.setOnClickListener(new SettingsButtonListener(this));

        am8Button.setAlpha(0);
        am8Button.setOnClickListener(new LaunchButtonListener(this));

        toggleButton.setAlpha(0);
        toggleButton.setOnClickListener(new ReminderToggleListener(this));

    }

    /**
     * Non-null from a bind attempt until doUnbindService; both bind methods use it as the bound
     * flag.
     */
    private MobilityServiceConnection serviceConnection = null;
    private Messenger serviceMessenger = null;

    private RemoteMessageHandler inHandler = null;
    private Messenger clientMessenger = null;

    @Override
    public void setServiceMessenger(Messenger serviceMessenger) { this.serviceMessenger = serviceMessenger; }

    @Override
    public Messenger getServiceMessenger() { return serviceMessenger; }

    @Override
    public void setClientMessenger(Messenger clientMessenger) { this.clientMessenger = clientMessenger; }

    @Override
    public Messenger getClientMessenger() { return clientMessenger; }

    @Override
    public void reportProperties(Properties p) {
        // The encoded bytes become a String in the platform default charset before StateStore
        // loads them.
        byte[] data = MessageCodec.encode(p);
        dataHelper.load(new String(data));
    }

    @Override
    public boolean isDebugEnabled() { return DEBUG; }

    @Override
    public String getLogTag() { return LOG_TAG; }

    @Override
    public void setServiceConnection(MobilityServiceConnection serviceConnection) {

        this.serviceConnection = serviceConnection;

    }

    @Override
    public MobilityServiceConnection getServiceConnection() { return serviceConnection; }

    @Override
    public void setIncomingHandler(RemoteMessageHandler handler) {

        this.inHandler = handler;
    }

    @Override
    public RemoteMessageHandler getIncomingHandler() {

        return inHandler;
    }
    private void enableReminder() {

        // The hours fall back to the SettingsActivity defaults when they were never stored.
        Intent babyMinderIntent = new Intent("fenronor.pd.service.SET_PARKING_REMINDER");
        babyMinderIntent.setClassName(this.getPackageName(), "fenronor.pd.service.MobilityService");
        babyMinderIntent.putExtra("ShowBabyNotification", true);
        babyMinderIntent.putExtra("SnoozeBaby", false);
        babyMinderIntent.putExtra("start_hour", prefs.getInt("start_hour", SettingsActivity.DEFAULT_START_HOUR));
        babyMinderIntent.putExtra("end_hour", prefs.getInt("end_hour", SettingsActivity.DEFAULT_END_HOUR));
        this.startService(babyMinderIntent);
        state = STATE_RUNNING;
        // commit writes synchronously, so the status is stored before the report task starts.
        prefs.edit().putInt(STATUS_KEY, state).commit();
        new ServerReporter().execute("BabyMinder Service Started");
    }

    private void disableReminder() {

        // Only the notification flag is sent; turning the reminder off passes no snooze flag or
        // hours.
        Intent babyMinderIntent = new Intent("fenronor.pd.service.SET_PARKING_REMINDER");
        babyMinderIntent.setClassName(this.getPackageName(), "fenronor.pd.service.MobilityService");
        babyMinderIntent.putExtra("ShowBabyNotification", false);
        this.startService(babyMinderIntent);
        state = STATE_STOPPED;
        prefs.edit().putInt(STATUS_KEY, state).commit();
        new ServerReporter().execute("BabyMinder Service Stopped");
    }

    /**
     * Zero-pads single digits: 7 gives "07", while 12 gives "12".
     */
    String formatTwoDigits(int i) {
        if ((i) > 9)
            return i + "";
        return "0" + i;
    }

    public static void refreshFromActivity(ParkingReminderActivity parkingReminderActivity) {

        parkingReminderActivity.updateState();
    }

    /**
     * The status defaults to stopped when none is stored. Because enableReminder and
     * disableReminder write the status back, message the service and send a report, every call
     * does all three again even when nothing changed.
     */
    private void updateState() {
        state = prefs.getInt(STATUS_KEY, STATE_STOPPED);
        // The id is recomputed on each refresh, before the events below, and read by
        // ServerReporter when it builds its request.
        userId = getDeviceUuid();
        if (state == STATE_RUNNING) {
            splashImage.setImageResource(R.drawable.bm_720_on);
            toggleButton.setImageResource(R.drawable.ab_but_red);
            enableReminder();
        } else {
            splashImage.setImageResource(R.drawable.bm_720_off);
            toggleButton.setImageResource(R.drawable.ab_but_green);
            disableReminder();
        }
    }

    /**
     * Binds with flags 0, so binding does not create the service; ServiceStarter starts it first
     * and calls this from onPostExecute.
     */
    public void doBindService() {
        if (DEBUG)
            Log.i(LOG_TAG, this.getClass().getName() + " doBindService enterr");

        // A held connection means a bind was already attempted, which prevents binding twice.
        if (this.getServiceConnection() != null) {
            if (DEBUG)
                Log.i(LOG_TAG, this.getClass().getName() + " doBindService - service already binded, exiting");
            return;
        }

        // The connection is stored before bindService because the call needs it and
        // doUnbindService later unbinds that same object.
        this.setServiceConnection(new MobilityServiceConnection(this));
        try {
            if (this.bindService(new Intent("fenronor.pd.service.MobilityService"), this.getServiceConnection(), 0)) {
                // The incoming handler and client messenger are created only when the bind request
                // is accepted.
                this.setIncomingHandler(new RemoteMessageHandler(this));
                this.setClientMessenger(new Messenger(this.getIncomingHandler()));
            } else {
                if (DEBUG)
                    Log.e(LOG_TAG, this.getClass().getName() + " doBindService - problems while binding to service");
            }
        } catch (Exception ex) {
            if (DEBUG)
                Log.e(LOG_TAG, this.getClass().getName() + " doBindService - problems while binding to service", ex);
            Toast.makeText(appContext, this.getResources().getString(R.string.service_not_bind), Toast.LENGTH_LONG).show();
        }
        if (DEBUG)
            Log.i(LOG_TAG, this.getClass().getName() + " doBindService exit");
    }

    public void doUnbindService() {
        if (DEBUG)
            Log.i(LOG_TAG, this.getClass().getName() + " doUnbindService enter");
        if (this.getServiceConnection() == null) {
            if (DEBUG)
                Log.i(LOG_TAG, this.getClass().getName() + " doUnbindService - service not binded, exiting");
            return;
        }
        // The handler is unregistered before unbinding, and the connection is cleared afterwards
        // so a later doBindService can bind again.
        this.getIncomingHandler().unregister();
        unbindService(serviceConnection);
        this.setServiceConnection(null);
        if (DEBUG)
            Log.i(LOG_TAG, this.getClass().getName() + " doUnbindService exit");
    }

    /**
     * Runs on a background thread because ServerFetcher.fetch makes a network request; its first
     * argument must be the event name as a String.
     */
    class ServerReporter extends AsyncTask {
        @Override
        protected Object doInBackground(Object... args) {
            return sendEvent(args);
        }

        protected Void sendEvent(Object... params) {
            String event = (String) params[0];
            postEvent(event, "");
            return null;
        }

        private void postEvent(String eventType, String clientVersion) {
            // Builds user, version, type and clientVer pairs, with version being "babyMinder"
            // followed by the versionName, then encodes the trimmed string with ParamEncoder.
            String encodedParameters = ParamEncoder.encode(("user=" + userId + "&version=babyMinder" + getAppVersion() + "&type=" + eventType + "&clientVer=" + clientVersion).trim());
            // Any spaces left in the encoded text are replaced with underscores.
            String link = ("php/services/l_h_ed.php?params=" + encodedParameters).replace(' ', '_');
            ServerFetcher.fetch(link, "FenronorParkingReminder", 8000);
        }
    }

    /**
     * Returns this package's versionName, or an empty string if the lookup fails.
     */
    private String getAppVersion() {
        String version = "";
        PackageManager pm = this.getApplication().getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (pi != null)
            version = pi.versionName;
        return version;
    }

    // Builds a stable device id from the Android id, device id and SIM serial
    private String getDeviceUuid() {
        TelephonyManager tm = null;
        String tmDevice = "";
        String tmSerial = "";
        String androidId = "";
        if (this.getSystemService(Context.TELEPHONY_SERVICE) != null)
            tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // String concatenation turns a null result into the text "null", so each part is a
            // non-null String before hashing.
            tmDevice = "" + tm.getDeviceId();
            tmSerial = "" + tm.getSimSerialNumber();
        }

        androidId = "" + android.provider.Settings.Secure.getString(getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        // The Android id hash, sign-extended from int, forms the high 64 bits; for the low 64 bits
        // the device id hash is shifted left by 32 and OR-ed with the SIM serial hash.
        UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());

        return deviceUuid.toString();
    }

    /**
     * Starts the service on a background thread, since tryStartService may sleep between retries,
     * then binds to it on the main thread.
     */
    class ServiceStarter extends AsyncTask {
        @Override
        protected Object doInBackground(Object... args) {
            return startServiceAsync((Void[]) args);
        }

        @Override
        protected void onPostExecute(Object o) {
            onServiceStarted((Void) o);
        }

        protected Void startServiceAsync(Void... params) {
            tryStartService();
            return null;
        }

        // Keeps retrying every 5 seconds until the service could be started
        void tryStartService() {
            try {
                Intent mobilityServiceIntent = new Intent();
                mobilityServiceIntent.setAction("fenronor.pd.service.MobilityService");
                mobilityServiceIntent.setClassName(ParkingReminderActivity.this.getPackageName(), "fenronor.pd.service.MobilityService");
                // startService returns null when no matching service is found, and the loop
                // retries on that; it has no upper bound, so the task stays busy until a start
                // succeeds.
                ComponentName svcName = startService(mobilityServiceIntent);
                while (svcName == null) {
                    SystemClock.sleep(5000);
                    svcName = startService(mobilityServiceIntent);
                }
            } catch (Exception ex) {
                if (DEBUG)
                    Log.e(LOG_TAG, getClass().getName() + " onCreate exception while staring service", ex);
                // The toast is shown on the main thread; the background thread has no Looper.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(appContext, ParkingReminderActivity.this.getResources().getString(R.string.start_service_fail), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        /**
         * Runs on the main thread after the start attempt, even when it ended in an exception: it
         * binds, then stores running and refreshes if the state field says otherwise.
         */
        protected void onServiceStarted(Void result) {
            doBindService();
            if(ParkingReminderActivity.getState(ParkingReminderActivity.this) != STATE_RUNNING){
                prefs.edit().putInt(STATUS_KEY, STATE_RUNNING).commit();
                updateState();
            }
            double lat = dataHelper.getParkingSpotLat();
            dataHelper.getParkingSpotLong();
            dataHelper.getParkingTime();
            if (lat > -1000.0)

            return;
        }
    }
}

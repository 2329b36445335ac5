/*
 * Runs as a bound, long-lived Android service that keeps one selected bike's BLE lock connected,
 * reports its lock and alarm states, and writes config and command bytes to it. A Handler loop
 * driven by cCheckBikeStateRunnable polls the selected Bike every half second, starts an LE scan
 * when the bike has no address, keeps a CheckBikeThread alive, and stops itself once the bike is
 * ready or conditions fail. The GATT callback moves the Bike through its states: connected,
 * services discovered, config written and ready. Notifications from the bike flow into
 * processValueChanged, which turns the first byte into a dialog, a notification and a sound.
 * Bluetooth on/off, bond, selected-bike and accelerometer broadcasts restart, stop or reshape this
 * loop, and the shared mBluetoothGatt, counters and flags are what tie these paths together.
 */
package vn.com.torbero.smartbike.bluetooth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;

import io.sentry.Sentry;

import java.util.Random;
import java.util.UUID;

import vn.com.torbero.smartbike.MainActivity;
import vn.com.torbero.smartbike.R;
import vn.com.torbero.smartbike.common.Constants;
import vn.com.torbero.smartbike.fragment.FragmentLock;
import vn.com.torbero.smartbike.model.Bike;
import vn.com.torbero.smartbike.util.DateTimeUtil;
import vn.com.torbero.smartbike.util.DebugLog;
import vn.com.torbero.smartbike.util.MediaUtil;
import vn.com.torbero.smartbike.util.PrefUtil;
import vn.com.torbero.smartbike.util.Util;

public class BluetoothLeService extends Service {

    /**
     * Lets a local client that binds through onBind reach this very service instance and call its
     * public methods directly.
     */
    public class ServiceBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    //Bluetooth
    public static final int BLE_VALUE_OWN_PAIR_DETECT = 0x55;

    /**
     * Command byte for the own-pair detect mode; the other groups below are values compared
     * against the first byte of a notification in processValueChanged.
     */
    public static final int CMD_DETECT_OWN_PAIR_MODE = 0xFE;

    //Bluetooth lock state
    public static final int BLE_VALUE_BIKE_STATE_LOCK = 0x01;
    /**
     * Lock states live in the low nibble of the notify byte, so processValueChanged masks with
     * 0x0F before comparing to these.
     */
    public static final int BLE_VALUE_BIKE_STATE_UNLOCK = 0x02;

    //Bluetooth warning state
    public static final int BLE_VALUE_WARNING_NO = 0x00;
    /**
     * Warning values occupy the high nibble (masked with 0xF0), so they never collide with the
     * lock states above.
     */
    public static final int BLE_VALUE_WARNING_MOTION = 0x10;
    public static final int BLE_VALUE_WARNING_STOLEN = 0x20;
    public static final int BLE_VALUE_WARNING_WARNING = 0x30;

    //Bluetooth test own passkey state
    public static final int BLE_VALUE_OWN_PAIR_RESULT_STATE_RIGHT = 0x40;
    /**
     * Compared against the whole byte, not a nibble, so 0x41 is caught before its 0x40 high nibble
     * could be read as an alarm.
     */
    public static final int BLE_VALUE_OWN_PAIR_RESULT_STATE_WRONG = 0x41;

    /**
     * Created lazily on the first startCheckBikeState call, on the calling thread's Looper, and
     * reused afterwards.
     */
    private Handler cCheckBikeStateHandler;
    /**
     * The single GATT link owned by this service; connect creates it, disconnect closes it and
     * sets it back to null, and every write checks it first.
     */
    private BluetoothGatt mBluetoothGatt;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Log tag taken from the fully qualified class name; also used as the wake lock tag.
     */
    private String TAG = BluetoothLeService.class.getName();
    /**
     * Static so the manager obtained in initialize survives across instances; writeCommand reads
     * it to query GATT connection state.
     */
    private static BluetoothManager mBluetoothManager;
    /**
     * Returned from every onBind call, so all bound clients share one binder.
     */
    private final IBinder mBinder = new ServiceBinder();

    /**
     * Created in onCreate before start so the check loop always finds a thread to inspect;
     * replaced with a new one once it has terminated.
     */
    private CheckBikeThread mCheckBikeThread = null;
    /**
     * Must be a MainActivity when set, because alerts cast it to MainActivity to show dialogs on
     * its UI thread.
     */
    private Context mContext = null;

    public final static String ACTION_BIKE_STATE_CHANGED = "vn.com.torbero.smartbike.actions.ble_device.state_changed";
    public final static String ACTION_START_ACCESS_ACCELEROMETER = "vn.com.torbero.smartbike.actions.start_access_accelerometer";
    public final static String ACTION_STOP_ACCESS_ACCELEROMETER = "vn.com.torbero.smartbike.actions.stop_access_accelerometer";

    /**
     * Counts check cycles after the bike reached READY without notifications enabled; reaching
     * MAX_CHECK_BIKE_AFTER_READY_COUNT ends the loop.
     */
    private int mCheckAfterBikeReadyCount = 0;
    /**
     * Reset to zero on a connect, on start and when the limit is hit; once it reaches
     * MAX_CONNECT_FAIL_COUNT the loop drops the link and clears the address.
     */
    private int mConnectFailCount = 0;
    /**
     * True only while mCountDown is running, so it can be cancelled before a restart or when a
     * scan stops.
     */
    private boolean mIsCountDownOn = false;

    //For ACCELEROMETER sensor
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    /**
     * Sensor event time in nanoseconds of the last kept accelerometer sample; zero means no
     * baseline yet, which start resets to.
     */
    private long mLastSensorChangeTime = 0;
    private float mLastX = 0;
    private float mLastY = 0;
    private float mLastZ = 0;

    /**
     * Mirrors whether start succeeded; set by start and stop, read by isServiceStarted.
     */
    private boolean mIsServiceStarted = false;
    /**
     * Set from startLeScan's return value and cleared in stopLeScan; scan uses it to avoid
     * starting a second scan.
     */
    private boolean mIsScanning = false;
    /**
     * Chooses between a system notification (true) and an in-app dialog (false) when alerting.
     */
    private boolean mIsAppInBackground = false;

    /**
     * Static, so the id chosen for alarms stays in place for later notifications until something
     * else assigns it.
     */
    private static int mNotifyId = Constants.NOTIFICATION_ID_LOCK_CHANGED;

    /**
     * Delegates to writeConfig; the bike is marked READY only later, when onCharacteristicWrite
     * reports success for the config characteristic.
     */
    public boolean setConfig(Bike bike) {
        return writeConfig(bike);
    }

    /**
     * Posts one run of the check loop right away; that run reschedules itself every
     * PERIOD_CHECK_EVERY_BIKE_IF_NOT_CONNECT ms while its conditions hold.
     */
    public void startCheckBikeState() {
        if (cCheckBikeStateHandler == null) {
            cCheckBikeStateHandler = new Handler();
        }

        cCheckBikeStateHandler.post(cCheckBikeStateRunnable);
        Log.v(TAG, "start check bike state");
    }

    /**
     * Also stops an active scan, so a halted loop never leaves scanning on in the background.
     */
    private void stopCheckBikeState() {
        if (isScanning()) {
            DebugLog.v(TAG, "stop scan from stopCheckBikeState");
            stopLeScan();
        }
        if (cCheckBikeStateHandler != null) {
            cCheckBikeStateHandler.removeCallbacks(cCheckBikeStateRunnable);

            Log.v(TAG, "stop check bike state");
        }
    }

    /**
     * One tick of the connection state machine for the selected bike; each branch either returns
     * without rescheduling or falls through to keep the worker thread alive and post the next
     * tick.
     */
    private Runnable cCheckBikeStateRunnable = new Runnable() {
        @Override
        public void run() {

            // The loop only keeps going while connection holding is enabled (default true), at
            // least one bike exists and the adapter is enabled; otherwise the whole service is
            // stopped.
            if (PrefUtil.getBoolean(PrefUtil.PREF_CONNECTION_HOLDING, true)
                    && Bike.count() > 0
                    && BluetoothLeService.isBluetoothOn() == BluetoothLeService.STATE_ON) {
                Bike selectedBike = Bike.getSelectedBike();

                if (selectedBike != null) {
                    Log.v(TAG, selectedBike.getId() + " - state: " + selectedBike.getBikeStatus()
                            + " - address: " + selectedBike.getAddress());
                }

                // A bike with an id but no address must be found first; the tick returns without
                // rescheduling and processScanResult restarts the loop once the scan sees it.
                if (selectedBike != null && selectedBike.getId() != null
                        && (selectedBike.getAddress() == null || selectedBike.getAddress().isEmpty())) {

                    Log.v(TAG, "---> reset address");
                    selectedBike.resetAddress();

                    scan();

                    return;
                } else if (selectedBike != null && selectedBike.getBikeStatus() == Bike.STATE_READY) {

                    // READY with notifications written means the link is fully set up, so polling
                    // ends and the counter is parked at its maximum so the next branch treats the
                    // bike as done.
                    if (selectedBike.isWriteNotify()) {
                        stopCheckBikeState();
                        mCheckAfterBikeReadyCount = Constants.MAX_CHECK_BIKE_AFTER_READY_COUNT;

                        sendBroadcast(new Intent(ACTION_BIKE_STATE_CHANGED));

                        showDisconnectAlert();

                        return;
                    } else {
                        // READY without notifications: keep polling up to
                        // MAX_CHECK_BIKE_AFTER_READY_COUNT ticks, e.g. with a limit of 10 the loop
                        // ends on the tick after ten increments.
                        if (isCheckMaxTimesAfterBikeReady()) {
                            Log.v(TAG, "check after ready is enough");
                            stopCheckBikeState();
                            mCheckAfterBikeReadyCount = Constants.MAX_CHECK_BIKE_AFTER_READY_COUNT;
                            return;
                        } else {
                            mCheckAfterBikeReadyCount++;
                        }
                    }
                } else {
                    // Any state other than READY restarts the after-ready count, so only
                    // consecutive READY ticks are counted.
                    mCheckAfterBikeReadyCount = 0;
                    // After too many failed connects, zero the count, close the GATT link and
                    // clear the stored address so the next tick goes back to scanning.
                    if (isCheckMaxTimesConnectFail()) {
                        setConnectFailCount(0);
                        Log.v(TAG, "call disconnect - Runnable run()");
                        disconnect();

                        if (selectedBike != null) {
                            selectedBike.resetAddress();
                        }
                    }
                }

                // A Java Thread can run only once, so a terminated CheckBikeThread is replaced by
                // a new instance instead of being restarted.
                if (mCheckBikeThread.getState() == Thread.State.NEW) {
                    mCheckBikeThread.start();
                } else if (mCheckBikeThread.getState() == Thread.State.TERMINATED) {
                    mCheckBikeThread = new CheckBikeThread(BluetoothLeService.this);
                    mCheckBikeThread.start();
                }

                cCheckBikeStateHandler.postDelayed(cCheckBikeStateRunnable, PERIOD_CHECK_EVERY_BIKE_IF_NOT_CONNECT);
            } else {
                stop();
                Log.v(TAG, "service stop from: cCheckBikeStateRunnable");
            }
        }
    };

    /**
     * Scans only for devices that advertise the UUID_BLE service; the result of startLeScan
     * becomes the scanning flag, so a refused scan leaves it false.
     */
    private void startLeScan() {
        if (getBluetoothAdapter() != null &&
                getBluetoothAdapter().getState() == BluetoothAdapter.STATE_ON) {
            try {
                Log.v(TAG, "start scan device");
                mIsScanning = getBluetoothAdapter().startLeScan(new UUID[]{UUID_BLE},
                        mLeScanCallback);

                if (isScanning()) {
                    DebugLog.v(TAG, "scanning");
                }
            } catch (IllegalStateException e) {
                Sentry.getContext().addExtra("message", e);
                Sentry.capture("Bluetooth is off");
                DebugLog.v(TAG, "Bluetooth is turn off");
            }
        }
    }

    /**
     * The adapter call runs only when a scan is active, the adapter is on and a bike is selected,
     * and it moves that bike to WAIT_TO_ADD_ADDRESS; any pending adapter-reset countdown is
     * cancelled in every case.
     */
    public void stopLeScan() {
        if (isScanning() && getBluetoothAdapter() != null &&
                getBluetoothAdapter().getState() == BluetoothAdapter.STATE_ON
                && Bike.getSelectedBike() != null) {

            try {
                DebugLog.v(TAG, "stop scan");

                getBluetoothAdapter().stopLeScan(mLeScanCallback);
                // Uses the two-argument setBikeStatus overload, passing the selected bike as its
                // own target.
                Bike.getSelectedBike().setBikeStatus(
                        Bike.getSelectedBike(),
                        Bike.STATE_WAIT_TO_ADD_ADDRESS);
                mIsScanning = false;
            } catch (IllegalStateException e) {
                Sentry.getContext().addExtra("message", e);
                Sentry.capture("Bluetooth is off");
                DebugLog.v(TAG, "Bluetooth is turn off");
            }
        }

        if (mIsCountDownOn) {
            mIsCountDownOn = false;
            mCountDown.cancel();
        }
    }

    /**
     * Hands each scan hit to processScanResult, which ignores devices without a name or whose name
     * is not the selected bike's id.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {

                    processScanResult(device);
                }
            };

    private Handler mSleepHandler = new Handler();

    /**
     * Halts the check loop and clears the sleep flag so that sleep can later stop the service
     * again.
     */
    private Runnable mSleepRunnable = new Runnable() {
        @Override
        public void run() {
            stopCheckBikeState();

            mSleepHandler.removeCallbacks(mSleepRunnable);
            mIsSleepTaskStarted = false;
        }
    };

    private boolean mIsSleepTaskStarted = false;

    /**
     * Stops the service once per sleep period; repeated calls do nothing until getUp clears the
     * flag.
     */
    public void sleep() {

        if (!mIsSleepTaskStarted) {
            stop();
            Log.v(TAG, "service stop from: sleep");
            mIsSleepTaskStarted = true;
        }

    }

    /**
     * Clears any pending sleep task and its flag, then restarts the service, which resets counters
     * and the shake baseline.
     */
    public void getUp() {

        if (mSleepRunnable != null && mSleepHandler != null) {
            mSleepHandler.removeCallbacks(mSleepRunnable);
            mIsSleepTaskStarted = false;
        }

        Log.v(TAG, "get up now");
        start();
    }

    /**
     * Shake detection: compares accelerometer samples at least 500 ms apart and wakes the service
     * when the summed change exceeds Constants.SHAKE_THRESHOLD.
     */
    private SensorEventListener mSensorListener = new SensorEventListener() {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {

            Sensor sensor = event.sensor;

            Log.i(TAG, "onSensorChanged" + sensor.getStringType());

            if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {

                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                long curTime = event.timestamp;

                // The first sample after start only sets the baseline, since there is nothing to
                // compare it with yet.
                if (mLastSensorChangeTime == 0) {
                    mLastSensorChangeTime = curTime;
                    mLastX = x;
                    mLastY = y;
                    mLastZ = z;
                } else {
                    // Event timestamps are in nanoseconds, so dividing by 1,000,000 gives
                    // milliseconds; samples closer than 500 ms are skipped without moving the
                    // baseline.
                    long diffTime = (curTime - mLastSensorChangeTime) / 1000000;

                    if (diffTime >= 500) {
                        // Change in x+y+z since the baseline, e.g. last (0, 0, 9.8) and now (3, 1,
                        // 9.8) gives |13.8 - 9.8| = 4.0.
                        float velocity = Math.abs(x + y + z - mLastX - mLastY - mLastZ);
                        // Both sides are absolute values, so a negative threshold constant behaves
                        // like its positive value.
                        if (Float.compare(Math.abs(velocity), Math.abs(Constants.SHAKE_THRESHOLD)) > 0) {
                            Log.i(TAG, "shake action detected");
                            getUp();
                        }
                        mLastSensorChangeTime = curTime;
                        mLastX = x;
                        mLastY = y;
                        mLastZ = z;
                    }
                }
            }
        }
    };

    public boolean isServiceStarted() {
        return mIsServiceStarted;
    }

    public BluetoothGatt getGatt() {
        return mBluetoothGatt;
    }

    /**
     * Static like the manager; filled by initialize and used by connect, disconnect, scans and the
     * reset countdown.
     */
    private static BluetoothAdapter mBluetoothAdapter;
    /**
     * Address of the device last passed to connect; connect reuses mBluetoothGatt only when the
     * new address matches, and disconnect clears it to an empty string.
     */
    public static String mBluetoothDeviceAddress;

    public Context getContext() {
        return mContext;
    }

    public int getConnectFailCount() {
        return mConnectFailCount;
    }

    private static BluetoothManager getBluetoothManager() {
        return mBluetoothManager;
    }

    private static BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    public void setScanning(boolean s) {
        mIsScanning = s;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public void setAppInBackground(boolean isInBackground) {
        mIsAppInBackground = isInBackground;
    }

    public void setConnectFailCount(int failCount) {
        mConnectFailCount = failCount;
    }

    public void setServiceStarted(boolean started) {
        mIsServiceStarted = started;
    }

    /**
     * Reached when the fail count is at or above the limit, not only equal, so overshooting still
     * triggers the reset.
     */
    private boolean isCheckMaxTimesConnectFail() {
        return mConnectFailCount >= Constants.MAX_CONNECT_FAIL_COUNT;
    }

    private boolean isCheckMaxTimesAfterBikeReady() {
        return mCheckAfterBikeReadyCount >= Constants.MAX_CHECK_BIKE_AFTER_READY_COUNT;
    }

    /**
     * True for exactly API 21, not 21 and above.
     */
    protected boolean isAndroidApi21() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP;
    }

    public boolean isAppInBackground() {
        return mIsAppInBackground;
    }

    /**
     * Returns this class's own STATE_NOT_SUPPORT/ON/OFF codes, not BluetoothAdapter's state
     * constants, and asks the default adapter each time instead of the cached one.
     */
    public static int isBluetoothOn() {
        BluetoothAdapter ba = BluetoothAdapter.getDefaultAdapter();
        if (ba == null)
            return STATE_NOT_SUPPORT;
        if (ba.isEnabled())
            return STATE_ON;
        return STATE_OFF;
    }

    /**
     * Logs each time it is asked while a scan is active, which makes repeated checks visible in
     * the log.
     */
    public boolean isScanning() {
        if (mIsScanning) {
            Log.v(TAG, "oop! app still scanning");
        }
        return mIsScanning;
    }

    /**
     * GATT events are matched to a Bike by the device's advertised name; events from devices not
     * known as a Bike are ignored.
     */
    private final BluetoothGattCallback cGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            Bike bike = Bike.findBike(gatt.getDevice().getName());
            if (bike == null)
                return;

            // On connect the bike waits for service discovery, remembers its device for later
            // writeCommand state checks, and the fail counter is cleared.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Sentry.getContext().addTag("device_id", bike.getName());
                Sentry.capture("Bluetooth connected to device");
                DebugLog.v(TAG, "Bike " + bike.getName() + " connected");
                bike.setBikeStatus(Bike.STATE_WAIT_TO_DISCOVER_SERVICES);
                bike.setDevice(gatt.getDevice());

                stopAccessAccelerometer();
                setConnectFailCount(0);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Sentry gets a different extra depending on whether Bluetooth was still on,
                // telling a link loss apart from the adapter being switched off.
                Log.e("newState", String.valueOf(newState));
                DebugLog.v(TAG, "Bike " + bike.getName() + " disconnected");

                if (isBluetoothOn() == BluetoothLeService.STATE_ON) {
                    Sentry.getContext().addExtra("message", "can't connect to device");
                } else {
                    Sentry.getContext().addExtra("message", "Bluetooth is off");
                }
                Sentry.getContext().addTag("device_id", bike.getName());
                Sentry.capture("Bluetooth was disconnected from device");

                Log.v(TAG, "call disconnect - onConnectionStateChange()");
                // Resetting the bike before updateBikeState means the state is not READY, so
                // updateBikeState restarts the check loop.
                bike.reset();
                updateBikeState(bike);
                startAccessAccelerometer();
            }
        }

        // Needs both the command and the config characteristics, plus a live mBluetoothGatt, to
        // move to WAIT_TO_PAIR; the notify characteristic is stored when present but not required.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.e("discovered", "service");
            Bike bike = Bike.findBike(gatt.getDevice().getName());
            if (bike == null)
                return;

            if (status == BluetoothGatt.GATT_SUCCESS) {

                // Every service is searched; if more than one service holds the same
                // characteristic UUID, the last one found wins.
                for (BluetoothGattService service : gatt.getServices()) {

                    if (service.getCharacteristic(UUID_COMMAND) != null) {
                        bike.setCommandCharacteristic(service.getCharacteristic(UUID_COMMAND));
                        DebugLog.v(TAG, "Discover service - found command characteristic");
                    }

                    if (service.getCharacteristic(UUID_CONFIG) != null) {
                        bike.setConfigCharacteristic(service.getCharacteristic(UUID_CONFIG));
                        DebugLog.v(TAG, "Discover service - found config characteristic");

                    }

                    if (service.getCharacteristic(UUID_NOTIFY) != null) {
                        bike.setNotifyCharacteristic(service.getCharacteristic(UUID_NOTIFY));

                        DebugLog.v(TAG, "Discover service - found notify characteristic");
                    }
                }

                if (mBluetoothGatt != null &&
                        bike.getCommandCharacteristic() != null && bike.getConfigCharacteristic() != null) {

                    bike.setBikeStatus(Bike.STATE_WAIT_TO_PAIR);

                    DebugLog.v(TAG, "Bike " + bike.getName() + " discovered " + bike.getBikeStatus());
                } else {
                    // Missing characteristics mean the device can't be driven, so the link is
                    // closed and the bike reset.
                    DebugLog.e(TAG, "Discover service - not found any characteristic");

                    Sentry.getContext().addTag("device_id", bike.getName());
                    Sentry.capture("call disconnect - onServicesDiscovered()");

                    Log.v(TAG, "call disconnect - onServicesDiscovered()");
                    disconnect();
                    bike.reset();
                }
            } else {
                // A failed discovery only resets the bike; the GATT link itself is left open.
                bike.reset();
            }
        }


        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            if (gatt != null && characteristic != null) {
                Bike bike = Bike.findBike(gatt.getDevice().getName());
                if (bike != null)
                    processValueChanged(bike, characteristic.getValue());
            }
        }

        // The write result arrives here asynchronously; a successful write to the config
        // characteristic is what marks the bike READY, so writeConfig, setVibrate and pairApi21
        // all lead to READY on success.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (gatt != null) {
                    DebugLog.e(TAG, "characteristic write");
                    Bike bike = Bike.findBike(gatt.getDevice().getName());
                    if (characteristic.getUuid().equals(UUID_CONFIG)) {

                        bike.setBikeStatus(Bike.STATE_READY);
                    }
                    if (characteristic.getUuid().equals(UUID_COMMAND)) {
                    }
                }
            } else if (status == BluetoothGatt.GATT_FAILURE || status == 133) {
                // On GATT_FAILURE or status 133 the whole adapter is power-cycled through
                // resetBluetoothAdapter.
                resetBluetoothAdapter();
            }
        }
    };

    /**
     * Re-enables the adapter PERIOD_RESET_BLUETOOTH_ADAPTER_MANUAL ms after resetBluetoothAdapter
     * disabled it; the 2000 ms tick equals the total, so onTick only logs.
     */
    private CountDownTimer mCountDown = new CountDownTimer(PERIOD_RESET_BLUETOOTH_ADAPTER_MANUAL, 2000) {

        @Override
        public void onTick(long millisUntilFinished) {
            Log.d(TAG, "\nonTick start bluetooth Sco");
        }

        @Override
        public void onFinish() {
            // Clears the flag before enabling, so a later reset starts a fresh countdown.
            mIsCountDownOn = false;
            mBluetoothAdapter.enable();
            Log.d(TAG, "\nonFinish fail to connect to headset audio");
        }
    };


    /**
     * Decodes the first notify byte into a lock or alarm state, saves the latest lock state per
     * device address, broadcasts ACTION_BIKE_STATE_CHANGED and shows at most one message; the
     * PREF_NOTIFY_STATE preference (default true) turns the whole path on or off.
     */
    public void processValueChanged(Bike bike, byte[] data) {
        if (bike != null && bike.getDevice() != null) {
            try {
                if (PrefUtil.getBoolean(PrefUtil.PREF_NOTIFY_STATE, true) &&
                        data != null) {

                    // value keeps the signed byte, state its low nibble and alarm its high nibble,
                    // e.g. 0x11 gives state 1 (lock) and alarm 0x10 (motion).
                    int value = 0, state = 0, alarm = 0;

                    // low nibble holds the lock state, high nibble the alarm state
                    value = data[0];
                    state = data[0] & 0x0F;
                    alarm = data[0] & 0xF0;

                    Log.e(TAG, "status: value:" + data[0] + " state:" + state + " alarm:" + alarm);
                    String messageContent = null;
                    Runnable postRunnable = null;

                    // The wrong-passkey byte is tested first; its follow-up clears the stored
                    // passkey and asks the UI to show the pair dialog for this bike id.
                    if (value == BluetoothLeService.BLE_VALUE_OWN_PAIR_RESULT_STATE_WRONG) {
                        messageContent = getString(R.string.alert_wrong_passkey);
                        postRunnable = new Runnable() {
                            @Override
                            public void run() {
                                bike.setPassKey(0);

                                Intent intent = new Intent(Constants.ACTION_SHOW_PAIR_DIALOG);
                                intent.putExtra(Constants.EXTRA_BIKE_ID, bike.getId());
                                sendBroadcast(intent);
                            }
                        };
                    } else if (alarm == BluetoothLeService.BLE_VALUE_WARNING_NO) {
                        // With no alarm, only lock and unlock states produce a message; other
                        // low-nibble values are stored but shown to no one.
                        Log.e(TAG, "no alarm: alarm = " + alarm + " def = "
                                + BluetoothLeService.BLE_VALUE_WARNING_NO);

                        PrefUtil.putInt(PrefUtil.PREF_LAST_LOCK_STATE + bike.getDevice().getAddress(), state);
                        if (state == BluetoothLeService.BLE_VALUE_BIKE_STATE_LOCK) {
                            messageContent = getString(R.string.alert_ble_state_locked);
                        } else if (state == BluetoothLeService.BLE_VALUE_BIKE_STATE_UNLOCK) {
                            messageContent = getString(R.string.alert_ble_state_unlocked);
                        }
                    } else {
                        // Alarms are throttled per device address: a new alarm shows only if more
                        // than PERIOD_SHOW_ALARM has passed since the stored time, which defaults
                        // to 0 so the first alarm always shows.
                        long timeLastShowDialog = PrefUtil.getLong(PrefUtil.PREF_LAST_ALARM_SHOWED + bike.getDevice().getAddress(), 0);

                        if ((DateTimeUtil.getTimeNoLimited() - timeLastShowDialog) > PERIOD_SHOW_ALARM) {
                            // Alarm alerts switch the shared notification id, so later
                            // notifications also use the alarm id.
                            mNotifyId = Constants.NOTIFICATION_ID_ALARM;
                            if (alarm == BluetoothLeService.BLE_VALUE_WARNING_STOLEN) {
                                Log.e(TAG, "have alarm: stolen");
                                messageContent = getResources().getString(R.string.alert_ble_state_stolen);
                            } else if (alarm == BluetoothLeService.BLE_VALUE_WARNING_MOTION) {
                                Log.e(TAG, "have alarm: motion");
                                messageContent = getResources().getString(R.string.alert_ble_state_motion);
                            } else if (alarm == BluetoothLeService.BLE_VALUE_WARNING_WARNING) {
                                Log.e(TAG, "have alarm: both");
                                messageContent = getResources().getString(R.string.alert_ble_state_warning);
                            }

                            // The last-shown time is stored only when the dialog's positive action
                            // runs, so the throttle window starts from that action.
                            postRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    PrefUtil.putLong(PrefUtil.PREF_LAST_ALARM_SHOWED + bike.getDevice().getAddress(),
                                            DateTimeUtil.getTimeNoLimited());
                                }
                            };
                        }
                    }

                    // Sent for every decoded byte, even when no message follows, so the UI can
                    // refresh from stored state.
                    sendBroadcast(new Intent(ACTION_BIKE_STATE_CHANGED));

                    // The message is saved as the last alert content, which showDisconnectAlert
                    // checks to avoid repeating the locked message.
                    if (messageContent != null) {
                        PrefUtil.putString(PrefUtil.PREF_LAST_ALERT_CONTENT, messageContent);
                        Log.v(TAG, "last message: " + messageContent);
                        String bikeMessage = bike.getName() + " " + messageContent;
                        final Runnable positiveRunnable = postRunnable;
                        int mediaType = 0;

                        // Media types are picked only for plain lock (102) and unlock (103);
                        // alarms and other cases pass 0.
                        if (alarm == BLE_VALUE_WARNING_NO && state == BLE_VALUE_BIKE_STATE_LOCK) {
                            mediaType = 102;
                        } else if (alarm == BLE_VALUE_WARNING_NO && state == BLE_VALUE_BIKE_STATE_UNLOCK) {
                            mediaType = 103;
                        }

                        final int mediaTypeSource = mediaType;

                        // In the background a system notification on the default channel opens
                        // MainActivity; in the foreground a dialog and a sound run on the
                        // activity's UI thread.
                        if (isAppInBackground()) {
                            String notificationId = getString(R.string.default_notification_channel_id);
                            Util.showNotification(getApplicationContext(), notificationId, mNotifyId, new Intent(this, MainActivity.class), bikeMessage, mediaTypeSource);
                        } else {
                            // Nothing is shown in the foreground when no context has been set.
                            if (mContext != null) {
                                ((MainActivity) mContext).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((MainActivity) mContext).showAlertDialogPositive(null, bikeMessage, positiveRunnable);

                                        MediaUtil.playSound(getApplicationContext(), mediaTypeSource);
                                    }
                                });
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while decoding or alerting, including a context that is not a
                // MainActivity, is reported to Sentry instead of crashing the callback.
                Sentry.getContext().addExtra("message", e);
                Sentry.capture("ProcessValueChange Error");
                e.printStackTrace();
            }
        }
    }

    /**
     * One receiver covers adapter on/off, bond changes, selected-bike changes and the two
     * accelerometer actions; onDestroy unregisters it.
     */
    public void registerReceiver() {
        IntentFilter filter = new IntentFilter(ACTION_START_ACCESS_ACCELEROMETER);
        filter.addAction(ACTION_STOP_ACCESS_ACCELEROMETER);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(FragmentLock.ACTION_SELECTED_BIKE_CHANGED);

        registerReceiver(cBroadcastReceiver, filter);
    }

    /**
     * Each action is tested in its own if, so only its matching branch runs for a given intent.
     */
    BroadcastReceiver cBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Adapter on restarts the check loop; adapter off stops it, resets the selected bike,
            // broadcasts the change and shows the disconnect alert.
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int bt_state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
                if (bt_state == BluetoothAdapter.STATE_ON) {
                    BluetoothLeService.this.start();

                } else if (bt_state == BluetoothAdapter.STATE_OFF) {
                    BluetoothLeService.this.stop();
                    Log.v(TAG, "service stop from: onReceive");

                    if (Bike.getSelectedBike() != null) {
                        Bike.getSelectedBike().reset();
                    }

                    sendBroadcast(new Intent(ACTION_BIKE_STATE_CHANGED));

                    showDisconnectAlert();
                }
            }
            // Bonding moves the matching bike forward to service discovery, while losing the bond
            // sends it back to pairing.
            if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);

                Bike bike = Bike.findBike(device.getName());
                if (bike != null) {
                    if (state == BluetoothDevice.BOND_BONDED) {
                        bike.setBikeStatus(Bike.STATE_WAIT_TO_DISCOVER_SERVICES);
                    } else if (state == BluetoothDevice.BOND_NONE) {
                        bike.setBikeStatus(Bike.STATE_WAIT_TO_PAIR);
                    }
                }
            }

            if (action.equals(ACTION_START_ACCESS_ACCELEROMETER)) {
                startAccessAccelerometer();

            }

            if (action.equals(ACTION_STOP_ACCESS_ACCELEROMETER)) {

                stopAccessAccelerometer();
            }
            // A new selected bike drops the current link, then stop and start rerun the loop so it
            // targets the new bike from a clean state.
            if (action.equals(FragmentLock.ACTION_SELECTED_BIKE_CHANGED)) {
                Log.v(TAG, "call disconnect - onReceive()");
                disconnect();
                BluetoothLeService.this.stop();
                BluetoothLeService.this.start();
            }
        }
    };

    /**
     * Power-cycles the adapter: disables it now and lets mCountDown re-enable it after a delay,
     * but only with LE support, connection holding on and the adapter currently ON.
     */
    public void resetBluetoothAdapter() {
        Sentry.capture("Bluetooth Reset");
        Log.d(TAG, "resetBluetoothAdapter");
        if (hasBluetoothLe(getApplicationContext())) {
            boolean connectionHolding = PrefUtil.getBoolean(PrefUtil.PREF_CONNECTION_HOLDING, true);
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (connectionHolding && bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                bluetoothAdapter.disable();

                // Cancels a running countdown first so only one re-enable is ever pending.
                if (mIsCountDownOn) {
                    mIsCountDownOn = false;
                    mCountDown.cancel();
                }

                mIsCountDownOn = true;
                mCountDown.start();
            }
        }
    }

    /**
     * Writes a six-byte frame to the config characteristic: 0xFF, the stored vibrate value cast to
     * a byte, then four zeros; returns false without a bike, GATT link or config characteristic.
     */
    public boolean setVibrate(Bike bike) {
        if (bike != null && mBluetoothGatt != null && bike.getConfigCharacteristic() != null) {
            int value = PrefUtil.getInt(PrefUtil.PREF_VIBRATE_VALUE, Constants.DEFAULT_VIBRATE);
            Log.e("vibrateValue", String.valueOf(value));
            return writeCharacteristic(new byte[]{(byte) 0xff, (byte) value, 0x0, 0x0, 0x0, 0x00}, (BluetoothGattCharacteristic) bike.getConfigCharacteristic());
        } else {
            return false;
        }
    }

    /**
     * Builds the six-byte config frame from preferences: RSSI at 1 m, degrade factor times ten,
     * far and near thresholds, auto-lock flag and alarm flag; the context argument is not read.
     */
    protected byte[] getConfigValue(Context context) {
        byte[] config = new byte[6];

        byte rssi1m = (byte) PrefUtil.getInt(PrefUtil.PREF_RSSI_1M, Constants.DEFAULT_RSSI_1M);
        // The float is scaled then truncated to a byte, e.g. 2.5 becomes 25 and 2.57 becomes 25.
        byte np = (byte) (PrefUtil.getFloat(PrefUtil.PREF_DEGRADE_FACTOR, Constants.DEFAULT_DEGRADE_FACTOR)
                * 10f);
        int distance = PrefUtil.getInt(PrefUtil.PREF_DISTANCE_SETTING, Constants.DISTANCE_SETTING_NEAR);
        // Both thresholds end up equal: the near setting gives far=45 and near=45, any other
        // setting gives far=90 and near=90.
        int far = 45, near = 90;

        if (distance == Constants.DISTANCE_SETTING_NEAR) {
            near = 45;
        } else {
            far = 90;
        }

        byte autoLock = (byte) PrefUtil.getInt(PrefUtil.PREF_AUTO_LOCK_ENABLE,
                Constants.AUTO_ENABLE);

        byte alarm = (byte) PrefUtil.getInt(PrefUtil.PREF_ALARM, Constants.DEFAULT_ALARM);

        config[0] = rssi1m;
        config[1] = np;
        config[2] = (byte) far;
        config[3] = (byte) near;
        config[4] = autoLock;
        config[5] = alarm;

        return config;
    }

    /**
     * Builds the pairing frame from the bike's passkey digits, or returns null when there is no
     * key or it is empty.
     */
    public byte[] getConfigValueForApi21(Bike bike) {
        if (bike != null && bike.getPassKeyIntArray() != null) {
            int[] key = bike.getPassKeyIntArray();
            String keyString = "";

            // Digits are joined as decimal text and parsed back, e.g. {1,2,3,4} gives "1234" and
            // then the int 1234.
            for (Integer integer : key) {
                keyString = keyString + integer;
            }

            if (!keyString.equals("")) {
                int passKeyInt = Integer.parseInt(keyString);

                // Layout is 0xFE, the four big-endian bytes of the key each XORed with 0x55, then
                // 0x00; for 1234 (0x000004D2) the middle bytes are 0x55, 0x55, 0x51, 0x87.
                byte[] data = new byte[]{(byte) 0xfe,
                        (byte) (((passKeyInt >> 24) & 0xFF) ^ 0x55),
                        (byte) (((passKeyInt >> 16) & 0xFF) ^ 0x55),
                        (byte) (((passKeyInt >> 8) & 0xFF) ^ 0x55),
                        (byte) (((passKeyInt >> 0) & 0xFF) ^ 0x55), 0x00,};

                return data;
            }
        }
        return null;
    }

    /**
     * Does nothing unless Bluetooth is enabled; otherwise clears the counters and the shake
     * baseline before starting the check loop.
     */
    public void start() {
        if (isBluetoothOn() == STATE_ON) {
            mCheckAfterBikeReadyCount = 0;
            mConnectFailCount = 0;
            mLastSensorChangeTime = 0;
            mLastX = 0;
            mLastY = 0;
            mLastZ = 0;
            mCheckAfterBikeReadyCount = 0;

            startCheckBikeState();

            setServiceStarted(true);
            Log.v(TAG, "service started");
        }
    }

    /**
     * Stops the loop and any scan, and closes the link only if the selected bike is READY; it
     * always broadcasts and runs the disconnect alert check.
     */
    public void stop() {
        stopCheckBikeState();

        setServiceStarted(false);

        Bike selectedBike = Bike.getSelectedBike();
        if (selectedBike != null && selectedBike.getBikeStatus() == Bike.STATE_READY) {
            Log.v(TAG, "call disconnect - stop()");
            disconnect();
        }

        sendBroadcast(new Intent(ACTION_BIKE_STATE_CHANGED));

        showDisconnectAlert();

        Log.v(TAG, "service stopped");
    }

    /**
     * Sends one command byte only when the system reports the bike's device as GATT-connected; a
     * successful queueing stores the last action time.
     */
    protected boolean writeCommand(Bike bike, int operation) {
        Log.v(TAG, "do command - writeCommand " +
                "- if 1: (bike!=null)" + (bike != null) + " - " +
                "(mBluetoothGatt != null)" + (mBluetoothGatt != null) + " - " +
                "(getBluetoothManager() != null)" + ((getBluetoothManager() != null))
        );

        if (bike != null && getBluetoothManager() != null) {
            Log.v(TAG, "do command - writeCommand - if 1 - passed");

            // Asks BluetoothManager for the live GATT state of the bike's device instead of
            // trusting the cached Bike status.
            int state = getBluetoothManager().getConnectionState(bike.getDevice(), BluetoothProfile.GATT);

            Log.v(TAG, "do command - writeCommand - if 2");
            if (state == BluetoothProfile.STATE_CONNECTED) {
                Log.v(TAG, "do command - writeCommand - if 2 - passed");
                // type 3: plain command
                boolean result = writeCharacteristic(
                        encryptData(3, operation, bike.getPassKeyIntArray()),
                        (BluetoothGattCharacteristic) bike.getCommandCharacteristic());
                Log.e("mWriteResult:", String.valueOf(result));
                if (result) {
                    PrefUtil.putLong(PrefUtil.PREF_LAST_ACTION_TIME, DateTimeUtil.getTimeNoLimited());
                }
                return result;
            }
        }

        return false;
    }

    /**
     * A failed write drops the link and resets the bike; in both cases updateBikeState broadcasts
     * and restarts the check loop unless the bike is READY.
     */
    public void doCommand(Bike bike, int operation) {
        if (bike != null) {
            if (writeCommand(bike, operation)) {
                Log.i(TAG, "do command bike success");
            } else {
                Log.e(TAG, "do command bike fail");
                disconnect();
                bike.reset();
            }

            updateBikeState(bike);
        }
    }

    /**
     * Writes the preference-built config frame to the bike's config characteristic; success is
     * confirmed later in onCharacteristicWrite, which marks the bike READY.
     */
    public boolean writeConfig(Bike bike) {
        if (bike == null)
            return false;

        byte[] data = getConfigValue(mContext);

        if (data != null) {
            String string = "";
            for (int i = 0; i < data.length; i++) {
                string = string + " " + data[i];
            }
            Log.e(TAG, "value: " + string);
        } else {
            Log.e(TAG, "value is null");
        }

        return writeCharacteristic(data, (BluetoothGattCharacteristic) bike.getConfigCharacteristic());
    }

    /**
     * Synchronized so only one set-and-write pair runs at a time, since setValue stores the bytes
     * on the shared characteristic object; true means the write was queued, not that it completed.
     */
    protected synchronized boolean writeCharacteristic(byte[] data, BluetoothGattCharacteristic char_control) {

        if (char_control != null) {
            Log.v(TAG, "characteristic not null");
            boolean setValue = char_control.setValue(data);

            Log.v(TAG, "call set characteristic value: " + setValue);

            // Without a GATT link or when the value can't be set, the UI is told the state changed
            // and the disconnect alert check runs.
            if (setValue && mBluetoothGatt != null) {
                Log.v(TAG, "call write characteristic");
                boolean writed = mBluetoothGatt.writeCharacteristic(char_control);
                Log.v(TAG, "write characteristic: " + writed);
                return writed;
            } else {
                Log.v(TAG, "gatt write is null");
                sendBroadcast(new Intent(ACTION_BIKE_STATE_CHANGED));
                showDisconnectAlert();
            }
        } else {
            Log.v(TAG, "characteristic is null");
            return false;
        }

        return false;
    }

    /**
     * Expands a 16-bit id into the Bluetooth base UUID, e.g. 0x1802 gives
     * 00001802-0000-1000-8000-00805f9b34fb; the value needs four hex digits for a well-formed
     * result.
     */
    protected static String toUuid128StringFormat(int uuid16) {
        return "0000" + Integer.toHexString(uuid16) + "-0000-1000-8000-00805f9b34fb";
    }

    /**
     * Builds the payload for a write: type 1 = passkey compare, 2 = pair, 3 = command.
     */
    protected byte[] encryptData(int type, int command, int[] pin) {
        // On KitKat and later the pin is ignored: a command is its single byte and the other two
        // types are fixed six-byte frames; any other type returns null.
        byte[] output = null;
        int osVersion = Build.VERSION.SDK_INT;
        if (osVersion >= Build.VERSION_CODES.KITKAT) {
            switch (type) {
                case 3:
                    output = new byte[]{(byte) command};
                    break;
                case 2:
                    output = new byte[]{(byte) 0xFE, (byte) 0xA5, 24, 24,
                            24, 24};
                    break;
                case 1:
                    output = new byte[]{(byte) 0xFF, (byte) 0x55, 0x15, 24,
                            24, 24};
                    break;
            }
        } else {
            // Below KitKat the digits are folded into one decimal int and split into four
            // big-endian bytes, e.g. {1,2,3,4} gives 1234 and bytes 0x00, 0x00, 0x04, 0xD2.
            byte[] b = new byte[4];
            int pinValue = 0;
            for (int i = 0; i < pin.length; i++) {
                pinValue = pinValue * 10 + pin[i];
            }

            b[0] = (byte) (pinValue >> 24);
            b[1] = (byte) (pinValue >> 16);
            b[2] = (byte) (pinValue >> 8);
            b[3] = (byte) (pinValue >> 0);
            switch (type) {
                case 3:
                    // The constants are written as sign-extended ints to match byte operands that
                    // Java widens to int; the outer cast keeps only the low eight bits.
                    output = new byte[]{(byte) ((byte) command ^ 0xFFFFFFCD ^ 0xFFFFFFAA
                            ^ b[0] ^ b[1] ^ b[2] ^ b[3])};
                    break;
                case 2:
                    output = new byte[]{(byte) 0xFE,
                            (byte) (0x68 ^ b[0] ^ b[1] ^ b[2] ^ b[3]),
                            (byte) (b[0] ^ b[1]), (byte) (b[2] ^ b[3]),
                            (byte) 0x18, (byte) 0x18,};
                    break;
                case 1:
                    output = new byte[]{(byte) 0xFF,
                            (byte) (0xFFFFFF98 ^ b[0] ^ b[1] ^ b[2] ^ b[3]),
                            (byte) 0x18, (byte) (b[0] ^ b[1]),
                            (byte) (b[2] ^ b[3]), (byte) 0x18};
                    break;
            }
        }
        return output;
    }

    /**
     * Creates the partial wake lock once and releases any hold before acquiring, so repeated
     * onStartCommand calls leave a single acquire on the reference-counted lock.
     */
    public void startWakeLock() {
        try {
            if (mWakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            }

            if (mWakeLock.isHeld()) {
                mWakeLock.release();
            }

            mWakeLock.acquire();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releases the lock if held and drops it, so a later startWakeLock creates a fresh one.
     */
    public void stopWakeLock() {
        try {
            if (mWakeLock != null) {
                if (mWakeLock.isHeld()) {
                    mWakeLock.release();
                }

                mWakeLock = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * LE support here requires API 19 or newer and the system feature; resetBluetoothAdapter
     * relies on it.
     */
    public static boolean hasBluetoothLe(Context context) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                && context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Writes the passkey pairing frame to the config characteristic; with no passkey the frame is
     * null and is passed through as is.
     */
    public boolean pairApi21(Bike bike) {
        if (bike == null)
            return false;

        byte[] data = getConfigValueForApi21(bike);

        if (data != null) {
            String string = "";
            for (int i = 0; i < data.length; i++) {
                string = string + " " + data[i];
            }
            DebugLog.e(TAG, "value: " + string);
        } else {
            DebugLog.e(TAG, "value is null");
        }

        return writeCharacteristic(data, (BluetoothGattCharacteristic) bike.getConfigCharacteristic());
    }

    /**
     * Alerts only when the selected bike is not READY or has no address, and only if the last
     * saved alert was something other than the locked message.
     */
    private void showDisconnectAlert() {
        if (Bike.getSelectedBike() != null &&
                (Bike.getSelectedBike().getBikeStatus() != Bike.STATE_READY
                        || Bike.getSelectedBike().getAddress() == null
                        || Bike.getSelectedBike().getAddress().length() == 0)) {

            String lastMessage = PrefUtil.getString(PrefUtil.PREF_LAST_ALERT_CONTENT, null);
            // Saving the locked message right away makes repeated calls stay silent until
            // processValueChanged saves a different message.
            if (lastMessage != null &&
                    !lastMessage.equals(getString(R.string.alert_ble_state_locked))) {

                String message = getString(R.string.alert_ble_state_locked);
                PrefUtil.putString(PrefUtil.PREF_LAST_ALERT_CONTENT, message);

                String bikeMessage = Bike.getSelectedBike().getName() + " " + message;

                // The foreground path needs mContext to be a MainActivity; the background path
                // posts a warning notification with the shared notification id.
                if (!isAppInBackground()) {
                    if (mContext != null) {
                        ((MainActivity) mContext).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) mContext).showAlertDialogPositive("", bikeMessage, null);
                            }
                        });
                    }
                } else {
                    Util.showNotification(this, mNotifyId, getString(R.string.title_smartbike_warning), bikeMessage, false);
                }

                // The sound plays in both the foreground and background cases, even when no dialog
                // could be shown.
                MediaUtil.playSound(this);
            }
        }
    }

    /**
     * Returns true when a connection attempt was started, not when it succeeded; the outcome
     * arrives in cGattCallback.onConnectionStateChange.
     */
    public boolean connect(final String address) {
        if (mBluetoothAdapter == null || address == null) {
            Sentry.capture("BluetoothAdapter not initialized or unspecified address");
            Crashlytics.log(Log.ERROR, TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Previously connected device.  Try to reconnect.
        if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
                && mBluetoothGatt != null) {
            // Reuses the open GATT object for the same address, returning its connect() result
            // directly.
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            if (mBluetoothGatt.connect()) {
                return true;
            } else {
                return false;
            }
        }

        // getRemoteDevice builds a device object from the address string; it does not check that
        // the device is nearby.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Sentry.capture("Device not found.  Unable to connect");
            Crashlytics.log(Log.ERROR, TAG, "Device not found.  Unable to connect.");
            return false;
        }

        // autoConnect is false, so this is a direct connection attempt; the address is stored so
        // the next connect to it can reuse this GATT object.
        mBluetoothGatt = device.connectGatt(this, false, cGattCallback);
        Log.d(TAG, "Trying to create a new connection.");
        mBluetoothDeviceAddress = address;

        return true;
    }

    /**
     * Synchronized with writeCharacteristic and setCharacteristicNotification, so a link can't be
     * closed halfway through a write or a descriptor change.
     */
    public synchronized void disconnect() {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        mBluetoothGatt.disconnect();
        if (mBluetoothGatt == null) {
            return;
        }
        try {
            // close() frees the GATT client; errors are logged and reported, and the fields are
            // cleared anyway.
            mBluetoothGatt.close();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            Sentry.capture(e);
            Crashlytics.logException(e);
        }
        // Clearing the address means the next connect always opens a new GATT object instead of
        // reusing one.
        mBluetoothDeviceAddress = "";
        mBluetoothGatt = null;
        Log.e(TAG, "call disconnected - gatt null");
    }

    public void startAccessAccelerometer() {

    }

    public void stopAccessAccelerometer() {

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start request reacquires the wake lock so the CPU stays awake while the service
        // runs.
        startWakeLock();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        // Order matters: the adapter must be cached before start can scan, and the thread must
        // exist before the first loop tick calls getState on it.
        initialize();

        showIconOnStatusBar();

        registerReceiver();

        mCheckBikeThread = new CheckBikeThread(this);

        start();

        startAccessAccelerometer();
    }

    /**
     * Runs as a foreground service with a persistent notification only when connection holding is
     * enabled (default true).
     */
    private void showIconOnStatusBar() {
        if (PrefUtil.getBoolean(PrefUtil.PREF_CONNECTION_HOLDING, true)) {
            String notificationId = getString(R.string.default_notification_channel_id); // The id of the channel.
            CharSequence name = getString(R.string.default_notification_channel_name); // The user-visible name of the channel.

            // From API 26 a notification must belong to an existing channel, so the channel is
            // created before startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                createNotificationChannel(notificationId, name);

            // Running App Noti
            startForeground(Constants.NOTIFICATION_ID_BLE_SERVICE, showNormalNotification(getString(R.string.title_app_is_running), notificationId));
        }
    }

    /**
     * Default importance, content hidden on the lock screen, no launcher badge; creating an
     * existing channel id again leaves that channel as it is.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createNotificationChannel(String notificationChannelId, CharSequence name) {
        NotificationChannel chan = new NotificationChannel(notificationChannelId, name, NotificationManager.IMPORTANCE_DEFAULT);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        chan.setShowBadge(false);
        NotificationManager service = getSystemService(NotificationManager.class);
        service.createNotificationChannel(chan);
    }

    /**
     * Builds the persistent notification; tapping it opens MainActivity through a PendingIntent
     * with request code 0 and no flags.
     */
    private Notification showNormalNotification(String messageContent, String notificationChannelId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), notificationChannelId)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(getString(R.string.title_app_name))
                .setContentText(messageContent);

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);

        builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, intent, 0));

        return builder.build();
    }

    private int getRandomNotificationId() {
        return new Random().nextInt();
    }

    private int getNotificationIcon() {
        return R.drawable.ic_logo_silhouette;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Tears down in order: stop the loop, close the link, reset the bike, notify the UI and alert,
     * then unregister the receiver and release the wake lock.
     */
    @Override
    public void onDestroy() {
        BluetoothLeService.this.stop();
        Log.v(TAG, "call disconnect - onDestroy()");

        disconnect();

        if (Bike.getSelectedBike() != null) {
            Bike.getSelectedBike().reset();
        }

        sendBroadcast(new Intent(ACTION_BIKE_STATE_CHANGED));

        showDisconnectAlert();

        unregisterReceiver(cBroadcastReceiver);

        stopWakeLock();
        super.onDestroy();
    }

    /**
     * Guards against starting a second scan while one is running.
     */
    public void scan() {
        if (!isScanning()) {
            startLeScan();
        }
    }

    /**
     * Matches the advertised device name against the selected bike's id; on a match it stores the
     * address, marks WAIT_TO_CONNECT, ends the scan and restarts the check loop that returned when
     * scanning began.
     */
    private void processScanResult(BluetoothDevice device) {
        if (device != null && device.getName() != null) {

            Bike bike = Bike.getSelectedBike();
            boolean isSelectedBlueBike = bike != null &&

                    bike.getId().equals(device.getName());
            if (isSelectedBlueBike) {
                DebugLog.v(TAG, "found bike " + bike.getId() + ", address updated");

                bike.setAddress(device.getAddress());
                bike.setBikeStatus(Bike.STATE_WAIT_TO_CONNECT);

                DebugLog.v(TAG, "stop scan from onLeScan");
                stopLeScan();
                startCheckBikeState();
            }
        }
    }

    /**
     * Broadcasts the change and runs the alert check; any state other than READY puts the check
     * loop back to work.
     */
    public void updateBikeState(Bike bike) {
        if (bike != null) {
            sendBroadcast(new Intent(BluetoothLeService.ACTION_BIKE_STATE_CHANGED));

            showDisconnectAlert();

            if (bike.getBikeStatus() != Bike.STATE_READY) {
                startCheckBikeState();
            }
        }
    }

    /**
     * The manager is fetched only once because it is static, while the adapter is read again on
     * every call; either being null is reported and returns false.
     */
    private boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Sentry.capture("Unable to initialize BluetoothManager");
                Crashlytics.log(Log.ERROR, TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Sentry.capture("Unable to obtain a BluetoothAdapter");
            Crashlytics.log(Log.ERROR, TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Enables or disables notify locally, then writes the matching value to the notify
     * characteristic's configuration descriptor; false if there is no adapter, link,
     * characteristic or descriptor, or the write can't be queued.
     */
    public synchronized boolean setCharacteristicNotification(Bike bike, boolean enabled) {
        if (getBluetoothAdapter() != null && mBluetoothGatt != null) {
            if (bike.getNotifyCharacteristic() != null) {
                // setCharacteristicNotification only changes local routing; the device starts
                // sending only after the descriptor write below.
                mBluetoothGatt.setCharacteristicNotification((BluetoothGattCharacteristic) bike.getNotifyCharacteristic(), enabled);
                Log.v(TAG, "notify characteristic not null");
                BluetoothGattDescriptor descriptor = ((BluetoothGattCharacteristic) bike.getNotifyCharacteristic()).getDescriptor(UUID_NOTIFY_DESCRIPTOR);
                if (descriptor == null)
                    return false;
                descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return mBluetoothGatt.writeDescriptor(descriptor);
            }
        }
        return false;
    }

    /**
     * Return codes of isBluetoothOn, separate from BluetoothAdapter's own state values.
     */
    public static final int STATE_NOT_SUPPORT = 0;
    public static final int STATE_ON = 1;
    public static final int STATE_OFF = 2;

    /**
     * Each 16-bit id is expanded to the full base UUID; UUID_BLE filters scans, and the command,
     * config and notify UUIDs are matched during service discovery.
     */
    public static String BLEUUID = toUuid128StringFormat(0x1802);
    public static String BLE_TOKEN_CHAR = toUuid128StringFormat(0x2A01);
    public static String BLE_LOCK_CHAR = toUuid128StringFormat(0x2A06);
    public static String BLE_NOTI_CHAR = toUuid128StringFormat(0x2A3F);
    public static String BLE_CONFIG_CHAR = toUuid128StringFormat(0x2A25);
    public static UUID UUID_BLE = UUID
            .fromString(BluetoothLeService.BLEUUID);
    public static UUID UUID_COMMAND = UUID
            .fromString(BluetoothLeService.BLE_LOCK_CHAR);
    public static UUID UUID_CONFIG = UUID
            .fromString(BluetoothLeService.BLE_CONFIG_CHAR);
    public static UUID UUID_NOTIFY = UUID
            .fromString(BluetoothLeService.BLE_NOTI_CHAR);
    /**
     * Standard Client Characteristic Configuration descriptor, written to turn notifications on or
     * off.
     */
    public static UUID UUID_NOTIFY_DESCRIPTOR = UUID
            .fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Minimum gap between two alarm alerts for one device, compared against
     * DateTimeUtil.getTimeNoLimited differences.
     */
    public static final long PERIOD_SHOW_ALARM = 15 * 1000;
    /**
     * Delay in ms between check loop ticks.
     */
    public static final long PERIOD_CHECK_EVERY_BIKE_IF_NOT_CONNECT = 500;
    /**
     * Total duration in ms of mCountDown, the time the adapter stays disabled before it is
     * re-enabled.
     */
    public static final long PERIOD_RESET_BLUETOOTH_ADAPTER_MANUAL = 2 * 1000;

}

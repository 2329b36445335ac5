/*
 * Android service that runs two polling timers: UpdateDevicesTask every 5 seconds and
 * GetDevicesStatusTask every 2 seconds, both starting at once. The timers start in onCreate and
 * again on bind, and a connectivity receiver starts them when a network connects and stops them
 * when none is connected. Bound clients reach the instance through ServiceBinder. On destruction
 * the timers stop first, then both device buffers are cleared and the receiver is unregistered.
 */
package vn.com.torbero.smartbike.util;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.Timer;

import vn.com.torbero.smartbike.MainApplication;
import vn.com.torbero.smartbike.task.GetDevicesStatusTask;
import vn.com.torbero.smartbike.task.ObservableUpdateDevicesStatus;
import vn.com.torbero.smartbike.task.UpdateDevicesTask;

public class UpdateDevicesService extends Service {
    public static String TAG = UpdateDevicesService.class.getName();

    private Intent cIsReceiverRegistered = null;
    private final IBinder cBinder = new ServiceBinder();

    // device polling timers
    private Timer cGetDevicesTimer;
    private Timer cLoadDeviceStatusTimer;

    @Override
    public IBinder onBind(Intent intent) {
        // onCreate has already started the timers, so the null checks make this call a no-op
        // unless a network loss stopped them.
        startUpdateDevice();
        return cBinder;
    }

    @Override
    public void unbindService(ServiceConnection conn) {
        stopUpdateDevices();
        super.unbindService(conn);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startUpdateDevice();
        registerReceiver(cBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        // The timers stop before buffered device data is cleared, so a bound client sees no stale
        // state after destruction.
        stopUpdateDevices();
        ObservableUpdateDevicesStatus.getInstance().clearDevices();
        GetDevicesStatusTask.clearDevices();

        // Balances the registerReceiver in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(cBroadcastReceiver);

        super.onDestroy();
    }

    public void startUpdateDevice() {
        Log.v(TAG, "start update device");
        // Each timer is built only when its field is null, so repeated starts never stack
        // duplicate timers. Delay 0 runs the first task at once, then every 5000 ms.
        if(cLoadDeviceStatusTimer == null) {
            cLoadDeviceStatusTimer = new Timer();
            cLoadDeviceStatusTimer.schedule(new UpdateDevicesTask(getApplicationContext()), 0, 5000);
        }

        if (cGetDevicesTimer == null) {
            cGetDevicesTimer = new Timer();
            cGetDevicesTimer.schedule(new GetDevicesStatusTask(), 0, 2000);
        }
    }

    public void stopUpdateDevices() {
        Log.v(TAG, "stop update device");
        if (cGetDevicesTimer != null) {
            // A cancelled Timer cannot be scheduled again, so the field is reset to null and the
            // next startUpdateDevice builds a fresh one.
            cGetDevicesTimer.cancel();
            cGetDevicesTimer.purge();
            cGetDevicesTimer = null;
        }

        if (cLoadDeviceStatusTimer != null) {
            cLoadDeviceStatusTimer.cancel();
            cLoadDeviceStatusTimer.purge();
            cLoadDeviceStatusTimer = null;
        }
    }

    /**
     * Clears only the ObservableUpdateDevicesStatus buffer, not GetDevicesStatusTask's, and leaves
     * both timers running.
     */
    public void clearBuffered() {
        ObservableUpdateDevicesStatus.getInstance().clearDevices();
    }

    /**
     * Returned from onBind; getService gives bound clients in the same process direct access to
     * this instance.
     */
    public class ServiceBinder extends Binder {

        public UpdateDevicesService getService() {
            return UpdateDevicesService.this;

        }

    }

    private BroadcastReceiver cBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                // Uses NetworkUtil's check, so only a connected Wi-Fi or mobile network restarts
                // polling; any other connectivity change stops it.
                if (NetworkUtil.hasNetworkConnection(MainApplication.getContext())) {
                    startUpdateDevice();
                    Log.v(TAG, "start update devices service");
                } else {
                    stopUpdateDevices();
                    Log.v(TAG, "stop update devices service");
                }
            }
        }
    };
}

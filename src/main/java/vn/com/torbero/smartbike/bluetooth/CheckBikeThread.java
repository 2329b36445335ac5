/*
 * Moves the bike that was selected when the thread was built through a BLE connection sequence:
 * connect, discover GATT services, enable notifications, pair, then write config until it is
 * ready. Each check reads the bike's status and flags and calls into BluetoothLeService. It then
 * records the next status or a fail count on the Bike, so the next check resumes from there. Steps
 * that cannot recover fall back to reset() on the bike, sometimes after disconnecting the service.
 */
package vn.com.torbero.smartbike.bluetooth;

import android.content.Intent;
import android.util.Log;

import vn.com.torbero.smartbike.common.Constants;
import vn.com.torbero.smartbike.model.Bike;
import vn.com.torbero.smartbike.util.DebugLog;

public class CheckBikeThread extends Thread
{
    private final static String         TAG                   = CheckBikeThread.class.getName();
    protected BluetoothLeService        cBluetoothLeService;
    /**
     * Taken once in the constructor and never reassigned, so a later change of selection is not
     * seen, and a null selection makes run() return at once.
     */
    protected Bike                      cCurrentBike          = null;

    public CheckBikeThread(BluetoothLeService service)
    {
        this.cBluetoothLeService = service;
        cCurrentBike = Bike.getSelectedBike();
    }
    @Override
    public void run()
    {
        super.run();
        // The bike never changes inside the loop, so the condition only guards against null and
        // the loop exits through a break. For example, a first or second failed pairing with a
        // passkey reaches the end without a break, and the loop starts over at the top with the
        // fail count raised.
        while (cCurrentBike != null)
        {
            DebugLog.v(TAG, "start check bike " + cCurrentBike.getId());
            // A ready bike only needs its notifications re-enabled if the flag is clear; a
            // successful enable breaks before updateBikeState, while a failed enable or a reset
            // still reports the state below.
            if (cCurrentBike.getBikeStatus() == Bike.STATE_READY)
            {
                if (!cCurrentBike.isWriteNotify())
                {
                    if (cBluetoothLeService.getGatt() != null && cCurrentBike.getNotifyCharacteristic() != null)
                    {
                        if (cBluetoothLeService.setCharacteristicNotification(cCurrentBike, true))
                        {
                            cCurrentBike.setWriteNotify(true);
                            break;
                        }
                    }
                    else
                    {
                        // bike need to reset
                        DebugLog.v(TAG, "start check bike - check write notify - bike need to reset");
                        Log.v(TAG, "call disconnect");
                        cBluetoothLeService.disconnect();
                        cCurrentBike.reset();
                    }
                }
                cBluetoothLeService.updateBikeState(cCurrentBike);
                DebugLog.v(TAG, "start check bike - bike is ready");
                break;
            }

            // check connect
            DebugLog.v(TAG, "start check bike - check connect " + cCurrentBike.getBikeStatus());
            // Each connect attempt adds one to the service's fail counter before any outcome is
            // known, and the pass ends without waiting for the connection.
            if (cCurrentBike.getBikeStatus() == Bike.STATE_WAIT_TO_CONNECT && cCurrentBike.getAddress() != null)
            {
                DebugLog.v(TAG, "start check bike - check connect - bike need to connect");
                cBluetoothLeService.connect(cCurrentBike.getAddress());
                cBluetoothLeService.setConnectFailCount(cBluetoothLeService.getConnectFailCount() + 1);
                break;
            }
            DebugLog.v(TAG, "start check bike - check connect - bike connected");

            // check device
            if (cCurrentBike.getDevice() == null)
            {
                // update disconnect bike
                cCurrentBike.reset();
                break;
            }
            
            // check discover services 
            DebugLog.v(TAG, "start check bike - check discover services - " + cCurrentBike.getBikeStatus());
            if (cCurrentBike.getBikeStatus() == Bike.STATE_WAIT_TO_DISCOVER_SERVICES)
            {
                if (cBluetoothLeService.getGatt() != null)
                {
                    DebugLog.v(TAG, "start check bike - check discover services - go discover services");
                    // Status moves to STATE_DISCOVERING before the call so a later check does not
                    // request discovery again; discoverServices() only starts the work and its
                    // result arrives through the GATT callback.
                    cCurrentBike.setBikeStatus(Bike.STATE_DISCOVERING);
                    cBluetoothLeService.getGatt().discoverServices();
                }
                else
                {
                    DebugLog.v(TAG, "start check bike - check discover services - gatt null, reset bike");
                    cCurrentBike.reset();
                }
                break;
            }
            
            // check write notify
            DebugLog.v(TAG, "start check bike - check write notify");
            // Unlike the ready branch, a missing characteristic resets the bike without breaking,
            // so the pass goes on to the pairing and config checks with whatever status reset()
            // left.
            if(!cCurrentBike.isWriteNotify())
            {
                if (cCurrentBike.getNotifyCharacteristic() != null)
                {
                    if (cBluetoothLeService.setCharacteristicNotification(cCurrentBike, true))
                    {
                        cCurrentBike.setWriteNotify(true);
                        break;
                    }
                }
                else
                {
                    // bike need to reset
                    DebugLog.v(TAG, "start check bike - check write notify - bike need to reset");
                    cCurrentBike.reset();
                }
            }
            
            // check pair
            DebugLog.v(TAG, "start check bike - check pair");
            if(cCurrentBike.getBikeStatus() == Bike.STATE_WAIT_TO_PAIR)
            {
                // Without a passkey the thread cannot pair, so it broadcasts the bike id for the
                // pair dialog and stops this pass.
                if(cCurrentBike.getPassKeyIntArray() == null)
                {
                    DebugLog.v(TAG, "start check bike - check pair - passkey null, go to add passkey");
                    Intent i = new Intent(Constants.ACTION_SHOW_PAIR_DIALOG);
                    i.putExtra(Constants.EXTRA_BIKE_ID, cCurrentBike.getId());
                    cBluetoothLeService.sendBroadcast(i);
                    break;
                }
                else
                {
                    // pair
                    if (cBluetoothLeService.getGatt() != null)
                    {
                        if (cBluetoothLeService.pairApi21(cCurrentBike))
                        {
                            // Success only moves the status and ends the pass, so the config write
                            // happens on a later check, not in this one.
                            cCurrentBike.setBikeStatus(Bike.STATE_WAIT_TO_WRITE_CONFIG);
                            DebugLog.v(TAG, "start check bike - check pair - success");
                            break;
                        }
                        else
                        {
                            // increase pair 21 fail count
                            DebugLog.v(TAG, "start check bike - check pair - fail, increase pair 21 fail count");
                            cCurrentBike.setPair21FailCount(cCurrentBike.getPair21FailCount() + 1);
                            // Failures are kept on the bike across checks; the third one resets
                            // it, while the first two do not break and fall through to the next
                            // check.
                            if (cCurrentBike.getPair21FailCount() >= 3)
                            {
                                DebugLog.v(TAG,
                                        "start check bike - check pair - fail, pair 21 fail count is too enough, need to reset bluetooth adapter");
                                cCurrentBike.reset();
                                break;
                            }
                        }
                    }
                    else
                    {
                        DebugLog.v(TAG, "start check bike - check pair - bike need to reset");
                        cCurrentBike.reset();
                        break;
                    }
                }
            }
            
            // check write config
            DebugLog.v(TAG, "start check bike - check write config");
            if(cCurrentBike.getBikeStatus() == Bike.STATE_WAIT_TO_WRITE_CONFIG)
            {
                if (cBluetoothLeService.getGatt() != null)
                {
                    if (cBluetoothLeService.writeConfig(cCurrentBike))
                    {
                        cCurrentBike.setBikeStatus(Bike.STATE_READY);
                        cBluetoothLeService.updateBikeState(cCurrentBike);
                        DebugLog.v(TAG, "start check bike - check write config - success");
                    }
                    else
                    {
                        DebugLog.v(TAG, "start check bike - check write config - fail, bike need to reset");
                        // increase write config fail count
                        cCurrentBike.setWriteConfigFailCount(cCurrentBike.getWriteConfigFailCount() + 1);
                        // With MAX_WRITE_DATA_FAIL_COUNT at 3, the first two failures only raise
                        // the count here and the third disconnects and resets; this branch breaks
                        // whatever the outcome.
                        if (cCurrentBike.getWriteConfigFailCount() >= Constants.MAX_WRITE_DATA_FAIL_COUNT)
                        {
                            cBluetoothLeService.disconnect();
                            cCurrentBike.reset();
                        }
                    }
                }
                else
                {
                    DebugLog.v(TAG, "start check bike - check write config - bike need to reset");
                    cCurrentBike.reset();
                }
                break;
            }
        }
    }
}

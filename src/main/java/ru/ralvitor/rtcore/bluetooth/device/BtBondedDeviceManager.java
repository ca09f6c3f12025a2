/*
 * Tracks Bluetooth devices bonded to the adapter and opens a BtBondedDevice channel for each one
 * that gets an ACL link. Open channels are kept in a concurrent map keyed by the platform device.
 * A broadcast receiver on the application context drives onConnected and onDisconnected. close()
 * unregisters the receiver and reports every tracked device as disconnected.
 */
package ru.ralvitor.rtcore.bluetooth.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Unit;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import ru.ralvitor.rtcore.utils.ContextCloseable;
import ru.ralvitor.shared.utility.Logger;

/**
 * Follows the adapter's bonded devices: when one connects its channel is opened off the main
 * thread and the listener hears of it; when it disconnects or is unbonded the listener hears that.
 */
public class BtBondedDeviceManager implements ContextCloseable {
    private final BluetoothAdapter mAdapter;
    private final BtBondedDevice.Listener mListener;
    private final CoroutineScope mScope;
    private final Map<BluetoothDevice, BtBondedDevice> mDevices = new ConcurrentHashMap<>();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // ACL_CONNECTED starts a channel; ACL_DISCONNECTED, or a bond-state change to
            // BOND_NONE, drops one. Other bond states are ignored. ACL intents carry no bond-state
            // extra, so the -1 default never equals BOND_NONE.
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                onConnected(device);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())
                    || intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
                    == BluetoothDevice.BOND_NONE) {
                onDisconnected(device);
            }
        }
    };

    public BtBondedDeviceManager(BluetoothAdapter adapter, BtBondedDevice.Listener listener,
                                 Context context, CoroutineScope scope) {
        mAdapter = adapter;
        mListener = listener;
        mScope = scope;
        final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The receiver is registered on the application context, so close() unregisters it from
        // that same context.
        context.getApplicationContext().registerReceiver(mReceiver, filter);
    }

    private void onConnected(BluetoothDevice device) {
        // Unbonded devices are ignored, and a device already in the map keeps its open channel.
        if (!mAdapter.getBondedDevices().contains(device) || mDevices.containsKey(device)) {
            return;
        }
        // The blocking connect runs on the IO dispatcher, off the receiver's thread. The device is
        // added to the map only after the connect succeeds, and the listener hears of it after the
        // put.
        BuildersKt.launch(mScope, Dispatchers.getIO(), CoroutineStart.DEFAULT, (scope, cont) -> {
            try {
                final BtBondedDevice bondedDevice = new BtBondedDevice(device);
                mDevices.put(device, bondedDevice);
                mListener.onBondedDeviceConnected(bondedDevice);
            } catch (IOException e) {
                // A failed connect is only logged; the device stays untracked until its next ACL
                // connection.
                Logger.w(getClass().getName(), e, () -> "Can not connect to " + device);
            }
            return Unit.INSTANCE;
        });
    }

    private void onDisconnected(BluetoothDevice device) {
        // Removing first makes a repeated disconnect do nothing; the listener is told before the
        // socket closes.
        final BtBondedDevice bondedDevice = mDevices.remove(device);
        if (bondedDevice != null) {
            mListener.onBondedDeviceDisconnected(bondedDevice);
            bondedDevice.close();
        }
    }

    @Override
    public void close(Context context) {
        context.getApplicationContext().unregisterReceiver(mReceiver);
        // The ConcurrentHashMap key set tolerates the removals that onDisconnected makes during
        // this loop.
        for (BluetoothDevice device : mDevices.keySet()) {
            onDisconnected(device);
        }
    }
}

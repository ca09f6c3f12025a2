/*
 * Connects Android's USB broadcasts to the CCID reader manager. The constructor registers one
 * receiver for attach, detach and this class's permission action, then treats every device already
 * attached as newly attached. A device with a CCID interface is added at once if permitted;
 * otherwise permission is asked for and the device is added when the grant broadcast arrives.
 * Detaching removes it by device name, and close unregisters the receiver and removes all devices.
 */
package ru.ralvitor.rtcore.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

import ru.ralvitor.rtcore.usb.ccid.CcidPcscReaderManager;

/**
 * Hands each attached CCID device, once the user permits it, to the CCID reader manager; a
 * detached device's reader goes.
 */
public class UsbDeviceManagerImpl implements UsbDeviceManager {
    private static final String ACTION_USB_PERMISSION = "ru.ralvitor.rtcore.usb.USB_PERMISSION";

    private final UsbManager mUsbManager;
    private final CcidPcscReaderManager mCcidPcscReaderManager;
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                onAttached(context, device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                mCcidPcscReaderManager.removeDevices(device.getDeviceName()::equals);
            } else if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                // Reached only for the permission action, since the filter holds just three
                // actions; a refusal adds nothing.
                mCcidPcscReaderManager.addDevice(device);
            }
        }
    };

    public UsbDeviceManagerImpl(Context context, UsbManager usbManager,
                                CcidPcscReaderManager ccidPcscReaderManager) {
        mUsbManager = usbManager;
        mCcidPcscReaderManager = ccidPcscReaderManager;
        final IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registered on the application context, and close unregisters on the application
            // context too, so both calls reach the same registration.
            context.getApplicationContext().registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.getApplicationContext().registerReceiver(mReceiver, filter);
        }
        // A device seen both here and by an attach broadcast reaches addDevice twice; its
        // putIfAbsent keeps the first.
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            onAttached(context, device);
        }
    }

    private void onAttached(Context context, UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); ++i) {
            if (device.getInterface(i).getInterfaceClass() != UsbConstants.USB_CLASS_CSCID) {
                continue;
            }
            if (mUsbManager.hasPermission(device)) {
                mCcidPcscReaderManager.addDevice(device);
            } else {
                // Addressed to this package so the grant broadcast comes back to mReceiver;
                // FLAG_MUTABLE lets the system add the device and grant extras the receiver reads.
                final Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
                mUsbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent,
                        PendingIntent.FLAG_MUTABLE));
            }
            return;
        }
    }

    @Override
    public void close(Context context) {
        context.getApplicationContext().unregisterReceiver(mReceiver);
        mCcidPcscReaderManager.removeDevices(name -> true);
    }
}

/*
 * Closing takes a Context; UsbDeviceManagerImpl uses it to unregister its receiver.
 */
package ru.ralvitor.rtcore.utils;

import android.content.Context;

public interface ContextCloseable {
    void close(Context context);
}

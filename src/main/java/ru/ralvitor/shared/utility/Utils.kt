/*
 * Runs work on the main thread through one shared Handler, and looks up the Bluetooth system
 * service, which can be null.
 */
package ru.ralvitor.shared.utility

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import android.os.Looper

private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

fun postToMainThread(runnable: Runnable) {
    mainHandler.post(runnable)
}

val Context.bluetoothManager: BluetoothManager?
    get() = getSystemService(BluetoothManager::class.java)

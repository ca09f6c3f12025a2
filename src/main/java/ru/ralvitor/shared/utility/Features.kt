/*
 * Tells whether the device's API level is at least the given one.
 */
package ru.ralvitor.shared.utility

import android.os.Build

fun isAndroidAtLeast(version: Int): Boolean = Build.VERSION.SDK_INT >= version

/*
 * Holds the shared settings for NFC foreground dispatch: pending-intent flags, an NDEF filter for
 * one external-type prefix, and a tech list that requires IsoDep.
 */
package ru.ralvitor.rttransport

import android.app.PendingIntent
import android.content.IntentFilter
import android.nfc.NfcAdapter
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.PatternMatcher

/**
 * From Android 12 (S), a PendingIntent must state whether it is mutable, and it must be mutable so
 * the system can attach the tag extras; older versions add no flag.
 */
internal val PENDING_INTENT_FLAGS = when {
    Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> PendingIntent.FLAG_MUTABLE
    else -> 0
}

internal val NFC_FOREGROUND_DISPATCH_FILTERS = arrayOf(
    IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED).apply {
        addDataScheme("vnd.android.nfc")
        addDataAuthority("ext", null)
        addDataPath("/ralvitor.ru:service", PatternMatcher.PATTERN_PREFIX)
    }
)

/**
 * A tag must support every tech in an inner array, so this single list matches any IsoDep tag.
 */
internal val NFC_TECH_LISTS = arrayOf(
    arrayOf(IsoDep::class.java.name)
)

package ru.ralvitor.rttransport

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

/**
 * The public transport API: starts and stops the reader transports, by hand or with the process
 * lifecycle, tells observers about readers and handles NFC.
 */
interface RtTransport {
    /** A PC/SC reader, known to PC/SC clients by its name. */
    data class PcscReader(val name: String)

    fun initialize(context: Context): Boolean

    fun finalize(context: Context): Boolean

    fun attachToLifecycle(application: Application, useAutoNfcHandling: Boolean): Boolean

    fun detachFromLifecycle(application: Application): Boolean

    fun close(context: Context)

    fun addPcscReaderObserver(observer: PcscReaderObserver): Boolean

    fun removePcscReaderObserver(observer: PcscReaderObserver)

    fun getNfcIntentFilters(): Array<IntentFilter>

    fun getNfcTagTechLists(): Array<Array<String>>

    fun enableNfcForegroundDispatch(activity: Activity): Boolean

    fun disableNfcForegroundDispatch(activity: Activity): Boolean

    fun handleNfcIntent(intent: Intent): Boolean

    companion object {
        /** The transport; after [close] a fresh one. */
        @JvmStatic
        val instance: RtTransport
            get() = RtCore.instance
    }
}

/*
 * Holds the transport's internal pieces. A concrete RtTransport supplies the do-steps, and an
 * observer is told when a PC/SC reader is added or removed. There is also the data kept for wiring
 * to the application's lifecycle, and a close that logs instead of throwing.
 */
package ru.ralvitor.rttransport

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.LifecycleObserver
import ru.ralvitor.rtcore.utils.ContextCloseable
import ru.ralvitor.shared.utility.Logger

/**
 * The steps that the lifecycle observer and callbacks drive without the checks of the public calls.
 */
abstract class AbstractRtTransport : RtTransport {
    internal abstract fun doInitialize(context: Context): Boolean

    internal abstract fun doFinalize(context: Context)

    internal abstract fun doEnableNfcForegroundDispatch(activity: Activity): Boolean

    internal abstract fun doDisableNfcForegroundDispatch(activity: Activity): Boolean

    internal abstract fun doHandleNfcIntent(intent: Intent): Boolean
}

interface PcscReaderObserver {
    fun onReaderAdded(reader: RtTransport.PcscReader)

    fun onReaderRemoved(reader: RtTransport.PcscReader)
}

internal data class LifecycleAutoApiData(
    val application: Application,
    val processLifecycleObserver: LifecycleObserver,
    val nfcLifecycleCallbacks: Application.ActivityLifecycleCallbacks?
)

/** Closes, logging rather than throwing what closing throws. */
internal fun ContextCloseable.safeClose(context: Context) {
    try {
        // Catches Throwable, so Errors are swallowed too; only t.message goes into the log.
        close(context)
    } catch (t: Throwable) {
        Logger.e(AbstractRtTransport::class.qualifiedName) { "Cannot close $this: ${t.message}" }
    }
}

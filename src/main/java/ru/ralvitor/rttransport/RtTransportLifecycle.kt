package ru.ralvitor.rttransport

import android.app.Activity
import android.app.Application
import android.nfc.NfcAdapter
import android.os.Bundle
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/** The process coming to the foreground initializes the transport, going to the background finalizes it. */
internal class RtTransportProcessLifecycleObserver(
    private val application: Application,
    private val transport: AbstractRtTransport
) : DefaultLifecycleObserver {
    override fun onStart(owner: LifecycleOwner) {
        transport.doInitialize(application)
    }

    override fun onStop(owner: LifecycleOwner) {
        transport.doFinalize(application)
    }
}

/**
 * A resumed activity gets NFC foreground dispatch, a paused one loses it; an NFC intent that the
 * resumed activity holds (its start intent, or the one it set from onNewIntent) is handled once.
 */
internal class RtTransportNfcLifecycleCallbacks(
    @Suppress("UNUSED_PARAMETER") application: Application,
    private val transport: AbstractRtTransport
) : Application.ActivityLifecycleCallbacks {
    private var handledIntent: Any? = null

    override fun onActivityResumed(activity: Activity) {
        transport.doEnableNfcForegroundDispatch(activity)
        val intent = activity.intent
        if (intent != null && intent !== handledIntent && intent.action in NFC_ACTIONS) {
            handledIntent = intent
            transport.doHandleNfcIntent(intent)
        }
    }

    override fun onActivityPaused(activity: Activity) {
        transport.doDisableNfcForegroundDispatch(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit

    private companion object {
        val NFC_ACTIONS = setOf(
            NfcAdapter.ACTION_NDEF_DISCOVERED,
            NfcAdapter.ACTION_TECH_DISCOVERED,
            NfcAdapter.ACTION_TAG_DISCOVERED
        )
    }
}

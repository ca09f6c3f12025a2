/*
 * Keeps one process-wide object that turns each reader source the device offers (USB CCID,
 * Bluetooth, NFC and a vendor SPI service) into a manager feeding reader events into one common
 * reader manager. Initialization builds these managers and finalization closes and drops them.
 * They can be driven by hand or, after attachToLifecycle, by process and activity lifecycle
 * helpers. While attached, the public initialize, finalize and NFC methods refuse to run, and
 * their do* counterparts do the work without that check. Observers are wrapped as listeners on the
 * common manager, and close tears everything down and clears the singleton.
 */
package ru.ralvitor.rttransport

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbManager
import android.nfc.NfcAdapter

import androidx.lifecycle.ProcessLifecycleOwner

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

import ru.ralvitor.rtcore.RtMaintenance
import ru.ralvitor.rtcore.bluetooth.BtPcscReaderManager
import ru.ralvitor.rtcore.bluetooth.device.BtBondedDeviceManager
import ru.ralvitor.rtcore.network.NetworkServer
import ru.ralvitor.rtcore.network.api.Parameters
import ru.ralvitor.rtcore.nfc.NfcPcscReaderManager
import ru.ralvitor.rtcore.reader.AllPcscReaderManager
import ru.ralvitor.rtcore.reader.AllPcscReaderManagerImpl
import ru.ralvitor.rtcore.spi.SpiPcscReaderManager
import ru.ralvitor.rtcore.spi.device.SpiDeviceManager
import ru.ralvitor.rtcore.spi.device.SpiDeviceManagerImpl
import ru.ralvitor.rtcore.usb.UsbDeviceManager
import ru.ralvitor.rtcore.usb.UsbDeviceManagerImpl
import ru.ralvitor.rtcore.usb.ccid.CcidPcscReaderManager
import ru.ralvitor.rtcore.utils.ContextCloseable
import ru.ralvitor.shared.utility.Logger
import ru.ralvitor.shared.utility.bluetoothManager
import ru.ralvitor.spi.SpiManager

/**
 * Private constructor: instances come only from the companion's lazily filled _instance.
 */
internal class RtCore private constructor() : AbstractRtTransport(), ContextCloseable {

    /**
     * Maps each observer to the listener made for it, so removal can unregister the same listener
     * object and a second add of the same observer is refused.
     */
    private val pcscReaderObservers = mutableMapOf<PcscReaderObserver, AllPcscReaderManager.Listener>()
    /**
     * Nullable only so close can drop it. After close, every read through allPcscReaderManager
     * throws.
     */
    private var _allPcscReaderManager: AllPcscReaderManagerImpl? = AllPcscReaderManagerImpl()
    private val allPcscReaderManager
        get() = _allPcscReaderManager!!

    /**
     * Set only after every available source was built without throwing. It blocks repeated
     * initialization and gates the NFC methods.
     */
    private var isRalvitorInitialized = false
    /**
     * Each manager below stays null before initialization, after finalization, or when the device
     * lacks that service.
     */
    private var usbDeviceManager: UsbDeviceManager? = null
    private var btBondedDeviceManager: BtBondedDeviceManager? = null
    private var nfcReaderManager: NfcPcscReaderManager? = null
    private var spiDeviceManager: SpiDeviceManager? = null
    /**
     * Created anew on each initialization and cancelled in doFinalize. Bluetooth, SPI and NFC
     * intent handling run in it.
     */
    private var mainScope: CoroutineScope? = null

    /**
     * Enable and disable must alternate: each fails if this flag is already in the state it would
     * set.
     */
    private var isNfcForegroundDispatchEnabled = false

    /**
     * Non-null while attached. Its presence blocks manual initialize/finalize, and its
     * nfcLifecycleCallbacks blocks the manual NFC methods.
     */
    private var lifecycleAutoApiData: LifecycleAutoApiData? = null

    /**
     * Built once at construction on the common manager and closed only by close, so it outlives
     * finalize/initialize cycles.
     */
    val maintenance: RtMaintenance = RtMaintenance(
        NetworkServer(Parameters(allPcscReaderManager))
    )

    @Synchronized
    override fun initialize(context: Context): Boolean {
        if (lifecycleAutoApiData != null) {
            Logger.e(TAG) {
                "Manual initialization is not allowed: `attachToLifecycle` has been called"
            }
            return false
        }
        return doInitialize(context)
    }

    @Synchronized
    override fun doInitialize(context: Context): Boolean {
        // A second call returns false and leaves the existing managers untouched.
        if (isRalvitorInitialized) {
            Logger.d(TAG) { "Already initialized" }
            return false
        }

        return try {
            // The scope must exist before the Bluetooth and SPI managers, which take it with !!.
            mainScope = MainScope()
            (context.getSystemService(Context.USB_SERVICE) as? UsbManager)?.let { usbManager ->
                val ccidReaderManager = CcidPcscReaderManager(usbManager)
                // CCID reader changes flow into the common manager through this listener.
                ccidReaderManager.addListener(allPcscReaderManager)
                usbDeviceManager = UsbDeviceManagerImpl(
                    context,
                    usbManager,
                    ccidReaderManager
                )
            }

            context.bluetoothManager?.let { bluetoothManager ->
                val btReaderManager = BtPcscReaderManager()
                btReaderManager.addListener(allPcscReaderManager)

                btBondedDeviceManager = BtBondedDeviceManager(
                    bluetoothManager.adapter,
                    btReaderManager,
                    context,
                    mainScope!!
                )
            }

            // The NFC manager is given the common manager directly instead of registering it as a
            // listener.
            NfcAdapter.getDefaultAdapter(context)?.let { nfcAdapter ->
                nfcReaderManager = NfcPcscReaderManager(
                    context,
                    nfcAdapter,
                    allPcscReaderManager
                )
            }

            // "spi" is a vendor-specific system service, present only on devices with an SPI reader
            @SuppressLint("WrongConstant")
            context.getSystemService("spi")?.let { spiService ->
                val spiReaderManager = SpiPcscReaderManager()
                spiReaderManager.addListener(allPcscReaderManager)

                // If the service is not a SpiManager, the cast throws and the catch below rolls
                // back everything built so far.
                spiDeviceManager = SpiDeviceManagerImpl(
                    spiService as SpiManager,
                    spiReaderManager,
                    mainScope!!
                )
            }

            // Set last, so any failure above leaves the object reported as uninitialized.
            isRalvitorInitialized = true
            true
        } catch (t: Throwable) {
            Logger.e(TAG) {
                "Initialize is failed. ${t.message}"
            }
            t.printStackTrace()
            // Closes whichever managers were already created and cancels the scope, so a failed
            // attempt can be retried.
            doFinalize(context)
            false
        }
    }

    @Synchronized
    override fun finalize(context: Context): Boolean {
        if (lifecycleAutoApiData != null) {
            Logger.e(TAG) {
                "Manual finalization is not allowed: automatic RtTransport management is enabled." +
                    " Use `detachFromLifecycle` instead."
            }
            return false
        }
        // Returns true even if nothing was initialized, since doFinalize skips null managers.
        doFinalize(context)
        return true
    }

    override fun attachToLifecycle(
        application: Application,
        useAutoNfcHandling: Boolean
    ): Boolean = synchronized(this) {
        // Only the first attach succeeds. It does not itself call doInitialize.
        if (lifecycleAutoApiData == null) {
            Logger.d(TAG) { "Attaching RtTransport to a process lifecycle" }
            val processLifecycleObserver = RtTransportProcessLifecycleObserver(application, this)
            ProcessLifecycleOwner.get().lifecycle.addObserver(processLifecycleObserver)

            val nfcLifecycleCallbacks =
                if (useAutoNfcHandling && NfcAdapter.getDefaultAdapter(application) != null) {
                    Logger.d(TAG) { "Registering RtTransport NFC activity lifecycle callbacks" }
                    RtTransportNfcLifecycleCallbacks(application, this).apply {
                        application.registerActivityLifecycleCallbacks(this)
                    }
                } else {
                    null
                }

            lifecycleAutoApiData = LifecycleAutoApiData(
                application,
                processLifecycleObserver,
                nfcLifecycleCallbacks
            )
            true
        } else {
            Logger.e(TAG) { "attachToLifecycle has already been called for $application" }
            false
        }
    }

    @Synchronized
    override fun detachFromLifecycle(application: Application): Boolean {
        val data = lifecycleAutoApiData
        if (data == null) {
            Logger.e(TAG) { "attachToLifecycle was not called for $application" }
            return false
        }

        // Unregisters both lifecycle hooks before clearing the data, then finalizes with the
        // application context.
        ProcessLifecycleOwner.get().lifecycle.removeObserver(data.processLifecycleObserver)

        data.nfcLifecycleCallbacks?.let { callbacks ->
            application.unregisterActivityLifecycleCallbacks(callbacks)
        }

        lifecycleAutoApiData = null
        doFinalize(application.applicationContext)
        return true
    }

    @Synchronized
    override fun doFinalize(context: Context) {
        // Closes NFC, SPI, Bluetooth and USB in that order, then the scope. Each field is nulled,
        // so a repeated call does nothing more.
        nfcReaderManager?.safeClose(context)
        nfcReaderManager = null
        spiDeviceManager?.safeClose(context)
        spiDeviceManager = null
        btBondedDeviceManager?.safeClose(context)
        btBondedDeviceManager = null
        usbDeviceManager?.safeClose(context)
        usbDeviceManager = null
        // runCatching keeps a failing cancel from skipping the flag resets below.
        runCatching { mainScope?.cancel() }
        mainScope = null
        isRalvitorInitialized = false
        // The flag is reset without calling disableForegroundDispatch.
        isNfcForegroundDispatchEnabled = false
    }

    @Synchronized
    override fun close(context: Context) {
        // When attached, detaching also finalizes. Otherwise finalize directly.
        lifecycleAutoApiData
            ?.let { detachFromLifecycle(it.application) }
            ?: doFinalize(context)

        maintenance.safeClose(context)
        // Each stored listener is removed from the common manager before that manager is dropped.
        pcscReaderObservers.forEach { (_, listener) -> allPcscReaderManager.removeListener(listener) }
        pcscReaderObservers.clear()
        _allPcscReaderManager = null
        // The next companion read builds a fresh RtCore. This object's own reader manager is now
        // null.
        _instance = null
    }

    @Synchronized
    override fun addPcscReaderObserver(observer: PcscReaderObserver): Boolean {
        // Forwards reader events from the common reader manager to the observer
        val listener = object : AllPcscReaderManager.Listener {
            // Each event wraps the plain reader name in a new PcscReader.
            override fun onReaderAdded(readerName: String) = observer.onReaderAdded(RtTransport.PcscReader(readerName))

            override fun onReaderRemoved(readerName: String) = observer.onReaderRemoved(RtTransport.PcscReader(readerName))
        }
        // putIfAbsent returns null only for an observer not yet stored. Then addListener's result
        // is returned. A repeat returns false and the new listener is discarded.
        return if (pcscReaderObservers.putIfAbsent(observer, listener) == null) {
            allPcscReaderManager.addListener(listener)
        } else {
            false
        }
    }

    @Synchronized
    override fun removePcscReaderObserver(observer: PcscReaderObserver) {
        // An observer that was never added is ignored.
        pcscReaderObservers.remove(observer)
            ?.let { allPcscReaderManager.removeListener(it) }
    }

    /**
     * The same filters and tech lists are passed to enableForegroundDispatch below.
     */
    override fun getNfcIntentFilters() = NFC_FOREGROUND_DISPATCH_FILTERS

    override fun getNfcTagTechLists() = NFC_TECH_LISTS

    @Synchronized
    override fun enableNfcForegroundDispatch(activity: Activity): Boolean {
        if (lifecycleAutoApiData?.nfcLifecycleCallbacks != null) {
            Logger.e(TAG) {
                "Cannot enable NFC foreground dispatch for $activity," +
                    " cause auto NFC handling was enabled"
            }
            return false
        }
        return doEnableNfcForegroundDispatch(activity)
    }

    /**
     * Not synchronized itself. Checks run in order: initialized, not yet enabled, then NFC manager
     * present.
     */
    override fun doEnableNfcForegroundDispatch(activity: Activity): Boolean {
        if (!isRalvitorInitialized) {
            Logger.e(TAG) { "Cannot enable NFC foreground dispatch for $activity, not initialized" }
            return false
        }
        if (isNfcForegroundDispatchEnabled) {
            Logger.e(TAG) { "NFC foreground dispatch for $activity is already enabled" }
            return false
        }
        if (nfcReaderManager == null) {
            Logger.e(TAG) { "NFC adapter isn't available on this device" }
            return false
        }

        // With SINGLE_TOP, tag intents reach the running activity instead of starting another
        // instance of it.
        val intent = Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val pendingIntent = PendingIntent.getActivity(activity, 0, intent, PENDING_INTENT_FLAGS)

        NfcAdapter.getDefaultAdapter(activity).enableForegroundDispatch(
            activity,
            pendingIntent,
            NFC_FOREGROUND_DISPATCH_FILTERS,
            NFC_TECH_LISTS
        )
        isNfcForegroundDispatchEnabled = true
        return true
    }

    @Synchronized
    override fun disableNfcForegroundDispatch(activity: Activity): Boolean {
        if (lifecycleAutoApiData?.nfcLifecycleCallbacks != null) {
            Logger.e(TAG) {
                "Cannot disable NFC foreground dispatch for $activity," +
                    " cause auto NFC handling was enabled"
            }
            return false
        }
        return doDisableNfcForegroundDispatch(activity)
    }

    override fun doDisableNfcForegroundDispatch(activity: Activity): Boolean {
        if (!isRalvitorInitialized) {
            Logger.e(TAG) { "Cannot disable NFC foreground dispatch for $activity, not initialized" }
            return false
        }
        if (!isNfcForegroundDispatchEnabled) {
            Logger.e(TAG) {
                "NFC foreground dispatch for $activity is not enabled. Nothing to do"
            }
            return false
        }
        if (nfcReaderManager == null) {
            Logger.e(TAG) { "NFC adapter isn't available on this device" }
            return false
        }

        // The flag is cleared only after the adapter call returns.
        NfcAdapter.getDefaultAdapter(activity).disableForegroundDispatch(activity)
        isNfcForegroundDispatchEnabled = false
        return true
    }

    @Synchronized
    override fun handleNfcIntent(intent: Intent): Boolean {
        if (lifecycleAutoApiData?.nfcLifecycleCallbacks != null) {
            Logger.e(TAG) { "NFC intent won't be handled, cause auto NFC handling was enabled" }
            return false
        }
        return doHandleNfcIntent(intent)
    }

    /**
     * Branches are checked in order, so an uninitialized object reports that even when NFC is
     * missing.
     */
    override fun doHandleNfcIntent(intent: Intent): Boolean = when {
        !isRalvitorInitialized -> {
            Logger.e(TAG) { "Cannot handle $intent, not initialized" }
            false
        }
        nfcReaderManager == null -> {
            Logger.e(TAG) { "NFC adapter isn't available on this device" }
            false
        }
        else -> {
            // Handling gets the current scope, which doFinalize later cancels.
            nfcReaderManager!!
                .handleNfcIntent(mainScope!!, intent)
            true
        }
    }

    companion object {
        private val TAG = RtCore::class.qualifiedName

        /**
         * Synchronized getter: the first read, or the first after close, creates the instance. So
         * it never returns null.
         */
        private var _instance: RtCore? = null
            @Synchronized get() {
                if (field == null) {
                    field = RtCore()
                }
                return field
            }

        /**
         * Because _instance's getter always fills the field, the !! here cannot fail.
         */
        @Suppress("unused")
        @JvmStatic
        val instance: RtCore
            get() = _instance!!
    }
}

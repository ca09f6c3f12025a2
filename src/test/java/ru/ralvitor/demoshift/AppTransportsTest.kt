/*
 * Runs the whole app with a card behind the SPI service and an ISO-DEP tag tapped while the
 * activity is open. The transport's observer records each added reader as "+name" and each removed
 * reader as "-name". Starting the app should bring up the SPI reader, and the tag should become a
 * second reader once the activity resumes. Sending the app to the background should then remove
 * both readers.
 */
package ru.ralvitor.demoshift

import android.app.ActivityThread
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import ru.ralvitor.rttransport.PcscReaderObserver
import ru.ralvitor.rttransport.RtTransport
import ru.ralvitor.stubs.AppProcess
import ru.ralvitor.stubs.ShadowCardIsoDep
import ru.ralvitor.stubs.SpiCardService
import ru.ralvitor.stubs.TinyCard

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
@Config(application = DemoShiftApplication::class)
class AppTransportsTest {
    private val events = mutableListOf<String>()

    @After
    fun tearDown() {
        endApp()
        // Clears the field so that no later test starts with a card in it.
        ShadowCardIsoDep.cardInField = null
    }

    @Test
    fun theAppStartsTheTransportsAndATagTappedWhileItIsOpenBecomesAReader() {
        // The device has NFC before the Application is created, as the app's start asks for the adapter.
        val system: Context = (RuntimeEnvironment.getActivityThread() as ActivityThread).systemContext
        shadowOf(system.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        // With lazy loading on, this call is what creates the Application, so the NFC feature set
        // just above is already in place when the Application starts.
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application).setSystemService("spi", SpiCardService().apply { card = TinyCard(byteArrayOf(1)) })
        // The observer is added before the app starts, so it sees the very first reader.
        RtTransport.instance.addPcscReaderObserver(object : PcscReaderObserver {
            override fun onReaderAdded(reader: RtTransport.PcscReader) {
                events += "+" + reader.name
            }

            override fun onReaderRemoved(reader: RtTransport.PcscReader) {
                events += "-" + reader.name
            }
        })

        AppProcess.start()
        val activity = AppProcess.launch(MainActivity::class.java)
        waitFor { events == listOf("+SpiPcscReader 1") }

        ShadowCardIsoDep.cardInField = TinyCard(byteArrayOf(7))
        val tag = Tag.createMockTag(byteArrayOf(7), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0L)
        // When the activity resumes, the NFC lifecycle callbacks handle its current intent once,
        // if that intent carries an NFC action and is not the intent already handled.
        activity.pause().newIntent(Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag))
            .resume()
        waitFor { events.size == 2 }
        assertEquals("+NfcPcscReader 2", events[1])

        // In the background the transports stop, and their readers go.
        activity.pause().stop()
        waitFor { events.size == 4 }
        // Compared as a set, so the two removals may arrive in either order.
        assertEquals(setOf("-SpiPcscReader 1", "-NfcPcscReader 2"), events.drop(2).toSet())
    }
}

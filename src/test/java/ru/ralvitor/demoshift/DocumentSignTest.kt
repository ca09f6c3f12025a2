/*
 * Drives the document screen. A user built from the token's first certificate is stored before
 * launch, its card is tapped, and files are picked through the Docs provider. One test checks that
 * only a PDF reaches the viewer and that the sign button starts disabled. The other signs with a
 * wrong PIN and then the right one, and checks that the shared text is a CMS signature over the
 * exact PDF bytes that verifies with that certificate.
 */
package ru.ralvitor.demoshift

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.View
import android.webkit.MimeTypeMap
import com.github.barteksc.pdfviewer.PDFView
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedData
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder
import org.bouncycastle.util.io.pem.PemReader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.ralvitor.demoshift.user.UserStore
import ru.ralvitor.demoshift.user.userOf
import ru.ralvitor.stubs.AppProcess
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

@RunWith(RobolectricTestRunner::class)
@Config(application = DemoShiftApplication::class)
class DocumentSignTest {
    /** The picker's side: the test's files as content://docs/<path>, typed by extension. */
    class Docs : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) =
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(uri.path!!.substringAfterLast('.'))
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun insert(u: Uri, v: ContentValues?) = null
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    }

    @get:Rule
    val files = TemporaryFolder()
    /**
     * A tiny PDF whose page tree declares two pages. The first test waits for the viewer to report
     * that count, and the second verifies the signature over these same bytes.
     */
    private val pdf = "%PDF-1.4\n1 0 obj <</Type/Pages/Kids[]/Count 2>> endobj\n%%EOF\n"
    private val certificate = File(tokenDir, "1.crt").inputStream().use {
        CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
    }
    private lateinit var activity: Activity

    @Before
    fun openTheDocumentScreen() {
        // Stored before the activity launches, so the user list opens with this user's card ready
        // to tap.
        GlobalContext.get().get<UserStore>().add(userOf(certificate.encoded))
        // Registers Docs under the docs authority that choose() puts in its URIs.
        Robolectric.buildContentProvider(Docs::class.java).create("docs")
        AppProcess.start()
        activity = AppProcess.launch(MainActivity::class.java).get()
        waitFor { card(activity, R.id.usersRecyclerView) != null }
        card(activity, R.id.usersRecyclerView)!!.performClick()
        waitFor { activity.findViewById<View>(R.id.selectButton)?.isShown == true }
    }

    @After
    fun tearDown() {
        endApp()
    }

    private fun choose(name: String, content: String): Uri {
        val uri = Uri.parse("content://docs" + files.newFile(name).apply { writeText(content) }.path)
        activity.findViewById<View>(R.id.selectButton)!!.performClick()
        // Answers the picker request that the select button started, as if the file had been
        // picked.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        return uri
    }

    private fun shown(id: Int) = activity.findViewById<View>(id)?.isShown == true

    @Test
    fun aPdfIsShownAndAnyOtherFileGetsTheNotice() {
        assertFalse(activity.findViewById<View>(R.id.signButton)!!.isEnabled)
        choose("notes.txt", "text")
        waitFor { shown(R.id.unsupportedFileSelected) }
        assertFalse(shown(R.id.documentPdfView))

        choose("document.pdf", pdf)
        waitFor { activity.findViewById<PDFView>(R.id.documentPdfView)!!.pageCount == 2 }
        assertTrue(shown(R.id.documentPdfView))
        assertFalse(shown(R.id.unsupportedFileSelected))
    }

    @Test
    fun theTokenSignsTheDocumentAndTheResultSharesItAndGoesBack() {
        val uri = choose("document.pdf", pdf)
        enterPin(activity, R.id.signButton, "0000")
        // A wrong PIN leaves a status ending in the token's error name and shows the image view.
        // Pressing back returns to the document for a retry.
        waitFor { shown(R.id.statusTextView) && activity.text(R.id.statusTextView).endsWith("CKR_PIN_INCORRECT") }
        assertTrue(shown(R.id.image))

        activity.onBackPressed()
        enterPin(activity, R.id.signButton, File(tokenDir, "pin").readText())
        waitFor { shown(R.id.shareButton) }
        activity.findViewById<View>(R.id.shareButton)!!.performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        // The share goes out as a chooser that wraps the send intent, and that intent's stream
        // must be the picked document.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(uri, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        val signature = PemReader(send.getStringExtra(Intent.EXTRA_TEXT)!!.reader()).readPemObject().content
        // The signature is detached, so the PDF bytes are supplied separately. It must hold
        // exactly one signer, checked against the stored certificate.
        val signer = CMSSignedData(CMSProcessableByteArray(pdf.toByteArray()), signature).signerInfos.signers.single()
        assertTrue(signer.verify(JcaSimpleSignerInfoVerifierBuilder().build(certificate)))

        // Closing the result returns to the user list, which is recognised by its add button.
        activity.findViewById<View>(R.id.backToUserListButton)!!.performClick()
        waitFor { shown(R.id.addUserButton) }
    }
}

package ru.ralvitor.demoshift

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.bouncycastle.asn1.ASN1EncodableVector
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.DERBitString
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x509.Time
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.ralvitor.demoshift.user.CertificateSource
import ru.ralvitor.demoshift.user.UserStore
import java.security.KeyPairGenerator
import java.security.Signature
import java.text.DateFormat
import java.time.Duration
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class UserListTest {
    private val expires = 1_900_000_000_000L

    @After
    fun tearDown() = stopKoin()

    @Test
    fun withoutUsersTheFirstScreenShowsTheEmptyListText() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val empty = activity.findViewById<TextView>(R.id.emptyUserListTextView)!!
        assertTrue(empty.isShown)
        assertEquals(activity.getString(R.string.empty_user_list), empty.text)
    }

    @Test
    fun aWrongPinSavesNothingAndAPickedCertificateIsListedAndOpens() {
        val der = certificate("CN=Ivan Petrov, T=Engineer, O=Acme Bank")
        loadKoinModules(module {
            single { CertificateSource { pin -> if (pin == "1234") listOf(der) else error("wrong PIN") } }
        })
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        enterPin(activity, "0000")
        waitFor { activity.text(R.id.chooseUserTextView).endsWith("wrong PIN") }
        assertTrue(GlobalContext.get().get<UserStore>().users().isEmpty())

        activity.onBackPressed()
        enterPin(activity, "1234")
        waitFor { card(activity, R.id.usersRecyclerView) != null }
        card(activity, R.id.usersRecyclerView)!!.performClick()
        waitFor { activity.onUserList() && card(activity, R.id.usersRecyclerView) != null }

        assertEquals("Ivan Petrov", activity.text(R.id.userFullName))
        assertEquals("Engineer", activity.text(R.id.userPosition))
        assertEquals("Acme Bank", activity.text(R.id.userOrganization))
        val date = DateFormat.getDateInstance().format(Date(expires))
        assertEquals(activity.getString(R.string.expires, date), activity.text(R.id.userCertificateExpires))

        card(activity, R.id.usersRecyclerView)!!.performClick()
        waitFor { activity.findViewById<TextView>(R.id.signButton) != null }
    }

    private fun Activity.onUserList() = findViewById<View>(R.id.addUserButton)?.isShown == true

    private fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun card(activity: Activity, list: Int) =
        activity.findViewById<RecyclerView>(list)?.getChildAt(0)

    private fun enterPin(activity: Activity, pin: String) {
        waitFor { activity.onUserList() }
        activity.findViewById<View>(R.id.addUserButton)!!.performClick()
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(android.R.id.edit)!!.setText(pin)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun waitFor(condition: () -> Boolean) {
        repeat(500) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun certificate(subject: String): ByteArray {
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val algorithm = AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256)
        val tbs = V3TBSCertificateGenerator().apply {
            setSerialNumber(ASN1Integer(1))
            setSignature(algorithm)
            setIssuer(X500Name(subject))
            setSubject(X500Name(subject))
            setStartDate(Time(Date(0)))
            setEndDate(Time(Date(expires)))
            setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.public.encoded))
        }.generateTBSCertificate()
        val signature = Signature.getInstance("SHA256withECDSA")
            .apply { initSign(key.private); update(tbs.encoded) }.sign()
        val parts = ASN1EncodableVector().apply { add(tbs); add(algorithm); add(DERBitString(signature)) }
        return DERSequence(parts).encoded
    }
}

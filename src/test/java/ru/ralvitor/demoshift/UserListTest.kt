/*
 * Drives the first screen. With no stored users it shows the empty-list text. Adding a user goes
 * through the PIN dialog and then a certificate list read from the token. A wrong PIN must leave
 * the store empty. The right PIN, read from the token folder, lets a certificate be picked; its
 * card must then show the subject fields and the expiry date, and tapping it must open the
 * document screen.
 */
package ru.ralvitor.demoshift

import android.app.Activity
import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.ralvitor.demoshift.user.UserStore
import ru.ralvitor.stubs.AppProcess
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.text.DateFormat

@RunWith(RobolectricTestRunner::class)
@Config(application = DemoShiftApplication::class)
class UserListTest {
    @Before
    fun start() = AppProcess.start()

    @After
    fun tearDown() {
        endApp()
    }

    @Test
    fun withoutUsersTheFirstScreenShowsTheEmptyListText() {
        val activity = AppProcess.launch(MainActivity::class.java).get()
        val empty = activity.findViewById<TextView>(R.id.emptyUserListTextView)!!
        assertTrue(empty.isShown)
        assertEquals(activity.getString(R.string.empty_user_list), empty.text)
    }

    @Test
    fun aWrongPinSavesNothingAndAPickedCertificateIsListedAndOpens() {
        val activity = AppProcess.launch(MainActivity::class.java).get()

        enterPin(activity, R.id.addUserButton, "0000")
        waitFor { activity.text(R.id.chooseUserTextView).endsWith("CKR_PIN_INCORRECT") }
        assertTrue(GlobalContext.get().get<UserStore>().users().isEmpty())

        activity.onBackPressed()
        enterPin(activity, R.id.addUserButton, File(tokenDir, "pin").readText())
        // After the right PIN, the same list id shows the token's certificates, and the first one
        // is picked.
        waitFor { card(activity, R.id.usersRecyclerView) != null }
        card(activity, R.id.usersRecyclerView)!!.performClick()
        // Waits until the add button is shown again, which marks the user list, and until that
        // list has a card.
        waitFor { activity.onUserList() && card(activity, R.id.usersRecyclerView) != null }

        val name = activity.text(R.id.userFullName)
        assertTrue(name, name.matches(Regex("Ivanov Ivan Ivanovich [12]")))
        assertEquals("Engineer", activity.text(R.id.userPosition))
        assertEquals("Demo Organization", activity.text(R.id.userOrganization))
        // Either of the two token certificates may come first, so the last character of the shown
        // name picks which .crt file to compare against.
        val certificate = File(tokenDir, name.takeLast(1) + ".crt").inputStream().use {
            CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
        }
        // Formats the expiry with the default date format, matching how the card is expected to
        // show it.
        val date = DateFormat.getDateInstance().format(certificate.notAfter)
        assertEquals(activity.getString(R.string.expires, date), activity.text(R.id.userCertificateExpires))

        card(activity, R.id.usersRecyclerView)!!.performClick()
        waitFor { activity.findViewById<TextView>(R.id.signButton) != null }
    }

    private fun Activity.onUserList() = findViewById<View>(R.id.addUserButton)?.isShown == true
}

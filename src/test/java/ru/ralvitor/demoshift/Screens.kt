package ru.ralvitor.demoshift

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.koin.core.context.stopKoin
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.ralvitor.rttransport.RtTransport
import ru.ralvitor.stubs.AppProcess
import java.io.File
import java.time.Duration

/** The app tests' steps: wait on the main looper, read a view, enter a PIN, end the app. */
val tokenDir = File(System.getenv("PKCS11_TOKEN_DIR"))

fun Activity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

fun card(activity: Activity, list: Int) = activity.findViewById<RecyclerView>(list)?.getChildAt(0)

/** Taps [button] once it is shown and enters [pin] in the PIN dialog. */
fun enterPin(activity: Activity, button: Int, pin: String) {
    waitFor { activity.findViewById<View>(button)?.isShown == true }
    activity.findViewById<View>(button)!!.performClick()
    waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    dialog.findViewById<EditText>(android.R.id.edit)!!.setText(pin)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
}

fun waitFor(condition: () -> Boolean) {
    repeat(500) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20))
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

/** Ends the app's activities and process, closes the transport and stops Koin, for the next test's start. */
fun endApp() {
    AppProcess.end()
    RtTransport.instance.close(RuntimeEnvironment.getApplication())
    stopKoin()
}

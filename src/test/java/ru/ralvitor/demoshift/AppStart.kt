/*
 * Starts the app under Robolectric on a fixed 360 by 640 dp xhdpi screen and launches the main
 * activity. It idles the main looper so the first screen settles, then walks the view tree for
 * texts and draws the decor view into a PNG. endApp in tearDown leaves nothing running for later
 * tests.
 */
package ru.ralvitor.demoshift

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper.getMainLooper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.ralvitor.stubs.AppProcess
import java.io.File

/** Starts the app (`mvn -B test -Dtest=AppStart`): prints the first screen's texts, saves target/app-start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", application = DemoShiftApplication::class)
class AppStart {
    @After
    fun tearDown() {
        endApp()
    }

    @Test
    fun start() {
        AppProcess.start()
        val activity = AppProcess.launch(MainActivity::class.java).get()
        shadowOf(getMainLooper()).idle()
        val root = activity.window.decorView
        texts(root).forEach { println("screen: $it") }

        // The NATIVE graphics mode set on the class makes this draw produce real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // PNG is lossless, so the quality of 100 is ignored. The path is relative to the working
        // directory.
        File("target/app-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/app-start.png")
    }

    /**
     * Walks depth first in child order. A view that is not shown drops its whole subtree. Buttons
     * and edit fields count, since they are TextViews.
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }
}

package com.camera.timestamp.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.camera.timestamp.app.ui.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Not a test: starts MainActivity under Robolectric and writes a PNG of its screen to
 * target/main-activity.png (or the path in -Dscreen). README: mvn test -Dtest=ScreenCapture
 */
@RunWith(RobolectricTestRunner::class)
class ScreenCapture {
    @Test
    fun capture() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        // Runs work posted to the main looper, so the views are laid out and sized before they are
        // drawn.
        shadowOf(Looper.getMainLooper()).idle()
        val screen = activity.window.decorView
        // createBitmap throws if the decor view is still zero wide or high.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File(System.getProperty("screen") ?: "target/main-activity.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("MainActivity's screen: ${file.absolutePath}")
    }
}

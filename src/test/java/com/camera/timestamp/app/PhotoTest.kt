/*
 * Exercises the shutter path end to end under Robolectric. Each shot's files are read back from
 * the activity's output folder and checked by pixel colour, name and size, along with the toasts
 * and the shutter sound. Settings are written straight into the default shared preferences under
 * the AppPreferences_ keys before the activity or the shot reads them.
 */
package com.camera.timestamp.app

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.PreferenceManager
import android.provider.MediaStore
import com.camera.timestamp.app.ui.main.MainActivity
import com.camera.timestamp.app.ui.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class PhotoTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        // an opaque green stamp, told apart from the blank photo and the orange compass
        settings("AppPreferences_color" to "#00FF00", "AppPreferences_alpha" to 255)
        // Preferences are written before setupActivity, so onCreate already applies the green
        // stamp.
        activity = Robolectric.setupActivity(MainActivity::class.java)
        idle()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun settings(vararg values: Pair<String, Any>) {
        val editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        // Booleans and ints keep their type; everything else is stored as a string, since
        // AppPreferences parses positions from stored strings.
        for ((key, value) in values) when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            else -> editor.putString(key, value.toString())
        }
        // commit writes synchronously, so the values are in place before the activity is built.
        editor.commit()
    }

    /**
     * Sorting by name puts the IMG_ original before the stamped copy, whose name begins with the
     * app name; the destructuring in saveOriginalWritesStampedCopyWithCompass relies on this.
     */
    private fun photos() = activity.outputDirectory.listFiles()!!.sortedBy { it.name }

    private fun shoot(): List<File> {
        activity.getBinding().btnShutter.performClick()
        idle()
        return photos()
    }

    private fun isColor(file: File, x: Int, y: Int, color: Int): Boolean {
        val pixel = BitmapFactory.decodeFile(file.path).getPixel(x, y)
        // Each channel may differ by less than 60, allowing for JPEG loss.
        return Math.abs(Color.red(pixel) - Color.red(color)) < 60 &&
            Math.abs(Color.green(pixel) - Color.green(color)) < 60 &&
            Math.abs(Color.blue(pixel) - Color.blue(color)) < 60
    }

    private val green = Color.GREEN
    private val orange = Color.rgb(0xE6, 0x51, 0x00)

    @Test
    fun startShowsPreviewStampCompassAndButtons() {
        val binding = activity.getBinding()
        for (view in listOf(binding.imageView, binding.mapLayout.mapView, binding.mapLayout.tvAddress, binding.compassView,
            binding.btnShutter, binding.btnSettings, binding.btnColor, binding.btnAddress)) {
            // isShown and a non-zero size mean each view was laid out and visible.
            assertTrue(view.isShown && view.width > 0 && view.height > 0)
        }
    }

    @Test
    fun shutterOverwritesCaptureWithStampAtMapPosition() {
        // Without save_original only one file is written: the capture, overwritten with the stamp.
        val saved = shoot().single()
        // by default the map is at position 3, bottom left, and the compass, at position 1, is off
        assertTrue(isColor(saved, 5, 95, green))
        assertFalse(isColor(saved, 95, 5, green))
        assertFalse(isColor(saved, 90, 9, orange))
        // onPhotoSaved toasts the saved file's path.
        assertEquals(saved.path, ShadowToast.getTextOfLatestToast())
        // Sound is on by default, so the shutter sound plays.
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.shutter))
    }

    @Test
    fun saveOriginalWritesStampedCopyWithCompass() {
        // Position "4" moves the stamp bottom right, the compass goes top left and the sound is
        // turned off.
        settings("AppPreferences_save_original" to true, "AppPreferences_map_position" to "4",
            "AppPreferences_compass" to true, "AppPreferences_compass_position" to "0", "AppPreferences_sound" to false)
        // Two files: the untouched 640-wide original and the stamped copy.
        val (original, copy) = shoot()
        assertTrue(copy.name.matches(Regex("Timestamp Camera_\\d+\\.jpg")))
        assertTrue(original.name.startsWith("IMG_"))
        assertEquals(640, BitmapFactory.decodeFile(original.path).width)
        assertTrue(isColor(copy, 95, 95, green))
        assertFalse(isColor(copy, 5, 95, green))
        assertTrue(isColor(copy, 10, 9, orange))
        assertFalse(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.shutter))
    }

    @Test
    fun failedCaptureShowsItsMessage() {
        // A folder that does not exist makes the write fail; the toast carries the exception's
        // message.
        activity.outputDirectory = File(activity.outputDirectory, "missing")
        activity.getBinding().btnShutter.performClick()
        idle()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("No such file"))
    }

    @Test
    fun previewWithoutSizeSavesNothing() {
        val preview = activity.getBinding().imageView
        // A zero-width preview makes viewToBitmap return null; the test expects the capture left
        // unstamped and the rotation error toast.
        preview.layoutParams = preview.layoutParams.apply { width = 0 }
        // Runs the layout pass that applies the new width.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        assertEquals(0, preview.width)
        val captured = shoot().single()
        assertEquals(640, BitmapFactory.decodeFile(captured.path).width)
        assertEquals(activity.getString(R.string.bitmap_rotation_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun overlayScaledToNothingSavesNothing() {
        val map = activity.getBinding().mapLayout.mapView
        // A one-pixel-wide stamp; the test expects the capture left as it is and the activity
        // finishing.
        map.layoutParams = map.layoutParams.apply { width = 1 }
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        val captured = shoot().single()
        assertEquals(640, BitmapFactory.decodeFile(captured.path).width)
        assertTrue(activity.isFinishing)
    }

    /** The host's media store decodes the image itself, where Robolectric's gives a blank 100x100 bitmap. */
    @Implements(MediaStore.Images.Media::class)
    class HostMedia {
        companion object {
            /**
             * Static, matching the static method it shadows.
             */
            @JvmStatic
            @Implementation
            fun getBitmap(resolver: ContentResolver, uri: Uri): Bitmap = BitmapFactory.decodeFile(uri.path)
        }
    }

    @Test
    @Config(shadows = [HostMedia::class])
    fun portraitCaptureIsTurnedUpright() {
        settings("AppPreferences_save_original" to true)
        activity.getBinding().btnShutter.performClick()
        // EXIF orientation 6 means rotate 90 degrees clockwise; it is written into the capture
        // before idling, so the stamping step reads a portrait picture.
        ExifInterface(photos().single().path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        idle()
        val stamped = BitmapFactory.decodeFile(photos().last().path)
        // The 640x480 capture turned upright gives 480x640.
        assertEquals(480 to 640, stamped.width to stamped.height)
    }

    @Test
    fun settingsScreenChangesWhatThePhotoReads() {
        activity.getBinding().btnSettings.performClick()
        val intent = shadowOf(activity).nextStartedActivity
        // Builds the settings screen from the intent the settings button started.
        val screen = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        idle()
        val list = screen.listView
        fun click(key: String) {
            // Finds the row whose Preference has the key; performItemClick is given a row view
            // made by the adapter.
            val position = (0 until list.adapter.count).first { (list.adapter.getItem(it) as? android.preference.Preference)?.key == key }
            list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
            idle()
        }
        click("AppPreferences_compass")
        click("AppPreferences_map_position")
        // Picking item 4 is expected to store "4", which getMapPosition parses.
        ShadowAlertDialog.getLatestAlertDialog().listView.performItemClick(null, 4, 4)
        idle()
        val preferences = activity.getAppPreferences()
        // The click turned the compass checkbox on.
        assertTrue(preferences.sharedPreferences.getBoolean("AppPreferences_compass", false))
        assertEquals(4, preferences.getMapPosition())
    }
}

/*
 * Opens the stamp colour picker from MainActivity under Robolectric and checks swatch marking, the
 * live preview on the stamp, what Apply stores, what Cancel puts back and the overlay placed under
 * the camera frame. stampColor reads the ColorDrawable that setBackgroundColor gives the stamp
 * panel.
 */
package com.camera.timestamp.app

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import com.camera.timestamp.app.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ColorPickerTest {
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = Robolectric.setupActivity(MainActivity::class.java)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun open(): Dialog {
        activity.getBinding().btnColor.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog()
    }

    private fun swatches(dialog: Dialog): List<View> {
        val grid = dialog.findViewById<ViewGroup>(R.id.colorRv)
        // The grid's children are row groups, so swatches are flattened row by row.
        return (0 until grid.childCount).flatMap { r ->
            val row = grid.getChildAt(r) as ViewGroup
            (0 until row.childCount).map { row.getChildAt(it) }
        }
    }

    private fun stampColor(of: MainActivity = activity) = (of.getBinding().mapLayout.mapView.background as ColorDrawable).color

    /**
     * The overlay the picker adds; null once the picker has closed.
     */
    private fun overlay() = activity.findViewById<View>(R.id.parentViewTwo)

    @Test
    fun pickedColourAndAlphaAreAppliedAndKept() {
        val dialog = open()
        val swatches = swatches(dialog)
        // All 51 colours must be laid out as swatches.
        assertEquals(51, swatches.size)
        assertEquals(activity.getString(R.string.alpha), dialog.findViewById<TextView>(R.id.tvTitle).text)
        val margin = (overlay().layoutParams as ViewGroup.MarginLayoutParams).topMargin
        // The overlay's top margin equals the camera frame's height, so it starts just below the
        // frame.
        assertTrue(margin > 0 && margin == activity.getBinding().mainFrame.height)
        // the stored colour, #033F63, is the seventh swatch
        assertEquals(listOf(6), swatches.indices.filter { swatches[it].isSelected })

        // The first swatch is red; tapping it previews on the stamp before anything is stored.
        swatches[0].performClick()
        assertEquals(Color.RED, stampColor())
        assertEquals(listOf(0), swatches(dialog).withIndex().filter { it.value.isSelected }.map { it.index })
        // The seek bar changes only alpha: red at 100 gives argb(100, 255, 0, 0).
        dialog.findViewById<SeekBar>(R.id.alphaSeekbar).progress = 100
        assertEquals(Color.argb(100, 255, 0, 0), stampColor())

        dialog.findViewById<View>(R.id.btnApply).performClick()
        assertFalse(dialog.isShowing)
        assertNull(overlay())
        // A fresh activity applies the stored pair in onCreate, so this shows that Apply stored
        // it.
        assertEquals(Color.argb(100, 255, 0, 0), stampColor(Robolectric.setupActivity(MainActivity::class.java)))
    }

    @Test
    fun cancelPutsBackStoredColour() {
        val stored = stampColor()
        val dialog = open()
        swatches(dialog)[0].performClick()
        dialog.findViewById<View>(R.id.btnCancel).performClick()
        // Cancel puts back the colour read before the picker opened.
        assertEquals(stored, stampColor())
        assertNull(overlay())
    }

    @Test
    fun previousColourNotInListMarksNoSwatch() {
        // A stored colour that is in no swatch leaves every swatch unmarked.
        activity.getAppPreferences().setColor("#123456", 200)
        assertTrue(swatches(open()).none { it.isSelected })
    }
}

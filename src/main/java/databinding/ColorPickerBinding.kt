/*
 * Finds the colour picker's views by id once, when the binding is built, so the dialog code reads
 * typed fields; requireViewById makes a missing id throw at inflate time.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.camera.timestamp.app.R

/** View binding of color_picker.xml, written by hand. */
class ColorPickerBinding private constructor(val root: View) {
    val tvTitle: TextView = root.requireViewById(R.id.tvTitle)
    val midView: View = root.requireViewById(R.id.midView)
    /**
     * The swatch grid; ColorPickerTest reads its children as rows of swatch views.
     */
    val colorRv: RecyclerView = root.requireViewById(R.id.colorRv)
    val alphaLayout: View = root.requireViewById(R.id.alphaLayout)
    val alphaSeekbar: SeekBar = root.requireViewById(R.id.alphaSeekbar)
    val btnCancel: Button = root.requireViewById(R.id.btnCancel)
    val btnApply: Button = root.requireViewById(R.id.btnApply)

    companion object {
        // Inflated without a parent, so the root gets no layout params from the file.
        fun inflate(inflater: LayoutInflater) =
            ColorPickerBinding(inflater.inflate(R.layout.color_picker, null))
    }
}

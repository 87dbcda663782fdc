/*
 * Shows a color palette as a dialog over the current screen and reports each choice through the
 * selectedColor callback as a ColorModel. An overlay layout is inflated into the activity's
 * content view and pushed down below the mainFrame view, while the dialog itself shows a separate
 * binding. Palette taps, and seekbar moves when isAlpha is true, report with saved = 2. Apply
 * reports 1 and Cancel reports 0, and both also remove the overlay and dismiss the dialog. The
 * latest hex is held in a local var that every listener captures.
 */
package app.geocoding

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.SeekBar
import androidx.core.graphics.toColorInt
import androidx.recyclerview.widget.GridLayoutManager
import com.github.rongi.rotate_layout.layout.RotateLayout
import databinding.ColorPickerBinding
import dialogs.ColorDialog
import extensions.show

fun showColorPicker(
    activity: Activity,
    alpha: Int,
    isAlpha: Boolean,
    previousColor: String,
    selectedColor: (value: ColorModel) -> Unit
) {
    val containerBody = activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)
    val inflatedLayout = LayoutInflater.from(activity).inflate(R.layout.color_picker_dialog, null)
    val dialog = ColorDialog(activity, containerBody, inflatedLayout)


    val binding = ColorPickerBinding.inflate(activity.layoutInflater)
    val colorRv = binding.colorRv
    val tvTitle = binding.tvTitle
    val alphaSeekbar = binding.alphaSeekbar
    val btnCancel = binding.btnCancel


    // The overlay stays in the content view until the Apply or Cancel handler removes it, so both
    // handlers must keep their removeView call.
    containerBody.addView(inflatedLayout)

    val layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.MATCH_PARENT
    )

    // The top margin is mainFrame's height at call time, so the overlay starts just below it; if
    // mainFrame has not been laid out yet, its height is 0 and the overlay starts at the top.
    layoutParams.setMargins(
        0,
        activity.findViewById<RotateLayout>(R.id.mainFrame).height,  // top
        0,
        0
    )

    inflatedLayout.findViewById<RelativeLayout>(R.id.parentViewTwo).layoutParams = layoutParams


    dialog.setContentView(binding.root)
    // Without the dim flag and with the transparent background below, only the binding's own views
    // are drawn and the screen behind stays undimmed.
    dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)

    val colorDrawable = ColorDrawable(Color.TRANSPARENT)
    val insetDrawable = InsetDrawable(colorDrawable, 0)
    dialog.window?.setBackgroundDrawable(insetDrawable)

    dialog.window?.setLayout(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )

    btnCancel.show()
    // This starts as previousColor and is replaced on each palette tap, so Cancel reports the last
    // tapped color, not necessarily previousColor.
    var color: String = previousColor
    // The progress is set before the listener is attached, so this initial value is not reported
    // as a change.
    alphaSeekbar.progress = alpha

    if (isAlpha) {
        binding.alphaLayout.show()
        tvTitle.text = activity.getString(R.string.alpha)
        alphaSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Every progress change is reported, whether from the user or not, as a preview
                // with saved = 2.
                val tempColor = ColorModel(color, progress, 2)
                selectedColor(tempColor)

            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }

        })
    } else {
        tvTitle.text = activity.getString(R.string.background_color)
    }


    val btnApply = binding.btnApply
    btnApply.setOnClickListener {
        // When isAlpha is false, the seekbar is never wired and still holds the alpha passed in,
        // so that value is reported.
        val tempColor = ColorModel(color, binding.alphaSeekbar.progress, 1)
        selectedColor(tempColor)
        containerBody.removeView(inflatedLayout)
        dialog.dismiss()
    }



    // There are 51 palette entries, so the grid has 9 columns and 6 rows: five full rows and 6
    // colors in the last.
    colorRv.layoutManager = GridLayoutManager(activity, 9)

    val colors = arrayListOf(
        "#FF0000", // Red
        "#00FF00", // Green
        "#0000FF", // Blue
        "#FFFF00", // Yellow
        "#00FFFF", // Cyan
        "#FF00FF", // Magenta
        "#033F63", // Dark Blue
        "#FFFFFF", // White
        "#000000", // Black
        "#808080", // Gray
        "#D3D3D3", // Light Gray
        "#A9A9A9", // Dark Gray
        "#A52A2A", // Brown
        "#FFA500", // Orange
        "#FFC0CB", // Pink
        "#800080", // Purple
        "#EE82EE", // Violet
        "#FFD700", // Gold
        "#C0C0C0", // Silver
        "#800000", // Maroon
        "#f05053",  // Reddish
        "#F4E76E", // Lemon Yellow
        "#8FF7A7", // Mint Green
        "#51BBFE", // Sky Blue
        "#FE5F55", // Coral Red
        "#274690",   // Navy
        "#1B264F", // Indigo Night
        "#FA824C", // Warm Orange
        "#342E37", // Dusky Plum
        "#9FD356", // Spring Green
        "#9CF6F6", // Aqua Sky
        "#210124", // Deep Violet
        "#750D37", // Berry Wine
        "#B3DEC1", // Seafoam Mist
        "#5D576B", // Muted Slate
        "#32DE8A", // Fresh Mint
        "#35524A", // Forest Sage
        "#C0DA74", // Leaf Green
        "#5D2E8C", // Vivid Grape
        "#AAABBC", // Ice Blue Gray
        "#373F47", // Ash Charcoal
        "#C3C9E9", // Cloud Periwinkle
        "#5D4E60", // Faded Mauve
        "#EFCEFA", // Lilac Blush
        "#320E3B", // Dark Purple
        "#E9D2C0", // Sunset Cream
        "#96E6B3", // Tropical Mint
        "#DA3E52", // Glossy Red
        "#D9D9D9", // Ash Linen
        "#EFF2EF",  // Snow Mist
        "#000080" // Navy Blue

    )

    // indexOf needs an exact, case-sensitive match, so "#ff0000" does not find "#FF0000" and gives
    // -1.
    val highlightedPosition = colors.indexOf(previousColor)

    colorRv.adapter = ColorAdapter(colors, highlightedPosition) { hex, alphaSelected ->
        color = hex
        // toColorInt throws on a string it cannot parse; every palette entry is a #RRGGBB value it
        // accepts.
        binding.midView.setBackgroundColor(hex.toColorInt())
        binding.tvTitle.setTextColor(hex.toColorInt())
        val tempColor = ColorModel(color, alphaSelected, 2)
        selectedColor(tempColor)
    }

    btnCancel.setOnClickListener {

        containerBody.removeView(inflatedLayout)
        dialog.dismiss()

        val tempColor = ColorModel(color, binding.alphaSeekbar.progress, 0)
        selectedColor(tempColor)

    }

    // Back presses and outside taps cannot close the dialog, so Apply and Cancel are the only ways
    // out that remove the overlay.
    dialog.setCancelable(false)
    dialog.show()
}

/**
 * In this file, saved is 0 for Cancel, 1 for Apply and 2 for a live preview from a tap or a
 * seekbar move.
 */
data class ColorModel(
    val colorCode: String,
    val alpha: Int,
    val saved: Int
)

package app.geocoding

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import androidx.core.graphics.toColorInt
import androidx.recyclerview.widget.RecyclerView

/**
 * One square swatch per colour. The swatch at [highlightedPosition] (none for -1) is selected and
 * drawn with a border; a tap moves the mark there and calls [onPick] with the swatch's hex and
 * its colour's alpha channel.
 */
class ColorAdapter(
    private val colors: List<String>,
    private var highlightedPosition: Int,
    private val onPick: (hex: String, alpha: Int) -> Unit
) : RecyclerView.Adapter<ColorAdapter.Swatch>() {

    class Swatch(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount() = colors.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Swatch {
        // Thirty density-independent pixels, so on a 2.0-density screen the swatch is 60 px
        // square. The 2 px margins are raw pixels and do not scale.
        val size = (30 * parent.resources.displayMetrics.density).toInt()
        val view = View(parent.context)
        view.layoutParams = ViewGroup.MarginLayoutParams(size, size).apply { setMargins(2, 2, 2, 2) }
        return Swatch(view)
    }

    override fun onBindViewHolder(holder: Swatch, position: Int) {
        val color = colors[position].toColorInt()
        val swatch = holder.itemView
        // isSelected decides the stroke below, and it is what the picker tests read to find the
        // marked swatch.
        swatch.isSelected = position == highlightedPosition
        swatch.background = GradientDrawable().apply {
            setColor(color)
            // The border contrasts with the fill: black over light colours (luminance above 0.5)
            // and white over dark ones.
            if (swatch.isSelected) setStroke(6, if (Color.luminance(color) > 0.5f) Color.BLACK else Color.WHITE)
        }
        swatch.setOnClickListener {
            highlightedPosition = position
            // The whole list rebinds so that the previously marked swatch loses its border.
            notifyDataSetChanged()
            // The hex goes out as given. The alpha comes from the parsed colour, so a six-digit
            // hex like "#FF0000" gives 255.
            onPick(colors[position], Color.alpha(color))
        }
    }
}

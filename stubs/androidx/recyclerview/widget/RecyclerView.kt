/*
 * Stand-in for androidx.recyclerview, whose aar needs its own R class and resources, which this
 * build's aapt step does not merge: lays every item of its adapter out at once, spanCount items
 * to a row for a GridLayoutManager, one to a row otherwise.
 * Only the members that the app calls.
 */
package androidx.recyclerview.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

open class RecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
    }

    var layoutManager: LayoutManager? = null
        set(value) {
            field = value
            populate()
        }

    var adapter: Adapter<*>? = null
        set(value) {
            field = value
            value?.recyclerView = this
            populate()
        }

    internal fun populate() {
        removeAllViews()
        val adapter = adapter ?: return
        val spanCount = (layoutManager as? GridLayoutManager)?.spanCount ?: 1
        lateinit var row: LinearLayout
        for (position in 0 until adapter.getItemCount()) {
            if (position % spanCount == 0) {
                row = LinearLayout(context)
                addView(row)
            }
            // Holders are built with the row as parent and never reused; RecyclerView passes
            // itself and recycles holders.
            row.addView(adapter.createBound(row, position))
        }
    }

    abstract class LayoutManager

    abstract class ViewHolder(val itemView: View)

    abstract class Adapter<VH : ViewHolder> {
        internal var recyclerView: RecyclerView? = null

        abstract fun getItemCount(): Int
        abstract fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH
        abstract fun onBindViewHolder(holder: VH, position: Int)

        fun notifyDataSetChanged() {
            recyclerView?.populate()
        }

        internal fun createBound(parent: ViewGroup, position: Int): View {
            val holder = onCreateViewHolder(parent, 0)
            onBindViewHolder(holder, position)
            return holder.itemView
        }
    }
}

class GridLayoutManager(context: Context, val spanCount: Int) : RecyclerView.LayoutManager()

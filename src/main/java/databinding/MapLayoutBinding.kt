package databinding

import android.view.View
import android.widget.TextView
import com.camera.timestamp.app.R
import com.github.rongi.rotate_layout.layout.RotateLayout

/** View binding of map_layout.xml, the stamp panel, written by hand. */
class MapLayoutBinding(val root: View) {
    /**
     * The panel whose background carries the stamp colour and alpha.
     */
    val mapView: RotateLayout = root.requireViewById(R.id.mapView)
    val tvAddress: TextView = root.requireViewById(R.id.tvAddress)
}

/*
 * Looks up each view of the camera screen's layout once, when the binding is built, so callers
 * reach them as typed properties. requireViewById makes inflate throw for an id missing from the
 * layout rather than leave a null field.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.camera.timestamp.app.R
import com.github.rongi.rotate_layout.layout.RotateLayout

/** View binding of activity_main.xml, written by hand: no Android Gradle plugin generates it here. */
class ActivityMainBinding private constructor(val root: View) {
    val mainFrame: RotateLayout = root.requireViewById(R.id.mainFrame)
    val imageView: ImageView = root.requireViewById(R.id.imageView)
    /**
     * The stamp panel's views are looked up inside the mapLayout view, not the whole root.
     */
    val mapLayout = MapLayoutBinding(root.requireViewById(R.id.mapLayout))
    val compassView: ImageView = root.requireViewById(R.id.compassView)
    val flashView: View = root.requireViewById(R.id.flashView)
    val btnSettings: Button = root.requireViewById(R.id.btnSettings)
    val btnColor: Button = root.requireViewById(R.id.btnColor)
    val btnAddress: Button = root.requireViewById(R.id.btnAddress)
    val btnShutter: Button = root.requireViewById(R.id.btnShutter)

    companion object {
        // Inflated without a parent, so the root gets no layout params from the file; MainActivity
        // passes root to setContentView.
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null))
    }
}

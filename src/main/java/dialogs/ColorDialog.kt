package dialogs

import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window

/**
 * The colour picker's dialog. It opens at the bottom of the screen, over [overlay], which
 * showColorPicker adds to [container] below the camera frame and removes when it ends.
 */
class ColorDialog(activity: Activity, val container: ViewGroup, val overlay: View) : Dialog(activity) {
    init {
        // This must run before any content is set, because requestWindowFeature throws after that.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setGravity(Gravity.BOTTOM)
    }
}

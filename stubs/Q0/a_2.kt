/* Stand-in for the EXIF reader of the camera library: hands on to android.media.ExifInterface. */
package Q0

import android.media.ExifInterface

class a_2(path: String) {
    private val exif = ExifInterface(path)

    fun e(defaultValue: Int, tag: String): Int = exif.getAttributeInt(tag, defaultValue)
}

/*
 * Stand-in for the device camera's still capture (the device is not here). P_2 takes a picture
 * into the file it is given, a plain solid-colour JPEG frame, and reports through f_2 on the
 * executor given: a with the file's uri in h_2, or b with a Q_2 carrying the write error's message.
 */
package C

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executor

class P_2 {
    interface f_2 {
        fun a(outputFileResults: h_2)
        fun b(exc: Q_2)
    }

    class h_2(val a: Uri?)

    fun a(file: File, executor: Executor, callback: f_2) {
        try {
            val frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
            frame.eraseColor(Color.DKGRAY)
            FileOutputStream(file).use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            executor.execute { callback.a(h_2(Uri.fromFile(file))) }
        } catch (e: IOException) {
            executor.execute { callback.b(Q_2(e.message.toString())) }
        }
    }
}

class Q_2(message: String) : Exception(message)

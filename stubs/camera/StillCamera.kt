/*
 * Stand-in for the device camera's still capture (the device is not here). takePicture writes a
 * plain solid-colour JPEG frame into the file it is given and reports through CameraX's
 * OnImageSavedCallback on the executor given: onImageSaved with the file's uri, or onError with
 * the write error's message.
 */
package camera

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executor

class StillCamera {
    fun takePicture(file: File, executor: Executor, callback: ImageCapture.OnImageSavedCallback) {
        try {
            val frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
            frame.eraseColor(Color.DKGRAY)
            // The JPEG is written on the caller's thread, unlike CameraX's capture, which runs
            // asynchronously.
            FileOutputStream(file).use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            executor.execute { callback.onImageSaved(ImageCapture.OutputFileResults(Uri.fromFile(file))) }
        } catch (e: IOException) {
            executor.execute {
                callback.onError(ImageCaptureException(ImageCapture.ERROR_FILE_IO, e.message.toString(), e))
            }
        }
    }
}

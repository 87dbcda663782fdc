/*
 * Runs after CameraX writes a capture: it gives flash and optional sound feedback, loads the saved
 * image as a bitmap, optionally crops it to a centred square and turns it by its EXIF orientation.
 * It then draws a scaled snapshot of the map view, and optionally the compass view, onto a blank
 * copy at positions chosen in preferences. The stamped bitmap is handed to MainActivity.saveBitmap
 * and onPhotoSaved. It goes either to a new timestamped file in saveDirectory or over the file
 * behind the saved Uri. resolvePath and generateFullPath turn document, media, download and other
 * content Uris into file-system paths for that second case.
 */
package app.photo

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentUris
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.text.TextUtils
import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.exifinterface.media.ExifInterface
import com.camera.timestamp.app.R
import com.camera.timestamp.app.ui.main.MainActivity
import preferences.PreferenceUtils
import app.geocoding.FileUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

/**
 * Responsible for saving the photo and adding overlays
 *
 * */
class PhotoSaveCallback(val mainActivity: MainActivity, val saveDirectory: File) : ImageCapture.OnImageSavedCallback {

    /**
     * runOnUiThread posts the toast to the main thread, because this callback can arrive on the
     * capture executor's thread.
     */
    override fun onError(exc: ImageCaptureException) {
        mainActivity.runOnUiThread { mainActivity.toast(exc.message.toString()) }
    }

    @SuppressLint("RestrictedApi")
    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {

        //called when the picture is saved
        val savedUri = outputFileResults.savedUri

        mainActivity.getActivity().runOnUiThread { mainActivity.showFlash() }

        if (PreferenceUtils.get(mainActivity.getAppPreferences().sharedPreferences, "AppPreferences_sound", Boolean::class.java) as Boolean){
            // SoundPool.play runs at full volume on both channels, with priority 0, no loop and
            // normal playback rate.
            mainActivity.soundPool.play(
                    mainActivity.soundId, 1.0f, 1.0f, 0, 0,
                    1.0f)
        }

        // The whole saved image is decoded through the content resolver; every later step works on
        // this in-memory bitmap, not on the file.
        var bitmap = MediaStore.Images.Media.getBitmap(mainActivity.contentResolver, savedUri)

        if (bitmap != null) {
            //crop to 1:1 ratio
            if (mainActivity.getAppPreferences().getRatio() == "RATIO_1_1"){
                // Centre crop example: a 4000x3000 photo gives scaledSize 3000, offsetX 500 and
                // offsetY 0, keeping the middle 3000x3000 square.
                val originalWidth = bitmap.width
                val originalHeight = bitmap.height
                val scaledSize =
                        Math.min(originalWidth, originalHeight)
                val offsetX = (originalWidth - scaledSize) / 2
                val offsetY = (originalHeight - scaledSize) / 2
                bitmap = Bitmap.createBitmap(bitmap, offsetX, offsetY, scaledSize, scaledSize)
            }

            // Orientation is read from the saved image at savedUri; a missing file only logs a
            // stack trace and leaves the bitmap unrotated.
            try {
                // The path string of savedUri is used, so ExifInterface reads the file at that
                // path rather than going through the content resolver.
                val exif = ExifInterface(savedUri?.path.toString())


                // A missing orientation tag defaults to ORIENTATION_NORMAL, which matches no
                // branch, so the bitmap is left as it is.
                val orientation =
                        exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                // Each EXIF value is mapped to one angle passed to mainActivity.rotateBitmap;
                // flips are handled as rotations of 0 and -180, and transpose and transverse as
                // -90 and -270.
                when (orientation) {
                    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> bitmap = mainActivity.rotateBitmap(bitmap, 0f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> bitmap = mainActivity.rotateBitmap(bitmap, 180f)
                    ExifInterface.ORIENTATION_FLIP_VERTICAL -> bitmap = mainActivity.rotateBitmap(bitmap, -180f)
                    ExifInterface.ORIENTATION_TRANSPOSE -> bitmap = mainActivity.rotateBitmap(bitmap, -90f)
                    ExifInterface.ORIENTATION_ROTATE_90 -> bitmap = mainActivity.rotateBitmap(bitmap, 90f)
                    ExifInterface.ORIENTATION_TRANSVERSE -> bitmap = mainActivity.rotateBitmap(bitmap, -270f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> bitmap = mainActivity.rotateBitmap(bitmap, 270f)
                }
            } catch (e: FileNotFoundException) {
                e.printStackTrace()
            }

            val binding = mainActivity.getBinding()

            //get the rotation state of the map
            val angle = binding.mapLayout.mapView.angle
            // The snapshot takes the map's current rotation angle and may be null; the null case
            // is handled with the zero-size check below.
            val mapPicture = MainActivity.viewToBitmap(angle, binding.mapLayout.mapView)

            //Scale the bitmaps
            var stampedBitmap:Bitmap? = null
            var resizedMap:Bitmap? = null

            //determine the imageview
            var imageview_width = binding.imageView.width
            var imageview_height = binding.imageView.height
            // At 90 or 270 degrees the view's width and height are swapped, so the ratios compare
            // the photo with the rotated view; a 1080x1920 view is treated as 1920x1080.
            if (angle == 90 || angle == 270) {
                imageview_width = binding.imageView.height
                imageview_height = binding.imageView.width
            }

            // Zero view dimensions would divide by zero in the scale factors below, so the overlay
            // is skipped and only a toast is shown; stampedBitmap then stays null and nothing is
            // saved.
            if (imageview_width == 0 || imageview_height == 0 || mapPicture == null) {
                mainActivity.runOnUiThread {
                    mainActivity.toast(R.string.bitmap_rotation_error)
                }

            } else {
                //determine the scale factor
                val scaleFactorX = (bitmap.width * mapPicture.width / imageview_width).toFloat()
                val scaleFactorY = (bitmap.height * mapPicture.height / imageview_height).toFloat()

                try {
                    // The blank canvas bitmap matches the photo's size and config; a null config
                    // leaves stampedBitmap null, so the canvas calls do nothing and nothing is
                    // saved.
                    stampedBitmap = bitmap.config?.let { Bitmap.createBitmap(bitmap.width, bitmap.height, it) }
                    // createScaledBitmap throws IllegalArgumentException for a width or height of
                    // zero or less, which the catch below turns into no save.
                    resizedMap = Bitmap.createScaledBitmap(mapPicture, scaleFactorX.toInt(), scaleFactorY.toInt(), false)

                    val canvas = stampedBitmap?.let { Canvas(it) }
                    // The photo is drawn first with an identity matrix so both overlays are
                    // painted on top of it.
                    canvas?.drawBitmap(bitmap, Matrix(), null)

                    //determine overlay dimension
                    val widthOverlay: Float = when (mainActivity.getAppPreferences().getMapPosition()) {
                        1, 4 -> bitmap.width - resizedMap.width.toFloat()
                        2, 5 -> ((bitmap.width - resizedMap.width) / 2).toFloat()
                        else -> 0f
                    }

                    // Vertically, 2 centres the overlay, 3, 4 and 5 put it on the bottom edge, and
                    // other codes put it at the top. Code 4 with the same sizes gives y = 2200,
                    // the bottom-right corner.
                    val heightOverlay = when (mainActivity.getAppPreferences().getMapPosition()) {
                        2 -> ((bitmap.height - resizedMap.height) / 2).toFloat()
                        3, 4, 5 -> bitmap.height - resizedMap.height.toFloat()
                        else -> 0f
                    }

                    canvas?.drawBitmap(resizedMap, widthOverlay, heightOverlay, null)

                    if (PreferenceUtils.get(mainActivity.getAppPreferences().sharedPreferences, "AppPreferences_compass",
                        java.lang.Boolean.TYPE) as Boolean) {
                        val compassPicture =
                            MainActivity.viewToBitmap(0, binding.compassView)
                        if (compassPicture == null) {
                            mainActivity.runOnUiThread {
                                mainActivity.toast(R.string.bitmap_rotation_error)
                            }
                            // Clearing stampedBitmap prevents a partly drawn image from being saved
                            // when the compass cannot be rendered.
                            stampedBitmap = null
                        } else {
                            // The compass is scaled with the same photo-to-view ratio as the map
                            // overlay.
                            val resizedCompass = Bitmap.createScaledBitmap(
                                compassPicture,
                                bitmap.width * compassPicture.width / imageview_width,
                                bitmap.height * compassPicture.height / imageview_height, false
                            )
                            // The compass uses the same position codes and edge arithmetic as the
                            // map, read from getCompassPosition.
                            val width: Float = when (mainActivity.getAppPreferences().getCompassPosition()) {
                                1, 4 -> bitmap.width - resizedCompass.width.toFloat()
                                2, 5 -> ((bitmap.width - resizedCompass.width) / 2).toFloat()
                                else -> 0f
                            }
                            val height = when (mainActivity.getAppPreferences().getCompassPosition()) {
                                2 -> ((bitmap.height - resizedCompass.height) / 2).toFloat()
                                3, 4, 5 -> bitmap.height - resizedCompass.height.toFloat()
                                else -> 0f
                            }
                            canvas?.drawBitmap(resizedCompass, width, height, null)
                        }
                    }
                } catch (e: IllegalArgumentException){
                    // A scale that comes to zero leaves stampedBitmap without its overlay; it is not saved.
                    stampedBitmap = null
                    // After the failed scale the activity itself is finished, not only this save.
                    mainActivity.finish()
                }
            }

            // A null here covers the zero-size view, the null map or compass snapshot, the null
            // bitmap config and the caught exception; in all of these no file is written.
            if (stampedBitmap != null){
                val picturePath: File
                val saveOriginalImage = PreferenceUtils.get(mainActivity.getAppPreferences().sharedPreferences, "AppPreferences_save_original",
                    java.lang.Boolean.TYPE) as Boolean
                // With the preference on, the stamped image goes to a new file named from a string
                // resource and the current milliseconds, leaving the captured file as it is.
                // Otherwise the stamped image is written over the file behind savedUri.
                if (saveOriginalImage) {
                    // generate original file anyways
                    val fileName = mainActivity.getActivity().getString(2131951668) + "_" + System.currentTimeMillis() + ".jpg"
                    picturePath = File(saveDirectory, fileName)

                } else {
                    //we have filePath of taken image
                    val filePath: String? = resolvePath(mainActivity.getActivity(), savedUri!!)

                    picturePath = File(filePath!!)

                }

                // The bitmap is written first, and only then is the activity told about the same
                // File.
                mainActivity.saveBitmap(stampedBitmap, picturePath)
                mainActivity.onPhotoSaved(picturePath)
            }
        }
    }



    /**
     * Chooses a strategy by Uri authority first, then by scheme (content or file), and returns
     * null when nothing matches.
     */
    @SuppressLint("Range")
    private fun resolvePath(context: Activity, uri: Uri): String? {
        var selection: String? = null
        var selectionArgs: Array<String>? = null
        var cursor: Cursor? = null
        // ExternalStorageProvider
        if ("com.android.externalstorage.documents" == uri.authority) {

            // Document ids here look like "primary:DCIM/a.jpg": split[0] is the volume type and
            // split[1] the relative path. An id without a colon makes split[1] throw.
            val docId = DocumentsContract.getDocumentId(uri)
            val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val type = split[0]
            val fullPath = generateFullPath(
                type,
                split[1]

            )
            return if (fullPath != "") {
                fullPath
            } else null
        }
        // DownloadsProvider
        if ("com.android.providers.downloads.documents" == uri.authority) {
            try {
                // The display name is assumed to sit in the public Download folder; the built path
                // is never empty, so whenever a row exists this branch returns it.
                cursor = context.contentResolver.query(
                    uri,
                    arrayOf(MediaStore.MediaColumns.DISPLAY_NAME),
                    null,
                    null,
                    null
                )
                if (cursor != null && cursor.moveToFirst()) {
                    val fileName = cursor.getString(0)
                    val path = Environment.getExternalStorageDirectory()
                        .toString() + "/Download/" + fileName

                    if (!TextUtils.isEmpty(path)) {
                        return path
                    }
                }
            } finally {
                // The finally closes the cursor both on the early return and when the query
                // throws.
                cursor?.close()
            }
            // This is reached only when the query found no row. A "raw:" id carries the absolute
            // path, for example "raw:/storage/emulated/0/Download/x.pdf".
            val id = DocumentsContract.getDocumentId(uri)
            if (!TextUtils.isEmpty(id)) {
                if (id.startsWith("raw:")) {
                    return id.replaceFirst("raw:".toRegex(), "")
                }
                val contentUriPrefixesToTry = arrayOf(
                    "content://downloads/public_downloads",
                    "content://downloads/my_downloads"
                )
                for (contentUriPrefix in contentUriPrefixesToTry) {
                    try {
                        val contentUri = ContentUris.withAppendedId(
                            Uri.parse(contentUriPrefix),
                            java.lang.Long.parseLong(id)
                        )
                        // If the id does not parse as a Long, the catch returns the Uri path with
                        // a leading "/document/raw:" or "raw:" removed, so
                        // "/document/raw:/sdcard/a.txt" gives "/sdcard/a.txt".
                        return FileUtils.getDataColumn(context, contentUri, null, null)
                    } catch (e: NumberFormatException) {
                        // the id is not a number
                        return uri.path!!.replaceFirst("^/document/raw:".toRegex(), "")
                            .replaceFirst("^raw:".toRegex(), "")
                    }
                }
            }
        }
        // MediaProvider
        if ("com.android.providers.media.documents" == uri.authority) {
            // Media ids look like "image:123": the type picks the MediaStore collection and the
            // number fills the "_id=?" selection. An unknown type leaves contentUri null, so the
            // original Uri is queried with that selection.
            val docId = DocumentsContract.getDocumentId(uri)
            val split = docId.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val type = split[0]
            var contentUri: Uri? = null
            if ("image" == type) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            } else if ("video" == type) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            } else if ("audio" == type) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            } else if ("document" == type) {
                contentUri = MediaStore.Files.getContentUri("external")
            }
            selection = "_id=?"
            selectionArgs = arrayOf(
                split[1]
            )

            return (FileUtils.getDataColumn(
                context,
                contentUri ?: uri,
                selection,
                selectionArgs
            ))
        } else if ("com.google.android.apps.docs.storage" == uri.authority || "com.google.android.apps.docs.storage.legacy" == uri.authority) {
            // For these two authorities the path returned is whatever FileUtils.copyUriToCache
            // produces for the Uri.
            return FileUtils.copyUriToCache(context, uri)
        } else if ("com.whatsapp.provider.media" == uri.authority) {


            // The file is copied into private storage under its display name. A null or empty
            // cursor leaves name as null, and the file is then named "null".
            val cursorw = context.contentResolver.query(
                uri,
                arrayOf(
                    OpenableColumns.DISPLAY_NAME,
                    OpenableColumns.SIZE
                ), null, null, null
            )

            // The ?: 0 fallbacks apply only when cursorw is null, and in that case found is false,
            // so they are never used for a read.
            val nameIndex = cursorw?.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIndex = cursorw?.getColumnIndex(OpenableColumns.SIZE)
            val found = cursorw?.moveToFirst() == true
            val name = if (found) cursorw?.getString(nameIndex ?: 0) else null
            val size = if (found) cursorw?.getLong(sizeIndex ?: 0) else null
            cursorw?.close()
            // The copy goes into a subfolder of the app's private files directory; mkdir creates
            // only that last level, under filesDir.
            val whatsappDir = context.filesDir.toString() + "/whatsapp"
            val whatsappDirF = File(whatsappDir)

            if (!whatsappDirF.exists()) {
                whatsappDirF.mkdir()
            }

            val nomediaFile =
                File(
                    context.filesDir.toString() + "/whatsapp/" + name
                )

            try {
                val inputStream = context.contentResolver.openInputStream(uri)!!
                val fos = FileOutputStream(nomediaFile)
                val buf = ByteArray(1024)
                var len: Int
                // The stream is copied in 1024-byte chunks until read returns -1 at end of stream.
                while ((inputStream.read(buf).also { len = it }) != -1) {
                    fos.write(buf, 0, len)
                }
                inputStream.close()
                fos.close()
            } catch (e: Exception) {
                // After a failed copy the path is still returned, possibly pointing at a partial or
                // missing file.
                Log.e("Exception", e.message.toString())
            }

            return nomediaFile.path


        } else if ("content".equals(uri.scheme, ignoreCase = true)) {
            // Return the remote address
            return if ("com.google.android.apps.photos.content" == uri.authority) uri.lastPathSegment else if ("com.google.android.apps.docs.storage" == uri.authority || "com.google.android.apps.docs.storage.legacy" == uri.authority) FileUtils.copyUriToCache(
                context,
                uri
            ) else FileUtils.getDataColumn(
                context,
                uri,
                selection,
                selectionArgs
            )
        } else if ("file".equals(uri.scheme, ignoreCase = true)) {
            return uri.path
        }

        return null
    }

    /**
     * Builds candidate paths in order: the external storage directory (only for type "primary"),
     * then the SECONDARY_STORAGE root, then the EXTERNAL_STORAGE root. The first one that exists
     * wins, so the result is never null. An unset variable is formatted as "null", for example
     * "null/DCIM/a.jpg".
     */
    private fun generateFullPath(type: String, path: String): String? {

        val secondaryOrPrimaryExternalSdcardPath: String?
        val secondarySdcardPath: String?
        val primaryFilesystemExternalSdcardPath: String?
        secondaryOrPrimaryExternalSdcardPath = if ("primary".equals(type, ignoreCase = true)) {
        // Example: type "primary" and path "DCIM/a.jpg" give the external storage directory
        // followed by "/DCIM/a.jpg", returned if that file exists.
        Environment.getExternalStorageDirectory().toString() + "/" + path
    } else {
        null
    }

    if (secondaryOrPrimaryExternalSdcardPath != null && File(secondaryOrPrimaryExternalSdcardPath).exists()) return secondaryOrPrimaryExternalSdcardPath
    //The same as primarySdcardPath but with the tag SECONDARY_STORAGE
    secondarySdcardPath =
        String.format("%s/%s", System.getenv("SECONDARY_STORAGE"), path)

    if (File(secondarySdcardPath).exists()) return secondarySdcardPath
    //The same as primarySdcardPath but with the tag EXTERNAL_STORAGE, returned even if it does not exist
    primaryFilesystemExternalSdcardPath =
        String.format("%s/%s", System.getenv("EXTERNAL_STORAGE"), path)
    if (File(primaryFilesystemExternalSdcardPath).exists()) return primaryFilesystemExternalSdcardPath
    return primaryFilesystemExternalSdcardPath
}
}

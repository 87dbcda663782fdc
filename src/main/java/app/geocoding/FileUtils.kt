package app.geocoding

import android.app.Activity
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

object FileUtils {

    fun copyUriToCache(activity: Activity, uri: Uri): String {
        // The query, since it only applies to a single document, will only return one row.
        // No need to filter, sort, or select fields, since we want all fields for one document.
        val cursor = activity.contentResolver
            .query(uri, null, null, null, null)

        var displayName: String? = null

        val nameIndex = cursor?.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        val sizeIndex = cursor?.getColumnIndex(OpenableColumns.SIZE)

        // moveToFirst() returns false if the cursor has 0 rows.  Very handy for
        // "if there's anything to look at, look at it" conditionals.
        if (cursor != null && cursor.moveToFirst()) {
            // Note it's called "Display Name".  This is  provider-specific, and might not necessarily be the file name.
            if (nameIndex != null && nameIndex >= 0) displayName = cursor.getString(nameIndex)
            // The size is read but not used further.
            if (sizeIndex != null && sizeIndex >= 0) cursor.getLong(sizeIndex)
        }
        cursor?.close()

        // Without a display name the copy is named after the uri's last segment.
        val file = cacheFileFor(activity.cacheDir, displayName ?: uri.lastPathSegment)
        try {
            // A null stream from the resolver throws here and is swallowed by the catch below, so
            // the returned path may name an empty or missing file.
            val inputStream: InputStream = activity.contentResolver.openInputStream(uri)!!
            val outputStream: OutputStream = FileOutputStream(file)
            // The buffer is capped at 1 MiB; for example, available() of 300 gives a 300-byte
            // buffer, and the loop still reads the full stream through repeated reads.
            val len: Int = minOf(
                inputStream.available(),
                1024 * 1024
            )
            // available() may report 0, so a full-size buffer is used then
            val buf = ByteArray(if (len > 0) len else 1024 * 1024)
            // Read until end of stream (-1); each chunk is written with its actual length, so a
            // short final read does not write stale buffer bytes.
            while (true) {
                val bytesRead:Int = inputStream.read(buf)
                if (bytesRead == -1)
                    break
                outputStream.write(buf, 0, bytesRead)
            }
            Log.e("File Size", "Size " + file.length())

            // Streams are closed only on success; an exception during copying leaves both open.
            inputStream.close()
            outputStream.close()
            Log.e("File Path", "Path " + file.path)
            Log.e("File Size", "Size " + file.length());
        } catch (e: Exception) {
            Log.e("Exception", e.message.toString())
        }
        return file.path
    }

    private fun cacheFileFor(dir: File, name: String?): File {
        // Only the last path segment of the provider's display name is kept; a null name makes
        // File(null) throw before any copy starts.
        val file = File(dir, File(name).name)
        val base = dir.canonicalFile
        // Rejects any name whose resolved path does not sit directly in the cache directory, so a
        // display name containing ".." or a symlink cannot place the copy elsewhere.
        if (file.canonicalFile.parentFile != base) {
            throw IllegalArgumentException("Invalid file name: $name")
        }
        return file
    }

    fun getDataColumn(
        activity: Activity,
        request: Uri,
        selection: String?,
        selectionArgs: Array<String>?
    ): String? {
        var cursor: Cursor? = null
        val column = MediaStore.MediaColumns.DATA
        val projection = arrayOf(column)
        try {
            Log.d("BrowseFile", "request : $request selection : $selection selectionArgs : $selectionArgs")
            cursor = activity.contentResolver.query(request, projection, selection, selectionArgs, null)
            // Only the first row is read; an empty cursor or a failed query yields null.
            if (cursor != null && cursor.moveToFirst()) {
                val index = cursor.getColumnIndexOrThrow(column)
                return cursor.getString(index)
            }
        } catch (e: Exception) {
            Log.d("BrowseFile", "366 --- getDataColumn: ${e.localizedMessage}")
        } finally {
            // The cursor is closed on every path, including the early return inside try.
            cursor?.close()
        }
        return null
    }

}

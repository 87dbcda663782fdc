/*
 * Queries the MediaStore for images and videos whose file path contains /DCIM/ followed by the app
 * name, and caches them in the singleton's items list. loadMediaAsync runs storeMedia on
 * Dispatchers.Default. storeMedia builds the full result from loadImages and then loadVideos
 * before it clears and refills items. Each query sorts newest first within its kind, but in items
 * all images come before all videos. loadImages and loadVideos can also be called directly; they
 * return fresh lists and do not touch items.
 */
package app.geocoding

import android.app.Activity
import android.content.ContentUris
import android.provider.MediaStore
import models.MediaItem
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object MediaLoader {

    /**
     * Shared mutable list on a singleton; each load refills it with the images, then the videos.
     */
    val items: ArrayList<MediaItem> = ArrayList()

    suspend fun loadMediaAsync(activity: Activity) {
        // Failures from the background work are only printed, so callers see a normal return
        // either way; a cancellation is passed on.
        try {
            withContext(Dispatchers.Default) {
                storeMedia(activity)
                activity.runOnUiThread {

                }
            }
        } catch (e: CancellationException) {
            // The CancellationException is rethrown so cancelling the caller's coroutine still
            // propagates instead of being caught by the general Exception branch below.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun loadImages(activity: Activity): ArrayList<MediaItem> {
        val collection =
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.DATA
        )

        val selection = "${MediaStore.Images.Media.DATA} like ?"
        // With the app name N, the pattern matches any path containing /DCIM/N, so both
        // .../DCIM/N/a.jpg and .../DCIM/N/sub/b.jpg are returned.
        val selectionArgs = arrayOf("%/DCIM/${activity.getString(R.string.app_name)}%")
        // DATE_ADDED is in seconds since the epoch, and DESC puts the newest item first.
        val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"

        // If the resolver or the query result is null, the use block below is skipped and an empty
        // list is returned.
        val query = activity.contentResolver?.query(
            collection,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )

        val images = arrayListOf<MediaItem>()

        // use closes the cursor even if a column lookup throws partway through.
        query?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
                val name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME))
                val dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED))
                val mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE))

                val contentUri = ContentUris.withAppendedId(collection, id)
                val filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))
                images.add(
                    MediaItem(
                        id = id,
                        name = name,
                        dateAdded = dateAdded,
                        mimeType = mimeType,
                        contentUri = contentUri,
                        fileUri = filePath
                    )
                )
            }
        }

        return images
    }

    fun loadVideos(activity: Activity): ArrayList<MediaItem> {
        val collection =
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI

        // The Images.Media DATE_ADDED and DATA constants name the same shared MediaColumns columns
        // as their Video counterparts, so they resolve on the video table too.
        val projection = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.DATA
        )

        val selection = "${MediaStore.Images.Media.DATA} like ?"
        val selectionArgs = arrayOf("%/DCIM/${activity.getString(R.string.app_name)}%")
        val sortOrder = "${MediaStore.Images.Media.DATE_ADDED} DESC"

        val query = activity.contentResolver?.query(
            collection,
            projection,
            selection,
            selectionArgs,
            sortOrder
        )

        val videos = arrayListOf<MediaItem>()

        query?.use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID))
                val name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME))
                val dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED))
                val mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE))

                val contentUri = ContentUris.withAppendedId(collection, id)
                val filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA))

                videos.add(
                    MediaItem(
                        id = id,
                        name = name,
                        dateAdded = dateAdded,
                        mimeType = mimeType,
                        contentUri = contentUri,
                        fileUri = filePath
                    )
                )
            }
        }

        return videos
    }


    private fun storeMedia(activity: Activity) {
        // The combined list is built before clear() runs, so a query that throws leaves the
        // previous contents of items in place.
        val media = loadImages(activity) + loadVideos(activity)
        items.clear()
        items.addAll(media)
    }

    internal object VideoFormats {

        fun isVideoFile(fileName: String): Boolean {
            val formats = setOf("mp4", "avi", "mkv", "mov", "wmv")

            // lastIndexOf returns -1 when there is no dot, so the whole name becomes the
            // extension: "clip" gives false, and "movie.MP4" gives "mp4" and true.
            val extension =
                fileName.substring(fileName.lastIndexOf(".") + 1).lowercase(Locale.ROOT)
            return formats.contains(extension)
        }
    }

}

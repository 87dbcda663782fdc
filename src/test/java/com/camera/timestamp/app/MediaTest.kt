/*
 * Tests MediaLoader and FileUtils against MediaStoreHost, a content provider under the media store
 * authority that keeps images and videos in an in-memory SQLite database. Rows are added through
 * the activity's content resolver. The loader test starts MainActivity and polls until its load
 * finishes; the file tests copy a source file into the cache through a row's _data path.
 */
package com.camera.timestamp.app

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import app.geocoding.FileUtils
import app.geocoding.MediaLoader
import com.camera.timestamp.app.ui.main.MainActivity
import kotlinx.coroutines.runBlocking
import models.MediaItem
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The host's media store: images and videos in an in-memory SQLite database. */
class MediaStoreHost : ContentProvider() {
    /**
     * An in-memory database that lives only as long as this provider.
     */
    private val db = SQLiteDatabase.create(null)

    override fun onCreate(): Boolean {
        // Table names match the second path segment of the media store URIs: external/images/media
        // gives images, external/video/media gives video.
        for (table in listOf("images", "video")) db.execSQL(
            "CREATE TABLE $table (_id INTEGER PRIMARY KEY, _display_name TEXT, _size INTEGER, date_added INTEGER, mime_type TEXT, _data TEXT)")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        // A numeric last segment, as in .../media/5, means one row, looked up by _id with no sort;
        // otherwise the collection is queried with the caller's selection and order.
        val id = uri.lastPathSegment!!.toLongOrNull()
        return if (id == null) db.query(uri.pathSegments[1], projection, selection, selectionArgs, null, null, sortOrder)
        else db.query(uri.pathSegments[1], projection, "_id=?", arrayOf(id.toString()), null, null, null)
    }

    /**
     * With _id as INTEGER PRIMARY KEY, the returned row id is the _id that was put, appended to
     * the collection URI.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert(uri.pathSegments[1], null, values))

    /** A row without a file path has no stream. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? =
        query(uri, arrayOf("_data"), null, null, null).use {
            it.moveToFirst()
            // A null _data gives a null descriptor, which the copy test uses for a row without a
            // stream.
            it.getString(0)?.let { path -> ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.MODE_READ_ONLY) }
        }

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private lateinit var activity: Activity
    private val images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    @Before
    fun start() {
        // Registering under MediaStore.AUTHORITY makes the real media store URIs resolve to this
        // provider.
        Robolectric.setupContentProvider(MediaStoreHost::class.java, MediaStore.AUTHORITY)
        // A plain Activity gives a context for resolver and file calls without MainActivity's
        // start-up.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    private fun add(collection: Uri, id: Long, name: String?, dateAdded: Long, path: String?, size: Long = 0): Uri =
        activity.contentResolver.insert(collection, ContentValues().apply {
            put("_id", id); put("_display_name", name); put("_size", size); put("date_added", dateAdded)
            // The MIME type follows the collection: image/jpeg for images, video/mp4 otherwise.
            put("mime_type", if (collection == images) "image/jpeg" else "video/mp4"); put("_data", path)
        })!!

    @Test
    fun mainActivityFillsItemsWithImagesNewestFirstThenVideos() {
        val folder = "/storage/emulated/0/DCIM/Timestamp Camera"
        add(images, 1, "a.jpg", 100, "$folder/a.jpg")
        add(images, 2, "b.jpg", 300, "$folder/b.jpg")
        // An image outside the app's DCIM folder, which the load is expected to leave out.
        add(images, 3, "other.jpg", 200, "/storage/emulated/0/DCIM/Other/other.jpg")
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 4, "v.mp4", 400, "$folder/v.mp4")
        activity = Robolectric.setupActivity(MainActivity::class.java)
        // Polls up to 200 times, 10 ms apart, idling the main looper each time, as the load
        // started in onCreate may finish on another thread.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (MediaLoader.items.size == 3) break
            Thread.sleep(10)
        }
        // Images come newest first by date_added (b at 300, then a at 100), then the video, though
        // its 400 is the newest date.
        val expected = listOf(ContentUris.withAppendedId(images, 2), ContentUris.withAppendedId(images, 1),
            ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 4))
        assertEquals(expected, MediaLoader.items.map { it.contentUri })
        assertEquals(listOf("b.jpg", "a.jpg", "v.mp4"), MediaLoader.items.map { it.name })

        // A second load gives the same list, so loading replaces items rather than adding to them.
        runBlocking { MediaLoader.loadMediaAsync(activity) }
        assertEquals(expected, MediaLoader.items.map { it.contentUri })
    }

    @Test
    fun loadWithNoRowsEmptiesItems() {
        // An item added by hand is gone once a load finds no rows.
        MediaLoader.items.add(MediaItem(9, "gone.jpg", 0, "image/jpeg", ContentUris.withAppendedId(images, 9), null))
        runBlocking { MediaLoader.loadMediaAsync(activity) }
        assertEquals(0, MediaLoader.items.size)
    }

    @Test
    fun copyUriToCacheKeepsLastSegmentOfNameAndStaysInCache() {
        val bytes = ByteArray(3000) { it.toByte() }
        val source = File(activity.filesDir, "source.jpg").apply { writeBytes(bytes) }
        // The display name sub/photo.jpg keeps only its last segment, so the copy lands at
        // cache/photo.jpg, not in a subfolder.
        val copied = FileUtils.copyUriToCache(activity, add(images, 5, "sub/photo.jpg", 1, source.path, 3000))
        assertEquals(File(activity.cacheDir, "photo.jpg").path, copied)
        assertArrayEquals(bytes, File(copied).readBytes())
        // A name of .. would point outside the cache, and the copy is expected to throw
        // IllegalArgumentException.
        val outside = add(images, 6, "..", 1, source.path)
        assertThrows(IllegalArgumentException::class.java) { FileUtils.copyUriToCache(activity, outside) }
    }

    @Test
    fun copyUriToCacheWithoutNameOrStream() {
        val bytes = ByteArray(300) { it.toByte() }
        val source = File(activity.filesDir, "source.jpg").apply { writeBytes(bytes) }
        // Without a display name, the row id, 8, names the copy.
        val unnamed = FileUtils.copyUriToCache(activity, add(images, 8, null, 1, source.path))
        assertEquals(File(activity.cacheDir, "8").path, unnamed)
        assertArrayEquals(bytes, File(unnamed).readBytes())
        // With no _data the provider gives no stream; the returned path names a file that is never
        // made.
        val noStream = FileUtils.copyUriToCache(activity, add(images, 9, "gone.jpg", 1, null))
        assertFalse(File(noStream).exists())
    }

    @Test
    fun getDataColumnGivesPathOfFirstRowOrNull() {
        add(images, 7, "c.jpg", 1, "/storage/emulated/0/DCIM/c.jpg")
        // getDataColumn gives the _data of the first matching row, and null when none matches.
        assertEquals("/storage/emulated/0/DCIM/c.jpg", FileUtils.getDataColumn(activity, images, "_id=?", arrayOf("7")))
        assertNull(FileUtils.getDataColumn(activity, images, "_id=?", arrayOf("8")))
    }
}

package models

import android.net.Uri

/** A photo or video of the app in the media store. */
data class MediaItem(
    val id: Long,
    val name: String?,
    val dateAdded: Long,
    val mimeType: String?,
    val contentUri: Uri,
    val fileUri: String?
)

/*
 * Serves artwork to media browsers (a car head unit, the notification) that can't fetch the
 * station's images themselves: uriFor(url) wraps an image URL in a content URI of this provider,
 * openFile fetches the image over HTTP once and keeps it in cacheDir/artwork, prune drops cached
 * files older than a week, and when there is no image the bundled station art is served.
 */
package com.bririnor.app

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

class ArtworkProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val context = context ?: throw IOException("No context")
        val url = uri.lastPathSegment
        val file = url?.let { cached(context, it) } ?: stationArt(context)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /** The image at [url], from the cache or fetched into it; null when it can't be had. */
    private fun cached(context: Context, url: String): File? {
        if (!url.startsWith("http://") && !url.startsWith("https://")) return null
        val file = File(dir(context), sha1(url))
        if (file.length() > 0 && !file.isStale()) return file
        val fetched = runCatching { fetch(url, file) }.getOrDefault(false)
        // A stale copy is still better than the fallback when the station is unreachable.
        return if (fetched || file.length() > 0) file else null
    }

    private fun fetch(url: String, into: File): Boolean {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            if (connection.responseCode !in 200..299) return false
            val bytes = connection.inputStream.use { it.readBytes() }
            if (bytes.isEmpty()) return false
            val part = File(into.parentFile, into.name + ".part")
            part.writeBytes(bytes)
            return part.renameTo(into)
        } finally {
            connection.disconnect()
        }
    }

    /** The bundled station art, copied once into the cache so it can be served as a file. */
    private fun stationArt(context: Context): File {
        val file = File(dir(context), "station_art")
        if (file.length() == 0L) {
            context.resources.openRawResource(R.drawable.station_art).use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
        }
        return file
    }

    override fun getType(uri: Uri): String = "image/*"

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    companion object {
        const val AUTHORITY = "com.bririnor.app.artwork"
        /** Cached images older than this are fetched again, and pruned. */
        private const val MAX_AGE_MS = 7 * 24 * 60 * 60 * 1000L

        /** content://com.bririnor.app.artwork/<the URL, encoded as one path segment>; null for no URL. */
        fun uriFor(url: String?): Uri? =
            url?.let { Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(it).build() }

        /** Deletes cached artwork older than a week. */
        fun prune(context: Context) {
            dir(context).listFiles()?.filter { it.isStale() }?.forEach { it.delete() }
        }

        private fun dir(context: Context): File = File(context.cacheDir, "artwork").apply { mkdirs() }

        private fun File.isStale(): Boolean = System.currentTimeMillis() - lastModified() > MAX_AGE_MS

        private fun sha1(text: String): String =
            MessageDigest.getInstance("SHA-1").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}

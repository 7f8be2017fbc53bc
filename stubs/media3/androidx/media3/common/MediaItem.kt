/*
 * Stand-in for androidx.media3.common.MediaItem and MediaMetadata (Media3 common): immutable
 * values with builders, holding only the fields the app sets and reads. Not the real library.
 */
package androidx.media3.common

import android.net.Uri
import android.os.Bundle

/**
 * Items carry only a media id, a URI with its MIME type, and metadata, with none of the clipping,
 * live or request settings of the Media3 MediaItem, so equality, hashing and buildUpon cover just
 * these three.
 */
class MediaItem private constructor(
    val mediaId: String,
    /** Where the item plays from; null for an item with no URI (a folder, a browse tile). */
    val localConfiguration: LocalConfiguration?,
    val mediaMetadata: MediaMetadata,
) {
    class LocalConfiguration internal constructor(val uri: Uri, val mimeType: String?) {
        override fun equals(other: Any?) = other is LocalConfiguration && uri == other.uri && mimeType == other.mimeType
        override fun hashCode() = uri.hashCode() * 31 + (mimeType?.hashCode() ?: 0)
        override fun toString() = "LocalConfiguration(uri=$uri, mimeType=$mimeType)"
    }

    fun buildUpon(): Builder = Builder().setMediaId(mediaId).setMediaMetadata(mediaMetadata).also {
        it.uri = localConfiguration?.uri
        it.mimeType = localConfiguration?.mimeType
    }

    override fun equals(other: Any?) = other is MediaItem && mediaId == other.mediaId &&
        localConfiguration == other.localConfiguration && mediaMetadata == other.mediaMetadata
    override fun hashCode() = mediaId.hashCode()
    override fun toString() = "MediaItem(mediaId=$mediaId, $localConfiguration, $mediaMetadata)"

    class Builder {
        private var mediaId = ""
        internal var uri: Uri? = null
        internal var mimeType: String? = null
        private var metadata = MediaMetadata.EMPTY
        fun setMediaId(mediaId: String) = apply { this.mediaId = mediaId }
        fun setUri(uri: String?) = apply { this.uri = uri?.let { Uri.parse(it) } }
        fun setUri(uri: Uri?) = apply { this.uri = uri }
        fun setMimeType(mimeType: String?) = apply { this.mimeType = mimeType }
        fun setMediaMetadata(mediaMetadata: MediaMetadata) = apply { this.metadata = mediaMetadata }
        fun build() = MediaItem(mediaId, uri?.let { LocalConfiguration(it, mimeType) }, metadata)
    }
}

class MediaMetadata private constructor(
    val title: CharSequence?,
    val artist: CharSequence?,
    val subtitle: CharSequence?,
    val station: CharSequence?,
    val artworkUri: Uri?,
    val isPlayable: Boolean?,
    val isBrowsable: Boolean?,
    val mediaType: Int?,
    /** Left out of equals, as a Bundle has no value equality. */
    val extras: Bundle?,
) {
    fun buildUpon() = Builder().setTitle(title).setArtist(artist).setSubtitle(subtitle).setStation(station)
        .setArtworkUri(artworkUri).setIsPlayable(isPlayable).setIsBrowsable(isBrowsable)
        .setMediaType(mediaType).setExtras(extras)

    private fun key() = listOf(title?.toString(), artist?.toString(), subtitle?.toString(), station?.toString(),
        artworkUri, isPlayable, isBrowsable, mediaType)
    override fun equals(other: Any?) = other is MediaMetadata && key() == other.key()
    override fun hashCode() = key().hashCode()
    override fun toString() = "MediaMetadata(title=$title, artist=$artist, subtitle=$subtitle, artworkUri=$artworkUri)"

    class Builder {
        private var title: CharSequence? = null
        private var artist: CharSequence? = null
        private var subtitle: CharSequence? = null
        private var station: CharSequence? = null
        private var artworkUri: Uri? = null
        private var isPlayable: Boolean? = null
        private var isBrowsable: Boolean? = null
        private var mediaType: Int? = null
        private var extras: Bundle? = null
        fun setTitle(title: CharSequence?) = apply { this.title = title }
        fun setArtist(artist: CharSequence?) = apply { this.artist = artist }
        fun setSubtitle(subtitle: CharSequence?) = apply { this.subtitle = subtitle }
        fun setStation(station: CharSequence?) = apply { this.station = station }
        fun setArtworkUri(artworkUri: Uri?) = apply { this.artworkUri = artworkUri }
        fun setIsPlayable(isPlayable: Boolean?) = apply { this.isPlayable = isPlayable }
        fun setIsBrowsable(isBrowsable: Boolean?) = apply { this.isBrowsable = isBrowsable }
        fun setMediaType(mediaType: Int?) = apply { this.mediaType = mediaType }
        fun setExtras(extras: Bundle?) = apply { this.extras = extras }
        fun build() = MediaMetadata(title, artist, subtitle, station, artworkUri, isPlayable, isBrowsable, mediaType, extras)
    }

    companion object {
        @JvmField val EMPTY = Builder().build()
        const val MEDIA_TYPE_MIXED = 0
        const val MEDIA_TYPE_RADIO_STATION = 10
        const val MEDIA_TYPE_FOLDER_MIXED = 20
        const val MEDIA_TYPE_FOLDER_RADIO_STATIONS = 31
    }
}

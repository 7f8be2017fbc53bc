/*
 * Stand-in for androidx.media3.common (Media3 common): the constants (C, MimeTypes), the audio
 * attributes builder and PlaybackException, with only the members the app calls. Not the real
 * library.
 */
package androidx.media3.common

object C {
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val INDEX_UNSET = -1
    const val USAGE_MEDIA = 1
    const val AUDIO_CONTENT_TYPE_MUSIC = 2
    const val WAKE_MODE_NONE = 0
    const val WAKE_MODE_LOCAL = 1
    const val WAKE_MODE_NETWORK = 2
}

object MimeTypes {
    const val AUDIO_AAC = "audio/mp4a-latm"
    const val AUDIO_MPEG = "audio/mpeg"
}

/** What the player tells the audio system it plays. Recorded, not acted on. */
class AudioAttributes private constructor(val usage: Int, val contentType: Int) {
    class Builder {
        private var usage = C.USAGE_MEDIA
        private var contentType = 0
        fun setUsage(usage: Int) = apply { this.usage = usage }
        fun setContentType(contentType: Int) = apply { this.contentType = contentType }
        fun build() = AudioAttributes(usage, contentType)
    }
}

/** A playback failure, reported to [Player.Listener.onPlayerError]. */
class PlaybackException(message: String?, cause: Throwable?, val errorCode: Int) : Exception(message, cause) {
    companion object {
        const val ERROR_CODE_UNSPECIFIED = 1000
        const val ERROR_CODE_IO_UNSPECIFIED = 2000
        const val ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001
        const val ERROR_CODE_IO_BAD_HTTP_STATUS = 2004
    }
}

/*
 * Stand-in for androidx.media3.exoplayer.ExoPlayer (Media3 ExoPlayer). It decodes nothing: on
 * prepare() it opens the current item's URI (HTTP, on a background thread, results posted to the
 * main looper) and goes STATE_BUFFERING, then STATE_READY once the first bytes arrive, or reports
 * a PlaybackException and goes STATE_IDLE when the URI can't be opened. Not the real library.
 */
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.StandInPlayer
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * This player plays no sound: the audio attributes, audio focus, noisy handling and wake mode are
 * only stored. READY means only that the stream sent its first bytes, so, unlike Media3's
 * ExoPlayer, it never moves to a next item and never reaches STATE_ENDED at the end of a stream.
 */
class ExoPlayer private constructor(
    val audioAttributes: AudioAttributes?,
    val handleAudioFocus: Boolean,
    val handleAudioBecomingNoisy: Boolean,
    val wakeMode: Int,
) : StandInPlayer() {

    /**
     * The context is ignored here, while Media3's builder uses it to set up its renderers and
     * system services.
     */
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var audioAttributes: AudioAttributes? = null
        private var handleAudioFocus = false
        private var noisy = false
        private var wakeMode = C.WAKE_MODE_NONE
        fun setAudioAttributes(audioAttributes: AudioAttributes, handleAudioFocus: Boolean) = apply {
            this.audioAttributes = audioAttributes
            this.handleAudioFocus = handleAudioFocus
        }
        fun setHandleAudioBecomingNoisy(handleAudioBecomingNoisy: Boolean) = apply { noisy = handleAudioBecomingNoisy }
        fun setWakeMode(wakeMode: Int) = apply { this.wakeMode = wakeMode }
        fun build() = ExoPlayer(audioAttributes, handleAudioFocus, noisy, wakeMode)
    }

    private val main = Handler(Looper.getMainLooper())
    private val items = mutableListOf<MediaItem>()
    private var index = 0
    private var state = Player.STATE_IDLE
    private var error: PlaybackException? = null
    private var released = false
    /** Bumped whenever a load in flight stops counting (stop, a new item, release). */
    private var loadId = 0

    override var playWhenReady: Boolean = false
        set(value) { if (!released) { field = value; changed() } }
    override val playbackState: Int get() = state
    override val playerError: PlaybackException? get() = error
    override val mediaItemCount: Int get() = items.size
    override val currentMediaItemIndex: Int get() = index
    override fun getMediaItemAt(index: Int): MediaItem = items[index]

    /**
     * startPositionMs is ignored, so playback never starts partway in, unlike Media3, which seeks
     * to the given position.
     */
    override fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long) {
        if (released) return
        items.clear()
        items += mediaItems
        index = if (items.isEmpty()) 0 else startIndex.coerceIn(0, items.size - 1)
        if (state != Player.STATE_IDLE) load() else changed()
    }

    override fun replaceMediaItem(index: Int, mediaItem: MediaItem) {
        if (released || index !in items.indices) return
        val old = items[index]
        items[index] = mediaItem
        // A new URI for the item playing is loaded; new metadata alone changes nothing else.
        if (index == this.index && state != Player.STATE_IDLE &&
            old.localConfiguration?.uri != mediaItem.localConfiguration?.uri
        ) load() else changed()
    }

    override fun clearMediaItems() = setMediaItems(emptyList(), 0, C.TIME_UNSET)

    override fun prepare() {
        if (released || state != Player.STATE_IDLE) return
        error = null
        load()
    }

    override fun play() { playWhenReady = true }
    override fun pause() { playWhenReady = false }

    override fun stop() {
        if (released) return
        loadId++
        state = Player.STATE_IDLE
        changed()
    }

    override fun release() {
        if (released) return
        stop()
        released = true
        clearListeners()
    }

    /** Starts opening the current item; BUFFERING until it answers. */
    private fun load() {
        val id = ++loadId
        val item = currentMediaItem
        if (item == null) {
            state = Player.STATE_ENDED
            changed()
            return
        }
        state = Player.STATE_BUFFERING
        changed()
        val uri = item.localConfiguration?.uri?.toString()
        Thread({
            val failure = open(uri)
            main.post {
                if (id != loadId) return@post
                if (failure == null) {
                    state = Player.STATE_READY
                } else {
                    error = failure
                    state = Player.STATE_IDLE
                }
                changed()
            }
        }, "ExoPlayer stand-in loader").apply { isDaemon = true }.start()
    }

    /** Opens [uri] and reads its first bytes; null when they came, else why not. */
    private fun open(uri: String?): PlaybackException? {
        if (uri.isNullOrBlank()) {
            return PlaybackException("The item has no URI", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
        }
        var connection: java.net.URLConnection? = null
        return try {
            connection = URL(uri).openConnection().apply {
                connectTimeout = 10_000
                readTimeout = 10_000
            }
            if (connection is HttpURLConnection) {
                val code = connection.responseCode
                if (code !in 200..299) {
                    return PlaybackException("Response code: $code", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS)
                }
            }
            val read = connection.getInputStream().use { it.read(ByteArray(4096)) }
            if (read > 0) null
            else PlaybackException("The stream sent no data", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
        } catch (e: IOException) {
            PlaybackException(e.toString(), e, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)
        } catch (e: RuntimeException) {
            PlaybackException(e.toString(), e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
        } finally {
            (connection as? HttpURLConnection)?.disconnect()
        }
    }
}

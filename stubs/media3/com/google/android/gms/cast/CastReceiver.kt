/*
 * Stand-in for a Google Cast receiver device (the speaker or TV a phone casts to; in the real
 * framework it is another device reached through com.google.android.gms.cast). One receiver
 * exists in the process. SessionManager.startSession(CastReceiver) connects it and
 * endCurrentSession disconnects it; CastPlayer drives it. It decodes nothing: it records the item
 * it was given and whether it plays (a prepared item goes BUFFERING, then READY on the main
 * looper). Its state resets when a CastContext is made for a new application.
 */
package com.google.android.gms.cast

import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import java.util.concurrent.CopyOnWriteArrayList

object CastReceiver {
    var isConnected: Boolean = false
        private set
    /** The item last given to the receiver (kept after a disconnect, cleared by the next connect). */
    var mediaItem: MediaItem? = null
        private set
    val uri: String? get() = mediaItem?.localConfiguration?.uri?.toString()
    val mimeType: String? get() = mediaItem?.localConfiguration?.mimeType
    val metadata: MediaMetadata? get() = mediaItem?.mediaMetadata
    var playWhenReady: Boolean = false
        private set
    /** A Player.STATE_* constant. */
    var playbackState: Int = Player.STATE_IDLE
        private set
    val isPlaying: Boolean get() = isConnected && playWhenReady && playbackState == Player.STATE_READY

    private val observers = CopyOnWriteArrayList<() -> Unit>()
    private var loadId = 0

    internal fun observe(observer: () -> Unit) { observers.addIfAbsent(observer) }
    internal fun unobserve(observer: () -> Unit) { observers.remove(observer) }
    private fun changed() = observers.forEach { it() }

    internal fun connect() {
        isConnected = true
        mediaItem = null
        playWhenReady = false
        playbackState = Player.STATE_IDLE
        changed()
    }

    internal fun disconnect(stopCasting: Boolean) {
        isConnected = false
        if (stopCasting) {
            loadId++
            playWhenReady = false
            playbackState = Player.STATE_IDLE
        }
        changed()
    }

    internal fun load(item: MediaItem?) {
        if (!isConnected) return
        mediaItem = item
        if (playbackState != Player.STATE_IDLE) buffer() else changed()
    }

    internal fun prepare() {
        if (isConnected && playbackState == Player.STATE_IDLE) buffer()
    }

    internal fun setPlayWhenReady(playWhenReady: Boolean) {
        if (!isConnected) return
        this.playWhenReady = playWhenReady
        changed()
    }

    internal fun stop() {
        if (!isConnected) return
        loadId++
        playbackState = Player.STATE_IDLE
        changed()
    }

    /** Forgets everything, telling no one (a new application's CastContext). */
    internal fun reset() {
        observers.clear()
        loadId++
        isConnected = false
        mediaItem = null
        playWhenReady = false
        playbackState = Player.STATE_IDLE
    }

    private fun buffer() {
        val id = ++loadId
        playbackState = if (mediaItem == null) Player.STATE_ENDED else Player.STATE_BUFFERING
        changed()
        if (mediaItem == null) return
        Handler(Looper.getMainLooper()).post {
            if (id != loadId) return@post
            playbackState = Player.STATE_READY
            changed()
        }
    }
}

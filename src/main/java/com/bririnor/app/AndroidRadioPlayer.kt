/*
 * The app's RadioPlayer on Android: a MediaController connected to RadioService's session.
 * connect() builds the controller and release() drops it; state follows the controller's player.
 * play() hands the session a station item when it has none (onAddMediaItems turns it into the
 * live stream); stop() pauses, so the next play() reloads at the live edge (RadioService's
 * liveEdgeListener).
 */
package com.bririnor.app

import android.content.ComponentName
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AndroidRadioPlayer(private val context: Context) : RadioPlayer {

    private val _state = MutableStateFlow(PlaybackState.Idle)
    override val state: StateFlow<PlaybackState> = _state.asStateFlow()

    private var future: ListenableFuture<MediaController>? = null
    private var controller: MediaController? = null
    /** A play() asked for before the controller connected; it runs once connected. */
    private var playWhenConnected = false

    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) = update(player)
    }

    fun connect() {
        if (future != null) return
        val token = SessionToken(context, ComponentName(context, RadioService::class.java))
        val f = MediaController.Builder(context, token).buildAsync()
        future = f
        val main = Handler(Looper.getMainLooper())
        f.addListener({
            // Released (or reconnected) meanwhile: releaseFuture deals with this one.
            if (future !== f) return@addListener
            val c = runCatching { f.get() }.getOrNull()
            if (c == null) {
                future = null
                playWhenConnected = false
                _state.value = PlaybackState.Error
                return@addListener
            }
            controller = c
            c.addListener(listener)
            update(c)
            if (playWhenConnected) {
                playWhenConnected = false
                play()
            }
        }, main::post)
    }

    fun release() {
        future?.let { MediaController.releaseFuture(it) }
        controller?.removeListener(listener)
        future = null
        controller = null
        playWhenConnected = false
    }

    override fun play() {
        val c = controller
        if (c == null) {
            playWhenConnected = true
            connect()
            return
        }
        if (c.mediaItemCount == 0) c.setMediaItem(MediaItem.Builder().setMediaId(RadioService.STATION_ID).build())
        c.prepare()
        c.play()
    }

    override fun stop() {
        playWhenConnected = false
        // A pause rather than a stop: the service reloads at the live edge on the next play.
        controller?.pause()
    }

    private fun update(player: Player) {
        _state.value = when {
            player.playerError != null -> PlaybackState.Error
            player.playbackState == Player.STATE_BUFFERING && player.playWhenReady -> PlaybackState.Buffering
            player.isPlaying -> PlaybackState.Playing
            else -> PlaybackState.Idle
        }
    }
}

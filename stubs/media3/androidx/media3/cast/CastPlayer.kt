/*
 * Stand-in for androidx.media3.cast.CastPlayer and SessionAvailabilityListener (Media3 cast), with
 * only the members the app calls. A Player whose state lives on the connected Cast receiver (the
 * stand-in CastReceiver): its commands go to the receiver and the receiver's changes reach its
 * listeners. The availability listener hears when the CastContext's session manager connects or
 * disconnects a receiver. Not the real library.
 */
package androidx.media3.cast

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.StandInPlayer
import com.google.android.gms.cast.CastReceiver
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener

/**
 * The player holds at most one item: setMediaItems loads only the item at startIndex and ignores
 * startPositionMs, and replaceMediaItem acts only on index 0, where the Media3 CastPlayer sends
 * the whole list to the receiver as a queue and starts at the given position.
 */
interface SessionAvailabilityListener {
    fun onCastSessionAvailable()
    fun onCastSessionUnavailable()
}

class CastPlayer(private val castContext: CastContext) : StandInPlayer() {

    private var availabilityListener: SessionAvailabilityListener? = null
    private var released = false
    private val receiverChanged: () -> Unit = { if (!released) changed() }

    private val sessionListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarted(session: CastSession, sessionId: String) {
            session.receiver.observe(receiverChanged)
            changed()
            availabilityListener?.onCastSessionAvailable()
        }

        override fun onSessionEnded(session: CastSession, error: Int) {
            session.receiver.unobserve(receiverChanged)
            changed()
            availabilityListener?.onCastSessionUnavailable()
        }
    }

    init {
        castContext.sessionManager.addSessionManagerListener(sessionListener, CastSession::class.java)
        castContext.sessionManager.currentCastSession?.receiver?.observe(receiverChanged)
    }

    private val receiver: CastReceiver?
        get() = castContext.sessionManager.currentCastSession?.receiver?.takeIf { it.isConnected && !released }

    val isCastSessionAvailable: Boolean get() = receiver != null

    fun setSessionAvailabilityListener(listener: SessionAvailabilityListener?) {
        availabilityListener = listener
    }

    override val playbackState: Int get() = receiver?.playbackState ?: Player.STATE_IDLE
    override var playWhenReady: Boolean
        get() = receiver?.playWhenReady ?: false
        set(value) { receiver?.setPlayWhenReady(value) }
    override val playerError: PlaybackException? get() = null
    override val mediaItemCount: Int get() = if (receiver?.mediaItem != null) 1 else 0
    override val currentMediaItemIndex: Int get() = 0
    override fun getMediaItemAt(index: Int): MediaItem =
        receiver?.mediaItem?.takeIf { index == 0 } ?: throw IndexOutOfBoundsException("$index")

    override fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long) {
        receiver?.load(mediaItems.getOrNull(startIndex))
    }

    override fun replaceMediaItem(index: Int, mediaItem: MediaItem) {
        if (index == 0) receiver?.load(mediaItem)
    }

    override fun clearMediaItems() = setMediaItems(emptyList(), 0, C.TIME_UNSET)
    override fun prepare() { receiver?.prepare() }
    override fun play() { playWhenReady = true }
    override fun pause() { playWhenReady = false }
    override fun stop() { receiver?.stop() }

    override fun release() {
        if (released) return
        castContext.sessionManager.removeSessionManagerListener(sessionListener, CastSession::class.java)
        castContext.sessionManager.currentCastSession?.receiver?.unobserve(receiverChanged)
        released = true
        clearListeners()
    }
}

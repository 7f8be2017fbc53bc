/*
 * Stand-in for androidx.media3.session.SessionToken, MediaController and MediaBrowser (Media3
 * session), with only the members the app calls. buildAsync() connects on the main looper, in
 * process, to the session of the service the token names (see MediaLibraryService.obtain): the
 * future completes with the connected controller, or fails when the service gives no session or
 * onConnect refuses. A controller is a Player that mirrors the session's current player, follows
 * setPlayer swaps, and sends its commands to the session; a browser also makes the library calls.
 * Not the real library.
 */
package androidx.media3.session

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.StandInPlayer
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.Future

/** Names the service whose session a controller connects to. */
class SessionToken(@Suppress("UNUSED_PARAMETER") context: Context, val componentName: ComponentName) {
    val packageName: String get() = componentName.packageName
    val serviceName: String get() = componentName.className
    override fun toString() = "SessionToken($componentName)"
}

/**
 * Media3 throws when a controller method is called from a thread other than the controller's
 * application looper. None of the methods here check the calling thread.
 */
open class MediaController internal constructor(
    private val context: Context,
    val connectedToken: SessionToken,
) : StandInPlayer() {

    class Builder(private val context: Context, private val token: SessionToken) {
        fun buildAsync(): ListenableFuture<MediaController> = MediaController(context, token).connectAsync()
    }

    internal var link: MediaSession.Link? = null
    private var released = false

    val isConnected: Boolean get() = link != null
    private val sessionPlayer: Player? get() = link?.session?.player
    private fun can(command: Int) = link?.result?.availablePlayerCommands?.contains(command) == true

    val availableSessionCommands: SessionCommands get() = link?.result?.availableSessionCommands ?: SessionCommands.EMPTY
    val mediaButtonPreferences: ImmutableList<CommandButton> get() = link?.buttons ?: ImmutableList.of()
    val sessionActivity: PendingIntent? get() = link?.session?.sessionActivity

    override val availableCommands: Player.Commands get() = link?.result?.availablePlayerCommands ?: Player.Commands.EMPTY
    override val playbackState: Int get() = sessionPlayer?.playbackState ?: Player.STATE_IDLE
    override var playWhenReady: Boolean
        get() = sessionPlayer?.playWhenReady ?: false
        set(value) = if (value) play() else pause()
    override val isPlaying: Boolean get() = sessionPlayer?.isPlaying ?: false
    override val playerError: PlaybackException? get() = sessionPlayer?.playerError

    /** Without COMMAND_GET_TIMELINE a controller sees only the current item. */
    override val mediaItemCount: Int
        get() = if (can(Player.COMMAND_GET_TIMELINE)) sessionPlayer?.mediaItemCount ?: 0
        else if (currentMediaItem != null) 1 else 0
    override val currentMediaItemIndex: Int
        get() = if (can(Player.COMMAND_GET_TIMELINE)) sessionPlayer?.currentMediaItemIndex ?: 0 else 0
    override val currentMediaItem: MediaItem?
        get() = if (can(Player.COMMAND_GET_CURRENT_MEDIA_ITEM)) sessionPlayer?.currentMediaItem else null
    override fun getMediaItemAt(index: Int): MediaItem =
        if (can(Player.COMMAND_GET_TIMELINE)) sessionPlayer!!.getMediaItemAt(index)
        else currentMediaItem?.takeIf { index == 0 } ?: throw IndexOutOfBoundsException("$index")
    override val mediaMetadata: MediaMetadata
        get() = if (can(Player.COMMAND_GET_METADATA)) sessionPlayer?.mediaMetadata ?: MediaMetadata.EMPTY else MediaMetadata.EMPTY

    override fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long) {
        val l = link ?: return
        if (can(Player.COMMAND_SET_MEDIA_ITEM) || can(Player.COMMAND_CHANGE_MEDIA_ITEMS)) {
            l.session.commandSetItems(l, mediaItems, startIndex, startPositionMs)
        }
    }
    override fun replaceMediaItem(index: Int, mediaItem: MediaItem) {
        val l = link ?: return
        if (can(Player.COMMAND_CHANGE_MEDIA_ITEMS)) l.session.commandReplace(l, index, mediaItem)
    }
    override fun clearMediaItems() { if (can(Player.COMMAND_CHANGE_MEDIA_ITEMS)) link?.session?.commandClear() }
    override fun prepare() { if (can(Player.COMMAND_PREPARE)) link?.session?.commandPrepare() }
    override fun play() {
        val l = link ?: return
        if (can(Player.COMMAND_PLAY_PAUSE)) l.session.commandPlay(l)
    }
    override fun pause() { if (can(Player.COMMAND_PLAY_PAUSE)) link?.session?.commandPause() }
    override fun stop() { if (can(Player.COMMAND_STOP)) link?.session?.commandStop() }

    fun sendCustomCommand(command: SessionCommand, args: Bundle): ListenableFuture<SessionResult> {
        val l = link ?: return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_SESSION_DISCONNECTED))
        return l.session.commandCustom(l, command, args)
    }

    /** Disconnects from the session; the controller can't be used again. */
    override fun release() {
        if (released) return
        released = true
        val l = link
        link = null
        clearListeners()
        l?.session?.disconnect(l)
    }

    // ---- the stand-in's wiring ----

    internal fun connectAsync(): ListenableFuture<MediaController> {
        val future = SettableFuture.create<MediaController>()
        val controller = this
        // The connection here always runs on the main looper. Media3's builder instead uses the
        // calling thread's looper as the application looper, or the main looper when that thread
        // has none.
        Handler(Looper.getMainLooper()).post {
            if (future.isCancelled || released) return@post
            try {
                val service = MediaLibraryService.obtain(context, connectedToken.componentName)
                val info = MediaSession.ControllerInfo(context.packageName, Process.myUid(), Bundle.EMPTY, isNotification = false)
                val session = service.onGetSession(info) ?: throw SecurityException("${connectedToken.serviceName} gave no session")
                if (controller is MediaBrowser && session !is MediaLibraryService.MediaLibrarySession) {
                    throw SecurityException("${connectedToken.serviceName} has no library session")
                }
                service.addSession(session)
                link = session.connect(info, controller)
                hearNow()
                future.set(controller)
            } catch (e: Exception) {
                future.setException(e)
            }
        }
        return future
    }

    /** The session's player, or which player it is, changed. */
    internal fun sessionChanged() { if (!released) changed() }

    /** The session was released. */
    internal fun disconnected() {
        link = null
        changed()
    }

    companion object {
        /** Releases the controller the future gives, now or when it comes. */
        fun releaseFuture(controllerFuture: Future<out MediaController>) {
            if (controllerFuture.isDone) {
                runCatching { controllerFuture.get() }.getOrNull()?.release()
            } else if (!controllerFuture.cancel(false) && controllerFuture is ListenableFuture) {
                controllerFuture.addListener(
                    { runCatching { controllerFuture.get() }.getOrNull()?.release() },
                    { it.run() },
                )
            }
        }
    }
}

/** A controller that also browses the session's library. */
class MediaBrowser private constructor(context: Context, token: SessionToken) : MediaController(context, token) {

    class Builder(private val context: Context, private val token: SessionToken) {
        fun buildAsync(): ListenableFuture<MediaBrowser> =
            Futures.transform(MediaBrowser(context, token).connectAsync(), { it as MediaBrowser }, MoreExecutors.directExecutor())
    }

    private fun <V> library(commandCode: Int, call: (MediaLibraryService.MediaLibrarySession, MediaSession.ControllerInfo) -> ListenableFuture<LibraryResult<V>>): ListenableFuture<LibraryResult<V>> {
        val l = link ?: return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_SESSION_DISCONNECTED))
        if (!l.result.availableSessionCommands.contains(commandCode)) {
            return Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_PERMISSION_DENIED))
        }
        return call(l.session as MediaLibraryService.MediaLibrarySession, l.info)
    }

    fun getLibraryRoot(params: MediaLibraryService.LibraryParams?): ListenableFuture<LibraryResult<MediaItem>> =
        library(SessionCommand.COMMAND_CODE_LIBRARY_GET_LIBRARY_ROOT) { s, info -> s.libraryCallback.onGetLibraryRoot(s, info, params) }

    /**
     * Media3 throws IllegalArgumentException for an empty parentId, a negative page or a pageSize
     * below 1. Here any values go straight to onGetChildren.
     */
    fun getChildren(
        parentId: String,
        page: Int,
        pageSize: Int,
        params: MediaLibraryService.LibraryParams?,
    ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> =
        library(SessionCommand.COMMAND_CODE_LIBRARY_GET_CHILDREN) { s, info ->
            s.libraryCallback.onGetChildren(s, info, parentId, page, pageSize, params)
        }

    /**
     * Media3 throws IllegalArgumentException for an empty mediaId. Here it goes straight to
     * onGetItem.
     */
    fun getItem(mediaId: String): ListenableFuture<LibraryResult<MediaItem>> =
        library(SessionCommand.COMMAND_CODE_LIBRARY_GET_ITEM) { s, info -> s.libraryCallback.onGetItem(s, info, mediaId) }
}

/*
 * Stand-in for androidx.media3.session.MediaSession (Media3 session), with only the members the
 * app calls. The session lives in its service, in-process: controllers attach to it directly
 * (see MediaController), and it calls its Callback as Media3 does: onConnect when a controller
 * connects, onAddMediaItems when one sets items, onPlaybackResumption when one plays an empty
 * player, onCustomCommand for sendCustomCommand. Commands from controllers run in the order sent,
 * each after the answer of the one before. Player changes, player swaps (setPlayer) and new
 * media button preferences reach every controller and the service's notification. Not the real
 * library.
 */
package androidx.media3.session

import android.app.PendingIntent
import android.os.Bundle
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture

open class MediaSession internal constructor(
    internal val service: MediaLibraryService,
    player: Player,
    internal val callback: Callback,
    val sessionActivity: PendingIntent?,
    mediaButtonPreferences: List<CommandButton>,
) {
    private var currentPlayer: Player = player
    val player: Player get() = currentPlayer

    var mediaButtonPreferences: ImmutableList<CommandButton> = ImmutableList.copyOf(mediaButtonPreferences)
        private set

    /** A connected controller, or the service's notification (controller == null). */
    internal class Link(val session: MediaSession, val info: ControllerInfo, val result: ConnectionResult, val controller: MediaController?) {
        var buttons: ImmutableList<CommandButton> = result.mediaButtonPreferences ?: session.mediaButtonPreferences
    }

    private val links = mutableListOf<Link>()
    private var released = false
    private var tail: ListenableFuture<*> = Futures.immediateFuture(null)

    private val playerListener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            if (player === currentPlayer) changed()
        }
    }

    init {
        player.addListener(playerListener)
    }

    val connectedControllers: List<ControllerInfo> get() = links.map { it.info }

    fun isMediaNotificationController(controller: ControllerInfo): Boolean = controller.isNotification

    /** Swaps the player; the controllers stay attached and follow the new one. */
    fun setPlayer(player: Player) {
        if (player === currentPlayer) return
        currentPlayer.removeListener(playerListener)
        currentPlayer = player
        player.addListener(playerListener)
        changed()
    }

    fun setMediaButtonPreferences(mediaButtonPreferences: List<CommandButton>) {
        this.mediaButtonPreferences = ImmutableList.copyOf(mediaButtonPreferences)
        links.forEach { it.buttons = this.mediaButtonPreferences }
        changed()
    }

    fun release() {
        if (released) return
        released = true
        currentPlayer.removeListener(playerListener)
        val gone = links.toList()
        links.clear()
        gone.forEach { it.controller?.disconnected() }
        service.removeSession(this)
    }

    private fun changed() {
        links.toList().forEach { it.controller?.sessionChanged() }
        service.updateNotification(this)
    }

    // ---- the stand-in's wiring to controllers and the service ----

    /** Runs onConnect and attaches the controller (or the notification, when null). */
    internal fun connect(info: ControllerInfo, controller: MediaController?): Link {
        check(!released) { "The session was released" }
        val result = callback.onConnect(this, info)
        if (!result.isAccepted) throw SecurityException("The session refused ${info.packageName}")
        return Link(this, info, result, controller).also { links += it }
    }

    internal fun disconnect(link: Link) {
        links.remove(link)
        service.controllerGone()
    }

    internal val notificationLink: Link? get() = links.firstOrNull { it.controller == null }
    internal val controllerCount: Int get() = links.count { it.controller != null }

    /** Runs [task] once every command sent before it has been answered. */
    private fun enqueue(task: () -> ListenableFuture<*>?) {
        val before = tail
        val done = SettableFuture.create<Any?>()
        tail = done
        val run = Runnable {
            val answer = try {
                if (released) null else task()
            } catch (e: Exception) {
                Log.w("MediaSession", "A controller command failed", e)
                null
            }
            if (answer == null) done.set(null) else answer.addListener({ done.set(null) }, MoreExecutors.directExecutor())
        }
        before.addListener(run, MoreExecutors.directExecutor())
    }

    private fun <T> whenDone(future: ListenableFuture<T>, then: (T) -> Unit): ListenableFuture<*> {
        val out = SettableFuture.create<Any?>()
        future.addListener({
            try {
                then(Futures.getDone(future))
            } catch (e: Exception) {
                Log.w("MediaSession", "A controller command failed", e)
            }
            out.set(null)
        }, MoreExecutors.directExecutor())
        return out
    }

    internal fun commandPlay(link: Link) = enqueue {
        val p = currentPlayer
        if (p.mediaItemCount == 0) {
            whenDone(callback.onPlaybackResumption(this, link.info)) { resumed ->
                currentPlayer.setMediaItems(resumed.mediaItems, resumed.startIndex, resumed.startPositionMs)
                currentPlayer.prepare()
                currentPlayer.play()
            }
        } else {
            // A player in STATE_ENDED is played as it stands here. Media3's play handling first
            // seeks such a player to its default position.
            if (p.playbackState == Player.STATE_IDLE) p.prepare()
            p.play()
            null
        }
    }

    internal fun commandPause() = enqueue { currentPlayer.pause(); null }
    internal fun commandPrepare() = enqueue { currentPlayer.prepare(); null }
    internal fun commandStop() = enqueue { currentPlayer.stop(); null }
    internal fun commandClear() = enqueue { currentPlayer.clearMediaItems(); null }

    internal fun commandSetItems(link: Link, items: List<MediaItem>, startIndex: Int, startPositionMs: Long) = enqueue {
        whenDone(callback.onAddMediaItems(this, link.info, items.toMutableList())) {
            currentPlayer.setMediaItems(it, startIndex, startPositionMs)
        }
    }

    internal fun commandReplace(link: Link, index: Int, item: MediaItem) = enqueue {
        whenDone(callback.onAddMediaItems(this, link.info, mutableListOf(item))) {
            it.firstOrNull()?.let { added -> currentPlayer.replaceMediaItem(index, added) }
        }
    }

    internal fun commandCustom(link: Link, command: SessionCommand, args: Bundle): ListenableFuture<SessionResult> {
        if (!link.result.availableSessionCommands.contains(command)) {
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_PERMISSION_DENIED))
        }
        return callback.onCustomCommand(this, link.info, command, args)
    }

    // ---- nested types ----

    /** Who is asking: a controller's package, or the session's own notification. */
    class ControllerInfo internal constructor(
        val packageName: String,
        val uid: Int,
        val connectionHints: Bundle,
        internal val isNotification: Boolean,
    ) {
        override fun toString() = "ControllerInfo($packageName${if (isNotification) ", notification" else ""})"
    }

    class ConnectionResult private constructor(
        val isAccepted: Boolean,
        val availableSessionCommands: SessionCommands,
        val availablePlayerCommands: Player.Commands,
        val mediaButtonPreferences: ImmutableList<CommandButton>?,
    ) {
        class AcceptedResultBuilder(session: MediaSession) {
            private var sessionCommands = if (session is MediaLibraryService.MediaLibrarySession) {
                DEFAULT_SESSION_AND_LIBRARY_COMMANDS
            } else {
                DEFAULT_SESSION_COMMANDS
            }
            private var playerCommands = DEFAULT_PLAYER_COMMANDS
            private var buttons: ImmutableList<CommandButton>? = null
            fun setAvailableSessionCommands(commands: SessionCommands) = apply { sessionCommands = commands }
            fun setAvailablePlayerCommands(commands: Player.Commands) = apply { playerCommands = commands }
            fun setMediaButtonPreferences(buttons: List<CommandButton>) = apply { this.buttons = ImmutableList.copyOf(buttons) }
            fun build() = ConnectionResult(true, sessionCommands, playerCommands, buttons)
        }

        companion object {
            /**
             * This is empty here. In Media3 the default session commands hold all session command
             * codes, including COMMAND_CODE_SESSION_SET_RATING.
             */
            @JvmField val DEFAULT_SESSION_COMMANDS: SessionCommands = SessionCommands.EMPTY
            @JvmField val DEFAULT_SESSION_AND_LIBRARY_COMMANDS: SessionCommands = SessionCommands.Builder()
                .add(SessionCommand(SessionCommand.COMMAND_CODE_LIBRARY_GET_LIBRARY_ROOT))
                .add(SessionCommand(SessionCommand.COMMAND_CODE_LIBRARY_GET_CHILDREN))
                .add(SessionCommand(SessionCommand.COMMAND_CODE_LIBRARY_GET_ITEM))
                .build()
            @JvmField val DEFAULT_PLAYER_COMMANDS: Player.Commands = Player.Commands.Builder().addAllCommands().build()

            fun accept(sessionCommands: SessionCommands, playerCommands: Player.Commands) =
                ConnectionResult(true, sessionCommands, playerCommands, null)

            fun reject() = ConnectionResult(false, SessionCommands.EMPTY, Player.Commands.EMPTY, null)
        }
    }

    class MediaItemsWithStartPosition(
        val mediaItems: List<MediaItem>,
        val startIndex: Int,
        val startPositionMs: Long,
    )

    interface Callback {
        fun onConnect(session: MediaSession, controller: ControllerInfo): ConnectionResult =
            ConnectionResult.AcceptedResultBuilder(session).build()

        fun onCustomCommand(
            session: MediaSession,
            controller: ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> =
            Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))

        /** By default items that say where they play from are taken as they are. */
        fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> =
            if (mediaItems.all { it.localConfiguration != null }) Futures.immediateFuture(mediaItems)
            else Futures.immediateFailedFuture(UnsupportedOperationException("Items without a URI"))

        fun onPlaybackResumption(
            mediaSession: MediaSession,
            controller: ControllerInfo,
        ): ListenableFuture<MediaItemsWithStartPosition> =
            Futures.immediateFailedFuture(UnsupportedOperationException("No playback resumption"))
    }
}

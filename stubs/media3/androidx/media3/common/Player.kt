/*
 * Stand-in for androidx.media3.common.Player (Media3 common): the player interface, its listener,
 * events and commands, with only the members the app calls. StandInPlayer is the stand-in's own
 * base for its players (ExoPlayer, CastPlayer, MediaController): it works out what changed since
 * the listeners last heard and tells them, in order, even when a listener changes the player
 * while being told. Not the real library.
 */
package androidx.media3.common

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Listeners hear a change only after a StandInPlayer subclass calls changed(), which compares a
 * snapshot of the player's state with the last one told. Every callback carries a fixed reason:
 * PLAYLIST_CHANGED for timeline changes and item transitions, and USER_REQUEST for play-when-ready
 * changes. Media3 passes the actual cause, such as an automatic transition or a loss of audio
 * focus.
 */
interface Player {

    interface Listener {
        fun onEvents(player: Player, events: Events) {}
        fun onTimelineChanged(reason: Int) {}
        fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {}
        fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {}
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
        fun onPlayerError(error: PlaybackException) {}
        fun onPlayerErrorChanged(error: PlaybackException?) {}
        fun onAvailableCommandsChanged(availableCommands: Commands) {}
    }

    /** The set of EVENT_* constants that changed together. */
    class Events(private val events: Set<Int>) {
        fun contains(event: Int): Boolean = event in events
        fun containsAny(vararg events: Int): Boolean = events.any { it in this.events }
        fun size(): Int = events.size
        override fun toString() = "Events$events"
    }

    /** A set of COMMAND_* constants. */
    class Commands private constructor(private val commands: Set<Int>) {
        fun contains(command: Int): Boolean = command in commands
        fun buildUpon() = Builder().addAll(this)
        override fun equals(other: Any?) = other is Commands && commands == other.commands
        override fun hashCode() = commands.hashCode()
        override fun toString() = "Commands$commands"

        class Builder {
            private val commands = mutableSetOf<Int>()
            fun add(command: Int) = apply { commands += command }
            fun addAll(vararg commands: Int) = apply { this.commands += commands.toList() }
            fun addAll(other: Commands) = apply { commands += other.commands }
            /**
             * This adds only the nine commands in ALL_COMMANDS, whereas Media3's addAllCommands
             * adds every command the library defines, so isCommandAvailable gives false for any
             * other command here.
             */
            fun addAllCommands() = apply { commands += ALL_COMMANDS }
            fun remove(command: Int) = apply { commands -= command }
            fun build() = Commands(commands.toSet())
        }

        companion object {
            @JvmField val EMPTY = Builder().build()
        }
    }

    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    val availableCommands: Commands
    fun isCommandAvailable(command: Int): Boolean = availableCommands.contains(command)

    val playbackState: Int
    var playWhenReady: Boolean
    val isPlaying: Boolean
    val playerError: PlaybackException?

    val mediaItemCount: Int
    val currentMediaItemIndex: Int
    val currentMediaItem: MediaItem?
    fun getMediaItemAt(index: Int): MediaItem
    /** The current item's metadata. */
    val mediaMetadata: MediaMetadata

    fun setMediaItem(mediaItem: MediaItem)
    fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long)
    fun replaceMediaItem(index: Int, mediaItem: MediaItem)
    fun clearMediaItems()

    fun prepare()
    fun play()
    fun pause()
    fun stop()
    fun release()

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4

        const val EVENT_TIMELINE_CHANGED = 0
        const val EVENT_MEDIA_ITEM_TRANSITION = 1
        const val EVENT_PLAYBACK_STATE_CHANGED = 4
        const val EVENT_PLAY_WHEN_READY_CHANGED = 5
        const val EVENT_IS_PLAYING_CHANGED = 7
        const val EVENT_PLAYER_ERROR = 10
        const val EVENT_AVAILABLE_COMMANDS_CHANGED = 13
        const val EVENT_MEDIA_METADATA_CHANGED = 14

        const val PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1
        const val MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED = 3
        const val TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED = 0

        const val COMMAND_PLAY_PAUSE = 1
        const val COMMAND_PREPARE = 2
        const val COMMAND_STOP = 3
        const val COMMAND_GET_CURRENT_MEDIA_ITEM = 16
        const val COMMAND_GET_TIMELINE = 17
        const val COMMAND_GET_METADATA = 18
        const val COMMAND_CHANGE_MEDIA_ITEMS = 20
        const val COMMAND_SET_MEDIA_ITEM = 31
        const val COMMAND_RELEASE = 32

        internal val ALL_COMMANDS = listOf(
            COMMAND_PLAY_PAUSE, COMMAND_PREPARE, COMMAND_STOP, COMMAND_GET_CURRENT_MEDIA_ITEM,
            COMMAND_GET_TIMELINE, COMMAND_GET_METADATA, COMMAND_CHANGE_MEDIA_ITEMS,
            COMMAND_SET_MEDIA_ITEM, COMMAND_RELEASE,
        )
    }
}

/**
 * The stand-in's base for its players. Subclasses change their state and then call [changed];
 * the listeners hear what differs from what they heard last, one batch per listener, queued so
 * that a change made by a listener is told after the batch in progress.
 */
abstract class StandInPlayer : Player {
    private val listeners = CopyOnWriteArrayList<Player.Listener>()
    private val queue = ArrayDeque<() -> Unit>()
    private var flushing = false
    private var heard: Snapshot = Snapshot.INITIAL

    private data class Snapshot(
        val state: Int,
        val playWhenReady: Boolean,
        val isPlaying: Boolean,
        val error: PlaybackException?,
        val item: MediaItem?,
        val count: Int,
        val metadata: MediaMetadata,
        val commands: Player.Commands,
    ) {
        companion object {
            val INITIAL = Snapshot(Player.STATE_IDLE, false, false, null, null, 0, MediaMetadata.EMPTY, Player.Commands.EMPTY)
        }
    }

    override fun addListener(listener: Player.Listener) { listeners.addIfAbsent(listener) }
    override fun removeListener(listener: Player.Listener) { listeners.remove(listener) }
    protected fun clearListeners() = listeners.clear()

    override val availableCommands: Player.Commands get() = Player.Commands.Builder().addAllCommands().build()
    /**
     * There is no playback suppression here, so this is true whenever playWhenReady is set and the
     * state is READY, where Media3 also requires the suppression reason to be none.
     */
    override val isPlaying: Boolean get() = playWhenReady && playbackState == Player.STATE_READY
    override val currentMediaItem: MediaItem?
        get() = if (mediaItemCount == 0) null else getMediaItemAt(currentMediaItemIndex)
    override val mediaMetadata: MediaMetadata get() = currentMediaItem?.mediaMetadata ?: MediaMetadata.EMPTY
    override fun setMediaItem(mediaItem: MediaItem) = setMediaItems(listOf(mediaItem), 0, C.TIME_UNSET)

    private fun snapshot() = Snapshot(
        playbackState, playWhenReady, isPlaying, playerError, currentMediaItem, mediaItemCount,
        mediaMetadata, availableCommands,
    )

    /** Takes the present state as heard, telling no one (a controller's state at connection). */
    protected fun hearNow() { heard = snapshot() }

    /** Tells the listeners what changed since they last heard. */
    protected fun changed() {
        val before = heard
        val after = snapshot()
        heard = after
        val events = mutableSetOf<Int>()
        val itemChanged = before.item?.mediaId != after.item?.mediaId ||
            before.item?.localConfiguration != after.item?.localConfiguration
        if (before.count != after.count || before.item != after.item) events += Player.EVENT_TIMELINE_CHANGED
        if (itemChanged) events += Player.EVENT_MEDIA_ITEM_TRANSITION
        if (before.metadata != after.metadata) events += Player.EVENT_MEDIA_METADATA_CHANGED
        if (before.state != after.state) events += Player.EVENT_PLAYBACK_STATE_CHANGED
        if (before.playWhenReady != after.playWhenReady) events += Player.EVENT_PLAY_WHEN_READY_CHANGED
        if (before.isPlaying != after.isPlaying) events += Player.EVENT_IS_PLAYING_CHANGED
        if (before.error !== after.error) events += Player.EVENT_PLAYER_ERROR
        if (before.commands != after.commands) events += Player.EVENT_AVAILABLE_COMMANDS_CHANGED
        if (events.isEmpty()) return
        val batch = Player.Events(events)
        for (listener in listeners) queue.addLast {
            if (listener !in listeners) return@addLast
            if (Player.EVENT_TIMELINE_CHANGED in events) listener.onTimelineChanged(Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED)
            if (itemChanged) listener.onMediaItemTransition(after.item, Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED)
            if (Player.EVENT_MEDIA_METADATA_CHANGED in events) listener.onMediaMetadataChanged(after.metadata)
            if (Player.EVENT_PLAYBACK_STATE_CHANGED in events) listener.onPlaybackStateChanged(after.state)
            if (Player.EVENT_PLAY_WHEN_READY_CHANGED in events) {
                listener.onPlayWhenReadyChanged(after.playWhenReady, Player.PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST)
            }
            if (Player.EVENT_IS_PLAYING_CHANGED in events) listener.onIsPlayingChanged(after.isPlaying)
            if (Player.EVENT_PLAYER_ERROR in events) {
                listener.onPlayerErrorChanged(after.error)
                after.error?.let { listener.onPlayerError(it) }
            }
            if (Player.EVENT_AVAILABLE_COMMANDS_CHANGED in events) listener.onAvailableCommandsChanged(after.commands)
            listener.onEvents(this, batch)
        }
        if (flushing) return
        flushing = true
        try {
            while (queue.isNotEmpty()) queue.removeFirst().invoke()
        } catch (e: Throwable) {
            // A listener that throws ends this round; what it left undelivered is dropped.
            queue.clear()
            throw e
        } finally {
            flushing = false
        }
    }
}

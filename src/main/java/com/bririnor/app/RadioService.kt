/*
 * Runs the station's live stream as a media library session. An ExoPlayer plays locally, and on
 * phones a CastPlayer takes over whenever a Cast session appears; the session's player is swapped
 * so connected controllers stay attached. One listener on both players records pauses, jumps back
 * to the live edge on resume and starts a polling loop. That loop refreshes the schedule and
 * now-playing data, relabels the local item and redraws the Heart buttons. Custom session commands
 * send Hearts through AppGraph and redraw the buttons from the result, while browsing clients see
 * Live and Schedule folders whose items all resolve to the one station stream.
 */
package com.bririnor.app

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.media3.cast.CastPlayer
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.bririnor.app.data.HeartException
import com.bririnor.app.data.HeartTarget
import com.bririnor.app.data.NowPlaying
import com.bririnor.app.data.Show
import com.bririnor.app.data.onAirArtwork
import com.bririnor.app.tv.TvActivity
import com.google.android.gms.cast.framework.CastContext
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Plays the live stream in the background and hands it to Google Cast while a Cast session
 * is available.
 *
 * The local player is [ExoPlayer]. The session's player is swapped with
 * [MediaSession.setPlayer], so controllers keep talking to the same session whichever
 * device is playing.
 */
class RadioService : MediaLibraryService() {

    /**
     * Main dispatcher, so coroutine bodies touch the players and the session on the thread they
     * were built on. SupervisorJob keeps one failed child, such as a poll or a Heart send, from
     * cancelling the others. The scope is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Built in onCreate and released in onDestroy. It is what the player getter falls back to
     * whenever the session is null.
     */
    private lateinit var exo: ExoPlayer
    /**
     * Stays null on TVs and wherever CastContext could not be obtained; casting is then never
     * true.
     */
    private var castPlayer: CastPlayer? = null
    /**
     * Null before onCreate builds it and after onDestroy releases it, so every use goes through ?.
     * or an early return.
     */
    private var session: MediaLibrarySession? = null

    /** Polls what is playing while playback is running. */
    private var nowPlayingJob: Job? = null

    /** The schedule, reused for up to 15 minutes. */
    private var schedule: List<Show> = emptyList()
    /**
     * Wall-clock millis of the last successful fetch. Together with an empty schedule, the
     * starting 0 forces the first fetch.
     */
    private var scheduleFetchedAt = 0L

    /**
     * Last successful now-playing answer. A failed poll keeps the previous value rather than
     * clearing it.
     */
    private var nowPlaying: NowPlaying? = null
    /** When playback was paused; non-zero means the stream is moved to the live edge on resume. */
    private var pausedAt = 0L

    /**
     * Identity check against the session's current player, so a CastPlayer that exists but is not
     * in use does not count as casting.
     */
    private val casting: Boolean get() = castPlayer != null && player === castPlayer

    /**
     * Order matters here. exo must exist before the session is built around it, and the session
     * must exist before setUpCast can swap players into it. The listener is added before anything
     * plays, so even the first play starts polling.
     */
    override fun onCreate() {
        super.onCreate()

        // handleAudioFocus = true lets the player pause itself when another app takes audio focus.
        // The noisy and wake-lock settings below keep the stream going with the screen off and
        // stop it when output falls back to the speaker.
        exo = ExoPlayer.Builder(this)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus = */ true,
            )
            .setHandleAudioBecomingNoisy(true) // pause when earphones are unplugged
            .setWakeMode(C.WAKE_MODE_NETWORK) // a live stream is a network stream
            .build()
        // The same listener object is added to the cast player later, and it ignores events from
        // whichever player the session is not using.
        exo.addListener(liveEdgeListener)

        // TVs open TvActivity from the session and notification, every other device opens
        // MainActivity.
        val launch = if (isTv(this)) TvActivity::class.java else MainActivity::class.java
        // FLAG_IMMUTABLE is required for PendingIntents on current Android. SINGLE_TOP reuses an
        // activity already on top instead of stacking another copy.
        val openApp = PendingIntent.getActivity(
            this,
            0,
            Intent(this, launch).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // The session starts on the local player. heartButtons is built from whatever is known at
        // this point, with no schedule or now-playing fetched yet.
        session = MediaLibrarySession.Builder(this, exo, LibraryCallback())
            .setSessionActivity(openApp)
            .setMediaButtonPreferences(heartButtons())
            .build()

        // The notification uses the app's own small icon.
        setMediaNotificationProvider(
            DefaultMediaNotificationProvider.Builder(this).build()
                .apply { setSmallIcon(R.drawable.ic_notification) },
        )

        ArtworkProvider.prune(this)

        // A TV does not cast from itself.
        if (!isTv(this)) setUpCast()

        // Redraw the Heart buttons whenever what has been sent changes.
        scope.launch {
            // Collects for the whole service lifetime on the main dispatcher. onDestroy cancels
            // the scope before releasing the session, so this collector stops first.
            AppGraph.hearts.changes.collect { session?.setMediaButtonPreferences(heartButtons()) }
        }
    }

    /**
     * Every controller gets the same session; after onDestroy this returns null and the connection
     * is refused.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? =
        session

    /**
     * Runs when the user swipes the app away from recents.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // Keep running while something is playing, stop otherwise.
        val p = player
        // Reads the player getter, so while casting it checks the cast player's state. When
        // playback is paused or nothing is loaded the service stops; otherwise it keeps playing
        // without the task.
        if (!p.playWhenReady || p.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        // Cancelling first stops the poll loop and the hearts collector, so neither can touch a
        // released player or session.
        scope.cancel()
        // The availability listener is cleared before release, so no late callback can run
        // switchToCast or switchToPhone during teardown.
        castPlayer?.let { it.setSessionAvailabilityListener(null); it.release() }
        castPlayer = null
        session?.release()
        session = null
        // exo is released last because the session may still hold it as its player until the
        // session itself is released.
        exo.release()
        super.onDestroy()
    }

    // ---- Google Cast ----------------------------------------------------------------------

    // Casting is skipped when the Cast framework cannot be set up on this device.
    private fun setUpCast() {
        // getSharedInstance throws when the Cast framework cannot start; runCatching turns that
        // into null, and the service runs with castPlayer left null.
        val context = runCatching { CastContext.getSharedInstance(this) }.getOrNull() ?: return
        val cast = CastPlayer(context)
        castPlayer = cast
        // Pause and resume on the receiver drive polling and the live-edge jump the same way local
        // playback does.
        cast.addListener(liveEdgeListener)
        cast.setSessionAvailabilityListener(object : SessionAvailabilityListener {
            override fun onCastSessionAvailable() = switchToCast()
            override fun onCastSessionUnavailable() = switchToPhone()
        })
        // Handles a Cast session that is already up when the player is created.
        if (cast.isCastSessionAvailable) switchToCast()
    }

    private fun switchToCast() {
        val cast = castPlayer ?: return
        val s = session ?: return
        // Guards against a repeated availability callback reloading the stream on the receiver.
        if (s.player === cast) return
        // Clearing the pause time keeps the listener's resume branch from reloading an item the
        // receiver is about to be given anyway.
        pausedAt = 0L
        // The swap happens first so the play event from cast.play() below passes the listener's p
        // === player check and starts polling.
        s.setPlayer(cast)
        // The phone goes silent and drops its buffer. The receiver then gets a fresh castItem with
        // web artwork only, and it always starts playing, even if the phone was paused.
        exo.pause()
        exo.stop()
        cast.setMediaItem(castItem())
        cast.prepare()
        cast.play()
    }

    private fun switchToPhone() {
        val s = session ?: return
        val p = s.player
        // Already on the local player, so there is nothing to undo.
        if (p === exo) return
        // Polling followed the cast player's playback. It restarts only when play is pressed on
        // the local player.
        nowPlayingJob?.cancel()
        pausedAt = 0L
        s.setPlayer(exo)
        // The phone takes over paused, with a fresh stationItem prepared. Sound does not start by
        // itself when the Cast session ends.
        exo.playWhenReady = false
        exo.setMediaItem(stationItem())
        exo.prepare()
    }

    // ---- schedule and now playing ---------------------------------------------------------

    /** The show on air now, if we know the schedule that covers it. */
    private fun currentShow(): Show? {
        // Linear scan over the cached list. With an empty or outdated schedule it returns null,
        // and callers fall back to now-playing data or fixed labels.
        val now = Clock.System.now()
        return schedule.firstOrNull { it.isOnAt(now) }
    }

    /** Refresh the schedule and what is playing, then redraw the Heart buttons. */
    private suspend fun refreshNowPlaying() {
        // Refetches only when the cache is empty or older than SCHEDULE_TTL.
        freshSchedule()
        // Any exception from the API is swallowed and the last value is kept.
        runCatching { AppGraph.api.nowPlaying() }.getOrNull()?.let { nowPlaying = it }
        // hearts is handed the fresh OnAir before the buttons below read its sent state.
        AppGraph.hearts.update(onAir())
        // Which Hearts count as sent depends on who is on air.
        session?.setMediaButtonPreferences(heartButtons())
    }

    private suspend fun freshSchedule(): List<Show> {
        // Fresh means non-empty and fetched no more than 15 minutes ago. A list fetched 14m59s ago
        // is reused, one fetched 15m01s ago is refetched, and an empty list always triggers a
        // fetch.
        val fresh = schedule.isNotEmpty() && System.currentTimeMillis() - scheduleFetchedAt <= SCHEDULE_TTL
        if (!fresh) {
            // On failure the old list and timestamp stay unchanged, so the next call tries again.
            runCatching { AppGraph.api.schedule() }
                .onSuccess { schedule = it; scheduleFetchedAt = System.currentTimeMillis() }
        }
        // Returns the cached list even after a failed fetch, so it may be empty.
        return schedule
    }

    private fun startNowPlayingUpdates() {
        // Cancelling first keeps at most one polling loop alive, however many times play is
        // pressed.
        nowPlayingJob?.cancel()
        nowPlayingJob = scope.launch {
            // The first refresh runs at once. The loop then continues every cycle until pause,
            // switchToPhone or onDestroy cancels it.
            while (isActive) {
                refreshNowPlaying()
                // Relabel the current item when what is on air has changed.
                player.currentMediaItem?.let { current ->
                    if (!casting) {
                        // Only the local player is relabelled. The cast item keeps the metadata it
                        // was given when it was loaded or reloaded on resume.
                        val metadata = stationMetadata()
                        // buildUpon below keeps the current item's id and URI, so only its
                        // metadata changes.
                        val on = current.mediaMetadata
                        // Fields are compared one by one, so a poll that finds nothing new leaves
                        // the item untouched.
                        if (on.title != metadata.title || on.artist != metadata.artist ||
                            on.artworkUri != metadata.artworkUri
                        ) {
                            player.replaceMediaItem(
                                player.currentMediaItemIndex,
                                current.buildUpon().setMediaMetadata(metadata).build(),
                            )
                        }
                    }
                }
                // The delay comes after the work, so refreshes start at least 30 seconds plus the
                // fetch time apart.
                delay(NOW_PLAYING_POLL_MS)
            }
        }
    }

    /** Who and what is on air now. */
    private fun onAir(): OnAir = OnAir.of(nowPlaying, currentShow())

    // ---- items ----------------------------------------------------------------------------

    private fun heartButtons(): List<CommandButton> {
        // One OnAir snapshot feeds all three lookups, so the three buttons agree about who is on
        // air.
        val onAir = onAir()
        // Before its first poll the service knows nothing of what is on air; asking the tracker
        // with that empty OnAir would clear the hearts the app has lit, so none counts as sent.
        val known = onAir != OnAir(null, null, null)
        val heartedDj = known && AppGraph.hearts.isSent(HeartTarget.Dj, onAir)
        val heartedTrack = known && AppGraph.hearts.isSent(HeartTarget.Track, onAir)
        val lockedIn = known && AppGraph.hearts.isSent(HeartTarget.LockedIn, onAir)
        // Custom icon, filled once the Heart has been sent. The two slots let the button fall back
        // to the overflow menu where the secondary forward slot is not offered.
        val lockedInButton = CommandButton.Builder(CommandButton.ICON_UNDEFINED)
            .setCustomIconResId(if (lockedIn) R.drawable.ic_locked_in_filled else R.drawable.ic_locked_in)
            .setDisplayName(if (lockedIn) "Locked in" else "I'm locked in")
            .setSessionCommand(SessionCommand(CMD_LOCKED_IN, Bundle.EMPTY))
            .setSlots(CommandButton.SLOT_FORWARD_SECONDARY, CommandButton.SLOT_OVERFLOW)
            .build()
        // Uses the platform's filled and unfilled heart icons, placed in the back slot.
        val dj = CommandButton.Builder(if (heartedDj) CommandButton.ICON_HEART_FILLED else CommandButton.ICON_HEART_UNFILLED)
            .setDisplayName(if (heartedDj) "Heart sent to the DJ" else "Send the DJ a heart")
            .setSessionCommand(SessionCommand(CMD_HEART_DJ, Bundle.EMPTY))
            .setSlots(CommandButton.SLOT_BACK)
            .build()
        // Only enabled while a DJ is known to be on air.
        val track = CommandButton.Builder(CommandButton.ICON_UNDEFINED)
            .setCustomIconResId(if (heartedTrack) R.drawable.ic_heart_track_filled else R.drawable.ic_heart_track)
            .setDisplayName(
                if (heartedTrack) "Heart sent for the track"
                else "Heart the track",
            )
            .setSessionCommand(SessionCommand(CMD_HEART_TRACK, Bundle.EMPTY))
            .setEnabled(onAir.djName != null)
            .setSlots(CommandButton.SLOT_FORWARD)
            .build()
        // The track button is returned even when disabled, so controllers can show it greyed out
        // rather than hide it.
        return listOf(lockedInButton, dj, track)
    }

    private fun sendHeart(target: HeartTarget) {
        val onAir = onAir()
        // A Heart already sent for this OnAir makes the tap do nothing, so repeated taps never
        // resend.
        if (AppGraph.hearts.isSent(target, onAir)) return
        // Marked sent only once it arrived or the server says it already had it; otherwise the
        // buttons are redrawn unfilled.
        scope.launch {
            // The OnAir captured before launch is the one marked, even if the show changes while
            // the request is in flight. runCatching turns a thrown error into a failure, and
            // getOrElse passes on either the API's own Result or that failure.
            runCatching { AppGraph.api.sendHeart(target, AppGraph.prefs.senderName, AppGraph.prefs.senderContact) }
                .getOrElse { Result.failure(it) }
                .onSuccess { AppGraph.hearts.markSent(target, onAir) }
                .onFailure { failure ->
                    if (failure is HeartException && failure.alreadySent) AppGraph.hearts.markSent(target, onAir)
                    else session?.setMediaButtonPreferences(heartButtons())
                }
        }
    }

    private fun stationMetadata(): MediaMetadata {
        val np = nowPlaying
        val show = currentShow()
        // When onAirArtwork gives null, the bundled station art is used below.
        val art = onAirArtwork(np, show)
        // The title prefers the live DJ, then the scheduled DJ, then the station name. The artist
        // prefers the track title, then the show name, then a generic label. With no now-playing
        // data but a scheduled show, this gives the schedule's DJ and show name.
        return MediaMetadata.Builder()
            .setTitle(np?.djName ?: show?.djName ?: "Atomix Radio UK")
            .setArtist(np?.title ?: show?.showName ?: "Live radio")
            .setStation("Atomix Radio UK")
            .setArtworkUri(art?.let { Uri.parse(it) } ?: stationArtUri())
            .setIsPlayable(true)
            .setIsBrowsable(false)
            .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
            .build()
    }

    private fun castItem(): MediaItem {
        // Read on every call, so a changed stream URL applies to the next item built.
        val streamUrl = AppGraph.prefs.streamUrl
        val metadata = stationMetadata()
        // Only web artwork can be loaded by the receiver on another device.
        val httpArt = metadata.artworkUri?.takeIf { it.scheme == "https" || it.scheme == "http" }
        return MediaItem.Builder()
            .setMediaId(STATION_ID)
            .setUri(streamUrl)
            // The receiver is given the stream's type explicitly, taken from the URL's extension.
            .setMimeType(
                if (streamUrl.substringBefore('?').endsWith(".aac", ignoreCase = true)) {
                    // The query string is cut off first, so ".../live.aac?x=1" counts as AAC; any
                    // other URL is sent as MPEG.
                    MimeTypes.AUDIO_AAC
                } else {
                    MimeTypes.AUDIO_MPEG
                },
            )
            .setMediaMetadata(metadata.buildUpon().setArtworkUri(httpArt).build())
            .build()
    }

    /** The session's current player, ExoPlayer until the session exists. */
    private val player: Player get() = session?.player ?: exo

    /** The right kind of item for whichever player is playing, the receiver and the
     *  phone want different MIME types and artwork URLs. */
    private fun playableItem(): MediaItem =
        if (casting) castItem() else stationItem()

    /** The bundled station artwork, used when there is nothing better. */
    private fun stationArtUri(): Uri =
        Uri.parse("android.resource://$packageName/${R.drawable.station_art}")

    /** The live stream, labelled with what is on air. */
    private fun stationItem(): MediaItem = MediaItem.Builder()
        .setMediaId(STATION_ID)
        .setUri(AppGraph.prefs.streamUrl)
        .setMediaMetadata(stationMetadata())
        .build()

    /** The station as a single playable tile. */
    private fun liveTile(): MediaItem {
        // The subtitle names the live DJ when known, else the scheduled one, else a listen prompt.
        // The artwork is always the bundled image.
        val np = nowPlaying
        val on = np?.djName ?: currentShow()?.djName
        return MediaItem.Builder()
            .setMediaId(STATION_ID)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle("Atomix Radio UK")
                    .setSubtitle(on?.let { "On now: $it" } ?: "Listen live")
                    .setArtworkUri(stationArtUri())
                    .setIsPlayable(true)
                    .setIsBrowsable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                    .setExtras(Bundle().apply {
                        // Style hints travel as plain string keys in the extras bundle, which
                        // browsing clients read.
                        putInt(
                            "android.media.browse.CONTENT_STYLE_SINGLE_ITEM_HINT",
                            2, // CONTENT_STYLE_GRID_ITEM_HINT_VALUE
                        )
                    })
                    .build(),
            )
            .build()
    }

    /**
     * Browsable but never playable, so clients open it and list its children through
     * onGetChildren.
     */
    private fun folder(id: String, title: String, type: Int): MediaItem =
        MediaItem.Builder()
            .setMediaId(id)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setMediaType(type)
                    .build(),
            )
            .build()

    /**
     * Shows that are not over yet, up to two days ahead, grouped under Today, Tomorrow or
     * the day's date.
     */
    private fun scheduleItems(shows: List<Show>): List<MediaItem> {
        // Dates are worked out in the device's time zone, so "today" matches the user's calendar.
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val now = Clock.System.now()
        // Follows the user's 12- or 24-hour setting.
        val clock = android.text.format.DateFormat.getTimeFormat(this)
        val day = DateTimeFormatter.ofPattern("EEEE d MMM", Locale.getDefault())
        // The steps run in order. Shows already over are dropped, each show is tagged with its
        // local start date, and shows starting more than two days after today are removed before
        // the 45-item cap. With today as day 0, a show starting on day 2 is kept and one on day 3
        // is dropped. take keeps the first 45 in the list's own order.
        return shows
            .asSequence()
            .filter { it.end > now } // not already over
            .map { it to java.time.Instant.ofEpochMilli(it.start.toEpochMilliseconds()).atZone(zone).toLocalDate() }
            .filter { (_, on) -> !on.isAfter(today.plusDays(2)) }
            .take(45)
            .map { (show, on) ->
                val live = show.isOnAt(now)
                // A show on air now is always filed under Today, even if it began the day before.
                // Later days become Tomorrow or the weekday, day and month.
                val subheading = when {
                    live || on == today -> "Today"
                    !on.isBefore(today) ->
                        if (on == today.plusDays(1)) "Tomorrow" else on.format(day)
                    else -> "Today"
                }
                // An en-dash range such as "9:00–11:00", formatted in the device's time format.
                val time = "${clock.format(Date(show.start.toEpochMilliseconds()))}" +
                    "–${clock.format(Date(show.end.toEpochMilliseconds()))}"
                // The id is the show id behind SHOW_PREFIX, which onGetItem maps back to the live
                // stream. The subtitle is "On now" or the time range, joined with the show name
                // or, failing that, the genre.
                MediaItem.Builder()
                    .setMediaId("$SHOW_PREFIX${show.id}")
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setTitle(show.djName)
                            .setSubtitle(listOfNotNull(if (live) "On now" else time, show.showName ?: show.genre).joinToString(" · "))
                            .setArtworkUri(ArtworkProvider.uriFor(show.imageUrl) ?: stationArtUri())
                            .setIsPlayable(true)
                            .setIsBrowsable(false)
                            .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                            .setExtras(Bundle().apply {
                                // Browsers group consecutive items that share this title under one
                                // heading.
                                putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", subheading)
                            })
                            .build(),
                    )
                    .build()
            }
            .toList()
    }

    // ---- the session ----------------------------------------------------------------------

    private inner class LibraryCallback : MediaLibrarySession.Callback {

        override fun onConnect(
            s: MediaSession,
            controller: MediaSession.ControllerInfo,
        ): MediaSession.ConnectionResult {
            // The three Heart actions are added to the defaults. A custom command missing from
            // this set is rejected before it reaches onCustomCommand.
            val commands = MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS
                .buildUpon()
                .add(SessionCommand(CMD_HEART_DJ, Bundle.EMPTY))
                .add(SessionCommand(CMD_HEART_TRACK, Bundle.EMPTY))
                .add(SessionCommand(CMD_LOCKED_IN, Bundle.EMPTY))
                .build()
            // Buttons are handed over at connect time, so a new controller shows the current Heart
            // state at once.
            val builder = MediaSession.ConnectionResult.AcceptedResultBuilder(s)
                .setAvailableSessionCommands(commands)
                .setMediaButtonPreferences(heartButtons())
            // Other apps and the media notification controller don't get the timeline.
            if (controller.packageName != packageName || s.isMediaNotificationController(controller)) {
                // Without COMMAND_GET_TIMELINE those controllers see only the current item, not a
                // playlist.
                builder.setAvailablePlayerCommands(
                    MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS
                        .buildUpon()
                        .remove(Player.COMMAND_GET_TIMELINE)
                        .build(),
                )
            }
            return builder.build()
        }

        override fun onCustomCommand(
            s: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> {
            // Each Heart action starts an asynchronous send and returns success at once, meaning
            // accepted rather than delivered. Unknown actions report not supported.
            when (customCommand.customAction) {
                CMD_HEART_DJ -> sendHeart(HeartTarget.Dj)
                CMD_HEART_TRACK -> sendHeart(HeartTarget.Track)
                CMD_LOCKED_IN -> sendHeart(HeartTarget.LockedIn)
                else -> return Futures.immediateFuture(SessionResult(SessionResult.RESULT_ERROR_NOT_SUPPORTED))
            }
            return Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
        }

        override fun onGetLibraryRoot(
            s: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: MediaLibraryService.LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // Hints for how browsers lay out the tree below the root.
            val extras = Bundle().apply {
                putInt(
                    "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
                    1, // CONTENT_STYLE_LIST_ITEM_HINT_VALUE, a list rather than a grid
                )
                // The same list value applies to playable items.
                putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1)
            }
            // The root is a folder item. The extras travel in the returned params, so browsers
            // apply the layout hints from the top down.
            return Futures.immediateFuture(
                LibraryResult.ofItem(
                    folder(ROOT_ID, "Atomix Radio", MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS),
                    MediaLibraryService.LibraryParams.Builder().setExtras(extras).build(),
                ),
            )
        }

        override fun onGetChildren(
            s: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: MediaLibraryService.LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            // Wraps a ready list and echoes the caller's params back.
            fun result(items: List<MediaItem>) =
                Futures.immediateFuture(LibraryResult.ofItemList(ImmutableList.copyOf(items), params))
            // Unknown parent ids, show ids included, get an empty list rather than an error.
            return when (parentId) {
                ROOT_ID -> result(
                    listOf(
                        folder(LIVE_ID, "Live", MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS),
                        folder(SCHEDULE_ID, "Schedule", MediaMetadata.MEDIA_TYPE_FOLDER_MIXED),
                    ),
                )
                // Answered later: the future completes only after a now-playing refresh, so the
                // tile's subtitle names who is on now. The API calls inside are wrapped in
                // runCatching, so the future is set even when the network fails.
                LIVE_ID -> SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>().also { out ->
                    scope.launch {
                        refreshNowPlaying()
                        out.set(
                            LibraryResult.ofItemList(
                                ImmutableList.copyOf(listOf(liveTile())), params,
                            ),
                        )
                    }
                }
                // Same pattern for the schedule. It reuses the cached list when that is under 15
                // minutes old.
                SCHEDULE_ID -> SettableFuture.create<LibraryResult<ImmutableList<MediaItem>>>().also { out ->
                    scope.launch { out.set(LibraryResult.ofItemList(ImmutableList.copyOf(scheduleItems(freshSchedule())), params)) }
                }
                else -> result(emptyList())
            }
        }

        /**
         * Both the station id and any id starting with SHOW_PREFIX resolve to the same
         * stationItem.
         */
        override fun onGetItem(
            s: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String,
        ): ListenableFuture<LibraryResult<MediaItem>> =
            if (mediaId == STATION_ID || mediaId.startsWith(SHOW_PREFIX)) {
                // A show item plays the live stream.
                Futures.immediateFuture(LibraryResult.ofItem(stationItem(), null))
            } else {
                // Any other id is answered with a bad-value error.
                Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_BAD_VALUE))
            }

        /** Whatever a controller asks to play, it gets the station. */
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> =
            Futures.immediateFuture(mutableListOf(playableItem()))

        /** Resumption always restarts the live stream. */
        override fun onPlaybackResumption(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> =
            Futures.immediateFuture(
                MediaSession.MediaItemsWithStartPosition(
                    listOf(playableItem()),
                    0,
                    C.TIME_UNSET, // live, no position to restore
                ),
            )
    }

    companion object {
        /**
         * 15 × 60 × 1000 = 900,000 ms.
         */
        private const val SCHEDULE_TTL = 15 * 60 * 1000L
        /**
         * 30 seconds between now-playing polls.
         */
        private const val NOW_PLAYING_POLL_MS = 30_000L

        /**
         * These action strings link the SessionCommands granted in onConnect, the buttons from
         * heartButtons and the dispatch in onCustomCommand; all three must use the same value.
         */
        const val CMD_HEART_DJ = "com.bririnor.app.HEART_DJ"
        const val CMD_HEART_TRACK = "com.bririnor.app.HEART_TRACK"
        const val CMD_LOCKED_IN = "com.bririnor.app.LOCKED_IN"

        /**
         * Browse tree ids. STATION_ID is the media id of every playable station item, and
         * SHOW_PREFIX marks schedule entries.
         */
        const val ROOT_ID = "atomix_root"
        const val LIVE_ID = "atomix_live"
        const val SCHEDULE_ID = "atomix_schedule"
        const val STATION_ID = "atomix_uk"
        const val SHOW_PREFIX = "show:"
    }

    /**
     * Reacts to play/pause on the current player.
     *
     * On pause it records the time and stops polling what is playing. On resume after a pause
     * it moves back to the live edge instead of playing the buffered audio: the Cast receiver is
     * given the stream again, the local player is stopped and prepared again. Polling then
     * restarts.
     */
    private val liveEdgeListener = object : Player.Listener {
        override fun onEvents(p: Player, events: Player.Events) {
            // Both players share this listener, so events from the one the session is not using
            // are ignored, such as exo pausing during switchToCast.
            if (p !== player) return
            // Only play/pause changes matter here; buffering and other state changes are skipped.
            if (!events.contains(Player.EVENT_PLAY_WHEN_READY_CHANGED)) return
            if (!p.playWhenReady) {
                // Only whether this value is non-zero is read below.
                pausedAt = System.currentTimeMillis()
                nowPlayingJob?.cancel()
                return
            }
            // The reload happens only after a recorded pause on a player that is not idle. Both
            // switch functions clear pausedAt, so their own play does not trigger it.
            if (pausedAt != 0L && p.playbackState != Player.STATE_IDLE) {
                // The receiver is handed the stream item again. Locally, stop drops the buffered
                // audio and prepare reconnects, and since playWhenReady stays true, sound resumes
                // from the live stream.
                if (p === castPlayer) castPlayer?.setMediaItem(castItem())
                else {
                    p.stop()
                    p.prepare()
                }
            }
            // Cleared on every play, so a later play without a pause in between skips the reload.
            pausedAt = 0L
            // Polling restarts on every play, the first one included.
            startNowPlayingUpdates()
        }
    }
}

/*
 * Tests RadioService through its Media3 session token, as a head unit or the app's own controllers
 * reach it. Each test launches the app on a car Device backed by a local station server, and
 * browser() hands back a connected MediaBrowser. Expectations are read from the station's own
 * schedule endpoint, so they follow whichever DJ the server has on air. The cases cover the browse
 * tree and its day headings, reloading after a pause, the heart and locked-in custom commands with
 * their buttons and notification, which controllers see the timeline, teardown on task removal,
 * and the artwork content provider.
 */
package com.bririnor.app

import android.app.NotificationManager
import android.content.ComponentName
import android.content.ContextWrapper
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionToken
import device.Device
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** RadioService as a head unit and the app's controllers reach it: through its session token. */
@RunWith(RobolectricTestRunner::class)
class RadioServiceTest {
    private val device = Device("car")
    /**
     * Every playable item, whatever its id, is expected to resolve to this live stream URI.
     */
    private val stream get() = "${device.station.baseUrl}/stream/live.mp3"

    @After
    fun close() = device.close()

    /**
     * Launches the app on the device and takes its session browser; each test calls it once.
     */
    private fun browser(): MediaBrowser = device.launch().session()
    /**
     * Asks for up to 100 children from page 0 and waits on the future; the !! makes an error
     * result without a value throw inside the test.
     */
    private fun MediaBrowser.children(id: String) = device.await(getChildren(id, 0, 100, null)).value!!
    /**
     * Reads nowPlaying.djName straight from the station server, bypassing the app, so the expected
     * DJ is whatever the server reports at this moment.
     */
    private fun onAirDj() = Json.parseToJsonElement(URL("${device.station.baseUrl}/api/schedule").readText())
        .jsonObject["nowPlaying"]!!.jsonObject["djName"]!!.jsonPrimitive.content
    private fun notification() = shadowOf(device.context.getSystemService(NotificationManager::class.java))
        .getNotification(DefaultMediaNotificationProvider.DEFAULT_NOTIFICATION_ID)
    /**
     * single() fails the test unless exactly one button carries the custom action.
     */
    private fun MediaBrowser.button(command: String) = mediaButtonPreferences.single { it.sessionCommand?.customAction == command }

    /** Plays from an empty session (playback resumption) and waits until the poll labelled the item. */
    private fun MediaBrowser.playLive(): MediaBrowser {
        // The browser has no media item yet, so play() depends on the service resuming playback.
        // The loop then waits up to eight seconds for the title to become the on-air DJ, the sign
        // the metadata poll has run.
        play()
        val dj = onAirDj()
        val end = System.currentTimeMillis() + 8000
        while (mediaMetadata.title?.toString() != dj && System.currentTimeMillis() < end) device.settle(50)
        return this
    }

    @Test
    fun aHeadUnitBrowsesLiveAndScheduleAndWhateverItAddsPlaysTheStation() {
        val b = browser()
        // The root has exactly these two children, in this order.
        assertEquals(listOf("Live", "Schedule"), b.children(RadioService.ROOT_ID).map { it.mediaMetadata.title.toString() })
        // The live item's subtitle names the DJ the station reports as on now.
        assertEquals("On now: ${onAirDj()}", b.children(RadioService.LIVE_ID).single().mediaMetadata.subtitle.toString())
        val show = b.children(RadioService.SCHEDULE_ID).last()
        // Any show id with the show prefix resolves to the live stream. An id without that prefix
        // ("show-less") is rejected with ERROR_BAD_VALUE rather than returning an empty item.
        assertEquals(stream, device.await(b.getItem(show.mediaId)).value!!.localConfiguration!!.uri.toString())
        assertEquals(SessionError.ERROR_BAD_VALUE, device.await(b.getItem("show-less")).resultCode)

        // The item carries only an arbitrary id and no URI. The assertions below expect the
        // service to play it anyway and report the station stream as its URI.
        b.setMediaItem(MediaItem.Builder().setMediaId("anything").build())
        b.prepare()
        b.play()
        device.settle()
        assertTrue(b.isPlaying)
        assertEquals(stream, b.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun scheduleListsShowsNotOverUpToTwoDaysAheadUnderTodayTomorrowOrTheDay() {
        val items = browser().children(RadioService.SCHEDULE_ID)
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val now = Clock.System.now()
        fun dayOf(show: com.bririnor.app.data.Show) = Instant.ofEpochMilli(show.start.toEpochMilliseconds()).atZone(zone).toLocalDate()
        val shows = runBlocking { AppGraph.api.schedule() }
        // Expected items are the API schedule minus shows already ended and shows starting after
        // the day after tomorrow in the device's zone. The next assertion makes sure the server's
        // data actually hits that cut.
        val kept = shows.filter { it.end > now && !dayOf(it).isAfter(today.plusDays(2)) }
        assertTrue(kept.size < shows.size)
        assertEquals(kept.map { "${RadioService.SHOW_PREFIX}${it.id}" }, items.map { it.mediaId })
        // The third day's heading is formatted with the EEEE d MMM pattern in the default locale,
        // so the test tracks the device locale.
        val dayAfter = today.plusDays(2).format(DateTimeFormatter.ofPattern("EEEE d MMM", Locale.getDefault()))
        kept.zip(items).forEach { (show, item) ->
            val heading = item.mediaMetadata.extras!!.getString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT")
            // A show on air now is headed Today even if it started on an earlier day; any other
            // show is headed by the day it starts.
            val expected = when {
                show.isOnAt(now) || dayOf(show) == today -> "Today"
                dayOf(show) == today.plusDays(1) -> "Tomorrow"
                else -> dayAfter
            }
            assertEquals(expected, heading, show.id)
            val subtitle = item.mediaMetadata.subtitle.toString()
            // On-air items must have subtitles starting with On now. Every other item needs a time
            // range of the form h:mm – h:mm somewhere in its subtitle.
            assertTrue(if (show.isOnAt(now)) subtitle.startsWith("On now") else Regex("\\d:\\d\\d.*–.*\\d:\\d\\d").containsMatchIn(subtitle), subtitle)
        }
        // distinct() keeps first appearances, so all three headings must occur and in this order.
        assertEquals(listOf("Today", "Tomorrow", dayAfter), items.map { it.mediaMetadata.extras!!.getString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT") }.distinct())
    }

    @Test
    fun pauseThenPlayReloadsAtTheLiveEdgeAndThePollRelabelsTheItem() {
        val b = browser().playLive()
        assertEquals(Player.STATE_READY, b.playbackState)
        // After the track title changes, 31 seconds of main-looper time must pass before the item
        // is relabelled. The title must stay the DJ while the artist becomes the track.
        device.station.trackTitle = "Blue Monday"
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        device.settle()
        assertEquals(onAirDj(), b.mediaMetadata.title.toString())
        assertEquals("Blue Monday", b.mediaMetadata.artist.toString())

        // The listener is added only after playback is ready, so only later transitions are
        // recorded.
        val states = mutableListOf<Int>()
        b.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) { states += playbackState }
        })
        b.pause()
        device.settle(300)
        assertEquals(emptyList(), states)
        b.play()
        device.settle()
        // Pause must cause no state change at all, while the following play must pass through
        // BUFFERING to READY, showing the stream is reopened rather than resumed.
        assertEquals(listOf(Player.STATE_BUFFERING, Player.STATE_READY), states)
        assertTrue(b.isPlaying)
    }

    @Test
    fun theNotificationShowsTheItemAndItsHeartButtonSendsTheDjAHeart() {
        AppGraph.hearts.update(OnAir(null, null, null)) // forget hearts of earlier tests
        val b = browser().playLive()
        val dj = onAirDj()
        val n = notification()
        // The notification uses the app's small icon and the on-air DJ as its title.
        assertEquals(R.drawable.ic_notification, n.smallIcon.resId)
        assertEquals(dj, n.extras.getCharSequence("android.title").toString())

        device.run("notification Send the DJ a heart")
        // Exactly one heart reaches the station, aimed at the DJ and carrying the on-air DJ as its
        // subject.
        assertEquals(listOf("dj" to dj), device.station.hearts.map { it.target to it.subject })
        // The sent state shows twice: the session button switches to the filled heart icon, and
        // the notification gains the sent-label action.
        assertEquals(CommandButton.ICON_HEART_FILLED, b.button(RadioService.CMD_HEART_DJ).icon)
        assertTrue(notification().actions.any { it.title == "Heart sent to the DJ" })
    }

    @Test
    fun aSentHeartIsNotSentAgainAndA429MarksItSent() {
        AppGraph.hearts.update(OnAir(null, null, null))
        val b = browser().playLive()
        // send waits for the command's result. Given a label, it then polls up to five seconds for
        // the button's displayName to match. Given null, it lets a full second settle so any late
        // change would show.
        fun send(command: String, until: String?) {
            device.await(b.sendCustomCommand(SessionCommand(command, android.os.Bundle.EMPTY), android.os.Bundle.EMPTY))
            if (until == null) return device.settle(1000)
            val end = System.currentTimeMillis() + 5000
            while (b.button(command).displayName != until && System.currentTimeMillis() < end) device.settle(50)
        }
        send(RadioService.CMD_LOCKED_IN, "Locked in")
        // Snapshot of the hearts store's change counter after the first locked-in heart has been
        // marked.
        val changes = AppGraph.hearts.changes.value
        send(RadioService.CMD_LOCKED_IN, null)
        assertEquals(changes, AppGraph.hearts.changes.value) // a resend would come back 429 and mark it again

        // The track was hearted elsewhere: the station answers 429.
        (URL("${device.station.baseUrl}/api/studio-messages/heart").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            outputStream.use { it.write("""{"target":"track"}""".toByteArray()) }
            assertEquals(200, responseCode)
        }
        // The app's own track heart is refused by the station because of the earlier POST. The
        // button must still end up showing the filled track icon and sent label.
        send(RadioService.CMD_HEART_TRACK, "Heart sent for the track")
        assertEquals(R.drawable.ic_heart_track_filled, b.button(RadioService.CMD_HEART_TRACK).iconResId)
        assertEquals("Heart sent for the track", b.button(RadioService.CMD_HEART_TRACK).displayName)
        // Only the first locked-in heart and the directly posted track heart are stored. The
        // repeated locked-in send and the refused track send add nothing.
        assertEquals(listOf("lockedin", "track"), device.station.hearts.map { it.target })
    }

    @Test
    fun otherAppsControllersGetNoTimeline() {
        val own = browser()
        // Reporting another package name makes the session treat this controller as coming from a
        // different app.
        val other = object : ContextWrapper(device.context) {
            override fun getPackageName() = "com.example.headunit"
        }
        val token = SessionToken(other, ComponentName(device.context, RadioService::class.java))
        val theirs = device.await(MediaController.Builder(other, token).buildAsync())
        assertTrue(own.isCommandAvailable(Player.COMMAND_GET_TIMELINE))
        // The app's own browser is granted COMMAND_GET_TIMELINE, and the other app's controller is
        // not.
        assertFalse(theirs.isCommandAvailable(Player.COMMAND_GET_TIMELINE))
        theirs.release()
    }

    @Test
    fun onTaskRemovedKeepsTheServiceOnlyWhilePlaying() {
        // Built directly so that onTaskRemoved can be called and stopSelf observed through its
        // shadow. The test expects this instance to see the playback started through the browser.
        val service = Robolectric.buildService(RadioService::class.java).create().get()
        val b = browser().playLive()
        service.onTaskRemoved(null)
        assertFalse(shadowOf(service).isStoppedBySelf)
        b.pause()
        device.settle(300)
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun artworkUrisOpenTheStationsImageOrTheStationArtAndPruneDropsStaleFiles() {
        // Artwork for the first scheduled show is a content URI whose last path segment is the
        // image URL. Reading it through the resolver must give the same bytes as downloading that
        // URL.
        val art = browser().children(RadioService.SCHEDULE_ID).first().mediaMetadata.artworkUri!!
        assertEquals("content", art.scheme)
        val resolver = device.context.contentResolver
        assertContentEquals(URL(art.lastPathSegment).readBytes(), resolver.openInputStream(art)!!.use { it.readBytes() })
        val stationArt = device.context.resources.openRawResource(R.drawable.station_art).use { it.readBytes() }
        // The station has no image at this path, so the provider must serve the bundled
        // station_art bytes instead.
        val missing = ArtworkProvider.uriFor("${device.station.baseUrl}/img/nobody.png")!!
        assertContentEquals(stationArt, resolver.openInputStream(missing)!!.use { it.readBytes() })

        // At this point the cache directory holds station_art plus exactly one downloaded image;
        // single() fails otherwise.
        val cached = File(device.context.cacheDir, "artwork").listFiles()!!.filter { it.name != "station_art" }.single()
        // Backdated by 8 × 86 400 000 ms (eight days), this file must go on prune while the fresh
        // download stays.
        val stale = File(cached.parentFile, "stale").apply { writeText("x"); setLastModified(System.currentTimeMillis() - 8 * 86_400_000L) }
        ArtworkProvider.prune(device.context)
        assertFalse(stale.exists())
        assertTrue(cached.exists())
    }
}

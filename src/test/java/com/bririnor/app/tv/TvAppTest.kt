package com.bririnor.app.tv

import android.view.KeyEvent
import android.view.WindowManager
import com.bririnor.app.AppGraph
import com.bririnor.app.OnAir
import com.bririnor.app.data.AtomixConfig
import com.bririnor.app.data.Show
import com.bririnor.app.ui.dayLong
import com.bririnor.app.ui.formatTime
import com.bririnor.app.ui.localDate
import device.Device
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.plus
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** TvActivity run from the TV start, by key presses only, as a viewer with a remote uses it. */
@RunWith(RobolectricTestRunner::class)
class TvAppTest {
    private val device = Device("tv")
    private val host get() = device.host
    private val activity get() = device.controller!!.get()

    @After
    fun close() = device.close()

    /** A fresh launch, playing, with focus on the play button. */
    private fun start() {
        // The heart tracker lives across tests: forget hearts other tests sent for this show.
        AppGraph.hearts.update(OnAir(null, null, null))
        device.launch()
        assertTrue(device.until("Now spinning") && until("Stop"), "playing on a fresh launch")
        host.advance(300)
    }

    private fun shown(text: String) = host.texts().any { it.equals(text, ignoreCase = true) }
    private fun until(text: String): Boolean {
        repeat(160) { if (shown(text)) return true; device.settle(50) }
        return false
    }
    private fun ambient() = host.texts().any { it.endsWith("· ATOMIX RADIO UK") }
    private fun focused() = host.nodes().filter { it.focused }.map { it.text.uppercase() }
    private fun keys(vararg names: String) = names.map { device.key(it) }
    private fun keepScreenOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
    private fun schedule(): List<Show> = runBlocking { AppGraph.api.schedule() }
    private fun onAirDj(): String = runBlocking { AppGraph.api.nowPlaying() }!!.djName!!

    /** From the play button to a rail entry: Left lands on Listen, Down walks the rail. */
    private fun rail(downs: Int) {
        keys("DPAD_LEFT")
        repeat(downs) { keys("DPAD_DOWN") }
    }

    @Test
    fun freshLaunchPlaysKeepsTheScreenOnAndMediaKeysActOncePerPress() {
        start()
        assertTrue(keepScreenOn())
        // Each press (down and up) is consumed and acts once: a toggle acting twice would undo itself.
        assertEquals(listOf(true), keys("MEDIA_PLAY_PAUSE"))
        assertTrue(until("Listen live") && shown("Stopped"))
        assertFalse(keepScreenOn())
        // A held key repeats its down: only the first acts.
        assertTrue(activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 1)))
        assertTrue(shown("Stopped"))
        keys("HEADSETHOOK")
        assertTrue(until("Stop") && keepScreenOn())
        // Play while playing does nothing; pause and stop both stop.
        keys("MEDIA_PLAY")
        assertTrue(shown("Playing"))
        keys("MEDIA_PAUSE")
        assertTrue(until("Listen live"))
        keys("MEDIA_PLAY")
        assertTrue(until("Stop"))
        assertEquals(listOf(true), keys("MEDIA_STOP"))
        assertTrue(until("Listen live") && !keepScreenOn())
    }

    @Test
    fun ambientComesAfterThreeIdleMinutesWhilePlayingAndTheFirstKeyOnlyWakes() {
        start()
        val clock = listOf(Clock.System.now(), Clock.System.now() - 1.minutes).map(::formatTime)
        assertTrue(host.texts().any { it in clock }, "the clock shows the time")
        val dj = onAirDj().uppercase()
        val djs = { host.texts().count { it == dj } }
        val before = djs()
        host.advance(170_000, 5_000)
        assertFalse(ambient())
        host.advance(20_000, 5_000)
        assertTrue(ambient(), "ambient after three minutes")
        assertEquals(before + 1, djs(), "the ambient panel shows who is on")

        // Centre on the focused play button only wakes: playback goes on.
        keys("DPAD_CENTER")
        assertFalse(ambient())
        assertTrue(shown("Playing"))
        // So does play/pause; stop wakes and stops.
        host.advance(200_000, 5_000)
        assertTrue(ambient())
        keys("MEDIA_PLAY_PAUSE")
        assertFalse(ambient())
        assertTrue(shown("Playing"))
        host.advance(200_000, 5_000)
        assertTrue(ambient())
        keys("MEDIA_STOP")
        assertTrue(!ambient() && until("Listen live"))
        // Not while stopped.
        host.advance(200_000, 5_000)
        assertFalse(ambient())
    }

    @Test
    fun railFocusSelectsTheViewAndBackWalksOutToExit() {
        start()
        rail(1)
        assertTrue(shown("Who's on") && "SCHEDULE" in focused())
        keys("DPAD_DOWN")
        assertTrue(shown("Meet the DJs"))
        keys("DPAD_DOWN")
        assertTrue(shown("Request slip"))
        keys("DPAD_UP")
        assertTrue(shown("Meet the DJs"))

        // A DJ's detail, then Back: the detail closes, focus goes to the rail, Listen, exit.
        keys("DPAD_RIGHT", "DPAD_CENTER")
        assertTrue(shown("// Atomix resident"))
        host.back()
        assertFalse(shown("// Atomix resident"))
        assertTrue(shown("Meet the DJs") && "DJS" !in focused())
        host.back()
        assertTrue(shown("Meet the DJs") && "DJS" in focused())
        host.back()
        assertTrue(shown("Now spinning") && "LISTEN" in focused())
        assertFalse(activity.isFinishing)
        host.back()
        assertTrue(activity.isFinishing)
        assertTrue(until("Listen live"), "exit stops playback")
    }

    @Test
    fun listenSendsTheThreeHeartsWithTheirNotesAndGoesOffAir() {
        start()
        val dj = onAirDj()
        val show = schedule().first { it.isOnAt(Clock.System.now()) }
        assertTrue(shown(if (show.isPreRecorded) "On air now" else "Live now") && shown(dj))
        assertTrue(shown("Now spinning") && shown(show.showName!!))

        // Play toggle: Stop while playing, Listen live once stopped.
        keys("DPAD_CENTER")
        assertTrue(until("Listen live"))
        keys("DPAD_CENTER")
        assertTrue(until("Stop"))

        keys("DPAD_DOWN", "DPAD_RIGHT", "DPAD_CENTER")
        assertTrue(until("Heart sent for the track"))
        keys("DPAD_LEFT", "DPAD_CENTER")
        assertTrue(until("Heart sent to $dj"))
        keys("DPAD_UP", "DPAD_RIGHT", "DPAD_CENTER")
        assertTrue(until("$dj knows you're locked in") && shown("Locked in"))
        assertEquals(listOf("track", "dj", "lockedin"), device.station.hearts.map { it.target })
        // A sent heart is not sent again; one the station already has reads as sent.
        keys("DPAD_CENTER")
        AppGraph.hearts.update(OnAir(null, null, null))
        keys("DPAD_CENTER")
        assertTrue(until("You've already sent this heart. Thank you!"))
        assertEquals(3, device.station.hearts.size)

        // The DJ's name opens the DJ when the show has a profile.
        keys("DPAD_UP", "DPAD_CENTER")
        assertEquals(show.djProfileId != null, shown("// Atomix resident"))
        if (show.djProfileId != null) host.back()

        device.station.offline = true
        host.advance(30_000, 1_000)
        assertTrue(until("Off air"))
        assertFalse(shown("Heart the DJ"))
    }

    @Test
    fun upNextTilesOpenTheirDjOrTheSchedule() {
        start()
        val upcoming = schedule().filter { it.start > Clock.System.now() }.take(4)
        // A tile with a DJ profile, and one without if the next four shows have one.
        val picks = listOf(upcoming.indexOfFirst { it.djProfileId != null }, upcoming.indexOfFirst { it.djProfileId == null })
        for ((n, i) in picks.filter { it >= 0 }.withIndex()) {
            if (n > 0) { device.run("restart"); assertTrue(until("Stop")); host.advance(300) }
            val show = upcoming[i]
            // Down from the hearts lands on the tile below them; Left and Right move along.
            keys("DPAD_DOWN", "DPAD_DOWN")
            val at = upcoming.indexOfFirst { it.djName.uppercase() in focused() }
            repeat(i - at) { keys("DPAD_RIGHT") }
            repeat(at - i) { keys("DPAD_LEFT") }
            assertTrue(show.djName.uppercase() in focused())
            keys("DPAD_CENTER")
            if (show.djProfileId != null) {
                assertTrue(shown("// Atomix resident") && host.texts().count { it == show.djName.uppercase() } >= 2)
            } else {
                assertTrue(shown("Who's on"))
            }
        }
    }

    @Test
    fun scheduleChipsSelectTheirDayByFocusAndARowOpensItsDj() {
        start()
        rail(1)
        keys("DPAD_RIGHT", "DPAD_UP")
        assertEquals(listOf("TODAY"), focused())
        keys("DPAD_RIGHT")
        val tomorrow = localDate(Clock.System.now()).plus(DatePeriod(days = 1))
        assertTrue(shown(dayLong(tomorrow)), "the focused chip's day is listed")
        val shows = schedule().filter { localDate(it.start) == tomorrow }
        val row = shows.indexOfFirst { it.djProfileId != null }
        repeat(row + 1) { keys("DPAD_DOWN") }
        assertTrue(shows[row].djName.uppercase() in focused())
        keys("DPAD_CENTER")
        assertTrue(shown("// Atomix resident") && host.texts().count { it == shows[row].djName.uppercase() } >= 2)
    }

    @Test
    fun djDetailScrollsItsBioAndListensLive() {
        start()
        keys("MEDIA_STOP")
        rail(2)
        val names = runBlocking { AppGraph.api.djs() }.map { it.name.uppercase() }
        val cards = host.nodes().filter { it.text in names }.sortedBy { it.bounds.left }.map { it.text }
        assertEquals(names.toSet(), cards.toSet(), "a card for every DJ")
        keys("DPAD_RIGHT")
        repeat(cards.indexOf("AMA MENSAH")) { keys("DPAD_RIGHT") }
        keys("DPAD_CENTER")
        host.advance(100)
        assertTrue(until("Next on air") && shown("Soul") && shown("Breakfast with Ama · 06:00–10:00"))
        assertEquals(listOf("BACK"), focused())

        // Up into the long bio; Down scrolls it until its end, then moves on to the buttons.
        keys("DPAD_UP")
        assertTrue(focused().single().startsWith("AMA WAKES THE CITY UP"))
        var scrolls = 0
        while (focused().size == 1 && focused().single().startsWith("AMA WAKES")) {
            assertEquals(listOf(true), keys("DPAD_DOWN"))
            host.advance(500)
            scrolls++
        }
        assertTrue(scrolls >= 2, "the bio scrolled")
        assertEquals(listOf("LISTEN LIVE"), focused())

        keys("DPAD_CENTER")
        assertTrue(until("Playing"))
        assertFalse(shown("Listen live"))
        host.back()
        assertFalse(shown("Next on air"))
    }

    @Test
    fun shoutFieldsAreEditedWithTheRemoteCheckedSentAndRemembered() {
        start()
        rail(3)
        keys("DPAD_RIGHT", "DPAD_UP", "DPAD_UP", "DPAD_UP")
        val send = { keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER"); repeat(3) { keys("DPAD_UP") } }
        send()
        assertTrue(shown("Add your name first."))

        // Enter edits, Enter (Done) leaves; Centre edits, Back leaves without leaving the view.
        keys("ENTER"); host.type("Sam"); keys("ENTER")
        host.type("x")
        assertTrue(shown("Sam"))
        keys("DPAD_DOWN", "DPAD_CENTER"); host.type("@sam"); host.back()
        assertTrue(shown("@sam") && shown("Request slip"))
        keys("DPAD_UP")
        send()
        assertTrue(shown("Write a message first."))
        keys("DPAD_DOWN", "DPAD_DOWN", "DPAD_CENTER"); host.type("Hello studio"); host.back()

        // The send shows Sending… until the answer comes: none from a silent server, then the station's.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { silent ->
            AtomixConfig.baseUrl = "http://127.0.0.1:${silent.localPort}"
            keys("DPAD_DOWN", "DPAD_CENTER")
            assertTrue(shown("Sending…"))
        }
        assertTrue(device.until("Couldn't reach"))
        AtomixConfig.baseUrl = device.station.baseUrl
        keys("DPAD_CENTER")
        assertTrue(until("Sent! It's on the studio screen."))
        assertEquals("Sam|Hello studio|@sam", device.station.messages.single().let { "${it.name}|${it.message}|${it.contact}" })
        assertEquals("Sam" to "@sam", AppGraph.prefs.senderName to AppGraph.prefs.senderContact)
    }
}

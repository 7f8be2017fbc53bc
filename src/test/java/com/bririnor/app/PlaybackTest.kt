/*
 * Drives the phone app through the Device harness under Robolectric, tapping on-screen labels and
 * polling the rendered texts until the expected one appears. The first test plays and stops the
 * stream from the Listen screen and from the mini player, then sets the station's outage flag and
 * expects a try-again label. The second points the stream at a local socket that never answers, so
 * playback stays in its tuning-in state until a tap stops it.
 */
package com.bririnor.app

import device.Device
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.test.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The phone app plays and stops the stream through AndroidRadioPlayer and RadioService. */
@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val device = Device("phone")

    @After
    fun close() = device.close()

    /** Waits until [text] is on screen as it is (the button's label, upper-cased by its font style). */
    private fun shows(text: String): Boolean {
        // Polls every 50 ms of settled device time for up to eight seconds of wall-clock time, so
        // a missing label fails the assertion instead of hanging.
        val end = System.currentTimeMillis() + 8000
        while (System.currentTimeMillis() < end) {
            if (text in device.host.texts()) return true
            device.settle(50)
        }
        return false
    }

    private fun tapMiniPlayerButton() {
        // The caption tells which of the mini player's two states is showing; first() fails if
        // neither is on screen.
        val caption = device.host.nodes().first { it.text == "NOW PLAYING · UK" || it.text == "TAP PLAY TO LISTEN" }
        // The button is hit at a fixed density-scaled distance in from the right screen edge,
        // level with the caption's centre.
        device.host.tapAt(device.host.width - 39 * device.host.density, caption.bounds.center.y)
    }

    @Test
    fun listenLiveAndTheMiniPlayerPlayAndStopTheStreamAndAStreamThatCantOpenShowsTryAgain() {
        device.launch()
        assertTrue(shows("LISTEN LIVE"))
        device.host.tap("LISTEN LIVE")
        assertTrue(shows("STOP"))
        assertTrue(device.notifications().isNotEmpty())

        device.host.tap("SCHEDULE")
        assertTrue(shows("NOW PLAYING · UK"))
        tapMiniPlayerButton()
        assertTrue(shows("TAP PLAY TO LISTEN"))
        tapMiniPlayerButton()
        assertTrue(shows("NOW PLAYING · UK"))
        tapMiniPlayerButton()
        assertTrue(shows("TAP PLAY TO LISTEN"))

        // With the outage set, leaving for LISTEN and tapping LISTEN LIVE again must surface the
        // error label.
        device.station.outage = true
        device.host.tap("LISTEN")
        device.host.tap("LISTEN LIVE")
        assertTrue(shows("TRY AGAIN"))
    }

    @Test
    fun aStreamStillOpeningShowsTuningInAndATapThenStopsIt() {
        device.launch()
        assertTrue(shows("LISTEN LIVE"))
        // Port 0 takes a free port, and nothing ever accepts or answers on it, so the player never
        // gets data and stays opening.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { silent ->
            AppGraph.prefs.streamUrl = "http://127.0.0.1:${silent.localPort}/live.mp3"
            device.host.tap("LISTEN LIVE")
            assertTrue(shows("TUNING IN…"))
            device.host.tap("TUNING IN…")
            assertTrue(shows("LISTEN LIVE"))
        }
    }
}

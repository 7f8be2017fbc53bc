/*
 * Drives the phone app's MainActivity under Robolectric through the Device helper, reading the
 * Compose screen as texts and acting on it with taps, swipes and typed keys. The station's
 * switches (outage, offline, refusal, trackTitle) steer what the app's requests get back, while
 * helpers fetch the station's JSON directly, so the assertions follow the data it serves rather
 * than fixed values. Every test launches the app itself, but AppGraph and AtomixConfig are shared
 * across tests, so a test that depends on their state resets it first.
 */
package com.bririnor.app.ui

import android.content.Intent
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import com.bririnor.app.AppGraph
import com.bririnor.app.OnAir
import com.bririnor.app.data.AtomixConfig
import device.Device
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URL
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.plus
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The phone app's jobs, run from MainActivity against the station stand-in as a user runs them. */
@RunWith(RobolectricTestRunner::class)
class PhoneJobsTest {
    private val device = Device("phone")
    private val host get() = device.host

    @After
    fun close() {
        // Two tests point the app at a silent socket; restoring the station's URL here keeps a
        // failing test from leaving later tests aimed at a closed port.
        AtomixConfig.baseUrl = device.station.baseUrl
        device.close()
    }

    /**
     * A case-blind substring match, so "Up next " finds the longer line that starts with it.
     */
    private fun shown(text: String) = host.texts().any { it.contains(text, ignoreCase = true) }

    /** Scrolls the screen (up, or back down) until [text] is on it. */
    private fun scrollTo(text: String, back: Boolean = false) {
        // Up to ten 450 px drags, stopping as soon as the text appears; with back the finger moves
        // down, scrolling the content up. The assertion after the loop reports text that never
        // appeared.
        repeat(10) { if (shown(text)) return; if (back) host.swipe(200f, 200f, 200f, 650f) else host.swipe(200f, 650f, 200f, 200f) }
        assertTrue(shown(text), "$text on screen")
    }

    /**
     * A 500 px drag down from near the top, the pull gesture that reloads the screen.
     */
    private fun pullToRefresh() = host.swipe(200f, 200f, 200f, 700f)

    /**
     * host.tap returns false when no node matches, so the assertion makes a missing label fail
     * right at the tap.
     */
    private fun tap(text: String) = assertTrue(host.tap(text), "$text tapped")

    /**
     * Takes the next recorded started intent from the shadow application; only an ACTION_VIEW
     * intent counts, and its data string is the opened link, else null.
     */
    private fun opened(): String? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        ?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    private fun nowPlaying() = Json.parseToJsonElement(URL("${device.station.baseUrl}/api/schedule").readText())
        .jsonObject["nowPlaying"]!!.jsonObject

    private fun postHeart(target: String) {
        // Sends a heart to the station directly, not through the app, so the app's own send later
        // meets a server that already has it.
        val c = URL("${device.station.baseUrl}/api/studio-messages/heart").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write("""{"target":"$target"}""".toByteArray()) }
        assertEquals(200, c.responseCode)
    }

    /** Characters as one key event, the way Android delivers text with no key of its own. */
    @Suppress("DEPRECATION")
    private fun typeAtOnce(text: String) {
        // An ACTION_MULTIPLE event carrying the whole string, which the host turns into typed
        // characters, so thousands arrive in one dispatch instead of a key event each.
        device.controller!!.get().dispatchKeyEvent(KeyEvent(SystemClock.uptimeMillis(), text, KeyCharacterMap.VIRTUAL_KEYBOARD, 0))
    }

    @Test
    fun unreachableStationThenPullToRefreshLoadsListen() {
        // Set before launch so that the very first load fails.
        device.station.outage = true
        device.launch()
        assertTrue(shown("Couldn't reach Atomix Radio. Pull down to try again."))
        device.station.outage = false
        pullToRefresh()
        val np = nowPlaying()
        val dj = np["djName"]!!.jsonPrimitive.content
        assertTrue(device.until(dj), "on-air DJ $dj")
        assertFalse(shown("Couldn't reach"))
        assertTrue(shown(np["title"]!!.jsonPrimitive.content))
        // The state "live" reads "Live now"; any other state reads "On air now".
        assertTrue(shown(if (np["state"]!!.jsonPrimitive.content == "live") "Live now" else "On air now"))
        assertTrue(shown("Up next "))
        scrollTo("Full schedule →")
        assertTrue(shown("Who's next"))
        host.advance(500)
        tap("Full schedule →")
        assertTrue(shown("Who's on") && shown("Today"))

        tap("LISTEN")
        // Going off air after Listen is showing checks that a refresh replaces the hearts with the
        // off-air state.
        device.station.offline = true
        pullToRefresh()
        assertTrue(device.until("Off air"))
        assertFalse(shown("I'm locked in"))
    }

    @Test
    fun heartsSendFailFillAndFollowWhatIsOnAir() {
        // The heart tracker outlives a test; an empty OnAir forgets hearts sent by earlier tests.
        AppGraph.hearts.update(OnAir(null, null, null))
        device.launch()
        val dj = nowPlaying()["djName"]!!.jsonPrimitive.content
        assertTrue(device.until(dj))

        // A station that takes the request and never answers, then hangs up.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { silent ->
            AtomixConfig.baseUrl = "http://127.0.0.1:${silent.localPort}"
            // The one-slot backlog lets the connection open while nothing reads it, so the app
            // stays at Sending…; accept().close() then hangs up and the send fails.
            tap("the DJ")
            assertTrue(shown("Sending…"))
            silent.accept().close()
        }
        assertTrue(device.until("Couldn't reach Atomix Radio. Check your connection."))
        // Back to the real station so the retry reaches it.
        AtomixConfig.baseUrl = device.station.baseUrl
        tap("the DJ")
        assertTrue(device.until("Heart sent to $dj"))

        // Already sent from elsewhere: the server's 429 fills the button.
        postHeart("lockedin")
        // The station already has this heart from postHeart, so the app's send is refused and the
        // button reads as sent.
        tap("I'm locked in")
        assertTrue(device.until("You've already sent this heart"))
        tap("SCHEDULE")
        tap("LISTEN")
        // After leaving Listen and returning, the locked-in heart shows as filled and is no longer
        // offered.
        assertTrue("LOCKED IN" in host.texts() && !shown("I'm locked in"))
        tap("the DJ")
        device.settle(500)
        // The settle gives any request time to land; the DJ count stays 1 because a sent heart is
        // not sent again.
        assertEquals(1, device.station.hearts.count { it.target == "dj" })

        tap("the track")
        assertTrue(device.until("Heart sent for the track"))
        // A new track title makes the track heart sendable again, which brings the track count to
        // 2.
        device.station.trackTitle = "Another Tune"
        pullToRefresh()
        assertTrue(device.until("Another Tune"))
        tap("the track")
        assertTrue(device.until("Heart sent for the track"))
        assertEquals(2, device.station.hearts.count { it.target == "track" })
    }

    @Test
    fun shoutTheStudio() {
        device.launch()
        scrollTo("Send it")
        tap("Send it")
        assertTrue(host.typeInto("Your name", "Sam"))
        tap("Send it")
        device.settle(300)
        // Settling 300 ms before checking shows that no message reached the station, not merely
        // that none has arrived yet.
        assertTrue(device.station.messages.isEmpty(), "Send is off while the message is blank")

        assertTrue(host.typeInto("Message", "Big up the drive"))
        device.station.refusal = "Messages are closed tonight."
        tap("Send it")
        assertTrue(device.until("Messages are closed tonight."))
        device.station.refusal = null
        tap("Send it")
        assertTrue(device.until("Sent! Thanks for getting in touch."))
        // The placeholder being visible means the message field was emptied after sending.
        assertTrue(shown("Big up everyone locked in…"), "the message field is empty again")
        assertEquals("Sam" to "Big up the drive", device.station.messages.single().let { it.name to it.message })

        // The caps: a character past 80 (name), 40 (contact) or 2000 (message) is refused.
        assertTrue(host.typeInto("Sam", "x"))
        // Worked caps: "Sam" plus the "x" typed above is 4 characters, 76 more make 80, and the
        // "y" is the 81st and refused; the contact is "@" plus 39 h for 40, and the message "m"
        // plus 1999 for 2000.
        typeAtOnce("x".repeat(76))
        host.type("y")
        assertTrue(host.typeInto("So the DJ knows it's you", "@"))
        typeAtOnce("h".repeat(39))
        host.type("h")
        assertTrue(host.typeInto("Big up everyone", "m"))
        typeAtOnce("m".repeat(1999))
        host.type("n")
        val name = "Sam" + "x".repeat(77)
        val contact = "@" + "h".repeat(39)
        assertTrue(shown(name) && !shown(name + "y") && shown(contact) && !shown(contact + "h"))
        assertTrue(host.texts().any { it == "m".repeat(2000) })

        scrollTo("07700 900123")
        tap("07700 900123")
        // The local number with its leading 0 opens as a wa.me link in international form.
        assertEquals("https://wa.me/447700900123", opened())

        device.run("restart")
        scrollTo("Send it")
        // After the restart the name and contact come back from prefs.
        assertTrue(shown(name) && shown(contact), "name and contact remembered")
    }

    @Test
    fun scheduleDaysBellsAndOpeningADj() {
        device.launch()
        tap("SCHEDULE")
        val today = localDate(Clock.System.now())
        val tomorrow = today.plus(DatePeriod(days = 1))
        assertTrue("TODAY" in host.texts() && dayShort(tomorrow) in host.texts())
        // The y of the chip row; the horizontal swipes below run along that row.
        val chips = host.nodes().first { it.text == "TODAY" }.bounds.center.y
        repeat(3) { host.swipe(380f, chips, 20f, chips) }
        assertTrue(dayShort(today.plus(DatePeriod(days = 13))) in host.texts())
        // After three swipes to the end, the day 13 days ahead is listed and the 14th is not, so
        // the row ends at day 13.
        assertFalse(dayShort(today.plus(DatePeriod(days = 14))) in host.texts())
        tap(dayShort(today.plus(DatePeriod(days = 13))))
        assertTrue(shown(dayLong(today.plus(DatePeriod(days = 13)))))
        // Swiping back brings tomorrow's chip onto the screen again.
        repeat(3) { host.swipe(20f, chips, 380f, chips) }

        tap(dayShort(tomorrow))
        assertTrue(shown(dayLong(tomorrow)))
        val shows = runBlocking { AppGraph.api.schedule() }.filter { localDate(it.start) == tomorrow }
        assertTrue(shown(shows.first().djName))
        tap("Remind me")
        assertTrue(shown("Reminders on"))
        // Remind me stores the show's djKey in favourites; tapping again empties the set.
        assertEquals(setOf(shows.first().djKey), AppGraph.prefs.favourites.value)
        tap("Reminders on")
        assertTrue(AppGraph.prefs.favourites.value.isEmpty())

        val withProfile = shows.first { it.djProfileId != null }
        tap(withProfile.djName)
        // Opening a DJ is confirmed by the profile's "// resident" line, with the name and a Back
        // button.
        assertTrue(device.until("// resident") && shown(withProfile.djName) && shown("Back"))
    }

    @Test
    fun djsDetailLinksAndNavigation() {
        device.launch()
        assertFalse(shown("Tap play to listen"), "no mini player on Listen")
        tap("DJS")
        assertTrue(shown("The crew") && shown("Kofi B") && shown("Next: "))
        assertTrue(shown("Tap play to listen"), "mini player away from Listen")
        tap("Kofi B")
        assertTrue(device.until("// resident") && "KOFI B" in host.texts())
        tap("Remind me")
        // The favourite is kept under the DJ's profile key, dj-kofi for Kofi B.
        assertTrue(shown("Reminders on") && AppGraph.prefs.isFavourite("dj-kofi"))
        scrollTo("Two decades behind the decks")
        scrollTo("SoundCloud")
        tap("SoundCloud")
        assertEquals("https://soundcloud.com/kofi-b", opened())
        // The first upcoming show is read from the station's DJ endpoint, so the scroll target
        // matches what the detail lists.
        val upcoming = Json.parseToJsonElement(URL("${device.station.baseUrl}/api/public/djs/dj-kofi").readText())
            .jsonObject["upcomingShows"]!!.jsonArray.first().jsonObject["showName"]!!.jsonPrimitive.content
        scrollTo(upcoming)
        scrollTo("Back", back = true)
        tap("Back")
        assertTrue(shown("The crew") && shown("Reminders on"))

        tap("Tap play to listen")
        // Tapping the mini player returns to Listen, where the mini player is hidden again.
        assertTrue(shown("Listen live") && !shown("Tap play to listen"))
        tap("DJS")
        tap("Lena Frost")
        assertTrue(device.until("// resident") && "LENA FROST" in host.texts())
        host.back()
        assertTrue(shown("The crew"))
        host.back()
        assertTrue(shown("Listen live"))
        assertFalse(device.controller!!.get().isFinishing)
        host.back()
        // Back walks out one level at a time, detail, then the DJ list, then Listen; only the last
        // press finishes the activity.
        assertTrue(device.controller!!.get().isFinishing)
    }
}

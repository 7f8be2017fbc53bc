/*
 * Exercises AtomixApi against a local StationServer. Before each test the server starts,
 * AtomixConfig.baseUrl is pointed at it, and only then is a fresh client built. Read calls
 * (schedule, djs, dj, nowPlaying, streamUrl) are checked for sort order, time window, absolute
 * image URLs and how missing fields map to null. Write calls check that studio messages are
 * trimmed and capped and that hearts return their subject or a HeartException. The server's
 * outage, offline and trackTitle fields switch its answers partway through a test.
 */
package com.bririnor.app.data

import com.sun.net.httpserver.HttpServer
import io.ktor.client.plugins.ClientRequestException
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.runBlocking
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import station.StationServer

// Under Robolectric as in the app: with android-all on the plain class path, Ktor's probe for
// android.os.Build fails outside a sandbox.
@RunWith(RobolectricTestRunner::class)
class AtomixApiTest {
    private lateinit var server: StationServer
    private lateinit var api: AtomixApi

    @BeforeTest fun start() {
        server = StationServer.start()
        AtomixConfig.baseUrl = server.baseUrl
        api = AtomixApi()
    }

    @AfterTest fun stop() = server.stop()

    /**
     * first() throws if nothing is on air; the schedule test's count of exactly one show on now
     * guards that.
     */
    private suspend fun onAirNow() = api.schedule().first { it.isOnAt(Clock.System.now()) }

    @Test fun scheduleIsSortedCoversNowAndTheComingTwoWeeks() = runBlocking<Unit> {
        val now = Clock.System.now()
        val shows = api.schedule()
        assertEquals(shows.sortedBy { it.start }, shows)
        // Exactly one show covers the present moment, so there are no gaps or overlaps at now.
        assertEquals(1, shows.count { it.isOnAt(now) })
        assertTrue(shows.any { it.start > now + 1.days })
        // Every show starts within the next 15 days and has a positive length.
        assertTrue(shows.all { it.start < now + 15.days && it.end > it.start })
        assertTrue(shows.all { it.imageUrl!!.startsWith(server.baseUrl + "/img/") })
        // A show whose DJ has no profile is keyed by name.
        assertTrue(shows.any { it.djProfileId == null && it.djKey == "name:night shift" })
    }

    @Test fun djsAreSortedByNameWithAbsoluteImagesAndMissingLinksAsNull() = runBlocking<Unit> {
        val djs = api.djs()
        assertEquals(djs.map { it.name }.sortedBy { it.lowercase() }, djs.map { it.name })
        assertTrue(djs.all { it.imageUrl!!.startsWith(server.baseUrl) })
        val lena = djs.first { it.id == "dj-lena" }
        assertNull(lena.instagram)
        assertNull(lena.soundcloud)
    }

    @Test fun djReturnsTheProfileAndItsUpcomingShowsAnd404sForAnUnknownId() = runBlocking<Unit> {
        val (dj, shows) = api.dj("dj-max")
        assertEquals("DJ Max", dj.name)
        assertTrue(shows.isNotEmpty())
        assertEquals(shows.sortedBy { it.start }, shows)
        // Only upcoming shows are returned, since each ends after now, and each carries the DJ's
        // name and profile id.
        assertTrue(shows.all { it.djName == "DJ Max" && it.djProfileId == "dj-max" && it.end > Clock.System.now() })
        // An unknown id surfaces as Ktor's ClientRequestException with status 404, not as a null
        // or empty result.
        val e = assertFailsWith<ClientRequestException> { api.dj("nobody") }
        assertEquals(404, e.response.status.value)
    }

    @Test fun nowPlayingFollowsTheShowOnAirAndTheStationState() = runBlocking<Unit> {
        val show = onAirNow()
        // The raw title keeps the "(live)" suffix while the cleaned title drops it.
        server.trackTitle = "Sunrise (live)"
        val np = assertNotNull(api.nowPlaying())
        assertEquals(show.djName, np.djName)
        assertEquals("Sunrise", np.title)
        assertEquals("Sunrise (live)", np.rawTitle)
        // isLive is the opposite of whether the show on air is pre-recorded.
        assertEquals(!show.isPreRecorded, np.isLive)
        assertTrue(np.online)
        // Going offline still yields a record, now marked not online.
        server.offline = true
        assertFalse(api.nowPlaying()!!.online)
    }

    @Test fun streamUrlPointsAtTheStation() = runBlocking<Unit> {
        assertTrue(api.streamUrl().startsWith(server.baseUrl))
    }

    @Test fun studioMessageIsSentTrimmedAndCapped() = runBlocking<Unit> {
        // A null return means success. The name and message are trimmed, the 50-character contact
        // is stored cut to 40 characters, and the source is recorded as app.
        assertNull(api.sendStudioMessage("  Sam ", " Play some jungle ", "x".repeat(50)))
        val stored = server.messages.single()
        assertEquals("Sam", stored.name)
        assertEquals("Play some jungle", stored.message)
        assertEquals(40, stored.contact!!.length)
        assertEquals("app", stored.source)
    }

    @Test fun studioMessageErrorsCarryTheServerMessageOrAGenericOne() = runBlocking<Unit> {
        // A 4xx with a JSON message.
        assertEquals("Please tell us your name.", api.sendStudioMessage(" ", "Hello"))
        // An error body that isn't JSON.
        server.outage = true
        // An error body that is not JSON gets the generic message, and nothing is stored.
        assertEquals("Couldn't send your message. Please try again.", api.sendStudioMessage("Sam", "Hello"))
        assertTrue(server.messages.isEmpty())
    }

    @Test fun readCallsThrowOnAnErrorStatus() = runBlocking<Unit> {
        server.outage = true
        // Read calls throw on an error status rather than returning empty lists or null.
        assertFailsWith<Exception> { api.schedule() }
        assertFailsWith<Exception> { api.nowPlaying() }
    }

    @Test fun heartReturnsTheSubjectAndARepeatIsAlreadySent() = runBlocking<Unit> {
        val dj = onAirNow().djName
        // Success returns the subject, here the on-air DJ's name, and the empty contact is stored
        // as null.
        assertEquals(dj, api.sendHeart(HeartTarget.Dj, "Sam", "").getOrThrow())
        assertNull(server.hearts.single().contact)
        // A second heart to the same target fails with a HeartException flagged alreadySent.
        val again = api.sendHeart(HeartTarget.Dj).exceptionOrNull()
        assertTrue((again as HeartException).alreadySent)
        // Another target is a heart of its own.
        assertEquals(dj, api.sendHeart(HeartTarget.LockedIn).getOrThrow())
    }

    @Test fun heartFailureWithoutJsonIsNotAlreadySent() = runBlocking<Unit> {
        server.outage = true
        // A failure without a JSON body is not flagged alreadySent and carries the generic heart
        // message.
        val e = api.sendHeart(HeartTarget.Track).exceptionOrNull() as HeartException
        assertFalse(e.alreadySent)
        assertEquals("Couldn't send your heart. Please try again.", e.message)
    }

    @Test fun aSuccessfulHeartWithoutASubjectIsEmpty() = runBlocking<Unit> {
        // A bare server on a free port answers every path with an empty JSON object. A successful
        // heart with no subject field therefore yields an empty string.
        val bare = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                ex.responseHeaders.set("Content-Type", "application/json")
                ex.sendResponseHeaders(200, 2)
                ex.responseBody.use { it.write("{}".toByteArray()) }
            }
            start()
        }
        try {
            AtomixConfig.baseUrl = "http://127.0.0.1:${bare.address.port}"
            assertEquals("", AtomixApi().sendHeart(HeartTarget.Dj).getOrThrow())
        } finally {
            bare.stop(0)
        }
    }
}

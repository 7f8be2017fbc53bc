package com.bririnor.app

import androidx.media3.common.MimeTypes
import com.google.android.gms.cast.CastReceiver
import com.google.android.gms.cast.framework.CastContext
import device.Device
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The header's Cast button hands RadioService's playback to the Cast receiver and back. */
@RunWith(RobolectricTestRunner::class)
class CastTest {
    private var device: Device? = null

    @After
    fun close() { device?.close() }

    private fun start(mode: String) = Device(mode).also { device = it }

    @Test
    fun castPlaysOnTheReceiverTheAppDrivesItAndDisconnectingPausesThePhone() {
        val d = start("phone").launch()
        val stream = "${d.station.baseUrl}/stream/live.mp3"
        assertTrue(d.until("Listen live"))
        d.host.tap("Cast")
        d.settle()
        val session = d.session()
        assertTrue(CastReceiver.isPlaying)
        assertEquals(stream, CastReceiver.uri)
        assertEquals(MimeTypes.AUDIO_MPEG, CastReceiver.mimeType)
        assertEquals(CastReceiver.mediaItem, session.currentMediaItem)
        assertTrue("STOP" in d.host.texts())

        d.host.tap("STOP")
        d.settle(500)
        assertFalse(CastReceiver.playWhenReady)
        d.host.tap("LISTEN LIVE")
        d.settle()
        assertTrue(CastReceiver.isPlaying)
        assertEquals("http", CastReceiver.metadata!!.artworkUri!!.scheme)

        d.host.tap("Stop casting")
        d.settle()
        assertFalse(CastReceiver.isConnected)
        assertFalse(session.playWhenReady)
        assertEquals(stream, session.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertNull(session.currentMediaItem!!.localConfiguration!!.mimeType)
        assertTrue("LISTEN LIVE" in d.host.texts())
    }

    @Test
    fun anAacStreamIsCastAsAacAndArtworkOtherThanTheWebsIsLeftOut() {
        val d = start("phone").launch()
        assertTrue(d.until("Listen live")) // the app has taken the station's stream URL
        AppGraph.prefs.streamUrl = "${d.station.baseUrl}/stream/live.AAC?bitrate=128"
        d.host.tap("Cast")
        d.settle()
        assertEquals(MimeTypes.AUDIO_AAC, CastReceiver.mimeType)
        assertNull(CastReceiver.metadata!!.artworkUri) // nothing polled yet: only the bundled art
    }

    @Test
    fun aTvBuildsNoCastPlayer() {
        val d = start("tv")
        val session = d.session()
        session.play()
        d.settle()
        CastContext.getSharedInstance(d.context).sessionManager.startSession(CastReceiver)
        d.settle(500)
        assertNull(CastReceiver.mediaItem)
        assertTrue(session.isPlaying)
    }
}

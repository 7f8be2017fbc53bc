package com.bririnor.app

import device.Device
import java.net.URL
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val device = Device("phone")

    @After
    fun close() = device.close()

    @Test
    fun startsOnTheListenScreenWithTheOnAirDj() {
        device.launch()
        val np = Json.parseToJsonElement(URL("${device.station.baseUrl}/api/schedule").readText())
        val dj = np.jsonObject["nowPlaying"]!!.jsonObject["djName"]!!.jsonPrimitive.content
        assertTrue(device.until(dj), "on-air DJ $dj shown")
        val texts = device.host.texts().map { it.lowercase() }
        assertTrue(texts.any { "live" in it || "on air" in it })
        assertTrue("listen live" in texts)
    }
}

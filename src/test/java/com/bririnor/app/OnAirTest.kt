/*
 * Checks how OnAir.of merges the now-playing record with the scheduled show into a show id, DJ
 * name and raw title: the now-playing DJ wins, the show fills gaps, and off-schedule playback
 * drops the show id.
 */
package com.bririnor.app

import com.bririnor.app.data.NowPlaying
import com.bririnor.app.data.Show
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Instant

class OnAirTest {
    private val show = Show("s1", "Ama", null, null, "dj-ama", null, Instant.fromEpochSeconds(0), Instant.fromEpochSeconds(3600), false)
    private fun np(dj: String?, offSchedule: Boolean = false) =
        NowPlaying(djName = dj, title = "Song", artworkUrl = null, isLive = true, online = true, offSchedule = offSchedule, rawTitle = "DJ - Song")

    @Test fun nowPlayingWinsOverTheSchedule() {
        assertEquals(OnAir("s1", "Max", "DJ - Song"), OnAir.of(np("Max"), show))
        // A null now-playing DJ falls back to the show's DJ, yet the raw title still comes from
        // now-playing.
        assertEquals(OnAir("s1", "Ama", "DJ - Song"), OnAir.of(np(null), show))
    }

    @Test fun withoutNowPlayingTheShowDecides() {
        assertEquals(OnAir("s1", "Ama", null), OnAir.of(null, show))
        assertEquals(OnAir(null, null, null), OnAir.of(null, null))
    }

    @Test fun offScheduleHasNoShow() {
        assertEquals(OnAir(null, "Max", "DJ - Song"), OnAir.of(np("Max", offSchedule = true), show))
    }
}

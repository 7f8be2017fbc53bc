/*
 * Checks the pure mapping helpers: track-title cleaning, station-time parsing, the show, DJ and
 * now-playing DTO conversions, and the DJ key. The base URL is reset before every test because the
 * mappers resolve relative image paths against it.
 */
package com.bririnor.app.data

import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours
import kotlin.time.Instant

class ModelsTest {
    @BeforeTest fun base() { AtomixConfig.baseUrl = "https://station.example" }

    @Test fun cleanTrackTitleRejectsFillerFileNamesAndStationTitles() {
        // Titles that are blank, placeholders, date stamps, file names, the station's own name, or
        // just "(live)" all map to null.
        listOf(null, "  ", "Unknown", "atomix radio", "20251201-060003", "mix.MP3", "Atomix Radio - Replay", "(live)")
            .forEach { assertNull(cleanTrackTitle(it, null), "for $it") }
    }

    @Test fun cleanTrackTitleTidiesRealTitles() {
        assertEquals("Artist - Song", cleanTrackTitle(" Artist - Song ", null))
        // A double dash becomes a middle dot and a trailing "(live)" is dropped.
        assertEquals("A · B", cleanTrackTitle("A -- B (live)", null))
        // A leading "DJ - " prefix that matches the DJ name passed in is stripped.
        assertEquals("Sunrise", cleanTrackTitle("DJ Max - Sunrise", "DJ Max"))
        // Nothing would be left, so the DJ name stays.
        assertEquals("DJ Max", cleanTrackTitle("DJ Max", "DJ Max"))
    }

    @Test fun stationInstantReadsLondonTimeAndTreats24AsNextMidnight() {
        // Times are read in London time, so 12:00 is 11:00 UTC in summer and 12:00 UTC in winter.
        // A date that carries a midnight time part still takes the separate time.
        assertEquals(Instant.parse("2025-06-01T11:00:00Z"), stationInstant("2025-06-01", "12:00"))
        assertEquals(Instant.parse("2025-01-15T12:00:00Z"), stationInstant("2025-01-15T00:00:00", "12:00"))
        // 24:00 equals 00:00 on the following day.
        assertEquals(stationInstant("2025-06-02", "00:00"), stationInstant("2025-06-01", "24:00"))
    }

    /**
     * slot builds a show on one fixed day with blank DJ and show names, an empty genre and the
     * given times and images.
     */
    private fun slot(start: String, end: String, image: String? = null, djImage: String? = null) = ScheduleShowDto(
        id = "s", djName = " ", showName = " ", genre = "", image = image, djImage = djImage,
        date = "2025-06-01", startTime = start, endTime = end,
    ).toShow()

    @Test fun aShowOverMidnightEndsTheNextDay() {
        // An end earlier than the start rolls over to the next day, so 22:00 to 02:00 lasts 4
        // hours. An end equal to the start means a full 24 hours.
        val late = slot("22:00", "02:00")
        assertEquals(Instant.parse("2025-06-01T21:00:00Z"), late.start)
        assertEquals(4.hours, late.end - late.start)
        assertEquals(2.hours, slot("22:00", "24:00").let { it.end - it.start })
        assertEquals(24.hours, slot("10:00", "10:00").let { it.end - it.start })
    }

    @Test fun scheduleMapperBlanksAndImages() {
        val show = slot("10:00", "12:00", djImage = "/img/dj.png")
        // A blank DJ name falls back to the station name, while a blank show name and genre become
        // null.
        assertEquals("Atomix Radio", show.djName)
        assertNull(show.showName)
        assertNull(show.genre)
        assertEquals("https://station.example/img/dj.png", show.imageUrl)
        // The show's own image beats the DJ image, and relative paths are made absolute against
        // baseUrl. With neither image the URL is null.
        assertEquals("https://cdn.example/s.png", slot("10:00", "12:00", "https://cdn.example/s.png", "/img/dj.png").imageUrl)
        assertNull(slot("10:00", "12:00").imageUrl)
    }

    @Test fun djMapperBlanksAndImages() {
        // The bio is trimmed, and a blank genre and empty links become null. A non-blank link such
        // as mixcloud keeps its surrounding spaces.
        val dj = DjDto("d", "Ama", image = "/img/a.png", bio = "  Hi  ", genre = " ", instagram = "", mixcloud = " m ").toDj()
        assertEquals("https://station.example/img/a.png", dj.imageUrl)
        assertEquals("Hi", dj.bio)
        assertNull(dj.genre)
        assertNull(dj.instagram)
        assertEquals(" m ", dj.mixcloud)
        // A blank bio and a blank image both become null, while an absolute http image is kept as
        // given.
        assertNull(DjDto("d", bio = "  ", image = " ").toDj().let { it.bio ?: it.imageUrl })
        assertEquals("http://x/a.png", DjDto("d", image = "http://x/a.png").toDj().imageUrl)

        val show = DjShowDto("o", showName = "", date = "2025-06-01", startTime = "10:00", endTime = "11:00").toShow(dj)
        // A DJ's show takes its name, profile id and image from the DJ, and an empty show name
        // stays empty rather than null.
        assertEquals(listOf("Ama", "", "d", dj.imageUrl), listOf(show.djName, show.showName, show.djProfileId, show.imageUrl))
    }

    @Test fun nowPlayingMapper() {
        // State LIVE and status online give live and online. rawTitle is the trimmed input, and
        // title also loses the DJ prefix.
        val np = NowPlayingDto(title = " DJ Max - Sunrise ", artwork = "/a.png", state = "LIVE", djName = "DJ Max", status = "online").toNowPlaying()
        assertEquals("Sunrise", np.title)
        assertEquals("DJ Max - Sunrise", np.rawTitle)
        assertEquals("https://station.example/a.png", np.artworkUrl)
        assertTrue(np.isLive && np.online)
        // State replay and status Offline give neither live nor online, and blank fields become
        // null. A DTO with no fields at all still counts as online.
        val off = NowPlayingDto(djName = " ", title = " ", state = "replay", status = "Offline").toNowPlaying()
        assertNull(off.djName ?: off.title ?: off.rawTitle ?: off.artworkUrl)
        assertFalse(off.isLive || off.online)
        assertTrue(NowPlayingDto().toNowPlaying().online)
    }

    @Test fun djKeyPrefersTheProfileId() {
        // A profile id is used as is. Without one, the key is "name:" plus the trimmed,
        // lower-cased name.
        assertEquals("p1", djKeyFor("p1", "Ama"))
        assertEquals("name:ama", djKeyFor(null, " Ama "))
    }
}

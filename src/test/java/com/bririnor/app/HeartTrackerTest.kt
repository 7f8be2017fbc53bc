package com.bririnor.app

import com.bririnor.app.data.HeartTarget
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

class HeartTrackerTest {
    private var now = Instant.fromEpochSeconds(1_000_000)
    private val tracker = HeartTracker { now }
    private val onAir = OnAir("s1", "Ama", "Sunrise")

    @Test fun djHeartFollowsTheDj() {
        tracker.markSent(HeartTarget.Dj, onAir)
        assertTrue(tracker.isSent(HeartTarget.Dj, onAir.copy(showId = "s2", track = null)))
        val before = tracker.changes.value
        assertFalse(tracker.isSent(HeartTarget.Dj, onAir.copy(djName = "Max")))
        assertEquals(before + 1, tracker.changes.value)
        // The stale record is gone, so the old DJ is not lit again.
        assertFalse(tracker.isSent(HeartTarget.Dj, onAir))
    }

    @Test fun lockedInFollowsTheShowOrElseTheDj() {
        tracker.markSent(HeartTarget.LockedIn, onAir)
        assertTrue(tracker.isSent(HeartTarget.LockedIn, onAir.copy(djName = "Max")))
        assertFalse(tracker.isSent(HeartTarget.LockedIn, onAir.copy(showId = "s2")))
        tracker.markSent(HeartTarget.LockedIn, onAir.copy(showId = null))
        assertTrue(tracker.isSent(HeartTarget.LockedIn, OnAir(null, "Ama", null)))
    }

    @Test fun trackHeartFollowsTheTrackOrElseTheDj() {
        tracker.markSent(HeartTarget.Track, onAir)
        assertFalse(tracker.isSent(HeartTarget.Track, onAir.copy(track = "Sunset")))
        tracker.markSent(HeartTarget.Track, onAir.copy(track = null))
        assertTrue(tracker.isSent(HeartTarget.Track, OnAir("s9", "Ama", null)))
    }

    @Test fun trackHeartExpiresAfterSevenAndAHalfMinutes() {
        tracker.markSent(HeartTarget.Track, onAir)
        now += 449.seconds
        assertTrue(tracker.isSent(HeartTarget.Track, onAir))
        now += 1.seconds
        assertFalse(tracker.isSent(HeartTarget.Track, onAir))
        // Only track hearts expire.
        tracker.markSent(HeartTarget.Dj, onAir)
        now += 3600.seconds
        assertTrue(tracker.isSent(HeartTarget.Dj, onAir))
    }

    @Test fun noKeyStoresNothing() {
        tracker.markSent(HeartTarget.Dj, onAir)
        val before = tracker.changes.value
        tracker.markSent(HeartTarget.Dj, OnAir("s1", null, null))
        assertEquals(before, tracker.changes.value)
        assertTrue(tracker.isSent(HeartTarget.Dj, onAir))
    }

    @Test fun updateClearsEveryStaleHeart() {
        HeartTarget.entries.forEach { tracker.markSent(it, onAir) }
        tracker.update(OnAir("s2", "Max", "Other"))
        assertTrue(HeartTarget.entries.none { tracker.isSent(it, onAir) })
    }
}

/*
 * Keeps one record per target holding the key it was loved under and the time. markSent stores
 * that record, and isSent compares it with the current OnAir. When the record is stale, isSent
 * removes it and bumps the counter, so a read can change state. update runs that check over every
 * target.
 */
package com.bririnor.app

import com.bririnor.app.data.HeartTarget
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Remembers which targets are already loved on this device and derives each
 * target's identity from what is on the air, so a heart stays lit only for as
 * long as its key still matches the current [OnAir]. Track hearts also expire
 * after [TRACK_RESET].
 */
class HeartTracker(private val clock: () -> Instant = { Clock.System.now() }) {

    private data class Sent(val key: String, val at: Instant)

    private val sent = mutableMapOf<HeartTarget, Sent>()

    private val _changes = MutableStateFlow(0)

    /** Bumped on every insertion and removal, so observers recompute. */
    val changes: StateFlow<Int> = _changes.asStateFlow()

    fun isSent(target: HeartTarget, onAir: OnAir): Boolean {
        val record = sent[target] ?: return false
        /**
         * Stale when the stored key differs from the current one, and a null current key always
         * differs. Track hearts also go stale once 7.5 minutes or more have passed since the mark.
         */
        val stale = (target == HeartTarget.Track && clock() - record.at >= TRACK_RESET) ||
            record.key != keyFor(target, onAir)
        if (!stale) return true
        sent.remove(target)
        _changes.value++
        return false
    }

    fun markSent(target: HeartTarget, onAir: OnAir) {
        // If no key can be derived, this returns before storing, leaving any earlier record and
        // the counter untouched.
        sent[target] = Sent(keyFor(target, onAir) ?: return, clock())
        _changes.value++
    }

    /** Clears every heart that no longer matches what is on the air. */
    fun update(onAir: OnAir) {
        HeartTarget.entries.forEach { isSent(it, onAir) }
    }

    private fun keyFor(target: HeartTarget, onAir: OnAir): String? = when (target) {
        // The show, or the DJ when there is no show.
        HeartTarget.LockedIn -> onAir.showId?.let { "show:$it" } ?: onAir.djName?.let { "dj:$it" }
        HeartTarget.Dj -> onAir.djName
        // The track itself, or the DJ if the track title isn't known yet.
        HeartTarget.Track -> onAir.track ?: onAir.djName?.let { "dj:$it" }
    }

    companion object {
        // A track heart expires after this long, even while the key still matches.
        val TRACK_RESET = 7.5.minutes
    }
}

/*
 * Merges the now-playing data and the scheduled show into one OnAir value, whose fields
 * HeartTracker turns into heart keys.
 */
package com.bririnor.app

import com.bririnor.app.data.NowPlaying
import com.bririnor.app.data.Show

/**
 * What is on the air right now, as one thing: the show id, who is playing, and
 * the track. The unit a heart targets — when it moves, any heart aimed at the
 * old one no longer describes what is on the air.
 */
data class OnAir(val showId: String?, val djName: String?, val track: String?) {
    companion object {
        fun of(np: NowPlaying?, show: Show?): OnAir = OnAir(
            // Off-schedule means no show id either.
            showId = show.takeUnless { np?.offSchedule == true }?.id,
            // The now-playing DJ wins over the scheduled one.
            djName = np?.djName ?: show?.djName,
            track = np?.rawTitle,
        )
    }
}

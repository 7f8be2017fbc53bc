/*
 * Turns the schedule, the favourite DJs and the lead time into the reminders that should be set.
 */
package com.bririnor.app.reminders

import com.bririnor.app.data.Show
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

object ReminderPlanner {
    /**
     * One reminder for each show of a favourite DJ (matched on [Show.djKey]) that has not started
     * by [now], due [leadMinutes] before its start. A reminder whose due time is already past is
     * dropped. Sorted by due time.
     */
    fun plan(schedule: List<Show>, favourites: Set<String>, leadMinutes: Int, now: Instant): List<Reminder> =
        schedule
            .filter { it.djKey in favourites && it.start > now }
            .map { Reminder(it.id, it.djKey, it.djName, it.showName, it.start, it.start - leadMinutes.minutes) }
            .filter { it.due >= now }
            .sortedBy { it.due }
}

/*
 * One planned reminder: which show it is for, whose show it is, when the show starts and when the
 * reminder fires.
 */
package com.bririnor.app.reminders

import kotlin.time.Instant

data class Reminder(
    /** The show's id; also the reminder's id, so a show has at most one reminder. */
    val showId: String,
    val djKey: String,
    val djName: String,
    val showName: String?,
    val start: Instant,
    /** When the reminder fires: the lead time before [start]. */
    val due: Instant,
)

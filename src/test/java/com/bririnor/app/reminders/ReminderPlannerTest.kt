/*
 * Tests ReminderPlanner.plan as a pure function of the schedule, the favourite keys, the lead
 * minutes and a fixed now. It should return one reminder per matching show, ordered by due time.
 */
package com.bririnor.app.reminders

import com.bririnor.app.data.Show
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

class ReminderPlannerTest {
    private val now = Instant.parse("2026-03-02T12:00:00Z")

    /**
     * Each show lasts an hour from startIn minutes after now. A null profile makes it match by its
     * name key instead.
     */
    private fun show(id: String, startIn: Int, profile: String?, name: String = "DJ $id") =
        Show(id, name, null, null, profile, null, now + startIn.minutes, now + (startIn + 60).minutes, false)

    @Test
    fun oneReminderPerComingShowOfAFavouriteLeadMinutesBeforeItInDueOrder() {
        val schedule = listOf(
            show("late", 600, "dj-max"),
            show("other", 100, "dj-ama"),
            show("soon", 120, "dj-max"),
            show("named", 300, null, "Night Shift"),
        )
        // "other" drops out because dj-ama is not a favourite, and "named" matches through
        // name:night shift. Each reminder falls due 15 minutes before its show, so 120 gives 105.
        val plan = ReminderPlanner.plan(schedule, setOf("dj-max", "name:night shift"), 15, now)
        assertEquals(listOf("soon", "named", "late"), plan.map { it.showId })
        assertEquals(listOf(105, 285, 585).map { now + it.minutes }, plan.map { it.due })
    }

    @Test
    fun showsStartedAndRemindersWhoseTimeHasPassedAreDropped() {
        val schedule = listOf(
            show("on-air", -30, "dj-max"),
            show("starting", 0, "dj-max"),
            show("too-close", 10, "dj-max"),
            show("due-now", 15, "dj-max"),
        )
        // A reminder stays only if its due time is not before now. The show starting in 15 minutes
        // is due exactly now and stays, while the one starting in 10 minutes was due 5 minutes ago
        // and goes.
        assertEquals(listOf("due-now"), ReminderPlanner.plan(schedule, setOf("dj-max"), 15, now).map { it.showId })
    }
}

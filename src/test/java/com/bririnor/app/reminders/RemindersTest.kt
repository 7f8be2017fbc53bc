/*
 * Runs the reminder feature end to end on the phone Device: the DJ page's bell, the alarms that
 * mirror the plan, the notification an alarm posts, the Reminders tab and its lead-time buttons,
 * and restarts with and without a working station. Expected reminders are computed by running
 * ReminderPlanner on the station's own schedule with the stored favourites and lead time. They are
 * then compared with the AlarmManager shadow's alarms, keyed by show id.
 */
package com.bririnor.app.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import com.bririnor.app.AppGraph
import com.bririnor.app.MainActivity
import com.bririnor.app.ui.formatTime
import com.bririnor.app.ui.relativeWhen
import device.Device
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The reminders as a user runs them on the phone: bell, alarm, the Reminders tab, a restart. */
@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val device = Device("phone")
    private val alarmManager = device.context.getSystemService(AlarmManager::class.java)!!

    @After
    fun close() = device.close()

    /** The alarms set: show id to trigger time. */
    private fun alarms(): Map<String, Long> = shadowOf(alarmManager).scheduledAlarms.associate {
        // Each alarm is keyed by the show id extra of its pending intent; the !! fails the test if
        // an alarm lacks one.
        shadowOf(it.operation).savedIntent.getStringExtra(ReminderReceiver.EXTRA_SHOW_ID)!! to it.triggerAtMs
    }

    /** The reminders the station's schedule gives for the favourites and lead time stored. */
    private fun planned(): List<Reminder> = ReminderPlanner.plan(
        runBlocking { AppGraph.api.schedule() }, AppGraph.prefs.favourites.value,
        AppGraph.prefs.leadMinutes.value, Clock.System.now(),
    )

    /**
     * The alarms must match the plan exactly: the same show ids, each triggering at its due time
     * in epoch milliseconds.
     */
    private fun Map<String, Long>.of(plan: List<Reminder>) = assertEquals(plan.associate { it.showId to it.due.toEpochMilliseconds() }, this)

    /** DJ Max has a show every night, so there is always one coming. */
    private fun bellDjMax() {
        device.launch()
        device.host.tap("DJS")
        assertTrue(device.until("DJ Max"))
        device.host.tap("DJ Max")
        assertTrue(device.until("REMIND ME"))
        device.host.tap("REMIND ME")
    }

    /**
     * The row label the tab shows for a reminder, upper-cased to match the on-screen text.
     */
    private fun reminderRow(r: Reminder) = "REMINDER ${relativeWhen(r.due, Clock.System.now())}".uppercase()

    @Test
    fun bellMakesAFavouriteAsksForNotificationsAndMirrorsThePlanIntoAlarms() {
        bellDjMax()
        // The bell stores DJ Max's profile id as the only favourite and asks for
        // POST_NOTIFICATIONS.
        assertEquals(setOf("dj-max"), AppGraph.prefs.favourites.value)
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS),
            shadowOf(device.controller!!.get()).lastRequestedPermission?.requestedPermissions?.toList())
        val plan = planned()
        assertTrue(plan.isNotEmpty())
        alarms().of(plan)

        device.host.advance(500) // a second tap on the same spot, a moment later
        // Tapping the bell again, now labelled REMINDERS ON, clears every alarm.
        device.host.tap("REMINDERS ON")
        assertEquals(emptyMap(), alarms())
    }

    @Test
    fun anAlarmPostsANotificationNamingTheDjThatOpensTheApp() {
        bellDjMax()
        val first = planned().first()
        // The time passed is the gap from now to one minute after the first reminder is due.
        device.clock(first.due.toEpochMilliseconds() - System.currentTimeMillis() + 60_000)

        // Exactly one notification is on the reminder channel, and its title names the DJ and the
        // show's start time.
        val n = shadowOf(device.context.getSystemService(NotificationManager::class.java)).allNotifications
            .single { it.channelId == ReminderReceiver.CHANNEL_ID }
        assertEquals("DJ Max is on at ${formatTime(first.start)}", n.extras.getCharSequence("android.title").toString())
        // generateSequence drains the started activities until it reaches null, and one of them
        // must be MainActivity.
        n.contentIntent.send()
        val started = generateSequence { shadowOf(device.context as android.app.Application).nextStartedActivity }
        assertTrue(started.any { it.component?.className == MainActivity::class.java.name })
    }

    @Test
    fun theTabSaysHowToAddAFavouriteThenListsTheRemindersAndTheLeadTimeReplans() {
        device.launch()
        device.host.tap("REMINDERS")
        // With no favourites yet, the tab shows a hint instead of rows.
        assertTrue(device.until("Tap a bell"))

        bellDjMax()
        device.host.tap("REMINDERS")
        assertTrue(device.until(reminderRow(planned().first())))
        // Choosing 30 min stores the lead and replans. The rows and alarms follow, with every
        // reminder due exactly 30 minutes before its show.
        device.host.tap("30 MIN")
        assertEquals(30, AppGraph.prefs.leadMinutes.value)
        val plan = planned()
        assertTrue(device.until(reminderRow(plan.first())))
        alarms().of(plan)
        assertTrue(plan.all { it.start.toEpochMilliseconds() - it.due.toEpochMilliseconds() == 30 * 60_000L })
    }

    @Test
    fun favouritesAndLeadSurviveARestartAndAreReplannedAfterTheNextLoadOnly() {
        bellDjMax()
        device.host.tap("REMINDERS")
        device.host.tap("60 MIN")
        // Snapshot of the alarms after the lead is set to 60 minutes.
        val set = alarms()

        // A restart whose load fails leaves the alarms as they were.
        device.station.outage = true
        device.run("restart")
        assertEquals(set, alarms())

        // Alarms lost (as on a reboot) come back after the next successful load.
        alarmManager.cancelAll()
        device.station.outage = false
        device.run("restart")
        // Both the favourite and the 60-minute lead must come back from storage after the restart.
        assertEquals(setOf("dj-max"), AppGraph.prefs.favourites.value)
        assertEquals(60, AppGraph.prefs.leadMinutes.value)
        alarms().of(planned())
        device.host.tap("REMINDERS")
        assertTrue(device.until(reminderRow(planned().first())))
    }
}

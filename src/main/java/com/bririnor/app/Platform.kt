/*
 * The shared UI gets one Platform and reaches playback, the permission prompt and reminder
 * scheduling through it.
 */
package com.bririnor.app

import com.bririnor.app.reminders.Reminder

/** Platform services used by the shared UI. */
interface Platform {
    val player: RadioPlayer
    /** Asks for permission to post notifications. */
    fun requestNotificationPermission()
    /** Mirrors the desired alarms into the OS scheduler. */
    fun scheduleReminders(reminders: List<Reminder>)
}

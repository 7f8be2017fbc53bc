/*
 * Gives the TV build a Platform that uses the given player and turns notification permission and
 * reminder scheduling into no-ops.
 */
package com.bririnor.app.tv

import com.bririnor.app.AndroidRadioPlayer
import com.bririnor.app.Platform
import com.bririnor.app.reminders.Reminder

internal class TvPlatform(
    override val player: AndroidRadioPlayer,
) : Platform {
    override fun requestNotificationPermission() = Unit
    override fun scheduleReminders(reminders: List<Reminder>) = Unit
}

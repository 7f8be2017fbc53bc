/*
 * The phone app's Platform: the player is an AndroidRadioPlayer bound to RadioService, the
 * notification permission is asked of the activity, and reminders become AlarmManager alarms that
 * wake reminders.ReminderReceiver.
 */
package com.bririnor.app

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.bririnor.app.reminders.Reminder
import com.bririnor.app.reminders.ReminderReceiver

class AndroidPlatform(private val activity: Activity) : Platform {
    private val context: Context = activity.applicationContext

    override val player: AndroidRadioPlayer = AndroidRadioPlayer(activity)

    /** Asks only on Android 13 and later, and only while the permission is not granted. */
    override fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return
        activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQUEST_NOTIFICATIONS)
    }

    /**
     * Sets one alarm per reminder at its due time, and cancels the alarms of an earlier call that
     * this list no longer holds. The ids set are kept in SharedPreferences, so the alarms of an
     * earlier run of the app are cancelled too.
     */
    override fun scheduleReminders(reminders: List<Reminder>) {
        val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE)
        val wanted = reminders.map { it.showId }.toSet()
        for (id in store.getStringSet(KEY_IDS, emptySet()).orEmpty() - wanted) {
            val pending = alarmIntent(id) {}
            alarms.cancel(pending)
            pending.cancel()
        }
        // Exact alarms need the user's grant from Android 12; without it the alarm may come late.
        val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarms.canScheduleExactAlarms()
        for (r in reminders) {
            val pending = alarmIntent(r.showId) {
                putExtra(ReminderReceiver.EXTRA_SHOW_ID, r.showId)
                putExtra(ReminderReceiver.EXTRA_DJ_NAME, r.djName)
                putExtra(ReminderReceiver.EXTRA_SHOW_NAME, r.showName)
                putExtra(ReminderReceiver.EXTRA_START, r.start.toEpochMilliseconds())
            }
            val at = r.due.toEpochMilliseconds()
            if (exact) alarms.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
            else alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending)
        }
        store.edit().putStringSet(KEY_IDS, wanted).apply()
    }

    /** The broadcast for one reminder; its request code is stable per show id. */
    private fun alarmIntent(id: String, extras: Intent.() -> Unit): PendingIntent =
        PendingIntent.getBroadcast(
            context, id.hashCode(),
            Intent(context, ReminderReceiver::class.java).apply(extras),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    private companion object {
        const val REQUEST_NOTIFICATIONS = 1
        const val STORE = "reminder_alarms"
        const val KEY_IDS = "scheduled_ids"
    }
}

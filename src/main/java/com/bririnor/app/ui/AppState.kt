/*
 * Keeps the radio app's Compose-observed state and the selectors derived from it. refresh fetches
 * the schedule and DJ list in parallel, re-plans reminders, and stores a stream URL if one
 * resolves. It also refreshes the now-playing title in a separate coroutine. tick loops in the
 * caller's coroutine, advancing now every 30 seconds so the show selectors recompute against the
 * clock. Favourite and lead-time changes write to prefs and then reschedule reminders through the
 * platform.
 */
package com.bririnor.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bririnor.app.AppGraph
import com.bririnor.app.Platform
import com.bririnor.app.data.AtomixApi
import com.bririnor.app.data.Dj
import com.bririnor.app.data.NowPlaying
import com.bririnor.app.data.Prefs
import com.bririnor.app.data.rethrowIfCancelled
import com.bririnor.app.data.Show
import com.bririnor.app.reminders.Reminder
import com.bririnor.app.reminders.ReminderPlanner

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/**
 * The shared view-model: holds live data and derived selectors.
 */
class AppState(val platform: Platform, private val scope: CoroutineScope) {
    private val api: AtomixApi = AppGraph.api
    val prefs: Prefs = AppGraph.prefs

    /**
     * Private setters: only refresh changes schedule and djs, and only tick changes now.
     */
    var schedule by mutableStateOf<List<Show>>(emptyList())
        private set
    var djs by mutableStateOf<List<Dj>>(emptyList())
        private set
    var nowPlaying by mutableStateOf<NowPlaying?>(null)
        private set
    var loading by mutableStateOf(false)
        private set
    var error by mutableStateOf<String?>(null)
        private set
    var now by mutableStateOf(Clock.System.now())
        private set

    /** Bottom-nav tab. */
    var tab by mutableStateOf(Tab.Listen)

    /** Id of a DJ profile requested for opening (see `openDj`); the screen consumes it. */
    var openDjId by mutableStateOf<String?>(null)

    fun refresh() {
        scope.launch {
            loading = true
            error = null
            try {
                // coroutineScope makes a failure in either request cancel the other and reach the
                // catch below. Because schedule is assigned before djs is awaited, a DJ failure
                // can leave a new schedule paired with the old DJ list.
                coroutineScope {
                    val sched = async { api.schedule() }
                    val djList = async { api.djs() }
                    schedule = sched.await()
                    djs = djList.await()
                }
                // Reached only after both lists have arrived, so any failure skips re-planning
                // reminders.
                syncReminders()
            } catch (e: Throwable) {
                rethrowIfCancelled(e)
                error = "Couldn't reach Atomix Radio. Pull down to try again."
            } finally {
                loading = false
            }

            // The stream URL is optional: a failure is logged and ignored, and prefs are only
            // written when it actually resolved.
            val resolved = try {
                api.streamUrl()
            } catch (e: Throwable) {
                // ensureActive rethrows if this coroutine was cancelled, so cancellation is not
                // swallowed and logged as a request failure.
                currentCoroutineContext().ensureActive()
                println("Atomix: request failed: $e")
                null
            }
            resolved?.let { prefs.streamUrl = it }
        }
        // Now-Playing is independent of the schedule.
        scope.launch { updateNowPlaying() }
    }

    /** Drive "now" + the now-playing title on a 30-second beat. */
    suspend fun tick() {
        // Never returns, so the caller stops it by cancelling its coroutine, which takes effect at
        // delay.
        while (true) {
            delay(30_000)
            now = Clock.System.now()
            updateNowPlaying()
        }
    }

    private suspend fun updateNowPlaying() {
        // Isolated so a failed request never kills the caller.
        val next = try {
            api.nowPlaying()
        } catch (e: Throwable) {
            currentCoroutineContext().ensureActive()
            println("Atomix: request failed: $e")
            null
        }
        // A failed request keeps the previous title instead of clearing it.
        if (next != null) nowPlaying = next
    }

    fun toggleFavourite(djKey: String) {
        val was = prefs.isFavourite(djKey)
        prefs.toggleFavourite(djKey)
        // Permission is requested only when a DJ becomes a favourite, not when one is removed.
        if (!was) platform.requestNotificationPermission()
        syncReminders()
    }

    fun setLead(minutes: Int) {
        prefs.setLeadMinutes(minutes)
        syncReminders()
    }

    fun syncReminders() {
        // Skipped before the first successful load, so the platform is never handed reminders
        // planned from an empty schedule.
        if (schedule.isEmpty()) return
        platform.scheduleReminders(upcomingReminders())
    }

    /**
     * Uses the live clock rather than now, which can lag by up to 30 seconds.
     */
    fun upcomingReminders(): List<Reminder> =
        ReminderPlanner.plan(schedule, prefs.favourites.value, prefs.leadMinutes.value, Clock.System.now())

    // ----- selectors -----

    fun getCurrentShow(): Show? = schedule.firstOrNull { it.isOnAt(now) }

    /**
     * Returns the first match in list order, which is the soonest upcoming show only if the
     * schedule is sorted by start.
     */
    fun getNextShow(): Show? =
        schedule.firstOrNull { it.start > now }

    /**
     * end > now also matches a show that is on air, so during a live set this returns that set
     * rather than the DJ's next one.
     */
    fun nextShowFor(djKey: String): Show? =
        schedule.firstOrNull { it.djKey == djKey && it.end > now }

    fun nextShowFor(dj: Dj): Show? = nextShowFor(dj.id)

    /** Request that a DJ profile open. Stores the id for the screen to consume; null is ignored
     * so callers can pass it unconditionally. */
    fun openDj(id: String?) {
        if (id == null) return
        openDjId = id
    }

    /**
     * Defaults to the ticking now, but callers can test any other instant.
     */
    fun isLiveNow(at: Instant = now): Boolean = schedule.any { it.isOnAt(at) }
}

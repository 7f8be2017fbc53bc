/*
 * Tracks the heart button state for each target on the TV screen and sends hearts asynchronously.
 * send() checks shown() to skip duplicates, marks the target Sending, and calls the API on the
 * given scope. It then stores Sent or Failed, and shown() merges this local map with
 * AppGraph.hearts.
 */
package com.bririnor.app.tv

import androidx.compose.runtime.mutableStateMapOf
import com.bririnor.app.AppGraph
import com.bririnor.app.OnAir
import com.bririnor.app.data.HeartException
import com.bririnor.app.data.HeartTarget
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Per-target heart state, reset when the target's key (show, DJ or track) changes. */
private class TvHearts(private val scope: CoroutineScope) {
    /**
     * Each value pairs the key it was recorded under with the state.
     */
    val local = mutableStateMapOf<HeartTarget, Pair<String?, HeartUi>>()

    private fun uiKey(t: HeartTarget, oa: OnAir): String? = when (t) {
        HeartTarget.Dj -> oa.djName
        HeartTarget.Track -> oa.track
        HeartTarget.LockedIn -> oa.showId ?: oa.djName
    }

    fun shown(t: HeartTarget, oa: OnAir): HeartUi {
        val (key, stored) = local[t] ?: (null to HeartUi.Idle)
        // A stored state counts only while its key matches, so Sending for track A reads as Idle
        // once track B plays.
        var ui = if (key == uiKey(t, oa)) stored else HeartUi.Idle
        // A send recorded in AppGraph.hearts always shows as Sent, keeping any local message.
        if (AppGraph.hearts.isSent(t, oa)) return (ui as? HeartUi.Sent) ?: HeartUi.Sent("")
        if (ui is HeartUi.Sent) ui = HeartUi.Idle
        return ui
    }

    fun send(t: HeartTarget, oa: OnAir) {
        val current = shown(t, oa)
        // Nothing is sent when no DJ is on air, a send is in flight, or the heart was already
        // sent.
        if (oa.djName == null || current == HeartUi.Sending || current is HeartUi.Sent) return
        val uk = uiKey(t, oa)
        local[t] = uk to HeartUi.Sending
        scope.launch {
            // Any non-cancellation failure is reported as a connection problem.
            val result = try {
                AppGraph.api.sendHeart(t, AppGraph.prefs.senderName, AppGraph.prefs.senderContact)
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope stops the coroutine instead of showing an
                // error.
                throw e
            } catch (e: Exception) {
                Result.failure(Exception("Couldn't reach Atomix Radio. Check your connection."))
            }
            val ui = result.fold(
                onSuccess = { from ->
                    val label = from.ifBlank { "the DJ" }
                    HeartUi.Sent(
                        when (t) {
                            HeartTarget.Dj -> "Heart sent to $label"
                            HeartTarget.Track -> "Heart sent for the track"
                            HeartTarget.LockedIn -> "${from.ifBlank { "The DJ" }} knows you're locked in"
                        },
                    )
                },
                onFailure = { e ->
                    if (e is HeartException && e.alreadySent) HeartUi.Sent(e.message ?: "")
                    else HeartUi.Failed(e.message ?: "Couldn't send your heart.")
                },
            )
            // Only Sent outcomes are recorded, so a Failed heart can be retried.
            if (ui is HeartUi.Sent) AppGraph.hearts.markSent(t, oa)
            // Stored under the key taken at launch, so shown() ignores a result that arrives after
            // the target changed.
            local[t] = uk to ui
        }
    }
}

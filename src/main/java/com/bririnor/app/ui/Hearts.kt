/*
 * Renders three heart controls for what is on air: a full-width locked-in button, and chips for
 * the DJ and the track. Each control sends its heart through AppGraph.api. Each target keeps its
 * own remembered HeartState, which goes back to Idle when its key changes. HeartTracker's record
 * of what was already sent is laid over that state, so a heart stays filled across recompositions.
 * A tap sets Sending, launches the request, maps the result to Sent or Failed, records Sent in the
 * tracker and writes the new state back. The first non-blank note among the three states is shown
 * under the buttons.
 */
package com.bririnor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.bririnor.app.AppGraph
import com.bririnor.app.HeartTracker
import com.bririnor.app.OnAir
import com.bririnor.app.data.HeartException
import com.bririnor.app.data.HeartTarget
import com.bririnor.app.data.rethrowIfCancelled

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Heart buttons for the DJ and the track, plus the "I'm locked in" button. */
@Composable
fun HeartButtons(onAir: OnAir) {
    val tracker: HeartTracker = AppGraph.hearts
    // Collecting the tracker's change flow makes this composable recompose whenever the tracker
    // emits, for example after markSent.
    val trackerState by tracker.changes.collectAsState()
    // Re-evaluate the sent state every 15 seconds while the buttons are on screen.
    val ticker = remember { mutableStateOf(0) }
    // The loop ends only when the composable leaves the composition and the effect is cancelled.
    // Each increment changes state that shown reads, so tracker.isSent is asked again.
    LaunchedEffect(Unit) { while (true) { delay(15_000); ticker.value++ } }

    // The locked-in state is keyed on the show id, or on the DJ name when there is no id. The same
    // DJ starting a new show id therefore gets a fresh Idle button.
    val key = onAir.showId ?: onAir.djName
    val lockState = remember(key) { mutableStateOf<HeartState>(HeartState.Idle) }
    // The DJ heart resets when the DJ name changes, and the track heart resets when onAir.track
    // changes.
    val djState = remember(onAir.djName) { mutableStateOf<HeartState>(HeartState.Idle) }
    val trackState = remember(onAir.track) { mutableStateOf<HeartState>(HeartState.Idle) }
    val scope = rememberCoroutineScope()

    // If the tracker reports the target sent for this onAir, a local Sent is kept with its note,
    // and any other state becomes Sent with a blank note. If the target is not sent, a stale local
    // Sent drops back to Idle, while Sending and Failed pass through.
    fun shown(target: HeartTarget, current: HeartState): HeartState {
        // Reading both values here ties every shown call to them, so a change in either one reruns
        // the check.
        @Suppress("UNUSED_EXPRESSION") trackerState; ticker.value
        return if (tracker.isSent(target, onAir)) (current as? HeartState.Sent) ?: HeartState.Sent("") else
            if (current is HeartState.Sent) HeartState.Idle else current
    }

    // Sending is set before the coroutine starts, and the controls refuse clicks while Sending.
    // This keeps a quick second tap from launching a duplicate request.
    fun send(target: HeartTarget, set: (HeartState) -> Unit) {
        set(HeartState.Sending)
        // The coroutine lives in rememberCoroutineScope, so if HeartButtons leaves the composition
        // it is cancelled and set may never run.
        scope.launch {
            // A thrown error means the request never got through.
            val r = try {
                AppGraph.api.sendHeart(target, AppGraph.prefs.senderName, AppGraph.prefs.senderContact)
            } catch (e: Throwable) {
                rethrowIfCancelled(e)
                // Every other throwable becomes a failure with a fixed connection message, so the
                // thrown error's own text is never shown.
                Result.failure(Exception("Couldn't reach Atomix Radio. Check your connection."))
            }
            // On success the returned name goes into the message, and a blank name falls back to
            // "the DJ" or "The DJ". The track message does not use it.
            val next = r.fold(
                onSuccess = { liked ->
                    HeartState.Sent(
                        when (target) {
                            HeartTarget.Dj -> "Heart sent to ${liked.ifBlank { "the DJ" }}"
                            HeartTarget.Track -> "Heart sent for the track"
                            HeartTarget.LockedIn -> "${liked.ifBlank { "The DJ" }} knows you're locked in"
                        }
                    )
                },
                onFailure = { e ->
                    when (e) {
                        is HeartException -> {
                            // An alreadySent HeartException counts as Sent, so the control fills
                            // and the tracker records it. A null message gives a blank note, which
                            // the note line skips.
                            if (e.alreadySent) HeartState.Sent(e.message.orEmpty()) else HeartState.Failed(e.message ?: "Couldn't send your heart.")
                        }
                        else -> HeartState.Failed(e.message ?: "Couldn't send your heart.")
                    }
                }
            )
            // Only Sent is recorded, so a failed target stays tappable and can be retried.
            if (next is HeartState.Sent) tracker.markSent(target, onAir)
            set(next)
        }
    }

    val locked = shown(HeartTarget.LockedIn, lockState.value)
    val djHeart = shown(HeartTarget.Dj, djState.value)
    val trackHeart = shown(HeartTarget.Track, trackState.value)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // All three controls are dimmed and unclickable while onAir.djName is null.
        LockedInButton(locked, enabled = onAir.djName != null) {
            send(HeartTarget.LockedIn) { lockState.value = it }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            HeartChip("the DJ", djHeart, enabled = onAir.djName != null) {
                send(HeartTarget.Dj) { djState.value = it }
            }
            HeartChip("the track", trackHeart, enabled = onAir.djName != null) {
                send(HeartTarget.Track) { trackState.value = it }
            }
        }

        // List order decides which note wins: locked-in, then DJ, then track. For example, a
        // failed DJ heart and a track Sent with a note show only the DJ failure. Idle, Sending and
        // blank Sent notes give nothing, and then no text is drawn.
        val note = listOf(locked, djHeart, trackHeart).firstNotNullOfOrNull { st ->
            when (st) {
                is HeartState.Failed -> st.note
                is HeartState.Sent -> st.note.takeIf { it.isNotBlank() }
                else -> null
            }
        }
        note?.let { Mono(it, color = Locked.ink, size = 12.sp) }
    }
}

@Composable
private fun HeartChip(label: String, state: HeartState, enabled: Boolean, onClick: () -> Unit) {
    val sent = state is HeartState.Sent
    // The chip accepts clicks only when it is enabled, not Sending and not Sent, so a sent heart
    // cannot be sent again from here.
    val modifier = Modifier
        .alpha(if (enabled) 1f else 0.4f)
        .clip(RoundedCornerShape(50))
        .background(if (sent) Locked.ink else Locked.lilac)
        .border(2.dp, Locked.ink, RoundedCornerShape(50))
        .clickable(enabled = enabled && state !is HeartState.Sending && !sent) { onClick() }
        .padding(horizontal = 14.dp, vertical = 8.dp)
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(if (sent) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, null, Modifier.size(18.dp),
            tint = if (sent) Locked.pink else Locked.ink)
        Spacer(Modifier.width(6.dp))
        // While Sending, the label text is replaced; the filled heart and the cream-on-ink colours
        // mark Sent.
        Text(if (state is HeartState.Sending) "Sending…" else label,
            color = if (sent) Locked.cream else Locked.ink, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun LockedInButton(state: HeartState, enabled: Boolean, onClick: () -> Unit) {
    val sent = state is HeartState.Sent
    // This uses the same click rule as HeartChip, on a full-width button with 8 dp corners instead
    // of a pill shape.
    val modifier = Modifier
        .fillMaxWidth()
        .alpha(if (enabled) 1f else 0.4f)
        .clip(RoundedCornerShape(8.dp))
        .background(if (sent) Locked.ink else Locked.lilac)
        .border(2.dp, Locked.ink, RoundedCornerShape(8.dp))
        .clickable(enabled = enabled && !sent && state !is HeartState.Sending) { onClick() }
        .padding(horizontal = 0.dp, vertical = 10.dp)
    Row(
        modifier,
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(if (sent) Icons.Filled.Lock else Icons.Outlined.Lock, null, Modifier.size(20.dp),
            tint = if (sent) Locked.lilac else Locked.ink)
        Spacer(Modifier.width(8.dp))
        // Sending takes priority over Sent when choosing the label, and any other state shows the
        // invitation.
        Display(
            when {
                state is HeartState.Sending -> "Locking in…"
                sent -> "Locked in"
                else -> "I'm locked in"
            },
            size = 20.sp, color = if (sent) Locked.cream else Locked.ink,
        )
    }
}

/** Tracks a heart send as idle, in flight, or finished with a note. */
private sealed interface HeartState {
    data object Idle : HeartState
    data object Sending : HeartState
    data class Sent(val note: String) : HeartState
    data class Failed(val note: String) : HeartState
}

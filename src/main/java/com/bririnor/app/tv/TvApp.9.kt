/*
 * Renders a TV shout-out screen with two parts: a left column of headline and contact text, and a
 * tilted blue request slip holding name, contact and message fields, a send button and a status
 * line. The name and contact fields start from the values in AppGraph.prefs, and the message
 * starts empty. Each piece of state is kept both as a MutableState holder and as a delegated
 * variable. The composable reads the delegated values, while the click handler passes the holders
 * to submitShout, which reads and updates them.
 */
package com.bririnor.app.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bririnor.app.AppGraph
import com.bririnor.app.ui.AppState
import com.bririnor.app.ui.DisplayStack
import com.bririnor.app.ui.Locked

// Shout-out form: sender fields, the send button and a status line.
@Composable
private fun ShoutView(state: AppState) {
    val scope = rememberCoroutineScope()
    // The holder is kept so submitShout can reach it. Because of remember, prefs are read only on
    // first composition, so later pref changes do not reset a field the viewer is editing.
    val nameState = remember { mutableStateOf(AppGraph.prefs.senderName) }
    var name by nameState
    val contactState = remember { mutableStateOf(AppGraph.prefs.senderContact) }
    var contact by contactState
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    // It is read-only here; only submitShout, which receives sendState, can move it out of Idle.
    val sendState = remember { mutableStateOf(SendState.Idle) }
    val send by sendState
    // The note is also written only through noteState by submitShout; an empty string leaves the
    // status line blank.
    val noteState = remember { mutableStateOf("") }
    val note by noteState
    val onAir = state.nowPlaying
    // The DJ name is used only when something is playing, it is live and djName is non-null. For
    // example, a live djName of "Night Shift" gives "Night Shift (on air)", while a null
    // nowPlaying or a non-live show gives "The studio".
    val dj = if (onAir != null && onAir.isLive && onAir.djName != null) "${onAir.djName} (on air)" else "The studio"
    Row(
        Modifier.fillMaxSize().padding(horizontal = 36.dp, vertical = 24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            Modifier.width(280.dp).padding(end = 30.dp),
        ) {
            DisplayStack(
                "Shout" to Locked.cream, "the studio" to Locked.blue,
                fontSize = 62.sp,
            )
            Text(
                "Shout-outs, requests, or just to say you're locked in. It goes straight to the studio.",
                color = Locked.muted, fontSize = 14.sp, lineHeight = 20.sp,
                modifier = Modifier.padding(top = 15.dp),
            )
            TvMono(
                "Or WhatsApp the studio", 12.sp, Locked.muted, Modifier.padding(top = 20.dp),
            )
            TvMono("07700 900000", 18.sp, Locked.cream, Modifier.padding(top = 3.dp))
        }
        val shape = RoundedCornerShape(7.dp)
        // weight(1f) gives the slip all the width left after the 280dp column. rotate comes before
        // shadow and clip, so the card, its shadow and its clipped background all tilt together by
        // -1 degree.
        Column(
            Modifier.weight(1f).rotate(-1f)
                .shadow(30.dp, shape)
                .clip(shape).background(Locked.blue),
        ) {
            Hazard(Locked.blue)
            Row(
                Modifier.fillMaxWidth().padding(start = 18.dp, top = 11.dp, end = 18.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) fills the row so the "Request slip" label sits at the right edge.
                TvMono(
                    "To: $dj", 11.sp, Locked.ink, Modifier.weight(1f), bold = true,
                )
                TvMono("Request slip", 11.sp, Locked.ink, bold = true)
            }
            Column(Modifier.padding(start = 18.dp, top = 2.dp, end = 18.dp, bottom = 16.dp)) {
                TvTextField("Your name", false, name, { name = it }, 80, false)
                TvTextField(
                    "Phone or @handle, so the DJ can reply", true, contact, {
                        contact = it
                    }, 40, false,
                )
                TvTextField("Your message", false, message, { message = it }, 2000, true)
                Row(
                    Modifier.padding(top = 11.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TvButton(
                        "Send it",
                        TvIcons.Send,
                        onClick = remember(scope) {
                            { submitShout(scope, sendState, nameState, messageState, noteState, contactState) }
                        },
                        style = BtnStyle.Ink,
                        dark = true,
                    )
                    // While Sending, the "Sending…" text replaces the note. Failed changes only
                    // the colour, so the note written by submitShout is shown in the alternate
                    // tint.
                    Text(
                        if (send == SendState.Sending) "Sending…" else note,
                        color = if (send == SendState.Failed) Color(0xFF7A1030) else Locked.ink,
                        fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(start = 13.dp),
                    )
                }
            }
        }
    }
}

/*
 * Lists the reminders planned for the favourite DJs' coming shows and lets the user pick how long
 * before a show its reminder fires. Everything is read from AppState: the favourites and lead-time
 * flows are collected, so a bell or a lead-time tap recomposes the list, and state.now makes it
 * recompute on the clock's beat. A lead-time chip calls state.setLead, which re-plans the alarms.
 */
package com.bririnor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The lead times offered, in minutes. */
private val LEAD_CHOICES = listOf(5, 15, 30, 60)

@Composable
fun RemindersScreen(state: AppState) {
    val favs by state.prefs.favourites.collectAsState()
    val lead by state.prefs.leadMinutes.collectAsState()
    // Read so the list is planned again on every tick and whenever favourites or lead change.
    @Suppress("UNUSED_EXPRESSION") state.now; favs; lead
    val reminders = state.upcomingReminders()

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
    ) {
        state.error?.let { ErrorBanner(it); Spacer(Modifier.height(16.dp)) }
        SectionHeading("Don't miss a set", "Reminders")
        Spacer(Modifier.height(4.dp))
        Text("A notification before each show of the DJs you follow.", color = Locked.muted, fontSize = 14.sp)

        Spacer(Modifier.height(18.dp))
        Mono("Remind me before", color = Locked.lilac, size = 13.sp)
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LEAD_CHOICES.forEach { m ->
                val selected = m == lead
                val shape = RoundedCornerShape(6.dp)
                Box(
                    Modifier.clip(shape)
                        .then(
                            if (selected) Modifier.background(Locked.cream)
                            else Modifier.border(2.dp, Locked.line, shape)
                        )
                        .clickable { state.setLead(m) }
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    Mono("$m min", color = if (selected) Locked.ink else Locked.cream, size = 13.sp, bold = selected)
                }
            }
        }

        Spacer(Modifier.height(24.dp))
        CreamCard {
            when {
                favs.isEmpty() -> Text(
                    "No favourite DJs yet. Tap a bell on the Schedule or on the DJs tab, " +
                        "and you'll get a reminder before each of their shows.",
                    modifier = Modifier.padding(vertical = 20.dp),
                    color = Locked.inkMuted, fontSize = 16.sp,
                )
                reminders.isEmpty() -> Text(
                    if (state.loading) "Loading the lineup…"
                    else "None of your favourite DJs has a show coming up yet.",
                    modifier = Modifier.padding(vertical = 20.dp),
                    color = Locked.inkMuted, fontSize = 16.sp,
                )
            }
            // A divider goes before every row but the first.
            reminders.forEachIndexed { i, r ->
                if (i > 0) DashedDivider()
                Row(Modifier.fillMaxWidth().padding(vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Mono(relativeWhen(r.start, state.now), color = Locked.ink, size = 14.sp, bold = true)
                        Display(r.djName, size = 26.sp, color = Locked.ink, maxLines = 2)
                        r.showName?.let {
                            Text(it, color = Locked.inkMuted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                        }
                        Mono("Reminder ${relativeWhen(r.due, state.now)}", color = Locked.inkMuted, size = 12.sp)
                    }
                    Spacer(Modifier.width(8.dp))
                    // The bell is on for every row; a tap drops the DJ from the favourites.
                    BellButton(true, { state.toggleFavourite(r.djKey) })
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

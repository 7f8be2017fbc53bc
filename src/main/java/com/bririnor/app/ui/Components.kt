/*
 * Reusable Compose pieces for the show schedule: an image-or-initial avatar, a round reminder
 * bell, a status tag, a full show row, a card with an offset backdrop and an error block. ShowRow
 * combines the others: it passes the show's times, image and names into Avatar and text, its
 * status into ShowTag, and the favourite flag and toggle callback straight to BellButton, so
 * reminder state stays with the caller. Colours come from the shared Locked palette.
 */
package com.bririnor.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.bririnor.app.data.Show
import kotlin.time.Instant

@Composable
fun Avatar(
    url: String?,
    name: String,
    size: Dp = 54.dp,
    bg: Color = Locked.ink,
    fg: Color = Locked.cream,
) {
    Box(
        Modifier
            .size(size)
            .clip(RoundedCornerShape(4.dp))
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        // A non-null url always shows the loaded image cropped to the box; only a null url falls
        // back to a text initial.
        if (url != null) {
            AsyncImage(
                model = url,
                contentDescription = name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // Initial of the name without a leading "DJ " prefix
            val initial = name.replace(Regex("^dj\\s+", RegexOption.IGNORE_CASE), "")
                .take(1)
                .uppercase()
            // Text size scales with the box, so the default 54dp avatar gives about 25.9sp; for
            // "DJ Nova" the prefix is stripped and "N" is drawn, while an empty name draws
            // nothing.
            Display(initial, size = (size.value * .48f).sp, color = fg)
        }
    }
}

@Composable
fun BellButton(on: Boolean, onClick: () -> Unit, tint: Color = Locked.ink, modifier: Modifier = Modifier) {
    // The ink fill appears only when on, which is why the icon tint switches to lilac then,
    // keeping it visible against the dark circle.
    Box(
        modifier
            .size(44.dp)
            .clip(CircleShape)
            .background(if (on) Locked.ink else Color.Transparent)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The content description follows the state, so screen readers hear whether reminders are
        // already on or can be turned on.
        Icon(
            if (on) Icons.Filled.Notifications else Icons.Outlined.Notifications,
            contentDescription = if (on) "Reminders on" else "Remind me",
            modifier = Modifier.size(24.dp),
            tint = if (on) Locked.lilac else tint,
        )
    }
}

@Composable
fun ShowTag(show: Show, now: kotlin.time.Instant) {
    // Branch order matters: the on-air check runs first, so a pre-recorded show that is playing
    // reads "On now" instead of "Recorded".
    when {
        show.isOnAt(now) -> Tag(if (show.isPreRecorded) "On now" else "Live now", Locked.ink, Locked.lilac)
        show.isPreRecorded -> Tag("Recorded", Locked.blue, Locked.ink)
        else -> Tag("Live", Color.Transparent, Locked.ink, outlined = true)
    }
}

/** List row for a single show: times, DJ, details and reminder bell. */
@Composable
fun ShowRow(
    show: Show,
    now: kotlin.time.Instant,
    favourite: Boolean,
    onToggleFavourite: () -> Unit,
    onOpenDj: (() -> Unit)?,
    showAvatar: Boolean = true,
    showDay: Boolean = false,
) {
    // Rows fade to 40% once end is at or before now, so a show ending exactly now is already
    // dimmed; the click handler is attached only when onOpenDj is non-null.
    Row(
        Modifier
            .fillMaxWidth()
            .alpha(if (show.end <= now) .4f else 1f)
            .then(if (onOpenDj != null) Modifier.clickable(onClick = onOpenDj) else Modifier)
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 56dp width keeps start and end times aligned in a column across rows, whether
        // or not the day label is shown.
        Column(Modifier.width(56.dp)) {
            if (showDay) Mono(dayShort(localDate(show.start)), color = Locked.inkMuted, size = 11.sp)
            Mono(formatTime(show.start), color = Locked.ink, size = 14.sp, bold = true)
            Mono(formatTime(show.end), color = Locked.inkMuted, size = 12.sp)
        }
        if (showAvatar) {
            Avatar(show.imageUrl, show.djName)
            Spacer(Modifier.width(12.dp))
        }
        // Weight 1 gives this column all width left after the time column, optional avatar and the
        // 44dp bell.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Display(show.djName, size = 26.sp, color = Locked.ink, maxLines = 2)
            // Only non-null parts are joined, so "Breakfast" with no genre gives "Breakfast", and
            // with both null the string is empty and the line is skipped.
            val s = listOfNotNull(show.showName, show.genre).joinToString(" \u00b7 ")
            if (s.isNotEmpty()) Text(s, color = Locked.inkMuted, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            ShowTag(show, now)
        }
        BellButton(favourite, onToggleFavourite)
    }
}

/**
 * A cream card with a flat lilac slab offset behind it.
 */
@Composable
fun CreamCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The 10dp end and bottom padding reserves room for the slab, which is shifted by the same
    // 10dp behind the card.
    Box(modifier.padding(end = 10.dp, bottom = 10.dp)) {
        // matchParentSize makes the slab exactly the size of the cream column without changing how
        // the Box is measured.
        Box(
            Modifier
                .matchParentSize()
                .offset(10.dp, 10.dp)
                .background(Locked.lilac, RoundedCornerShape(4.dp))
        )
        Column(
            Modifier
                .fillMaxWidth()
                .background(Locked.cream, RoundedCornerShape(4.dp))
                .padding(horizontal = 18.dp, vertical = 8.dp)
        ) { content() }
    }
}

/** Flat error block: pink background, dark ink text. */
@Composable
fun ErrorBanner(text: String) {
    // Fills the full width so the message wraps across the available space.
    Box(
        Modifier
            .fillMaxWidth()
            .background(Locked.pink, RoundedCornerShape(6.dp))
            .padding(14.dp)
    ) { Text(text, color = Locked.ink, fontWeight = FontWeight.SemiBold) }
}

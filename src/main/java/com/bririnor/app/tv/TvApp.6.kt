/*
 * Renders one schedule entry as a focusable TV row showing its time range, optional artwork, DJ
 * and show name, and status tags. ShowRow works out whether the show is live and whether it has
 * ended, using the instant passed in. TvFocusable then supplies a focused flag, and together these
 * three values choose the row's opacity, background and border.
 */
package com.bririnor.app.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.bririnor.app.data.Show
import com.bririnor.app.ui.Display
import com.bririnor.app.ui.Locked
import com.bririnor.app.ui.Tag
import com.bririnor.app.ui.formatTime
import kotlin.time.Instant

// MARK: Schedule

@Composable
fun ShowRow(show: Show, now: Instant, onClick: () -> Unit) {
    // This flag drives both the tinted background and the "On now" tag, so a live show stays
    // highlighted even when it is not focused.
    val onAt = show.isOnAt(now)
    // A show whose end equals now already counts as ended and dims to half opacity, but focusing
    // it restores full opacity so the selected row stays readable.
    val ended = show.end <= now
    TvFocusable(onClick = onClick) { focused ->
        Row(
            modifier = Modifier.fillMaxWidth()
                .alpha(if (ended && !focused) 0.5f else 1f)
                .background(
                    when {
                        // Focus is checked first in the when, so a focused live show gets solid
                        // lilac rather than the 45% tint.
                        focused -> Locked.lilac
                        onAt -> Locked.lilac.copy(alpha = 0.45f)
                        else -> Color.Transparent
                    },
                    RoundedCornerShape(5.dp))
                .border(
                    2.dp,
                    if (focused) Locked.ink else Color.Transparent,
                    RoundedCornerShape(5.dp))
                .padding(horizontal = 9.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The fixed 125dp width keeps the artwork and text columns starting at the same x
            // position in every row, whatever the time text length.
            TvMono(
                formatTime(show.start) + "–" + formatTime(show.end),
                fontSize = 14.sp,
                color = Locked.ink,
                modifier = Modifier.width(125.dp),
                bold = true,
            )
            // The image URL is copied to a local so the null check smart-casts, and the spacer is
            // added only with the image so rows without artwork get no extra gap.
            val imageUrl = show.imageUrl
            if (imageUrl != null) {
                AsyncImage(
                    model = imageUrl, contentDescription = null,
                    modifier = Modifier.size(42.dp).clip(RoundedCornerShape(4.dp))
                        .border(1.5.dp, Locked.ink, RoundedCornerShape(4.dp)),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(12.dp))
            }
            // The weight of 1f lets the text column take all remaining width, which pushes the tag
            // row to the right edge.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Display(
                    show.djName, size = 22.sp, color = Locked.ink,
                    maxLines = 1,
                )
                // A null showName falls back to a fixed label, and long names are cut to one line
                // with an ellipsis.
                Text(
                    text = show.showName ?: "Nightwave FM",
                    modifier = Modifier.padding(top = 2.dp),
                    color = Locked.inkMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(5.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each tag is checked on its own, so a show can carry all three at once.
                if (onAt) Tag("On now", Locked.ink, Locked.lilac)
                if (show.isPreRecorded())
                    Tag("Pre-rec", Color.Transparent, Locked.ink, outlined = true)
                val genre = show.genre
                if (genre != null) Tag(genre, Locked.blue, Locked.ink)
            }
        }
    }
}

/*
 * Provides private Compose building blocks for the TV screen: uppercase monospaced text, a lilac
 * kicker label, a diagonal hazard-stripe band, a self-updating clock and an error row with a retry
 * button. The text pieces all go through TvMono, so font, casing and letter spacing stay
 * consistent, with colours taken from Locked and the font from LocalFonts.
 */
package com.bririnor.app.tv

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import com.bririnor.app.ui.LocalFonts
import com.bririnor.app.ui.Locked
import com.bririnor.app.ui.formatTime
import kotlin.time.Clock
import kotlinx.coroutines.delay

/**
 * Uppercases the string and cuts it off with an ellipsis after maxLines, which is one line by
 * default.
 */
@Composable
private fun TvMono(s: String, size: TextUnit, color: Color, modifier: Modifier = Modifier, bold: Boolean = false, maxLines: Int = 1) =
    Text(
        s.uppercase(),
        color = color,
        maxLines = maxLines,
        overflow = TextOverflow.Ellipsis,
        modifier = modifier,
        style = TextStyle(
            fontSize = size,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            fontFamily = LocalFonts.current.mono,
            letterSpacing = 0.02.em,
        ),
    )

@Composable
private fun Kicker(s: String, modifier: Modifier = Modifier) {
    TvMono(s, 11.sp, Locked.lilac, modifier)
}

@Composable
private fun Hazard(color: Color = Locked.lilac, height: Dp = 11.dp) {
    Canvas(Modifier.fillMaxWidth().height(height)) {
        drawRect(Locked.ink)
        // 45° stripes: the horizontal stripe width is the 9dp band scaled by √2
        val stripe = 9.dp.toPx() * 1.4142f
        // The period is twice the stripe width, so coloured stripes and ink gaps are equally wide.
        val period = stripe * 2f
        // Starting a full height plus a period left of zero lets the slanted stripes reach back
        // over the left edge.
        var x = -size.height - period
        // Looping until x passes width plus stripe makes the last slanted stripe cover the right
        // edge.
        while (x < size.width + stripe) {
            val p = Path().apply {
                // Each parallelogram's bottom edge is shifted right by the band height, which
                // gives the 45° slant and leaves x to x+stripe as ink.
                moveTo(x + stripe, 0f); lineTo(x + period, 0f)
                lineTo(x + period + size.height, size.height); lineTo(x + stripe + size.height, size.height); close()
            }
            drawPath(p, color)
            x += period
        }
    }
}

@Composable
private fun ClockText(modifier: Modifier = Modifier) {
    var now by remember { mutableStateOf(Clock.System.now()) }
    // Keyed on Unit, so the loop starts once and stops when the clock leaves composition; a minute
    // change can show up to five seconds late.
    LaunchedEffect(Unit) { while (true) { delay(5_000); now = Clock.System.now() } }
    TvMono(formatTime(now), 13.sp, Locked.cream, modifier, bold = true)
}

@Composable
private fun ErrorBanner(onRetry: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(bottom = 12.dp).background(Locked.pink, RoundedCornerShape(5.dp))
            .padding(horizontal = 13.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the message the leftover width, so the button keeps its natural size at
        // the right.
        Text(
            "Couldn't reach Atomix Radio. Check the TV's internet connection.",
            color = Locked.ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
        )
        TvButton("Try again", TvIcons.refresh, onRetry, style = BtnStyle.Ink)
    }
}

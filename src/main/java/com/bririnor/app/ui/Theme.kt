/*
 * Builds the app's dark Material theme, a set of small composables that draw text, dividers and
 * indicators in it, and helpers that turn Instants into local time and date strings. AtomixTheme
 * loads three font families and publishes them through LocalFonts, then installs a color scheme
 * and typography on MaterialTheme. Display, DisplayStack and Mono read LocalFonts.current, so they
 * must be composed inside AtomixTheme or the local's default throws. SectionHeading and Tag build
 * on Display and Mono. Every time helper converts through the system default time zone, so results
 * follow the device setting.
 */
package com.bririnor.app.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

import com.bririnor.app.resources.Res
import com.bririnor.app.resources.anton_regular
import com.bririnor.app.resources.barlow_bold
import com.bririnor.app.resources.barlow_medium
import com.bririnor.app.resources.barlow_regular
import com.bririnor.app.resources.barlow_semibold
import com.bririnor.app.resources.spacemono_bold
import com.bririnor.app.resources.spacemono_regular

import kotlin.math.sqrt
import kotlin.time.Instant

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import org.jetbrains.compose.resources.Font

/**
 * The default calls error, so reading this outside an AtomixTheme provider fails during
 * composition instead of falling back to some font. Being static, reads are not tracked one by
 * one, and a new provided value recomposes everything below the provider.
 */
val LocalFonts: ProvidableCompositionLocal<AtomixFonts> = staticCompositionLocalOf { error("AtomixTheme missing") }

@Composable
fun AtomixTheme(content: @Composable () -> Unit) {
    // Body and mono register one file per weight, so a FontWeight in a style picks the matching
    // file, while display registers a single font with no weight given.
    val fonts = AtomixFonts(
        display = FontFamily(Font(Res.font.anton_regular)),
        body = FontFamily(
            Font(Res.font.barlow_regular, FontWeight.Normal),
            Font(Res.font.barlow_medium, FontWeight.Medium),
            Font(Res.font.barlow_semibold, FontWeight.SemiBold),
            Font(Res.font.barlow_bold, FontWeight.Bold),
        ),
        mono = FontFamily(
            Font(Res.font.spacemono_regular, FontWeight.Normal),
            Font(Res.font.spacemono_bold, FontWeight.Bold),
        ),
    )
    // Starts from Material's default Typography and copies only the styles named below, changing
    // their family (bodyLarge also becomes 17sp, bodyMedium 15sp); unnamed styles such as
    // titleMedium keep the default family.
    val typo = Typography()
    val typography = Typography(
        bodyLarge = typo.bodyLarge.copy(fontSize = 17.sp, fontFamily = fonts.body),
        bodyMedium = typo.bodyMedium.copy(fontSize = 15.sp, fontFamily = fonts.body),
        bodySmall = typo.bodySmall.copy(fontFamily = fonts.body),
        labelLarge = typo.labelLarge.copy(fontFamily = fonts.mono),
        labelMedium = typo.labelMedium.copy(fontFamily = fonts.mono),
        labelSmall = typo.labelSmall.copy(fontFamily = fonts.mono),
        headlineLarge = typo.headlineLarge.copy(fontFamily = fonts.display),
        titleLarge = typo.titleLarge.copy(fontFamily = fonts.display),
    )
    // Only these roles are set; every other role keeps darkColorScheme's default.
    val scheme = darkColorScheme(
        primary = Locked.lilac,
        onPrimary = Locked.ink,
        secondary = Locked.blue,
        onSecondary = Locked.ink,
        tertiary = Locked.pink,
        onTertiary = Locked.ink,
        background = Locked.ink,
        onBackground = Locked.cream,
        surface = Locked.ink,
        onSurface = Locked.cream,
        surfaceVariant = Locked.surface,
        onSurfaceVariant = Locked.muted,
        outline = Locked.line,
    )
    // Fonts are provided outside MaterialTheme so the content can read them alongside the Material
    // theme.
    CompositionLocalProvider(LocalFonts provides fonts) {
        MaterialTheme(colorScheme = scheme, typography = typography, content = content)
    }
}

/** Uppercase display headline (Anton). */
@Composable
fun Display(text: String, size: TextUnit, modifier: Modifier = Modifier, color: Color = Color.Unspecified, glow: Boolean = false, maxLines: Int = Int.MAX_VALUE) {
    // Line height is 0.92 of the size, so 52sp gives 47.84sp, and Trim.Both drops the leading
    // above the first and below the last line so the block sits flush. The glow is a Locked.uv
    // shadow with zero offset and a 36px blur, so it spreads evenly round the glyphs.
    val f = LocalFonts.current
    Text(
        text = text.uppercase(),
        modifier = modifier,
        color = color,
        maxLines = maxLines,
        style = TextStyle(
            fontSize = size,
            fontFamily = f.display,
            lineHeight = (size.value * 0.92f).sp,
            shadow = if (glow) Shadow(Locked.uv, Offset.Zero, 36f) else null,
            lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both),
        ),
    )
}

/** Multi-color display stack — lines: (text, color). */
@Composable
fun DisplayStack(vararg lines: Pair<String, Color>, size: TextUnit, glow: Boolean = false) {
    val f = LocalFonts.current
    // Each pair becomes its own colored, uppercased span, and a newline is added only between
    // pairs, so three pairs give two newlines and no empty trailing line.
    val annotated = buildAnnotatedString {
        lines.forEachIndexed { idx, (s, c) ->
            withStyle(SpanStyle(color = c)) { append(s.uppercase()) }
            if (idx < lines.lastIndex) append("\n")
        }
    }
    // Line height is 0.88 of the size, tighter than Display's 0.92, so the stacked lines nearly
    // touch.
    Text(
        text = annotated,
        style = TextStyle(
            fontSize = size,
            fontFamily = f.display,
            lineHeight = (size.value * 0.88f).sp,
            shadow = if (glow) Shadow(Locked.uv, Offset.Zero, 36f) else null,
            lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both),
        ),
    )
}

/** Uppercase mono label (Space Mono). */
@Composable
fun Mono(text: String, modifier: Modifier = Modifier, color: Color = Color.Unspecified, size: TextUnit = 12.sp, bold: Boolean = false) {
    // Letter spacing in em scales with the size: 12sp gives 0.24sp.
    val f = LocalFonts.current
    Text(
        text = text.uppercase(),
        modifier = modifier,
        color = color,
        style = TextStyle(
            fontSize = size,
            fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
            fontFamily = f.mono,
            letterSpacing = 0.02.em,
        ),
    )
}

/** Kicker + giant display heading. */
@Composable
fun SectionHeading(kicker: String, title: String, modifier: Modifier = Modifier, dark: Boolean = true) {
    Column(modifier) {
        // dark picks colors for the background: lilac kicker and cream title when true, inkMuted
        // kicker and ink title when false.
        Mono("// $kicker", color = if (dark) Locked.lilac else Locked.inkMuted, size = 13.sp)
        Display(title, size = 52.sp, color = if (dark) Locked.cream else Locked.ink)
    }
}

/** Diagonal hazard band over an ink background. */
@Composable
fun HazardStrip(modifier: Modifier = Modifier, color: Color = Locked.lilac, height: Dp = 18.dp) {
    // clipToBounds keeps the slanted stripes that start left of zero or end past the right edge
    // from drawing outside the strip.
    Canvas(modifier.fillMaxWidth().height(height).clipToBounds()) {
        drawRect(Locked.ink)
        // w is a stripe's horizontal width, 22dp times the square root of two, about 31.1dp; since
        // the slant equals the height, stripes lie at 45 degrees and measure 22dp across. A step
        // of two widths makes ink gaps and stripes equally wide.
        val w = 22.dp.toPx() * sqrt(2f)
        val step = w * 2
        val slant = size.height
        // Starting at minus slant minus step places the first stripe entirely left of the strip,
        // so none begins inside it with a gap at the left edge; the loop stops once x reaches
        // width plus w.
        var x = -slant - step
        while (x < size.width + w) {
            // Each parallelogram spans x+w to x+step on the top edge and is shifted right by slant
            // on the bottom edge; the ink band from x to x+w stays showing.
            val p = Path().apply {
                moveTo(x + w, 0f)
                lineTo(x + step, 0f)
                lineTo(x + step + slant, size.height)
                lineTo(x + w + slant, size.height)
                close()
            }
            drawPath(p, color)
            x += step
        }
    }
}

@Composable
fun DashedDivider(color: Color = Locked.ink, modifier: Modifier = Modifier, thickness: Dp = 2.dp) {
    // thickness sets both the Canvas height and the stroke width, and the line runs along the
    // vertical center, so the stroke fills the height exactly; dashes are 6dp on, 5dp off.
    Canvas(modifier.fillMaxWidth().height(thickness)) {
        drawLine(
            color = color,
            start = Offset(0f, size.height / 2),
            end = Offset(size.width, size.height / 2),
            strokeWidth = size.height,
            pathEffect = PathEffect.dashPathEffect(floatArrayOf(6.dp.toPx(), 5.dp.toPx())),
        )
    }
}

@Composable
fun EqBars(playing: Boolean, color: Color, modifier: Modifier = Modifier) {
    // Each of the four bars animates between 0.25 and 1 with its own period (420, 300, 520, 360
    // ms) and reverses, so they drift out of phase. The animations run whether or not playing is
    // true; playing only chooses between the animated value and a fixed 0.25.
    val t = rememberInfiniteTransition()
    val heights = listOf(420, 300, 520, 360).map {
        t.animateFloat(0.25f, 1f, infiniteRepeatable(tween(it), RepeatMode.Reverse))
    }
    Row(
        modifier.height(18.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // Heights are fractions of the 18dp row, so 0.25 is 4.5dp and 1 fills it; bottom alignment
        // makes the bars grow upward.
        heights.forEach { h ->
            Box(
                Modifier
                    .width(4.dp)
                    .fillMaxHeight(if (playing) h.value else 0.25f)
                    .background(color, RoundedCornerShape(1.dp)),
            )
        }
    }
}

/** Tag chip: colored or outlined. */
@Composable
fun Tag(text: String, bg: Color, fg: Color, outlined: Boolean = false) {
    // The border or background is applied before the padding, so the shape encloses the padded
    // text; when outlined, bg is ignored and fg colors both the border and the text.
    Mono(
        text,
        modifier = Modifier
            .then(
                if (outlined) Modifier.border(2.dp, fg, RoundedCornerShape(4.dp))
                else Modifier.background(bg, RoundedCornerShape(4.dp)),
            )
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = fg,
        size = 11.sp,
        bold = true,
    )
}

@Composable
fun StopGlyph(color: Color, size: Dp = 16.dp) {
    // A square of the given size with 2dp corners.
    Box(Modifier.size(size).background(color, RoundedCornerShape(2.dp)))
}

// ---- time/date formatting ----
@OptIn(kotlin.time.ExperimentalTime::class)
private fun Instant.tz() = this.toLocalDateTime(TimeZone.currentSystemDefault())

/**
 * Pads to two digits: 7 gives 07, while 12 is unchanged.
 */
private fun pad(n: Int) = n.toString().padStart(2, '0')

@OptIn(kotlin.time.ExperimentalTime::class)
fun formatTime(i: Instant): String {
    // Uses the 24-hour clock in the local zone, so 9:05 in the evening gives 21:05.
    val dt = i.tz()
    return "${pad(dt.hour)}:${pad(dt.minute)}"
}

@OptIn(kotlin.time.ExperimentalTime::class)
fun localDate(i: Instant): LocalDate = i.tz().date

/**
 * The enum name is uppercase English, so a Monday the 3rd gives MON 3; the day is not padded.
 */
fun dayShort(d: LocalDate): String = "${d.dayOfWeek.name.take(3)} ${d.day}"

/**
 * Lowercases each name, then capitalizes its first letter: a Monday the 3rd of March gives Monday
 * 3 Mar.
 */
fun dayLong(d: LocalDate): String =
    "${d.dayOfWeek.name.lowercase().replaceFirstChar { it.uppercase() }} ${d.day} ${d.month.name.take(3).lowercase().replaceFirstChar { it.uppercase() }}"

@OptIn(kotlin.time.ExperimentalTime::class)
fun relativeWhen(i: Instant, now: Instant): String {
    val day = localDate(i)
    val today = localDate(now)
    // Compares local calendar days, not 24-hour spans, so 23:50 today against 00:10 tonight still
    // yields Tomorrow. Earlier days and days two or more ahead both fall to the uppercase weekday,
    // giving e.g. FRI 18:30 beside Today 18:30.
    val prefix = when (day.toEpochDays() - today.toEpochDays()) {
        0L -> "Today"
        1L -> "Tomorrow"
        else -> day.dayOfWeek.name.take(3)
    }
    return "$prefix ${formatTime(i)}"
}

/*
 * Lays out a TV interface on a fixed 960×540 dp design that is scaled to the real screen, and
 * provides focus-driven buttons for remote navigation. TvStage swaps in a scaled density, so
 * everything inside it, including TvButton's sizes, is measured in design dp. TvFocusable keeps
 * its own focused flag from focus events and hands it to its content. TvButton uses that flag to
 * drive its scale animation, shadow and focus ring.
 */
package com.bririnor.app.tv

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bririnor.app.ui.Display
import com.bririnor.app.ui.Locked

/** Size of the design artboard, in dp. */
private const val STAGE_W = 960f
private const val STAGE_H = 540f

/**
 * Letterboxes a fixed 960×540 design to whatever the real screen is, so a 1280×720 panel and a
 * 3840×2160 one render the identical composition — only crisper.
 *
 * Sized by *scaling the density*, not by scaling with a graphics layer: adjusting layout keeps
 * clicks and focus precise, whereas a graphics layer paints large but leaves input at the 960×540
 * coordinates. Font scale is pinned to 1 so text follows the same scale.
 */
@Composable
fun TvStage(content: @Composable BoxScope.() -> Unit) {
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize().background(Locked.ink),
        contentAlignment = Alignment.Center,
    ) {
        // Pixels per design dp that fit the whole stage on screen.
        val scale = minOf(constraints.maxWidth / STAGE_W, constraints.maxHeight / STAGE_H)
        // Density is pixels per dp, so one design dp becomes scale pixels. A 1920×1080 screen
        // gives min(2, 2) = 2. A 1920×1200 screen also gives 2, leaving 120 px of Ink bars above
        // and below.
        CompositionLocalProvider(LocalDensity provides Density(scale, 1f)) {
            // Under the new density this box fills the limiting screen dimension exactly, and the
            // parent's Center alignment letterboxes the rest.
            Box(Modifier.size(STAGE_W.dp, STAGE_H.dp), content = content)
        }
    }
}

/**
 * Clickable box that passes its focus state to the content and calls [onFocused] whenever it
 * gains focus.
 */
@Composable
fun TvFocusable(
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    onFocused: (() -> Unit)? = null,
    onClick: () -> Unit = {},
    content: @Composable BoxScope.(focused: Boolean) -> Unit,
) {
    // This mirrors the last focus state reported by onFocusChanged and starts false, so content
    // draws unfocused until the first focus event arrives.
    var focused by remember { mutableStateOf(false) }
    // Passing indication = null with this source suppresses the default press highlight, leaving
    // all focus and press visuals to the content.
    val interaction = remember { MutableInteractionSource() }
    Box(
        modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged {
                // onFocusChanged can report a state that has not changed. This comparison makes
                // onFocused fire only on a real unfocused-to-focused transition, never twice in a
                // row.
                if (it.isFocused != focused) {
                    focused = it.isFocused
                    if (it.isFocused) onFocused?.invoke()
                }
            }
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
    ) { content(focused) }
}

/**
 * This selects TvButton's palette.
 */
enum class BtnStyle { Lilac, Ink }

/** A chunky pill button that grows and glows when focused. */
@Composable
fun TvButton(
    text: String,
    icon: ImageVector?,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: BtnStyle = BtnStyle.Lilac,
    display: Boolean = false,
    enabled: Boolean = true,
    iconTint: Color? = null,
    minWidth: Dp = 0.dp,
    focusRequester: FocusRequester? = null,
) {
    // Ink inverts the palette: an Ink fill with Cream text and a Pink focus ring. Lilac has Ink
    // text and a Cream ring.
    val isInk = style == BtnStyle.Ink
    val fill = if (isInk) Locked.ink else Locked.lilac
    val fg = if (isInk) Locked.cream else Locked.ink
    val lift = if (isInk) Locked.pink else Locked.cream

    // A disabled button still takes focus and clicks, but the click is dropped. Only the 0.4 alpha
    // shows that it is disabled.
    TvFocusable(modifier, focusRequester = focusRequester, onClick = { if (enabled) onClick() }) { f ->
        val k by animateFloatAsState(if (f) 1.07f else 1f)
        // Modifier order builds the layers. The shadow and the lift colour fill the outer shape,
        // then the 2.5 dp padding lets that colour show as a ring around the inner fill and
        // border. The minimum width and text padding apply inside the ring.
        Row(
            Modifier
                .graphicsLayer { scaleX = k; scaleY = k }
                .alpha(if (enabled) 1f else 0.4f)
                .then(if (f) Modifier.shadow(14.dp, rect, ambientColor = Locked.uv, spotColor = Locked.uv) else Modifier)
                .background(if (f) lift else Color.Transparent, rect)
                .padding(2.5.dp)
                .background(fill, inner)
                .border(1.5.dp, Locked.ink, inner)
                .sizeIn(minWidth = minWidth)
                .padding(horizontal = if (display) 17.dp else 15.dp, vertical = if (display) 8.dp else 9.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                // With no iconTint, the icon takes the same foreground colour as the label.
                Icon(icon, null, Modifier.size(15.dp), tint = iconTint ?: fg)
                Spacer(Modifier.width(6.dp))
            }
            // Both variants are limited to one line. The display variant uses the Display face at
            // 17 sp, and the plain one uses bold 13 sp.
            if (display) Display(text, 17.sp, color = fg, maxLines = 1) else Text(text, color = fg, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}

/**
 * rect is the outer shape for the shadow and focus ring. inner, with a 2 dp smaller radius,
 * follows it inside the 2.5 dp inset.
 */
private val rect = RoundedCornerShape(8.dp)
private val inner = RoundedCornerShape(6.dp)

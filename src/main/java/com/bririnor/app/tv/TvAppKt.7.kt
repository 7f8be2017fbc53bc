/*
 * Shows a performer's bio as a focusable text box that can be scrolled with the remote's D-pad,
 * alongside small accessors for state holders. Key presses on the focused box start an animated
 * scroll through a shared scroll state, and the clamped helper at the end keeps each scroll within
 * range.
 */
package com.bririnor.app.tv

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bririnor.app.data.Dj
import com.bririnor.app.data.Show
import com.bririnor.app.ui.Locked
import kotlinx.coroutines.launch

/**
 * Each of these four helpers only reads or writes the value of the state passed in, with no other
 * effect.
 */
private fun djDetailLambda2(state: MutableState<Dj?>): Dj? = state.value
private fun djDetailLambda5(state: MutableState<List<Show>>): List<Show> = state.value
private fun djDetailLambda8(state: MutableState<Boolean>) = state.value
private fun djDetailLambda9(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * The text is capped at 145dp tall, so only a bio longer than that has room to scroll.
 */
@Composable
private fun ColumnScope.Bio(text: String) {
    // One scroll state is used by both verticalScroll and the key handler, so the key checks see
    // the same position the text is drawn at.
    val bioScroll = rememberScrollState()
    // Scrolls launched in this scope are cancelled when Bio leaves composition.
    val bioScope = rememberCoroutineScope()
    // Down/Up scroll the bio while it can still scroll that way; otherwise the key
    // is left unconsumed so focus can move on.
    TvFocusable(
        modifier = Modifier
            .padding(top = 15.dp)
            .onPreviewKeyEvent { ev ->
                if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when (ev.key) {
                    // True is returned as soon as the animation is launched, before it finishes,
                    // so the key is consumed even though the scroll is still running.
                    Key.DirectionDown -> if (bioScroll.canScrollForward) { bioScope.launch { bioScroll.animateScrollBy(120f) }; true } else false
                    Key.DirectionUp -> if (bioScroll.canScrollBackward) { bioScope.launch { bioScroll.animateScrollBy(-120f) }; true } else false
                    else -> false
                }
            },
    ) { focused ->
        Text(
            text,
            fontSize = 14.sp, color = Locked.cream, lineHeight = 20.sp,
            modifier = Modifier
                .heightIn(max = 145.dp)
                .border(1.5.dp, if (focused) Locked.line else Color.Transparent, RoundedCornerShape(4.dp))
                .padding(horizontal = 8.dp, vertical = 2.dp)
                .verticalScroll(bioScroll),
        )
    }
}

/** Smooth scroll-by, clamped to the scrollable range; used by [Bio]'s key handling. */
private suspend fun ScrollState.animateScrollBy(px: Float) {
    // With value 50 and maxValue 100, a step of -120 gives -70 and is clamped to 0, while +120
    // gives 170 and is clamped to 100.
    animateScrollTo((value + px.toInt()).coerceIn(0, maxValue))
}

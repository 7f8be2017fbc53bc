/*
 * Draws one entry of a TV navigation list. Each TvView gets an icon and its label, wrapped in
 * TvFocusable so that remote focus and the caller's selection together pick the colours. Focus
 * outranks selection, so a focused entry always shows a lilac fill with a cream border, whether or
 * not it is selected.
 */
package com.bririnor.app.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bririnor.app.ui.Locked

@Composable
private fun NavItem(view: TvView, selected: Boolean, focus: FocusRequester, onClick: () -> Unit) {
    // The when covers every TvView case with no else, so adding a view without an icon here stops
    // compilation.
    val icon = when (view) {
        TvView.Listen -> TvIcons.radio; TvView.Schedule -> TvIcons.calendar
        TvView.Djs -> TvIcons.people; TvView.Shout -> TvIcons.chat
    }
    TvFocusable(Modifier.padding(horizontal = 10.dp, vertical = 3.dp), focus, onClick = onClick) { focused ->
        val r = RoundedCornerShape(5.dp)
        // The icon and text share this colour, and ink on focus contrasts with the lilac fill set
        // below.
        val fg = if (focused) Locked.ink else if (selected) Locked.cream else Locked.muted
        // The border is always drawn at 1.5 dp, transparent when unfocused, so gaining focus
        // changes its colour but not the row's size.
        Row(Modifier.fillMaxWidth()
            .background(when { focused -> Locked.lilac; selected -> Locked.surface2; else -> Color.Transparent }, r)
            .border(1.5.dp, if (focused) Locked.cream else Color.Transparent, r)
            .padding(horizontal = 10.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, null, Modifier.size(17.dp), tint = fg); Spacer(Modifier.width(8.dp))
            // Weight 1f on a single unwrapped line clips long labels at the row's end while the
            // dot keeps its place.
            Text(view.label, color = fg, fontSize = 13.sp, modifier = Modifier.weight(1f), softWrap = false, maxLines = 1)
            // Dot marking the currently selected view
            if (selected) Box(Modifier.size(5.dp).background(if (focused) Locked.ink else Locked.lilac, CircleShape))
        }
    }
}

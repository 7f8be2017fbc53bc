/*
 * The icons the TV screens draw, as Compose ImageVectors from the Material icon set. Filled and
 * outlined pairs (heart, lock) tell a sent state from an unsent one.
 */
package com.bririnor.app.tv

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.ui.graphics.vector.ImageVector

internal object TvIcons {
    val back: ImageVector = Icons.AutoMirrored.Filled.ArrowBack
    val play: ImageVector = Icons.Filled.PlayArrow
    val stop: ImageVector = Icons.Filled.Stop
    val heart: ImageVector = Icons.Filled.Favorite
    val heartOutline: ImageVector = Icons.Filled.FavoriteBorder
    val lock: ImageVector = Icons.Filled.Lock
    val lockOutline: ImageVector = Icons.Outlined.Lock
    val refresh: ImageVector = Icons.Filled.Refresh
    val send: ImageVector = Icons.AutoMirrored.Filled.Send
    // Rail entries: Listen, Schedule, DJs and Shout.
    val radio: ImageVector = Icons.Filled.Radio
    val calendar: ImageVector = Icons.Filled.CalendarMonth
    val people: ImageVector = Icons.Filled.People
    val chat: ImageVector = Icons.AutoMirrored.Filled.Chat
}

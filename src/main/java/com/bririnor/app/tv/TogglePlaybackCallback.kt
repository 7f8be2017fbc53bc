/*
 * Click handler that toggles the radio player, telling it whether playback is currently playing.
 */
package com.bririnor.app.tv

import androidx.compose.runtime.State

import com.bririnor.app.AndroidRadioPlayer
import com.bririnor.app.PlaybackState

private class TogglePlaybackCallback(private val player: AndroidRadioPlayer, private val playback: State<PlaybackState>) : () -> Unit {
    override fun invoke() {
        // The state is read at click time, so it reflects the latest playback.
        player.toggle(playback.value.playing)
    }
}

/*
 * Callers drive playback with play and stop and observe the result through state.
 */
package com.bririnor.app

import kotlinx.coroutines.flow.StateFlow

interface RadioPlayer {
    val state: StateFlow<PlaybackState>
    fun play()
    fun stop()
}

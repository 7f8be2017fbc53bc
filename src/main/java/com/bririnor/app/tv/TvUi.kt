/*
 * Holds Compose state, so anything reading these values recomposes when they change.
 */
package com.bririnor.app.tv

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Time of the last input and whether the TV screen is in ambient mode. */
internal class TvUi {
    /**
     * Milliseconds since boot from elapsedRealtime, which wall-clock changes do not affect.
     */
    var lastInput by mutableLongStateOf(SystemClock.elapsedRealtime())
    var ambient by mutableStateOf(false)
}

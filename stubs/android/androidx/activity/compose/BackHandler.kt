/*
 * Stands in for androidx.activity.compose.BackHandler (androidx.activity:activity-compose, not
 * served by any registry). Back that the content does not consume runs the newest enabled handler
 * in composition; with none, the activity finishes (see ComposeHost).
 */
package androidx.activity.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

/** Runs [onBack] on Back while [enabled] and in composition. */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val host = LocalComposeHost.current
    val currentOnBack by rememberUpdatedState(onBack)
    val callback = remember { BackCallback { currentOnBack() } }
    SideEffect { callback.enabled = enabled }
    DisposableEffect(host) {
        host.backCallbacks += callback
        onDispose { host.backCallbacks -= callback }
    }
}

internal class BackCallback(val onBack: () -> Unit) {
    var enabled = true
}

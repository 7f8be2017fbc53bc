/*
 * Stands in for androidx.activity.compose.setContent (androidx.activity:activity-compose, not served
 * by any registry): the content is composed by the activity's offscreen ComposeHost.
 */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable

/** Composes [content] as this activity's UI, in its [ComposeHost] (made on the first call). */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    ComposeHost.hostOf(this).setContent(content)
}

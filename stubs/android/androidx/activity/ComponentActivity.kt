/*
 * Stands in for androidx.activity.ComponentActivity (androidx.activity, not served by any registry):
 * an android.app.Activity that is a LifecycleOwner (androidx.lifecycle, served), so lifecycleScope
 * works, and whose key events that it does not consume go to the Compose host behind setContent.
 */
package androidx.activity

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.compose.ComposeHost
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

open class ComponentActivity : Activity(), LifecycleOwner {
    private val registry = LifecycleRegistry(this)
    override val lifecycle: Lifecycle get() = registry

    /** Made by setContent; see [ComposeHost]. */
    internal var composeHost: ComposeHost? = null

    // The lifecycle follows the Activity's: up-events after the Activity's own step, down-events before.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        composeHost?.close()
        super.onDestroy()
    }

    // The Compose content gets the key first (as the content view would); what it leaves goes the
    // Activity's default way.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        composeHost?.dispatchKey(event) == true || super.dispatchKeyEvent(event)
}

/*
 * Hosts the shared Compose UI on Android. onCreate builds an AndroidPlatform and passes it to App,
 * and onStart and onStop connect and release its player. The file also supplies Android versions
 * of a TV check and the back handler.
 */
package com.bririnor.app

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.Composable
import androidx.fragment.app.FragmentActivity

class MainActivity : FragmentActivity() {
    private lateinit var platform: AndroidPlatform

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge with dark system bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(0xFF131212.toInt()),
            navigationBarStyle = SystemBarStyle.dark(0xFF131212.toInt()),
        )
        // Assigned here because onStart reads this lateinit field, and onCreate always runs before
        // it.
        platform = AndroidPlatform(this)
        setContent { App(platform) }
    }

    // Tie the player connection to the activity's visible lifetime.
    override fun onStart() {
        super.onStart()
        platform.player.connect()
    }

    override fun onStop() {
        platform.player.release()
        super.onStop()
    }
}

/**
 * True only when the system reports the television UI mode; any other mode type returns false.
 */
fun isTv(context: Context): Boolean =
    (context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType ==
        Configuration.UI_MODE_TYPE_TELEVISION

@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
    BackHandler(enabled = enabled, onBack = onBack)
}

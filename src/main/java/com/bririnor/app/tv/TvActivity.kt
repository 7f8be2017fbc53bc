package com.bririnor.app.tv

import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import com.bririnor.app.AndroidRadioPlayer
import com.bririnor.app.PlaybackState
import kotlinx.coroutines.launch

/**
 * Android TV entry point.
 *
 * Starts playback on launch, holds the screen awake during playback, handles
 * media keys and renders the UI.
 */
class TvActivity : ComponentActivity() {
    /**
     * Created in onCreate, which runs before onStart and onStop, so both can use it without a null
     * check.
     */
    private lateinit var platform: TvPlatform
    /**
     * Shared with TvApp; dispatchKeyEvent writes lastInput and clears ambient here.
     */
    private val ui = TvUi()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        platform = TvPlatform(AndroidRadioPlayer(this))
        if (savedInstanceState == null) {
            // Start playback on a fresh launch only, not on a restored instance.
            platform.player.play()
        }
        // Keep the screen lit only while playing or buffering.
        lifecycleScope.launch {
            // Runs until the activity is destroyed, so the flag keeps following state even while
            // stopped.
            platform.player.state.collect { state ->
                if (state == PlaybackState.Playing || state == PlaybackState.Buffering) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                }
            }
        }
        setContent {
            val activity = this
            // remember(activity) keeps one bound reference across recompositions, so TvApp gets a
            // stable exit lambda.
            TvApp(platform, ui, onExit = remember(activity) { activity::exit })
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with release in onStop, so the player connects on each return to the foreground.
        platform.player.connect()
    }

    override fun onStop() {
        platform.player.release()
        super.onStop()
    }

    /** Stop playback and close the activity. */
    fun exit() {
        // Stops playback explicitly; onStop then releases the player as the activity closes.
        platform.player.stop()
        finish()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Every event counts as input, up and down, including keys swallowed below.
        ui.lastInput = SystemClock.elapsedRealtime()
        if (event.action == KeyEvent.ACTION_DOWN && ui.ambient) {
            // Wake the display. Stop and pause both wake and get handled;
            // any other key only wakes.
            ui.ambient = false
            // Example: in ambient mode, play/pause only wakes the display, while stop wakes it and
            // also stops playback.
            if (event.keyCode != KeyEvent.KEYCODE_MEDIA_STOP &&
                event.keyCode != KeyEvent.KEYCODE_MEDIA_PAUSE
            ) return true
        }
        val media = event.keyCode in MEDIA_KEYS
        // Ignoring auto-repeat makes a held key act once instead of toggling on every repeat.
        if (media && event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
            val player = platform.player
            // Buffering counts as playing, so play/pause during buffering stops rather than
            // calling play again.
            val playing = player.state.value == PlaybackState.Playing ||
                player.state.value == PlaybackState.Buffering
            when (event.keyCode) {
                KeyEvent.KEYCODE_MEDIA_STOP -> player.stop()
                // Does nothing while already playing or buffering.
                KeyEvent.KEYCODE_MEDIA_PLAY -> if (!playing) player.play()
                KeyEvent.KEYCODE_MEDIA_PAUSE -> player.stop()
                // Play/pause and headset hook toggle playback.
                else -> if (playing) player.stop() else player.play()
            }
        }
        // Media keys are consumed here and not passed on.
        return media || super.dispatchKeyEvent(event)
    }

    private companion object {
        /**
         * Any key in this set is consumed on both down and up events.
         */
        val MEDIA_KEYS = setOf(
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_HEADSETHOOK,
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_STOP,
        )
    }
}

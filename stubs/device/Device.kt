/*
 * Stands in for the device: the start of each program, doing the host's part and no more. It
 * starts the station stand-in (stubs/station), points AtomixConfig.baseUrl at it, then under
 * Robolectric launches MainActivity (phone), TvActivity (TV) or connects a MediaBrowser to
 * RadioService (a head unit), and runs simple commands from a script file or standard input.
 *
 * Run (README): mvn -B -q test -Dtest=DeviceStart -Ddevice.mode=phone|tv|car [-Ddevice.script=FILE]
 *
 * Commands, one a line ('#' starts a comment):
 *   texts                       print the texts on screen
 *   tap TEXT | tapAt X Y        tap a text (or content description) or a point (px)
 *   type TARGET = TEXT          type into the field whose value/placeholder/label is TARGET
 *   type TEXT                   type into the focused field
 *   key NAME                    press a key: DPAD_DOWN, DPAD_CENTER, ENTER, MEDIA_PLAY_PAUSE, ...
 *   back                        the system Back
 *   wait MS [FRAME]             move the host's clock on (delays, animations, alarms), drawing a
 *                               frame every FRAME ms (default 16; a long wait goes faster with more)
 *   settle [MS]                 let network answers arrive (real time, default 1500)
 *   until TEXT [MS]             settle until TEXT is on screen (default 8000)
 *   screenshot FILE             save the screen as PNG
 *   station outage on|off       make the station unreachable (503) or bring it back
 *   player                      print the playback state
 *   restart                     close the app and launch it again
 *   notifications               print the posted notifications
 *   intents                     print the activities started (links opened)
 */
package device

import android.app.Activity
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.os.Looper
import android.view.KeyEvent
import androidx.activity.compose.ComposeHost
import com.russhwolf.settings.Settings
import com.bririnor.app.AppGraph
import com.bririnor.app.MainActivity
import com.bririnor.app.data.AtomixConfig
import com.bririnor.app.tv.TvActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import station.StationServer

/** The device: the station it talks to and the program on screen. */
class Device(val mode: String = "phone") {
    val station: StationServer = StationServer.start()
    val context: Context = RuntimeEnvironment.getApplication()
    var controller: ActivityController<out Activity>? = null
        private set
    val host: ComposeHost get() = ComposeHost.of(controller!!.get())

    init {
        // A fresh install whose settings point at the station stand-in on this machine.
        Settings().clear()
        AtomixConfig.baseUrl = station.baseUrl
        AppGraph.prefs.reload()
        AppGraph.prefs.streamUrl = "${station.baseUrl}/stream/live.mp3"
        if (mode == "tv") {
            RuntimeEnvironment.setQualifiers("w960dp-h540dp-land-television-mdpi")
            shadowOf(context.getSystemService(UiModeManager::class.java))
                .setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        } else {
            RuntimeEnvironment.setQualifiers("w400dp-h800dp-port-mdpi")
        }
    }

    /** Launches the program's activity and waits for its first data. */
    fun launch(): Device {
        val cls = if (mode == "tv") TvActivity::class.java else MainActivity::class.java
        controller = Robolectric.buildActivity(cls).setup()
        settle()
        return this
    }

    /** Lets network answers arrive on the main looper (real time). */
    fun settle(millis: Long = 1500) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            host.idle()
            Thread.sleep(20)
        }
    }

    /** Settles until [text] is on screen; false when it didn't come in time. */
    fun until(text: String, millis: Long = 8000): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            if (host.texts().any { it.contains(text, ignoreCase = true) }) return true
            settle(50)
        }
        return false
    }

    fun key(name: String): Boolean =
        host.pressKey(KeyEvent.keyCodeFromString(if (name.startsWith("KEYCODE_")) name else "KEYCODE_$name"))

    fun notifications(): List<String> =
        shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.map { n ->
            val extras = n.extras
            listOfNotNull(
                extras.getCharSequence("android.title")?.toString(),
                extras.getCharSequence("android.text")?.toString(),
            ).joinToString(" | ") + (n.actions?.joinToString(", ", " [", "]") { it.title } ?: "")
        }

    /** Runs one script line; prints what it reads back. */
    fun run(line: String) {
        val cmd = line.substringBefore('#').trim()
        if (cmd.isEmpty()) return
        val word = cmd.substringBefore(' ')
        val arg = cmd.substringAfter(' ', "").trim()
        println("> $cmd")
        when (word) {
            "texts" -> host.texts().forEach { println("  $it") }
            "tap" -> if (!host.tap(arg)) println("  no '$arg' on screen")
            "tapAt" -> arg.split(' ').map { it.toFloat() }.let { host.tapAt(it[0], it[1]) }
            "type" -> if ('=' in arg) {
                if (!host.typeInto(arg.substringBefore('=').trim(), arg.substringAfter('=').trim())) println("  no field")
            } else host.type(arg)
            "key" -> println("  consumed: ${key(arg)}")
            "back" -> { host.back(); if (controller!!.get().isFinishing) println("  the app finished") }
            "wait" -> arg.split(' ').map { it.toLong() }.let { host.advance(it[0], it.getOrElse(1) { 16 }) }
            "settle" -> settle(arg.toLongOrNull() ?: 1500)
            "until" -> {
                val ms = arg.substringAfterLast(' ').toLongOrNull()
                val text = if (ms != null) arg.substringBeforeLast(' ') else arg
                println(if (until(text, ms ?: 8000)) "  shown" else "  not shown")
            }
            "screenshot" -> { host.savePng(File(arg)); println("  saved $arg") }
            "station" -> station.outage = arg.endsWith("on")
            "restart" -> { controller?.pause()?.stop()?.destroy(); launch() }
            "notifications" -> notifications().forEach { println("  $it") }
            "intents" -> generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .forEach { println("  ${it.action ?: ""} ${it.data ?: it.component?.className}") }
            else -> println("  unknown command")
        }
    }

    fun close() {
        controller?.pause()?.stop()?.destroy()
        station.stop()
    }
}

/** The program start: `mvn -B -q test -Dtest=DeviceStart -Ddevice.mode=phone`. */
@RunWith(RobolectricTestRunner::class)
class DeviceStart {
    @Test
    fun start() {
        val script = System.getProperty("device.script")
        val lines = if (script.isNullOrBlank()) generateSequence(::readLine).toList() else File(script).readLines()
        val device = Device(System.getProperty("device.mode", "phone")).launch()
        try {
            lines.forEach(device::run)
        } finally {
            device.close()
        }
    }
}

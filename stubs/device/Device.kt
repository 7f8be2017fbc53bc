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
 *   swipe X1 Y1 X2 Y2           drag a finger from one point to another (px): scroll, pull to refresh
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
 *   station offline on|off      make now-playing report the station off air, or on air again
 *   station track [TITLE]       now-playing reports this track title (none: the show's name)
 *   station refuse [MESSAGE]    refuse studio messages with this message (none: accept them)
 *   player                      print the playback state (the app's, the session's, the Cast receiver's)
 *   restart                     close the app and launch it again
 *   notifications               print the posted notifications
 *   open TEXT                   tap the notification whose title or text holds TEXT
 *   intents                     print the activities started (links opened)
 *   clock +MINUTES              move the host's clock (SystemClock and the alarm clock, whose RTC
 *                               time is the wall time) on and fire the alarms now due
 *   alarms                      print the scheduled alarms
 *   permissions                 print the permissions the app asked for
 * Head unit (car mode: a MediaBrowser connected to RadioService, no activity):
 *   browse [ID]                 the library root, or the children of ID
 *   item ID                     the item onGetItem gives for ID
 *   play [ID] | pause           play (the item ID when given), pause
 *   command ACTION              send a custom session command (e.g. com.bririnor.app.HEART_DJ)
 *   state                       print the session's state, item and buttons
 *   notification(s) [ACTION]    print the posted notifications, or tap the media notification's button ACTION
 */
package device

import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.content.ComponentName
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.compose.ComposeHost
import androidx.media3.common.MediaItem
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.google.android.gms.cast.CastReceiver
import com.google.common.util.concurrent.ListenableFuture
import com.russhwolf.settings.Settings
import com.bririnor.app.AppGraph
import com.bririnor.app.MainActivity
import com.bririnor.app.Platform
import com.bririnor.app.RadioService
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
import org.robolectric.shadows.ShadowAlarmManager
import station.StationServer

/** The device: the station it talks to and the program on screen. */
class Device(val mode: String = "phone") {
    val station: StationServer = StationServer.start()
    val context: Context = RuntimeEnvironment.getApplication()
    var controller: ActivityController<out Activity>? = null
        private set
    /** How far the host's clock is moved past the real wall time (clock +MINUTES). */
    var clockOffset = 0L
        private set
    val host: ComposeHost get() = ComposeHost.of(controller!!.get())
    /** The head unit's browser (car mode), or a controller the `player` command connects. */
    var browser: MediaBrowser? = null
        private set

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
        if (mode == "car") {
            session()
            settle()
            return this
        }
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
            if (controller != null) host.idle()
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

    /** Settles until [future] is done (real time), then gives its value. */
    fun <T> await(future: ListenableFuture<T>, millis: Long = 8000): T {
        val end = System.currentTimeMillis() + millis
        while (!future.isDone && System.currentTimeMillis() < end) settle(20)
        return future.get()
    }

    /** A browser of RadioService's session, connected as this app (the head unit, or to read the state). */
    fun session(): MediaBrowser =
        browser ?: await(MediaBrowser.Builder(context, SessionToken(context, ComponentName(context, RadioService::class.java))).buildAsync())
            .also { browser = it }

    private fun describe(item: MediaItem?): String = item?.let {
        val m = it.mediaMetadata
        listOfNotNull(it.mediaId, m.title, m.subtitle, m.artist, m.extras?.getString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT"),
            it.localConfiguration?.uri, it.localConfiguration?.mimeType, m.artworkUri).joinToString(" | ")
    } ?: "no item"

    /** Taps the media notification's button titled [title]: its intent reaches RadioService's onStartCommand. */
    private fun tapNotification(title: String) {
        val n = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        val action = n.flatMap { it.actions?.toList().orEmpty() }.firstOrNull { it.title.toString() == title }
        val intent = action?.actionIntent?.let { shadowOf(it).savedIntent } ?: return println("  no '$title' button")
        service()?.onStartCommand(intent, 0, 1)
        settle(500)
    }

    /** The running RadioService, if a controller or the device started one. */
    private fun service(): MediaLibraryService? =
        (MediaLibraryService::class.java.getDeclaredField("running").apply { isAccessible = true }.get(null) as Map<*, *>)[
            RadioService::class.java.name] as MediaLibraryService?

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

    /** Moves the host's clock on by [millis] and fires the alarms due by then; returns those fired. */
    fun clock(millis: Long): List<ShadowAlarmManager.ScheduledAlarm> {
        clockOffset += millis
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis))
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // RTC alarms are set in wall time (the app's clock is the real one); the others in SystemClock's.
        val due = alarms.scheduledAlarms.filter {
            it.triggerAtMs <= if (it.type <= AlarmManager.RTC) System.currentTimeMillis() + clockOffset else SystemClock.elapsedRealtime()
        }
        due.forEach(alarms::fireAlarm)
        settle(300)
        return due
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
            "swipe" -> arg.split(' ').map { it.toFloat() }.let { host.swipe(it[0], it[1], it[2], it[3]) }
            "type" -> if ('=' in arg) {
                if (!host.typeInto(arg.substringBefore('=').trim(), arg.substringAfter('=').trim())) println("  no field")
            } else host.type(arg)
            "key" -> println("  consumed: ${key(arg)}")
            "back" -> { host.back(); if (controller!!.get().isFinishing) println("  the app finished") }
            "wait" -> arg.split(' ').map { it.toLong() }.let {
                if (controller != null) host.advance(it[0], it.getOrElse(1) { 16 })
                else shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(it[0]))
            }
            "settle" -> settle(arg.toLongOrNull() ?: 1500)
            "until" -> {
                val ms = arg.substringAfterLast(' ').toLongOrNull()
                val text = if (ms != null) arg.substringBeforeLast(' ') else arg
                println(if (until(text, ms ?: 8000)) "  shown" else "  not shown")
            }
            "screenshot" -> { host.savePng(File(arg)); println("  saved $arg") }
            "station" -> when (arg.substringBefore(' ')) {
                "track" -> station.trackTitle = arg.substringAfter(' ', "").ifEmpty { null }
                "offline" -> station.offline = arg.endsWith("on")
                "refuse" -> station.refusal = arg.substringAfter(' ', "").ifEmpty { null }
                else -> station.outage = arg.endsWith("on")
            }
            // A cold start reads the settings afresh.
            "restart" -> { controller?.pause()?.stop()?.destroy(); AppGraph.prefs.reload(); launch() }
            "player" -> {
                runCatching { controller!!.get().let { a -> a.javaClass.getDeclaredField("platform").apply { isAccessible = true }.get(a) as Platform } }
                    .getOrNull()?.let { println("  app: ${it.player.state.value}") }
                run("state")
                println("  receiver: ${if (CastReceiver.isConnected) "connected" else "not connected"}, state ${CastReceiver.playbackState}, " +
                    "playWhenReady ${CastReceiver.playWhenReady} | ${describe(CastReceiver.mediaItem)}")
            }
            "state" -> session().let { b ->
                println("  state ${b.playbackState} (1 idle, 2 buffering, 3 ready), playWhenReady ${b.playWhenReady}, playing ${b.isPlaying}" +
                    (b.playerError?.let { ", error ${it.message}" } ?: ""))
                println("  item: ${describe(b.currentMediaItem)}")
                println("  buttons: ${b.mediaButtonPreferences.joinToString { "${it.displayName}${if (it.isEnabled) "" else " (disabled)"}" }}")
            }
            "browse" -> if (arg.isEmpty()) await(session().getLibraryRoot(null)).let { println("  result ${it.resultCode}: ${describe(it.value)}") }
                else await(session().getChildren(arg, 0, 100, null)).let { r ->
                    println("  result ${r.resultCode}")
                    r.value?.forEach { println("  ${describe(it)}") }
                }
            "item" -> await(session().getItem(arg)).let { println("  result ${it.resultCode}: ${describe(it.value)}") }
            "play" -> session().run {
                if (arg.isNotEmpty()) { setMediaItem(MediaItem.Builder().setMediaId(arg).build()); prepare() }
                play()
                settle()
            }
            "pause" -> { session().pause(); settle(300) }
            "command" -> println("  result ${await(session().sendCustomCommand(SessionCommand(arg, Bundle.EMPTY), Bundle.EMPTY)).resultCode}")
            "notifications", "notification" -> if (arg.isEmpty()) notifications().forEach { println("  $it") } else tapNotification(arg)
            "open" -> shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
                .firstOrNull { n -> listOf("android.title", "android.text").any { n.extras.getCharSequence(it)?.contains(arg, true) == true } }
                ?.contentIntent?.send() ?: println("  no such notification")
            "intents" -> generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }
                .forEach { println("  ${it.action ?: ""} ${it.data ?: it.component?.className}") }
            "clock" -> println("  fired ${clock(arg.removePrefix("+").toLong() * 60_000).size} alarm(s)")
            "alarms" -> shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms.sorted().forEach { a ->
                val extras = a.operation?.let { shadowOf(it).savedIntent.extras }
                println("  ${java.time.Instant.ofEpochMilli(a.triggerAtMs)} " +
                    extras?.keySet().orEmpty().joinToString { "${it.substringAfterLast('.')}=${extras?.get(it)}" })
            }
            "permissions" -> println("  asked: ${shadowOf(controller!!.get()).lastRequestedPermission?.requestedPermissions?.toList()}")
            else -> println("  unknown command")
        }
    }

    fun close() {
        controller?.pause()?.stop()?.destroy()
        browser?.release()
        // The device shuts down: a service still playing goes too.
        service()?.onDestroy()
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

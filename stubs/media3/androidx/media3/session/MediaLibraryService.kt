/*
 * Stand-in for androidx.media3.session.MediaLibraryService and its MediaLibrarySession (Media3
 * session), with only the members the app calls. A controller reaching the service through its
 * SessionToken gets the running instance of the service class the token names, or a new one
 * created as Android does (instantiated, attached to the application, onCreate), then asks it
 * onGetSession. The service posts the session's notification through its
 * DefaultMediaNotificationProvider while the session's player has an item and is not idle, and
 * takes the notification's button intents in onStartCommand. A service the stand-in created is
 * destroyed when its last controller leaves while nothing plays. Not the real library.
 */
package androidx.media3.session

import android.app.Application
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import android.os.Process
import android.util.Log
import android.view.KeyEvent
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

abstract class MediaLibraryService : Service() {

    private val sessions = mutableListOf<MediaSession>()
    private var notificationProvider: DefaultMediaNotificationProvider? = null
    /** True when the stand-in created this instance for a controller (a bound-only service). */
    private var createdForController = false

    abstract fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession?

    fun setMediaNotificationProvider(provider: DefaultMediaNotificationProvider) {
        notificationProvider = provider
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        running[javaClass.name] = this
    }

    override fun onDestroy() {
        if (running[javaClass.name] === this) running.remove(javaClass.name)
        provider().cancel(this)
        super.onDestroy()
    }

    /** Takes the notification's buttons: a custom action, or play/pause as a media button. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val session = sessions.firstOrNull() ?: return START_NOT_STICKY
        val link = session.notificationLink ?: return START_NOT_STICKY
        when (intent?.action) {
            DefaultMediaNotificationProvider.ACTION_CUSTOM -> {
                val action = intent.getStringExtra(DefaultMediaNotificationProvider.EXTRA_CUSTOM_ACTION) ?: return START_NOT_STICKY
                val extras = intent.getBundleExtra(DefaultMediaNotificationProvider.EXTRA_CUSTOM_ACTION_EXTRAS) ?: Bundle.EMPTY
                session.commandCustom(link, SessionCommand(action, extras), extras)
            }
            Intent.ACTION_MEDIA_BUTTON -> {
                @Suppress("DEPRECATION")
                val key = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                when (key?.keyCode) {
                    KeyEvent.KEYCODE_MEDIA_PLAY -> session.commandPlay(link)
                    KeyEvent.KEYCODE_MEDIA_PAUSE -> session.commandPause()
                    KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ->
                        if (session.player.playWhenReady) session.commandPause() else session.commandPlay(link)
                    KeyEvent.KEYCODE_MEDIA_STOP -> session.commandStop()
                }
            }
        }
        return START_NOT_STICKY
    }

    private fun provider(): DefaultMediaNotificationProvider =
        notificationProvider ?: DefaultMediaNotificationProvider.Builder(this).build().also { notificationProvider = it }

    /** A session handed to a controller is served from then on, with its notification. */
    internal fun addSession(session: MediaSession) {
        if (session in sessions) return
        sessions += session
        val notification = MediaSession.ControllerInfo(packageName, Process.myUid(), Bundle.EMPTY, isNotification = true)
        runCatching { session.connect(notification, null) }
            .onFailure { Log.w("MediaLibraryService", "The notification controller was refused", it) }
        updateNotification(session)
    }

    internal fun removeSession(session: MediaSession) {
        if (sessions.remove(session)) provider().cancel(this)
    }

    internal fun updateNotification(session: MediaSession) {
        if (session !in sessions) return
        val player = session.player
        if (player.mediaItemCount > 0 && player.playbackState != Player.STATE_IDLE) {
            provider().post(this, session, session.notificationLink?.buttons ?: session.mediaButtonPreferences)
        } else {
            provider().cancel(this)
        }
    }

    internal fun controllerGone() {
        if (!createdForController || sessions.any { it.controllerCount > 0 }) return
        if (sessions.any { it.player.playWhenReady && it.player.playbackState != Player.STATE_IDLE }) return
        if (running[javaClass.name] === this) running.remove(javaClass.name)
        onDestroy()
    }

    /** Options a browser sends with a library call, and a result sends back. */
    class LibraryParams private constructor(val extras: Bundle) {
        class Builder {
            private var extras = Bundle.EMPTY
            fun setExtras(extras: Bundle) = apply { this.extras = extras }
            fun build() = LibraryParams(extras)
        }
    }

    /** A session that also answers a browser's library calls through its Callback. */
    class MediaLibrarySession internal constructor(
        service: MediaLibraryService,
        player: Player,
        internal val libraryCallback: Callback,
        sessionActivity: android.app.PendingIntent?,
        mediaButtonPreferences: List<CommandButton>,
    ) : MediaSession(service, player, libraryCallback, sessionActivity, mediaButtonPreferences) {

        class Builder(private val service: MediaLibraryService, private val player: Player, private val callback: Callback) {
            private var sessionActivity: android.app.PendingIntent? = null
            private var buttons: List<CommandButton> = emptyList()
            fun setSessionActivity(activity: android.app.PendingIntent) = apply { sessionActivity = activity }
            fun setMediaButtonPreferences(buttons: List<CommandButton>) = apply { this.buttons = buttons }
            fun build() = MediaLibrarySession(service, player, callback, sessionActivity, buttons)
        }

        interface Callback : MediaSession.Callback {
            fun onGetLibraryRoot(
                session: MediaLibrarySession,
                browser: ControllerInfo,
                params: LibraryParams?,
            ): ListenableFuture<LibraryResult<MediaItem>> =
                Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_NOT_SUPPORTED))

            fun onGetChildren(
                session: MediaLibrarySession,
                browser: ControllerInfo,
                parentId: String,
                page: Int,
                pageSize: Int,
                params: LibraryParams?,
            ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> =
                Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_NOT_SUPPORTED))

            fun onGetItem(
                session: MediaLibrarySession,
                browser: ControllerInfo,
                mediaId: String,
            ): ListenableFuture<LibraryResult<MediaItem>> =
                Futures.immediateFuture(LibraryResult.ofError(SessionError.ERROR_NOT_SUPPORTED))
        }
    }

    internal companion object {
        /** The live instance of each service class, as Android keeps one per component. */
        private val running = mutableMapOf<String, MediaLibraryService>()

        /** The running service the component names, created if there is none for this app. */
        fun obtain(context: Context, component: ComponentName): MediaLibraryService {
            val app = context.applicationContext as Application
            running[component.className]?.let { if (it.applicationContext === app) return it }
            val service = Class.forName(component.className, true, MediaLibraryService::class.java.classLoader)
                .getDeclaredConstructor().newInstance() as MediaLibraryService
            try {
                // Service.attach is hidden; it is what Android calls to give a service its context.
                Service::class.java.getMethod(
                    "attach", Context::class.java, Class.forName("android.app.ActivityThread"), String::class.java,
                    IBinder::class.java, Application::class.java, Any::class.java,
                ).invoke(service, app.baseContext, null, service.javaClass.simpleName, null, app, null)
            } catch (e: ReflectiveOperationException) {
                Log.w("MediaLibraryService", "Service.attach unavailable, attaching the base context only", e)
                service.attachBaseContext(app.baseContext)
            }
            service.createdForController = true
            service.onCreate()
            return service
        }
    }
}

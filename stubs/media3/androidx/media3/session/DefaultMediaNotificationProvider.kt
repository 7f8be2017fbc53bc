/*
 * Stand-in for androidx.media3.session.DefaultMediaNotificationProvider (Media3 session), with
 * only the members the app calls. Its service has it post a real android Notification (id
 * DEFAULT_NOTIFICATION_ID on channel DEFAULT_CHANNEL_ID) showing the session's current item
 * (title, artist), the small icon given to setSmallIcon and one action per media button
 * preference (titled with its display name) around a Play/Pause action: the SLOT_BACK button,
 * Play/Pause, the SLOT_FORWARD button, the SLOT_FORWARD_SECONDARY button, then the overflow.
 * A button's action is a service PendingIntent for ACTION_CUSTOM, which the service's
 * onStartCommand sends to the session as that button's custom command; a disabled button's
 * action has no intent. Not the real library.
 */
package androidx.media3.session

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.view.KeyEvent

/**
 * The notification here is a plain one, with no MediaStyle, artwork or large icon, and its default
 * small icon is the platform's ic_media_play, where Media3 builds a media-styled layout with its
 * own default icon.
 */
class DefaultMediaNotificationProvider private constructor(@Suppress("UNUSED_PARAMETER") context: Context) {

    class Builder(private val context: Context) {
        fun build() = DefaultMediaNotificationProvider(context)
    }

    private var smallIconResId = android.R.drawable.ic_media_play

    fun setSmallIcon(iconResId: Int) {
        smallIconResId = iconResId
    }

    internal fun post(service: MediaLibraryService, session: MediaSession, buttons: List<CommandButton>) {
        val manager = (service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // The channel name is a fixed English string here, while Media3 takes the default name
        // from a localized string resource.
        manager.createNotificationChannel(
            NotificationChannel(DEFAULT_CHANNEL_ID, "Now playing", NotificationManager.IMPORTANCE_LOW),
        )
        val player = session.player
        val metadata = player.mediaMetadata
        val builder = Notification.Builder(service, DEFAULT_CHANNEL_ID)
            .setSmallIcon(smallIconResId)
            .setContentTitle(metadata.title)
            .setContentText(metadata.artist)
            .setSubText(metadata.station)
            .setContentIntent(session.sessionActivity)
            .setOngoing(player.playWhenReady)
            .setShowWhen(false)
            .setCategory(Notification.CATEGORY_TRANSPORT)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
        val playPause = Notification.Action.Builder(
            Icon.createWithResource(service, if (player.playWhenReady) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play),
            if (player.playWhenReady) "Pause" else "Play",
            mediaKeyIntent(service, if (player.playWhenReady) KeyEvent.KEYCODE_MEDIA_PAUSE else KeyEvent.KEYCODE_MEDIA_PLAY),
        ).build()
        val (back, rest) = ordered(buttons).partition { (_, slot) -> slot == CommandButton.SLOT_BACK }
        back.forEach { (button, _) -> builder.addAction(action(service, button)) }
        builder.addAction(playPause)
        rest.forEach { (button, _) -> builder.addAction(action(service, button)) }
        manager.notify(DEFAULT_NOTIFICATION_ID, builder.build())
    }

    internal fun cancel(service: MediaLibraryService) {
        (service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(DEFAULT_NOTIFICATION_ID)
    }

    /** Each button in the first free slot it asks for (back, forward and forward-secondary hold one). */
    private fun ordered(buttons: List<CommandButton>): List<Pair<CommandButton, Int>> {
        val taken = mutableSetOf<Int>()
        val placed = buttons.map { button ->
            val slot = button.slots.firstOrNull { it == CommandButton.SLOT_OVERFLOW || (it in SINGLE_SLOTS && it !in taken) }
                ?: CommandButton.SLOT_OVERFLOW
            if (slot in SINGLE_SLOTS) taken += slot
            button to slot
        }
        return placed.sortedBy { (_, slot) -> SLOT_ORDER.indexOf(slot).let { if (it < 0) SLOT_ORDER.size else it } }
    }

    private fun action(service: MediaLibraryService, button: CommandButton): Notification.Action {
        val iconRes = when {
            button.iconResId != 0 -> button.iconResId
            // Heart buttons show the platform's star drawables, whereas Media3 uses its own heart
            // icons for ICON_HEART_FILLED and ICON_HEART_UNFILLED.
            button.icon == CommandButton.ICON_HEART_FILLED -> android.R.drawable.btn_star_big_on
            button.icon == CommandButton.ICON_HEART_UNFILLED -> android.R.drawable.btn_star_big_off
            else -> android.R.drawable.ic_menu_more
        }
        val command = button.sessionCommand
        val intent = if (button.isEnabled && command != null && command.commandCode == SessionCommand.COMMAND_CODE_CUSTOM) {
            PendingIntent.getService(
                service,
                command.customAction.hashCode(),
                Intent(service, service.javaClass)
                    .setAction(ACTION_CUSTOM)
                    .putExtra(EXTRA_CUSTOM_ACTION, command.customAction)
                    .putExtra(EXTRA_CUSTOM_ACTION_EXTRAS, command.customExtras),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        } else {
            null
        }
        return Notification.Action.Builder(Icon.createWithResource(service, iconRes), button.displayName, intent).build()
    }

    private fun mediaKeyIntent(service: MediaLibraryService, keyCode: Int): PendingIntent =
        PendingIntent.getService(
            service,
            keyCode,
            Intent(service, service.javaClass)
                .setAction(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(KeyEvent.ACTION_DOWN, keyCode)),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    companion object {
        const val DEFAULT_NOTIFICATION_ID = 1001
        const val DEFAULT_CHANNEL_ID = "default_channel_id"
        const val ACTION_CUSTOM = "androidx.media3.session.CUSTOM_NOTIFICATION_ACTION"
        const val EXTRA_CUSTOM_ACTION = "androidx.media3.session.EXTRAS_KEY_CUSTOM_NOTIFICATION_ACTION"
        const val EXTRA_CUSTOM_ACTION_EXTRAS = "androidx.media3.session.EXTRAS_KEY_CUSTOM_NOTIFICATION_ACTION_EXTRAS"

        private val SINGLE_SLOTS = setOf(CommandButton.SLOT_BACK, CommandButton.SLOT_FORWARD, CommandButton.SLOT_FORWARD_SECONDARY)
        private val SLOT_ORDER = listOf(
            CommandButton.SLOT_BACK, CommandButton.SLOT_FORWARD, CommandButton.SLOT_FORWARD_SECONDARY, CommandButton.SLOT_OVERFLOW,
        )
    }
}

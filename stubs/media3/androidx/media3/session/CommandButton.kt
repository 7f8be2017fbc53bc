/*
 * Stand-in for androidx.media3.session.CommandButton (Media3 session): a button a session offers
 * to its controllers and its notification, with only the members the app calls. Not the real
 * library.
 */
package androidx.media3.session

import com.google.common.collect.ImmutableList

class CommandButton private constructor(
    /** One of the ICON_* constants. */
    val icon: Int,
    /** The app's own drawable for the button, 0 when it has none. */
    val iconResId: Int,
    val displayName: CharSequence,
    val sessionCommand: SessionCommand?,
    val isEnabled: Boolean,
    /** The places the button would like, in order of preference (SLOT_*). */
    val slots: ImmutableList<Int>,
) {
    override fun toString() = "CommandButton($displayName, icon=$icon, iconResId=$iconResId, enabled=$isEnabled)"

    class Builder(private val icon: Int) {
        private var iconResId = 0
        private var displayName: CharSequence = ""
        private var sessionCommand: SessionCommand? = null
        private var enabled = true
        private var slots = ImmutableList.of(SLOT_OVERFLOW)
        fun setCustomIconResId(resId: Int) = apply { iconResId = resId }
        fun setDisplayName(displayName: CharSequence) = apply { this.displayName = displayName }
        fun setSessionCommand(sessionCommand: SessionCommand) = apply { this.sessionCommand = sessionCommand }
        fun setEnabled(enabled: Boolean) = apply { this.enabled = enabled }
        fun setSlots(vararg slots: Int) = apply { this.slots = ImmutableList.copyOf(slots.toList()) }
        fun build() = CommandButton(icon, iconResId, displayName, sessionCommand, enabled, slots)
    }

    companion object {
        const val ICON_UNDEFINED = 0
        const val ICON_HEART_UNFILLED = 57
        const val ICON_HEART_FILLED = 58

        const val SLOT_CENTRAL = 1
        const val SLOT_BACK = 2
        const val SLOT_FORWARD = 3
        const val SLOT_BACK_SECONDARY = 4
        const val SLOT_FORWARD_SECONDARY = 5
        const val SLOT_OVERFLOW = 6
    }
}

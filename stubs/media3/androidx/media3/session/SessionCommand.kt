/*
 * Stand-in for the value classes of androidx.media3.session (Media3 session): SessionCommand(s),
 * SessionResult, SessionError and LibraryResult, with only the members the app calls. Not the
 * real library.
 */
package androidx.media3.session

import android.os.Bundle
import androidx.media3.common.MediaItem
import com.google.common.collect.ImmutableList

/** A custom action (commandCode COMMAND_CODE_CUSTOM) or one of the session's own commands. */
class SessionCommand private constructor(val commandCode: Int, val customAction: String, val customExtras: Bundle) {
    constructor(action: String, extras: Bundle) : this(COMMAND_CODE_CUSTOM, action, extras)
    /**
     * Code 0 is accepted here and gives a custom command with an empty action, unlike Media3,
     * which throws for COMMAND_CODE_CUSTOM.
     */
    constructor(commandCode: Int) : this(commandCode, "", Bundle.EMPTY)

    override fun equals(other: Any?) = other is SessionCommand && commandCode == other.commandCode && customAction == other.customAction
    override fun hashCode() = commandCode * 31 + customAction.hashCode()
    override fun toString() = if (commandCode == COMMAND_CODE_CUSTOM) "SessionCommand($customAction)" else "SessionCommand($commandCode)"

    companion object {
        const val COMMAND_CODE_CUSTOM = 0
        const val COMMAND_CODE_LIBRARY_GET_LIBRARY_ROOT = 50000
        const val COMMAND_CODE_LIBRARY_GET_CHILDREN = 50003
        const val COMMAND_CODE_LIBRARY_GET_ITEM = 50004
    }
}

class SessionCommands private constructor(val commands: Set<SessionCommand>) {
    fun contains(command: SessionCommand): Boolean = command in commands
    /**
     * COMMAND_CODE_CUSTOM gives false here, where Media3 throws.
     */
    fun contains(commandCode: Int): Boolean = commandCode != SessionCommand.COMMAND_CODE_CUSTOM && SessionCommand(commandCode) in commands
    fun buildUpon() = Builder().also { it.commands += commands }
    override fun toString() = "SessionCommands$commands"

    class Builder {
        internal val commands = linkedSetOf<SessionCommand>()
        fun add(command: SessionCommand) = apply { commands += command }
        fun remove(command: SessionCommand) = apply { commands -= command }
        fun build() = SessionCommands(commands.toSet())
    }

    companion object {
        @JvmField val EMPTY = Builder().build()
    }
}

class SessionResult(val resultCode: Int, val extras: Bundle = Bundle.EMPTY) {
    override fun toString() = "SessionResult($resultCode)"

    companion object {
        const val RESULT_SUCCESS = 0
        const val RESULT_ERROR_UNKNOWN = SessionError.ERROR_UNKNOWN
        const val RESULT_ERROR_PERMISSION_DENIED = SessionError.ERROR_PERMISSION_DENIED
        const val RESULT_ERROR_NOT_SUPPORTED = SessionError.ERROR_NOT_SUPPORTED
        const val RESULT_ERROR_SESSION_DISCONNECTED = SessionError.ERROR_SESSION_DISCONNECTED
    }
}

object SessionError {
    const val ERROR_UNKNOWN = -1
    const val ERROR_BAD_VALUE = -3
    const val ERROR_PERMISSION_DENIED = -4
    const val ERROR_NOT_SUPPORTED = -6
    const val ERROR_SESSION_DISCONNECTED = -100
}

/** What a library call answers: a result code, and an item or a list of items on success. */
class LibraryResult<V> private constructor(
    val resultCode: Int,
    val value: V?,
    val params: MediaLibraryService.LibraryParams?,
) {
    override fun toString() = "LibraryResult($resultCode, $value)"

    companion object {
        const val RESULT_SUCCESS = 0

        /**
         * The item is not checked here, unlike Media3, which rejects an empty mediaId or metadata
         * without isBrowsable and isPlayable.
         */
        fun ofItem(item: MediaItem, params: MediaLibraryService.LibraryParams?): LibraryResult<MediaItem> =
            LibraryResult(RESULT_SUCCESS, item, params)

        fun ofItemList(items: List<MediaItem>, params: MediaLibraryService.LibraryParams?): LibraryResult<ImmutableList<MediaItem>> =
            LibraryResult(RESULT_SUCCESS, ImmutableList.copyOf(items), params)

        /**
         * A success code is accepted here, where Media3 throws.
         */
        fun <V> ofError(errorCode: Int): LibraryResult<V> = LibraryResult(errorCode, null, null)
    }
}

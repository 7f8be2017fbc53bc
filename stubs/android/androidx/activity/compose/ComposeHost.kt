/*
 * Stands in for Compose's Android host, the view that androidx.activity.compose.setContent puts in
 * an activity (compose-ui's Android part and androidx.activity, not served by any registry). The
 * content is composed into an offscreen androidx.compose.ui.ImageComposeScene (Compose desktop,
 * Skia raster) sized to the activity's display metrics and density, on Dispatchers.Main, so delays
 * follow the main looper (Robolectric's clock) and frames are drawn at the main looper's uptime.
 *
 * As Android's host does:
 * - LocalUriHandler opens a URI with startActivity(Intent(ACTION_VIEW, uri)) from the activity.
 * - Keys the activity does not consume (ComponentActivity.dispatchKeyEvent) reach the content as
 *   Compose key events: DPAD_UP/DOWN/LEFT/RIGHT -> Key.Direction*, DPAD_CENTER -> DirectionCenter,
 *   ENTER -> Enter, BACK -> Back, ESCAPE -> Escape, DEL -> Backspace, letters, digits and space
 *   with their typed character (which reaches a focused text field). What the content leaves:
 *   D-pad arrows move focus, DPAD_CENTER/ENTER click the focused node, and Back (on key up) runs the
 *   newest enabled BackHandler, else finishes the activity. A D-pad arrow in a focused text field
 *   moves focus (after the field's own key handlers saw it), as a D-pad does on Android.
 *
 * API for tests and the device program (call on the main thread; each call first brings the UI up
 * to date: runs the main looper's due work, recomposes and draws):
 *   ComposeHost.of(activity: Activity): ComposeHost    the host setContent made (error if none)
 *   host.width: Int, host.height: Int (px), host.density: Float
 *   host.idle()                                  run due looper work, recompose, draw a frame
 *   host.advance(millis: Long, frameMillis: Long = 16)   move the looper clock on by millis,
 *                                                drawing a frame every frameMillis (animations and
 *                                                delays progress; endless animations don't block)
 *   host.png(): ByteArray                        the current frame as PNG
 *   host.savePng(file: File)
 *   host.nodes(): List<HostNode>                 visible nodes with a text (Text, EditableText,
 *                                                ContentDescription) and every text field, in
 *                                                screen order (top, then left); HostNode(text,
 *                                                bounds: Rect px, focused, clickable, editable),
 *                                                the flags true when set on the node or an ancestor
 *   host.texts(): List<String>                   the non-blank texts of nodes()
 *   host.tap(text: String): Boolean              press and release at the centre of the first node
 *                                                whose text is [text] (else contains it, ignoring
 *                                                case); false if none
 *   host.tapAt(x: Float, y: Float)               press and release at a point (px)
 *   host.swipe(x1, y1, x2, y2: Float)            a finger drag (px) in small moves, one a frame,
 *                                                resting at the end before it lifts (no fling)
 *   host.type(text: String)                      type into the focused field: per character the
 *                                                Android key events, through the activity
 *   host.typeInto(target: String, text: String): Boolean   tap the text field whose value or
 *                                                placeholder is [target] or the first one after the
 *                                                label [target], then type [text]
 *   host.pressKey(keyCode: Int): Boolean         Android key down and up through
 *                                                activity.dispatchKeyEvent; true if either consumed
 *   host.back(): Boolean                         pressKey(KeyEvent.KEYCODE_BACK)
 */
package androidx.activity.compose

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.nativeKeyLocation
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat
import java.io.File
import java.util.concurrent.TimeUnit
import androidx.compose.ui.input.key.KeyEvent as ComposeKeyEvent
import java.awt.event.KeyEvent as AwtKeyEvent

/** A visible node: its text, bounds in px, and whether it or an ancestor is focused/clickable/a text field. */
data class HostNode(
    val text: String,
    val bounds: Rect,
    val focused: Boolean,
    val clickable: Boolean,
    val editable: Boolean,
)

/** The host of one activity's Compose content; see the top of this file. */
class ComposeHost private constructor(internal val activity: ComponentActivity) {
    val width: Int = activity.resources.displayMetrics.widthPixels
    val height: Int = activity.resources.displayMetrics.heightPixels
    val density: Float = activity.resources.displayMetrics.density

    /** BackHandlers in composition, oldest first. */
    internal val backCallbacks = mutableListOf<BackCallback>()
    private var focusManager: FocusManager? = null
    private var backTracking = false
    private var clickTracking = false
    private var scene: ImageComposeScene? = ImageComposeScene(
        width, height, Density(density, activity.resources.configuration.fontScale),
        coroutineContext = Dispatchers.Main,
    )
    private val uriHandler = object : UriHandler {
        override fun openUri(uri: String) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        }
    }

    internal fun setContent(content: @Composable () -> Unit) {
        scene?.setContent {
            CompositionLocalProvider(LocalComposeHost provides this, LocalUriHandler provides uriHandler) {
                focusManager = LocalFocusManager.current
                content()
            }
        }
    }

    internal fun close() {
        scene?.close()
        scene = null
    }

    fun idle() {
        val scene = scene ?: return
        // Each frame can resume coroutines on the main looper that change state again; a few
        // rounds settle it, and an endless animation only stops the loop at the cap.
        repeat(4) {
            MainLooper.idle()
            scene.render(frameNanos()).close()
            MainLooper.idle()
            if (!scene.hasInvalidations()) return
        }
    }

    fun advance(millis: Long, frameMillis: Long = 16) {
        var left = millis
        while (left > 0) {
            val step = minOf(left, frameMillis)
            MainLooper.idleFor(step)
            left -= step
            idle()
        }
    }

    fun png(): ByteArray {
        idle()
        val image = checkNotNull(scene) { "the activity is destroyed" }.render(frameNanos())
        return image.use { checkNotNull(it.encodeToData(EncodedImageFormat.PNG)).bytes }
    }

    fun savePng(file: File) = file.writeBytes(png())

    fun nodes(): List<HostNode> {
        idle()
        val scene = scene ?: return emptyList()
        val screen = Rect(0f, 0f, width.toFloat(), height.toFloat())
        val out = mutableListOf<HostNode>()
        fun walk(node: SemanticsNode, focused: Boolean, clickable: Boolean, editable: Boolean) {
            val c = node.config
            val f = focused || c.getOrNull(SemanticsProperties.Focused) == true
            val k = clickable || SemanticsActions.OnClick in c
            val field = c.getOrNull(SemanticsProperties.EditableText)
            val e = editable || field != null
            val bounds = node.boundsInRoot
            if (bounds.width > 0f && bounds.height > 0f && bounds.overlaps(screen)) {
                val texts = listOfNotNull(
                    field?.text,
                    c.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
                    c.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
                ).filter { it.isNotBlank() }
                // A text field is listed even while empty, so typeInto can find it below its label.
                for (text in texts.ifEmpty { if (field != null) listOf("") else emptyList() }) {
                    out += HostNode(text, bounds, f, k, e)
                }
            }
            node.children.forEach { walk(it, f, k, e) }
        }
        scene.semanticsOwners.forEach { walk(it.unmergedRootSemanticsNode, false, false, false) }
        return out.sortedWith(compareBy({ it.bounds.top }, { it.bounds.left }))
    }

    fun texts(): List<String> = nodes().map { it.text }.filter { it.isNotBlank() }

    fun tap(text: String): Boolean {
        val node = find(nodes(), text) ?: return false
        tapAt(node.bounds.center.x, node.bounds.center.y)
        return true
    }

    fun tapAt(x: Float, y: Float) {
        val scene = scene ?: return
        idle()
        for (type in listOf(PointerEventType.Press, PointerEventType.Release)) {
            scene.sendPointerEvent(type, Offset(x, y), timeMillis = SystemClock.uptimeMillis(), type = PointerType.Touch)
            idle()
        }
    }

    fun swipe(x1: Float, y1: Float, x2: Float, y2: Float) {
        val scene = scene ?: return
        idle()
        // The finger rests at the end for a few frames before it lifts, so the drag doesn't fling.
        val steps = 10
        for (i in 0..steps + 8) {
            val type = when (i) { 0 -> PointerEventType.Press; steps + 8 -> PointerEventType.Release; else -> PointerEventType.Move }
            val f = i.coerceAtMost(steps) / steps.toFloat()
            scene.sendPointerEvent(type, Offset(x1 + (x2 - x1) * f, y1 + (y2 - y1) * f), timeMillis = SystemClock.uptimeMillis(), type = PointerType.Touch)
            advance(16)
        }
    }

    @Suppress("DEPRECATION")
    fun type(text: String) {
        val keys = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
        for (ch in text) {
            // A character with no key on the keyboard map comes as Android sends it: ACTION_MULTIPLE.
            val events = keys.getEvents(charArrayOf(ch))
                ?: arrayOf(KeyEvent(SystemClock.uptimeMillis(), ch.toString(), KeyCharacterMap.VIRTUAL_KEYBOARD, 0))
            events.forEach { activity.dispatchKeyEvent(it) }
        }
    }

    fun typeInto(target: String, text: String): Boolean {
        val all = nodes()
        val fields = all.filter { it.editable }
        val field = find(fields, target) ?: find(all, target)?.let { label ->
            fields.firstOrNull { it.bounds.top >= label.bounds.top && it != label }
        } ?: return false
        tapAt(field.bounds.center.x, field.bounds.center.y)
        type(text)
        return true
    }

    fun pressKey(keyCode: Int): Boolean {
        val now = SystemClock.uptimeMillis()
        val down = activity.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, keyCode, 0))
        val up = activity.dispatchKeyEvent(KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, keyCode, 0))
        return down || up
    }

    fun back(): Boolean = pressKey(KeyEvent.KEYCODE_BACK)

    /** From ComponentActivity.dispatchKeyEvent: true if the content or the host's own handling used it. */
    internal fun dispatchKey(event: KeyEvent): Boolean {
        val scene = scene ?: return false
        val down = event.action == KeyEvent.ACTION_DOWN
        val direction = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> FocusDirection.Up
            KeyEvent.KEYCODE_DPAD_DOWN -> FocusDirection.Down
            KeyEvent.KEYCODE_DPAD_LEFT -> FocusDirection.Left
            KeyEvent.KEYCODE_DPAD_RIGHT -> FocusDirection.Right
            else -> null
        }
        // On Android a D-pad arrow in a focused text field moves focus rather than the cursor, once
        // the field's own key handlers have seen it; the desktop field would take it as a cursor key.
        val fromField = direction?.takeIf { down && focused()?.config?.contains(SemanticsProperties.EditableText) == true }
        var consumed = false
        for (e in composeEvents(event)) consumed = scene.sendKeyEvent(e) || consumed
        // As Android tracks it: Back acts on key up only if its key down was not consumed either.
        if (event.keyCode == KeyEvent.KEYCODE_BACK && down && event.repeatCount == 0) backTracking = !consumed
        // As Android's clickable: an up clicks only after a down that the content saw and left.
        if ((event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER) && down) clickTracking = !consumed
        if (fromField != null) consumed = focusManager?.moveFocus(fromField) == true || consumed
        else if (!consumed) consumed = unconsumed(event, direction)
        idle()
        return consumed
    }

    private fun unconsumed(event: KeyEvent, direction: FocusDirection?): Boolean {
        val down = event.action == KeyEvent.ACTION_DOWN
        return when {
            direction != null -> down && focusManager?.moveFocus(direction) == true
            event.keyCode == KeyEvent.KEYCODE_DPAD_CENTER || event.keyCode == KeyEvent.KEYCODE_ENTER ->
                event.action == KeyEvent.ACTION_UP && clickTracking.also { clickTracking = false } && clickFocused()
            event.keyCode == KeyEvent.KEYCODE_BACK -> {
                if (!down && backTracking && !event.isCanceled) {
                    backTracking = false
                    val callback = backCallbacks.lastOrNull { it.enabled }
                    if (callback != null) callback.onBack() else activity.finish()
                }
                true
            }
            else -> false
        }
    }

    private fun clickFocused(): Boolean {
        val click = focused()?.config?.getOrNull(SemanticsActions.OnClick) ?: return false
        return click.action?.invoke() == true
    }

    /** The focused node, if any. */
    private fun focused(): SemanticsNode? {
        fun search(node: SemanticsNode): SemanticsNode? =
            if (node.config.getOrNull(SemanticsProperties.Focused) == true) node
            else node.children.firstNotNullOfOrNull(::search)
        return scene?.semanticsOwners?.firstNotNullOfOrNull { search(it.unmergedRootSemanticsNode) }
    }

    @OptIn(InternalComposeUiApi::class)
    @Suppress("DEPRECATION") // ACTION_MULTIPLE still carries characters that have no key
    private fun composeEvents(e: KeyEvent): List<ComposeKeyEvent> {
        if (e.action == KeyEvent.ACTION_MULTIPLE && e.keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            return e.characters.orEmpty().map(::typed)
        }
        val type = when (e.action) {
            KeyEvent.ACTION_DOWN -> KeyEventType.KeyDown
            KeyEvent.ACTION_UP -> KeyEventType.KeyUp
            else -> return emptyList()
        }
        val key = KEYS[e.keyCode] ?: Key.Unknown
        val char = e.unicodeChar
        var modifiers = 0
        if (e.isShiftPressed) modifiers = modifiers or AwtKeyEvent.SHIFT_DOWN_MASK
        if (e.isCtrlPressed) modifiers = modifiers or AwtKeyEvent.CTRL_DOWN_MASK
        if (e.isAltPressed) modifiers = modifiers or AwtKeyEvent.ALT_DOWN_MASK
        if (e.isMetaPressed) modifiers = modifiers or AwtKeyEvent.META_DOWN_MASK
        val native = AwtKeyEvent(
            AwtSource, if (type == KeyEventType.KeyDown) AwtKeyEvent.KEY_PRESSED else AwtKeyEvent.KEY_RELEASED,
            e.eventTime, modifiers, key.nativeKeyCode.coerceAtLeast(AwtKeyEvent.VK_UNDEFINED),
            if (char in 1..0xFFFF) char.toChar() else AwtKeyEvent.CHAR_UNDEFINED, key.nativeKeyLocation,
        )
        val event = ComposeKeyEvent(
            key, type, char,
            isCtrlPressed = e.isCtrlPressed, isMetaPressed = e.isMetaPressed,
            isAltPressed = e.isAltPressed, isShiftPressed = e.isShiftPressed, nativeEvent = native,
        )
        // A printable character also comes as a typed event, the form text fields read.
        return if (type == KeyEventType.KeyDown && char in 1..0xFFFF && !Character.isISOControl(char)) {
            listOf(event, typed(char.toChar()))
        } else {
            listOf(event)
        }
    }

    @OptIn(InternalComposeUiApi::class)
    private fun typed(ch: Char): ComposeKeyEvent = ComposeKeyEvent(
        Key.Unknown, KeyEventType.Unknown, ch.code,
        nativeEvent = AwtKeyEvent(
            AwtSource, AwtKeyEvent.KEY_TYPED, SystemClock.uptimeMillis(), 0,
            AwtKeyEvent.VK_UNDEFINED, ch, AwtKeyEvent.KEY_LOCATION_UNKNOWN,
        ),
    )

    private fun find(nodes: List<HostNode>, text: String): HostNode? =
        nodes.firstOrNull { it.text == text } ?: nodes.firstOrNull { it.text.contains(text, ignoreCase = true) }

    private fun frameNanos(): Long = SystemClock.uptimeMillis() * 1_000_000L

    companion object {
        /** The host that setContent made for [activity]. */
        fun of(activity: Activity): ComposeHost =
            checkNotNull((activity as? ComponentActivity)?.composeHost) { "setContent was not called on $activity" }

        internal fun hostOf(activity: ComponentActivity): ComposeHost =
            activity.composeHost ?: ComposeHost(activity).also { activity.composeHost = it }

        /** Android key codes and the Compose keys they are on Android. */
        private val KEYS: Map<Int, Key> = buildMap {
            put(KeyEvent.KEYCODE_DPAD_UP, Key.DirectionUp)
            put(KeyEvent.KEYCODE_DPAD_DOWN, Key.DirectionDown)
            put(KeyEvent.KEYCODE_DPAD_LEFT, Key.DirectionLeft)
            put(KeyEvent.KEYCODE_DPAD_RIGHT, Key.DirectionRight)
            put(KeyEvent.KEYCODE_DPAD_CENTER, Key.DirectionCenter)
            put(KeyEvent.KEYCODE_ENTER, Key.Enter)
            put(KeyEvent.KEYCODE_NUMPAD_ENTER, Key.NumPadEnter)
            put(KeyEvent.KEYCODE_BACK, Key.Back)
            put(KeyEvent.KEYCODE_ESCAPE, Key.Escape)
            put(KeyEvent.KEYCODE_DEL, Key.Backspace)
            put(KeyEvent.KEYCODE_FORWARD_DEL, Key.Delete)
            put(KeyEvent.KEYCODE_SPACE, Key.Spacebar)
            put(KeyEvent.KEYCODE_TAB, Key.Tab)
            for (i in 0..25) put(KeyEvent.KEYCODE_A + i, Key(AwtKeyEvent.VK_A + i))
            for (i in 0..9) put(KeyEvent.KEYCODE_0 + i, Key(AwtKeyEvent.VK_0 + i))
        }
    }
}

/** The host of the content being composed (for BackHandler and painterResource). */
internal val LocalComposeHost = staticCompositionLocalOf<ComposeHost> { error("no Android Compose host") }

/** The source that AWT key events need; no window exists. */
private object AwtSource : java.awt.Component()

/** Robolectric's main looper, reached at run time (the host runs under Robolectric). */
private object MainLooper {
    private val shadow = Class.forName("org.robolectric.shadows.ShadowLooper")

    fun idle() {
        shadow.getMethod("idleMainLooper").invoke(null)
    }

    fun idleFor(millis: Long) {
        shadow.getMethod("idleMainLooper", Long::class.javaPrimitiveType, TimeUnit::class.java)
            .invoke(null, millis, TimeUnit.MILLISECONDS)
    }
}

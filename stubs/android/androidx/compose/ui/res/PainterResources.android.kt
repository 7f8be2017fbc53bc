/*
 * Stands in for Compose's Android-only androidx.compose.ui.res.painterResource(Int) (compose-ui's
 * Android part, which the desktop artifacts lack): loads a drawable PNG from the app's Android
 * resources through the activity hosting the content and draws it with Skia.
 */
package androidx.compose.ui.res

import androidx.activity.compose.LocalComposeHost
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image

/** A painter of the bitmap drawable [id] (R.drawable.*). */
@Composable
fun painterResource(id: Int): Painter {
    val resources = LocalComposeHost.current.activity.resources
    return remember(id) {
        val bytes = resources.openRawResource(id).use { it.readBytes() }
        BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap())
    }
}

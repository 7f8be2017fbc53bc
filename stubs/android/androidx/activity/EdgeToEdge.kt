/*
 * Stands in for androidx.activity's edge-to-edge helpers (androidx.activity, not served by any
 * registry): enableEdgeToEdge and SystemBarStyle.dark.
 */
package androidx.activity

/** How a system bar is drawn: here only the dark style with its scrim colour. */
class SystemBarStyle private constructor(internal val scrim: Int) {
    companion object {
        /** A dark bar (light icons) over [scrim]. */
        fun dark(scrim: Int): SystemBarStyle = SystemBarStyle(scrim)
    }
}

/** Lets the content draw behind the system bars, which take the given styles' colours. */
@Suppress("DEPRECATION")
fun ComponentActivity.enableEdgeToEdge(statusBarStyle: SystemBarStyle, navigationBarStyle: SystemBarStyle) {
    window.setDecorFitsSystemWindows(false)
    window.statusBarColor = statusBarStyle.scrim
    window.navigationBarColor = navigationBarStyle.scrim
}

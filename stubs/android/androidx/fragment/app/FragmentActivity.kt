/*
 * Stands in for androidx.fragment.app.FragmentActivity (androidx.fragment, not served by any
 * registry). The project hosts no fragments, so it is a ComponentActivity and nothing more.
 */
package androidx.fragment.app

import androidx.activity.ComponentActivity

open class FragmentActivity : ComponentActivity()

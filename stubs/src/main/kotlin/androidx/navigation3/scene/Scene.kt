// Stand-in for androidx.navigation3.scene.Scene (not served by any registry here): what the navigation
// display animates between, and the type the project's transition specs are written for.
package androidx.navigation3.scene

import androidx.compose.runtime.Composable
import androidx.navigation3.runtime.NavEntry

interface Scene<T : Any> {
    /** Scenes with the same key are the same screen; a new key animates. */
    val key: Any
    val entries: List<NavEntry<T>>

    /** The entries below this scene on the back stack, shown again on a pop. */
    val previousEntries: List<NavEntry<T>>
    val content: @Composable () -> Unit
}

// Stand-in for androidx.navigation3.ui.NavDisplay (its served artifact cannot load without the unserved
// navigation3 runtime): shows the top of a back stack, animating pushes and pops with Compose's
// AnimatedContent, giving each entry its own saved state and view models until it leaves the stack.
package androidx.navigation3.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.updateTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation3.runtime.NavEntry
import androidx.navigation3.scene.Scene
import androidx.navigationevent.NavigationEventInfo
import androidx.navigationevent.compose.NavigationBackHandler
import androidx.navigationevent.compose.rememberNavigationEventState

typealias SceneTransitionSpec = AnimatedContentTransitionScope<Scene<*>>.() -> ContentTransform
typealias ScenePredictiveTransitionSpec = AnimatedContentTransitionScope<Scene<*>>.(Int) -> ContentTransform

object NavDisplay {
    private const val TRANSITION_SPEC = "transitionSpec"
    private const val POP_TRANSITION_SPEC = "popTransitionSpec"
    private const val PREDICTIVE_POP_TRANSITION_SPEC = "predictivePopTransitionSpec"

    /** Entry metadata: how this entry comes in when pushed. */
    fun transitionSpec(spec: SceneTransitionSpec): Map<String, Any> = mapOf(TRANSITION_SPEC to spec)

    /** Entry metadata: how this entry leaves when popped. */
    fun popTransitionSpec(spec: SceneTransitionSpec): Map<String, Any> = mapOf(POP_TRANSITION_SPEC to spec)

    /**
     * Entry metadata for a pop led by a back gesture (the Int is the swipe edge). A desktop has no back
     * gesture, so it is kept with the entry and a pop uses [popTransitionSpec].
     */
    fun predictivePopTransitionSpec(spec: ScenePredictiveTransitionSpec): Map<String, Any> =
        mapOf(PREDICTIVE_POP_TRANSITION_SPEC to spec)

    @Suppress("UNCHECKED_CAST")
    internal fun Scene<*>.spec(name: String): SceneTransitionSpec? =
        entries.lastOrNull()?.metadata?.get(name) as SceneTransitionSpec?

    internal fun pushSpec(scene: Scene<*>) = scene.spec(TRANSITION_SPEC)
    internal fun popSpec(scene: Scene<*>) = scene.spec(POP_TRANSITION_SPEC)
}

/**
 * Shows the entry for the last key of [backStack]. A new key on top slides in by [transitionSpec] (or the
 * entry's own metadata); going back to a key below uses [popTransitionSpec] (or the leaving entry's
 * metadata). Back (the Escape key) calls [onBack] while there is something to go back to.
 */
@Composable
fun <T : Any> NavDisplay(
    backStack: List<T>,
    modifier: Modifier = Modifier,
    contentAlignment: Alignment = Alignment.TopStart,
    onBack: () -> Unit = { (backStack as? MutableList<T>)?.removeLastOrNull() },
    transitionSpec: SceneTransitionSpec = { fadeIn() togetherWith fadeOut() },
    popTransitionSpec: SceneTransitionSpec = { fadeIn() togetherWith fadeOut() },
    @Suppress("UNUSED_PARAMETER") predictivePopTransitionSpec: ScenePredictiveTransitionSpec = { popTransitionSpec() },
    entryProvider: (T) -> NavEntry<T>,
) {
    require(backStack.isNotEmpty()) { "NavDisplay needs at least one key on the back stack" }
    val entries = backStack.map(entryProvider)
    val contentKeys = entries.map { it.contentKey }
    // Scenes leaving by animation may outlive their entry on the stack: they keep the entry they were
    // made with, the others always show the newest one.
    val latestEntries by rememberUpdatedState(entries.associateBy { it.contentKey })
    val stateHolder = rememberSaveableStateHolder()
    val stores = remember { mutableMapOf<Any, ViewModelStore>() }
    // The entries' view models end with the display.
    DisposableEffect(stores) { onDispose { stores.values.forEach { it.clear() } } }

    NavigationBackHandler(
        rememberNavigationEventState(NavigationEventInfo.None),
        isBackEnabled = backStack.size > 1,
        onBackCompleted = onBack,
    )

    val scene = SinglePaneScene(entries.last(), entries.dropLast(1)) { entry ->
        val shown = latestEntries[entry.contentKey] ?: entry
        val owner = remember(entry.contentKey) {
            val store = stores.getOrPut(entry.contentKey) { ViewModelStore() }
            object : ViewModelStoreOwner {
                override val viewModelStore = store
            }
        }
        CompositionLocalProvider(LocalViewModelStoreOwner provides owner) {
            stateHolder.SaveableStateProvider(entry.contentKey) { shown.Content() }
        }
    }
    val transition = updateTransition<Scene<*>>(scene, label = "NavDisplay")
    transition.AnimatedContent(
        modifier = modifier,
        contentAlignment = contentAlignment,
        contentKey = { it.key },
        transitionSpec = {
            val isPop = initialState.previousEntries.any { it.contentKey == targetState.key }
            when {
                initialState.key == targetState.key -> EnterTransition.None togetherWith ExitTransition.None
                isPop -> (NavDisplay.popSpec(initialState) ?: popTransitionSpec)()
                else -> (NavDisplay.pushSpec(targetState) ?: transitionSpec)()
            }
        },
    ) { it.content() }

    // Once no scene is animating, entries gone from the stack lose their saved state and view models.
    if (transition.currentState == transition.targetState) {
        LaunchedEffect(contentKeys) {
            (stores.keys - contentKeys.toSet()).forEach { key ->
                stores.remove(key)?.clear()
                stateHolder.removeState(key)
            }
        }
    }
}

private class SinglePaneScene<T : Any>(
    private val entry: NavEntry<T>,
    override val previousEntries: List<NavEntry<T>>,
    private val show: @Composable (NavEntry<T>) -> Unit,
) : Scene<T> {
    override val key: Any get() = entry.contentKey
    override val entries: List<NavEntry<T>> get() = listOf(entry)
    override val content: @Composable () -> Unit = { show(entry) }

    // Equal while the stack's keys are the same, so recompositions start no animation.
    override fun equals(other: Any?) = other is SinglePaneScene<*> && other.key == key &&
        other.previousEntries.map { it.contentKey } == previousEntries.map { it.contentKey }

    override fun hashCode() = key.hashCode()
}

// Stand-in for androidx.navigation3.runtime (not served by any registry here): the keys, entries, entry
// provider and back stack that the project's routes and navigation host use.
package androidx.navigation3.runtime

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import kotlin.reflect.KClass

/** A destination on the back stack; the project's `Route` implements it. */
interface NavKey

/** Key under which an entry keeps its saved state: equal keys share one state. */
fun defaultContentKey(key: Any): Any = key.toString()

/** What the display shows for [key]. */
class NavEntry<T : Any>(
    val key: T,
    val contentKey: Any = defaultContentKey(key),
    val metadata: Map<String, Any> = emptyMap(),
    private val content: @Composable (T) -> Unit,
) {
    @Composable
    fun Content() {
        content(key)
    }
}

/** Builder of [entryProvider]: one `entry<K>` per key class. */
class EntryProviderScope<T : Any> {
    private val builders = mutableMapOf<KClass<*>, (T) -> NavEntry<T>>()

    fun <K : T> addEntryProvider(
        clazz: KClass<K>,
        clazzContentKey: (K) -> Any,
        metadata: Map<String, Any>,
        content: @Composable (K) -> Unit,
    ) {
        builders[clazz] = { key ->
            @Suppress("UNCHECKED_CAST")
            NavEntry(key, clazzContentKey(key as K), metadata) { content(it as K) }
        }
    }

    inline fun <reified K : T> entry(
        noinline clazzContentKey: (K) -> Any = { defaultContentKey(it) },
        metadata: Map<String, Any> = emptyMap(),
        noinline content: @Composable (K) -> Unit,
    ) = addEntryProvider(K::class, clazzContentKey, metadata, content)

    internal fun provide(key: T): NavEntry<T>? = builders[key::class]?.invoke(key)
}

/** Turns each key into its entry; keys with no `entry` go to [fallback]. */
fun <T : Any> entryProvider(
    fallback: (T) -> NavEntry<T> = { error("Unknown screen $it") },
    builder: EntryProviderScope<T>.() -> Unit,
): (T) -> NavEntry<T> {
    val scope = EntryProviderScope<T>().apply(builder)
    return { key -> scope.provide(key) ?: fallback(key) }
}

/** The back stack: a snapshot-state list, so the display follows every push and pop. */
class NavBackStack<T : NavKey>(vararg elements: T) : MutableList<T> by mutableStateListOf(*elements)

@Composable
fun rememberNavBackStack(vararg elements: NavKey): NavBackStack<NavKey> = remember { NavBackStack(*elements) }

package com.dortano.compose.features

import java.util.concurrent.atomic.AtomicReference

/**
 * A tiny lock-free concurrent set of strings, used to avoid
 * reporting duplicate Supabase Realtime refusals.
 *
 * It can be used from any thread, so the underlying set must be
 * thread-safe. We use an [AtomicReference] holding an immutable
 * [Set]: [addIfAbsent] checks membership then atomically swaps in a
 * new set via compare-and-set, retrying on contention.
 */
class ConcurrentStringSet {
    /**
     * Entries are never removed, so the set only grows.
     */
    private val seen = AtomicReference<Set<String>>(emptySet())

    /**
     * Atomically adds [value] if it is not already a member.
     *
     * @return `true` if the value was newly added, `false` if it was
     *   already present (i.e. a duplicate — do not report).
     */
    fun addIfAbsent(value: String): Boolean {
        while (true) {
            val current = seen.get()
            if (value in current) return false
            // compareAndSet fails if another thread swapped in a set since the read; the loop then
            // rereads and rechecks membership.
            if (seen.compareAndSet(current, current + value)) return true
        }
    }
}

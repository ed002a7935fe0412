package com.dortano.core.data

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.map
import com.dortano.core.data.local.AccountDatabase
import com.dortano.core.data.local.OffsetPagingSource
import kotlin.uuid.Uuid
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

// Reads that span several tables: they load again whenever one of the tables changes.

/** Emits [load]'s result now and again after every change to one of [tables]. */
internal fun <T> AccountDatabase.observe(vararg tables: String, load: suspend () -> T): Flow<T> =
    invalidationTracker.createFlow(*tables).map { load() }

/**
 * Pages of [source]'s rows, each row turned into its model by [convert]. They load again after every change to one
 * of the tables that the source reads, or of [tables] (such as those that [convert] reads).
 */
internal fun <R : Any, T : Any> AccountDatabase.paged(
    pageSize: Int, source: () -> PagingSource<Int, R>, vararg tables: String, convert: suspend (R) -> T,
): Flow<PagingData<T>> = channelFlow {
    Pager(PagingConfig(pageSize = pageSize)) {
        source().also { pages ->
            val watched = ((pages as? OffsetPagingSource<*>)?.tables.orEmpty().toList() + tables).distinct().toTypedArray()
            // The first emission is the current state; the next one means the tables changed.
            val changes = launch { invalidationTracker.createFlow(*watched).drop(1).first(); pages.invalidate() }
            pages.registerInvalidatedCallback { changes.cancel() }
        }
    }.flow.map { page -> page.map(convert) }.collect { send(it) }
}

internal fun String.toUuid(): Uuid = Uuid.parse(this)

package com.dortano.core.data

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import androidx.paging.PagingSource
import androidx.paging.map
import com.dortano.core.data.local.AccountDatabase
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

/** Pages of [source]'s rows, each row turned into its model by [convert]. */
internal fun <R : Any, T : Any> paged(pageSize: Int, source: () -> PagingSource<Int, R>, convert: suspend (R) -> T): Flow<PagingData<T>> =
    Pager(PagingConfig(pageSize = pageSize)) { source() }.flow.map { page -> page.map(convert) }

/** [paged], loading again after every change to one of [tables] too, such as the tables that [convert] reads. */
internal fun <R : Any, T : Any> AccountDatabase.paged(
    pageSize: Int, tables: Array<String>, source: () -> PagingSource<Int, R>, convert: suspend (R) -> T,
): Flow<PagingData<T>> = channelFlow {
    paged(pageSize, {
        source().also { pages ->
            val changes = launch { invalidationTracker.createFlow(*tables).drop(1).first(); pages.invalidate() }
            pages.registerInvalidatedCallback { changes.cancel() }
        }
    }, convert).collect { send(it) }
}

internal fun String.toUuid(): Uuid = Uuid.parse(this)

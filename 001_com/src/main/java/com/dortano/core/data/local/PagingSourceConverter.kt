/*
 * Turns a paged DAO query into a PagingSource that wraps the DAO's SQL in an outer SELECT with
 * LIMIT and OFFSET. Room calls the converter only for read queries and hands it the table names,
 * the raw query and its own row mapper. OffsetPagingSource then loads one page per call. Its keys
 * are row offsets into the full result, so the same SQL is re-run for every page.
 */
package com.dortano.core.data.local

import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.room3.DaoReturnTypeConverter
import androidx.room3.OperationType
import androidx.room3.RoomDatabase
import androidx.room3.RoomRawQuery
import androidx.sqlite.SQLiteStatement

/**
 * Lets DAO queries return [PagingSource] (room3-paging is not served): pages by LIMIT/OFFSET over
 * the DAO's query, whose [OffsetPagingSource.tables] the reader invalidates it on.
 */
class PagingSourceConverter {
    @DaoReturnTypeConverter(operations = [OperationType.READ])
    fun <T : Any> convert(
        database: RoomDatabase,
        tableNames: Array<String>,
        roomRawQuery: RoomRawQuery,
        executeAndConvert: suspend (RoomRawQuery) -> List<T>,
    ): PagingSource<Int, T> = OffsetPagingSource(tableNames, roomRawQuery, executeAndConvert)
}

internal class OffsetPagingSource<T : Any>(
    val tables: Array<String>,
    private val query: RoomRawQuery,
    private val executeAndConvert: suspend (RoomRawQuery) -> List<T>,
) : PagingSource<Int, T>() {
    // The DAO's own argument binding; Kotlin hides the property, its JVM getter is public.
    @Suppress("UNCHECKED_CAST")
    private val bindArguments = RoomRawQuery::class.java.getMethod("getBindingFunction").invoke(query) as (SQLiteStatement) -> Unit

    override suspend fun load(params: LoadParams<Int>): LoadResult<Int, T> {
        // Prepend walks backwards from the key. With key 20 and loadSize 30, it reads from offset
        // 0 with limit 20, so the page ends exactly where the later page began. Refresh and append
        // start at the key, or at 0 when there is none.
        val offset = if (params is LoadParams.Prepend) maxOf(0, params.key - params.loadSize) else params.key ?: 0
        val limit = if (params is LoadParams.Prepend) minOf(params.key, params.loadSize) else params.loadSize
        // Counting the '?' placeholders tells where the two paging arguments go: a query with 2
        // arguments binds LIMIT at index 3 and OFFSET at index 4.
        val arguments = query.sql.count { it == '?' }
        val page = RoomRawQuery("SELECT * FROM (${query.sql}) LIMIT ? OFFSET ?") { statement ->
            bindArguments(statement)
            statement.bindLong(arguments + 1, limit.toLong())
            statement.bindLong(arguments + 2, offset.toLong())
        }
        // A page shorter than the limit means the end was reached, so nextKey is null. An offset
        // of 0 means nothing lies before this page, so prevKey is null.
        val rows = executeAndConvert(page)
        return LoadResult.Page(
            data = rows,
            prevKey = if (offset == 0) null else offset,
            nextKey = if (rows.size < limit) null else offset + rows.size,
        )
    }

    /**
     * The reload is centred on the anchor: an anchor of 50 with an initialLoadSize of 30 refreshes
     * from offset 35, and small anchors clamp to 0.
     */
    override fun getRefreshKey(state: PagingState<Int, T>): Int? =
        state.anchorPosition?.let { maxOf(0, it - state.config.initialLoadSize / 2) }
}

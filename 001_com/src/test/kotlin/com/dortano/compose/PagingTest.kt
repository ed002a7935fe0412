package com.dortano.compose

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilExactlyOneExists
import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingSource
import androidx.paging.PagingState
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class PagingTest {
    /** Pages of two numbers from 1 to 6. */
    private class NumberSource : PagingSource<Int, String>() {
        override suspend fun load(params: LoadParams<Int>): LoadResult<Int, String> {
            val from = params.key ?: 1
            val to = minOf(from + 1, 6)
            return LoadResult.Page((from..to).map { "row $it" }, null, (to + 1).takeIf { it <= 6 })
        }

        override fun getRefreshKey(state: PagingState<Int, String>): Int? = null
    }

    @Test
    fun everyPageOfAPagerArrivesInTheList() = runComposeUiTest {
        val flow = Pager(PagingConfig(pageSize = 2, prefetchDistance = 1, enablePlaceholders = false)) { NumberSource() }.flow
        setContent {
            val rows = flow.collectAsLazyPagingItems()
            LazyColumn {
                items(rows.itemCount, key = rows.itemKey { it }) { index -> Text(rows[index] ?: "") }
            }
        }
        waitUntilExactlyOneExists(hasText("row 6"), timeoutMillis = 5_000)
        onNodeWithText("row 1").assertExists()
    }
}

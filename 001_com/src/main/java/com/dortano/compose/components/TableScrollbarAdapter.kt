package com.dortano.compose.components

import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.seanproctor.datatable.DataTableScrollState

/**
 * A scrollbar adapter for one direction of a data table, kept for as long as the table state.
 */
@Composable
fun rememberScrollbarAdapter(state: DataTableScrollState): ScrollbarAdapter =
    remember(state) { ScrollableOffsetAdapter(state) }

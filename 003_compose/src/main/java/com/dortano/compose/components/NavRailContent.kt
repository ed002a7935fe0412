/*
 * Draws rail entries for the shared navigation item list, keeping only important items and, for
 * admin items, only those the access policy allows. The entry whose action equals the current page
 * is marked selected, and a click passes its action to onNavigate.
 */
package com.dortano.compose.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.NavigationRailItem
import androidx.compose.runtime.Composable
import com.dortano.core.navigation.main.ToplevelPage

internal class NavRailContent(
    private val page: ToplevelPage,
    private val onNavigate: (ToplevelPage)->Unit
) {

    @Composable
    operator fun invoke(scope: ColumnScope) {
        NavigationItems.navigationItems.forEach {
            // With no access policy provided, admin items stay hidden.
            val show = it.important &&
                (!it.requiresAdmin || LocalAccessPolicy.current?.isAllowed(LocalCurrency.current) == true)
            if (show) {
                val selected = page == it.action
                NavigationRailItem(
                    selected = selected,
                    onClick = { onItemClick(onNavigate, it) },
                    icon = NavRailIcon(selected, it),
                    label = NavRailLabel(it),
                )
            }
        }
    }

    private fun onItemClick(onNavigate: (ToplevelPage) -> Unit, it: NavigationItem) { onNavigate(it.action) }

}

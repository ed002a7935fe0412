/*
 * Renders the navigation drawer: a title row with the app title and the user name, an optional
 * caller-supplied header, then one drawer item for each entry in NavigationItems.navigationItems.
 * The navigate callback, current page, user name, currency and access policy are all read from
 * LocalSettings during composition. Clicking an item passes its action to the navigate callback
 * and then calls onClose.
 */
package com.dortano.compose.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.app_title
import org.jetbrains.compose.resources.stringResource

@Composable
fun DrawerContent(
    onClose: () -> Unit,
    header: (@Composable (isExpanded: Boolean) -> Unit)?
) {
    // The current page is compared with each item's action further down to decide which item is
    // marked selected.
    val nav = LocalSettings.onNavigate.current
    val page = LocalSettings.currentPage.current

    NavRailHost(
        contentPadding = PaddingValues(horizontal = 12.dp),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            val userName = LocalSettings.userName.current

            Text(
                text = stringResource(Res.string.app_title),
                style = MaterialTheme.typography.titleLarge
            )
            // The weighted spacer takes up the leftover width, pushing the user name to the far
            // end of the row, away from the title.
            Spacer(Modifier.weight(1f))
            Text(
                text = userName,
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // The header is invoked in its expanded form (true); when header is null, neither the
        // header nor its 16dp gap is drawn.
        header?.let { header ->
            header(true)
            Spacer(Modifier.height(16.dp))
        }

        val currency = LocalSettings.currency.current
        // If accessPolicy is null, isAdmin falls back to false, so every item with requiresAdmin
        // set is skipped.
        val accessPolicy = LocalSettings.accessPolicy.current
        // Admin-only items are shown only when the access policy allows the current currency
        val isAdmin = accessPolicy?.isAllowed(currency) ?: false

        NavigationItems.navigationItems.forEach { item ->
            if (!item.requiresAdmin || isAdmin) {
                // Only an item whose action equals the current page is selected and shows its
                // activeIcon; every other item shows its inactiveIcon.
                val selected = page == item.action
                NavigationDrawerItem(
                    label = {
                        Text(text = stringResource(item.titleRes))
                    },
                    selected = selected,
                    onClick = {
                        nav(item.action)
                        onClose()
                    },
                    icon = {
                        Icon(
                            imageVector = if (selected) item.activeIcon else item.inactiveIcon,
                            contentDescription = null
                        )
                    },
                )
            }
        }
    }
}

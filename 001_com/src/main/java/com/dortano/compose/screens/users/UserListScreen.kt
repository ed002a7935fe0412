/*
 * Shows a searchable list of users with a button for creating one. UserListScreen puts the list in
 * a titled scaffold and passes on the navigation callbacks. UserListContent collects the view
 * model's users, keeps the search text in saved state and filters the list on every recomposition.
 * Tapping a row sends that user's id back through userSelected.
 */
package com.dortano.compose.screens.users

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.Alignment
import androidx.compose.runtime.collectAsState
import org.jetbrains.compose.resources.stringResource

import com.dortano.compose.generated.resources.Res
import com.dortano.compose.generated.resources.user_list_title
import com.dortano.compose.components.ActionButton
import com.dortano.compose.components.ScreenScaffold
import com.dortano.compose.util.LocalAccount
import com.dortano.core.model.UserId

/**
 * Lists users with a search field above them.
 * Tapping a row passes the user's id to [userSelected].
 */
@Composable
fun UserListScreen(
    viewModel: UserSettingsViewModel,
    userSelected: (UserId) -> Unit,
    navigateBack: () -> Unit,
    navigateToCreate: () -> Unit
) {
    ScreenScaffold(
        title = stringResource(Res.string.user_list_title),
        navigateBack = navigateBack
    ) {
        // weight(1f) gives the list the space left over after the action button in the scaffold's
        // content scope.
        UserListContent(
            viewModel,
            userSelected,
            modifier = Modifier.weight(1f)
        )

        // The icon has no content description, so screen readers get no label for it. Tapping the
        // button calls navigateToCreate.
        ActionButton({ Icon(Icons.Default.Add, contentDescription = null) }, navigateToCreate)
    }
}

@Composable
private fun UserListContent(
    viewModel: UserSettingsViewModel,
    userSelected: (UserId) -> Unit,
    modifier: Modifier = Modifier
) {
    // Until the users flow emits, the empty initial list is shown, so the screen starts with no
    // rows.
    val users by viewModel.users.collectAsState(emptyList())

    // rememberSaveable keeps the typed query across configuration changes, which plain remember
    // would lose.
    var query by rememberSaveable { mutableStateOf("") }

    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        OutlinedTextField(
            value = query,
            onValueChange = { query = it },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            label = { Text("Search") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }
        )
        // A blank query keeps every user. Otherwise the name must contain the trimmed query,
        // matching case exactly: " Ann " becomes "Ann", which matches "Annie" but not "joanne".
        val filteredUsers =
            users.filter { member ->
                query.isBlank() || member.name.contains(query.trim())
            }

        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // Keys must be unique across filteredUsers. They let rows keep their identity when
            // filtering removes or shifts entries.
            items(
                items = filteredUsers,
                key = { member -> member.key }
            ) { member ->
                val onUserClick = remember(userSelected, member) {
                    { userSelected(member.userId) }
                }

                // The role is looked up for the account in LocalAccount. A blank result shows "No
                // role" after the handle.
                ListItem(
                    headlineContent = {
                        Text(member.name, maxLines = 1)
                    },
                    modifier = Modifier.clickable(onClick = onUserClick),
                    supportingContent = {
                        val roleLabel = member.roleFor(LocalAccount.current).ifBlank { "No role" }
                        Text("${member.handle} | $roleLabel", maxLines = 1)
                    }
                )
            }
        }
    }
}
